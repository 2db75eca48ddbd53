/*
 * countJS and countXZ require the nd and yf parameters, then call stored procedure qd_jstc_prc or
 * qd_xztc with them via ProcedureUtil.execute2. Any failure, LFException included, is rethrown
 * unchanged, undeclared.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.db.ProcedureUtil;
import com.lf.lfbase.util.TextUtils;

import javax.servlet.http.HttpServletRequest;

public class QDService {
    public static void countJS(HttpServletRequest request) {
        try {
            String nd = request.getParameter("nd");
            String yf = request.getParameter("yf");
            // A null or empty value for either parameter stops here, before any procedure call.
            if (nd == null || yf == null || nd.length() == 0 || yf.length() == 0)
                throw new LFException("必须指定年度和月份。");
            String proc = "{call qd_jstc_prc '" + TextUtils.escapeSingleQuote(nd) + "','"
                    + TextUtils.escapeSingleQuote(yf) + "'}";
            ProcedureUtil.execute2(proc);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static void countXZ(HttpServletRequest request) {
        try {
            String nd = request.getParameter("nd");
            String yf = request.getParameter("yf");
            if (nd == null || yf == null || nd.length() == 0 || yf.length() == 0)
                throw new LFException("必须指定年度和月份。");
            String proc = "{call qd_xztc '" + TextUtils.escapeSingleQuote(nd) + "','"
                    + TextUtils.escapeSingleQuote(yf) + "'}";
            ProcedureUtil.execute2(proc);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException and the cast is erased, so the original Throwable
        // passes through. The method never returns.
        throw (T) thrown;
    }
}
