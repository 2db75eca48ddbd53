/*
 * Caches loaded BillForm templates by key, case-insensitively, and hands out copies so callers can
 * change them without touching the cached instance. Entries are reused only while
 * AppConfig.statusFlag is "1"; otherwise every call reloads and re-stores the template.
 * getPageForUser also marks each main and sub-area field hidden or read-only from
 * PermissionChecker's answer for the request. clearCache empties the map so the next calls reload.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.TextUtils;

import javax.servlet.http.HttpServletRequest;

/** 单据格式缓存，以函数id为键值 */
public final class FunctionAccessCache {
    private static CaseInsensitiveMap cache;
    
    static {
        cache = new CaseInsensitiveMap();
    }
    
    /**
     * Copied from AppConfig.enabledFlag on each getPageForUser call; getSiteTheme returns "1"
     * until the first such call.
     */
    private static String siteTheme = "1";
    
    public static String getSiteTheme(){
    	return siteTheme;
    }
    
    /** 按照当前用户的字段权限获取单据模板 */
    public static BillForm getPageForUser(String key, HttpServletRequest request) {
        siteTheme = AppConfig.enabledFlag;
        // The cache key is trimmed, but load receives the key as given.
        BillForm bill = (BillForm) cache.get(key.trim());
        if (bill == null || !AppConfig.statusFlag.equalsIgnoreCase("1")) { //单据格式未在缓存中 或未启用缓存 就重新装载
            bill = new BillForm();
            bill.load(key);
            cache.put(key.trim(), bill);
        }
        // A template with a blank billId yields null, yet stays cached.
        if (bill == null || TextUtils.isBlank(bill.billId)) {
            return null;
        }
        
        // Permissions are applied to a copy, so one user's restrictions never reach the cached
        // form.
        BillForm result = bill.copy();
        HttpServletRequest requestt = request;
        BillForm pagee = result;
        //分析主表字段
        for(int i=0; i<pagee.mainArea.items.length; i++){
        	String access = PermissionChecker.getColumnAccess(requestt, pagee.mainArea.tableName , pagee.mainArea.items[i].itemName , pagee.mainArea.items[i].itemTitle);
        	// "noaccess" hides the field, "readonly" sets isReadonly and clears auditEditable, and
        	// any other answer leaves the field as loaded.
        	if(access.equalsIgnoreCase("noaccess")){
        		pagee.mainArea.items[i].isHidden = "1";
        	}else if(access.equalsIgnoreCase("readonly")){
        		pagee.mainArea.items[i].isReadonly = "1";
        		pagee.mainArea.items[i].auditEditable = "0";
        		
            }
        }
        //分析子表字段
        for(int j=0; j<pagee.subAreas.length; j++){
        	for(int k=0; k<pagee.subAreas[j].items.length; k++){
        		String access = PermissionChecker.getColumnAccess(requestt, pagee.subAreas[j].tableName , pagee.subAreas[j].items[k].itemName , pagee.subAreas[j].items[k].itemTitle);
            	if(access.equalsIgnoreCase("noaccess")){
            		pagee.subAreas[j].items[k].isHidden = "1";
            	}else if(access.equalsIgnoreCase("readonly")){
            		pagee.subAreas[j].items[k].auditEditable = "0";
            		pagee.subAreas[j].items[k].isReadonly = "1";
            	}
            }
        }
        return pagee;
    }   

    public static BillForm getPage(String key) {
        if ("crmfa".equals("kcs")) {
            if (key.indexOf("cg_cgd_updateBill,xs_xsd_updateBill,kh_da_updateBill,cg_fkd_updateBill,xs_skd_updateBill") >= 0) {
                key = "kc_rkd_updateBill";
            }
        }
        BillForm bill = (BillForm) cache.get(key.trim());
        if (bill == null || !AppConfig.statusFlag.equalsIgnoreCase("1")) {
            bill = new BillForm();
            bill.load(key);
            cache.put(key.trim(), bill);
        }
        // Same rules as getPageForUser, without the permission pass.
        if (TextUtils.isBlank(bill.billId)) {
            return null;
        }

        return bill.copy();
    }

    /** 清空一次缓存 */
    public static void clearCache() {
        cache.clear();
    }

}
