/*
 * Decides what a logged-in user may reach, based on the role ids held in the session as userQxz.
 * loadQxRules reads each role's rules from xt_qxz_qx into qxRuleCache, keyed by role id plus
 * module id, and loadedRoles marks the roles already read. hasModuleAccess and getQxEntries load
 * any missing role before they look. isRequestAllowed guards whole requests, checkDataAccess tests
 * one record against each rule's mode, and buildDataFilter turns the same modes into an SQL
 * condition. queryDeptList lists the departments a user may pick, and canUpdateColumn,
 * getColumnAccess and isDateAllowed add field-level and date-range limits.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;

/**
 * <p>Description: 权限访问控制
 * 每次用户访问数据库必须要先验证他是否有权操作对应的表格
 * 为完成这一功能，须建立对应的数据访问控制机制。 对于每
 * 个数据表，在数据库中设定一个特定的字段用于存放权限验证
 * 信息，每次用户访问时，都要通过此类的相关方法的调用，去
 * 获得其对应的访问授权,据此得到SQL的限制语句，并加入到语
 * 句中，达到控制访问的目的
 */


public final class PermissionChecker {
    /**
     * Holds one StatSettings per role and module, keyed by the trimmed role id followed by the
     * trimmed module id; for example, role "01" and module "0203" give "010203".
     */
    private static FormCache qxRuleCache = new FormCache();
    /**
     * Maps each role id whose rules have been read to itself. getQxEntries and hasModuleAccess
     * test it to avoid reading the role again.
     */
    private static FormCache loadedRoles = new FormCache();
    public static String[] spareArgs = new String[2];
    /**
     * When false, clearCaches leaves both caches as they are.
     */
    public static boolean cacheEnabled = true;
    /**
     * Empties both caches, so the next check reads each role's rules from the database again.
     */
    public static void clearCaches() {
        if (!cacheEnabled) return;
        qxRuleCache.clear();
        loadedRoles.clear();
    }
    @SneakyThrows
    public static boolean isRequestAllowed(HttpServletRequest request) {
        String moduleId = request.getParameter("modul_id");
        String listRetId = request.getParameter("listretid");
        if (TextUtils.isBlank(moduleId) && !TextUtils.isBlank(listRetId)) {
            return true;
        }
        String[] qxzIds = (String[]) request.getSession().getAttribute("userQxz");
        if (qxzIds == null || qxzIds.length == 0) {
            return false;
        }
        String account = (String) request.getSession().getAttribute("zhanghao");
        if (TextUtils.isBlank(account)) {
            return false;
        }
        // Every registered session is probed first, so entries whose session has ended are dropped
        // before the account lookup.
        Enumeration keys = LoginUser.sessionsByAccount.keys();
        HttpSession session = null;
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            try {
                session = (HttpSession) LoginUser.sessionsByAccount.get(key);
                session.isNew(); // throws if the session is no longer valid
            } catch (Exception e) {
                LoginUser.sessionsByAccount.remove(key);
            }
        }
        // If the account has no entry, or its entry is another session, this request's session is
        // invalidated and refused. Each account therefore keeps one current session.
        if (!LoginUser.sessionsByAccount.containsKey(account)) {
            request.getSession().invalidate();
            return false;
        }
        session = (HttpSession) LoginUser.sessionsByAccount.get(account);
        if (session != null && !request.getSession().getId().equalsIgnoreCase(session.getId())) {
            request.getSession().invalidate();
            return false;
        }
        // Some requests carry the module id as _control_modul_id instead.
        if (TextUtils.isBlank(moduleId)) {
            moduleId = request.getParameter("_control_modul_id");
        }
        if (TextUtils.isBlank(qxzIds[0]) || TextUtils.isBlank(moduleId)) {
            return false;
        }
        String resource = moduleId;
        ModulRecord modulInfo = ModulRegistry.getModul(moduleId);
        if (modulInfo != null) {
            // The module's keyField and the isystemenabled preference must agree. A "1" module is
            // blocked while the preference is "0", a "0" module is blocked while it is "1", and
            // every other combination passes.
            if (!TextUtils.isBlank(modulInfo.keyField)) {
                String isEnabled = PreferenceUtil.getPreferenceValue("isystemenabled");
                String useKeyField = modulInfo.keyField;
                if (isEnabled.equalsIgnoreCase("0") && useKeyField.equalsIgnoreCase("1")) // 系统处于停止使用状态
                    throw new Exception("系统处于初始化状态,不能执行" + modulInfo.modulName + "的操作,请先进行系统初始化！");
                if (isEnabled.equalsIgnoreCase("1") && useKeyField.equalsIgnoreCase("0"))
                    throw new Exception("系统处于已启用状态,不能执行" + modulInfo.modulName + "的操作；请先执行系统重置!");
            }
        }
        if (hasModuleAccess(qxzIds, moduleId)) {
            return true;
        }
        throw new Exception("你无权进行此项操作，请让系统管理员为您授权！");
    }

    /**
     * Returns "" when canAccessModule refuses. Otherwise it returns the module's return address,
     * with ?modul_id= appended only when the address does not already contain modul_id.
     */
    public static String buildModuleUrl(HttpServletRequest request, String moduleId) {
        String address = "";
        boolean isAllowed = canAccessModule(request, moduleId);
        if (isAllowed) {
            ModulRecord modul = ModulRegistry.getModul(moduleId);
            if (modul.returnAddress.indexOf("modul_id") < 0)
                address = modul.returnAddress + "?modul_id=" + moduleId;
            else
                address = modul.returnAddress;
        }
        return address;
    }

    /**
     * Works like hasModuleAccess without the session and system-state checks of isRequestAllowed.
     * Modules of type "0" or "1" whose sourceKey is "0" are refused outright.
     */
    public static boolean canAccessModule(HttpServletRequest request, String moduleId) {
        String[] qxzIds = (String[]) request.getSession().getAttribute("userQxz");
        ModulRecord modul = ModulRegistry.getModul(moduleId);
        if (modul == null) return false;
        String sourceKey = modul.sourceKey;
        String keyFlag = "0";
        if (modul.typeId.equalsIgnoreCase("0") || modul.typeId.equalsIgnoreCase("1")) keyFlag = "1";
        if (qxzIds == null || qxzIds.length == 0 || (keyFlag.equalsIgnoreCase("1") && sourceKey.equalsIgnoreCase("0")))
            return false;
        if (TextUtils.isBlank(qxzIds[0]) || TextUtils.isBlank(moduleId)) return false;
        return hasModuleAccess(qxzIds, moduleId);
    }

    /**
     * Roles not yet marked in loadedRoles are loaded first, then each role's cached rule for this
     * module is collected. A role without a rule for the module adds nothing, so the array may be
     * empty but is never null.
     */
    public static StatSettings[] getQxEntries(String[] qxzIds, String moduleId) {
        StatSettings[] entries;
        ArrayList entryList = new ArrayList();
        for (int i = 0; i < qxzIds.length; i++) {
            if (TextUtils.isBlank((String) loadedRoles.get(qxzIds[i].trim())))
                loadQxRules(qxzIds[i]);
        }
        StatSettings hostQxz;
        for (int i = 0; i < qxzIds.length; i++) {
            hostQxz = (StatSettings) qxRuleCache.get(qxzIds[i] + moduleId.trim());
            if (hostQxz != null) entryList.add(hostQxz);
        }
        entries = new StatSettings[entryList.size()];
        entries = (StatSettings[]) entryList.toArray(entries);
        return entries;
    }

    /**
     * Picks the rule with the highest mode among the roles, and returns the fresh starting
     * StatSettings when no cached rule has a higher mode. Unlike getQxEntries it loads no rules
     * and reads only what earlier checks put in the cache.
     */
    private static StatSettings getMaxQxEntry(String[] qxzIds, String moduleId) {
        StatSettings maxEntry = new StatSettings();
        StatSettings hostQxz = new StatSettings();
        for (int i = 0; i < qxzIds.length; i++) {
            hostQxz = (StatSettings) qxRuleCache.get(qxzIds[i] + moduleId.trim());
            if (hostQxz != null && hostQxz.mode > maxEntry.mode) {
                maxEntry = hostQxz;
            }
        }
        return maxEntry;
    }

    /**
     * Returns true as soon as any of the user's rules for the module admits the record, so the
     * widest role wins. fullCodes are compared with department values and fullNames with the user
     * id. A null or empty array means that kind of value is not checked, and the rule then passes.
     * Modules whose parentModul is "3" pass once module access is confirmed.
     */
    public static boolean checkDataAccess(String[] fullCodes, String[] fullNames, String moduleId, HttpServletRequest request) {
        String[] qxzIds = (String[]) request.getSession().getAttribute("userQxz");
        LoginUser userInfo = new LoginUser();
        if (!hasModuleAccess(qxzIds, moduleId))
            return false;
        userInfo.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
        ModulRecord modul = ModulRegistry.getModul(moduleId);
        if (modul.parentModul.equalsIgnoreCase("3")) return true; // 属于系统公用模块
        String sourceKey = modul.sourceKey;
        String keyFlag = "0";
        if (modul.typeId.equalsIgnoreCase("0") || modul.typeId.equalsIgnoreCase("1")) keyFlag = "1";
        if (TextUtils.isBlank(userInfo.userId) || (keyFlag.equalsIgnoreCase("1") && sourceKey.equalsIgnoreCase("0")))
            return false;
        StatSettings[] modulQxzs = getQxEntries(qxzIds, moduleId);
        for (int i = 0; i < modulQxzs.length; i++) {
            switch (modulQxzs[i].mode) {
                // Blank entries are skipped. The test is a substring search, so the user id
                // anywhere inside a value counts.
                case 0: // 本人
                    if (fullNames != null && fullNames.length != 0)
                        for (int j = 0; j < fullNames.length; j++) {
                            if (TextUtils.isBlank(fullNames[j])) {
                                continue;
                            }
                            if (fullNames[j].indexOf(userInfo.userId) >= 0) {
                                return true;
                            }
                        }
                    else
                        return true;
                    break;
                // Example with allowedIp "005": the code "005" matches, and so does the list
                // ",003,005,", but "0051" does not. A name containing the user id still admits the
                // record, and when no name array is given the record is admitted without a code
                // match.
                case 1: // 本部门
                    if (TextUtils.isBlank(userInfo.allowedIp))
                        return false;
                    if (fullCodes != null && fullCodes.length != 0) {
                        for (int j = 0; j < fullCodes.length; j++) {
                            if (TextUtils.isBlank(fullCodes[j])) {
                                continue;
                            }
                            if (fullCodes[j].equalsIgnoreCase(userInfo.allowedIp)
                                    || fullCodes[j].indexOf("," + userInfo.allowedIp + ",") >= 0) {
                                return true;
                            }
                        }
                        if (fullNames != null && fullNames.length != 0) {
                            for (int j = 0; j < fullNames.length; j++) {
                                if (TextUtils.isBlank(fullNames[j])) {
                                    continue;
                                }
                                if (fullNames[j].indexOf(userInfo.userId) >= 0) {
                                    return true;
                                }
                            }
                        } else
                            return true;
                        break;
                    } else
                        return true;
                case 2:
                    if (TextUtils.isBlank(userInfo.allowedIp)) return false;
                    if (fullCodes != null && fullCodes.length != 0) {
                        for (int j = 0; j < fullCodes.length; j++) {
                            for (int k = 0; k < modulQxzs[i].options.length; k++) {
                                if (TextUtils.isBlank(fullCodes[j]) || TextUtils.isBlank(modulQxzs[i].options[k])
                                        || TextUtils.isBlank(modulQxzs[i].defaultValue))
                                    continue;
                                // With defaultValue "0", only a listed department matches, either
                                // exactly or as ",id," inside a list. Any other value also admits
                                // sub-departments, tested as a prefix or after a comma. A blank
                                // code, option or defaultValue skips the comparison.
                                if (modulQxzs[i].defaultValue.equalsIgnoreCase("0")) {
                                    if (fullCodes[j].equalsIgnoreCase(modulQxzs[i].options[k])
                                            || fullCodes[j].indexOf("," + modulQxzs[i].options[k] + ",") >= 0)
                                        return true;
                                } else {
                                    if (fullCodes[j].indexOf(modulQxzs[i].options[k], 0) == 0
                                            || fullCodes[j].indexOf("," + modulQxzs[i].options[k]) >= 0)
                                        return true;
                                }
                            }
                        }
                        break;
                    } else return true;
                case 3:
                    if (TextUtils.isBlank(userInfo.allowedIp))
                        return false; //没有部门，返回失败
                    if (fullCodes != null && fullCodes.length != 0) {
                        for (int j = 0; j < fullCodes.length; j++) {
                            if (TextUtils.isBlank(fullCodes[j])) {
                                continue;
                            }
                            // This is a prefix test: with allowedIp "005", the codes "005" and
                            // "005002" both match.
                            if (fullCodes[j].indexOf(userInfo.allowedIp, 0) == 0) // 属于下级部门，或
                                return true;
                        }
                        if (fullNames != null && fullNames.length != 0) // 本人
                        {
                            for (int j = 0; j < fullNames.length; j++) {
                                if (TextUtils.isBlank(fullNames[j])) {
                                    continue;
                                }
                                if (fullNames[j].indexOf(userInfo.userId) >= 0) {
                                    return true;
                                }
                            }
                        } else // 域中的其它部门
                            return true;
                        break;
                    } else // 域中的其它部门
                        return true;
                case 4: // 不检查
                    return true;
                default:
                    break;
            }
        }
        // Reached when no rule admits the record, which includes a user with no rule for the
        // module.
        return false;
    }

    /**
     * 判断当前用户在当前模块中是否只能访问本人的记录
     *
     * @param request HttpServletRequest
     * @return boolean
     * @throws Exception
     */
    @SneakyThrows
    public static boolean hasFullAccess(HttpServletRequest request) {
        String moduleId = request.getParameter("modul_id");
        if (moduleId == null) moduleId = request.getParameter("_control_modul_id");
        String[] qxzIds = (String[]) request.getSession().getAttribute("userQxz");
        LoginUser userInfo = new LoginUser();
        userInfo.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
        // A missing role list or module id counts as an expired login and throws.
        if (qxzIds == null || moduleId == null) // 如果还未登陆
        {
            throw new Exception("您的登陆信息失效，请重新登陆！");
        }

        // The highest mode across all roles decides, so one role with a wider scope lifts the
        // restriction. The result is true only when that highest mode is 0.
        StatSettings maxQxz = getMaxQxEntry(qxzIds, moduleId);
        if (maxQxz.mode == 0)
            return true;
        else
            return false;
    }




    /**
     * Builds a condition to append to a WHERE clause, shaped as "( 1<>1 or (rule1) or (rule2) )
     * and ( 5=5 and day limits ) and ( 6=6 and extra filters )". Rules of different roles are
     * joined with OR, so any role may admit a row, while every role's day limit and extra filter
     * are joined with AND. Without module access or a user id the result is "1<>1", which matches
     * nothing. Each like-flag array must be at least as long as its field array, since field j
     * reads flag j.
     */
    @SneakyThrows
    public static String buildDataFilter(String[] fullCodes, String[] fullNames, String[] codeLikeFlags, String[] nameLikeFlags,
                                         HttpServletRequest request, String moduleId, String tableAlias) {
        moduleId = moduleId.trim();
        String[] qxzIds = (String[]) request.getSession().getAttribute("userQxz");
        LoginUser userInfo = new LoginUser();
        if (!hasModuleAccess(qxzIds, moduleId.trim())) {
            return "1<>1";
        }
        String tablePrefix = "";
        if (!TextUtils.isBlank(tableAlias))
            tablePrefix = tableAlias + ".";
        // The table definition is looked up by the tableAlias argument. Its recordFlag decides
        // whether day limits apply.
        TableDefine billTemplate = TableMetaHelper.getTableInfo(tableAlias);
        userInfo.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
        String denyClause = "1<>1";
        String allowClause = "1=1";
        if (TextUtils.isBlank(userInfo.userId)) {
            return denyClause;
        }

        StatSettings[] modulQxzs = getQxEntries(qxzIds, moduleId);
        // Reached only after the access and user-id checks. A blank allowedIp throws as an expired
        // login.
        if (TextUtils.isBlank(userInfo.allowedIp)) {
            throw new Exception("您的登陆信息已经失效，请重新登陆！");
        }
        String filterClause = "( 1<>1 ";
        String deadlineClause = " 5=5 ";
        String extraClause = " 6=6 ";
        for (int i = 0; i < modulQxzs.length; i++) {
            String currentClause = "";
            String codePart = "";
            switch (modulQxzs[i].mode) {
                // Example: fullNames {"lrr"} with flag "1", alias "a" and user id "u1" give "(
                // a.lrr like '%,u1,%')". substring(3) removes the leading " or" of the first term.
                case 0: // 本人的记录
                    if (fullNames == null || fullNames.length == 0) {
                        currentClause = currentClause + allowClause;
                    } else {
                        for (int j = 0; j < fullNames.length; j++) {
                            if (nameLikeFlags[j].equalsIgnoreCase("1")) // 属于相似类型的名称，须用,隔开
                                codePart = codePart + " or " + tablePrefix + fullNames[j] + " like '%," + userInfo.userId + ",%'";
                            else
                                codePart = codePart + " or " + tablePrefix + fullNames[j] + " like '%" + userInfo.userId + "%'";
                        }
                        String tempStr = "(" + codePart.substring(3) + ")";
                        currentClause = currentClause + tempStr;
                    }
                    break;
                case 1: // 本部门相关记录
                    if (fullCodes == null || fullCodes.length == 0) {
                        currentClause = currentClause + allowClause;
                    } else {
                        // Flag "1" fields hold comma-separated lists and must contain ",id,",
                        // while other fields must equal the department id. When names are given,
                        // rows whose name field starts with the user id are admitted too.
                        for (int j = 0; j < fullCodes.length; j++) {
                            if (codeLikeFlags[j].equalsIgnoreCase("1"))
                                codePart = codePart + " or " + tablePrefix + fullCodes[j] + " like '%," + userInfo.allowedIp + ",%'";
                            else
                                codePart = codePart + " or " + tablePrefix + fullCodes[j] + " = '" + userInfo.allowedIp + "'";
                        }
                        String tempStr = "(" + codePart.substring(3) + ")";
                        currentClause = currentClause + tempStr;
                        if (fullNames == null || fullNames.length == 0) {
                            currentClause = currentClause + "";
                        } else {
                            codePart = "";
                            for (int j = 0; j < fullNames.length; j++) {
                                if (nameLikeFlags[j].equalsIgnoreCase("1"))
                                    codePart = codePart + " or " + tablePrefix + fullNames[j] + " like '%," + userInfo.userId + "%'";
                                else
                                    codePart = codePart + " or " + tablePrefix + fullNames[j] + " like '" + userInfo.userId + "%'";
                            }
                            tempStr = " or (" + codePart.substring(3) + ")";
                            currentClause = currentClause + tempStr;
                        }
                    }
                    break;
                case 2: // 指定部门的相关记录
                    // Without a department, options or defaultValue, the rule adds "1<>1" and
                    // admits nothing by itself.
                    if (TextUtils.isBlank(userInfo.allowedIp) || fullCodes == null || fullCodes.length == 0 || modulQxzs[i].options == null
                            || modulQxzs[i].options.length == 0 || TextUtils.isBlank(modulQxzs[i].defaultValue)) {
                        currentClause = currentClause + denyClause;
                    } else {
                        for (int j = 0; j < fullCodes.length; j++) {
                            for (int k = 0; k < modulQxzs[i].options.length; k++) {
                                // defaultValue "0" matches only the listed departments. Other
                                // values also match ids that begin with an option, so "003"
                                // matches "003001".
                                if (modulQxzs[i].defaultValue.equalsIgnoreCase("0")) {
                                    if (codeLikeFlags[j].equalsIgnoreCase("1"))
                                        codePart = codePart + " or " + tablePrefix + fullCodes[j] + " like '%," + modulQxzs[i].options[k] + ",%'";
                                    else
                                        codePart = codePart + " or " + tablePrefix + fullCodes[j] + " = '" + modulQxzs[i].options[k] + "'";
                                } else // 表示下级部门
                                {
                                    if (codeLikeFlags[j].equalsIgnoreCase("1"))
                                        codePart = codePart + " or " + tablePrefix + fullCodes[j] + " like '%," + modulQxzs[i].options[k] + "%'";
                                    else
                                        codePart = codePart + " or " + tablePrefix + fullCodes[j] + " like '" + modulQxzs[i].options[k] + "%'";
                                }
                            }
                        }
                        String tempStr = "(" + codePart.substring(3) + ")";
                        currentClause = currentClause + tempStr;
                    }
                    break;
                case 3: // 本部门及下级部门相关记录
                    if (fullCodes == null || fullCodes.length == 0) {
                        currentClause = currentClause + allowClause;
                    } else {
                        for (int j = 0; j < fullCodes.length; j++) {
                            // Prefix match on the user's department, so with "005" both "005" and
                            // "005002" rows qualify.
                            if (codeLikeFlags[j].equalsIgnoreCase("1"))
                                codePart = codePart + " or " + tablePrefix + fullCodes[j] + " like '%," + userInfo.allowedIp + "%'";
                            else
                                codePart = codePart + " or " + tablePrefix + fullCodes[j] + " like '" + userInfo.allowedIp + "%'";
                        }
                        String tempStr = "(" + codePart.substring(3) + ")";
                        currentClause = currentClause + tempStr;
                        if (fullNames == null || fullNames.length == 0) {
                            currentClause = currentClause + "";
                        } else {
                            codePart = "";
                            for (int j = 0; j < fullNames.length; j++) {
                                if (nameLikeFlags[j].equalsIgnoreCase("1"))
                                    codePart = codePart + " or " + tablePrefix + fullNames[j] + " like '%," + userInfo.userId + "%'";
                                else
                                    codePart = codePart + " or " + tablePrefix + fullNames[j] + " like '" + userInfo.userId + "%'";
                            }
                            tempStr = " or (" + codePart.substring(3) + ")";
                            currentClause = currentClause + tempStr;
                        }
                    }
                    break;
                case 4: // 全部记录
                    currentClause = currentClause + allowClause;
                    break;
                default:
                    break;
            }
            filterClause = filterClause + " or (" + currentClause + ") ";
            // A non-zero index keeps rows whose lrrq date, taken from its first ten characters,
            // falls between 0 and index days before today, computed with datediff and getdate. It
            // applies only when the table's recordFlag is "1".
            if (modulQxzs[i].index != 0 && billTemplate != null && billTemplate.recordFlag.equals("1")) {
                deadlineClause = deadlineClause + " and  datediff (dd, substring(" + tablePrefix + "lrrq,1,10),getdate()) between 0 and " + modulQxzs[i].index + " ";
            }
            // The rule's label is an extra SQL condition. Its <userid>, <bmid> and <zhanghao>
            // markers are replaced with the user id, allowedIp and account before it is joined
            // with AND.
            if (!TextUtils.isBlank(modulQxzs[i].label)) {
                String addOn = modulQxzs[i].label;
                userInfo.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
                while (addOn.indexOf("<userid>") > 0)
                    addOn = addOn.replaceAll("<userid>", userInfo.userId);
                while (addOn.indexOf("<bmid>") > 0)
                    addOn = addOn.replaceAll("<bmid>", userInfo.allowedIp);
                while (addOn.indexOf("<zhanghao>") > 0)
                    addOn = addOn.replaceAll("<zhanghao>", userInfo.account);
                extraClause = extraClause + " and (" + addOn + ")";
            }
        }

        // Example with one mode 4 rule and no limits: "( 1<>1  or (1=1) ) and ( 5=5 ) and ( 6=6
        // )".
        filterClause = filterClause + ") and (" + deadlineClause + ") and (" + extraClause + ")";
        if (filterClause.length() > 12) {
            return filterClause;
        } else {
            return denyClause;
        }
    }




    /**
     * Same as buildDataFilter, but takes the module id from modul_id or _control_modul_id and
     * throws LFException when neither is present.
     */
    @SneakyThrows
    public static String buildDataFilterFromRequest(String[] fullIds,String[] fullNames,String[] idLikeFlags,String[] nameLikeFlags,HttpServletRequest request,String tableAlias) {
        String moduleId = request.getParameter("modul_id");
        if (moduleId == null) moduleId = request.getParameter("_control_modul_id");
        if (moduleId == null) {
            throw new LFException("访问的地址未包含正确的参数！");
        }
        return buildDataFilter(fullIds, fullNames, idLikeFlags, nameLikeFlags, request, moduleId, tableAlias);
    }

    /**
     * Case-insensitive membership test. A null array gives false.
     */
    public static boolean containsValue(String[] values, String value) {
        if (values == null) {
            return false;
        }
        for (int i = 0; i < values.length; i++)
            if (values[i].equalsIgnoreCase(value)) {
                return true;
            }
        return false;
    }

    /**
     * Works out the earliest allowed date, held in endDate, and returns whether targetDate is on
     * or after it, comparing dates as text in the same form. "day" allows today only, "week"
     * starts at TextUtils.weekStartDate, "month" at the first of the month, and "year" at the
     * first of January. Any other value is parsed as n and allows the last n days, while a value
     * that parses to 0 sets no limit.
     */
    private static boolean isWithinPeriod(String timeRange, String targetDate) {
        String startDate = TextUtils.today();
        String endDate = startDate;
        if (timeRange.equalsIgnoreCase("day")) {
            endDate = startDate;
        } else if (timeRange.equalsIgnoreCase("week")) {
            endDate = TextUtils.weekStartDate(startDate);
        } else if (timeRange.equalsIgnoreCase("month")) {
            // Replaces the last two characters of today's date with "01".
            endDate = startDate.substring(0, startDate.length() - 2) + "01";
        } else if (timeRange.equalsIgnoreCase("year")) {
            endDate = startDate.substring(0, 4) + "-01-01";
        } else {
            int days = TextUtils.parseIntSafe(timeRange);
            if (days == 0) {
                return true;
            } else {
                endDate = TextUtils.shiftDate(startDate, days * -1);
            }
        }
        if (targetDate.compareTo(endDate) < 0) {
            return false;
        }
        return true;
    }

    /**
     * Checks every TimeQxItem whose itemName equals typeName. If itemFlag is set, the roles named
     * in it are exempt and every other role must pass the period test. If only itemId is set, just
     * the roles named there are tested. The first passing test returns true; otherwise the result
     * of the last test is returned, and true when no test applied.
     */
    @SneakyThrows
    public static boolean isDateAllowed(HttpServletRequest request, String typeName, String targetDate) {
        if (TextUtils.isBlank(targetDate) || TextUtils.isBlank(typeName)) return true;
        boolean temp = true;
        String[] qxzIds = (String[]) request.getSession().getAttribute("userQxz");
        if (qxzIds == null) {
            throw new Exception("您的登陆信息失效，请重新登陆！");
        }

        TimeQxItem[] timeQxItems = TimeQxCache.getTimeQxItems();
        if (timeQxItems == null || timeQxItems.length <= 0) {
            return true;
        }
        for (int i = 0; i < timeQxItems.length; i++) {
            if (typeName.equalsIgnoreCase(timeQxItems[i].itemName)) {
                if (!TextUtils.isBlank(timeQxItems[i].itemFlag)) {
                    for (int j = 0; j < qxzIds.length; j++) {
                        // Role ids are found by substring search in the flag text.
                        if (timeQxItems[i].itemFlag.indexOf(qxzIds[j]) >= 0) {
                            return true;
                        }
                    }
                    temp = isWithinPeriod(timeQxItems[i].itemValue, targetDate);
                    if (temp) return true;
                } else if (!TextUtils.isBlank(timeQxItems[i].itemId)) {
                    for (int j = 0; j < qxzIds.length; j++) {
                        if (timeQxItems[i].itemId.indexOf(qxzIds[j]) >= 0) {
                            temp = isWithinPeriod(timeQxItems[i].itemValue, targetDate);
                            if (temp) return true;
                        }
                    }
                }
            }
        }
        return temp;
    }

    /**
     * 判断当前用户是否有权修改tableName中的columnName字段
     *
     * @param request    HttpServletRequest
     * @param tableName  String
     * @param columnName String
     * @return boolean
     * @throws Exception
     */
    @SneakyThrows
    public static boolean canUpdateColumn(HttpServletRequest request, String tableName, String columnName) {
        String[] qxzIds = (String[]) request.getSession().getAttribute("userQxz");
        if (qxzIds == null || qxzIds.length <= 0) {
            throw new Exception("你的登陆信息已经失效，请重新登陆！");
        }

        // Tables named $datespecialgroup$ and the columns listed in AppConfig.systemColumnNames
        // are always editable.
        if (tableName.equalsIgnoreCase("$datespecialgroup$")) return true;
        String sysColNameList = AppConfig.systemColumnNames;
        String[] sysColNames = TextUtils.splitTrimmed(sysColNameList, ",");
        for (int i = 0; i < sysColNames.length; i++) {
            if (sysColNames[i].equalsIgnoreCase(columnName)) {
                return true;
            }
        }

        // 检查数据区域保护中包含的字段项
        if (TableMetaHelper.hasField(tableName, columnName)) {
            // 如果是主表字段
            for (int i = 0; i < qxzIds.length; i++) {
                // For a field of the table itself, any role whose protected-item list for the
                // table contains the column blocks the change.
                ArrayList qxItems = QxItemCache.getQxItems(qxzIds[i], tableName);
                if (qxItems != null && qxItems.contains(columnName))
                    return false;
            }
        } else {
            // For other columns, this finds the sub-table area whose item uploads into this
            // column. Only the first row's table name and area id are used, and with no such area
            // the column is editable.
            String sql = "select distinct table_name,area_id from xt_bill_area where area_id in (select area_id from " +
                    "xt_bill_area_item where upload_main_col_name = '" + TextUtils.escapeSingleQuote(columnName) + "')" +
                    " and table_name in (select sub_table_name from xt_table_relation where main_table_name = '" + TextUtils.escapeSingleQuote(tableName) + "' )";
            String[] tmpRet1 = QueryUtil.query(sql);
            if (tmpRet1 == null || tmpRet1.length <= 0) {
                // 非主表字段且记录集不存在的情况下
                return true;
            }
            for (int i = 0; i < qxzIds.length; i++) {
                ArrayList qxItems = QxItemCache.getQxItems(qxzIds[i], tmpRet1[0]);
                String sql2 = "select table_col_name from xt_bill_area_item " +
                        " where upload_main_col_name = '" + TextUtils.escapeSingleQuote(columnName) + "' and area_id = '" + tmpRet1[1] + "'";
                String[] tmpRet2 = QueryUtil.query(sql2);
                if (tmpRet2 != null && tmpRet2.length > 0) {
                    for (int j = 0; j < tmpRet2.length; j++) {
                        // The area items mapped to this column are compared with each role's
                        // protected items for the sub-table.
                        if (qxItems != null && qxItems.contains(tmpRet2[j])) return false;
                    }
                }
            }
        }

        //检查表单保密中包含的字段
        String moduleId = request.getParameter("modul_id");

        // Last, any role with a "noaccess" form permission for this module, table and column
        // blocks the change. Roles without a record set no limit.
        for (int i = 0; i < qxzIds.length; i++) {
            PermissionRecord tmpRet = BillPermissionManager.getPermission(qxzIds[i], moduleId, tableName, columnName);
            if (tmpRet == null) continue; //无记录，说明无控制
            if (tmpRet.value.equalsIgnoreCase("noaccess")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns "access", "readonly" or "noaccess". System columns are matched against moduleBm, and
     * area protection applies only to roles that reach the module. The form permission values of
     * all roles are then joined and the strictest wins: "readonly" from one role and "access" from
     * another give ",readonly,access", which yields "readonly".
     */
    @SneakyThrows
    public static String getColumnAccess(HttpServletRequest request, String tableName, String columnName, String moduleBm) {
        String[] qxzIds = (String[]) request.getSession().getAttribute("userQxz");
        String moduleId = request.getParameter("modul_id");
        PermissionRecord hostProp;
        if (qxzIds == null || qxzIds.length <= 0) {
            throw new Exception("你的登陆信息已经失效，请重新登陆！");
        }
        String tmpAccess = "access";
        if (tableName.equalsIgnoreCase("$datespecialgroup$")) {
            return tmpAccess;
        }

        String sysColNameList = AppConfig.systemColumnNames;
        String[] sysColNames = TextUtils.splitTrimmed(sysColNameList, ",");
        for (int i = 0; i < sysColNames.length; i++) {
            if (sysColNames[i].equalsIgnoreCase(moduleBm)) {
                return tmpAccess;
            }
        }

        // 检查数据区域保护中包含的字段项
        for (int i = 0; i < qxzIds.length; i++) {
            if (hasUserModuleAccess(qxzIds[i], moduleId)) {
                ArrayList qxItems = QxItemCache.getQxItems(qxzIds[i], tableName);
                if (qxItems != null && qxItems.contains(moduleBm)) {
                    return "noaccess";
                }
            }
        }

        tmpAccess = "";
        for (int i = 0; i < qxzIds.length; i++) {
            // columnName and moduleBm fill the positions where canUpdateColumn passes the table
            // and the column.
            hostProp = BillPermissionManager.getPermission(qxzIds[i], moduleId, columnName, moduleBm);
            if (hostProp == null || TextUtils.isBlank(hostProp.value)) continue;
            tmpAccess = tmpAccess + "," + hostProp.value;
        }
        if (tmpAccess.indexOf("noaccess") >= 0) {
            return "noaccess";
        }
        if (tmpAccess.indexOf("readonly") >= 0) {
            return "readonly";
        }
        return "access";
    }

    /**
     * Cuts each label at the check mark, also dropping the character just before it, so "Sales √"
     * becomes "Sales". A mark at position 0 is left in place.
     */
    public static String[] getDeptOptions(HttpServletRequest request) {
        String[] deptOptions = getAccessibleDepts(request);
        for (int i = 0; deptOptions != null && i < deptOptions.length / 2; i++) {
            int tmpIndex = deptOptions[i * 2 + 1].indexOf("√");
            if (tmpIndex > 0) {
                deptOptions[i * 2 + 1] = deptOptions[i * 2 + 1].substring(0, tmpIndex - 1);
            }
        }
        return deptOptions;
    }

    /**
     * Takes the module id from modul_id or _control_modul_id and passes the request on.
     */
    public static String[] getAccessibleDepts(HttpServletRequest request) {
        String moduleId = request.getParameter("modul_id");
        if (moduleId == null) moduleId = request.getParameter("_control_modul_id");
        return queryDeptList(moduleId, request);
    }

    /**
     * Returns flat id/label pairs for the enabled departments in xt_bm that the user's rules
     * allow. It returns null when there is no user id or when a mode 2 rule lacks options or
     * defaultValue.
     */
    public static String[] queryDeptList(String moduleId, HttpServletRequest request) {
        String deptSql;
        String[] qxzIds = (String[]) request.getSession().getAttribute("userQxz");
        LoginUser userInfo = new LoginUser();
        userInfo.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
        if (TextUtils.isBlank(userInfo.userId)) {
            return null;
        }

        StatSettings[] modulQxzs = getQxEntries(qxzIds, moduleId);
        String tmpStr2 = "( 1<>1 ";
        for (int i = 0; i < modulQxzs.length; i++) {
            String tmpStr = "";
            String idClause = "";
            switch (modulQxzs[i].mode) {
                // Modes 0 and 1 both allow only the user's own department, matched on allowedIp.
                case 0:
                    idClause = "id ='" + userInfo.allowedIp + "'";
                    tmpStr = tmpStr + idClause;
                    break;
                case 1:
                    idClause = "id ='" + userInfo.allowedIp + "'";
                    tmpStr = tmpStr + idClause;
                    break;
                case 2:
                    if (modulQxzs[i].options == null || modulQxzs[i].options.length == 0 || TextUtils.isBlank(modulQxzs[i].defaultValue)) {
                        return null;
                    } else {
                        for (int j = 0; j < modulQxzs[i].options.length; j++) {
                            if (modulQxzs[i].defaultValue.equalsIgnoreCase("0")) {
                                idClause = idClause + " or id ='" + modulQxzs[i].options[j] + "'";
                            } else {
                                // A defaultValue other than "0" also admits departments whose id
                                // starts with an option, so "003" admits "003001".
                                idClause = idClause + " or id like'" + modulQxzs[i].options[j] + "%'";
                            }
                        }
                        idClause = idClause.substring(3);
                        tmpStr = tmpStr + idClause;
                        break;
                    }
                case 3:
                    idClause = " id like '" + userInfo.allowedIp + "%'";
                    tmpStr = tmpStr + idClause;
                    break;
                case 4:
                    idClause = " 1=1 ";
                    tmpStr = tmpStr + idClause;
                    break;
                default:
                    break;
            }
            tmpStr2 = tmpStr2 + " or (" + tmpStr + ") ";
        }
        tmpStr2 = tmpStr2 + ") ";

        deptSql = "select id,name from xt_bm where (" + tmpStr2 + ") and  enabled = '1' order by id";
        String[] sqlRet = QueryUtil.query(deptSql);
        if (sqlRet == null || sqlRet.length <= 0) {
            return sqlRet;
        }
        // Rebuilds the list in the order returned by OptionSourceService.queryOptionData, keeping
        // only departments that also came back from the query. Each label gets
        // TextUtils.treePrefix with depth id length / 3 - 1, so a six-character id gets depth 1.
        // The joined lines are split back into an id, label, id, label array.
        String lfWend = "\r\n";
        String[] tmpParas = OptionSourceService.queryOptionData("000");
        String orderedId = "";
        for (int k = 0; k < tmpParas.length / 2; k++) {
            for (int j = 0; j < sqlRet.length / 2; j++) {
                if (tmpParas[k << 1].equalsIgnoreCase(sqlRet[j << 1])) {
                    orderedId = orderedId + tmpParas[k << 1] + lfWend + TextUtils.treePrefix(tmpParas[k << 1].length() / 3 - 1) + tmpParas[(k << 1) + 1] + lfWend;
                    break;
                }
            }
        }
        String[] st = TextUtils.splitTrimmed(orderedId, lfWend);
        return st;
    }

    /**
     * 判断用户对当前模块是否有权访问
     *
     * @param qxzIds String[]
     * @param modulBm String
     * @return boolean
     */
    public static boolean hasModuleAccess(String[] qxzIds, String modulBm) {
        // When AppConfig.statusFlag is not "1", each role's rules are read again on every call.
        // Otherwise a role is read only when neither loadedRoles nor the cache already has it.
        if (!AppConfig.statusFlag.equalsIgnoreCase("1")) {
            for (int i = 0; i < qxzIds.length; i++) {
                loadQxRules(qxzIds[i]);
            }
        } else {
            for (int i = 0; i < qxzIds.length; i++) {
                if (!TextUtils.isBlank((String) loadedRoles.get(qxzIds[i].trim())) || qxRuleCache.get(qxzIds[i].trim() + modulBm.trim()) != null)
                    continue;
                loadQxRules(qxzIds[i]);
            }
        }
        // An unknown module is refused, and so is a module of type "0" or "1" whose sourceKey is
        // "0".
        ModulRecord modul = ModulRegistry.getModul(modulBm);
        if (modul == null) return false;
        String sourceKey = modul.sourceKey;
        String keyFlag = "0";
        if (modul.typeId.equalsIgnoreCase("0") || modul.typeId.equalsIgnoreCase("1")) keyFlag = "1";
        if (TextUtils.isBlank(qxzIds[0]) || TextUtils.isBlank(modulBm) || (keyFlag.equalsIgnoreCase("1") && sourceKey.equalsIgnoreCase("0")))
            return false;
        // When the module has a list module, access to that module is required as well, checked by
        // calling this method again.
        String listButtonId = ModulRegistry.getListModul(modulBm);
        boolean bl;
        if (!TextUtils.isBlank(listButtonId)) {
            bl = hasModuleAccess(qxzIds, listButtonId);
            if (!bl) return false;
        }
        // Any role with a cached rule for the module grants access.
        for (int i = 0; i < qxzIds.length; i++) {
            if (qxRuleCache.get(qxzIds[i].trim() + modulBm.trim()) != null) return true;
        }
        return false;
    }


    /**
     * 判断用户对当前模块是否有权访问
     *
     * @param qxzId String
     * @param modulBm String
     * @return boolean
     */
    private static boolean hasUserModuleAccess(String qxzId, String modulBm) {
        // Single-role form of hasModuleAccess, with the same loading, module and list-module
        // rules. getColumnAccess uses it to limit area protection to roles that reach the module.
        if (!AppConfig.statusFlag.equalsIgnoreCase("1")) {
            loadQxRules(qxzId);
        } else if (!TextUtils.isBlank((String) loadedRoles.get(qxzId.trim())) || qxRuleCache.get(qxzId.trim() + modulBm.trim()) != null) {
            // 已经加载
        } else {
            loadQxRules(qxzId);
        }
        ModulRecord modul = ModulRegistry.getModul(modulBm);
        if (modul == null) return false;
        String sourceKey = modul.sourceKey;
        String keyFlag = "0";
        if (modul.typeId.equalsIgnoreCase("0") || modul.typeId.equalsIgnoreCase("1")) keyFlag = "1";
        if (TextUtils.isBlank(qxzId) || TextUtils.isBlank(modulBm) || (keyFlag.equalsIgnoreCase("1") && sourceKey.equalsIgnoreCase("0")))
            return false;
        String listButtonId = ModulRegistry.getListModul(modulBm); // 得到列表权限中对应的按钮ID
        boolean bl;
        if (!TextUtils.isBlank(listButtonId)) {
            bl = hasUserModuleAccess(qxzId, listButtonId);
            if (!bl) return false; // 判断列表权限中是否有权
        }

        if (qxRuleCache.get(qxzId.trim() + modulBm.trim()) != null) return true;
        else return false;
    }

    /**
     * Throws when the parsed value leaves remainder 1 on division by 2, as positive odd numbers
     * do. Even values, 0 included, pass.
     */
    public static void checkCipherKey(String cipherKey) {
        int intSum = 0;
        intSum = TextUtils.parseIntSafe(cipherKey);
        if (intSum % 2 == 1) // 如果是奇数,表示是错的
        {
            throw new RuntimeException("您的加密狗不正确,请检查加密狗!");
        }
    }

    /**
     * Synchronized so that loads do not overlap. The role is marked before the query, so while
     * statusFlag is "1" a role with no rows is not queried again.
     */
    private static synchronized void loadQxRules(String qxzId) {
        if (TextUtils.isBlank(qxzId)) return;
        StatSettings hostParas = null;
        loadedRoles.put(qxzId, qxzId);
        String sql = "select qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx,limitdays,filter from xt_qxz_qx where qxz_id = '" + qxzId + "'";
        sql = sql + "  order by qxz_id,modul_id";
        String[] sqlRet = QueryUtil.query(sql);
        String[] tmpParas = new String[5];
        // Each row holds seven values. The role and module ids form the cache key, and the other
        // five fill one StatSettings. A later row with the same key replaces an earlier one.
        for (int i = 0; i < sqlRet.length / 7; i++) {
            tmpParas[0] = sqlRet[i * 7 + 2];
            tmpParas[1] = sqlRet[i * 7 + 3];
            tmpParas[2] = sqlRet[i * 7 + 4];
            tmpParas[3] = sqlRet[i * 7 + 5];
            tmpParas[4] = sqlRet[i * 7 + 6];
            hostParas = new StatSettings();
            if (tmpParas.length >= 5) {
                hostParas.mode = TextUtils.parseIntSafe(tmpParas[0]); // 访问类型
                hostParas.options = TextUtils.splitTrimmed(tmpParas[1], ","); // 部门或人员
                hostParas.defaultValue = tmpParas[2]; // 1 表示本部门选中下级部门，0表示非
                hostParas.index = TextUtils.parseIntSafe(tmpParas[3]); // 天数
                hostParas.label = tmpParas[4]; // 附加过滤条件
            }
            String tmpStr = sqlRet[i * 7].trim() + sqlRet[i * 7 + 1].trim();
            qxRuleCache.put(tmpStr, hostParas);
        }
    }


}
