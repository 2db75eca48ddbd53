/*
 * Generates and runs the metadata SQL that turns a registered business table into screens: bills
 * and areas, a list with its keyword, filter, order and column rows, modules, module links, admin
 * grants, menu nodes and a default print template. The public entry points buildBillSql and
 * generateListScript load the table into bill through validateTable. They then call builders that
 * return insert text and append matching deletes to the shared deleteSql. Ids pass between
 * builders through instance fields, so bill ids must be set before buildSql, and buildSql must run
 * before the grant and menu builders. Deletes run as one batch before the inserts, so a rerun
 * replaces earlier rows.
 */
package com.lf.lfbase.bill;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.common.TableDefine2;
import com.lf.lfbase.util.TextUtils;
import com.lf.lfbase.common.AppConfig;
import com.lf.lfbase.common.FormField;
import com.lf.lfbase.common.ViewCacheManager;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import java.util.ArrayList;
import com.lf.lfbase.common.BillAreaItem;
import com.lf.lfbase.common.FilterItem2;
import com.lf.lfbase.common.ListFilterScheme;
import com.lf.lfbase.common.ListItem;
import com.lf.lfbase.common.ListPageBuilder;
import com.lf.lfbase.common.QueryItem;
import com.lf.lfbase.common.SysNameRegistry;
import com.lf.lfbase.common.FilterTemplate;
import com.lf.lfbase.common.ListDefineCache;
import java.util.Vector;
import com.lf.lfbase.common.CaseInsensitiveMap;
import com.lf.lfbase.common.MenuBuilder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import com.lf.lfbase.common.PrintTemplateUtil;
import java.io.FileWriter;
import com.lf.lfbase.common.BillForm;
import com.lf.lfbase.common.FunctionAccessCache;
import com.lf.lfbase.common.PreferenceUtil;
import java.util.HashMap;
import lombok.SneakyThrows;

/**
 * Holds the state of one generation run in mutable instance fields. resetState clears most of
 * them, and each public entry point calls it first. Two generations running on one instance at the
 * same time would mix their ids and their deleteSql.
 */
public final class BillPrinter {

	/**
	 * Prefix for the link_addr of generated modules. buildSql reassigns it before almost every
	 * module block, sometimes to a full page path rather than a folder. That is why each block
	 * sets it again instead of relying on the previous value. Neither resetState nor
	 * generateListScript resets it.
	 */
	private String jspDir = "/emadmin/jsp/common/";

	/**
	 * Name of the primary key column. validateTable replaces this default with
	 * bill.getPrimaryKeyName(). The value becomes the pk_table_col_name of every bill area and, in
	 * generateListScript, the id_table_col_name of the detail link.
	 */
	private String idKey = "id";

	/**
	 * Definition of the table being generated, loaded by validateTable. Almost every builder reads
	 * its columns and flags, so validateTable must run before any of them. buildListItemSql and
	 * the tree check in buildBillSql also write back into it.
	 */
	public TableDefine bill;

	/**
	 * Supplies the list title in listSql when the list id contains _for_count after its first
	 * character. It is public and must be set by the caller before generateListScript, since
	 * listSql dereferences it for such ids.
	 */
	public TableDefine altLabels;

	/**
	 * Menu node id prefix chosen by buildMenuScript: either the trimmed value from the caller or a
	 * free three-digit code. Every generated menu node id starts with it; for example, menuId 120
	 * gives the list node 120100.
	 */
	private String menuId = ""; // 菜单主键

	/**
	 * Prefix of every generated bill, area, module and grant id. It is the table name in
	 * buildBillSql and the table name plus _for_count in generateListScript. For a table named
	 * orders, the list module becomes orders_listModul.
	 */
	private String baseName = ""; // 表单名

	/**
	 * Delete statements collected during a run, one per CRLF-separated line. Builders append to it
	 * while they build their inserts. The entry points execute it as a single batch before any
	 * insert, so regenerated ids never meet old rows.
	 */
	private String deleteSql = ""; // 删除语句

	/**
	 * Id of the add bill. It is non-blank only when buildBillSql runs with needMenu. buildSql uses
	 * it as the gate for the add and import modules and as their display_bill_id, and buildBillSql
	 * uses it as the gate for the add area.
	 */
	private String addBillId = "";

	/**
	 * Holds the id of the update bill, baseName_updateBill, when needMenu is set. A non-blank
	 * value makes buildSql emit both the delete and the modify modules, and makes buildBillSql
	 * create the update area.
	 */
	private String areaId = "";

	/**
	 * Id of the detail bill, baseName_detailBill. buildBillSql always sets it, and buildSql uses
	 * it as the display_bill_id of the detail, workflow, state-change and tree modules.
	 */
	private String detailBillId = "";

	/**
	 * Holds the print bill id, baseName_printBill, and is set only when bill.printFlag is "1".
	 * Together with printFlag it gates the print, reprint and bill export modules and the print
	 * area.
	 */
	private String keyPrefix = ""; // 主键前缀

	/**
	 * Id of the add area, baseName_add. It is also the prefix of its area item ids and of the LIKE
	 * pattern used to delete them.
	 */
	private String addAreaId = "";

	/**
	 * Holds the update area id, baseName_update, not a table name. It serves as the area id and as
	 * the prefix of that area's item ids.
	 */
	private String mainTable = ""; // 主表名

	/**
	 * Id of the detail area, baseName_detail. billAreaItemSql builds its item rows.
	 */
	private String detailAreaId = "";

	/**
	 * Holds the print area id, baseName_print, not an ORDER BY clause. It is set only when the
	 * print bill exists.
	 */
	private String orderBy = ""; // 排序时的 order by 语句

	/**
	 * Id of the generated list, baseName_list: orders_list in buildBillSql and
	 * orders_for_count_list in generateListScript. A non-blank value makes buildSql emit the list,
	 * warning, list print and Excel export modules.
	 */
	private String listId = ""; // 列表标识
	
	/**
	 * When false, buildMenuScript writes only one menu node, which points at the list module.
	 * resetState sets it to true. buildBillSql clears it when neither needMenu nor needListScript
	 * is set, and a non-empty extraItems sets it back.
	 */
	private boolean hasItems;

	/**
	 * A non-empty array forces hasItems to true in buildBillSql; the shown code only reads its
	 * length.
	 */
	private String[] extraItems = new String[0];

	/**
	 * The module ids from here on are derived from baseName by buildSql, for example
	 * baseName_detailModul, and stay empty until it runs. buildPermissionSql, buildMenuScript and
	 * the link builders test them with isBlank to decide which rows to write, so they only carry
	 * meaning after buildSql.
	 */
	private String detailModulId = ""; // 明细modulId

	private String listModulId = ""; // list modulId

	/**
	 * resetState does not clear this id; buildSql assigns it on every run.
	 */
	private String importModulId = ""; // import modulId

	private String addModulId = ""; // add modulId

	private String deleteModulId = ""; // delete modulId

	private String modifyModulId = ""; // modify modulId

	private String printBillModulId = ""; // printBill modulId

	/**
	 * Holds the reprint module id, baseName_printAgainBillModul, not a visibility flag. The module
	 * is inserted, granted and linked only when the print bill exists.
	 */
	private String modifyVisible = "";

	private String exportBillModulId = "";// export modulId

	private String treeModulId = ""; // tree modulId

	private String addTreeModulId = ""; // addTree modulId

	private String billDefineModulId = ""; // billDefine modulId;

	private String wfDefineModulId = "";// wfDefineModulId modulId;

	/**
	 * Id of the warning definition module, baseName_warn_define_main. resetState does not clear
	 * it; generateListScript and buildSql both assign it.
	 */
	private String warnModulId = "";// warnDefineModulId modulId

	private String adminModulId = "";//管理员modulId

	/**
	 * The state-change module ids from here to quxiaoguanbiModulId start as null. resetState sets
	 * the shenhe, qishen, jizhang, quxiaojizhang, jinyong and qiyong ids to empty, but not the
	 * hezhun, quxiaohezhun, guanbi and quxiaoguanbi ids. buildSql assigns each of them only when
	 * its bill flag is "1".
	 */
	private String shenheModulId;//shenheModulId

	private String qishenModulId;//qishenModulId

	private String jizhangModulId;//jizhangModulId

	private String quxiaojizhangModulId;//quxiaojizhangModulId
	
	private String hezhunModulId;//hezhunModulId

	private String quxiaohezhunModulId;//quxiaohezhunModulId

	private String guanbiModulId;//guanbiModulId

	private String quxiaoguanbiModulId;//quxiaoguanbiModulId

	private String jinyongModulId;//jinyongModulId

	private String qiyongModulId;//qiyongModulId

	/**
	 * Assigned as baseName_listPrintModul by both buildSql and generateListScript.
	 */
	private String listPrintModulId;//listPrintModulId

	private String auxModulId;
	
	/**
	 * Holds baseName_printTemplateDefineModul, assigned in buildSql. It is also appended to the
	 * link_addr of its own module as the modul_id query parameter.
	 */
	private String printTemplateDefineModulId;//printTemplateDefineModulId

	/**
	 * When true, buildMenuScript emits only deletes and no menu inserts, and buildBillSql passes
	 * an empty menu id to CountSqlGenerator. buildBillSql copies its isChecked argument here;
	 * generateListScript forces it to false.
	 */
	private boolean checked = false;

	/**
	 * Collects extra updates that set is_total_line on area items. buildRows and buildControlItems
	 * append them for add and update bills. buildBillSql executes the whole string as one
	 * statement after the inserts. resetState does not clear it.
	 */
	private String extraSql = "";
	
	/**
	 * Resets the per-run ids to empty and hasItems to true before a generation. It leaves menuId,
	 * baseName, checked, extraSql, jspDir and several module ids untouched. The entry points set
	 * menuId, baseName and checked themselves right afterwards.
	 */
	private void resetState() {
		hasItems = true;
		deleteSql = "";
		addBillId = "";
		areaId = "";
		detailBillId = "";
		keyPrefix = "";
		addAreaId = "";
		mainTable = "";
		detailAreaId = "";
		orderBy = "";
		listId = "";
		
		detailModulId = ""; // 明细modulId
		listModulId = ""; // list modulId
		addModulId = ""; // add modulId
		deleteModulId = ""; // delete modulId
		modifyModulId = ""; // modify modulId
		printBillModulId = ""; // printBill modulId
		modifyVisible = "";
		exportBillModulId = ""; // export modulId
		treeModulId = ""; // tree modulId
		addTreeModulId = ""; // addTree modulId
		billDefineModulId = ""; // billDefine modulId
		wfDefineModulId = ""; // wfDefineModulId modulId
		adminModulId = "";//管理员modulId
		shenheModulId = "";
		qishenModulId = "";
		jizhangModulId = "";
		quxiaojizhangModulId = "";
		jinyongModulId = "";
		qiyongModulId = "";
		
		listPrintModulId = "";
		printTemplateDefineModulId = "";
	}

	/**
	 * Looks up the table's special column through bill.findSpecialColumn(). Every caller only
	 * tests the result for null. A non-null value switches generation to the tree variant: tree
	 * pages, a tree index module, an add-child module and a single tree menu node.
	 */
	private TableDefine2 getConfig() {
		return this.bill.findSpecialColumn();
	}

	/**
	 * Doubles every single quote so the value can sit inside a SQL string literal; for example,
	 * a'b becomes a''b. A null value stays null.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Checks that the table can be generated and loads its definition into bill and idKey. Every
	 * failure raises an exception carrying a message for the user, and rethrowUnchecked passes it
	 * on unchanged.
	 */
	private void validateTable(String tableName) {
		try {

			// 检查表是否存在
			String sql = "select shbz,jzbz from xt_tables where table_name = '"
					+ quoteLiteral(tableName) + "'";
			// A null result is taken to mean the table has no row in xt_tables, so generation
			// stops before anything is built.
			String[] r = com.lf.lfbase.db.QueryUtil.query(sql);
			if (r == null) {
				throw new Exception("需要建立的表单不存在");
			}

			// 检查“名称”列、“日期”列是否存在------------------------------------------------------------------------------
			this.bill = TableMetaHelper.getTableInfo(tableName);
			// A configured name column and a configured date column must each appear exactly once
			// in xt_tables_define for this table; zero rows or several rows throw. The date column
			// lrrq is exempt from this check.
			if (!TextUtils.isBlank(bill.nameCol)
					|| !TextUtils.isBlank(bill.dateCol)) {
				String colume_name = "";
				if (!TextUtils.isBlank(bill.nameCol)) {
					colume_name += "  colume_name = '" + quoteLiteral(bill.nameCol) + "' ";
					sql = "select id from xt_tables_define where table_name = '"
							+ quoteLiteral(tableName) + "' and " + colume_name;
					r = com.lf.lfbase.db.QueryUtil.query(sql);
					if (r == null || r.length != 1) {
						throw new Exception("名称字段在表定义中不存在！");
					}
				}

				if (!TextUtils.isBlank(bill.dateCol)
						&& !bill.dateCol.equalsIgnoreCase("lrrq")) {
					// colume_name is reassigned here rather than appended, so the date query does
					// not also carry the name condition.
					colume_name = "  colume_name = '" + quoteLiteral(bill.dateCol) + "' ";
					sql = "select id from xt_tables_define where table_name = '"
							+ quoteLiteral(tableName) + "' and " + colume_name;
					r = com.lf.lfbase.db.QueryUtil.query(sql);
					if (r == null || r.length != 1) {
						throw new Exception("日期字段在表定义中不存在！");
					}
				}
			}
			// -------------------------------------------------------------------------------------------------

			// 得到ID的key
			this.idKey = bill.getPrimaryKeyName();

			// indexOf returning 0 means the lower-cased name starts with xt_, for example XT_USER.
			// Such tables return here once the key is known and skip the reserved-column check.
			int i = tableName.toLowerCase().indexOf("xt_");
			// 表以 xt_ 开头时跳过字段检查
			if (i == 0) {
				return;
			}

			String systemColumnNames = AppConfig.systemColumnNames; // 系统字段设置
			String systemTableNames = AppConfig.systemTableNames;// 系统不受影响表名设置

			// systemTableNames is a comma list compared case-insensitively. A listed table also
			// skips the reserved-column check.
			String[] tables = TextUtils.splitTrimmed(systemTableNames, ",");

			// 系统表不做字段占用检查
			boolean sysTable = false;
			for (int q = 0; q < tables.length; ++q) {
				if (tableName.equalsIgnoreCase(tables[q])) {
					sysTable = true;
					break;
				}
			}
			if (sysTable) {
				return;
			}

			// Throws if any column not flagged as a system item (sysItemFlag other than "1") uses
			// a name from systemColumnNames, compared case-insensitively. For example, reserved
			// names lrr,lrrq and a user column LRRQ stop generation, with the whole reserved list
			// in the message. A blank setting skips the check.
			if (!TextUtils.isBlank(systemColumnNames)) {
				String[] names = TextUtils.splitTrimmed(systemColumnNames, ",");
				for (i = 0; i < this.bill.columns.size(); i++) {
					for (int j = 0; j < names.length; j++) {
						if (!((TableDefine2) this.bill.columns.get(i)).sysItemFlag
								.equalsIgnoreCase("1")) {
							if (((TableDefine2) this.bill.columns.get(i)).columnName
									.equalsIgnoreCase(names[j])) {
								throw new Exception("表控制字段:"
										+ systemColumnNames
										+ " 其中之一 已经被占用!");
							}
						}

					}
				}
			}

		} catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
	}

    /**
     * 导出EXCEL模块id
     */
    private String listExportExcelModulId;

    /**
     * Builds the count list for a table: the list row, keyword, filter, order and column rows,
     * four module types, and the list, warning, print and Excel export modules with their links,
     * admin grants and one menu node. It executes them and then builds the filter schemes through
     * buildListConfig. The first argument is the table name, map supplies the display name and the
     * sub table name, and str is the menu id passed to buildMenuScript.
     */
    public final void generateListScript(String sql, TableDefine map, String str,
                                         boolean flag, boolean flag2) {
        TableMetaHelper.clearCache();
        ArrayList<String> list = new ArrayList<String>();

        resetState();
        // checked is forced to false, so the menu block near the end always writes its node.
        checked = false;
        validateTable(sql);
        TableMetaHelper.clearCache();
        // Only the menuId side effect of this call is kept: the returned script is ignored, and
        // the next line discards the deletes it appended. It runs before listModulId is set, so
        // for a non-tree table it produces no inserts anyway.
        buildMenuScript(str);
        // Clearing here also drops the menu deletes from buildMenuScript. The menu block near the
        // end puts its own delete for its node into the insert sequence instead.
        deleteSql = "";

        // For example, table orders gives baseName orders_for_count and listId
        // orders_for_count_list; every id below is built from these two.
        baseName = sql + "_for_count";
        listId = baseName + "_list";
        // An empty where condition and an empty title leave default_filter empty. Because the id
        // contains _for_count, the title comes from altLabels.
        list.add(listSql(listId, "", ""));
        String list_sql = "";

        // Each builder returns CRLF-separated statements. Splitting them lets each statement run
        // in its own executeUpdate, while the builders' delete lines go into deleteSql.
        String scripts[] = TextUtils.splitTrimmed(keywordItemSql(listId), "\r\n");
        for (int i = 0; i < scripts.length; i++) {
            list.add(scripts[i]);
        }

        // buildFilterScripts returns the filter delete in slot 0 and the inserts in slot 1. The
        // delete joins the batch and the inserts join the list.
        String details[] = buildFilterScripts(bill, listId);
        deleteSql += details[0];//delete 语句
        list_sql = details[1];

        scripts = TextUtils.splitTrimmed(list_sql, "\r\n");
        for (int i = 0; i < scripts.length; i++) {
            list.add(scripts[i]);
        }

        // Order items go in before list items; both builders queue their own deletes for this list
        // id.
        list_sql = buildOrderScript(listId);
        scripts = TextUtils.splitTrimmed(list_sql, "\r\n");
        for (int i = 0; i < scripts.length; i++) {
            list.add(scripts[i]);
        }

        // Because this list id contains _for_count_list, buildListItemSql also sets primary to "0"
        // on the bill's column objects.
        list_sql = buildListItemSql(listId);
        scripts = TextUtils.splitTrimmed(list_sql, "\r\n");
        for (int i = 0; i < scripts.length; i++) {
            list.add(scripts[i]);
        }
        // Four module types are created per count list, one each for the list, print, Excel export
        // and warning modules. All get code_order 9999 and the display name from map.
        String moduleTypeListId = baseName + "_type_list";
        String moduleTypePrintId = baseName + "_type_print";
        String moduleTypeExportExcelId = baseName + "_type_export_excel";
        String moduleTypeWarnId = baseName + "_type_warn";

        //list_sql为创建功能模块定义的sql语句
        deleteSql += "   delete xt_modul_type where id like '" + baseName + "_type%'" + "\r\n";
        list_sql = "";
        list_sql += "insert into xt_modul_type( id ,name ,sfksq ,sfkgcd ,link_small_icon ,link_big_icon,code_order )";
        list_sql += " values ('" + moduleTypeListId + "','" + map.displayName + "','1','1','','',9999)" + "\r\n";
        list_sql += "insert into xt_modul_type( id ,name ,sfksq ,sfkgcd ,link_small_icon ,link_big_icon,code_order )";
        list_sql += " values ('" + moduleTypePrintId + "','" + map.displayName + "打印" + "','1','1','','',9999)" + "\r\n";
        list_sql += "insert into xt_modul_type( id ,name ,sfksq ,sfkgcd ,link_small_icon ,link_big_icon,code_order )";
        list_sql += " values ('" + moduleTypeExportExcelId + "','" + map.displayName + "导出Excel" + "','1','1','','',9999)" + "\r\n";
        list_sql += "insert into xt_modul_type( id ,name ,sfksq ,sfkgcd ,link_small_icon ,link_big_icon,code_order )";
        list_sql += " values ('" + moduleTypeWarnId + "','" + map.displayName + "预警定义" + "','1','1','','',9999)" + "\r\n";
        // The list module's link_addr uses jspDir, which is not reset here. It holds whatever
        // value the last buildSql run on this instance left, or the initial common folder on a
        // fresh instance.
        listModulId = baseName + "_listModul";

        warnModulId = baseName + "_warn_define_main";
        deleteSql += "   delete  from xt_modul where id =  '" + listModulId + "'" + "\r\n";
        deleteSql += "   delete  from xt_modul where id =  '" + warnModulId + "'" + "\r\n";
        String warnModulName = bill.displayName + "预警定义";
        list_sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name,is_bill_item_qx) "
                + "values( '" + listModulId + "','" + map.displayName + "','','" + jspDir + "list.jsp" + "','0','','"
                + listId + "','1','" + moduleTypeListId + "','','" + bill.tableName + "','1')" + "\r\n";

        // The warning module always points at the fixed warning definition page and uses the
        // warning module type created above.
        list_sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name) "
                + "values( '" + warnModulId + "','" + warnModulName + "','','/emadmin/jsp/xtwh/warn_plate/warn_define_main.jsp" + "','0','','"
                + listId + "','1','" + moduleTypeWarnId + "','','" + bill.tableName + "')" + "\r\n";
        listPrintModulId = baseName + "_listPrintModul";
        deleteSql += "   delete  from xt_modul where id =  '" + listPrintModulId + "'" + "\r\n";
        list_sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name,is_bill_item_qx) "
                + "values( '" + listPrintModulId + "','" + map.displayName + "打印','','" + jspDir + "listprint.jsp" + "','0','','"
                + listId + "','1','" + moduleTypePrintId + "','','" + bill.tableName + "','1')" + "\r\n";
        listExportExcelModulId = baseName + "_listExportExcelModul";
        deleteSql += "   delete  from xt_modul where id =  '" + listExportExcelModulId + "'" + "\r\n";
        list_sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name,is_bill_item_qx) "
                + "values( '" + listExportExcelModulId + "','" + map.displayName + "导出EXCEL','','" + jspDir + "listexportexcel.jsp" + "','0','','"
                + listId + "','1','" + moduleTypeExportExcelId + "','','" + bill.tableName + "','1')" + "\r\n";
        deleteSql += "   delete  from xt_bill_modul_define where bill_id =  '" + listId + "'" + "\r\n";
        // listId comes from baseName here, so it always contains _for_count_list and the first
        // branch runs. The detail link targets the table's own detail module and carries
        // table.idKey as its id column.
        if (listId.indexOf("_for_count_list") >= 0) {
            list_sql += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,id_table_col_name,is_depand,is_father)"
                    + "values ('" + listId + "_detailModul" + "','" + listId + "','1','" + bill.tableName + "_detailModul','','0','0','0','" + bill.tableName + "." + idKey + "','1','0')" + "\r\n";
        } else {
            list_sql += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father)"
                    + "values ('" + listId + "_detailModul" + "','" + listId + "','1','" + bill.tableName + "_detailModul','','0','0','0','1','1')" + "\r\n";
        }
        // The warning, print and Excel export links name listModulId as their bill_modul_id, tying
        // them to the list module; the detail link above has no such column.
        list_sql += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)"
                + "values ('" + listId + "_warn_define_main" + "','" + listId + "','1','" + warnModulId + "','预警定义','0','0','1','1','1','" + listModulId + "')" + "\r\n";
        list_sql += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)"
                + "values ('" + listId + "_listPrintModul" + "','" + listId + "','1','" + listPrintModulId + "','','0','0','1','1','1','" + listModulId + "')" + "\r\n";
        list_sql += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)"
                + "values ('" + listId + "_listExportExcelModul" + "','" + listId + "','1','" + listExportExcelModulId + "','导出EXCEL','0','0','1','1','1','" + listModulId + "')" + "\r\n";
        // Each module gets a delete and an insert in xt_qxz_qx for the admin group with data_qx
        // "4". Grant ids are baseName plus a suffix, for example orders_for_count_admin_listModul.
        deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + listModulId + "' and qxz_id='admin' " + "\r\n";
        deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + warnModulId + "' and qxz_id='admin' " + "\r\n";
        list_sql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName + "_admin_listModul" + "','admin','" + listModulId + "','4')" + "\r\n";
        list_sql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName + "_admin_warnModul" + "','admin','" + warnModulId + "','4')" + "\r\n";
        deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + listExportExcelModulId + "' and qxz_id='admin' " + "\r\n";
        list_sql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName + "_admin_listExportExcelModul" + "','admin','" + listExportExcelModulId + "','4')" + "\r\n";
        deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + listPrintModulId + "' and qxz_id='admin' " + "\r\n";
        list_sql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName + "_admin_listPrintModul" + "','admin','" + listPrintModulId + "','4')" + "\r\n";
        // checked was set to false at the start, so this block always runs. It deletes and
        // reinserts the node menuId plus AppConfig.typeCode180, named after map.displayName and
        // pointing at the list module.
        if (!checked) {
            list_sql += "delete xt_menu_tree where id='" + menuId + AppConfig.typeCode180 + "'" + "\r\n";
            String menuName = bill.displayName;
            if (bill != null) {
                menuName = map.displayName;
            }
            list_sql += "insert into xt_menu_tree (id,name,modul_id) values('" + menuId + AppConfig.typeCode180 + "','" + menuName + "','" + listModulId + "')";
            list_sql += "\r\n";
        }

        scripts = TextUtils.splitTrimmed(list_sql, "\r\n");
        for (int i = 0; i < scripts.length; i++) {
            list.add(scripts[i]);
        }

        /**
         * 先执行删除操作
         */
        String scripts1[] = TextUtils.splitTrimmed(deleteSql, "\r\n");
        UpdateUtil.executeBatch(scripts1);

        String listSqls[] = new String[list.size()];
        list.toArray(listSqls);
        for (int i = 0; i < listSqls.length; i++) {
            UpdateUtil.executeUpdate(listSqls[i]);
        }
        // Builds the filter template and schemes for the new list, with the given table as the
        // main table and map.tableName as the sub table.
        buildListConfig(sql, map.tableName, listId);
        ListSqlGenerator.rebuildItemsFor(sql);

        ViewCacheManager.refreshAllCaches();

    }

    /**
     * 重新生成表对应列表的默认显示字段
     *
     * @param tableName 表名
     */
    public static void updateDefaultItems(String tableName) {
        // Rebuilds default_items for two list ids, tableName_for_count_List and tableName_List.
        // Each query result is read as the id in slot 0 and table_names in slot 1; a result with
        // fewer than two values skips that list.
        String sql = "select id,table_names from xt_list where id = '" + tableName + "_for_count_List'";
        String list[] = QueryUtil.query(sql);
        if (list != null && list.length > 1) {
            buildDefaultItems(tableName, list[0], TextUtils.splitTrimmed(list[1], ","));
        }
        sql = "select id,table_names from xt_list where id = '" + tableName + "_List'";
        list = QueryUtil.query(sql);
        if (list != null && list.length > 1) {
            buildDefaultItems(tableName, list[0], TextUtils.splitTrimmed(list[1], ","));
        }
    }

    /**
     * 根据list的id和表名重新生成列表的默认显示字段
     *
     * @param tableName
     * @param listId
     * @param tableNames
     */
    private static void buildDefaultItems(String tableName, String listId, String[] tableNames) {
        // Builds the comma list stored in xt_list.default_items. It first takes the list columns
        // of every table in tableNames whose name contains tableName. It then adds the ywbm_id,
        // ywy_id and upload main columns already on the list whose title has no parenthesis. The
        // result starts with a comma, for example ",mc,rq,ywy_id". Blank inputs or an empty table
        // list leave the row unchanged.
        String columnNames = "";
        if (TextUtils.isBlank(tableName) || TextUtils.isBlank(listId) || tableNames.length <= 0) {
            return;
        }

        for (int i = 0; i < tableNames.length; i++) {
            // This is a substring match: for tableName orders, both orders and orders_item are
            // included.
            if (tableNames[i].indexOf(tableName) >= 0) {
                String sql = "select colume_name from xt_tables_define where is_list = '1' and table_name = '" + tableNames[i] + "'  and is_hidden <> '1' ";
                // Count lists use the is_sub_list columns of the main table itself, excluding
                // is_required_sum columns, and the is_list columns of other tables. Plain lists
                // always use is_list. Both orders follow row_index.
                if (listId.toLowerCase().indexOf("for_count_list") >= 0) {
                    if (!TextUtils.isBlank(tableNames[i]) && tableNames[i].equalsIgnoreCase(tableName)) {
                        sql = "select colume_name from xt_tables_define where is_sub_list = '1' and table_name = '" + tableNames[i] + "'  and is_hidden <> '1' and is_required_sum<>'1' ";
                    }
                    sql += " order by row_index ";
                } else {
                    sql = "select colume_name from xt_tables_define  where is_list = '1' and table_name = '" + tableNames[i] + "'  and is_hidden <> '1'  order by row_index ";
                }
                String list[] = QueryUtil.query(sql);
                for (int j = 0; j < list.length; j++) {
                    columnNames += "," + list[j];
                }
            }
        }
        // The subquery accepts any column named as upload_main_col_name in any table. The title
        // filter drops derived items whose titles contain a parenthesis, such as the year, quarter
        // and month items added by buildListItemSql.
        String sql = "select table_col_name from xt_list_item  where list_id = '"
                + listId
                + "' and table_name = '" + tableName
                + "' "
                + " and (table_col_name in ('ywbm_id','ywy_id') "
                + " or table_col_name "
                + "in (select distinct upload_main_col_name "
                + " from xt_tables_define where upload_main_col_name <> '')) and item_title not like '%(%' "
                + "order by row_index ";

        String list[] = QueryUtil.query(sql);
        for (int i = 0; i < list.length; i++) {
            columnNames += "," + list[i];
        }
        // Overwrites default_items completely with the collected list.
        sql = "update xt_list set default_items = '" + columnNames + "' where id = '" + listId + "'";
        UpdateUtil.executeUpdate(sql);

    }

    /**
     * 收集作为控制项的列表字段名，以逗号分隔
     *
     * @return
     */
    private String collectListColumns() {
        // Returns the qx_bm_cols value: columns flagged qxBm "1" or with option source 000, each
        // prefixed by a comma, for example ",bm_id,ssbm". An empty string means no such column
        // exists.
        String script = "";

        for (int i = 0; i < bill.columns.size(); i++) {
            TableDefine2 map = (TableDefine2) bill.columns.get(i);

            if (map.qxBm.equalsIgnoreCase("1")) {
                script += "," + map.columnName;
            } else {
                if (TextUtils.isBlank(map.itemOptionSourceId) == false) {
                    if (map.itemOptionSourceId.equalsIgnoreCase("000")) {
                        script += "," + map.columnName;
                    }
                }
            }
        }
        return script;
    }

    /**
     * 收集作为控制项的人员相关字段名，以逗号分隔
     *
     * @return
     */
    private String collectEditColumns() {
        // Returns the qx_ry_cols value: columns flagged qxRy "1" or with option source 001, 002 or
        // 003. Each name is comma-prefixed, as in collectListColumns.
        String script = "";

        for (int i = 0; i < bill.columns.size(); i++) {
            TableDefine2 map = (TableDefine2) bill.columns.get(i);

            if (map.qxRy.equalsIgnoreCase("1")) {
                script += "," + map.columnName;
            } else {
                if (TextUtils.isBlank(map.itemOptionSourceId) == false) {
                    if (map.itemOptionSourceId.equalsIgnoreCase("001") ||
                            map.itemOptionSourceId.equalsIgnoreCase("002") ||
                            map.itemOptionSourceId.equalsIgnoreCase("003")) {
                        script += "," + map.columnName;
                    }
                }
            }
        }
        return script;
    }

    /**
     * 读取调整后的bill模板内容
     *
     * @param tableName
     * @return
     */
    private static String loadBillTemplate(String tableName) {
        // Reads a hand-adjusted template from xt_bills_after_adjust by bill id; the parameter
        // receives ids such as orders_addBill. It returns "" when none exists, which makes
        // buildBillSql generate the layout itself.
        String sql = "select bill_template from xt_bills_after_adjust where id = '" + tableName + "'";
        String list[] = QueryUtil.query(sql);
        if (list != null && list.length > 0) {
            return list[0];
        }
        return "";
    }

    /**
     * 重复项控制追加项名称
     *
     * @param template
     * @param list
     * @param operatorType
     * @return
     */
    private String buildControlItems(ArrayList list, String template, String operatorType) {
        // Keeps an adjusted template and appends a span row only for columns whose
        // control_id_<column> name is not yet in it, so layout edits survive regeneration. For add
        // and update it also queues an is_total_line update in extraSql for each appended column.
        // The area id is tableName_operatorType, for example orders_add.
        String temp = template;

        for (int i = 0; i < list.size(); i++) {
            TableDefine2 map = (TableDefine2) list.get(i);
            if (temp.indexOf("control_id_" + map.columnName) > 0) {

                continue;
            }

            // The row index passed on is the column's position i in the list, not a count of the
            // rows appended.
            FormField formField = new FormField(((TableDefine2) list.get(i)).columnName, TextUtils.spaceNameChars(((TableDefine2) list.get(i)).displayName, 4));

            temp += FormField.renderSpanRow(formField, i);
            if (operatorType.equalsIgnoreCase("add") ||
                    operatorType.equalsIgnoreCase("update")) {
                extraSql += " update xt_bill_area_item set is_total_line='1' where table_col_name='" + ((TableDefine2) list.get(i)).columnName + "' and area_id='" + ((TableDefine2) list.get(i)).tableName + "_" + operatorType + "' ";
            }
        }
        return temp;
    }    // 所产生的额外sql

    /**
     * 按显示顺序把表单元排成行，返回 {行数, html}；合计行在 add/update 模式下记入 extraSql
     */
    private String[] buildRows(ArrayList items, String mode) {
        // Lays out items two per row in list order and returns {row count, html}. An item with
        // pyzj "1" takes a full-width row, and an item followed by such an item sits alone with an
        // empty right cell. The first loop covers the leading items with sysItemFlag "0", whose
        // count is addIndex; its last odd item becomes a full-width row. The second loop lays out
        // the rest the same way, but there a final odd item only spans when it has pyzj "1".
        // Spanning rows in add or update mode queue an is_total_line update in extraSql.
        String[] result = new String[2];int addIndex;FormField leftField, rightField;String html = "";int row = 0;int index = 0;
        // Example with four non-system items A, B, C (pyzj "1") and D: A and B share row 0, C
        // spans row 1, and D, the last of addIndex 4, spans row 2. The result is {"3", html}.
        // Counting the flag "0" items into addIndex assumes they come before all other items in
        // the list.
        addIndex = 0;for (int i = 0; i < items.size(); i++) if (((TableDefine2) items.get(i)).sysItemFlag.equalsIgnoreCase("0")) addIndex++;while (index < addIndex) {if (index + 1 == addIndex) {leftField = new FormField(((TableDefine2) items.get(index)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) items.get(index)).displayName, 4));
                html += FormField.renderSpanRow(leftField, row);if (mode.equalsIgnoreCase("add") || mode.equalsIgnoreCase("update")) extraSql += " update xt_bill_area_item set is_total_line='1' where table_col_name='" + ((TableDefine2) items.get(index)).columnName + "' and area_id='" + ((TableDefine2) items.get(index)).tableName + "_" + mode + "' ";index++;row++;break;}if (((TableDefine2) items.get(index)).pyzj.equals("1")) {leftField = new FormField(((TableDefine2) items.get(index)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) items.get(index)).displayName, 4));html += FormField.renderSpanRow(leftField, row);if (mode.equalsIgnoreCase("add") || mode.equalsIgnoreCase("update")) extraSql += " update xt_bill_area_item set is_total_line='1' where table_col_name='" + ((TableDefine2) items.get(index)).columnName + "' and area_id='" + ((TableDefine2) items.get(index)).tableName + "_" + mode + "' ";index++;row++;} else {if (((TableDefine2) items.get(index + 1)).pyzj.equals("1")) {leftField = new FormField(((TableDefine2) items.get(index)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) items.get(index)).displayName, 4));html += FormField.renderRowPair(leftField, null, row);index++;row++;} else {leftField = new FormField(((TableDefine2) items.get(index)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) items.get(index)).displayName, 4));rightField = new FormField(((TableDefine2) items.get(index + 1)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) items.get(index + 1)).displayName, 4));html += FormField.renderRowPair(leftField, rightField, row);index += 2;row++;}}}while (index < items.size()) {if (index + 1 == items.size()) {leftField = new FormField(((TableDefine2) items.get(index)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) items.get(index)).displayName, 4));
                // When one item is left at the end, it spans the row only with pyzj "1"; otherwise
                // it gets a row with an empty right cell. Either way the loop ends through break.
                if (((TableDefine2) items.get(index)).pyzj.equals("1")) {html += FormField.renderSpanRow(leftField, row);if (mode.equalsIgnoreCase("add") || mode.equalsIgnoreCase("update")) extraSql += " update xt_bill_area_item set is_total_line='1' where table_col_name='" + ((TableDefine2) items.get(index)).columnName + "' and area_id='" + ((TableDefine2) items.get(index)).tableName + "_" + mode + "' ";} else {html += FormField.renderRowPair(leftField, null, row);}row++;break;}if (((TableDefine2) items.get(index)).pyzj.equals("1")) {leftField = new FormField(((TableDefine2) items.get(index)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) items.get(index)).displayName, 4));html += FormField.renderSpanRow(leftField, row);if (mode.equalsIgnoreCase("add") || mode.equalsIgnoreCase("update")) extraSql += " update xt_bill_area_item set is_total_line='1' where table_col_name='" + ((TableDefine2) items.get(index)).columnName + "' and area_id='" + ((TableDefine2) items.get(index)).tableName + "_" + mode + "' ";index++;row++;} else {if (((TableDefine2) items.get(index + 1)).pyzj.equals("1")) {leftField = new FormField(((TableDefine2) items.get(index)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) items.get(index)).displayName, 4));html += FormField.renderRowPair(leftField, null, row);index++;row++;} else {leftField = new FormField(((TableDefine2) items.get(index)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) items.get(index)).displayName, 4));rightField = new FormField(((TableDefine2) items.get(index + 1)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) items.get(index + 1)).displayName, 4));html += FormField.renderRowPair(leftField, rightField, row);index += 2;row++;}}}result[0] = String.valueOf(row);result[1] = html;return result;
    }

    /**
     * @param items   : 当前area要显示的表单元数据，顺序即为显示顺序
     * @return {行数, 印刷html}
     */
    public final String[] buildPrintHtml(ArrayList items) {int count = 0;String[] result = new String[2];String width = "680";if (!com.lf.lfbase.util.TextUtils.isBlank(bill.printCols)) width = bill.printCols;TableDefine setting = null;try {setting = TableMetaHelper.getTableInfo(((TableDefine2) items.get(0)).tableName);} catch (Exception e) {}ArrayList headerItems = new ArrayList();ArrayList mainItems = new ArrayList();ArrayList subItems = new ArrayList();ArrayList footerItems = new ArrayList();String headerHtml = "";String mainHtml = "";int mainCells = 0;FormField leftField;FormField rightField;for (int index = 0; index < items.size(); index++) {if (("," + setting.headers + ",").indexOf(((TableDefine2) items.get(index)).columnName + ",") >= 0) {headerItems.add(items.get(index));} else if (("," + setting.footers + ",").indexOf(((TableDefine2) items.get(index)).columnName + ",") >= 0) {footerItems.add(items.get(index));} else {if (((TableDefine2) items.get(index)).sysItemFlag.equalsIgnoreCase("0")) mainCells++;mainItems.add(items.get(index));}}if (headerItems.size() > 0) {count++;headerHtml += "<div id=\"div_head\" style=\"width: " + width + "px; font-size: 18px; text-align: center;z-index:2\" onmouseover=\"this.style.backgroundColor='yellow'\" onmouseout=\"this.style.backgroundColor='#FFFFFF'\">" + "\r\n";headerHtml += "<table class=\"x_bill_print_header_table\" cellspacing=\"0\"><tr>";for (int index = 0; index < headerItems.size(); index++) {if (index == 0) {headerHtml += "<td class=\"x_bill_print_header_td\" align=\"left\">" + ((TableDefine2) headerItems.get(index)).displayName + ": <input type=\"text\" name=\"control_id_" + ((TableDefine2) headerItems.get(index)).columnName + "\"  value=\"" + ((TableDefine2) headerItems.get(index)).displayName + "\"></td>";} else if (index == headerItems.size() - 1) {headerHtml += "<td class=\"x_bill_print_header_td\"  align=\"right\">" + ((TableDefine2) headerItems.get(index)).displayName + ": <input type=\"text\" name=\"control_id_" + ((TableDefine2) headerItems.get(index)).columnName + "\"  value=\"" + ((TableDefine2) headerItems.get(index)).displayName + "\"></td>";} else {headerHtml += "<td class=\"x_bill_print_header_td\"  align=\"center\">" + ((TableDefine2) headerItems.get(index)).displayName + ": <input type=\"text\" name=\"control_id_" + ((TableDefine2) headerItems.get(index)).columnName + "\"  value=\"" + ((TableDefine2) headerItems.get(index)).displayName + "\"></td>";}}headerHtml += "</tr></table></div>";}int index = 0;while (index < mainCells) {if (index + 1 == mainCells) {leftField = new FormField(((TableDefine2) mainItems.get(index)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) mainItems.get(index)).displayName, 4));mainHtml += FormField.renderPrintSpanRow(leftField, setting.printType);index++;count++;break;}if (((TableDefine2) mainItems.get(index)).pyzj.equals("1")) {leftField = new FormField(((TableDefine2) mainItems.get(index)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) mainItems.get(index)).displayName, 4));mainHtml += FormField.renderPrintSpanRow(leftField, setting.printType);index++;count++;} else {if (((TableDefine2) mainItems.get(index + 1)).pyzj.equals("1")) {leftField = new FormField(((TableDefine2) mainItems.get(index)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) mainItems.get(index)).displayName, 4));mainHtml += FormField.renderPrintRowPair(leftField, null, setting.printType);index++;count++;} else {leftField = new FormField(((TableDefine2) mainItems.get(index)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) mainItems.get(index)).displayName, 4));rightField = new FormField(((TableDefine2) mainItems.get(index + 1)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) mainItems.get(index + 1)).displayName, 4));mainHtml += FormField.renderPrintRowPair(leftField, rightField, setting.printType);index += 2;count++;}}}while (index < mainItems.size()) {if (index + 1 == mainItems.size()) {leftField = new FormField(((TableDefine2) mainItems.get(index)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) mainItems.get(index)).displayName, 4));if (((TableDefine2) mainItems.get(index)).pyzj.equals("1")) {mainHtml += FormField.renderPrintSpanRow(leftField, setting.printType);} else {mainHtml += FormField.renderPrintRowPair(leftField, null, setting.printType);}count++;break;}if (((TableDefine2) mainItems.get(index)).pyzj.equals("1")) {leftField = new FormField(((TableDefine2) mainItems.get(index)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) mainItems.get(index)).displayName, 4));mainHtml += FormField.renderPrintSpanRow(leftField, setting.printType);index++;count++;} else {if (((TableDefine2) mainItems.get(index + 1)).pyzj.equals("1")) {leftField = new FormField(((TableDefine2) mainItems.get(index)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) mainItems.get(index)).displayName, 4));mainHtml += FormField.renderPrintRowPair(leftField, null, setting.printType);index++;count++;} else {leftField = new FormField(((TableDefine2) mainItems.get(index)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) mainItems.get(index)).displayName, 4));rightField = new FormField(((TableDefine2) mainItems.get(index + 1)).columnName, com.lf.lfbase.util.TextUtils.spaceNameChars(((TableDefine2) mainItems.get(index + 1)).displayName, 4));mainHtml += FormField.renderPrintRowPair(leftField, rightField, setting.printType);index += 2;count++;}}}if (mainHtml.length() > 0) {mainHtml = "<div id=\"div_main\" style=\"width: " + width + "px; font-size: 18px; text-align: center;z-index:2\" onmouseover=\"this.style.backgroundColor='yellow'\" onmouseout=\"this.style.backgroundColor='#FFFFFF'\">" + "\r\n" + "<table class=\"x_bill_print_body_table" + setting.printType + "\" cellspacing=\"0\">" + mainHtml + "</table></div>" + "\r\n";}String html = headerHtml + mainHtml;html += "<div id=\"div_sub\" style=\"width: " + width + "px; font-size: 18px; text-align: center;z-index:2\" onmouseover=\"this.style.backgroundColor='yellow'\" onmouseout=\"this.style.backgroundColor='#FFFFFF'\">" + "\r\n";html += "<!-- sub_area -->" + "\r\n";html += "</div>" + "\r\n";
        // Footer columns, those listed in setting.footers, become one table row. The first cell is
        // left-aligned, the last right-aligned and the others centered, each with an input named
        // control_id_<column>. Header columns are handled the same way above. The returned count
        // adds one for the header, one per main row and one for the footer. The settings come from
        // the first item's table, so items must not be empty.
        if (footerItems.size() > 0) {count++;html += "<div id=\"div_foot\" style=\"width: " + width + "px; font-size: 18px; text-align: center;z-index:4\" onmouseover=\"this.style.backgroundColor='yellow'\" onmouseout=\"this.style.backgroundColor='#FFFFFF'\">" + "\r\n";html += "<table class=\"x_bill_print_footer_table\" cellspacing=\"0\"><tr>";for (int i = 0; i < footerItems.size(); i++) {if (i == 0) {html += "<td class=\"x_bill_print_footer_td\" align=\"left\">" + ((TableDefine2) footerItems.get(i)).displayName + ": <input type=\"text\" name=\"control_id_" + ((TableDefine2) footerItems.get(i)).columnName + "\"  value=\"" + ((TableDefine2) footerItems.get(i)).displayName + "\"></td>";} else if (i == footerItems.size() - 1) {html += "<td class=\"x_bill_print_footer_td\" align=\"right\">" + ((TableDefine2) footerItems.get(i)).displayName + ": <input type=\"text\" name=\"control_id_" + ((TableDefine2) footerItems.get(i)).columnName + "\"  value=\"" + ((TableDefine2) footerItems.get(i)).displayName + "\"></td>";} else {html += "<td class=\"x_bill_print_footer_td\" align=\"center\">" + ((TableDefine2) footerItems.get(i)).displayName + ": <input type=\"text\" name=\"control_id_" + ((TableDefine2) footerItems.get(i)).columnName + "\"  value=\"" + ((TableDefine2) footerItems.get(i)).displayName + "\"></td>";}}html += "</tr></table></div>";}result[0] = String.valueOf(count);result[1] = html;
        // Returns {count, html}. Between the main block and the footer, the html always holds an
        // empty div_sub with a sub_area comment marker for the sub table.
        return result;
    }
	    /**
	     * Emits one xt_bill_area_item insert per bill column for the given area and queues a LIKE
	     * delete of every item whose area id starts with that area id. The primary key gets
	     * row_index 0 and other columns i + 10, so the column at position 3 gets 13. For an area
	     * id ending in _update, allow_shenhe_modify copies the column flag; other areas get "0".
	     */
	    private String billAreaItemSql(String mainAreaId) {
	        String sqls = "";
	        String billAreaItemId = null;
	        String area_name = null;
	        String billAreaItemTitle = null;
	        deleteSql += "   delete  from xt_bill_area_item where area_id like '" + mainAreaId + "%'" + "\r\n";

	        for (int i = 0; i < bill.columns.size(); i++) {
	        	TableDefine2 item = (TableDefine2) bill.columns.get(i);
	            String item_no_source_id = "";
	            String billAreaItemType;
	            String billAreaItemRowIndex;

	             area_name = item.columnName;
	            billAreaItemId = mainAreaId + "_" + item.columnName;
	            if (item.primary.equalsIgnoreCase("1")) {
	                billAreaItemRowIndex = "0";
	            } else {
	                int t = i + 10;
	                billAreaItemRowIndex = Integer.toString(t);
	            }

	            // The chosen code goes into item_date_format. The checks run in this order, so a
	            // column with columnType "2" gets "03" even if its multicolumnUnique is "131".
	            if (item.columnType.equalsIgnoreCase("2")) { // 下拉列表
	                billAreaItemType = "03";
	            } else if (item.columnType.equalsIgnoreCase("6")) {//关键字弹出列表
	                billAreaItemType = "02";
	            } else if (item.multicolumnUnique.equalsIgnoreCase("131")) {// 日期类型
	                billAreaItemType = "04";
	            } else if (item.multicolumnUnique.equalsIgnoreCase("132")) {// 附件类型
	                billAreaItemType = "11";
	            } else if (item.columnType.equalsIgnoreCase("3")) { //资料树和其他弹出列表
	                billAreaItemType = "04";
	            } else {
	                billAreaItemType = "01";
	            }

	            // A blank default value is written as an empty string.
	            String default_value = item.defaultValue;
	            if (TextUtils.isBlank(default_value)){
	               default_value = "";
	            }
	            billAreaItemTitle = item.displayName;
	            // Column and value positions must match one to one. item_type takes
	            // multicolumnUnique, is_required_sum takes autoKeyword, decimal_num takes
	            // uploadMainColType, is_total_line takes pyzj, col_line takes totalLine,
	            // autocomplete_type takes print, and detail_value_template takes
	            // listValueTemplate. other_property is always empty.
	            sqls += "  insert into xt_bill_area_item (id ,row_index,table_col_name , area_id ,"
	                    + " item_name , item_title , item_type ,"
	                    + "is_hidden , is_readonly , "
	                    + "is_required , item_date_format , item_no_source_id ,"
	                    + "item_option_source_id, default_value,is_unique,"
	                    + "other_property,is_required_sum ,decimal_num,"
	                    + "is_total_line,col_line,autocomplete_type,detail_value_template,"
	                    + "allow_shenhe_modify"
	                    + ")" + "values('" + billAreaItemId + "','" 
	                    + billAreaItemRowIndex + "','" + item.columnName + "','"
	                    + mainAreaId + "','"
	                    + area_name + "','" + billAreaItemTitle + "','"
	                    + item.multicolumnUnique + "','" + item.hidden
	                    + "','" + item.readOnly + "','"
	                    + item.required + "','" + billAreaItemType + "','"
	                    + item.itemNoSourceId + "','" + item.itemOptionSourceId
	                    + "','" + default_value + "','" + item.unique + "','"
	                    + item_no_source_id + "','" + item.autoKeyword + "','"
	                    + item.uploadMainColType + "','" + item.pyzj + "','"
	                    + item.totalLine + "','"
	                    + item.print + "','" + item.listValueTemplate 
	                    + "','"
	                    + (mainAreaId.endsWith("_update")?item.allowShenheModify:"0") + "'"
	                    + ")" + "\r\n";
	  
	        }
	        sqls += "\r\n\r\n\r\n";
	        return sqls;
	    }

	    /**
	     * Builds the xt_list insert and queues deletes of the list row and its user column
	     * selections. The title is the first rule that applies: a non-empty zdybt; else
	     * altLabels.displayName for _for_count ids; else the display name, with 列表 appended unless
	     * it already contains 表. whereCondition is written into default_filter with its quotes
	     * escaped.
	     */
	    private String listSql(String listId,String whereCondition,String zdybt) {
	        String sqls = "";
	        String id = listId;
	
	        String bt = "";
	        
	        deleteSql += "   delete  from xt_list where id =  '" + id + "'"
	                + "\r\n";
	        deleteSql += "   delete  from xt_list_user_select_item where list_id =  '"
	                + id + "'" + "\r\n";
	        
	        // indexOf > 0 requires _for_count after the first character, which holds for every id
	        // built from a non-empty table name.
	        if (listId.indexOf("_for_count")>0){
	            bt = altLabels.displayName;  
	        } else {
	        	if (this.bill.displayName.indexOf("表")<0){
		            bt = this.bill.displayName + "列表";
	        	}else{
		            bt = this.bill.displayName;          		
	        	}
	        }
	        if (zdybt.equals("")==false){
	        	bt = zdybt;
	        }

	        // other_property is written empty and xtbz as "0". The permission columns come from
	        // the two collect methods, so the list and the bills carry the same qx columns.
	        sqls += "insert into xt_list(" + " id,list_title,table_names,"
               + "qx_bm_cols,qx_ry_cols,xtbz ,other_property,default_filter"
               +  ")" + "values ('" + id + "','" + bt + "','"
               + this.bill.tableName + "','" + this.collectListColumns()
               + "','" + this.collectEditColumns()
               +  "','0" + "' ,'" + ""
               + "','" + TextUtils.escapeSingleQuote(whereCondition) + "'" 
              + ")";

	        sqls += "\r\n";

	        return sqls;
	    }


	    /**
	     * Registers keyword search columns: every column with subList "1" plus the name column,
	     * with ids of the form listId_column. The delete goes into deleteSql and the inserts are
	     * returned.
	     */
	    private String keywordItemSql(String listId) {
	        String sqls = "";

	        deleteSql += "   delete from xt_list_keyword_item where list_id =  '"
	                + listId + "'" + "\r\n";

	        for (int i = 0; i < bill.columns.size(); i++) {
	        	TableDefine2 item = (TableDefine2) bill.columns.get(i);
	        
	        	if (item.subList.equalsIgnoreCase("1") || item.columnName.equalsIgnoreCase(this.bill.nameCol)){
	             sqls += "insert into xt_list_keyword_item ( id,list_id,"
	                    + "table_name,table_col_name )"
	                    + " values ( '" + listId
	                    + "_" + item.columnName + "','"
	                    + listId + "','" + this.bill.tableName + "','"
	                    + item.columnName + "' )" + "\r\n";
	        	}
	        }
	        sqls += "\r\n";
	        return sqls;
	    }

	   /**
	    * Creates the default filter template and the preset filter schemes for a list, and returns
	    * the default scheme id listId_d. It reloads the list definition and generates filter items
	    * first if there are none. It then picks the template columns, adds permission filters for
	    * own and department records, saves the template, and saves schemes numbered from 1 in row
	    * order.
	    */
	   public static String buildListScript(String tableName,String listId) {
		   int index = 1;
		   ArrayList useItems = new ArrayList();
		   TableDefine TableDefine = com.lf.lfbase.common.TableMetaHelper.getTableInfo(tableName);
		   com.lf.lfbase.common.ListDefineCache.removeDefine(listId);
		   ListPageBuilder pageDef = com.lf.lfbase.common.ListDefineCache.getDefineCopy(listId);
		   // When the list has no filter items yet, only the insert half of buildFilterScripts
		   // runs, as one multi-statement update. The definition is then reloaded from a cleared
		   // cache so the new items are present.
		   if (pageDef.filterItems==null || pageDef.filterItems.length==0){
			   String sqlParam[] = buildFilterScripts(TableDefine,listId);
				com.lf.lfbase.db.UpdateUtil.executeUpdate(sqlParam[1]);
				com.lf.lfbase.common.ListDefineCache.clearCache();
				pageDef = com.lf.lfbase.common.ListDefineCache.getDefineCopy(listId);
		   } 

			// Template columns are taken in this order: the date column, the name column, the
			// columns marked is_default_filter (excluding name and date), and shzt when auditFlag
			// is "1".
			if (TextUtils.isBlank(TableDefine.dateCol)==false){
				useItems.add(TableDefine.dateCol);
			}

			if (TextUtils.isBlank(TableDefine.nameCol)==false){
				useItems.add(TableDefine.nameCol);
			}
		    String sql = "    \tselect colume_name from xt_tables_define " +
		    				" where  is_hidden <>'1' and is_default_filter = '1' and table_name = '" +tableName+ "'" +
		    						" and colume_name <> (select name_col from xt_tables " +
		    								" where table_name = '" +tableName+ "')" +
		    						" and colume_name <>( select date_col from xt_tables" +
		    								" where table_name = '" +tableName+ "')";
		    String[] filterCols = com.lf.lfbase.db.QueryUtil.query(sql);
		    // With no default filter columns, it falls back to the first five visible columns
		    // through top 5. The fallback is skipped whenever the first query returns any row.
		    if (filterCols.length==0){
			    sql = " select top 5 colume_name from xt_tables_define " +
						" where  (  is_hidden <>'1' ) and table_name = '" +tableName+ "'" +
								" and colume_name <> (select name_col from xt_tables " +
										" where table_name = '" +tableName+ "')" +
								" and colume_name <>( select date_col from xt_tables" +
										" where table_name = '" +tableName+ "')";
			    filterCols = com.lf.lfbase.db.QueryUtil.query(sql);
		    };
		    if (filterCols!=null){
			    for (int i=0;i<filterCols.length;i++){
			    	useItems.add(filterCols[i]);
			    }
		    }
			if (TableDefine.auditFlag.equalsIgnoreCase("1")){
				useItems.add("shzt");
			}
		   com.lf.lfbase.common.FilterTemplate tmp = new com.lf.lfbase.common.FilterTemplate(listId+"_d",listId,"1");
		   
		   // For each chosen column, the matching filter item of this table is added; the date
		   // column gets a second item with the third argument true. dropDownPanel is false only
		   // when the item has neither a usable option id (other than countontimeopt) nor a popup
		   // id.
		   for (int i=0;i<useItems.size();i++){
			   for (int j=0;j<pageDef.filterItems.length;j++){
				   if (pageDef.filterItems[j].colName.equalsIgnoreCase((String)useItems.get(i))
					   	&& pageDef.filterItems[j].tableName.equalsIgnoreCase(tableName) ){
					   boolean dropDownPanel = true;
					   if (TextUtils.isBlank(pageDef.filterItems[j].optionId)==false 
							   && pageDef.filterItems[j].optionId.equalsIgnoreCase("countontimeopt")==false){
						   
					   } else {
						   if (TextUtils.isBlank(pageDef.filterItems[j].popId)){
							   dropDownPanel = false;
						   }
					   }
					   FilterItem2 tmpItem = new FilterItem2(pageDef.filterItems[j].id,pageDef.filterItems[j].itemDateFormat,false,dropDownPanel);
					   tmp.items.add(tmpItem);

					   if (((String)useItems.get(i)).equalsIgnoreCase(TableDefine.dateCol)){
						   tmpItem = new FilterItem2(pageDef.filterItems[j].id,pageDef.filterItems[j].itemDateFormat,true,dropDownPanel);
						   tmp.items.add(tmpItem);
					   }
				   }
			   }
		   };

		    // With person permission columns, it builds an or-joined condition such as
		    // (orders.ywy_id like '%getuserid%' or orders.lrr like '%getuserid%'), using only
		    // columns present on the list. The condition becomes the default_filter of a synthetic
		    // filter item, listId_xt_myself, with row_index 10000. That item is replaced by a
		    // delete and an insert, then added to the template with second argument "7".
		    if (pageDef.qxRyCols.length>0){
		    	String[] qxRyCols = pageDef.qxRyCols;
		    	String whereSegment = "";
		    	for (int i=0;i<qxRyCols.length;i++){
		    		ListItem item = ListItem.findByTableCol(pageDef.columns,pageDef.tableNames[0],qxRyCols[i]);
		    		if (item!=null){
		    			if (TextUtils.isBlank(whereSegment)==false){
		    				whereSegment += " or ";
		    			}
		    			whereSegment += pageDef.tableNames[0] + "."+qxRyCols[i] + " like '%getuserid%'";
		    		}
		    	};
		    	whereSegment = "(" + whereSegment + ")";

	 			String leafNodeCaptionString = "";
	 			
	 			String v_any_dept_autofilter_id = pageDef.listId + "_xt_myself";// 本人
	 		
	 			leafNodeCaptionString = "本人";
		    	 
	 			String sqls1 = "";	
	    	sqls1 += " delete  xt_list_filter_item where id = '" + v_any_dept_autofilter_id + "' ";	
			sqls1 += " insert xt_list_filter_item(id,list_id,row_index,item_name,table_name, table_col_name,"
					+ "item_title,item_date_format, item_popup_item_name,"
					+ "item_popup_value_index, item_option_id,item_popup_id,default_filter"
					+ ")values('" + v_any_dept_autofilter_id + "','"+ pageDef.listId + "','10000"
					+ "','_xt_myself"  + "','" + "table_name"
					+ "','" + "table_col_name" + "','" + leafNodeCaptionString + "','1','','','','','"+ TextUtils.escapeSingleQuote(whereSegment) 
					+"')";
			com.lf.lfbase.db.UpdateUtil.executeUpdate(sqls1);

			FilterItem2 tmpItem = new FilterItem2(v_any_dept_autofilter_id, "7", false,false);
			tmp.items.add(tmpItem);
			
		    }
		    // Department columns give a second synthetic item, listId_xt_bbm. A group column
		    // (groupColFlags "1") matches with like '%,getuserbm,%'; any other column matches with
		    // = 'getuserbm'. groupColFlags is read at the same index as qxBmCols, so the two
		    // arrays must line up.
		    if (pageDef.qxBmCols.length>0){
		    	String[] tmp1 = pageDef.qxBmCols;
		    	String whereSegment = "";
		    	for (int i=0;i<tmp1.length;i++){
		    		ListItem item = ListItem.findByTableCol(pageDef.columns,pageDef.tableNames[0],tmp1[i]);
		    		if (item!=null){
		    			if (TextUtils.isBlank(whereSegment)==false){
		    				whereSegment += " or ";
		    			}
		    			if (pageDef.groupColFlags[i].equalsIgnoreCase("1")){
		    				whereSegment += pageDef.tableNames[0] + "."+tmp1[i] + " like '%,getuserbm,%'";
		    			} else {
		    				whereSegment += pageDef.tableNames[0] + "."+tmp1[i] + " = 'getuserbm'";
		    			}
		    		}
		    	};
		    	whereSegment = "(" + whereSegment + ")";

	 			String leafNodeCaptionString = "";
	 			
	 			String v_any_dept_autofilter_id = pageDef.listId + "_xt_bbm";// 本部门
	 		
	 			leafNodeCaptionString = "本部门";
		    	 
	 			String sqls1 = "";	
	    	sqls1 += " delete  xt_list_filter_item where id = '" + v_any_dept_autofilter_id + "'";	
			sqls1 += "insert xt_list_filter_item(id,list_id,row_index,item_name,table_name, table_col_name,"
					+ "item_title,item_date_format, item_popup_item_name,"
					+ "item_popup_value_index, item_option_id,item_popup_id,default_filter"
					+ ")values('" + v_any_dept_autofilter_id + "','"+ pageDef.listId + "','10000"
					+ "','_xt_bbm"  + "','" + "table_name"
					+ "','" + "table_col_name" + "','" + leafNodeCaptionString + "','1','','','','','"+ TextUtils.escapeSingleQuote(whereSegment) 
					+"')";
			com.lf.lfbase.db.UpdateUtil.executeUpdate(sqls1);

			FilterItem2 tmpItem = new FilterItem2(v_any_dept_autofilter_id, "7", false,false);
			tmp.items.add(tmpItem);
		    }
		    // The third synthetic item, listId_xt_bbmjxj, uses prefix matching: like
		    // '%,getuserbm%' for group columns and like 'getuserbm%' for others. Its item_name is
		    // written as _xt_bbm, the same as the previous item's.
		    if (pageDef.qxBmCols.length>0){
		    	String[] tmp1 = pageDef.qxBmCols;
		    	String whereSegment = "";
		    	for (int i=0;i<tmp1.length;i++){
		    		ListItem item = ListItem.findByTableCol(pageDef.columns,pageDef.tableNames[0],tmp1[i]);
		    		if (item!=null){
		    			if (TextUtils.isBlank(whereSegment)==false){
		    				whereSegment += " or ";
		    			}
		    			if (pageDef.groupColFlags[i].equalsIgnoreCase("1")){
		    				whereSegment += pageDef.tableNames[0] + "."+tmp1[i] + " like '%,getuserbm%'";
		    			} else {
		    				whereSegment += pageDef.tableNames[0] + "."+tmp1[i] + " like 'getuserbm%'";
		    			}
		    		}
		    	};
		    	whereSegment = "(" + whereSegment + ")";

	 			String leafNodeCaptionString = "";
	 			
	 			String v_any_dept_autofilter_id = pageDef.listId + "_xt_bbmjxj";// 本部门及下级
	 		
	 			leafNodeCaptionString = "本部门及下级";
		    	 
	 			String sqls1 = "";	
	    	sqls1 += " delete  xt_list_filter_item where id = '" + v_any_dept_autofilter_id + "'";	
			sqls1 += "insert xt_list_filter_item(id,list_id,row_index,item_name,table_name, table_col_name,"
					+ "item_title,item_date_format, item_popup_item_name,"
					+ "item_popup_value_index, item_option_id,item_popup_id,default_filter"
					+ ")values('" + v_any_dept_autofilter_id + "','"+ pageDef.listId + "','10000"
					+ "','_xt_bbm"  + "','" + "table_name"
					+ "','" + "table_col_name" + "','" + leafNodeCaptionString + "','1','','','','','"+ TextUtils.escapeSingleQuote(whereSegment) 
					+"')";
			com.lf.lfbase.db.UpdateUtil.executeUpdate(sqls1);

			FilterItem2 tmpItem = new FilterItem2(v_any_dept_autofilter_id, "7", false,false);
			tmp.items.add(tmpItem);
			
		    }

			    // save() returns the template id that every scheme below refers to. The default
			    // scheme passes "1" as the sixth argument and all later schemes pass "0"; index
			    // gives the row order.
			    String desigId = tmp.save();
			    String defaultFilterId = listId + "_d";
			    ListFilterScheme tmpFilterScheme = new ListFilterScheme(defaultFilterId,desigId,SysNameRegistry.getTitle("1"),
					"0",String.valueOf(index),"1","1","admin","","","","0","","");
			    tmpFilterScheme.save(listId,"1");

			// With a date column, three schemes follow on listId + dateCol, each with query type
			// "12" and values "1", "3" and "5". With a date column and the audit flag, positions
			// run: default 1, today 2, this week 3, this month 4, then 5 and 6 for the audit
			// schemes.
			if (TextUtils.isBlank(TableDefine.dateCol)==false){
				index++;
				{
				String todayFilterId = listId + "_today";
				String todayFilterName =  SysNameRegistry.getTitle("2");
			    useItems.clear();

				String todayColId = listId + TableDefine.dateCol;
			    useItems.add(new QueryItem(todayColId,"12","0","1"));
				 
			    String todayColValue = QueryItem.serializeItems(useItems);
			    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
						"0",String.valueOf(index),"0","1","admin","","","","0","","");
			    todayFilter.defaultValue = todayColValue;
			    todayFilter.save(listId,"1");
				}
		   
				index++;
				{
				String todayFilterId = listId + "_thisweek";
			    useItems.clear();

				String todayFilterName =  SysNameRegistry.getTitle("3");
				String todayColId = listId + TableDefine.dateCol;
			    useItems.add(new QueryItem(todayColId,"12","0","3"));
				 
			    String todayColValue = QueryItem.serializeItems(useItems);
			    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
						"0",String.valueOf(index),"0","1","admin","","","","0","","");
			    todayFilter.defaultValue = todayColValue;
			    todayFilter.save(listId,"1");
				}
				index++;
				{
				String todayFilterId = listId + "_thismonth";
			    useItems.clear();

				String todayFilterName =  SysNameRegistry.getTitle("4");
				String todayColId = listId + TableDefine.dateCol;
			    useItems.add(new QueryItem(todayColId,"12","0","5"));
				 
			    String todayColValue = QueryItem.serializeItems(useItems);
			    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
						"0",String.valueOf(index),"0","1","admin","","","","0","","");
			    todayFilter.defaultValue = todayColValue;
			    todayFilter.save(listId,"1");
				}
			}

			   // The audit schemes _ysh and _wsh filter listId + shzt with query type "41" and
			   // values "1" and "0".
			   if (TableDefine.auditFlag.equalsIgnoreCase("1")){
				   index++;

	{
					String todayFilterId = listId + "_ysh";

				    useItems.clear();

					String todayFilterName = SysNameRegistry.getTitle("5");

					String todayColId = listId + "shzt";
				    useItems.add(new QueryItem(todayColId,"41","1",""));
					 
				    String todayColValue = QueryItem.serializeItems(useItems);

				    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
							"0",String.valueOf(index),"0","1","admin","","","","0","","");
				    todayFilter.defaultValue = todayColValue;
				    todayFilter.save(listId,"1");
				}
						index++;
	{
						String todayFilterId = listId + "_wsh";

					    useItems.clear();
						String todayFilterName =  SysNameRegistry.getTitle("6");
						String todayColId = listId + "shzt";

					    useItems.add(new QueryItem(todayColId,"41","0",""));
						 
					    String todayColValue = QueryItem.serializeItems(useItems);
					    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
								"0",String.valueOf(index),"0","1","admin","","","","0","","");
					    todayFilter.defaultValue = todayColValue;
					    todayFilter.save(listId,"1");
					}
				}

			    // The two hzFlag schemes filter hzzt with "1" and "0", and both are saved under
			    // the id listId_yhz.
			    if (TableDefine.hzFlag.equalsIgnoreCase("1")){
				    index++;
{
					String todayFilterId = listId + "_yhz";
					String todayFilterName = SysNameRegistry.getTitle("7");
				    useItems.clear();

					String todayColId = listId + "hzzt";
				    useItems.add(new QueryItem(todayColId,"41","1",""));
					 
				    String todayColValue = QueryItem.serializeItems(useItems);
				    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
							"0",String.valueOf(index),"0","1","admin","","","","0","","");
				    todayFilter.defaultValue = todayColValue;
				    todayFilter.save(listId,"1");
				}
				index++;
{
					String todayFilterId = listId + "_yhz";
					String todayFilterName = SysNameRegistry.getTitle("8");
				    useItems.clear();

					String todayColId = listId + "hzzt";
				    useItems.add(new QueryItem(todayColId,"41","0",""));
					 
				    String todayColValue = QueryItem.serializeItems(useItems);
				    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
							"0",String.valueOf(index),"0","1","admin","","","","0","","");
				    todayFilter.defaultValue = todayColValue;
				    todayFilter.save(listId,"1");
				}
			    }

				// The permission schemes query the synthetic filter items created above with type
				// "61" and value "1". Their item ids are built from pageDef.listId, matching the
				// ids those items were given.
				if (pageDef.qxRyCols.length>0){
					index++;
	{
						String todayFilterId = listId + "_xt_myself";
						String todayFilterName = SysNameRegistry.getTitle("9");
					    useItems.clear();

						String todayColId = pageDef.listId + "_xt_myself";
					    useItems.add(new QueryItem(todayColId,"61","1",""));
						 
					    String todayColValue = QueryItem.serializeItems(useItems);
					    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
								"0",String.valueOf(index),"0","1","admin","","","","0","","");
					    todayFilter.defaultValue = todayColValue;
					    todayFilter.save(listId,"1");
					}
				}

				if (pageDef.qxBmCols.length>0){
					index++;
	{
						String todayFilterId = listId + "_xt_bbm";
						String todayFilterName = SysNameRegistry.getTitle("10");
					    useItems.clear();

						String todayColId = pageDef.listId + "_xt_bbm";
					    useItems.add(new QueryItem(todayColId,"61","1",""));
						 
					    String todayColValue = QueryItem.serializeItems(useItems);
					    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
								"0",String.valueOf(index),"0","1","admin","","","","0","","");
					    todayFilter.defaultValue = todayColValue;
					    todayFilter.save(listId,"1");
					}
				}

				if (pageDef.qxBmCols.length>0){
					index++;
	{
						String todayFilterId = listId + "_xt_bbmjxj";
						String todayFilterName = SysNameRegistry.getTitle("11");
					    useItems.clear();

						String todayColId = pageDef.listId + "_xt_bbmjxj";
					    useItems.add(new QueryItem(todayColId,"61","1",""));
						 
					    String todayColValue = QueryItem.serializeItems(useItems);
					    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
								"0",String.valueOf(index),"0","1","admin","","","","0","","");
					    todayFilter.defaultValue = todayColValue;
					    todayFilter.save(listId,"1");
					}
				}

		// Returns the default scheme id, built the same way as the id given to the default scheme
		// above.
		return defaultFilterId;
	}

    /**
     * Does the same job as buildListScript for a list built on a main table and a sub table. It
     * reloads or generates filter items, picks template columns from both tables, adds the same
     * three permission items, and saves the default and preset schemes, returning listFilterId_d.
     * generateListScript calls it with the count table and map.tableName.
     */
    private static String buildListConfig( String tableName,  String subTableName,  String listFilterId)
         {

        ArrayList<String> colsName = new ArrayList<String>();
		/* 业务配置类 */
        TableDefine td = TableMetaHelper.getTableInfo(tableName);
        /* 查询列表过滤 */
        ListDefineCache.removeDefine(listFilterId);
        ListPageBuilder lpb = ListDefineCache.getDefineCopy(listFilterId);
        if (lpb.filterItems == null || lpb.filterItems.length == 0) {
            String[] sql = buildFilterScripts(td, listFilterId);
            UpdateUtil.executeUpdate(sql[1]);
            ListDefineCache.clearCache();
            lpb = ListDefineCache.getDefineCopy(listFilterId);
        }

        if (!TextUtils.isBlank(td.dateCol))
            colsName.add(td.dateCol);
        if (!TextUtils.isBlank(td.nameCol))
            colsName.add(td.nameCol);
        // Takes the union of the main table's is_sub_default_filter columns and the sub table's
        // is_default_filter columns, each excluding that table's name and date columns, ordered by
        // table name. The fallback takes five visible sub table columns, excluding the sub table's
        // name column and the main table's date column.
        String sql = " select a.colume_name from (" + "select colume_name,table_name from xt_tables_define  " + " where  is_hidden <>'1' and is_sub_default_filter = '1' and table_name = '" + sqlText(tableName) + "' and colume_name <>( select date_col from xt_tables where table_name = '" + sqlText(tableName) + "') and colume_name <> (select name_col from xt_tables where table_name = '"
                + sqlText(tableName) + "')" + " union" + " select colume_name,table_name from xt_tables_define " + " where  is_hidden <>'1' and is_default_filter = '1'" + " and table_name = '" + sqlText(subTableName) + "' and colume_name <> (select name_col from xt_tables " + " where table_name = '"
                + sqlText(subTableName) + "')" + " and colume_name <>( select date_col from xt_tables where table_name = '" + sqlText(subTableName) + "')" + ") as a order by a.table_name ";

        String[] arr = QueryUtil.query(sql);
        if (arr.length == 0) {
            sql = " select top 5 colume_name from xt_tables_define " + " where  (  is_hidden <>'1' ) and table_name = '" + sqlText(subTableName) + "' and colume_name <> (select name_col from xt_tables " + " where table_name = '" + sqlText(subTableName) + "')" + " and colume_name <>( select date_col from xt_tables where table_name = '"
                    + sqlText(tableName) + "')";
            arr = QueryUtil.query(sql);
        }

        // The loop guards against a null query result before reading its length.
        for (int k = 0; arr != null && k < arr.length; k++) {
            colsName.add(arr[k]);
        }
        if (td.auditFlag.equalsIgnoreCase("1"))
            colsName.add("shzt");

        FilterTemplate filterTemplate = new FilterTemplate(listFilterId + "_d", listFilterId, "1");
        int color = 0;
        // A filter item from either table is accepted. isPrimaryKey follows the same rule as
        // dropDownPanel in buildListScript: && binds tighter than ||, so it is true when there is
        // a usable option id or any popup id.
        for (int j = 0; j < colsName.size(); j++)
            for (int k = 0; k < lpb.filterItems.length; k++) {
                if (lpb.filterItems[k].colName.equalsIgnoreCase(colsName.get(j)) && (lpb.filterItems[k].tableName.equalsIgnoreCase(tableName) || lpb.filterItems[k].tableName.equalsIgnoreCase(subTableName))) {
                    boolean isPrimaryKey = false;
                    if (!TextUtils.isBlank(lpb.filterItems[k].optionId) && !lpb.filterItems[k].optionId.equalsIgnoreCase("countontimeopt") || !TextUtils.isBlank(lpb.filterItems[k].popId))
                        isPrimaryKey = true;
                    FilterItem2 fi = new FilterItem2(lpb.filterItems[k].id, lpb.filterItems[k].itemDateFormat, false, isPrimaryKey);
                    filterTemplate.items.add(fi);
                    if (colsName.get(j).equalsIgnoreCase(td.dateCol)) {
                        FilterItem2 fi1 = new FilterItem2(lpb.filterItems[k].id, lpb.filterItems[k].itemDateFormat, true, isPrimaryKey);

                        filterTemplate.items.add(fi1);
                    }
                }
            }
        // 添加 我的 本部门 本部门及下级
        if (lpb.qxRyCols.length > 0) {
            String[] extrarys = lpb.qxRyCols;
            String strqx = "";
            for (int j = 0; j < extrarys.length; j++) {
                ListItem listItem = ListItem.findByTableCol(lpb.columns, lpb.tableNames[0], extrarys[j]);
                if (listItem != null) {
                    if (!TextUtils.isBlank(strqx))
                        strqx += " or ";
                    strqx += lpb.tableNames[0] + "." + extrarys[j] + " like '%" + "getuserid" + "%'";
                }
            }
            strqx = "(" + strqx + ")";
            String sqlscript = "";
            String tempid = lpb.listId + "_xt_myself";
            sqlscript += " delete  xt_list_filter_item where id = '" + sqlText(tempid) + "' ";
            sqlscript += " insert xt_list_filter_item(id,list_id,row_index,item_name,table_name, table_col_name,item_title,item_date_format, item_popup_item_name,item_popup_value_index, item_option_id,item_popup_id,default_filter)values('" + sqlText(tempid) + "','" + sqlText(lpb.listId) + "','10000','_xt_myself','table_name','table_col_name','本人','1','','','','','" + TextUtils.escapeSingleQuote(strqx) + "')";
            UpdateUtil.executeUpdate(sqlscript);
            FilterItem2 fi = new FilterItem2(tempid, "7", false, false);
            filterTemplate.items.add(fi);
        }
        if (lpb.qxBmCols.length > 0) {
            String[] extrarys = lpb.qxBmCols;
            String strqx = "";
            for (int j = 0; j < extrarys.length; j++) {
                ListItem listItem = ListItem.findByTableCol(lpb.columns, lpb.tableNames[0], extrarys[j]);
                if (listItem != null) {
                    if (!TextUtils.isBlank(strqx))
                        strqx += " or ";
                    if (lpb.groupColFlags[j].equalsIgnoreCase("1"))
                        strqx += lpb.tableNames[0] + "." + extrarys[j] + " like '%" + ",getuserbm," + "%'";
                    else
                        strqx += lpb.tableNames[0] + "." + extrarys[j] + " = 'getuserbm'";
                }
            }
            strqx = "(" + strqx + ")";
            String sqlscript = "";
            String tempid = lpb.listId + "_xt_bbm";
            sqlscript += " delete  xt_list_filter_item where id = '" + sqlText(tempid) + "'";
            sqlscript += "insert xt_list_filter_item(id,list_id,row_index,item_name,table_name, table_col_name,item_title,item_date_format, item_popup_item_name,item_popup_value_index, item_option_id,item_popup_id,default_filter)values('" + sqlText(tempid) + "','" + sqlText(lpb.listId) + "','10000','_xt_bbm','table_name','table_col_name','本部门','1','','','','','"
                    + TextUtils.escapeSingleQuote(strqx) + "')";
            UpdateUtil.executeUpdate(sqlscript);
            FilterItem2 fi = new FilterItem2(tempid, "7", false, false);
            filterTemplate.items.add(fi);
        }
        if (lpb.qxBmCols.length > 0) {
            String[] extrarys = lpb.qxBmCols;
            String strqx = "";
            for (int j = 0; j < extrarys.length; j++) {
                ListItem listItem = ListItem.findByTableCol(lpb.columns, lpb.tableNames[0], extrarys[j]);
                if (listItem != null) {
                    if (!TextUtils.isBlank(strqx))
                        strqx += " or ";
                    if (lpb.groupColFlags[j].equalsIgnoreCase("1"))
                        strqx += lpb.tableNames[0] + "." + extrarys[j] + " like '%" + ",getuserbm" + "%'";
                    else
                        strqx += lpb.tableNames[0] + "." + extrarys[j] + " like '" + "getuserbm" + "%'";
                }
            }
            strqx = "(" + strqx + ")";
            String sqlscript = "";
            String tempid = lpb.listId + "_xt_bbmjxj";
            sqlscript += " delete  xt_list_filter_item where id = '" + sqlText(tempid) + "'";
            sqlscript += "insert xt_list_filter_item(id,list_id,row_index,item_name,table_name, table_col_name,item_title,item_date_format, item_popup_item_name,item_popup_value_index, item_option_id,item_popup_id,default_filter)values('" + sqlText(tempid) + "','" + sqlText(lpb.listId) + "','10000','_xt_bbm','table_name','table_col_name','本部门及下级','1','','','','','" + TextUtils.escapeSingleQuote(strqx)
                    + "')";
            UpdateUtil.executeUpdate(sqlscript);
            FilterItem2 fi = new FilterItem2(tempid, "7", false, false);
            filterTemplate.items.add(fi);
        }
        String listTemplateId = filterTemplate.save();
        // listSerial starts at 0 and each scheme uses listSerial + 1. Positions therefore run 1
        // for the default, then 2, 3 and 4 for the date schemes when a date column exists.
        int listSerial = 0;
        String listSchemeId = listFilterId + "_d";
        String listSchemeTitle = SysNameRegistry.getTitle("1");
        String userId = "admin";
        ListFilterScheme fs = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, "0", String.valueOf(listSerial + 1), "1", "1", userId, "", "", "", "0", "", "");
        fs.save(listFilterId, "1");
        String sValue = "";
        ArrayList<QueryItem> qis = new ArrayList<QueryItem>();
        String listColumnId;
        String listColumnName;
        String listColumnFlag;
        String listColumnExpr;
        if (!TextUtils.isBlank(td.dateCol)) {
            listSerial++;
            listSchemeId = listFilterId + "_today";
            listSchemeTitle = SysNameRegistry.getTitle("2");
            listColumnFlag = "0";
            listColumnExpr = "0";
            qis.clear();
            listColumnName = listFilterId + td.dateCol;
            listColumnId = "12";
            QueryItem qi = new QueryItem(listColumnName, listColumnId, listColumnExpr, "1");
            qis.add(qi);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeDay = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeDay.defaultValue = sValue;
            schemeDay.save(listFilterId, "1");
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_thisweek";
            listSchemeTitle = SysNameRegistry.getTitle("3");
            qis.clear();
            listColumnName = listFilterId + td.dateCol;
            listColumnId = "12";
            QueryItem qis2 = new QueryItem(listColumnName, listColumnId, listColumnExpr, "3");
            qis.add(qis2);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeWeek = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeWeek.defaultValue = sValue;
            schemeWeek.save(listFilterId, "1");
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_thismonth";
            listSchemeTitle = SysNameRegistry.getTitle("4");
            qis.clear();
            listColumnName = listFilterId + td.dateCol;
            listColumnId = "12";
            QueryItem qis3 = new QueryItem(listColumnName, listColumnId, listColumnExpr, "5");
            qis.add(qis3);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeMonth = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeMonth.defaultValue = sValue;
            schemeMonth.save(listFilterId, "1");
        }
        // The audit schemes on shzt use type "41" with values "1" and "0", one position each.
        if (td.auditFlag.equalsIgnoreCase("1")) {
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_ysh";
            listSchemeTitle = SysNameRegistry.getTitle("5");
            qis.clear();
            listColumnName = listFilterId + "shzt";
            listColumnId = "41";

            QueryItem qis2 = new QueryItem(listColumnName, listColumnId, "1", "");
            qis.add(qis2);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeChecked = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeChecked.defaultValue = sValue;
            schemeChecked.save(listFilterId, "1");
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_wsh";
            listSchemeTitle = SysNameRegistry.getTitle("6");
            qis.clear();
            listColumnName = listFilterId + "shzt";
            listColumnId = "41";
            qis2 = new QueryItem(listColumnName, listColumnId, "0", "");
            qis.add(qis2);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeUnchecked = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeUnchecked.defaultValue = sValue;
            schemeUnchecked.save(listFilterId, "1");
        }
        // Here the hzzt schemes are gated by operateFlag, and both are saved under the id
        // listFilterId_yhz.
        if (td.operateFlag.equalsIgnoreCase("1")) {
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_yhz";
            listSchemeTitle = SysNameRegistry.getTitle("7");
            qis.clear();
            listColumnName = listFilterId + "hzzt";
            listColumnId = "41";
            QueryItem qis2 = new QueryItem(listColumnName, listColumnId, "1", "");
            qis.add(qis2);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeOperatedYes = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeOperatedYes.defaultValue = sValue;
            schemeOperatedYes.save(listFilterId, "1");
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_yhz";
            listSchemeTitle = SysNameRegistry.getTitle("8");
            qis.clear();
            listColumnName = listFilterId + "hzzt";
            listColumnId = "41";
            qis2 = new QueryItem(listColumnName, listColumnId, "0", "");
            qis.add(qis2);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeOperatedNo = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeOperatedNo.defaultValue = sValue;
            schemeOperatedNo.save(listFilterId, "1");
        }
        // The three permission schemes refer to the synthetic items above through lpb.listId and
        // use query type "61".
        if (lpb.qxRyCols.length > 0) {
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_xt_myself";
            listSchemeTitle = SysNameRegistry.getTitle("9");
            qis.clear();
            listColumnName = lpb.listId + "_xt_myself";
            listColumnId = "61";
            QueryItem qis2 = new QueryItem(listColumnName, listColumnId, "1", "");
            qis.add(qis2);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeJustMine = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeJustMine.defaultValue = sValue;
            schemeJustMine.save(listFilterId, "1");
        }
        if (lpb.qxBmCols.length > 0) {
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_xt_bbm";
            listSchemeTitle = SysNameRegistry.getTitle("10");
            qis.clear();
            listColumnName = lpb.listId + "_xt_bbm";
            listColumnId = "61";
            QueryItem qis2 = new QueryItem(listColumnName, listColumnId, "1", "");
            qis.add(qis2);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeUserInfo = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeUserInfo.defaultValue = sValue;
            schemeUserInfo.save(listFilterId, "1");
        }
        if (lpb.qxBmCols.length > 0) {
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_xt_bbmjxj";
            listSchemeTitle = SysNameRegistry.getTitle("11");
            qis.clear();
            listColumnName = lpb.listId + "_xt_bbmjxj";
            listColumnId = "61";
            QueryItem qis2 = new QueryItem(listColumnName, listColumnId, "1", "");
            qis.add(qis2);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeDown = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeDown.defaultValue = sValue;
            schemeDown.save(listFilterId, "1");
        }
        return listFilterId + "_d";
    }

    /**
     * Returns {delete, inserts} for the filter items of one table. The delete removes this table's
     * items on the list, and there is one insert per column except hidden ones and those with
     * multicolumnUnique "080". Statements are separated by " \r\n ", which the callers split and
     * trim.
     */
    private static String[] buildFilterScripts(TableDefine tables,  String filterId) {
        String strBreak = " \r\n ";
        String[] allsBuff = new String[2];
        String allsDelete = "", allsInsert = "";
        Vector<TableDefine2> columns = null;
        allsDelete += "   delete from xt_list_filter_item where list_id =  '" + sqlText(filterId) + "' and table_name = '" + sqlText(tables.tableName) + "' " + strBreak;
        for (int r = 0; r < tables.columns.size(); r++) {
            TableDefine2 column = (TableDefine2) tables.columns.get(r);
            if (column.hidden.equalsIgnoreCase("1") || column.multicolumnUnique.equalsIgnoreCase("080"))
                continue;

            String tmpColoumType = column.columnType;
            // Person-source columns (001, 002, 003) get a popup filter: the title suffixed with
            // (选择), popup value index id,name and popup id win_xt_yh.
            if (column.itemOptionSourceId.equalsIgnoreCase("001") || column.itemOptionSourceId.equalsIgnoreCase("002") || column.itemOptionSourceId.equalsIgnoreCase("003")) {
                // row_index is the column position followed by a literal 0, so position 3 becomes
                // 30. The item id is filterId and the column name joined without a separator, for
                // example orders_listmc.
                allsInsert += "   insert into xt_list_filter_item ( id,list_id,row_index,item_name,table_name,table_col_name,item_title,item_date_format,item_popup_item_name,item_popup_value_index,item_option_id,item_popup_id)"
                        + "values ( '" + sqlText(filterId + column.columnName) + "','" + sqlText(filterId) + "'," + Integer.toString(r) + "" + "0," + "'" + sqlText(column.columnName) + "','" + sqlText(tables.tableName) + "','" + sqlText(column.columnName) + "'," + "'" + sqlText(column.displayName) + "(选择)',"
                        + "'" + sqlText(tmpColoumType) + "'," + "'" + sqlText(column.columnName) + "','id,name','','win_xt_yh')" + strBreak;
            } else {
                // A column with colLine "1" and no option source gets the option id
                // countontimeopt. Every other column gets its own option source id, which may be
                // empty.
                if (column.colLine.equals("1") && TextUtils.isBlank(column.itemOptionSourceId)) {
                    allsInsert += "   insert into xt_list_filter_item ( id,list_id,row_index,item_name,table_name,table_col_name,item_title,item_date_format,item_popup_item_name,item_popup_value_index,item_option_id,item_popup_id)" + "values ( '"
                            + sqlText(filterId + column.columnName) + "','" + sqlText(filterId) + "'," + Integer.toString(r) + "" + "0," + "'" + sqlText(column.columnName) + "','" + sqlText(tables.tableName) + "','" + sqlText(column.columnName) + "'," + "'" + sqlText(column.displayName) + "'," + "'" + sqlText(tmpColoumType) + "',"
                            + "'','','countontimeopt','')" + strBreak;
                } else {
                    allsInsert += "   insert into xt_list_filter_item ( id,list_id,row_index,item_name,table_name,table_col_name,item_title,item_date_format,item_popup_item_name,item_popup_value_index,item_option_id,item_popup_id)" + "values ( '"
                            + sqlText(filterId + column.columnName) + "','" + sqlText(filterId) + "'," + Integer.toString(r) + "" + "0," + "'" + sqlText(column.columnName) + "','" + sqlText(tables.tableName) + "','" + sqlText(column.columnName) + "'," + "'" + sqlText(column.displayName) + "'," + "'" + sqlText(tmpColoumType) + "',"
                            + "'','','" + sqlText(column.itemOptionSourceId) + "','')" + strBreak;
                }
            }

        }
        allsInsert += "" + strBreak;
        allsBuff[0] = allsDelete;
        allsBuff[1] = allsInsert;
        return allsBuff;
    }

    /* 生成列表排序语句 */
    private String buildOrderScript(String listFilterId) {
        String result = "";

        deleteSql += "   delete from xt_list_order_item where list_id =  '" + sqlText(listFilterId) + "'" + "\r\n";

        for (int r = 0; r < bill.columns.size(); r++) {
            TableDefine2 col = (TableDefine2) bill.columns.get(r);
            if (col.columnType.equalsIgnoreCase("4") || !col.listFilter.equalsIgnoreCase("1")) {
                continue;
            }
            result += "insert into xt_list_order_item (id,list_id,row_index,table_name,table_col_name,orderby_type )" + "values ('" + sqlText(listFilterId + col.columnName) + "','" + sqlText(listFilterId) + "'," + Integer.toString(r) + "," + "'" + sqlText(bill.tableName) + "','" + sqlText(col.columnName)
                    + "','" + sqlText(col.listOrder) + "')" + "\r\n";
        }
        result += "\r\n\r\n\r\n";
        return result;
    }

    /**
     * Escapes single quotes through TextUtils.escapeSingleQuote. A null value passes through, so a
     * caller that concatenates it gets the text null.
     */
    private static String sqlText(String value) {
        return value == null ? null : TextUtils.escapeSingleQuote(value);
    }

    /** 原样抛出异常（包括受检异常），无需声明 throws. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        throw (T) thrown;
    }

	/**
	 * 配置列表上的列
	 */
	private String buildListItemSql(String listId) {
		// Builds xt_list_item rows: one per shown column, three derived rows for the date column,
		// and a count_row total; it also queues the delete of the list's items. The primary key
		// gets row index 0 and other columns i * 10 + 10, so the third column (i = 2) gets 30.
		// Skipped columns still advance the numbering.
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

			// For count lists the shared column object is changed, so the primary key is written
			// as "0" here and stays "0" in bill for later builders. Its sort number was already
			// taken as 0.
			if (listId.indexOf("_for_count_list") >= 0)
				mainCol.primary = "0";

			// ywy_mc and ywbm_mc never get list columns. The preceding check also drops columns of
			// type "4" whose uploadMainColType is below 100.
			if (mainCol.columnName.equalsIgnoreCase("ywy_mc")
					|| mainCol.columnName.equalsIgnoreCase("ywbm_mc"))
				continue;

			// Value order maps item_type to multicolumnUnique, item_option_id to
			// itemOptionSourceId, item_data_type to columnType, is_required_sum to autoKeyword,
			// decimal_num to uploadMainColType, and list_value_template to defaultCountHeader.
			// other_property is always " nowrap".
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
				// The date column gets three more rows, with id suffixes _nd, _jd and _yf and
				// item_data_type "7", "8" and "9", all sharing its sort number. The _jd row also
				// sets item_type "030" and option id "018".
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

		// The count_row item reuses the sortNum of the last column visited, whether skipped or
		// not. With five columns, the last at i = 4 gives 50, so it ties with that column.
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
    private String exportExcelModulId;

    // Builds the xt_modul insert script; the matching delete statements are collected in deleteSql.
    private String buildSql() {
        Object db = null;
        String sql = "";

        treeModulId = baseName + "_treeModul";
        listModulId = baseName + "_listModul";
        listPrintModulId = baseName + "_listPrintModul";
        exportExcelModulId = baseName + "_listExportExcelModul";
        detailModulId = baseName + "_detailModul";
        importModulId = baseName + "_importModul";
        addModulId = baseName + "_addModul";
        deleteModulId = baseName + "_deleteModul";
        adminModulId = baseName + "_wflogModul";
        modifyModulId = baseName + "_modifyModul";
        printBillModulId = baseName + "_printBillModul";
        modifyVisible = baseName + "_printAgainBillModul";
        exportBillModulId = baseName + "_exportBillModul";

        addTreeModulId = baseName + "_addTreeModul";
        billDefineModulId = baseName + "_billDefineModul";
        wfDefineModulId = baseName + "_wfDefineModul";
        printTemplateDefineModulId = baseName + "_printTemplateDefineModul";
        Object templateHolder = null;
        warnModulId = baseName + "_warn_define_main";
        Object warnHolder = null;
        //列表
        if (!TextUtils.isBlank(listId)) {
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + listModulId + "\'" + "\r\n";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + warnModulId + "\'" + "\r\n";
            String modulName = bill.displayName;
            if (bill.displayName.indexOf("列表") < 0) modulName += "列表";
            String warnName = bill.displayName + "预警定义";
            this.jspDir = "/emadmin/jsp/common/";
            if (this.getConfig() != null) {
                this.jspDir = "/emadmin/jsp/tree/";
            }

            sql = sql + " insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name,is_bill_item_qx)" +
                    " values( \'" + listModulId +
                    "\',\'" + modulName +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "list.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.listId +
                    "\',\'" + "1" +
                    "\',\'" + "3" +
                    "\',\'" + "" +
                    "\',\'" + bill.tableName +
                    "\',\'" + "1" + "')" + "\r\n";
            sql += " insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id," +
                    "display_bill_type,modul_type,next_modul_id,table_name)" +
                    " values( \'" + warnModulId +
                    "\',\'" + warnName +
                    "\',\'" + "" +
                    "\',\'" + "/emadmin/jsp/xtwh/warn_plate/warn_define_main.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.listId +
                    "\',\'" + "1" +
                    "\',\'" + "lbyjdy" +
                    "\',\'" + "" +
                    "\',\'" + bill.tableName + "')" + "\r\n";

            this.jspDir = "/emadmin/jsp/common/";

            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + listPrintModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name,is_bill_item_qx)" +
                    " values( \'" + listPrintModulId +
                    "\',\'" + bill.displayName + "打印" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "listprint.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.listId +
                    "\',\'" + "1" +
                    "\',\'" + "6" +
                    "\',\'" + "" +
                    "\',\'" + bill.tableName +
                    "\',\'" + "1" + "')" + "\r\n";

            this.jspDir = "/emadmin/jsp/common/";

            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + exportExcelModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name,is_bill_item_qx)" +
                    " values( \'" + exportExcelModulId +
                    "\',\'" + bill.displayName + "导出EXCEL" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "listexportexcel.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.listId +
                    "\',\'" + "1" +
                    "\',\'" + "7" +
                    "\',\'" + "" +
                    "\',\'" + bill.tableName +
                    "\',\'" + "1" + "')" + "\r\n";

        }
        this.jspDir = "/emadmin/jsp/common/";
        // Workflow tables get the baseName_wflogModul module, which points at workflow_log.jsp in
        // the wf folder. jspDir is reset just before, so non-workflow tables leave it at the
        // common folder.
        if (bill.isWorkflow.equals("1")) {
            this.jspDir = "/emadmin/jsp/wf/";

            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + adminModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    " values( \'" + adminModulId +
                    "\',\'" + bill.displayName + "审核记录" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "workflow_log.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "shjl" +
                    "\',\'" + "" +
                    "\',\'" + bill.tableName + "')" + "\r\n";
        }

        // The detail block writes the detail page plus three design modules whose link_addr is a
        // full page path held in jspDir. The print template module passes its own id as the
        // modul_id query parameter.
        if (!TextUtils.isBlank(detailBillId)) {
            this.jspDir = "/emadmin/jsp/common/";
            if (this.getConfig() != null) {
                this.jspDir = "/emadmin/jsp/tree/";
            }
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + detailModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name,is_bill_item_qx)" +
                    " values( \'" + detailModulId +
                    "\',\'" + bill.displayName + "详情" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "detail.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "4" +
                    "\',\'" + "" +
                    "\',\'" + bill.tableName +
                    "\',\'" + "1" + "')" + "\r\n";


            this.jspDir = "/emadmin/jsp/xtwh/yw_table/bill_define.jsp";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + billDefineModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    " values( \'" + billDefineModulId +
                    "\',\'" + "自定义设计" + bill.displayName +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "98" +
                    "\',\'" + "" +
                    "\',\'" + bill.tableName + "')" + "\r\n";
            this.jspDir = "/emadmin/jsp/wf/xt_wf_define.jsp";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + wfDefineModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    " values( \'" + wfDefineModulId +
                    "\',\'" + "多级审核定义" + bill.displayName +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "xt_wf_define" +
                    "\',\'" + "" +
                    "\',\'" + bill.tableName + "')" + "\r\n";

            this.jspDir = "/emadmin/jsp/print/print_index.jsp?type=createTemp&modul_id=" + printTemplateDefineModulId;
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + printTemplateDefineModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    " values( \'" + printTemplateDefineModulId + "\',\'" +
                    bill.displayName + "打印/Excel导入模板\',\'" +
                    "\',\'" + this.jspDir + "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId + "\',\'" + "0" +
                    "\',\'" + "97\',\'" + "" + "\',\'" + bill.tableName + "')" + "\r\n";


        }

        //新增
        if (!TextUtils.isBlank(addBillId)) {
            // The add and import modules both use the add bill. Their next_modul_id is the list
            // module, or the tree index module for tree tables, and xtqykz copies
            // bill.controlFlag. The add module's name gets 新增 in front unless the display name
            // already contains it.
            this.jspDir = "/emadmin/jsp/common/";
            String parentId = this.listModulId;

            if (this.getConfig() != null) {
                this.jspDir = "/emadmin/jsp/tree/";
                parentId = this.treeModulId;
            }
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + addModulId + "\'" + "\r\n";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + importModulId + "\'" + "\r\n";
            String displayName;
            if (bill.displayName.indexOf("新增") >= 0) {
                displayName = "";
            } else {
                displayName = "新增";
            }
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,xtqykz,table_name,is_bill_item_qx)" +
                    "values( \'" + addModulId +
                    "\',\'" + displayName + bill.displayName +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "add.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.addBillId +
                    "\',\'" + "0" +
                    "\',\'" + "0" +
                    "\',\'" + parentId +
                    "\',\'" + this.bill.controlFlag +
                    "\',\'" + bill.tableName +
                    "\',\'" + "1" + "')" + "\r\n";

            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,xtqykz,table_name)" +
                    "values( \'" + importModulId + "\',\'" +
                    bill.displayName + "Excel导入" + "\',\'" +
                    "\',\'" + this.jspDir + "import.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.addBillId +
                    "\',\'" + "0" +
                    "\',\'" + "import" +
                    "\',\'" + parentId +
                    "\',\'" + this.bill.controlFlag + "\',\'" + bill.tableName + "')" + "\r\n";


        }

        //删除
        if (!TextUtils.isBlank(areaId)) {
            // Both the delete and the modify blocks are gated by areaId, the update bill id. The
            // delete module runs confirmDelete(); as its script_function and shows the detail
            // bill.
            this.jspDir = "/emadmin/jsp/common/";
            String parentId = this.listModulId;

            if (this.getConfig() != null) {
                this.jspDir = "/emadmin/jsp/tree/";
                parentId = this.treeModulId;
            }
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + deleteModulId + "\'" + "\r\n";

            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,xtqykz,table_name)" +
                    "values( \'" + deleteModulId + "\',\'" +
                    bill.displayName + "删除" + "\',\'" +
                    "confirmDelete();" +
                    "\',\'" + this.jspDir + "delete.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "2" +
                    "\',\'" + parentId +
                    "\',\'" + this.bill.controlFlag + "\',\'" + bill.tableName + "')" + "\r\n";
        }

        //修改
        if (!TextUtils.isBlank(areaId)) {
            // The modify module shows the update bill (display_bill_id = areaId). For tree tables
            // it hangs under the detail module instead of the list module.
            this.jspDir = "/emadmin/jsp/common/";
            String parentId = this.listModulId;

            if (this.getConfig() != null) {
                this.jspDir = "/emadmin/jsp/tree/";
                parentId = this.detailModulId;
            }
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + modifyModulId + "\'" + "\r\n";


            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,xtqykz," +
                    "table_name,is_bill_item_qx)" +
                    "values( \'" + modifyModulId +
                    "\',\'" + bill.displayName + "修改" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "edit.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.areaId +
                    "\',\'" + "0" +
                    "\',\'" + "1" +
                    "\',\'" + parentId +
                    "\',\'" + bill.controlFlag + "\',\'" +
                    bill.tableName + "\',\'" + "1" + "')" + "\r\n";

        }
        //表单打印

        if (!TextUtils.isBlank(keyPrefix) && bill.printFlag.equalsIgnoreCase("1")) {
            // The print modules need both the print bill id and printFlag "1". The doubled quotes
            // in the first filter are SQL escapes inside the literal, so the stored filter is
            // (xt_bill_print_count=0 or xt_bill_print_count=''). The reprint module gets
            // xt_bill_print_count>0, so the two modules cover complementary rows.
            this.jspDir = "/emadmin/jsp/common/";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + printBillModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name," +
                    "is_bill_item_qx)" +
                    "values( \'" + printBillModulId +
                    "\',\'" + bill.displayName + "表单打印" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "bill_print.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "(xt_bill_print_count=0 or xt_bill_print_count='''')" +
                    "\',\'" + this.keyPrefix +
                    "\',\'" + "0" +
                    "\',\'" + "6" +
                    "\',\'" + this.listModulId +
                    "\',\'" + bill.tableName +
                    "\',\'" + "1" + "')" + "\r\n";

            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + modifyVisible + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name," +
                    "is_bill_item_qx)" +
                    "values( \'" + modifyVisible +
                    "\',\'" + bill.displayName + "表单重新打印" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "bill_print.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "xt_bill_print_count>0" +
                    "\',\'" + this.keyPrefix +
                    "\',\'" + "0" +
                    "\',\'" + "67" +
                    "\',\'" + this.listModulId +
                    "\',\'" + bill.tableName +
                    "\',\'" + "1" + "')" + "\r\n";

            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + exportBillModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name" +
                    ",is_bill_item_qx)" +
                    "values( \'" + exportBillModulId +
                    "\',\'" + bill.displayName + "表单导出Excel" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "bill_export_excel.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.keyPrefix +
                    "\',\'" + "0" +
                    "\',\'" + "66" +
                    "\',\'" + this.listModulId +
                    "\',\'" + bill.tableName +
                    "\',\'" + "1" + "')" + "\r\n";
            //打印结束
        }


        //审核


        if (bill.auditFlag.equalsIgnoreCase("1")) {
            // With auditFlag "1", both ids and their deletes are always produced, but the inserts
            // are skipped for workflow tables. The modules hang under the detail module.
            this.jspDir = "/emadmin/jsp/common/";
            this.shenheModulId = baseName + "_shenheModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + shenheModulId + "\'" + "\r\n";
            if (!bill.isWorkflow.equals("1")) {
                sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                        "values( \'" + shenheModulId +
                        "\',\'" + bill.displayName + "审核" +
                        "\',\'" + "" +
                        "\',\'" + this.jspDir + "shenhe.jsp" +
                        "\',\'" + "0" +
                        "\',\'" + "" +
                        "\',\'" + this.detailBillId +
                        "\',\'" + "0" +
                        "\',\'" + "9" +
                        "\',\'" + this.detailModulId +
                        "\',\'" + bill.tableName + "')" + "\r\n";
            }
            qishenModulId = baseName + "_qishenModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + qishenModulId + "\'" + "\r\n";
            if (!bill.isWorkflow.equals("1")) {
                sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                        "values( \'" + qishenModulId +
                        "\',\'" + bill.displayName + "取消审核" +
                        "\',\'" + "" +
                        "\',\'" + this.jspDir + "qishen.jsp" +
                        "\',\'" + "0" +
                        "\',\'" + "" +
                        "\',\'" + this.detailBillId +
                        "\',\'" + "0" +
                        "\',\'" + "10" +
                        "\',\'" + this.detailModulId +
                        "\',\'" + bill.tableName + "')" + "\r\n";
            }
        }

        //禁用

        if (bill.enabledControl.equalsIgnoreCase("1")) {
            // enabledControl "1" adds the jinyong and qiyong modules under the detail module, both
            // showing the detail bill.
            this.jspDir = "/emadmin/jsp/common/";

            jinyongModulId = baseName + "_jinyongModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + jinyongModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    "values( \'" + jinyongModulId +
                    "\',\'" + bill.displayName + "禁用" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "enable_false.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "29" +
                    "\',\'" + this.detailModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";
            // Unlike the other ids, this one has no underscore before its suffix: table orders
            // gives ordersqiyongModul.
            qiyongModulId = baseName + "qiyongModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + qiyongModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    "values( \'" + qiyongModulId +
                    "\',\'" + bill.displayName + "启用" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "enable_true.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "28" +
                    "\',\'" + this.detailModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";
        }

        //记帐
        if (bill.accountFlag.equalsIgnoreCase("1")) {
            // accountFlag alone gates these modules here, while buildPermissionSql and the detail
            // links also require auditFlag.
            this.jspDir = "/emadmin/jsp/common/";
            jizhangModulId = baseName + "_jizhangModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + jizhangModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    "values( \'" + jizhangModulId +
                    "\',\'" + bill.displayName + "记帐" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "jizhang.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "11" +
                    "\',\'" + this.detailModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";
            quxiaojizhangModulId = baseName + "_quxiaojizhangModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + quxiaojizhangModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    "values( \'" + quxiaojizhangModulId +
                    "\',\'" + bill.displayName + "取消记帐" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "quxiaojizhang.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "12" +
                    "\',\'" + this.detailModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";
        }
        //核准

        if (bill.hzFlag.equalsIgnoreCase("1")) {
            // hzFlag gates the hezhun and quxiaohezhun modules. closeFlag, which buildBillSql
            // clears for tree tables, gates the guanbi and quxiaoguanbi modules below.
            this.jspDir = "/emadmin/jsp/common/";
            hezhunModulId = baseName + "_hezhunModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + hezhunModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    "values( \'" + hezhunModulId +
                    "\',\'" + bill.displayName + "核准" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "hezhun.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "40" +
                    "\',\'" + this.detailModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";
            quxiaohezhunModulId = baseName + "_quxiaohezhunModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + quxiaohezhunModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    "values( \'" + quxiaohezhunModulId +
                    "\',\'" + bill.displayName + "取消核准" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "quxiaohezhun.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "41" +
                    "\',\'" + this.detailModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";
        }

        //关闭

        if (bill.closeFlag.equalsIgnoreCase("1")) {
            this.jspDir = "/emadmin/jsp/common/";
            guanbiModulId = baseName + "_guanbiModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + guanbiModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    "values( \'" + guanbiModulId +
                    "\',\'" + bill.displayName + "关闭" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "guanbi.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "42" +
                    "\',\'" + this.detailModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";
            quxiaoguanbiModulId = baseName + "_quxiaoguanbiModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + quxiaoguanbiModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    "values( \'" + quxiaoguanbiModulId +
                    "\',\'" + bill.displayName + "取消关闭" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "quxiaoguanbi.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "43" +
                    "\',\'" + this.detailModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";
        }


        //tree主索引

        if (this.getConfig() != null) {
            // Tree tables add a tree index module (mainframe.jsp, with the list as next module)
            // and an add-child module that uses the add bill and hangs under the tree index. The
            // add-child name gets 添加下级 appended unless already present.
            this.jspDir = "/emadmin/jsp/tree/";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + treeModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    " values( \'" + treeModulId +
                    "\',\'" + bill.displayName + "主索引" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "mainframe.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "cds" +
                    "\',\'" + this.listModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";

            //加下级根节点
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + addTreeModulId + "\'" + "\r\n";
            String displayName2;
            if (bill.displayName.indexOf("添加下级") >= 0) {
                displayName2 = "";
            } else {
                displayName2 = "添加下级";
            }
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,xtqykz,table_name)" +
                    "values( \'" + addTreeModulId +
                    "\',\'" + bill.displayName + displayName2 +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir +
                    "add.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.addBillId +
                    "\',\'" + "0" +
                    "\',\'" + "tjxj" +
                    "\',\'" + this.treeModulId +
                    "\',\'" + this.bill.controlFlag +
                    "\',\'" + bill.tableName + "')" + "\r\n";
        }


        sql = sql + "\r\n";
        return sql;
    }
	private String updateSql = "";

	// Returns the script granting the admin group access to the bill's modules;
	// the matching delete statements are appended to deleteSql.
	private String buildPermissionSql() {
		String sql_buildPermission = "";
		String insSql = "";
		if (!TextUtils.isBlank(listModulId)) {
			deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + listModulId
					+ "' and qxz_id='admin' " + "\r\n";
			deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + warnModulId
					+ "' and qxz_id='admin' " + "\r\n";
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_listModul" + "','" + "admin" + "','" + listModulId + "','4')"
					+ "\r\n";
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_warn_define_main" + "','" + "admin" + "','" + warnModulId + "','4')"
					+ "\r\n";
		}
		// The workflow grant id is adminModulId plus _admin; all the other grant ids use baseName
		// plus a suffix.
		if (bill.isWorkflow.equals("1")) {
			deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + adminModulId
					+ "' and qxz_id='admin' " + "\r\n";
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + adminModulId
					+ "_admin" + "','" + "admin" + "','" + adminModulId + "','4')" + "\r\n";
		}

		deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + detailModulId
				+ "' and qxz_id='admin' " + "\r\n";
		deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + importModulId
				+ "' and qxz_id='admin' " + "\r\n";
		deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + addModulId
				+ "' and qxz_id='admin' " + "\r\n";
		deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + deleteModulId
				+ "' and qxz_id='admin' " + "\r\n";
		deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + modifyModulId
				+ "' and qxz_id='admin' " + "\r\n";
		deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + billDefineModulId
				+ "' and qxz_id='admin' " + "\r\n";
		deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + wfDefineModulId
				+ "' and qxz_id='admin' " + "\r\n";
		deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + printTemplateDefineModulId
				+ "' and qxz_id='admin' " + "\r\n";
		if (this.getConfig() != null) {
			deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + treeModulId
					+ "' and qxz_id='admin' " + "\r\n";
			deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + addTreeModulId
					+ "' and qxz_id='admin' " + "\r\n";
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_treeModul" + "','" + "admin" + "','" + treeModulId + "','4')"
					+ "\r\n";
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_add_treeModul" + "','" + "admin" + "','" + addTreeModulId + "','4')"
					+ "\r\n";
		}

		// The detail grant brings the design, workflow definition and print template grants with
		// it.
		if (!TextUtils.isBlank(detailModulId)) {
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_detailModul" + "','" + "admin" + "','" + detailModulId + "','4')"
					+ "\r\n";
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_billDefineModul" + "','" + "admin" + "','" + billDefineModulId
					+ "','4')" + "\r\n";
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_wfDefineModul" + "','" + "admin" + "','" + wfDefineModulId + "','4')"
					+ "\r\n";

			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_printTemplateDefineModul" + "','" + "admin" + "','"
					+ printTemplateDefineModulId + "','4')" + "\r\n";
		}
		if (!TextUtils.isBlank(importModulId)) {
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_importModul" + "','" + "admin" + "','" + importModulId + "','4')"
					+ "\r\n";
		}
		if (!TextUtils.isBlank(addModulId)) {
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_addModul" + "','" + "admin" + "','" + addModulId + "','4')"
					+ "\r\n";
		}
		if (!TextUtils.isBlank(deleteModulId)) {
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_deleteModul" + "','" + "admin" + "','" + deleteModulId + "','4')"
					+ "\r\n";
		}
		if (!TextUtils.isBlank(modifyModulId)) {
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_modifyModul" + "','" + "admin" + "','" + modifyModulId + "','4')"
					+ "\r\n";
		}
		if (bill.auditFlag.equalsIgnoreCase("1")) {
			deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + shenheModulId
					+ "' and qxz_id='admin' " + "\r\n";
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_shenheModul" + "','" + "admin" + "','" + shenheModulId + "','4')"
					+ "\r\n";
			deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + qishenModulId
					+ "' and qxz_id='admin' " + "\r\n";
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_qishenModul" + "','" + "admin" + "','" + qishenModulId + "','4')"
					+ "\r\n";
		}
		if (bill.enabledControl.equalsIgnoreCase("1")) {
			deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + jinyongModulId
					+ "' and qxz_id='admin' " + "\r\n";
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_jinyongModul" + "','" + "admin" + "','" + jinyongModulId + "','4')"
					+ "\r\n";
			deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + qiyongModulId
					+ "' and qxz_id='admin' " + "\r\n";
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_qiyongModul" + "','" + "admin" + "','" + qiyongModulId + "','4')"
					+ "\r\n";
		}
		// The jizhang and hezhun grants need auditFlag "1" as well as their own flag.
		if (bill.auditFlag.equalsIgnoreCase("1") && bill.accountFlag.equalsIgnoreCase("1")) {
			deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + jizhangModulId
					+ "' and qxz_id='admin' " + "\r\n";
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_jizhangModul" + "','" + "admin" + "','" + jizhangModulId + "','4')"
					+ "\r\n";
			deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + quxiaojizhangModulId
					+ "' and qxz_id='admin' " + "\r\n";
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_quxiaojizhangModul" + "','" + "admin" + "','" + quxiaojizhangModulId
					+ "','4')" + "\r\n";
		}
		if (bill.auditFlag.equalsIgnoreCase("1") && bill.hzFlag.equalsIgnoreCase("1")) {
			deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + hezhunModulId
					+ "' and qxz_id='admin' " + "\r\n";
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_hezhunModul" + "','" + "admin" + "','" + hezhunModulId + "','4')"
					+ "\r\n";
			deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + quxiaohezhunModulId
					+ "' and qxz_id='admin' " + "\r\n";
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_quxiaohezhunModul" + "','" + "admin" + "','" + quxiaohezhunModulId
					+ "','4')" + "\r\n";
		}
		if (bill.closeFlag.equalsIgnoreCase("1")) {
			deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + guanbiModulId
					+ "' and qxz_id='admin' " + "\r\n";
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_guanbiModul" + "','" + "admin" + "','" + guanbiModulId + "','4')"
					+ "\r\n";
			deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + quxiaoguanbiModulId
					+ "' and qxz_id='admin' " + "\r\n";
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_quxiaoguanbiModul" + "','" + "admin" + "','" + quxiaoguanbiModulId
					+ "','4')" + "\r\n";
		}
		deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + listPrintModulId
				+ "' and qxz_id='admin' " + "\r\n";
		if (!TextUtils.isBlank(listPrintModulId)) {
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_listPrintModul" + "','" + "admin" + "','" + listPrintModulId + "','4')"
					+ "\r\n";
		}
		deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + listExportExcelModulId
				+ "' and qxz_id='admin' " + "\r\n";
		if (!TextUtils.isBlank(listExportExcelModulId)) {
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_listExportExcelModul" + "','" + "admin" + "','" + listExportExcelModulId + "','4')"
					+ "\r\n";
		}
		deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + printBillModulId
				+ "' and qxz_id='admin' " + "\r\n";
		// The print grants also require printFlag "1", the flag buildSql uses for those modules.
		if (!TextUtils.isBlank(printBillModulId) && bill.printFlag.equalsIgnoreCase("1")) {
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_printBillModul" + "','" + "admin" + "','" + printBillModulId + "','4')"
					+ "\r\n";
		}
		deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + modifyVisible
				+ "' and qxz_id='admin' " + "\r\n";
		if (!TextUtils.isBlank(modifyVisible) && bill.printFlag.equalsIgnoreCase("1")) {
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_printAgainBillModul" + "','" + "admin" + "','" + modifyVisible + "','4')"
					+ "\r\n";
		}
		deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + exportBillModulId
				+ "' and qxz_id='admin' " + "\r\n";
		if (!TextUtils.isBlank(exportBillModulId) && bill.printFlag.equalsIgnoreCase("1")) {
			insSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName
					+ "_admin_exportBillModul" + "','" + "admin" + "','" + exportBillModulId + "','4')"
					+ "\r\n";
		}
		sql_buildPermission = insSql + "\r\n";
		
		return sql_buildPermission;
	}
	private String note = "";
	private String remark = "";

	/**
	 * 生成创建菜单的sql脚本
	 * @param menuId 菜单编号，为空时，自动生成。
	 */
	private  String  buildMenuScript(  String  menuId) {
		if ( (TextUtils.isBlank( (String)menuId))) {//自动产生一个菜单编号
			//查找已经存在的三位节点
			String[]  existing;
			// Only the first three characters of the ids of nodes that have a module are
			// considered. Starting at 100, it steps by 10 to the first unused code: with 100, 110
			// and 130 taken, it picks 120. After 180 taken codes the loop ends with 1900.
			existing= QueryUtil.query(  "select substring(id,1,3) from xt_menu_tree where modul_id<>'' order by substring(id,1,3) ");
			CaseInsensitiveMap id2 ;
			id2= new CaseInsensitiveMap();
			for( int  i= 0;i<existing.length;i++ ){
				id2 .put(existing[i],existing[i]);
			}
			//每次加10，查找一个空余节点编码
			int  index =100;//从100开始
			for( int  i = 0;i<180;i++) {
				if ( ( (String) id2.get(Integer.toString(index)) )==null) {
					break;
				}
				index= index +10;
			}
			menuId =Integer.toString (index );
		}else{
			// A caller-supplied id is checked by MenuBuilder.checkMenuCode and then trimmed.
			MenuBuilder.checkMenuCode(menuId );
			menuId =menuId.trim();
		}
		String result="";
		this.menuId=menuId ;

		// Workflow nodes under menuId followed by 9 are always deleted, even when checked stops
		// the method next.
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id like  '"+menuId +"9%' and modul_id like '%_xt_wf_%'"+"\r\n";
		//只生成删除脚本
		if (checked ) {
			return result;
		}
		//生成 主菜单
		String mainId=menuId ;
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+mainId+"'"+"\r\n";


		// Without items, only the main node is written, and only when the list module id is set.
		// The related-node deletes at the end are skipped.
		if (! ( hasItems)){//生成列表节点
			if ( !(TextUtils.isBlank(listModulId)) ) {
				result=result+"insert into xt_menu_tree (id,name,modul_id) values('"+ mainId + "','" + bill .displayName+"','" +listModulId +"')" + "\r\n";
			}
			return   result;
		}
		//二级菜单
		if  ((getConfig() !=null)) {
			String  id2Id= menuId ;
			deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+id2Id+"'"+"\r\n";
			result=result+"insert into xt_menu_tree (id,name,modul_id) values('"+ id2Id + "','" + bill .displayName+"','" +this.treeModulId +"')" + "\r\n";
			return   result;
		}

		//  普通的三级菜单节点
		if( !(TextUtils.isBlank(addModulId))  ||  !(TextUtils.isBlank(listModulId))) {
			result=result+"insert into xt_menu_tree (id,name,modul_id) values('"+ mainId + "','" + bill .displayName+"','')" + "\r\n";
		}
		String  id3= null;
		if( !(TextUtils.isBlank(addModulId))) {
			id3= menuId +"050";
			deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+id3+"'"+"\r\n";
			result=result+"insert into xt_menu_tree (id,name,modul_id) values('"+ id3 + "','" + "新增"+bill .displayName+"','" +this.addModulId +"')" + "\r\n";
		}
		if (!( TextUtils.isBlank(importModulId)) ) {
			id3= menuId +"810";
			deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+id3+"'"+"\r\n";
			result=result+"insert into xt_menu_tree (id,name,modul_id) values('"+ id3 + "','" + "Excel导入'" +",'" +importModulId +"')" + "\r\n";
		}

		if(  !(TextUtils.isBlank(addModulId)) ||  !(TextUtils.isBlank(listModulId))) {
			id3= menuId +"100";
			deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+id3+"'"+"\r\n";
			String  str="";
			if ( (bill .displayName.indexOf(  "列表"     ))<0 ) {
				str=  "列表"  ;
			}
			result=result+"insert into xt_menu_tree (id,name,modul_id) values('"+ id3 + "','" + bill .displayName+str+"','" +this.listModulId +"')" + "\r\n";
			
			id3= menuId +"820";
			deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+id3+"'"+"\r\n";
			 result=result+"insert into xt_menu_tree (id,name,modul_id) values('"+ id3 + "','" + "自定义设计'" +",'" +this.billDefineModulId +"')" + "\r\n";

			id3= menuId +"822";
			deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+id3+"'"+"\r\n";
			 result=result+"insert into xt_menu_tree (id,name,modul_id) values('"+ id3 + "','" + "多级审核定义'"+",'" +this.wfDefineModulId +"')" + "\r\n";

			id3= menuId +"830";
			deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+id3+"'"+"\r\n";
			// Only the print template node sets is_doc to "1".
			result=result+"insert into xt_menu_tree (id,name,modul_id,is_doc) values('"+ id3 + "','" + "打印/Excel导出模板'" +",'" + this.printTemplateDefineModulId +"','1')" + "\r\n";
		}
		//删除关联菜单
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode140+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode145+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode130+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode135+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode150+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode155+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode160+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode165+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode180+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode800+"'"+"\r\n";
		result=  result+"\r\n";
		return result;
	}

	/**
	 * Reads the whole file line by line with the platform default charset used by FileReader,
	 * joining lines with CRLF, so the result ends with CRLF. On an IOException it prints the stack
	 * trace and returns the text read so far, which may be empty.
	 */
	private static String readFileText( String path ) {
		File f = new File(path);
		BufferedReader reader = null;
		String text = "";
		try {
			reader = new BufferedReader(new FileReader(f));
			String str = "";
			while ( ( str = reader.readLine() ) != null) {
				text = text + str + "\r\n";
			}
			reader.close();
		}
		catch (IOException ex1) {
			ex1.printStackTrace();
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException ex2) {
				}
			}
		}
		return text;
	}

    /**
     * Runs the full generation for a table: bills, areas and items, list metadata, modules, links,
     * grants, menu nodes, batch and count scripts and the schema script, then execution, filter
     * schemes, default list items and, with printFlag "1", a default print template file. needMenu
     * creates the add and update bills and the batch-operation menu, needListScript the count
     * scripts, and isChecked limits menu output to deletes. menuName is the menu id passed to
     * buildMenuScript; a blank value picks a free one.
     */
    public final void buildBillSql(String billtableName, String menuName, boolean needMenu, boolean needListScript, boolean isChecked) {
        try {
            TableMetaHelper.clearCache();

            ArrayList<String> sqlList = new ArrayList<>();
            String windowHeight = "";
            String windowWidth = "";
            resetState();
            checked = isChecked;
            validateTable(billtableName);
            TableMetaHelper.clearCache();
            // Tree tables never get close modules: clearing closeFlag on the loaded bill turns off
            // every later closeFlag check.
            if (getConfig() != null) {
                this.bill.closeFlag = "";
            }
            deleteSql = "";
            baseName = billtableName;
            // With neither option, only the basic menu node is written; see buildMenuScript.
            if (!(needMenu) && !(needListScript)) {
                hasItems = false;
            }
            if (needMenu) {
                addBillId = "" + baseName + "_addBill";
                deleteSql = deleteSql + "   delete  from xt_bills where id =  '" + addBillId + "'" + "\r\n";
                String addBillHtml;
                // An adjusted template from xt_bills_after_adjust takes priority over a generated
                // layout; buildControlItems then only appends the missing controls.
                String addTemplateHtml = loadBillTemplate(addBillId);
                if (!(com.lf.lfbase.util.TextUtils.isBlank(addTemplateHtml))) {
                    addBillHtml = buildControlItems(bill.getListColumns(), addTemplateHtml, "add");
                } else {
                    bill.displayName.indexOf("登记");
                    addBillHtml = "" + "<table id=\"bill_main_table\"  cellspacing=\"0\" class=\"x_bill_main_table\">" + "\r\n";
                    addBillHtml += buildRows(bill.getListColumns(), "add")[1];
                    addBillHtml += "</table>" + "\r\n";
                }
                String bm_cols = collectListColumns();
                String ry_cols = collectEditColumns();
                // Each bill row stores its html with quotes escaped, plus the qx columns.
                // bill_type is "1" for add, "2" for update, "3" for detail and "4" for print. The
                // add layout uses getListColumns, update uses getFilterColumns and detail uses
                // getSortableColumns.
                sqlList.add(" insert into xt_bills(id,bill_name,bill_type,bill_template,qx_bm_cols,qx_ry_cols,xtbz,other_property)values ('"
                        + addBillId + "','" + bill.tableName + "_add" + "','1','" + "\r\n" + "\r\n"
                        + com.lf.lfbase.util.TextUtils.escapeSingleQuote(addBillHtml) + "\r\n" + "','" + bm_cols + "','" + ry_cols
                        + "','0','')" + "\r\n" + "\r\n" + "\r\n");
                areaId = "" + baseName + "_updateBill";
                deleteSql = deleteSql + "   delete  from xt_bills where id =  '" + areaId + "'" + "\r\n";
                String updateBillHtml;
                String updateTemplateHtml = loadBillTemplate(areaId);
                if (!(com.lf.lfbase.util.TextUtils.isBlank(updateTemplateHtml))) {
                    updateBillHtml = buildControlItems(bill.getFilterColumns(), updateTemplateHtml, "update");
                } else {
                    updateBillHtml = "" + "<table id=\"bill_main_table\" cellspacing=\"0\" class=\"x_bill_main_table\">" + "\r\n";
                    updateBillHtml += buildRows(bill.getFilterColumns(), "update")[1];
                    updateBillHtml += "</table>" + "\r\n";
                }
                String escapedUpdateHtml = com.lf.lfbase.util.TextUtils.escapeSingleQuote(updateBillHtml);
                String updateBmCols = collectListColumns();
                String updateRyCols = collectEditColumns();
                sqlList.add(" insert into xt_bills(id,bill_name,bill_type,bill_template,qx_bm_cols,qx_ry_cols,xtbz,other_property)values ('"
                        + areaId + "','" + bill.tableName + "_update" + "','2','" + escapedUpdateHtml + "','" + updateBmCols
                        + "','" + updateRyCols + "','0' ,'' )" + "\r\n");
            }

            detailBillId = "" + baseName + "_detailBill";
            deleteSql = deleteSql + "   delete  from xt_bills where id =  '" + detailBillId + "'" + "\r\n";
            String detailBillHtml;
            String detailTemplateHtml = loadBillTemplate(detailBillId);
            if (!(com.lf.lfbase.util.TextUtils.isBlank(detailTemplateHtml))) {
                detailBillHtml = buildControlItems(bill.getSortableColumns(), detailTemplateHtml, "detail");
            } else {
                detailBillHtml = "" + "<div class=\"x_bill_detail_title_text\">" + bill.displayName + "</div>" + "\r\n";
                detailBillHtml += "<table id=\"bill_main_table\" cellspacing=\"0\" class=\"x_bill_main_table\">" + "\r\n";
                detailBillHtml += buildRows(bill.getSortableColumns(), "detail")[1];
                detailBillHtml += "</table>";
            }
            String escapedDetailHtml = com.lf.lfbase.util.TextUtils.escapeSingleQuote(detailBillHtml);
            String detailBmCols = collectListColumns();
            String detailRyCols = collectEditColumns();
            sqlList.add(" insert into xt_bills(id,bill_name,bill_type,bill_template,qx_bm_cols,qx_ry_cols,xtbz,other_property)values ('"
                    + detailBillId + "','" + bill.tableName + "_detail" + "','3','" + escapedDetailHtml + "','" + detailBmCols
                    + "','" + detailRyCols + "','0','')" + "\r\n" + "\r\n" + "\r\n");
            if (bill.printFlag.equalsIgnoreCase("1")) {
                // The print bill is stored with an empty template; the printable content is
                // produced later by buildPrintHtml and saved through PrintTemplateUtil.
                keyPrefix = "" + baseName + "_printBill";
                deleteSql = deleteSql + "   delete  from xt_bills where id =  '" + keyPrefix + "'" + "\r\n";
                String escapedPrintHtml = com.lf.lfbase.util.TextUtils.escapeSingleQuote("");
                String printBmCols = collectListColumns();
                String printRyCols = collectEditColumns();
                sqlList.add(" insert into xt_bills(id,bill_name,bill_type,bill_template,qx_bm_cols,qx_ry_cols,xtbz,other_property)values ('"
                        + keyPrefix + "','" + bill.tableName + "_printBill" + "','4','" + escapedPrintHtml + "','" + printBmCols
                        + "','" + printRyCols + "','0','')" + "\r\n" + "\r\n" + "\r\n");
            }
            String areaSql = "";
            // getSelectedColumns becomes zj_table_col_names of the add and update areas; the
            // detail and print areas leave that column out.
            String initiator = bill.getSelectedColumns();
            if (!com.lf.lfbase.util.TextUtils.isBlank(addBillId)) {
                addAreaId = "" + baseName + "_add";
                // Each area's id equals its area_id. The LIKE delete also matches any area id that
                // extends it, for example everything matching orders_add%.
                deleteSql = deleteSql + "   delete  from xt_bill_area where id like  '" + addAreaId + "%'" + "\r\n";
                areaSql = areaSql + "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property,zj_table_col_names)";
                areaSql = areaSql + " values('" + addAreaId + "','" + addBillId + "','" + addAreaId + "','" + bill.tableName + "_addmainarea','0','" + bill.tableName + "','" + idKey + "','','','" + initiator + "')";
                areaSql = areaSql + "\r\n\r\n\r\n";
            }
            if (!com.lf.lfbase.util.TextUtils.isBlank(areaId)) {
                mainTable = "" + baseName + "_update";
                deleteSql = deleteSql + "   delete  from xt_bill_area where id like  '" + mainTable + "%'" + "\r\n";
                areaSql = areaSql + "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property,zj_table_col_names)";
                areaSql = areaSql + " values('" + mainTable + "','" + areaId + "','" + mainTable + "','" + bill.tableName + "_updatemainarea','0','" + bill.tableName + "','" + idKey + "','','','" + initiator + "')";
                areaSql = areaSql + "\r\n\r\n\r\n";
            }
            if (!com.lf.lfbase.util.TextUtils.isBlank(detailBillId)) {
                detailAreaId = "" + baseName + "_detail";
                deleteSql = deleteSql + "   delete  from xt_bill_area where id like  '" + detailAreaId + "%'" + "\r\n";
                areaSql = areaSql + "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property)";
                areaSql = areaSql + " values('" + detailAreaId + "','" + detailBillId + "','" + detailAreaId + "','" + bill.tableName + "_detailmainarea','0','" + bill.tableName + "','" + idKey + "','','')";
                areaSql = areaSql + "\r\n\r\n\r\n";
            }
            if (!com.lf.lfbase.util.TextUtils.isBlank(keyPrefix)) {
                orderBy = "" + baseName + "_print";
                deleteSql = deleteSql + "   delete  from xt_bill_area where id like  '" + orderBy + "%'" + "\r\n";
                areaSql = areaSql + "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property)";
                areaSql = areaSql + " values('" + orderBy + "','" + keyPrefix + "','" + orderBy + "','" + bill.tableName + "_printmainarea','0','" + bill.tableName + "','" + idKey + "','','')";
                areaSql = areaSql + "\r\n\r\n\r\n";
            }
            // areaSql is added as one element, so all area inserts run in a single executeUpdate
            // call.
            sqlList.add(areaSql);
            if (needMenu) {
                // Area items are built for the add and update areas only with needMenu, for print
                // only with printFlag, and always for detail. Each call also queues a LIKE delete
                // for that area's items.
                String[] buildItems = com.lf.lfbase.util.TextUtils.splitTrimmed(billAreaItemSql(addAreaId), "\r\n");
                for (int i = 0; i < buildItems.length; i++) {
                    sqlList.add(buildItems[i]);
                }
                String[] altItems = com.lf.lfbase.util.TextUtils.splitTrimmed(billAreaItemSql(mainTable), "\r\n");
                for (int i = 0; i < altItems.length; i++) {
                    sqlList.add(altItems[i]);
                }
            }
            if (bill.printFlag.equalsIgnoreCase("1")) {
                String[] printItems = com.lf.lfbase.util.TextUtils.splitTrimmed(billAreaItemSql(orderBy), "\r\n");
                for (int i = 0; i < printItems.length; i++) {
                    sqlList.add(printItems[i]);
                }
            }
            String[] detailItems = com.lf.lfbase.util.TextUtils.splitTrimmed(billAreaItemSql(detailAreaId), "\r\n");
            for (int i = 0; i < detailItems.length; i++) {
                sqlList.add(detailItems[i]);
            }
            // listSql receives windowWidth and windowHeight, both empty here, so the title is the
            // default one and default_filter stays empty.
            listId = baseName + "_list";
            sqlList.add(listSql(listId, windowWidth, windowHeight));
            String[] kwds = com.lf.lfbase.util.TextUtils.splitTrimmed(keywordItemSql(listId), "\r\n");
            for (int i = 0; i < kwds.length; i++) {
                sqlList.add(kwds[i]);
            }
            // 过滤条件（bill_id = listId）
            String[] filterSql = buildFilterScripts(bill, listId);
            deleteSql = deleteSql + filterSql[0];
            String[] filterItems = com.lf.lfbase.util.TextUtils.splitTrimmed(filterSql[1], "\r\n");
            for (int i = 0; i < filterItems.length; i++) {
                sqlList.add(filterItems[i]);
            }
            String[] orderItems = com.lf.lfbase.util.TextUtils.splitTrimmed(buildOrderScript(listId), "\r\n");
            for (int i = 0; i < orderItems.length; i++) {
                sqlList.add(orderItems[i]);
            }

            String[] listItems = com.lf.lfbase.util.TextUtils.splitTrimmed(buildListItemSql(listId), "\r\n");
            for (int i = 0; i < listItems.length; i++) {
                sqlList.add(listItems[i]);
            }

            if (extraItems.length > 0) { //只要有字段，就必须生成表头
                hasItems = true;
            }

            // buildSql runs only after all bill ids and listId are set, because its module blocks
            // are gated on them.
            String[] modulItems = com.lf.lfbase.util.TextUtils.splitTrimmed(buildSql(), "\r\n");
            for (int i = 0; i < modulItems.length; i++) {
                sqlList.add(modulItems[i]);
            }
            String listModulSql = "";
            // List links bind modules to the list row. The add link uses link_type and link_place
            // "1" with is_depand and is_father "0"; the others hang under the list module through
            // bill_modul_id. The delete link is gated on modifyModulId.
            if (!com.lf.lfbase.util.TextUtils.isBlank(listId)) {
                deleteSql = deleteSql + "   delete  from xt_bill_modul_define where bill_id =  '" + listId + "'" + "\r\n";
                if (!com.lf.lfbase.util.TextUtils.isBlank(detailModulId)) {
                    listModulSql = listModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + listId + "_detailModul" + "','" + listId + "','1','" + detailModulId + "','','0','0','0','1','1','" + listModulId + "')" + "\r\n";
                }
                if (!com.lf.lfbase.util.TextUtils.isBlank(modifyModulId)) {
                    listModulSql = listModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + listId + "_modifyModul" + "','" + listId + "','1','" + modifyModulId + "','','0','0','0','1','1','" + listModulId + "')" + "\r\n";
                }
                if (!com.lf.lfbase.util.TextUtils.isBlank(modifyModulId)) {
                    listModulSql = listModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + listId + "_deleteModul" + "','" + listId + "','1','" + deleteModulId + "','','0','0','0','1','1','" + listModulId + "')" + "\r\n";
                }
                if (!com.lf.lfbase.util.TextUtils.isBlank(addModulId)) {
                    listModulSql = listModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + listId + "_addModul" + "','" + listId + "','1','" + addModulId + "','','0','1','1','0','0','" + listModulId + "')" + "\r\n";
                }
                if (!com.lf.lfbase.util.TextUtils.isBlank(warnModulId)) {
                    listModulSql = listModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + listId + "_warn_define" + "','" + listId + "','1','" + warnModulId + "','预警定义','0','0','1','1','1','" + listModulId + "')" + "\r\n";
                }
                if (!com.lf.lfbase.util.TextUtils.isBlank(listPrintModulId)) {
                    listModulSql = listModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + listId + "_listPrintModul" + "','" + listId + "','1','" + listPrintModulId + "','','0','0','1','1','1','" + listModulId + "')" + "\r\n";
                }
                if (!com.lf.lfbase.util.TextUtils.isBlank(exportExcelModulId)) {
                    listModulSql = listModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + listId + "_listExportExcelModul" + "','" + listId + "','1','" + exportExcelModulId + "','','0','0','1','1','1','" + listModulId + "')" + "\r\n";
                }
            }
            // Detail links use type "0" and hang under the detail module. The workflow log link id
            // is detailBillId and adminModulId joined. The print links get row_index 105, 110 and
            // 115, the hezhun links 110, and the guanbi links 120.
            deleteSql = deleteSql + "   delete  from xt_bill_modul_define where bill_id =  '" + detailBillId + "'" + "\r\n";
            String detailModulSql = "";
            if (bill.isWorkflow.equals("1")) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + adminModulId + "','" + detailBillId + "','0','" + adminModulId + "','审核记录','1','0','0','1','1','" + detailModulId + "')" + "\r\n";
            }
            if (!com.lf.lfbase.util.TextUtils.isBlank(modifyModulId)) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_modifyModul" + "','" + detailBillId + "','0','" + modifyModulId + "','','0','0','0','1','0','" + detailModulId + "')" + "\r\n";
            }
            if (!com.lf.lfbase.util.TextUtils.isBlank(modifyModulId)) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_deleteModul" + "','" + detailBillId + "','0','" + deleteModulId + "','','0','0','0','1','0','" + detailModulId + "')" + "\r\n";
            }
            if (!com.lf.lfbase.util.TextUtils.isBlank(printBillModulId) && bill.printFlag.equalsIgnoreCase("1")) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id,row_index)values ('" + detailBillId + "_printBillModul" + "','" + detailBillId + "','0','" + printBillModulId + "','','1','0','0','1','1','" + detailModulId + "','105')" + "\r\n";
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id,row_index)values ('" + detailBillId + "_printAgainBillModul" + "','" + detailBillId + "','0','" + modifyVisible + "','','1','0','0','1','1','" + detailModulId + "','110')" + "\r\n";
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id,row_index)values ('" + detailBillId + "_exportBillModul" + "','" + detailBillId + "','0','" + exportBillModulId + "','导出EXCEL','1','0','0','1','1','" + detailModulId + "','115')" + "\r\n";
            }
            if (bill.auditFlag.equalsIgnoreCase("1")) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_shenheModul" + "','" + detailBillId + "','0','" + shenheModulId + "','','0','0','0','1','1','" + detailModulId + "')" + "\r\n";
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_qishenModul" + "','" + detailBillId + "','0','" + qishenModulId + "','','0','0','0','1','1','" + detailModulId + "')" + "\r\n";
            }
            if (bill.enabledControl.equalsIgnoreCase("1")) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_jinyongModul" + "','" + detailBillId + "','0','" + jinyongModulId + "','','0','0','0','1','1','" + detailModulId + "')" + "\r\n";
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_qiyongModul" + "','" + detailBillId + "','0','" + qiyongModulId + "','','0','0','0','1','1','" + detailModulId + "')" + "\r\n";
            }
            if (bill.auditFlag.equalsIgnoreCase("1") && bill.accountFlag.equalsIgnoreCase("1")) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_jizhangModul" + "','" + detailBillId + "','0','" + jizhangModulId + "','','0','0','0','1','1','" + detailModulId + "')" + "\r\n";
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_quxiaojizhangModul" + "','" + detailBillId + "','0','" + quxiaojizhangModulId + "','','0','0','0','1','1','" + detailModulId + "')" + "\r\n";
            }
            if (bill.auditFlag.equalsIgnoreCase("1") && bill.hzFlag.equalsIgnoreCase("1")) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,row_index,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_hezhunModul" + "','" + detailBillId + "','0','" + hezhunModulId + "','','0','0','0',110,'1','1','" + detailModulId + "')" + "\r\n";
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,row_index,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_quxiaohezhunModul" + "','" + detailBillId + "','0','" + quxiaohezhunModulId + "','','0','0','0',110,'1','1','" + detailModulId + "')" + "\r\n";
            }
            if (bill.closeFlag.equalsIgnoreCase("1")) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,row_index,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_guanbiModul" + "','" + detailBillId + "','0','" + guanbiModulId + "','','0','0','0',120,'1','1','" + detailModulId + "')" + "\r\n";
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,row_index,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_quxiaoguanbiModul" + "','" + detailBillId + "','0','" + quxiaoguanbiModulId + "','','0','0','0',120,'1','1','" + detailModulId + "')" + "\r\n";
            }
            if (this.getConfig() != null) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_add_tree_Modul" + "','" + detailBillId + "','0','" + addTreeModulId + "','添加下级','0','0','0','1','1','" + detailModulId + "')" + "\r\n";
            }
            listModulSql = listModulSql + detailModulSql + "\r\n";
            String[] billModulItems = com.lf.lfbase.util.TextUtils.splitTrimmed(listModulSql, "\r\n");
            for (int i = 0; i < billModulItems.length; i++) {
                sqlList.add(billModulItems[i]);
            }
            // Grants and menu come after buildSql because both read the module ids it assigned.
            // buildMenuScript also sets menuId, which the batch menu below uses.
            String[] permItems = com.lf.lfbase.util.TextUtils.splitTrimmed(buildPermissionSql(), "\r\n");
            for (int i = 0; permItems != null && i < permItems.length; i++) {
                sqlList.add(permItems[i]);
            }
            String[] menuItems = com.lf.lfbase.util.TextUtils.splitTrimmed(buildMenuScript(menuName), "\r\n");
            for (int i = 0; menuItems != null && i < menuItems.length; i++) {
                sqlList.add(menuItems[i]);
            }
            if (needMenu) {
                String menuId = this.menuId;
                // When audit or enable control is on, a 批量操作 group node is written at menuId plus
                // typeCode185, and the local menuId is extended so the batch nodes hang under it.
                // Otherwise they hang directly under menuId.
                deleteSql += " delete from xt_menu_tree where id like '" + this.menuId + AppConfig.typeCode185 + "%' " + "\r\n";
                if (bill.auditFlag.equalsIgnoreCase("1") || bill.enabledControl.equalsIgnoreCase("1")) {
                    String deleteBatchMenu = "delete xt_menu_tree where id = '" + this.menuId + AppConfig.typeCode185 + "' ";
                    sqlList.add(deleteBatchMenu + "\r\n");
                    String insertBatchMenu = "";
                    insertBatchMenu = "insert into xt_menu_tree (id,name,modul_id) values('" + this.menuId + AppConfig.typeCode185 + "','" + "批量操作','')";
                    sqlList.add(insertBatchMenu + "\r\n");
                    menuId = menuId + AppConfig.typeCode185;
                }
                deleteSql += " delete from xt_menu_tree where id='" + this.menuId + AppConfig.typeCode200 + "' " + "\r\n";
                String sql;
                // Each builder returns a CRLF-separated script that is split into statements. The
                // delete script is always added, audit and cancel-audit only with auditFlag, and
                // enable and disable only with enabledControl.
                sql = BatchSqlBuilder.buildDeleteSql(bill.tableName, menuId + AppConfig.typeCode200);
                String[] builder1 = com.lf.lfbase.util.TextUtils.splitTrimmed(sql, "\r\n");
                for (int i = 0; i < builder1.length; i++) {
                    sqlList.add(builder1[i]);
                }
                if (bill.auditFlag.equalsIgnoreCase("1")) {
                    sql = BatchSqlBuilder.buildAuditSql(bill.tableName, menuId + AppConfig.typeCode140);
                    String[] builder2 = com.lf.lfbase.util.TextUtils.splitTrimmed(sql, "\r\n");
                    for (int i = 0; i < builder2.length; i++) {
                        sqlList.add(builder2[i]);
                    }
                    sql = BatchCancelAuditSql.buildBatchCancelAudit(bill.tableName, menuId + AppConfig.typeCode145);
                    String[] builder3 = com.lf.lfbase.util.TextUtils.splitTrimmed(sql, "\r\n");
                    for (int i = 0; i < builder3.length; i++) {
                        sqlList.add(builder3[i]);
                    }
                }
                if (bill.enabledControl.equalsIgnoreCase("1")) {
                    sql = BatchSqlBuilder.buildEnableSql(bill.tableName, menuId + AppConfig.typeCode190);
                    String[] builder4 = com.lf.lfbase.util.TextUtils.splitTrimmed(sql, "\r\n");
                    for (int i = 0; i < builder4.length; i++) {
                        sqlList.add(builder4[i]);
                    }
                    sql = BatchSqlBuilder.buildDisableSql(bill.tableName, menuId + AppConfig.typeCode195);
                    String[] builder5 = com.lf.lfbase.util.TextUtils.splitTrimmed(sql, "\r\n");
                    for (int i = 0; i < builder5.length; i++) {
                        sqlList.add(builder5[i]);
                    }
                }

            }
            // Count scripts are generated only for non-tree tables. Runs without checked give them
            // the menu id menuId plus typeCode800.
            if (needListScript && getConfig() == null) {
                String batchSql;
                if (checked) {
                    // 菜单ID传空，生成的sql就没有菜单
                    batchSql = CountSqlGenerator.buildScripts(billtableName, listId, collectListColumns(), collectEditColumns(), "");
                } else {
                    String menuIdx = this.menuId + AppConfig.typeCode800;
                    batchSql = CountSqlGenerator.buildScripts(billtableName, listId, collectListColumns(), collectEditColumns(), menuIdx);
                }
                String[] builder = com.lf.lfbase.util.TextUtils.splitTrimmed(batchSql, "\r\n");
                for (int i = 0; builder != null && i < builder.length; i++) {
                    sqlList.add(builder[i]);
                }
            }
            // The schema script is added as one element. The next update blanks default_value on
            // every area item whose area id contains _update, for any table, because the LIKE
            // pattern names no table.
            sqlList.add(this.bill.buildSchemaScript());
            sqlList.add("update xt_bill_area_item set default_value = '' where area_id like '%_update%'");
            // extraSql holds the is_total_line updates from the layout builders. It runs last,
            // after the area items it marks have been inserted.
            if (extraSql.length() > 0) {
                sqlList.add(extraSql);
            }
            // Deletes run first as one batch; then every collected statement runs in order.
            String[] sqlArray = com.lf.lfbase.util.TextUtils.splitTrimmed(deleteSql, "\r\n");
            com.lf.lfbase.db.UpdateUtil.executeBatch(sqlArray);
            int size = sqlList.size();
            sqlArray = new String[size];
            sqlList.toArray(sqlArray);
            for (int i = 0; i < sqlArray.length; i++) {
                com.lf.lfbase.db.UpdateUtil.executeUpdate(sqlArray[i]);
            }

            // These steps work on the freshly written rows: buildListScript builds the filter
            // template and schemes for listId, and updateDefaultItems fills default_items.
            buildListScript(billtableName, listId);
            ListSqlGenerator.rebuildItemsFor(billtableName);
            updateDefaultItems(billtableName);

            String defaultWfItemsSql = "";
            String s = billtableName + "_List";
            // Workflow lists of the table, whose ids start with tableName_xt_wf_, take over
            // default_items from tableName_List.
            defaultWfItemsSql = "update xt_list set default_items =(select default_items from xt_list where id='" + s + "') where id  like '" + billtableName + "_xt_wf_%'";
            com.lf.lfbase.db.UpdateUtil.executeUpdate(defaultWfItemsSql);
            ViewCacheManager.refreshAllCaches();
            // The default print template is built after the inserts and the cache refresh;
            // buildPrintHtml reads the print bill through FunctionAccessCache.getPage.
            if (bill.printFlag.equalsIgnoreCase("1")) {
                // 默认模版添加
                String bill_id = keyPrefix;
                String module_id = baseName + "_printBillModul";

                String content = buildPrintHtml();
                // A blank AppConfig.cachedPrimary falls back to a fixed local folder. The file
                // tableName_default.doc is overwritten on each run and written with the platform
                // default charset.
                String rootPath = AppConfig.cachedPrimary;
                if (com.lf.lfbase.util.TextUtils.isBlank(rootPath)) {
                    rootPath = "D:\\projects\\jdl5\\distribute\\install\\product_template\\webapps\\ROOT\\";
                }
                String filePath = rootPath + "emadmin\\resource\\upload_print_template\\" + bill.tableName + "_default.doc";
                FileWriter writer = new FileWriter(filePath);
                writer.write(content, 0, content.length());
                writer.flush();
                writer.close();

                String docSql;

                // The file index row is replaced, titled with the display name and dated with
                // TextUtils.today().
                docSql = "delete from xt_file_index where id='" + bill.tableName + "_default.doc'\r\n";
                docSql = docSql + " insert into xt_file_index (id,file_title,status,jsrq) values ('" + bill.tableName + "_default.doc','" + bill.displayName + "打印模版.doc','0','" + com.lf.lfbase.util.TextUtils.today() + "')";
                com.lf.lfbase.db.UpdateUtil.executeUpdate(docSql);

                // Registers the same html as template content under the print bill id and the
                // print module id.
                PrintTemplateUtil.saveTemplate(bill_id, module_id, "10", content, "默认模版", "系统自动创建的默认模版", bill.tableName + "_default.doc", "admin", "", "1", "1", "1", "admin");
            }


        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    private String commonJspPath = "/emadmin/jsp/common/";
    private String idColumn = "id";
    public TableDefine subBill;
    private String formHtml = "";
    private String itemHtml = "";
    private String mainHtml = "";
    private String subHtml = "";
    private String scriptHtml = "";
    private String styleHtml = "";
    private String printHtml;

    /**
     * 根据 config.dat 中的模板构建单据打印 HTML。
     */
    @SuppressWarnings("unchecked")
    @SneakyThrows
    private String buildPrintHtml() {
        final String br = "\r\n";
        String rootPath = AppConfig.cachedPrimary;
        if (TextUtils.isBlank(rootPath)) {
            rootPath = "D:\\projects\\jdl5\\distribute\\install\\product_template\\webapps\\ROOT\\";
        }
        // The path joins the web root and the config folder with the platform separator.
        String configPath = new File(rootPath, "emadmin" + File.separator + "jsp" + File.separator + "print" + File.separator + "config.dat").getPath();
        String context = readFileText(configPath);
        HashMap<String, String> map = new HashMap<String, String>();
        // 首先取出代码模板的各项数据
        int indA = context.indexOf("<_template_>");
        int indB = context.indexOf("</_template_>");
        String template = context.substring(indA + 12, indB);
        map.put("template", template.trim());
        indA = context.indexOf("<_title_>");
        indB = context.indexOf("</_title_>");
        String title = context.substring(indA + 9, indB);
        map.put("title", title.trim());
        indA = context.indexOf("<_main_tr_>");
        indB = context.indexOf("</_main_tr_>");
        String mainTr = context.substring(indA + 11, indB);
        map.put("mainTR", mainTr.trim());
        indA = context.indexOf("<_main_left_td_title_>");
        indB = context.indexOf("</_main_left_td_title_>");
        String mainLeftTdTitle = context.substring(indA + 22, indB);
        map.put("mainLeftTdTitle", mainLeftTdTitle.trim());
        indA = context.indexOf("<_main_left_td_value_>");
        indB = context.indexOf("</_main_left_td_value_>");
        String mainLeftTdValue = context.substring(indA + 22, indB);
        map.put("mainLeftTdValue", mainLeftTdValue.trim());
        indA = context.indexOf("<_main_right_td_title_>");
        indB = context.indexOf("</_main_right_td_title_>");
        String mainRightTdTitle = context.substring(indA + 23, indB);
        map.put("mainRightTdTitle", mainRightTdTitle.trim());
        indA = context.indexOf("<_main_right_td_value_>");
        indB = context.indexOf("</_main_right_td_value_>");
        String mainRightTdValue = context.substring(indA + 23, indB);
        map.put("mainRightTdValue", mainRightTdValue.trim());
        indA = context.indexOf("<_main_total_line_td_>");
        indB = context.indexOf("</_main_total_line_td_>");
        String mainTotalLineTd = context.substring(indA + 22, indB);
        map.put("mainTotalLineTd", mainTotalLineTd.trim());
        indA = context.indexOf("<_foot_main_>");
        indB = context.indexOf("</_foot_main_>");
        String footMain = context.substring(indA + 13, indB);
        map.put("footMain", footMain.trim());
        indA = context.indexOf("<_foot_value_>");
        indB = context.indexOf("</_foot_value_>");
        String footValue = context.substring(indA + 14, indB);
        map.put("footValue", footValue.trim());
        indA = context.indexOf("<_sub_td_width_>");
        indB = context.indexOf("</_sub_td_width_>");
        String subTdWidth = context.substring(indA + 16, indB);
        map.put("subTdWidth", subTdWidth.trim());
        indA = context.indexOf("<_sub_td_title_>");
        indB = context.indexOf("</_sub_td_title_>");
        String subTdTitle = context.substring(indA + 16, indB);
        map.put("subTdTitle", subTdTitle.trim());
        indA = context.indexOf("<_sub_td_value_>");
        indB = context.indexOf("</_sub_td_value_>");
        String subTdValue = context.substring(indA + 16, indB);
        map.put("subTdValue", subTdValue.trim());
        indA = context.indexOf("<_sub_tr_title_>");
        indB = context.indexOf("</_sub_tr_title_>");
        String subTrTitle = context.substring(indA + 16, indB);
        map.put("subTrTitle", subTrTitle.trim());
        indA = context.indexOf("<_sub_tr_value_>");
        indB = context.indexOf("</_sub_tr_value_>");
        String subTrValue = context.substring(indA + 16, indB);
        map.put("subTrValue", subTrValue.trim());
        indA = context.indexOf("<_sub_td_sum_>");
        indB = context.indexOf("</_sub_td_sum_>");
        String subTdSum = context.substring(indA + 14, indB);
        map.put("subTdSum", subTdSum.trim());
        indA = context.indexOf("<_sub_tr_sum_>");
        indB = context.indexOf("</_sub_tr_sum_>");
        String subTrSum = context.substring(indA + 14, indB);
        map.put("subTrSum", subTrSum.trim());
        indA = context.indexOf("<_sub_td_hj_title_>");
        indB = context.indexOf("</_sub_td_hj_title_>");
        String subTdHjTitle = context.substring(indA + 19, indB);
        map.put("subTdHjTitle", subTdHjTitle.trim());
        // 获取代码模板的项目结束

        // 获取单据相关变量数据
        HashMap<String,String> model = map;
        // Main fields come from bill.getDefaultFilterColumns(). Placeholders are replaced with
        // replaceAll, so a $ or backslash in inserted text is read as a group reference or an
        // escape.
        ArrayList<TableDefine2> columns = bill.getDefaultFilterColumns();
        String tmpHtml = null; // 临时HTML
        template = (String) model.get("template");
        String noneBoder = "0"; // 打印类型为2时使用边框
        String TableBorder = "";
        String TdborderStyle = "";
        // Print type "2" turns on borders: the isBorder flag becomes 1, and the tables and cells
        // get solid border styles.
        if (bill.printType.equalsIgnoreCase("2")) {
            noneBoder = "1";
            TableBorder = "border-collapse:collapse;border:none;";
            TdborderStyle = "border:solid windowtext 1.0pt;";

        }
        tmpHtml = template.replaceAll("<!--isBorder-->", noneBoder);
        tmpHtml = tmpHtml.replaceAll("<!--borderStyle-->", TableBorder);
        String titleTmp = (String) model.get("title");
        String title2 = titleTmp.replaceAll("<!--title-->", TextUtils.spaceNameEntities(PrintTemplateUtil.encodeEntities(bill.displayName),4));
        tmpHtml = tmpHtml.replaceAll("<!--titleArea-->", title2);
        //
        mainTr = (String)model.get("mainTR");
        String mainLeftTdTitleTmp = (String) model.get("mainLeftTdTitle");
        mainLeftTdTitle = mainLeftTdTitleTmp.replaceAll("<!--TdborderStyle-->",TdborderStyle);
        String mainLeftTdValueTmp = (String) model.get("mainLeftTdValue");
        mainLeftTdValue = mainLeftTdValueTmp.replaceAll("<!--TdborderStyle-->",TdborderStyle);

        String mainRightTdTitleTmp = (String) model.get("mainRightTdTitle");
        mainRightTdTitle = mainRightTdTitleTmp.replaceAll("<!--TdborderStyle-->",TdborderStyle);
        String mainRightTdValueTmp = (String) model.get("mainRightTdValue");
        mainRightTdValue = mainRightTdValueTmp.replaceAll("<!--TdborderStyle-->",TdborderStyle);

        String mainTotalLineTdTmp = (String) model.get("mainTotalLineTd");
        mainTotalLineTd = mainTotalLineTdTmp.replaceAll("<!--TdborderStyle-->",TdborderStyle);

        // total counts filled half-rows. A normal field adds 1; a field that also closes the row
        // (the last field, or one followed by a total field) adds 2; a total field with pyzj "1"
        // adds 2. Whenever total is even, the row in tabDiv is finished and appended. Example A,
        // B, C (pyzj "1"), D: A goes left (1), B right before C (2, row 1), C is a total line (4,
        // row 2), and D is last on the left with an empty right cell (6, row 3).
        String lineData = "";
        String tabDiv = mainTr; // 单行HTML
        String rowHtml; // 单行处理中的临时HTML
        int total = 0;// 列数
        for (int moi = 0; moi < columns.size(); moi++) {
            TableDefine2 ev = columns.get(moi);
            TableDefine2 next = null;
            if (moi + 1 < columns.size()) {
                next = columns.get(moi + 1);
            }
            String enname = ev.displayName;
            enname = PrintTemplateUtil.encodeEntities(enname);
            if (next == null) {
                // 最后一列
                if (!ev.pyzj.equalsIgnoreCase("1")) {
                    if (total % 2 == 0) {
                        // 当前列是左列
                        String tds = mainLeftTdTitle.replaceAll("<!--left_td_title-->", TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                        String tdv = mainLeftTdValue.replaceAll("<!--left_td_value-->", enname);
                        rowHtml = tabDiv.replaceAll("<!--main_left_td_title-->", tds);
                        rowHtml = rowHtml.replaceAll("<!--main_left_td_value-->", tdv);
                        String tdr = mainRightTdTitle.replaceAll(
                                "<!--right_td_title-->", "&nbsp;");
                        // This pattern includes escaped square brackets, so it matches the
                        // placeholder together with the brackets around it in the value snippet.
                        String tdrv = mainRightTdValue.replaceAll("\\[<!--right_td_value-->\\]", "&nbsp;");
                        rowHtml = rowHtml.replaceAll(
                                "<!--main_right_td_title-->", tdr);
                        rowHtml = rowHtml.replaceAll("<!--main_right_td_value-->", tdrv);
                        tabDiv = rowHtml;
                        total += 2;
                    } else {
                        // 当前列是右列
                        String tds = mainRightTdTitle.replaceAll("<!--right_td_title-->",TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                        String tdv = mainRightTdValue.replaceAll("<!--right_td_value-->", enname);
                        rowHtml = tabDiv.replaceAll("<!--main_right_td_title-->",tds);
                        rowHtml = rowHtml.replaceAll("<!--main_right_td_value-->", tdv);
                        tabDiv = rowHtml;
                        total++;
                    }
                } else {
                    // 是总行
                    String tdt = mainTotalLineTd.replaceAll("<!--total_td_title-->",TextUtils.spaceNameEntities(enname, 4) + "&#65306;").replaceAll("<!--total_td_value-->", enname);
                    tabDiv = tabDiv.replaceAll("<!--main_total_line_td-->", tdt);
                    total += 2;
                }
            } else {
                // 当前列与下一列都不是总行
                if (!ev.pyzj.equalsIgnoreCase("1") && !next.pyzj.equalsIgnoreCase("1")) {
                    if (total % 2 == 0) {
                        // 当前列是左列
                        String tds = mainLeftTdTitle.replaceAll("<!--left_td_title-->", TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                        String tdv = mainLeftTdValue.replaceAll("<!--left_td_value-->", enname);
                        rowHtml = tabDiv.replaceAll("<!--main_left_td_title-->",tds);
                        rowHtml = rowHtml.replaceAll("<!--main_left_td_value-->", tdv);
                        tabDiv = rowHtml;
                        total++;
                    } else {
                        // 当前列是右列
                        String tds = mainRightTdTitle.replaceAll("<!--right_td_title-->", TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                        String tdv = mainRightTdValue.replaceAll("<!--right_td_value-->", enname);
                        rowHtml = tabDiv.replaceAll("<!--main_right_td_title-->", tds);
                        rowHtml = rowHtml.replaceAll("<!--main_right_td_value-->", tdv);
                        tabDiv = rowHtml;
                        total++;
                    }
                } else {
                    // 不是总行但下一列是总行
                    if (!ev.pyzj.equalsIgnoreCase("1") && next.pyzj.equalsIgnoreCase("1")) {
                        if (total % 2 == 0) {
                            // 当前列是左列
                            String tds = mainLeftTdTitle.replaceAll("<!--left_td_title-->", TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                            String tdv = mainLeftTdValue.replaceAll("<!--left_td_value-->", enname);
                            rowHtml = tabDiv.replaceAll("<!--main_left_td_title-->", tds);
                            rowHtml = rowHtml.replaceAll("<!--main_left_td_value-->", tdv);
                            String tdr = mainRightTdTitle.replaceAll("<!--right_td_title-->", "&nbsp;");
                            String tdrv = mainRightTdValue.replaceAll("\\[<!--right_td_value-->\\]", "&nbsp;");
                            rowHtml = rowHtml.replaceAll("<!--main_right_td_title-->", tdr);
                            rowHtml = rowHtml.replaceAll("<!--main_right_td_value-->", tdrv);
                            tabDiv = rowHtml;
                            total += 2;
                        } else {
                            // 当前列是右列
                            String tds = mainRightTdTitle.replaceAll("<!--right_td_title-->",TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                            String tdv = mainRightTdValue.replaceAll("<!--right_td_value-->", enname);
                            rowHtml = tabDiv.replaceAll("<!--main_right_td_title-->", tds);
                            rowHtml = rowHtml.replaceAll("<!--main_right_td_value-->", tdv);
                            tabDiv = rowHtml;
                            total++;
                        }
                    } else if (ev.pyzj.equalsIgnoreCase("1")) {
                        // 是总行
                        String tdt = mainTotalLineTd.replaceAll("<!--total_td_title-->", TextUtils.spaceNameEntities(enname, 4) + "&#65306;").replaceAll("<!--total_td_value-->", enname);
                        tabDiv = tabDiv.replaceAll("<!--main_total_line_td-->", tdt);
                        total += 2;
                    }
                }
            }
            // 判断是否应该换行
            if (total % 2 == 0) {
                lineData = lineData + tabDiv + br;
                tabDiv = mainTr;
            }
        }
        //表头填写数据
        tmpHtml = tmpHtml.replaceAll("<!--mainArea-->", lineData);

        /**
         * 处理子表
         */
        BillForm form = FunctionAccessCache.getPage(bill.tableName + "_printBill");
        if (form.subAreas.length > 0) {
            String subArea = ""; // 子区域HTML
            model.get("subTdWidth");
            subTdTitle = (String) model.get("subTdTitle");
            subTdValue = (String) model.get("subTdValue");
            subTrTitle = (String) model.get("subTrTitle");
            subTrValue = (String) model.get("subTrValue");
            String subSumTr = (String)model.get("subTrSum");
            String subSumTd = (String)model.get("subTdSum");
            String subHjTitle = (String)model.get("subTdHjTitle");
            TableDefine infor = TableMetaHelper.getTableInfo(form.subAreas[0].tableName);
            ArrayList<TableDefine2> multitCols = infor.getDefaultFilterColumns();
            String sub_title = "";
            String sub_value = "";
            String sub_td_sum = "";
            boolean isSum = false;//是否有合计列

            // Column widths come from the sub_print_template_col_width preference, looked up by
            // column name. The default is 1%, and the last column gets no width. A leading
            // row-number column is added with width 1%.
            String sub_col_width = PreferenceUtil.getPreferenceValue("sub_print_template_col_width");
            String subAreaName_dx = PrintTemplateUtil.getUppercaseSumColumn(infor.tableName);

            sub_title = subTdTitle.replaceAll("<!--sub_title-->", PrintTemplateUtil.encodeEntities("行号"));
            sub_title = sub_title.replace("<!--sub_td_width-->", "width:1%;") + br;

            sub_value = subTdValue.replaceAll("<!--sub_value-->", PrintTemplateUtil.encodeEntities("行号"));
            sub_value = sub_value.replaceAll("<!--is_nowrap-->", "nowrap") + br;

            // 合计行以“合计”标题开头
            sub_td_sum = subHjTitle.replace("<!--sub_sum_hj_title-->", PrintTemplateUtil.encodeEntities("合计"));
            sub_td_sum = sub_td_sum.replaceAll("<!--upper_col_span-->", "") + br;

            int capitalIndex = 0;

            for (int j = 0; j < multitCols.size(); j++) {
                TableDefine2 ei = multitCols.get(j);
                TableDefine2 nextitem = null;
                if (j < multitCols.size() - 1) {
                    nextitem = multitCols.get(j + 1);
                }
                String showName = ei.displayName;
                String areaName = ei.displayName;
                // A sub column whose title also names a main area item gets the sub table display
                // name as a prefix in its value placeholder, which keeps the two apart.
                if (form.mainArea.findItemByTitle(ei.displayName) != null) {
                    areaName = infor.displayName + areaName;  //主子表同名时加子表名前缀
                }
                String sub_title_td = PrintTemplateUtil.encodeEntities(showName);
                String sub_value_td = PrintTemplateUtil.encodeEntities(areaName);

                sub_title += subTdTitle.replaceAll("<!--sub_title-->", sub_title_td);
                sub_title += br;

                // Columns of type "2" or "6" get right alignment by inserting attributes after the
                // 3DMsoNormal text of the value snippet.
                if (ei.columnType.equalsIgnoreCase("2") || ei.columnType.equalsIgnoreCase("6")) {//类型为2或6时右对齐
                    sub_value += subTdValue.replaceAll("<!--sub_value-->", sub_value_td).replaceAll("3DMsoNormal", "3DMsoNormal  align=3Dright style=3D'text-align:right'").replaceAll("<!--is_nowrap-->", "nowrap");
                } else {
                    sub_value += subTdValue.replaceAll("<!--sub_value-->", sub_value_td).replaceAll("<!--is_nowrap-->", "");
                }
                sub_value += br;

                //最后一列不设宽度
                if (j == multitCols.size() - 1) {
                    sub_title = sub_title.replaceAll("<!--sub_td_width-->", "");
                } else {
                    String width = "1%"; //默认每列占比1%
                    String showwidth = TextUtils.lookupKeyValue(sub_col_width, ei.columnName);
                    if (!TextUtils.isBlank(showwidth)) {
                        width = showwidth;
                    }
                    sub_title = sub_title.replaceAll("<!--sub_td_width-->", "width:" + width + ";");
                }

                // Summed columns (autoKeyword "1") get a [title(合计)] cell. Leading columns before
                // the first summed one are counted in capitalIndex, and the column just before it
                // emits one cell spanning capitalIndex columns with the uppercase total, aligned
                // left. Example A, B, C (summed): A counts 1, B counts 2 and emits the span of 2,
                // C emits its sum cell. Without an uppercase column, every unsummed column gets an
                // empty cell.
                if (ei.autoKeyword.equalsIgnoreCase("1")) {  //需要合计
                    isSum = true;
                    sub_td_sum += subSumTd.replaceAll("<!--sub_sum-->", "[" + sub_value_td + "(" + PrintTemplateUtil.encodeEntities("合计") + ")]").replaceAll("<!--upper_col_span-->", "");
                } else {//如果没设置合计在有大写列并且第一个设置大写合计则前面列显示大写合计
                    if (!TextUtils.isBlank(subAreaName_dx)) {
                        if (isSum == false) {
                            capitalIndex++;
                            if (nextitem != null && nextitem.autoKeyword.equalsIgnoreCase("1")) {  //需要合计
                                sub_td_sum += subSumTd.replaceAll("<!--sub_sum-->", PrintTemplateUtil.encodeEntities(form.subAreas[0].getItem(subAreaName_dx).itemTitle) + "(" + PrintTemplateUtil.encodeEntities("大写") + ")&#65306;[" + PrintTemplateUtil.encodeEntities(form.subAreas[0].getItem(subAreaName_dx).itemTitle) + "(" + PrintTemplateUtil.encodeEntities("大写合计") + ")]").replaceAll("<!--upper_col_span-->", "colspan=3D" + capitalIndex).replaceAll("right", "left");
                            }
                        } else {
                            sub_td_sum += subSumTd.replaceAll("<!--sub_sum-->", "&nbsp;").replaceAll("<!--upper_col_span-->", "");
                        }
                    } else {
                        sub_td_sum += subSumTd.replaceAll("<!--sub_sum-->", "&nbsp;").replaceAll("<!--upper_col_span-->", "");
                    }
                }
            }
            subArea = "";
            subArea += subTrTitle.replaceAll("<!--sub_td_title-->", sub_title);
            subArea += br;
            subArea += subTrValue.replaceAll("<!--sub_td_value-->", sub_value);
            subArea += br;
            // The sum row is still emitted when no column is summed, just with empty content.
            if (isSum) {
                subArea += subSumTr.replaceAll("<!--sub_td_sum-->", sub_td_sum);
                subArea += br;
            } else {
                subArea += subSumTr.replaceAll("<!--sub_td_sum-->", "");
                subArea += br;
            }
            tmpHtml = tmpHtml.replaceAll("<!--subArea-->", subArea);
        }
        /*创建签字行*/
        String sj = "," + bill.footers + ",";
        if (!bill.businessFlag.equalsIgnoreCase("1")) {
            sj = sj.replaceAll(",ywy_mc,", ",");
            sj = sj.replaceAll(",ywy_id,", ",");
            sj = sj.replaceAll(",ywbm_mc,", ",");
            sj = sj.replaceAll(",ywbm_id,", ",");
        }
        if (!bill.recordFlag.equalsIgnoreCase("1")) {
            sj = sj.replaceAll(",lrr,", ",");
            sj = sj.replaceAll(",lrrq,", ",");
            sj = sj.replaceAll(",lrsj,", ",");
            sj = sj.replaceAll(",lrbm,", ",");
        }
        if (!bill.modifyFlag.equalsIgnoreCase("1")) {
            sj = sj.replaceAll(",xgr,", ",");
            sj = sj.replaceAll(",xgrq,", ",");
            sj = sj.replaceAll(",xgsj,", ",");
            sj = sj.replaceAll(",xgbm,", ",");
        }
        if (!bill.auditFlag.equalsIgnoreCase("1")) {
            sj = sj.replaceAll(",shr,", ",");
            sj = sj.replaceAll(",shrq,", ",");
        }
        // The outer commas are trimmed before splitting. Each remaining name must be an item of
        // the print bill's main area, since its title is read directly.
        if (sj.startsWith(",")) {
            sj = sj.substring(1);
        }
        if (sj.endsWith(",")) {
            sj = sj.substring(0, sj.length() - 1);
        }

        //把字符串转成数组，并构建签字栏
        String footers = sj;
        if (!TextUtils.isBlank(footers)) {
            String footMain2 = (String) model.get("footMain");
            String footValue2 = (String) model.get("footValue");
            String fotTemp = "";
            String[] ss = footers.split(",");
            for (int i = 0; i < ss.length; i++) {
                String ftor = ss[i];
                String footerName = form.mainArea.getItem(ftor).itemTitle;
                footerName = PrintTemplateUtil.encodeEntities(footerName);
                fotTemp += footValue2.replaceAll("<!--foot_td_title-->", TextUtils.spaceNameEntities(footerName, 4) + "&#65306;").replaceAll("<!--foot_td_value-->", footerName);
                fotTemp += br;
            }
            footMain2 = footMain2.replaceAll("<!--foot_value-->", fotTemp);
            tmpHtml = tmpHtml.replaceAll("<!--footArea-->", footMain2);
        }


        //替换可用项目部分
        tmpHtml = tmpHtml.replaceAll("<!--replace_items-->", form.buildFieldHelp(true));

        return tmpHtml;
    }

}
