package com.lf.lfbase.service;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.lf.lfbase.db.QueryUtil;

/**
 * 单据各测试（jobs 5, 6, 7, 24）的共同准备：按 src/test/resources/bills-tables.txt 逐行调用设计器建表（写法同 designer-tables.txt），
 * 同一 JVM 中只建一次。
 */
public abstract class BillTestBase extends ServeTestBase {

	@BeforeClass
	public static synchronized void defineBillTables() throws Exception {
		if (!"0".equals(q("select count(*) from xt_tables where id = 'bil_order'")[0])) return;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				BillTestBase.class.getResourceAsStream("/bills-tables.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.isBlank() || line.startsWith("#")) continue;
				String call = line.substring(0, line.indexOf(' '));
				List<String> params = new ArrayList<>();
				for (String pair : line.substring(call.length() + 1).split("&")) {
					params.add(pair.substring(0, pair.indexOf('=')));
					params.add(pair.substring(pair.indexOf('=') + 1));
				}
				if (call.equals("Api.ub")) {
					Api.ub(params.get(1));
				} else {
					Serve.class.getMethod(call.substring(6), HttpServletRequest.class)
							.invoke(null, request(params.toArray(new String[0])));
				}
			}
		}
		Serve.reloadAll();
	}

	/** 不留下待审核的单据（桌面待办按表统计未审核的单据） */
	@AfterClass
	public static void removePendingBills() {
		Api.ub("delete from bil_order_sub where user_zbbh in (select id from bil_order where shzt<>'1')");
		Api.ub("delete from bil_order where shzt<>'1'");
	}

	static String[] q(String sql) {
		return QueryUtil.query(sql);
	}

	/** 调用 Serve 的方法，应失败：返回代码自己的提示 */
	static String error(String method, String... params) throws Exception {
		try {
			Serve.class.getMethod(method, HttpServletRequest.class).invoke(null, request(params));
		} catch (InvocationTargetException e) {
			return e.getCause().getMessage();
		}
		fail(method + " should fail");
		return null;
	}

	/** 新增一张流转订单（两行明细），返回主键 */
	static String insertOrder(String customer, String amount) {
		String s = "_subarea_bil_order_bil_order_sub_add_";
		return Serve.billActionInsert(request("_control_bill_id_", "bil_order_addBill", "_control_modul_id", "bil_order_addModul",
				"modul_id", "bil_order_addModul", "user_kh", customer, "user_je", amount, "_subArea_num", "1",
				"_subArea_area_id0", "bil_order_bil_order_sub_add", s + "maxcount", "2",
				s + "user_sp_0", "钢板", s + "user_sl_0", "3", s + "user_sp_1", "钢管", s + "user_sl_1", "4"));
	}

	/** 详情页工具条上的按钮标题 */
	static String buttons(String id) {
		String page = String.join("", Serve.getBillDetailTemplate(request("modul_id", "bil_order_detailModul", "id", id)));
		Matcher m = Pattern.compile("value=\"([^\"]+)\" ></a>").matcher(page);
		List<String> titles = new ArrayList<>();
		while (m.find()) titles.add(m.group(1));
		return String.join(" ", titles);
	}
}
