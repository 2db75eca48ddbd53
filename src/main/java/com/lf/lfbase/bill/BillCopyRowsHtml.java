/*
 * Queries table names, display names and types from a view, then returns one HTML table row per
 * table, with a zero-based index, a checkbox whose value is the table name and label is the
 * display name, the plain table name, and a select of delete options preselected to "1".
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.common.OptionSourceService;
import com.lf.lfbase.db.QueryUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 生成单据复制待选择的业务表表格行：序号、带复选框的表名、表名、删除定义下拉框
 */
public final class BillCopyRowsHtml
{
	/**
	 * 生成表格的HTML语句  用于JSP引用
	 */
	public static String buildTableRows(HttpServletRequest request)
	{
		String sql="select table_name,display_name,table_type from view_yw_table_type order by table_name";
		String[] str=QueryUtil.query(sql);
		String[] optionsDelete=OptionSourceService.getOptionsForUser("010",request);
		String tableRowsHtml="";
		String newLine="\r\n";
		// The result is read as flat triples of name, display name and type, so six values give
		// rows 0 and 1; a leftover partial triple is dropped.
		for(int i=0;i<str.length/3;i++)
		{
			tableRowsHtml+="   <tr>"+newLine;
			tableRowsHtml+="    <td align=\"center\">"+Integer.toString(i)+"&nbsp;</td>"+newLine;
			tableRowsHtml+="<td><input type=\"checkbox\" name=\"mid_"+Integer.toString(i)+"\" value=\""+str[i*3]+"\"  >"+str[i*3+1]+"</td>"+newLine;
			tableRowsHtml+="    <td  width=\"20%\" > "+str[i*3]+newLine;
			tableRowsHtml+="    </td>";
			tableRowsHtml+="    <td>"+buildSelectHtml(optionsDelete, "delete_define_"+Integer.toString(i),"1")+newLine;
			tableRowsHtml+="    </td>";
			tableRowsHtml+="  </tr>"+newLine;
		}
		return tableRowsHtml;
	}
 
  
	/**
	 * 将option数组转成页面select
	 */
	private static String buildSelectHtml(String[] options,String selectName,String defaultValue)
	{
		String selectHtml;
		String newLine="\r\n";
		// Fewer than two entries means no value/label pair, so the cell stays empty.
		if(options==null||options.length<2)
			return "";
		selectHtml="<select name=\"" + selectName + "\"> "+newLine;
		// Options are flat value/label pairs; i<<1 is 2*i, so pair 1 reads indexes 2 and 3.
		for(int i=0;i<options.length/2;i++)
		{
			if(defaultValue!=null&&options[i<<1].equalsIgnoreCase(defaultValue))
				selectHtml+="\t     <option value=\""+ options[i<<1]+ "\"  selected>" +options[(i<<1)+1]+"</option>"+newLine;
			else
				selectHtml+="\t     <option value=\""+ options[i<<1]+ "\"  >" +options[(i<<1)+1]+"</option>"+newLine;
		}
		selectHtml+="</select>"+newLine;
		return selectHtml;
	}
}
