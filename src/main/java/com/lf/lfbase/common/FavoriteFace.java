package com.lf.lfbase.common;

import java.util.ArrayList;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

/**
 *用户自定义表单明细的显示列
 */

public class FavoriteFace {

	// 显示列记录id
	public String favoriteId;
	// 显示位置
	public String displayPlace;
	// 是否隐藏
	public String isHidden;
	// 行索引
	public int rowIndex=0;
	
	/**
	 *	初始化使用
	 */
	public FavoriteFace() {
		
	}
	
	/**
	 * 初始化使用
	 * @param favoriteId
	 *            显示列记录id
	 * @param displayPlace
	 *            显示位置
	 * @param isHidden
	 *            是否隐藏
	 * @param rowIndex
	 *            行索引
	 */
	public FavoriteFace(String favoriteId, String displayPlace,
			String isHidden, String rowIndex) {
		this.favoriteId = favoriteId;
		this.displayPlace = displayPlace;
		this.isHidden = isHidden;
		this.rowIndex = TextUtils.parseIntSafe(rowIndex);
	}

	/**
	 * 以用户为单位，获取相关表单的定制显示项目。如果没有，返回空的集合 ArrayList[FavoriteFace,FavoriteFace,...]
	 * 
	 * @warn 参数为空时，不读取数据库
	 * @method findFavoriteFaces
	 * @param userId
	 *            用户ID
	 * @param countId
	 *            对应 count_id
	 */
	public static ArrayList findFavoriteFaces(String userId, String countId) {
		ArrayList items = new ArrayList();
		if( TextUtils.isBlank(userId) || TextUtils.isBlank(countId))
			return items;
		
		// 加载表单显示项目定义表的数据
		String sql = "select  favorite_id,display_place,is_hidden,row_index  from  xt_count_favorite_user_face where yh_id = '"
				+ userId.replace("'", "''") + "' and count_id = '" + countId.replace("'", "''") + "' order by row_index";
		String[] objArr = QueryUtil.query(sql);
		if (objArr == null)
			return items;
		FavoriteFace face = null;
		for (int i = 0; i < objArr.length / 4; i++) {
			face = new FavoriteFace(objArr[4 * i], objArr[4 * i + 1],
					objArr[4 * i + 2], objArr[4 * i + 3]);
			items.add(face);
		}
		return items;
	}
}
