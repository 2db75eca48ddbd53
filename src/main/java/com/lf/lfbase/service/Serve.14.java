package com.lf.lfbase.service;

import com.lf.lfbase.bill.BillCopyScript;
import com.lf.lfbase.bill.BillCopySql;
import com.lf.lfbase.bill.BillInsertGenerator;
import com.lf.lfbase.bill.SpecialDbScripts;
import com.lf.lfbase.bill.TableDataCleaner;
import com.lf.lfbase.common.SmsClient;
import com.lf.lfbase.common.ExcelImporter;
import com.lf.lfbase.common.ExcelColumnDefine;
import com.lf.lfbase.common.ListPageBuilder;
import com.lf.lfbase.common.ListDefineCache;
import com.lf.lfbase.common.OptionSourceService;
import com.lf.lfbase.common.SqlBakLoader;
import com.lf.lfbase.common.ChartServlet;
import com.lf.lfbase.db.ProcedureUtil;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.CodeConverter;
import com.lf.lfbase.util.NumberFormatUtil;
import com.lf.lfbase.util.PageNavigator;
import com.lf.lfbase.util.TextUtils;
import com.lf.lfbase.report.WarehouseSelectHtml;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class Serve {
	public static void creatBillCopy(String table_from,String table_to,String rel_from,String rel_to,String from,String to,String uuid,String mod_fun_first,String mod_fun_to,String table_to1,String mod_fun_to1){	
		BillCopyScript.buildCopy(table_from,table_to,rel_from,rel_to,from,to,uuid,mod_fun_first,mod_fun_to,table_to1,mod_fun_to1);
	}
	public static void creatBillCopy(String table_from,String table_to,String rel_from,String rel_to,String from,String to,String uuid,String mod_fun_first,String mod_fun_to,String table_to1,String mod_fun_to1,String child_filter_sql){	
		BillCopyScript.buildCopyWithSubFilter(table_from,table_to,rel_from,rel_to,from,to,uuid,mod_fun_first,mod_fun_to,table_to1,mod_fun_to1,child_filter_sql);
	}
	public static void creatBillRed(String table_from,String table_to,String rel_from,String rel_to,String from,String to,String uuid){
		BillCopySql.copyBill(table_from,table_to,rel_from,rel_to,from,to,uuid);
	}
	public static String[] uploadFile(HttpServletRequest request){
		return SmsClient.uploadFiles(request);
	}
	public static void createMultiDamoDate(String Table,int num){
		BillInsertGenerator.generateForTables(Table,num);
	}
	public static void creatDemoDate(String Table,int num){
		BillInsertGenerator.generateInserts(Table,num);
	}
	public static void systemInit(HttpServletRequest request){
		String clear="{call sys_date_clear }";
		ProcedureUtil.execute2(clear);
	}
	public static void autoDeleteBill(HttpServletRequest request){
		TableDataCleaner.deleteTableFromRequest(request, false);
	}
	public static void excelDefineClear(HttpServletRequest request){
		String id=request.getParameter("id");
		ArrayList cls=ExcelColumnDefine.queryColumns(id);
		//单引号转义后再拼入SQL
		String id_sql=id==null?null:id.replace("'", "''");
		String sql="";
		String bs_change = " \r\n ";

		sql+= "delete xt_excel_define_colume where fid = '"+id_sql+"'" + bs_change;
		sql+= "update xt_excel_define set table_name = '' where id = '"+id_sql+"'" + bs_change;
		String table_name=QueryUtil.query("select table_name from xt_excel_define where id = '"+id_sql+"'")[0];
		String ph_gid = table_name.toString() + "_ph";
		sql+= " delete xt_option_source where id = '" + ph_gid + "' " + bs_change;
		sql+= " delete xt_excel_define_ph where group_name = '" + ph_gid + "' " + bs_change;
	    for(int i=0;i<cls.size();i++){
	    	if(((ExcelColumnDefine)cls.get(i)).isOption.equalsIgnoreCase("1")){
	    		String option_name="";
	    		String [] r=QueryUtil.query("select top 1 option_name from xt_option_source  where id = (select top 1 item_option_source_id from xt_tables_define"
	    				+"  where table_name = '"+table_name+"' and colume_name = '"+((ExcelColumnDefine)cls.get(i)).columnName+"') ");
	    		if(r!=null&&r.length>0){
	    			option_name=r[0];
	    		}
	        	((ExcelColumnDefine)cls.get(i)).remark=option_name;
	        	  	sql+= "  delete xt_option_group where group_name = '" + option_name + "' " + bs_change;
	            	sql+= " delete xt_option_source where option_name = '" + option_name + "' " + bs_change;
	            	sql+= " delete xt_option_code where group_name = '" + option_name + "' " + bs_change;
	    	}
	    }
	    String []bs=ExcelColumnDefine.buildModulScripts(table_name,id);
	    sql+=bs[0];
	   	UpdateUtil.executeUpdate(sql);
		SpecialDbScripts.deleteScriptByName("[" + table_name + "]特殊挂接");
 		String [] r=QueryUtil.query("select * from view_yw_table_type where table_name='"+table_name+"'");
 		if(r!=null&&r.length>0){
 			TableDataCleaner.deleteTableData(table_name, true, true, true,false);
 		}
	}
	public static void excelDefineDoImport(HttpServletRequest request,HttpServletResponse response){
		ExcelImporter.importUploadedFile(request);
	}
	public static void excelDefineDoDeleteBatch(HttpServletRequest request,HttpServletResponse response){
		try{
			String ph=request.getParameter("delete_ph");
			if(TextUtils.isBlank(ph)){
				throw new Exception("按选择删除的批次");
			}
			//单引号转义后再拼入SQL
			if(ph!=null){
				ph=ph.replace("'", "''");
			}
			String modulid=request.getParameter("modul_id");
			if(modulid!=null){
				modulid=modulid.replace("'", "''");
			}
			String table_name="";
			String sql="select table_name from xt_modul where id = '"+modulid+"'";
			String [] tmp=QueryUtil.query(sql);
			if(tmp!=null&&tmp.length>0){
				table_name=tmp[0];
			}
			if(TextUtils.isBlank(table_name)){
				throw new Exception("上传文件的定义信息丢失，请重新启动系统！如果问题仍然存在，请找系统管理人员重新创建此业务！");				
			}
			String bs_change = "\r\n";

			String grp_name = table_name + "_ph";
			
			sql="";

			 sql+= " delete "+table_name+" where " + table_name + "_ph" +" ='"+ph+"' "+ bs_change;

			 sql+="delete xt_excel_define_ph where group_name = '" + grp_name + "' and ph = '" + ph +"'";
			 
			UpdateUtil.executeUpdate(sql);
							
		}catch(Throwable e){
			throw rethrow$(e);
		}
	}
	
	public static void excelDefineCurrentExportExcel(HttpServletRequest request,HttpServletResponse response){
		try{
			String tempSqlId=request.getParameter("tempSqlId");
			String modulid=request.getParameter("modul_id");
			//单引号转义后再拼入SQL
			if(modulid!=null){
				modulid=modulid.replace("'", "''");
			}
			String table_name="";
			String sql="select table_name from xt_modul where id = '"+modulid+"'";
			String [] tmp=QueryUtil.query(sql);
			if(tmp!=null&&tmp.length>0){
				table_name=tmp[0];
			}
			if(TextUtils.isBlank(table_name)){
				throw new Exception("上传文件的定义信息丢失，请重新启动系统！如果问题仍然存在，请找系统管理人员重新创建此业务！");				
			}
			String id="";
			sql="select id from xt_excel_define where table_name = '"+table_name+"'";
			tmp=QueryUtil.query(sql);
			if(tmp!=null&&tmp.length>0){
				id=tmp[0];
			}
			if(TextUtils.isBlank(id)){
				throw new Exception("上传文件的定义信息丢失，请重新启动系统！如果问题仍然存在，请找系统管理人员重新创建此业务！");				
			}
			ArrayList fieldDefineList=ExcelColumnDefine.queryColumns(id);
			String gridId=table_name+"_list";
			ListPageBuilder listDefine=ListDefineCache.getDefineCopy(gridId);
		    PageNavigator navigator =new PageNavigator();
			String [] tmpStr=SqlBakLoader.getSqlBak(tempSqlId);
			if(tmpStr.length==2){
				navigator.pageSize=Integer.valueOf(listDefine.rowsPerPage);
				navigator.rowsPerUnit=1;
				String str=tmpStr[1];
				if(TextUtils.isBlank(str)){
					str="1";
				}
				String sql_exel=tmpStr[0];
				int n_from=sql_exel.indexOf("from");
				if(n_from<=0){
					throw new Exception("查询结果丢失，请重新查询！");
				}
				sql_exel=sql_exel.substring(n_from+"from ".length());
				String querySql="select top 100 percent ";
				for(int i=0;i<fieldDefineList.size();i++){
					if(i>0){
						querySql+=",";
					}
					querySql+=""+table_name+"."+((ExcelColumnDefine)fieldDefineList.get(i)).columnName+"";
				}
				querySql+=" from "+sql_exel;				
				navigator.currentPage = TextUtils.parseIntSafe(str);
				String [][] result=QueryUtil.queryPageWithCount(querySql, navigator.currentPage, navigator.pageSize);
				navigator.totalRows=TextUtils.parseIntSafe(result[0][0]);
				navigator.items=result[1];
				WritableWorkbook workbook=Workbook.createWorkbook(response.getOutputStream());
				try {
					WritableFont headFont = new WritableFont(WritableFont
							.createFont("宋体"), 10);
					WritableCellFormat headFormat = new WritableCellFormat(
							headFont);
					headFormat.setWrap(false);
					WritableSheet sheet = workbook.createSheet("1111", 0);
					int r = 0;
					for(int i=0;i<fieldDefineList.size();i++){
						Label label = new Label(i, 0, ((ExcelColumnDefine)fieldDefineList.get(i)).displayName, headFormat);		
						sheet.addCell(label);
					}
					r = 1;
					Label label = new Label(0, 1, "行号", headFormat);
					Label excelItem = null;
					for (int i = 0; i < navigator.items.length; i = i
							+ fieldDefineList.size() + 1) {
						for (int j = 0; j < fieldDefineList.size(); j++) {	
							String origin_value=(String)navigator.items[i + j + 1];
							String new_value=origin_value;
							//代替转化
							if(((ExcelColumnDefine)fieldDefineList.get(j)).isOption.equalsIgnoreCase("1")){
								String group_name=table_name+((ExcelColumnDefine)fieldDefineList.get(j)).columnName;
								new_value=OptionSourceService.getOptionLabel(group_name,origin_value);
							}
							//导入数字型数据及其它Label类型
							if(!((ExcelColumnDefine)fieldDefineList.get(j)).columnType.equalsIgnoreCase("2")
									&&!((ExcelColumnDefine)fieldDefineList.get(j)).columnType.equalsIgnoreCase("6")){
								excelItem=new Label(j, r, new_value, headFormat);
								if(Api.getDebugStatus()){
								System.out.println(new_value);
								}
								sheet.addCell(excelItem);
							}
							else{
								String temp_value=NumberFormatUtil.formatDecimal(new_value,Integer.parseInt(((ExcelColumnDefine)fieldDefineList.get(j)).decimalNum));
								jxl.write.Number labelNF = new jxl.write.Number(j, r, TextUtils.parseDoubleSafe(temp_value));
								sheet.addCell(labelNF);
							}
						}
						r = r + 1;
					}
					workbook.write();
				} catch (Exception e) {
					if(Api.getDebugStatus()){
						e.printStackTrace();
					}
					throw e;
				} finally {
					workbook.close();
				}
			}
		}catch(Throwable e){
			throw rethrow$(e);
		}
		
	}
	public static void excelDefineAllExportExcel(HttpServletRequest request,HttpServletResponse response){
		try{
			String tempSqlId=request.getParameter("tempSqlId");
			String modulid=request.getParameter("modul_id");
			//单引号转义后再拼入SQL
			if(modulid!=null){
				modulid=modulid.replace("'", "''");
			}
			String table_name="";
			String sql="select table_name from xt_modul where id = '"+modulid+"'";
			String [] tmp=QueryUtil.query(sql);
			if(tmp!=null&&tmp.length>0){
				table_name=tmp[0];
			}
			if(TextUtils.isBlank(table_name)){
				throw new Exception("上传文件的定义信息丢失，请重新启动系统！如果问题仍然存在，请找系统管理人员重新创建此业务！");				
			}
			String id="";
			sql="select id from xt_excel_define where table_name = '"+table_name+"'";
			tmp=QueryUtil.query(sql);
			if(tmp!=null&&tmp.length>0){
				id=tmp[0];
			}
			if(TextUtils.isBlank(id)){
				throw new Exception("上传文件的定义信息丢失，请重新启动系统！如果问题仍然存在，请找系统管理人员重新创建此业务！");				
			}
			ArrayList fieldDefineList=ExcelColumnDefine.queryColumns(id);
			String [] tmpStr=SqlBakLoader.getSqlBak(tempSqlId);
			if(tmpStr.length==2){
				String sql_exel=tmpStr[0];
				int n_from=sql_exel.indexOf("from");
				if(n_from<=0){
					throw new Exception("查询结果丢失，请重新查询！");
				}
				sql_exel=sql_exel.substring(n_from+"from ".length());
				String querySql="select top 100 percent ";
				for(int i=0;i<fieldDefineList.size();i++){
					if(i>0){
						querySql+=",";
					}
					querySql+=""+table_name+"."+((ExcelColumnDefine)fieldDefineList.get(i)).columnName+"";
				}
				querySql+=" from "+sql_exel;				
				String [] result=QueryUtil.query(querySql);
				WritableWorkbook workbook=Workbook.createWorkbook(response.getOutputStream());
				try {
					WritableFont headFont = new WritableFont(WritableFont
							.createFont("宋体"), 10);
					WritableCellFormat headFormat = new WritableCellFormat(
							headFont);
					headFormat.setWrap(false);
					WritableSheet sheet = workbook.createSheet("1111", 0);
					int r = 0;
					for(int i=0;i<fieldDefineList.size();i++){
						Label label = new Label(i, 0, ((ExcelColumnDefine)fieldDefineList.get(i)).displayName, headFormat);		
						sheet.addCell(label);
					}
					r = 1;
					Label label = new Label(0, 1, "行号", headFormat);
					Label excelItem = null;
					for (int i = 0; i < result.length; i = i
							+ fieldDefineList.size() ) {
						for (int j = 0; j < fieldDefineList.size(); j++) {	
							String origin_value=result[i + j];
							String new_value=origin_value;
							//代替转化
							if(((ExcelColumnDefine)fieldDefineList.get(j)).isOption.equalsIgnoreCase("1")){
								String group_name=table_name+((ExcelColumnDefine)fieldDefineList.get(j)).columnName;
								new_value=OptionSourceService.getOptionLabel(group_name,origin_value);
							}
							//导入数字型数据及其它Label类型
							if(!((ExcelColumnDefine)fieldDefineList.get(j)).columnType.equalsIgnoreCase("2")
									&&!((ExcelColumnDefine)fieldDefineList.get(j)).columnType.equalsIgnoreCase("6")){
								excelItem=new Label(j, r, new_value, headFormat);
								if(Api.getDebugStatus()){
								System.out.println(new_value);
								}
								sheet.addCell(excelItem);
							}
							else{
								String temp_value=NumberFormatUtil.formatDecimal(new_value,Integer.parseInt(((ExcelColumnDefine)fieldDefineList.get(j)).decimalNum));
								jxl.write.Number labelNF = new jxl.write.Number(j, r, TextUtils.parseDoubleSafe(temp_value));
								sheet.addCell(labelNF);
							}
						}
						r = r + 1;
					}
					workbook.write();
				} catch (Exception e) {
					if(Api.getDebugStatus()){
						e.printStackTrace();
					}
					throw e;
				} finally {
					workbook.close();
				}
			}
		}catch(Throwable e){
			throw rethrow$(e);
		}
		
	}
	public static void createTableColumeName(){
		String table_names="";
		String sql="select table_name from xt_tables";
		String[] rs=QueryUtil.query(sql);
		for(int i=0;i<rs.length;i++){
			table_names+=",'"+rs[i]+"'";
		}
		table_names=table_names.substring(1);
		sql="select id,(case when user_define_name<>'' then user_define_name else display_name end) display_name" +
				" from xt_tables_define where table_name in ("+table_names+")";
		ArrayList sqls=new ArrayList();
		String[] result=QueryUtil.query(sql);
		String id="",col_name="",display_name="";
		if(result!=null){
			for(int i=0;i<result.length/2;i++){
				id=result[i<<1];
				display_name=result[(i<<1)+1];
				if(TextUtils.isBlank(id)||TextUtils.isBlank(display_name)){
					continue;
				}
				 CodeConverter cc = new CodeConverter();
				 col_name = cc.convert(display_name).toLowerCase();
				 sqls.add("update xt_tables_define set colume_name = '"+col_name+"' where id = '"+id+"' and colume_name =''");
			}
		}
		String[] sbatch=new String[sqls.size()];
		sqls.toArray(sbatch);
		UpdateUtil.executeBatch(sbatch);
		reloadAll();
	}
	public static void deleteCount(String tableName){
		TableDataCleaner.deleteCountsForTables(tableName);
	}
	public static void show(HttpServletRequest request,HttpServletResponse response){
		ChartServlet.renderChart(request, response);
	}
	public static void testGetParameter(HttpServletRequest request){
		String str=request.getParameter("isstandardlist");
		if(Api.getDebugStatus()){
			System.out.print(str);
		}
	}

	public static String[] getCkChResult(HttpServletRequest request) {
		return WarehouseSelectHtml.buildSelectHtml(request);
	}
}
