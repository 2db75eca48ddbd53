/*
 * Keeps one loaded ListPageBuilder per trimmed list id in a shared static FormCache, loading it
 * through loadList on first request. Callers get either that cached instance or a per-call copy.
 * The copy rebuilds toolbar buttons, filter items, columns and sort orders as new objects, so they
 * can be changed without touching the cache. The remaining fields are assigned directly, so any
 * object they refer to stays shared with the cached definition. Each lookup records
 * AppConfig.enabledFlag as the last version, and removeDefine and clearCache drop entries so the
 * next request loads again.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

/**
 * list定义缓存
 */

public final class ListDefineCache {

    /**
     * list定义缓存
     */
    private static FormCache cache = new FormCache();
    /**
     * Set to AppConfig.enabledFlag by every getDefine or getDefineCopy call; reads "0" until the
     * first lookup.
     */
    private static String lastVersion = "0";

    public static String getLastVersion() {
        return lastVersion;
    }


    /**
     * Keys are stored trimmed, so listId must already be trimmed here for the entry to be found.
     */
    public static void removeDefine(String listId) {
        cache.remove(listId);
    }

    /**
     * 获取一个list定义的复制品
     *
     * @return ListPageBuilder
     */
    public static ListPageBuilder getDefineCopy(String listId) {
        lastVersion = AppConfig.enabledFlag;
        // Lookup and store use the trimmed id, while loadList receives the id unchanged; " L1 " is
        // cached under "L1".
        ListPageBuilder form = (ListPageBuilder) cache.get(listId.trim());
        if (form == null) {
            form = new ListPageBuilder();
            form.loadList(listId);
            cache.put(listId.trim(), form);
        }
        if (form != null) {
            ListPageBuilder oform = form;
            ListPageBuilder nform = new ListPageBuilder();

            // Buttons are copied through ToolbarButton.copy; a null or empty source array leaves
            // nform's own value.
            if (oform.rowActions != null && oform.rowActions.length > 0) {
                nform.rowActions = new ToolbarButton[oform.rowActions.length];
                for (int i = 0; i < oform.rowActions.length; i++) {
                    nform.rowActions[i] = oform.rowActions[i].copy();
                }
            }

            // Each filter item is a new object filled field by field, so per-request values such
            // as inputValue set on the copy do not reach the cache.
            nform.defaultFilter = oform.defaultFilter;
            //过滤器信息
            if (oform.filterItems != null && oform.filterItems.length > 0) {
                nform.filterItems = new ListFilterItem[oform.filterItems.length];
                for (int i = 0; i < oform.filterItems.length; i++) {
                    ListFilterItem nfi = new ListFilterItem();
                    ListFilterItem ofi = oform.filterItems[i];
                    nfi.id = ofi.id;
                    nfi.listId = ofi.listId;
                    nfi.rowIndex = ofi.rowIndex;
                    nfi.itemName = ofi.itemName;
                    nfi.tableName = ofi.tableName;
                    nfi.colName = ofi.colName;
                    nfi.label = ofi.label;
                    nfi.itemDateFormat = ofi.itemDateFormat;
                    nfi.optionId = ofi.optionId;
                    nfi.popId = ofi.popId;
                    nfi.itemPopupItemName = ofi.itemPopupItemName;
                    nfi.itemPopupValueIndex = ofi.itemPopupValueIndex;
                    nfi.defaultFilter = ofi.defaultFilter;
                    nfi.relateSelCtlItem = ofi.relateSelCtlItem;
                    nfi.relateSelCtlTableCol = ofi.relateSelCtlTableCol;
                    nfi.inputValue = ofi.inputValue;
                    nfi.linked = ofi.linked;
                    nform.filterItems[i] = nfi;
                }
            }
            nform.listId = oform.listId;
            nform.listTitle = oform.listTitle;
            nform.filterTitle = oform.filterTitle;
            //列信息
            if (oform.columns != null && oform.columns.size() > 0) {
                nform.columns = new ArrayList();
                for (int i = 0; i < oform.columns.size(); i++) {
                    ListItem ni = new ListItem();
                    ListItem li = (ListItem) oform.columns.get(i);
                    ni.id = li.id;
                    ni.listId = li.listId;
                    ni.sortOrder = li.sortOrder;
                    ni.itemType = li.itemType;
                    ni.tableName = li.tableName;
                    ni.tableColName = li.tableColName;
                    ni.itemTitle = li.itemTitle;
                    ni.itemWidth = li.itemWidth;
                    ni.functionName = li.functionName;
                    ni.isPrimaryKey = li.isPrimaryKey;
                    ni.isHidden = li.isHidden;
                    ni.isRequiredSum = li.isRequiredSum;
                    ni.isNowrap = li.isNowrap;
                    ni.otherProperty = li.otherProperty;
                    ni.dataType = li.dataType;
                    ni.optionId = li.optionId;
                    ni.listValueTemplate = li.listValueTemplate;
                    ni.decimalNum = li.decimalNum;
                    ni.cellValue = li.cellValue;
                    nform.columns.add(ni);
                }
            }
            //头按钮
            if (oform.headerActions != null && oform.headerActions.length > 0) {
                nform.headerActions = new ToolbarButton[oform.headerActions.length];
                for (int i = 0; i < oform.headerActions.length; i++) {
                    nform.headerActions[i] = oform.headerActions[i].copy();
                }
            }
            nform.tableNames = oform.tableNames;
            nform.otherProperty = oform.otherProperty;

            //排序列
            nform.sortOrders = new ArrayList();
            for (int i = 0; i < oform.sortOrders.size(); i++) {
                ListOrderItem ti = ((ListOrderItem) oform.sortOrders.
                        get(i)).copy();
                nform.sortOrders.add(ti);
            }
            // From here on, fields are assigned directly; mutable values among them are shared
            // with the cached definition.
            nform.searchItems = oform.searchItems;
            nform.qxBmCols = oform.qxBmCols;
            nform.qxRyCols = oform.qxRyCols;
            nform.groupColFlags = oform.groupColFlags;
            nform.qxColFlags = oform.qxColFlags;
            nform.enabledControl = oform.enabledControl;
            nform.isGroup = oform.isGroup;
            nform.rowsPerPage = oform.rowsPerPage;
            nform.printRowsPerPage = oform.printRowsPerPage;
            nform.selectedItems = oform.selectedItems;
            nform.keyColumnName = oform.keyColumnName;
            nform.sqlBackupId = oform.sqlBackupId;
            nform.displayAdvanceSelect = oform.displayAdvanceSelect;
            nform.displayFavorite = oform.displayFavorite;
            nform.displayItemSelect = oform.displayItemSelect;
            nform.displayHot = oform.displayHot;
            nform.setupFilter = oform.setupFilter;
            nform.displayGroup = oform.displayGroup;
            nform.listItemOrder = oform.listItemOrder;
            nform.showHeaderButtons = oform.showHeaderButtons;
            nform.displayMode = oform.displayMode;
            nform.sortable = oform.sortable;

            return nform;
        }
        return null;
    }

    /**
     * 获取一个list定义
     *
     * @return ListPageBuilder
     */
    public static ListPageBuilder getDefine(String listId) {
        // Returns the cached instance itself, so changes made by the caller persist for every
        // later getDefine and getDefineCopy of this list until it is removed. Use getDefineCopy
        // for per-request changes.
        lastVersion = AppConfig.enabledFlag;
        ListPageBuilder form = (ListPageBuilder) cache.get(listId.trim());
        if (form == null) {
            form = new ListPageBuilder();
            form.loadList(listId);
            cache.put(listId.trim(), form);
        }
        if (form != null) {
            return form;
        }
        return null;

    }

    /**
     * Drops every entry; each list is loaded through loadList again on its next request.
     */
    public static void clearCache() {
        cache.clear();
    }

}
