/*
 * Drives the count page of the designer table dsg_order, from grouped results through favorites,
 * default items, a drill-down filter and a chart image. The designer tables are created once per
 * class before the test. The page is opened once and then reopened with a collection title, which
 * stores a favorite. That favorite's id, read back from xt_count_favorite, keys its later rename.
 * The text helper flattens HTML so the asserts can match cell sequences as plain strings.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Job 11：统计页（按状态分组的记录数）、常用统计、默认项目、统计图 */
public class CountStatTest extends ServeTestBase {

	@BeforeClass
	public static void tables() throws Exception {
		ListPageTest.defineDesignerTables();
	}

	/**
	 * Turns each tag and each &nbsp; into a space and collapses whitespace runs. For example
	 * "<td>合计</td><td>25</td>" becomes " 合计 25 ".
	 */
	static String text(String html) {
		return html.replaceAll("<[^>]*>", " ").replaceAll("&nbsp;", " ").replaceAll("\\s+", " ");
	}

	/**
	 * Delegates to the message helper in ListPageTest.
	 */
	static String message(Runnable call) {
		return ListPageTest.message(call);
	}

	@Test
	public void countGroupedByStateWithFavoriteDefaultsAndChart() throws Exception {
		// 先打开统计页，再把它收藏（收藏记下的是上一次打开的地址与参数）
		MockHttpServletRequest open = request("modul_id", "dsg_order_countModul", "selecttarget",
				"dsg_order_t_commontargenum", "selectleftgroup", "dsg_order_g_user_zt");
		// The favorite stores this address, and the rename below redirects back to the same jsp.
		open.setRequestURI("/emadmin/jsp/common/count.jsp");
		Serve.getCountResult(open, null);
		MockHttpServletRequest countRequest = request("modul_id", "dsg_order_countModul", "selecttarget",
				"dsg_order_t_commontargenum", "selectleftgroup", "dsg_order_g_user_zt", "count_collection_title", "lists按状态");
		countRequest.setRequestURI("/emadmin/jsp/common/count.jsp");
		String[] page = Serve.getCountResult(countRequest, null);
		assertTrue(text(page[0]).contains("lists按状态"));
		// The grouped counts add up: 17 新建 plus 8 完成 gives the 合计 of 25.
		assertTrue(text(page[1]).contains("状态 合计 25 新建 17 完成 8 "));
		String favorite = Api.sb("select id from xt_count_favorite where title='lists按状态'")[0];
		assertTrue(Serve.getCountFavorite(request("favoriteid", favorite)).contains("dsg_order_g_user_zt"));
		String edit = "count_id=dsg_order_c_&countjsp=/emadmin/jsp/common/count.jsp&modul_id=dsg_order_countModul";
		// Splitting on & and = yields alternating names and values for request. The edit page
		// names favorite fields with the favorite id as prefix, e.g. <id>_title.
		assertTrue(Serve.getXtCountCollectionEditTemplate(request(edit.split("[&=]"))).contains(favorite + "_title"));
		// Saving returns the countjsp address with the module id, and the stored title changes to
		// lists状态.
		assertEquals("/emadmin/jsp/common/count.jsp?modul_id=dsg_order_countModul", Serve.xtCountCollectionEditSave(request(
				(edit + "&" + favorite + "_title=lists状态&" + favorite + "_row_index=3&" + favorite + "_display_place=0").split("[&=]"))));
		assertEquals("lists状态", Api.sb("select title from xt_count_favorite where id='" + favorite + "'")[0]);

		Serve.saveCountDefaultItems(request("id", "dsg_order_c_", "selecttarget", "dsg_order_t_commontargenum",
				"selectleftgroup", "dsg_order_g_user_zt"));
		// The saved defaults land in xt_count as target ids and left groups in that order.
		assertArrayEquals(new String[] { "dsg_order_t_commontargenum", "dsg_order_g_user_zt" },
				Api.sb("select default_target_ids,default_left_groups from xt_count where id='dsg_order_c_'"));
		assertTrue(text(Serve.getCountDefaultItems(request("id", "dsg_order_c_"))).endsWith("selectleftgroup)\"> 状态 "));
		// Saving defaults without selectleftgroup is refused with this message.
		assertEquals("左侧的统计项目不可以为空!", message(() -> Serve.saveCountDefaultItems(request("id", "dsg_order_c_",
				"selecttarget", "dsg_order_t_commontargenum"))));
		assertEquals("dsg_order_countModul", Serve.getListModulOfCountList(request("modul_id", "dsg_order_countModul")));
		String url = Serve.getCountListToNormalListUrl(request("modul_id", "dsg_order_countModul", "selecttarget",
				"dsg_order_t_commontargenum", "selectleftgroup", "dsg_order_g_user_zt", "userCutValue", "0002", "userCutLen", "100", "drillCol", "0"));
		// Takes everything after outfilterid=, which relies on it being the last parameter of the
		// URL. The stored filter carries the userCutValue '0002'.
		String filter = url.substring(url.indexOf("outfilterid=") + "outfilterid=".length());
		assertTrue(Api.sb("select filter_value from xt_list_out_filter where id='" + filter + "'")[0].contains("'0002'"));
		String ndyf = Serve.getNdYfResult(request("nd", "2026", "yf", "12"));
		assertTrue(ndyf.contains("<option value=\"2026\" selected") && ndyf.contains("<option value=\"12\" selected"));
		MockHttpServletRequest chartRequest = request("modul_id", "dsg_order_countModul", "selecttarget",
				"dsg_order_t_commontargenum", "selectleftgroup", "dsg_order_g_user_zt", "result_type", "1");
		Serve.getCountResult(chartRequest, null);
		// spring-web（MediaType）不在测试类路径上，内容类型不经它解析
		MockHttpServletResponse png = new MockHttpServletResponse() {
			@Override
			public void setContentType(String contentType) {
			}
		};
		Serve.show(chartRequest, png);
		// The image is kept under target/lists-chart.png. The check compares the first four bytes
		// with the PNG signature 0x89 'P' 'N' 'G'.
		Files.write(new File("target/lists-chart.png").toPath(), png.getContentAsByteArray());
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, java.util.Arrays.copyOf(png.getContentAsByteArray(), 4));
	}
}
