/*
 * Adds system fields to a business table's definition: after a row is inserted into
 * xt_tables_define, fire copies every row of the template xt_tables_define_sys_item whose column
 * the table does not yet define into xt_tables_define. Each copy gets the table name as table_name
 * and the table name plus column name as id. Because of the not-exists check, running it again for
 * the same table adds only columns still missing.
 */
package com.lf.lfbase.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2.api.Trigger;

import com.lf.lfbase.common.AppConfig;

/**
 * 产品数据库的触发器（原库中的表触发器）：xt_tables_define 插入一个业务表的字段定义后，
 * 把系统字段模板 xt_tables_define_sys_item 中该表还没有的系统字段（录入人、审核状态……）
 * 作为该表的字段定义补进 xt_tables_define（id = 表名 + 字段名）。由 schema.sql 的 create trigger 登记。
 * 系统字段本身的插入（sys_item_type='1'）、xt_ 开头的表和 AppConfig.systemTableNames 中的表不补。
 */
public final class SysItemTrigger implements Trigger {

	/**
	 * newRow holds the inserted values in column order, so index 0 is the id and index 1 is
	 * table_name.
	 */
	public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
		String tableName = (String) newRow[1];
		// Wrapping the list and the name in commas matches whole entries only. With a list of
		// "users,roles", table Roles matches ",roles," but table role does not.
		if (tableName == null || tableName.toLowerCase().startsWith("xt_")
				|| ("," + AppConfig.systemTableNames + ",").toLowerCase().contains("," + tableName.toLowerCase() + ","))
			return;
		String sql = "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,colume_type,"
				+ "default_value,is_required,is_unique,is_index,is_primary,is_readonly,is_hidden,is_add,is_update,"
				+ "is_detail,is_list,is_print,enabled,multicolumn_unique,bdxmlx,sys_item_type)"
				+ " select concat(?, s.colume_name),?,s.row_index,s.colume_name,s.display_name,s.colume_type,"
				+ "s.default_value,s.is_required,s.is_unique,s.is_index,s.is_primary,s.is_readonly,s.is_hidden,s.is_add,s.is_update,"
				+ "s.is_detail,s.is_list,s.is_print,s.enabled,s.multicolumn_unique,s.bdxmlx,s.sys_item_type"
				+ " from xt_tables_define_sys_item s where not exists (select 1 from xt_tables_define d"
				+ " where d.table_name = ? and d.colume_name = s.colume_name)"
				+ " and exists (select 1 from xt_tables_define n where n.id = ? and coalesce(n.sys_item_type,'') <> '1')";
		// Parameters 1 and 2 give the id prefix and table_name of the copies, and 3 limits the
		// not-exists check to this table. Parameter 4 is the new row's id, so the insert adds
		// nothing when the triggering row is itself a system field.
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, tableName);
			ps.setString(2, tableName);
			ps.setString(3, tableName);
			ps.setString(4, (String) newRow[0]);
			ps.executeUpdate();
		}
	}
}
