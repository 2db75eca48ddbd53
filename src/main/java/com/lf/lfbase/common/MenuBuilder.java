/*
 * Builds the JavaScript source for a user's navigation tree as a sequence of gFld/insFld calls,
 * where each menu id is its parent id plus three characters and ids of length three hang off
 * foldersTree. The static buildMenuHtml path reads the user's role ids from the session, queries
 * permitted items with all their ancestors in one pass, and keeps the result in userMenuPool and
 * the xt_menu_pool table. The instance path first collects role ids in a constructor; getMenuHtml
 * then runs buildMenuTree, which fills nodeHtml through buildNodeCache and emits each permitted
 * item through appendNodes, parents first. The static maps listSchemes, groupUrls, favoriteItems
 * and menuCacheByRole are shared by every instance, and clearUserMenu, clearMenuPool and
 * reloadMenus drop the cached script.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * <p>
 * 菜单构造类
 * <p>
 * 为指定用户构造菜单
 */
public final class MenuBuilder {

	// 用户菜单代码缓存
	private static CaseInsensitiveMap userMenuPool = new CaseInsensitiveMap();

	/**
	 * Appended to a parent id to form the id of the extra "自定义报表" folder that holds list-scheme
	 * entries, e.g. an item "001002" has parent "001", so its folder is "001860".
	 */
	private static String folderIdSuffix = "860";

	/**
	 * 每个角色的菜单结点的HTML代码的缓存
	 */
	private static CaseInsensitiveMap menuCacheByRole = new CaseInsensitiveMap();

	/**
	 * Maps menu id to that node's script fragment; buildNodeCache fills it and appendNodes reads
	 * it, so buildNodeCache must run before any appendNodes call.
	 */
	private CaseInsensitiveMap nodeHtml = new CaseInsensitiveMap();

	/**
	 * Set by buildNodeCache from option code 000001, or "菜单" when that row is absent;
	 * buildMenuTree puts it on the root folder.
	 */
	private String rootTitle;// 菜单根节点标题

	/**
	 * SQL list of quoted ids for the "not in (...)" clauses; it starts as "''" so the list is
	 * never empty, and buildNodeCache appends the ids of items whose parent is missing.
	 */
	private String excludedIds = "''";

	// 已经添加的菜单的id缓存
	private CaseInsensitiveMap appendedIds = new CaseInsensitiveMap();

	/**
	 * 品仓按类别显示
	 */
	private static CaseInsensitiveMap listSchemes = new CaseInsensitiveMap();
	/**
	 * Keyed by scheme-folder id (parent id + suffix); holds "link_addr?modul_id=..." set in
	 * buildMenuTree, to which appendNodes adds the schemeid parameters.
	 */
	private static CaseInsensitiveMap groupUrls = new CaseInsensitiveMap();

	/**
	 * 收藏夹
	 */
	private static CaseInsensitiveMap favoriteItems = new CaseInsensitiveMap();

	private String userId = "";// 用户id

	/**
	 * Accumulated by appendNodes during buildMenuTree and reset at the start of each build.
	 */
	private String menuHtml = "";// 菜单代码

	/**
	 * 角色id
	 */
	private String roleIds = "";// 角色id

	/**
	 * 是否以菜单组的身份来生成菜单
	 */
	private boolean isGroupMenu = false;

	/**
	 * 菜单组所属角色id
	 */
	private String roleId = "";

	/**
	 * Clears the in-memory and stored menus; any exception is swallowed and printed only when Api
	 * debug mode is on.
	 */
	public static void reloadMenus() {
		try {
			clearMenuPool();
		} catch (Exception ex) {
			if (Api.getDebug()) {
				System.out.println("重新装载菜单出错！");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 返回菜单代码
	 * 
	 * @param request
	 * @return
	 */
	public static String buildMenuHtml(HttpServletRequest request) {

		// Both session attributes come from login; userQxz must be a non-null array of role ids or
		// the loop below throws.
		String userId = (String) request.getSession().getAttribute("userId");
		String menuGroup = request.getParameter("menu_group");

		if (menuGroup == null) {
			menuGroup = "";
		}

		// The in-memory copy is used only for requests without menu_group; group menus are built
		// fresh every time.
		String tempHtml = (String) userMenuPool.get(userId);
		if (tempHtml != null && menuGroup.length() <= 0) {
			return tempHtml;
		}

		// Second cache level: the stored script in xt_menu_pool, expected as exactly one value, is
		// copied into memory and returned.
		if (menuGroup.length() == 0) {
			String sql = "select menu from xt_menu_pool where userid='" + userId + "' ";
			String[] temp = QueryUtil.query(sql);
			if (temp.length == 1) {
				userMenuPool.put(userId, temp[0]);
				return temp[0];
			}
		}

		String qxzList = "";

		// Joins role ids into a quoted SQL list, e.g. ["A","B"] gives "'A','B'".
		String[] userQxz = (String[]) request.getSession().getAttribute("userQxz");
		for (int i = 0; i < userQxz.length; i++) {
			if (i == 0) {
				qxzList += "'" + userQxz[i] + "'";
			} else {
				qxzList += ",'" + userQxz[i] + "'";
			}
		}

		StringBuffer sqlBuffer = new StringBuffer();
		// Group mode uses one role id taken from the user's roles that appear in xt_menu_tree_qxz,
		// falling back to the escaped menu_group value. The "c.id like id+'%'" join returns every
		// item whose id is a prefix of a permitted item, so permitted "001002003" also pulls in
		// "001" and "001002".
		if (menuGroup.length() > 0) {
			String qxzId = TextUtils.escapeSingleQuote(menuGroup);
			String[] temp = QueryUtil.query("select  top 1 qxz_id from xt_menu_tree_qxz where qxz_id in (" + qxzList + ")");
			if (temp != null && temp.length > 0) {
				qxzId = temp[0];
			}
			sqlBuffer.append("select distinct xt_menu_tree_qxz.id,xt_menu_tree_qxz.name,xt_menu_tree_qxz.modul_id,is_doc");
			sqlBuffer.append("\t,(SELECT top 1 icon1 FROM xt_treeview_icon WHERE name=xt_menu_tree_qxz.name) icon1");
			sqlBuffer.append("\t,(SELECT top 1 icon2 FROM xt_treeview_icon WHERE name=xt_menu_tree_qxz.name) icon2");
			sqlBuffer.append("\t,(SELECT top 1 display_bill_id FROM xt_modul WHERE id=xt_menu_tree_qxz.modul_id) bill_id");
			sqlBuffer.append(",(SELECT top 1 link_addr FROM xt_modul WHERE id=xt_menu_tree_qxz.modul_id) link_addr ");

			sqlBuffer.append(" ,(SELECT  top 1 table_name FROM xt_modul WHERE id=xt_menu_tree_qxz.modul_id) table_name");

			sqlBuffer.append(" from xt_menu_tree_qxz, ");
			sqlBuffer.append("    (select a.id from xt_menu_tree_qxz a,xt_qxz_qx b ");
			sqlBuffer.append(" \t\twhere  a.modul_id= b.modul_id and a.qxz_id='" + qxzId + "'");
			sqlBuffer.append(" \t\t)as c ");
			sqlBuffer.append(" where  c.id like xt_menu_tree_qxz.id+'%'" + " and xt_menu_tree_qxz.qxz_id='" + qxzId + "'");
			sqlBuffer.append(" order by xt_menu_tree_qxz.id ");
		} else {
			sqlBuffer.append("select distinct xt_menu_tree.id,xt_menu_tree.name,xt_menu_tree.modul_id,is_doc");
			sqlBuffer.append("\t,(SELECT top 1 icon1 FROM xt_treeview_icon WHERE name=xt_menu_tree.name) icon1");
			sqlBuffer.append("\t,(SELECT top 1 icon2 FROM xt_treeview_icon WHERE name=xt_menu_tree.name) icon2");
			sqlBuffer.append("\t,(SELECT top 1 display_bill_id FROM xt_modul WHERE id=xt_menu_tree.modul_id) bill_id");
			sqlBuffer.append(",(SELECT top 1 link_addr FROM xt_modul WHERE id=xt_menu_tree.modul_id) link_addr ");

			sqlBuffer.append(" ,(SELECT  top 1 table_name FROM xt_modul WHERE id=xt_menu_tree.modul_id) table_name");

			sqlBuffer.append(" from xt_menu_tree, ");
			sqlBuffer.append("    (select a.id from xt_menu_tree a,xt_qxz_qx b ");
			sqlBuffer.append(" \t\twhere  a.modul_id= b.modul_id ");
			sqlBuffer.append(" \t\tand qxz_id in (" + qxzList + ") )as c ");
			sqlBuffer.append(" where  c.id like xt_menu_tree.id+'%' ");
			sqlBuffer.append(" order by xt_menu_tree.id ");
		}

		// Each row is nine values: id, name, modul_id, is_doc, icon1, icon2, display_bill_id,
		// link_addr, table_name; rows are ordered by id, so a parent always precedes its children.
		String[] temp = QueryUtil.query(sqlBuffer.toString());

		// With no permitted items an alert script replaces the menu, and it is cached under the
		// user id even for a group request.
		if (temp == null || temp.length == 0) {
			userMenuPool.put(userId, " alert('没有任何权限,请管理员为您授权！');\r\n ");
			return " alert('没有任何权限,请管理员为您授权！');\r\n ";
		}

		/**
		 * 品仓按类别显示
		 */
		sqlBuffer = new StringBuffer();
		// Loads the filter schemes the user may see (type 1, shared, or owned), letting the
		// per-user face row override place, hidden flag and order, and keeps only those placed at
		// 1 and not hidden. "top 10000" lets SQL Server accept the order by inside the derived
		// table; rows are six values: id, list_id, title, display_place, is_hidden, row_order.
		sqlBuffer.append("select  * from ( ");
		sqlBuffer.append(" select top 10000 a.id,a.list_id,");
		sqlBuffer.append(" \tcase when a.report_title='' then a.title else a.report_title end title,");
		sqlBuffer.append(" \tcase when b.display_place is null then a.display_place else b.display_place end display_place,");
		sqlBuffer.append(" \tcase when b.is_hidden is null then '0' else b.is_hidden end is_hidden,");
		sqlBuffer.append(" \tcase when b.row_index is null then a.row_index else b.row_index end  row_order");
		sqlBuffer.append(" \tfrom xt_list_filter_scheme a left join xt_list_filter_scheme_user_face b");
		sqlBuffer.append(" \ton  a.id=b.xt_list_filter_scheme_id and a.yh_id=b.yh_id");
		sqlBuffer.append(" \twhere ( type = '1' or is_share = '1' or a.yh_id = '" + userId + "' )");
		sqlBuffer.append(" \torder by a.list_id,row_order");
		sqlBuffer.append(" ) as x");
		sqlBuffer.append(" where display_place='1' and is_hidden='0'");

		String[] temp2 = QueryUtil.query(sqlBuffer.toString());

		// Local map that hides the static field: list_id to a flat list [schemeId, title,
		// schemeId, title, ...].
		CaseInsensitiveMap listSchemes = new CaseInsensitiveMap();
		String listid = "";
		String oldlistid = "";
		ArrayList schemes = new ArrayList();

		// Groups consecutive rows with the same list_id; e.g. rows for lists A, A, B store A's two
		// pairs when B is reached and start a new list for B.
		for (int i = 0; i < temp2.length; i = i + 6) {
			oldlistid = listid;
			listid = temp2[i + 1];
			if (!oldlistid.equalsIgnoreCase(listid) && oldlistid.length() > 0) {
				listSchemes.put(oldlistid, schemes);
				schemes = new ArrayList();
			}
			schemes.add(temp2[i]);
			schemes.add(temp2[i + 2]);
		}
		// Stores the last group; with no scheme rows this puts an empty list under the key "".
		listSchemes.put(listid, schemes);

		StringBuffer sb = new StringBuffer();
		sb.append(" foldersTree=gFld(\"主菜单\", \"\"); \r\n");
		sb.append("   foldersTree.xID=\"root\"; \r\n");
		String id;// 菜单编号
		String name;// 显示名称
		String preId;
		String tableName;// 对应表名
		String isDoc;// 是否为文档目录，若是则对应的IE窗口显示方式为_blank
		String target;// 对应的IE窗口显示方式

		String tempId;// 父菜单编号
		CaseInsensitiveMap tempMap = new CaseInsensitiveMap();
		// tempMap holds, per scheme-folder id, buffered entries waiting to be emitted once the
		// tree has reached the right spot.
		for (int i = 0; i < temp.length; i = i + 9) {
			id = temp[i].trim();
			name = temp[i + 1].trim();

			// ==>1.先处理品仓菜单的上父菜单
			tempId = id.substring(0, id.length() - 3);
			// Emits a parent's pending scheme folder when the current id compares at or above
			// parent+"185" as a string, e.g. at "001185" the buffered "001860" folder goes out
			// under node001. Removing it afterwards keeps it from being emitted twice.
			if (id.compareTo(tempId + "185") >= 0 && tempMap.containsKey(tempId + folderIdSuffix)) {
				sb.append("fld" + tempId + folderIdSuffix + "=gFld(\"" + "自定义报表\", \"\",\"base\");\r\n");
				sb.append("fld" + tempId + folderIdSuffix + ".xID = \"" + tempId + folderIdSuffix + "\";\r\n");
				sb.append("node" + tempId + folderIdSuffix + "=insFld(node" + tempId + ", fld" + tempId + folderIdSuffix
						+ ");\r\n");
				sb.append("node" + tempId + folderIdSuffix + ".iconSrc=ICONPATH+'jdl_zdy.gif';\r\n");
				sb.append("node" + tempId + folderIdSuffix + ".iconSrcClosed=ICONPATH+'jdl_zdy.gif';\r\n");

				sb.append(tempMap.get(tempId + folderIdSuffix).toString());
				tempMap.remove(tempId + folderIdSuffix);
			}

			// ==>2.按正常逻辑插入父菜单和本菜单
			preId = "";
			// is_doc "1" opens the item in a new window, any other value in the "base" frame.
			isDoc = temp[i + 3];
			if (isDoc.equals("1")) {
				target = "_blank";
			} else {
				target = "base";
			}
			// Blank modul_id gives a folder with no link; a modul_id containing ".jsp" after its
			// first character is used as the link; otherwise link_addr is used, with "?modul_id="
			// added unless it already names modul_id after position 0.
			if (TextUtils.isBlank(temp[i + 2])) { // 菜单父节点
				sb.append("   fld" + id + "=gFld(\"" + name + "\", \"" + preId + "\",\"" + target + "\");\r\n");
			} else if (temp[i + 2].toLowerCase().indexOf(".jsp") > 0) {// 直接链接到jsp
				sb.append("   fld" + id + "=gFld(\"" + name + "\", \"" + temp[i + 2] + "\",\"" + target + "\");\r\n");
			} else {
				String url;
				if (temp[i + 7].indexOf("modul_id") > 0) {
					url = temp[i + 7];
				} else { // 链接到模块
					url = temp[i + 7] + "?modul_id=" + temp[i + 2];
				}
				sb.append("   fld" + id + "=gFld(\"" + name + "\", \"" + url + "\",\"" + target + "\");\r\n");
			}
			sb.append("   fld" + id + ".xID = \"" + id + "\";\r\n");

			// Parent reference is the id minus its last three characters, e.g. "001002" attaches
			// to node001; a three-character id attaches to the root.
			if (id.length() > 3) {
				preId = "node" + id.substring(0, id.length() - 3); // 父菜单
			} else {
				preId = "foldersTree";
			}
			sb.append("node" + id + "=insFld(" + preId + ", fld" + id + ");\r\n");
			// Icons are set only when icon1 is present; icon2 is used whatever its value.
			if (!TextUtils.isBlank(temp[i + 4])) {
				sb.append("node" + id + ".iconSrc=ICONPATH+'" + temp[i + 4] + "';\r\n");
				sb.append("node" + id + ".iconSrcClosed=ICONPATH+'" + temp[i + 5] + "'; \r\n");
			}

			// 3.品仓菜单的保存与暂存
			tableName = temp[i + 6].trim();
			// For items whose display_bill_id (index 6) ends in "_list" and whose table_name is
			// present, the schemes found under that value become entries of the parent's scheme
			// folder. Entry ids are folder id plus start + k/2, e.g. "001860100", "001860101";
			// start is 500 for "for_count_list" values, and k below 900 caps a list at 450
			// entries. Entries from several lists under one parent share a buffer.
			if (tableName.endsWith("_list") && !TextUtils.isBlank(temp[i + 8])) {
				ArrayList al = (ArrayList) listSchemes.get(temp[i + 6]);
				if (al != null && al.size() > 0) {
					String[] scheme = (String[]) al.toArray(new String[al.size()]);
					tempId = id.substring(0, id.length() - 3) + folderIdSuffix;
					int start = 100;
					if (temp[i + 6].trim().endsWith("for_count_list")) {
						start = 500;
					}
					StringBuffer buff = (StringBuffer) tempMap.get(tempId);
					if (buff == null) {
						buff = new StringBuffer();
					}
					for (int k = 0; k < scheme.length && k < 900; k = k + 2) {
						String idCode = tempId + String.valueOf(start + k / 2);
						String url = temp[i + 7] + "?modul_id=" + temp[i + 2] + "&schemeid=" + scheme[k] + "&is_group=1";
						buff.append("fld" + idCode + "=gFld(\"" + scheme[k + 1] + "\", \"" + url + "\",\"_blank\");\r\n");
						buff.append("fld" + idCode + ".xID = \"" + idCode + "\";\r\n");
						buff.append("node" + idCode + "= insFld(node" + tempId + ",fld" + idCode + ");\r\n");
					}
					tempMap.put(tempId, buff);
				}
			}
			// 3品仓菜单的保存与暂存 end
		}
		tempHtml = sb.toString();
		// Only non-group menus are cached and stored; the stored row uses the user id as its key
		// and the script with single quotes escaped.
		if (menuGroup.length() == 0) {
			userMenuPool.put(userId, tempHtml);
			String sql = "insert into xt_menu_pool(id,menu,userid) values ('" + userId + "','"
					+ TextUtils.escapeSingleQuote(tempHtml) + "','" + userId + "') ";
			UpdateUtil.executeUpdate(sql);
		}
		return tempHtml;
	}

	// ==>清除该用户保存的菜单树code
	public static void clearUserMenu(String userId) {
		// Removes both cached copies so the next buildMenuHtml call rebuilds the user's menu.
		String sql = "delete from  xt_menu_pool where userid='" + userId + "'";
		UpdateUtil.executeUpdate(sql);
		userMenuPool.remove(userId);
	}

	/**
	 * Empties the table and swaps in a new map, dropping every user's cached menu at once.
	 */
	public static void clearMenuPool() {
		String sql = "truncate table  xt_menu_pool ";
		UpdateUtil.executeUpdate(sql);
		userMenuPool = new CaseInsensitiveMap();
	}

	/**
	 * Leaves userId as "", so getMenuHtml on such an instance returns an empty string.
	 */
	public MenuBuilder() {
	}

	/**
	 * 根据用户id设置角色id
	 * 
	 * @param userId
	 */
	public MenuBuilder(String userId) {
		// Gathers the user's enabled role ids into the quoted list used by buildMenuTree; group
		// mode stays off.
		this.userId = userId;
		String sql = "select distinct qxz_id from xt_yh_qxz,xt_qxz where xt_yh_qxz.qxz_id=xt_qxz.id "
				+ "and xt_qxz.enabled ='1'" + " and  yh_id ='" + userId + "'";
		String[] temp = QueryUtil.query(sql);
		if (temp.length == 0 || temp == null) {
			return;
		}
		for (int i = 0; i < temp.length; i++) {
			if (i == 0) {
				roleIds += "'" + temp[i] + "'";
			} else {
				roleIds += ",'" + temp[i] + "'";
			}
		}
	}

	/**
	 * Takes role ids from the session; when menu_group is present it is added to the list, and if
	 * any of these ids has rows in xt_menu_tree_qxz, the first one found becomes roleId and group
	 * mode is switched on.
	 */
	public MenuBuilder(HttpServletRequest request) {
		this.userId = (String) request.getSession().getAttribute("userId");

		roleIds = "";

		String[] userQxz = (String[]) request.getSession().getAttribute("userQxz");
		for (int i = 0; i < userQxz.length; i++) {
			if (i == 0) {
				roleIds += "'" + userQxz[i] + "'";
			} else {
				roleIds += ",'" + userQxz[i] + "'";
			}
		}

		String menuGroup = request.getParameter("menu_group");
		if (menuGroup != null) {
			roleIds += ",'" + TextUtils.escapeSingleQuote(menuGroup) + "'";
			String sql = "select  top 1 qxz_id from xt_menu_tree_qxz where qxz_id in (" + roleIds + ") ";
			String[] temp = QueryUtil.query(sql);
			if (temp != null && temp.length > 0) {
				isGroupMenu = true;
				roleId = temp[0];
			}
		}
	}

	/**
	 * 为当前用户构造菜单
	 * 
	 * @return 菜单代码
	 */
	public final String getMenuHtml() {
		// Rebuilds the whole tree on each call; the result is not cached on the instance.
		buildMenuTree();
		return menuHtml;
	}

	/**
	 * 判断指定模块是否有菜单项
	 * 
	 * @param modulId
	 * @return
	 */
	public static boolean hasMenuForModul(String modulId) {
		// True when at least one menu item points at the module.
		String sql = "select id from  xt_menu_tree where  modul_id = '" + modulId + "'";
		String[] os = QueryUtil.query(sql);
		if (os != null && os.length > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 检查菜单编号的合法性
	 * 
	 * @param menuId
	 */
	public static void checkMenuCode(String menuId) {
		// Ids must be non-blank with a length that is a multiple of three, and for ids longer than
		// three the parent must be an existing folder row (empty modul_id or a jsp link), e.g.
		// "001002" checks "001", while "0010" is rejected. The checked Exception reaches callers
		// unwrapped through sneakyThrow.
		try {
			if (TextUtils.isBlank(menuId)) {
				throw new Exception("菜单编号为空");
			}
			int count = menuId.length();
			if ((count / 3) * 3 != count) {
				throw new Exception("菜单编号的长度应该是3的倍数");
			}
			if (count > 3) {
				String sql = "select * from xt_menu_tree where id='" + menuId.substring(0, count - 3)
						+ "' and (modul_id = ''  or modul_id like '%.jsp%' )";
				String[] os = QueryUtil.query(sql);
				if (os == null || os.length < 2) {
					throw new Exception("菜单编号父编号:" + menuId.substring(0, count - 3) + " 必须存在，而且是中间节点！");
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * 获取列表模块对应的菜单的父菜单id
	 * 
	 * @param modulId
	 * @return
	 */
	public static String getListModulParentId(String modulId) {
		// Returns the parent id of the first menu item whose modul_id starts with
		// modulId+"_listModul", or "" when there is none.
		String sql = "select id from xt_menu_tree where modul_id like '" + modulId + "_listModul%'";
		String[] os = QueryUtil.query(sql);
		if (os != null && os.length > 0) {
			String id = os[0].substring(0, os[0].length() - 3);
			return id;
		}
		return "";
	}

	/**
	 * 生成每个菜单结点的HTML代码
	 */
	private void buildNodeCache() {
		// Fills nodeHtml in three passes (plain folders, module links, jsp links); later passes
		// overwrite the fragment for the same id.
		String frameName = "base";

		nodeHtml = (CaseInsensitiveMap) menuCacheByRole.get(roleId);
		if (nodeHtml == null) {
			nodeHtml = new CaseInsensitiveMap();
		}

		// Finds items longer than three characters whose parent id is missing, plus every
		// descendant of them via the prefix match; each row is id, name.
		String sqlTxt = " select xt_menu_tree.id,xt_menu_tree.name from xt_menu_tree "
				+ ", ( select id from xt_menu_tree where len(id)>3  and substring "
				+ "(id,1,len(id)-3) not in (select id from xt_menu_tree)  )" + " as no_father  "
				+ "where xt_menu_tree.id like no_father.id+'%' ";
		if (isGroupMenu) {
			sqlTxt = " select xt_menu_tree_qxz.id,xt_menu_tree_qxz.name from xt_menu_tree_qxz "
					+ ", ( select id from xt_menu_tree_qxz where qxz_id='" + roleId + "' and len(id)>3 "
					+ " and substring (id,1,len(id)-3) not in (select id from xt_menu_tree_qxz) "
					+ " ) as no_father " + " where qxz_id='" + roleId + "'" + " and xt_menu_tree_qxz.id like no_father.id+'%' ";
		}
		// 2.得到没有父节点的节点,并将其加入无效区
		String[] noFatherNode = QueryUtil.query(sqlTxt);
		excludedIds = "''";
		// The result alternates id, name, so even indices are ids; e.g. one orphan "005001" makes
		// excludedIds "'','005001'".
		if (noFatherNode != null && noFatherNode.length > 1) {
			String errStr = "";
			for (int i = 0; i < noFatherNode.length; i++) {
				errStr += "," + noFatherNode[i];
			}
			String fathers = "以下菜单缺少父菜单 ：" + errStr;
			for (int i = 0; i < noFatherNode.length / 2; i++) {
				excludedIds = excludedIds + "," + "'" + noFatherNode[2 * i] + "'";
			}
		}
		// 3.得到菜单根节点名称,默认为"菜单"
		String sql = "select code_value from xt_option_code where id = '000001'";
		String[] rootStr = QueryUtil.query(sql);
		if (rootStr.length == 0 || rootStr == null) {
			rootTitle = "菜单";
		} else {
			rootTitle = rootStr[0];
		}

		// 5.得到所有不包含模块url的有效菜单项目,构造树状菜单HTML代码
		String id;
		String name;
		String preId;
		String tempStr = "";
		String icon1;
		String icon2;
		String[] menuItems;
		if (isGroupMenu) {
			sql = "select a.id,a.name,icon1,icon2 from xt_menu_tree_qxz a left join xt_treeview_icon b on a.name=b.name"
					+ " where qxz_id='" + roleId + "'" + " and a.id not in (" + excludedIds + ")" + " order by a.id";
		} else {
			sql = "select a.id,a.name,icon1,icon2 from xt_menu_tree a left join xt_treeview_icon b on a.name=b.name"
					+ " where a.id not in (" + excludedIds + ")" + " order by a.id";
		}

		// First pass: every non-excluded item as a folder with no link; rows are four values id,
		// name, icon1, icon2.
		menuItems = QueryUtil.query(sql);
		for (int i = 0; i < menuItems.length / 4; i++) {
			id = menuItems[(i << 2)];
			name = menuItems[i * 4 + 1];
			preId = "";

			tempStr = "";
			tempStr += "   fld" + id + "=gFld(\"" + name + "\", \"" + preId + "\",\"" + frameName + "\");\r\n";
			tempStr += "   fld" + id + ".xID = \"" + id + "\";\r\n";
			if (id.length() > 3) {
				preId = "node" + id.substring(0, id.length() - 3);// 父菜单
			} else {

				preId = "foldersTree";
			}
			tempStr += "node" + id + "=insFld(" + preId + ", fld" + id + ");\r\n";
			if (!TextUtils.isBlank(menuItems[i * 4 + 2])) {
				icon1 = menuItems[i * 4 + 2];
				icon2 = menuItems[i * 4 + 3];
				tempStr += "node" + id + ".iconSrc=ICONPATH+'" + icon1 + "';\r\n";
				tempStr += "node" + id + ".iconSrcClosed=ICONPATH+'" + icon2 + "'; \r\n";
			}
			nodeHtml.put(id, tempStr);
		}

		// 6.得到所有包含模块url的有效菜单项目,构造树状菜单HTML代码
		if (isGroupMenu) {
			sql = "select xt_menu_tree_qxz.id,xt_menu_tree_qxz.name,xt_modul.link_addr,xt_modul.id,xt_treeview_icon.icon1,xt_treeview_icon.icon2 "
					+ " from  xt_modul, xt_menu_tree_qxz left join xt_treeview_icon  on xt_menu_tree_qxz.name=xt_treeview_icon.name where qxz_id='"
					+ roleId + "'" + " and xt_menu_tree_qxz.id not in (" + excludedIds + ")"
					+ " and  xt_menu_tree_qxz.modul_id = xt_modul.id order by xt_menu_tree_qxz.id";
		} else {
			sql = "select xt_menu_tree.id,xt_menu_tree.name,xt_modul.link_addr,xt_modul.id,xt_treeview_icon.icon1,xt_treeview_icon.icon2 "
					+ " from  xt_modul, xt_menu_tree left join xt_treeview_icon  on xt_menu_tree.name=xt_treeview_icon.name where xt_menu_tree.id not in ("
					+ excludedIds + ")" + " and  xt_menu_tree.modul_id = xt_modul.id order by xt_menu_tree.id";
		}

		// Second pass: items joined to their module; rows are id, name, link_addr, module id,
		// icon1, icon2.
		menuItems = QueryUtil.query(sql);
		for (int i = 0; i < menuItems.length / 6; i++) {
			id = menuItems[i * 6];
			name = menuItems[i * 6 + 1];
			preId = "";
			String linkAddr = menuItems[i * 6 + 2];
			String tempId = menuItems[i * 6 + 3];
			tempStr = "";
			if (TextUtils.isBlank(tempId)) {
				tempStr += "   fld" + id + "=gFld(\"" + name + "\", \"" + linkAddr + "\",\"" + frameName + "\");\r\n";
				tempStr += "   fld" + id + ".xID = \"" + id + "\";\r\n";
			}
			// 链接地址中已带模块id
			else if (linkAddr.indexOf("modul_id") >= 0) {
				tempStr += "   fld" + id + "=gFld(\"" + name + "\", \"" + linkAddr + "\",\"" + frameName + "\");\r\n";
				tempStr += "   fld" + id + ".xID = \"" + id + "\";\r\n";
			}
			else {
				// Modules whose id starts with "report_" open in a new window; all others open in
				// the base frame.
				if (tempId.startsWith("report_")) {
					tempStr += "   fld" + id + "=gFld(\"" + name + "\", \"" + linkAddr + "?modul_id=" + tempId
							+ "\",\"_blank\");\r\n";
					tempStr += "   fld" + id + ".xID = \"" + id + "\";\r\n";
				} else {
					tempStr += "   fld" + id + "=gFld(\"" + name + "\", \"" + linkAddr + "?modul_id=" + tempId
							+ "\",\"" + frameName + "\");\r\n";
					tempStr += "   fld" + id + ".xID = \"" + id + "\";\r\n";
				}
			}
			if (id.length() > 3) {
				preId = "node" + id.substring(0, id.length() - 3);// 父菜单
			} else {
				preId = "foldersTree";
			}
			tempStr += "node" + id + "=insFld(" + preId + ", fld" + id + ");\r\n";
			if (!TextUtils.isBlank(menuItems[i * 6 + 4])) {
				icon1 = menuItems[i * 6 + 4];
				icon2 = menuItems[i * 6 + 5];
				tempStr += "node" + id + ".iconSrc=ICONPATH+'" + icon1 + "';\r\n";
				tempStr += "node" + id + ".iconSrcClosed=ICONPATH+'" + icon2 + "'; \r\n";
			}
			nodeHtml.put(id, tempStr);
			/**
			 * 品仓按类别显示
			 */
			if (!TextUtils.isBlank(tempId) && tempId.endsWith("_listModul")) {
				ArrayList schemes = null;
				if (ModulRegistry.getModul(tempId) != null && ModulRegistry.getModul(tempId).target != null) {
					schemes = ListFilterScheme.loadSchemes(userId, ModulRegistry.getModul(tempId).target.trim());
				}
				if (schemes != null && schemes.size() != 0) {
					String lineSeparator = "\r\n";
					String idCode = id.substring(0, id.length() - 3) + "860";
					boolean canAdd = false;
					/**
					 * 过滤自定义品仓及不显示在左导航的品仓方案
					 */
					for (int k = 0; k < schemes.size(); k++) {
						ListFilterScheme scheme = (ListFilterScheme) schemes.get(k);
						if (!scheme.isSysDefault.equalsIgnoreCase("1") && !scheme.displayPlace.equalsIgnoreCase("0")
								&& !scheme.hidden.equalsIgnoreCase("1")) {
							canAdd = true;
						}
					}
					if (canAdd) {
						tempStr = "fld" + idCode + "=gFld(\"自定义报表\", \"\",\"base\");" + lineSeparator;
						tempStr += "fld" + idCode + ".xID = \"" + idCode + "\";" + lineSeparator;
						tempStr += "node" + idCode + "=insFld(node" + id.substring(0, id.length() - 3) + ", fld"
								+ idCode + ");" + lineSeparator;
						tempStr += "node" + idCode + ".iconSrc=ICONPATH+'jdl_zdy.gif';" + lineSeparator;
						tempStr += "node" + idCode + ".iconSrcClosed=ICONPATH+'jdl_zdy.gif';" + lineSeparator;
						nodeHtml.put(idCode, tempStr);
					}
				}
			}
		}

		// 7.得到所有jsp有效菜单项目,构造树状菜单HTML代码
		if (isGroupMenu) {
			sql = "select a.id,a.name,a.modul_id,icon1,icon2 from xt_menu_tree_qxz a left join xt_treeview_icon b on a.name=b.name "
					+ " where qxz_id='"
					+ roleId
					+ "'"
					+ " and a.id not in ("
					+ excludedIds
					+ ")"
					+ " and  a.modul_id like '%.jsp%'";
		} else {
			sql = "select a.id,a.name,a.modul_id,icon1,icon2 from xt_menu_tree a left join xt_treeview_icon b on a.name=b.name "
					+ " where a.id not in ("
					+ excludedIds
					+ ")" + " and  a.modul_id like '%.jsp%'";
		}
		// Third pass: items whose modul_id contains ".jsp", linked directly; rows are id, name,
		// modul_id, icon1, icon2.
		menuItems = QueryUtil.query(sql);
		for (int i = 0; i < menuItems.length / 5; i++) {
			id = menuItems[i * 5];
			name = menuItems[i * 5 + 1];
			String linkAddr = menuItems[i * 5 + 2];
			tempStr = "";
			tempStr += "   fld" + id + "=gFld(\"" + name + "\", \"" + linkAddr + "\",\"" + frameName + "\");\r\n";
			tempStr += "   fld" + id + ".xID = \"" + id + "\";\r\n";
			if (id.length() > 3) {
				preId = "node" + id.substring(0, id.length() - 3);// 父菜单
			} else {
				preId = "foldersTree";
			}
			tempStr += "node" + id + "=insFld(" + preId + ", fld" + id + ");\r\n";
			if (!TextUtils.isBlank(menuItems[i * 5 + 3])) {
				icon1 = menuItems[i * 5 + 3];
				icon2 = menuItems[i * 5 + 4];
				tempStr += "node" + id + ".iconSrc=ICONPATH+'" + icon1 + "';\r\n";
				tempStr += "node" + id + ".iconSrcClosed=ICONPATH+'" + icon2 + "'; \r\n";
			}
			nodeHtml.put(id, tempStr);
		}

	}

	/**
	 * 把指定节点的字符串加入到菜单字符串中
	 * 
	 * @param id
	 *            指定节点的id，如id="001001"，则将"001","001001"对应的字符串加入
	 */
	private void appendNodes(String id) {
		// Recurses on the parent first so a node is always inserted after its ancestors, e.g.
		// "001002" emits "001" then "001002"; appendedIds keeps each fragment to one emission per
		// build.
		String addition = "";
		// 1.将该节点的父节点(递归)加入到菜单字符串中
		if (id.length() > 3) {
			appendNodes(id.substring(0, id.length() - 3));
		}
		// 2.将该结点加入到菜单字符串中
		if (!appendedIds.containsKey(id)) {
			// Marked before the lookup, so an id without a fragment is also not looked up again.
			appendedIds.put(id, "abc");
			if (!TextUtils.isBlank(addition = (String) nodeHtml.get(id))) {
				menuHtml += addition;

				ArrayList favorites = null;
				// Adds each displayed, non-hidden favorite as a child whose id is the node id
				// followed by TextUtils.padNumber(3, k), linking to count_favorite.jsp with its
				// favorite id.
				if ((favorites = (ArrayList) favoriteItems.get(id)) != null && favorites.size() > 0) {
					for (int k = 0; k < favorites.size(); k++) {
						CountFavorite itemControl = (CountFavorite) favorites.get(k);
						if (!itemControl.displayPlace.equalsIgnoreCase("0")
								&& !itemControl.hidden.equalsIgnoreCase("1")) {
							// 动态生成达成收藏跳转地址
							String itemUrl = "/emadmin/jsp/common/count_favorite.jsp?favoriteid="
									+ itemControl.favoriteId;
							menuHtml = menuHtml + "fld" + id + TextUtils.padNumber(3, k) + "=gFld(\""
									+ itemControl.title + "\", \"" + itemUrl + "\",\"base\");\r\n";
							menuHtml += "fld" + id + TextUtils.padNumber(3, k) + ".xID = \"" + id
									+ TextUtils.padNumber(3, k) + "\";\r\n";
							menuHtml = menuHtml + "node" + id + TextUtils.padNumber(3, k) + "= insFld(node" + id
									+ ",fld" + id + TextUtils.padNumber(3, k) + ");\r\n";
						}
					}
				}
			}
		}
		// Base link for scheme entries; set only for scheme-folder ids in buildMenuTree.
		String preId = (String) groupUrls.get(id);
		// 3.处理品仓类别逻辑
		ArrayList schemes = null;
		// Runs outside the appendedIds check, on every call for this id; each displayed,
		// non-hidden, non-default scheme becomes a new-window entry under the node.
		if ((schemes = (ArrayList) listSchemes.get(id)) != null && schemes.size() > 0) {
			for (int k = 0; k < schemes.size(); k++) {
				ListFilterScheme scheme = (ListFilterScheme) schemes.get(k);
				if (!scheme.isSysDefault.equalsIgnoreCase("1") && !scheme.displayPlace.equalsIgnoreCase("0")
						&& !scheme.hidden.equalsIgnoreCase("1")) {
					String url = preId + "&schemeid=" + scheme.schemeId;
					url += "&is_group=1";

					menuHtml = menuHtml + "fld" + id + TextUtils.padNumber(3, k) + "=gFld(\"" + scheme.title + "\", \""
							+ url + "\",\"_blank\");\r\n";
					menuHtml += "fld" + id + TextUtils.padNumber(3, k) + ".xID = \"" + id + TextUtils.padNumber(3, k)
							+ "\";\r\n";
					menuHtml = menuHtml + "node" + id + TextUtils.padNumber(3, k) + "= insFld(node" + id + ",fld" + id
							+ TextUtils.padNumber(3, k) + ");\r\n";
				}
			}
		}
	}

	/**
	 * 为本用户生成菜单
	 */
	private synchronized void buildMenuTree() {

		// No user means no menu; an empty role list becomes "''" so the "in (...)" clause stays
		// valid.
		if ((userId == "") || (userId == null)) {
			return;
		}
		if ((roleIds == "") || (roleIds == null)) {
			roleIds = "''";
		}

		String sqlTxt = "";
		if (isGroupMenu) {
			// Both queries return five values per permitted item: id, display_bill_id, link_addr,
			// module id, table_name.
			sqlTxt = "select distinct xt_menu_tree_qxz.id,c.display_bill_id,c.link_addr,c.id,c.table_name from xt_menu_tree_qxz,xt_qxz_qx,xt_modul c "
					+ " where xt_menu_tree_qxz.qxz_id='"
					+ roleId
					+ "'"
					+ " and xt_menu_tree_qxz.modul_id=c.id"
					+ " and xt_menu_tree_qxz.id not in ("
					+ excludedIds
					+ ") and xt_menu_tree_qxz.modul_id= xt_qxz_qx.modul_id ";
			sqlTxt += " and xt_qxz_qx.qxz_id in (" + roleIds + ") ";
			sqlTxt += " order by xt_menu_tree_qxz.id ";
		} else {
			sqlTxt = "select distinct xt_menu_tree.id"
					+ "\t,(SELECT top 1 display_bill_id FROM xt_modul WHERE id=xt_menu_tree.modul_id)";
			sqlTxt += ",(SELECT top 1 link_addr FROM xt_modul WHERE id=xt_menu_tree.modul_id)";
			sqlTxt += " ,xt_menu_tree.modul_id";
			sqlTxt += " ,(SELECT  top 1 table_name FROM xt_modul WHERE id=xt_menu_tree.modul_id) from xt_menu_tree,xt_qxz_qx";
			sqlTxt += " where  xt_menu_tree.id not in (" + excludedIds
					+ ") and xt_menu_tree.modul_id= xt_qxz_qx.modul_id ";
			sqlTxt += " and qxz_id in (" + roleIds + ") ";
			sqlTxt += " order by xt_menu_tree.id ";
		}
		String sql = sqlTxt;

		String[] temp = QueryUtil.query(sql);
		if (temp.length == 0 || temp == null) {
			return;
		}

		// With AppConfig.statusFlag "1" a non-empty per-role fragment map from menuCacheByRole is
		// reused; otherwise the fragments are rebuilt from the database.
		if (AppConfig.statusFlag.equalsIgnoreCase("1")) {// 使用代码缓存方案
			nodeHtml = (CaseInsensitiveMap) menuCacheByRole.get(roleId);
			if (nodeHtml == null || nodeHtml.isEmpty()) {
				buildNodeCache();
			}
		} else {
			buildNodeCache();
		}

		// Resets the script and the emitted-id set so repeated calls on one instance start clean.
		menuHtml = "";
		menuHtml = " foldersTree=gFld(\"" + rootTitle + "\", \"\"); \r\n";
		menuHtml = menuHtml + "   foldersTree.xID=\"root\"; \r\n";
		appendedIds.clear();
		String tablename = "";
		String tableName;

		// For "_list" bills the scheme-folder id is the item's parent plus "860"; e.g. item
		// "003004" with link "list.jsp" and module "m1" stores schemes and "list.jsp?modul_id=m1"
		// under "003860".
		for (int i = 0; i < temp.length; i = i + 5) {
			tableName = temp[i + 1].trim();
			if (tableName.endsWith("_list") && !TextUtils.isBlank(temp[i + 4])) {
				tablename = temp[i].substring(0, temp[i].length() - 3) + "860";
				listSchemes.put(tablename, ListFilterScheme.loadSchemes(userId, tableName));
				groupUrls.put(tablename, temp[i + 2].trim() + "?modul_id=" + temp[i + 3].trim());
			}

			/**
			 * 收藏夹
			 */
			if (tableName.endsWith("_c_")) {
				// Bills ending in "_c_" get their favorites loaded, keyed by the item's own id for
				// appendNodes.
				favoriteItems.put(temp[i], CountFavorite.loadFavorites(userId, tableName));
			}
			/* 收藏夹 end */
			appendNodes(temp[i]);
			// Emits the scheme folder after the item, which also emits its stored schemes through
			// appendNodes.
			if (tableName.endsWith("_list")) {
				appendNodes(tablename);
			}
		}
	}

	// 不声明受检异常而原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original Throwable, checked or not, is thrown without
		// wrapping; the return type lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
