/*
 * Servlet listener that starts the application's background services once the web context is up,
 * and does nothing on shutdown.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.common.AppConfig;
import com.lf.lfbase.common.DailyAutoExecRunner;
import com.lf.lfbase.common.DatabaseBackupTask;
import com.lf.lfbase.common.EnetIpManager;
import com.lf.lfbase.common.MessageServer;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class LfBaseListener implements ServletContextListener {
    public void contextDestroyed(ServletContextEvent sce) {
    }

    public void contextInitialized(ServletContextEvent sce) {
        try {
            Api.loadDebugStatus();
            // getRealPath can return null when the application is not unpacked, making new File
            // throw NullPointerException before the later steps run.
            Api.setSysPath(new File(sce.getServletContext().getRealPath("/")).getPath() + File.separator);
            EnetIpManager.ensureRunning();
            DatabaseBackupTask.scheduleAutoBackup();
            MessageServer.initialize();
            DailyAutoExecRunner.start2();
            System.out.println("LfBaseListener: E网IP服务状态=" + AppConfig.enetipStatus + "，自动备份任务（备份目录 "
                    + DatabaseBackupTask.backupPath + "）、消息服务、每日自动执行已启动");

        } catch (Exception e) {
            // A failure skips the remaining start-up steps but is only printed, so the web
            // application still deploys.
            e.printStackTrace();
        }
    }
}
