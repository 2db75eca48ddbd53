/*
 * Builds HTML for a warehouse and goods-category picker and, once a warehouse is chosen, a grouped
 * checkbox table of goods together with JavaScript that toggles each group. buildSelectHtml
 * returns two strings: the select markup, and then either an empty string, a row count, or the
 * table and script. groupRows cuts the flat seven-column query result into groups by goods
 * category. getWarehouses separately returns the filtered warehouse id and ckmc pairs.
 */
package com.lf.lfbase.report;

import com.lf.lfbase.common.CaseInsensitiveMap;
import com.lf.lfbase.common.ListSqlBuilder;
import com.lf.lfbase.common.OptionSourceService;
import com.lf.lfbase.common.PreferenceUtil;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

public final class WarehouseSelectHtml
{

	/**
	 * Element 0 is always the select markup. Element 1 is empty when no warehouse is chosen, holds
	 * the row count when the count exceeds the preference limit, and holds the table HTML plus
	 * script otherwise.
	 */
	@SneakyThrows
	public static String[] buildSelectHtml(HttpServletRequest request)
	{
		String n = "\r\n";
		String s1 = "<span class='x_ck_ch_search_span1'>请选择仓库：</span><select name='ck'  regName =\"仓库\"  reg = \"_rs_\"   class='x_ck_ch_search_ck_select'> ";
		String ckmc[];
		// Options arrive as a flat value, label, value, label array. Having no warehouse options
		// at all is an error.
		if ((ckmc = OptionSourceService.getOptionsForUser("242", request)) == null || ckmc.length == 0)
			throw new LFException("没设置仓库，或者没有权限查看任何仓库的信息，检查仓库设置。");
		String sck = request.getParameter("ck");
		if (sck == null)
			sck = "";
		s1 = s1 + "<option value=''>请选择</option>";
		// Steps by two over the value and label pairs. The option whose value equals the request's
		// ck, ignoring case, gets the selected attribute.
		for (int k = 0; k < ckmc.length; k += 2)
		{
			s1 = s1 + (new StringBuilder("<option value='")).append(ckmc[k]).append("'").append(ckmc[k].equalsIgnoreCase(sck) ? "selected" : "").append(" >").append(ckmc[k + 1]).append("</option>").toString();
		}

		s1 = s1 + "</select> ";
		s1 = s1 + "<span class='x_ck_ch_search_span1'>&nbsp;<font color=\"#FF0000\">*</font>&nbsp;&nbsp;并选择货品大类：</span><select name='chfl_dl'  class='x_ck_ch_search_ck_select'> ";
		String chfl[] = OptionSourceService.getOptionsForUser("jc_chda_chdl", request);
		String schfl = request.getParameter("chfl_dl");
		if (schfl == null)
			schfl = "";
		s1 = s1 + "<option value=''>请选择</option>";
		for (int i = 0; i < chfl.length; i += 2)
		{
			s1 = s1 + "<option value='" + chfl[i] + "'" + (chfl[i].equalsIgnoreCase(schfl) ? "selected" : "") + " >" + chfl[i + 1] + "</option>";
		}

		s1 = s1 + "</select> ";
		String s2[] = new String[2];
		s2[0] = s1;
		// With no warehouse chosen, no goods query runs.
		if (TextUtils.isBlank(sck))
		{
			s2[1] = "";
			return s2;
		}
		// *= is the legacy outer-join form with jc_chda on the preserved side. A category filter,
		// when present, matches by prefix.
		String s3 = "select count(*)  from jc_chda a, kc_scs b where a.id *= b.ch_id and b.ck_id='" + TextUtils.escapeSingleQuote(sck) + "' ";
		if (!TextUtils.isBlank(schfl))
		{
			s3 = s3 + " and a.chlx like '" + TextUtils.escapeSingleQuote(schfl) + "%' ";
		}
		String s4[];
		// When the count exceeds the kc_ckdz_count preference, the count is returned in place of
		// the table. Sending is_continue=1 bypasses this limit.
		if ((s4 = QueryUtil.query(s3)).length > 0 && TextUtils.parseIntSafe(s4[0]) > TextUtils.parseIntSafe(PreferenceUtil.getPreferenceValue("kc_ckdz_count")) && (request.getParameter("is_continue") == null || !request.getParameter("is_continue").equals("1")))
		{
			s2[1] = s4[0];
			return s2;
		}
		s3 = "select a.chlx,a.id,a.chbm,a.chmc,b.id,b.ch_id,a.ggxh  from jc_chda a, kc_scs b where a.id *= b.ch_id and b.ck_id='" + TextUtils.escapeSingleQuote(sck) + "' ";
		if (!TextUtils.isBlank(schfl))
		{
			s3 = s3 + " and a.chlx like '" + TextUtils.escapeSingleQuote(schfl) + "%' ";
		}
		// Ordering by chlx keeps each category contiguous, which groupRows relies on to form one
		// group per category.
		s4 = QueryUtil.query(s3 = s3 + " order by a.chlx,a.id");
		String s5 = "<table class=\"x_ck_ch_table\"  cellspacing=\"0\" >" + n;
		String s6 = "<script language=javascript><!--" + n;
		CaseInsensitiveMap map;
		// keys holds the categories in order, and groupobjs holds the matching row arrays at the
		// same index.
		Object chlx[] = (Object[])(map = groupRows(s4)).get("keys");
		Object groupobjs[] = (Object[])map.get("groupobjs");
		s5 = s5 + "<tr><td width='10%' class=\"x_ck_ch_out_table_title_td\">批量选择</td><td  class=\"x_ck_ch_out_table_title_td\">选择货品</td></tr>" + n;
		for (int l = 0; l < chlx.length; l++)
		{
			// s7 extends all the script built so far with a function check_chlxN. That function
			// sets every ch_id_ checkbox of group N to the state of the group's own checkbox.
			String s7 = (new StringBuilder(String.valueOf(s6))).append("function check_chlx").append(l).append("(mycheckbox) {").append(n).toString();
			s5 = (new StringBuilder(String.valueOf(s5))).append("<tr><td class='x_ck_ch_out_table_lx_td'><input type='checkbox' name='chlx").append(l).append("' value='1' onclick='check_chlx").append(l).append("(this)'>&nbsp;").append("</td>").append(n).toString();
			s5 = s5 + "<td class='x_ck_ch_out_table_ch_td'><table  cellspacing=\"0\"  border='0' width=\"100%\">" + n;
			for (int i1 = 0; i1 < ((Object[])groupobjs[l]).length; i1++)
			{
				s7 = (new StringBuilder(String.valueOf(s7))).append("form2.ch_id_").append(((String[])((Object[])groupobjs[l])[i1])[1]).append(".checked=mycheckbox.checked;").append(n).toString();
				// Three goods fill each inner row, and the row class alternates with i1/3%2: items
				// 0-2 get tr0, 3-5 get tr1, and 6-8 get tr0.
				if (i1 % 3 == 0)
				{
					if (i1 > 0)
						s5 = s5 + "</tr>";
					s5 = s5 + "<tr class='x_ck_ch_inner_table_tr" + i1 / 3 % 2 + "'>";
				}
				// Index 1 is the goods id, and index 5 is the kc_scs link; the checkbox starts
				// checked when that link is non-empty. The hidden old_ch_id_ input carries the
				// original link value alongside the checkbox.
				s5 = (new StringBuilder(String.valueOf(s5))).append("<td align=\"right\" width='10%'><input type='checkbox' name='ch_id_").append(((String[])((Object[])groupobjs[l])[i1])[1]).append("' value='1' ").append(((String[])((Object[])groupobjs[l])[i1])[5].equalsIgnoreCase("") ? "" : "checked").append("></td>").append("<td align='left'  width='23%'>").append("(").append(((String[])((Object[])groupobjs[l])[i1])[2]).append(")").append("").append(((String[])((Object[])groupobjs[l])[i1])[3]).append(" 规格：").append(((String[])((Object[])groupobjs[l])[i1])[6]).append("").toString();
				s5 = (new StringBuilder(String.valueOf(s5))).append("<input type='hidden' name='old_ch_id_").append(((String[])((Object[])groupobjs[l])[i1])[1]).append("' ").append("value='").append(((String[])((Object[])groupobjs[l])[i1])[5]).append("'>").append(n).toString();
				s5 = (new StringBuilder(String.valueOf(s5))).append("<input type='hidden' name='chbm_").append(((String[])((Object[])groupobjs[l])[i1])[1]).append("' ").append("value='").append(((String[])((Object[])groupobjs[l])[i1])[2]).append("'>").append(n).toString();
				s5 = (new StringBuilder(String.valueOf(s5))).append("<input type='hidden' name='chmc_").append(((String[])((Object[])groupobjs[l])[i1])[1]).append("' ").append("value='").append(((String[])((Object[])groupobjs[l])[i1])[3]).append("'>").append(n).toString();
				s5 = (new StringBuilder(String.valueOf(s5))).append("<input type='hidden' name='ggxh_").append(((String[])((Object[])groupobjs[l])[i1])[1]).append("' ").append("value='").append(((String[])((Object[])groupobjs[l])[i1])[6]).append("'></td>").append(n).toString();
			}

			// Pads the last row to three cells, so seven goods leave 7%3=1 and add two empty cell
			// pairs.
			if (((Object[])groupobjs[l]).length % 3 > 0)
			{
				for (int j1 = 0; j1 < 3 - ((Object[])groupobjs[l]).length % 3; j1++)
				{
					s5 = s5 + "<td width='10%'>&nbsp;</td><td width='23%'>&nbsp;</td>";
				}

			}
			s5 = s5 + "</tr>";
			s5 = (new StringBuilder(String.valueOf(s5))).append("</table></td></tr>").append(n).toString();
			// Closes the function so the next group's s7 starts from the complete script.
			s6 = (new StringBuilder(String.valueOf(s7))).append("}").append(n).toString();
		}

		s6 = s6 + "--></script>" + n;
		s5 = (new StringBuilder(String.valueOf(s5))).append("</table><input type='hidden' name='ck_id' value='").append(sck).append("'>").append(n).toString();
		s2[1] = s5 + n + s6;
		return s2;
	}

	/**
	 * Expects seven values per row, matching the select at 396. A group closes whenever the
	 * category changes, compared case-insensitively. Empty input yields one key "" with an empty
	 * group.
	 */
	private static CaseInsensitiveMap groupRows(String s[])
	{
		ArrayList arraylist = new ArrayList();
		ArrayList arraylist1 = new ArrayList();
		ArrayList arraylist2 = new ArrayList();
		String s1 = s.length != 0 ? s[0] : "";
		for (int i = 0; i < s.length; i += 7)
		{
			if (!s1.equalsIgnoreCase(s[i]))
			{
				arraylist.add(s1);
				arraylist1.add(arraylist2.toArray());
				arraylist2 = new ArrayList();
				s1 = s[i];
			}
			String as[];
			(as = new String[7])[0] = s[i];
			as[1] = s[i + 1];
			as[2] = s[i + 2];
			as[3] = s[i + 3];
			as[4] = s[i + 4];
			as[5] = s[i + 5];
			as[6] = s[i + 6];
			arraylist2.add(as);
		}

		arraylist.add(s1);
		arraylist1.add(arraylist2.toArray());
		CaseInsensitiveMap casemap;
		(casemap = new CaseInsensitiveMap()).put("keys", arraylist.toArray());
		casemap.put("groupobjs", arraylist1.toArray());
		return casemap;
	}

	/**
	 * Returns flat id and ckmc pairs from jc_cksz, limited by the display filter that
	 * ListSqlBuilder builds for this request.
	 */
	public static String[] getWarehouses(HttpServletRequest request)
	{
		String where = ListSqlBuilder.buildDisplayFilter("jc_cksz", request);
		String s = "select id,ckmc from jc_cksz where " + where;
		return QueryUtil.query(s);
	}
}
