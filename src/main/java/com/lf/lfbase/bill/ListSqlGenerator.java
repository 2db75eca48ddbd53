/*
 * Regenerates list configuration and count groups in the xt_ system tables (xt_list, xt_list_item,
 * xt_list_filter_item, xt_list_keyword_item, xt_table_relation, xt_count_group) from the relations
 * in OtherRelationRegistry and the column metadata from TableMetaHelper. The public entry points
 * find relations whose related tables match. They check that the target list or count row exists
 * and hand off to the builders. Each builder assembles SQL text joined by NEWLINE and deletes old
 * rows under an id prefix before inserting new ones, so reruns replace rather than add; the text
 * is then split back into statements and run through UpdateUtil.executeBatch. Three entry points
 * clear the registry cache first, so edited relations are reread.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.common.OtherRelation;
import com.lf.lfbase.common.OtherRelationRegistry;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableDefine2;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

public final class ListSqlGenerator {

	/**
	 * Separator that joins generated statements into one string; the builders split on it again
	 * before execution, so every occurrence becomes a statement boundary.
	 */
	private static String NEWLINE = "\r\n";

	/**
	 * Rebuilds for every registered relation without clearing the registry cache. Relations whose
	 * main table is jc_chda (ignoring case) only get their extra-option count group rewritten for
	 * each related table. All other relations go through rebuildListsForTable, which rebuilds both
	 * list variants and their count groups.
	 */
	public static void rebuildAllCountGroups() {
		ArrayList ares = OtherRelationRegistry.getRelations();
		for (int i = 0; ares != null && i < ares.size(); i++) {
			OtherRelation ar = (OtherRelation) ares.get(i);
			if (ar.mainTable.equalsIgnoreCase("jc_chda")) {
				TableDefine td = TableMetaHelper.getTableInfo(ar.mainTable);
				for (int j = 0; ar.relatedTables != null && j < ar.relatedTables.length; j++) {
					String tablename = ar.relatedTables[j];
					String tables[];
					// The count row is looked up by the related table name plus the _c_ suffix;
					// when no row comes back, nothing is written for that table.
					String count_id = null, st_count_id = "select id from xt_count where id = '" + tablename + "_c_'";
					if ((tables = QueryUtil.query(st_count_id)) != null && tables.length > 0) {
						String res = "";
						count_id = tables[0];
						// Group ids start with count id + main table name, so the delete below
						// clears every group carrying this prefix before the single extra-option
						// group is reinserted.
						String group_id = count_id + td.tableName;
						res += "delete from xt_count_group where count_id = '" + count_id
								+ "' and id  like '" + group_id + "%'" + NEWLINE;
						String otheroptionid;
						// Only a non-blank extraInfo yields a group: its id is the prefix plus _g_
						// and the key column, its option_id is extraInfo and its title is the
						// relation label. With a blank extraInfo the batch holds just the delete.
						if (!TextUtils.isBlank(otheroptionid = ar.extraInfo)) {
							String key = ar.keyColumn;
							String idother = group_id + "_g_" + key;
							res += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('"
									+ idother
									+ "','"
									+ count_id
									+ "','"
									+ ar.label
									+ "','"
									+ tablename
									+ "','"
									+ key
									+ "','"
									+ otheroptionid
									+ "')"
									+ NEWLINE;
						}
						// Splitting on NEWLINE turns the accumulated text back into separate
						// statements for the batch.
						String sqls[] = TextUtils.splitTrimmed(res, NEWLINE);
						UpdateUtil.executeBatch(sqls);
					}
				}
			} else {
				// td is looked up once per relation and shared by every related table, so the
				// lists built for each related table describe the main table's columns.
				TableDefine td = TableMetaHelper.getTableInfo(ar.mainTable);
				for (int j = 0; ar.relatedTables != null && j < ar.relatedTables.length; j++) {
					String tablename = ar.relatedTables[j];
					rebuildListsForTable(tablename, ar, false, td);
				}
			}
		}
	}

	/**
	 * Rewrites the extra-option count group for the first jc_chda relation that lists key among
	 * its related tables; relations with other main tables are ignored. Unlike
	 * rebuildAllCountGroups, the count row comes from tablename, while the inserted group records
	 * key as its table.
	 */
	public static void refreshCountGroup(String tablename, String key) {
		OtherRelationRegistry.clearCache();
		ArrayList ares = OtherRelationRegistry.getRelations();
		for (int i = 0; ares != null && i < ares.size(); i++) {
			OtherRelation ar = (OtherRelation) ares.get(i);
			int j;
			if (ar.mainTable.equalsIgnoreCase("jc_chda")) {
				for (j = 0; ar.relatedTables != null && j < ar.relatedTables.length; j++) {
					if (ar.relatedTables[j].equalsIgnoreCase(key)) {
						String tables[];
						String count_id = null, st_count_id = "select id from xt_count where id = '" + tablename + "_c_'";
						if ((tables = QueryUtil.query(st_count_id)) != null && tables.length > 0) {
							String res = "";
							count_id = tables[0];
							// The prefix here is count id + ar.mainTable, and the inserted group
							// keeps the same prefix, so a later call deletes it again.
							String group_id = count_id + ar.mainTable;
							res += "delete from xt_count_group where count_id = '" + count_id
									+ "' and id  like '" + group_id + "%'" + NEWLINE;
							String otheroptionid;
							if (!TextUtils.isBlank(otheroptionid = ar.extraInfo)) {
								String otheroptionid1 = ar.keyColumn;
								String idother = group_id + "_g_" + otheroptionid1;
								res += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('"
										+ idother
										+ "','"
										+ count_id
										+ "','"
										+ ar.label
										+ "','"
										+ key
										+ "','"
										+ otheroptionid1
										+ "','"
										+ otheroptionid
										+ "')"
										+ NEWLINE;
							}
							String sqls[] = TextUtils.splitTrimmed(res, NEWLINE);
							UpdateUtil.executeBatch(sqls);
						}
						// Returning here stops after the first matching related table, even when
						// the count lookup found nothing.
						return;
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the count-list variant of countTable's list for each relation that names tablename
	 * among its related tables; matching trims tablename and ignores case. Each relation triggers
	 * at most one rebuild, but several relations can each trigger one.
	 */
	public static void rebuildCountListFor(String countTable, String tablename) {
		OtherRelationRegistry.clearCache();
		ArrayList ares = OtherRelationRegistry.getRelations();
		for (int i = 0; ares != null && i < ares.size(); i++) {
			OtherRelation ar = (OtherRelation) ares.get(i);
			// As elsewhere, td is the relation's main table, so the columns written into the list
			// are the main table's.
			TableDefine td = TableMetaHelper.getTableInfo(ar.mainTable);
			for (int j = 0; ar.relatedTables != null && j < ar.relatedTables.length; j++) {
				String relatetable = ar.relatedTables[j];
				if (relatetable.equalsIgnoreCase(tablename.trim())) {
					// Adopting the registry's spelling means the statements use the name as
					// registered rather than as passed; later relations still compare ignoring
					// case.
					tablename = relatetable;
					TableDefine countTd = null;
					String countold[] = null, countlistoldsql = "select id,table_names from xt_list where id = '"
							+ countTable + "_for_count_List'";
					// The query returns a flat array of column values, so more than one element
					// means the list row exists with both id and table_names; otherwise the list
					// is left alone.
					if ((countold = QueryUtil.query(countlistoldsql)) != null && countold.length > 1) {
						String oldlistid = countold[0];
						// table_names is a comma-separated list; its length sets the row_index
						// level in the builder.
						String[] oldnames = TextUtils.splitTrimmed(countold[1], ",");
						countTd = td;
						buildCountListStatements(countTable, tablename, ar, oldlistid, oldnames, countTd);
					}
					break;
				}
			}
		}

	}

	/**
	 * Same matching as rebuildCountListFor but without trimming tablename; each match rebuilds
	 * both list variants for tablename through rebuildListsForTable.
	 */
	public static void rebuildItemsFor(String tablename) {
		OtherRelationRegistry.clearCache();
		ArrayList ares = OtherRelationRegistry.getRelations();
		for (int i = 0; ares != null && i < ares.size(); i++) {
			OtherRelation ar = (OtherRelation) ares.get(i);
			TableDefine td = TableMetaHelper.getTableInfo(ar.mainTable);
			for (int j = 0; ar.relatedTables != null && j < ar.relatedTables.length; j++) {
				String relatetable = ar.relatedTables[j];
				if (relatetable.equalsIgnoreCase(tablename)) {
					tablename = relatetable;
					rebuildListsForTable(tablename, ar, false, td);
					break;
				}
			}
		}
	}

	/**
	 * True when the trimmed key equals any of the relation's values ignoring case; this lets such
	 * columns into list items even without an option source.
	 */
	private static boolean containsColumn(OtherRelation ar, String key) {
		key = key.trim();
		for (int ai = 0; ai < ar.values.length; ai++) {
			if (key.equalsIgnoreCase(ar.values[ai]))
				return true;
		}
		return false;
	}

	/**
	 * Rebuilds tablename's count list (id tablename_for_count_List) and its plain list (id
	 * tablename_List), each only if its xt_list row exists. Each call regenerates the count groups
	 * too, so with both lists present the groups are deleted and rewritten twice under the same
	 * ids.
	 */
	private static void rebuildListsForTable(String tablename, OtherRelation ar, boolean orderchange, TableDefine td) {

		TableDefine countTd = null;
		String countold[] = null, countlistoldsql = "select id,table_names from xt_list where id = '" + tablename
				+ "_for_count_List'";
		if ((countold = QueryUtil.query(countlistoldsql)) != null && countold.length > 1) {
			String oldlistid = countold[0];
			String[] oldnames = TextUtils.splitTrimmed(countold[1], ",");
			countTd = td;
			buildListStatements(tablename, ar, false, oldlistid, oldnames, countTd);
		}

		String old[] = null, oldsql = "select id,table_names from xt_list where id = '" + tablename + "_List'";
		if ((old = QueryUtil.query(oldsql)) != null && old.length > 1) {
			String oldlistid = old[0];
			String[] oldnames = TextUtils.splitTrimmed(old[1], ",");
			countTd = td;
			buildListStatements(tablename, ar, false, oldlistid, oldnames, countTd);
		}
	}

	/**
	 * Builds and runs one batch that attaches the metadata table td to listid, a count list whose
	 * groups hang off tablename's count row. newtablename is the main table recorded in
	 * xt_table_relation and in the extra-option group. Each delete precedes the inserts that share
	 * its id prefix, so reruns replace rows.
	 */
	private static void buildCountListStatements(String tablename, String newtablename, OtherRelation ar, String listid,
			String[] oldnames, TableDefine td) {
		String sql = null, sqlsub;
		ArrayList<String> sqlArray = new ArrayList<String>();

		// Example: table_names holding two names gives level 100 * 100 = 10000. The int holds up
		// to four names (100000000); from five on, the int product wraps.
		int level = 1;
		// With no existing names, nothing is attached and no statement runs.
		if (oldnames.length <= 0)
			return;
		// row index step grows by a factor of 100 per table already in the list
		for (int i = 0; i < oldnames.length; i++) {
			level = level * 100;
		}
		// td's table is appended to table_names only when no existing name matches ignoring case,
		// so repeated runs don't grow the list; the update joins strings with +.
		boolean append = true;
		for (int ai = 0; ai < oldnames.length; ai++) {
			if (oldnames[ai].equalsIgnoreCase(td.tableName)) {
				append = false;
			}
		}
		if (append)
			sqlArray.add("update xt_list set table_names = table_names + '," + td.tableName
					+ "' where id = '" + listid
					+ "' ");
		
		// The relation row is removed first. The next entry repeats this delete ahead of the
		// insert in the same string, recreating the row with id newtablename_table, main column
		// ar.keyColumn, sub column id, an empty name column and delete control 0.
		sqlsub = "delete from " + ("xt_table_relation") + " where " + "main_table_name" + " ='" + newtablename + "' and "
				+ "sub_table_name" + "='" + td.tableName + "'";
		sqlArray.add(sqlsub);
		sqlsub = sqlsub + " insert into " + ("xt_table_relation")
				+ " (" + "id" + "," + "main_table_name" + " , " + "main_col_name" + "," + "  " + "sub_table_name"
				+ "," + " " + "sub_table_col_name" + " , " + "main_name_col_name" + " ," + "main_delete_control"
				+ ") " + "values" + " ('" + ((newtablename) + "_" + (td.tableName)) + "','"
				+ (newtablename) + "'" + " , '" + (ar.keyColumn) + "',"
				+ "  " + "'" + (td.tableName) + "', '" + ("id") + "'" + " , '" + ("") + "' ," + "'0'" + "   " + ")";
		sqlArray.add(sqlsub);
		// Prefix shared by this table's keyword, filter and list item ids within the list; e.g.
		// list L and table T give L_T, and the deletes match L_T% with LIKE.
		sql = listid + "_" + td.tableName;
		sqlsub = "   delete from " + "xt_list_keyword_item" + " where " + "list_id" + " =  '" + listid
				+ "' and " + "id" + " like '" + sql + "%'" + "" + NEWLINE;
		sqlArray.add(sqlsub);
		// Only columns whose subList flag is 1 become keyword items, each with id prefix_column.
		for (int i = 0; i < td.columns.size(); i++) {
			if (((TableDefine2) td.columns.get(i)).subList.equalsIgnoreCase("1")) {
				sqlsub = "insert into " + ("xt_list_keyword_item")
						+ " ( " + "id" + "," + ("list_id") + "" + "," + "table_name"
						+ "," + "table_col_name" + " ) " + ("values") + " ( '" + sql + "_"
						+ ((TableDefine2) td.columns.get(i)).columnName + "','" + listid + "','" + td.tableName
						+ "','" + ((TableDefine2) td.columns.get(i)).columnName + "' )" + NEWLINE;
				sqlArray.add(sqlsub);
			}
		}
		String filter_item = buildFilterItemsSql(td, listid, sql);
		String filter_items[] = TextUtils.splitTrimmed(filter_item, NEWLINE);
		for (int ai = 0; ai < filter_items.length; ai++) {
			sqlArray.add(filter_items[ai]);
		}
		// level scales every row_index of this table's list items; see buildListItemsSql.
		String listitem = buildListItemsSql(listid, sql, level, ar, td);
		String listitems[] = TextUtils.splitTrimmed(listitem, NEWLINE);
		for (int ai = 0; ai < listitems.length; ai++) {
			sqlArray.add(listitems[ai]);
		}
		// Count groups are keyed by tablename's count row (tablename_c_), while the extra-option
		// group records newtablename as its table.
		String countgroups = buildCountGroupsSql(tablename, ar, td, newtablename);
		String groupsAr[] = TextUtils.splitTrimmed(countgroups, NEWLINE);
		for (int ai = 0; ai < groupsAr.length; ai++) {
			sqlArray.add(groupsAr[ai]);
		}
		String updateSqls[] = new String[sqlArray.size()];
		sqlArray.toArray(updateSqls);
		UpdateUtil.executeBatch(updateSqls);
	}

	/**
	 * Same batch as buildCountListStatements, with tablename serving both as the relation's main
	 * table and as the owner of the count row.
	 */
	private static void buildListStatements(String tablename, OtherRelation ar, boolean orderchange, String listid,
			String[] oldnames, TableDefine td) {
		String sql = null, sqlsub;
		ArrayList<String> sqlArray = new ArrayList<String>();

		int level = 1;
		if (oldnames.length <= 0)
			return;
		// row index step grows by a factor of 100 per table already in the list
		for (int i = 0; i < oldnames.length; i++) {
			level = level * 100;
		}


		// When orderchange is set, every list item of tablename in this list first has
		// is_required_sum reset to 0.
		if (orderchange) {
			String updateSql = "update " + ("xt_list_item") + " set ";
			updateSql = updateSql + (("is_required_sum") + " = ") + ("'0'") + " ";
			updateSql = updateSql + "where " + ("table_name") + " = '" + tablename + "' ";
			updateSql = updateSql + "and " + ("list_id") + " = '" + listid + "'";
			sqlArray.add(updateSql);
		}
		boolean append = true;
		for (int ai = 0; ai < oldnames.length; ai++) {
			if (oldnames[ai].equalsIgnoreCase(td.tableName)) {
				append = false;
			}
		}
		if (append)
			sqlArray.add("update xt_list set table_names = table_names + '," + td.tableName
					+ "' where id = '" + listid
					+ "' ");
		// As in buildCountListStatements, the delete runs alone and again ahead of the insert;
		// here tablename is the relation's main table.
		sqlsub = "delete from " + ("xt_table_relation") + " where " + "main_table_name" + " ='" + tablename + "' and "
				+ "sub_table_name" + "='" + td.tableName + "'";
		sqlArray.add(sqlsub);
		sqlsub = sqlsub + " insert into " + ("xt_table_relation") + " (" + "id" + "," + "main_table_name"
				+ " , "
				+ "main_col_name" + "," + "  " + "sub_table_name" + "," + " " + "sub_table_col_name"
				+ " , " + "main_name_col_name" + " ," + "main_delete_control" + ") " + "values" + " ('"
				+ ((tablename) + "_" + (td.tableName)) + "'," + "'" + (tablename) + "'" + " , '"
				+ (ar.keyColumn) + "'," + "  " + "'" + (td.tableName) + "', '" + ("id") + "'" + " , '"
				+ ("") + "' ," + "'0'" + "   " + ")";
		sqlArray.add(sqlsub);
		sql = listid + "_" + td.tableName;
		sqlsub = "   delete from " + ("xt_list_keyword_item") + " where " + "list_id" + " =  '" + listid
				+ "' and " + "id" + " like '" + sql + "%'" + NEWLINE;
		sqlArray.add(sqlsub);
		for (int i = 0; i < td.columns.size(); i++) {
			if (((TableDefine2) td.columns.get(i)).subList.equalsIgnoreCase("1")) {
				sqlsub = "insert into " + ("xt_list_keyword_item") + " ( " + "id" + "," + ("list_id")
						+ "" + "," + "table_name" + "," + "table_col_name" + " ) " + ("values")
						+ " ( '" + sql + "_" + ((TableDefine2) td.columns.get(i)).columnName + "','"
						+ listid + "','" + td.tableName + "','"
						+ ((TableDefine2) td.columns.get(i)).columnName + "' )" + NEWLINE;
				sqlArray.add(sqlsub);
			}
		}
		String filter_item = buildFilterItemsSql(td, listid, sql);
		String filter_items[] = TextUtils.splitTrimmed(filter_item, NEWLINE);
		for (int ai = 0; ai < filter_items.length; ai++) {
			sqlArray.add(filter_items[ai]);
		}
		String listitem = buildListItemsSql(listid, sql, level, ar, td);
		String listitems[] = TextUtils.splitTrimmed(listitem, NEWLINE);
		for (int ai = 0; ai < listitems.length; ai++) {
			sqlArray.add(listitems[ai]);
		}
		// Passing null makes the extra-option group record tablename as its table.
		String countgroups = buildCountGroupsSql(tablename, ar, td, null);
		String groupsAr[] = TextUtils.splitTrimmed(countgroups, NEWLINE);
		for (int ai = 0; ai < groupsAr.length; ai++) {
			sqlArray.add(groupsAr[ai]);
		}
		String updateSqls[] = new String[sqlArray.size()];
		sqlArray.toArray(updateSqls);
		UpdateUtil.executeBatch(updateSqls);
	}

	/**
	 * Returns a delete of listid's filter items under the prefix, followed by one insert per
	 * remaining column. Columns flagged hidden 1 or with multicolumnUnique 080 are skipped without
	 * using up a row_index. row_index is ii with a 0 appended: 20000, 20010, 20020 and so on. Ids
	 * here join prefix and column name without an underscore, which the prefix delete still
	 * covers.
	 */
	private static String buildFilterItemsSql(TableDefine td, String listid, String sql) {
		String sqlsub;
		sqlsub = "   delete from " + ("xt_list_filter_item") + " where " + "list_id" + " =  '" + listid
				+ "' and " + "id" + " like '" + sql + "%'" + NEWLINE;
		int ii = 2000;
		for (int ai = 0; ai < td.columns.size(); ai++) {
			TableDefine2 td2ai = (TableDefine2) td.columns.get(ai);
			if (td2ai.hidden.equalsIgnoreCase("1"))
				continue;
			if (td2ai.multicolumnUnique.equalsIgnoreCase("080"))
				continue;
			String columnType = td2ai.columnType;
			// Columns whose option source is not 001, 002 or 003 become plain filters carrying
			// columnType as date format and the option source as item_option_id. Those three
			// instead become popup filters with a fixed title suffix, the column as popup item,
			// id,name as value index, an empty option id and popup id win_xt_yh.
			if (!(td2ai.itemOptionSourceId.equalsIgnoreCase("001")
					|| td2ai.itemOptionSourceId.equalsIgnoreCase("002") || td2ai.itemOptionSourceId
					.equalsIgnoreCase("003"))) {
				// Titles take the form [table display name]column display name.
				sqlsub = sqlsub
						+ "   insert into "
						+ ("xt_list_filter_item")
						+ " ( "
						+ "id"
						+ ","
						+ ("list_id")
						+ ""
						+ ","
						+ "row_index"
						+ ","
						+ "item_name"
						+ ","
						+ "table_name"
						+ ","
						+ "table_col_name"
						+ ","
						+ "item_title"
						+ ","
						+ "item_date_format"
						+ ","
						+ "item_popup_item_name"
						+ ","
						+ "item_popup_value_index"
						+ ","
						+ "item_option_id"
						+ ","
						+ "item_popup_id"
						+ ")"
						+ ("values")
						+ " ( '"
						+ sql
						+ ((TableDefine2) td.columns.get(ai)).columnName
						+ "','"
						+ listid
						+ "',"
						+ (Integer.toString(ii) + "0")
						+ ","
						+ "'"
						+ ((TableDefine2) td.columns.get(ai)).columnName
						+ "','"
						+ td.tableName
						+ "','"
						+ ((TableDefine2) td.columns.get(ai)).columnName
						+ "',"
						+ ("'[")
						+ td.displayName + "]"
						+ ((TableDefine2) td.columns.get(ai)).displayName + "','" + columnType + "',"
						+ ("'") + "','" + "','" + ((TableDefine2) td.columns.get(ai)).itemOptionSourceId
						+ "','" + "'" + ")" + NEWLINE;
			} else {
				sqlsub = sqlsub
						+ "   insert into "
						+ ("xt_list_filter_item")
						+ " ( "
						+ "id"
						+ ","
						+ ("list_id")
						+ ""
						+ ","
						+ "row_index"
						+ ","
						+ "item_name"
						+ ","
						+ "table_name"
						+ ","
						+ "table_col_name"
						+ ","
						+ "item_title"
						+ ","
						+ "item_date_format"
						+ ","
						+ "item_popup_item_name"
						+ ","
						+ "item_popup_value_index"
						+ ","
						+ "item_option_id"
						+ ","
						+ "item_popup_id"
						+ ")"
						+ ("values")
						+ " ( '"
						+ sql
						+ ((TableDefine2) td.columns.get(ai)).columnName
						+ "','"
						+ listid
						+ "',"
						+ (Integer.toString(ii) + "0")
						+ ","
						+ "'"
						+ ((TableDefine2) td.columns.get(ai)).columnName
						+ "','"
						+ td.tableName
						+ "','"
						+ ((TableDefine2) td.columns.get(ai)).columnName
						+ "',"
						+ ("'[")
						+ td.displayName + "]"
						+ ((TableDefine2) td.columns.get(ai)).displayName + "(" + ("选择") + ")" + "','"
						+ columnType + "'," + ("'") + ((TableDefine2) td.columns.get(ai)).columnName
						+ "','" + "id,name" + "','" + "" + "','" + "win_xt_yh" + "'" + ")" + NEWLINE;
			}
			ii++;
		}
		return sqlsub;
	}

	/**
	 * Returns a delete of listid's list items under the prefix plus one insert per qualifying
	 * column; the ssbm column and columns with sysItemFlag 1 never appear.
	 */
	private static String buildListItemsSql(String listid, String sql, int level, OtherRelation ar, TableDefine td) {
		String sqlsub;
		sqlsub = "   delete from " + ("xt_list_item") + " where " + "list_id" + " =  '" + listid
				+ "' and " + "id" + " like '" + sql + "%'" + NEWLINE;
		for (int i = 0; i < td.columns.size(); i++) {
			if (((TableDefine2) td.columns.get(i)).columnName.equalsIgnoreCase("ssbm"))
				continue;
			if (((TableDefine2) td.columns.get(i)).sysItemFlag.equalsIgnoreCase("1"))
				continue;
			// A column qualifies when it has an option source or is named in the relation's
			// values.
			if (!TextUtils.isBlank(((TableDefine2) td.columns.get(i)).itemOptionSourceId)
					|| containsColumn(ar, ((TableDefine2) td.columns.get(i)).columnName)) {
				// row_index is (i + 1) * 10 * level, with i the column's position in td.columns,
				// skipped columns included; e.g. level 10000 and i = 3 give 300000 + 100000 =
				// 400000.
				String li = Integer.toString(i * 10 * level + level * 10);
				// item_type defaults to 020; columnType 3 gives 130, columnType 4 gives 090, and
				// any option source overrides both with 030.
				String items = "020";
				if (((TableDefine2) td.columns.get(i)).columnType.equalsIgnoreCase("3"))
					items = "130";
				if (((TableDefine2) td.columns.get(i)).columnType.equalsIgnoreCase("4"))
					items = "090";
				if (!TextUtils.isBlank(((TableDefine2) td.columns.get(i)).itemOptionSourceId)) {
					items = "030";
				}
				String dataType;
				// The getuserbm and getuserid defaults map to 000 and 001; otherwise the option
				// source is used. This value fills item_option_id, while columnType fills
				// item_data_type.
				if (((TableDefine2) td.columns.get(i)).defaultValue.equalsIgnoreCase("getuserbm"))
					dataType = "000";
				else if (((TableDefine2) td.columns.get(i)).defaultValue.equalsIgnoreCase("getuserid"))
					dataType = "001";
				else
					dataType = ((TableDefine2) td.columns.get(i)).itemOptionSourceId;
				String required = "0";
				// is_required_sum is 1 only for columnType 2 or 6 with autoKeyword 1.
				if (((TableDefine2) td.columns.get(i)).columnType.equalsIgnoreCase("2")
						|| ((TableDefine2) td.columns.get(i)).columnType.equalsIgnoreCase("6"))
					if (((TableDefine2) td.columns.get(i)).autoKeyword.equalsIgnoreCase("1"))
						required = "1";
				// uploadMainColType fills decimal_num, and other_property is left empty.
				sqlsub = sqlsub + "insert into " + ("xt_list_item") + " (" + "id" + "," + ("list_id") + ","
						+ "row_index" + "," + "item_type" + "," + "table_name" + "," + "table_col_name"
						+ "," + "item_title" + "," + "is_primary_key" + "," + "is_hidden" + ","
						+ "item_option_id" + "," + "item_data_type" + "," + "is_required_sum" + ","
						+ "other_property" + "," + "decimal_num" + ")" + ("values") + "('" + sql + "_"
						+ ((TableDefine2) td.columns.get(i)).columnName + "','" + listid + "'," + li + ",'"
						+ items + "','" + td.tableName
						+ "','" + ((TableDefine2) td.columns.get(i)).columnName + "','"
						+ ((TableDefine2) td.columns.get(i)).displayName + "','"
						+ ((TableDefine2) td.columns.get(i)).primary + "','"
						+ ((TableDefine2) td.columns.get(i)).hidden + "','" + dataType + "','"
						+ ((TableDefine2) td.columns.get(i)).columnType + "','" + required + "'," + "'" + ""
						+ "','" + ((TableDefine2) td.columns.get(i)).uploadMainColType + "')" + NEWLINE;
			}
		}

		sqlsub += NEWLINE;
		return sqlsub;
	}

	/**
	 * Returns a delete plus inserts for the count groups of td's columns under tablename's count
	 * row (id tablename_c_), or just NEWLINE when that row is missing. Group ids are count id +
	 * td.tableName + _g_ + column, so the leading delete replaces every group of this table. A
	 * non-blank subTableName replaces tablename as the table of the extra-option group.
	 */
	private static String buildCountGroupsSql(String tablename, OtherRelation ar, TableDefine td, String subTableName) {
		String sqlsub;
		String count_id = null, st_count_id = "select id from xt_count where id = '" + tablename + "_c_'";
		String tablesAr[];
		if ((tablesAr = QueryUtil.query(st_count_id)) != null && tablesAr.length > 0) {
			String res = "";
			count_id = tablesAr[0];
			String group_id = count_id + td.tableName;
			// First pass: td's columns that have an option source, excluding bdxmlx 031, 051 and
			// 052 and hidden columns. Each row yields four values: title (the user-defined name
			// when not empty), column, option source and default flag.
			String sqls = "select case when user_define_name<>'' then user_define_name else display_name end display_name," + "colume_name"
					+ "," + "item_option_source_id" + "," + "is_default_count" + " from "
					+ "xt_tables_define" + " where " + "table_name" + " = '" + td.tableName + "' and "
					+ "item_option_source_id" + " <> '' " + " and  " + "bdxmlx" + " <>'031' and "
					+ "bdxmlx" + " <> '051' and " + "bdxmlx" + " <> '052' "
					+ " and " + "is_hidden" + "<>'1'  ";
			String tables[] = QueryUtil.query(sqls);
			res += "delete from " + ("xt_count_group") + " where " + "count_id" + " = '" + count_id
					+ "' and " + "id" + "  like '" + group_id + "%'" + NEWLINE;

			String deafuld = "";
			// ai << 2 equals ai * 4, the start of row ai in the flat result; e.g. row 2 spans
			// indexes 8 to 11.
			for (int ai = 0; ai < tables.length / 4; ai++) {
				if (tables[(ai << 2) + 1].equalsIgnoreCase("ssbm"))
					continue;
				String group_title = tables[(ai << 2)];
				String table_col_name = tables[(ai << 2) + 1];
				String option_id = tables[(ai << 2) + 2];
				String group_idai = group_id + "_g_" + table_col_name;
				if (tables[(ai << 2) + 3].equals("1")) {
					deafuld += "," + group_idai;
				}
				res += "insert into " + ("xt_count_group") + "" + " ("
						+ "id" + "," + "count_id" + "," + "group_title" + "," + "table_name" + ","
						+ "table_col_name" + "," + "option_id" + ")" + ("values") + "('" + group_idai
						+ "','" + count_id + "','" + group_title + "','" + td.tableName + "','"
						+ table_col_name + "','" + option_id + "')" + NEWLINE;
				// Option source 202 adds a second group on the same column with id suffix _sf, a
				// fixed title and option shengfen.
				if (option_id.equalsIgnoreCase("202")) {
					String group_idsfai = group_idai + "_sf";
					String group_title_sfai = "省份";
					option_id = "shengfen";
					res += "insert into " + ("xt_count_group") + "" + " ("
							+ "id" + "," + "count_id" + "," + "group_title" + "," + "table_name" + ","
							+ "table_col_name" + "," + "option_id" + ")" + ("values") + "('" + group_idsfai
							+ "','" + count_id + "','" + group_title_sfai + "','" + td.tableName + "','"
							+ table_col_name
							+ "','" + option_id + "')" + NEWLINE;
				}
			}

			// Second pass: columns flagged sf_tjssfz 1 with no option source and not hidden, in
			// row_index order, three values per row; each becomes a group with option
			// countontimeopt.
			sqls = "select case when user_define_name<>'' then user_define_name else display_name end display_name," + "colume_name"
					+ "," + "is_default_count" + " from " + "xt_tables_define" + " where " + "table_name"
					+ " = '" + td.tableName + "' and " + "sf_tjssfz" + "='1' and "
					+ "item_option_source_id" + "= ''   and " + "is_hidden" + "<>'1' "
					+ "  order by " + "row_index" + " ";
			tables = QueryUtil.query(sqls);
			for (int ai = 0; ai < tables.length / 3; ai++) {
				String group_title = tables[ai * 3];
				String table_col_name = tables[ai * 3 + 1];
				String option_id = "countontimeopt";
				String group_idai = group_id + "_g_" + table_col_name;
				if (tables[ai * 3 + 2].equals("1")) {
					deafuld += "," + group_idai;
				}
				res += "insert into " + ("xt_count_group") + "" + " ("
						+ "id" + "," + "count_id" + "," + "group_title" + "," + "table_name" + ","
						+ "table_col_name" + "," + "option_id" + ")" + ("values") + "('" + group_idai
						+ "','" + count_id + "','" + group_title + "','" + td.tableName + "','"
						+ table_col_name + "','" + option_id + "')" + NEWLINE;
			}

			String otheroptionid;
			// A non-blank extraInfo adds one group on ar.keyColumn, with the relation label as
			// title and extraInfo as option.
			if (!TextUtils.isBlank(otheroptionid = ar.extraInfo)) {
				String otheroptionid1 = ar.keyColumn;
				String idother = group_id + "_g_" + otheroptionid1;
				if (TextUtils.isBlank(subTableName)) {
					res += "insert into " + ("xt_count_group")
							+ " (" + "id" + "," + "count_id" + "," + "group_title" + ","
							+ "table_name" + "," + "table_col_name" + "," + "option_id" + ")"
							+ ("values") + "('" + idother + "','" + count_id + "','" + ar.label
							+ "','" + tablename + "','" + ar.keyColumn + "','" + otheroptionid + "')"
							+ NEWLINE;
				} else
					res += "insert into " + ("xt_count_group")
							+ " (" + "id" + "," + "count_id" + "," + "group_title" + ","
							+ "table_name" + "," + "table_col_name" + "," + "option_id" + ")"
							+ ("values") + "('" + idother + "','" + count_id + "','" + ar.label
							+ "','" + subTableName + "','" + ar.keyColumn + "','" + otheroptionid + "')"
							+ NEWLINE;
			}
			sqlsub = res + NEWLINE;
		} else
			sqlsub = NEWLINE;
		return sqlsub;
	}
}
