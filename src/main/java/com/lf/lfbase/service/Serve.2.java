package com.lf.lfbase.service;

import com.lf.lfbase.common.PermissionChecker;
import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.common.ModulRecord;
import com.lf.lfbase.common.ModulRegistry;
import com.lf.lfbase.common.TableColumnHtml;
import com.lf.lfbase.common.ViewCacheManager;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.common.TableDefine2;
import com.lf.lfbase.common.BillForm;
import com.lf.lfbase.common.QueryItem;
import com.lf.lfbase.common.FunctionAccessCache;
import com.lf.lfbase.common.CaseInsensitiveMap;
import com.lf.lfbase.common.DeptPermissionUtil;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import javax.servlet.http.HttpServletRequest;

/*
 * Handlers that save table field definitions, change the state flags of bills,
 * and store bill templates.
 */
public class Serve {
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
        throw rethrow$(ex);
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
		    sql= "update  "+tableName+" set enabled='0' where " + aForm.mainArea.primaryKey + " like '"+id+"%'";
		} else {
      	    sql= "update  "+tableName+" set enabled='0' where " + aForm.mainArea.primaryKey + "='"+id+"'";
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
		    sql= "update  "+tableName+" set enabled='1' where '"+ id +"' like " + aForm.mainArea.primaryKey + "+'%'";
		} else {
      	    sql= "update  "+tableName+" set enabled='1' where " + aForm.mainArea.primaryKey + "='"+id+"'";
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
      	String sql= "update  "+tableName+" set jzr = '"+user.userId+"' ,jzrq = '"+TextUtils.today()+"' ,jzzt='1' where " + aForm.mainArea.primaryKey + "='"+id+"'";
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
           String sql= "update  "+tableName+" set hzr = '"+user.userId+"' , hzzt='1' where " + aForm.mainArea.primaryKey + "='"+id+"'";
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
      	String sql= "update  "+tableName+" set gbr = '"+user.userId+"' , gbzt='1' where " + aForm.mainArea.primaryKey + "='"+id+"'";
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
				+ aForm.mainArea.primaryKey
				+ "='" + id + "'";
		UpdateUtil.executeUpdate(sql);
	} catch (Throwable ex) {
		throw rethrow$(ex);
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
        String sql= "update  "+tableName+" set jzr = '' ,jzrq = '' ,jzzt='0' where " + aForm.mainArea.primaryKey + "='"+id+"'";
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
        String sql= "update  "+tableName+" set hzr = ''  ,hzzt='0' where " + aForm.mainArea.primaryKey + "='"+id+"'";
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
      	String sql= "update  "+tableName+" set gbr = ''  ,gbzt='0' where " + aForm.mainArea.primaryKey + "='"+id+"'";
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
        String sql= "update  "+tableName+" set shr = '' ,shrq = '' ,shzt='0' where " + aForm.mainArea.primaryKey + "='"+id+"'";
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
        String template = TextUtils.escapeSingleQuote(request.getParameter("template"));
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
        throw rethrow$(ex);
    }
    }

  public static void saveUpdateBillTemplate(HttpServletRequest request)
  {
    try {
        //取数据
        String id = request.getParameter("id");
        String template = TextUtils.escapeSingleQuote(request.getParameter("template"));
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
        throw rethrow$(ex);
    }
    }

  public static void saveDetailBillTemplate(HttpServletRequest request)
  {
    try {
        //取数据
        String id = request.getParameter("id");
        String template = TextUtils.escapeSingleQuote(request.getParameter("template"));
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
        throw rethrow$(ex);
    }
    }

}
