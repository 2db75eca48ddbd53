/*
 * Keeps the log archiving settings in row '001' of xt_log_back and applies them. read returns that
 * row. save stores the mode and hour; in manual mode it then copies the xt_log rows in a date
 * range into xt_log_history and deletes them at once. In automatic mode it replaces the daily
 * ErrorLogger task held in the shared static ErrorLogger.timer. Both modes cancel any existing
 * timer first, so only the latest setting stays scheduled. Manual mode always records an
 * OperationLog entry, and automatic mode does so only when it schedules.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.common.ErrorLogger;
import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.common.OperationLog;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.Calendar;
import java.util.Timer;

import javax.servlet.http.HttpServletRequest;

public class LogService {
    public static String[] read() {
        // ID=001 之表示逻辑删除日志备份参数
        String sql = "";
        sql += "select id,backuptype,backuptime from xt_log_back where id='001'";
        return QueryUtil.query(sql);
    }

    public static void save(HttpServletRequest request) {
        String backuptype = request.getParameter("backuptype");
        // Any value other than manu or auto, ignoring case, including a missing one, becomes manu.
        if (backuptype == null
                || (!backuptype.equalsIgnoreCase("manu") && !backuptype
                .equalsIgnoreCase("auto")))
            backuptype = "manu";
        String time = request.getParameter("time");
        if (time == null)
            time = "02";
        String sql = "";
        // Statements are joined with line breaks into one batch. Manual mode appends the copy and
        // delete before running it, and automatic mode runs only this update.
        sql += "update xt_log_back set backuptype='" + backuptype
                + "',backuptime='" + TextUtils.escapeSingleQuote(time) + "' where id='001' \r\n";
        // -------------------------------------------
        // 如果当前是手工方式，立即进行一次日志转移数据库处理。
        if (backuptype.equalsIgnoreCase("manu")) {
            String ksrq = TextUtils.escapeSingleQuote(request.getParameter("ksrq"));
            String jsrq = TextUtils.escapeSingleQuote(request.getParameter("jsrq"));
            // Dates are compared as strings with an inclusive BETWEEN, so ksrq and jsrq must match
            // the text that convert(varchar(10),datetime) produces.
            sql += "insert into xt_log_history(id,uid,opt,datetime,ip,ywb,"
                    + "yw_id,identifier,content) select id,uid,opt,datetime,"
                    + "ip,ywb,yw_id,identifier,content from xt_log where "
                    + "convert(varchar(10),datetime) between '"
                    + ksrq
                    + "' and '"
                    + jsrq + "' \r\n";
            // The delete follows the copy in the same batch, so rows reach xt_log_history before
            // they leave xt_log.
            sql += "delete from xt_log where convert(varchar(10),datetime) between '"
                    + ksrq + "' and '" + jsrq + "'\r\n";
            // 首先要清空定时器变量
            if (ErrorLogger.timer != null) {
                ErrorLogger.timer.cancel();
                ErrorLogger.timer = null;
            }
            // 进行一次手工日志转移处理
            UpdateUtil.executeUpdate(sql);
            // 系统日志：进行一次手工日志转移处理
            LoginUser user = LoginUser.currentUser(request);
            OperationLog l = new OperationLog();
            l.userId = TextUtils.nextSequenceId();
            l.loginName = user.userId;
            l.opType = "5";
            l.opTime = TextUtils.nowDateTime();
            l.clientIp = "localhost";
            l.billName = "";
            l.billId = "";
            l.detailContent = "";
            l.changeContent = "系统日志：执行日志清空--〉已成功转移至历史日志列表中。";
            l.save();
        } else if (backuptype.equalsIgnoreCase("auto")) {
            // The settings are written first so the reread below sees the new mode and hour.
            UpdateUtil.executeUpdate(sql);
            if (ErrorLogger.timer != null) {
                ErrorLogger.timer.cancel();
                ErrorLogger.timer = null;
            }
            // timer is always null after the cancel above, so scheduling depends only on
            // ErrorLogger.backupType being null or auto.
            if (ErrorLogger.timer == null
                    && (ErrorLogger.backupType == null || ErrorLogger.backupType
                    .equalsIgnoreCase("auto"))) {
                String[] time2 = QueryUtil
                        .query("select id,backuptype,backuptime from xt_log_back where id='001'");
                ErrorLogger.backupType = time2[1];
                if (time2[1].equalsIgnoreCase("auto")) {
                    ErrorLogger.timer = new Timer();
                    // 进行自动日志转移数据库处理
                    String[] d = TextUtils.todayParts();
                    int y = Integer.parseInt(d[0]);
                    int m = Integer.parseInt(d[1]) - 1;
                    int dd = Integer.parseInt(d[2]);
                    Calendar calendar = Calendar.getInstance();
                    // The first run is today at the stored hour, with m zero-based as Calendar
                    // needs; backuptime '02' gives 2:00:00. An hour already past makes the first
                    // run happen at once, and it then repeats every 86,400,000 ms, which is 24
                    // hours.
                    calendar.set(y, m, dd, Integer.parseInt(time2[2]), 0, 0);
                    ErrorLogger.timer.scheduleAtFixedRate(new ErrorLogger(), calendar
                            .getTime(), 1000 * 60 * 60 * 24);
                    // 系统日志：自动清空日志操作
                    OperationLog l = new OperationLog();
                    l.userId = TextUtils.nextSequenceId();
                    l.loginName = "admin";
                    l.opType = "5";
                    l.opTime = TextUtils.nowDateTime();
                    l.clientIp = "localhost";
                    l.billName = "";
                    l.billId = "";
                    l.detailContent = "";
                    l.changeContent = "系统日志：启动自动清空日志服务--〉从 " + y + "-"
                            + (m + 1) + "-" + dd + " " + time2[2]
                            + ":00 开始每24小时执行一次。";
                    l.save();
                }
            }
        }
    }
}
