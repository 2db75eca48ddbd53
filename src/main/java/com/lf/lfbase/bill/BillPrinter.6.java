package com.lf.lfbase.bill;

import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableDefine2;

public final class BillPrinter {
	private String deleteSql = "";
	public TableDefine bill;// 单据的列集合
	private String areaId = "";

	/**
	 * 配置列表上的列
	 */
	private String buildListItemSql(String listId) {
		String sql = "";
		String sortNum = "";// 显示排序
		TableDefine2 mainCol = null;

		deleteSql += "   delete from xt_list_item where list_id =  '" + listId
				+ "'\r\n";

		for (int i = 0; i < this.bill.columns.size(); i++) {
			mainCol = (TableDefine2) this.bill.columns.get(i);
			// 主键列排序为0，其它列从10开始每次加10
			if (mainCol.primary.equalsIgnoreCase("1"))
				sortNum = Integer.toString(0);
			else
				sortNum = Integer.toString(i * 10 + 10);

			// 类型为4且小于100的列不显示，同时去除业务员名称和业务编码名称的字段
			if (mainCol.columnType.equalsIgnoreCase("4")
					&& mainCol.uploadMainColType < 100)
				continue;

			if (listId.indexOf("_for_count_list") >= 0)
				mainCol.primary = "0";

			if (mainCol.columnName.equalsIgnoreCase("ywy_mc")
					|| mainCol.columnName.equalsIgnoreCase("ywbm_mc"))
				continue;

			sql += "insert into xt_list_item (id,list_id,row_index,item_type,table_name,table_col_name,item_title,is_primary_key,is_hidden,item_option_id,item_data_type,is_required_sum,other_property,decimal_num,list_value_template)values('"
					+ listId
					+ "_"
					+ mainCol.columnName
					+ "','"
					+ listId
					+ "',"
					+ sortNum
					+ ",'"
					+ mainCol.multicolumnUnique
					+ "','"
					+ mainCol.tableName
					+ "','"
					+ mainCol.columnName
					+ "','"
					+ mainCol.displayName
					+ "','"
					+ mainCol.primary
					+ "','"
					+ mainCol.hidden
					+ "','"
					+ mainCol.itemOptionSourceId
					+ "','"
					+ mainCol.columnType
					+ "','"
					+ mainCol.autoKeyword
					+ "',' nowrap','"
					+ mainCol.uploadMainColType
					+ "','"
					+ mainCol.defaultCountHeader
					+ "')" + "\r\n";
			// 日期列另外生成年度，季度，月份的统计列
			if (this.bill.dateCol.equalsIgnoreCase(mainCol.columnName)) {
				sql += "insert into xt_list_item (id,list_id,row_index,item_type,table_name,table_col_name,item_title,is_primary_key,is_hidden,item_option_id,item_data_type,is_required_sum,other_property,decimal_num,list_value_template)values('"
						+ listId
						+ "_"
						+ mainCol.columnName
						+ "_nd','"
						+ listId
						+ "',"
						+ sortNum
						+ ",'"
						+ mainCol.multicolumnUnique
						+ "','"
						+ mainCol.tableName
						+ "','"
						+ mainCol.columnName
						+ "','"
						+ mainCol.displayName
						+ "(年度)','"
						+ mainCol.primary
						+ "','"
						+ mainCol.hidden
						+ "','"
						+ mainCol.itemOptionSourceId
						+ "','"
						+ "7"
						+ "','"
						+ mainCol.autoKeyword
						+ "',' nowrap','"
						+ mainCol.uploadMainColType
						+ "','"
						+ mainCol.defaultCountHeader
						+ "')" + "\r\n";// 字段类型是年份

				sql += "insert into xt_list_item (id,list_id,row_index,item_type,table_name,table_col_name,item_title,is_primary_key,is_hidden,item_option_id,item_data_type,is_required_sum,other_property,decimal_num,list_value_template)values('"
						+ listId
						+ "_"
						+ mainCol.columnName
						+ "_jd','"
						+ listId
						+ "',"
						+ sortNum
						+ ",'030','"
						+ mainCol.tableName
						+ "','"
						+ mainCol.columnName
						+ "','"
						+ mainCol.displayName
						+ "(季度)','"
						+ mainCol.primary
						+ "','"
						+ mainCol.hidden
						+ "','018','"
						+ "8"
						+ "','"
						+ mainCol.autoKeyword
						+ "',' nowrap','"
						+ mainCol.uploadMainColType
						+ "','"
						+ mainCol.defaultCountHeader
						+ "')" + "\r\n";// 字段类型是季度

				sql += "insert into xt_list_item (id,list_id,row_index,item_type,table_name,table_col_name,item_title,is_primary_key,is_hidden,item_option_id,item_data_type,is_required_sum,other_property,decimal_num,list_value_template)values('"
						+ listId
						+ "_"
						+ mainCol.columnName
						+ "_yf','"
						+ listId
						+ "',"
						+ sortNum
						+ ",'"
						+ mainCol.multicolumnUnique
						+ "','"
						+ mainCol.tableName
						+ "','"
						+ mainCol.columnName
						+ "','"
						+ mainCol.displayName
						+ "(月份)','"
						+ mainCol.primary
						+ "','"
						+ mainCol.hidden
						+ "','"
						+ mainCol.itemOptionSourceId
						+ "','"
						+ "9"
						+ "','"
						+ mainCol.autoKeyword
						+ "',' nowrap','"
						+ mainCol.uploadMainColType
						+ "','"
						+ mainCol.defaultCountHeader
						+ "')" + "\r\n";// 字段类型是月份
			}
		}

		sql += "insert into xt_list_item (id,list_id,row_index,item_type,table_name,table_col_name,item_title,is_primary_key,is_hidden,item_option_id,item_data_type,is_required_sum,other_property,decimal_num)values('"
				+ listId
				+ "_count_row','"
				+ listId
				+ "',"
				+ sortNum
				+ ",'020','"
				+ this.bill.tableName
				+ "','count_row','汇总笔数','0','0','','6','1',' nowrap','0')"
				+ "\r\n";

		sql += "\r\n";

		return sql;
	}

}
