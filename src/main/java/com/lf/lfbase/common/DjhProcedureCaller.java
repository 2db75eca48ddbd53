/*
 * Calls the stored procedure getComplexDJH with four string inputs and returns the string it
 * writes to its fifth, output parameter. The connection comes from ConnectionRetrier. The
 * statement and connection are closed in the finally block on both success and failure. Any
 * exception is rethrown, and SneakyThrows lets checked ones escape without a throws clause.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.ConnectionRetrier;
import com.lf.lfbase.util.TextUtils;

import java.sql.CallableStatement;
import java.sql.Connection;

import lombok.SneakyThrows;

public final class DjhProcedureCaller {
    @SneakyThrows
    public static String queryComplexDjh(String chineseName, String dateValue, String refValue, String flag) {
        String rk2 = null;
        String sql = "{call getComplexDJH (?,?,?,?,?)}";
        Connection conn1 = null;
        CallableStatement proc1 = null;
        // Blank ref and flag values are sent as empty strings, so parameters 3 and 4 are never
        // null; chineseName and dateValue are passed on as given.
        if (TextUtils.isBlank(refValue))
            refValue = "";
        if (TextUtils.isBlank(flag))
            flag = "";
        try {
            conn1 = ConnectionRetrier.getConnectionWithRetry();
            proc1 = conn1.prepareCall(sql);
            proc1.setString(1, chineseName);
            proc1.setString(2, dateValue);
            proc1.setString(3, refValue);
            proc1.setString(4, flag);
            // 12 is the JDBC type code for VARCHAR, which is why the result is read back with
            // getString.
            proc1.registerOutParameter(5, 12);
            proc1.execute();
            rk2 = proc1.getString(5);
        } catch (Exception ex) {
            throw ex;
        } finally {
            // The statement is closed before the connection it was prepared on.
            if (proc1 != null)
                proc1.close();
            if (conn1 != null)
                conn1.close();
        }
        return rk2;
    }
}
