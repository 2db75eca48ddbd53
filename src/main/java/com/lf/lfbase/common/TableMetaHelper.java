/*
 * Loads and caches TableDefine objects by table name and answers table questions from them: column
 * existence, display name, default column values derived from an integer id, and generated SQL
 * text. getTableInfo, getDefaultValue and getDisplayName share one rule: a cached definition is
 * reused only while AppConfig.statusFlag is "1". Otherwise it is loaded anew and replaces the
 * cached entry on every call. getTableType and hasViewOrColumn query view_table_type and
 * view_sys_table_colums directly, bypassing the cache. buildUpdateSql and buildInsertScript only
 * return SQL text and do not run it.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

/**
 * 表定义缓存类
 * 
 */
public final class TableMetaHelper
{
	/**
	 * Shared cache of TableDefine objects by table name, used by the loading methods below and
	 * emptied by clearCache.
	 */
	private static final CaseInsensitiveMap cache = new CaseInsensitiveMap();

	/**
	 * 清除缓存
	 */
	public static void clearCache()
	{
		cache.clear();
	}

	public static String getTableType(String tableName)
	{
		String id;
		String sql;
		sql = "select table_type from view_table_type where name = '" + tableName + "'";
		String[] searchResult = QueryUtil.query(sql);
		// Exactly one row is required; zero or several rows give "".
		if (searchResult != null && searchResult.length == 1)
		{
			id = searchResult[0];
		}
		else
		{
			id = "";
		}

		return id;
	}

	/**
	 * 获取表信息的核心方法
	 * 
	 * @param tableName 表名
	 * @return 表信息
	 */
	public static TableDefine getTableInfo(String tableName)
	{
		TableDefine tableInfo;

		// 如果传入的表名为空字符串或null,直接返回null
		if (TextUtils.isBlank(tableName))
		{
			return null;
		}

		tableInfo = (TableDefine) cache.get(tableName);
		// With statusFlag other than "1" a fresh definition is loaded on every call even when one
		// is cached.
		if (tableInfo == null || !AppConfig.statusFlag.equalsIgnoreCase("1"))
		{
			tableInfo = new TableDefine();
			tableInfo.load(tableName);
			// Stored under the trimmed name.
			cache.put(tableName.trim(), tableInfo);
		}

		return tableInfo;
	}
	
    public static boolean hasViewOrColumn(String string, String string2)
    {
      String[] searchResult = (String[])null;
      String sql = "";

      // A name listed as a VIEW counts as having any column, so only real tables reach the column
      // query.
      boolean isTable = true;
      sql = "select table_type from view_table_type where table_type = 'VIEW' and name = '" + string + "'";

      searchResult = QueryUtil.query(sql);
      if ((searchResult != null) && (searchResult.length == 1))
      {
        isTable = false;
      }
      else
      {
        isTable = true;
      }
      // 视图直接视为存在该字段
      if (!isTable)
      {
        return true;
      }

      sql = "select colume_name from view_sys_table_colums where table_name = '" + string + "' and colume_name = '" + string2 + "'";

      searchResult = QueryUtil.query(sql);

      // True only when exactly one matching column row comes back.
      if (searchResult.length == 1)
        return true;
      return false;
  }

    public static boolean hasField(String strTableName, String strColName)
	{
		TableDefine tdTemp = getTableInfo(strTableName);
		// False when the definition or its column list is null; names compare ignoring case.
		for (int i = 0; tdTemp != null && tdTemp.columns != null
				&& i < tdTemp.columns.size(); i++)
		{
			if (((TableDefine2) tdTemp.columns.get(i)).columnName
					.equalsIgnoreCase(strColName))
				return true;
		}

		return false;
	}

	public static String buildUpdateSql(String strTableName, String strDataID,
			String strValue)
	{
		TableDefine table = getTableInfo(strTableName);
		String strReturn = "";
		String strSql = "";
		String strNewValue = strValue;
		// Only tables whose operateFlag is "1" are examined; every other case returns "".
		if (table.operateFlag.equalsIgnoreCase("1"))
		{
			strSql = " select czbm,cz_id,czhxzd from " + table.tableName
					+ " where " + table.getPrimaryKeyName() + "='" + strDataID
					+ "'";			

			// The first row's three values sit at indexes 0, 1 and 2 of the flat result.
			String[] strReturns = QueryUtil.query(strSql);

			if (strReturns != null && strReturns.length > 0)
			{
				String czbm = strReturns[0];
				String czid = strReturns[1];
				String czhxzd = strReturns[2];

				// A blank or "0" column name in czhxzd means there is nothing to update.
				if (TextUtils.isBlank(czhxzd) || czhxzd.equalsIgnoreCase("0"))
				{
					// 核销字段为空或是0,不需要处理
				}
				else
				{
					if (!TextUtils.isBlank(czbm) && !TextUtils.isBlank(czid))
					{
						TableDefine tbTemp = getTableInfo(czbm);
						// E.g. czbm "t", czhxzd "c", cz_id "9" and value "1" give "update t set c
						// = '1' where <t's primary key> ='9'".
						strReturn = strSql = "update " + czbm + " set " + czhxzd
								+ " = '" + strNewValue + "' where "
								+ tbTemp.getPrimaryKeyName() + " ='" + czid
								+ "'";
					}
					else
					{
						// 无需处理
					}
				}
			}
		}

		return strReturn;
	}

	/**
	 * 获取字段的默认值
	 * 
	 * @param tableName 表名
	 * @param colName 列明
	 * @return 默认值
	 */
	public static String getDefaultValue(String tableName, String colName, int id)
	{
		// 如果为空字符串或null，直接返回
		if (TextUtils.isBlank(tableName) || TextUtils.isBlank(colName))
		{
			return "";
		}

		TableDefine tableInfo;

		tableInfo = (TableDefine) cache.get(tableName);

		// Same reload rule as getTableInfo.
		if (tableInfo == null || !AppConfig.statusFlag.equalsIgnoreCase("1"))
		{
			tableInfo = new TableDefine();
			tableInfo.load(tableName);
			cache.put(tableName.trim(), tableInfo);
		}

		String ret = "";
		String strSourceID = "";

		// These fixed column names return fixed values before the table definition is consulted.
		if (colName.equalsIgnoreCase("jzzt") || colName.equalsIgnoreCase("jiezbz")
				|| colName.equalsIgnoreCase("zdbz"))
		{
			return "0";
		}

		if (colName.equalsIgnoreCase("enabled"))
		{
			return "1";
		}

		if (colName.equalsIgnoreCase("lrrq"))
		{
			// The offset always ends up between -499 and 0, e.g. id 1234 gives 234, then -234, a
			// date 234 days before the base date.
			id %= 500;
			if (id > 0)
			{
				id = id * -1;
			}
			return TextUtils.dateAfterDays(id);
		}

		// Fixed option sources for these column names; for any of them the result is an option
		// value.
		if (colName.equalsIgnoreCase("shzt"))
			strSourceID = "237";
		if (colName.equalsIgnoreCase("lrr"))
			strSourceID = "001";
		if (colName.equalsIgnoreCase("lrbm"))
			strSourceID = "000";

		if (!TextUtils.isBlank(strSourceID))
		{
			String[] optionData = OptionSourceService.queryOptionData(strSourceID);
			if (optionData != null && optionData.length >= 2)
			{
				// Option data is flat pairs, and the first item of pair id mod pairCount is
				// returned, e.g. 6 entries are 3 pairs, so id 7 picks pair 1 at index 2.
				return optionData[(id % (optionData.length / 2)) * 2];
			}
			else
			{
				return "";
			}
		}

		if (tableInfo != null)
		{
			// The first column matching the name decides the result; no match returns "".
			for (int i = 0; i < tableInfo.columns.size(); i++)
			{
				TableDefine2 col = (TableDefine2) tableInfo.columns.get(i);
				if (((TableDefine2) tableInfo.columns.get(i)).columnName
						.equalsIgnoreCase(colName))
				{
					// 单号字段按单号规则生成
					if (!TextUtils.isBlank(col.itemNoSourceId))
					{
						strSourceID = col.itemNoSourceId;

						ret = DjhProcedureCaller.queryComplexDjh(strSourceID, "", "", "");
						return ret;
					}
					
					strSourceID = col.itemOptionSourceId;
					
					// Column type "3" gets a date by the same -499..0 day offset as lrrq.
					if (col.columnType.equalsIgnoreCase("3"))
					{
						// 日期型，按id取最近500天内的某一天
						id = id % 500;
						
						if (id > 0)
						{
							id = id * -1;
						}
						return TextUtils.dateAfterDays(id);
					}

					// Types "2" and "6" give the absolute id modulo 50, e.g. id -123 gives "23".
					if (col.columnType.equalsIgnoreCase("2")
							|| col.columnType.equalsIgnoreCase("6"))
					{
						if (id < 0)
						{
							id = id * -1;
						}

						ret = Integer.toString(id % 50);

						return ret;
					}

					// These column names override the option source from the column definition.
					if (colName.equalsIgnoreCase("ch_id"))
						strSourceID = "251";
					if (colName.equalsIgnoreCase("kh_id"))
						strSourceID = "252";
					if (colName.equalsIgnoreCase("gys_id"))
						strSourceID = "253";

					if (!TextUtils.isBlank(strSourceID))
					{
						// 按id循环取选项数据中的值
						String[] optionData = OptionSourceService
								.queryOptionData(strSourceID);
						if (optionData != null && optionData.length >= 2)
						{
							// A negative remainder is flipped to a positive index, e.g. 4 pairs
							// and id -6 give -2, so index 4.
							if ((id % (optionData.length / 2)) < 0)
							{
								return optionData[(id % (optionData.length / 2)) * -2];
							}
							else
							{
								return optionData[(id % (optionData.length / 2)) * 2];
							}
						}
						else
						{
							return "";
						}
					}
					
					if (TextUtils.isBlank(col.defaultValue))
					{
						ret = "";
					}
					else
					{
						// 按id循环取默认值列表中的一项
						String[] sourceList = TextUtils.splitTrimmed(col.defaultValue, "&");
						
						if ((id % sourceList.length) < 0)
						{
							ret = sourceList[(id % sourceList.length) * -1];
						}
						else
						{
							ret = sourceList[(id % sourceList.length)];
						}
					}
					return ret;
				}
			}
		}

		return ret;
	}

	/**
	 * 获取表的显示名称
	 * 
	 * @param tableName 表名
	 * @return 表的显示名称
	 */
	public static String getDisplayName(String tableName)
	{
		TableDefine tableInfo;

		// Same reload rule as getTableInfo, but there is no blank-name guard here.
		tableInfo = (TableDefine) cache.get(tableName);
		if (tableInfo == null || !AppConfig.statusFlag.equalsIgnoreCase("1"))
		{
			tableInfo = new TableDefine();
			tableInfo.load(tableName);
			cache.put(tableName.trim(), tableInfo);
		}

		return tableInfo.displayName;
	}

	/**
	 * Produces a script that empties xt_tables_define_sys_item and then re-inserts every one of
	 * its rows, ordered by row_index.
	 */
	public static String buildInsertScript()
	{
		StringBuffer insertSql = new StringBuffer();
		insertSql.append("truncate table xt_tables_define_sys_item \r\n");
		// Column names come from the SQL Server catalog in column order, so the select and insert
		// lists line up.
		String sql = "select b.name from syscolumns b , sysobjects a where a.id=b.id and a.name='xt_tables_define_sys_item' order by colorder";
		String[] strs = QueryUtil.query(sql);
		String strSQL = " select ";
		String strInsertSQL = " \r\n insert into xt_tables_define_sys_item (";
		// The data result is flat, so each row spans iNum consecutive values and the loop below
		// steps by iNum.
		int iNum = strs.length;

		for (int i = 0; i < iNum; i++)
		{
			strSQL = strSQL + strs[i] + ",";
			strInsertSQL = strInsertSQL + strs[i] + ",";
		}

		// Drops the trailing comma left by the loop.
		strSQL = strSQL.substring(0, strSQL.length() - 1);
		strSQL = strSQL + " from xt_tables_define_sys_item order by row_index ";
		strInsertSQL = strInsertSQL.substring(0, strInsertSQL.length() - 1)
				+ ") values (";

		strs = QueryUtil.query(strSQL);
		String strRetun = null;
		for (int i = 0; i < strs.length; i = i + iNum)
		{
			strRetun = strInsertSQL;
			for (int j = 0; j < iNum; j++)
			{
				// Every value is quoted as text, and a null value becomes the text 'null'.
				strRetun = strRetun + "'" + strs[i + j] + "',";
			}

			// Each insert starts with its own line break from strInsertSQL, so the statements land
			// on separate lines.
			insertSql.append(strRetun.substring(0, strRetun.length() - 1) + ")");
		}
		return insertSql.toString();
	}
}
