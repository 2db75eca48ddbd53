/*
 * Checks two background jobs that start with the system. The first is the scheduled backup: with
 * its time already past, it runs once right away and creates one directory whose name begins with
 * today's date. The second is the daily auto-exec procedure, which is called twice here and must
 * act only once per day. Whether the backup ran is judged by the log row count and the new
 * directory, not by any backup file.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.lf.lfbase.common.DatabaseBackupTask;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

/** 任务1：启动时的后台部分——定时数据备份、每日自动执行 sys_daily_autoexec_sp */
public class StartBackgroundTest extends ServeTestBase {

	@Test
	public void scheduledBackupRunsAndDailyAutoExecRunsOnceADay() throws Exception {
		// 自动备份：备份时间（0点）已过，启动后立即补做今天的一次（在备份目录下建一个以时间命名的目录），以后每天0点一次。
		// 测试库在内存中，H2 不能备份内存库，所以只看备份做了（目录、日志），不看备份文件
		File dir = Files.createTempDirectory("job1-backup").toFile();
		// The count is taken first so that log rows left by earlier runs do not upset the +1 check
		// below.
		int before = QueryUtil.query("select id from xt_log where content like '系统日志：执行数据备份%'").length;
		// A backup time of '00' is already past at any hour of the day, so scheduling should
		// trigger an immediate run.
		UpdateUtil.executeUpdate("update xt_backup set backuppath='" + dir.getPath() + "',backuptype='auto',backuptime='00' where id='001'");
		DatabaseBackupTask.scheduleAutoBackup();
		// Polls about 10 s, at 100 ms intervals, for the new log row written by the backup thread.
		for (int i = 0; i < 100 && QueryUtil.query("select id from xt_log where content like '系统日志：执行数据备份%'").length == before; i++) {
			Thread.sleep(100);
		}
		assertEquals(before + 1, QueryUtil.query("select id from xt_log where content like '系统日志：执行数据备份%'").length);
		assertEquals(1, dir.listFiles().length);
		assertTrue(dir.listFiles()[0].getName().startsWith(TextUtils.today()));
		// 改为手工方式：停止定时任务
		BackupService.save(request("path", dir.getPath(), "backuptype", "manu"));
		// read returns {id, path, type, time}. The time comes back as "02", not the '00' written
		// above, so save does not keep that value.
		assertArrayEquals(new String[] {"001", dir.getPath(), "manu", "02"}, BackupService.read());
		FileUtils.deleteDirectory(dir);

		// 每日自动执行：DailyAutoExecRunner 每半小时发一次这条语句，过程每天只做一次
		String sql = " if EXISTS (select * from sysobjects where name='sys_daily_autoexec_sp') exec sys_daily_autoexec_sp ";
		UpdateUtil.executeUpdate(sql);
		// The second call must change nothing: there is still one log row, and the preference
		// holds today's date as the marker of the day's run.
		UpdateUtil.executeUpdate(sql);
		assertEquals(1, QueryUtil.query("select id from xt_log where content like '系统日志：每日自动执行%'").length);
		assertArrayEquals(new String[] {TextUtils.today()}, QueryUtil.query("select value from xt_preference where name='sys_daily_autoexec_date'"));
	}
}
