/*
 * Builds JavaScript text that creates a folder tree of departments, one node per xt_bm row linking
 * to the configured page. setConfig must run first because buildMenuTree reads the page, title,
 * parameter name and module id it stores.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.QueryUtil;

public final class MenuTreeBuilder {
	private String baseUrl;
	private String rootTitle;
	private String idParam;
	private String moduleId ;

	/**
	 * Only page, title, urlParam and modulId are kept; the context path, link base and back URL
	 * are ignored.
	 */
	public final void setConfig(String contextPath, String linkBase,
			String backUrl, String page, String title, String urlParam,
			String modulId) {
		this.baseUrl = page;
		this.rootTitle = title;
		this.idParam = urlParam;
		this.moduleId = modulId;
	}

	public final String buildMenuTree(HttpServletRequest request) {
		String frame = "work";
		var loginUser = new LoginUser();
		loginUser.loadFrom((String[])request.getSession().getAttribute("userInfo"));
		// Three values per row (id, short name or name, enabled flag), ordered by id length so a
		// parent is emitted before its children.
		String sql = "select xt_bm.id , case when (xt_bm.short_name is not null and xt_bm.short_name<>'')then xt_bm.short_name else xt_bm.name end ,xt_bm.enabled  from xt_bm ,xt_inneroption_code  where xt_bm.enabled = xt_inneroption_code.code_value  and xt_inneroption_code.group_name ='启用类型'  order by len(xt_bm.id),xt_bm.code_order,xt_bm.id ";
		String[] rs = QueryUtil.query(sql);
		String html = "   foldersTree=gFld(\"" + this.rootTitle
				+ "\", \"\"); \r\n";
		html = html + "   foldersTree.xID=\"root\"; \r\n";
		String page = "";
		for (int j = 0; j < rs.length / 3; j++) {
			String deptId = rs[j * 3];
			String name = rs[j * 3 + 1];
			page = baseUrl + "?" + this.idParam + "=" + deptId + "&modul_id="
					+ this.moduleId;
			// 加上表名
			page = page + "&_mainCN=xt_bm";
			// 加上id值
			page = page + "&_mainID=" + deptId;
			// 加上名称
			page = page + "&_mainMC=" + name;
			// For this module a name containing the disabled marker after its first character gets
			// an empty link.
			if (this.moduleId.equalsIgnoreCase("Bill_List_XT_M106")
					&& name.indexOf("禁用") > 0) {
				page = "";
			}
			html = html + "   fld" + deptId + "=gFld(\"" + name + "\", \"" + page
					+ "\",\"" + frame + "\");\r\n";
			html = html + "   fld" + deptId + ".xID = \"" + deptId + "\";\r\n";
			String temp = "";
			// The parent node drops the last three characters of the id, so id 001002 attaches to
			// node001. Only the first row hangs on foldersTree.
			if (j > 0) {
				temp = "node" + deptId.substring(0, deptId.length() - 3);
			} else {
				temp = "foldersTree";
			}
			html = html + "node" + deptId + "=insFld(" + temp + ", fld" + deptId
					+ ");\r\n";
			// Flag 0 gives the lock icon for both open and closed states.
			if (rs[j * 3 + 2].equalsIgnoreCase("0")) {
				html = html + "node" + deptId + ".iconSrc=ICONPATH+'ftv2folderlock.gif';";
				html = html + "node" + deptId + ".iconSrcClosed=ICONPATH+'ftv2folderlock.gif';";
			}
		}
		return html;
	}
}
