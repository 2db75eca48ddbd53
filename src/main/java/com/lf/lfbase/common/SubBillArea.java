/*
 * Holds the configuration of one detail table under a bill and turns it into SQL, edit-page HTML
 * with generated JavaScript, and printable row markup. fillFrom or copy sets up the area, and
 * setRowValues or buildRows loads the flat rowValues array, in which every items.length entries
 * form one row. renderHtml then calls renderScript, which in turn calls buildCountScript and
 * buildPopupScript. The generated scripts find fields by names built as
 * _subarea_<areaId>_<itemName>_<rowIndex> and track rows through a hidden
 * _subarea_<areaId>_maxcount field. Several render steps change state in place, such as item
 * values, isReadonly and, in buildRows, the items array itself.
 */
package com.lf.lfbase.common;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.CodeConverter;
import com.lf.lfbase.util.NumberFormatUtil;
import com.lf.lfbase.util.TextUtils;

/**
 * 子单据区定义对象。
 * <p>
 * 描述主单据下的一个明细表区域，包含列定义（{@link BillAreaItem}）、
 * 数据行、按钮配置等，负责子单据 HTML 及相关辅助脚本的生成。
 * </p>
 */
public final class SubBillArea {
    /** 子单据区唯一标识。 */
    public String id;
    /** 所属单据 ID。 */
    public String billId;
    /** 当前子单据区编码。 */
    public String areaId;
    /** 子单据区显示名称。 */
    public String areaName;
    /** 子单据区类型。 */
    private String areaType;
    /** 存放子表数据的表名。 */
    public String tableName;
    /** 主键列。 */
    public String pkColumnName;
    /** 外键列。 */
    public String fkColumnName;
    /** 其他扩展属性（输出到表格标签上）。 */
    private String otherProperty;
    /** zj 列名列表。 */
    private String[] zjColumnNames;
    /** 排序字段。 */
    public String orderBy;
    /** “新增”按钮的文本或图片。 */
    private String addButtonText;
    /** “删除”按钮的文本或图片。 */
    private String deleteButtonText;
    /** 是否显示条码输入框。 */
    private String showBarcode;
    /** 配置的列定义集合。 */
    public BillAreaItem[] items;
    /** 当前加载的数据行。 */
    private String[] rowValues;
    /** 可见列数量缓存，避免重复计算。 */
    private int visibleColumnCache = -1;

    /** 模板 ID。 */
    public String templateId;

    /** 主表记录引用。 */
    public MainRecordKey billTemplate;

    /** 操作编码。 */
    public String operationCode;
    /** 操作 ID。 */
    public String operationId;
    /** 主表表名。 */
    public String popSize;
    /** 唯一性检查的条件（保存时拼装）。 */
    public String uniqueCondition;

    /**
     * 生成删除并重新插入子单据区定义的 SQL 脚本。
     *
     * @return 构建的 SQL
     */
    public final String buildSaveSql() {
        String sql = "";
        // Builds a script of CRLF-separated statements. The delete removes any stored area row
        // with this id so that the insert after it re-creates the row with the current field
        // values. Each item then appends its own statements from buildInsertSql. Every value is
        // placed between single quotes exactly as it is held in the field.
        sql = sql + "delete xt_bill_area where id = '" + id + "'\r\n";
        // The insert writes the first eleven fields that fillFrom reads, in the same order, with
        // zjColumnNames joined by commas through TextUtils.joinWithSeparator. The two button texts
        // and the barcode flag are not part of this statement.
        sql = sql + "insert into xt_bill_area "
                + "(id                      ,"
                + "bill_id                 ," + "area_id                 ,"
                + "area_name               ," + "area_type               ,"
                + "table_name              ," + "pk_table_col_name       ,"
                + "fk_table_col_name       ," + "other_property          ,"
                + "zj_table_col_names      ," + "order_by      )" + "values("
                + "'" + id + "'," + "'" + billId + "'," + "'" + areaId + "',"
                + "'" + areaName + "'," + "'" + areaType + "'," + "'"
                + tableName + "'," + "'" + pkColumnName + "'," + "'"
                + fkColumnName + "'," + "'" + otherProperty + "'," + "'"
                + TextUtils.joinWithSeparator(zjColumnNames, ",") + "'," + "'" + orderBy + "'"
                + ")\r\n";
        // The items != null guard lets an area with no column definitions still produce the delete
        // and insert for the area row itself.
        for (int i = 0; items != null && i < items.length; i++) {
            sql = sql + items[i].buildInsertSql();
        }
        return sql;
    }

    /**
     * 复制当前配置。
     *
     * @return 新的 SubBillArea 副本
     */
    public final SubBillArea copy() {
        // Builds a new area by assigning each field. Items and their popCtrls are rebuilt element
        // by element, so the copy can change item fields without touching this area's items.
        SubBillArea sb = new SubBillArea();
        sb.id = id;
        sb.billId = billId;
        sb.areaId = areaId;
        sb.areaName = areaName;
        sb.areaType = areaType;
        sb.tableName = tableName;
        sb.pkColumnName = pkColumnName;
        sb.fkColumnName = fkColumnName;
        sb.otherProperty = otherProperty;
        // zjColumnNames is assigned, not cloned, so both areas refer to the same array.
        sb.zjColumnNames = zjColumnNames;
        sb.orderBy = orderBy;
        sb.addButtonText = addButtonText;
        sb.deleteButtonText = deleteButtonText;
        sb.showBarcode = showBarcode;
        // items must be non-null here. An area with no columns needs an empty array, because
        // reading length on null throws NullPointerException.
        sb.items = new BillAreaItem[this.items.length];
        for (int i = 0; i < this.items.length; i++) {
            sb.items[i] = new BillAreaItem();

            sb.items[i].itemId = this.items[i].itemId;
            sb.items[i].itemNoSourceId = this.items[i].itemNoSourceId;
            sb.items[i].tableColName = this.items[i].tableColName;
            sb.items[i].areaId = this.items[i].areaId;
            sb.items[i].itemName = this.items[i].itemName;
            sb.items[i].itemTitle = this.items[i].itemTitle;
            sb.items[i].itemType = this.items[i].itemType;
            sb.items[i].otherProperty = this.items[i].otherProperty;
            sb.items[i].isHidden = this.items[i].isHidden;
            sb.items[i].isReadonly = this.items[i].isReadonly;
            sb.items[i].isRequired = this.items[i].isRequired;
            sb.items[i].sumFlag = this.items[i].sumFlag;
            sb.items[i].dataType = this.items[i].dataType;
            sb.items[i].defaultValue = this.items[i].defaultValue;
            sb.items[i].optionSourceId = this.items[i].optionSourceId;
            sb.items[i].popupSourceId = this.items[i].popupSourceId;
            sb.items[i].optionFilter = this.items[i].optionFilter;
            sb.items[i].extraSetting = this.items[i].extraSetting;
            sb.items[i].popupValueItemIds = this.items[i].popupValueItemIds;
            sb.items[i].popupValueIndexs = this.items[i].popupValueIndexs;
            sb.items[i].countRelatedItemIds = this.items[i].countRelatedItemIds;
            sb.items[i].formula = this.items[i].formula;
            sb.items[i].value = this.items[i].value;
            sb.items[i].popupTextField = this.items[i].popupTextField;
            sb.items[i].popupKeyField = this.items[i].popupKeyField;
            sb.items[i].rowCount = this.items[i].rowCount;
            sb.items[i].colLine = this.items[i].colLine;
            sb.items[i].params = this.items[i].params;
            sb.items[i].auditEditable = this.items[i].auditEditable;
            sb.items[i].uniqueFlag = this.items[i].uniqueFlag;
            sb.items[i].rowIndex = this.items[i].rowIndex;
            sb.items[i].extraAttributes = this.items[i].extraAttributes;
            sb.items[i].functionScripts = this.items[i].functionScripts;
            sb.items[i].callbackScripts = this.items[i].callbackScripts;
            sb.items[i].defaultValueFunction = this.items[i].defaultValueFunction;
            sb.items[i].buttonImage = this.items[i].buttonImage;
            sb.items[i].itemPopupCtrlChkItemName = this.items[i].itemPopupCtrlChkItemName;
            sb.items[i].formatSourceId = this.items[i].formatSourceId;

            sb.items[i].numberingOrgId = this.items[i].numberingOrgId;
            sb.items[i].numberingMonitorField = this.items[i].numberingMonitorField;
            sb.items[i].popupInputType = this.items[i].popupInputType;
            sb.items[i].decimalPlaces = this.items[i].decimalPlaces;
            sb.items[i].sumType = this.items[i].sumType;
            sb.items[i].sumTargetColumn = this.items[i].sumTargetColumn;
            sb.items[i].relateSelCtlItem = this.items[i].relateSelCtlItem;
            sb.items[i].relateSelCtlTableCol = this.items[i].relateSelCtlTableCol;
            sb.items[i].itemLevelSourceId = this.items[i].itemLevelSourceId;
            sb.items[i].allowShenheModify = this.items[i].allowShenheModify;

            // popCtrls is rebuilt only when the source array is non-empty. A null or empty source
            // leaves the copied item's popCtrls at whatever a new BillAreaItem starts with.
            if (this.items[i].popCtrls != null && this.items[i].popCtrls.length > 0) {
                sb.items[i].popCtrls = new AreaItemPopCtrl[this.items[i].popCtrls.length];
                for (int j = 0; j < this.items[i].popCtrls.length; j++) {
                    sb.items[i].popCtrls[j] = new AreaItemPopCtrl();

                    sb.items[i].popCtrls[j].popCtrlId = this.items[i].popCtrls[j].popCtrlId;
                    sb.items[i].popCtrls[j].billAreaItemId = this.items[i].popCtrls[j].billAreaItemId;
                    sb.items[i].popCtrls[j].popCtrlFromAreaType = this.items[i].popCtrls[j].popCtrlFromAreaType;
                    sb.items[i].popCtrls[j].sourceField = this.items[i].popCtrls[j].sourceField;
                    sb.items[i].popCtrls[j].filterColumn = this.items[i].popCtrls[j].filterColumn;
                }
            }

            // Points the copied item back at the new area instead of this one, so code that
            // follows item.table from the copy reaches the copy.
            sb.items[i].table = sb;

        }
        // rowValues is shared with the source array, not copied. The cached visible column count
        // is carried over, so the copy does not recount it.
        sb.rowValues = this.rowValues;
        sb.visibleColumnCache = this.visibleColumnCache;

        // popSize and templateId are carried over, but operationCode, operationId and
        // uniqueCondition are not, so they start as null in the copy. billTemplate is copied
        // through its own copy method only when it is present.
        sb.popSize = this.popSize;

        sb.templateId = this.templateId;
        if (billTemplate != null) sb.billTemplate = billTemplate.copy();

        return sb;
    }

    /**
     * 拼接所有列定义的代码。
     *
     * @return 以逗号分隔的列代码
     */
    public final String selectFields() {
        // 返回所有项目的代码，用逗号隔开
        String codes = "";
        // Appends each column name followed by a comma, and the blank check then strips the last
        // comma. With no items the string stays empty and is returned as is. Example: columns sl
        // and dj give sl,dj.
        for (int i = 0; i < this.items.length; i++) {
            codes = codes + this.items[i].tableColName + ",";
        }
        if (!TextUtils.isBlank(codes)) {
            codes = codes.substring(0, codes.length() - 1);
        }
        return codes;
    }

    /**
     * 解析配置数据填充属性。
     *
     * @param s 由配置表返回的字符串数组
     */
    public final void fillFrom(String[] s) {
        // Reads the configuration row by position, so s must hold at least fourteen entries in
        // this order: id, bill id, area code, name, type, table, key column, foreign key column,
        // other property, zj columns, order by, add text, delete text and barcode flag. _i
        // advances once per entry.
        int _i = 0;

        id = s[_i++].trim();
        billId = s[_i++].trim();
        areaId = s[_i++].trim();
        areaName = s[_i++].trim();
        areaType = s[_i++].trim();
        tableName = s[_i++].trim();
        pkColumnName = s[_i++].trim();
        fkColumnName = s[_i++].trim();
        otherProperty = s[_i++].trim();
        // The zj entry is split on commas only when it is non-blank; _i has already moved past it,
        // hence s[_i - 1]. When the entry is blank, zjColumnNames keeps its previous value, which
        // is null on a fresh instance.
        if (!TextUtils.isBlank(s[_i++])) zjColumnNames = TextUtils.splitTrimmed(s[_i - 1], ",");
        orderBy = s[_i++].trim();
        addButtonText = s[_i++].trim();
        deleteButtonText = s[_i++].trim();
        showBarcode = s[_i++].trim();

        boolean isVip = !"advance".equalsIgnoreCase("simple");
        if (!isVip) showBarcode = "0";

        // Blank button texts fall back to the default captions, so renderHtml can call indexOf on
        // them without a null check.
        if (TextUtils.isBlank(addButtonText)) {
            addButtonText = "增行";
        }

        if (TextUtils.isBlank(deleteButtonText)) {
            deleteButtonText = "删行";
        }
    }

    /**
     * 若列属于 zj 列，则返回转换后的值（前置逗号）。
     *
     * @param colName 列英文名
     * @param value   待填充的值
     * @return 额外的辅助字段内容
     */
    public final String buildSelectedValue(String colName, String value) {
        // 返回指定名称的列要显示的值。
        boolean isZjColumn = false;

        // Column names are compared without regard to case, and the first match ends the scan. A
        // null or empty zjColumnNames means no column matches, and the method returns an empty
        // string.
        if (zjColumnNames != null && zjColumnNames.length > 0) {
            for (int i = 0; i < zjColumnNames.length; i++) {
                if (zjColumnNames[i].equalsIgnoreCase(colName)) {
                    isZjColumn = true;
                    break;
                }
            }
        }

        // A matched value goes through CodeConverter.convert and is cut to
        // AppConfig.maxColumnWidth characters. The leading comma lets callers such as
        // buildPopupValueScript join results one after another. Example: with zj columns {name}, a
        // call for NAME whose converted value is abc returns ,abc; a call for any other column
        // adds nothing.
        if (isZjColumn) {
            CodeConverter code = new CodeConverter();
            value = code.convert(value);

            // 超出最大长度的值截断
            if (value.length() > AppConfig.maxColumnWidth) value = value.substring(0, AppConfig.maxColumnWidth);
            return "," + value;
        } else {
            return "";
        }
    }

    /**
     * 渲染子单据 HTML（含脚本）。
     *
     * @param row   数据行
     * @param flag  操作标志
     * @param table 请求对象
     * @return 完整的 HTML 字符串
     */
    @SneakyThrows
    public final String renderHtml(String[] row, String flag, HttpServletRequest table) {
        // Builds the button bar, a table holding only the header row, and all scripts for editing.
        // Stored data rows are not written as table rows here; the scripts from renderScript add
        // them in the browser, one _addRow call per stored row.
        int i;
        String html = "";
        html += "\r\n       <table class='x_bill_sub_table_button'  cellpadding='0' cellspacing='0' >";
        html += "\r\n            <tr>";
        html += "\r\n                <td class='x_bill_sub_table_button_td' >";
        html += "\r\n                   <div class='x_bill_sub_table_button_td_div'>";
        // A batch-add button appears only when the first column with a popup source has a popup
        // config whose bachPopTitle is non-empty. Its onclick calls the _bach_add_row function
        // that buildPopupScript emits under the same condition. The config is loaded again for
        // each later check in this method.
        if (this.getFirstPopupItem() != null) {
            PopupConfig poptemp = new PopupConfig();
            poptemp.load(this.getFirstPopupItem().popupSourceId);

            if (!poptemp.bachPopTitle.equalsIgnoreCase("")) {
                html +=
                        " <div class='x_bill_sub_table_button_div'  onclick='_subarea_"
                                + this.areaId
                                + "_bach_add_row();' name='bach_add' id='bach_add'>"
                                + ToolbarButton.buildTableButton(poptemp.bachPopTitle) + "</div>";
            }
        }
        // A caption whose first dot comes after the first character is treated as an image file
        // name and rendered as an img button. Otherwise it is text passed to
        // ToolbarButton.buildTableButton. Example: add.gif gives an image and 增行 gives a text
        // button; a caption starting with a dot counts as text.
        if (this.addButtonText.indexOf(".") > 0) {
            html +=
                    "<img name='add' src='/emadmin/images/c2/button/"
                            + this.addButtonText
                            + "' onmouseover=\"this.style.cursor='hand'\" onclick='_subarea_"
                            + areaId + "_add_new_row()'/>&nbsp;&nbsp;";
        } else {
            html +=
                    " <div class='x_bill_sub_table_button_div' onclick='_subarea_" + areaId
                            + "_add_new_row();' name='add' id='add'>"
                            + ToolbarButton.buildTableButton(this.addButtonText) + "</div>";
        }

        // The delete caption follows the same dot rule as the add caption, and its onclick calls
        // the generated _subarea_<areaId>_delete_row function.
        if (this.deleteButtonText.indexOf(".") > 0) {
            html +=
                    "<img name='delete' src='/emadmin/images/c2/button/"
                            + this.deleteButtonText
                            + "' onmouseover=\"this.style.cursor='hand'\"  onclick='_subarea_"
                            + areaId + "_delete_row();'>";
        } else {
            html +=
                    " <div class='x_bill_sub_table_button_div'  onclick='_subarea_" + areaId
                            + "_delete_row();' name='delete' id='delete'>"
                            + ToolbarButton.buildTableButton(this.deleteButtonText) + "</div>";
        }
        // gotobills collects one doAddBill_<modulId> JavaScript function for each add-bill button.
        // It is written at the end of the barcode script block, after the barcode functions.
        String gotobills = "";
        if (this.getFirstPopupItem() != null) {
            PopupConfig poptemp = new PopupConfig();
            poptemp.load(this.getFirstPopupItem().popupSourceId);
            // addBillModulId, buttonTitle and retItemName are parallel comma lists in which the
            // i-th module id, caption and returned item name belong together, so lists of
            // different lengths raise an exception. @SneakyThrows lets that checked exception
            // leave the method without a throws clause.
            if (!poptemp.addBillModulId.equals("")) {
                // Example: ids a,b with captions X,Y and returned names n1,n2 give two buttons: a
                // with caption X returning n1, and b with caption Y returning n2. Captions X,Y,Z
                // with those ids would throw.
                String ids[] = poptemp.addBillModulId.split(",");
                String buttonText[] = poptemp.buttonTitle.split(",");
                String orderNos[] = poptemp.retItemName.split(",");
                if (ids.length != buttonText.length
                        || ids.length != orderNos.length
                        || buttonText.length != orderNos.length) {
                    throw new Exception("弹出窗口上的新增按钮定义不正确！");
                }
                for (i = 0; i < ids.length; i++) {
                    // A button and a function are generated only for modules that
                    // PermissionChecker.canAccessModule allows for this request. A module it
                    // rejects leaves no trace in the output.
                    if (PermissionChecker.canAccessModule(table, ids[i])) {
                        ModulRecord m = ModulRegistry.getModul(ids[i]);
                        html +=
                                " <div  class='x_bill_sub_table_button_div' onClick=\"doAddBill_"
                                        + m.modulId
                                        + "();\">"
                                        + ToolbarButton.buildTableButton(buttonText[i])
                                        + "</div>";

                        // The generated function opens a modal dialog for the module with its
                        // returnAddress and the returned item name as query parameters.
                        // mySubDialog receives the dialog's values, and only a true result
                        // continues to the success path.
                        gotobills += "function doAddBill_" + m.modulId + "() { \r\n";
                        gotobills += " \tvar  mySubDialog=new Array(1) ; \r\n";
                        gotobills +=
                                " \tresult=showModalDialog('/emadmin/shared/popwindow_addbill.jsp?add_bill_modul_id="
                                        + m.modulId
                                        + "&linkaddr="
                                        + m.returnAddress
                                        + "&back_item_value="
                                        + orderNos[i]
                                        + "',";
                        gotobills +=
                                " mySubDialog,\"resizable:Yes;status:no;dialogHeight:"
                                        + poptemp.addBillHeight
                                        + ";dialogWidth:"
                                        + poptemp.addBillWidth
                                        + ";\"); \r\n";

                        gotobills += " \tif (result!=true) { \r\n";
                        gotobills += " \t\treturn; \r\n";
                        gotobills += " \t} else { \r\n";
                        gotobills += " \t\talert('保存成功！'); \r\n";

                        // After a successful save, the first dialog value is passed to
                        // _getProductInfo together with the ck field's value when the page has
                        // one. Otherwise, if the page has a ch_id field, an empty string is passed
                        // instead.
                        gotobills += " \t   if(form1.all(\"ck\")!=null)\r\n";
                        gotobills +=
                                " \t   \t\t_getProductInfo(mySubDialog[0],form1.all(\"ck\").value);\r\n";
                        gotobills += " \t   else{\r\n";
                        gotobills += " \t   \t\tif(form1.all(\"ch_id\")!=null)\r\n";
                        gotobills += " \t   \t\t\t_getProductInfo(mySubDialog[0],'');\r\n";
                        gotobills += " \t\t\t}\r\n";

                        gotobills += " \t}  \r\n";
                        gotobills += " }\r\n";
                    }
                }
            }
        }
        // The _sys_txm input is written in both branches, as visible text when showBarcode is 1
        // and as a hidden field otherwise. The generated barcode scripts look it up by name and
        // check its type before focusing it.
        if (this.showBarcode.equals("1")) {
            html +=
                    "&nbsp;&nbsp;&nbsp&nbsp<span class=\"x_bill_sub_table_title_tm\">条码：<input type=text name='_sys_txm' value='' class=\"x_bill_sub_table_input_tm\"></span>";
        } else {
            html +=
                    "&nbsp;&nbsp;&nbsp&nbsp<span class=\"x_bill_sub_table_title_tm\"><input type=hidden readonly name='_sys_txm' value='' class=\"x_bill_sub_table_input_tm\"></span>";
        }
        // The hidden maxcount field starts at 0. The add-row function reads it with parseInt, uses
        // the value as the index suffix of the new row's field names, and returns it.
        html +=
                "</div><input type=hidden readonly name=_subarea_"
                        + this.areaId
                        + "_maxcount value=\"0\">";
        html += "\r\n                </td>";
        html += "\r\n            </tr>";
        html += "\r\n       </table>";

        // The table after this div gets otherProperty unchanged in its tag. Its id and name are
        // _subarea_<areaId>, which every generated script uses to find it, and it holds only the
        // header row at this point.
        html += "\r\n   <div id=\"_sub_bill_area_div\" class='x_bill_sub_area_div'> ";
        // 加入子表的字段
        html +=
                "\r\n       <table " + otherProperty + " id='_subarea_" + this.areaId + "' name='_subarea_" + this.areaId + "'  class='x_bill_sub_bill_table'  cellpadding='0' cellspacing='0' >";
        html +=
                "\r\n            <tr id='_subarea_"
                        + areaId
                        + "_0' class='x_bill_sub_bill_table_header_tr'>";
        html +=
                "\r\n                <td nowrap align=center  class='x_bill_sub_bill_table_header_td_hh'>&nbsp;&nbsp;行 号&nbsp;&nbsp;</td>";
        // Header cells follow the same visibility rule as getVisibleColumnCount: items with
        // isHidden 1 or item type 070 get no column. This keeps the header cells aligned with the
        // row_html entries the scripts build.
        for (i = 0; i < this.items.length; i++) {
            // 用户自定义的区域
            if (!items[i].isHidden.equalsIgnoreCase("1")
                    && !(items[i].itemType.equalsIgnoreCase("070"))) {
                html +=
                        "\r\n                <td nowrap align=center   class='x_bill_sub_bill_table_header_td'>"
                                + items[i].itemTitle + "" + items[i].renderCheckSpan(false) + "</td>";
            }
        }

        html += "\r\n            </tr>";
        // The renderScript output, with its add, delete, sum and popup functions, is placed inside
        // the area div ahead of the barcode block, whose _putResultValues calls the add-row
        // function defined there.
        html += "\r\n       </table>";
        // 加入脚本
        html += "\r\n" + renderScript(null, flag, table);
        html += "\r\n </div>";
        // canPcSubToMain is true only when the first popup column has at least one popCtrl. The
        // barcode scripts then read the field named by popCtrls[0].sourceField and use its value
        // as the second argument and as a request parameter.
        boolean canPcSubToMain = true;
        if (this.getFirstPopupItem() != null) {
            if (this.getFirstPopupItem().popCtrls == null
                    || this.getFirstPopupItem().popCtrls.length <= 0) {
                canPcSubToMain = false;
            }
        } else {
            canPcSubToMain = false;
        }
        // 加入条码输入的事件脚本
        html += "\r\n<SCRIPT LANGUAGE='JavaScript'>";

        // The barcode functions get their own script block after the area div, wrapped in an HTML
        // comment marker like the other generated blocks.
        html += "\r\n    <!--\r\n";

        // _doTxmInput handles a barcode entry. _verifyTMInput returns true only on the Enter key
        // (keyCode 13) and, when canPcSubToMain holds, only once the source field has a value;
        // otherwise it alerts and moves focus to that field.
        html += "\r\n       \t\t\tfunction _doTxmInput()                                                                                                                                  ";
        html += "\r\n       \t\t\t{                                                                                                                                                       ";
        html += "\r\n       \t\t\t\tif( _verifyTMInput( form1.all(\"_sys_txm\").value ) )                                                                                               ";
        html += "\r\n       \t\t\t\t{                                                                                                                                                   ";
        if (canPcSubToMain) {
            html += "\r\n       \t\t\t\t\t_getProductInfo(form1.all(\"_sys_txm\").value,form1.all(\""
                    + this.getFirstPopupItem().popCtrls[0].sourceField
                    + "\").value);                                                                                                 ";
        } else {
            html += "\r\n       \t\t\t\t\t_getProductInfo(form1.all(\"_sys_txm\").value,'');                                                                                                 ";
        }

        html += "\r\n       \t\t\t\t}                                                                                                                                                   ";
        html += "\r\n       \t\t\t}                                                                                                                                                       ";
        html += "\r\n                                                                                                                                                                           ";

        html += "\r\n       \t\t\tfunction _verifyTMInput(str){                                                                                                                           ";
        html += "\r\n       \t\t\t\t//alert(event.keyCode);                                                                                                                             ";
        html += "\r\n       \t\t\t\tif(event.keyCode==13 )                                                                                                                              ";
        html += "\r\n       \t\t\t\t{                                                                                                                                                   ";
        if (canPcSubToMain) {
            html += "\r\n       \t\t\t\t\tif(form1.all(\"" + this.getFirstPopupItem().popCtrls[0].sourceField
                    + "\").value==null || form1.all(\"" + this.getFirstPopupItem().popCtrls[0].sourceField
                    + "\").value==\"\")                                                                              ";
            html += "\r\n       \t\t\t\t\t{                                                                                                                                               ";
            html += "\r\n       \t\t\t\t\t\talert(\"请先选择仓库！\");                                                                                                                  ";
            html += "\r\n       \t\t\t\t\t\tform1.all(\"" + this.getFirstPopupItem().popCtrls[0].sourceField
                    + "\").focus();                                                                                                                  ";
            html += "\r\n       \t\t\t\t\t\treturn false;                                                                                                                               ";
            html += "\r\n       \t\t\t\t\t}                                                                                                                                               ";
        }
        html += "\r\n       \t\t\t\t\treturn true;                                                                                                                                    ";
        html += "\r\n       \t\t\t\t}                                                                                                                                                   ";
        html += "\r\n       \t\t\t\treturn false;                                                                                                                                       ";
        html += "\r\n       \t\t\t}                                                                                                                                                       ";
        // _getProductInfo sends an asynchronous GET. On status 200 it either alerts when the
        // response contains TXM NotFound! and stops, or passes a non-empty response to
        // _putResultValues. It then clears the barcode box and refocuses it when the box is a text
        // input.
        html += "\r\n       \t\t\tfunction _getProductInfo(str,ck){                                                                                                                       ";
        html += "\r\n       \t\t\t\tvar ajaxRequest;  //定义ajax对象                                                                                                                    ";
        html += "\r\n       \t\t\t\tvar resultText;  //返回的结果                                                                                                                       ";
        html += "\r\n                                                                                                                                                                           ";
        html += "\r\n       \t\t\t\ttry{                                                                                                                                                ";
        html += "\r\n       \t\t\t\t\t// Opera 8.0+, Firefox, Safari                                                                                                                  ";
        html += "\r\n       \t\t\t\t\tajaxRequest = new XMLHttpRequest();                                                                                                             ";
        html += "\r\n       \t\t\t\t } catch (e){                                                                                                                                       ";
        html += "\r\n       \t\t\t\t\t// Internet Explorer Browsers                                                                                                                   ";
        html += "\r\n       \t\t\t\t\t\ttry{                                                                                                                                        ";
        html += "\r\n       \t\t\t\t\t\t\tajaxRequest = new ActiveXObject(\"Msxml2.XMLHTTP\");                                                                                    ";
        html += "\r\n       \t\t\t\t\t\t} catch (e) {                                                                                                                               ";
        html += "\r\n       \t\t\t\t\t\ttry{                                                                                                                                        ";
        html += "\r\n       \t\t\t\t\t\t\tajaxRequest = new ActiveXObject(\"Microsoft.XMLHTTP\");                                                                                 ";
        html += "\r\n       \t\t\t\t\t\t} catch (e){                                                                                                                                ";
        html += "\r\n       \t\t\t\t\t\t\t// alert(\"你的浏览器有问题，不支持自动提醒!\");                                                                                        ";
        html += "\r\n       \t\t\t\t\t\t\treturn false;                                                                                                                           ";
        html += "\r\n       \t\t\t\t\t\t}                                                                                                                                           ";
        html += "\r\n       \t\t\t\t\t}                                                                                                                                               ";
        html += "\r\n       \t\t\t\t}                                                                                                                                                   ";
        html += "\r\n                                                                                                                                                                           ";
        html += "\r\n       \t\t\t\t// Create a function that will receive data sent from the server                                                                                    ";
        html += "\r\n       \t\t\t\tajaxRequest.onreadystatechange = function(){                                                                                                        ";
        html += "\r\n       \t\t\t\t\tif(ajaxRequest.readyState == 4){                                                                                                                ";
        html += "\r\n       \t\t\t\t\t\tif(ajaxRequest.status==200){                                                                                                                ";
        html += "\r\n       \t\t\t\t\t\t\tvar _result = ajaxRequest.responseText;                                                                                                 ";
        html += "\r\n       \t\t\t\t\t\t\t//alert(\"|\"+_result+\"|\");                                                                                                             ";
        html += "\r\n       \t\t\t\t\t\t\tif (_result.indexOf(\"TXM NotFound!\")>=0){                                                                                             ";
        html += "\r\n       \t\t\t\t\t\t\t\talert(\"数据库中没有找到条码: [\"+str+\"] 对应的记录！\");  return false;                                                                        ";
        html += "\r\n       \t\t\t\t\t\t\t} else if (_result!=\"\") {                                                                                                             ";
        html += "\r\n       \t\t\t\t\t\t\t\t_putResultValues(_result);                                                                                                          ";
        html += "\r\n       \t\t\t\t\t\t\t}                                                                                                                                       ";
        html += "\r\n                                                                                                                                                                           ";
        html += "\r\n       \t\t\t\t\t\t\tform1.all(\"_sys_txm\").value = \"\";                                                                                                   ";
        html += "\r\n       \t\t\t\t\t\t\tif (form1.all(\"_sys_txm\").type=='text') form1.all(\"_sys_txm\").focus();                                                                                                        ";
        html += "\r\n       \t\t\t\t\t\t}                                                                                                                                           ";
        html += "\r\n       \t\t\t\t\t}                                                                                                                                               ";
        html += "\r\n       \t\t\t\t}                                                                                                                                                   ";
        html += "\r\n                                                                                                                                                                           ";

        String tmp_str = "";
        String replace_item = "";
        // pop_replace_item in the first popup column's params is a pipe-separated list of form
        // field names. Each name becomes a JavaScript variable read from the page and a request
        // parameter encoded twice, and the list itself is sent as rep_item. Example: a|b gives
        // &rep_item=a,b followed by &a= and &b= with the encoded values.
        if (this.getFirstPopupItem() != null) replace_item = TextUtils.lookupKeyValue(this.getFirstPopupItem().params, "pop_replace_item");

        String extStr = "";
        if (!TextUtils.isBlank(replace_item)) {
            String replace_temp[] = replace_item.split("\\|");
            for (i = 0; i < replace_temp.length; i++) {
                html += " \r\n                 var  " + replace_temp[i] + "=document.getElementsByName('" + replace_temp[i] + "')[0].value ;";
                tmp_str += "\"+\"&" + replace_temp[i] + "=\"+encodeURIComponent(encodeURIComponent(" + replace_temp[i] + "))+\"";
                extStr += replace_temp[i] + ",";
            }
            if (!TextUtils.isBlank(extStr)) {
                extStr = extStr.substring(0, extStr.length() - 1);
                extStr = "&rep_item=" + extStr;
                tmp_str = extStr + tmp_str;
            }
        }

        // When canPcSubToMain holds, the request also carries the source field's value under that
        // field's name. modul_id is copied from the current request parameter into the script text
        // at render time.
        if (canPcSubToMain) {
            html += "\r\n       \t\t\t\tajaxRequest.open(\"GET\", \"/emadmin/jsp/common/get_product_info.jsp?"
                    + this.getFirstPopupItem().popCtrls[0].sourceField + "=\"+ck+\"&txm=\"+str+\"&modul_id="
                    + table.getParameter("modul_id") + tmp_str + "\", true);                      ";
        } else {
            html += "\r\n       \t\t\t\tajaxRequest.open(\"GET\", \"/emadmin/jsp/common/get_product_info.jsp?txm=\"+str+\"&modul_id="
                    + table.getParameter("modul_id") + tmp_str + "\", true);                      ";
        }
        html += "\r\n       \t\t\t\tajaxRequest.send(null);                                                                                                                             ";
        html += "\r\n       \t\t\t}                                                                                                                                                       ";
        html += "\r\n                                                                                                                                                                           ";
        html += "\r\n       \t\t\tfunction _putResultValues(_result){                                                                                                                     ";
        html += "\r\n                                                                                                                                                                           ";

        // 需要显示的数据
        String[] itemArray = new String[0];
        // itemArray lists the target columns for the response. Response part i+1, after splitting
        // on $^#, goes to itemArray[i], so part 0 is never written to a cell.
        if (this.getFirstPopupItem() != null) itemArray = TextUtils.splitTrimmed(this.getFirstPopupItem().popupValueItemIds, ",");

        // 找不到 chbm 时取数组长度
        int chbm_index = itemArray.length;
        // chbm_index is the position of chbm in itemArray; when chbm is absent it stays
        // itemArray.length. Example: targets chbm,mc,sl give chbm_index 0, so each row's chbm
        // field is compared with response part 1.
        for (i = 0; i < itemArray.length; i++) {
            if (itemArray[i].equalsIgnoreCase("chbm")) {
                chbm_index = i;
                break;
            }
        }

        // _putResultValues reads the current maxcount to bound its scan of existing rows. Indexes
        // with no matching field are skipped by the null checks on each name.
        html += "\r\n    var maxcount_i =parseInt(document.getElementsByName('_subarea_" + this.areaId + "_maxcount')[0].value);  ";
        html += "\r\n    \t\t\t\t\t\tvar _isFound=0;  ";
        // is_txm_lj and txm_yxzd come from preferences, with defaults 1 and sl when unset. With 1,
        // a scanned code matching an existing row adds 1 to that row's txm_yxzd field and fires
        // its onchange instead of adding a row.
        String is_txm_lj = PreferenceUtil.getPreferenceValue("is_txm_lj");
        String txm_yxzd = PreferenceUtil.getPreferenceValue("txm_yxzd");
        if (is_txm_lj == null) is_txm_lj = "1";
        if (txm_yxzd == null) txm_yxzd = "sl";
        if (is_txm_lj != null && is_txm_lj.equals("1")) {
            html += "\r\n    \t\t\t\t\t\tfor (i=0;i<=maxcount_i ; i++){  ";
            html += "\r\n    \t\t\t\t\t\t\tif  (document.getElementsByName('_subarea_" + this.areaId + "_chbm_'+ i )[0]!=null) {  ";
            // A row counts as found only when its chbm field equals the response part at
            // chbm_index + 1 and its txm_yxzd field exists. The first such row ends the scan.
            html += "\r\n    \t\t\t\t\t\t\t\tif (document.getElementsByName('_subarea_" + this.areaId + "_chbm_'+ i )[0].value==_result.split(\"$^#\")[" + String.valueOf(chbm_index + 1) + "])\t{  ";
            html += "\r\n    \t\t\t\t\t\t\t\t\tif (document.getElementsByName('_subarea_" + this.areaId + "_" + txm_yxzd + "_'+ i )[0]!=null)\t{\t\t  ";
            html += "\r\n    \t\t\t\t\t\t\t\t\t\t_isFound=1;  ";
            html += "\r\n    \t\t\t\t\t\t\t\t\t\tdocument.getElementsByName('_subarea_" + this.areaId + "_" + txm_yxzd + "_'+ i )[0].value=parseInt(document.getElementsByName('_subarea_" + this.areaId + "_" + txm_yxzd + "_'+ i )[0].value)+1;  ";
            html += "\r\n    \t\t\t\t\t\t\t\t\t\tdocument.getElementsByName('_subarea_" + this.areaId + "_" + txm_yxzd + "_'+ i )[0].fireEvent('onchange') ;  ";
            html += "\r\n    \t\t\t\t\t\t\t\t\t\tbreak;  ";
            html += "\r\n    \t\t\t\t\t\t\t\t\t}  ";
            html += "\r\n    \t\t\t\t\t\t\t\t}   ";
            html += "\r\n    \t\t\t\t\t\t\t}  ";
            html += "\r\n    \t\t\t\t\t\t}  ";
        }
        // When no row matched, a new row is added, each mapped field is filled from the response,
        // and the row's txm_yxzd field is set to 1, with onchange fired.
        html += "\r\n                            if (_isFound==0)     {  ";
        html += "\r\n       \t\t\t\t           var\t_my_maxcount=_subarea_" + this.areaId + "_add_new_row();                                                                                      ";
        for (i = 0; i < itemArray.length; i++) {

            // Each mapped field of the new row is filled. A text input with a non-empty value then
            // gets its size set from the value's length, with each character matched by the regex
            // counted as two.
            html +=
                    " \r\n       \t\t\t\t           " + "document.getElementsByName('_subarea_"
                            + this.areaId + "_" + itemArray[i] + "_'+ _my_maxcount )[0].value=_result.split(\"$^#\")["
                            + (Integer.toString(i + 1)) + "];";
            html += " \r\n       \t\t\t\t           if (document.getElementsByName('_subarea_" + this.areaId + "_" + itemArray[i] + "_'+ _my_maxcount )[0].type=='text' && (_result.split(\"$^#\")[" + (Integer.toString(i + 1)) + "]).length>0)  document.getElementsByName('_subarea_" + this.areaId + "_" + itemArray[i] + "_'+ _my_maxcount )[0].size=(_result.split(\"$^#\")[" + (Integer.toString(i + 1)) + "]).replace(/[^x00-xFF]/g,'**').length;";

        }

        html += "\r\n       \t\t\t\t           if (document.getElementsByName('_subarea_" + this.areaId + "_" + txm_yxzd + "_'+ _my_maxcount )[0]!=null)\t{\t\t  ";
        html += " \r\n       \t\t\t\t           \t\tdocument.getElementsByName('_subarea_" + this.areaId + "_" + txm_yxzd + "_'+ _my_maxcount )[0].value=1;";
        html += "\r\n       \t\t\t\t           \t\tdocument.getElementsByName('_subarea_" + this.areaId + "_" + txm_yxzd + "_'+ _my_maxcount )[0].fireEvent('onchange') ;  ";
        html += "\r\n       \t\t\t\t           }  ";
        // The xgsx dialog is also opened for the new row when the first popup's config has pcType
        // 2 and the area table's metadata reports isPcEnabled. PopupHelper.getPopup is called
        // twice in that test.
        TableDefine tableTemp = TableMetaHelper.getTableInfo(this.tableName);
        if (this.getFirstPopupItem() != null && PopupHelper.getPopup(this.getFirstPopupItem().popupSourceId, table) != null && PopupHelper.getPopup(this.getFirstPopupItem().popupSourceId, table).pcType.equalsIgnoreCase("2") && tableTemp.isPcEnabled()) {

            html += " \r\n       \t\t\t\t           " + "_doSelect_subarea_" + this.areaId
                    + "_xgsx(_my_maxcount);";
        }
        html +=
                "\r\n   }  ";
        // _subToMain_All runs after every handled response, whether a row was added or an existing
        // one was incremented, so main-form fields fed by this area are recomputed.
        html +=
                "  _count_subarea_" + this.areaId + "_subToMain_All(); \r\n  ";
        html += "\r\n                            }           ";
        // The add-bill functions collected earlier are written last inside the same script block.
        html += gotobills;
        html += "\r\n    //-->";
        html += "\r\n</SCRIPT>";
        html += "\r\n";
        return html;

    }

    /**
     * Builds read-only HTML for detail or print pages and returns one complete table per page.
     * flag 4 selects the print class prefix and drops the title. When page is given, its template
     * narrows and retitles the columns. lineCount 0 puts all rows on one page; any other count
     * splits the rows into pages of that many rows.
     */
    public final String[] buildRows(HttpServletRequest table, String flag, String lineCount,
                                    BillTemplate page) {
        // 构造单据显示列表,flag:显示模式
        int i, li = 0;
        int line_count = TextUtils.parseIntSafe(lineCount);

        // table_name only prefixes CSS class names: x_bill_detail for display, x_bill_print when
        // flag is 4.
        String table_name = "x_bill_detail";
        if (flag.equals("4")) {
            table_name = "x_bill_print";
        }
        String remark = "";

        if (page != null) {
            // 取得子单据模板
            String templet_id = page.templateId;
            String sql = "";
            // The template query returns item_name and item_title pairs flat in one array, ordered
            // by item_order, for sub-area items marked printable. The template id is passed
            // through escapeSql.
            sql = " select item_name,item_title From xt_bills_template_item where template_id='" + escapeSql(templet_id) + "' and type<>'1'  and area='sub' and is_print='1' order by item_order asc";
            // 查询数据
            String[] resultItem = QueryUtil.query(sql);
            BillAreaItem list[] = null;
            int itemCount = 0;
            BillForm A_bill;
            A_bill = FunctionAccessCache.getPage(this.billId);
            if (resultItem == null || resultItem.length == 0) {
                list = null;
            } else {
                // Each pair becomes one item taken from the first sub-area of the bill form, with
                // its title replaced by the template's title. items therefore keeps only the
                // printed columns, in template order.
                list = new BillAreaItem[resultItem.length / 2];
            }
            for (i = 0; i < resultItem.length; i += 2) {
                BillAreaItem itemTemp1 = A_bill.subAreas[0].getItem(resultItem[i]);

                itemTemp1.itemTitle = resultItem[i + 1];
                list[itemCount] = itemTemp1;
                itemCount++;
            }
            // The reduced list is set both on this area and on the BillForm from
            // FunctionAccessCache.getPage, changing that object, before
            // QueryItem.queryBillDataFromRequest runs. The form passed to the query thus holds the
            // same columns that the row loop below walks.
            this.items = list;

            A_bill = FunctionAccessCache.getPage(this.billId);
            A_bill.subAreas[0].items = this.items;

            // Element 1 of the query result is taken as the flat row data; the loop below reads it
            // items.length entries at a time.
            rowValues = QueryItem.queryBillDataFromRequest(A_bill, table)[1];
        } else {
            BillForm A_bill;
            A_bill = FunctionAccessCache.getPage(this.billId);
            rowValues = QueryItem.queryBillDataFromRequest(A_bill, table)[1];
        }

        // 计算所有项目数
        int itemCount = this.items.length;
        // 标题
        if (!flag.equals("4")) {
            // The title div is left out of print output (flag 4).
            remark += "\r\n       <div  class=\"" + table_name + "_sub_bill_title_div\">" + this.areaName + "</div>";
        }
        // otherProperty goes into the table tag unchanged, and the id matches the one renderHtml
        // uses for the editable table.
        remark += "\r\n       <table  " + otherProperty + "   class='" + table_name + "_sub_bill_table'  cellspacing='0'  id='_subarea_" + areaId + "' >";
        remark += "\r\n            <tr>";
        remark += "\r\n";
        remark += "                <td  class='" + table_name + "_sub_bill_table_header_td_hh'> 行 号 </td>";
        for (i = 0; i < this.items.length; i++) {
            String style = "";
            String m[] = null;
            // When a template is given, element 0 of buildItemStyles styles the header cell, and
            // element 1 styles the data and total cells.
            if (page != null) {
                BillTemplateItem NameItem = BillTemplate.loadItem(page.templateId, "sub", this.items[i].itemName);

                m = BillTemplate.buildItemStyles(NameItem);
            }
            if (m != null) {
                style = "style=\"" + m[0] + "\"";
            }
            // Header, data, blank and total rows all apply the same test on isHidden and item type
            // 070, so every row has the same number of cells.
            if (!items[i].isHidden.equalsIgnoreCase("1")
                    && !(items[i].itemType.equalsIgnoreCase("070"))) {
                remark += "\r\n                <td   class='" + table_name + "_sub_bill_table_header_td' " + style + ">" + this.items[i].itemTitle + "</td>";
            }
        }

        remark += "\r\n             </tr>";

        // totalValue keeps one running sum per item index. Only items with sumFlag 1 are added to
        // it and printed in the total row.
        double[] totalValue = new double[this.items.length]; // 须要合计的字段值
        for (i = 0; i < this.items.length; i++) {
            totalValue[i] = 0.0;
        }

        ArrayList alRemark = new ArrayList();

        // i is the offset of the current row in rowValues, and cell m of that row is rowValues[i +
        // m]; li counts rows for the row number column. Example: with 3 items, the second row
        // starts at offset 3 and shows number 2.
        for (i = 0; i < this.rowValues.length; i += itemCount) {
            String tempRemark = "";
            tempRemark += "\r\n            <tr>";
            tempRemark += "\r\n                <td class='" + table_name + "_sub_table_row_td_hh' align='center'>" + (li + 1) + "</td>";
            for (int m = 0; m < this.items.length; m++) {
                // 编号列和隐藏列不显示
                if (!items[m].isHidden.equalsIgnoreCase("1")
                        && !items[m].itemType.equalsIgnoreCase("070")) {
                    // Angle brackets are escaped before any other step, so the markup that later
                    // steps add (links, images, <br>) is kept as markup.
                    String aitemValue = TextUtils.escapeAngleBrackets(this.rowValues[i + m].trim()); //表格内容
                    String style = "";
                    String mm[] = null;
                    if (page != null) {
                        BillTemplateItem NameItem = BillTemplate.loadItem(page.templateId, "sub", this.items[m].itemName);

                        mm = BillTemplate.buildItemStyles(NameItem);
                    }
                    if (mm != null) {
                        style = "style=\"" + mm[1] + "\"";
                    }
                    // Data types 02 and 03 get right-aligned cells; all other types use the
                    // default alignment.
                    if (this.items[m].dataType.equalsIgnoreCase("02")
                            || this.items[m].dataType.equalsIgnoreCase("03")) { // 货币显示样式
                        tempRemark += "\r\n                <td align=right class='" + table_name + "_sub_table_row_td' " + style + ">";
                    } else {
                        tempRemark += "\r\n                <td class='" + table_name + "_sub_table_row_td' " + style + ">";
                    }
                    // 先判断是不是附件类型，如果是的话，就解析
                    if (this.items[m].itemType.equalsIgnoreCase("080") && !TextUtils.isBlank(aitemValue)) {
                        // For item type 080 the value is an id looked up in xt_file_index. A hit
                        // gives id|title and a miss gives id|id. The first part then decides the
                        // markup: flash files get an embedded object, image files a download link
                        // around the image, and other files a download link showing the title.
                        String imgId = aitemValue.trim();
                        // 首先数据库中检查一下
                        String[] fileOptions = QueryUtil.query("select id,file_title from xt_file_index where id = '" + escapeSql(imgId) + "'");
                        // fileOptions is the flat query result, so indexes 0 and 1 are the id and
                        // title of the first matching record.
                        if (fileOptions.length > 0)
                            aitemValue = fileOptions[0] + "|" + fileOptions[1];
                        else
                            aitemValue = imgId + "|" + imgId;

                        // splitTrimmed on | separates id and title. The download link passes the
                        // first part up to its last dot as file_id, and the image markup uses the
                        // full first part as its file name under /upload/.
                        String word[] = TextUtils.splitTrimmed(aitemValue, "|");
                        if (word.length <= 0) {
                            aitemValue = "";
                        } else if (TextUtils.isFlashFile(word[0])) { // 所有的flash都用统一规范
                            aitemValue = "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\" " + this.items[m].otherProperty + ">\r\n"
                                    + "  <param name=\"movie\" value=\"flash/index.swf\">\r\n" + "  <param name=\"quality\" value=\"high\">\r\n" + "  <embed src=\"" + word[0] + "\" quality=\"high\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" type=\"application/x-shockwave-flash\" "
                                    + this.items[m].otherProperty + ">" + "</embed>\r\n" + "</object>";
                        } else if (TextUtils.isImageFile(word[0])) {
                            aitemValue = "<a href=\"/emadmin/shared/download.jsp?file_id=" + word[0].substring(0, word[0].lastIndexOf("."))
                                    + "\" target=\"_blank\"><img src=\"/upload/" + word[0]
                                    + "\" border=\"0\" " + this.items[m].otherProperty + "></a>";

                        } else if (!TextUtils.isImageFile(word[0])) {
                            aitemValue = "<a href=\"/emadmin/shared/download.jsp?file_id=" + word[0].substring(0, word[0].lastIndexOf("."))
                                    + "\" target=\"_blank\">" + word[1] + " "
                                    + "</a>";
                        }
                    }
                    // Item type 090 keeps its line breaks by turning each CRLF into <br>.
                    if (this.items[m].itemType.equalsIgnoreCase("090") && !TextUtils.isBlank(aitemValue)) {
                        aitemValue = aitemValue.replaceAll("\r\n", "<br>");
                    }
                    // An option source replaces the stored code with its label through
                    // OptionSourceService.getOptionLabel.
                    if (!TextUtils.isBlank(this.items[m].optionSourceId) && !TextUtils.isBlank(aitemValue)) {
                        aitemValue = OptionSourceService.getOptionLabel(this.items[m].optionSourceId, aitemValue);
                    }
                    // --------格式化数字-----------------------------------
                    if (!TextUtils.isBlank(aitemValue) && this.items[m].sumFlag.equalsIgnoreCase("1")) {
                        // The sum uses the value at this stage, after escaping and option mapping
                        // but before number formatting; parseDoubleSafe decides what a non-numeric
                        // value adds.
                        totalValue[m] = totalValue[m] + TextUtils.parseDoubleSafe(aitemValue);
                    }
                    // Data type 02 is formatted with 0 decimal places and 03 with the item's
                    // decimalPlaces. When the is_allow_null preference is 1, an empty value prints
                    // as a blank cell instead of going through NumberFormatUtil.
                    if (this.items[m].dataType.equalsIgnoreCase("02")) {
                        if (PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase("1") && aitemValue.equals("")) {
                            aitemValue = "&nbsp;";
                        } else {
                            aitemValue = NumberFormatUtil.format(aitemValue, 0);
                        }

                    } else if (this.items[m].dataType.equalsIgnoreCase("03")) {
                        if (PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase("1") && aitemValue.equals("")) {
                            aitemValue = "&nbsp;";
                        } else {
                            aitemValue = NumberFormatUtil.format(aitemValue, this.items[m].decimalPlaces);
                        }

                    }
                    // -----------------------------------------------

                    // --------修改字段显示方式
                    if (!TextUtils.isBlank(this.items[m].allowShenheModify)) {
                        // allowShenheModify, when set, is a display template that replaces the
                        // cell text. [cuid], [cuname], [cubmid] and [mid] become the session
                        // user's userId, name and allowedIp, and the request's modul_id. The
                        // session must hold userInfo for LoginUser.loadFrom.
                        LoginUser dle = new LoginUser();
                        dle.loadFrom((String[]) table.getSession().getAttribute("userInfo"));
                        String showData = this.items[m].allowShenheModify;
                        if (showData.indexOf("[cuid]") >= 0)
                            showData = TextUtils.replaceAllOccurrences(showData, "[cuid]", dle.userId);
                        if (showData.indexOf("[cuname]") >= 0)
                            showData = TextUtils.replaceAllOccurrences(showData, "[cuname]", dle.name);
                        if (showData.indexOf("[cubmid]") >= 0)
                            showData = TextUtils.replaceAllOccurrences(showData, "[cubmid]", dle.allowedIp);
                        if (showData.indexOf("[mid]") >= 0)
                            showData = TextUtils.replaceAllOccurrences(showData, "[mid]", table.getParameter("modul_id"));
                        // A $| marker splits the template. The text after it is a DecimalFormat
                        // pattern applied to this cell's stored value after NumberFormatUtil
                        // rounds it to decimalPlaces, and the text before it stays as the
                        // template. Example: pattern 0.00 shows a stored 3.5 as 3.50.
                        if (showData.indexOf("$|") >= 0) {
                            if (PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase("1") && aitemValue.equals("")) {
                                this.rowValues[i + m] = "";
                            } else {
                                // The formatted result is written back into rowValues, so [name]
                                // placeholders for this column below, and later reads of
                                // rowValues, see the formatted text.
                                String num_format = showData.substring(showData.indexOf("$|") + 2, showData.length());
                                DecimalFormat df0 = new DecimalFormat(num_format);
                                this.rowValues[i + m] = df0.format(TextUtils.parseDoubleSafe(NumberFormatUtil.format(this.rowValues[i + m].trim(), this.items[m].decimalPlaces)));
                            }
                            showData = showData.substring(0, showData.indexOf("$|"));
                        }
                        // Each [itemName] placeholder takes the trimmed value of that column in
                        // the same row, so one cell can show a combination of other columns.
                        // Example: [sl]x[dj] shows 3x2.5 for a row whose sl is 3 and dj is 2.5.
                        if (showData.indexOf("[") >= 0 && showData.indexOf("]") >= 0) {
                            for (int mm2 = 0; mm2 < this.items.length; mm2++) {
                                if (showData.indexOf("[" + this.items[mm2].itemName + "]") >= 0)
                                    showData = TextUtils.replaceAllOccurrences(showData, "[" + this.items[mm2].itemName + "]", this.rowValues[i + mm2].trim());
                            }
                        }
                        aitemValue = showData.replace("0E-8", "0.00000000");
                    }
                    // ------------------------------------------------------------------

                    if (TextUtils.isBlank(aitemValue)) {
                        // A cell left blank by every step prints &nbsp;.
                        aitemValue = "&nbsp;";
                    }

                    tempRemark += aitemValue;
                    tempRemark += "</td>";
                }
            }

            tempRemark += "\r\n             </tr>";

            alRemark.add(tempRemark);
            // li advances once per data row, so row numbers start at 1.
            li = li + 1;
        }

        // 空行
        String blankRemark = "";
        // blankRemark is a filler row with the same visible columns. It pads the last page up to
        // lineCount rows.
        blankRemark += "\r\n <tr> <td class='" + table_name + "_sub_table_row_td_hh' align='center'>&nbsp</td>      ";
        for (i = 0; i < this.items.length; i++) {
            if (!items[i].isHidden.equalsIgnoreCase("1")
                    && !(items[i].itemType.equalsIgnoreCase("070"))) {
                blankRemark += "<td class='" + table_name + "_sub_table_row_td'>&nbsp;</td>";
            }
        }
        blankRemark += "\r\n </tr>";

        // 合计行
        String totalRemark = "";
        // The total row prints a formatted sum under each summed visible column and a blank cell
        // under the others. Data type 02 totals use 0 decimals; all other totals use
        // decimalPlaces.
        totalRemark += "\r\n            <tr>";
        totalRemark += "\r\n                <td nowrap align=center  class='" + table_name + "_sub_bill_table_sumrow_td_hh'>合 计</td>";
        for (i = 0; i < this.items.length; i++) {
            if (!items[i].isHidden.equalsIgnoreCase("1")
                    && !(items[i].itemType.equalsIgnoreCase("070"))) {
                if (this.items[i].sumFlag.equalsIgnoreCase("1")) {
                    String Style = "";
                    String mm1[] = null;
                    if (page != null) {
                        BillTemplateItem NameItem = BillTemplate.loadItem(page.templateId, "sub", this.items[i].itemName);

                        mm1 = BillTemplate.buildItemStyles(NameItem);
                    }
                    if (mm1 != null) {
                        Style = "style=\"" + mm1[1] + "\"";
                    }
                    String totalValueTemp = "";
                    if (items[i].dataType.equalsIgnoreCase("02")) { // ------格式化数字-----------------------------------
                        totalValueTemp = NumberFormatUtil.format(String.valueOf(totalValue[i]), 0);
                    } else {
                        totalValueTemp = NumberFormatUtil.format(String.valueOf(totalValue[i]), this.items[i].decimalPlaces);
                    }

                    totalRemark += "\r\n                <td align=right  class='" + table_name + "_sub_bill_table_sumrow_td' " + Style + ">" + totalValueTemp + "</td>";
                } else {
                    totalRemark += "\r\n                <td  align=center class='" + table_name + "_sub_bill_table_sumrow_td'>&nbsp;</td>";
                }
            }
        }
        totalRemark += "\r\n       </tr>";
        String footerRemark = "";
        footerRemark += "\r\n       </table>";
        String returnStr[] = null;

        // lineCount 0 yields a single page holding every row, followed by the total row.
        if (lineCount.equals("0")) {
            returnStr = new String[1];
            returnStr[0] = remark;
            for (int m = 0; m < alRemark.size(); m++) {
                returnStr[0] += alRemark.get(m);
            }
            returnStr[0] += totalRemark;
            returnStr[0] += footerRemark;

        } else {
            // 按每页行数分页
            int times = (int) java.lang.Math.floor(alRemark.size() / line_count);

            // times, from the integer division above, is the number of full pages, and left is the
            // number of rows remaining for a last, partial page.
            int left = alRemark.size() % line_count;
            // When the rows divide evenly there are exactly times pages, and only the last one
            // gets the total row. With no rows at all this branch returns an empty array.
            if (left == 0) {
                returnStr = new String[times];
                for (int m = 0; m < returnStr.length; m++) {
                    // Each page starts with remark, the title and header row, so every page is a
                    // complete table.
                    returnStr[m] = remark;
                    for (int n = 0; n < line_count; n++) {
                        returnStr[m] += alRemark.get(m * line_count + n);
                    }
                    if (m == returnStr.length - 1) returnStr[m] += totalRemark;

                    returnStr[m] += footerRemark;
                }
            } else {
                returnStr = new String[times + 1];
                // Otherwise an extra page takes the left-over rows plus moreCount filler rows and
                // the total. Example: 23 rows at 10 per page give times 2 and left 3, so pages 1
                // and 2 hold 10 rows each and page 3 holds 3 rows, 7 blank rows and the total.
                int moreCount = line_count - left;
                // Full pages before the last end without the total row.
                for (int m = 0; m < returnStr.length - 1; m++) {
                    returnStr[m] = remark;
                    for (int n = 0; n < line_count; n++) {
                        returnStr[m] += alRemark.get(m * line_count + n);

                    }
                    returnStr[m] += footerRemark;
                }

                returnStr[times] = remark;
                for (int m = 0; m < left; m++) {
                    returnStr[times] += alRemark.get(times * line_count + m);
                }

                // 多出来的部分填空
                for (int m = 0; m < moreCount; m++) {
                    returnStr[times] += blankRemark;
                }
                returnStr[times] += totalRemark;
                returnStr[times] += footerRemark;
            }
        }
        return returnStr;
    }

    /**
     * Sets value on the first item whose itemName matches key without regard to case. A blank key
     * or value returns at once, so this method cannot clear a value; an unknown key changes
     * nothing.
     */
    public final void setItemValue(String key, String value) {
        // 设置指定名称项目的值
        if (TextUtils.isBlank(key) || TextUtils.isBlank(value)) return;
        int result = -1;
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].itemName.equalsIgnoreCase(key)) {
                result = i;
                break;
            }
        }
        if (result < 0) return;
        this.items[result].value = value;
    }

    /**
     * Keeps a copy of v, so later changes to the caller's array do not reach rowValues. A null
     * argument leaves the current rows untouched.
     */
    public final void setRowValues(String[] v) {
        if (v == null) return;
        this.rowValues = new String[v.length];
        System.arraycopy(v, 0, this.rowValues, 0, v.length);
        // Only area type 0 also loads item values: the first items.length entries of v go into the
        // items in order, which needs v to hold at least one entry per item. Other area types only
        // keep the copied rows.
        if (this.areaType.trim().equalsIgnoreCase("0")) {

            for (int i = 0; i < this.items.length; i++) {
                if (!TextUtils.isBlank(this.items[i].tableColName)) {
                    this.items[i].value = v[i].trim();
                }

                // 如果是附件区的类型
                if (items[i].itemType.equalsIgnoreCase("080")) {
                    // Type 080 items replace that value with id|title from xt_file_index, or id|id
                    // when no record exists, the same form buildRows and renderScript use. This
                    // happens even when the item has no tableColName.
                    String imgId = v[i].trim();
                    String aitemValue = imgId;
                    // 首先数据库中检查一下
                    String[] fileOptions = QueryUtil.query("select id,file_title from xt_file_index where id = '" + escapeSql(imgId) + "'");
                    if (fileOptions.length > 0)
                        aitemValue = fileOptions[0] + "|" + fileOptions[1];
                    else
                        aitemValue = imgId + "|" + imgId;
                    this.items[i].value = aitemValue;
                }
            }
        }
    }


    /**
     * Returns the internal array itself, so changes made by the caller alter this area's rows.
     */
    public final String[] getRowValues() {
        return this.rowValues;
    }

    /**
     * Generates the script that adds and deletes rows in the browser, builds the sum row, and
     * holds the formula and popup functions. If rows are loaded, a second block replays each
     * stored row through _addRow. The functions assign the globals maxCount, currentTable,
     * newRowHtml and sumRowHtml before calling _addRow or _deleteRow.
     */
    private String renderScript(String[] row, String flag, HttpServletRequest table) {
        String html = "";
        html += "\r\n<SCRIPT LANGUAGE='JavaScript'>";
        html += "\r\n    <!--\r\n";
        html += "\r\nfunction _subarea_" + this.areaId + "_add_new_row() {\r\n";
        html += "\r\n                var maxcount_i =parseInt(document.getElementsByName('_subarea_" + this.areaId + "_maxcount')[0].value);";
        // row_html holds one entry per visible column, sized by getVisibleColumnCount. itemCount
        // is the next free entry as visible items are met in order.
        html += "\r\n                var row_html=new Array(" + Integer.toString(this.getVisibleColumnCount()) + ");";
        int itemCount = 0;

        String itemValue = "";

        // The session must hold userInfo; the loaded user is given to applyDefaultValue for every
        // item before the item renders.
        LoginUser dle = new LoginUser();
        dle.loadFrom((String[]) table.getSession().getAttribute("userInfo"));

        // caozuo, caozuo1 and caozuo2 gather sum-row script for three moments: after a row is
        // added, before a row is deleted, and when a single row is left.
        String caozuo = "";
        String caozuo1 = "";
        String caozuo2 = "";
        // Each item gets its default value applied, with this area's table name and billTemplate,
        // before any of its HTML is rendered.
        for (int i = 0; i < this.items.length; i++) {
            items[i].applyDefaultValue(dle, this.tableName, this.billTemplate);
            // 编号列只有配置了 sumtomaincol 时才参与合计
            if (items[i].sumFlag.equalsIgnoreCase("1")
                    && !(items[i].isHidden.equalsIgnoreCase("1") && TextUtils.isBlank(TextUtils.lookupKeyValue(items[i].params, "sumtomaincol")))) {
                // Summed items add script to the three strings, and hidden ones do so only when
                // they have sumtomaincol. caozuo updates the sum with the new row, and when the
                // table has four rows after the add it also counts the first data row. caozuo1
                // zeroes the deleted row's field and recounts before removal. caozuo2 clears
                // oldValue of the last remaining row.
                caozuo += "\r\n                if(currentTable.rows.length==4)\r\n";
                caozuo += "               \t\t_recountSumRow(document.getElementsByName('_sum_subarea_" + this.areaId + "_" + items[i].itemName + "')[0],document.getElementsByName('_subarea_" + this.areaId + "_" + items[i].itemName + "_'+currentTable.rows.item(1).cells.item(0).all.item(0).value)[0]);\r\n";

                caozuo += "\r\n                _recountSumRow(document.getElementsByName('_sum_subarea_" + this.areaId + "_" + items[i].itemName + "')[0],document.getElementsByName('_subarea_" + this.areaId + "_" + items[i].itemName + "_'+maxcount_i)[0]);\r\n";
                caozuo1 += "\r\n\t\t\t\t\tdocument.getElementsByName('_subarea_" + this.areaId + "_" + items[i].itemName + "_'+real_index)[0].value=0;";
                caozuo1 += "\r\n\t\t\t\t\t_recountSumRow(document.getElementsByName('_sum_subarea_" + this.areaId + "_" + items[i].itemName + "')[0],document.getElementsByName('_subarea_" + this.areaId + "_" + items[i].itemName + "_'+real_index)[0]);\r\n";
                caozuo2 += "\r\n\t\t\tdocument.getElementsByName('_subarea_" + this.areaId + "_" + items[i].itemName + "_'+real_index)[0].oldValue=\"\";";

            }
            // Hidden items and type 070 items get no column. Their rendered HTML is collected in
            // itemValue and appended to the last visible cell, so their fields still belong to the
            // row.
            if (items[i].isHidden.equalsIgnoreCase("1")) {
                // 编号显示隐藏域
                itemValue += items[i].renderHtml(true, row, flag, table);

            } else if (items[i].itemType.equalsIgnoreCase("070")) {
                // 显示隐藏域
                itemValue += items[i].renderHtml(true, row, flag, table);
            } else {
                // 加确认框
                if ((this.needsXgsxConfirm(items[i].itemName, table)) ||
                        items[i].itemId.equalsIgnoreCase("sub_cw_jzpz_cw_jzpz_subxgsx")) {

                    // For the xgsx column, or the fixed item id checked here, the field is set
                    // read-only, and this change stays on the item after rendering. A choose link
                    // that calls the row's xgsx function is added after it. The quotes around +
                    // maxcount_i + close and reopen the JavaScript string, so the row index is
                    // inserted when the browser builds the row.
                    items[i].isReadonly = "1";
                    html +=
                            "\r\n                row_html["
                                    + (itemCount)
                                    + "]='"
                                    + items[i].renderHtml(true, row, flag,
                                    table)
                                    + "  <a href=\"#\" onClick=\"_doSelect_subarea_"
                                    + this.areaId
                                    + "_xgsx('"
                                    + " + maxcount_i + "
                                    + "\')\"><img src=\"/emadmin/images/c2/button/choose.gif\" border=0/></a>"
                                    + "';";

                } else {
                    // 不需要加确认框
                    html +=
                            "\r\n                row_html[" + (itemCount) + "]='"
                                    + items[i].renderHtml(true, row, flag, table)
                                    + "';";
                }

                // itemCount moves only for visible columns, keeping row_html positions aligned
                // with the header cells.
                itemCount++;
            }
        }

        // 把编号隐藏域加入数组
        html +=
                "\r\n                row_html["
                        + Integer.toString(this.getVisibleColumnCount() - 1)
                        + "] += '" + itemValue + "';";
        // maxCount and currentTable point _addRow at this area's counter and table, newRowHtml
        // carries the cell markup, and sumRowHtml carries the sum row template from _get_sum_row.
        html +=
                "\r\n                maxCount = document.getElementsByName('_subarea_"
                        + this.areaId + "_maxcount')[0];";
        html +=
                "\r\n                currentTable = document.getElementsByName('_subarea_"
                        + this.areaId + "')[0];";
        html +=
                "\r\n                newRowHtml = row_html;";
        html +=
                "\r\n                sumRowHtml = _subarea_" + this.areaId
                        + "_get_sum_row();";
        // _addRow receives the index read from the maxcount field. add_new_row returns that index,
        // so callers can address the new row's fields as _subarea_<areaId>_<item>_<index>.
        html += "\r\n                _addRow(maxcount_i);";
        html += "\r\n " + caozuo;

        html += "\r\n                return maxcount_i;\r\n}";

        // 删除行

        html += "\r\nfunction _subarea_" + this.areaId + "_delete_row() {";
        // The delete function sets the same globals for this area and then calls _deleteRow, which
        // works on whatever currentTable holds.
        html += "\r\n                maxCount = document.getElementsByName('_subarea_" + this.areaId + "_maxcount')[0];";
        html += "\r\n                currentTable = document.getElementsByName('_subarea_" + this.areaId + "')[0];";
        html += "\r\n                _deleteRow();";
        html += "\r\n}\r\n";

        html += "\r\nfunction _deleteRow() ";
        html += "\r\n{";
        html += "\r\n \t\tvar x=0;";
        // Row 0 is the header, and last_index excludes a trailing sum row when _haveSumRow reports
        // one. A row counts as selected when its class is x_sub_table_row_selected; with none
        // selected the user gets an alert and nothing is removed.
        html += "\r\n \t\tvar last_index=currentTable.rows.length;";
        html += "\r\n \t\tif (_haveSumRow()) last_index=currentTable.rows.length-1;";
        html += "\r\n \t\t";

        html += "\r\n  \t\tfor (i=1;i<last_index;i++) ";
        html += "\r\n  \t\t{";
        html += "\r\n  \t\t\tif (currentTable.rows.item(i)!=null&&currentTable.rows.item(i).className==\"x_sub_table_row_selected\")";
        html += "\r\n  \t\t\t{";
        html += "\r\n   \t\t\t\tx=x+1;";
        html += "\r\n \t\t\t}";
        html += "\r\n\t\t}";
        html += "\r\n\t\tif (x==0) {alert(\"请点击序号选择要删除的行，鼠标拖动选择多行！\");return false;}";
        html += "\r\n\t\telse {";

        // After confirmation, each selected row first runs caozuo1 so its values leave the sums,
        // and is then deleted. i-- keeps the loop on the row that moved up into position i.
        html += "\r\n \t\t\tif (!window.confirm(\"您确定要删除选中的【\"+x+\"】行记录吗？删除后不可恢复！\"))  return false;";

        html += "\r\n\t\t\tfor (i=1;i<last_index;i++) ";
        html += "\r\n\t\t\t{";
        html += "\r\n\t\t\t\tif (currentTable.rows.item(i)!=null&&currentTable.rows.item(i).className==\"x_sub_table_row_selected\")";
        html += "\r\n\t\t\t\t{";
        // real_index is the value of the first element inside the row number cell, the index used
        // in that row's field names. It is read before the row is deleted so caozuo1 can address
        // the row's fields.
        html += "\r\n\t\t\t\t\tvar real_index=currentTable.rows.item(i).cells.item(0).all.item(0).value;";
        html += caozuo1;
        html += "\r\n\t\t\t\t\tcurrentTable.deleteRow(i);";
        html += "\r\n\t\t\t\t\ti--;";
        html += "\r\n\t\t\t\t}";
        html += "\r\n\t\t\t}";
        html += "\r\n\t\t}";
        html += "\r\n\t\tlast_index=currentTable.rows.length;";
        html += "\r\n\t\tif (_haveSumRow()) last_index=currentTable.rows.length-1;";
        // Row numbers are rewritten: the text before the first < in cell 0 is replaced by the
        // row's rowIndex, keeping the markup after it. Example: after deleting the second of three
        // rows, the former third row shows 2.
        html += "\r\n\t\tfor (i=1;i<last_index;i++) {";
        html += "\r\n\t\t\t//先把真实的行号拿出来";
        html += "\r\n\t\t\tvar real_index=currentTable.rows.item(i).cells.item(0).innerHTML.substring(currentTable.rows.item(i).cells.item(0).innerHTML.indexOf(\"<\"));";
        html += "\r\n \t\t\tcurrentTable.rows.item(i).cells.item(0).innerHTML=currentTable.rows.item(i).rowIndex+real_index;";
        html += "\r\n \t\t}";
        // With only the header, one data row and the sum row left, the sum row is removed. When
        // the table then has exactly the header and one data row, caozuo2 clears the oldValue of
        // that row's summed fields.
        html +=
                "\r\n\t\tif (currentTable.rows.length<=3 && _haveSumRow())  _deleteSumRow();";
        html += "\r\n\t\tlast_index=currentTable.rows.length;";
        html += "\r\n\t\tif(last_index==2){";
        html +=
                "\r\n\t\t\tvar real_index=currentTable.rows.item(1).cells.item(0).all.item(0).value;";
        html += caozuo2;
        html += "\r\n\t\t}";
        // buildSumUpdateScript then refreshes every main-form field fed through sumtomaincol.
        html += "\r\n" + this.buildSumUpdateScript();

        html += "\r\n\t\treturn true;";
        html += "\r\n}";

        // 取得合计行的定义

        html +=
                "\r\nfunction _subarea_" + this.areaId + "_get_sum_row() {";
        // The sum row template has one entry per visible column. Summed columns get a read-only
        // input named _sum_subarea_<areaId>_<itemName>, using the item's own areaId; that is the
        // name _recountSumRow and the main-form updates look up. Other columns get &nbsp;.
        html +=
                "\r\n                var row_html=new Array("
                        + Integer.toString(this.getVisibleColumnCount()) + ");\r\n";
        // itemCount restarts at 0 for the sum row template.
        itemCount = 0;
        for (int i = 0; i < this.items.length; i++) {
            if (!items[i].isHidden.equalsIgnoreCase("1")
                    && !(items[i].itemType.equalsIgnoreCase("070"))) {
                html += "\r\n                row_html[" + (itemCount) + "]='";
                BillAreaItem ada = items[i];
                if (ada.sumFlag.equalsIgnoreCase("1")) {

                    html +=
                            "<INPUT class=\"c_input_sum_sub\" type=\"text\" name=\"_sum_subarea_"
                                    + ada.areaId + "_" + ada.itemName
                                    + "\" " + ada.otherProperty
                                    + " readonly=\"true\">";
                } else {
                    html += "&nbsp;";
                }
                html += "';\r\n";
                itemCount++;
            }
        }
        html += " \r\n                return row_html;\r\n}";

        HashMap sumAttr = new HashMap();
        this.fillSumScripts(sumAttr);
        // _recountSumRow updates the sum by the change in one field rather than adding up every
        // row: the sum plus the new value minus the field's oldValue. It then stores the new value
        // as oldValue. Example: sum 10, oldValue 3 and new value 5 give 12. Values that do not
        // parse count as 0, and a NaN sum becomes empty.
        html += "function _recountSumRow(sumObj,obj) \r\n";
        html += "{ \r\n";
        html += "\r\n\t\t\tif(sumObj!=null&&obj!=null){";
        html += "\r\n\t\t\t\tvar sumValue=0;";
        html += "\r\n\t\t\t\tvar value=0;";
        html += "\r\n\t\t\t\tvar oldValue=0;";
        html +=
                "\r\n\t\t\t\tif ( !isNaN(parseFloat (sumObj.value)))  \tsumValue=parseFloat (sumObj.value);";
        html +=
                "\r\n\t\t\t\tif ( !isNaN(parseFloat (obj.value)))  \t  \tvalue=parseFloat (obj.value);";
        html +=
                "\r\n\t\t\t\tif ( !isNaN(parseFloat (obj.oldValue)))    \toldValue=parseFloat (obj.oldValue);";
        html +=
                "\r\n\t\t\t\tsumObj.value=sumValue+value-oldValue; ";
        html += "\r\n\t\t\t\tobj.oldValue=obj.value;";
        html +=
                "\r\n\t\t\t\tif ( isNaN(sumObj.value))";
        html += "\r\n\t\t\t\t\tsumObj.value =\"\" ;";
        html += "\r\n\t\t\t}";
        html += "\r\n}   \r\n";
        // buildCountScript adds the formula and sum-to-main functions, and buildPopupScript adds
        // the popup functions, all inside this first script block.
        html += this.buildCountScript();
        html += this.buildPopupScript(table);
        html += "\r\n    //-->";
        html += "\r\n</SCRIPT>";
        // Stored rows are replayed in a second script block. For row m, every item's value is set
        // from rowValues[m * items.length + i], formatted, rendered and added through _addRow with
        // maxcount_i set to m. The items keep the last row's values afterwards.
        if (rowValues != null && rowValues.length > 0) {
            // 需要显示的数据
            html += "\r\n<SCRIPT LANGUAGE='JavaScript'>";
            int columnCount = this.items.length;
            html += "\r\n                var maxcount_i;";
            html += "\r\n                var row_html=new Array("
                    + Integer.toString(this.getVisibleColumnCount()) + ");";
            // The row count is rowValues.length divided by items.length, so entries that do not
            // fill a whole row are skipped.
            for (int m = 0; m < this.rowValues.length / columnCount; m++) {
                itemCount = 0;
                itemValue = "";
                html += "\r\n                    maxcount_i = " + m + ";";
                for (int i = 0; i < this.items.length; i++) {
                    this.items[i].value = this.rowValues[(m * columnCount)
                            + i];

                    // Data type 03 is formatted with decimalPlaces and 02 with zero decimals, as
                    // in buildRows. Type 080 then overrides the value with id|title or id|id from
                    // xt_file_index.
                    if (this.items[i].dataType.equalsIgnoreCase("03")) {
                        this.items[i].value = NumberFormatUtil.format(this.items[i].value, this.items[i].decimalPlaces);
                    }
                    if (this.items[i].dataType.equalsIgnoreCase("02")) {
                        this.items[i].value = NumberFormatUtil.format(this.items[i].value, 0);
                    }
                    // 如果是附件区的类型
                    if (items[i].itemType.equalsIgnoreCase("080")) {
                        String imgId = rowValues[(m * columnCount) + i].trim();
                        String aitemValue = imgId;
                        // 首先数据库中检查一下
                        String[] fileOptions = QueryUtil.query(("select id,file_title from xt_file_index where id = '" + escapeSql(imgId) + "'"));
                        if (fileOptions.length > 0)
                            aitemValue = fileOptions[0] + "|" + fileOptions[1];
                        else
                            aitemValue = imgId + "|" + imgId;

                        this.items[i].value = aitemValue;
                    }
                    // Hidden and type 070 items again go into itemValue, which is appended to the
                    // last visible entry of this row.
                    if (items[i].itemType.equalsIgnoreCase("070")
                            || items[i].isHidden.trim().equalsIgnoreCase("1")) {
                        itemValue += items[i].renderHtml(true, row, flag, table);
                    } else {
                        // 加确认框
                        if ((this.needsXgsxConfirm(items[i].itemName, table)) || items[i].itemId.equalsIgnoreCase("sub_cw_jzpz_cw_jzpz_subxgsx")) {
                            html += "\r\n                row_html[" + (itemCount) + "]='" +
                                    items[i].renderHtml(true, row, flag,
                                            table)
                                    + "  <a href=\"#\" onClick=\"_doSelect_subarea_"
                                    + this.areaId
                                    + "_xgsx('"
                                    + " + maxcount_i + "
                                    + "\')\"><img src=\"/emadmin/images/c2/button/choose.gif\" border=0/></a>"
                                    + "'.replaceAll(\"#@\",\"\\n\");";

                        } else {
                            // Each rendered string passes through replaceAll in the browser, which
                            // turns every #@ in it into a newline before the row is built.
                            html += "\r\n                row_html[" + (itemCount) + "]='" +
                                    items[i].renderHtml(true, row, flag,
                                            table) + "'.replaceAll(\"#@\",\"\\n\");";
                        }
                        itemCount++;
                    }
                }
                html +=
                        "\r\n                row_html["
                                + Integer.toString(this.getVisibleColumnCount() - 1)
                                + "] += '" + itemValue + "'.replaceAll(\"#@\",\"\\n\");";
                html += "\r\n                maxCount = document.getElementsByName('_subarea_"
                        + this.areaId + "_maxcount')[0];";
                html +=
                        "\r\n                currentTable = document.getElementsByName('_subarea_"
                                + this.areaId + "')[0];";
                html +=
                        "\r\n                newRowHtml = row_html;";
                html +=
                        "\r\n                sumRowHtml = _subarea_" + this.areaId
                                + "_get_sum_row();";
                html +=
                        "\r\n                _addRow(maxcount_i);";
                // caozuo runs after each replayed row so the sum row includes it.
                html += "\r\n " + caozuo;
            }
            html += "\r\n</SCRIPT>";

        }
        return html;
    }

    /**
     * Concatenates buildSelectedValue for every cell of every stored row, so only zj columns
     * contribute, each as ,value. Item values are overwritten row by row and end up holding the
     * last row's values. Example: two rows whose zj column name holds a and b give ,a,b. Without
     * rows the result is empty.
     */
    public final String buildPopupValueScript() {
        String html = "";
        // 需要显示的数据
        if (rowValues != null && rowValues.length > 0) {
            int itemCount = this.items.length;
            for (int m = 0; m < this.rowValues.length / itemCount; m++) {
                for (int i = 0; i < this.items.length; i++) {
                    this.items[i].value = this.rowValues[(m * itemCount)
                            + i];
                    html += buildSelectedValue(this.items[i].itemName,
                            this.items[i].value);
                }
            }
        }
        return html;
    }

    /**
     * Emits _doSelect_subarea_<areaId>_xgsx. It reads the row's xt_cpfz fields and ch_id, and
     * opens the xgsx dialog only when sfpcgl or sfbzqgl is 1. On OK it copies pc, scrq, sxrq, yxq
     * and xgsx from the dialog arguments into the row. On cancel it redirects the top window when
     * relogin is 1, or else sets reg to _r_ on the xgsx field.
     */
    private String doSelectXgsxScript() {
        String html = "";

        html += " function _doSelect_subarea_" + this.areaId
                + "_xgsx(my_maxcount_i) {                                                                                                                                                      "
                + "\r\n";
        html += " \t\t\t\tvar sfpcgl=document.getElementsByName('_subarea_" + this.areaId
                + "_xt_cpfz_sfpcgl_'+ my_maxcount_i )[0].value;                                                                              "
                + "\r\n";
        html += " \t\t\t\tvar sfbzqgl=document.getElementsByName('_subarea_" + this.areaId
                + "_xt_cpfz_sfbzqgl_'+ my_maxcount_i )[0].value;                                                                            "
                + "\r\n";
        html += " \t\t\t\t                                                                                                                                                                                               "
                + "\r\n";
        html += " \t\t\t\tvar ch_id=document.getElementsByName('_subarea_" + this.areaId
                + "_ch_id_'+ my_maxcount_i )[0].value;                                                                                        "
                + "\r\n";
        html += "                                                                                                                                                                                                                             "
                + "\r\n";
        html += " \t\t\t\tvar xt_cpfz_pc=document.getElementsByName('_subarea_" + this.areaId
                + "_xt_cpfz_pc_'+ my_maxcount_i )[0].value;                                                                              "
                + "\r\n";
        html += "                                                                                                                                                                                                                             "
                + "\r\n";
        html += " \t\t\t\tvar xt_cpfz_scrq=document.getElementsByName('_subarea_" + this.areaId
                + "_xt_cpfz_scrq_'+ my_maxcount_i )[0].value;                                                                          "
                + "\r\n";
        html += " \t\t\t\t                                                                                                                                                                                               "
                + "\r\n";
        html += " \t\t\t\tvar xt_cpfz_sxrq=document.getElementsByName('_subarea_" + this.areaId
                + "_xt_cpfz_sxrq_'+ my_maxcount_i )[0].value;                                                                          "
                + "\r\n";
        html += "                                                                                                                                                                                                                             "
                + "\r\n";
        html += " \t\t\t\tvar xt_cpfz_yxq=document.getElementsByName('_subarea_" + this.areaId
                + "_xt_cpfz_yxq_'+ my_maxcount_i )[0].value;                                                                             "
                + "\r\n";
        html += "                                                                                                                                                                                                                              "
                + "\r\n";
        html += "                                                                                                                                                                                                                              "
                + "\r\n";
        html += "                                                                                                                                                                                                                              "
                + "\r\n";
        // The query string carries the raw field values, without encoding, to the dialog page.
        html += " \t\t\t\tvar qureryString='sfpcgl='+sfpcgl+'&sfbzqgl='+sfbzqgl+'&ch_id='+ch_id+'&xt_cpfz_pc='+xt_cpfz_pc+'&xt_cpfz_scrq='+xt_cpfz_scrq+'&xt_cpfz_sxrq='+xt_cpfz_sxrq+'&xt_cpfz_yxq='+xt_cpfz_yxq;        "
                + "\r\n";
        html += "                                                                                                                                                                                                                              "
                + "\r\n";
        html += " \t\t\t\tvar  dialogArguments=new Object;                                                                                                                                                                "
                + "\r\n";
        // When neither flag is 1, no dialog opens and reg on the xgsx field is cleared.
        html += " \t\t\t\tif (sfpcgl=='1' || sfbzqgl=='1') {                                                                                                                                                              "
                + "\r\n";
        html += " \t\t\t\t\t//xgsx必录\t " + "\r\n";
        html += " \t\t\t\t\tresult=showModalDialog('/emadmin/shared/popwindow_xgsx.jsp?'+qureryString, dialogArguments,\"resizable:Yes;dialogHeight:400px;dialogWidth:600px;\");                                                                  "
                + "\r\n";
        html += " \t\t\t\t\tif (result!=true) {                                                                                                                                                            "
                + "\r\n";
        html += " \t \t\t\t\t\tif (dialogArguments.relogin==1)" + "\r\n";
        html += " \t\t\t\t\t\t{" + "\r\n";
        html += " \t\t\t\t\t\t\twindow.top.location.href=dialogArguments.url;" + "\r\n";
        html += " \t\t\t\t\t\t\treturn;" + "\r\n";
        html += " \t\t\t\t\t\t}" + "\r\n";
        html += " \t\t\t\t\t\t document.getElementsByName('_subarea_" + this.areaId
                + "_xt_cpfz_xgsx_'+ my_maxcount_i )[0].reg = \"_r_\";                                                                                                                                                     "
                + "\r\n";
        html += " \t\t\t\t\t} else {                                                                                                                                                                       "
                + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId
                + "_xt_cpfz_pc_'+ my_maxcount_i )[0].value=dialogArguments.pc;                                        "
                + "\r\n";
        html += "                                                                                                                                                                                                                              "
                + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId
                + "_xt_cpfz_scrq_'+ my_maxcount_i )[0].value=dialogArguments.scrq;                                    "
                + "\r\n";
        html += "                                                                                                                                                                                                                              "
                + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId
                + "_xt_cpfz_sxrq_'+ my_maxcount_i )[0].value=dialogArguments.sxrq;                                    "
                + "\r\n";
        html += "                                                                                                                                                                                                                              "
                + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId
                + "_xt_cpfz_yxq_'+ my_maxcount_i )[0].value=dialogArguments.yxq;                                      "
                + "\r\n";
        html += "                                                                                                                                                                                                                              "
                + "\r\n";
        html += "                                                                                                                                                                                                                              "
                + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId
                + "_xt_cpfz_xgsx_'+ my_maxcount_i )[0].value=dialogArguments.xgsx;                                    "
                + "\r\n";
        html += "                                                                                                                                                                                                                              "
                + "\r\n";
        html += " \t\t\t\t\t}" + "\r\n";
        html += " \t\t\t\t}else{                                                                                                                                                                                               "
                + "\r\n";
        html += " \t\t\t\t\t\t document.getElementsByName('_subarea_" + this.areaId
                + "_xt_cpfz_xgsx_'+ my_maxcount_i )[0].reg = \"\";                                                                                                                                                     "
                + "\r\n";
        html += " \t\t\t\t}                                                                                                                                                                                                "
                + "\r\n";
        html += " }                                                                                                                                                                                                                            "
                + "\r\n";
        return html;
    }

    /**
     * Emits a function with the same name as doSelectXgsxScript but for another set of fields. It
     * reads the row's gys, kh, bm, gr, xm and their ids, the flag fields and amounts, plus the
     * page's _control_modul_id. It opens the dialog when sfyhz, sfbmhs, sfgrwl, sfkhwl, sfgyswl or
     * sfxmhs is 1, or when biz is non-empty.
     */
    private String doSelectXgsxScriptFull() {
        String html = "";

        html += " function _doSelect_subarea_" + this.areaId + "_xgsx(my_maxcount_i) { " + "\r\n";
        html += " \t\t\t\tvar gys=document.getElementsByName('_subarea_" + this.areaId + "_gys_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar gys_id=document.getElementsByName('_subarea_" + this.areaId + "_gys_id_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar kh=document.getElementsByName('_subarea_" + this.areaId + "_kh_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar kh_id=document.getElementsByName('_subarea_" + this.areaId + "_kh_id_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar bm=document.getElementsByName('_subarea_" + this.areaId + "_bm_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar bm_id=document.getElementsByName('_subarea_" + this.areaId + "_bm_id_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar gr=document.getElementsByName('_subarea_" + this.areaId + "_gr_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar gr_id=document.getElementsByName('_subarea_" + this.areaId + "_gr_id_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar xm=document.getElementsByName('_subarea_" + this.areaId + "_xm_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar xm_id=document.getElementsByName('_subarea_" + this.areaId + "_xm_id_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar sfbmhs=document.getElementsByName('_subarea_" + this.areaId + "_sfbmhs_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar sfgrwl=document.getElementsByName('_subarea_" + this.areaId + "_sfgrwl_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar sfkhwl=document.getElementsByName('_subarea_" + this.areaId + "_sfkhwl_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar sfgyswl=document.getElementsByName('_subarea_" + this.areaId + "_sfgyswl_'+ my_maxcount_i )[0].value;" + "           " + "\r\n";
        html += " \t\t\t\tvar sfxmhs=document.getElementsByName('_subarea_" + this.areaId + "_sfxmhs_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar sfyhz=document.getElementsByName('_subarea_" + this.areaId + "_sfyhz_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar ph=document.getElementsByName('_subarea_" + this.areaId + "_ph_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar jsfs=document.getElementsByName('_subarea_" + this.areaId + "_jsfs_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar fsrq=document.getElementsByName('_subarea_" + this.areaId + "_fsrq_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar biz=document.getElementsByName('_subarea_" + this.areaId + "_biz_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar huil=document.getElementsByName('_subarea_" + this.areaId + "_huil_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar wbdfje=document.getElementsByName('_subarea_" + this.areaId + "_wbdfje_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar wbjfje=document.getElementsByName('_subarea_" + this.areaId + "_wbjfje_'+ my_maxcount_i )[0].value;           " + "\r\n";
        html += " \t\t\t\tvar zsfs=document.getElementsByName('_subarea_" + this.areaId + "_zsfs_'+ my_maxcount_i )[0].value;           " + "\r\n";
        // _control_modul_id is read from a page-level field, not from the row.
        html += " \t\t\t\tvar _control_modul_id=document.getElementsByName('_control_modul_id' )[0].value;           " + "\r\n";
        html += "                                                                                                                                      " + "\r\n";
        html += "                                                                                                                                      " + "\r\n";
        html += "                                                                                                                                      " + "\r\n";
        html += " \t\t\t\tvar qureryString='gys='+gys+'&gys_id='+gys_id+'&kh='+kh+'&kh_id='+kh_id+'&sfyhz='+sfyhz+'&ph='+ph+'&jsfs='+jsfs+'&fsrq='+fsrq  +'&zsfs='+zsfs+'&wbjfje='+wbjfje+'&wbdfje='+wbdfje+'&huil='+huil+'&biz='+biz+'&bm='+bm+'&bm_id='+bm_id+'&gr='+gr+'&gr_id='+gr_id+'&xm='+xm+'&xm_id='+xm_id+'&sfbmhs='+sfbmhs+'&sfgrwl='+sfgrwl+'&sfkhwl='+sfkhwl+'&sfgyswl='+sfgyswl+'&sfxmhs='+sfxmhs+'&_control_modul_id='+_control_modul_id;" + "\r\n";
        html += "                                                                                                                                                                                                                              " + "\r\n";
        html += " \t\t\t\tvar  dialogArguments=new Object;                                                                                                                                                                " + "\r\n";
        html += " \t\t\t\tif (sfyhz=='1' || sfbmhs=='1' || biz !='' || sfgrwl=='1' || sfkhwl=='1' || sfgyswl=='1' || sfxmhs=='1' ) {                                                                                                                                                              " + "\r\n";
        html += " \t\t\t\t\tvar ask=true; " + "\r\n";
        html += " \t\t\t\t\tvar askcount=0; " + "\r\n";
        // Closing the dialog without OK shows an alert and opens it again, at most three times in
        // all; relogin 1 redirects the top window instead. On OK the row fields are copied from
        // the dialog arguments, and ask becomes false to end the loop.
        html += " \t\t\t\t\twhile (ask && askcount<3) { " + "\r\n";
        html += " \t\t\t\t\t\t result=showModalDialog('/emadmin/shared/popwindow_cwkmxgsx.jsp?'+qureryString, dialogArguments,\"resizable:Yes;dialogHeight:400px;dialogWidth:600px;\");                                                                  " + "\r\n";
        html += " \t\t\t\t\t\t if (result!=true) {                                                                                                                                                            " + "\r\n";
        html += " \t\t\t\t\t\t \t\t   if (dialogArguments.relogin==1)" + "\r\n";
        html += " \t\t\t\t\t\t \t\t\t   {" + "\r\n";
        html += " \t\t\t\t\t\t \t\t\t\t\twindow.top.location.href=dialogArguments.url;" + "\r\n";
        html += " \t\t\t\t\t\t \t\t\t\t\treturn;" + "\r\n";
        html += " \t\t\t\t\t\t \t\t\t   }" + "\r\n";
        html += " \t\t\t\t\t\t\t\t   alert('不能直接关闭窗口，请点击\u201c确定\u201d按扭！');                                                                                                                                                      " + "\r\n";
        html += " \t\t\t\t\t\t\t\t   ask=true; askcount++;                                                                                                                                                      " + "\r\n";
        html += " \t\t\t\t\t\t } else {                                                                                                                                                                       " + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_gys_'+ my_maxcount_i )[0].value=dialogArguments.gys;                                        " + "\r\n";
        html += "                                                                                                                                                                                                                              " + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_gys_id_'+ my_maxcount_i )[0].value=dialogArguments.gys_id;                                    " + "\r\n";
        html += "                                                                                                                                                                                                                              " + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_kh_'+ my_maxcount_i )[0].value=dialogArguments.kh;                                    " + "\r\n";
        html += "                                                                                                                                                                                                                              " + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_kh_id_'+ my_maxcount_i )[0].value=dialogArguments.kh_id;                                      " + "\r\n";
        html += "                                                                                                                                                                                                                              " + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_bm_'+ my_maxcount_i )[0].value=dialogArguments.bm;                                      " + "\r\n";
        html += "                                                                                                                                                                                                                              " + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_bm_id_'+ my_maxcount_i )[0].value=dialogArguments.bm_id;                                        " + "\r\n";
        html += "                                                                                                                                                                                                                              " + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_gr_'+ my_maxcount_i )[0].value=dialogArguments.gr;                                    " + "\r\n";
        html += "                                                                                                                                                                                                                              " + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_gr_id_'+ my_maxcount_i )[0].value=dialogArguments.gr_id;                                    " + "\r\n";
        html += "                                                                                                                                                                                                                              " + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_xm_'+ my_maxcount_i )[0].value=dialogArguments.xm;                                      " + "\r\n";
        html += "                                                                                                                                                                                                                              " + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_xm_id_'+ my_maxcount_i )[0].value=dialogArguments.xm_id;                                      " + "\r\n";
        html += "                                                                                                                                                                                                                              " + "\r\n";
        // huil, wbdfje, dfje, wbjfje and jfje are copied only when biz is non-empty; the remaining
        // fields are copied in every OK case.
        html += " \t\t\t\tif ( biz !=''  ) {  " + "\r\n";
        html += " \t\t\t\t\t\t\t\t\tdocument.getElementsByName('_subarea_" + this.areaId + "_huil_'+ my_maxcount_i )[0].value=dialogArguments.huil;                                      " + "\r\n";
        html += "  " + "\r\n";
        html += " \t\t\t\t\t\t\t\t\tdocument.getElementsByName('_subarea_" + this.areaId + "_wbdfje_'+ my_maxcount_i )[0].value=dialogArguments.wbdfje;                                      " + "\r\n";
        html += "  " + "\r\n";
        html += " \t\t\t\t\t\t\t\t\tdocument.getElementsByName('_subarea_" + this.areaId + "_dfje_'+ my_maxcount_i )[0].value=dialogArguments.dfje;                                      " + "\r\n";
        html += "  " + "\r\n";
        html += " \t\t\t\t\t\t\t\t\tdocument.getElementsByName('_subarea_" + this.areaId + "_wbjfje_'+ my_maxcount_i )[0].value=dialogArguments.wbjfje;                                      " + "\r\n";
        html += "  " + "\r\n";
        html += " \t\t\t\t\t\t\t\t\tdocument.getElementsByName('_subarea_" + this.areaId + "_jfje_'+ my_maxcount_i )[0].value=dialogArguments.jfje;                                      " + "\r\n";
        html += "  " + "\r\n";
        html += " \t\t\t\t}   " + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_ph_'+ my_maxcount_i )[0].value=dialogArguments.ph;                                      " + "\r\n";
        html += "  " + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_jsfs_'+ my_maxcount_i )[0].value=dialogArguments.jsfs;                                      " + "\r\n";
        html += "  " + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_fsrq_'+ my_maxcount_i )[0].value=dialogArguments.fsrq;                                      " + "\r\n";
        html += "  " + "\r\n";
        html += "                                                                                                                                                                                                                              " + "\r\n";
        html += " \t\t\t\t\t\t\t\t   document.getElementsByName('_subarea_" + this.areaId + "_xgsx_'+ my_maxcount_i )[0].value=dialogArguments.xgsx;                                    " + "\r\n";
        html += " \t\t\t\t\t\t\t\t   ask=false;                                                                                                                                                      " + "\r\n";
        html += "                                                                                                                                                                                                                              " + "\r\n";
        html += " \t\t\t\t\t\t }" + "\r\n"
                + "\t\t\t\t\t}                                                                                                                                                                              " + "\r\n";
        html += " \t\t\t\t}                                                                                                                                                                                               " + "\r\n";
        html += " \t\t\t\t                                                                                                                                                                                                " + "\r\n";
        html += " }                                                                                                                                                                                                                            " + "\r\n";

        return html;
    }

    /**
     * 判断对应列是否需要触发 XGSX 弹出确认。
     *
     * @param colName 列名
     * @param table   请求对象
     * @return true 表示需要
     */
    private boolean needsXgsxConfirm(String colName, HttpServletRequest table) {
        // Answers true only for the column xt_cpfz_xgsx, and only when the area table's metadata
        // reports isPcEnabled and some column's popup config has pcType 2. The table and popup
        // lookups run on every call, and renderScript calls this once per item and once more per
        // stored row.
        if (TextUtils.isBlank(colName)) {
            return false;
        }
        boolean isPc = false;
        TableDefine ta = TableMetaHelper.getTableInfo(this.tableName);
        if (ta.isPcEnabled()) {
            for (int i = 0; i < this.items.length; i++) {
                if (!TextUtils.isBlank(items[i].popupSourceId)) {
                    // Items are checked in order, and the first popup with pcType 2 ends the scan.
                    if (PopupHelper.getPopup(items[i].popupSourceId, table).pcType.equalsIgnoreCase("2")) {
                        isPc = true;
                        break;
                    }
                }
            }
        }
        if (!isPc) {
            return false;
        }
        if ((colName.equalsIgnoreCase("xt_cpfz_xgsx"))) {
            return true;
        }
        return false;
    }

    @SneakyThrows
    private String buildPopupScript(HttpServletRequest table) {

        String html = "";
        boolean hasXgsx = false;
        boolean hasCwXgsx = false;
        PopupConfig pc = null;
        if (this.getFirstPopupItem() != null) {
            html += "\r\n";
            pc = new PopupConfig();
            pc.load(this.getFirstPopupItem().popupSourceId);
            // The batch function exists only when the first popup's config has a bachPopTitle,
            // matching the button renderHtml adds.
            if (!pc.bachPopTitle.equalsIgnoreCase("")) {
                html +=
                        "\r\nfunction _subarea_" + this.areaId + "_bach_add_row(){ ";
                html += " \r\n\tvar  mySubDialog = new Object;";
                String sumPopTxtRemark = "";
                TableDefine billSubArea = null;
                TableDefine popSizeTa = null;
                billSubArea = TableMetaHelper.getTableInfo(this.tableName);
                popSizeTa = TableMetaHelper.getTableInfo(this.popSize);
                // Each dynamic filter of the popup becomes a JavaScript variable named after its
                // paramName. The popCtrl whose filterColumn matches supplies the value: from the
                // same row's field for area type sub, or from a main-form field otherwise. An
                // empty value alerts with that column's title and returns before the dialog opens.
                if (pc.dynamicFilters != null) {
                    for (int pop_param_index = 0; pop_param_index < pc.dynamicFilters.length;
                            pop_param_index++) {
                        // 取得弹出窗口的动态参数的参数名
                        String pop_param_name = pc.dynamicFilters[pop_param_index].paramName.trim();
                        // The variable is declared before any value is assigned, so the URL below
                        // can reference it even when no popCtrl matches the parameter.
                        html += " \r\n\tvar  " + pop_param_name + ";";
                        // 计算弹出窗口动态参数的取值
                        for (int pop_ctrl_index = 0; pop_ctrl_index < this.getFirstPopupItem().popCtrls.length;
                                pop_ctrl_index++) {
                            if (this.getFirstPopupItem().popCtrls[pop_ctrl_index].filterColumn.trim().equalsIgnoreCase(pop_param_name)) {
                                String element_name = this.getFirstPopupItem().popCtrls[pop_ctrl_index].sourceField.trim();
                                if (this.getFirstPopupItem().popCtrls[pop_ctrl_index].popCtrlFromAreaType.equalsIgnoreCase("sub")) {
                                    String current_sub_bill_area_column = PopupHelper.lookupItemName(this.tableName,
                                            element_name);
                                    html += " \r\n            " + pop_param_name +
                                            " = document.getElementsByName('_subarea_" + areaId + "_" + element_name
                                            + "_' + my_maxcount_i)[0].value;";

                                    html += " if ( " + pop_param_name + ".length<1)\r\n";
                                    html += " {\r\n";
                                    html += "alert(\"请先录入本行的 " + billSubArea.getColumnTitle(current_sub_bill_area_column) +
                                            "  信息\");\r\n";
                                    html += "document.getElementsByName('_subarea_" + areaId
                                            + "_" + current_sub_bill_area_column + "_' + my_maxcount_i)[0].focus();";
                                    html += "return;  \r\n";
                                    html += " }\r\n";
                                } else {
                                    String mainTableSubArea = PopupHelper.lookupItemName(this.popSize,
                                            element_name);
                                    html +=
                                            " \r\n\t"
                                                    + pop_param_name
                                                    + " = document.getElementsByName('"
                                                    + element_name
                                                    + "')[0].value;";
                                    html += " \r\n\tif ( " + pop_param_name + ".length<1){";
                                    html +=
                                            " \r\n\t\t"
                                                    + "alert(\"请先录入 "
                                                    + popSizeTa.getColumnTitle(mainTableSubArea) + "  信息\");";

                                    html += " \r\n\t\tdocument.getElementsByName('" + mainTableSubArea + "')[0].focus();";

                                    html += " \r\n\t\treturn;";
                                    html += " \r\n\t}";
                                }
                                break;
                            }
                        }
                        // Every filter parameter is added to the URL after keywords, encoded twice
                        // with encodeURIComponent, in the order of dynamicFilters.
                        sumPopTxtRemark += "+'&" + pop_param_name + "='+encodeURIComponent(encodeURIComponent(" + pop_param_name + "))";
                    }
                }
                // pop_replace_item is handled as in the barcode script, but with single quotes,
                // because this URL is a single-quoted JavaScript string.
                String replace_item = TextUtils.lookupKeyValue(this.getFirstPopupItem().params, "pop_replace_item");

                String tmp_str = "";
                String extStr = "";
                if (!TextUtils.isBlank(replace_item)) {
                    String replace_temp[] = replace_item.split("\\|");
                    for (int i = 0; i < replace_temp.length; i++) {
                        html += " \r\n                 var  " + replace_temp[i] + "=document.getElementsByName('" + replace_temp[i] + "')[0].value ;";
                        tmp_str += "'+'&" + replace_temp[i] + "='+encodeURIComponent(encodeURIComponent(" + replace_temp[i] + "))+'";
                        extStr += replace_temp[i] + ",";
                    }
                    if (!TextUtils.isBlank(extStr)) {
                        extStr = extStr.substring(0, extStr.length() - 1);
                        extStr = "&rep_item=" + extStr;
                        tmp_str = extStr + tmp_str;
                    }
                }

                // bringinitems passes popupValueIndexs, the popup's source columns, and popid
                // passes the popup source id. czbm and cz_id follow only when both operation
                // fields are set.
                html += " \r\n\tresult=showModalDialog('/emadmin/shared/bachpopwindow.jsp?bringinitems="
                        + this.getFirstPopupItem().popupValueIndexs + "&popid=" + this.getFirstPopupItem().popupSourceId;

                // incolns are the target columns in this area, taken from popupValueItemIds.
                String[] incolns = TextUtils.splitTrimmed(this.getFirstPopupItem().popupValueItemIds, ",");
                TableDefine ta = TableMetaHelper.getTableInfo(pc.tableName);
                String[] attrs = null;
                attrs = ta.getColumnIndexes(this.getFirstPopupItem().popupValueIndexs);
                String[] fromcolns = TextUtils.splitTrimmed(this.getFirstPopupItem().popupValueIndexs, ",");
                String[] combyvalue = null;
                // combyvalue is one entry shorter than attrs when the last source column is id.
                // Values are copied into rows only when the number of targets equals its length.
                // Example: sources bm,mc,id with three attrs entries and targets chbm,chmc give
                // length 2, so both targets are filled.
                if (fromcolns.length > 0 && fromcolns[fromcolns.length - 1].equals("id")) {
                    combyvalue = new String[attrs.length - 1];
                } else {
                    combyvalue = new String[attrs.length];
                }
                if (incolns.length == attrs.length - 1) {
                    System.arraycopy(attrs, 0, combyvalue, 0, combyvalue.length - 1);
                }

                if (!TextUtils.isBlank(this.operationCode) && !TextUtils.isBlank(this.operationId)) {
                    html += "&czbm=" + this.operationCode.trim() + "&cz_id=" + this.operationId.trim();
                }

                if (!TextUtils.isBlank(tmp_str)) {
                    html += tmp_str;
                }

                html += "&keywords='" + sumPopTxtRemark
                        + ", mySubDialog,\""
                        + pc.windowFeatures
                        + "\");";
                // result is the number of records chosen. For each one a new row is added, and
                // target k takes mySubDialog[i][k + 1], so index 0 of every returned record is
                // skipped. onchange and onblur are fired on each filled field.
                html += " \r\n\tif (result==0 || result==null) {";
                html += " \r\n\t\treturn;";
                html += " \r\n\t} else {";
                html += " \r\n\t\tfor(var i=0;i<result;i++){";
                html +=
                        " \r\n\t\t\tvar\tmy_maxcount_i=_subarea_" + this.areaId + "_add_new_row();";

                if (incolns.length > 0 && incolns.length == combyvalue.length) {
                    for (int i = 0; i < incolns.length; i++) {

                        html +=
                                " \r\n\t\t\t" + "document.getElementsByName('_subarea_"
                                        + this.areaId + "_" + incolns[i] + "_'+ my_maxcount_i )[0].value=mySubDialog[i]["
                                        + (Integer.toString(i + 1)) + "];";
                        // A text input with a non-empty value is widened to the value's length,
                        // with each character matched by the regex counted as two.
                        html += " \r\n\t\t\tif (document.getElementsByName('_subarea_" + this.areaId + "_" + incolns[i] + "_'+ my_maxcount_i )[0].type=='text' && (mySubDialog[i][" + (Integer.toString(i + 1)) + "]).length>0) document.getElementsByName('_subarea_" + this.areaId + "_" + incolns[i] + "_'+ my_maxcount_i )[0].size=(mySubDialog[i][" + (Integer.toString(i + 1)) + "]).replace(/[^x00-xFF]/g,'**').length;";

                        html +=
                                " \r\n\r\n\t\t\tdocument.getElementsByName('_subarea_"
                                        + this.areaId + "_" + incolns[i] + "_'+ my_maxcount_i )[0].fireEvent('onchange') ;";

                        html +=
                                " \r\n\r\n\t\t\tdocument.getElementsByName('_subarea_"
                                        + this.areaId + "_" + incolns[i] + "_'+ my_maxcount_i )[0].fireEvent('onblur') ;";

                    }

                }
                html += " \r\n\t\t}";
                // After all records are added, _subToMain_All and _main_to_sub_all run once.
                html += " \r\n\t\t_count_subarea_" + this.areaId + "_subToMain_All();";
                html += " \r\n\t\t_main_to_sub_all();";
                html += " \r\n\t} ";

                html += "\r\n} ";
            }
        }

        for (int i = 0; i < this.items.length; i++) {
            // Type 200 gets a function that passes the cell value and, when params names
            // dmp_sl_col, that column's value to a modal dialog. On OK it writes tmValue[0] back
            // to the cell.
            if (this.items[i].itemType.equalsIgnoreCase("200")) {
                // 动态金额
                html +=
                        "\r\nfunction _doSelect_subarea_dpm_" + this.areaId + "_"
                                + this.items[i].itemName + "(my_maxcount_i) { ";
                html += " \r\n              \t\t\t\t var  tmValue = new Array(2);  ";
                // tmValue[1] is filled only when the item has params; the dialog otherwise
                // receives just the cell value.
                if (!TextUtils.isBlank(this.items[i].params)) {
                    String template1 = TextUtils.lookupKeyValue(this.items[i].params, "dmp_sl_col");
                    html += " \r\n              \t\t\t\t tmValue[1] = document.getElementsByName('_subarea_" + areaId + "_" + template1 + "_'+ my_maxcount_i )[0].value; ";
                }
                html += " \r\n                               tmValue[0]=document.getElementsByName('_subarea_" + this.areaId
                        + "_" + this.items[i].itemName + "_'+ my_maxcount_i )[0].value; ";
                html += " \r\n                               result=showModalDialog('/emadmin/shared/w_pop_dpm.jsp' , tmValue,\"resizable:Yes;status:no;dialogHeight:600px;dialogWidth:800px;\"); ";
                html += " \r\n                               if (result!=true) { ";
                html += " \r\n                                         return; ";
                html += " \r\n                              } else { ";
                html += " \r\n \t\t\t\t\t\t\t\t\tdocument.getElementsByName('_subarea_" + this.areaId
                        + "_" + this.items[i].itemName + "_'+ my_maxcount_i )[0].value=tmValue[0];";
                html += " \r\n              \t\t\t\t }  ";

                html += " \r\n              ";
                html += " \r\n} ";
                html += "\r\n\r\n";
            }

            // Type 120 must name both the target columns and the source columns; otherwise
            // generation stops with an exception that names the column's title.
            if (this.items[i].itemType.equalsIgnoreCase("120")) {
                if (TextUtils.isBlank(this.items[i].popupValueItemIds)) {
                    throw new Exception(items[i].itemTitle + " 的弹出窗口定义不正确，没有定义带入的位置！");
                }
                if (TextUtils.isBlank(this.items[i].popupValueIndexs)) {
                    throw new Exception(items[i].itemTitle + " 的弹出窗口定义不正确，没有定义弹出参照的来源！");
                }

                html +=
                        "\r\nfunction _doSelect_subarea_" + this.areaId + "_"
                                + this.items[i].itemName + "(my_maxcount_i) { ";
                html += " \r\n                 var  mySubDialog = new Object;";
                String ispopdefaultvalue = "";
                // idValue, sent as keywords, is the cell's current value unless the
                // ispopdefaultvalue param is 0, in which case an empty keyword is sent.
                if (TextUtils.isBlank(ispopdefaultvalue = TextUtils.lookupKeyValue(items[i].params, "ispopdefaultvalue"))) {
                    html += " \r\n                 var  idValue = document.getElementsByName('_subarea_" +
                            areaId + "_" + items[i].itemName + "_' + my_maxcount_i)[0].value;";
                } else if (!TextUtils.isBlank(ispopdefaultvalue) && ispopdefaultvalue.equalsIgnoreCase("0")) {
                    html += " \r\n                 var  idValue=''" + " ;";
                }

                String replace_item = TextUtils.lookupKeyValue(items[i].params, "pop_replace_item");
                String tmp_str = "";
                String extStr = "";
                if (!TextUtils.isBlank(replace_item)) {
                    String replace_temp[] = replace_item.split("\\|");
                    for (int j = 0; j < replace_temp.length; j++) {
                        html += " \r\n                 var  " + replace_temp[j] + "=document.getElementsByName('" + replace_temp[j] + "')[0].value ;";
                        tmp_str += "'+'&" + replace_temp[j] + "='+encodeURIComponent(encodeURIComponent(" + replace_temp[j] + "))+'";
                        extStr += replace_temp[j] + ",";
                    }
                    if (!TextUtils.isBlank(extStr)) {
                        extStr = extStr.substring(0, extStr.length() - 1);
                        extStr = "&rep_item=" + extStr;
                        tmp_str = extStr + tmp_str;
                    }
                }

                String sumPopTxtRemark2 = "";
                // pc is loaded again for each type 120 column through PopupHelper.getPopup. The
                // variable is shared with the type 210 branch below.
                pc = PopupHelper.getPopup(items[i].popupSourceId, table);

                TableDefine billSubArea = null;
                TableDefine popSizeTa = null;
                billSubArea = TableMetaHelper.getTableInfo(this.tableName);
                popSizeTa = TableMetaHelper.getTableInfo(this.popSize);

                // Dynamic filters work as in the batch function, except that focus moves to the
                // missing field only when that field is not read-only.
                if (pc.dynamicFilters != null) {
                    for (int pop_param_index = 0; pop_param_index < pc.dynamicFilters.length;
                            pop_param_index++) {
                        // 取得弹出窗口的动态参数的参数名
                        String pop_param_name = pc.dynamicFilters[pop_param_index].paramName.trim();
                        html += " \r\n                 var  " + pop_param_name + ";";
                        // 计算弹出窗口动态参数的取值
                        for (int pop_ctrl_index = 0; pop_ctrl_index < items[i].popCtrls.length;
                                pop_ctrl_index++) {
                            if (items[i].popCtrls[pop_ctrl_index].filterColumn.trim().equalsIgnoreCase(pop_param_name)) {
                                String element_name = items[i].popCtrls[pop_ctrl_index].sourceField.trim();
                                if (items[i].popCtrls[pop_ctrl_index].popCtrlFromAreaType.equalsIgnoreCase("sub")) {
                                    String current_sub_bill_area_column = PopupHelper.lookupItemName(this.tableName,
                                            element_name);
                                    html += " \r\n            " + pop_param_name +
                                            " = document.getElementsByName('_subarea_" + areaId + "_" + element_name
                                            + "_' + my_maxcount_i)[0].value;";
                                    html += " if ( " + pop_param_name + ".length<1)\r\n";
                                    html += " {\r\n";
                                    html += "alert(\"请先录入本行的 " + billSubArea.getColumnTitle(current_sub_bill_area_column) +
                                            "  信息\");\r\n";
                                    html += "if(!document.getElementsByName('_subarea_" + areaId
                                            + "_" + current_sub_bill_area_column + "_' + my_maxcount_i)[0].readOnly)";
                                    html += "\tdocument.getElementsByName('_subarea_" + areaId
                                            + "_" + current_sub_bill_area_column + "_' + my_maxcount_i)[0].focus();\r\n";
                                    html += "return;  \r\n";
                                    html += " }\r\n";
                                } else {
                                    String mainTableSubArea = PopupHelper.lookupItemName(this.popSize,
                                            element_name);
                                    html +=
                                            " \r\n"
                                                    + "            "
                                                    + pop_param_name
                                                    + " = document.getElementsByName('"
                                                    + element_name
                                                    + "')[0].value;";
                                    html += " if ( " + pop_param_name + ".length<1)\r\n";
                                    html += " {\r\n";
                                    html += "alert(\"请先录入 "
                                            + popSizeTa.getColumnTitle(mainTableSubArea) +
                                            "  信息\");\r\n";
                                    html += "if(!document.getElementsByName('" +
                                            mainTableSubArea + "')[0].readOnly)";
                                    html += "\tdocument.getElementsByName('" + mainTableSubArea + "')[0].focus();\r\n";

                                    html += "return;  \r\n";
                                    html += " }\r\n";
                                }
                                break;
                            }
                        }
                        sumPopTxtRemark2 += "+'&" + pop_param_name + "='+encodeURIComponent(encodeURIComponent(" + pop_param_name + "))";
                    }
                }

                // The dialog URL carries bringinitems, popid, the optional operation pair and the
                // replace items, then the double-encoded idValue as keywords followed by the
                // filter parameters. Window features come from the popup config.
                html +=
                        " \r\n                 result=showModalDialog('/emadmin/shared/popwindow.jsp?bringinitems="
                                + items[i].popupValueIndexs + "&popid=" + items[i].popupSourceId;
                if (!TextUtils.isBlank(this.operationCode) && !TextUtils.isBlank(this.operationId)) {
                    html += "&czbm=" + this.operationCode.trim() + "&cz_id=" + this.operationId.trim();
                }

                if (!TextUtils.isBlank(tmp_str)) {
                    html += tmp_str;
                }

                html += "&keywords=' + encodeURIComponent(encodeURIComponent(idValue))" +
                        sumPopTxtRemark2
                        + ", mySubDialog,\""
                        + pc.windowFeatures
                        + "\");";
                html += " \r\n                 if (result!=true) {";
                html += " \r\n                           return;";
                html += " \r\n                 } else {";
                String[] incolns = TextUtils.splitTrimmed(items[i].popupValueItemIds, ",");

                TableDefine ta = TableMetaHelper.getTableInfo(pc.tableName);
                String[] attrs = null;
                String[] fromcolns = null;
                attrs = ta.getColumnIndexes(items[i].popupValueIndexs);
                fromcolns = TextUtils.splitTrimmed(items[i].popupValueIndexs, ",");

                String[] combyvalue = null;
                if (fromcolns.length > 0 && fromcolns[fromcolns.length - 1].equals("id")) {
                    combyvalue = new String[attrs.length - 1];
                } else {
                    combyvalue = new String[attrs.length];
                }
                if (incolns.length == attrs.length - 1) {
                    System.arraycopy(attrs, 0, combyvalue, 0, combyvalue.length - 1);
                }

                // Before filling, every column whose name contains xgsx is cleared in the row, so
                // an earlier xgsx choice does not stay with the new popup values.
                if (incolns.length > 0 && incolns.length == combyvalue.length) {
                    // 清空xgsx字段
                    for (int m = 0; m < this.items.length; m++) {
                        if (this.items[m].itemName.indexOf("xgsx") >= 0) {
                            html +=
                                    " \r\n                           " +
                                            "document.getElementsByName('_subarea_" +
                                            areaId + "_" + this.items[m].itemName + "_'+ my_maxcount_i )[0].value=\"\";";
                        }
                    }
                    // Targets take mySubDialog[0][m + 1] from the single chosen record, and each
                    // filled field gets its size adjusted and onchange and onblur fired.
                    for (int m = 0; m < incolns.length; m++) {

                        html +=
                                " \r\n                           " +
                                        "document.getElementsByName('_subarea_" +
                                        areaId + "_" + incolns[m] + "_'+ my_maxcount_i )[0].value=mySubDialog[0]["
                                        + (Integer.toString(m + 1)) + "];";
                        html += " \r\n if (document.getElementsByName('_subarea_" + this.areaId + "_" + incolns[m] + "_'+ my_maxcount_i )[0].type=='text' && (mySubDialog[0][" + (Integer.toString(m + 1)) + "]).length>0) document.getElementsByName('_subarea_" + this.areaId + "_" + incolns[m] + "_'+ my_maxcount_i )[0].size=(mySubDialog[0][" + (Integer.toString(m + 1)) + "]).replace(/[^x00-xFF]/g,'**').length;";

                        html +=
                                " \r\n"
                                        + "  document.getElementsByName('_subarea_"
                                        + areaId + "_" + incolns[m] + "_'+ my_maxcount_i )[0].fireEvent('onchange') ;";
                        html +=
                                " \r\n"
                                        + "  document.getElementsByName('_subarea_"
                                        + areaId + "_" + incolns[m] + "_'+ my_maxcount_i )[0].fireEvent('onblur') ;";

                    }
                    // Focus and selection go to the first target; the incolns.length > 0 test
                    // above guarantees it exists.
                    html +=
                            " \r\n"
                                    + "  document.getElementsByName('_subarea_"
                                    + areaId + "_" + incolns[0] + "_'+ my_maxcount_i)[0].focus();";
                    html +=
                            " \r\n"
                                    + "  document.getElementsByName('_subarea_"
                                    + areaId + "_" + incolns[0] + "_'+ my_maxcount_i)[0].select();";

                }

                // For the listed popup sources on a table with isPcEnabled, the function also
                // calls the row's xgsx function, and hasXgsx makes the method append
                // doSelectXgsxScript once at the end.
                TableDefine billTable = TableMetaHelper.getTableInfo(this.tableName);
                if ((items[i].popupSourceId.equalsIgnoreCase("win_ck_chda_wpc_cg") && billTable.isPcEnabled()) ||
                        items[i].popupSourceId.equalsIgnoreCase("win_ck_chda_wpc") && billTable.isPcEnabled() ||
                        (items[i].popupSourceId.equalsIgnoreCase("win_sub_ck_chda_wpc") && billTable.isPcEnabled()) ||
                        (items[i].popupSourceId.equalsIgnoreCase("win_scan_scrwd_sub") && billTable.isPcEnabled()) ||
                        (items[i].popupSourceId.equalsIgnoreCase("win_chda") && billTable.isPcEnabled())) {
                    hasXgsx = true;

                    html +=
                            " \r\n                           " + "_doSelect_subarea_"
                                    + this.areaId + "_xgsx(my_maxcount_i);";
                }
                // win_cw_kjkm_with_hl calls the same function name, but sets hasCwXgsx, which
                // appends doSelectXgsxScriptFull instead.
                if (items[i].popupSourceId.equalsIgnoreCase("win_cw_kjkm_with_hl")) {
                    hasCwXgsx = true;

                    html +=
                            " \r\n                           " + "_doSelect_subarea_"
                                    + this.areaId + "_xgsx(my_maxcount_i);";
                }

                html +=
                        " \r\n                 _count_subarea_" + this.areaId
                                + "_subToMain_All();";
                html += " \r\n                 _main_to_sub_all();";
                html += " \r\n                 } ";

                html += " \r\n} ";

                html += "\r\n\r\n";
            }
            // Type 210 also needs extraSetting, the page opened as the dialog. The same
            // target-length check as type 120 decides whether values are copied back.
            if (this.items[i].itemType.equalsIgnoreCase("210")) {
                if (TextUtils.isBlank(this.items[i].popupValueItemIds)) {
                    throw new Exception(items[i].itemTitle + " 的弹出窗口定义不正确，没有定义带入的位置！");
                }
                if (TextUtils.isBlank(this.items[i].popupValueIndexs)) {
                    throw new Exception(items[i].itemTitle + " 的弹出窗口定义不正确，没有定义弹出参照的来源！");
                }
                if (TextUtils.isBlank(this.items[i].extraSetting)) {
                    throw new Exception(items[i].itemTitle + " 的弹出挂接不正确，没有定义弹出地址[ext_popup_link]！");
                }

                String[] incolns = TextUtils.splitTrimmed(items[i].popupValueItemIds, ",");
                String[] sourceCols = TextUtils.splitTrimmed(items[i].popupValueIndexs, ",");
                // ta comes from pc.tableName, where pc is the popup config loaded last in this
                // method, either by the batch block or by an earlier type 120 column.
                TableDefine ta = TableMetaHelper.getTableInfo(pc.tableName);
                String[] attrs = null;
                String[] fromcolns = null;
                attrs = ta.getColumnIndexes(items[i].popupValueIndexs);
                fromcolns = TextUtils.splitTrimmed(items[i].popupValueIndexs, ",");

                String[] combyvalue = null;
                if (fromcolns.length > 0 && fromcolns[fromcolns.length - 1].equals("id")) {
                    combyvalue = new String[attrs.length - 1];
                } else {
                    combyvalue = new String[attrs.length];
                }
                if (incolns.length == attrs.length - 1) {
                    System.arraycopy(attrs, 0, combyvalue, 0, combyvalue.length - 1);
                }

                html +=
                        "\r\nfunction _doSelect_subarea_" + this.areaId + "_"
                                + this.items[i].itemName + "(my_maxcount_i) { ";
                // mySubDialog starts with one entry per source column, each holding the row's
                // current value of that column, so the dialog can read them.
                html += " \r\n                 var  mySubDialog = new Array(" + sourceCols.length + ");";
                for (int j = 0; j < sourceCols.length; j++) {
                    html += " \r\n                 " +
                            "mySubDialog[" + j + "] = document.getElementsByName('_subarea_" + areaId
                            + "_" + sourceCols[j] + "_' + my_maxcount_i)[0].value;";

                }

                // modul_id falls back to the _control_modul_id parameter when the request has no
                // modul_id.
                String modul_id = table.getParameter("modul_id");
                if (modul_id == null) {
                    modul_id = table.getParameter("_control_modul_id");
                }
                html +=
                        " \r\n                 result=showModalDialog('" + items[i].extraSetting + "?bringinitems="
                                + items[i].popupValueIndexs + "&popid=" + items[i].popupSourceId + "&modul_id=" + modul_id;

                html += "', mySubDialog,\"resizable:Yes;status:no;dialogHeight:600px;dialogWidth:800px;scroll:no\");";
                html += " \r\n                 if (result!=true) {";
                html += " \r\n                           return;";
                html += " \r\n                 } else {";

                // Values come back from mySubDialog[0][m + 1], as in type 120, followed by the
                // same size, event and focus steps.
                if (incolns.length > 0 && incolns.length == combyvalue.length) {
                    for (int m = 0; m < incolns.length; m++) {

                        html += " \r\n                           " +
                                "document.getElementsByName('_subarea_" + areaId
                                + "_" + incolns[m] + "_'+ my_maxcount_i )[0].value=mySubDialog[0]["
                                + (Integer.toString(m + 1)) + "];";
                        html += " \r\n if (document.getElementsByName('_subarea_" + this.areaId + "_" + incolns[m] + "_'+ my_maxcount_i )[0].type=='text' && (mySubDialog[0][" + (Integer.toString(m + 1)) + "]).length>0) document.getElementsByName('_subarea_" + this.areaId + "_" + incolns[m] + "_'+ my_maxcount_i )[0].size=(mySubDialog[0][" + (Integer.toString(m + 1)) + "]).replace(/[^x00-xFF]/g,'**').length;";

                        html +=
                                " \r\n"
                                        + "  document.getElementsByName('_subarea_"
                                        + areaId + "_" + incolns[m] + "_'+ my_maxcount_i )[0].fireEvent('onchange') ;";
                        html +=
                                " \r\n"
                                        + "  document.getElementsByName('_subarea_"
                                        + areaId + "_" + incolns[m] + "_'+ my_maxcount_i )[0].fireEvent('onblur') ;";

                    }
                    html +=
                            " \r\n"
                                    + "  document.getElementsByName('_subarea_"
                                    + areaId + "_" + incolns[0] + "_'+ my_maxcount_i)[0].focus();";
                    html +=
                            " \r\n"
                                    + "  document.getElementsByName('_subarea_"
                                    + areaId + "_" + incolns[0] + "_'+ my_maxcount_i)[0].select();";

                }

                html +=
                        " \r\n                 _count_subarea_" + this.areaId
                                + "_subToMain_All();";
                html += " \r\n                 _main_to_sub_all();";
                html += " \r\n                 } ";

                html += " \r\n} ";

                html += "\r\n\r\n";
            }
        }

        if (hasXgsx) {
            html += doSelectXgsxScript();
        }
        if (hasCwXgsx) {
            html += doSelectXgsxScriptFull();
        }

        return html;
    }

    /**
     * Emits one call per item with a sumtomaincol param, naming the matching _subUpdateMainItem_
     * function from buildCountScript. _deleteRow uses this to refresh main-form fields after rows
     * are removed.
     */
    private String buildSumUpdateScript() {
        String html = "";
        // 如果有求和列-设置
        for (int i = 0; i < this.items.length; i++) {
            String template_getsumtomaincol = "";
            if (!TextUtils.isBlank(template_getsumtomaincol = TextUtils.lookupKeyValue(this.items[i].params, "sumtomaincol"))) {
                html += "\t\t _count_subarea_" + this.areaId + "_subUpdateMainItem_" + template_getsumtomaincol + "();\r\n";
            }
        }
        return html;
    }

    /**
     * Returns the per-item functions followed by _count_subarea_<areaId>_subToMain_All, which
     * calls every sumtomaincol update. Formula functions named _count_subarea_<areaId>_<itemName>
     * recompute a cell from other cells in the same row, round it to decimalPlaces, blank NaN or
     * Infinity, and update the sum row and the main field.
     */
    @SneakyThrows
    private String buildCountScript() {
        String html = "";
        String func_remark = "";
        // 如果有求和列-函数
        html += "\r\n function _count_subarea_" + this.areaId + "_subToMain_All() {";
        for (int i = 0; i < this.items.length; i++) {
            String template_getsumtomaincol = "";
            String template_getsumtomaincol2 = "";
            // For a sumtomaincol item, the update function copies a value into the named main-form
            // field. With just the header and one row it copies that row's own value; otherwise it
            // copies the sum input. It then fires onchange on the main field. A table with only
            // the header row is left alone.
            if (!TextUtils.isBlank(template_getsumtomaincol = TextUtils.lookupKeyValue(this.items[i].params, "sumtomaincol"))) {
                template_getsumtomaincol2 = template_getsumtomaincol;
                html += "\r\n  " + "_count_subarea_" + this.areaId + "_subUpdateMainItem_" + template_getsumtomaincol + "();";
                func_remark += "\r\n" + "function  _count_subarea_" + this.areaId + "_subUpdateMainItem_" + template_getsumtomaincol + "()" + " \r\n ";
                func_remark += "{" + " \r\n ";
                func_remark += "   currentTable = document.getElementsByName('_subarea_" + this.areaId + "')[0];       \r\n ";
                func_remark += "   if(currentTable.rows.length==1) return;       \r\n ";
                func_remark += "   if(currentTable.rows.length==2){       \r\n ";
                func_remark += "             var real_index=currentTable.rows.item(1).cells.item(0).all.item(0).value;       \r\n ";
                func_remark += "             document.getElementsByName('" + template_getsumtomaincol2 + "')[0].value = document.getElementsByName('_subarea_" + this.areaId + "_" + items[i].itemName + "_'+real_index)[0].value;          \r\n ";
                func_remark += "   } else {       \r\n ";
                func_remark += "             document.getElementsByName('" + template_getsumtomaincol2 + "')[0].value = document.getElementsByName('_sum_subarea_" + this.areaId + "_" + items[i].itemName + "')[0].value;       \r\n ";
                func_remark += "   }       \r\n ";

                func_remark += "   document.getElementsByName('" + template_getsumtomaincol2 + "')[0].fireEvent('onchange');       \r\n ";

                func_remark += "}" + " \r\n ";
            }
            if (this.items[i].formula != null && this.items[i].formula.length() > 0) {
                // A formula with neither , nor $ is one expression. Each [name] becomes a lookup
                // of that field in the current row, and the text between tokens is copied as
                // written. Example: [sl]*[dj] on numeric items gives Math.round((parseFloat(sl
                // field)*parseFloat(dj field) )*P)/P, where P is the string from
                // powerOfTenString(decimalPlaces).
                if (this.items[i].formula.indexOf(",") < 0 && this.items[i].formula.indexOf("$") < 0) {
                    int pos = 0, posHigh = 0;
                    String str_temp = "";
                    String str_temp_1 = "\r\n";
                    str_temp_1 += "function _count_subarea_" + this.areaId + "_" + this.items[i].itemName + "(my_maxcount_i,obj) { ";
                    str_temp_1 += " \r\n\t        document.getElementsByName('_subarea_" + this.areaId + "_" + this.items[i].itemName + "_' + my_maxcount_i )[0].value=Math.round((";
                    int bx = 0;
                    BillAreaItem tmpsba;
                    // Before the first token pos is 0, so text is copied from the start. After
                    // that pos sits on the previous ], and pos + 1 skips it.
                    while ((bx = this.items[i].formula.indexOf("[", pos)) != -1) {
                        if (bx > pos) {
                            if (pos > 0) {
                                str_temp_1 +=
                                        this.items[i].formula.substring(pos + 1, bx);
                            } else {
                                str_temp_1 +=
                                        this.items[i].formula.substring(pos, bx);
                            }
                        }
                        // A [ without a later ] stops generation with an exception naming the
                        // formula.
                        if ((pos = this.items[i].formula.indexOf("]", bx)) != -1) {
                            str_temp =
                                    "'_subarea_" + this.areaId + "_"
                                            + this.items[i].formula.substring(bx + 1, pos) + "_' + my_maxcount_i";
                            // getItem returns null for a name that is not in this area, and such
                            // tokens are read without parseFloat; data types 02 and 03 get
                            // parseFloat.
                            if ((tmpsba = this.getItem(this.items[i].formula.substring(bx + 1, pos))) != null
                                    && (tmpsba.dataType.equalsIgnoreCase("02") || tmpsba.dataType.equalsIgnoreCase("03"))) {
                                str_temp_1 +=
                                        "parseFloat(document.getElementsByName("
                                                + str_temp + ")[0].value)";
                            } else {
                                str_temp_1 +=
                                        "(document.getElementsByName("
                                                + str_temp + ")[0].value)";
                            }
                        } else {
                            throw new Exception("非法的计算列公式：" + this.items[i].formula);
                        }
                    }
                    posHigh = this.items[i].formula.length();
                    str_temp_1 +=
                            this.items[i].formula.substring(pos + 1, this.items[i].formula.length());

                    // The expression is multiplied and divided by the same power-of-ten string
                    // around Math.round, so the result keeps decimalPlaces digits.
                    String bsr00 = TextUtils.powerOfTenString(this.items[i].decimalPlaces);
                    str_temp_1 += " )*" + bsr00 + ")/" + bsr00;
                    str_temp_1 +=
                            "\r\n\t        if ( isNaN(document.getElementsByName('_subarea_" + this.areaId + "_" + this.items[i].itemName + "_' + my_maxcount_i )[0].value) || document.getElementsByName('_subarea_" + this.areaId + "_" + this.items[i].itemName + "_' + my_maxcount_i )[0].value=='Infinity')";
                    str_temp_1 +=
                            "\r\n\t\t\t\tdocument.getElementsByName('_subarea_" + this.areaId + "_" + this.items[i].itemName + "_' + my_maxcount_i )[0].value =\"\"; ";

                    // A summed item updates its sum incrementally after the recompute.
                    // template_getsumtomaincol2 adds a call to the item's own main-form update
                    // when the item has one.
                    if (this.items[i].sumFlag.equalsIgnoreCase("1")) {
                        str_temp_1 += " \r\n             _recountSumRow(document.getElementsByName('_sum_subarea_" + this.areaId + "_" + this.items[i].itemName + "')[0],document.getElementsByName('_subarea_" + this.areaId + "_" + this.items[i].itemName + "_'+my_maxcount_i)[0]);";
                    }
                    if (!TextUtils.isBlank(template_getsumtomaincol2)) {
                        str_temp_1 += " \r\n             _count_subarea_" + this.areaId + "_subUpdateMainItem_" + template_getsumtomaincol2 + "();";

                    }
                    str_temp_1 += "\r\n" + "}";

                    func_remark += str_temp_1;
                } else {
                    // Otherwise the formula is a comma list of clauses written
                    // triggers$expression, with the triggers separated by @. Each clause becomes a
                    // branch taken when obj, the field that changed, has one of the trigger names
                    // in this row. Example: sl@dj$[sl]*[dj],je$[je]/[sl] recomputes from sl and dj
                    // when either changed, and from je when je changed.
                    String str_temp_1 = "\r\n";
                    str_temp_1 += "function _count_subarea_" + this.areaId + "_" + this.items[i].itemName + "(my_maxcount_i,obj) { ";
                    String[] subunicode = this.items[i].formula.split(",");

                    // The first clause opens with if and later ones with else if; a clause without
                    // triggers becomes a plain else.
                    for (int j = 0; j < subunicode.length; j++) {
                        // 触发条件：obj 为指定的列
                        String valueRemark = "";
                        String element = subunicode[j];
                        String itemRemark = "";
                        String funcvalue = "";
                        if (element.indexOf("$") >= 0) {
                            itemRemark = element.substring(0, element.indexOf("$"));
                            funcvalue = element.substring(element.indexOf("$") + 1);
                        } else {
                            funcvalue = element;
                        }
                        // A clause without $ has an empty trigger part, and its expression is the
                        // whole clause.
                        String[] incolns = itemRemark.split("@");
                        for (int m = 0; m < incolns.length; m++) {
                            if (!TextUtils.isBlank(incolns[m])) {
                                valueRemark +=
                                        "obj.name=='_subarea_" + this.areaId + "_"
                                                + incolns[m] + "_' + my_maxcount_i" + " ||";
                            }
                        }

                        int pos = 0, posHigh = 0;
                        String str_temp = "";
                        // 计算表达式
                        String expression = " \r\n                document.getElementsByName('_subarea_" + this.areaId + "_" + this.items[i].itemName + "_' + my_maxcount_i )[0].value=Math.round((";
                        int bx = 0;
                        BillAreaItem tmpsba;
                        while ((bx = funcvalue.indexOf("[", pos)) != -1) {
                            if (bx > pos) {
                                if (pos > 0) {
                                    expression +=
                                            funcvalue.substring(pos + 1, bx);
                                } else {
                                    expression +=
                                            funcvalue.substring(pos, bx);
                                }

                            }
                            if ((pos = funcvalue.indexOf("]", bx)) != -1) {
                                str_temp =
                                        "'_subarea_" + this.areaId + "_"
                                                + funcvalue.substring(bx + 1, pos) + "_' + my_maxcount_i";

                                if ((tmpsba = this.getItem(funcvalue.substring(bx + 1, pos))) != null
                                        && (tmpsba.dataType.equalsIgnoreCase("02") || tmpsba.dataType.equalsIgnoreCase("03"))) {
                                    expression +=
                                            "parseFloat(document.getElementsByName(" + str_temp
                                                    + ")[0].value)";
                                } else {
                                    expression +=
                                            "(document.getElementsByName(" + str_temp
                                                    + ")[0].value)";
                                }
                            } else {
                                throw new Exception("非法的计算列公式：" + this.items[i].formula);
                            }
                        }
                        posHigh = funcvalue.length();
                        expression += funcvalue.substring(pos + 1, funcvalue.length());

                        String bsr00 = TextUtils.powerOfTenString(this.items[i].decimalPlaces);
                        expression += " )*" + bsr00 + ")/" + bsr00;

                        if (!TextUtils.isBlank(valueRemark)) {
                            // The trailing || of the trigger list is removed before use.
                            valueRemark = valueRemark.substring(0, valueRemark.length() - 2);
                            if (j == 0)
                                str_temp_1 += "\r\n\t        if(" + valueRemark + ") {";
                            else
                                str_temp_1 += "\r\n\t        else if(" + valueRemark + ") {";
                            str_temp_1 += expression;
                            str_temp_1 += "\r\n\t        }";
                        } else {
                            str_temp_1 += "\r\n\t        else{";
                            str_temp_1 += expression;
                            str_temp_1 += "\r\n\t        }";
                        }
                    }
                    // The NaN and Infinity check runs after whichever branch was taken.
                    str_temp_1 +=
                            "\r\n\t        if ( isNaN(document.getElementsByName('_subarea_" + this.areaId + "_" + this.items[i].itemName + "_' + my_maxcount_i )[0].value) || document.getElementsByName('_subarea_" + this.areaId + "_" + this.items[i].itemName + "_' + my_maxcount_i )[0].value=='Infinity')";
                    str_temp_1 +=
                            "\r\n\t\t\t\tdocument.getElementsByName('_subarea_" + this.areaId + "_" + this.items[i].itemName + "_' + my_maxcount_i )[0].value =\"\"; ";

                    if (this.items[i].sumFlag.equalsIgnoreCase("1")) {
                        str_temp_1 += " \r\n             _recountSumRow(document.getElementsByName('_sum_subarea_" + this.areaId + "_" + this.items[i].itemName + "')[0],document.getElementsByName('_subarea_" + this.areaId + "_" + this.items[i].itemName + "_'+my_maxcount_i)[0]);";
                    }
                    if (!TextUtils.isBlank(template_getsumtomaincol2)) {
                        str_temp_1 += " \r\n             _count_subarea_" + this.areaId + "_subUpdateMainItem_" + template_getsumtomaincol2 + "();";

                    }
                    str_temp_1 += "\r\n" + "}";

                    func_remark += str_temp_1;
                }
            }
        }
        html += " }\r\n ";

        // The per-item functions come first and the _subToMain_All function last.
        return func_remark + html;
    }

    // 计算当前区显示的字段数
    private int getVisibleColumnCount() {
        // Counts the items that are neither hidden nor type 070, the same rule that decides header
        // cells and row_html entries. The result is stored in visibleColumnCache on the first call
        // and returned from then on, even if items is replaced later.
        int result = 0;
        if (this.visibleColumnCache != -1)
            return this.visibleColumnCache;
        for (int i = 0; i < this.items.length; i++) {
            if ((!(this.items[i].itemType.equalsIgnoreCase("070"))) && !this.items[i].isHidden.equalsIgnoreCase("1")) {
                result = result + 1;
            }
        }
        this.visibleColumnCache = result;
        return result;
    }

    /**
     * 获取第一个含有弹出配置的列。
     *
     * @return 对应列，如果不存在则返回 null
     */
    public final BillAreaItem getFirstPopupItem() {
        // Scans items in order and returns the first one with a non-blank popupSourceId. Render
        // steps call it again each time instead of keeping the result.
        for (int i = 0; i < this.items.length; i++) {
            if (!TextUtils.isBlank(this.items[i].popupSourceId)) {
                return items[i];
            }
        }
        return null;
    }

    /**
     * Finds the first item whose itemName matches key without regard to case. A blank key or no
     * match returns null, which the formula code checks before reading dataType.
     */
    public final BillAreaItem getItem(String key) {
        BillAreaItem item = null;
        if (TextUtils.isBlank(key)) return item;
        for (int j = 0; j < this.items.length; j++) {
            if (this.items[j].itemName.equalsIgnoreCase(key)) {
                item = this.items[j];
                break;
            }
        }
        return item;
    }

    /**
     * Works like getItem but matches itemTitle; a blank label or no match returns null.
     */
    public final BillAreaItem findItemByTitle(String label) {
        BillAreaItem item = null;
        if (TextUtils.isBlank(label)) return item;
        for (int j = 0; j < this.items.length; j++) {
            if (this.items[j].itemTitle.equalsIgnoreCase(label)) {
                item = this.items[j];
                break;
            }
        }
        return item;
    }

    /**
     * 构建子表合计行涉及的隐藏域。
     *
     * @return 由隐藏 input 组成的字符串
     */
    public final String buildSumHiddenInputs() {
        // Only items that are summed, hidden and have sumtomaincol get a hidden _sum_subarea_
        // input. Visible summed items get their sum input from the generated sum row, so these
        // hidden fields give hidden items the sum field that _recountSumRow and the main-form
        // update read.
        String buf = "";
        for (int i = 0; i < this.items.length; i++) {
            BillAreaItem li = items[i];
            String sumRemark =
                    (li.sumFlag.equalsIgnoreCase("1")
                            && li.isHidden.equalsIgnoreCase("1") && !TextUtils
                            .isBlank(TextUtils.lookupKeyValue(li.params, "sumtomaincol"))) ? "<input type=\"hidden\" name=\"_sum_subarea_"
                            + li.areaId + "_" + li.itemName + "\">" : "";
            if (!TextUtils.isBlank(sumRemark)) {
                buf += sumRemark;
            }
        }
        return buf;
    }

    /**
     * Collects script fragments for each qualifying item: a sum_<itemName> variable, code that
     * adds the item's field in row inputNum when it parses, and code that copies the total into
     * the sum input when it exists.
     */
    private void fillSumScripts(HashMap attrs) {
        String sumVariableScript = "";
        String sumCountScript = "";
        String sumAssignmentScript = "";
        String isRequiredSum = "0";
        String newline = "\r\n";
        // 如果有求和列
        for (int i = 0; i < this.items.length; i++) {
            // An item qualifies when it is summed and visible, or when it has sumtomaincol,
            // whatever its sumFlag. isRequiredSum becomes 1 as soon as any item qualifies.
            if (!((this.items[i].sumFlag.equalsIgnoreCase("1") && !this.items[i].isHidden.equalsIgnoreCase("1"))
                    || !TextUtils.isBlank(TextUtils.lookupKeyValue(this.items[i].params, "sumtomaincol")))) {
                continue;
            }
            isRequiredSum = "1";
            sumVariableScript +=
                    "\t \t\tvar sum_" + this.items[i].itemName + "=0;\t"
                            + newline;
            sumCountScript +=
                    "\t \t\t\tif(!isNaN((parseFloat (document.getElementsByName('_subarea_"
                            + this.areaId + "_" + this.items[i].itemName + "_'+inputNum)[0].value)))){"
                            + newline;
            sumCountScript +=
                    "\t \t\t\t\tsum_"
                            + this.items[i].itemName
                            + "+=parseFloat (document.getElementsByName('_subarea_"
                            + this.areaId + "_" + this.items[i].itemName + "_'+inputNum)[0].value);"
                            + newline;
            sumCountScript += "\t \t\t\t" + "}" + newline;
            sumAssignmentScript +=
                    "\t \t\tif(document.getElementsByName('_sum_subarea_"
                            + this.areaId + "_" + this.items[i].itemName + "')[0]!=null)"
                            + newline;
            sumAssignmentScript +=
                    "\t \t\t\t"
                            + "document.getElementsByName('_sum_subarea_"
                            + this.areaId + "_" + this.items[i].itemName + "')[0].value =sum_"
                            + this.items[i].itemName + ";\t\t\t"
                            + newline;
        }
        // The results go into attrs under four fixed keys, replacing any earlier entries.
        attrs.put("sumVariableScript", sumVariableScript);
        attrs.put("sumCountScript", sumCountScript);
        attrs.put("sumAssignmentScript", sumAssignmentScript);
        attrs.put("isRequiredSum", isRequiredSum);
    }

    // 转义 SQL 字符串字面量中的单引号
    private static String escapeSql(String value) {
        // Doubles each single quote so the value can sit inside a quoted SQL literal; null is
        // returned as null. Example: it's becomes it''s.
        return value == null ? null : value.replace("'", "''");
    }
}
