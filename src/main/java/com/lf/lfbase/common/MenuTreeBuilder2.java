/*
 * Builds script text for a tree of all permission groups in xt_qxz, where each node opens list.jsp
 * for its group in the work frame. initConstants must run before buildMenuTree, which only reads
 * the page, title and parameter name set there; otherwise they concatenate as the text null.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.QueryUtil;

import lombok.SneakyThrows;

/**
 * 权限组（岗位）树：左侧框架中列出全部权限组，点击后在工作区打开该权限组的列表
 */
public final class MenuTreeBuilder2 {
	private String listPage;
	private String rootTitle;
	private String idParam;

	public final void initConstants() {
		listPage = "list.jsp";
		rootTitle = "权限组";
		idParam = "qxz_id";
	}

	@SneakyThrows
	public final String buildMenuTree(HttpServletRequest request) {
		String frame = "work";
		String moduleId = request.getParameter("modul_id");
		String[] rs = QueryUtil.query("select id,name,enabled from xt_qxz order by id");
		String html = "   foldersTree=gFld(\"" + this.rootTitle + "\", \"\"); \r\n";
		html = html + "   foldersTree.xID=\"root\"; \r\n";
		// Each row has three values: id, name and enabled. The group id also names the fld and
		// node variables, and an empty result emits only the root.
		for (int j = 0; j < rs.length / 3; j++) {
			String qxzId = rs[j * 3];
			String name = rs[j * 3 + 1];
			String page = listPage + "?" + this.idParam + "=" + qxzId + "&modul_id=" + moduleId;
			html = html + "   fld" + qxzId + "=gFld(\"" + name + "\", \"" + page + "\",\"" + frame + "\");\r\n";
			html = html + "   fld" + qxzId + ".xID = \"" + qxzId + "\";\r\n";
			html = html + "node" + qxzId + "=insFld(foldersTree, fld" + qxzId + ");\r\n";
			// Groups whose enabled value is "0" get the locked folder icon, both open and closed.
			if (rs[j * 3 + 2].equalsIgnoreCase("0")) {
				html = html + "node" + qxzId + ".iconSrc=ICONPATH+'ftv2folderlock.gif';";
				html = html + "node" + qxzId + ".iconSrcClosed=ICONPATH+'ftv2folderlock.gif';";
			}
		}
		return html;
	}
}
