/*
 * Holds one approval-flow definition: the table it applies to, notification switches and
 * templates, two filter columns, and its per-level rows in a flat string array.
 */
package com.lf.lfbase.common;

/**
 * 流程定义（xt_wf_define 一行及其各级审批定义 xt_wf_define_sub）
 */
public final class FlowDefine {
	public String table_name;
	public String is_message;				// 是否发送消息提醒
	public String is_sms;					// 是否发送短信
	public String is_email;					// 是否发送邮件
	public String message_template;
	public String sms_template;
	public String email_title_template;
	public String email_template;
	public String filter1_column;			// 过滤1字段（额度）
	public String filter2_column;			// 过滤2字段
	public String[] subRows;				// 各级定义，每级19列
}
