/*
 * Builds an ordered, indented list of related bill records starting from one record, identified by
 * table name and primary key. buildTree first walks outward from the starting node in
 * breadth-first order, using buildChildQuery, and keeps the nodes that yield no further rows. It
 * gives those nodes three-digit sort codes. It then walks from each of them using
 * buildParentQuery, appending three digits per level. Relation filters come from
 * TreeRelationRegistry and table metadata from TableMetaHelper. The final ordering relies on
 * compareTo over the padded sort codes.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 单据树节点
 * <p>
 * 由表名+主键id识别单据实例
 * </p>
 * 
 */
public final class BillTreeNode implements Comparable {
	// 表名
	public String tableName;
	// 名称值
	public String nameColumn;
	// 主键值
	public String pkColumn;
	// 父单据表
	private String parentTable;
	// 父单据主键
	private String parentPk;
	// 表类型
	private String tableLabel;
	// 树支路排序码
	private String sortCode = "";
	// 显示名称
	public String displayPath;

	/**
	 * 加载树节点的内容
	 * 
	 * @param values
	 *            包括表名、名称、主键、父单据表、父单据主键，第7个值为可选的排序码
	 */
	public final void load(String[] values) {
		// Arrays with fewer than six values leave every field unset. Index 5 is trimmed, but the
		// result is discarded.
		if (values.length < 6) {
			return;
		}
		this.tableName = values[0].trim();
		this.nameColumn = values[1].trim();
		this.pkColumn = values[2].trim();
		this.parentTable = values[3].trim();
		this.parentPk = values[4].trim();
		values[5].trim();
		if (values.length < 7 || TextUtils.isBlank(values[6])) {
			this.sortCode = "";
		} else {
			this.sortCode = values[6].trim();
		}

		// Table metadata supplies the label used as a tie-breaker in compareTo and the text that
		// buildTree later prefixes with tree indentation.
		TableDefine existObj = TableMetaHelper.getTableInfo(this.tableName);
		this.tableLabel = existObj.tableType;
		this.displayPath = existObj.displayName;

	}

	public final int compareTo(Object b) {

		BillTreeNode node = (BillTreeNode) b;
		// Differing sort codes are compared as numbers, so equal-length padded codes order
		// correctly. This branch never returns 0; codes with equal numeric values but different
		// text return 1.
		double aCode = 0;
		double bCode = 0;

		// 先按分类排序码
		if (!this.sortCode.equalsIgnoreCase(node.sortCode)) {
			aCode = TextUtils.parseDoubleSafe(this.sortCode);
			bCode = TextUtils.parseDoubleSafe(node.sortCode);
			if (aCode < bCode)
				return -1;
			else
				return 1;
		}

		// 再按表
		if (this.tableName.equalsIgnoreCase(node.tableName)) {
			// Same table orders by key; otherwise nodes order by table label, then by table name
			// within the same label.
			return this.pkColumn.compareTo(node.pkColumn);
		}

		// 再按表类型
		if (this.tableLabel.equalsIgnoreCase(node.tableLabel)) {
			return this.tableName.compareTo(node.tableName);
		}

		// 按表类型
		return this.tableLabel.compareTo(node.tableLabel);

	}

	/**
	 * 节点是否已经包含在list中了
	 * <p>
	 * 按节点的表名、主键来识别唯一
	 * </p>
	 * 
	 * @param list
	 *            节点列表
	 * @return 是否包含
	 */
	private boolean containsNode(ArrayList list) {

		if (list == null) {
			return false;
		}

		BillTreeNode candidate;

		// Identity is table name plus key, ignoring case; other fields are not compared.
		for (int i = 0; i < list.size(); i++) {
			candidate = (BillTreeNode) list.get(i);
			if (this.tableName.equalsIgnoreCase(candidate.tableName) && this.pkColumn.equalsIgnoreCase(candidate.pkColumn)) {
				return true;
			}
		}

		return false;

	}

	/**
	 * Produces a union of selects. Each relation whose target is this node's table contributes a
	 * select from that relation's source table. A non-blank parent table and key add a select of
	 * that single row.
	 */
	private String buildChildQuery() {

		String ret = "";

		ArrayList relations = TreeRelationRegistry.getRelations();

		String sourceFilter;
		StringBuilder sql = new StringBuilder();
		TreeRelation rel;
		for (int i = 0; i < relations.size(); i++) {
			rel = (TreeRelation) relations.get(i);
			if (rel.targetTable.equalsIgnoreCase(this.tableName) && !TextUtils.isBlank(rel.targetToSourceFilter)) {

				if (!TextUtils.isBlank(ret)) {
					ret += " union ";
				}

				sourceFilter = rel.targetToSourceFilter;
				// Placeholders are replaced by quote-escaped node values before the filter is
				// embedded in the SQL.
				while (sourceFilter.indexOf("pkvalue") > 0) {
					sourceFilter = TextUtils.replaceBeforeTag(sourceFilter, "pkvalue", sqlLiteral(this.pkColumn));
				}
				while (sourceFilter.indexOf("name_col_value") > 0) {
					sourceFilter = TextUtils.replaceBeforeTag(sourceFilter, "name_col_value", sqlLiteral(this.nameColumn));
				}

				TableDefine templateObj = TableMetaHelper.getTableInfo(rel.sourceTable);

				sql.setLength(0);
				sql.append("  select '").append(templateObj.tableName).append("' table_name , ").append(templateObj.nameCol)
						.append(" name_col_value,id pk_value,");
				// Each select always yields six columns. Tables whose operate flag is not "1" get
				// empty literals for czbm and cz_id, so the result width stays fixed.
				if (templateObj.operateFlag.equalsIgnoreCase("1")) {
					sql.append(" czbm,cz_id, ");
				} else {
					sql.append(" '' czbm,'' cz_id, ");
				}
				sql.append("'' zy   from ").append(templateObj.tableName).append(" where ").append(sourceFilter);

				ret += sql.toString();

			}
		}
		// czbm and cz_id from a previous query feed parentTable and parentPk through load, so this
		// select fetches the row they point at.
		if (!TextUtils.isBlank(this.parentTable) && !TextUtils.isBlank(this.parentPk)) {
			if (!TextUtils.isBlank(ret)) {
				ret += " union ";
			}

			TableDefine templateObj = TableMetaHelper.getTableInfo(this.parentTable);

			sql.setLength(0);
			sql.append("  select '").append(templateObj.tableName).append("' table_name , ").append(templateObj.nameCol)
					.append(" name_col_value,id pk_value,");
			if (templateObj.operateFlag.equalsIgnoreCase("1")) {
				sql.append(" czbm,cz_id, ");
			} else {
				sql.append(" '' czbm,'' cz_id, ");
			}
			sql.append("'' zy   from ").append(templateObj.tableName).append(" where id = '").append(sqlLiteral(this.parentPk)).append("' ");

			ret += sql.toString();

		}

		return ret;

	}

	/**
	 * Doubles single quotes so the value can sit inside a quoted literal, e.g. O'Neil becomes
	 * O''Neil. Null is returned unchanged.
	 */
	private static String sqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Mirrors buildChildQuery: it matches relations whose source is this table and selects from
	 * the target table. The joined order by xt_tables.type fixes the row order, and buildTree
	 * turns that row order into sort-code suffixes.
	 */
	private String buildParentQuery() {

		String ret = "";

		ArrayList relations = TreeRelationRegistry.getRelations();

		String targetFilter;
		StringBuilder sql = new StringBuilder();
		TreeRelation rel;
		for (int i = 0; i < relations.size(); i++) {
			rel = (TreeRelation) relations.get(i);
			if (rel.sourceTable.equalsIgnoreCase(this.tableName) && !TextUtils.isBlank(rel.sourceToTargetFilter)) {

				if (!TextUtils.isBlank(ret)) {
					ret += " union ";
				}

				targetFilter = rel.sourceToTargetFilter;
				while (targetFilter.indexOf("pkvalue") > 0) {
					targetFilter = TextUtils.replaceBeforeTag(targetFilter, "pkvalue", sqlLiteral(this.pkColumn));
				}
				while (targetFilter.indexOf("name_col_value") > 0) {
					targetFilter = TextUtils.replaceBeforeTag(targetFilter, "name_col_value", sqlLiteral(this.nameColumn));
				}

				TableDefine templateObj = TableMetaHelper.getTableInfo(rel.targetTable);

				sql.setLength(0);
				sql.append("  select '").append(templateObj.tableName).append("' table_name , ").append(templateObj.nameCol)
						.append(" name_col_value,id pk_value,");
				if (templateObj.operateFlag.equalsIgnoreCase("1")) {
					sql.append(" czbm,cz_id, ");
				} else {
					sql.append(" '' czbm,'' cz_id, ");
				}
				sql.append("'' zy   from ").append(templateObj.tableName).append("  where ").append(targetFilter);

				ret += sql.toString();

			}
		}

		if (!TextUtils.isBlank(ret)) {
			// 按树型层次排序
			ret = "select a.* from(" + ret + ") as a ,xt_tables where a.table_name =xt_tables.table_name "
					+ "  order by xt_tables.type ";
		}

		return ret;

	}

	/**
	 * 生成单据树节点
	 * <p>
	 * 树的根节点是生成树时已有的节点，子、孙等节点按排序派生出来。求子孙的SQL合并
	 * </p>
	 * 
	 */
	public final ArrayList buildTree() {

		// The starting node is the first entry in the work queue.
		BillTreeNode root = this;

		// 求子女树
		ArrayList childTree = new ArrayList();
		ArrayList resultTree = new ArrayList();
		resultTree.add(root);

		String sql;
		String[] resp = null;
		String[] oneNode = new String[7];

		BillTreeNode childNode = null;

		boolean canAddAsBottom;

		// Each pass queries for the head of the queue. A node goes to childTree when it has no
		// query or its query returns no rows.
		while (resultTree.size() > 0) {
			sql = ((BillTreeNode) resultTree.get(0)).buildChildQuery();
			canAddAsBottom = true;
			if (TextUtils.isBlank(sql)) {
				// 没有子，已经叶节点了
				childTree.add(resultTree.get(0));
				resultTree.remove(0);
				continue;
			}
			resp = QueryUtil.query(sql);
			// Results are flat, six values per row: table name, name, key, czbm, cz_id and zy.
			// These map onto load's first six values.
			for (int j = 0; j < resp.length / 6; j++) {
				for (int m = 0; m < 6; m++) {
					oneNode[m] = resp[j * 6 + m];
				}
				childNode = new BillTreeNode();
				childNode.load(oneNode);
				canAddAsBottom = false;
				// Duplicates are only checked against nodes still waiting in the queue.
				if (!childNode.containsNode(resultTree)) {
					resultTree.add(childNode);
				}
			}
			/**
			 * 查询没有返回子节点，则标记自己是叶节点
			 */
			if (canAddAsBottom) {
				childTree.add(resultTree.get(0));
			}
			resultTree.remove(0);
		}

		// 子女树按树支号排序
		ArrayList cloneTree = childTree;

		// cloneTree and childTree are the same list, so sorting one orders the other.
		Collections.sort(childTree);

		// Leaves get codes "100", "101", and so on, giving three digits per level.
		for (int i = 0; i < cloneTree.size(); i++) {
			((BillTreeNode) cloneTree.get(i)).sortCode = String.valueOf(i + 100);
		}

		// tree is a separate copy, because the next loop empties childTree through the parentTree
		// alias.
		ArrayList tree = new ArrayList();
		for (int i = 0; i < cloneTree.size(); i++) {
			tree.add(cloneTree.get(i));
		}

		// 求父亲树

		ArrayList parentTree = childTree;// 直接使用原对象

		// Each result row becomes a node whose code is its origin's code plus (row index + 100).
		// For example, the second row found from "101" gets "101101".
		while (parentTree.size() > 0) {
			sql = ((BillTreeNode) parentTree.get(0)).buildParentQuery();
			// The code is read before removal so that new rows can extend it.
			String rootSortCode = ((BillTreeNode) parentTree.get(0)).sortCode;
			parentTree.remove(0);

			if (TextUtils.isBlank(sql)) {
				// 没有父，已经根节点了
				continue;
			}

			resp = QueryUtil.query(sql);
			for (int n = 0; n < resp.length / 6; n++) {
				for (int j = 0; j < 6; j++) {
					oneNode[j] = resp[n * 6 + j];
				}
				oneNode[6] = rootSortCode + String.valueOf(n + 100);

				childNode = new BillTreeNode();
				childNode.load(oneNode);

				tree.add(childNode);

				// New nodes are queued so they are walked in turn. tree receives every row, even
				// repeats.
				if (!childNode.containsNode(parentTree)) {
					parentTree.add(childNode);
				}

			}
		}

		// 求显示路径
		int treeBit = 0;
		// treeBit is the longest code, used as the padding target.
		for (int i = 0; i < tree.size(); i++) {
			if (((BillTreeNode) tree.get(i)).sortCode.length() > treeBit) {
				treeBit = ((BillTreeNode) tree.get(i)).sortCode.length();
			}
		}

		// A code of length 6 gives treePrefix(1) before the display text. Codes are then
		// right-padded with zeros, e.g. "101" becomes "101000" when treeBit is 6, which sorts it
		// before "101100".
		for (int i = 0; i < tree.size(); i++) {
			if (((BillTreeNode) tree.get(i)).sortCode.length() > 3) {
				((BillTreeNode) tree.get(i)).displayPath = TextUtils.treePrefix(((BillTreeNode) tree.get(i)).sortCode.length() / 3 - 1)
						+ ((BillTreeNode) tree.get(i)).displayPath;
			}
			((BillTreeNode) tree.get(i)).sortCode = ((BillTreeNode) tree.get(i)).sortCode
					+ TextUtils.zeroString('0', treeBit - ((BillTreeNode) tree.get(i)).sortCode.length());
		}

		Collections.sort(tree);

		return tree;

	}

}
