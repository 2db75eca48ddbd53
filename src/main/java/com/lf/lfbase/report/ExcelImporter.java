/*
 * Imports an uploaded .xls workbook into a bill form's main table and sub tables by building one
 * SQL script and running it in a single call, and writes a header-only template for the same form.
 * importExcel runs in two passes. The first pass checks the header and every data row and throws
 * an HTML list of problems. The second pass builds an insert for each row, popup-driven update
 * statements ranked by calculationOrder, and the copies and sums between main and sub tables.
 * encsql then adds trigger handling and after-import SQL around the script before UpdateUtil
 * executes it. getImportColumns is shared with writeTemplate, so the template's titles and order
 * match what the import requires.
 */
package com.lf.lfbase.report;

import com.lf.lfbase.bill.AutoKeywordUpdater;
import com.lf.lfbase.common.AreaItemPopCtrl;
import com.lf.lfbase.common.BillAreaItem;
import com.lf.lfbase.common.BillForm;
import com.lf.lfbase.common.DjhProcedureCaller;
import com.lf.lfbase.common.ExcelCellReader;
import com.lf.lfbase.common.FunctionAccessCache;
import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.common.ModulRegistry;
import com.lf.lfbase.common.OptionSourceService;
import com.lf.lfbase.common.PopupConfig;
import com.lf.lfbase.common.PreferenceUtil;
import com.lf.lfbase.common.SmsClient;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.common.TableRelationRegistry;
import com.lf.lfbase.common.ThreeFieldHolder;
import com.lf.lfbase.common.TriggerCache;
import com.lf.lfbase.common.ViewCacheManager;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.service.ProcessBar;
import com.lf.lfbase.util.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import lombok.SneakyThrows;

import org.apache.commons.fileupload.FileItem;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Has only static members and no state between calls. All per-import state lives in locals of
 * importExcel, except that item titles and item values on the BillForm are written during the
 * import.
 */
public final class ExcelImporter {
    /**
     * 导入模板入库方法
     *
     * @param request HttpServletRequest
     */
    @SneakyThrows
    public static void importExcel(HttpServletRequest request) {
        // The upload must arrive under the multipart field name myfile. A missing field gives a
        // null fileItem, and the name test below then fails before any parsing.
        Map fields = SmsClient.parseUploadRequest(request);
        FileItem fileItem = (FileItem) fields.get("myfile");
        // The check accepts any file name containing the text xls anywhere. The content is then
        // read only through POI's HSSF classes, which handle the binary .xls format.
        if (fileItem.getName().indexOf("xls") < 0) {
            throw new Exception("上传的文件不是EXCEL文件!");
        }
        // An empty upload is rejected before the progress bar is started, so there is nothing to
        // clear on this path.
        if (fileItem.getSize() <= 0) {
            throw new Exception("上传的文件内容为空!");
        }
        // Each progress update sets both the percentage and the message shown with it. Both calls
        // are repeated at every stage of the import.
        ProcessBar.setCurrentProcess("1%");
        ProcessBar.SetMessage("1%", "系统正在初始化导入程序，请稍后...");
        InputStream inputStream = fileItem.getInputStream();
        // The whole stream goes through POIFSFileSystem, which HSSFWorkbook needs as its
        // container.
        POIFSFileSystem poifsfilesystem = new POIFSFileSystem(inputStream);
        HSSFWorkbook hssfworkbook = new HSSFWorkbook(poifsfilesystem);
        // Only the first sheet is read. Row 0 holds the column titles, and data rows start at row
        // 1.
        HSSFSheet hssfsheet = hssfworkbook.getSheetAt(0);
        // errorcount counts first-pass problems, and workbooktxt collects their HTML messages. csv
        // holds the distinct header titles in reading order, and each title's position there later
        // becomes ColumnMapping.index.
        int errorcount = 0;
        String workbooktxt = "";
        ArrayList csv = new ArrayList();
        ProcessBar.setCurrentProcess("1%");
        ProcessBar.SetMessage("1%", "系统正在进行数据的合法性检查，请稍后...");
        //检查并加载列名
        int j = 0;
        // Titles are read left to right from column 0 and stop at the first blank cell. A title's
        // position in csv equals its sheet column only because reading stops at the first gap. A
        // duplicate is not added, which would shift later positions, but it also raises an error,
        // so such a sheet never reaches the insert pass.
        String firsmc = ExcelCellReader.getFormattedCellString(hssfsheet, 0, 0, "0");
        while ((!TextUtils.isBlank(firsmc)) && (j <= hssfsheet.getRow(0).getLastCellNum())) {
            if (!TextUtils.isBlank(firsmc)) {
                // The reported column is the duplicate's position among the accepted titles.
                // Example: for titles A, B, A, the third one is reported as column 3 (csv size 2 +
                // 1).
                if (csv.contains(firsmc)) {
                    workbooktxt = workbooktxt + "表头的列名【" + firsmc + "】不能重复，请检查第【1】行，第【" + (csv.size() + 1) + "】列的内容。" + "<br>";
                    errorcount++;
                } else {
                    csv.add(firsmc);
                }
            }
            j++;
            firsmc = ExcelCellReader.getFormattedCellString(hssfsheet, 0, j, "0");
        }
        // After the first blank title, the rest of the header row is scanned. A later non-blank
        // title means a gap inside the header, and columns after a gap are never mapped. POI's
        // getLastCellNum is one past the last cell index, so the loop bound also reads that
        // position.
        if (j <= hssfsheet.getRow(0).getLastCellNum()) {
            j++;
            firsmc = ExcelCellReader.getFormattedCellString(hssfsheet, 0, j, "0");
            while (TextUtils.isBlank(firsmc) && (j <= hssfsheet.getRow(0).getLastCellNum())) {
                j++;
                firsmc = ExcelCellReader.getFormattedCellString(hssfsheet, 0, j, "0");
            }

            // The message is added only when a later title was actually found. The reported column
            // is the gap's position, csv.size() + 1.
            if (j <= hssfsheet.getRow(0).getLastCellNum()) {
                workbooktxt = workbooktxt + "表头的列名不能为空，请检查第【1】行，第【" + (csv.size() + 1) + "】列的内容。" + "<br>";
            }
            // The count is raised whenever this block runs, even when no later title was found.
            // The decrement before the first-pass error test offsets it.
            errorcount++;
        }

        // The form comes from the module named in the request, as seen by this user. Its main
        // area, sub areas and their items drive every mapping, check and statement below.
        String MdTarget = ModulRegistry.getModulTarget(request);
        BillForm bf = FunctionAccessCache.getPageForUser(MdTarget, request);
        // excelcolumn[m] is the header title at position m. The mapping loop uses m as the column
        // index for reading cells.
        String[] excelcolumn = (String[]) csv.toArray(new String[csv.size()]);
        BillAreaItem billareaitem = null;
        Map map1 = new HashMap();
        int m = 0;

        // 建立表头列名与主表、子表字段的对应关系
        for (; m < excelcolumn.length; m++) {
            // Each header title gets one ColumnMapping in map1, keyed by the exact header text. A
            // main-area match wins over any sub-area match. A title found nowhere still gets an
            // entry, with null table and item, so lookups by header text never return null for a
            // header that exists.
            billareaitem = bf.mainArea.findItemByTitle(excelcolumn[m]);
            if (billareaitem == null) {
                boolean sub = false;
                // 主表中没有该列名时到子表中查找
                for (int n = 0; n < bf.subAreas.length; n++) {
                    // A sub-area title may carry the sub table's display name as a prefix.
                    // getImportColumns adds that prefix when a main title would clash, and it is
                    // stripped here before the search. replaceAll reads the display name as a
                    // regular expression.
                    String exitm = excelcolumn[m].replaceAll(TableMetaHelper.getTableInfo(bf.subAreas[n].tableName).displayName, "");
                    billareaitem = bf.subAreas[n].findItemByTitle(exitm);
                    if (billareaitem != null) {
                        // 主表和子表有相同的列名时，子表列名加上表名前缀
                        if (map1.containsKey(billareaitem.itemTitle)) {
                            billareaitem.itemTitle = TableMetaHelper.getTableInfo(bf.subAreas[n].tableName).displayName + billareaitem.itemTitle;
                        }
                        // index is the title's position in the header. selected stays false until
                        // the required-column pass marks it. table holds the owning table's
                        // metadata, and mainArea tells main-area columns from sub-area ones.
                        ColumnMapping colmap = new ColumnMapping();
                        colmap.index = m;
                        colmap.selected = false;
                        colmap.table = TableMetaHelper.getTableInfo(bf.subAreas[n].tableName);
                        colmap.mainArea = false;
                        colmap.item = billareaitem;
                        map1.put((String) (excelcolumn[m]), colmap);
                        sub = true;
                        break;
                    }
                }
                // The header belongs to neither the main area nor any sub area. Its null table
                // makes the required-column pass treat it as missing if a required item has this
                // title.
                if (sub == false) {
                    // 不属于本界面的列
                    ColumnMapping colmap = new ColumnMapping();
                    colmap.index = m;
                    colmap.selected = false;
                    colmap.table = null;
                    colmap.mainArea = false;
                    colmap.item = null;
                    map1.put((String) (excelcolumn[m]), colmap);
                }
            } else {
                ColumnMapping colmap = new ColumnMapping();
                colmap.index = m;
                colmap.selected = false;
                colmap.table = TableMetaHelper.getTableInfo(bf.mainArea.tableName);
                colmap.mainArea = true;
                colmap.item = billareaitem;
                map1.put((String) (excelcolumn[m]), colmap);
            }
        }

        // These are the form items that must appear as header titles. The list also sets the order
        // in which cells are read and checked for each row.
        ArrayList norecsuchcolunms = getImportColumns(bf);

        /**
         * 再检查必须要的column是否在选中的集合中
         */
        ArrayList excelcolumnlist = new ArrayList();
        // colmap is reused as a cursor. savemap maps a group item's title plus value to the
        // 1-based sheet row where that value first appeared.
        ColumnMapping colmap = null;
        Map savemap = new HashMap();

        // Each required item is looked up by its current itemTitle, which for clashing sub items
        // already carries the table prefix. A found mapping is marked selected and added to
        // excelcolumnlist. Only selected mappings are read as row data later, so extra sheet
        // columns are ignored.
        for (int i = 0; i < norecsuchcolunms.size(); i++) {
            colmap = (ColumnMapping) map1.get(((BillAreaItem) norecsuchcolunms.get(i)).itemTitle);
            // A required item is missing when no header has its title or when the header matched
            // no table. Either case adds one error naming the title.
            if (colmap == null || colmap.table == null) {
                colmap = (ColumnMapping) map1.get(((BillAreaItem) norecsuchcolunms.get(i)).itemTitle);
                if (colmap == null || colmap.table == null) {
                    errorcount++;
                    workbooktxt = workbooktxt + "当前模板中缺少【" + ((BillAreaItem) norecsuchcolunms.get(i)).itemTitle + "】列，请确认后再导入！<br>";
                } else {
                    colmap.selected = true;
                    excelcolumnlist.add(colmap);
                }
            } else {
                colmap.selected = true;
                excelcolumnlist.add(colmap);
            }
        }

        // IMPORTCOUNT becomes the upper bound on the sheet row index m in both insert passes.
        int IMPORTCOUNT = 0;
        // col is the number of rows including the header, since getLastRowNum is zero-based. col
        // == 1 means the sheet has only the header row.
        int col = hssfsheet.getLastRowNum() + 1;
        Object csvAll = null;
        if (col == 1) {
            errorcount++;
            workbooktxt = workbooktxt + "请在当前模板中录入数据后再导入！<br>";
        }
        // group_2del keeps every bill key seen so far, and group_2ku_2save only the key of the
        // current run of rows. Together they find a bill whose rows are not adjacent. NigelIds
        // collects each new main-table id, quoted and comma-terminated, for example 'id1','id2',.
        Map group_2del = new HashMap();
        Map group_2ku_2save = new HashMap();
        String NigelIds = "";
        // m walks data rows from sheet row 1. Messages use m + 1, the row number as shown in a
        // spreadsheet program.
        for (m = 1; m < col; m++) {
            int h = 0;
            for (int excelcolumnlistindex = 0; excelcolumnlistindex < excelcolumnlist.size(); excelcolumnlistindex++) {
                // h counts how many selected columns are non-blank in row m. Unselected sheet
                // columns do not make a row count as filled.
                if (!TextUtils.isBlank(ExcelCellReader.getFormattedCellString(hssfsheet, m, ((ColumnMapping) excelcolumnlist.get(excelcolumnlistindex)).index, "0").trim()))
                    h++;
            }
            // A blank row ends the data only when every later row is also blank in the selected
            // columns. IMPORTCOUNT then becomes m - 1, the index of the last data row. Example:
            // data in rows 1 to 5, with row 6 and everything after blank, gives 5. A blank row
            // followed by more data is skipped without counting.
            if (h == 0) {
                // 空行之后全部为空时，数据到此结束
                boolean isnull = true;
                // The look-ahead stops at the first non-blank cell in any later row, so the cost
                // stays small unless the sheet ends in many blank rows.
                for (int posrowindex = m + 1; posrowindex < col; posrowindex++) {
                    for (int excelcolumnlistindex = 0; excelcolumnlistindex < excelcolumnlist.size(); excelcolumnlistindex++) {
                        if (!TextUtils.isBlank(ExcelCellReader.getFormattedCellString(hssfsheet, posrowindex, ((ColumnMapping) excelcolumnlist.get(excelcolumnlistindex)).index, "0").trim())) {
                            isnull = false;
                            break;
                        }
                    }
                    if (!isnull) {
                        break;
                    }
                }
                if (isnull) {
                    IMPORTCOUNT = m - 1;
                    break;
                }
            } else {
                // Without sub areas, every data row is one main-table row. Only per-cell checks
                // and group-value uniqueness apply, with no bill grouping.
                if (bf.subAreas.length == 0) {
                    for (int excelcolumnlistindex = 0; excelcolumnlistindex < excelcolumnlist.size(); excelcolumnlistindex++) {
                        ColumnMapping columnmapping = (ColumnMapping) map1.get(((ColumnMapping) excelcolumnlist.get(excelcolumnlistindex)).item.itemTitle);
                        String exceldata = ExcelCellReader.getFormattedCellString(hssfsheet, m, columnmapping.index, "0").trim();
                        // When the group item is mapped to a main column, its non-blank values
                        // must be unique across rows. Example: a value first seen at m = 2 is
                        // stored as row 3, and a later repeat reports both row numbers.
                        if (columnmapping != null && bf.getGroupItem() != null && columnmapping.mainArea && columnmapping.item.itemName.equalsIgnoreCase(bf.getGroupItem().itemName) && !TextUtils.isBlank(exceldata)) {
                            if (!savemap.containsKey(columnmapping.item.itemTitle + exceldata)) {
                                savemap.put(columnmapping.item.itemTitle + exceldata, m + 1);
                            } else {
                                errorcount++;
                                workbooktxt = workbooktxt + "第【" + (m + 1) + "】行和第【" + savemap.get(columnmapping.item.itemTitle + exceldata) + "】行的" + columnmapping.item.itemTitle + "重复！<br>";
                            }
                        }
                        // A required item fails only when its cell is blank and the item has no
                        // preset value. Items with a preset value pass even with an empty cell.
                        if (columnmapping.item.isRequired.equalsIgnoreCase("1") && (TextUtils.isBlank(exceldata)) && TextUtils.isBlank(columnmapping.item.value)) {
                            errorcount++;
                            workbooktxt = workbooktxt + "第【" + (m + 1) + "】行的" + columnmapping.item.itemTitle + "不能为空，请先录入该项再进行导入！<br>";
                        }
                        // Filled items of type 130 must pass TextUtils.isDate. Blank cells are
                        // left to the required check above.
                        if (columnmapping.item.itemType.equals("130") && (!TextUtils.isBlank(exceldata)) && (!TextUtils.isDate(exceldata))) {
                            errorcount++;
                            workbooktxt = workbooktxt + "第【" + (m + 1) + "】行【" + columnmapping.item.itemTitle + "】中的【" + exceldata + "】格式不正确，日期样例：" + "2010-05-23" + "<br>";
                        }
                        // Filled items of type 131 must pass TextUtils.isDateTimeMinute. The
                        // message shows the expected date and time layout.
                        if (columnmapping.item.itemType.equals("131") && (!TextUtils.isBlank(exceldata)) && (!TextUtils.isDateTimeMinute(exceldata))) {
                            errorcount++;
                            workbooktxt = workbooktxt + "第【" + (m + 1) + "】行【" + columnmapping.item.itemTitle + "】中的【" + exceldata + "】格式不正确，日期时间样例：" + "2010-05-23 17:30" + "<br>";
                        }
                    }

                } else {
                    //同一单据的数据必须放在一起
                    BillAreaItem billareaitem1 = bf.getGroupItem();
                    // With a group item, groupcolstr is the row's group value. grcolvalue joins
                    // the other selected main-area cells, each after a ':', for example ':x:y'.
                    // Every row of one bill must repeat identical main-area data.
                    if (billareaitem1 != null) {
                        String groupcolstr = "";
                        String grcolvalue = "";
                        for (int excelcolumnlistindex = 0; excelcolumnlistindex < excelcolumnlist.size(); excelcolumnlistindex++) {
                            ColumnMapping columnmapping = (ColumnMapping) map1.get(((ColumnMapping) excelcolumnlist.get(excelcolumnlistindex)).item.itemTitle);
                            if (columnmapping.mainArea) {
                                if (columnmapping.item.itemName.equalsIgnoreCase(billareaitem1.itemName))
                                    groupcolstr = ExcelCellReader.getFormattedCellString(hssfsheet, m, columnmapping.index, "0").trim();
                                else
                                    grcolvalue += ":" + ExcelCellReader.getFormattedCellString(hssfsheet, m, columnmapping.index, "0").trim();
                            }
                        }
                        // The row continues the current run of its bill, so its main-area data
                        // must equal that of the run's first row.
                        if (group_2ku_2save.get(groupcolstr) != null) {
                            if (!((String) group_2ku_2save.get(groupcolstr)).equalsIgnoreCase(grcolvalue)) {
                                errorcount++;
                                workbooktxt = workbooktxt + "第【" + (m + 1) + "】行【" + billareaitem1.itemTitle + "】为【" + groupcolstr + "】的主表单数据和以前的不同，请检查后重试！<br>";
                            }
                        } else {
                            // A new group value starts a new run, so the current-run map is
                            // emptied first. A value already in group_2del means the bill's rows
                            // are not adjacent. Example: for keys A, A, B, A, the fourth row finds
                            // A only in group_2del and is reported.
                            group_2ku_2save.clear();
                            if (group_2del.containsKey(groupcolstr)) {
                                errorcount++;
                                workbooktxt = workbooktxt + "第【" + (m + 1) + "】行【" + billareaitem1.itemTitle + "】为【" + groupcolstr + "】的数据信息必须和其他【" + billareaitem1.itemTitle + "】为【" + groupcolstr + "】的信息放在一起，请调整后重试！<br>";
                            } else {
                                group_2ku_2save.put(groupcolstr, grcolvalue);
                                group_2del.put(groupcolstr, grcolvalue);
                            }
                        }
                    } else {
                        // Without a group item, the bill key is all selected main-area cells
                        // joined with ':' prefixes. Rows with equal main data then form one bill.
                        String groupcolstr = "";
                        for (int excelcolumnlistindex = 0; excelcolumnlistindex < excelcolumnlist.size(); excelcolumnlistindex++) {
                            ColumnMapping columnmapping = (ColumnMapping) map1.get(((ColumnMapping) excelcolumnlist.get(excelcolumnlistindex)).item.itemTitle);
                            if (columnmapping.mainArea)
                                groupcolstr += ":" + ExcelCellReader.getFormattedCellString(hssfsheet, m, columnmapping.index, "0").trim();
                        }
                        if (!group_2ku_2save.containsKey(groupcolstr) && group_2del.containsKey(groupcolstr)) {
                            errorcount++;
                            workbooktxt = workbooktxt + "第【" + (m + 1) + "】行的数据信息必须和其他的信息放在一起，请调整后重试！<br>";
                        }
                        if (!group_2ku_2save.containsKey(groupcolstr))
                            group_2ku_2save.put(groupcolstr, groupcolstr);
                        if (!group_2del.containsKey(groupcolstr))
                            group_2del.put(groupcolstr, groupcolstr);
                    }
                    // The same required, date and date-time checks as the no-sub-area branch run
                    // here. They cover every selected column, sub-area ones included.
                    for (int excelcolumnlistindex = 0; excelcolumnlistindex < excelcolumnlist.size(); excelcolumnlistindex++) {
                        ColumnMapping columnmapping = (ColumnMapping) map1.get(((ColumnMapping) excelcolumnlist.get(excelcolumnlistindex)).item.itemTitle);
                        String exceldata = ExcelCellReader.getFormattedCellString(hssfsheet, m, columnmapping.index, "0").trim();
                        if (columnmapping.item.isRequired.equalsIgnoreCase("1") && (TextUtils.isBlank(exceldata)) && TextUtils.isBlank(columnmapping.item.value)) {
                            errorcount++;
                            workbooktxt = workbooktxt + "第【" + (m + 1) + "】行的" + columnmapping.item.itemTitle + "不能为空，请先录入该项再进行导入！<br>";
                        }
                        if (columnmapping.item.itemType.equals("130") && (!TextUtils.isBlank(exceldata)) && (!TextUtils.isDate(exceldata))) {
                            errorcount++;
                            workbooktxt = workbooktxt + "第【" + (m + 1) + "】行【" + columnmapping.item.itemTitle + "】中的【" + exceldata + "】格式不正确，日期样例：" + "2010-05-23" + "<br>";
                        }
                        if (columnmapping.item.itemType.equals("131") && (!TextUtils.isBlank(exceldata)) && (!TextUtils.isDateTimeMinute(exceldata))) {
                            errorcount++;
                            workbooktxt = workbooktxt + "第【" + (m + 1) + "】行【" + columnmapping.item.itemTitle + "】中的【" + exceldata + "】格式不正确，日期时间样例：" + "2010-05-23 17:30" + "<br>";
                        }
                    }

                }
                // Only non-blank rows are counted here. The trailing-blank case overwrites the
                // count with the row index.
                IMPORTCOUNT++;
            }

        }
        // This offsets the increment from the header gap check. Example: a header A, B followed
        // only by blanks gives a count of 1 after that check and 0 here, so a clean sheet passes.
        errorcount--;
        // Any first-pass problem aborts before a statement is built. The progress bar is cleared
        // first so the client stops polling a stale value.
        if (errorcount > 0) {
            ProcessBar.Clear();
            throw new Exception("" + "\r\n" + "工作表存在如下<font color=red>" + String.valueOf(errorcount) + "</font>个问题:<br/>" + "<div style='width:100%;text-align:left;font-size:14px;font-weight:bold;font-family:\"宋体\"'>" + TextUtils.toHtmlLineBreaks(workbooktxt) + "</div>");
        }
        //生成批量插入语句
        String sqltxt = "";
        // excelerrorcout and execlerrstr collect second-pass problems found while building SQL.
        // That pass needs lookups against database content.
        int excelerrorcout = 0;
        String execlerrstr = "";
        // The user is rebuilt from the String[] in the session attribute userInfo. Its name,
        // userId and allowedIp fill the creator, salesperson and numbering fields.
        LoginUser user = new LoginUser();
        user.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
        // Without sub areas, every data row becomes one main-table insert plus the popup updates
        // for that row. All of them are appended to sqltxt.
        if (bf.subAreas.length == 0) {
            for (m = 1; m <= IMPORTCOUNT; m++) {
                // The percentage uses integer division. Example: row 3 of 8 shows 37%.
                ProcessBar.setCurrentProcess(String.valueOf(m * 100 / IMPORTCOUNT) + "%");
                ProcessBar.SetMessage((m * 100 / IMPORTCOUNT) + "%", "Excel数据量共有" + IMPORTCOUNT + "条，当前正在处理第" + m + "条数据，已完成" + (m * 100 / IMPORTCOUNT) + "%，请稍候...");

                // temcol and temval are built in step. Each item that adds a column name also adds
                // exactly one value, and items that add extra names (ywy_mc, lrr, shr) add the
                // same number of values.
                String temcol = "";
                String temval = "";
                // 由弹出窗口带出的字段 -> 弹出字段
                Map zhuqu = new HashMap();
                // 已处理的字段
                Map sbk = new HashMap();
                // 当前行的字段值
                Map s1hmap = new HashMap();
                // The main area's items are walked in form order, so the insert's column order
                // follows the form, not the sheet.
                for (int xh = 0; xh < bf.mainArea.items.length; xh++) {
                    // Values left on items from the previous row are cleared. The popup ranking
                    // reads item.value to decide which popup items were filled, and the update's
                    // where clause reads the id item's value.
                    bf.mainArea.items[xh].value = "";
                    ColumnMapping columnmapping = (ColumnMapping) map1.get(bf.mainArea.items[xh].itemTitle);
                    // Fields already written in this row, by a popup item or by a special item
                    // such as lrr, are skipped. This keeps any column from appearing twice in the
                    // insert.
                    if (sbk.containsKey(bf.mainArea.areaId + bf.mainArea.items[xh].itemName)) {
                        continue;
                    }
                    // An item is shared when some item's popupValueItemIds lists it. The test
                    // searches ',list,' for ',name,', so a name cannot match inside a longer one.
                    // A shared item that is read-only or hidden is skipped here, because the popup
                    // item that owns it writes it.
                    int workFieldShared = 0;
                    for (int xhj = 0; xhj < bf.mainArea.items.length; xhj++)
                        if (("," + bf.mainArea.items[xhj].popupValueItemIds + ",").indexOf("," + bf.mainArea.items[xh].itemName + ",") >= 0) {
                            workFieldShared = 1;
                            break;
                        }
                    if (workFieldShared != 0) {
                        if (bf.mainArea.items[xh].isReadonly.equalsIgnoreCase("1") || bf.mainArea.items[xh].isHidden.equalsIgnoreCase("1"))
                            continue;
                    }
                    temcol += bf.mainArea.items[xh].itemName + ",";
                    // The id item never comes from the sheet. A fresh TextUtils.nextSequenceId
                    // value is written, kept on the item for the update's where clause, and added
                    // to NigelIds.
                    if (bf.mainArea.items[xh].itemName.equalsIgnoreCase("id")) {
                        String nextid = TextUtils.nextSequenceId();
                        temval += "'" + nextid + "',";
                        bf.mainArea.items[xh].value = nextid;
                        NigelIds += "'" + nextid + "',";
                        continue;
                    }

                    String temp = "";
                    // Only selected mappings are read from the sheet. Every other item takes its
                    // default value.
                    if (columnmapping != null && columnmapping.selected) {
                        // Data types 02 and 03 are read with getNormalizedCellText and pattern
                        // 0.00000000. The assignment inside the condition swaps in the default
                        // when the cell is blank, and 0 is used when the default is blank too.
                        if (columnmapping.item.dataType.equalsIgnoreCase("03") || columnmapping.item.dataType.equalsIgnoreCase("02")) {
                            temp = ExcelCellReader.getNormalizedCellText(hssfsheet, m, columnmapping.index, "0.00000000").trim();
                            if (TextUtils.isBlank(temp) && TextUtils.isBlank(temp = bf.mainArea.items[xh].defaultValue))
                                temp = "0";
                        } else {
                            // Other data types are read as formatted text, and a blank cell falls
                            // back to the item's default value.
                            temp = ExcelCellReader.getFormattedCellString(hssfsheet, m, columnmapping.index, "0").trim();
                            if (TextUtils.isBlank(temp))
                                temp = bf.mainArea.items[xh].defaultValue;
                            //默认参数特殊处理(当前日期)
                            if (temp.equalsIgnoreCase("getdate")) {
                                // The default value getdate is replaced by TextUtils.today()
                                // whenever it is used.
                                temp = TextUtils.today();
                            }
                        }
                    } else {
                        // For an item the sheet does not supply, the default is used. Data types
                        // 02 and 03 get 0 when there is no default, so the unquoted literal stays
                        // a number.
                        temp = bf.mainArea.items[xh].defaultValue;
                        if (TextUtils.isBlank(temp) && (bf.mainArea.items[xh].dataType.equalsIgnoreCase("03") || bf.mainArea.items[xh].dataType.equalsIgnoreCase("02"))) {
                            temp = "0";
                        }
                    }

                    //保存的值
                    s1hmap.put(bf.mainArea.items[xh].itemName + "-", temp);

                    //编号
                    if (bf.mainArea.items[xh].itemType.equalsIgnoreCase("010")) {
                        // Items of type 010 ignore the sheet and take a value from
                        // DjhProcedureCaller.queryComplexDjh. The call gets the item's number
                        // source, an organisation id, an optional monitor text and the
                        // table.column being numbered. The organisation id is user.allowedIp
                        // unless numberingOrgId is set.
                        String M_ZdgsId = user.allowedIp;
                        if (!TextUtils.isBlank(bf.mainArea.items[xh].numberingOrgId))
                            M_ZdgsId = bf.mainArea.items[xh].numberingOrgId;
                        String M_JkText = "";
                        // When numberingMonitorField is set, that item's cell in this row is
                        // translated through the monitored item's option source. The translated
                        // code is passed on as M_JkText.
                        if (!TextUtils.isBlank(bf.mainArea.items[xh].numberingMonitorField)) {
                            M_JkText = OptionSourceService.getColumnValue(bf.mainArea.getItem(bf.mainArea.items[xh].numberingMonitorField).optionSourceId, ExcelCellReader.getFormattedCellString(hssfsheet, m, ((ColumnMapping) map1.get(bf.mainArea.getItem(bf.mainArea.items[xh].numberingMonitorField).itemTitle)).index, "0").trim());
                        }
                        String M_EditCol = bf.mainArea.tableName + "." + bf.mainArea.items[xh].tableColName;
                        String temp2 = DjhProcedureCaller.queryComplexDjh(bf.mainArea.items[xh].itemNoSourceId, M_ZdgsId, M_JkText, M_EditCol);
                        // The column name was already added above, so only the quoted number is
                        // appended here before moving to the next item.
                        temval += "'" + temp2 + "',";
                        continue;
                    }

                    //下拉选项，保存代码
                    if ((columnmapping != null) && (columnmapping.item.itemType.equals("030") || columnmapping.item.itemType.equals("040") || columnmapping.item.itemType.equals("050"))) {
                        // In the 030, 040 and 050 cases, a value equal to the item's default is
                        // written unchanged. Any other text must translate to a code through the
                        // item's option source, or it is reported.
                        if ((!columnmapping.item.defaultValue.equalsIgnoreCase(temp))) {
                            // Each unresolved value raises excelerrorcout by two: once here and
                            // once in whichever branch below builds the message.
                            if (TextUtils.isBlank(OptionSourceService.getColumnValue(columnmapping.item.optionSourceId, temp))) {
                                excelerrorcout++;
                                // The message with an add link is used when the option table name
                                // has neither xt_ nor view_ after its first character. The link's
                                // modul_id is built from that table name.
                                if (OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName.indexOf("xt_") <= 0
                                        && OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName.indexOf("view_") <= 0) {
                                    excelerrorcout++;
                                    execlerrstr += "第【" + (m + 1) + "】行 【" + columnmapping.item.itemTitle + "】中的【" + temp + "】在软件中没有定义，请先在软件的【<a href=\"/emadmin/jsp/common/add.jsp?modul_id=" + OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName + "_addModul\">" + columnmapping.item.itemTitle + "</a>】设置中增加该项目。<br>";
                                } else {
                                    excelerrorcout++;
                                    execlerrstr += "第【" + (m + 1) + "】行 【" + columnmapping.item.itemTitle + "】中的【" + temp + "】在软件中没有定义，请先在软件的【" + columnmapping.item.itemTitle + "】设置中增加该项目。<br>";
                                }
                            } else {
                                // The displayed text in the cell is replaced by the stored code.
                                temp = OptionSourceService.getColumnValue(columnmapping.item.optionSourceId, temp);
                            }
                        }
                        temval += "'" + temp + "',";
                        // The code is stored under the plain item name. The '-' key keeps the
                        // original text for messages.
                        s1hmap.put(columnmapping.item.itemName, temp);
                        continue;
                    }
                    //多选下拉选项
                    if ((columnmapping != null) && (columnmapping.item.itemType.equals("031") || columnmapping.item.itemType.equals("051") || columnmapping.item.itemType.equals("052"))) {
                        // In the 031, 051 and 052 cases, each comma-separated part is translated
                        // on its own. Unresolved parts are reported and left out.
                        if ((!columnmapping.item.defaultValue.equalsIgnoreCase(temp))) {
                            String[] temps = (temp).split(",");
                            String aim = "";
                            for (int asd = 0; asd < temps.length; asd++) {
                                if (TextUtils.isBlank(OptionSourceService.getColumnValue(columnmapping.item.optionSourceId, temps[asd]))) {
                                    excelerrorcout++;
                                    if (OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName.indexOf("xt_") <= 0
                                            && OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName.indexOf("view_") <= 0) {
                                        excelerrorcout++;
                                        execlerrstr += "第【" + (m + 1) + "】行 【" + columnmapping.item.itemTitle + "】中的【" + temps[asd] + "】在软件中没有定义，请先在软件的【<a href=\"/emadmin/jsp/common/add.jsp?modul_id=" + OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName + "_addModul\">" + columnmapping.item.itemTitle + "</a>】设置中增加该项目。<br>";
                                    } else {
                                        excelerrorcout++;
                                        execlerrstr += "第【" + (m + 1) + "】行 【" + columnmapping.item.itemTitle + "】中的【" + temps[asd] + "】在软件中没有定义，请先在软件的【" + columnmapping.item.itemTitle + "】设置中增加该项目。<br>";
                                    }
                                } else {
                                    aim = aim + "," + OptionSourceService.getColumnValue(columnmapping.item.optionSourceId, temps[asd]);
                                }
                            }
                            // Translated codes are wrapped in commas. Example: the cell x,y with
                            // codes cx and cy becomes ,cx,cy,.
                            temp = aim + ",";
                        }
                        temval += "'" + temp + "',";
                        s1hmap.put(columnmapping.item.itemName, temp);
                        continue;
                    }

                    //该列不允许重复时检查表中是否已存在
                    String dbtxt;
                    // The query runs only when the earlier tests pass, because && short-circuits.
                    // It also assigns dbtxt and dbdate_chzqszk as it goes.
                    String[] dbdate_chzqszk;
                    // For items whose uniqueFlag is neither blank nor 0, a non-blank value already
                    // present in the main table's column is an error. The count rises for any item
                    // type, but a message is added only for the types listed below.
                    if (!TextUtils.isBlank(bf.mainArea.items[xh].uniqueFlag) && !bf.mainArea.items[xh].uniqueFlag.equalsIgnoreCase("0") && !TextUtils.isBlank(temp)
                            && (dbdate_chzqszk = QueryUtil.query(dbtxt = "select " + bf.mainArea.items[xh].itemName + " from " + bf.mainArea.tableName + " where " + bf.mainArea.items[xh].itemName + "='" + temp + "'")) != null
                            && dbdate_chzqszk.length > 0) {
                        excelerrorcout++;
                        if ((columnmapping != null) && (columnmapping.item.itemType.equals("030") || columnmapping.item.itemType.equals("040") || columnmapping.item.itemType.equals("050")))
                            execlerrstr += "第【" + (m + 1) + "】行 【" + columnmapping.item.itemTitle + "】中的【" + ExcelCellReader.getFormattedCellString(hssfsheet, m, columnmapping.index, "0").trim() + "】已经在【" + TableMetaHelper.getTableInfo(bf.mainArea.tableName).displayName + "】中存在，该列不允许重复！<br>";
                        if ((columnmapping != null) && (columnmapping.item.itemType.equals("020") || columnmapping.item.itemType.equals("090") || columnmapping.item.itemType.equals("120") || columnmapping.item.itemType.equals("130") || columnmapping.item.itemType.equals("131") || columnmapping.item.itemType.equals("132")))
                            execlerrstr += "第【" + (m + 1) + "】行 【" + columnmapping.item.itemTitle + "】中的【" + temp + "】已经在【" + TableMetaHelper.getTableInfo(bf.mainArea.tableName).displayName + "】中存在，该列不允许重复！<br>";
                    }

                    //弹出窗口并返回值列
                    if ((columnmapping != null) && !TextUtils.isBlank(temp) && columnmapping.item.itemType.equalsIgnoreCase("120") && (!columnmapping.item.itemName.equalsIgnoreCase("ywy_mc"))) {
                        // A type 120 item other than ywy_mc writes its own value first. It then
                        // fetches the first matching row from the popup's source table to fill the
                        // fields it carries along.
                        temval += "'" + temp + "',";
                        // pu_col lists target item names and pu_col_colums the source columns,
                        // position for position. Example: items a,b with columns x,y put source x
                        // into a and source y into b.
                        String pu_cols = columnmapping.item.popupValueItemIds;
                        String[] pu_col = pu_cols.split(",");
                        String pu_colums = columnmapping.item.popupValueIndexs;
                        String[] pu_col_colums = pu_colums.split(",");
                        if (!TextUtils.isBlank(pu_cols)) {
                            PopupConfig o_PopupConfig = new PopupConfig();
                            o_PopupConfig.load(columnmapping.item.popupSourceId);//弹出窗口规则id
                            //获取弹出窗口的值
                            String query = "select top 1 " + pu_colums + " from " + o_PopupConfig.tableName + " where 1=1";
                            for (int qwe = 0; qwe < pu_col.length; qwe++) {
                                if (pu_col[qwe].equalsIgnoreCase(columnmapping.item.itemName)) {
                                    query += " and " + pu_col_colums[qwe] + "='" + temp + "'";
                                }
                            }
                            if (!TextUtils.isBlank(o_PopupConfig.filter)) query += " and " + o_PopupConfig.filter;
                            String[] dbdate = QueryUtil.query(query);
                            if ((dbdate != null) && (dbdate.length != 0)) {
                                //获取弹出窗口值的详细信息
                                for (int cpjh = 0; cpjh < pu_col.length; cpjh++) {
                                    // dbdate is copied by position into each listed item that is
                                    // read-only, hidden or ywy_mc. These are the same items the
                                    // shared-field skip left out. Each one is added to the column
                                    // and value lists, recorded in sbk, and noted in zhuqu as
                                    // filled by this popup item.
                                    if ((bf.mainArea.getItem(pu_col[cpjh]).isReadonly.equalsIgnoreCase("1") || bf.mainArea.getItem(pu_col[cpjh]).isHidden.equalsIgnoreCase("1") || pu_col[cpjh].equalsIgnoreCase("ywy_mc"))) {
                                        //业务员的特殊处理
                                        String ywymc = "";
                                        // When the sheet has a filled ywy_mc cell in this row, the
                                        // popup does not write ywy_mc, ywy_id, ywbm_mc or ywbm_id.
                                        // The ywy_mc item writes them itself from the user lookup.
                                        if (bf.mainArea.getItem("ywy_mc") != null) {
                                            ywymc = ExcelCellReader.getFormattedCellString(hssfsheet, m, ((ColumnMapping) map1.get(bf.mainArea.getItem("ywy_mc").itemTitle)).index, "0").trim();
                                        }
                                        if (((!pu_col[cpjh].equalsIgnoreCase("ywy_mc") && !pu_col[cpjh].equalsIgnoreCase("ywy_id") && !pu_col[cpjh].equalsIgnoreCase("ywbm_mc") && !pu_col[cpjh].equalsIgnoreCase("ywbm_id")) || (TextUtils.isBlank(ywymc)))
                                                && (!sbk.containsKey(bf.mainArea.areaId + pu_col[cpjh].trim())) && (bf.mainArea.getItem(pu_col[cpjh]).isReadonly.equalsIgnoreCase("1") || bf.mainArea.getItem(pu_col[cpjh]).isHidden.equalsIgnoreCase("1") || pu_col[cpjh].equalsIgnoreCase("ywy_mc"))) {
                                            temcol += pu_col[cpjh] + ",";
                                            bf.mainArea.getItem(pu_col[cpjh]).value = dbdate[cpjh];
                                            zhuqu.put(pu_col[cpjh].trim(), bf.mainArea.items[xh]);

                                            // Data types 02 and 03 go in unquoted. Every other
                                            // type is quoted.
                                            if (!bf.mainArea.getItem(pu_col[cpjh].trim()).dataType.equalsIgnoreCase("03") && !bf.mainArea.getItem(pu_col[cpjh].trim()).dataType.equalsIgnoreCase("02")) {
                                                temval += "'" + dbdate[cpjh] + "',";
                                            } else {
                                                temval += "" + dbdate[cpjh] + ",";
                                            }

                                            s1hmap.put(pu_col[cpjh].trim(), dbdate[cpjh]);
                                            sbk.put(bf.mainArea.areaId + pu_col[cpjh].trim(), bf.mainArea.getItem(pu_col[cpjh]));
                                        }
                                    }
                                }
                            } else {
                                // No source row matches the cell text. The message names the
                                // popup's title so the user can see where the value was looked up.
                                excelerrorcout++;
                                execlerrstr += "第【" + (m + 1) + "】行【" + bf.mainArea.items[xh].itemTitle + "】中的【" + temp + "】无法在弹出窗口【" + o_PopupConfig.popupTitle + "】找到对应的数据,请检查后重试!" + "<br>";
                            }
                        }
                        // The value is kept on the item so the ranking step below counts this
                        // popup item as filled for this row.
                        bf.mainArea.items[xh].value = temp;
                        s1hmap.put(bf.mainArea.items[xh].itemName, temp);
                        continue;
                    }
                    // ywy_mc adds ywy_id, ywbm_mc and ywbm_id after its own column. The values
                    // come from a join of xt_yh and xt_bm on the user's department.
                    if (bf.mainArea.items[xh].itemName.equalsIgnoreCase("ywy_mc")) {
                        temcol += "ywy_id,ywbm_mc,ywbm_id,";
                        //未填写业务员时取当前用户
                        if (TextUtils.isBlank(temp) || temp.equalsIgnoreCase(bf.mainArea.items[xh].defaultValue)) {
                            // A blank cell, or one equal to the default, falls back to the
                            // importing user's name.
                            temp = user.name;
                        }
                        String ywysql = "select a.id,a.name,bm_id,b.name from xt_yh a,xt_bm b where a.bm_id=b.id and a.name='" + temp + "'";
                        String[] column_ywy = QueryUtil.query(ywysql);
                        if ((column_ywy != null) && (column_ywy.length > 0)) {
                            // The result positions 0, 3 and 2 (a.id, b.name and bm_id) feed
                            // ywy_id, ywbm_mc and ywbm_id in that order. The user's name goes
                            // first, under ywy_mc.
                            temval += "'" + temp + "','" + column_ywy[0] + "','" + column_ywy[3] + "','" + column_ywy[2] + "',";
                        } else {
                            // On a failed lookup the value list ends up four entries short. The
                            // raised excelerrorcout still aborts the import before the script is
                            // executed.
                            excelerrorcout++;
                            execlerrstr += "第【" + (m + 1) + "】行【" + bf.mainArea.items[xh].itemTitle + "】中的【" + temp + "】在用户表中无法找到,请确认后重试!" + "<br>";
                        }
                        // All four fields are marked as done, so their own turns in the item loop
                        // are skipped.
                        sbk.put(bf.mainArea.areaId + bf.mainArea.items[xh].itemName, bf.mainArea.items[xh]);
                        sbk.put(bf.mainArea.areaId + "ywy_id", bf.mainArea.getItem("ywy_id"));
                        sbk.put(bf.mainArea.areaId + "ywbm_mc", bf.mainArea.getItem("ywbm_mc"));
                        sbk.put(bf.mainArea.areaId + "ywbm_id", bf.mainArea.getItem("ywbm_id"));
                        continue;
                    }
                    // lrr also adds lrbm and lrrq. Their values are user.userId, user.allowedIp
                    // and today's date, and all three fields are then marked as done.
                    if (bf.mainArea.items[xh].itemName.equalsIgnoreCase("lrr")) {
                        temcol += "lrbm,lrrq,";
                        temval += "'" + user.userId + "','" + user.allowedIp + "','" + TextUtils.today() + "',";
                        sbk.put(bf.mainArea.areaId + "lrr", bf.mainArea.getItem("lrr"));
                        sbk.put(bf.mainArea.areaId + "lrrq", bf.mainArea.getItem("lrrq"));
                        sbk.put(bf.mainArea.areaId + "lrbm", bf.mainArea.getItem("lrbm"));
                        continue;
                    }
                    // shr also adds shrq and shzt. shr and shrq are written empty and shzt as 0,
                    // which the existing comment marks as the not-yet-reviewed state.
                    if (bf.mainArea.items[xh].itemName.equalsIgnoreCase("shr")) {
                        temcol += "shrq,shzt,";
                        //0/未审核
                        temval += "'','','0',";
                        sbk.put(bf.mainArea.areaId + "shr", bf.mainArea.getItem("shr"));
                        sbk.put(bf.mainArea.areaId + "shrq", bf.mainArea.getItem("shrq"));
                        sbk.put(bf.mainArea.areaId + "shzt", bf.mainArea.getItem("shzt"));
                        continue;
                    }
                    // enabled gets no column name here, since the shared path above already added
                    // it. Its value is always 1.
                    if (bf.mainArea.items[xh].itemName.equalsIgnoreCase("enabled")) {
                        //1有效
                        temval += "'1',";
                        sbk.put(bf.mainArea.areaId + "enabled", bf.mainArea.getItem("enabled"));
                        continue;
                    }
                    //数值类型不加引号
                    if (!bf.mainArea.items[xh].dataType.equalsIgnoreCase("02") && !bf.mainArea.items[xh].dataType.equalsIgnoreCase("03")) {
                        // Non-numeric data types are quoted. Numeric ones go in bare, so a numeric
                        // temp must already be a valid number.
                        temval += "'" + temp + "',";
                        continue;
                    }
                    temval += temp + ",";
                }

                //执行insert语句
                String temconfig = temcol.substring(0, temcol.length() - 1);
                // The trailing comma left by the 'value,' pattern is dropped.
                String temvalue = temval.substring(0, temval.length() - 1);
                // sqltxt collects every row's statements into one script, which is executed only
                // after all rows are built.
                sqltxt += " insert into " + bf.mainArea.tableName + "(" + temconfig + ") values(" + temvalue + ")";

                //按弹出字段的依赖层次更新弹出带出的字段
                Object o1 = null;
                // Every type 120 item goes into orderList with level -1, meaning not yet computed.
                // Each one filled in this row gets its level from calculationOrder and is stored
                // in gtMap2 under that level. An item filtered by another popup item's value is
                // then updated after it.
                ArrayList orderList = new ArrayList();
                HashMap gtMap2 = new HashMap();
                for (int o = 0; o < bf.mainArea.items.length; o++) {
                    if (bf.mainArea.items[o].itemType.equalsIgnoreCase("120")) {
                        ColumnOrder columnOrder = new ColumnOrder();
                        columnOrder.item = bf.mainArea.items[o];
                        columnOrder.level = -1;
                        orderList.add(columnOrder);
                    }
                }
                for (int o = 0; o < bf.mainArea.items.length; o++) {
                    if ((bf.mainArea.items[o].itemType.equalsIgnoreCase("120")) && (!TextUtils.isBlank(bf.mainArea.items[o].value))) {
                        ColumnOrder entity = new ColumnOrder();
                        entity.item = bf.mainArea.items[o];
                        calculationOrder(entity, orderList, bf);
                        gtMap2.put(entity.level, entity);
                    }
                }
                // The loop visits keys 0 to gtMap2.size() - 1, so every level in that range must
                // be present. Two items with the same level share one key, and only the later one
                // is kept.
                for (int o = 0; o < gtMap2.size(); o++) {
                    PopupConfig o_PopupConfig = new PopupConfig();
                    o_PopupConfig.load(((ColumnOrder) gtMap2.get(Integer.valueOf(o))).item.popupSourceId);//弹出窗口规则id
                    // dhit is the mapping of the popup item's header. Its index gives the sheet
                    // column whose text selects the source row.
                    ColumnMapping dhit = (ColumnMapping) map1.get(((ColumnOrder) gtMap2.get(o)).item.itemTitle);
                    String[] pu_col = (((ColumnOrder) gtMap2.get(o)).item.popupValueItemIds).split((","));
                    String[] pu_col_colums = (((ColumnOrder) gtMap2.get(o)).item.popupValueIndexs).split(",");
                    // itemCtrl, when present, names a filterColumn in the source table and the
                    // field (sourceField) whose value that column must match.
                    AreaItemPopCtrl itemCtrl = AreaItemPopCtrl.findByAreaItem(((ColumnOrder) gtMap2.get(o)).item);
                    // u_sql starts with the whole script so far. After the set list is closed,
                    // sqltxt is replaced by it, so earlier statements stay and this update is
                    // appended.
                    String u_sql = sqltxt + " update " + bf.mainArea.tableName + " set ";
                    String flb = "";
                    // flb is the source column paired with the popup item itself. It is the key
                    // column in every subselect below.
                    for (int qwe = 0; qwe < pu_col.length; qwe++) {
                        if (((ColumnOrder) gtMap2.get(o)).item.itemName.equalsIgnoreCase(pu_col[qwe])) {
                            flb = pu_col_colums[qwe];
                        }
                    }
                    for (int yn = 0; yn < pu_col.length; yn++) {
                        // Each listed field is set to a select top 1 subquery from the popup
                        // table, keyed on flb equal to this row's cell text.
                        u_sql += " " + pu_col[yn] + "=(select top 1 " + pu_col_colums[yn] + " from " + o_PopupConfig.tableName + " where " + o_PopupConfig.tableName + "." + flb + "='" + ExcelCellReader.getFormattedCellString(hssfsheet, m, dhit.index, "0").trim() + "' ";
                        if (itemCtrl != null) {
                            // With a control rule, the subquery also filters filterColumn by the
                            // value s1hmap holds for sourceField. A separate query checks that
                            // such a row exists.
                            u_sql += " and  " + itemCtrl.filterColumn.trim() + "='" + (String) s1hmap.get(itemCtrl.sourceField.trim()) + "' ";
                            String[] hy_temp = QueryUtil.query("select top 1 " + pu_col_colums[yn] + " from " + o_PopupConfig.tableName + " where " + flb + "='" + ExcelCellReader.getFormattedCellString(hssfsheet, m, dhit.index, "0").trim() + "' and " + itemCtrl.filterColumn.trim() + "='" + (String) s1hmap.get(itemCtrl.sourceField.trim()) + "' ");
                            // When no row exists, the message shows the text entered in the popup
                            // item that filled sourceField, found through zhuqu. The remaining
                            // fields of this update are left out.
                            if (hy_temp.length == 0) {
                                excelerrorcout++;
                                execlerrstr += "第【" + (m + 1) + "】行【" + ((BillAreaItem) zhuqu.get(itemCtrl.sourceField.trim())).value + "】中不存在【" + ExcelCellReader.getFormattedCellString(hssfsheet, m, dhit.index, "0").trim() + "】的" + dhit.item.itemTitle + "信息!<br>";
                                break;
                            }
                        }
                        u_sql += "),";
                    }

                    // The trailing comma of the set list is dropped.
                    String temp_SJBGS = u_sql.substring(0, u_sql.length() - 1) + " ";
                    // The update is limited to the row just inserted. TriggerCache.resolveTriggers
                    // then adds its statements for that id, once for each level processed.
                    String trigger = temp_SJBGS + " where " + bf.mainArea.tableName + ".id='" + bf.mainArea.getItem("id").value + "'";
                    String[] Tri_Temp = TriggerCache.resolveTriggers(bf.mainArea.tableName, "0", bf.mainArea.getItem("id").value, bf, request);
                    sqltxt = trigger + " " + Tri_Temp[0];
                }
            }
        } else {
            //单据分组 -> 主表id
            Map xhhyMap = new HashMap();
            //唯一性检查
            Map intMap = new HashMap();
            //主表带到子表的字段
            Map SubjectDltMap = new HashMap();
            //子表合计到主表的字段
            Map SummaryColumn = new HashMap();
            // The group item decides whether numbering text joins the bill key below.
            BillAreaItem top_billareaitem = bf.getGroupItem();
            // s2McolidL is the main id that the current sub rows belong to. The sum and copy
            // statements use it to reach the right main row.
            String s2McolidL = "";
            // With sub areas, each sheet row gives one row per sub area. A main row is inserted
            // only when the row's bill key is new.
            for (m = 1; m <= IMPORTCOUNT; m++) {
                ProcessBar.setCurrentProcess(String.valueOf(m * 100 / IMPORTCOUNT) + "%");
                ProcessBar.SetMessage((m * 100 / IMPORTCOUNT) + "%", "Excel数据量共有" + IMPORTCOUNT + "条，当前正在处理第" + m + "条数据，已完成" + (m * 100 / IMPORTCOUNT) + "%，请稍候...");

                String temcol = "";
                String temval = "";
                // A fresh id is drawn for every row but used only when the bill is new. A row
                // joining an existing bill takes its id from xhhyMap instead.
                String nextid_s2 = TextUtils.nextSequenceId();
                // 由弹出窗口带出的字段 -> 弹出字段
                Map zhuqu = new HashMap();
                // 已处理的字段
                Map sbk = new HashMap();
                // 主表字段值
                Map s1hmap = new HashMap();
                // 子表字段值
                Map rowValueMap3 = new HashMap();
                // 单据分组键
                String lldh = "";
                // The main values are recomputed on every row even when the bill exists. They feed
                // the bill key, the sub-area popup placeholders and the control filters.
                for (int xh = 0; xh < bf.mainArea.items.length; xh++) {
                    bf.mainArea.items[xh].value = "";
                    ColumnMapping columnmapping = (ColumnMapping) map1.get(bf.mainArea.items[xh].itemTitle);
                    // Read-only or hidden main items are treated as unmapped, so they take default
                    // values even if the sheet has their column.
                    if (bf.mainArea.items[xh].isReadonly.equalsIgnoreCase("1") || bf.mainArea.items[xh].isHidden.equalsIgnoreCase("1"))
                        columnmapping = null;
                    // Main items whose params carry main_to_sub are collected once as item name to
                    // sub column. After each sub insert, the main value is copied down to that
                    // column.
                    if (!SubjectDltMap.containsKey(bf.mainArea.items[xh].itemName) && !TextUtils.isBlank(TextUtils.lookupKeyValue(bf.mainArea.items[xh].params, "main_to_sub"))) {
                        SubjectDltMap.put(bf.mainArea.items[xh].itemName, TextUtils.lookupKeyValue(bf.mainArea.items[xh].params, "main_to_sub"));
                    }
                    // Fields already written by a popup item in this row are skipped, so no column
                    // appears twice.
                    if (sbk.containsKey(bf.mainArea.areaId + bf.mainArea.items[xh].itemName)) {
                        continue;
                    }
                    // Numbering items are skipped here and added after the loop, and only for new
                    // bills. When the group item is itself a numbering item, its text from sheet
                    // column 0 joins the bill key. getImportColumns puts such a group item first,
                    // so the template places it in column 0.
                    if (bf.mainArea.items[xh].itemType.equalsIgnoreCase("010")) {
                        if ((top_billareaitem != null) && (top_billareaitem.itemType.equalsIgnoreCase("010"))) {
                            String temp = ExcelCellReader.getFormattedCellString(hssfsheet, m, 0, "0").trim();
                            lldh += ":" + temp;
                        }
                        continue;
                    }

                    // The id item and every following item add their column name before any value
                    // is computed. Each branch below must then append exactly one value.
                    temcol += bf.mainArea.items[xh].itemName + ",";
                    if (bf.mainArea.items[xh].itemName.equalsIgnoreCase("id")) {
                        temval += "'" + nextid_s2 + "',";
                        bf.mainArea.items[xh].value = nextid_s2;
                        s1hmap.put(bf.mainArea.items[xh].itemName, nextid_s2);
                        continue;
                    }

                    String temp2;
                    // Only selected main-area mappings are read from the sheet, and each value
                    // read is also added to the bill key.
                    if (columnmapping != null && columnmapping.selected && columnmapping.mainArea) {
                        // Non-numeric items read formatted text. Blank falls back to the default,
                        // and getdate becomes today's date.
                        if (!columnmapping.item.dataType.equalsIgnoreCase("03") && !columnmapping.item.dataType.equalsIgnoreCase("02")) {
                            temp2 = ExcelCellReader.getFormattedCellString(hssfsheet, m, columnmapping.index, "0").trim();
                            if (TextUtils.isBlank(temp2))
                                temp2 = bf.mainArea.items[xh].defaultValue;
                            //默认参数特殊处理(当前日期)
                            if (temp2.equalsIgnoreCase("getdate")) {
                                temp2 = TextUtils.today();
                            }
                        } else if (TextUtils.isBlank(temp2 = ExcelCellReader.getNormalizedCellText(hssfsheet, m, columnmapping.index, "0.00000000").trim())) {
                            // Numeric items read the normalized text, and a blank cell falls back
                            // to the default.
                            temp2 = bf.mainArea.items[xh].defaultValue;
                        }
                        // Rows with equal keys form one bill. Example: two selected main columns
                        // holding A and x give the key :A:x.
                        lldh += ":" + temp2;
                    } else {
                        // An unmapped numeric item with no default is written as 0.
                        if (TextUtils.isBlank(temp2 = bf.mainArea.items[xh].defaultValue) && (bf.mainArea.items[xh].dataType.equalsIgnoreCase("03") || bf.mainArea.items[xh].dataType.equalsIgnoreCase("02"))) {
                            temp2 = "0";
                        }
                        //默认参数特殊处理(当前日期)
                        if (temp2.equalsIgnoreCase("getdate")) {
                            temp2 = TextUtils.today();
                        }
                    }

                    // The '-' key keeps the text before any code translation. Messages for failed
                    // control filters read it back.
                    s1hmap.put(bf.mainArea.items[xh].itemName + "-", temp2);
                    // From here on the branches are the same as the no-sub-area path: dropdown
                    // codes, multi-select codes, popup fill, salesperson, creator, reviewer,
                    // enabled, then plain values.
                    if ((columnmapping != null) && (columnmapping.item.itemType.equals("030") || columnmapping.item.itemType.equals("040") || columnmapping.item.itemType.equals("050"))) {
                        if ((!columnmapping.item.defaultValue.equalsIgnoreCase(temp2))) {
                            if (TextUtils.isBlank(OptionSourceService.getColumnValue(columnmapping.item.optionSourceId, temp2))) {
                                excelerrorcout++;
                                if (OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName.indexOf("xt_") <= 0
                                        && OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName.indexOf("view_") <= 0) {
                                    excelerrorcout++;
                                    execlerrstr += "第【" + (m + 1) + "】行 【" + columnmapping.item.itemTitle + "】中的【" + temp2 + "】在软件中没有定义，请先在软件的【<a href=\"/emadmin/jsp/common/add.jsp?modul_id=" + OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName + "_addModul\">" + columnmapping.item.itemTitle + "</a>】设置中增加该项目。<br>";
                                } else {
                                    excelerrorcout++;
                                    execlerrstr += "第【" + (m + 1) + "】行 【" + columnmapping.item.itemTitle + "】中的【" + temp2 + "】在软件中没有定义，请先在软件的【" + columnmapping.item.itemTitle + "】设置中增加该项目。<br>";
                                }
                            } else {
                                temp2 = OptionSourceService.getColumnValue(columnmapping.item.optionSourceId, temp2);
                            }
                        }
                        temval += "'" + temp2 + "',";
                        s1hmap.put(bf.mainArea.items[xh].itemName, temp2);
                    } else if ((columnmapping != null) && (columnmapping.item.itemType.equals("031") || columnmapping.item.itemType.equals("051") || columnmapping.item.itemType.equals("052"))) {
                        if ((!columnmapping.item.defaultValue.equalsIgnoreCase(temp2))) {
                            String[] temps = (temp2).split(",");
                            String aim = "";
                            for (int asd = 0; asd < temps.length; asd++) {
                                if (TextUtils.isBlank(OptionSourceService.getColumnValue(columnmapping.item.optionSourceId, temps[asd]))) {
                                    excelerrorcout++;
                                    if (OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName.indexOf("xt_") <= 0
                                            && OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName.indexOf("view_") <= 0) {
                                        excelerrorcout++;
                                        execlerrstr += "第【" + (m + 1) + "】行 【" + columnmapping.item.itemTitle + "】中的【" + temps[asd] + "】在软件中没有定义，请先在软件的【<a href=\"/emadmin/jsp/common/add.jsp?modul_id=" + OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName + "_addModul\">" + columnmapping.item.itemTitle + "</a>】设置中增加该项目。<br>";
                                    } else {
                                        excelerrorcout++;
                                        execlerrstr += "第【" + (m + 1) + "】行 【" + columnmapping.item.itemTitle + "】中的【" + temps[asd] + "】在软件中没有定义，请先在软件的【" + columnmapping.item.itemTitle + "】设置中增加该项目。<br>";
                                    }
                                } else {
                                    aim = aim + "," + OptionSourceService.getColumnValue(columnmapping.item.optionSourceId, temps[asd]);
                                }
                            }
                            temp2 = aim + ",";
                        }
                        temval += "'" + temp2 + "',";
                        s1hmap.put(bf.mainArea.items[xh].itemName, temp2);
                    } else if ((columnmapping != null) && !TextUtils.isBlank(temp2) && columnmapping.item.itemType.equalsIgnoreCase("120") && (!columnmapping.item.itemName.equalsIgnoreCase("ywy_mc"))) {
                        // This popup fill matches the main-only path, except that fields are
                        // filled without the sbk test.
                        temval += "'" + temp2 + "',";
                        String pu_cols = columnmapping.item.popupValueItemIds;
                        String[] pu_col = pu_cols.split(",");
                        String pu_colums = columnmapping.item.popupValueIndexs;
                        String[] pu_col_colums = pu_colums.split(",");
                        if (!TextUtils.isBlank(pu_cols)) {
                            PopupConfig o_PopupConfig = new PopupConfig();
                            o_PopupConfig.load(columnmapping.item.popupSourceId);//弹出窗口规则id
                            String query = "select top 1 " + pu_colums + " from " + o_PopupConfig.tableName + " where 1=1";
                            for (int qwe = 0; qwe < pu_col.length; qwe++) {
                                if (pu_col[qwe].equalsIgnoreCase(columnmapping.item.itemName)) {
                                    query += " and " + pu_col_colums[qwe] + "='" + temp2 + "'";
                                }
                            }
                            if (!TextUtils.isBlank(o_PopupConfig.filter)) query += " and " + o_PopupConfig.filter;
                            String[] dbdate = QueryUtil.query(query);
                            if ((dbdate != null) && (dbdate.length != 0)) {
                                for (int cpjh = 0; cpjh < pu_col.length; cpjh++) {
                                    if ((bf.mainArea.getItem(pu_col[cpjh]).isReadonly.equalsIgnoreCase("1") || bf.mainArea.getItem(pu_col[cpjh]).isHidden.equalsIgnoreCase("1") || pu_col[cpjh].equalsIgnoreCase("ywy_mc"))) {
                                        //业务员的特殊处理
                                        String ywymc = "";
                                        if (bf.mainArea.getItem("ywy_mc") != null) {
                                            ywymc = ExcelCellReader.getFormattedCellString(hssfsheet, m, ((ColumnMapping) map1.get(bf.mainArea.getItem("ywy_mc").itemTitle)).index, "0").trim();
                                        }
                                        if ((!pu_col[cpjh].equalsIgnoreCase("ywy_mc") && !pu_col[cpjh].equalsIgnoreCase("ywy_id") && !pu_col[cpjh].equalsIgnoreCase("ywbm_mc") && !pu_col[cpjh].equalsIgnoreCase("ywbm_id")) || (TextUtils.isBlank(ywymc))) {
                                            temcol += pu_col[cpjh] + ",";
                                            bf.mainArea.getItem(pu_col[cpjh]).value = dbdate[cpjh];
                                            zhuqu.put(pu_col[cpjh].trim(), bf.mainArea.items[xh]);
                                            if (!bf.mainArea.getItem(pu_col[cpjh].trim()).dataType.equalsIgnoreCase("03") && !bf.mainArea.getItem(pu_col[cpjh].trim()).dataType.equalsIgnoreCase("02")) {
                                                temval += "'" + dbdate[cpjh] + "',";
                                            } else {
                                                temval += "" + dbdate[cpjh] + ",";
                                            }
                                            s1hmap.put(pu_col[cpjh].trim(), dbdate[cpjh]);
                                            sbk.put(bf.mainArea.areaId + pu_col[cpjh], bf.mainArea.getItem(pu_col[cpjh]));
                                        }
                                    }
                                }
                            } else {
                                excelerrorcout++;
                                execlerrstr += "第【" + (m + 1) + "】行【" + bf.mainArea.items[xh].itemTitle + "】中的【" + temp2 + "】无法在弹出窗口【" + o_PopupConfig.popupTitle + "】找到对应的数据,请检查后重试!" + "<br>";
                            }
                        }
                        bf.mainArea.items[xh].value = temp2;
                        s1hmap.put(bf.mainArea.items[xh].itemName, temp2);
                    } else if (bf.mainArea.items[xh].itemName.equalsIgnoreCase("ywy_mc")) {
                        temcol += "ywy_id,ywbm_mc,ywbm_id,";
                        //未填写业务员时取当前用户
                        if (TextUtils.isBlank(temp2) || temp2.equalsIgnoreCase(bf.mainArea.items[xh].defaultValue)) {
                            temp2 = user.name;
                        }
                        String ywysql = "select a.id,a.name,bm_id,b.name from xt_yh a,xt_bm b where a.bm_id=b.id and a.name='" + temp2 + "'";
                        String[] column_ywy = QueryUtil.query(ywysql);
                        if ((column_ywy != null) && (column_ywy.length > 0)) {
                            // The result positions 0, 3 and 2 feed ywy_id, ywbm_mc and ywbm_id,
                            // matching the three names added to temcol.
                            temval += "'" + temp2 + "','" + column_ywy[0] + "','" + column_ywy[3] + "','" + column_ywy[2] + "',";
                        } else {
                            excelerrorcout++;
                            execlerrstr += "第【" + (m + 1) + "】行【" + bf.mainArea.items[xh].itemTitle + "】中的【" + temp2 + "】在用户表中无法找到,请确认后重试!" + "<br>";
                        }
                        sbk.put(bf.mainArea.areaId + bf.mainArea.items[xh].itemName, bf.mainArea.items[xh]);
                        sbk.put(bf.mainArea.areaId + "ywy_id", bf.mainArea.getItem("ywy_id"));
                        sbk.put(bf.mainArea.areaId + "ywbm_mc", bf.mainArea.getItem("ywbm_mc"));
                        sbk.put(bf.mainArea.areaId + "ywbm_id", bf.mainArea.getItem("ywbm_id"));
                    } else if (bf.mainArea.items[xh].itemName.equalsIgnoreCase("lrr")) {
                        temcol += "lrbm,lrrq,";
                        temval += "'" + user.userId + "','" + user.allowedIp + "','" + TextUtils.today() + "',";
                        sbk.put(bf.mainArea.areaId + "lrr", bf.mainArea.getItem("lrr"));
                        sbk.put(bf.mainArea.areaId + "lrrq", bf.mainArea.getItem("lrrq"));
                        sbk.put(bf.mainArea.areaId + "lrbm", bf.mainArea.getItem("lrbm"));
                    } else if (bf.mainArea.items[xh].itemName.equalsIgnoreCase("shr")) {
                        temcol += "shrq,shzt,";
                        //0/未审核
                        temval += "'','','0',";
                        sbk.put(bf.mainArea.areaId + "shr", bf.mainArea.getItem("shr"));
                        sbk.put(bf.mainArea.areaId + "shrq", bf.mainArea.getItem("shrq"));
                        sbk.put(bf.mainArea.areaId + "shzt", bf.mainArea.getItem("shzt"));
                    } else if (bf.mainArea.items[xh].itemName.equalsIgnoreCase("enabled")) {
                        //1有效
                        temval += "'1',";
                        sbk.put(bf.mainArea.areaId + "enabled", bf.mainArea.getItem("enabled"));
                    } else if (!bf.mainArea.items[xh].dataType.equalsIgnoreCase("02") && !bf.mainArea.items[xh].dataType.equalsIgnoreCase("03")) {
                        temval += "'" + temp2 + "',";
                    } else {
                        //数值类型不加引号
                        temval += temp2 + ",";
                    }
                }

                //新单据才生成编号
                for (int xh = 0; xh < bf.mainArea.items.length; xh++) {
                    // Only a bill key not yet in xhhyMap gets numbering columns. Rows that join an
                    // existing bill add sub rows only, so their main values are never inserted.
                    if (bf.mainArea.items[xh].itemType.equalsIgnoreCase("010") && !xhhyMap.containsKey(lldh)) {
                        String M_ZdgsId = user.allowedIp;
                        if (!TextUtils.isBlank(bf.mainArea.items[xh].numberingOrgId))
                            M_ZdgsId = bf.mainArea.items[xh].numberingOrgId;
                        String M_JkText = "";
                        if (!TextUtils.isBlank(bf.mainArea.items[xh].numberingMonitorField)) {
                            M_JkText = OptionSourceService.getColumnValue(bf.mainArea.getItem(bf.mainArea.items[xh].numberingMonitorField).optionSourceId, ExcelCellReader.getFormattedCellString(hssfsheet, m, ((ColumnMapping) map1.get(bf.mainArea.getItem(bf.mainArea.items[xh].numberingMonitorField).itemTitle)).index, "0").trim());
                        }
                        String M_EditCol = bf.mainArea.tableName + "." + bf.mainArea.items[xh].tableColName;
                        String temp3 = DjhProcedureCaller.queryComplexDjh(bf.mainArea.items[xh].itemNoSourceId, M_ZdgsId, M_JkText, M_EditCol);
                        temcol += bf.mainArea.items[xh].itemName + ",";
                        temval += "'" + temp3 + "',";
                    }
                }
                // The trailing commas are dropped. temconfig's names also drive the [name]
                // placeholder replacement in sub-area popups.
                String temconfig = temcol.substring(0, temcol.length() - 1);
                String temvalue = temval.substring(0, temval.length() - 1);

                //子表的sql
                String subsqltxt = "";
                // Each sub area gets one row per sheet row, with its own new id nextIDz. subsqltxt
                // collects the statements of all sub areas for this row.
                for (int k = 0; k < bf.subAreas.length; k++) {
                    String subcol = "";
                    String subval = "";
                    String nextIDz = TextUtils.nextSequenceId();
                    for (int xh = 0; xh < bf.subAreas[k].items.length; xh++) {
                        bf.subAreas[k].items[xh].value = "";
                        // Sub items whose params carry sumtomaincol are collected once. After each
                        // sub insert, their value is added to the named main column.
                        if (!SummaryColumn.containsKey(bf.subAreas[k].items[xh].itemName) && !TextUtils.isBlank(TextUtils.lookupKeyValue(bf.subAreas[k].items[xh].params, "sumtomaincol"))) {
                            SummaryColumn.put(bf.subAreas[k].items[xh].itemName, TextUtils.lookupKeyValue(bf.subAreas[k].items[xh].params, "sumtomaincol"));
                        }
                        // Sub fields already written by a popup item in this sub row are skipped.
                        if (sbk.containsKey(bf.subAreas[k].areaId + bf.subAreas[k].items[xh].itemName)) {
                            continue;
                        }
                        // In sub areas, a field filled by a popup is skipped only when it is
                        // read-only or hidden, is not type 120 itself, and is not the field
                        // linking to the main table.
                        int workFieldShared = 0;
                        for (int xhj = 0; xhj < bf.subAreas[k].items.length; xhj++)
                            if (("," + bf.subAreas[k].items[xhj].popupValueItemIds + ",").indexOf("," + bf.subAreas[k].items[xh].itemName + ",") >= 0 && !bf.subAreas[k].items[xh].itemType.equalsIgnoreCase("120")) {
                                workFieldShared = 1;
                                break;
                            }
                        if (workFieldShared != 0 && (bf.subAreas[k].items[xh].isReadonly.equalsIgnoreCase("1") || bf.subAreas[k].items[xh].isHidden.equalsIgnoreCase("1"))
                                && !bf.subAreas[k].items[xh].itemName.equalsIgnoreCase(TableRelationRegistry.getSubField(bf.mainArea.tableName, bf.subAreas[k].tableName))) {
                            continue;
                        }
                        subcol += bf.subAreas[k].items[xh].itemName + ",";
                        // The sub row's id is kept on the id item. The update where clauses and
                        // the sum statements read it.
                        if (bf.subAreas[k].items[xh].itemName.equalsIgnoreCase("id")) {
                            subval += "'" + nextIDz + "',";
                            bf.subAreas[k].items[xh].value = nextIDz;
                            continue;
                        }
                        //关联主表的字段
                        if (bf.subAreas[k].items[xh].itemName.equalsIgnoreCase(TableRelationRegistry.getSubField(bf.mainArea.tableName, bf.subAreas[k].tableName))) {
                            // The link field from TableRelationRegistry.getSubField points the sub
                            // row at its main row. An existing bill uses its recorded main id. A
                            // new bill uses nextid_s2, which also goes into NigelIds.
                            if (xhhyMap.containsKey(lldh)) {
                                subval += "'" + (String) xhhyMap.get(lldh) + "',";
                                s2McolidL = (String) xhhyMap.get(lldh);
                                bf.subAreas[k].items[xh].value = (String) xhhyMap.get(lldh);
                                continue;
                            }
                            subval += "'" + nextid_s2 + "',";
                            NigelIds += "'" + nextid_s2 + "',";
                            s2McolidL = nextid_s2;
                            bf.subAreas[k].items[xh].value = nextid_s2;
                            continue;
                        }
                        ColumnMapping columnmapping;
                        String temp2;
                        // Only selected sub-area mappings are read. A main-area mapping with the
                        // same title is not used for a sub item.
                        if ((columnmapping = (ColumnMapping) map1.get(bf.subAreas[k].items[xh].itemTitle)) != null && columnmapping.selected && (!columnmapping.mainArea)) {
                            if (!columnmapping.item.dataType.equalsIgnoreCase("03") && !columnmapping.item.dataType.equalsIgnoreCase("02")) {
                                temp2 = ExcelCellReader.getFormattedCellString(hssfsheet, m, columnmapping.index, "0").trim();
                                if (TextUtils.isBlank(temp2))
                                    temp2 = bf.subAreas[k].items[xh].defaultValue;
                            } else {
                                // For numeric sub items, a blank cell or the text 0.0 falls back
                                // to the default, and a blank default to 0. Example: an empty cell
                                // with default 1 gives 1; with no default it gives 0.
                                temp2 = ExcelCellReader.getNormalizedCellText(hssfsheet, m, columnmapping.index, "0.00000000").trim();
                                if (TextUtils.isBlank(temp2) || temp2.equalsIgnoreCase("0.0"))
                                    temp2 = bf.subAreas[k].items[xh].defaultValue;
                                if (TextUtils.isBlank(temp2))
                                    temp2 = "0";
                            }
                        } else if (TextUtils.isBlank(temp2 = bf.subAreas[k].items[xh].defaultValue) && (bf.subAreas[k].items[xh].dataType.equalsIgnoreCase("03") || bf.subAreas[k].items[xh].dataType.equalsIgnoreCase("02"))) {
                            // An unmapped numeric sub item with no default is written as 0.
                            temp2 = "0";
                            bf.subAreas[k].items[xh].value = "0";
                        }

                        //保存子表数据以备使用
                        rowValueMap3.put(bf.subAreas[k].items[xh].areaId + bf.subAreas[k].items[xh].itemName, temp2);
                        //全局唯一
                        if (columnmapping != null && columnmapping.item.uniqueFlag.equalsIgnoreCase("1") && (!TextUtils.isBlank(temp2))) {
                            // uniqueFlag 1 means the value must be unique in the whole import and
                            // in the sub table. intMap maps item name plus value to the first row
                            // number, so a repeat reports both rows.
                            if (intMap.containsKey(columnmapping.item.itemName + temp2)) {
                                excelerrorcout++;
                                execlerrstr += "第【" + (m + 1) + "】行 【" + columnmapping.item.itemTitle + "】中的【" + temp2 + "】在第【" + (String) intMap.get(columnmapping.item.itemName + temp2) + "】行中的数据重复，该项的唯一类型为【全局唯一】。<br>";
                            } else {
                                intMap.put(columnmapping.item.itemName + temp2, m + 1 + "");
                            }
                            //查询数据库中是否存在
                            String[] hy_temp = QueryUtil.query("select " + columnmapping.item.itemName + " from " + bf.subAreas[k].tableName + " where " + columnmapping.item.itemName + "='" + temp2 + "'");
                            // The sub table is also checked for the value, so a clash with data
                            // already stored is reported too.
                            if (hy_temp.length != 0) {
                                excelerrorcout++;
                                execlerrstr += "第【" + (m + 1) + "】行 【" + columnmapping.item.itemTitle + "】中的【" + temp2 + "】在系统中已经存在，该项的唯一类型为【全局唯一】。<br>";
                            }
                        }
                        //单据内唯一
                        if (columnmapping != null && columnmapping.item.uniqueFlag.equalsIgnoreCase("2") && (!TextUtils.isBlank(temp2))) {
                            // uniqueFlag 2 prefixes the intMap key with the bill key. The same
                            // value may then appear in different bills but not twice in one bill.
                            if (intMap.containsKey(lldh + columnmapping.item.itemName + temp2)) {
                                excelerrorcout++;
                                execlerrstr += "第【" + (m + 1) + "】行 【" + columnmapping.item.itemTitle + "】中的【" + temp2 + "】与第【" + (String) intMap.get(lldh + columnmapping.item.itemName + temp2) + "】行中的数据重复，该项的唯一类型为【单据内唯一】。<br>";
                            } else {
                                intMap.put(lldh + columnmapping.item.itemName + temp2, m + 1 + "");
                            }
                        }

                        //编号
                        if (bf.subAreas[k].items[xh].itemType.equalsIgnoreCase("010")) {
                            // Sub numbering follows the same rules as main numbering, with one
                            // number drawn for each sub row.
                            String M_ZdgsId = user.allowedIp;
                            if (!TextUtils.isBlank(bf.subAreas[k].items[xh].numberingOrgId))
                                M_ZdgsId = bf.subAreas[k].items[xh].numberingOrgId;
                            String M_JkText = "";
                            if (!TextUtils.isBlank(bf.subAreas[k].items[xh].numberingMonitorField)) {
                                M_JkText = OptionSourceService.getColumnValue(bf.subAreas[k].getItem(bf.subAreas[k].items[xh].numberingMonitorField).optionSourceId, ExcelCellReader.getFormattedCellString(hssfsheet, m, ((ColumnMapping) map1.get(bf.subAreas[k].getItem(bf.subAreas[k].items[xh].numberingMonitorField).itemTitle)).index, "0").trim());
                            }
                            String M_EditCol = bf.subAreas[k].tableName + "." + bf.subAreas[k].items[xh].tableColName;
                            String temp3 = DjhProcedureCaller.queryComplexDjh(bf.subAreas[k].items[xh].itemNoSourceId, M_ZdgsId, M_JkText, M_EditCol);
                            subval += "'" + temp3 + "',";
                            continue;
                        }
                        // For sub dropdown and multi-select items, the ':' key in rowValueMap3
                        // stores the translated code. The plain key keeps the text from the sheet.
                        if ((columnmapping != null) && (columnmapping.item.itemType.equals("030") || columnmapping.item.itemType.equals("040") || columnmapping.item.itemType.equals("050"))) {
                            if ((!columnmapping.item.defaultValue.equalsIgnoreCase(temp2))) {
                                if (TextUtils.isBlank(OptionSourceService.getColumnValue(columnmapping.item.optionSourceId, temp2))) {
                                    excelerrorcout++;
                                    if (OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName.indexOf("xt_") <= 0
                                            && OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName.indexOf("view_") <= 0) {
                                        excelerrorcout++;
                                        execlerrstr += "第【" + (m + 1) + "】行 【" + columnmapping.item.itemTitle + "】中的【" + temp2 + "】在软件中没有定义，请先在软件的【<a href=\"/emadmin/jsp/common/add.jsp?modul_id=" + OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName + "_addModul\">" + columnmapping.item.itemTitle + "</a>】设置中增加该项目。<br>";
                                    } else {
                                        excelerrorcout++;
                                        execlerrstr += "第【" + (m + 1) + "】行 【" + columnmapping.item.itemTitle + "】中的【" + temp2 + "】在软件中没有定义，请先在软件的【" + columnmapping.item.itemTitle + "】设置中增加该项目。<br>";
                                    }
                                } else {
                                    temp2 = OptionSourceService.getColumnValue(columnmapping.item.optionSourceId, temp2);
                                }
                            }
                            subval += "'" + temp2 + "',";
                            rowValueMap3.put(bf.subAreas[k].items[xh].areaId + bf.subAreas[k].items[xh].itemName + ":", temp2);
                            continue;
                        }
                        if ((columnmapping != null) && (columnmapping.item.itemType.equals("031") || columnmapping.item.itemType.equals("051") || columnmapping.item.itemType.equals("052"))) {
                            if ((!columnmapping.item.defaultValue.equalsIgnoreCase(temp2))) {
                                String[] temps = (temp2).split(",");
                                String aim = "";
                                for (int asd = 0; asd < temps.length; asd++) {
                                    if (TextUtils.isBlank(OptionSourceService.getColumnValue(columnmapping.item.optionSourceId, temps[asd]))) {
                                        excelerrorcout++;
                                        if (OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName.indexOf("xt_") <= 0
                                                && OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName.indexOf("view_") <= 0) {
                                            excelerrorcout++;
                                            execlerrstr += "第【" + (m + 1) + "】行 【" + columnmapping.item.itemTitle + "】中的【" + temps[asd] + "】在软件中没有定义，请先在软件的【<a href=\"/emadmin/jsp/common/add.jsp?modul_id=" + OptionSourceService.getSource(columnmapping.item.optionSourceId).tableName + "_addModul\">" + columnmapping.item.itemTitle + "</a>】设置中增加该项目。<br>";
                                        } else {
                                            excelerrorcout++;
                                            execlerrstr += "第【" + (m + 1) + "】行 【" + columnmapping.item.itemTitle + "】中的【" + temps[asd] + "】在软件中没有定义，请先在软件的【" + columnmapping.item.itemTitle + "】设置中增加该项目。<br>";
                                        }
                                    } else {
                                        aim = aim + "," + OptionSourceService.getColumnValue(columnmapping.item.optionSourceId, temps[asd]);
                                    }
                                }
                                temp2 = aim + ",";
                            }
                            subval += "'" + temp2 + "',";
                            rowValueMap3.put(bf.subAreas[k].items[xh].areaId + bf.subAreas[k].items[xh].itemName + ":", temp2);
                            continue;
                        }
                        //弹出窗口并返回值列
                        if ((columnmapping != null) && !TextUtils.isBlank(temp2) && columnmapping.item.itemType.equalsIgnoreCase("120") && (!columnmapping.item.itemName.equalsIgnoreCase("ywy_mc"))
                                && (!columnmapping.item.dataType.equalsIgnoreCase("02")) && (!columnmapping.item.dataType.equalsIgnoreCase("03"))) {
                            // A sub popup item must also be of a non-numeric data type. Its own
                            // value is written before the fields it carries along.
                            subval += "'" + temp2 + "',";
                            String pu_cols = columnmapping.item.popupValueItemIds;
                            String[] pu_col = pu_cols.split(",");
                            String pu_colums = columnmapping.item.popupValueIndexs;
                            //返回列中的[主表字段]替换为主表的值
                            if (pu_colums.indexOf("[") >= 0 && pu_colums.indexOf("]") >= 0 && !TextUtils.isBlank(temconfig)) {
                                // An entry in popupValueIndexs may name a main column in brackets.
                                // Each name in temconfig is replaced by the quoted value s1hmap
                                // holds under it. Example: [c] becomes 'v' when s1hmap maps c to
                                // v.
                                String[] mainCols = temconfig.split(",");
                                for (int qwe = 0; qwe < mainCols.length; qwe++) {
                                    String mainValue = (String) s1hmap.get(mainCols[qwe]);
                                    pu_colums = pu_colums.replaceAll("\\[" + mainCols[qwe] + "\\]", "'" + mainValue + "'");
                                }
                            }
                            String[] pu_col_colums = pu_colums.split(",");
                            if (!TextUtils.isBlank(pu_cols)) {
                                // In the select list, '|' is turned into ','. pu_col_colums keeps
                                // the entries split on commas only, for the key column in the
                                // where clause.
                                String selectCols = pu_colums.replaceAll("\\|", ",");
                                PopupConfig o_PopupConfig = new PopupConfig();
                                o_PopupConfig.load(columnmapping.item.popupSourceId);//弹出窗口规则id
                                String query = "select top 1 " + selectCols + " from " + o_PopupConfig.tableName + " where 1=1";
                                for (int qwe = 0; qwe < pu_col.length; qwe++) {
                                    if (pu_col[qwe].trim().equalsIgnoreCase(columnmapping.item.itemName)) {
                                        query += " and " + pu_col_colums[qwe] + "='" + temp2 + "'";
                                    }
                                }
                                if (!TextUtils.isBlank(o_PopupConfig.filter)) query += " and " + o_PopupConfig.filter;
                                String[] dbdate = QueryUtil.query(query);
                                if ((dbdate != null) && (dbdate.length != 0)) {
                                    for (int cpjh = 0; cpjh < pu_col.length; cpjh++) {
                                        // Source values are copied into the listed sub items that
                                        // are read-only, hidden or ywy_mc. A filled ywy_mc cell in
                                        // the sheet keeps the salesperson fields out.
                                        if ((bf.subAreas[k].getItem(pu_col[cpjh].trim()).isReadonly.equalsIgnoreCase("1") || bf.subAreas[k].getItem(pu_col[cpjh].trim()).isHidden.equalsIgnoreCase("1") || pu_col[cpjh].trim().equalsIgnoreCase("ywy_mc"))) {
                                            //业务员的特殊处理
                                            String ywymc = "";
                                            if (bf.subAreas[k].getItem("ywy_mc") != null) {
                                                ywymc = ExcelCellReader.getFormattedCellString(hssfsheet, m, ((ColumnMapping) map1.get(bf.subAreas[k].getItem("ywy_mc").itemTitle)).index, "0").trim();
                                            }
                                            if ((!pu_col[cpjh].trim().equalsIgnoreCase("ywy_mc") && !pu_col[cpjh].trim().equalsIgnoreCase("ywy_id") && !pu_col[cpjh].trim().equalsIgnoreCase("ywbm_mc") && !pu_col[cpjh].trim().equalsIgnoreCase("ywbm_id")) || (TextUtils.isBlank(ywymc))) {
                                                subcol += pu_col[cpjh].trim() + ",";
                                                bf.subAreas[k].getItem(pu_col[cpjh].trim()).value = dbdate[cpjh];
                                                zhuqu.put(pu_col[cpjh].trim().trim(), bf.subAreas[k].items[xh]);
                                                if (!bf.subAreas[k].getItem(pu_col[cpjh].trim()).dataType.equalsIgnoreCase("03") && !bf.subAreas[k].getItem(pu_col[cpjh].trim()).dataType.equalsIgnoreCase("02")) {
                                                    subval += "'" + dbdate[cpjh] + "',";
                                                } else {
                                                    subval += "" + dbdate[cpjh] + ",";
                                                }
                                                // Values filled by a popup go under the ':' key, so
                                                // the later update pass sees them as already set.
                                                rowValueMap3.put(bf.subAreas[k].areaId + pu_col[cpjh].trim() + ":", dbdate[cpjh]);
                                                sbk.put(bf.subAreas[k].areaId + pu_col[cpjh].trim(), bf.subAreas[k].getItem(pu_col[cpjh].trim()));
                                            }
                                        }
                                    }
                                } else {
                                    excelerrorcout++;
                                    execlerrstr += "第【" + (m + 1) + "】行【" + bf.subAreas[k].items[xh].itemTitle + "】中的【" + temp2 + "】无法在弹出窗口【" + o_PopupConfig.popupTitle + "】找到对应的数据,请检查后重试!" + "<br>";
                                }
                            }
                            // The value stays on the item so the ranking below counts this popup
                            // item as filled.
                            bf.subAreas[k].items[xh].value = temp2;
                            continue;
                        }
                        if (bf.subAreas[k].items[xh].itemName.equalsIgnoreCase("ywy_mc")) {
                            subcol += "ywy_id,ywbm_mc,ywbm_id,";
                            //未填写业务员时取当前用户
                            if (TextUtils.isBlank(temp2) || temp2.equalsIgnoreCase(bf.subAreas[k].items[xh].defaultValue)) {
                                temp2 = user.name;
                            }
                            String ywysql = "select a.id,a.name,bm_id,b.name from xt_yh a,xt_bm b where a.bm_id=b.id and a.name='" + temp2 + "'";
                            String[] column_ywy = QueryUtil.query(ywysql);
                            if ((column_ywy != null) && (column_ywy.length > 0)) {
                                // The same user lookup as the main area. Result positions 0, 3 and
                                // 2 feed ywy_id, ywbm_mc and ywbm_id.
                                subval += "'" + temp2 + "','" + column_ywy[0] + "','" + column_ywy[3] + "','" + column_ywy[2] + "',";
                            } else {
                                excelerrorcout++;
                                execlerrstr += "第【" + (m + 1) + "】行【" + bf.subAreas[k].items[xh].itemTitle + "】中的【" + temp2 + "】在用户表中无法找到,请确认后重试!" + "<br>";
                            }
                            sbk.put(bf.subAreas[k].areaId + bf.subAreas[k].items[xh].itemName, bf.subAreas[k].items[xh]);
                            sbk.put(bf.subAreas[k].areaId + "ywy_id", bf.subAreas[k].getItem("ywy_id"));
                            sbk.put(bf.subAreas[k].areaId + "ywbm_mc", bf.subAreas[k].getItem("ywbm_mc"));
                            sbk.put(bf.subAreas[k].areaId + "ywbm_id", bf.subAreas[k].getItem("ywbm_id"));
                            continue;
                        }
                        if (bf.subAreas[k].items[xh].itemName.equalsIgnoreCase("lrr")) {
                            subcol += "lrbm,lrrq,";
                            subval += "'" + user.userId + "','" + user.allowedIp + "','" + TextUtils.today() + "',";
                            sbk.put(bf.subAreas[k].areaId + "lrr", bf.subAreas[k].getItem("lrr"));
                            sbk.put(bf.subAreas[k].areaId + "lrrq", bf.subAreas[k].getItem("lrrq"));
                            sbk.put(bf.subAreas[k].areaId + "lrbm", bf.subAreas[k].getItem("lrbm"));
                            continue;
                        }
                        if (bf.subAreas[k].items[xh].itemName.equalsIgnoreCase("shr")) {
                            subcol += "shrq,shzt,";
                            subval += "'','','0',";
                            sbk.put(bf.subAreas[k].areaId + "shr", bf.subAreas[k].getItem("shr"));
                            sbk.put(bf.subAreas[k].areaId + "shrq", bf.subAreas[k].getItem("shrq"));
                            sbk.put(bf.subAreas[k].areaId + "shzt", bf.subAreas[k].getItem("shzt"));
                            continue;
                        }
                        if (bf.subAreas[k].items[xh].itemName.equalsIgnoreCase("enabled")) {
                            subval += "'1',";
                            sbk.put(bf.subAreas[k].areaId + "enabled", bf.subAreas[k].getItem("enabled"));
                            continue;
                        }
                        //数值类型不加引号
                        if (!bf.subAreas[k].items[xh].dataType.equalsIgnoreCase("02") && !bf.subAreas[k].items[xh].dataType.equalsIgnoreCase("03")) {
                            subval += "'" + temp2 + "',";
                            continue;
                        }
                        subval += temp2 + ",";
                    }

                    // subinsert starts with the statements of the earlier sub areas, so each sub
                    // area's insert is appended after them.
                    String tempOfTemcol = subcol.substring(0, subcol.length() - 1);
                    String tempOfTemval = subval.substring(0, subval.length() - 1);
                    String subinsert = subsqltxt + " insert into " + bf.subAreas[k].tableName + "(" + tempOfTemcol + ") values(" + tempOfTemval + ") ";

                    //按弹出字段的依赖层次更新弹出带出的字段
                    Object o1 = null;
                    // Popup items in this sub area are ranked the same way as main-area ones. Only
                    // items filled in this row get a level.
                    ArrayList orderList = new ArrayList();
                    HashMap gtMap2 = new HashMap();
                    for (int o = 0; o < bf.subAreas[k].items.length; o++) {
                        if (bf.subAreas[k].items[o].itemType.equalsIgnoreCase("120")) {
                            ColumnOrder columnOrder = new ColumnOrder();
                            columnOrder.item = bf.subAreas[k].items[o];
                            columnOrder.level = -1;
                            orderList.add(columnOrder);
                        }
                    }
                    // minInt1 starts at 1000 and drops to the lowest level found. With no filled
                    // popup items, gtMap2 is empty and the loop below does not run.
                    int minInt1 = 1000;
                    for (int o = 0; o < bf.subAreas[k].items.length; o++) {
                        if ((bf.subAreas[k].items[o].itemType.equalsIgnoreCase("120")) && (!TextUtils.isBlank(bf.subAreas[k].items[o].value))) {
                            ColumnOrder entity = new ColumnOrder();
                            entity.item = bf.subAreas[k].items[o];
                            calculationOrder(entity, orderList, bf);
                            gtMap2.put(entity.level, entity);
                            if (entity.level < minInt1) minInt1 = entity.level;
                        }
                    }
                    // The loop visits keys from minInt1 to minInt1 + size - 1, so every level in
                    // that run must be present in gtMap2.
                    for (int o = minInt1; o < (gtMap2.size() + minInt1); o++) {
                        PopupConfig o_PopupConfig = new PopupConfig();
                        o_PopupConfig.load(((ColumnOrder) gtMap2.get(Integer.valueOf(o))).item.popupSourceId);//弹出窗口规则id
                        ColumnMapping dhit = (ColumnMapping) map1.get(((ColumnOrder) gtMap2.get(o)).item.itemTitle);
                        String[] pu_col = (((ColumnOrder) gtMap2.get(o)).item.popupValueItemIds).split((","));
                        String[] pu_col_colums = (((ColumnOrder) gtMap2.get(o)).item.popupValueIndexs).split(",");
                        AreaItemPopCtrl itemCtrl = AreaItemPopCtrl.findByAreaItem(((ColumnOrder) gtMap2.get(o)).item);
                        // u_sql carries all statements of this sub row so far, and subinsert is
                        // replaced by it, so the update is appended rather than lost.
                        String u_sql = subinsert + " update " + bf.subAreas[k].tableName + " set ";
                        String flb = "";
                        for (int qwe = 0; qwe < pu_col.length; qwe++) {
                            if (((ColumnOrder) gtMap2.get(o)).item.itemName.trim().equalsIgnoreCase(pu_col[qwe].trim())) {
                                flb = pu_col_colums[qwe];
                            }
                        }
                        for (int yn = 0; yn < pu_col.length; yn++) {
                            //数值字段已有值时不再更新
                            if ((rowValueMap3.get(bf.subAreas[k].areaId + pu_col[yn].trim()) == null
                                    || TextUtils.parseFloatSafe(((String) rowValueMap3.get(bf.subAreas[k].areaId + pu_col[yn].trim())).toString()) == 0.0F)
                                    && (rowValueMap3.get(bf.subAreas[k].areaId + pu_col[yn].trim() + ":") == null
                                    || TextUtils.parseFloatSafe(((String) rowValueMap3.get(bf.subAreas[k].areaId + pu_col[yn].trim() + ":")).toString()) == 0.0F)
                                    || !bf.subAreas[k].getItem(pu_col[yn].trim()).dataType.equalsIgnoreCase("02")
                                    && !bf.subAreas[k].getItem(pu_col[yn].trim()).dataType.equalsIgnoreCase("03")) {
                                // The condition reads as (A && B) || (C && D). A numeric target
                                // gets a set clause only when neither its plain key nor its ':'
                                // key in rowValueMap3 holds a non-zero number. Non-numeric targets
                                // always get one.
                                u_sql += " " + pu_col[yn].trim() + "=(select top 1 " + pu_col_colums[yn] + " from " + o_PopupConfig.tableName + " where " + o_PopupConfig.tableName + "." + flb + "='" + ExcelCellReader.getFormattedCellString(hssfsheet, m, dhit.index, "0").trim() + "' ";
                                // The filter value comes from the sub row when sourceField is a
                                // sub-area item. It then reads the ':' key, which holds codes and
                                // popup-filled values.
                                if (itemCtrl != null && bf.subAreas[k].getItem(itemCtrl.sourceField.trim()) != null) {
                                    u_sql += " and  " + itemCtrl.filterColumn.trim() + "='" + (String) rowValueMap3.get(bf.subAreas[k].areaId + itemCtrl.sourceField.trim() + ":") + "' ";
                                    String[] hy_temp = QueryUtil.query("select top 1 " + pu_col_colums[yn] + " from " + o_PopupConfig.tableName + " where " + flb + "='" + ExcelCellReader.getFormattedCellString(hssfsheet, m, dhit.index, "0").trim() + "' and " + itemCtrl.filterColumn.trim() + "='" + (String) rowValueMap3.get(bf.subAreas[k].areaId + itemCtrl.sourceField.trim() + ":") + "' ");
                                    if (hy_temp.length == 0) {
                                        excelerrorcout++;
                                        // Without a zhuqu entry, the message quotes the row's raw
                                        // text for sourceField. Otherwise it quotes the value of
                                        // the popup item that filled filterColumn.
                                        if (zhuqu.get(itemCtrl.sourceField.trim()) == null && bf.subAreas[k].getItem(itemCtrl.sourceField.trim()) != null) {
                                            execlerrstr += "第【" + (m + 1) + "】行【" + (String) rowValueMap3.get(bf.subAreas[k].areaId + itemCtrl.sourceField.trim()) + "】中不存在【" + ExcelCellReader.getFormattedCellString(hssfsheet, m, dhit.index, "0").trim() + "】的" + dhit.item.itemTitle + "信息!<br>";
                                            break;
                                        }
                                        execlerrstr += "第【" + (m + 1) + "】行【" + ((BillAreaItem) zhuqu.get(itemCtrl.filterColumn.trim())).value + "】中不存在【" + ExcelCellReader.getFormattedCellString(hssfsheet, m, dhit.index, "0").trim() + "】的" + dhit.item.itemTitle + "信息!<br>";
                                        break;
                                    }
                                } else if (itemCtrl != null && bf.mainArea.getItem(itemCtrl.sourceField.trim()) != null) {
                                    // Otherwise the filter value comes from the main area's value
                                    // for sourceField.
                                    u_sql += " and  " + itemCtrl.filterColumn.trim() + "='" + (String) s1hmap.get(itemCtrl.sourceField.trim()) + "' ";
                                    String[] hy_temp = QueryUtil.query("select top 1 " + pu_col_colums[yn] + " from " + o_PopupConfig.tableName + " where " + flb + "='" + ExcelCellReader.getFormattedCellString(hssfsheet, m, dhit.index, "0").trim() + "' and " + itemCtrl.filterColumn.trim() + "='" + (String) s1hmap.get(itemCtrl.sourceField.trim()) + "' ");
                                    if (hy_temp.length == 0) {
                                        excelerrorcout++;
                                        // The main popup item that lists sourceField in its
                                        // popupValueItemIds is found. The message then quotes what
                                        // the user typed there, through the '-' key.
                                        String ERRtemp = itemCtrl.sourceField.trim();
                                        //查找带出该字段的弹出字段
                                        for (int vh = 0; vh < bf.mainArea.items.length; vh++) {
                                            if (("," + bf.mainArea.items[vh].popupValueItemIds + ",").indexOf("," + itemCtrl.sourceField.trim() + ",") >= 0) {
                                                ERRtemp = bf.mainArea.items[vh].itemName;
                                                break;
                                            }
                                        }
                                        execlerrstr += "第【" + (m + 1) + "】行【" + (String) s1hmap.get(ERRtemp + "-") + "】中不存在【" + ExcelCellReader.getFormattedCellString(hssfsheet, m, dhit.index, "0").trim() + "】的" + dhit.item.itemTitle + "信息!<br>";
                                        break;
                                    }
                                }
                                u_sql += "),";
                            }
                        }
                        // When no field qualified, u_sql ends with 'set '. Dropping the last
                        // character and adding a space, then the where text, gives 'set  where'
                        // with two spaces. The replaceAll after this loop removes exactly that
                        // empty update. replaceAll reads its pattern as a regular expression.
                        String temp_SJBGS = u_sql.substring(0, u_sql.length() - 1) + " ";
                        // The update is limited to the sub row just inserted, through the id
                        // item's value.
                        subinsert = temp_SJBGS + " where " + bf.subAreas[k].tableName + ".id='" + bf.subAreas[k].getItem("id").value + "'";
                    }
                    //去掉没有更新字段的update语句
                    subsqltxt = subinsert.replaceAll("update " + bf.subAreas[k].tableName + " set  where " + bf.subAreas[k].tableName + ".id='" + bf.subAreas[k].getItem("id").value + "'", "");

                    //子表字段累计到主表
                    for (int xh2 = 0; xh2 < bf.subAreas[k].items.length; xh2++) {
                        // sumType 2 adds the sub value to sumTargetColumn on the main row. sumType
                        // 1 appends the value and a space as text, converting numeric items first
                        // with convert(varchar(2000), ...). Each statement joins on the link field
                        // and is limited to s2McolidL and nextIDz.
                        if (!TextUtils.isBlank(bf.subAreas[k].items[xh2].sumTargetColumn)) {
                            if (bf.subAreas[k].items[xh2].sumType.equalsIgnoreCase("2")) {
                                subsqltxt += " update " + bf.mainArea.tableName + " set " + bf.subAreas[k].items[xh2].sumTargetColumn + "=" + bf.subAreas[k].items[xh2].sumTargetColumn + "+" + bf.subAreas[k].tableName + "." + bf.subAreas[k].items[xh2].itemName + " from " + bf.subAreas[k].tableName + " where " + bf.mainArea.tableName + ".id=" + bf.subAreas[k].tableName + "." + TableRelationRegistry.getSubField(bf.mainArea.tableName, bf.subAreas[k].tableName) + " and " + bf.mainArea.tableName + ".id='" + s2McolidL + "' and " + bf.subAreas[k].tableName + ".id='" + nextIDz + "'";
                            }
                            if (bf.subAreas[k].items[xh2].sumType.equalsIgnoreCase("1") && (bf.subAreas[k].items[xh2].dataType.equalsIgnoreCase("02") || bf.subAreas[k].items[xh2].dataType.equalsIgnoreCase("03"))) {
                                subsqltxt += " update " + bf.mainArea.tableName + " set " + bf.subAreas[k].items[xh2].sumTargetColumn + "=" + bf.subAreas[k].items[xh2].sumTargetColumn + "+convert(varchar(2000)," + bf.subAreas[k].tableName + "." + bf.subAreas[k].items[xh2].itemName + ")+' ' from " + bf.subAreas[k].tableName + " where " + bf.mainArea.tableName + ".id=" + bf.subAreas[k].tableName + "." + TableRelationRegistry.getSubField(bf.mainArea.tableName, bf.subAreas[k].tableName) + " and " + bf.mainArea.tableName + ".id='" + s2McolidL + "' and " + bf.subAreas[k].tableName + ".id='" + nextIDz + "'";
                            }
                            if (bf.subAreas[k].items[xh2].sumType.equalsIgnoreCase("1") && (!bf.subAreas[k].items[xh2].dataType.equalsIgnoreCase("02")) && (!bf.subAreas[k].items[xh2].dataType.equalsIgnoreCase("03"))) {
                                subsqltxt += " update " + bf.mainArea.tableName + " set " + bf.subAreas[k].items[xh2].sumTargetColumn + "=" + bf.subAreas[k].items[xh2].sumTargetColumn + "+" + bf.subAreas[k].tableName + "." + bf.subAreas[k].items[xh2].itemName + "+' ' from " + bf.subAreas[k].tableName + " where " + bf.mainArea.tableName + ".id=" + bf.subAreas[k].tableName + "." + TableRelationRegistry.getSubField(bf.mainArea.tableName, bf.subAreas[k].tableName) + " and " + bf.mainArea.tableName + ".id='" + s2McolidL + "' and " + bf.subAreas[k].tableName + ".id='" + nextIDz + "'";
                            }
                        }
                    }
                    //主表字段带到子表
                    for (Map.Entry entry : (Set<Map.Entry>) SubjectDltMap.entrySet()) {
                        // Each collected main_to_sub pair copies the main row's column into the
                        // sub row's column, limited to this main id and this sub id.
                        subsqltxt += " update " + bf.subAreas[k].tableName + " set " + bf.subAreas[k].tableName + "." + entry.getValue() + "=" + bf.mainArea.tableName + "." + entry.getKey() + " from " + bf.mainArea.tableName + " where " + bf.subAreas[k].tableName + "." + TableRelationRegistry.getSubField(bf.mainArea.tableName, bf.subAreas[k].tableName) + "=" + bf.mainArea.tableName + ".id and " + bf.mainArea.tableName + ".id='" + s2McolidL + "' and " + bf.subAreas[k].tableName + ".id='" + nextIDz + "'";
                    }
                    //子表字段合计到主表
                    for (Map.Entry entry : (Set<Map.Entry>) SummaryColumn.entrySet()) {
                        // Each sumtomaincol pair adds the sub row's column into the main column.
                        // This runs after each sub insert, so the main total grows row by row.
                        subsqltxt += " update " + bf.mainArea.tableName + " set " + bf.mainArea.tableName + "." + entry.getValue() + "=" + bf.mainArea.tableName + "." + entry.getValue() + "+" + bf.subAreas[k].tableName + "." + entry.getKey() + " from " + bf.subAreas[k].tableName + " where " + bf.subAreas[k].tableName + "." + TableRelationRegistry.getSubField(bf.mainArea.tableName, bf.subAreas[k].tableName) + "=" + bf.mainArea.tableName + ".id and " + bf.mainArea.tableName + ".id='" + s2McolidL + "' and " + bf.subAreas[k].tableName + ".id='" + nextIDz + "'";
                    }
                }

                // For a bill already started, only the sub statements are appended. Its main row
                // and its popup updates were written when the bill first appeared.
                if (xhhyMap.containsKey(lldh)) {
                    //单据已存在，只插入子表
                    sqltxt = sqltxt + " " + subsqltxt;
                } else {
                    // The main insert comes before the sub statements, so the link id they use
                    // refers to a row inserted earlier in the same script. xhhyMap records the
                    // bill key with its id for later rows.
                    String maininsert = sqltxt + " insert into " + bf.mainArea.tableName + "(" + temconfig + ") values(" + temvalue + ")";
                    String mainsqltxt = maininsert + " " + subsqltxt;
                    xhhyMap.put(lldh, nextid_s2);

                    //按弹出字段的依赖层次更新弹出带出的字段
                    Object o2 = null;
                    // The main area's popup items are ranked and updated as in the main-only path.
                    // The statements are chained onto mainsqltxt.
                    ArrayList orderList = new ArrayList();
                    HashMap gtMap2 = new HashMap();
                    for (int o = 0; o < bf.mainArea.items.length; o++) {
                        if (bf.mainArea.items[o].itemType.equalsIgnoreCase("120")) {
                            ColumnOrder columnOrder = new ColumnOrder();
                            columnOrder.item = bf.mainArea.items[o];
                            columnOrder.level = -1;
                            orderList.add(columnOrder);
                        }
                    }
                    int minInt1 = 1000;
                    for (int o = 0; o < bf.mainArea.items.length; o++) {
                        if ((bf.mainArea.items[o].itemType.equalsIgnoreCase("120")) && (!TextUtils.isBlank(bf.mainArea.items[o].value))) {
                            ColumnOrder entity = new ColumnOrder();
                            entity.item = bf.mainArea.items[o];
                            calculationOrder(entity, orderList, bf);
                            gtMap2.put(entity.level, entity);
                            if (entity.level < minInt1) minInt1 = entity.level;
                        }
                    }
                    for (int o = minInt1; o < (gtMap2.size() + minInt1); o++) {
                        PopupConfig o_PopupConfig = new PopupConfig();
                        o_PopupConfig.load(((ColumnOrder) gtMap2.get(Integer.valueOf(o))).item.popupSourceId);//弹出窗口规则id
                        ColumnMapping dhit = (ColumnMapping) map1.get(((ColumnOrder) gtMap2.get(o)).item.itemTitle);
                        String[] pu_col = (((ColumnOrder) gtMap2.get(o)).item.popupValueItemIds).split((","));
                        String[] pu_col_colums = (((ColumnOrder) gtMap2.get(o)).item.popupValueIndexs).split(",");
                        AreaItemPopCtrl itemCtrl = AreaItemPopCtrl.findByAreaItem(((ColumnOrder) gtMap2.get(o)).item);
                        String u_sql = mainsqltxt + " update " + bf.mainArea.tableName + " set ";
                        String flb = "";
                        for (int qwe = 0; qwe < pu_col.length; qwe++) {
                            if (((ColumnOrder) gtMap2.get(o)).item.itemName.equalsIgnoreCase(pu_col[qwe])) {
                                flb = pu_col_colums[qwe];
                            }
                        }
                        for (int yn = 0; yn < pu_col.length; yn++) {
                            u_sql += " " + pu_col[yn] + "=(select top 1 " + pu_col_colums[yn] + " from " + o_PopupConfig.tableName + " where " + o_PopupConfig.tableName + "." + flb + "='" + ExcelCellReader.getFormattedCellString(hssfsheet, m, dhit.index, "0").trim() + "' ";
                            if (itemCtrl != null) {
                                // The filter value for a main-area control rule comes from s1hmap
                                // under sourceField's plain name.
                                u_sql += " and  " + itemCtrl.filterColumn.trim() + "='" + (String) s1hmap.get(itemCtrl.sourceField.trim()) + "' ";
                                String[] hy_temp = QueryUtil.query("select top 1 " + pu_col_colums[yn] + " from " + o_PopupConfig.tableName + " where " + flb + "='" + ExcelCellReader.getFormattedCellString(hssfsheet, m, dhit.index, "0").trim() + "' and " + itemCtrl.filterColumn.trim() + "='" + (String) s1hmap.get(itemCtrl.sourceField.trim()) + "' ");
                                if (hy_temp.length == 0) {
                                    excelerrorcout++;
                                    String ERRtemp = itemCtrl.sourceField.trim();
                                    //查找带出该字段的弹出字段
                                    for (int vh = 0; vh < bf.mainArea.items.length; vh++) {
                                        if (("," + bf.mainArea.items[vh].popupValueItemIds + ",").indexOf("," + itemCtrl.sourceField.trim() + ",") >= 0) {
                                            ERRtemp = bf.mainArea.items[vh].itemName;
                                            break;
                                        }
                                    }
                                    execlerrstr += "第【" + (m + 1) + "】行【" + (String) s1hmap.get(ERRtemp + "-") + "】中不存在【" + ExcelCellReader.getFormattedCellString(hssfsheet, m, dhit.index, "0").trim() + "】的" + dhit.item.itemTitle + "信息!<br>";
                                    break;
                                }
                            }
                            u_sql += "),";
                        }
                        String temp_SJBGS = u_sql.substring(0, u_sql.length() - 1) + " ";
                        // The update is limited to the new main row. After the loop, sqltxt takes
                        // the chain with any empty update removed, using the same text as the
                        // sub-area removal.
                        mainsqltxt = temp_SJBGS + " where " + bf.mainArea.tableName + ".id='" + bf.mainArea.getItem("id").value + "'";
                    }
                    //去掉没有更新字段的update语句
                    sqltxt = mainsqltxt.replaceAll("update " + bf.mainArea.tableName + " set  where " + bf.mainArea.tableName + ".id='" + bf.mainArea.getItem("id").value + "'", "");
                }
            }
        }

        // Lookups done while building SQL can still fail. Such failures abort before anything is
        // executed, and nothing from this import has been written at that point.
        if (excelerrorcout > 0) {
            ProcessBar.Clear();
            throw new Exception("" + "\r\n" + "工作表存在如下<font color=red>" + String.valueOf(excelerrorcout) + "</font>个问题:<br/>" + "<div style='width:100%;text-align:left;font-size:14px;font-weight:bold;font-family:\"宋体\"'>" + TextUtils.toHtmlLineBreaks(execlerrstr) + "</div>");
        }
        // encsql wraps the script with trigger control and after-import SQL for the main table,
        // using the collected main ids.
        String execsql = encsql(bf, sqltxt, NigelIds, request);
        ProcessBar.setCurrentProcess("99%");
        ProcessBar.SetMessage("99%", "系统正在执行导入操作，请稍候...");
        // The whole import runs as one update call, so all rows go to the database in a single
        // batch.
        UpdateUtil.executeUpdate(execsql);
        ProcessBar.setCurrentProcess("99%");
        ProcessBar.SetMessage("99%", "系统正在刷新数据，请稍候...");
        // The keyword update covers only the main ids created by this import. The view caches are
        // then refreshed.
        AutoKeywordUpdater.updateAutoKeywordsForTable(bf.mainArea.tableName, false, NigelIds);
        ViewCacheManager.refreshAllCaches();
        ProcessBar.setCurrentProcess("100%");
        ProcessBar.SetMessage("100%", "数据导入成功!");
        ProcessBar.Clear();
    }

    /**
     * 取必须的模板中列
     *
     * @param form 单据
     * @return List
     */
    private static ArrayList getImportColumns(BillForm form) {
        // The list order is the template's column order. Callers read the group numbering item
        // from column 0.
        ArrayList impColumns = new ArrayList(); // 导入模板中的列
        // tempStr collects every main title, hidden ones included, each followed by a comma. Sub
        // titles are searched in it for clashes.
        String tempStr = "";

        // 分组字段为编号时放在最前面
        if ((form.getGroupItem() != null) && (form.getGroupItem().itemType.equalsIgnoreCase("010"))) {
            // A group item of type 010 goes first. The import then reads it from sheet column 0
            // when building the bill key.
            impColumns.add(form.getGroupItem());
        }

        for (int i = 0; i < form.mainArea.items.length; i++) {
            tempStr += form.mainArea.items[i].itemTitle + ",";
            // Hidden and read-only main items are left out of the template, since the import fills
            // them from defaults or popups.
            if (form.mainArea.items[i].isHidden.equalsIgnoreCase("1") || form.mainArea.items[i].isReadonly.equalsIgnoreCase("1")) {
                continue;
            }
            impColumns.add(form.mainArea.items[i]);
        }

        boolean pcgl, bzqgl;

        if (form.subAreas.length > 0) {
            for (int iSub = 0; iSub < form.subAreas.length; iSub++) {
                for (int i = 0; i < form.subAreas[iSub].items.length; i++) {
                    // Hidden, read-only and xt_cpfz_xgsx sub items are left out.
                    if (form.subAreas[iSub].items[i].isHidden.equalsIgnoreCase("1") || form.subAreas[iSub].items[i].isReadonly.equalsIgnoreCase("1") ||
                        form.subAreas[iSub].items[i].itemName.equalsIgnoreCase("xt_cpfz_xgsx")) {
                        continue;
                    }

                    // 与主表列名相同时加上子表名前缀
                    if (tempStr.indexOf(form.subAreas[iSub].items[i].itemTitle) > 0) {
                        // A sub title that also appears among the main titles gets the sub table's
                        // display name as a prefix. The rename is made on the item itself, so
                        // later lookups by itemTitle see the prefixed title, matching the header
                        // text.
                        form.subAreas[iSub].items[i].itemTitle = TableMetaHelper.getTableInfo(form.subAreas[iSub].tableName).displayName + form.subAreas[iSub].items[i].itemTitle;
                        impColumns.add(form.subAreas[iSub].items[i]);
                    } else {
                        impColumns.add(form.subAreas[iSub].items[i]);
                    }
                }
                // 批次管理
                pcgl = false;
                // 保质期管理（生产日期，失效日期）
                bzqgl = false;

                // The extra batch and shelf-life columns are added only when preference is_pc is 1
                // and the sub table's cpfzhsFlag is 1.
                String valColumnXgsx = PreferenceUtil.getPreferenceValue("is_pc");

                if (TableMetaHelper.getTableInfo(form.subAreas[iSub].tableName).cpfzhsFlag.equalsIgnoreCase("1") &&
                    valColumnXgsx.equalsIgnoreCase("1")) {
                    // Batch management needs at least one enabled jc_chda row flagged
                    // xt_cpfz_sfpcgl. A count of 0 or an empty result adds nothing.
                    String[] jc_chda = QueryUtil.query("select count(*) from jc_chda where enabled='1' and xt_cpfz_sfpcgl='1'");
                    if (jc_chda[0] != null && !jc_chda[0].equalsIgnoreCase("0") && jc_chda[0].length() != 0) {
                        pcgl = true;
                    }

                    // Shelf-life management needs at least one enabled jc_chda row flagged
                    // xt_cpfz_sfbzqgl. It then adds both the production-date and expiry-date
                    // columns.
                    String[] jc_chda1 = QueryUtil.query("select count(*) from jc_chda where enabled='1' and xt_cpfz_sfbzqgl='1'");
                    if (jc_chda1[0] != null && !jc_chda1[0].equalsIgnoreCase("0") && jc_chda1[0].length() != 0) {
                        bzqgl = true;
                    }
                }

                if (pcgl) {
                    // xt_cpfz_pc is added even when it is hidden or read-only, since it comes from
                    // getItem rather than from the filtered loop.
                    impColumns.add(form.subAreas[iSub].getItem("xt_cpfz_pc"));
                }

                if (bzqgl) {
                    impColumns.add(form.subAreas[iSub].getItem("xt_cpfz_scrq"));
                    impColumns.add(form.subAreas[iSub].getItem("xt_cpfz_sxrq"));
                }

            }
        }
        // writeTemplate and importExcel both call this list builder, so template headers and
        // required titles stay in step.
        return impColumns;
    }

    /**
     * 导出的模板文件
     *
     * @param form     单据
     * @param response HttpServletResponse
     */
    @SneakyThrows
    public static void writeTemplate(BillForm form, HttpServletResponse response) {
        /* 创建Excel写入流对象 */
        WritableWorkbook wwb = Workbook.createWorkbook(response.getOutputStream());
        // The workbook writes straight to the response stream. The finally block closes it whether
        // writing succeeds or fails.
        try {
            /* 生成表头 */
            WritableFont wf_head = new WritableFont(WritableFont.createFont("宋体"), 10,
                                                    WritableFont.BOLD);
            // Ordinary titles are bold, centred and unwrapped.
            WritableCellFormat wcf_head = new WritableCellFormat(wf_head);
            wcf_head.setWrap(false);
            wcf_head.setAlignment(Alignment.CENTRE);

            /* 必填列标题 */
            WritableFont wfRe = new WritableFont(WritableFont.createFont("宋体"), 10, WritableFont.BOLD,
                                                 false, UnderlineStyle.NO_UNDERLINE, Colour.RED);
            // Titles of required items use the same font in red.
            WritableCellFormat wcfRe = new WritableCellFormat(wfRe);
            wcfRe.setWrap(false);
            wcfRe.setAlignment(Alignment.CENTRE);

            /* 生成一个页 */
            WritableSheet ws = wwb.createSheet(TableMetaHelper.getTableInfo(form.mainArea.tableName).displayName, 0); // 页名称

            /* 创建内容显示格式 */
            WritableFont wf_content = new WritableFont(WritableFont.createFont("宋体"), 10,
                                                       WritableFont.NO_BOLD);
            WritableCellFormat wcf_content = new WritableCellFormat(wf_content);
            wcf_content.setWrap(false);

            // j is the next header column. Titles fill row 0 from column 0 with no gaps, which the
            // import's header reading relies on.
            int j = 0;
            Label label = null;

            // Only row 0 is written, with one title per required item in getImportColumns order.
            ArrayList excelcolumns = getImportColumns(form);

            // 写入HEAD标题
            for (int i = 0; i < excelcolumns.size(); i++) {
                // Red marks the items whose isRequired is 1, the same items the import checks for
                // blank cells.
                if (((BillAreaItem) excelcolumns.get(i)).isRequired.equalsIgnoreCase("1")) {
                    label = new Label(j, 0, ((BillAreaItem) excelcolumns.get(i)).itemTitle, wcfRe);
                } else {
                    label = new Label(j, 0, ((BillAreaItem) excelcolumns.get(i)).itemTitle, wcf_head);
                }
                ws.addCell(label);
                j++;
            }

            /* 写入Exel工作表 */
            wwb.write();

        } catch (Exception e) {
            // The stack trace is printed only in debug mode. The exception is always rethrown,
            // after the finally block closes the workbook.
            if (Api.getDebugStatus())
                e.printStackTrace();
            throw e;
        } finally {
            /* 关闭Excel */
            wwb.close();
        }
    }

    /**
     * 个性化入库
     *
     * @param form    单据
     * @param sql     导入的sql
     * @param ids     导入的主表id
     * @param request request
     * @return 最终执行的sql
     */
    private static String encsql(BillForm form, String sql, String ids, HttpServletRequest request) {
        // The import script is wrapped in three optional layers driven by the xt_import_preference
        // row for the main table: disabling table triggers, after-import SQL, and TriggerCache
        // statements for each new id.
        String DTrigger = "";
        String table = form.mainArea.tableName; // 取到主表名
        ThreeFieldHolder PrefTuple = null;
        String[] data_PrefTuple;
        // The query returns the preference row's columns in select order. Positions 3, 4 and 5
        // hold is_lfbase_trigger, is_db_trigger and after_sql.
        String tupleSql = "select id,table_name,group_pk,is_lfbase_trigger,is_db_trigger,after_sql From xt_import_preference where table_name ='" +
                          table + "'";
        // Without a preference row, PrefTuple stays null. Table triggers are then left alone, no
        // after-import SQL runs, and system triggers run for every id.
        if ((data_PrefTuple = QueryUtil.query(tupleSql)) != null && data_PrefTuple.length > 0) {
            PrefTuple = new ThreeFieldHolder();
            PrefTuple.first = data_PrefTuple[3];
            PrefTuple.second = data_PrefTuple[4];
            PrefTuple.third = data_PrefTuple[5];
        }
        ThreeFieldHolder tMap = PrefTuple;
        //关闭数据库触发器
        String[] DBTrigger;
        // When a preference row exists and is_db_trigger is not 1, each trigger from sysobjects
        // (xtype TR with the main table as parent) gets an alter table ... disable trigger
        // statement before the import.
        if (PrefTuple != null && !tMap.second.equalsIgnoreCase("1") && (DBTrigger = QueryUtil.query("select name from sysobjects where xtype= 'TR ' and parent_obj=object_id('" +
                form.mainArea.tableName + "')")).length > 0) {
            for (int i = 0; i < DBTrigger.length; i++) {
                DTrigger += "alter table " + form.mainArea.tableName + " disable trigger " + DBTrigger[i];
            }
        }
        // The disable statements come first, so the inserts and updates run without those
        // triggers.
        String nInputSql = DTrigger + " " + sql;
        //导入后执行的sql
        if (tMap != null && !TextUtils.isBlank(tMap.third)) {
            // after_sql may use the placeholders <cuid>, <cuname>, <cudate> and <ids>. They are
            // replaced by the user's id, the user's name, today's date and the id list.
            String sqlTrigger = tMap.third;
            String idList = ids;
            if (!TextUtils.isBlank(sqlTrigger)) {
                LoginUser user = new LoginUser();
                user.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
                String sqlTriggerBack = sqlTrigger.replaceAll("<cuid>", user.userId);
                sqlTriggerBack = sqlTriggerBack.replaceAll("<cuname>", user.name);
                sqlTriggerBack = sqlTriggerBack.replaceAll("<cudate>", TextUtils.today());
                // NigelIds ends with a comma. Dropping it turns 'a','b', into 'a','b', ready for
                // use inside an in (...) list.
                if (idList.endsWith(",")) {
                    idList = idList.substring(0, idList.length() - 1);
                }
                if (TextUtils.isBlank(idList)) {
                    // With no ids, <ids> becomes two single quotes, a quoted empty string, so the
                    // SQL still parses.
                    idList = "''";
                }
                sqlTrigger = sqlTriggerBack.replaceAll("<ids>", idList);
            }
            nInputSql += " " + sqlTrigger;
        }
        //系统触发器
        if (tMap == null || tMap != null && tMap.first.equalsIgnoreCase("1")) {
            // System triggers run when no preference row exists or is_lfbase_trigger is 1. Quotes
            // are stripped and the list is split on commas. Example: 'a','b', gives a and b, since
            // split drops the trailing empty part.
            String[] ErrorTriggers = ids.replaceAll("'", "").split(",");
            for (int i = 0; i < ErrorTriggers.length; i++) {
                String[] triggerStrArray = TriggerCache.resolveTriggers(form.mainArea.tableName, "0",
                        ErrorTriggers[i], form, request);
                // Only the first element of each trigger result is used, as in importExcel.
                nInputSql += " " + triggerStrArray[0];
            }
        }
        //开启数据库触发器
        String[] EnDBTrigger;
        // Triggers disabled above are enabled again at the end of the script, under the same
        // condition.
        if (tMap != null && !tMap.second.equalsIgnoreCase("1") && (EnDBTrigger = QueryUtil.query("select name from sysobjects where xtype= 'TR ' and parent_obj=object_id('" +
                form.mainArea.tableName + "')")).length > 0) {
            for (int i = 0; i < EnDBTrigger.length; i++) {
                nInputSql += "alter table " + form.mainArea.tableName + " enable trigger " + EnDBTrigger[i];
            }
        }
        // The returned text is the full script that importExcel executes in one call.
        return nInputSql;
    }

    /**
     * 计算弹出字段的依赖层次
     *
     * @param columnOrder 当前对象
     * @param orderList   所有弹出字段
     * @param bf          当前单据对象
     * @return 层次，0 表示不依赖其他弹出字段
     */
    private static int calculationOrder(ColumnOrder columnOrder, ArrayList orderList,
                                        BillForm bf) {
        // level works as a cache. -1 means not yet computed, and any other value is returned as
        // is, so an item shared through orderList is ranked only once.
        if (columnOrder.level != -1) {
            return columnOrder.level;
        } else {
            // A popup item without a control rule depends on nothing and gets level 0.
            if (AreaItemPopCtrl.findByAreaItem(columnOrder.item) == null) {
                columnOrder.level = 0;
                return columnOrder.level;
            } else {
                int maxLevel = 0;
                AreaItemPopCtrl itemCtrl = null;
                if ((itemCtrl = AreaItemPopCtrl.findByAreaItem(columnOrder.item))
                    != null) {
                    for (int idx = 0; idx < orderList.size(); idx++) {
                        // The list is wrapped in commas, so a match at position 0 needs
                        // filterColumn to begin at that leading comma.
                        if (("," + ((ColumnOrder) orderList.get(idx)).item.popupValueItemIds + ",").indexOf(itemCtrl.filterColumn) == 0) {
                            columnOrder.level = 0;
                            return columnOrder.level;
                        }
                    }
                    for (int idx = 0; idx < orderList.size(); idx++) {
                        int tmpLevel;
                        // The level is one more than the highest level among popup items whose
                        // itemName equals filterColumn. Example: A has no rule and gets 0. B
                        // filtered by A gets 1. C filtered by B gets 2.
                        if (((ColumnOrder) orderList.get(idx)).item.itemName.equalsIgnoreCase(itemCtrl.filterColumn.trim())
                                && (tmpLevel = calculationOrder((ColumnOrder) orderList.get(idx), orderList, bf)) > maxLevel) {
                            maxLevel = tmpLevel;
                        }
                    }
                }
                // When no popup item matches filterColumn, maxLevel stays 0 and the item gets
                // level 1.
                columnOrder.level = maxLevel + 1;
                return columnOrder.level;
            }
        }
    }
}
