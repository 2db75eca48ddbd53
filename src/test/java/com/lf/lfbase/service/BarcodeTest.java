/*
 * Drives Serve against the bill tables from BillTestBase. Two goods are inserted and looked up by
 * barcode. A BOM tree is then built under a header row, read back as tree script, edited and
 * pruned.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Job 24（条码）：按条码查出商品（订单明细的弹出窗口来源表），物料清单树的增、查、改、删。
 */
public class BarcodeTest extends BillTestBase {

	@Test
	public void productByBarcodeAndBomTree() {
		for (String[] g : new String[][] { { "6903001", "条码甲" }, { "6903002", "条码乙" } }) {
			Serve.billActionInsert(request("_control_bill_id_", "bil_goods_addBill", "modul_id", "bil_goods_addModul",
					"chbm", g[0], "user_mc", g[1]));
		}
		String id = q("select id from bil_goods where chbm='6903002'")[0];
		// A found barcode returns the goods name and id between $^# markers; an unknown one
		// returns TXM NotFound!.
		assertEquals("$^#条码乙$^#" + id + "$^#", Serve.getProductInfoByTxm(request("modul_id", "bil_order_addModul", "txm", "6903002")));
		assertEquals("TXM NotFound!", Serve.getProductInfoByTxm(request("modul_id", "bil_order_addModul", "txm", "6903999")));

		Api.ub("insert into scan_wlqd (id,wldh,wlmc,chbm,chmc,ggxh,dw,sl) values ('bil_bom1','BOM-01','自行车清单','6903100','自行车','26','辆','1')");
		MockHttpServletResponse r = new MockHttpServletResponse();
		// saveWlqdTree returns the new node's id. An fid equal to the bom id makes a top-level
		// node, while the spoke below uses the wheel's id as its parent.
		String wheel = Serve.saveWlqdTree(request("bom_id", "bil_bom1", "fid", "bil_bom1", "chbm", "6903101", "chmc", "车轮", "dwyl", "2"), r);
		String frame = Serve.saveWlqdTree(request("bom_id", "bil_bom1", "fid", "bil_bom1", "chbm", "6903102", "chmc", "车架", "dwyl", "1"), r);
		String spoke = Serve.saveWlqdTree(request("bom_id", "bil_bom1", "fid", wheel, "chbm", "6903103", "chmc", "辐条", "dwyl", "36"), r);
		// row_index adds three digits per level, so the spoke (010010) sorts right after its
		// parent 010. sfmj is 0 for the wheel, which has a child, and 1 for the leaves.
		assertArrayEquals(new String[] { "车轮", "010", "0", "辐条", "010010", "1", "车架", "020", "1" },
				q("select chmc,row_index,sfmj from scan_wlqd_sub where bom_id='bil_bom1' order by row_index"));
		String tree = Serve.getWlqdTree(request("id", "bil_bom1"));
		// The root label shows the header's name with its quantity in red. Each node is attached
		// to its parent node, or to foldersTree at the top level.
		assertTrue(tree, tree.startsWith("   foldersTree=gFld(\"自行车[<font color=red>1</font>]\"")
				&& tree.contains("node" + spoke + "=insFld(node" + wheel + ", fld" + spoke + ");")
				&& tree.contains("node" + frame + "=insFld(foldersTree, fld" + frame + ");"));

		Serve.updateWlqdTree(request("id", spoke, "chmc", "不锈钢辐条", "dwyl", "32"), r);
		assertArrayEquals(new String[] { "不锈钢辐条", "32" }, q("select chmc,dwyl from scan_wlqd_sub where id='" + spoke + "'"));
		Serve.deleteWlqdTree(request("id", wheel), r);
		// Deleting the wheel removes its spoke as well, leaving only the frame.
		assertArrayEquals(new String[] { "车架" }, q("select chmc from scan_wlqd_sub where bom_id='bil_bom1'"));
	}
}
