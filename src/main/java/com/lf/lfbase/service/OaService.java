/*
 * Builds SQL statements for several office features and runs them: alerts sent to users, personal
 * notebook entries and their groups, task sign-off and progress records, and calendar lookups by
 * day, week or month. Each method builds one or two statements by string concatenation from
 * request parameters, session attributes or plain arguments. It passes writes to UpdateUtil and
 * reads to QueryUtil, which returns column values as a flat String array. The current user's id,
 * taken from the session attribute "userId" or from a LoginUser, limits most reads and writes to
 * rows the user owns or receives. The methods are static and share no state.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.common.OptionSourceService;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;
import com.lf.util.ObjPageBean;
import com.lf.util.Util;

import lombok.SneakyThrows;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class OaService {
    
	/**
	 * Turns one alert form into many rows with a single INSERT ... SELECT over view_xt_yh_have_qx,
	 * so one row is written for each enabled user who matches the receiver filter. receiver_type
	 * picks the filter: 5 is listed user ids, 4 is listed bm_id values, 7 is listed qxz_id values,
	 * 3 is the sender's own bm_id, 6 is that bm_id as a prefix, and 2 is everyone. Any other
	 * value, including a missing parameter (defaulted to "1"), means the sender alone. send_type
	 * then picks the target table.
	 */
	public static void insertAlert(HttpServletRequest req){
		String s="";
        LoginUser loginUser = new LoginUser();
        // The session attribute "userInfo" must hold the String[] that LoginUser.loadFrom reads;
        // types 3 and 6 take their bm_id value from allowedIp, and the fallback branch takes
        // userId from it.
        loginUser.loadFrom((String[])req.getSession().getAttribute("userInfo"));
		String receiver_type = req.getParameter("receiver_type");
		if(receiver_type==null)
			receiver_type="1";		
		// Each branch starts extraWherePart with " and " so it can be appended directly after the
		// fixed enabled='1' condition.
		String find_and="  and ";
		String extraWherePart ="";
		String receiver_mc="";			
		if(receiver_type.equalsIgnoreCase("5")){
			String[] x = req.getParameterValues("receiver_user");
			// The list opens with an empty string so the IN list is never empty; ids a and b give
			// " id in ('','a','b')". The form must send at least one receiver_user, because
			// getParameterValues returns null when the name is absent.
			String sq=" id in (''";
			for(int j=0;j<x.length;j++){
				 sq+=",'"+x[j]+"'";
				 receiver_mc+= OptionSourceService.getSecondCodeValue(x[j])+",";
			}
			sq +=")";
			extraWherePart =find_and+sq;
			// receiver_mc ends as this fixed category label, which is what gets written to
			// receiver_title.
			receiver_mc ="指定人员";
		}
		else 
	 	  if(receiver_type.equalsIgnoreCase("4")){			
			String[] x = req.getParameterValues("receiver_dep");
			String sq=" bm_id in (''";
			for(int j=0;j<x.length;j++){
				sq+=",'"+x[j]+"'";
				receiver_mc+= OptionSourceService.getDefaultCodeValue(x[j])+",";
			}
			sq +=")";
			extraWherePart =find_and+sq;
			receiver_mc ="指定部门";
		}
		else if(receiver_type.equalsIgnoreCase("7")){	
		    String[] x = req.getParameterValues("receiver_qxz");
			String sq=" qxz_id in (''";
			for(int j=0;j<x.length;j++){
				sq+=",'"+x[j]+"'";
				receiver_mc+= OptionSourceService.getOptionLabel("101",x[j])+",";
			}
			sq +=")";
			extraWherePart =find_and+sq;	
	
			receiver_mc="指定岗位";		
		}
		  else if(receiver_type.equalsIgnoreCase("3")){
			// Type 3 requires an exact bm_id match with the sender's allowedIp value.
			extraWherePart =find_and+" bm_id ='"+loginUser.allowedIp+"'";
			receiver_mc ="本部门";
		  }
		  else if(receiver_type.equalsIgnoreCase("6")){
			// Type 6 matches by prefix, so with allowedIp "0102" both bm_id "0102" and "010203"
			// qualify.
			extraWherePart =find_and+" bm_id like '"+loginUser.allowedIp+"%'";
			receiver_mc ="本部门及下级";
		  }
		  else if(receiver_type.equalsIgnoreCase("2")){
			// " 1=1" keeps the leading " and " valid while adding no restriction.
			extraWherePart =find_and+" 1=1";
			receiver_mc="所有部门";
		  }
		  else{
			extraWherePart =find_and+" id ='"+loginUser.userId+"'";
			receiver_mc="本人";
		  }
		  String send_type = req.getParameter("send_type");
		  // A blank or missing send_type falls back to "001", the in-app alert written to
		  // oa_alert.
		  if(TextUtils.isBlank(send_type))
		  	send_type="001";	
	      // One sequence value serves every inserted row; the SELECT joins it with each receiver's
	      // id, so with idx "X", users "u7" and "u8" get ids "Xu7" and "Xu8".
	      String idx =TextUtils.nextSequenceId();
		  if(send_type.equals("001")){
			s = "";
			s+=" insert into oa_alert (id,alert_type,is_timer,send_type,alert_time,alert_content,receiver_title,receiver,state,sender,sent_time,fj,receipt) ";
			s+="select distinct ";
			s+="'"+idx+"'"+"+id,";
			s+="'"+TextUtils.escapeSingleQuote(req.getParameter("alert_type_dm"))+"',";
			s+="'"+TextUtils.escapeSingleQuote(req.getParameter("is_timer"))+"',";
			s+="'001',";
			// is_timer must be present. "0" means send now, stamped with the current time.
			// Otherwise alert_time is built from alert_date, hour alert_time1 and minute
			// alert_time2 with seconds fixed at 00, so hour "08" and minute "30" give "<date>
			// 08:30:00".
			if(req.getParameter("is_timer").equalsIgnoreCase("0"))
				s+= "'"+TextUtils.nowDateTime()+"',";
			else
				s+= "'"+TextUtils.escapeSingleQuote(req.getParameter("alert_date"))+" "+TextUtils.escapeSingleQuote(req.getParameter("alert_time1"))+":"+TextUtils.escapeSingleQuote(req.getParameter("alert_time2"))+":00',";
			s+="'"+TextUtils.escapeSingleQuote(req.getParameter("alert_content"))+"',";
			s+="'"+receiver_mc+"',";			
			// receiver takes each selected user's id; state '1' is the unread state that getAlert
			// picks up.
			s+=" id,'1',";
			s+="'"+loginUser.userId+"',";
			s+="'"+TextUtils.nowDateTime()+"',";
			s+="'"+TextUtils.escapeSingleQuote(req.getParameter("fj"))+"',";
			// A missing receipt defaults to "0"; a "1" here later lets clickAlert send a
			// confirmation back to the sender.
			String receipt = req.getParameter("receipt");
			if(receipt==null)
				receipt="0";
			s+="'"+TextUtils.escapeSingleQuote(receipt)+"' ";
			s+=" from view_xt_yh_have_qx where enabled='1' "+extraWherePart;
		}
		else 
			if(send_type.equals("002")){
				 s = "";
				s+=" insert into xt_waitmessagelist (type,title,content,attachment,address,regtime,sendcount,lastsendtime,state,cz_id,czbh,czbm) ";
				s+="select distinct ";
				s+="'sms',";
				s+="'',";
				s+="'"+TextUtils.escapeSingleQuote(req.getParameter("alert_content"))+"',";
				s+="'',";
				s+="sj,";
				if(req.getParameter("is_timer").equalsIgnoreCase("0"))
					s+= "'"+TextUtils.nowDateTime()+"',";
				else
					s+= "'"+TextUtils.escapeSingleQuote(req.getParameter("alert_date"))+" "+TextUtils.escapeSingleQuote(req.getParameter("alert_time1"))+":"+TextUtils.escapeSingleQuote(req.getParameter("alert_time2"))+":00',";
				s+="0,";
				s+="'',";
				s+="'',";
				s+="'','','oa_alert' ";
				s+=" from view_xt_yh_have_qx where sj<>'' and enabled='1' "+extraWherePart;
			}
			else{
				 s = "";
				s+=" insert into xt_waitmessagelist (type,title,content,attachment,address,regtime,sendcount,lastsendtime,state,cz_id,czbh,czbm) ";
				s+="select distinct ";
				s+="'email',";
				s+="'您有来自【"+loginUser.name+"】的新消息！',";
				s+="'"+TextUtils.escapeSingleQuote(req.getParameter("alert_content"))+"',";
				if(TextUtils.isBlank(req.getParameter("fj")))
					s+="'',";
				else
					s+="'/upload/"+TextUtils.escapeSingleQuote(req.getParameter("fj"))+"',";
				s+="email,";
				if(req.getParameter("is_timer").equalsIgnoreCase("0"))
					s+= "'"+TextUtils.nowDateTime()+"',";
				else
					s+= "'"+TextUtils.escapeSingleQuote(req.getParameter("alert_date"))+" "+TextUtils.escapeSingleQuote(req.getParameter("alert_time1"))+":"+TextUtils.escapeSingleQuote(req.getParameter("alert_time2"))+":00',";
				s+="0,";
				s+="'',";
				s+="'',";
				s+="'','','oa_alert' ";
				s+=" from view_xt_yh_have_qx where email<>'' and enabled='1' "+extraWherePart;
			}
		
		 
		// A single statement writes the rows for all receivers at once.
		UpdateUtil.executeUpdate(s);	
	}
	
	/**
	 * Deletes only when the alert's receiver is the session user, so a user can remove only alerts
	 * addressed to them.
	 */
	public static void deleteAlert(HttpServletRequest req){
		String s="";
		s="delete from oa_alert where id='"+req.getParameter("id")+"' and receiver='"+req.getSession().getAttribute("userId")+"'";
		UpdateUtil.executeUpdate(s);
	}
	
	/**
	 * Works in two steps. s first changes the clicked alert by clickType: "realert" re-arms it
	 * with a new alert_time and clears receipt, "delete" removes it, and anything else (including
	 * a missing value) marks it read with state '0'. Every variant is limited to the session user
	 * as receiver. s2, if built, then inserts a new alert back to the original sender.
	 */
	public static void clickAlert(HttpServletRequest req){
		String s="";
		String s2="";
		String clickType=req.getParameter("clickType");
    	String reply = req.getParameter("reply");
    	String receipt = req.getParameter("receipt");
    	if(clickType==null)
    		clickType="nopop";
		if(clickType.equalsIgnoreCase("realert")){
			s="update oa_alert set state='1',receipt='0',alert_time='"+TextUtils.escapeSingleQuote(req.getParameter("alert_date"))+" "+TextUtils.escapeSingleQuote(req.getParameter("alert_time1"))+":"+TextUtils.escapeSingleQuote(req.getParameter("alert_time2"))+":00'";
			s+=" where  id='"+req.getParameter("id")+"' and receiver='"+req.getSession().getAttribute("userId")+"'";
		}
		else
		    if(clickType.equalsIgnoreCase("delete"))
			  s="delete from oa_alert "	+" where  id='"+req.getParameter("id")+"' and receiver='"+req.getSession().getAttribute("userId")+"'";
		    else
			  s="update oa_alert set state='0' "	+" where  id='"+req.getParameter("id")+"' and receiver='"+req.getSession().getAttribute("userId")+"'";
		
		// A reply takes priority over a receipt; when both are sent, only the reply is inserted.
		// The roles swap: the sender parameter becomes the receiver, and the session user becomes
		// the sender.
		if(reply!=null){
		     s2="insert into oa_alert (id,alert_type,is_timer,send_type,alert_time,alert_content,receiver_title,receiver,state,sender,sent_time,fj,receipt) values( ";
		     s2+="'"+TextUtils.nextSequenceId()+"',";
		     // The reply is an immediate, untimed in-app alert of type '004', unread for its
		     // receiver.
		     s2+=" '004','0','001',";
		     s2+="'"+TextUtils.nowDateTime()+"',";
		     s2+="'"+TextUtils.escapeSingleQuote(req.getParameter("reply_alert_content"))+"','回复信息',";
		     s2+="'"+TextUtils.escapeSingleQuote(req.getParameter("sender"))+"',";
		     s2+="'1',";
		     s2+="'"+req.getSession().getAttribute("userId")+"',";
		     s2+="'"+TextUtils.nowDateTime()+"',";
		     s2+="'','0') ";
		}
		else if(receipt!=null&&receipt.equalsIgnoreCase("1")){
		     s2="insert into oa_alert (id,alert_type,is_timer,send_type,alert_time,alert_content,receiver_title,receiver,state,sender,sent_time,fj,receipt) values( ";
		     s2+="'"+TextUtils.nextSequenceId()+"',";
		     s2+=" '005','0','001',";
		     s2+="'"+TextUtils.nowDateTime()+"',";
		     s2+="'*****  确认已收到了如下信息："+"******\r\n"+TextUtils.escapeSingleQuote(req.getParameter("old_alert_content"))+"','回执信息',";
		     s2+="'"+TextUtils.escapeSingleQuote(req.getParameter("sender"))+"',";
		     s2+="'1',";
		     s2+="'"+req.getSession().getAttribute("userId")+"',";
		     s2+="'"+TextUtils.nowDateTime()+"',";
		     s2+="'','0') ";
		}
		UpdateUtil.executeUpdate(s);
		// s2 stays empty when neither a reply nor a receipt applies, so only the first statement
		// runs.
		if(s2.length()>0)
		  UpdateUtil.executeUpdate(s2);		
	}

	/**
	 * Returns the session user's unread alerts that are due: untimed ones, plus timed ones whose
	 * alert_time is not later than now. The <= test compares text, so it orders correctly only
	 * when alert_time and nowDateTime share one fixed-width layout.
	 */
	public static String[] getAlert(HttpSession session){
		String s="";
		s=" select id,alert_type,is_timer,send_type,alert_time,alert_content,receiver_title,receiver,state,sender,sent_time,fj,receipt  from oa_alert";
		s+=" where state='1' and (is_timer='0' or (is_timer='1' ";
		s+=" and alert_time<='"+TextUtils.nowDateTime()+"'))";
		s+="  and receiver='"+session.getAttribute("userId")+"'";
		s +=" order by alert_time  ";
	    return QueryUtil.query(s);
	}
    
    /**
     * Fetches one alert for the session user. The receiver column is replaced by the user's name,
     * and table_name and yw_id are added at indices 13 and 14. When a row comes back (more than 13
     * values), one element is appended: an empty string, or an HTML link to the related record
     * built from those two columns when table_name is not blank. An empty result is returned
     * unchanged.
     */
    public static String[] getAlertDetail(HttpServletRequest req){
    	String s="";
			s=" select id,alert_type,is_timer,send_type,alert_time,alert_content,receiver_title,(select name from xt_yh where id=receiver),state,sender,sent_time,fj,receipt,table_name,yw_id  from oa_alert";
	        s+=" where id='"+req.getParameter("id")+"'";
		    s+="  and receiver='"+req.getSession().getAttribute("userId")+"'";
		    
		 
	    String[] x = QueryUtil.query(s);
	    if(x.length>13){
	    	String[] xx = new String[x.length+1];
	    	for(int i=0;i<x.length;i++)
	    		xx[i]=x[i];
	    	xx[x.length]="";
	    	if(!TextUtils.isBlank(x[13]))
	    	xx[x.length] = "<a href='/emadmin/jsp/common/detail.jsp?modul_id="
					+ x[13] + "_detailModul&id="+x[14]+"' class=\"bill_list_menu_link\" target=\"_blank\">相关单据</a>&nbsp;&nbsp;";
	    	return xx;
	    }
	    else
		 return x;
	}
    
    /**
     * Marks an alert read by id alone; unlike clickAlert, the receiver is not part of the
     * condition.
     */
    public static void updateAlertstate(HttpServletRequest req){
  	String s="update oa_alert set state='0' where id='"+req.getParameter("id")+"' ";
  	UpdateUtil.executeUpdate(s);
  }
    

    /**
     * Adds a notebook entry with a fresh sequence id and the current date-time as reg_time.
     */
    public static void insert(String content,String user_id,String reg_ip,String group_id,String title){
		String content_p = TextUtils.escapeSingleQuote(content);
		String user_id_p = TextUtils.escapeSingleQuote(user_id);
		String group_id_p = TextUtils.escapeSingleQuote(group_id);
		String title_p = TextUtils.escapeSingleQuote(title);
	
		String s="";
		
		s+="insert into notebook (id,user_id,content,reg_ip,reg_time,group_id,title) values (";
		s+="'"+TextUtils.nextSequenceId()+"',";
		s+="'"+user_id_p+"',";
		s+="'"+content_p+"',";
		s+="'"+reg_ip+"',";
		s+="'"+TextUtils.nowDateTime()+"',";
		s+="'"+group_id_p+"',";
		s+="'"+title_p+"')";
		UpdateUtil.executeUpdate(s);
	}

	/**
	 * Counts one user's entries in one group and returns the count as text, or "0" when the query
	 * returns nothing.
	 */
	public static String getNumber(String user_id_p,String group_id){
		String s="";
		user_id_p = TextUtils.escapeSingleQuote(user_id_p);
		s+="select  count(*)  from notebook where   ";
		s+="user_id='"+user_id_p+"' and group_id='"+group_id+"' ";
		
		String[] x=QueryUtil.query(s);
		
		if(x==null||x.length==0)
			return "0";
		else
			return x[0];
		
	}

	/**
	 * Pages a user's group entries newest first with OFFSET/FETCH; offset is the number of rows
	 * skipped, so offset 20 with rows 10 returns the 21st to 30th newest entries.
	 */
	public static String[] getList(String user_id_p,String group_id,String offset,String rows){
		String s="";
		user_id_p = TextUtils.escapeSingleQuote(user_id_p);
		s+="select *  from notebook where   ";
		s+="user_id='"+user_id_p+"' and group_id='"+group_id+"' order by reg_time desc";
		s+=" offset " + offset + " rows fetch next "+rows+" rows only ";
		
		String[] x=QueryUtil.query(s);
		
		return x;
		
	}
	
/**
 * page_size must parse as an int. start_page defaults to 1 and sum_count to -1 until the query
 * returns the real total.
 */
public static ObjPageBean getList(HttpServletRequest req,String page_size){
		
			
		ObjPageBean bean = new ObjPageBean();		
		bean.rows= Integer. valueOf(page_size).intValue();
		bean.cols = 1;
		
		bean.resultCols = 8;
		
		
		  bean.start_page=(req.getParameter("start_page")==null)?1:Integer.valueOf(req.getParameter("start_page")).intValue();
	      bean.sum_count = (req.getParameter("sum_count")==null)?-1:Integer.valueOf(req.getParameter("sum_count")).intValue();
		
			String s="";
			s+="select TOP 99999999 *  from notebook where   ";
			
			
			s+=" user_id='"+req.getSession().getAttribute("userId") + "' and group_id='"+req.getParameter("group_id")+"' ";

			
			// A non-empty keywords value matches entries whose title or content contains it
			// anywhere.
			if((req.getParameter("keywords")!=null)&&req.getParameter("keywords").length()>0){
				
				s +=  " and (title like '%"+TextUtils.escapeSingleQuote(req.getParameter("keywords"))+"%' or content like '%"+TextUtils.escapeSingleQuote(req.getParameter("keywords"))+"%') ";
	
			}
				    
				
				s +=" order by reg_time desc";
				
				
			// queryPageWithCount returns two arrays: y[0][0] holds the total row count, which
			// replaces sum_count, and y[1] holds the rows for the requested page.
			String[][] y = QueryUtil.queryPageWithCount( s,  bean.start_page, bean.rows );
			
			bean.sum_count =  Integer.parseInt(y[0][ 0 ]);
			bean.r = y[1];
		return bean;
	}

	/**
	 * Returns a single entry only if it belongs to the given user.
	 */
	public static String[] getDetail(String user_id_p,String id){
		String s="";
		user_id_p = TextUtils.escapeSingleQuote(user_id_p);
		s+="select *  from notebook where   ";
		s+="user_id='"+user_id_p+"' and id='"+id+"'";
		
		String[] x=QueryUtil.query(s);
		
		return x;
		
	}

	/**
	 * Rewrites an entry's fields only where both id and user_id match, so a user edits only their
	 * own entries.
	 */
	public static void update(
		String id,
		String user_id,
		String content,
		String reg_ip,
		String group_id,
		String title)
			
	{
   		id = TextUtils.escapeSingleQuote(id);
		user_id = TextUtils.escapeSingleQuote(user_id);
		content = TextUtils.escapeSingleQuote(content);
		reg_ip = TextUtils.escapeSingleQuote(reg_ip);
		title = TextUtils.escapeSingleQuote(title);
		
		String s="";
		
		s += "update notebook set ";
		s += " content\t='"				+content+"',";
		s += " reg_ip\t='"				+reg_ip+"',";
		s += " group_id\t='"				+group_id+"',";
		s += " title\t='"				+title+"'";
		s += " where id='"+id+"' and  user_id='"+user_id+"'";
	
		UpdateUtil.executeUpdate(s);		
	}
	
	public static void delete(String id,String user_id){
		id = TextUtils.escapeSingleQuote(id);
		user_id = TextUtils.escapeSingleQuote(user_id);
		
		String s="";
		 
		
		s="delete from notebook  where id='"+id+"' and  user_id='"+user_id+"'";
		
		 UpdateUtil.executeUpdate(s);
		
	}
	
	/**
	 * The caller supplies the group id, unlike insert, which draws a sequence id.
	 */
	public static void insert_group(String user_id,String id,String name,String color){
		String user_id_p = TextUtils.escapeSingleQuote(user_id);
		String id_p = TextUtils.escapeSingleQuote(id);
		String name_p = TextUtils.escapeSingleQuote(name);

		String s="";
		
		s+="insert into notebook_group (id,user_id,name,color) values (";
		s+="'"+id_p+"',";
		s+="'"+user_id_p+"',";
		s+="'"+name_p+"',";
		s+="'"+color+"')";
		UpdateUtil.executeUpdate(s);
	}

	/**
	 * For a user with no groups, four default groups with ids 01 to 04 and fixed colors are
	 * inserted and the query is run again, so the returned list then includes them.
	 */
	public static String[] getList_group(String user_id){
		String s="";
		String user_id_p = TextUtils.escapeSingleQuote(user_id); 
		s+="select id,name,color  from notebook_group where  ";
		s+=" user_id='"+user_id_p+"' order by id ";
		
		String[] x=QueryUtil.query(s);
		
		if(x==null||x.length==0){
			UpdateUtil.executeUpdate("insert into notebook_group (id,name,color,user_id) values ('01','记事本','DEB887','"+user_id_p+"')");		
			UpdateUtil.executeUpdate("insert into notebook_group (id,name,color,user_id) values ('02','备忘','D8BFD8','"+user_id_p+"')");
			UpdateUtil.executeUpdate("insert into notebook_group (id,name,color,user_id) values ('03','文摘','6B8E23','"+user_id_p+"')");
			UpdateUtil.executeUpdate("insert into notebook_group (id,name,color,user_id) values ('04','日记','D2691E','"+user_id_p+"')");
			
			return QueryUtil.query(s);
		}else{
			return x;
		}
		
	}
	
	public static String[] getDetail_group(String id,String user_id){
		String s="";
		
		id = TextUtils.escapeSingleQuote(id); 
		
		s+="select *  from notebook_group where  ";
		s+=" user_id='"+user_id+"' and id='"+id+"' ";
		
		String[] x=QueryUtil.query(s);
		return x;
	}
	
	/**
	 * Can change a group's id as well as its name and color. The group row is updated first;
	 * entries pointing at the old id are moved only when the ids differ case-insensitively, so a
	 * change in letter case alone leaves entries as they are.
	 */
	public static void update_group(String id_old,String id,String user_id,String name,String color){
   		id = TextUtils.escapeSingleQuote(id);
		id_old = TextUtils.escapeSingleQuote(id_old);
		user_id = TextUtils.escapeSingleQuote(user_id);
		name = TextUtils.escapeSingleQuote(name);
		
		String s="";
		String s1="";
		
		s += "update notebook_group set ";
		s += " name\t='"				+name+"',";
		s += " id\t='"				+id+"',";
		s += " color\t='"				+color+"'";
		s += " where id='"+id_old+"' and  user_id='"+user_id+"'";
	
		s1 += "update notebook set ";
		s1 += "group_id='"				+id+"'";
		s1 += " where group_id='"+id_old+"' and  user_id='"+user_id+"'";
		
		UpdateUtil.executeUpdate(s);
		if (!id_old.equalsIgnoreCase(id))	UpdateUtil.executeUpdate(s1);
	}
	
	/**
	 * Removes only the group row; entries keep their group_id value.
	 */
	public static void delete_group(String id,String user_id){
		id = TextUtils.escapeSingleQuote(id);
		user_id = TextUtils.escapeSingleQuote(user_id);
		
		String s="";
		 
		
		s="delete from notebook_group  where id='"+id+"' and  user_id='"+user_id+"'";
		
		UpdateUtil.executeUpdate(s);
		
	}

	@SneakyThrows
	public static String[] rwgetDatail(HttpServletRequest req){
		String id = TextUtils.escapeSingleQuote(req.getParameter("id"));
		String s="select id,rwlx,ksrq,wcqx,qtzxr,rwzt,rwnr,fj,qsr,qsrq,qssm,wcr,wcrq,wcsm,ywbm_mc,ywy_mc,ywbm_id,ywy_id,lrbm,lrr,lrrq,gbr,gbzt from oa_rw where id='"+id+"'";
		 
		String[] x = QueryUtil.query(s);
		if(x.length==0){
			throw new Exception("没有找到指定的任务！");			 
		}else{
			return x;
		}
		
	}
	
	/**
	 * Records sign-off of a task: qsr is the session user, qssm the submitted note, and qsrq
	 * today's date.
	 */
	public static void rwqs(HttpServletRequest req){
		String id = TextUtils.escapeSingleQuote(req.getParameter("id"));
		
		String sql = "update oa_rw set qsr='"+req.getSession().getAttribute("userId")+"',"; 
		sql +=" qssm='"+TextUtils.escapeSingleQuote(req.getParameter("qssm"))+"',";
		sql +=" qsrq='"+TextUtils.today()+"'"; 
		sql +="  where id='"+id+"'";
		UpdateUtil.executeUpdate(sql);
		
	}
	
	/**
	 * Records completion: the session user is stored as both wcr and gbr, and gbzt is set to '1',
	 * together with the note and today's date.
	 */
	public static void rwwc(HttpServletRequest req){
		String id = TextUtils.escapeSingleQuote(req.getParameter("id"));
		
		String sql = "update oa_rw set wcr='"+req.getSession().getAttribute("userId")+"',"; 
		sql +=" gbr='"+req.getSession().getAttribute("userId")+"',"; 
		sql +=" gbzt='1',"; 
		sql +=" wcsm='"+TextUtils.escapeSingleQuote(req.getParameter("wcsm"))+"',";
		sql +=" wcrq='"+TextUtils.today()+"'"; 
		sql +="  where id='"+id+"'";
		UpdateUtil.executeUpdate(sql);
		
	}
	
	/**
	 * Appends a progress record to oa_rw_sub, linked to the task through fid, with the recorder
	 * and today's date.
	 */
	public static void rwzx(HttpServletRequest req){
		String id = TextUtils.escapeSingleQuote(req.getParameter("id"));
		
		String sql = "insert into  oa_rw_sub (id,fid,zxqk,jlr,jlrq) values ( ";
		sql = sql+"'"+TextUtils.nextSequenceId()+"',";
		sql = sql+"'"+id+"',";
		sql = sql+"'"+TextUtils.escapeSingleQuote(req.getParameter("zxqk"))+"',";
		sql = sql+"'"+req.getSession().getAttribute("userId")+"',";
		sql = sql+"'"+TextUtils.today()+"')";
		UpdateUtil.executeUpdate(sql);
		
	}
	
	/**
	 * Returns the current user's calendar entries whose rq falls in the week containing date,
	 * bounds included, ordered by day, time and id.
	 */
	public static String[] getWeekList(String date,HttpServletRequest req){
		LoginUser loginUser = LoginUser.currentUser(req);
		 
		String weekStart = TextUtils.weekStartDate(date);
		String weekEnd = Util.getWeekEnd(date);
		
		 
		String s="";
		s+=" select id,rq,sj,zt,nr,rczt,txsj,lrr,lrrq,lrbm from oa_rc";
		s+=" where  rq>='"+weekStart+"' and rq<='"+weekEnd+"'";
		s+="  and (lrr='"+loginUser.userId+"')";
		
		s +=" order by rq,sj,id  ";
		
		return QueryUtil.query(s);
		
		
	}
	/**
	 * A task counts for the week when its span overlaps it: wcqx on or after the week start, and
	 * ksrq on or before the week end. A task that starts before the week and ends mid-week is
	 * therefore included. Only rw_zt 1 or 3 is kept, and qtzxr must contain the user id right
	 * after a comma.
	 */
	public static String[] getWeekListForAssignment(String date,HttpServletRequest req){
		LoginUser loginUser = LoginUser.currentUser(req);
		 
		String weekStart = TextUtils.weekStartDate(date);
		String weekEnd = Util.getWeekEnd(date);
				
		String s="";
		s+=" select id,rwzt,rw_zt,ksrq,wcqx from oa_rw";
		s+=" where wcqx>='"+weekStart+"' and ksrq<='"+weekEnd+"'";
		s+=" and (rw_zt='1' or rw_zt='3') "; 
		s+=" and (lrr = '"+loginUser.userId+"' or qsr = '"+loginUser.userId+"' or qtzxr like '%,"+loginUser.userId+"%')";
		s +=" order by lrrq desc,id  ";
		
		return QueryUtil.query(s);
	}
	/**
	 * Returns one day's entries for the current user, with rczt replaced by its mc from dm_rczt,
	 * latest time first.
	 */
	public static String[] getDayList(String day,HttpServletRequest req){
		LoginUser loginUser = LoginUser.currentUser(req);
		 
		String s="";
		s+=" select id,rq,sj,zt,nr,(select mc from dm_rczt where dm=rczt) rczt,lrr,lrrq from oa_rc";
		s+=" where  rq='"+day+"'";
		s+="  and lrr='"+loginUser.userId+"'";
		
		s +=" order by rq,sj desc";
		
		return QueryUtil.query(s);
		
	}
	public static String[] getDayListForAssignment(String day,HttpServletRequest req){
		LoginUser loginUser = LoginUser.currentUser(req);
		 
		String s="";
		// rwlx_value is the title of the task type, taken from the xt_option_code group matching
		// rwlx.
		s+=" select id,rwzt,(select code_title from xt_option_code where group_name ='任务类型'and code_value=rwlx) rwlx_value,rwnr,ksrq,wcqx,rwlx from oa_rw";
		// the date conditions are grouped so the user filter applies to both
		s+=" where  (wcqx like'%"+day+"%' or ksrq like '%"+day+"%')";
		// Here qtzxr is matched as a plain substring, with no comma before the id as in the weekly
		// query.
		s+=" and (lrr= '"+loginUser.userId+"'or qtzxr like '%"+loginUser.userId+"%')";
		
		return QueryUtil.query(s);
		
	}

	/**
	 * Returns the current user's calendar entries from the first to the last day of the month
	 * containing date.
	 */
	public static String[] getMonthList(String date,HttpServletRequest req){
		LoginUser loginUser = LoginUser.currentUser(req);
		 
		String firstDay = Util.getFirstDay(date);
		String lastDay = TextUtils.lastDayOfMonth(date);
		String s="";
		s+=" select id,rq,sj,zt,nr,rczt,txsj,lrr,lrrq,lrbm from oa_rc";
		s+=" where  rq>='"+firstDay+"' and rq<='"+lastDay+"'";
		s+="  and lrr='"+loginUser.userId+"'";
		s +=" order by rq,sj,id";
		
		return QueryUtil.query(s);
		
	}
	public static String[] getMonthListForAssignment(String date,HttpServletRequest req){
		LoginUser loginUser = LoginUser.currentUser(req);
		 
		String firstDay = Util.getFirstDay(date);
		// When Api's debug status is on, the computed first day is printed to standard output.
		if(Api.getDebugStatus())
			System.out.println(firstDay);
		String lastDay = TextUtils.lastDayOfMonth(date);
		
		String s="";
		s+=" select id,rwzt,ksrq,wcqx,rwlx from oa_rw";
		// Uses the same overlap test as the weekly query, so tasks spanning the month boundary are
		// included, newest entered first.
		s+=" where  wcqx>='"+firstDay+"' and ksrq<='"+lastDay+"'";
		s+=" and (lrr = '"+loginUser.userId+"' or qtzxr like '%"+loginUser.userId+"%')";
		s +=" order by lrrq desc  ";
		
		return QueryUtil.query(s);
		
	}
}
