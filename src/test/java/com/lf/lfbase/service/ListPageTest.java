/*
 * Covers the designer-generated order list page and the Api paging helpers. A shared seeding
 * method builds 25 orders whose customer, date, amount and status follow from their index, so each
 * expected count below can be worked out by hand. list() renders one page and reduces it to plain
 * text; message() captures the text of the exception a call throws. PrintTemplateTest reuses both
 * helpers and the seed data. List state such as the chosen sort carries over between calls on the
 * admin session, as the sort toggle shows.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4：列表页（关键字、筛选、筛选方案、排序、汇总、翻页、默认列、系统限制条件）与 Api 的分页查询 */
public class ListPageTest extends ServeTestBase {

	/** 设计器定义的业务表（designer-tables.txt）与 25 张设计订单，库中已有时不再建 */
	static synchronized void defineDesignerTables() throws Exception {
		// Defines the designer tables first, because the inserts below need dsg_order and
		// dsg_order_sub to exist.
		DesignerTest.defineTables();
		// Seeding is skipped when lst01 already exists, so both test classes can call this on one
		// database without duplicate keys. synchronized keeps two callers from seeding at once.
		if (Api.sb("select id from dsg_order where id='lst01'").length == 0) {
			StringBuilder sql = new StringBuilder();
			for (int i = 1; i <= 25; i++) {
				String n = String.format("%02d", i);
				// Order i gets suffix NN in its id, customer and date (2026-12-NN), amount
				// i*10+0.5, and status 0002 when i is a multiple of three, else 0001. For example,
				// i=3 gives lst03, 客户03, 30.5, 0002.
				sql.append("insert into dsg_order (id,user_khmc,user_ddrq,user_je,user_zt,user_bz) values ('lst" + n
						+ "','客户" + n + "','2026-12-" + n + "'," + (i * 10) + ".5,'" + (i % 3 == 0 ? "0002" : "0001")
						+ "','备注" + n + "')\r\n");
			}
			// Child lines point to their order through user_zbbh: lst01 gets two, lst02 one.
			sql.append("insert into dsg_order_sub (id,user_zbbh,user_spmc,user_sl,user_dj) values ('lsts1','lst01','螺丝',3,1.5)\r\n");
			sql.append("insert into dsg_order_sub (id,user_zbbh,user_spmc,user_sl,user_dj) values ('lsts2','lst01','螺母',4,2)\r\n");
			sql.append("insert into dsg_order_sub (id,user_zbbh,user_spmc,user_sl,user_dj) values ('lsts3','lst02','垫片',5,0.5)");
			// All statements go to Api.ub as one script, one statement per line.
			Api.ub(sql.toString());
		}
	}

	@BeforeClass
	public static void tables() throws Exception {
		defineDesignerTables();
	}

	/**
	 * Prepends the list module id, renders the page, strips tags and &nbsp;, and collapses
	 * whitespace. Assertions can then match visible text such as "共 25 条记录" whatever the markup.
	 */
	static String list(String... params) {
		String[] all = new String[params.length + 2];
		all[0] = "modul_id";
		all[1] = "dsg_order_listModul";
		System.arraycopy(params, 0, all, 2, params.length);
		return Serve.getListResult(request(all))[1].replaceAll("<[^>]*>", " ").replaceAll("&nbsp;", " ").replaceAll("\\s+", " ");
	}

	/**
	 * fail() throws when the call raised nothing, so the null return is never reached.
	 */
	static String message(Runnable call) {
		try {
			call.run();
		} catch (Exception e) {
			return e.getMessage();
		}
		fail("no message");
		return null;
	}

	@Test
	public void listSearchFilterSchemeSortSumsAndPages() {
		assertTrue(Serve.getListTemplate(request("modul_id", "dsg_order_listModul")).contains("客户名称"));
		// Page one holds 客户25 down to 客户06 but not 客户05. That means 20 rows per page, in
		// descending order under the default sort.
		String page1 = list("keyword", "客户", "clear_user_order", "1", "is_reopen", "1", "selectitem", "dsg_order_list_user_khmc", "selectitem",
				"dsg_order_list_user_ddrq", "selectitem", "dsg_order_list_user_je", "selectitem", "dsg_order_list_user_zt");
		assertTrue(page1.contains("客户25") && page1.contains("客户06") && !page1.contains("客户05"));
		assertTrue(page1.contains("共 25 条记录"));
		// Page 2 is requested with the known total in sum_count and holds the remaining five rows,
		// 05 to 01.
		String page2 = list("keyword", "客户", "start_page", "2", "sum_count", "25");
		assertTrue(page2.contains("客户05") && page2.contains("客户01") && !page2.contains("客户06"));
		assertTrue(page2.contains("第 2 页/共 2 页") && page2.contains("新建") && page2.contains("完成"));

		// Worked example: "客户1" matches only 客户10 to 客户19, since 客户01 reads "客户0…". That gives 10
		// rows.
		assertTrue(list("keyword", "客户1").contains("共 10 条记录"));
		// Worked example: amounts between 100 and 150 are 100.5, 110.5, 120.5, 130.5 and 140.5,
		// five rows. 150.5 lies above the bound.
		String je = list("is_reopen", "1", "dsg_order_listuser_je211", "100", "dsg_order_listuser_je212", "150",
				"userSelectOrder", "dsg_order_list_user_je");
		assertTrue(je.contains("共 5 条记录") && je.indexOf("140.50") < je.indexOf("100.50"));
		// Sending the same sort column a second time reverses the order, so 100.50 now precedes
		// 140.50.
		je = list("is_reopen", "1", "dsg_order_listuser_je211", "100", "dsg_order_listuser_je212", "150",
				"userSelectOrder", "dsg_order_list_user_je");
		assertTrue(je.indexOf("100.50") < je.indexOf("140.50"));
		// A non-numeric bound is rejected with a message that starts with the column title.
		assertEquals("金额  筛选条件的格式不正确！", message(() -> list("is_reopen", "1", "dsg_order_listuser_je211", "abc")));
		String sums = list("keyword", "客户", "is_reopen", "1", "is_group", "1", "selectitem", // 仍按用户选的金额排序
				"dsg_order_list_user_zt", "selectitem", "dsg_order_list_count_row");
		assertTrue(sums.contains("总 计 25 "));

		// 筛选方案：金额与状态，存为收藏后按方案打开，再改名
		String template = Serve.saveNewFilterSetTemplate(request("filtertemplateid", "dsg_order_list_d",
				"dsg_order_listuser_je", "1", "dsg_order_listuser_je_21", "21", "dsg_order_listuser_zt", "1",
				"dsg_order_listuser_zt_41", "41"));
		// With no filter field selected, saving returns an empty string instead of a template id.
		assertEquals("", Serve.saveNewFilterSetTemplate(request("filtertemplateid", "dsg_order_list_d")));
		assertTrue(Serve.getFilterSetTemplateJsp(request("filtertemplateid", template)).contains("金额"));
		// Worked example: status 0002 belongs to orders 3, 6, …, 24 (eight rows), and the lower
		// bound 50 removes 30.5, leaving seven. collection_title stores these settings as a named
		// scheme.
		assertTrue(list("is_reopen", "1", "filtertemplateid", template, "old_filtertemplateid", template,
				"dsg_order_listuser_zt411", "0002", "dsg_order_listuser_je211", "50", "collection_title", "lists完成大单")
				.contains("共 7 条记录"));
		String scheme = Api.sb("select id from xt_list_filter_scheme where title='lists完成大单'")[0];
		// Opening the saved scheme by its id alone gives the same seven rows.
		assertTrue(list("schemeid", scheme).contains("共 7 条记录"));
		String edit = "list_id=dsg_order_list&listjsp=/emadmin/jsp/common/list.jsp&modul_id=dsg_order_listModul";
		// The query string is split on both & and =, giving the alternating name/value array that
		// request() expects.
		assertTrue(Serve.getXtListFilterCollectionEditTemplate(request(edit.split("[&=]"))).contains(scheme + "_title"));
		Serve.xtListFilterCollectionEditSave(request((edit + "&" + scheme + "_title=lists完成单&" + scheme
				+ "_row_index=5&" + scheme + "_display_place=0").split("[&=]")));
		assertEquals("lists完成单", Api.sb("select title from xt_list_filter_scheme where id='" + scheme + "'")[0]);

		// 默认列与系统限制条件
		Serve.saveListDefaultItems(request("id", "dsg_order_list", "selectitem", "dsg_order_list_user_khmc",
				"selectitem", "dsg_order_list_user_je", "selectitem", "dsg_order_list_user_zt"));
		assertEquals("dsg_order_list_user_khmc,dsg_order_list_user_je,dsg_order_list_user_zt",
				Api.sb("select default_items from xt_list where id='dsg_order_list'")[0]);
		assertTrue(Serve.getListDefaultItems(request("id", "dsg_order_list")).contains("客户名称"));
		// Saving with no selectitem is refused with this message.
		assertEquals("你没有选择默认项目!", message(() -> Serve.saveListDefaultItems(request("id", "dsg_order_list"))));
		Serve.saveListSystemFilter(request("id", "dsg_order_list", "modul_id", "dsg_order_listModul", "xxbt",
				"lists大额", "default_filter", "dsg_order.user_je>200"));
		// A condition naming a column the table does not have is refused with this message.
		assertEquals("你录入的筛选条件不合法！", message(() -> Serve.saveListSystemFilter(request("id", "dsg_order_list",
				"modul_id", "dsg_order_listModul", "xxbt", "lists错", "default_filter", "dsg_order.no_col>1"))));
		String item = Api.sb("select id from xt_list_filter_item where item_title='lists大额'")[0];
		// Worked example: the saved condition user_je>200 keeps orders 20 to 25 (amounts 200.5 to
		// 250.5), six rows.
		template = Serve.saveNewFilterSetTemplate(request("filtertemplateid", "dsg_order_list_d", item, "1"));
		assertTrue(list("is_reopen", "1", "filtertemplateid", template, "old_filtertemplateid", template,
				item + "611", "1").contains("共 6 条记录"));
	}

	@Test
	public void apiPagesAndDynamicTable() {
		// Worked example: page 3 of size 10 holds rows 21 to 25. Each row is flattened into three
		// values (row number, then the two selected columns), so 5 × 3 = 15. The first entry
		// carries the total, 25.
		String[][] page = Api.execSpForGetPage("select id,user_khmc from dsg_order where id like 'lst%'", 3, 10);
		assertEquals("25", page[0][0]);
		assertEquals(5 * 3, page[1].length);
		// Ordered by id, page 2 starts at row 11: lst11 with amount 110.5, in the column's
		// returned format.
		page = Api.execSpForGetPage("select id,user_je from dsg_order where id like 'lst%'", 2, 10, "order by id");
		assertArrayEquals(new String[] { "11", "lst11", "110.50000000" }, new String[] { page[1][0], page[1][1], page[1][2] });
		// The template holds the <_from_>, <_to_> and <_where_filter_> placeholders. Its quotes
		// are doubled because the template is itself inside a SQL string literal.
		Api.ub("delete from xt_dynamic_table where table_name='lists_dyn'\r\n"
				+ "insert into xt_dynamic_table (table_name,template) values ('lists_dyn','(select user_zt,sum(user_je) je from dsg_order where user_ddrq>=''<_from_>'' and user_ddrq<=''<_to_>'' <_where_filter_> group by user_zt) lists_dyn')");
		// Worked example: dates 12-01 to 12-10 with user_je>50 keep orders 5 to 10. Orders 6 and 9
		// have status 0002: 60.5+90.5 = 151. Orders 5, 7, 8 and 10 give 50.5+70.5+80.5+100.5 =
		// 302.
		String from = Api.getDTable("lists_dyn", "_from_", "2026-12-01", "_to_", "2026-12-10", "user_je>50");
		assertArrayEquals(new String[] { "0001", "302.00000000", "0002", "151.00000000" },
				Api.sb("select user_zt,je from " + from + " order by user_zt"));
		assertEquals("未找到动态表的定义：lists_none",
				message(() -> Api.getDTable("lists_none", "_from_", "1", "_to_", "2", "1=1")));
	}
}
