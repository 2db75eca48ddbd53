package com.lf.lfbase.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
		Statement stmt = conn.createStatement();
		stmt.execute(sql);
		return stmt;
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
		if (rule == null) return "";
		String head = nz(rule[0]).trim() + ("1".equals(nz(rule[3]).trim()) ? nz(bm).trim() : "") + nz(ref).trim();
		if (!nz(rule[1]).trim().isEmpty()) head += new SimpleDateFormat(rule[1].trim()).format(new Date());
		int len = nz(rule[2]).trim().isEmpty() ? 4 : Integer.parseInt(rule[2].trim());
		String key = nz(id).trim() + "|" + head;
		String[] cur = queryRow(conn, "select dqz from xt_bill_no_lsh where id = ?", key);
		long next = cur == null ? 1 : Long.parseLong(cur[0].trim()) + 1;
		if (nz(flag).indexOf('.') > 0) {
			String table = flag.substring(0, flag.indexOf('.')).trim(), col = flag.substring(flag.indexOf('.') + 1).trim();
			String[] max = queryRow(conn, "select max(" + col + ") from " + table + " where " + col + " like ? and len(" + col + ") = ?",
					head.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%", String.valueOf(head.length() + len));
			if (max != null && max[0] != null && max[0].substring(head.length()).matches("\\d+")) {
				next = Math.max(next, Long.parseLong(max[0].substring(head.length())) + 1);
			}
		}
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
		if (last != null && today.equals(nz(last[0]).trim())) return;
		if (last == null) {
			update(conn, "insert into xt_preference (id,name,title,value,discription,xtbz,ssbm,ssry,autokeyword) values"
					+ " ('sys_daily_autoexec_date','sys_daily_autoexec_date','每日自动执行的日期',?,'','1','','','')", today);
		} else {
			update(conn, "update xt_preference set value = ? where name = 'sys_daily_autoexec_date'", today);
		}
		WarnHelper.resetWarnStatus();
		int n = 0;
		List<String[]> rows = new ArrayList<String[]>();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select a.id, a.djt, b.rq_gs from xt_bill_no_lsh a, xt_bill_no b"
				+ " where a.bh_id = b.id and b.rq_gs <> ''")) {
			while (rs.next()) rows.add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3)});
		}
		for (String[] r : rows) {
			String day = new SimpleDateFormat(r[2].trim()).format(new Date());
			if (!nz(r[1]).endsWith(day)) n += update(conn, "delete from xt_bill_no_lsh where id = ?", r[0]);
		}
		log(conn, "系统日志：每日自动执行--〉已执行全部定时预警，删除过期的单据流水号 " + n + " 条。");
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	/** 第一行各列的值，没有记录时为 null */
	private static String[] queryRow(Connection conn, String sql, String... args) throws Exception {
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

	private static int update(Connection conn, String sql, String... args) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) ps.setString(i + 1, args[i]);
			return ps.executeUpdate();
		}
	}

	/** 系统日志（同 OperationLog：操作类型5，admin，localhost） */
	private static void log(Connection conn, String content) throws Exception {
		update(conn, "insert into xt_log (id,uid,opt,datetime,ip,ywb,yw_id,identifier,content) values (?,'admin','5',?,'localhost','','','',?)",
				TextUtils.nextSequenceId(), TextUtils.nowDateTime(), content);
	}
}
