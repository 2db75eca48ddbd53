/*
 * A saved favorite for a count screen, loaded per user from xt_count_favorite. loadFavorites reads
 * the rows visible to a user and applies that user's FavoriteFace overrides for hidden flag,
 * display place and order. It then sorts them by display place and row index. buildFavoriteSelect
 * renders a count's favorites list as an HTML select whose options navigate on change.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;
import java.util.Collections;

import com.lf.lfbase.util.TextUtils;
import com.lf.lfbase.db.QueryUtil;

public final class CountFavorite implements Comparable {
	public String favoriteId;

	public String userId;

	public String type = "1";

	public String templateId;

	public String title;

	public String displayPlace;

	public String url;

	public String urlAddress;

	public String hidden = "0";

	public String isSysDefault;

	public String extra;

	public int rowIndex;

	public CountFavorite() {
	}

	/**
	 * Maps positional query columns to fields; f_zb and f_gxbm are accepted but not stored. A row
	 * index that parseIntSafe cannot read becomes whatever that method returns for bad input.
	 */
	public CountFavorite(String f_zid, String f_zb, String f_yh, String f_lx, String f_mbid, String f_mc,
			String f_gxbm, String f_xsfs, String f_pxh, String isSysDefault, String f_url, String f_czc) {
		favoriteId = f_zid;
		userId = f_yh;
		type = f_lx;
		templateId = f_mbid;
		title = f_mc;
		displayPlace = f_xsfs;
		rowIndex = TextUtils.parseIntSafe(f_pxh);
		this.isSysDefault = isSysDefault;
		this.extra = "";
		url = f_url;
		urlAddress = f_czc;
	}

	/**
	 * Lists only favorites whose displayPlace is not "0" and whose hidden flag is not "1". Each
	 * option links to count_favorite.jsp with its favoriteId. The maintenance option, carrying
	 * count id, module name and module id, is added only in the advanced edition.
	 */
	public static String buildFavoriteSelect(CountConfig countele) {
		String str = "";
		str = str
				+ "<select name='count_favorite_scj' class='x_list_search_favorite_select' onchange=\"javascript:location.href=this.options[selectedIndex].value\">";
		str = str + "<option>-- 常用统计 --</option>";
		CountFavorite cgtp = null;
		for (int i = 0; countele.favorites != null && i < countele.favorites.size(); i++) {
			String url_addres_hsmc = "count_favorite.jsp";
			cgtp = (CountFavorite) countele.favorites.get(i);
			if ((!cgtp.displayPlace.equalsIgnoreCase("0")) && !cgtp.hidden.equalsIgnoreCase("1")) {
				String urlddr = url_addres_hsmc + "?favoriteid=" + cgtp.favoriteId;

				str = str + "<option value=\"" + urlddr + "\">" + cgtp.title + "</option>";

			}
		}
		String addr = "";
		addr = addr + "/emadmin/shared/count_collection_edit.jsp?count_id=" + countele.countId;
		addr = addr + "&countjsp=" + countele.moduleName;
		addr = addr + "&modul_id=" + countele.moduleId;

		if (ModulePermission.isAdvancedEdition()) {
			str = str + "<option value=\"" + addr + "\">-- 常用统计维护 --</option>";
		}
		str = str + "  </select> ";
		return str;
	}

	public static ArrayList loadFavorites(String userId, String opearJsp) {

		ArrayList favorites = new ArrayList();

		if (TextUtils.isBlank(userId) || TextUtils.isBlank(opearJsp)) {
			return favorites;
		}

		// Rows are visible when type is '1', is_share is '1', or they belong to the user. Of the
		// 13 columns, column 10 is not passed on. Columns 11 and 12 become url and urlAddress.
		String sql = "" + "select id, count_id, yh_id, type, template_id, title,is_share, display_place, row_index, is_sys_default, url, url_address,parameters "
				+ "from xt_count_favorite " + "where ( type = '1' or is_share = '1' or yh_id = '" + userId + "' )"
				+ " and count_id = '" + opearJsp + "' order by row_index ";

		String[] result = QueryUtil.query(sql);

		int columnCount = 13;

		if (result == null) {
			return favorites;
		}

		CountFavorite favorite;
		for (int i = 0; i < result.length / columnCount; i++) {
			favorite = new CountFavorite(result[i * columnCount + 0],
					result[i * columnCount + 1], /* countId */
					result[i * columnCount + 2] /* 用户Id */, result[i * columnCount + 3], /* 收藏类型 */
					result[i * columnCount + 4], /* 模板编码 */ result[i * columnCount + 5], /* 收藏标题 */
					result[i * columnCount + 6], result[i * columnCount + 7], result[i * columnCount + 8],
					/* 行号 */result[i * columnCount + 9], /* 是否是系统默认 */
					result[i * columnCount + 11], result[i * columnCount + 12]/* 操作参数 */
			);

			favorites.add(favorite);
		}

		if (favorites.size() == 0) {
			return favorites;
		}

		ArrayList face = FavoriteFace.findFavoriteFaces(userId, opearJsp);

		if (face.size() > 0) {

			// Shifts every favorite's rowIndex by the largest face rowIndex, then overwrites
			// matched ones with their face values. For example, with a face max of 5, an unmatched
			// favorite at row 2 becomes 7 and sorts after face-ordered entries in the same place.
			int max = 0;

			for (int i = 0; i < face.size(); i++) {
				if (((FavoriteFace) face.get(i)).rowIndex > max) {
					max = ((FavoriteFace) face.get(i)).rowIndex;
				}
			}

			for (int i = 0; i < favorites.size(); i++) {
				((CountFavorite) favorites.get(i)).rowIndex = ((CountFavorite) favorites.get(i)).rowIndex + max;
			}

			for (int i = 0; i < face.size(); i++) {
				for (int j = 0; j < favorites.size(); j++) {
					// Faces match favorites by favoriteId, ignoring case.
					if (((FavoriteFace) face.get(i)).favoriteId.equalsIgnoreCase(((CountFavorite) favorites.get(j)).favoriteId)) {
						((CountFavorite) favorites.get(j)).hidden = ((FavoriteFace) face.get(i)).isHidden;
						((CountFavorite) favorites.get(j)).displayPlace = ((FavoriteFace) face.get(i)).displayPlace;
						((CountFavorite) favorites.get(j)).rowIndex = ((FavoriteFace) face.get(i)).rowIndex;
					}
				}
			}
		}

		Collections.sort(favorites);

		return favorites;
	}

	/**
	 * Equal display places, compared ignoring case, are ordered by rowIndex ascending. Otherwise
	 * display places are ordered by case-sensitive String.compareTo.
	 */
	public final int compareTo(Object o) {
		CountFavorite another = (CountFavorite) o;

		if (this.displayPlace.equalsIgnoreCase(another.displayPlace)) {
			return this.rowIndex - another.rowIndex;
		} else {
			return this.displayPlace.compareTo(another.displayPlace);
		}
	}

}
