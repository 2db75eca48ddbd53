/*
 * Builds rows for the xt_log table recording who acted on which record and what the values were.
 * newLog fills the id, user, time and IP from the LoginUser. logModify compares the log columns of
 * an old and a new form. logNormalStatus and buildLogSql instead list the current values of those
 * columns. save executes the insert, while buildLogSql returns the insert text for the caller to
 * run. Tables without log columns get no entry, and warning results are generated before logging.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

/**
 * 系统操作日志的管理功能 包括：记录增删改等维护类事件的日志信息
 */
public final class OperationLog {
	/**
	 * Holds the generated log row id, written to the id column; the acting user's id goes into
	 * loginName.
	 */
	public String userId;
	public String loginName;
	public String opType;
	public String opTime;
	public String clientIp;
	public String billName;
	public String billId;
	public String detailContent;
	public String changeContent;

	// 记录各表的状态
	private static CaseInsensitiveMap operationCache = new CaseInsensitiveMap();

	private static OperationLog newLog(LoginUser usr) {
		OperationLog log = new OperationLog();
		log.userId = TextUtils.nextSequenceId();
		log.loginName = usr.userId;
		log.opType = "";
		log.opTime = TextUtils.nowDateTime();
		log.clientIp = usr.loginIp;
		log.billName = "";
		log.billId = "";
		log.detailContent = "";
		log.changeContent = "";
		return log;
	}

	public final void save() {
		// Column order must match value order. detailContent and changeContent pass through
		// escapeSingleQuote before insertion.
		String sql = "insert into xt_log (id,uid,opt,datetime,ip,ywb,yw_id,identifier,content) values('" + this.userId + "','" + this.loginName + "','" + this.opType + "','" + this.opTime + "','" + this.clientIp + "','" + this.billName + "','" + this.billId + "','" + TextUtils.escapeSingleQuote(this.detailContent) + "','" + TextUtils.escapeSingleQuote(this.changeContent) + "')";
		UpdateUtil.executeUpdate(sql);
	}

	/**
	 * Returns null when the table is unknown or has no log columns. Otherwise it loads the
	 * "<table>_detailBill" form for the key.
	 */
	public static BillForm findDetailBill(String table, String theKey) {
		TableDefine td = TableMetaHelper.getTableInfo(table);
		if (td == null) {
			return null;
		}
		if (td.logCols == null || td.logCols.length <= 0) {
			return null;
		}
		String titleTable = table + "_detailBill";
		BillForm oldForm = QueryItem.loadBillDefinition(titleTable, theKey);
		return oldForm;
	}

	public static void logOperation(LoginUser usr) {
		OperationLog log = newLog(usr);
		// Writes a row with only the user, time and IP set and operation type "4".
		log.opType = "4";
		log.save();
	}

	public static void logModify(BillForm oldForm, BillForm newForm, String table, String theKey, LoginUser usr) {
		// Warning results are marked before any of the checks below, so they happen even when no
		// log entry is written.
		WarnHelper.markWarnResults(oldForm, newForm, table, theKey);
		if (oldForm == null) {
			return;
		}
		String CR = "\r\n";
		TableDefine td = TableMetaHelper.getTableInfo(table);
		if (td == null) {
			return;
		}
		if (td.logCols == null || td.logCols.length <= 0) {
			return;
		}
		String titleTable = table + "_detailBill";
		if (newForm == null) {
			return;
		}
		OperationLog log = newLog(usr);
		log.opType = "2";
		log.billName = table;
		log.billId = theKey;

		String lastRemark = "";
		String changeRemark = "";

		String nameCol = td.nameCol;
		if (TextUtils.isBlank(nameCol)) {
			nameCol = "";
		}
		// Old and new items are paired by index, so both forms must come from the same definition
		// with the same item order. Example: title "Status", old "A", new "B" append "[Status]A
		// ——> B;" followed by CRLF.
		for (int i = 0; i < newForm.mainArea.items.length; i++) {
			// The item on the table's name column supplies the detail text; if several match, the
			// last one wins.
			if (newForm.mainArea.items[i].tableColName.equalsIgnoreCase(nameCol)) {
				lastRemark = "[" + newForm.mainArea.items[i].itemTitle + "]" + newForm.mainArea.items[i].value;
			}
			if (td.isLogColumn(newForm.mainArea.items[i].tableColName)) {
				String newTxt = newForm.mainArea.items[i].value;
				// Items with an option source are compared by label, not by stored value.
				if (!TextUtils.isBlank(newForm.mainArea.items[i].optionSourceId)) {
					newTxt = OptionSourceService.getOptionLabel(newForm.mainArea.items[i].optionSourceId, newTxt);
				}
				String oldTxt = oldForm.mainArea.items[i].value;
				if (!TextUtils.isBlank(oldForm.mainArea.items[i].optionSourceId)) {
					oldTxt = OptionSourceService.getOptionLabel(oldForm.mainArea.items[i].optionSourceId, oldTxt);
				}
				// The comparison ignores case, so a change only in letter case is not logged.
				if (!oldTxt.equalsIgnoreCase(newTxt)) {
					changeRemark += "[" + newForm.mainArea.items[i].itemTitle + "]" + oldTxt + " ——> " + newTxt + ";" + CR;
				}
			}
		}

		if (!TextUtils.isBlank(lastRemark)) {
			log.detailContent = lastRemark;
		}
		if (!TextUtils.isBlank(changeRemark)) {
			log.changeContent = changeRemark;
		}
		// The row is saved even when no logged column differed; changeContent then stays "".
		log.save();
	}

	public static void logNormalStatus(String table, String theKey, LoginUser usr) {
		// 生成该表的预警信息
		ArrayList<WarnDefine> popuplist = WarnDefineCache.getPopupDefinesByTable(table);
		if (popuplist != null && popuplist.size() != 0) {
			for (int i = 0; i < popuplist.size(); i++) {
				popuplist.get(i).generateWarnResults("1", theKey);
			}
		}

		TableDefine td = TableMetaHelper.getTableInfo(table);
		String CR = "<br>";
		if (td == null) {
			return;
		}
		// The table's status is recorded before the log-column check, so it is set even when no
		// log entry follows.
		operationCache.put(table.trim(), "正常");

		if (td.logCols == null || td.logCols.length <= 0) {
			return;
		}
		String titleTable = table + "_detailBill";
		BillForm oldForm = QueryItem.loadBillDefinition(titleTable, theKey);
		if (oldForm == null) {
			return;
		}
		OperationLog log = newLog(usr);
		log.opType = "1";
		log.billName = table;
		log.billId = theKey;

		String lastRemark = "";
		String changeRemark = "";

		String nameCol = td.nameCol;
		if (TextUtils.isBlank(nameCol)) {
			nameCol = "";
		}
		for (int i = 0; i < oldForm.mainArea.items.length; i++) {
			if (oldForm.mainArea.items[i].tableColName.equalsIgnoreCase(nameCol)) {
				lastRemark = "[" + oldForm.mainArea.items[i].itemTitle + "]" + oldForm.mainArea.items[i].value;
			}
			if (td.isLogColumn(oldForm.mainArea.items[i].tableColName)) {
				String newTxt = oldForm.mainArea.items[i].value;
				if (!TextUtils.isBlank(oldForm.mainArea.items[i].optionSourceId)) {
					newTxt = OptionSourceService.getOptionLabel(oldForm.mainArea.items[i].optionSourceId, newTxt);
				}
				// Every log column is listed with its current value, separated by <br> rather than
				// CRLF.
				changeRemark += "[" + oldForm.mainArea.items[i].itemTitle + "]" + newTxt + ";" + CR;
			}
		}

		if (!TextUtils.isBlank(lastRemark)) {
			log.detailContent = lastRemark;
		}
		if (!TextUtils.isBlank(changeRemark)) {
			log.changeContent = changeRemark;
		}
		log.save();
	}

	/**
	 * Returns the insert statement instead of executing it. It returns "" when the table or record
	 * is not found, or when the table has no log columns.
	 */
	public static String buildLogSql(String table, String theKey, LoginUser usr) {
		String changeRemark = "";
		// 生成该表的预警信息
		ArrayList<WarnDefine> specialList = WarnDefineCache.getSpecialDefinesByTable(table);
		if (specialList != null && specialList.size() != 0) {
			for (int i = 0; i < specialList.size(); i++) {
				// Each special warning definition for the table generates results with "3" before
				// anything else.
				specialList.get(i).generateWarnResults("3", theKey);
			}
		}

		TableDefine td = TableMetaHelper.getTableInfo(table);
		String CR = "<br>";
		if (td == null) {
			return "";
		}

		String titleTable = table + "_detailBill";
		BillForm newForm = QueryItem.loadBillDefinition(titleTable, theKey);
		if (newForm == null) {
			return "";
		}

		// Runs on the loaded form before the log-column check, so it happens even when "" is
		// returned.
		QueryItem.checkParentLevelDeletable(newForm.mainArea);

		if (td.logCols == null || td.logCols.length <= 0) {
			return "";
		}

		OperationLog log = newLog(usr);
		log.opType = "3";
		log.billName = table;
		log.billId = theKey;

		String lastRemark = "";

		String nameCol = td.nameCol;
		if (TextUtils.isBlank(nameCol)) {
			nameCol = "";
		}
		for (int i = 0; i < newForm.mainArea.items.length; i++) {
			if (newForm.mainArea.items[i].tableColName.equalsIgnoreCase(nameCol)) {
				lastRemark = "[" + newForm.mainArea.items[i].itemTitle + "]" + newForm.mainArea.items[i].value;
			}
			if (td.isLogColumn(newForm.mainArea.items[i].tableColName)) {
				String newTxt = newForm.mainArea.items[i].value;
				if (!TextUtils.isBlank(newForm.mainArea.items[i].optionSourceId)) {
					newTxt = OptionSourceService.getOptionLabel(newForm.mainArea.items[i].optionSourceId, newTxt);
				}
				changeRemark += "[" + newForm.mainArea.items[i].itemTitle + "]" + newTxt + ";" + CR;
			}
		}

		if (!TextUtils.isBlank(lastRemark)) {
			log.detailContent = lastRemark;
		}
		if (!TextUtils.isBlank(changeRemark)) {
			log.changeContent = changeRemark;
		}
		// Builds the same statement as save, from the log built here.
		return "insert into xt_log (id,uid,opt,datetime,ip,ywb,yw_id,identifier,content) values('" + log.userId + "','" + log.loginName + "','" + log.opType + "','" + log.opTime + "','" + log.clientIp + "','" + log.billName + "','" + log.billId + "','" + TextUtils.escapeSingleQuote(log.detailContent) + "','" + TextUtils.escapeSingleQuote(log.changeContent) + "')";
	}

}
