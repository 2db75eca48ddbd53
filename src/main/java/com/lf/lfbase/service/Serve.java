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
					querySqlselect += subBillArea.items[i].columnName + ",";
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
							if(sheet.mainArea.items[j].columnName.equalsIgnoreCase(arry[i])) 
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
	}
	
	public static String XtBillListsActiongetTemplate(HttpServletRequest request) {
		return BillListRenderer.renderBillList(request);
	}
	
	/** 默认实现删除部分
	 */
	public static void BillActionDelete(HttpServletRequest request){
		String keyID = request.getParameter("id");
		if(PermissionChecker.isSelectSql){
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
				if(querys !=null &&	querys.length ==3 &&  !TextUtils.isEmpty(querys[0]) && querys[1].equalsIgnoreCase("1")){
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
						sqltmp = sqltmp + relations[i].subColumn+"='"+keyID+"'";
						sqlActions.add(sqltmp);
					}
					else{
						sqltmp = "delete from "+relations[i].subTable+" where ";
						sqltmp = sqltmp + relations[i].subColumn+"='"+keyID+"'";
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


}
