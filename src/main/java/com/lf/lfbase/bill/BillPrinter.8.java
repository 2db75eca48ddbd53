package com.lf.lfbase.bill;

import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.util.TextUtils;

public final class BillPrinter {
	private String baseName = "";
	private String deleteSql = "";
	private String updateSql = "";
	private String detailModulId = "";
	private String listModulId = "";
	private String importModulId = "";
	private String addModulId = "";
	private String deleteModulId = "";
	private String modifyModulId = "";
	private String printBillModulId = "";
	private String modifyVisible = "";
	private String exportBillModulId = "";
	private String treeModulId = "";
	private String addTreeModulId = "";
	private String billDefineModulId = "";
	private String wfDefineModulId = "";
	private String warnModulId = "";
	private String adminModulId = "";

	private String shenheModulId;
	private String qishenModulId;
	private String jizhangModulId;
	private String quxiaojizhangModulId;
	private String hezhunModulId;
	private String quxiaohezhunModulId;
	private String guanbiModulId;
	private String quxiaoguanbiModulId;
	private String jinyongModulId;
	private String qiyongModulId;
	private String listPrintModulId;
	private String listExportExcelModulId;

	private String printTemplateDefineModulId;
	public TableDefine bill;
	public TableDefine altLabels;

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

}
