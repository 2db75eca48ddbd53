package com.lf.lfbase.bill;
import com.lf.lfbase.common.SysSettings;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.common.TableDefine2;
import com.lf.lfbase.util.TextUtils;

public final class BillPrinter {

	private String jspDir = "/emadmin/jsp/common/";

	private String idKey = "id";

	public TableDefine bill;

	public TableDefine altLabels;

	private String menuId = ""; // 菜单主键

	private String baseName = ""; // 表单名

	private String deleteSql = ""; // 删除语句

	private String addBillId = "";

	private String areaId = "";

	private String detailBillId = "";

	private String keyPrefix = ""; // 主键前缀

	private String addAreaId = "";

	private String mainTable = ""; // 主表名

	private String detailAreaId = "";

	private String orderBy = ""; // 排序时的 order by 语句

	private String listId = ""; // 列表标识
	
	private boolean hasItems;

	private String[] extraItems = new String[0];

	private String detailModulId = ""; // 明细modulId

	private String listModulId = ""; // list modulId

	private String importModulId = ""; // import modulId

	private String addModulId = ""; // add modulId

	private String deleteModulId = ""; // delete modulId

	private String modifyModulId = ""; // modify modulId

	private String printBillModulId = ""; // printBill modulId

	private String modifyVisible = "";

	private String exportBillModulId = "";// export modulId

	private String treeModulId = ""; // tree modulId

	private String addTreeModulId = ""; // addTree modulId

	private String billDefineModulId = ""; // billDefine modulId;

	private String wfDefineModulId = "";// wfDefineModulId modulId;

	private String warnModulId = "";// warnDefineModulId modulId

	private String adminModulId = "";//管理员modulId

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

	private String listPrintModulId;//listPrintModulId

	private String auxModulId;
	
	private String printTemplateDefineModulId;//printTemplateDefineModulId

	private boolean checked = false;

	private String extraSql = "";
	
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

	private TableDefine2 getConfig() {
		return this.bill.findSpecialColumn();
	}

	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private void validateTable(String tableName) {
		try {

			// 检查表是否存在
			String sql = "select shbz,jzbz from xt_tables where table_name = '"
					+ quoteLiteral(tableName) + "'";
			String[] r = com.lf.lfbase.db.QueryUtil.query(sql);
			if (r == null) {
				throw new Exception("需要建立的表单不存在");
			}

			// 检查“名称”列、“日期”列是否存在------------------------------------------------------------------------------
			this.bill = TableMetaHelper.getTableInfo(tableName);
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

			int i = tableName.toLowerCase().indexOf("xt_");
			// 表以 xt_ 开头时跳过字段检查
			if (i == 0) {
				return;
			}

			String systemColumnNames = SysSettings.systemColumnNames; // 系统字段设置
			String systemTableNames = SysSettings.systemTableNames;// 系统不受影响表名设置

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
}
