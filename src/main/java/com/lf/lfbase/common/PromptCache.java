/*
 * Caches enabled rows of xt_bill_area_item_prompt as AreaItemPrompt objects keyed by where each
 * prompt appears. getPrompt reloads the rows on every call unless AppConfig.statusFlag is "1", and
 * then loads only while the cache is empty.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

public final class PromptCache {
	private static FormCache cache = new FormCache();

	public static void clear() {
		cache.clear();
	}

	public static void loadPrompts() {
		String bill_area_prompt_id = "";
		String sql = "select id,table_name,button_modul_id,area_id,item_name,type,prompt,enabled from xt_bill_area_item_prompt where enabled='1'";
		String[] fields = new String[8];
		String[] recode = QueryUtil.query(sql);
		if( recode.length == 0 )
			cache.put("nodata", null);
		
		for (int i = 0; i < recode.length / 8; i++) {
			for (int j = 0; j < 8; j++) {
				fields[j] = recode[i * 8 + j];
			}
			// 使用key值检索字注释
			if (recode[i * 8 + 5].equalsIgnoreCase("bill"))
				bill_area_prompt_id = recode[i * 8 + 3] + recode[i * 8 + 4];
			else if (recode[i * 8 + 5].equalsIgnoreCase("button"))
				bill_area_prompt_id = recode[i * 8 + 2];
			// Line-break pairs are stripped and blank keys skipped; stored keys are trimmed, but
			// getPrompt does not trim its argument.
			bill_area_prompt_id = bill_area_prompt_id.replaceAll("\r\n", "");   //多余的换行符
			AreaItemPrompt prompt = new AreaItemPrompt();
			if (fields.length >= 8)
				prompt.prompt = fields[6];
			if (!TextUtils.isBlank(bill_area_prompt_id))
				cache.put(bill_area_prompt_id.trim(), prompt);
		}
	}

	public static synchronized AreaItemPrompt getPrompt(String table_name) {
		if (!AppConfig.statusFlag.equalsIgnoreCase("1")) {
			loadPrompts();
		} else if (cache.isEmpty()) {
			loadPrompts();
		}
		AreaItemPrompt item = (AreaItemPrompt) cache.get(table_name);
		return item;
	}

}
