/*
 * Backs up the database together with the upload and emadmin folders into a new timestamped
 * folder, and writes a batch script there for restoring it. A backup runs either once on request
 * or daily from a Timer. handleBackupRequest reads form parameters and saves them in the xt_backup
 * row with id '001'. For a manual request it backs up at once and cancels any timer; for an auto
 * request it restarts the timer through scheduleAutoBackup, which reads the row back via
 * loadBackupConfig. The static fields are shared by all calls, and performBackup depends on
 * AppConfig.cachedPrimary, which handleBackupRequest fills when it is null.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

public final class DatabaseBackupTask extends TimerTask {
	/* 实现自动数据备份 */
	
	private static Timer backupTimer;
	/**
	 * Null means the configuration has not been read yet, and scheduleAutoBackup treats that like
	 * "auto"; once it holds another value, scheduleAutoBackup does nothing until
	 * handleBackupRequest sets it back to "auto".
	 */
	private static String backupType = null;
	/**
	 * Parent folder for each run's timestamped subfolder; replaced by the table's backuppath when
	 * scheduling and by the request's path parameter in handleBackupRequest.
	 */
	public static String backupPath = "d:/backup/jdl";
	/**
	 * Replaced in loadBackupConfig by the non-blank "dbName" preference; used in both the BACKUP
	 * statement and the RESTORE command in the script.
	 */
	private static String dbName = "jdl";//默认数据库名称为jdl
	
    /***
     * 自动启动备份服务
     */
    public static void scheduleAutoBackup(){
    	// Only one timer may exist, so a running timer must be cancelled and set to null first, as
    	// handleBackupRequest does.
    	if(backupTimer != null){
    		return ;
    	}
    	if(backupType != null && !backupType.equalsIgnoreCase("auto")){
    		return;
    	}
    	
		String backupItems[]; 		
		// The flat result follows the select order: index 1 is the path, 2 the type, 3 the start
		// hour; only the first row is read.
		backupItems = loadBackupConfig();
    	backupType = backupItems[2];
    	if(backupItems[2].equalsIgnoreCase("auto")){
    		backupTimer = new Timer();
    		backupPath = backupItems[1];
    		String[] today = TextUtils.todayParts();
    		Calendar calendar = Calendar.getInstance();
    		int year = Integer.parseInt(today[0]);
    		// Calendar months are zero-based, so one is subtracted here and added back in the log
    		// message.
    		int month = Integer.parseInt(today[1]) - 1;
    		int day = Integer.parseInt(today[2]);
    		int hour = Integer.parseInt(backupItems[3]);
    		// The first run is today at the configured hour, for example backuptime "02" gives
    		// today 02:00:00; with scheduleAtFixedRate a time already past makes the first run
    		// happen at once.
    		calendar.set(year, month, day, hour, 0, 0);
			Date datetime = calendar.getTime();
    		// The period is 1000*60*60*24 = 86,400,000 ms, one run per day.
    		backupTimer.scheduleAtFixedRate(new DatabaseBackupTask(), datetime, 1000*60*60*24);
    		
    		//记录操作日志
    		OperationLog opLog = new OperationLog();
    		// The entry is attributed to fixed values rather than to the user who asked, with a
    		// fresh sequence id in userId.
    		opLog.userId = TextUtils.nextSequenceId();
    		opLog.loginName = "admin";
    		opLog.opType = "5";
    		opLog.opTime = TextUtils.nowDateTime();
    		opLog.clientIp = "localhost";
    		opLog.billName = "";
    		opLog.billId = "";
    		opLog.detailContent = "";
    		opLog.changeContent = "系统日志：启动自动备份服务--〉从 "+year+"-"+(month+1)+"-"+day+" "+backupItems[3]+":00 开始每24小时执行一次。";
    		opLog.save();
    	}
    }
    /**
     * 读取数据库中的备份配置参数
     * @return String[]
     */
    public static String[] loadBackupConfig(){
    	// A null or blank preference keeps the previous dbName.
    	if(null != PreferenceUtil.getPreferenceValue("dbName") && !TextUtils.isBlank(PreferenceUtil.getPreferenceValue("dbName"))){
    		dbName = PreferenceUtil.getPreferenceValue("dbName");
    	}
 		String sql = "select id,backuppath,backuptype,backuptime from xt_backup where id='001'";
		String backupItems[]; 
		backupItems = QueryUtil.query(sql);
    	return backupItems;
    }
    
    /**
     * SneakyThrows lets the checked exceptions below leave the method without a throws clause.
     */
    @SneakyThrows
    public static void handleBackupRequest(HttpServletRequest request){
		// The root path is captured only from a request, so a timer run needs an earlier request
		// to have set it.
		if(AppConfig.cachedPrimary == null){
			AppConfig.cachedPrimary = request.getSession().getServletContext().getRealPath("/");
		}
		// 接收用户填写的备份参数表单信息
		String path = backupPath = request.getParameter("path");
		String backuptype = request.getParameter("backuptype");
		String time = request.getParameter("time");
		if(path == null){
			throw new Exception("传入的参数不正确！属于非正常调用。");
		}
		// A missing or unknown type falls back to a manual backup.
		if(backuptype == null || (!backuptype.equalsIgnoreCase("manu") && !backuptype.equalsIgnoreCase("auto"))){
			backuptype = "manu";
		}
		if(time == null){
			// Without a time, the start hour defaults to "02".
			time = "02";
		}
		File backupDir = new File(path);
		if(!backupDir.exists()){
			if(!backupDir.mkdirs()){
				throw new Exception("无法创建指定的目录:“"+request.getParameter("path")+"”，请检查目录填写是否正确。");
			}
			
		}
		
		StringBuffer buf = new StringBuffer();
    	buf.append("update xt_backup set ");
    	buf.append(" backuppath='" + TextUtils.escapeSingleQuote(path)+"',");
		// Path and time are quoted with escapeSingleQuote; backuptype needs no escaping because
		// the check above limits it to "manu" or "auto".
		String backupSql = buf.toString() + "backuptype='"+backuptype+"',backuptime='"+TextUtils.escapeSingleQuote(time)+"' where id='001'";
		//进行一次手动备份
		if(backuptype.equalsIgnoreCase("manu")){
				// Manual order: back up now, stop the daily timer, then save the configuration
				// with type "manu".
				performBackup(path);
				//停止自动任务
		    	if(backupTimer != null){
		    		backupTimer.cancel();
		    		backupTimer = null;
		    	}
				UpdateUtil.executeUpdate(backupSql);
		}else if(backuptype.equalsIgnoreCase("auto")){
			//保存配置信息
			UpdateUtil.executeUpdate(backupSql);
			//重新启动服务
	    	if(backupTimer != null){
	    		// The old timer must be gone, or scheduleAutoBackup returns at its first check;
	    		// the configuration is already saved because scheduleAutoBackup reloads path and
	    		// hour from the table.
	    		backupTimer.cancel();
	    		backupTimer = null;
	    	}
	    	// Setting "auto" here lets scheduleAutoBackup pass its type check.
	    	backupType = backuptype;
	    	scheduleAutoBackup();
		}
    }
    /**
     * 执行一次备份操作
     * @param path
     */
    private static void performBackup(String path){
    	// Each attempt is logged: changeContent is set to a success or failure text, and the
    	// finally block saves the entry; errors are printed only when debug is on.
    	OperationLog opLog = new OperationLog();
		opLog.userId = TextUtils.nextSequenceId();
		opLog.loginName = "admin";
		opLog.opType = "5";
		opLog.opTime = TextUtils.nowDateTime();
		opLog.clientIp = "localhost";
		opLog.billName = "";
		opLog.billId = "";
		opLog.detailContent = "";
		try{
			// Each run gets its own timestamped subfolder, so earlier backups are not overwritten.
			String time = TextUtils.nowFileTimestamp();
			File dir = new File(path + File.separator+time);
			if(!dir.exists()){
				if(!dir.mkdirs()){
					throw new Exception("无法创建指定的目录:“"+dir.getAbsolutePath()+"”，请检查目录填写是否正确。");
				}
				
			}
			
			// An existing .bak is deleted first, because SQL Server's BACKUP ... TO DISK appends
			// to an existing file by default.
			File file = new File(TextUtils.escapeSingleQuote(dir.getAbsolutePath() + File.separator+"jdl_db.bak"));
			if(file.exists()){
				file.delete();
			}
			String sql = "backup database "+dbName+" to disk = '"+TextUtils.escapeSingleQuote(dir.getAbsolutePath()+File.separator+"jdl_db.bak") + "'";
			UpdateUtil.executeUpdate(sql);
			// The upload and emadmin folders under the web root are copied in as subfolders of the
			// backup folder.
			FileUtils.copyDirectoryToDirectory(new File(AppConfig.cachedPrimary+"upload"), new File(TextUtils.escapeSingleQuote(dir.getAbsolutePath())));
			FileUtils.copyDirectoryToDirectory(new File(AppConfig.cachedPrimary+"emadmin"), new File(TextUtils.escapeSingleQuote(dir.getAbsolutePath())));
			// If the root path contains "webapps" after its first character, the text before it is
			// taken as the server folder. For example "C:\srv\webapps\ROOT\" gives
			// "C:\srv\common\lib", copied only when it exists.
			if(AppConfig.cachedPrimary.indexOf("webapps") >0 && new File(AppConfig.cachedPrimary.substring(0,AppConfig.cachedPrimary.indexOf("webapps"))+"common\\lib").exists()){
				FileUtils.copyDirectoryToDirectory(new File(AppConfig.cachedPrimary.substring(0,AppConfig.cachedPrimary.indexOf("webapps"))+"common\\lib"), new File(TextUtils.escapeSingleQuote(dir.getAbsolutePath())));
			}
			
			//建立恢复数据的批处理文件	
			
			String restorefile="恢复数据.bat";
			// The restore script is placed beside the backup it restores.
			String restorepath = dir.getAbsolutePath()+"/"+restorefile;
			File restorefileobj = new File(restorepath);
			
			String fileContent = "";
			
			fileContent += "\r\n @echo off                                                                                                        ";
			fileContent += "\r\n cls                                                                                                              ";
			// With an argument, the script restores from that named subfolder of this backup
			// folder; with none, from the current directory.
			fileContent += "\r\n if \"%1\"==\"\" goto default";
			fileContent += "\r\n set restorepath=" + dir.getAbsolutePath()+"\\%1";
			fileContent += "\r\n goto beigin_restore ";
			fileContent += "\r\n :default";
			fileContent += "\r\n set \"restorepath=%cd%\"";
			fileContent += "\r\n :beigin_restore";
			fileContent += "\r\n @echo _______________________________________________________________                                            ";
			fileContent += "\r\n @echo *  ************** !!! 警告!!! *******************             *                                            ";
			fileContent += "\r\n @echo *                                                             *                                            ";
			fileContent += "\r\n @echo *  该程序将自动从备份恢复\"该管理软件\" 的数据库数据.           *                                          ";
			fileContent += "\r\n @echo *  数据恢复操作将覆盖系统现有的数据库,并且不可恢复.           *                                            ";
			fileContent += "\r\n @echo *  请确认您打算进行数据恢复操作                               *                                            ";
			fileContent += "\r\n @echo *_____________________________________________________________*                                            ";
			fileContent += "\r\n set keyinput=n";
			// Input defaults to n, and only y continues to the restore.
			fileContent += "\r\n set /p keyinput=确定恢复数据请输入“y”,退出请输入“n”: ";
			fileContent += "\r\n if %keyinput%==y goto beigin_check                                                                                  ";
			fileContent += "\r\n goto finished                                                                                                    ";
			fileContent += "\r\n                                                                                                                  ";
			fileContent += "\r\n :beigin_check";
			// The install folder is read from the registry; if that fails, the user is asked until
			// a folder containing "common" is given.
			fileContent += "\r\n for /f \"tokens=1,2,* \" %%i in ('REG QUERY \"HKEY_LOCAL_MACHINE\\SOFTWARE\\lingfei\\jdl\" ^| find /i \"installDir\"') do set \"jdlPath=%%k\"";
			fileContent += "\r\n if defined jdlPath (goto beigin_do) else (goto path_err)";
			fileContent += "\r\n :path_err";
			fileContent += "\r\n set /p jdlPath=还原系统无法找到软件安装路径,请手工输入软件安装路径:";
			fileContent += "\r\n if exist \"%jdlPath%\\common\" (goto beigin_do) else (goto path_err)";
			fileContent += "\r\n                                                                                                                  ";
			fileContent += "\r\n :beigin_do                                                                                                       ";
			fileContent += "\r\n echo 当前软件安装在:[%jdlPath%]目录中,将启动还原程序。。。。                                                                                                               ";
			// The application service is stopped and the database service started before the
			// restore.
			fileContent += "\r\n @net stop JDL                                                                                                   ";
			fileContent += "\r\n @net start MSSQL$JDL";
			fileContent += "\r\n echo 正在执行数据恢复，请稍等。。。。                                                                            ";
			// One osql.exe location is tried first, the other used otherwise; for dbType "msde"
			// both add -S with a named local instance.
			fileContent += "\r\n IF EXIST \"%ProgramFiles%\\Microsoft SQL Server\\90\\Tools\\Binn\\osql.exe\" goto ok90  ";
			if(PreferenceUtil.getPreferenceValue("dbType").equalsIgnoreCase("msde")){
				fileContent += "\r\n @\"%ProgramFiles%\\Microsoft SQL Server\\80\\Tools\\Binn\\osql.exe\" -E -S %COMPUTERNAME%\\JDL -l 600 -Q\"RESTORE DATABASE "+dbName+" FROM DISK ='%restorepath%\\jdl_db.bak'\"    ";
			}else{
				fileContent += "\r\n @\"%ProgramFiles%\\Microsoft SQL Server\\80\\Tools\\Binn\\osql.exe\" -E  -l 600 -Q\"RESTORE DATABASE "+dbName+" FROM DISK ='%restorepath%\\jdl_db.bak'\"    ";
			}
			fileContent += "\r\n goto begin_restore                                                                                                    ";
			fileContent += "\r\n :ok90                                                                                                       ";
			if(PreferenceUtil.getPreferenceValue("dbType").equalsIgnoreCase("msde")){
				fileContent += "\r\n @\"%ProgramFiles%\\Microsoft SQL Server\\90\\Tools\\Binn\\osql.exe\" -E -S %COMPUTERNAME%\\JDL -l 600 -Q\"RESTORE DATABASE "+dbName+" FROM DISK ='%restorepath%\\jdl_db.bak'\"    ";
			}else{
				fileContent += "\r\n @\"%ProgramFiles%\\Microsoft SQL Server\\90\\Tools\\Binn\\osql.exe\" -E  -l 600 -Q\"RESTORE DATABASE "+dbName+" FROM DISK ='%restorepath%\\jdl_db.bak'\"    ";
			}
			fileContent += "\r\n :begin_restore                                                                                                       ";
			fileContent += "\r\n echo 数据恢复完成，正在启动服务程序，请稍等。。。。                                                              ";
			fileContent += "\r\n @net start JDL                                                                                                  ";
			fileContent += "\r\n echo 正在拷贝相关文件，请稍等。。。。                                                                            ";
			fileContent += "\r\n @xcopy %restorepath%\\upload\\. \"%jdlPath%\\webapps\\ROOT\\upload\\.\"   /e/y                          ";
			fileContent += "\r\n @xcopy %restorepath%\\emadmin\\. \"%jdlPath%\\webapps\\ROOT\\emadmin\\.\"   /e/y                          ";
			// Same condition as the lib copy above, so the script copies lib back only when it was
			// backed up.
			if(AppConfig.cachedPrimary.indexOf("webapps") >0 && new File(AppConfig.cachedPrimary.substring(0,AppConfig.cachedPrimary.indexOf("webapps"))+"common\\lib").exists()){
				fileContent += "\r\n @xcopy %restorepath%\\lib\\. \"%jdlPath%\\common\\lib\\.\"   /e/y                          ";
			}
			fileContent += "\r\n                                                                                                                  ";
			fileContent += "\r\n echo  数据备份恢复完成。。。                                                                                     ";
			fileContent += "\r\n :finished                                                                                                        ";
			fileContent += "\r\n pause                                                                                                        ";
			
			// PrintWriter on a raw stream encodes with the platform default charset.
			FileOutputStream fos = new FileOutputStream(restorefileobj);
			PrintWriter w = new PrintWriter(fos);
						
			//写入内容
			w.println(fileContent);
			w.flush();
			w.close();
			fos.flush();
			fos.close();
			// Success is recorded only after every step; any exception leaves a partial folder and
			// the failure text.
			opLog.changeContent = "系统日志：执行数据备份--〉已成功备份在 "+dir.getAbsolutePath()+" 目录下。";
		}catch(Exception e){
			opLog.changeContent = "系统日志：执行数据备份--〉数据备份失败。";
			if(Api.getDebugStatus()) e.printStackTrace();
		}finally{
			try{
				opLog.save();
			}catch(Exception e){
				if(Api.getDebugStatus()) e.printStackTrace();
			}
			
		}
    }
	
	@Override
	public final void run() {
		// Timer runs use whatever backupPath holds at that moment.
		performBackup(backupPath);
	}
}
