/*
 * Covers the system utilities: bill numbers built from prefix, date, department, reference value
 * and serial number; preference reads and writes by name; moving operation logs in a date range
 * into the history table; and the backup settings check. Each part inserts its own rows with job22
 * ids.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.lf.lfbase.common.DjhProcedureCaller;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

/** 任务22：系统——单据编号（getComplexDJH）、首选项、日志转移、备份设置 */
public class SystemTest extends ServeTestBase {

	@Test
	public void billNumbersPreferencesLogTransferAndBackupSettings() {
		// 单据编号：前缀 + 日期 + 4位流水号，逐个加1
		UpdateUtil.executeUpdate("insert into xt_bill_no (id,bh_name,qz,rq_gs,lsh_cd,sf_bm) values ('job22_cg','job22采购单号','CG','yyyyMMdd','4','0')");
		// today() is yyyy-MM-dd, and removing the dashes matches the 'yyyyMMdd' format. For
		// example, 2026-03-05 gives CG202603050001 first and CG202603050002 next.
		String day = TextUtils.today().replace("-", "");
		assertEquals("CG" + day + "0001", Api.getXtLsh("job22_cg"));
		assertEquals("CG" + day + "0002", Api.getXtLsh("job22_cg"));
		// An id missing from xt_bill_no gives an empty string, not an exception.
		assertEquals("", Api.getXtLsh("job22_none"));
		// 带部门编码和参照值、不带日期，3位流水号；要大于单据表该列中已有的同头编号
		UpdateUtil.executeUpdate("insert into xt_bill_no (id,bh_name,qz,rq_gs,lsh_cd,sf_bm) values ('job22_ht','job22合同号','HT','','3','1')");
		UpdateUtil.executeUpdate("insert into cg_dd (id,ddrq) values ('HT001A007','2026-01-01')");
		// With sf_bm '1' and no date, the number is prefix, department 001, reference A, then a
		// 3-digit serial. The existing HT001A007 in cg_dd.id pushes the next serial to 008, while
		// department 002 has no rows and starts at 001.
		assertEquals("HT001A008", DjhProcedureCaller.queryComplexDjh("job22_ht", "001", "A", "cg_dd.id"));
		assertEquals("HT002A001", DjhProcedureCaller.queryComplexDjh("job22_ht", "002", "A", "cg_dd.id"));
		// The seed row is removed so it cannot raise numbers for other tests.
		UpdateUtil.executeUpdate("delete from cg_dd where id = 'HT001A007'");

		// 首选项：按名称读写，首选项页面按名称提交
		Api.setXtPreferenceValueByName("job22_pref", "v1");
		assertEquals("v1", Api.getXtPreferenceValueByName("job22_pref"));
		// setPreference takes each request parameter name as the preference name.
		Serve.setPreference(request("job22_pref", "v2"));
		assertEquals("v2", Api.getXtPreferenceValueByName("job22_pref"));

		// 手工日志转移：日期范围内的操作日志移入历史日志
		UpdateUtil.executeUpdate("insert into xt_log (id,uid,opt,datetime,ip,ywb,yw_id,identifier,content) values ('job22_l1','1','1','2001-01-02 10:00:00','','','','','job22')");
		UpdateUtil.executeUpdate("insert into xt_log (id,uid,opt,datetime,ip,ywb,yw_id,identifier,content) values ('job22_l2','1','1','2001-02-02 10:00:00','','','','','job22')");
		// The range 2001-01-01 to 2001-01-31 covers l1, dated 2 January, but not l2, dated 2
		// February.
		LogService.save(request("backuptype", "manu", "ksrq", "2001-01-01", "jsrq", "2001-01-31"));
		assertArrayEquals(new String[] {"job22_l1"}, QueryUtil.query("select id from xt_log_history where content = 'job22'"));
		assertArrayEquals(new String[] {"job22_l2"}, QueryUtil.query("select id from xt_log where content = 'job22'"));
		assertArrayEquals(new String[] {"001", "manu", "02"}, LogService.read());

		// 备份设置少了目录：代码自己的提示
		try {
			// A request without a path is refused with an exception carrying this message.
			BackupService.save(request("backuptype", "manu"));
			fail();
		} catch (Exception e) {
			assertEquals("传入的参数不正确！属于非正常调用。", e.getMessage());
		}
	}
}
