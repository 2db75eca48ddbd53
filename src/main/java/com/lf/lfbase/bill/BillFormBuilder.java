/*
 * Turns an existing bill form into a derived "special update" form. buildUpdateForm renders the
 * setup page whose posted fields createBill then reads. createBill takes the BillForm returned by
 * FunctionAccessCache.getPage, renames its ids, builds its HTML template and writes the bill, its
 * area items, a module, its admin permission and its placements to the database. buildItemTable
 * builds that template from the chosen read-only and update items, and as a side effect sets each
 * chosen item's isReadonly flag on the same BillForm. buildItemOptions and buildPlaceOptions fill
 * the pick lists, and their option values are the ids that createBill later matches.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.common.AppConfig;
import com.lf.lfbase.common.BillAreaItem;
import com.lf.lfbase.common.BillForm;
import com.lf.lfbase.common.FunctionAccessCache;
import com.lf.lfbase.common.ViewCacheManager;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds only static methods and no fields, so each call works solely on the BillForm and request
 * passed to it.
 */
public final class BillFormBuilder {
	// Two ordinary items per row; items of type "090" are collected and rendered afterwards on rows of their own.
	private static String buildItemTable(BillForm before,HttpServletRequest request)
	{
		// The table is built by plain string concatenation, and l is the CRLF break that ends each
		// emitted line.
		String output = "";
		String l = "\r\n";
		// Collects matched items of type "090" so they can be drawn after the two-column rows, one
		// full-width row each.
		ArrayList billAreaItems = new ArrayList();
		output = output + "<table border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff>"+l;
		
		// The three section titles come straight from the posted setup-form fields bill_title,
		// readonly_title and update_title.
		String title1 = request.getParameter("bill_title");
		output = output + "  <tr align=\"center\">"+l;
		output = output + "    <td  align=\"center\" class=\"tabletitle\" colspan=\"4\">"+title1+"</td>"+l;
		output = output + "  </tr>"+l;
		
		String title2 = request.getParameter("readonly_title");
		
		output = output + "  <tr align=\"center\">"+l;
		output = output + "    <td  align=\"left\" class=\"tabletitle\" colspan=\"4\">"+title2+"</td>"+l;
		output = output + "  </tr>"+l;
		
		// Counts the ordinary items placed in the current section; its parity decides whether a
		// label/input pair opens a row (even) or closes it (odd).
		int billAreaItemIndex = 0;
		String[] selectreadonlyitems = request.getParameterValues("selectreadonlyitem");
		// A null parameter array means no read-only items were chosen, so the loop is skipped and
		// only the section heading is written.
		for(int i = 0;selectreadonlyitems != null && i<selectreadonlyitems.length;i++)
		{
			// Output order follows the posted ids, not the order of mainArea.items, and an id
			// posted twice is drawn twice.
			for(int j = 0;j<before.mainArea.items.length;j++)
			{
				// Matching is against the items' current ids, the same values buildItemOptions
				// offered, compared ignoring case.
				if(before.mainArea.items[j].itemId.equalsIgnoreCase(selectreadonlyitems[i]))
				{
					// Marks the item on the BillForm itself, not only in the HTML, so the flag
					// stays on the object createBill goes on to save.
					before.mainArea.items[j].isReadonly = "1";
				
					if(before.mainArea.items[j].itemType.equalsIgnoreCase("090"))
					{
						billAreaItems.add(before.mainArea.items[j]);
						// Skips drawing here, so a 090 item does not advance billAreaItemIndex and
						// does not affect row parity.
						continue;
					}
					
					// index/2<<1 clears the lowest bit, so equality means even: for index 3, 3/2 =
					// 1 and 1<<1 = 2, which is not 3, so item 3 fills a right-hand cell and no new
					// row starts.
					if(billAreaItemIndex/2<<1 == billAreaItemIndex)
					{
						output = output + "  <tr>"+l;
					}
					 
					String tdCellClass1 = "";
					String tdCellClass2 = "";
					// Indexes 0 and 1 fall in rows 0, 2, 4 and indexes 2 and 3 in rows 1, 3, so
					// the cell classes alternate per row, not per cell.
					if(((billAreaItemIndex%4)==0)||((billAreaItemIndex%4)==1))
					{
						tdCellClass1 = AppConfig.billTdCell00;
						tdCellClass2 = AppConfig.billTdCell01;
					}
					else
					{
						tdCellClass1 = AppConfig.billTdCell10;
						tdCellClass2 = AppConfig.billTdCell11;
					}
					
					output = output + "    <td  class=\""+tdCellClass1+"\" width=\"20%\" align=\"right\">"+before.mainArea.items[j].itemTitle+":</td>"+l;
					// The input is named "control_id_" plus the item's itemName.
					output = output + "    <td  class=\""+tdCellClass2+"\" width=\"30%\"><input type=\"text\" name=\"control_id_"+(before.mainArea.items[j].itemName)+"\"></td>  "+l;
					// An odd index is the second pair in its row, so the row is closed after it.
					if(billAreaItemIndex/2<<1 != billAreaItemIndex)
					{
						output = output + "  </tr>"+l;
					}
					
					billAreaItemIndex++;
				}
			}
		}
		// An odd final count leaves a row holding one pair; two empty cells fill it to four
		// columns and close it. With 3 items, item 2 opens the last row and is padded this way.
		if(billAreaItemIndex/2<<1 != billAreaItemIndex)
		{
			output = output + "    <td>&nbsp;</td>"+l;
			output = output + "    <td>&nbsp;</td>"+l;
			output = output + "  </tr>"+l;
		}
		
		// Halves the count so the 090 rows continue the striping: with 3 items, 3/2 = 1, and the
		// first increment below gives 2, which is even and selects billTdCell00/01.
		billAreaItemIndex /= 2;
		
		// Each deferred 090 item gets its own row: a label cell and one input cell spanning the
		// other three columns.
		for(int k = 0;k<billAreaItems.size();k++)
		{
			BillAreaItem tmp = (BillAreaItem)billAreaItems.get(k);
			billAreaItemIndex++;
			
			String tdCellClass1 = "";
			String tdCellClass2 = "";
			// An even counter selects the 00/01 classes and an odd one selects 10/11.
			if(billAreaItemIndex%2==0)
			{
				tdCellClass1 = AppConfig.billTdCell00;
				tdCellClass2 = AppConfig.billTdCell01;
			}
			else
			{
				tdCellClass1 = AppConfig.billTdCell10;
				tdCellClass2 = AppConfig.billTdCell11;
			}
							
			output = output + "  <tr>"+l;
			output = output + "    <td   class=\""+tdCellClass1+"\" width=\"20%\" align=\"right\">"+tmp.itemTitle+":</td>"+l;
			output = output + "    <td    class=\""+tdCellClass2+"\" colspan=\"3\" align=\"left\">";
			output = output + "<input type=\"text\" name=\"control_id_"+(tmp.itemName)+"\">";
			output = output + "</td>  "+l;
			output = output + "  </tr>"+l;
		}
		
		// The update section repeats the read-only layout with its own heading, counter and
		// deferred list.
		String title3 = request.getParameter("update_title");
		output = output + "  <tr align=\"center\">"+l;
		output = output + "    <td  align=\"left\" class=\"tabletitle\" colspan=\"4\">"+title3+"</td>"+l;
		output = output + "  </tr>"+l;
		
		// Reset so the update section starts on a fresh row with the 00/01 stripe.
		billAreaItemIndex = 0;
		String[] selectupdateitems = request.getParameterValues("selectupdateitem");
		// Drops the read-only 090 items already drawn so they are not repeated in this section.
		billAreaItems.clear();
		for(int i = 0;selectupdateitems != null && i<selectupdateitems.length;i++)
		{
			for(int j = 0;j<before.mainArea.items.length;j++)
			{
				if(before.mainArea.items[j].itemId.equalsIgnoreCase(selectupdateitems[i]))
				{
					// Marks the item editable; an item chosen in both lists ends as "0" because
					// this pass runs after the read-only one.
					before.mainArea.items[j].isReadonly = "0";
					
					if(before.mainArea.items[j].itemType.equalsIgnoreCase("090"))
					{
						billAreaItems.add(before.mainArea.items[j]);
						continue;
					}
					
					if(billAreaItemIndex/2<<1 == billAreaItemIndex)
					{
						output = output + "  <tr>"+l;
					}
					 
					String tdCellClass1 = "";
					String tdCellClass2 = "";
					if(((billAreaItemIndex%4)==0)||((billAreaItemIndex%4)==1))
					{
						tdCellClass1 = AppConfig.billTdCell00;
						tdCellClass2 = AppConfig.billTdCell01;
					}
					else
					{
						tdCellClass1 = AppConfig.billTdCell10;
						tdCellClass2 = AppConfig.billTdCell11;
					}
					
					output = output + "    <td  class=\""+tdCellClass1+"\" width=\"20%\" align=\"right\">"+before.mainArea.items[j].itemTitle+":</td>"+l;
					output = output + "    <td  class=\""+tdCellClass2+"\" width=\"30%\"><input type=\"text\" name=\"control_id_"+(before.mainArea.items[j].itemName)+"\"></td>  "+l;
					if(billAreaItemIndex/2<<1 != billAreaItemIndex)
					{
						output = output + "  </tr>"+l;
					}
					
					billAreaItemIndex++;
				}
			}
		}
		
		if(billAreaItemIndex/2<<1 != billAreaItemIndex)
		{
			output = output + "    <td>&nbsp;</td>"+l;
			output = output + "    <td>&nbsp;</td>"+l;
			output = output + "  </tr>"+l;
		}
		
		billAreaItemIndex /= 2;
		
		for(int k = 0;k<billAreaItems.size();k++)
		{
			BillAreaItem tmp = (BillAreaItem)billAreaItems.get(k);
			billAreaItemIndex++;
			
			String tdCellClass1 = "";
			String tdCellClass2 = "";
			if(billAreaItemIndex%2==0)
			{
				tdCellClass1 = AppConfig.billTdCell00;
				tdCellClass2 = AppConfig.billTdCell01;
			}
			else
			{
				tdCellClass1 = AppConfig.billTdCell10;
				tdCellClass2 = AppConfig.billTdCell11;
			}
							
			output = output + "  <tr>"+l;
			output = output + "    <td   class=\""+tdCellClass1+"\" width=\"20%\" align=\"right\">"+tmp.itemTitle+":</td>"+l;
			output = output + "    <td    class=\""+tdCellClass2+"\" colspan=\"3\" align=\"left\">";
			output = output + "<input type=\"text\" name=\"control_id_"+(tmp.itemName)+"\">";
			output = output + "</td>  "+l;
			output = output + "  </tr>"+l;
		}
		
		output = output + "</table>"+l;
		
		return output;
	}
	
	/**
	 * Copies the referenced bill as a special update form and registers its module.
	 */
	public static void createBill(HttpServletRequest request) throws Exception
	{
		// Blank bill_id throws before any lookup, so nothing is changed; otherwise the cached form
		// is fetched, and later steps rewrite the fields of this same object instead of building a
		// new BillForm.
		BillForm before = null;
		
		String bill_id = request.getParameter("bill_id");
		
		if(TextUtils.isBlank(bill_id))
			throw new Exception("\u8868\u5355\u4e0d\u5b58\u5728\uff01");
		else
			before = FunctionAccessCache.getPage(bill_id);
		
		String modifyBillId = "";
		String bill_name = "";
		String pars = request.getParameter("bill_name");
		String dbSqlTmp = "";
		String l = "\r\n";
		
		// A blank bill_name keeps the original id, so the bill's existing rows are deleted and
		// rewritten. Otherwise a suffix derives new ids: billId "B1" with bill_name "abc" gives
		// bill_name "_abc", modifyBillId "B1__abc" and billName tableName + "_abc".
		if(TextUtils.isBlank(pars))
		{
			modifyBillId = before.billId;
		}
		else
		{
			bill_name = "_" + pars;
			before.billName = before.mainArea.tableName + bill_name;
			modifyBillId = before.billId + "_" + bill_name;
		}
		
		before.billId = modifyBillId;
		// Must run before the item ids are rewritten below, because buildItemTable matches the
		// posted ids against the items' original itemId values.
		before.template = buildItemTable(before,request);

		before.mainArea.billId = modifyBillId;
		// The area id is the new bill id plus "BillArea", for example "B1__abcBillArea", and the
		// area's id takes the same value.
		before.mainArea.areaId = modifyBillId+"BillArea";
		before.mainArea.id = before.mainArea.areaId;
		
		for(int i = 0;before.mainArea.items != null && i<before.mainArea.items.length;i++)
		{
			// Each item id is rebuilt from the area id, the suffix and the column name: in the
			// example, column NAME gives "B1__abcBillArea_abc_NAME". Pop-up controls point to the
			// new item id and get the suffix appended to their own id.
			before.mainArea.items[i].itemId = before.mainArea.areaId + bill_name + "_" + before.mainArea.items[i].tableColName;
			before.mainArea.items[i].areaId = before.mainArea.areaId;
			
			for(int j = 0;before.mainArea.items[i].popCtrls != null && j<before.mainArea.items[i].popCtrls.length;j++)
			{
				before.mainArea.items[i].popCtrls[j].billAreaItemId = before.mainArea.items[i].itemId;
				before.mainArea.items[i].popCtrls[j].popCtrlId = before.mainArea.items[i].popCtrls[j].popCtrlId + bill_name;
			}
		}
		
		// dbSqlTmp is a script with one statement per line, each ending in l, so every statement
		// must stay on a single line. It first removes earlier rows for this bill id, deleting
		// pop-up controls, items and areas before the bill's modules, menus and admin permissions.
		dbSqlTmp = dbSqlTmp + " delete from xt_bills where id =  '" + before.billId + "'" + l;
		dbSqlTmp = dbSqlTmp + "   delete from xt_bill_area_item_popctrl  where bill_area_item_id in  (select id from xt_bill_area_item  where area_id in  (  select id from xt_bill_area where bill_id =  '" + before.billId + "'))  " + l;
		dbSqlTmp = dbSqlTmp + "  delete from xt_bill_area_item  where area_id in  (  select id from xt_bill_area where bill_id =  '" + before.billId + "') " + l;
		dbSqlTmp = dbSqlTmp + "   delete from xt_bill_area where bill_id =  '" + before.billId + "' " + l;
		dbSqlTmp = dbSqlTmp + "   delete from xt_bill_modul_define where bill_id =  '" + before.billId + "' " + l;
		dbSqlTmp = dbSqlTmp + "   delete   from xt_bill_modul_define where modul_id in  (select id from xt_modul where display_bill_id = '" + before.billId + "') " + l;
		dbSqlTmp = dbSqlTmp + "   delete from xt_menu_tree where modul_id in (select id from xt_modul where display_bill_id = '" + before.billId + "') " + l;
		dbSqlTmp = dbSqlTmp + "   delete from xt_qxz_qx where modul_id in  (select id from xt_modul where display_bill_id = '" + before.billId + "')  and qxz_id = 'admin' " + l;
		dbSqlTmp = dbSqlTmp + "   delete from xt_modul where display_bill_id = '" + before.billId + "'    " + l;
		
		// The edit module's id is the bill id plus "_modifyModul", and its next_modul_id points to
		// tableName + "_listModul".
		String modifyModulId = before.billId + "_modifyModul";
		dbSqlTmp = dbSqlTmp + "   delete  from xt_modul where id =  '" + modifyModulId + "'" + l;
		
		// The title has its quotes doubled here and is reused in every module and define row
		// below.
		String modulTitle = escapeSqlLiteral(request.getParameter("bill_title"));
		dbSqlTmp = dbSqlTmp + "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id) values( '"	+ modifyModulId + "','" + modulTitle + "',''," +
				"'/emadmin/jsp/common/edit.jsp','0','','" + before.billId + "','0','1','" + before.mainArea.tableName + "_listModul')" + l;
		
		// Grants the fixed group 'admin' data_qx '4' on the new module; deleting the row first
		// lets a rerun replace it instead of duplicating it.
		String billQxzQxId = before.billId + "_billQxzQx";
		dbSqlTmp = dbSqlTmp + "delete from xt_qxz_qx where id = '" + billQxzQxId +"' and qxz_id='admin' " + l;
		dbSqlTmp = dbSqlTmp + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + billQxzQxId + "','admin','" + modifyModulId + "','4')" + l;
		
		String[] putplaces = request.getParameterValues("selectputplace");
		
		// At least one placement must be chosen; otherwise this throws before any SQL has run.
		if(putplaces == null || putplaces.length<=0)
			throw new Exception("\u65b0\u5efa\u7684\u6a21\u5757\u6ca1\u6709\u6302\u63a5\u7684\u4f4d\u7f6e\uff01");
		
		// Starting the list with '' lets every chosen id be appended as ",'id'" with no special
		// case for the first element.
		String piars = "''";
		for(int i = 0;i<putplaces.length;i++)
		{
			piars = piars + ",'" + escapeSqlLiteral(putplaces[i]) + "'";
		}
		
		String sql = "select display_bill_id,link_addr from xt_modul where id in (" + piars + ")";
		// The result is flat, display_bill_id then link_addr for each row, which is why the loop
		// steps by 2 and reads i and i+1.
		String[] pprs = QueryUtil.query(sql);

		for(int i = 0;i<pprs.length;i+=2)
		{
			//判断是否详细页面。
			if(pprs[i+1].indexOf("") > 0)
			{
				// Each placement gets its own define row, keyed by bill id, branch name and loop
				// index i, that links the new module to the placement's display bill; this branch
				// writes type '0' and the other writes '1'.
				String billModulDefineId = before.billId + "_detail_" + Integer.toString(i);
				dbSqlTmp = dbSqlTmp + " delete xt_bill_modul_define where id = '" + billModulDefineId + "'" + l;
				dbSqlTmp = dbSqlTmp + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)" +
						"values ('" + billModulDefineId + "','" + pprs[i] + "','0','" + modifyModulId + "','" + modulTitle + "','0','0','0')" + l;
			}
			else
			{
				String billModulDefineId = before.billId + "_list_" + Integer.toString(i);
				dbSqlTmp = dbSqlTmp + " delete xt_bill_modul_define where id = '" + billModulDefineId + "'";
				dbSqlTmp = dbSqlTmp + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)" +
						"values ('" + billModulDefineId + "','" + pprs[i] + "','1','" + modifyModulId + "','" + modulTitle + "','0','0','0')" + l;
			}
		}
		
		try
		{
			String billId = before.billId;
			
			String mainSql = "";
			String templateSql = "";
			ArrayList clobs = new ArrayList();
			
			// mainSql removes the bill row, then appends the SQL that the area's buildSaveSql
			// produces for the area and its items.
			mainSql = "delete xt_bills where id = '" + billId + "'" + l;
			mainSql = mainSql + before.mainArea.buildSaveSql();
			
			// The template is embedded with its single quotes escaped, and the query and
			// department column arrays are joined with commas.
			templateSql = "insert into xt_bills (id                  ,bill_name           ,bill_type           ,bill_template       ,qx_bm_cols          ,qx_ry_cols          ,xtbz                ,other_property      )values("
				+ "'" + before.billId + "'," + "'" + before.billName + "',"
				+ "'" + before.billType + "'," + "'"
				+ TextUtils.escapeSingleQuote(before.template) + "'," + "'"
				+ TextUtils.joinWithSeparator(before.queryColumns, ",") + "'," + "'"
				+ TextUtils.joinWithSeparator(before.deptColumns, ",") + "'," + "'"
				+ before.systemFlag + "'," + "'"
				+ TextUtils.escapeSingleQuote(null) + "'" + ")";

			clobs.add(mainSql);
			clobs.add(templateSql);
			
			templateSql = (String) clobs.get(1);
			mainSql = (String) clobs.get(0);
			
			// Only mainSql joins the line-split script; templateSql is kept apart.
			dbSqlTmp = dbSqlTmp + mainSql;
			
			// With no suffix, the script is split on l and run as a batch, and the template insert
			// runs on its own because the template HTML contains l and would be cut apart by the
			// split. With a suffix, the whole text including the template replaces any stored
			// script of that name and is run by name.
			if(TextUtils.isBlank(bill_name))
			{
				String[] sqls = TextUtils.splitTrimmed(dbSqlTmp,l);
				UpdateUtil.executeBatch(sqls);
				UpdateUtil.executeUpdate(templateSql);
			}
			else
			{
				SpecialDbScripts.deleteScriptByName(bill_name);
				SpecialDbScripts.insertScript(bill_name,bill_name,"",dbSqlTmp + l + templateSql);
				SpecialDbScripts.runScriptsByName(bill_name);
			}

			// Reached only when every write above returned without an exception.
			ViewCacheManager.refreshAllCaches();
		}
		catch(Exception ex)
		{
			// Rethrown unchanged to the caller.
			throw ex;
		}
	}
	
	/**
	 * Renders the setup form whose field names createBill and buildItemTable read: bill_name,
	 * bill_id, bill_title, readonly_title, update_title and the selectreadonlyitem,
	 * selectupdateitem and selectputplace lists.
	 */
	public static String buildUpdateForm(HttpServletRequest request) throws Exception
	{
		
		String output = "";
		String l = "\r\n";
		
		// Posts to create_special_update.jsp after the page script's doCheck check on submit.
		output = output + "<form name=\"form1\" method=\"post\" action=\"create_special_update.jsp\"  onSubmit=\"return doCheck(form1)\">"+l;
		
		BillForm bf = null;

		String billId = request.getParameter("id");

		// Same rule as createBill: a blank id throws before the form is looked up.
		if(TextUtils.isBlank(billId))
			throw new Exception("\u53c2\u7167\u7684\u8868\u5355\u4e0d\u5b58\u5728");
		else
			bf = FunctionAccessCache.getPage(billId);
		
		String color = "#FFCCCC";
					
		output = output + "      <table width=\"100%\" border=\"1\" id=\"type1\" style=\"display:";

		String searchSpan = "'';";

		output = output + searchSpan + "\">"+l;

		output = output + "              <tr>"+l;
		output = output + "\t\t\t\t<td colspan=3    class='bill_search_title_td'>"+l;
		output = output + "\t\t\t\t  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;\u7279\u6b8a\u4fee\u6539\u8868\u5355\u8bbe\u7f6e<" + bf.billName + ">"+l;
		output = output + "                  </div>"+l;
		output = output + "\t\t\t\t</td>"+l;
		output = output + "              </tr>"+l;
		
		output = output + "        <tr>"+l;
		output = output + "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">"+l;

		output = output + "        <tr bgcolor=\""+color+"\">"+l;
		output = output + "          <td  class='bill_search_title_td'  align=\"center\" >\u82f1\u6587\u540d\u79f0(\u7a7a\u66ff\u6362\u6b63\u5e38\u7684\u4fee\u6539)\uff1a" + l;
		// The referenced id travels in the hidden field bill_id, the name createBill reads, and
		// leaving bill_name empty keeps the original bill id.
		output = output + "<input name=\"bill_name\"  type=\"text\"    value=\"\"  regName =\"\u82f1\u6587\u540d\u79f0\"  > " + "<input name=\"bill_id\"  type=\"hidden\"  value=\"" + escapeHtml(billId) + "\" >"+ "</td>" + l;
		output = output + "          <td  colspan=2 class='bill_search_title_td'  align=\"center\" >\u8868\u5355\u6807\u9898\uff1a " + l;
		output = output + "<input name=\"bill_title\"  type=\"text\"  value=\"\"  regName =\"\u8868\u5355\u6807\u9898\"  reg = \"_r_\"  class=\"input_required\"> " + "</td>" + l;
		output = output + "        </tr>"+l;
		output = output + "        <tr bgcolor=\""+color+"\">"+l;
		output = output + " <td colspan=2 class='bill_search_title_td'  align=\"center\" >\u6a21\u5757\u540d\u79f0\uff1a" + l;
		output = output + "<input name=\"menu_name\"  type=\"text\"  value=\"\"  regName =\"\u6a21\u5757\u540d\u79f0\"  reg = \"_r_\"  class=\"input_required\"> " + "</td>" + l;
		output = output + "          <td  class='bill_search_title_td'  align=\"center\" >\u4ee3\u5165\u9879\u6807\u9898\uff1a" + l;
		output = output + "<input name=\"readonly_title\"  type=\"text\"  > " + "</td>" + l;
		output = output + "        </tr>"+l;
		output = output + "        <tr bgcolor=\""+color+"\">"+l;
		output = output + " <td  class='bill_search_title_td'  align=\"center\" >\u4fee\u6539\u9879\u6807\u9898\uff1a" + l;
		output = output + "     <input name=\"update_title\"  type=\"text\"  >  "+"</td>"+l;
		output = output + "        </tr>"+l;
						
		output = output + "<tr>"+l;
		output = output + "    <td align=center  class='bill_search_title_td'>\u5907\u9009\u62e9\u4ee3\u5165\u9879\u76ee</td>"+l; 
		output = output + "    <td align=right  class='bill_search_title_td'>&nbsp;</td>"+l; 
		output = output + "    <td align=center  class='bill_search_title_td'>\u5df2\u9009\u62e9\u4ee3\u5165\u9879\u76ee</td>"+l;
		output = output + " </tr>"+l;
		
		output = output + "  <tr>"+l;
		output = output + "<td rowspan=\"2\" align=right  class='bill_search_title_td'>"+l;
		// The left list holds candidate items and the right list starts empty;
		// copySelectedListItem moves options between them on the client, and only the right-hand
		// list names are read on the server.
		output = output + "<select name=\"nonselectreadonlyitem\" size=\"6\"  multiple style=width:200px>"+l;
		
		output = output + buildItemOptions(bf);
		
		output = output + "</select>"+l;
		output = output + "</td>"+l;
		
		output = output + "<td align=center  class='bill_search_title_td'>"+l;
		output = output + "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectreadonlyitem,form1.selectreadonlyitem)\">"+l;
		output = output + "</td>"+l;
		output = output + "<td rowspan=\"2\" align=left  class='bill_search_title_td'>"+l;
		output = output + "<select name=\"selectreadonlyitem\" size=\"6\"  multiple style=width:200px  >"+l;
		output = output + "</select>"+l;
		output = output + "</td>"+l;
		output = output + "  </tr>"+l;
		output = output + "<tr>"+l;
		output = output + "<td align=center  class='bill_search_title_td'>"+l;
		output = output + "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectreadonlyitem,form1.nonselectreadonlyitem)\">"+l;
		output = output + "</td>"+l;
		output = output + "</tr>"+l;
						
		output = output + ""+l;
		output = output + ""+l;
				
		output = output + "<tr>"+l;
		output = output + "    <td align=center  class='bill_search_title_td'>\u5907\u9009\u62e9\u4fee\u6539\u9879\u76ee</td>"+l; 
		output = output + "    <td align=right  class='bill_search_title_td'>&nbsp;</td>"+l; 
		output = output + "    <td align=center  class='bill_search_title_td'>\u5df2\u9009\u62e9\u4fee\u6539\u9879\u76ee</td>"+l;
		output = output + " </tr>"+l;
		
		output = output + "  <tr>"+l;
		output = output + "<td rowspan=\"2\" align=right  class='bill_search_title_td'>"+l;
		output = output + "<select name=\"nonselectupdateitem\" size=\"6\"  multiple style=width:200px>"+l;
		// The same candidates fill both item pickers, so one item can be chosen in both sections,
		// and the update pass then decides its flag.
		output = output + buildItemOptions(bf);
		output = output + "</select>"+l;
		output = output + "</td>"+l;
		
		output = output + "<td align=center  class='bill_search_title_td'>"+l;
		output = output + "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectupdateitem,form1.selectupdateitem)\">"+l;
		output = output + "</td>"+l;
		output = output + "<td rowspan=\"2\" align=left  class='bill_search_title_td'>"+l;
		output = output + "<select name=\"selectupdateitem\" size=\"6\"  multiple style=width:200px  >"+l;
		output = output + "</select>"+l;
		output = output + "</td>"+l;
		output = output + "  </tr>"+l;
		output = output + "<tr>"+l;
		output = output + "<td align=center  class='bill_search_title_td'>"+l;
		output = output + "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectupdateitem,form1.nonselectupdateitem)\">"+l;
		output = output + "</td>"+l;
		output = output + "</tr>"+l;
						
		output = output + ""+l;
		output = output + ""+l;
		
		output = output + "<tr>"+l;
		output = output + "    <td align=center  class='bill_search_title_td'>\u5907\u9009\u62e9\u6302\u63a5\u4f4d\u7f6e</td>"+l; 
		output = output + "    <td align=right  class='bill_search_title_td'>&nbsp;</td>"+l; 
		output = output + "    <td align=center  class='bill_search_title_td'>\u5df2\u9009\u62e9\u6302\u63a5\u4f4d\u7f6e</td>"+l;
		output = output + " </tr>"+l;
		
		output = output + "  <tr>"+l;
		output = output + "<td rowspan=\"2\" align=right  class='bill_search_title_td'>"+l;
		output = output + "<select name=\"nonselectputplace\" size=\"6\"  multiple style=width:200px>"+l;
		output = output + "</select>"+l;
		output = output + "</td>"+l;
		
		output = output + "<td align=center  class='bill_search_title_td'>"+l;
		output = output + "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectputplace,form1.selectputplace)\">"+l;
		output = output + "</td>"+l;
		output = output + "<td rowspan=\"2\" align=left  class='bill_search_title_td'>"+l;
		// Unlike the item pickers, the placement candidates start in the chosen list
		// selectputplace while the left list starts empty.
		output = output + "<select name=\"selectputplace\" size=\"6\"  multiple style=width:200px  >"+l;
		output = output + buildPlaceOptions(bf);
		output = output + "</select>"+l;
		output = output + "</td>"+l;
		output = output + "  </tr>"+l;
		output = output + "<tr>"+l;
		output = output + "<td align=center  class='bill_search_title_td'>"+l;
		output = output + "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectputplace,form1.nonselectputplace)\">"+l;
		output = output + "</td>"+l;
		output = output + "</tr>"+l;
						
		output = output + ""+l;
		output = output + ""+l;
				
		output = output + "          </table></td>"+l;
		output = output + "        </tr>"+l;
		
		output = output + "      </table>"+l;
		output = output + l;
		
		output = output + "<table width=\"100%\"  border=\"0\">"+l;
		output = output + "  <tr>"+l;
			// url and modul_id from the incoming request are passed through into hidden fields,
			// HTML-escaped.
			output = output + "    <td align=\"center\"><input type=\"hidden\" name=\"url\" value=\" " + escapeHtml(request.getParameter("url")) + "\">"+ "<input type=\"button\" name=\"B1\" value=\"\u4fdd\u5b58\"  onClick=\"formCreatUpdateSubmit()\" ></td>"+l;
		output = output + "  </tr>"+l;
		output = output + "</table>"+l;
		
		output += ("<input name=\"_control_modul_id\" value=\"" + escapeHtml(request.getParameter("modul_id")) + "\" type=hidden readonly>\r\n");
		output = output + "</form>"+l;
		
		return output;
	}
	
	/**
	 * Lists modules that display a bill or list whose id starts with the table name and an
	 * underscore, or a list over that table, restricted to detail.jsp and list.jsp links.
	 */
	private static String buildPlaceOptions(BillForm f)
	{
		String l = "\r\n";
		String output = "";
		
		// A null form gives an empty string, leaving the placement list empty.
		if(f == null)
			return output;
		
		String billName = f.mainArea.tableName;
		
		String sql =
		 "select id ,modul_name from xt_modul ";
		sql += " where display_bill_id in (select id from xt_bills where id like '"  + billName + "_%' union ";
		sql += " select id from xt_list where id like '" + billName + "_%' or table_names = '" + billName + "' ) ";
		sql += "and ( link_addr like '%/detail.jsp' or link_addr like '%/list.jsp') ";
		
		String[] prs = QueryUtil.query(sql);
		
		// Rows come back flat as id then modul_name, so each pair becomes one option with the
		// module id as its value.
		for(int i = 0;prs != null && i<prs.length;i+=2)
		{
			output = output + "\t<option value=\"" + prs[i] + "\" >" + prs[i+1] + "</option>";
			output = output + l;
		}
		
		return output;
	}
	
	/**
	 * Offers every item not marked hidden, using itemId as the option value that buildItemTable
	 * later matches.
	 */
	private static String buildItemOptions(BillForm f)
	{
		String l = "\r\n";
		String output = "";
	
		// A null form or area, or an area with no items, gives an empty string and an empty list.
		if(f == null || f.mainArea == null || f.mainArea.items.length <= 0)
			return output;
		
		for(int i = 0;i<f.mainArea.items.length;i++)
		{
			if(!f.mainArea.items[i].isHidden.equalsIgnoreCase("1"))
			{
				output = output + "\t<option value=\"" + f.mainArea.items[i].itemId + "\" >" + f.mainArea.items[i].itemTitle + "</option>";
				output = output + l;
			}
		}
		
		return output;
	}
	
	// Doubles single quotes so the value stays inside its SQL string literal; null stays null.
	private static String escapeSqlLiteral(String value)
	{
		// For example O'Neil becomes O''Neil.
		return value == null ? null : value.replace("'", "''");
	}
	
	// Escapes characters that would break out of an HTML attribute value; null stays null.
	private static String escapeHtml(String value)
	{
		if(value == null)
			return null;
		// The ampersand is replaced first so the entities added afterwards are not escaped again:
		// "<" becomes "&lt;", not "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
