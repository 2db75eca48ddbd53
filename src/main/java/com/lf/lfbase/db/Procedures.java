/*
 * Static routines that take the caller's Connection and run plain SQL on it: stock month close and
 * its reversal with moving weighted average outbound cost, transfer cost copying, workday and
 * commission calculations, menu-tree renumbering and pruning, ledger month close and reversal,
 * bill number generation, data reset and a once-a-day job. The stock routines share kcCostOut,
 * kcSum and kcUpdateScs. getComplexDJH keeps its running serials in xt_bill_no_lsh, and
 * sys_daily_autoexec_sp prunes them when the date changes.
 */
package com.lf.lfbase.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.lf.lfbase.common.WarnHelper;
import com.lf.lfbase.util.TextUtils;

/**
 * 产品自己的存储过程，由 schema.sql 用 CREATE ALIAS 登记，exec 或 {call ...} 调用时执行。
 * 第一个参数为 Connection 的过程在调用者的同一个数据库会话中执行（#临时表共用）。
 */
public final class Procedures {

	/**
	 * 分页过程 getPage：执行传入的一批语句（生成带行号的临时表、取记录数、取当前页），
	 * 把这批语句的各个结果集交给调用者。
	 */
	public static Statement getPage(Connection conn, String sql) throws Exception {
		// The statement is returned unclosed, so the caller can walk its result sets and must
		// close it.
		Statement stmt = conn.createStatement();
		stmt.execute(sql);
		return stmt;
	}

	// ---- 作业 16：库存（月结、反月结、成本扫描、调拨成本）----
	// kc_kcspz 是库存商品账：ywlx='405' 的行是结存（期初行 djrq 为空，月结行 djrq 为月末日），
	// 其它行是出入库记录（djrq 日期，rksl/rkje 入库数量金额，cksl 出库数量，ckdj/ckje 出库成本）。

	/**
	 * 仓库月结 ck_YMCL：最近月结日之后的下一个月（没有月结时为最早出入库记录所在月），每个仓库、存货、批次
	 * 以上期结存加本月入库的移动加权平均单价计本月出库成本，写入月末日的结存行，并更新仓库实存 kc_scs。
	 * id：月结单的 id（可为空），记入结存行的 rls。
	 */
	public static void ck_YMCL(Connection conn, String id) throws SQLException {
		String last = kcLastClose(conn);
		String month;
		if (last != null) {
			// The month after the last close: a close on the last day of a month gives the
			// following month.
			month = LocalDate.parse(last.substring(0, 10)).plusDays(1).toString().substring(0, 7);
		} else {
			String first = value(conn, "select min(substring(djrq,1,10)) from kc_kcspz where ywlx<>'405' and djrq<>''");
			// Before any close, the month is the earliest dated movement's month, or the current
			// month when there are no movements.
			month = (first != null ? first : LocalDate.now().toString()).substring(0, 7);
		}
		// A month later than the current month cannot be closed.
		if (month.compareTo(LocalDate.now().toString().substring(0, 7)) > 0)
			throw new SQLException("已经月结到" + last + "，" + month + "月还没有开始，不能月结。");
		// end is the last day of the month, from its first day plus one month minus one day.
		String end = LocalDate.parse(month + "-01").plusMonths(1).minusDays(1).toString();
		// This order is required. The first pass writes outbound costs, ck_db_cb copies those into
		// transfer-in rows, and the second pass recomputes averages that include the transfer
		// amounts; only the second pass's totals are written.
		kcCostOut(conn, last, end);
		ck_db_cb(conn);  // 调入行取调出成本后再算一次，调入仓库的结存含调拨成本
		Map<String, Object[]> rows = kcCostOut(conn, last, end);
		if (rows.isEmpty()) throw new SQLException("没有需要月结的库存记录。");
		List<String> sqls = new ArrayList<String>();
		for (Map.Entry<String, Object[]> e : rows.entrySet()) {
			Object[] r = e.getValue();
			String[] f = (String[]) r[0];
			double[] v = (double[]) r[1];
			// Closing quantity is opening plus in minus out, and the amount is rounded to cents.
			// For example, opening 10 worth 100, 10 in worth 120 and 5 out costing 55 give 15
			// worth 165.
			double jcsl = v[0] + v[2] - v[4], jcje = Math.round((v[1] + v[3] - v[5]) * 100) / 100.0;
			// At zero quantity the unit price falls back to the period average v[6], so a division
			// by zero cannot occur.
			double jcdj = jcsl != 0 ? jcje / jcsl : v[6];
			// The row id YJ + end + key is unique per close date and warehouse/item/batch.
			sqls.add("insert into kc_kcspz (id,rls,ywlx,djlx,djrq,ck_id,ckmc,chbm,chmc,ch_id,ggxh,dw,xt_cpfz_pc,jcsl,jcdj,jcje,jzzt,jiezbz,jzr,jzrq) values ("
					+ q("YJ" + end + "-" + e.getKey()) + "," + q(id == null ? "" : id) + ",'405','月结'," + q(end) + "," + q(f[0]) + "," + q(f[1]) + ","
					+ q(f[2]) + "," + q(f[3]) + "," + q(f[4]) + "," + q(f[5]) + "," + q(f[6]) + "," + q(f[7]) + "," + jcsl + "," + jcdj + "," + jcje
					+ ",'1','1','','" + LocalDate.now() + "')");
		}
		// All rows are computed before any insert runs.
		try (Statement st = conn.createStatement()) {
			for (String sql : sqls) st.executeUpdate(sql);
		}
		// Stock on hand is reset from the new closing rows.
		kcUpdateScs(conn, end);
	}

	/** 仓库反月结 ck_QXYMCL：删除最近一次月结的结存行，仓库实存 kc_scs 回到上一次结存。id 不用。 */
	public static void ck_QXYMCL(Connection conn, String id) throws SQLException {
		String last = kcLastClose(conn);
		if (last == null) throw new SQLException("没有可以取消的月结记录！");
		try (Statement st = conn.createStatement()) {
			// Every closing row of that date is removed, across all warehouses and items.
			st.executeUpdate("delete from kc_kcspz where ywlx='405' and djrq=" + q(last));
		}
		// The latest close is looked up again after the delete, and null there means the opening
		// rows.
		kcUpdateScs(conn, kcLastClose(conn));
	}

	/** 成本扫描 scan_cb：最近月结日之后（未月结期间）的出库记录，按移动加权平均单价重算出库成本 ckdj/ckje。 */
	public static void scan_cb(Connection conn) throws SQLException {
		// The far end date covers every movement after the last close.
		kcCostOut(conn, kcLastClose(conn), "9999-12-31");
	}

	/** 调拨成本 ck_db_cb：调拨单（djlx='调拨'，同一单 rls）调入行的入库单价、金额取调出行的出库成本。 */
	public static void ck_db_cb(Connection conn) throws SQLException {
		// The out row is matched by the same rls and item. max(ckdj) picks one cost when several
		// out rows match.
		String out = "from kc_kcspz b where b.rls=a.rls and b.ch_id=a.ch_id and b.djlx='调拨' and b.cksl>0";
		try (Statement st = conn.createStatement()) {
			// Only transfer-in rows that have a matching out row change, and rkje is quantity
			// times that cost rounded to cents.
			st.executeUpdate("update kc_kcspz a set rkdj=(select max(b.ckdj) " + out + "), rkje=round(a.rksl*(select max(b.ckdj) " + out
					+ "),2) where a.djlx='调拨' and a.rksl>0 and exists (select 1 " + out + ")");
		}
	}

	/** 最近的月结日（月结行的 djrq），没有时为 null。 */
	private static String kcLastClose(Connection conn) throws SQLException {
		// djrq is compared as a string, and opening rows with an empty djrq are not counted as a
		// close.
		return value(conn, "select max(djrq) from kc_kcspz where ywlx='405' and djrq<>''");
	}

	/**
	 * 结存日 last（null 为期初）之后、到 end 为止的出入库，每个仓库+存货+批次：以上期结存加本期入库的加权平均单价
	 * 写出库行的 ckdj/ckje。返回 键 -> {String[]{ck_id,ckmc,chbm,chmc,ch_id,ggxh,dw,pc}, double[]{期初数量,期初金额,
	 * 入库数量,入库金额,出库数量,出库成本,单价}}。
	 */
	private static Map<String, Object[]> kcCostOut(Connection conn, String last, String end) throws SQLException {
		Map<String, Object[]> rows = new LinkedHashMap<String, Object[]>();
		// The first eight columns are the key columns kcSum expects, and a null batch is treated
		// as an empty string so it groups and matches.
		String cols = "ck_id,max(ckmc),max(chbm),max(chmc),ch_id,max(ggxh),max(dw),coalesce(xt_cpfz_pc,'')";
		String group = " group by ck_id,ch_id,coalesce(xt_cpfz_pc,'')";
		// Opening or last closing balances go to v[0] and v[1].
		kcSum(conn, "select " + cols + ",sum(coalesce(jcsl,0)),sum(coalesce(jcje,0)) from kc_kcspz where ywlx='405' and "
				+ (last == null ? "(djrq is null or djrq='')" : "djrq=" + q(last)) + group, rows, 0);
		// Dates are compared by their first 10 characters as strings. Without a close the lower
		// bound is '', so every dated movement counts.
		String period = " from kc_kcspz where ywlx<>'405' and substring(djrq,1,10)>" + q(last == null ? "" : last.substring(0, 10))
				+ " and substring(djrq,1,10)<=" + q(end);
		// With at=2 the sums land in v[2] (in quantity), v[3] (in amount) and v[4] (out quantity).
		// A key found only here still gets zero opening values.
		kcSum(conn, "select " + cols + ",sum(coalesce(rksl,0)),sum(coalesce(rkje,0)),sum(coalesce(cksl,0))" + period + group, rows, 2);
		try (Statement st = conn.createStatement()) {
			for (Object[] r : rows.values()) {
				String[] f = (String[]) r[0];
				double[] v = (double[]) r[1];
				double sl = v[0] + v[2];
				// Average price is (opening amount + in amount) / (opening qty + in qty), e.g.
				// (100+120)/(10+10) = 11. It is 0 when that quantity is not positive.
				v[6] = sl > 0 ? (v[1] + v[3]) / sl : 0;
				String where = period + " and ck_id=" + q(f[0]) + " and ch_id=" + q(f[4]) + " and coalesce(xt_cpfz_pc,'')=" + q(f[7]) + " and cksl<>0";
				// Cutting off " from kc_kcspz" turns the shared from/where text into the update's
				// where clause.
				st.executeUpdate("update kc_kcspz set ckdj=" + v[6] + ",ckje=round(cksl*" + v[6] + ",2)" + where.substring(" from kc_kcspz".length()));
				// v[5] sums the rounded ckje values, so the closing amount matches the rows row by
				// row.
				String je = value(conn, "select sum(ckje)" + where);
				v[5] = je == null ? 0 : Double.parseDouble(je);
			}
		}
		return rows;
	}

	/** 把查询的 8 个键列之后的数值加到 rows 中各键的 double[] 从 at 起的位置。 */
	private static void kcSum(Connection conn, String sql, Map<String, Object[]> rows, int at) throws SQLException {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			// Every column after the eight key columns is a sum to add.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] f = new String[8];
				for (int i = 0; i < 8; i++) f[i] = rs.getString(i + 1);
				String key = f[0] + "-" + f[4] + "-" + f[7];
				Object[] r = rows.get(key);
				// A new key starts with seven zero values, so either query can create it.
				if (r == null) rows.put(key, r = new Object[] { f, new double[7] });
				// Column 9 goes to position at, column 10 to at+1 and so on.
				for (int i = 9; i <= n; i++) ((double[]) r[1])[at + i - 9] += rs.getDouble(i);
			}
		}
	}

	/** 仓库实存 kc_scs 的实存数、结存单价、金额取结存日 date（null 为期初）的结存行。 */
	private static void kcUpdateScs(Connection conn, String date) throws SQLException {
		String b = " from kc_kcspz b where b.ywlx='405' and b.ck_id=kc_scs.ck_id and b.ch_id=kc_scs.ch_id and "
				+ (date == null ? "(b.djrq is null or b.djrq='')" : "b.djrq=" + q(date));
		try (Statement st = conn.createStatement()) {
			// Every kc_scs row is set, summed over batches. Rows with no closing row on that date
			// get 0.
			st.executeUpdate("update kc_scs set scs=coalesce((select sum(b.jcsl)" + b + "),0), jcje=coalesce((select sum(b.jcje)" + b
					+ "),0), jcdj=coalesce((select case when sum(b.jcsl)<>0 then sum(b.jcje)/sum(b.jcsl) else 0 end" + b + "),0)");
		}
	}

	/** 第一行第一列的值，没有记录时为 null */
	private static String value(Connection conn, String sql) throws SQLException {
		String[] row = queryRow(conn, sql);
		// Only the first column of the first row is used.
		return row == null ? null : row[0];
	}

	/** 'text'，单引号加倍；null 为 ''。 */
	private static String q(String s) {
		// For example, a'b becomes 'a''b'.
		return "'" + (s == null ? "" : s.replace("'", "''")) + "'";
	}

	// ---- 作业 17：人事（节假日）、渠道提成 ----

	/** 工作日默认设置 rs_sz_jr_default：nd 年 yf 月的周一至周五写入 rs_sz_jr（已有的日期不重复写）。 */
	public static void rs_sz_jr_default(Connection conn, String nd, String yf) throws SQLException {
		// nd-yf-01 must be an ISO date, so yf needs two digits.
		LocalDate d = LocalDate.parse(nd + "-" + yf + "-01");
		try (Statement st = conn.createStatement()) {
			for (LocalDate e = d.plusMonths(1); d.isBefore(e); d = d.plusDays(1)) {
				// getDayOfWeek values 6 and 7 are Saturday and Sunday.
				if (d.getDayOfWeek().getValue() >= 6) continue;
				// The not-exists guard skips days already stored.
				st.executeUpdate("insert into rs_sz_jr (id) select " + q(d.toString()) + " where not exists (select 1 from rs_sz_jr where id=" + q(d.toString()) + ")");
			}
		}
	}

	/** 团的利润计算 qd_ltjs：团号 th_id 的销售单 qd_qdxsd 的港币、美元收款及折合合计，成对返回（列名，值）。 */
	public static ResultSet qd_ltjs(Connection conn, String th_id) throws SQLException {
		String from = " from qd_qdxsd where th_id=" + q(th_id);
		// Four rows of name and sum come back in the order gbsk, gbzh, mysk, myzh, and sums
		// default to 0. The statement stays open for the caller.
		return conn.createStatement().executeQuery("select 'gbsk', coalesce(sum(gbsk),0)" + from + " union all select 'gbzh', coalesce(sum(gbzh),0)" + from
				+ " union all select 'mysk', coalesce(sum(mysk),0)" + from + " union all select 'myzh', coalesce(sum(myzh),0)" + from);
	}

	/**
	 * 结算提成 qd_jstc_prc：nd 年 yf 月每个业务员（qd_qdxsd.ywy_id，人员档案 rs_da）的销售折合金额（港币折合+美元折合）
	 * 乘人员的提成比例 rs_da.tcbl（%），重写该月的提成表 qd_jstc。
	 */
	public static void qd_jstc_prc(Connection conn, String nd, String yf) throws SQLException {
		String ny = nd + "-" + yf;
		// The first 7 characters of djrq are compared with nd-yf, so yf must have two digits to
		// match.
		String from = " from qd_qdxsd a join rs_da b on b.id=a.ywy_id where substring(a.djrq,1,7)=" + q(ny);
		if (value(conn, "select count(*)" + from).equals("0"))
			throw new SQLException("（" + ny + "）没有业务员的销售记录，不能计算提成。");
		String je = "sum(coalesce(a.gbzh,0)+coalesce(a.myzh,0))";
		try (Statement st = conn.createStatement()) {
			st.executeUpdate("delete from qd_jstc where nd=" + q(nd) + " and yf=" + q(yf));
			// The month's rows are deleted before the insert, so reruns replace them. tcje is
			// amount times rate / 100 rounded to cents, e.g. 10000 at 3 gives 300.
			st.executeUpdate("insert into qd_jstc (id,nd,yf,ry_id,xm,xsje,tcbl,tcje) select concat(" + q(nd + yf) + ",a.ywy_id)," + q(nd) + ","
					+ q(yf) + ",a.ywy_id,max(b.a02)," + je + ",max(coalesce(b.tcbl,0)),round(" + je + "*max(coalesce(b.tcbl,0))/100,2)" + from
					+ " group by a.ywy_id");
		}
	}

	/**
	 * 薪资提成 qd_xztc：把 nd 年 yf 月的提成 qd_jstc.tcje（没有时先计算）写入该月工资单 rs_gz_gzd 中
	 * 工资项目“提成”（rs_gz_xmdy.xmmc）对应的列。
	 */
	public static void qd_xztc(Connection conn, String nd, String yf) throws SQLException {
		String col = value(conn, "select xmbh from rs_gz_xmdy where xmmc='提成'");
		// The value becomes a column name in the update, so only letters, digits and underscores
		// are accepted.
		if (col == null || !col.matches("\\w+")) throw new SQLException("工资项目中没有定义【提成】，不能计算薪资提成。");
		String month = " nd=" + q(nd) + " and yf=" + q(yf);
		if (value(conn, "select count(*) from rs_gz_gzd where" + month).equals("0"))
			throw new SQLException("没有（" + nd + "-" + yf + "）的工资记录，请先生成工资单。");
		// Commission is calculated first when the month has none.
		if (value(conn, "select count(*) from qd_jstc where" + month).equals("0")) qd_jstc_prc(conn, nd, yf);
		String tc = "(select sum(j.tcje) from qd_jstc j where j.ry_id=rs_gz_gzd.ry_id and j.nd=" + q(nd) + " and j.yf=" + q(yf) + ")";
		try (Statement st = conn.createStatement()) {
			// Staff with no commission row get 0 rather than null.
			st.executeUpdate("update rs_gz_gzd set " + col + "=coalesce(" + tc + ",0) where" + month);
		}
	}

	// ---- 第3项 菜单树和桌面（issue 13） ----

	/**
	 * 调整菜单的一个分支 adjust_menu_tree_of_one_branch：从 firstId（如 '245100'）起，把同一父菜单下
	 * 同长度的菜单编号按顺序重新连续编号（firstId, firstId+1, ...），下级菜单随之改前缀，空出分支末尾的编号。
	 */
	public static void adjust_menu_tree_of_one_branch(Connection conn, String firstId) throws Exception {
		// Ids of three characters or fewer have no parent segment, so there is nothing to
		// renumber.
		if (firstId == null || firstId.trim().length() <= 3) return;
		firstId = firstId.trim();
		int len = firstId.length();
		String parent = firstId.substring(0, len - 3);
		// Each level is three digits: "245100" gives parent "245" and starting number 100.
		int next = Integer.parseInt(firstId.substring(len - 3));
		java.util.List<String> ids = new java.util.ArrayList<String>();
		// Only same-level siblings at or after firstId are taken, in id order.
		try (Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("select id from xt_menu_tree where id like '" + parent.replace("'", "''")
						+ "%' and len(id) = " + len + " and id >= '" + firstId.replace("'", "''") + "' order by id")) {
			while (rs.next()) ids.add(rs.getString(1));
		}
		try (Statement st = conn.createStatement()) {
			for (String old : ids) {
				// Siblings 245100, 245103 and 245107 become 245100 (kept), 245101 and 245102.
				// Because new numbers never exceed old ones, no rename hits a later sibling.
				String newId = parent + String.format("%03d", next++);
				// The check stops before a four-digit segment such as 1000 is written.
				if (next > 1000) break;
				if (newId.equals(old)) continue;
				// The like prefix renames the node and all its descendants in one update.
				st.executeUpdate("update xt_menu_tree set id = '" + newId + "' + substring(id, " + (len + 1)
						+ ", len(id)) where id like '" + old.replace("'", "''") + "%'");
			}
		}
	}

	/**
	 * 删除无用的父菜单 del_no_user_father_menu：删除模块后，从 menuId 起逐级向上，
	 * 把不再有下级菜单的中间节点（没有模块）删掉。
	 */
	public static void del_no_user_father_menu(Connection conn, String menuId) throws Exception {
		if (menuId == null) return;
		String id = menuId.trim();
		try (Statement st = conn.createStatement()) {
			while (id.length() >= 3) {
				String q = id.replace("'", "''");
				// A node is removed only if it has no module and no longer child id.
				int n = st.executeUpdate("delete from xt_menu_tree where id = '" + q + "' and isnull(modul_id, '') = ''"
						+ " and not exists (select 1 from xt_menu_tree c where c.id like '" + q + "_%')");
				// The walk stops at the first node that is kept.
				if (n == 0) break;
				// For example, 245100101 leads to 245100 and then to 245.
				id = id.substring(0, id.length() - 3);
			}
		}
	}

	/** 函数 dbo.func_get_menu_id_by_table_name：表的列表模块在菜单树中的编号（待办按菜单顺序排列），没有时为空串。 */
	public static String func_get_menu_id_by_table_name(Connection conn, String tableName) throws Exception {
		// The smallest id is the first position in menu order, and no match gives "".
		return nz(value(conn, "select min(id) from xt_menu_tree where modul_id = '"
				+ (tableName == null ? "" : tableName.replace("'", "''")) + "_listModul'"));
	}

	// ---- 任务14：系统月结 XTYJ、取消系统月结 XTQXYJ（Serve.MonthTransfer、ConcelMonthTransfer） ----

	/**
	 * 系统月结：结转科目明细账 cw_kmmxz 中最早一个未结转的月份（有凭证行 jllx='2'，还没有月末余额行 jllx='3'），
	 * 为该年出现过的每个科目写一行月末余额 jllx='3'：jfje/dfje 为当月发生额，ye/wbye 为年初余额（jllx='1'）
	 * 加本年到该月为止的凭证发生额（借减贷）。财务报表公式中不带操作码的 [科目] 取这一行的余额。
	 */
	public static void XTYJ(Connection conn) throws Exception {
		try (Statement st = conn.createStatement()) {
			// nd+yf joins the strings, so min picks the earliest year-month that has voucher rows
			// but no month-end rows.
			String ny = value(conn, "select min(m.nd+m.yf) from cw_kmmxz m where m.jllx='2' and not exists "
					+ "(select 1 from cw_kmmxz c where c.jllx='3' and c.nd=m.nd and c.yf=m.yf)");
			if (ny == null || ny.length() < 6) return;
			String nd = ny.substring(0, 4), yf = ny.substring(4);
			// rq is the last day of the closed month.
			String rq = LocalDate.of(Integer.parseInt(nd), Integer.parseInt(yf), 1).plusMonths(1).minusDays(1).toString();
			// yf is compared as a string, so months need two digits to order correctly.
			String inYear = "nd='" + nd + "' and (jllx='1' or (jllx='2' and yf<='" + yf + "'))";
			String inMonth = "jllx='2' and yf='" + yf + "'";
			// One row per account in that year. For example, opening 1000 with debits 200 and
			// credits 50 in month 01 and a debit of 100 in month 02 gives month 02 jfje 100 and ye
			// 1250.
			st.executeUpdate("insert into cw_kmmxz (id,nd,yf,kmbh,jllx,rq,pzh,zy,jfje,dfje,wbjfje,wbdfje,ye,wbye,bm_id,gys_id,kh_id,gr_id,xm_id)"
					+ " select 'yj" + nd + yf + "_'+kmbh,'" + nd + "','" + yf + "',kmbh,'3','" + rq + "','','月末余额',"
					+ " sum(case when " + inMonth + " then coalesce(jfje,0) else 0 end),sum(case when " + inMonth + " then coalesce(dfje,0) else 0 end),"
					+ " sum(case when " + inMonth + " then coalesce(wbjfje,0) else 0 end),sum(case when " + inMonth + " then coalesce(wbdfje,0) else 0 end),"
					+ " sum(case when " + inYear + " then (case when jllx='1' then coalesce(ye,0) else coalesce(jfje,0)-coalesce(dfje,0) end) else 0 end),"
					+ " sum(case when " + inYear + " then (case when jllx='1' then coalesce(wbye,0) else coalesce(wbjfje,0)-coalesce(wbdfje,0) end) else 0 end),"
					+ " '','','','',''"
					+ " from cw_kmmxz where nd='" + nd + "' and jllx in ('1','2') group by kmbh");
		}
	}

	/**
	 * 取消系统月结：删除最近一个已结转月份的月末余额行（cw_kmmxz jllx='3'），该月重新成为未结月份。
	 */
	public static void XTQXYJ(Connection conn) throws Exception {
		try (Statement st = conn.createStatement()) {
			// Each call removes only the latest month, so repeated calls step back one month at a
			// time.
			String ny = value(conn, "select max(nd+yf) from cw_kmmxz where jllx='3'");
			if (ny == null || ny.length() < 6) return;
			st.executeUpdate("delete from cw_kmmxz where jllx='3' and nd='" + ny.substring(0, 4) + "' and yf='" + ny.substring(4) + "'");
		}
	}

	// ---- 任务1、任务22（系统）：单据编号、系统初始化、每日自动执行 ----

	/**
	 * 取单据编号 getComplexDJH（编号规则id，部门编码，参照值，“表名.列名”，OUT 编号）。
	 * 编号规则在 xt_bill_no：前缀 qz、日期格式 rq_gs（如 yyyyMMdd，空为不带日期）、流水号长度 lsh_cd（空为4）、
	 * sf_bm='1' 时编号带部门编码。编号 = 前缀 + 部门编码 + 参照值 + 当天日期 + 补零的流水号；
	 * 同一规则、同一编号头（前缀至日期）下流水号逐个加1，日期变了就从1重新开始，当前值记在 xt_bill_no_lsh。
	 * 传入“表名.列名”时，流水号还要大于该列中已有的同一编号头的最大流水号。编号规则不存在时返回空串。
	 */
	public static String getComplexDJH(Connection conn, String id, String bm, String ref, String flag) throws Exception {
		String[] rule = queryRow(conn, "select qz, rq_gs, lsh_cd, sf_bm from xt_bill_no where id = ?", nz(id).trim());
		// An unknown rule id gives "".
		if (rule == null) return "";
		String head = nz(rule[0]).trim() + ("1".equals(nz(rule[3]).trim()) ? nz(bm).trim() : "") + nz(ref).trim();
		// For example, prefix XS with rq_gs yyyyMMdd gives XS followed by today's eight digits.
		if (!nz(rule[1]).trim().isEmpty()) head += new SimpleDateFormat(rule[1].trim()).format(new Date());
		int len = nz(rule[2]).trim().isEmpty() ? 4 : Integer.parseInt(rule[2].trim());
		// The date is part of the head, so a new day gives a new key and the serial starts again
		// at 1.
		String key = nz(id).trim() + "|" + head;
		String[] cur = queryRow(conn, "select dqz from xt_bill_no_lsh where id = ?", key);
		long next = cur == null ? 1 : Long.parseLong(cur[0].trim()) + 1;
		// A dot after the first character means a table.column to check.
		if (nz(flag).indexOf('.') > 0) {
			String table = flag.substring(0, flag.indexOf('.')).trim(), col = flag.substring(flag.indexOf('.') + 1).trim();
			// %, _ and backslash in the head are escaped with a backslash so the like matches the
			// head literally. Only codes exactly head plus serial length are considered.
			String[] max = queryRow(conn, "select max(" + col + ") from " + table + " where " + col + " like ? and len(" + col + ") = ?",
					head.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%", String.valueOf(head.length() + len));
			// The existing serial is used only if the suffix is all digits.
			if (max != null && max[0] != null && max[0].substring(head.length()).matches("\\d+")) {
				next = Math.max(next, Long.parseLong(max[0].substring(head.length())) + 1);
			}
		}
		// The counter row is created on first use and updated afterwards.
		if (cur == null) {
			update(conn, "insert into xt_bill_no_lsh (id, bh_id, djt, dqz) values (?, ?, ?, ?)", key, nz(id).trim(), head, String.valueOf(next));
		} else {
			update(conn, "update xt_bill_no_lsh set dqz = ? where id = ?", String.valueOf(next), key);
		}
		String serial = String.valueOf(next);
		while (serial.length() < len) serial = "0" + serial;
		return head + serial;
	}

	/**
	 * 系统初始化 sys_date_clear（Serve.systemInit）：清空业务数据，保留系统定义。
	 * 清空设计器登记的业务表（xt_tables 中不以 xt_ 开头、库中确有的表）的全部记录，清空操作日志（xt_log、
	 * xt_log_history）、预警结果（xt_warn_result）和单据编号的当前流水号（xt_bill_no_lsh），再记一条系统日志。
	 */
	public static void sys_date_clear(Connection conn) throws Exception {
		List<String> tables = new ArrayList<String>();
		// The escaped underscore makes the pattern match a literal xt_ prefix, and view_table_type
		// limits the list to real tables.
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select distinct a.table_name from xt_tables a, view_table_type b"
				+ " where a.table_name = b.name and b.table_type = 'TABLE' and a.table_name not like 'xt\\_%'")) {
			while (rs.next()) tables.add(rs.getString(1).trim());
		}
		for (String t : tables) update(conn, "delete from " + t);
		update(conn, "delete from xt_log");
		update(conn, "delete from xt_log_history");
		update(conn, "delete from xt_warn_result");
		update(conn, "delete from xt_bill_no_lsh");
		log(conn, "系统日志：执行系统初始化--〉已清空 " + tables.size() + " 张业务表的数据及日志、预警结果、单据流水号。");
	}

	/**
	 * 每日自动执行 sys_daily_autoexec_sp（DailyAutoExecRunner 每半小时调用一次）：每天只做一次，
	 * 当天已做过（首选项 sys_daily_autoexec_date 为今天）就直接返回。每天要做的是：执行全部定时预警
	 * （同 Serve.doAllDsWarn），删除编号日期已过的单据流水号（xt_bill_no_lsh 中编号头不是今天的行，
	 * 带日期的编号换日后不再用它们），再记一条系统日志。
	 */
	public static void sys_daily_autoexec_sp(Connection conn) throws Exception {
		String today = TextUtils.today();
		String[] last = queryRow(conn, "select value from xt_preference where name = 'sys_daily_autoexec_date'");
		// The stored date is compared as text with today's, so a second call on the same day does
		// nothing.
		if (last != null && today.equals(nz(last[0]).trim())) return;
		// Today is recorded before the work runs, with the preference row created on first use.
		if (last == null) {
			update(conn, "insert into xt_preference (id,name,title,value,discription,xtbz,ssbm,ssry,autokeyword) values"
					+ " ('sys_daily_autoexec_date','sys_daily_autoexec_date','每日自动执行的日期',?,'','1','','','')", today);
		} else {
			update(conn, "update xt_preference set value = ? where name = 'sys_daily_autoexec_date'", today);
		}
		WarnHelper.resetWarnStatus();
		int n = 0;
		List<String[]> rows = new ArrayList<String[]>();
		// Rows are collected first so the deletes do not run while this result set is open.
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select a.id, a.djt, b.rq_gs from xt_bill_no_lsh a, xt_bill_no b"
				+ " where a.bh_id = b.id and b.rq_gs <> ''")) {
			while (rs.next()) rows.add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3)});
		}
		for (String[] r : rows) {
			// Today is formatted with each rule's own date format. A head that does not end with
			// it belongs to an earlier day, because getComplexDJH puts the date at the end of the
			// head.
			String day = new SimpleDateFormat(r[2].trim()).format(new Date());
			if (!nz(r[1]).endsWith(day)) n += update(conn, "delete from xt_bill_no_lsh where id = ?", r[0]);
		}
		log(conn, "系统日志：每日自动执行--〉已执行全部定时预警，删除过期的单据流水号 " + n + " 条。");
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	/** 第一行各列的值，没有记录时为 null */
	private static String[] queryRow(Connection conn, String sql, String... args) throws SQLException {
		// Each argument is bound as a string in order, and no row gives null.
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) ps.setString(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) return null;
				String[] row = new String[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) row[i] = rs.getString(i + 1);
				return row;
			}
		}
	}

	private static int update(Connection conn, String sql, String... args) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) ps.setString(i + 1, args[i]);
			// The update count lets callers total deleted rows.
			return ps.executeUpdate();
		}
	}

	/** 系统日志（同 OperationLog：操作类型5，admin，localhost） */
	private static void log(Connection conn, String content) throws Exception {
		// The id comes from TextUtils.nextSequenceId and the time from TextUtils.nowDateTime.
		update(conn, "insert into xt_log (id,uid,opt,datetime,ip,ywb,yw_id,identifier,content) values (?,'admin','5',?,'localhost','','','',?)",
				TextUtils.nextSequenceId(), TextUtils.nowDateTime(), content);
	}
}
