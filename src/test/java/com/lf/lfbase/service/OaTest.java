/*
 * Exercises the office services as admin. An alert is sent to oneself, read and answered. Notes
 * are filed in a private group and paged. A task row goes through sign, execute and finish. A
 * schedule row shows up in the day and month views, and the task in the week view. Alerts are
 * found by content, because getAlert returns every field flattened into one array.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.lf.lfbase.util.TextUtils;
import com.lf.util.ObjPageBean;

/** Job 18: OA alerts, notes and note groups, tasks, schedules. */
public class OaTest extends ServeTestBase {

	@Test
	public void alertsNotesTasksAndSchedules() {
		// alert to oneself, read, reply (a new alert back to the sender), then clicked away
		OaService.insertAlert(request("alert_content", "OA18 alert", "alert_type_dm", "001", "is_timer", "0", "receiver_type", "1"));
		String[] alerts = OaService.getAlert(adminSession);
		int at = Arrays.asList(alerts).indexOf("OA18 alert");
		assertTrue(at > 0);
		// Each alert's id sits five slots before its content in the flattened array.
		String id = alerts[at - 5];
		assertEquals("本人", OaService.getAlertDetail(request("id", id))[6]);
		// Replying sends the reply text as a new alert to user 1 (admin here). The clicked
		// original no longer appears in the list.
		OaService.clickAlert(request("id", id, "reply", "1", "sender", "1", "reply_alert_content", "OA18 reply"));
		alerts = OaService.getAlert(adminSession);
		assertTrue(Arrays.asList(alerts).contains("OA18 reply"));
		assertTrue(!Arrays.asList(alerts).contains("OA18 alert"));

		// notes in a group of one's own: written under the user, counted, listed, found by keyword
		OaService.insert_group("1", "OA18", "OA18组", "FF0000");
		OaService.insert("OA18 note one", "1", "127.0.0.1", "OA18", "first");
		OaService.insert("OA18 note two", "1", "127.0.0.1", "OA18", "second");
		assertEquals("2", OaService.getNumber("1", "OA18"));
		String[] page = OaService.getList("1", "OA18", "0", "5");
		// Each note takes 7 slots, so 14 means both notes; the call with "1" returns just one
		// note.
		assertEquals(14, page.length);
		assertTrue(Arrays.asList(page).contains("OA18 note one"));
		assertEquals(7, OaService.getList("1", "OA18", "1", "5").length);
		ObjPageBean bean = OaService.getList(request("group_id", "OA18", "keywords", "two"), "10");
		assertEquals(1, bean.sum_count);
		// Slot 4 of the keyword result holds the last text passed to insert, "second".
		assertEquals("second", bean.r[4]);

		// a task: signed, executed, finished; an unknown one gives the code's message
		String today = TextUtils.today();
		// qtzxr wraps the executor id in commas as ",1,".
		Api.ub("insert into oa_rw (id,rwlx,ksrq,wcqx,qtzxr,rwzt,rw_zt,rwnr,lrr,lrrq) values "
				+ "('OA18RW','001','" + today + "','" + today + "',',1,','OA18 task','1','do it','1','" + today + "')");
		OaService.rwqs(request("id", "OA18RW", "qssm", "signed"));
		OaService.rwzx(request("id", "OA18RW", "zxqk", "half"));
		OaService.rwwc(request("id", "OA18RW", "wcsm", "done"));
		String[] task = OaService.rwgetDatail(request("id", "OA18RW"));
		// Slots 8 to 13 hold signer, sign date, sign note, finisher, finish date and finish note.
		assertArrayEquals(new String[] { "1", today, "signed", "1", today, "done" }, Arrays.copyOfRange(task, 8, 14));
		assertArrayEquals(new String[] { "half", "1" }, Api.sb("select zxqk,jlr from oa_rw_sub where fid='OA18RW'"));
		try {
			OaService.rwgetDatail(request("id", "OA18none"));
			// fail() throws an AssertionError, which catch (Exception) does not catch, so a
			// missing exception still fails the test.
			fail();
		} catch (Exception e) {
			assertEquals("没有找到指定的任务！", e.getMessage());
		}

		// the day's schedule and tasks
		Api.ub("insert into oa_rc (id,rq,sj,zt,nr,lrr) values ('OA18RC','" + today + "','09:00','OA18 meeting','room','1')");
		assertTrue(Arrays.asList(OaService.getDayList(today, request())).contains("OA18 meeting"));
		assertTrue(Arrays.asList(OaService.getMonthList(today, request())).contains("OA18 meeting"));
		// The week view lists tasks by id; OA18RW starts today.
		assertTrue(Arrays.asList(OaService.getWeekListForAssignment(today, request())).contains("OA18RW"));
	}
}
