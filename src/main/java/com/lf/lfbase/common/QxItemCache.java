/*
 * Caches, per table and permission group, the forbidden field names parsed from the
 * comma-separated forbid_items column. A cached list is reused only while AppConfig.statusFlag
 * equals "1" ignoring case; otherwise each call re-queries and replaces the entry.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

import lombok.SneakyThrows;

/**
 * 岗位的表单禁止访问项目缓存（xt_qxz_qx_items，id = 表名$$$权限组id）
 */
public final class QxItemCache {

    private static CaseInsensitiveMap cache = new CaseInsensitiveMap();

    public static void clearCache() {
        cache.clear();
    }

    // 取权限组在表中禁止访问的字段列表
    @SneakyThrows
    public static synchronized ArrayList getQxItems(String qxzId, String tableName) {
        // Table "T" and group "5" give the key "T" + tripleDollarMarker + "5". The map ignores
        // case, so "t" finds the same entry.
        String id = tableName + AppConfig.tripleDollarMarker + qxzId;
        ArrayList items = (ArrayList) cache.get(id);
        if (items != null && AppConfig.statusFlag.equalsIgnoreCase("1")) {
            return items;
        }
        items = new ArrayList();
        String[] rows = QueryUtil.query("select forbid_items from xt_qxz_qx_items where id = '" + TextUtils.escapeSingleQuote(id) + "'");
        // No row, or more than one row, yields an empty list, and that empty list is still cached.
        if (rows != null && rows.length == 1) {
            String[] names = TextUtils.splitTrimmed(rows[0], ",");
            for (int i = 0; i < names.length; i++) {
                items.add(names[i]);
            }
        }
        cache.put(id, items);
        return items;
    }
}
