package com.lf.lfbase.service;

import com.lf.lfbase.bill.SpecialListPageBuilder;
import com.lf.lfbase.bill.BillFormBuilder;
import com.lf.lfbase.bill.TableCopyHelper;
import com.lf.lfbase.bill.StatSettingsPage;
import com.lf.lfbase.report.FormConfig;
import com.lf.lfbase.common.PermissionChecker;
import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.common.ErrorMessages;
import com.lf.lfbase.common.ListPageBuilder;
import com.lf.lfbase.common.ListDefineCache;
import com.lf.lfbase.common.ListOrderItem;
import com.lf.lfbase.common.OperationLog;
import com.lf.lfbase.common.MenuBuilder;
import com.lf.lfbase.common.ModulRecord;
import com.lf.lfbase.common.ModulRegistry;
import com.lf.lfbase.common.OptionSourceService;
import com.lf.lfbase.common.BillAreaOption;
import com.lf.lfbase.common.BillListRenderer;
import com.lf.lfbase.common.BillRelationCache;
import com.lf.lfbase.common.WarnDefineEditor;
import com.lf.lfbase.common.TableColumnHtml;
import com.lf.lfbase.common.YwzdTemplateCache;
import com.lf.lfbase.common.PreferenceUtil;
import com.lf.lfbase.common.ViewCacheManager;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.common.OtherRelationRegistry;
import com.lf.lfbase.common.ColumnMapping;
import com.lf.lfbase.common.TableRelationRegistry;
import com.lf.lfbase.common.TriggerCache;
import com.lf.lfbase.common.BillForm;
import com.lf.lfbase.common.QueryItem;
import com.lf.lfbase.common.SubBillArea;
import com.lf.lfbase.common.FunctionAccessCache;
import com.lf.lfbase.common.ToggleFlag;
import com.lf.lfbase.db.ProcedureUtil;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;
import javax.servlet.http.HttpServletRequest;
import com.lf.lfbase.common.TableDefine2;
import com.lf.lfbase.common.CaseInsensitiveMap;
import com.lf.lfbase.common.DeptPermissionUtil;
import com.lf.lfbase.common.CountFavorite;
import com.lf.lfbase.common.FilterItem;
import com.lf.lfbase.common.ListFilterScheme;
import com.lf.lfbase.bill.SpecialDbScripts;
import com.lf.lfbase.common.CountConfig;
import com.lf.lfbase.common.CountCache;
import com.lf.lfbase.util.CodeConverter;
import com.lf.lfbase.bill.ModuleBillBinder;
import com.lf.lfbase.common.ListFilterItem;
import com.lf.lfbase.common.ListItem;
import com.lf.lfbase.common.PopupHelper;
import com.lf.lfbase.common.UserRecord;
import com.lf.lfbase.common.BatchBillCache;
import com.lf.lfbase.common.ExcelImporter;
import com.lf.lfbase.common.FilterSchemeEntry;
import com.lf.lfbase.common.BillTreeNode;
import com.lf.lfbase.common.SmsService;
import com.lf.lfbase.common.WarnDefine;
import com.lf.lfbase.common.WarnDefineCache;
import com.lf.lfbase.common.WarnHelper;
import java.util.Collections;
import com.lf.lfbase.common.ListSqlBuilder;
import com.lf.lfbase.common.CountPageRenderer;
import javax.servlet.http.HttpServletResponse;
import com.lf.lfbase.common.SqlBakLoader;
import com.lf.lfbase.util.NumberFormatUtil;
import com.lf.lfbase.util.PageNavigator;
import java.text.DecimalFormat;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import com.lf.lfbase.bill.AutoKeywordUpdater;
import com.lf.lfbase.common.MenuTreeBuilder;
import com.lf.lfbase.common.MainRecordKey;
import com.lf.lfbase.common.BillCopyConfig;
import com.lf.lfbase.common.BillCopyCache;
import com.lf.lfbase.bill.SubTableUploadSql;
import com.lf.lfbase.bill.TableDataCleaner;
import com.lf.lfbase.bill.BillCopyRowsHtml;
import com.lf.lfbase.common.OptionTreeScript;
import com.lf.lfbase.common.PermissionHtmlBuilder;
import com.lf.lfbase.common.MenuTreeBuilder2;
import com.lf.lfbase.common.BillModulQxHelper;
import com.lf.lfbase.common.AppConfig;
import com.lf.lfbase.util.PasswordCodec;
import java.util.Enumeration;
import com.lf.lfbase.bill.ListSqlGenerator;
import com.lf.lfbase.common.QxItemCache;
import java.util.List;
import com.lf.lfbase.bill.BatchSqlBuilder;
import com.lf.lfbase.bill.CountSqlGenerator;
import com.lf.lfbase.bill.SubTableBuilder;
import com.lf.lfbase.bill.TableCleaner;
import com.lf.lfbase.common.ModulTypeRegistry;
import com.lf.lfbase.common.WordDefine;
import com.lf.lfbase.common.UwordDefineColumn;
import com.lf.lfbase.common.CacheHolder;
import com.lf.lfbase.common.TableDefineCache;
import java.io.IOException;
import com.lf.lfbase.bill.BillCopyScript;
import com.lf.lfbase.bill.BillCopySql;
import com.lf.lfbase.bill.BillInsertGenerator;
import com.lf.lfbase.common.SmsClient;
import com.lf.lfbase.common.ExcelColumnDefine;
import com.lf.lfbase.common.ChartServlet;
import com.lf.lfbase.report.WarehouseSelectHtml;
import javax.servlet.http.HttpSession;
import com.lf.lfbase.report.ReportBuilder;
import com.lf.lfbase.common.TxmLookup;
import com.lf.lfbase.common.StatSettings;
import com.lf.lfbase.bill.BillPrinter;
import com.lf.lfbase.common.BillPermissionManager;
import com.lf.lfbase.common.BillTemplate;
import java.util.HashMap;
import java.util.Iterator;
import com.lf.lfbase.common.BillTemplateItem;
import com.lf.lfbase.common.PrintTemplateUtil;
import lombok.SneakyThrows;

public class Serve {
	

	
	public static String getNdYfResult(HttpServletRequest request){
		
		String tmp_rtnStr = "";

		String nd;
		if(TextUtils.isBlank(nd = request.getParameter("nd"))){
			nd = TextUtils.currentYear();
		}
		tmp_rtnStr += FormConfig.buildSelect("xt_dm_nd","nd","",nd,request,"")+" 年 ";
		
		String yf;
		if(TextUtils.isBlank(yf = request.getParameter("yf"))){
			yf = TextUtils.currentMonth();
		}
		tmp_rtnStr += FormConfig.buildSelect("017","yf","",yf,request,"")+" 月";		
		return tmp_rtnStr;
	
	
	}
	
	
	/**
	 * 返回 String[0] = TobBar模板
	 * 返回 String[1] = 编辑框模板
	 * @param request
	 * @return
	 */
	public static String[] commonGetSheetForModify(HttpServletRequest request){
		try{
			String[] warry = new String[2];
			String pageName = ModulRegistry.getModulTarget(request);

			BillForm sheet = FunctionAccessCache.getPageForUser(pageName, request);
			
			String paramPkId = request.getParameter("id");
			String moduleID = request.getParameter("modul_id");
			if(moduleID.equalsIgnoreCase("cw_jzpz_addModul") && !TextUtils.isBlank(paramPkId)){
				
				String[] keys = TextUtils.splitTrimmed(paramPkId,"fgfgfg");

				if(keys.length == 2){
					String[] tmpQuerys = YwzdTemplateCache.buildQueries(sheet, keys[0],keys[1]);
					sheet.fillRecords(tmpQuerys);
				}
				
			}else if(moduleID.equalsIgnoreCase("qd_qdxsd_addModul")){
				String querySql = "select top 1 gbhl from qd_qdxsd where gbsk>0 or gbzh>0 order by djrq desc";			
				String[] tmpStrs = QueryUtil.query(querySql);
				if(tmpStrs!= null && tmpStrs.length >0 ){
					sheet.mainArea.setItemValue("gbhl",tmpStrs[0]);
				}			
	  		    querySql = "select top 1 myhl from qd_qdxsd where mysk>0 or myzh>0 order by djrq desc";
				tmpStrs = QueryUtil.query(querySql);
				if(tmpStrs!= null && tmpStrs.length >0 ){
					sheet.mainArea.setItemValue("myhl",tmpStrs[0]);
				}		
				
				SubBillArea subBillArea =  sheet.subAreas[0];
				String querySqlselect = " select  ";			
				for(int i=0;i<subBillArea.items.length;i++){
					querySqlselect += subBillArea.items[i].tableColName + ",";
				}
				querySqlselect = querySqlselect.substring(0,querySqlselect.length()-1);
				String querySqlfromWhere = " from view_qd_qdxsd_sub_defaultvalue order by row_index ";
				String[] qrows = QueryUtil.query(querySqlselect + querySqlfromWhere);
				sheet.subAreas[0].setRowValues(qrows);
				
			}else if(moduleID.equalsIgnoreCase("qd_qdlsd_addModul")){
				String querySql = "select top 1 gbhl from qd_qdxsd where gbsk>0 or gbzh>0 order by djrq desc";			
				String[] tmpStrs = QueryUtil.query(querySql);
				if(tmpStrs!= null && tmpStrs.length >0 ){
					sheet.mainArea.setItemValue("gbhl",tmpStrs[0]);
				}			
	  		    querySql = "select top 1 myhl from qd_qdxsd where mysk>0 or myzh>0 order by djrq desc";
				tmpStrs = QueryUtil.query(querySql);
				if(tmpStrs!= null && tmpStrs.length >0 ){
					sheet.mainArea.setItemValue("myhl",tmpStrs[0]);
				}				
				
			}else if(moduleID.equalsIgnoreCase("qd_qdjsd_addModul")){
				String paramMainID = request.getParameter("_mainID");
				if(TextUtils.isBlank(paramMainID))	throw new Exception("团号不存在！");
				
				String sqlstr = "{call qd_ltjs  '"+paramMainID+"'}";
				String[] rvalue = ProcedureUtil.queryProcedure(sqlstr);
				for(int i=0;rvalue!=null &&  i < rvalue.length/2 ; i++){
					sheet.mainArea.setItemValue(rvalue[i*2], rvalue[i*2+1]);
				}
				String sqlquery = "select sqr,sqnr from qd_jssq where th_id = '"+paramMainID+"'";
				String[] arySQ = QueryUtil.query(sqlquery);
				if(arySQ !=null && arySQ.length>0){
					sheet.mainArea.setItemValue("sqr", arySQ[0]);
					sheet.mainArea.setItemValue("sqnr", arySQ[1]);
				}else{
					String zdlist = PreferenceUtil.getPreferenceValue("qdsqhckclzd");
					
					String[] arry = TextUtils.splitTrimmed(zdlist, ",");
					for(int i=0;i< arry.length;i++){
						for(int j=0;j<sheet.mainArea.items.length;j++){
							if(sheet.mainArea.items[j].tableColName.equalsIgnoreCase(arry[i])) 
								sheet.mainArea.items[j].value = "1";
						}
					}
				}
				
			}
			warry[0] = sheet.buildButtons(request,sheet.describeStatusField());
			warry[1] = sheet.render(request);
			return warry;
		}catch(Throwable e){
			throw rethrowUnchecked(e);
		}
	}
	
	public static String xtWarnDefineSetGetEditTemplate(HttpServletRequest request){
		String rtnStr = "";

		String pkid = request.getParameter("id");
		String tableName = request.getParameter("table_name");
		ListPageBuilder page = ListDefineCache.getDefineCopy(pkid);
		String url = "";
		String moduleName = "";
		String warnUrl = "warn_define_add.jsp";		
		
		String moduleID = request.getParameter("modul_id");
		page.init(url, moduleName, warnUrl, moduleID,request);
		String billtable = page.tableNames[0];
		String allcolumn = page.getColumnTitles();
		String pageName = ModulRegistry.getModulTarget(request);
		
		BillForm sheet = FunctionAccessCache.getPageForUser(pageName, request);
		sheet.mainArea.setItemValue("table_name", billtable);
		sheet.mainArea.setItemValue("list_id", pkid);
		sheet.mainArea.setItemValue("xtkcythxx", allcolumn);
		rtnStr += sheet.render(request);
		return rtnStr;	
	}
	
	public static String[] xtWarnDefineGetNextUrl(HttpServletRequest request) {
		String String0;
		String String1;
		String moduleID = request.getParameter("modul_id");
		ModulRecord modul = ModulRegistry.getModul(moduleID);
		String0= modul.target;
		String1= modul.formPage;
		return new String[]{String0,String1};
	}	
	
	/*保持功能模块权限*/
	public static boolean checkMkQx(HttpServletRequest request){
		return PermissionChecker.isRequestAllowed(request);
	}
	
	/** 获模块可操作权限生成页面*/
	public static String getModulUrlStr(HttpServletRequest request,String modulid){
		return PermissionChecker.buildModuleUrl(request, modulid);
	}	
	
	

	
	/**
	 * 生成统计设置页面的表单
	 * request.getParameter("url") 写入隐藏域 url
	 * request.getParameter("modul_id") 写入隐藏域 _control_modul_id
	 */
	public static String createOtherCountTemplate(HttpServletRequest request) {
		String tmp_rtnStr = "";
		String p_T = "\r\n";
		tmp_rtnStr += "<form name=\"form1\" method=\"post\" action=\"create_special_count.jsp\"  onSubmit=\"return doCheck(form1)\">" + p_T;
				
		tmp_rtnStr += StatSettingsPage.buildSettingsPage(request) + p_T;
						
		tmp_rtnStr += "<table width=\"100%\"  border=\"0\">" + p_T;
		tmp_rtnStr += "  <tr>" + p_T;
		tmp_rtnStr += "    <td align=\"center\"><input type=\"hidden\" name=\"url\" value=\" " +request.getParameter("url") + "\">"
					+ "<input type=\"button\" name=\"B1\" value=\"保存\" "
					+ " onClick=\"formCountSearchsubmit()\" >" +
					"</td>" + p_T;
		tmp_rtnStr += "  </tr>" + p_T;
		tmp_rtnStr += "</table>" + p_T;
		
		tmp_rtnStr += "<input name=\"_control_modul_id\" value=\"" +  request.getParameter("modul_id") + "\" type=hidden readonly>\r\n";
		tmp_rtnStr += "</form>" + p_T;

		return tmp_rtnStr;
	}	
	
	/**
	 *  多表元素编辑页面的模版生成方式
	 */
	public static String createSpecialListTemplate(HttpServletRequest request) {
		return SpecialListPageBuilder.buildPage(request);
	}
	
	/**
	 * 表元素的复制输出
	 * @param request
	 * @return
	 */
	public static String createTableDefineCopyTemplate(HttpServletRequest request) {
		return TableCopyHelper.buildCopyPage(request);
	}
	/**
	 * 将所有模板中的元素进行一个文件化的输出
	 * @return
	 */
	public static String getAllSysItemOutput() {
		return TableMetaHelper.buildInsertScript();
	}

	
	/** 普通页面更新操作的编辑模板
	 */
	@SneakyThrows
	public static String createSpecialUpdateTemplate(HttpServletRequest request) {

		return BillFormBuilder.buildUpdateForm(request);
	}

	public static String getModulName(HttpServletRequest request) {
		String tmpValue;
		if(TextUtils.isBlank(tmpValue = request.getParameter("modul_id"))){
			tmpValue = request.getParameter("_control_modul_id");
		}
		ModulRecord md = null;
		if((md =ModulRegistry.getModul(tmpValue)) != null)
			return md.modulName;
		else
			return "";
	}
	
	/** 报警指标维护页面编辑
	 */
	public static String warnDefineSetGetWarnCondition(HttpServletRequest request){
		return WarnDefineEditor.buildWarnDefineEditHtml(request);
	}

	/** 报警指标维护页面保存
	 */
	public static String warnDefineSetSaveWarnCondition(HttpServletRequest request){
		return WarnDefineEditor.saveWarnDefine(request);
	}
	
	public static String billActionInsert(HttpServletRequest request){
		return QueryItem.saveBillFromRequest(request);
	}

	public static void billDMBTYPEActionInsert(HttpServletRequest request){
		try{
			if(!ListOrderItem.checkTemplateFields(request)){
				throw new Exception("模板类型不正确，应该是:'3,2,1'; 注意不能用汉字的的逗号分隔符");
			}
						
			String currbillID = request.getParameter("_control_bill_id_");
			BillForm sheet = FunctionAccessCache.getPageForUser(currbillID, request);
			
			String pkID;
			if(TextUtils.isBlank(pkID = QueryItem.resolveValue(request, sheet.mainArea.tableName))) 
				pkID = TextUtils.nextSequenceId();
			
			QueryItem.saveBillRecords(sheet, request, pkID);
			
			String ctrlCode = pkID;
			String sqlStr = "";			
			String sql = "insert xt_option_code (id,group_name,ischild) " 
				        +" (select id,group_name,'0' from  xt_option_group where id = '"+ctrlCode+"' " 
				        +"      )" ;
			sqlStr +=  sql + "   ";
			
			String buttonId = TextUtils.nextSequenceId(); 

			sql = "insert xt_option_source(id,option_name,table_name,value_col_name,titile_col_name,order_col_name,filter,option_type,xtbz,template,sdzd) " 
	            + " ( select '"+buttonId+"',group_name,'xt_option_code','code_value','code_title','code_order',"
	            +"'enabled = ''1'' and group_name='''+ group_name +''' and ischild =''1''',"
	            +" '1','0',template,sdzd from xt_option_group where id = '"+ctrlCode+"' " 
	            +"      )" ;			
			sqlStr += sql +"   ";
					        
			UpdateUtil.executeUpdate(sqlStr);
			OptionSourceService.clearCache();
		}catch(Throwable e){
			throw rethrowUnchecked(e);			
		}
	}

	
	public static String getNextModule(HttpServletRequest request){
		return ModulRegistry.getModulDefaultReturn(request);
	}
	public static String[] getNextPage(HttpServletRequest request) {
		return ModulRegistry.getReturnInfo(request);
	}
	
	public static boolean checkErrorString(String paramString) {
		return ErrorMessages.isErrorCode(paramString);
	}
	
	public static String getErrorString(String paramString) {
		return ErrorMessages.leadingCode(paramString);
	}
	
	public static boolean getPageSendRedirectSystem() {
		return ErrorMessages.isReady();
	}
	public static void swithDebug() {
		ToggleFlag.toggle();
		Api.setDebugStatus();
	}
	
	public static String XtBillListsActiongetTemplate(HttpServletRequest request) {
		return BillListRenderer.renderBillList(request);
	}
	
	/** 默认实现删除部分
	 */
	public static void BillActionDelete(HttpServletRequest request){
		String keyID = request.getParameter("id");
		if(PermissionChecker.cacheEnabled){
			String currID = request.getParameter("modul_id");
			ModulRecord modul = new ModulRecord();
			modul = ModulRegistry.getModul(currID);
			BillForm sheet = FunctionAccessCache.getPageForUser(modul.target, request);
			ArrayList sqlActions =new ArrayList();
			Object[] sqlstrs = null;		
			String currentBillTable = "";
			String sqlstr = "";
			String[] querys = null;
			
			currentBillTable = sheet.mainArea.tableName ;
			TableDefine tabDef = TableMetaHelper.getTableInfo(currentBillTable);
			if(tabDef.auditFlag.equalsIgnoreCase("1")){
				sqlstr = "select shzt from "+currentBillTable+" where "+sheet.mainArea.pkColumnName+"='"+keyID+"'";
				querys = QueryUtil.query(sqlstr);
				if(querys !=null &&	querys.length ==1 && querys[0].equalsIgnoreCase("1")){
					throw new Error("已审核的单据，不允许删除！<br/>请先点击该单据“详情”上边“取消审核”按钮，取消该单据的审核！");
				}
			}
			if(tabDef.operateFlag.equalsIgnoreCase("1")){
				sqlstr = "select czbm,czlx,czbh from "+currentBillTable+" where "+sheet.mainArea.pkColumnName+"='"+keyID+"'";
				querys = QueryUtil.query(sqlstr);
				if(querys !=null &&	querys.length ==3 &&  !TextUtils.isBlank(querys[0]) && querys[1].equalsIgnoreCase("1")){
					throw new Error("该单据是由["+TableMetaHelper.getTableInfo(querys[0]).displayName+"]单据生成的，因此不能直接删除！<br/>请尝试取消审核单据号为["+querys[2]+"]的["+TableMetaHelper.getTableInfo(querys[0]).displayName+"]！");
				}
			}			
			//1 验证：子表数据中有没有数据存在
			BillRelationCache.checkRelatedBills(sheet, keyID);		
			OtherRelationRegistry.checkDeleteForm(sheet, keyID);
			
			OptionSourceService.validateDelete(currentBillTable,keyID);
			OptionSourceService.checkBeforeDeleteOption(currentBillTable, keyID);
			
			//更新信息，将此处的enabled=0;
			String sqltmp = TableMetaHelper.buildUpdateSql(sheet.mainArea.tableName,keyID,"0");
			sqlActions.add(sqltmp);							
			String[] fjxtQuerys = QueryUtil.query("select colume_name from xt_tables_define where bdxmlx = '080' and table_name = '"+currentBillTable+"'");
			if(fjxtQuerys !=null && fjxtQuerys.length >0){
				sqlstr = " select ";
				for(int i=0;i<fjxtQuerys.length;i++){
					if(i>0) sqlstr += ",";
					sqlstr += fjxtQuerys[i];
				}
				sqltmp = sqlstr + " from "+currentBillTable+" where "+sheet.mainArea.pkColumnName+"='"+keyID+"'";
				querys = QueryUtil.query(sqltmp);
				if(querys !=null && querys.length>0){
					sqlstr = "'111111111'";
					for(int i=0;i<querys.length;i++){
						sqlstr += ",'"+querys[i]+"'";
					}
					sqlstr = "update xt_file_index set status = '0' where id in ("+sqlstr+")";
					sqlActions.add(sqlstr);
				}				
			}				
			
			// [0] 附加SQL，[1] 日志表名，[2] 日志主键
			String[] tableds = TriggerCache.resolveTriggers(sheet.mainArea.tableName,"2",keyID,sheet,request);
			sqltmp = tableds[0]; 
			if(!TextUtils.isBlank(sqltmp))sqlActions.add(sqltmp);
			
			if(sheet.hasTableDefinition()){
				sqlstr = "delete from "+currentBillTable+" where ";
				sqlstr = sqlstr+sheet.mainArea.pkColumnName+" like '"+keyID+"%'";
			}
			else{
				sqlstr = "delete from "+currentBillTable+" where ";
				sqlstr  = sqlstr+sheet.mainArea.pkColumnName+"='"+keyID+"'";
			}			
			sqlActions.add(sqlstr);
			
			String logTable = tableds[1];
			String logPkID = tableds[2];
			
			BillForm sheetLog = new BillForm();
			if(!TextUtils.isBlank(logTable) && !TextUtils.isBlank(logPkID))
				sheetLog = QueryItem.loadBillDefinition(logTable+"_detailBill",logPkID);
			
			ColumnMapping[] relations = TableRelationRegistry.getAllRelations(); 
			for(int i=0;relations !=null && i< relations.length;i++){
				if(relations[i].mainTable.equalsIgnoreCase(currentBillTable)&& relations[i].deleteFlag.equalsIgnoreCase("1")){
					TableDefine tableRelHistory = TableMetaHelper.getTableInfo(relations[i].subTable);
					if(tableRelHistory.enabledControl.equalsIgnoreCase("1")){
						sqltmp = "update "+relations[i].subTable+" set enabled= '0'  where ";
						sqltmp = sqltmp + relations[i].subField+"='"+keyID+"'";
						sqlActions.add(sqltmp);
					}
					else{
						sqltmp = "delete from "+relations[i].subTable+" where ";
						sqltmp = sqltmp + relations[i].subField+"='"+keyID+"'";
						sqlActions.add(sqltmp);				
					}
				}
			}
			
			LoginUser userRegisry = new LoginUser();
			userRegisry.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
			sqltmp = OperationLog.buildLogSql(currentBillTable,keyID,userRegisry);
			if(!TextUtils.isBlank(sqltmp)){
				sqlActions.add(sqltmp);
			}
			  
			
			sqlstrs = new String[sqlActions.size()];
			sqlActions.toArray(sqlstrs);
			UpdateUtil.executeBatch((String[])sqlstrs);
			if(!TextUtils.isBlank(logTable) && !TextUtils.isBlank(logPkID)){
				//查询前日志
				OperationLog.logModify(sheetLog,QueryItem.loadBillDefinition(logTable+"_detailBill",logPkID),logTable,logPkID,userRegisry);
			}
			
			ViewCacheManager.refreshTableCache(sheet.mainArea.tableName);			

		}
	}
	public static void BillActionXtDelete(HttpServletRequest request){
		ArrayList sqlActions =new ArrayList();
		Object[] sqlstrs = null;
		String keyID = request.getParameter("id");
		String currentBillTable = "";
		String moduleID = request.getParameter("modul_id");
		ModulRecord modul = new ModulRecord();
		modul = ModulRegistry.getModul(moduleID);
		BillForm sheet = FunctionAccessCache.getPageForUser(modul.target, request);
		String[] querys = null;
		currentBillTable = sheet.mainArea.tableName;
		if(currentBillTable.trim().equalsIgnoreCase("xt_bm")){
			OptionSourceService.validateDelete("xt_bm",keyID);
			String sql = "";
			sql = "delete from "+currentBillTable+" where ";
			sql = sql+sheet.mainArea.pkColumnName+" like '"+keyID+"%'";
			sqlActions.add(sql);
			sqlActions.add("delete xt_bm_qx where bm_id = '"+keyID+"'");
			sqlActions.add("update xt_qxz_qx set data_qx = '4',data_tdbmsqx = '' where data_tdbmsqx like '%,"+keyID+",%'");
		}
		if(currentBillTable.trim().equalsIgnoreCase("xt_option_code")){
			OptionSourceService.validateDelete("xt_option_code",keyID);
			OptionSourceService.checkBeforeDeleteOption(currentBillTable, keyID);
			BillAreaOption sety =  OptionSourceService.findSourceByCode(keyID);
			String sql = "";
			if(sety !=null && sety.optionType.equalsIgnoreCase("2"))
				sql = "delete xt_option_code where id like '"+keyID+"%'";
			else
				sql = "delete xt_option_code where id = '"+keyID+"'";
			sqlActions.add(sql);
		}
		if(currentBillTable.trim().equalsIgnoreCase("xt_yh")){
			OptionSourceService.validateDelete("xt_yh",keyID);
			sqlActions.add("delete xt_yh where id = '"+keyID+"'");
			sqlActions.add("delete xt_yh_qxz where yh_id = '"+keyID+"'");
		}
		if(currentBillTable.trim().equalsIgnoreCase("xt_qxz")){
			// 在删除 xt_yh_qxz 之前取出该权限组下的用户
			String sqlstr = "select distinct yh_id from xt_yh_qxz where qxz_id='"+keyID+"'";
			querys = QueryUtil.query(sqlstr);
			sqlActions.add("delete xt_qxz where id = '"+keyID+"'");
			sqlActions.add("delete  xt_qxz_qx where qxz_id = '"+keyID+"'");
			sqlActions.add("delete  xt_bm_qx where qxz_id = '"+keyID+"'");
			sqlActions.add("delete  xt_yh_qxz where qxz_id = '"+keyID+"'");
			sqlActions.add("delete  xt_qxz_bill_qx where qxz_id = '"+keyID+"'");
			sqlActions.add("delete  xt_qxz_qx_items where id like '%$$$"+keyID+"'");
		}		
		
		sqlstrs = new String[sqlActions.size()];
		sqlActions.toArray(sqlstrs);
		UpdateUtil.executeBatch((String[])sqlstrs);
		ViewCacheManager.refreshTableCache(sheet.mainArea.tableName);
		if(currentBillTable.trim().equalsIgnoreCase("xt_yh")){
			MenuBuilder.clearUserMenu(keyID);
		}
		if(currentBillTable.trim().equalsIgnoreCase("xt_qxz")){
			for(int i=0;querys != null && i<querys.length;i++){
				MenuBuilder.clearUserMenu(querys[i]);
			}
		}

	}

	public static void saveYwItemAdd(HttpServletRequest request) {
		TableColumnHtml.addColumn(request);
	}
	public static String getYwItemUpdateTemplate(HttpServletRequest request) {
		return TableColumnHtml.buildEditHtml(request);
	}
  public static void saveYwItemUpdate(HttpServletRequest request)
  {
    try {
        //取数据
        String id = request.getParameter("id");

        String sql = "select table_name from xt_tables where id = '"+id+"'";
        String[] sqls = QueryUtil.query(sql);
        String table_name ="";
        if(sqls!=null&&sqls.length>0) {
            table_name =sqls[0];
        }
        if(TextUtils.isBlank(table_name)){
            throw new Exception("系统发生错误，请系统管理员重新启用系统!");
        }
        TableDefine tableInfo = TableMetaHelper.getTableInfo(table_name);

        sql="";
        String handler = "\r\n";
        CaseInsensitiveMap mapColName = new CaseInsensitiveMap();
        for(int i=0;i<tableInfo.columns.size();i++)
        {
            TableDefine2 col=(TableDefine2)tableInfo.columns.get(i);
            //主键不可修改
            if(col.primary.equalsIgnoreCase("1")){
                continue;
            }
            String display_name = request.getParameter("display_name_"+ col.columnName);
            if(!TextUtils.isBlank(display_name)) {
                col.displayName = display_name;
            }

            //列名称不能重复
            if(!TextUtils.isBlank((String)mapColName.get(col.displayName))){
                throw new Exception("列名称["+col.displayName+"]重复了，请重新命名!");
            }
            mapColName.put(col.displayName,col.displayName);

            String row_index = request.getParameter("row_index_"+ col.columnName);
            if(!TextUtils.isBlank(row_index)) {
                col.rowIndex =String.valueOf(TextUtils.parseIntSafe(row_index));
            }

            //不允许修改 从当前单据或审批序号或自动编号表取值字段 的字段类型
            String colume_type = request.getParameter("colume_type_"+ col.columnName);
            if(!TextUtils.isBlank(colume_type)) {
                if(TextUtils.isBlank(col.itemNoSourceId)&&TextUtils.isBlank(col.itemOptionSourceId)){
                    col.columnType = colume_type;
                }
                else {
                    col.columnType ="1";
                }
            }

            String decimal_num = request.getParameter("decimal_num_"+ col.columnName);
            if(!TextUtils.isBlank(decimal_num)) {
                col.uploadMainColType = TextUtils.parseIntSafe(decimal_num);
            }

            String bdxmlx = request.getParameter("bdxmlx_"+ col.columnName);
            if(!TextUtils.isBlank(bdxmlx)) {
                if(col.columnType.equalsIgnoreCase("3")){
                    col.multicolumnUnique="130";
                }
                else if(!TextUtils.isBlank(col.itemOptionSourceId)&&!bdxmlx.equalsIgnoreCase("030")&&!bdxmlx.equalsIgnoreCase("031")){
                    col.multicolumnUnique="030";
                }
                else  {
                    col.multicolumnUnique = bdxmlx;
                }
            }

            String is_required_sum = request.getParameter("is_required_sum_"+ col.columnName);
            if(TextUtils.isBlank(is_required_sum)) {
                col.autoKeyword="0";
            }else{
                col.autoKeyword="1";
            }

            String is_required = request.getParameter("is_required_"+ col.columnName);
            if(TextUtils.isBlank(is_required)) {
                col.required="0";
            }else{
                col.required="1";
            }

            String is_hidden = request.getParameter("is_hidden_"+ col.columnName);
            if(TextUtils.isBlank(is_hidden)) {
                col.hidden="0";
            }else{
                col.hidden="1";
            }

            col.enabled = request.getParameter("xtdefaultdefine_"+ col.columnName);
            col.xtDefaultDefine = request.getParameter("finaldefine_"+ col.columnName);

            sql += "update xt_tables_define set display_name    ='" + col.displayName + "', "
                + " row_index='" + col.rowIndex + "', "
                + "colume_type     ='" + col.columnType + "',"
                + " decimal_num     ='" + col.uploadMainColType + "',"
                + " bdxmlx\t  ='" + col.multicolumnUnique + "',"
                + " is_required_sum ='" + col.autoKeyword + "', "
                + "is_required     ='" + col.required + "', "
                + "is_hidden       ='" + col.hidden + "' ,"
                + "xtdefaultdefine ='" + col.enabled + "', "
                + "finaldefine     ='" + col.xtDefaultDefine + "' where table_name = '" + tableInfo.tableName + "' and colume_name = '" + col.columnName + "' " + handler;

        }

        sql +=handler;

      UpdateUtil.executeUpdate(sql);
      	//清空表结构缓存
		TableMetaHelper.clearCache();
    } catch (Throwable ex) {
        throw rethrowUnchecked(ex);
    }
    }
  public static void Billjinyong(HttpServletRequest request)
  {
        String id     = request.getParameter("id");
        String modul_id = request.getParameter("modul_id");
        ModulRecord modul = new ModulRecord();
        modul = ModulRegistry.getModul(modul_id);
        BillForm aForm    = FunctionAccessCache.getPageForUser(modul.target,request);
         String tableName = aForm.mainArea.tableName;
		//树形结构时连同子级一起禁用
	        String sql ="select top 1 id from xt_option_source where option_type = '2' and table_name = '"+tableName+"'";
	        String[] sqls = QueryUtil.query(sql);
	        if(sqls!=null&&sqls.length>0) {
		    sql= "update  "+tableName+" set enabled='0' where " + aForm.mainArea.pkColumnName + " like '"+id+"%'";
		} else {
      	    sql= "update  "+tableName+" set enabled='0' where " + aForm.mainArea.pkColumnName + "='"+id+"'";
            sql +=" update  xt_wf_bill set is_enabled='0' where table_name='"+tableName+"' and data_id='"+id+"'";
        }
        UpdateUtil.executeUpdate(sql);
        ViewCacheManager.refreshTableCache(aForm.mainArea.tableName);
  }
  public static void Billqiyong(HttpServletRequest request)
  {
        String id     = request.getParameter("id");
        String modul_id = request.getParameter("modul_id");
        ModulRecord modul = new ModulRecord();
        modul = ModulRegistry.getModul(modul_id);
        BillForm aForm    = FunctionAccessCache.getPageForUser(modul.target,request);
         String tableName = aForm.mainArea.tableName;

		//树形结构时连同上级一起启用
	        String sql ="select top 1 id from xt_option_source where option_type = '2' and table_name = '"+tableName+"'";
	        String[] sqls = QueryUtil.query(sql);
	        if(sqls!=null&&sqls.length>0) {
		    sql= "update  "+tableName+" set enabled='1' where '"+ id +"' like " + aForm.mainArea.pkColumnName + "+'%'";
		} else {
      	    sql= "update  "+tableName+" set enabled='1' where " + aForm.mainArea.pkColumnName + "='"+id+"'";
            sql +=" update  xt_wf_bill set is_enabled='1' where table_name='"+tableName+"' and data_id='"+id+"'";
        }
        UpdateUtil.executeUpdate(sql);
        ViewCacheManager.refreshTableCache(aForm.mainArea.tableName);
  }
      
  public static void Billjizhang(HttpServletRequest request)
  {
        String id       = request.getParameter("id");
        String modul_id = request.getParameter("modul_id");
        ModulRecord modul = new ModulRecord();
        modul = ModulRegistry.getModul(modul_id);
        BillForm aForm    = FunctionAccessCache.getPageForUser(modul.target,request);
        String tableName = aForm.mainArea.tableName;
        LoginUser user = new LoginUser();
        user.loadFrom((String[])request.getSession().getAttribute("userInfo"));
      	String sql= "update  "+tableName+" set jzr = '"+user.userId+"' ,jzrq = '"+TextUtils.today()+"' ,jzzt='1' where " + aForm.mainArea.pkColumnName + "='"+id+"'";
        UpdateUtil.executeUpdate(sql);
  }       
  public static void billHezhun(HttpServletRequest request)
  {
        String id = request.getParameter("id");
        String modul_id = request.getParameter("modul_id");
        ModulRecord modul = new ModulRecord();
        modul = ModulRegistry.getModul(modul_id);
        BillForm aForm    = FunctionAccessCache.getPageForUser(modul.target,request);
	if(PermissionChecker.cacheEnabled){
           String tableName = aForm.mainArea.tableName;
           LoginUser user = new LoginUser();
           user.loadFrom((String[])request.getSession().getAttribute("userInfo"));
           String sql= "update  "+tableName+" set hzr = '"+user.userId+"' , hzzt='1' where " + aForm.mainArea.pkColumnName + "='"+id+"'";
           UpdateUtil.executeUpdate(sql);
    	}
  } 
  public static void billGuanBi(HttpServletRequest request)
  {
        String id     = request.getParameter("id");
        String modul_id = request.getParameter("modul_id");
        ModulRecord modul = new ModulRecord();
        modul = ModulRegistry.getModul(modul_id);
        BillForm aForm    = FunctionAccessCache.getPageForUser(modul.target,request);
        String tableName = aForm.mainArea.tableName;
        LoginUser user = new LoginUser();
        user.loadFrom((String[])request.getSession().getAttribute("userInfo"));
      	String sql= "update  "+tableName+" set gbr = '"+user.userId+"' , gbzt='1' where " + aForm.mainArea.pkColumnName + "='"+id+"'";
        UpdateUtil.executeUpdate(sql);
  }

  public static void Billshenhe(HttpServletRequest request)
  {
	try {
		String id = request.getParameter("id");
		String modul_id = request.getParameter("modul_id");
		ModulRecord modul = new ModulRecord();
		modul = ModulRegistry.getModul(modul_id);
		if (TextUtils.isBlank(modul.target)) {
			throw new Exception("模块对应的表单(display_id)为空，请联系系统管理员。");
		}
		BillForm aForm = FunctionAccessCache.getPageForUser(modul.target,
				request);
		String tableName = aForm.mainArea.tableName;
		LoginUser user = new LoginUser();
		user.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
		String sql = "update  "
				+ tableName
				+ " set shr = '"
				+ user.userId
				+ "' ,shrq = '"
				+ TextUtils.today()
				+ "' ,shzt='1' where "
				+ aForm.mainArea.pkColumnName
				+ "='" + id + "'";
		UpdateUtil.executeUpdate(sql);
	} catch (Throwable ex) {
		throw rethrowUnchecked(ex);
	}
	}

  public static void Billquxiaojizhang(HttpServletRequest request)
  {
        String id     = request.getParameter("id");
        String modul_id = request.getParameter("modul_id");
        ModulRecord modul = new ModulRecord();
        modul = ModulRegistry.getModul(modul_id);
        BillForm aForm    = FunctionAccessCache.getPageForUser(modul.target,request);
        String tableName = aForm.mainArea.tableName;
        LoginUser user = new LoginUser();
        user.loadFrom((String[])request.getSession().getAttribute("userInfo"));
        String sql= "update  "+tableName+" set jzr = '' ,jzrq = '' ,jzzt='0' where " + aForm.mainArea.pkColumnName + "='"+id+"'";
        UpdateUtil.executeUpdate(sql);
  }       
  public static void Billquxiaohezhun(HttpServletRequest request)
  {
        String id     = request.getParameter("id");
        String modul_id = request.getParameter("modul_id");
        ModulRecord modul = new ModulRecord();
        modul = ModulRegistry.getModul(modul_id);
        BillForm aForm    = FunctionAccessCache.getPageForUser(modul.target,request);
        String tableName = aForm.mainArea.tableName;
        LoginUser user = new LoginUser();
        user.loadFrom((String[])request.getSession().getAttribute("userInfo"));
        String sql= "update  "+tableName+" set hzr = ''  ,hzzt='0' where " + aForm.mainArea.pkColumnName + "='"+id+"'";
        UpdateUtil.executeUpdate(sql);
  } 
  public static void Billquxiaoguanbi(HttpServletRequest request)
  {
        String id     = request.getParameter("id");
        String modul_id = request.getParameter("modul_id");
        ModulRecord modul = new ModulRecord();
        modul = ModulRegistry.getModul(modul_id);
        BillForm aForm    = FunctionAccessCache.getPageForUser(modul.target,request);
        String tableName = aForm.mainArea.tableName;
        LoginUser user = new LoginUser();
        user.loadFrom((String[])request.getSession().getAttribute("userInfo"));
      	String sql= "update  "+tableName+" set gbr = ''  ,gbzt='0' where " + aForm.mainArea.pkColumnName + "='"+id+"'";
        UpdateUtil.executeUpdate(sql);
  }
  public static void Billqishen(HttpServletRequest request)
  {
        String id     = request.getParameter("id");
        String modul_id = request.getParameter("modul_id");
        ModulRecord modul = new ModulRecord();
        modul = ModulRegistry.getModul(modul_id);
        BillForm aForm    = FunctionAccessCache.getPageForUser(modul.target,request);
        String tableName = aForm.mainArea.tableName;
        LoginUser user = new LoginUser();
        user.loadFrom((String[])request.getSession().getAttribute("userInfo"));
        String sql= "update  "+tableName+" set shr = '' ,shrq = '' ,shzt='0' where " + aForm.mainArea.pkColumnName + "='"+id+"'";
        UpdateUtil.executeUpdate(sql);
  }


  /**
   * 返回单据详情模板两部分拼接后的内容。
   */
  public static String getBillDetailTemplate_Old(HttpServletRequest request)
  {
    String[] tpl = QueryItem.getBillPageHtml(request);
    return tpl[0] + tpl[1];
  }
  public static String[] getBillDetailTemplate(HttpServletRequest request)
  {
    return QueryItem.getBillPageHtml(request);
  }
  public static String[] getBillDetailResult(HttpServletRequest request){
		String[] res = new String[2];

		//-----------------2,取数据------------------------
		//建表单对象
		String pageId = request.getParameter("modul_id");
		String target = ModulRegistry.getModulTarget(request);
		BillForm aForm    = FunctionAccessCache.getPageForUser(target,request);
		String[][] s = QueryItem.queryBillDataFromRequest(aForm,request); //多行数据，第一行是列名，其他行是内容
		if(s.length>0&&s[0].length>0) aForm.fillRecords(s);

		//-----------------3,填充界面内容------------------------	
		//填充按钮
		String status_field = aForm.describeStatusField();
		String btnDiv = aForm.buildButtons(request,status_field);
      	res[0]=btnDiv;

		res[1]=aForm.renderPrint(request);

		return res;
  }
  public static String[] getBillPrintTemplate(HttpServletRequest request,String type){
	 String[] res = QueryItem.getPrintHtml(request,type);
	return res;
  }
  public static String getBmQxResult(HttpServletRequest request){
 	return DeptPermissionUtil.deptPositionRows(request);
  }
  public static String getYwItemDetailTemplate(HttpServletRequest request)
  {
			//取数据
			return TableColumnHtml.buildListHtml(request);
  }

  public static void saveAddBillTemplate(HttpServletRequest request)
  {
    try {
        //取数据
        String id = request.getParameter("id");
        String template = request.getParameter("template");
        String update_other_template= request.getParameter("update_other_template");
        String table_name ="";
        String sql = "select table_name from xt_tables where id = '"+id+"'";
        String[] sqls = QueryUtil.query(sql);
        if(sqls!=null&&sqls.length>0) {
            table_name =sqls[0];
        }
        if(TextUtils.isBlank(table_name)){
            throw new Exception("表样式不存在！");
        }
        String handler = " \r\n ";

        if(TextUtils.isBlank(update_other_template)){
        	sql = "update xt_bills set bill_template='" + TextUtils.escapeSingleQuote(template) + "' where id ='"+table_name+"_addBill'" + "" + handler;
        	sql += " delete xt_bills_after_adjust where id ='" + table_name+"_addBill' " + handler;
        	sql += " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills  where id ='" + table_name+"_addBill' " + handler;
        }
        else {
        	sql = "update xt_bills  set bill_template='" + TextUtils.escapeSingleQuote(template) + "' where id in ('"+table_name+"_addBill','"+table_name+"_detailBill','"+table_name+"_printBill','"+table_name+"_updateBill')" + handler;
        	sql += " delete xt_bills_after_adjust where id  in ('" + table_name+"_addBill','"+table_name+"_detailBill','"+table_name+"_printBill','"+table_name+"_updateBill') " + handler;
        	sql += " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills  where id in ('" + table_name+"_addBill','"+table_name+"_detailBill','"+table_name+"_printBill','"+table_name+"_updateBill') " + handler;
        }

        UpdateUtil.executeUpdate(sql);

        FunctionAccessCache.clearCache();
    } catch (Throwable ex) {
        throw rethrowUnchecked(ex);
    }
    }

  public static void saveUpdateBillTemplate(HttpServletRequest request)
  {
    try {
        //取数据
        String id = request.getParameter("id");
        String template = request.getParameter("template");
        String update_other_template= request.getParameter("update_other_template");
        String table_name ="";
        String sql = "select table_name from xt_tables where id = '"+id+"'";
        String[] sqls = QueryUtil.query(sql);
        if(sqls!=null&&sqls.length>0) {
            table_name =sqls[0];
        }
        if(TextUtils.isBlank(table_name)){
            throw new Exception("表样式不存在！");
        }
        String handler = " \r\n ";

        if(TextUtils.isBlank(update_other_template)){
        	sql = "update xt_bills set bill_template='" + TextUtils.escapeSingleQuote(template) + "' where id ='"+table_name+"_updateBill'" + "" + handler;
        	sql += " delete xt_bills_after_adjust where id ='" + table_name+"_updateBill' " + handler;
        	sql += " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills  where id ='" + table_name+"_updateBill' " + handler;
        }
        else {
        	sql = "update xt_bills  set bill_template='" + TextUtils.escapeSingleQuote(template) + "' where id in ('"+table_name+"_addBill','"+table_name+"_detailBill','"+table_name+"_printBill','"+table_name+"_updateBill') " + handler;
        	sql += " delete xt_bills_after_adjust where id  in ('" + table_name+"_addBill','"+table_name+"_detailBill','"+table_name+"_printBill','"+table_name+"_updateBill') " + handler;
        	sql += " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills  where id in ('" + table_name+"_addBill','"+table_name+"_detailBill','"+table_name+"_printBill','"+table_name+"_updateBill') " + handler;
        }
		
        UpdateUtil.executeUpdate(sql);

        FunctionAccessCache.clearCache();
    } catch (Throwable ex) {
        throw rethrowUnchecked(ex);
    }
    }

  public static void saveDetailBillTemplate(HttpServletRequest request)
  {
    try {
        //取数据
        String id = request.getParameter("id");
        String template = request.getParameter("template");
        String update_other_template= request.getParameter("update_other_template");
        String table_name ="";
        String sql = "select table_name from xt_tables where id = '"+id+"'";
        String[] sqls = QueryUtil.query(sql);
        if(sqls!=null&&sqls.length>0) {
            table_name =sqls[0];
        }
        if(TextUtils.isBlank(table_name)){
            throw new Exception("表样式不存在！");
        }
        String handler = "\r\n";
        if(TextUtils.isBlank(update_other_template)){
        	sql = "update xt_bills set bill_template='" + TextUtils.escapeSingleQuote(template) + "' where id ='"+table_name+"_detailBill' " + handler;
        	sql += " delete xt_bills_after_adjust where id ='" + table_name+"_detailBill' " + handler;
        	sql += " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills  where id ='" + table_name+"_detailBill' " + handler;
        }
        else {
        	sql = "update xt_bills  set bill_template='" + TextUtils.escapeSingleQuote(template) + "' where id in ('"+table_name+"_addBill','"+table_name+"_detailBill','"+table_name+"_printBill','"+table_name+"_updateBill') " + handler;
        	sql += " delete xt_bills_after_adjust where id  in ('" + table_name+"_addBill','"+table_name+"_detailBill','"+table_name+"_printBill','"+table_name+"_updateBill') " + handler;
        	sql += " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills  where id in ('" + table_name+"_addBill','"+table_name+"_detailBill','"+table_name+"_printBill','"+table_name+"_updateBill') " + handler;
        }

        UpdateUtil.executeUpdate(sql);

        FunctionAccessCache.clearCache();
    } catch (Throwable ex) {
        throw rethrowUnchecked(ex);
    }
    }

	public static void savePrintBillTemplate(HttpServletRequest req) {
		try {
			String id = req.getParameter("id");
			String template = TextUtils.escapeSingleQuote(req.getParameter("template"));
			// 非空时同时更新该表的新增、详情、打印、修改单据样式
			String isUpdateOtherTemplate = req.getParameter("update_other_template");
			// 根据表单id(模块的id)查询表名
			String[] tableNames = QueryUtil.query("select table_name from xt_tables where id = '" + id + "'");
			String tableName = "";
			if (tableNames != null && tableNames.length > 0)
				tableName = tableNames[0];

			if (TextUtils.isBlank(tableName))
				throw new Exception("表样式不存在！");
			String tableName1 = "";
			String sql = "";
			String enter = "\r\n";
			// 是否只更新当前单据
			if (TextUtils.isBlank(isUpdateOtherTemplate)) {
				// 更新生效表单样式
				sql = tableName1 + "update xt_bills set bill_template='" + TextUtils.escapeSingleQuote(template)
						+ "' where id ='" + tableName + "_printBill' " + enter;
				// 删除原有的调整前样式
				sql = sql + " delete xt_bills_after_adjust where  id ='" + tableName + "_printBill' " + enter;
				// 备份原有的调整前样式
				sql = sql + " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills "
						+ " where id ='" + tableName + "_printBill' " + enter;
			} else {
				// 更新生效表单样式
				sql = "update xt_bills  set bill_template='" + TextUtils.escapeSingleQuote(template) + "' where id in (" 
						+ "'" + tableName + "_addBill'," 
						+ "'" + tableName + "_detailBill',"
						+ "'" + tableName + "_printBill',"
						+ "'" + tableName + "_updateBill') " + enter;
				// 删除原有的调整前样式
				sql = sql + " delete xt_bills_after_adjust where id  in (" 
						+ "'" + tableName + "_addBill'," 
						+ "'" + tableName + "_detailBill',"
						+ "'" + tableName + "_printBill',"
						+ "'" + tableName + "_updateBill') " + enter;
				// 备份原有的调整前样式
				sql = sql + " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills "
						+ " where id in (" 
						+ "'" + tableName + "_addBill'," 
						+ "'" + tableName + "_detailBill',"
						+ "'" + tableName + "_printBill',"
						+ "'" + tableName + "_updateBill') " + enter;
			}
			UpdateUtil.executeUpdate(sql);

			FunctionAccessCache.clearCache();
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	public static String yhQxResult(HttpServletRequest req) {
		return DeptPermissionUtil.userPositionRows(req);
	}

	// 按批次管理、保质期管理配置生成批次及日期输入项
	public static String getChXgsxTemplate(HttpServletRequest req) {
		String id = "";
		// rt 换行符
		String rt = "</br>";
		// sfpcgl 是否批次管理，sfbzqgl 是否保质期管理，取值 1 表示是
		String is_pcgl = req.getParameter("sfpcgl");
		String is_bzqgl = req.getParameter("sfbzqgl");
		String pc = req.getParameter("xt_cpfz_pc");
		String scrq = req.getParameter("xt_cpfz_scrq");
		String yxq = req.getParameter("xt_cpfz_yxq");
		String sxrq = req.getParameter("xt_cpfz_sxrq");
		id += "<input name=\"_subArea_num\" value=\"\" type=hidden readonly>" + "\r\n";
		// 如果是批次管理，则批次为必填项
		String pcstr = "";
		if (!TextUtils.isBlank(is_pcgl) && is_pcgl.equalsIgnoreCase("1")) {
			pcstr = id + "批&nbsp;&nbsp;次:<input type=text name=\"pc\" value=\"" + pc + "\" regName =\"批次\" "
					+ " reg = \"_r_\"  class=\"input_required\"" + "><span style=\"color:red;\">&nbsp;*</span>" + rt;
		} else {
			pcstr = id + "<input name=\"pc\" value= \"\" type=hidden readonly>";
		}
		String scrqstr = "";
		// 如果是保质期管理，则生产日期、有效日期为必填项
		if (!TextUtils.isBlank(is_bzqgl) && is_bzqgl.equalsIgnoreCase("1")) {
			// 生产日期
			scrqstr = pcstr + "生产日期:<input type=text name=\"scrq\" value=\"" + scrq + "\" regName =\"生产日期\" "
					+ " reg = \"_r__date_\"  class=\"input_required\" onclick=\"selectDate(this);\">"
					+ "<span style=\"color:red;\">&nbsp;*</span>" + rt;
			// 有效期，隐藏域
			scrqstr += "<input type=hidden readonly name=\"yxq\" value=\"" + yxq + "\" regName =\"" + "\" " + " " + rt;
			// 失效日期
			scrqstr += "有效日期:<input type=text name=\"sxrq\" value=\"" + sxrq + "\" regName =\"有效日期\" "
					+ " reg = \"_r__date_\"  class=\"input_required\" onclick=\"selectDate(this);\"> "
					+ "<span style=\"color:red;\">&nbsp;*</span>" + rt;
		} else {
			scrqstr = pcstr + "<input name=\"scrq\" value= \"\" type=hidden readonly>";
			scrqstr += "<input name=\"yxq\" value= \"\" type=hidden readonly>";
			scrqstr += "<input name=\"sxrq\" value= \"\" type=hidden readonly>";
		}
		return scrqstr;
	}

	public static String getFilterSetTemplateJsp(HttpServletRequest xtReq) {
		String filtertemplateid = xtReq.getParameter("filtertemplateid");
		return FilterItem.renderHtml(filtertemplateid, xtReq);

	}
	
	public static String saveNewFilterSetTemplate(HttpServletRequest xtReq) {
		return FilterItem.saveSelection(xtReq);

	}

	public static String getXtListFilterCollectionEditTemplate(HttpServletRequest xtReq) {
		String listId = xtReq.getParameter("list_id");
		String listjsp = xtReq.getParameter("listjsp");
		String modulId = xtReq.getParameter("modul_id");
		ListPageBuilder listPage = ListDefineCache.getDefineCopy(listId);
		listPage.init("", "", listjsp, modulId, xtReq);
		LoginUser u = LoginUser.currentUser(xtReq);
		String rtn = "\r\n";
		String r = "<table class=\"x_list_result_table\"  cellspacing=\"0\" >" + rtn;
		r += "<input  name=\"listjsp\"  type=\"hidden\"  value=\"" + listjsp + "\"  >";
		r += "<input  name=\"list_id\"  type=\"hidden\"  value=\"" + listId + "\"  >";
		r += "<input  name=\"is_reportedit\"  type=\"hidden\"  value=\"" + "1" + "\"  >";
		r += listPage.buildHiddenInputs();
		r += "<tr>" + rtn;
		r += "          <td  class='x_list_result_title_td'> 显示顺序号  </td> " + rtn;
		r += "          <td  class='x_list_result_title_td'> 名称  </td> " + rtn;
		r += "          <td  class='x_list_result_title_td'> 位置  </td> " + rtn;
		r += "          <td  class='x_list_result_title_td'> 操作  </td> " + rtn;
		r += "\t\t</tr>" + rtn;
		for (int i = 0; i < listPage.schemes.size(); i++) {
			ListFilterScheme s = (ListFilterScheme) listPage.schemes.get(i);
			if (s.isSysDefault.equalsIgnoreCase("1"))
				continue;
			boolean tempEdit = false;
			if (u.userId.equalsIgnoreCase(s.yhId))
				tempEdit = true;
			r += "\t\t\t<tr >" + rtn;
			String temp = " <input onFocus=\"this.select()\" name=\"" + s.schemeId + "_row_index\"  type=\"text\" "
					+ " value=\"" + String.valueOf(s.rowIndex) + "\" size=7 >";
			r += "\t\t\t\t<td  nowrap  class=" + "'x_relate_list_result_td'" + " >"
					+ temp + "&nbsp;" + "</td>" + rtn;

			temp = " <input " + (tempEdit ? "" : "readonly") + " class='x_bill_item_input_"
					+ (tempEdit ? "" : "readonly") + "' onFocus=\"this.select()\" name=\"" + s.schemeId
					+ "_title\"  type=\"text\" " + " value=\"" + s.title + "\" size=20 >";
			r += "\t\t\t\t<td  nowrap  class=" + "'x_relate_list_result_td'"
					+ " ><div align='left'>&nbsp;" + temp + "&nbsp;</div>" + "</td>" + rtn;

			temp = "&nbsp;";
			r += "\t\t\t\t<td  nowrap  class=" + "'x_relate_list_result_td'" + " >"
					+ temp;
			if (s.displayPlace.equalsIgnoreCase("0"))
				r += "<input name=\"" + s.schemeId + "_display_place\" type=\"radio\" " + " value=\"" + "0"
						+ "\"    checked=\"checked\"   > 热点搜索" + "<input name=\"" + s.schemeId
						+ "_display_place\" type=\"radio\" " + " value=\"" + "1" + "\"    > 自定义报表";
			else
				r += "<input name=\"" + s.schemeId + "_display_place\" type=\"radio\" " + " value=\"" + "0"
						+ "\"     > 热点搜索" + "<input name=\"" + s.schemeId + "_display_place\" type=\"radio\" "
						+ " value=\"" + "1" + "\"    checked=\"checked\"  > 自定义报表";

			r += "</td>" + rtn;

			temp = "&nbsp;";
			r += "\t\t\t\t<td  nowrap  class=" + "'x_relate_list_result_td'" + " >" + temp;
			String checkedStr = " ";
			if (s.hidden.equalsIgnoreCase("1"))
				checkedStr = " checked ";
			r += "<input name=\"" + s.schemeId + "_hidden\" type=\"checkbox\" " + " value=\"" + "1" + "\"  "
					+ checkedStr + "  > 隐藏";
			if (u.userId.equalsIgnoreCase(s.yhId) && s.type.equalsIgnoreCase("3"))
				r += "<input name=\"" + s.schemeId + "_delete\" type=\"checkbox\" " + " value=\"" + "1"
						+ "\"    > 删除";
			r += "</td>" + rtn;

			r += "\t\t\t</tr>" + rtn;
		}
		r += "</table>";
		return r;
	}
	public static String getXtCountCollectionEditTemplate(HttpServletRequest xtReq) {
		String countId = xtReq.getParameter("count_id");
		String countjsp = xtReq.getParameter("countjsp");
		String modulId = xtReq.getParameter("modul_id");
		LoginUser u = LoginUser.currentUser(xtReq);
		ArrayList ss = CountFavorite.loadFavorites(u.userId, countId);
		String rtn = "\r\n";
		String r = "<div class='x_relate_list_title_div'>常用统计维护</div>" + rtn;
		r += "<table class=\"x_list_result_table\"  cellspacing=\"0\" >" + rtn;
		r += "<input  name=\"countjsp\"  type=\"hidden\"  value=\"" + countjsp + "\"  >";
		r += "<input  name=\"count_id\"  type=\"hidden\"  value=\"" + countId + "\"  >";
		r += "<input  name=\"modul_id\"  type=\"hidden\"  value=\"" + modulId + "\"  >";
		r += "<tr>" + rtn;
		r += "          <td  class='x_list_result_title_td'> 显示顺序号  </td> " + rtn;
		r += "          <td  class='x_list_result_title_td'> 名称  </td> " + rtn;
		r += "          <td  class='x_list_result_title_td'> 位置  </td> " + rtn;
		r += "          <td  class='x_list_result_title_td'> 操作  </td> " + rtn;
		r += "\t\t</tr>" + rtn;
		for (int i = 0; i < ss.size(); i++) {
			CountFavorite s = (CountFavorite) ss.get(i);
			if (s.isSysDefault.equalsIgnoreCase("1"))
				continue;
			boolean tempEdit = false;
			if (u.userId.equalsIgnoreCase(s.userId))
				tempEdit = true;
			r += "\t\t\t<tr >" + rtn;
			String temp = " <input onFocus=\"this.select()\" name=\"" + s.favoriteId + "_row_index\"  type=\"text\" "
					+ " value=\"" + String.valueOf(s.rowIndex) + "\" size=7 >";
			r += "\t\t\t\t<td  nowrap  class=" + "'x_relate_list_result_td'" + " >"
					+ temp + "&nbsp;" + "</td>" + rtn;

			temp = " <input " + (tempEdit ? "" : "readonly") + " class='x_bill_item_input_"
					+ (tempEdit ? "" : "readonly") + "' onFocus=\"this.select()\" name=\"" + s.favoriteId
					+ "_title\"  type=\"text\" " + " value=\"" + s.title + "\" size=20 >";
			r += "\t\t\t\t<td  nowrap  class=" + "'x_relate_list_result_td'"
					+ " ><div align='left'>&nbsp;" + temp + "&nbsp;</div>" + "</td>" + rtn;

			temp = "&nbsp;";
			r += "\t\t\t\t<td  nowrap  class=" + "'x_relate_list_result_td'" + " >"
					+ temp;
			if (s.displayPlace.equalsIgnoreCase("0"))
				r += "<input name=\"" + s.favoriteId + "_display_place\" type=\"radio\" " + " value=\"" + "0"
						+ "\"    checked=\"checked\"   > 热点搜索" + "<input name=\"" + s.favoriteId
						+ "_display_place\" type=\"radio\" " + " value=\"" + "1" + "\"    > 常用统计";
			else
				r += "<input name=\"" + s.favoriteId + "_display_place\" type=\"radio\" " + " value=\"" + "0"
						+ "\"     > 热点搜索" + "<input name=\"" + s.favoriteId + "_display_place\" type=\"radio\" "
						+ " value=\"" + "1" + "\"    checked=\"checked\"  > 常用统计";

			r += "</td>" + rtn;

			temp = "&nbsp;";
			r += "\t\t\t\t<td  nowrap  class=" + "'x_relate_list_result_td'" + " >" + temp;
			String checkedStr = " ";
			if (s.hidden.equalsIgnoreCase("1"))
				checkedStr = " checked ";
			r += "<input name=\"" + s.favoriteId + "_hidden\" type=\"checkbox\" " + " value=\"" + "1" + "\"  "
					+ checkedStr + "  > 隐藏";
			if (u.userId.equalsIgnoreCase(s.userId) && s.type.equalsIgnoreCase("3"))
				r += "<input name=\"" + s.favoriteId + "_delete\" type=\"checkbox\" " + " value=\"" + "1"
						+ "\"    > 删除";
			r += "</td>" + rtn;

			r += "\t\t\t</tr>" + rtn;
		}
		r += "</table>";
		return r;
	}

	public static String xtListFilterCollectionEditSave(HttpServletRequest xtReq) {
		String listId = xtReq.getParameter("list_id");
		String listjsp = xtReq.getParameter("listjsp");
		String modulId = xtReq.getParameter("modul_id");
		ListPageBuilder listPage = ListDefineCache.getDefineCopy(listId);
		listPage.init("", "", listjsp, modulId, xtReq);
		String jumpUrl = listPage.buildListUrl();
		jumpUrl += "&schemeid=" + listPage.listId + "_d";
		String sql = "";
		String split = " \r\n ";
		LoginUser u = LoginUser.currentUser(xtReq);
		sql += " delete xt_list_filter_scheme_user_face where list_id='" + listId + "' and yh_id = '" + u.userId + "'"
				+ split;
		for (int i = 0; i < listPage.schemes.size(); i++) {
			ListFilterScheme s = (ListFilterScheme) listPage.schemes.get(i);
			if (s.isSysDefault.equalsIgnoreCase("1"))
				continue;
			String temp = "";
			String deleteSign = xtReq.getParameter(s.schemeId + "_delete");
			if (!TextUtils.isBlank(deleteSign))
				temp = " delete xt_list_filter_scheme where id = '" + s.schemeId + "'";
			else {
				String hiddenSign = xtReq.getParameter(s.schemeId + "_hidden");
				String hiddenSign2 = "0";
				if (!TextUtils.isBlank(hiddenSign))
					hiddenSign2 = "1";

				temp = " insert xt_list_filter_scheme_user_face "
						+ "(id,list_id,yh_id,xt_list_filter_scheme_id,display_place,is_hidden,row_index)values" + "('"
						+ TextUtils.nextSequenceId() + "','" + listId + "','" + u.userId + "','" + s.schemeId + "','"
						+ xtReq.getParameter(s.schemeId + "_display_place") + "','" + hiddenSign2 + "','"
						+ xtReq.getParameter(s.schemeId + "_row_index") + "')" + split;
			}
			sql += temp;
			String title = xtReq.getParameter(s.schemeId + "_title");
			sql += "update xt_list_filter_scheme set title='" + title + "' where id='" + s.schemeId + "'";
		}
		UpdateUtil.executeUpdate(sql);
		MenuBuilder.clearUserMenu(u.userId);
		return jumpUrl;
	}
    public static String xtCountCollectionEditSave(HttpServletRequest request){
        String returnUrl="";
        HttpServletRequest hReq = (HttpServletRequest)request;
        String count_id=hReq.getParameter("count_id");
        String countjsp=hReq.getParameter("countjsp");
        String modul_id=hReq.getParameter("modul_id");
        returnUrl=countjsp+"?modul_id="+modul_id+"";
        String sql="";
        String er=" \r\n ";

        LoginUser user=LoginUser.currentUser(hReq);
        ArrayList fivcList=CountFavorite.loadFavorites(user.userId,count_id);

        //删除原有
        sql += " delete xt_count_favorite_user_face where count_id='"+sqlValue(count_id)+"' and yh_id = '"+user.userId+"'"+er;

        for(int i=0;i<fivcList.size();i++){
            CountFavorite icf=(CountFavorite)fivcList.get(i);
            if(icf.isSysDefault.equalsIgnoreCase("1")) continue;


            String delete=hReq.getParameter(icf.favoriteId+"_delete");
            if(TextUtils.isBlank(delete)){
                String hidden=hReq.getParameter(icf.favoriteId+"_hidden");
                if(TextUtils.isBlank(hidden)){
                    hidden="0";
                }else{
                    hidden="1";
                }
                //新建
                sql += " insert xt_count_favorite_user_face (id,count_id,yh_id,favorite_id,display_place,is_hidden,row_index)values"
                    +"('"+TextUtils.nextSequenceId()+"','"+sqlValue(count_id)+"','"+user.userId+"','"+icf.favoriteId+"','"+sqlValue(hReq.getParameter(icf.favoriteId+"_display_place"))+"','"+hidden+"','"+sqlValue(hReq.getParameter(icf.favoriteId+"_row_index"))+"')"+er;
            }else{
                sql += " delete xt_count_favorite where id = '"+icf.favoriteId+"'";
            }
            String title=hReq.getParameter(icf.favoriteId+"_title");
            sql += "update xt_count_favorite set title='"+sqlValue(title)+"' where id='"+icf.favoriteId+"'";

        }
        UpdateUtil.executeUpdate(sql);
        //更新当前用户的菜单
        MenuBuilder.clearUserMenu(user.userId);

        return returnUrl;
    }

    // 请求参数写入SQL字符串常量前转义单引号；null 照旧拼成 "null"
    private static String sqlValue(String value){
        return value == null ? null : value.replace("'", "''");
    }

    public static String getCwKmXgsxTemplate(HttpServletRequest request){
        HttpServletRequest hReq = (HttpServletRequest)request;
        String html="";
        String br="</br>";

        //****************** 是否保存  *******************************//
        //部门
        String sfbmhs=hReq.getParameter("sfbmhs");
        //客户
        String sfkhwl=hReq.getParameter("sfkhwl");
        //个人
        String sfgrwl=hReq.getParameter("sfgrwl");
        //供应商
        String sfgyswl=hReq.getParameter("sfgyswl");
        //项目
        String sfxmhs=hReq.getParameter("sfxmhs");
        //银行
        String sfyhz=hReq.getParameter("sfyhz");
        String ph=hReq.getParameter("ph");
        if(TextUtils.isBlank(ph)) ph="";
        String jsfs=hReq.getParameter("jsfs");
        TextUtils.isBlank(jsfs);
        String fsrq=hReq.getParameter("fsrq");
        if(TextUtils.isBlank(fsrq)) fsrq="";
        //************************ 获取数值**********************/
        //供应商
        String gys=hReq.getParameter("gys");
        if(TextUtils.isBlank(gys)) gys="";
        String gys_id=hReq.getParameter("gys_id");
        if(TextUtils.isBlank(gys_id)) gys_id="";
        //客户
        String kh=hReq.getParameter("kh");
        if(TextUtils.isBlank(kh)) kh="";
        String kh_id=hReq.getParameter("kh_id");
        if(TextUtils.isBlank(kh_id)) kh_id="";
        //部门
        String bm=hReq.getParameter("bm");
        if(TextUtils.isBlank(bm)) bm="";
        String bm_id=hReq.getParameter("bm_id");
        if(TextUtils.isBlank(bm_id)) bm_id="";
        //个人
        String gr=hReq.getParameter("gr");
        if(TextUtils.isBlank(gr)) gr="";
        String gr_id=hReq.getParameter("gr_id");
        if(TextUtils.isBlank(gr_id)) gr_id="";
        //项目
        String xm=hReq.getParameter("xm");
        if(TextUtils.isBlank(xm)) xm="";
        String xm_id=hReq.getParameter("xm_id");
        if(TextUtils.isBlank(xm_id)) xm_id="";
        html+="<input name=\"_subArea_num\" value=\"\" type=hidden readonly>\r\n";
        //外币体系
        String biz=hReq.getParameter("biz");
        if(TextUtils.isBlank(biz)) biz="";
        String huil=hReq.getParameter("huil");
        if(TextUtils.isBlank(huil)) huil="";
        String wbdfje=hReq.getParameter("wbdfje");
        if(TextUtils.isBlank(wbdfje)) wbdfje="";
        String wbjfje=hReq.getParameter("wbjfje");
        if(TextUtils.isBlank(wbjfje)) wbjfje="";
        String zsfs=hReq.getParameter("zsfs");
        if(TextUtils.isBlank(zsfs)) zsfs="";
        if(!TextUtils.isBlank(biz)){
            //加入外币NAME
            html+="币种:<input type=text name=\"biz\" value=\""+biz+"\" regName =\"币种\" " +
                " reg = \"_r_\"  readonly  class=\"input_normal\">"+br+"";
            html+="汇率:<input type=text name=\"huil\" value=\""+huil+"\" regName =\"汇率\" " +
                " reg = \"_real_\"  class=\"input_required\"><span style=\"color:red;\">&nbsp;*</span>"+br+"";
            html+="外币借方金额:<input type=text name=\"wbjfje\" value=\""+wbjfje+"\" regName =\"外币借方金额\" " +
                " reg = \"_real_\"    class=\"input_normal\">"+br+"";
            html+="外币贷方金额:<input type=text name=\"wbdfje\" value=\""+wbdfje+"\" regName =\"外币贷方金额\" " +
                " reg = \"_real_\"    class=\"input_normal\">"+br+"";
            html+="<input name=\"zsfs\" value= \""+zsfs+"\" type=hidden readonly>";
        }else{
            html+="<input name=\"biz\" value= \"\" type=hidden readonly>";
            html+="<input name=\"huil\" value= \"\" type=hidden readonly>";
            html+="<input name=\"wbdfje\" value= \"\" type=hidden readonly>";
            html+="<input name=\"wbjfje\" value= \"\" type=hidden readonly>";
            html+="<input name=\"zsfs\" value= \"\" type=hidden readonly>";
        }
        String[] jsfsOptions=null;
        if(!TextUtils.isBlank(sfyhz) && sfyhz.equalsIgnoreCase("1")){
            jsfsOptions=OptionSourceService.getDefaultOptions("915");
            //结算方式
            html+="结算方式：<select name=\"jsfsselect\" regName =\"结算方式\"  reg = \"_rs_\" class=\"select_required\" > ";
            html+="<option value=\"\">请选择</option>";
            for (int i = 0; jsfsOptions != null && i < jsfsOptions.length; i += 2) {
                String selected = "";
                if(bm_id.equalsIgnoreCase(jsfsOptions[i]))
                {selected="selected";}

                html += "<option value=\""+jsfsOptions[i]+"fg"+jsfsOptions[i+1].replaceAll("√","").replaceAll("&nbsp;","").replace("┕","")+"\" "+selected+">  "
                + "&nbsp;&nbsp; " + jsfsOptions[i + 1];
                html += "</option>";
            }
            html += "</select>";

            html +="<span style=\"color:red;\">&nbsp;*</span>"+br+"";
            html += "票号:<input type=text name=\"ph\" value=\"" + ph + "\" regName =\"票号\" " + "  class=\"input_normal\">"+br+"";
            html += " 发生日期:<input type=text name=\"fsrq\" value=\"" + fsrq + "\" regName =\"发生日期\" "
                    + " reg = \"_r__date_\"  class=\"input_required\">"
                    + "<a href=\"#\" onclick=\"doSelectCalendar('fsrq')\"><img src=\"/emadmin/images/c2/button/choose.gif\" border=0/></a>"
                        + "<span style=\"color:red;\">&nbsp;*</span>"+br+"";

        }else{
            html+="<input name=\"jsfsselect\" value= \"\" type=hidden readonly>";
            html+="<input name=\"ph\" value= \"\" type=hidden readonly>";
            html+="<input name=\"fsrq\" value= \"\" type=hidden readonly> ";
        }
        BillAreaOption billArea=null;
        String[] bmOptions=null;
        if(!TextUtils.isBlank(sfbmhs) && sfbmhs.equalsIgnoreCase("1")){
            //部门
            billArea=OptionSourceService.getSource("cwbm");
            bmOptions=OptionSourceService.getDefaultOptions("cwbm");
            html+="部门：<select name=\"bmselect\" regName =\"部门\"  reg = \"_rs_\" class=\"select_required\" > ";
            for (int i = 0; bmOptions != null && i < bmOptions.length; i += 2) {
                String selected = "";
                if(bm_id.equalsIgnoreCase(bmOptions[i]))
                {selected="selected";}

                String indent = TextUtils
                        .nbspIndent(billArea.countSegments(bmOptions[i]));
                html += "<option value=\""+bmOptions[i]+"fg"+bmOptions[i+1].replaceAll("√","").replaceAll("&nbsp;","").replace("┕","")+"\" "+selected+">  "
                        + "&nbsp;&nbsp; " + indent + bmOptions[i + 1];
                html += "</option>";
            }
            html += "</select>";
            html +="<span style=\"color:red;\">&nbsp;*</span>"+br+"";
            html+="<input name=\"bm\" value= \""+bm+"\" type=hidden readonly>";
            html+="<input name=\"bm_id\" value= \""+bm_id+"\" type=hidden readonly>";
        }
        else{
            html+="<input name=\"bmselect\" value= \"\" type=hidden readonly>";
            html+="<input name=\"bm\" value= \"\" type=hidden readonly>";
            html+="<input name=\"bm_id\" value= \"\" type=hidden readonly>";
        }
        if(!TextUtils.isBlank(sfkhwl) && sfkhwl.equalsIgnoreCase("1")){
            //客户
            html+="客户："+"<input name=\"kh\"  value= \""+kh+"\" type=text regName =\"客户\"  "
                    +"reg = \"_r_\"  readonly    class=\"input_normal\">";
            html +="<a href=\"#\" onClick=\"_doSelect_mainarea_kh()\"><img src=\"/emadmin/images/c2/button/choose.gif\" border=0/></a><span style=\"color:red;\">&nbsp;*</span>"+br+"";
            html+="<input name=\"kh_id\" value= \""+kh_id+"\" type=hidden readonly>";
        }
        else{
            html+="<input name=\"kh\" value= \"\" type=hidden readonly>";
            html+="<input name=\"kh_id\" value= \"\" type=hidden readonly>";
        }
        if(!TextUtils.isBlank(sfgyswl) && sfgyswl.equalsIgnoreCase("1")){
            //供应商
            html+="供应商："+"<input name=\"gys\"  value= \""+gys+"\" type=text regName =\"供应商\"  "
                    +"reg = \"_r_\"  readonly    class=\"input_normal\">";
            html +="<a href=\"#\" onClick=\"_doSelect_mainarea_gys()\"><img src=\"/emadmin/images/c2/button/choose.gif\" border=0/></a><span style=\"color:red;\">&nbsp;*</span>"+br+"";
            html+="<input name=\"gys_id\" value= \""+gys_id+"\" type=hidden readonly>";
        }
        else{
            html+="<input name=\"gys\" value= \"\" type=hidden readonly>";
            html+="<input name=\"gys_id\" value= \"\" type=hidden readonly>";
        }
        if(!TextUtils.isBlank(sfxmhs) && sfxmhs.equalsIgnoreCase("1")){
            //项目
            html+="项目："+"<input name=\"xm\"  value= \""+xm+"\" type=text regName =\"项目\"  "
                    +"reg = \"_r_\"  readonly    class=\"input_normal\">";
            html +="<a href=\"#\" onClick=\"_doSelect_mainarea_xm()\"><img src=\"/emadmin/images/c2/button/choose.gif\" border=0/></a><span style=\"color:red;\">&nbsp;*</span>"+br+"";
            html+="<input name=\"xm_id\" value= \""+xm_id+"\" type=hidden readonly>";
        }
        else{
            html+="<input name=\"xm\" value= \"\" type=hidden readonly>";
            html+="<input name=\"xm_id\" value= \"\" type=hidden readonly>";
        }
        if(!TextUtils.isBlank(sfgrwl) && sfgrwl.equalsIgnoreCase("1")){
            //个人
            html+="个人："+"<input name=\"gr\"  value= \""+gr+"\" type=text regName =\"个人\"  "
                    +"reg = \"_r_\"  readonly    class=\"input_normal\">";
            html +="<a href=\"#\" onClick=\"_doSelect_mainarea_gr()\"><img src=\"/emadmin/images/c2/button/choose.gif\" border=0/></a><span style=\"color:red;\">&nbsp;*</span>"+br+"";
            html+="<input name=\"gr_id\" value= \""+gr_id+"\" type=hidden readonly>";
        }
        else{
            html+="<input name=\"gr\" value= \"\" type=hidden readonly>";
            html+="<input name=\"gr_id\" value= \"\" type=hidden readonly>";
        }
        return html;
    }

    public static String getBillEditTemplate(HttpServletRequest request){
        return QueryItem.getBillDetailHtml(request);
    }

    public static void creatYwzdTemplate(
        String title,
        String ywbName,
        String billNoCol,
        String billDateCol,
        String filter,
        String ywbCols,
        String menuCols,
        String ywbCols1,String menuCols1,String ywbCols2,String menuCols2,String ywbCols3,String menuCols3,
        String ywbCols4,String menuCols4,String ywbCols5,String menuCols5,String ywbCols6,String menuCols6,String ywbCols7,String menuCols7,
        String ywbCols8,String menuCols8,String ywbCols9,String menuCols9,String ywbCols10,String menuCols10) {
        try {
            // Validate required parameters
            if (TextUtils.isBlank(title)) {
                throw new Exception(" 标题不存在！");
            }

            // Validate business table
            String[] ywbParts = TextUtils.splitTrimmed(ywbName, ",");
            TableDefine ywbTable = TableMetaHelper.getTableInfo(ywbParts[0]);
            if (ywbTable == null || ywbTable.columns == null) {
                throw new Exception(" 业务表:[" + ywbName + "]不存在！");
            }

            // Validate bill number column
            String billNoColName;
            String[] billNoParts = TextUtils.splitTrimmed(billNoCol, ".");
            if (billNoParts.length > 1) {
                billNoColName = billNoParts[1];
            } else {
                billNoColName = billNoCol;
            }
            if (!ywbTable.hasColumn(billNoColName)) {
                throw new Exception(" 单据号列:[" + billNoCol + "]不存在！");
            }

            // Validate bill date column
            String billDateColName;
            String[] billDateParts = TextUtils.splitTrimmed(billDateCol, ".");
            if (billDateParts.length > 1) {
                billDateColName = billDateParts[1];
            } else {
                billDateColName = billDateCol;
            }
            if (!ywbTable.hasColumn(billDateColName)) {
                throw new Exception(" 单据日期列:[" + billDateCol + "]不存在！");
            }

            // Validate voucher table columns
            TableDefine jzpzTable = TableMetaHelper.getTableInfo("cw_jzpz");
            jzpzTable.checkColumns(menuCols);
            ywbTable.checkColumns(ywbCols);

            // Validate voucher sub-table target columns
            TableDefine jzpzSubTable = TableMetaHelper.getTableInfo("cw_jzpz_sub");
            jzpzSubTable.checkColumns(menuCols1);
            jzpzSubTable.checkColumns(menuCols2);
            jzpzSubTable.checkColumns(menuCols3);
            jzpzSubTable.checkColumns(menuCols4);
            jzpzSubTable.checkColumns(menuCols5);
            jzpzSubTable.checkColumns(menuCols6);
            jzpzSubTable.checkColumns(menuCols7);
            jzpzSubTable.checkColumns(menuCols8);
            jzpzSubTable.checkColumns(menuCols9);
            jzpzSubTable.checkColumns(menuCols10);

            String lineBreak = "\r\n";
            String deleteScript = "";
            String insertScript = "";

            // Template id from the title; keyword from the title and the table title
            CodeConverter converter = new CodeConverter();
            String templateId = converter.convert(title);
            String autoKeyword = templateId + converter.convert(ywbTable.displayName);

            // Generate trigger deletion script
            String triggerId = ywbTable.tableName + "_cwjzpz";
            deleteScript += "delete xt_triger_copy where id = '" + triggerId + "' " + lineBreak;

            // Generate trigger insert script
            insertScript += "insert xt_triger_copy (id,source_table,target_table) " +
                "values ('" + triggerId + "','" + ywbTable.tableName + "','" + "cw_jzpz" + "')" + lineBreak;

            // Generate bill template deletion script
            deleteScript += "delete xt_ywzd_template where id = '" + templateId + "' " + lineBreak;
            deleteScript += "delete xt_ywzd_template_sub where fid = '" + templateId + "' " + lineBreak;

            // Generate bill template insert script
            insertScript += "insert xt_ywzd_template " +
                "( id,title,ywb_name,djh_col_name,rq_col_name,filter,source_cols,target_cols,autokeyword)" +
                "values ('" + templateId + "','" + title + "','" + ywbName + "','" + billNoCol + "','" + billDateCol + "','" +
                filter + "','" + ywbCols + "','" + menuCols + "','" + autoKeyword + "')" + lineBreak;

            // Validate and add sub-template entries
            int seq = 0;
            // First entry
            if (!TextUtils.isBlank(ywbCols1) && !TextUtils.isBlank(menuCols1)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols1, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols1, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(0) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(0);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols1 + "','" + menuCols1 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Second entry
            if (!TextUtils.isBlank(ywbCols2) && !TextUtils.isBlank(menuCols2)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols2, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols2, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols2 + "','" + menuCols2 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Third entry
            if (!TextUtils.isBlank(ywbCols3) && !TextUtils.isBlank(menuCols3)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols3, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols3, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols3 + "','" + menuCols3 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Fourth entry
            if (!TextUtils.isBlank(ywbCols4) && !TextUtils.isBlank(menuCols4)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols4, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols4, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols4 + "','" + menuCols4 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Fifth entry
            if (!TextUtils.isBlank(ywbCols5) && !TextUtils.isBlank(menuCols5)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols5, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols5, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols5 + "','" + menuCols5 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Sixth entry
            if (!TextUtils.isBlank(ywbCols6) && !TextUtils.isBlank(menuCols6)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols6, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols6, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols6 + "','" + menuCols6 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Seventh entry
            if (!TextUtils.isBlank(ywbCols7) && !TextUtils.isBlank(menuCols7)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols7, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols7, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols7 + "','" + menuCols7 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Eighth entry
            if (!TextUtils.isBlank(ywbCols8) && !TextUtils.isBlank(menuCols8)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols8, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols8, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols8 + "','" + menuCols8 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Ninth entry
            if (!TextUtils.isBlank(ywbCols9) && !TextUtils.isBlank(menuCols9)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols9, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols9, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols9 + "','" + menuCols9 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Tenth entry
            if (!TextUtils.isBlank(ywbCols10) && !TextUtils.isBlank(menuCols10)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols10, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols10, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols10 + "','" + menuCols10 + "')";
                insertScript += insertSubScript + lineBreak;
            }

            // Store and execute the SQL scripts
            String scriptName = "业务制单：" + title;
            SpecialDbScripts.deleteScriptByName(scriptName);
            SpecialDbScripts.insertScript(scriptName, scriptName, deleteScript, insertScript);
            SpecialDbScripts.runScriptsByName(scriptName);

            YwzdTemplateCache.rebuildView();
            SpecialDbScripts.runScriptsByName("cwzdmbtz");
            reloadAll();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }


    public static void saveCreateAddOtherCount(HttpServletRequest request) {

        // Check menu code parameter
        String menuCode = request.getParameter("menu_id");
        MenuBuilder.checkMenuCode(menuCode);

        String countName = request.getParameter("count_name");
        String countTitle = request.getParameter("count_title");
        String menuTitle = request.getParameter("menu_name");

        // Get count configuration from cache and modify
        String countId = request.getParameter("count_id");
        CountConfig countConfig = CountCache.getCount(countId);

        countConfig.countName = countName;
        countConfig.countId = countConfig.countId + "_" + countName;
        countConfig.countTitle = countTitle;

        // Process default target IDs
        countConfig.defaultTargetIds = request.getParameterValues("selecttarget");
        for (int i = 0; countConfig.defaultTargetIds != null && i < countConfig.defaultTargetIds.length; i++) {
            countConfig.defaultTargetIds[i] = countConfig.defaultTargetIds[i].trim() + "_" + countName;
        }

        // Process head group
        if (!TextUtils.isBlank(request.getParameter("selectheadgroup"))) {
            countConfig.defaultHeadGroup = request.getParameter("selectheadgroup").trim() + "_" + countName;
        } else {
            countConfig.defaultHeadGroup = "";
        }

        // Process left groups
        countConfig.defaultLeftGroups = request.getParameterValues("selectleftgroup");
        for (int i = 0; countConfig.defaultLeftGroups != null && i < countConfig.defaultLeftGroups.length; i++) {
            countConfig.defaultLeftGroups[i] = countConfig.defaultLeftGroups[i].trim() + "_" + countName;
        }

        // Process count groups
        for (int i = 0; i < countConfig.countGroups.length; i++) {
            countConfig.countGroups[i].groupKey = countConfig.countGroups[i].groupKey + "_" + countName;
            countConfig.countGroups[i].countId = countConfig.countId;
        }

        // Process count targets
        for (int i = 0; i < countConfig.countTargets.length; i++) {
            countConfig.countTargets[i].code = countConfig.countTargets[i].code + "_" + countName;
            countConfig.countTargets[i].countId = countConfig.countId;
        }

        // Process calc targets
        for (int i = 0; i < countConfig.calcTargets.length; i++) {
            countConfig.calcTargets[i].id = countConfig.calcTargets[i].id + "_" + countName;
            countConfig.calcTargets[i].countId = countConfig.countId;
        }

        // Set ifDefine to 0 for other count
        countConfig.ifDefine = "0";

        // Process limit parameters
        if (!TextUtils.isBlank(request.getParameter("selectlimitTarget"))) {
            countConfig.limitMin = request.getParameter("selectlimitTarget");
        }
        if (!TextUtils.isBlank(request.getParameter("selectlimitSeq"))) {
            countConfig.limitMax = request.getParameter("selectlimitSeq");
        }
        if (!TextUtils.isBlank(request.getParameter("limitNum")) && TextUtils.isInteger(request.getParameter("limitNum"))) {
            countConfig.limitCount = Integer.parseInt(request.getParameter("limitNum"));
        }

        // Process compare parameters
        if (!TextUtils.isBlank(request.getParameter("selectCompareTarget"))) {
            countConfig.compareFirst = request.getParameter("selectCompareTarget");
        }
        if (TextUtils.isBlank(request.getParameter("compareSfIncreaseNum"))) {
            countConfig.compareSecond = "0";
        } else {
            countConfig.compareSecond = "1";
        }
        if (TextUtils.isBlank(request.getParameter("compareSfIncreasePersent"))) {
            countConfig.compareThird = "0";
        } else {
            countConfig.compareThird = "1";
        }
        if (!TextUtils.isBlank(countConfig.compareFirst) &&
            countConfig.compareSecond.equalsIgnoreCase("0") &&
            countConfig.compareThird.equalsIgnoreCase("0")) {
            countConfig.compareThird = "1";
        }

        // Process gmopt parameters
        for (int i = 0; i < countConfig.countGroups.length; i++) {
            if (countConfig.countGroups[i].groupType.equalsIgnoreCase("gmopt")) {
                String selectVal = request.getParameter(countConfig.countGroups[i].groupKey);
                if (!TextUtils.isBlank(selectVal)) {
                    countConfig.countGroups[i].segmentDefs = selectVal;
                }
            }
        }

        // Build limit target string
        countConfig.limitTarget = "";
        if (!TextUtils.isBlank(countConfig.limitMin)) {
            String limitTargetId = countConfig.limitMin + "_" + countName;
            countConfig.limitTarget = limitTargetId + "&" + countConfig.limitMax;
            countConfig.limitTarget += "&" + Integer.toString(countConfig.limitCount);
        }

        // Build compare target string
        countConfig.compareTarget = "";
        if (!TextUtils.isBlank(countConfig.compareFirst)) {
            String compareFirstId = countConfig.compareFirst + "_" + countName;
            countConfig.compareTarget = compareFirstId + "&" + countConfig.compareSecond;
            countConfig.compareTarget += "&" + countConfig.compareThird;
        }

        // Start building SQL script
        String sqlScript = "";
        String lineBreak = "\r\n";

        // Insert menu/module data
        String modulId = countConfig.countId + "_countModul";

        // Delete existing module
        String deleteModulSql = "   delete  from xt_modul where id =  '" + modulId + "'" + lineBreak;
        sqlScript += deleteModulSql;

        // Insert new module
        String insertModulSql = "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,";
        insertModulSql += "display_bill_id,display_bill_type,modul_type,next_modul_id) values(";
        insertModulSql += " '" + modulId + "',";
        insertModulSql += "'" + countTitle + "',";
        insertModulSql += "'',";
        insertModulSql += "'/emadmin/jsp/common/count.jsp',";
        insertModulSql += "'0','',";
        insertModulSql += "'" + countConfig.countId + "',";
        insertModulSql += "'0',";
        insertModulSql += "'5',";
        insertModulSql += "''";
        insertModulSql += ")" + lineBreak;
        sqlScript += insertModulSql;

        // Insert qx_qx settings
        String qxzQxId = countConfig.countId + "_countQxzQx";
        String deleteQxzQxSql = "delete from xt_qxz_qx where id = '" + qxzQxId + "' and qxz_id='admin' " + lineBreak;
        sqlScript += deleteQxzQxSql;
        String insertQxzQxSql = "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + qxzQxId + "','admin','" + modulId + "','4')" + lineBreak;
        sqlScript += insertQxzQxSql;

        // Handle menu item
        String menuTreeId = menuCode;
        String deleteMenuTreeSql = "delete from xt_menu_tree where id = '" + menuTreeId + "'" + lineBreak;
        sqlScript += deleteMenuTreeSql;
        String insertMenuTreeSql = "insert into xt_menu_tree (id,name,modul_id) values('" + menuTreeId + "','" + menuTitle + "','" + modulId + "')" + lineBreak;
        sqlScript += insertMenuTreeSql;

        // Add count configuration SQL
        sqlScript += countConfig.buildSaveScript();

        // Execute SQL scripts
        String[] scripts = TextUtils.splitTrimmed(sqlScript, lineBreak);
        UpdateUtil.executeBatch(scripts);
        ViewCacheManager.refreshAllCaches();

        if (Api.getDebugStatus()) {
            System.out.println("---特殊统计创建----- 开始-----" + lineBreak);
        }
        for (int lineNumber = 0; lineNumber < scripts.length; lineNumber++) {
            if (Api.getDebugStatus()) {
                System.out.println(scripts[lineNumber] + lineBreak);
            }
        }
        if (Api.getDebugStatus()) {
            System.out.println("---特殊统计创建----- 结束-----" + lineBreak);
        }
    }

	    /**
	     * 保存列表数据
	     * 
	     * @param request
	     * @throws Exception
	     */
	    public static void saveSpecialList(HttpServletRequest request) {
	        try {
	            
	            //列表信息
	            String list_id;
	            if(TextUtils.isBlank(list_id=request.getParameter("list_id"))){
	            	throw new Exception("列表不存在！");
	            }
	            ListPageBuilder pageBean=ListDefineCache.getDefineCopy(list_id);
	            
	            //默认过滤
	            String default_filter;
	            if(!TextUtils.isBlank(default_filter = request.getParameter("default_filter"))){
	                pageBean.defaultFilter=default_filter;
	            }else{
	                pageBean.defaultFilter="";
	            }
	            //菜单编号
	            String menu_id;
	            MenuBuilder.checkMenuCode(menu_id=request.getParameter("menu_id"));
	            //菜单名称
	            String menu_name=request.getParameter("menu_name");
	            
	            //列表名称新增后缀
	            String list_name=request.getParameter("list_name");
	            
	            //高级设置
	            ArrayList<ListFilterItem> filterlist=new ArrayList<ListFilterItem>();
	            String selecteditems[] = request.getParameterValues("selectadvancesearch");
	            for (int i = 0; selecteditems != null && i < selecteditems.length; i++) {
	                   for(int j=0;j<pageBean.filterItems.length;++j){
	                       if(filterlist.contains(pageBean.filterItems[j]))continue;           
	                       if(pageBean.filterItems[j].id.equalsIgnoreCase(selecteditems[i])){
	                           filterlist.add(pageBean.filterItems[j]);
	                       }
	                   }
	            }
	            ListFilterItem[] temp=new ListFilterItem[filterlist.size()];
	            for(int i=0;i<filterlist.size();++i){
	                temp[i]=(ListFilterItem)filterlist.get(i);
	            }
	            pageBean.filterItems=temp;
	                
	            
	            //默认显示项目
	            String mrxsoutid="";
	            String[] oldmrxsoutid;
	                String selecteditems2[] = request.getParameterValues("selectdefaultitem");
	                for(int i=0;i<pageBean.columns.size();++i){
	                    ListItem item=(ListItem)pageBean.columns.get(i);
	                    item.isHidden="1";
	                }
	                //隐藏项目标识
	                for (int i = 0; selecteditems2 != null && i < selecteditems2.length; i++) {
	                        for(int j=0;j<pageBean.columns.size();++j){
	                            //修改默认不显示项目         
	                            ListItem item=(ListItem)pageBean.columns.get(j);
	                            if (item.id.equalsIgnoreCase(selecteditems2[i])) {
	                                item.isHidden="0";
	                                mrxsoutid=mrxsoutid+","+item.tableColName;
	                            }
	                        }                   
	                }
	                if(!TextUtils.isBlank(mrxsoutid)){
	                    oldmrxsoutid=TextUtils.splitTrimmed(mrxsoutid, ",");
	                }else{
	                    oldmrxsoutid=new String[0];
	                }
	                pageBean.selectedItems=oldmrxsoutid;
	    
	            
	            
	            // 项目顺序
	            int sortOrder;
	            selecteditems = request.getParameterValues("selectitem");
	                sortOrder = 1000;
	                for (int i = 0; selecteditems != null && i < selecteditems.length; i++) {
	                        for(int j=0;j<pageBean.columns.size();++j){ 
	                            ListItem item=(ListItem)pageBean.columns.get(j);
	        
	                            if (item.id.equalsIgnoreCase(selecteditems[i])) {
	                                item.sortOrder = sortOrder;     
	                                sortOrder += 100;
	                                item.isHidden="0";
	                            }
	                        }          
	                }
	                          
	             
	            //拼出insert语句
	            String lf="\r\n";
	            String[] xt_list_keyword_item=QueryUtil.query("select table_name,table_col_name from xt_list_keyword_item where list_id = '"+pageBean.listId+"'");
	            //xt_bill_modul_define
	            String old_xt_bill_modul_defin_id = "''";
	            String[] selecteditems_m = request.getParameterValues("selectmodulonlist");
	            for(int i=0;selecteditems_m!=null&&i<selecteditems_m.length;++i){
	                old_xt_bill_modul_defin_id=old_xt_bill_modul_defin_id
	                +",'"+selecteditems_m[i]+"'";
	            }
	            String[] xt_bill_modul_define = QueryUtil.query(" select id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,id_table_col_name,modulid_table_col_name from xt_bill_modul_define where bill_id = '"+pageBean.listId+"' "
	            +" and modul_id in ("+old_xt_bill_modul_defin_id+" )");
	            //组织新的实例
	            String newName,listName2;
	            if(TextUtils.isBlank(list_name)){
	                newName=pageBean.listId;
	                listName2="";
	            }else{
	                listName2="_"+list_name;
	                newName=pageBean.listId+"_"+listName2;
	            }
	            pageBean.listId=newName;
	            
	            for(int i=0;pageBean.filterItems!=null&&i<pageBean.filterItems.length;++i){
	                pageBean.filterItems[i].listId=newName;
	                pageBean.filterItems[i].id=pageBean.filterItems[i].id +listName2;
	            }
	    
	            for(int i=0;pageBean.columns!=null&&i<pageBean.columns.size();++i){
	                ListItem item=(ListItem)pageBean.columns.get(i);
	                item.listId=newName;
	                item.id=item.id +listName2;
	            }
	            
	            String listTitle;
	            if(!TextUtils.isBlank(listTitle=request.getParameter("list_title"))){
	               pageBean.listTitle=listTitle;
	            }
	            
	            //删除脚本汇总
	            String sqlAllDelete="";
	            //添加脚本汇总
	            String sqlAcc="";
	            
	            String sql;
	            
	            //删除脚本
	             sql=" delete from xt_list where id =  '"+pageBean.listId+"'"+lf;
	            sqlAllDelete+=sql;
	            sql=" delete from xt_list_keyword_item where list_id =  '"+pageBean.listId+"' "+lf;
	        
	    
	        sqlAllDelete+=sql;
	            
	        sql="delete from xt_list_filter_item where list_id =  '"+pageBean.listId+"' "+lf;
	        
	    
	    sqlAllDelete+=sql;
	        
	        sql=" delete from xt_list_order_item where list_id =  '"+pageBean.listId+"' "+lf;
	        
	    
	    sqlAllDelete+=sql;
	        
	        sql=" delete from xt_list_item where list_id =  '"+pageBean.listId+"' "+lf;
	        
	    
	    sqlAllDelete+=sql;
	        
	        sql=" delete from xt_list_hot_link where list_id = '"+pageBean.listId+"' "+lf;
	        
	    
	    sqlAllDelete+=sql;
	    
	    //所有关联modlue配置都清空
	     sql=" delete from xt_bill_modul_define where bill_id = '"+pageBean.listId+"' "+lf;
	    sqlAllDelete+=sql;
	    
	    sql=" delete from xt_bill_modul_define where modul_id in  (select id from xt_modul where display_bill_id = '"+pageBean.listId+"') "+lf;
	    
	    sqlAllDelete+=sql;
	    
	    sql=" delete from xt_menu_tree where modul_id in (select id from xt_modul where display_bill_id = '"+pageBean.listId+"') "+lf;
	    
	    sqlAllDelete+=sql;
	    
	    sql=" delete from xt_qxz_qx where modul_id in  (select id from xt_modul where display_bill_id = '"+pageBean.listId+"')  and qxz_id = 'admin' "+lf;
	    
	    sqlAllDelete+=sql;
	    
	        sql=" delete from xt_modul where display_bill_id = '"+pageBean.listId+"' "+lf;
	        sqlAllDelete+=sql;
	      
	    
	        //添加脚本
	    for(int i=0;xt_list_keyword_item!=null&&i<xt_list_keyword_item.length;i+=2){
	        sql =" insert into xt_list_keyword_item ( id,list_id,table_name,table_col_name) values('"+newName+xt_list_keyword_item[i]+xt_list_keyword_item[i+1]+"'," 
	                +"'"+newName+"','"+xt_list_keyword_item[i]+"','"+xt_list_keyword_item[i+1]+"') "+lf;
	        
	        
	        sqlAcc+=sql;
	    }
	    //xt_billmodul_define
	    for(int i=0;xt_bill_modul_define!=null&&i<xt_bill_modul_define.length;i+=10){
	        sql =" insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,id_table_col_name,modulid_table_col_name) values('"+newName+xt_bill_modul_define[i+3]+"'," 
	            +"'"+newName+"',"
	            +"'"+xt_bill_modul_define[i+2]+"',"
	            +"'"+xt_bill_modul_define[i+3]+"',"
	            +"'"+xt_bill_modul_define[i+4]+"',"
	            +"'"+xt_bill_modul_define[i+5]+"',"
	            +"'"+xt_bill_modul_define[i+6]+"',"
	            +"'"+xt_bill_modul_define[i+7]+"',"
	            +"'"+xt_bill_modul_define[i+8]+"',"
	            +"'"+xt_bill_modul_define[i+9]+"'"
	            +")"+lf;
	        
	        
	        sqlAcc+=sql;
	    }
	 
	    sqlAcc+=pageBean.buildExportSql();
	    
	    //准备modul脚本
	    String newModulId=pageBean.listId+"_Modul";
	    
	     sql="   delete  from xt_modul where id =  '"+newModulId+"'"+lf;
	    
	    
	    sqlAllDelete+=sql;
	    
	    sql="insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id)" 
	        +" values( '"+newModulId+"','"+request.getParameter("menu_name")+"','','"+QueryUtil.query("select link_addr from xt_modul where display_bill_id = '"+list_id+"' "
	        +" and link_addr not like '%print%' ")[0]+"','0','','"+pageBean.listId+"','1','3','')"+lf;
	    
	    
	    sqlAcc+=sql;
	    
	    
	    //xt_qxz_qx 脚本处理
	    String qxzId=pageBean.listId+"_listQxzQx";
	    
	     sql="delete from xt_qxz_qx where id = '"+qxzId+"' and qxz_id='admin' "+lf;
	    
	    
	    sqlAllDelete+=sql;
	         sql="insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"+qxzId+"','admin','"+newModulId+"','4')"+lf;
	    
	    
	    sqlAcc+=sql;
	    
	    
	    String menuId =request.getParameter("menu_id");
	    sql="delete from xt_menu_tree where id = '"+menuId+"'"+lf;
	    
	    
	    sqlAllDelete+=sql;
	    
	    
	    sql="insert into xt_menu_tree (id,name,modul_id) values('"+menuId+"','"+menu_name+"','"+newModulId+"')"+lf;
	    
	    
	    sqlAcc+=sql;
	    
	    SpecialDbScripts.deleteScriptByName(listTitle);
	    SpecialDbScripts.insertScript(listTitle,listTitle,sqlAllDelete,sqlAllDelete+sqlAcc);
	    SpecialDbScripts.runScriptsByName(listTitle);

	        } catch (Throwable thrown) {
	            throw rethrowUnchecked(thrown);
	        }
	    }

	    /**
	     * 复制业务表, 重新计算row_index-->插入语句
	     * 
	     * @param request
	     */
	    public static void saveTableDefineCopy(HttpServletRequest request) {
	        try {

	            String s = request.getParameter("table_name");
	            if (TextUtils.isBlank(s)) {
	                throw new Exception("被复制的表不存在");
	            }
	            //被复制的表的表名
	            String s3 = s.trim();
	            //被复制的表的tableDefine
	            TableDefine objectBkmxDefine = TableMetaHelper.getTableInfo(s3);
	            if (objectBkmxDefine == null || objectBkmxDefine.columns == null) {
	                throw new Exception("被复制的表不存在");
	            }
	            //新的表名
	            String s4 = request.getParameter("new_table_name");
	            if (TextUtils.isBlank(s4)) {
	                throw new Exception("新的英文名称不允许为空");
	            }
	            //新的表名
	            s4 = s4.trim();
	            //检查是否有重名
	            if(s3.equalsIgnoreCase(s4)){
	                throw new Exception("复制的表不允许同被复制的表重名");
	            }
	            //新的名称
	            String displayName;
	            if (TextUtils.isBlank(displayName = request.getParameter("new_display_name"))) {
	                throw new Exception("新的中文名称不允许为空");
	            }
	            
	            
	            TableDefine newTab=objectBkmxDefine.copy();
	            String newTabName=s4;
	            String newDisplayName = displayName;
	            newTab.tableName=newTabName;
	            newTab.displayName=newDisplayName;

	            String insertStatement = "";
	            String[] removeList;
	            ArrayList<String> lis;
	            

	            //高级设置,选择要添加的字段
	            String selectadvancesearch[] = request.getParameterValues("selectadvancesearch");  
	            if(selectadvancesearch==null||selectadvancesearch.length<=0){
	                throw new Exception("业务表项目不允许为空");
	            }
	            {
	                lis=new ArrayList<String>();
	                for (int i = 0;selectadvancesearch != null && i < selectadvancesearch.length; i++) {
	                    lis.add(selectadvancesearch[i]);
	                }

	                String rowIndex2M="select table_name from xt_tables where table_name = '"+newTab.tableName+"' ";
	            String[] exists_result = QueryUtil.query(rowIndex2M);

	            if(exists_result!=null&&exists_result.length>0&&!TextUtils.isBlank(exists_result[0])){
	                //计算新的row_index 到tableDefine2
	                String rowIndex2M2="select max(row_index) from xt_tables_define where table_name = '"+newTab.tableName+"'";
	                String []rowIndexReult=QueryUtil.query(rowIndex2M2);
	                int max=TextUtils.parseIntSafe(rowIndexReult[0]);
	                for(int i=0;i<newTab.columns.size();++i){
	                    ((TableDefine2)newTab.columns.get(i)).rowIndex=Integer.toString(max+TextUtils.parseIntSafe(((TableDefine2)newTab.columns.get(i)).rowIndex));
	                }
	            }else{
	                //创建该新的表到表元素定义
	                insertStatement+=newTab.buildInsertScript();
	            }
	                for(int i=0;i<newTab.columns.size();++i){
	                    TableDefine2 item=(TableDefine2)newTab.columns.get(i);
	                    if(lis.contains(item.id)){
	                        //防止重复的id，统一保证为表名+字段名
	                        item.id=newTab.tableName+item.columnName;
	                        item.tableName=newTabName;
	                        insertStatement+=item.toInsertSql();
	                    }
	                }
	            }

	            removeList = TextUtils.splitTrimmed(insertStatement,"\r\n");       
	            UpdateUtil.executeBatch(removeList);
	            TableMetaHelper.clearCache();

	        } catch (Throwable thrown) {
	            throw rethrowUnchecked(thrown);
	        }
	    }

	    public static void XtBusinessSpecialDBScriptExecuteAll(HttpServletRequest r){
	        SpecialDbScripts.runAllScripts();
	    }
	    
		public static String getSpecialBusinessTreatTemplate(HttpServletRequest request) {
			String checkstr = "#FFCCCC";
			String tempStr,modulId;
			if ((modulId=request.getParameter("modul_id")).equalsIgnoreCase("independModulAttatch_Mod")) {
				String retdate = "";
				String lf="\r\n";
				tempStr = "      <table width=\"100%\" border=\"1\" id=\"type1\" style=\"display:" +
				"'';" +
				"\">"+lf+
				"              <tr>"+lf+
				"\t\t\t\t<td colspan=3    class='list_search_title_td'>"+lf+
				"\t\t\t\t  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;菜单模块挂接"+lf+
				"                  </div>"+lf+
				"\t\t\t\t</td>"+lf+
				"              </tr>"+lf+
				"        <tr>"+lf+
				"          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">"+lf+
				"        <tr bgcolor=\""+checkstr+"\">"+lf+
				"          <td   class='list_search_title_td'  align=\"center\" >模块英文名称： "+lf+
				"<input name=\"modul_ename\"  size=40  type=\"text\"  value=\"\"  regName =\"模块英文名称\"  reg = \"_r_\"  class=\"input_required\"> <span style=\"color:red;\">&nbsp;*</span></td>"+lf+
				"        </tr>"+lf+
				"        <tr bgcolor=\""+checkstr+"\">"+lf+
				"          <td   class='list_search_title_td'  align=\"center\" >模块中文名称： "+lf+
				"<input name=\"modul_cname\"  size=40  type=\"text\"  value=\"\"  regName =\"模块中文名称\"  reg = \"_r_\"  class=\"input_required\"> <span style=\"color:red;\">&nbsp;*</span></td>"+lf+
				"        </tr>"+lf+
				"        <tr bgcolor=\""+checkstr+"\">"+lf+
				"          <td   class='list_search_title_td'  align=\"center\" >连接JSP页面(/emadmin/jsp/common/xxx.jsp)： "+lf+
				"<input name=\"link_addr\"  size=40  type=\"text\"  value=\"\"  regName =\"连接JSP页面\"  reg = \"_r_\"  class=\"input_required\"> <span style=\"color:red;\">&nbsp;*</span></td>"+lf+
				"        </tr>"+lf+
				"        <tr bgcolor=\""+checkstr+"\">"+lf+
				"          <td   class='list_search_title_td'  align=\"center\" >菜单编号： "+lf+
				"<input name=\"menu_id\"  size=40  type=\"text\"  value=\"\"  regName =\"菜单编号\"  reg = \"_r_\"  class=\"input_required\"> <span style=\"color:red;\">&nbsp;*</span></td>"+lf+
				"        </tr>"+lf+
				"          </table></td>"+lf+
				"        </tr>"+lf+
				"      </table>"+lf+
				"<input name=\"modul_id\" value=\""+request.getParameter("modul_id")+"\" type=hidden readonly>\r\n";
				retdate = tempStr;
				return (retdate);
				}else if (modulId.equalsIgnoreCase("billmodulattach_modul")) {  //关联业务模块
					return (ModuleBillBinder.renderBindingForm(request));
				}
					return ("");
				}
				public static String getModulAttatchBill(HttpServletRequest request) {  //关联业务模块
						return (ModuleBillBinder.renderBindingForm(request));
					}
			
			public static void modulAttatchBillExec(HttpServletRequest r){
				ModuleBillBinder.saveBinding(r);
			}

			public static void specialBusinessTreatExec(HttpServletRequest request){
			  try {
				String modulId;
				if((modulId=request.getParameter("modul_id")).equalsIgnoreCase("independModulAttatch_Mod")){
					String modul_ename,modul_cname,link_addr,menu_id;
					if(TextUtils.isBlank(modul_ename=request.getParameter("modul_ename"))||
						TextUtils.isBlank(modul_cname=request.getParameter("modul_cname"))||
						TextUtils.isBlank(link_addr=request.getParameter("link_addr"))||
						TextUtils.isBlank(menu_id = request.getParameter("menu_id"))){
						throw new Exception("录入的信息不全！");
					}else{
						MenuBuilder.checkMenuCode(menu_id);
					}
					String list_id=modul_ename+"_Mod";
					String list_title="菜单模块<"+modul_cname+">注册";
					
					String sql;
					//删除脚本汇总
					String sqlDel="";
					//添加脚本汇总
					String sqlAcc="";
					String seqId;
					String lf="\r\n";
					//菜单类
					//判断菜单
					String []modulTypeList=QueryUtil.query("select id from xt_modul_type where name = '"+modul_cname+"'");
					if(modulTypeList!=null&&modulTypeList.length>0){
						seqId=modulTypeList[0];
					}else{
						seqId=TextUtils.nextSequenceId();				
						sql="delete xt_modul_type where id = '"+seqId+"'"+lf;
						sqlDel+=sql;
						sql="insert into xt_modul_type ( id,name,sfksq,sfkgcd,code_order) values( '"+seqId+"','"+modul_cname+"','1','1','9999')"+lf;
						sqlAcc+=sql;
						
					}
					//删除/生成模块脚本
					sql="delete xt_modul where id = '"+list_id+"'"+lf;
					sqlDel+=sql;
					sql="insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id)"
						+" values( '"+list_id+"','"+modul_cname+"','','"+link_addr+"','','','','','"+seqId+"','')"+lf;
					sqlAcc+=sql;
					sql="delete xt_qxz_qx where id = '"+list_id+"_admin' and qxz_id='admin' "+lf;
					sqlDel+=sql;
					sql="insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"+list_id+"_admin','admin','"+list_id+"','4')"+lf;
					sqlAcc+=sql;
					
					sql="delete xt_menu_tree where id = '"+menu_id+"'"+lf;
					sqlDel+=sql;
					sql="insert into xt_menu_tree (id,name,modul_id) values('"+menu_id+"','"+modul_cname+"','"+list_id+"')"+lf;
					sqlAcc+=sql;
					
					
					
					seqId=SpecialDbScripts.insertScript(list_title,list_title,sqlDel,sqlDel+sqlAcc);
					//执行一下
					SpecialDbScripts.runScriptsById(seqId);
				}else if (modulId.equalsIgnoreCase("billmodulattach_modul")) {
					ModuleBillBinder.saveBinding(request);
				}
			  } catch (Throwable thrown) {
				throw rethrowUnchecked(thrown);
			  }
			}
    public static void XtBusinessSpecialDBScriptExecute(HttpServletRequest request) {
        try {
            String modul_id = request.getParameter("modul_id");
            if (modul_id.equalsIgnoreCase("specalbussinessexecute_modul")) {
                String id = request.getParameter("id");
                if (TextUtils.isBlank(id))
                    throw new Exception("没有需要执行的业务脚本！");
                SpecialDbScripts.runScriptsById(id);
            } else if (modul_id.equalsIgnoreCase("billsavepermanent_modul")) {
                String id = request.getParameter("id");
                if (TextUtils.isBlank(id))
                    throw new Exception("没有相关的表单ID");
                // quote-escaped for use inside SQL string literals
                String billid = id.replace("'", "''");
                String names_sql = "select modul_name +'('+ bill_name +')' +'模板'  from view_bill_manage  where id = '" + billid + "' ";
                String[] names = QueryUtil.query(names_sql);
                if (names == null || names.length <= 0) {
                    return;
                }
                String savetitle = names[0];
                String sql = "select bill_template from xt_bills where id = '" + billid + "'";
                String[] templates = QueryUtil.query(sql);
                String temp_sql = "";
                if (templates == null || templates.length <= 0) {
                    return;
                }
                String template = templates[0];
                temp_sql = "update  xt_bills set bill_template ='" + TextUtils.escapeSingleQuote(template) + "' where id = '"
                        + billid + "'";
                SpecialDbScripts.deleteScriptByName(savetitle);
                SpecialDbScripts.insertScript(savetitle, savetitle, "", temp_sql);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static String getExcelDefineSet(HttpServletRequest request) {
        return ExcelImporter.buildColumnTableHtml(request);
    }

    public static void saveExcelDefineSet(HttpServletRequest request) {
        ExcelImporter.createCustomBusiness(request);
    }

    public static void getBatchTableDefineScriptOuputBySql(String sql) {
        String[] result = QueryUtil.query(sql);
        String desScript = "";
        String n = "\r\n";
        for (int i = 0; i < result.length; i++) {
            desScript = desScript + TableCopyHelper.buildCopyScript(result[i]) + n;
        }

        String script_title = "表批量导出依据批量sql";
        SpecialDbScripts.deleteScriptByName(script_title);
        SpecialDbScripts.insertScript(script_title, script_title, "", desScript);   
    }

    public static void XtBusinessSpecialDBScriptDelete(HttpServletRequest request) {
        String id = request.getParameter("id");
        if (TextUtils.isBlank(id))
            return;
        String sql = "select del_script from xt_business_special_db_script  where id = '" + id.replace("'", "''") + "'";
        String[] dels = QueryUtil.query(sql);
        if (dels == null || dels.length <= 0)
            return;
        if (TextUtils.isBlank(dels[0]))
            return;
        String delsql = dels[0];
        UpdateUtil.executeUpdate(delsql);
    }

    public static String getTableDefineScriptOuput(HttpServletRequest request) {
        try {
            String id = request.getParameter("id");
            if (TextUtils.isBlank(id))
                throw new Exception("被导出的表不存在");
            String table = id.trim();
            String desScript = TableCopyHelper.buildCopyScript(table);
            return desScript;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @SneakyThrows
    public static void saveSpecialUpdate(HttpServletRequest request) {
        BillFormBuilder.createBill(request);
    }

    public static String getAllBusinessTemplate(HttpServletRequest request) {
        return SmsService.buildSearchResult(request);
    }

    public static String getPopControlParameter(HttpServletRequest request) {
        return PopupHelper.buildExtraParams(request);
    }

    public static String billActionUpdate(HttpServletRequest request) {
        return QueryItem.deleteAndSaveBill(request);
    }

    public static void doSingleDsWarn(String id) {
        WarnDefine define = WarnDefineCache.getDefineById(id);
        if (define != null)
            define.generateWarnResults("4", "");
    }

    public static void doAllDsWarn() {
        WarnHelper.resetWarnStatus();
    }

    public static void cleanNMonthAgoWarnResult(String count) {
        try {
            if (TextUtils.isBlank(count))
                throw new Exception("月份信息没有录入!");
            WarnHelper.deleteExpiredWarnResults(TextUtils.parseIntSafe(count));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static String billDMBTYPEActionUpdate(HttpServletRequest request) {
        if (!ListOrderItem.checkTemplateFields(request))
            return "error103";
        String template = request.getParameter("template");
        String id = request.getParameter("lfbaseprimarykey");
        String paremtTemp = "";
        String query = "select template,group_name from xt_option_group where id = '"
                + String.valueOf(id).replace("'", "''") + "'";
        String[] result = QueryUtil.query(query);
        boolean tag = false;
        String group_name = "";
        if (result != null && result.length == 2) {
            String[] temps = TextUtils.splitTrimmed(result[0], ",");
            if (temps.length < 2 && temps[0].equalsIgnoreCase("0"))
                tag = false;
            else {
                paremtTemp = result[0];
                group_name = result[1];
                // a longer template is only accepted when the group's option source is unreferenced
                tag = (template.length() <= paremtTemp.length()
                        || OptionSourceService.findSourceByName(group_name).isUnreferenced())
                        && template.regionMatches(true, 0, paremtTemp, 0, paremtTemp.length());
            }
        }
        if (!tag)
            return "error104";
        return QueryItem.deleteAndSaveBill(request);
    }

    public static String getListTemplate(HttpServletRequest request) {
        HttpServletRequest request2 = request;
        String res = "";
        String modul_id = ModulRegistry.getModulTarget(request2);
        String n = "\r\n";
        ListPageBuilder define = ListDefineCache.getDefineCopy(modul_id);
        ModulRecord model = ModulRegistry.getModul(request2.getParameter("modul_id"));
        String baseKey = "";
        if (model != null)
            baseKey = model.returnAddress;
        define.init("", "", baseKey, request2.getParameter("modul_id"), request);

        if (!PermissionChecker.cacheEnabled)
            return "";
        String list = define.renderList(request2);
        String searcher = define.buildSearchBar(request2);
        res += " <table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" + n;
        res += "<form name=\"form1\" action=\"list.jsp\" method=\"get\">" + n;
        res += "  <tr>" + n;
        res += "    <td>" + n;
        res += searcher + n;
        res += "\t</td>" + n;
        res += "  </tr>" + "<input type=\"hidden\" name=\"modul_id\" value=\" " + request2.getParameter("modul_id") + "\">" + n;
        res += "</form> " + n;
        res += "  <tr>" + n;
        res += "    <td height=\"5\"></td>" + n;
        res += "  </tr>" + n;
        res += "  <tr>" + n;
        res += "    <td>" + n;
        res += list + n;
        res += "\t</td>" + n;
        res += "  </tr>" + n;
        res += "</table>" + n;
        res += "" + n;
        return res;
    }

    public static String[] getListResult(HttpServletRequest request) {
        HttpServletRequest request2 = request;
        String[] res = new String[5];

        String modul_id = ModulRegistry.getModulTarget(request2);
        ListPageBuilder define = ListDefineCache.getDefineCopy(modul_id);
        String isbatch = define.displayMode;
        if (!isbatch.equalsIgnoreCase("batch")) {
            request2.getSession().setAttribute("listUrl", request2.getRequestURI());
            request2.getSession().setAttribute("listParamters", TextUtils.serializeParamMap(request2.getParameterMap()));
        }
        ModulRecord model = ModulRegistry.getModul(request2.getParameter("modul_id"));
        String baseKey = "";
        if (model != null)
            baseKey = model.returnAddress;
        define.init("", "", baseKey, request2.getParameter("modul_id"), request);
        String list = define.renderList(request2);
        String searcher = define.buildSearchBar(request2);
        String buttons = define.buildButtons(request2);

        res[1] = list;
        res[0] = searcher;
        res[2] = buttons;
        res[3] = define.extraHtml;
        res[4] = define.buildReportTitle(request);
        return res;
    }

    public static String getSelectContent(HttpServletRequest request) {
        String res = "";
        String value = request.getParameter("controlvalue");
        String oSourceId = request.getParameter("optionsourceid");
        String targetCol = request.getParameter("controltablecol");
        String[] optioncontent = OptionSourceService.searchOptions(oSourceId, request, targetCol, value,
                request.getParameter("controltype"));
        StringBuilder sb = new StringBuilder();
        sb.append("      <option value=''>请选择</option>");
        for (int i = 0; optioncontent != null && optioncontent.length > 0 && i < optioncontent.length; i = i + 2) {
            sb.append("      <option value=" + optioncontent[i]);
            sb.append(">" + optioncontent[i + 1] + "</option>");
        }
        res += sb.toString();
        return res;
    }

    public static String getBillRelateTemplate(HttpServletRequest request) {
        try {
            HttpServletRequest request2 = request;
            String n = "\r\n";
            String res = "";
            String table = request2.getParameter("table");
            String id = request2.getParameter("id");
            if (TextUtils.isBlank(table) || TextUtils.isBlank(id))
                throw new Exception("查找单据树当前单据的业务表名称或主键值不存在!");
            TableDefine table_info = TableMetaHelper.getTableInfo(table);
            if (table_info == null)
                throw new Exception("查找单据树当前单据的业务表在表定义中不存在!");

            String sql = "  select '" + table + "' table_name , " + table_info.nameCol + " name_col_value,id pk_value,";
            boolean hasCzbm = table_info.operateFlag.equalsIgnoreCase("1");
            if (hasCzbm)
                sql += " czbm,cz_id, ";
            else
                sql += " '' czbm,'' cz_id, ";
            sql += "'' zy ,'0'  from " + table + " where id = '" + id.replace("'", "''") + "'";
            String[] nodes = QueryUtil.query(sql);
            BillTreeNode root = new BillTreeNode();
            root.load(nodes);

            res += "<table width='100%'  border='0' cellpadding='0' cellspacing='0'>";
            res += "<tr><td  class='x_import_kh_left' style='vertical-align: bottom;'>";
            res += "&nbsp;&nbsp;&nbsp;&nbsp;<span class='index1_font' >";
            res += root.displayPath + "<font color=red>" + root.nameColumn + "</font>相关单据</span></td>";
            res += "<td  class='x_import_kh_right'>&nbsp;</td></tr></table>";

            res += "<table class='x_list_result_table' cellspacing='0' align='center' >" + n;

            ArrayList<BillTreeNode> children = root.buildTree();
            int count = children.size();
            res += "      <tr>" + n;
            res += "          <td class='x_list_result_title_td'>" + "操作" + "</td>" + n;
            res += "          <td class='x_list_result_title_td'>" + "行号" + "</td>" + n;
            res += "          <td class='x_list_result_title_td'>" + "单据名称" + "</td>" + n;
            res += "          <td class='x_list_result_title_td'>" + "标识" + "</td>" + n;
            res += "      </tr>" + n;

            for (int i = 0; i < children.size(); i++) {
                BillTreeNode node = children.get(i);
                String modulKeyId = node.tableName + "_detailModul";
                String pkValue = node.pkColumn;
                String number = "" + node.displayPath;
                String name = "" + node.nameColumn;
                res += "      <tr>" + n;
                res += "          <td class='x_relate_list_result_td'  nowrap><a href='/emadmin/jsp/common/detail.jsp?modul_id=" + modulKeyId + "&id=" + pkValue + "' class=\"x_button_link\">详情</a>&nbsp;&nbsp;</td>" + n;
                String rowNumber = Integer.toString(i + 1);
                BillTreeNode oldNode = root;
                // highlight the row of the bill the tree was opened from
                if (node.tableName.equalsIgnoreCase(oldNode.tableName) && node.pkColumn.equalsIgnoreCase(oldNode.pkColumn)) {
                    rowNumber = "<font color=blue><Strong> " + rowNumber + " </Strong></font>";
                    number = "<font color=blue><Strong> " + number + " </Strong></font>";
                    name = "<font color=blue><Strong> " + name + " </Strong></font>";
                }
                res += "          <td class='x_relate_list_result_td' align='center'   nowrap>" + rowNumber + "</td>" + n;
                res += "          <td class='x_relate_list_result_td' >" + number + "</td>" + n;
                res += "          <td class='x_relate_list_result_td' >" + name + "</td>" + n;
                res += "      </tr>" + n;
            }
            res += "</table>" + n;
            res += "      <div class='x_relate_relate_list_sum_div'>" + "合计: " + Integer.toString(count) + " 条记录" + "</div>" + n;
            return res;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static String[] getBatchListResult(HttpServletRequest request) {
        HttpServletRequest request2 = request;
        String[] res = new String[2];
        String modul_id = ModulRegistry.getModulTarget(request2);
        UserRecord batchBill = BatchBillCache.getBatchBill(modul_id);
        ListPageBuilder define = ListDefineCache.getDefineCopy(batchBill.account);
        define.listTitle = batchBill.password;
        define.defaultFilter = batchBill.remark;
        define.showHeaderButtons = false;
        ModulRecord model = ModulRegistry.getModul(request2.getParameter("modul_id"));
        String baseKey = "";
        if (model != null)
            baseKey = model.returnAddress;
        define.init("batch", "", baseKey, request2.getParameter("modul_id"), request);
        String list = define.renderList(request2);
        String searcher = define.buildSearchBar(request2);
        res[1] = list;
        res[0] = searcher;
        return res;
    }

    public static void batchSave(HttpServletRequest request) {
        try {
            String modul_id = ModulRegistry.getModulTarget(request);
            UserRecord batchBill = BatchBillCache.getBatchBill(modul_id);
            ListPageBuilder define = ListDefineCache.getDefineCopy(batchBill.account);

            String id = define.keyColumnName;
            if (TextUtils.isBlank(id))
                return;
            String table = define.tableNames[0];
            if (TextUtils.isBlank(table))
                return;
            if(TextUtils.isBlank(request.getParameter("bach_list_select_items")))
                return;
            String ids = "";
            ArrayList<String> idsList = new ArrayList<>();
            String bachIds = request.getParameter("bach_list_select_items");
            String[] bachIdsTemp = bachIds.split(",");
            for (int i = 0; i < bachIdsTemp.length; i++) {
                String currId = bachIdsTemp[i];
                if (TextUtils.isBlank(currId))
                    continue;
                String idquery = "select id from " + table + " where " + id + "=\'" + currId.replace("'", "''") + "\'";

                if (!TextUtils.isBlank(batchBill.remark))
                    idquery += " and " + batchBill.remark;
                String[] idResult = QueryUtil.query(idquery);
                if (idResult.length != 0)
                    idsList.add(bachIdsTemp[i]);
            }
            Collections.sort(idsList);
            if (batchBill.ip.indexOf("\'1\'") > 0) {
                for (int i = 0; i < idsList.size(); i++) {
                    ids += ",\'" + idsList.get(i).replace("'", "''") + "\'";
                }
            } else {
                for (int i = idsList.size() - 1; i >= 0; i--) {
                    ids += ",\'" + idsList.get(i).replace("'", "''") + "\'";
                }
            }
            if (TextUtils.isBlank(ids))
                return;
            ids = ids.substring(1);// 去掉首部的“，”
            String sql = batchBill.ip;
            String tablePlace = "[table_name]";
            int index = sql.indexOf(tablePlace);
            if (index < 3)
                return;
            sql = sql.substring(0, index) + table + sql.substring(index + tablePlace.length());
            LoginUser userInfo = new LoginUser();
            String[] userStrings = (String[]) request.getSession().getAttribute("userInfo");
            userInfo.loadFrom(userStrings);
            String userID = "[userid]";
            index = sql.indexOf(userID);
            if (index > 0) {
                sql = sql.substring(0, index) + userInfo.userId + sql.substring(index + userID.length());
            }
            String getDate = "[getdate]";
            String date = TextUtils.today();
            index = sql.indexOf(getDate);
            if (index > 0) {
                sql = sql.substring(0, index) + date + sql.substring(index + getDate.length());
            }
            String bmid = "[bmid]";
            index = sql.indexOf(bmid);
            if (index > 0) {
                sql = sql.substring(0, index) + userInfo.allowedIp + sql.substring(index + bmid.length());
            }
            String whereSql = "";
            if (!TextUtils.isBlank(batchBill.remark)) {
                whereSql = sql + " where " + batchBill.remark + " and ";
            } else
                whereSql = sql + " where ";
            String[] execSql = TextUtils.splitTrimmed(ids, ",");
            int failCount = 0;
            String failMessge = "";
            int total = execSql.length;
            for (int i = 0; execSql != null && i < execSql.length; i++) {
                if (TextUtils.isBlank(execSql[i]))
                    continue;
                try {

                    sql = whereSql.replaceAll("\\[id\\]", execSql[i]);
                    sql += id + "=" + execSql[i];
                    if (batchBill.id.endsWith("_psc"))
                        sql += FilterSchemeEntry.buildDeleteSql(table, execSql[i]);
                    ProcessBar.setCurrentProcess((i + 1) * 100 / total + "%");
                    ProcessBar.SetMessage((i + 1) * 100 / total + "%", "系统正在处理第" + (i + 1) + "条记录，请稍候...");
                    UpdateUtil.executeUpdate(sql);
                    ProcessBar.SetMessage((i + 1) * 100 / total + "%", "第" + (i + 1) + "条记录处理成功，请稍候...");
                } catch (Exception e) {
                    failMessge += e.getMessage() + ";<br> \r\n";
                    failCount++;
                    if (Api.getDebugStatus())
                        e.printStackTrace();
                }
            }
            ProcessBar.Clear();
            if (!TextUtils.isBlank(failMessge))
                throw new Exception("共有" + Integer.toString(failCount) + " 条未执行成功！<br>\r\n"
                        + " 以下为未执行成功的提示信息：<br>\r\n" + failMessge);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static String getbatchIds(HttpServletRequest request) {
        HttpServletRequest request2 = request;
        String res = ",";
        String ids = request2.getParameter("bach_list_select_items");
        if(TextUtils.isBlank(ids) || ids.equalsIgnoreCase(",")) return res;
        String[] idsList = ids.split(",");
        for (int i = 0; i < idsList.length; i++) {
            if (TextUtils.isBlank(idsList[i]))
                continue;
            else
                res = res + idsList[i] + ",";
        }
        return res;
    }


    /**
     * 把选中的客户移交给新的业务员及部门
     */
    public static void saveKhYj(HttpServletRequest request){

        try {

            String ids = request.getParameter("ids");

            String ywyId = request.getParameter("ywy_id");  //移交接收人

            String ywbmId = request.getParameter("ywbm_id");

            if(TextUtils.isBlank(ids)||ids.length() == 1){

                throw new Exception("你没有选择需要移交的客户!");

            }



            if(TextUtils.isBlank(ywyId)){

                throw new Exception("你没有选择接收人!");

            }



            String sql = "update kh_da set ywy_id='"+ ywyId +"',ywbm_id='"+ ywbmId +"',ywy_mc=(select name from xt_yh where id='"+ ywyId +"'),ywbm_mc=(select name from xt_bm where id='"+ ywbmId +"')";

            sql += " where  ";


            sql += " '"+ ids +"' like '%,'+ id +',%'";




            sql += " update kh_da_lxr set ywy_id='"+ ywyId +"',ywbm_id='"+ ywbmId +"',ywy_mc=(select name from xt_yh where id='"+ ywyId +"'),ywbm_mc=(select name from xt_bm where id='"+ ywbmId +"')";

            sql += " where  ";


            sql += " '"+ ids +"' like '%,'+ kh_id +',%'";



            sql += " update kh_da_lxjl set ywy_id='"+ ywyId +"',ywbm_id='"+ ywbmId +"',ywy_mc=(select name from xt_yh where id='"+ ywyId +"'),ywbm_mc=(select name from xt_bm where id='"+ ywbmId +"')";

            sql += " where  ";


            sql += " '"+ ids +"' like '%,'+ kh_id +',%'";





           UpdateUtil.executeUpdate(sql);

        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }

    }

    /**
     * 保存清单默认的项目值到数据库
     */
    public static void saveListDefaultItems(HttpServletRequest request){

        /**
         * 参数
         *   id  清单标识
         *   selectitem 多个值(如aa,bb)
         */

        /**
         * 执行步骤
         *   1、拼装string，到数据库的xt_list表
         *   2、先删表 然后在加
         */

        try {

            String id = request.getParameter("id");

            String[] contents = request.getParameterValues("selectitem");

            if(contents == null || contents.length == 0){

                throw new Exception("你没有选择默认项目!");

            }

            String value = "";

            for(int i = 0;i < contents.length; i++){

                value += "," + contents[i];

            }

            value = value.substring(1);

            String sql = "select list_title from xt_list where id = '"+ id +"'";
            String[] xxbtdatas = QueryUtil.query(sql);

            String xxbt = "";
            if(xxbtdatas.length == 1){
                xxbt = xxbtdatas[0] + "[系统默认值设置]";
            }


            sql = "update xt_list set default_items = '"+ value +"' where id = '"+ id +"'";

           /**
            * 把sql脚本写入数据库，由脚本去执行sql
            */
            SpecialDbScripts.deleteScriptByName(id+"_default_set");
            SpecialDbScripts.insertScript(id+"_default_set",xxbt,"",sql);
            SpecialDbScripts.runScriptsByName(id+"_default_set");

        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }

    }



    /**
     * 保存清单模块，系统限制条件到数据库
     */
    public static void saveListSystemFilter(HttpServletRequest request){

        /**
         * 参数
         *   id  清单标识
         *   modul_id 模块标识号码
         *   xxbt  系统限制条件的主题
         *   default_filter 系统限制条件 (例如 cw_item.item_code='1006'  and  cw_item.bill_class='106')
         */

        /**
         * 执行步骤
         *
         *   1、把限制条件拼到清单的sql上，校验是否合法
         *   2、拼装sql，并保存到数据库xt_list_filter_item 表
         *
         */

        try {

            String id = request.getParameter("id");

            ListPageBuilder listPage = ListDefineCache.getDefineCopy(id);

            String modulId = request.getParameter("modul_id");

            ModulRecord modulRecord = ModulRegistry.getModul(modulId);

            String returnAddress = "";
            if(modulRecord != null){
                returnAddress = modulRecord.returnAddress;
            }

            listPage.init("","",returnAddress,modulId,request);


            String xxbt = request.getParameter("xxbt");  //限制的条件的主题


            String defaultFilter = request.getParameter("default_filter");//限制的条件的值

            boolean error = false;
            // 汇总笔数列只在分组时有意义，校验时同列表一样去掉
            for (int i = listPage.columns.size() - 1; i >= 0; i--)
                if (listPage.columns.get(i).tableColName.equals("count_row"))
                    listPage.columns.remove(i);
            String sqlCur = ListSqlBuilder.buildListSql(listPage,request,true);
            // 去掉order子句后再拼上限制条件
            int oi = sqlCur.lastIndexOf("order by");
            String sqlTemp = sqlCur.substring(0,oi);
            sqlTemp = sqlTemp + " and "+defaultFilter;

            try{
                QueryUtil.queryChecked(sqlTemp);

            }catch(Exception ee){

               error = true;
            }

             if(error){

                 throw new Exception("你录入的筛选条件不合法！");

              }


            CodeConverter cc = new CodeConverter();

            String fieldPopupItemName = id + cc.convert(xxbt); //生成的item_name(标识用)

            String tempId = id + "_xtxt_" + fieldPopupItemName;



            String rowIndex = "100000";


             /**
             * 把sql脚本写入数据库，由脚本去执行sql
             */

            String deleteSql = " delete xt_list_filter_item where id = '"+ tempId +"' \r\n";
            String sql = deleteSql;
            sql += "insert xt_list_filter_item(id,list_id,row_index,item_name,table_name,";
            sql += " table_col_name,item_title,item_date_format,";
            sql += " item_popup_item_name,item_popup_value_index,";
            sql += " item_option_id,item_popup_id,default_filter)";
            sql += "values('"+ tempId +"','"+ id +"','"+ rowIndex +"','"+ fieldPopupItemName +"','table_name','table_col_name','"+ xxbt +"','1','','','','','"+ TextUtils.escapeSingleQuote(defaultFilter) +"')";

            SpecialDbScripts.deleteScriptByName(tempId+xxbt);
            SpecialDbScripts.insertScript(tempId+xxbt,tempId+xxbt,deleteSql,sql);
            SpecialDbScripts.runScriptsByName(tempId+xxbt);

        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }

    }



    /**
     * 模块的默认筛选菜单
     */
    public static String getListDefaultItems(HttpServletRequest request){


        String id = request.getParameter("id");

        ListPageBuilder listPage = ListDefineCache.getDefineCopy(id);


        String sql = "select default_items from xt_list where id = '"+ id +"'";


        String[] datas = QueryUtil.query(sql);

        String[] selectValues = new String[0];

        if(datas.length == 1){

            selectValues = TextUtils.splitTrimmed(datas[0],",");

        }

        String rstStr = listPage.buildAdvanceSelect(selectValues);


        return rstStr;

    }

    /**
     * 保存统计清单默认的项目值到数据库
     */
    public static void saveCountDefaultItems(HttpServletRequest request){

        /**
         * 参数
         *   id  统计清单标识
         *   selectheadgroup 多个值(如aa,bb)
         *   selecttarget
         *   selectleftgroup

         */

        /**
         * 执行步骤
         *   1、拼装string，到数据库的xt_count表
         *   2、先删表 然后在加
         */

        try {

            String id = request.getParameter("id");

            String defaultHeadGroup = request.getParameter("selectheadgroup");

            String[] defaultTargetIds = request.getParameterValues("selecttarget");

            String[] defaultLeftGroups = request.getParameterValues("selectleftgroup");

            if(TextUtils.isBlank(defaultHeadGroup)){

                defaultHeadGroup = "";

            }


            if(defaultTargetIds == null || defaultTargetIds.length == 0){

                throw new Exception("统计指标不可以为空!");

            }


            if(defaultLeftGroups == null || defaultLeftGroups.length == 0){

                throw new Exception("左侧的统计项目不可以为空!");

            }



            String targetValue = TextUtils.joinWithSeparator(defaultTargetIds,",");
            String headGroupValue = defaultHeadGroup;
            String leftGroupValue = TextUtils.joinWithSeparator(defaultLeftGroups,",");



            String sql = "select count_title from xt_count where id = '"+ id +"'";
            String[] xxbtdatas = QueryUtil.query(sql);

            String xxbt = "";
            if(xxbtdatas.length == 1){
                xxbt = xxbtdatas[0] + "[系统默认值设置]";
            }


            sql = "update xt_count set default_target_ids='"+ targetValue +"',default_head_group='"+ headGroupValue +"',default_left_groups='"+ leftGroupValue +"'  where id = '"+ id +"'";

           /**
            * 把sql脚本写入数据库，由脚本去执行sql
            */
            SpecialDbScripts.deleteScriptByName(id+"_default_set");
            SpecialDbScripts.insertScript(id+"_default_set",xxbt,"",sql);
            SpecialDbScripts.runScriptsByName(id+"_default_set");

        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }

    }

    /**
     * 统计清单，默认筛选返回函数
     */
    public static String getCountDefaultItems(HttpServletRequest request){


        String id = request.getParameter("id");

        CountConfig countConfig = CountCache.getCountForRequest(id, request);

        countConfig.selectedHeadGroup = countConfig.defaultHeadGroup;
        countConfig.selectedLeftGroups = countConfig.defaultLeftGroups;
        countConfig.selectedTargetIds = countConfig.defaultTargetIds;


        String rstStr = CountPageRenderer.buildSelectorHtml(countConfig);


        return rstStr;

    }


     /**
     * 在仓库月结时执行的存储过程
     *
     */
    public static void execSpForCkMonthEndTreat(HttpServletRequest request) {


        String ywbm_id = request.getParameter("id");

        String sql = "{call ck_YMCL '"+ ywbm_id +"' }" ; //存储过程的sql语句

        ProcedureUtil.execute2(sql);

    }

    /**
     * 在仓库反月结时执行的存储过程
     *
     */
    public static void execSpForCkQxMonthEndTreat(HttpServletRequest request) {


        String ywbm_id = request.getParameter("id");

        String sql = "{call ck_QXYMCL '"+ ywbm_id +"' }" ; //存储过程的sql语句

        ProcedureUtil.execute2(sql);

    }

    /**
     * 总月结：仓库月结+成本扫描+系统月结
     *
     */
    public static void MonthTransfer(HttpServletRequest request) {

         //仓库月结存储过程
         String sql1 = "exec ck_YMCL ";
         String sql2 = "exec scan_cb ";
         String sql3 = "exec ck_db_cb ";
         String sql4 = "exec XTYJ";

        String sql = sql1 + sql2 +sql3 + sql4; //存储过程的sql语句

        UpdateUtil.executeUpdate(sql);

    }

      /**
     * 总反月结
     *
     */
    public static void ConcelMonthTransfer(HttpServletRequest request) {

        String sql = "{call XTQXYJ }";    //系统反月结存储过程
        ProcedureUtil.execute2(sql);

    }

    public static String getListModulOfCountList(HttpServletRequest request) {
        return CountPageRenderer.findModuleId(request);
    }

    public static String getCountListToNormalListUrl(HttpServletRequest request) {
        return CountPageRenderer.buildOutFilterUrl(request);
    }

    public static String[] getCountResult(HttpServletRequest request, HttpServletResponse response) {
        return CountPageRenderer.buildCountPage(request, response);

    }

    public static String getPrintListIndexResult(HttpServletRequest request) {

        String defaultStr = "";

        String lineChars = "\r\n";


        String modulId = request.getParameter("modul_id");
        String tempSqlId = request.getParameter("tempSqlId");
        String _mainCN = request.getParameter("_mainCN");
        String _mainID = request.getParameter("_mainID");
        String is_group = request.getParameter("is_group");


        defaultStr += "   <table cellspacing=\"0\" class=\"x_list_export_result_table\"> "+lineChars;
        defaultStr += "   \t\t<tr>"+lineChars;
        defaultStr += "   \t\t\t<td class=\"x_list_export_result_title_td\" >"+lineChars;
        defaultStr += "   \t\t\t\t\t<table border=\"0\"  cellspacing=\"0\" width=\"100%\">"+lineChars;
        defaultStr += "   \t\t\t\t\t\t<tr>"+lineChars;

            String currentPrintCaption = "打印(当前)页";
            String currentPrintUrl = "current_list_print.jsp";

        defaultStr += "   \t\t\t\t\t\t\t<td width=\"50%\" align=\"center\"><a class=\"x_list_print_link\" href='"+ currentPrintUrl +"?modul_id="+ modulId +"&tempSqlId="+ tempSqlId +"&_mainCN="+ _mainCN +"&_mainID="+ _mainID +"&is_group="+ is_group +"'  target= _blank><img src=\"/emadmin/images/c2/icon/list_print_current.gif\" border=\"0\"/><br/>";
        defaultStr += "   \t\t\t\t\t\t\t\t"+ currentPrintCaption +"</a>"+lineChars;
        defaultStr += "        \t\t\t\t\t\t</td>"+lineChars;

            String exportPrintCaption = "打印(全部)页";
            String exportPrintUrl = "all_list_print.jsp";
            
        defaultStr += "   \t\t\t\t\t\t\t<td width=\"50%\" align=\"center\"><a class=\"x_list_print_link\" href='"+ exportPrintUrl +"?modul_id="+ modulId +"&tempSqlId="+ tempSqlId +"&_mainCN="+ _mainCN +"&_mainID="+ _mainID +"&is_group="+ is_group +"'  target= _blank><img src=\"/emadmin/images/c2/icon/list_print_all.gif\" border=\"0\"/><br/>";
        defaultStr += "   \t\t\t\t\t\t\t\t"+ exportPrintCaption +"</a>"+lineChars;
        defaultStr += "        \t\t\t\t\t\t</td>"+lineChars;
        defaultStr += "   \t\t\t\t\t\t</tr>"+lineChars;
        defaultStr += "   \t\t\t\t\t</table>"+lineChars;
        defaultStr += "   \t</td></tr>"+lineChars;
        defaultStr += "   \t</table>"+lineChars;


        return defaultStr;


    }

     public static String getListExportExcelIndexResult(HttpServletRequest request) {

        String defaultStr = "";

        String lineChars = "\r\n";


        String modulId = request.getParameter("modul_id");
        String tempSqlId = request.getParameter("tempSqlId");
        String _mainCN = request.getParameter("_mainCN");
        String _mainID = request.getParameter("_mainID");
        String is_group = request.getParameter("is_group");


        defaultStr += "   <table cellspacing=\"0\" class=\"x_list_export_result_table\"> "+lineChars;
        defaultStr += "   \t\t<tr>"+lineChars;
        defaultStr += "   \t\t\t<td class=\"x_list_export_result_title_td\" >"+lineChars;
        defaultStr += "   \t\t\t\t\t<table border=\"0\"  cellspacing=\"0\" width=\"100%\">"+lineChars;
        defaultStr += "   \t\t\t\t\t\t<tr>"+lineChars;

            String currentExportCaption = "当前页导出EXCEL";
            String currentExportUrl = "current_export_execel.jsp";

        defaultStr += "   \t\t\t\t\t\t\t<td width=\"50%\" align=\"center\"><a class=\"x_list_print_link\" href='"+ currentExportUrl +"?modul_id="+ modulId +"&tempSqlId="+ tempSqlId +"&_mainCN="+ _mainCN +"&_mainID="+ _mainID +"&is_group="+ is_group +"'  target= _blank><img src=\"/emadmin/images/c2/icon/list_excel_current.gif\" border=\"0\"/><br/>";
        defaultStr += "   \t\t\t\t\t\t\t\t"+ currentExportCaption +"</a>"+lineChars;
        defaultStr += "        \t\t\t\t\t\t</td>"+lineChars;

            String exportExeclCaption = "全部导出EXCEL";
            String exportExeclUrl = "all_export_execel.jsp";

        defaultStr += "   \t\t\t\t\t\t\t<td width=\"50%\" align=\"center\"><a class=\"x_list_print_link\" href='"+ exportExeclUrl +"?modul_id="+ modulId +"&tempSqlId="+ tempSqlId +"&_mainCN="+ _mainCN +"&_mainID="+ _mainID +"&is_group="+ is_group +"'  target= _blank><img src=\"/emadmin/images/c2/icon/list_excel_all.gif\" border=\"0\"/><br/>";
        defaultStr += "   \t\t\t\t\t\t\t\t"+ exportExeclCaption +"</a>"+lineChars;
        defaultStr += "        \t\t\t\t\t\t</td>"+lineChars;
        defaultStr += "   \t\t\t\t\t\t</tr>"+lineChars;
        defaultStr += "   \t\t\t\t\t</table>"+lineChars;
        defaultStr += "   \t</td></tr>"+lineChars;
        defaultStr += "   \t</table>"+lineChars;


        return defaultStr;


    }

	/**
	 * 列表的服务接口，将tempSqlId对应缓存的查询结果导出到EXCEL表格
	 * @param request 页面请求
	 * @param response 页面响应
	 */
	public static void currentExportExcel(HttpServletRequest request,HttpServletResponse response) {
		try {
			ListPageBuilder listDefine = ListDefineCache.getDefineCopy(ModulRegistry.getModulTarget(request));
			String modul_id = request.getParameter("modul_id");
			ModulRecord modul_config = ModulRegistry.getModul(modul_id);
			String modul_list_status = "";
			if(modul_config != null)
				modul_list_status = modul_config.returnAddress;
			listDefine.init("", "",modul_list_status, modul_id, request);
			ListItem.sortBySelected(listDefine.columns,listDefine.selectedItems);
			listDefine.applyPermissions(request);
			HttpServletResponse res = response;
			String tempSqlId = request.getParameter("tempSqlId");
			PageNavigator p = new PageNavigator();
			String[] chache = SqlBakLoader.getSqlBak(tempSqlId);
			if(chache.length==4){
				String sql = chache[0];
				ArrayList al = new ArrayList();
				for(int i = 0; i < listDefine.columns.size(); i++){
					if(chache[2].indexOf(((ListItem)listDefine.columns.get(i)).id+",") >= 0){
						al.add(listDefine.columns.get(i));
					}
				}
				listDefine.columns.clear();
				String[] cache = chache[2].split(",");
				if(cache != null && cache.length > 0){
					for(int i = 0 ; i < cache.length ; i++){
						if(!TextUtils.isBlank(cache[i])){
							for(int j = 0 ; j < al.size() ; j++){
								if(cache[i].equalsIgnoreCase(((ListItem)al.get(j)).id)){
									listDefine.columns.add((ListItem) al.get(j));
								}
							}
						}
					}
				}
				p.pageSize = Integer.valueOf(listDefine.rowsPerPage);
				p.startPage = 1;
				String pageNum = chache[1];
				if(TextUtils.isBlank(pageNum)){
					pageNum = "1";	
				}
				p.currentPage = TextUtils.parseIntSafe(pageNum);
				String[][] list;
				if(listDefine.isGroup.equals("1")){
					list = com.lf.lfbase.db.ProcedureUtil.queryPageByProcedure(sql, p.currentPage, p.pageSize);
					
				}else{
					list = QueryUtil.queryPageWithCount(sql, p.currentPage, p.pageSize);
				}
				p.totalRows = TextUtils.parseIntSafe(list[0][0]);
				p.items = list[1];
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
					WritableSheet sheet = book.createSheet(listDefine.listTitle, 0);
					//合并列
					sheet.mergeCells(0, 0, listDefine.getDisplayColumnCount()-2, 0);

					WritableCellFormat listtitleformat = new WritableCellFormat(listtitlefont);
					listtitleformat.setWrap(false);
					listtitleformat.setAlignment(Alignment.CENTRE);
					// 创建可写入的单元格
					Label label = new Label(0, 0, listDefine.listTitle,listtitleformat); // Label对象
					sheet.addCell(label);
					label = new Label(0, 1, "行号",stringformat); // Label对象
					label.setCellFormat(rowtitleformat);
					sheet.addCell(label);
					int j = 1;
					for (int i = 0; i < listDefine.columns.size(); i++) {
						if(!((ListItem)listDefine.columns.get(i)).isHidden.equalsIgnoreCase("1")
								&&(!((ListItem)listDefine.columns.get(i)).isPrimaryKey.equalsIgnoreCase("1"))){
							label = new Label(j++, 1,
									((ListItem)listDefine.columns.get(i)).itemTitle,stringformat);
							label.setCellFormat(rowtitleformat);
							sheet.addCell(label);
						}
					}
					int n = 2;

					LoginUser lu = new LoginUser();

					for (int i = 0; i < p.items.length ; i += listDefine.columns.size()+1) {
						int rowNumber=TextUtils.parseIntSafe((String)p.items[i]);
						label = new Label(0,n,Integer.toString(rowNumber),mlformat);
						sheet.addCell(label);

						int cellCol = 1;
						for (int col = 0; col < listDefine.columns.size(); col++) {
							ListItem li = ((ListItem)listDefine.columns.get(col));
							if(!li.isHidden.equalsIgnoreCase("1")
									&&(!li.isPrimaryKey.equalsIgnoreCase("1"))){
								String value = li.formatValueOrBlank((String)p.items[i+col+1]);
								if(li.dataType.equalsIgnoreCase("2")||li.dataType.equalsIgnoreCase("6")){
									if(PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase("1")
											&&value.trim().equals("")){
										sheet.addCell(new Label(cellCol,n,"--",mlformat));
									}else{

										value=NumberFormatUtil.format(value,li.decimalNum);
										if(!TextUtils.isBlank(li.listValueTemplate)){
											lu.loadFrom((String[])request.getSession().getAttribute("userInfo"));
											String p_Temp = li.listValueTemplate;
											if(p_Temp.indexOf("[cuid]")>=0){
												p_Temp=TextUtils.replaceAllOccurrences(p_Temp,"[cuid]",lu.userId);
											}
											if(p_Temp.indexOf("[cuname]")>=0){
												p_Temp=TextUtils.replaceAllOccurrences(p_Temp,"[cuname]",lu.name);
											}
											if(p_Temp.indexOf("[cubmid]")>=0){
												p_Temp=TextUtils.replaceAllOccurrences(p_Temp,"[cubmid]",lu.allowedIp);
											}
											if(p_Temp.indexOf("[mid]")>=0){
												p_Temp=TextUtils.replaceAllOccurrences(p_Temp,"[mid]",request.getParameter("modul_id"));
											}
											if(p_Temp.indexOf("$|")>=0){
												String pattern=p_Temp.substring(p_Temp.indexOf("$|")+2,p_Temp.length());

												DecimalFormat doubleFormat = new DecimalFormat(pattern);
												if(!TextUtils.isBlank(value)){
													value = doubleFormat.format(TextUtils.parseDoubleSafe(value));
												}else{
													value="--";
												}
												p_Temp=p_Temp.substring(0,p_Temp.indexOf("$|"));
											}
											sheet.addCell(new Label(cellCol,n,value,mlformat));
										}else
											sheet.addCell(new jxl.write.Number(cellCol,n,TextUtils.parseDoubleSafe(value)));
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
			throw rethrowUnchecked(e);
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
				modul_excel_page = modul_config.target;
			if(TextUtils.isBlank(modul_excel_page)){
				throw new Exception("该表单的Excel模块定义出现异常情况，请检查!");
			}
			modul_id = modul_excel_page;
			BillForm pb = FunctionAccessCache.getPage(modul_id);
			com.lf.lfbase.report.ExcelImporter.writeTemplate(pb, response);
			
		} catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
	}
	
	/**
	 * 对列表对象进行打印,url方式
	 * @param request 页面请求
	 * @return 列表控件层的String
	 */
	public static String currentListPrint(HttpServletRequest request) {
		ListPageBuilder listDefine = ListDefineCache.getDefineCopy(ModulRegistry.getModulTarget(request));
		String modul_id = request.getParameter("modul_id");
		ModulRecord modul_config = ModulRegistry.getModul(modul_id);
		String modul_list_status = "";
		if(modul_config != null)
			modul_list_status = modul_config.returnAddress;
		listDefine.init("", "", modul_list_status,modul_id, request);
		ListItem.sortBySelected(listDefine.columns,listDefine.selectedItems);
		listDefine.applyPermissions(request);
		String tempSqlId = request.getParameter("tempSqlId");
		PageNavigator p = new PageNavigator();
		String[] chache = SqlBakLoader.getSqlBak(tempSqlId);
		if(chache.length != 4) return "";
		String sql=chache[0];
		ArrayList al = new ArrayList();
		for(int i = 0; i < listDefine.columns.size(); i++){
			if(chache[2].indexOf(((ListItem)listDefine.columns.get(i)).id+",") >= 0){
				al.add(listDefine.columns.get(i));
			}
		}
		listDefine.columns.clear();
		String[] cache = chache[2].split(",");
		if(cache != null && cache.length > 0){
			for(int i = 0 ; i < cache.length ; i++){
				if(!TextUtils.isBlank(cache[i])){
					for(int j = 0 ; j < al.size() ; j++){
						if(cache[i].equalsIgnoreCase(((ListItem)al.get(j)).id)){
							listDefine.columns.add((ListItem) al.get(j));
						}
					}
				}
			}
		}
		p.pageSize = Integer.valueOf(listDefine.rowsPerPage);
		p.startPage = 1;
		String pageNum = chache[1];
		if(TextUtils.isBlank(pageNum)){
			pageNum = "1";	
		}
		p.currentPage = TextUtils.parseIntSafe(pageNum);
		String[][] list;
		if(listDefine.isGroup.equals("1")){
			list = com.lf.lfbase.db.ProcedureUtil.queryPageByProcedure(sql, p.currentPage, p.pageSize);
			
		}else{
			list = QueryUtil.queryPageWithCount(sql, p.currentPage, p.pageSize);
		}
		p.totalRows = TextUtils.parseIntSafe(list[0][0]);
		p.items = list[1];
		String list_page = "";
		String ccc = "\r\n"; 		
		list_page += ""+ccc+"<table class='x_print_result_header_table'  cellspacing='0'>";
		list_page += ccc+"      <tr>";
		list_page += ccc+"        <td class='x_print_result_header_table_td' >";
		list_page += "        " + listDefine.listTitle + "</td>";
		list_page += ccc+"      </tr></table>";
		list_page += ccc+"      <table class='x_print_result_table' cellspacing='0'>"+ccc;
		list_page += "     <tr>"+ccc;
		for (int i = 0; i < listDefine.columns.size(); i++) {
			if(!((ListItem)listDefine.columns.get(i)).isHidden.equalsIgnoreCase("1")
					&&(!((ListItem)listDefine.columns.get(i)).isPrimaryKey.equalsIgnoreCase("1"))){
				list_page  += "         <td nowrap align=\"center\"   class=\"x_print_result_title_td\" >"+ccc+
				"\t\t      " + (((ListItem)listDefine.columns.get(i)).itemTitle) + 
				"    "+ccc+"\t\t    </td>"+ccc;			
			}
		}
		list_page += "\t    </tr>"+ccc;
		boolean isSum=false;
		LoginUser lu = new LoginUser();
		
		for (int i = 0; i < p.items.length ; i += listDefine.columns.size()+1) {
			list_page += "     <tr onClick='_list_print_result_click_row(this)'>"+ccc;
			for (int col = 0; col < listDefine.columns.size(); col++) {
				ListItem li = ((ListItem)listDefine.columns.get(col));
				if(!li.isHidden.equalsIgnoreCase("1")
						&&(!li.isPrimaryKey.equalsIgnoreCase("1"))){
					if(li.dataType.equalsIgnoreCase("6")||li.dataType.equalsIgnoreCase("2")){
						list_page += "         <td align=\"right\"  class=\"x_print_result_td00\" >"+ccc;
					}else{
						list_page += "         <td align=\"left\"  class=\"x_print_result_td00\" >"+ccc;
					}
					String tmp=li.formatValue((String)p.items[i+col+1]);
					if(li.dataType.equalsIgnoreCase("6")){
						if(PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase("1")
								&&tmp.trim().equals("&nbsp;")){
							tmp="--";
							
						}else{
							if(!TextUtils.isBlank(li.listValueTemplate)){
								 lu.loadFrom((String[])request.getSession().getAttribute("userInfo"));
								 String p_Temp = li.listValueTemplate;
								 if(p_Temp.indexOf("[cuid]")>=0){
									 p_Temp=TextUtils.replaceAllOccurrences(p_Temp,"[cuid]",lu.userId);
								}
								if(p_Temp.indexOf("[cuname]")>=0){
									p_Temp=TextUtils.replaceAllOccurrences(p_Temp,"[cuname]",lu.name);
								}
								if(p_Temp.indexOf("[cubmid]")>=0){
									 p_Temp=TextUtils.replaceAllOccurrences(p_Temp,"[cubmid]",lu.allowedIp);
								}
								if(p_Temp.indexOf("[mid]")>=0){
									p_Temp=TextUtils.replaceAllOccurrences(p_Temp,"[mid]",request.getParameter("modul_id"));
								}
								if(p_Temp.indexOf("$|")>=0){
									String pattern=p_Temp.substring(p_Temp.indexOf("$|")+2,p_Temp.length());
									
									DecimalFormat doubleFormat = new DecimalFormat(pattern);
									if(!TextUtils.isBlank(tmp)){
										String value=NumberFormatUtil.format(tmp, li.decimalNum);
										tmp = doubleFormat.format(TextUtils.parseDoubleSafe(value));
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
						
						if(PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase("1")
								&&tmp.trim().equals("&nbsp;")){
							tmp="--";
							
						}else{
							if(!TextUtils.isBlank(li.listValueTemplate)){
								 lu.loadFrom((String[])request.getSession().getAttribute("userInfo"));
								 String p_Temp = li.listValueTemplate;
								 if(p_Temp.indexOf("[cuid]")>=0){
									 p_Temp=TextUtils.replaceAllOccurrences(p_Temp,"[cuid]",lu.userId);
								}
								if(p_Temp.indexOf("[cuname]")>=0){
									p_Temp=TextUtils.replaceAllOccurrences(p_Temp,"[cuname]",lu.name);
								}
								if(p_Temp.indexOf("[cubmid]")>=0){
									 p_Temp=TextUtils.replaceAllOccurrences(p_Temp,"[cubmid]",lu.allowedIp);
								}
								if(p_Temp.indexOf("[mid]")>=0){
									p_Temp=TextUtils.replaceAllOccurrences(p_Temp,"[mid]",request.getParameter("modul_id"));
								}
								if(p_Temp.indexOf("$|")>=0){
									String pattern=p_Temp.substring(p_Temp.indexOf("$|")+2,p_Temp.length());
									
									DecimalFormat doubleFormat = new DecimalFormat(pattern);
									if(!TextUtils.isBlank(tmp)){
										String value=NumberFormatUtil.format(tmp, li.decimalNum);
										tmp = doubleFormat.format(TextUtils.parseDoubleSafe(value));
									}else{
										tmp="--";
									}
									p_Temp=p_Temp.substring(0,p_Temp.indexOf("$|"));
								}
							}else{
								tmp=NumberFormatUtil.format(tmp,li.decimalNum);
							}
						}
					}
					if(li.isRequiredSum.equalsIgnoreCase("1")){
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
			String[] sum=QueryUtil.query(chache[3]);
			sumFooter+=ccc+"      <tr>";
			for (int col = 0; col < listDefine.columns.size(); col++) {
				ListItem li = ((ListItem)listDefine.columns.get(col));
				if(!li.isHidden.equalsIgnoreCase("1")
						&&(!li.isPrimaryKey.equalsIgnoreCase("1"))){
					if(li.isRequiredSum.equalsIgnoreCase("1")){
						String tmp=sum[col];
						if(li.dataType.equalsIgnoreCase("6")){
							tmp=NumberFormatUtil.format(tmp,0);
						}else if(li.dataType.equalsIgnoreCase("2")){
							tmp=NumberFormatUtil.format(tmp,li.decimalNum);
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

    /**
     * Builds the print html of all list records, split into pages of
     * printRowsPerPage rows, each page followed by its page navigation.
     */
    public static String allListPrint(HttpServletRequest request) {
        ModulRecord modul;
        String columnDefineId = ModulRegistry.getModulTarget(request);
        String pageListValue = "";

        ListPageBuilder listPage = ListDefineCache.getDefineCopy(columnDefineId);
        modul = ModulRegistry.getModul(request.getParameter("modul_id"));

        if (modul != null) {
            pageListValue = modul.returnAddress;
        }

        listPage.init("", "", pageListValue, request.getParameter("modul_id"),
                request);
        ListItem.sortBySelected(listPage.columns, listPage.selectedItems);
        listPage.applyPermissions(request);

        String[] tmpSqlBak = SqlBakLoader.getSqlBak(request
                .getParameter("tempSqlId"));

        if (tmpSqlBak.length != 4)
            return "";

        ArrayList selectedList = new ArrayList();
        for (int i = 0; i < listPage.columns.size(); i++) {
            if (tmpSqlBak[2].indexOf(((ListItem) listPage.columns.get(i)).id
                    + ",") >= 0)
                selectedList.add(listPage.columns.get(i));
        }
        listPage.columns.clear();
        String[] seq;
        if ((seq = tmpSqlBak[2].split(",")) != null && seq.length > 0) {
            int j;
            for (int k = 0; k < seq.length; k++) {
                if (!TextUtils.isBlank(seq[k])) {
                    for (j = 0; j < selectedList.size(); j++)
                        if (seq[k].equalsIgnoreCase(((ListItem) selectedList
                                .get(j)).id))
                            listPage.columns.add((ListItem) selectedList.get(j));
                }
            }
        }

        String[] printRecord;
        if ((printRecord = QueryUtil.query(tmpSqlBak[0])) == null
                || printRecord.length == 0)
            return "";

        int colcount = listPage.columns.size();
        int rowCount = listPage.printRowsPerPage;
        int pageCount = (printRecord.length / colcount) / rowCount;

        if (pageCount * colcount * rowCount < printRecord.length) {
            pageCount++;
        }

        int pageNo = 1;
        int i = 0;

        // 标题表格只在最前面输出一次
        String ret = "\r\n<table class='x_print_result_header_table'  cellspacing='0'>"
                + "\r\n      <tr>"
                + "\r\n        <td class='x_print_result_header_table_td' >"
                + "        " + listPage.listTitle + "</td>"
                + "\r\n      </tr></table>";

        boolean showSum = false;

        while (i < printRecord.length) {
            StringBuffer listResultHTML = new StringBuffer();
            StringBuffer pageNavHTML = new StringBuffer();

            listResultHTML.append("\r\n      <table class='x_print_result_table' cellspacing='0'>"
                    + "\r\n");
            listResultHTML.append("     <tr>" + "\r\n");

            for (int k = 0; k < listPage.columns.size(); k++) {
                if (!((ListItem) (listPage.columns.get(k))).isPrimaryKey
                        .equalsIgnoreCase("1")
                        && !((ListItem) (listPage.columns.get(k))).isHidden
                        .equalsIgnoreCase("1")) {
                    listResultHTML
                            .append("         <td nowrap align=\"center\" class=\"x_print_result_title_td\" >"
                                    + "\r\n");
                    listResultHTML.append("\t\t      "
                            + ((ListItem) (listPage.columns.get(k))).itemTitle
                            + "    " + "\r\n");
                    listResultHTML.append("\t\t    </td>" + "\r\n");
                }
            }

            listResultHTML.append("\t    </tr>" + "\r\n");

            String table_header = listResultHTML.toString();

            StringBuffer tableHtml = new StringBuffer();

            LoginUser currentUser = new LoginUser();
            for (int curRowStart = 0; curRowStart < rowCount; curRowStart++) {

                tableHtml.append("     <tr  onClick='_list_print_result_click_row(this)'>"
                        + "\r\n");

                for (int col = 0; col < colcount; col++) {

                    // 先处理隐藏列问题,只要不停遍历数据就好
                    ListItem lItem = (ListItem) listPage.columns.get(col);
                    if (lItem.isPrimaryKey.equalsIgnoreCase("1")) {
                        i++;
                        continue;
                    }
                    if (lItem.isHidden.equalsIgnoreCase("1")) {
                        i++;
                        continue;
                    }
                    if (i >= printRecord.length) {
                        tableHtml
                                .append("         <td align=\"left\"  class=\"x_print_result_td00\" >"
                                        + "\r\n");
                        tableHtml.append("&nbsp;" + "\r\n");
                        tableHtml.append("\t\t    </td>" + "\r\n");
                        i++;
                        continue;
                    }

                    if (lItem.dataType.equalsIgnoreCase("6")
                            || lItem.dataType.equalsIgnoreCase("2"))
                        tableHtml
                                .append("         <td align=\"right\"  class=\"x_print_result_td00\" >"
                                        + "\r\n");
                    else
                        tableHtml
                                .append("         <td align=\"left\"  class=\"x_print_result_td00\" >"
                                        + "\r\n");

                    String detailRecordValue = lItem
                            .formatValue((String) printRecord[i]);

                    if (lItem.dataType.equalsIgnoreCase("6")) {
                        if (PreferenceUtil.getPreferenceValue("is_allow_null")
                                .equalsIgnoreCase("1")
                                && detailRecordValue.equals("&nbsp;"))
                            detailRecordValue = "--";
                        else {
                            int scale = 0;
                            if (TextUtils.isBlank(lItem.listValueTemplate))
                                detailRecordValue = NumberFormatUtil
                                        .format(detailRecordValue, scale);
                            else {
                                currentUser.loadFrom((String[]) request.getSession()
                                        .getAttribute("userInfo"));
                                String formatParam = lItem.listValueTemplate;
                                if (formatParam.indexOf("[cuid]") >= 0)
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(formatParam, "[cuid]",
                                                    currentUser.userId);
                                if (formatParam.indexOf("[cuname]") >= 0)
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(formatParam, "[cuname]",
                                                    currentUser.name);
                                if (formatParam.indexOf("[cubmid]") >= 0)
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(formatParam, "[cubmid]",
                                                    currentUser.allowedIp);
                                if (formatParam.indexOf("[mid]") >= 0)
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(formatParam, "[mid]",
                                                    (String) request
                                                            .getParameter("modul_id"));
                                if (formatParam.indexOf("$|") >= 0) {
                                    String format = formatParam.substring(formatParam
                                            .indexOf("$|") + 2, formatParam.length());
                                    java.text.DecimalFormat mformat = new java.text.DecimalFormat(
                                            format);
                                    if (!TextUtils.isBlank(detailRecordValue))
                                        detailRecordValue = mformat
                                                .format(TextUtils
                                                        .parseDoubleSafe(NumberFormatUtil
                                                                .format(detailRecordValue,
                                                                        lItem.decimalNum)));
                                    else
                                        detailRecordValue = "--";

                                    formatParam.substring(0, formatParam
                                            .indexOf("$|"));
                                }
                            }
                        }
                    } else if (lItem.dataType.equalsIgnoreCase("2")) {
                        if (PreferenceUtil.getPreferenceValue("is_allow_null")
                                .equalsIgnoreCase("1")
                                && detailRecordValue.equals("&nbsp;"))
                            detailRecordValue = "--";
                        else {
                            int scale = lItem.decimalNum;
                            if (TextUtils.isBlank(lItem.listValueTemplate))
                                detailRecordValue = NumberFormatUtil
                                        .format(detailRecordValue, scale);
                            else {
                                currentUser.loadFrom((String[]) request.getSession()
                                        .getAttribute("userInfo"));
                                String formatParam = lItem.listValueTemplate;
                                if (formatParam.indexOf("[cuid]") >= 0)
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(formatParam, "[cuid]",
                                                    currentUser.userId);
                                if (formatParam.indexOf("[cuname]") >= 0)
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(formatParam, "[cuname]",
                                                    currentUser.name);
                                if (formatParam.indexOf("[cubmid]") >= 0)
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(formatParam, "[cubmid]",
                                                    currentUser.allowedIp);
                                if (formatParam.indexOf("[mid]") >= 0)
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(formatParam, "[mid]",
                                                    (String) request
                                                            .getParameter("modul_id"));
                                if (formatParam.indexOf("$|") >= 0) {
                                    String format = formatParam.substring(formatParam
                                            .indexOf("$|") + 2, formatParam.length());
                                    java.text.DecimalFormat mformat = new java.text.DecimalFormat(
                                            format);
                                    if (!TextUtils.isBlank(detailRecordValue))
                                        detailRecordValue = mformat
                                                .format(TextUtils
                                                        .parseDoubleSafe(NumberFormatUtil
                                                                .format(detailRecordValue,
                                                                        lItem.decimalNum)));
                                    else
                                        detailRecordValue = "--";

                                    formatParam.substring(0, formatParam
                                            .indexOf("$|"));
                                }
                            }
                        }
                    }

                    if (lItem.isRequiredSum.equalsIgnoreCase("1"))
                        showSum = true;

                    tableHtml.append(detailRecordValue + "\r\n");
                    tableHtml.append("\t\t    </td>" + "\r\n");
                    i++;
                }
                tableHtml.append("\t    </tr>" + "\r\n");
            }

            String endTableHtml = "";

            // 汇总行
            StringBuffer footerTotalHTML = new StringBuffer();
            if (showSum) {
                if (tmpSqlBak[3] != null && !tmpSqlBak[3].equals("")) {
                    String[] totalRecord = QueryUtil.query(tmpSqlBak[3]);
                    footerTotalHTML.append("\r\n      <tr>");
                    for (int col = 0; col < listPage.columns.size(); col++) {
                        ListItem item = (ListItem) listPage.columns.get(col);
                        if (item.isPrimaryKey.equalsIgnoreCase("1")
                                || item.isHidden.equalsIgnoreCase("1"))
                            continue;

                        if (item.isRequiredSum.equalsIgnoreCase("1")) {
                            String sumValue = "&nbsp;";
                            if (item.dataType.equalsIgnoreCase("6"))
                                sumValue = NumberFormatUtil.format(totalRecord[col], 0);
                            else if (item.dataType.equalsIgnoreCase("2"))
                                sumValue = NumberFormatUtil.format(totalRecord[col],
                                        item.decimalNum);
                            footerTotalHTML
                                    .append("\r\n          <td  align='right'   class=\"x_print_result_td00\" nowrap> "
                                            + sumValue + "</td>");
                        } else
                            footerTotalHTML
                                    .append("\r\n          <td  align='center'  class=\"x_print_result_td00\"  nowrap> &nbsp;</td>");
                    }
                    footerTotalHTML.append("\r\n      </tr>");
                }
            }

            endTableHtml = footerTotalHTML.toString();

            String table_end = "\r\n</table>";
            pageNavHTML
                    .append(" \t  <table width=\"100%\" border=\"0\" class='x_list_result_page_nav_table'>"
                            + "\r\n");
            pageNavHTML.append("        <tr>" + "\r\n");
            pageNavHTML
                    .append("          <td align=\"center\" class=\"x_list_result_page_nav_td1\">第&nbsp;"
                            + Integer.toString(pageNo)
                            + "&nbsp;页，&nbsp;&nbsp;&nbsp;&nbsp;共&nbsp;"
                            + Integer.toString(pageCount) + ""
                            + "&nbsp;页&nbsp;" + "\r\n");

            pageNavHTML.append("\t\t\t</td>" + "\r\n");
            pageNavHTML.append("       </tr>" + "\r\n");
            pageNavHTML.append("      </table>" + "\r\n");

            pageNo++;
            ret = ret + table_header + tableHtml.toString() + endTableHtml
                    + table_end + pageNavHTML.toString();
        }
        return ret;
    }

    /**
     * list page export Excel
     */

    public static void AllExportExcel(HttpServletRequest request,
                                      HttpServletResponse response) throws Exception {
        ModulRecord modul;
        String columnDefineId = ModulRegistry.getModulTarget(request);
        String pageListValue = "";

        ListPageBuilder listPage = ListDefineCache.getDefineCopy(columnDefineId);
        modul = ModulRegistry.getModul(request.getParameter("modul_id"));

        if (modul != null)
            pageListValue = modul.returnAddress;

        listPage.init("", "", pageListValue, request.getParameter("modul_id"),
                request);
        ListItem.sortBySelected(listPage.columns, listPage.selectedItems);
        listPage.applyPermissions(request);

        String[] tmpSqlBak = SqlBakLoader.getSqlBak(request
                .getParameter("tempSqlId"));

        if (tmpSqlBak.length != 4) {
            return;
        }
        ArrayList selectedList = new ArrayList();
        for (int i = 0; i < listPage.columns.size(); i++) {
            if (tmpSqlBak[2].indexOf(((ListItem) listPage.columns.get(i)).id
                    + ",") >= 0)
                selectedList.add(listPage.columns.get(i));
        }
        listPage.columns.clear();
        String[] seq;
        if ((seq = tmpSqlBak[2].split(",")) != null && seq.length > 0) {
            int j;
            for (int k = 0; k < seq.length; k++) {
                if (!TextUtils.isBlank(seq[k])) {
                    for (j = 0; j < selectedList.size(); j++)
                        if (seq[k].equalsIgnoreCase(((ListItem) selectedList
                                .get(j)).id))
                            listPage.columns.add((ListItem) selectedList.get(j));
                }
            }
        }

        String[] printRecord;
        if ((printRecord = QueryUtil.query(tmpSqlBak[0])) == null
                || printRecord.length == 0) {
            return;
        }
        WritableWorkbook book = Workbook.createWorkbook(response.getOutputStream());
        try {
            WritableFont title = new WritableFont(WritableFont
                    .createFont("宋体"), 12, WritableFont.BOLD);

            WritableFont normal = new WritableFont(WritableFont
                    .createFont("宋体"), 10, WritableFont.BOLD);
            WritableFont nofnormal = new WritableFont(WritableFont
                    .createFont("宋体"), 10);
            WritableCellFormat normalForalwaysRight = new WritableCellFormat(normal);
            WritableCellFormat dataForalwaysRight = new WritableCellFormat(nofnormal);
            WritableCellFormat dataformat = new WritableCellFormat(nofnormal);

            dataForalwaysRight.setWrap(false);
            dataformat.setWrap(false);
            dataformat.setAlignment(jxl.format.Alignment.CENTRE);

            WritableSheet sheet = book.createSheet(listPage.listTitle, 0);
            int colcount = listPage.getDisplayColumnCount();
            sheet.mergeCells(0, 0, colcount - 2, 0); // 合并标题行
            WritableCellFormat fortitle = new WritableCellFormat(title);
            fortitle.setWrap(false);
            fortitle.setAlignment(jxl.format.Alignment.CENTRE);
            Label lable00 = new Label(0, 0, listPage.listTitle, fortitle);
            sheet.addCell(lable00);
            Label lable0c = new Label(0, 1, "行 号", dataformat);
            lable0c.setCellFormat(normalForalwaysRight);
            sheet.addCell(lable0c);

            int i = 1;

            for (int col = 0; col < listPage.columns.size(); col++) {
                if (!((ListItem) (listPage.columns.get(col))).isPrimaryKey
                        .equalsIgnoreCase("1")
                        && !((ListItem) (listPage.columns.get(col))).isHidden
                        .equalsIgnoreCase("1")) {
                    Label label = new Label(i++, 1, ((ListItem) (listPage.columns
                            .get(col))).itemTitle, dataformat);
                    label.setCellFormat(normalForalwaysRight);
                    sheet.addCell(label);
                }
            }
            int row = 2;

            LoginUser currentUser = new LoginUser();

            for (int j = 0; j < printRecord.length; j = j + listPage.columns.size()) {
                Label label = new Label(0, row, Integer.toString(row - 1),
                        dataForalwaysRight);
                sheet.addCell(label);
                int columnCursor = 1;
                for (int col = 0; col < listPage.columns.size(); col++) {
                    ListItem lItem = (ListItem) listPage.columns.get(col);
                    if (lItem.isPrimaryKey.equalsIgnoreCase("1"))
                        continue;
                    if (lItem.isHidden.equalsIgnoreCase("1"))
                        continue;
                    String cellValue = (String) printRecord[j + col];
                    cellValue = lItem.formatValueOrBlank(cellValue);
                    if (lItem.dataType.equalsIgnoreCase("2")
                            || lItem.dataType.equalsIgnoreCase("6"))
                        if (PreferenceUtil.getPreferenceValue("is_allow_null")
                                .equalsIgnoreCase("1")
                                && cellValue.trim().equals("")) {
                            Label label2 = new Label(columnCursor,
                                    row, "--", dataForalwaysRight);
                            sheet.addCell(label2);
                        } else {
                            cellValue = NumberFormatUtil.format(
                                    cellValue, lItem.decimalNum);
                            if (TextUtils
                                    .isBlank(lItem.listValueTemplate)) {
                                jxl.write.Number label2 = new jxl.write.Number(
                                        columnCursor, row, TextUtils
                                        .parseDoubleSafe(cellValue));
                                sheet.addCell(label2);
                            } else {
                                currentUser.loadFrom((String[]) request
                                        .getSession().getAttribute(
                                                "userInfo"));
                                String formatParam = lItem.listValueTemplate;
                                if (formatParam.indexOf("[cuid]") >= 0) {
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(
                                                    formatParam, "[cuid]",
                                                    currentUser.userId);
                                }
                                if (formatParam.indexOf("[cuname]") >= 0) {
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(
                                                    formatParam,
                                                    "[cuname]",
                                                    currentUser.name);
                                }
                                if (formatParam.indexOf("[cubmid]") >= 0) {
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(
                                                    formatParam,
                                                    "[cubmid]",
                                                    currentUser.allowedIp);
                                }
                                if (formatParam.indexOf("[mid]") >= 0) {
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(
                                                    formatParam,
                                                    "[mid]",
                                                    request
                                                            .getParameter("modul_id"));
                                }
                                if (formatParam.indexOf("$|") >= 0) {
                                    String format = formatParam
                                            .substring(
                                                    formatParam
                                                            .indexOf("$|") + 2,
                                                    formatParam.length());
                                    java.text.DecimalFormat mformat = new java.text.DecimalFormat(
                                            format);
                                    if (!TextUtils
                                            .isBlank(cellValue))
                                        cellValue = mformat
                                                .format(TextUtils
                                                        .parseDoubleSafe(cellValue));
                                    else
                                        cellValue = "--";
                                    formatParam
                                            .substring(0,
                                                    formatParam
                                                            .indexOf("$|"));
                                }

                                Label label2 = new Label(
                                        columnCursor, row, cellValue,
                                        dataForalwaysRight);
                                sheet.addCell(label2);
                            }
                        }
                    else {
                        Label label2 = new Label(columnCursor,
                                row, cellValue, dataForalwaysRight);
                        sheet.addCell(label2);
                    }
                    columnCursor++;
                }
                row++;
            }
            book.write();
        } catch (Exception e) {
            if (Api.getDebugStatus())
                e.printStackTrace();
            throw e;
        } finally {
            book.close();
        }
    }

    public static String[] getCopyListResult(HttpServletRequest request) {
        String[] res = new String[2];

        String moduleName = ModulRegistry.getModulTarget(request);
        BillCopyConfig billCopyObj = BillCopyCache.findBillCopyByKey(moduleName);
        if (billCopyObj == null)
            return res;

        String listDefineID = billCopyObj.listId;
        ListPageBuilder listPage = ListDefineCache.getDefineCopy(listDefineID);
        if (!TextUtils.isBlank(billCopyObj.defaultFilter))
            listPage.defaultFilter = billCopyObj.defaultFilter;
        listPage.showHeaderButtons = false;

        ModulRecord modul;
        String pageListValue = "";
        modul = ModulRegistry.getModul(request.getParameter("modul_id"));
        if (modul != null)
            pageListValue = modul.returnAddress;
        listPage.init("copy", "", pageListValue, request
                .getParameter("modul_id"), request);

        res[1] = listPage.renderList(request);
        res[0] = listPage.buildScripts(request);
        return res;
    }

    /* 获取下一步操作url */
    public static String getEditNextUrl(HttpServletRequest request) {
        String[] r = getNextPage(request);
        String id = request.getParameter("id");
        String url = request.getParameter("url");
        String retUrl = "";

        if (TextUtils.isBlank(url))
            url = r[0] + "?modul_id=" + r[1] + "&id=" + id;
        retUrl = url;
        if (!TextUtils.isBlank(MainRecordKey.buildQueryString(request, "")))
            retUrl = retUrl + "&"
                    + MainRecordKey.buildQueryString(request, "");
        return retUrl.trim();
    }

    /* 获取下一步操作url */
    public static String getNextUrl(HttpServletRequest request) {
        String[] r = getNextPage(request);
        String id = request.getParameter("id");
        String retUrl = "";
        String mid = request.getParameter("modul_id");

        retUrl = r[0] + "?modul_id=" + r[1];
        if (!TextUtils.isBlank(id))
            retUrl = retUrl + "&id=" + id;
        String listret = request.getParameter("listretid");
        if (!TextUtils.isBlank(listret))
            retUrl = retUrl + "&" + listret;
        if (!TextUtils.isBlank(MainRecordKey.buildQueryString(request, "")))
            retUrl = retUrl + "&"
                    + MainRecordKey.buildQueryString(request, "");
        if (!TextUtils.isBlank(mid))
            retUrl = retUrl + "&last_modul_id=" + mid;
        String url = request.getParameter("url");
        retUrl = retUrl + "&url=" + url;
        retUrl = retUrl + "&rand=" + TextUtils.nextSequenceId();
        retUrl = retUrl.trim();

        return retUrl;
    }

    @SneakyThrows
    public static String bMBillActionInsert(HttpServletRequest request) {
        String info = DeptPermissionUtil.updatePermissions(request);
        ViewCacheManager.refreshAllCaches();
        return info;
    }

    @SneakyThrows
    public static String bMgetSheetForModify(HttpServletRequest request) {
        return DeptPermissionUtil.createDeptForm(request);
    }

    @SneakyThrows
    public static String bMgetBillEditTemplate(HttpServletRequest request) {
        return DeptPermissionUtil.buildDeptEditHtml(request);
    }

    @SneakyThrows
    public static String BMBillActionupdate(HttpServletRequest request) {
        String info = DeptPermissionUtil.savePermissions(request);
        ViewCacheManager.refreshAllCaches();
        return info;
    }

    public static String getBmEditNextUrl(HttpServletRequest request) {
        String nextModule = getNextModule(request);
        String url = request.getParameter("url");

        if (TextUtils.isBlank(url))
            url = "detail.jsp?rf=1" + "&id=" + request.getParameter("id") + "&modul_id=" + nextModule;

        return url.trim();
    }

    public static String getBmTreeleft(HttpServletRequest request) {
        MenuTreeBuilder tree = new MenuTreeBuilder();
        tree.setConfig("xt_bm", "id", "name", "detail.jsp",
                "部门树", "id", "xt_bm_detailModul");
        return tree.buildMenuTree(request);
    }

    public static void XtRefreshAutoKeyWords() {

        AutoKeywordUpdater.updateAutoKeywords();
    }

	/*
	 * 添加代码
	 */
	public static String DMBBillActioninsertDmb(HttpServletRequest req) {
		String actionResult = ListOrderItem.addOptionCode(req);
		ViewCacheManager.refreshAllCaches();
		return actionResult;
	}

	public static String getDMBFatherId(HttpServletRequest request) {
		String fatherId = request.getParameter("father_id");
		if (TextUtils.isBlank(fatherId)) {
			fatherId = request.getParameter("id");
		}
		if (TextUtils.isBlank(fatherId)) {
			MainRecordKey mainRecordKey = MainRecordKey.fromRequest(request, "");
			fatherId = mainRecordKey.mainId;
		}
		return fatherId;
	}

	
	/*
	 * 初始化代码值修改页
	 */
	public static String getDMBSheetForEdit(HttpServletRequest request) {
		try {
			String code = getDMBFatherId(request);// 得到父代码
			String modulName = ModulRegistry.getModulTarget(request);
			BillForm page = FunctionAccessCache.getPageForUser(modulName, request);
			boolean e = ListOrderItem.fillCodeValue(code, page);
			if (!e) {
				throw new Exception("代码表的模板不正确！");
			}
			return page.render(request);
		} catch (Throwable throwable) {
			throw rethrowUnchecked(throwable);
		}
	}

	/*
	 * 修改代码
	 */
	public static String DMBBillActionUpdateDMB(HttpServletRequest req) {
		String actionResult = ListOrderItem.updateOptionCode(req);
		ViewCacheManager.refreshAllCaches();
		return actionResult;
	}

	public static String getDMBEditNextUrl(HttpServletRequest request) {
		String nextId = Serve.getNextModule(request);
		String last_modul_name = request.getParameter("modul_id");
		String url = request.getParameter("url");
		String forwardUrl = "";
		ModulRecord modul = ModulRegistry.getModul(nextId);
		if (TextUtils.isBlank(url) || url.indexOf("modul_id") < 0) {
			if (modul != null) {
				url = modul.returnAddress + "?modul_id=" + nextId;

			} else {
				url = "/emadmin/shared/message.jsp";
			}
		}
		if (!TextUtils.isBlank(MainRecordKey.buildQueryString(request, ""))) {
			url = url + "&" + MainRecordKey.buildQueryString(request, "");
		}
		String retid = request.getParameter("listretid");
		if (!TextUtils.isBlank(retid)) {
			url = url + "&" + "listretid" + "=" + retid;
		}
		if (!TextUtils.isBlank(last_modul_name)) {
			if (url.indexOf("?") < 0) {

				url = url + "?last_modul_id=" + last_modul_name;
			} else {
				url = url + "&" + "last_modul_id=" + last_modul_name;

			}
		}
		forwardUrl = url.trim();
		return forwardUrl;
	}

	public static String getDmTreeleft() {
		OptionTreeScript se = new OptionTreeScript();
		se.initConstants();
		return se.buildTreeScript();
	}

	public static String getQxzTreeleft(HttpServletRequest request) {

		MenuTreeBuilder2 se = new MenuTreeBuilder2();
		se.initConstants();
		return se.buildMenuTree(request);
	}

	public static String getDmListTemplate(HttpServletRequest param) {
		try {
			String ret = "";

			HttpServletRequest request = param;

			String sql = "";
			String currJspUrl = "";

			String modul_id = "";

			String text_ModulName = ModulRegistry.getModulTarget(request);

			String RN = "\r\n";
			ListPageBuilder example = ListDefineCache.getDefineCopy(text_ModulName);

			modul_id = request.getParameter("modul_id");

			ModulRecord mr = ModulRegistry.getModul(modul_id);
			if (mr != null) {
				currJspUrl = mr.returnAddress;
			}

			example.init("", "", currJspUrl,modul_id, request);

			ListPageBuilder list = example;

			String father_code_id = request.getParameter("father_id");
			if (TextUtils.isBlank(father_code_id)) {
				father_code_id = request.getParameter("id");
			}
			if (TextUtils.isBlank(father_code_id)) {
				father_code_id = list.defaultFilter;
			}
			if (TextUtils.isBlank(father_code_id)) {
				throw new Exception("编码的类型不存在！");
			}

			father_code_id = father_code_id.trim();
			list.optionCodeId = father_code_id;
			sql = "select xt_option_source.id from xt_option_code ,xt_option_source where xt_option_source.option_name = xt_option_code.group_name"
					+ " and xt_option_code.id" + " = '" + father_code_id.trim()
					+ "'";
			String[] source_id = QueryUtil.query(sql);
			if (source_id != null && source_id.length == 1) {

				BillAreaOption oc = OptionSourceService.getSource(source_id[0]);
				// 下一级编码的总长度
				int keylen = oc.getNextSegmentLength(father_code_id.length() - 3);
				int len = father_code_id.length() + keylen;
				if (oc.segmentLengths.length > 1) {
					list.defaultFilter = " id like '" + father_code_id + "%'"
							+ " and len(id) = " + Integer.toString(len);

				} else {
					list.defaultFilter = " id like '" + father_code_id + "%'"
							+ " and len(id) >3 ";
				}
				ret = ret + " <table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"5\">"
						+ RN;

				ret = ret + "<form name=\"form1\" action=\"list.jsp\" method=\"get\">"
						+ RN;
				ret = ret + "  <tr>" + RN;
				ret = ret + "    <td>" + RN;
				ret = ret + list.buildSearchBar(request) + RN;
				ret = ret + "	</td>" + RN;
				ret = ret + "  </tr><input type=\"hidden\" name=\"modul_id\" value=\" "
						+ request.getParameter("modul_id") + "\">" + RN;
				;
				ret = ret
						+ "  </tr><input type=\"hidden\" name=\"father_id\" value=\" "
						+ father_code_id + "\">" + RN;
				;
				ret = ret
						+ "<input type=\"hidden\" name=\"father_id\" value=\" "
						+ father_code_id + "\">" + RN;
				;
				ret = ret + "</form> " + RN;
				ret = ret + "  <tr>" + RN;
				ret = ret + "    <td height=\"5\"></td>" + RN;
				ret = ret + "  </tr>" + RN;
				ret = ret + "  <tr>" + RN;
				ret = ret + "    <td>" + RN;
				ret = ret + list.renderList(request) + RN;
				ret = ret + "	</td>" + RN;
				ret = ret + "  </tr>" + RN;
				ret = ret + "</table>" + RN;
				ret = ret + "" + RN;
			}
			return ret;
		} catch (Throwable throwable) {
			throw rethrowUnchecked(throwable);
		}
	}

	/*
	 * 新增代码类型后，同步增加代码表记录与代码来源。
	 */
	public static void afterDMLXInsert(String param) {

		String id = param;

		String sql = "select id ,group_name,template,sdzd from xt_option_group where id = '"
				+ id + "'";
		String[] str = QueryUtil.query(sql);
		String group_name = str[1];
		String template = str[2];
		String sdzd = str[3];

		// 在数据库代码表表中增加一条记录
		sql = "insert xt_option_code (id,group_name,ischild) values " + "('"
				+ id + "','" + group_name + "','" + "0" + "')";
		UpdateUtil.executeUpdate(sql);

		// ｛代码来源配置表｝中也增加一个父类的代码来源
		sql = "insert xt_option_source(id,option_name,table_name,value_col_name," +
				"titile_col_name,order_col_name,filter,option_type,xtbz,template,sdzd) values " +
				"('"
				+ TextUtils.nextSequenceId()
				+ "','"
				+ group_name
				+ "','xt_option_code','code_value','code_title','code_order' "
				+ ",'enabled = ''1'' and group_name=''"
				+ group_name
				+ "'' and ischild =''1''','1','0','"
				+ template
				+ "','"
				+ sdzd + "')";
		UpdateUtil.executeUpdate(sql);

		// 刷新
		ViewCacheManager.refreshTableCache("xt_option_code");
		reloadAll();
	}

	public static void afterDMLXUpdate(String param) {
		String id = param;

		String sql = "select group_name,template from xt_option_group where id = '"
				+ id + "'";
		String[] str = QueryUtil.query(sql);
		String group_name = str[0];
		String template = str[1];

		// 在数据库来源表中修改模板
		sql = "update xt_option_source set template = '" + template
				+ "' where option_name = '" + group_name + "'";
		UpdateUtil.executeUpdate(sql);

		// 刷新
		ViewCacheManager.refreshTableCache("xt_option_source");
		reloadAll();
	}

	public static void deleteDMLX(String id) {

		String sql = "select id ,group_name from xt_option_group where id = '"
				+ id + "'";
		String[] str = QueryUtil.query(sql);
		String group_name = str[1];

		sql = "delete from xt_option_code where group_name = '" + group_name
				+ "'";
		UpdateUtil.executeUpdate(sql);

		sql = "delete from xt_option_group where group_name = '" + group_name
				+ "'";
		UpdateUtil.executeUpdate(sql);

		sql = "delete from xt_option_source where table_name = 'xt_option_code' and filter like '%group_name=''"
				+ group_name + "''%'";
		UpdateUtil.executeUpdate(sql);

		ViewCacheManager.refreshTableCache("xt_option_code");
		reloadAll();

	}

	public static void afterInsertQxz(String param) {

		String XT_QXZ_GUID = param;

		// 岗位数据权限在部门=100

		String XT_BM_QX_GUID = TextUtils.nextSequenceId();

		String sql = "insert xt_bm_qx (id,bm_id,qxz_id) values('"
				+ XT_BM_QX_GUID + "','100'" + ",'" + XT_QXZ_GUID + "')";

		UpdateUtil.executeUpdate(sql);

		// 岗位的默认菜单权限
		XT_BM_QX_GUID = TextUtils.nextSequenceId();

		// 岗位的默认菜单权限，为系统菜单的根菜单。
		sql = "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx ) values ('"
				+ XT_BM_QX_GUID + "','" + XT_QXZ_GUID + "','xt_000100','4')";
		UpdateUtil.executeUpdate(sql);

		// 刷新
		reloadAll();
	}

	public static String getQxzBmResult(String gw_id, HttpServletRequest request) {

		String Y = "\r\n";

		// 查询 系统中的部门，
		String SQLBM = "select id,name from xt_bm where id in ("
				+ "  select b.id from xt_bm a,xt_bm b "
				+ "where a.id like b.id +'%' "
				+ " group by b.id having count(*) = 1 " + ") order by id ";

		String[] xt_bm = QueryUtil.query(SQLBM);

		String[] xt_bm_qx = new String[0];
		if (!TextUtils.isBlank(gw_id)) {
			SQLBM = "select bm_id from xt_bm_qx where " + " qxz_id = '" + gw_id
					+ "'";
			xt_bm_qx = QueryUtil.query(SQLBM);
		}
		String RIA_RET = "<table class=\"bm_ch_table\">" + Y;
		RIA_RET += "<tr>";
		RIA_RET += "<td align = left> ";
		RIA_RET += " 所属部门： ";
		RIA_RET += "</td>";

		RIA_RET += "<td cospan = 3> " + "&nbsp;";
		for (int i = 0; i < xt_bm.length / 2; i++) {
			boolean isChecked = false;
			for (int j = 0; j < xt_bm_qx.length; j++) {
				if (xt_bm_qx[j].equalsIgnoreCase(xt_bm[2 * i])) {
					isChecked = true;
					break;
				}
			}
			if (isChecked) {
				RIA_RET += "<input type='checkbox' " + "name='bm_"
						+ xt_bm[2 * i] + "' checked>" + xt_bm[2 * i + 1]
						+ "";
			} else {
				RIA_RET += "<input type='checkbox' " + "name='bm_" + xt_bm[2
						* i] + "' >" + xt_bm[2 * i + 1] + "";
			}

			// 每三个部门换一行
			if ((i - (i / 3) * 3) == 2) {
				RIA_RET += " <br> ";
			}
		}
		RIA_RET += " </td></tr>" + Y;
		RIA_RET += "</table>";
		return RIA_RET;
	}

	public static void updateQxzBmResult(String qxzid, HttpServletRequest request) {

		ArrayList sqls = new ArrayList();

		sqls.add(" delete xt_bm_qx where " + "  qxz_id = '" + qxzid + "' ");

		String xt_bm_id = "'100'";
		String bm_id = "";

		// 添加insert sql(s)

		String paramName = "";
		String valueName = "";
		for (Enumeration en = request.getParameterNames(); en
				.hasMoreElements();) {
			paramName = (String) en.nextElement();
			if (paramName.indexOf("bm_") == 0) {
				bm_id = paramName.substring("bm_".length());
				xt_bm_id = xt_bm_id + ",'" + bm_id + "'";
				while (true) {
					if (bm_id.length() <= 3) {
						break;
					}
					// 右侧递归，取上级部门码
					bm_id = bm_id.substring(0, bm_id.length() - 3);
					xt_bm_id = xt_bm_id + ",'" + bm_id + "'";
				}
			}
		}

		String xtsf_qxms = PreferenceUtil
				.getPreferenceValue("sf_cydjqxms");

		if (xtsf_qxms.equalsIgnoreCase("0")) {

			String sql = "select id from xt_bm";
			String[] bm_arr = QueryUtil.query(sql);
			for (int i = 0; i < bm_arr.length; i++) {
				xt_bm_id = xt_bm_id + ",'" + bm_arr[i] + "'";
			}
		}

		// 离散数据的权限码的生成
		valueName = " insert xt_bm_qx (id,bm_id,qxz_id ) "
				+ " select '"
				+ qxzid
				+ "'"
				+ "+id id,id bm_id,'"
				+ qxzid
				+ "'"
				+ " qxz_id"
				+ " from xt_bm where id in ("
				+ xt_bm_id
				+ ") ";

		sqls.add(valueName);

		String[] sqlArray = new String[sqls.size()];
		for (int i = 0; i < sqlArray.length; i++) {
			sqlArray[i] = (String) sqls.get(i);
		}
		UpdateUtil.executeBatch(sqlArray);

	}

	public static void xtQxzfpUpdate(HttpServletRequest request) {
		BillModulQxHelper.saveModulQx(request);
		ViewCacheManager.refreshAllCaches();
	}

	public static void autoCreatSubAttachMain(HttpServletRequest request) {
		String mainTaleName = request.getParameter("tableName");
		String sub_billdmain = request.getParameter("subTableName");
		SubTableUploadSql.setupSubTableUpload(mainTaleName, sub_billdmain);
		ViewCacheManager.refreshAllCaches();
	}

	public static String getMulityModulDeleteTemplate(HttpServletRequest request) {

		String retHtml = BillCopyRowsHtml.buildTableRows(request);

		return retHtml;
	}

	public static String getMulityModulDeleteLine() {
		String SQL = "select count(*) from view_yw_table_type ";
		String res[] = QueryUtil.query(SQL);
		return res[0];
	}

	public static void MultyModulDelete(HttpServletRequest request) {
		String lineCount = request.getParameter("lc");

		if (!TextUtils.isBlank(lineCount)) {
			int lc = Integer.parseInt(lineCount);
			for (int i = 0; i < lc; i++) {
				if (!TextUtils.isBlank(request.getParameter("mid_" + i))) {
					String tableDefine = request.getParameter("mid_" + i);
					boolean onlyDefine = request
							.getParameter("delete_define_" + i)
							.equalsIgnoreCase("1") ? true : false;
					TableDataCleaner.deleteTableData(tableDefine,
							true, true, onlyDefine, false);

				}
			}
			ViewCacheManager.refreshAllCaches();
		}
		reloadAll();
	}

	public static String[] getXtQxzfpTemplate(String pageIndex,
			String billModulId,HttpServletRequest request) {
		
		return BillModulQxHelper.buildModulButtonListHtml(pageIndex,
				billModulId, request);
	}

	public static String getQxzNameById(String param) {
		try {
			String id = param;

			String res[] = QueryUtil.query("select name from xt_qxz "
					+ " where id ='" + id + "'");

			if (res == null || res.length != 1) {

				throw new Exception("找不到id为" + id + "的岗位记录！");
			}
			return res[0];
		} catch (Throwable throwable) {
			throw rethrowUnchecked(throwable);
		}
	}

	public static String getXtQxzfpLine(String qxzId) {
		String SQL = "select count(*) from xt_modul where xtbz = '0'";
		String res[] = QueryUtil.query(SQL);
		return res[0];
	}

	public static String YhBillActionInsert(HttpServletRequest request) {

		String ret = "";

		// 插入父类数据
		ret = QueryItem.saveBillFromRequest(request);

		// 修改用户初始密码
		String yh_id = ret;
		String sql = "update xt_yh set password = '"
				+ PasswordCodec.encode(AppConfig.defaultUserPassword)
				+ "' where id = '" + yh_id + "'";
		UpdateUtil.executeUpdate(sql);

		if (ret.indexOf("error") < 0) {

			// 处理新建用户的岗位选择功能
			String[] yh_qxz_id = request.getParameterValues("selectitem");
			if (yh_qxz_id == null) {
				// 该用户没有任何岗位
			} else {

				for (int i = 0; i < yh_qxz_id.length; i++) {
					String GUID = TextUtils.nextSequenceId();
					sql = "insert xt_yh_qxz (id,yh_id,qxz_id) values ('"
							+ GUID + "','" + yh_id + "','" + yh_qxz_id[i]
							+ "')";
					UpdateUtil.executeUpdate(sql);
				}
			}
		}
		return ret;
	}

	public static String YhBillActionGetSheetForModify(HttpServletRequest request) {
		return PermissionHtmlBuilder.buildPermissionHtml(request);

	}
    /**
     * 构建和编辑权位信息
     *
     * @param request
     */
    @SuppressWarnings("unchecked")
    static public String getQxzForbidItemDefine(HttpServletRequest request) {
        String id = "";
        if (TextUtils.isBlank(id = request.getParameter("id"))) {
            return "没有找到岗位和表单的名称！";
        }
        String qxz_id = "", table_id = "";
        String[] result = TextUtils.splitTrimmed(id, AppConfig.tripleDollarMarker);
        if (result.length != 2) {
            return "没有找到岗位的名称！";
        }
        table_id = result[0];
        qxz_id = result[1];
        String tablename = "";
        String sql = "select name from xt_qxz  where id ='" + qxz_id + "'"; //sql取数据
        result = QueryUtil.query(sql); //取数据
        if (result != null && result.length == 1) {
            tablename = result[0];
        } else {
            return "没有找到岗位的名称！";
        }
        String tablecnname = "";
        sql = "select replace (display_name,'子表','内容') from xt_tables  where id ='" + table_id + "'";
        result = QueryUtil.query(sql); //取数据
        if (result != null && result.length == 1) {
            tablecnname = result[0];
        } else {
            return "没有找到表单的名称！";
        }
        sql = "select colume_name id,(case when user_define_name<>'' then user_define_name else display_name end) name from xt_tables_define where is_hidden='0' and table_name = '" + table_id + "'"; //取表单项目定义，id名称（系统或自定义)
        String[] define_result = QueryUtil.query(sql); //取数据
        if (define_result == null || define_result.length < 2) {
            return "没有找到表单的数据项目定义！";
        }
        String[] qxz_forbid_items = null; //目标项目，即禁止访问的项目
        sql = "select forbid_items from xt_qxz_qx_items where id = '" + id + "'";
        result = QueryUtil.query(sql);
        if (result != null && result.length == 1) {
            qxz_forbid_items = TextUtils.splitTrimmed(result[0], ",");
        }
        String nr = "\r\n";
        String sqlreturn = "";
        sqlreturn += "" + nr + "<table  cellspacing=\"0\" class=\"x_bill_main_table\">";
        sqlreturn += nr + "  <tr>";
        sqlreturn += nr + "<td  class=\"x_bill_td_00\" width=\"20%\" align=\"right\">当前岗位:</td>";
        sqlreturn += nr + "<td class=\"x_bill_td_01\" width=\"30%\" align=\"left\">" + tablename + "</td>";
        sqlreturn += nr + "<td  class=\"x_bill_td_00\" width=\"20%\" align=\"right\">当前表单:</td>";
        sqlreturn += nr + "<td class=\"x_bill_td_01\" width=\"30%\" align=\"left\">" + tablecnname + "</td>";
        sqlreturn += nr + "  </tr>";
        sqlreturn += nr + "</table>";
        sqlreturn += nr + "<input name=\"id\" value=\"" + id + "\" type=hidden readonly>";
        sqlreturn += nr + "<input name=\"modul_id\" value=\"view_qxz_date_qx_index_listModul\" type=hidden readonly>";
        //---------------------------------------------------------------------------------
        String selectitem1 = nr + "<td rowspan=\"2\" align=right  class='x_list_item_select_value_td'>";
        String notselectlistitems = selectitem1 + nr + "<select name=\"nonselectitem\" size=\"6\"  multiple  class=\"x_list_item_select_select_td\">";
        String selectitem3 = nr + "<td rowspan=\"2\" align=left  class='x_list_item_select_value_td'>";
        String selectlistitem = selectitem3 + nr + "<select name=\"selectitem\" size=\"6\"  multiple class=\"x_list_item_select_select_td\">";
        List no_post_items = new ArrayList(); //被禁止的子表项目
        if (qxz_forbid_items != null) {
			for (int i = 0; i < qxz_forbid_items.length; i++) {
				no_post_items.add(qxz_forbid_items[i]);
			}
        }
        // 禁止访问的项目放入右侧列表，其余放入左侧列表
        for (int i = 0; i < define_result.length; i += 2) {
			if (no_post_items.contains(define_result[i])) {
				selectlistitem += nr
				        + "\t<option value=\""
				        + define_result[i]
				        + "\" >"
				        + define_result[i + 1]
				        + "</option>";
			} else {
				notselectlistitems += nr
				        + "\t<option value=\""
				        + define_result[i]
				        + "\" >"
				        + define_result[i + 1]
				        + "</option>";
			}
        }
        notselectlistitems += nr + "</select>" + nr + "</td>";
        selectlistitem += nr + "</select>" + nr + "</td>";
        String buttonRight = "" + nr + "<td align=center  class='x_list_item_select_button_td'>";
        buttonRight += nr + "<img src=\"/emadmin/images/c2/button/list_item_select_right.jpg\"  onMouseOver=\"this.style.cursor='hand'\" onClick=\"copySelectedListItem(form1.nonselectitem,form1.selectitem)\"/>";
        buttonRight += nr + "</td>";
        String buttonLeft = "" + nr + "<tr>";
        buttonLeft += nr + "<td align=center  class='x_list_item_select_button_td'>";
        buttonLeft += nr + "<img src=\"/emadmin/images/c2/button/list_item_select_left.jpg\"  onMouseOver=\"this.style.cursor='hand'\" onClick=\"copySelectedListItem(form1.selectitem,form1.nonselectitem)\"/>";
        buttonLeft += nr + "</td>";
        buttonLeft += nr + "</tr>";
        sqlreturn += nr + "<table class='x_list_item_select_table' cellspacing=\"0\" >"
                + nr + " <tr>"
                + nr + "    <td  align=\"center\" class=\"x_list_item_select_title_td\" colspan = 3>表单项目授权</td>"
                + nr + " </tr>"
                + nr + " <tr>"
                + nr + "    <td align=center  class='x_list_item_select_title_td'>允许访问的表单项目</td>"
                + nr + "    <td align=right  class='x_list_item_select_title_td'>&nbsp;</td>"
                + nr + "    <td align=center  class='x_list_item_select_title_td'>禁止访问的表单项目</td>"
                + nr + " </tr>"
                + nr + "  <tr>"
                + nr + notselectlistitems
                + nr + buttonRight
                + nr + selectlistitem
                + nr + "  </tr>"
                + nr + buttonLeft
                + nr + "</table>";
        return sqlreturn;
    }

    /**
     * 保存设置岗位的数据禁止项目，加验证
     *
     * @param request
     */
    static public void saveQxzForbidItemDefine(HttpServletRequest request) {
        try {
            String id = "";
            if (TextUtils.isBlank(id = request.getParameter("id"))) {
                throw new Exception("没有找到需要修改的岗位和表单定义");
            }
            UpdateUtil.executeUpdate("delete xt_qxz_qx_items where id = '" + id + "'");
            String[] saveitem = request.getParameterValues("selectitem");
            if (saveitem == null || saveitem.length == 0)return;
            String forbidItem = "";
            for (int i = 0; i < saveitem.length; i++) {
                forbidItem += "," + saveitem[i];
            }
            forbidItem = forbidItem.substring(1);
            String sql = "insert xt_qxz_qx_items(id,forbid_items) values ('" + id + "','" + forbidItem + "')";
            UpdateUtil.executeUpdate(sql);
            QxItemCache.clearCache();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * 用户信息保存，并重新保存用户所属岗位
     *
     * @param request
     */
    static public String YhBillActionUpdate(HttpServletRequest request) {
        String id = "";
        id = QueryItem.deleteAndSaveBill(request);
        UpdateUtil.executeUpdate("delete xt_yh_qxz where yh_id = '" + id + "'");
        String[] saveitem = request.getParameterValues("selectitem");
        if (saveitem == null)return id;
        for (int i = 0; i < saveitem.length; i++) {
            String qxz_id = saveitem[i];
            String uporadd = TextUtils.nextSequenceId();
            String sql = "insert xt_yh_qxz (id,yh_id,qxz_id) values ('" + uporadd + "','" + id + "','" + qxz_id + "')";
            UpdateUtil.executeUpdate(sql);
        }
        MenuBuilder.clearUserMenu(id);
        return id;
    }

    /**
     * 获取用户信息编辑模版
     *
     * @param request
     */
    static public String getYhBillEditTemplate(HttpServletRequest request) {
        String s = "";
        String nr = "\r\n";
        String modulTarget = ModulRegistry.getModulTarget(request);
        // 构建bill_form类实例
        BillForm bill_form = FunctionAccessCache.getPageForUser(modulTarget, request);
        // 从数据库中取出单据数据
        String bill_datas[][] = QueryItem.queryBillDataFromRequest(bill_form, request);
        // 如果取到了数据，那么需要将数据填到模版当中
        if (bill_datas.length > 0) {
            bill_form.fillRecords(bill_datas);
        }
        // 权限控制脚本
        s += PermissionHtmlBuilder.buildPermissionHtml(request);
        s += "<input type=\"hidden\" name=\"url\" value=\" " + request.getParameter("url") + "\">" + nr;
        return s;
    }

    static public void createOtherRelateToMainTable() {
        ListSqlGenerator.rebuildAllCountGroups();
    }

    /**
     * 用户重置密码
     */
    static public void Userhfmm(HttpServletRequest request) {
        LoginUser.resetPassword(request);
    }

    /**
     * yh_bm部门树（手写）
     *
     * @param request
     * @return
     */
    static public String getYhBmTreeleft(HttpServletRequest request) {
        MenuTreeBuilder treeBuilder = new MenuTreeBuilder();
        treeBuilder.setConfig("xt_bm", "id", "name", "list.jsp", "部门树", "bm_id", "xt_yh_listModul");
        String sql = treeBuilder.buildMenuTree(request);
        return sql;
    }

    /**
     * scan_wlqd_sub树（手写）
     *
     * @param request
     * @return
     */
    static public String getWlqdTree(HttpServletRequest request) {
        String urlStr = "work";
        String nr = "\r\n";
        String id = request.getParameter("id");
        String sql = "";
        int decimal_num = TextUtils.parseIntSafe((PreferenceUtil.getPreferenceValue("decimal_num")));
        sql = "select chmc,sl,id From scan_wlqd where id='" + id + "'";
        String attrs[] = QueryUtil.query(sql);
        if (attrs == null || attrs.length == 0) {
            attrs = new String[3];
            attrs[0] = "未知产品";
            attrs[1] = "未知数量";
            attrs[2] = "未知ID";
        }
        String fid = attrs[2];
        String childTree = "   foldersTree=gFld(\"" + attrs[0] + "[<font color=red>"
                + NumberFormatUtil.format(attrs[1], decimal_num) + "</font>]\", "
                + "\"/emadmin/jsp/common/detail.jsp?modul_id=scan_wlqd_detailModul&id=" + id
                + "&fid=" + fid
                + "&bom_id=" + id + "\","
                + "\"" + urlStr + "\"" + "); " + "\r\n";
        childTree += "   foldersTree.xID=\"" + "root" + "\"; " + "\r\n";
        sql = "select fid,chmc,dwyl,id From scan_wlqd_sub where bom_id='" + id + "'  order by row_index asc";
        attrs = QueryUtil.query(sql);
        if (attrs != null && attrs.length > 0) {
            for (int i = 0; i < attrs.length; i = i + 4) {
                childTree += "fld" + attrs[i + 3] + "=gFld(\""
                        + attrs[i + 1] + "[<font color=red>" + NumberFormatUtil.format(attrs[i + 2], decimal_num)
                        + "</font>]\", "
                        + "\"/emadmin/jsp/scan/bom/detail.jsp?modul_id=scan_wlqd_detailModul&id=" + attrs[i + 3] + "&bom_id=" + id + "\","
                        + "\"" + urlStr + "\"" + ")" + ";" + nr;
                childTree += "fld" + attrs[i + 3] + ".xID = \"" + attrs[i + 3] + "\";" + nr;
                if (attrs[i].equalsIgnoreCase(id)) {
                    childTree += "node" + attrs[i + 3] + "=insFld(foldersTree, fld" + attrs[i + 3] + ");" + nr;
                } else {
                    childTree += "node" + attrs[i + 3] + "=insFld(node" + attrs[i] + ", fld" + attrs[i + 3] + ");" + nr;
                }
            }
        }
        return childTree;
    }

    /**
     * 保存产品结构数（手写）
     *
     * @param request
     * @param response
     * @return
     */
    @SuppressWarnings("unused")
    static public String saveWlqdTree(HttpServletRequest request, HttpServletResponse response) {
        String newId = TextUtils.nextSequenceId();
        String fid = request.getParameter("fid");
        String fwlbm = request.getParameter("fwlbm");
        String fwlmc = request.getParameter("fwlmc");
        String fwlggxh = request.getParameter("fwlggxh");
        String chbm = request.getParameter("chbm");
        String chmc = request.getParameter("chmc");
        String ggxh = request.getParameter("ggxh");
        String dw = request.getParameter("dw");
        String hsl = request.getParameter("hsl");
        String bzdw = request.getParameter("bzdw");
        String chsx = request.getParameter("chsx");
        String dwyl = request.getParameter("dwyl");
        String ch_id = request.getParameter("ch_id");
        String tuhao = request.getParameter("tuhao");
        String fj = request.getParameter("fj");
        String wlly = request.getParameter("wlly");
        String bz = request.getParameter("bz");
        String xt_cpfz_sfpcgl = request.getParameter("xt_cpfz_sfpcgl");
        String xt_cpfz_sfbzqgl = request.getParameter("xt_cpfz_sfbzqgl");
        String bom_id = request.getParameter("bom_id");
        //产品物料数据来源
        String attr[] = Api.sb("select wldh,wlmc,chbm,chmc,ggxh,dw from scan_wlqd where id='" + bom_id + "'");
        String attr2[] = Api.sb("select top 1 row_index From scan_wlqd_sub where id='" + fid + "'");
        String attr3[] = Api.sb("select max(row_index) From scan_wlqd_sub where fid='" + fid + "'");
        // 层级编码：每级3位，新节点在同级最大编码上加10
        String lsh = "010";
        if (attr2.length > 0) {
            lsh = attr2[0] + lsh;
        }
        if (attr3.length > 0 && !TextUtils.isBlank(attr3[0])) {
            String tem_lsh = String.valueOf(TextUtils.parseIntSafe(attr3[0].substring(attr3[0].length() - 3, attr3[0].length())) + 10);
            int num = 0;
            if (tem_lsh.length() != 3) {
                num = 3 - tem_lsh.length() % 3;
            }
            for (int i = 0; i < num; i++) {
                tem_lsh = "0" + tem_lsh;
            }
            lsh = attr3[0].substring(0, attr3[0].length() - 3) + tem_lsh;
        }
        //保存数据
        String sql = " insert into scan_wlqd_sub(id,fid,fwlbm,fwlmc,fwlggxh,chbm,chmc,ggxh,dw,hsl,bzdw,chsx,dwyl,ch_id,tuhao,fj,wlly,row_index,cengci,bz,xt_cpfz_sfpcgl,xt_cpfz_sfbzqgl,bom_id,bomdh,bommc,cpbm,cpmc,cpggxh,cpdw,sfmj)" +
                " values('" + newId + "',";
        sql += " '" + fid + "',";
        sql += " '" + fwlbm + "',";
        sql += " '" + fwlmc + "',";
        sql += " '" + fwlggxh + "',";
        sql += " '" + chbm + "',";
        sql += " '" + chmc + "',";
        sql += " '" + ggxh + "',";
        sql += " '" + dw + "',";
        sql += " '" + hsl + "',";
        sql += " '" + bzdw + "',";
        sql += " '" + chsx + "',";
        sql += " '" + TextUtils.parseFloatSafe(dwyl) + "',";
        sql += " '" + ch_id + "',";
        sql += " '" + tuhao + "',";
        sql += " '" + fj + "',";
        sql += " '" + wlly + "',";
        sql += " '" + lsh + "',";
        sql += " '" + lsh.length() / 3 + "',";
        sql += " '" + bz + "',";
        sql += " '" + xt_cpfz_sfpcgl + "',";
        sql += " '" + xt_cpfz_sfbzqgl + "',";
        sql += " '" + bom_id + "',";
        sql += " '" + attr[0] + "',";
        sql += " '" + attr[1] + "',";
        sql += " '" + attr[2] + "',";
        sql += " '" + attr[3] + "',";
        sql += " '" + attr[4] + "',";
        sql += " '" + attr[5] + "',";
        sql += " '1'";
        sql += ")";
        sql += "\r\n";
        sql += " update scan_wlqd_sub set sfmj='0' where id='" + fid + "'";
        UpdateUtil.executeUpdate(sql);
        return newId;
    }

    /**
     * 物料清单树被update（手写）
     *
     * @param request
     * @param response
     * @return
     */
    @SuppressWarnings("unused")
    static public String updateWlqdTree(HttpServletRequest request, HttpServletResponse response) {
        String nr = "\r\n";
        String id = request.getParameter("id");
        String chbm = request.getParameter("chbm");
        String chmc = request.getParameter("chmc");
        String ggxh = request.getParameter("ggxh");
        String dw = request.getParameter("dw");
        String hsl = request.getParameter("hsl");
        String bzdw = request.getParameter("bzdw");
        String chsx = request.getParameter("chsx");
        String dwyl = request.getParameter("dwyl");
        String ch_id = request.getParameter("ch_id");
        String tuhao = request.getParameter("tuhao");
        String fj = request.getParameter("fj");
        String wlly = request.getParameter("wlly");
        String bz = request.getParameter("bz");
        String xt_cpfz_sfpcgl = request.getParameter("xt_cpfz_sfpcgl");
        String xt_cpfz_sfbzqgl = request.getParameter("xt_cpfz_sfbzqgl");
        String sql = " update scan_wlqd_sub set chbm='" + chbm + "',chmc='" + chmc + "',ggxh='" + ggxh + "',dw='" + dw + "'" +
                ",hsl='" + hsl + "',bzdw='" + bzdw + "',chsx='" + chsx + "',dwyl='" + dwyl + "'," +
                "ch_id='" + ch_id + "',tuhao='" + tuhao + "',fj='" + fj + "',wlly='" + wlly + "',bz='" + bz + "'," +
                "xt_cpfz_sfpcgl='" + xt_cpfz_sfpcgl + "',xt_cpfz_sfbzqgl='" + xt_cpfz_sfbzqgl + "' ";
        sql += " where id='" + id + "'" + nr;
        UpdateUtil.executeUpdate(sql);
        return id;
    }

    /**
     * 物料清单树节点被delete（手写）
     *
     * @param request
     * @param response
     */
    @SuppressWarnings("unused")
    static public void deleteWlqdTree(HttpServletRequest request, HttpServletResponse response) {
        //删除节点及其下级节点，并更新上级的sfmj(是否末级)
        String id = request.getParameter("id");
        String attrs[] = QueryUtil.query(" select fid,bom_id,row_index from scan_wlqd_sub where id='" + id + "'");
        String sql = "delete from scan_wlqd_sub where row_index like '" + attrs[2] + "%' and bom_id='" + attrs[1] + "' ";
        if (attrs != null && attrs.length > 0) {
            sql += " update scan_wlqd_sub set sfmj='1' where id='" + attrs[0] + "'";
        } else {
            sql += " update scan_wlqd_sub set sfmj='0' where id='" + attrs[0] + "'";
        }
        UpdateUtil.executeUpdate(sql);
    }

    /**
     * 修改密码
     *
     * @param request
     */
    static public int changPassword(HttpServletRequest request) {
        return LoginUser.changePassword(request);
    }

    /**
     * 取出用户所属岗位 （手写）
     *
     * @param yh_id
     * @return
     */
    static public String[] getUserQxz(String yh_id) {
        return LoginUser.getRoleIds(yh_id);
    }

    /**
     * 取出用户信息
     *
     * @param yh_id
     * @param cgry_id
     * @return
     */
    static public String[] getUserInfo(String yh_id, String cgry_id) {
        return LoginUser.loadUserInfo(yh_id, cgry_id);
    }

    /**
     * 系统用户登陆验证
     */
    static public String userVerify(HttpServletRequest request, HttpServletResponse response) {
        return LoginUser.login(request, response);
    }

    /**
     * 得到用户所属部门名 （手写）
     *
     * @param yh_id
     * @return
     */
    static public String getUserBm(String yh_id) {
        return LoginUser.getDeptName(yh_id);
    }
	public static String[] getMultiPopResult(HttpServletRequest request) {
		return PopupHelper.buildTreePopupHtml(request);
	}

	public static String getOptionScriptOuput(HttpServletRequest request) {
		return OptionSourceService.buildExportScript(request);
	}

	public static String popGetTitle(String xtPopId) {
		String sql = "select popup_title from xt_popups where id='"
				+ TextUtils.escapeSingleQuote(xtPopId) + "'";
		String[] result = QueryUtil.query(sql);
		return result.length > 0 ? result[0] : "";
	}

	public static String getXtMenuString(String sysid) {
		return new MenuBuilder(sysid).getMenuHtml();
	}

	public static String getXtMenuStringByPool(HttpServletRequest request) {
		return MenuBuilder.buildMenuHtml(request);
	}

	public static String getXtMenuString(HttpServletRequest request) {
		return new MenuBuilder(request).getMenuHtml();
	}

	public static String[] getPopResult(HttpServletRequest request) {
		return PopupHelper.buildPopupHtml(request);
	}

	public static String[] getBachPopResult(HttpServletRequest request) {
		return PopupHelper.buildBachPopupHtml(request);
	}

	public static void autoCreatBill(HttpServletRequest request) {
		String tableName = request.getParameter("tableName");
		boolean createUpdateTemplate = false;
		if (!TextUtils.isBlank(request.getParameter("create_update_template"))) {
			createUpdateTemplate = true;
		}
		boolean createCountTemplate = false;
		if (!TextUtils.isBlank(request.getParameter("create_count_template"))) {
			createCountTemplate = true;
		}
		String menuId = request.getParameter("menu_id");
		new BillPrinter().buildBillSql(tableName, menuId, createUpdateTemplate,
				createCountTemplate, false);
		SpecialDbScripts.runScriptsForTable(tableName);
	}

	public static void autoReCreatMultiBill(String ids) {
		try {
			TableMetaHelper.clearCache();
			if (!TextUtils.isBlank(ids)) {
				// 执行查询得到需要重建的表名
				String[] tableNames = QueryUtil.query(ids);
				String failedTables = "";
				for (int i = 0; i < tableNames.length; i++) {
					if (!TextUtils.isBlank(tableNames[i])) {
						try {
							TableCleaner.cleanupTable(tableNames[i], true);
						} catch (Exception e) {
							failedTables = failedTables + tableNames[i] + ";<br> \r\n";
							if (Api.getDebugStatus()) {
								e.printStackTrace();
							}
						}
					}
				}
				if (!TextUtils.isBlank(failedTables)) {
					throw new Exception("以下为未创建成功的表：<br>\r\n"
							+ failedTables);
				}
			}
			reloadAll();
		} catch (Throwable undeclared$) {
			throw rethrowUnchecked(undeclared$);
		}
	}

	public static void autoReCreatMultiBill(String ids, boolean removeLockList) {
		try {
			TableMetaHelper.clearCache();
			boolean lockLoaded = removeLockList;
			if (!TextUtils.isBlank(ids)) {
				// 执行查询得到需要重建的表名
				String[] tableNames = QueryUtil.query(ids);
				String failedTables = "";
				for (int i = 0; i < tableNames.length; i++) {
					if (!TextUtils.isBlank(tableNames[i])) {
						try {
							TableCleaner.cleanupTable(tableNames[i], false);
						} catch (Exception e) {
							failedTables = failedTables + tableNames[i] + ";<br> \r\n";
							if (Api.getDebugStatus()) {
								e.printStackTrace();
							}
						}
					}
				}
				if (lockLoaded) {
					SpecialDbScripts.runAllScripts();
				}
				if (!TextUtils.isBlank(failedTables)) {
					throw new Exception("以下为未创建成功的表：<br>\r\n"
							+ failedTables);
				}
			}
			reloadAll();
		} catch (Throwable undeclared$) {
			throw rethrowUnchecked(undeclared$);
		}
	}

	public static void creatAllBatchShenPiAndJiZhang() {
		BatchSqlBuilder.createBatchModules();
		reloadAll();
	}
	/**
	 * 刷新型缓存区重新加载
	 * 
	 * @param request
	 */
	public static void reload(HttpServletRequest request) {
		if (!TextUtils.isBlank(request.getParameter("all"))) {
			reloadAll();
			return;
		}
		if (!TextUtils.isBlank(request.getParameter("Qx"))) {
			PermissionChecker.clearCaches();
		}
		if (!TextUtils.isBlank(request.getParameter("XtMenuTree"))) {
			MenuBuilder.reloadMenus();
		}
		if (!TextUtils.isBlank(request.getParameter("BillFactory"))) {
			FunctionAccessCache.clearCache();
		}
		if (!TextUtils.isBlank(request.getParameter("PopFactory"))) {
			PopupHelper.clearCache();
		}
		if (!TextUtils.isBlank(request.getParameter("XtBillCopyFactory"))) {
			BillCopyCache.clear();
		}

		if (!TextUtils.isBlank(request.getParameter("XtCountFactory"))) {
			CountCache.clear();
		}
		if (!TextUtils.isBlank(request.getParameter("XtListFactory"))) {
			ListDefineCache.clearCache();
		}
		if (!TextUtils.isBlank(request.getParameter("XtModuleFactory"))) {
			ModulRegistry.clearCaches();
		}
		if (!TextUtils.isBlank(request.getParameter("XtModulTypeFactory"))) {
			ModulTypeRegistry.clearCache();
		}
		if (!TextUtils.isBlank(request.getParameter("XtOptionFactory"))) {
			OptionSourceService.clearCache();
		}
		if (!TextUtils.isBlank(request.getParameter("XtTableFactory"))) {
			TableMetaHelper.clearCache();
		}
		if (!TextUtils.isBlank(request.getParameter("XtTableRelationFactory"))) {
			TableRelationRegistry.resetLoaded();
		}
		if (!TextUtils.isBlank(request.getParameter("XtTableUseLimitFactory"))) {
			TableDefineCache.clearCache();
		}
		if (!TextUtils.isBlank(request.getParameter("XtValueLimitFactory"))) {
			CacheHolder.clear();
		}

	}

	public static void reloadAll() {
		ViewCacheManager.refreshAllCaches();
	}

	/**
	 * 单表，自动生成统计模板
	 * 
	 * @param query
	 * @param first
	 * @param second
	 * @param limit
	 * @param view
	 * @param writer
	 * @param viewMode
	 * @param menu
	 * @throws IOException
	 */
	public static void creatCount(String query, String first, String second,
			String limit, String view, String writer, String viewMode,
			String menu) throws IOException {
		CountSqlGenerator.exportTemplate(query, first, second, limit, view,
				writer, viewMode, menu);
	}

	@SneakyThrows
	public static void autoCreatSubBill(HttpServletRequest request) {
		String childName = request.getParameter("subTableName");
		String parentName = request.getParameter("tableName");
		String foreignKey = request.getParameter("foreignKey");
		SubTableBuilder.addSubTable(childName, parentName, foreignKey);
		SpecialDbScripts.runScriptsForTable(childName);
		reloadAll();
	}

	/**
	 * 获取该单据下，可复制单据
	 * 
	 * @param request
	 * @return
	 */
	public static String[] getCopySheetForModify(HttpServletRequest request) {
		return BillCopyCache.prepareCopy(request);
	}

	public static String billCopyActionInsert(HttpServletRequest request) {
		String term = ModulRegistry.getModulTarget(request);
		BillCopyConfig cfg = BillCopyCache.findBillCopyByKey(term);
		if (cfg == null) {
			return "";
		}
		String bid = cfg.pageId;
		BillForm bd = FunctionAccessCache.getPageForUser(bid, request);

		return QueryItem.submitBill(bd, request);
	}

	public static void userWordDefineClear(HttpServletRequest request) {
		WordDefine.deleteDefine(request);
	}
	public static String getErrorMessage(String errorinfo) {
		return ErrorMessages.errorMessage(errorinfo);
	}

	public static void buildUserWordDefine(HttpServletRequest request) {
		WordDefine.saveDefine(request);
	}

	public static void userWordDefineDelete(HttpServletRequest request) {
		String wordId = request.getParameter("id");
		WordDefine.deleteDefine(request);
		String sqlDel = "delete xt_uword_define where id = '" + wordId + "'";
		UpdateUtil.executeUpdate(sqlDel);
	}

	public static void autoReCreatBill(HttpServletRequest request) {
		TableMetaHelper.clearCache();
		HttpServletRequest request2 = request;
		String tableName = request2.getParameter("tableName");
		String saveOldFlag = request2.getParameter("save_old_template");
		if (TextUtils.isBlank(saveOldFlag)) {
			// 如果不保存原功能单据，首先删除原有的单据
			String sqlSubDel = "delete xt_bills_after_adjust where id in ('"
					+ tableName + "_addBill','" + tableName + "_detailBill','"
					+ tableName + "_printBill','" + tableName
					+ "_updateBill') ";
			UpdateUtil.executeUpdate(sqlSubDel);

		}
		TableCleaner.cleanupTable(tableName, true);
		reloadAll();

	}

	public static String getUserWordDefineSet(HttpServletRequest request) {
		try {
			String selectId = request.getParameter("id");
			if (TextUtils.isBlank(selectId)) {
				return "";
			}
			WordDefine wordDefine = WordDefine.findById(selectId);
			ArrayList<UwordDefineColumn> colList = new ArrayList<UwordDefineColumn>();
			if (!TextUtils.isBlank(wordDefine.tableName)) {
				colList = UwordDefineColumn.loadColumns(wordDefine.wordId);
				for (int i = 0; i < colList.size(); i++) {
					((UwordDefineColumn) colList.get(i)).selected = 1;
				}
			}
			String checkStr = "";
			CaseInsensitiveMap caseInsensMap = new CaseInsensitiveMap();
			for (int i = 0; i < colList.size(); i++) {
				UwordDefineColumn col = (UwordDefineColumn) colList.get(i);
				checkStr = col.displayName;
				caseInsensMap.put(checkStr, checkStr);
			}
			int loopNum = 0;
			String tmpStr = "";
			CaseInsensitiveMap caseTmpMap = new CaseInsensitiveMap();
			String tmpTemplate = wordDefine.wordTemplate;
			if (TextUtils.isBlank(tmpTemplate)) {
				throw new Exception(" WORD模板不允许为空,请修改业务定义！");
			}
			while (tmpTemplate.indexOf("[") > -1 && tmpTemplate.indexOf("]") > -1) {
				int r = tmpTemplate.indexOf("[");
				int c = tmpTemplate.indexOf("]");
				tmpStr = tmpTemplate.substring(r + 1, c);
				tmpStr = TextUtils.stripHtmlTags(tmpStr);
				// 定义名称
				if (TextUtils.isBlank(tmpStr)) {
					tmpTemplate = tmpTemplate.substring(c + 1);
					continue;
				}
				// 重复性检查
				if (!TextUtils.isBlank((String) caseTmpMap.get(tmpStr))) {
					throw new Exception("你定义的列名称[" + tmpStr + "]重复了！");

				} else {
					caseTmpMap.put(tmpStr, tmpStr);
				}
				// 重复性检查结束
				tmpTemplate = tmpTemplate.substring(c + 1);
				if (!UwordDefineColumn.clearSelectionByName(tmpStr,
						colList)) {
					UwordDefineColumn col = new UwordDefineColumn();
					int orderIndex = colList.size() + 1;
					col.id = TextUtils.nextSequenceId();
					col.fid = wordDefine.wordId;
					col.rowIndex = String.valueOf(orderIndex * 10);
					CodeConverter converter = new CodeConverter();
					col.columeName = "wus_" + converter.convert(tmpStr).toLowerCase();
					if (col.columeName.length() > 10) {
						col.columeName = col.columeName.substring(0, 9);
					}
					col.displayName = tmpStr;
					colList.add(col);
				}

			}
			if (caseTmpMap.size() == 0) {
				throw new Exception(" 没有查找出你定义的业务列名称,请检查你列名称是否用西文\"[]\"进行的定义,例如\"姓名\"的定义方式为:[姓名]！");
			}
			UwordDefineColumn.markColumnsInUse(colList, wordDefine.tableName);
			UwordDefineColumn.saveColumns(colList);
			String strs = "\r\n";
			int cols = 10;
			String ret = "<table class=\"list_result_table\"  border=\"0\" >"
					+ strs;
			UwordDefineColumn col = null;
			String html = "";
			int i = 0;
			for (i = 0; i < colList.size(); i++) {
				// 每输出10行明细重复一次标题行
				if ((loopNum) % cols == 0) {
					ret += ("<tr class='list_result_title_tr'>" + strs);
					ret += ("          <td  align='center' nowrap  width='8%'> 列名称  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='8%'> 数据类型  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='8%'> 小数位数  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='8%'> 项目类型  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='8%'> 必录项  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='8%'> 唯一项  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='8%'> 合计项  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='8%'> 列名称  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='15%'> 选项内容（用西文的“,”分隔）   </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='9%'> 系统默认定义  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='9%'> 常量默认定义  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='9%'> 长度  </td> "
							+ strs);
					ret += ("\t\t</tr>" + strs);

				}
				col = (UwordDefineColumn) colList.get(i);
				if (col.selected != 1) {
					loopNum++;
					// 明细行&列标记
					ret += ("\t\t\t<tr >" + strs);
					html = "\t\t\t\t<td  nowrap  class="
							+ "'list_result_td01'" + " >" + col.displayName + "&nbsp;"
							+ "</td>";
					ret += html + strs;
					// 列内容
					if (col.isCreate.equalsIgnoreCase("1")) {
						html = "\t\t\t\t<td  nowrap  class="
								+ "'list_result_td00'"
								+ " >"
								+ OptionSourceService.getOptionLabel("011",
										col.columeType) + "&nbsp;" + "</td>";
					} else {
						html = "\t\t\t\t<td  nowrap  class="
								+ "'list_result_td00'" + " >" + "<select name=\""
								+ "colume_type_" + col.id + "\">"
								+ OptionSourceService.buildOptionList("", "011",
										null, col.columeType, "0", "0", "0")
								+ "</select>" + "&nbsp;" + "</td>";
					}
					ret += html + strs;
					String decimalNum = "";
					if (col.columeType.equalsIgnoreCase("2")
							|| col.columeType.equalsIgnoreCase("6")) {
						decimalNum = col.decimalNum;
					}
					html = "\t\t\t\t<td  nowrap  class="
							+ "'list_result_td00'"
							+ " >"
							+ "<input onFocus=\"this.select()\"  name=\""
							+ ("decimal_num_" + col.id)
							+ "\""
							+ " value=\""
							+ decimalNum
							+ "\""
							+ " regName =\"小数位数\"" + "  reg = \"_int_\"" + "\""
							+ "  type=\"text\" size=8 >" + "&nbsp;" + "</td>";
					ret += html + strs;
					if (col.isCreate.equalsIgnoreCase("1")) {
						html = "\t\t\t\t<td  nowrap  class="
								+ "'list_result_td01'"
								+ " >"
								+ OptionSourceService.getOptionLabel("uwdxmlx",
										col.itemType) + "&nbsp;</td>";
					} else {
						html = "\t\t\t\t<td  nowrap  class="
								+ "'list_result_td01'" + " >" + "<select name=\""
								+ "colume_type_" + col.id + "\">"
								+ OptionSourceService.buildOptionList("", "uwdxmlx",
										null, col.itemType, "0", "0", "0") + "</select>"
								+ "&nbsp;</td>";
					}
					ret += html + strs;
					// 是否必录项
					String ck = "";
					if (col.isRequired.equalsIgnoreCase("1")) {
						ck = " checked ";
					} else {
						ck = " ";
					}
					html = "\t\t\t\t<td  nowrap  class="
							+ "'list_result_td00'"
							+ " >"
							+ "<input name=\""
							+ ("is_required_" + col.id)
							+ "\""
							+ " type=\"checkbox\" "
							+ "id=\"ccc\" value=\"1\" "
							+ ck
							+ " > "
							+ "&nbsp;"
							+ "</td>";
					ret += html + strs;
					// 是否唯一项
					ck = "";
					if (col.isUnique.equalsIgnoreCase("1")) {
						ck = " checked ";
					} else {
						ck = " ";
					}
					html = "\t\t\t\t<td  nowrap  class="
							+ "'list_result_td01'"
							+ " >"
							+ "<input name=\""
							+ ("is_unique_" + col.id)
							+ "\""
							+ " type=\"checkbox\" "
							+ "id=\"ccc\" value=\"1\" "
							+ ck
							+ " > "
							+ "&nbsp;"
							+ "</td>";

					ret += html + strs;
					// 是否合计项
					ck = "";
					if (col.isRequiredSum.equalsIgnoreCase("1")) {
						ck = " checked ";
					} else {
						ck = " ";
					}
					html = "\t\t\t\t<td  nowrap  class="
							+ "'list_result_td00'"
							+ " >"
							+ "<input name=\""
							+ ("is_required_sum_" + col.id)
							+ "\""
							+ " type=\"checkbox\" "
							+ "id=\"ccc\" value=\"1\" "
							+ ck
							+ " > "
							+ "&nbsp;"
							+ "</td>";

					ret += html + strs;
					// 中文列名称
					html = "\t\t\t\t<td  nowrap  class="
							+ "'list_result_td01'" + " >" + col.displayName + "&nbsp;"
							+ "</td>";
					ret += html + strs;
					// 选项内容
					if (col.isCreate.equalsIgnoreCase("1")) {
						html = col.optionValue;
					} else {
						html = " <input onFocus=\"this.select()\" name=\""
								+ ("option_value_" + col.id)
								+ "\""
								+ " "
								+ " type=\"text\" "
								+ " regName =\"选项内容\"  "
								+ " "
								+ " value=\"" + col.optionValue + "\" size=30 >";

					}
					html = "\t\t\t\t<td  nowrap  class=" + "'list_result_td00'"
							+ " >" + html + "&nbsp;" + "</td>";
					ret += html + strs;

					// 选项内容结束
					// 系统默认定义
					html = "\t\t\t\t<td  nowrap  class="
							+ "'list_result_td01'"
							+ " >"
							+ "<select name=\""
							+ ("xtdefaultdefine_" + col.id)
							+ "\">"
							+ OptionSourceService.buildOptionList("", "014", null,
									col.xtDefaultDefine, "0", "0", "0") + "</select>" + "&nbsp;"
							+ "</td>";
					ret += html + strs;

					html = "<td  class=" + "'list_result_td00'"
							+ "  align=left> "
							+ " <input onFocus=\"this.select()\" name=\""
							+ ("finaldefine_" + col.id) + "\"" + " "
							+ " type=\"text\" "
							+ " regName =\"常量默认定义\"  " + " " + " value=\""
							+ col.finalDefine + "\" size=10>" + "\t</td>  \t";
					ret += html + strs;

					html = "<td  class=" + "'list_result_td01'"
							+ "  align=left> "
							+ " <input onFocus=\"this.select()\" name=\""
							+ ("col_line_" + col.id) + "\"" + " " + " type=\"text\" "
							+ " regName =\"列的长度\"  " + " " + " value=\""
							+ col.numericFlag + "\" size=10>" + "\t</td>  \t";
					ret += html + strs;
				}
			}
			ret += ("</table>");

			return ret;
		} catch (Throwable undeclared$) {
			throw rethrowUnchecked(undeclared$);
		}
	}
	@SneakyThrows
	public static void creatBillCopy(String table_from,String table_to,String rel_from,String rel_to,String from,String to,String uuid,String mod_fun_first,String mod_fun_to,String table_to1,String mod_fun_to1){	
		BillCopyScript.buildCopy(table_from,table_to,rel_from,rel_to,from,to,uuid,mod_fun_first,mod_fun_to,table_to1,mod_fun_to1);
	}
	@SneakyThrows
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
			throw rethrowUnchecked(e);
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
			if(tmpStr.length==4){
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
				querySql+=","+table_name+".id";// 分页按 id 取当前页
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
							+ fieldDefineList.size() + 2) {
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
								String temp_value=NumberFormatUtil.format(new_value,Integer.parseInt(((ExcelColumnDefine)fieldDefineList.get(j)).decimalNum));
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
			throw rethrowUnchecked(e);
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
			if(tmpStr.length==4){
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
								String temp_value=NumberFormatUtil.format(new_value,Integer.parseInt(((ExcelColumnDefine)fieldDefineList.get(j)).decimalNum));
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
			throw rethrowUnchecked(e);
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
    //更新仓库和货品对应数据
    public static void updateCkChResult(HttpServletRequest request) {
        String sql[] = null;
        ArrayList sqlList = new ArrayList();
        String sqlTemp;
        ArrayList chIdsNow = new ArrayList();
        ArrayList chIdsPrev = new ArrayList();
        Enumeration parameterNames = request.getParameterNames();
        String temp;
        while (parameterNames.hasMoreElements()) {
            temp = (String) parameterNames.nextElement();
            if (temp.indexOf("ch_id_") == 0) {
                chIdsNow.add(temp.substring("ch_id_".length()));
            } else if (temp.indexOf("old_ch_id_") == 0) {
                if (request.getParameter(temp).length() > 0) {
                    chIdsPrev.add(temp.substring("old_ch_id_".length()));
                }
            }
        }
        for (int i = 0; i < chIdsNow.size(); i++) {
            if (!chIdsPrev.contains(chIdsNow.get(i))) {
                //插入
                sqlTemp = "insert into kc_scs(id,chbm,chmc,ch_id,ggxh,dw,chpp,cd,chlx,xt_cpfz_yxq,"
                        + "xt_cpfz_sfbzqgl,xt_cpfz_sfpcgl,ck_id,kysl,scs,jchsl,bzdw,bzsl,hsl,sl,tp,ckcbj,cklsj,chsx,jjfs,bzq,bz,autokeyword,"
                        + "lrr,lrbm,lrsj,"
                        + "enabled,"
                        + "yjts,ybm,bizhong,jg1,jg2,jg3,jg4,jg5,bxq,ywy_mc,ywy_id,ywbm_mc,ywbm_id,jcdj,jcje)"
                        + "select '" + request.getParameter("ck_id") + chIdsNow.get(i) + "',a.chbm,a.chmc,a.id,a.ggxh,a.dw,a.chpp,a.cd,"
                        + "a.chlx,'',a.xt_cpfz_sfbzqgl,a.xt_cpfz_sfpcgl,"
                        + "'" + request.getParameter("ck_id") + "'"
                        + ",0,0,a.hsl,a.bzdw,"
                        + "0,a.hsl,a.sl,a.tp,a.ckcbj,a.cklsj,a.chsx,a.jjfs,a.bzq,a.bz,a.autokeyword,a.lrr,a.lrbm,a.lrsj,"
                        + "a.enabled,"
                        + "a.yjts,a.ybm,a.bizhong,a.jg1,a.jg2,a.jg3,a.jg4,a.jg5,a.bxq,"
                        + "a.ywy_mc,a.ywy_id,a.ywbm_mc,a.ywbm_id,0,0"
                        + " from jc_chda a "
                        + " where a.id='" + chIdsNow.get(i) + "'";
                sqlList.add(sqlTemp);
            }
        }
        for (int i = 0; i < chIdsPrev.size(); i++) {
            if (!chIdsNow.contains(chIdsPrev.get(i))) {
                //删除
                temp = request.getParameter("ck_id");
                temp = (String) chIdsPrev.get(i);
                sqlTemp = "delete from kc_scs "
                        + " where ck_id='" + request.getParameter("ck_id") + "' and ch_id='" + chIdsPrev.get(i) + "' ";
                sqlList.add(sqlTemp);
            }
        }
        //开始执行数据库操作
        sql = new String[sqlList.size()];
        for (int i = 0; i < sql.length; i++) {
            sql[i] = (String) sqlList.get(i);
        }
        UpdateUtil.executeBatch(sql);
    }

    public static String[] getKcspzInit(HttpServletRequest request) {
        String[] ret;
        try {
            //注意：在html标签中，换行应以 <br>作用，否则很多换行标识\r\n不能识别
            String lineSep = "\r\n";
            String temp = "请选择仓库：<select name='ck' >";
            String[] ck = OptionSourceService.getOptionsForUser("242", request);
            if (ck == null || ck.length == 0) {
                throw new LFException("没有权限查看任何仓库的信息，请进行相应授权。");
            }
            String ck_id = request.getParameter("ck");
            String str;

            if (ck_id == null) {
                ck_id = "";
            }
            for (int i = 0; i < ck.length; i += 2) {
                str = "selected";
                temp = temp + "<option value='" + ck[i] + "'" + (ck[i].equalsIgnoreCase(ck_id) ? str : "") + " >" + ck[i + 1] + "</option>";
            }
            temp += "</select> <input type='submit' value='确定'> ";
            ret = new String[2];
            ret[0] = temp;
            if (ck_id.length() == 0) {
                ck_id = ck[0];
            }
            String[] result = QueryUtil.query(
                    "select a.chlx,a.id,a.chbm,a.chmc,b.id,b.ch_id,a.ggxh,a.dw,case when c.jcdj is null then 0 else c.jcdj end as jcdj,case when c.jcsl is null then 0 else c.jcsl end as jcsl,case when c.jcje is null then 0 else c.jcje end as jcje  from jc_chda a, jc_ckchdz b,kc_kcspz c where a.id *=c.ch_id and b.ck*=c.ck_id and a.id = b.ch_id and b.ck='" + ck_id + "' order by a.chlx,a.id");

            //拼列表,采用html标签的方式
            temp = "<table class=\"ck_ch_table\">" + lineSep;
            temp += "<tr><td class=\"ck_ch_out_table_title_td1\" nowrap>货品编码</td><td  class=\"ck_ch_out_table_title_td2\" nowrap>货品名称</td><td  class=\"ck_ch_out_table_title_td2\" nowrap>规格型号</td>" +
                    "<td align='center' class=\"ck_ch_out_table_title_td2\" nowrap>单位</td>" +
                    "<td  class=\"ck_ch_out_table_title_td2\" nowrap>期初数量</td>" +
                    "<td  class=\"ck_ch_out_table_title_td2\" nowrap>期初金额</td></tr>" + lineSep;
            for (int i = 0; i < result.length; i = i + 11) {
                temp += "<tr class='ck_ch_inner_table_tr" + i % 2 +
                        "' onMouseOver='javascript:this.className=\"mouse_over_td\";' onMouseOut='javascript:this.className=\"ck_ch_inner_table_tr" + i % 2 + "\";'>";
                temp = temp + "<td nowrap>" + result[i + 2] + "&nbsp;<input type=hidden readonly name='chbm_" + result[i + 1] + "' value='" + result[i + 2] + "'></td>";
                temp = temp + "<td nowrap>" + result[i + 3] + "&nbsp;<input type=hidden readonly name='chmc_" + result[i + 1] + "' value='" + result[i + 3] + "'></td>";
                temp = temp + "<td nowrap>" + result[i + 6] + "&nbsp;<input type=hidden readonly name='ggxh_" + result[i + 1] + "' value='" + result[i + 6] + "'></td>";
                temp = temp + "<td  align='center' nowrap>" + result[i + 7] + "&nbsp;<input type=hidden readonly name='dw_" + result[i + 1] + "' value='" + result[i + 7] + "'></td>";
                temp += "<td nowrap><input type=text onFocus=\"this.select()\"  regName =\"期初数量\"  reg = \"_int_\"  name='sl_" + result[i + 1] + "' value='" + result[i + 9] + "'></td>";
                temp += "<td nowrap><input type=text onFocus=\"this.select()\"  regName =\"期初金额\"  reg = \"_real_\"   name='je_" + result[i + 1] + "' value='" + result[i + 10] + "'></td>";
                temp += "</tr>";
            }
            temp += "</table><input type='hidden' name='ck_id' value='" + ck_id + "'>" + lineSep;
            ret[1] = temp;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
        return ret;
    }

    //更新仓库货品的期初数据
    public static void updateKcspzInit(HttpServletRequest request) {
        String sql[] = null;
        Enumeration parameterNames = request.getParameterNames();

        String temp, id;
        HttpSession session = request.getSession();
        LoginUser user = new LoginUser();
        user.loadFrom((String[]) session.getAttribute("userInfo"));
        double dj = 0, sl, je;
        ArrayList sqlList = new ArrayList();
        while (parameterNames.hasMoreElements()) {
            temp = (String) parameterNames.nextElement();
            if (temp.indexOf("chbm_") == 0) {
                id = temp.substring(5);
                //删除
                temp = "delete from kc_kcspz where ck_id='" + request.getParameter("ck_id") + "' ";
                sqlList.add(temp + "and ch_id='" + id + "'");
                temp = "insert into kc_kcspz (id,rls,ywlx,djlx,ck_id,ckmc,chbm,chmc,ch_id,ggxh,dw,jcdj,jcsl,jcje,"
                        + "jzzt,jiezbz,jzr,jzrq) values ";
                temp = temp + "('" + TextUtils.nextSequenceId() + request.getParameter("ck_id") + "',";
                temp = temp + "'000000000',";
                temp = temp + "'405','期初',";
                temp = temp + "'" + request.getParameter("ck_id") + "',";
                temp = temp + "'" + OptionSourceService.getOptionLabel("242", request.getParameter("ck_id")) + "',";

                temp = temp + "'" + request.getParameter("chbm_" + id) + "',";
                temp = temp + "'" + request.getParameter("chmc_" + id) + "',";
                temp = temp + "'" + id + "',";
                temp = temp + "'" + request.getParameter("ggxh_" + id) + "',";
                temp = temp + "'" + request.getParameter("dw_" + id) + "',";

                dj = 0;
                try {
                    je = new Double(request.getParameter("je_" + id)).doubleValue();
                    sl = new Double(request.getParameter("sl_" + id)).doubleValue();
                    if (sl > 0) {
                        dj = je / sl;
                    }
                } catch (Exception exx) {
                    // 数量或金额不是数字时单价按0计
                }
                temp = temp + "" + String.valueOf(dj) + ",";
                temp = temp + "" + request.getParameter("sl_" + id) + ",";
                temp = temp + "" + request.getParameter("je_" + id) + ",";

                temp = temp + "'1','1',";
                temp = temp + "'" + user.userId + "',";
                temp = temp + "'" + TextUtils.today() + "') ";
                sqlList.add(temp);
            }
        }

        //开始执行数据库操作
        sql = new String[sqlList.size()];
        for (int i = 0; i < sql.length; i++) {
            sql[i] = (String) sqlList.get(i);
        }
        UpdateUtil.executeBatch(sql);
    }

    /**
     * 安全库存
     */
    public static String[] getAQKC(HttpServletRequest request) {
        String[] ret;
        try {
            //注意：在html标签中，换行应以 <br>作用，否则很多换行标识\r\n不能识别
            String lineSep = "\r\n";
            String temp = "<span class='x_ck_ch_search_span1'>请选择仓库：</span><select name='ck'  regName =\"仓库\"  reg = \"_rs_\"  class='x_ck_ch_search_ck_select'>";
            String[] ck = OptionSourceService.getOptionsForUser("242", request);
            if (ck == null || ck.length == 0) {
                throw new LFException("没有权限查看任何仓库的信息，请进行相应授权。");
            }
            String ck_id = request.getParameter("ck");
            String str, keywords = request.getParameter("keywords");

            if (ck_id == null) {
                ck_id = "";
            }
            if (keywords == null) {
                keywords = "";
            }
            temp += "<option value=''>请选择</option>";
            for (int i = 0; i < ck.length; i += 2) {
                str = "selected";
                temp = temp + "<option value='" + ck[i] + "'" + (ck[i].equalsIgnoreCase(ck_id) ? str : "") + " >" + ck[i + 1] + "</option>";
            }
            temp += "</select><span class='x_ck_ch_search_span1'>&nbsp;<font color=\"#FF0000\">*</font>&nbsp;&nbsp;输入编码或名称：</span><input type='text' name='keywords' value='" + keywords + "'  class='x_ck_ch_search_chbm_input'>";
            ret = new String[2];
            ret[0] = temp;
            if (TextUtils.isBlank(ck_id)) {
                ret[1] = "";
                return ret;
            }
            String sql = "select a.id,a.ch_id,a.chbm,a.chmc,a.zgkc,a.zdkc,a.aqkc,b.ggxh,b.dw from jc_ckchdz a,jc_chda b  where a.ck='" + ck_id + "' and a.ch_id=b.id";

            if (keywords.length() > 0) {
                sql = sql + " and (a.chbm like '%" + keywords + "%' or b.autokeyword like '%" + keywords + "%' or  a.chmc like '%" + keywords + "%')";
            }
            sql += " order by a.chbm";
            String[] result = QueryUtil.query(sql);

            //拼列表,采用html标签的方式
            temp = "<table class=\"x_ck_ch_table\" cellspacing='0'>" + lineSep;
            temp += "<tr><td class=\"x_ck_ch_out_table_title_td\" nowrap>货品编码</td><td  class=\"x_ck_ch_out_table_title_td\" nowrap>货品名称</td><td  class=\"x_ck_ch_out_table_title_td\" nowrap>规格型号</td>" +
                    "<td  class=\"x_ck_ch_out_table_title_td\" nowrap>计量单位</td>" +
                    "<td  class=\"x_ck_ch_out_table_title_td\" nowrap>库存上限</td>" +
                    "<td  class=\"x_ck_ch_out_table_title_td\" nowrap>库存下限</td></tr>" + lineSep;
            for (int i = 0; i < result.length; i = i + 9) {
                temp += "<tr class='x_ck_ch_inner_table_tr" + i % 2 +
                        "' onMouseOver='javascript:this.className=\"mouse_over_td\";' onMouseOut='javascript:this.className=\"x_ck_ch_inner_table_tr" + i % 2 + "\";'>";
                temp += "<td class=\"x_ck_ch_out_table_ch_td\" nowrap>" + result[i + 2] + "&nbsp;<input type=hidden readonly name='chbm_" + result[i + 2] + "' value='" + result[i + 2] + "'></td>";
                temp += "<td class=\"x_ck_ch_out_table_ch_td\" nowrap>" + result[i + 3] + "&nbsp;<input type=hidden readonly name='chmc_" + result[i + 2] + "' value='" + result[i + 3] + "'></td>";
                temp += "<td class=\"x_ck_ch_out_table_ch_td\" nowrap>" + result[i + 7] + "&nbsp;</td>";
                temp += "<td class=\"x_ck_ch_out_table_ch_td\" nowrap>" + result[i + 8] + "&nbsp;</td>";
                temp += "<td class=\"x_ck_ch_out_table_ch_td\" nowrap><input type=text onFocus=\"this.select()\"  regName =\"库存上限\"  reg = \"_int_\"  name='zgkc_" + result[i + 2] + "' value='" + TextUtils.parseIntSafe(result[i + 4]) + "'></td>";
                temp += "<td class=\"x_ck_ch_out_table_ch_td\" nowrap><input type=text onFocus=\"this.select()\"  regName =\"库存下限\"  reg = \"_int_\"   name='zdkc_" + result[i + 2] + "' value='" + TextUtils.parseIntSafe(result[i + 5]) + "'></td>";
                temp += "</tr>";
            }
            temp += "</table><input type='hidden' name='ck_id' value='" + ck_id + "'>" + lineSep;
            ret[1] = temp;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
        return ret;
    }

    /**
     * 安全库存
     */
    public static void updateAQKC(HttpServletRequest request) {
        String sql[] = null;
        Enumeration parameterNames = request.getParameterNames();
        String temp, id;
        HttpSession session = request.getSession();
        LoginUser user = new LoginUser();
        user.loadFrom((String[]) session.getAttribute("userInfo"));
        ArrayList sqlList = new ArrayList();
        while (parameterNames.hasMoreElements()) {
            temp = (String) parameterNames.nextElement();
            if (temp.indexOf("chbm_") == 0) {
                id = temp.substring(5);
                temp = "update jc_ckchdz set ";
                temp = temp + " zgkc=" + (request.getParameter("zgkc_" + id).length() == 0 ? 0 : request.getParameter("zgkc_" + id)) + ",";
                temp = temp + " zdkc=" + (request.getParameter("zdkc_" + id).length() == 0 ? 0 : request.getParameter("zdkc_" + id)) + "";
                sqlList.add(temp + " where ck='" + request.getParameter("ck_id") + "' and chbm='" + id + "'");
            }
        }
        //开始执行数据库操作
        sql = new String[sqlList.size()];
        for (int i = 0; i < sql.length; i++) {
            sql[i] = (String) sqlList.get(i);
        }
        UpdateUtil.executeBatch(sql);
    }

    public static String getKmyeQryTemplate(HttpServletRequest request) {
        String result = "";
        try {
            String sql = "";

            sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";
            String[] qsrqs = QueryUtil.query(sql);

            if ((qsrqs == null || qsrqs.length <= 0)) {
                throw new Exception("财务系统还没有起用，不能执行统计查询！");
            }

            final String br = "</br>";
            //开始拼html代码
            result += "      <table " + "width=\"100%\" border=\"1\" >" + br;
            result += "        <tr>" + br;
            result += "          <td>" +
                    "<table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + br;
            result += "        <tr >" + br;
            result +=
                    "月份：<select name=\"qsyf\"  > ";
            for (int i = 0; i < qsrqs.length; i++) {
                result +=
                        "<option value=\"" + qsrqs[i] + "\" >  " +
                                "&nbsp;" + qsrqs[i] + "</option>";
            }
            result += "</select>&nbsp;——&nbsp;";
            result +=
                    "<select name=\"jsyf\"  > ";
            for (int i = 0; i < qsrqs.length; i++) {
                result +=
                        "<option value=\"" + qsrqs[i] + "\" >  " +
                                "&nbsp;" + qsrqs[i] + "</option>";
            }
            result += "</select>" + br;
            result += "科目级次：<select name=\"kmjc\"  > ";
            result += "<option value=\"1\" > 1 </option>";
            result += "<option value=\"2\" > 2 </option>";
            result += "<option value=\"3\" > 3 </option>";
            result += "<option value=\"4\" > 4 </option>";
            result += "</select>" + br;
            String modul_id = request.getParameter("modul_id");
            result += "<input name=\"modul_id\" value=\"" + modul_id + "\" type=hidden readonly>";
            result += "        </tr>" + br;
            result += "          </table></td>" + br;
            result += "        </tr>" + br;
            result += "      </table>" + br;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }

        return result;
    }

//  科目余额列表入口程序
  public static String getKmyeResultUrl(HttpServletRequest request ){

        String kmyebUrl="";
        String modulId = request.getParameter("modul_id");
        String qsyf = request.getParameter("qsyf");
        String jsyf = request.getParameter("jsyf");
        String kmjc = request.getParameter("kmjc");
        String qsnd = qsyf.substring(0,4) ;
        String qsMonth = qsyf.substring(5,7) ;
        String jsnd = jsyf.substring(0,4) ;
        String jsMonth = jsyf.substring(5,7) ;

      kmyebUrl = "kmyeb.jsp?modul_id="+modulId+"&qsnd="+qsnd+"&qsyf="+qsMonth+"&jsnd="+jsnd+"&jsyf="+jsMonth+"&kmjc="+kmjc;


      return kmyebUrl;
  }

//科目余额表数据查询主程序入口
  public static String getKmyeResult(HttpServletRequest request ){
        return com.lf.lfbase.report.ReportBuilder.buildAccountBalanceReport(request);
  }

//科目——部门余额表查询模板
  public static String getKmBmyeQryTemplate(HttpServletRequest request ){
      try {
          StringBuilder kmyeQryTemplate = new StringBuilder();
          final String kmyeQryTemplate_tmp="";

          final String alin = "</br>";

          String sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";

          String[] retDatas;
          if ( (retDatas=QueryUtil.query(sql))!=null  && retDatas.length>0 ){
              kmyeQryTemplate.append(kmyeQryTemplate_tmp);
                      kmyeQryTemplate.append("      <table width=\"100%\" border=\"1\" >");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        <tr>");
                      kmyeQryTemplate.append(alin);
                  kmyeQryTemplate.append("          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        <tr >");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("月份：<select name=\"qsyf\"  > ");

              for (int i = 0; i < retDatas.length; i++) {
                  kmyeQryTemplate.append("<option value=\"").append(retDatas[i]).append("\" >  ");
                  kmyeQryTemplate.append("&nbsp;").append(retDatas[i]).append("</option>");
              }
                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append("&nbsp;——&nbsp;");
                      kmyeQryTemplate.append("<select name=\"jsyf\"  > ");

              for (int i = 0; i < retDatas.length; i++) {
                  kmyeQryTemplate.append("<option value=\"").append(retDatas[i]).append("\" >  ");
                  kmyeQryTemplate.append("&nbsp;").append(retDatas[i]).append("</option>");
              }

                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);
                 //科目信息设置下拉框
                  String sqlh = "select kmbh,kmbh + ' '+ltrim(kmmc) from cw_kjkm where bmhs='1' and kmbh in (select kmbh from view_cw_mjkmbh) order by kmbh";
                  String[] rsh = QueryUtil.query(sqlh);

                      kmyeQryTemplate.append("会计科目：<select name=\"kjkm\"  > ");
                      kmyeQryTemplate.append(
                              "<option value=\"" + "\" > " + "请选择："
                                      + " </option>");

                  for (int i = 0; i < rsh.length/2; i++) {
                      kmyeQryTemplate.append("<option value=\"").append(rsh[i<<1]).append("\" > ");
                      kmyeQryTemplate.append(rsh[(i<<1)+1]).append(" </option>");
                  }

                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);

                  //部门下拉框
                  String sql2 = "select id,name from xt_bm order by id";
                  String[] rs2 = QueryUtil.query(sql2);

                      kmyeQryTemplate.append("部门：<select name=\"bm\"  > ");
                      kmyeQryTemplate.append(OptionSourceService.buildOptionList("","cwbm",null,"","0","0","0"));
                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);


                      kmyeQryTemplate.append("<input name=\"modul_id\" value=\"");
                      kmyeQryTemplate.append(escapeHtmlAttr(request.getParameter("modul_id"))).append("\" type=hidden readonly>");

                      kmyeQryTemplate.append("        </tr>");
                      kmyeQryTemplate.append(alin);
                  kmyeQryTemplate.append("          </table></td>");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        </tr>");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("      </table>");
                      kmyeQryTemplate.append(alin);
          }else{
              throw new Exception("财务系统还没有起用，不能执行统计查询！");
          }

          return kmyeQryTemplate.toString();
      } catch (Throwable thrown) {
          throw rethrowUnchecked(thrown);
      }
  }

//科目——部门余额表列表入口程序
  public static String getBm_KmyeResultUrl(HttpServletRequest request ){
        String bmkmyebUrl="";
        String modulId = request.getParameter("modul_id");
        String qsyf = request.getParameter("qsyf");
        String jsyf = request.getParameter("jsyf");
        String kjkm = request.getParameter("kjkm");
        String bm = request.getParameter("bm");
        String qsnd = qsyf.substring(0,4) ;
        String qsMonth = qsyf.substring(5,7) ;
        String jsnd = jsyf.substring(0,4) ;
        String jsMonth = jsyf.substring(5,7) ;

      bmkmyebUrl = "bmkmyeb.jsp?modul_id="+modulId+"&qsnd="+qsnd+"&qsyf="+qsMonth+"&jsnd="+jsnd+"&jsyf="+jsMonth+"&kjkm="+kjkm+"&bm="+bm;

      return bmkmyebUrl;
  }

//科目——部门余额表数据查询主程序入口
  public static String getKm_bmyeResult(HttpServletRequest request ){
        return com.lf.lfbase.report.ReportBuilder.buildDepartmentBalanceReport(request);
  }

//科目——供应商余额表查询模板
  public static String getKm_GysyeQryTemplate(HttpServletRequest request ){
      try {
          StringBuilder kmyeQryTemplate = new StringBuilder();
          final String kmyeQryTemplate_tmp="";
          final String alin = "</br>";

          String sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";

          String[] retDatas;
          if ( (retDatas=QueryUtil.query(sql))!=null  && retDatas.length>0 ){
              kmyeQryTemplate.append(kmyeQryTemplate_tmp);
                      kmyeQryTemplate.append("      <table width=\"100%\" border=\"1\" >");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        <tr>");
                      kmyeQryTemplate.append(alin);
                  kmyeQryTemplate.append("          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        <tr >");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("月份：<select name=\"qsyf\"  > ");

              for (int i = 0; i < retDatas.length; i++) {
                  kmyeQryTemplate.append("<option value=\"").append(retDatas[i]).append("\" >  ");
                  kmyeQryTemplate.append("&nbsp;").append(retDatas[i]).append("</option>");
              }
                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append("&nbsp;——&nbsp;");
                      kmyeQryTemplate.append("<select name=\"jsyf\"  > ");

              for (int i = 0; i < retDatas.length; i++) {
                  kmyeQryTemplate.append("<option value=\"").append(retDatas[i]).append("\" >  ");
                  kmyeQryTemplate.append("&nbsp;").append(retDatas[i]).append("</option>");
              }

                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);
                 //科目信息设置下拉框
                  String sqlh = "select kmbh,kmbh + ' '+ltrim(kmmc) from cw_kjkm where gyswl='1' and kmbh in " +
                          "(select kmbh from view_cw_mjkmbh) order by kmbh";
                  String[] rsh = QueryUtil.query(sqlh);
                      kmyeQryTemplate.append("会计科目：<select name=\"kjkm\"  > ");
                      kmyeQryTemplate.append(
                              "<option value=\"" + "\" > " + "请选择："
                                      + " </option>");

                  for (int i = 0; i < rsh.length/2; i++) {
                      kmyeQryTemplate.append("<option value=\"").append(rsh[i<<1]).append("\" > ");
                      kmyeQryTemplate.append(rsh[(i<<1)+1]).append(" </option>");
                  }

                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);

                // 供应商选择
                  kmyeQryTemplate.append("供应商：<input name=gys  type=text value=\"\" >");
                  kmyeQryTemplate.append("<a href=# onClick=_doSelect_gys()>选择</a>");


                      kmyeQryTemplate.append("<input name=\"modul_id\" value=\"");
                      kmyeQryTemplate.append(escapeHtmlAttr(request.getParameter("modul_id"))).append("\" type=hidden readonly>");

                      kmyeQryTemplate.append("        </tr>");
                      kmyeQryTemplate.append(alin);
                  kmyeQryTemplate.append("          </table></td>");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        </tr>");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("      </table>");
                      kmyeQryTemplate.append(alin);
          }else{
              throw new Exception("财务系统还没有起用，不能执行统计查询！");
          }

          return kmyeQryTemplate.toString();
      } catch (Throwable thrown) {
          throw rethrowUnchecked(thrown);
      }
  }

//科目——供应商余额表列表入口程序
  public static String getBm_GysyeResultUrl(HttpServletRequest request ){

        String kmgysyebUrl="";
        String modulId = request.getParameter("modul_id");
        String qsyf = request.getParameter("qsyf");
        String jsyf = request.getParameter("jsyf");
        String kjkm = request.getParameter("kjkm");
        String gysMc = request.getParameter("gys");
        String qsnd = qsyf.substring(0,4) ;
        String qsMonth = qsyf.substring(5,7) ;
        String jsnd = jsyf.substring(0,4) ;
        String jsMonth = jsyf.substring(5,7) ;

        String gys_id = "";
        String[] rst;
        String sql;
        if (!TextUtils.isBlank(gysMc)){
        sql = "select id from gys_da where gysqc = '"+gysMc.replace("'", "''")+"'";
        if ( (rst=QueryUtil.query(sql))!=null  && rst.length>0 ){
            gys_id = rst[0];
        }}

      kmgysyebUrl = "gyskmyeb.jsp?modul_id="+modulId+"&qsnd="+qsnd+"&qsyf="+qsMonth+"&jsnd="+jsnd+"&jsyf="+jsMonth+"&kjkm="+kjkm+"&gys_id="+gys_id;

      return kmgysyebUrl;
  }


//科目——供应商余额表数据查询主程序入口
  public static String getKm_GysyeResult(HttpServletRequest request ){
        return com.lf.lfbase.report.ReportBuilder.buildSupplierBalanceReport(request);
  }

//科目——客户余额表查询模板
  public static String getKm_KhyeQryTemplate(HttpServletRequest request ){
      try {
          StringBuilder kmyeQryTemplate = new StringBuilder();
          final String kmyeQryTemplate_tmp="";
          final String alin = "</br>";

          String sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";

          String[] retDatas;
          if ( (retDatas=QueryUtil.query(sql))!=null  && retDatas.length>0 ){
              kmyeQryTemplate.append(kmyeQryTemplate_tmp);
                      kmyeQryTemplate.append("      <table width=\"100%\" border=\"1\" >");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        <tr>");
                      kmyeQryTemplate.append(alin);
                  kmyeQryTemplate.append("          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        <tr >");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("月份：<select name=\"qsyf\"  > ");

              for (int i = 0; i < retDatas.length; i++) {
                  kmyeQryTemplate.append("<option value=\"").append(retDatas[i]).append("\" >  ");
                  kmyeQryTemplate.append("&nbsp;").append(retDatas[i]).append("</option>");
              }
                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append("&nbsp;——&nbsp;");
                      kmyeQryTemplate.append("<select name=\"jsyf\"  > ");

              for (int i = 0; i < retDatas.length; i++) {
                  kmyeQryTemplate.append("<option value=\"").append(retDatas[i]).append("\" >  ");
                  kmyeQryTemplate.append("&nbsp;").append(retDatas[i]).append("</option>");
              }

                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);
                 //科目信息设置下拉框
                  String sqlh = "select kmbh,kmbh + ' '+ltrim(kmmc) from cw_kjkm where khwl='1' and kmbh in " +
                          "(select kmbh from view_cw_mjkmbh) order by kmbh";
                  String[] rsh = QueryUtil.query(sqlh);
                      kmyeQryTemplate.append("会计科目：<select name=\"kjkm\"  > ");
                      kmyeQryTemplate.append(
                              "<option value=\"" + "\" > " + "请选择："
                                      + " </option>");

                  for (int i = 0; i < rsh.length/2; i++) {
                      kmyeQryTemplate.append("<option value=\"").append(rsh[i<<1]).append("\" > ");
                      kmyeQryTemplate.append(rsh[(i<<1)+1]).append(" </option>");
                  }
                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);

                // 客户选择
                  kmyeQryTemplate.append("客户：<input name=\"kh\"  type=text value=\"\" >");
                  kmyeQryTemplate.append("<a href=# onClick=_doSelect_kh()>选择</a>");

                      kmyeQryTemplate.append("<input name=\"modul_id\" value=\"");
                      kmyeQryTemplate.append(escapeHtmlAttr(request.getParameter("modul_id"))).append("\" type=hidden readonly>");

                      kmyeQryTemplate.append("        </tr>");
                      kmyeQryTemplate.append(alin);
                  kmyeQryTemplate.append("          </table></td>");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        </tr>");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("      </table>");
                      kmyeQryTemplate.append(alin);
          }else{
              throw new Exception("财务系统还没有起用，不能执行统计查询！");
          }
          return kmyeQryTemplate.toString();
      } catch (Throwable thrown) {
          throw rethrowUnchecked(thrown);
      }
  }

//科目——客户余额表列表入口程序
  public static String getBm_KhyeResultUrl(HttpServletRequest request ){

        String kmkhyebUrl="";
        String modulId = request.getParameter("modul_id");
        String qsyf = request.getParameter("qsyf");
        String jsyf = request.getParameter("jsyf");
        String kjkm = request.getParameter("kjkm");
        String kh = request.getParameter("kh");
        String qsnd = qsyf.substring(0,4) ;
        String qsMonth = qsyf.substring(5,7) ;
        String jsnd = jsyf.substring(0,4) ;
        String jsMonth = jsyf.substring(5,7) ;

        String kh_id = "";
        String[] rst;
        String sql;
        if (!TextUtils.isBlank(kh)){
            sql = "select id from kh_da where khqc = '"+kh.replace("'", "''")+"'";
            if ( (rst=QueryUtil.query(sql))!=null  && rst.length>0 ){
                kh_id = rst[0];
            }}


      kmkhyebUrl = "khkmyeb.jsp?modul_id="+modulId+"&qsnd="+qsnd+"&qsyf="+qsMonth+"&jsnd="+jsnd+"&jsyf="+jsMonth+"&kjkm="+kjkm+"&kh_id="+kh_id;

      return kmkhyebUrl;
  }


//科目——客户余额表数据查询主程序入口
  public static String getKm_KhyeResult(HttpServletRequest request ){
      return com.lf.lfbase.report.ReportBuilder.buildCustomerBalanceReport(request);
  }

//科目——个人余额表查询模板
  public static String getKm_GryeQryTemplate(HttpServletRequest request ){
      try {
          StringBuilder kmyeQryTemplate = new StringBuilder();
          final String kmyeQryTemplate_tmp="";
          final String alin = "</br>";

          String sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";
          String[] retDatas;
          if ( (retDatas=QueryUtil.query(sql))!=null  && retDatas.length>0 ){
              kmyeQryTemplate.append(kmyeQryTemplate_tmp);
                      kmyeQryTemplate.append("      <table width=\"100%\" border=\"1\" >");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        <tr>");
                      kmyeQryTemplate.append(alin);
                  kmyeQryTemplate.append("          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        <tr >");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("月份：<select name=\"qsyf\"  > ");

              for (int i = 0; i < retDatas.length; i++) {
                  kmyeQryTemplate.append("<option value=\"").append(retDatas[i]).append("\" >  ");
                  kmyeQryTemplate.append("&nbsp;").append(retDatas[i]).append("</option>");
              }
                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append("&nbsp;——&nbsp;");
                      kmyeQryTemplate.append("<select name=\"jsyf\"  > ");

              for (int i = 0; i < retDatas.length; i++) {
                  kmyeQryTemplate.append("<option value=\"").append(retDatas[i]).append("\" >  ");
                  kmyeQryTemplate.append("&nbsp;").append(retDatas[i]).append("</option>");
              }

                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);
                 //科目信息设置下拉框
                  String sqlh = "select kmbh,kmbh + ' '+ltrim(kmmc) from cw_kjkm where grwl='1' and kmbh in (select kmbh from view_cw_mjkmbh) order by kmbh";
                  String[] rsh = QueryUtil.query(sqlh);

                      kmyeQryTemplate.append("会计科目：<select name=\"kjkm\"  > ");
                      kmyeQryTemplate.append(
                              "<option value=\"" + "\" > " + "请选择："
                                      + " </option>");

                  for (int i = 0; i < rsh.length/2; i++) {
                      kmyeQryTemplate.append("<option value=\"").append(rsh[i<<1]).append("\" > ");
                      kmyeQryTemplate.append(rsh[(i<<1)+1]).append(" </option>");
                  }

                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);

                // 个人
                  kmyeQryTemplate.append("个人：<input name=\"gr\"  type=text value=\"\" >");
                  kmyeQryTemplate.append("<a href=# onClick=_doSelect_gr()>选择</a>");

                      kmyeQryTemplate.append("<input name=\"modul_id\" value=\"");
                      kmyeQryTemplate.append(escapeHtmlAttr(request.getParameter("modul_id"))).append("\" type=hidden readonly>");

                      kmyeQryTemplate.append("        </tr>");
                      kmyeQryTemplate.append(alin);
                  kmyeQryTemplate.append("          </table></td>");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        </tr>");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("      </table>");
                      kmyeQryTemplate.append(alin);
          }else{
              throw new Exception("财务系统还没有起用，不能执行统计查询！");
          }
          return kmyeQryTemplate.toString();
      } catch (Throwable thrown) {
          throw rethrowUnchecked(thrown);
      }
  }

//科目——个人余额表列表入口程序
  public static String getBm_GryeResultUrl(HttpServletRequest request ){

      String kmgryebUrl="";
      String modulId = request.getParameter("modul_id");
      String qsyf = request.getParameter("qsyf");
      String jsyf = request.getParameter("jsyf");
      String kjkm = request.getParameter("kjkm");
      String gr = request.getParameter("gr");  // 这里的 gr 其实是名字 传过来的......
      String qsnd = qsyf.substring(0,4) ;
      String qsMonth = qsyf.substring(5,7) ;
      String jsnd = jsyf.substring(0,4) ;
      String jsMonth = jsyf.substring(5,7) ;

      String[] rst;
      String sql;
      // 把对应的 名字 转变为用户表的id
      String gr_id = "";
      if (!TextUtils.isBlank(gr)){
          sql = "select id from xt_yh where name =  '"+gr.replace("'", "''")+"'";
          if ( (rst=QueryUtil.query(sql))!=null  && rst.length>0 ){
              gr_id = rst[0];
          }}

      kmgryebUrl = "grkmyeb.jsp?modul_id="+modulId+"&qsnd="+qsnd+"&qsyf="+qsMonth+"&jsnd="+jsnd+"&jsyf="+jsMonth+"&kjkm="+kjkm+"&gr_id="+gr_id;


      return kmgryebUrl;
  }

//科目——个人余额表数据查询主程序入口
  public static String getKm_GryeResult(HttpServletRequest request ){
        return com.lf.lfbase.report.ReportBuilder.buildPersonBalanceReport(request);
  }

  private static String escapeHtmlAttr(String value) {
      String text = String.valueOf(value);
      StringBuilder out = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++) {
          char c = text.charAt(i);
          switch (c) {
              case '&': out.append("&amp;"); break;
              case '<': out.append("&lt;"); break;
              case '>': out.append("&gt;"); break;
              case '"': out.append("&quot;"); break;
              case '\'': out.append("&#39;"); break;
              default: out.append(c);
          }
      }
      return out.toString();
  }
    // 获取科目余额查询页面模板（按年/月范围、科目、项目）
    public static String getKm_XmyeQryTemplate(HttpServletRequest request) {
        String result;
        try {
            HttpServletRequest req = request;
            String sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";

            String result2 = "";
            String line = "</br>";
            String[] kjyfs = QueryUtil.query(sql);
            if ((kjyfs != null) && (kjyfs.length > 0)) {
                result2 += "      <table width=\"100%\" border=\"1\" >" + line;
                result2 += "        <tr>" + line;

                result2 += "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + line;
                result2 += "        <tr >" + line;
                result2 += "月份：<select name=\"qsyf\"  > ";
                for (int p = 0; p < kjyfs.length; p++) {
                    result2 += "<option value=\"" + kjyfs[p] + "\" >" + "  " + "&nbsp;";
                    result2 += kjyfs[p];
                    result2 += "</option>";
                }
                result2 += "</select>";

                result2 += "&nbsp;——&nbsp;";

                result2 += "<select name=\"jsyf\"  > ";
                for (int p = 0; p < kjyfs.length; p++) {
                    result2 += "<option value=\"" + kjyfs[p] + "\" >" + "  " + "&nbsp;";
                    result2 += kjyfs[p];

                    result2 += "</option>";
                }
                result2 += "</select>";
                result2 += line;

                String sql2 = "select kmbh,kmbh + ' '+ltrim(kmmc) from cw_kjkm where xmhs='1' and kmbh in (select kmbh from view_cw_mjkmbh) order by kmbh";
                kjyfs = QueryUtil.query(sql2);
                result2 += "会计科目：<select name=\"kjkm\"  > ";
                result2 += "<option value=\"" + "" + "\" >" + " 请选择： " + "</option>";
                for (int i = 0; i < (kjyfs.length / 2); i++) {
                    result2 += "<option value=\"" + kjyfs[(i << 1)] + "\" >" + " " + kjyfs[(i << 1) + 1] + " </option>";
                }
                result2 += "</select>";
                result2 += line;

                result2 += "项目：";
                result2 += "<input name=\"xm\"  type=text" + " value=\"" + "" + "\"" + " >";
                result2 += "<a href=# onClick=_doSelect_xm()>选择</a>";
                String modul_id = req.getParameter("modul_id");
                result2 += "<input name=\"modul_id\" value=\"" + modul_id + "\" type=hidden readonly>";

                result2 += "        </tr>" + line;
                result2 += "          </table></td>" + line;
                result2 += "        </tr>" + line;
                result2 += "      </table>" + line;

                result = result2;
            } else {
                throw new Exception("财务系统还没有起用，不能执行统计查询！");
            }
        } catch (Throwable localThrowable) {
            throw rethrowUnchecked(localThrowable);
        }
        return result;
    }

    // 生成科目余额查询结果的 URL
    public static String getBm_XmyeResultUrl(HttpServletRequest request) {
        HttpServletRequest req = request;
        String modul_id = request.getParameter("modul_id");
        String qsyf = req.getParameter("qsyf");
        String jsyf = req.getParameter("jsyf");
        String kjkm = req.getParameter("kjkm");
        String xm = req.getParameter("xm");
        String qsnd = qsyf.substring(0, 4);
        String qsyf2 = qsyf.substring(5, 7);

        String jsnd = jsyf.substring(0, 4);
        String jsyf2 = jsyf.substring(5, 7);
        String url = "";
        String id = "";
        if ((!TextUtils.isBlank(xm))) {
            String sql2 = "select id from cw_xmxx where xmmc =  '" + xm.replace("'", "''") + "'";
            String sql3[] = QueryUtil.query(sql2);
            if ((sql3 != null) && (sql3.length > 0)) {
                id = sql3[0];
            }
        }
        url += "xmkmyeb.jsp?modul_id=" + modul_id + "&qsnd=" + qsnd + "&qsyf=" + qsyf2 + "&jsnd=" + jsnd + "&jsyf=" + jsyf2 + "&kjkm=" + kjkm + "&xm_id=" + id;
        return url;
    }

    // 公用接口的list_Result
    public static String getKm_XmyeResult(HttpServletRequest request) {
        return ReportBuilder.buildProjectBalanceReport(request);
    }

    public static String getKm_WbyeQryTemplate(HttpServletRequest request) {
        String result;
        try {
            HttpServletRequest req = request;
            String sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";

            String result2 = "";
            String line = "</br>";

            String[] kjyfs = QueryUtil.query(sql);

            if ((kjyfs != null) && (kjyfs.length > 0)) {
                result2 += "      <table width=\"100%\" border=\"1\" >" + line;
                result2 += "        <tr>" + line;

                result2 += "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + line;
                result2 += "        <tr >" + line;
                result2 += "月份：<select name=\"qsyf\"  > ";
                for (int p = 0; p < kjyfs.length; p++) {
                    result2 += "<option value=\"" + kjyfs[p] + "\" >" + "  " + "&nbsp;";
                    result2 += kjyfs[p];
                    result2 += "</option>";
                }
                result2 += "</select>";

                result2 += "&nbsp;——&nbsp;";

                result2 += "<select name=\"jsyf\"  > ";
                for (int p = 0; p < kjyfs.length; p++) {
                    result2 += "<option value=\"" + kjyfs[p] + "\" >" + "  " + "&nbsp;";
                    result2 += kjyfs[p];

                    result2 += "</option>";
                }
                result2 += "</select>";
                result2 += line;

                String sql2 = "select kmbh,kmbh + ' '+ltrim(kmmc) from cw_kjkm where wb<>'' and kmbh in (select kmbh from view_cw_mjkmbh) order by kmbh";
                kjyfs = QueryUtil.query(sql2);
                result2 += "会计科目：<select name=\"kjkm\"  > ";
                result2 += "<option value=\"" + "" + "\" >" + " 请选择： " + "</option>";
                for (int i = 0; i < (kjyfs.length / 2); i++) {
                    result2 += "<option value=\"" + kjyfs[(i << 1)] + "\" >" + " " + kjyfs[(i << 1) + 1] + " </option>";
                }
                result2 += "</select>";
                result2 += line;

                String modul_id = req.getParameter("modul_id");
                result2 += "<input name=\"modul_id\" value=\"" + modul_id + "\" type=hidden readonly>";

                result2 += "        </tr>" + line;
                result2 += "          </table></td>" + line;
                result2 += "        </tr>" + line;
                result2 += "      </table>" + line;

                result = result2;
            } else {
                throw new Exception("财务系统还没有起用，不能执行统计查询！");
            }
        } catch (Throwable localThrowable) {
            throw rethrowUnchecked(localThrowable);
        }
        return result;
    }

    public static String getBm_WbyeResultUrl(HttpServletRequest request) {
        HttpServletRequest req = request;
        String modul_id = request.getParameter("modul_id");
        String qsyf = req.getParameter("qsyf");
        String jsyf = req.getParameter("jsyf");
        String kjkm = req.getParameter("kjkm");
        String qsnd = qsyf.substring(0, 4);
        String qsyf2 = qsyf.substring(5, 7);

        String jsnd = jsyf.substring(0, 4);
        String jsyf2 = jsyf.substring(5, 7);
        String url = "";
        url += "wbkmyeb.jsp?modul_id=" + modul_id + "&qsnd=" + qsnd + "&qsyf=" + qsyf2 + "&jsnd=" + jsnd + "&jsyf=" + jsyf2 + "&kjkm=" + kjkm;
        return url;
    }

    // 公用接口的list_Result
    public static String getKm_WbyeResult(HttpServletRequest request) {
        return ReportBuilder.buildForeignCurrencyBalanceReport(request);
    }

    public static String getKm_RjzQryTemplate(HttpServletRequest request) {
        String result;
        try {
            HttpServletRequest req = request;
            String sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";

            String result2 = "";
            String line = "</br>";

            String[] kjyfs = QueryUtil.query(sql);

            if ((kjyfs != null) && (kjyfs.length > 0)) {
                result2 += "      <table width=\"100%\" border=\"1\" >" + line;
                result2 += "        <tr>" + line;

                result2 += "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + line;
                result2 += "        <tr >" + line;
                result2 += "开始日期" + ":" + "<input type=text name=\"" + "ksrq" + "\" value=\"" + TextUtils.today() + "\"";
                result2 += " regName =\"" + "开始日期" + "\" ";
                result2 += " reg = \"_r__date_\"  class=\"input_required\">";
                result2 += "<a href=\"#\" onclick=\"doSelectCalendar(" + "'ksrq'" + ")\">" + "选择" + "</a>";
                result2 += "<span style=\"color:red;\">&nbsp;*</span>";
                result2 += line;

                result2 += "结束日期" + ":" + "<input type=text name=\"" + "jsrq" + "\" value=\"" + TextUtils.today() + "\"";
                result2 += " regName =\"" + "结束日期" + "\" ";
                result2 += " reg = \"_r__date_\"  class=\"input_required\">";
                result2 += "<a href=\"#\" onclick=\"doSelectCalendar(" + "'jsrq'" + ")\">" + "选择" + "</a>";
                result2 += "<span style=\"color:red;\">&nbsp;*</span>";
                result2 += line;

                String sql2 = "select kmbh,kmbh + ' '+ltrim(kmmc) from cw_kjkm where rjz='1' and kmbh in (select kmbh from view_cw_mjkmbh) order by kmbh";
                kjyfs = QueryUtil.query(sql2);
                result2 += "会计科目：<select name=\"kjkm\"  > ";
                for (int i = 0; i < kjyfs.length / 2; i++) {
                    result2 += "<option value=\"" + kjyfs[(i << 1)] + "\" >" + " " + kjyfs[(i << 1) + 1] + " </option>";
                }
                result2 += "</select>";
                result2 += line;

                String modul_id = req.getParameter("modul_id");
                result2 += "<input name=\"modul_id\" value=\"" + modul_id + "\" type=hidden readonly>";

                result2 += "        </tr>" + line;
                result2 += "          </table></td>" + line;
                result2 += "        </tr>" + line;
                result2 += "      </table>" + line;

                result = result2;
            } else {
                throw new Exception("财务系统还没有起用，不能执行统计查询！");
            }
        } catch (Throwable localThrowable) {
            throw rethrowUnchecked(localThrowable);
        }
        return result;
    }

    public static String getBm_RjzResultUrl(HttpServletRequest request) {
        HttpServletRequest req = request;
        String modul_id = request.getParameter("modul_id");
        String ksrq = req.getParameter("ksrq");
        String jsrq = req.getParameter("jsrq");
        String kjkm = req.getParameter("kjkm");
        String url = "";
        url += "kmrjz.jsp?modul_id=" + modul_id + "&ksrq=" + ksrq + "&jsrq=" + jsrq + "&kjkm=" + kjkm;
        return url;
    }

    // 公用接口的list_Result
    public static String getKm_RjzResult(HttpServletRequest request) {
        HttpServletRequest req = request;
        String kjkm = request.getParameter("kjkm");

        String sql = "select wb from cw_kjkm where kmbh = '" + (kjkm == null ? null : kjkm.replace("'", "''")) + "'";
        String sql3[] = QueryUtil.query(sql);
        if ((sql3 == null) || (sql3.length <= 0) || (TextUtils.isBlank(sql3[0]))) {
            return ReportBuilder.buildDailyLedgerReport(req);
        }
        return ReportBuilder.buildForeignCurrencyDailyLedgerReport(req);
    }

    public static String getKm_YhzQryTemplate(HttpServletRequest request) {
        String result;
        try {
            HttpServletRequest req = request;
            String sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";

            String result2 = "";
            String line = "</br>";

            String[] kjyfs = QueryUtil.query(sql);

            if ((kjyfs != null) && (kjyfs.length > 0)) {
                result2 += "      <table width=\"100%\" border=\"1\" >" + line;
                result2 += "        <tr>" + line;

                result2 += "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + line;
                result2 += "        <tr >" + line;
                result2 += "开始日期" + ":" + "<input type=text name=\"" + "ksrq" + "\" value=\"" + TextUtils.today() + "\"";
                result2 += " regName =\"" + "开始日期" + "\" ";
                result2 += " reg = \"_r__date_\"  class=\"input_required\">";
                result2 += "<a href=\"#\" onclick=\"doSelectCalendar(" + "'ksrq'" + ")\">" + "选择" + "</a>";
                result2 += "<span style=\"color:red;\">&nbsp;*</span>";
                result2 += line;

                result2 += "结束日期" + ":" + "<input type=text name=\"" + "jsrq" + "\" value=\"" + TextUtils.today() + "\"";
                result2 += " regName =\"" + "结束日期" + "\" ";
                result2 += " reg = \"_r__date_\"  class=\"input_required\">";
                result2 += "<a href=\"#\" onclick=\"doSelectCalendar(" + "'jsrq'" + ")\">" + "选择" + "</a>";
                result2 += "<span style=\"color:red;\">&nbsp;*</span>";
                result2 += line;

                String sql2 = "select kmbh,kmbh + ' '+ltrim(kmmc) from cw_kjkm where yxz='1' and kmbh in (select kmbh from view_cw_mjkmbh) order by kmbh";
                kjyfs = QueryUtil.query(sql2);
                result2 += "会计科目：<select name=\"kjkm\"  > ";
                for (int i = 0; i < kjyfs.length / 2; i++) {
                    result2 += "<option value=\"" + kjyfs[(i << 1)] + "\" >" + " " + kjyfs[(i << 1) + 1] + " </option>";
                }
                result2 += "</select>";
                result2 += line;

                String modul_id = req.getParameter("modul_id");
                result2 += "<input name=\"modul_id\" value=\"" + modul_id + "\" type=hidden readonly>";

                result2 += "        </tr>" + line;
                result2 += "          </table></td>" + line;
                result2 += "        </tr>" + line;
                result2 += "      </table>" + line;

                result = result2;
            } else {
                throw new Exception("财务系统还没有起用，不能执行统计查询！");
            }
        } catch (Throwable localThrowable) {
            throw rethrowUnchecked(localThrowable);
        }
        return result;
    }

    public static String getBm_YhzResultUrl(HttpServletRequest request) {
        HttpServletRequest req = request;
        String modul_id = request.getParameter("modul_id");
        String ksrq = req.getParameter("ksrq");
        String jsrq = req.getParameter("jsrq");
        String kjkm = req.getParameter("kjkm");
        String url = "";
        url += "kmyhz.jsp?modul_id=" + modul_id + "&ksrq=" + ksrq + "&jsrq=" + jsrq + "&kjkm=" + kjkm;
        return url;
    }

    // 公用接口的list_Result
    public static String getKm_YhzResult(HttpServletRequest request) {
        HttpServletRequest req = request;
        String kjkm = request.getParameter("kjkm");
        String sql = "select wb from cw_kjkm where kmbh = '" + (kjkm == null ? null : kjkm.replace("'", "''")) + "'";
        String sql3[] = QueryUtil.query(sql);
        if ((sql3 == null) || (sql3.length <= 0) || (TextUtils.isBlank(sql3[0]))) 
        {
            return ReportBuilder.buildBankDailyLedgerReport(req);
        }
        return ReportBuilder.buildForeignCurrencyBankDailyLedgerReport(req);
    }

    public static String getProductInfoByTxm(HttpServletRequest request) {
        return TxmLookup.queryByTxm(request);
    }

    // 设置首选项
    public static void setPreference(HttpServletRequest request) {
        PreferenceUtil.savePreferences(request);
    }

    // 取桌面模板权限范围：最高级别 0 为个人，4 为全部，其余为其他
    public static String[] getDesktopMbqx(HttpServletRequest request) {
        HttpServletRequest req = request;
        String tn = "v_xs_mb_wc_gr_listModul";
        String[] sqx = (String[]) req.getSession().getAttribute("userQxz");
        LoginUser objUser = new LoginUser();
        String[] ui = (String[]) req.getSession().getAttribute("userInfo");
        objUser.loadFrom(ui);
        if (TextUtils.isBlank(objUser.userId)) {
            return null;
        }
        int mode = 0;
        StatSettings[] qxs = PermissionChecker.getQxEntries(sqx, tn);
        if ((qxs == null) || (qxs.length == 0)) {
            return null;
        }
        for (int i = 0; i < qxs.length; i++) {
            if (qxs[i].mode > mode) {
                mode = qxs[i].mode;
            }
        }
        String p = "other";
        if (mode == 0) {
            p = "person";
        }
        if (mode == 4) {
            p = "all";
        }
        String[] r = new String[4];
        r[0] = objUser.userId;
        r[1] = objUser.allowedIp;
        r[2] = p;
        return r;
    }

    public static String[] getBmQxResultForDesktop(String gsId, HttpServletRequest request) {
        return PermissionChecker.queryDeptList(gsId, request);
    }

    public static String[] getYhQxResultForDesktop(String bmId, HttpServletRequest request) {
        return QueryUtil.query("select id,name from xt_yh where bm_id='" + (bmId == null ? null : bmId.replace("'", "''")) + "' and enabled='1' order by bm_id");
    }

    public static String[] getAllDaiBanShenHe(HttpServletRequest request, int mode) {
        return com.lf.lfbase.common.ListOutFilter.listPendingAudits(request, mode);
    }

    public static String getCountFavorite(HttpServletRequest a){
        String dArr[];
        String $url , $sql, $params;
        $sql = "select url,url_address,parameters from xt_count_favorite where id='"+ a.getParameter("favoriteid")+"'";
        dArr = QueryUtil.query($sql);
        if(dArr.length >0 ){
               $url = dArr[0];
               if( ($url.length()>0 && dArr[1].length()==0) ) {//如果地址栏里面有数据
                   $url = TextUtils.setQueryParam($url, "countfavoriteid", a.getParameter("favoriteid"));
                  return "<script> window.location='"+$url+"';</script>";
               } else if(dArr[1].length()>0){//如果刚编辑里面有
                   $url = "" + "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">"+
                            "<html>"+
                            "<head>"+
                            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" +
                            "<meta HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">"+
                            "<title></title>"+
                            "<body onload='form1.submit()'>"+
                            "    <form name='form1' method='post' action='"+dArr[1]+"'>";
                   //拼出参数
                   $params = dArr[2];
                   HashMap hmParams = TextUtils.deserializeParamMap($params);
                   Iterator iter = hmParams.keySet().iterator();
                   while(iter.hasNext()){
                        String key = (String) iter.next();
                        String arr[] = (String[]) hmParams.get(key);
                        if(arr.length==1){
                            $url += "<input type='hidden' name='"+key+"' value='"+arr[0]+"'>" ;
                        }else{
                            $url += "<div style='display:none'><select multiple name='"+key+"'>"	;
                            for(int i=0;i<arr.length;i++){
                                $url += "<option value='"+arr[i]+"' selected></option>";
                            }
                            $url += "</select></div>";
                        }
                   }
                   $url = $url  + "    </form>"+
                                  "</body>"+
                                  "</html>";

                    return $url;
               }
        }
        return "";
    }

    public static void doImport(HttpServletRequest request) {
        com.lf.lfbase.report.ExcelImporter.importExcel(request);  
    }

    public static String getBillQx(HttpServletRequest request){
        return BillPermissionManager.buildPermissionTable(request);
    }
    
    public static void saveBillQx(HttpServletRequest request){
        BillPermissionManager.savePermissions(request);        
    } 
    
	//创建打印模板
	public static String getPrintCreateTemplate(HttpServletRequest request){
        String r = "";
        String newLine = "\r\n";
        r += " <table width=\"99%\"  border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff align=\"center\">"+newLine;
        r += " \t<tr>"+newLine;
        r += " \t\t<td>&nbsp;&nbsp;模板名称</td>"+newLine;
        r += " \t\t<td><input type=\"text\" name=\"template_title\">&nbsp;<font color=red size=2px;>*(必录)</font></td>"+newLine;
        r += " \t</tr>"+newLine;
        r += " \t<tr>"+newLine;
        r += " \t\t<td>&nbsp;&nbsp;模板宽度</td>"+newLine;
        r += " \t\t<td><input type=\"text\" name=\"width\" value=\"680\">&nbsp;<font color=red size=2px;>*(必录)&nbsp;单位：像素</font></td>"+newLine;
        r += " \t</tr>"+newLine;
        r += " \t<tr>"+newLine;
        r += " \t\t<td>&nbsp;&nbsp;主表是否有边框</td>"+newLine;
        r += " \t\t<td><select name='print_type'><option value='2' selected>有</option><option value='1'>无</option></select></td>"+newLine;
        r += " \t</tr>"+newLine;
        r += "  </table>"+newLine;
        r += "  <div style=\"text-align:center\"><input type=\"button\" class=\"smallButton\" onclick=\"formSubmit(form1);\" value=\"确定创建\">"+newLine;
        r += "  &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"button\" class=\"smallButton\" onclick=\"createClose();\" value=\"取消创建\"></div>"+newLine;

        return r;
	}		
	
	//编辑打印模板	
	public static String getPrintEditTemplate(HttpServletRequest request){
        BillTemplate bt	= BillTemplate.loadTemplate(request.getParameter("template_id"));
        String r = "";
        String newLine = "\r\n";
        r += " <table width=\"99%\"  border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff align=\"center\">"+newLine;
        r += " \t<tr>"+newLine;
        r += " \t\t<td>&nbsp;&nbsp;模板名称</td>"+newLine;
        r += " \t\t<td><input type=\"text\" name=\"template_title\" value=\""+bt.title+"\">&nbsp;<font color=red size=2px;>*(必录)</font></td>"+newLine;
        r += " \t</tr>"+newLine;
        r += " \t<tr>"+newLine;
        r += " \t\t<td>&nbsp;&nbsp;模板宽度</td>"+newLine;
        r += " \t\t<td><input type=\"text\" name=\"width\" value=\""+bt.width+"\">&nbsp;<font color=red size=2px;>*(必录)&nbsp;单位：像素</font></td>"+newLine;
        r += " \t</tr>"+newLine;
        r += " \t<tr>"+newLine;
        r += " \t\t<td>&nbsp;&nbsp;主表是否有边框</td>"+newLine;
        String s1 = "selected";
        String s2 = "";
        if(bt.printType.equalsIgnoreCase("2")){
            s1  = "";
            s2 = "selected";
        }        
        r += " \t\t<td><select name='print_type'><option value='2' "+s2+">有</option><option value='1' "+s1+">无</option></select></td>"+newLine;
        r += " \t</tr>"+newLine;
        r += " \t<tr>"+newLine;
        r += " \t\t<td>&nbsp;&nbsp;主表每行打印列数</td>"+newLine;
        r += " \t\t<td><input type=\"text\" name=\"maincol\" value=\""+bt.mainCol+"\">&nbsp;<font color=red size=2px;>*(必录)</font></td>"+newLine;
        r += " \t</tr>"+newLine;
        r += " \t<tr>"+newLine;
        r += " \t\t<td colspan=2>&nbsp;&nbsp;明细记录满<input type=\"text\" name=\"print_lines\" value=\""+bt.printLines+"\" size=5 >行自动分页(0表示不分页)。</td>"+newLine;
        r += " \t</tr>"+newLine;        
        r += "  </table>"+newLine;
        r += "  <br>"+newLine;
        r += "  <div style=\"text-align:center\"><input type=\"button\" class=\"smallButton\" onclick=\"formSubmit(form1);\" value=\"保存\">"+newLine;
        r += "  &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"button\" class=\"smallButton\" onclick=\"editClose();\" value=\"取消\"></div>"+newLine;

        return r;
	}
	
	//保存编辑打印模板	
	public static String saveEditPrintTemplate(HttpServletRequest request){
        String $sql;
        String templateId = request.getParameter("template_id");
        String bill_id = request.getParameter("_mainCN")+"_printBill";
        String $mainCN = request.getParameter("_mainCN");

        String $template_title = request.getParameter("template_title");
        String $width = request.getParameter("width");
        String $print_type = request.getParameter("print_type");
        String $maincol = request.getParameter("maincol");
        String $print_lines = request.getParameter("print_lines");       
       
        //保存所取出信息
        $sql = " update xt_bills_template set template_title='"+$template_title+"',width='"+$width+"',print_type='"+$print_type+"',maincol='"+$maincol+"',print_lines='"+$print_lines+"' where id='"+templateId+"'";
        UpdateUtil.executeUpdate($sql);
        //重新生成模板
        String[] t;
		t = BillTemplate.renderBill(templateId ,$mainCN);
        //把子表所在区域处理一下
        BillForm bd = FunctionAccessCache.getPage(bill_id);
		if(bd != null && bd.subAreas.length != 0){
			for(int i = 0 ; i< bd.subAreas.length; i++){
		        t[1] = t[1].replaceAll("<!-- sub_area -->", "   <input type=\"text\" name=\"control_subarea_"+bd.subAreas[i].areaId+"\"  value=\"**[子表]：" + TableMetaHelper.getTableInfo(bd.subAreas[i].tableName).displayName+"**\" >" +"  \r\n");
			}
		}        
        //把生成的模板存入数据库
        $sql = " update xt_bills_template set template='"+TextUtils.escapeSingleQuote(t[1])+"' where id='"+templateId +"'";
        UpdateUtil.executeUpdate($sql);

        return templateId;
    }   	    

    public static String savePrintTemplate(HttpServletRequest request){
        String $sql = "";

        String templateId = TextUtils.nextSequenceId();//由程序生成的主键
        String bill_id = request.getParameter("_mainCN")+"_printBill";
        String $template_title = request.getParameter("template_title");
        String $width = request.getParameter("width");
        String $print_type = request.getParameter("print_type");

        BillForm bd = FunctionAccessCache.getPage(bill_id);
        
        //将主表的域存入表中
    	for(int i =0;i<bd.mainArea.items.length;i++)
        {
            if(!bd.mainArea.items[i].isHidden.equalsIgnoreCase("1")){
                $sql += " insert into xt_bills_template_item(id,template_id,item_name,item_title,item_order,area,type) values('" + TextUtils.nextSequenceId() + "','"+templateId+"','"+bd.mainArea.items[i].itemName+"','"+bd.mainArea.items[i].itemTitle+"'," + (i + 1) * 10 + ",'main','0')";
                //因为打印模版所显示的为打印标题，而非字段名，所以重复存数据，type为1时为打印标题
                $sql += " insert into xt_bills_template_item(id,template_id,item_name,item_title,item_order,area,type) values('" + TextUtils.nextSequenceId() + "','"+templateId+"','"+bd.mainArea.items[i].itemName+"','"+bd.mainArea.items[i].itemTitle+"'," + (i + 1) * 10 + ",'main','1')";
            }
        }
        
    	//将子表的域存入表中
    	for(int j =0;j<bd.subAreas.length;j++){
	    	for(int i =0;i<bd.subAreas[j].items.length;i++)
	        {
	    		if(!bd.subAreas[j].items[i].isHidden.equalsIgnoreCase("1")){
	    			$sql += " insert into xt_bills_template_item(id,template_id,item_name,item_title,item_order,area,type) values('" + TextUtils.nextSequenceId() + "','"+templateId+"','"+bd.subAreas[j].items[i].itemName+"','"+bd.subAreas[j].items[i].itemTitle+"'," + (i + 1) * 10 + ",'sub','0')";
	    			//因为打印模版所显示的为打印标题，而非字段名，所以重复存数据，type为1时为打印标题
	    			$sql += " insert into xt_bills_template_item(id,template_id,item_name,item_title,item_order,area,type) values('" + TextUtils.nextSequenceId() + "','"+templateId+"','"+bd.subAreas[j].items[i].itemName+"','"+bd.subAreas[j].items[i].itemTitle+"'," + (i + 1) * 10 + ",'sub','1')";
	    		}
	        }
    	}
    	
    	//生成页头区位入表      
        TableDefine tb = TableMetaHelper.getTableInfo(request.getParameter("_mainCN"));
        $sql += " insert into xt_bills_template_item(id,template_id,item_title,item_order,area,font_family,font_size,letter_spacing,padding_left,padding_right,line_height) values('" + TextUtils.nextSequenceId() + "','"+templateId+"','"+tb.displayName+"','0','title','黑体','20px','10px','0px','0px','24px')";

        //将所有头部内容存入表中，包括头部代码
        String arr[] = tb.headers.split(",");  
        for(int i=0;i<arr.length;i++){
            if(TextUtils.isBlank(arr[i]))
                continue;
            if( bd.findItem(arr[i]) != null )
            {
                $sql += " delete from xt_bills_template_item where template_id='"+templateId+"' and item_name='"+arr[i]+"'";
                $sql += " insert into xt_bills_template_item(id,template_id,item_name,item_title,item_order,area,padding_left) values('" + TextUtils.nextSequenceId() + "','"+templateId+"','"+arr[i]+"','"+bd.findItem(arr[i]).itemTitle+"'," + (i + 1) * 10 + ",'head','0px')";
            }
        }

        //将所有脚部内容存入表中，包括脚部代码
        arr = tb.footers.split(",");
        for(int i=0;i<arr.length;i++){
            if(TextUtils.isBlank(arr[i]))
                continue;
            if( bd.findItem(arr[i]) != null )
            {
                $sql += " delete from xt_bills_template_item where template_id='"+templateId+"' and item_name='"+arr[i]+"'";
                $sql += " insert into xt_bills_template_item(id,template_id,item_name,item_title,item_order,area,line_height) values('" + TextUtils.nextSequenceId() + "','"+templateId+"','"+arr[i]+"','"+bd.findItem(arr[i]).itemTitle+"'," + (i + 1) * 10 + ",'foot','30px')";
            }
        }
		if(!TextUtils.isBlank(tb.printCols))
			if($width == null || TextUtils.isBlank( $width ))
				$width = tb.printCols;
        //生成标题占位符
        String $title = "<div id=\"div_title\" style=\"width: "+$width+"px; font-size: 20px;font-family:'黑体'; text-align: center;z-index:1\"" +
                                "onmouseover=\"this.style.backgroundColor='yellow'\"" +
                                " onmouseout=\"this.style.backgroundColor='#FFFFFF'\"" +
                            ">"+tb.displayName+"</div>"+"\r\n";

        //生成表格
        ArrayList alTC= tb.getDefaultFilterColumns();
        
        BillPrinter bp = new BillPrinter();
        tb.printType = $print_type;
        bp.bill = tb;
        String[] t = bp.buildPrintHtml(alTC);

        //把子表所在区域处理一下
        if(bd.subAreas.length != 0){
        	for(int i = 0 ; i< bd.subAreas.length; i++){
        		t[1] = t[1].replaceAll("<!-- sub_area -->", "   <input type=\"text\" name=\"control_subarea_"+bd.subAreas[i].areaId+"\"  value=\"**[子表]：" + TableMetaHelper.getTableInfo(bd.subAreas[i].tableName).displayName+"**\" >" +"  \r\n");
	        	
        	}
        }
        //存取表单号，并获取模版顺序
        arr = QueryUtil.query(" select template_order from xt_bills_template where bill_id='"+bill_id+"'");
        int template_order = 0;
        if(arr!=null && arr.length!=0)
            template_order = TextUtils.parseIntSafe(arr[0]) + 10;
        else
            template_order = 10;
            
        //保存所取出信息
        $sql +=  " insert into xt_bills_template(id,bill_id,template,template_order,template_title,print_type) values('"+templateId +"','"+bill_id+"','"+TextUtils.escapeSingleQuote(($title + t[1]) )+"','"+ template_order + "','" + $template_title + "','" + $print_type + "')";
        //执行sql脚本
        if(UpdateUtil.executeUpdate($sql)==0){
            return "";
        }else{
            return templateId;
        }
    }
	/**************************************************
	 * 获得打印模板项目
	 * 
	 * @param request
	 * @return
	 **************************************************/
	public static String getPrintTemplateItem(HttpServletRequest request) {
		String template_id = request.getParameter("template_id");
		String area = request.getParameter("area");
		String mainCN=request.getParameter("_mainCN");
		String newLine = "\r\n";
		String sql = "";
		String rt = "";
		String item_names = "";
		String item_types = "";
		rt += " <input type=\"hidden\" name=\"template_id\" value=\"" + template_id + "\" >" + newLine;
		rt += " <input type=\"hidden\" name=\"area\" value=\"" + area + "\" >" + newLine;
		rt += " <input type=\"hidden\" name=\"_mainCN\" value=\"" + mainCN + "\" >" + newLine;
		
		rt += " <input type=\"hidden\" name=\"modul_id\" value=\"" + request.getParameter("modul_id") + "\" >" + newLine;
		sql = " select id,template_id,item_name,item_title,item_order,area,type,font_family,font_size,font_weight,letter_spacing,padding_left,padding_right,line_height,color,script,width,white_space,is_print From xt_bills_template_item "
				+ "where template_id='" + template_id + "' and area='" + area + "' order by item_order asc";
		String[] r = QueryUtil.query(sql);
		if (r != null && r.length != 0) {
			int l = 19;
			rt += " <table width=\"99%\"  border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff align=\"center\">" + newLine;
			rt += " \t<tr>" + newLine;
			rt += " \t\t<td>项目名称</td>" + newLine;
			rt += " \t\t<td>项目名/值</td>" + newLine;
			rt += " \t\t<td>顺序号</td>" + newLine;
			rt += " \t\t<td>是否打印</td>" + newLine;
			rt += " \t\t<td>单元格宽度(像素)</td>" + newLine;
			rt += " \t\t<td>自动换行</td>" + newLine;
			rt += " \t\t<td>字体名称</td>" + newLine;
			rt += " \t\t<td>字体大小</td>" + newLine;
			rt += " \t\t<td>字体颜色</td>" + newLine;
			rt += " \t\t<td>字体粗细</td>" + newLine;
			rt += " \t\t<td>字间距</td>" + newLine;
			rt += " \t\t<td>左边距</td>" + newLine;
			rt += " \t\t<td>右边距</td>" + newLine;
			rt += " \t\t<td>行间距</td>" + newLine;
			rt += " \t</tr>" + newLine;
			for (int i = 0; i < r.length; i += l) {
				String tempstr = "";
				String change_title = "";
				String change_order = "";
				String change_is_print = "";
				if (r[i + 6].equalsIgnoreCase("1")) {
					tempstr = "readonly";
				}
				if (r[i + 6].equalsIgnoreCase("0")) {
					change_title = " onchange=\"changeValue(this,'" + r[i + 2] + "_1_item_title')\" ";
					change_order = " onchange=\"changeValue(this,'" + r[i + 2] + "_1_item_order')\" ";
					change_is_print = " onchange=\"changeValue(this,'" + r[i + 2] + "_1_is_print')\" ";
				}
				rt += " \t<tr>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_item_title\" value=\"" + r[i + 3] + "\" " + tempstr + " " + change_title
						+ "></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" value=\"" + (r[i + 6].equalsIgnoreCase("1") ? "值" : "项目名") + "\" readonly></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_item_order\" value=\"" + r[i + 4] + "\" " + tempstr + " " + change_order
						+ "></td>" + newLine;
				rt += " \t\t<td><select name=\"" + r[i + 2] + "_" + r[i + 6] + "_is_print\"  " + change_is_print + "><option value=\"1\" "
						+ (r[i + 18].equalsIgnoreCase("1") ? "selected" : "") + ">打印</option><option value=\"0\" "
						+ (r[i + 18].equalsIgnoreCase("1") ? "" : "selected") + ">不打印</option></select></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_width\" value=\"" + r[i + 16]
						+ "\" title=\"设置本项后，该单元格自动换行生效，否则请留空！\"></td>" + newLine;
				rt += " \t\t<td><select name=\"" + r[i + 2] + "_" + r[i + 6] + "_white_space\"><option value=\"nowrap\" "
						+ (r[i + 17].equalsIgnoreCase("normal") ? "" : "selected") + ">自动换行</option><option value=\"0\" "
						+ (r[i + 17].equalsIgnoreCase("normal") ? "selected" : "") + ">不换行</option></select></td>" + newLine;
				rt += " \t\t<td><select name=\"" + r[i + 2] + "_" + r[i + 6]
						+ "_font_family\" style=\"width:140px;\" onmouseenter=\"fontFacesMenuEnter(this, 'dlgHelper','" + r[i + 7] + "');\"><option value=\"" + r[i + 7]
						+ "\">" + r[i + 7] + "</option></select></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_font_size\" value=\"" + r[i + 8] + "\"></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_color\" value=\"" + r[i + 14] + "\" style=\"background-color:" + r[i + 14]
						+ ";\"" + "onfocus=\"colordialog()\" onpropertychange=\"try{this.style.backgroundColor=this.value}catch(e){}\"></td>" + newLine;
				String fw = "普通";
				if (r[i + 9].equalsIgnoreCase("bold")) {
					fw = "粗体";
				}
				if (r[i + 9].equalsIgnoreCase("lighter")) {
					fw = "细体";
				}
				rt += " \t\t<td><select  name=\"" + r[i + 2] + "_" + r[i + 6] + "_font_weight\" onmouseenter=\"fontWeight(this,'" + r[i + 9] + "');\"><option value=\""
						+ r[i + 9] + "\">" + fw + "</option></select></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_letter_spacing\" value=\"" + r[i + 10] + "\"></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_padding_left\" value=\"" + r[i + 11] + "\"></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_padding_right\" value=\"" + r[i + 12] + "\"></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_line_height\" value=\"" + r[i + 13] + "\"></td>" + newLine;
				rt += " \t</tr>" + newLine;
				item_names += r[i + 2] + ",";
				item_types += r[i + 6] + ",";
			}
			rt += "  </table>" + newLine;
			rt += " <input type=\"hidden\" name=\"item_names\" value=\"" + item_names.substring(0, item_names.length() - 1) + "\" >" + newLine;
			rt += " <input type=\"hidden\" name=\"item_types\" value=\"" + item_types.substring(0, item_types.length() - 1) + "\" >" + newLine;
			if (r.length == l && r[5].equalsIgnoreCase("title")) {
				BillTemplate bt = BillTemplate.loadTemplate(template_id);
				rt += " <br>&nbsp;&nbsp;<font size='2px;'>上传Logo：</font>";
				rt += "<input name=\"logo\"  type=\"hidden\"   value=\"" + bt.logo + "\" readonly>";
				rt += "<img src=\"/emadmin/images/shangchuan.jpg\"   onMouseOver=\"this.style.cursor='hand'\"   onClick=\"do_upload('logo')\">";
				rt += " <span id=\"logo_div\">";
				if (!TextUtils.isBlank(bt.logo)) {
					rt += "<img src=\"/upload/" + bt.logo + "\" width=30 height=30 border=0/>";
					rt += "<img src=\"/emadmin/images/quxiao.jpg\" onclick=\"pop_upload_cancel('logo')\"> ";
				}
				rt += " </span>";
				rt += "<input type=\"hidden\" name=\"logo_old_file\" value=\"" + bt.logo + "\">" + newLine;
				rt += " &nbsp;&nbsp;<font size='2px;'>Logo宽度(像素px)：</font><input name=\"logo_width\"    value=\"" + bt.logoWidth + "\" size=5>" + newLine;
				rt += " &nbsp;&nbsp;<font size='2px;'>Logo高度(像素px)：</font><input name=\"logo_height\"   value=\"" + bt.logoHeight + "\" size=5>" + newLine;
			}
		}
		return rt;
	}
	
	/**************************************************
	 * 保存模块的打印模板
	 * 
	 * @param request
	 * @return
	 **************************************************/
	@SneakyThrows
	public static String savePrintTemplateItem(HttpServletRequest request) {
		String newLine = "\r\n";
		String template_id = request.getParameter("template_id");
		String area = request.getParameter("area");
		String modul_id = request.getParameter("_mainCN");
		
		String item_names = request.getParameter("item_names");
		String item_types = request.getParameter("item_types");
		
		String sql = " delete from xt_bills_template_item where template_id='" + template_id + "' and area='" + area + "'" + newLine;
		int ck = 0;
		String[] names = item_names.split(",");
		String[] types = item_types.split(",");
		if (types.length == 0) {
			types = new String[names.length];
		}
		BillTemplateItem it = null;
		for (int i = 0; i < names.length; i++) {
			it = new BillTemplateItem();
			it.itemTitle = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_item_title");
			it.itemOrder = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_item_order");
			request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_type");
			it.fontFamily = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_font_family");
			it.fontSize = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_font_size");
			it.fontWeight = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_font_weight");
			it.letterSpacing = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_letter_spacing");
			it.paddingLeft = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_padding_left");
			it.paddingRight = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_padding_right");
			it.lineHeight = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_line_height");
			it.color = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_color");
			it.isPrint = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_is_print");
			if (it.isPrint.equalsIgnoreCase("1")) {
				ck = 1;
			}
			it.width = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_width");
			it.whiteSpace = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_white_space");
			
			sql += " insert into xt_bills_template_item(id,template_id,item_name,item_title,item_order,area,type,font_family,font_size,font_weight,letter_spacing,padding_left,padding_right,line_height,color,width,white_space,is_print) "
					+ "\tvalues ('" + TextUtils.nextSequenceId() + "','" + template_id + "','" + names[i] + "','" + it.itemTitle + "','" + it.itemOrder + "','" + area + "','"
					+ (TextUtils.isBlank(types[i]) ? "" : types[i]) + "','" + it.fontFamily + "','" + it.fontSize + "','" + it.fontWeight + "','" + it.letterSpacing + "','" + it.paddingLeft + "','" + it.paddingRight + "','" + it.lineHeight
					+ "','" + it.color + "','" + it.width + "','" + it.whiteSpace + "','" + it.isPrint + "')" + newLine;
		}
		if (ck == 0) {
			if (area.equalsIgnoreCase("main")) {
				throw new Exception("主表的打印项目至少为一项!");
			}
			else if (area.equalsIgnoreCase("sub")) {
				throw new Exception("子表的打印项目至少为一项!");
			}

		}
		String sql3 = "";
		if (request.getParameter("logo") != null) {
			sql3 = "logo='" + request.getParameter("logo") + "',logo_width='" + request.getParameter("logo_width") 
			+ "',logo_height='" + request.getParameter("logo_height") + "' ";
		
			sql += " update xt_bills_template set " + sql3 + " where id='" + template_id + "'";
		}
		UpdateUtil.executeUpdate(sql);
		
		String rts[]= BillTemplate.renderBill(template_id,modul_id);
		
		
		//子表控件
		
		BillForm p = FunctionAccessCache.getPage(modul_id+"_printBill");
		if (p != null && p.subAreas.length != 0) {
			for (int i = 0; i < p.subAreas.length; i++) {
				String controls="   <input type=\"text\" name=\"control_subarea_"+p.subAreas[i].areaId+"\"  value=\"**[子表]："+TableMetaHelper.getTableInfo(p.subAreas[i].tableName).displayName+"**\" >  \r\n";
				rts[1]=rts[1].replaceAll("<!-- sub_area -->",controls);
			}
		}
		sql=" update xt_bills_template set template='"+TextUtils.escapeSingleQuote(rts[1])+"' where id='"+template_id+"'";
		UpdateUtil.executeUpdate(sql);

		return template_id;
	}
	
	/**************************************************
	 * 删除模块的自定义的打印模板
	 * 
	 * @param request
	 * @return
	 **************************************************/
	public static String delBillPrintTemplate(HttpServletRequest request) {
		String tt = "sys";
		
		String newLine = "\r\n";
		String currentTemplate = request.getParameter("currentTemplate");
		String sql = "";

		sql += " delete from xt_bills_template_item where template_id='" + currentTemplate + "'" + newLine;
		sql += " delete from xt_bills_template where id='" + currentTemplate + "'" + newLine;
		UpdateUtil.executeUpdate(sql);

		return tt;
	}
	
	/**************************************************
	 * 得到查询列表的权限
	 * 
	 * @param request
	 * @return
	 **************************************************/
	public static String getListQxByTableName(String tableName, HttpServletRequest request) {
		return ListSqlBuilder.buildDisplayFilter(tableName, request);
	}
	
	/**************************************************
	 * 获取自由编辑模板的内容
	 * 
	 * @param request
	 * @return
	 **************************************************/
	public static String getFreePrintEditTemplate(HttpServletRequest request) {
		BillTemplate bt = BillTemplate.loadTemplate(request.getParameter("template_id"));
		return bt.template;
	}
	
	/**************************************************
	 * 保存自由编辑模板
	 * 
	 * @param request
	 * @return
	 **************************************************/
	public static String saveFreeEditPrintTemplate(HttpServletRequest request) {
		String sql = "";
		String template_id = request.getParameter("template_id");
		String template = request.getParameter("template");
		sql = "UPDATE xt_bills_template SET template='" + TextUtils.escapeSingleQuote(template) + "'" + " WHERE id='" + template_id + "'";
		int t = UpdateUtil.executeUpdate(sql);
		if (t == 0) {
			template_id = "";
		}
		return template_id;
	}
	
	/**************************************************
	 * 读取下拉菜单选项
	 * 
	 * @param q_ID
	 * @param request
	 * @return
	 **************************************************/
	public static String[] getOptionSourceResult(String q_ID, HttpServletRequest request) {
		return OptionSourceService.getOptionsForUser(q_ID, request);
	}
	
	@SneakyThrows
	public static java.util.HashMap doPrintTemplate(HttpServletRequest request)
	{
		return PrintTemplateUtil.handleMethod(request);
	}
	
	@SneakyThrows
	public static String[] getCurrentPrint(HttpServletRequest request)
	{
		return PrintTemplateUtil.renderPanel(request);
	}
	
	public static String getCurrentTemplateHTML(HttpServletRequest request)
	{
		return PrintTemplateUtil.getDisplayTemplate(request);
	}
	@SneakyThrows
	public static java.util.HashMap changeEnabled(HttpServletRequest request)
	{
		
		return PrintTemplateUtil.toggleEnabled(request);
	}
	
	@SneakyThrows
	public static java.util.HashMap deletePrintTemplate(HttpServletRequest request)
	{
		
		return PrintTemplateUtil.deleteTemp(request);
	}
	
	
	@SneakyThrows
	public static java.util.HashMap deletePrintTemplateHistory(HttpServletRequest request)
	{
		
		return PrintTemplateUtil.deleteHistory(request);
	}
	
	@SneakyThrows
	public static java.util.HashMap reductionPrintTemplate(HttpServletRequest request)
	{
		
		return PrintTemplateUtil.restoreHistory(request);
	}
	

	@SneakyThrows
	public static String getPrintTemplateReplaceData(HttpServletRequest request)
	{
		
		return PrintTemplateUtil.getDataItems(request);
	}

	// 不声明地重新抛出异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
