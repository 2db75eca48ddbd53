/*
 * Manages print templates for bill modules: uploaded template documents are stored in
 * xt_print_template, and earlier versions are kept in xt_print_template_history. handleMethod
 * applies form posts and returns a map (modul_id, id, type, message) that names the next panel.
 * renderPanel turns such a type into two strings: the tab strip and the panel body. An upload
 * flows through uploadTemp, readUploadContent, saveTemplate and parseTemplate, which sorts
 * bracketed placeholders into main, sub-row and sum column lists. Edits and restores copy the live
 * row into history before it is deleted and reinserted under the same id.
 */
package com.lf.lfbase.common;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

/**
 * Has only static members; apart from the conditionalTags map it keeps no state of its own, and
 * reads everything else from the request, the session and the database.
 */
public final class PrintTemplateUtil{

	/**
	 * Holds the conditional-comment keywords that parseTemplate must leave alone when it meets
	 * them inside square brackets; initConditionalTags replaces it with a freshly filled map on
	 * every call, so its contents never accumulate.
	 */
	private static HashMap  conditionalTags =null;
	
	/**
	 * 本方法用来处理请求，已分配打印模版相关的功能
	 * @param request
	 */
	public static HashMap handleMethod(HttpServletRequest request)throws Throwable{
		// Dispatch is by the method parameter, compared case-insensitively; a missing or
		// unrecognised value yields null, so the caller gets no result map.
		String method=request.getParameter("method");
		if(method==null)
			return null;
		
		// A null id tells saveTemplate to create a row under a newly generated id instead of
		// replacing an existing one.
		if(method.equalsIgnoreCase("createTemp")) //代表执行的是上传模版操作
			return uploadTemp(request,null);
		if(method.equalsIgnoreCase("createQx")){//代表执行的是 保存权限操作
			String id=request.getParameter("id");
			String modul_id=request.getParameter("modul_id");
			String is_control_qx=request.getParameter("is_control_qx");
			// Unchecked boxes are not submitted, so users is null when nothing is ticked; the
			// values can be department ids as well as user ids, because buildPermissionPage names
			// both kinds of checkbox users.
			String[] users=request.getParameterValues("users");
			// admin is always the first entry, and each value gets a trailing comma that is cut
			// off afterwards; users [u1, d2] give admin,u1,d2. Because qx starts non-empty, the
			// trim always runs.
			String qx="admin,";
			if(users!=null){
				for(int i=0;i<users.length;i++){
					qx=qx+users[i]+",";
				}
			}
			if( !TextUtils.isBlank(qx))
				qx=qx.substring(0,qx.length()-1);
			// The replace swaps the opposite flag for the submitted one: with 1 it rewrites
			// is_control_qx=0 to is_control_qx=1, and the reverse with 0; if params already holds
			// the submitted value nothing matches and params is unchanged. is_control_qx must be
			// present because equalsIgnoreCase is called on it, and the update count decides the
			// message below.
			int re=UpdateUtil.executeUpdate("update xt_print_template set qx='"+qx+"',params=replace(params,'is_control_qx="+( is_control_qx.equalsIgnoreCase("1")?"0":"1") +"','is_control_qx="+is_control_qx+"') where id='"+id+"'");
			// type getQx sends the caller back to the permission panel for the same template.
			HashMap hm=new HashMap();
			hm.put("modul_id",modul_id);
			hm.put("id",id);
			hm.put("type","getQx");
			if(re>0)
				hm.put("message","授权成功!");
			else
				hm.put("message","授权失败!");
			return hm;
		}
		if(method.equalsIgnoreCase("editTemp")) //代表执行的是编辑模版的操作
		{
			String id=request.getParameter("id");
			// The backup must run before uploadTemp, because saveTemplate deletes and reinserts
			// the live row and the previous version would otherwise be lost.
			backupToHistory(id);
			return uploadTemp(request,id);
			
		}
		if(method.equalsIgnoreCase("setPreference")) //代表执行的是设置 操作
		{
			String id=request.getParameter("id");
			String modul_id=request.getParameter("modul_id");
			
			// The module's target names the print page whose areas decide which parameters exist;
			// a missing module or a blank target aborts with an exception, and the same lookup is
			// repeated wherever a BillForm is needed.
			ModulRecord modulRecord=ModulRegistry.getModul(modul_id);
			String printModul="";
			if(modulRecord!=null)
				printModul=modulRecord.target;
		
			if(TextUtils.isBlank(printModul))
				throw new Exception("该表单的打印模块定义出现异常情况，请检查!");
		
			BillForm page=FunctionAccessCache.getPage(printModul);
			
			// Checkboxes are submitted only when ticked, so presence maps to 1 and absence to 0;
			// the submitted values themselves are never read.
			String is_print=request.getParameterValues("is_print")==null?"0":"1";
			String is_excel=request.getParameterValues("is_excel")==null?"0":"1";
			String sub_print_rows=request.getParameter("sub_print_rows");
			String item_order=request.getParameter("item_order");
			String coment=request.getParameter("coment");
			String is_afte_sh_print=request.getParameterValues("is_afte_sh_print")==null?"0":"1";
			// The preference form carries is_control_qx as a hidden field, so a save here keeps
			// the permission setting; a blank value is stored as 0.
			String is_control_qx=request.getParameter("is_control_qx");
			if(TextUtils.isBlank(is_control_qx))
				is_control_qx="0";
			
			// params is a comma-separated key=value list. sub_print_rows is kept only for pages
			// with sub areas, and is_afte_sh_print only for tables whose auditFlag is 1, which are
			// the keys buildPreferencePage looks for. With sub areas, an audited table, 20 rows,
			// the box ticked and control 0, the list is
			// is_control_qx=0,sub_print_rows=20,is_afte_sh_print=1.
			String params="is_control_qx="+is_control_qx+",";
			
			if(page.subAreas.length>0){
				params=params+"sub_print_rows="+sub_print_rows+",";
			}
			if(TableMetaHelper.getTableInfo(page.mainArea.tableName).auditFlag.equalsIgnoreCase("1")){//代表能够审核的
				params=params+"is_afte_sh_print="+is_afte_sh_print+",";
			}
			// params always starts with the control entry, so it is never blank and its trailing
			// comma is always removed.
			if(  !TextUtils.isBlank(params))
			{
				params=params.substring(0,params.length()-1);
			}
			
			// Only the preference columns are rewritten; the stored template and its column lists
			// stay untouched.
			int re=UpdateUtil.executeUpdate("update xt_print_template set is_print='"+is_print+"',is_excel='"+is_excel+"',item_order='"+item_order+"',coment='"+coment+"',params='"+params+"' where id='"+id+"'");
			HashMap hm=new HashMap();
			hm.put("modul_id",modul_id);
			hm.put("id",id);
			hm.put("type","getPreference");
			if(re>0)
				hm.put("message","设置成功!");
			else
				hm.put("message","设置失败!");
			return hm;
		}
		return null;
	}
	
	/**
	 * 本方法用来处理请求，生成面板
	 * 
	 * @param request
	 *            处理请求及响应数据
	 * @return 返回标签HTML表示
	 */
	public static String[] renderPanel(HttpServletRequest request)throws Throwable{
		// Each branch returns [tab strip HTML, panel body HTML]. A missing type gives two empty
		// strings, while an unknown type gives null.
		String type = request.getParameter("type");
		if (type == null)
			return new String[]{"",""};
	
		if (type.equalsIgnoreCase("getCurrentTemp")){
			String ret[]=new String[]{"",""};
			StringBuffer html = new StringBuffer();
			
			String nl="\r\n";
			
			// Only enabled is needed here: any value other than 1 overlays a disabled marker image
			// on the preview.
			String sql="select top 1 enabled from xt_print_template where id='"+request.getParameter("id")+"'";
			Random r=new Random();
			// The random rand value makes each rendered iframe address distinct, so the browser
			// requests the preview page again instead of reusing an earlier response.
			int z=r.nextInt(1000000);
			String[] resultSet=QueryUtil.query(sql);
			// With no row for the id the body stays empty, but the tab strip is still built below
			// so another template can be picked.
			if(resultSet.length>0){
				//判断改记录是否被禁用了
				if(!resultSet[0].equalsIgnoreCase("1"))
				{
					html.append("	<img src=\"/emadmin/images/c3/print_jy.gif\" border=\"0\" style=\"position:absolute;top:7;left:10;\" >").append(nl);
				}
				html.append(buildToolbar(request));//组装上边的工具条和分隔线
				html.append("	<div style=\"text-align:center;padding-top:0px;\">").append(nl);
				html.append("		<iframe   frameborder=\"no\" scrolling=\"auto\"  marginheight=0 marginwidth=0 src=\"/emadmin/jsp/print/display_current_temp.jsp?id="+request.getParameter("id")+"&rand="+z+"\"   style=\"   WIDTH:100%;height:100%;\"></iframe>   ").append(nl);
				html.append("	</div>").append(nl);
			}
			
			ret[0]=buildTabs(request);//组装tab标签
			ret[1]=html.toString();
			return ret;
		}
		if (type.equalsIgnoreCase("createTemp")){
			String ret[]=new String[]{"",""};
			StringBuffer html = new StringBuffer();
			// modul_id is required. Replacing TemplateDefine with Bill adjusts it before the
			// registry lookup, so XTemplateDefine becomes XBill, and the adjusted value is also
			// written into the form.
			String modul_id=request.getParameter("modul_id");
			if(TextUtils.isBlank(modul_id))
				throw new Exception("传入非法参数，错误号：0x98893");
			modul_id=modul_id.replaceAll("TemplateDefine","Bill");
			ModulRecord modulRecord=ModulRegistry.getModul(modul_id);
			String printModul="";
			if(modulRecord!=null)
				printModul=modulRecord.target;
		
			if(TextUtils.isBlank(printModul))
				throw new Exception("该表单的打印模块定义出现异常情况，请检查!");
		
			BillForm page=FunctionAccessCache.getPage(printModul);	
			
			String nl="\r\n";
			
			html.append("		<div style=\"text-align:left;padding-top:10px;\">").append(nl);
			// The form posts as multipart data to method=createTemp. Its hidden fields give a new
			// template its defaults: qx admin, is_default 0, and is_print and is_excel 1.
			// item_order and params are left empty, so uploadTemp computes an order number and
			// saveTemplate builds default parameters.
			html.append("		<form action=\"print_index.jsp?method=createTemp\" name=\"form1\" method=\"post\" onsubmit=\"return checkUploadForm(form1);\" enctype=\"multipart/form-data\">").append(nl);
			html.append("			<input type=\"hidden\" name=\"modul_id\" value=\""+modul_id+"\">").append(nl);
			html.append("			<input type=\"hidden\" name=\"qx\" value=\"admin\">").append(nl);
			html.append("			<input type=\"hidden\" name=\"is_default\" value=\"0\">").append(nl);
			html.append("			<input type=\"hidden\" name=\"is_print\" value=\"1\">").append(nl);
			html.append("			<input type=\"hidden\" name=\"is_excel\" value=\"1\">").append(nl);
			html.append("			<input type=\"hidden\" name=\"item_order\" value=\"\">").append(nl);
			html.append("			<input type=\"hidden\" name=\"params\" value=\"\">").append(nl);
			html.append("			<p style=\"padding-left:190px;\"><strong><font color=red>操作步骤：</font>第一步：下载模版。</strong></p>").append(nl);
			 
			// The starting document is offered under the file id <main table name>_default with
			// type print_temp.
			html.append("			<p style=\"padding-left:270px;\"><img src=\"/emadmin/images/c3/print_item.jpg\" align=\"absmiddle\">&nbsp;<a href=\"/emadmin/shared/download.jsp?file_id="+page.mainArea.tableName+"_default&type=print_temp\">下载Word模版<img src=\"/emadmin/images/c3/tb_word.jpg\" align=\"absmiddle\" border=0 ></a>，并将模版保存到本地电脑。</p>").append(nl);
			 
			html.append("			<p style=\"padding-left:270px;color:red;\"><img src=\"/emadmin/images/c3/print_item.jpg\" align=\"absmiddle\">&nbsp;<b>注意：必须点“保存”按钮，不能直接点“打开”按钮。</b></p>").append(nl);
			 
			html.append("			<p class=\"p_print_discription\"><strong>第二步：修改模版。</strong></p>").append(nl);
			html.append("			<p style=\"padding-left:270px;\"><img src=\"/emadmin/images/c3/print_item.jpg\" align=\"absmiddle\">&nbsp;双击打开下载的Word模版。</p>").append(nl);
			html.append("			<p style=\"padding-left:270px;\"><img src=\"/emadmin/images/c3/print_item.jpg\" align=\"absmiddle\">&nbsp;在模版基础上根据需要进行调整并保存。<font color=red><strong>(注：暂不支持Word 2012，请使用Word 2012以下的版本进行编辑)</strong></font></p>").append(nl);
			 
			html.append("			<p class=\"p_print_discription\"><strong>第三步：给模版起个名字。</strong></p>").append(nl);
			html.append("			<p style=\"padding-left:270px;\"><img src=\"/emadmin/images/c3/print_item.jpg\" align=\"absmiddle\">&nbsp;给模版起个名字：<input type=\"text\" class=\"btn_gray\" name=\"title\" value=\"新建模版\">&nbsp;&nbsp;<strong><font color=red>← 必录项</font></strong></p>").append(nl);
			 
			html.append("			<p class=\"p_print_discription\"><strong>第四步：给模版写点说明。</strong></p>").append(nl);
			html.append("			<p style=\"padding-left:270px;\"><img src=\"/emadmin/images/c3/print_item.jpg\" align=\"absmiddle\">&nbsp;给模版写点说明：<input type=\"text\" class=\"btn_gray\" name=\"coment\" value=\"\" size=60>&nbsp;&nbsp;</p>").append(nl);
			 
			html.append("			<p class=\"p_print_discription\"><strong>第五步：上传模版。</strong></p>").append(nl);
			html.append("			<p style=\"padding-left:270px;\"><img src=\"/emadmin/images/c3/print_item.jpg\" align=\"absmiddle\">&nbsp;请选择模版文件：<input type=\"file\" class=\"btn_gray\" name=\"temp_file\">&nbsp;&nbsp;<input type=\"submit\" class=\"btn_orange\" value=\"开始上传\" ></p>").append(nl);
			html.append("		<form>").append(nl);
			html.append("		</div>").append(nl);
			
			
			ret[0]=buildTabs(request);//组装tab标签
			ret[1]=html.toString();
			return ret;
		}
		
		if (type.equalsIgnoreCase("getQx")){
			return buildPermissionPage(request);
		}
		
		if (type.equalsIgnoreCase("getEditTemp")){
			String modul_id=request.getParameter("modul_id");
			String id=request.getParameter("id");
			// Columns come back in select order: 0 template_file, 1 title, 2 coment, 3 qx, 4
			// item_order, 5 is_default, 6 is_print, 7 is_excel, 8 params. The id must exist, since
			// the indexes are read without a length check.
			String sql="select top 1 template_file,title,coment,qx,item_order,is_default,is_print,is_excel,params from xt_print_template where id='"+id+"'";
			String[] resultSet=QueryUtil.query(sql);
			String ret[]=new String[]{"",""};
			StringBuffer html = new StringBuffer();
			String nl="\r\n";
			
			
			
			
			html.append("		<div style=\"text-align:left;padding-top:10px;\">").append(nl);
			// The id travels in the action's query string because handleMethod reads it with
			// getParameter before uploadTemp parses the multipart body; the hidden fields echo the
			// stored settings so an edit keeps them.
			html.append("		<form action=\"print_index.jsp?method=editTemp&id="+id+"\" method=\"post\" name=\"form1\" onsubmit=\"return checkUploadForm(form1);\" enctype=\"multipart/form-data\">").append(nl);
			html.append("			<input type=\"hidden\" name=\"modul_id\" value=\""+modul_id+"\">").append(nl);
			html.append("			<input type=\"hidden\" name=\"qx\" value=\""+resultSet[3]+"\">").append(nl);
			html.append("			<input type=\"hidden\" name=\"is_default\" value=\""+resultSet[5]+"\">").append(nl);
			html.append("			<input type=\"hidden\" name=\"item_order\" value=\""+resultSet[4]+"\">").append(nl);
			html.append("			<input type=\"hidden\" name=\"is_print\" value=\""+resultSet[6]+"\">").append(nl);
			html.append("			<input type=\"hidden\" name=\"is_excel\" value=\""+resultSet[7]+"\">").append(nl);
			html.append("			<input type=\"hidden\" name=\"params\" value=\""+resultSet[8]+"\">").append(nl);
			html.append("			<p style=\"padding-left:190px;\"><strong><font color=red>操作步骤：</font>第一步：下载模版。</strong></p>").append(nl);
			// The download id is template_file without its extension, so 123.doc gives 123; the
			// stored name needs a dot for lastIndexOf to give a usable end index.
			html.append("			<p style=\"padding-left:270px;\"><img src=\"/emadmin/images/c3/print_item.jpg\" align=\"absmiddle\">&nbsp;<a href=\"/emadmin/shared/download.jsp?file_id="+resultSet[0].substring(0,resultSet[0].lastIndexOf("."))+"&type=print_temp\">下载Word模版<img src=\"/emadmin/images/c3/tb_word.jpg\" align=\"absmiddle\" border=0 ></a>，并将模版保存到本地电脑。</p>").append(nl);
			 
			html.append("			<p style=\"padding-left:270px;color:red;\"><img src=\"/emadmin/images/c3/print_item.jpg\" align=\"absmiddle\">&nbsp;<b>注意：必须点“保存”按钮，不能直接点“打开”按钮。</b></p>").append(nl);
			html.append("			<p class=\"p_print_discription\"><strong>第二步：修改模版。</strong></p>").append(nl);
			html.append("			<p style=\"padding-left:270px;\"><img src=\"/emadmin/images/c3/print_item.jpg\" align=\"absmiddle\">&nbsp;双击打开下载的Word模版。</p>").append(nl);
			html.append("			<p style=\"padding-left:270px;\"><img src=\"/emadmin/images/c3/print_item.jpg\" align=\"absmiddle\">&nbsp;在模版基础上根据需要进行调整并保存。<font color=red><strong>(注：暂不支持Word 2012，请使用Word 2012以下的版本进行编辑)</strong></font></p>").append(nl);
			
			html.append("			<p class=\"p_print_discription\"><strong>第三步：可以给模版重新起个名字。</strong></p>").append(nl);
			html.append("			<p style=\"padding-left:270px;\"><img src=\"/emadmin/images/c3/print_item.jpg\" align=\"absmiddle\">&nbsp;给模版起个名字：<input type=\"text\" class=\"btn_gray\" name=\"title\" value=\""+resultSet[1]+"\">&nbsp;&nbsp;<strong><font color=red>← 必录项</font></strong></p>").append(nl);
			 
			html.append("			<p class=\"p_print_discription\"><strong>第三步：给模版写点说明。</strong></p>").append(nl);
			html.append("			<p style=\"padding-left:270px;\"><img src=\"/emadmin/images/c3/print_item.jpg\" align=\"absmiddle\">&nbsp;给模版写点说明：<input type=\"text\" class=\"btn_gray\" name=\"coment\" value=\""+resultSet[2]+"\" size=60>&nbsp;&nbsp;</p>").append(nl);
			 
			html.append("			<p class=\"p_print_discription\"><strong>第四步：上传模版。</strong></p>").append(nl);
			html.append("			<p style=\"padding-left:270px;\"><img src=\"/emadmin/images/c3/print_item.jpg\" align=\"absmiddle\">&nbsp;请选择模版文件：<input type=\"file\" class=\"btn_gray\" name=\"temp_file\">&nbsp;&nbsp;<input type=\"submit\" class=\"btn_orange\" value=\"开始上传\" ></p>").append(nl);
			html.append("		<form>").append(nl);
			html.append("		</div>").append(nl);
			
			
			
			ret[0]=buildTabs(request);//组装tab标签
			// Unlike createTemp, the edit panel is prefixed with the toolbar because a stored
			// template exists.
			ret[1]=buildToolbar(request);
			ret[1]+=html.toString();
			return ret;
		}
		
		if (type.equalsIgnoreCase("getEduction")){
			return buildHistoryPage(request);
		}
		if (type.equalsIgnoreCase("getPreference")){
			return buildPreferencePage(request);
		}
		return null;
	}

	
	/**
	 * 上传模版并保存模版
	 * @param request
	 *            处理请求及响应数据
	 * @return 返回 hashmap
	 * @throws Throwable
	 */
	private static HashMap uploadTemp(HttpServletRequest request,String id)throws Throwable{
		// parseUploadRequest returns the form fields keyed by name as FileItem objects; every
		// field read below must be in the post, since each lookup is cast and dereferenced
		// directly.
		Map fields = SmsClient.parseUploadRequest(request);
		FileItem temp_file = (FileItem) fields.get("temp_file");
		String title=((FileItem) fields.get("title")).getString();
		// Re-encoding as ISO-8859-1 and decoding as UTF-8 turns UTF-8 bytes that were read as
		// single-byte characters back into the intended text; only title and coment get this
		// treatment.
		title=new String(title.getBytes("ISO8859_1"),"utf-8");
		String coment=((FileItem) fields.get("coment")).getString();
		coment=new String(coment.getBytes("ISO8859_1"),"utf-8");
		String qx=((FileItem) fields.get("qx")).getString();
		String params=((FileItem) fields.get("params")).getString();
		String modul_id=((FileItem) fields.get("modul_id")).getString();								
		String item_order=((FileItem) fields.get("item_order")).getString();
		// Without an order number, the new template is placed 10 after the highest one in the
		// module, or gets 10 if it is the first; existing orders 10 and 20 give 30.
		if(TextUtils.isBlank(item_order))
		{
			String sql="select case when max(item_order) is null then 10 else  max(item_order)+10 end from xt_print_template where modul_id ='"+modul_id+"'";
			item_order=QueryUtil.query(sql)[0];
		}
		String is_default=((FileItem) fields.get("is_default")).getString();
		String is_print=((FileItem) fields.get("is_print")).getString();
		String is_excel=((FileItem) fields.get("is_excel")).getString();
		// The whole upload is read as text; content without the MIME-Version: 1.0 header line,
		// including an empty file, is rejected before anything is written.
		String template=readUploadContent(temp_file);
		if(template.toLowerCase().indexOf("MIME-Version: 1.0".toLowerCase())<0){
			throw new Exception("请使用软件下载的打印模版进行上传！");
		}
		//保存上传的附件
		String new_id=TextUtils.nextSequenceId();
		// new_id is generated even when no file was chosen, and in that case template_file holds
		// the bare sequence id with no extension.
		String file_name=temp_file.getName();
		if(!TextUtils.isBlank(file_name)){//用户输入了附件
			
			ModulRecord modulRecord=ModulRegistry.getModul(modul_id);
			String printModul="";
			if(modulRecord!=null)
				printModul=modulRecord.target;
			if(TextUtils.isBlank(printModul))
				throw new Exception("该表单的打印模块定义出现异常情况，请检查!");
			BillForm page=FunctionAccessCache.getPage(printModul);
			// extName keeps the dot, so report.doc yields .doc. The stored file becomes
			// <new_id>.doc, and its display title is the table's display name followed by the
			// template title and the extension.
			String extName=file_name.substring(file_name.lastIndexOf("."),file_name.length());
			String file_display_name=TableMetaHelper.getTableInfo(page.mainArea.tableName).displayName+title+extName;
			new_id=new_id+extName;
			//生成附件索引
			if(TextUtils.isBlank(AppConfig.cachedPrimary))
				throw new Exception("系统已重置，请重新登录后上传模版！");
			// While cachedPrimary is blank, no index row or file is written. The delete and the
			// insert run as one batch, so the index ends up with exactly one row for new_id, with
			// status 0 and today's date.
			String sql="delete from xt_file_index where id='"+new_id+"'";
			sql+="insert into xt_file_index (id,file_title,status,jsrq) values ('"+new_id+"','"+file_display_name+"','0','"+TextUtils.today()+"')";
			
			UpdateUtil.executeUpdate(sql);
			// The path appends backslash-separated folders directly to cachedPrimary, so
			// cachedPrimary must end with its own separator.
			String file_path=AppConfig.cachedPrimary+
			                 "emadmin\\"+
							 "resource\\"+
							 "upload_print_template\\"+new_id;
			temp_file.write(new File(file_path));
		}
		// The uploader id is element 0 of the String[] stored as userInfo in the session, and that
		// attribute must be set.
		return  saveTemplate( id,modul_id,item_order,template,title,coment,new_id,qx,params,is_default,is_print,is_excel,((String[])request.getSession().getAttribute("userInfo"))[0]);
				
	}
	
	/**
	 * Stores a template under id, or under a fresh sequence id when id is null, and returns a map
	 * that points the caller at the getCurrentTemp panel. The template must contain <body and
	 * </body>, because the slicing below uses their indexes unchecked. Alongside the display copy
	 * it stores a shell with a mainArea marker, the parsed body with its sub-row cut out, that
	 * sub-row, and six comma lists of placeholders and columns.
	 */
	static public  HashMap saveTemplate(String id,String modul_id,String item_order,String template,String title,String coment,String fileNameTemp,String qx,String params,String is_default,String is_print,String is_excel,String lrr)throws Throwable{
		String generatedId=TextUtils.nextSequenceId();
		if(id==null)//如果是新增
		{
			id=generatedId;
		}
		ModulRecord modulRecord=ModulRegistry.getModul(modul_id);
		String printModul="";
		if(modulRecord!=null)
			printModul=modulRecord.target;
	
		if(TextUtils.isBlank(printModul))
			throw new Exception("该表单的打印模块定义出现异常情况，请检查!");
		BillForm page=FunctionAccessCache.getPage(printModul);
		StringBuffer main_temp_cols=new StringBuffer();
		StringBuffer main_db_cols=new StringBuffer();
		StringBuffer sub_temp_cols=new StringBuffer();
		StringBuffer sub_db_cols=new StringBuffer();
		StringBuffer sub_temp_sum_cols=new StringBuffer();
		StringBuffer sub_db_sum_cols=new StringBuffer();
		
		String temp=template;
		String ret="";
		
		//处理符合要求的显示版本的模版
		if(temp.indexOf("<!--replace_items_start-->")>0&&temp.indexOf("<!--replace_items_end-->")>0)
		{
			// The block from <!--replace_items_start--> through the end of
			// <!--replace_items_end--> is removed, so A<start>B<end>C becomes AC; ret is still
			// empty, so temp_before is only the prefix. The test is > 0, so a marker at position 0
			// leaves the text unchanged, and only the first such block is cut.
			int start=temp.indexOf("<!--replace_items_start-->");
			int end=temp.indexOf("<!--replace_items_end-->")+"<!--replace_items_end-->".length();//length的结果是24
			String temp_before=ret+temp.substring(0,start);
			String temp_after=temp.substring(end,temp.length());
			temp=temp_before+temp_after;
		}
		// ret now holds the cleaned document; it is stored as display_template and is also the
		// text handed to parseTemplate.
		ret=temp;
		//初始化标签列表
		initConditionalTags();
		//处理符合要求的main_area_template版本用于打印时拼接打印页面，排除了固定值的内容
		StringBuffer main_area_template=new StringBuffer();
		//去除html标签外的一些信息
		main_area_template.append((String)temp.substring(0,temp.indexOf("<body")));//截取出<body>前端内容
		
		// main_area_template keeps everything before <body, the body start tag, and everything
		// from </body>, with <!--mainArea--> standing in for the content. For example, <html><body
		// lang=x>X</body></html> becomes <html><body lang=x><!--mainArea--></body></html>.
		String temp_body=(String)temp.substring(temp.indexOf("<body"),temp.indexOf("</body>"));
		main_area_template.append((String)temp_body.substring(0,temp_body.indexOf(">")+1));
		
		main_area_template.append("<!--mainArea-->");
		main_area_template.append(temp.substring(temp.indexOf("</body>"),temp.length()));
		//处理符合要求的内容模版
		StringBuffer wordTemp=parseTemplate(ret,page,main_temp_cols,main_db_cols,sub_temp_cols,sub_db_cols,sub_temp_sum_cols,sub_db_sum_cols);
		StringBuffer main_area_content=new StringBuffer();
		//处理sub_area跟main_area使用subAreaTemp保存sub_area部分的模版、main_area_content中将subArea部分标记出来
		String subAreaTemp="";
		String required_sub_temp_cols=sub_temp_cols.toString();
		String mainTempt=wordTemp.toString();
		// When sub-area placeholders exist, the table row holding the first of them is cut out.
		// The row runs from the last <tr before it to the first </tr> after it; it is saved as
		// subAreaTemp and replaced by <!--subArea-->. For example, a<tr><td>[Q]</td></tr>b gives
		// subAreaTemp <tr><td>[Q]</td></tr> and mainTempt a<!--subArea-->b.
		if((!TextUtils.isBlank(required_sub_temp_cols))&&(!TextUtils.isBlank(mainTempt))){
			// Only the first listed sub placeholder is located, and it must sit inside a row,
			// because a missing <tr makes the substring bounds invalid; sub placeholders outside
			// that row stay in the main content.
			int sub_temp_cols_position=mainTempt.indexOf((required_sub_temp_cols.split(","))[0]);
			String beforeSubAreaTemp=mainTempt.substring(0,sub_temp_cols_position);//截取出子表模版前面部分
			String afterSubAreaTemp=mainTempt.substring(sub_temp_cols_position);//截取子表模版后面部分
			int sub_temp_tr_start=beforeSubAreaTemp.lastIndexOf("<tr");
			int sub_temp_tr_end=afterSubAreaTemp.indexOf("</tr>")+"</tr>".length();
			subAreaTemp=mainTempt.substring(sub_temp_tr_start,sub_temp_cols_position)+afterSubAreaTemp.substring(0,sub_temp_tr_end);//保存子表模版
			mainTempt=beforeSubAreaTemp.substring(0,sub_temp_tr_start)+"<!--subArea-->"+afterSubAreaTemp.substring(sub_temp_tr_end);
		}
		main_area_content.append(mainTempt);
		
		//未设置参数时使用默认参数
		if(TextUtils.isBlank(params)){
			// Default parameters follow the same format and key rules as setPreference, with
			// sub_print_rows taken from the table's printLines and is_afte_sh_print off. For an
			// audited table with sub areas and printLines 15, the result is
			// is_control_qx=0,sub_print_rows=15,is_afte_sh_print=0.
			ModulRecord paramsModulRecord=ModulRegistry.getModul(modul_id);
			String paramsPrintModul="";
			if(paramsModulRecord!=null)
				paramsPrintModul=paramsModulRecord.target;
			if(TextUtils.isBlank(paramsPrintModul))
				throw new Exception("该表单的打印模块定义出现异常情况，请检查!");
			BillForm paramsPage=FunctionAccessCache.getPage(paramsPrintModul);
			String defaultParams="is_control_qx=0,";
			if(paramsPage.subAreas.length>0)
				defaultParams=defaultParams+"sub_print_rows="+TableMetaHelper.getTableInfo(paramsPage.mainArea.tableName).printLines+",";
			if(TableMetaHelper.getTableInfo(paramsPage.mainArea.tableName).auditFlag.equalsIgnoreCase("1"))
				defaultParams=defaultParams+"is_afte_sh_print=0,";
			if(!TextUtils.isBlank(defaultParams))
				defaultParams=defaultParams.substring(0,defaultParams.length()-1);
			params=defaultParams;
		}
		
		// Deleting and then inserting replaces the row while keeping its id. The same batch clears
		// is_current on every history copy of this template, because the live row is now a new
		// upload. enabled is always reset to 1, and the large text columns pass through
		// escapeSingleQuote.
		String sql="delete from xt_print_template where id='"+id+"' \r\n";
		sql+="insert into xt_print_template(id, modul_id,title,coment,params,item_order,template_file,display_template,template,main_area_template,sub_area_template,require_temp_main_cols,require_db_main_cols,require_temp_sub_cols,require_db_sub_cols,require_temp_sub_sum_cols,require_db_sub_sum_cols,qx,enabled,is_default,is_print,is_excel,lrr,lrsj)"
				+ " values ('"+id+"', "
				+"'"+modul_id+"',"
				+"'"+title+"',"
				+"'"+coment+"',"
				+"'"+params+"',"
				+"'"+item_order+"',"
				+"'"+fileNameTemp+"',"
				+"'"+TextUtils.escapeSingleQuote(ret)+"',"
				+"'"+TextUtils.escapeSingleQuote(main_area_template.toString())+"',"
				+"'"+TextUtils.escapeSingleQuote(main_area_content.toString())+"',"
				+"'"+TextUtils.escapeSingleQuote(subAreaTemp)+"',"
				+"'"+main_temp_cols+"',"
				+"'"+TextUtils.escapeSingleQuote(main_db_cols.toString())+"',"
				+"'"+sub_temp_cols+"',"
				+"'"+TextUtils.escapeSingleQuote(sub_db_cols.toString())+"',"
				+"'"+sub_temp_sum_cols+"',"
				+"'"+TextUtils.escapeSingleQuote(sub_db_sum_cols.toString())+"',"
				+"'"+qx+"',"
				+"'1',"
				+"'"+is_default+"',"
				+"'"+is_print+"',"
				+"'"+is_excel+"',"
				+"'"+lrr+"',"
				+"'"+TextUtils.nowDateTime()+"')" +
				"\r\n";
		sql+="update xt_print_template_history set is_current='0' where template_id='"+id+"'";
		UpdateUtil.executeUpdate(sql);
		HashMap hm=new HashMap();
		hm.put("modul_id",modul_id);
		hm.put("id",id);
		hm.put("type","getCurrentTemp");
		return hm;
	}
	
	/**
	 * Reads the upload byte by byte into a 20 MiB (20,971,520-byte) buffer and decodes the bytes
	 * read with the platform default charset; an empty upload returns an empty string. Input
	 * longer than 20 MiB runs past the end of the array and throws.
	 */
	private static String readUploadContent(FileItem f)throws Throwable{
		String ret="";
		if(f.getSize()>0)
		{
			byte[] buffer=new byte[1024*1024*20];//上传的模版最大支持20M
			InputStream stream=f.getInputStream();
			int c2;
			int i=0;
			while((c2=stream.read())!=-1){
				buffer[i]=(byte)c2;
				i++;
			}
			stream.close();
			ret=new String(buffer,0,i);
		}
		return ret;
	}
	/**
	 * Walks the body content from each [ to the next ]. Text between pairs is copied unchanged;
	 * each bracket segment is copied after removing HTML tags and =\r\n soft line breaks, so a
	 * placeholder split by markup becomes [key] again. Keys are entity-decoded and classified;
	 * unresolved keys stay in the text but enter no list. The six buffers receive comma lists
	 * whose trailing commas are removed at the end.
	 */
	private static StringBuffer  parseTemplate(String temp,BillForm page,StringBuffer main_temp_cols,StringBuffer main_db_cols,StringBuffer sub_temp_cols,StringBuffer sub_db_cols,StringBuffer sub_temp_sum_cols,StringBuffer sub_db_sum_cols)throws Throwable{
		initConditionalTags();//初始化条件标签列表
		// +6 skips <body plus one more character, and the following indexOf(">") then drops the
		// rest of the body start tag, leaving only the content.
		String _temp=temp.substring(temp.indexOf("<body")+6,temp.indexOf("</body>"));
		_temp=_temp.substring(_temp.indexOf(">")+1,_temp.length());//取得只包含owa_document部分的word模版
		int start,end;
		StringBuffer wordTemp=new StringBuffer();
		while(true){
			// Both searches start from the current remainder, so the first ] must follow the first
			// [, otherwise substring gets an end before its start and throws. A [ with no ] after
			// it ends the loop, and the rest is appended unparsed.
			start=_temp.indexOf("[");//word后的word模版定位[的位置
			end=_temp.indexOf("]");//word模版定位]的位置
			if(start<0||end<0)
				break;

			wordTemp.append(_temp.substring(0,start));//将[]前面的内容追加到备用字符串中
			
			String tmp=_temp.substring(start,end+1);//取出【】中间的内容（包括【】）
			tmp=TextUtils.stripHtmlTags(tmp);
			tmp=tmp.replaceAll("=\r\n","");
			wordTemp.append(tmp);//将【】中间的内容追加到备用字符串中（包括【】）
			String key=tmp.substring(1,tmp.length()-1);//分割得到【】中的内容
			// Keys that come from conditional comments, such as if !mso, and any key containing !
			// are copied into the text but never resolved.
			if(!conditionalTags.containsKey(key)&&key.indexOf("!")<0)//判断是否合法的标签
			{
				// item is the cleaned bracket text exactly as it appears in the returned content,
				// so the *_temp_cols lists can be matched against the stored template.
				String item="["+key+"],";
				// The key must be entity-encoded the way decodeEntities expects: a plain segment
				// of 2 to 7 characters without &# makes Integer.parseInt throw.
				String name=decodeEntities(key);
				String p1=name;
				// For a sum name such as X(合计), p1 drops the parenthesised suffix, so X is tried
				// as a main column first.
				if(!TextUtils.isBlank(getSumType(name)))//定义用了汇总，如‘合计’或者‘大写’
					p1=p1.substring(0,p1.indexOf("("));
				
				String column;
				// Main-area columns win: a name that resolves there goes into the main lists even
				// when it carries a sum suffix.
				if((column=page.resolveColumnRef(p1))!=null)
				{
					main_temp_cols.append(item);
					main_db_cols.append(column+",");
				}
				else if(!TextUtils.isBlank(getSumType(name)))
				{
					// A sub column with suffix (合计) or (大写合计) becomes a sum entry, and its
					// database entry is wrapped as sum(col); a sub column with only (大写) is listed
					// as an ordinary sub column.
					String sumType=getSumType(name);
					String sy=name.substring(0,name.indexOf("("));
					if((column=page.resolveSubAreaColumnRef(sy))!=null&&(sumType.equalsIgnoreCase("hj")||sumType.equalsIgnoreCase("dxhj")))
					{
						sub_temp_sum_cols.append(item);
						sub_db_sum_cols.append("sum("+column+"),");
					}else if((column=page.resolveSubAreaColumnRef(sy))!=null)
					{
						sub_temp_cols.append(item);
						sub_db_cols.append(column+",");
					}
				}
				else 
				{
					
					// Without a suffix, the full decoded name is tried as a sub-area column; if
					// that also fails, the placeholder stays unlisted.
					if((column=page.resolveSubAreaColumnRef(name))!=null)
					{
						sub_temp_cols.append(item);
						sub_db_cols.append(column+",");
					}
				}
				// Both branches continue just after the ], so each bracket pair is consumed
				// exactly once.
				_temp=_temp.substring(end+1);
			}
			else
			{
				_temp=_temp.substring(end+1);
			}
		}
		// Text after the last bracket pair is appended unchanged.
		wordTemp.append(_temp);
		// Each list loses only its final comma: [a],[b], becomes [a],[b], and col1,col2, becomes
		// col1,col2.
		if(main_temp_cols.length()>0)
			main_temp_cols.deleteCharAt(main_temp_cols.lastIndexOf(","));
		if(main_db_cols.length()>0)
			main_db_cols.deleteCharAt(main_db_cols.lastIndexOf(","));
		if(sub_temp_cols.length()>0)
			sub_temp_cols.deleteCharAt(sub_temp_cols.lastIndexOf(","));
		if(sub_db_cols.length()>0)
			sub_db_cols.deleteCharAt(sub_db_cols.lastIndexOf(","));
		if(sub_temp_sum_cols.length()>0)
			sub_temp_sum_cols.deleteCharAt(sub_temp_sum_cols.lastIndexOf(","));
		if(sub_db_sum_cols.length()>0)
			sub_db_sum_cols.deleteCharAt(sub_db_sum_cols.lastIndexOf(","));
			 
		return wordTemp;
	}
	//将&#ASCII码;的编码转换成ASCII码
	public static String decodeEntities(String value){
		// Turns &#NNNNN numeric references into characters after removing CR LF, &nbsp; and
		// spaces. The value is split on ; and each segment is handled by its shape: &#12345
		// becomes char 12345, ab&#12345 becomes ab plus that char, and a lone ) or any segment
		// under 2 characters is kept as it is.
		value=value.replaceAll("\r\n","");
		value=value.replaceAll("&nbsp;","");
		value=value.replace(" ","");//去掉空格
		String[] ss=value.split(";");
		String ret="";
		for(int i=0;i<ss.length;i++){
			
			
			// substring(3) skips the * and the &# after it, so *&#12345 gives * followed by char
			// 12345; the ( branch below works the same way.
			if(ss[i].startsWith("*")){//*号单独处理
				ret+="*"+(char)(Integer.parseInt(ss[i].substring(3)));
			}
			else if(ss[i].startsWith("(")){//圆括号单独处理
				ret+="("+(char)(Integer.parseInt(ss[i].substring(3)));
			}
			else if(ss[i].equalsIgnoreCase(")")){//圆括号单独处理
				ret+=")";
			}
			else if(ss[i].length()>7){
				if(!ss[i].startsWith("&#"))//截取类似于abd&#ASCII码;的字符串
				{
					ret+=ss[i].substring(0,ss[i].indexOf("&#"))+(char)(Integer.parseInt(ss[i].substring(ss[i].indexOf("&#")+2,ss[i].length())));
				}else
					ret+=(char)(Integer.parseInt(ss[i].substring(2,7)))+ss[i].substring(7,ss[i].length());
			}else if(ss[i].length()<2)
				ret+=ss[i];
			else
			{
				// The remaining segments of 2 to 7 characters must be &# followed by digits, so
				// &#65 gives A.
				ret+=(char)(Integer.parseInt(ss[i].substring(2)));
			}
			
		}
		return ret;
	}
	/**
	 * Writes every character as &#code; using its decimal code, so AB becomes &#65;&#66;, the form
	 * decodeEntities reads back; an empty string gives an empty string.
	 */
	public static String encodeEntities(String value){
		char[] _s=value.toCharArray();
		String ret="";
		for(int i=0;i<_s.length;i++){
			ret+="&#"+(int)_s[i]+";";
		}
		return ret;
	}
	
	/**
	 * Always assigns a new map, so the isEmpty test is always true and the six keys are loaded on
	 * every call; saveTemplate and parseTemplate each call it before parsing.
	 */
	private static void initConditionalTags(){
		conditionalTags=new HashMap();
		if(conditionalTags.isEmpty())//如果map集合为空
		{
			conditionalTags.put("if gte vml 1","");
			conditionalTags.put("endif","");
			conditionalTags.put("if !vml","");
			conditionalTags.put("if !supportLineBreakNewLine","");
			conditionalTags.put("if !supportLists","");
			conditionalTags.put("if !mso","");
			
		}
	}
	/**
	 * 本方法用来取得sumType
	 * @param name
	 */
	public static String getSumType(String name){
		// Reduces a name to its first parenthesised part when ( is not the first character and )
		// exists, then maps (大写) to dx, (合计) to hj and (大写合计) to dxhj; anything else gives an
		// empty string. X(合计) gives hj, and (合计) on its own stays whole and also gives hj.
		String ret="";
		if(name.indexOf("(")>0&&name.indexOf(")")>0)//表示是汇总，如大写合计什么的
			name=name.substring(name.indexOf("("),name.indexOf(")")+1);
		if(name.equalsIgnoreCase("(大写)"))
			ret="dx";
		else if(name.equalsIgnoreCase("(合计)"))
			ret="hj";
		else if(name.equalsIgnoreCase("(大写合计)"))
			ret="dxhj";
		return ret;
	}


	/**
	 * Builds the <li> tabs: a fixed new-template tab, then one tab per template of the module in
	 * item_order order. The tab whose id equals the id parameter is active; with no id, the
	 * new-template tab is active. modul_id comes from the query or, if blank, from the multipart
	 * fields, and is then adjusted the same way renderPanel does.
	 */
	private static String  buildTabs(HttpServletRequest request)throws Throwable{
		StringBuffer html=new StringBuffer();
		String modul_id=request.getParameter("modul_id");
		String print_temp_id=request.getParameter("id");
		if(TextUtils.isBlank(modul_id)){
			Map fields = SmsClient.parseUploadRequest(request);
			modul_id=((FileItem) fields.get("modul_id")).getString();
		}
		if(TextUtils.isBlank(modul_id))
			throw new Exception("系统发生未知错误,错误号：0x1099");
		modul_id=modul_id.replaceAll("TemplateDefine","Bill");
		String nl="\r\n";
		String sql=" select id,title,template from xt_print_template where modul_id='"+modul_id+"' order by item_order asc";
		String[] resultSet=QueryUtil.query(sql);
		if(TextUtils.isBlank(print_temp_id))
			html.append("	<li class=\"active\" onclick=\"window.location.href='print_index.jsp?type=createTemp&modul_id="+modul_id+"'\">新增模版</li>").append(nl);
		else
			html.append("	<li class=\"new\" onclick=\"window.location.href='print_index.jsp?type=createTemp&modul_id="+modul_id+"'\">新增模版</li>").append(nl);
		// Rows come back flattened, three values per template (id, title, template), which is why
		// the loop steps by 3 and reads the title at i+1.
		for(int i=0;i<resultSet.length;i+=3){
			if(resultSet[i].equalsIgnoreCase(print_temp_id)){//表示该标签是当前标签
				html.append("	<li class=\"active\" onclick=\"window.location.href='print_index.jsp?type=getCurrentTemp&modul_id="+modul_id+"&id="+resultSet[i]+"'\">"+resultSet[i+1]+"</li>");
			}else{//常规标签
				html.append("	<li class=\"normal\" onclick=\"window.location.href='print_index.jsp?type=getCurrentTemp&modul_id="+modul_id+"&id="+resultSet[i]+"'\">"+resultSet[i+1]+"</li>");
			}
			html.append(nl);
			
		}
		return html.toString();
		
	}
	/**
	 * Builds the permission panel. Ids in qx become pre-checked boxes, and departments whose users
	 * hold rights on this module are listed with their users, five per row. Two radio buttons set
	 * is_control_qx, and the form posts method=createQx to handleMethod.
	 */
	private static String[] buildPermissionPage(HttpServletRequest request)throws Throwable{
		String modul_id=request.getParameter("modul_id");
		String id=request.getParameter("id");
		// charindex gives the 1-based start of is_control_qx, which has 13 characters, so +14
		// points just past the =. For is_control_qx=1,... that is position 15, the flag digit. The
		// id must exist, because both values are read without a length check.
		String sql="select top 1 qx,substring(params,charindex('is_control_qx',params)+14,1 ) from xt_print_template where id='"+id+"'";
		String[] resultSet=QueryUtil.query(sql);
		String[] qx_id_array=resultSet[0].split(",");
		String is_control_qx= QueryUtil.query(sql)[1];
		// hm serves as a set of the ids already in qx and is used to pre-check boxes.
		HashMap hm=new HashMap();//构造都有哪些权限人
		for(int i=0;i<qx_id_array.length;i++){
			hm.put(qx_id_array[i],qx_id_array[i]);
		}
		
		String ret[]=new String[]{"",""};
		StringBuffer html = new StringBuffer();
		String nl="\r\n";
		html.append("<div style=\"text-align:center;padding-top:0px;\">").append(nl);
		
		//查询如下sql的结果，作为条件分组
		sql="select distinct xt_yh.bm_id,xt_bm.name  from xt_qxz_qx,xt_yh_qxz,xt_yh,xt_bm where modul_id ='"+modul_id+"' and xt_qxz_qx.qxz_id=xt_yh_qxz.qxz_id and xt_yh_qxz.yh_id=xt_yh.id and xt_yh.bm_id=xt_bm.id and xt_bm.enabled='1' order by xt_yh.bm_id asc";
		String[] category=QueryUtil.query(sql);
		String qx_for_select="";
		for(int i=0;i<category.length;i+=2)
		{
			qx_for_select+=category[i]+",";
		}
		if(! TextUtils.isBlank(qx_for_select))
			qx_for_select.substring(0,qx_for_select.length()-1);
		
		html.append("<p style=\"text-align:center;margin:0px;\">").append(nl);
		html.append("	<form action=\"print_index.jsp\" method=\"post\" style=\"margin:0px;padding:0px;\">").append(nl);
		html.append("	<input type=\"hidden\" name=\"id\" value=\""+id+"\">").append(nl);
		html.append("	<input type=\"hidden\" name=\"method\" value=\"createQx\">").append(nl);
		html.append("	<input type=\"hidden\" name=\"modul_id\" value=\""+modul_id+"\">").append(nl);
		html.append("	<table  class='p_qx_save' cellpadding='0' cellspacing='0'>").append(nl);
		html.append("		<tr>").append(nl);
		html.append("			<td colspan=7 align=\"left\" style=\"padding-left:17px;\">").append(nl);
		// The radio selection mirrors the stored flag; clicking either radio only shows or hides
		// select_ry_div in the page.
		if(is_control_qx.equalsIgnoreCase("1")){
			html.append("				<strong><input type=\"radio\" name=\"is_control_qx\" value=\"0\" onclick=\"document.getElementById('select_ry_div').style.display='none';\">此模版不控制权限&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"radio\" name=\"is_control_qx\" checked value=\"1\" onclick=\"document.getElementById('select_ry_div').style.display='';\">此模版限定如下人员使用</strong>").append(nl);
		}else{
			html.append("				<strong><input type=\"radio\" name=\"is_control_qx\" checked value=\"0\" onclick=\"document.getElementById('select_ry_div').style.display='none';\">此模版不控制权限&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"radio\" name=\"is_control_qx\" value=\"1\" onclick=\"document.getElementById('select_ry_div').style.display='';\">此模版限定如下人员使用</strong>").append(nl);
		}
		html.append("			</td>").append(nl);
		html.append("			<td colspan=2 align=\"right\">").append(nl);
		html.append("				<input type=\"submit\" class=\"btn_orange\" value=\"保&nbsp;存\">").append(nl);
		html.append("			</td>").append(nl);
		html.append("		</tr>").append(nl);
		html.append("		<tr>").append(nl);
		html.append("			<td colspan=9 align=\"right\"></td>").append(nl);
		html.append("		</tr>").append(nl);
		html.append("		<tr>").append(nl);
		html.append("			<td colspan=9 align=\"right\"></td>").append(nl);
		html.append("		</tr>").append(nl);
		html.append("	</table>").append(nl);
		if(is_control_qx.equalsIgnoreCase("1"))
			html.append("	<div id=\"select_ry_div\">").append(nl);
		else
			html.append("	<div id=\"select_ry_div\" style=\"display:none;\">").append(nl);
		html.append("	<table class='p_qx' cellpadding='0' cellspacing='0'>").append(nl);
		
		
		for(int i=0;i<category.length;i+=2){
			// Users come back four values each (id, name, department name, bm_id), and disabled
			// users and admin are left out; createQx adds admin to qx regardless. A department
			// with no listed users gets no rows.
			sql="select distinct xt_yh.id,xt_yh.name,xt_bm.name,xt_yh.bm_id  from xt_qxz_qx,xt_yh_qxz,xt_yh,xt_bm where modul_id ='"+modul_id+"' and xt_qxz_qx.qxz_id=xt_yh_qxz.qxz_id and xt_yh_qxz.yh_id=xt_yh.id and xt_yh.bm_id=xt_bm.id and xt_bm.id='"+category[i]+"' and xt_yh.enabled='1' and xt_yh.id<>'admin' order by xt_yh.bm_id asc";
			String []users=QueryUtil.query(sql);
			if(users.length==0)
				continue;
			html.append("		<tr>").append(nl);
			html.append("			<td colspan="+5+" class=\"p_qx_header_td_hh\">").append(nl);
			
			// users_id lists the department's user ids for the client-side _check_ry handler.
			String users_id="";
			for(int x=0;x<users.length;x+=4)
			{
				users_id+=users[x]+",";
			}
			if(! TextUtils.isBlank(users_id))
				users_id=users_id.substring(0,users_id.length()-1);
			// The department checkbox is also named users and carries the department id, so
			// createQx stores department ids in qx alongside user ids.
			if(hm.containsKey(category[i])){
				html.append("				<input type=\"checkbox\" name=\"users\" value=\""+category[i]+"\" id=\""+category[i]+"\" onclick=\"_check_ry(this,'"+users_id+"');\" checked>&nbsp;"+category[i+1]);
			}else{
				html.append("				<input type=\"checkbox\" name=\"users\" value=\""+category[i]+"\" id=\""+category[i]+"\" onclick=\"_check_ry(this,'"+users_id+"');\">&nbsp;"+category[i+1]);
			}
			html.append(nl);
			html.append("			</td>").append(nl);
			html.append("		</tr>").append(nl);
			// x/4 is the user's position: every fifth user starts a new <tr>, and the previous row
			// is closed first. Seven users fill one row of five and a second row of two.
			for(int x=0;x<users.length;x+=4){
				if(((x/4)%5)==0)
				{
					if(x>0)
					{
						html.append("		</tr>").append(nl);
					}
					html.append("		<tr>").append(nl);
				}
				html.append("			<td width=\"100px;\">").append(nl);
				if(hm.containsKey(users[x])){
					html.append("				&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"checkbox\" name=\"users\" id=\""+users[x]+"\" value=\""+users[x]+"\" onclick=\"_check_bm(this,'"+users[x+3]+"','"+users_id+"');\" checked>"+users[x+1]);
				}else{
					html.append("				&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"checkbox\" name=\"users\" id=\""+users[x]+"\" value=\""+users[x]+"\" onclick=\"_check_bm(this,'"+users[x+3]+"','"+users_id+"');\">"+users[x+1]);
				}
				html.append(nl);
				html.append("			</td>").append(nl);
			}
			// Pads the last row to five cells. Seven users leave 7 % 5 = 2 cells in it, so three
			// empty cells follow; a multiple of five adds none.
			for(int x=0;((users.length/4)%5>0 && x<(5-((users.length/4)%5)));x++){
				html.append("			<td>").append(nl);
				html.append("				&nbsp;").append(nl);
				html.append("			</td>").append(nl);
			}
			html.append("		</tr>").append(nl);
		}
		html.append("	</table>").append(nl);
		
		html.append("	<table  class='p_qx_save' cellpadding='0' cellspacing='0'>").append(nl);
		html.append("		<tr>").append(nl);
		html.append("			<td colspan=2 align=\"right\">&nbsp;</td>").append(nl);
		html.append("		</tr>").append(nl);
		
		html.append("		<tr>").append(nl);
		html.append("			<td colspan=2 align=\"center\">").append(nl);
		html.append("				<input type=\"submit\" class=\"btn_orange\" value=\"保&nbsp;存\">").append(nl);
		html.append("			</td>").append(nl);
		html.append("		</tr>").append(nl);
		html.append("	</table>").append(nl);
		html.append("	</div>").append(nl);
		html.append("	</form>").append(nl);
		html.append("</p>").append(nl);
		html.append("</div>").append(nl);
		
		// The toolbar is placed before the panel so all template actions stay reachable from it.
		ret[0]=buildTabs(request);//组装tab标签
		ret[1]=buildToolbar(request);
		ret[1]+=html.toString();
		return ret;
	}
	/**
	 * Lists the history copies of one template, joined to xt_yh on lrr to get the uploader's name,
	 * so copies whose lrr has no user row are not shown. Each row gets preview, restore and delete
	 * buttons that point at pages keyed by the history id.
	 */
	private static String[] buildHistoryPage(HttpServletRequest request)throws Throwable{
		String modul_id=request.getParameter("modul_id");
		String id=request.getParameter("id");
		String sql="select xt_print_template_history.id,xt_print_template_history.title,xt_print_template_history.coment,xt_yh.name,xt_print_template_history.lrsj,xt_print_template_history.is_current From xt_print_template_history,xt_yh where template_id='"+id+"' and lrr=xt_yh.id";
		String[] resultSet=QueryUtil.query(sql);
		
		String ret[]=new String[]{"",""};
		StringBuffer html = new StringBuffer();
		String nl="\r\n";
		
		html.append("<div style=\"text-align:center;\">").append(nl);
		html.append("<p style=\"margin:0px;\">").append(nl);
		html.append("	<table class='p_qx' cellpadding='0' cellspacing='0'>").append(nl);
		html.append("		<tr >").append(nl);
		html.append("			<td class=\"p_qx_header_td_hh\" width=\"30px;\">").append(nl);
		html.append("				行号").append(nl);
		html.append("			</td>").append(nl);
		html.append("			<td class=\"p_qx_header_td_hh\" width=\"200px;\">").append(nl);
		html.append("				模版名称").append(nl);
		html.append("			</td>").append(nl);
		html.append("			<td class=\"p_qx_header_td_hh\">").append(nl);
		html.append("				备注").append(nl);
		html.append("			</td>").append(nl);
		html.append("			<td class=\"p_qx_header_td_hh\" width=\"100px;\">").append(nl);
		html.append("				上传人").append(nl);
		html.append("			</td>").append(nl);
		html.append("			<td class=\"p_qx_header_td_hh\" width=\"100px;\">").append(nl);
		html.append("				上传日期").append(nl);
		html.append("			</td>").append(nl);
		html.append("			<td class=\"p_qx_header_td_hh\" width=\"200px;\" style=\"text-align:center;\">").append(nl);
		html.append("				操&nbsp;&nbsp;作").append(nl);
		html.append("			</td>").append(nl);
		html.append("		</tr>").append(nl);
		if(resultSet.length>0){
		// Each history row has six columns: id, title, coment, user name, lrsj, is_current;
		// (i/6)+1 is the row number shown.
		for(int i=0;i<resultSet.length;i+=6){
			html.append("		<tr onmouseover=\"_tr_onmouseover(this);\" onmouseout=\"_tr_onmouseout(this);\">").append(nl);
			html.append("			<td class=\"p_qx_text_td_middle\"  width=\"10px;\">").append(nl);
			html.append("				"+((i/6)+1)).append(nl);
			html.append("			</td>").append(nl);
			html.append("			<td class=\"p_qx_text_td_middle\">").append(nl);
			html.append("				"+resultSet[i+1]);
			// is_current 1 marks the copy that restoreHistory last put back into the live table.
			if(resultSet[i+5].equalsIgnoreCase("1"))
				html.append("<font color=red>&nbsp;[当前模版]</font>");
			html.append(nl);
			html.append("			</td>").append(nl);
			html.append("			<td class=\"p_qx_text_td_middle\">").append(nl);
			html.append("				"+resultSet[i+2]).append(nl);
			html.append("			</td>").append(nl);
			html.append("			<td class=\"p_qx_text_td_middle\"  width=\"100px;\">").append(nl);
			html.append("				"+resultSet[i+3]).append(nl);
			html.append("			</td>").append(nl);
			html.append("			<td class=\"p_qx_text_td_middle\"  width=\"150px;\">").append(nl);
			html.append("				"+resultSet[i+4]).append(nl);
			html.append("			</td>").append(nl);
			html.append("			<td class=\"p_qx_text_td_middle\" style=\"text-align:center;\">").append(nl);
			// type=view makes getDisplayTemplate read from the history table instead of the live
			// one.
			html.append("				<input type=\"button\" value=\"预览\" class=\"btn_gray\" onclick=\"window.open('/emadmin/jsp/print/display_current_temp.jsp?id="+resultSet[i]+"&type=view');\">&nbsp;").append(nl);
			html.append("				<input type=\"button\" value=\"还原\" class=\"btn_gray\" onclick=\"if(confirm('确定还原这个模版吗？')) window.location.href='/emadmin/jsp/print/reduction_print_template.jsp?id="+resultSet[i]+"&modul_id="+modul_id+"';\">&nbsp;").append(nl);
			html.append("				<input type=\"button\" value=\"删除\" class=\"btn_gray\" onclick=\"if(confirm('确定删除这条记录吗？')) window.location.href='/emadmin/jsp/print/delete_print_history.jsp?id="+resultSet[i]+"&modul_id="+modul_id+"';\">&nbsp;").append(nl);
			html.append("			</td>").append(nl);
			html.append("		</tr>").append(nl);
		}
		}else{
			html.append("		<tr onmouseover=\"_tr_onmouseover(this);\" onmouseout=\"_tr_onmouseout(this);\">").append(nl);
			html.append("			<td class=\"p_qx_text_td_middle\" colspan=6 style='text-align:center;'>").append(nl);
			html.append("				暂&nbsp;无&nbsp;记&nbsp;录&nbsp;！").append(nl);
			html.append("			</td>").append(nl);
			html.append("		</tr>").append(nl);
		}
		html.append("	</table>").append(nl);
		html.append("</p>").append(nl);
		html.append("</div>").append(nl);
		ret[0]=buildTabs(request);//组装tab标签
		ret[1]=buildToolbar(request);
		ret[1]+=html.toString();
		return ret;
	}
	/**
	 * Builds the settings panel from the stored row. sub_print_rows and is_afte_sh_print are shown
	 * only when params already holds those keys, so the form submits the same key set that
	 * setPreference rebuilds.
	 */
	private static String[] buildPreferencePage(HttpServletRequest request)throws Throwable{
		String modul_id=request.getParameter("modul_id");
		String id=request.getParameter("id");
		String sql="select is_print,is_excel,item_order,coment,params  from xt_print_template where id='"+id+"'";
		String[] resultSet=QueryUtil.query(sql);
		// An empty result means the template row no longer exists; this check comes before any
		// column is read.
		if(resultSet.length==0){
			throw new Exception("无法获取此模版的参数，此模版已被删除!错误号:0x76331");
		}
		HashMap params=null;
		String ret[]=new String[]{"",""};
		StringBuffer html = new StringBuffer();
		String nl="\r\n";
		params=new HashMap();
		// Entries are split at their first =, so each must contain one;
		// is_control_qx=1,sub_print_rows=20 yields two map entries.
		if( !TextUtils.isBlank(resultSet[4]))
		{
		String[] params_temp=resultSet[4].split(",");
			for(int x=0;x<params_temp.length;x++)
			{
				params.put(params_temp[x].substring(0,params_temp[x].indexOf("=")),params_temp[x].substring(params_temp[x].indexOf("=")+1));
			}
		}
		html.append("<div style=\"text-align:center;padding-top:0px;\">"+nl);
		html.append("<p style=\"margin:0px;\">"+nl);
		html.append("<form action=\"print_index.jsp\" method=\"post\" style=\"margin:0px;padding:0px;\">"+nl);
		html.append("<input type=\"hidden\" name=\"id\" value=\""+id+"\">"+nl);
		html.append("<input type=\"hidden\" name=\"method\" value=\"setPreference\">"+nl);
		html.append("<input type=\"hidden\" name=\"modul_id\" value=\""+modul_id+"\">"+nl);
		// The hidden is_control_qx lets setPreference rewrite params without dropping the
		// permission setting.
		html.append("<input type=\"hidden\" name=\"is_control_qx\" value=\""+params.get("is_control_qx")+"\">"+nl);
		html.append("	<table  class='p_qx_save' cellpadding='0' cellspacing='0'>"+nl);
		html.append("		<tr>"+nl);
		html.append("			<td colspan=2 align=\"right\">"+nl);
		html.append("				<input type=\"submit\" class=\"btn_orange\" value=\"保&nbsp;存\">"+nl);
		html.append("			</td>"+nl);
		html.append("		</tr>"+nl);
		html.append("		<tr>"+nl);
		html.append("			<td colspan=2 align=\"right\"></td>"+nl);
		html.append("		</tr>"+nl);
		html.append("		<tr>"+nl);
		html.append("			<td colspan=2 align=\"right\"></td>"+nl);
		html.append("		</tr>"+nl);
		html.append("	</table>"+nl);
		html.append("	<table class='p_qx' cellpadding='0' cellspacing='0'>"+nl);
		
		html.append("		<tr>"+nl);
		html.append("			<td colspan=2 class=\"p_qx_header_td_hh\">"+nl);
		html.append("				基本参数"+nl);
		html.append("			</td>"+nl);
		html.append("		</tr>"+nl);
		html.append("		<tr>"+nl);
		html.append("			<td class=\"p_qx_text_td_middle\" style=\"text-align:right;width:30px;\">"+nl);
		html.append("				●&nbsp; "+nl);
		html.append("			</td>"+nl);
		html.append("			<td class=\"p_qx_text_td_middle\" style=\"padding-left:10px;\">"+nl);
		html.append("				用此模版："+nl);
		// A stored 1 pre-checks the box; setPreference turns presence into 1 and absence into 0.
		if(resultSet[0].equalsIgnoreCase("1"))
			html.append("				<input type=\"checkbox\"  checked name=\"is_print\">打印&nbsp;&nbsp;&nbsp;&nbsp;"+nl);
		else
			html.append("				<input type=\"checkbox\"  name=\"is_print\">打印&nbsp;&nbsp;&nbsp;&nbsp;"+nl);
		if(resultSet[1].equalsIgnoreCase("1"))
			html.append("				<input type=\"checkbox\"  checked name=\"is_excel\">导出Excel&nbsp;&nbsp;&nbsp;&nbsp;"+nl);
		else
			html.append("				<input type=\"checkbox\"   name=\"is_excel\">导出Excel&nbsp;&nbsp;&nbsp;&nbsp;"+nl);
		html.append("			</td>"+nl);
		html.append("		</tr>"+nl);
		
		// The row count is stored exactly as typed, and the note on the page tells users that 0
		// turns paging off.
		if(params.containsKey("sub_print_rows"))
		{
			html.append("		<tr>"+nl);
			html.append("			<td class=\"p_qx_text_td_middle\" style=\"text-align:right;\">"+nl);
			html.append("				●&nbsp;"+nl);
			html.append("			</td>"+nl);
			html.append("			<td class=\"p_qx_text_td_middle\" style=\"padding-left:10px;\">"+nl);
			html.append("				明&nbsp;细&nbsp;满："+nl);
			html.append("				<input type=\"text\" class=\"btn_gray\" name=\"sub_print_rows\" value=\""+params.get("sub_print_rows")+"\" size =5 style=\"padding-left:5px;\">行自动分页,<font color=red>注意：如果不想分页则填写 0 即可。</font>"+nl);
			html.append("			</td>"+nl);
			html.append("		</tr>"+nl);
		}
		html.append("		<tr>"+nl);
		html.append("			<td class=\"p_qx_text_td_middle\" style=\"text-align:right;\">"+nl);
		html.append("				●&nbsp; "+nl);
		html.append("			</td>"+nl);
		html.append("			<td class=\"p_qx_text_td_middle\" style=\"padding-left:10px;\">"+nl);
		html.append("				顺&nbsp;序&nbsp;号："+nl);
		html.append("				<input type=\"text\" class=\"btn_gray\" name=\"item_order\" value=\""+resultSet[2]+"\" size =5 style=\"padding-left:5px;\">"+nl);
		html.append("			</td>"+nl);
		html.append("		</tr>"+nl);
		html.append("		<tr>"+nl);
		html.append("			<td class=\"p_qx_text_td_middle\" style=\"text-align:right;\">"+nl);
		html.append("				<span style='vertical-align:top;height:80'>●&nbsp;</span> "+nl);
		html.append("			</td>"+nl);
		html.append("			<td class=\"p_qx_text_td_middle\" style=\"padding-left:10px;\">"+nl);
		html.append("				<span style='vertical-align:top;height:50'>备&nbsp;&nbsp;&nbsp;&nbsp;注：</span>"+nl);
		html.append("				<textarea  class=\"btn_gray\" name=\"coment\" rows=5 cols=100 style=\"padding-left:5px;padding-top:5px;\">"+resultSet[3]+"</textarea>"+nl);
		html.append("			</td>"+nl);
		html.append("		</tr>"+nl);
		
		html.append("		<tr>"+nl);
		html.append("			<td colspan=2 class=\"p_qx_header_td_hh\">"+nl);
		html.append("				高级参数"+nl);
		html.append("			</td>"+nl);
		html.append("		</tr>"+nl);
		if(params.containsKey("is_afte_sh_print"))
		{
			html.append("		<tr>"+nl);
			html.append("			<td class=\"p_qx_text_td_middle\" style=\"text-align:right;\">"+nl);
			html.append("				●&nbsp;"+nl);
			html.append("			</td>"+nl);
			html.append("			<td class=\"p_qx_text_td_middle\" style=\"padding-left:6px;\">"+nl);
			if(((String)params.get("is_afte_sh_print")).equalsIgnoreCase("1"))
			{
				html.append("				<input type=\"checkbox\" name=\"is_afte_sh_print\" checked>此模版只能在单据审核以后才能打印和导出EXCEL"+nl);
			}else{
				html.append("				<input type=\"checkbox\" name=\"is_afte_sh_print\">此模版只能在单据审核以后才能打印和导出EXCEL"+nl);
			}
			html.append("			</td>"+nl);
			html.append("		</tr>	"+nl);
		}
		html.append("	</table>"+nl);
		html.append("	<table  class='p_qx_save' cellpadding='0' cellspacing='0'>"+nl);
		html.append("		<tr>"+nl);
		html.append("			<td colspan=2 align=\"right\">&nbsp;</td>"+nl);
		html.append("		</tr>"+nl);
		
		html.append("		<tr>"+nl);
		html.append("			<td colspan=2 align=\"center\">"+nl);
		html.append("				<input type=\"submit\" class=\"btn_orange\" value=\"保&nbsp;存\">"+nl);
		html.append("			</td>"+nl);
		html.append("		</tr>"+nl);
		html.append("	</table>"+nl);
		html.append("</form>"+nl);
		html.append("</p>"+nl);
		html.append("</div>"+nl);
		ret[0]=buildTabs(request);//组装tab标签
		ret[1]=buildToolbar(request);
		ret[1]+=html.toString();
		return ret;
	}

	/**
	 * Returns the display_template of a live template, or of a history copy when type is view; an
	 * id with no row makes the [0] access throw.
	 */
	public static String getDisplayTemplate(HttpServletRequest request){
		String sql="select display_template from xt_print_template where id='"+request.getParameter("id")+"'";
		if(!TextUtils.isBlank(request.getParameter("type"))&&request.getParameter("type").equalsIgnoreCase("view"))//是查看历史记录中内容的
			sql="select display_template from xt_print_template_history where id='"+request.getParameter("id")+"'";
		return QueryUtil.query(sql)[0];
	}
	
	/**
	 * Builds the action buttons for the template named by the id parameter, or returns an empty
	 * string when no such row exists. The button matching the current type gets btn_orange and the
	 * rest get btn_gray.
	 */
	private static String buildToolbar(HttpServletRequest request)throws Throwable{
		String current_action=request.getParameter("type");
		StringBuffer html = new StringBuffer();
		String nl="\r\n";
		
		//根据模版ID取回一些模版内容
		String sql="select top 1 id,template_file,enabled,modul_id from xt_print_template where id='"+request.getParameter("id")+"'";
		String[] resultSet=QueryUtil.query(sql);
		if(resultSet.length==0)
			return "";
		String temp_id=resultSet[0];
		String config_fn=resultSet[1];
		// The download id drops the file extension, matching the getEditTemp link; a blank
		// template_file is passed through unchanged.
		if(!TextUtils.isBlank(config_fn))
			config_fn=config_fn.substring(0,config_fn.lastIndexOf("."));
		String enabled=resultSet[2];
		String modul_id=resultSet[3];
		
		html.append("	<div style=\"text-align:right;width:98%\">").append(nl);
		html.append("		<input type=\"button\" class=\"btn_gray\" value=\"&nbsp;下载可引用的数据项&nbsp;\" onclick=\"window.open('/emadmin/jsp/print/download_data.jsp?modul_id="+modul_id+"');\">&nbsp;").append(nl);
		html.append("		<input type=\"button\" class=\"btn_gray\" value=\"下&nbsp;载&nbsp;模&nbsp;版\" onclick=\"window.location.href='/emadmin/shared/download.jsp?file_id="+config_fn+"&type=print_temp'\">&nbsp;").append(nl);
		if("getEditTemp".equalsIgnoreCase(current_action))
			html.append("		<input type=\"button\" class=\"btn_orange\" value=\"上&nbsp;传&nbsp;模&nbsp;版\"  onclick=\"window.location.href='/emadmin/jsp/print/print_index.jsp?type=getEditTemp&modul_id="+modul_id+"&id="+temp_id+"'\">&nbsp;").append(nl);
		else
			html.append("		<input type=\"button\" class=\"btn_gray\" value=\"上&nbsp;传&nbsp;模&nbsp;版\"  onclick=\"window.location.href='/emadmin/jsp/print/print_index.jsp?type=getEditTemp&modul_id="+modul_id+"&id="+temp_id+"'\">&nbsp;").append(nl);
		if("getQx".equalsIgnoreCase(current_action))
			html.append("		<input type=\"button\" class=\"btn_orange\" value=\"授&nbsp;权\" onclick=\"window.location.href='/emadmin/jsp/print/print_index.jsp?type=getQx&modul_id="+modul_id+"&id="+temp_id+"'\">&nbsp;").append(nl);
		else
			html.append("		<input type=\"button\" class=\"btn_gray\" value=\"授&nbsp;权\" onclick=\"window.location.href='/emadmin/jsp/print/print_index.jsp?type=getQx&modul_id="+modul_id+"&id="+temp_id+"'\">&nbsp;").append(nl);
		
		if("getEduction".equalsIgnoreCase(current_action))
			html.append("		<input type=\"button\" class=\"btn_orange\" value=\"还&nbsp;原\" onclick=\"window.location.href='/emadmin/jsp/print/print_index.jsp?type=getEduction&modul_id="+modul_id+"&id="+temp_id+"'\">&nbsp;").append(nl);
		else
			html.append("		<input type=\"button\" class=\"btn_gray\" value=\"还&nbsp;原\" onclick=\"window.location.href='/emadmin/jsp/print/print_index.jsp?type=getEduction&modul_id="+modul_id+"&id="+temp_id+"'\">&nbsp;").append(nl);
		
		
		if("getPreference".equalsIgnoreCase(current_action))
			html.append("		<input type=\"button\" class=\"btn_orange\" value=\"设&nbsp;置\" onclick=\"window.location.href='/emadmin/jsp/print/print_index.jsp?type=getPreference&modul_id="+modul_id+"&id="+temp_id+"'\">&nbsp;").append(nl);
		else
			html.append("		<input type=\"button\" class=\"btn_gray\" value=\"设&nbsp;置\" onclick=\"window.location.href='/emadmin/jsp/print/print_index.jsp?type=getPreference&modul_id="+modul_id+"&id="+temp_id+"'\">&nbsp;").append(nl);
		if("getCurrentTemp".equalsIgnoreCase(current_action))
			html.append("		<input type=\"button\" class=\"btn_orange\" value=\"预&nbsp;览\" onclick=\"window.location.href='/emadmin/jsp/print/print_index.jsp?type=getCurrentTemp&modul_id="+modul_id+"&id="+temp_id+"'\">&nbsp;").append(nl);
		else
			html.append("		<input type=\"button\" class=\"btn_gray\" value=\"预&nbsp;览\" onclick=\"window.location.href='/emadmin/jsp/print/print_index.jsp?type=getCurrentTemp&modul_id="+modul_id+"&id="+temp_id+"'\">&nbsp;").append(nl);
		
		// The current enabled value is sent to print_change_enabled.jsp, and toggleEnabled stores
		// the opposite.
		if(enabled.equalsIgnoreCase("1"))
			html.append("		<input type=\"button\" class=\"btn_gray\" value=\"禁&nbsp;用\" onclick=\"if(confirm('禁用该模版后将无法使用该模版打印单据，确定要禁用吗')) window.location.href='print_change_enabled.jsp?id="+temp_id+"&modul_id="+modul_id+"&enabled="+enabled+"'\">&nbsp;").append(nl);
		else
			html.append("		<input type=\"button\" class=\"btn_gray\" value=\"启&nbsp;用\" onclick=\"if(confirm('确定要启用该模版吗?')) window.location.href='print_change_enabled.jsp?id="+temp_id+"&modul_id="+modul_id+"&enabled="+enabled+"'\">&nbsp;").append(nl);
		html.append("		<input type=\"button\" class=\"btn_gray\" value=\"删&nbsp;除\" onclick=\"if(confirm('该模版删除后不可恢复，确定要删除吗')) window.location.href='delete_print.jsp?id="+temp_id+"&modul_id="+modul_id+"'\">").append(nl);
		html.append("	</div>").append(nl);
		html.append("	<hr>").append(nl);
		return html.toString();
	}
	
	/**
	 * Sets enabled to 0 when the passed enabled is 1, and to 1 otherwise, so the parameter is the
	 * state before the click. enabled must be present because equalsIgnoreCase is called on it.
	 * Returns a getCurrentTemp map whose message reflects the update count.
	 */
	public static HashMap toggleEnabled(HttpServletRequest request)throws Throwable{

		HashMap hm=new HashMap();
		String id=request.getParameter("id");
		String modul_id=request.getParameter("modul_id");
		String enabled=request.getParameter("enabled");
		if(TextUtils.isBlank(id))
			throw new Exception("系统不允许非法操作!");
		
		String sql="update xt_print_template set enabled='1' where id='"+id+"'";
		if(enabled.equalsIgnoreCase("1"))
			sql="update xt_print_template set enabled='0' where id='"+id+"'";
		int re=UpdateUtil.executeUpdate(sql);
		hm.put("modul_id",modul_id);
		hm.put("id",id);
		hm.put("type","getCurrentTemp");
		if(re>0)
			hm.put("message","操作成功！");
		else
			hm.put("message","操作失败！");
		return hm;
	}
	
	
	
	/**
	 * Deletes a template together with its history copies and their stored files, then queries the
	 * table again to report success. Both file lists are read before the rows are deleted, since
	 * the names cannot be looked up afterwards. An id with no live row throws instead.
	 */
	public static HashMap deleteTemp(HttpServletRequest request)throws Throwable{
		HashMap hm=new HashMap();
		String id=request.getParameter("id");
		String modul_id=request.getParameter("modul_id");
		if(TextUtils.isBlank(id))
			throw new Exception("系统不允许非法操作!");
		String sql="select top 1 template_file from xt_print_template where id='"+id+"'";
		String[] resultSet=QueryUtil.query(sql);
		String sql_history="select template_file from xt_print_template_history where template_id='"+id+"'";
		String[] resultSet_history=QueryUtil.query(sql_history);
		if(resultSet.length>0){
			String template_file=resultSet[0];
			String _sql="delete from  xt_print_template where id='"+id+"' ";
			_sql+="delete from xt_print_template_history where template_id='"+id+"'";
			UpdateUtil.executeUpdate(_sql);
			String path=request.getSession().getServletContext().getRealPath("/")+"emadmin\\resource\\upload_print_template\\"+template_file;
			File f=new File(path);
			if(f.exists())
				f.delete();
			for(int i=0;i<resultSet_history.length;i++){
				path=request.getSession().getServletContext().getRealPath("/")+"emadmin\\resource\\upload_print_template\\"+resultSet_history[i];
				f=new File(path);
				if(f.exists())
					f.delete();
			}
			hm.put("modul_id",modul_id);
			hm.put("id",id);
			// type createTemp sends the user to the new-template panel, since the deleted template
			// can no longer be shown.
			hm.put("type","createTemp");
			String sql_approve="select * from  xt_print_template where id='"+id+"' ";
			String[] resultSet_approve=QueryUtil.query(sql_approve);
			if(resultSet_approve.length==0)
				hm.put("message","删除成功!");
			else
				hm.put("message","删除失败!");
			return hm;
		}else{
			throw new Exception("可能该模版已经被删除,请查证后重试!");
		}
			
	}
	
	/**
	 * Deletes one history copy and its file. The returned getEduction map carries the parent
	 * template's id, so that template's history list is shown again. The row is read first to
	 * learn template_id and template_file.
	 */
	public static HashMap deleteHistory(HttpServletRequest request)throws Throwable{
		HashMap hm=new HashMap();
		String id=request.getParameter("id");
		String modul_id=request.getParameter("modul_id");
		if(TextUtils.isBlank(id))
			throw new Exception("系统不允许非法操作!");
		String sql="select top 1 id,template_id,template_file from xt_print_template_history where id='"+id+"'";
		String[] resultSet=QueryUtil.query(sql);
		if(resultSet.length==0){
			throw new Exception("可能该记录已经被删除,请查证后重试!");
		}
		String _sql="delete from  xt_print_template_history where id='"+id+"' ";
		int re=UpdateUtil.executeUpdate(_sql);
		String template_file=resultSet[2];
		String path=request.getSession().getServletContext().getRealPath("/")+"emadmin\\resource\\upload_print_template\\"+template_file;
		File f=new File(path);
		if(f.exists())
			f.delete();

		hm.put("modul_id",modul_id);
		hm.put("id",resultSet[1]);
		hm.put("type","getEduction");
		if(re>0)
			hm.put("message","删除成功!");
		else
			hm.put("message","删除失败!");
		return hm;
	}
	
	
	/**
	 * Copies the live row for id into history under a fresh sequence id, with is_current 0; the
	 * delete in front removes any row already holding that new id. When the live row is missing,
	 * the select copies nothing.
	 */
	private static void backupToHistory(String id)throws Throwable{
		if(TextUtils.isBlank(id))
			throw new Exception("系统不允许非法操作!");
		String history_id=TextUtils.nextSequenceId();
		String sql="delete from xt_print_template_history where id='"+history_id+"' \r\n";
		sql+="insert into xt_print_template_history(id,template_id,modul_id,is_current,title,coment,params,item_order,template_file,display_template,template,main_area_template,sub_area_template,require_temp_main_cols,require_db_main_cols,require_temp_sub_cols,require_db_sub_cols,require_temp_sub_sum_cols,require_db_sub_sum_cols,qx,enabled,is_default,is_print,is_excel,lrr,lrsj)"
				+ " select top 1 "
				+history_id+","
				+"id,"
				+"modul_id,"
				+"'0',"
				+"title,"
				+"coment,"
				+"params,"
				+"item_order,"
				+"template_file,"
				+"display_template,"
				+"template,"
				+"main_area_template,"
				+"sub_area_template,"
				+"require_temp_main_cols,"
				+"require_db_main_cols,"
				+"require_temp_sub_cols,"
				+"require_db_sub_cols,"
				+"require_temp_sub_sum_cols,"
				+"require_db_sub_sum_cols,"
				+"qx,"
				+"enabled,"
				+"is_default,"
				+"is_print,"
				+"is_excel,"
				+"lrr,"
				+"lrsj From xt_print_template where id='"+id+"'";
		UpdateUtil.executeUpdate(sql);
		
	}
	
	
	/**
	 * Puts a history copy back as the live template. The history row gives template_id, and one
	 * batch then deletes the live row, inserts the copy under template_id, marks this copy current
	 * and clears the mark on all other copies.
	 */
	public static HashMap restoreHistory(HttpServletRequest request)throws Throwable{
		HashMap hm=new HashMap();
		String id=request.getParameter("id");
		String modul_id=request.getParameter("modul_id");
		if(TextUtils.isBlank(id))
			throw new Exception("系统不允许非法操作!");
		String sql="select top 1 id,template_id from xt_print_template_history where id='"+id+"'";
		String[] resultSet=QueryUtil.query(sql);
		if(resultSet.length==0){
			throw new Exception("可能该记录已经被删除,请查证后重试!");
		}
		// If no copy of this template is marked current, the live version was never saved to
		// history, so it is backed up first to keep it restorable.
		sql="select top 1 id,template_id from xt_print_template_history where template_id='"+resultSet[1]+"' and is_current='1'";
		String[] resultSet_is_current=QueryUtil.query(sql);
		if(resultSet_is_current.length==0){//表明，现行版是个未进行版本管理的版本
			backupToHistory(resultSet[1]);
		}
		sql="delete from xt_print_template where id='"+resultSet[1]+"' \r\n";
		sql+="insert into xt_print_template(id, modul_id,title,coment,params,item_order,template_file,display_template,template,main_area_template,sub_area_template,require_temp_main_cols,require_db_main_cols,require_temp_sub_cols,require_db_sub_cols,require_temp_sub_sum_cols,require_db_sub_sum_cols,qx,enabled,is_default,is_print,is_excel,lrr,lrsj)"
				+ " select template_id, "
				+"modul_id,"
				+"title,"
				+"coment,"
				+"params,"
				+"item_order,"
				+"template_file,"
				+"display_template,"
				+"template,"
				+"main_area_template,"
				+"sub_area_template,"
				+"require_temp_main_cols,"
				+"require_db_main_cols,"
				+"require_temp_sub_cols,"
				+"require_db_sub_cols,"
				+"require_temp_sub_sum_cols,"
				+"require_db_sub_sum_cols,"
				+"qx,"
				+"enabled,"
				+"is_default,"
				+"is_print,"
				+"is_excel,"
				+"lrr,"
				+"lrsj from xt_print_template_history where id='"+id+"' \r\n";//还原历史版本模版
		sql+="update xt_print_template_history set is_current='1' where id='"+id+"'\r\n";//设置当前版本
		sql+="update xt_print_template_history set is_current='0' where template_id='"+resultSet[1]+"' and id <>'"+id+"'";//取消其他版本的现行状态
		
		UpdateUtil.executeUpdate(sql);
		
		hm.put("modul_id",modul_id);
		hm.put("id",resultSet[1]);
		hm.put("type","getCurrentTemp");
		hm.put("message","还原成功!");
		return hm;
	}
	
	/**
	 * 取得当前用户可用于打印或导出Excel的模版
	 * @param modul_id 模块ID
	 * @param rowid 单据ID
	 * @param request
	 * @param action print表示打印，否则为导出Excel
	 * @return 模版的id,title
	 * @throws Throwable
	 */
	public static String[] listTemplates(String modul_id,String rowid,HttpServletRequest request,String action)throws Throwable{
		// A template is offered when it belongs to the module, is enabled, and either has
		// is_control_qx=0 or has is_control_qx=1 with the user's id in qx. Wrapping qx in commas
		// makes the like test match whole entries: for qx admin,u1, the string ,admin,u1, matches
		// %,u1,% but not %,u,%. Department ids in qx are not matched here.
		String sql="select id,title  from xt_print_template where modul_id='"+modul_id+"'  and ((','+qx+',' like '%,"+((String[]) request.getSession().getAttribute("userInfo"))[0]+",%' and charindex('is_control_qx=1',params)>0) or charindex('is_control_qx=0',params)>0)  and enabled='1'";
		// An action of print filters on is_print, and any other value filters on is_excel.
		if(action.equalsIgnoreCase("print"))
			sql=sql+" and is_print='1'";
		else
			sql=sql+" and is_excel='1'";
		ModulRecord modulRecord=ModulRegistry.getModul(modul_id);
		String printModul="";
		if(modulRecord!=null)
			printModul=modulRecord.target;
		if(TextUtils.isBlank(printModul))
			throw new Exception("该表单的打印模块定义出现异常情况，请检查!");
		BillForm page=FunctionAccessCache.getPage(printModul);
		TableDefine table_define=TableMetaHelper.getTableInfo(page.mainArea.tableName);
		
		// On audited tables, a bill whose shzt is not 1 only sees templates whose params contain
		// is_afte_sh_print=0; rowid must name an existing row because the [0] access is unchecked.
		if(table_define.auditFlag.equalsIgnoreCase("1"))//表示需要审核
		{
			String _sql="select shzt from "+table_define.tableName+" where id='"+rowid+"'";
			String[] resultSet=QueryUtil.query(_sql);
			if(!resultSet[0].equalsIgnoreCase("1"))//表明没有审核
			{
				sql=sql+" and ','+params+',' like '%,is_afte_sh_print=0,%'";
			}
		}
		sql=sql+" order by item_order asc";
		// The result is a flat list of id,title pairs in item_order order.
		String[] resultSet=QueryUtil.query(sql);
		return resultSet;
	}
	/**
	 * 取得模版内容及其需要的主表、子表和汇总列信息
	 * @param templa_id
	 * @return template,require_temp_main_cols,require_db_main_cols,require_temp_sub_cols,require_db_sub_cols,main_area_template,sub_area_template,require_temp_sub_sum_cols,require_db_sub_sum_cols
	 * @throws Throwable
	 */
	public static String[] getTemplateParts(String templa_id)throws Throwable{
		// Values come back in the select's order, not the table's: main_area_template is at index
		// 5 and sub_area_template at 6, after the sub column lists. An unknown id gives an empty
		// array.
		String sql="select template,require_temp_main_cols,require_db_main_cols,require_temp_sub_cols,require_db_sub_cols,main_area_template,sub_area_template,require_temp_sub_sum_cols,require_db_sub_sum_cols from xt_print_template where id='"+templa_id+"'";
		return QueryUtil.query(sql);
	}
	
	/**
	 * Resolves the module's print page and returns what its buildFieldHelp(false) produces; a
	 * blank modul_id, an unknown module or a blank target throws.
	 */
	public static String getDataItems(HttpServletRequest request)throws Throwable{
		String modul_id=request.getParameter("modul_id");
		if(TextUtils.isBlank(modul_id))
			throw new Exception("无法下载数据项，错误号：0x992348");
		ModulRecord modulRecord=ModulRegistry.getModul(modul_id);
		String printModul="";
		if(modulRecord!=null)
			printModul=modulRecord.target;
		if(TextUtils.isBlank(printModul))
			throw new Exception("该表单的打印模块定义出现异常情况，请检查!");
		BillForm page=FunctionAccessCache.getPage(printModul);
		String filename=page.buildFieldHelp(false);
		return filename;
	}
	
	/**
	 * 本方法用来取得参数的值
	 * @param param_name  参数名字
	 * @param id	模版ID
	 * @throws Throwable
	 */
	public static String getParamValue(String param_name,String id)throws Throwable{
		// Scans the comma list for the first key equal to param_name, ignoring case, and returns
		// the text after its first =. For is_control_qx=1,sub_print_rows=20 and sub_print_rows, it
		// returns 20. No row or no match gives an empty string.
		String sql="select params from xt_print_template where id='"+id+"'";
		String[] params= QueryUtil.query(sql);
		if(params.length>0)
		{
			String temp=params[0];
			String[] params_temp=temp.split(",");
			for(int i=0;i<params_temp.length;i++)
			{
				if(params_temp[i].substring(0,params_temp[i].indexOf("=")).equalsIgnoreCase(param_name))
					return params_temp[i].substring(params_temp[i].indexOf("=")+1);
			}
		}
		return "";
	}
	
	/**
	 * 取得大写合计列名
	 * @param tableName
	 * @throws Throwable
	 */
	public static String getUppercaseSumColumn(String tableName) throws Throwable{
		// Returns the uppercase_sum_column configured for the table in xt_print_preference, or an
		// empty string when the table has no entry.
		String sql="select top 1 uppercase_sum_column from xt_print_preference where table_name='"+tableName+"'";
		String[] result={};
		if((result= QueryUtil.query(sql)).length>0)
			return result[0];
		return "";
	}
}
