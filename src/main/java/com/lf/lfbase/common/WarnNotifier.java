/*
 * Queues outgoing email and SMS warnings as rows in xt_waitmessagelist and writes in-app alerts to
 * oa_alert for chosen users. notifyWarnDefines reloads a table's definitions through
 * WarnDefineCache and refreshes the templates of each one. The three insert methods return without
 * writing when their required text or receivers are blank or missing.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

/**
 * 统一处理预警【邮件、短信、记录】提示
 * 
 *
 */
public final class WarnNotifier {
	/**
	 * 邮件预警
	 * @param destContent
	 * @param title
	 * @param attachment
	 */
	public static void queueEmailAlert(String destContent,String title,String attachment,int amount) {
		String regTime = TextUtils.nowDateTime();
		// A blank title or address skips the insert; otherwise one email row is queued with
		// sendcount 0 and an empty state, destContent being the address.
		if (TextUtils.isBlank(title) || TextUtils.isBlank(destContent)) {
			return;
		}
		// 生成 待发邮件记录
		String sqlTmp = " insert into xt_waitmessagelist (type,title,content,attachment,address,regtime,sendcount,lastsendtime,state,cz_id,czbh,czbm) values " +
				"('email','"+TextUtils.escapeSingleQuote(title)+"','"+TextUtils.escapeSingleQuote(attachment)+"','','"+TextUtils.escapeSingleQuote(destContent)+"','"+regTime+"',0,'','','','','')";
		UpdateUtil.executeUpdate(sqlTmp);
	}
	/**
	 * 短信预警
	 * @param destContent
	 * @param content
	 * @param amount
	 */
	public static void queueSmsAlert(String destContent, String content, int amount) {
		String regTime = TextUtils.nowDateTime();
		// Same as the email case, but with type sms and no title; a blank message or address skips
		// the insert.
		if (TextUtils.isBlank(content) || TextUtils.isBlank(destContent)) {
			return;
		}
		// 生成 待发短信记录
		String sqlTmp = " insert into xt_waitmessagelist (type,title,content,attachment,address,regtime,sendcount,lastsendtime,state,cz_id,czbh,czbm) values " +
				"('sms','','"+TextUtils.escapeSingleQuote(content)+"','','"+TextUtils.escapeSingleQuote(destContent)+"','"+regTime+"',0,'','','','','')";
		UpdateUtil.executeUpdate(sqlTmp);
	}
	/**
	 * 记录提示信息
	 * @param receiverIds
	 * @param content
	 * @param alertType
	 * @param sourceTable
	 * @param sourceRowId
	 */
	public static void insertAlertForUsers(ArrayList receiverIds, String content,int alertType, String sourceTable, String sourceRowId) {
		// 没有接收人员
		if (receiverIds == null || receiverIds.size() == 0) {
			return;
		}
		if (TextUtils.isBlank(content)) {
			return;
		}
		String sql;
		String receivers = "";
		String receiverTitles = "";
		// 接收人员条件
		String idCondition = " id in (''";
		// Starting the list with '' keeps the IN clause valid as ids are added; ids u1 and u2 give
		// " id in ('','u1','u2')".
		for (int i = 0; i < receiverIds.size(); i++) {
			idCondition += ",'" + (String) receiverIds.get(i) + "'";
			receivers += OptionSourceService.getSecondCodeValue((String) receiverIds.get(i))+",";
		}
		idCondition += ")";
		String alertType2 = "003";
		receiverTitles = "指定人员";
		
		// 插入记录
		String id1 = TextUtils.nextSequenceId();
		// INSERT with SELECT writes one alert per matching row of view_xt_yh_have_qx, and each
		// alert id is the new sequence id joined with the user id, so id1 "900" and user "u1" give
		// "900u1".
		sql = "insert into oa_alert (id,alert_type,is_timer,send_type,alert_time,alert_content,receiver_title,receiver,state,sender,sent_time,fj,receipt,table_name,yw_id) select ";
		// id,
		sql += "'" + id1 + "'+id,";
		// alert_type,
		sql += "'" + alertType2 + "',";
		// is_timer,
		sql += "'" + "0" + "',";
		// send_type,
		sql += "'" + "001" + "',";
		// alert_time ,
		sql += "'" + TextUtils.nowDateTime() + "',";
		// alert_content ,
		sql += "'" + TextUtils.escapeSingleQuote(content) + "',";
		
		// receiver_title ,
		sql += "'" + receiverTitles + "',";
		// receiver ,
		sql += " id,";
		// state ,
		sql += "'" + "1" + "',";
		// sender ,
		sql += "'" + "admin" + "',";
		// sent_time ,
		sql += "'" + TextUtils.nowDateTime() + "',";
		// fj ,
		sql += "'" + "" + "',";
		// receipt,
		sql += "'" + "0" + "',";
		// table_name,
		sql += "'" + sourceTable + "',";
		// yw_id ,
		sql += "'" + sourceRowId + "' ";

		// Only ids found in the view with enabled '1' get an alert; the rest are silently left
		// out.
		sql += " from view_xt_yh_have_qx where enabled='1' and " + idCondition;

		UpdateUtil.executeUpdate(sql);

	}
	/**
	 * 重新加载某业务表下的预警定义，并逐个刷新
	 * @param tableName
	 */
	public static void notifyWarnDefines(String tableName) {
		// getDefinesByTable clears and reloads the whole cache first, so each definition refreshed
		// here is freshly read.
		ArrayList arr = WarnDefineCache.getDefinesByTable(tableName);
		for (int i = 0; i < arr.size(); i++) {
			WarnDefine sd = (WarnDefine) arr.get(i);
			sd.refreshTemplatesWithStock();
		}
	}

}
