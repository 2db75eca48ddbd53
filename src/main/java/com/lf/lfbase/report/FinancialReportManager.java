/*
 * Loads a report definition from cw_bb_define, parses it into a FormulaContext, and uses that
 * context to register, template, remove, or fill a table named "cwbb_" plus the report name.
 * createReport, deleteReport and saveReportData each start with loadDefinition, which reads the
 * row and hands it to parseDefinition. parseDefinition pulls field codes out of the '$'-separated
 * content and keyed formulas out of the line-separated formula text. createReport then runs its
 * metadata batch, createPrivileges and updateBillTemplates, in that order. The only shared state
 * is the lazily filled subjectCodes array.
 */
package com.lf.lfbase.report;

import com.lf.lfbase.bill.BillPrinter;
import com.lf.lfbase.bill.TableDataCleaner;
import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.common.ViewCacheManager;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

/**
 * 财务报表处理类。
 * 
 * <p>1. 装载并分析报表定义</p>
 * <p>2. 生成报表结构对应的数据表，并且加入到xt_tables和xt_tables_define等表中，同时为对应表创建对应的模版。</p>
 * <p>3. 根据定义公式进行数据的计算和更新。</p>
 */
public final class FinancialReportManager
{
	/**
	 * Stays null until the first getSubjectCodes call, and the shown code never clears it, so the
	 * array is read from the database at most once per class load.
	 */
	private static String[] subjectCodes;
	
	/**
	 * 科目代码列表，首次调用时从数据库读取并缓存。
	 * @return 对应的科目代号列表。
	 */
	public static String[] getSubjectCodes()
	{
		// Only null triggers the query, so an empty array returned by the query is cached as is
		// and never re-read.
		if(subjectCodes == null)
		{
			subjectCodes = QueryUtil.query("select kmbh from cw_kjkm order by kmbh");
		}
		return subjectCodes;
	}
	
	/**
	 * 创建报表，包括建立相关的表和对应的列信息，同时创建对应的模版。
	 * @param request
	 */
	public static void createReport(HttpServletRequest request)
	{
		String id = request.getParameter("id");
		FormulaContext info = loadDefinition(id);
		ArrayList sqls = new ArrayList();
		
		// Each registration is a delete followed by an insert, so running createReport again for
		// the same definition replaces the rows instead of duplicating them.
		sqls.add("delete from xt_tables where id='cwbb_"+info.reportName+"'");
		sqls.add("insert into xt_tables  (id,table_name,display_name,jlbz,shbz) values ( 'cwbb_"+info.reportName+"','cwbb_"+info.reportName+"','"+ info.title+"','1','1')");
		sqls.add("delete from xt_tables_define where table_name='cwbb_"+info.reportName+"'");
		// The five fixed columns take row_index 10 through 50; the field columns continue from 60
		// in the loop below.
		sqls.add("insert into xt_tables_define  (id,table_name,row_index,colume_name,display_name,colume_type,is_add,is_update,is_detail,is_print,is_list,is_list_filter) values ( 'cwbb_"+info.reportName+"id','cwbb_"+info.reportName+"',10,'bbrq','报表日期','3','0','0','0','0','1','1')");
		sqls.add("insert into xt_tables_define  (id,table_name,row_index,colume_name,display_name,colume_type,is_add,is_update,is_detail,is_print,is_list,is_hidden) values ( 'cwbb_"+info.reportName+"bbmc','cwbb_"+info.reportName+"',20,'bbmc','报表名称','1','0','0','0','0','1','1')");
		sqls.add("insert into xt_tables_define  (id,table_name,row_index,colume_name,display_name,colume_type,is_add,is_update,is_detail,is_print,is_list) values ( 'cwbb_"+info.reportName+"yyyy','cwbb_"+info.reportName+"',30,'yyyy','年度','1','1','1','1','1','0')");		
		sqls.add("insert into xt_tables_define  (id,table_name,row_index,colume_name,display_name,colume_type,is_add,is_update,is_detail,is_print,is_list) values ( 'cwbb_"+info.reportName+"mm','cwbb_"+info.reportName+"',40,'mm','月份','1','1','1','1','1','0')");		
		sqls.add("insert into xt_tables_define  (id,table_name,row_index,colume_name,display_name,colume_type,is_add,is_update,is_detail,is_print,is_list) values ( 'cwbb_"+info.reportName+"dd','cwbb_"+info.reportName+"',50,'dd','日期','1','1','1','1','1','0')");		

		String column = null;
		for(int i=0;i<info.fieldCodes.length;i++)
		{
			column = info.fieldCodes[i];
			// Field code k becomes column "c"+k with row_index (i+6)*10, so the first field gets
			// 60 and the second gets 70. All field columns use colume_type '2'.
			sqls.add("insert into xt_tables_define  (id,table_name,row_index,colume_name,display_name,colume_type,is_add,is_update,is_detail,is_print,is_list) values ( 'cwbb_"+info.reportName+"c"+column+"','cwbb_"+info.reportName+"',"+String.valueOf((i+6)*10)+",'c"+column+"','c"+column+"','2','1','1','1','1','0')");						
		}
		
		String[] sqlArray = new String[sqls.size()];
		for(int i=0;i<sqlArray.length;i++)
		{
			sqlArray[i] = (String)sqls.get(i);
		}
		UpdateUtil.executeBatch(sqlArray);		
		
		/**
		 * 创建对应的权限设置和初始化权限。
		 */
		try
		{
			// Runs only after the batch has been executed. Its checked Exception is rethrown
			// unchanged, and updateBillTemplates is then skipped.
			createPrivileges(request,info);
		}
		catch(Exception ex)
		{
			// 原样抛出异常，不做包装
			throw FinancialReportManager.<RuntimeException>rethrowUnchecked(ex);
		}
		
		updateBillTemplates(info);
	}
	
	/**
	 * 为创建的报表创建菜单和单据，并设置相关的权限。
	 * @param request
	 * @param info
	 * @throws Exception
	 */
	private static void createPrivileges(HttpServletRequest request,FormulaContext info) throws Exception
	{
		// Requires a menu node with this name; an empty result makes the [0] index fail.
		String qxz_id = QueryUtil.query("select  id from xt_menu_tree where name = '财务报表'")[0];
		String tableId = "cwbb_"+info.reportName;
		String[] ids = QueryUtil.query("select max(id) from xt_menu_tree where len(id)=9 and id like '"+qxz_id+"%'");
		// New child ids are nine characters long and share the parent prefix. With no existing
		// child the id is the parent id plus "001"; otherwise the largest id is incremented, so
		// "123456007" becomes "123456008". From here on qxz_id holds the new child id, not the
		// parent id.
		if(ids == null || ids.length == 0 || TextUtils.isBlank(ids[0]))qxz_id=qxz_id+"001";else qxz_id = String.valueOf(Integer.parseInt(ids[0])+1);		
		String sql = null;
		
		/**
		 * 首先将原有的关于表的菜单删除掉，然后重新添加一遍。
		 */
		String[] findResult = QueryUtil.query("select * from view_yw_table_type where table_name='"+tableId+"'");
		// When the table is already listed in view_yw_table_type, its old data is removed through
		// TableDataCleaner before buildBillSql adds it again.
		if(findResult!=null && findResult.length>0)
		{
			TableDataCleaner.deleteTableData(tableId,true,true,false,false);
		}
		
		BillPrinter billPrinter = new BillPrinter();		
		billPrinter.buildBillSql(tableId,qxz_id,true,false,false);
		
		/**
		 * 检查权限，并且设置对应的权限。 如果是admin就不用检查和更改权限了
		 */
		LoginUser loginUser = new LoginUser();
		// The user is read from the session attribute "userInfo"; the admin user skips all
		// granting below.
		loginUser.loadFrom((String[])request.getSession().getAttribute("userInfo"));
		if(!loginUser.userId.equalsIgnoreCase("admin"))
		{
			// Picks a single privilege group of this user that holds the module createBB_Mod.
			sql = "select top 1 qxz_id from xt_qxz_qx where modul_id = 'createBB_Mod'  and qxz_id in (select qxz_id from xt_yh_qxz where  yh_id = '"+loginUser.userId+"' )";
			String ids1[] = QueryUtil.query(sql);
			if(ids1!=null && ids1.length>0)
			{
				String qxzid = ids1[0];
				// Deleting first lets a rerun insert the same ids again. Every xt_modul row whose
				// id starts with the table id is then granted data_qx '4', using the row id
				// "<module id>_<group id>".
				sql = "delete xt_qxz_qx where qxz_id = '"+qxzid+"' and modul_id like '"+tableId+"%'";
				UpdateUtil.executeUpdate(sql);
				
				sql = "insert xt_qxz_qx (id,qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx)  " +
				"select id+'_"+qxzid+"','"+qxzid+"',id,'4','','' from xt_modul where id like '"+tableId+"%'";
				UpdateUtil.executeUpdate(sql);
			}
			else
			{
				// By this point the tables, menu and bill are already created and are not undone.
				// createReport rethrows this exception, so the templates are not updated.
				throw new Exception("报表创建已经成功，但授权没有成功，请让系统管理员进行特殊的授权！");
			}
		}
	}
	
	/**
	 * 删除一个已有的财务报表，这里将对应的定义和数据等数据表一律删除。
	 * @param request
	 */
	public static void deleteReport(HttpServletRequest request)
	{
		String id = request.getParameter("id");
		FormulaContext info = loadDefinition(id);		
		
		String tableid = "cwbb_"+info.reportName;
		// Clears the table data through TableDataCleaner before the batch removes the definition
		// and its registrations. After this, loadDefinition fails for the same id.
		TableDataCleaner.deleteTableData(tableid,true,true,false,false);
		
		ArrayList sqls = new ArrayList();		
		sqls.add("delete cw_bb_define where id = '"+TextUtils.escapeSingleQuote(id)+"'");
		
		sqls.add("delete from xt_tables where id='cwbb_"+info.reportName+"'");
		sqls.add("delete from xt_tables_define where table_name='cwbb_"+info.reportName+"'");
		
		
		String[] sqlArray = new String[sqls.size()];
		for(int i=0;i<sqlArray.length;i++)
		{
			sqlArray[i] = (String)sqls.get(i);
		}
		UpdateUtil.executeBatch(sqlArray);		
	}
	
	/**
	 * 装载一个定义过的报表信息。
	 * @param id
	 */
	@SneakyThrows
	private static FormulaContext loadDefinition(String id)
	{
		// A null id is concatenated as the text null, which normally matches no row and leads to
		// the exception below.
		String[] datas = QueryUtil.query("select bbmc,bbnr,qsgs,bbtitle from cw_bb_define where id='"+(id == null ? null : TextUtils.escapeSingleQuote(id))+"'");
		// LFException passes out through @SneakyThrows without being declared.
		if(datas == null || datas.length==0)throw new LFException("参数不正确，不存在指定的报表定义！");
		FormulaContext info = new FormulaContext();
		info.reportName = datas[0];
		info.content = datas[1];
		info.formulaText = datas[2];
		info.title = datas[3];
		FormulaContext returnInfo = parseDefinition(info);
		return returnInfo;
	}
	
	/**
	 * 分析报表中的各种定义。
	 * @param info
	 */
	private static FormulaContext parseDefinition(FormulaContext info) throws LFException
	{
		// Tokens wrapped in slashes are field placeholders, except /yyyy/, /mm/, /dd/ and tokens
		// of 32 or more characters. For example, "Cash $/101/$ Year $/yyyy/$" yields the tokens
		// "Cash", "/101/", "Year" and "/yyyy/", which gives fieldCodes ["101"].
		StringTokenizer st = new StringTokenizer(info.content,"$");
		// Sized to the token count as an upper bound, then copied into an array of the exact size
		// at 211.
		String fields[]=new String[st.countTokens()];
		int i=0;
		String field=null;
		while(st.hasMoreElements())
		{
			field = ((String)st.nextElement()).trim();
			if(field.indexOf("/")==0 && field.lastIndexOf("/")==(field.length()-1) && (!field.equalsIgnoreCase("/yyyy/")) && (!field.equalsIgnoreCase("/mm/")) && (!field.equalsIgnoreCase("/dd/")) && field.length()<32)
			{
				fields[i] = field.substring(1,field.length()-1);	
				i++;
			}
		}

		info.fieldCodes=new String[i];
		for(int j=0;j<i;j++)
		{
			info.fieldCodes[j]=fields[j];
		}
		
		// The text is split on CR or LF characters, so blank lines vanish. Lines starting with
		// "--" are skipped. A line is kept only if '=' appears after position 0 and its left side
		// is a known field code; for example, "101=a+b" is kept when 101 is a field.
		st = new StringTokenizer(info.formulaText,"\r\n");
		fields=new String[st.countTokens()];
		i=0;
		field = null;
		while(st.hasMoreElements())
		{
			field = ((String)st.nextElement()).trim();
			if(Api.getDebugStatus())System.out.println(field);
			
			if(field.indexOf("--")==0) continue;
			else
			{
				if(field.indexOf("=")>0)
				{
					if(info.indexOfField(field.substring(0,field.indexOf("=")))>=0)
					{
						fields[i] = field;
						i++;				
					}				
				}
			}
		}
		
		info.formulaKeys=new String[i];
		for(int j=0;j<i;j++)
		{
			info.formulaKeys[j] = fields[j].substring(0,fields[j].indexOf("=")).trim();
			// A formula with nothing to the right of '=' aborts the whole parse.
			if(fields[j].substring(fields[j].indexOf("=")+1).trim().length()>0)
				info.formulas.put(info.formulaKeys[j], fields[j].substring(fields[j].indexOf("=")+1).trim());
			else
				throw new LFException("定义的公式不正确，=右边没有内容："+fields[j]+"。");
		}
		// Called once, after every formula has been put into the map and before the completeness
		// check.
		info.prepareFormulas();
		
		// Every placeholder needs a formula, otherwise the parse fails naming the missing code.
		// Formulas for unknown codes were already dropped at 231.
		for(int j=0;j<info.fieldCodes.length;j++)
		{
			int index = info.indexOfFormula(info.fieldCodes[j]);
			if(index<0)
			{
				throw new LFException("找不到如下编号的公式定义："+info.fieldCodes[j]+"。");
			}
		}			
		return info;
	}
	
	/**
	 * 更新报表对应的单据模版，并刷新缓存。
	 * @param info
	 */
	private static void updateBillTemplates(FormulaContext info)
	{
		// Turns the content into HTML by swapping each $/code/$ for a text input named
		// control_id_c<code>; the date placeholders get inputs of size 4, 2 and 2. Placeholders of
		// 32 or more characters are not fields, so they stay as plain text.
		String temp = info.content;
		temp = TextUtils.replaceAllOccurrences(temp, "$/yyyy/$", "<INPUT type=text size=4 name=control_id_yyyy>");
		temp = TextUtils.replaceAllOccurrences(temp, "$/mm/$", "<INPUT type=text size=2 name=control_id_mm>");
		temp = TextUtils.replaceAllOccurrences(temp, "$/dd/$", "<INPUT type=text size=2 name=control_id_dd>");
		String id = null;
		for(int i=0;i<info.fieldCodes.length;i++)
		{
			id = info.fieldCodes[i];
			temp = TextUtils.replaceAllOccurrences(temp,"$/"+id+"/$","<INPUT type=text size=5 name=control_id_c"+id+">");
		}
		// Writes the same template to every xt_bills row whose id matches the report prefix.
		UpdateUtil.executeUpdate("update xt_bills set bill_template='"+TextUtils.escapeSingleQuote(temp)+"' where id like 'cwbb_"+info.reportName+"_%' ");
		
		//组字段修改
		UpdateUtil.executeUpdate("update xt_bill_area_item set other_property=' size=\"5\" '  from xt_bill_area b where xt_bill_area_item.area_id=b.area_id and b.table_name='cwbb_"+info.reportName+"' and table_col_name in ('yyyy','mm','dd')");
		UpdateUtil.executeUpdate("update xt_bill_area_item set other_property=' size=\"15\" '  from xt_bill_area b where xt_bill_area_item.area_id=b.area_id and b.table_name='cwbb_"+info.reportName+"' and table_col_name not in ('yyyy','mm','dd')");
		
		// Refreshes the view caches so the new templates and columns are picked up.
		ViewCacheManager.refreshAllCaches();
	}
	
	/**
	 * 保存报表数据。
	 */
	@SneakyThrows
	public static void saveReportData(String id,String bbrq,String lrbm,String lrr)
	{
		// The id is used only to find its first column value. The definition that is actually
		// loaded is the first row returned for that value, which need not be this id.
		String[] datas = QueryUtil.query("select bbmc from cw_bb_define where id='"+id+"'");
		if(datas == null || datas.length==0)throw new LFException("参数不正确，不存在指定的报表定义！");
		datas = QueryUtil.query("select id,bbnr,qsgs,bbtitle from cw_bb_define where bbmc='"+datas[0]+"'");
		if(datas == null || datas.length==0)throw new LFException("参数不正确，不存在指定的报表定义！");
		FormulaContext info = loadDefinition(datas[0]);
		// bbrq must have the year at characters 0-3, the month at 5-6 and the day at 8-9, as in a
		// yyyy-mm-dd string; a shorter string throws.
		info.year = bbrq.substring(0,4);
		info.month = bbrq.substring(5,7);
		info.day = bbrq.substring(8,10);
		// Fills info.values keyed by field code. Each code must map to a Double, or the cast or
		// toString at 316 fails.
		info.calculate();
		
		datas = null;
		// Keeps one row per bbrq: the delete and the insert are sent as one statement joined by
		// CRLF, so saving the same date again replaces the row.
		String del_sql = "delete from cwbb_"+info.reportName+" where bbrq='"+bbrq+"'";
		String ins_sql = "insert into cwbb_"+info.reportName+" (id,bbrq,bbmc,yyyy,mm,dd,";
		for(int i=0;i<info.fieldCodes.length;i++)
		{
			ins_sql = ins_sql+"c"+info.fieldCodes[i]+",";
		}
		ins_sql = ins_sql+"lrbm,lrr,lrrq) values (";
		ins_sql = ins_sql+"'"+TextUtils.nextSequenceId()+"','"+bbrq+"','"+info.reportName+"','"+info.year+"','"+info.month+"','"+info.day+"',";
		String d=null;
		// Walks fieldCodes in the same order as the column loop above, so each value lines up with
		// its column.
		for(int i=0;i<info.fieldCodes.length;i++)
		{
			d = info.fieldCodes[i];
			ins_sql = ins_sql+((Double)info.values.get(d)).toString()+",";
		}
		ins_sql = ins_sql+"'"+lrbm+"','"+lrr+"','"+TextUtils.today()+"')";
		UpdateUtil.executeUpdate(del_sql+"\r\n"+ins_sql);
	}

	/**
	 * The cast to T is erased at runtime, so the original Throwable is thrown unchanged, checked
	 * or not. The declared return type only lets callers write throw; the method never returns
	 * normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
