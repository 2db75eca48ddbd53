/*
 * Creates a board and a sub-board, posts, a reply, an edit and deletes through ForumService. After
 * each addCategory the new category id is read from the session attribute openId, so the read has
 * to follow that call. Post lists come back as an ObjPageBean whose r array holds the fields of
 * all rows in one flat sequence.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.lf.util.ObjPageBean;

/** Job 19: forum categories and posts. */
public class ForumTest extends ServeTestBase {

	@Test
	public void categoriesAndPosts() {
		ForumService.addCategory(request("cid", "", "name", "OA19 board"));
		String cid = (String) adminSession.getAttribute("openId");
		ForumService.addCategory(request("cid", cid, "name", "OA19 sub"));
		String sub = (String) adminSession.getAttribute("openId");
		// A sub-board's id is its parent's id followed by 001.
		assertEquals(cid + "001", sub);
		assertEquals("0", ForumService.getCategoryNode(request("cid", cid))[7]);
		assertTrue(ForumService.getTreeViewScript().contains("aux" + sub + "=insFld(aux" + cid + ",gFld('OA19 sub'"));

		// two posts and a reply; the title list counts the reply, an edit and a delete go through the category join
		ForumService.addPaste(request("cid", sub, "title", "OA19 first", "content", "hello", "ishtml", "0"));
		ForumService.addPaste(request("cid", sub, "title", "OA19 second", "content", "world", "ishtml", "0"));
		ObjPageBean list = ForumService.getPasteTitleList(request("cid", sub), "10");
		assertEquals(2, list.sum_count);
		// In the flat array the post id sits right before its title.
		int at = Arrays.asList(list.r).indexOf("OA19 first");
		String first = list.r[at - 1], second = list.r[(at + 10) % 20];
		ForumService.addPaste(request("cid", sub, "title", "Re", "content", "reply", "ishtml", "0", "father", first));
		list = ForumService.getPasteTitleList(request("cid", sub), "10");
		at = Arrays.asList(list.r).indexOf("OA19 first");
		// The reply count of the first post is the fourth field after its title, and it becomes 1.
		assertEquals("1", list.r[at + 4]);
		ForumService.updatePaste(request("id", first, "title", "OA19 first edited", "content", "hello again"));
		assertEquals("OA19 first edited", ForumService.getPasteDetail(request("id", first))[2]);
		list = ForumService.getPasteList(request("id", first), "10");
		// The post detail list of the first post holds the post and its reply.
		assertEquals(2, list.sum_count);
		ForumService.deletePaste(second, request());
		// A deleted post's detail is an empty array.
		assertEquals(0, ForumService.getPasteDetail(request("id", second)).length);

		// deleting the board takes its sub-board and posts with it
		ForumService.deleteCategory(request("cid", cid));
		// Deleting the board removed the sub-board, so loading it throws.
		try {
			ForumService.getCategoryNode(request("cid", sub));
			fail();
		} catch (Exception e) {
			assertEquals("不能装载栏目节点,该节点在数据库中不存在！", e.getMessage());
		}
		try {
			// Leaving out cid is refused, while an empty cid created the top-level board.
			ForumService.addCategory(request("name", "OA19 none"));
			fail();
		} catch (Exception e) {
			assertEquals("创建栏目错误，传入的栏目cid参数不正确！", e.getMessage());
		}
	}
}
