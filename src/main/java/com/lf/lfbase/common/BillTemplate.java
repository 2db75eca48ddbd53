/*
 * Builds an editable HTML preview of a printed bill from a template row in xt_bills_template and
 * its items in xt_bills_template_item. renderBill loads the template, loads the printable items of
 * the title, head, main, sub and foot areas, and stacks one div per area. Head and foot cells take
 * their style from itemStyle, while the main grid comes from renderBody. renderBody asks
 * isTotalColumn (against xt_tables_define) and buildItemStyles about each main item to choose
 * full-width rows and cell styles. Every query returns a flat String array of column values, which
 * the loaders slice row by row at fixed column offsets.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;

/**
 * Holds one template row's settings as raw strings; numeric ones such as width or mainCol are only
 * parsed or defaulted where renderBill uses them.
 */
public final class BillTemplate {
    public String templateId;
	public String title;
	/**
	 * CSS width applied to every area div; renderBill falls back to 680px when this is blank.
	 */
	public String width;
	/**
	 * Number of title/value column pairs per main-area row, parsed to an int by renderBill before
	 * being passed to renderBody.
	 */
	public String mainCol;
	public String printLines;
	/**
	 * Image file name that logoHtml places under /upload/; blank means no logo is drawn.
	 */
	public String logo;
	public String logoWidth;
	public String logoHeight;
	public String template;
	/**
	 * Appended to the main table class and to the body cell classes, so each print type selects
	 * its own CSS rules.
	 */
	public String printType;
	
	/**
	 * Returns null when no row matches; otherwise maps the first row's columns by position,
	 * skipping bill_id (offset 1) and template_order (offset 3).
	 */
	public static BillTemplate loadTemplate(String templateId) {
		String sql =" select id,bill_id,template,template_order,template_title,width,print_type,maincol,print_lines,logo,logo_width,logo_height from xt_bills_template where id='"+templateId+"'";
		String[] data = QueryUtil.query(sql);
		BillTemplate t = null;
		if(data!=null&&data.length!=0)
		{
			t = new BillTemplate();
			t.templateId = data[0];
			t.template = data[2];
			t.title = data[4];
			t.width = data[5];
			t.printType = data[6];
			t.mainCol = data[7];
			t.printLines = data[8];
			t.logo = data[9];
			t.logoWidth = data[10];
			t.logoHeight = data[11];
		}
		return t;
	}
	
	/**
	 * Loads the printable items of one area (type other than '1', is_print '1') in item_order, one
	 * BillTemplateItem per result row.
	 */
	private static ArrayList loadItems(String templateId,String area) {
		ArrayList temp = new ArrayList();
		BillTemplateItem item = null;
		String sql =" select id,template_id,item_name,item_title,item_order,area,font_family,font_size,font_weight,letter_spacing,padding_left,script,padding_right,line_height,color,width,white_space,is_print From xt_bills_template_item where template_id='"+
					templateId+"' and area='"+
					area+"' and type<>'1' and is_print='1' order by item_order asc";
			
		String[] data = QueryUtil.query(sql);  					
		// The result is flat with 18 values per row in select order, so j advances by 18; offsets
		// 0 (id) and 11 (script) are not copied.
		for (int j=0; j < data.length;) {
			item = new BillTemplateItem();
			item.templateId = data[j+1];
			item.itemName = data[j+2];
			// The title passes through TextUtils.spaceNameChars with 4, and renderBill uses this
			// processed text both as the cell label and as the input's initial value.
			item.itemTitle = TextUtils.spaceNameChars(data[j+3],4);
			item.itemOrder = data[j+4];
			item.area = data[j+5];
			item.fontFamily = data[j+6];
			item.fontSize = data[j+7];
			item.fontWeight = data[j+8];
			item.letterSpacing = data[j+9];
			item.paddingLeft = data[j+10];
			item.paddingRight = data[j+12];
			item.lineHeight = data[j+13];
			item.color = data[j+14];
			item.width = data[j+15];
            item.whiteSpace = data[j+16];
            item.isPrint = data[j+17];//is_print
            j=j+18;
			temp.add(item);
		}
		return temp;
	}
	
	/**
	 * Runs the same query as loadItems narrowed to one item_name. Each row overwrites item, so
	 * when several rows match, the one with the highest item_order wins; null comes back when none
	 * match.
	 */
	public static BillTemplateItem loadItem(String templateId,String area,String itemCode)
	{
		BillTemplateItem item = null;
		String sql =" select id,template_id,item_name,item_title,item_order,area,font_family,font_size,font_weight,letter_spacing,padding_left,script,padding_right,line_height,color,width,white_space,is_print From xt_bills_template_item where template_id='"+
					templateId+"' and area='"+
					area+"' and type<>'1' and "+
					"item_name='"+itemCode+"' and is_print='1' order by item_order asc";
			
		String[] data = QueryUtil.query(sql);  					
		for (int j=0; j < data.length;) 
		{
			item = new BillTemplateItem();
			item.templateId = data[j+1];
			item.itemName = data[j+2];
			item.itemTitle = TextUtils.spaceNameChars(data[j+3],4);
			item.itemOrder = data[j+4];
			item.area = data[j+5];
			item.fontFamily = data[j+6];
			item.fontSize = data[j+7];
			item.fontWeight = data[j+8];
			item.letterSpacing = data[j+9];
			item.paddingLeft = data[j+10];
			item.paddingRight = data[j+12];
			item.lineHeight = data[j+13];
			item.color = data[j+14];
			item.width = data[j+15];
            item.whiteSpace = data[j+16];
            item.isPrint = data[j+17];//is_print
            j=j+18;
		}
		return item;
	}
	/**
	 * Returns a two-element array: index 0 is the count of head and foot divs emitted (0 to 2) as
	 * a string, and index 1 is the assembled HTML.
	 */
	public static String[] renderBill(String templateId,String tableName) {
		String[] result = new String[2];
		String html = "";
		String NEW_LINE = "\r\n";		
		int foot_div_count = 0;
		// Default area width, used when the template leaves width blank.
		String width = "680px";
        BillTemplate template = loadTemplate(templateId);
		if(!TextUtils.isBlank(template.width)) {
			width = template.width;
		}
		String titleDiv = "<div id=\"div_title\" style=\"width: "+width+"; ";
		ArrayList titleItems = loadItems(templateId,"title");
		// The condition reduces to "no logo, or no title item"; only a logo shown beside a title
		// text leaves out the centering.
		if(TextUtils.isBlank(template.logo)||(!TextUtils.isBlank(template.logo)&&titleItems.size()==0)) {//无logo，默认标题居中
			titleDiv+= "text-align: center;";
		}
		titleDiv+="z-index:1\"onmouseover=\"this.style.backgroundColor='yellow'\" onmouseout=\"this.style.backgroundColor='#FFFFFF'\">";
		
		String titleSpan = "<span style=\"";
		// With no title item, the span holds just the logo markup (possibly empty) and a space.
		// Otherwise only the first title item's style and text are used, and any further title
		// items are ignored.
		if(titleItems==null||titleItems.size()==0) {
			titleSpan+="\">";
			titleSpan+=logoHtml(template.logo,template.logoWidth,template.logoHeight)+"&nbsp;";
		}else {
			titleSpan+="font-family:'"+((BillTemplateItem)titleItems.get(0)).fontFamily+"';"
					+ "font-size: "+((BillTemplateItem)titleItems.get(0)).fontSize+";"
					+ "font-weight:"+((BillTemplateItem)titleItems.get(0)).fontWeight+";"
					+ "letter-spacing:"+((BillTemplateItem)titleItems.get(0)).letterSpacing+";"
					+ "padding-left:"+((BillTemplateItem)titleItems.get(0)).paddingLeft+";"
					+ "padding-right:"+((BillTemplateItem)titleItems.get(0)).paddingRight+";"
					+ "line-height:"+((BillTemplateItem)titleItems.get(0)).lineHeight+";"
					+ "color:"+((BillTemplateItem)titleItems.get(0)).color+"; ";
			titleSpan+="\">";
			titleSpan+=logoHtml(template.logo,template.logoWidth,template.logoHeight)+((BillTemplateItem)titleItems.get(0)).itemTitle;
		}
		titleSpan+="</span>";
		String title = titleSpan;
		html+=titleDiv+title;
		html+="</div>"+NEW_LINE;
		ArrayList headItems = loadItems(templateId,"head");
		ArrayList mainItems = loadItems(templateId,"main");
		ArrayList subItems = loadItems(templateId,"sub");
		ArrayList footItems = loadItems(templateId,"foot");
//div: head area
if(headItems.size()>0) {
		// Head items share one table row: the first cell aligns left, the last right and the rest
		// center, so a single item is aligned left.
		String headDiv = "<div id=\"div_head\" style=\"width: "+width+"; font-size: 18px; text-align: center;"
			+"z-index:2\"onmouseover=\"this.style.backgroundColor='yellow'\" onmouseout=\"this.style.backgroundColor='#FFFFFF'\">"+NEW_LINE;
		String headTable = "<table class=\"x_bill_print_header_table\" cellspacing=\"0\"><tr>"+NEW_LINE;
		for(int i=0;i<headItems.size();i++) {	
			String headStyle = itemStyle((BillTemplateItem)headItems.get(i));
			if(i==0) {
				// Each cell shows the title, then a text input named control_id_ plus the item
				// name and prefilled with the title, which makes the preview editable.
				headTable+="<td class=\"x_bill_print_header_td\" align=\"left\" style=\""+headStyle+"\">"
				+((BillTemplateItem)headItems.get(i)).itemTitle+": <input type=\"text\" name=\"control_id_"+((BillTemplateItem)headItems.get(i)).itemName+"\"  value=\""+((BillTemplateItem)headItems.get(i)).itemTitle+"\"></td>"+NEW_LINE;
			}else if(i==headItems.size()-1){
				headTable+="<td class=\"x_bill_print_header_td\"  align=\"right\" style=\""+headStyle+"\">"
				+((BillTemplateItem)headItems.get(i)).itemTitle+": <input type=\"text\" name=\"control_id_"+((BillTemplateItem)headItems.get(i)).itemName+"\"  value=\""+((BillTemplateItem)headItems.get(i)).itemTitle+"\"></td>"+NEW_LINE;
			}else {
				headTable+="<td class=\"x_bill_print_header_td\"  align=\"center\" style=\""+headStyle+"\">"
				+((BillTemplateItem)headItems.get(i)).itemTitle+": <input type=\"text\" name=\"control_id_"+((BillTemplateItem)headItems.get(i)).itemName+"\"  value=\""+((BillTemplateItem)headItems.get(i)).itemTitle+"\"></td>"+NEW_LINE;
			}
		}
		headTable+="</tr></table>";
		html+=headDiv;
		html+=headTable;
		html+="</div>"+NEW_LINE;
		// Counts emitted head and foot divs for result[0].
		foot_div_count ++;
}
	//div: main area
	    String table = renderBody(tableName,mainItems,TextUtils.parseIntSafe(template.mainCol),template.printType);
		if(table.length()>0) {
			String mainDiv = "<div id=\"div_main\" style=\"width: "+width+"; font-size: 18px; text-align: center;"
			+"z-index:2\"onmouseover=\"this.style.backgroundColor='yellow'\" onmouseout=\"this.style.backgroundColor='#FFFFFF'\">"+NEW_LINE;
			html+=mainDiv;
			html+="<table class=\"x_bill_print_body_table"+template.printType+"\" cellspacing=\"0\">"+table+"</table>";
			html+="</div>"+NEW_LINE;
		}
	//div: sub area
		String subDiv = "<div id=\"div_sub\" style=\"width: "+width+"; font-size: 18px; text-align: center;"
			+"z-index:2\"onmouseover=\"this.style.backgroundColor='yellow'\" onmouseout=\"this.style.backgroundColor='#FFFFFF'\">"+NEW_LINE;
		html+=subDiv;	
		// The sub area is emitted even though no sub items are rendered, holding only the sub_area
		// marker comment.
		String sub = "<!-- sub_area -->";
		html+=sub+NEW_LINE;
		html+="</div>"+NEW_LINE;
		
		if(footItems.size()>0) {
			String footDiv = "<div id=\"div_foot\" style=\"width: "+width+"; font-size: 18px; text-align: center;"
			+"z-index:4\"onmouseover=\"this.style.backgroundColor='yellow'\" onmouseout=\"this.style.backgroundColor='#FFFFFF'\">"+NEW_LINE;
			// Built like the head table, except that cells are not separated by line breaks and
			// the closing div has none either.
			String footTable = "<table class=\"x_bill_print_footer_table\" cellspacing=\"0\"><tr>";
			for(int i=0;i<footItems.size();i++) {	
				String footStyle = itemStyle((BillTemplateItem)footItems.get(i));
				if(i==0) {
					footTable+="<td class=\"x_bill_print_footer_td\" align=\"left\" style=\""+footStyle+"\">"
					+((BillTemplateItem)footItems.get(i)).itemTitle+": <input type=\"text\" name=\"control_id_"+((BillTemplateItem)footItems.get(i)).itemName+"\"  value=\""+((BillTemplateItem)footItems.get(i)).itemTitle+"\"></td>";
				}else if(i==footItems.size()-1){
					footTable+="<td class=\"x_bill_print_footer_td\" align=\"right\" style=\""+footStyle+"\">"
					+((BillTemplateItem)footItems.get(i)).itemTitle+": <input type=\"text\" name=\"control_id_"+((BillTemplateItem)footItems.get(i)).itemName+"\"  value=\""+((BillTemplateItem)footItems.get(i)).itemTitle+"\"></td>";
				}else {
					footTable+="<td class=\"x_bill_print_footer_td\" align=\"center\" style=\""+footStyle+"\">"
					+((BillTemplateItem)footItems.get(i)).itemTitle+": <input type=\"text\" name=\"control_id_"+((BillTemplateItem)footItems.get(i)).itemName+"\"  value=\""+((BillTemplateItem)footItems.get(i)).itemTitle+"\"></td>";
				}
			}
			footTable+="</tr></table>";
			footDiv+=footTable;
			footDiv+="</div>";
			foot_div_count ++;
			html += footDiv;
		}
		result[0] = String.valueOf(foot_div_count);
		result[1] = html;
		return result;
	}

	/**
	 * Decides whether a column gets a full-width row in the main grid. It reads only the first
	 * matching definition row and returns true when is_total_line is '1', colume_type is '4' or
	 * bdxmlx is '140' (compared case-insensitively); no row means false.
	 */
	private static boolean isTotalColumn(String tableName,String columnName)
	{	
		String sql  = "select is_total_line,colume_type,bdxmlx from xt_tables_define "+
					  "where table_name='"+tableName+"' and colume_name='"+columnName+"'";
		String[] data = QueryUtil.query(sql);
		if(data.length==0) 
		{
			return false;
		}
		if (!data[0].equalsIgnoreCase("1")&&
			!data[1].equalsIgnoreCase("4")&&
			!data[2].equalsIgnoreCase("140"))
		{
			return false;
		}
		return true;
	}
    /**
     * Builds the inline CSS for a head or foot cell from the item's fields. Width is added only
     * when non-blank; every other property is written with its value as read.
     */
    private static String itemStyle(BillTemplateItem item)
    {
   	 String style = "";
        style+="font-family:"+item.fontFamily+";";
        style+="font-size:"+item.fontSize+";";
        style+="font-weight:"+item.fontWeight+";";
        style+="letter-spacing:"+item.letterSpacing+";";
        style+="padding-left:"+item.paddingLeft+";";
        style+="padding-right:"+item.paddingRight+";";
        style+="line-height:"+item.lineHeight+";";
        style+="color:"+item.color+";";
        
        if(TextUtils.isBlank(item.width)) {
        	;
        }else {
        	style+="width:"+item.width+";";
        }
        style+="white-space:"+item.whiteSpace+";";
    	return style;
    }
    
    /**
     * Reads every row of the item regardless of type, ordered by type, and turns each row into an
     * inline style string. renderBody takes entry 0 for the title cell and entry 1 for the value
     * cell. The array has room for two rows, and a null item gives null.
     */
    public static String[] buildItemStyles(BillTemplateItem item)
    {
    	String items[] = new String[2];
    	if (item == null) {
			return null;
		}
    	String sql  = " select font_family,font_size,font_weight,letter_spacing,padding_left,padding_right,line_height,color,width,white_space From xt_bills_template_item where template_id='"
    		+item.templateId+"' and area='"+item.area+"' and item_name='"+item.itemName+"' order by type asc";
    	String[] data = QueryUtil.query(sql);
    	int items_index = 0;
    	// Each row is 10 flat values: i advances once per value and items_index once per row. A
    	// blank width (the ninth value) adds nothing, but i still moves past it.
    	for(int i=0;i<data.length;items_index++) {
    		items[items_index] = "font-family:"+data[i]+";";i++;
    		items[items_index] += "font-size:"+data[i]+";";i++;
    		items[items_index] += "font-weight:"+data[i]+";";i++;
    		items[items_index] += "letter-spacing:"+data[i]+";";i++;
    		items[items_index] += "padding-left:"+data[i]+";";i++;
    		items[items_index] += "padding-right:"+data[i]+";";i++;
    		items[items_index] += "line-height:"+data[i]+";";i++;
    		items[items_index] += "color:"+data[i]+";";i++;
    		if(!TextUtils.isBlank(data[i])) {
    			items[items_index] += "width:"+data[i]+";";
    		}
    		i++;
    		items[items_index] += "white_space:"+data[i]+";";i++;
    	}
    	return items;
    }
    
	/**
	 * Lays out main items as a grid of mainCol title/value pairs per row. rows counts emitted
	 * cells, not table rows, so a row is full when rows is a multiple of mainCol*2. A total column
	 * takes a row by itself. Ordinary items fill rows left to right, and a row is padded with
	 * empty pairs and closed when the next item is a total column, when items run out, or when the
	 * row fills.
	 */
	private static String renderBody(String tableName,ArrayList items,int mainCol,String printType) {//main区域按mainCol列显示
		String result = "" ;
		String NEW_LINE = "\r\n";
		int rows = 0;
		for(int i=0;i<items.size();) {
			String bodyTitleClass = "x_bill_print_body_title_td_"+printType;
			String bodyValueClass = "x_bill_print_body_value_td_"+printType;
			String itemStyle[] = buildItemStyles((BillTemplateItem)items.get(i));
			// A total column gets a title cell plus a value cell spanning the remaining
			// mainCol*2-1 cells; for example, mainCol 3 gives colspan 5. rows jumps by a full row,
			// so it stays a multiple of mainCol*2.
			if(isTotalColumn(tableName,((BillTemplateItem)items.get(i)).itemName))//如果是需要统计的这一列
			{
				result+="<tr>"+NEW_LINE;
				result+="\t<td class=\""+bodyTitleClass+"\" style=\""+itemStyle[0]+"\">"+((BillTemplateItem)items.get(i)).itemTitle+":</td>"+NEW_LINE;
				result+="\t<td class=\""+bodyValueClass+"\" colspan=\""+((mainCol*2)-1)+"\" style=\""+itemStyle[1]+"\"><input type=\"text\" name=\"control_id_"+((BillTemplateItem)items.get(i)).itemName+"\"  value=\""+((BillTemplateItem)items.get(i)).itemTitle+"\"></td>"+NEW_LINE;
				result+="</tr>"+NEW_LINE;
				i++;
				rows+=(mainCol*2);
				continue;
			}else {
				// A new row opens after a closed one or at the first item; otherwise the item
				// continues the open row.
				if(result.endsWith("</tr>"+NEW_LINE)||i==0) 
					result+="<tr>"+NEW_LINE;
			}

			// The next item is a total column, so the current row is padded and closed now. For
			// example, with mainCol 2 and rows at 2 after this item, (4-2)/2 = 1 empty pair is
			// added and rows becomes 4.
			if(((i+1)<items.size())&&isTotalColumn(tableName,((BillTemplateItem)items.get(i+1)).itemName))//如果下一列需要统计
			{
				result+="\t<td class=\""+bodyTitleClass+"\" style=\""+itemStyle[0]+"\">"+((BillTemplateItem)items.get(i)).itemTitle+":</td>"+NEW_LINE;
				result+="\t<td class=\""+bodyValueClass+"\" style=\""+itemStyle[1]+"\"><input type=\"text\" name=\"control_id_"+((BillTemplateItem)items.get(i)).itemName+"\"  value=\""+((BillTemplateItem)items.get(i)).itemTitle+"\"></td>"+NEW_LINE;
				rows+=2;
				if((rows%(mainCol*2))!=0)
				{
					for(int j=0;j<((mainCol*2)-rows%(mainCol*2))/2;j++) {
						result+="\t<td class=\""+bodyTitleClass+"\" >&nbsp;</td>"+NEW_LINE;
						result+="\t<td class=\""+bodyValueClass+"\" >&nbsp;</td>"+NEW_LINE;
					}
					rows+=(mainCol*2)-rows%(mainCol*2);
				}
				
				if((rows%(mainCol*2))==0) 
					result+="</tr>"+NEW_LINE;
				i++;
				continue;
			}
			result+="\t<td class=\""+bodyTitleClass+"\" style=\""+itemStyle[0]+"\">"+((BillTemplateItem)items.get(i)).itemTitle+":</td>"+NEW_LINE;
			result+="\t<td class=\""+bodyValueClass+"\" style=\""+itemStyle[1]+"\"><input type=\"text\" name=\"control_id_"+((BillTemplateItem)items.get(i)).itemName+"\"  value=\""+((BillTemplateItem)items.get(i)).itemTitle+"\"></td>"+NEW_LINE;;
			rows+=2;
			// Closes the row when this is the last item or the row is full. For example, with
			// mainCol 2 and items A, B, C: A leaves rows at 2 with the row open, B reaches 4 and
			// closes it, and C reaches 6 and is padded with one empty pair to 8.
			if(!(((i+1)<items.size())&&!isTotalColumn(tableName,((BillTemplateItem)items.get(i+1)).itemName)&&(rows%(mainCol*2))!=0)) {
				if((rows%(mainCol*2))!=0)
				{
					for(int j=0;j<((mainCol*2)-rows%(mainCol*2))/2;j++) {
						result+="\t<td class=\""+bodyTitleClass+"\" >&nbsp;</td>"+NEW_LINE;
						result+="\t<td class=\""+bodyValueClass+"\" >&nbsp;</td>"+NEW_LINE;
					}
					rows+=(mainCol*2)-rows%(mainCol*2);
				}
				if((rows%(mainCol*2))==0) 
					result+="</tr>"+NEW_LINE;
			}
			i++;
		}
		return result;
	}
	
	/**
	 * Returns an img tag for a logo under /upload/ followed by a space, with width and height
	 * defaulting to 35px and 20px, or an empty string when no logo is set.
	 */
	private static String logoHtml(String logo, String logoWidth, String logoHeight) {
		if (TextUtils.isBlank(logo))
			return "";

		String style = "";
		if (TextUtils.isBlank(logoWidth))
			logoWidth = "35";
		if (TextUtils.isBlank(logoHeight))
			logoHeight = "20";
		style += "<img src='/upload/" + logo + "' width='" + logoWidth + "px" + "' height='" + logoHeight + "px'>&nbsp;";
		return style;
	}
	

}
