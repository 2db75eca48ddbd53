/*
 * Renders a bill list page as HTML: a master bill form with its buttons, print area and detail
 * link, then a two-column grid of short lists for related modules. renderBillList reads the list
 * header and items from xt_bill_lists and xt_bill_lists_items for the request's module target. It
 * fills the master form from the request, then passes the list to renderBillItems. An item is
 * rendered only if the user may access its module, as a three-row list followed by a link to that
 * module.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;
import javax.servlet.http.HttpServletRequest;

public final class BillListRenderer
{
  private static String newline = "\r\n";
  
  public static String renderBillList(HttpServletRequest request)
  {
    String output = "";
    String id = ModulRegistry.getModulTarget(request);
    String quotedId = (id == null) ? null : id.replace("'", "''");
    BillList billList = new BillList();
    String sql = "select * from xt_bill_lists where id = '" + quotedId + "'";
    String[] record;
    // The header query must return exactly three values, title first and module id third; any
    // other result leaves title null, and the method returns an empty string.
    if (((record = QueryUtil.query(sql)) != null) && (record.length == 3))
    {
      billList.title = record[0];
      billList.modul = record[2];
      String subSql = "select * from xt_bill_lists_items where bill_lists_id = '" + 
        quotedId + "'";
      String[] subRecords;
      // Items are read only when the value count is a multiple of four: 8 values give two items,
      // but 10 do not, because (10/4)<<2 is 8. Index 2 holds the module and index 3 the
      // comma-separated field list.
      if ((subRecords = QueryUtil.query(subSql)).length / 4 << 2 == 
        subRecords.length)
      {
        int mfc = 4;
        String[] mf = new String[mfc];
        billList.items = new BillListItem[subRecords.length / mfc];
        for (int ri = 0; ri < subRecords.length / mfc; ri++)
        {
          for (int sfi = 0; sfi < mfc; sfi++) {
            // (ri << 2) equals ri*4, the first value of row ri.
            mf[sfi] = subRecords[((ri << 2) + sfi)];
          }
          billList.items[ri] = new BillListItem();
          BillListItem item = billList.items[ri];
          if (mf.length >= mfc)
          {
            item.modul = mf[2];
            item.fields = TextUtils.splitTrimmed(mf[3], ",");
          }
        }
      }
    }
    if ((billList.title == null) || (billList.modul == null)) {
      return output;
    }
    String temp = "";
    // If the filled form has no main area, breaking out of this block leaves temp empty, so only
    // the item lists are output.
    render:
    {
      String target = ModulRegistry.getModulTargetById(billList.modul);
      BillForm billForm = FunctionAccessCache.getPageForUser(target, request);
      String[][] records = QueryItem.queryBillDataFromRequest(billForm, request);
      if ((records.length > 0) && (records[0].length > 0))
      {
        if (billForm.mainArea == null) {
          break render;
        }
        billForm.fillRecords(records);
      }
      temp = temp + "<table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" + newline;
      temp = temp + "  <tr>" + newline;
      temp = temp + "    <td align=\"right\">" + billForm.buildButtons(request, billForm.describeStatusField()) + "&nbsp;</td>" + newline;
      temp = temp + "  </tr>" + newline;
      temp = temp + "</table>" + newline;
      temp = temp + "<table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\" align=\"center\">" + newline;
      temp = temp + "  <tr>" + newline;
      temp = temp + "    <td align=\"right\">" + billForm.renderPrint(request) + "</td>" + newline;
      temp = temp + "  </tr>" + newline;
      temp = temp + "</table>" + newline;
      // The detail link is added only when the list's module is not itself the table's detail
      // module; it links that detail module with the form's primary key.
      String detailModul = billForm.mainArea.tableName + "_detailModul";
      if (!billList.modul.equalsIgnoreCase(detailModul))
      {
        String recordId = billForm.getPrimaryKeyValue();
        temp = temp + "<table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" + newline;
        temp = temp + "  <tr>" + newline;
        temp = temp + "          <div align=right><a href='/emadmin/jsp/common/detail.jsp?modul_id=" + 
          detailModul + "&id=" + recordId + "' class=\"detail_more\">更多</a>...&nbsp;&nbsp;</div>" + newline;
        temp = temp + "  </tr>" + newline;
        temp = temp + "</table>" + newline;
      }
    }
    output = output + temp;
    return output + renderBillItems(billList, request);
  }
  
  /**
   * Lays out permitted items two per table row. rc counts the rendered cells; each even count
   * opens a new row, first closing the previous one.
   */
  private static String renderBillItems(BillList billList, HttpServletRequest request)
  {
    String output = "";
    if ((billList.items == null) || (billList.items.length == 0)) {
      return output;
    }
    ListPageBuilder[] listPageBuilders = new ListPageBuilder[billList.items.length];
    
    String parameters = MainRecordKey.buildQueryString(request, "");
    
    int rc = 0;
    String temp_html = "";
    temp_html = temp_html + "<table width='100%'>";
    for (int i = 0; i < billList.items.length; i++) {
      if (PermissionChecker.canAccessModule(request, billList.items[i].modul))
      {
        if (rc % 2 == 0)
        {
          if (rc != 0) {
            temp_html = temp_html + "</tr>" + newline;
          }
          temp_html = temp_html + "<tr>" + newline;
        }
        temp_html = temp_html + "<td valign=\"top\">" + newline;
        
        String target = ModulRegistry.getModulTargetById(billList.items[i].modul);
        listPageBuilders[i] = new ListPageBuilder();
        // Each item gets a copy of its target's list definition, set up with its controlling
        // module's return address, columns ordered by the item's fields, and three rows per page.
        listPageBuilders[i] = ListDefineCache.getDefineCopy(target);
        String controlModulId = ModulRegistry.findControlModulId(target);
        ModulRecord controlModul = ModulRegistry.getModul(controlModulId);
        String returnAddress = "";
        if (controlModul != null) {
          returnAddress = controlModul.returnAddress;
        }
        listPageBuilders[i].init("", "", returnAddress, 
          controlModulId, request);
        ListItem.sortBySelected(listPageBuilders[i].columns, 
          billList.items[i].fields);
        listPageBuilders[i].rowsPerPage = 3;
        
        temp_html = temp_html + 
          listPageBuilders[i].renderSimpleList(request);
        ModulRecord modul = ModulRegistry.getModul(
          billList.items[i].modul);
        // Appends the request's query string to the module's remark, joined with & when the remark
        // has text; the remark then becomes the link's query.
        if (!TextUtils.isBlank(parameters)) {
          if (!TextUtils.isBlank(modul.remark)) {
            modul.remark = (modul.remark + "&" + parameters);
          } else {
            modul.remark = (modul.remark + parameters);
          }
        }
        temp_html = temp_html + "<div align=right style='padding:5px'>";
        
        String showMode = "0";
        String img = "更多";
        String detail = "";
        // With showMode "0" the link shows text; the other branches would show an image taken from
        // the module type.
        if (showMode.trim().equalsIgnoreCase("0")) {
          detail = img;
        } else if (showMode.trim().equalsIgnoreCase("1")) {
          detail = "<img src ='" + modul.modulType.typeName + 
            "' boder='0'>";
        } else {
          detail = "<img src ='" + modul.modulType.typeDesc + 
            "' boder='0'>";
        }
        String link;
        if (TextUtils.isBlank(modul.returnAddress))
        {
          link = "<a href='#'";
        }
        else
        {
          link = "<a href='" + modul.returnAddress;
          link = link + "?modul_id=" + modul.modulId;
          if (!TextUtils.isBlank(modul.remark)) {
            link = link + "&" + modul.remark;
          }
          link = link + "'";
        }
        if (!TextUtils.isBlank(modul.modulCode)) {
          link = link + "onclick='return " + modul.modulCode + 
            "'";
        }
        // openModal is "0", so the link opens in the same window.
        String openModal = "0";
        if ((!TextUtils.isBlank(openModal)) && (openModal.trim().equalsIgnoreCase("1"))) {
          link = link + " target= _blank>" + detail + "</a>";
        } else {
          link = link + ">" + detail + "</a>";
        }
        temp_html = temp_html + link;
        temp_html = temp_html + "...</div>";
        
        temp_html = temp_html + "</td>" + newline;
        rc++;
      }
    }
    // For any positive rc, rc/2 differs from rc, so the last row is closed whenever at least one
    // cell was rendered.
    if (rc / 2 != rc) {
      temp_html = temp_html + "</tr>" + newline;
    }
    temp_html = temp_html + " </table>";
    return temp_html;
  }
}
