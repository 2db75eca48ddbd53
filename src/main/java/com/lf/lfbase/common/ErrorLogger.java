/*
 * Timer task that moves operation-log rows dated before today into the history table and then
 * records the outcome as an operation-log entry. Failures do not escape the task and are printed
 * only in debug mode.
 */
package com.lf.lfbase.common;

import java.util.Timer;
import java.util.TimerTask;

import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.TextUtils;

/**
 * 自动日志转移：按xt_log_back中设置的时间每天执行一次，把今天以前的操作日志（xt_log）
 * 转移到历史日志（xt_log_history）中。定时器和转移方式由LogService.save设置。
 */
public final class ErrorLogger extends TimerTask {

	// 自动转移日志的定时器，为空表示未启动
	public static Timer timer = null;

	// 转移方式：auto 自动，manu 手工
	public static String backupType = null;

	@Override
	public final void run() {
		String today = TextUtils.today();
		// Rows are picked by comparing datetime, converted to at most ten characters of text, with
		// today's string; the delete repeats the same test, and both statements go out as one
		// batch.
		String sql = "insert into xt_log_history(id,uid,opt,datetime,ip,ywb,yw_id,identifier,content) "
				+ "select id,uid,opt,datetime,ip,ywb,yw_id,identifier,content from xt_log "
				+ "where convert(varchar(10),datetime) < '" + today + "' \r\n";
		sql += "delete from xt_log where convert(varchar(10),datetime) < '" + today + "'\r\n";
		OperationLog opLog = new OperationLog();
		opLog.userId = TextUtils.nextSequenceId();
		opLog.loginName = "admin";
		opLog.opType = "5";
		opLog.opTime = TextUtils.nowDateTime();
		opLog.clientIp = "localhost";
		opLog.billName = "";
		opLog.billId = "";
		opLog.detailContent = "";
		// The entry is saved whether the move worked or not; only changeContent differs.
		try {
			UpdateUtil.executeUpdate(sql);
			opLog.changeContent = "系统日志：自动执行日志清空--〉" + today + " 以前的日志已转移至历史日志列表中。";
		} catch (Exception e) {
			opLog.changeContent = "系统日志：自动执行日志清空--〉日志转移失败。";
			if (Api.getDebugStatus()) e.printStackTrace();
		}
		try {
			opLog.save();
		} catch (Exception e) {
			if (Api.getDebugStatus()) e.printStackTrace();
		}
	}
}
