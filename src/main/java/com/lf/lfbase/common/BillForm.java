/*
 * Holds one bill form definition, made of a main area, sub areas, toolbar buttons and an HTML
 * template, and turns it into an entry page, a view or print page, a button bar and JavaScript
 * helpers. load(id) reads the definition from xt_bills, xt_bill_area, xt_bill_area_item and
 * xt_bill_modul_define, and fillRecords puts data rows into the areas. render or renderPrint then
 * replace control_id_<item> and subarea placeholders in a local copy of the template. buildButtons
 * sets redSeal, which both renderers read for the red stamp, and render stores the request's
 * record key in currentRecord for prefilling and defaults.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.service.LFException;

import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.NumberFormatUtil;
import com.lf.lfbase.util.TextUtils;

import lombok.SneakyThrows;

public final class BillForm implements Cloneable {

	/**
	 * Set by buildButtons from BillCopyCache.canCopy for the shown record and read by render and
	 * renderPrint to add the red stamp; copy() does not carry it over.
	 */
	public boolean redSeal = false;

	/**
	 * Id of the xt_bills row; written into the hidden _control_bill_id_ input and compared with
	 * fixed ids in renderPrint to pick stamps.
	 */
	public String billId;

	/**
	 * The single area_type '0' area; load sets its popSize to its own table name, and render,
	 * renderPrint and hasTableDefinition use popSize for table lookups.
	 */
	public SubBillArea mainArea;

	/**
	 * Areas of type '1' in query order; fillRecords fills subAreas[i - 1] from records[i], so this
	 * order must match the order of the data queries.
	 */
	public SubBillArea[] subAreas;

	/**
	 * load inserts the bill's other_property into the first <table tag; renderPrint may overwrite
	 * this field with a chosen print template.
	 */
	public String template; // 页面模板

	public String billName;

	/**
	 * Compared as "1" for numbering in render and in the workflow submit rule, "3" for the related
	 * bills button, and "4" for print templates, paging, no stamps and no hidden-item marking.
	 */
	public String billType;

	/**
	 * One per type '0' row of xt_bill_modul_define; buildButtons writes listRetId and may
	 * overwrite modulId on these objects, and the changes stay on this instance.
	 */
	private ToolbarButton[] buttons;

	public String systemFlag;

	/**
	 * Column names from qx_bm_cols; getQueryValues reads them for the permission checks in
	 * buildButtons, and render passes department options only to items on these columns.
	 */
	public String[] queryColumns;

	/**
	 * Column names from qx_ry_cols, read by getDeptValues.
	 */
	public String[] deptColumns;

	public String[] keySeeds = new String[1]; // 保存时取自主键的序号种子

	public String[] keywordSuffix = new String[1]; // 追加在自动关键字后的后缀

	public BillForm() {
		super();
	}
	/**
	 * Record key taken from the request in render; fillLinkedFields and each item's
	 * applyDefaultValue read it, and every sub area receives it as billTemplate.
	 */
	private MainRecordKey currentRecord;

	/**
	 * 克隆一个实例
	 */
	public final BillForm copy() {
		// Areas and buttons are copied through their own copy methods, while queryColumns,
		// deptColumns and the strings are shared; redSeal, keySeeds and keywordSuffix are left at
		// their defaults.
		BillForm newone = new BillForm();
		newone.mainArea = mainArea.copy();
		newone.billName = billName;
		newone.billType = billType;
		// An absent or empty sub area list becomes an empty array, so code on the copy can read
		// subAreas.length without a null test.
		if (subAreas != null && subAreas.length > 0) {
			newone.subAreas = new SubBillArea[subAreas.length];
			for (int i = 0; i < subAreas.length; i++) {
				newone.subAreas[i] = subAreas[i].copy();
			}
		} else {
			newone.subAreas = new SubBillArea[0];
		}
		newone.billId = billId;
		// Without buttons the copy keeps buttons null, which the loop guard in buildButtons
		// tolerates.
		if (buttons != null && buttons.length > 0) {
			newone.buttons = new ToolbarButton[buttons.length];
			for (int i = 0; i < buttons.length; i++) {
				newone.buttons[i] = buttons[i].copy();
			}
		}
		newone.queryColumns = queryColumns;
		newone.deptColumns = deptColumns;
		newone.template = template;
		newone.systemFlag = systemFlag;
		if (currentRecord != null) {
			newone.currentRecord = currentRecord.copy();
		}
		return newone;
	}

	/**
	 * 主键尚无值时，按关联关系从关联表的记录中取值，填写本区的对应字段。
	 */
	private void fillFromRecord(MainRecordKey rec) {
		// Any missing part of the key, or a key that names this bill's own table, leaves the items
		// unchanged.
		if (rec == null || TextUtils.isBlank(rec.mainCn) || TextUtils.isBlank(rec.keyColumn)
				|| TextUtils.isBlank(rec.mainId)) {
			return;
		}
		if (rec.mainCn.trim().equalsIgnoreCase(this.mainArea.tableName.trim())) {
			return;
		}
		String modulId = "";
		// Collects the primary key item's value, the last match winning; a non-blank value means
		// an existing record, which is not prefilled.
		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].tableColName.equalsIgnoreCase(this.mainArea.pkColumnName)) {
				modulId = this.mainArea.items[i].value;
			}
		}
		if (!TextUtils.isBlank(modulId)) {
			return;
		}

		ColumnMapping relation = null;
		// The relation lists parent columns in mainItems and this table's columns in subItems at
		// the same positions.
		relation = TableRelationRegistry.findRelation(rec.mainCn, this.mainArea.tableName);
		if (relation == null) {
			return;
		}
		if (relation.mainItems.length <= 0) {
			return;
		}
		String sql = " select ";
		for (int i = 0; i < relation.mainItems.length; i++) {
			sql += relation.mainItems[i] + ",";
		}
		// Drops the trailing comma: " select a,b," becomes " select a,b".
		sql = sql.substring(0, sql.length() - 1);
		sql += " from  " + rec.mainCn + " where " + rec.keyColumn + " = '" + escapeSqlValue(rec.mainId) + "'";
		// Only the first row is used; value[j] is the j-th selected column, so parent column
		// mainItems[j] fills the item on column subItems[j]. With mainItems [a,b] and subItems
		// [x,y], item x gets a's value and y gets b's.
		String[] value = QueryUtil.query(sql);
		if (value == null || value.length == 0) {
			return;
		}
		for (int i = 0; i < this.mainArea.items.length; i++) {
			for (int j = 0; j < relation.subItems.length; j++) {
				if (this.mainArea.items[i].tableColName.equalsIgnoreCase(relation.subItems[j])) {
					this.mainArea.items[i].value = value[j];
				}
			}
		}
	}

	/**
	 * 弹出来源属于关联表的录入项设为只读，并在主键尚无值时从关联表的记录中取值填写对应字段。
	 */
	private void fillLinkedFields() {
		// Same guards as fillFromRecord; render calls fillFromRecord first and this method second.
		if (currentRecord == null || TextUtils.isBlank(currentRecord.mainCn)
				|| TextUtils.isBlank(currentRecord.keyColumn) || TextUtils.isBlank(currentRecord.mainId)) {
			return;
		}
		if (currentRecord.mainCn.trim().equalsIgnoreCase(this.mainArea.tableName.trim())) {
			return;
		}
		// Items whose popup reads from the parent table are switched to itemType "20" and made
		// read-only; this runs before the key test, so it also applies to existing records.
		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (TextUtils.isBlank(this.mainArea.items[i].popupSourceId)) {
				continue;
			}
			// PopupHelper is given a null request here.
			PopupConfig popup = PopupHelper.getPopup(this.mainArea.items[i].popupSourceId, null);
			if (popup.tableName.equalsIgnoreCase(this.currentRecord.mainCn)) {
				this.mainArea.items[i].itemType = "20";
				this.mainArea.items[i].isReadonly = "1";
			}
		}
		// From here the fill repeats fillFromRecord's steps, with only a null query result
		// stopping it.
		String modulId = "";
		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].tableColName.equalsIgnoreCase(this.mainArea.pkColumnName)) {
				modulId = this.mainArea.items[i].value;
			}
		}
		if (!TextUtils.isBlank(modulId)) {
			return;
		}

		ColumnMapping relation = null;
		relation = TableRelationRegistry.findRelation(currentRecord.mainCn, this.mainArea.tableName);
		if (relation == null) {
			return;
		}
		if (relation.mainItems.length <= 0) {
			return;
		}

		String sql = " select ";
		for (int i = 0; i < relation.mainItems.length; i++) {
			sql += relation.mainItems[i] + ",";
		}
		sql = sql.substring(0, sql.length() - 1);
		sql += " from  " + currentRecord.mainCn + " where " + this.currentRecord.keyColumn + " = '"
				+ escapeSqlValue(this.currentRecord.mainId) + "'";
		String[] value = null;
		value = QueryUtil.query(sql);

		if (value == null) {
			return;
		}

		for (int i = 0; i < this.mainArea.items.length; i++) {
			for (int j = 0; j < relation.subItems.length; j++) {
				if (this.mainArea.items[i].tableColName.equalsIgnoreCase(relation.subItems[j])) {
					this.mainArea.items[i].value = value[j];
				}
			}
		}
	}

	/**
	 * 拼装主区字段值赋给子区各行的脚本（参数 main_to_sub）
	 */
	private String buildMainToSubScript() {
		// For every main item whose params hold main_to_sub=<column>, emits a function that copies
		// the item's value into that column of each row of the first sub area and fires onChange
		// there. For item a with main_to_sub=b the function is _main_to_sub_a_b and it writes
		// fields _subarea_<areaId>_b_0 up to the count read from _subarea_<areaId>_maxcount.
		String html = "";
		String controlStr = "";

		for (int i = 0; i < this.mainArea.items.length; i++) {

			String param = TextUtils.lookupKeyValue(this.mainArea.items[i].params, "main_to_sub");

			if (!TextUtils.isBlank(param)) {
				html +=
						" function _main_to_sub_" + this.mainArea.items[i].itemName + "_" + param
								+ "(){   \r\n";
				// Reading subAreas[0] means a bill with any main_to_sub item needs at least one
				// sub area.
				html +=
						" \t\tvar maxcount_i =parseInt(document.getElementsByName('_subarea_"
								+ this.subAreas[0].areaId + "_maxcount')[0].value);    \r\n";
				html += " \t\tfor (var i=0;i<=maxcount_i ; i++){     \r\n";
				// Rows missing from the page are skipped by this null test.
				html += " \t\t\tif  (document.getElementsByName('_subarea_" + this.subAreas[0].areaId + "_" + param
						+ "_'+ i )[0]!=null) {    \r\n";
				html += " \t\t\t\t\tdocument.getElementsByName('_subarea_" + this.subAreas[0].areaId + "_" + param
						+ "_'+ i )[0].value=document.getElementsByName('" + this.mainArea.items[i].itemName
						+ "')[0].value   \r\n";
				html += " \t\t\t\t\tdocument.getElementsByName('_subarea_" + this.subAreas[0].areaId + "_" + param
						+ "_'+ i )[0].fireEvent('onChange') ;   \r\n";
				html += " \t\t\t}    \r\n";
				html += " \t\t}     \r\n";
				html += " }   \r\n";
				controlStr += "\t\t_main_to_sub_" + this.mainArea.items[i].itemName + "_" + param + "();\r\n";
			}
		}

		// _main_to_sub_all is always emitted and calls every generated function; its body is empty
		// when no item uses main_to_sub.
		html += " function _main_to_sub_all() {   \r\n";
		html += controlStr;
		html += " }   \r\n";

		return html;
	}

	/**
	 * 为多选弹出列表生成选择脚本，以及选中全部选项的函数 allPopupSelected。
	 */
	private String buildPopupSelectScript() {
		// Handles visible items of type "032": each gets _doSelect_<areaId>_<item>, and
		// allPopupSelected selects every option of each such list.
		String html = "\r\n";
		String controlStr = "\r\nfunction allPopupSelected(){";

		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].itemType.equalsIgnoreCase("032")
					&& !this.mainArea.items[i].isHidden.equalsIgnoreCase("1")) {
				html += "\r\nfunction _doSelect_" + this.mainArea.areaId + "_" + this.mainArea.items[i].itemName
						+ "(){  ";
				html += "\r\n    var  mySubDialog = new Array(1); ";
				html += "\r\n    var  idValue=''; ";
				BillAreaOption option = OptionSourceService.getSource(this.mainArea.items[i].optionSourceId);
				// Option type "2" adds tree=true to the dialog URL; otherwise the call is the
				// same.
				if (option.optionType.equalsIgnoreCase("2")) {
					html +=
							"\r\n    result=showModalDialog('/emadmin/shared/multipopwindow.jsp?&popid=windicsrc_"
									+ this.mainArea.items[i].optionSourceId + "&type=page&tree=true&modul_id="
									+ OptionSourceService.getSource(this.mainArea.items[i].optionSourceId).tableName
									+ "_listModul&keywords=null&sf_blank=true', mySubDialog,"
									+ "\"resizable:Yes;status:no;dialogHeight:600px;dialogWidth:800px\"); ";
				} else {
					html +=
							"\r\n    result=showModalDialog('/emadmin/shared/multipopwindow.jsp?&popid=windicsrc_"
									+ this.mainArea.items[i].optionSourceId + "&type=page&modul_id="
									+ OptionSourceService.getSource(this.mainArea.items[i].optionSourceId).tableName
									+ "_listModul&keywords=null&sf_blank=true', mySubDialog,"
									+ "\"resizable:Yes;status:no;dialogHeight:600px;dialogWidth:800px\"); ";
				}

				html += "\r\n   if (result!=true) { ";
				html += "\r\n        return; ";
				html += "\r\n    } else { ";
				// mySubDialog[0][0] holds the count and pairs follow it: for i = 0 the option uses
				// entries 2 and 1, for i = 1 entries 4 and 3.
				html += "\r\n         for (i=0;i<mySubDialog[0][0];i++){ ";
				html +=
						"\r\n\t\t\t addSelectPopupOption(form1." + this.mainArea.items[i].itemName
								+ ",mySubDialog[0][i*2+2],mySubDialog[0][i*2+1]); ";
				html += "\r\n         } ";
				html +=
						"\r\n    form1." + this.mainArea.items[i].itemName + ".fireEvent('onchange') ;  ";
				html += "\r\n    }  ";

				html += "\r\n   }";

				controlStr +=
						"\r\n\t for (var i = 0; i < form1." + this.mainArea.items[i].itemName + ".options.length; i++) ";
				controlStr +=
						"\r\n\t\t form1." + this.mainArea.items[i].itemName + ".options[i].selected = true; ";
			}
		}
		controlStr += "\r\n}";
		return html + controlStr;
	}

	/**
	 * 生成主区计算列的脚本。公式可用逗号分成多段，每段可写 "字段1@字段2$公式"，按触发字段选用公式。
	 */
	@SneakyThrows
	private String buildCountScript() {
		// Each main item with a formatSourceId gets _count_mainarea_<item>(obj), which sets the
		// item to the formula's value rounded as Math.round(x * p) / p, where p is the text
		// TextUtils.powerOfTenString gives for the item's decimalPlaces. Text containing a comma
		// or $ takes the branching form; otherwise the whole text is one formula.
		String html = "";

		for (int i = 0; i < this.mainArea.items.length; i++) {
			// 空值处理
			if (this.mainArea.items[i].formatSourceId == null
					|| this.mainArea.items[i].formatSourceId.trim().length() <= 0) {
				continue;
			}

			if ((this.mainArea.items[i].formatSourceId.indexOf(",") >= 0)
					|| (this.mainArea.items[i].formatSourceId.indexOf("$") >= 0)) {

				html += "\r\nfunction _count_mainarea_" + this.mainArea.items[i].itemName + "(obj) { ";
				// Segments are split on commas, so a formula that itself contains a comma is split
				// as well.
				String[] formatSourceIdList = this.mainArea.items[i].formatSourceId.split(",");

				for (int index = 0; index < formatSourceIdList.length; index++) {
					String conditionData = "";// 条件达式拼接的地方
					String countStr = formatSourceIdList[index];

					String condition = ""; // 条件词
					String countFpr = ""; // 公式字符串
					// A segment "a@b$[a]*[b]" has condition names a and b and the formula [a]*[b];
					// a segment without $ has no condition.
					if (countStr.indexOf("$") >= 0) {
						condition = countStr.substring(0, countStr.indexOf("$"));
						countFpr = countStr.substring(countStr.indexOf("$") + 1);
					} else {
						countFpr = countStr;
					}

					String conditionArr[] = condition.split("@");
					for (int j = 0; j < conditionArr.length; j++) {
						if (!TextUtils.isBlank(conditionArr[j])) {
							// Builds obj.name=="a" ||obj.name=="b" ||; the last two characters are
							// cut later, leaving a trailing space.
							conditionData += "obj.name==\"" + conditionArr[j] + "\" ||";
						}
					}

					// 遍历本公式所有key值
					int startIndex = 0; // 公式key值开始
					int endIndex = 0; // 公式key值结束
					String key;
					String invoiceGrossExpr =
							" \r\n                document.getElementsByName('" + this.mainArea.items[i].itemName
									+ "')[0].value=Math.round((";
					// Copies the text between tokens and replaces each [name] with a read of that
					// field. Tracing "[a]*[b]+1": the first [ is at 0 with nothing before it and ]
					// is at 2; the next [ at 4 copies index 3, "*"; ] is at 6; the tail from 7
					// adds "+1". endIndex + 1 skips the previous ], while endIndex 0 means no
					// token yet, so text from 0 is kept, as in "2*[a]".
					while ((startIndex = countFpr.indexOf("[", endIndex)) != -1) {
						if (startIndex > endIndex) {
							if (endIndex > 0) {
								invoiceGrossExpr += countFpr.substring(endIndex + 1, startIndex);
							} else {
								invoiceGrossExpr += countFpr.substring(endIndex, startIndex);
							}
						}
						if ((endIndex = countFpr.indexOf("]", startIndex)) != -1) {
							key = "'" + countFpr.substring(startIndex + 1, endIndex) + "'";
							BillAreaItem item = this.mainArea.getItem(countFpr.substring(startIndex + 1, endIndex));
							// Fields of data type "02" or "03" are read through parseFloat, so +
							// adds them; other fields stay strings.
							if (item != null && (item.dataType.equalsIgnoreCase("02") || item.dataType.equalsIgnoreCase("03"))) {
								invoiceGrossExpr += ("parseFloat(document.getElementsByName(" + key + ")[0].value)");
							} else {
								invoiceGrossExpr += ("(document.getElementsByName(" + key + ")[0].value)");
							}
						} else {
							// A [ without a matching ] rejects the whole formula.
							throw new Exception("非法的计算列公式：" + this.mainArea.items[i].formatSourceId);
						}
					}

					int length = countFpr.length();
					invoiceGrossExpr += countFpr.substring(endIndex + 1, countFpr.length());
					// The rounding uses the decimalPlaces of the item being computed, not of the
					// fields in the formula.
					String decimal = TextUtils.powerOfTenString(this.mainArea.items[i].decimalPlaces);
					invoiceGrossExpr += " )*" + decimal + ")/" + decimal;

					if (!TextUtils.isBlank(conditionData)) {
						conditionData = conditionData.substring(0, conditionData.length() - 2);
						// The first segment opens an if, later ones an else if, and a segment
						// without a condition becomes else: "qty@price$[qty]*[price],[amt]" gives
						// if(obj.name=="qty" ||obj.name=="price" ) {...} else{...}.
						if (index == 0) {
							invoiceGrossExpr = "\r\n\t        if(" + conditionData + ") {" + invoiceGrossExpr;
						} else {
							invoiceGrossExpr =
									"\r\n\t        else if(" + conditionData + ") {" + invoiceGrossExpr;
						}
						invoiceGrossExpr += "\r\n\t        }";
					} else {
						invoiceGrossExpr = "\r\n\t        else{" + invoiceGrossExpr;
						invoiceGrossExpr += "\r\n\t        }";
					}
					html += invoiceGrossExpr;

				}

				html += "\r\n}";

			} else {
				// Single formula: the same token scan over the whole formatSourceId, with no
				// condition wrapper.
				html += "\r\nfunction _count_mainarea_" + this.mainArea.items[i].itemName + "(obj) { ";
				// 遍历本公式所有key值
				int startIndex = 0; // 公式key值开始
				int endIndex = 0; // 公式key值结束
				String key;
				String invoiceGrossExpr =
						" \r\n                document.getElementsByName('" + this.mainArea.items[i].itemName
								+ "')[0].value=Math.round((";
				while ((startIndex = this.mainArea.items[i].formatSourceId.indexOf("[", endIndex)) != -1) {

					if (startIndex > endIndex) {
						if (endIndex > 0) {
							invoiceGrossExpr +=
									this.mainArea.items[i].formatSourceId.substring(endIndex + 1, startIndex);
						} else {
							invoiceGrossExpr += this.mainArea.items[i].formatSourceId.substring(endIndex, startIndex);
						}
					}
					if ((endIndex = this.mainArea.items[i].formatSourceId.indexOf("]", startIndex)) != -1) {
						key = "'" + this.mainArea.items[i].formatSourceId.substring(startIndex + 1, endIndex) + "'";
						BillAreaItem item =
								this.mainArea.getItem(this.mainArea.items[i].formatSourceId.substring(
										startIndex + 1, endIndex));

						if (item != null
								&& (item.dataType.equalsIgnoreCase("02") || item.dataType.equalsIgnoreCase("03"))) {
							invoiceGrossExpr += ("parseFloat(document.getElementsByName(" + key + ")[0].value)");
						} else {
							invoiceGrossExpr += ("(document.getElementsByName(" + key + ")[0].value)");
						}
					} else {
						throw new Exception("非法的计算列公式：" + this.mainArea.items[i].formatSourceId);
					}
				}

				int length = this.mainArea.items[i].formatSourceId.length();
				invoiceGrossExpr += this.mainArea.items[i].formatSourceId.substring(endIndex + 1,
								this.mainArea.items[i].formatSourceId.length());
				String decimal = TextUtils.powerOfTenString(this.mainArea.items[i].decimalPlaces);
				invoiceGrossExpr += " )*" + decimal + ")/" + decimal + "\r\n ";

				html += invoiceGrossExpr;
				html += "\r\n}\r\n";
			}

		}

		return html;

	}

	/**
	 * 取得权限部门列（qx_bm_cols）在本单据中的值。
	 */
	public final String[] getQueryValues() {
		// Returns values parallel to queryColumns: the first main item on each column supplies its
		// value and unmatched columns stay null; null when no columns are defined.
		if (this.queryColumns == null) {
			return null;
		}
		String[] result = new String[this.queryColumns.length];

		for (int index = 0; index < this.queryColumns.length; index++) {
			for (int i = 0; i < this.mainArea.items.length; i++) {
				if (this.queryColumns[index].equalsIgnoreCase(this.mainArea.items[i].tableColName)) {
					result[index] = this.mainArea.items[i].value;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 取得权限人员列（qx_ry_cols）在本单据中的值。
	 */
	private String[] getDeptValues() {
		// Same lookup as getQueryValues, for deptColumns.
		if (this.deptColumns == null) {
			return null;
		}
		String[] result = new String[this.deptColumns.length];

		for (int index = 0; index < this.deptColumns.length; index++) {
			for (int i = 0; i < this.mainArea.items.length; i++) {
				if (this.deptColumns[index].equalsIgnoreCase(this.mainArea.items[i].tableColName)) {
					result[index] = this.mainArea.items[i].value;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 获取单据的录入日期(lrrq),用来判断是否跨期。
	 */
	private String getEntryDate() {
		// Value of the first lrrq item, or "" when absent; buildButtons passes it to
		// PermissionChecker.isDateAllowed for each button.
		String entryDate = "";
		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].tableColName.equalsIgnoreCase("lrrq")) {
				entryDate = this.mainArea.items[i].value;
				break;
			}
		}
		return entryDate;
	}

	/**
	 * 获取单据的审核状态(shzt)。
	 */
	private String getAuditStatus() {
		// This and the status getters below return the first matching item's value, or "" when the
		// column is absent; buildButtons compares them with "0" and "1", so an absent column
		// matches neither.
		String authenticateStatus = "";
		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].tableColName.equalsIgnoreCase("shzt")) {
				authenticateStatus = this.mainArea.items[i].value;
				break;
			}
		}
		return authenticateStatus;
	}

	/**
	 * 获取单据的制单标志(zdbz)。
	 */
	private String getMakeFlag() {
		String makeSingleStatus = "";
		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].tableColName.equalsIgnoreCase("zdbz")) {
				makeSingleStatus = this.mainArea.items[i].value;
				break;
			}
		}
		return makeSingleStatus;
	}

	/**
	 * 获取单据的记帐状态(jzzt)。
	 */
	private String getBookkeepStatus() {
		String bookkeepStatus = "";
		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].tableColName.equalsIgnoreCase("jzzt")) {
				bookkeepStatus = this.mainArea.items[i].value;
				break;
			}
		}
		return bookkeepStatus;

	}

	/**
	 * 获取单据的红字状态(hzzt)。
	 */
	private String getRedStatus() {
		String redStatus = "";
		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].tableColName.equalsIgnoreCase("hzzt")) {
				redStatus = this.mainArea.items[i].value;
				break;
			}
		}
		return redStatus;
	}

	/**
	 * 获取单据的关闭状态(gbzt)。
	 */
	private String getCloseStatus() {
		String closeStatus = "";
		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].tableColName.equalsIgnoreCase("gbzt")) {
				closeStatus = this.mainArea.items[i].value;
				break;
			}
		}
		return closeStatus;
	}

	/**
	 * 获取单据的结帐标志(jiezbz)。
	 */
	private String getSettleFlag() {
		String settleFlag = "";
		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].tableColName.equalsIgnoreCase("jiezbz")) {
				settleFlag = this.mainArea.items[i].value;
				break;
			}
		}
		return settleFlag;
	}

	/**
	 * 获取单据的启用状态(enabled)，0 表示作废/禁用。
	 */
	private String getEnabled() {
		String enabled = "";
		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].tableColName.equalsIgnoreCase("enabled")) {
				enabled = this.mainArea.items[i].value;
				break;
			}
		}
		return enabled;
	}

	/**
	 * 描述单据状态列的当前值，如 [状态] 是 “值”。
	 * 
	 * @return 未定义状态列时返回空串
	 */
	public final String describeStatusField() {
		// The status column is the table's nameCol; the message comes from the first main item on
		// it and stays empty when no item is on that column.
		String messageStr = "";
		// 得到TABLE信息,用于得到状态列的中文名
		TableDefine table = TableMetaHelper.getTableInfo(this.mainArea.tableName);
		if (TextUtils.isBlank(table.nameCol)) {
			return "";
		}
		String stateItem = table.nameCol;
		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].tableColName.equalsIgnoreCase(stateItem)) {
				messageStr = "[" + this.mainArea.items[i].itemTitle + "] 是 “" + this.mainArea.items[i].value + "”";
				break;
			}
		}
		return messageStr;
	}

	/**
	 * 生成单据页面的工具条按钮
	 */
	@SneakyThrows
	public final String buildButtons(HttpServletRequest request, String addBillParams) {

		// Pages served by bill_copy_add.jsp get no toolbar at all.
		if (request.getRequestURI().indexOf("bill_copy_add.jsp") > 0) {
			return "";
		}
		// The user's permission groups from the session, passed to each button's checkAccess and
		// to OtherRelationRegistry.
		String[] userQxz = (String[]) request.getSession().getAttribute("userQxz");
		String result = "";
		// Log records link to the logged business record's detail module only when table and id
		// are known, opt is not "3" and a row with that id still exists.
		if (this.mainArea.tableName.equalsIgnoreCase("xt_log")) {
			// 检查业务表中是否存在此单据
			String ywb = "";
			String ywId = "";
			String opt = "";
			for (int i = 0; i < this.mainArea.items.length; i++) {
				if (this.mainArea.items[i].tableColName.equalsIgnoreCase("ywb")) {
					ywb = this.mainArea.items[i].value;
				}
				if (this.mainArea.items[i].tableColName.equalsIgnoreCase("yw_id")) {
					ywId = this.mainArea.items[i].value;
				}
				if (this.mainArea.items[i].tableColName.equalsIgnoreCase("opt")) {
					opt = this.mainArea.items[i].value;
				}
			}
			if (!TextUtils.isBlank(ywId) && !TextUtils.isBlank(ywb)) {
				String[] dataYw = QueryUtil.query("select count(*) from " + ywb + " where id='" + ywId + "'");
				if (!opt.equalsIgnoreCase("3") && dataYw != null && !dataYw[0].equals("0")) {
					result += "&nbsp;<a href='/emadmin/jsp/common/detail.jsp?modul_id=" + ywb + "_detailModul&id="
							+ ywId + "' class=\"bill_list_menu_link\" onclick=\"locking();\">"
							+ ToolbarButton.buildInputButton("相关单据") + "</a>";
				}

			}
		}
		// Warning results always get the link, even when table or id are blank.
		if (this.mainArea.tableName.equalsIgnoreCase("xt_warn_result")) {
			String ywb = "";
			String ywId = "";
			for (int i = 0; i < this.mainArea.items.length; i++) {
				if (this.mainArea.items[i].tableColName.equalsIgnoreCase("table_name")) {
					ywb = this.mainArea.items[i].value;
				}
				if (this.mainArea.items[i].tableColName.equalsIgnoreCase("yw_id")) {
					ywId = this.mainArea.items[i].value;
				}
			}
			result += "&nbsp;<a href='/emadmin/jsp/common/detail.jsp?modul_id=" + ywb + "_detailModul&id=" + ywId
					+ "' class=\"bill_list_menu_link\" onclick=\"locking();\" >"
					+ ToolbarButton.buildInputButton("相关单据") + "</a>";
		}
		// Alerts get the link only when a table name is present.
		if (this.mainArea.tableName.equalsIgnoreCase("oa_alert")) {
			String ywb = "";
			String ywId = "";
			for (int i = 0; i < this.mainArea.items.length; i++) {
				if (this.mainArea.items[i].tableColName.equalsIgnoreCase("table_name")) {
					ywb = this.mainArea.items[i].value;
				}
				if (this.mainArea.items[i].tableColName.equalsIgnoreCase("yw_id")) {
					ywId = this.mainArea.items[i].value;
				}
			}
			if (!TextUtils.isBlank(ywb)) {
				result += "&nbsp;<a href='/emadmin/jsp/common/detail.jsp?modul_id=" + ywb + "_detailModul&id=" + ywId
						+ "' class=\"bill_list_menu_link\" onclick=\"locking();\" >"
						+ ToolbarButton.buildInputButton("相关单据") + "</a>";
			}

		}

		// These values are picked by item name, not column name, and feed the related-bills link
		// for billType "3"; djh comes from the item named by BillRelationCache.findNoItemColumn.
		String czbm = "";
		String czid = "";
		String czbh = "";
		String masterNoItemName = BillRelationCache.findNoItemColumn(this.mainArea.tableName);
		String djh = "";
		String xt_wf_state = null;
		TableDefine td = TableMetaHelper.getTableInfo(this.mainArea.tableName);
		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].itemName.equalsIgnoreCase("czbm")) {
				czbm = this.mainArea.items[i].value;
			} else if (this.mainArea.items[i].itemName.equalsIgnoreCase("cz_id")) {
				czid = this.mainArea.items[i].value;
			} else if (this.mainArea.items[i].itemName.equalsIgnoreCase("czbh")) {
				czbh = this.mainArea.items[i].value;
			} else if (this.mainArea.items[i].itemName.equalsIgnoreCase("czlx")) {
			} else if (this.mainArea.items[i].itemName.equalsIgnoreCase("xt_wf_state")) {
				xt_wf_state = this.mainArea.items[i].value;
			} else if (this.mainArea.items[i].itemName.equalsIgnoreCase(masterNoItemName)) {
				djh = this.mainArea.items[i].value;
			}
		}

		// Permission values for checkDataAccess, computed once and reused for every button.
		String[] qxbms = getQueryValues();
		String[] qxrys = getDeptValues();
		// record[0] from getRowValues is the key for the red-letter check and the fallback
		// _mainID.
		String[] record = this.mainArea.getRowValues();
		if (record != null) {
			this.redSeal = BillCopyCache.canCopy(this.mainArea.tableName, record[0]);
		}

		// When the request carries no record key, the shown record becomes one: table ord with
		// first value 42 gives "_mainCN=ord&_mainID=42".
		String finder = MainRecordKey.buildQueryString(request, this.mainArea.tableName);
		String listretid = request.getParameter("listretid");
		if (TextUtils.isBlank(finder) && record != null && record.length > 0) {
			String mainCn = this.mainArea.tableName;
			String mainId = record[0];
			if (!TextUtils.isBlank(mainCn) && !TextUtils.isBlank(mainId)) {
				finder = "_mainCN" + "=" + mainCn + "&" + "_mainID" + "=" + mainId;
			} else {
				finder = "";
			}
		}

		String keyValue = "";
		getMakeFlag();
		// Status values are read once; each is "" when the table lacks that column.
		String shzt = getAuditStatus();
		String settleFlag = getSettleFlag();
		String bookkeepFlag = getBookkeepStatus();
		String redFlag = getRedStatus();
		String closeFlag = getCloseStatus();
		String enabled = getEnabled();
		String entryDate = getEntryDate();

		// This user's userId and allowedIp feed checkAccess and the workflow link checks.
		LoginUser loginUser = LoginUser.currentUser(request);

		// Becomes 1 when a keyed button of rangeDays 1 or 2 is shown; it later lets non-admin
		// users see the workflow submit link.
		int forceDel = 0;

		// Each button passes a chain of tests and any failure skips it: the entry date, the xt_bm
		// rule, data access, the status rules for its rangeDays, then its key and role access.
		for (int i = 0; this.buttons != null && i < this.buttons.length; i++) {

			// 按录入日期判断是否允许操作，跨期的按钮不显示
			if (PermissionChecker.isDateAllowed(request, this.buttons[i].modulId, entryDate)) {

				// 编号以100结尾的部门不显示删除按钮
				if (this.mainArea.tableName.equalsIgnoreCase("xt_bm") && (this.buttons[i].modulId.equalsIgnoreCase("Bill_Delete_XT_M103"))) {
					// For xt_bm, module Bill_Delete_XT_M103 is hidden when the id ends in 100,
					// e.g. "0100"; "0101" keeps it.
					boolean flag = false;
					for (int p = 0; p < this.mainArea.items.length; p++) {
						if (this.mainArea.items[p].tableColName.equalsIgnoreCase("id")
								&& this.mainArea.items[p].value.endsWith("100")) {
							flag = true;
							break;
						}
					}
					if (flag) {
						continue;
					}
				}

				// listRetId is written onto the button object, so it stays on this instance after
				// the call; checkDataAccess with the permission values decides next.
				this.buttons[i].listRetId = listretid;
				// 放置对数据权属控制的判断,查看是否有按单据/人员/部门控制
				if (!PermissionChecker.checkDataAccess(qxbms, qxrys, this.buttons[i].modulId, request)) {
					continue;
				}

				ToolbarButton button = this.buttons[i];

				// 单据新增、单据复制新增按钮：流转中的单据，或已作废、加载时间为0的不显示
				if ((this.buttons[i].rangeDays.equalsIgnoreCase("1") || this.buttons[i].rangeDays.equalsIgnoreCase("2"))
						&& !((!td.isWorkflow.equals("1") || TextUtils.isBlank(xt_wf_state)
								|| xt_wf_state.equals("98") || xt_wf_state.equals("99"))
								&& !enabled.equalsIgnoreCase("0")
								&& !this.buttons[i].loadTime.equalsIgnoreCase("0"))) {
					// Reached for rangeDays 1 or 2 unless the table is not a workflow table or the
					// workflow state is blank, 98 or 99, and also enabled is not "0" and loadTime
					// is not "0".
					continue;
				}
				// 已关闭的单据只显示类型为4、43的按钮
				if (!TextUtils.isBlank(closeFlag) && closeFlag.equalsIgnoreCase("1")
						&& !this.buttons[i].rangeDays.equalsIgnoreCase("4")
						&& !this.buttons[i].rangeDays.equalsIgnoreCase("43")) {
					// Reached when gbzt is "1" and the button is not rangeDays 4 or 43; rangeDays
					// 43 is dropped on any bill whose gbzt is not "1".
					continue;
				}
				if (this.buttons[i].rangeDays.equalsIgnoreCase("42") && closeFlag.equalsIgnoreCase("1")) {
					continue;
				}
				if (this.buttons[i].rangeDays.equalsIgnoreCase("43") && !closeFlag.equalsIgnoreCase("1")) {
					continue;
				}
				if (this.buttons[i].rangeDays.equalsIgnoreCase("9")
						&& (td.isWorkflow.equals("1") || shzt.equalsIgnoreCase("1") || enabled.equalsIgnoreCase("0"))) {
					// rangeDays 9 needs a non-workflow table, shzt other than "1" and enabled
					// other than "0"; a table without shzt passes the shzt test because "" is not
					// "1".
					continue;
				}
				if (this.buttons[i].rangeDays.equalsIgnoreCase("10")
						&& (td.isWorkflow.equals("1") || shzt.equalsIgnoreCase("0")
								|| bookkeepFlag.equalsIgnoreCase("1") || redFlag.equalsIgnoreCase("1")
								|| closeFlag.equalsIgnoreCase("1"))) {
					// rangeDays 10 needs a non-workflow table, shzt other than "0", and none of
					// jzzt, hzzt or gbzt equal to "1".
					continue;
				}
				if (this.buttons[i].rangeDays.equalsIgnoreCase("28") && enabled.equalsIgnoreCase("1")) {
					// rangeDays 28 is shown only when enabled is not "1", and 29 only when it is.
					continue;
				}
				if (this.buttons[i].rangeDays.equalsIgnoreCase("29") && !enabled.equalsIgnoreCase("1")) {
					continue;
				}
				if ((this.buttons[i].rangeDays.equalsIgnoreCase("9") || this.buttons[i].rangeDays.equalsIgnoreCase("10"))
						&& !TextUtils.isBlank(enabled) && !enabled.equalsIgnoreCase("1")) {
					// 9 and 10 are also hidden when enabled holds any non-blank value other than
					// "1"; a blank value passes.
					continue;
				}
				if (this.buttons[i].rangeDays.equalsIgnoreCase("27")
						&& (shzt.equalsIgnoreCase("0") || record == null || this.redSeal || enabled.equalsIgnoreCase("0"))) {
					// rangeDays 27 needs shzt other than "0", a shown record, no red-letter copy
					// and enabled other than "0".
					continue;
				}
				if (this.buttons[i].rangeDays.equalsIgnoreCase("11")
						&& (shzt.equalsIgnoreCase("0") || bookkeepFlag.equalsIgnoreCase("1"))) {
					// 11 needs shzt not "0" and jzzt not "1"; 12 needs jzzt not "0" and jiezbz not
					// "1"; 40 needs shzt not "0" and hzzt not "1"; 41 needs hzzt not "0".
					continue;
				}
				if (this.buttons[i].rangeDays.equalsIgnoreCase("12")
						&& (bookkeepFlag.equalsIgnoreCase("0") || settleFlag.equalsIgnoreCase("1"))) {
					continue;
				}
				if (this.buttons[i].rangeDays.equalsIgnoreCase("40")
						&& (shzt.equalsIgnoreCase("0") || redFlag.equalsIgnoreCase("1"))) {
					continue;
				}
				if (this.buttons[i].rangeDays.equalsIgnoreCase("41") && redFlag.equalsIgnoreCase("0")) {
					continue;
				}

				// The url request parameter is handed to every button as its link address.
				String linkAddr = request.getParameter("url");
				if (TextUtils.isBlank(button.category)) {
					// A button with a blank category gets no key value.
					result += "&nbsp;" + button.buildButtonHtml("", request, linkAddr, this.buttons[i].modulId,
							finder, addBillParams) + "";
				} else {
					if (record != null && record.length > 1) {
						// category holds the primary key item's index set by load, so with the key
						// at item 0 the value is record[0]; with a single-value record keyValue
						// keeps its earlier value.
						keyValue = record[TextUtils.parseIntSafe(button.category)];
					}

					String buttonKey = keyValue;
					// A keyName other than id takes the key from that column, and a blank value
					// hides the button.
					if (!this.buttons[i].keyName.equalsIgnoreCase("id")) {
						buttonKey = "";
						for (int j = 0; j < this.mainArea.items.length; j++) {
							if (this.mainArea.items[j].tableColName.equalsIgnoreCase(this.buttons[i].keyName)) {
								buttonKey = this.mainArea.items[j].value;
								break;
							}
						}

						if (TextUtils.isBlank(buttonKey)) {
							continue;
						}
					}

					// 按钮的模块编号取自单据字段时，替换为该字段的值
					if (!TextUtils.isBlank(this.buttons[i].extraParams)) {
						// The replaced modulId is written onto the button, so later calls on this
						// instance see the field value instead of the original id.
						for (int j = 0; j < this.mainArea.items.length; j++) {
							if (this.mainArea.items[j].tableColName.equalsIgnoreCase(this.buttons[i].extraParams)) {
								this.buttons[i].modulId = this.mainArea.items[j].value;
								break;
							}
						}

					}

					// 根据模块控制的角色,控制按钮显示
					if (!this.buttons[i].checkAccess(this.mainArea.tableName, buttonKey, loginUser.userId, loginUser.allowedIp, userQxz)) {
						continue;
					}

					// 1-单据新增 2-单据复制新增 增加标志位
					if (this.buttons[i].rangeDays.equalsIgnoreCase("1")
							|| this.buttons[i].rangeDays.equalsIgnoreCase("2")) {
						// Only keyed buttons that reach this point set forceDel.
						forceDel = 1;
					}

					result +=
							"&nbsp;" + button.buildButtonHtml(buttonKey, request, linkAddr, this.buttons[i].modulId,
									finder, addBillParams) + "";
				}
			}
		}

		String workflowButtons = "";
		// Without a keyed button the workflow links fall back to the id request parameter.
		if (keyValue.equalsIgnoreCase("")) {
			keyValue = request.getParameter("id");
		}
		// 流转单据的提交、审核及取消审核按钮
		if (td.isWorkflow.equals("1")) {
			// Any role "admin" of the user grants every workflow link below.
			String[] loginRoles = LoginUser.getRoleIds(loginUser.userId);
			boolean isAdmin = false;
			for (int i = 0; i < loginRoles.length; i++) {
				if (loginRoles[i].equalsIgnoreCase("admin")) {
					isAdmin = true;
				}
			}

			// Submit needs workflow state 99, 98 or blank, shzt not "1", and enabled "1" or a
			// tableType "0" table not opened as billType "1"; it goes to admins or when forceDel
			// is 1, with submit_state 00.
			if ((xt_wf_state.equals("99")
					|| xt_wf_state.equals("98") || xt_wf_state
					.equals(""))
					&& !shzt.equals("1")
					&& (enabled.equalsIgnoreCase("1") || (TableMetaHelper.getTableInfo(this.mainArea.tableName).tableType
							.equalsIgnoreCase("0") && !this.billType.equals("1")))) {
				if (isAdmin || forceDel == 1) {
					// 提交
					String workFlowEdit =
							"<a href='/emadmin/jsp/wf/workflow_sh.jsp?submit_state=" + "00"
									+ "&" + "modul_id="
									+ request.getParameter("modul_id") + "&id=" + keyValue + "' class=\"x_button_link\">"
									+ ToolbarButton.buildInputButton("提交") + "</a>";
					workflowButtons += "&nbsp;" + workFlowEdit;
				}
			} else if (xt_wf_state.compareTo("00") >= 0 && xt_wf_state.compareTo("96") <= 0
					&& (!xt_wf_state.equals("99") && !xt_wf_state.equals("98") && !xt_wf_state.equals(""))) {
				// States "00" to "96" are compared as strings, which orders two-digit codes like
				// numbers. The newest log row gives level, next_level and next_title, and a
				// missing log throws.
				String[] logDateTmp =
						QueryUtil.query("select top 1 level,next_level,next_title from xt_wf_log  where table_name='"
								+ this.mainArea.tableName + "' and data_id='" + escapeSqlValue(keyValue)
								+ "' order  by shrq desc,shsj desc ");// 本单据流转日志中最近的一条
				if (logDateTmp.length == 0) {
					throw new Exception("当前单据的流转日志中的状态不存在，不能审核！");
				}
				// While not audited and a next level exists, the newest xt_wf_bill row, if any,
				// must be at that level or an exception is thrown; the approve link, labeled with
				// next_title, goes to admins and users listed in shrs.
				if (!shzt.equals("1") && !logDateTmp[1].equals("")) {
					String[] billDataTmp =
							QueryUtil.query("select top 1 level,level_title,shrs from xt_wf_bill  where table_name='"
									+ this.mainArea.tableName + "' and data_id='" + escapeSqlValue(keyValue)
									+ "'  order by id desc");
					if (billDataTmp.length > 0
							&& !billDataTmp[0].equals(logDateTmp[1])) {
						throw new Exception("当前单据在待审列表中的流转状态与流转日志中的状态不一致！");
					}
					// shrs is matched as ",<userId>,", so a list ",u1,u2," matches u2 but not u.
					if (isAdmin || (billDataTmp.length > 0 && billDataTmp[2].indexOf("," + loginUser.userId + ",") >= 0)) {
						String workFlowEdit =
								"<a href='/emadmin/jsp/wf/workflow_sh.jsp?submit_state=" + logDateTmp[1]
										+ "&" + "modul_id="
										+ request.getParameter("modul_id") + "&id=" + keyValue + "' class=\"x_button_link\">"
										+ ToolbarButton.buildInputButton(logDateTmp[2]) + "</a>";

						workflowButtons += "&nbsp;" + workFlowEdit;
					}
				}
				// Cancel uses the newest approved (shjg '1') log at the current state; it must
				// exist, and only admins or its approver shr get the link labeled 取消 plus
				// level_title.
				String[] logDateTmp1 =
						QueryUtil.query("select level,level_title,shr from xt_wf_log  where shjg='1' and level='"
								+ xt_wf_state + "' and table_name='" + this.mainArea.tableName + "' and data_id='"
								+ escapeSqlValue(keyValue) + "' order  by shrq desc,shsj desc ");// 本单据当前级别的审核记录
				if (logDateTmp1.length == 0) {
					throw new Exception("找不到该单据对应的审核记录！");
				}
				if (isAdmin || logDateTmp1[2].equals(loginUser.userId)) {
					String workFlowEdit =
							"<a href='/emadmin/jsp/wf/workflow_qxsh.jsp?submit_state=" + logDateTmp1[0]
									+ "&" + "modul_id="
									+ request.getParameter("modul_id") + "&id=" + keyValue + "' class=\"x_button_link\">"
									+ ToolbarButton.buildInputButton("取消" + logDateTmp1[1]) + "</a>";
					workflowButtons += "&nbsp;" + workFlowEdit;
				}
			}
		}
		if (this.billType.equalsIgnoreCase("3")) {
			// 在这里使用 TreeRelationRegistry 类里面提供的方法拼装按钮。
			if (TreeRelationRegistry.hasRelation(czbm, this.mainArea.tableName)) {
				// The related-bills link carries the number, the reference values and the key.
				String modulitem =
						"&nbsp;<a href='/emadmin/jsp/common/bill_relate_list.jsp?table="
								+ this.mainArea.tableName + "&djh=" + djh + "&czbh="
								+ czbh
								+ "&cz_id="
								+ czid + "&czbm=" + czbm + "&id=" + keyValue + "' class=\"x_button_link\" onclick=\"locking();\">"
								+ ToolbarButton.buildInputButton("相关单据") + "</a>";
				result += modulitem;
			}
		}
		// Workflow links come before the other buttons, and the whole bar sits in one table cell.
		result = result + OtherRelationRegistry.buildLinkHtml(this, loginUser.userId, loginUser.allowedIp, userQxz);
		result = "<table><tr><td>" + workflowButtons + result + "</td></tr></table>";
		return result;
	}

	/**
	 * Matches itemName against pkColumnName, whereas most lookups here use tableColName; "" when
	 * nothing matches.
	 */
	public final String getPrimaryKeyValue() {
		String primaryKeyValue = "";
		String primaryKey = this.mainArea.pkColumnName;
		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].itemName.equalsIgnoreCase(primaryKey)) {
				primaryKeyValue = this.mainArea.items[i].value;
				break;
			}
		}
		return primaryKeyValue;
	}

	/**
	 * 拼装弹出参照窗口的相关脚本
	 */
	@SneakyThrows
	private String buildPopupScripts(HttpServletRequest request) {
		// Emits dialog functions for two item types: "120" opens the shared popwindow.jsp and
		// "210" opens the page named in extraSetting; both copy the returned values into the
		// fields named in popupValueItemIds.
		String html = "";

		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].itemType.equalsIgnoreCase("120")) {
				// Type "120" needs both the target fields and the source indexes; either missing
				// throws with the item title.
				if (TextUtils.isBlank(this.mainArea.items[i].popupValueItemIds)) {
					throw new Exception(
							this.mainArea.items[i].itemTitle + " 的弹出窗口定义不正确，没有定义带入的位置！");
				}
				if (TextUtils.isBlank(this.mainArea.items[i].popupValueIndexs)) {
					throw new Exception(
							this.mainArea.items[i].itemTitle + " 的弹出窗口定义不正确，没有定义弹出参照的来源！");
				}
				html += "\r\nfunction _doSelect_mainarea_" + this.mainArea.items[i].itemName + "() { ";
				html += " \r\n                 var  mySubDialog = new Array(1);";
				String parentId = "";
				// With no ispopdefaultvalue param the field's current value is the search keyword;
				// with "0" the keyword is empty.
				if (TextUtils.isBlank((parentId = TextUtils.lookupKeyValue(this.mainArea.items[i].params, "ispopdefaultvalue")))) {
					html += " \r\n                 var  idValue=document.getElementsByName('"
							+ this.mainArea.items[i].itemName + "')[0].value;";
				} else {
					if (!TextUtils.isBlank(parentId) && parentId.equalsIgnoreCase("0")) {
						html += " \r\n                 var  idValue='' ;";
					}
				}
				String assignSource = "";
				PopupConfig popup = PopupHelper.getPopup(this.mainArea.items[i].popupSourceId, request);
				String sourceCol = "";
				// The main table definition gives the column title for the alert below.
				TableDefine tableDefine = TableMetaHelper.getTableInfo(this.mainArea.popSize);
				// Each dynamic filter of the popup reads the field named by the matching popCtrls
				// entry; an empty value alerts, focuses the field when it is visible and editable,
				// and returns, otherwise "&<param>=<value>" is added to the dialog URL.
				for (int k = 0; popup.dynamicFilters != null && k < popup.dynamicFilters.length; k++) {
					String condCol = popup.dynamicFilters[k].paramName;
					condCol = condCol.trim();
					html += " \r\n                 var  " + condCol + ";";
					for (int j = 0; this.mainArea.items[i].popCtrls != null
							&& j < this.mainArea.items[i].popCtrls.length; j++) {
						if (this.mainArea.items[i].popCtrls[j].filterColumn.trim().equalsIgnoreCase(condCol)) {
							sourceCol = this.mainArea.items[i].popCtrls[j].sourceField.trim();
							break;
						}
					}
					html += " \r\n            " + condCol + " = document.getElementsByName('" + sourceCol
							+ "')[0].value;";
					html += " if ( " + condCol + ".length<1)\r\n";
					html += " {\r\n";
					String focusItemName = PopupHelper.lookupItemName(this.mainArea.tableName, sourceCol);
					html += "alert(\"请先录入 " + tableDefine.getColumnTitle(focusItemName) + "  信息\");\r\n";
					if (!this.mainArea.getItem(focusItemName).isHidden.equalsIgnoreCase("1")
							&& !this.mainArea.getItem(focusItemName).isReadonly.equalsIgnoreCase("1")) {
						html += "document.getElementsByName('" + focusItemName + "')[0].focus();\r\n";
					}
					html += "return;  \r\n";
					html += " }\r\n";
					assignSource += "+'&" + condCol + "='+" + condCol;
				}

				// Falls back to _control_modul_id, the hidden input written by render, when
				// modul_id is not in the request.
				String formModulId = request.getParameter("modul_id");
				if (formModulId == null) {
					formModulId = request.getParameter("_control_modul_id");
				}

				// The keyword is URI-encoded twice.
				html += " \r\n                 result=showModalDialog("
						+ "'/emadmin/shared/popwindow.jsp?bringinitems="
						+ this.mainArea.items[i].popupValueIndexs + "&popid=" + this.mainArea.items[i].popupSourceId
						+ "&modul_id=" + formModulId + "&keywords=' + encodeURIComponent(encodeURIComponent(idValue))" + assignSource + ", mySubDialog,\""
						+ popup.windowFeatures + "\");";
				html += " \r\n                 if (result!=true) {";
				html += " \r\n                           return;";
				html += " \r\n                 } else {";
				String[] bringitemsName = null;
				bringitemsName = TextUtils.splitTrimmed(this.mainArea.items[i].popupValueItemIds, ",");
				if (bringitemsName.length > 0) {
					// Field k receives entry k + 1 of the dialog's first array, with "#@" turned
					// into line breaks: for "a,b", a gets [0][1] and b gets [0][2]. Type "031"
					// fields go through mutiselect, and onchange and onblur are fired after each.
					for (int k = 0; k < bringitemsName.length; k++) {
						if (this.mainArea.getItem(bringitemsName[k]) != null
								&& this.mainArea.getItem(bringitemsName[k]).itemType
										.equalsIgnoreCase("031")) {
							html += " \r\n                           mutiselect(mySubDialog[0][" + Integer
									.toString(k + 1)
									+ "].replaceAll(\"#@\",\"\\n\"),document.getElementsByName('"
									+ bringitemsName[k] + "' )[0]);";
						} else {
							html += " \r\n                           document.getElementsByName('"
									+ bringitemsName[k] + "' )[0].value=mySubDialog[0][" + Integer.toString(k + 1)
									+ "].replaceAll(\"#@\",\"\\n\");";
						}

						html += " \r\n                           document.getElementsByName('" + bringitemsName[k]
								+ "' )[0].fireEvent('onchange') ;";
						html += " \r\n                           document.getElementsByName('" + bringitemsName[k]
								+ "' )[0].fireEvent('onblur') ;";
					}
				}

				html += " \r\n                 } ";
				html += " \r\n} ";
				html += "\r\n\r\n";
			}

			// Type "210": myDialog starts with the values of the fields in popupValueIndexs, with
			// any & removed from the names.
			if (this.mainArea.items[i].itemType.equalsIgnoreCase("210")) {
				String[] bringitemsName = null;
				bringitemsName = TextUtils.splitTrimmed(this.mainArea.items[i].popupValueItemIds, ",");
				String[] popupIndex = null;
				popupIndex = TextUtils.splitTrimmed(this.mainArea.items[i].popupValueIndexs, ",");
				if (TextUtils.isBlank(this.mainArea.items[i].popupValueItemIds)) {
					throw new Exception(
							this.mainArea.items[i].itemTitle + " 的弹出窗口定义不正确，没有定义带入的位置！");
				}
				if (TextUtils.isBlank(this.mainArea.items[i].popupValueIndexs)) {
					throw new Exception(
							this.mainArea.items[i].itemTitle + " 的弹出窗口定义不正确，没有定义弹出参照的来源！");
				}
				// extraSetting holds the dialog address, so it must be set.
				if (TextUtils.isBlank(this.mainArea.items[i].extraSetting)) {
					throw new Exception(
							this.mainArea.items[i].itemTitle + " 的弹出挂接不正确，没有定义弹出地址[ext_popup_link]！");
				}

				html += "\r\nfunction _doSelect_mainarea_extpop_" + this.mainArea.items[i].itemName + "() { ";
				html += " \r\n                 var  myDialog = new Array(" + popupIndex.length + ");";
				for (int j = 0; j < popupIndex.length; j++) {
					html += " \r\n                 myDialog[" + j + "]=document.getElementsByName('"
							+ popupIndex[j].replaceAll("&", "") + "')[0].value;";
					// A name with & after its first character, e.g. "code&", also becomes a
					// variable and a double-encoded URL parameter code=<value>; a leading & is
					// only removed.
					if (popupIndex[j].indexOf("&") > 0) {
						html += " \r\n                 var " + popupIndex[j].replaceAll("&", "")
								+ "=document.getElementsByName('" + popupIndex[j].replaceAll("&", "") + "')[0].value;";
					}

				}

				String formModulId = request.getParameter("modul_id");
				if (formModulId == null) {
					formModulId = request.getParameter("_control_modul_id");
				}

				html += " \r\n                 result=showModalDialog(" + "'" + this.mainArea.items[i].extraSetting
						+ "?bringinitems=" + this.mainArea.items[i].popupValueIndexs + "&popid="
						+ this.mainArea.items[i].popupSourceId + "&modul_id=" + formModulId;
				for (int j = 0; j < popupIndex.length; j++) {
					if (popupIndex[j].indexOf("&") > 0) {
						html += "&" + popupIndex[j].replaceAll("&", "") + "='+encodeURIComponent(encodeURIComponent("
								+ popupIndex[j].replaceAll("&", "") + "))+'";
					}
				}
				html += "', myDialog,\"resizable:Yes;status:no;dialogHeight:600px;dialogWidth:800px;scroll:no\");";
				html += " \r\n                 if (result!=true) {";
				html += " \r\n                           return;";
				html += " \r\n                 } else {";

				if (bringitemsName.length > 0) {
					for (int k = 0; k < bringitemsName.length; k++) {
						if (this.mainArea.getItem(bringitemsName[k]) != null
								&& this.mainArea.getItem(bringitemsName[k]).itemType
										.equalsIgnoreCase("031")) {
							// Results are read from myDialog[0] with the same k + 1 mapping as
							// type "120".
							html += " \r\n                           mutiselect(myDialog[0]["
									+ Integer.toString(k + 1) + "].replaceAll(\"#@\",\"\\n\"),document.getElementsByName('"
									+ bringitemsName[k] + "' )[0]);";
						} else {
							html += " \r\n                           document.getElementsByName('"
									+ bringitemsName[k] + "' )[0].value=myDialog[0][" + Integer.toString(k + 1)
									+ "].replaceAll(\"#@\",\"\\n\");";
						}

						html += " \r\n                           document.getElementsByName('" + bringitemsName[k]
								+ "' )[0].fireEvent('onchange') ;";
						html += " \r\n                           document.getElementsByName('" + bringitemsName[k]
								+ "' )[0].fireEvent('onblur') ;";
					}
				}

				html += " \r\n                 } ";
				html += " \r\n} ";
				html += "\r\n\r\n";
			}
		}
		return html;

	}

	/**
	 * 拼装下拉录入项新增资料窗口及刷新选项的脚本
	 */
	private String buildAddBillScripts(HttpServletRequest request) {
		// Emits, for each type "030" or "031" item whose option source names in remark a module
		// the user may open, _doAdd_mainarea_<item> to add a record in a dialog and refresh the
		// options, plus its AJAX callback.
		String html = "";

		for (int i = 0; i < this.mainArea.items.length; i++) {
			// Precedence groups this as (not 030 and not 031) or blank remark or no access, any of
			// which skips the item.
			if (!this.mainArea.items[i].itemType.equalsIgnoreCase("030")
					&& !this.mainArea.items[i].itemType.equalsIgnoreCase("031")
					|| TextUtils.isBlank(OptionSourceService.getSource(this.mainArea.items[i].optionSourceId).remark)
					|| !PermissionChecker.canAccessModule(request, OptionSourceService.getSource(
							this.mainArea.items[i].optionSourceId).remark)) {
				continue;
			}

			html += "\r\nfunction _doAdd_mainarea_" + this.mainArea.items[i].itemName + "() { ";
			html += " \r\n                 var  mySubDialog = new Array(1);";
			html += " \r\n                 var  idValue='';";
			String formModulId = request.getParameter("modul_id");
			BillAreaOption opt = OptionSourceService.getSource(this.mainArea.items[i].optionSourceId);
			if (formModulId == null) {
				formModulId = request.getParameter("_control_modul_id");
			}
			String height = "500px";
			String width = "700px";
			String join = "&is_resize";
			// Option type "2" gets a larger dialog without &is_resize.
			if (opt.optionType.equalsIgnoreCase("2")) {
				height = "600px";
				width = "850px";
				join = "";
			}
			html +=
					" \r\n                 result=showModalDialog("
							+ "'/emadmin/shared/popwindow_addbill.jsp?add_bill_modul_id=" + opt.remark
							+ "&linkaddr=" + ModulRegistry.getModul(opt.remark).returnAddress + join
							+ "', mySubDialog,\"resizable:Yes;status:no;dialogHeight:" + height + ";dialogWidth:"
							+ width + ";\");";

			html += " \r\n                 if (result!=true) {";
			html += " \r\n                           return;";
			html += " \r\n                 } else {";

			boolean hasFireChange = false;

			for (int j = 0; j < this.mainArea.items.length; j++) {
				// Wrapping both sides in $| makes the match exact: list "a$|bb" becomes
				// "$|a$|bb$|", which contains "$|a$|" but not "$|b$|".
				if (("$|" + this.mainArea.items[j].relateSelCtlItem + "$|").indexOf("$|"
						+ this.mainArea.items[i].itemName + "$|") >= 0) {
					html += " \r\n                 \t\tdocument.getElementsByName('"
							+ this.mainArea.items[j].itemName + "')[0].fireEvent('onchange') ;";
					hasFireChange = true;
				}

			}

			// 没有联动项时，重新查询下拉选项
			if (!hasFireChange) {
				// Tree options ask dbo.func_get_tree_code_level for the label, passing √ when no
				// longer code in the table starts with this code; plain options select the value
				// column twice, as value and text.
				if (opt.optionType.equalsIgnoreCase("2")) {
					html += " \r\n                 \t\tvar sql=\"select " + opt.valueColumn
							+ ",dbo.func_get_tree_code_level(" + opt.valueColumn + "," + opt.valueColumn + ",'"
							+ opt.tableName + "',(CASE WHEN (SELECT COUNT(id) FROM " + opt.tableName + " a WHERE a."
							+ opt.valueColumn + " LIKE " + opt.tableName + "." + opt.valueColumn + "+'%' AND LEN(a."
							+ opt.valueColumn + ")>LEN(" + opt.tableName + "." + opt.valueColumn
							+ ")) <=0 THEN '√' ELSE '' END)) from " + opt.tableName + "";
				} else {
					html += " \r\n                 \t\tvar sql=\"select " + opt.valueColumn + "," + opt.valueColumn
							+ " from " + opt.tableName + "";
				}

				// The option source's condition and order are added as written.
				if (!TextUtils.isBlank(opt.extraCondition)) {
					html += " where " + opt.extraCondition;
				}

				if (!TextUtils.isBlank(opt.orderBy)) {
					html += " order by  " + opt.orderBy;
				}

				html += "\";";
				html +=
						" \r\n                 \t\tajaxSelect(sql,'callBack_doAdd_mainarea_" + this.mainArea.items[i].itemName
								+ "');";
			}

			html += " \r\n                 } ";
			html += " \r\n} ";
			html += "\r\n\r\n";
			html +=
					"\r\n" + "function callBack_doAdd_mainarea_" + this.mainArea.items[i].itemName
							+ "(obj){";
			html += "\r\n\tvar opt;";
			html +=
					"\r\n\tif(document.getElementsByName('" + this.mainArea.items[i].itemName + "')[0]!=null){";
			// The callback keeps the first option, then adds one option per value and text pair:
			// obj[0] and obj[1], obj[2] and obj[3], and so on.
			html +=
					"\r\n\t\tdocument.getElementsByName('" + this.mainArea.items[i].itemName + "')[0].length=1;";
			html += "\r\n\t\tfor(var i=0;i<obj.length;i+=2){";
			html += "\r\n\t\t\topt=new Option();";
			html += "\r\n\t\t\topt.value=obj[i];";
			html += "\r\n\t\t\topt.text=obj[i+1];";
			html +=
					"\r\n\t\t\tdocument.getElementsByName('" + this.mainArea.items[i].itemName
							+ "' )[0].options.add(opt);";
			html += "\r\n\t\t}";
			html += "\r\n\t}";
			html += "\r\n}";

		}

		return html;
	}

	/**
	 * 生成单据录入页面的Html
	 */
	@SneakyThrows
	public final String render(HttpServletRequest request) {
		// 设置联动下拉项的选项来源
		if (this.mainArea != null && this.mainArea.items.length >= 2) {
			// For every item A with relateSelCtlItem, each item B whose name occurs in that text
			// gets an option source, its parameter from relateSelCtlTableCol at the same position,
			// A's current value as filter and A's itemLevelSourceId as limit. With A's lists
			// "b$|c" and "x$|y", b gets x and c gets y.
			SubBillArea area = this.mainArea;
			for (int index_A = 0; index_A < area.items.length; index_A++) {
				if (TextUtils.isBlank(area.items[index_A].relateSelCtlItem)) {
					continue;
				}
				for (int index_B = 0; index_B < area.items.length; index_B++) {
					if (area.items[index_A].relateSelCtlItem.contains(area.items[index_B].itemName)) {

						area.items[index_B].hasOptionSource = true;
						String[] idArr = TextUtils.splitTrimmed(area.items[index_A].relateSelCtlItem, "$|");
						String[] fieldArr =
								TextUtils.splitTrimmed(area.items[index_A].relateSelCtlTableCol, "$|");
						for (int index = 0; index < idArr.length; index++) {
							if (idArr[index].equalsIgnoreCase(area.items[index_B].itemName)) {
								area.items[index_B].optionSourceParam = fieldArr[index];
							}
						}
						area.items[index_B].optionFilter = area.items[index_A].value;
						area.items[index_B].optionSourceLimit = area.items[index_A].itemLevelSourceId;
					}
				}
			}
		}

		// Replacements go into this local string, so this.template keeps its placeholders for
		// later renders.
		String template = new String(this.template);

		LoginUser loginUser = new LoginUser();
		HttpServletRequest httpRequest = request;
		// userInfo from the session fills the user; qxbmStr holds the department options for
		// permission columns.
		loginUser.loadFrom((String[]) httpRequest.getSession().getAttribute("userInfo"));
		String[] qxbmStr = PermissionChecker.getDeptOptions(httpRequest);

		String html = "";
		// The request's record key is kept in currentRecord and given to each sub area before
		// prefilling; fillFromRecord runs before fillLinkedFields.
		MainRecordKey rec = MainRecordKey.fromRequest(httpRequest, this.mainArea.tableName);
		this.currentRecord = rec;
		for (int i = 0; i < this.subAreas.length; i++) {
			this.subAreas[i].billTemplate = this.currentRecord;
		}
		fillFromRecord(rec);
		fillLinkedFields();
		// The main item linked to the parent table is shown through renderRelatedValue instead of
		// its normal control.
		String relatedField = TableRelationRegistry.getSubField(rec.mainCn, this.mainArea.tableName);
		String costInfo = "";
		for (int i = 0; i < this.mainArea.items.length; i++) {
			// 当录入的时候自动生成单据编码
			if (this.billType.equalsIgnoreCase("1") && this.mainArea.items[i].itemType.equalsIgnoreCase("013")) {
				// New bills (billType "1") number type "013" items as the table's maximum plus 10,
				// padded with padNumber(8, n): a maximum of 120 gives 130, an empty table starts
				// at 10, and values above 99999999 throw LFException.
				String tableName = this.mainArea.popSize;
				String maxSql = "";

				String col = this.mainArea.items[i].tableColName;

				maxSql = "select max(" + col + ") from " + tableName + " ";
				String strNo = "";
				String[] maxValue = QueryUtil.query(maxSql);
				if (maxValue.length == 0 || maxValue == null || TextUtils.isBlank(maxValue[0])) {
					int newNo = 0;
					newNo += 10;// 无记录时从10开始
					strNo = TextUtils.padNumber(8, newNo);
				} else {
					// 最大号加10
					int currentNo = TextUtils.parseIntSafe(maxValue[0]);
					currentNo += 10;
					if (currentNo > 99999999) {
						throw new LFException("顺序号不能99999999，目前软件最大支持8位。");
					}
					strNo = TextUtils.padNumber(8, currentNo);
				}
				this.mainArea.items[i].value = strNo;
			}

			if (this.billType.equalsIgnoreCase("1") && this.mainArea.items[i].itemType.equalsIgnoreCase("012")) {

				// Type "012" uses step 1 and padNumber(3, n) up to 999, writes the number to item
				// 0 and to this item, and gives the table's special column the number with "0"
				// appended, so "007" would become "0070".
				String tableName = this.mainArea.popSize;
				String maxSql = "";
				String col = this.mainArea.items[i].tableColName;

				maxSql = "select max(" + col + ") from " + tableName + " ";
				String strNo = "";
				String[] maxValue = QueryUtil.query(maxSql);
				if (maxValue.length == 0 || maxValue == null || TextUtils.isBlank(maxValue[0])) {
					int newNo = 0;
					newNo += 1;
					strNo = TextUtils.padNumber(3, newNo);
				} else {
					int currentNo = TextUtils.parseIntSafe(maxValue[0]);
					currentNo += 1;
					if (currentNo > 999) {
						throw new LFException("顺序号不能999，目前软件最大支持3位。");
					}
					strNo = TextUtils.padNumber(3, currentNo);
				}
				this.mainArea.items[0].value = strNo;
				this.mainArea.items[i].value = strNo;
				TableDefine table = TableMetaHelper.getTableInfo(mainArea.popSize);
				TableDefine2 column = table.findSpecialColumn();
				for (int index = 0; index < this.mainArea.items.length; index++) {
					if (this.mainArea.items[index].tableColName.equalsIgnoreCase(column.columnName)) {
						this.mainArea.items[index].value = strNo + "0";
					}
				}
			}

			// Every item gets its default applied before its HTML is built.
			this.mainArea.items[i].applyDefaultValue(loginUser, this.mainArea.tableName, this.currentRecord);
			if (!TextUtils.isBlank(rec.mainCn) && this.mainArea.items[i].itemName.equalsIgnoreCase(relatedField)) {
				String tempHtml = this.mainArea.items[i].renderRelatedValue(rec);
				template = TextUtils.replaceBeforeTag(template, "control_id_" + this.mainArea.items[i].itemName.trim(), tempHtml);
			} else if (this.mainArea.items[i].autoFilled) {

				BillAreaItem item = this.mainArea.items[i];
				String itemHtml = "";
				// Items filled by getuserbm or getuserid show the name read from xt_bm or xt_yh as
				// read-only text beside a hidden input with the id; the name stays blank unless
				// exactly one row is found.
				if (item.defaultValueFunction.trim().equalsIgnoreCase("getuserbm")) {
					String input = "";
					String sql = "select name from xt_bm where id = " + "'" + escapeSqlValue(item.value) + "'";
					String[] dbString = QueryUtil.query(sql);
					if (dbString != null && dbString.length == 1) {
						input = dbString[0];
					}
					itemHtml += "<input name=\"" + item.itemName + "___mc\"  type=\"text\"";
					if (item.otherProperty != null && item.otherProperty.length() > 0) {
						itemHtml += " " + item.otherProperty;
					}
					itemHtml += " value=\"" + TextUtils.escapeHtmlAttr(input) + "\"";
					itemHtml += " readonly = \"1\" >";
					itemHtml += "<input name=\"" + item.itemName + "\"  ";
					itemHtml += " value=\"" + TextUtils.escapeHtmlAttr(item.value) + "\"";
					itemHtml += " type=hidden readonly>";

				} else if (item.defaultValueFunction.trim().equalsIgnoreCase("getuserid")) {
					String input = "";
					String sql = "select name from xt_yh where id = " + "'" + escapeSqlValue(item.value) + "'";
					String[] dbString = QueryUtil.query(sql);
					if (dbString != null && dbString.length == 1) {
						input = dbString[0];
					}
					itemHtml += "<input name=\"" + item.itemName + "___mc\"  type=\"text\"";
					if (item.otherProperty != null && item.otherProperty.length() > 0) {
						itemHtml += " " + item.otherProperty;
					}
					itemHtml += " value=\"" + input + "\"";
					itemHtml += " readonly = \"1\" >";
					itemHtml += "<input name=\"" + item.itemName + "\"  ";
					itemHtml += " value=\"" + TextUtils.escapeHtmlAttr(item.value) + "\"";
					itemHtml += " type=hidden readonly>";
				}
				template = TextUtils.replaceBeforeTag(template, "control_id_" + this.mainArea.items[i].itemName.trim(), itemHtml);
			} else {
				String tempHtml;
				// Only items on permission columns receive the department options.
				if (PermissionChecker.containsValue(this.queryColumns, this.mainArea.items[i].tableColName)) {
					tempHtml = this.mainArea.items[i].renderHtml(false, qxbmStr, loginUser.allowedIp, httpRequest);
				} else {
					tempHtml = this.mainArea.items[i].renderHtml(false, null, loginUser.allowedIp, httpRequest);
				}

				String tempStr = "";
				// A control that mentions replace_<name> for other items gets
				// replace_ctl_table_col replaced by those names, e.g. "a,b," with its trailing
				// comma.
				if (tempHtml.indexOf("replace_") > 0) {
					for (int index = 0; index < this.mainArea.items.length; index++) {
						if (tempHtml.contains("replace_" + this.mainArea.items[index].itemName)) {
							tempStr += this.mainArea.items[index].itemName + ",";
						}
					}
				}
				tempHtml = tempHtml.replaceAll("replace_ctl_table_col", tempStr);
				template =
						TextUtils.replaceBeforeTag(template, "control_id_" + this.mainArea.items[i].itemName.trim(), tempHtml);
				// Each item's function and callback scripts are collected and emitted in one
				// script block after the form.
				costInfo += this.mainArea.items[i].functionScripts;
				costInfo += this.mainArea.items[i].callbackScripts;
			}
		}

		// The stamp goes into a _stamp_ placeholder found after the first character, or is placed
		// before the whole template.
		String stampTag = "_stamp_";
		String stamp_html = "";

		// 红字
		if (this.redSeal) {
			stamp_html += "<span><img src=\"" + AppConfig.adminPath + "images/stamp_hongzi.gif\"></span>";
		}

		if (template.indexOf(stampTag) > 0) {
			html = TextUtils.replacePathSegment(template, stampTag, stamp_html);

		} else {
			html = stamp_html + template;
		}

		// Hidden inputs give the number of sub areas and each area id as _subArea_area_id<i>.
		html = html + "<input name=\"" + "_subArea_num" + "\" value=\"" + this.subAreas.length
				+ "\" type=hidden readonly>\r\n";
		String formResetBindScript = " \r\n<SCRIPT LANGUAGE='JavaScript'> \r\n function reAttachSubAreaEvent() {\r\n";

		for (int i = 0; i < this.subAreas.length; i++) {
			html = html + "<input name=\"" + "_subArea_area_id" + i + "\" value="
					+ "\"" + this.subAreas[i].areaId.trim() + "\"" + " type=hidden readonly>\r\n";

			String replaceStr = "subarea:" + this.subAreas[i].areaId.trim() + "";
			String holder = "control_subarea_" + this.subAreas[i].areaId.trim();
			String replacement = this.subAreas[i].renderHtml(null, loginUser.allowedIp, httpRequest);
			// Sum hidden inputs are appended before the area is placed; a subarea:<id> placeholder
			// is used first, otherwise control_subarea_<id>.
			String template2 = html + this.subAreas[i].buildSumHiddenInputs() + "\r\n";
			// reAttachSubAreaEvent calls _reAttachEvent on every sub area table.
			formResetBindScript +=
					"\r\n                currentTable = document.getElementsByName('_subarea_"
							+ this.subAreas[i].areaId + "')[0];";
			formResetBindScript += "\r\n                _reAttachEvent(currentTable);";

			if (template2.indexOf(replaceStr) > 0) {
				html = TextUtils.replacePathSegment(template2, replaceStr, replacement);
			} else {
				html = TextUtils.replaceBeforeTag(template2, holder, replacement);
			}
		}
		formResetBindScript += "\r\n}\r\n";
		formResetBindScript += "</SCRIPT>\r\n";
		// Hidden inputs carry the bill id, the id request parameter as lfbaseprimarykey, the
		// record key, and modul_id twice, once as _control_modul_id, which the popup scripts read
		// back from the request when modul_id is absent.
		html = html + "<input name=_control_bill_id_ value=" + this.billId + " type=hidden readonly>";
		html = html + "<input name=\"" + "lfbaseprimarykey" + "\" value=\"" + httpRequest.getParameter("id")
				+ "\" type=hidden readonly>\r\n";
		html = html + MainRecordKey.buildHiddenInputs(httpRequest, this.mainArea.tableName);
		html =
				html + "<input name=\"" + "_control_modul_id" + "\" value=\"" + httpRequest.getParameter("modul_id")
						+ "\" type=hidden readonly>\r\n";
		html = html + "<input name=\"" + "modul_id" + "\" value=\"" + httpRequest.getParameter("modul_id")
				+ "\" type=hidden readonly>\r\n";
		if (httpRequest.getParameter("back_item_value") != null) {
			html +=
					"<input name=\"back_item_value\" value=\"" + httpRequest.getParameter("back_item_value") + "\" type=hidden readonly>\r\n";
		}

		// Hidden items, which markHiddenItems marks when the template lacks their placeholder, are
		// rendered after the form so their values are still part of it.
		for (int i = 0; i < this.mainArea.items.length; i++) {
			// 模板中未出现的主区录入项
			if (this.mainArea.items[i].isHidden.equalsIgnoreCase("1")) {
				String tempStr = this.mainArea.items[i].renderHtml(false, null, loginUser.allowedIp, httpRequest);
				html += tempStr;
			}
		}

		if (!TextUtils.isBlank(costInfo)) {
			html += " \r\n<SCRIPT LANGUAGE='JavaScript'><!-- \r\n ";
			html += costInfo;
			html += " \r\n//--></SCRIPT>\r\n";
		}

		html += "" + "\r\n<SCRIPT LANGUAGE='JavaScript'>";
		html += "\r\n    <!--\r\n";
		// The generated scripts follow in one block: formulas, main-to-sub copies, multi-select
		// popups, single popups, then add-record dialogs.
		html += buildCountScript();
		html += buildMainToSubScript();
		html += buildPopupSelectScript();
		html += buildPopupScripts(httpRequest);
		html += buildAddBillScripts(httpRequest);

		html += "\r\n    //-->";
		html += "\r\n</SCRIPT>";
		html += formResetBindScript;

		return html;
	}

	/**
	 * 生成单据查看及打印页面的Html
	 */
	public final String renderPrint(HttpServletRequest httpRequest) {

		String editTemplateId = httpRequest.getParameter("template_id");
		BillTemplate btemplate = null;
		// For billType "4", a template_id loads a print template that replaces this.template on
		// the instance and supplies its own print line count.
		if (this.billType.equalsIgnoreCase("4") && !TextUtils.isBlank(editTemplateId)) {
			btemplate = BillTemplate.loadTemplate(editTemplateId);
			if (btemplate != null) {
				this.template = btemplate.template;
			}
		}

		String template = new String(this.template);

		String html = "";

		MainRecordKey rec = null;
		rec = MainRecordKey.fromRequest(httpRequest, this.mainArea.tableName);
		// Placeholders become text: the parent-linked item via renderRelatedValue, hidden items as
		// &nbsp;, the rest as display values.
		String relatedField = TableRelationRegistry.getSubField(rec.mainCn, this.mainArea.tableName);

		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (!TextUtils.isBlank(rec.mainCn) && this.mainArea.items[i].itemName.equalsIgnoreCase(relatedField)) {
				String tempHtml = this.mainArea.items[i].renderRelatedValue(rec);
				template = TextUtils.replaceBeforeTag(template, "control_id_" + this.mainArea.items[i].itemName.trim(), tempHtml);
			} else if (this.mainArea.items[i].isHidden.equalsIgnoreCase("1")) {

				template =
						TextUtils.replaceBeforeTag(template, "control_id_" + this.mainArea.items[i].itemName.trim(), "&nbsp;");

			} else {

				String tempStr = this.mainArea.items[i].getDisplayValue();
				// Data type "02" is formatted with 0 decimals and "03" with decimalPlaces, unless
				// the is_allow_null preference is "1" and the value is &nbsp;; type "090" converts
				// line breaks for HTML.
				if (this.mainArea.items[i].dataType.equalsIgnoreCase("02")) {
					if (PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase("1")
							&& tempStr.equals("&nbsp;")) {
						tempStr = "&nbsp;";
					} else {
						tempStr = NumberFormatUtil.format(tempStr, 0);
					}
				} else if (this.mainArea.items[i].dataType.equalsIgnoreCase("03")) {
					if (PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase("1")
							&& tempStr.equals("&nbsp;")) {
						tempStr = "&nbsp;";
					} else {
						tempStr = NumberFormatUtil.format(tempStr, this.mainArea.items[i].decimalPlaces);
					}
				} else if (this.mainArea.items[i].itemType.equalsIgnoreCase("090")) {
					tempStr = TextUtils.toHtmlLineBreaks(tempStr);
				}
				// A formula replaces [cuid], [cuname], [cubmid] (with loginUser.allowedIp) and
				// [mid], then [item] tokens with item values, and its result becomes the printed
				// text.
				if (!TextUtils.isBlank(this.mainArea.items[i].formula)) {
					LoginUser loginUser = new LoginUser();
					loginUser.loadFrom((String[]) httpRequest.getSession().getAttribute("userInfo"));
					String countStr = this.mainArea.items[i].formula;
					if (countStr.indexOf("[cuid]") >= 0) {
						countStr = TextUtils.replaceAllOccurrences(countStr, "[cuid]", loginUser.userId);
					}
					if (countStr.indexOf("[cuname]") >= 0) {
						countStr = TextUtils.replaceAllOccurrences(countStr, "[cuname]", loginUser.name);
					}
					if (countStr.indexOf("[cubmid]") >= 0) {
						countStr = TextUtils.replaceAllOccurrences(countStr, "[cubmid]", loginUser.allowedIp);
					}
					if (countStr.indexOf("[mid]") >= 0) {
						countStr = TextUtils.replaceAllOccurrences(countStr, "[mid]", httpRequest.getParameter("modul_id"));
					}
					// Text after $| is a DecimalFormat pattern for the item's own value, formatted
					// with decimalPlaces first; the item value is overwritten, e.g. #,##0.00 turns
					// 1234.5 into 1,234.50, so later items that reference it see the formatted
					// text.
					if (countStr.indexOf("$|") >= 0) {
						if (PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase("1")
								&& tempStr.equals("")) {
							this.mainArea.items[i].value = "";

						} else {
							String tempStr2 = countStr.substring(countStr.indexOf("$|") + 2, countStr.length());
							DecimalFormat decimalFormat = new DecimalFormat(tempStr2);
							this.mainArea.items[i].value =
									decimalFormat.format(TextUtils.parseDoubleSafe(NumberFormatUtil.format(
											this.mainArea.items[i].value,
											this.mainArea.items[i].decimalPlaces)));
						}
						countStr = countStr.substring(0, countStr.indexOf("$|"));
					}

					if ((countStr.indexOf("[") >= 0) && (countStr.indexOf("]") >= 0)) {
						for (int m = 0; m < this.mainArea.items.length; m++) {
							if (countStr.indexOf("[" + this.mainArea.items[m].itemName + "]") >= 0) {
								countStr =
										TextUtils.replaceAllOccurrences(countStr, "[" + this.mainArea.items[m].itemName
												+ "]", this.mainArea.items[m].value);
							}
						}
					}
					// A zero in scientific form, 0E-8, is printed as 0.00000000.
					tempStr = countStr.replace("0E-8", "0.00000000");
				}

				template =
						TextUtils.replaceBeforeTag(template, "control_id_" + this.mainArea.items[i].itemName.trim(), tempStr);
			}
		}
		boolean auditGranted = false;
		boolean jzzt = false;
		boolean zdbz = false;
		boolean jiezbz = false;
		boolean isNoValid = false;

		String stampTag = "_stamp_";
		String stamp_html = "";

		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].tableColName.equalsIgnoreCase("shzt")) {
				if (this.mainArea.items[i].value.equalsIgnoreCase("1")) {
					auditGranted = true;
				}
			} else if (this.mainArea.items[i].tableColName.equalsIgnoreCase("jzzt")) {
				if (this.mainArea.items[i].value.equalsIgnoreCase("1")) {
					jzzt = true;
				}
			} else if (this.mainArea.items[i].tableColName.equalsIgnoreCase("hzzt")) {
				if (this.mainArea.items[i].value.equalsIgnoreCase("1")) {
				}
			} else if (this.mainArea.items[i].tableColName.equalsIgnoreCase("gbzt")) {
				if (this.mainArea.items[i].value.equalsIgnoreCase("1")) {
				}
			} else if (this.mainArea.items[i].tableColName.equalsIgnoreCase("zdbz")) {
				if (this.mainArea.items[i].value.equalsIgnoreCase("1")) {
					zdbz = true;
				}
			} else if (this.mainArea.items[i].tableColName.equalsIgnoreCase("jiezbz")) {
				if (this.mainArea.items[i].value.equalsIgnoreCase("1")) {
					jiezbz = true;
				}
			} else if (this.mainArea.items[i].tableColName.equalsIgnoreCase("enabled")
					&& this.mainArea.items[i].value.equalsIgnoreCase("0")) {
				isNoValid = true;
			}
		}

		// 红字
		if (this.redSeal) {
			// Stamps are added in this order; 已制单 is left out for xt_tables_define_detailBill, and
			// the disabled stamp becomes 已作废 for cw_jzpz_detailBill.
			stamp_html += "<span><span><img src=\"" + AppConfig.adminPath + "images/stamp_hongzi.gif\"></span></span>";
		}

		// 已审核
		if (auditGranted) {
			stamp_html += "<span><span><img src=\"" + AppConfig.adminPath + "images/stamp_yishenhe.gif\"></span></span>";
		}
		// 已记帐
		if (jzzt) {
			stamp_html += "<span><span><img src=\"" + AppConfig.adminPath + "images/stamp_yijizhang.gif\"></span></span>";
		}
		// 已制单
		if (zdbz && !this.billId.equalsIgnoreCase("xt_tables_define_detailBill")) {
			stamp_html += "<span><span><img src=\"" + AppConfig.adminPath + "images/stamp_yizhidan.gif\"></span></span>";
		}
		// 已结帐
		if (jiezbz) {
			stamp_html += "<span><span><img src=\"" + AppConfig.adminPath + "images/stamp_yijiezhang.gif\"></span></span>";
		}
		// 已禁用
		if (isNoValid) {
			//cw_jzpz 显示 已作废
			if(this.billId.equalsIgnoreCase("cw_jzpz_detailBill")){
				stamp_html += "<span><span><img src=\"" + AppConfig.adminPath + "images/stamp_yizuofei.gif\"></span></span>";
			}else{
			stamp_html += "<span><span><img src=\"" + AppConfig.adminPath + "images/stamp_yijinyong.gif\"></span></span>";
			}
		}
		// Print bills (billType "4") get no stamps at all.
		if (this.billType.equalsIgnoreCase("4")) {
			stamp_html = "";
		}

		if (template.indexOf(stampTag) > 0) {
			html = TextUtils.replacePathSegment(template, stampTag, stamp_html);
		} else {
			html = stamp_html + template;
		}

		// The print line count comes from the chosen template, otherwise loadPrintLines reads it
		// for the table.
		TableDefine table = TableMetaHelper.getTableInfo(this.mainArea.popSize);

		if (btemplate != null) {
			table.printLines = btemplate.printLines;
		} else {
			table.loadPrintLines(table.tableName.trim());
		}
		// 打印时子区按每页行数分页输出
		if (this.billType.equalsIgnoreCase("4") && this.subAreas.length == 1 && (TextUtils.parseIntSafe(table.printLines) != 0)) {
			// Paging needs billType "4", exactly one sub area and a non-zero line count: buildRows
			// returns one fragment per page, the whole page is repeated for each with that
			// fragment in the area placeholder, and page-break divs separate the copies.
			String replaceStr = "subarea:" + this.subAreas[0].areaId.trim() + "";
			String holder = "control_subarea_" + this.subAreas[0].areaId.trim();
			String lines[] = this.subAreas[0].buildRows(httpRequest, this.billType, table.printLines, btemplate);

			String itemHtmls = "";

			for (int i = 0; i < lines.length; i++) {

				String out = lines[i];
				if (html.indexOf(replaceStr) > 0) {
					String temp = TextUtils.replacePathSegment(html, replaceStr, out);
					itemHtmls += temp;
				} else {
					String temp = TextUtils.replaceBeforeTag(html, holder, out);
					itemHtmls += temp;
				}
				itemHtmls += ("<div style=\"PAGE-BREAK-AFTER: always\"></div>");
			}

			// The break after the last copy is removed.
			if (itemHtmls.endsWith("<div style=\"PAGE-BREAK-AFTER: always\"></div>")) {
				itemHtmls =
						itemHtmls.substring(0, itemHtmls.length()
								- (new String("<div style=\"PAGE-BREAK-AFTER: always\"></div>")).length());
			}
			// Without fragments the placeholders are removed instead.
			if (!TextUtils.isBlank(itemHtmls)) {
				html = itemHtmls;
			} else {
				if (html.indexOf(holder) > 0) {
					html = TextUtils.replacePathSegment(html, holder, "");
				}
				if (html.indexOf(replaceStr) > 0) {
					html = TextUtils.replacePathSegment(html, replaceStr, "");
				}
			}
		} else {
			// Otherwise each area takes the first fragment built with line count "0", wrapped in
			// _sub_bill_area_div except on print bills.
			for (int i = 0; i < this.subAreas.length; i++) {
				String replaceStr = "subarea:" + this.subAreas[i].areaId.trim() + "";
				String holder = "control_subarea_" + this.subAreas[i].areaId.trim();

				String out = this.subAreas[i].buildRows(httpRequest, this.billType, "0", btemplate)[0];
				if (!this.billType.equalsIgnoreCase("4")) {
					out = "<div id=\"_sub_bill_area_div\" class='x_bill_detail_sub_area_div'> " + out + "</div>";
				}
				if (html.indexOf(replaceStr) > 0) {
					html = TextUtils.replacePathSegment(html, replaceStr, out);
				} else {
					html = TextUtils.replaceBeforeTag(html, holder, out);
				}
			}
		}
		html = html + "<input name=_control_bill_id_ value=" + this.billId + " type=hidden readonly>";
		html = html + MainRecordKey.buildHiddenInputs(httpRequest, this.mainArea.tableName);
		// The result is wrapped in the print_table div.
		html = "<div id='print_table'>\r\n" + html + "</div>\r\n";
		return html;
	}

	/**
	 * 以模板中的项目跟录入项目对比,判断录入项是否显示到表面
	 */
	private void markHiddenItems() {

		// Print bills keep the hidden flags read from the database.
		if (this.billType.equalsIgnoreCase("4")) {
			return;
		}

		String template = this.template;
		for (int i = 0; i < this.mainArea.items.length; i++) {
			// An item is visible when control_id_<name> followed by a double quote, >, space or
			// apostrophe appears after the first character; control_id_je" matches item je but not
			// item j.
			String outP = "control_id_" + this.mainArea.items[i].itemName.trim();
			if (template.indexOf(outP + "\"") <= 0 && template.indexOf(outP + ">") <= 0
					&& template.indexOf(outP + " ") <= 0 && template.indexOf(outP + "'") <= 0) {
				this.mainArea.items[i].isHidden = "1";
			} else {
				this.mainArea.items[i].isHidden = "0";
			}
		}

	}

	/**
	 * 按单据编号载入单据定义：模板、主区、子区及工具条按钮。
	 */
	@SneakyThrows
	public final void load(String id) {

		if ("crmfa".equals("kcs") && !PreferenceUtil.getPreferenceValue("productCode").equals("kcs")) {
			return;
		}

		String productCode = PreferenceUtil.getPreferenceValue("isystemenabled");

		// All four queries are built from the escaped id and run before any check.
		String log_table =
				"select id,bill_name,bill_type,bill_template,qx_bm_cols,qx_ry_cols,other_property,xtbz  from xt_bills where id='"
						+ escapeSqlValue(id) + "' ";

		String area_table =
				"select id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,"
						+ "fk_table_col_name,other_property,zj_table_col_names,order_by,add_button_title,del_button_title,is_txm"
						+ " from xt_bill_area  where bill_id='" + escapeSqlValue(id) + "' and area_type='0'";

		String subarea_table =
				"select id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,"
						+ "fk_table_col_name,other_property,zj_table_col_names,order_by,add_button_title,del_button_title,is_txm"
						+ " from xt_bill_area  where bill_id='" + escapeSqlValue(id) + "' and area_type='1'";

		// Only type '0' rows are buttons; *= is the outer join form, so modules without a module
		// type still appear, ordered by row_index then code_order.
		String toolbar_table =
				"select a.id,a.bill_id,a.type,a.modul_id,a.modul_display_name,a.is_pop_up,a.link_type,a.link_place,b.script_function,"
						+ "b.link_addr,b.display_bill_id, b.display_bill_type,c.name,c.link_small_icon,b.filter,b.pk_index,"
						+ "c.link_big_icon ,b.modul_type,id_table_col_name,modulid_table_col_name,a.is_control,a.target_table,a.out_filter,a.target_table_col,a.control_message "
						+ "from xt_bill_modul_define a,xt_modul b,xt_modul_type c  "
						+ "where a.modul_id = b.id and b.modul_type *= c.id and a.bill_id='" + escapeSqlValue(id)
						+ "' and a.type='0' order by a.row_index,c.code_order ";

		String[] log_data = QueryUtil.query(log_table);
		String[] area_data = QueryUtil.query(area_table);
		String[] subarea_data = QueryUtil.query(subarea_table);
		String[] toolbar_data = QueryUtil.query(toolbar_table);

		// Exactly 8 values means one bill row; anything else returns with the fields unset.
		if (log_data == null || log_data.length != 8) {
			return;
		}

		// Values arrive in select order: id, name, type, template, the two permission column lists
		// split on commas, other_property and xtbz.
		this.billId = log_data[0];
		this.billName = log_data[1];
		this.billType = log_data[2];
		this.template = log_data[3];
		this.queryColumns = TextUtils.splitTrimmed(log_data[4], ",");
		this.deptColumns = TextUtils.splitTrimmed(log_data[5], ",");
		String billOtherProperty = log_data[6];
		this.systemFlag = log_data[7];

		// 把单据的附加属性加到模板的第一个table标记中
		String tableTag = "<table";
		int index = -1;
		// other_property goes right after the first <table: "<table border=1" with class='x'
		// becomes "<table class='x'  border=1".
		if ((index = this.template.indexOf(tableTag)) >= 0) {
			index += tableTag.length();
			this.template = this.template.substring(0, index) + " " + billOtherProperty + " " + this.template.substring(index);
		}

		// 表头区只读取一个主区
		String itemIndex = "0";
		// Exactly one main area row of 14 values is required, otherwise an exception is thrown.
		if (area_data == null || area_data.length != 14) {

			throw new Exception("没有找到此模板");

		}

		this.mainArea = new SubBillArea();

		this.mainArea.fillFrom(area_data);
		String popTableName = this.mainArea.tableName;
		// popSize holds the main table name and is copied to every sub area.
		this.mainArea.popSize = popTableName;

		// Item rows are read as 46 values each, in this column order.
		String sql_item =
				"select id,row_index,table_col_name,area_id,item_name,item_title,"
						+ "item_type,other_property,is_hidden,is_readonly,is_required,is_required_sum,"
						+ "item_date_format,item_no_source_id,item_option_source_id,item_popup_source_id,"
						+ "item_popup_value_item_ids,item_popup_value_indexs,"
						+ "count_related_item_id,count_template,default_value,is_unique,multicolumn_unique,"
						+ "item_no_refer_option_col,item_no_refer_bm_col,"
						+ "params,upload_main_col_name,upload_main_col_title,upload_main_col_type,"
						+ "item_popup_ctrl_chk_item_name,item_popup_ctrl_chk_disp_item_name,"
						+ "relate_sel_ctl_item,relate_sel_ctl_table_col,relate_sel_ctl_type,item_popup_input_type,"
						+ "decimal_num,item_level_source_id,is_total_line,col_line,"
						+ "sf_yx_option_zjje,autocomplete_type,detail_value_template,item_popup_button_img,ext_popup_link,event,allow_shenhe_modify"
						+ " from xt_bill_area_item  where  area_id='" + this.mainArea.areaId + "' order by row_index";
		String[] items_data = QueryUtil.query(sql_item);
		int reserve4 = OptionCode.formAreaTypes.size();
		if (items_data.length > 0) {
			this.mainArea.items = new BillAreaItem[items_data.length / 46];
			String[] tempA = new String[47];
			for (int i = 0; i < items_data.length / 46; i++) {
				for (int j = 0; j < 46; j++) {
					if (i > 3) {
						tempA[j] = items_data[(i * 46) + j - reserve4];
					} else {
						tempA[j] = items_data[(i * 46) + j];
					}
				}
				this.mainArea.items[i] = new BillAreaItem();
				this.mainArea.items[i].load(tempA);
				this.mainArea.items[i].rowIndex = i;
				this.mainArea.items[i].table = this.mainArea;

				// itemIndex records the position of the primary key item and becomes every
				// button's category, which buildButtons uses as an index into the shown row.
				if (this.mainArea.items[i].tableColName.trim().equalsIgnoreCase(this.mainArea.pkColumnName.trim())) {
					itemIndex = Integer.toString(i);
				}
			}
			// 以模板中的项目跟录入项目对比,判断录入项是否显示到表面
			markHiddenItems();
		}
		// Fewer than 14 values means no sub areas; otherwise every 14 values are one area.
		if (subarea_data == null || subarea_data.length < 14) {
			this.subAreas = new SubBillArea[0];

		} else {
			this.subAreas = new SubBillArea[subarea_data.length / 14];

			String[] buf_subitem = new String[14];

			for (int i = 0; i < subarea_data.length / 14; i++) {

				this.subAreas[i] = new SubBillArea();

				for (int j = 0; j < 14; j++) {
					buf_subitem[j] = subarea_data[(i * 14) + j];
				}

				this.subAreas[i].fillFrom(buf_subitem);
				this.subAreas[i].popSize = popTableName;

				// Sub items come from select * and are split into 46-value rows, so the table's
				// columns must line up with that count.
				String sql_subitem =
						"select * from xt_bill_area_item  where  area_id='" + this.subAreas[i].areaId + "' order by row_index";

				String[] subitems_data = QueryUtil.query(sql_subitem);
				int reserve3 = OptionCode.formAreaTypes.size();
				if (subitems_data.length > 0) {
					this.subAreas[i].items = new BillAreaItem[subitems_data.length / 46];
					String[] buf_item = new String[47];

					for (int j = 0; j < subitems_data.length / 46; j++) {
						for (int k = 0; k < 46; k++) {
							if (j > 3) {
								buf_item[k] = subitems_data[(j * 46) + k - reserve3];
							} else {
								buf_item[k] = subitems_data[(j * 46) + k];
							}
						}

						this.subAreas[i].items[j] = new BillAreaItem();
						this.subAreas[i].items[j].load(buf_item);
						this.subAreas[i].items[j].rowIndex = j;
						this.subAreas[i].items[j].table = this.subAreas[i];

					}
				}
			}
		}

		// 初始化工具条
		int reserve2 = OptionCode.formAreaTypes.size();

		if (toolbar_data.length > 0) {
			String[] buf_button = new String[25];

			// Toolbar rows are 25 values each.
			this.buttons = new ToolbarButton[toolbar_data.length / 25];

			for (int i = 0; i < toolbar_data.length / 25; i++) {
				for (int j = 0; j < 25; j++) {
					if (i > 2) {
						buf_button[j] = toolbar_data[(i * 25) + j - reserve2];
					} else {
						buf_button[j] = toolbar_data[(i * 25) + j];
					}
				}

				this.buttons[i] = new ToolbarButton();
				this.buttons[i].load(buf_button);
				this.buttons[i].category = itemIndex;
			}
		}
	}

	/**
	 * 逐条执行各区的查询语句（主区在前，子区依次在后），以查得的数据填写单据
	 */
	public final void fillRecords(String[] queries) {
		// Query 0 fills the main area and query i fills sub area i - 1.
		String[][] records = new String[queries.length][];
		for (int i = 0; i < queries.length; i++) {
			records[i] = QueryUtil.query(queries[i]);
		}
		fillRecords(records);
	}

	@SneakyThrows
	public final void fillRecords(String[][] records) {

		// records[0] is always the main row; more records than sub areas plus one throw, fewer
		// leave the remaining sub areas as they are, and a bill without sub areas ignores the
		// rest.
		if (records == null) {
			throw new Exception("原始信息没有取到，请重试！");
		}

		this.mainArea.setRowValues(records[0]);

		if (this.subAreas.length <= 0) {
			return;
		}

		if (records.length > 1) {
			// 数据中的子表个数多于模板定义的子表个数时报错
			if (this.subAreas == null || this.subAreas.length < records.length - 1) {
				throw new RuntimeException("子表个数不符，此表单定义的子表数为：" + this.subAreas.length);
			}
		}

		for (int i = 1; i < records.length; i++) {
			this.subAreas[i - 1].setRowValues(records[i]);
		}
	}

	/**
	 * 将指定名称的主区录入项设为只读
	 * 
	 * @param fieldNames 逗号分隔的录入项名称
	 */
	public final void setDisplayedFields(String fieldNames) {
		if (TextUtils.isBlank(fieldNames)) {
			return;
		}
		String[] itemNames = TextUtils.splitTrimmed(fieldNames, ",");

		// Every item with a listed name becomes read-only, not just the first.
		for (int i = 0; i < itemNames.length; i++) {
			for (int j = 0; j < this.mainArea.items.length; j++) {
				if (this.mainArea.items[j].itemName.equalsIgnoreCase(itemNames[i])) {
					this.mainArea.items[j].isReadonly = "1";
				}
			}
		}
	}

	/**
	 * 将指定名称的第一个子区录入项设为只读
	 * 
	 * @param fieldNames 逗号分隔的录入项名称
	 */
	public final void setSubAreaDisplayedFields(String fieldNames) {
		if (TextUtils.isBlank(fieldNames)) {
			return;
		}

		// Only the first sub area is affected.
		if (this.subAreas != null && this.subAreas.length > 0) {
			String[] itemNames = TextUtils.splitTrimmed(fieldNames, ",");

			for (int i = 0; i < itemNames.length; i++) {
				for (int j = 0; j < this.subAreas[0].items.length; j++) {
					if (this.subAreas[0].items[j].itemName.equalsIgnoreCase(itemNames[i])) {
						this.subAreas[0].items[j].isReadonly = "1";
					}
				}
			}
		}
	}

	public final BillAreaItem findItem(final String fieldName) {
		BillAreaItem result = null;

		if (TextUtils.isBlank(fieldName)) {
			return null;
		}

		// First match by item name, ignoring case; null for a blank name or no match.
		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].itemName.equalsIgnoreCase(fieldName)) {
				return this.mainArea.items[i];
			}
		}

		return result;
	}

	/**
	 * 把主区录入项标题映射为 表名.字段名；主区找不到时在可同时引用的表中按 "表显示名*列显示名" 查找。
	 */
	public final String resolveColumnRef(String itemName) {
		String mappingItemNames = null;

		if (TextUtils.isBlank(itemName)) {
			return null;
		}
		// Titles of main items resolve to <main table>.<itemName>, using the item name rather than
		// the column name.
		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (this.mainArea.items[i].itemTitle.equalsIgnoreCase(itemName)) {
				String out = this.mainArea.tableName + "." + this.mainArea.items[i].itemName;
				return out;
			}
		}

		// 查找可同时引用的表
		String relateTables[] = null;
		// Otherwise a title of the form <table display>*<column display> matches a related table's
		// column and resolves to that column's table and name; null when nothing matches.
		relateTables = OtherRelationRegistry.getRelatedTables(this.mainArea.tableName);

		if (relateTables == null) {
			return null;
		} else {
			TableDefine table = null;
			for (int i = 0; i < relateTables.length; i++) {
				table = TableMetaHelper.getTableInfo(relateTables[i]);
				ArrayList<TableDefine2> TableDefine2List = table.columns;
				for (int j = 0; j < TableDefine2List.size(); j++) {
					if (itemName.trim().equalsIgnoreCase(table.displayName + "*" + TableDefine2List.get(j).displayName)) {
						String out = TableDefine2List.get(j).tableName + "." + TableDefine2List.get(j).columnName;
						return out;
					}
				}
			}
		}
		return mappingItemNames;
	}

	/**
	 * 把子区录入项标题映射为 表名.字段名；"行号" 映射为 '0xnumber'。
	 */
	public final String resolveSubAreaColumnRef(String itemNameIn) {
		String mappingItemNames = null;

		if (TextUtils.isBlank(itemNameIn)) {
			return null;
		}
		// 行号
		if (itemNameIn.equalsIgnoreCase("行号")) {
			return "'0xnumber'";
		}
		// A plain title resolves only when no main item has it, while <sub table display><title>
		// always resolves; sub areas are searched in order and the first hit wins.
		for (int j = 0; j < this.subAreas.length; j++) {
			TableDefine table = TableMetaHelper.getTableInfo(this.subAreas[j].tableName);

			for (int i = 0; i < this.subAreas[j].items.length; i++) {
				// 标题相同且主区中没有同名项
				if (this.subAreas[j].items[i].itemTitle.equalsIgnoreCase(itemNameIn)
						&& resolveColumnRef(itemNameIn) == null) {
					String out = this.subAreas[j].tableName + "." + this.subAreas[j].items[i].itemName;
					return out;
				}
				if ((table.displayName + this.subAreas[j].items[i].itemTitle).equalsIgnoreCase(itemNameIn)) {
					String out = this.subAreas[j].tableName + "." + this.subAreas[j].items[i].itemName;
					return out;
				}
			}
		}
		return mappingItemNames;
	}

	/**
	 * 检查主区表的定义中是否存在所需的列
	 */
	public final boolean hasTableDefinition() {
		String subPopSize = this.mainArea.popSize;
		TableDefine table = TableMetaHelper.getTableInfo(subPopSize);
		// True when the main table's definition has the column found by findSpecialColumn, the
		// column that render's type "012" numbering writes.
		TableDefine2 column = table.findSpecialColumn();
		if (column == null) {

			return false;
		} else {

			return true;
		}
	}

	/**
	 * The first visible, editable item with a uniqueFlag other than blank or "0" wins at once;
	 * otherwise the last type "010" item among the rest is returned, or null.
	 */
	public final BillAreaItem getGroupItem() {
		BillAreaItem target = null;
		for (int i = 0; i < this.mainArea.items.length; i++) {
			if (TextUtils.isBlank(this.mainArea.items[i].uniqueFlag)
					|| this.mainArea.items[i].uniqueFlag.equalsIgnoreCase("0")
					|| this.mainArea.items[i].isHidden.equalsIgnoreCase("1")
					|| this.mainArea.items[i].isReadonly.equalsIgnoreCase("1")) {
				if (this.mainArea.items[i].itemType.equalsIgnoreCase("010")) {
					target = this.mainArea.items[i];
				}
			} else {
				target = this.mainArea.items[i];
				break;
			}
		}

		return target;
	}

	@SneakyThrows
	public final String[] getRelationValues(HttpServletRequest request, String columns) {

		String mainID = request.getParameter("id");
		// 增加关联表的判断
		String tables = this.mainArea.tableName;

		// 查找可同时引用的表
		String relateTables[] = null;
		relateTables = OtherRelationRegistry.getRelatedTables(this.mainArea.tableName);

		// With more than one related table, each is joined to the main table when
		// TableRelationRegistry has a clause, otherwise to a related table at positions 1 to i -
		// 1; no join throws. The query selects the given columns for the row whose id is the id
		// request parameter.
		if (relateTables.length > 1) {
			for (int i = 0; i < relateTables.length; i++) {
				String relation_str = null;
				if (TextUtils.isBlank(relation_str = TableRelationRegistry.buildJoinClause(this.mainArea.tableName, relateTables[i]))) {
					boolean isAddRelation = false;
					for (int j = 1; j < i; j++) {
						if (!TextUtils.isBlank(relation_str = TableRelationRegistry.buildJoinClause(relateTables[j], relateTables[i]))) {
							tables += relation_str;
							isAddRelation = true;
							break;
						}

					}
					if (!isAddRelation) {
						throw new Exception(relateTables[i] + " 没有联接!");
					}
				} else {
					tables += relation_str;
				}

			}
		}

		String sql = "select " + columns + " from " + tables + " where " +

		this.mainArea.tableName + ".id='" + escapeSqlValue(mainID) + "'";

		String ss[] = null;

		ss = QueryUtil.query(sql);
		return ss;
	}

	/**
	 * 生成打印模板可引用的数据项列表
	 * 
	 * @param isReverseAll 为 true 时对文字做实体编码
	 */
	public final String buildFieldHelp(boolean isReverseAll) {
		// Lists the [title] tokens a print template may use, grouped per table: main items, the
		// first sub area, then related tables as [表*列]. Numeric items (data types 02 and 03, or
		// column types 2 and 6) add a (大写) token, and sub items with sumFlag "1" add (合计) and
		// (大写合计). The two branches differ only in entity encoding.
		String helpStr = "";

		if (isReverseAll) {
			helpStr += "<b>" + PrintTemplateUtil.encodeEntities(TableMetaHelper.getTableInfo(this.mainArea.tableName).displayName + "：") + "</b><br>";
			for (int i = 0; i < this.mainArea.items.length; i++) {
				if (this.mainArea.items[i].isHidden.equalsIgnoreCase("1")) {
					continue;
				}
				helpStr += "[" + PrintTemplateUtil.encodeEntities(this.mainArea.items[i].itemTitle) + "]、";

				if (this.mainArea.items[i].dataType.equalsIgnoreCase("02")
						|| this.mainArea.items[i].dataType.equalsIgnoreCase("03")) {
					helpStr += "[" + PrintTemplateUtil.encodeEntities(this.mainArea.items[i].itemTitle) + "("
							+ PrintTemplateUtil.encodeEntities("大写") + ")]、";
				}
			}
			// Each section's trailing 、 is cut before the next section starts.
			if (helpStr.endsWith("、")) {
				helpStr = helpStr.substring(0, helpStr.length() - 1);
			}

			if (this.subAreas.length > 0) {
				helpStr +=
						"<br><br><b>"
								+ PrintTemplateUtil.encodeEntities((TableMetaHelper.getTableInfo(this.subAreas[0].tableName).displayName + "："))
								+ "</b><br>";

				for (int i = 0; i < this.subAreas[0].items.length; i++) {
					if (this.subAreas[0].items[i].isHidden.equalsIgnoreCase("1")) {
						continue;
					}
					// A sub item whose title a main item also has is prefixed with the sub table's
					// display name, the prefixed form that resolveSubAreaColumnRef accepts.
					if (this.mainArea.findItemByTitle(this.subAreas[0].items[i].itemTitle) != null) {
						helpStr += "[" + PrintTemplateUtil.encodeEntities(TableMetaHelper.getTableInfo(this.subAreas[0].tableName).displayName
								+ this.subAreas[0].items[i].itemTitle) + "]、";
						if (this.subAreas[0].items[i].dataType.equalsIgnoreCase("02")
								|| this.subAreas[0].items[i].dataType.equalsIgnoreCase("03")) {
							helpStr += "[" + PrintTemplateUtil.encodeEntities(TableMetaHelper.getTableInfo(this.subAreas[0].tableName).displayName
									+ this.subAreas[0].items[i].itemTitle) + "(" + PrintTemplateUtil.encodeEntities("大写")
									+ ")]、";
						}
						if (this.subAreas[0].items[i].sumFlag.equalsIgnoreCase("1")) {// 合计
							helpStr +=
									"[" + PrintTemplateUtil.encodeEntities(TableMetaHelper.getTableInfo(this.subAreas[0].tableName).displayName
											+ this.subAreas[0].items[i].itemTitle) + "(" + PrintTemplateUtil.encodeEntities("合计")
											+ ")]、";
							helpStr +=
									"[" + PrintTemplateUtil.encodeEntities(TableMetaHelper.getTableInfo(this.subAreas[0].tableName).displayName
											+ this.subAreas[0].items[i].itemTitle) + "(" + PrintTemplateUtil.encodeEntities(
											"大写合计") + ")]、";
						}
					} else {
						helpStr += "[" + PrintTemplateUtil.encodeEntities(this.subAreas[0].items[i].itemTitle) + "]、";
						if (this.subAreas[0].items[i].dataType.equalsIgnoreCase("02")
								|| this.subAreas[0].items[i].dataType.equalsIgnoreCase("03")) {
							helpStr += "[" + PrintTemplateUtil.encodeEntities(this.subAreas[0].items[i].itemTitle) + "("
									+ PrintTemplateUtil.encodeEntities("大写") + ")]、";
						}

						if (this.subAreas[0].items[i].sumFlag.equalsIgnoreCase("1")) {// 合计
							helpStr += "[" + PrintTemplateUtil.encodeEntities(this.subAreas[0].items[i].itemTitle) + "("
									+ PrintTemplateUtil.encodeEntities("合计") + ")]、";
							helpStr += "[" + PrintTemplateUtil.encodeEntities(this.subAreas[0].items[i].itemTitle) + "("
									+ PrintTemplateUtil.encodeEntities("大写合计") + ")]、";
						}
					}
				}
			}
			if (helpStr.endsWith("、")) {
				helpStr = helpStr.substring(0, helpStr.length() - 1);
			}
			String[] relateTables =
					OtherRelationRegistry.getRelatedTables(this.mainArea.tableName);
			if (relateTables != null) {
				TableDefine table = null;
				for (int i = 0; i < relateTables.length; i++) {
					table = TableMetaHelper.getTableInfo(relateTables[i]);
					helpStr += "<br><br><b>" + PrintTemplateUtil.encodeEntities(table.displayName + "：") + "</b><br>";
					ArrayList<TableDefine2> TableDefine2List = table.columns;
					for (int j = 0; j < TableDefine2List.size(); j++) {

						if (TableDefine2List.get(j).hidden.equalsIgnoreCase("1")) {
							continue;
						}
						helpStr += "[" + PrintTemplateUtil.encodeEntities(table.displayName) + "*"
								+ PrintTemplateUtil.encodeEntities((TableDefine2List.get(j).displayName)) + "]、";
						if (TableDefine2List.get(j).columnType.equalsIgnoreCase("2")
								|| TableDefine2List.get(j).columnType.equalsIgnoreCase("6")) {
							helpStr += "[" + PrintTemplateUtil.encodeEntities(table.displayName) + "*"
									+ PrintTemplateUtil.encodeEntities(TableDefine2List.get(j).displayName) + "("
									+ PrintTemplateUtil.encodeEntities("大写") + ")]、";
						}
					}

					if (helpStr.endsWith("、")) {
						helpStr = helpStr.substring(0, helpStr.length() - 1);
					}
				}
			}
			if (TextUtils.isBlank(helpStr)) {
				helpStr = PrintTemplateUtil.encodeEntities("暂无可引用的数据项!");
			} else {
				// Separators are encoded last, after the trims that test for the plain 、.
				helpStr = helpStr.replaceAll("、", PrintTemplateUtil.encodeEntities("、"));
			}
		} else {
			helpStr += "<b>" + TableMetaHelper.getTableInfo(this.mainArea.tableName).displayName + "：</b><br>";

			for (int i = 0; i < this.mainArea.items.length; i++) {
				if (this.mainArea.items[i].isHidden.equalsIgnoreCase("1")) {
					continue;
				}
				helpStr += "[" + this.mainArea.items[i].itemTitle + "]、";

				if (this.mainArea.items[i].dataType.equalsIgnoreCase("02")
						|| this.mainArea.items[i].dataType.equalsIgnoreCase("03")) {
					helpStr += "[" + this.mainArea.items[i].itemTitle + "(大写)]、";
				}
			}
			if (helpStr.endsWith("、")) {
				helpStr = helpStr.substring(0, helpStr.length() - 1);
			}
			if (this.subAreas.length > 0) {
				helpStr +=
						"<br><br><b>" + TableMetaHelper.getTableInfo(this.subAreas[0].tableName).displayName + "："
								+ "</b><br>";
				for (int i = 0; i < this.subAreas[0].items.length; i++) {
					if (this.subAreas[0].items[i].isHidden.equalsIgnoreCase("1")) {
						continue;
					}
					if (this.mainArea.findItemByTitle(this.subAreas[0].items[i].itemTitle) != null) {
						helpStr += "[" + TableMetaHelper.getTableInfo(this.subAreas[0].tableName).displayName
								+ this.subAreas[0].items[i].itemTitle + "]、";
						if (this.subAreas[0].items[i].dataType.equalsIgnoreCase("02")
								|| this.subAreas[0].items[i].dataType.equalsIgnoreCase("03")) {
							helpStr += "[" + TableMetaHelper.getTableInfo(this.subAreas[0].tableName).displayName
									+ this.subAreas[0].items[i].itemTitle + "(大写)]、";
						}
						if (this.subAreas[0].items[i].sumFlag.equalsIgnoreCase("1")) {// 合计
							helpStr += "[" + TableMetaHelper.getTableInfo(this.subAreas[0].tableName).displayName
									+ this.subAreas[0].items[i].itemTitle + "(合计)]、";
							helpStr += "[" + TableMetaHelper.getTableInfo(this.subAreas[0].tableName).displayName
									+ this.subAreas[0].items[i].itemTitle + "(大写合计)]、";
						}
					} else {
						helpStr += "[" + this.subAreas[0].items[i].itemTitle + "]、";
						if (this.subAreas[0].items[i].dataType.equalsIgnoreCase("02")
								|| this.subAreas[0].items[i].dataType.equalsIgnoreCase("03")) {
							helpStr += "[" + this.subAreas[0].items[i].itemTitle + "(大写)]、";
						}

						if (this.subAreas[0].items[i].sumFlag.equalsIgnoreCase("1")) {// 合计
							helpStr += "[" + this.subAreas[0].items[i].itemTitle + "(合计)]、";
							helpStr += "[" + this.subAreas[0].items[i].itemTitle + "(大写合计)]、";
						}
					}
				}
			}
			if (helpStr.endsWith("、")) {
				helpStr = helpStr.substring(0, helpStr.length() - 1);
			}
			String[] relateTables =
					OtherRelationRegistry.getRelatedTables(this.mainArea.tableName);
			if (relateTables != null) {
				TableDefine table = null;
				for (int i = 0; i < relateTables.length; i++) {
					table = TableMetaHelper.getTableInfo(relateTables[i]);
					helpStr += "<br><br><b>" + table.displayName + "：</b><br>";
					ArrayList<TableDefine2> TableDefine2List = table.columns;
					for (int j = 0; j < TableDefine2List.size(); j++) {

						if (TableDefine2List.get(j).hidden.equalsIgnoreCase("1")) {
							continue;
						}
						helpStr += "[" + table.displayName + "*" + TableDefine2List.get(j).displayName + "]、";
						if (TableDefine2List.get(j).columnType.equalsIgnoreCase("2")
								|| TableDefine2List.get(j).columnType.equalsIgnoreCase("6")) {

							helpStr += "[" + table.displayName + "*" + TableDefine2List.get(j).displayName + "(大写)]、";
						}
					}

					if (helpStr.endsWith("、")) {
						helpStr = helpStr.substring(0, helpStr.length() - 1);
					}
				}
			}
			if (TextUtils.isBlank(helpStr)) {
				helpStr = "暂无可引用的数据项!";
			}
		}

		return helpStr;
	}

	/**
	 * 转义拼入SQL字符串常量的值中的单引号
	 */
	private static String escapeSqlValue(String value) {
		// Doubles each single quote for a quoted SQL literal, "a'b" to "a''b"; null stays null.
		return value == null ? null : value.replace("'", "''");
	}

}
