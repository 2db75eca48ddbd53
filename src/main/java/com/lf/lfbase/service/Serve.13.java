package com.lf.lfbase.service;

import com.lf.lfbase.bill.BatchSqlBuilder;
import com.lf.lfbase.bill.BillGenerator;
import com.lf.lfbase.bill.CountSqlGenerator;
import com.lf.lfbase.bill.SpecialDbScripts;
import com.lf.lfbase.bill.SubTableBuilder;
import com.lf.lfbase.bill.TableCleaner;
import com.lf.lfbase.common.PopupHelper;
import com.lf.lfbase.common.PermissionChecker;
import com.lf.lfbase.common.ErrorMessages;
import com.lf.lfbase.common.ListDefineCache;
import com.lf.lfbase.common.MenuBuilder;
import com.lf.lfbase.common.ModulTypeRegistry;
import com.lf.lfbase.common.ModulRegistry;
import com.lf.lfbase.common.OptionSourceService;
import com.lf.lfbase.common.BillCopyConfig;
import com.lf.lfbase.common.BillCopyCache;
import com.lf.lfbase.common.CountCache;
import com.lf.lfbase.common.WordDefine;
import com.lf.lfbase.common.UwordDefineColumn;
import com.lf.lfbase.common.CacheHolder;
import com.lf.lfbase.common.ViewCacheManager;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.common.TableRelationRegistry;
import com.lf.lfbase.common.TableDefineCache;
import com.lf.lfbase.common.BillForm;
import com.lf.lfbase.common.QueryItem;
import com.lf.lfbase.common.FunctionAccessCache;
import com.lf.lfbase.common.CaseInsensitiveMap;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.ColumnNameConverter;
import com.lf.lfbase.util.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class Serve {
	public static String[] getMultiPopResult(HttpServletRequest request) {
		return PopupHelper.buildTreePopupHtml(request);
	}

	public static String getOptionScriptOuput(HttpServletRequest request) {
		return OptionSourceService.buildExportScript(request);
	}

	public static String popGetTitle(String xtPopId) {
		String sql = "select popup_title from xt_popups where id='"
				+ TextUtils.escapeSingleQuote(xtPopId) + "'";
		String[] result = QueryUtil.query(sql);
		return result.length > 0 ? result[0] : "";
	}

	public static String getXtMenuString(String sysid) {
		return new MenuBuilder(sysid).getMenuHtml();
	}

	public static String getXtMenuStringByPool(HttpServletRequest request) {
		return MenuBuilder.buildMenuHtml(request);
	}

	public static String getXtMenuString(HttpServletRequest request) {
		return new MenuBuilder(request).getMenuHtml();
	}

	public static String[] getPopResult(HttpServletRequest request) {
		return PopupHelper.buildPopupHtml(request);
	}

	public static String[] getBachPopResult(HttpServletRequest request) {
		return PopupHelper.buildBachPopupHtml(request);
	}

	public static void autoCreatBill(HttpServletRequest request) {
		String tableName = request.getParameter("tableName");
		boolean createUpdateTemplate = false;
		if (!TextUtils.isBlank(request.getParameter("create_update_template"))) {
			createUpdateTemplate = true;
		}
		boolean createCountTemplate = false;
		if (!TextUtils.isBlank(request.getParameter("create_count_template"))) {
			createCountTemplate = true;
		}
		String menuId = request.getParameter("menu_id");
		new BillGenerator().createBills(tableName, menuId, createUpdateTemplate,
				createCountTemplate, false);
		SpecialDbScripts.runScriptsForTable(tableName);
	}

	public static void autoReCreatMultiBill(String ids) {
		try {
			TableMetaHelper.clearCache();
			if (!TextUtils.isBlank(ids)) {
				// 执行查询得到需要重建的表名
				String[] tableNames = QueryUtil.query(ids);
				String failedTables = "";
				for (int i = 0; i < tableNames.length; i++) {
					if (!TextUtils.isBlank(tableNames[i])) {
						try {
							TableCleaner.cleanupTable(tableNames[i], true);
						} catch (Exception e) {
							failedTables = failedTables + tableNames[i] + ";<br> \r\n";
							if (Api.getDebugStatus()) {
								e.printStackTrace();
							}
						}
					}
				}
				if (!TextUtils.isBlank(failedTables)) {
					throw new Exception("以下为未创建成功的表：<br>\r\n"
							+ failedTables);
				}
			}
			reloadAll();
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	public static void autoReCreatMultiBill(String ids, boolean removeLockList) {
		try {
			TableMetaHelper.clearCache();
			boolean lockLoaded = removeLockList;
			if (!TextUtils.isBlank(ids)) {
				// 执行查询得到需要重建的表名
				String[] tableNames = QueryUtil.query(ids);
				String failedTables = "";
				for (int i = 0; i < tableNames.length; i++) {
					if (!TextUtils.isBlank(tableNames[i])) {
						try {
							TableCleaner.cleanupTable(tableNames[i], false);
						} catch (Exception e) {
							failedTables = failedTables + tableNames[i] + ";<br> \r\n";
							if (Api.getDebugStatus()) {
								e.printStackTrace();
							}
						}
					}
				}
				if (lockLoaded) {
					SpecialDbScripts.runAllScripts();
				}
				if (!TextUtils.isBlank(failedTables)) {
					throw new Exception("以下为未创建成功的表：<br>\r\n"
							+ failedTables);
				}
			}
			reloadAll();
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	public static void creatAllBatchShenPiAndJiZhang() {
		BatchSqlBuilder.createBatchModules();
		reloadAll();
	}
	/**
	 * 刷新型缓存区重新加载
	 * 
	 * @param request
	 */
	public static void reload(HttpServletRequest request) {
		if (!TextUtils.isBlank(request.getParameter("all"))) {
			reloadAll();
			return;
		}
		if (!TextUtils.isBlank(request.getParameter("Qx"))) {
			PermissionChecker.clearCaches();
		}
		if (!TextUtils.isBlank(request.getParameter("XtMenuTree"))) {
			MenuBuilder.reloadMenus();
		}
		if (!TextUtils.isBlank(request.getParameter("BillFactory"))) {
			FunctionAccessCache.clearCache();
		}
		if (!TextUtils.isBlank(request.getParameter("PopFactory"))) {
			PopupHelper.clearCache();
		}
		if (!TextUtils.isBlank(request.getParameter("XtBillCopyFactory"))) {
			BillCopyCache.clear();
		}

		if (!TextUtils.isBlank(request.getParameter("XtCountFactory"))) {
			CountCache.clear();
		}
		if (!TextUtils.isBlank(request.getParameter("XtListFactory"))) {
			ListDefineCache.clearCache();
		}
		if (!TextUtils.isBlank(request.getParameter("XtModuleFactory"))) {
			ModulRegistry.clearCaches();
		}
		if (!TextUtils.isBlank(request.getParameter("XtModulTypeFactory"))) {
			ModulTypeRegistry.clearCache();
		}
		if (!TextUtils.isBlank(request.getParameter("XtOptionFactory"))) {
			OptionSourceService.clearCache();
		}
		if (!TextUtils.isBlank(request.getParameter("XtTableFactory"))) {
			TableMetaHelper.clearCache();
		}
		if (!TextUtils.isBlank(request.getParameter("XtTableRelationFactory"))) {
			TableRelationRegistry.resetLoaded();
		}
		if (!TextUtils.isBlank(request.getParameter("XtTableUseLimitFactory"))) {
			TableDefineCache.clearCache();
		}
		if (!TextUtils.isBlank(request.getParameter("XtValueLimitFactory"))) {
			CacheHolder.clear();
		}

	}

	public static void reloadAll() {
		ViewCacheManager.refreshAllCaches();
	}

	/**
	 * 单表，自动生成统计模板
	 * 
	 * @param query
	 * @param first
	 * @param second
	 * @param limit
	 * @param view
	 * @param writer
	 * @param viewMode
	 * @param menu
	 * @throws IOException
	 */
	public static void creatCount(String query, String first, String second,
			String limit, String view, String writer, String viewMode,
			String menu) throws IOException {
		CountSqlGenerator.exportTemplate(query, first, second, limit, view,
				writer, viewMode, menu);
	}

	public static void autoCreatSubBill(HttpServletRequest request) {
		String childName = request.getParameter("subTableName");
		String parentName = request.getParameter("tableName");
		String foreignKey = request.getParameter("foreignKey");
		SubTableBuilder.addSubTable(childName, parentName, foreignKey);
		SpecialDbScripts.runScriptsForTable(childName);
		reloadAll();
	}

	/**
	 * 获取该单据下，可复制单据
	 * 
	 * @param request
	 * @return
	 */
	public static String[] getCopySheetForModify(HttpServletRequest request) {
		return BillCopyCache.prepareCopy(request);
	}

	public static String billCopyActionInsert(HttpServletRequest request) {
		String term = ModulRegistry.getModulTarget(request);
		BillCopyConfig cfg = BillCopyCache.findBillCopyByKey(term);
		if (cfg == null) {
			return "";
		}
		String bid = cfg.sourceId;
		BillForm bd = FunctionAccessCache.getPageForUser(bid, request);

		return QueryItem.submitBill(bd, request);
	}

	public static void userWordDefineClear(HttpServletRequest request) {
		WordDefine.deleteDefine(request);
	}
	public static String getErrorMessage(String errorinfo) {
		return ErrorMessages.errorMessage(errorinfo);
	}

	public static void buildUserWordDefine(HttpServletRequest request) {
		WordDefine.saveDefine(request);
	}

	public static void userWordDefineDelete(HttpServletRequest request) {
		String wordId = request.getParameter("id");
		WordDefine.deleteDefine(request);
		String sqlDel = "delete xt_uword_define where id = '" + wordId + "'";
		UpdateUtil.executeUpdate(sqlDel);
	}

	public static void autoReCreatBill(HttpServletRequest request) {
		TableMetaHelper.clearCache();
		HttpServletRequest request2 = request;
		String tableName = request2.getParameter("tableName");
		String saveOldFlag = request2.getParameter("save_old_template");
		if (TextUtils.isBlank(saveOldFlag)) {
			// 如果不保存原功能单据，首先删除原有的单据
			String sqlSubDel = "delete xt_bills_after_adjust where id in ('"
					+ tableName + "_addBill','" + tableName + "_detailBill','"
					+ tableName + "_printBill','" + tableName
					+ "_updateBill') ";
			UpdateUtil.executeUpdate(sqlSubDel);

		}
		TableCleaner.cleanupTable(tableName, true);
		reloadAll();

	}

	public static String getUserWordDefineSet(HttpServletRequest request) {
		try {
			String selectId = request.getParameter("id");
			if (TextUtils.isBlank(selectId)) {
				return "";
			}
			WordDefine wordDefine = WordDefine.findById(selectId);
			ArrayList<UwordDefineColumn> colList = new ArrayList<UwordDefineColumn>();
			if (!TextUtils.isBlank(wordDefine.tableName)) {
				colList = UwordDefineColumn.loadColumns(wordDefine.wordId);
				for (int i = 0; i < colList.size(); i++) {
					((UwordDefineColumn) colList.get(i)).selected = 1;
				}
			}
			String checkStr = "";
			CaseInsensitiveMap caseInsensMap = new CaseInsensitiveMap();
			for (int i = 0; i < colList.size(); i++) {
				UwordDefineColumn col = (UwordDefineColumn) colList.get(i);
				checkStr = col.displayName;
				caseInsensMap.put(checkStr, checkStr);
			}
			int loopNum = 0;
			String tmpStr = "";
			CaseInsensitiveMap caseTmpMap = new CaseInsensitiveMap();
			String tmpTemplate = wordDefine.wordTemplate;
			if (TextUtils.isBlank(tmpTemplate)) {
				throw new Exception(" WORD模板不允许为空,请修改业务定义！");
			}
			while (tmpTemplate.indexOf("[") > -1 && tmpTemplate.indexOf("]") > -1) {
				int r = tmpTemplate.indexOf("[");
				int c = tmpTemplate.indexOf("]");
				tmpStr = tmpTemplate.substring(r + 1, c);
				tmpStr = TextUtils.stripHtmlTags(tmpStr);
				// 定义名称
				if (TextUtils.isBlank(tmpStr)) {
					tmpTemplate = tmpTemplate.substring(c + 1);
					continue;
				}
				// 重复性检查
				if (!TextUtils.isBlank((String) caseTmpMap.get(tmpStr))) {
					throw new Exception("你定义的列名称[" + tmpStr + "]重复了！");

				} else {
					caseTmpMap.put(tmpStr, tmpStr);
				}
				// 重复性检查结束
				tmpTemplate = tmpTemplate.substring(c + 1);
				if (!UwordDefineColumn.clearSelectionByName(tmpStr,
						colList)) {
					UwordDefineColumn col = new UwordDefineColumn();
					int orderIndex = colList.size() + 1;
					col.id = TextUtils.newId();
					col.wordId = wordDefine.wordId;
					col.orderNum = String.valueOf(orderIndex * 10);
					ColumnNameConverter converter = new ColumnNameConverter();
					col.columnName = "wus_" + converter.convert(tmpStr).toLowerCase();
					if (col.columnName.length() > 10) {
						col.columnName = col.columnName.substring(0, 9);
					}
					col.displayName = tmpStr;
					colList.add(col);
				}

			}
			if (caseTmpMap.size() == 0) {
				throw new Exception(" 没有查找出你定义的业务列名称,请检查你列名称是否用西文\"[]\"进行的定义,例如\"姓名\"的定义方式为:[姓名]！");
			}
			UwordDefineColumn.markColumnsInUse(colList, wordDefine.tableName);
			UwordDefineColumn.saveColumns(colList);
			String strs = "\r\n";
			int cols = 10;
			String ret = "<table class=\"list_result_table\"  border=\"0\" >"
					+ strs;
			UwordDefineColumn col = null;
			String html = "";
			int i = 0;
			for (i = 0; i < colList.size(); i++) {
				// 每输出10行明细重复一次标题行
				if ((loopNum) % cols == 0) {
					ret += ("<tr class='list_result_title_tr'>" + strs);
					ret += ("          <td  align='center' nowrap  width='8%'> 列名称  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='8%'> 数据类型  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='8%'> 小数位数  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='8%'> 项目类型  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='8%'> 必录项  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='8%'> 唯一项  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='8%'> 合计项  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='8%'> 列名称  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='15%'> 选项内容（用西文的“,”分隔）   </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='9%'> 系统默认定义  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='9%'> 常量默认定义  </td> "
							+ strs);
					ret += ("          <td  align='center' nowrap  width='9%'> 长度  </td> "
							+ strs);
					ret += ("\t\t</tr>" + strs);

				}
				col = (UwordDefineColumn) colList.get(i);
				if (col.selected != 1) {
					loopNum++;
					// 明细行&列标记
					ret += ("\t\t\t<tr >" + strs);
					html = "\t\t\t\t<td  nowrap  class="
							+ "'list_result_td01'" + " >" + col.displayName + "&nbsp;"
							+ "</td>";
					ret += html + strs;
					// 列内容
					if (col.isCreate.equalsIgnoreCase("1")) {
						html = "\t\t\t\t<td  nowrap  class="
								+ "'list_result_td00'"
								+ " >"
								+ OptionSourceService.getOptionLabel("011",
										col.columeType) + "&nbsp;" + "</td>";
					} else {
						html = "\t\t\t\t<td  nowrap  class="
								+ "'list_result_td00'" + " >" + "<select name=\""
								+ "colume_type_" + col.id + "\">"
								+ OptionSourceService.buildOptionList("", "011",
										null, col.columeType, "0", "0", "0")
								+ "</select>" + "&nbsp;" + "</td>";
					}
					ret += html + strs;
					String decimalNum = "";
					if (col.columeType.equalsIgnoreCase("2")
							|| col.columeType.equalsIgnoreCase("6")) {
						decimalNum = col.decimalNum;
					}
					html = "\t\t\t\t<td  nowrap  class="
							+ "'list_result_td00'"
							+ " >"
							+ "<input onFocus=\"this.select()\"  name=\""
							+ ("decimal_num_" + col.id)
							+ "\""
							+ " value=\""
							+ decimalNum
							+ "\""
							+ " regName =\"小数位数\"" + "  reg = \"_int_\"" + "\""
							+ "  type=\"text\" size=8 >" + "&nbsp;" + "</td>";
					ret += html + strs;
					if (col.isCreate.equalsIgnoreCase("1")) {
						html = "\t\t\t\t<td  nowrap  class="
								+ "'list_result_td01'"
								+ " >"
								+ OptionSourceService.getOptionLabel("uwdxmlx",
										col.itemType) + "&nbsp;</td>";
					} else {
						html = "\t\t\t\t<td  nowrap  class="
								+ "'list_result_td01'" + " >" + "<select name=\""
								+ "colume_type_" + col.id + "\">"
								+ OptionSourceService.buildOptionList("", "uwdxmlx",
										null, col.itemType, "0", "0", "0") + "</select>"
								+ "&nbsp;</td>";
					}
					ret += html + strs;
					// 是否必录项
					String ck = "";
					if (col.isRequired.equalsIgnoreCase("1")) {
						ck = " checked ";
					} else {
						ck = " ";
					}
					html = "\t\t\t\t<td  nowrap  class="
							+ "'list_result_td00'"
							+ " >"
							+ "<input name=\""
							+ ("is_required_" + col.id)
							+ "\""
							+ " type=\"checkbox\" "
							+ "id=\"ccc\" value=\"1\" "
							+ ck
							+ " > "
							+ "&nbsp;"
							+ "</td>";
					ret += html + strs;
					// 是否唯一项
					ck = "";
					if (col.isUnique.equalsIgnoreCase("1")) {
						ck = " checked ";
					} else {
						ck = " ";
					}
					html = "\t\t\t\t<td  nowrap  class="
							+ "'list_result_td01'"
							+ " >"
							+ "<input name=\""
							+ ("is_unique_" + col.id)
							+ "\""
							+ " type=\"checkbox\" "
							+ "id=\"ccc\" value=\"1\" "
							+ ck
							+ " > "
							+ "&nbsp;"
							+ "</td>";

					ret += html + strs;
					// 是否合计项
					ck = "";
					if (col.isRequiredSum.equalsIgnoreCase("1")) {
						ck = " checked ";
					} else {
						ck = " ";
					}
					html = "\t\t\t\t<td  nowrap  class="
							+ "'list_result_td00'"
							+ " >"
							+ "<input name=\""
							+ ("is_required_sum_" + col.id)
							+ "\""
							+ " type=\"checkbox\" "
							+ "id=\"ccc\" value=\"1\" "
							+ ck
							+ " > "
							+ "&nbsp;"
							+ "</td>";

					ret += html + strs;
					// 中文列名称
					html = "\t\t\t\t<td  nowrap  class="
							+ "'list_result_td01'" + " >" + col.displayName + "&nbsp;"
							+ "</td>";
					ret += html + strs;
					// 选项内容
					if (col.isCreate.equalsIgnoreCase("1")) {
						html = col.optionValue;
					} else {
						html = " <input onFocus=\"this.select()\" name=\""
								+ ("option_value_" + col.id)
								+ "\""
								+ " "
								+ " type=\"text\" "
								+ " regName =\"选项内容\"  "
								+ " "
								+ " value=\"" + col.optionValue + "\" size=30 >";

					}
					html = "\t\t\t\t<td  nowrap  class=" + "'list_result_td00'"
							+ " >" + html + "&nbsp;" + "</td>";
					ret += html + strs;

					// 选项内容结束
					// 系统默认定义
					html = "\t\t\t\t<td  nowrap  class="
							+ "'list_result_td01'"
							+ " >"
							+ "<select name=\""
							+ ("xtdefaultdefine_" + col.id)
							+ "\">"
							+ OptionSourceService.buildOptionList("", "014", null,
									col.xtDefaultDefine, "0", "0", "0") + "</select>" + "&nbsp;"
							+ "</td>";
					ret += html + strs;

					html = "<td  class=" + "'list_result_td00'"
							+ "  align=left> "
							+ " <input onFocus=\"this.select()\" name=\""
							+ ("finaldefine_" + col.id) + "\"" + " "
							+ " type=\"text\" "
							+ " regName =\"常量默认定义\"  " + " " + " value=\""
							+ col.finalDefine + "\" size=10>" + "\t</td>  \t";
					ret += html + strs;

					html = "<td  class=" + "'list_result_td01'"
							+ "  align=left> "
							+ " <input onFocus=\"this.select()\" name=\""
							+ ("col_line_" + col.id) + "\"" + " " + " type=\"text\" "
							+ " regName =\"列的长度\"  " + " " + " value=\""
							+ col.numericFlag + "\" size=10>" + "\t</td>  \t";
					ret += html + strs;
				}
			}
			ret += ("</table>");

			return ret;
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

}
