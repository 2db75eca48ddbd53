package com.lf.lfbase.common;

/**
 * 单据字段权限记录，value 为 access / readonly / noaccess
 */
public final class PermissionRecord {
    public String value = "";
}
