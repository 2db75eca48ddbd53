/*
 * Holds five values copied by position from one string array; fill skips index 1 and ignores
 * anything after index 5.
 */
package com.lf.lfbase.common;

public final class UserRecord {
	public String id;
	public String account;
	public String password;
	public String ip;
	public String remark;

	/**
	 * 由xt_batch_bill的一行（id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type）填充：
	 * account为批量处理所用的列表编号，password为标题，ip为批量处理的sql模板，remark为列表过滤条件
	 */
	public void fill(String[] fields) {
		this.id = fields[0];
		this.account = fields[2];
		this.password = fields[3];
		this.ip = fields[4];
		this.remark = fields[5];
	}
}
