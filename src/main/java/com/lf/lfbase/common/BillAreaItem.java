/*
 * Models one configurable bill-form field, from its stored definition to the browser and back.
 * load fills the public fields from a flat string array of definition columns, and
 * applyDefaultValue fills a blank value. renderHtml dispatches on the itemType code to private
 * helpers that build HTML, and readRequestValue reads a submitted value back. formatSqlValue and
 * formatSqlValueNullable turn a value into a SQL literal. The value field is the state these steps
 * share; renderHtml stores the request that renderTextInput reads. A true flag means detail-row
 * markup that embeds ' + maxcount_i + ' and sits inside a single-quoted JavaScript string.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.NumberFormatUtil;
import com.lf.lfbase.util.TextUtils;

/**
 * Holds one field definition plus its current value. Instances are mutable, and some render
 * methods change fields as a side effect, such as isReadonly, relateSelCtlItem,
 * relateSelCtlTableCol, functionScripts and callbackScripts.
 */
public final class BillAreaItem
{

    /**
     * Seeds the fields that rendering and scripting read before or without load. functionScripts
     * and callbackScripts start empty because renderSelect appends to them, and value starts empty
     * so applyDefaultValue treats the item as unfilled. Numeric-looking settings such as
     * optionSourceLimit, colLine and autocompleteType start as the string "0", and rowCount starts
     * at 0.
     */
    public BillAreaItem()
    {
        functionScripts = "";
        callbackScripts = "";
        value = "";
        autoFilled = false;
        hasOptionSource = false;
        optionFilter = "";
        optionSourceParam = "";
        optionSourceLimit = "0";
        colLine = "0";
        rowCount = 0;
        autocompleteType = "0";
        detailValueTemplate = "";
        allowShenheModify = "";
    }

    /**
     * Rebuilds a comma-wrapped list from the separate checkbox inputs that renderCheckboxTable
     * writes for a 051 item. The hidden _MaxLen input carries the length of the code/label option
     * array, and each checkbox is named by the even array index of its code, so the loop steps by
     * two up to that length. Example: MaxLen 6 tests suffixes 0, 2 and 4; if 0 and 4 were ticked
     * with values A and C, the result is ",A,C,".
     */
    public String readMultiValue(HttpServletRequest httpservletrequest)
    {
        // Seeded with a comma so each appended code is followed by one, giving the ",code," form
        // that membership tests elsewhere search for.
        String s2 = ",";
        String s3 = "";
        // The count comes from the hidden field for this same area and item; when it yields 0 the
        // loop does not run and an empty string is returned.
        int j = TextUtils.parseIntSafe(httpservletrequest.getParameter("_subarea_" + areaId +
            "_" + itemName + "_MaxLen"));
        // checkbox names use even indexes only
        for(int i = 0; i < j; i += 2)
        {
            s3 = httpservletrequest.getParameter("_subarea_" + areaId + "_" +
                itemName + "_" + Integer.toString(i));
            // Unticked checkboxes are not submitted by the browser, so their parameters are blank
            // and are skipped instead of adding empty entries.
            if(!TextUtils.isBlank(s3))
                s2 = s2 + s3 + ",";
        }

        // Only the seed comma left means nothing was ticked; an empty string rather than "," is
        // returned, so blank checks treat the field as unset.
        if(s2.equals(","))
            s2 = "";
        return s2;
    }

    /**
     * Set on each renderHtml call. renderTextInput reads modul_id from it for the 01 detail-value
     * template, so that helper must only run after renderHtml has stored a request.
     */
    private HttpServletRequest request;
    public String itemId;
    /**
     * Owning sub-area table. buildEventAttrs reads its tableName for the uniqueness check, so it
     * must be set whenever uniqueFlag is "1".
     */
    public SubBillArea table;
    public int rowIndex;
    public String tableColName;
    public String areaId;
    public String itemName;
    public String itemTitle;
    public String itemType;
    public String otherProperty;
    public String isHidden;
    public String isReadonly;
    public String isRequired;
    public String sumFlag;
    public String dataType;
    public String itemNoSourceId;
    public String optionSourceId;
    public String popupSourceId;
    public String popupValueItemIds;
    public String popupValueIndexs;
    public String countRelatedItemIds;
    public String formula;
    public String uniqueFlag;
    public String defaultValue;
    public String numberingMonitorField;
    public String numberingOrgId;
    public String params;
    public String extraAttributes;
    public String auditEditable;
    public String defaultValueFunction;
    public String sumTargetColumn;
    public String itemPopupCtrlChkItemName;
    public String sumType;
    public String popupKeyField;
    public String popupTextField;
    public String relateSelCtlItem;
    public String relateSelCtlTableCol;
    public String itemLevelSourceId;
    /**
     * Accumulates JavaScript generated by renderSelect for cascading selects: ajax loader
     * functions here, option-filling callbacks in callbackScripts. Nothing in this class clears
     * either buffer, so each render of a cascading select appends another copy.
     */
    public String functionScripts;
    public String callbackScripts;
    public String popupInputType;
    public int decimalPlaces;
    public String formatSourceId;
    /**
     * Current field value, shared by applyDefaultValue, readRequestValue, the render helpers and
     * getDisplayValue. Multi-choice items store it comma-wrapped, such as ",A,B,", and upload
     * items store it as "file|title".
     */
    public String value;
    /**
     * Set by applyDefaultValue only for the lrbm and lrr items when their default comes from the
     * login user.
     */
    public boolean autoFilled;
    public String buttonImage;
    /**
     * When true and the item is editable, the select renderers fetch options through searchOptions
     * with optionSourceParam, optionFilter and optionSourceLimit instead of the plain option list.
     */
    boolean hasOptionSource;
    public String optionFilter;
    public String optionSourceParam;
    public String optionSourceLimit;
    /**
     * A colLine of "1" makes load assign a default rowCount when none is stored, and makes
     * renderTextInput add the x_bill_item_long_input class for editable items.
     */
    public String colLine;
    public String extraSetting;
    /**
     * Visible size: rows for textarea-based items and the size attribute for text and time inputs;
     * 0 leaves the renderer's default.
     */
    public int rowCount;
    /**
     * Popup control rows loaded by load from xt_bill_area_item_popctrl. It stays null when the
     * item has no popup source or the query returned fewer than two values.
     */
    public AreaItemPopCtrl popCtrls[];
    public String autocompleteType;
    public String detailValueTemplate;
    public String allowShenheModify;

    /**
     * Produces a script of SQL statements separated by CRLF: a delete and then an insert for this
     * item, then the same pair for each popup control. Deleting by id first lets the script be
     * rerun and replace the stored row instead of adding a second one. Every value is written as a
     * quoted literal in the position of its column, so adding a column means adding its value at
     * the same position in the values list.
     */
    public String buildInsertSql()
    {
        String s = "";
        String s1 = "delete xt_bill_area_item where id = '" + itemId + "'";
        s = s + s1 + "\r\n";
        s1 = "insert into xt_bill_area_item (id                                   ,row_index                            ,table_col_name                       ,area_id                              ,item_name                            ,item_title                           ,item_type                            ,other_property                       ,is_hidden                            ,is_readonly                          ,is_required                          ,is_required_sum                      ,item_date_format                     ,item_no_source_id                    ,item_option_source_id                ,item_popup_source_id                 ,item_popup_value_item_ids          ,item_popup_value_indexs              ,count_related_item_id                ,count_template                       ,default_value                        ,is_unique                            ,multicolumn_unique                   ,item_no_refer_option_col             ,item_no_refer_bm_col                 ,params                               ,upload_main_col_name\t               ,upload_main_col_title\t               ,upload_main_col_type\t               ,item_popup_ctrl_chk_item_name        ,item_popup_ctrl_chk_disp_item_name   ,item_popup_input_type   ,decimal_num   ,item_level_source_id,is_total_line,col_line,sf_yx_option_zjje,autocomplete_type,detail_value_template,allow_shenhe_modify)values('" + itemId + "'," + "'" + rowIndex + "'," + "'" + tableColName + "'," + "'" + areaId + "'," + "'" + itemName + "'," + "'" + itemTitle + "'," + "'" + itemType + "'," + "'" + otherProperty + "'," + "'" + isHidden + "'," + "'" + isReadonly + "'," + "'" + isRequired + "'," + "'" + sumFlag + "'," + "'" + dataType + "'," + "'" + itemNoSourceId + "'," + "'" + optionSourceId + "'," + "'" + popupSourceId + "'," + "'" + popupValueItemIds + "'," + "'" + popupValueIndexs + "'," + "'" + countRelatedItemIds + "'," + "'" + formula + "'," + "'" + defaultValueFunction + "'," + "'" + uniqueFlag + "'," + "'" + defaultValue + "'," + "'" + numberingMonitorField + "'," + "'" + numberingOrgId + "'," + "'" + params + "'," + "'" + sumTargetColumn + "'," + "'" + itemPopupCtrlChkItemName + "'," + "'" + sumType + "'," + "'" + popupKeyField + "'," + "'" + popupTextField + "'," + "'" + popupInputType + "'," + "'" + decimalPlaces + "'," + "'" + formatSourceId + "'," + "'" + colLine + "'," + "'" + rowCount + "'," + "'" + autocompleteType + "'," + "'" + detailValueTemplate + "'," + "'" + allowShenheModify + "'," + "'" + auditEditable + "'" + ")";
        s = s + s1 + "\r\n";
        // The null check lets items without popup controls produce only their own two statements.
        for(int i = 0; popCtrls != null && i < popCtrls.length; i++)
        {
            AreaItemPopCtrl areaitempopctrl = popCtrls[i];
            String s4 = "";
            String s5 = "delete xt_bill_area_item_popctrl where id = '" + areaitempopctrl.popCtrlId + "'";
            s4 = s4 + s5 + "\r\n";
            // Each control contributes five values in the same order load reads them back: control
            // id, owning item id, source area type, source field and filter column.
            String s6 = "insert into xt_bill_area_item_popctrl (id\t\t\t\t\t,bill_area_item_id\t\t\t,pop_ctrl__from_area_type\t\t,pop_ctrl_tb_col_name_from_area_item \t,pop_ctrl_tb_col_name\t\t\t)values('" + areaitempopctrl.popCtrlId + "'," + "'" + areaitempopctrl.billAreaItemId + "'," + "'" + areaitempopctrl.popCtrlFromAreaType + "'," + "'" + areaitempopctrl.sourceField + "'," + "'" + areaitempopctrl.filterColumn + "'" + ")";
            s4 = s4 + s6 + "\r\n";
            s += s4;
        }

        return s;
    }

    /**
     * Fills value only when it is blank, so a value already set is never overwritten. s names the
     * table being edited and mainrecordkey the parent record; both are used only by the row_index
     * case. Otherwise defaultValueFunction is trimmed and matched case-insensitively against a
     * fixed set of keywords. Each keyword fills value from the clock, the login user or an option
     * source and returns at once; any other non-blank text becomes the value literally.
     */
    public void applyDefaultValue(LoginUser loginuser, String s, MainRecordKey mainrecordkey)
    {
        if(!TextUtils.isBlank(value))
            return;
        // When editing xt_tables_define, the row_index column defaults to the next multiple of ten
        // after the parent table's current row count, leaving gaps between consecutive index
        // values.
        if(TextUtils.isBlank(value) && mainrecordkey != null && !TextUtils.isBlank(s) && s.equalsIgnoreCase("xt_tables_define") && tableColName.equalsIgnoreCase("row_index"))
        {
            String s1 = "select count(*) from xt_tables_define where table_name = '" + mainrecordkey.mainId + "'";
            String as[] = QueryUtil.query(s1);
            // The query returns a flat array of column values, so a single count gives length 1.
            // Example: 3 existing rows give (3 + 1) * 10 = 40. Any other result falls through to
            // the keyword handling below.
            if(as != null && as.length == 1)
            {
                value = Integer.toString((TextUtils.parseIntSafe(as[0]) + 1) * 10);
                return;
            }
        }
        if(TextUtils.isBlank(defaultValueFunction))
            return;
        // Year-month and month are fixed character ranges of TextUtils.today, positions 0 to 6 and
        // 5 to 6, so they depend on that string keeping its field positions.
        if(defaultValueFunction.trim().equalsIgnoreCase("getyearmonth"))
        {
            value = TextUtils.today().substring(0, 7);
            return;
        }
        if(defaultValueFunction.trim().equalsIgnoreCase("getmonth"))
        {
            value = TextUtils.today().substring(5, 7);
            return;
        }
        if(defaultValueFunction.trim().equalsIgnoreCase("getuserbm"))
        {
            // Only the lrbm item is flagged autoFilled; other items using getuserbm get the
            // allowedIp value without the flag.
            if(itemName.equalsIgnoreCase("lrbm"))
                autoFilled = true;
            value = loginuser.allowedIp;
            return;
        }
        // getuserid stores the login user's id, and only the lrr item also sets autoFilled.
        if(defaultValueFunction.trim().equalsIgnoreCase("getuserid"))
        {
            if(itemName.equalsIgnoreCase("lrr"))
                autoFilled = true;
            value = loginuser.userId;
            return;
        }
        if(defaultValueFunction.trim().equalsIgnoreCase("getuserip"))
        {
            value = loginuser.loginIp;
            return;
        }
        if(defaultValueFunction.trim().equalsIgnoreCase("getuserbmmc"))
        {
            // The two name keywords pass the user's allowedIp or userId through
            // OptionSourceService instead of storing the raw identifier.
            value = OptionSourceService.getDefaultCodeValue(loginuser.allowedIp);
            return;
        }
        if(defaultValueFunction.trim().equalsIgnoreCase("getusermc"))
        {
            value = OptionSourceService.getSecondCodeValue(loginuser.userId);
            return;
        }
        if(defaultValueFunction.trim().equalsIgnoreCase("getdate"))
        {
            value = TextUtils.today();
            return;
        }
        if(defaultValueFunction.trim().equalsIgnoreCase("gettime"))
        {
            // Time and date-time are character ranges of nowDateTime: positions 11 to 15 for the
            // time, and 0 to 15 for date plus time, dropping anything after that.
            value = TextUtils.nowDateTime().substring(11, 16);
            return;
        }
        if(defaultValueFunction.trim().equalsIgnoreCase("getdatetime"))
        {
            value = TextUtils.nowDateTime().substring(0, 16);
            return;
        }
        if(defaultValueFunction.trim().equalsIgnoreCase("getyear"))
        {
            value = TextUtils.currentYear();
            return;
        }
        // For multi-choice types 031 and 051, selectall preselects every option. Codes sit at even
        // indexes of the code/label array, so A, Alpha, B, Beta gives ",A,B,". With no options the
        // value stays blank. selectall on any other type reaches the last line and becomes the
        // literal text.
        if(defaultValueFunction.trim().equalsIgnoreCase("selectall") && (itemType.equalsIgnoreCase("031") || itemType.equalsIgnoreCase("051") || itemType.equalsIgnoreCase("051")))
        {
            String as1[] = OptionSourceService.getDefaultOptions(optionSourceId);
            if(as1 != null && as1.length > 0)
            {
                value = ",";
                for(int i = 0; i < as1.length; i += 2)
                    value = value + as1[i] + ",";

            }
            return;
        }
        // Unrecognised keywords act as constant defaults; for example, a function text of 0 sets
        // value to "0".
        value = defaultValueFunction;
    }

    /**
     * Copies a definition row, given as a flat string array, into the fields and applies derived
     * defaults. Column positions 0 to 45 are shifted by AppConfig.columnOffset, so the array needs
     * at least 46 entries past the offset. Most entries are trimmed, so they must not be null.
     * Type overrides run after all columns are read, and popup controls load last because they
     * need itemId and popupSourceId.
     */
    public void load(String as[])
    {
        // column positions are shifted by the configured offset
        int i = TextUtils.parseIntSafe(AppConfig.columnOffset);
        // With an offset of 1, itemId comes from index 1 and auditEditable from index 46.
        itemId = as[0 + i].trim();
        // A blank row index keeps the current rowIndex, which is 0 for a new instance.
        if(!TextUtils.isBlank(as[1 + i]))
            rowIndex = TextUtils.parseIntSafe(as[1 + i]);
        tableColName = as[2 + i].trim();
        areaId = as[3 + i].trim();
        itemName = as[4 + i].trim();
        itemTitle = as[5 + i].trim();
        itemType = as[6 + i].trim();
        otherProperty = as[7 + i].trim();
        isHidden = as[8 + i].trim();
        isReadonly = as[9 + i].trim();
        isRequired = as[10 + i].trim();
        sumFlag = as[11 + i].trim();
        dataType = as[12 + i].trim();
        itemNoSourceId = as[13 + i].trim();
        optionSourceId = as[14 + i].trim();
        popupSourceId = as[15 + i].trim();
        // Columns 42 and 43 are read here, ahead of the sequence; their positions are fixed
        // whatever the order of these statements.
        buttonImage = as[42 + i].trim();
        extraSetting = as[43 + i].trim();
        popupValueItemIds = as[16 + i].trim();
        popupValueIndexs = as[17 + i].trim();
        // popupValueIndexs always ends up naming id. "code,name" becomes "code,name,id", a list
        // that already contains id in any case is left unchanged, and a blank list becomes ",id".
        String as1[] = TextUtils.splitTrimmed(popupValueIndexs, ",");
        boolean flag = false;
        for(int j = 0; j < as1.length; j++)
        {
            if(as1[j].equalsIgnoreCase("id"))
                flag = true;
        }

        if(!flag)
            popupValueIndexs += ",id";
        countRelatedItemIds = as[18 + i].trim();
        formula = as[19 + i].trim();
        defaultValueFunction = as[20 + i].trim();
        uniqueFlag = as[21 + i].trim();
        defaultValue = as[22 + i].trim();
        numberingMonitorField = as[23 + i].trim();
        numberingOrgId = as[24 + i].trim();
        params = as[25 + i].trim();
        sumTargetColumn = as[26 + i].trim();
        itemPopupCtrlChkItemName = as[27 + i].trim();
        sumType = as[28 + i].trim();
        popupKeyField = as[29 + i].trim();
        popupTextField = as[30 + i].trim();
        relateSelCtlItem = as[31 + i].trim();
        relateSelCtlTableCol = as[32 + i].trim();
        itemLevelSourceId = as[33 + i].trim();
        popupInputType = as[34 + i].trim();
        decimalPlaces = TextUtils.parseIntSafe(as[35 + i]);
        // formatSourceId and colLine are not trimmed, so surrounding spaces make colLine fail the
        // "1" comparisons below.
        formatSourceId = as[36 + i];
        colLine = as[37 + i];
        rowCount = TextUtils.parseIntSafe(as[38 + i]);
        autocompleteType = as[39 + i].trim();
        detailValueTemplate = as[40 + i].trim();
        allowShenheModify = as[41 + i].trim();
        // A 090 item always gets colLine "1", whatever its stored value.
        if(itemType.equalsIgnoreCase("090"))
            colLine = "1";
        // Items with colLine "1" and no stored row count get 5 for types 090, 120 and 210, and the
        // bill_all_line_size preference for other types. Example: a 020 item with colLine 1 and
        // rowCount 0 uses the preference value as its input size.
        if(colLine.equalsIgnoreCase("1") && rowCount == 0)
            if(itemType.equalsIgnoreCase("090") || itemType.equalsIgnoreCase("120") || itemType.equalsIgnoreCase("210"))
                rowCount = 5;
            else
                rowCount = TextUtils.parseIntSafe(PreferenceUtil.getPreferenceValue("bill_all_line_size"));
        extraAttributes = as[44 + i].trim();
        auditEditable = as[45 + i].trim();
        // Type 010 is forced to be read-only, optional and non-unique, with data type 01 and no
        // default, overriding what the row stored.
        if(itemType.equalsIgnoreCase("010"))
        {
            isReadonly = "1";
            dataType = "01";
            uniqueFlag = "0";
            defaultValue = "";
            isRequired = "0";
        }
        // Popup controls are loaded only for items with a popup source. The query returns all rows
        // flattened, and the code slices the result into groups of five, so the table must have
        // exactly five columns. Example: 10 values yield two controls; a remainder too short to
        // fill a group is dropped by the integer division.
        if(!TextUtils.isBlank(popupSourceId))
        {
            String s1 = "select * from xt_bill_area_item_popctrl where bill_area_item_id='" + itemId + "'";
            String as2[] = QueryUtil.query(s1);
            if(as2.length > 1)
            {
                // The array length is the number of complete five-value groups.
                popCtrls = new AreaItemPopCtrl[as2.length / 5];
                String as3[] = new String[5];
                for(int k = 0; k < as2.length / 5; k++)
                {
                    // One five-slot buffer is reused: each copy overwrites it before the new
                    // control reads its values, so controls do not share state.
                    System.arraycopy(as2, k * 5, as3, 0, 5);
                    popCtrls[k] = new AreaItemPopCtrl();
                    AreaItemPopCtrl areaitempopctrl = popCtrls[k];
                    if(as3.length >= 5)
                    {
                        areaitempopctrl.popCtrlId = as3[0].trim();
                        areaitempopctrl.billAreaItemId = as3[1].trim();
                        areaitempopctrl.popCtrlFromAreaType = as3[2].trim();
                        areaitempopctrl.sourceField = as3[3].trim();
                        areaitempopctrl.filterColumn = as3[4].trim();
                    }
                }

            }
        }
    }

    /**
     * Returns the value as a SQL literal followed by a comma, ready to append to a values list.
     * Blank input gets a type default from rules applied in sequence, so the last matching rule
     * wins: 050 gets "0", 090 two spaces, and data types 02 and 03 get "0" even if an item-type
     * rule matched first. Example: text "abc" becomes N'abc', with the N prefix marking a Unicode
     * literal.
     */
    public String formatSqlValue(String s)
    {
        String s2 = s;
        if(TextUtils.isBlank(s))
        {
            if(itemType.trim().equalsIgnoreCase("050"))
                s2 = "0";
            if(itemType.trim().equalsIgnoreCase("090"))
                s2 = "  ";
            if(dataType.trim().equalsIgnoreCase("02") || dataType.trim().equalsIgnoreCase("03"))
                s2 = "0";
        }
        // The text NaN becomes 0 for numeric types. The check runs after the blank defaults, so
        // both paths end in a number.
        if((dataType.trim().equalsIgnoreCase("02") || dataType.trim().equalsIgnoreCase("03")) && s2.equalsIgnoreCase("NaN"))
            s2 = "0";
        String s1;
        if(dataType.trim().equalsIgnoreCase("02") || dataType.trim().equalsIgnoreCase("03"))
        {
            // Grouping commas are stripped and the number stays unquoted: "1,234.50" becomes
            // 1234.50 followed by a comma.
            s2 = s2.replaceAll(",", "");
            s1 = s2 + ",";
        } else
        {
            // Text goes through escapeSingleQuote before wrapping, because the literal is
            // delimited by single quotes.
            String s3 = TextUtils.escapeSingleQuote(s2);
            s1 = "N'" + s3 + "',";
        }
        return s1;
    }

    /**
     * Same as formatSqlValue except for blank numeric values. With the is_allow_null preference
     * set to "1" they become an unquoted null, giving "null,", and otherwise "0,".
     */
    public String formatSqlValueNullable(String s)
    {
        String s2 = s;
        if(TextUtils.isBlank(s))
        {
            if(itemType.trim().equalsIgnoreCase("050"))
                s2 = "0";
            if(itemType.trim().equalsIgnoreCase("090"))
                s2 = "  ";
            if(dataType.trim().equalsIgnoreCase("02") || dataType.trim().equalsIgnoreCase("03"))
                if(PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase("1"))
                    s2 = "null";
                else
                    s2 = "0";
        }
        if((dataType.trim().equalsIgnoreCase("02") || dataType.trim().equalsIgnoreCase("03")) && s2.equalsIgnoreCase("NaN"))
            s2 = "0";
        String s1;
        if(dataType.trim().equalsIgnoreCase("02") || dataType.trim().equalsIgnoreCase("03"))
        {
            s2 = s2.replaceAll(",", "");
            s1 = s2 + ",";
        } else
        {
            String s3 = TextUtils.escapeSingleQuote(s2);
            s1 = "N'" + s3 + "',";
        }
        return s1;
    }

    /**
     * Reads this item's submitted value, choosing the source by type and name. Uploads (080)
     * return the file name kept in the <itemName>_old_file hidden input. Type 131 joins the date
     * and <itemName>_time parameters. The items xgr, xgbm, xgrq and xgsj ignore the form.
     * Everything else reads the parameter named itemName, with extra handling for multi-value and
     * numeric items.
     */
    public String readRequestValue(HttpServletRequest httpservletrequest)
    {
        String s = "";
        if(itemType.equalsIgnoreCase("080"))
        {
            // The 080 renderer writes this hidden input with the file part of the stored
            // "file|title" value.
            s = httpservletrequest.getParameter(itemName + "_old_file");
        } else
        {
            String s1;
            String s2;
            if(itemType.equalsIgnoreCase("131"))
            {
                s1 = httpservletrequest.getParameter(itemName);
                s2 = httpservletrequest.getParameter(itemName + "_time");
                // A blank date gives an empty result even when a time was sent. Date D and time T
                // give "D T", and a blank time leaves just D.
                if(TextUtils.isBlank(s1))
                    s = "";
                else
                if(TextUtils.isBlank(s2))
                    s = s1;
                else
                    s = s1 + " " + s2;
            } else
            if(itemName.equalsIgnoreCase("xgr"))
            {
                // xgr and xgbm take the session user: the userInfo attribute is a string array
                // that LoginUser.loadFrom unpacks, and xgr stores its userId while xgbm stores its
                // allowedIp. xgrq takes today's date and xgsj characters 11 to 15 of nowDateTime,
                // both at submit time.
                LoginUser loginuser = new LoginUser();
                loginuser.loadFrom((String[])httpservletrequest.getSession().getAttribute("userInfo"));
                s = loginuser.userId;
            } else
            if(itemName.equalsIgnoreCase("xgbm"))
            {
                LoginUser loginuser1 = new LoginUser();
                loginuser1.loadFrom((String[])httpservletrequest.getSession().getAttribute("userInfo"));
                s = loginuser1.allowedIp;
            } else
            if(itemName.equalsIgnoreCase("xgrq"))
                s = TextUtils.today();
            else
            if(itemName.equalsIgnoreCase("xgsj"))
                s = TextUtils.nowDateTime().substring(11, 16);
            else
            {
                s = httpservletrequest.getParameter(itemName);
                // Multi-selects (031, 032) submit repeated parameters. These are joined into a
                // comma-wrapped list, so A and B give ",A,B,", and no values give an empty string.
                if(itemType.equalsIgnoreCase("031") || itemType.equalsIgnoreCase("032"))
                {
                    String as[] = httpservletrequest.getParameterValues(itemName);
                    if(as != null && as.length != 0)
                    {
                        s = ",";
                        for(int i = 0; i < as.length; i++)
                            s = s + as[i] + ",";

                    } else
                    {
                        s = "";
                    }
                }
                // Numeric data types lose grouping commas here, so "1,200" becomes "1200".
                if(dataType.trim().equalsIgnoreCase("02") || dataType.trim().equalsIgnoreCase("03"))
                    s = s.replaceAll(",", "");
                // The 051 checkbox table has no input named itemName, so the earlier result is
                // replaced by the list rebuilt from the indexed checkboxes.
                if(itemType.equalsIgnoreCase("051"))
                    s = readMultiValue(httpservletrequest);
            }
        }
        return s;
    }

    /**
     * Builds a text input. With flag true the name is _subarea_<areaId>_<itemName>_<row>, where
     * the row number comes from the script variable maxcount_i; otherwise the name is itemName.
     * Validation attributes, the escaped and number-formatted value, event handlers, read-only
     * styling, tooltip, extra attributes and a trailing check span are added in turn. With
     * detailValueTemplate 01 in the main area, it also adds a hidden <itemName>_dr_id input, key
     * handlers, and a hidden dropdown table for the _dr_down lookup.
     */
    private String renderTextInput(boolean flag)
    {
        String s2 = "";
        String s3 = "x_bill_item_input";
        String s1;
        if(flag)
            s1 = "<input  name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  type=\"text\"";
        else
        if(detailValueTemplate.equals("01"))
        {
            String s7 = "<input type='hidden' name=\"" + itemName + "_dr_id\" > ";
            // The lookup handlers are given the request's modul_id, which is why renderHtml must
            // have set request before this helper runs.
            s1 = s7 + "<input  name=\"" + itemName + "\"   onkeyDown='_dr_down_next(\"" + itemName + "\")'  onkeyUp='_dr_down(\"" + itemName + "\",\"" + request.getParameter("modul_id") + "\")'  type=\"text\"";
        } else
        {
            s1 = "<input  name=\"" + itemName + "\"  type=\"text\"";
        }
        // regName carries the item title for client validation. It is added when the item has a
        // data type or is required.
        if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
            s1 = s1 + " regName =\"" + itemTitle + "\"";
        if(rowCount > 0)
            s1 = s1 + " size=\"" + rowCount + "\"";
        // reg lists validation tokens: required adds _r_ and the data type adds its suffix, so a
        // required 02 item gets "_r__int_". With neither, no reg attribute is written.
        if(isRequired.equalsIgnoreCase("1"))
            s2 = s2 + "_r_";
        if(dataType.trim().length() > 0)
            s2 = s2 + getRegSuffix();
        if(s2.length() > 0)
            s1 = s1 + "  reg = \"" + s2 + "\"";
        // otherProperty is raw attribute text from the definition, inserted as is after the
        // validation attributes.
        if(otherProperty != null && otherProperty.length() > 0)
            s1 = s1 + " " + otherProperty;
        String s5 = null;
        if(value != null)
        {
            // Backslashes are escaped before the HTML attribute escaping. 02 values are then
            // formatted with no decimals and 03 values with decimalPlaces.
            s5 = TextUtils.escapeHtmlAttr(TextUtils.escapeBackslashes(value));
            if(dataType.equalsIgnoreCase("02"))
                s5 = NumberFormatUtil.format(s5, 0);
            if(dataType.equalsIgnoreCase("03"))
                s5 = NumberFormatUtil.format(s5, decimalPlaces);
            if(flag)
                s1 = s1 + " value=\"" + s5 + "\" oldValue=\"\" defaultValue=\"" + s5 + "\"";
            else
                s1 = s1 + " value=\"" + s5 + "\" oldValue=\"\" defaultValue=\"" + s5 + "\"";
        }
        s1 = s1 + buildEventAttrs(flag);
        // Read-only inputs switch to the read-only class. Only editable items can get the
        // long-input class for colLine "1".
        if(isReadonly.equalsIgnoreCase("1"))
        {
            s1 = s1 + " readonly=\"1\" ";
            s3 = "x_bill_item_input_readonly";
        } else
        if(colLine.equals("1"))
            s1 = s1 + " class=\"x_bill_item_long_input\"";
        if(flag)
            s1 = s1 + " class=\"" + s3 + "_sub\"";
        else
            s1 = s1 + " class=\"" + s3 + "\"";
        s1 = s1 + getExtraAttrs();
        s1 = s1 + buildTooltipAttr();
        s1 = s1 + " onFocus=\"_bill_item_focus_bg(this)\" ";
        s1 = s1 + " onBlur=\"_bill_item_nofocus_bg(this);_blur_check(this);\" ";
        // This attribute also carries the closing > of the input tag, so everything appended after
        // it is outside the element.
        s1 = s1 + " onkeyDown=_bill_item_keypress(this,\"020\")>";
        if(!TextUtils.isBlank(formatSourceId))
        {
            BillAreaOption billareaoption = OptionSourceService.getSource(formatSourceId);
            // When a format source is set, a label and that source's segment lengths joined by
            // commas, such as 2,2,3, follow the input.
            s1 = s1 + " \u683C\u5F0F\uFF1A\uFF08" + String.join(",", billareaoption.segmentLengths) + "\uFF09";
        }
        // Detail rows return before the dropdown container, so the lookup list exists only in the
        // main area.
        if(flag)
        {
            s1 = s1 + renderCheckSpan(flag);
            return s1;
        }
        // The ids _dr_div_<itemName> and _dr_table_<itemName> use the same item name that is
        // passed to the _dr_down handlers.
        String s6 = "<div id='_dr_div_" + itemName + "' style='z-index:200;position:absolute;display:none;width:300px;top:1px'><table id='_dr_table_" + itemName + "' cellspacing='0' cellpadding='0'  class='x_dr_table_style'></table></div>";
        if(detailValueTemplate.equals("01"))
            s1 = s1 + renderCheckSpan(flag) + s6;
        else
            s1 = s1 + renderCheckSpan(flag);
        return s1;
    }

    @SneakyThrows
    private String renderSelect(boolean flag, String as[], HttpServletRequest httpservletrequest)
    {
        String s5 = "x_bill_item_select";
        String s2 = "";
        String s1;
        if(isReadonly.equalsIgnoreCase("1"))
            if(flag)
            {
                String s7 = "<span id=\"seltitle_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\" " + buildTooltipAttr() + ">";
                s7 = s7 + OptionSourceService.getOptionLabel(optionSourceId, value) + "&nbsp;</span>";
                s7 = s7 + "<span id=\"select_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\" style=\"display:none\">";
                // The detail-row onchange sets the label to a blank when the first, empty option
                // is chosen; otherwise it copies the chosen option's text into the label span.
                s7 = s7 + "<select readOnly=\"true\" " + "onchange=\"if(this.selectedIndex==0){ seltitle_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '.innerHTML=" + "&quot;&nbsp;&quot;;return;} " + "(" + "seltitle_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '" + ".innerHTML=" + "this.options[this.selectedIndex].text)\" name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\" ";
                s1 = s7;
            } else
            {
                String s11 = "<span id=\"seltitle" + itemName + "\" " + buildTooltipAttr() + ">";
                s11 = s11 + OptionSourceService.getOptionLabel(optionSourceId, value) + "&nbsp;</span>";
                s11 = s11 + "<span id=\"select" + itemName + "\" style=\"display:none\">";
                s11 = s11 + "<select readOnly=\"true\" onchange=\"if(this.selectedIndex==0){ seltitle" + itemName + ".innerHTML=&quot;&nbsp;&quot;;return;} " + "seltitle" + itemName + ".innerHTML=" + "this.options[this.selectedIndex].text\" name=\"" + itemName + "\"";
                s1 = s11;
            }
        else
        if(flag)
        {
            String s12 = "<div id=\"select_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\">";
            s12 = s12 + "<select name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\" ";
            s1 = s12 + " onkeyDown=_bill_item_keypress(this,\"030\") ";
        } else
        {
            String s13 = "<div id=\"select" + itemName + "\">";
            s13 = s13 + "<select name=\"" + itemName + "\"";
            s1 = s13 + " onkeyDown=_bill_item_keypress(this,\"030\") ";
        }
        if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
            s1 = s1 + " regName =\"" + itemTitle + "\"";
        // An option source whose trimFlag is "1" adds _am_, and required selects add _r_rs_
        // instead of the plain _r_. getSource must return a source for the configured id here.
        if(OptionSourceService.getSource(optionSourceId).trimFlag.equalsIgnoreCase("1"))
            s2 = s2 + "_am_";
        if(isRequired.equalsIgnoreCase("1"))
            s2 = s2 + "_r_rs_";
        if(isReadonly.equalsIgnoreCase("1"))
            s1 = s1 + "";
        if(dataType.trim().length() > 0)
            s2 = s2 + getRegSuffix();
        if(s2.length() > 0)
            s1 = s1 + "  reg = \"" + s2 + "\"";
        if(otherProperty != null && otherProperty.length() > 0)
            s1 = s1 + " " + otherProperty;
        s1 = s1 + " class=\"" + s5 + "\"";
        s1 = s1 + " onblur=\"_blur_check(this);\"";
        if(!flag)
        {
            // Cascading selects. relateSelCtlItem names dependent select items separated by $|,
            // paired by position with conditions in relateSelCtlTableCol. The onChange calls one
            // generated loader per dependent, whose code goes to functionScripts and
            // callbackScripts. Detail rows never cascade; they just get the normal event
            // attributes.
            if(!TextUtils.isBlank(relateSelCtlItem))
            {
                // A single entry with no $| after its first character becomes a one-element list.
                // Example: "city" with column "province_id" on item province becomes "city$|" and
                // "province_id='replace_province'$|". The fields change in place, so a later
                // render finds $| and appends nothing.
                if(relateSelCtlItem.indexOf("$|") <= 0)
                {
                    relateSelCtlItem += "$|";
                    relateSelCtlTableCol = relateSelCtlTableCol + "='replace_" + itemName + "'$|";
                }
                s1 = s1 + " onChange=\"";
                String s14 = "";
                String s15 = "";
                String as1[] = TextUtils.splitTrimmed(relateSelCtlItem, "$|");
                String as2[] = TextUtils.splitTrimmed(relateSelCtlTableCol, "$|");
                // Each dependent needs its own condition; unequal list lengths throw an exception
                // whose message names itemTitle.
                if(as1.length != as2.length)
                    throw new Exception("xt_bill_area_item\u8868\u4E2D\u3010" + itemTitle + "\u3011\u7684relate_sel_ctl_item\u548Crelate_sel_ctl_table_col\u65E0\u6CD5\u4E00\u4E00\u5BF9\u5E94\uFF0C\u8BF7\u68C0\u67E5\u540E\u91CD\u8BD5!");
                for(int j = 0; j < as1.length; j++)
                {
                    String s19 = "where";
                    String s21 = "";
                    // Looks up the dependent item's option source. Table name, value column, title
                    // column, order column and filter come back in positions 0 to 4, and the
                    // select text becomes "select <value>,<title> from <table> ".
                    String s23 = "select table_name,value_col_name,titile_col_name,order_col_name,filter from xt_option_source where id in (select item_option_source_id from xt_bill_area_item where item_name='" + as1[j] + "')";
                    String as3[] = QueryUtil.query(s23);
                    String s25 = "select " + as3[1] + "," + as3[2] + " from " + as3[0] + " ";
                    // The where text starts as the word where, gains the source filter, then the
                    // condition, joined with and if a filter is present. Example: filter status=1
                    // and condition p='replace_x' give "where status=1 and p='replace_x'". With
                    // neither, it stays "where", and the generated loader leaves it off.
                    if(!TextUtils.isBlank(as3[4]))
                        s19 = s19 + " " + as3[4];
                    if(!TextUtils.isBlank(as2[j]))
                        if(s19.equalsIgnoreCase("where"))
                            s19 = s19 + " " + as2[j];
                        else
                            s19 = s19 + " and " + as2[j];
                    // A configured order column becomes an order by suffix, passed to the loader
                    // separately.
                    if(!TextUtils.isBlank(as3[3]))
                        s21 = s21 + " order by " + as3[3] + "";
                    // The call is written with &quot; entities because it sits inside the
                    // double-quoted onChange attribute. The fixed text replace_ctl_table_col is
                    // passed as the placeholder list.
                    s14 = s14 + areaId + "_" + as1[j] + "_ajaxSelect(&quot;" + s25 + "&quot;,&quot;" + s19 + "&quot;,&quot;replace_ctl_table_col&quot;,&quot;" + s21 + "&quot;,&quot;" + areaId + "_" + as1[j] + "_callback&quot;);";
                    // The loader is named <areaId>_<dependent>_ajaxSelect. It splits its
                    // placeholder list on commas and replaces each replace_<name> in the where
                    // text with the value of the element of that name. Then it appends the where
                    // and order by text to the select.
                    functionScripts = functionScripts + "function " + areaId + "_" + as1[j] + "_ajaxSelect(select,where,replaceItems,orderBy,callBack){\r\n";
                    functionScripts = functionScripts + "\tif(where!=\"where\"){\r\n";
                    functionScripts = functionScripts + "\t\tvar replaceItem=replaceItems.split(\",\");\r\n";
                    functionScripts = functionScripts + "\t\tfor(var i=0;i<replaceItems.length;i++)\r\n";
                    functionScripts = functionScripts + "\t\t{\r\n";
                    functionScripts = functionScripts + "\t\t\tif(document.getElementsByName(replaceItem[i])[0]!=null)\r\n";
                    functionScripts = functionScripts + "\t\t\t\twhere=where.replaceAll(\"replace_\"+replaceItem[i]+\"\",document.getElementsByName(replaceItem[i])[0].value);\r\n";
                    functionScripts = functionScripts + "\t\t}\r\n";
                    functionScripts = functionScripts + "\t\tselect+=where;\r\n";
                    functionScripts = functionScripts + "\t}\r\n";
                    functionScripts = functionScripts + "\tif(orderBy.length>0) select+=orderBy;\r\n";
                    // Setting the dependent select's length to 1 keeps only its first, empty
                    // option before the new options arrive.
                    functionScripts = functionScripts + "\tdocument.getElementsByName('" + as1[j] + "' )[0].length=1;\r\n";
                    // If the dependent has dependents of its own, its onChange is fired so the
                    // chain below it is reset too.
                    String as4[] = QueryUtil.query("select relate_sel_ctl_item from xt_bill_area_item  where area_id='" + areaId + "' and item_name='" + as1[j] + "'");
                    if(!TextUtils.isBlank(as4[0]))
                        functionScripts = functionScripts + "\tdocument.getElementsByName('" + as1[j] + "')[0].fireEvent('onChange') ;\r\n";
                    // ajaxSelect receives the SQL text and the callback name; the callback then
                    // fills the dependent from the returned array.
                    functionScripts = functionScripts + "\tajaxSelect(select,callBack);\r\n";
                    functionScripts = functionScripts + "}\r\n";
                    // Each callback's parameter is named after the first dependent in the list. It
                    // holds value/label pairs, so the loop steps by two and adds one Option per
                    // pair.
                    s15 = s15 + "function " + areaId + "_" + as1[j] + "_callback(c_" + as1[0] + "){\r\n";
                    s15 = s15 + "\tvar opt;\r\n";
                    s15 = s15 + "\tif(document.getElementsByName('" + as1[j] + "' )[0]!=null){\r\n";
                    s15 = s15 + "\t\tdocument.getElementsByName('" + as1[j] + "' )[0].length=1;\r\n";
                    s15 = s15 + "\t\tfor(var i=0;i<c_" + as1[0] + ".length;i+=2){\r\n";
                    s15 = s15 + "\t\t\topt=new Option();\r\n";
                    s15 = s15 + "\t\t\topt.value=c_" + as1[0] + "[i];\r\n";
                    s15 = s15 + "\t\t\topt.text=c_" + as1[0] + "[i+1];\r\n";
                    s15 = s15 + "\t\t\tdocument.getElementsByName('" + as1[j] + "' )[0].options.add(opt);\r\n";
                    s15 = s15 + "\t\t}\r\n";
                    s15 = s15 + "\t}\r\n";
                    s15 = s15 + "}\r\n";
                }

                s1 = s1 + s14 + "\" ";
                // Callbacks go to a separate buffer from the loaders; both grow with each render.
                callbackScripts = callbackScripts + s15;
            } else
            {
                s1 = s1 + buildEventAttrs(flag);
            }
        } else
        {
            s1 = s1 + buildEventAttrs(flag);
        }
        s1 = s1 + buildTooltipAttr();
        s1 = s1 + getExtraAttrs();
        s1 = s1 + " >";
        // A supplied option array is used as given, after a leading empty choice. An option is
        // selected when its code equals value case-insensitively, or when the item is required and
        // the array holds exactly one pair, so a single mandatory option is chosen automatically.
        if(as != null)
        {
            s1 = s1 + "<option value=''>\u8BF7\u9009\u62E9</option>";
            for(int i = 0; as != null && as.length > 0 && i < as.length; i += 2)
            {
                s1 = s1 + "      <option value=" + as[i];
                if(value != null && value.equalsIgnoreCase(as[i]) || isRequired.equals("1") && as.length == 2)
                    s1 = s1 + " selected";
                s1 = s1 + ">" + as[i + 1] + "</option>";
            }

        } else
        if(hasOptionSource && !isReadonly.equalsIgnoreCase("1"))
        {
            as = OptionSourceService.searchOptions(optionSourceId, httpservletrequest, optionSourceParam, optionFilter, optionSourceLimit);
            // Filtered options follow the same selection rule as a supplied array.
            s1 = s1 + "<option value=''>\u8BF7\u9009\u62E9</option>";
            for(int k = 0; as != null && as.length > 0 && k < as.length; k += 2)
            {
                s1 = s1 + "      <option value=" + as[k];
                if(value != null && value.equalsIgnoreCase(as[k]) || isRequired.equals("1") && as.length == 2)
                    s1 = s1 + " selected";
                s1 = s1 + ">" + as[k + 1] + "</option>";
            }

        } else
        {
            // Otherwise buildOptionList builds the option tags, including selection, from the
            // column, value, read-only, autocomplete and required settings.
            s1 = s1 + OptionSourceService.buildOptionList(tableColName, optionSourceId, httpservletrequest, value, isReadonly, autocompleteType, isRequired);
        }
        s1 = s1 + "</select>";
        BillAreaOption billareaoption = OptionSourceService.getSource(optionSourceId);
        // An add button appears only in the main area, for items other than type 011, when the
        // option source names in remark a module the current user can access. Clicking it calls
        // _doAdd_mainarea_<itemName>. Its alt text is remark2, or a default prefix plus the title.
        if(!TextUtils.isBlank(billareaoption.remark) && !itemType.equalsIgnoreCase("011") && PermissionChecker.canAccessModule(httpservletrequest, billareaoption.remark) && !flag)
        {
            s1 = s1 + "&nbsp;<img src=\"/emadmin/images/c2/button/shezhi.gif\" border=0    " + "onMouseOver=this.style.cursor=\"hand\"  " + "onClick=\"_doAdd_mainarea_" + itemName + "();\"";
            if(TextUtils.isBlank(billareaoption.remark2))
                s1 = s1 + " alt=\"\u6DFB\u52A0" + itemTitle + "\"";
            else
                s1 = s1 + " alt=\"" + billareaoption.remark2 + "\"";
            s1 = s1 + "/>";
        }
        s1 = s1 + "</span>";
        s1 = s1 + renderCheckSpan(flag);
        return s1;
    }

    /**
     * Builds a four-row multiple select from the given array or the user's option list. With
     * hasOptionSource on an editable item, searchOptions supplies the options, and an option is
     * selected when ",code," occurs in value. For tree sources (optionType 2) the label is
     * indented by the code's segment count, and the same comma test is used. Other sources use a
     * plain substring test of the code against value.
     */
    private String renderMultiSelect(boolean flag, String as[], HttpServletRequest httpservletrequest)
    {
        String s3 = "x_bill_item_select";
        String as1[];
        if(as != null)
        {
            as1 = as;
        } else
        {
            as1 = OptionSourceService.getOptionsForUser(optionSourceId, httpservletrequest);
        }
        BillAreaOption billareaoption = OptionSourceService.getSource(optionSourceId);
        // optionType "2" marks a tree source; it changes both the label indentation and the
        // selection test below.
        String s1 = billareaoption.optionType;
        String s2 = "";
        String s;
        if(flag)
            s = "<select name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\" ";
        else
            s = "<select name=\"" + itemName + "\"";
        if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
            s = s + " regName =\"" + itemTitle + "\"";
        if(isRequired.equalsIgnoreCase("1"))
            s2 = s2 + "_r_rms_";
        // Read-only items replace the markup built so far with a label span and a hidden span
        // holding the select, so regName is not carried into that case.
        if(isReadonly.equalsIgnoreCase("1"))
            if(flag)
            {
                String s5 = "<span id=\"selmtitle_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\" " + buildTooltipAttr() + ">";
                s5 = s5 + OptionSourceService.getOptionLabel(optionSourceId, value) + "&nbsp;</span>";
                s5 = s5 + "<span id=\"select_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\" style=\"display:none\">";
                s5 = s5 + "<select  name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\" ";
                s = s5;
            } else
            {
                String s6 = "<span id=\"selmtitle" + itemName + "\" " + buildTooltipAttr() + ">";
                s6 = s6 + OptionSourceService.getOptionLabel(optionSourceId, value) + "&nbsp;</span>";
                s6 = s6 + "<span id=\"select" + itemName + "\" style=\"display:none\">";
                s6 = s6 + "<select  name=\"" + itemName + "\"";
                s = s6;
            }
        if(dataType.trim().length() > 0)
            s2 = s2 + getRegSuffix();
        if(s2.length() > 0)
            s = s + "  reg = \"" + s2 + "\"";
        if(otherProperty != null && otherProperty.length() > 0)
            s = s + " " + otherProperty;
        s = s + " class=\"" + s3 + "\"";
        s = s + buildTooltipAttr();
        s = s + getExtraAttrs();
        s = s + " size=4 multiple>";
        s = s + "      <option value=\"\">\u8BF7\u9009\u62E9</option>";
        if(hasOptionSource && !isReadonly.equalsIgnoreCase("1"))
        {
            String as2[] = OptionSourceService.searchOptions(optionSourceId, httpservletrequest, optionSourceParam, optionFilter, optionSourceLimit);
            for(int j = 0; as2 != null && as2.length > 0 && j < as2.length; j += 2)
            {
                s = s + "      <option value=" + as2[j];
                if(value != null && value.indexOf("," + as2[j] + ",") >= 0)
                    s = s + " selected";
                s = s + ">" + as2[j + 1] + "</option>";
            }

        } else
        {
            for(int i = 0; as1 != null && as1.length > 0 && i < as1.length; i += 2)
            {
                s = s + "      <option value=\"" + TextUtils.escapeHtmlAttr(as1[i]) + "\"";
                if(s1.equalsIgnoreCase("2"))
                {
                    if(value != null && value.indexOf("," + as1[i] + ",") >= 0)
                        s = s + " selected";
                    String s8 = TextUtils.nbspIndent(billareaoption.countSegments(as1[i]));
                    s = s + ">" + s8 + as1[i + 1] + "</option>";
                } else
                {
                    if(value != null && value.indexOf(as1[i]) >= 0)
                        s = s + " selected";
                    s = s + ">" + as1[i + 1] + "</option>";
                }
            }

        }
        // The read-only form opened an extra span, which is closed together with the select.
        if(isReadonly.equalsIgnoreCase("1"))
            s = s + "</select></span>";
        else
            s = s + "</select>";
        billareaoption = OptionSourceService.getSource(optionSourceId);
        if(!TextUtils.isBlank(billareaoption.remark) && !itemType.equalsIgnoreCase("011") && PermissionChecker.canAccessModule(httpservletrequest, billareaoption.remark))
        {
            // The add button follows the same conditions as in renderSelect, with the image tag
            // written only in the main area.
            if(!flag)
                s = s + "&nbsp;<img src=\"/emadmin/images/c2/button/shezhi.gif\" border=0    " + "onMouseOver=this.style.cursor=\"hand\"  " + "onClick=\"_doAdd_mainarea_" + itemName + "();\"";
            if(TextUtils.isBlank(billareaoption.remark2))
                s = s + " alt=\"\u6DFB\u52A0" + itemTitle + "\"";
            else
                s = s + " alt=\"" + billareaoption.remark2 + "\"";
            s = s + "/>";
        }
        if(flag)
            return s;
        s = s + renderCheckSpan(flag);
        return s;
    }

    /**
     * Builds a popup-fed multiple select that lists only options already in value, not the whole
     * source. value is wrapped in commas before matching, so "A,B" and ",A,B," both list A and B.
     * An add-to-source image additionally needs optionType 1 alongside the module permission.
     */
    private String renderPopMultiSelect(boolean flag, String as[], HttpServletRequest httpservletrequest)
    {
        String s3 = "x_bill_item_select";
        if(as == null)
            OptionSourceService.getOptionsForUser(optionSourceId, httpservletrequest);
        OptionSourceService.getSource(optionSourceId);
        String s1 = "";
        String s2 = "";
        if(!flag)
            s2 = "<div style=\"float: left;\"><select name='" + itemName + "'";
        if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
            s2 = s2 + " regName =\"" + itemTitle + "\"";
        if(isRequired.equalsIgnoreCase("1"))
            s1 = s1 + "_r_rms_";
        if(isReadonly.equalsIgnoreCase("1"))
            s2 = s2 + " readonly ";
        if(dataType.trim().length() > 0)
            s1 = s1 + getRegSuffix();
        if(s1.length() > 0)
            s2 = s2 + "  reg = \"" + s1 + "\"";
        s2 = s2 + " onchange=\"_blur_check(this);\"";
        if(otherProperty != null && otherProperty.length() > 0)
            s2 = s2 + " " + otherProperty;
        s2 = s2 + buildTooltipAttr();
        s2 = s2 + getExtraAttrs();
        s2 = s2 + " class=\"" + s3 + "\"";
        s2 = s2 + " size=4 multiple style=width:200px>";
        String as2[] = OptionSourceService.getOptionsForUser(optionSourceId, httpservletrequest);
        for(int i = 0; as2 != null && as2.length > 0 && i < as2.length; i += 2)
            if(value != null && ("," + value + ",").indexOf("," + as2[i] + ",") >= 0)
            {
                s2 = s2 + "      <option value=" + as2[i];
                s2 = s2 + ">" + as2[i + 1] + "</option>";
            }

        s2 = s2 + "</select>&nbsp;&nbsp;</div>";
        // Only an isReadonly of exactly "0" gets the add and delete buttons, which call
        // _doSelect_<areaId>_<itemName> and deleteSelectPopupOption on form1.<itemName>; any other
        // value, blank included, shows none.
        if(isReadonly.equalsIgnoreCase("0"))
        {
            s2 = s2 + "<div width=\"20px;\" style=\"float: left;padding-top:3px;\"><input type='button' class=smallButton value='\u6DFB\u52A0' name='sel' onClick='_doSelect_" + areaId + "_" + itemName + "()'>";
            s2 = s2 + "<br><br><input type='button' class=smallButton value='\u5220\u9664' name='del' onClick='deleteSelectPopupOption(form1." + itemName + ")'></div>";
        }
        BillAreaOption billareaoption = OptionSourceService.getSource(optionSourceId);
        if(!TextUtils.isBlank(billareaoption.remark) && !itemType.equalsIgnoreCase("011") && PermissionChecker.canAccessModule(httpservletrequest, billareaoption.remark) && billareaoption.optionType.equalsIgnoreCase("1"))
        {
            if(!flag)
                s2 = s2 + "&nbsp;<img src=\"/emadmin/images/c2/button/shezhi.gif\" border=0    " + "onMouseOver=this.style.cursor=\"hand\"  " + "onClick=\"_doAdd_mainarea_" + itemName + "();\"";
            if(TextUtils.isBlank(billareaoption.remark2))
                s2 = s2 + " alt=\"\u6DFB\u52A0" + itemTitle + "\"";
            else
                s2 = s2 + " alt=\"" + billareaoption.remark2 + "\"";
            s2 = s2 + "/>";
        }
        if(flag)
            return s2;
        s2 = s2 + renderCheckSpan(flag);
        return s2;
    }

    /**
     * Builds one radio input per code/label pair, each followed by its label in a small span; the
     * radio whose code equals value is checked. Codes sit at even indexes, so the work array as3
     * is indexed the same way and its odd slots stay unused. Detail rows return without the check
     * span.
     */
    private String renderRadio(boolean flag, String as[], HttpServletRequest httpservletrequest)
    {
        String s2 = "x_bill_item_radio";
        String as1[];
        if(as != null)
            as1 = as;
        else
            as1 = OptionSourceService.getOptionsForUser(optionSourceId, httpservletrequest);
        String as3[] = new String[as1.length];
        String s = "";
        for(int i = 0; as1 != null && as1.length > 0 && i < as1.length; i += 2)
        {
            if(flag)
                as3[i] = "<input name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  type=\"radio\"";
            else
                as3[i] = "<input name=\"" + itemName + "\"  type=\"radio\"";
            isRequired.equalsIgnoreCase("1");
            if(isReadonly.equalsIgnoreCase("1"))
                as3[i] = as3[i] + " readonly ";
            if(otherProperty != null && otherProperty.length() > 0)
                as3[i] = as3[i] + " " + otherProperty;
            if(value != null && value.equalsIgnoreCase(as1[i]))
                as3[i] = as3[i] + " checked";
            as3[i] = as3[i] + " class=\"" + s2 + "\"";
            as3[i] = as3[i] + " value=\"" + as1[i] + "\"";
            as3[i] = as3[i] + buildTooltipAttr();
            as3[i] = as3[i] + getExtraAttrs();
            as3[i] = as3[i] + ">";
            as3[i] = as3[i] + "<span style=\"font-size:12px;\">";
            as3[i] = as3[i] + as1[i + 1];
            as3[i] = as3[i] + "</span>";
            as3[i] = as3[i] + "&nbsp;";
            s = s + as3[i];
        }

        if(flag)
            return s;
        s = s + renderCheckSpan(flag);
        return s;
    }

    /**
     * Builds a checkbox table for a 051 item. A hidden _MaxLen input holds the option array
     * length, and each checkbox is named by its code's even array index, which is what
     * readMultiValue reads back. Options per row come from columnlen in params: the default is 1,
     * non-positive values become 1, and tree sources (optionType 2) always use 1.
     */
    private String renderCheckboxTable(boolean flag, String as[], HttpServletRequest httpservletrequest)
    {
        String s1 = "x_bill_item_checkbox";
        String as1[];
        if(as != null)
            as1 = as;
        else
            as1 = OptionSourceService.getOptionsForUser(optionSourceId, httpservletrequest);
        BillAreaOption billareaoption = OptionSourceService.getSource(optionSourceId);
        String s2 = "\r\n";
        if(flag)
            s2 = "";
        String s = "";
        int i = 1;
        String s3 = TextUtils.lookupKeyValue(params, "columnlen");
        if(!TextUtils.isBlank(s3))
        {
            i = TextUtils.parseIntSafe(s3);
            if(i <= 0)
                i = 1;
        }
        if(billareaoption.optionType.equalsIgnoreCase("2"))
            i = 1;
        s = s + s2 + "<table>";
        s = s + "<input name=\"_subarea_" + areaId + "_" + itemName + "_MaxLen" + "\"  type=\"hidden\" " + "  value=\"" + Integer.toString(as1.length) + "\" >" + s2;
        // value such as ",A,C," is split into its codes, and a box is checked when its code equals
        // one of them exactly.
        String as2[] = TextUtils.splitTrimmed(value, ",");
        ArrayList arraylist = new ArrayList();
        for(int j = 0; j < as2.length; j++)
            arraylist.add(as2[j]);

        for(int k = 0; as1 != null && as1.length > 0 && k < as1.length; k += 2)
        {
            // k / 2 is the option number, so a new row starts every i options. With i = 3, rows
            // open at options 0, 3 and 6, each closing the previous row first.
            if(k / 2 % i == 0)
            {
                if(k != 0)
                    s = s + "   </tr>" + s2;
                s = s + "   <tr>" + s2;
            }
            // Flat sources (optionType 1) render every option as a checkbox. Tree sources render a
            // checkbox only when the label contains the marker character after its first position;
            // other entries become indented text spanning both cells.
            if(billareaoption.optionType.equalsIgnoreCase("1") || billareaoption.optionType.equalsIgnoreCase("2") && as1[k + 1].indexOf("\u221A") > 0)
            {
                s = s + "<td align=left>";
                if(as1[k + 1].indexOf("\u221A") > 0)
                    s = s + TextUtils.nbspIndent(as1[k]);
                s = s + "<input name=\"_subarea_" + areaId + "_" + itemName + "_" + Integer.toString(k) + "\" ";
                s = s + otherProperty;
                s = s + " type=\"checkbox\" ";
                s = s + "  value=\"" + TextUtils.escapeHtmlAttr(as1[k]) + "\" ";
                if(arraylist.contains(as1[k]))
                    s = s + " checked";
                isRequired.equalsIgnoreCase("1");
                // Read-only checkboxes cancel their own click; the readonly attribute has no
                // effect on checkboxes.
                if(isReadonly.equalsIgnoreCase("1"))
                    s = s + " onclick=\"return false;\" ";
                s = s + " class=\"" + s1 + "\"";
                s = s + "></td>";
                // The marker is removed from the label inside the option array itself, so an array
                // passed in by the caller is modified.
                as1[k + 1] = as1[k + 1].replaceFirst("\u221A", "");
                s = s + "<td align=left nowrap>" + as1[k + 1] + "</td>" + s2;
            } else
            {
                s = s + "<td colspan='2' nowrap>";
                // Entries without a checkbox also rewrite their label in the array, prefixing the
                // indentation built from the code.
                as1[k + 1] = TextUtils.nbspIndent(as1[k]) + as1[k + 1];
                s = s + as1[k + 1] + "</td>" + s2;
            }
        }

        // The last row is padded with empty cell pairs. Example: 5 options in 3 columns leave 5 %
        // 3 = 2, so 3 - 2 = 1 pad cell is added.
        if(as1.length / 2 % i > 0)
        {
            for(int l = 0; l < i - as1.length / 2 % i; l++)
                s = s + "<td colspan='2'>&nbsp;</td>" + s2;

        }
        s = s + "   </tr>" + s2;
        s = s + "</table>" + s2;
        if(flag)
            return s;
        s = s + renderCheckSpan(flag);
        return s;
    }

    /**
     * Simpler checkbox table for 052 items. It always uses detail-row naming with the even array
     * index, and adds no read-only handling, tooltip or check span.
     */
    private String renderCheckboxGrid(String as[], HttpServletRequest httpservletrequest)
    {
        String as1[];
        if(as != null)
            as1 = as;
        else
            as1 = OptionSourceService.getOptionsForUser(optionSourceId, httpservletrequest);
        String s1 = "\r\n";
        String s = "";
        int i = 1;
        String s2 = TextUtils.lookupKeyValue(params, "columnlen");
        if(!TextUtils.isBlank(s2))
        {
            i = TextUtils.parseIntSafe(s2);
            if(i <= 0)
                i = 1;
        }
        s = s + s1 + "<table>";
        s = s + "<input name=\"_subarea_" + areaId + "_" + itemName + "_MaxLen" + "\"  type=\"hidden\" " + "  value=\"" + Integer.toString(as1.length) + "\" >" + s1;
        String as2[] = TextUtils.splitTrimmed(value, ",");
        ArrayList arraylist = new ArrayList();
        for(int j = 0; j < as2.length; j++)
            arraylist.add(as2[j]);

        for(int k = 0; as1 != null && as1.length > 0 && k < as1.length; k += 2)
        {
            // Rows break when the even array index k is a multiple of columnlen. Example:
            // columnlen 3 breaks at k = 0, 6, 12, giving three options per row; columnlen 4 breaks
            // at k = 0, 4, 8, giving two.
            if(k / i * i == k)
            {
                if(k != 0)
                    s = s + "   </tr>" + s1;
                s = s + "   <tr>" + s1;
            }
            s = s + "      <td>";
            s = s + "<input name=\"_subarea_" + areaId + "_" + itemName + "_" + Integer.toString(k) + "\"  type=\"checkbox\" ";
            s = s + "  value=\"" + TextUtils.escapeHtmlAttr(as1[k]) + "\" ";
            // Codes are trimmed before the membership test against the split value.
            if(arraylist.contains(as1[k].trim()))
                s = s + " checked";
            s = s + "> " + as1[k + 1];
            s = s + "      </td>" + s1;
        }

        s = s + "   </tr>" + s1;
        s = s + "</table>" + s1;
        return s;
    }

    /**
     * Builds a popup-picker field whose value is normally chosen through a _doSelect_ handler.
     * Validation tokens start with pop, so a required 02 item gets "pop_r__int_". An item marked
     * read-only gets the readonly attribute. An item that is not read-only can be typed in only
     * when popupInputType is "1", and is otherwise locked too. With isReadonly "0" it gets a
     * picker button using buttonImage or choose.gif; a click on the field also opens the picker
     * unless it can be typed in.
     */
    private String renderPopText(boolean flag)
    {
        String s1 = "pop";
        boolean flag1 = false;
        // isTextArea=1 is found by a plain substring search of params. It makes the main-area
        // field a textarea; detail rows still get a text input.
        if(params.indexOf("isTextArea=1") >= 0)
            flag1 = true;
        String s;
        if(flag1)
        {
            if(flag)
                s = "<input name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  type=text";
            else
                s = "<textarea name=\"" + itemName + "\"  ";
            if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
                s = s + " regName =\"" + itemTitle + "\"";
            if(isRequired.equalsIgnoreCase("1"))
                s1 = s1 + "_r_";
            if(dataType.trim().length() > 0)
                s1 = s1 + getRegSuffix();
            if(s1.length() > 0)
                s = s + "  reg = \"" + s1 + "\"";
            if(rowCount != 0)
                s = s + " rows=\"" + rowCount + "\"  cols=\"70\"";
            else
            if(otherProperty != null && otherProperty.length() > 0)
                s = s + " " + otherProperty;
            // In the textarea form only detail-row inputs carry a value attribute; the main-area
            // textarea gets its text between the tags further on.
            if(value != null && flag)
                s = s + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"" + " oldValue=\"\" defaultValue=\"" + TextUtils.escapeHtmlAttr(value) + "\"";
            if(isReadonly.equalsIgnoreCase("1"))
                s = s + " readonly = \"1\" ";
            else
            if(popupInputType.equalsIgnoreCase("1"))
                s = s + "     ";
            else
                s = s + "  readonly=\"1\"  ";
            s = s + buildEventAttrs(flag);
            s = s + "";
            s = s + " onFocus=\"_bill_item_focus_bg(this)\" ";
            s = s + " onBlur=\"_bill_item_nofocus_bg(this);_blur_check(this);\" ";
            s = s + buildTooltipAttr();
            s = s + getExtraAttrs();
            if(isReadonly.equalsIgnoreCase("0"))
            {
                if(flag)
                {
                    s = s + " onkeyDown=_bill_item_keypress(this,\"120\"); ";
                    if(!popupInputType.equalsIgnoreCase("1"))
                        s = s + " onClick=\"_doSelect_subarea_" + areaId + "_" + itemName + "(' + maxcount_i + ')\" ";
                    // Detail-row handlers pass the row number through the script variable
                    // maxcount_i.
                    s = s + " > <span id=\"popselect_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"><img src=\"/emadmin/images/c2/button/" + (TextUtils.isBlank(buttonImage) ? "choose.gif" : buttonImage) + "\" border=0  " + "onMouseOver=this.style.cursor=\"hand\" " + "onClick=\"_doSelect_subarea_" + areaId + "_" + itemName + "(' + maxcount_i + ');\"/></span>";
                } else
                {
                    s = s + " onkeyDown=_bill_item_keypress(this,\"120\") ";
                    if(!popupInputType.equalsIgnoreCase("1"))
                        s = s + " onClick=\"_doSelect_mainarea_" + itemName + "()\"";
                    s = s + " >";
                    if(value != null && !flag)
                        s = s + TextUtils.escapeHtmlAttr(value);
                    s = s + "</textarea> " + "<span id=\"popselect_" + itemName + "\"><img src=\"/emadmin/images/c2/button/" + (TextUtils.isBlank(buttonImage) ? "choose.gif" : buttonImage) + "\" border=0    " + "onMouseOver=this.style.cursor=\"hand\"  " + "onClick=\"_doSelect_mainarea_" + itemName + "();\"" + "/></span>";
                }
            } else
            {
                s = s + " >";
            }
            s = s + renderCheckSpan(flag);
            return s;
        }
        // Without isTextArea the field is a single-line input in both areas.
        if(flag)
            s = "<input name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  type=text";
        else
            s = "<input name=\"" + itemName + "\"  type=text";
        if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
            s = s + " regName =\"" + itemTitle + "\"";
        if(isRequired.equalsIgnoreCase("1"))
            s1 = s1 + "_r_";
        if(dataType.trim().length() > 0)
            s1 = s1 + getRegSuffix();
        if(s1.length() > 0)
            s = s + "  reg = \"" + s1 + "\"";
        if(otherProperty != null && otherProperty.length() > 0)
            s = s + " " + otherProperty;
        if(value != null)
            if(flag)
                s = s + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"" + " oldValue=\"\" defaultValue=\"" + TextUtils.escapeHtmlAttr(value) + "\"";
            else
                s = s + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"" + " oldValue=\"\" defaultValue=\"" + TextUtils.escapeHtmlAttr(value) + "\" ";
        String s2;
        // In the input form, items not marked read-only can be typed in and use the normal class.
        // Read-only items get the readonly attribute and class unless popupInputType is "1".
        if(!isReadonly.equalsIgnoreCase("1"))
        {
            s2 = "x_bill_item_input";
        } else
        if(popupInputType.equalsIgnoreCase("1"))
        {
            s2 = "x_bill_item_input";
            s = s + "     ";
        } else
        {
            s = s + "  readonly=\"1\"  ";
            s2 = "x_bill_item_input_readonly";
        }
        if(flag)
            s = s + " class=\"" + s2 + "_sub\"";
        else
            s = s + " class=\"" + s2 + "\"";
        s = s + buildEventAttrs(flag);
        s = s + "";
        s = s + " onFocus=\"_bill_item_focus_bg(this)\" ";
        s = s + " onBlur=\"_bill_item_nofocus_bg(this);_blur_check(this);\" ";
        s = s + buildTooltipAttr();
        s = s + getExtraAttrs();
        if(isReadonly.equalsIgnoreCase("0"))
        {
            if(flag)
            {
                s = s + " onkeyDown=_bill_item_keypress(this,\"120\"); ";
                if(!popupInputType.equalsIgnoreCase("1"))
                    s = s + " onClick=\"_doSelect_subarea_" + areaId + "_" + itemName + "(' + maxcount_i + ')\" ";
                s = s + " > <span id=\"popselect_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"><img src=\"/emadmin/images/c2/button/" + (TextUtils.isBlank(buttonImage) ? "choose.gif" : buttonImage) + "\" border=0  " + "onMouseOver=this.style.cursor=\"hand\" " + "onClick=\"_doSelect_subarea_" + areaId + "_" + itemName + "(' + maxcount_i + ');\"/></span>";
            } else
            {
                s = s + " onkeyDown=_bill_item_keypress(this,\"120\") ";
                if(!popupInputType.equalsIgnoreCase("1"))
                    s = s + " onClick=\"_doSelect_mainarea_" + itemName + "()\"";
                s = s + " > <span id=\"popselect_" + itemName + "\"><img src=\"/emadmin/images/c2/button/" + (TextUtils.isBlank(buttonImage) ? "choose.gif" : buttonImage) + "\" border=0    " + "onMouseOver=this.style.cursor=\"hand\"  " + "onClick=\"_doSelect_mainarea_" + itemName + "();\"" + "/></span>";
            }
        } else
        {
            s = s + " >";
        }
        s = s + renderCheckSpan(flag);
        return s;
    }

    /**
     * Variant of the popup field for 210 items, opening _doSelect_*_extpop_ handlers. Compared
     * with renderPopText, validation tokens start empty and there is no oldValue or defaultValue.
     * The input form always uses the normal class, a blur handler without _blur_check and key code
     * 200. In that form read-only items get no readonly attribute and no button, and detail rows
     * return without the check span.
     */
    private String renderExtPopText(boolean flag)
    {
        String s1 = "";
        boolean flag1 = false;
        if(params.indexOf("isTextArea=1") >= 0)
            flag1 = true;
        String s;
        if(flag1)
        {
            if(flag)
                s = "<input name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  type=text";
            else
                s = "<textarea name=\"" + itemName + "\"  ";
            if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
                s = s + " regName =\"" + itemTitle + "\"";
            if(isRequired.equalsIgnoreCase("1"))
                s1 = s1 + "_r_";
            if(dataType.trim().length() > 0)
                s1 = s1 + getRegSuffix();
            if(s1.length() > 0)
                s = s + "  reg = \"" + s1 + "\"";
            if(rowCount != 0)
                s = s + " rows=\"" + rowCount + "\"  cols=\"70\"";
            else
            if(otherProperty != null && otherProperty.length() > 0)
                s = s + " " + otherProperty;
            if(value != null && flag)
                s = s + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"";
            if(isReadonly.equalsIgnoreCase("1"))
                s = s + " readonly = \"1\" ";
            else
            if(popupInputType.equalsIgnoreCase("1"))
                s = s + "     ";
            else
                s = s + "  readonly=\"1\"  ";
            s = s + buildEventAttrs(flag);
            s = s + "";
            s = s + " onFocus=\"_bill_item_focus_bg(this)\" ";
            s = s + " onBlur=\"_bill_item_nofocus_bg(this);_blur_check(this);\" ";
            s = s + buildTooltipAttr();
            s = s + getExtraAttrs();
            if(isReadonly.equalsIgnoreCase("0"))
            {
                if(flag)
                {
                    s = s + " onkeyDown=_bill_item_keypress(this,\"" + "120" + "\"); ";
                    if(!popupInputType.equalsIgnoreCase("1"))
                        s = s + " onClick=\"_doSelect_subarea_extpop_" + areaId + "_" + itemName + "(' + maxcount_i + ')\" ";
                    s = s + " > <span id=\"_doSelect_subarea_extpop_" + areaId + "_" + itemName + "_' + maxcount_i + '\"><img src=\"/emadmin/images/c2/button/" + (TextUtils.isBlank(buttonImage) ? "choose.gif" : buttonImage) + "\" border=0  " + "onMouseOver=this.style.cursor=\"hand\" " + "onClick=\"_doSelect_subarea_extpop_" + areaId + "_" + itemName + "(' + maxcount_i + ');\"/></span>";
                } else
                {
                    s = s + " onkeyDown=_bill_item_keypress(this,\"" + "120" + "\") ";
                    if(!popupInputType.equalsIgnoreCase("1"))
                        s = s + " onClick=\"_doSelect_mainarea_extpop_" + itemName + "()\"";
                    s = s + " >";
                    if(value != null && !flag)
                        s = s + TextUtils.escapeHtmlAttr(value);
                    s = s + "</textarea> " + "<span id=\"popselect_" + itemName + "\"><img src=\"/emadmin/images/c2/button/" + (TextUtils.isBlank(buttonImage) ? "choose.gif" : buttonImage) + "\" border=0    " + "onMouseOver=this.style.cursor=\"hand\"  " + "onClick=\"_doSelect_mainarea_extpop_" + itemName + "();\"" + "/></span>";
                }
            } else
            {
                // The read-only textarea form closes the element at once, leaving it empty.
                s = s + "></textarea>";
            }
            s = s + renderCheckSpan(flag);
            return s;
        }
        if(flag)
            s = "<input name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  type=text";
        else
            s = "<input name=\"" + itemName + "\"  type=text";
        if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
            s = s + " regName =\"" + itemTitle + "\"";
        if(isRequired.equalsIgnoreCase("1"))
            s1 = s1 + "_r_";
        if(dataType.trim().length() > 0)
            s1 = s1 + getRegSuffix();
        if(s1.length() > 0)
            s = s + "  reg = \"" + s1 + "\"";
        if(otherProperty != null && otherProperty.length() > 0)
            s = s + " " + otherProperty;
        if(value != null)
            if(flag)
                s = s + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"";
            else
                s = s + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"";
        String s2;
        if(isReadonly.equalsIgnoreCase("1"))
        {
            s2 = "x_bill_item_input";
        } else
        if(popupInputType.equalsIgnoreCase("1"))
        {
            s2 = "x_bill_item_input";
            s = s + "     ";
        } else
        {
            s2 = "x_bill_item_input";
            s = s + "  readonly=\"1\"  ";
        }
        if(flag)
            s = s + " class=\"" + s2 + "_sub\"";
        else
            s = s + " class=\"" + s2 + "\"";
        s = s + buildEventAttrs(flag);
        s = s + "";
        s = s + " onFocus=\"_bill_item_focus_bg(this)\" ";
        s = s + " onBlur=\"_bill_item_nofocus_bg(this)\" ";
        s = s + buildTooltipAttr();
        s = s + getExtraAttrs();
        if(isReadonly.equalsIgnoreCase("0"))
        {
            if(flag)
                s = s + " onkeyDown=_bill_item_keypress(this,\"200\")  onClick=\"_doSelect_subarea_extpop_" + areaId + "_" + itemName + "(' + maxcount_i + ')\" > <img src=\"/emadmin/images/c2/button/" + (TextUtils.isBlank(buttonImage) ? "choose.gif" : buttonImage) + "\" border=0  " + "onMouseOver=this.style.cursor=\"hand\" " + "onClick=\"_doSelect_subarea_extpop_" + areaId + "_" + itemName + "(' + maxcount_i + ')\"/>";
            else
                s = s + " onkeyDown=_bill_item_keypress(this,\"200\")  onClick=\"_doSelect_mainarea_extpop_" + itemName + "()\"> <img src=\"/emadmin/images/c2/button/" + (TextUtils.isBlank(buttonImage) ? "choose.gif" : buttonImage) + "\" border=0    " + "onMouseOver=this.style.cursor=\"hand\"  " + "onClick=\"_doSelect_mainarea_extpop_" + itemName + "()\"/>";
        }
        if(flag)
        {
            return s;
        } else
        {
            s = s + renderCheckSpan(flag);
            return s;
        }
    }

    /**
     * Builds a date input that opens WdatePicker on click, with key code 130. Editable items add a
     * Wdate class attribute ahead of their own class attribute. Read-only items get the readonly
     * attribute and class and no picker.
     */
    private String renderDateInput(boolean flag)
    {
        String s1 = "";
        String s;
        if(flag)
            s = "<input name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  type=\"text\" ";
        else
            s = "<input name=\"" + itemName + "\"  type=\"text\" ";
        if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
            s = s + " regName =\"" + itemTitle + "\"";
        if(isRequired.equalsIgnoreCase("1"))
            s1 = s1 + "_r_";
        if(dataType.trim().length() > 0)
            s1 = s1 + getRegSuffix();
        if(s1.length() > 0)
            s = s + "  reg = \"" + s1 + "\"";
        if(otherProperty != null && otherProperty.length() > 0)
            s = s + " " + otherProperty;
        if(value != null)
        {
            if(flag)
                s = s + " value=\"" + value + "\"";
            else
                s = s + " value=\"" + value + "\"";
        }
        String s2;
        if(isReadonly.equalsIgnoreCase("1"))
        {
            s = s + " readonly = \"1\" ";
            s2 = "x_bill_item_input_readonly";
        } else
        {
            s = s + "  class=\"Wdate\" ";
            s2 = "x_bill_item_input";
        }
        if(flag)
            s = s + " class=\"" + s2 + "_sub\"";
        else
            s = s + " class=\"" + s2 + "\"";
        s = s + "";
        s = s + " onFocus=\"_bill_item_focus_bg(this)\" ";
        s = s + " onBlur=\"_bill_item_nofocus_bg(this);_blur_check(this);\" ";
        s = s + buildTooltipAttr();
        s = s + getExtraAttrs();
        if(isReadonly.equalsIgnoreCase("0"))
        {
            if(!flag)
                s = s + " onkeyDown=_bill_item_keypress(this,\"130\") onclick=\"WdatePicker();\"> ";
            else
                s = s + " onkeyDown=_bill_item_keypress(this,\"130\") onclick=\"WdatePicker();\"> ";
        } else
        {
            s = s + " >";
        }
        s = s + renderCheckSpan(flag);
        return s;
    }

    /**
     * Builds a date-time input, 10 characters wide in detail rows and 20 in the main area. It is
     * always validated as a date, giving "_r__date_" when required. It is filled only when value
     * has at least 10 characters, so a shorter value shows as empty.
     */
    private String renderDateTimeInput(boolean flag)
    {
        String s1 = "";
        String s;
        if(flag)
        {
            s = "<input name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  type=\"text\"  size=\"10\" ";
        } else
        {
            s = "<input name=\"" + itemName + "\"  type=\"text\"  size=\"20\" ";
        }
        if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
            s = s + " regName =\"" + itemTitle + "\"";
        if(isRequired.equalsIgnoreCase("1"))
            s1 = "_r_";
        s = s + "  reg = \"" + s1 + "_date_\"";
        if(otherProperty != null && otherProperty.length() > 0)
            s = s + " " + otherProperty;
        if(value != null && value.length() >= 10)
            if(flag)
                s = s + " value=\"" + value + "\"";
            else
                s = s + " value=\"" + value + "\"";
        String s2;
        if(isReadonly.equalsIgnoreCase("1"))
        {
            s = s + " readonly = \"1\" ";
            s2 = "x_bill_item_input_readonly";
        } else
        {
            s = s + "  class=\"Wdate\" ";
            s2 = "x_bill_item_input_date_time";
        }
        if(flag)
            s = s + " class=\"" + s2 + "_sub\"";
        else
            s = s + " class=\"" + s2 + "\"";
        s = s + " ";
        s = s + " onFocus=\"_bill_item_focus_bg(this)\" ";
        s = s + " onBlur=\"_bill_item_nofocus_bg(this);_blur_check(this);\" ";
        s = s + buildTooltipAttr();
        s = s + getExtraAttrs();
        // Only editable items get the picker and the closing >. Detail rows quote the format with
        // \\' because that markup sits inside a single-quoted script string.
        if(isReadonly.equalsIgnoreCase("0"))
            if(!flag)
                s = s + "  onkeyDown=_bill_item_keypress(this,\"130\")  onclick=\"WdatePicker({dateFmt:'yyyy-MM-dd HH:mm'});\"> ";
            else
                s = s + "  onkeyDown=_bill_item_keypress(this,\"130\")   onclick=\"WdatePicker({dateFmt:\\'yyyy-MM-dd HH:mm\\'});\"> ";
        s = s + renderCheckSpan(flag);
        return s;
    }

    /**
     * Builds a time input that opens selectTime on click and always validates as _time_, giving
     * "_r__time_" when required. rowCount sets its size.
     */
    private String renderTimeInput(boolean flag)
    {
        String s1 = "";
        String s2 = "x_bill_item_input_date_time";
        String s;
        if(flag)
            s = "<input  name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  type=\"text\" onclick=\"selectTime(this);\"";
        else
            s = "<input  name=\"" + itemName + "\"  type=\"text\" onclick=\"selectTime(this);\"";
        if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
            s = s + " regName =\"" + itemTitle + "\"";
        if(rowCount > 0)
            s = s + " size=\"" + rowCount + "\"";
        if(isRequired.equalsIgnoreCase("1"))
            s1 = s1 + "_r_";
        s1 = s1 + "_time_";
        if(s1.length() > 0)
            s = s + "  reg = \"" + s1 + "\"";
        if(otherProperty != null && otherProperty.length() > 0)
            s = s + " " + otherProperty;
        if(value != null)
            if(flag)
                s = s + " value=\"" + value + "\"";
            else
                s = s + " value=\"" + value + "\"";
        if(isReadonly.equalsIgnoreCase("1"))
        {
            s = s + " readonly = \"1\" ";
            s2 = "x_bill_item_input_readonly";
        }
        s = s + buildEventAttrs(flag);
        s = s + " onBlur=\"_blur_check(this);\" ";
        if(flag)
            s = s + " class=\"" + s2 + "_sub\"";
        else
            s = s + " class=\"" + s2 + "\"";
        s = s + buildTooltipAttr();
        s = s + getExtraAttrs();
        s = s + ">";
        s = s + renderCheckSpan(flag);
        return s;
    }

    /**
     * Builds a rich-text field. A hidden textarea holds the value, while an iframe loads the web
     * editor page under AppConfig.adminPath with id=<itemName>. Read-only items show the hidden
     * textarea followed by the raw value instead of the editor. The class is c_text_required for
     * required items and c_text_readonly for read-only ones, the latter taking precedence.
     */
    private String renderEditor(boolean flag)
    {
        String s1 = "";
        String s2 = "c_text_normal";
        String s;
        if(flag)
            s = "<textarea name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  ";
        else
            s = "<textarea name=\"" + itemName + "\"  ";
        if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
            s = s + " regName =\"" + itemTitle + "\"";
        if(isRequired.equalsIgnoreCase("1"))
            s2 = "c_text_required";
        if(dataType.trim().length() > 0)
            if(s1.length() > 0)
                s = s + "  reg = \"" + s1 + "\"";
        if(otherProperty != null && otherProperty.length() > 0)
            s = s + " " + otherProperty;
        if(isReadonly.equalsIgnoreCase("1"))
        {
            s = s + " readonly = \"1\" ";
            s2 = "c_text_readonly";
        }
        s = s + " class=\"" + s2 + "\"";
        s = s + buildTooltipAttr();
        s = s + getExtraAttrs();
        if(value != null)
            s = s + ">" + value + "</textarea>";
        else
            s = s + "></textarea>";
        if(isReadonly.equalsIgnoreCase("1"))
            return "<div style=\" display:none \">" + s + "</div>" + value;
        s = "<div style=\" display:none \">" + s + "</div>" + "<IFRAME ID=\"ewebeditor" + itemName + "\" " + "src=\"" + AppConfig.adminPath + "shared/webeditor/ewebeditor.htm?id=" + itemName + "&style=coolblue\" " + "frameborder=\"0\" scrolling=\"no\" " + "width=\"95%\" height=\"400\"></IFRAME>";
        s = s + renderCheckSpan(flag);
        return s;
    }

    /**
     * Maps the two-digit dataType code to the validation token appended to reg; 01, blank and
     * unknown codes add nothing. The tokens for codes 07 to 09 contain _r_ themselves, so they
     * carry it even when isRequired is not "1".
     */
    private String getRegSuffix()
    {
        String s = dataType;
        if(s != null && s.length() != 0)
        {
            if(s.equalsIgnoreCase("01"))
                return "";
            if(s.equalsIgnoreCase("02"))
                return "_int_";
            if(s.equalsIgnoreCase("03"))
                return "_real_";
            if(s.equalsIgnoreCase("04"))
                return "_date_";
            if(s.equalsIgnoreCase("05"))
                return "_password_";
            if(s.equalsIgnoreCase("06"))
                return "_email_";
            if(s.equalsIgnoreCase("07"))
                return "_r_fatreeid_";
            if(s.equalsIgnoreCase("08"))
                return "_r_treeid_";
            if(s.equalsIgnoreCase("09"))
                return "_r_chltreeid_";
            if(s.equalsIgnoreCase("10"))
                return "_month_";
            if(s.equalsIgnoreCase("11"))
                return "_time_";
            return "";
        }
        return "";
    }

    /**
     * Builds the change-event attribute for recalculation and uniqueness scripts. It returns ""
     * when none of main_to_sub, countRelatedItemIds, sumtomaincol, sumFlag "1" or uniqueFlag "1"
     * applies. Unique items use onpropertychange with _xt_check_unique(table, column, this); other
     * items use onChange. Every later call is appended inside that one attribute, which the
     * closing quote ends.
     */
    private String buildEventAttrs(boolean flag)
    {
        String s = "";
        // sumtomaincol and main_to_sub are read from the key/value settings in params and become
        // part of generated function names.
        String s1 = TextUtils.lookupKeyValue(params, "sumtomaincol");
        String s2 = TextUtils.lookupKeyValue(params, "main_to_sub");
        if(TextUtils.isBlank(s2) && TextUtils.isBlank(countRelatedItemIds) && TextUtils.isBlank(s1) && !sumFlag.equalsIgnoreCase("1") && !uniqueFlag.equalsIgnoreCase("1"))
        {
            return "";
        } else
        {
            // In detail rows this markup sits inside a single-quoted script string, so the
            // arguments are quoted with \\' there and with plain ' in the main area.
            if(uniqueFlag.equalsIgnoreCase("1"))
                if(flag)
                    s += " onpropertychange=\"_xt_check_unique(\\'" + table.tableName + "\\'" + "," + "\\'" + tableColName + "\\',this);";
                else
                    s += " onpropertychange=\"_xt_check_unique('" + table.tableName + "'" + "," + "'" + tableColName + "'" + ",this);";
            else
                s += " onChange=\"";
            if(!TextUtils.isBlank(countRelatedItemIds))
            {
                // Each comma-separated related item gets a call: _count_mainarea_<id>(this) in the
                // main area, or _count_subarea_<areaId>_<id> with the row from maxcount_i and this
                // in a detail row.
                StringTokenizer stringtokenizer = new StringTokenizer(countRelatedItemIds, ",");
                while(stringtokenizer.hasMoreElements()) 
                    if(flag)
                        s += "_count_subarea_" + areaId + "_" + (String)stringtokenizer.nextElement() + "('+ maxcount_i +',this);";
                    else
                        s += "_count_mainarea_" + (String)stringtokenizer.nextElement() + "(this);";
            }
            if(flag)
            {
                // In detail rows, summed columns call _recountSumRow with the area's _sum_subarea_
                // element and the changed row's input.
                if(sumFlag.equalsIgnoreCase("1"))
                    s += " _recountSumRow(document.getElementsByName(\\'_sum_subarea_" + areaId + "_" + itemName + "\\')[0],document.getElementsByName(\\'_subarea_" + areaId + "_" + itemName + "_'+maxcount_i+'\\')[0]); ";
            }
            if(!TextUtils.isBlank(s1))
                s += "_count_subarea_" + areaId + "_subUpdateMainItem_" + s1 + "();";
            // main_to_sub calls are emitted only for numeric (02, 03) items in the main area.
            if(!flag && !TextUtils.isBlank(s2))
                if(dataType.equalsIgnoreCase("02") || dataType.equalsIgnoreCase("03"))
                    s += "_main_to_sub_" + itemName + "_" + s2 + "();";
            s += "\"";
            // When nothing was added after onChange=", as with sumFlag alone in the main area, the
            // empty onChange="" is removed and only a space remains.
            if(s.indexOf("onChange=\"\"") >= 0)
                s = s.replaceAll("onChange=\"\"", "");
            return s;
        }
    }

    public String getDisplayValue()
    {
        String s = value;
        if(itemType.equalsIgnoreCase("080") && !TextUtils.isBlank(s))
        {
            String as[] = TextUtils.splitTrimmed(s, "|");
            if(as.length <= 0)
                s = "";
            else
            if(TextUtils.isFlashFile(as[0]))
                s = "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\" " + otherProperty + ">\r\n" + "  <param name=\"movie\" value=\"flash/index.swf\">\r\n" + "  <param name=\"quality\" value=\"high\">\r\n" + "  <embed src=\"" + as[0] + "\" quality=\"high\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" type=\"application/x-shockwave-flash\" " + otherProperty + "></embed>\r\n" + "</object>";
            else
            if(TextUtils.isImageFile(as[0]))
            {
                s = "<img src=\"/upload/" + as[0] + "\" class=\"magnify\" style=\"width:200px; height:150px\" border='0'>";
            } else
            if(!TextUtils.isBlank(as[0]))
            {
                int i = s.indexOf("|");
                String s1;
                if(i < 0)
                    s1 = s;
                else
                    s1 = s.substring(i + 1);
                s = "<a href='/emadmin/shared/download.jsp?file_id=" + as[0].substring(0, as[0].lastIndexOf(".")) + "' target='_blank'>" + s1 + "</a>";
            }
        }
        if(dataType.equalsIgnoreCase("02"))
            if(PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase("1") && s.equals(""))
                s = "";
            else
                s = NumberFormatUtil.format(s, 0);
        if(dataType.equalsIgnoreCase("03"))
            if(PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase("1") && s.equals(""))
                s = "";
            else
                s = NumberFormatUtil.format(s, decimalPlaces);
        // Numbers are formatted unless blank with is_allow_null "1". A coded value is then
        // replaced by its option label, and angle brackets are escaped except for 140 and 080
        // items.
        if(!TextUtils.isBlank(optionSourceId) && !TextUtils.isBlank(s))
            s = OptionSourceService.getOptionLabel(optionSourceId, s);
        if(!itemType.equalsIgnoreCase("140") && !itemType.equalsIgnoreCase("080"))
            s = TextUtils.escapeAngleBrackets(s);
        if(TextUtils.isBlank(s))
            s = "&nbsp;";
        if(itemType.equalsIgnoreCase("070") || isHidden.trim().equalsIgnoreCase("1"))
            s = "&nbsp;";
        if(s.toLowerCase().startsWith("http://"))
            s = "<a href='" + s + "' target='_blank'>" + s + "</a>";
        return s;
    }

    /**
     * Turns a value into its code-with-name form. Date items (130) pass through unchanged, and
     * items with an option source use it. A few item names fall back to fixed source ids, and
     * anything else returns an empty string.
     */
    public String resolveSourceValue(String s)
    {
        if(itemType.equalsIgnoreCase("130"))
            return s;
        if(!TextUtils.isBlank(optionSourceId))
            return OptionSourceService.getCodeWithName(optionSourceId, s);
        if(itemName.equalsIgnoreCase("kh_id"))
            return OptionSourceService.getCodeWithName("252", s);
        if(itemName.equalsIgnoreCase("gys_id"))
            return OptionSourceService.getCodeWithName("253", s);
        if(itemName.equalsIgnoreCase("ch_id"))
            return OptionSourceService.getCodeWithName("251", s);
        if(itemName.equalsIgnoreCase("ywbm_id"))
            return OptionSourceService.getCodeWithName("000", s);
        if(itemName.equalsIgnoreCase("ywy_id"))
            return OptionSourceService.getCodeWithName("001", s);
        else
            return "";
    }

    /**
     * Renders the parent-record reference. It looks up keyColumn and valueColumn in the mainCn
     * table for this item's value, or for mainId when value is blank, and needs exactly one row of
     * two columns. The found id and value are written back into mainrecordkey, so the caller's key
     * object changes. Output is the escaped display value, omitted for hidden items, followed by a
     * hidden input named itemName carrying the id.
     */
    public String renderRelatedValue(MainRecordKey mainrecordkey)
    {
        String s1 = "";
        if(mainrecordkey == null)
            return "";
        if(TextUtils.isBlank(mainrecordkey.mainCn) || TextUtils.isBlank(mainrecordkey.keyColumn) || TextUtils.isBlank(mainrecordkey.valueColumn))
            return "";
        String s;
        // The key value is quote-escaped before it goes into the literal; the table and column
        // names are inserted as given.
        if(!TextUtils.isBlank(value))
            s = " select " + mainrecordkey.keyColumn + "," + mainrecordkey.valueColumn + " from " + mainrecordkey.mainCn + " where " + mainrecordkey.keyColumn + " ='" + TextUtils.escapeSingleQuote(value) + "' ";
        else
            s = " select " + mainrecordkey.keyColumn + "," + mainrecordkey.valueColumn + " from " + mainrecordkey.mainCn + " where " + mainrecordkey.keyColumn + " ='" + TextUtils.escapeSingleQuote(mainrecordkey.mainId) + "' ";
        String as[] = QueryUtil.query(s);
        if(as == null || as.length != 2)
            return "";
        mainrecordkey.mainId = as[0];
        mainrecordkey.mainValue = as[1];
        if(!isHidden.equalsIgnoreCase("1"))
            s1 = TextUtils.escapeHtmlAttr(mainrecordkey.mainValue);
        s1 = s1 + "<input name=\"" + itemName + "\"  ";
        s1 = s1 + " value=\"" + TextUtils.escapeHtmlAttr(mainrecordkey.mainId) + "\"";
        s1 = s1 + " type=hidden readonly>";
        return s1;
    }

    /**
     * Entry point for rendering. It stores the request for the helpers, then chooses markup by
     * isHidden and the itemType code; a null or unknown type falls back to a text input. as is an
     * optional code/label option array passed on to the choice renderers. Some types are built
     * inline here and the rest delegate to the render helpers.
     */
    public String renderHtml(boolean flag, String as[], String s, HttpServletRequest httpservletrequest)
    {
        request = httpservletrequest;
        String s1 = "";
        // Hidden items ignore their type and become a hidden input that carries the formatted
        // value and the event attributes.
        if(isHidden.equalsIgnoreCase("1"))
        {
            String s2;
            if(TextUtils.isBlank(value))
            {
                s2 = "";
            } else
            {
                s2 = TextUtils.escapeHtmlAttr(value);
                if(dataType.equalsIgnoreCase("02"))
                    s2 = NumberFormatUtil.format(s2, 0);
                if(dataType.equalsIgnoreCase("03"))
                    s2 = NumberFormatUtil.format(s2, decimalPlaces);
            }
            // The already-formatted value is escaped again for backslashes and attributes before
            // it is written.
            if(flag)
                s1 = s1 + "<input name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\" " + "value= \"" + TextUtils.escapeHtmlAttr(TextUtils.escapeBackslashes(s2)) + "\" ";
            else
                s1 = s1 + "<input name=\"" + itemName + "\" " + "value= \"" + TextUtils.escapeHtmlAttr(TextUtils.escapeBackslashes(s2)) + "\" ";
            s1 = s1 + buildEventAttrs(flag);
            s1 = s1 + " type=hidden readonly>";
            return s1;
        }
        if(itemType == null)
            return renderTextInput(flag);
        // Type 010, which load makes read-only, renders a plain text input with validation,
        // tooltip and extra attributes but no event handlers.
        if(itemType.equalsIgnoreCase("010"))
        {
            String s2 = "";
            if(flag)
                s1 = s1 + "<input name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  type=\"text\"";
            else
                s1 = s1 + "<input name=\"" + itemName + "\"  type=\"text\"";
            if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
                s1 = s1 + " regName =\"" + itemTitle + "\" ";
            if(isRequired.equalsIgnoreCase("1"))
                s2 = s2 + "_r_";
            if(dataType.trim().length() > 0)
                s2 = s2 + getRegSuffix();
            if(s2.length() > 0)
                s1 = s1 + "  reg = \"" + s2 + "\"";
            if(otherProperty != null && otherProperty.length() > 0)
                s1 = s1 + " " + otherProperty;
            if(value != null)
                if(flag)
                    s1 = s1 + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"";
                else
                    s1 = s1 + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"";
            String s3;
            if(isReadonly.equalsIgnoreCase("1"))
            {
                s1 = s1 + " readonly = \"1\" ";
                s3 = "x_bill_item_input_readonly";
            } else
            {
                s3 = "x_bill_item_input";
            }
            if(flag)
                s1 = s1 + " class=\"" + s3 + "_sub\"";
            else
                s1 = s1 + " class=\"" + s3 + "\"";
            s1 = s1 + buildTooltipAttr();
            s1 = s1 + getExtraAttrs();
            s1 = s1 + ">";
            if(flag)
                return s1;
            s1 = s1 + renderCheckSpan(flag);
            return s1;
        }
        if(itemType.equalsIgnoreCase("020"))
            return renderTextInput(flag);
        if(itemType.equalsIgnoreCase("030"))
            return renderSelect(flag, as, httpservletrequest);
        if(itemType.equalsIgnoreCase("031"))
            return renderMultiSelect(flag, as, httpservletrequest);
        if(itemType.equalsIgnoreCase("032"))
            return renderPopMultiSelect(flag, as, httpservletrequest);
        if(itemType.equalsIgnoreCase("040"))
            return renderRadio(flag, as, httpservletrequest);
        // A single checkbox submitting "1" when ticked; it is checked only when value is "1".
        if(itemType.equalsIgnoreCase("050"))
        {
            if(flag)
                s1 = s1 + "<input name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  type=\"checkbox\" value=\"1\"";
            else
                s1 = s1 + "<input name=\"" + itemName + "\"  type=\"checkbox\"  value=\"1\"";
            if(value != null && value.equalsIgnoreCase("1"))
                s1 = s1 + " checked";
            isRequired.equalsIgnoreCase("1");
            if(isReadonly.equalsIgnoreCase("1"))
                s1 = s1 + " readonly ";
            if(otherProperty != null && otherProperty.length() > 0)
                s1 = s1 + " " + otherProperty;
            s1 = s1 + " class=\"" + "x_bill_item_checkbox" + "\"";
            s1 = s1 + buildTooltipAttr();
            s1 = s1 + getExtraAttrs();
            s1 = s1 + ">";
            if(flag)
                return s1;
            s1 = s1 + renderCheckSpan(flag);
            return s1;
        }
        if(itemType.equalsIgnoreCase("051"))
            return renderCheckboxTable(flag, as, httpservletrequest);
        if(itemType.equalsIgnoreCase("052"))
            return renderCheckboxGrid(as, httpservletrequest);
        // Password input with the same validation attributes, but no tooltip, extra attributes or
        // event handlers.
        if(itemType.equalsIgnoreCase("060"))
        {
            String s2 = "";
            if(flag)
                s1 = s1 + "<input name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  type=\"password\"";
            else
                s1 = s1 + "<input name=\"" + itemName + "\"  type=\"password\"";
            if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
                s1 = s1 + " regName =\"" + itemTitle + "\"";
            if(isRequired.equalsIgnoreCase("1"))
                s2 = s2 + "_r_";
            if(dataType.trim().length() > 0)
                s2 = s2 + getRegSuffix();
            if(s2.length() > 0)
                s1 = s1 + "  reg = \"" + s2 + "\"";
            if(otherProperty != null && otherProperty.length() > 0)
                s1 = s1 + " " + otherProperty;
            if(value != null)
                if(flag)
                    s1 = s1 + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"";
                else
                    s1 = s1 + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"";
            if(isReadonly.equalsIgnoreCase("1"))
                s1 = s1 + " readonly = \"1\" ";
            s1 = s1 + " class=\"" + "x_bill_item_input" + "\"";
            s1 = s1 + ">";
            if(flag)
                return s1;
            s1 = s1 + renderCheckSpan(flag);
            return s1;
        }
        // Hidden input that still carries validation and event attributes; the detail and main
        // forms differ only in the name.
        if(itemType.equalsIgnoreCase("070"))
        {
            String s2 = "";
            if(flag)
                s1 = s1 + "<input name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  type=\"hidden\"";
            else
                s1 = s1 + "<input name=\"" + itemName + "\"  type=\"hidden\"";
            if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
                s1 = s1 + " regName =\"" + itemTitle + "\"";
            if(dataType.trim().length() > 0)
                s2 = s2 + getRegSuffix();
            if(s2.length() > 0)
                s1 = s1 + "  reg = \"" + s2 + "\"";
            if(otherProperty != null && otherProperty.length() > 0)
                s1 = s1 + " " + otherProperty;
            if(value != null)
                if(flag)
                    s1 = s1 + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"";
                else
                    s1 = s1 + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"";
            if(isReadonly.equalsIgnoreCase("1"))
                s1 = s1 + " readonly = 1 ";
            s1 = s1 + buildEventAttrs(flag);
            s1 = s1 + ">";
            return s1;
        }
        // Upload field. The value is split on |, and only a two-part "file|title" value fills the
        // file and title; otherwise both stay empty. The extension after the first dot picks the
        // preview: swf gives a 30-pixel flash object, gif, jpg, bmp and tif give a thumbnail, and
        // anything else gives a link. Editable items add upload and cancel images that call
        // do_upload and pop_upload_cancel with the field name.
        if(itemType.equalsIgnoreCase("080"))
        {
            String s2 = "";
            String s4 = "";
            // stored value is "file|title"
            String as1[] = TextUtils.splitTrimmed(value, "|");
            String s7 = "";
            String s9 = "";
            if(as1.length == 2)
            {
                s7 = as1[1];
                s9 = as1[0];
            }
            String s12 = "";
            int l = s9.indexOf(".");
            String s18;
            // s18 is the field name shared by the hidden inputs, the preview span id <name>_div
            // and the upload handlers.
            if(flag)
                s18 = "_subarea_" + areaId + "_" + itemName + "_' + maxcount_i+ '";
            else
                s18 = itemName;
            if(flag)
            {
                if(l > 0)
                {
                    String s25 = s9.substring(l + 1).toLowerCase();
                    if(s25.equalsIgnoreCase("swf"))
                    {
                        s12 = "<a href=\"/upload/" + s9 + "\" target=_blank>" + s7 + "</a>";
                        s12 = s12 + "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\" width=\"30\" height=\"30\">";
                        s12 = s12 + "<param name=\"movie\" value=\"/upload/" + s9 + "\" />";
                        s12 = s12 + "<param name=\"quality\" value=\"high\" />";
                        s12 = s12 + "<embed src=\"/upload/" + s9 + "\" quality=\"high\" " + "pluginspage=\"http://www.macromedia.com/go/getflashplayer\" " + "type=\"application/x-shockwave-flash\" width=\"30\" height=\"30\"></embed>";
                        s12 = s12 + "</object>";
                    } else
                    if(s25.equalsIgnoreCase("gif") || s25.equalsIgnoreCase("jpg") || s25.equalsIgnoreCase("bmp") || s25.equalsIgnoreCase("tif"))
                        s12 = "<a href=\"/upload/" + s9 + "\" target=_blank><img src=\"/upload/" + s9 + "\"" + " width=30 height=30 border=0/></a>";
                    else
                        s12 = "<a href=\"/upload/" + s9 + "\" target=_blank>" + s7 + "</a>";
                    if(!isReadonly.equalsIgnoreCase("1"))
                        s12 = s12 + "<img src=\"" + AppConfig.adminPath + "images/quxiao.jpg\" " + "onclick=\"pop_upload_cancel(\\'" + s18 + "\\')\"> ";
                }
                // The hidden field holds the file part in detail rows and the title part in the
                // main area. <name>_old_file holds the file part in both, and readRequestValue
                // returns it.
                s4 = "<input name=\"" + s18 + "\"  type=\"hidden\"";
                if(isRequired.equalsIgnoreCase("1"))
                    s2 = s2 + "_r_";
                if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
                    s4 = s4 + " regName =\"" + itemTitle + "\"";
                s4 = s4 + "  reg = \"" + s2 + "\"";
                s4 = s4 + "  value=\"" + TextUtils.escapeHtmlAttr(s9) + "\"" + " readonly>";
                if(!isReadonly.equalsIgnoreCase("1"))
                    s4 = s4 + "<img src=\"" + AppConfig.adminPath + "images/shangchuan.jpg\" " + "  onMouseOver=\"this.style.cursor=\\'hand\\'\" " + buildTooltipAttr() + " onClick=\"do_upload(\\'" + s18 + "\\')\"> ";
                s4 = s4 + " <span id=\"" + s18 + "_div\"> " + s12 + " </span>";
                s4 = s4 + "<input type=\"hidden\" name=\"" + s18 + "_old_file\" value=\"" + TextUtils.escapeHtmlAttr(s9) + "\">";
            } else
            {
                // Main-area previews link images and other files through download.jsp, with
                // file_id set to the name without its extension.
                if(l > 0)
                {
                    String s28 = s9.substring(l + 1).toLowerCase();
                    if(s28.equalsIgnoreCase("swf"))
                    {
                        s12 = "<a href='/upload/" + s9 + "' target=_blank>" + s7 + "</a>";
                        s12 = s12 + "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\" width=\"30\" height=\"30\">";
                        s12 = s12 + "<param name=\"movie\" value=\"/upload/" + s9 + "\" />";
                        s12 = s12 + "<param name=\"quality\" value=\"high\" />";
                        s12 = s12 + "<embed src=\"/upload/" + s9 + "\" quality=\"high\" " + "pluginspage=\"http://www.macromedia.com/go/getflashplayer\" " + "type=\"application/x-shockwave-flash\" width=\"30\" height=\"30\"></embed>";
                        s12 = s12 + "</object>";
                    } else
                    if(s28.equalsIgnoreCase("gif") || s28.equalsIgnoreCase("jpg") || s28.equalsIgnoreCase("bmp") || s28.equalsIgnoreCase("tif"))
                        s12 = "<a href=\"/emadmin/shared/download.jsp?file_id=" + s9.substring(0, s9.lastIndexOf(".")) + "\"" + " target=_blank><img src=\"/upload/" + s9 + "\"" + " width=30 height=30 border=0/></a>";
                    else
                        s12 = "<a href='/emadmin/shared/download.jsp?file_id=" + s9.substring(0, s9.lastIndexOf(".")) + "'" + " target=_blank>" + s7 + "</a>";
                    if(!isReadonly.equalsIgnoreCase("1"))
                        s12 = s12 + "<img src=\"" + AppConfig.adminPath + "images/quxiao.jpg\" " + "onclick=\"pop_upload_cancel('" + s18 + "')\"> ";
                }
                s4 = "<input name=\"" + s18 + "\"  type=\"hidden\" ";
                if(isRequired.equalsIgnoreCase("1"))
                    s2 = s2 + "_r_";
                if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
                    s4 = s4 + " regName =\"" + itemTitle + "\"";
                s4 = s4 + "  reg = \"" + s2 + "\"";
                s4 = s4 + "  value=\"" + TextUtils.escapeHtmlAttr(s7) + "\"" + " readonly>";
                if(!isReadonly.equalsIgnoreCase("1"))
                    s4 = s4 + "<img src=\"" + AppConfig.adminPath + "images/shangchuan.jpg\" " + "  onMouseOver=\"this.style.cursor='hand'\" " + buildTooltipAttr() + "  onClick=\"do_upload('" + s18 + "')\"> ";
                s4 = s4 + " <span id=\"" + s18 + "_div\"> " + s12 + " </span>";
                s4 = s4 + "<input type=\"hidden\" name=\"" + s18 + "_old_file\" value=\"" + TextUtils.escapeHtmlAttr(s9) + "\">";
            }
            if(flag)
            {
                return s4;
            } else
            {
                s4 = s4 + renderCheckSpan(flag);
                return s4;
            }
        }
        // Multi-line text area with rows from rowCount, or 3 when it is 0, and 70 columns.
        if(itemType.equalsIgnoreCase("090"))
        {
            String s2 = "";
            String s5 = "";
            String s8 = "x_bill_item_text";
            if(flag)
                s5 = s5 + "<textarea name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  ";
            else
                s5 = s5 + "<textarea name=\"" + itemName + "\"  ";
            if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
                s5 = s5 + " regName =\"" + itemTitle + "\"";
            if(isRequired.equalsIgnoreCase("1"))
                s2 = s2 + "_r_";
            if(dataType.trim().length() > 0)
                s2 = s2 + getRegSuffix();
            if(s2.length() > 0)
                s5 = s5 + "  reg = \"" + s2 + "\"";
            if(rowCount != 0)
                s5 = s5 + " rows=\"" + rowCount + "\"  cols=\"70\"";
            else
                s5 = s5 + " rows=\"3\" cols=\"70\" ";
            if(otherProperty != null && otherProperty.length() > 0)
                s5 = s5 + " " + otherProperty;
            if(isReadonly.equalsIgnoreCase("1"))
            {
                s5 = s5 + " readonly = \"1\" ";
                s8 = " x_bill_item_text_readonly ";
            }
            s5 = s5 + " class=\"" + s8 + "\"";
            s5 = s5 + buildTooltipAttr();
            s5 = s5 + getExtraAttrs();
            s5 = s5 + " onFocus=\"_bill_item_focus_bg(this)\" ";
            s5 = s5 + " onBlur=\"_bill_item_nofocus_bg(this);_blur_check(this);\" ";
            s5 = s5 + " onkeyUp=_bill_item_keypress(this,\"090\")";
            // In detail rows CRLF line breaks become the marker #@, keeping the markup on one line
            // inside the single-quoted script string.
            if(value != null)
                if(flag)
                    s5 = s5 + ">" + value.replaceAll("\r\n", "#@") + "</textarea>";
                else
                    s5 = s5 + ">" + value + "</textarea>";
            else
                s5 = s5 + "></textarea>";
            s5 = s5 + renderCheckSpan(flag);
            return s5;
        }
        // Type 100 is a plain text input with no validation, tooltip, event handlers or check
        // span.
        if(itemType.equalsIgnoreCase("100"))
        {
            String s2 = "";
            String s6 = "x_bill_item_input";
            if(flag)
                s2 = s2 + "<input name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  type=\"text\"";
            else
                s2 = s2 + "<input name=\"" + itemName + "\"  type=\"text\"";
            if(otherProperty != null && otherProperty.length() > 0)
                s2 = s2 + " " + otherProperty;
            if(value != null)
                if(flag)
                    s2 = s2 + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"";
                else
                    s2 = s2 + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"";
            if(isReadonly.equalsIgnoreCase("1"))
            {
                s2 = s2 + " readonly = \"1\" ";
                s6 = "x_bill_item_input_readonly";
            }
            if(flag)
                s2 = s2 + " class=\"" + s6 + "_sub\"";
            else
                s2 = s2 + " class=\"" + s6 + "\"";
            s2 = s2 + ">";
            return s2;
        }
        // Type 110 adds validation and event attributes to a plain input, but unlike 020 it has no
        // tooltip, extra attributes or check span.
        if(itemType.equalsIgnoreCase("110"))
        {
            String s2 = "";
            String s3 = "";
            String s7 = "x_bill_item_input";
            if(flag)
                s3 = s3 + "<input name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  type=\"text\"";
            else
                s3 = s3 + "<input name=\"" + itemName + "\"  type=\"text\"";
            if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
                s3 = s3 + " regName =\"" + itemTitle + "\"";
            if(isRequired.equalsIgnoreCase("1"))
                s2 = s2 + "_r_";
            if(dataType.trim().length() > 0)
                s2 = s2 + getRegSuffix();
            if(s2.length() > 0)
                s3 = s3 + "  reg = \"" + s2 + "\"";
            if(otherProperty != null && otherProperty.length() > 0)
                s3 = s3 + " " + otherProperty;
            if(value != null)
                if(flag)
                    s3 = s3 + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"";
                else
                    s3 = s3 + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"";
            if(isReadonly.equalsIgnoreCase("1"))
            {
                s3 = s3 + " readonly = \"1\" ";
                s7 = "x_bill_item_input_readonly";
            }
            if(flag)
                s3 = s3 + " class=\"" + s7 + "_sub\"";
            else
                s3 = s3 + " class=\"" + s7 + "\"";
            s3 = s3 + buildEventAttrs(flag);
            s3 = s3 + ">";
            return s3;
        }
        // Type 200 is a picker input opening _doSelect_*_dpm_ handlers. As in the extpop input,
        // read-only items get neither the readonly attribute nor the button, and detail rows skip
        // the check span.
        if(itemType.equalsIgnoreCase("200"))
        {
            String s2 = "";
            String s10 = "";
            if(flag)
                s10 = s10 + "<input name=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '\"  type=text";
            else
                s10 = s10 + "<input name=\"" + itemName + "\"  type=text";
            if(dataType.trim().length() > 0 || isRequired.equalsIgnoreCase("1"))
                s10 = s10 + " regName =\"" + itemTitle + "\"";
            if(isRequired.equalsIgnoreCase("1"))
                s2 = s2 + "_r_";
            if(dataType.trim().length() > 0)
                s2 = s2 + getRegSuffix();
            if(s2.length() > 0)
                s10 = s10 + "  reg = \"" + s2 + "\"";
            if(otherProperty != null && otherProperty.length() > 0)
                s10 = s10 + " " + otherProperty;
            if(value != null)
                if(flag)
                    s10 = s10 + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"";
                else
                    s10 = s10 + " value=\"" + TextUtils.escapeHtmlAttr(value) + "\"";
            String s13;
            if(isReadonly.equalsIgnoreCase("1"))
            {
                s13 = "x_bill_item_input";
            } else
            if(popupInputType.equalsIgnoreCase("1"))
            {
                s13 = "x_bill_item_input";
                s10 = s10 + "     ";
            } else
            {
                s10 = s10 + "  readonly=\"1\"  ";
                s13 = "x_bill_item_input";
            }
            if(flag)
                s10 = s10 + " class=\"" + s13 + "_sub\"";
            else
                s10 = s10 + " class=\"" + s13 + "\"";
            s10 = s10 + buildEventAttrs(flag);
            s10 = s10 + "";
            s10 = s10 + " onFocus=\"_bill_item_focus_bg(this)\" ";
            s10 = s10 + " onBlur=\"_bill_item_nofocus_bg(this)\" ";
            s10 = s10 + buildTooltipAttr();
            s10 = s10 + getExtraAttrs();
            if(isReadonly.equalsIgnoreCase("0"))
                if(flag)
                    s10 = s10 + " onkeyDown=_bill_item_keypress(this,\"200\")  onClick=\"_doSelect_subarea_dpm_" + areaId + "_" + itemName + "(' + maxcount_i + ')\" > " + "<img src=\"/emadmin/images/c2/button/" + (TextUtils.isBlank(buttonImage) ? "choose.gif" : buttonImage) + "\" border=0  " + "onMouseOver=this.style.cursor=\"hand\" " + "onClick=\"_doSelect_subarea_dpm_" + areaId + "_" + itemName + "(' + maxcount_i + ')\"/>";
                else
                    s10 = s10 + " onkeyDown=_bill_item_keypress(this,\"200\")  onClick=\"_doSelect_mainarea_dpm_" + itemName + "()\"> " + "<img src=\"/emadmin/images/c2/button/" + (TextUtils.isBlank(buttonImage) ? "choose.gif" : buttonImage) + "\" border=0    " + "onMouseOver=this.style.cursor=\"hand\"  " + "onClick=\"_doSelect_mainarea_dpm_" + itemName + "()\"/>";
            else
                s10 = s10 + " >";
            if(flag)
            {
                return s10;
            } else
            {
                s10 = s10 + renderCheckSpan(flag);
                return s10;
            }
        }
        if(itemType.equalsIgnoreCase("210"))
            return renderExtPopText(flag);
        if(itemType.equalsIgnoreCase("120"))
        {
            // For the win_yh_detail popup, users with full access get a read-only text input
            // instead of the picker. isReadonly is changed on the object, so the item stays
            // read-only in later renders.
            if(popupSourceId.equalsIgnoreCase("win_yh_detail") && PermissionChecker.hasFullAccess(httpservletrequest))
            {
                isReadonly = "1";
                return renderTextInput(flag);
            } else
            {
                return renderPopText(flag);
            }
        }
        if(itemType.equalsIgnoreCase("130"))
            return renderDateInput(flag);
        if(itemType.equalsIgnoreCase("131"))
            return renderDateTimeInput(flag);
        if(itemType.equalsIgnoreCase("132"))
            return renderTimeInput(flag);
        if(itemType.equalsIgnoreCase("140"))
            return renderEditor(flag);
        else
            return renderTextInput(flag);
    }

    /**
     * Writes a red span with id <name>_check_span. Detail rows get an empty span whose id includes
     * the row from maxcount_i, and required main-area items show an asterisk.
     */
    public String renderCheckSpan(boolean flag)
    {
        if(flag)
            return "<span  id=\"_subarea_" + areaId + "_" + itemName + "_' + maxcount_i + '_check_span\" " + "style=\"color:red;\"></span>";
        if(isRequired.equalsIgnoreCase("1"))
            return "<span  id=\"" + itemName + "_check_span\" " + "style=\"color:red;\">&nbsp;*</span>";
        else
            return "<span  id=\"" + itemName + "_check_span\" " + "style=\"color:red;\"></span>";
    }

    /**
     * Adds show and hide mouse handlers and an alt text when PromptCache has a prompt for the key
     * areaId+itemName, joined without a separator. Any exception during the lookup yields no
     * tooltip at all.
     */
    private String buildTooltipAttr()
    {
        String s = "";
        try
        {
            if(PromptCache.getPrompt(areaId + itemName) != null)
            {
                s = s + " onmouseover=\"show(this)\" onmouseout=\"hide(this)\"";
                s = s + " alt=\"" + PromptCache.getPrompt(areaId + itemName).prompt + "\" ";
            }
        }
        catch(Exception exception)
        {
            s = "";
        }
        return s;
    }

    /**
     * Extra attributes from the definition, preceded by a space so they do not run into the
     * previous attribute.
     */
    private String getExtraAttrs()
    {
        return " " + extraAttributes;
    }

}
