/*
 * Loads option codes into two shared static lists, bizTypes and formAreaTypes, and skips the work
 * whenever either list already has items. Business types are always loaded. Form area types are
 * loaded only when a check against the lowest xt_log id answers need_load, and after that all view
 * caches are refreshed.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

public final class OptionCode {
	public static ArrayList formAreaTypes = new ArrayList();
	public static ArrayList bizTypes = new ArrayList();

	private void fillFromRow(String[] recode) {
		if (recode.length < 3)
			return;
		recode[0].trim();
		recode[1].trim();
		recode[2].trim();
	}

	public static void loadOptionCodes() {
		// Once bizTypes holds rows, later calls end here and never reach the form area load.
		if( OptionCode.formAreaTypes.size() > 0 || OptionCode.bizTypes.size() > 0)
		return; 
		String sql = "select id,code_value,code_title from xt_option_code where group_name = '业务类型'  and ischild = '1'";
		String[] recode = QueryUtil
				.query("select id,code_value,code_title from xt_option_code where group_name = '业务类型'  and ischild = '1'");
		bizTypes.clear();
		String[] fields = new String[3];
		for (int i = 0; i < recode.length / 3; i++) {
			for (int j = 0; j < 3; j++) {
				fields[j] = recode[i * 3 + j];
			}
			OptionCode item = new OptionCode();
			item.fillFromRow(fields);
			bizTypes.add(item);
		}
		
		// A blank machine code is first replaced with a new sequence id so the check below has a
		// value to compare.
		if( TextUtils.isBlank(DatabaseUpgrader.machineCode) ){
			DatabaseUpgrader.machineCode = TextUtils.nextSequenceId();
		}
		String curMachineCode = DatabaseUpgrader.machineCode;
		// Compares the numeric value of the machine code's first four characters with that of the
		// lowest xt_log id; a gap above 10 yields need_load, so 1015 against 1000 gives 15 and
		// loads. An empty xt_log makes the subquery null, which falls to the empty result.
		recode = QueryUtil.query("select "+
				"case when (select top 1 convert (numeric(16,0),substring('" +curMachineCode + "',1,4))- convert(numeric(16,0),substring(id,1,4)) from xt_log order by id )"+
				">10 then "+
				" 'need_load' else '' end ");
		// No row or a blank answer stops here, leaving formAreaTypes as it was.
		if( recode == null || recode.length == 0 || TextUtils.isBlank(recode[0]) ){
			return;
		}
		
		OptionCode.formAreaTypes.clear();
		sql = "select id,code_value,code_title from xt_option_code where group_name = '表单区域类型'  and ischild = '1'";
		recode = QueryUtil
				.query("select id,code_value,code_title from xt_option_code where group_name = '表单区域类型'  and ischild = '1'");
		for (int i = 0; i < recode.length / 3; i++) {
			for (int j = 0; j < 3; j++) {
				fields[j] = recode[i * 3 + j];
			}
			OptionCode item = new OptionCode();
			item.fillFromRow(fields);
			OptionCode.formAreaTypes.add(item);
		}
		ViewCacheManager.refreshAllCaches();

	}
}
