/*
 * Loads a list's column definitions from xt_list_item and provides helpers that work on them:
 * ordering and hiding columns by a user's saved choice, finding a column by id, field name, or
 * table and field, reading the current row's values, and formatting values for print or export.
 * The static helpers take the ArrayList that loadItems returns. sortBySelected and the cellValue
 * field change those same objects, so every holder of the list sees the new order, hidden flags
 * and row values.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

/**
 * 列表的列定义（xt_list_item）
 */
public final class ListItem
{
	public String id;
	public String listId;
	public int sortOrder;												// 序号 row_index
	public String itemType;
	public String tableName;
	public String tableColName;
	public String itemTitle;
	public String functionName;
	public String isPrimaryKey;
	public String isHidden;
	public String isNowrap;
	public String itemWidth;
	public String otherProperty;
	public String dataType;
	public String optionId;
	public String isRequiredSum;
	public int decimalNum;
	public String listValueTemplate;

	public String cellValue = "";									// 当前行此列的值

	/**
	 * 载入列表的列定义，主键列的字段名记入 page.keyColumnName
	 */
	public static ArrayList loadItems(String listId, ListPageBuilder page)
	{
		ArrayList items = new ArrayList();
		String[] rs = QueryUtil.query("select id,list_id,row_index,item_type,table_name,table_col_name,item_title,function_name," +
				"is_primary_key,is_hidden,is_nowrap,item_width,other_property,item_data_type,item_option_id,is_required_sum," +
				"decimal_num,list_value_template from xt_list_item where list_id='" + listId + "' order by row_index");
		// The query returns one flat array with 18 values per row, in select order. The i + 17
		// bound drops an incomplete trailing row, and a null result gives an empty list.
		for (int i = 0; rs != null && i + 17 < rs.length; i += 18)
		{
			ListItem li = new ListItem();
			li.id = rs[i];
			li.listId = rs[i + 1];
			li.sortOrder = TextUtils.parseIntSafe(rs[i + 2]);
			li.itemType = rs[i + 3];
			li.tableName = rs[i + 4];
			li.tableColName = rs[i + 5];
			li.itemTitle = rs[i + 6];
			li.functionName = rs[i + 7];
			li.isPrimaryKey = rs[i + 8];
			li.isHidden = rs[i + 9];
			li.isNowrap = rs[i + 10];
			li.itemWidth = rs[i + 11];
			li.otherProperty = rs[i + 12];
			li.dataType = rs[i + 13];
			li.optionId = rs[i + 14];
			li.isRequiredSum = rs[i + 15];
			li.decimalNum = TextUtils.parseIntSafe(rs[i + 16]);
			li.listValueTemplate = rs[i + 17];
			// When several columns are flagged "1", the last one in row_index order sets
			// keyColumnName. page may be null when only the columns are wanted.
			if (li.isPrimaryKey.equalsIgnoreCase("1") && page != null)
			{
				page.keyColumnName = li.tableColName;
			}
			items.add(li);
		}
		return items;
	}

	/**
	 * 保存用户选择显示的列
	 */
	public static void saveSelected(String listId, String[] selectedItems, String userId)
	{
		// An empty choice returns without touching the stored row, so the earlier selection stays
		// in force.
		if (selectedItems == null || selectedItems.length == 0)
		{
			return;
		}
		// The delete and the insert go out as one statement text split by a line break, which
		// leaves one row per list and user. The ids are joined with commas, for example {"a","b"}
		// becomes "a,b".
		UpdateUtil.executeUpdate("delete xt_list_user_select_item where list_id = '" + listId + "' and yh_id ='" + userId + "' \r\n" +
				"insert into xt_list_user_select_item (id,list_id,yh_id,select_col_names) values ('" + TextUtils.nextSequenceId() + "','" +
				listId + "','" + userId + "','" + TextUtils.joinWithSeparator(selectedItems, ",") + "')");
	}

	/**
	 * 按选中列的先后重新排列，未选中的列设为隐藏
	 */
	public static void sortBySelected(ArrayList columns, String[] selectedItems)
	{
		if (columns == null || selectedItems == null || selectedItems.length == 0)
		{
			return;
		}
		// Example: columns A,B,C with choice {"C","A","C"} become C and A shown, then B hidden.
		// The contains test skips the second C.
		ArrayList sorted = new ArrayList();
		for (int i = 0; i < selectedItems.length; i++)
		{
			ListItem li = findByName(columns, selectedItems[i]);
			if (li != null && !sorted.contains(li))
			{
				li.isHidden = "0";
				sorted.add(li);
			}
		}
		for (int i = 0; i < columns.size(); i++)
		{
			ListItem li = (ListItem) columns.get(i);
			if (!sorted.contains(li))
			{
				li.isHidden = "1";
				sorted.add(li);
			}
		}
		// The list is cleared and refilled instead of replaced, so the caller's own list object
		// receives the new order.
		columns.clear();
		columns.addAll(sorted);
	}

	/**
	 * Matching ignores case, and an id match anywhere wins over a field-name match. Null columns
	 * give null.
	 */
	public static ListItem findByName(ArrayList columns, String id)
	{
		for (int i = 0; columns != null && i < columns.size(); i++)
		{
			ListItem li = (ListItem) columns.get(i);
			if (li.id.equalsIgnoreCase(id))
			{
				return li;
			}
		}
		// 默认显示列（xt_list.default_items）记的是字段名
		for (int i = 0; columns != null && i < columns.size(); i++)
		{
			ListItem li = (ListItem) columns.get(i);
			if (li.tableColName.equalsIgnoreCase(id))
			{
				return li;
			}
		}
		return null;
	}

	public static ListItem findByTableCol(ArrayList columns, String tableName, String colName)
	{
		for (int i = 0; columns != null && i < columns.size(); i++)
		{
			ListItem li = (ListItem) columns.get(i);
			if (li.tableName.equalsIgnoreCase(tableName) && li.tableColName.equalsIgnoreCase(colName))
			{
				return li;
			}
		}
		return null;
	}

	/**
	 * 当前行中字段 colName 的值
	 */
	public static String captionOf(ArrayList columns, String colName)
	{
		for (int i = 0; columns != null && i < columns.size(); i++)
		{
			ListItem li = (ListItem) columns.get(i);
			// Only the first column with that field name counts. No match gives "", and so does
			// null columns.
			if (li.tableColName.equalsIgnoreCase(colName))
			{
				return li.cellValue;
			}
		}
		return "";
	}

	public static String[] captionsOf(ArrayList columns, String[] colNames)
	{
		String[] values = new String[colNames == null ? 0 : colNames.length];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = captionOf(columns, colNames[i]);
		}
		return values;
	}

	/**
	 * 打印用的显示值，空值为 &nbsp;
	 */
	public String formatValue(String value)
	{
		// The option label is fetched first and angle brackets are escaped next. The blank test
		// comes last, so a value whose label is blank also prints as &nbsp;.
		String result = TextUtils.escapeAngleBrackets(formatValueOrBlank(value));
		if (TextUtils.isBlank(result))
		{
			return "&nbsp;";
		}
		return result;
	}

	/**
	 * 导出用的值：选项转换为名称，空值为空串
	 */
	public String formatValueOrBlank(String value)
	{
		if (TextUtils.isBlank(value))
		{
			return "";
		}
		// A column with an optionId stores a code, which OptionSourceService turns into its label.
		// Any other column returns the raw value.
		if (!TextUtils.isBlank(optionId))
		{
			return OptionSourceService.getOptionLabel(optionId, value);
		}
		return value;
	}
}
