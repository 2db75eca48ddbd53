/*
 * Static entry points that hand reading the backup configuration and handling a backup request
 * over to DatabaseBackupTask.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.common.DatabaseBackupTask;

import javax.servlet.http.HttpServletRequest;

public class BackupService {

    public static String[] read() {
        return DatabaseBackupTask.loadBackupConfig();
    }

    public static void save(HttpServletRequest request) {
        DatabaseBackupTask.handleBackupRequest(request);
    }
}
