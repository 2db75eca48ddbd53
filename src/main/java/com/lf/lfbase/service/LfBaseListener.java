package com.lf.lfbase.service;

import com.lf.lfbase.common.DailyAutoExecRunner;
import com.lf.lfbase.common.DatabaseBackupTask;
import com.lf.lfbase.common.EnetIpManager;
import com.lf.lfbase.common.MessageServer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class LfBaseListener implements ServletContextListener {
    public void contextDestroyed(ServletContextEvent sce) {
    }

    public void contextInitialized(ServletContextEvent sce) {
        try {
            EnetIpManager.ensureRunning();
            DatabaseBackupTask.scheduleAutoBackup();
            MessageServer.initialize();
            DailyAutoExecRunner.start2();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
