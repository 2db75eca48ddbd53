/*
 * Renders, saves and lists department permission data for a web form, building every SQL statement
 * as text and running it through QueryUtil and UpdateUtil. createDeptForm derives the next child
 * department id from the segment lengths of option source "000"; buildDeptEditHtml loads an
 * existing department. Both then go through buildPermissionForm, which can append a two-list
 * picker whose "selectitem" values savePermissions and updatePermissions read back.
 * savePermissions first calls buildUpdateSql, which stores the posted enabled value in the shared
 * enabledFlag, and then issues cascade updates and permission copies to ancestor departments. Two
 * row builders print a user's or a department's permission-group names as numbered cells, two
 * pairs per table row.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * 部门授权相关工具集合，负责部门授权表单渲染、保存及岗位清单输出。
 *
 * 约定：
 * enabledFlag为类静态变量（一次保存过程中由 buildUpdateSql 写入、savePermissions 读取，需要留意并发问题）
 */
public final class DeptPermissionUtil {
	/**
	 * Starts as "" and changes only when buildUpdateSql meets an enabled column, so a form without
	 * one leaves the value stored by the previous call.
	 */
	private static String enabledFlag = "";

	/**
	 * 返回 id 的各级上级 ID（从直接上级开始，每级去掉最后三位，不含第一级）。
	 */
	private static String[] idPrefixes(String id) {
		// Ids are read as 3-character segments: "001002003004" (length 12) gives 12/3-2 = 2
		// entries, "001002003" and "001002". A 6-character id gives an empty array, and ids
		// shorter than 6 characters make the size negative, so the array allocation throws.
		String[] prefixes = new String[id.length() / 3 - 2];
		String current = id;
		for (int n = 0; n < id.length() / 3 - 2; n++) {
			current = current.substring(0, current.length() - 3);
			prefixes[n] = current;
		}
		return prefixes;

	}

	/**
	 * 保存岗位，更新部门基本信息，授权信息
	 */
	public static String savePermissions(HttpServletRequest request) throws Exception {
		// lfbaseprimarykey,_control_bill_id_,
		BillForm f = FunctionAccessCache.getPageForUser(request.getParameter("_control_bill_id_"), request);

		ArrayList sqls = new ArrayList();
		String pkValue = request.getParameter("lfbaseprimarykey");
		// Must run before the enabledFlag reads below, because this call is what stores the posted
		// enabled value.
		sqls.add(buildUpdateSql(request, f));
		LoginUser user = new LoginUser();
		user.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
		boolean isAdUser = false;
		// A key equal to the session user's allowedIp selects the path that saves only the basic
		// fields; buildUpdateSql uses the same test to leave out the enabled column.
		if (pkValue.equalsIgnoreCase(user.allowedIp)) {
			isAdUser = true;
		}
		/*
		 * 以下只针对非系统用户所在的部门权限进行更新 ，如果是系统用户，就只保存基本信息
		 */
		if (isAdUser) {
			// Only the single update statement is in the batch at this point; afterwards the cache
			// of the form's own table is refreshed.
			String[] _sqls = new String[sqls.size()];
			sqls.toArray(_sqls);
			UpdateUtil.executeBatch(_sqls);
			ViewCacheManager.refreshTableCache(f.mainArea.tableName);
			return pkValue;
		}

		// 1)当前部门和下级部门的启用状态与本部门一致
		sqls.add("update xt_bm set enabled='" + enabledFlag + "' where id like '" + pkValue + "%'");
		if (enabledFlag.equalsIgnoreCase("1"))// 因为本部门启用，上级部门也要启用
			sqls.add("update xt_bm set enabled='1' where id = substring('" + pkValue + "',1,len(id))");

		String theDeptId = pkValue;
		// The department's own grants are rebuilt from scratch: all of its rows are deleted, then
		// one row is inserted for each selected group.
		sqls.add("delete xt_bm_qx where bm_id = '" + theDeptId + "'");

		String[] sites = request.getParameterValues("selectitem");
		String lsf_cydjqxms = PreferenceUtil.getPreferenceValue("sf_cydjqxms");
		// With preference value "0" the posted selection is replaced by every id in xt_qxz.
		if (lsf_cydjqxms.equalsIgnoreCase("0")) {
			String asql = "select id from xt_qxz";
			sites = QueryUtil.query("select id from xt_qxz");
		}

		String[] deptIds = idPrefixes(theDeptId);
		for (int m = 0; sites != null && m < sites.length; m++) {
			String pk = sites[m];
			String qx_pk = TextUtils.nextSequenceId();
			sqls.add("insert xt_bm_qx (id,bm_id,qxz_id) values ('" + qx_pk + "','" + theDeptId + "','" + pk + "')");
			String sql;
			// Only the direct parent (deptIds[0]) is checked. When it lacks the group, the group
			// is deleted and reinserted for every ancestor in deptIds, which never includes the
			// first-level department.
			if (deptIds != null && deptIds.length > 0) {
				sql = " select qxz_id from xt_bm_qx where qxz_id = '" + pk + "' and bm_id = '" + deptIds[0] + "'";
				String[] rows = QueryUtil.query(sql);
				if (rows == null || rows.length <= 0) {
					for (int i = 0; i < deptIds.length; i++) {
						sqls.add(" delete xt_bm_qx  where bm_id = '" + deptIds[i] + "' and  qxz_id = '" + pk + "' ");
						qx_pk = TextUtils.nextSequenceId();
						sqls.add("insert xt_bm_qx (id,bm_id,qxz_id) values ('" + qx_pk + "','" + deptIds[i] + "','" + pk + "')");
					}
				}
			}
		}

		// The batch has to complete before the two cleanups below, because their subqueries read
		// this department's new set of groups.
		String[] _sqls = new String[sqls.size()];
		sqls.toArray(_sqls);
		UpdateUtil.executeBatch(_sqls);

		// Removes from every descendant (and from this department) any group that this department
		// no longer holds.
		String sql = "delete from xt_bm_qx where bm_id like '" + theDeptId + "%' and qxz_id not in (select qxz_id from xt_bm_qx where bm_id =  '" + theDeptId + "')";
		UpdateUtil.executeUpdate(sql);
		// Applies the same restriction to user grants for users whose bm_id falls under this
		// department's prefix.
		sql = "delete xt_yh_qxz where yh_id in (select id from xt_yh where bm_id like '" + theDeptId + "%') and qxz_id not in (select qxz_id from xt_bm_qx where bm_id =  '" + theDeptId + "')";
		UpdateUtil.executeUpdate(sql);
		ViewCacheManager.refreshTableCache("xt_bm");
		return theDeptId;

	}

	/**
	 * 构建更新SQL语句
	 */
	private static String buildUpdateSql(HttpServletRequest request, BillForm f) throws Exception {
		String sql = null;
		sql = "";
		SubBillArea subBillArea = null;
		subBillArea = f.mainArea;
		String pkValue;
		pkValue = request.getParameter("lfbaseprimarykey");
		// A blank key stops the save before any SQL is built.
		if (TextUtils.isBlank(pkValue))
			throw new Exception("主键为空,BillArea:" + subBillArea.billId + ",mainBillArea:" + subBillArea.areaId);
		LoginUser user = new LoginUser();
		user.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
		boolean isSystemUser = false;
		// 检查当前用户是否为系统用户
		if (pkValue.equalsIgnoreCase(user.allowedIp)) {
			isSystemUser = true;
		}
		// Columns are skipped when they are blank, when they are the primary key, or when they are
		// the protected enabled column of xt_bm.
		for (int i = 0; i < subBillArea.items.length; i++) {
			if (TextUtils.isBlank(subBillArea.items[i].tableColName))
				continue;
			if (subBillArea.items[i].tableColName.trim().equalsIgnoreCase(subBillArea.pkColumnName)) {
				continue;
			}
			// 系统用户的enabled字段置无效也是不允许的
			if (isSystemUser && subBillArea.tableName.equalsIgnoreCase("xt_bm") && subBillArea.items[i].tableColName.equalsIgnoreCase("enabled"))
				continue;
			String value = request.getParameter(subBillArea.items[i].itemName);
			// The raw request value is stored before formatting, so savePermissions later compares
			// the unformatted text against "1".
			if (subBillArea.items[i].tableColName.equalsIgnoreCase("enabled")) {
				DeptPermissionUtil.enabledFlag = value;
			}

			value = subBillArea.items[i].formatSqlValue(value);
			sql += subBillArea.items[i].tableColName + "=" + value;
		}

		// The last character of the concatenated assignments is cut before they are wrapped in an
		// update on pkColumnName. If every item was skipped, "" is returned and still goes into
		// the batch.
		if (sql.length() > 0) {
			// 去掉末尾多余的分隔符
			String sv1 = sql.substring(0, sql.length() - 1);
			sql = "update " + subBillArea.tableName + " set " + sv1 + "   where " + subBillArea.pkColumnName + "='" + pkValue + "'";
		}
		return sql;
	}

	/*
	 * 构造新增部门信息录入表单，并自动生成下级部门编号
	 */
	public static String createDeptForm(HttpServletRequest request) throws Exception {
		String moduleName = ModulRegistry.getModulTarget(request);
		String billId = moduleName;
		BillForm f = FunctionAccessCache.getPageForUser(billId, request);
		String previousDeptId = request.getParameter("id");
		// 检查一下，以免把级次设超了
		String _previousDeptId = previousDeptId;
		BillAreaOption option = OptionSourceService.getSource("000");
		int n = 0;
		int _length = 0;
		// Sums segment lengths until the total exceeds the parent id length. With lengths 3,3,3
		// and parent "001", _length ends at 6 and n at 1, so the new segment is 3 characters long.
		// Running out of segments throws.
		for (_length = Integer.parseInt(option.segmentLengths[n]); _length <= _previousDeptId.length(); _length += Integer.parseInt(option.segmentLengths[n])) {
			n++;
			if (n >= option.segmentLengths.length) {
				throw new LFException("您下级的层次设置超过了系统允许的范围，不能再设置下级！");
			}
		}
		String[] newRows;
		// Takes the largest existing child id that has exactly the new level's length.
		String sql = "select max(id) from xt_bm where  id like '" + previousDeptId + "%' and len(id) =  " + Integer.toString(_length);
		newRows = QueryUtil.query(sql);
		String newDeptId = null;
		// When there are no children, numbering starts from 1, formatted by TextUtils.padNumber at
		// the segment width.
		if (newRows.length == 0 || newRows == null || TextUtils.isBlank(newRows[0])) {
			newDeptId = previousDeptId + TextUtils.padNumber(Integer.parseInt(option.segmentLengths[n]), 1);
		} else {
			newDeptId = newRows[0];
			// Parses the last segment of the highest child, so "001005" gives 5 and the new id
			// becomes the parent followed by the padded 6.
			int nextNo = TextUtils.parseIntSafe(newDeptId.substring(_length - Integer.parseInt(option.segmentLengths[n]))) + 1;
			newDeptId = previousDeptId + TextUtils.padNumber(Integer.parseInt(option.segmentLengths[n]), nextNo);
		}

		// The first item of the main area receives the generated id.
		f.mainArea.items[0].value = newDeptId;
		return buildPermissionForm(f, request);
	}

	/**
	 * Appends the hidden sf_cydjqxms field and, when that preference is "1", the picker for the
	 * department found in the item whose column is "id". It returns the bare rendered form when
	 * that id equals the user's allowedIp.
	 */
	private static String buildPermissionForm(BillForm f, HttpServletRequest request) throws Exception {
		String s = f.render(request);
		LoginUser user = new LoginUser();
		user.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
		String deptId = "";
		for (int i = 0; i < f.mainArea.items.length; i++) {
			if (f.mainArea.items[i].tableColName.equalsIgnoreCase("id")) {
				deptId = f.mainArea.items[i].value.trim();
			}
		}
		if (deptId.equalsIgnoreCase(user.allowedIp)) {
			return s;
		}
		String lsf_cydjqxms = PreferenceUtil.getPreferenceValue("sf_cydjqxms");
		s += " <input name=\"sf_cydjqxms\" value=\"" + lsf_cydjqxms + " \" type=hidden readonly> \r\n";
		if (lsf_cydjqxms.equalsIgnoreCase("1")) {
			// The session user's allowedIp is passed as sj_bm, the department whose groups are
			// offered.
			s += buildPermissionSelectHtml(deptId, user.allowedIp);
		}

		return s;
	}

	/**
	 * The left list holds enabled groups that sj_bm has and deptId lacks. The right list holds
	 * enabled groups that deptId has and sj_bm also has.
	 */
	private static String buildPermissionSelectHtml(String deptId, String sj_bm) {
		String s = "";
		String nl = "\r\n";
		// ----------------------------------------------
		String ksql = " select xt_qxz.id,xt_qxz.name from xt_bm_qx,xt_qxz where xt_bm_qx.qxz_id = xt_qxz.id and xt_qxz.enabled = '1' and bm_id = '" + sj_bm + "' and xt_bm_qx.qxz_id not in (select qxz_id from xt_bm_qx where bm_id = '" + deptId + "')";
		String ssql = " select xt_qxz.id,xt_qxz.name from xt_bm_qx,xt_qxz where xt_bm_qx.qxz_id = xt_qxz.id and xt_qxz.enabled = '1' and bm_id = '" + deptId + "' and xt_bm_qx.qxz_id  in (select qxz_id from xt_bm_qx where bm_id = '" + sj_bm + "')";
		String[] ks = QueryUtil.query(ksql);
		String[] ss = QueryUtil.query(ssql);
		// ----------------------------list title ------------------------------------------------------------------
		String leftSelectElement = "";
		leftSelectElement = nl;
		leftSelectElement += "<td rowspan=\"2\" align=right  class='list_search_title_td'>";
		leftSelectElement += nl;
		leftSelectElement += "<select name=\"nonselectitem\" size=\"6\"  multiple style=width:200px>";
		String rightSelectElement = "";
		rightSelectElement = nl;
		rightSelectElement += "<td rowspan=\"2\" align=left  class='list_search_title_td'>";
		rightSelectElement += nl;
		rightSelectElement += "<select name=\"selectitem\" size=\"6\"  multiple style=width:200px>";
		// Each query result is a flat array alternating id and name, so the loop steps by 2.
		if (ss != null) {
			for (int i = 0; i < ss.length; i += 2) {
				rightSelectElement = rightSelectElement + nl + "\t<option value=\"" + ss[i] + "\" >" + ss[i + 1] + "</option>";
			}
		}
		if (ks != null) {
			for (int i = 0; i < ks.length; i += 2) {
				leftSelectElement = leftSelectElement + nl + "\t<option value=\"" + ks[i] + "\" >" + ks[i + 1] + "</option>";
			}
		}
		leftSelectElement += nl;
		leftSelectElement += "</select>";
		leftSelectElement += nl;
		leftSelectElement += "</td>";
		rightSelectElement += nl;
		rightSelectElement += "</select>";
		rightSelectElement += nl;
		rightSelectElement += "</td>";
		// ----------------------------添加/移除按钮------------------------------------------------------------------
		String addButton = "";
		addButton = nl + "<td align=center  class='list_search_title_td'>";
		addButton += nl + "<input type=\"button\" value=\"  -->  \" name=\"add\" " + "onClick=\"copySelectedListItem(form1.nonselectitem,form1.selectitem)\">";
		addButton += nl + "</td>";
		String delButton = "";
		delButton = nl + "<tr>";
		delButton += nl + "<td align=center  class='list_search_title_td'>";
		delButton += nl + "<input type=\"button\" value=\"  <--  \" name=\"del\" " + "onClick=\"copySelectedListItem(form1.selectitem,form1.nonselectitem)\">";
		delButton += nl + "</td>";
		delButton += nl + "</tr>";
		// ------------------------------------------------------------------------------------
		s += nl + "<table  width=\"80%\" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff>";
		s += nl + "  <tr>";
		s += nl + "    <td align=\"center\" class=\"tabletitle\" colspan = 3>部门授权</td>";
		s += nl + "  </tr>";
		s += nl + " <tr>";
		s += nl + "    <td align=center  class='list_search_title_td'>备选择岗位</td>";
		s += nl + "    <td align=right  class='list_search_title_td'>&nbsp;</td>";
		s += nl + "    <td align=center  class='list_search_title_td'>已选择岗位</td>";
		s += nl + " </tr>";
		// ------------两个select-----------------------------------------------------------------
		s += nl + "  <tr>";
		s += nl + leftSelectElement;
		s += nl + addButton;
		s += nl + rightSelectElement;
		s += nl + "  </tr>";
		s += nl + delButton;
		s += nl + "</table>";
		return s;
	}

	/**
	 * 更新岗位授权
	 */
	public static String updatePermissions(HttpServletRequest request) throws Exception {

		String primaryKey;

		// A result containing "error" is returned unchanged and nothing else is written.
		primaryKey = QueryItem.saveBillFromRequest(request);
		if (primaryKey.indexOf("error") >= 0)
			return primaryKey;
		String[] sites = null;

		sites = request.getParameterValues("selectitem");
		String lsf_cydjqxms = PreferenceUtil.getPreferenceValue("sf_cydjqxms");
		if (lsf_cydjqxms.equalsIgnoreCase("0")) {
			// 如果是可编辑所有权限集合，就直接获得所有可用的权限ID
			String asql = "select id from xt_qxz";
			sites = QueryUtil.query("select id from xt_qxz");
		}

		// With no selection and preference not "0", only the bill save takes effect.
		if (sites == null)
			return primaryKey;

		ArrayList sqls = new ArrayList();
		String[] _deptIds = idPrefixes(primaryKey);
		// Unlike savePermissions, this does not delete the department's existing grants first and
		// does not clean up descendants or users.
		for (int m = 0; m < sites.length; m++) {
			String pk = sites[m];
			String qx_pk = TextUtils.nextSequenceId();
			sqls.add("insert xt_bm_qx (id,bm_id,qxz_id) values ('" + qx_pk + "','" + primaryKey + "','" + pk + "')");
			String sql;
			if (_deptIds != null && _deptIds.length > 0) {
				sql = " select qxz_id from xt_bm_qx where qxz_id = '" + pk + "' and bm_id = '" + _deptIds[0] + "'";
				String[] rows = QueryUtil.query(sql);
				if (rows == null || rows.length <= 0) {
					for (int i = 0; i < _deptIds.length; i++) {
						qx_pk = TextUtils.nextSequenceId();
						sqls.add(" delete xt_bm_qx  where bm_id = '" + _deptIds[i] + "' and  qxz_id = '" + pk + "' ");
						sqls.add("insert xt_bm_qx (id,bm_id,qxz_id) values ('" + qx_pk + "','" + _deptIds[i] + "','" + pk + "')");
					}
				}
			}
		}
		String[] _sqls = new String[sqls.size()];
		sqls.toArray(_sqls);
		UpdateUtil.executeBatch(_sqls);
		return primaryKey;
	}

	/**
	 * 岗位授权2行2列的岗位清单
	 */
	public static String userPositionRows(HttpServletRequest request) {

		String rows = "";
		String nl = "\r\n";
		String yhId = request.getParameter("id");// 关联指定用户

		if (TextUtils.isBlank(yhId))
			return rows;
		String sql = "select b.name from xt_yh_qxz a, xt_qxz b  where a.qxz_id = b.id and a.yh_id = '" + yhId + "' ";
		String qxzs[];

		qxzs = QueryUtil.query(sql);
		if (qxzs == null || qxzs.length <= 0)
			return rows;
		String tdclass = "x_list_result_td00";
		int i;
		for (i = 0; i < qxzs.length; i++) {
			// (i/2)<<1 equals i only for even i, so even indexes open a row and odd indexes close
			// it, giving two number/name pairs per row.
			if (i / 2 << 1 == i) {
				rows += "  <tr>" + nl;
			}
			rows += "    <td  class=\"" + tdclass + "\" width=\"20%\" align=\"center\">" + Integer.toString(i + 1) + "</td>" + nl;
			rows += "    <td  class=\"" + tdclass + "\" width=\"20%\" align=\"center\">" + qxzs[i] + "</td>" + nl;
			if (i / 2 << 1 != i) {
				rows += "  </tr>" + nl;
			}
		}
		// After the loop i is the count. An odd count, such as 3, leaves the last row open, so it
		// gets two blank cells and a closing tag.
		if (i / 2 << 1 != i) {
			rows += "    <td  class=\"" + tdclass + "\" width=\"20%\" align=\"center\">&nbsp;</td>" + nl;
			rows += "    <td  class=\"" + tdclass + "\" width=\"20%\" align=\"center\">&nbsp;</td>" + nl;
			rows += "  </tr>" + nl;
		}
		return rows;
	}

	/**
	 * 部门浏览2行2列的岗位清单
	 */
	public static String deptPositionRows(HttpServletRequest request) {
		String rows = "";
		String nl = "\r\n";
		String deptId = request.getParameter("id");// 关联指定部门

		if (TextUtils.isBlank(deptId))
			return rows;
		// Same layout as userPositionRows, but it reads department grants from xt_bm_qx and uses
		// its own cell class.
		String sql = "select b.name from xt_bm_qx a,xt_qxz b where a.qxz_id = b.id and a.bm_id = '" + deptId + "' ";
		String qxzs[];

		qxzs = QueryUtil.query(sql);
		if (qxzs == null || qxzs.length <= 0)
			return rows;
		String tdclass = "list_result_td10";
		int i;
		for (i = 0; i < qxzs.length; i++) {
			if (i / 2 << 1 == i) {
				rows += "  <tr>" + nl;
			}
			rows += "    <td  class=\"" + tdclass + "\" width=\"20%\" align=\"center\">" + Integer.toString(i + 1) + "</td>" + nl;
			rows += "    <td  class=\"" + tdclass + "\" width=\"20%\" align=\"center\">" + qxzs[i] + "</td>" + nl;
			if (i / 2 << 1 != i) {
				rows += "  </tr>" + nl;
			}
		}
		// Pads the last row with blank cells when the group count is odd.
		if (i / 2 << 1 != i) {
			rows += "    <td  class=\"" + tdclass + "\" width=\"20%\" align=\"center\">&nbsp;</td>" + nl;
			rows += "    <td  class=\"" + tdclass + "\" width=\"20%\" align=\"center\">&nbsp;</td>" + nl;
			rows += "  </tr>" + nl;
		}
		return rows;
	}

	/**
	 * 部门编辑表单：载入指定部门的数据，并附加授权选择
	 */
	public static String buildDeptEditHtml(HttpServletRequest request) throws Exception {
		String s = "";
		String nl = "\r\n";
		String primaryKey;
		String billId = ModulRegistry.getModulTarget(request);
		primaryKey = request.getParameter("id");
		BillForm f = FunctionAccessCache.getPageForUser(billId, request);
		// Fills the form only when the key returns data. With no data the form renders empty, and
		// buildPermissionForm then reads the id item's unfilled value.
		String[][] q = QueryItem.queryBillData(f, primaryKey);
		if (q.length > 0)
			f.fillRecords(q);

		// Echoes the incoming url parameter into a hidden field placed before the form; a space is
		// written ahead of the value.
		s += " <input type=\"hidden\" name=\"url\" value=\" " + request.getParameter("url") + "\">" + nl;
		s += buildPermissionForm(f, request);
		s += nl;
		return s;
	}

}
