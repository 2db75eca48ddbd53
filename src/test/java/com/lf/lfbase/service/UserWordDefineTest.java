package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.lf.lfbase.db.QueryUtil;

/**
 * Job 23（用户 Word 定义）：从 Word 模板中的 [列名] 读出业务列，重复的列名给出提示，删除定义连同它的列。
 */
public class UserWordDefineTest extends ServeTestBase {

	@Test
	public void readColumnsFromTemplateAndDelete() {
		Api.ub("insert into xt_uword_define (id,name,father_table_name,word_template,cxgw,sjwhgw,reg_db_script_id,jlbz,shbz,table_name,hzbz) values "
				+ "('uwd_leave','设计请假单','','<p>请假人：[请假人] 天数：[请假天数]</p><p>事由：[<b>事由</b>]</p>','','','','1','0','','0'), "
				+ "('uwd_twice','设计出差单','','<p>[出差人] [出差人]</p>','','','','1','0','','0')");

		String html = Serve.getUserWordDefineSet(request("id", "uwd_leave"));
		assertTrue(html, html.contains("请假天数") && html.contains("colume_type_"));
		assertArrayEquals(new String[] { "wus_qjr", "请假人", "wus_qjts", "请假天数", "wus_sy", "事由" },
				QueryUtil.query("select colume_name,display_name from xt_uword_define_colume where fid = 'uwd_leave' order by row_index"));

		try {
			Serve.getUserWordDefineSet(request("id", "uwd_twice"));
			fail("a repeated column name is refused");
		} catch (Exception e) {
			assertEquals("你定义的列名称[出差人]重复了！", e.getMessage());
		}

		Serve.userWordDefineDelete(request("id", "uwd_leave"));
		assertEquals("0", QueryUtil.query("select count(*) from xt_uword_define where id = 'uwd_leave'")[0]);
		assertEquals("0", QueryUtil.query("select count(*) from xt_uword_define_colume where fid = 'uwd_leave'")[0]);
	}
}
