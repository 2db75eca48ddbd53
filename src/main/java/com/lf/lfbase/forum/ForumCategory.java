/*
 * Maintains a tree of forum categories whose cid is a path of three-character segments, so a
 * node's parent cid is its own cid minus the last three characters. Add, update and delete build
 * SQL from request parameters, write it through UpdateUtil, then call buildTree to refresh the
 * cached script. getTreeScript serves that cached script. buildUserTree builds a fresh script on
 * each request and locks the nodes the session user may not open. Both scripts emit insFld/gFld
 * calls that bind each node to a variable named aux plus its cid.
 */
package com.lf.lfbase.forum;

import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import javax.servlet.http.HttpServletRequest;

public final class ForumCategory {
	/**
	 * Cached full-tree script. The empty string means not yet built, so an empty table makes every
	 * getTreeScript call query again.
	 */
	private static String treeScript = "";
	
	/**
	 * Returns the script variable of the parent node. A cid exactly one segment longer than pid
	 * hangs off the root: with pid "", cid "001" gives foldersTree, while cid "001002" gives
	 * aux001.
	 */
	private static String nodeVariable(String cid, String pid) {
		if(cid == null)
			throw sneakyThrow(new Exception("出现了不合法的栏目编号："+cid));
		if (cid.length() == pid.length()+3)
			return "foldersTree";
		else
			return "aux"+cid.substring(0,cid.length()-3);
	}
	
	private static void buildTree() {
		String sql = "select * from oa_forum_category ";
		sql += " where 1=1";
		sql +=" order by level,item_order,id";
		String[] r = QueryUtil.query(sql);
		String script="";
		// The query result is flat and is read here as rows of 22 values: offset 1 is the cid and
		// offset 3 the display name. Rows are ordered by level, so each parent variable is
		// assigned before any child refers to it.
		for(int i=0; i<r.length; i+=22) {
			String url = "category_index.jsp?cid="+r[i+1];
			script += "aux"+r[i+1]+"="+"insFld("+nodeVariable(r[i+1], "") +",gFld('"+r[i+3]+"','"+url+"','mainFrame'));";
		}
		treeScript = script;
	}

	public static String getTreeScript() {
		if(treeScript.equalsIgnoreCase("")) {
			buildTree();
		}
		return treeScript;
	}
		
	public static String buildUserTree(HttpServletRequest request) {
		String cid = request.getParameter("cid");
		String cname = request.getParameter("cname");
		// Without a cid the whole tree is shown under a default root label.
		if (cid==null) {
			cid = "";
			cname = "知识管理";
		}
		String sql = "";
		sql += "select * from oa_forum_category";
		// The prefix match, together with cid<>current, selects only the descendants of the
		// requested node, and that node serves as the root.
		sql += " where state='1' and cid<>'" + TextUtils.escapeSingleQuote(cid) + "' and  cid like '" + TextUtils.escapeSingleQuote(cid)
				+ "%' order by level,item_order,id ";
		String[] r = QueryUtil.query(sql);
		LoginUser loginUser = new LoginUser();
		loginUser.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
		// 设置各节点
		String script = "";
		script += "foldersTree = gFld(\"" + cname
				+ "\", \"\",'mainFrame');";
		
		// A node is locked when offset 14 is "1", the user is neither of the accounts at offsets 9
		// and 10, and the user is not in the comma-wrapped lists at offsets 15 and 16. Wrapping
		// the value in commas stops "3" from matching inside ",13,".
		for (int i = 0; i < r.length; i += 22) {
			//如果不允许当前用户或部门查看此栏目目录
			if (r[i + 14].equalsIgnoreCase("1")&&!r[i + 9].equalsIgnoreCase(loginUser.account)&&!r[i+10].equalsIgnoreCase(loginUser.account)
					&& r[i + 15].indexOf("," + loginUser.allowedIp + ",") < 0 
							&& r[i + 16].indexOf("," + loginUser.userId + ",") < 0
							)
			{
				// Locked nodes get an empty link and a lock icon, so they are shown but cannot be
				// opened.
				script += "aux"+r[i+1]+"=insFld("+nodeVariable(r[i+1],cid)+",gFld('"+r[i+3]+"','"+""+"','mainFrame'));";
				script += "aux"+r[i+1]+".iconSrc=ICONPATH+'ftv2folderlock.gif';";
				script += "aux"+r[i+1]+".iconSrcClosed=ICONPATH+'ftv2folderlock.gif';";
			}
			else {
				String url = "";
				// Only rows whose offset 7 is "1" link to the post list; the others render as
				// plain folders.
				if (r[i + 7].equalsIgnoreCase("1"))
					url = "lt_titlelist.jsp?cid=" + r[i + 1];
				script += "aux" + r[i + 1] + "=insFld(" + nodeVariable(r[i + 1], cid)
						+ ",gFld('" + r[i + 3] + "','" + url + "','mainFrame'));";
			}
		}
		return script;
	}
	
	public static void addCategory(HttpServletRequest request) {
		String cid = request.getParameter("cid");
		
		if (cid==null)
			throw sneakyThrow(new Exception("创建栏目错误，传入的栏目cid参数不正确！"));
		
		String parentCid = cid;
		
		int sid = 1;
		// Finds the largest existing child cid. Children are the rows one level below the parent,
		// where that level is the parent's cid length divided by three, plus one.
		String sql = "select max(cid) from oa_forum_category where cid like '"+TextUtils.escapeSingleQuote(cid)+"%' and level="+(cid.length()/3+1)+"";
		
		String[] r = QueryUtil.query(sql);
		
		// With no child, or a NULL max, sid stays 1. Otherwise sid is the last segment plus one: a
		// max of "001004" gives sid 5.
		if (r!=null&&r.length==1&&r[0].length()>0&&!r[0].trim().equalsIgnoreCase("NULL"))
			sid = Integer.valueOf(r[0].substring(r[0].length()-3,r[0].length())).intValue()+1;
		
		String sid_s = String.valueOf(sid);
		
		// Left-pads sid to three digits, so parent "001" and sid 5 give "001005".
		if (sid_s.length() == 1)
			cid = cid + "00" + sid_s;
		else if (sid_s.length() == 2)
			cid = cid + "0" + sid_s;
		else
			cid = cid + sid_s;
				
		// Stored in the session so the page can reopen the tree at the new node.
		request.getSession().setAttribute("openId",cid);
		
		String[] sqls = new String[2];
		LoginUser lu = new LoginUser();
		lu.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
		
		sqls[0] = "insert into oa_forum_category values(";
		sqls[0] += " '" + TextUtils.nextSequenceId() + "',";		
		sqls[0] += " '" + TextUtils.escapeSingleQuote(cid) + "',";
		// Level is the segment count, e.g. 2 for "001005".
		sqls[0] += " "  + cid.length()/3+ ",";		
		sqls[0] += " '" + TextUtils.escapeSingleQuote(request.getParameter("name")) + "',";
		sqls[0] += " '" + "" + "',";		
		sqls[0] += " '_self',";
		// Item order is the last segment with a zero appended, written unquoted: "005" becomes
		// 0050, i.e. 50.
		sqls[0] += " "  + cid.substring(cid.length()-3,cid.length())+"0" + ",";			
		sqls[0] += " '1',";
		sqls[0] += " '1',";
		sqls[0] += " '"+lu.account+"',";
		sqls[0] += " '"+lu.account+"',";
		sqls[0] += " '"+"1"+"',";
		sqls[0] += " '"+"1"+"',";
		sqls[0] += " '"+"1"+"',";
		sqls[0] += " '"+"0"+"',";
		sqls[0] += " '"+"1"+"',";
		sqls[0] += " '"+"1"+"',";
		sqls[0] += " '"+""+"',";		
		sqls[0] += " '"+""+"',";		
		sqls[0] += " '"+""+"',";		
		sqls[0] += " '"+""+"',";		
		sqls[0] += " '"+""+"')";
		
		// Runs in the same batch as the insert and marks the parent as no longer a leaf.
		sqls[1] = "update oa_forum_category set is_leaf='0' "
			+ "where cid='" + TextUtils.escapeSingleQuote(parentCid) + "'";
		
		UpdateUtil.executeBatch(sqls);
		
		// When the new node is its parent's first child, the posts filed under the parent move to
		// the new child.
		if (cid.length()>3&&cid.substring(cid.length()-3,cid.length()).equalsIgnoreCase("001")) {
			sql = "update oa_forum_paste set cid='"+TextUtils.escapeSingleQuote(cid)+"' where cid='"+TextUtils.escapeSingleQuote(parentCid)+"'";
		
			UpdateUtil.executeUpdate(sql);
		}
		
		buildTree();		
	}
	
	public static void updateCategory(HttpServletRequest request) {
		String cid = request.getParameter("cid");
		
		if (cid==null)
			throw sneakyThrow(new Exception("传入的栏目cid参数不正确！"));
	
		String sql;
		sql  = "update oa_forum_category set ";
		sql += "\tname         ='"+TextUtils.escapeSingleQuote(request.getParameter("name"))+"',";
		sql += "\tlink         ='"+TextUtils.escapeSingleQuote(request.getParameter("link"))+"',";
		// item_order goes in unquoted, as a number.
		sql += "\titem_order   ="+TextUtils.escapeSingleQuote(request.getParameter("item_order"))+",";
		sql += "\tstate        ='"+TextUtils.escapeSingleQuote(request.getParameter("state"))+"',";
		sql += "\tadmin        ='"+TextUtils.escapeSingleQuote(request.getParameter("admin"))+"',";
		sql += "\tadmin1       ='"+TextUtils.escapeSingleQuote(request.getParameter("admin1"))+"',";
		sql += "\tis_create    ='"+TextUtils.escapeSingleQuote(request.getParameter("is_create"))+"',";
		sql += "\tis_reply     ='"+TextUtils.escapeSingleQuote(request.getParameter("is_reply"))+"',";
		sql += "\tis_html      ='"+TextUtils.escapeSingleQuote(request.getParameter("is_html"))+"',";
		sql += "\tis_qx      ='"+TextUtils.escapeSingleQuote(request.getParameter("is_qx"))+"',";
		String[] departments = request.getParameterValues("departments");
		// Lists are stored wrapped in commas, e.g. ",a,b,", or just "," when nothing is chosen.
		// This matches the ",value," search in buildUserTree.
		String dl = ",";
		if (departments != null) {
			for (int i = 0; i < departments.length; i++)
				dl += TextUtils.escapeSingleQuote(departments[i]) + ",";
		}
		sql += " departments='"+dl+"',";
		String[] users = request.getParameterValues("users");
		String ul = ",";
		if (users != null) {
			for (int i = 0; i < users.length; i++)
				ul += TextUtils.escapeSingleQuote(users[i]) + ",";
		}
		sql += " users='"+ul+"',";
		sql += "\tc1           ='"+TextUtils.escapeSingleQuote(request.getParameter("c1"))+"',";		
		sql += "\tc2           ='"+TextUtils.escapeSingleQuote(request.getParameter("c2"))+"',";		
		sql += "\tc3           ='"+TextUtils.escapeSingleQuote(request.getParameter("c3"))+"',";		
		sql += "\tc4           ='"+TextUtils.escapeSingleQuote(request.getParameter("c4"))+"',";		
		sql += "\tc5           ='"+TextUtils.escapeSingleQuote(request.getParameter("c5"))+"' ";		
		sql += "  where cid = '"+TextUtils.escapeSingleQuote(cid)+"'";
		
		UpdateUtil.executeUpdate(sql);		
		buildTree();
	}
	
	public static void deleteCategory(HttpServletRequest request) {
		String cid = request.getParameter("cid");
		
		if (cid==null)
			throw sneakyThrow(new Exception("传入的栏目cid参数不正确！"));
		
		String[] sqls = new String[2];
		// Prefix matching removes the node, every descendant and their posts. Posts go first in
		// the batch.
		sqls[0] = "delete from oa_forum_paste where cid like '"+TextUtils.escapeSingleQuote(cid)+"%'";
		sqls[1] = "delete from oa_forum_category where cid like '"+TextUtils.escapeSingleQuote(cid)+"%'";
		
		UpdateUtil.executeBatch(sqls);		

		String sql = "";

		String[] r;

		// For a node below the top level, the parent becomes a leaf again when no other row has
		// the parent's cid as a prefix.
		if (cid != null && cid.length() > 3) {
			sql = "select cid from oa_forum_category"
					+ " where cid like '"
					+ TextUtils.escapeSingleQuote(cid.substring(0, cid.length() - 3))
					+ "%' and cid<>'"
					+ TextUtils.escapeSingleQuote(cid.substring(0, cid.length() - 3)) + "'";
			
			r = QueryUtil.query(sql);
			
			if (r != null && r.length == 0) {
				sql = "update oa_forum_category set is_leaf='1' "
						+ "where cid='" + TextUtils.escapeSingleQuote(cid.substring(0, cid.length() - 3))
						+ "'";

				UpdateUtil.executeUpdate(sql);
			}
		}
			
		request.getSession().setAttribute("openId",cid);		
		buildTree();		
	}
	
	public static String[] loadCategory(HttpServletRequest request) {
		String cid = request.getParameter("cid");
	
		// An empty cid yields an empty array without a query. A cid with no matching row throws.
		if (cid!=null&&cid.length()==0)
			return new String[0];
		
		String sql;
		sql = "select * from oa_forum_category "+
				" where cid = '"+TextUtils.escapeSingleQuote(cid)+"'";
		
		String[] r = QueryUtil.query(sql);
		
		if (r==null||r.length==0)
			throw sneakyThrow(new Exception("不能装载栏目节点,该节点在数据库中不存在！"));
				
		return r;
	}

	// 不声明即抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Returning RuntimeException lets callers write throw sneakyThrow(...), so the compiler
		// treats the branch as ending. The method itself never returns normally.
		throw (T) thrown;
	}

}
