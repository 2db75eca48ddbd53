/*
 * Keeps every enabled warning definition in memory, keyed by id, plus five lists that each pick
 * out definitions by one flag, and builds the SQL condition that limits batch warning results to
 * what the session user may see. loadDefines fills the map and all lists in one pass. Each
 * synchronized getter first decides whether to load: when AppConfig.statusFlag is not "1" it loads
 * on every call, otherwise only when the map is empty. clearCache empties everything, and
 * getDefinesByTable always clears and reloads. The getters hand back the cached WarnDefine
 * instances themselves, so changes made to them show in the cache until it is cleared.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

/**
 * 维护预警定义缓存的静态类
 * 
 *
 */
public final class WarnDefineCache {
	// id - warnDefine
	private static CaseInsensitiveMap defineCache = new CaseInsensitiveMap();
	// status 为 1 的预警
	private static ArrayList clearedList = new ArrayList();
	// 【新增】数据时预警的定义
	private static ArrayList allEnabledDefines = new ArrayList();
	// 配置了【修改】时预警项目的预警定义
	private static ArrayList loadDefines = new ArrayList();
	// 【删除】数据时预警的定义
	private static ArrayList listFlagP = new ArrayList();
	// ywyIdColumn 为 1 的预警
	private static ArrayList listFlagR = new ArrayList();
	/**
	 * 构建批量预警查询的条件 
	 * @return
	 */
	public static String buildWarnResultCondition(HttpServletRequest request) {
		String condition = "";
		String sql = " select distinct table_name from xt_warn_define ";
		// Each table named in any definition adds one bracketed condition, and the conditions are
		// joined with OR, so a result row passes when its own table's rule allows it; with no rows
		// the method returns an empty pair of parentheses.
		String[] rows = QueryUtil.query(sql);
		for (int i = 0; i < rows.length; i++) {
			String tableName = rows[i];
			if (i > 0) {
				condition+= " or ";
			}
			condition+=buildTableCondition(request, tableName);
			
		}
		return "("+condition+")";
	}
	/**
	 * 构建一个表数据的“权限”（节点）设置 SQL
	 * @param request
	 * @param tableName
	 * @return
	 * @throws Throwable
	 */
	private static String buildTableCondition(HttpServletRequest request, String tableName) {
		try {
		// The permission module for a table is the table name plus "_detailModul"; both the access
		// check and the role entries below are looked up under this key.
		String detailKey = tableName+"_detailModul";
			String cond = " ( xt_warn_result.table_name = '"+tableName+"' ";
			StatSettings[] stats = null;
			String[] qxz = (String[]) request.getSession().getAttribute("userQxz");
			if (!PermissionChecker.hasModuleAccess(qxz,detailKey.trim())) {// 如果用户能操作的模块不包含明细的模块，那么用户就不能访问该预警
				return cond+" and  1<>1 )";
			}
			String prefix = " xt_warn_result.";
			LoginUser loginUser = new LoginUser();
			
			loginUser.loadFrom((String[])request.getSession().getAttribute("userInfo"));
			
			// denyResult and dontFilter still name the table, so denying one table never hides
			// rows of another table in the OR built by buildWarnResultCondition.
			String denyResult = cond+" and 1<>1 )";
			String dontFilter = cond+" and 1=1 )";
			if (TextUtils.isBlank(loginUser.userId)) {
				// 如果当前未登录，也不能访问该模块
				return denyResult;
			}
			// 获取该用户在该模块中的查询角色权限
			stats = PermissionChecker.getQxEntries(qxz, detailKey);
			// A blank allowedIp is thrown as an expired login; the same value is the department id
			// matched against bmids in modes 1 and 3.
			if (TextUtils.isBlank(loginUser.allowedIp)) {
				throw new Exception("您的登陆信息已经失效，请重新登陆！");
			}
			String bmidsField = prefix+"bmids";
			String ryidsField = prefix+"ryids";
			// Starts from a false term so that each role entry can only widen access through OR; a
			// user with several entries sees the union of them.
			String sql = "( 1<>1 ";
			for (int i = 0; i < stats.length; i++) {
				String subCondition = "";
				switch (stats[i].mode) {
				case 0:// 本人
					// The pattern needs a comma on both sides of the id, so for a stored value
					// ",12,34," user 34 matches while user 3 does not.
					subCondition += cond+" and "+ryidsField + " like '%," + loginUser.userId
							+ ",%')";
					break;
				case 1:// 本部门
					subCondition += cond+" and "+bmidsField + " like '%," + loginUser.allowedIp
							+ ",%')";
					break;
				case 2:// 指定部门
					// Without option ids or a match mode this entry grants nothing.
					if (stats[i].options == null
							|| stats[i].options.length == 0 || TextUtils.isBlank(stats[i].defaultValue)) {
						subCondition += denyResult;
						break;
					}
					subCondition+= cond+" and ( 1<>1 ";
					for (int j = 0; j < stats[i].options.length; j++) {
						// 精确匹配
						if (stats[i].defaultValue.equalsIgnoreCase("0")) {
							subCondition += " or "+bmidsField + " like '%,"
									+ stats[i].options[j] + ",%'";

						} else {
							// 按前缀匹配
							subCondition += " or "+bmidsField + " like '%,"
									+ stats[i].options[j] + "%'";

						}
					}
					subCondition+= "))";
					break;
				case 3:// 下属部门
					// 把下属部门当作本部门处理（Like '%部门ID%'）;
					subCondition += cond+" and "+bmidsField + " like '%," + loginUser.allowedIp
							+ "%' )";
					break;
				case 4:// 全部(显示全部)
					subCondition += dontFilter;
					break;
				default:
					break;
				}
				sql += " or (" + subCondition + ") ";
			}
			sql += ") ";
			// With no role entries sql is just "( 1<>1 ) ", nine characters, so the length test
			// returns denyResult; any entry makes the string longer than 12.
			if (sql.length() > 12) {
				return sql;
			} else {
				return denyResult;
			}
		} catch (Throwable t) {
			// Checked exceptions, including the login one above, leave unwrapped through
			// sneakyThrow, so callers get the original type with no throws clause.
			throw sneakyThrow(t);
		}
	}
	/**
	 * 获取所有自动预警（发送通知）
	 * @return
	 */
	public synchronized static ArrayList getReceiveDefines() {
		if(!AppConfig.statusFlag.equalsIgnoreCase("1")){
			loadDefines();
		}else{
			if (defineCache.isEmpty()) {
				loadDefines();
			}
		}
		// The list object itself is returned, so a later clearCache or load changes what the
		// caller holds.
		return listFlagR;
	}
	/**
	 * 清空所有数组
	 */
	public static void clearCache(){
		// Empties the map and all five lists, so the next getter finds the map empty and loads
		// again.
		defineCache.clear();
		clearedList.clear();
		allEnabledDefines.clear();
		loadDefines.clear();
		listFlagP.clear();
		listFlagR.clear();
	}
	private static void loadDefines() {
		String sql = "select id,table_name,list_id,warn_title,warn_level,image,backgroud_color,word_color,link_color, "
				+ "scheme_id,sf_qryj,sf_tx,txcs,sf_dx,dxcs,sf_youjian,yjcs,xtkcythxx,tx_template,dx_template, "
				+ "yj_title_template,yj_template,receive_qxz,sfkhgys,sf_xzzx,sf_sczx,xgrxnrzx,xtdszx,yjzxjg,sczxsj,receive_special_person_col "
				+ " from xt_warn_define  where enabled = '1' ";
		// One 31-slot buffer, matching the 31 selected columns, is reused for every row.
		String[] row = new String[31];
		// The result comes back flattened row by row, so row i starts at index i*31; the integer
		// division leaves out any trailing partial row.
		String[] rows = QueryUtil.query(sql);
		for (int i = 0; i < rows.length / row.length; i++) {
			// A row that throws while loading is skipped; rows before it stay cached and rows
			// after it still load.
			try {
				for (int j = 0; j < row.length; j++) {
					row[j] = rows[i* row.length + j];
				}
				String id = rows[i * row.length];
				WarnDefine sd = new WarnDefine();
				sd.loadFromRow(row);
				defineCache.put(id.trim(), sd);
				// Each flag is tested on its own, so one definition can sit in several lists at
				// once.
				if (sd.schemeFlag.equalsIgnoreCase("1")) {
					clearedList.add(sd);
				}
				// 【新增】数据时预警
				if (sd.runCycle.equalsIgnoreCase("1")) {
					allEnabledDefines.add(sd);
				}
				// 配置了【修改】时预警项目
				if (!TextUtils.isBlank(sd.runDays)) {
					loadDefines.add(sd);
				}
				// 【删除】数据时预警
				if (sd.runTime.equalsIgnoreCase("1")) {
					listFlagP.add(sd);
				}
				if (sd.activeFlag.equalsIgnoreCase("1")) {
					listFlagR.add(sd);
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * 获取所有预警定义
	 * @return
	 */
	public synchronized static ArrayList getAllDefines() {
		if(!AppConfig.statusFlag.equalsIgnoreCase("1")){
			loadDefines();
		}else{
			if (defineCache.isEmpty()) {
				loadDefines();
			}
		}
		// This id query is not limited to enabled rows while the map holds only enabled ones; the
		// result has one entry per id in query order.
		String[] rows = QueryUtil.query("select id from xt_warn_define ");
		ArrayList arrSD = new ArrayList();
		for (int i = 0; i < rows.length; i++) {
			arrSD.add((WarnDefine)defineCache.get(rows[i]));
		}
		return arrSD;
	}
	/**
	 * 获取某业务模块下的所有预警
	 * @param tableName
	 * @return
	 */
	public synchronized static ArrayList getDefinesByTable(String tableName) {
		// Ignores statusFlag and always reloads, so callers get definitions as currently stored.
		WarnDefineCache.clearCache();
		WarnDefineCache.loadDefines();
		String[] rows = QueryUtil.query("select id from xt_warn_define where table_name = '"
				+ tableName + "'");
		ArrayList arrSD = new ArrayList();
		for (int i = 0; i < rows.length; i++) {
			arrSD.add((WarnDefine)defineCache.get(rows[i]));
		}
		return arrSD;
	}
	/**
	 * 获取某个模块下的所有启用预警
	 * @param listId
	 * @return
	 */
	public synchronized static ArrayList getDefinesByListId(String listId) {
		if(!AppConfig.statusFlag.equalsIgnoreCase("1")){
			loadDefines();
		}else{
			if (defineCache.isEmpty()) {
				loadDefines();
			}
		}
		ArrayList arrSD = new ArrayList();
		// Only definitions in clearedList, those with schemeFlag "1", are considered; the listId
		// match ignores case.
		for (int i = 0; i < WarnDefineCache.clearedList.size(); i++) {
			if (((WarnDefine) WarnDefineCache.clearedList.get(i)).listId
					.equalsIgnoreCase(listId)) {
				arrSD.add(WarnDefineCache.clearedList.get(i));
			}
		}
		return arrSD;
	}
	/**
	 * 获取某个业务模块下所有【新增】数据时预警的定义
	 * @param tableName
	 * @return
	 */
	public synchronized static ArrayList getPopupDefinesByTable(String tableName) {
		if(!AppConfig.statusFlag.equalsIgnoreCase("1")){
			loadDefines();
		}else{
			if (defineCache.isEmpty()) {
				loadDefines();
			}
		}
		ArrayList arrSD = new ArrayList();
		// Only definitions whose runCycle is "1" are in allEnabledDefines; the table name match
		// ignores case.
		for (int i = 0; i < WarnDefineCache.allEnabledDefines.size(); i++) {
			if (((WarnDefine) WarnDefineCache.allEnabledDefines.get(i)).tableName
					.equalsIgnoreCase(tableName)) {
				arrSD.add(WarnDefineCache.allEnabledDefines.get(i));
			}
		}
		return arrSD;
	}
	/**
	 * 获取某个业务模块下所有配置了【修改】时预警项目的预警
	 * @param tableName
	 * @return
	 */
	public synchronized static ArrayList getReceiverDefinesByTable(String tableName) {
		if(!AppConfig.statusFlag.equalsIgnoreCase("1")){
			loadDefines();
		}else{
			if (defineCache.isEmpty()) {
				loadDefines();
			}
		}
		ArrayList arrSD = new ArrayList();
		// loadDefines holds the definitions with a non-blank runDays.
		for (int i = 0; i < WarnDefineCache.loadDefines.size(); i++) {
			if (((WarnDefine) WarnDefineCache.loadDefines.get(i)).tableName
					.equalsIgnoreCase(tableName)) {
				arrSD.add(WarnDefineCache.loadDefines.get(i));
			}
		}
		return arrSD;
	}
	/**
	 * 获取某业务模块下【删除】数据时预警的定义
	 */
	public synchronized static ArrayList getSpecialDefinesByTable(String tableName) {
		if(!AppConfig.statusFlag.equalsIgnoreCase("1")){
			loadDefines();
		}else{
			if (defineCache.isEmpty()) {
				loadDefines();
			}
		}
		ArrayList arrSD = new ArrayList();
		// listFlagP holds the definitions whose runTime is "1".
		for (int i = 0; i < WarnDefineCache.listFlagP.size(); i++) {
			if (((WarnDefine)
					WarnDefineCache.listFlagP.get(i)).tableName
					.equalsIgnoreCase(tableName)) {
				arrSD.add(WarnDefineCache.listFlagP.get(i));
			}
		}
		return arrSD;
	}
	/**
	 * 获取某ID的预警定义
	 */
	public synchronized static WarnDefine getDefineById(String id) {
		if(!AppConfig.statusFlag.equalsIgnoreCase("1")){
			loadDefines();
		}else{
			if (defineCache.isEmpty()) {
				loadDefines();
			}
		}
		WarnDefine data = new WarnDefine();
		data = (WarnDefine) defineCache.get(id);
		// This is the cached instance, so callers such as WarnDefineEditor that set its fields
		// change the cache.
		return data;
	}

	// 不声明受检异常地重新抛出
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets T be inferred as RuntimeException at call sites, so any
		// Throwable is rethrown as is; the method never returns normally.
		throw (T) thrown;
	}
}
