/*
 * Looks up display titles for column ids from xt_sys_name_reg and caches them in one static
 * case-insensitive map. getTitle reloads the whole table on every call unless AppConfig.statusFlag
 * is "1". In that case it loads only while the cache is empty. clearCache forces the next load.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;

/**
 * 系统列名注册 -- 用于显示列标题。
 */

public final class SysNameRegistry
{
	
	private static CaseInsensitiveMap titleCache = new CaseInsensitiveMap();
	
	public static void clearCache()
	{
		titleCache.clear();
	}
	private static void loadTitles()
	{
		String sql = " select id,name_title from xt_sys_name_reg ";
		String [] tmpArrs = QueryUtil.query(sql);
		// The rows arrive as flat id/title pairs. A later row with the same id replaces the
		// earlier entry.
		for (int i=0; i<tmpArrs.length/2; i++)
		{
			ExcelCellReader entry = new ExcelCellReader(tmpArrs[i<<1],tmpArrs[(i<<1)+1]);
			titleCache.put(tmpArrs[i<<1],entry);
		}
	}
	//根据显示标题id,获取显示标题。
	public static synchronized String getTitle(String itemId)
	{
		if (!AppConfig.statusFlag.equalsIgnoreCase("1") )
			loadTitles();
		else if (titleCache.isEmpty())
			loadTitles();
		
		ExcelCellReader entry = (ExcelCellReader)titleCache.get(itemId);
		if (entry != null)
		    return entry.text;
		else return "" ;
	}
}
