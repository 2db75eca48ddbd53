package com.lf.lfbase.service;

import com.lf.lfbase.report.ExcelImporter;
import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.common.ListPageBuilder;
import com.lf.lfbase.common.ListDefineCache;
import com.lf.lfbase.common.ListItem;
import com.lf.lfbase.common.ModulRecord;
import com.lf.lfbase.common.ModulRegistry;
import com.lf.lfbase.common.PreferenceUtil;
import com.lf.lfbase.common.SqlBakLoader;
import com.lf.lfbase.common.BillForm;
import com.lf.lfbase.common.FunctionAccessCache;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.NumberFormatUtil;
import com.lf.lfbase.util.PageNavigator;
import com.lf.lfbase.util.TextUtils;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * 提供各种服务接口的实现
 */
public class Serve {

	/**
	 * 列表的服务接口，将tempSqlId对应缓存的查询结果导出到EXCEL表格
	 * @param request 页面请求
	 * @param response 页面响应
	 */
	public static void currentExportExcel(HttpServletRequest request,HttpServletResponse response) {
		try {
			ListPageBuilder listDefine = ListDefineCache.get(ModulRegistry.getListDefineId(request));
			String modul_id = request.getParameter("modul_id");
			ModulRecord modul_config = ModulRegistry.getModul(modul_id);
			String modul_list_status = "";
			if(modul_config != null)
				modul_list_status = modul_config.listStatus;
			listDefine.init("", "",modul_list_status, modul_id, request);
			ListItem.fillColumns(listDefine.columns,listDefine.allColumns);
			listDefine.applyRequest(request);
			HttpServletResponse res = response;
			String tempSqlId = request.getParameter("tempSqlId");
			PageNavigator p = new PageNavigator();
			String[] chache = SqlBakLoader.load(tempSqlId);
			if(chache.length==4){
				String sql = chache[0];
				ArrayList al = new ArrayList();
				for(int i = 0; i < listDefine.columns.size(); i++){
					if(chache[2].indexOf(((ListItem)listDefine.columns.get(i)).fieldName+",") >= 0){
						al.add(listDefine.columns.get(i));
					}
				}
				listDefine.columns.clear();
				String[] cache = chache[2].split(",");
				if(cache != null && cache.length > 0){
					for(int i = 0 ; i < cache.length ; i++){
						if(!TextUtils.isEmpty(cache[i])){
							for(int j = 0 ; j < al.size() ; j++){
								if(cache[i].equalsIgnoreCase(((ListItem)al.get(j)).fieldName)){
									listDefine.columns.add(al.get(j));
								}
							}
						}
					}
				}
				p.pageSize = Integer.valueOf(listDefine.pageSize);
				p.firstPage = 1;
				String pageNum = chache[1];
				if(TextUtils.isEmpty(pageNum)){
					pageNum = "1";	
				}
				p.currentPage = TextUtils.toInt(pageNum);
				String[][] list;
				if(listDefine.procedureFlag.equals("1")){
					list = com.lf.lfbase.db.ProcedureUtil.queryPage(sql, p.currentPage, p.pageSize);
					
				}else{
					list = QueryUtil.queryPage(sql, p.currentPage, p.pageSize);
				}
				p.maxPage = TextUtils.toInt(list[0][0]);
				p.rows = list[1];
				// 打开输出到响应流的工作簿
				WritableWorkbook book = Workbook.createWorkbook(res.getOutputStream());
				try {
					// 生成以列表标题命名的工作表，参数0表示这是第一页
					WritableFont listtitlefont= new WritableFont(WritableFont.createFont("宋体"), 12,
							WritableFont.BOLD);
					WritableFont rowtitlefont= new WritableFont(WritableFont.createFont("宋体"), 10,
							WritableFont.BOLD);
					WritableFont cellfont= new WritableFont(WritableFont.createFont("宋体"), 10);

					WritableCellFormat rowtitleformat = new WritableCellFormat(rowtitlefont); 
					WritableCellFormat mlformat = new WritableCellFormat(cellfont); 
					WritableCellFormat stringformat = new WritableCellFormat(cellfont);
					mlformat.setWrap(false);
					stringformat.setWrap(false);
					stringformat.setAlignment(Alignment.CENTRE);
					WritableSheet sheet = book.createSheet(listDefine.title, 0);
					//合并列
					sheet.mergeCells(0, 0, listDefine.columnCount()-2, 0);

					WritableCellFormat listtitleformat = new WritableCellFormat(listtitlefont);
					listtitleformat.setWrap(false);
					listtitleformat.setAlignment(Alignment.CENTRE);
					// 创建可写入的单元格
					Label label = new Label(0, 0, listDefine.title,listtitleformat); // Label对象
					sheet.addCell(label);
					label = new Label(0, 1, "行号",stringformat); // Label对象
					label.setCellFormat(rowtitleformat);
					sheet.addCell(label);
					int j = 1;
					for (int i = 0; i < listDefine.columns.size(); i++) {
						if(!((ListItem)listDefine.columns.get(i)).hidden.equalsIgnoreCase("1")
								&&(!((ListItem)listDefine.columns.get(i)).excluded.equalsIgnoreCase("1"))){
							label = new Label(j++, 1,
									((ListItem)listDefine.columns.get(i)).title,stringformat);
							label.setCellFormat(rowtitleformat);
							sheet.addCell(label);
						}
					}
					int n = 2;

					LoginUser lu = new LoginUser();

					for (int i = 0; i < p.rows.length ; i += listDefine.columns.size()+1) {
						int rowNumber=TextUtils.toInt((String)p.rows[i]);
						label = new Label(0,n,Integer.toString(rowNumber),mlformat);
						sheet.addCell(label);

						int cellCol = 1;
						for (int col = 0; col < listDefine.columns.size(); col++) {
							ListItem li = ((ListItem)listDefine.columns.get(col));
							if(!li.hidden.equalsIgnoreCase("1")
									&&(!li.excluded.equalsIgnoreCase("1"))){
								String value = li.exportValue((String)p.rows[i+col+1]);
								if(li.dataType.equalsIgnoreCase("2")||li.dataType.equalsIgnoreCase("6")){
									if(PreferenceUtil.get("is_allow_null").equalsIgnoreCase("1")
											&&value.trim().equals("")){
										sheet.addCell(new Label(cellCol,n,"--",mlformat));
									}else{

										value=NumberFormatUtil.format(value,li.decimals);
										if(!TextUtils.isEmpty(li.formatTemplate)){
											lu.load((String[])request.getSession().getAttribute("userInfo"));
											String p_Temp = li.formatTemplate;
											if(p_Temp.indexOf("[cuid]")>=0){
												p_Temp=TextUtils.replace(p_Temp,"[cuid]",lu.userId);
											}
											if(p_Temp.indexOf("[cuname]")>=0){
												p_Temp=TextUtils.replace(p_Temp,"[cuname]",lu.userName);
											}
											if(p_Temp.indexOf("[cubmid]")>=0){
												p_Temp=TextUtils.replace(p_Temp,"[cubmid]",lu.deptId);
											}
											if(p_Temp.indexOf("[mid]")>=0){
												p_Temp=TextUtils.replace(p_Temp,"[mid]",request.getParameter("modul_id"));
											}
											if(p_Temp.indexOf("$|")>=0){
												String pattern=p_Temp.substring(p_Temp.indexOf("$|")+2,p_Temp.length());

												DecimalFormat doubleFormat = new DecimalFormat(pattern);
												if(!TextUtils.isEmpty(value)){
													value = doubleFormat.format(TextUtils.toDouble(value));
												}else{
													value="--";
												}
												p_Temp=p_Temp.substring(0,p_Temp.indexOf("$|"));
											}
											sheet.addCell(new Label(cellCol,n,value,mlformat));
										}else
											sheet.addCell(new jxl.write.Number(cellCol,n,TextUtils.toDouble(value)));
									}
								}else{
									sheet.addCell(new Label(cellCol,n,value,mlformat));
								}
								cellCol++;						
							}
						}
						n++;
					}

					// 把创建的内容写入到输出流中，并关闭输出流
					book.write();

				} catch (Exception e) {
					if(Api.getDebugStatus())
						e.printStackTrace();
					throw e;
				} finally {
					book.close();
				}
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	/**
	 * 将Excel模板下载到本地,实现加载报表格式模板功能
	 * @param request 页面请求
	 * @param response 页面响应
	 */
	public static void createImportExcelTemplate(HttpServletRequest request,HttpServletResponse response) {
		try {
			String modul_id = request.getParameter("modul_id");
			ModulRecord modul_config = ModulRegistry.getModul(modul_id);
			String modul_excel_page = "";
			if(modul_config != null)
				modul_excel_page = modul_config.excelPage;
			if(TextUtils.isEmpty(modul_excel_page)){
				throw new Exception("该表单的Excel模块定义出现异常情况，请检查!");
			}
			modul_id = modul_excel_page;
			BillForm pb = FunctionAccessCache.getForm(modul_id);
			ExcelImporter.writeTemplate(pb, response);
			
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	/**
	 * 对列表对象进行打印,url方式
	 * @param request 页面请求
	 * @return 列表控件层的String
	 */
	public static String currentListPrint(HttpServletRequest request) {
		ListPageBuilder listDefine = ListDefineCache.get(ModulRegistry.getListDefineId(request));
		String modul_id = request.getParameter("modul_id");
		ModulRecord modul_config = ModulRegistry.getModul(modul_id);
		String modul_list_status = "";
		if(modul_config != null)
			modul_list_status = modul_config.listStatus;
		listDefine.init("", "", modul_list_status,modul_id, request);
		ListItem.fillColumns(listDefine.columns,listDefine.allColumns);
		listDefine.applyRequest(request);
		String tempSqlId = request.getParameter("tempSqlId");
		PageNavigator p = new PageNavigator();
		String[] chache = SqlBakLoader.load(tempSqlId);
		if(chache.length != 4) return "";
		String sql=chache[0];
		ArrayList al = new ArrayList();
		for(int i = 0; i < listDefine.columns.size(); i++){
			if(chache[2].indexOf(((ListItem)listDefine.columns.get(i)).fieldName+",") >= 0){
				al.add(listDefine.columns.get(i));
			}
		}
		listDefine.columns.clear();
		String[] cache = chache[2].split(",");
		if(cache != null && cache.length > 0){
			for(int i = 0 ; i < cache.length ; i++){
				if(!TextUtils.isEmpty(cache[i])){
					for(int j = 0 ; j < al.size() ; j++){
						if(cache[i].equalsIgnoreCase(((ListItem)al.get(j)).fieldName)){
							listDefine.columns.add(al.get(j));
						}
					}
				}
			}
		}
		p.pageSize = Integer.valueOf(listDefine.pageSize);
		p.firstPage = 1;
		String pageNum = chache[1];
		if(TextUtils.isEmpty(pageNum)){
			pageNum = "1";	
		}
		p.currentPage = TextUtils.toInt(pageNum);
		String[][] list;
		if(listDefine.procedureFlag.equals("1")){
			list = com.lf.lfbase.db.ProcedureUtil.queryPage(sql, p.currentPage, p.pageSize);
			
		}else{
			list = QueryUtil.queryPage(sql, p.currentPage, p.pageSize);
		}
		p.maxPage = TextUtils.toInt(list[0][0]);
		p.rows = list[1];
		String list_page = "";
		String ccc = "\r\n"; 		
		list_page += ""+ccc+"<table class='x_print_result_header_table'  cellspacing='0'>";
		list_page += ccc+"      <tr>";
		list_page += ccc+"        <td class='x_print_result_header_table_td' >";
		list_page += "        " + listDefine.title + "</td>";
		list_page += ccc+"      </tr></table>";
		list_page += ccc+"      <table class='x_print_result_table' cellspacing='0'>"+ccc;
		list_page += "     <tr>"+ccc;
		for (int i = 0; i < listDefine.columns.size(); i++) {
			if(!((ListItem)listDefine.columns.get(i)).hidden.equalsIgnoreCase("1")
					&&(!((ListItem)listDefine.columns.get(i)).excluded.equalsIgnoreCase("1"))){
				list_page  += "         <td nowrap align=\"center\"   class=\"x_print_result_title_td\" >"+ccc+
				"\t\t      " + (((ListItem)listDefine.columns.get(i)).title) + 
				"    "+ccc+"\t\t    </td>"+ccc;			
			}
		}
		list_page += "\t    </tr>"+ccc;
		boolean isSum=false;
		LoginUser lu = new LoginUser();
		
		for (int i = 0; i < p.rows.length ; i += listDefine.columns.size()+1) {
			list_page += "     <tr onClick='_list_print_result_click_row(this)'>"+ccc;
			for (int col = 0; col < listDefine.columns.size(); col++) {
				ListItem li = ((ListItem)listDefine.columns.get(col));
				if(!li.hidden.equalsIgnoreCase("1")
						&&(!li.excluded.equalsIgnoreCase("1"))){
					if(li.dataType.equalsIgnoreCase("6")||li.dataType.equalsIgnoreCase("2")){
						list_page += "         <td align=\"right\"  class=\"x_print_result_td00\" >"+ccc;
					}else{
						list_page += "         <td align=\"left\"  class=\"x_print_result_td00\" >"+ccc;
					}
					String tmp=li.displayValue((String)p.rows[i+col+1]);
					if(li.dataType.equalsIgnoreCase("6")){
						if(PreferenceUtil.get("is_allow_null").equalsIgnoreCase("1")
								&&tmp.trim().equals("&nbsp;")){
							tmp="--";
							
						}else{
							if(!TextUtils.isEmpty(li.formatTemplate)){
								 lu.load((String[])request.getSession().getAttribute("userInfo"));
								 String p_Temp = li.formatTemplate;
								 if(p_Temp.indexOf("[cuid]")>=0){
									 p_Temp=TextUtils.replace(p_Temp,"[cuid]",lu.userId);
								}
								if(p_Temp.indexOf("[cuname]")>=0){
									p_Temp=TextUtils.replace(p_Temp,"[cuname]",lu.userName);
								}
								if(p_Temp.indexOf("[cubmid]")>=0){
									 p_Temp=TextUtils.replace(p_Temp,"[cubmid]",lu.deptId);
								}
								if(p_Temp.indexOf("[mid]")>=0){
									p_Temp=TextUtils.replace(p_Temp,"[mid]",request.getParameter("modul_id"));
								}
								if(p_Temp.indexOf("$|")>=0){
									String pattern=p_Temp.substring(p_Temp.indexOf("$|")+2,p_Temp.length());
									
									DecimalFormat doubleFormat = new DecimalFormat(pattern);
									if(!TextUtils.isEmpty(tmp)){
										String value=NumberFormatUtil.toPlain(tmp, li.decimals);
										tmp = doubleFormat.format(TextUtils.toDouble(value));
									}else{
										tmp="--";
									}
									p_Temp=p_Temp.substring(0,p_Temp.indexOf("$|"));
								}
							}else{
								tmp=NumberFormatUtil.format(tmp,0);
							}
						}
						
					}else if(li.dataType.equalsIgnoreCase("2")){
						
						if(PreferenceUtil.get("is_allow_null").equalsIgnoreCase("1")
								&&tmp.trim().equals("&nbsp;")){
							tmp="--";
							
						}else{
							if(!TextUtils.isEmpty(li.formatTemplate)){
								 lu.load((String[])request.getSession().getAttribute("userInfo"));
								 String p_Temp = li.formatTemplate;
								 if(p_Temp.indexOf("[cuid]")>=0){
									 p_Temp=TextUtils.replace(p_Temp,"[cuid]",lu.userId);
								}
								if(p_Temp.indexOf("[cuname]")>=0){
									p_Temp=TextUtils.replace(p_Temp,"[cuname]",lu.userName);
								}
								if(p_Temp.indexOf("[cubmid]")>=0){
									 p_Temp=TextUtils.replace(p_Temp,"[cubmid]",lu.deptId);
								}
								if(p_Temp.indexOf("[mid]")>=0){
									p_Temp=TextUtils.replace(p_Temp,"[mid]",request.getParameter("modul_id"));
								}
								if(p_Temp.indexOf("$|")>=0){
									String pattern=p_Temp.substring(p_Temp.indexOf("$|")+2,p_Temp.length());
									
									DecimalFormat doubleFormat = new DecimalFormat(pattern);
									if(!TextUtils.isEmpty(tmp)){
										String value=NumberFormatUtil.toPlain(tmp, li.decimals);
										tmp = doubleFormat.format(TextUtils.toDouble(value));
									}else{
										tmp="--";
									}
									p_Temp=p_Temp.substring(0,p_Temp.indexOf("$|"));
								}
							}else{
								tmp=NumberFormatUtil.format(tmp,li.decimals);
							}
						}
					}
					if(li.sumFlag.equalsIgnoreCase("1")){
						isSum=true;
					}
					list_page +=tmp+ccc;
					list_page += "\t\t    </td>"+ccc;							
				}
			}
			list_page += "\t    </tr>"+ccc;
		}
		String sumFooter="";
		if(isSum&&chache[3]!=null&&!chache[3].equals("")){
			String[] sum=QueryUtil.queryRow(chache[3]);
			sumFooter+=ccc+"      <tr>";
			for (int col = 0; col < listDefine.columns.size(); col++) {
				ListItem li = ((ListItem)listDefine.columns.get(col));
				if(!li.hidden.equalsIgnoreCase("1")
						&&(!li.excluded.equalsIgnoreCase("1"))){
					if(li.sumFlag.equalsIgnoreCase("1")){
						String tmp=sum[col];
						if(li.dataType.equalsIgnoreCase("6")){
							tmp=NumberFormatUtil.format(tmp,0);
						}else if(li.dataType.equalsIgnoreCase("2")){
							tmp=NumberFormatUtil.format(tmp,li.decimals);
						}else{
							tmp="&nbsp;";
						}
						sumFooter+=ccc+"          <td  align='right'  class='x_print_result_td00'   nowrap> "+tmp+"</td>";	
					}else{
						sumFooter+=ccc+"          <td  align='center'  class='x_print_result_td00'   nowrap> &nbsp;</td>";	
					}
				}
			}
			sumFooter+=ccc+"      </tr>";
		}
		list_page += sumFooter+"\r\n</table>";
		return list_page;
	}
	
}
