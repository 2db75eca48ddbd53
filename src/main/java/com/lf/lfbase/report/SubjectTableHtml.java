/*
 * Renders the opening-balance page for accounting subjects of one chosen type as two HTML
 * fragments: a subject-type picker built from the user's option list, and a table of subjects read
 * from cw_kjkm. buildSubjectTable runs one query whose rows arrive as a flat array of 23 columns
 * per subject. It HTML-escapes a working copy and keeps a raw copy for script arguments, then
 * picks one of three row layouts by whether a subject is a leaf and whether it carries auxiliary
 * accounting. escapeHtml and escapeScript encode values for markup and for inline handlers, and
 * groupRowsOf lists a parent's direct children for the client-side recount call.
 */
package com.lf.lfbase.report;

import com.lf.lfbase.common.OptionSourceService;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.service.LFException;

import javax.servlet.http.HttpServletRequest;

/**
 * The class keeps no fields, so each call builds its output only from the request, the option list
 * and the query result.
 */
public final class SubjectTableHtml {


    /**
     * Returns a two-element array: index 0 is the picker markup, and index 1 is the table followed
     * by a hidden kmlx field that carries the current type into the next submit. A missing kmlx
     * parameter becomes the empty string, so the query still runs but filters on an empty type.
     */
    public static String[] buildSubjectTable(HttpServletRequest request) throws LFException {
        String[] msg = null;
        String br = "\r\n";

        String optionHtml = "请选择科目类型：<select name='kmlx'> ";
        // The option list alternates value and label, so element i is the code and i+1 is its
        // display text; the loop below steps by two for that reason.
        String[] kmlxoptions = OptionSourceService.getOptionsForUser("cwkmlx", request);
        // An empty or null option list aborts with LFException before the query runs, so no table
        // is built.
        if (kmlxoptions == null || kmlxoptions.length == 0) {
            throw new LFException("在数据库中没有找到科目类型代码。");
        }
        String kmlx = request.getParameter("kmlx");
        if (kmlx == null) {
            kmlx = "";
        }
        optionHtml += "<option value=''>请选择</option>";
        for (int i = 0; i < kmlxoptions.length; i += 2) {
            // Matching is case-insensitive, so a kmlx of "a" marks the option whose code is "A" as
            // selected.
            optionHtml += "<option value='" + escapeHtml(kmlxoptions[i]) + "'" + (kmlxoptions[i].equalsIgnoreCase(kmlx) ? "selected" : "") + " >" + escapeHtml(kmlxoptions[i + 1]) + "</option>";
        }
        optionHtml += "<input type='submit' name='search' value='搜索'>";
        msg = new String[2];
        msg[0] = optionHtml;

        // each result row spans 23 columns; 21 is isfzhs, 22 is isleaf
        String[] bd = QueryUtil.query("select id,kmbh,kmmc,kmlx,kmyefx,bmhs,grwl,khwl,gyswl,xmhs, wb,rjz,yxz, case when (select sum(ncye    ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(ncye    ) from cw_kjkm where  kmbh like a.kmbh+'%') end ncye    ,  case when (select sum(ljjf        ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(ljjf        ) from cw_kjkm where  kmbh like a.kmbh+'%') end ljjf        ,  case when (select sum(ljdf       ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(ljdf       ) from cw_kjkm where  kmbh like a.kmbh+'%') end ljdf       ,  case when (select sum(qcye    ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(qcye    ) from cw_kjkm where  kmbh like a.kmbh+'%') end qcye    ,  case when (select sum(wbncye ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(wbncye ) from cw_kjkm where  kmbh like a.kmbh+'%') end wbncye ,  case when (select sum(wbljjf    ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(wbljjf    ) from cw_kjkm where  kmbh like a.kmbh+'%') end wbljjf    ,  case when (select sum(wbljdf   ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(wbljdf   ) from cw_kjkm where  kmbh like a.kmbh+'%') end wbljdf   ,  case when (select sum(wbqcye ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(wbqcye ) from cw_kjkm where  kmbh like a.kmbh+'%') end wbqcye , (case when bmhs='1' or grwl='1' or khwl='1' or gyswl='1' or xmhs='1' then '1' else '0' end) isfzhs, (case when (select count(*) from cw_kjkm where kmbh<>a.kmbh and  kmbh like a.kmbh+'%')=0 then '1' else '0' end)  isleaf  from cw_kjkm a  where a.kmlx='" + kmlx.replace("'", "''") + "'" + " order by a.kmbh ");

        // raw keeps the values exactly as queried, while bd is escaped in place below. Columns per
        // row: 1 kmbh, 2 kmmc, 4 kmyefx, 10 wb, 13 to 16 ncye, ljjf, ljdf and qcye, 17 to 20 their
        // wb counterparts, 21 isfzhs, 22 isleaf. Each amount is summed over every subject whose
        // code starts with this row's code, so a parent shows its own figure plus all descendants,
        // and a NULL sum is reported as 0.
        String[] raw = bd.clone();
        for (int i = 0; i < bd.length; i += 23) {
            // Only the columns written into the markup as text or attribute values are escaped.
            // Column 4 is handed to Api.getValueName, and 21 and 22 are only compared against "1",
            // so those are left as returned.
            for (int j : new int[] {0, 1, 2, 10, 13, 14, 15, 16, 17, 18, 19, 20}) {
                bd[i + j] = escapeHtml(bd[i + j]);
            }
        }

        boolean hasWb = false;

        // One subject with a non-empty currency is enough to add the five foreign-currency columns
        // to the header and to every row, which keeps each row's cell count equal to the header's.
        for (int i = 0; i < bd.length; i += 23) {
            if (bd[i + 10].length() > 0) {
                hasWb = true;
                break;
            }
        }

        String outDiv = "<table class=\"ck_ch_table\">" + br;
        outDiv += "<tr><td class=\"ck_ch_out_table_title_td1\" nowrap>科目编号</td><td  class=\"ck_ch_out_table_title_td2\" nowrap>科目名称</td><td  class=\"ck_ch_out_table_title_td2\" nowrap>方向</td><td  class=\"ck_ch_out_table_title_td2\" nowrap>辅助核算</td><td  class=\"ck_ch_out_table_title_td2\" nowrap>年初余额</td><td  class=\"ck_ch_out_table_title_td2\" nowrap>累计借方</td><td  class=\"ck_ch_out_table_title_td2\" nowrap>累计贷方</td><td  class=\"ck_ch_out_table_title_td2\" nowrap>期初余额</td>";
        if (hasWb) {
            outDiv += "<td  class=\"ck_ch_out_table_title_td2\" nowrap>外币</td><td  class=\"ck_ch_out_table_title_td2\" nowrap>外币年初余额</td><td  class=\"ck_ch_out_table_title_td2\" nowrap>外币累计借方</td><td  class=\"ck_ch_out_table_title_td2\" nowrap>外币累计贷方</td><td  class=\"ck_ch_out_table_title_td2\" nowrap>外币期初余额</td>";
        }
        outDiv += "</tr>" + br;
        String keys = null;
        // Rows come ordered by code, so a parent is followed by its descendants. Column 22 and
        // then column 21 choose the layout: a non-leaf shows read-only rolled-up totals, a leaf
        // without auxiliary accounting gets editable amounts, and a leaf with auxiliary accounting
        // gets read-only amounts plus an edit link.
        for (int i = 0; i < bd.length; i += 23) {
          if (!bd[i+22].equalsIgnoreCase("1")) {
            // i is always a multiple of 23, which is odd, so i % 2 alternates by row: rows
            // starting at 0, 23 and 46 get the classes tr0, tr1 and tr0.
            outDiv += "<tr class='ck_ch_inner_table_tr" + i % 2 + "' onMouseOver='javascript:this.className=\"mouse_over_td\";' onMouseOut='javascript:this.className=\"ck_ch_inner_table_tr" + i % 2 + "\";'>";
            outDiv += "<td nowrap>" + bd[i + 1] + "&nbsp;</td>";
            outDiv += "<td nowrap>" + bd[i + 2] + "&nbsp;</td>";
            // The direction label comes from the cwjd code list, looked up by the raw column 4
            // value.
            outDiv +="<td nowrap widht=5%>"+Api.getValueName("cwjd", bd[i+4])+"&nbsp;</td>";
            outDiv +="<td nowrap widht=5%>&nbsp;</td>";
            // A code longer than four characters is treated as having a parent whose code drops
            // the last two characters. For 100101 the handler calls recount with 1001 and the
            // children list that groupRowsOf builds for 1001 from raw.
            if (raw[i + 1].length() > 4) {
              // raw, not bd, feeds escapeScript, so each value is encoded once for the script and
              // once for HTML rather than carrying entities from the earlier escaping pass.
              String onch = "onchange=\"recount('" + escapeScript(raw[i + 1].substring(0, raw[i + 1].length() - 2)) + "','" +
                      escapeScript(groupRowsOf(raw[i + 1].substring(0, raw[i + 1].length() - 2), raw)) + "')\"";

              outDiv += "<td nowrap><input type=text "+onch+" class='readonly_input' readonly onFocus=\"this.select()\" size=10 regName =\"年初余额\"  reg = \"_real_\"  name='ncye_" + bd[i + 1] + "' value='" + bd[i + 13] + "'></td>";
              outDiv += "<td nowrap><input type=text "+onch+" class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计借方\"  reg = \"_real_\"   name='ljjf_" + bd[i + 1] + "' value='" + bd[i + 14] + "'></td>";
              outDiv += "<td nowrap><input type=text "+onch+" class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计贷方\"  reg = \"_real_\"   name='ljdf_" + bd[i + 1] + "' value='" + bd[i + 15] + "'></td>";
              // qcye never gets an onchange handler in any branch and is always read-only; only
              // the three inputs before it trigger recounts.
              outDiv += "<td nowrap><input type=text  class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"期初余额\"  reg = \"_real_\"   name='qcye_" + bd[i + 1] + "' value='" + bd[i + 16] + "'></td>";
              if (hasWb) {
                outDiv +="<td nowrap  widht=5%>"+ bd[i + 10 ] + "&nbsp;</td>";
                // When hasWb is set, a row with an empty currency still emits its four
                // foreign-currency inputs as hidden fields, so every row posts the same set of wb
                // names.
                if (bd[i + 10].length() > 0) {
                  outDiv += "<td nowrap><input " + onch + "  class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + bd[i + 1] + "' value='" + bd[i + 17] + "'></td>";
                  outDiv += "<td nowrap><input " + onch + "  class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + bd[i + 1] + "' value='" + bd[i + 18] + "'></td>";
                  outDiv += "<td nowrap><input " + onch + "  class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + bd[i + 1] + "' value='" + bd[i + 19] + "'></td>";
                  outDiv += "<td nowrap><input  class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + bd[i + 1] + "' value='" + bd[i + 20] + "'></td>";
                } else {
                  outDiv += "<td nowrap><input " + onch + "  class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + bd[i + 1] + "' value='" + bd[i + 17] + "'></td>";
                  outDiv += "<td nowrap><input " + onch + "  class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + bd[i + 1] + "' value='" + bd[i + 18] + "'></td>";
                  outDiv += "<td nowrap><input " + onch + "  class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + bd[i + 1] + "' value='" + bd[i + 19] + "'></td>";
                  outDiv += "<td nowrap><input   class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + bd[i + 1] + "' value='" + bd[i + 20] + "'></td>";
                }
              }
            } else {
              // Non-leaf subjects with codes of four characters or fewer have no parent to
              // recount, so their inputs get no onchange handler.
              outDiv += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10 regName =\"年初余额\"  reg = \"_real_\"  name='ncye_" + bd[i + 1] + "' value='" + bd[i + 13] + "'></td>";
              outDiv += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计借方\"  reg = \"_real_\"   name='ljjf_" + bd[i + 1] + "' value='" + bd[i + 14] + "'></td>";
              outDiv += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计贷方\"  reg = \"_real_\"   name='ljdf_" + bd[i + 1] + "' value='" + bd[i + 15] + "'></td>";
              outDiv += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"期初余额\"  reg = \"_real_\"   name='qcye_" + bd[i + 1] + "' value='" + bd[i + 16] + "'></td>";
              if (hasWb) {
                outDiv +="<td nowrap  widht=5%>"+ bd[i + 10 ] + "&nbsp;</td>";
                if ((bd[i + 10 ]).length()>0) {
                  outDiv += "<td nowrap><input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + bd[i + 1] + "' value='" + bd[i + 17] + "'></td>";
                  outDiv += "<td nowrap><input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + bd[i + 1] + "' value='" + bd[i + 18] + "'></td>";
                  outDiv += "<td nowrap><input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + bd[i + 1] + "' value='" + bd[i + 19] + "'></td>";
                  outDiv += "<td nowrap><input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + bd[i + 1] + "' value='" + bd[i + 20] + "'></td>";
                } else {
                  outDiv += "<td nowrap><input class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + bd[i + 1] + "' value='" + bd[i + 17] + "'></td>";
                  outDiv += "<td nowrap><input class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + bd[i + 1] + "' value='" + bd[i + 18] + "'></td>";
                  outDiv += "<td nowrap><input class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + bd[i + 1] + "' value='" + bd[i + 19] + "'></td>";
                  outDiv += "<td nowrap><input class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + bd[i + 1] + "' value='" + bd[i + 20] + "'></td>";
                }
              }
            }
          } else if (!bd[i + 21].equalsIgnoreCase("1")) {
            outDiv += "<tr class='ck_ch_inner_table_tr" + i % 2 + "' onMouseOver='javascript:this.className=\"mouse_over_td\";' onMouseOut='javascript:this.className=\"ck_ch_inner_table_tr" + i % 2 + "\";'>";
            // Only rows in this editable branch post a kmbh_ field next to their amounts.
            outDiv += "<td nowrap>" + bd[i + 1] + "&nbsp;<input type=hidden readonly name='kmbh_" + bd[i + 1] + "' value='" + bd[i + 1] + "'></td>";
            outDiv += "<td nowrap>" + bd[i + 2] + "&nbsp;</td>";
            outDiv +="<td nowrap widht=5%>"+Api.getValueName("cwjd", bd[i+4])+"&nbsp;</td>";
            outDiv +="<td nowrap widht=5%>&nbsp;</td>";
            if (raw[i + 1].length() > 4) {
              // recountye receives the subject's own code and its raw direction from column 4, and
              // then recount refreshes the parent; both run from the same handler, in that order.
              String onch = "onchange=\"recountye('" + escapeScript(raw[i + 1]) + "','" + escapeScript(raw[i + 4]) + "');recount('" + escapeScript(raw[i + 1].substring(0, raw[i + 1].length() - 2)) + "','" + escapeScript(groupRowsOf(raw[i + 1].substring(0, raw[i + 1].length() - 2), raw)) + "')\"";
              outDiv += "<td nowrap><input type=text "+onch+" onFocus=\"this.select()\" size=10 regName =\"年初余额\"  reg = \"_real_\"  name='ncye_" + bd[i + 1] + "' value='" + bd[i + 13] + "'></td>";
              outDiv += "<td nowrap><input type=text "+onch+" onFocus=\"this.select()\" size=10  regName =\"累计借方\"  reg = \"_real_\"   name='ljjf_" + bd[i + 1] + "' value='" + bd[i + 14] + "'></td>";
              outDiv += "<td nowrap><input type=text "+onch+" onFocus=\"this.select()\" size=10  regName =\"累计贷方\"  reg = \"_real_\"   name='ljdf_" + bd[i + 1] + "' value='" + bd[i + 15] + "'></td>";
              // The period opening balance stays read-only even here, while the three amounts
              // before it can be edited.
              outDiv += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"期初余额\"  reg = \"_real_\"   name='qcye_" + bd[i + 1] + "' value='" + bd[i + 16] + "'></td>";
              if (hasWb) {
                outDiv +="<td nowrap  widht=5%>"+ bd[i + 10 ] + "&nbsp;</td>";
                if ((bd[i + 10]).length() > 0) {
                  outDiv += "<td nowrap><input type=text "+onch+" onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + bd[i + 1] + "' value='" + bd[i + 17] + "'></td>";
                  outDiv += "<td nowrap><input type=text "+onch+" onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + bd[i + 1] + "' value='" + bd[i + 18] + "'></td>";
                  outDiv += "<td nowrap><input type=text "+onch+" onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + bd[i + 1] + "' value='" + bd[i + 19] + "'></td>";
                  outDiv += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + bd[i + 1] + "' value='" + bd[i + 20] + "'></td>";
                } else {
                  outDiv += "<td nowrap><input type=hidden readonly  onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + bd[i + 1] + "' value='" + bd[i + 17] + "'></td>";
                  outDiv += "<td nowrap><input type=hidden readonly  onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + bd[i + 1] + "' value='" + bd[i + 18] + "'></td>";
                  outDiv += "<td nowrap><input type=hidden readonly  onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + bd[i + 1] + "' value='" + bd[i + 19] + "'></td>";
                  outDiv += "<td nowrap><input type=hidden readonly  onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + bd[i + 1] + "' value='" + bd[i + 20] + "'></td>";
                }
              }
            } else {
              // A leaf whose code has four characters or fewer has no parent to refresh, so only
              // recountye is wired.
              String onch = "onchange=\"recountye('" + escapeScript(raw[i + 1]) + "','" + escapeScript(raw[i + 4]) + "')\"";
              outDiv += "<td nowrap><input type=text "+onch+" onFocus=\"this.select()\" size=10 regName =\"年初余额\"  reg = \"_real_\"  name='ncye_" + bd[i + 1] + "' value='" + bd[i + 13] + "'></td>";
              outDiv += "<td nowrap><input type=text "+onch+" onFocus=\"this.select()\" size=10  regName =\"累计借方\"  reg = \"_real_\"   name='ljjf_" + bd[i + 1] + "' value='" + bd[i + 14] + "'></td>";
              outDiv += "<td nowrap><input type=text "+onch+" onFocus=\"this.select()\" size=10  regName =\"累计贷方\"  reg = \"_real_\"   name='ljdf_" + bd[i + 1] + "' value='" + bd[i + 15] + "'></td>";
              outDiv += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"期初余额\"  reg = \"_real_\"   name='qcye_" + bd[i + 1] + "' value='" + bd[i + 16] + "'></td>";
              if (hasWb) {
                outDiv += "<td nowrap  widht=5%>" + bd[i + 10] + "&nbsp;</td>";
                if ((bd[i + 10]).length() > 0) {
                  outDiv += "<td nowrap><input type=text "+onch+" onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + bd[i + 1] + "' value='" + bd[i + 17] + "'></td>";
                  outDiv += "<td nowrap><input type=text "+onch+" onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + bd[i + 1] + "' value='" + bd[i + 18] + "'></td>";
                  outDiv += "<td nowrap><input type=text "+onch+" onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + bd[i + 1] + "' value='" + bd[i + 19] + "'></td>";
                  outDiv += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + bd[i + 1] + "' value='" + bd[i + 20] + "'></td>";
                } else {
                  outDiv += "<td nowrap><input type=hidden readonly  onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + bd[i + 1] + "' value='" + bd[i + 17] + "'></td>";
                  outDiv += "<td nowrap><input type=hidden readonly  onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + bd[i + 1] + "' value='" + bd[i + 18] + "'></td>";
                  outDiv += "<td nowrap><input type=hidden readonly  onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + bd[i + 1] + "' value='" + bd[i + 19] + "'></td>";
                  outDiv += "<td nowrap><input type=hidden readonly  onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + bd[i + 1] + "' value='" + bd[i + 20] + "'></td>";
                }
              }
            }

          } else {
            outDiv += "<tr class='ck_ch_inner_table_tr" + i % 2 + "' onMouseOver='javascript:this.className=\"mouse_over_td\";' onMouseOut='javascript:this.className=\"ck_ch_inner_table_tr" + i % 2 + "\";'>";
            outDiv += "<td nowrap>" + bd[i + 1] + "&nbsp;</td>";
            outDiv += "<td nowrap>" + bd[i + 2] + "&nbsp;</td>";
            outDiv +="<td nowrap widht=5%>"+Api.getValueName("cwjd", bd[i+4])+"&nbsp;</td>";
            // The link passes the escaped id column as both id and _mainID to the auxiliary
            // opening-balance list and opens it in a new window, while this row's amount inputs
            // stay read-only.
            outDiv +="<td nowrap widht=5%><a href=\"/emadmin/jsp/common/list.jsp?modul_id=cw_fzhs_qcye_listModul&id="+bd[i]+"&_mainCN=cw_kjkm&_mainID="+bd[i]+"\" target=\"_blank\">编辑</a></td>";
            outDiv += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10 regName =\"年初余额\"  reg = \"_real_\"  name='ncye_" + bd[i + 1] + "' value='" + bd[i + 13] + "'></td>";
            outDiv += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计借方\"  reg = \"_real_\"   name='ljjf_" + bd[i + 1] + "' value='" + bd[i + 14] + "'></td>";
            outDiv += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计贷方\"  reg = \"_real_\"   name='ljdf_" + bd[i + 1] + "' value='" + bd[i + 15] + "'></td>";
            outDiv += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"期初余额\"  reg = \"_real_\"   name='qcye_" + bd[i + 1] + "' value='" + bd[i + 16] + "'></td>";
            if (hasWb) {
              outDiv += "<td nowrap  widht=5%>" + bd[i + 10] + "&nbsp;</td>";
              if ((bd[i + 10]).length() > 0) {
                outDiv += "<td nowrap><input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + bd[i + 1] + "' value='" + bd[i + 17] + "'></td>";
                outDiv += "<td nowrap><input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + bd[i + 1] + "' value='" + bd[i + 18] + "'></td>";
                outDiv += "<td nowrap><input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + bd[i + 1] + "' value='" + bd[i + 19] + "'></td>";
                outDiv += "<td nowrap><input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + bd[i + 1] + "' value='" + bd[i + 20] + "'></td>";
              } else {
                outDiv += "<td nowrap><input class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + bd[i + 1] + "' value='" + bd[i + 17] + "'></td>";
                outDiv += "<td nowrap><input class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + bd[i + 1] + "' value='" + bd[i + 18] + "'></td>";
                outDiv += "<td nowrap><input class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + bd[i + 1] + "' value='" + bd[i + 19] + "'></td>";
                outDiv += "<td nowrap><input class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + bd[i + 1] + "' value='" + bd[i + 20] + "'></td>";
              }
            }


          }

        }

        // With an empty result the loop adds no rows, and the table holds only the header.
        outDiv += "</tr>";
        outDiv += "</table>";

        // kmlx is escaped inline, with ampersand first as in escapeHtml but without the
        // double-quote step, because the value sits in a single-quoted attribute.
        outDiv += "<input type='hidden' name='kmlx' value='" + kmlx.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;") + "'>" + br;

        msg[1] = outDiv;

        return msg;
    }

    /**
     * Returns null for null. The ampersand is replaced first so the entities produced by later
     * steps are not escaped again: a<b becomes a&lt;b, not a&amp;lt;b.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // Encodes a value for a single-quoted JavaScript string inside a double-quoted HTML attribute
    private static String escapeScript(String s) {
        if (s == null) {
            return null;
        }
        // Script escaping runs before HTML escaping because the browser decodes the attribute's
        // entities first and only then parses the JavaScript. For example, a'b becomes a\'b, then
        // a\&#39;b in the markup; the browser turns that back into a\'b, and the script reads a'b.
        return escapeHtml(s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n"));
    }

    // Collects the direct children (codes two characters longer) that follow the given subject code, each prefixed with '-'
    private static String groupRowsOf(String kmbh, String[] bd) {
        // The array here is always the raw copy, 23 columns per row, because groupRowsOf is only
        // called with raw.
        String result = "";
        int i = 0;
        // Finds the row whose code equals kmbh, ignoring case, and moves i to the row after it. If
        // no row matches, i ends past the array, the second loop never runs and the result stays
        // empty.
        for (; i < bd.length; i += 23) {
          if (bd[i+1].equalsIgnoreCase(kmbh)) {
            i += 23;
            break;
          }
        }
        // This relies on the query's order by kmbh: the rows after a subject are scanned until the
        // first code that is not longer than kmbh, where the scan stops. Only codes exactly two
        // characters longer are kept, so grandchildren are skipped. With kmbh 1001 and rows 1001,
        // 100101, 10010101, 100102 and 1002, the result is -100101-100102.
        for (; i < bd.length; i += 23) {
          if (bd[i+1].length()>kmbh.length()) {
            if (bd[i+1].length()==kmbh.length()+2) {
              result += "-"+bd[i+1];
            }
          } else {
                  break;
          }
        }
        return result;
    }

}
