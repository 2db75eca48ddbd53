/*
 * Loads, orders, saves and renders a list's filter schemes. The query result is one flat string
 * array that fromRows cuts into objects. loadSchemes applies each user's display overrides and
 * sorts with compareTo. The two build methods turn the sorted page.schemes into a
 * common-statistics dropdown and a bar of hot-search links, split by displayPlace.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 列表的筛选方案（收藏、热点搜索、自定义报表），xt_list_filter_scheme
 */
public final class ListFilterScheme implements Comparable
{
	/**
	 * This column order fixes the 15-value stride and the indexes in fromRows and the value order
	 * in save, so all three change together.
	 */
	private static final String COLUMNS = "id,list_id,template_id,title,display_place,row_index,is_sys_default,type,yh_id," +
			"default_select_items,default_value,default_order_item,is_dynamic_group,report_title,category";

	public String schemeId;
	public String listId = "";
	public String templateId;
	public String title;
	public String displayPlace;										// 0 热点搜索，1 常用统计
	public int rowIndex;
	public String isSysDefault;
	public String type;												// 1 系统，2 预警，3 用户收藏
	public String yhId;
	public String defaultSelectItems;
	public String defaultValue;
	public String defaultOrderItem;
	public String isDynamicGroup;
	public String reportTitle;
	public String category;
	/**
	 * Only loadSchemes changes this, from the user's face settings; "1" hides the scheme in both
	 * rendered lists.
	 */
	public String hidden = "0";

	public ListFilterScheme(String schemeId, String templateId, String title, String displayPlace, String rowIndex,
													String isSysDefault, String type, String yhId, String defaultSelectItems, String defaultValue,
													String defaultOrderItem, String isDynamicGroup, String reportTitle, String category)
	{
		this.schemeId = schemeId;
		this.templateId = templateId;
		this.title = title;
		this.displayPlace = displayPlace;
		this.rowIndex = TextUtils.parseIntSafe(rowIndex);
		this.isSysDefault = isSysDefault;
		this.type = type;
		this.yhId = yhId;
		this.defaultSelectItems = defaultSelectItems;
		this.defaultValue = defaultValue;
		this.defaultOrderItem = defaultOrderItem;
		this.isDynamicGroup = isDynamicGroup;
		this.reportTitle = reportTitle;
		this.category = category;
	}

	private static ArrayList fromRows(String[] rs)
	{
		ArrayList schemes = new ArrayList();
		// Reads 15 values per row in COLUMNS order; the bound i + 14 < length skips an incomplete
		// tail, so 30 values give two schemes and 29 give one, and a null result gives an empty
		// list.
		for (int i = 0; rs != null && i + 14 < rs.length; i += 15)
		{
			ListFilterScheme s = new ListFilterScheme(rs[i], rs[i + 2], rs[i + 3], rs[i + 4], rs[i + 5], rs[i + 6], rs[i + 7],
					rs[i + 8], rs[i + 9], rs[i + 10], rs[i + 11], rs[i + 12], rs[i + 13], rs[i + 14]);
			// listId sits at index 1 but is not a constructor argument, so it is set here.
			s.listId = rs[i + 1];
			schemes.add(s);
		}
		return schemes;
	}

	/**
	 * 用户可用的方案：系统方案、共享方案和自己的方案，按用户的显示设置排列
	 */
	public static ArrayList loadSchemes(String userId, String listId)
	{
		ArrayList schemes = fromRows(QueryUtil.query("select " + COLUMNS + " from xt_list_filter_scheme" +
				" where ( type = '1' or is_share = '1' or yh_id = '" + userId + "' ) and list_id = '" + listId + "' order by row_index"));
		// Face overrides replace place, hidden flag and row index; schemes without a face keep
		// their table values, and faces whose scheme was not loaded are ignored.
		ArrayList faces = FilterSchemeEntry.loadUserFaces(userId, listId);
		for (int i = 0; i < faces.size(); i++)
		{
			FilterSchemeEntry face = (FilterSchemeEntry) faces.get(i);
			ListFilterScheme s = findInList(schemes, face.schemeId);
			if (s != null)
			{
				s.displayPlace = face.displayPlace;
				s.hidden = face.isHidden;
				s.rowIndex = face.rowIndex;
			}
		}
		// Sorting comes after the overrides, so the user's own places and row order decide the
		// result.
		Collections.sort(schemes);
		return schemes;
	}

	public static ListFilterScheme findInList(ArrayList schemes, String schemeId)
	{
		for (int i = 0; schemes != null && i < schemes.size(); i++)
		{
			// Ids match ignoring case; the first match wins and no match returns null.
			if (((ListFilterScheme) schemes.get(i)).schemeId.equalsIgnoreCase(schemeId))
			{
				return (ListFilterScheme) schemes.get(i);
			}
		}
		return null;
	}

	public static ListFilterScheme findById(String schemeId)
	{
		ArrayList schemes = fromRows(QueryUtil.query("select " + COLUMNS + " from xt_list_filter_scheme where id = '" + schemeId + "'"));
		return schemes.size() > 0 ? (ListFilterScheme) schemes.get(0) : null;
	}

	/**
	 * 保存方案，没有编号时生成新编号
	 */
	public void save(String listId, String isShare)
	{
		this.listId = listId;
		// A generated id is stored on the object, so the caller can read it after save.
		if (TextUtils.isBlank(schemeId))
		{
			schemeId = TextUtils.nextSequenceId();
		}
		// The delete and insert run in one batch and act as an upsert by id; title, defaultValue
		// and reportTitle go through escapeSingleQuote, and isShare is written to the table but
		// not kept on the object.
		UpdateUtil.executeUpdate("delete xt_list_filter_scheme where id = '" + schemeId + "' \r\n" +
				"insert into xt_list_filter_scheme (" + COLUMNS + ",is_share) values ('" + schemeId + "','" + listId + "','" +
				templateId + "','" + TextUtils.escapeSingleQuote(title) + "','" + displayPlace + "','" + rowIndex + "','" +
				isSysDefault + "','" + type + "','" + yhId + "','" + defaultSelectItems + "','" +
				TextUtils.escapeSingleQuote(defaultValue) + "','" + defaultOrderItem + "','" + isDynamicGroup + "','" +
				TextUtils.escapeSingleQuote(reportTitle) + "','" + category + "','" + isShare + "')");
	}

	/**
	 * 常用统计方案的下拉框，末项为方案维护
	 */
	public static String buildSchemeLinks(ListPageBuilder page)
	{
		// Each option value is a full list URL, and changing the selection navigates to it; the
		// first option has no value.
		String html = "<select name='list_favorite_scj' class='x_list_search_favorite_select' onchange=\"javascript:location.href=this.options[selectedIndex].value\">";
		html = html + "<option>-- 常用统计 --</option>";
		for (int i = 0; i < page.schemes.size(); i++)
		{
			ListFilterScheme s = (ListFilterScheme) page.schemes.get(i);
			if (!s.displayPlace.equalsIgnoreCase("0") && !s.hidden.equalsIgnoreCase("1"))
			{
				html = html + "<option value=\"" + page.buildListUrl() + "&schemeid=" + s.schemeId + "\">" + s.title + "</option>";
			}
		}
		// The maintenance entry is added last, and only for advanced permission.
		if (ModulePermission.isAdvanced())
		{
			html = html + "<option value=\"" + page.buildFilterCollectionUrl() + "\">-- 常用统计维护 --</option>";
		}
		return html + "</select>";
	}

	/**
	 * 热点搜索链接，hotUrl 为默认方案的地址
	 */
	public static String buildHotSchemes(ListPageBuilder page, String hotUrl)
	{
		String html = "<div class='x_list_hot_link_div'><a href=\"" + hotUrl + "\" class='x_list_hot_link'>全部</a>";
		for (int i = 0; i < page.schemes.size(); i++)
		{
			ListFilterScheme s = (ListFilterScheme) page.schemes.get(i);
			// A hot link needs place "0", must not be hidden and must not be the system default;
			// the link to hotUrl always comes first.
			if (s.displayPlace.equalsIgnoreCase("0") && !s.hidden.equalsIgnoreCase("1") && !s.isSysDefault.equalsIgnoreCase("1"))
			{
				html = html + "&nbsp;|&nbsp;<a href=\"" + page.buildListUrl() + "&schemeid=" + s.schemeId + "\" class='x_list_hot_link'>" + s.title + "</a>";
			}
		}
		return html + "</div>";
	}

	public final int compareTo(Object o)
	{
		ListFilterScheme another = (ListFilterScheme) o;
		// Orders by displayPlace as text, then by rowIndex ascending: place "0" row 5 sorts before
		// place "1" row 1, and within one place row 2 precedes row 7.
		if (this.displayPlace.equalsIgnoreCase(another.displayPlace))
		{
			return this.rowIndex - another.rowIndex;
		}
		return this.displayPlace.compareTo(another.displayPlace);
	}
}
