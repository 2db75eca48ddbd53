/*
 * Lets an admin view and save per-field access settings (unrestricted, read-only or no access) for
 * one permission group and one module, stored in table xt_qxz_bill_qx and cached in a static
 * FormCache. The cache key is qxzId+modulId+areaId+itemName joined with no separator.
 * getPermission fills that cache through loadPermissions, and buildPermissionTable calls
 * getPermission to pre-check the radio buttons it renders. The radio group names must match the
 * request parameters savePermissions reads: the bare item name for main-area fields, "sub_" plus
 * the item name for sub-area fields, and tableName$tableColName for list columns. savePermissions
 * writes one delete/insert batch and then clears the cache, so the next lookup reloads from the
 * database.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

/**
 * 单据权限设置管理器
 */
public final class BillPermissionManager {

    // 权限缓存（key=qxzId+modulId+areaId+itemName，value=PermissionRecord）
    private static FormCache cache = new FormCache();

    /**
     * 清除权限缓存
     */
    public static void clearCache() {
        // After this, the next getPermission call finds the cache empty and reloads, whatever
        // AppConfig.statusFlag holds.
        cache.clear();
    }

    // 从数据库加载全部权限记录到缓存
    public static void loadPermissions() {
        // The column order matters: the loop below reads each row as six consecutive array slots
        // in exactly this order.
        String sql = "select id,qxz_id,modul_id,area_id,item_name,opt from xt_qxz_bill_qx ";
        // Scratch buffer of six slots, overwritten for each row; only slot 5 (opt) is used
        // afterwards.
        String[] ar1 = new String[6];
        String[] tables = QueryUtil.query(sql);
        // The query returns one flat array, so the row count is length/6 by integer division; for
        // example, 12 values give rows 0 and 1, read from slots 0-5 and 6-11.
        for (int i = 0; i < tables.length / 6; i++) {
            for (int j = 0; j < 6; j++) {
                ar1[j] = tables[i * 6 + j];
            }
            // Joins qxz_id, modul_id, area_id and item_name in the same order getPermission uses;
            // for example "G1", "M2", "orders", "amount" give "G1M2ordersamount".
            String cache_id = tables[i * 6 + 1] + tables[i * 6 + 2] + tables[i * 6 + 3] + tables[i * 6 + 4];
            PermissionRecord record = new PermissionRecord();
            if (ar1.length >= 6) {
                // opt is the stored setting, as written by savePermissions: readonly or noaccess,
                // or for list columns any submitted non-access value.
                record.value = ar1[5];
            }
            // Only the two ends of the joined key are trimmed; getPermission looks up its own
            // concatenation without trimming. Loading only adds entries, so rows deleted from the
            // table stay cached until the cache is cleared.
            cache.put(cache_id.trim(), record);
        }
        // The placeholder matters when statusFlag is "1": without it, an empty permission table
        // would leave the cache empty and trigger a reload on every lookup. Real keys still miss
        // and return null.
        if (cache.isEmpty()) {// 没有记录时放入占位项，使缓存不为空
            cache.put("null", null);
        }

    }

    /**
     * 根据权限组id，模块id，以及字段id来获取权限设置信息
     */
    public static synchronized PermissionRecord getPermission(String qxzId,
            String modulId, String areaId, String itemName) {
        // Any statusFlag other than "1" reloads the whole table on every call. The rendering loops
        // call this up to three times per field.
        if (!AppConfig.statusFlag.equalsIgnoreCase("1")) {
            loadPermissions();
        } else {
            if (cache.isEmpty()) {
                loadPermissions();
            }
        }
        // Returns null when no row exists for the combination; every caller treats null as
        // "unrestricted" and checks the access radio.
        return (PermissionRecord) cache.get(qxzId + modulId + areaId + itemName);
    }

    /**
     * 单据权限列表
     */
    public static String buildPermissionTable(HttpServletRequest request) {
        // Stays empty when the module's parentModul is none of "0", "3" or "1", or when no form
        // page or list columns are found.
        String str = "";

        // Both ids are echoed back as hidden inputs, so the form posted to savePermissions carries
        // the same group and module.
        String qxzId = request.getParameter("qxz_id");
        String modulId = request.getParameter("modul_id");

        // 取单据目标
        String target = ModulRegistry.getModulTarget(request);
        // parentModul picks the layout: "0" renders the form page named by target, "3" resolves
        // target through WordDefine to a form page, and "1" renders a list definition.
        ModulRecord modul = ModulRegistry.getModul(modulId);
        if (modul.parentModul.equalsIgnoreCase("0")) {
            BillForm bo = FunctionAccessCache.getPageForUser(target, request);
            if (bo != null) {
                // Assignment rather than append: this is where output starts. The hidden inputs
                // sit directly after the table start tag.
                str = "<table width=\"99%\"  border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff align=\"center\">" +
                        "<input type=hidden readonly name='qxz_id' value='" + qxzId + "'>";
                str += "<input type=hidden readonly name='modul_id' value='" + modulId + "'>";

                // 主表区域的字段
                if (bo.mainArea.items.length != 0) {// 主表区域的字段
                    str += "<tr style='background-color:#d8e2f4;'>";
                    str += "\t<td align=center colspan=2>" + TableMetaHelper.getTableInfo(bo.mainArea.tableName).displayName + "</td>";
                    str += "</tr>";
                }

                for (int i = 0; i < bo.mainArea.items.length; i++) {
                    // Besides fields whose hidden flag is "1", the "id" column is always skipped,
                    // so it can never be configured here.
                    if (!bo.mainArea.items[i].isHidden.equalsIgnoreCase("1") && !bo.mainArea.items[i].itemName.equalsIgnoreCase("id")) {// 如果字段的可见性为1，则表示该字段不显示
                        str += "<tr>";
                        str += "\t<td >&nbsp;&nbsp;<span class=\"index1_font\" >" + bo.mainArea.items[i].itemTitle + "</span></td>";
                        // The required-field lock applies only when modul.target does not contain
                        // "_detailBill"; for a target such as "order_detailBill", required fields
                        // still get radio buttons.
                        if ((bo.mainArea.items[i].isRequired.equals("1")) && (modul.target.indexOf("_detailBill") < 0)) {// 必填项字段不允许其权限设置为只读或者禁止访问
                            str += "\t<td align=center width='250px'><font color=\"red\">该项为必录项，不能进行设置！</font></td>";
                        } else if (getPermission(qxzId, modulId, bo.mainArea.items[i].areaId, bo.mainArea.items[i].itemName) != null) {
                            if (getPermission(qxzId, modulId, bo.mainArea.items[i].areaId, bo.mainArea.items[i].itemName).value.equalsIgnoreCase("readonly")) {
                                // The three radios share the item's name as their group, with
                                // values access/readonly/noaccess; savePermissions reads that name
                                // back as a request parameter.
                                str += "\t<td align=center width='250px'><input type=radio name='" + bo.mainArea.items[i].itemName + "' value='access'>不限制&nbsp;&nbsp;<input type=radio name='" + bo.mainArea.items[i].itemName + "' value='readonly' checked>只&nbsp;&nbsp;读&nbsp;&nbsp;<input type=radio name='" + bo.mainArea.items[i].itemName + "' value='noaccess'>禁止访问</td>";
                            } else if (getPermission(qxzId, modulId, bo.mainArea.items[i].areaId, bo.mainArea.items[i].itemName).value.equalsIgnoreCase("noaccess")) {
                                str += "\t<td align=center width='250px'><input type=radio name='" + bo.mainArea.items[i].itemName + "' value='access'>不限制&nbsp;&nbsp;<input type=radio name='" + bo.mainArea.items[i].itemName + "' value='readonly'>只&nbsp;&nbsp;读&nbsp;&nbsp;<input type=radio name='" + bo.mainArea.items[i].itemName + "' value='noaccess' checked>禁止访问</td>";
                            }
                        } else {
                            // With no stored record the field defaults to "access" (unrestricted).
                            str += "\t<td align=center width='250px'><input type=radio name='" + bo.mainArea.items[i].itemName + "' value='access' checked>不限制&nbsp;&nbsp;<input type=radio name='" + bo.mainArea.items[i].itemName + "' value='readonly'>只&nbsp;&nbsp;读&nbsp;&nbsp;<input type=radio name='" + bo.mainArea.items[i].itemName + "' value='noaccess'>禁止访问</td>";
                        }
                        str += "</tr>";

                    }
                }

                // 明细表区域的字段
                if (bo.subAreas.length != 0) {
                    for (int i = 0; i < bo.subAreas.length; i++) {
                        if (bo.subAreas[i].items.length != 0) {// 子表区域标题
                            str += "<tr style='background-color:#d8e2f4;'>";
                            str += "\t<td align=center colspan=2>" + TableMetaHelper.getTableInfo(bo.subAreas[i].tableName).displayName + "</td>";
                            str += "</tr>";
                        }
                        //子表明细字段
                        for (int j = 0; j < bo.subAreas[i].items.length; j++) {
                            if (!bo.subAreas[i].items[j].isHidden.equalsIgnoreCase("1") && !bo.subAreas[i].items[j].itemName.equalsIgnoreCase("id")) {// 如果字段的可见性为1，则表示该字段不显示
                                str += "<tr>";
                                str += "\t<td >&nbsp;&nbsp;<span class=\"index1_font\" >" + bo.subAreas[i].items[j].itemTitle + "</span></td>";
                                if ((bo.subAreas[i].items[j].isRequired.equals("1")) && (modul.target.indexOf("_detailBill") < 0)) {// 必填项字段不允许其权限设置为只读或者禁止访问
                                    str += "\t<td align=center width='250px'><font color=\"red\">该项为必录项，不能进行设置！</font></td>";
                                } else if (getPermission(qxzId, modulId, bo.subAreas[i].items[j].areaId, bo.subAreas[i].items[j].itemName) != null) {
                                    if (getPermission(qxzId, modulId, bo.subAreas[i].items[j].areaId, bo.subAreas[i].items[j].itemName).value.equalsIgnoreCase("readonly")) {
                                        // Sub-area groups are prefixed with "sub_", so a sub field
                                        // named "amount" posts as "sub_amount" and does not
                                        // collide with a main field of the same name.
                                        str += "\t<td align=center width='250px'><input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='access'>不限制&nbsp;&nbsp;<input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='readonly' checked>只&nbsp;&nbsp;读&nbsp;&nbsp;<input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='noaccess'>禁止访问</td>";
                                    } else if (getPermission(qxzId, modulId, bo.subAreas[i].items[j].areaId, bo.subAreas[i].items[j].itemName).value.equalsIgnoreCase("noaccess")) {
                                        str += "\t<td align=center width='250px'><input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='access'>不限制&nbsp;&nbsp;<input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='readonly'>只&nbsp;&nbsp;读&nbsp;&nbsp;<input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='noaccess' checked>禁止访问</td>";
                                    }
                                } else {
                                    str += "\t<td align=center width='250px'><input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='access' checked>不限制&nbsp;&nbsp;<input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='readonly'>只&nbsp;&nbsp;读&nbsp;&nbsp;<input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='noaccess'>禁止访问</td>";
                                }
                                str += "</tr>";
                            }
                        }
                    }
                }
                // The closing tag is appended only in this branch, where a form page was found and
                // the table was opened.
                str += "</table>";

            }
        }
        // This is a separate "if", not an "else if", so it runs after the "0" block; because
        // parentModul holds one value, at most one of the "0", "3" and "1" layouts produces
        // output.
        if (modul.parentModul.equalsIgnoreCase("3")) {
            // If target matches no WordDefine, bo stays null and the method returns the empty
            // string.
            WordDefine billInfo = WordDefine.findById(target);
            BillForm bo = null;
            if (billInfo != null) {
                // The page name is derived from the bill's table name; for example, tableName
                // "orders" loads page "orders_addBill".
                bo = FunctionAccessCache.getPageForUser(billInfo.tableName + "_addBill", request);
            }
            if (bo != null) {
                str = "<table width=\"99%\"  border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff align=\"center\">" +
                        "<input type=hidden readonly name='qxz_id' value='" + qxzId + "'>";
                str += "<input type=hidden readonly name='modul_id' value='" + modulId + "'>";

                // 主表区域的字段
                if (bo.mainArea.items.length != 0) {// 主表区域的字段
                    str += "<tr style='background-color:#d8e2f4;'>";
                    str += "\t<td align=center colspan=2>" + TableMetaHelper.getTableInfo(bo.mainArea.tableName).displayName + "</td>";
                    str += "</tr>";
                }

                for (int i = 0; i < bo.mainArea.items.length; i++) {
                    if (!bo.mainArea.items[i].isHidden.equalsIgnoreCase("1") && !bo.mainArea.items[i].itemName.equalsIgnoreCase("id")) {// 如果字段的可见性为1，则表示该字段不显示
                        str += "<tr>";
                        str += "\t<td >&nbsp;&nbsp;<span class=\"index1_font\" >" + bo.mainArea.items[i].itemTitle + "</span></td>";
                        // Unlike the "0" branch, required fields are always locked here; there is
                        // no "_detailBill" exception.
                        if (bo.mainArea.items[i].isRequired.equals("1")) {// 必填项字段不允许其权限设置为只读或者禁止访问
                            str += "\t<td align=center width='250px'><font color=\"red\">该项为必录项，不能进行设置！</font></td>";
                        } else if (getPermission(qxzId, modulId, bo.mainArea.items[i].areaId, bo.mainArea.items[i].itemName) != null) {
                            if (getPermission(qxzId, modulId, bo.mainArea.items[i].areaId, bo.mainArea.items[i].itemName).value.equalsIgnoreCase("readonly")) {
                                str += "\t<td align=center width='250px'><input type=radio name='" + bo.mainArea.items[i].itemName + "' value='access'>不限制&nbsp;&nbsp;<input type=radio name='" + bo.mainArea.items[i].itemName + "' value='readonly' checked>只&nbsp;&nbsp;读&nbsp;&nbsp;<input type=radio name='" + bo.mainArea.items[i].itemName + "' value='noaccess'>禁止访问</td>";
                            } else if (getPermission(qxzId, modulId, bo.mainArea.items[i].areaId, bo.mainArea.items[i].itemName).value.equalsIgnoreCase("noaccess")) {
                                str += "\t<td align=center width='250px'><input type=radio name='" + bo.mainArea.items[i].itemName + "' value='access'>不限制&nbsp;&nbsp;<input type=radio name='" + bo.mainArea.items[i].itemName + "' value='readonly'>只&nbsp;&nbsp;读&nbsp;&nbsp;<input type=radio name='" + bo.mainArea.items[i].itemName + "' value='noaccess' checked>禁止访问</td>";
                            }
                        } else {
                            str += "\t<td align=center width='250px'><input type=radio name='" + bo.mainArea.items[i].itemName + "' value='access' checked>不限制&nbsp;&nbsp;<input type=radio name='" + bo.mainArea.items[i].itemName + "' value='readonly'>只&nbsp;&nbsp;读&nbsp;&nbsp;<input type=radio name='" + bo.mainArea.items[i].itemName + "' value='noaccess'>禁止访问</td>";
                        }
                        str += "</tr>";

                    }
                }

                // 明细表区域的字段
                if (bo.subAreas.length != 0) {
                    for (int i = 0; i < bo.subAreas.length; i++) {
                        if (bo.subAreas[i].items.length != 0) {// 子表区域标题
                            str += "<tr style='background-color:#d8e2f4;'>";
                            str += "\t<td align=center colspan=2>" + TableMetaHelper.getTableInfo(bo.subAreas[i].tableName).displayName + "</td>";
                            str += "</tr>";
                        }
                        //子表明细字段
                        for (int j = 0; j < bo.subAreas[i].items.length; j++) {
                            if (!bo.subAreas[i].items[j].isHidden.equalsIgnoreCase("1") && !bo.subAreas[i].items[j].itemName.equalsIgnoreCase("id")) {// 如果字段的可见性为1，则表示该字段不显示
                                str += "<tr>";
                                str += "\t<td >&nbsp;&nbsp;<span class=\"index1_font\" >" + bo.subAreas[i].items[j].itemTitle + "</span></td>";
                                if (bo.subAreas[i].items[j].isRequired.equals("1")) {// 必填项字段不允许其权限设置为只读或者禁止访问
                                    str += "\t<td align=center width='250px'><font color=\"red\">该项为必录项，不能进行设置！</font></td>";
                                } else if (getPermission(qxzId, modulId, bo.subAreas[i].items[j].areaId, bo.subAreas[i].items[j].itemName) != null) {
                                    if (getPermission(qxzId, modulId, bo.subAreas[i].items[j].areaId, bo.subAreas[i].items[j].itemName).value.equalsIgnoreCase("readonly")) {
                                        str += "\t<td align=center width='250px'><input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='access'>不限制&nbsp;&nbsp;<input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='readonly' checked>只&nbsp;&nbsp;读&nbsp;&nbsp;<input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='noaccess'>禁止访问</td>";
                                    } else if (getPermission(qxzId, modulId, bo.subAreas[i].items[j].areaId, bo.subAreas[i].items[j].itemName).value.equalsIgnoreCase("noaccess")) {
                                        str += "\t<td align=center width='250px'><input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='access'>不限制&nbsp;&nbsp;<input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='readonly'>只&nbsp;&nbsp;读&nbsp;&nbsp;<input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='noaccess' checked>禁止访问</td>";
                                    }
                                } else {
                                    str += "\t<td align=center width='250px'><input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='access' checked>不限制&nbsp;&nbsp;<input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='readonly'>只&nbsp;&nbsp;读&nbsp;&nbsp;<input type=radio name='sub_" + bo.subAreas[i].items[j].itemName + "' value='noaccess'>禁止访问</td>";
                                }
                                str += "</tr>";
                            }
                        }
                    }
                }
                str += "</table>";

            }
        } else if (modul.parentModul.equalsIgnoreCase("1")) {
            // List layout: each entry of columns is a ListItem, and its tableName/tableColName
            // serve as area id and item name.
            ListPageBuilder bo = ListDefineCache.getDefine(target);
            ArrayList columns = bo.columns;
            // The table start, hidden ids and title row are written only when there are columns;
            // otherwise the result stays "".
            if (columns.size() != 0) {
                str = "<table width=\"99%\"  border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff align=\"center\">" +
                        "<input type=hidden readonly name='qxz_id' value='" + qxzId + "'>";
                str += "<input type=hidden readonly name='modul_id' value='" + request.getParameter("modul_id") + "'>";

                str += "<tr style='background-color:#d8e2f4;'>";
                str += "\t<td align=center colspan=2>" + bo.listTitle + "</td>";
                str += "</tr>";
            }
            for (int i = 0; i < columns.size(); i++) {
                // Skips hidden columns, the "id" column, and columns whose itemType is "7", "8" or
                // "9".
                if (!((ListItem) columns.get(i)).isHidden.equalsIgnoreCase("1") && !((ListItem) columns.get(i)).tableColName.equalsIgnoreCase("id") && !((ListItem) columns.get(i)).itemType.equalsIgnoreCase("7") && !((ListItem) columns.get(i)).itemType.equalsIgnoreCase("8") && !((ListItem) columns.get(i)).itemType.equalsIgnoreCase("9")) {// 如果字段的可见性为1，则表示该字段不显示
                    str += "<tr>";
                    str += "\t<td >&nbsp;&nbsp;<span class=\"index1_font\" >" + ((ListItem) columns.get(i)).itemTitle + "</span></td>";
                    // The lookup uses tableName as the area id and tableColName as the item name,
                    // which is the same pair savePermissions stores for lists.
                    if (getPermission(qxzId, modulId, ((ListItem) columns.get(i)).tableName, ((ListItem) columns.get(i)).tableColName) != null) {

                        // Lists offer only access and noaccess. A stored value other than noaccess
                        // writes no second cell for the row.
                        if (getPermission(qxzId, modulId, ((ListItem) columns.get(i)).tableName, ((ListItem) columns.get(i)).tableColName).value.equalsIgnoreCase("noaccess")) {
                            // The group name joins table and column with "$", for example
                            // "orders$amount"; savePermissions reads this exact parameter.
                            str += "\t<td align=center width='200px'><input type=radio name='" + ((ListItem) columns.get(i)).tableName + "$" + ((ListItem) columns.get(i)).tableColName + "' value='access'>不限制&nbsp;&nbsp;<input type=radio name='" + ((ListItem) columns.get(i)).tableName + "$" + ((ListItem) columns.get(i)).tableColName + "' value='noaccess' checked>禁止访问</td>";
                        }
                    } else {
                        // With no stored record the column defaults to "access".
                        str += "\t<td align=center width='200px'><input type=radio name='" + ((ListItem) columns.get(i)).tableName + "$" + ((ListItem) columns.get(i)).tableColName + "' value='access' checked>不限制&nbsp;&nbsp;<input type=radio name='" + ((ListItem) columns.get(i)).tableName + "$" + ((ListItem) columns.get(i)).tableColName + "' value='noaccess'>禁止访问</td>";
                    }
                    str += "</tr>";
                }
            }

            // Closes the table only when it was opened above, so an empty list still returns "".
            if (columns.size() != 0) {
                str += "</table> ";
            }
        }
        return str;
    }

    /**
     * 保存单据的权限设置
     * 
     */
    public static void savePermissions(HttpServletRequest request) {
        // 取权限组id
        String qxzId = escapeSql(request.getParameter("qxz_id"));

        // 取模块id
        String modulId = escapeSql(request.getParameter("modul_id"));

        // 取单据目标
        String target = ModulRegistry.getModulTarget(request);

        // 取回车换行
        String ln = "\r\n";
        // 此时禁止该权限组原有的权限（delete from...）
        String sql = "";
        // The module is looked up by the raw modul_id; its parentModul chooses the same
        // "0"/"3"/"1" layout that buildPermissionTable rendered.
        if (ModulRegistry.getModul(request.getParameter("modul_id")).parentModul.equalsIgnoreCase("0")) {
            BillForm bo = FunctionAccessCache.getPageForUser(target, request);

            // Every main-area item gets a delete, including hidden, id and required fields the
            // table never rendered. An insert follows only for a non-blank value other than
            // access, so "access" means the setting is removed.
            for (int i = 0; i < bo.mainArea.items.length; i++) {
                // The parameter name is the bare item name, matching the main-area radio group.
                String value = escapeSql(request.getParameter(bo.mainArea.items[i].itemName));
                // 删除原有库中的字段权限记录
                sql += " delete from xt_qxz_bill_qx where qxz_id='" +
                        qxzId + "' and modul_id='" + modulId + "' and item_name ='" + bo.mainArea.items[i].itemName + "' and area_id='" + bo.mainArea.items[i].areaId + "'" + ln;

                // 把受限制的权限设置插入数据库表
                if (TextUtils.isBlank(value) || value.equalsIgnoreCase("access")) {

                } else {
                    // Each insert gets a fresh id from TextUtils.nextSequenceId. For example, a
                    // field set to readonly stores opt "readonly" for its area and item, which
                    // loadPermissions later keys as qxzId+modulId+areaId+itemName.
                    sql += " insert into xt_qxz_bill_qx (id,qxz_id,modul_id,area_id,item_name,opt) values('" +
                            TextUtils.nextSequenceId() + "','" +
                            qxzId + "','" +
                            modulId + "','" +
                            bo.mainArea.items[i].areaId + "','" +
                            bo.mainArea.items[i].itemName + "','" +
                            value + "')" + ln;

                }
            }

            // 明细表区域的字段
            for (int i = 0; i < bo.subAreas.length; i++) {
                for (int j = 0; j < bo.subAreas[i].items.length; j++) {
                    // Sub-area values are read under the "sub_" prefix used when the radios were
                    // rendered.
                    String value = escapeSql(request.getParameter("sub_" + bo.subAreas[i].items[j].itemName));
                    // 删除原有库中的字段权限记录
                    sql += " delete from xt_qxz_bill_qx where qxz_id='" +
                            qxzId + "' and modul_id='" + modulId + "' and item_name ='" + bo.subAreas[i].items[j].itemName + "' and area_id='" + bo.subAreas[i].items[j].areaId + "'" + ln;

                    // 把受限制的权限设置插入数据库表
                    if (TextUtils.isBlank(value) || value.equalsIgnoreCase("access")) {

                    } else {
                        sql += " insert into xt_qxz_bill_qx (id,qxz_id,modul_id,area_id,item_name,opt) values('" +
                                TextUtils.nextSequenceId() + "','" +
                                qxzId + "','" +
                                modulId + "','" +
                                bo.subAreas[i].items[j].areaId + "','" +
                                bo.subAreas[i].items[j].itemName + "','" +
                                value + "')" + ln;

                    }
                }
            }

        }
        // A separate "if", as in buildPermissionTable; the "1" case is the "else" of this test.
        if (ModulRegistry.getModul(request.getParameter("modul_id")).parentModul.equalsIgnoreCase("3")) {
            WordDefine billInfo = WordDefine.findById(target);
            BillForm bo = null;
            if (billInfo != null) {
                // Uses the same "_addBill" page derivation as the rendering side, so the saved
                // fields match the ones shown.
                bo = FunctionAccessCache.getPageForUser(billInfo.tableName + "_addBill", request);
            }

            // Follows the same delete-then-optional-insert pattern as the "0" branch, for every
            // main-area item.
            for (int i = 0; i < bo.mainArea.items.length; i++) {
                String value = escapeSql(request.getParameter(bo.mainArea.items[i].itemName));
                // 删除原有库中的字段权限记录
                sql += " delete from xt_qxz_bill_qx where qxz_id='" +
                        qxzId + "' and modul_id='" + modulId + "' and item_name ='" + bo.mainArea.items[i].itemName + "' and area_id='" + bo.mainArea.items[i].areaId + "'" + ln;

                // 把受限制的权限设置插入数据库表
                if (TextUtils.isBlank(value) || value.equalsIgnoreCase("access")) {

                } else {
                    sql += " insert into xt_qxz_bill_qx (id,qxz_id,modul_id,area_id,item_name,opt) values('" +
                            TextUtils.nextSequenceId() + "','" +
                            qxzId + "','" +
                            modulId + "','" +
                            bo.mainArea.items[i].areaId + "','" +
                            bo.mainArea.items[i].itemName + "','" +
                            value + "')" + ln;

                }
            }

            // 明细表区域的字段
            for (int i = 0; i < bo.subAreas.length; i++) {
                for (int j = 0; j < bo.subAreas[i].items.length; j++) {
                    String value = escapeSql(request.getParameter("sub_" + bo.subAreas[i].items[j].itemName));
                    // 删除原有库中的字段权限记录
                    sql += " delete from xt_qxz_bill_qx where qxz_id='" +
                            qxzId + "' and modul_id='" + modulId + "' and item_name ='" + bo.subAreas[i].items[j].itemName + "' and area_id='" + bo.subAreas[i].items[j].areaId + "'" + ln;

                    // 把受限制的权限设置插入数据库表
                    if (TextUtils.isBlank(value) || value.equalsIgnoreCase("access")) {

                    } else {
                        sql += " insert into xt_qxz_bill_qx (id,qxz_id,modul_id,area_id,item_name,opt) values('" +
                                TextUtils.nextSequenceId() + "','" +
                                qxzId + "','" +
                                modulId + "','" +
                                bo.subAreas[i].items[j].areaId + "','" +
                                bo.subAreas[i].items[j].itemName + "','" +
                                value + "')" + ln;

                    }
                }
            }

        } else if (ModulRegistry.getModul(request.getParameter("modul_id")).parentModul.equalsIgnoreCase("1")) {
            ListPageBuilder bo = ListDefineCache.getDefine(target);
            ArrayList columns = bo.columns;

            // Unlike the form branches, a delete is written only when the request carries a
            // non-blank value. Columns the table did not render (hidden, id, itemType 7-9)
            // therefore keep their stored records.
            for (int i = 0; i < columns.size(); i++) {
                String value = null;
                // Reads the tableName$tableColName group posted by the list table.
                value = escapeSql(request.getParameter(((ListItem) columns.get(i)).tableName + "$" + ((ListItem) columns.get(i)).tableColName));
                if (!TextUtils.isBlank(value)) {
                    sql += " delete from xt_qxz_bill_qx where qxz_id='" +
                            qxzId + "' and modul_id='" + modulId + "' and item_name ='" + ((ListItem) columns.get(i)).tableColName + "' and area_id='" + ((ListItem) columns.get(i)).tableName + "'" + ln;

                    // access: the delete alone clears the restriction, and no row is inserted.
                    if (value.equalsIgnoreCase("access")) {// 不限制此字段的权限设置

                    } else {
                        // For lists, the area id is the column's tableName and the item name is
                        // its tableColName.
                        sql += " insert into xt_qxz_bill_qx (id,qxz_id,modul_id,area_id,item_name,opt) values('" +
                                TextUtils.nextSequenceId() + "','" +
                                qxzId + "','" +
                                modulId + "','" +
                                ((ListItem) columns.get(i)).tableName + "','" +
                                ((ListItem) columns.get(i)).tableColName + "','" +
                                value + "')" + ln;
                    }
                }
            }

        }
        // All statements run as one string separated by CRLF. If no layout matched, the string
        // passed is empty.
        UpdateUtil.executeUpdate(sql);
        // Clearing is needed because loadPermissions only adds entries; without this, deleted
        // settings would stay cached until the next clear.
        cache.clear();
    }

    // 转义SQL字符串字面量中的单引号
    private static String escapeSql(String text) {
        // Null passes through unchanged; each single quote is doubled, so "O'Hara" becomes
        // "O''Hara" inside the quoted literal.
        return text == null ? null : text.replace("'", "''");
    }
}
