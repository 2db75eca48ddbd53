/*
 * Generates test rows for bill tables by building SQL insert statements from a bill form's field
 * layout and running them in batches. generateForTables splits a comma-separated list of table
 * names and calls generateInserts for each name. generateInserts finds a bill whose main area uses
 * the table, then builds one main-row insert per round. Each round also adds two child-row inserts
 * per sub area through buildInsertSql, with every child row keyed to the new main row's primary
 * key. Random values passed to TableMetaHelper.getDefaultValue come from fixed seeds, so repeated
 * runs give the same non-key values, while keys come from TextUtils.nextSequenceId.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.common.BillForm;
import com.lf.lfbase.common.FunctionAccessCache;
import com.lf.lfbase.common.SubBillArea;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class BillInsertGenerator {

    public static void generateForTables(String tableList, int count) {
        String[] tableNames = TextUtils.splitTrimmed(tableList, ",");
        // A null or empty split result means no tables are processed, and no exception is raised.
        if (tableNames != null && tableNames.length > 0) {
            for (int i = 0; i < tableNames.length; i++) {
                generateInserts(tableNames[i], count);
            }
        }
    }

    public static void generateInserts(String tableName, int count) {
        // Only bills whose id contains "add" are matched, and the table name is joined against
        // xt_bill_area.table_name.
        String sql = "  select a.id from  xt_bills a,xt_bill_area b" +
                " where a.id = b.bill_id " +
                " and a.id like '%add%' and b.table_name = '" + escapeSql(tableName) + "'";

        String[] billIds = QueryUtil.query(sql);
        if (billIds == null || billIds.length <= 0) {
            // The throw keyword lets the compiler treat this as the end of the method, while
            // sneakyThrow throws the checked exception itself.
            throw sneakyThrow(new Exception("没有找到表：" + tableName));
        }
        // When several bills match, only the first returned id is used.
        String billId = billIds[0];
        BillForm billForm = FunctionAccessCache.getPage(billId);
        List statementList = new ArrayList();
        String columns = null;
        String columnValues = null;
        String mainSql = null;
        String subSql = null;
        // A fixed seed gives every call the same random sequence, so the non-key column values
        // repeat from one run to the next.
        Random random = new Random(1000L);
        for (int round = 0; round < count; round++) {
            // The list is cleared each round, so each batch holds exactly one main insert plus its
            // child inserts.
            statementList.clear();
            columns = "";
            columnValues = "";
            for (int i = 0; i < billForm.mainArea.items.length; i++) {
                if (!TextUtils.isBlank(billForm.mainArea.items[i].tableColName)) {
                    // The primary key column is skipped here and appended last at the next step,
                    // so its value can come from the sequence generator instead of a random
                    // default.
                    if (!billForm.mainArea.items[i].tableColName.trim().equalsIgnoreCase(billForm.mainArea.pkColumnName.trim())) {
                        columns = columns + billForm.mainArea.items[i].tableColName + ",";
                        int rand = random.nextInt();
                        if (rand < 0) rand = -rand;
                        String defaultValue = TableMetaHelper.getDefaultValue(tableName,
                                billForm.mainArea.items[i].tableColName, rand);
                        String formattedValue = billForm.mainArea.items[i].formatSqlValueNullable(defaultValue);
                        // Each formatted value is appended exactly as formatSqlValueNullable
                        // returns it.
                        columnValues = columnValues + formattedValue;
                    }
                }
            }

            columns = columns + billForm.mainArea.pkColumnName + ",";
            columns = columns.trim();
            if (columns.endsWith(",")) {
                columns = columns.substring(0, columns.length() - 1);
            }

            String mainPkValue = TextUtils.nextSequenceId();
            // The key value goes last, in the same position as the key column appended above. The
            // trailing comma is then trimmed from both lists.
            columnValues = columnValues + "'" + mainPkValue + "',";
            columnValues = columnValues.trim();
            if (columnValues.endsWith(",")) {
                columnValues = columnValues.substring(0, columnValues.length() - 1);
            }

            mainSql = "insert into " + billForm.mainArea.tableName +
                    " (" + columns + ")   values (" + columnValues + ")";

            statementList.add(mainSql);

            for (int i = 0; i < billForm.subAreas.length; i++) {
                for (int j = 0; j < 2; j++) {
                    int len = random.nextInt();
                    if (len < 0) len = -len;
                    // The result picks how many leading values buildInsertSql discards. For
                    // example, nextInt gives 1234567, so len is 7 and seven values are skipped.
                    len %= 10;
                    subSql = buildInsertSql(billForm.subAreas[i], mainPkValue, len);
                    statementList.add(subSql);
                }
            }

            String[] batchSql = new String[statementList.size()];
            statementList.toArray(batchSql);
            UpdateUtil.executeBatch(batchSql);
        }
    }

    /**
     * Builds one child-row insert for a sub area. Primary and foreign key columns are excluded
     * from the random fill, then both are appended with their own values.
     */
    private static String buildInsertSql(SubBillArea area, String mainPkValue, int skipCount) {
        String columnValues = "";
        String columns = "";
        String pkValue = TextUtils.nextSequenceId();
        String foreignKey = area.fkColumnName;
        // Each call starts a new generator at seed 2000. Skipping skipCount values means child
        // rows with different skip counts get different column values.
        Random random = new Random(2000L);

        for (int i = 0; i < skipCount; i++) {
            random.nextInt();
        }

        for (int i = 0; i < area.items.length; i++) {
            if (!area.items[i].tableColName.trim().equalsIgnoreCase(area.pkColumnName) &&
                    !area.items[i].tableColName.trim().equalsIgnoreCase(area.fkColumnName) &&
                    !TextUtils.isBlank(area.items[i].tableColName)) {
                int rand = random.nextInt();
                if (rand < 0) rand = -rand;
                String defaultValue = TableMetaHelper.getDefaultValue(area.tableName,
                        area.items[i].tableColName, rand);
                String formattedValue = area.items[i].formatSqlValueNullable(defaultValue);
                columnValues = columnValues + formattedValue;
                columns = columns + area.items[i].tableColName + ",";
            }
        }

        // The foreign key column comes before the primary key column, matching the value order:
        // the main row's key, then a fresh sequence id.
        columns = columns + foreignKey;
        columnValues = columnValues + "'" + mainPkValue + "',";
        columns = columns + "," + area.pkColumnName;
        columnValues = columnValues + "'" + pkValue + "'";
        String sql = "insert into " + area.tableName +
                " (" + columns + ")   values (" + columnValues + ")";
        return sql;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
