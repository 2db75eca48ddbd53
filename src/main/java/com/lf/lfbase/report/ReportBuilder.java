/*
 * Builds financial ledger reports as HTML tables from request parameters. Each public method
 * queries either the account summary view or the detail ledger and turns the flat result into rows
 * of display strings. It passes those rows, with a title, period text and headings, to buildTable.
 * Balances are signed with debit positive: direction labels the sign and money formats the
 * absolute amount. The five auxiliary balance reports share buildAuxiliaryBalance, and the four
 * journals share buildLedger. Request values pass through q, which turns null into "" and escapes
 * single quotes.
 */
package com.lf.lfbase.report;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * 财务账表：科目余额表、辅助核算余额表（部门、供应商、客户、个人、项目）、外币余额表和日记账。
 * 
 * <p>科目余额表取自科目汇总账 view_cw_kmhzz（nd,yf,kmbh,qcye,jfje,dfje,qmye）。</p>
 * <p>其余取自科目明细账 cw_kmmxz：jllx='1' 为年初余额行（ye,wbye），jllx='2' 为凭证发生行
 * （rq,pzh,zy,jfje,dfje,wbjfje,wbdfje 及辅助核算列 bm_id,gys_id,kh_id,gr_id,xm_id）。</p>
 * <p>余额按借方为正计算，显示时给出借、贷方向。</p>
 */
public final class ReportBuilder
{
	private static final String br = "\r\n";

	/**
	 * 科目余额表：按起止年月和科目级次列出各科目的期初余额、本期发生额和期末余额。
	 */
	public static String buildAccountBalanceReport(HttpServletRequest request)
	{
		// Periods are compared as the text nd+yf, so text order matches time order only while
		// month values have a fixed width such as two digits.
		String qs = q(request.getParameter("qsnd")) + q(request.getParameter("qsyf"));
		String js = q(request.getParameter("jsnd")) + q(request.getParameter("jsyf"));
		// The level limits account code length to 2+2*kmjc characters: level 1 keeps codes of up
		// to 4 characters and level 2 up to 6.
		int kmjc = TextUtils.parseIntSafe(request.getParameter("kmjc"));
		// The opening balance is the start period's qcye and the closing balance the end period's
		// qmye. Debits and credits are summed over every period in the range.
		String sql = "select a.kmbh,b.kmmc," +
				"(select qcye from view_cw_kmhzz where kmbh=a.kmbh and nd+yf='" + qs + "')," +
				"sum(a.jfje),sum(a.dfje)," +
				"(select qmye from view_cw_kmhzz where kmbh=a.kmbh and nd+yf='" + js + "')" +
				" from view_cw_kmhzz a,cw_kjkm b where a.kmbh=b.kmbh and a.nd+a.yf>='" + qs + "' and a.nd+a.yf<='" + js + "'" +
				" and len(a.kmbh)<=" + (2 + 2 * kmjc) +
				" group by a.kmbh,b.kmmc order by a.kmbh";
		String[] rs = QueryUtil.query(sql);
		ArrayList rows = new ArrayList();
		// Six values per row, in the order of the select list.
		for (int i = 0; i < rs.length; i += 6)
		{
			double qc = TextUtils.parseDoubleSafe(rs[i + 2]);
			double qm = TextUtils.parseDoubleSafe(rs[i + 5]);
			// Each direction is taken from the signed balance, while the balance itself is shown
			// without sign. Period debits and credits are shown as summed.
			rows.add(new String[] { rs[i], rs[i + 1], direction(qc), money(Math.abs(qc)), money(TextUtils.parseDoubleSafe(rs[i + 3])),
					money(TextUtils.parseDoubleSafe(rs[i + 4])), direction(qm), money(Math.abs(qm)) });
		}
		return buildTable("科目余额表", qs + " - " + js,
				new String[] { "科目编号", "科目名称", "方向", "期初余额", "本期借方", "本期贷方", "方向", "期末余额" }, rows);
	}

	//科目——部门余额表
	public static String buildDepartmentBalanceReport(HttpServletRequest request)
	{
		// The request parameter bm differs from the ledger column bm_id.
		return buildAuxiliaryBalance(request, "部门余额表", "部门", "bm_id", "bm", "xt_bm", "name");
	}

	//科目——供应商余额表
	public static String buildSupplierBalanceReport(HttpServletRequest request)
	{
		return buildAuxiliaryBalance(request, "供应商余额表", "供应商", "gys_id", "gys_id", "gys_da", "gysqc");
	}

	//科目——客户余额表
	public static String buildCustomerBalanceReport(HttpServletRequest request)
	{
		return buildAuxiliaryBalance(request, "客户余额表", "客户", "kh_id", "kh_id", "kh_da", "khqc");
	}

	//科目——个人余额表
	public static String buildPersonBalanceReport(HttpServletRequest request)
	{
		return buildAuxiliaryBalance(request, "个人余额表", "个人", "gr_id", "gr_id", "xt_yh", "name");
	}

	//科目——项目余额表
	public static String buildProjectBalanceReport(HttpServletRequest request)
	{
		return buildAuxiliaryBalance(request, "项目余额表", "项目", "xm_id", "xm_id", "cw_xmxx", "xmmc");
	}

	/**
	 * 外币余额表：所选科目下各科目的原币和本位币余额及发生额。
	 */
	public static String buildForeignCurrencyBalanceReport(HttpServletRequest request)
	{
		String nd = q(request.getParameter("qsnd"));
		String qsyf = q(request.getParameter("qsyf"));
		String qs = nd + qsyf;
		String js = q(request.getParameter("jsnd")) + q(request.getParameter("jsyf"));
		String kjkm = q(request.getParameter("kjkm"));
		String inPeriod = "m.jllx='2' and m.nd+m.yf>='" + qs + "' and m.nd+m.yf<='" + js + "'";
		// The opening balance is the start year's opening row plus that year's postings before the
		// start month. Only the start year nd is used here, while inPeriod can span years.
		String beforePeriod = "m.nd='" + nd + "' and (m.jllx='1' or (m.jllx='2' and m.yf<'" + qsyf + "'))";
		String sql = "select m.kmbh,k.kmmc,k.wb," +
				"sum(case when " + beforePeriod + " then (case when m.jllx='1' then m.wbye else m.wbjfje-m.wbdfje end) else 0 end)," +
				"sum(case when " + beforePeriod + " then (case when m.jllx='1' then m.ye else m.jfje-m.dfje end) else 0 end)," +
				"sum(case when " + inPeriod + " then m.wbjfje else 0 end),sum(case when " + inPeriod + " then m.jfje else 0 end)," +
				"sum(case when " + inPeriod + " then m.wbdfje else 0 end),sum(case when " + inPeriod + " then m.dfje else 0 end)" +
				" from cw_kmmxz m,cw_kjkm k where k.kmbh=m.kmbh and m.kmbh like '" + kjkm + "%'" +
				" group by m.kmbh,k.kmmc,k.wb order by m.kmbh";
		String[] rs = QueryUtil.query(sql);
		ArrayList rows = new ArrayList();
		// Nine values per row, in select order.
		for (int i = 0; i < rs.length; i += 9)
		{
			double wbqc = TextUtils.parseDoubleSafe(rs[i + 3]);
			double qc = TextUtils.parseDoubleSafe(rs[i + 4]);
			double wbjf = TextUtils.parseDoubleSafe(rs[i + 5]);
			double jf = TextUtils.parseDoubleSafe(rs[i + 6]);
			double wbdf = TextUtils.parseDoubleSafe(rs[i + 7]);
			double df = TextUtils.parseDoubleSafe(rs[i + 8]);
			double wbqm = wbqc + wbjf - wbdf;
			// Closing balances are derived here rather than queried. For example, opening 100,
			// debit 30 and credit 50 give 80, shown as 借.
			double qm = qc + jf - df;
			// Both direction columns follow the base-currency sign, and foreign amounts are also
			// shown without sign.
			rows.add(new String[] { rs[i], rs[i + 1], rs[i + 2], direction(qc), money(Math.abs(wbqc)), money(Math.abs(qc)),
					money(wbjf), money(jf), money(wbdf), money(df), direction(qm), money(Math.abs(wbqm)), money(Math.abs(qm)) });
		}
		return buildTable("外币余额表", qs + " - " + js,
				new String[] { "科目编号", "科目名称", "币种", "方向", "期初原币", "期初本位币", "借方原币", "借方本位币",
						"贷方原币", "贷方本位币", "方向", "期末原币", "期末本位币" }, rows);
	}

	//现金日记账
	public static String buildDailyLedgerReport(HttpServletRequest request)
	{
		return buildLedger(request, "日记账", false);
	}

	//外币现金日记账
	public static String buildForeignCurrencyDailyLedgerReport(HttpServletRequest request)
	{
		return buildLedger(request, "外币日记账", true);
	}

	//银行存款日记账
	public static String buildBankDailyLedgerReport(HttpServletRequest request)
	{
		return buildLedger(request, "银行日记账", false);
	}

	//外币银行存款日记账
	public static String buildForeignCurrencyBankDailyLedgerReport(HttpServletRequest request)
	{
		return buildLedger(request, "外币银行日记账", true);
	}

	/**
	 * 辅助核算余额表：所选科目按辅助核算对象列出余额，未选对象时列出全部对象。
	 * @param column 科目明细账中的辅助核算列
	 * @param param 请求中对象id的参数名
	 * @param nameTable 对象表（id 列与 nameColumn 列）
	 */
	private static String buildAuxiliaryBalance(HttpServletRequest request, String title, String objectTitle,
			String column, String param, String nameTable, String nameColumn)
	{
		String nd = q(request.getParameter("qsnd"));
		String qsyf = q(request.getParameter("qsyf"));
		String qs = nd + qsyf;
		String js = q(request.getParameter("jsnd")) + q(request.getParameter("jsyf"));
		String kjkm = q(request.getParameter("kjkm"));
		// A blank id, or the literal text null, lists every object; otherwise the id is escaped by
		// q where it is used.
		String id = request.getParameter(param);
		String inPeriod = "m.jllx='2' and m.nd+m.yf>='" + qs + "' and m.nd+m.yf<='" + js + "'";
		// Postings with an empty auxiliary column are left out. The left join keeps objects
		// missing from the name table, whose name is then null.
		String sql = "select m." + column + ",n." + nameColumn + "," +
				"sum(case when m.nd='" + nd + "' and m.jllx='1' then m.ye when m.nd='" + nd + "' and m.jllx='2' and m.yf<'" + qsyf + "' then m.jfje-m.dfje else 0 end)," +
				"sum(case when " + inPeriod + " then m.jfje else 0 end),sum(case when " + inPeriod + " then m.dfje else 0 end)" +
				" from cw_kmmxz m left join " + nameTable + " n on n.id=m." + column +
				" where m.kmbh like '" + kjkm + "%' and m." + column + "<>''" +
				(TextUtils.isBlank(id) || id.equalsIgnoreCase("null") ? "" : " and m." + column + "='" + q(id) + "'") +
				" group by m." + column + ",n." + nameColumn + " order by m." + column;
		String[] rs = QueryUtil.query(sql);
		ArrayList rows = new ArrayList();
		// Running totals of opening, debit, credit and closing amounts, in that order.
		double[] sum = new double[4];
		for (int i = 0; i < rs.length; i += 5)
		{
			double qc = TextUtils.parseDoubleSafe(rs[i + 2]);
			double jf = TextUtils.parseDoubleSafe(rs[i + 3]);
			double df = TextUtils.parseDoubleSafe(rs[i + 4]);
			double qm = qc + jf - df;
			sum[0] += qc;
			sum[1] += jf;
			sum[2] += df;
			sum[3] += qm;
			rows.add(new String[] { rs[i], rs[i + 1], direction(qc), money(Math.abs(qc)), money(jf), money(df), direction(qm), money(Math.abs(qm)) });
		}
		// The total row is added even when there are no rows, showing zeros and 平.
		rows.add(new String[] { "合计", "", direction(sum[0]), money(Math.abs(sum[0])), money(sum[1]), money(sum[2]), direction(sum[3]), money(Math.abs(sum[3])) });
		return buildTable(title, "科目：" + kjkm + "&nbsp;&nbsp;" + qs + " - " + js,
				new String[] { objectTitle + "编号", objectTitle + "名称", "方向", "期初余额", "本期借方", "本期贷方", "方向", "期末余额" }, rows);
	}

	/**
	 * 日记账：所选科目在起止日期内逐笔列出凭证发生额和余额。
	 * @param foreign 是否同时列出外币金额
	 */
	private static String buildLedger(HttpServletRequest request, String title, boolean foreign)
	{
		// The year is the first four characters of ksrq, which must therefore have at least four.
		// Dates are compared as text.
		String ksrq = q(request.getParameter("ksrq"));
		String jsrq = q(request.getParameter("jsrq"));
		String kjkm = q(request.getParameter("kjkm"));
		// The opening balance is the year's opening rows plus postings before ksrq in that year.
		// The query returns one row: the base sum, then the foreign sum.
		String[] rs = QueryUtil.query("select sum(case when jllx='1' then ye else jfje-dfje end),sum(case when jllx='1' then wbye else wbjfje-wbdfje end)" +
				" from cw_kmmxz where kmbh like '" + kjkm + "%' and nd='" + ksrq.substring(0, 4) + "' and (jllx='1' or (jllx='2' and rq<'" + ksrq + "'))");
		double ye = TextUtils.parseDoubleSafe(rs[0]);
		double wbye = TextUtils.parseDoubleSafe(rs[1]);
		ArrayList rows = new ArrayList();
		rows.add(ledgerRow(foreign, ksrq, "", "期初余额", "", "", "", "", ye, wbye));
		rs = QueryUtil.query("select rq,pzh,zy,jfje,dfje,wbjfje,wbdfje from cw_kmmxz where kmbh like '" + kjkm + "%' and jllx='2'" +
				" and rq>='" + ksrq + "' and rq<='" + jsrq + "' order by rq,pzh");
		double jf = 0, df = 0, wbjf = 0, wbdf = 0;
		// Seven values per posting. Each row shows the balance after that posting: opening 100,
		// then debit 20, gives 120 借.
		for (int i = 0; i < rs.length; i += 7)
		{
			double j = TextUtils.parseDoubleSafe(rs[i + 3]);
			double d = TextUtils.parseDoubleSafe(rs[i + 4]);
			double wbj = TextUtils.parseDoubleSafe(rs[i + 5]);
			double wbd = TextUtils.parseDoubleSafe(rs[i + 6]);
			jf += j;
			df += d;
			wbjf += wbj;
			wbdf += wbd;
			ye += j - d;
			wbye += wbj - wbd;
			rows.add(ledgerRow(foreign, rs[i], rs[i + 1], rs[i + 2], money(j), money(d), money(wbj), money(wbd), ye, wbye));
		}
		// The closing row is dated jsrq and carries the period totals with the final balance.
		rows.add(ledgerRow(foreign, jsrq, "", "本期合计", money(jf), money(df), money(wbjf), money(wbdf), ye, wbye));
		String[] heads = foreign
				? new String[] { "日期", "凭证号", "摘要", "借方原币", "借方本位币", "贷方原币", "贷方本位币", "方向", "余额原币", "余额本位币" }
				: new String[] { "日期", "凭证号", "摘要", "借方", "贷方", "方向", "余额" };
		return buildTable(title, "科目：" + kjkm + "&nbsp;&nbsp;" + ksrq + " - " + jsrq, heads, rows);
	}

	/**
	 * Amounts arrive already formatted, and only the balances are formatted here. The foreign
	 * layout puts the foreign amount before the base amount on each side, and the direction always
	 * follows the base balance.
	 */
	private static String[] ledgerRow(boolean foreign, String rq, String pzh, String zy, String jf, String df,
			String wbjf, String wbdf, double ye, double wbye)
	{
		if (foreign)
		{
			return new String[] { rq, pzh, zy, wbjf, jf, wbdf, df, direction(ye), money(Math.abs(wbye)), money(Math.abs(ye)) };
		}
		return new String[] { rq, pzh, zy, jf, df, direction(ye), money(Math.abs(ye)) };
	}

	/**
	 * 生成账表的HTML：标题、期间说明、表头和各行。
	 */
	private static String buildTable(String title, String period, String[] heads, ArrayList rows)
	{
		// Title, period and headings are inserted as given. Rows alternate between classes
		// ck_ch_inner_table_tr0 and tr1. Null cells print as empty text, and each cell ends with
		// &nbsp; so that empty cells still render.
		String html = "<div align=\"center\"><b>" + title + "</b></div>" + br;
		html += "<div align=\"center\">" + period + "</div>" + br;
		html += "<table class=\"ck_ch_table\" width=\"100%\">" + br + "<tr>";
		for (int i = 0; i < heads.length; i++)
		{
			html += "<td class=\"ck_ch_out_table_title_td2\" nowrap>" + heads[i] + "</td>";
		}
		html += "</tr>" + br;
		for (int i = 0; i < rows.size(); i++)
		{
			String[] row = (String[]) rows.get(i);
			html += "<tr class='ck_ch_inner_table_tr" + i % 2 + "'>";
			for (int j = 0; j < row.length; j++)
			{
				html += "<td nowrap>" + (row[j] == null ? "" : row[j]) + "&nbsp;</td>";
			}
			html += "</tr>" + br;
		}
		html += "</table>" + br;
		return html;
	}

	private static String direction(double ye)
	{
		// Balances within half a cent of zero show 平: 0.004 gives 平, and -0.01 gives 贷.
		return ye > 0.005 ? "借" : (ye < -0.005 ? "贷" : "平");
	}

	private static String money(double value)
	{
		// Two decimals with grouping: 1234.5 becomes "1,234.50" and -5 becomes "-5.00".
		return new DecimalFormat("#,##0.00").format(value);
	}

	private static String q(String value)
	{
		return value == null ? "" : TextUtils.escapeSingleQuote(value);
	}
}
