/*
 * Static entry point for forum categories and posts. Category tree scripts and category add,
 * update, delete and load pass straight to ForumCategory. Post paging, insert, update, delete and
 * detail build SQL Server statements over oa_forum_paste and run them through QueryUtil or
 * UpdateUtil. A top-level post has father '0', and a reply holds its parent's id in father.
 * Request parameters placed inside SQL literals go through TextUtils.escapeSingleQuote first,
 * while the session attributes zhanghao and userId supply the author and decide who may change or
 * remove a post.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.forum.ForumCategory;
import com.lf.lfbase.forum.ForumPasteQuery;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;
import com.lf.util.ObjPageBean;

import javax.servlet.http.HttpServletRequest;

public class ForumService {
	/**
	 * 获取树型图的JS脚本
	 */
	public static String getTreeViewScript() {
		return ForumCategory.getTreeScript();
	}

	/**
	 * 获取树型图节点的脚本定义。
	 */
	public static String getTreeViewScriptForWeb(HttpServletRequest request) {
		return ForumCategory.buildUserTree(request);
	}

	/**
	 * 增加论坛类别节点
	 */
	public static void addCategory(HttpServletRequest request) {
		ForumCategory.addCategory(request);
	}

	/**
	 * 更新论坛类别节点
	 */
	public static void updateCategory(HttpServletRequest request) {
		ForumCategory.updateCategory(request);
	}

	/**
	 * 删除论坛类别节点
	 */
	public static void deleteCategory(HttpServletRequest request) {
		ForumCategory.deleteCategory(request);
	}

	/**
	 * 获取结点详细信息
	 */
	public static String[] getCategoryNode(HttpServletRequest request) {
		return ForumCategory.loadCategory(request);
	}

	/**
	 * 取某一节点下的标题列表，根据页面大小取一定页。
	 */
	public static ObjPageBean getPasteTitleList(HttpServletRequest request,
			String size) {
		ObjPageBean obj = new ObjPageBean();
		// Integer.valueOf throws NumberFormatException if size, or the start_page and sum_count
		// parameters below, are not whole numbers.
		obj.rows = Integer.valueOf(size);
		obj.cols = 1;
		// 得到初始化的页码
		obj.start_page = (request.getParameter("start_page") == null ? 1
				: Integer.valueOf(request.getParameter("start_page"))
						.intValue());
		// 得到初始化的总的记录数
		obj.sum_count = (request.getParameter("sum_count") == null ? -1 : Integer
				.valueOf(request.getParameter("sum_count")).intValue());
		String sqlStr = "";
		sqlStr += "  select TOP 99999999 a.id,a.title,a.author,a.publish_time,a.clicked,";
		sqlStr += " convert(varchar(255),sum(case when  b.father='0' then 0 else 1 end)) x,";// 跟帖数目
		sqlStr += " max(case when  b.father='0' then '' else b.publish_time end) y,DATALENGTH(a.content) z,a.publish_ip";// 跟帖的最后日期,主帖的所大小
		sqlStr += "   from oa_forum_paste a,oa_forum_paste b  where  ";
		sqlStr += "  a.cid='" + TextUtils.escapeSingleQuote(request.getParameter("cid")) + "' ";
		// Self-join: for each top-level post a in the category, b matches every reply plus a's own
		// row, so a post with no replies still forms a group. The own row adds 0 to x, so three
		// replies give four b rows and x = '3', and y is the maximum over the reply times.
		sqlStr += "  and a.father='0' and (a.id=b.father or (b.father='0' and a.id=b.id)) ";
		// Every non-aggregated column, DATALENGTH(a.content) included, is repeated in GROUP BY,
		// and z is the post body's byte length.
		sqlStr += "  group by a.id,a.title,a.author,a.publish_time,a.clicked,DATALENGTH(a.content),a.publish_ip     ";
		sqlStr += " order by a.publish_time desc  ";
		String[][] result = QueryUtil
				.queryPageWithFilter(sqlStr, obj.start_page, obj.rows, "");
		// The total in the first cell replaces the sum_count read from the request, and the second
		// element holds the requested page's rows.
		obj.sum_count = Integer.parseInt(result[0][0]);
		obj.r = result[1];
		return obj;
	}

	/**
	 * 增加一篇帖子
	 */
	public static void addPaste(HttpServletRequest request) {
		String sql = "";
		// Values follow the column list: a new sequence id, the escaped cid, title and content,
		// zhanghao as author, userId as user_id, clicked 0, the current time and client address,
		// then father from the request or '0' for a new top-level post. change_time and change_ip
		// are left empty, and is_html and c1 to c5 follow. A missing session attribute is
		// concatenated as the text null.
		sql += "insert into oa_forum_paste (id,cid,title,content,author,clicked,user_id,publish_time,publish_ip,father,change_time,change_ip,is_html,c1,c2,c3,c4,c5) values("
				+ "'" + TextUtils.nextSequenceId() + "'," +
				// id
				"'" + TextUtils.escapeSingleQuote(request.getParameter("cid"))
				+ "',"
				// cid
				+ "'"
				+ TextUtils.escapeSingleQuote(request.getParameter("title"))
				+ "',"
				// title
				+ "'"
				+ TextUtils.escapeSingleQuote(request.getParameter("content"))
				+ "',"
				// content
				+ "'"
				+ request.getSession().getAttribute("zhanghao")
				+ "',"
				// author
				+ "0,"
				// clicked
				+ "'"
				+ request.getSession().getAttribute("userId")
				+ "',"
				// user_id
				+ "'"
				+ TextUtils.nowDateTime()
				+ "',"
				// publish_time
				+ "'"
				+ request.getRemoteAddr()
				+ "',"
				// publish_ip
				+ "'"
				+ (request.getParameter("father") == null ? "0" : TextUtils
						.escapeSingleQuote(request.getParameter("father")))
				+ "',"
				// father
				+ "'',"
				// change_time
				+ "'',"
				// change_ip
				+ "'"
				+ TextUtils.escapeSingleQuote(request.getParameter("ishtml"))
				+ "',"
				// is_html
				+ "'" + TextUtils.escapeSingleQuote(request.getParameter("c1"))
				+ "'," + "'" + TextUtils.escapeSingleQuote(request.getParameter("c2"))
				+ "'," + "'" + TextUtils.escapeSingleQuote(request.getParameter("c3"))
				+ "'," + "'" + TextUtils.escapeSingleQuote(request.getParameter("c4"))
				+ "'," + "'" + TextUtils.escapeSingleQuote(request.getParameter("c5"))
				+ "')";
		
		UpdateUtil.executeUpdate(sql);
	}

	/**
	 * 修改一篇帖子
	 */
	public static void updatePaste(HttpServletRequest request) {
		// The casts throw ClassCastException if either session attribute holds something other
		// than a String.
		String userId = (String) request.getSession().getAttribute("userId");
		String zhanghao = (String) request.getSession()
				.getAttribute("zhanghao");
		String sql = "";
		sql += "update oa_forum_paste set " +
				" title='" + TextUtils.escapeSingleQuote(request.getParameter("title")) + "',"
				// title
				+ " content='"
				+ TextUtils.escapeSingleQuote(request.getParameter("content"))
				+ "',"
				// content
				+ " change_time='" + TextUtils.nowDateTime() + "' ";
		// change_time
		sql += " from oa_forum_category ";
		// T-SQL UPDATE ... FROM: the row changes only if its category's admin or admin1 equals the
		// caller's zhanghao, or its user_id equals the caller's userId. AND binds tighter than OR,
		// so the parentheses keep the cid join and id filter on all three alternatives. When none
		// match, no row changes, and this method does not check the count.
		sql += " where (oa_forum_category.admin='" + zhanghao + "'"
				+ " or oa_forum_category.admin1='" + zhanghao + "'"
				+ " or oa_forum_paste.user_id='" + userId + "')";
		sql += " and oa_forum_category.cid=oa_forum_paste.cid and oa_forum_paste.id='"
				+ TextUtils.escapeSingleQuote(request.getParameter("id")) + "'";
		// 执行修改帖子语句
		UpdateUtil.executeUpdate(sql);
	}

	/**
	 * 删除帖子
	 */
	public static void deletePaste(String id, HttpServletRequest request) {
		String userId = (String) request.getSession().getAttribute("userId");
		String zhanghao = (String) request.getSession()
				.getAttribute("zhanghao");
		String sql = "";
		// Same permission rule in DELETE ... FROM form. Only the row with this id is removed, so
		// replies whose father is this id stay in the table.
		sql += "delete  oa_forum_paste from oa_forum_category ";
		sql += " where (oa_forum_category.admin='" + zhanghao + "'"
				+ " or oa_forum_category.admin1='" + zhanghao + "'"
				+ " or oa_forum_paste.user_id='" + userId + "')";
		sql += " and oa_forum_category.cid=oa_forum_paste.cid and oa_forum_paste.id='"
				+ TextUtils.escapeSingleQuote(id) + "'";
		// 执行删除帖子语句
		UpdateUtil.executeUpdate(sql);
	}

	/**
	 * 取帖子列表
	 */
	public static ObjPageBean getPasteList(HttpServletRequest request,
			String size) {
		return ForumPasteQuery.queryPastePage(request, size);
	}

	/**
	 * 取帖子详细记录
	 */
	public static String[] getPasteDetail(HttpServletRequest request) {
		String sql = "";
		// Elements come back in select-list order, so index 3 is content and index 12 is is_html.
		sql += "select id,cid,title,content,author,clicked,user_id,publish_time,publish_ip,father,change_time,change_ip,is_html,c1,c2,c3,c4,c5 from oa_forum_paste where id='"
				+ TextUtils.escapeSingleQuote(request.getParameter("id")) + "'";
		return QueryUtil.query(sql);
	}
}
