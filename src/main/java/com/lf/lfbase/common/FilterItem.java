/*
 * Builds and reads back an HTML table in which a user picks which filter fields of a list take
 * part in a filter scheme, in what order, and with which operator or selection mode. buildItems
 * turns each field of the list definition whose enabled flag is not "0" into a FilterItem.
 * renderHtml marks and reorders those items from the scheme's stored FilterItem2 entries, sets one
 * of seven option flags from each entry's code, and prints one row of inputs per field.
 * saveSelection reads the same inputs from the posted request, turns each ticked row into
 * FilterItem2 entries carrying a code and an order, and saves them as a new scheme under a fresh
 * id. The two sides share a naming contract: the hidden filtertemplateid, a checkbox named after
 * the field id, <id>_row_index, and the groups <id>_21, _11/_12/_13, _51, _41 and _31 with their
 * numeric codes, so a change on one side needs the matching change on the other.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.common.ListPageBuilder.FilterSchemeCache;

import java.util.ArrayList;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.util.TextUtils;

/**
 * Holds one field's row in the filter chooser: whether it is ticked, its display position and
 * which operator choice is preset. Instances are created and used only inside the static methods
 * below, and they sort ascending by sortOrder through compareTo.
 */
public final  class FilterItem implements Comparable{

	 
	/**
	 * Taken from the field's id. It is the checkbox name in the form and the prefix of every other
	 * input name for the row, so saveSelection finds the row's values under the same prefix.
	 */
	private String name;
	/**
	 * buildItems starts it at 10000 + index*10, and renderHtml overwrites it with position*10 for
	 * fields present in the scheme, so scheme fields sort first. For example, scheme positions 0
	 * and 1 give 0 and 10, while the fourth definition field, if not in the scheme, stays at
	 * 10030.
	 */
	private int sortOrder=0;//排序值,显示时报此值排序显示.
	/**
	 * Set only by renderHtml for fields found in the scheme; it renders the row's checkbox as
	 * ticked.
	 */
	private boolean checked=false;
	
	
	/**
	 * These seven flags record which choice renderHtml pre-checks, and their meaning depends on
	 * the field's category. For example, option5 checks 'less than' (25) for itemDateFormat 2 or 6
	 * but 'not equal' (33) for the _31 group. More than one can be true when a date-range field
	 * has several saved entries, and the radio chains then take the first true flag.
	 */
	private boolean option1Selected=false; 
	private boolean option2Selected=false; 
	private boolean option3Selected=false;  
	private boolean option4Selected=false; 
	private boolean option5Selected=false;
	private boolean option6Selected=false;
	private boolean option7Selected=false;
	/**
	 * The list definition entry this row was built from. renderHtml reads its label,
	 * defaultFilter, itemDateFormat, popId and optionId to choose which inputs to print, and
	 * saveSelection uses the same fields to choose which parameters to read.
	 */
	private ListFilterItem filterField;
	
	 
	
	 
	/**
	 * Returns the plain difference of the two sort values, so Collections.sort orders ascending,
	 * with smaller sortOrder first. An argument that is not a FilterItem fails the cast with
	 * ClassCastException.
	 */
	public int compareTo(Object obj)
	{
		// 先将对象引用转换为FilterItem类型,从而可以避免后面强制转型的麻烦
		FilterItem sortKey = (FilterItem) obj;
		// 转换为整型差异
		return this.sortOrder- sortKey.sortOrder ;

		 
	}//public int compareTo(Object obj)
	
	
	
	 
	
	/* 功能:根据列表定义生成可参与筛选的项目列表
	 * 
	 */

	private static ArrayList buildItems(FilterTemplate scheme,HttpServletRequest request){
	  
		// Returns one FilterItem per enabled field of the list the scheme points to, in definition
		// order. A null scheme yields an empty list, which lets saveSelection fall through to its
		// empty result.
		ArrayList items=new ArrayList();
		if(scheme==null) return items;
		
		// applyPermissions runs before filterItems is read, so both renderHtml and saveSelection
		// work from the definition as adjusted for this request.
		ListPageBuilder listPageBuilder=ListDefineCache.getDefineCopy(scheme.listId);
		listPageBuilder.applyPermissions(request);
		
		for(int i=0;i<listPageBuilder.filterItems.length;i++){
			ListFilterItem field=listPageBuilder.filterItems[i];
			// A field whose enabled flag is "0", in any case, gets no row and is ignored on save;
			// any other value keeps the field.
			if(field.enabled.equalsIgnoreCase("0")){
				continue;
			}
			
			FilterItem item=new FilterItem();
			item.name=field.id;
			
			if(field.itemDateFormat.equalsIgnoreCase("2")||field.itemDateFormat.equalsIgnoreCase("6")){
			}else if(field.itemDateFormat.equalsIgnoreCase("3")){
			}else if(!TextUtils.isBlank(field.popId)){
			}else if(!TextUtils.isBlank(field.optionId)){
			}else{
			}
			// The index also counts skipped fields, so positions stay tied to definition order.
			// With field 1 disabled, fields 0 and 2 get 10000 and 10020.
			item.sortOrder=10000+i*10;
			item.filterField=field;
			items.add(item);
		}
		return items;
	}
	 
	/* 功能:用户选择以后,把用户选择保存为新的方案,返回方案序号.
	 * 
	 */
	public static String saveSelection(HttpServletRequest request){
		// The hidden input printed by renderHtml carries the scheme being edited. Without that
		// parameter nothing is saved and an empty string comes back.
		String fromScheme=request.getParameter("filtertemplateid");
		if(TextUtils.isBlank(fromScheme)){
			return "";
		}
		// A fresh id for the scheme copy saved at the end. It is returned only when at least one
		// row produced an entry.
		String templateId=TextUtils.nextSequenceId();//生成一个新的方案序号.
		
		// An unknown id gives a null scheme. buildItems then returns no items, the loop adds
		// nothing, and the method returns an empty string before scheme.copy is reached.
		FilterTemplate scheme= FilterSchemeCache.getScheme(fromScheme);
		// This is the same item list renderHtml prints from, so the parameter names read below
		// match the inputs it produced.
		ArrayList items=buildItems( scheme,request);		 
		//把已经选择的项目保存下来.方便渲染界面.
		ArrayList result=new ArrayList();
		for(int i=0;i<items.size();i++){
			FilterItem item=(FilterItem)items.get(i);
			ListFilterItem field=item.filterField;
			 
			String value="";
			// The row checkbox posts the value 1 only when ticked, so unticked fields are left out
			// of the saved scheme entirely.
			if(TextUtils.isBlank(request.getParameter(item.name))){//没有输入,根本不需要处理.
				continue;
			} 
			
			
			//默认字段
			if(!TextUtils.isBlank(field.defaultFilter)){
				// Fields with a default filter get no operator choice in the form. They are stored
				// with the fixed code 61, which renderHtml maps to no flag, so they reappear with
				// the option1 default.
				FilterItem2 item2=new FilterItem2(field.id,"61");
				// Every entry's order comes from the row's <id>_row_index text box, which
				// renderHtml fills with the displayed sort value. Editing that box reorders the
				// saved scheme once the entries are sorted below.
				item2.sortOrder=TextUtils.parseIntSafe(request.getParameter(field.id+"_row_index"));;
				result.add(item2);
			}else if(field.itemDateFormat.equalsIgnoreCase("2")||field.itemDateFormat.equalsIgnoreCase("6")){
				// The radio group <id>_21 offers codes 21 to 27. Each check below only rewrites a
				// matching code to the same literal, so the submitted value reaches the entry as
				// it arrived. For example, 24 stays 24, and renderHtml later maps it to option4.
				value= request.getParameter(item.name+"_21");
				if((value!=null)&&(value.equalsIgnoreCase("21"))){
					value="21";
				}
				if((value!=null)&&(value.equalsIgnoreCase("22"))){
					value="22";
				}
				if((value!=null)&&(value.equalsIgnoreCase("23"))){
					value="23";
				}
				if((value!=null)&&(value.equalsIgnoreCase("24"))){
					value="24";
				} 
				if((value!=null)&&(value.equalsIgnoreCase("25"))){
					value="25";
				}
				if((value!=null)&&(value.equalsIgnoreCase("26"))){
					value="26";
				}if((value!=null)&&(value.equalsIgnoreCase("27"))){
					value="27";
				}
				FilterItem2 item2=new FilterItem2(field.id,value);
				item2.sortOrder=TextUtils.parseIntSafe(request.getParameter(field.id+"_row_index"));;
				result.add(item2);
			}else if(field.itemDateFormat.equalsIgnoreCase("3")){//日期区间
				// Date-range fields use three independent checkboxes, so one ticked row can yield
				// zero to three entries (11, 12, 13) sharing the same row index. A ticked row with
				// none of the three ticked saves nothing for that field.
				if(!TextUtils.isBlank(request.getParameter(item.name+"_11"))){//日期区间
					FilterItem2 item2=new FilterItem2(field.id,"11");
					item2.sortOrder=TextUtils.parseIntSafe(request.getParameter(field.id+"_row_index"));;
					result.add(item2);
				}
				if(!TextUtils.isBlank(request.getParameter(item.name+"_12"))){//历史日期
					FilterItem2 item2=new FilterItem2(field.id,"12");
					item2.sortOrder=TextUtils.parseIntSafe(request.getParameter(field.id+"_row_index"));;
					result.add(item2);
				}
				if(!TextUtils.isBlank(request.getParameter(item.name+"_13"))){//将来日期
					FilterItem2 item2=new FilterItem2(field.id,"13");
					item2.sortOrder=TextUtils.parseIntSafe(request.getParameter(field.id+"_row_index"));;
					result.add(item2);
				}
				
				 
			}else if(!TextUtils.isBlank(field.popId)){//处理弹出字段.
				// For popup fields, 51 means single selection, and any other submitted value is
				// stored as 52 (multiple).
				value= request.getParameter(item.name+"_51");
				if(!value.equalsIgnoreCase("51")){
					value="52" ;//多选
				}
				FilterItem2 item2=new FilterItem2(field.id,value);
				item2.sortOrder=TextUtils.parseIntSafe(request.getParameter(field.id+"_row_index"));;
				result.add(item2);
				 
			}else if(!TextUtils.isBlank(field.optionId)&&(!field.optionId.equalsIgnoreCase("countontimeopt"))){//处理下拉项目.
				// Option-list fields other than countontimeopt use the same two-way choice under
				// <id>_41: 41 is kept, and everything else is stored as 42.
				value= request.getParameter(item.name+"_41");
				if(!value.equalsIgnoreCase("41")){
					value="42" ;//多选
				}
				FilterItem2 item2=new FilterItem2(field.id,value);
				item2.sortOrder=TextUtils.parseIntSafe(request.getParameter(field.id+"_row_index"));;
				result.add(item2);
				
			}else{
						
				
				// The remaining fields, including those whose optionId is countontimeopt, post
				// <id>_31. Codes 31 to 35, 41 and 42 are the ones renderHtml prints for this
				// group, and the value goes into the entry as submitted.
				value= request.getParameter(item.name+"_31");
				if((value!=null)&&(value.equalsIgnoreCase("31"))){
					value="31";
				}
				if((value!=null)&&(value.equalsIgnoreCase("32"))){
					value="32";
				} 
				if((value!=null)&&(value.equalsIgnoreCase("33"))){
					value="33";
				}
				if((value!=null)&&(value.equalsIgnoreCase("34"))){
					value="34";
				}if((value!=null)&&(value.equalsIgnoreCase("35"))){
					value="35";
				}if((value!=null)&&(value.equalsIgnoreCase("42"))){
					value="42";
				}if((value!=null)&&(value.equalsIgnoreCase("41"))){
					value="41";
				}
				
				FilterItem2 item2=new FilterItem2(field.id,value);
				item2.sortOrder=TextUtils.parseIntSafe(request.getParameter(field.id+"_row_index"));;
				result.add(item2);
				
				
			}
			
		}
		
		// No ticked row produced an entry, so no scheme is created and the caller gets an empty
		// id.
		if(result.size()==0){
			 
			return "";
		}
		//排序后另存为新的临时方案.
		Collections.sort(result);
		// The entries were sorted just above by FilterItem2's own ordering. They are then attached
		// to a copy of the source scheme that carries the new id and type 3.
		FilterTemplate uplink=scheme.copy();
		uplink.templateId=templateId;//生成一个新的方案序号.
		uplink.items=result;
		uplink.type="3";
		uplink.save();
 
		return templateId;// 返回新的方案序号
	}
	 

	
	
	 
	/**
	 * Returns the chooser table for a scheme. Every enabled field of the scheme's list appears as
	 * a row, ticked and preset from the scheme's entries when present, and posting the form to
	 * saveSelection stores the result.
	 */
	public static String renderHtml(String templateId,HttpServletRequest request){
		
		FilterTemplate template= FilterSchemeCache.getScheme(templateId);
		if(template==null){
			// This plain message is returned instead of table HTML when the id matches no cached
			// scheme.
			return "没有找到默认的筛选项目！";
		}
		
		// Items are rebuilt on every call, so the flags and sort values set below never carry over
		// between requests.
		ArrayList items1=buildItems( template,request);		 
		
		
	 
	 
		// items and items1 are the same list object, so the sort further down also orders the rows
		// that the output loop walks through items1.
		ArrayList items=items1;
		FilterTemplate defaultScheme=template;//获取默认方案
		new FilterItem();
		
		// Walks the saved entries in their stored order, and position i becomes the row's sort
		// value i*10. With fewer than 1000 entries, scheme rows therefore always come before the
		// 10000-based rows of unselected fields.
		for(int i=0;i<defaultScheme.items.size();i++){
			FilterItem2 defaultItem=(FilterItem2)defaultScheme.items.get(i);
			String defaultFieldName=defaultItem.doSelectName;
			
			//创建或者重置选择项目内容
			FilterItem selectedItem=null;
			if ((items==null)||(items.size()==0)){
				selectedItem=null;
			}else{
				
				selectedItem=null;
				// Takes the first field whose id matches the entry's doSelectName, ignoring case.
				// An entry naming a field that is disabled or absent from the definition finds
				// nothing and is skipped.
				for(int j=0;j<items.size();j++){
					if( ((FilterItem)items.get(j)).name.equalsIgnoreCase(defaultFieldName)){
						selectedItem=((FilterItem)items.get(j));
						break;
					}
				}//for(int j=0;j<items.size();j++){
			}
			
			if(selectedItem!=null){//必须存在,才能选择.
				
				
				selectedItem.checked=true;
				// For a date-range field with several entries, the last entry's position wins. For
				// example, entries at positions 2 and 3 leave sortOrder 30.
				selectedItem.sortOrder=i*10;//更改排列顺序
				// Maps the stored code to a flag: 11, 21, 31 and 51 set option1; 12, 22, 32 and 52
				// set option2; 13 and 23 set option3; 24 sets option4; 25 and 33 set option5; 26
				// and 34 set option6; 27 and 35 set option7. Codes 41 and 42 depend on the field,
				// and 61 or any unknown code sets nothing.
				if(defaultItem.type.equalsIgnoreCase("11")){
					selectedItem.option1Selected=(true);
				}else if(defaultItem.type.equalsIgnoreCase("12")){
					selectedItem.option2Selected=(true);
				}else if(defaultItem.type.equalsIgnoreCase("13")){
					selectedItem.option3Selected=(true);
				}else if(defaultItem.type.equalsIgnoreCase("21")){
					selectedItem.option1Selected=(true);
				}else if(defaultItem.type.equalsIgnoreCase("22")){
					selectedItem.option2Selected=(true);
				}else if(defaultItem.type.equalsIgnoreCase("23")){
					selectedItem.option3Selected=(true);
				}else if(defaultItem.type.equalsIgnoreCase("24")){
					selectedItem.option4Selected=(true);
				}else if(defaultItem.type.equalsIgnoreCase("25")){
					selectedItem.option5Selected=(true);
				}else if(defaultItem.type.equalsIgnoreCase("26")){
					selectedItem.option6Selected=(true);
				}else if(defaultItem.type.equalsIgnoreCase("27")){
					selectedItem.option7Selected=(true);
				}else if(defaultItem.type.equalsIgnoreCase("31")){
					selectedItem.option1Selected=(true);
				}else if(defaultItem.type.equalsIgnoreCase("32")){
					selectedItem.option2Selected=(true);
				}else if(defaultItem.type.equalsIgnoreCase("33")){
					selectedItem.option5Selected=(true);
				}else if(defaultItem.type.equalsIgnoreCase("34")){
					selectedItem.option6Selected=(true);
				}else if(defaultItem.type.equalsIgnoreCase("35")){
					selectedItem.option7Selected=(true);
				}else if(defaultItem.type.equalsIgnoreCase("41")){
					// For countontimeopt fields, 41 and 42 share the _31 group with the text
					// operators. They therefore use option4 and option3, which stay clear of
					// option1 and option2, since those mean equal and contains in that group.
					if(selectedItem.filterField.optionId.equalsIgnoreCase("countontimeopt")){
						selectedItem.option4Selected=(true);
					}else{
						selectedItem.option1Selected=(true);
					}
				}else if(defaultItem.type.equalsIgnoreCase("42")){
					if(selectedItem.filterField.optionId.equalsIgnoreCase("countontimeopt")){
						selectedItem.option3Selected=(true);
					}else{
						selectedItem.option2Selected=(true);
					}
				}else if(defaultItem.type.equalsIgnoreCase("51")){//弹出式字段.
					selectedItem.option1Selected=(true);
				}else if(defaultItem.type.equalsIgnoreCase("52")){
					selectedItem.option2Selected=(true);
				}
			}
			
			}
		//重置默认选项
		 
			 for(int i=0;i<items.size();i++){
					// Any row with no flag, whether an unselected field or a default-filter row,
					// gets option1. That is the first choice in every group: interval for format
					// 2/6, date range ticked for format 3, single for popup and option fields, and
					// equal for the rest.
					if((!((FilterItem)items.get(i)).option1Selected)
							&&(!((FilterItem)items.get(i)).option2Selected)
							&&(!((FilterItem)items.get(i)).option3Selected)
							&&(!((FilterItem)items.get(i)).option4Selected)
							&&(!((FilterItem)items.get(i)).option5Selected)
							&&(!((FilterItem)items.get(i)).option6Selected)
							&&(!((FilterItem)items.get(i)).option7Selected)
							){
						((FilterItem)items.get(i)).option1Selected=true;
					}
			  }
		 
		  
		  // Sorts ascending by sortOrder via compareTo. Ties keep their earlier order because
		  // Collections.sort is stable.
		  Collections.sort(items);//按显示顺序排列
		
		  
		 
		 
		String newline="\r\n";
		String result= "<div class='x_relate_list_title_div'>请选择参与筛选的项目</div>"+newline;
		result+="<table class=\"x_list_result_table\"  cellspacing=\"0\" >"+newline;
		
		// saveSelection reads this hidden value back as filtertemplateid to find the scheme to
		// copy.
		result+="<input  name=\"filtertemplateid\"  type=\"hidden\"  value=\""+template.templateId+"\"  >";
 
		
		  //==============下面开始打印表头标题================//
		
        //先打印表头！！打印所有表头。
        String textAlex="";
		// Header row with four columns: select, display order, filter name and filter type, at
		// widths of 10, 25, 25 and 40 percent.
		result+="<tr class='list_result_title_tr'>"+newline;	
		
	
		//先打印选择项目列//
	    
		result+="          <td  class='x_list_result_title_td' width='10%'> 请选择  </td> "+newline;
       
        //显示打印顺序下标 
     
		result+="          <td  class='x_list_result_title_td' width='25%'> 显示顺序号  </td> "+newline;
        //显示内容列标题 
	   
		result+="          <td  class='x_list_result_title_td'  width='25%'> 筛选项名称  </td> "+newline;
	     
		result+="          <td  class='x_list_result_title_td'  width='40%'> 筛选类型  </td> "+newline;
     
		result+="\t\t</tr>"+newline;
		
		FilterItem item=null;
		//下面开始打印表体//
		for(int i=0;i<items1.size();i++)
		{
			// Because items1 was sorted through its alias items, rows come out in display order.
			item=(FilterItem)items1.get(i);
		 
		result+="\t\t\t<tr >"+newline;
		 
			

		 	// The value 1 is only a presence marker: saveSelection keeps a field only when this
		 	// parameter is non-blank.
		 	textAlex="<input name=\""+item.name+"\" type=\"checkbox\" "+"id=\"ccc\" value=\"1\" ";
		 	if(item.checked){
			    textAlex+=" checked ";
		 	}else{
		 		textAlex+=" ";
			} 
		 	textAlex+=" > ";
			
			
		 	
		
			result+="\t\t\t\t<td  nowrap  class="+ "'x_relate_list_result_td'"+" >"+textAlex+"&nbsp;</td>"+newline;
			
			
			// The text box is named <id>_row_index and shows the current sort value, for example
			// 10 for the second scheme entry or 10020 for an unselected third field. saveSelection
			// parses it into the entry order.
			textAlex=   " <input onFocus=\"this.select()\" name=\""+item.name+"_row_index\"  type=\"text\" "+" value=\""+String.valueOf(item.sortOrder)+"\" size=7 >";
		
			result+="\t\t\t\t<td  nowrap  class="+ "'x_relate_list_result_td'"+" >"+textAlex+"&nbsp;"+"</td>"+newline;
			
			// The label text goes into the cell exactly as stored in the definition.
			textAlex=item.filterField.label;
			result+="\t\t\t\t<td  nowrap  class="+ "'x_relate_list_result_td'"+" >"+textAlex+"&nbsp;"+"</td>"+newline;
			
			
			// Default-filter fields get an empty type cell, and saveSelection stores them with
			// code 61 whatever else is posted.
			if(!TextUtils.isBlank(item.filterField.defaultFilter)){//处理为默认字段
				result+="\t\t\t\t<td  nowrap  class="+ "'x_relate_list_result_td'"+" >"+"&nbsp;"+"&nbsp;"+"</td>"+newline;
			}else{
			
					textAlex="";
					
					// The type cell follows the same category order as saveSelection: default
					// filter, format 2/6, format 3, popup, option list, then the rest. Each row
					// therefore posts the group that saveSelection reads for it.
					if(item.filterField.itemDateFormat.equalsIgnoreCase("2")||item.filterField.itemDateFormat.equalsIgnoreCase("6")){
						
						// The first true flag, checked in order option1 to option6, decides which
						// of the seven radios (21 interval to 27 less-or-equal) is checked. The
						// final branch, which checks 27, is reached when option7 alone holds,
						// since every row has at least one flag after the reset.
						if(item.option1Selected){
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"21\"    checked=\"checked\"   > 区间";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"22\" > 等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"23\" > 不等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"24\" > 大于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"25\" > 小于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"26\" > 大于等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"27\" > 小于等于";
				        }else if(item.option2Selected){
				          	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"21\" > 区间";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"22\" checked=\"checked\"> 等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"23\" > 不等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"24\" > 大于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"25\" > 小于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"26\" > 大于等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"27\" > 小于等于";
				        }else if(item.option3Selected){
				          	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"21\" > 区间";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"22\" > 等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"23\" checked=\"checked\"> 不等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"24\" > 大于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"25\" > 小于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"26\" > 大于等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"27\" > 小于等于";
				        }else if(item.option4Selected){
				          	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"21\" > 区间";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"22\" > 等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"23\" > 不等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"24\" checked=\"checked\"> 大于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"25\" > 小于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"26\" > 大于等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"27\" > 小于等于";
				        }else if(item.option5Selected){
				          	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"21\" > 区间";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"22\" > 等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"23\" > 不等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"24\" > 大于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"25\" checked=\"checked\"> 小于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"26\" > 大于等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"27\" > 小于等于";
				        }else if(item.option6Selected){
				          	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"21\" > 区间";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"22\" > 等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"23\" > 不等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"24\" > 大于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"25\" > 小于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"26\" checked=\"checked\"> 大于等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"27\" > 小于等于";
				        }else{
				          	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"21\" > 区间";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"22\" > 等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"23\" > 不等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"24\" > 大于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"25\" > 小于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"26\" > 大于等于";
				         	textAlex+="<input name=\""+item.name+"_21\" type=\"radio\" "+" value=\"27\" checked=\"checked\"> 小于等于";
				        }
						
					}else if(item.filterField.itemDateFormat.equalsIgnoreCase("3")){
						// Three independent checkboxes, one per flag from option1 to option3, each
						// posting 1 under _11, _12 or _13. A new row shows only the date range box
						// ticked because of the option1 default.
						if(item.option1Selected){
				         	textAlex+="<input name=\""+item.name+"_11\" type=\"checkbox\" "+" value=\"1\"  "+" checked "+"  > 日期区间";
				        
				        }else{
				          	textAlex+="<input name=\""+item.name+"_11\" type=\"checkbox\" "+" value=\"1\"  "+" "+"  > 日期区间";
				        }
						
						
						
						if(item.option2Selected){
				         	textAlex+="<input name=\""+item.name+"_12\" type=\"checkbox\" "+" value=\"1\"  "+" checked "+"  > 历史日期";
				        
				        }else{
				          	textAlex+="<input name=\""+item.name+"_12\" type=\"checkbox\" "+" value=\"1\"  "+" "+"  > 历史日期";
				        }
						
						
						
						
						if(item.option3Selected){
				         	textAlex+="<input name=\""+item.name+"_13\" type=\"checkbox\" "+" value=\"1\"  "+" checked "+"  > 将来日期";
				        
				        }else{
				          	textAlex+="<input name=\""+item.name+"_13\" type=\"checkbox\" "+" value=\"1\"  "+" "+"  > 将来日期";
				        }					
					 
						
					}else if(!TextUtils.isBlank(item.filterField.popId)){//弹出字段.
						// For popup fields, option1 checks 51 (single); any other flag state
						// checks 52 (multiple).
						if(item.option1Selected){//选中单选
				         	textAlex+="<input name=\""+item.name+"_51\" type=\"radio\" "+" value=\"51\"    checked=\"checked\"   > 单选";
				         	textAlex+="<input name=\""+item.name+"_51\" type=\"radio\" "+" value=\"52\"    > 多选";
				        
				        }else{//选中多选
				         	textAlex+="<input name=\""+item.name+"_51\" type=\"radio\" "+" value=\"51\" > 单选";
				         	textAlex+="<input name=\""+item.name+"_51\" type=\"radio\" "+" value=\"52\"    checked=\"checked\"  > 多选";
				        }
					}else if((!TextUtils.isBlank(item.filterField.optionId)&&(!item.filterField.optionId.equalsIgnoreCase("countontimeopt")))){//处理为下拉字段.
						// Option-list fields other than countontimeopt use the _41 group with the
						// same single/multiple rule.
						if(item.option1Selected){//选中单选
				         	textAlex+="<input name=\""+item.name+"_41\" type=\"radio\" "+" value=\"41\"    checked=\"checked\"   > 单选";
				         	textAlex+="<input name=\""+item.name+"_41\" type=\"radio\" "+" value=\"42\"    > 多选";
				        
				        }else{//选中多选
				         	textAlex+="<input name=\""+item.name+"_41\" type=\"radio\" "+" value=\"41\" > 单选";
				         	textAlex+="<input name=\""+item.name+"_41\" type=\"radio\" "+" value=\"42\"    checked=\"checked\"  > 多选";
				        }
						
					}else{//其他字段.
						// Fields without an optionId get five operators in the _31 group. The
						// value order 31, 33, 32, 34, 35 does not follow the flag numbers: 32
						// (contains) maps to option2, 33 (not equal) to option5, 34 (not contains)
						// to option6, and 35 (interval) is the fallback for option7.
						if(TextUtils.isBlank(item.filterField.optionId)){
							if(item.option1Selected){
							 	textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"31\"    checked=\"checked\"   > 等于";
				         		textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"33\" > 不等于";
				         		textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"32\"    > 包含";
				         		textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"34\" > 不包含";
				         		textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"35\" > 区间";
				                
				        	}else if(item.option2Selected){
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"31\" > 等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"33\" > 不等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"32\"    checked=\"checked\"  > 包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"34\" > 不包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"35\" > 区间";
				        	}else if(item.option5Selected){
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"31\" > 等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"33\" checked=\"checked\" > 不等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"32\" > 包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"34\" > 不包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"35\" > 区间";
				        	}else if(item.option6Selected){
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"31\" > 等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"33\" > 不等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"32\" > 包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"34\" checked=\"checked\" > 不包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"35\" > 区间";
				        	}else{
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"31\" > 等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"33\" > 不等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"32\" > 包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"34\" > 不包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"35\" checked=\"checked\"> 区间";
				        	}
						}else{
							// countontimeopt fields get the same five operators plus 41 single and
							// 42 multiple. option3 checks 42 and option4 checks 41, matching the
							// mapping applied to those codes earlier in this method.
							if(item.option1Selected){
							 	textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"31\"    checked=\"checked\"   > 等于";
				         		textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"33\" > 不等于";
				         		textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"32\"    > 包含";
				         		textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"34\" > 不包含";
				         	    textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"41\"    > 单选";	
				         	    textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"42\"    > 多选";		        
				         		textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"35\" > 区间";
				        	}else if(item.option2Selected){
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"31\" > 等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"33\" > 不等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"32\"    checked=\"checked\"  > 包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"34\" > 不包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"41\"    > 单选";	
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"42\"    > 多选";	
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"35\" > 区间";
				        	}else if(item.option3Selected){
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"31\" > 等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"33\" > 不等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"32\" > 包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"34\" > 不包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"41\"    > 单选";	
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"42\"  checked=\"checked\"  > 多选";		         	   
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"35\" > 区间";
				        	}else if(item.option4Selected){
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"31\" > 等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"33\" > 不等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"32\" > 包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"34\" > 不包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"41\"\tchecked=\"checked\"> 单选";	
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"42\"\t> 多选";		         	   
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"35\" > 区间";
				        	}else if(item.option5Selected){
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"31\" > 等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"33\" checked=\"checked\"> 不等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"32\" > 包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"34\" > 不包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"41\"\t> 单选";	
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"42\"\t> 多选";		         	   
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"35\" > 区间";
				        	}else if(item.option6Selected){
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"31\" > 等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"33\" > 不等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"32\" > 包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"34\" checked=\"checked\"> 不包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"41\"\t> 单选";	
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"42\"\t> 多选";		         	   
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"35\" > 区间";
				        	}else{
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"31\" > 等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"33\" > 不等于";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"32\" > 包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"34\" > 不包含";
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"41\"\t> 单选";	
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"42\"\t> 多选";		         	   
				         	   textAlex+="<input name=\""+item.name+"_31\" type=\"radio\" "+" value=\"35\" checked=\"checked\"> 区间";
				        	}
						}//if(TextUtils.isBlank(item.filterField.itemOptionId)){						
					}					
					
					// A single cell holds the whole radio or checkbox group built above.
					result+="\t\t\t\t<td  nowrap  class="+ "'x_relate_list_result_td'"+" >"+textAlex+"&nbsp;"+"</td>"+newline;
				
				
			}//if(!TextUtils.isBlank(item.filterField.defaultFilter)){//处理为默认字段
			
			result+="\t\t\t</tr>"+newline;
			
			
		}//for(int i=0;i<items1.size();i++)

		// The fragment has no form element of its own, so it must sit inside a form whose
		// submission reaches saveSelection for the choices to be stored.
		result+=  "</table>";
		
		
 	 
		return result;
		
	
	
	}

	
	 
}//public final class FilterItem{
