/*
 * Builds the HTML of a list page from a list definition stored in the database. loadList must run
 * first: it reads the definition row, toolbar and row buttons, search, filter and sort items, and
 * columns into the public fields. init then reads the request to choose the outside filter, the
 * return chain, the sort, the saved filter scheme and the shown columns, and it applies column
 * permissions. renderList, buildSearchBar and buildButtons read that shared state (columns,
 * filterTemplate, sortOrder, isGroup, isReport, returnArgs) to emit markup. The nested
 * ListRetBackup stores return-chain rows, and FilterSchemeCache hands out filter templates by id.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.bill.BillPrinter;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.NumberFormatUtil;
import com.lf.lfbase.util.PageNavigator;
import com.lf.lfbase.util.TextUtils;

import lombok.SneakyThrows;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * 列表主类
 * 负责加载列表定义，并生成列表页面的查询条件、工具栏按钮和数据表格的 html。
 */
public final class ListPageBuilder
{
	/**
	 * Set by loadList from the id column of the definition row. It is the key for the schemes,
	 * saved column choices and button queries that follow.
	 */
	public String listId;
	public String listTitle;
	public String filterTitle;
	/**
	 * Comma list split and trimmed by loadList. Only the first entry is used as the main table:
	 * for the main record key, metadata, the return link and copy checks.
	 */
	public String[] tableNames;
	public String defaultFilter;
	public String otherProperty;
	/**
	 * Department permission column names. initColumnFlags builds groupColFlags index by index from
	 * this array, so the two arrays always have the same length.
	 */
	public String[] qxBmCols;
	/**
	 * Person permission column names, parallel to qxColFlags in the same way.
	 */
	public String[] qxRyCols;
	public String enabledControl;
	/**
	 * Parsed with parseIntSafe, so a blank or non-numeric definition value does not throw here.
	 */
	public int rowsPerPage;
	public int printRowsPerPage;
	public String[] selectedItems;										// 已经选中的列
	/**
	 * These display flags hold "1" to show a feature. loadList overwrites them from the definition
	 * row, and buildSearchBar and buildButtons test them with equalsIgnoreCase("1").
	 */
	public String displayFavorite = "1";
	public String displayAdvanceSelect = "1";
	public String displayItemSelect = "1";
	public String displayHot = "1";
	public String setupFilter = "1";
	public String displayGroup = "1";
	public String listItemOrder = "1";
	public ToolbarButton[] rowActions;							// 每行的操作按钮
	public ListFilterItem[] filterItems;						// 高级查询项
	public ListKeywordItem[] searchItems;						// 关键字查询项
	public ArrayList<ListItem> columns;												// 列表列定义
	public ToolbarButton[] headerActions;						// 工具栏按钮
	public String keyword;
	/**
	 * Raw list of ListOrderItem. getSortString reorders this list in place when a user sort is
	 * active, so it stays changed after the call.
	 */
	public ArrayList sortOrders;										// 排序项
	/**
	 * Key column joined with the key table in the warning probe that renderList runs for each row.
	 */
	public String keyColumnName = "";
	public boolean showHeaderButtons = true;				// 是否显示工具按钮
	public boolean sortable = true;
	/**
	 * Given to every header and row button as queryTable. When totals are computed it is the id of
	 * the xt_sql_bak row that receives the count SQL.
	 */
	public String sqlBackupId;
	/**
	 * Used only when the main table is xt_option_code: it is passed as the id to the add button,
	 * and its group prefix gives the parent code for the back link.
	 */
	public String optionCodeId;
	public String filterSql = "";								// 最近一次查询的过滤条件

	/**
	 * Built once at the end of init from selectedItems. buildSearchBar appends it after the
	 * advanced search panel.
	 */
	private String itemSelectHtml;								// html代码，选择显示列弹出层

	public String extraHtml;

	/**
	 * Backup id of the previous list in the return chain. When it is non-blank, buildButtons adds
	 * a back button and the hidden inputs and URLs carry it as listretid.
	 */
	private String returnListId;									// 列表返回id
	/**
	 * Backup id for this page, set in every branch of init's return-chain logic and given to
	 * buttons as listRetId.
	 */
	private String returnArgs;

	/**
	 * Set in init to a key that carries only the main table name.
	 */
	private MainRecordKey tableKey;

	/**
	 * Main record from the request. init may replace its mainCn and mainId with values restored
	 * from a return backup.
	 */
	private MainRecordKey mainRef;

	public String displayMode = "normal";						// batch -批量操作模式；copy -复制操作模式；normal -普通模式

	/**
	 * Comes from the init argument, then from the outfilterid parameter. When a dfilter parameter
	 * is saved instead, it is the id of that saved filter.
	 */
	private String outFilterId = "";							// 外部过滤器id
	/**
	 * Page address that buildListUrl uses as its base. It is required by init.
	 */
	private String listJsp = "";

	public String modulId = "";

	/**
	 * Opens the advanced search div when init sees that the filter template changed between two
	 * submits.
	 */
	private boolean advanceOpen = false;					// 高级页面是否展开

	/**
	 * Working template for the advanced search. init assigns it from FilterSchemeCache in every
	 * branch that has schemes, then binds it to this list.
	 */
	public FilterTemplate filterTemplate;
	public ListFilterScheme currentScheme;				// 当前方案
	/**
	 * "1" selects the grouped (summary) view and anything else the detail view. init sets "0" when
	 * the request omits is_group, and a chosen scheme can override it.
	 */
	public String isGroup;
	/**
	 * Short title built next to filterTitle, without its separators.
	 */
	public String titleText = "";                         // 标题精简
	public ArrayList schemes;									// 列表可用保存方案列表
	public ListOrderItem sortOrder;
	/**
	 * Dynamic date-range table for the main table, or null when DynamicTableCache has none. Its
	 * html goes into the search bar and its displayText into the titles.
	 */
	public DateRangeCondition listModule;
	/**
	 * "1" where the matching qxBmCols column has item type 031, 032 or 051, otherwise "0".
	 */
	public String[] groupColFlags;								// 部门权限列的类型标记
	public String[] qxColFlags;										// 人员权限列的类型标记

	/**
	 * Title of a system-default (report) scheme. It replaces listTitle in the header when it is
	 * non-blank.
	 */
	private String reportTitle = "";							// 报表标题
	/**
	 * Set when the chosen scheme has isSysDefault "1". Reports hide the action column and toolbar,
	 * merge equal cells and switch CSS classes to the report variants.
	 */
	private boolean isReport = false;							// 当前列表是否为报表

	public MainRecordKey getMainRef()
	{
		return mainRef;
	}

	/**
	 * Link to the filter collection editor that carries the same context as the list: template,
	 * outside filter, main record and return id. filterTemplate must already be set by init.
	 */
	public String buildFilterCollectionUrl()
	{
		String url = "" + "/emadmin/shared/filter_collection_edit.jsp?list_id=" + listId + "&listjsp=" + listJsp + "&modul_id=" + modulId;
		url = url + "&filtertemplateid=" + filterTemplate.templateId;
		if (!TextUtils.isBlank(outFilterId))
		{
			url = url + "&outfilterid=" + outFilterId;
		}
		// The main record pair is sent only when a main table name exists, so top-level lists get
		// no _mainCN/_mainID.
		if (mainRef != null && !TextUtils.isBlank(mainRef.mainCn))
		{
			url = url + "&_mainCN=" + mainRef.mainCn;
			url = url + "&_mainID=" + mainRef.mainId;
		}
		if (!TextUtils.isBlank(returnListId))
		{
			url = url + "&listretid=" + returnListId;
		}
		return url;
	}

	/**
	 * Same parameters as buildFilterCollectionUrl but rooted at listJsp. buildSearchBar adds
	 * schemeid to this link for the hot scheme links.
	 */
	public String buildListUrl()
	{
		String url = "" + listJsp + "?modul_id=" + modulId;
		url = url + "&filtertemplateid=" + filterTemplate.templateId;
		if (!TextUtils.isBlank(outFilterId))
		{
			url = url + "&outfilterid=" + outFilterId;
		}
		if (mainRef != null && !TextUtils.isBlank(mainRef.mainCn))
		{
			url = url + "&_mainCN=" + mainRef.mainCn;
			url = url + "&_mainID=" + mainRef.mainId;
		}
		if (!TextUtils.isBlank(returnListId))
		{
			url = url + "&listretid=" + returnListId;
		}
		return url;
	}

	/**
	 * Hidden fields that page scripts fill before a submit (collection title, share and hot flags,
	 * report title, category, clicked sort column) and the context fields that init reads back on
	 * the next request.
	 */
	public String buildHiddenInputs()
	{
		StringBuilder sb = new StringBuilder();
		String retCrlf = "\r\n";
		sb.append("<input name=\"new_filtertemplateid\" value=\"\" type=\"hidden\">").append(retCrlf);
		sb.append(
				"<input name=\"collection_title\" value=\"\" type=\"hidden\">")
				.append(retCrlf);
		sb.append(
				"<input name=\"is_share\" value=\"\" type=\"hidden\">")
				.append(retCrlf);
		sb.append(
				"<input name=\"is_hot\" value=\"\" type=\"hidden\">")
				.append(retCrlf);
		sb.append(
				"<input name=\"report_title\" value=\"\" type=\"hidden\">")
				.append(retCrlf);
		sb.append(
				"<input name=\"category\" value=\"\" type=\"hidden\">")
				.append(retCrlf);
		sb.append(
				"<input name=\"userSelectOrder\" value=\"\" type=\"hidden\">")
				.append(retCrlf);
		// is_reopen is always 1 in the form, so init takes its re-edit branch on every submit of
		// this page. A first visit from a plain link has no is_reopen.
		sb.append(
				"<input name=\"is_reopen\" value=\"1\" type=\"hidden\">")
				.append(retCrlf);
		sb.append(
				"<input name=\"isstandardlist\" value=\"no\" type=\"hidden\">")
				.append(retCrlf);
		sb.append(
				"<input name=\"schemeid\"  type=\"hidden\">")
				.append(retCrlf);
		sb.append(
				"<input name=\"modul_id\" value=\"" + modulId + "\" type=\"hidden\">")
				.append(retCrlf);

		// filtertemplateid and old_filtertemplateid start equal. If a script changes only the
		// first one, init notices the difference and opens the advanced panel.
		sb.append("<input name=\"filtertemplateid\" value=\"" + filterTemplate.templateId + "\" type=\"hidden\">").append(retCrlf);
		sb.append(
				"<input name=\"old_filtertemplateid\" value=\"" + filterTemplate.templateId + "\" type=\"hidden\">")
				.append(retCrlf);

		if (!TextUtils.isBlank(outFilterId))
		{
			sb.append("<input name=\"outfilterid\" value=\"" + outFilterId + "\" type=\"hidden\">").append(retCrlf);
		}

		if (!TextUtils.isBlank(returnListId))
		{
			sb.append("<input name=\"listretid\" value=\"" + returnListId + "\" type=\"hidden\">").append(retCrlf);
		}

		// Same rule as in the URL builders: the main record fields are written only when a main
		// table name exists.
		if (mainRef != null && !TextUtils.isBlank(mainRef.mainCn))
		{
			sb.append("<input name=\"_mainCN\" value=\"" + mainRef.mainCn + "\" type=hidden readonly>\r\n");
			sb.append("<input name=\"_mainID\" value=\"" + mainRef.mainId + "\" type=hidden readonly>\r\n");
		}
		return sb.toString();
	}

	/**
	 * 初始化列表
	 */
	@SneakyThrows
	public void init(String displayMode, String outFilterId, String listJsp,
									 String modulId, HttpServletRequest request)
	{
		if ("crmfa".equals("kcs"))
		{
			//产品编码校验
			if (!PreferenceUtil.getPreferenceValue("productCode").equals("kcs"))
			{
				return;
			}
		}

		// init depends on loadList having filled tableNames, listId and columns. A blank
		// displayMode or outFilterId argument keeps the field's current value.
		if (!TextUtils.isBlank(displayMode))
		{
			this.displayMode = displayMode;
		}
		if (!TextUtils.isBlank(outFilterId))
		{
			this.outFilterId = outFilterId;
		}
		// modulId and listJsp are required. @SneakyThrows lets these checked Exceptions leave a
		// method that declares none.
		if (TextUtils.isBlank(modulId))
		{
			throw new Exception("入口modul_id不允许空");
		}
		this.modulId = modulId;
		if (TextUtils.isBlank(listJsp))
		{
			throw new Exception("入口jsp不允许空");
		}
		this.listJsp = listJsp;

		// The outfilterid request parameter is used only when no outside filter id came in as an
		// argument.
		if (TextUtils.isBlank(this.outFilterId))
		{
			this.outFilterId = request.getParameter("outfilterid");
		}

		// A stored outside filter replaces defaultFilter and appends ":" plus its title. For
		// example, filterTitle "" with filter title "Open" becomes ":Open".
		if (!TextUtils.isBlank(this.outFilterId))
		{
			ListOutFilter filter = new ListOutFilter(this.outFilterId);
			if (!TextUtils.isBlank(filter.filterValue))
			{
				defaultFilter = filter.filterValue;
			}
			if (!TextUtils.isBlank(filter.filterTitle))
			{
				filterTitle = filterTitle + ":" + filter.filterTitle;
			}
		}
		else
		{
			// Without an outside filter id, an ad-hoc dfilter from the request is saved first. The
			// generated id then lets later URLs and hidden inputs carry outfilterid instead of the
			// raw filter text.
			String dfilter = request.getParameter("dfilter");
			String dfilterTitle = request.getParameter("dfilter_title");
			if (TextUtils.isBlank(dfilterTitle))
			{
				dfilterTitle = "";
			}
			if (!TextUtils.isBlank(dfilter))
			{
				ListOutFilter filter = new ListOutFilter(dfilter, dfilterTitle);
				this.outFilterId = filter.saveFilter();
				defaultFilter = filter.filterValue;
				if (!TextUtils.isBlank(filter.filterTitle))
				{
					filterTitle = filterTitle + ":" + filter.filterTitle;
				}
			}
		}

		// A missing is_group gives "0", so the equals("1") and equals("0") tests later never see
		// null.
		this.isGroup = request.getParameter("is_group");
		if (this.isGroup == null)
		{
			this.isGroup = "0";
		}

		LoginUser userInfo = LoginUser.currentUser(request);
		// User variables are replaced after the outside filter is chosen, so they resolve in an
		// outside filter's value too.
		this.defaultFilter = FilterItem2.replaceUserVars(this.defaultFilter, userInfo);

		String usetModulId = this.modulId;
		String listReturnId = request.getParameter("listretid");

		// The main record key is read for the main table before the return chain logic, which may
		// overwrite it.
		this.mainRef = MainRecordKey.fromRequest(request, tableNames[0]);

		this.listModule = DynamicTableCache.getTable(tableNames[0]);
		if (this.listModule != null)
		{
			listModule.bindRequest(request);
			// Print and export modules, whose id ends in listPrintModul or listExportExcelModul,
			// keep their titles free of the date-range text.
			if ((!this.modulId.endsWith("listPrintModul")) && (!this.modulId.endsWith("listExportExcelModul")))
			{
				filterTitle = filterTitle + "" + this.listModule.displayText;
				titleText = titleText + "" + listModule.displayText;
			}
		}

		// Return chain with three cases. With no listretid, a new backup with an empty last id is
		// saved, and returnListId becomes "" so no back button appears. Other cases follow below.
		if (TextUtils.isBlank(listReturnId))
		{
			listReturnId = "";
			ListRetBackup retBak = new ListRetBackup();
			retBak.modulId = usetModulId;
			retBak.mainCn = this.mainRef.mainCn;
			retBak.mainId = this.mainRef.mainId;
			retBak.lastListretId = listReturnId;
			this.returnListId = listReturnId;
			this.returnArgs = retBak.save();
		}
		else
		{
			// If listretid names a backup of another module, say backup b1 of module mA while this
			// is mB, then returnListId=b1 and a new backup {mB, last=b1} is saved as returnArgs.
			// If the module matches, the backup is reused and its previous link and main record
			// are restored.
			ListRetBackup retBak = ListRetBackup.loadBackup(listReturnId);
			if (!retBak.modulId.equalsIgnoreCase(usetModulId))
			{
				this.returnListId = listReturnId;

				ListRetBackup nextBak = new ListRetBackup();
				nextBak.modulId = usetModulId;
				nextBak.mainCn = this.mainRef.mainCn;
				nextBak.mainId = this.mainRef.mainId;
				nextBak.lastListretId = listReturnId;
				this.returnArgs = nextBak.save();
			}
			else
			{
				this.returnArgs = listReturnId;

				this.returnListId = retBak.lastListretId;
				this.mainRef.mainCn = retBak.mainCn;
				this.mainRef.mainId = retBak.mainId;
			}
		}

		// The key is rebuilt on each init and holds only the main table name.
		this.tableKey = new MainRecordKey();
		this.tableKey.mainCn = this.tableNames[0];
		// 载入设置信息
		String isreedit = request.getParameter("is_reopen");
		// Passing clear_user_order with any value sets the third ListOrderItem argument to true,
		// and its absence sets false.
		if (request.getParameter("clear_user_order") == null)
		{
			this.sortOrder = new ListOrderItem(this, userInfo.userId, false);
		}
		else
		{
			this.sortOrder = new ListOrderItem(this, userInfo.userId, true);
		}
		// When the user has no schemes, BillPrinter.buildListScript is run for the main table and
		// the list, and the schemes are loaded again. If they are still empty, the whole block
		// below is skipped and filterTemplate is not assigned here.
		this.schemes = ListFilterScheme.loadSchemes(userInfo.userId, this.listId);
		if (this.schemes.size() == 0)
		{
			BillPrinter.buildListScript(this.tableNames[0], this.listId);
			this.schemes = ListFilterScheme.loadSchemes(userInfo.userId, this.listId);
		}

		if (this.schemes.size() > 0)
		{
			// A blank is_reopen means the page was opened by a link, not by resubmitting its own
			// form, so the scheme comes from schemeid or the user's last saved scheme.
			if (TextUtils.isBlank(isreedit))
			{
				String schemeId = request.getParameter("schemeid");
				if (!TextUtils.isBlank(schemeId))
				{
					// An unknown schemeid falls back to the default template, whose id is listId
					// plus "_d". A known one supplies its template, default values and title.
					ListFilterScheme scheme = ListFilterScheme.findInList(this.schemes, schemeId);
					if (scheme == null)
					{
						String templateId = this.listId + "_d";
						this.filterTemplate = FilterSchemeCache.getScheme(templateId);
					}
					else
					{
						String templateId = scheme.templateId;
						this.currentScheme = scheme;
						this.filterTemplate = FilterSchemeCache.getScheme(templateId);
						// A scheme with isSysDefault "1" turns the list into a report. Its
						// reportTitle then goes into reportTitle instead of adding " ——title" to
						// filterTitle.
						if (scheme.isSysDefault.equalsIgnoreCase("1"))
						{
							this.isReport = true;
						}
						if (!TextUtils.isBlank(scheme.title))
						{
							if (this.isReport)
							{
								reportTitle = reportTitle + " " + scheme.reportTitle + "";
							}
							else
							{
								filterTitle = filterTitle + " ——" + scheme.title + "";
							}
							titleText = titleText + scheme.title;
						}
						// Scheme values are applied before bindDefinitions, the same order as in
						// the branch for the user's last scheme below.
						this.filterTemplate.applyFilterValues(scheme.defaultValue);
					}
					this.filterTemplate.bindDefinitions(this);
				}
				else
				{
					// With no schemeid, the user's last scheme (saved at the end of every init)
					// restores its template with empty values applied. With none saved, the
					// default template listId_d is used.
					ListUserScheme scheme = new ListUserScheme(this.listId, userInfo.userId, this.modulId);
					if (!TextUtils.isBlank(scheme.templateId))
					{
						this.filterTemplate = FilterSchemeCache.getScheme(scheme.templateId);
						this.filterTemplate.applyFilterValues("");
						this.filterTemplate.bindDefinitions(this);
						String tmpTitle = this.filterTemplate.getDisplayTitle(userInfo.userId);
						if (!TextUtils.isBlank(tmpTitle))
						{
							filterTitle = filterTitle + "" + tmpTitle + "";
							titleText = titleText + tmpTitle;
						}
					}
					else
					{
						String templateId = this.listId + "_d";
						this.filterTemplate = FilterSchemeCache.getScheme(templateId);
						this.filterTemplate.bindDefinitions(this);
					}
				}

				//载入默认的显示列
				String getUserItemselect = "select select_col_names from xt_list_user_select_item  where list_id = '" + this.listId + "' and yh_id ='" + userInfo.userId + "' ";
				// QueryUtil.query returns the columns of all rows as one flat array. Exactly one
				// value means this user saved one comma list of column ids.
				String[] userSelectItem = QueryUtil.query(getUserItemselect);
				String[] tmpitem = new String[0];
				//查询是否保存过用户设置信息
				if (userSelectItem != null && userSelectItem.length == 1)
				{
					tmpitem = TextUtils.splitTrimmed(userSelectItem[0], ",");
				}
				//如果是默认方案
				if (this.currentScheme != null && !TextUtils.isBlank(currentScheme.defaultSelectItems))
				{
					// Order of precedence for shown columns: the scheme's defaultSelectItems
					// (which also sets isGroup), then the user's saved choice. Otherwise the
					// definition's default_items from loadList stay.
					this.selectedItems = !TextUtils.isBlank(this.currentScheme.defaultSelectItems) ?
							TextUtils.splitTrimmed(this.currentScheme.defaultSelectItems, ",") : new String[0];
					this.isGroup = currentScheme.isDynamicGroup;
				}
				else if (tmpitem.length > 0)
				{
					this.selectedItems = tmpitem;
				}
			}
			else
			{
				// Re-edit branch: the template comes from the submitted filtertemplateid, or
				// listId_d when it is blank. A changed template id opens the advanced panel so the
				// new fields are visible.
				String filterTemplateId = request.getParameter("filtertemplateid");
				String oldFilterTemplateParam = request.getParameter("old_filtertemplateid");
				if (!TextUtils.isBlank(filterTemplateId) &&
						!TextUtils.isBlank(oldFilterTemplateParam) &&
						!oldFilterTemplateParam.equalsIgnoreCase(filterTemplateId))
				{
					this.advanceOpen = true;
				}
				if (TextUtils.isBlank(filterTemplateId))
				{
					filterTemplateId = this.listId + "_d";
				}
				this.filterTemplate = FilterSchemeCache.getScheme(filterTemplateId);
				this.filterTemplate.bindDefinitions(this);
				// readRequest runs after bindDefinitions, so the submitted filter values are read
				// against the bound definitions.
				this.filterTemplate.readRequest(request);

				// userSelectOrder carries the column clicked in a header link. toggleOrder changes
				// the current sort for that column.
				String firstItem = request.getParameter("userSelectOrder");

				this.sortOrder.toggleOrder(firstItem, userInfo.userId, this);

				String[] selectedItems = null;
				// When is_reportedit is "1", selectitem is ignored: selectedItems stays null,
				// nothing is saved and the earlier column choice remains.
				String isreportedit = request.getParameter("is_reportedit");
				if (isreportedit == null || !isreportedit.equalsIgnoreCase("1"))
				{
					selectedItems = request.getParameterValues("selectitem");
					ListItem.saveSelected(this.listId, selectedItems, userInfo.userId);
				}

				// Joins the chosen column ids for a possible scheme save. For example {"a","b"}
				// becomes ",a,b" and then "a,b" after the leading comma is cut.
				String defaultsitems = "";
				if (selectedItems != null && selectedItems.length > 0)
				{
					this.selectedItems = selectedItems;
					for (int i = 0; i < selectedItems.length; i++)
					{
						defaultsitems = defaultsitems + "," + selectedItems[i];
					}
					defaultsitems = defaultsitems.substring(1);
				}

				String collectionTitle = request.getParameter("collection_title");

				String report_title = request.getParameter("report_title");
				if (TextUtils.isBlank(report_title))
				{
					report_title = "";
				}

				String category = request.getParameter("category");
				if (TextUtils.isBlank(category))
				{
					category = "";
				}

				// A non-blank collection_title means the user asked to save the current filter as
				// a new scheme. The share flag defaults to "0".
				if (!TextUtils.isBlank(collectionTitle))
				{
					String shared = request.getParameter("is_share");
					if (TextUtils.isBlank(shared))
					{
						shared = "0";
					}

					String is_hot = request.getParameter("is_hot");
					if (!TextUtils.isBlank(is_hot) && is_hot.equalsIgnoreCase("1"))
					{
						is_hot = "0";
					}
					else
					{
						is_hot = "1";
					}
					String defaultorderitem = "";
					// A default order is stored only in detail mode, as "table.col type", for
					// example "orders.lrrq desc".
					if (!TextUtils.isBlank(this.sortOrder.colName) && !this.isGroup.equals("1"))
					{
						defaultorderitem = sortOrder.tableName + "." + this.sortOrder.colName + " " + this.sortOrder.orderType;
					}

					ListFilterScheme scheme = new ListFilterScheme("", this.filterTemplate.templateId, collectionTitle, is_hot, "100", "0", "3",
							userInfo.userId, defaultsitems, "", defaultorderitem,
							this.isGroup, report_title, category);
					// The saved scheme takes the template's current values, so opening it later
					// through schemeid reapplies them.
					scheme.defaultValue = this.filterTemplate.getDefaultValue();
					scheme.save(this.listId, shared);

					// 收藏后重新载入方案，页面中才有刚收藏的方案
					this.schemes = ListFilterScheme.loadSchemes(userInfo.userId, this.listId);

					if (this.isReport)
					{
						reportTitle = report_title;
					}
					else
					{
						filterTitle = filterTitle + " ——" + collectionTitle + "";
					}
					titleText = titleText + collectionTitle;
				}
				else
				{
					// When nothing is being saved, the template's own display title for this user
					// is appended to the titles.
					collectionTitle = this.filterTemplate.getDisplayTitle(userInfo.userId);
					if (!TextUtils.isBlank(collectionTitle))
					{
						filterTitle = filterTitle + " ——" + collectionTitle + "";
						titleText = titleText + collectionTitle;
					}
				}
			}
		}

		// The keyword is always a non-null string after this, "" when it is absent.
		String keyword = request.getParameter("keyword");

		if (!TextUtils.isBlank(keyword))
		{
			this.keyword = keyword;
		}
		else
		{
			this.keyword = "";
		}

		// Without a schemeid, the current template and its values are saved as the user's scheme,
		// which a later first visit restores. With a schemeid, only the report flag is set from
		// that scheme.
		String schemeid = request.getParameter("schemeid");
		if (TextUtils.isBlank(schemeid))
		{
			String define = this.filterTemplate.getDefaultValue();
			ListUserScheme listUserScheme = new ListUserScheme(this.listId, userInfo.userId, this.filterTemplate.templateId, define, this.modulId);
			listUserScheme.saveScheme();
		}
		else
		{
			ListFilterScheme scheme = ListFilterScheme.findById(schemeid);
			if (scheme != null && scheme.isSysDefault.equalsIgnoreCase("1"))
			{
				isReport = true;
			}
		}
		// Uses the selectedItems field as set above, because the local array of the same name
		// exists only inside the re-edit branch.
		this.itemSelectHtml = buildItemSelect(selectedItems);

		// Permissions run before removeDisabled, because applyPermissions marks filter items
		// disabled and removeDisabled then drops them from the template.
		applyPermissions(request);

		this.filterTemplate.removeDisabled();
		return;
	}

	/**
	 * 生成导出列表定义的 sql 脚本
	 */
	public String buildExportSql()
	{
		// Produces a script that deletes and reinserts the list row, each filter item and each
		// column, one statement per CRLF line. That is 2 + 2×filterItems + 2×columns lines. Only
		// titles, filters and otherProperty have single quotes escaped.
		String result = "";
		String retCrlf = "\r\n";
		String sql = "";
		sql = "delete xt_list where id = '" + listId + "'";
		result = result + sql + retCrlf;
		sql = "insert into xt_list (id                       ,list_title               ,table_names              ,default_filter           ,other_property           ,qx_bm_cols               ,qx_ry_cols               ,enabled_control          ,default_items\t     ,ifdisplayadvanceselect,ifdisplay_favorite,ifdisplay_item_select,ifdisplay_hot,ifsetup_filter,ifdisplay_group,iflist_item_order   )values('"
				+ listId + "' ," +
				"'" + listTitle + "' ," +
				"'" + TextUtils.joinWithSeparator(tableNames, ",") + "' ," +
				"'" + TextUtils.escapeSingleQuote(defaultFilter) + "' ," +
				"'" + TextUtils.escapeSingleQuote(otherProperty) + "' ," +
				"'" + TextUtils.joinWithSeparator(qxBmCols, ",") + "' ," +
				"'" + TextUtils.joinWithSeparator(qxRyCols, ",") + "' ," +
				"'" + enabledControl + "' ," +
				"'" + TextUtils.joinWithSeparator(selectedItems, ",") + "' ," +
				"'" + displayAdvanceSelect + "'," +
				"'" + displayFavorite + "'," +
				"'" + displayItemSelect + "'," +
				"'" + displayHot + "'," +
				"'" + setupFilter + "'," +
				"'" + displayGroup + "'," +
				"'" + listItemOrder + "'" +
				")";
		result = result + sql + retCrlf;

		//列表高级查询项
		for (int i = 0; filterItems != null && i < filterItems.length; i++)
		{
			// The filterItems != null test in the loop condition means a list without filter items
			// adds no statements.
			ListFilterItem fi = filterItems[i];
			sql = "delete xt_list_filter_item where id = '" + fi.id + "'";
			result = result + sql + retCrlf;
			sql = "insert into xt_list_filter_item (id                         ,list_id                    , row_index                 ,item_name                  ,table_name                 ,table_col_name             ,item_title                 ,item_date_format           ,item_option_id             ,item_popup_id              ,item_popup_item_name       ,item_popup_value_index    , default_filter     )values('"
					+ fi.id + "'," +
					"'" + fi.listId + "'," +
					"'" + Integer.toString(fi.rowIndex) + "'," +
					"'" + fi.itemName + "'," +
					"'" + fi.tableName + "'," +
					"'" + fi.colName + "'," +
					"'" + TextUtils.escapeSingleQuote(fi.label) + "'," +
					"'" + fi.itemDateFormat + "'," +
					"'" + fi.optionId + "'," +
					"'" + fi.popId + "'," +
					"'" + fi.itemPopupItemName + "'," +
					"'" + fi.itemPopupValueIndex + "'," +
					"'" + TextUtils.escapeSingleQuote(fi.defaultFilter) + "'" +
					")";
			result = result + sql + retCrlf;
		}

		//列表列定义
		for (int i = 0; columns != null && i < columns.size(); i++)
		{
			// The column's sortOrder value is written into row_index.
			ListItem li = (ListItem) columns.get(i);
			sql = "delete xt_list_item where id = '" + li.id + "'";
			result = result + sql + retCrlf;
			sql = "insert into xt_list_item (id               ,list_id          ,row_index        ,item_type        ,table_name       ,table_col_name   ,item_title       ,function_name    ,is_primary_key   ,is_hidden        ,is_nowrap        ,item_width       ,other_property   ,item_data_type   ,item_option_id   ,is_required_sum  ,decimal_num  ,list_value_template  )values('"
					+ li.id + "'," +
					"'" + li.listId + "'," +
					"'" + li.sortOrder + "'," +
					"'" + li.itemType + "'," +
					"'" + li.tableName + "'," +
					"'" + li.tableColName + "'," +
					"'" + TextUtils.escapeSingleQuote(li.itemTitle) + "'," +
					"'" + li.functionName + "'," +
					"'" + li.isPrimaryKey + "'," +
					"'" + li.isHidden + "'," +
					"'" + li.isNowrap + "'," +
					"'" + li.itemWidth + "'," +
					"'" + li.otherProperty + "'," +
					"'" + li.dataType + "'," +
					"'" + li.optionId + "'," +
					"'" + li.isRequiredSum + "'," +
					"'" + li.decimalNum + "'," +
					"'" + li.listValueTemplate + "'" +
					")";
			result = result + sql + retCrlf;
		}
		return result;
	}

	/**
	 * Loads one list definition into the fields and throws when the id is unknown. It then loads
	 * the header and row buttons, keyword, filter and sort items and columns, and derives the
	 * permission column flags.
	 */
	@SneakyThrows
	public void loadList(String listId)
	{
		String sql = "";
		// The query returns one flat array. For a single row, result[0] to result[17] follow the
		// select list order.
		String[] result = QueryUtil.query("select id,list_title " +
				",table_names,default_filter,other_property " +
				",qx_bm_cols,qx_ry_cols " +
				",enabled_control,displayrowsPerPage" +
				",printrowsPerPage " +
				",default_items," +
				"ifdisplayadvanceselect,ifdisplay_favorite," +
				"ifdisplay_item_select,ifdisplay_hot," +
				"ifsetup_filter,ifdisplay_group," +
				"iflist_item_order" +
				" from xt_list where id='" + listId + "' ");
		if (result != null && result.length > 0)
		{
			this.listId = result[0];
		}
		else
		{
			throw new Exception("没有找到此列表的描述：" + listId);
		}

		listTitle = result[1];
		filterTitle = "";
		// Comma lists become trimmed arrays. selectedItems here is the definition's default column
		// choice, which init may replace.
		tableNames = TextUtils.splitTrimmed(result[2], ",");
		defaultFilter	= result[3];
		otherProperty = result[4];
		qxBmCols = TextUtils.splitTrimmed(result[5], ",");
		qxRyCols = TextUtils.splitTrimmed(result[6], ",");
		enabledControl = result[7];
		rowsPerPage = TextUtils.parseIntSafe(result[8]);
		printRowsPerPage = TextUtils.parseIntSafe(result[9]);
		selectedItems = TextUtils.splitTrimmed(result[10], ",");

		// Only the advanced-search flag keeps its default "1" when blank. The other flags are
		// trimmed without a null check.
		if (!TextUtils.isBlank(result[11]))
		{
			this.displayAdvanceSelect = result[11].trim();
		}
		this.displayFavorite = result[12].trim();
		this.displayItemSelect = result[13].trim();
		this.displayHot = result[14].trim();
		this.setupFilter = result[15].trim();
		this.displayGroup = result[16].trim();
		this.listItemOrder = result[17].trim();

		if ("advance".equalsIgnoreCase("simple"))
		{
			this.setupFilter = "0";
		}

		// Without advanced module permission the favorite button is hidden whatever the definition
		// says.
		if (!ModulePermission.isAdvanced())
		{
			this.displayFavorite = "0";
		}

		// 工具栏按钮定义
		sql = "select a.id,a.bill_id,a.type,a.modul_id,a.modul_display_name,a.is_pop_up,a.link_type,a.link_place,b.script_function,b.link_addr,b.display_bill_id, b.display_bill_type,c.name,c.link_small_icon,b.filter,b.pk_index, c.link_big_icon, b.modul_type,id_table_col_name,modulid_table_col_name,a.is_control,a.target_table,a.out_filter,a.target_table_col,a.control_message" +
				" from xt_bill_modul_define a,xt_modul b,xt_modul_type c" +
				" where a.modul_id = b.id and b.modul_type *= c.id" +
				" and a.bill_id='" + listId + "' and a.type='1' and link_place='1'" +
				" order by a.row_index,b.modul_type  ";
		// The *= in the where clause is the legacy outer-join form, so a button whose module has
		// no type row is still returned. link_place '1' selects toolbar buttons and '0' row
		// buttons.
		result = QueryUtil.query(sql);
		// Every button takes 25 consecutive values in select order. For example 75 values make 3
		// buttons, and button i reads result[i*25] to result[i*25+24].
		if (result.length > 0)
		{
			// The same temparr is refilled and handed to load for each button.
			String[] temparr = new String[25];
			this.headerActions = new ToolbarButton[result.length / 25];
			for (int i = 0; i < result.length / 25; i++)
			{
				for (int j = 0; j < 25; j++)
				{
					temparr[j] = result[i * 25 + j];
				}
				this.headerActions[i] = new ToolbarButton();
				this.headerActions[i].load(temparr);
			}
		}

		// 行操作按钮定义
		sql = "select a.id,a.bill_id,a.type,a.modul_id,a.modul_display_name,a.is_pop_up,a.link_type,a.link_place,b.script_function,b.link_addr,b.display_bill_id, b.display_bill_type,c.name,c.link_small_icon,b.filter,b.pk_index,c.link_big_icon ,b.modul_type,id_table_col_name,modulid_table_col_name,a.is_control,a.target_table,a.out_filter,a.target_table_col,a.control_message" +
				" from xt_bill_modul_define a,xt_modul b,xt_modul_type c" +
				" where a.modul_id = b.id and b.modul_type *= c.id" +
				" and a.bill_id='" + listId + "' and a.type='1' and link_place='0' " +
				" order by a.row_index, b.modul_type  ";
		// Row buttons use the same 25-value layout. With no rows, rowActions stays null and
		// buildRowActions returns "".
		result = QueryUtil.query(sql);
		if (result.length > 0)
		{
			String[] row = new String[25];
			this.rowActions = new ToolbarButton[result.length / 25];
			for (int i = 0; i < result.length / 25; i++)
			{
				for (int j = 0; j < 25; j++)
				{
					row[j] = result[i * 25 + j];
				}
				this.rowActions[i] = new ToolbarButton();
				this.rowActions[i].load(row);
			}
		}

		// 列表查询项定义
		this.searchItems = ListKeywordItem.loadKeywordColumns(this.listId);
		// 列表高级查询定义
		this.filterItems = ListFilterItem.queryItems(this.listId);
		// 列表排序项定义
		this.sortOrders = ListOrderItem.loadOrderItems(this.listId);
		// 列表列定义
		this.columns = ListItem.loadItems(this.listId, this);
		// Flags must be computed after columns are loaded, because they look up item types among
		// the columns.
		initColumnFlags();
		return;
	}

	/**
	 * 生成列表表头的各列标题单元格
	 */
	private String buildHeaderCells()
	{
		// Emits one title cell per visible column. Titles become sort links only when keyword
		// columns exist, the list is not a report and listItemOrder is "1". The current sort
		// column also gets an arrow.
		String html = "";
		String sortColumn = this.sortOrder.sortColumn;
		String descStr = "";
		// An asc order shows ↑ and desc shows ↓. Any other order type shows no arrow.
		if (this.sortOrder.orderType.equalsIgnoreCase("asc"))
		{
			descStr = "↑";
		}
		else if (this.sortOrder.orderType.equalsIgnoreCase("desc"))
		{
			descStr = "↓";
		}

		for (int j = 0; j < this.columns.size(); j++)
		{
			ListItem li = (ListItem) this.columns.get(j);
			if (li.isHidden.equalsIgnoreCase("1"))
			{
				continue;
			}

			if (li.id.equalsIgnoreCase(sortColumn)) //排序
			{
				if (searchItems.length > 0 && !isReport)
				{
					if (listItemOrder.equalsIgnoreCase("1"))
					{
						html = html + "\r\n        <td " + li.otherProperty + " class='x_list_result_title_td'>" +
								" <a href=\"#\" class='x_list_result_title_link'   onClick=\"formUserOrdersubmit('0','" + li.id + "')\">" +
								TextUtils.escapeAngleBrackets(li.itemTitle) + descStr + "</a> </td>";
					}
					else
					{
						html = html + "\r\n        <td  " + li.otherProperty + "  class='x_list_result_title_td'> " +
								TextUtils.escapeAngleBrackets(li.itemTitle) + " </td>";
					}
				}
				else
				{
					html = html + "\r\n        <td  " + li.otherProperty + "  class='x_list_result_title_td'> " +
							TextUtils.escapeAngleBrackets(li.itemTitle) + " </td>";
				}
			}
			else
			{
				if (searchItems.length > 0 && !isReport)
				{
					if (listItemOrder.equalsIgnoreCase("1"))
					{
						html = html + "\r\n        <td " + li.otherProperty + " class='x_list_result_title_td'>" +
								" <a href=\"#\" class='x_list_result_title_link'   onClick=\"formUserOrdersubmit('0','" + li.id + "')\">" +
								TextUtils.escapeAngleBrackets(li.itemTitle) + "</a> </td>";
					}
					else
					{
						html = html + "\r\n        <td " + li.otherProperty + " class='x_list_result_title_td'> " +
								TextUtils.escapeAngleBrackets(li.itemTitle) + " </td>";
					}
				}
				else
				{
					html = html + "\r\n        <td " + li.otherProperty + " class='x_list_result_title_td'> " +
							TextUtils.escapeAngleBrackets(li.itemTitle) + " </td>";
				}
			}

		}

		return html;
	}

	/**
	 * 完成列表数据查询、格式化、样式、html代码的输出
	 *
	 * @return html表格代码，数据内容的呈现。
	 */
	@SneakyThrows
	public String renderList(HttpServletRequest request)
	{
		// A blank modulId means init has not run. modulId is the first field init sets after its
		// checks.
		if (TextUtils.isBlank(this.modulId))
		{
			throw new Exception("未执行初始化:xtList.init");
		}

		// The session attribute userInfo is a string array that loadFrom turns into the user
		// fields used by the value templates below.
		LoginUser userInfo = new LoginUser();
		userInfo.loadFrom((String[]) request.getSession().getAttribute("userInfo"));

		// 按照初始化时的默认显示方案重新排序
		ListItem.sortBySelected(this.columns, this.selectedItems);

		// Permissions are applied again right before the pruning below, which reads isHidden.
		this.applyPermissions(request);

		boolean iscompute = false; //判断是否有要进行总计的列
		// In grouped mode every hidden column is removed, so only visible columns take part in the
		// page query. iscompute becomes true when a remaining column needs a sum.
		if (this.isGroup.equals("1"))
		{
			for (int i = 0; i < this.columns.size(); i++)
			{
				if (((ListItem) this.columns.get(i)).isHidden.equals("1"))
				{
					// i-- after remove makes the next loop step revisit the index that the
					// following element moved into.
					this.columns.remove(i);
					i--;
				}
				else if (((ListItem) this.columns.get(i)).isRequiredSum.equals("1"))
				{
					iscompute = true;
				}
			}
		}
		else
		{
			// In detail mode count_row columns are always dropped. A hidden column is dropped only
			// when it is not the key, not a statistics column, not named id, not shown or hidden
			// by table metadata, and not the current sort column.
			for (int i = 0; i < this.columns.size(); i++)
			{
				ListItem li = (ListItem) this.columns.get(i);
				if (!li.isHidden.equals("1") && li.isRequiredSum.equals("1"))
				{
					iscompute = true;
				}
				if (li.tableColName.equals("count_row"))
				{
					this.columns.remove(i);
					i--;
				}
				else
				{
					// printflag takes the table column's sfTjssfz value and stays "0" when the
					// table or the column is unknown.
					TableDefine table = TableMetaHelper.getTableInfo(li.tableName);
					String printflag = "0";
					if (table != null && table.getColumn(li.tableColName) != null)
					{
						printflag = table.getColumn(li.tableColName).sfTjssfz;
					}

					if (li.isHidden.equals("1") &&
							(!li.isPrimaryKey.equalsIgnoreCase("1")) &&
							(!printflag.equalsIgnoreCase("1")) &&
							(!li.tableColName.equalsIgnoreCase("id")) &&
							TableMetaHelper.getTableInfo(li.tableName).copyColumn(li.tableColName) != null &&
							(!TableMetaHelper.getTableInfo(li.tableName).copyColumn(li.tableColName).list.equalsIgnoreCase("1")) &&
							(!TableMetaHelper.getTableInfo(li.tableName).copyColumn(li.tableColName).hidden.equalsIgnoreCase("1")) &&
							(!this.sortOrder.sortColumn.equalsIgnoreCase(li.id)))
					{
						this.columns.remove(i);
						i--;
					}
				}
			}
		}

		PageNavigator pages = new PageNavigator();
		PageNavigator pagesAll = new PageNavigator();

		StringBuffer is_copy_sql = new StringBuffer();
		String error_msg = "";
		try
		{
			// queryPage receives true when no totals are needed. Batch mode also queries every
			// matching row to collect key values.
			pages = ListSqlBuilder.queryPage(this, request, iscompute == false);

			if (this.displayMode.equalsIgnoreCase("batch")) //批量操作
			{
				pagesAll = ListSqlBuilder.queryAll(this, request);
			}
		}
		catch (Exception e)
		{
			// A query error stops rendering: the message, without the "java.lang.Exception: "
			// prefix, is returned in place of the table. The stack trace is printed only in debug
			// mode.
			if (Api.getDebugStatus())
			{
				e.printStackTrace();
			}
			error_msg = e.toString();
		}

		String[] tmpStrings = null;
		// With sum columns, the count SQL is run and stored on the xt_sql_bak row sqlBackupId. Its
		// last value becomes totalRows, and the totals row reads the sums by column index.
		if (iscompute)
		{
			String sql_backup_count = ListSqlBuilder.buildCountSql(this, request);
			tmpStrings = QueryUtil.query(sql_backup_count);

			String id_string = this.sqlBackupId;
			String sql = " update xt_sql_bak set sqlbaksum='" + TextUtils.escapeSingleQuote(sql_backup_count) + " '" +
					"where id='" + id_string + "'";
			UpdateUtil.executeUpdate(sql);
			pages.totalRows = TextUtils.parseIntSafe(tmpStrings[tmpStrings.length - 1]);
		}

		// pagesAll.items holds pairs, and each second value is collected. For example
		// {r1,k1,r2,k2} gives ",k1,k2", which is written to the primaryKeyValues hidden input.
		if (pagesAll != null && pagesAll.items != null)
		{
			for (int i = 0; i < pagesAll.items.length; i += 2)
			{
				is_copy_sql.append("," + pagesAll.items[i + 1]);
			}
		}
		String sqlcopyrows = is_copy_sql.toString();

		if (!TextUtils.isBlank(error_msg))
		{
			error_msg = error_msg.replace("java.lang.Exception: ", "");
			return error_msg;
		}

		// Usage-period check kept in AppConfig. A missing option row sets enabledFlag "0" and
		// leaves the block. On first use the current millisecond time is written into code_title.
		licenseCheck:
		{
			if (AppConfig.optionRow == null)
			{
				String[] qr = QueryUtil.query("select id,group_name,code_value,code_title,code_order from xt_option_code where id='000777'");
				if (qr == null || qr.length == 0)
				{
					AppConfig.enabledFlag = "0";
					break licenseCheck;
				}
				AppConfig.optionRow = qr;
			}

			// code_title 为 0 表示尚未使用，先记下当前时间
			if (AppConfig.optionRow[3].equalsIgnoreCase("0"))
			{
				UpdateUtil.executeUpdate("update xt_option_code set code_title='" + new Date().getTime() + "' where id='000777'");
				AppConfig.optionRow = QueryUtil.query("select id,group_name,code_value,code_title,code_order from xt_option_code where id='000777'");
			}

			// 可用天数为 code_order - 100
			int validDays = TextUtils.parseIntSafe(AppConfig.optionRow[4]) - 100;
			// Days elapsed are (now − stored time) / 86,400,000 ms. For example, code_order 130
			// allows 30 days, so day 31 sets enabledFlag "0". The module, function and list caches
			// are cleared only on the change from "1". Rendering goes on either way.
			if ((new Date().getTime() - Long.parseLong(AppConfig.optionRow[3])) / 86400000L > validDays)
			{
				if (AppConfig.enabledFlag.equalsIgnoreCase("1"))
				{
					ModulRegistry.clearCaches();
					FunctionAccessCache.clearCache();
					ListDefineCache.clearCache();
				}
				AppConfig.enabledFlag = "0";
			}
		}

		// The page is built by string concatenation in display order: header block, result table,
		// totals row, navigation and hidden inputs.
		String html = "";
		// 开始生成html代码
		if (!this.displayMode.equalsIgnoreCase("batch"))
		{
			// Batch output is not wrapped in a form. The closing tag at the end follows the same
			// test.
			html = html + "\r\n<form name=\"_list_" + this.listId + "_form\">";
		}
		//表格头（表格名、工具栏、检索列名称等）start
		html = html + "\r\n<div id='headerDiv' style='z-index:2;margin-right:-3px;float:left;position:relative;'>";
		html = html + "\r\n<table class='x_list_result_header_table'  cellspacing='0'>";

		html = html + "\r\n      <tr>";
		// Reports use the report header class and show reportTitle when it is set, otherwise
		// listTitle.
		if (!isReport)
		{
			html = html + "\r\n        <td class='x_list_result_header_table_td' >";
			html = html + "        " + listTitle + "</td>";
		}
		else
		{
			html = html + "\r\n        <td class='x_report_result_header_table_td' >";
			if (TextUtils.isBlank(reportTitle))
			{
				html = html + "        " + listTitle + "</td>";
			}
			else
			{
				html = html + "        " + reportTitle + "</td>";
			}
			// This stays false on the instance, so later buildButtons-based output from the same
			// object is also affected.
			showHeaderButtons = false; //报表不显示工具栏按钮
		}
		html = html + "\r\n      </tr>";

		html = html + "\r\n      <tr>";
		html = html + "\r\n        <td class='x_list_result_header_table_filter_title_td' >";

		// A main record value, when present, is shown after the filter title, for example
		// "Orders(ABC)". Reports skip the filter title.
		MainRecordKey key = MainRecordKey.fromRequest(request, this.tableNames[0]);
		if (!isReport)
		{
			if (TextUtils.isBlank(key.mainValue))
			{
				html = html + "<span class='x_list_result_header_filter_title'>" + filterTitle + "</span>";
			}
			else
			{
				html = html + "<span class='x_list_result_header_filter_title'>" + filterTitle + "(" + key.mainValue + ")</span>";
			}
		}

		html = html + "\r\n  </td></tr>";

		if (this.showHeaderButtons)
		{
			html = html + "\r\n      <tr>";
			html = html + "\r\n        <td class='x_list_result_header_table_button_td' >";
			html = html + "" + buildButtons(request) + "";
			html = html + "\r\n  </td></tr>";
		}
		html = html + "\r\n</table>";
		html = html + "\r\n</div>";
		//表格头（表格名、工具栏、检索列名称等）end

		//正文开始
		html = html + "\r\n<div style='padding-left:5px;'><table " + this.otherProperty + " class='x_list_result_table'  cellspacing='0'>";
		html = html + "\r\n      <tr>";
		// The action column exists only for detail, non-report lists. This matches the action cell
		// emitted per row below.
		if (!this.isGroup.equals("1") && !isReport) //不分组情况下才有操作，报表时也没有操作。
		{
			html = html + "\r\n          <td  class='x_list_result_title_td' width='10%'>";
			if (this.displayMode.equalsIgnoreCase("batch")) //批量操作
			{
				html = html + "<input name=\"cb1\" type=\"checkbox\" id=\"cb1\" value=\"checkbox\" ";
				if (request.getParameter("cb1") != null)
				{
					html = html + "checked";
				}
				// sum_count defaults to -1 and start_page to 1. They are passed to go_list_page
				// when the select-all box is clicked.
				int csum_count = request.getParameter("sum_count") == null ? -1 : Integer.valueOf(request.getParameter("sum_count")).intValue();
				int cstart_page = request.getParameter("start_page") == null ? 1 : Integer.valueOf(request.getParameter("start_page")).intValue();
				html = html + " onClick=\"selectAll0( this, 'mid_');go_list_page('" + csum_count + "','" + cstart_page + "');\"> 全选 ";
			}
			else
			{
				html = html + " 操作 ";
			}
			html = html + "\r\n           </td>";
		}
		// The row number column is always present. It matches items[j-1] in every row.
		html = html + "\r\n          <td   class='x_list_result_title_td' width='3%'> 行号</td>";

		//创建表头
		html = html + buildHeaderCells();

		html = html + "\r\n      </tr>";

		//结果为 n*列数，n 为记录行数；每行前面还有一个行号列，所以 colCnt = 列数 + 1
		int colCnt = this.columns.size() + 1;

		// In the flat result each row takes colCnt values: a row number, then one value per
		// column. With 4 columns colCnt is 5, so 15 values make 3 rows and cell k of row r is
		// items[r*5+1+k].
		String keyTableName = "";
		int billnum = pages.items.length;
		String tempstr = "";

		String mainKeyColName = "";
		// The table's name column picks which cell becomes the row description passed to the row
		// buttons as title.
		TableDefine listTable = TableMetaHelper.getTableInfo(this.tableNames[0]);
		if (!TextUtils.isBlank(listTable.nameCol))
		{
			mainKeyColName = listTable.nameCol;
		}

		ArrayList listDefines = WarnDefineCache.getDefinesByListId(this.listId);

		// Probe query over the joined list tables. Each row adds a where clause on its key before
		// warnings are matched.
		String rulerString = "select top 1 'ddd' from " + TableDefine.buildJoinCondition(this.listModule, this.tableNames) + "  ";

		// 每个单元格的合并行数，0 表示被上一行合并
		int[][] counts = new int[billnum / colCnt][colCnt];
		// The row number column, column 0, never merges.
		for (int j = 0; pages != null && j < billnum; j += colCnt)
		{
			counts[j / colCnt][0] = 1;
		}

		// Merge spans for grouped or report output. A data cell is covered (0) when it equals the
		// cell above and its left neighbour is also covered, or when it is the first data column.
		// Sum columns never merge.
		if (this.isGroup.equals("1") || isReport)
		{
			for (int j = 1; j < colCnt; j++)
			{ //j代表列
				for (int k = 0; pages != null && k < billnum; k += colCnt)
				{ //k代表某行的列的起始位置
					int span = 1;
					if (!((ListItem) this.columns.get(j - 1)).isRequiredSum.equalsIgnoreCase("1")) //此列不是汇总列才合并
					{
						// Column by column, so column j-1 spans are already known. For example,
						// values A,A,B in column 1 give spans 2,0,1; values x,x,x in column 2 then
						// give 2,0,1, because the merge stops where column 1 starts a new group.
						if (k > 0 && ((String) pages.items[j + k]).equals((String) pages.items[k - colCnt + j]) &&
								(j == 1 || counts[k / colCnt][j - 1] == 0))
						{
							span = 0;
						}
						else
						{
							for (int i = k + colCnt; i < billnum &&
									((String) pages.items[j + k]).equals((String) pages.items[i + j]) &&
									(j == 1 || counts[i / colCnt][j - 1] == 0); i += colCnt) //从下一行开始
							{
								span++;
							}
						}
					}
					counts[k / colCnt][j] = span;
				}
			}
		}

		String bach_select_item = "";
		String dblclickId = "";
		//开始生成数据行
		for (int j = 1; pages != null && j < billnum; j += colCnt)
		{
			// currid and dblclickId come from the primary-key column and the column titled
			// "primary key". keyTableName keeps the key column's table, or the main table when
			// there is none.
			String currid = "";
			for (int k = 0; k < this.columns.size(); k++)
			{
				ListItem li = (ListItem) this.columns.get(k);
				if (li.itemTitle.equalsIgnoreCase("primary key"))
				{
					dblclickId = (String) pages.items[j + k];
				}
				if (li.isPrimaryKey.equalsIgnoreCase("1"))
				{
					currid = (String) pages.items[j + k];
					keyTableName = li.tableName;
				}
			}
			if (TextUtils.isBlank(keyTableName))
			{
				keyTableName = this.tableNames[0];
			}
			// The warning match for this row uses the probe restricted to this key. A match
			// supplies the background and text colours applied to every cell in the row.
			ChartServlet warnStyle = WarnDefine.findMatchingWarn(listDefines, rulerString + " where " + keyTableName + "." + this.keyColumnName + "='" + currid + "'");

			// Report rows get no click or double-click handlers.
			if (!isReport)
			{
				html = html + "\r\n <tr " + " onClick='_list_result_click_row(this)' ondblclick=\"_list_result_dblclick_row(this,'" +
						dblclickId + "');\">";
			}
			else
			{
				html = html + "\r\n <tr>";
			}

			String tempstr2 = "";
			boolean enableAction = true;
			// The first pass stores every escaped cell value on its ListItem, so a value template
			// can use columns that come after it in the row.
			ArrayList allDatas = new ArrayList();

			for (int k = 0; k < this.columns.size(); k++)
			{
				String tempstr1 = TextUtils.escapeAngleBrackets((String) pages.items[j + k]);
				ListItem li = (ListItem) this.columns.get(k);
				li.cellValue = tempstr1;
				allDatas.add(li);
			}

			for (int k = 0; k < this.columns.size(); k++)
			{
				String tempstr1 = TextUtils.escapeAngleBrackets((String) pages.items[j + k]);
				ListItem li = (ListItem) this.columns.get(k);
				li.cellValue = tempstr1;

				//此条数据的id，唯一标记
				if (li.isPrimaryKey.equalsIgnoreCase("1"))
				{
					currid = tempstr1;
				}
				// Action enabling is decided in column order, so later columns win. functionName
				// "0", gbzt "1" and enabled "0" turn actions off, and shzt "1" turns them back on.
				if (li.functionName.equalsIgnoreCase("0"))
				{
					enableAction = false;
				}
				// Builds the row description from the name column, for example "[名称] 是 “X”", which
				// is passed to the row buttons.
				if (li.tableColName.equalsIgnoreCase(mainKeyColName))
				{
					tempstr = "[" + li.itemTitle + "] 是 “" + tempstr1 + "”";
				}
				if (li.tableColName.equalsIgnoreCase("shzt") && tempstr1.equalsIgnoreCase("1"))
				{
					enableAction = true;
				}
				if (li.tableColName.equalsIgnoreCase("gbzt") && tempstr1.equalsIgnoreCase("1"))
				{
					enableAction = false;
				}
				if (li.tableColName.equalsIgnoreCase("enabled") && tempstr1.equalsIgnoreCase("0"))
				{
					enableAction = false;
				}

				if (!li.isHidden.equalsIgnoreCase("1"))
				{
					//列表显示的附件信息做特殊处理
					if (li.itemType.equalsIgnoreCase("080") && !TextUtils.isBlank(tempstr1))
					{
						// Attachment columns (item type 080) hold a file index id. The lookup
						// returns the stored file name and title, and file_id is that name without
						// its extension, for example "abc.jpg" gives "abc".
						String[] oicfile = QueryUtil.query("select id,file_title from xt_file_index where id = '" + tempstr1 + "'");

						if (oicfile.length <= 0)
						{
							tempstr1 = "";
						}
						else if (TextUtils.isFlashFile(oicfile[0]))
						{
							tempstr1 = "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\"  width=40 height=40>\r\n" +
									"  <param name=\"movie\" value=\"flash/index.swf\">\r\n" +
									"  <param name=\"quality\" value=\"high\">\r\n" +
									"  <embed src=\"" + oicfile[0] + "\" quality=\"high\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" type=\"application/x-shockwave-flash\"  width=40 height=40></embed>\r\n" +
									"</object>";
						}
						else if (TextUtils.isImageFile(oicfile[0]))
						{
							tempstr1 = "<a href=\"/emadmin/shared/download.jsp?file_id=" + oicfile[0].substring(0, oicfile[0].lastIndexOf(".")) + "\" target=\"_blank\"><img src=\"/upload/" + oicfile[0] + "\" width=40 height=40 border=0></a>";
						}
						else if (!TextUtils.isBlank(oicfile[0]))
						{
							tempstr1 = "<a href=\"/emadmin/shared/download.jsp?file_id=" + oicfile[0].substring(0, oicfile[0].lastIndexOf(".")) + "\">" + oicfile[1] + " </a>";
						}
					}

					// Option columns show the label of the stored code. This runs after the
					// attachment step but before number formatting.
					if (!TextUtils.isBlank(li.optionId) && !TextUtils.isBlank(tempstr1))
					{
						tempstr1 = OptionSourceService.getOptionLabel(li.optionId, tempstr1);
					}

					// Type 6 is formatted with 0 decimals and type 2 with the column's decimalNum.
					// With the is_allow_null preference "1", an empty value shows as &nbsp;
					// instead.
					if (li.dataType.equalsIgnoreCase("6")) //整型
					{
						if (PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase("1") && tempstr1.equals(""))
						{
							tempstr1 = "&nbsp;";
						}
						else
						{
							tempstr1 = NumberFormatUtil.format(tempstr1, 0);
						}
					}
					else if (li.dataType.equalsIgnoreCase("2")) //浮点数
					{
						if (PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase("1") && tempstr1.equals(""))
						{
							tempstr1 = "&nbsp;";
						}
						else
						{
							tempstr1 = NumberFormatUtil.format(tempstr1, li.decimalNum);
						}
					}

					// 按列值模板生成显示内容
					if (!TextUtils.isBlank(li.listValueTemplate))
					{
						// Value template: [cuid], [cuname], [cubmid] (filled with allowedIp) and
						// [mid] come from the user and request. A "$|" suffix gives a
						// DecimalFormat pattern for this column's own value.
						String mark = "$|";
						userInfo.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
						String tempitem = li.listValueTemplate;
						if (tempitem.indexOf("[cuid]") >= 0)
						{
							tempitem = TextUtils.replaceAllOccurrences(tempitem, "[cuid]", userInfo.userId);
						}
						if (tempitem.indexOf("[cuname]") >= 0)
						{
							tempitem = TextUtils.replaceAllOccurrences(tempitem, "[cuname]", userInfo.name);
						}
						if (tempitem.indexOf("[cubmid]") >= 0)
						{
							tempitem = TextUtils.replaceAllOccurrences(tempitem, "[cubmid]", userInfo.allowedIp);
						}
						if (tempitem.indexOf("[mid]") >= 0)
						{
							tempitem = TextUtils.replaceAllOccurrences(tempitem, "[mid]", request.getParameter("modul_id"));
						}
						// "$|" 之后是数字格式
						if (tempitem.indexOf("$|") >= 0)
						{
							if (PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase("1") && tempstr1.equals(""))
							{
								li.cellValue = "";
							}
							else
							{
								// Example: template "[amount]$|#,##0.00" with amount "1234.5"
								// stores "1,234.50" in cellValue and cuts the template to
								// "[amount]". That placeholder is then filled from the same
								// ListItem, so the formatted value appears.
								String strings = tempitem.substring(tempitem.indexOf("$|") + mark.length(), tempitem.length());
								li.cellValue = new DecimalFormat(strings).format(TextUtils.parseDoubleSafe(li.cellValue));
							}

							tempitem = tempitem.substring(0, tempitem.indexOf("$|"));
						}

						if ((tempitem.indexOf("[") >= 0) && (tempitem.indexOf("]") >= 0))
						{
							// Each [column] placeholder is replaced with that column's value in
							// this row. Item type 030 columns insert their option label instead.
							for (int ki = 0; ki < allDatas.size(); ki++)
							{
								ListItem data = (ListItem) allDatas.get(ki);
								if (tempitem.indexOf("[" + data.tableColName + "]") >= 0)
								{
									if (data.itemType.equalsIgnoreCase("030"))
									{
										tempitem = TextUtils.replaceAllOccurrences(tempitem, "[" + data.tableColName + "]",
												OptionSourceService.getOptionLabel(data.optionId, data.cellValue));
									}
									else
									{
										tempitem = TextUtils.replaceAllOccurrences(tempitem, "[" + data.tableColName + "]",
												data.cellValue);
									}
								}
							}
						}
						// A zero with scale 8 can print in exponent form as 0E-8. This replacement
						// shows it as 0.00000000.
						tempstr1 = tempitem.replace("0E-8", "0.00000000");
					}

					// An empty cell gets &nbsp; so the cell still renders with its borders.
					if (TextUtils.isBlank(tempstr1))
					{
						tempstr1 = "&nbsp;";
					}

					if (warnStyle != null)
					{
						tempstr1 = "<span   style=\"background-color:" + warnStyle.dataSourceName + ";color:" + warnStyle.footnote + ";\" >" + tempstr1 + "</span>";
					}

					// Detail rows always use rowspan 1. Grouped and report rows take the span
					// computed above, and a span of 0 emits no td because the cell above covers
					// it.
					int rowspan;
					if (!this.isGroup.equals("1") && !isReport)
					{
						rowspan = 1;
					}
					else
					{
						rowspan = counts[(j - 1) / colCnt][k + 1];
					}
					if (rowspan > 0) //判断是否要合并单元格
					{
						if (!li.dataType.equalsIgnoreCase("6") && !li.dataType.equalsIgnoreCase("2"))
						{
							// The class suffix is row parity then column parity. For example j=6
							// with colCnt 5 is row 1, and k=0 gives "x_list_result_td11". Numeric
							// columns are right-aligned.
							tempstr2 = tempstr2 + "\r\n<td rowspan='" + String.valueOf(rowspan) + "' " +
									" class='x_list_result_td" + String.valueOf(j / colCnt % 2) + String.valueOf((k + 1) % 2) + "'>" + tempstr1 + "</td>";
						}
						else
						{
							tempstr2 = tempstr2 + "\r\n<td rowspan='" + String.valueOf(rowspan) + "' align=right  " +
									" class='x_list_result_td" + String.valueOf(j / colCnt % 2) + String.valueOf((k + 1) % 2) + "'>" + tempstr1 + "</td>";
						}
					}
				}
			}

			// Rows whose record can be copied show their row number in red.
			boolean isCanCopy = BillCopyCache.canCopy(this.tableNames[0], currid);
			if (!this.isGroup.equals("1") && !isReport)
			{
				html = html + "\r\n <td class='x_list_result_td" + String.valueOf(j / colCnt % 2) + "0'  nowrap>&nbsp;";
				// Normal mode emits the permitted row buttons. currentUrl is the full request
				// address including the query string.
				if (this.displayMode.equalsIgnoreCase("normal"))
				{
					String actionHtml = "";
					String currentUrl = request.getRequestURI() + "?" + request.getQueryString();
					String czbm = ListItem.captionOf(this.columns, "czbm");
					ListItem.captionOf(this.columns, "cz_id");
					ListItem.captionOf(this.columns, "czbh");
					TableDefine2 codeCol = TableMetaHelper.getTableInfo(this.tableNames[0]).findSpecialColumn();
					String codeColumn = codeCol == null ? "" : codeCol.columnName;
					String czlx = ListItem.captionOf(this.columns, "czlx");
					ListItem.captionOf(this.columns, codeColumn);
					String lrrq = ListItem.captionOf(this.columns, "lrrq");
					// The user code list also gets a link that opens its detail list with this row
					// as father_id.
					if (this.listId.equalsIgnoreCase("view_user_code_list"))
					{
						actionHtml = actionHtml + "<a href='/emadmin/jsp/xtwh/dmb/list.jsp?modul_id=view_user_code_detailModul&father_id=" + currid +
								"' onclick=\"locking();\" class=\"x_button_link\">维护</a>&nbsp;&nbsp;";
					}
					if (czlx.equalsIgnoreCase("1") && !czbm.equalsIgnoreCase(this.tableNames[0]))
					{
						actionHtml = actionHtml + this.buildRowActions(currid, request, currentUrl, enableAction, tempstr, lrrq);
					}
					else
					{
						actionHtml = actionHtml + this.buildRowActions(currid, request, currentUrl, enableAction, tempstr, lrrq);
					}
					html = html + actionHtml;
				}
				else if (this.displayMode.equalsIgnoreCase("batch")) //批量操作
				{
					// Batch mode keeps earlier selections in bach_list_select_items. A box is
					// checked when ",<key>" occurs in that string, and it starts as "," when
					// absent.
					if (request.getParameter("bach_list_select_items") != null)
					{
						bach_select_item = request.getParameter("bach_list_select_items");
					}
					else
					{
						bach_select_item = ",";
					}
					html = html + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"checkbox\" ";
					if (bach_select_item.indexOf("," + currid) >= 0)
					{
						html = html + "checked";
					}

					html = html + " name=\"mid_" + Integer.toString(j / colCnt) + "\" onclick=\"bach_list_sel(this);\" " +
							"value=\"" + currid + "\">";
				}
				else if (this.displayMode.equalsIgnoreCase("copy"))
				{
					// Copy mode links to the copy page for this record. The link label is the copy
					// configuration's copyLabel, and the module id falls back to
					// _control_modul_id.
					String tempmodulid = request.getParameter("modul_id");
					if (TextUtils.isBlank(tempmodulid))
					{
						tempmodulid = request.getParameter("_control_modul_id");
					}
					String tempcontrolTableName = "";
					BillCopyConfig billCopy = BillCopyCache.getBillCopy(tempmodulid);
					if (billCopy != null)
					{
						tempcontrolTableName = billCopy.copyLabel;
					}
					html = html + "<a href='bill_copy_add.jsp?" +
							"modul_id=" + tempmodulid.trim() +
							"&id=" + currid +
							"' onclick=\"locking();\" class=\"x_button_link\">" + tempcontrolTableName + "</a>";
				}

				html = html + "</td>";
			}
			if (isCanCopy)
			{
				html = html + "\r\n   <td class='x_list_result_td" + String.valueOf(j / colCnt % 2) + "1' align='center' nowrap> <font color=\"#FF0000\">" + pages.items[j - 1] + "</font> </td>" + tempstr2;
			}
			else
			{
				html = html + "\r\n   <td class='x_list_result_td" + String.valueOf(j / colCnt % 2) + "1' align='center' nowrap>" + pages.items[j - 1] + "</td>" + tempstr2;
			}
			html = html + "\r\n      </tr>";
		}

		// 总计
		if ((this.displayMode.equalsIgnoreCase("normal") || this.displayMode.equalsIgnoreCase("batch")) && iscompute)
		{
			// Totals row, shown only in normal or batch mode when a sum column exists. Hidden
			// columns get no cell, which keeps it aligned with the header.
			if (!isReport)
			{
				html = html + "\r\n      <tr onClick='_list_result_click_row(this)'>";
			}
			else
			{
				html = html + "\r\n      <tr'>";
			}
			if (!this.isGroup.equals("1") && !isReport)
			{
				html = html + "\r\n          <td class='x_list_result_td10' align='center'   nowrap> &nbsp;</td>";
			}
			html = html + "\r\n          <td class='x_list_result_td11' align='center'   nowrap> 总 计</td>";

			for (int i = 0; i < this.columns.size(); i++)
			{
				ListItem li = (ListItem) this.columns.get(i);
				if (li.isHidden.equalsIgnoreCase("1"))
				{
					continue;
				}
				if (li.isRequiredSum.equalsIgnoreCase("1"))
				{
					String tempstr11 = "&nbsp;";
					if (li.dataType.equalsIgnoreCase("6")) //整型
					{
						if (PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase("1") && tempstr11.equals(""))
						{
							tempstr11 = "&nbsp;";
						}
						else
						{
							// Sums are read from the count query result at the column's own index
							// i.
							tempstr11 = NumberFormatUtil.format(tmpStrings[i], 0);
						}
					}
					else if (li.dataType.equalsIgnoreCase("2")) //浮点数
					{
						if (PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase("1") && tempstr11.equals(""))
						{
							tempstr11 = "&nbsp;";
						}
						else
						{
							tempstr11 = NumberFormatUtil.format(tmpStrings[i], li.decimalNum);
						}
					}

					html = html + "\r\n          <td class='x_list_result_td1" + String.valueOf(i % 2) + "' align='right'   nowrap> " + tempstr11 + "</td>";
				}
				else
				{
					html = html + "\r\n          <td class='x_list_result_td1" + String.valueOf(i % 2) + "' align='center'   nowrap> &nbsp;</td>";
				}
			}

			html = html + "\r\n      </tr>";
		}

		// Navigation and hidden state follow the table: total count, page size, collected keys,
		// batch selection and main table.
		html = html + "\r\n</table><div>";

		html = html + "\r\n<div id='navDiv' style='z-index:3;float:left;position:relative;'>";
		html = html + "\r\n<table class='x_list_result_page_nav_table' cellspacing='0'><tr>";

		if (!isReport)
		{
			html = html + "  <td class='x_list_result_page_nav_td1'>共  " +
					"<span class='x_list_result_row_count_number'>" + pages.totalRows + "</span> 条记录</td>";
		}

		html = html + "<td class='x_list_result_page_nav_td2'>" + pages.toHtml() + "</td> </tr></table>";
		html = html + "</div>";
		html = html + "<input type=\"hidden\" name=\"lc\" value=\"" + Integer.toString(pages.totalRows) + "\">" +
				"<input type=\"hidden\" name=\"page_rows\" value=\"" + Integer.toString(pages.pageSize) + "\">" +
				"<input type=\"hidden\" name=\"primaryKeyValues\" value=\"" + sqlcopyrows + "\">" +
				"<input type=\"hidden\" name=\"bach_list_select_items\" value=\"" + bach_select_item + "\">" + //批操作列表选中项
				"<input type=\"hidden\" name=\"tableName\" value=\"" + this.tableNames[0] + "\">";

		if (!this.displayMode.equalsIgnoreCase("batch"))
		{
			html = html + "\r\n</form>";
		}
		// Reports reuse the same markup and switch the main class names to their report variants
		// after the whole page is built.
		if (isReport)
		{
			html = html.replaceAll("x_list_result_title_td", "x_report_result_title_td");
			html = html.replaceAll("x_list_result_td00", "x_report_result_td00");
			html = html.replaceAll("x_list_result_td01", "x_report_result_td01");
			html = html.replaceAll("x_list_result_td11", "x_report_result_td11");
			html = html.replaceAll("x_list_result_td10", "x_report_result_td10");
			html = html.replaceAll("x_list_result_table", "x_report_result_table");
		}
		return html;
	}

	/**
	 * Builds the toolbar: header buttons the user may use, a back button for the return chain, a
	 * back button for option code trees, and the summary/detail switch.
	 */
	public String buildButtons(HttpServletRequest request)
	{
		String html = "";
		// The session attribute userQxz holds the user's module rights, used for each header
		// button.
		String[] qxz = (String[]) request.getSession().getAttribute("userQxz");

		String modulpram = "";
		if (this.mainRef != null && !TextUtils.isBlank(this.mainRef.mainCn))
		{
			modulpram = modulpram + "_mainCN=" + this.mainRef.mainCn;
			modulpram = modulpram + "&_mainID=" + this.mainRef.mainId;
		}

		MainRecordKey mainKey = this.mainRef;
		if (mainKey == null)
		{
			mainKey = new MainRecordKey();
			mainKey.mainCn = "";
			mainKey.mainId = "";
		}
		// Under a department main record (xt_bm), each header button also needs data access to
		// that department id, which is passed as a one-element array.
		String[] moduleIds = new String[]{mainKey.mainId};

		for (int i = 0; this.headerActions != null && i < this.headerActions.length; i++)
		{
			if (mainKey.mainCn.equalsIgnoreCase("xt_bm") && !TextUtils.isBlank(mainKey.mainId))
			{
				if (!PermissionChecker.checkDataAccess(moduleIds, null, this.headerActions[i].modulId, request))
				{
					continue;
				}
			}

			// queryTable is set before the module check for every button that passes the
			// department test.
			this.headerActions[i].queryTable = this.sqlBackupId;
			if (PermissionChecker.hasModuleAccess(qxz, this.headerActions[i].modulId))
			{
				this.headerActions[i].listRetId = this.returnArgs;
				// The add button of the option code list gets optionCodeId as its id. In a report
				// only the export and print buttons are kept.
				if (this.tableNames[0].equalsIgnoreCase("xt_option_code") && this.headerActions[i].modulId.equalsIgnoreCase("xt_option_code_addModul"))
				{
					String option_source_id = this.optionCodeId;

					html = html + "&nbsp;" + this.headerActions[i].buildButtonHtml(option_source_id, request, "", "", modulpram, "");
				}
				else if (this.isReport)
				{
					if (this.headerActions[i].modulId.endsWith("_listExportExcelModul") || this.headerActions[i].modulId.endsWith("_listPrintModul"))
					{
						html = html + "&nbsp;" + this.headerActions[i].buildButtonHtml(request.getParameter("id"), request, "", "", modulpram, "");
					}
				}
				else
				{
					html = html + "&nbsp;" + this.headerActions[i].buildButtonHtml(request.getParameter("id"), request, "", "", modulpram, "");
				}
			}
		}

		// The back button returns to the module stored in the previous backup, with the current
		// main record. The option code list is excluded.
		if (!TextUtils.isBlank(this.returnListId) && !this.listId.equalsIgnoreCase("xt_option_code_list"))
		{
			ListRetBackup retBak = ListRetBackup.loadBackup(this.returnListId);
			modulpram = "&modul_id=" + retBak.modulId;
			modulpram += "&_mainCN=" + this.mainRef.mainCn;
			modulpram += "&_mainID=" + this.mainRef.mainId;

			html = html + "&nbsp;<a href='/emadmin/jsp/common/list.jsp?listretid=" + this.returnListId +
					modulpram + "' class=\"x_button_link\"  onclick=\"locking();\">" + ToolbarButton.buildInputButton("返回上级") + "</a>";
		}

		String optionId;
		String parentCode;
		// For option codes longer than 3 characters, the parent code is the option source's group
		// prefix of optionCodeId. When it is non-blank, a back link opens the parent's detail
		// list.
		if (this.tableNames[0].equalsIgnoreCase("xt_option_code") && (optionId = this.optionCodeId) != null && optionId.length() > 3 &&
				!TextUtils.isBlank(parentCode = OptionSourceService.getSource(QueryUtil.query(
						"select xt_option_source.id from xt_option_code ,xt_option_source where xt_option_source.option_name = xt_option_code.group_name and xt_option_code.id = '"
								+ optionId.trim() + "'")[0]).getGroupPrefix(optionId)))
		{
			html = html + "<a href='/emadmin/jsp/xtwh/dmb/list.jsp?" +
					"modul_id=view_user_code_detailModul" +
					"&father_id=" + parentCode +
					"' onclick=\"locking();\" class=\"x_button_link\">" + ToolbarButton.buildInputButton("返回上级") + "</a>";
		}

		String reportstat = "";
		// The summary/detail radios set is_group and resubmit. Reports return without them.
		if (this.displayGroup.equalsIgnoreCase("1"))
		{
			reportstat = "<input type='radio' name='_grouoradio' " + (this.isGroup.equals("1") ? "checked" : "") + " value='1' onclick='javascript:form1.is_group.value=\"1\";formSearchsubmit();'> 显示汇总  " +
					"<input type='radio' name='_grouoradio' value='0' " + (this.isGroup.equals("0") ? "checked" : "") + " onclick='javascript:form1.is_group.value=\"0\";formSearchsubmit();'> 显示明细";
		}
		if (isReport)
		{
			return html + "";
		}
		return html + reportstat;
	}

	/**
	 * 创建行操作按钮的 html
	 */
	private String buildRowActions(String primyid, HttpServletRequest request,
																 String currentUrl, boolean enableAction, String title, String lrrq)
	{
		// Emits the buttons a row may show. Each button must pass, in order: the date check on
		// lrrq, the module and record access check, the enabled-state rule, the option-code delete
		// rule, and the column data-access check.
		String html = "";

		// Caption arrays of the permission columns are computed once per row and shared by each
		// button's data-access check.
		String[] qxBmColNames = ListItem.captionsOf(columns, qxBmCols);
		String[] qxRyColNames = ListItem.captionsOf(columns, qxRyCols);

		if (rowActions == null)
		{
			return html;
		}

		String tableName = this.tableNames[0];
		LoginUser userInfo = LoginUser.currentUser(request);

		for (int i = 0; i < rowActions.length; i++)
		{
			String modulid = this.rowActions[i].modulId;
			String temParamModulPram = primyid;

			String modulpram;
			// Modules marked as parent get this row as their main record, for example
			// "_mainCN=orders&_mainID=42". Otherwise an existing main record is passed on, and
			// failing that the row again.
			String isParent = ModulRegistry.getParentModul(modulid);
			if (isParent.equalsIgnoreCase("1"))
			{
				modulpram = "";
				modulpram += "_mainCN=" + this.tableNames[0];
				modulpram += "&_mainID=" + temParamModulPram;
			}
			else if (this.mainRef != null && !TextUtils.isBlank(this.mainRef.mainCn))
			{
				modulpram = "";
				modulpram += "_mainCN=" + this.mainRef.mainCn;
				modulpram += "&_mainID=" + this.mainRef.mainId;
			}
			else
			{
				modulpram = "";
				modulpram += "_mainCN=" + this.tableNames[0];
				modulpram += "&_mainID=" + temParamModulPram;
			}

			if (!PermissionChecker.isDateAllowed(request, this.rowActions[i].modulId, lrrq))
			{
				continue;
			}

			String[] userQxz = (String[]) request.getSession().getAttribute("userQxz");

			// view_user_code_detailModul is always skipped here, because renderList adds its own
			// 维护 link for the code list.
			if (!this.rowActions[i].checkAccess(tableName, primyid, userInfo.userId, userInfo.allowedIp, userQxz) ||
					this.rowActions[i].modulId.equalsIgnoreCase("view_user_code_detailModul"))
			{
				continue;
			}

			this.rowActions[i].queryTable = this.sqlBackupId;

			// Buttons with enabledFlag "1" or "2" are hidden when the row's enable rules turned
			// actions off.
			if (this.rowActions[i].enabledFlag.equalsIgnoreCase("1") || this.rowActions[i].enabledFlag.equalsIgnoreCase("2"))
			{
				if (!enableAction)
				{
					continue;
				}
			}

			//处理删除行
			if (this.rowActions[i].modulId.equalsIgnoreCase("Bill_List_XT_M145"))
			{
				// For the option-code delete module the row must belong to exactly one option
				// source, and the code after its first 3 characters must not pass isValidLength.
				// For a leaf, a delete validation that throws also hides the button.
				String sql = "select xt_option_source.id from xt_option_code ,xt_option_source " +
						"where xt_option_source.option_name = xt_option_code.group_name and xt_option_code.id = '" + primyid.trim() + "'";
				String[] sqlResult = QueryUtil.query(sql);
				BillAreaOption optionSource;
				if (sqlResult == null || sqlResult.length != 1 ||
						(optionSource = OptionSourceService.getSource(sqlResult[0])).isValidLength(primyid.substring(3)))
				{
					continue;
				}
				if (optionSource.isLeaf(primyid.substring(3)))
				{
					boolean isHasChild = false;
					try
					{
						OptionSourceService.validateDelete("xt_option_code", primyid);
					}
					catch (Exception e)
					{
						isHasChild = true;
					}
					if (isHasChild)
					{
						continue;
					}
				}
			}

			// keyName "id" passes the row key. Any other keyName passes that column's value and
			// needs it to be non-blank.
			if (PermissionChecker.checkDataAccess(qxBmColNames, qxRyColNames,
					rowActions[i].modulId, request))
			{
				String parameterId = primyid;
				if (this.rowActions[i].keyName.equalsIgnoreCase("id") ||
						!TextUtils.isBlank(parameterId = ListItem.captionOf(this.columns, this.rowActions[i].keyName)))
				{
					// extraParams names a column whose value becomes the button's module id. The
					// assignment stays on the rowActions entry for the following rows.
					if (!TextUtils.isBlank(this.rowActions[i].extraParams))
					{
						// 以指定列的值作为模块 id
						this.rowActions[i].modulId = ListItem.captionOf(this.columns, this.rowActions[i].extraParams);
					}
					this.rowActions[i].listRetId = this.returnArgs;
					html = html + this.rowActions[i].buildButtonHtml(parameterId, request, currentUrl, "", modulpram, title) + "&nbsp;";
				}
			}
		}
		return html;
	}

	public String buildScripts(HttpServletRequest request)
	{
		// Emits showAdvance and showUserSelectItem, which show one panel and hide the other. The
		// favorite span is toggled only with advanced permission. The template's own scripts
		// follow.
		String html = "";
		html = html + "\r\n<SCRIPT LANGUAGE='JavaScript'>";
		html = html + "\r\n   <!--\r\n";

		//显示高级页面
		html = html + " \r\nfunction showAdvance() { ";
		html = html + " \r\n             if(advance.style.display==\"\"){";
		html = html + " \r\n                  advance.style.display=\"none\";";
		if (ModulePermission.isAdvanced())
		{
			html = html + " \r\n                  _xt_list_add_to_favorite.style.display=\"\";";
		}
		html = html + " \r\n             }";
		html = html + " \r\n             else{";
		html = html + " \r\n                  advance.style.display=\"\";";
		html = html + " \r\n                  _user_select_item_area.style.display=\"none\";";

		if (ModulePermission.isAdvanced())
		{
			html = html + " \r\n                  _xt_list_add_to_favorite.style.display=\"none\";";
		}
		html = html + " \r\n             }";
		html = html + " \r\n}";

		//显示 列表选择显示框
		html = html + " \r\nfunction showUserSelectItem() { ";
		html = html + " \r\n             if(_user_select_item_area.style.display==\"\"){";
		html = html + " \r\n                  _user_select_item_area.style.display=\"none\";";
		if (ModulePermission.isAdvanced())
		{
			html = html + " \r\n                  _xt_list_add_to_favorite.style.display=\"\";";
		}
		html = html + " \r\n             }";
		html = html + " \r\n             else{";
		html = html + " \r\n                  _user_select_item_area.style.display=\"\";";
		html = html + " \r\n                  advance.style.display=\"none\";";

		if (ModulePermission.isAdvanced())
		{
			html = html + " \r\n                  _xt_list_add_to_favorite.style.display=\"none\";";
		}

		html = html + " \r\n             }";
		html = html + " \r\n}";

		html = html + this.filterTemplate.buildScript(this.modulId, request);//查询条件的脚本
		if (!TextUtils.isBlank(this.filterTemplate.script))
		{
			html = html + this.filterTemplate.script;
		}
		html = html + "\r\n    //-->";
		html = html + "\r\n</SCRIPT>";
		return html;
	}

	/**
	 * 构造列选择的html代码
	 *
	 * @param defaultSelectedItems
	 * @return
	 */
	private String buildItemSelect(String[] defaultSelectedItems)
	{
		// Builds the column chooser with two multi-selects: non-selected lists visible non-key
		// columns not yet chosen, and selected lists the chosen ids in their given order. With no
		// choice, every visible non-key column counts as chosen.
		String retCrlf = "\r\n";
		ArrayList<String> selectedList = new ArrayList<String>();
		String itemSelectHtml = "";

		if ((defaultSelectedItems != null && defaultSelectedItems.length > 0))
		{
			for (int i = 0; i < defaultSelectedItems.length; i++)
			{
				selectedList.add(defaultSelectedItems[i]);
			}
		}
		else
		{
			for (int i = 0; i < this.columns.size(); i++)
			{
				ListItem li = (ListItem) this.columns.get(i);
				if ((!li.isHidden.equalsIgnoreCase("1")) && (!li.isPrimaryKey.equalsIgnoreCase("1")))
				{
					selectedList.add(li.id);
				}
			}
		}

		String nonSelectHtml = retCrlf + "<td rowspan=\"2\"  " +
				"class='x_list_item_select_value_td'>";
		nonSelectHtml = nonSelectHtml + retCrlf + "<select name=\"nonselectitem\" size=\"10\"  multiple  " +
				"class=\"x_list_item_select_select_td\">";
		String selectHtml = retCrlf + "<td rowspan=\"2\" align=left  " +
				"class='list_advance_select_value_td'>";
		selectHtml = selectHtml + retCrlf + "<select name=\"selectitem\" size=\"10\"  multiple  " +
				"class=\"x_list_item_select_select_td\">";
		for (int i = 0; i < this.columns.size(); i++)
		{
			ListItem li = (ListItem) this.columns.get(i);
			if ((!li.isHidden.equalsIgnoreCase("1")) && (!li.isPrimaryKey.equalsIgnoreCase("1")) && !selectedList.contains(li.id))
			{
				nonSelectHtml = nonSelectHtml + retCrlf + "\t<option value=\"" + li.id + "\" >" + li.itemTitle + "</option>";
			}
		}
		for (int i = 0; i < selectedList.size(); i++)
		{
			String value = selectedList.get(i);
			// Ids without a matching column are dropped, and a match stops at the first column
			// with that id, ignoring case.
			for (int j = 0; j < this.columns.size(); j++)
			{
				ListItem li = (ListItem) this.columns.get(j);
				if (value.equalsIgnoreCase(li.id))
				{
					selectHtml = selectHtml + retCrlf + "\t<option value=\"" + li.id + "\" >" + li.itemTitle + "</option>";
					break;
				}
			}
		}
		nonSelectHtml = nonSelectHtml + retCrlf + "</select>" + retCrlf + "</td>";
		selectHtml = selectHtml + retCrlf + "</select>" + retCrlf + "</td>";

		// The arrow images call copySelectedListItem and selectedListItemMove on form1.
		String addButtonHtml = "" + retCrlf + "<td align=center  class='x_list_item_select_button_td'>";
		addButtonHtml = addButtonHtml + retCrlf + "<img src=\"/emadmin/images/c2/button/list_item_select_right.jpg\"  " +
				"onMouseOver=\"this.style.cursor='hand'\" onClick=\"copySelectedListItem(form1.nonselectitem,form1.selectitem)\"/>";
		addButtonHtml = addButtonHtml + retCrlf + "</td>";

		String upButtonHtml = "" + retCrlf + "<td align=center  class='x_list_item_select_button_td'>";
		upButtonHtml = upButtonHtml + retCrlf + "<img src=\"/emadmin/images/c2/button/list_item_select_up.jpg\"  onMouseOver=\"this.style.cursor='hand'\" " +
				"onClick=\"selectedListItemMove(form1.selectitem,0)\"/>";
		upButtonHtml = upButtonHtml + retCrlf + "</td>";

		String downButtonHtml = "" + retCrlf + "<td align=center  class='x_list_item_select_button_td'>";
		downButtonHtml = downButtonHtml + retCrlf + "<img src=\"/emadmin/images/c2/button/list_item_select_down.jpg\" " +
				" onMouseOver=\"this.style.cursor='hand'\" onClick=\"selectedListItemMove(form1.selectitem,1)\"/>";
		downButtonHtml = downButtonHtml + retCrlf + "</td>";

		String secondRowHtml = "" + retCrlf + "<tr>";
		secondRowHtml = secondRowHtml + retCrlf + "<td align=center  class='x_list_item_select_button_td'>";
		secondRowHtml = secondRowHtml + retCrlf + "<img src=\"/emadmin/images/c2/button/list_item_select_left.jpg\"  " +
				"onMouseOver=\"this.style.cursor='hand'\" onClick=\"copySelectedListItem(form1.selectitem,form1.nonselectitem)\"/>";
		secondRowHtml = secondRowHtml + retCrlf + "</td>";
		secondRowHtml = secondRowHtml + downButtonHtml + "</td>";
		secondRowHtml = secondRowHtml + retCrlf + "</tr>";

		// The chooser starts hidden. Its save image resubmits the search, so init saves the
		// selectitem values.
		itemSelectHtml = itemSelectHtml + retCrlf + "<div id='_user_select_item_area' style='display:none' >";
		itemSelectHtml = itemSelectHtml + retCrlf + "<table class='x_list_item_select_table' cellspacing=\"0\" ><tr>";
		itemSelectHtml = itemSelectHtml + retCrlf + "    <td align=center  class='x_list_item_select_title_td'>备选择列</td>";
		itemSelectHtml = itemSelectHtml + retCrlf + "    <td align=right  class='x_list_item_select_title_td'>&nbsp;</td>";
		itemSelectHtml = itemSelectHtml + retCrlf + "    <td align=center  class='x_list_item_select_title_td_select'>已选择列</td>";
		itemSelectHtml = itemSelectHtml + retCrlf + "    <td align=right  class='x_list_item_select_title_td'>&nbsp;</td>";
		itemSelectHtml = itemSelectHtml + retCrlf + " </tr>";
		itemSelectHtml = itemSelectHtml + retCrlf + "  <tr>";
		itemSelectHtml = itemSelectHtml + retCrlf + nonSelectHtml;
		itemSelectHtml = itemSelectHtml + retCrlf + addButtonHtml;
		itemSelectHtml = itemSelectHtml + retCrlf + selectHtml;
		itemSelectHtml = itemSelectHtml + retCrlf + upButtonHtml;
		itemSelectHtml = itemSelectHtml + retCrlf + "  </tr>";
		itemSelectHtml = itemSelectHtml + retCrlf + secondRowHtml;
		itemSelectHtml = itemSelectHtml + retCrlf + "</table>";
		itemSelectHtml = itemSelectHtml + retCrlf + "<div class=\"x_list_item_select_button_div\"><img src=\"/emadmin/images/c2/" +
				"button/list_item_select_save.gif\"  onMouseOver=\"this.style.cursor='hand'\" onClick=\"formSearchsubmit()\" /></div> ";
		itemSelectHtml = itemSelectHtml + retCrlf + "</div>";
		return itemSelectHtml;
	}

	public String buildAdvanceSelect(String[] defaultSelectedItems)
	{
		// Same two-select chooser as buildItemSelect, with taller lists and plain buttons. It
		// returns a bare table without the hidden wrapper or save button, and nothing is stored on
		// the instance.
		String retCrlf = "\r\n";
		ArrayList<String> selectedList = new ArrayList<String>();
		String itemSelectHtml = "";

		if ((defaultSelectedItems != null) && (defaultSelectedItems.length > 0))
		{
			for (int i = 0; i < defaultSelectedItems.length; i++)
			{
				selectedList.add(defaultSelectedItems[i]);
			}
		}
		else
		{
			for (int i = 0; i < this.columns.size(); i++)
			{
				ListItem li = (ListItem) this.columns.get(i);
				if ((!li.isHidden.equalsIgnoreCase("1")) && (!li.isPrimaryKey.equalsIgnoreCase("1")))
				{
					selectedList.add(li.id);
				}
			}
		}

		String nonSelectHtml = retCrlf + "<td rowspan=\"2\"  " +
				"class='x_list_item_select_value_td'>";
		nonSelectHtml = nonSelectHtml + retCrlf + "<select name=\"nonselectitem\" size=\"20\"  multiple class=\"x_list_item_select_select_td\">";
		String selectHtml = retCrlf + "<td rowspan=\"2\"  " +
				"class='x_list_item_select_value_td'>";
		selectHtml = selectHtml + retCrlf + "<select name=\"selectitem\" size=\"20\"  multiple  class=\"x_list_item_select_select_td\">";
		for (int i = 0; i < this.columns.size(); i++)
		{
			ListItem li = (ListItem) this.columns.get(i);
			if ((!li.isHidden.equalsIgnoreCase("1")) && (!li.isPrimaryKey.equalsIgnoreCase("1")) && !selectedList.contains(li.id))
			{
				nonSelectHtml = nonSelectHtml + retCrlf + "\t<option value=\"" + li.id + "\" >" + li.itemTitle + "</option>";
			}
		}
		for (int i = 0; i < selectedList.size(); i++)
		{
			String value = selectedList.get(i);
			for (int j = 0; j < this.columns.size(); j++)
			{
				ListItem li = (ListItem) this.columns.get(j);
				if (value.equalsIgnoreCase(li.id))
				{
					selectHtml = selectHtml + retCrlf + "\t<option value=\"" + li.id + "\" >" + li.itemTitle + "</option>";
					break;
				}
			}
		}
		nonSelectHtml = nonSelectHtml + retCrlf + "</select>" + retCrlf + "</td>";
		selectHtml = selectHtml + retCrlf + "</select>" + retCrlf + "</td>";

		//添加
		String addButtonHtml = "" + retCrlf + "<td align=center  class='x_list_item_select_button_td'>";
		addButtonHtml = addButtonHtml + retCrlf + "<input type=\"button\" value=\"  -->  \" name=\"add\" " +
				"onClick=\"copySelectedListItem(form1.nonselectitem,form1.selectitem)\">";
		addButtonHtml = addButtonHtml + retCrlf + "</td>";

		//上移
		String upButtonHtml = "" + retCrlf + "<td align=center  class='x_list_item_select_button_td'>";
		upButtonHtml = upButtonHtml + retCrlf + "<input type=\"button\" value=\"  上移  \" name=\"up\" " +
				"onClick=\"selectedListItemMove(form1.selectitem,0)\">";
		upButtonHtml = upButtonHtml + retCrlf + "</td>";

		//下移
		String downButtonHtml = "" + retCrlf + "<td align=center  class='x_list_item_select_button_td'>";
		downButtonHtml = downButtonHtml + retCrlf + "<input type=\"button\" value=\"  下移  \" name=\"down\" " +
				"onClick=\"selectedListItemMove(form1.selectitem,1)\">";
		downButtonHtml = downButtonHtml + retCrlf + "</td>";

		//删除
		String secondRowHtml = "" + retCrlf + "<tr>";
		secondRowHtml = secondRowHtml + retCrlf + "<td align=center  class='x_list_item_select_button_td'>";
		secondRowHtml = secondRowHtml + retCrlf + "<input type=\"button\" value=\"  <--  \" name=\"del\" " +
				"onClick=\"copySelectedListItem(form1.selectitem,form1.nonselectitem)\">";
		secondRowHtml = secondRowHtml + retCrlf + "</td>";
		secondRowHtml = secondRowHtml + downButtonHtml + "</td>";
		secondRowHtml = secondRowHtml + retCrlf + "</tr>";

		itemSelectHtml = itemSelectHtml + retCrlf + "<table  class='x_list_item_select_table' cellspacing=\"0\" align=\"center\">";
		itemSelectHtml = itemSelectHtml + retCrlf + " <tr>";
		itemSelectHtml = itemSelectHtml + retCrlf + "    <td align=center  class='list_advance_select_title_td'>备选择列</td>";
		itemSelectHtml = itemSelectHtml + retCrlf + "    <td align=right  class='list_advance_select_title_td'>&nbsp;</td>";
		itemSelectHtml = itemSelectHtml + retCrlf + "    <td align=center  class='list_advance_select_title_td'>已选择列</td>";
		itemSelectHtml = itemSelectHtml + retCrlf + "    <td align=right  class='list_advance_select_title_td'>&nbsp;</td>";
		itemSelectHtml = itemSelectHtml + retCrlf + " </tr>";
		itemSelectHtml = itemSelectHtml + retCrlf + "  <tr>";
		itemSelectHtml = itemSelectHtml + retCrlf + nonSelectHtml;
		itemSelectHtml = itemSelectHtml + retCrlf + addButtonHtml;
		itemSelectHtml = itemSelectHtml + retCrlf + selectHtml;
		itemSelectHtml = itemSelectHtml + retCrlf + upButtonHtml;
		itemSelectHtml = itemSelectHtml + retCrlf + "  </tr>";
		itemSelectHtml = itemSelectHtml + retCrlf + secondRowHtml;
		itemSelectHtml = itemSelectHtml + retCrlf + "</table>";
		return itemSelectHtml;
	}

	/**
	 * 生成关键字搜索栏、高级搜索区域以及列选择区域的 html
	 */
	public String buildSearchBar(HttpServletRequest request)
	{
		// Builds the keyword bar, hidden paging and mode fields, scheme and hot links, hidden
		// inputs, the advanced search div, the column chooser and scripts. It needs init first for
		// filterTemplate, schemes and itemSelectHtml.
		LoginUser userInfo = new LoginUser();
		userInfo.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
		String html = "<table id=\"x_list_keyword_search_table\" class='x_list_keyword_search_table' cellspacing='0'><tr><td  class='x_list_keyword_search_td' id='search_td'>";
		if (this.listModule != null)
		{
			html = html + "<span   class='x_list_keyword_search_keyword_span'>" + this.listModule.html + "&nbsp;&nbsp;</span>";
			if (this.modulId.endsWith("countModul"))
			{
				html = html + "&nbsp;&nbsp;<input type=\"button\" onClick=\"formCountSearchsubmit()\" value=\"开始统计\"> ";
			}
		}
		// sum_count -1 and start_page 1 go out with every search, so a new search starts from the
		// first page.
		html = html + "<input type='hidden' name='is_group' value='" + this.isGroup + "'>";
		html = html + "<input type='hidden' name='sum_count' value='-1'>";
		html = html + "<input type='hidden' name='start_page' value='1'>";
		if (this.searchItems.length > 0)
		{
			html = html + "<span  class='x_list_keyword_search_keyword_span1'>";
			// The keyword box is narrower when the date-range block shares the bar. Without
			// keyword columns the keyword is kept in a hidden input.
			html = html + "<input size='" + (this.listModule != null ? "6" : "16") +
					"' class='x_list_keyword_search_keyword_input' type=text name='keyword' value=\"" +
					TextUtils.escapeHtmlAttr(this.keyword) + "\" onkeydown=\"if(event.keyCode==13){formSearchsubmit()}\"></span>";
			html = html + "&nbsp;&nbsp;&nbsp;<span id='list_search' class='x_list_keyword_search_keyword_span3'><img src='/emadmin/images/c2/button/list_search.gif' id='searchbtn' class='x_list_keyword_search_keyword_searchbtn' onClick=\"formSearchsubmit()\"  onMouseOver=\"this.style.cursor='hand'\"  border='0'/></span>";
		}
		else
		{
			html = html + "<input type=hidden readonly name='keyword' value=\"" + TextUtils.escapeHtmlAttr(this.keyword) + "\">";
		}
		if (request.getParameter("schemeid") != null)
		{
			// The submitted schemeid is escaped for an attribute before it is echoed back.
			String schemeid = request.getParameter("schemeid")
					.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
			html = html + "<input type='hidden' name='schemeid' value=\"" + schemeid + "\">";
		}
		// The advanced search and column chooser icons appear only when the list has filter items.
		if (this.filterItems != null && this.filterItems.length > 0)
		{
			if (this.displayAdvanceSelect.equalsIgnoreCase("1"))
			{
				html = html + "&nbsp;&nbsp;&nbsp;<span id='list_adv_search' class='x_list_keyword_search_keyword_span2'><img src='/emadmin/images/c2/button/list_adv_search.gif' onClick=\"showAdvance()\"  onMouseOver=\"this.style.cursor='hand'\"  border='0'/>";
			}
			if (this.displayItemSelect.equalsIgnoreCase("1"))
			{
				html = html + "&nbsp;&nbsp;<img src='/emadmin/images/c2/button/list_item_select.gif' onClick=\"showUserSelectItem()\"   onMouseOver=\"this.style.cursor='hand'\"  border='0'/>";
			}
		}
		// The favorite span is always emitted with its id, even empty, because the scripts toggle
		// _xt_list_add_to_favorite.
		if (this.displayFavorite.equalsIgnoreCase("1"))
		{
			if (!this.displayMode.equalsIgnoreCase("batch") && !this.displayMode.equalsIgnoreCase("copy"))
			{
				html = html + "<span id='_xt_list_add_to_favorite' class='x_list_keyword_search_keyword_span2'>&nbsp;&nbsp;<img src=\"/emadmin/images/c2/button/list_favourit_add.gif\"  onClick=\"do_add_to_filter_collection()\" onMouseOver=\"this.style.cursor='hand'\"  border='0'/></span>";
			}
			else
			{
				html = html + "<span id='_xt_list_add_to_favorite'></span>";
			}
		}
		else
		{
			html = html + "<span id='_xt_list_add_to_favorite'></span>";
		}
		if (this.schemes.size() > 0 && !this.displayMode.equalsIgnoreCase("batch") && !this.displayMode.equalsIgnoreCase("copy"))
		{
			html = html + "<span class='x_list_keyword_search_keyword_span2'>&nbsp;&nbsp;" + ListFilterScheme.buildSchemeLinks(this) + "</span>";
		}
		html = html + "</td><td class='x_list_keyword_search_td_right' id='search_td_r'>&nbsp;</td></tr></table>";
		// Hot scheme links open the list with the default scheme id listId_d.
		String hotUrl = buildListUrl() + "&schemeid=" + this.listId + "_d";
		if (this.displayHot.equalsIgnoreCase("1"))
		{
			html = html + ListFilterScheme.buildHotSchemes(this, hotUrl);
		}
		html = html + buildHiddenInputs();
		html = html + "\r\n";
		// The advanced panel starts open only when init saw the filter template change.
		if (this.advanceOpen)
		{
			html = html + "\r\n<div id=advance style=''>";
		}
		else
		{
			html = html + "\r\n<div id=advance style='display:none'>";
		}
		html = html + "<div class=\"x_list_search_advance_button_div\">";
		html = html + "<img src=\"/emadmin/images/c2/button/list_start_serach.gif\"  onClick=\"formSearchsubmit()\"  onMouseOver=\"this.style.cursor='hand'\"  border='0'/>&nbsp;&nbsp;";
		if (this.setupFilter.equalsIgnoreCase("1"))
		{
			html = html + "<img src=\"/emadmin/images/c2/button/list_adv_select_filter.gif\"  onClick=\"do_set_filter_item()\"  onMouseOver=\"this.style.cursor='hand'\"  border='0'/>&nbsp;&nbsp;&nbsp;&nbsp;";
		}
		html = html + "\r\n</div>";
		html = html + "\r\n<table class='x_list_search_advance_table'  cellspacing=\"0\" align=\"center\">";
		html = html + "\r\n<tr><td colspan='2' class='x_list_search_advance_title_td'><img src=\"/emadmin/images/c2/icon/list_advance_search_title.gif\" align=bottom>&nbsp;&nbsp;高级搜索设置&nbsp;&nbsp;</td></tr>";
		html = html + this.filterTemplate.buildHtmlRows(request);
		html = html + "\r\n</table>";
		html = html + "<div class=\"x_list_search_advance_button_div\">";
		html = html + "<img src=\"/emadmin/images/c2/button/list_start_serach.gif\"  onClick=\"formSearchsubmit()\"  onMouseOver=\"this.style.cursor='hand'\"  border='0'/>&nbsp;&nbsp;";
		if (this.setupFilter.equalsIgnoreCase("1"))
		{
			html = html + "<img src=\"/emadmin/images/c2/button/list_adv_select_filter.gif\"  onClick=\"do_set_filter_item()\"  onMouseOver=\"this.style.cursor='hand'\"  border='0'/>&nbsp;&nbsp;&nbsp;&nbsp;";
		}
		html = html + "\r\n</div>";
		html = html + "\r\n</div>";
		html = html + this.itemSelectHtml;
		return html + buildScripts(request);
	}

	/**
	 * 可见列数加上操作列和行号列
	 */
	public int getDisplayColumnCount()
	{
		// Counts visible columns plus 2 for the action and row number cells. For example, 5
		// columns with 1 hidden give 6. renderSimpleList uses it as the title colspan.
		int size = this.columns.size();
		for (int i = 0; i < this.columns.size(); i++)
		{
			if (((ListItem) this.columns.get(i)).isHidden.equalsIgnoreCase("1"))
			{
				size--;
			}
		}
		return size + 2;
	}

	/**
	 * 生成简单样式的列表 html
	 */
	public String renderSimpleList(HttpServletRequest request)
	{
		// Lighter render: a title row, then for each row the action cell first and the visible
		// cells after. There is no merging, totals or warning colouring.
		LoginUser userInfo = new LoginUser();
		userInfo.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
		// 与 renderList 相同：非分组列表不查汇总笔数列（count(*) 无 group by）
		for (int i = 0; !this.isGroup.equals("1") && i < this.columns.size(); i++)
		{
			if (((ListItem) this.columns.get(i)).tableColName.equals("count_row"))
			{
				// remove(i--) removes the column and steps back one, so the shifted next column is
				// still checked.
				this.columns.remove(i--);
			}
		}
		PageNavigator pages = ListSqlBuilder.queryPage(this, request, true);
		String html = "" + "\r\n<form name=\"_list_" + this.listId + "_form\">";
		html = html + "\r\n<table  width='100%' class='list_table'  cellpadding='0' cellspacing='0' >";
		html = html + "\r\n      <tr>";
		html = html + "\r\n        <td class='list_title_td0' align='center' colspan='" + getDisplayColumnCount() + "' nowrap>";
		MainRecordKey key = MainRecordKey.fromRequest(request, this.tableNames[0]);
		if (TextUtils.isBlank(key.mainValue))
		{
			html = html + "\r\n            <div class='list_div1'>" + filterTitle + "</div>";
		}
		else
		{
			html = html + "\r\n            <div class='list_div1'>" + filterTitle + "</div>";
		}
		html = html + "\r\n        </td>";
		html = html + "\r\n      </tr>";
		html = html + "\r\n      <tr>";
		html = html + "\r\n          <td class='list_title_td1' align='center' nowrap>操作</td>";
		for (int i = 0; i < this.columns.size(); i++)
		{
			ListItem li = (ListItem) this.columns.get(i);
			if (!li.isHidden.equalsIgnoreCase("1"))
			{
				html = html + "\r\n        <td class='list_title_td1' align='center' nowrap>" + TextUtils.escapeAngleBrackets(li.itemTitle) + "</td>";
			}
		}
		html = html + "\r\n      </tr>";

		// The flat result uses the same layout as renderList: a row number, then one value per
		// column.
		int colCnt = this.columns.size() + 1;
		int billnum = pages.items.length;
		String title = "";
		String mainKeyColName = "";
		TableDefine listTable = TableMetaHelper.getTableInfo(this.tableNames[0]);
		if (!TextUtils.isBlank(listTable.nameCol))
		{
			mainKeyColName = listTable.nameCol;
		}
		String lrrq = "";
		for (int j = 1; pages != null && j < billnum; j += colCnt)
		{
			html = html + "\r\n      <tr>";
			String currid = "";
			boolean enableAction = true;
			String cellsHtml = "";
			for (int k = 0; k < this.columns.size(); k++)
			{
				ListItem li = (ListItem) this.columns.get(k);
				String tempstr1 = TextUtils.escapeAngleBrackets((String) pages.items[j + k]);
				li.cellValue = tempstr1;
				if (li.isPrimaryKey.equalsIgnoreCase("1"))
				{
					currid = tempstr1;
				}
				if (li.tableColName.equalsIgnoreCase(mainKeyColName))
				{
					title = li.itemTitle + "是" + tempstr1;
				}
				if (li.tableColName.equalsIgnoreCase(lrrq))
				{
					lrrq = tempstr1;
				}
				// Here a shzt value of 1 turns the row's actions off.
				if (li.tableColName.equalsIgnoreCase("shzt") && tempstr1.equalsIgnoreCase("1"))
				{
					enableAction = false;
				}
				if (!li.isHidden.equalsIgnoreCase("1"))
				{
					if (li.itemType.equalsIgnoreCase("080") && !TextUtils.isBlank(tempstr1))
					{
						// In this view an attachment value is split on "|" into a file name and a
						// title. It links straight to /upload and puts the column's otherProperty
						// into the tag.
						String[] files = TextUtils.splitTrimmed(tempstr1, "|");
						if (files.length <= 0)
						{
							tempstr1 = "";
						}
						else if (TextUtils.isFlashFile(files[0]))
						{
							tempstr1 = "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\" " +
									li.otherProperty + ">\r\n" +
									"  <param name=\"movie\" value=\"flash/index.swf\">\r\n" +
									"  <param name=\"quality\" value=\"high\">\r\n" +
									"  <embed src=\"" + files[0] + "\" quality=\"high\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" type=\"application/x-shockwave-flash\" " +
									li.otherProperty + "></embed>\r\n" +
									"</object>";
						}
						else if (TextUtils.isImageFile(files[0]))
						{
							tempstr1 = "<img src=\"/upload/" + files[0] + "\" " + li.otherProperty + ">";
						}
						else if (!TextUtils.isBlank(files[0]))
						{
							tempstr1 = "<a href=\"/upload/" + files[0] + "\">" + files[1] + " " + li.otherProperty + "</a>";
						}
					}
					if (!TextUtils.isBlank(li.optionId) && !TextUtils.isBlank(tempstr1))
					{
						tempstr1 = OptionSourceService.getOptionLabel(li.optionId, tempstr1);
					}
					if (TextUtils.isBlank(tempstr1))
					{
						tempstr1 = "&nbsp;";
					}
					// Cells are collected first so the action cell can be written before them.
					cellsHtml = cellsHtml + "\r\n          <td class='list_content_td0'>" + tempstr1 + "&nbsp;</td>";
				}
			}
			html = html + "\r\n          <td class='list_content_td0'  nowrap>";
			String currentUrl = request.getRequestURI() + "?" + request.getQueryString();
			html = html + buildRowActions(currid, request, currentUrl, enableAction, title, lrrq);
			html = html + "&nbsp;</td>";
			html = html + cellsHtml;
			html = html + "\r\n      </tr>";
		}
		html = html + "\r\n</table>";
		html = html + "\r\n</form>";
		return html + "\r\n";
	}

	/**
	 * Only sets restrictions and never clears them. Columns the user may not update become hidden,
	 * and filter items with no default filter and no column right are disabled.
	 */
	public void applyPermissions(HttpServletRequest request)
	{
		// 没有列权限的列设为隐藏
		for (int k = 0; k < this.columns.size(); k++)
		{
			ListItem li = (ListItem) this.columns.get(k);
			if (!PermissionChecker.canUpdateColumn(request, li.tableName, li.tableColName))
			{
				li.isHidden = "1";
			}
		}

		// 查询条件：没有默认条件且没有列权限的不可用
		for (int i = 0; filterItems != null && i < filterItems.length; i++)
		{
			if (TextUtils.isBlank(filterItems[i].defaultFilter) &&
					!PermissionChecker.canUpdateColumn(request, filterItems[i].tableName, filterItems[i].colName))
			{
				filterItems[i].enabled = "0";
			}
		}
	}

	public String getSortString()
	{
		// In detail mode with a user sort that is not count_row, the configured order on the same
		// table and column is removed and the user's order goes first. For example [a.x asc, a.y
		// desc] with a user a.y asc gives "a.y asc,a.x asc".
		if (isGroup.equals("0") && !TextUtils.isBlank(this.sortOrder.orderId) &&
				!this.sortOrder.colName.equalsIgnoreCase("count_row"))
		{
			ArrayList sortOrders = this.sortOrders;
			ListOrderItem curOrder = this.sortOrder;

			for (int i = 0; i < sortOrders.size(); i++)
			{
				if (((ListOrderItem) sortOrders.get(i)).tableName.equalsIgnoreCase(curOrder.tableName) &&
						((ListOrderItem) sortOrders.get(i)).colName.equalsIgnoreCase(curOrder.colName))
				{
					sortOrders.remove(i);
					break;
				}
			}
			this.sortOrders.add(0, this.sortOrder);
		}

		ArrayList sortOrders = this.sortOrders;
		String result = "";
		// Each order is written as "table.col type" and joined with commas. An empty list gives
		// "".
		for (int i = 0; i < sortOrders.size(); i++)
		{
			ListOrderItem order = (ListOrderItem) sortOrders.get(i);
			if (i > 0)
			{
				result = result + ",";
			}
			result = result + order.tableName + "." + order.colName + " " + order.orderType;
		}
		return result;
	}

	public String getColumnTitles()
	{
		// Visible titles in brackets joined by ";", for example "[名称];[日期]". Hidden columns are
		// skipped.
		String result = "";
		int count = 0;
		for (int i = 0; i < this.columns.size(); i++)
		{
			ListItem li = (ListItem) this.columns.get(i);
			if (li.isHidden.equalsIgnoreCase("1"))
			{
				continue;
			}
			if (count > 0)
			{
				result = result + ";";
			}
			result = result + "[" + li.itemTitle + "]";
			count++;
		}
		return result;
	}

	/**
	 * Returns the first column whose title matches, ignoring case, or "" when none does.
	 */
	public String getColumnIdByTitle(String title)
	{
		for (int i = 0; i < this.columns.size(); i++)
		{
			if (((ListItem) this.columns.get(i)).itemTitle.equalsIgnoreCase(title))
			{
				return ((ListItem) this.columns.get(i)).id;
			}
		}
		return "";
	}

	/**
	 * Returns the title of the first column whose id matches, ignoring case, or "" when none does.
	 */
	public String getColumnTitleById(String id)
	{
		for (int i = 0; i < this.columns.size(); i++)
		{
			if (((ListItem) this.columns.get(i)).id.equalsIgnoreCase(id))
			{
				return ((ListItem) this.columns.get(i)).itemTitle;
			}
		}
		return "";
	}

	/**
	 * 确定 groupColFlags（部门权限列）、qxColFlags（人员权限列）的类型标记，类型为 031、032、051 的记为 1
	 */
	private void initColumnFlags()
	{
		// Looks up each permission column among the main table's columns. A missing column or
		// another item type gives "0", for example {bm_id(031), memo} gives {"1","0"}.
		this.groupColFlags = new String[this.qxBmCols.length];
		for (int i = 0; i < this.qxBmCols.length; i++)
		{
			ListItem li = ListItem.findByTableCol(this.columns, tableNames[0], this.qxBmCols[i]);
			if ((li != null) &&
					((li.itemType.equalsIgnoreCase("031")) ||
							(li.itemType.equalsIgnoreCase("032")) ||
							(li.itemType.equalsIgnoreCase("051"))))
			{
				this.groupColFlags[i] = "1";
			}
			else
			{
				this.groupColFlags[i] = "0";
			}
		}
		this.qxColFlags = new String[this.qxRyCols.length];
		for (int i = 0; i < this.qxRyCols.length; i++)
		{
			ListItem li = ListItem.findByTableCol(this.columns,
					tableNames[0], this.qxRyCols[i]);
			if ((li != null) && ((li.itemType.equalsIgnoreCase("031")) ||
					(li.itemType.equalsIgnoreCase("032")) || (li.itemType.equalsIgnoreCase("051"))))
			{
				this.qxColFlags[i] = "1";
			}
			else
			{
				this.qxColFlags[i] = "0";
			}
		}
	}

	public String buildReportTitle(HttpServletRequest request)
	{
		// Only reports get this block. It wraps the toolbar buttons with their middle class
		// switched to the report variant.
		String result = "";
		if (!isReport)
		{
			return result;
		}
		String retCrlf = "\r\n";
		result = result + "<div id='titleDiv' style='z-index:2;margin-right:-3px;float:left;position:relative;'>" + retCrlf;
		result = result + "<table width=\"100%\"  border=\"0\" cellpadding=\"0\" cellspacing=\"0\">" + retCrlf;
		result = result + " <tr>" + retCrlf;
		result = result + "\t<td  style=\"padding-right:10px;padding-top:1px;text-align:right;\">" + retCrlf;
		result = result + "\t<%--更换按钮样式--%>" + retCrlf;
		result = result + "\t\t" + buildButtons(request).replaceAll("x_button_div_middle", "x_report_button_div_middle") + retCrlf;
		result = result + "\t</td>" + retCrlf;
		result = result + "  </tr>" + retCrlf;
		result = result + " </table>" + retCrlf;
		result = result + " </div>" + retCrlf;
		return result;
	}

	/**
	 * 列表返回链：进入下级列表前记下模块和主记录，返回上级时取回
	 */
	static final class ListRetBackup
	{
		/**
		 * Fields start as "" so a backup that is not found still compares and concatenates without
		 * null checks.
		 */
		String modulId = "";
		String mainCn = "";
		String mainId = "";
		String lastListretId = "";

		/**
		 * Stores the four fields under a new sequence id and returns that id, which init keeps as
		 * returnArgs.
		 */
		String save()
		{
			String id = TextUtils.nextSequenceId();
			UpdateUtil.executeUpdate("insert into xt_list_ret_backup (id,modul_id,main_cn,main_id,last_listret_id) values ('" + id + "','" +
					modulId + "','" + mainCn + "','" + mainId + "','" + lastListretId + "')");
			return id;
		}

		/**
		 * An unknown id gives a backup with every field "". init then sees a module that differs
		 * from its own and starts a new chain link.
		 */
		static ListRetBackup loadBackup(String id)
		{
			ListRetBackup bak = new ListRetBackup();
			String[] rs = QueryUtil.query("select modul_id,main_cn,main_id,last_listret_id from xt_list_ret_backup where id = '" + id + "'");
			if (rs != null && rs.length >= 4)
			{
				bak.modulId = rs[0];
				bak.mainCn = rs[1];
				bak.mainId = rs[2];
				bak.lastListretId = rs[3];
			}
			return bak;
		}
	}

	/**
	 * 查询方案模板缓存，取出的总是复本
	 */
	public static final class FilterSchemeCache
	{
		private static FormCache cache = new FormCache();

		/**
		 * The cache is keyed by template id. When AppConfig.statusFlag is not "1", the template is
		 * rebuilt on every call and replaces the cached one. The caller gets the result of copy(),
		 * not the cached instance.
		 */
		public static synchronized FilterTemplate getScheme(String templateId)
		{
			FilterTemplate template = (FilterTemplate) cache.get(templateId);
			if (template == null || !AppConfig.statusFlag.equalsIgnoreCase("1"))
			{
				template = new FilterTemplate(templateId);
				cache.put(templateId, template);
			}
			return template.copy();
		}

		/**
		 * Drops every cached template, so the next getScheme for each id builds it again.
		 */
		public static void clearCache()
		{
			cache.clear();
		}
	}
}
