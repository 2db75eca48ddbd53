package com.lf.lfbase.service;

import com.lf.lfbase.bill.SpecialDbScripts;
import com.lf.lfbase.bill.ModuleBillBinder;
import com.lf.lfbase.common.ListPageBuilder;
import com.lf.lfbase.common.ListDefineCache;
import com.lf.lfbase.common.ListFilterItem;
import com.lf.lfbase.common.ListItem;
import com.lf.lfbase.common.MenuBuilder;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.common.TableDefine2;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class Serve {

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
	                    item.selected="1";
	                }
	                //隐藏项目标识
	                for (int i = 0; selecteditems2 != null && i < selecteditems2.length; i++) {
	                        for(int j=0;j<pageBean.columns.size();++j){
	                            //修改默认不显示项目         
	                            ListItem item=(ListItem)pageBean.columns.get(j);
	                            if (item.id.equalsIgnoreCase(selecteditems2[i])) {
	                                item.selected="0";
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
	                                item.selected="0";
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
	            throw rethrow$(thrown);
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
	            if (objectBkmxDefine == null) {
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
	                int max=TextUtils.toInt(rowIndexReult[0]);
	                for(int i=0;i<newTab.columns.size();++i){
	                    ((TableDefine2)newTab.columns.get(i)).rowIndex=Integer.toString(max+TextUtils.toInt(((TableDefine2)newTab.columns.get(i)).rowIndex));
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
	            throw rethrow$(thrown);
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
					SpecialDbScripts.executeById(seqId);
				}else if (modulId.equalsIgnoreCase("billmodulattach_modul")) {
					ModuleBillBinder.saveBinding(request);
				}
			  } catch (Throwable thrown) {
				throw rethrow$(thrown);
			  }
			}

	
}
