/*
 * Builds the HTML and JavaScript for pick-list popup windows from per-popup settings held in
 * PopupConfig and from paged query results held in PageNavigator. getPopup keeps a shared,
 * case-insensitive cache of loaded configs and returns a copy whose title and column lists keep
 * only the columns the user may update. buildPopupHtml (single pick), buildBachPopupHtml (checkbox
 * pick kept across pages) and buildTreePopupHtml (option-source tree, option list, or multi-row
 * pick) each follow the same steps: load a config, query a page, render a search form, echo the
 * request context as hidden inputs, render a result table and pager, then emit a script that fills
 * a myValues array for the page's own script to read. Any failure inside them leaves through
 * rethrow as an unchecked throwable.
 */
package com.lf.lfbase.common;

import java.net.URLDecoder;
import java.sql.ResultSet;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.PageNavigator;
import com.lf.lfbase.util.TextUtils;

/**
 * Every member is static, and the cache is the only shared state, so the class is used only
 * through its methods and is never instantiated for its own data.
 */
public final class PopupHelper {

	/**
	 * Holds one loaded PopupConfig per trimmed popup id for all requests; getPopup fills it
	 * lazily, and only clearCache empties it, so an edited popup definition is not seen until
	 * clearCache runs.
	 */
	private static final CaseInsensitiveMap cache = new CaseInsensitiveMap();

	/**
	 * Returns a request-specific copy of a cached popup config; popupId must be non-null because
	 * it is trimmed before lookup, and a null request skips the column filtering and returns the
	 * copy unchanged.
	 */
	public static PopupConfig getPopup(String popupId, HttpServletRequest request) {
		try {
			// The key is trimmed on both get and put, so " win_a " and "win_a" share one entry,
			// while load still receives the untrimmed id.
			PopupConfig config = (PopupConfig)cache.get(popupId.trim());
			if (config == null) { 
				config = new PopupConfig();
				config.load(popupId);
				cache.put(popupId.trim(), config);
			} 


			//复制一份
			PopupConfig c = config.copy(); 
			// Column filtering rewrites popupListTitle and displayColNames on c, the value
			// returned by copy(), and leaves the cached config's own fields alone.
			if (request != null) { 
				HttpServletRequest req = request;
				PopupConfig sysPopupCfgObj = c; 
				String[] strTemp, strHeaderID;
				// Titles and columns pair by position, so both lists must have the same non-zero
				// count; a mismatch throws with a configuration-error message, which rethrow
				// passes out unchecked.
				strTemp = TextUtils.splitTrimmed(sysPopupCfgObj.popupListTitle, ",");
				strHeaderID = TextUtils.splitTrimmed(sysPopupCfgObj.displayColNames, ",");
				if (!(strTemp.length == strHeaderID.length && strTemp.length > 0)) {
					throw new Exception (sysPopupCfgObj.popupListTitle + "系统设置错误,显示标题与数据库定义列数不对应，请联系系统管理人员！ ");
				}
				// Both lists are rebuilt from empty, keeping a title-column pair only when the
				// user may update that column; each kept entry ends with a comma, so with titles
				// "Name,Code,Price" and update rights on name and price only, the result is
				// "Name,Price," and "name,price,", and with no rights both become empty.
				sysPopupCfgObj.popupListTitle = "";
				sysPopupCfgObj.displayColNames = "";
				for(int j = 0; j < strHeaderID.length; j++)
				{
					// The check uses the config's tableName and the column name at the same index
					// as the title, which keeps each title attached to its own column.
					if (PermissionChecker.canUpdateColumn(req, sysPopupCfgObj.tableName, strHeaderID[j])) {
						sysPopupCfgObj.popupListTitle += strTemp[j] + ",";
						sysPopupCfgObj.displayColNames += strHeaderID[j] + ",";
					}
				}
			}
			return c;
		} catch (Throwable t) {
			// rethrow always throws, so this throw statement is never reached; it only lets the
			// compiler accept that the catch block ends the method.
			throw rethrow(t);
		}
	} 

	/**
	 * After this call each getPopup call loads its popup again on first use and caches the new
	 * result.
	 */
	public static void clearCache() {
		cache.clear();
	}

	/**
	 * Finds a display name for a popup value: the first item_name row whose table is tableName and
	 * whose item_popup_value_item_ids starts with id (the LIKE pattern is id followed by %), with
	 * the pop-up source id non-empty; if the query gives nothing, the id itself is returned.
	 */
	public static String lookupItemName(String tableName, String id) {
		// escapeSql doubles quotes in both values, but % and _ inside id still act as LIKE
		// wildcards in the prefix match.
		String sql = "select top 1 item_name from xt_bill_area_item a,xt_bill_area b  where a.area_id = b.area_id and item_popup_source_id <> '' and b.table_name = '" + escapeSql(tableName) + "' " + " and item_popup_value_item_ids like '" + escapeSql(id) + "%' ";
		String[] row = QueryUtil.query(sql);
		// Only the first element of the returned array is used, so further matches are ignored.
		if (row.length > 0) {
			return row[0];
		} else {
			return id;
		}
	} 

	/**
	 * Writes a script block defining myValues as a two-dimensional array built from nav.items, a
	 * flat array read in strides of nav.startPage values per row; for example 6 items with
	 * startPage 3 gives myValues = new Array(2) with rows 0 and 1 of 3 entries each. startPage
	 * must be positive and items.length a multiple of it, or the division or the items[i + j] read
	 * fails.
	 */
	private static String buildPopScript(PageNavigator nav, TableDefine tableInfo) {
		String ln = "\r\n";
		String ret = "";
		ret += "<script language=\"JavaScript\">" + ln;
		ret += "<!--" + ln;
		// clicked_index starts at -1 here, meaning no row chosen; buildPopScriptWithValues starts
		// it at the row count instead.
		ret += "var clicked_index=-1;" + ln;
		ret += "var pop_col_num=" + nav.startPage + ";" + ln;
		ret += "var myValues= new Array(" + nav.items.length / nav.startPage + ");" + ln;
		// Column names for formatting come from nav.queryString and are used one slot behind: row
		// slot j (j > 0) is formatted with column j - 1, and slot 0 is written unformatted.
		String[] arColumns = TextUtils.splitTrimmed(nav.queryString,",");
		for (int i = 0; i < nav.items.length; i += nav.startPage) {
			ret += "myValues[" + i / nav.startPage + "] = new Array(" + nav.startPage + ");" + ln;
			for (int j = 0; j < nav.startPage; j++) {
				String s = (String) nav.items[i + j];
				// The replacement string becomes a backslash plus quote, so each " turns into \"
				// and the value stays inside the double-quoted JS literal written below.
				s = s.replaceAll("\"", "\\\\\"");
				if (j > 0) {
					s = tableInfo.formatValue(arColumns[j - 1],s);
				}
				// CRLF pairs are replaced by "#@" so a multi-line value does not break the
				// one-line JS string; a lone \n is left as it is.
				ret += "myValues[" + i / nav.startPage + "][" + j + "] = \"" + s.replaceAll("\r\n", "#@") + "\";" + ln;
			}
		}
		ret += "-->" + ln;
		ret += "</script>" + ln;
		return ret;
	}


	/**
	 * Same layout as buildPopScript, but the column names come from the caller's queryString and
	 * clicked_index is set to the row count; for 12 items with startPage 4 that is 3, the same
	 * number passed to new Array.
	 */
	private static String buildPopScriptWithValues(PageNavigator nav, String queryString,TableDefine tableInfo) {
		String ln = "\r\n";
		String ret = "";
		ret += "<script language=\"JavaScript\">" + ln;
		ret += "<!--" + ln;
		ret += "var clicked_index=" + nav.items.length / nav.startPage + ";" + ln;
		ret += "var pop_col_num=" + nav.startPage + ";" + ln;
		ret += "var myValues= new Array(" + nav.items.length / nav.startPage + ");" + ln;
		String[] arColumns = TextUtils.splitTrimmed(queryString, ",");
		for (int i = 0; i < nav.items.length; i += nav.startPage) {
			ret += "myValues[" + i / nav.startPage + "] = new Array(" + nav.startPage + ");" + ln;
			for (int j = 0; j < nav.startPage; j++) {
				String s = (String) nav.items[i + j];
				s = s.replaceAll("\"", "\\\\\"");
				if (j > 0) {
					s = tableInfo.formatValue(arColumns[j - 1],s);
				}
				ret += "myValues[" + i / nav.startPage + "][" + j + "] = \"" + s.replaceAll("\r\n", "#@") + "\";" + ln;
			}
		}
		ret += "-->" + ln;
		ret += "</script>" + ln;
		return ret;
	} 

	/**
	 * Builds a query-string tail of "&name=value" pairs from the popup's dynamic filter parameters
	 * followed by every name listed in rep_item, reading each value from the request; for filter
	 * "dept" with dept=5 and rep_item "a,b" where only a=1 is sent, the result is
	 * "&dept=5&a=1&b=null".
	 */
	public static String buildExtraParams(HttpServletRequest request) {
		String extra_params = "";
		// popid must be present, since indexOf on a null value throws.
		String popid = request.getParameter("popid");    
		// Popup ids containing "windicsrc_" take no extra parameters and get the empty string.
		if (popid.indexOf("windicsrc_") >= 0) {
			return extra_params;
		}
		// A fresh PopupConfig is loaded here instead of going through getPopup, so each call reads
		// the definition again and skips the cache.
		PopupConfig popupConfig = new PopupConfig();
		popupConfig.load(popid);
		if (popupConfig.dynamicFilters != null) {
			if (popupConfig.dynamicFilters.length>0) { 
				for (int i = 0; i < popupConfig.dynamicFilters.length; i++) {
					// Values are concatenated as they are; a missing parameter becomes the text
					// "null" and no URL encoding is applied.
					extra_params += "&" + popupConfig.dynamicFilters[i].paramName + "=" 
						+ request.getParameter(popupConfig.dynamicFilters[i].paramName); 
				}
			} 
		}


		//动态过滤条件 
		String repItem = request.getParameter("rep_item");
		if (!TextUtils.isBlank(repItem)) {
			// rep_item is a comma list of parameter names; each name is copied as it is split,
			// with no trimming.
			String[] arRepItem = repItem.split(",");  
			for (int i = 0; i < arRepItem.length; i++) {
				extra_params += "&" + arRepItem[i] + "=" + request.getParameter(arRepItem[i]);
			}
		} 
		return extra_params;
	} 


	/**
	 * Renders the single-pick popup and returns four strings: [0] the search form, result table
	 * and pager; [1] the myValues script built from the "bring" page; [2] the row-count line, or
	 * null when startPage is 0; [3] the doAddBill_ functions for the add buttons.
	 */
	public static String[] buildPopupHtml (  HttpServletRequest request ) {
		try {
			String[] ret = new  String[4];
			String popid =  request.getParameter("popid");
			// URLDecoder.decode needs a non-null value, so a request without keywords fails here
			// and leaves through rethrow.
			String keyword =   URLDecoder.decode(   request.getParameter("keywords") ,  "utf-8" );
			String bringinitems;
			// bringinitems is required; a blank value throws with an error message before any
			// config is loaded.
			if (TextUtils.isBlank(bringinitems = request.getParameter("bringinitems"))) {
				throw new Exception ("弹出窗口出现异常，请重新启用系统"); 
			} 
			PopupConfig popupCfgObj = new     PopupConfig();
			popupCfgObj.load(popid); 
			String[] titleArray = popupCfgObj.getSelectedTitles( request );
			int[] indexArray = popupCfgObj.getSelectedIndexes( request );
			String[] columnArray = popupCfgObj.getSelectedCols( request );
			// One queryPage call returns both navigators: "display" drives the visible rows, row
			// numbers and pager, and "bring" only feeds the script in ret[1].
			HashMap popups = popupCfgObj.queryPage(request,"display");
			PageNavigator mp1 = (PageNavigator) popups.get( "display" );
			PageNavigator mp2 = (PageNavigator) popups.get( "bring" );
			boolean hasFilter = false; 
			if (keyword != null) {
				if (keyword.length() > 0) {
					hasFilter = true;
				}
			} 
			String s = "";
			String ln = "\r\n"; 
			s += "<table width=\"100%\"  border=\"0\" align=\"center\">" + ln; 
			s += "  <tr>" + ln; 
			s += "    <td align=\"center\" valign=\"middle\"><table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"5\">" + ln; 
			s += "      <tr>" + ln; 
			s += "        <td align=\"left\" nowrap><form name=\"form1\" method=\"post\" action=\"pop.jsp\">" + ln; 
			s += "<div  class='x_pop_keyword_button_div'>" + ln; 
			// The popup id "win_yh_detail", compared without regard to case, gets buildDeptSelect
			// in place of the config's category select.
			if (popupCfgObj.popupId.equalsIgnoreCase("win_yh_detail")) {
				s += PopupConfig.buildDeptSelect(request);
			}  
			else {
				s += popupCfgObj.getCategorySelect(request) + ln; 
			}
			s += "&nbsp;&nbsp;关键字" + ln; 
			s += "<input type=\"text\"  onFocus=\"this.select()\"   name=\"keywords\" value='" + (TextUtils.isBlank(keyword) ? "":keyword) + "'   onkeypress=\"_do_submit()\">" + ln; 
			s += "<img src='/emadmin/images/c2/button/pop_search.gif' onClick=\"javascript:form1.submit();\"  onMouseOver=\"this.style.cursor='hand'\"  border='0'/>" + ln; 
			s += "</div>" + ln; 
			// An empty addBillModulId means no add buttons; the field must not be null, since
			// equals is called on it.
			if (!popupCfgObj.addBillModulId.equals("")) {

				String[] arModuls = popupCfgObj.addBillModulId.split(",");  
				String[] arTitle = popupCfgObj.buttonTitle.split(",");
				String[] arAddr = popupCfgObj.buttonTitle.split(",");

				// The module, title and address lists are paired by position, so all three must
				// split into the same count, otherwise an exception with an error message is
				// thrown.
				if (!(arModuls.length == arTitle.length && arModuls.length == arAddr.length && arTitle.length == arAddr.length)) {
					throw new Exception ("弹出窗口上的新增按钮定义不正确！");
				}
				for (int i = 0; i < arModuls.length; i++) {
					// A button is written only for modules the user can access; its onClick calls
					// doAddBill_ plus the module id, a function built later into ret[3] under the
					// same permission check.
					if (PermissionChecker.canAccessModule(request, arModuls[i])) {
						s += " <div  class='x_pop_add_button_div' onClick=\"doAddBill_" + arModuls[i] + "();\">" + ToolbarButton.buildTableButton(arTitle[i]) + "</div>";
					} 
				}
			}
			// The hidden fields let the next submit keep its context; sum_count is always -1 and
			// start_page always 1, so a new search starts over from the first page.
			s += "<input name=\"popid\" type=\"hidden\" id=\"popid\" value=\"" + popid + "\">" + ln; 
			s += "<input name=\"sum_count\" type=\"hidden\" id=\"sum_count\" value=\"-1\">" + ln; 
			s += "<input name=\"start_page\" type=\"hidden\" id=\"start_page\" value=\"1\">" + ln; 
			String s1 = request.getParameter("rep_item");
			// rep_item and each parameter it names are echoed back, so the next post carries the
			// same list buildExtraParams reads.
			if (! TextUtils.isBlank(  s1 ) ) {
				s += "<input name=\"rep_item\" type=\"hidden\" id=\"rep_item\" value=\"" + s1 + "\">" + ln;
				String[] arPara = s1.split(",");	 
				for (int i = 0; i < arPara.length; i++) {
					s += "<input name=\"" + arPara[i] + "\" type=\"hidden\" id=\"" + arPara[i] + "\" value=\"" + request.getParameter(arPara[i]) + "\">" + ln;
				}
			}
			// A missing parameter is written as the text "null", which the next post then sends
			// back as that text.
			s1 = request.getParameter("czbm");
			s += "<input name=\"czbm\" type=\"hidden\" id=\"czbm\" value=\"" + s1 + "\">" + ln;
			s1 = request.getParameter("cz_id");
			s += "<input name=\"cz_id\" type=\"hidden\" id=\"cz_id\" value=\"" + s1 + "\">" + ln;
			s += "<input name=\"bringinitems\" type=\"hidden\" id=\"popid\" value=\"" + bringinitems + "\">" + ln; 
			s1 = request.getParameter("modul_id");
			s += "<input name=\"modul_id\" type=\"hidden\" id=\"modul_id\" value=\"" + s1 + "\">" + ln;
			// Each dynamic filter parameter is carried as a hidden input so the filter still
			// applies after the form is posted again.
			if (popupCfgObj.dynamicFilters != null) {
				if (popupCfgObj.dynamicFilters.length>0) { 
					for (int i = 0; i < popupCfgObj.dynamicFilters.length; i++) {
						s += "<input name=\"" + popupCfgObj.dynamicFilters[i].paramName + "\" type=\"hidden\" id=\"" + popupCfgObj.dynamicFilters[i].paramName + "\" value=\"" + request.getParameter(popupCfgObj.dynamicFilters[i].paramName) + "\">" + ln; 
					}
				} 
			}

			s1 = request.getParameter("maincontrolvalue");
			String s2 = request.getParameter("maincontrolitem");
			s += "<input name=\"maincontrolvalue\" type=\"hidden\" id=\"maincontrolvalue\" value=\"" + s1 + "\">" + ln;
			s += "<input name=\"maincontrolitem\" type=\"hidden\" id=\"maincontrolitem\" value=\"" + s2 + "\">" + ln;
			s += ""+ ln; 
			s += "        </form>" + ln; 
			s += "          </td>" + ln; 
			s += "        </tr>" + ln; 
			s += "    </table>" + ln; 
			s += "      <table id=\"_result_table\" class=\"x_list_result_table\" cellspacing=\"0\">" + ln; 
			s += "        <tr>" + ln; 
			s += "          <td class=\"x_list_result_title_td\"> 行 号 </td>" + ln; 
			for (int i = 0; i < titleArray.length; i++) {
				s += "          <td class=\"x_list_result_title_td\">" + titleArray[i] + "&nbsp;</td>" + ln; 
			}
			s += "        </tr>" + ln; 
			ResultSet rs = null;
			// Row numbers continue across pages: on page 3 with pageSize 20, no starts at 40 and
			// the first row shows 41 because no is incremented before it is printed.
			int no = (mp1.currentPage - 1) * mp1.pageSize;
			// Table metadata for the popup's table supplies per-column formatting, column types
			// and option sources for the cells below.
			TableDefine ti = TableMetaHelper.getTableInfo(popupCfgObj.tableName);
			String replaceText = "";
			// Each table row takes startPage slots of mp1.items; selected column indexes are read
			// with a +1 offset, so the first slot of each row is never shown as a column.
			for (int i = 0; i < mp1.items.length; i += mp1.startPage) {
				s += "        <tr id=_tr_" + Integer.toString(i / mp1.startPage) + " class=\"x_pop_list_result_tr\" onclick=\"selectrow(this);\" ondblclick=\"doOK();\">" + ln; 
				no++;
				// The row number appears only when the first selected column has a value;
				// otherwise the cell shows a blank space, and indexArray must hold at least one
				// index.
				if (!TextUtils.isBlank((String) mp1.items[i + indexArray[0] + 1])) {
					s += "          <td class=\"x_pop_list_result_td\" >" + Integer.toString(no) + "</td>" + ln; 
				} else {
					s += "          <td  class=\"x_pop_list_result_td\"  >&nbsp;</td>" + ln; 
				}
				for (int j = 0; j < indexArray.length; j++) {

					// copyColumn may return null for a name the table does not know, so each use
					// of cd below is guarded.
					TableDefine2 cd = ti.copyColumn(columnArray[j].trim());
					// Columns whose type is "6" or "2" get the x_pop_list_result_td_r cell class;
					// every other type, and unknown columns, get the plain class.
					if (cd != null && (cd.columnType.equalsIgnoreCase("6") || cd.columnType.equalsIgnoreCase("2"))) {
						s += "<td   class=\"x_pop_list_result_td_r\" >" + ln; 
					} else {
						s += "<td   class=\"x_pop_list_result_td\" >" + ln; 
					} 
					// The config's option column is shown through its option labels; any other
					// column is formatted from its raw value. replaceText is set only in the else
					// branch, so on the option column it still holds the last value set before it,
					// from an earlier cell or row, or "".
					if (columnArray[j].equalsIgnoreCase(popupCfgObj.optionColNames) && !TextUtils.isBlank(popupCfgObj.optionIds)) {
						s1 = OptionSourceService.getOptionLabel(popupCfgObj.optionIds, (String) mp1.items[i + indexArray[j] + 1]);
					} else {
						replaceText = (String) mp1.items[i + indexArray[j] + 1]; 
						s1 = ti.formatValue(columnArray[j], replaceText);
					}

					// For a column whose multicolumnUnique is "080", the value is taken as an id
					// into xt_file_index and the cell becomes "id|file_title", or "value|value"
					// when no row is found; for example an id f1 with no match ends as a link to
					// /upload/f1 with the text "f1 ".
					if (cd != null && cd.multicolumnUnique.equalsIgnoreCase("080") && !TextUtils.isBlank(replaceText)) {
						s1 = replaceText.trim();
						String[] ars = QueryUtil.query("select id,file_title from xt_file_index where id = '" + escapeSql(s1) + "'");

						if (ars.length > 0) { 
							s1 = ars [0] + "|" + ars[1];
						} else {
							s1 = s1 + "|" + s1;
						} 

						// The pair is split again on "|"; the first part decides the markup: files
						// accepted by isFlashFile get an object/embed block using the column's
						// bdxml attributes, image files a linked img under /upload/, and all
						// others a link whose text is the second part.
						ars = TextUtils.splitTrimmed(s1,"|");
						if (ars.length <= 0) {
							s1 =  "";
						} else if (TextUtils.isFlashFile(ars[0])) {
							s1 = "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\" " + cd.bdxml + ">" + ln;
							s1 += "  <param name=\"movie\" value=\"flash/index.swf\">" + ln;
							s1 += "  <param name=\"quality\" value=\"high\">" + ln;
							s1 += "  <embed src=\"" + ars[0] + "\" quality=\"high\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" type=\"application/x-shockwave-flash\" " + cd.bdxml + "></embed>" + ln;
							s1 += "</object>";  	
						}
						else if (TextUtils.isImageFile(ars[0])) {
							s1 = "<a href=\"/upload/" + ars[0] + "\" target=\"_blank\"><img src=\"/upload/" + ars[0] + "\" border=\"0\" " + cd.bdxml + "></a>";
						} else if (!TextUtils.isImageFile(ars[0])) {
							s1 = "<a href=\"/upload/" + ars[0] + "\" target=\"_blank\">" + ars[1] + " " + "</a>";
						}
					}

					// A column with its own option source shows the option label in place of
					// everything built above, the file markup included, but only when replaceText
					// is non-blank.
					if (cd != null && !TextUtils.isBlank(cd.itemOptionSourceId)) {
						if (!TextUtils.isBlank(replaceText)) {   
							s1 = OptionSourceService.getOptionLabel(cd.itemOptionSourceId, (String) mp1.items[i + indexArray[j] + 1]);
						}
					} 

					// A blank result becomes a non-breaking space, so each cell always has
					// content.
					if (TextUtils.isBlank(s1)) {
						s1 = " &nbsp; ";
					}
					s += s1 + ln ;
					s += "</td>" + ln; 
				}
				s += "       </tr>" + ln; 
			}
			s += "      </table>" + ln; 
			s += mp1.toHtml( ) + ln; 
			ret[0] = s; 
			ret[1] = buildPopScript(mp2, ti); 
			// The guard skips the division when startPage is 0, leaving ret[2] null; the count is
			// the number of rows on this page, for example 60 items with startPage 3 gives 20, not
			// the total of all pages.
			if (mp1.startPage > 0) {
				ret[2] = "<div style=\"text-align:left;\">&nbsp;共  <font color=red><b>" + (mp1.items.length / mp1.startPage) + "</b></font>  条记录</div>";
			} 
			ret[3] = "";
			// Builds one doAddBill_ function per accessible module; each opens
			// popwindow_addbill.jsp in a modal dialog sized by addBillHeight and addBillWidth, and
			// if the dialog returns true it copies mySubDialog[0] into the keywords field and
			// posts the form again, so the search runs with the value the dialog returned.
			if (!popupCfgObj.addBillModulId.equals("")) {
				String[] arModuls = popupCfgObj.addBillModulId.split(",");  
				String[] arTitle = popupCfgObj.buttonTitle.split(",");
				// Here the third list comes from retItemName, and its entry at the module's
				// position is passed as back_item_value.
				String[] arAddr = popupCfgObj.retItemName.split(",");
				if (!(arModuls.length == arTitle.length && arModuls.length == arAddr.length && arTitle.length == arAddr.length)) {
					throw new Exception ("弹出窗口上的新增按钮定义不正确！");
				}
				for (int i = 0; i < arModuls.length; i++) {
					if (PermissionChecker.canAccessModule(request, arModuls[i])) {
						ModulRecord md = ModulRegistry.getModul(arModuls[i]);
						ret[3] += "function doAddBill_" + md.modulId + "() { \r\n" ;  
						ret[3] += " \tvar  mySubDialog=new Array(1) ; \r\n" ;  
						ret[3] += " \tresult=showModalDialog('/emadmin/shared/popwindow_addbill.jsp?add_bill_modul_id=" + md.modulId ;  
						// For the listed contact tables the parent table name and the parent id
						// read from the request are added to the dialog URL; other tables add
						// neither.
						if(popupCfgObj.tableName.equals("kh_yxkh_lxr")){
							ret[3] += "&_mainCN=kh_yxkh";
							ret[3] += "&_mainID="+request.getParameter("kh_yxkh_id");
							ret[3] += "&id="+request.getParameter("kh_yxkh_id");
						}
						if(popupCfgObj.tableName.equals("kh_da_lxr")){
							ret[3] += "&_mainCN=kh_da";
							ret[3] += "&_mainID="+request.getParameter("kh_id");
							ret[3] += "&id="+request.getParameter("kh_id");
						}
						if(popupCfgObj.tableName.equals("view_xs_bjkh_lxr")){
							ret[3] += "&_mainCN=kh_yxkh";
							ret[3] += "&_mainID="+request.getParameter("kh_id");
							ret[3] += "&id="+request.getParameter("kh_id");
						}
						if(popupCfgObj.tableName.equals("gys_da_lxr")){
							ret[3] += "&_mainCN=gys_da";
							ret[3] += "&_mainID="+request.getParameter("gys_id");
							ret[3] += "&id="+request.getParameter("gys_id");
						}
						if(popupCfgObj.tableName.equals("gys_da_lxr")){
							ret[3] += "&_mainCN=gys_da";
							ret[3] += "&_mainID="+request.getParameter("gys_id");
							ret[3] += "&id="+request.getParameter("gys_id");
						}
						// linkaddr comes from the registry record's returnAddress; the closing
						// quote and comma end the URL argument to showModalDialog.
						ret[3] += "&linkaddr=" + md.returnAddress + "&back_item_value=" + arAddr[i] + "'," ; 

						ret[3] += " mySubDialog,\"resizable:Yes;status:no;dialogHeight:" + popupCfgObj.addBillHeight + ";dialogWidth:" + popupCfgObj.addBillWidth + ";\"); \r\n" ; 

						ret[3] += " \tif (result!=true) { \r\n" ; 
						ret[3] += " \t\treturn; \r\n" ; 
						ret[3] += " \t} else { \r\n" ; 
						ret[3] += " \t\tdocument.form1.keywords.value=mySubDialog[0]; \r\n" ; 
						ret[3] += " \t\tdocument.form1.submit(); \r\n" ; 
						ret[3] += " \t}  \r\n" ; 
						ret[3] += " }\r\n" ;  
					} 
				}
			}
			return ret;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}


	/**
	 * Renders the checkbox pick popup that keeps a selection across pages; returns [0] the form,
	 * table and pager, [1] a myValues script built from all currently selected rows, [2] empty,
	 * and [3] the doAddBill_ functions.
	 */
	public static String[]  buildBachPopupHtml (  HttpServletRequest request ) {
		try {
			String[] ret = new  String[4];
			String popid =  request.getParameter("popid");
			// As in buildPopupHtml, keywords must be present for decode to succeed.
			String keyword =   URLDecoder.decode(   request.getParameter("keywords") ,  "utf-8" );
			String bringinitems;
			if (TextUtils.isBlank(bringinitems = request.getParameter("bringinitems"))) {
				throw new Exception ("弹出窗口出现异常，请重新启用系统"); 
			} 
			PopupConfig popupCfgObj = new     PopupConfig();
			popupCfgObj.load(popid); 
			String[] titleArray = popupCfgObj.getSelectedTitles( request );
			int[] indexArray = popupCfgObj.getSelectedIndexes( request );
			String[] columnArray = popupCfgObj.getSelectedCols( request );
			boolean hasFilter = false; 
			// bach_pop_selected and bach_pop_noselected carry comma lists of values the user
			// checked and unchecked since the last post.
			String dxzitems = request.getParameter("bach_pop_selected");
			String dbxzitems = request.getParameter("bach_pop_noselected"); 
			HttpSession session = request.getSession();

			// The running selection is a comma list that starts and ends with a comma, so ",x,"
			// finds whole entries. Trace: prior ",a,b", checked "c", unchecked "a": adding gives
			// ",a,b,c", removing "a," gives ",b,c", and the final comma gives ",b,c,". With no
			// prior list the set is just ",".
			if (request.getParameter("bach_pop_select_items") != null) {
				ret[3] = request.getParameter("bach_pop_select_items");
				String[] ar;
				if (dxzitems!=null) {
					ar = dxzitems.split(",");
					for (int i = 0; i < ar.length; i++) {
						if ((ret[3] + ",").indexOf(("," + ar[i] + ",")) < 0 && !TextUtils.isBlank(ar[i])) {
							ret[3] += "," + ar[i];
						}
					}
				}
				if (dbxzitems!=null) {
					ar = dbxzitems.split(",");
					for (int i = 0; i < ar.length; i++) {
						if ((ret[3] + ",").indexOf(("," + ar[i] + ",")) >= 0 && !TextUtils.isBlank(ar[i])) {
							// replaceAll treats the value plus comma as a regular expression and
							// removes every match in the string.
							ret[3] = ret[3].replaceAll((ar[i] + ","),"");
						}
					}
				}
				ret[3] += ",";
			} else {
				ret[3] = ",";
			}

			HashMap popups = popupCfgObj.queryPage(request,"display");
			PageNavigator pn = (PageNavigator) popups.get( "display" );
			// queryAll receives the whole selection set, and its navigator, not the current page,
			// feeds the script in ret[1], so rows chosen on other pages are still returned.
			PageNavigator allitems = popupCfgObj.queryAll(request, ret[3]);
			if (keyword != null) {
				if (keyword.length() > 0) {
					hasFilter = true;
				}
			} 
			String s = "";
			String ln = "\r\n"; 
			s += "<table width=\"100%\"  border=\"0\" align=\"center\">" + ln; 
			s += "  <tr>" + ln; 
			s += "    <td align=\"center\" valign=\"middle\"><table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"5\">" + ln; 
			s += "      <tr>" + ln; 
			s += "        <td align=\"left\" nowrap><form name=\"form1\" method=\"post\" action=\"bachpop.jsp\">" + ln; 
			s += "<div  class='x_pop_keyword_button_div'>" + ln; 
			if (popupCfgObj.popupId.equalsIgnoreCase("win_yh_detail")) {
				s += PopupConfig.buildDeptSelect(request);
			}  
			else {
				s += popupCfgObj.getCategorySelect(request) + ln; 
			}
			s += "&nbsp;&nbsp;关键字" + ln; 
			s += "<input type=\"text\"  onFocus=\"this.select()\"   name=\"keywords\" value='" + (TextUtils.isBlank(keyword) ? "":keyword) + "'   onkeypress=\"_do_submit()\">" + ln; 
			s += "<img src='/emadmin/images/c2/button/pop_search.gif' onClick=\"javascript:form1.submit();\"  onMouseOver=\"this.style.cursor='hand'\"  border='0'/>" + ln; 
			s += "</div>" + ln; 
			if (!popupCfgObj.addBillModulId.equals("")) {

				String[] arModuls = popupCfgObj.addBillModulId.split(",");  
				String[] arTitle = popupCfgObj.buttonTitle.split(",");
				String[] arAddr = popupCfgObj.retItemName.split(",");

				if (!(arModuls.length == arTitle.length && arModuls.length == arAddr.length && arTitle.length == arAddr.length)) {
					throw new Exception ("弹出窗口上的新增按钮定义不正确！");
				}
				for (int i = 0; i < arModuls.length; i++) {
					if (PermissionChecker.canAccessModule(request, arModuls[i])) {
						s += " <div  class='x_pop_add_button_div' onClick=\"doAddBill_" + arModuls[i] + "();\">" + ToolbarButton.buildTableButton(arTitle[i]) + "</div>";
					} 
				}
			}
			s += "<input name=\"popid\" type=\"hidden\" id=\"popid\" value=\"" + popid + "\">" + ln; 
			s += "<input name=\"sum_count\" type=\"hidden\" id=\"sum_count\" value=\"-1\">" + ln; 
			s += "<input name=\"start_page\" type=\"hidden\" id=\"start_page\" value=\"1\">" + ln; 
			// The form posts the current set as bach_pop_selected and starts with empty
			// bach_pop_select_items and bach_pop_noselected fields.
			s += "<input name=\"bach_pop_select_items\" type=\"hidden\" id=\"bach_pop_select_items\" value=\"\">" + ln; 
			s += "<input name=\"bach_pop_selected\" type=\"hidden\" id=\"bach_pop_selected\" value=\"" + ret[3] + "\">" + ln; 
			s += "<input name=\"bach_pop_noselected\" type=\"hidden\" id=\"bach_pop_noselected\" value=\"\">" + ln; 

			String s1 = request.getParameter("rep_item");
			if (! TextUtils.isBlank(  s1 ) ) {
				s += "<input name=\"rep_item\" type=\"hidden\" id=\"rep_item\" value=\"" + s1 + "\">" + ln;
				String[] arPara = s1.split(",");	 
				for (int i = 0; i < arPara.length; i++) {
					s += "<input name=\"" + arPara[i] + "\" type=\"hidden\" id=\"" + arPara[i] + "\" value=\"" + request.getParameter(arPara[i]) + "\">" + ln;
				}
			}
			s1 = request.getParameter("czbm");
			s += "<input name=\"czbm\" type=\"hidden\" id=\"czbm\" value=\"" + s1 + "\">" + ln;
			s1 = request.getParameter("cz_id");
			s += "<input name=\"cz_id\" type=\"hidden\" id=\"cz_id\" value=\"" + s1 + "\">" + ln;
			s += "<input name=\"bringinitems\" type=\"hidden\" id=\"popid\" value=\"" + bringinitems + "\">" + ln; 
			s1 = request.getParameter("modul_id");
			s += "<input name=\"modul_id\" type=\"hidden\" id=\"modul_id\" value=\"" + s1 + "\">" + ln;
			if (popupCfgObj.dynamicFilters != null) {
				if (popupCfgObj.dynamicFilters.length>0) { 
					for (int i = 0; i < popupCfgObj.dynamicFilters.length; i++) {
						s += "<input name=\"" + popupCfgObj.dynamicFilters[i].paramName + "\" type=\"hidden\" id=\"" + popupCfgObj.dynamicFilters[i].paramName + "\" value=\"" + request.getParameter(popupCfgObj.dynamicFilters[i].paramName) + "\">" + ln; 
					}
				} 
			}

			s1 = request.getParameter("maincontrolvalue");
			String s2 = request.getParameter("maincontrolitem");
			s += "<input name=\"maincontrolvalue\" type=\"hidden\" id=\"maincontrolvalue\" value=\"" + s1 + "\">" + ln;
			s += "<input name=\"maincontrolitem\" type=\"hidden\" id=\"maincontrolitem\" value=\"" + s2 + "\">" + ln;
			s += ""+ ln; 
			s += "        </form>" + ln; 
			s += "          </td>" + ln; 
			s += "        </tr>" + ln; 
			s += "    </table>" + ln; 
			s += "      <table id=\"_result_table\" class=\"x_list_result_table\" cellspacing=\"0\">" + ln; 
			s += "        <tr>" + ln; 
			s += "          <td class=\"x_list_result_title_td\"> 操 作 </td>" + ln; 
			s += "          <td class=\"x_list_result_title_td\"> 行 号 </td>" + ln; 
			for (int i = 0; i < titleArray.length; i++) {
				s += "          <td class=\"x_list_result_title_td\">" + titleArray[i] + "&nbsp;</td>" + ln; 
			}
			s += "        </tr>" + ln; 
			ResultSet rs = null;
			// Numbering continues from the rows of earlier pages, the same way as in
			// buildPopupHtml.
			int no = (pn.currentPage - 1) * pn.pageSize;
			TableDefine ti = TableMetaHelper.getTableInfo(popupCfgObj.tableName);
			String replaceText = "";
			for (int i = 0; i < pn.items.length; i += pn.startPage) {
				s += "        <tr id=_tr_" + Integer.toString(i / pn.startPage) + " class=\"x_pop_list_result_tr\" onclick=\"selectrow(this);\">" + ln; 
				// Each checkbox's value is the last slot of its row, items[i + startPage - 1];
				// with startPage 4 the row at i = 8 uses items[11]. Its onclick passes the
				// request's sum_count and start_page, defaulting to -1 and 1, and a non-numeric
				// value makes Integer.valueOf throw.
				s += "          <td class=\"x_pop_list_result_td\" ><input type='checkbox' name='popckbox' onclick=\"bach_pop_sel(this);go_list_page('"+
					(request.getParameter("sum_count")==null?-1: Integer.valueOf(request.getParameter("sum_count")).intValue() ) + 
					"','" + 
					(request.getParameter("start_page")==null? 1: Integer.valueOf(request.getParameter("start_page")).intValue() ) + 
					"');\" value='" + pn.items[i+pn.startPage-1] + "' ";
				// The box is pre-checked when its value is in the selection set, so checks survive
				// paging and searching.
				if ((ret[3] + ",").indexOf(("," + pn.items[i+pn.startPage-1] + ",")) >= 0) {      
					s += "checked";
				}
				s += "></td>" + ln;
				no++;
				if (!TextUtils.isBlank((String) pn.items[i + indexArray[0] + 1])) {
					s += "          <td class=\"x_pop_list_result_td\" >" + Integer.toString(no) + "</td>" + ln; 
				} else {
					s += "          <td  class=\"x_pop_list_result_td\"  >&nbsp;</td>" + ln; 
				}
				for (int j = 0; j < indexArray.length; j++) {

					TableDefine2 cd = ti.copyColumn(columnArray[j].trim());
					if (cd != null && (cd.columnType.equalsIgnoreCase("6") || cd.columnType.equalsIgnoreCase("2"))) {
						s += "<td   class=\"x_pop_list_result_td_r\" >" + ln; 
					} else {
						s += "<td   class=\"x_pop_list_result_td\" >" + ln; 
					} 
					if (columnArray[j].equalsIgnoreCase(popupCfgObj.optionColNames) && !TextUtils.isBlank(popupCfgObj.optionIds)) {
						s1 = OptionSourceService.getOptionLabel(popupCfgObj.optionIds, (String) pn.items[i + indexArray[j] + 1]);
					} else {
						// Each selected column is formatted, or shown through its option labels,
						// in the same order of rules as in buildPopupHtml.
						replaceText =  (String) pn.items[i + indexArray[j] + 1];                
						s1 = ti.formatValue(columnArray[j], replaceText);
					}

					if (cd != null && cd.multicolumnUnique.equalsIgnoreCase("080") && !TextUtils.isBlank(replaceText)) {
						s1 = replaceText.trim();
						String[] ars = QueryUtil.query("select id,file_title from xt_file_index where id = '" + escapeSql(s1) + "'");

						if (ars.length > 0) { 
							s1 = ars [0] + "|" + ars[1];
						} else {
							s1 = s1 + "|" + s1;
						} 

						ars = TextUtils.splitTrimmed(s1,"|");
						if (ars.length <= 0) {
							s1 =  "";
						} else if (TextUtils.isFlashFile(ars[0])) {
							s1 = "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\" " + cd.bdxml + ">" + ln;
							s1 += "  <param name=\"movie\" value=\"flash/index.swf\">" + ln;
							s1 += "  <param name=\"quality\" value=\"high\">" + ln;
							s1 += "  <embed src=\"" + ars[0] + "\" quality=\"high\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" type=\"application/x-shockwave-flash\" " + cd.bdxml + "></embed>" + ln;
							s1 += "</object>";  	
						}
						else if (TextUtils.isImageFile(ars[0])) {
							s1 = "<a href=\"/upload/" + ars[0] + "\" target=\"_blank\"><img src=\"/upload/" + ars[0] + "\" border=\"0\" " + cd.bdxml + "></a>";
						} else if (!TextUtils.isImageFile(ars[0])) {
							s1 = "<a href=\"/upload/" + ars[0] + "\" target=\"_blank\">" + ars[1] + " " + "</a>";
						}
					}

					if (cd != null && !TextUtils.isBlank(cd.itemOptionSourceId)) {
						if (!TextUtils.isBlank(replaceText)) {   
							s1 = OptionSourceService.getOptionLabel(cd.itemOptionSourceId, (String) pn.items[i + indexArray[j] + 1]);
						}
					} 

					if (TextUtils.isBlank(s1)) {
						s1 = " &nbsp; ";
					}
					s += s1 + ln ;
					s += "</td>" + ln; 
				}
				s += "       </tr>" + ln; 
			}
			s += "      </table>" + ln; 
			s += pn.toHtml( ) + ln; 
			ret[0] = s; 
			// The bring-in column list names the columns of the all-items rows, and clicked_index
			// becomes their count.
			ret[1] = buildPopScriptWithValues(allitems, bringinitems, ti); 
			// ret[3] held the selection set only to write the hidden input and test the
			// checkboxes; it is reset here and reused for the add-button functions.
			ret[2] = "";
			ret[3] = "";
			if (!popupCfgObj.addBillModulId.equals("")) {
				String[] arModuls = popupCfgObj.addBillModulId.split(",");  
				String[] arTitle = popupCfgObj.buttonTitle.split(",");
				String[] arAddr = popupCfgObj.retItemName.split(",");
				if (!(arModuls.length == arTitle.length && arModuls.length == arAddr.length && arTitle.length == arAddr.length)) {
					throw new Exception ("弹出窗口上的新增按钮定义不正确！");
				}
				for (int i = 0; i < arModuls.length; i++) {
					if (PermissionChecker.canAccessModule(request, arModuls[i])) {
						ModulRecord md = ModulRegistry.getModul(arModuls[i]);
						ret[3] += "function doAddBill_" + md.modulId + "() { \r\n" ;  
						ret[3] += " \tvar  mySubDialog=new Array(1) ; \r\n" ;  
						ret[3] += " \tresult=showModalDialog('/emadmin/shared/popwindow_addbill.jsp?add_bill_modul_id=" + md.modulId ;
						if(popupCfgObj.tableName.equals("kh_yxkh_lxr")){
							ret[3] += "&_mainCN=kh_yxkh";
							ret[3] += "&_mainID="+request.getParameter("kh_yxkh_id");
							ret[3] += "&id="+request.getParameter("kh_yxkh_id");
						}
						if(popupCfgObj.tableName.equals("kh_da_lxr")){
							ret[3] += "&_mainCN=kh_da";
							ret[3] += "&_mainID="+request.getParameter("kh_id");
							ret[3] += "&id="+request.getParameter("kh_id");
						}
						if(popupCfgObj.tableName.equals("view_xs_bjkh_lxr")){
							ret[3] += "&_mainCN=kh_yxkh";
							ret[3] += "&_mainID="+request.getParameter("kh_id");
							ret[3] += "&id="+request.getParameter("kh_id");
						}
						if(popupCfgObj.tableName.equals("gys_da_lxr")){
							ret[3] += "&_mainCN=gys_da";
							ret[3] += "&_mainID="+request.getParameter("gys_id");
							ret[3] += "&id="+request.getParameter("gys_id");
						}
						if(popupCfgObj.tableName.equals("gys_da_lxr")){
							ret[3] += "&_mainCN=gys_da";
							ret[3] += "&_mainID="+request.getParameter("gys_id");
							ret[3] += "&id="+request.getParameter("gys_id");
						}
						ret[3] += "&linkaddr=" + md.returnAddress + "&back_item_value=" + arAddr[i] + "'," ; 

						ret[3] += " mySubDialog,\"resizable:Yes;status:no;dialogHeight:" + popupCfgObj.addBillHeight + ";dialogWidth:" + popupCfgObj.addBillWidth + ";\"); \r\n" ; 

						ret[3] += " \tif (result!=true) { \r\n" ; 
						ret[3] += " \t\treturn; \r\n" ; 
						ret[3] += " \t} else { \r\n" ; 
						ret[3] += " \t\tdocument.form1.keywords.value=mySubDialog[0]; \r\n" ; 
						ret[3] += " \t\tdocument.form1.submit(); \r\n" ; 
						ret[3] += " \t}  \r\n" ; 
						ret[3] += " }\r\n" ;  
					} 
				}
			}
			return ret;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}


	/**
	 * Turns a comma list of column expressions into a select list. Spaces inside each entry are
	 * collapsed to single spaces; "id" becomes "id id", the first use of a field of the popup's
	 * table is kept with a trailing space, and any other entry is aliased a plus its position.
	 * Example: "id,name,name,x+y" with name a table field gives "id id,name ,name a2,x+y a3". A
	 * blank list returns "" before any config is loaded.
	 */
	public static String buildSelectColumns(HttpServletRequest request, String columnList) {
		String[] arColumns;
		String s = "",s1, s2;   
		if (TextUtils.isBlank(columnList)) {
			return "";
		}
		arColumns = TextUtils.splitTrimmed(columnList,",");
		// The table name comes from the cached, permission-filtered config for the request's
		// popid, so popid must be set.
		PopupConfig p  = getPopup( s2 = request.getParameter("popid"), request);
		String ret = "";
		String[] arTmp;
		// s tracks the entries seen so far, wrapped in commas, so a repeated field name is caught
		// and given an alias.
		s = ",";
		for (int i = 0; i < arColumns.length; i++) {
			arTmp = TextUtils.splitTrimmed(arColumns[i]," ");
			s1 = "";  
			for (int j = 0; j < arTmp.length; j++) { 
				if (s1.length() > 0) {
					s1 += " ";
				}
				s1 += arTmp[j];
			}  
			if (ret.length() > 0) {
				ret += ",";
			} 
			if (s1.equalsIgnoreCase("id")) {
				ret += s1 + " id";
			} else if (TableMetaHelper.hasField(p.tableName, s1) && s.indexOf("," + s1 + ",") < 0) {
				ret += s1 + " "; 
			} else { 
				ret += s1 + " a" + i;
			} 
			s += s1 + ",";
		}
		return ret;
	}


	/**
	 * Returns two strings, [0] the form HTML and [1] a script. Popup ids containing "windicsrc_"
	 * get an option-source picker posting to multipagepop.jsp; all others get a multi-row pick
	 * table posting to multipop.jsp.
	 */
	public static String[] buildTreePopupHtml (  HttpServletRequest request ) {
		try {
			String[] ret = new  String[2];
			String popid =  request.getParameter("popid");
			if (popid.indexOf("windicsrc_") >= 0) { 
				String rettree[] = new  String[2];
				String pid = request.getParameter("popid");
				String tableName = request.getParameter("table_name");
				String colName = request.getParameter("col_name");
				String sfBlank = request.getParameter("sf_blank");
				// The option source id is the popid with its first ten characters removed, so
				// "windicsrc_dept" gives "dept"; this matches only when the prefix sits at the
				// start.
				String popid1 = pid.substring("windicsrc_".length());
				BillAreaOption baoObj;
				baoObj = OptionSourceService.getSource(popid1);
				String s = "";
				String ln = "\r\n"; 
				s += "<table  width=\"100%\" border =\"0\" cellpadding=\"0\" cellspacing=\"0\" borderColor=#dee7f6 align=\"center\">" + ln;
				s += "  <tr>" + ln; 
				s += "    <td align=\"center\" valign=\"middle\"><form name=\"form1\" method=\"post\" action=\"multipagepop.jsp\"><table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"5\">" + ln; 
				s += "      <tr>" + ln; 
				s += "        <td align=\"left\">" + ln;  
				String s1 = request.getParameter("modul_id");
				s += "<input name=\"modul_id\" type=\"hidden\" id=\"modul_id\" value=\"" + s1 + "\">" + ln;
				s += "<input name=\"popid\" type=\"hidden\" id=\"popid\" value=\"" + pid + "\">" + ln;
				if (baoObj != null) {
					// Search controls appear only for option types other than "2" and only when a
					// type parameter is sent; the keywords parameter must then be present, and its
					// literal text "null" is shown as empty.
					if (!baoObj.optionType.equalsIgnoreCase("2") && request.getParameter("type") !=null) {
						// The select is built from remark3, and only when both remark3 and remark4
						// are non-blank.
						if (!TextUtils.isBlank(baoObj.remark3) && !TextUtils.isBlank(baoObj.remark4)) {
							s += "&nbsp;"+ BillAreaOption.buildHtmlSelect(request, baoObj.remark3) + ln;
						}
						s += "&nbsp;&nbsp;<strong>关键字:</strong>&nbsp;<input name=\"keywords\" type=\"text\" id=\"keywords\" value=\"" + (request.getParameter("keywords").equals("null")?"":request.getParameter("keywords")) + "\">" + ln ;
						s += "<input type=\"submit\" class=smallButton name=\"sbmit\" value=\"搜索\" >" + ln;
					}                                                                                                       
				}
				s += "&nbsp;" + ln ;
				s +="\t\t</td></tr>" + ln ;
				s += "    </table>" + ln; 
				s += "<table  width=\"100%\" border =\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColor=#dee7f6 align=\"center\">" + ln;
				// Non-tree option types get a header with select-all and invert radios plus
				// row-number and name columns.
				if (baoObj != null && !baoObj.optionType.equalsIgnoreCase("2")) {
					s += "        <tr>" + ln; 
					s += "          <td align=center nowrap>";
					s += "\t\t\t\t<input name=\"selall\" type=\"radio\" id=\"selall\" value=\"radio\" onClick=\"selectAll0(this)\">全选";
					s += "\t\t\t\t<input name=\"selall\" type=\"radio\" id=\"abselall\" value=\"radio\" onClick=\"abselectAll0(this)\">反选";
					s += "\t\t\t </td>" + ln; 
					s += "          <td  align=center  nowrap>行号</td>" + ln; 
					s += "          <td  align=center  nowrap>名称</td>" + ln; 
					s += "        </tr>" + ln; 
				}
				String[] arrOption;
				// Options come as a flat array of pairs, value at even index and label at odd;
				// "countontimeopt" reads the distinct values of the requested table column instead
				// of a configured source.
				if (popid1.equalsIgnoreCase("countontimeopt")) {
					arrOption = OptionSourceService.queryDistinctColumn(tableName, colName);
				} else {
					arrOption = OptionSourceService.getDisplayItems(popid1);
				}
				// A null or empty option list makes both returned strings a no-data message,
				// before any form markup is returned.
				if ( arrOption !=  null) {
					if (arrOption.length == 0)   {
						ret[0] = " 暂无可选数据! ";
						ret[1] = " 暂无可选数据! ";
						return ret;
					}
				} else {
					ret[0] = " 暂无可选数据! ";
					ret[1] = " 暂无可选数据! ";
					return ret;
				}
				// m is the number of complete pairs; 7 entries give 3, and the odd one left over
				// is ignored.
				int m = arrOption.length / 2;
				PageNavigator pn = null;
				int k;
				// Tree mode emits script lines that build the tree with gFld and insFld; each
				// node's checkbox id is the option value, and a node with a group prefix is
				// attached to node<prefix>, so a parent must appear earlier in arrOption than its
				// children.
				if (baoObj != null && baoObj.optionType.equalsIgnoreCase("2") && !popid1.equalsIgnoreCase("countontimeopt")) {
					s += "<tr >" + ln;
					s += "\t\t<td colspan=3 align=center nowrap>" + ln;
					s += "\t\t\t<script LANGUAGE=\"javascript\">" + ln;
					s += "\t\t\t<!--" + ln;
					s += "\t\t\t\tUSETEXTLINKS = 1  " + ln;
					s += "\t\t\t\tUSEFRAMES= 1" + ln;
					s += "\t\t\t\tSTARTALLOPEN = 0" + ln;
					s += "\t\t\t\tICONPATH = \"/emadmin/shared/treeview/skin/original/\"" + ln;
					s += "\t\t\t\tfoldersTree=gFld(\"" + baoObj.caption + "\", \"\"); " + ln;
					s += "\t\t\t\tfoldersTree.xID=\"root\"; " + ln;
					int a = 0;
					String prePre;
					String[] children;
					String cjs, icon, mustcheck;
					for (k = 0; k < arrOption.length; k+=2) {
						prePre = baoObj.getGroupPrefix(arrOption[k]);
						children = baoObj.queryOptions(arrOption[k]);
						// The handler reports the click and then copies the node's checked state
						// to each child, given as pairs by queryOptions, firing each child's own
						// handler so the change cascades down the tree.
						cjs = " onpropertychange='clickOnNode(&quot;" + arrOption[k] + "&quot;);";
						icon = "";
						for (int l=0; l < children.length; l+=2) {
							cjs += "document.getElementById(&quot;" + children[l] + "&quot;).checked=this.checked;document.getElementById(&quot;" + children[l] + "&quot;).fireEvent(&quot;onpropertychange&quot;);";
						}
						cjs += "' ";
						// With trimFlag "1", a node that has children is disabled and carries the
						// value "must"; any trimFlag other than "0" removes the cascade handler,
						// so the cascade exists only for "0".
						if (baoObj != null && baoObj.trimFlag.equalsIgnoreCase("1") && children.length != 0) {
							icon = " disabled ";
						}
						if (baoObj != null && !baoObj.trimFlag.equalsIgnoreCase("0")) {
							cjs = " ";
						}
						mustcheck = "";
						if (baoObj != null && baoObj.trimFlag.equalsIgnoreCase("1") && children.length != 0) {
							mustcheck = "must";
						} 
						if (TextUtils.isBlank(prePre)) {
							// The label drops the &nbsp; entity and two marker characters; the
							// checkbox name ln<a> counts nodes in order, giving ln0, ln1 and so
							// on.
							s += "\t\t\t\tfld" + arrOption[k] + "=gFld(\"<input type='checkbox' " + cjs + icon + " id='" + arrOption[k] + "' name='ln" + String.valueOf(a) + "' value='" + mustcheck + "'>" + arrOption[k+1].replaceAll("&nbsp;","").replaceAll("┕", "").replaceAll("√", "") +"\", \"\",\"base\");" + ln;
							s += "\t\t\t\tfld" + arrOption[k] + ".xID = \"" + arrOption[k] + "\";" + ln;
							s += "\t\t\t\tnode" + arrOption[k] + "=insFld(foldersTree, fld" + arrOption[k] + ");" + ln;
						} else {

							s += "\t\t\t\tfld" + arrOption[k] + "=gFld(\"<input type='checkbox' " + cjs + icon + " id='" + arrOption[k] + "' name='ln" + String.valueOf(a) + "' value='" + mustcheck + "'>" + arrOption[k+1].replaceAll("&nbsp;","").replaceAll("┕", "").replaceAll("√", "") +"\", \"\",\"base\");" + ln;
							s += "\t\t\t\tfld" + arrOption[k] + ".xID = \"" + arrOption[k] + "\";" + ln; 
							s += "\t\t\t\tnode" + arrOption[k] + "=insFld(node" + prePre + ", fld" + arrOption[k] + ");" + ln;  
						}
						a++;
					}    
					s += "\t\t\t//-->" + ln;
					s += "\t\t\t</script>" + ln;
					s += "\t\t\t<div style=\"position:absolute; top:0; left:0; \">" + ln;
					s += "\t\t\t  <table border=0>" + ln;
					s += "\t\t\t\t<tr>" + ln;
					s += "\t\t\t\t  <td ><font size=-2><a style=\"font-size:7pt;text-decoration:none;color:silver\" href=\"http://www.treemenu.net/\" target=_blank></a></font></td>" + ln;
					s += "\t\t\t\t</tr>" + ln;
					s += "\t\t\t  </table>" + ln;
					s += "\t\t\t</div>" + ln;
					// initializeDocument runs after every node is defined, so the whole tree is
					// built before it is rendered.
					s += "\t\t\t<script>initializeDocument()</script>" + ln;
					s += "\t\t\t<noscript>" + ln;
					s += "\t\t\t</noscript>" + ln;
					s += "\t\t</td>" + ln;
					s += "</tr>" + ln;

				} else if (baoObj != null && !baoObj.optionType.equalsIgnoreCase("2") && !popid1.equalsIgnoreCase("countontimeopt") && request.getParameter("type") !=null) {
					// Paged mode reads option rows in triples: the checkbox value is slot k+1 and
					// the shown label slot k+2.
					pn = OptionSourceService.queryPagedOptions(popid1, request);
					String bach_list_select_items ;
					// A missing selection list becomes "", and wrapping it in commas below makes
					// ",x," match whole entries only.
					if (TextUtils.isBlank(bach_list_select_items = request.getParameter("bach_list_select_items"))) {
						bach_list_select_items = "";

					}
					// a starts at the rows of earlier pages, so checkbox names and row numbers
					// continue across pages; page 2 of size 10 starts at ln10 and shows 11.
					int a = (pn.currentPage-1) * pn.pageSize;
					for (k = 0; k < pn.items.length; k+=3) {
						s += "<tr >" +ln;
						if (("," + bach_list_select_items + ",").indexOf("," + pn.items[k+1] + ",") >= 0) {      
							s +="\t<td  align=center nowrap><input type=\"checkbox\" name=\"ln" + String.valueOf(a) + "\" value=\"" + pn.items[k + 1] + "\"  checked onclick=\"bach_list_sel(this);\" >&nbsp;</td>" + ln; 
						} else {
							s +="\t<td  align=center nowrap width='20%'><input type=\"checkbox\" name=\"ln" + String.valueOf(a) + "\" value=\"" + pn.items[k + 1] + "\"  onclick=\"bach_list_sel(this);\" >&nbsp;</td>" + ln; 
						}
						s +=" <td nowrap align=center width='20%'>" + Integer.toString(a+1) + "</td>" + ln;
						s +=" <td nowrap align=center>" + pn.items[k + 2] + "</td>" + ln;
						s += "</tr>" + ln;
						a++;
					}
					// These hidden fields bring back the page, the row total, the paged mode and
					// the selection on the next post.
					s += "<input type=\"hidden\" name=\"start_page\" value=\"" + pn.currentPage + "\">" + ln;
					s += "<input type=\"hidden\" name=\"sum_count\" value=\"" + pn.totalRows + "\">" + ln;
					s += "<input type=\"hidden\" name=\"type\" value=\"page\">" + ln;
					s += "<input type=\"hidden\" name=\"bach_list_select_items\" value=\"" + bach_list_select_items + "\">" + ln;
				} else {
					// Plain mode shows one row per pair, with empty checkbox values named ln0 to
					// ln(m-1) and the label at k*2+1.
					for (k = 0; k < m; k++) {
						s += "        <tr >" + ln; 
						s +="<td  align=center nowrap width='20%'><input type=\"checkbox\" name=\"ln" + String.valueOf(k) + "\" value=\"\"   >&nbsp;</td>" + ln; 
						s += "          <td nowrap align=center width='20%'>" + Integer.toString(k + 1) + "</td>" + ln; 
						s += "          <td nowrap align=center>" + arrOption[k * 2 + 1] + "</td>" + ln; 
						s += "       </tr>" + ln; 
					}
				}
				// A blank choice is added only when sf_blank is the literal text "null"; m grows
				// by one so alllinenum counts that row too.
				if ( sfBlank != null) {
					if (sfBlank.equalsIgnoreCase("null")) {
						if (baoObj != null && baoObj.optionType.equalsIgnoreCase("2")) {
							s += "        <tr >" + ln; 
							// After the tree loop k equals the option count rounded up to even, so
							// k/2 equals the node count and names the next free ln checkbox; in
							// plain mode the next free name is ln<k> with k = m.
							s +="\t\t\t <td  align=center nowrap colspan=3><input type=\"checkbox\" name=\"ln" + String.valueOf(k/2) + "\" value=\"\"   >&nbsp;空白</td>" + ln; 
							s += "       </tr>" + ln; 
						} else {
							s += "        <tr >" + ln; 
							s +="<td align=center nowrap><input type=\"checkbox\" name=\"ln" + String.valueOf(k) + "\" value=\"\"   >&nbsp;</td>" + ln; 
							s += "          <td nowrap align=center>" + Integer.toString(k + 1) + "</td>" + ln; 
							s += "          <td nowrap align=center>空白</td>" + ln; 
							s += "       </tr>" + ln; 
						}
						m++;
					}    
				}
				s += "<input type=\"hidden\" name=\"alllinenum\" value=\"" + String.valueOf(m) + "\">" + ln; 
				s += "      </table>" + ln; 
				// Same condition as the paged branch, the only branch where pn was assigned, so
				// toHtml is never called on null.
				if (baoObj != null && !baoObj.optionType.equalsIgnoreCase("2") && !popid1.equalsIgnoreCase("countontimeopt") && request.getParameter("type") !=null) {
					s += pn.toHtml() + ln;
				}
				rettree[0] =  s + "        </form>" + ln; 
				rettree[1] = buildOptionScript(popid1, tableName, colName);
				return rettree;
			}
			// In this branch keywords is used as sent, without URL decoding.
			String keyword =   request.getParameter("keywords" ) ;
			String bringinitems = request.getParameter("bringinitems");
			String concitems = bringinitems;
			String s; 
			// The bring-in list must give a non-empty select list through buildSelectColumns,
			// otherwise an exception with an error message is thrown.
			if (TextUtils.isBlank(s = concitems = buildSelectColumns( request, concitems ))) {
				throw new Exception ("弹出窗口出现异常，请重新启用系统"); 
			}
			PopupConfig popupCfgObj = new     PopupConfig();
			popupCfgObj.load(popid); 
			String[] titleArray = popupCfgObj.getSelectedTitles( request );
			int[] indexArray = popupCfgObj.getSelectedIndexes( request );
			String[] columnArray = popupCfgObj.getSelectedCols( request );
			HashMap popups = popupCfgObj.queryPage(request,"display");
			PageNavigator mp1 = (PageNavigator) popups.get( "display" );
			PageNavigator mp2 = (PageNavigator) popups.get( "bring" );
			boolean hasFilter = false; 
			if (keyword != null) {
				if (keyword.length() > 0) {
					hasFilter = true;
				}
			} 
			s  = "";
			String ln = "\r\n"; 
			s += "<table width=\"100%\"  border=\"0\" align=\"center\">" + ln; 
			s += "  <tr>" + ln; 
			s += "    <td align=\"center\" valign=\"middle\"><table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"5\">" + ln; 
			s += "      <tr>" + ln; 
			s += "        <td align=\"left\"><form name=\"form1\" method=\"post\" action=\"multipop.jsp\">" + ln; 
			if (popupCfgObj.popupId.equalsIgnoreCase("win_yh_detail")) {
				s += PopupConfig.buildDeptSelect(request);
			}  
			else {
				// This branch writes the config's categorySelect field instead of calling
				// getCategorySelect(request).
				s += popupCfgObj.categorySelect + ln; 
			}
			s += "关键字" + ln; 
			s += "<input type=\"text\" name=\"keywords\" value='" + (TextUtils.isBlank(keyword) ? "":keyword) + "'>" + ln; 
			s += "<input name=\"popid\" type=\"hidden\" id=\"popid\" value=\"" + popid + "\">" + ln; 
			s += "<input name=\"sum_count\" type=\"hidden\" id=\"sum_count\" value=\"-1\">" + ln; 
			s += "<input name=\"start_page\" type=\"hidden\" id=\"start_page\" value=\"1\">" + ln; 
			String s1 = request.getParameter("czbm");
			s += "<input name=\"czbm\" type=\"hidden\" id=\"czbm\" value=\"" + s1 + "\">" + ln;
			s1 = request.getParameter("cz_id");
			s += "<input name=\"cz_id\" type=\"hidden\" id=\"cz_id\" value=\"" + s1 + "\">" + ln;
			s += "<input name=\"bringinitems\" type=\"hidden\" id=\"popid\" value=\"" + bringinitems + "\">" + ln; 
			s1 = request.getParameter("modul_id");
			s += "<input name=\"modul_id\" type=\"hidden\" id=\"modul_id\" value=\"" + s1 + "\">" + ln;
			if (popupCfgObj.dynamicFilters != null) {
				if (popupCfgObj.dynamicFilters.length>0) { 
					for (int i = 0; i < popupCfgObj.dynamicFilters.length; i++) {
						s += "<input name=\"" + popupCfgObj.dynamicFilters[i].paramName + "\" type=\"hidden\" id=\"" + popupCfgObj.dynamicFilters[i].paramName + "\" value=\"" + request.getParameter(popupCfgObj.dynamicFilters[i].paramName) + "\">" + ln; 
					}
				} 
			}

			s1 = request.getParameter("maincontrolvalue");
			String s2 = request.getParameter("maincontrolitem");
			s += "<input name=\"maincontrolvalue\" type=\"hidden\" id=\"maincontrolvalue\" value=\"" + s1 + "\">" + ln;
			s += "<input name=\"maincontrolitem\" type=\"hidden\" id=\"maincontrolitem\" value=\"" + s2 + "\">" + ln;
			s +=  "<input type=\"submit\" name=\"Submit\" value=\"搜索\">" + ln; 
			s +=  "&nbsp;" + ln;
			s += "<tr><td align=\"center\">  </td></tr>" + ln; 
			s += "          </td>" + ln; 
			s += "        </tr>" + ln; 
			s += "    </table>" + ln; 
			s += "      <table width=\"100%\"  border=\"1\" cellspacing=\"0\" cellpadding=\"3\">" + ln; 
			s += "        <tr>" + ln; 
			s += "          <td align=center nowrap>"  ; 
			s +="<input name=\"selall\" type=\"radio\" id=\"selall\" value=\"radio\" onClick=\"selectAll0(this)\">全选";
			s +="<input name=\"selall\" type=\"radio\" id=\"abselall\" value=\"radio\" onClick=\"abselectAll0(this)\">反选" ;
			s += "</td>" + ln; 
			s += "          <td nowrap>行号</td>" + ln; 
			for (int i = 0; i < titleArray.length; i++) {
				s += "          <td nowrap>" + titleArray[i] + "&nbsp;</td>" + ln; 
			}
			s += "        </tr>" + ln; 
			ResultSet rs = null;
			// Row numbers continue across pages as in the other builders, while ik restarts at 0
			// for each page.
			int no = (mp1.currentPage - 1) * mp1.pageSize;
			TableDefine ti = TableMetaHelper.getTableInfo(popupCfgObj.tableName);
			String replaceText = "";
			int ik = 0;
			for (int i = 0; i < mp1.items.length; i += mp1.startPage) {
				s += "        <tr >" + ln; 
				// Checkbox names run ln0 to ln(ik-1) with empty values, and alllinenum later
				// reports ik so the page script knows how many exist.
				s +="<td  align=center nowrap><input type=\"checkbox\" name=\"ln" + String.valueOf(ik) + "\" value=\"\"   >&nbsp;</td>" + ln; 
				ik++;
				no++;
				s += "          <td nowrap >" + Integer.toString(no) + "</td>" + ln; 
				for (int j = 0; j < indexArray.length; j++) {
					s += "<td  nowrap>" + ln; 

					if (columnArray[j].equalsIgnoreCase(popupCfgObj.optionColNames) && !TextUtils.isBlank(popupCfgObj.optionIds)) {
						s1 = OptionSourceService.getOptionLabel(popupCfgObj.optionIds, (String) mp1.items[i + indexArray[j] + 1]);
					} else {
						replaceText = (String) mp1.items[i + indexArray[j] + 1]; 
						s1 = ti.formatValue(columnArray[j], replaceText);
					}

					// Here the column is looked up only for file columns; this variant has no
					// type-based cell class and no per-column option-source override.
					TableDefine2 cd = ti.copyColumn(columnArray[j].trim());
					if (cd != null && cd.multicolumnUnique.equalsIgnoreCase("080") && !TextUtils.isBlank(replaceText)) {
						s1 = replaceText.trim();
						String[] ars = QueryUtil.query("select id,file_title from xt_file_index where id = '" + escapeSql(s1) + "'");

						if (ars.length > 0) { 
							s1 = ars [0] + "|" + ars[1];
						} else {
							s1 = s1 + "|" + s1;
						} 

						ars = TextUtils.splitTrimmed(s1,"|");
						if (ars.length <= 0) {
							s1 =  "";
						} else if (TextUtils.isFlashFile(ars[0])) {
							s1 = "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\" " + cd.bdxml + ">" + ln;
							s1 += "  <param name=\"movie\" value=\"flash/index.swf\">" + ln;
							s1 += "  <param name=\"quality\" value=\"high\">" + ln;
							s1 += "  <embed src=\"" + ars[0] + "\" quality=\"high\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" type=\"application/x-shockwave-flash\" " + cd.bdxml + "></embed>" + ln;
							s1 += "</object>";  	
						}
						else if (TextUtils.isImageFile(ars[0])) {
							s1 = "<a href=\"/upload/" + ars[0] + "\" target=\"_blank\"><img src=\"/upload/" + ars[0] + "\" border=\"0\" " + cd.bdxml + "></a>";
						} else if (!TextUtils.isImageFile(ars[0])) {
							s1 = "<a href=\"/upload/" + ars[0] + "\" target=\"_blank\">" + ars[1] + " " + "</a>";
						}
					}
					if (TextUtils.isBlank(s1)) {
						s1 = " &nbsp; ";
					}
					s += s1 + ln ;
					s += "</td>" + ln; 
				}
				s += "       </tr>" + ln; 
			}
			s += "<input type=\"hidden\" name=\"alllinenum\" value=\"" + String.valueOf(ik) + "\">" + ln; 
			s += "      </table>" + ln; 
			s += mp1.toHtml( ) + ln; 
			ret[0] = s + "        </form>" + ln; 
			// The script comes from the "bring" page, as in buildPopupHtml.
			ret[1] = buildPopScript(mp2, ti); 
			return ret;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	} 


	/**
	 * Writes a script defining myValues with three slots per option: 1-based row number, option
	 * value, and label without the √ mark. For "countontimeopt" the options are the distinct
	 * column values, otherwise the source's default options.
	 */
	private static String buildOptionScript( String optionSourceId , String tableName, String colName) {
		String[] arOptions;
		String ln = "\r\n"; 
		if (optionSourceId.equalsIgnoreCase("countontimeopt")) {
			arOptions = OptionSourceService.queryDistinctColumn(tableName, colName);
		} else {
			arOptions = OptionSourceService.getDefaultOptions(optionSourceId);
		}
		String ret = "";
		ret += "<script language=\"JavaScript\">" + ln;
		ret += "<!--" + ln;
		ret += "var clicked_index=-1;" + ln;
		ret += "var pop_col_num=3;" + ln;
		// Example: ["A","Apple","B","Bean"] gives m = 2, rows 0 and 1, then a final row 2 holding
		// '3' and 'empty'; the array is declared with m slots, and JavaScript lets it grow to hold
		// the extra row.
		int m = arOptions.length / 2;
		ret += "var myValues= new Array(" + String.valueOf(m)+ ");" + ln;
		int i;
		for (i = 0; i < m; i++) {
			ret += "myValues[" + String.valueOf(i) + "] = new Array(3);" + ln;
			ret += "myValues[" + String.valueOf(i) + "][0] = '" + String.valueOf(i+1) + "';" + ln;
			ret += "myValues[" + String.valueOf(i) + "][1] = '" + arOptions[i * 2] + "';" + ln;
			ret += "myValues[" + String.valueOf(i) + "][2] = '" + arOptions[i * 2 + 1].replace("√","") + "';" + ln;
		}
		// After the loop i equals m, so the extra blank-choice row always goes last and is
		// numbered m + 1.
		ret += "myValues[" + String.valueOf(i) + "] = new Array(3);" + ln;
		ret += "myValues[" + String.valueOf(i) + "][0] = '" + String.valueOf(i+1) +  "';" + ln;
		ret += "myValues[" + String.valueOf(i) + "][1] = 'empty';" + ln;
		ret += "myValues[" + String.valueOf(i) + "][2] = '空白';" + ln;
		ret += "-->" + ln;
		ret += "</script>" + ln;
		return ret;
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
