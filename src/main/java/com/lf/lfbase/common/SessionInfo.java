/*
 * Holds the session's user, department, company, record limit and debug flag in static fields
 * shared process-wide. toArray packs five of them in a fixed order, with maxRecords as text.
 */
package com.lf.lfbase.common;

final public class SessionInfo {
	public static int maxRecords = 7;
	public static String userName = "";
	public static String userCode = "";
	public static String deptCode = "";
	public static String companyName = "";
	public static boolean debugMode = false;
	public static String[] toArray() {
		String[] tResultArray = null;
		tResultArray = new String[5];
		tResultArray[0] = userName;
		tResultArray[1] = userCode;
		tResultArray[2] = deptCode;
		tResultArray[3] = String.valueOf(maxRecords);
		tResultArray[4] = companyName;
		return tResultArray;
	}
}
