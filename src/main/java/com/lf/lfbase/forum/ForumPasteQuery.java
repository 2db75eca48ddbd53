/*
 * Loads one page of a forum thread after adding one to the post's click count. The page holds the
 * post with the given id plus the replies whose father is that id, in publish-time order.
 */
package com.lf.lfbase.forum;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;
import com.lf.util.ObjPageBean;

import javax.servlet.http.HttpServletRequest;

public final class ForumPasteQuery {
	/**
	 * 显示帖子
	 */
	public static ObjPageBean queryPastePage(HttpServletRequest request, String rows) {
		//更新点击率+1
		String sql = "update oa_forum_paste set clicked=clicked+1 where id='"+TextUtils.escapeSingleQuote(request.getParameter("id"))+"'";
		// Runs on every call, so each page change also counts as a click.
		UpdateUtil.executeUpdate(sql);
		
		ObjPageBean obj = new ObjPageBean();

		obj.rows = Integer.valueOf(rows).intValue();
		obj.cols = 1;
		
		// Page defaults to 1. A sum_count of -1 is overwritten by the count the query returns.
		obj.start_page = request.getParameter("start_page")==null?1:Integer.valueOf(request.getParameter("start_page")).intValue();
		obj.sum_count = request.getParameter("sum_count")==null?-1:Integer.valueOf(request.getParameter("sum_count")).intValue();
		
		sql =  "  select ";
		sql += " TOP 99999999 ";
		sql +=" * from oa_forum_paste where ";
		sql +=" id='"+TextUtils.escapeSingleQuote(request.getParameter("id"))
					+"' ";
		sql +=" or father='"+TextUtils.escapeSingleQuote(request.getParameter("id"))
					+"' ";
		
		sql +=" order by publish_time ";
		
		String[][] sss = QueryUtil.queryPageWithCount(sql,obj.start_page,obj.rows);
		// The result holds the total row count at [0][0] and the page rows at [1].
		obj.sum_count = Integer.parseInt(sss[0][0]);
		obj.r = sss[1];
		
		return obj;		
	}
}
