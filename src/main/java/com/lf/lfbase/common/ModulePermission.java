/*
 * Works out which users hold a data-scope permission on a module, and whether a target department
 * or user falls in that scope. loadPermissions queries the user-role and role-permission tables
 * for the given roles and module, keeping one ModulePermission per user. filterPermissions then
 * tests each of them against comma-delimited target codes and returns the matching user ids. The
 * four static edition checks compare constant strings and so return fixed results.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

public class ModulePermission {
	public ModulePermission() {

	}

	/**
	 * Both operands are the same literal, so this and isAdvancedEdition and isAdvancedVersion
	 * return true; isNotSimple also returns true, because "advance" does not equal "simple".
	 */
	public static boolean isAdvanced() {
		if (!"advance".equalsIgnoreCase("advance")) {
			return false;
		}
		return true;
	}

	public static boolean isAdvancedEdition() {
		if (!"advance".equalsIgnoreCase("advance")) {
			return false;
		}
		return true;
	}

	public static boolean isNotSimple() {
		if ("advance".equalsIgnoreCase("simple")) {
			return false;
		}
		return true;
	}

	public static boolean isAdvancedVersion() {
		if (!"advance".equalsIgnoreCase("advance")) {
			return false;
		}
		return true;
	}

	String userId;
	String deptId;
	int scopeType;
	String[] scopeValues;
	String matchMode;

	/**
	 * scopeType picks the branch in filterPermissions. A blank scope-value string leaves an empty
	 * array, which scope type 2 treats as no permission. A blank match mode defaults to "1", which
	 * means prefix matching.
	 */
	public ModulePermission(String pUserId,String pDeptId,String pScopeType,String pScopeValues,String pMatchMode){
		scopeValues = new String[0];
		userId = pUserId;
		deptId = pDeptId;

		scopeType = TextUtils.parseIntSafe(pScopeType);

		if(!TextUtils.isBlank(pScopeValues)){
			scopeValues = TextUtils.splitTrimmed(pScopeValues,",");
		}

		matchMode = pMatchMode;
		if(TextUtils.isBlank(matchMode)){
			matchMode = "1";
		}
	}
	/**
	 * Blank roles or a blank module id return an empty list without querying. The result is a flat
	 * array read five cells per row: user id, department id, scope type, scope values and match
	 * mode.
	 */
	public static ArrayList loadPermissions(String pUserRoles,String pModuleId){
		ArrayList tResultList = new ArrayList();
		if(TextUtils.isBlank(pUserRoles) || TextUtils.isBlank(pModuleId)){
			return tResultList;
		}

		String tSqlRol = TextUtils.toSqlInList(pUserRoles);
		String tSqlModuleId = pModuleId.replace("'", "''");
		StringBuilder tSqlBuf = new StringBuilder();
		tSqlBuf.append("select a.yh_id, (select top 1 bm_id from xt_yh where xt_yh.id = a.yh_id) as bm_id, b.data_qx,b.data_tdbmsqx,b.data_tdbmqxlx ");
		tSqlBuf.append("from ");
		tSqlBuf.append(" (select yh_id,qxz_id from xt_yh_qxz ");
		tSqlBuf.append(" where qxz_id in (").append(tSqlRol).append(") ");
		tSqlBuf.append(" ) as a ,");
		tSqlBuf.append(" (select qxz_id, data_qx,data_tdbmsqx,data_tdbmqxlx from xt_qxz_qx");
		tSqlBuf.append(" where modul_id = '").append(tSqlModuleId).append("' and qxz_id in (").append(tSqlRol).append("))");
		tSqlBuf.append(" as b ");
		tSqlBuf.append("where a.qxz_id = b.qxz_id ");
		tSqlBuf.append(" order by a.yh_id,b.data_qx desc");

		String[] tResultRow = QueryUtil.query(tSqlBuf.toString());
		String lastUid = "";
		for(int i=0;i<tResultRow.length/5;i++){
			// Rows are ordered by user and then data_qx descending, so the first row seen for each
			// user carries the highest data_qx. For example, if u1 has rows with 4 and 1, only the
			// row with 4 is kept. This depends on that ORDER BY.
			if(!tResultRow[i*5].equalsIgnoreCase(lastUid)){			//一个用户只取第一条授权
				lastUid = tResultRow[i*5];
				tResultList.add(new ModulePermission(tResultRow[i*5],tResultRow[i*5+1],tResultRow[i*5+2],tResultRow[i*5+3],tResultRow[i*5+4]));
			}
		}

		return tResultList;
	}

	/**
	 * Target strings are expected to be wrapped in commas, e.g. ",D01,D0101,". Exact checks search
	 * for ",code,", while prefix checks search for ",code", so D01 also matches D0101. One user
	 * may be added more than once when several listed departments match, and a scope type outside
	 * 0–4 adds nothing.
	 */
	public static ArrayList filterPermissions(ArrayList pPermissionList,String pTargetDeptCode, String pTargetUserCode) {
		ArrayList tResultList = new ArrayList();
		for (int i = 0; i < pPermissionList.size(); i++) {
			ModulePermission tPermission = (ModulePermission) pPermissionList.get(i);
			switch (tPermission.scopeType) {
				case 0:							//指定用户
					if (pTargetUserCode.indexOf("," + tPermission.userId + ",") >= 0) {
						tResultList.add(tPermission.userId);
					}
					break;
				case 2:							//指定部门列表
					if(tPermission.scopeValues == null || tPermission.scopeValues.length==0){		//没有权限
						break;
					}
					if(TextUtils.isBlank(tPermission.matchMode)) break;

					for(int n=0;n<tPermission.scopeValues.length;n++){				//逐个匹配列表中的部门
						String tDeptCode = tPermission.scopeValues[n];
						if(tPermission.matchMode.equalsIgnoreCase("0")){		//精确匹配
							if(pTargetDeptCode.indexOf("," + tDeptCode + ",") >= 0){
								tResultList.add(tPermission.userId);
							}
						}else{															//前缀匹配，包括下属部门
							if(pTargetDeptCode.indexOf("," + tDeptCode) >= 0){
								tResultList.add(tPermission.userId);
							}
						}
					}
					break;
				case 3:							//本部门及下属部门
					if (pTargetDeptCode.indexOf("," + tPermission.deptId) >= 0) {
						tResultList.add(tPermission.userId);
					}
					break;
				case 1:							//本部门
					if (pTargetDeptCode.indexOf("," + tPermission.deptId + ",") >= 0) {
						tResultList.add(tPermission.userId);
					}
					break;
				case 4:							//所有部门
					tResultList.add(tPermission.userId);
					break;
			}
		}
		return tResultList;
	}
}
