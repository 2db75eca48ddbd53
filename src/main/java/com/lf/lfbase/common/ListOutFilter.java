/*
 * Stores a value/title filter pair in xt_list_out_filter under a generated id so another page can
 * fetch it by that id, and builds the pending-audit summary for the logged-in user.
 * listPendingAudits finds the list modules that the user's permission groups can open and whose
 * tables need audit or run a workflow. It then asks countPendingRows for each one's pending row
 * count and the where clause used to count them.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * 功能参乱页面的key,用于外部传值能力 
 */
public class ListOutFilter {
public String filterValue;
public String filterTitle;
public ListOutFilter(){}
public ListOutFilter(String value,String title){
	filterValue=value;
	filterTitle=title;
}
/**
 * Loads the pair by id; both fields are blank when no row is found.
 */
public ListOutFilter(String id){
	String sql = "select filter_value,filter_title from xt_list_out_filter where id = '"+id+"'";
	String[] x = QueryUtil.query(sql);
	if(x!=null && x.length>0){
		filterValue=x[0];
		filterTitle=x[1];
	}else{
		filterValue="";
		filterTitle="";
	}
}
/**
 * A blank filterValue saves nothing and returns "". Otherwise the value is escaped, the row is
 * dated today, and the new id is returned for later use with the id constructor.
 */
public String saveFilter(){
	if(TextUtils.isBlank(filterValue))return "";
	String id = TextUtils.nextSequenceId();
	String sql = "insert xt_list_out_filter (id,filter_value,filter_title,create_date ) values('"+id+"','"+TextUtils.escapeSingleQuote(filterValue)+"','"+filterTitle+"','"+TextUtils.today()+"')";
	UpdateUtil.executeUpdate(sql);
	return id;
	}	
	

	/**
	 * Returns a flat array of six entries per module with pending rows: module id, link, display
	 * name, pending count, where clause and an action label; at most maxSize modules are listed.
	 */
	public static String[] listPendingAudits(HttpServletRequest request, int maxSize) {
	        LoginUser yHuser = new LoginUser();
	        String[] session_user = (String[]) request.getSession().getAttribute("userInfo");
	        yHuser.loadFrom(session_user);
	        String[] rval;
	        String[] userQxz = (String[]) request.getSession().getAttribute("userQxz");
	        // Without permission groups in the session there is nothing to list.
	        if (userQxz == null || userQxz.length <= 0) {
	            return new String[0];
	        }
	       
	        String sql = "";
	        
	       sql = " select distinct c.modul_id,b.link_addr,b.display_bill_id,b.table_name,a.shbz,a.is_workflow, dbo.func_get_menu_id_by_table_name(b.table_name),display_name,b.modul_name ";
	       sql += " from (select display_name,table_name,shbz,is_workflow from xt_tables where shbz='1' or is_workflow='1') a,xt_modul b,xt_qxz_qx c  ";
	        sql += " where   a.table_name=b.table_name and b.id=c.modul_id and  c.modul_id like '%_listModul' and c.modul_id not like '%_for_count_%'  ";
	       
	        // Each group adds an OR term for aliases c and f, and cutting 3 characters removes the
	        // trailing "or ".
	        String inE = "";
	        String outE = "";
	        for (int i = 0; i < userQxz.length; i++) {
	            inE += " c.qxz_id = '" + userQxz[i] + "' or ";
	            outE += " f.qxz_id = '" + userQxz[i] + "' or ";
	        }
	        inE.trim();
	        inE = inE.substring(0, inE.length() - 3);
	        
	        outE.trim();
	        outE = outE.substring(0, outE.length() - 3);
	        
	        // The table must also be reachable through one of the user's _shenheModul grants, and
	        // the list module itself must be granted.
	        sql += " and a.table_name in (select table_name from xt_modul e," +
	        		" xt_qxz_qx f where ( " + outE + " ) and f.modul_id=e.id and f.modul_id like '%_shenheModul' )  ";
	        sql += " and ( " + inE + " )   ";
	      
	        sql += " order by dbo.func_get_menu_id_by_table_name(b.table_name)   ";
	        
	        rval = QueryUtil.query(sql);
	        ArrayList readyList = new ArrayList();
	        int count=0;
	        // The query returns nine columns per row, so the loop steps by nine.
	        for (int i = 0; i < rval.length; i = i + 9) {
	        	
	        	// Audit-only tables whose bill id lacks "_wf_" are counted with the shzt='0'
	        	// filter and labelled 待审核.
	        	if(rval[i+4].equals("1")&&!rval[i+5].equals("1")   && rval[i+2].indexOf("_wf_")<0){
	        		/*非工作流的表*/
	        		String[] pendingResult =  countPendingRows(rval[i+2],request,false);
	        	
	        	if(TextUtils.parseIntSafe(pendingResult[0])!=0){
	        		readyList.add(rval[i]);//模块id
		        	readyList.add(rval[i+1]);//目标地址
		        	
		        	readyList.add(rval[i+7]);//表名称
		        	readyList.add(pendingResult[0]);//待处理记录数
		        	
		        	readyList.add(pendingResult[1]);//过滤条件
		        	readyList.add("待审核");//可处理
		        	count++;
	        	}
	        }else{
	        	// Workflow tables with "_wf_" after the start of the bill id are counted without
	        	// that filter and labelled with the module name minus 列表.
	        	if(!rval[i+4].equals("1")   && rval[i+5].equals("1")  && rval[i+2].indexOf("_wf_")>0 ){
	        		/*工作流的表*/   
	        		String[] pendingResult =  countPendingRows(rval[i+2],request,true);
	        		
	        		if(TextUtils.parseIntSafe(pendingResult[0])!=0){
		        		readyList.add(rval[i]);//模块id
			        	readyList.add(rval[i+1]);//目标地址
			        	readyList.add(rval[i+7]);//表名称
			        	readyList.add(pendingResult[0]);//待处理记录数
			        	readyList.add(pendingResult[1]);//过滤条件
			        	readyList.add(rval[i+8].replaceAll("列表", ""));//可处理
			        	count++;
		        	}	        	
	        	}
	        }        	
	        		
	        	// The limit is checked after each row, so maxSize counts added modules, not rows
	        	// read.
	        	if(count>=maxSize){
	        		break;
	        	}
	        }
	        return  (String [])readyList.toArray(new String[readyList.size()]);
	    }
	 
	 /**
	 * 统计特定模块待处理记录数
	 * @param mudulId
	 * @param request
	 */	private static String[] countPendingRows(String mudulId,HttpServletRequest request,boolean shenhe){
		 // When the list definition has no module id, the control module registered for its list
		 // id is used for the permission lookup.
		 ListPageBuilder listPage = ListDefineCache.getDefine(mudulId);
		 String listModuleId = listPage.modulId;
		 if(TextUtils.isBlank(listModuleId)){
			 listModuleId = ModulRegistry.findControlModulId(listPage.listId);
		 }
		 //shenhe  false  是否统计审核节点
		 if(listPage==null||listPage.tableNames.length==0)return new String[]{"0",""};
		 String sqlFrom = "";
		 String shenheModuleId="";
		 // Without shenhe, the audit module id comes from the first table and only rows with
		 // shzt='0' are counted; with shenhe, it is the list module id with _listModul replaced.
		 if(!shenhe){ 
			 shenheModuleId =listPage.tableNames[0]+"_shenheModul"; 
		 }
		 else{
			 shenheModuleId = listModuleId.replace("_listModul", "_shenheModul");
		 }
		 
	       
	        String sqlWhere = " 1=1 ";
	        
	      //表和连接条件
	        String joinWhere = TableDefine.buildJoinCondition(null, listPage.tableNames);
	        if(!TextUtils.isBlank(joinWhere)){
	        	sqlFrom +=  " "+joinWhere+" ";
	        }
	      //流水审批情况下，条件只为审批未通过的
	        if(!shenhe){ 
	        	sqlWhere += " and "+listPage.tableNames[0]+".shzt='0' ";
	        }
	        if(!TextUtils.isBlank(listPage.defaultFilter)){
	        	sqlWhere += " and (" + listPage.defaultFilter + ") ";
	        }
			
			// Rows must pass both the list module's and the audit module's data permission
			// filters.
			String sw = PermissionChecker.buildDataFilter(listPage.qxBmCols, listPage.qxRyCols, listPage.groupColFlags,listPage.qxColFlags, request, listModuleId, listPage.tableNames[0]);
			
			if(!TextUtils.isBlank(sw))sqlWhere += " and (" + sw + ") ";
			
			String sw2 = PermissionChecker.buildDataFilter(listPage.qxBmCols,
					listPage.qxRyCols, listPage.groupColFlags,listPage.qxColFlags, request, shenheModuleId, listPage.tableNames[0]);			
            
	        
			if (!TextUtils.isBlank(sw2))
				sqlWhere += " and (" + sw2 + ") ";

	        // The FROM part is only the join text from buildJoinCondition, and the where clause,
	        // which starts with " 1=1 ", is returned along with the count.
	        String sql="select count(*) from "+sqlFrom+"  ";
	        if(!TextUtils.isBlank(sqlWhere)){
	        	sql+="where "+sqlWhere;
	        }
	     
	        String[] res= QueryUtil.query(sql); 
	        
			return new String[]{res[0],sqlWhere};
	 }
	 
}
