package com.lf.lfbase.service;

import com.lf.lfbase.bill.SubTableUploadSql;
import com.lf.lfbase.bill.TableDataCleaner;
import com.lf.lfbase.bill.BillCopyRowsHtml;
import com.lf.lfbase.common.ListPageBuilder;
import com.lf.lfbase.common.ListDefineCache;
import com.lf.lfbase.common.MainRecordKey;
import com.lf.lfbase.common.ModulRecord;
import com.lf.lfbase.common.ModulRegistry;
import com.lf.lfbase.common.OptionSourceService;
import com.lf.lfbase.common.BillAreaOption;
import com.lf.lfbase.common.OptionTreeScript;
import com.lf.lfbase.common.PermissionHtmlBuilder;
import com.lf.lfbase.common.PreferenceUtil;
import com.lf.lfbase.common.MenuTreeBuilder2;
import com.lf.lfbase.common.BillModulQxHelper;
import com.lf.lfbase.common.ViewCacheManager;
import com.lf.lfbase.common.BillForm;
import com.lf.lfbase.common.QueryItem;
import com.lf.lfbase.common.ListOrderItem;
import com.lf.lfbase.common.FunctionAccessCache;
import com.lf.lfbase.common.AppConfig;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.PasswordUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class Serve {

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
			throw rethrow$(throwable);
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
				url = modul.jspUrl + "?modul_id=" + nextId;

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
				currJspUrl = mr.jspUrl;
			}

			example.init("", "", currJspUrl,modul_id, request);

			ListPageBuilder list = example;

			String father_code_id = request.getParameter("father_id");
			if (TextUtils.isBlank(father_code_id)) {
				father_code_id = request.getParameter("id");
			}
			if (TextUtils.isBlank(father_code_id)) {
				father_code_id = list.whereClause;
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
					list.whereClause = " id like '" + father_code_id + "%'"
							+ " and len(id) = " + Integer.toString(len);

				} else {
					list.whereClause = " id like '" + father_code_id + "%'"
							+ " and len(id) >3 ";
				}
				ret = ret + " <table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"5\">"
						+ RN;

				ret = ret + "<form name=\"form1\" action=\"list.jsp\" method=\"get\">"
						+ RN;
				ret = ret + "  <tr>" + RN;
				ret = ret + "    <td>" + RN;
				ret = ret + list.buildQueryForm(request) + RN;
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
				ret = ret + list.buildListTable(request) + RN;
				ret = ret + "	</td>" + RN;
				ret = ret + "  </tr>" + RN;
				ret = ret + "</table>" + RN;
				ret = ret + "" + RN;
			}
			return ret;
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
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
			throw rethrow$(throwable);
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
				+ PasswordUtil.encode(AppConfig.defaultUserPassword)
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

}
