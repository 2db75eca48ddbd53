package com.lf.lfbase.db;

import java.sql.Connection;
import java.sql.Statement;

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
}
