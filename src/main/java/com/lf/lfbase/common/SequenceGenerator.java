/*
 * Hands out per-table serial numbers stored in xt_sequence: an existing row's lsh is returned and
 * then incremented. synchronized serialises calls only within this JVM.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

final public class SequenceGenerator {
	private static int initialSequence = 100;
	public synchronized static String nextSequence(String pTableName) {
		String[] tResultRow = null;
		String tSql = null;
		int lsh;
		String tTableName = pTableName == null ? null : pTableName.replace("'", "''");
		tSql = "select lsh from xt_sequence where tablename = '" + tTableName + "'";
		tResultRow = QueryUtil.query(tSql);
		if (tResultRow != null && tResultRow.length != 0) {
			lsh = TextUtils.parseIntSafe(tResultRow[0]);
			tSql = " update xt_sequence set lsh = lsh+1 where  tablename = '" + tTableName + "'";
			UpdateUtil.executeUpdate(tSql);
		} else {
			// A missing row is created holding initialSequence, and one less is returned: the
			// first call gives "99", the next "100".
			lsh = initialSequence - 1;
			tSql = "insert xt_sequence (tablename,shortname,lsh)values ('" + tTableName + "','',"
					+ Integer.toString(initialSequence) + ")";
			UpdateUtil.executeUpdate(tSql);
		}
		return Integer.toString(lsh);
	}
}
