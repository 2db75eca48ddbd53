/*
 * Runs forever on its own thread and, every 1,800,000 ms (30 minutes), executes the stored
 * procedure sys_daily_autoexec_sp when sysobjects lists it; start2 creates the instance and starts
 * that thread.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.Api;

public final class DailyAutoExecRunner implements Runnable {
   private long sleepInterval = 1800000L;
   private static DailyAutoExecRunner instance = null;
   private static boolean running = true;

   public final void run() {
      while(true) {
         try {
            if (running) {
               // The flag is cleared before the update, so if executeUpdate throws, it stays false
               // and every later pass skips the procedure.
               running = false;
               String sql = " if EXISTS (select * from sysobjects where name='sys_daily_autoexec_sp') exec sys_daily_autoexec_sp ";
               UpdateUtil.executeUpdate(sql);
               running = true;
            }

            Thread.sleep(this.sleepInterval);
         } catch (Exception e) {
            if (Api.getDebugStatus()) {
               e.printStackTrace();
            }
         }
      }
   }

   public static void start2() {
      instance = new DailyAutoExecRunner();
      new Thread(instance).start();
   }
}
