/*
 * Serves finance screens: it adjusts opening stock balances for the latest month-end records,
 * edits and checks opening balances of accounting subjects, passes report work to
 * FinancialReportManager, and links an item to warehouses. getKcQcResult builds a filter form and
 * an editable table. The hidden fields ck, chlx, gjz and yjrq, and the inputs jcdj_<id> and
 * jcje_<id>, are exactly what updateKcQc reads back, so the two methods must change together.
 * getChCkResult and updateChCkResult are paired the same way through checkboxes named
 * ck_<warehouse id>. Updates are collected as SQL strings and sent in one UpdateUtil.executeBatch
 * call per method.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.report.WarehouseSelectHtml;
import com.lf.lfbase.report.SubjectTableHtml;
import com.lf.lfbase.report.FinancialReportManager;
import com.lf.lfbase.report.FormConfig;
import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

/**
 * 财务管理service
 */
public class CWService {
	/**
	 * 调整期初
	 * 
	 * @param request
	 */
	@SneakyThrows
	public static void updateKcQc(HttpServletRequest request) {
		// These values come back from the hidden fields that getKcQcResult writes, so the
		// selection below matches the rows shown on the form.
		String sql = "", ck = request.getParameter("ck"), chlx = request
				.getParameter("chlx"), gjz = request.getParameter("gjz"),
				yjrq = request.getParameter("yjrq"), id = "", jcdj = "", jcje = "";
		// Without both filters the method returns quietly, with no update and no error.
		if (TextUtils.isBlank(ck) || TextUtils.isBlank(chlx)) {
			return;
		}
		// Uses the same conditions as the table query in getKcQcResult, but only for a.id. The ids
		// found here are the suffixes of the submitted input names, so changing one query without
		// the other breaks the match.
		sql = "select a.id "
				+ " from kc_kcspz a , jc_chda b "
				+ " where a.ywlx = '405' and a.djrq = '"
				+ yjrq
				+ "' and a.ck_id = '"
				+ ck
				+ "' "
				+ " and a.ch_id = b.id and b.chlx = '"
				+ chlx
				+ "' and a.jcsl>0";
		if (!TextUtils.isBlank(gjz)) {
			sql += "and ( a.chbm like '%" + gjz + "%' or a.chmc like '%" + gjz
					+ "%' or b.autokeyword like '%" + gjz + "%')";
		}
		sql = sql
				+ " order by a.ck_id,a.chbm,a.ggxh,a.xt_cpfz_pc ";
		// With one selected column, each element of the flat result array is one row id.
		String datas[] = QueryUtil.query(sql);
		if (datas == null || datas.length <= 0) {
			// @SneakyThrows lets this checked Exception leave the method without a throws clause.
			throw new Exception(" 没有可以调整的记录！ ");
		}
		List<String> updateSqlList = new ArrayList<String>();
		for (int i = 0; i < datas.length; i++) {
			id = datas[i];
			jcdj = request.getParameter("jcdj_" + id);
			jcje = request.getParameter("jcje_" + id);
			// The price and amount are put into the SQL unquoted, so the form must send numeric
			// text.
			sql = "update kc_kcspz set jcdj=" + jcdj + ",jcje=" + jcje
					+ " where id = '" + id + "'";
			updateSqlList.add(sql);
		}
		// The list is copied into an array so that all row updates go to the database in one
		// executeBatch call.
		String[] updateSqlAry = new String[updateSqlList.size()];
		for (int i = 0; i < updateSqlAry.length; i++) {
			updateSqlAry[i] = updateSqlList.get(i);
		}
		UpdateUtil.executeBatch(updateSqlAry);
	}

	/**
	 * 封装查询期初的条件，或者查询期初sql
	 * 
	 * @param request
	 * @return
	 */
	public static String[] getKcQcResult(HttpServletRequest request) {
		String ck = request.getParameter("ck"), chlx = request
				.getParameter("chlx"), gjz = request.getParameter("gjz"), sql = "", t = "";
		String hh = "\r\n";
		String arrRet[] = new String[2];
		arrRet[0] = "";
		arrRet[1] = "";
		// Blank filters become "" so the select boxes and keyword box render empty values.
		if (TextUtils.isBlank(ck)) {
			ck = "";
		}
		// arrRet[0] always holds the filter form. arrRet[1] holds either the table or a message.
		arrRet[0] += "请选择"
				+ FormConfig.buildSelect("242", "ck", "仓库", ck, request, "");
		if (TextUtils.isBlank(chlx)) {
			chlx = "";
		}
		arrRet[0] += FormConfig.buildSelect("jc_hpfl", "chlx", "存货类型",
				chlx, request, "");
		if (TextUtils.isBlank(gjz)) {
			gjz = "";
		}
		arrRet[0] += "关键字：<input onFocus=\"this.select()\"  name=\"gjz\"  value=\""
				+ gjz + "\" type=\"text\" >";
		arrRet[0] += "<input type='submit' value='确定'> ";
		// Until both filters are chosen, only the form is returned and arrRet[1] stays "".
		if (TextUtils.isBlank(ck) || TextUtils.isBlank(chlx)) {
			return arrRet;
		}
		// 最近的月结日期
		sql = " select max(djrq) from kc_kcspz where ywlx= '405'";
		String yjrq[] = QueryUtil.query(sql);
		if (yjrq == null || yjrq.length <= 0) {
			arrRet[1] = "没有可以调整的月结记录！";
			return arrRet;
		}
		// Only the latest date of ywlx '405' records is editable. It is sent back as the hidden
		// yjrq field so the update targets the same date.
		String rq = yjrq[0];
		sql = "select a.id,a.ckmc,a.ch_id,a.chmc,a.ggxh,a.dw,a.xt_cpfz_pc,a.jcsl,a.jcdj,a.jcje "
				+ " from kc_kcspz a , jc_chda b "
				+ " where a.ywlx = '405' and a.djrq = '"
				+ rq
				+ "' and a.ck_id = '"
				+ ck
				+ "' "
				+ " and a.ch_id = b.id and b.chlx = '"
				+ chlx
				+ "' and a.jcsl>0";
		if (!TextUtils.isBlank(gjz)) {
			sql += "and ( a.chbm like '%" + gjz + "%' or a.chmc like '%" + gjz
					+ "%' or b.autokeyword like '%" + gjz + "%')";
		}
		sql = sql
				+ " order by a.ck_id,a.chbm,a.ggxh,a.xt_cpfz_pc ";
		String datas[] = QueryUtil.query(sql);
		if (datas == null || datas.length <= 0) {
			arrRet[1] = "没有可以调整的月结记录！";
			return arrRet;
		}
		t = "<table class=\"list_result_table\"  border=\"0\" >" + hh;
		t += "<tr class='list_result_title_tr'>" + hh;
		t += "          <td  align='center' nowrap  width='10%'> 存货名称  </td> "
				+ hh;
		t += "          <td  align='center' nowrap  width='9%'> 规格型号  </td> "
				+ hh;
		t += "          <td  align='center' nowrap  width='5%'> 单位  </td> "
				+ hh;
		t += "          <td  align='center' nowrap  width='9%'> 批次  </td> "
				+ hh;
		t += "          <td  align='center' nowrap  width='17%'> 结存数量  </td> "
				+ hh;
		t += "          <td  align='center' nowrap  width='17%'> 结存单价  </td> "
				+ hh;
		t += "          <td  align='center' nowrap  width='17%'> 结存金额  </td> "
				+ hh;
		t += "\t\t</tr>" + hh;
		String id = "", chmc = "", ggxh = "", dw = "", pc = "", jcsl = "", jcdj = "", jcje = "";
		// nRs must equal the ten selected columns. The offsets are: 0 id, 3 chmc, 4 ggxh, 5 dw, 6
		// xt_cpfz_pc, 7 jcsl, 8 jcdj, 9 jcje. Columns 1 and 2 are fetched but not shown. For
		// example, row i=2 starts at index 20 and its jcdj is at index 28.
		int nRs = 10;
		String cls = "";
		for (int i = 0; i < datas.length / nRs; i++) {
			id = datas[i * nRs];
			chmc = datas[i * nRs + 3];
			ggxh = datas[i * nRs + 4];
			dw = datas[i * nRs + 5];
			pc = datas[i * nRs + 6];
			jcsl = datas[i * nRs + 7];
			jcdj = datas[i * nRs + 8];
			jcje = datas[i * nRs + 9];
			// Rows alternate classes: even indexes use list_result_td00 and odd indexes use
			// list_result_td01.
			if (i % 2 == 0) {
				cls = "'list_result_td00'";
			} else {
				cls = "'list_result_td01'";
			}
			t += "\t\t\t<tr >" + hh;
			t += "\t\t\t\t<td  nowrap  class=" + cls + " >" + chmc
					+ "&nbsp;</td>" + hh;
			t += "\t\t\t\t<td  nowrap  class=" + cls + " >" + ggxh
					+ "&nbsp;</td>" + hh;
			t += "\t\t\t\t<td  nowrap  class=" + cls + " >" + dw + "&nbsp;</td>"
					+ hh;
			t += "\t\t\t\t<td  nowrap  class=" + cls + " >" + pc + "&nbsp;</td>"
					+ hh;
			t += "\t\t\t\t<td  nowrap  class=" + cls + " >" + jcsl
					+ "&nbsp;</td>" + hh;
			// jcsl_<id> is sent with the form, but updateKcQc does not read it.
			t += "<input type='hidden' name='jcsl_" + id + "' value='" + jcsl
					+ "'>" + hh;
			t += "\t\t\t\t<td  nowrap  class=" + cls + " >";
			// The names jcdj_<id> and jcje_<id> are the parameter names updateKcQc reads. onChange
			// calls the page scripts count_jcje or count_jcdj with the row id.
			t += "<input  onFocus=\"this.select()\"  type='text' name='jcdj_"
					+ id + "' value='" + jcdj + "' onChange=\"count_jcje('"
					+ id + "');\"   regName =\"结存单价\"  reg = \"_r__real_\" class=\"input_required\" >"
					+ hh;
			t += "<span style=\"color:red;\">&nbsp;*</span></td>" + hh;
			// 结存金额
			t += "\t\t\t\t<td  nowrap  class=" + cls + " >";
			t += "<input  onFocus=\"this.select()\"  type='text' name='jcje_"
					+ id + "' value='" + jcje + "' onChange=\"count_jcdj('"
					+ id + "');\"  regName =\"结存金额\"  reg = \"_r__real_\" class=\"input_required\" >"
					+ hh;
			t += "<span style=\"color:red;\">&nbsp;*</span></td>" + hh;
			t += "\t\t\t</tr>" + hh;
		}
		t += "</table>";
		// These hidden fields resend the filters and the month-end date, so updateKcQc re-runs the
		// same selection.
		t += "<input type='hidden' name='ck' value='" + ck + "'>" + hh;
		t += "<input type='hidden' name='chlx' value='" + chlx + "'>" + hh;
		t += "<input type='hidden' name='gjz' value='" + gjz + "'>" + hh;
		t += "<input type='hidden' name='yjrq' value='" + rq + "'>" + hh;
		arrRet[1] = t;
		return arrRet;

	}

	/**
	 * 调整期初
	 * 
	 * @param request
	 * @return
	 */
	@SneakyThrows
	public static String[] getQC(HttpServletRequest request) {
		return SubjectTableHtml.buildSubjectTable(request);
	}

	/**
	 * 修改期初
	 * 
	 * @param request
	 */
	public static void updateQC(HttpServletRequest request) {
		LoginUser lu = new LoginUser();
		lu.loadFrom(((String[]) request.getSession().getAttribute(
				"userInfo")));
		String pn = null;
		List<String> sqlLst = new ArrayList<String>();
		String key = "", n = "", sql = "";
		// Each parameter that starts with kmbh_ marks one subject row, and its suffix is the
		// subject code. For example, kmbh_1001 gives an update reading ncye_1001, ljjf_1001 and so
		// on, with kmbh='1001'.
		Enumeration em = request.getParameterNames();
		while (em.hasMoreElements()) {
			pn = (String) em.nextElement();
			key = "kmbh_";
			if (pn.indexOf(key) == 0) {
				// 每个科目添加一条更新语句
				n = pn.substring(key.length());
				sql = "update cw_kjkm set ";
				// All eight balance columns are written as unquoted values taken through
				// TextUtils.getParamOrZero.
				sql += " ncye=" + TextUtils.getParamOrZero("ncye_" + n, request)
						+ ",";
				sql += " ljjf=" + TextUtils.getParamOrZero("ljjf_" + n, request)
						+ ",";
				sql += " ljdf=" + TextUtils.getParamOrZero("ljdf_" + n, request)
						+ ",";
				sql += " qcye=" + TextUtils.getParamOrZero("qcye_" + n, request)
						+ ",";
				sql += " wbncye="
						+ TextUtils.getParamOrZero("wbncye_" + n, request)
						+ ",";
				sql += " wbljjf="
						+ TextUtils.getParamOrZero("wbljjf_" + n, request)
						+ ",";
				sql += " wbljdf="
						+ TextUtils.getParamOrZero("wbljdf_" + n, request)
						+ ",";
				sql += " wbqcye="
						+ TextUtils.getParamOrZero("wbqcye_" + n, request)
						+ " ";
				// One kmlx parameter applies to every row, so a submission updates subjects of a
				// single kmlx.
				sql += "where kmlx='" + request.getParameter("kmlx")
						+ "' and kmbh='" + n + "'";
				sqlLst.add(sql);
			}
		}
		// All statements run in one batch. With no kmbh_ parameters the array is empty.
		String[] sqlAry = new String[sqlLst.size()];
		for (int i = 0; i < sqlAry.length; i++) {
			sqlAry[i] = sqlLst.get(i);
		}
		UpdateUtil.executeBatch(sqlAry);
	}

	/**
	 * 检查期初数据是否平衡
	 */
	public static String[] check_qcye() {
		// Returns twelve sums in this order: five for ncye (zc, fz, qy, cb, sy), five for qcye,
		// then ljjf and ljdf. For kmlx 1 a value counts positive when kmyefx is '1'. For kmlx 2
		// and 3 the sign is reversed. For kmlx 4 and 5 the value is added without a sign. For
		// example, a kmlx '1' subject with kmyefx '2' and ncye 100 adds -100 to zc_nc.
		String sql = " select"
				+ " sum( case when kmlx='1' then "
				+ "          (case when kmyefx='1' then ncye else -1*ncye end) "
				+ "       else 0 end) as zc_nc, " + " sum( case when kmlx='2' then "
				+ "          (case when kmyefx='1' then -1*ncye else ncye end) "
				+ "       else 0 end) as fz_nc, " + " sum( case when kmlx='3' then "
				+ "          (case when kmyefx='1' then -1*ncye else ncye end) "
				+ "       else 0 end) as qy_nc, " + " sum( case when kmlx='4' then ncye "
				+ " else 0 end) as cb_nc, " + " sum( case when kmlx='5' then ncye "
				+ " else 0 end) as sy_nc, " + " sum( case when kmlx='1' then "
				+ "          (case when kmyefx='1' then qcye else -1*qcye end) "
				+ "       else 0 end) as zc_qc, " + " sum( case when kmlx='2' then "
				+ "          (case when kmyefx='1' then -1*qcye else qcye end) "
				+ "       else 0 end) as fz_qc, " + " sum( case when kmlx='3' then "
				+ "          (case when kmyefx='1' then -1*qcye else qcye end) "
				+ "       else 0 end) as qy_qc, " + " sum( case when kmlx='4' then qcye "
				+ " else 0 end) as cb_qc, " + " sum( case when kmlx='5' then qcye "
				+ " else 0 end) as sy_qc," + "sum(ljjf) ljjf,"
				+ "sum(ljdf) ljdf " + " from cw_kjkm\t";
		String ret[] = QueryUtil.query(sql);
		return ret;
	}

	/**
	 * 创建报表的数据
	 * 
	 * @param request
	 */
	public static void create_bb_data(HttpServletRequest request) {
		// The report is chosen by the id parameter and dated by bbrq. The org id is element 3 of
		// the session userInfo array, and the user id is the session attribute userId.
		String bbmc = request.getParameter("id");
		String rq = request.getParameter("bbrq");
		String userInfo[] = (String[]) request.getSession().getAttribute(
				"userInfo");
		String orgId = userInfo[3];
		String userId = (String) request.getSession().getAttribute(
				"userId");
		FinancialReportManager.saveReportData(bbmc, rq, orgId, userId);
	}

	/**
	 * 创建报表
	 * 
	 * @param request
	 */
	public static void createBB(HttpServletRequest request) {
		FinancialReportManager.createReport(request);
	}

	/**
	 * 删除报表
	 * 
	 * @param request
	 */
	public static void deleteBB(HttpServletRequest request) {
		FinancialReportManager.deleteReport(request);
	}

	/**
	 * 存货所属仓库结果
	 * 
	 * @param request
	 * @return
	 */
	public static String getChCkResult(String t, HttpServletRequest request) {
		// 已安排仓库
		String sql = "", ch_id = t;
		String result = "";
		String hh = "\r\n";
		// getWarehouses gives a flat array of pairs: even index is the id, odd index is the
		// display name. ck.length / 2 is the number of warehouses.
		String[] ck = WarehouseSelectHtml.getWarehouses(request);
		String arrChCk[] = new String[0];
		// With a blank item id no lookup is made, and arrChCk stays empty.
		if (!TextUtils.isBlank(ch_id)) {
			sql = "select ck from jc_ckchdz where ch_id = '" + ch_id + "'";
			arrChCk = QueryUtil.query(sql);
		}
		result = "<table class=\"ck_ch_table\">" + hh;
		result += "<tr>";
		result += "<td align = left> ";
		result += " 所属仓库： ";
		result += "</td>";
		result += "<td cospan = 3> &nbsp;";
		int v = 0;
		for (int i = 0; i < (ck.length / 2); i++) {
			v = 0;
			for (int j = 0; j < arrChCk.length; j++) {
				// A warehouse counts as linked when a jc_ckchdz row matches its id, ignoring case.
				if (arrChCk[j].equalsIgnoreCase(ck[(i << 1)])) {
					v = 1;
					break;
				}
			}
			// A box is unchecked only when an item id is given and the warehouse is not linked.
			// With a blank item id every box starts checked.
			if (v == 0 && !TextUtils.isBlank(ch_id)) {
				result += "<input type='checkbox' name='ck_" + ck[(i << 1)]
						+ "' >" + ck[(i << 1) + 1];
			} else {
				result += "<input type='checkbox' name='ck_" + ck[(i << 1)]
						+ "' checked>" + ck[(i << 1) + 1];
			}
			// For non-negative i this equals i % 2. A line break follows each odd i, so checkboxes
			// appear two per line.
			if ((i - ((i / 2) << 1)) == 1) {
				result += " <br> ";
			}
		}
		result += " </td></tr>" + hh;
		result += "</table>";
		return result;
	}

	/**
	 * 修改存货所在的仓库结果
	 * 
	 * @param request
	 */
	public static void updateChCkResult(String t, HttpServletRequest request) {
		// 已安排仓库
		String sql = "", ch_id = t;
		List<String> sqlLst = new ArrayList<String>();
		String ck = "''";
		String pn = null;
		String[] allCk = WarehouseSelectHtml.getWarehouses(request);
		// The quoted list starts with '' so it is never empty. For example, ids A and B give
		// '','A','B'.
		for (int i = 0; i < (allCk.length / 2); i++) {
			ck += ",'" + allCk[(i << 1)] + "'";
		}
		// Only links to warehouses listed by getWarehouses are removed first, and links to other
		// warehouses are kept. This delete sits before the insert in the batch, so the new links
		// are not deleted.
		sqlLst.add(" delete jc_ckchdz where ch_id = '" + ch_id
				+ "' and ck in (" + ck + ")");
		ck = "''";
		Enumeration em = request.getParameterNames();
		while (em.hasMoreElements()) {
			pn = (String) em.nextElement();
			// The prefix ck_ is stripped to get the warehouse id of each submitted checkbox. A
			// plain ck parameter does not match this prefix.
			if (pn.indexOf("ck_") == 0) {
				ck += ",'" + pn.substring(3) + "'";
			}
		}
		sql = " insert into jc_ckchdz (id,ck,chbm,chmc,ggxh,ch_id) ";
		// The insert joins the item with each selected jc_cksz row and builds the link id from
		// a.id + b.id.
		sql += " select a.id +b.id id,b.id ck,a.chbm,a.chmc,a.ggxh,a.id ch_id  from jc_chda a ,jc_cksz b"
				+ " where a.id = '" + ch_id + "' " + " and b.id in (" + ck
				+ ")  ";
		sqlLst.add(sql);
		String[] strAry = new String[sqlLst.size()];
		for (int i = 0; i < strAry.length; i++) {
			strAry[i] = sqlLst.get(i);
		}
		UpdateUtil.executeBatch(strAry);
	}
}
