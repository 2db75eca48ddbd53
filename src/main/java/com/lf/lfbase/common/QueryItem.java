/*
 * Saves, edits and prints bills (BillForm) built from HTTP request parameters, and serialises
 * simple name/value/label/remark holders. A new bill goes from saveBillFromRequest through
 * submitBill to saveBillRecords: the request is validated, the insert SQL for the main row and for
 * the sub-area rows is assembled, summary updates, trigger SQL and file-index updates are added,
 * and the whole list runs in one UpdateUtil.executeBatch call. deleteAndSaveBill is the edit path:
 * it checks the audit lock, builds the main update with buildBillUpdate, deletes the old sub rows
 * and reinserts the submitted ones in the same batch. Sub-area rows arrive as parameters named
 * _subarea_<areaId>_<name>_<row>, and their count comes from _subarea_<areaId>_maxcount.
 * Validation throws before any statement runs, so a rejected request writes nothing. The methods
 * also change the BillForm they are given (item values, uniqueCondition, keySeeds, keywordSuffix,
 * read-only flags), so callers see those changes.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.NumberFormatUtil;
import com.lf.lfbase.util.TextUtils;
import com.lf.util.chineseMoney;

import java.util.ArrayList;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

public class QueryItem {
	/**
	 * serializeItems writes these four fields in this order; a blank label or remark is written as
	 * the text null.
	 */
	public String name;
	public String value;
	public String label;
	public String remark;

	public QueryItem() {
	}

	/**
	 * 检测组合唯一字段是否重复，并生成关键字后缀
	 * @param sm 单据
	 * @param bai 组合名对应的查询条件
	 * @param ar 组合名
	 * @param wang 组合名对应的字段标题
	 */
	@SneakyThrows
	private static void checkDuplicateKeys(BillForm sm, CaseInsensitiveMap bai, ArrayList ar, CaseInsensitiveMap wang) {
		// With no combination groups the query loop is skipped, but the keyword suffix below is
		// still computed.
		if((ar == null) || (ar.size() == 0)) {
			
		} else {
			// Each group name in ar maps in bai to its member conditions joined with and, so one
			// count query per group finds any existing row that repeats every member value at
			// once.
			for(int i = 0; i < ar.size(); i++) {
				String pa = (String) ar.get(i);
				String dou = (String) bai.get(pa);
				// This is the insert path, so the count does not exclude the current key;
				// checkDuplicateCombos is the variant that excludes it on edit.
				String[] cha = QueryUtil.query("select count(*) from " + sm.mainArea.tableName + " where " + dou);
				if(TextUtils.parseIntSafe(cha[0]) > 0) {
					// wang holds the titles of the group's members joined with " ,", so the
					// message names every field of the combination.
					throw new Exception((String) wang.get(pa) + " 不允许同时重复！");
				}
			}
		}

		// The suffix is written only when both arrays exist and are non-empty; otherwise
		// keywordSuffix keeps whatever it held before.
		if((sm.keywordSuffix != null) &&
			(sm.keywordSuffix.length > 0) &&
			(sm.keySeeds != null) &&
			(sm.keySeeds.length > 0)) {
		
			// The suffix starts with a comma and the current millisecond time, which has 13 digits
			// today.
			sm.keywordSuffix[0] = "," + String.valueOf(System.currentTimeMillis());
			 
			// keySeeds[0] was set earlier by saveBillRecords to the doubled seed digits. For
			// example, a seed of 1356 gives 1356 % 64 = 12, so the remainder always has one or two
			// digits.
			String ri = String.valueOf(TextUtils.parseIntSafe(sm.keySeeds[0]) % 64);

			// The remainder is padded to two characters, so the whole suffix is "," plus 13 digits
			// plus "," plus 2 digits, 17 characters. buildBillUpdate keeps exactly this tail of
			// the stored keyword.
			ri = "," + TextUtils.zeroString('0', 2 - ri.length()) + ri;
			sm.keywordSuffix[0] = sm.keywordSuffix[0] + ri;
		}
	}

	/**
	 * 是否启用关键字
	 * @param ge 表名
	 * @return
	 */
	private static boolean isEnabled(String ge) {
		// True only when the table has metadata and its autoKeyword flag is exactly "1"; in that
		// case the insert and update paths write an autokeyword column.
		TableDefine sh = TableMetaHelper.getTableInfo(ge);
		if ((sh != null) && (sh.autoKeyword.equals("1")))
			return true;
		else
			return false;
	}

	/**
	 * 得到id值
	 * @param array
	 * @param sk 表名
	 * @return
	 */
	@SneakyThrows
	public static String resolveValue(HttpServletRequest array, String sk) {
		// Stays null when no branch applies; submitBill and buildSubareaInsert then fall back to
		// TextUtils.nextSequenceId.
		String ud = null;
		// Looked up before the branches, but used only in the last branch to see whether the table
		// takes its id from the request.
		TableDefine yi = TableMetaHelper.getTableInfo(sk);
		// Option groups get the smallest free three-digit code. For example, if codes 100, 101 and
		// 103 exist, the loop returns 102.
		if ( sk.equalsIgnoreCase("xt_option_group") ) {
			String ze = "select id from xt_option_code where len(id)=3 ";
			String u = "";
			String[] da = QueryUtil.query(ze);
			ArrayList xuan = new ArrayList();
			for (int i=0; i<da.length; i++) {
				u = da[i].trim();
				xuan.add(u);
			}
			boolean ld = false;
			// Codes 100 to 999 give 900 candidates. ArrayList.contains compares the trimmed query
			// results exactly, so the values must match in case and padding.
			for (int i = 100; i <= 999; i++) {
				u = Integer.toString(i);
				if (! xuan.contains(u)) {
					ud = u;
					ld = true;
					break;
				}
			}
			// Every three-digit code is already used, so no group can be created.
			if (ld==false) {
				throw new Exception("代码类型资源已使用完，请联系系统管理人员1");
			}
		} else if ( sk.equalsIgnoreCase("xt_tables")) {
			// A table definition is keyed by the submitted table name itself.
			ud = array.getParameter("table_name");
		} else if ( sk.equalsIgnoreCase("xt_tables_define")) {
			ud = SequenceGenerator.nextSequence("xt_tables_define");
		} else if ( sk.equalsIgnoreCase("xt_bm")
				||(yi.getIdSource()!=null) ) {
			// xt_bm, and any table whose metadata has an id source, take the key from the request
			// parameter id.
			ud = array.getParameter("id");
		}
		return ud;
	}

	/**
	 * 保存数据
	 * @param request
	 * @return
	 */
	public static String saveBillFromRequest (HttpServletRequest request) {
		// The bill definition is resolved per user from the _control_bill_id_ parameter, and
		// BusinessControlValidator runs before any id is drawn or SQL is built.
		String billName = request.getParameter("_control_bill_id_");
		BillForm master = FunctionAccessCache.getPageForUser(billName, request);
		BusinessControlValidator.validate(master, request);
		return submitBill(master, request);
	}

	/**
	 * 保存数据
	 * @param fu 单据
	 * @param array 请求
	 * @param dou 主键
	 * @return 回传项的值
	 */
	@SneakyThrows
	public static String saveBillRecords(BillForm fu,
			HttpServletRequest array, String dou) {
		// The return value. It is set only when back_item_value names the primary key (then the
		// new key) or a plain main item (then that item's submitted value); otherwise it stays
		// null.
		String ri = null;

		// A czbm parameter equal to the main table marks the save as a reversing (red) bill.
		// Columns flagged autoKeyword "1" in the column metadata must then be zero or negative.
		String zi = array.getParameter("czbm");
		if ( !TextUtils.isBlank(zi) && (zi.equalsIgnoreCase(fu.mainArea.tableName) ) ) {
			SubBillArea gou = fu.mainArea;
			TableDefine sh = TableMetaHelper.getTableInfo(gou.tableName);
			for(int i=0;i<sh.columns.size();i++) {
				TableDefine2 rext = (TableDefine2)sh.columns.get(i);
				if(rext.autoKeyword.equalsIgnoreCase("1")) {
					// Because parseDoubleSafe is used, a value such as 12.5 throws, while -12.5
					// passes.
					double zhong = TextUtils.parseDoubleSafe( array.getParameter(rext.columnName) );
					if(zhong > 0) {

						// The developer hint is printed only in debug mode, just before the
						// user-facing exception.
						if(Api.getDebugStatus()) {
							System.out.println("开发提示:" + sh.displayName + "的" + rext.displayName + "为合计项!");
						}

						throw new Exception("在回冲的红字单据中，" + sh.displayName + "的" + rext.displayName + "不允许大于0；");
					}
				}
			}

			// The same sign rule is applied to every row of every sub area.
			for(int i=0;i<fu.subAreas.length;i++) {
				checkSubareaNoPositive(fu.subAreas[i], array);
			}
		}

		// The reference checks and the level-code check run before any SQL text is built, so a
		// rejected value stops the save early.
		checkForeignValues(fu.mainArea, array);
		checkLevelCode( fu.mainArea, array);

		for(int i = 0; i < fu.subAreas.length; i++) {
			checkSubareaReferenceData(fu.subAreas[i], array);
		}

		// The statement list for the batch. It is filled in this order: sub-area inserts, main
		// insert, summary updates, trigger SQL, file-index updates, then the reversal flag update.
		ArrayList ming = new ArrayList();

		// ming_1 collects column names and ming_2 the matching SQL values, each ending with a
		// comma. ming_3 collects the keyword text. The column and value lists must stay in the
		// same order.
		String ming_1 = "";
		String ming_2 = ""; 

		String seed = dou;
		// A key that is not a non-zero number, or is shorter than 13 characters, is replaced by a
		// fresh sequence id for the seed only. This keeps substring(5, 8) in range.
		if ((TextUtils.parseDoubleSafe(seed)==0) || (seed.length() < 13)) {
			seed = TextUtils.nextSequenceId();
		}

		// Characters 5 to 7 of the seed are doubled. For example, a seed of 1234567890123 gives
		// "678", and 678 << 1 = 1356.
		String gou = String.valueOf(TextUtils.parseIntSafe(seed.substring(5, 8)) << 1);

		// spareArgs is a static array, so it holds the values of the latest call in any thread.
		PermissionChecker.spareArgs[0] = dou;
		PermissionChecker.spareArgs[1] = gou;
		PermissionChecker.checkCipherKey(gou);

		String a = null;

		CaseInsensitiveMap bai = new CaseInsensitiveMap();
		CaseInsensitiveMap wang = new CaseInsensitiveMap();
		ArrayList ar = new ArrayList();

		// Cleared so that a condition left by an earlier use of the same form does not leak into
		// this save.
		fu.mainArea.uniqueCondition = "";

		ArrayList yi = new ArrayList();
		boolean yang = isEnabled(fu.mainArea.tableName);
		String ming_3 = "";

		for(int i = 0; i < fu.mainArea.items.length; i++) {
			// The seed is stored once, on the first item, before checkDuplicateKeys reads it to
			// build the keyword suffix.
			if(i == 0) {
				if (fu.keySeeds.length > 0) {
					fu.keySeeds[0] = gou;
				}
			}

			// This depends only on the request, so it gives the same result on every pass of the
			// loop.
			if ((array.getParameter("back_item_value") != null) &&
				array.getParameter("back_item_value").equalsIgnoreCase(fu.mainArea.pkColumnName)) {
				ri = dou;
			}

			// Skipped: the autokeyword column (except for xt_tables, which saves it as a normal
			// field), items without a column, and the primary key, which is appended last with the
			// new key.
			if(((fu.mainArea.tableName.equalsIgnoreCase("xt_tables")==false)&&(fu.mainArea.items[i].tableColName.equalsIgnoreCase("autokeyword") == true)) ||
					(TextUtils.isBlank(fu.mainArea.items[i].tableColName) == true) ||
					(fu.mainArea.items[i].tableColName.equalsIgnoreCase(fu.mainArea.pkColumnName) == true)) {
			} else {
				// Item types 031 and 032 take several values. All submitted values are joined with
				// "," into the item value, or "" when none came.
				if(fu.mainArea.items[i].itemType.equalsIgnoreCase("031") || 
						fu.mainArea.items[i].itemType.equalsIgnoreCase("032")) {
					ming_1 = ming_1 + fu.mainArea.items[i].tableColName + ",";
					
					String[] hui = array.getParameterValues(fu.mainArea.items[i].itemName);
					if ( (hui != null) && (hui.length > 0) ) {
						fu.mainArea.items[i].value = TextUtils.joinWithSeparator(hui, ",");
					} else {
						fu.mainArea.items[i].value = "";
					}
					// The keyword text and the SQL value use the trailing-comma join, not the
					// plain join stored in the item.
					String ta = TextUtils.joinWithTrailingComma(hui, ",");
					ming_3 = ming_3 + fu.mainArea.items[i].resolveSourceValue(ta);
					ming_2 = ming_2 + fu.mainArea.items[i].formatSqlValueNullable(ta);
				} else if(fu.mainArea.items[i].itemType.equalsIgnoreCase("131")) {
					ming_1 = ming_1 + fu.mainArea.items[i].tableColName + ",";
					String niu = array.getParameter(fu.mainArea.items[i].itemName);
					String ji = array.getParameter(fu.mainArea.items[i].itemName + "_time");
					if (! TextUtils.isBlank(niu) ) {
						if ( ! TextUtils.isBlank(ji)) {
							niu = niu + " " + ji;
						}
					} else {
						niu = "";
					}
					ming_2 = ming_2 + fu.mainArea.items[i].formatSqlValueNullable(niu);
				} else if(fu.mainArea.items[i].itemType.equalsIgnoreCase("051")) {
					ming_1 = ming_1 + fu.mainArea.items[i].tableColName + ",";

					// Type 051 reads its value through the item's own readRequestValue rather than
					// a single parameter.
					String lin = fu.mainArea.items[i].readRequestValue(array);

					fu.mainArea.items[i].value = lin;
					ming_3 = ming_3 + fu.mainArea.items[i].resolveSourceValue(lin);
					ming_2 = ming_2 + fu.mainArea.items[i].formatSqlValueNullable(lin);
				} else if(fu.mainArea.items[i].itemType.equalsIgnoreCase("010")) {
					//单据号字段在后面生成
				} else if(fu.mainArea.items[i].itemType.equalsIgnoreCase("080")) {
					ming_1 = ming_1 + fu.mainArea.items[i].tableColName + ",";
					String ta = array.getParameter(fu.mainArea.items[i].itemName + "_old_file"); //返回表单出错时过滤文件系统

					if( ! TextUtils.isBlank(ta) ) {
						yi.add("update  xt_file_index set status = '1' where id ='" + ta + "'");
					}

					fu.mainArea.items[i].value = ta;
					ming_2 = ming_2 + fu.mainArea.items[i].formatSqlValueNullable(ta);
				} else {
					ming_1 = ming_1 + fu.mainArea.items[i].tableColName + ",";

					String ta = array.getParameter(fu.mainArea.items[i].itemName);

					if ((array.getParameter("back_item_value") != null) &&
							array.getParameter("back_item_value").equalsIgnoreCase(fu.mainArea.items[i].itemName)) {
							ri = ta;
					}

					fu.mainArea.items[i].value = ta;

					ming_3 = ming_3 + fu.mainArea.items[i].resolveSourceValue(ta);
					ming_3 = ming_3 + fu.mainArea.buildSelectedValue(fu.mainArea.items[i].itemName, ta);
					// The formatted value ends with a comma, as the values list expects. wu drops
					// that comma to form a condition. For example, if zuo is 'A01', for column
					// code wu is code='A01' and code<>''.
					String zuo = fu.mainArea.items[i].formatSqlValueNullable(ta);
					ming_2 = ming_2 + zuo;
					String wu = fu.mainArea.items[i].tableColName + "=" + zuo.substring(0, zuo.length()-1) + " and " + fu.mainArea.items[i].tableColName + "<>''" + " ";
					// Uniqueness flag "1" is checked against existing rows only for data types
					// other than 02 and 03, and only when a value was submitted.
					if (fu.mainArea.items[i].uniqueFlag.equalsIgnoreCase("1")) {
						if(fu.mainArea.items[i].dataType.trim().equalsIgnoreCase("02") ||
							fu.mainArea.items[i].dataType.trim().equalsIgnoreCase("03")) {

						} else {
							// uniqueCondition keeps only the condition of the last unique item
							// processed.
							fu.mainArea.uniqueCondition = wu;
							if (! TextUtils.isBlank(array.getParameter(fu.mainArea.items[i].itemName)) ) {
								String bo = "select count(*) from " + fu.mainArea.tableName + " where " + fu.mainArea.uniqueCondition;
								boolean mian = (! TextUtils.isBlank(fu.mainArea.uniqueCondition)) && TextUtils.parseIntSafe(QueryUtil.query(bo)[0]) > 0;
								if ( mian == true ) {
									throw new Exception(fu.mainArea.items[i].itemTitle + " 不允许重复！ ");
								}
							}
						}
					}

					// defaultValue is read here as a comma list of combination group names. For
					// example, items code and name both listing g1 give bai g1 = "<code cond> and
					// <name cond>" and wang g1 = "Code ,Name".
					if (! TextUtils.isBlank(fu.mainArea.items[i].defaultValue) ) {
						String[] da = TextUtils.splitTrimmed(fu.mainArea.items[i].defaultValue, ",");
						for(int j = 0; j < da.length; j++) {
							if (ar.contains(da[j])) {
								a = (String) bai.get(da[j]);
								a = a + " and " + wu;
								bai.put(da[j], a);
								a = (String) wang.get(da[j]);
								a = a + " ," + fu.mainArea.items[i].itemTitle;
								wang.put(da[j], a);
							} else {
								bai.put(da[j], wu);
								wang.put(da[j], fu.mainArea.items[i].itemTitle);
								ar.add(da[j]);
							}
						}
					}
				}
			}
		}

		// Run after the loop so that each group holds the conditions of all its members.
		checkDuplicateKeys(fu, bai, ar, wang);

		LoginUser user = new LoginUser();
		String su = "";
		String gou_1 = "";

		// The user record is read from the userInfo session attribute. Its allowedIp field is used
		// as the numbering organisation when an item names none.
		user.loadFrom( (String[]) array.getSession().getAttribute("userInfo") );
		su = user.allowedIp;

		for(int i = 0; i < fu.mainArea.items.length; i++) {
			BillAreaItem zuo = fu.mainArea.items[i];
			// Bill-number items (010) are numbered in the database. Each one adds a T-SQL DECLARE
			// and an exec of getComplexDJH writing @djh, and @djh is used as the column value.
			if (zuo.itemType.equalsIgnoreCase("010")) {
				String ta;
				if (TextUtils.isBlank(zuo.numberingOrgId)) {
					ta = su;
				} else {
					ta = array.getParameter(zuo.numberingOrgId);
				}
				// The monitor field value defaults to "" when its parameter is absent.
				String ta_1 = TextUtils.nullToEmpty(array.getParameter(zuo.numberingMonitorField));

				String san = fu.mainArea.tableName + "." + zuo.tableColName;
				gou_1 = gou_1 + "DECLARE @djh VARCHAR(8000) ";
				gou_1 = gou_1 + "exec getComplexDJH  '" + zuo.itemNoSourceId + "','" + ta + "','"+ ta_1 +"' ,'" + san + "',@djh output ";

				ming_1 = ming_1 + zuo.tableColName + ",";
				ming_2 = ming_2 + "@djh,";
			}
		}

		// The sub-area rows add their keyword text before the length cap, so the cap covers main
		// and sub text together.
		for(int i = 0; i < fu.subAreas.length; i++) {
			int qian = TextUtils.parseIntSafe(array.getParameter("_subarea_" + fu.subAreas[i].areaId+ "_" + "maxcount"));
			for(int j = 0; j < qian; j++) {
				if(isSubareaRowEmpty(array, fu.subAreas[i],j)==false) {
					ming_3 = ming_3 + buildSubareaValues(array, fu.subAreas[i],j);
				}
			}
		}

		// Text over 1470 characters is cut to 1460, which leaves room for the 17-character suffix
		// within 1500.
		if (ming_3.length() > 1470) {
			ming_3 = ming_3.substring(0, 1460);
		}

		if (fu.keywordSuffix.length > 0) {
			ming_3 = ming_3 + fu.keywordSuffix[0];
		}

		// The autokeyword column is written only when the table enables it, with single quotes
		// escaped.
		if(yang) {
			ming_1 = ming_1 + "autokeyword" + ",";
			if (TextUtils.isBlank(ming_3)) {
				ming_3 = "";
			}

			ming_2 = ming_2 + "'" + TextUtils.escapeSingleQuote(ming_3) + "'" + ",";
		}

		// The primary key always ends the column list. Its quoted value is appended to the values
		// list in the same position, then both trailing commas are removed.
		ming_1 = ming_1 + fu.mainArea.pkColumnName + ",";
		ming_1 = ming_1.trim();
		if (ming_1.endsWith(",")) {
			ming_1 = ming_1.substring(0, ming_1.length()-1);
		}
		ming_2 = ming_2 + "'" + dou + "',";
		ming_2 = ming_2.trim();
		if (ming_2.endsWith(",")) {
			ming_2 = ming_2.substring(0, ming_2.length()-1);
		}

		String lin = "insert into " + fu.mainArea.tableName + " (" + ming_1 + ")   values (" + ming_2 + ")";
		// The DECLARE and exec text is placed before the insert in the same statement, so @djh is
		// assigned before the insert reads it.
		if ( ! TextUtils.isBlank(gou_1) ) {
			lin = gou_1 + lin;
		}

		for(int i = 0; i < fu.subAreas.length; i++) {
			String yang_1 = "";
			// The voucher sub area needs the debit and credit account lists, which
			// buildSubareaInsert uses to fill dfkm.
			if(fu.subAreas[i].areaId.equalsIgnoreCase("sub_cw_jzpz_cw_jzpz_sub")) {
				//借方科目&&&贷方科目
				yang_1 = buildJzpzKeys(array);
			}
			// Rows run from 0 to maxcount minus 1; a missing or non-numeric count is treated by
			// parseIntSafe as no rows. Blank rows are skipped.
			int qian = TextUtils.parseIntSafe(array.getParameter("_subarea_" + fu.subAreas[i].areaId+ "_" + "maxcount"));
			for(int j = 0; j < qian; j++) {
				if(isSubareaRowEmpty(array, fu.subAreas[i],j)==false) {
					ming.add(buildSubareaInsert(array, fu.subAreas[i],j,dou,yang_1));
				}
			}

			// Runs after the insert strings are built but before the batch runs, so a duplicate
			// throws before anything is written.
			checkSubareaDuplicates(array, fu.subAreas[i],qian,dou);
		}

		// The main insert is queued after the sub-area inserts.
		ming.add(lin);

		// The summary updates must come after the main insert, because they target the main row by
		// its new key.
		for(int i = 0; i < fu.subAreas.length; i++) {
			String ming_5 = buildUpdateStatement(array, fu.subAreas[i],dou,fu.mainArea.tableName);
			if( TextUtils.isBlank(ming_5) ) {

			} else {
				ming.add(ming_5);
			}
		}

		String dan = "";
		String qiang = "";
		// Trigger resolution with mode "0" for a new bill. z[0] is extra SQL, and z[1] and z[2]
		// name a related bill and its key, for logging.
		String[]  z= TriggerCache.resolveTriggers(fu.mainArea.tableName, "0",dou,fu,array);
		if ( ! TextUtils.isBlank(z[0]) ) {
			ming.add(z[0]);
		}

		dan = z[1];
		qiang = z[2];
		// The related bill is loaded before the batch so that logModify can compare its state
		// before and after.
		BillForm shang = new BillForm();
		if ( ! TextUtils.isBlank(dan) ) {
			if ( ! TextUtils.isBlank(qiang) ) {
				shang = loadBillDefinition(dan + "_detailBill",qiang);
			}
		}

		if (yi.size() > 0) {
			for(int i = 0; i < yi.size(); i++) {
				ming.add( yi.get(i) );
			}
		}

		String lingtou = array.getParameter("czbm");
		String lingbai = array.getParameter("czhxzd");
		String lingjun = array.getParameter("cz_id");

		// On a reversal, the source row named by czbm and cz_id gets the field named by czhxzd set
		// to '1'. This is skipped when czhxzd is blank or "0".
		if ( TextUtils.isBlank(lingbai) == false) {
			if ( ! lingbai.equalsIgnoreCase("0") ) {
				if ( TextUtils.isBlank(lingtou) == false ) {
					if ( TextUtils.isBlank(lingjun) == false ) {
						ming.add("update " + lingtou
							+ " set " + lingbai
							+ " = '1' where id ='" + lingjun + "'");
					}
				}
			}
		}

		String[] fang = new String[ming.size()];
		ming.toArray(fang);
		// Every queued statement goes to the database in one executeBatch call. Any exception
		// thrown earlier leaves the list unexecuted.
		UpdateUtil.executeBatch(fang);
		if ( ! TextUtils.isBlank(dan) ) {
			if ( ! TextUtils.isBlank(qiang) ) {
				String hui_1 = dan + "_detailBill";
				BillForm gou_2 = loadBillDefinition(hui_1,qiang);
				// The related bill is reloaded after the batch and logged against the snapshot
				// taken before it.
				OperationLog.logModify( shang,
								gou_2,
								dan,
								qiang,
								user);
			}
		}

		return ri;
	}

	/**
	 * 新增单据
	 * @param fu
	 * @param request
	 * @return 主键，或回传项的值
	 */
	public static String submitBill(BillForm fu, HttpServletRequest request) {
		// The key comes from resolveValue for special tables or request-supplied ids, otherwise
		// from a new sequence id.
		String dou = resolveValue(request, fu.mainArea.tableName);
		if (TextUtils.isBlank(dou)) {
			dou = TextUtils.nextSequenceId();
		}

		String shang = saveBillRecords(fu,request,dou);
		
		// The table cache is refreshed and the new-record log is written only after
		// saveBillRecords returns without throwing.
		ViewCacheManager.refreshTableCache( fu.mainArea.tableName );

		LoginUser ci = new LoginUser();
		ci.loadFrom( (String[]) request.getSession().getAttribute("userInfo") );
		String gou = fu.mainArea.tableName;
		OperationLog.logNormalStatus(gou,dou,ci);

		// When back_item_value is present, the caller gets the value of the named item, which can
		// be null if no item matched; otherwise it gets the primary key.
		if (request.getParameter("back_item_value") != null) {
			return shang;
		} else {
			return dou;
		}
	}

	/**
	 * 红字单据中合计项不允许为正数
	 * @param master
	 * @param request2
	 */
	@SneakyThrows
	private static void checkSubareaNoPositive(SubBillArea master, HttpServletRequest request2) {
		// Sub-area rule for reversing bills: flagged columns must not be positive in any row. A
		// missing or zero row count skips the check.
		int ge = 0;
			ge = TextUtils.parseIntSafe(request2.getParameter("_subarea_" + master.areaId+ "_" + "maxcount"));
			if(ge<=0) {
				//不校验
				return;
			}

			TableDefine sh = TableMetaHelper.getTableInfo(master.tableName);
			for(int i=0;i<sh.columns.size();i++) {
				TableDefine2 rext = (TableDefine2)sh.columns.get(i);
				if(rext.autoKeyword.equalsIgnoreCase("1")) {
					String gui = rext.columnName;
					for(int j=0;j<ge;j++) {
						String dou = request2.getParameter("_subarea_" + master.areaId+ "_" + gui + "_" + Integer.toString(j)); 
						if(TextUtils.isBlank(dou)) {

						} else {
							// Unlike the main-area check, this uses Double.parseDouble, so
							// non-numeric text throws NumberFormatException instead of passing.
							double en = Double.parseDouble(dou);
							if(en>0) {
								if(Api.getDebugStatus()) {
									System.out.println("开发提示:" + sh.displayName + "的" + rext.displayName + "为合计项!");
								}
								throw new Exception("在回冲的红字单据中，" + sh.displayName + "的" + rext.displayName + "不允许大于0；" );	
							}
						}
					}// for j
				}// if 1

			}
	}

	/**
	 * 检测子表数据引用是否合法
	 * @param cha
	 * @param em
	 */
	@SneakyThrows
	private static void checkSubareaReferenceData(SubBillArea cha,
			HttpServletRequest em) {
		// Checks that popup-referenced key values in every sub row still exist in the popup
		// source. It runs only for items that have a popup source, popup controls, a text field
		// and a key field.
		String[] da = new String[0];

		ArrayList fa = new ArrayList();
		ArrayList ming = new ArrayList();
		int qian = 0;
			qian = TextUtils.parseIntSafe(em.getParameter("_subarea_" + cha.areaId+ "_" + "maxcount"));
			if(qian<=0) {
				//不校验
				return;
			}

			for(int i = 0; i < cha.items.length; i++) {
				if(TextUtils.isBlank(cha.items[i].popupSourceId) == false) {
					if(cha.items[i].popCtrls == null) {

					} else {
						if (cha.items[i].popCtrls.length > 0) {
							if(TextUtils.isBlank(cha.items[i].popupTextField)) {
							
							} else {
								if(TextUtils.isBlank(cha.items[i].popupKeyField)) {

								} else {
									String zhong = cha.items[i].popupKeyField;
									String ming_1 = cha.items[i].popupTextField;
									String  dan = "";
									// The key field's position in popupValueItemIds selects the
									// matching entry of popupValueIndexs. For example, ids "a,b"
									// with indexes "x,y" and key field "b" give "y".
									String[] ming_2 = TextUtils.splitTrimmed(cha.items[i].popupValueItemIds, ",");
									String[] an =     TextUtils.splitTrimmed(cha.items[i].popupValueIndexs, ",");
									for(int j = 0 ; j<ming_2.length;j++) {
										if(ming_2[j].equalsIgnoreCase(zhong)) {
											dan = an[j];
											break;
										}
									}
									// The key field must be one of the fields the popup fills in,
									// or no column can be matched.
									if (TextUtils.isBlank(dan) ) {
										throw new Exception("系统定义错误，弹出检查字段必须是弹出带入字段！");
									}

									String hou = "";
									String ge = "";
									// Only controls whose source area is main add filters, each as
									// and column='<main parameter>'. A filter column containing
									// "ck" adds an extra hint to the error message.
									for(int j = 0; j < cha.items[i].popCtrls.length; j++) {
										if(cha.items[i].popCtrls[j].popCtrlFromAreaType.equalsIgnoreCase("main")) {
											ge = ge + "and " + cha.items[i].popCtrls[j].filterColumn + "='" + em.getParameter(cha.items[i].popCtrls[j].sourceField) + "' ";
										}
										if(cha.items[i].popCtrls[j].filterColumn.toLowerCase().indexOf("ck")>=0) {
											hou = "可能是仓库中，不能存放此类货品，请设置仓库货品勾选，或到仓库设查询中修改仓库存货分类！";
										}
									}
									// With no main-area filter the item's rows are not checked.
									if (TextUtils.isBlank(ge) == false) {
										String jia = "";
										// jia takes the title of the text-field item for the error
										// message.
										for(int j=0;j<cha.items.length;j++) {
											if(cha.items[j].itemName.equalsIgnoreCase(ming_1)) {
												jia = cha.items[j].itemTitle;
												break;
											}
										}
										//检测引用是否有效
										ming.clear();
										fa.clear();
										String wu = "";
										// Distinct non-blank keys are gathered in row order, each
										// with its row's display text kept at the same index in
										// fa. For example, rows with keys K1, K2, K1 give ming
										// [K1, K2].
										for(int j = 0; j < qian; j++) {
											String song = em.getParameter("_subarea_" + cha.areaId+ "_" + zhong + "_" + Integer.toString(j));
											// The duplicate test searches for the quoted key in
											// the text collected so far.
											if ((TextUtils.isBlank(song) == false) && 
												(wu.indexOf("'" + song  + "'") < 0)) {
												wu = wu + "," + "'" + song + "'";
												ming.add( song );
												song = em.getParameter("_subarea_" + cha.areaId+ "_" + ming_1 + "_" + Integer.toString(j));
												if (TextUtils.isBlank(song)) {
													song = "";
												}
												fa.add( song );
											} 
										}
										String sql = dan + " in (" + (TextUtils.isBlank(wu) ? "'$%$#%#%$^#$##%#%^$#%$%#%$'" : wu.substring(1)) + ")" + ge;
										PopupConfig p = PopupHelper.getPopup( cha.items[i].popupSourceId, em);
										// queryDistinct returns the distinct matching keys, so
										// equal counts mean every submitted key was found.
										da = p.queryDistinct(dan,sql,em);

										if (da.length==ming.size()) {
											//查询到的条数相同，说明全部有效
											return;
										}
										// Otherwise the display text of each key missing from the
										// result is listed in the message.
										wu = "";
										for(int k=0;k<ming.size();k++) {
											boolean bool_1 = false;
											for(int m=0;m<da.length;m++) {
												if(da[m].equalsIgnoreCase((String)ming.get(k))) {
													bool_1 = true;
													break;
												}
											}
											if(bool_1) { 
												
											} else {
												wu = wu + (String)fa.get(k) + ",";
											}
										}// for k
										wu = wu.substring(0, (wu.length()-1));
										throw new Exception("下面的数据不合法：" + jia + " 为 " + wu + ";" + "   请重新选择输入！" + hou);
									} else {
										//记录中没有引用，无需验证
									}//if is ref
								}//id is blank
							}// is pop
						}// ref length
					}// is ref
				}// has pop
			}
	}

	/**
	 * 有下级的层次码项目不允许直接删除
	 * @param shen
	 */
	@SneakyThrows
	public static void checkParentLevelDeletable(SubBillArea shen) {
		// Only the first item with a format source is checked; the break after a passing check
		// stops the loop.
		for(int shenhao = 0; shenhao < shen.items.length; shenhao++) {
			if (TextUtils.isBlank(shen.items[shenhao].formatSourceId)) {
				continue;
			}
			BillAreaOption jieshao = OptionSourceService.getSource( shen.items[shenhao].formatSourceId);
			// The format source must exist and be of option type "2", or the column definition is
			// rejected.
			if ( ( jieshao==null)||( jieshao.optionType.equalsIgnoreCase("2")==false )) {
				throw new Exception(shen.items[shenhao].itemTitle + "列上定义的层次码源不正确,或者不是层次码，请联系系统管理人员！"); 
			}
			String nan = shen.items[shenhao].value;
			// A child is any key that starts with this value and is longer. For example, for "01"
			// a stored "0101" counts.
			String[] bei = QueryUtil.query("select count(*) from  " + jieshao.tableName + " where  " + jieshao.keyColumn + " like '" + nan + "%' and len(" + jieshao.keyColumn + ")>" + nan.length());
			//如果有子种类数据，则不允许直接删除
			if(TextUtils.parseIntSafe(bei[0]) > 0) {
				throw new Exception(" 中间项目不允许直接删除，请先删除其子项目！ " );
			} else {
				break;
			}
		}
	} 
	
	/**
	 * 层次码
	 * @param master
	 * @param request
	 */
	@SneakyThrows
	private static void checkLevelCode( SubBillArea master, HttpServletRequest request) {
		// Validates the first item that has a format source, on the insert path. The loop breaks
		// after it whether or not validation ran.
		String dong = null;
		String jing = null;
			for(int i = 0; i < master.items.length; i++) {
				if(TextUtils.isBlank(master.items[i].formatSourceId)) {
					continue;	
				} 
				BillAreaOption child = OptionSourceService.getSource( master.items[i].formatSourceId);
				if((child==null) || ( child.optionType.equalsIgnoreCase("2")==false ) ) {
					throw new Exception(master.items[i].itemTitle + "列上定义的层次码源不正确,或者不是层次码，请联系系统管理人员！"); 
				}
				//是否校验
				if( child.extraInfo.equalsIgnoreCase("1") == false ) {
					// Validation runs unless the source's extraInfo is "1"; the code itself must
					// be present.
					dong = request.getParameter(master.items[i].itemName);
					if (TextUtils.isBlank(dong) ) {
						throw new Exception(master.items[i].itemTitle + " 是层次码字段，不允许为空！ ");
					}
					//上级编码的长度
					int total = 0;
					int j = 0;
					// This walks the segment lengths until the running total plus the next segment
					// equals the code length, so total ends up as the parent's length. With
					// segments 2,2,2, the code "0102" stops at total 2, so the parent is "01".
					for (; j < child.segmentLengths.length && total + TextUtils.parseIntSafe(child.segmentLengths[j]) != dong.length(); total = total + TextUtils.parseIntSafe(child.segmentLengths[j]), j++) {
						// A length between segment boundaries throws. With segments 2,2,2, the
						// code "010" reaches 4 > 3. Reaching the last segment without a match
						// throws too.
						if ( (j==(child.segmentLengths.length-1)) || ( (total + TextUtils.parseIntSafe(child.segmentLengths[j])) > dong.length() ) ) {
							throw new Exception("层次码不符合其模板要求，其模板是：" + TextUtils.joinWithSeparator(child.segmentLengths,",")); 
						}
					}
					// A top-level code, such as "01" with a first segment of 2, gives an empty
					// parent, and the parent checks below are skipped.
					String pia = dong.substring(0, total );
					// A non-empty label from lookupLabel means the parent is already in use, so no
					// child may be added under it.
					jing = child.lookupLabel(pia, false);
					if(jing.length() > 0) {
						throw new Exception("该项目已经被名称为 [" + jing + "] 的表单做为末级项目使用，不允许在该项目下添加下级。");
					}
					String[] bei = new String[0];
					if (TextUtils.isBlank(pia)) {

					} else {
						// The parent code must already exist in the source table.
						bei = QueryUtil.query("select count(*) from  " + child.tableName + " where  " + child.keyColumn + " = '" + pia + "'");
						//父项目是否存在
						if(TextUtils.parseIntSafe(bei[0]) > 0) {

						} else {
							throw new Exception(" 层次码的父亲项目不存在，请先登记其父亲项目[" + pia + "]！ ");
						}
					}

					// The name is read from the request parameter named after the source's value
					// column and must not be blank.
					String wang = request.getParameter(child.valueColumn);
					if(TextUtils.isBlank(wang) ) {
						throw new Exception("层次码的名称字段，不允许为空！ ");
					}
					//如果存在相同的层次码则提示
					bei = QueryUtil.query("select count(*) from  " + child.tableName + " where ( " + child.keyColumn + " = '" + dong + "' or " + child.valueColumn+ " ='" + wang  + "' )"  +
											" and len( " + child.keyColumn + ")= " + dong.length()  + "  and  " + child.keyColumn + " like '" + pia + "%'" );
					// The count covers siblings only: same length, same parent prefix, and the
					// same code or the same name.
					if(TextUtils.parseIntSafe(bei[0]) > 0) {
						throw new Exception(" 层次码的编码和名称在同一层不允许重复！ " );
					}
				}
				break;
			} 
	}
	
	/**
	 * 锁定审核的表单数据
	 * @param master
	 * @param table
	 * @param keyName
	 * @param key
	 */
	@SneakyThrows
	private static void checkAuditLock(BillForm master, String table,
			String keyName, String key) {
		// Refuses edits to locked bills, and has side effects: through lockNonSelectedFields it
		// marks fields read-only.
		String[] record = null;
		String sql = null;

		TableDefine sh = TableMetaHelper.getTableInfo(table);

		// With auditing enabled, shzt "1" blocks the edit unless some fields are allowed to change
		// after audit; those fields then stay the only editable ones.
		if(sh.auditFlag.equalsIgnoreCase("1")) {
			sql = "select shzt from " + table
					+ " where " + keyName
					+ " ='" + key + "'";

			// QueryUtil.query returns the result as one flat array, row after row, so a single-row
			// query gives one entry per selected column.
			record = QueryUtil.query(sql);
			if ( (record!=null) && (record.length>0) ) {
				if ( (record[0].equalsIgnoreCase("1")) && 
					 (lockNonSelectedFields(master,record[0]) == false) ) {
					throw new Exception("已审核的单据，不允许修改！<br/>请先点击该单据“详情”上边“取消审核”按钮，取消该单据的审核！");
				}
				
			}
		}

		if(sh.operateFlag.equalsIgnoreCase("1")) {
			sql = "select czbm,czlx,czbh from " + table
					+ " where " + keyName
					+ " ='" + key + "'";
			record = QueryUtil.query(sql);
			// Exactly three values means one row with czbm, czlx and czbh.
			if ( (record!=null) && (record.length==3) ) {
				if ( (TextUtils.isFlashFile( record[0]  ) == false)  && 
					 (record[1].equalsIgnoreCase("1")) ) {
					// Thrown as an Error rather than an Exception, so handlers that catch only
					// Exception do not stop it.
					throw new Error("该单据是由[" + TableMetaHelper.getTableInfo(record[0]).displayName + "]单据生成的，因此不能直接修改！<br/>请尝试取消审核并修改单据号为["+record[2]+"]的[" + TableMetaHelper.getTableInfo(record[0]).displayName + "]！");
				}
				
			}
		}
	}

	/**
	 * 检验引用关系数据是否有效
	 * @param cha
	 * @param em
	 */
	@SneakyThrows
	private static void checkForeignValues(SubBillArea cha,
			HttpServletRequest em) {
		// Main-area form of the reference check. It applies every popup control as a filter and
		// checks the single submitted key.
		String[] da = new String[0];

			for(int i = 0; i < cha.items.length; i++) {
				if(TextUtils.isBlank(cha.items[i].popupSourceId) == false) {
					if(cha.items[i].popCtrls == null) {

					} else {
						if (cha.items[i].popCtrls.length > 0) {
							if(TextUtils.isBlank(cha.items[i].popupTextField)) {
							
							} else {
								if(TextUtils.isBlank(cha.items[i].popupKeyField)) {

								} else {
									String zhong = cha.items[i].popupKeyField;
									String ming_1 = cha.items[i].popupTextField;
									String  dan = "";
									String[] ming_2 = TextUtils.splitTrimmed(cha.items[i].popupValueItemIds, ",");
									String[] an =     TextUtils.splitTrimmed(cha.items[i].popupValueIndexs, ",");
									for(int j = 0 ; j<ming_2.length;j++) {
										if(ming_2[j].equalsIgnoreCase(zhong)) {
											dan = an[j];
											break;
										}
									}
									if (TextUtils.isBlank(dan) ) {
										throw new Exception("系统定义错误，弹出检查字段必须是弹出带入字段！");
									}

									String ge = ""; 
									for(int j = 0; j < cha.items[i].popCtrls.length; j++) {
										ge = ge + "and " + cha.items[i].popCtrls[j].filterColumn + "='" + em.getParameter(cha.items[i].popCtrls[j].sourceField) + "' ";
									}
									if (TextUtils.isBlank(ge) == false) {
										String jia = "";
										for(int j=0;j<cha.items.length;j++) {
											if(cha.items[j].itemName.equalsIgnoreCase(ming_1)) {
												jia = cha.items[j].itemTitle;
												break;
											}
										}
										//检测引用是否有效
										String wu = "";

										// A blank key is still queried, as an empty quoted string.
										String song = em.getParameter(zhong);
										if (TextUtils.isBlank(song)) {
											song = "";
										}
										wu = wu + "," + "'" + song + "'";
										String wang = em.getParameter(ming_1);
										// The check runs only when the display-text field has a
										// value.
										if (TextUtils.isBlank(wang) == false) {
											if (TextUtils.isBlank(wu) == false) {
												String sql = dan + " in (" + wu.substring(1) + ")" + ge;
												PopupConfig p = PopupHelper.getPopup( cha.items[i].popupSourceId, em);
												da = p.queryDistinct(dan,sql,em);

												// Exactly one distinct match passes; zero or several
												// matches throw, naming the submitted text.
												if (da.length==1) {
													return;
												}
												throw new Exception("下面的数据不合法：" + jia + " 为 " + wang + ";" + "   重新选择输入！");
											}
										}
									} else {
										//记录中没有引用，无需验证
									}//if is ref
								}//id is blank
							}// is pop
						}// ref length
					}// is ref
				}// has pop
			}
	}

	/**
	 * 构建把子表数据汇总到主表的更新语句
	 * @param s_1
	 * @param save 子表
	 * @param id 主表主键
	 * @param table 主表
	 * @return
	 */
	private static String buildUpdateStatement( HttpServletRequest s_1, SubBillArea save,String id,String table) {
		// Builds an update that copies totals from a sub area to the main row. Items with a
		// sumTargetColumn take part.
		String[] shan = new String[0];
		String ji = "";
		String rong = "";
		boolean bool = false;
		int an = 0;

		BillAreaItem z = new BillAreaItem();

		// Sized to the item count, since no item is added twice.
		BillAreaItem[] ei = new BillAreaItem[save.items.length];
		int jiu = 0;
		boolean shi = false;
		for(int i=0;i<save.items.length;i++) { 
			if(TextUtils.isBlank(save.items[i].sumTargetColumn)) {

			} else {
				// The dw item is held back and placed right after the sl item, but only when dw
				// comes before sl in the item order.
				if(save.items[i].itemName.equalsIgnoreCase("dw")) { 
					shi = true;
					z = save.items[i];
				} else {
					ei[jiu] = save.items[i];
					jiu = jiu + 1;
					if(save.items[i].itemName.equalsIgnoreCase("sl")) {
						if(shi==true) {
							ei[jiu] = z;
							jiu = jiu + 1;
						}
					}
				}
			}
		}
		
		// No summary items: the empty result tells callers to skip this area.
		if ( jiu == 0 ) {
			return "";
		}
		// sumType "2" items add up from "0"; other items concatenate from "". A zdzy target
		// switches on the concatenated summary text.
		shan = new String[jiu];
		for(int i=0;i<jiu;i++) {
			if (ei[i].sumTargetColumn.equalsIgnoreCase("zdzy")) {
				bool = true;
			}
			if(ei[i].sumType.equalsIgnoreCase("2")) {
				shan[i] = "0";
			} else {
				shan[i] = "";
			}
		} 
		an = TextUtils.parseIntSafe(s_1.getParameter("_subarea_" + save.areaId+ "_" + "maxcount"));
		for(int i=0;i<an;i++) {
			// Only non-empty rows count, and each adds a comma to the zdzy text before its values.
			if( isSubareaRowEmpty(s_1, save, i) == false) {
				rong = rong + ",";
				for(int j = 0; j<jiu;j++) {
					ji = s_1.getParameter("_subarea_" + save.areaId+ "_" + ei[j].itemName+ "_" + i);
					if( TextUtils.isBlank(ji) ) {

					} else {
						// zdzy values are appended to rong with a leading space, one
						// comma-separated group per row.
						if (ei[j].sumTargetColumn.equalsIgnoreCase("zdzy")) {
							rong = rong + " " + ji;
						} else {
							// Numeric sums use 0 decimals for data type 02 and the item's
							// decimalPlaces otherwise. For example, 1.5 and 2.25 with 2 places
							// give 3.75.
							if(ei[j].sumType.equalsIgnoreCase("2")) {
								double  qianyi = TextUtils.parseDoubleSafe(ji);
								double  qianershi = TextUtils.parseDoubleSafe( shan[j] );
								qianyi = qianyi + qianershi;
								if(ei[j].dataType.equalsIgnoreCase("02")) {
									shan[j] = NumberFormatUtil.format(String.valueOf(qianyi), 0);
								} else {
									shan[j] = NumberFormatUtil.format(String.valueOf(qianyi), ei[j].decimalPlaces);
								}
							} else {
								// Non-numeric summaries join the row values with no separator, so
								// "A" and "B" give "AB".
								shan[j] = shan[j] + ji;
							}
						}
					}
				}
				
			}
		}

		if(TextUtils.isBlank(rong)) {

		} else {
			// Removes the leading comma and keeps at most 1499 characters.
			rong = rong.substring(1);
			if (rong.length() > 1500) {
				rong = rong.substring(0, 1499);
			}
		}
		ji = ""; 	//name=value
		for(int i = 0; i < jiu;i++) {
			if( ei[i].sumTargetColumn.equalsIgnoreCase("zdzy")) {
				
			} else {
				// Numeric totals are written unquoted and text totals quoted. The zdzy target is
				// written once at the end from rong, with quotes escaped.
				if(ei[i].sumType.equalsIgnoreCase("2")) {
					ji = ji + "," + ei[i].sumTargetColumn + "=" + shan[i];
				} else {
					ji = ji + "," + ei[i].sumTargetColumn + "='" + shan[i] + "'";
				}
			}
		}

		if (bool) {
			ji = ji + "," + "zdzy" + "='" + TextUtils.escapeSingleQuote(rong) + "'";
		}
		ji = ji.substring(1);
		String zouye = "";
		// The main row is matched on the column id, not on the area's primary key name.
		zouye = "update " + table + " set " + ji + " where id = '" + id + "'";
		return zouye;
	}
	
	/**
	 * 收集凭证子表中的科目编码，格式为：借方科目&&&贷方科目
	 * @param s_1
	 * @return
	 */
	private static String buildJzpzKeys( HttpServletRequest s_1) {
		// Reads the voucher sub area by its fixed id. Account codes on rows with a positive debit
		// amount (jfje) go into one set, all other coded rows into the other.
		int an = 0;
		String huo = "sub_cw_jzpz_cw_jzpz_sub";
		an = TextUtils.parseIntSafe(s_1.getParameter("_subarea_" + huo + "_" + "maxcount"));

		CaseInsensitiveMap yan = new CaseInsensitiveMap();
		CaseInsensitiveMap hong = new CaseInsensitiveMap();

		String song = "";
		double  su = 0;
		// Rows without an account code are ignored, and the case-insensitive maps drop repeated
		// codes.
		for(int i = 0; i < an; i++) {
			song = s_1.getParameter("_subarea_" + huo + "_" + "kmbm" + "_" + i);
			if ( TextUtils.isBlank(song) ) {


			} else {
				String jfje = s_1.getParameter("_subarea_" + huo + "_" + "jfje" + "_" + i);
				su = TextUtils.parseDoubleSafe(jfje);
				if ( su > 0 ) {
					yan.put( song, song);
				} else {
					hong.put( song, song);
				}
			}
		}

		song = "";
		// Each side is joined with commas in the map's key order.
		for(String ke: (Set<String>) yan.keySet()) {
			song = song + "," + (String) yan.get(ke);
		}

		if (TextUtils.isBlank(song) == false) {
			song = song.substring(1);
		}

		// The result is debits, then &&&, then credits. For example, rows (A, 100), (B, 0), (A,
		// 50) give "A&&&B"; with no debits it starts with &&&.
		song = song + "&&&";

		String yang = "";
		for(String ke: (Set<String>) hong.keySet()) {
			yang = yang + "," + (String) hong.get(ke);
		}

		if (TextUtils.isBlank(yang) == false) {
			yang = yang.substring(1);
		}

		song = song + yang ;
		return song;
	}

	/**
	 * 检测子表唯一字段是否重复
	 * @param request2
	 * @param zhao 子表
	 * @param qian 行数
	 * @param mei 主表主键
	 */
	@SneakyThrows
	private static void checkSubareaDuplicates(HttpServletRequest request2,SubBillArea zhao,int qian,String mei) {
		// Checks uniqueness within the submitted rows and, for flag "1", against rows of other
		// bills. Zero or fewer rows skip both checks.
		String[] han = new String[0];
		String dun = "";

			if(qian<=0) {
				//不校验
				return;
			}
			han = new String[qian];
			for(int j = 0; j < qian; j++) {
				han[j] = "";
			}
			for(int i=0; i < zhao.items.length; i++) {

				if(zhao.items[i].uniqueFlag == null) {

				} else {
					// Flags "1" and "2" both forbid repeats inside this bill. The pairwise
					// comparison ignores case and skips blank values, so rows "X" and "x" throw.
					if( (zhao.items[i].uniqueFlag.equalsIgnoreCase("2")) || 
						(zhao.items[i].uniqueFlag.equalsIgnoreCase("1")) ) {
						for(int j = 0; j < qian; j++) {
							han[j] = request2.getParameter("_subarea_" + zhao.areaId+ "_" + zhao.items[i].itemName+ "_" + j);
						}

						for(int j = 0; j < qian; j++) {
							if (TextUtils.isBlank(han[j])) {

							} else {
								for(int k= j + 1; k < qian; k++) {
									if(han[j].equalsIgnoreCase(han[k])) {
										throw new Exception(zhao.items[i].itemTitle + " 在本记录内不允许重复！");
									}
								}
							}
						}
					}

				}
				if(zhao.items[i].uniqueFlag == null) {

				} else {
					// Flag "1" also queries the table. One OR condition per row is built, and rows
					// whose foreign key equals this bill's key are excluded, because on edit those
					// rows are deleted in the same batch.
					if (zhao.items[i].uniqueFlag.equalsIgnoreCase("1")) {

						for(int j = 0; j < qian; j++) {
							han[j] = request2.getParameter("_subarea_" + zhao.areaId+ "_" + zhao.items[i].itemName+ "_" + j);
						}
						dun = "";
						for(int j = 0; j < qian; j++) {
							String m = zhao.items[i].formatSqlValueNullable(han[j]);
							// The same pattern as the main area: column=value and column<>''.
							String ne = zhao.items[i].tableColName + "=" + m.substring(0, m.length()-1) + " and " + zhao.items[i].tableColName + "<>''" + " ";
							if (TextUtils.isBlank(dun)  ) {

							} else {
								dun = dun + " or ";
							}
							dun = dun + "(" + ne + ")" ;
						}
						dun = "(" + dun + ") and " + zhao.fkColumnName + "<>'" + mei + "'";
						String sql = "select " + " " + zhao.items[i].tableColName + " from " + zhao.tableName + " where " + dun;
						String[] en = QueryUtil.query(sql);
						// The first conflicting stored value is shown in the message.
						if(en.length>0) {
							throw new Exception(zhao.items[i].itemTitle + " 不允许重复！重复的数据是：" + en[0]);
						}
					}
				}
			} 
	}
	
	/**
	 * 取子表一行的关键字内容
	 * @param request2
	 * @param save
	 * @param hao 行号
	 * @return
	 */
	private static String buildSubareaValues( HttpServletRequest request2,SubBillArea save,int hao) {

		// Builds the keyword text of one sub row from buildSelectedValue for each column-bound
		// item other than the primary and foreign keys.
		String vid = null;
		String cha = "";

		vid = resolveValue(request2, save.tableName);
		if ( TextUtils.isBlank(vid) ) {
			TextUtils.nextSequenceId();
		}

		String ming = "";

		for(int i = 0; i < save.items.length; i++) {
			if(save.items[i].tableColName.trim().equalsIgnoreCase(save.pkColumnName) == false && (save.items[i].tableColName.trim().equalsIgnoreCase(save.fkColumnName) == false)) {
				if(TextUtils.isBlank(save.items[i].tableColName)) {

				} else {
					ming = request2.getParameter("_subarea_" + save.areaId+ "_" + save.items[i].itemName+ "_" + hao);
					cha = cha + save.buildSelectedValue(save.items[i].itemName, ming);
				}
			}
		}
		return   cha;
	}
	
	/**
	 * 构建子表插入语句
	 * @param s_1
	 * @param save 子表
	 * @param hao 行号
	 * @param bai 主表主键
	 * @param sha 借方科目&&&贷方科目
	 * @return
	 */
	private static String buildSubareaInsert( HttpServletRequest s_1,SubBillArea save,int hao,String bai,String sha) {
 
		// Builds the insert for one sub row. The columns follow the item order, then the deferred
		// special columns, autokeyword, the foreign key and the primary key last.
		String qing = null;
		String ming = "";
		String ming_1 = "";
		String cha = "";
		String zhong = "";
		String[] mian = new String[0];

		// The row key comes from resolveValue, or from a fresh sequence id when none is found.
		qing = resolveValue(s_1, save.tableName);
		if ( TextUtils.isBlank(qing) ) {
			qing = TextUtils.nextSequenceId();
		}

		String a = save.fkColumnName;
		String fan = "";
		
		String dong = save.tableName;
		boolean bai_1 = isEnabled(dong);
		String fu = "";
		for(int i = 0; i < save.items.length; i++) {
			if(save.items[i].tableColName.trim().equalsIgnoreCase(save.pkColumnName) == false && 
				(save.items[i].tableColName.trim().equalsIgnoreCase(save.fkColumnName) == false) &&
				(save.items[i].tableColName.trim().equalsIgnoreCase("autokeyword") == false) ) {
				// These three fixed item ids are not read from the request here; they are deferred
				// and filled later from other data.
				if ( save.items[i].itemId.equalsIgnoreCase("sub_cg_qgd_cg_qgd_subzjbj") ) {
					fan = fan + ",sub_cg_qgd_cg_qgd_subzjbj";
				} else if(save.items[i].itemId.equalsIgnoreCase("sub_cg_dd_cg_dd_subzjbj")) { 
						fan = fan + ",sub_cg_dd_cg_dd_subzjbj";
				} else if(save.items[i].itemId.equalsIgnoreCase("sub_cw_jzpz_cw_jzpz_subdfkm")) { 
						fan = fan + ",sub_cw_jzpz_cw_jzpz_subdfkm";
				} else {
					if(TextUtils.isBlank(save.items[i].tableColName)) {

					} else {
						ming = s_1.getParameter("_subarea_" + save.areaId+ "_" + save.items[i].itemName+ "_" + hao);

						fu = fu + save.items[i].resolveSourceValue(ming);
						// Blank input defaults to "", except type 050 to "0", type 090 to two
						// spaces, and data types 02 and 03 to "0".
						if (TextUtils.isBlank(ming)) {
							ming_1 = "";
							if (save.items[i].itemType.trim().equalsIgnoreCase("050")) {
								ming_1 = "0";
							}
							if (save.items[i].itemType.trim().equalsIgnoreCase("090")) {
								ming_1 = "  ";
							}
							if (save.items[i].dataType.trim().equalsIgnoreCase("02") ||
								save.items[i].dataType.trim().equalsIgnoreCase("03") ) {
								ming_1 = "0";
							}
						} else {
							ming_1= ming;
						}
						// Numeric types turn "NaN" into 0 and strip thousands separators, so
						// "1,234.5" is written unquoted as 1234.5.
						if ( (save.items[i].dataType.trim().equalsIgnoreCase("02") ||
								save.items[i].dataType.trim().equalsIgnoreCase("03") ) && 
								(ming_1.equalsIgnoreCase("NaN")) ){
							ming_1 = "0";
						}
						if ( (save.items[i].dataType.trim().equalsIgnoreCase("02") ||
								save.items[i].dataType.trim().equalsIgnoreCase("03") )  ) {
							ming_1 = ming_1.replaceAll(",", "") + ",";
						} else {
							// Other values are quoted with single quotes escaped.
							ming_1 = "'" + TextUtils.escapeSingleQuote(ming_1) + "'" + ",";
						}
						cha = cha + ming_1;
						zhong = zhong + save.items[i].tableColName + ",";
					}
				}
			}
		}

		if (TextUtils.isBlank(fan)) {

		} else {
			mian = TextUtils.splitTrimmed(fan, ",");
			for(int j = 0; mian!=null && j < mian.length; j++) {
				// The price-type special items fill zjbj from FilterTemplate.getRecentPrices,
				// using the row's chbm value.
				if( mian[j].equalsIgnoreCase("sub_cg_qgd_cg_qgd_subzjbj") ||
					mian[j].equalsIgnoreCase("sub_cg_dd_cg_dd_subzjbj") ) {
					String ren  = "";
					zhong = zhong + "zjbj" + ",";
					ren   = s_1.getParameter("_subarea_" + save.areaId+ "_" + "chbm" + "_" + hao);
					ren = FilterTemplate.getRecentPrices(ren);
					ren = "'" + ren + "',";
					cha = cha + ren;
				} else if( mian[j].equalsIgnoreCase("sub_cw_jzpz_cw_jzpz_subdfkm") ) {
					//借方科目&&&贷方科目
					String yin[] = TextUtils.splitTrimmed(sha, "&&&");
					// dfkm is filled only when sha splits into two parts. A row with a positive
					// debit gets the credit list and any other row the debit list. For example,
					// with "A&&&B" a debit row gets "B".
					if( yin.length == 2) {
						String jian = "";
						zhong = zhong +  "dfkm" + ",";
						jian = s_1.getParameter("_subarea_" + "sub_cw_jzpz_cw_jzpz_sub" + "_" + "jfje" + "_" + hao);
						if ( TextUtils.parseDoubleSafe(jian) > 0) {
							cha = cha + "'" + yin[1] + "',";
						} else {
							cha = cha + "'" + yin[0] + "',";
						}
					}
				}
			}
		}

		if ( bai_1 ) {
			zhong = zhong + "autokeyword" + ",";
			if (TextUtils.isBlank(fu)) {
				fu = "";
			}
			// The sub-row keyword text is cut to 1490 characters when it is over 1500.
			if (fu.length() > 1500) {
				fu = fu.substring(0, 1490);
			}
			cha = cha + "'" + TextUtils.escapeSingleQuote(fu) + "'" + ",";    
		}

		// The foreign key gets the main bill's key and the primary key gets the row's own key, in
		// the same order as the column list.
		zhong = zhong + a ;

		cha = cha + "'" + bai + "'" + ",";

		zhong = zhong + "," + save.pkColumnName ;

		cha = cha + "'" + qing + "'"   ;

		String zou = "";

		zou = "insert into " + save.tableName + " (" + zhong + ")   values (" + cha + ")";

		return zou;
	}

	/**
	 * 附件改变时更新文件索引的状态
	 * @param s_1
	 * @return
	 */
	private static String[] buildFileStatusUpdates (HttpServletRequest s_1) {
		// The form is fetched twice. fu supplies the item definitions, and gou is filled with the
		// stored record of lfbaseprimarykey, so index i refers to the same item in both.
		BillForm fu = FunctionAccessCache.getPageForUser(s_1.getParameter("_control_bill_id_"),s_1);

		BillForm gou = FunctionAccessCache.getPageForUser(s_1.getParameter("_control_bill_id_"),s_1);
		gou.fillRecords(queryBillData(gou,s_1.getParameter("lfbaseprimarykey"))); 

		ArrayList yi = new ArrayList();

		for(int i = 0; i < fu.mainArea.items.length; i++) {
			if(fu.mainArea.items[i].itemType.equalsIgnoreCase("080")) {
				String n = s_1.getParameter(fu.mainArea.items[i].itemName + "_old_file"); //返回表单出错时过滤文件系统

				if ( n == null ) {
					n = "";
				}
				// The stored value's first "|"-separated part is taken as the current file id.
				String[] ren = TextUtils.splitTrimmed(gou.mainArea.items[i].value, "|");
				String y = "";
				if( ren != null && ren.length > 0 ) {
					y = ren[0];
				}

				// When the submitted id differs from the stored one, the new file is marked status
				// '1' and the old one '0'. An unchanged attachment produces no statements.
				if (n.equalsIgnoreCase(y) == false) {
					yi.add("update  xt_file_index set status = '1' where id ='" + n + "'");
					yi.add("update  xt_file_index set status = '0' where id ='" + y + "'");
				}
			}
		}
		String[] fang = new String[yi.size()];
		yi.toArray(fang);
		return fang;

	}
	
	/**
	 * Edit path. It validates, rebuilds the main row with an update, replaces every sub area's
	 * rows, and runs everything in one batch, then logs before and after states.
	 */
	public static String deleteAndSaveBill(HttpServletRequest request) {
		String gui = request.getParameter("_control_bill_id_");
		BillForm master = FunctionAccessCache.getPageForUser(gui, request);
		BusinessControlValidator.validate(master, request);

		String qian = null;
		ArrayList wang = new ArrayList();

		String dou = request.getParameter("lfbaseprimarykey");
		// The audit lock is checked first, so a locked bill throws before any validation or SQL.
		checkAuditLock(master,
					   master.mainArea.tableName,
					   master.mainArea.pkColumnName,
					   dou);
		
		checkForeignValues( master.mainArea,request);
		for(int i = 0; i < master.subAreas.length; i++) {
			checkSubareaReferenceData(master.subAreas[i], request);
		} 

		qian = buildBillUpdate( request, master);
		// A result starting with "error" is returned as it is, and nothing is executed.
		if (qian.indexOf("error") == 0) { 
			return qian;
		}
		wang.add(qian);

		String sha = "";

		for(int i = 0; i < master.subAreas.length; i++) {

			String xiu = request.getParameter("_subarea_" + master.subAreas[i].areaId + "_" +  "maxcount");
			// A sub area without a maxcount parameter makes the method return "" before the batch,
			// so nothing is written.
			if( xiu == null ) {
				return "";
			}

			int na = TextUtils.parseIntSafe( xiu );
			// All existing rows of the sub area are deleted and the submitted non-empty rows are
			// inserted. The delete is queued before the inserts.
			sha = "delete from " + master.subAreas[i].tableName + " where " + master.subAreas[i].fkColumnName + "='" + dou + "'";
			wang.add(sha);
			xiu = "";
			if( master.subAreas[i].areaId.equalsIgnoreCase("sub_cw_jzpz_cw_jzpz_sub")) {
				xiu = buildJzpzKeys(request);
			}
			for(int j=0;j<na;j++) {
				if (isSubareaRowEmpty(request, master.subAreas[i], j) == false) {
					qian = buildSubareaInsert( request,master.subAreas[i],j,dou,xiu);
					wang.add(qian);
				}
			}

			checkSubareaDuplicates(request,master.subAreas[i],na,dou);
		}

		// File-index status changes follow the sub-row statements.
		String[] ze = buildFileStatusUpdates (request);
		if (ze!=null) {
			for(int i=0;i<ze.length;i++) {
				wang.add(ze[i]);
			}
		}

		// Summary updates are queued after the main update, so the totals overwrite whatever the
		// main update set in those columns.
		for(int i = 0; i < master.subAreas.length; i++) {
			qian = buildUpdateStatement(request, master.subAreas[i],dou,master.mainArea.tableName);
			if( TextUtils.isBlank(qian) ) {

			} else {
				wang.add(qian);
			}
		
		}

		BillForm shang = new BillForm();

		String dan = "";
		String qiang = "";
		// Trigger mode "1" marks an edit, where "0" marks the insert in saveBillRecords.
		String[]  z= TriggerCache.resolveTriggers(master.mainArea.tableName, "1",dou,master,request);
		if ( ! TextUtils.isBlank(z[0]) ) {
			wang.add(z[0]);
		}

		dan = z[1];
		qiang = z[2];
		if ( ! TextUtils.isBlank(dan) ) {
			if ( ! TextUtils.isBlank(qiang) ) {
				shang = loadBillDefinition(dan + "_detailBill",qiang);
			}
		} 

		String[] ming = new String[wang.size()];
		wang.toArray(ming);

		// The stored state is taken before the batch so that logModify can compare it with the
		// reloaded bill.
		BillForm gou = OperationLog.findDetailBill(master.mainArea.tableName,dou);

		UpdateUtil.executeBatch(ming);

		LoginUser song = new LoginUser();
		song.loadFrom( (String[]) request.getSession().getAttribute("userInfo") );
		OperationLog.logModify(gou,
							loadBillDefinition(  master.mainArea.tableName + "_detailBill",dou),
							master.mainArea.tableName,
							dou,
							song);

		if ( ! TextUtils.isBlank(dan) ) {
			if ( ! TextUtils.isBlank(qiang) ) {
				OperationLog.logModify(shang,
								loadBillDefinition( dan + "_detailBill",qiang),
								dan,
								qiang,
								song);
			}
		} 
		ViewCacheManager.refreshTableCache( master.mainArea.tableName );

		return dou;
	}
	
	/**
	 * Loads a bill's stored data. Entry 0 is the main row's fields and entry i+1 holds the rows of
	 * sub area i, flattened.
	 */
	public static String[][] queryBillData(BillForm master,String dou) {

		String xu = "";
		String[][] fang = new String[master.subAreas.length+1][];
		//查询主表
			xu = master.mainArea.selectFields();
			// A missing main row returns a zero-length array, so callers' length checks see no
			// data.
			fang[0] = QueryUtil.query("select " + xu + " from " + master.mainArea.tableName  + " where " + master.mainArea.pkColumnName + "='" + dou + "'" );
			if ( fang[0].length > 0) {

			} else {
				return new String[0][0];
			}
		//查询子表
					for(int i=0; i<master.subAreas.length;i++ ) {
						xu = master.subAreas[i].selectFields() ;
						String wei = "";
						if(TextUtils.isBlank(master.subAreas[i].orderBy) == false) {
							wei = "  order by " + master.subAreas[i].orderBy;
							// The primary key is appended as a final sort key unless the orderBy
							// text already contains its name. This is a plain substring test, so
							// sort_id counts for key id.
							if(wei.indexOf(master.subAreas[i].pkColumnName)<0) {
								wei = wei + "," + master.subAreas[i].pkColumnName;    //增加默认排序
							}
						} else {
							wei = "  order by  " + master.subAreas[i].pkColumnName;
						}
						fang[i+1] = QueryUtil.query("select " + xu + " from " + master.subAreas[i].tableName  + " where " + master.subAreas[i].fkColumnName + " = '" + dou + "' " + wei);
					}

		return fang;
	}

	/**
	 * 按请求参数 id 查询单据数据
	 * @param master
	 * @param array
	 */
	public static String[][] queryBillDataFromRequest(BillForm master,HttpServletRequest array) {
		String wei = null;

		wei = array.getParameter("id");
		// When caching is disabled this returns null instead of querying.
		if (PermissionChecker.cacheEnabled==false) {
			return null;
		}
		return queryBillData(master,wei);
	}
	
	/**
	 * 检测组合唯一字段是否重复（排除当前记录）
	 */
	@SneakyThrows
	private static void checkDuplicateCombos(BillForm fu, String name,
			CaseInsensitiveMap bai, ArrayList ar, CaseInsensitiveMap wang) {
		// Edit-path form of the combination check. Each group's conditions are wrapped in
		// parentheses and the bill being edited is excluded by its key.
		if(ar.isEmpty()) {
			return;
		}
		for(int i = 0; i < ar.size(); i++) {
			String pa = (String) ar.get(i);
			String dou = (String) bai.get(pa);
			String[] cha = QueryUtil.query("select count(*) from " + fu.mainArea.tableName 
								+ " where (" + dou + ")" 
								+ " and " + fu.mainArea.pkColumnName
								+ "" + "<>" + "'" + name + "'");
			if(TextUtils.parseIntSafe(cha[0]) > 0) {
				throw new Exception((String) wang.get(pa) 
								+ " 不允许同时重复！");
			}
		}
	}
	
	/**
	 * 构建主表更新语句
	 * @param array
	 * @param fu
	 */
	@SneakyThrows
	private static String buildBillUpdate(HttpServletRequest array, BillForm fu) {
		String lin = "";  
		SubBillArea ge = fu.mainArea; 
		// The edit key comes from lfbaseprimarykey and must be present.
		String dou = array.getParameter("lfbaseprimarykey");
		if (TextUtils.isBlank(dou)) {
			throw new Exception("主键为空,BillArea:" + ge.areaName + ",mainBillArea:" + ge.areaId);
		}
 
		boolean bool = false;

		// Reset so that only this update's unique items set the condition.
		fu.mainArea.uniqueCondition = "";

		CaseInsensitiveMap bai = new CaseInsensitiveMap();
		CaseInsensitiveMap yuan = new CaseInsensitiveMap();
		ArrayList ar = new ArrayList();
		boolean yang = isEnabled(fu.mainArea.tableName);
		String ming = "";

		for(int i = 0; i < ge.items.length; i++) {
			// Skipped: items without a column and the primary key. The autokeyword column is
			// skipped too, except for xt_tables.
			if(TextUtils.isBlank(ge.items[i].tableColName) == false && (ge.items[i].tableColName.trim().equalsIgnoreCase(ge.pkColumnName) == false)) {
				if((ge.tableName.equalsIgnoreCase("xt_tables") == true) ||
					(ge.items[i].tableColName.trim().equalsIgnoreCase("autokeyword") == false)) {
						String ta = ge.items[i].readRequestValue(array) ;
						// The latest value is stored in the item before null becomes "", so the
						// item may hold null.
						ge.items[i].value = ta;	//最新值
						if ( ta == null ) {
							ta = ""; 
						}
						ming = ming + fu.mainArea.items[i].resolveSourceValue(ta);
						ming = ming + fu.mainArea.buildSelectedValue(fu.mainArea.items[i].itemName, ta);

						String ta_1 = fu.mainArea.items[i].formatSqlValueNullable(ta);
						// formatSqlValue supplies the SET value with its trailing comma; the last
						// comma is removed after the loop.
						String ri = ge.items[i].formatSqlValue(ta);
						lin = lin + ge.items[i].tableColName + "=" + ri    ;

					// Unlike the insert path, this condition has no column<>'' part, and the
					// uniqueness check below applies to every data type.
					String wu = fu.mainArea.items[i].tableColName + "=" + ta_1.substring(0, ta_1.length()-1) + " " ;
					
					if (fu.mainArea.items[i].uniqueFlag.equalsIgnoreCase("1")) {
						fu.mainArea.uniqueCondition = wu;
						if (! TextUtils.isBlank(array.getParameter(fu.mainArea.items[i].itemName)) ) {
							// The count excludes the row being edited, so saving it unchanged does
							// not report itself as a duplicate.
							String bo = "select count(*) from " + fu.mainArea.tableName
											+ " where (" + fu.mainArea.uniqueCondition + ")" 
											+ " and " + fu.mainArea.pkColumnName
											+ "" + "<>" + "'" + dou + "'";
							bool = (! TextUtils.isBlank(fu.mainArea.uniqueCondition)) && TextUtils.parseIntSafe(QueryUtil.query(bo)[0]) > 0;
							if ( bool  ) {
								throw new Exception(fu.mainArea.items[i].itemTitle + " 不允许重复！");
							}
						}
					}

					// Combination groups are gathered the same way as on insert and checked by
					// checkDuplicateCombos below.
					if (! TextUtils.isBlank(fu.mainArea.items[i].defaultValue) ) {
						String[] da = TextUtils.splitTrimmed(fu.mainArea.items[i].defaultValue, ",");
						for(int j = 0; j < da.length; j++) {
							if (ar.contains(da[j])) {
								String a = (String) bai.get(da[j]);
								a = a + " and " + wu;
								bai.put(da[j], a);
								a = (String) yuan.get(da[j]);
								a = a + " ," + fu.mainArea.items[i].itemTitle;
								yuan.put(da[j], a);
							} else {
								bai.put(da[j], wu);
								yuan.put(da[j], fu.mainArea.items[i].itemTitle);
								ar.add(da[j]);
							}
						}
					}
				} // if autokeyword
			} // if columnName
		} // for items
		for(int i = 0; i < fu.subAreas.length; i++) {
			int qian = TextUtils.parseIntSafe( array.getParameter("_subarea_" + fu.subAreas[i].areaId + "_" + "maxcount" ));
			for(int j = 0; j < qian; j++) {
				if(isSubareaRowEmpty(array, fu.subAreas[i],j)==false) {
					ming = ming + buildSubareaValues(array, fu.subAreas[i],j);
				}
			}
		}
		checkDuplicateCombos(fu, dou, bai, ar,yuan);
				 

		if (yang) {
			if (TextUtils.isBlank(ming)) {
				ming = "";
			}
			// The new keyword text is capped at 1460 characters when it is over 1470.
			if (ming.length() > 1470) {
				ming = ming.substring(0, 1460);
			}
			// The stored value's last 17 characters are kept: substring from len-16 reaches the
			// end. This preserves the comma, 13-digit time and 2-digit suffix written on insert.
			lin = lin + "autokeyword" + "=" + "'" + TextUtils.escapeSingleQuote(ming) + "'" + "  " + "+ substring (autokeyword,len(convert(varchar(1500), autokeyword))-16,18) ,";
		}

		// With no columns collected the result is "", and no update statement is formed.
		if (lin.length() > 0) {
			lin = lin.substring(0, lin.length() - 1);
			lin = "update " + ge.tableName + " set " + lin + "   where " + ge.pkColumnName + "='" + dou + "'";
		} 

		return lin;
	} 

	/**
	 * 判断是否为空行
	 * @param array
	 * @param subArea
	 * @param i
	 * @return
	 */
	private static boolean isSubareaRowEmpty( HttpServletRequest array, SubBillArea subArea, int i ) {
		// A row counts as empty only when every item's parameter, keyed by column name, is blank.
		for (int j=0; j<subArea.items.length; j++) {
			if ( ! TextUtils.isBlank( array.getParameter("_subarea_" + subArea.areaId + "_" + subArea.items[j].tableColName + "_" + i) ) ) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 获取html
	 * @param request2
	 * @return
	 */
	public static String[] getBillPageHtml(HttpServletRequest request2) {
		// Returns the button bar markup in entry 0 and the print rendering in entry 1, or null
		// when caching is disabled.
		String[] fu = new String[2];

		if (PermissionChecker.cacheEnabled==false) {
			return null;
		}
		String gui = ModulRegistry.getModulTarget(request2);
		BillForm master = FunctionAccessCache.getPageForUser(gui, request2);
		String fa = "\r\n";

		// The form is fetched again and filled only when a main row was found.
		String[][] cha = queryBillDataFromRequest(master,request2);
		if ( (cha.length>0) && (cha[0].length>0) ) {
			master = FunctionAccessCache.getPageForUser(gui, request2);
			master.fillRecords(cha);
		}

		fu[0] = "";
		fu[0] += "<table>" + fa;
		fu[0] += "  <tr>" + fa;
		fu[0] += "    <td class=\"x_bill_detail_button_td\">" + master.buildButtons(request2, master.describeStatusField()) + "&nbsp;</td>" + fa;
		fu[0] += "  </tr>" + fa;
		fu[0] += "</table>" + fa;

		fu[1] = "";
		fu[1] += master.renderPrint(request2) + "" + fa;
			

		return fu;
	}
	
	/**
	 * 生成打印页面
	 * @param request2
	 * @param format 为 exportExcel 时导出全部行
	 * @return 标题和页面内容
	 */
	@SneakyThrows
	public static String[] getPrintHtml(HttpServletRequest request2,String format) {
			// Fills a print template. Entry 0 of the result is the title, and entry 1 is the page,
			// with the main fields, sub-area rows and, unless exporting, buttons and print script.
			String[] fang = new String[2];
	
			String gui = ModulRegistry.getModulTarget(request2);
			BillForm master = FunctionAccessCache.getPageForUser(gui, request2);
	
			String id = request2.getParameter("template_id");
			if( TextUtils.isBlank(id)) {
				throw new Exception("打印模版发生异常情况," + "请传入打印模版的ID号!");
			}
			// As used below, the parts are: 0 the outer page, 1 the main placeholders, 2 the main
			// field names, 3 the row placeholders, 4 the row columns, 5 the body, 6 the row
			// template, 7 the sub single-value placeholders and 8 their fields.
			String[] jie = PrintTemplateUtil.getTemplateParts(id);
	
			String[] ming = master.getRelationValues(request2,jie[2]);

			String[] nei = jie[1].split(",");
			String[] wang = jie[2].split(",");
			
			String he = jie[0];
			String es = jie[5];
	
			// Placeholders and field names are paired by index; blank placeholders are skipped.
			for(int i=0;i<nei.length; i++) {
				if(TextUtils.isBlank(nei[i]))  { 
					continue;
				}
				String huo = null;
				// A field written as area.field is formatted with that area's _printBill form; a
				// plain name uses the main form.
				if (wang[i].indexOf(".")>0) {
					String m = wang[i].substring(0, wang[i].indexOf("."));
					huo = wang[i].substring( wang[i].indexOf(".")+1, wang[i].length() );
					
					BillForm zhao = FunctionAccessCache.getPage(m + "_printBill");
					// The sum type is read from the placeholder without its first and last
					// characters.
					String sumType = PrintTemplateUtil.getSumType(PrintTemplateUtil.decodeEntities(nei[i].substring(1, nei[i].length()-1) ));
					ming[i] = formatValue(zhao,huo,ming[i],false,sumType);
				} else {
					String sumType = PrintTemplateUtil.getSumType(PrintTemplateUtil.decodeEntities(nei[i].substring(1, nei[i].length()-1) ));
					ming[i] = formatValue(master,wang[i],ming[i],false,sumType);
					huo = wang[i];
				}
	
				//转义
				nei[i] = nei[i].replace("[", "\\[").replace("]", "\\]").replace("*", "\\*").replace("(", "\\(").replace(")", "\\)");
				//附件字段，不需要转义
				if (  master.mainArea.getItem(huo)!=null &&  master.mainArea.getItem(huo).itemType.equalsIgnoreCase("080")    ) {
					// replaceAll treats the placeholder as a regular expression, so its brackets,
					// asterisks and parentheses are escaped first. Attachment values are inserted
					// without entity encoding.
					es  = es.replaceAll(nei[i],   ming[ i] );
				} else {
					es  = es.replaceAll(nei[i],   PrintTemplateUtil.encodeEntities(  ming[ i]  ) );
				}
			}
			//子项目
			String hui = "";
			// Sub-area output reads only the first sub area, joined to the main record by
			// TableRelationRegistry and the request id.
			if( master.subAreas.length > 0) {
				//子表中的单值字段
				String jia = jie[8];
				String[] dou;
				if (TextUtils.isBlank(jia)) {
					dou = new String[0];
				} else {
					String ke = request2.getParameter("id");
					String qiong = TableRelationRegistry.getSubField(master.mainArea.tableName, master.subAreas[0].tableName);
					// The single-value query returns one flat array, one entry per selected field
					// of each row.
					dou = QueryUtil.query("select " + jia + " from " + master.subAreas[0].tableName  + " where " + qiong + "='" + ke + "'");
				}
				String[] geng = jie[8].split(",");
				String[] nei_1 = jie[7].split(",");
				for(int i=0;i<dou.length; i++) {
					String sumType = PrintTemplateUtil.getSumType(PrintTemplateUtil.decodeEntities(nei_1[i].substring(1, nei_1[i].length()-1) ));
					//转义
					nei_1[i] = nei_1[i].replace("[", "\\[").replace("]", "\\]").replace("(", "\\(").replace(")", "\\)");
					String field = geng[i];
					// The field name is the text after the dot without its last character,
					// formatted against the first sub area's items.
					dou[i] = formatValue(master,field.substring(field.indexOf(".")+1,field.length() - 1),dou[i],true,sumType);
					dou[i] = PrintTemplateUtil.encodeEntities(  dou[i]   );
					es = es.replaceAll(nei_1[i], dou[i]);
				}

				//子区域全部内容
				String[] gong = jie[4].split(",");
				String qing = jie[4];
				String[] rows;
				if (TextUtils.isBlank(qing)) {
					rows = new String[0];
				} else {
					String ke = request2.getParameter("id");
					String qiong = TableRelationRegistry.getSubField(master.mainArea.tableName, master.subAreas[0].tableName);
					rows = QueryUtil.query("select " + qing + " from " + master.subAreas[0].tableName  + " where " + qiong + "='" + ke + "'");
				}

				// Rows come back flat, so cell i belongs to column i % columns, and a row ends
				// when (i + 1) % columns is 0.
				if(rows.length >0) {
					StringBuffer zou = new StringBuffer();
					String wu = PrintTemplateUtil.getParamValue("sub_print_rows" , id);
					// Five rows per page by default, overridden by the template's sub_print_rows
					// parameter. Excel export forces 0, which prints all rows on one page.
					int wen = 5;
					if(TextUtils.isBlank(wu)) {

					} else {
						wen = Integer.parseInt(wu);
					}
					if (format.equalsIgnoreCase("exportExcel")) {
						wen = 0;
					}
					if (  wen == 0  ) {
						//打印所有数据
						String cha = jie[6];				 	
						for(int i=0;i<rows.length;i++) {
							String[] wang_1 = jie[3].split(",");
							// 0xnumber自增字段解析
							if ( rows[i].equalsIgnoreCase("0xnumber") ) {
								// A 0xnumber cell becomes (i + 1) / columns + 1. For example, with
								// 3 columns the first cell of the second row, i = 3, gives 2.
								rows[i] = (i+1)/gong.length + 1 + "" ;
							}
							if (gong[i % gong.length].indexOf(".")>0) {
								int reeceemm = gong[i % gong.length].indexOf(".");
								String field = gong[i % gong.length].substring(reeceemm+1,gong[i % gong.length].length());
								String sumType = PrintTemplateUtil.getSumType(PrintTemplateUtil.decodeEntities(wang_1[i % gong.length].substring(1, wang_1[i % gong.length].length()-1) ));
								rows[i] = formatValue(master,field,rows[i],true,sumType);
							}
							wang_1[i % gong.length] = wang_1[i % gong.length].replace("[", "\\[").replace("]", "\\]").replace("*", "\\*").replace("(", "\\(").replace(")", "\\)");
							cha = cha.replaceAll(wang_1[i % gong.length],    PrintTemplateUtil.encodeEntities(  rows[i]   ) );
							// After a row's last column the filled row template is kept and the
							// template reset for the next row.
							if( (i+1) % gong.length == 0 ) {
								zou.append( cha + "\r\n");
								cha = jie[6];
							}
						}
						// All rows replace the <!--subArea--> marker in one copy of the body.
						hui += es.replaceAll("<!--subArea-->", zou.toString()) + "\r\n";
					} else {
						//分页打印
						String cha = jie[6];				 	
						int huang = 0;
						int gou = 0;
						// Page count is the row count divided by the rows per page, rounded up.
						// For example, 12 rows at 5 per page give 3.
						int yong = (rows.length/gong.length)%wen==0 ? (rows.length/gong.length)/wen : (rows.length/gong.length)/wen+1; 
						for(int i=0;i<rows.length;i++) {
							String[] wang_1 = jie[3].split(",");
							// 0xnumber自增字段解析
							if ( rows[i].equalsIgnoreCase("0xnumber") ) {
								rows[i] = (i+1)/gong.length + 1 + "" ;
							}
							if (gong[i % gong.length].indexOf(".")>0) {
								int reeceemm = gong[i % gong.length].indexOf(".");
								String field = gong[i % gong.length].substring(reeceemm+1,gong[i % gong.length].length());
								String sumType = PrintTemplateUtil.getSumType(PrintTemplateUtil.decodeEntities(wang_1[i % gong.length].substring(1, wang_1[i % gong.length].length()-1) ));
								rows[i] = formatValue(master,field,rows[i],true,sumType);
							}
							wang_1[i % gong.length] = wang_1[i % gong.length].replace("[", "\\[").replace("]", "\\]").replace("*", "\\*").replace("(", "\\(").replace(")", "\\)");
							cha = cha.replaceAll(wang_1[i % gong.length], PrintTemplateUtil.encodeEntities(  rows[i]   ) );
							if( (i+1) % gong.length == 0 ) {
								zou.append( cha + "\r\n");
								cha = jie[6];
								huang ++;
								// A page is flushed when it is full or at the last cell, adding
								// one more copy of the body with that page's rows.
								if ((huang==wen) || (i==rows.length-1)) { 
									gou ++;
									hui += es.replaceAll("<!--subArea-->", zou.toString()) + "\r\n";
									// Page numbers are added only when there is more than one
									// page, and a page break goes between pages but not after the
									// last.
									if (yong>1) {
										hui += "<p class=3DMsoNormal align=3Dcenter style=3D'text-align:center'><span style=3D'font-size:9.0pt'>&#31532;&#32;"+ PrintTemplateUtil.encodeEntities(  String.valueOf(gou)   )  +"&#32;&#39029;&#32;&#47;&#32;&#20849;&#32;"+ PrintTemplateUtil.encodeEntities(  String.valueOf(yong)   )  +"&#32;&#39029;</span></p>\r\n";
										if(gou<yong) {
											hui += "<br clear=3Dall style=3D'page-break-before:always'>\r\n";
										}
									}
									zou.delete(0,zou.length());
									huang = 0;
								}
							} 
						}
					}
				} else if ( es.indexOf("<!--subArea-->")>=0) {
					// With no rows the sub table is cut out: the text from the last <table and the
					// last <p before the marker is dropped, along with everything up to the first
					// </table> after it (8 characters long).
					String yue = es.substring(0, es.indexOf("<!--subArea-->"));
					yue = yue.substring(0,yue.lastIndexOf("<table")); //去除子区域的表格
					String shan = es.substring(es.indexOf("<!--subArea-->"));
					yue = yue.substring(0, yue.lastIndexOf("<p")) + shan.substring(shan.indexOf("</table>")+8);
					hui += yue + "\r\n";
				} else {
					hui = es + "\r\n";
				}
			} else {
				hui = es;
			}
	
			String xiao = "";
			// The export output is only the outer page with the body; the buttons and script are
			// left out.
			if (format.equalsIgnoreCase("exportExcel")) {
				xiao = he.replace("<!--mainArea-->", hui);	 
			} else {
				StringBuffer cha = new StringBuffer();	//顶部的按钮
				cha.append("\r\n\r\n<div align=3Dright id=3D\"button_area_top\" style=3D\"text-align:right;padding-right:20px;\">");
				cha.append("\r\n  " + "<input type=3D\"button\" style=3D\"border:1px solid black;padding-top:3px;\" value=3D\"" + PrintTemplateUtil.encodeEntities(  "打印单据"  )+ "\" onclick=3D\"printData();\">" );
				cha.append("\r\n  " + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
				cha.append("\r\n  " + "<input type=3D\"button\" style=3D\"border:1px solid black;padding-top:3px;\" value=3D\"" + PrintTemplateUtil.encodeEntities(  "关闭页面"  )+ "\" onclick=3D\"window.opener=3Dnull;window.close();\">" );
				cha.append("\r\n" + "</div>" + "\r\n");
				
				StringBuffer miao = new StringBuffer(); //底部的按钮

				miao.append("\r\n\r\n<div align=3Dcenter id=3D\"button_area_bottom\" >");
				miao.append("\r\n  " + "<br><input type=3D\"button\" style=3D\"border:1px solid black;padding-top:3px;\" value=3D\"" + PrintTemplateUtil.encodeEntities(  "打印单据"  )+ "\" onclick=3D\"printData();\">");
				miao.append("\r\n  " + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
				miao.append("\r\n  " + "<input type=3D\"button\" style=3D\"border:1px solid black;padding-top:3px;\" value=3D\"" + PrintTemplateUtil.encodeEntities(  "关闭页面"  )+ "\" onclick=3D\"window.opener=3Dnull;window.close();\">");
				miao.append("\r\n" + "</div>" + "\r\n");
				miao.append("<script>\r\n");
				miao.append("function _xt_getajaxRequest () {\r\n");   
				miao.append("var ajaxRequest;=20\r\n"); 
				miao.append("var resultText;=20\r\n"); 
				miao.append("try{\r\n"); 
				miao.append("\tajaxRequest =3D new XMLHttpRequest();\r\n"); 
				miao.append("} catch (e){\r\n"); 
				miao.append("\ttry{\r\n"); 
				miao.append("\t\tajaxRequest =3D new ActiveXObject(\"Msxml2.XMLHTTP\");\r\n"); 
				miao.append("\t} catch (e) {\r\n"); 
				miao.append("\t\ttry{\r\n"); 
				miao.append("\t\t\tajaxRequest =3D new ActiveXObject(\"Microsoft.XMLHTTP\");\r\n"); 
				miao.append("\t} catch (e){\r\n"); 
				miao.append("\t\treturn null;\r\n"); 
				miao.append("\t}\r\n"); 
				miao.append("}\r\n"); 
				miao.append("}\r\n"); 
				miao.append("return ajaxRequest;=20\r\n"); 
				miao.append("}\r\n"); 
			
				miao.append("function  ajaxUpdate (sql, callbackName) {\r\n");  
				miao.append("var ajaxRequest=3D _xt_getajaxRequest ();\r\n"); 
				// The update request goes to a page on the same scheme, host and port as this
				// request.
				miao.append("var url=3D\"" + request2.getScheme() + "://" + request2.getServerName() + ":" + request2.getServerPort() +  "/emadmin/shared/xt_get_ajax_update.jsp\";\r\n");
				miao.append(" var queryString=3D\"sql=3D\"+\tencodeURIComponent(sql)+\"\"\r\n");  
				miao.append("ajaxRequest.onreadystatechange =3D function(){\r\n"); 
				miao.append("\tif(ajaxRequest.readyState =3D=3D 4){\r\n"); 
				miao.append("         if(ajaxRequest.status=3D=3D200){\r\n"); 
				miao.append("            var rs=3DajaxRequest.responseText;\r\n"); 
				// The callback gets '' when the response contains the fixed marker text, and the
				// trimmed response otherwise.
				miao.append("\t\t\tif (callbackName!=3Dnull && callbackName.length>0) {\r\n");  
				miao.append("\t\t\tif (rs.indexOf(\"!!!#$Ok#$!!!\")>=3D0) {\r\n"); 
				miao.append("\t\t\t\teval(callbackName+\"('')\");=20\r\n"); 
				miao.append("\t\t\t} else {\r\n"); 
				miao.append("\t\t\t\tvar rs1=3Drs.trim();\r\n"); 
				miao.append("\t\t\t\teval(callbackName+\"(rs1)\");=20\r\n"); 
				miao.append("\t\t\t}\r\n"); 
				miao.append("\t\t}\r\n"); 
				miao.append("       }\r\n"); 
				miao.append("}\r\n"); 
				miao.append("}\r\n"); 
			
				miao.append("ajaxRequest.open(\"POST\", url, true);\r\n"); 
				miao.append("ajaxRequest.setRequestHeader(\"Content-Type\",\"application/x-www-form-urlencoded\");\r\n"); 
				miao.append("ajaxRequest.setRequestHeader(\"Cache-Control\",\"no-cache\");\r\n"); 
				miao.append("ajaxRequest.setRequestHeader(\"Pragma\",\"no-cache\");\r\n"); 
				miao.append("ajaxRequest.send(queryString);=20\r\n"); 
				miao.append("}\r\n");
				// printData hides both button areas before calling window.print so they do not
				// appear on paper.
				miao.append("function printData(){\r\n");
				miao.append("document.getElementById('button_area_top').style.display=3D'none';\r\n");
				miao.append("document.getElementById('button_area_bottom').style.display=3D'none';\r\n");
				miao.append("window.print();\r\n");
				
				TableDefine y = TableMetaHelper.getTableInfo(master.mainArea.tableName);
				//累计打印次数
				if (y.printFlag.equalsIgnoreCase("1")) {
					// When the table's printFlag is "1", each print also increments
					// xt_bill_print_count for the row named by the id parameter.
					miao.append("ajaxUpdate(\"update " + master.mainArea.tableName + " set xt_bill_print_count=3Dxt_bill_print_count+1 where " + master.mainArea.pkColumnName + "=3D'" + request2.getParameter("id") + "' \",printDataCallBack);\r\n");
				}
				miao.append("}\r\n");
				miao.append( "function printDataCallBack(obj){\r\n" );
				miao.append("}\r\n");
				miao.append("</script>\r\n");
	
				xiao = he.replace("<!--mainArea-->", cha.toString() + hui   +  miao.toString());	 
			}
	
			// The title is the table's display name followed by 详情.
			fang[0] = TableMetaHelper.getTableInfo(master.mainArea.tableName).displayName + "详情";
			
			fang[1] = xiao;
			
			return fang;
	}
	
	/**
	 * 加载单据并填入指定主键的数据
	 */
	public static BillForm loadBillDefinition(String name,String key) {
		// Returns null for a blank name or key, or when no page has that name; otherwise returns
		// the page filled with the stored record.
		if ( TextUtils.isBlank( name ) == true ) {
			return null;
		}
		if ( TextUtils.isBlank( key ) == true ) {
			return null;
		}
		BillForm fu = FunctionAccessCache.getPage(name);
		if (fu==null) {
			return null;
		}
		// A missing record still fills the page, using the zero-length result of queryBillData.
		fu.fillRecords(queryBillData(fu,key));

		return fu;
	}
	
	/**
	 * Renders the edit form for the bill named by the id parameter, after the checks that can
	 * refuse the edit.
	 */
	public static String getBillDetailHtml(HttpServletRequest request) {
		String xiao = "";
		String fa = "\r\n";
	
		String gui = ModulRegistry.getModulTarget(request);
		BillForm fu = FunctionAccessCache.getPageForUser(gui, request);
		String[][] cha = queryBillDataFromRequest(fu,request);
		String dou = request.getParameter("id");
		
		String ming = fu.mainArea.tableName;
		String ri = dou;

		// Besides throwing for locked bills, this can mark non-editable fields read-only through
		// lockNonSelectedFields, and the rendering below shows that.
		checkAuditLock(fu,
					   ming,
					   fu.mainArea.pkColumnName,
					   ri);

		// The cw_kjkm_updateBill form also runs the account delete validation for this id before
		// rendering.
		if(fu.billName.equalsIgnoreCase("cw_kjkm_updateBill")) {
			OptionSourceService.validateDelete("cw_kjkm", dou);//验证是否可以删除科目
		}
		
		if ( cha.length>0 ) {
			fu.fillRecords(cha);
		}

		//关联表检查是否已经使用
		BillRelationCache.checkRelatedBills(fu, dou);

		xiao += "" + fa;
		xiao += fu.render(request) + fa;
		xiao += "<table width=\"100%\"  border=\"0\">" + fa;
		xiao += "  <tr>" + fa;
		// The url parameter is kept in a hidden field, with a leading space added inside the
		// value.
		xiao += "    <td align=\"center\"><input type=\"hidden\" name=\"url\" value=\" " + request.getParameter("url")+ "\">" + "</td>" + fa;
		xiao += "  </tr>" + fa;
		xiao += "</table>" + fa;
		xiao += "" + fa;

		return xiao;
	}
	
	  /**
	   * Formats one print value. Without a form the raw value is returned. objbool false searches
	   * the whole form and true searches the first sub area.
	   */
	  private static String formatValue(BillForm master, String huo, String ta, Boolean objbool, String format) {
	    	BillAreaItem zuo = null;
	
	    	if (master==null) {
	    		return ta;
	    	}
			if (objbool == false) {
				zuo = master.findItem(huo);
			} else {
				zuo = master.subAreas[0].getItem(huo);  
			}
			// The value is put into the item so that getDisplayValue formats it with the item's
			// own rules.
			zuo.value =   ta;
		
			// The dxhj and dx formats turn the numeric value into a Chinese money amount through
			// chineseMoney, skipping the item's formatting.
			if( format.equalsIgnoreCase("dxhj") || format.equalsIgnoreCase("dx") ) {
				//大写合计
				double e  = TextUtils.parseDoubleSafe(ta);
				chineseMoney cm = new chineseMoney();
				ta = cm.getChineseMoney(e);
			} else {
				ta = zuo.getDisplayValue();
				// A blank display of &nbsp; becomes a single space.
				if ( ta.equalsIgnoreCase("&nbsp;") ) {
					ta = " ";
				}
			}
		return ta;
	}

	      /**
	       * 已审核单据中，只有勾选的字段可以修改
	       * @return 是否有勾选字段
	       */
	      private static boolean lockNonSelectedFields(BillForm master,String flag) { 
				// Only the audited flag "1" is handled. It returns whether any main or first
				// sub-area item is editable after audit.
				boolean bool = false;
				if (flag.equalsIgnoreCase("1")) {
					for(int i=0;i<master.mainArea.items.length;i++) {
						if(master.mainArea.items[i].auditEditable.equalsIgnoreCase("1")) {
							bool = true;
						}
					}
					if (master.subAreas.length>0) {
						for(int i=0;i<master.subAreas[0].items.length;i++) {
							if(master.subAreas[0].items[i].auditEditable.equalsIgnoreCase("1")) {
								bool = true;
							}
						}
					}
					// When such items exist, every other main and first sub-area item is marked
					// read-only. With none, nothing changes and checkAuditLock throws.
					if (bool) {	//有勾选字段，才锁定
						for(int i=0;i<master.mainArea.items.length;i++) {
							if(master.mainArea.items[i].auditEditable.equalsIgnoreCase("1")) {
								
							} else {
								master.mainArea.items[i].isReadonly = "1";
							} 
						}
						if (master.subAreas.length>0) {
							for(int i=0;i<master.subAreas[0].items.length;i++) {
								if(master.subAreas[0].items[i].auditEditable.equalsIgnoreCase("1")) {
									
								} else {
									master.subAreas[0].items[i].isReadonly = "1";
								} 
							}
						}
					}
				} else { 

				}
				return bool;
		}
			
	 	/**
	 	 * A blank label is stored as ""; the remark is stored as given, which may be null or
	 	 * blank.
	 	 */
	 	public QueryItem (String pa,String me,String do2,String huang_1) {
	 		name = pa;
	 		value = me;
	 		if(TextUtils.isBlank(do2)==false) {
	 			label = do2;
	 		} else{
	 			label = "";
	 		}
	 		if(TextUtils.isBlank(huang_1)) {

	 		}
	 		remark = huang_1;

	 	}
	 	
	 	/**
	 	 * This constructor always sets the remark to "" and stores the label as given.
	 	 */
	 	public QueryItem (String pa,String me,String do2) {
	 		name = pa;
	 		value = me;
	 		label = do2;
	 		remark = "";

	 	}

		/**
		 * Each item becomes the triple-dollar marker followed by name, value, label and remark
		 * joined by the tilde marker, with a blank label or remark written as null. An empty list
		 * gives "".
		 */
		public static String   serializeItems(ArrayList wang) {
			String shen = "";
			for(int i=0;i<wang.size();i++) {
				QueryItem qi = (QueryItem)wang.get(i);
				String ye = qi.name + AppConfig.tildeMarker + qi.value;
				if (TextUtils.isBlank(qi.label)==false) {
					ye +=  AppConfig.tildeMarker + qi.label;
				} else {
					ye +=  AppConfig.tildeMarker + "null";
				}
				if ( TextUtils.isBlank(qi.remark)==false) {
					ye += AppConfig.tildeMarker + qi.remark;
				} else {
					ye += AppConfig.tildeMarker + "null";
				}
				// The marker comes before every item, including the first, so the result starts
				// with it.
				shen += AppConfig.tripleDollarMarker + ye ;
			}

			return shen;
		}
}
