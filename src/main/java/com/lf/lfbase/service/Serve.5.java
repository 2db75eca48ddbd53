package com.lf.lfbase.service;

import com.lf.lfbase.bill.SpecialDbScripts;
import com.lf.lfbase.common.MenuBuilder;
import com.lf.lfbase.common.CountConfig;
import com.lf.lfbase.common.CountCache;
import com.lf.lfbase.common.YwzdTemplateCache;
import com.lf.lfbase.common.ViewCacheManager;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.CodeConverter;
import com.lf.lfbase.util.TextUtils;

import javax.servlet.http.HttpServletRequest;

public class Serve {

    public static void creatYwzdTemplate(
        String title,
        String ywbName,
        String billNoCol,
        String billDateCol,
        String filter,
        String ywbCols,
        String menuCols,
        String ywbCols1,String menuCols1,String ywbCols2,String menuCols2,String ywbCols3,String menuCols3,
        String ywbCols4,String menuCols4,String ywbCols5,String menuCols5,String ywbCols6,String menuCols6,String ywbCols7,String menuCols7,
        String ywbCols8,String menuCols8,String ywbCols9,String menuCols9,String ywbCols10,String menuCols10) {
        try {
            // Validate required parameters
            if (TextUtils.isBlank(title)) {
                throw new Exception(" 标题不存在！");
            }

            // Validate business table
            String[] ywbParts = TextUtils.splitTrimmed(ywbName, ",");
            TableDefine ywbTable = TableMetaHelper.getTableInfo(ywbParts[0]);
            if (ywbTable == null) {
                throw new Exception(" 业务表:[" + ywbName + "]不存在！");
            }

            // Validate bill number column
            String billNoColName;
            String[] billNoParts = TextUtils.splitTrimmed(billNoCol, ".");
            if (billNoParts.length > 1) {
                billNoColName = billNoParts[1];
            } else {
                billNoColName = billNoCol;
            }
            if (!ywbTable.hasColumn(billNoColName)) {
                throw new Exception(" 单据号列:[" + billNoCol + "]不存在！");
            }

            // Validate bill date column
            String billDateColName;
            String[] billDateParts = TextUtils.splitTrimmed(billDateCol, ".");
            if (billDateParts.length > 1) {
                billDateColName = billDateParts[1];
            } else {
                billDateColName = billDateCol;
            }
            if (!ywbTable.hasColumn(billDateColName)) {
                throw new Exception(" 单据日期列:[" + billDateCol + "]不存在！");
            }

            // Validate voucher table columns
            TableDefine jzpzTable = TableMetaHelper.getTableInfo("cw_jzpz");
            jzpzTable.checkColumns(menuCols);
            ywbTable.checkColumns(ywbCols);

            // Validate voucher sub-table target columns
            TableDefine jzpzSubTable = TableMetaHelper.getTableInfo("cw_jzpz_sub");
            jzpzSubTable.checkColumns(menuCols1);
            jzpzSubTable.checkColumns(menuCols2);
            jzpzSubTable.checkColumns(menuCols3);
            jzpzSubTable.checkColumns(menuCols4);
            jzpzSubTable.checkColumns(menuCols5);
            jzpzSubTable.checkColumns(menuCols6);
            jzpzSubTable.checkColumns(menuCols7);
            jzpzSubTable.checkColumns(menuCols8);
            jzpzSubTable.checkColumns(menuCols9);
            jzpzSubTable.checkColumns(menuCols10);

            String lineBreak = "\r\n";
            String deleteScript = "";
            String insertScript = "";

            // Template id from the title; keyword from the title and the table title
            CodeConverter converter = new CodeConverter();
            String templateId = converter.convert(title);
            String autoKeyword = templateId + converter.convert(ywbTable.tableTitle);

            // Generate trigger deletion script
            String triggerId = ywbTable.tableName + "_cwjzpz";
            deleteScript += "delete xt_triger_copy where id = '" + triggerId + "' " + lineBreak;

            // Generate trigger insert script
            insertScript += "insert xt_triger_copy (id,source_table,target_table) " +
                "values ('" + triggerId + "','" + ywbTable.tableName + "','" + "cw_jzpz" + "')" + lineBreak;

            // Generate bill template deletion script
            deleteScript += "delete xt_ywzd_template where id = '" + templateId + "' " + lineBreak;
            deleteScript += "delete xt_ywzd_template_sub where fid = '" + templateId + "' " + lineBreak;

            // Generate bill template insert script
            insertScript += "insert xt_ywzd_template " +
                "( id,title,ywb_name,djh_col_name,rq_col_name,filter,source_cols,target_cols,autokeyword)" +
                "values ('" + templateId + "','" + title + "','" + ywbName + "','" + billNoCol + "','" + billDateCol + "','" +
                filter + "','" + ywbCols + "','" + menuCols + "','" + autoKeyword + "')" + lineBreak;

            // Validate and add sub-template entries
            int seq = 0;
            // First entry
            if (!TextUtils.isBlank(ywbCols1) && !TextUtils.isBlank(menuCols1)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols1, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols1, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(0) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(0);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols1 + "','" + menuCols1 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Second entry
            if (!TextUtils.isBlank(ywbCols2) && !TextUtils.isBlank(menuCols2)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols2, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols2, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols2 + "','" + menuCols2 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Third entry
            if (!TextUtils.isBlank(ywbCols3) && !TextUtils.isBlank(menuCols3)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols3, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols3, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols3 + "','" + menuCols3 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Fourth entry
            if (!TextUtils.isBlank(ywbCols4) && !TextUtils.isBlank(menuCols4)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols4, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols4, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols4 + "','" + menuCols4 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Fifth entry
            if (!TextUtils.isBlank(ywbCols5) && !TextUtils.isBlank(menuCols5)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols5, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols5, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols5 + "','" + menuCols5 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Sixth entry
            if (!TextUtils.isBlank(ywbCols6) && !TextUtils.isBlank(menuCols6)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols6, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols6, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols6 + "','" + menuCols6 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Seventh entry
            if (!TextUtils.isBlank(ywbCols7) && !TextUtils.isBlank(menuCols7)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols7, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols7, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols7 + "','" + menuCols7 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Eighth entry
            if (!TextUtils.isBlank(ywbCols8) && !TextUtils.isBlank(menuCols8)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols8, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols8, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols8 + "','" + menuCols8 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Ninth entry
            if (!TextUtils.isBlank(ywbCols9) && !TextUtils.isBlank(menuCols9)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols9, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols9, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols9 + "','" + menuCols9 + "')";
                insertScript += insertSubScript + lineBreak;
                seq++;
            }

            // Tenth entry
            if (!TextUtils.isBlank(ywbCols10) && !TextUtils.isBlank(menuCols10)) {
                String[] sourceColumns = TextUtils.splitTrimmed(ywbCols10, ",");
                String[] targetColumns = TextUtils.splitTrimmed(menuCols10, ",");
                if (sourceColumns.length != targetColumns.length) {
                    throw new Exception(" 业务表制单内容的第 [" + Integer.toString(seq) + "]行来源列数目和目标列的数目不一致！; ");
                }
                String subTemplateId = templateId + Integer.toString(seq);
                String insertSubScript = "insert xt_ywzd_template_sub " +
                    "(id,fid,source_cols,target_cols) " +
                    "values ('" + subTemplateId + "','" + templateId + "','" + ywbCols10 + "','" + menuCols10 + "')";
                insertScript += insertSubScript + lineBreak;
            }

            // Store and execute the SQL scripts
            String scriptName = "业务制单：" + title;
            SpecialDbScripts.deleteScriptByName(scriptName);
            SpecialDbScripts.insertScript(scriptName, scriptName, deleteScript, insertScript);
            SpecialDbScripts.runScriptsByName(scriptName);

            YwzdTemplateCache.rebuildView();
            SpecialDbScripts.runScriptsByName("cwzdmbtz");
            reloadAll();
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }


    public static void saveCreateAddOtherCount(HttpServletRequest request) {

        // Check menu code parameter
        String menuCode = request.getParameter("menu_id");
        MenuBuilder.checkMenuCode(menuCode);

        String countName = request.getParameter("count_name");
        String countTitle = request.getParameter("count_title");
        String menuTitle = request.getParameter("menu_name");

        // Get count configuration from cache and modify
        String countId = request.getParameter("count_id");
        CountConfig countConfig = CountCache.getCount(countId);

        countConfig.countName = countName;
        countConfig.countId = countConfig.countId + "_" + countName;
        countConfig.countTitle = countTitle;

        // Process default target IDs
        countConfig.defaultTargetIds = request.getParameterValues("selecttarget");
        for (int i = 0; countConfig.defaultTargetIds != null && i < countConfig.defaultTargetIds.length; i++) {
            countConfig.defaultTargetIds[i] = countConfig.defaultTargetIds[i].trim() + "_" + countName;
        }

        // Process head group
        if (!TextUtils.isBlank(request.getParameter("selectheadgroup"))) {
            countConfig.defaultHeadGroup = request.getParameter("selectheadgroup").trim() + "_" + countName;
        } else {
            countConfig.defaultHeadGroup = "";
        }

        // Process left groups
        countConfig.defaultLeftGroups = request.getParameterValues("selectleftgroup");
        for (int i = 0; countConfig.defaultLeftGroups != null && i < countConfig.defaultLeftGroups.length; i++) {
            countConfig.defaultLeftGroups[i] = countConfig.defaultLeftGroups[i].trim() + "_" + countName;
        }

        // Process count groups
        for (int i = 0; i < countConfig.countGroups.length; i++) {
            countConfig.countGroups[i].name = countConfig.countGroups[i].name + "_" + countName;
            countConfig.countGroups[i].countId = countConfig.countId;
        }

        // Process count targets
        for (int i = 0; i < countConfig.countTargets.length; i++) {
            countConfig.countTargets[i].name = countConfig.countTargets[i].name + "_" + countName;
            countConfig.countTargets[i].countId = countConfig.countId;
        }

        // Process calc targets
        for (int i = 0; i < countConfig.calcTargets.length; i++) {
            countConfig.calcTargets[i].name = countConfig.calcTargets[i].name + "_" + countName;
            countConfig.calcTargets[i].countId = countConfig.countId;
        }

        // Set ifDefine to 0 for other count
        countConfig.ifDefine = "0";

        // Process limit parameters
        if (!TextUtils.isBlank(request.getParameter("selectlimitTarget"))) {
            countConfig.limitMin = request.getParameter("selectlimitTarget");
        }
        if (!TextUtils.isBlank(request.getParameter("selectlimitSeq"))) {
            countConfig.limitMax = request.getParameter("selectlimitSeq");
        }
        if (TextUtils.isInteger(request.getParameter("limitNum"))) {
            countConfig.limitCount = Integer.parseInt(request.getParameter("limitNum"));
        }

        // Process compare parameters
        if (!TextUtils.isBlank(request.getParameter("selectCompareTarget"))) {
            countConfig.compareFirst = request.getParameter("selectCompareTarget");
        }
        if (TextUtils.isBlank(request.getParameter("compareSfIncreaseNum"))) {
            countConfig.compareSecond = "0";
        } else {
            countConfig.compareSecond = "1";
        }
        if (TextUtils.isBlank(request.getParameter("compareSfIncreasePersent"))) {
            countConfig.compareThird = "0";
        } else {
            countConfig.compareThird = "1";
        }
        if (!TextUtils.isBlank(countConfig.compareFirst) &&
            countConfig.compareSecond.equalsIgnoreCase("0") &&
            countConfig.compareThird.equalsIgnoreCase("0")) {
            countConfig.compareThird = "1";
        }

        // Process gmopt parameters
        for (int i = 0; i < countConfig.countGroups.length; i++) {
            if (countConfig.countGroups[i].type.equalsIgnoreCase("gmopt")) {
                String selectVal = request.getParameter(countConfig.countGroups[i].name);
                if (!TextUtils.isBlank(selectVal)) {
                    countConfig.countGroups[i].value = selectVal;
                }
            }
        }

        // Build limit target string
        countConfig.limitTarget = "";
        if (!TextUtils.isBlank(countConfig.limitMin)) {
            String limitTargetId = countConfig.limitMin + "_" + countName;
            countConfig.limitTarget = limitTargetId + "&" + countConfig.limitMax;
            countConfig.limitTarget += "&" + Integer.toString(countConfig.limitCount);
        }

        // Build compare target string
        countConfig.compareTarget = "";
        if (!TextUtils.isBlank(countConfig.compareFirst)) {
            String compareFirstId = countConfig.compareFirst + "_" + countName;
            countConfig.compareTarget = compareFirstId + "&" + countConfig.compareSecond;
            countConfig.compareTarget += "&" + countConfig.compareThird;
        }

        // Start building SQL script
        String sqlScript = "";
        String lineBreak = "\r\n";

        // Insert menu/module data
        String modulId = countConfig.countId + "_countModul";

        // Delete existing module
        String deleteModulSql = "   delete  from xt_modul where id =  '" + modulId + "'" + lineBreak;
        sqlScript += deleteModulSql;

        // Insert new module
        String insertModulSql = "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,";
        insertModulSql += "display_bill_id,display_bill_type,modul_type,next_modul_id) values(";
        insertModulSql += " '" + modulId + "',";
        insertModulSql += "'" + countTitle + "',";
        insertModulSql += "'',";
        insertModulSql += "'/emadmin/jsp/common/count.jsp',";
        insertModulSql += "'0','',";
        insertModulSql += "'" + countConfig.countId + "',";
        insertModulSql += "'0',";
        insertModulSql += "'5',";
        insertModulSql += "''";
        insertModulSql += ")" + lineBreak;
        sqlScript += insertModulSql;

        // Insert qx_qx settings
        String qxzQxId = countConfig.countId + "_countQxzQx";
        String deleteQxzQxSql = "delete from xt_qxz_qx where id = '" + qxzQxId + "' and qxz_id='admin' " + lineBreak;
        sqlScript += deleteQxzQxSql;
        String insertQxzQxSql = "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + qxzQxId + "','admin','" + modulId + "','4')" + lineBreak;
        sqlScript += insertQxzQxSql;

        // Handle menu item
        String menuTreeId = menuCode;
        String deleteMenuTreeSql = "delete from xt_menu_tree where id = '" + menuTreeId + "'" + lineBreak;
        sqlScript += deleteMenuTreeSql;
        String insertMenuTreeSql = "insert into xt_menu_tree (id,name,modul_id) values('" + menuTreeId + "','" + menuTitle + "','" + modulId + "')" + lineBreak;
        sqlScript += insertMenuTreeSql;

        // Add count configuration SQL
        sqlScript += countConfig.buildSaveScript();

        // Execute SQL scripts
        String[] scripts = TextUtils.splitTrimmed(sqlScript, lineBreak);
        UpdateUtil.executeBatch(scripts);
        ViewCacheManager.refreshAllCaches();

        if (Api.getDebugStatus()) {
            System.out.println("---特殊统计创建----- 开始-----" + lineBreak);
        }
        for (int lineNumber = 0; lineNumber < scripts.length; lineNumber++) {
            if (Api.getDebugStatus()) {
                System.out.println(scripts[lineNumber] + lineBreak);
            }
        }
        if (Api.getDebugStatus()) {
            System.out.println("---特殊统计创建----- 结束-----" + lineBreak);
        }
    }
}
