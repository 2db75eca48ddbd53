package com.lf.lfbase.bill;

import com.lf.lfbase.common.AppConfig;
import com.lf.lfbase.common.BillForm;
import com.lf.lfbase.common.FunctionAccessCache;
import com.lf.lfbase.common.PreferenceUtil;
import com.lf.lfbase.common.PrintTemplateUtil;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableDefine2;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 各模块的jsp目录常量等配置。
 */
public final class ModulConfig {

    private String commonJspPath = "/emadmin/jsp/common/";
    private String idColumn = "id";
    public TableDefine bill;
    public TableDefine subBill;
    private String formHtml = "";
    private String itemHtml = "";
    private String mainHtml = "";
    private String subHtml = "";
    private String scriptHtml = "";
    private String styleHtml = "";
    private String printHtml;

    /**
     * 根据 config.dat 中的模板构建单据打印 HTML。
     */
    @SuppressWarnings("unchecked")
    private String buildPrintHtml() {
        final String br = "\r\n";
        String rootPath = AppConfig.cachedPrimary;
        if (TextUtils.isBlank(rootPath)) {
            rootPath = "D:\\projects\\jdl5\\distribute\\install\\product_template\\webapps\\ROOT\\";
        }
        String configPath = rootPath + "emadmin\\jsp\\print\\config.dat";
        String context = readFileText(configPath);
        HashMap<String, String> map = new HashMap<String, String>();
        // 首先取出代码模板的各项数据
        int indA = context.indexOf("<_template_>");
        int indB = context.indexOf("</_template_>");
        String template = context.substring(indA + 12, indB);
        map.put("template", template.trim());
        indA = context.indexOf("<_title_>");
        indB = context.indexOf("</_title_>");
        String title = context.substring(indA + 9, indB);
        map.put("title", title.trim());
        indA = context.indexOf("<_main_tr_>");
        indB = context.indexOf("</_main_tr_>");
        String mainTr = context.substring(indA + 11, indB);
        map.put("mainTR", mainTr.trim());
        indA = context.indexOf("<_main_left_td_title_>");
        indB = context.indexOf("</_main_left_td_title_>");
        String mainLeftTdTitle = context.substring(indA + 22, indB);
        map.put("mainLeftTdTitle", mainLeftTdTitle.trim());
        indA = context.indexOf("<_main_left_td_value_>");
        indB = context.indexOf("</_main_left_td_value_>");
        String mainLeftTdValue = context.substring(indA + 22, indB);
        map.put("mainLeftTdValue", mainLeftTdValue.trim());
        indA = context.indexOf("<_main_right_td_title_>");
        indB = context.indexOf("</_main_right_td_title_>");
        String mainRightTdTitle = context.substring(indA + 23, indB);
        map.put("mainRightTdTitle", mainRightTdTitle.trim());
        indA = context.indexOf("<_main_right_td_value_>");
        indB = context.indexOf("</_main_right_td_value_>");
        String mainRightTdValue = context.substring(indA + 23, indB);
        map.put("mainRightTdValue", mainRightTdValue.trim());
        indA = context.indexOf("<_main_total_line_td_>");
        indB = context.indexOf("</_main_total_line_td_>");
        String mainTotalLineTd = context.substring(indA + 22, indB);
        map.put("mainTotalLineTd", mainTotalLineTd.trim());
        indA = context.indexOf("<_foot_main_>");
        indB = context.indexOf("</_foot_main_>");
        String footMain = context.substring(indA + 13, indB);
        map.put("footMain", footMain.trim());
        indA = context.indexOf("<_foot_value_>");
        indB = context.indexOf("</_foot_value_>");
        String footValue = context.substring(indA + 14, indB);
        map.put("footValue", footValue.trim());
        indA = context.indexOf("<_sub_td_width_>");
        indB = context.indexOf("</_sub_td_width_>");
        String subTdWidth = context.substring(indA + 16, indB);
        map.put("subTdWidth", subTdWidth.trim());
        indA = context.indexOf("<_sub_td_title_>");
        indB = context.indexOf("</_sub_td_title_>");
        String subTdTitle = context.substring(indA + 16, indB);
        map.put("subTdTitle", subTdTitle.trim());
        indA = context.indexOf("<_sub_td_value_>");
        indB = context.indexOf("</_sub_td_value_>");
        String subTdValue = context.substring(indA + 16, indB);
        map.put("subTdValue", subTdValue.trim());
        indA = context.indexOf("<_sub_tr_title_>");
        indB = context.indexOf("</_sub_tr_title_>");
        String subTrTitle = context.substring(indA + 16, indB);
        map.put("subTrTitle", subTrTitle.trim());
        indA = context.indexOf("<_sub_tr_value_>");
        indB = context.indexOf("</_sub_tr_value_>");
        String subTrValue = context.substring(indA + 16, indB);
        map.put("subTrValue", subTrValue.trim());
        indA = context.indexOf("<_sub_td_sum_>");
        indB = context.indexOf("</_sub_td_sum_>");
        String subTdSum = context.substring(indA + 14, indB);
        map.put("subTdSum", subTdSum.trim());
        indA = context.indexOf("<_sub_tr_sum_>");
        indB = context.indexOf("</_sub_tr_sum_>");
        String subTrSum = context.substring(indA + 14, indB);
        map.put("subTrSum", subTrSum.trim());
        indA = context.indexOf("<_sub_td_hj_title_>");
        indB = context.indexOf("</_sub_td_hj_title_>");
        String subTdHjTitle = context.substring(indA + 19, indB);
        map.put("subTdHjTitle", subTdHjTitle.trim());
        // 获取代码模板的项目结束

        // 获取单据相关变量数据
        HashMap<String,String> model = map;
        ArrayList<TableDefine2> columns = bill.getDefaultFilterColumns();
        String tmpHtml = null; // 临时HTML
        template = (String) model.get("template");
        String noneBoder = "0"; // 打印类型为2时使用边框
        String TableBorder = "";
        String TdborderStyle = "";
        if (bill.printType.equalsIgnoreCase("2")) {
            noneBoder = "1";
            TableBorder = "border-collapse:collapse;border:none;";
            TdborderStyle = "border:solid windowtext 1.0pt;";

        }
        tmpHtml = template.replaceAll("<!--isBorder-->", noneBoder);
        tmpHtml = tmpHtml.replaceAll("<!--borderStyle-->", TableBorder);
        String titleTmp = (String) model.get("title");
        String title2 = titleTmp.replaceAll("<!--title-->", TextUtils.spaceNameEntities(PrintTemplateUtil.encodeEntities(bill.displayName),4));
        tmpHtml = tmpHtml.replaceAll("<!--titleArea-->", title2);
        //
        mainTr = (String)model.get("mainTR");
        String mainLeftTdTitleTmp = (String) model.get("mainLeftTdTitle");
        mainLeftTdTitle = mainLeftTdTitleTmp.replaceAll("<!--TdborderStyle-->",TdborderStyle);
        String mainLeftTdValueTmp = (String) model.get("mainLeftTdValue");
        mainLeftTdValue = mainLeftTdValueTmp.replaceAll("<!--TdborderStyle-->",TdborderStyle);

        String mainRightTdTitleTmp = (String) model.get("mainRightTdTitle");
        mainRightTdTitle = mainRightTdTitleTmp.replaceAll("<!--TdborderStyle-->",TdborderStyle);
        String mainRightTdValueTmp = (String) model.get("mainRightTdValue");
        mainRightTdValue = mainRightTdValueTmp.replaceAll("<!--TdborderStyle-->",TdborderStyle);

        String mainTotalLineTdTmp = (String) model.get("mainTotalLineTd");
        mainTotalLineTd = mainTotalLineTdTmp.replaceAll("<!--TdborderStyle-->",TdborderStyle);

        String lineData = "";
        String tabDiv = mainTr; // 单行HTML
        String rowHtml; // 单行处理中的临时HTML
        int total = 0;// 列数
        for (int moi = 0; moi < columns.size(); moi++) {
            TableDefine2 ev = columns.get(moi);
            TableDefine2 next = null;
            if (moi + 1 < columns.size()) {
                next = columns.get(moi + 1);
            }
            String enname = ev.label;
            enname = PrintTemplateUtil.encodeEntities(enname);
            if (next == null) {
                // 最后一列
                if (!ev.fullLine.equalsIgnoreCase("1")) {
                    if (total % 2 == 0) {
                        // 当前列是左列
                        String tds = mainLeftTdTitle.replaceAll("<!--left_td_title-->", TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                        String tdv = mainLeftTdValue.replaceAll("<!--left_td_value-->", enname);
                        rowHtml = tabDiv.replaceAll("<!--main_left_td_title-->", tds);
                        rowHtml = rowHtml.replaceAll("<!--main_left_td_value-->", tdv);
                        String tdr = mainRightTdTitle.replaceAll(
                                "<!--right_td_title-->", "&nbsp;");
                        String tdrv = mainRightTdValue.replaceAll("\\[<!--right_td_value-->\\]", "&nbsp;");
                        rowHtml = rowHtml.replaceAll(
                                "<!--main_right_td_title-->", tdr);
                        rowHtml = rowHtml.replaceAll("<!--main_right_td_value-->", tdrv);
                        tabDiv = rowHtml;
                        total += 2;
                    } else {
                        // 当前列是右列
                        String tds = mainRightTdTitle.replaceAll("<!--right_td_title-->",TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                        String tdv = mainRightTdValue.replaceAll("<!--right_td_value-->", enname);
                        rowHtml = tabDiv.replaceAll("<!--main_right_td_title-->",tds);
                        rowHtml = rowHtml.replaceAll("<!--main_right_td_value-->", tdv);
                        tabDiv = rowHtml;
                        total++;
                    }
                } else {
                    // 是总行
                    String tdt = mainTotalLineTd.replaceAll("<!--total_td_title-->",TextUtils.spaceNameEntities(enname, 4) + "&#65306;").replaceAll("<!--total_td_value-->", enname);
                    tabDiv = tabDiv.replaceAll("<!--main_total_line_td-->", tdt);
                    total += 2;
                }
            } else {
                // 当前列与下一列都不是总行
                if (!ev.fullLine.equalsIgnoreCase("1") && !next.fullLine.equalsIgnoreCase("1")) {
                    if (total % 2 == 0) {
                        // 当前列是左列
                        String tds = mainLeftTdTitle.replaceAll("<!--left_td_title-->", TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                        String tdv = mainLeftTdValue.replaceAll("<!--left_td_value-->", enname);
                        rowHtml = tabDiv.replaceAll("<!--main_left_td_title-->",tds);
                        rowHtml = rowHtml.replaceAll("<!--main_left_td_value-->", tdv);
                        tabDiv = rowHtml;
                        total++;
                    } else {
                        // 当前列是右列
                        String tds = mainRightTdTitle.replaceAll("<!--right_td_title-->", TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                        String tdv = mainRightTdValue.replaceAll("<!--right_td_value-->", enname);
                        rowHtml = tabDiv.replaceAll("<!--main_right_td_title-->", tds);
                        rowHtml = rowHtml.replaceAll("<!--main_right_td_value-->", tdv);
                        tabDiv = rowHtml;
                        total++;
                    }
                } else {
                    // 不是总行但下一列是总行
                    if (!ev.fullLine.equalsIgnoreCase("1") && next.fullLine.equalsIgnoreCase("1")) {
                        if (total % 2 == 0) {
                            // 当前列是左列
                            String tds = mainLeftTdTitle.replaceAll("<!--left_td_title-->", TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                            String tdv = mainLeftTdValue.replaceAll("<!--left_td_value-->", enname);
                            rowHtml = tabDiv.replaceAll("<!--main_left_td_title-->", tds);
                            rowHtml = rowHtml.replaceAll("<!--main_left_td_value-->", tdv);
                            String tdr = mainRightTdTitle.replaceAll("<!--right_td_title-->", "&nbsp;");
                            String tdrv = mainRightTdValue.replaceAll("\\[<!--right_td_value-->\\]", "&nbsp;");
                            rowHtml = rowHtml.replaceAll("<!--main_right_td_title-->", tdr);
                            rowHtml = rowHtml.replaceAll("<!--main_right_td_value-->", tdrv);
                            tabDiv = rowHtml;
                            total += 2;
                        } else {
                            // 当前列是右列
                            String tds = mainRightTdTitle.replaceAll("<!--right_td_title-->",TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                            String tdv = mainRightTdValue.replaceAll("<!--right_td_value-->", enname);
                            rowHtml = tabDiv.replaceAll("<!--main_right_td_title-->", tds);
                            rowHtml = rowHtml.replaceAll("<!--main_right_td_value-->", tdv);
                            tabDiv = rowHtml;
                            total++;
                        }
                    } else if (ev.fullLine.equalsIgnoreCase("1")) {
                        // 是总行
                        String tdt = mainTotalLineTd.replaceAll("<!--total_td_title-->", TextUtils.spaceNameEntities(enname, 4) + "&#65306;").replaceAll("<!--total_td_value-->", enname);
                        tabDiv = tabDiv.replaceAll("<!--main_total_line_td-->", tdt);
                        total += 2;
                    }
                }
            }
            // 判断是否应该换行
            if (total % 2 == 0) {
                lineData = lineData + tabDiv + br;
                tabDiv = mainTr;
            }
        }
        //表头填写数据
        tmpHtml = tmpHtml.replaceAll("<!--mainArea-->", lineData);

        /**
         * 处理子表
         */
        BillForm form = FunctionAccessCache.getPage(bill.tableName + "_printBill");
        if (form.subAreas.length > 0) {
            String subArea = ""; // 子区域HTML
            model.get("subTdWidth");
            subTdTitle = (String) model.get("subTdTitle");
            subTdValue = (String) model.get("subTdValue");
            subTrTitle = (String) model.get("subTrTitle");
            subTrValue = (String) model.get("subTrValue");
            String subSumTr = (String)model.get("subTrSum");
            String subSumTd = (String)model.get("subTdSum");
            String subHjTitle = (String)model.get("subTdHjTitle");
            TableDefine infor = TableMetaHelper.getTableInfo(form.subAreas[0].auditFlag);
            ArrayList<TableDefine2> multitCols = infor.getDefaultFilterColumns();
            String sub_title = "";
            String sub_value = "";
            String sub_td_sum = "";
            boolean isSum = false;//是否有合计列

            String sub_col_width = PreferenceUtil.getPreferenceValue("sub_print_template_col_width");
            String subAreaName_dx = PrintTemplateUtil.getUppercaseSumColumn(infor.tableName);

            sub_title = subTdTitle.replaceAll("<!--sub_title-->", PrintTemplateUtil.encodeEntities("行号"));
            sub_title = sub_title.replace("<!--sub_td_width-->", "width:1%;") + br;

            sub_value = subTdValue.replaceAll("<!--sub_value-->", PrintTemplateUtil.encodeEntities("行号"));
            sub_value = sub_value.replaceAll("<!--is_nowrap-->", "nowrap") + br;

            // 合计行以“合计”标题开头
            sub_td_sum = subHjTitle.replace("<!--sub_sum_hj_title-->", PrintTemplateUtil.encodeEntities("合计"));
            sub_td_sum = sub_td_sum.replaceAll("<!--upper_col_span-->", "") + br;

            int capitalIndex = 0;

            for (int j = 0; j < multitCols.size(); j++) {
                TableDefine2 ei = multitCols.get(j);
                TableDefine2 nextitem = null;
                if (j < multitCols.size() - 1) {
                    nextitem = multitCols.get(j + 1);
                }
                String showName = ei.label;
                String areaName = ei.label;
                if (form.mainArea.copyColumn(ei.label) != null) {
                    areaName = infor.displayName + areaName;  //主子表同名时加子表名前缀
                }
                String sub_title_td = PrintTemplateUtil.encodeEntities(showName);
                String sub_value_td = PrintTemplateUtil.encodeEntities(areaName);

                sub_title += subTdTitle.replaceAll("<!--sub_title-->", sub_title_td);
                sub_title += br;

                if (ei.dataType.equalsIgnoreCase("2") || ei.dataType.equalsIgnoreCase("6")) {//类型为2或6时右对齐
                    sub_value += subTdValue.replaceAll("<!--sub_value-->", sub_value_td).replaceAll("3DMsoNormal", "3DMsoNormal  align=3Dright style=3D'text-align:right'").replaceAll("<!--is_nowrap-->", "nowrap");
                } else {
                    sub_value += subTdValue.replaceAll("<!--sub_value-->", sub_value_td).replaceAll("<!--is_nowrap-->", "");
                }
                sub_value += br;

                //最后一列不设宽度
                if (j == multitCols.size() - 1) {
                    sub_title = sub_title.replaceAll("<!--sub_td_width-->", "");
                } else {
                    String width = "1%"; //默认每列占比1%
                    String showwidth = TextUtils.lookupKeyValue(sub_col_width, ei.fieldName);
                    if (!TextUtils.isBlank(showwidth)) {
                        width = showwidth;
                    }
                    sub_title = sub_title.replaceAll("<!--sub_td_width-->", "width:" + width + ";");
                }

                if (ei.sumFlag.equalsIgnoreCase("1")) {  //需要合计
                    isSum = true;
                    sub_td_sum += subSumTd.replaceAll("<!--sub_sum-->", "[" + sub_value_td + "(" + PrintTemplateUtil.encodeEntities("合计") + ")]").replaceAll("<!--upper_col_span-->", "");
                } else {//如果没设置合计在有大写列并且第一个设置大写合计则前面列显示大写合计
                    if (!TextUtils.isBlank(subAreaName_dx)) {
                        if (isSum == false) {
                            capitalIndex++;
                            if (nextitem != null && nextitem.sumFlag.equalsIgnoreCase("1")) {  //需要合计
                                sub_td_sum += subSumTd.replaceAll("<!--sub_sum-->", PrintTemplateUtil.encodeEntities(form.subAreas[0].uniqueTableName(subAreaName_dx).caption) + "(" + PrintTemplateUtil.encodeEntities("大写") + ")&#65306;[" + PrintTemplateUtil.encodeEntities(form.subAreas[0].uniqueTableName(subAreaName_dx).caption) + "(" + PrintTemplateUtil.encodeEntities("大写合计") + ")]").replaceAll("<!--upper_col_span-->", "colspan=3D" + capitalIndex).replaceAll("right", "left");
                            }
                        } else {
                            sub_td_sum += subSumTd.replaceAll("<!--sub_sum-->", "&nbsp;").replaceAll("<!--upper_col_span-->", "");
                        }
                    } else {
                        sub_td_sum += subSumTd.replaceAll("<!--sub_sum-->", "&nbsp;").replaceAll("<!--upper_col_span-->", "");
                    }
                }
            }
            subArea = "";
            subArea += subTrTitle.replaceAll("<!--sub_td_title-->", sub_title);
            subArea += br;
            subArea += subTrValue.replaceAll("<!--sub_td_value-->", sub_value);
            subArea += br;
            if (isSum) {
                subArea += subSumTr.replaceAll("<!--sub_td_sum-->", sub_td_sum);
                subArea += br;
            } else {
                subArea += subSumTr.replaceAll("<!--sub_td_sum-->", "");
                subArea += br;
            }
            tmpHtml = tmpHtml.replaceAll("<!--subArea-->", subArea);
        }
        /*创建签字行*/
        String sj = "," + bill.footers + ",";
        if (!bill.businessFlag.equalsIgnoreCase("1")) {
            sj = sj.replaceAll(",ywy_mc,", ",");
            sj = sj.replaceAll(",ywy_id,", ",");
            sj = sj.replaceAll(",ywbm_mc,", ",");
            sj = sj.replaceAll(",ywbm_id,", ",");
        }
        if (!bill.recordFlag.equalsIgnoreCase("1")) {
            sj = sj.replaceAll(",lrr,", ",");
            sj = sj.replaceAll(",lrrq,", ",");
            sj = sj.replaceAll(",lrsj,", ",");
            sj = sj.replaceAll(",lrbm,", ",");
        }
        if (!bill.modifyFlag.equalsIgnoreCase("1")) {
            sj = sj.replaceAll(",xgr,", ",");
            sj = sj.replaceAll(",xgrq,", ",");
            sj = sj.replaceAll(",xgsj,", ",");
            sj = sj.replaceAll(",xgbm,", ",");
        }
        if (!bill.auditFlag.equalsIgnoreCase("1")) {
            sj = sj.replaceAll(",shr,", ",");
            sj = sj.replaceAll(",shrq,", ",");
        }
        if (sj.startsWith(",")) {
            sj = sj.substring(1);
        }
        if (sj.endsWith(",")) {
            sj = sj.substring(0, sj.length() - 1);
        }

        //把字符串转成数组，并构建签字栏
        String footers = sj;
        if (!TextUtils.isBlank(footers)) {
            String footMain2 = (String) model.get("footMain");
            String footValue2 = (String) model.get("footValue");
            String fotTemp = "";
            String[] ss = footers.split(",");
            for (int i = 0; i < ss.length; i++) {
                String ftor = ss[i];
                String footerName = form.mainArea.uniqueTableName(ftor).caption;
                footerName = PrintTemplateUtil.encodeEntities(footerName);
                fotTemp += footValue2.replaceAll("<!--foot_td_title-->", TextUtils.spaceNameEntities(footerName, 4) + "&#65306;").replaceAll("<!--foot_td_value-->", footerName);
                fotTemp += br;
            }
            footMain2 = footMain2.replaceAll("<!--foot_value-->", fotTemp);
            tmpHtml = tmpHtml.replaceAll("<!--footArea-->", footMain2);
        }


        //替换可用项目部分
        tmpHtml = tmpHtml.replaceAll("<!--replace_items-->", form.buildFieldHelp(true));

        return tmpHtml;
    }

}
