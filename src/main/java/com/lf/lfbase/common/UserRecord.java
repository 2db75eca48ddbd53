package com.lf.lfbase.common;

public final class UserRecord {
	public String id;
	public String account;
	public String password;
	public String ip;
	public String remark;
}
