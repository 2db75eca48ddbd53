/*
 * Caches warning level rows from xt_warn_level_define by trimmed code, each held as a ChartServlet
 * built from the six selected columns. getLevel loads on every call unless AppConfig.statusFlag is
 * "1", then only when the map is empty, and returns level.copy() rather than the cached object.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;

public final class WarnLevelCache {
	// 预警级别 code - level
	private static CaseInsensitiveMap levelCache = new CaseInsensitiveMap();

	public static void clearCache() {
		WarnLevelCache.levelCache.clear();
	}

	private static void loadLevels() {
		String sql = "select code,name,image,backgroud_color,word_color,link_color"
				+ " from xt_warn_level_define ";
		String[] rows = QueryUtil.query(sql);
		// Six values per level, so row i spans indexes i*6 through i*6+5.
		for (int i = 0; i < rows.length / 6; i++) {
			String code = rows[i * 6];
			ChartServlet level = new ChartServlet(rows[i * 6],
					rows[i * 6 + 1], rows[i * 6 + 2], rows[i * 6 + 3],
					rows[i * 6 + 4], rows[i * 6 + 5]);
			WarnLevelCache.levelCache.put(code.trim(), level);
		}
	}

	public synchronized static ChartServlet getLevel(String code) {
		if(!AppConfig.statusFlag.equalsIgnoreCase("1")){
			loadLevels();
		}else{
			if (levelCache.isEmpty()) {
				loadLevels();
			}
		}
		
		ChartServlet level = (ChartServlet) WarnLevelCache.levelCache.get(code);
		return level.copy();
	}

}
