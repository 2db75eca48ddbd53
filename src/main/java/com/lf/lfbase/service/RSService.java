/*
 * Static helpers behind several request-driven pages: they build HTML fragments from database
 * queries and write back what those pages post. getPbSelectResult, getJrSzResult and getPlPbResult
 * each return a two-element array: index 0 holds a filter form of selects and a submit button, and
 * index 1 holds the calendar or grid for the chosen year nd and month yf. updateJrSzResult and
 * updatePlPbResult read the same parameter names back (rq plus day, or rq plus day plus person id)
 * and replace the month's rows with one delete followed by inserts in a single batch. Other
 * methods seed weekday shift rows for a date range, rebuild the visible column set of rs_gz_gzd,
 * and copy one month's rs_gz_gzd rows into another. Reads go through QueryUtil, which returns the
 * selected columns flattened row by row; writes go through UpdateUtil, and the class keeps no
 * state between calls.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.bill.TableCleaner;
import com.lf.lfbase.common.CaseInsensitiveMap;
import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.report.FormConfig;
import com.lf.lfbase.util.CodeConverter;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class RSService 
{
	//rs_pb
	public static String[] getPbSelectResult(HttpServletRequest request) 
	{
		// Builds the bm, ry, nd and yf filter in result[0] and, once ry, nd and yf are all posted,
		// a month calendar in result[1]; a is the separator appended after table rows.
		String a = "\r\n";
		String result[] = new String[2];
		result[0] = "";
		result[1] = "";
		// A missing bm becomes "" before it is used in the select and in the a08 filter, so the
		// SQL never holds the text null.
		String bm = request.getParameter("bm");
		if (TextUtils.isBlank(bm)) bm = "";
		result[0] = result[0] +"请选择"+ FormConfig.buildSelect("000","bm","部门",bm,request,
			" onChange=\"getNewSelectContent(document.form1.bm,document.form1.ry,'qtyg','a08','0')\" ");
		
		
		
		String ry = request.getParameter("ry");
		// Returns pairs of id and "(a01)a02" for people whose a08 equals bm, so rs holds two
		// entries per person and the loop below steps by 2.
		String sql = "select id,'('+a01+')'+a02 " +
				     "from rs_da " +
				     "where a08 = '"+bm+"' " +
				     " order by a01 ";
		String[] rs = QueryUtil.query(sql);
		result[0] = result[0] +"人员：";        
		result[0] = result[0] +"<select name='ry' > ";
		result[0] = result[0] +"<option value=''>请选择</option>";
		
		for (int i=0;i<rs.length;i+=2)
		{
			// The option whose id equals the posted ry, ignoring case, is marked selected so the
			// choice survives a resubmit.
			result[0] = result[0] +"<option value='"+rs[i]+"'"+ (rs[i].equalsIgnoreCase(ry)?"selected":"") +" >" + rs[i+1] + "</option>";
		}
		result[0] = result[0] +"</select> ";
		String nd = request.getParameter("nd");
		if(TextUtils.isBlank(nd))
		   nd = TextUtils.currentYear();
		result[0] = result[0] + FormConfig.buildSelect("xt_dm_nd", "nd", "年", nd, request, "");
		
		String yf = request.getParameter("yf");
		if(TextUtils.isBlank(yf))
			yf = TextUtils.currentMonth();
		result[0] = result[0] + FormConfig.buildSelect("017", "yf", "月", yf, request, "");
		
		result[0] = result[0] + "<input type='submit' value='确定'> ";
		
		
		// nd and yf are read again without defaults, so a visit that posts no year or month shows
		// the current year and month in the selects but yields the no-record message instead of a
		// calendar.
		nd = request.getParameter("nd");
		yf = request.getParameter("yf");
		if (TextUtils.isBlank(ry) || TextUtils.isBlank(nd) || TextUtils.isBlank(yf)) {
			result[1] = "没有排班结果记录！";
		} else {
			// Gets the month's day count in SQL: first of next month minus one day, formatted as
			// yyyy-mm-dd (style 20 cut to 10 chars), then the characters from position 9 on; a
			// leap-year February ends on yyyy-02-29, so days is 29.
			sql = "select substring ( convert(varchar(10),dateadd(day,-1, (dateadd(month,1, '"+nd+"-"+yf
					+ "-01'))),20),9,10)";
			int days = Integer.parseInt(QueryUtil.query(sql)[0]);
			// If rs_sz_jr has no ids starting with nd-yf, the stored procedure rs_sz_jr_default
			// runs for that year and month before the dates are read, so the calendar shows what
			// it seeded.
			String[] tmp = QueryUtil.query("select count(*) from rs_sz_jr where id like '"+nd+"-"+yf+"%'");
			if (tmp==null || tmp.length <= 0 || TextUtils.parseIntSafe(tmp[0])<=0)
			{
				sql = "  exec rs_sz_jr_default '"+nd+"' ,'"+yf+"' ";
				UpdateUtil.executeUpdate(sql);
			}
			sql = "select id from rs_sz_jr where id like  '"+nd+"-"+yf+"%'";
			String rqs[] = QueryUtil.query(sql);
			// Holds the month's rs_sz_jr ids (yyyy-mm-dd strings) for the per-day membership test
			// below.
			CaseInsensitiveMap set_rq = new CaseInsensitiveMap();
			for (int i = 0; i < rqs.length; i++)
			{
				set_rq.put(rqs[i], rqs[i]);
			}
			// sfpb is found through the person's rylb in rs_sz_rylb; "0" picks the rs_sz_jr
			// calendar, any other value the per-bb schedule, and no row gives the message asking
			// for the person's category to be defined.
			sql = "select sfpb from rs_sz_rylb  a,rs_da b where a.lbbh = b.rylb and b.id = '"+ry+"'";
			rs = QueryUtil.query(sql);
			if (rs != null && rs.length > 0) {
				if (rs[0].equalsIgnoreCase("0")) {
					result[1] = "<table class=\"ck_ch_table\">" + a;
					
					result[1] = result[1] + "<tr><td >";
					result[1] = result[1] + "&nbsp;日&nbsp;&nbsp;&nbsp;";
					result[1] = result[1] + "一&nbsp;&nbsp;&nbsp;";
					result[1] = result[1] + "二&nbsp;&nbsp;&nbsp;";
					result[1] = result[1] + "三&nbsp;&nbsp;&nbsp;";
					result[1] = result[1] + "四&nbsp;&nbsp;&nbsp;";
					result[1] = result[1] + "五&nbsp;&nbsp;&nbsp;";
					result[1] = result[1] + "六<br>";
					
					// Index 4 of dateParts is the weekday of day 1 (0 for Sunday, matching the
					// header that starts with 日); it is kept in month and used as the count of
					// blank cells before day 1.
					String[] tmp2 = TextUtils.dateParts(nd + "-"+ yf + "-" + "01");
					int month = Integer.parseInt(tmp2[4]);
					for (int i = 0; i < month; i++)
						result[1] = result[1] + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
					// Days are zero-padded to two digits so they match the yyyy-mm-dd keys; dates
					// present in rs_sz_jr are shown plain and the rest in red.
					for (int i = 1; i <= days; i++)
					{
						String d;
						if (i < 10)
							d = "0" + Integer.toString(i);
						else
							d = Integer.toString(i);
						if(set_rq.containsKey(nd + "-" + yf + "-" + d))
							result[1] = result[1] + "&nbsp;"+ d+ "&nbsp;&nbsp;";
						else
							result[1] = result[1] + "<span style=\"color:red;\">&nbsp;"+ d+ "&nbsp;&nbsp;</span>";
						// i - 7*(i/7) is i mod 7, and a break follows the day whose remainder
						// equals 7-month, which is each Saturday; with month 3 (day 1 a Wednesday)
						// breaks come after days 4, 11, 18 and 25.
						if (i - 7 * (i/7) == 7-month)
							result[1] = result[1] + " <br> ";
						// When day 1 is a Sunday, 7-month is 7, which i mod 7 never reaches, so
						// this test breaks after days 7, 14, 21 and 28 instead.
						if (month == 0 && i - 7 * (i/7) == 0)
							result[1] = result[1] + " <br> ";
					}
					result[1] = result[1] + " </td></tr>" +a;
					result[1] = result[1] + "</table>";
				} else {
					// Lists the distinct bb values scheduled for bm in the month; each one gets
					// its own table row holding a full calendar.
					sql = "select distinct bb from rs_kq_pb where rq like '"+nd+"-"+yf+"%' and bm_id = '"+bm+"'";
					String bbs[] = QueryUtil.query(sql);
					CaseInsensitiveMap set_rq_bb = new CaseInsensitiveMap();
					result[1] = result[1] + "<table class=\"ck_ch_table\">" + a;
					for (int j = 0; bbs != null && j < bbs.length; j++) {
						set_rq_bb.clear();
						// Keys are the dd part of rq (from position 9) for days on which ry is
						// scheduled on shift bbs[j]; the map is cleared for each shift so days
						// don't carry over.
						sql = "select distinct substring (rq,9,10) from rs_kq_pb  where rq like '"+nd+"-"+yf+"%' and  ry_id = '"+ry+"' and bb = '"+bbs[j]+"'";
						String[] tmp3 = QueryUtil.query(sql); 
						for (int i = 0; tmp3 != null && i < tmp3.length; i++) {
							set_rq_bb.put(tmp3[i], tmp3[i]);
						}

						result[1] = result[1] + "<tr>";
						result[1] = result[1] + "<td  align=center  > "+ bbs[j];
						result[1] = result[1] + "</td > ";

						result[1] = result[1] + "<td > ";
						result[1] = result[1] + "&nbsp;日&nbsp;&nbsp;&nbsp;";
						result[1] = result[1] + "一&nbsp;&nbsp;&nbsp;";
						result[1] = result[1] + "二&nbsp;&nbsp;&nbsp;";
						result[1] = result[1] + "三&nbsp;&nbsp;&nbsp;";
						result[1] = result[1] + "四&nbsp;&nbsp;&nbsp;";
						result[1] = result[1] + "五&nbsp;&nbsp;&nbsp;";
						result[1] = result[1] + "六<br>";

						String[] tmp2 = TextUtils.dateParts(nd + "-" + yf + "-"+ "01");
						int month = Integer.parseInt(tmp2[4]);
						for (int i = 0; i < month; i++)
							result[1] = result[1] + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
						for (int i = 1; i <= days; i++) {
							String d;
							if (i < 10)
								d = "0" + Integer.toString(i);
							else
								d = Integer.toString(i);
							// The highlight is the reverse of the other branch: days on which the
							// person is scheduled are red.
							if (set_rq_bb.containsKey(d))
								result[1] = result[1] + "<span style=\"color:red;\">&nbsp;" + d + "&nbsp;&nbsp;</span>";
							else
								result[1] = result[1] + "&nbsp;" + d+ "&nbsp;&nbsp;";
							if (i - 7 * (i/7) == 7-month)
								result[1] = result[1] + " <br> ";
							if (month == 0 && i - 7 * (i/7) == 0)
								result[1] = result[1] + " <br> ";
						}
						result[1] = result[1] + "</td>";
						result[1] = result[1] + " </tr>" + a;
					}
					result[1] = result[1] + "</table>";
					
					if (TextUtils.isBlank(result[1]))  result[1] = "没有排班结果记录！";
				}

			} else {
				result[1] = "此人的考勤类别没有定义，请先定义此人的考勤类别！";
			}
		}
		
		return result;
	}

	//rs_sz_jr
	public static String[] getJrSzResult(HttpServletRequest request) 
	{
		// Renders the nd and yf selects and, because both fall back to the current year and month,
		// normally a checkbox calendar of the month in result[1], checked for dates present in
		// rs_sz_jr.
		String a = "\r\n";
		String result[] = new String[2];
		result[0] = "";
		result[1] = "";

		String nd = request.getParameter("nd");
		if(TextUtils.isBlank(nd))
		   nd = TextUtils.currentYear();
		result[0] = result[0] + FormConfig.buildSelect("xt_dm_nd", "nd", "年", nd, request, "");
		
		String yf = request.getParameter("yf");
		if(TextUtils.isBlank(yf))
			yf = TextUtils.currentMonth();
		result[0] = result[0] + FormConfig.buildSelect("017", "yf", "月", yf, request, "");
		
		result[0] = result[0] + "<input type='submit' value='确定'> ";
		
		if (!TextUtils.isBlank(nd) && !TextUtils.isBlank(yf) ) 
		{
			String sql = "";
			
			
			// Same seeding step as getPbSelectResult: an empty month in rs_sz_jr is first filled
			// by rs_sz_jr_default, so the first view of a month shows its seeded dates.
			String[] tmp = QueryUtil.query("select count(*) from rs_sz_jr where id like '"+nd+"-"+yf+"%'");
			if (tmp==null || tmp.length <= 0 || TextUtils.parseIntSafe(tmp[0])<=0)
			{
				sql = "  exec rs_sz_jr_default '"+nd+"' ,'"+yf+"' ";
				UpdateUtil.executeUpdate(sql);
			}
			
			sql = "select id from rs_sz_jr where id like  '"+nd+"-"+yf+"%'";
			String[] rs = QueryUtil.query(sql);
			CaseInsensitiveMap set_rq = new CaseInsensitiveMap();
			for (int i = 0; i < rs.length; i++)
			{
				set_rq.put(rs[i], rs[i]);
			}
			sql = "select substring ( convert(varchar(10),dateadd(day,-1, (dateadd(month,1, '"+nd+"-"+yf
					+ "-01'))),20),9,10)";
			rs = QueryUtil.query(sql);
			int days = Integer.parseInt(rs[0]);
			
			result[1] = "<table class=\"ck_ch_table\">" + a;
			
			result[1] = result[1] + "<tr><td >";
			result[1] = result[1] + "&nbsp;日&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
			result[1] = result[1] + "一&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
			result[1] = result[1] + "二&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
			result[1] = result[1] + "三&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
			result[1] = result[1] + "四&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
			result[1] = result[1] + "五&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
			result[1] = result[1] + "六<br>";
			
			String[] tmp2 = TextUtils.dateParts(nd + "-"+ yf + "-" + "01");
			int month = Integer.parseInt(tmp2[4]);
			for (int i = 0; i < month; i++)
				result[1] = result[1] + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
			for (int i = 1; i <= days; i++)
			{
				String d;
				if (i < 10)
					d = "0" + Integer.toString(i);
				else
					d = Integer.toString(i);
				
					// The checkbox name rq+dd (e.g. rq07) is what updateJrSzResult reads back; the
					// box is checked when nd-yf-dd is an rs_sz_jr id.
					if(set_rq.containsKey(nd + "-" + yf + "-" + d))
						result[1] = result[1] + "<input type='checkbox' name='rq"+ d+ "' checked>&nbsp;"+ d+ "&nbsp;&nbsp;";
					else
						result[1] = result[1] + "<input type='checkbox' name='rq"+ d+ "' >&nbsp;"+ d+ "&nbsp;&nbsp;";
				
				if (i - 7 * (i/7) == 7-month)
					result[1] = result[1] + " <br> ";
				if (month == 0 && i - 7 * (i/7) == 0)
					result[1] = result[1] + " <br> ";
			}
			result[1] = result[1] + " </td></tr>" +a;
			result[1] = result[1] + "</table>";
			
			// The hidden nd and yf carry the month on display to updateJrSzResult, which does
			// nothing if either is blank.
			result[1] = result[1] + "<input type='hidden' name='nd' value='"+ nd + "'>"+ a;
			result[1] = result[1] + "<input type='hidden' name='yf' value='"+ yf + "'>"+ a;
			
		}
		
		return result;
	}

	/**
	 * Replaces the month's rs_sz_jr rows with one row per posted rq01..rqNN parameter that has a
	 * nonblank value.
	 */
	public static void updateJrSzResult(HttpServletRequest request) 
	{
		String nd = request.getParameter("nd");
		String yf = request.getParameter("yf");
		if (!TextUtils.isBlank(nd) && !TextUtils.isBlank(yf) ) {
			String sql = "select substring ( convert(varchar(10),dateadd(day,-1, (dateadd(month,1, '"
					+ nd + "-" + yf + "-01'))),20),9,10)";
			String[] rs = QueryUtil.query(sql);
			int days = Integer.parseInt(rs[0]);
			ArrayList<String> sqlList = new ArrayList<String>();
			// The delete is queued first in the same batch, so a resubmit replaces rows instead of
			// adding duplicates, and dates whose boxes were unchecked drop out.
			sqlList.add("delete from rs_sz_jr where id like  '"+nd+"-"+yf+"%'");
			for (int i = 1; i <= days; i++) {
				String d;
				if (i < 10)
					d = "0" + Integer.toString(i);
				else
					d = Integer.toString(i);
				// Browsers do not post unchecked checkboxes, and a checked one without a value
				// attribute posts "on", so a nonblank value means checked.
				if (!TextUtils.isBlank(request.getParameter("rq" + d)))
				{
					sql = "insert rs_sz_jr(id)values('"+nd+"-"+yf+"-"+d+"')";
					sqlList.add(sql);
				}
			}

			String[] sqls = new String[sqlList.size()];
			for (int i = 0; i < sqls.length; i++) {
				sqls[i] = (String) sqlList.get(i);
			}
			UpdateUtil.executeBatch(sqls);
		}

	}

	//rs_kq_pb
	public static String[] getPlPbResult(HttpServletRequest request) {
		// Builds a grid with one row per day of the month and one checkbox per schedulable person
		// of bm, checked where rs_kq_pb already holds that day, person, bm and bb; result[1] stays
		// empty unless bm, nd, yf and bb are all posted.
		String a = "\r\n";
		String result[] = new String[2];
		result[0] = "";
		result[1] = "";
		String bm = request.getParameter("bm");
		if (TextUtils.isBlank(bm)) bm = "";
		result[0] = result[0] + "请选择"+ FormConfig.buildSelect("000","bm","部门",bm,request,"");
	
		String nd = request.getParameter("nd");
		if(TextUtils.isBlank(nd))
		   nd = TextUtils.currentYear();
		result[0] = result[0] + FormConfig.buildSelect("xt_dm_nd", "nd", "年", nd, request, "");
		
		String yf = request.getParameter("yf");
		if(TextUtils.isBlank(yf))
			yf = TextUtils.currentMonth();
		result[0] = result[0] + FormConfig.buildSelect("017", "yf", "月", yf, request, "");
		String bb = request.getParameter("bb");
		result[0] = result[0] +FormConfig.buildSelect("rs_sz_bb","bb","班别",bb,request,"");
		result[0] = result[0] + "<input type='submit' value='确定'> ";
		
		// As in getPbSelectResult, the defaults only set the selects; the grid needs nd and yf to
		// be posted.
		nd = request.getParameter("nd");
		yf = request.getParameter("yf");
		if (TextUtils.isBlank(bm) || TextUtils.isBlank(nd) || TextUtils.isBlank(yf)
				 || TextUtils.isBlank(bb)) return result;
		// only a department without sub-departments can be scheduled
		String sql = "select id from xt_bm where id like '"+bm+"%' and len(id)> len ('"+bm+"')";
		String[] rs = QueryUtil.query(sql);
		if(rs!=null && rs.length>1)
			return result;
		sql = "select substring ( convert(varchar(10),dateadd(day,-1, (dateadd(month,1, '"+nd+"-"+yf
				+ "-01'))),20),9,10)";
		rs = QueryUtil.query(sql);
		int days = Integer.parseInt(rs[0]);
		CaseInsensitiveMap set_rq_ry = new CaseInsensitiveMap();
		// Keys join rq and ry_id, so nd-yf-07 with person 123 gives "nd-yf-07123", which is the
		// same string the grid builds from nd-yf-dd plus the id.
		sql = "select rq+ry_id from rs_kq_pb where rq like '"+nd+"-"+yf+"%' and bm_id = '"+bm+"' and bb_id = '"+bb+"'";
		rs = QueryUtil.query(sql);
		for (int i = 0; i < rs.length; i++) {
			set_rq_ry.put(rs[i], rs[i]);
		}
		
		// Lists only people of bm whose category has sfpb '1' and whose a14 is not '002', as id
		// and "(a01)a02" pairs; fewer than two values means there is nobody to show.
		sql = "select a.id,'('+a01+')'+a.a02 from rs_da a,rs_sz_rylb b where a08 = '"+bm+"' " +
				" and a.rylb = b.lbbh and sfpb = '1' and  a14 <>'002' order by a01";
		rs = QueryUtil.query(sql);
		if(rs==null || rs.length<2)
			return result;
		
		String b1 = "<table class=\"ck_ch_table\">" + a;
		String b2 = "<SCRIPT LANGUAGE='JavaScript'>   <!-- \r\n";
		for (int i = 1; i <= days; i++) {
			String d;
			if (i < 10)
				d = "0" + Integer.toString(i);
			else
				d = Integer.toString(i);
			b1 = b1 + "<tr>";
			b1 = b1 + "<td > ";
			// The x+dd checkbox is never read by updatePlPbResult, which takes only names starting
			// with rq; its only job is to call the generated _select_all_dd function.
			b1 = b1 + d + "&nbsp;"+"<input type='checkbox' name='x" + d +"' onclick='_select_all_" + d
			+"()'>反选&nbsp;&nbsp;";
			b1 = b1 + "</td>";
			
			b1 = b1 + "<td > ";
			b2 = b2 + "function _select_all_"+d+"(){\r\n";
			// rs[j<<1] is the j-th person's id and rs[(j<<1)+1] the label; checkbox names are
			// rq+dd+id, e.g. rq05123 for day 05 and id 123.
			for (int j = 0; j < rs.length/2; j++) {
				if(set_rq_ry.containsKey(nd+"-"+yf+"-"+d+rs[j<<1]))
					b1 = b1 + "<input type='checkbox' name='rq" + d + rs[j<<1]+"' checked>" + rs[(j<<1)+1];
				else
					b1 = b1 + "<input type='checkbox' name='rq" + d + rs[j<<1]+"' >" + rs[(j<<1)+1];
				// j mod 5 == 4 puts a line break after every fifth person.
				if(j - 5 * (j/5)==4)
					b1 = b1 + " <br> ";

				// Each generated function flips every person's box for that day, so it inverts the
				// current selection rather than selecting all.
				b2 = b2 + "if (document.getElementsByName(\"rq" + d + rs[j<<1]+"\")[0].checked==true) { \r\n";
				b2 = b2 + "document.getElementsByName(\"rq" + d + rs[j<<1]+"\")[0].checked=false;\r\n";
				b2 = b2 + "} else {\r\n";
				b2 = b2 + "document.getElementsByName(\"rq" + d + rs[j<<1]+"\")[0].checked=true;\r\n";
				b2 = b2 + "}\r\n";
			}
			b1 = b1 + " </td></tr>" +a;
			b2 = b2 + "}\r\n";
			b1 = b1 + "<tr>";
			b1 = b1 + "<td > ";
			b1 = b1 + "&nbsp;&nbsp;&nbsp;";
			b1 = b1 + "</td>";
			b1 = b1 + "<td > ";
			b1 = b1 + "&nbsp;&nbsp;&nbsp;";
			b1 = b1 + " </td></tr>" +a;
		}

		// The script is added after the table, and the hidden fields give updatePlPbResult the
		// same bm, nd, yf and bb the grid was built for.
		b2 = b2 + "//--> </SCRIPT>\r\n";
		b1 = b1 + "</table>" + b2;
		b1 = b1 + "<input type='hidden' name='bm' value='"+bm+"'>"+a;
		b1 = b1 + "<input type='hidden' name='nd' value='"+nd+"'>"+a;
		b1 = b1 + "<input type='hidden' name='yf' value='"+yf+"'>"+a;
		b1 = b1 + "<input type='hidden' name='bb' value='"+bb+"'>"+a;
		
		result[1] = b1;
		
		return result;
	}

	/**
	 * Replaces the month's rs_kq_pb rows for bm and bb with one row per posted rq parameter; any
	 * Throwable leaves unchanged through rethrow.
	 */
	public static void updatePlPbResult(HttpServletRequest request) 
	{
		try {
			String bm = request.getParameter("bm");
			String nd = request.getParameter("nd");
			String yf = request.getParameter("yf");
			String bb = request.getParameter("bb");
			if (TextUtils.isBlank(bm) || TextUtils.isBlank(nd) || TextUtils.isBlank(yf) || TextUtils.isBlank(bb)) {
				return;
			}

			CaseInsensitiveMap rybh_map = new CaseInsensitiveMap();
			CaseInsensitiveMap xm_map = new CaseInsensitiveMap();
			// Maps person id to a01 (rybh) and to a02 (ryxm) for people whose a08 is bm; a posted
			// id for someone outside bm finds no entry in either map.
			String sql = "select id,a01 rybh,a02 ryxm from rs_da where a08 = '"+bm+"'";
			String[] rs = QueryUtil.query(sql);
			for (int i = 0; i < rs.length/3; i++) {
				rybh_map.put(rs[i*3], rs[i*3+1]);
				xm_map.put(rs[i*3], rs[i*3+2]);
			}

			sql = "select name from xt_bm where id = '"+bm+"'";
			// bmid receives the name column of xt_bm; it is stored in the bm column and fed into
			// the keyword conversion.
			String bmid = QueryUtil.query(sql)[0];
			// Expects mc, id, sbsj and xbsj of the chosen shift as four values; fewer means bb
			// matched no row, and the request fails with the choose-a-shift message.
			sql = "select mc bbmc,id bb_id,sbsj,xbsj from rs_sz_bb where id = '"+bb+"'";
			rs = QueryUtil.query(sql);
			if (rs == null || rs.length < 4)
				throw new Exception("请选择班别");
			String[] userinfo = (String[]) request.getSession().getAttribute("userInfo");
			LoginUser user = new LoginUser();
			user.loadFrom(userinfo);
			String bbmc = rs[0];
			String bb_id = rs[1];
			String sbsj = rs[2];
			String xbsj = rs[3];
			ArrayList<String> insertList = new ArrayList<String>();
			// Deletes by the same nd-yf prefix, bm and bb that the inserts write (bb_id comes from
			// the rs_sz_bb row whose id is bb), so a resubmit replaces the month.
			sql = "delete rs_kq_pb where rq like '"+nd+"-"+yf+"%' and bm_id = '"+bm+"' and bb_id = '"+bb+"'";
			insertList.add(sql);

			String rybh = null;
			String rq = null;
			String ryxm = null;
			String lrbm = "lrbm";
			String lrr = "lrr";
			String lrrq = null;
			String ry_id = null;
			String id = null;
			
			String autokeyword = null;

			Enumeration<String> enu = request.getParameterNames();
			while (enu.hasMoreElements()) {
				String param = enu.nextElement();
				// parameter name is "rq" + two-digit day + person id
				if (param.indexOf("rq") == 0 && param.length() > 4) {
					// For "rq05123", rq becomes nd-yf-05 and ry_id "123"; the hidden bm, nd, yf
					// and bb fields and the x+dd toggles don't start with rq and are skipped.
					rq = nd + "-" + yf + "-" + param.substring(2, 4);
					ry_id = param.substring(4);
					
					rybh = (String) rybh_map.get(ry_id);
					ryxm = (String) xm_map.get(ry_id);
					
					// id joins the date, person id and bb, giving one key per day, person and
					// shift.
					id = rq+ry_id+bb;
					
					CodeConverter cc = new CodeConverter();
					// autokeyword is the converted ryxm and the converted bmid, joined by a comma.
					autokeyword = cc.convert(ryxm) + ",";
					autokeyword = autokeyword + cc.convert(bmid);
					lrrq = TextUtils.today();
					
					// New rows get blank shr and shrq and shzt '0'.
					sql = "insert rs_kq_pb (id,rq,xm,rybh,ry_id,bm,bm_id,bb,bb_id,sbsj,xbsj,lrbm,lrr,lrrq,shr,shrq,shzt,autokeyword)" +
							"values('"+id+"','"+rq+"','"+ryxm+"','"+rybh+"','"+ry_id+"','"+
							bmid+"','"+bm + "'" +
							",'"+bbmc+"','"+bb_id+"'," +
							"'"+sbsj+"','"+xbsj+"'," +
							"'"+lrbm+"','"+lrr+"','"+lrrq+"'," +
							"'','','0','"+autokeyword+"')";
					insertList.add(sql);
				}
			}

			String[] sqls = new String[insertList.size()];
			for (int i = 0; i < sqls.length; i++) {
				sqls[i] = (String) insertList.get(i);
			}
			// The delete and all inserts go to executeBatch together, with the delete first in the
			// array.
			UpdateUtil.executeBatch(sqls);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public static void uploadDKJL(HttpServletRequest request) {
		FormConfig.uploadDKJL(request);
	}

	//rs_sz_gzrsz
	public static void createWorkDay(HttpServletRequest request) {
		// For each weekday from date1 to date2 inclusive, replaces that day's rs_sz_gzrsz rows for
		// the two shifts named 正常上午班 and 正常下午班 with new rows copying their id, mc, sbsj and xbsj.
		try {
			String date1 = request.getParameter("date1");
			String date2 = request.getParameter("date2");
			if (date1 == null || date2 == null || date1.length() == 0
					|| date2.length() == 0) {
				throw new LFException("必须指定开始日期和结束日期。");
			}
			// Dates compare as strings, so the range test and the loop rely on a fixed-width form
			// like yyyy-mm-dd; if date1 is after date2, nothing is written and no error is raised.
			if (date1.compareTo(date2) <= 0) {
				int t = 0;
				String dt = null;
				String[] rs = QueryUtil.query("select id,mc,sbsj,xbsj from rs_sz_bb where mc='正常上午班'");
				String[] rs2 = QueryUtil.query("select id,mc,sbsj,xbsj from rs_sz_bb where mc='正常下午班'");
				dt = date1;
				while (dt.compareTo(date2) <= 0) {
					// weekends (0 = Sunday, 6 = Saturday) are skipped
					if (TextUtils.dateParts(dt)[4].equalsIgnoreCase("0")
							|| TextUtils.dateParts(dt)[4].equalsIgnoreCase("6")) {
					} else {
						// Each weekday's two deletes come before its two inserts in one batch, so
						// running the same range again leaves one row per shift per day.
						String[] sqls = new String[4];
						sqls[0] = "delete rs_sz_gzrsz where rq='" + dt
								+ "' and bb_id='" + rs[0] + "'";
						sqls[1] = "delete rs_sz_gzrsz where rq='" + dt
								+ "' and bb_id='" + rs2[0] + "'";
						// The first shift's id is "0" followed by nextSequenceId and the second
						// shift's id is "1" followed by it.
						sqls[2] = "insert into rs_sz_gzrsz (id,rq,bb,sbsj,xbsj,bb_id) values ('0"
								+ TextUtils.nextSequenceId()
								+ "','"
								+ dt
								+ "','"
								+ rs[1]
								+ "','"
								+ rs[2]
								+ "','"
								+ rs[3]
								+ "','" + rs[0] + "')";
						sqls[3] = "insert into rs_sz_gzrsz (id,rq,bb,sbsj,xbsj,bb_id) values ('1"
								+ TextUtils.nextSequenceId()
								+ "','"
								+ dt
								+ "','"
								+ rs2[1]
								+ "','"
								+ rs2[2]
								+ "','"
								+ rs2[3]
								+ "','" + rs2[0] + "')";
						UpdateUtil.executeBatch(sqls);
					}
					// The next date is always date1 shifted by the counter t, not dt shifted by
					// one; if date1 is a Friday, t=1 and t=2 give the weekend days, which the loop
					// skips.
					dt = TextUtils.shiftDate(date1, ++t);
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	//rs_gz_gzd
	public static void resetGZDItem()
	{
		// First hides every rs_gz_gzd column in xt_tables_define whose name is a child code of the
		// 工资项目编号 group and clears its add, update, detail, print, list and sum flags.
		String sql = "update  xt_tables_define  set is_hidden='1' , is_add ='0', is_update ='0', is_detail='0' ,is_print='0' , is_list ='0', is_required_sum = '0' "
 		+ " where table_name = 'rs_gz_gzd' and colume_name in "
 		+ " (select code_value from xt_inneroption_code where group_name = '工资项目编号' and ischild = '1' ) "; 
		UpdateUtil.executeUpdate(sql);
		
		// Then re-enables the columns listed in rs_gz_xmdy, copying xmmc as the display name and
		// row_index times 100 (row_index 3 becomes 300); this must follow the hide step, or those
		// columns would end up hidden.
		sql = "update xt_tables_define set is_hidden='0' , is_add ='1', is_update ='1', is_detail='1' , is_print='1' ,is_list ='1' ,  is_required_sum = '1' ,  display_name=rs_gz_xmdy.xmmc,row_index=rs_gz_xmdy.row_index*100"+
			" from rs_gz_xmdy "+
		" where table_name='rs_gz_gzd' and colume_name=rs_gz_xmdy.xmbh";
		UpdateUtil.executeUpdate(sql);
		TableCleaner.cleanupTable("rs_gz_gzd", true);
	}

	public static void countGZ(HttpServletRequest request) {
		FormConfig.countGZ(request);
	}

	//rs_gz_gzd
	public static void copyGZD(HttpServletRequest request) {
		// Copies the rs_gz_gzd rows of source month nd1/yf1 into target month nd/yf; only nd and
		// yf are checked for presence.
		try {
			String nd = request.getParameter("nd");
			String yf = request.getParameter("yf");
			String nd1 = request.getParameter("nd1");
			String yf1 = request.getParameter("yf1");
			if (nd == null || yf == null || nd.length() == 0 || yf.length() == 0) {
				throw new LFException("必须指定年度和月份。");
			}
			String[] rs = QueryUtil
					.query("select id from rs_gz_gzd where nd='" + nd1 + "' and yf='"
							+ yf1 + "'");
			// With no source rows the copy stops with a message that nothing needs copying.
			if (rs.length == 0) {
				throw new Exception("没有（" + nd1 + "-" + yf1 + "）的工资记录，不需要复制。");
			}

			// Any rybh that appears twice in the source month blocks the copy; the message shows
			// nd, yf and rybh from the first flattened row.
			rs = QueryUtil
					.query("select nd,yf,rybh,count(*) from rs_gz_gzd where nd='"
							+ nd1 + "' and yf='" + yf1
							+ "' group by nd,yf,rybh having count(*)>1");
			if (rs.length > 0) {
				throw new Exception("（" + nd1 + "-" + yf1 + "）的工资中有重复记录（"
						+ rs[0] + "," + rs[1] + "," + rs[2] + "），不能复制。");
			}

			String sql = new String();
			// The new id is nd+yf+ry_id, so yf 05 and ry_id 17 give nd followed by 0517; people
			// already present in the target month are skipped, so a rerun only adds missing ones,
			// and shzt is reset to '0' and autokeyword to ''.
			sql = "insert into rs_gz_gzd ("
					+ "id,  nd, yf, xm, rybh, ry_id, rylb, bm, bm_id, khh, khzh, khxm, t01, t02, t03, t04, t05, a14, a15, a16, a17, a18, a19, a20, b10, b11, b12, b13, b14, b18, b19, b20, c05, c06, c12, c13, c16, c17, c18, c19, c20, "
					+ "a01, a02, a03, a04, a05, a06, a07, a08, a09, a10, a11, a12, a13, b01, b02, b03, b04, b06, b08, c01, c02, b09, c03, c04, c07, c08, c09, c10, c11, c14, c15, b05, b07, b15, b16, b17,lrbm,lrr,lrrq,shr,shrq,shzt,autokeyword) "
					+ "select '"
					+ nd
					+ yf
					+ "'+ry_id,"
					+ " '"
					+ nd
					+ "',"
					+ " '"
					+ yf
					+ "',"
					+ " xm,"
					+ " rybh,"
					+ " ry_id,"
					+ " rylb,"
					+ " bm,"
					+ " bm_id,"
					+ " khh,"
					+ " khzh,"
					+ " khxm,"
					+ " t01,"
					+ " t02,"
					+ " t03,"
					+ " t04,"
					+ " t05,"
					+ " a14,"
					+ " a15,"
					+ " a16,"
					+ " a17,"      
					+ " a18,"
					+ " a19,"
					+ " a20,"
					+ " b10,"
					+ " b11,"
					+ " b12,"
					+ " b13,"
					+ " b14,"
					+ " b18,"
					+ " b19,"
					+ " b20,"
					+ " c05,"
					+ " c06,"
					+ " c12,"
					+ " c13,"
					+ " c16,"
					+ " c17,"
					+ " c18,"
					+ " c19,"
					+ " c20,"
					+ " a01,"
					+ " a02,"
					+ " a03,"
					+ " a04,"
					+ " a05,"
					+ " a06,"
					+ " a07,"
					+ " a08,"
					+ " a09,"
					+ " a10,"
					+ " a11,"
					+ " a12,"
					+ " a13,"
					+ " b01,"
					+ " b02,"
					+ " b03,"
					+ " b04,"
					+ " b06,"
					+ " b08,"
					+ " c01,"
					+ " c02,"
					+ " b09,"
					+ " c03,"
					+ " c04,"
					+ " c07,"
					+ " c08,"
					+ " c09,"
					+ " c10,"
					+ " c11,"
					+ " c14,"
					+ " c15,"
					+ " b05,"
					+ " b07,"
					+ " b15,"
					+ " b16,"
					+ " b17,lrbm,lrr,lrrq,shr,shrq,'0','' "
					+ " from rs_gz_gzd where nd='" + nd1 + "' and yf='" + yf1 + "' "
					+ " and ry_id not in (select ry_id from rs_gz_gzd where nd='"
					+ nd + "' and yf='" + yf + "')";
			UpdateUtil.executeUpdate(sql);

			// For a January target, when the option code with id 000001 has one fixed title, A10
			// is set to A01 on every target-month row, including rows that existed before the
			// copy.
			rs = QueryUtil.query("select code_title from xt_option_code where id='000001'");
			if(yf.equalsIgnoreCase("01") && rs[0].equalsIgnoreCase("宝树堂ERP"))
			{
				sql = "update rs_gz_gzd set A10=A01 where nd='"+nd+"' and yf='"+yf+"'";
				UpdateUtil.executeUpdate(sql);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Only checks that nd and yf are present; when both are given it returns with no other effect.
	 */
	public static void countKQ(HttpServletRequest request) {
		try {
			String nd = request.getParameter("nd");
			String yf = request.getParameter("yf");
			if (nd == null || yf == null || nd.length() == 0 || yf.length() == 0) {
				throw new LFException("必须指定年度和月份。");
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to the type variable T is unchecked and erased, so any Throwable, checked or
		// not, is thrown as is; callers infer T as RuntimeException, and the RuntimeException
		// return type lets them write throw rethrow(t) even though the method never returns.
		throw (T) thrown;
	}

}
