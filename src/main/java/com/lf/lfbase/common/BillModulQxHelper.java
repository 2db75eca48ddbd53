/*
 * Builds and saves one role's permission settings for the modules reachable from a menu.
 * buildModulButtonListHtml gets the module ids from buildModulIdList and reads their titles into
 * ModulQxItem records. It overlays the role's saved xt_qxz_qx rows onto those records and renders
 * one HTML table row per module, with fields indexed by row: mid_i, bm_i, zdbm_i, zdbmbh_i and
 * time_i. saveModulQx reads the same indexed names back for indexes below the lc count, adds
 * derived modules, and deletes and reinserts the role's rows in one batch. The field names in the
 * two methods must stay in step.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

/**
 * 收集模板定人权限信息
 */
public final class BillModulQxHelper
{
 
   
    /**
     * 构建制定角色的模板修改权限html
     * @param qxzId 角色
     * @param menuId 打开权限树的菜单id
     * @return [0]为各模块权限行的html，[1]为模块数量
     */
    public static String[] buildModulButtonListHtml(String qxzId,String menuId ,HttpServletRequest request)
    {
       //获取模块列表vetor
       String modulIdList = buildModulIdList (menuId);    
       
        // A blank list means the menu has no modules. A zero-length array is returned instead of
        // the usual two elements, so callers must check the length before reading result[1].
        if (TextUtils.isBlank(modulIdList))
            return new String[0];

       // modulIdList is already quoted and comma-separated, so it drops straight into the IN
       // clause. The ordering decides which equal bill titles end up next to each other for the
       // rowspan merge below.
       String sql = "select id,table_name,bill_title,button_title from v_xt_modul_button_title"+
        " where id in ( "+modulIdList+" ) order by table_name desc,code_order" ;
       String [] tmp = QueryUtil.query(sql) ;
        
       ArrayList buffer = new ArrayList();
       
       // The result is read as a flat array with four values per row, in select order. Row i
       // starts at index i<<2, so row 2 occupies indexes 8 to 11.
       for ( int i=0;i< tmp.length/4; i++)
         {  
            ModulQxItem item = new ModulQxItem();
            item.modulId = tmp[ i<<2];
            item.tableName = tmp[(i<<2)+1];
            item.billTitle = tmp[(i<<2)+2];
            item.buttonTitle = tmp[(i<<2)+3];
            
            buffer.add(item);
         } 

       // Loads the role's saved settings as nine values per row, in select order.
       sql = "select modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx,limitdays,filter,table_name,bill_title,button_title from xt_qxz_qx a,v_xt_modul_button_title b where a.modul_id=b.id and a.qxz_id ='"+qxzId+"'";
       tmp = QueryUtil.query(sql);
       if ( tmp != null && tmp.length>0 )
         { 
            // Each saved row is compared case-insensitively with every module item. A match is
            // marked checked and takes the saved values. Saved modules outside this menu's list
            // find no item and are ignored.
            for ( int i=0; i<tmp.length/9; i++)
            {
               for ( int j=0; j<buffer.size(); j++)
                {
                    ModulQxItem item = (ModulQxItem) buffer.get(j);
                    if (tmp[i*9].equalsIgnoreCase(item.modulId))
                    {
                      item.checked = true;
                      
                      item.dataQx = tmp[i*9+1];
                      item.dataTdbmsQx = tmp[i*9+2];
                      item.dataTdbmqxlx = tmp[i*9+3];
                      item.limitDays = TextUtils.parseIntSafe(tmp[i*9+4]);
                      item.filter = tmp[i*9+5];
                      
                      item.tableName = tmp[i*9+6];
                      item.billTitle = tmp[i*9+7];
                      item.buttonTitle = tmp[i*9+8];
                      
                      buffer.remove(j);
                      buffer.add(j,item) ;
                   }
                }
             }
           }
         //数据权限的有效值
        sql = "select code_value,code_title from xt_inneroption_code where group_name = '数据权限' and ischild='1' and enabled='1' order by code_order " ;
        // Value/title pairs for the bm_i select in every row.
        String[] bqgrqxs =QueryUtil.query(sql) ;
        // Pairs of code and title for the hidden multi-select. The code length later sets each
        // option's indent.
        String [] members = OptionSourceService.getOptionsForUser("000",request);
        // Two value/label pairs. Only the array length is checked below, and the rendered zdbmbh_i
        // select always offers the single value 1.
        String [] dqs = new String[4];
        dqs[0]="0"; dqs[1]="不包括下级部门" ; dqs[2]="1" ; dqs[3]="包括下级部门";
        String html="";
        String nl ="\r\n";

       //循环读取每次模板 相关数据
        ModulRegistry.loadAllModuls();
        // Holds one finished row string per module. They are joined at the end.
        ArrayList linemb = new ArrayList();
        for ( int i=0 ; i < buffer.size(); i++)
        {
            html="";  //存放每一行的html;
            ModulQxItem item = (ModulQxItem) buffer.get(i);
            
            String onclick ="";
            String opt_style = "";
             // A checked module renders a ticked checkbox and a visible setting button. An
             // unchecked module hides the button through opt_style.
             if ( item.checked  )
            {
              onclick =" checked";
            }
            else
            {
            	opt_style="style='display:none;'";
              onclick=" "; //未设置权限时隐藏设置按钮
            }
    // 进行单据模板名称连续合并。
            int rowspan = 1;
            // The first row of a run of equal bill titles gets the run length as its rowspan, and
            // later rows get 0 and emit no title cell. For titles A, A, B the rowspans are 2, 0,
            // 1.
            if ( i>0  && item.billTitle.equals (((ModulQxItem) buffer.get(i-1)).billTitle) )
                rowspan = 0;
            else
                for (int j =i+1 ; j<buffer.size()  && item.billTitle.equals (((ModulQxItem) buffer.get(j)).billTitle); j++ )
                    rowspan++;
           
            
             html = html + "   <tr>"+ nl ;
            
            if ( rowspan>0 ) 
               html = html + "    <td nowrap align=\"center\" rowspan='"+String.valueOf(rowspan)+"' class='x_list_result_td00'>"+item.billTitle+"&nbsp;</td>" +nl;
              
             html = html + "    <td nowrap align=\"center\"  class='x_list_result_td00'>"+Integer.toString(i+1)+"&nbsp;</td>" +nl;
              // For a module whose formPage is "1", the checkbox also shows or hides the bdxmqx_i
              // setting button in the same row. Other modules get a plain checkbox.
              if ( ModulRegistry.getModul(item.modulId).formPage.equalsIgnoreCase("1") )
                  html =html+"<td nowrap  class='x_list_result_td00'><input type=\"checkbox\" name=\"mid_"+Integer.toString(i)+
                      "\" value=\""+item.modulId+"\"  "+
                      onclick+" onclick=\"if(this.checked) document.getElementById('bdxmqx_"+Integer.toString(i)+"').style.display=''; else document.getElementById('bdxmqx_"+Integer.toString(i)+"').style.display='none' ;\">"+
                      item.buttonTitle+ "</td>"+nl;
               else
                   html =html+"<td nowrap  class='x_list_result_td00'><input type=\"checkbox\" name=\"mid_"+Integer.toString(i)+
                      "\" value=\""+item.modulId+"\"  "+
                      onclick+">"+
                      item.buttonTitle+ "</td>"+nl;
             
              // The bm_i select, with the saved dataQx preselected.
              html = html + "    <td nowrap  class='x_list_result_td00'>"+
                 buildBillSelectHtml(bqgrqxs,Integer.toString(i),item.dataQx) +nl +   
                 "    </td>";
              
              
                // The hidden zdbm_i multi-select, preselected from the comma-wrapped dataTdbmsQx
                // string.
                html = html + 
                "    <td  class='x_list_result_td00'>"+
                buildMultiTableSelectHtml(members,"zdbm_"+Integer.toString(i), item.dataTdbmsQx)+nl+
                " ";
                
              String tmpstr ="";
              // Emits a hidden zdbmbh_i select whose only option is value 1, so saveModulQx
              // receives "1" as data_tdbmqxlx.
              if ( dqs != null  && dqs.length >=2 )
              {
                 tmpstr = 
                 "<select name=\""+"zdbmbh_"+Integer.toString(i)+"\"  style=\"display:none\"><option value='1' selected></option> " +nl+
                 "</select>" + nl;
               }
              html = html + tmpstr + nl +  "    </td>" ;

              // The time_i input is visible only when the table's recordFlag is "1". Otherwise it
              // is still emitted inside a hidden div, so the form always posts a value.
              TableDefine info = TableMetaHelper.getTableInfo(item.tableName);
              if ((info!= null && info.recordFlag.equals("1")) )
                  html = html + 
                      "<td nowrap class='x_list_result_td00' ><input type=\"text\" size='4' name=\"time_"+Integer.toString(i)+
                      "\" value=\""+item.limitDays+"\" > 日内数据</td>"+nl;                  
              else html = html + 
                      "<td nowrap class='x_list_result_td00' ><div style='display:none'><input type=\"text\" size='4' name=\"time_"+Integer.toString(i)+
                      "\" value=\""+item.limitDays+"\" > 日内数据</div>&nbsp;</td>"+nl; 

              html = html + 
               "<td nowrap class='x_list_result_td00'>&nbsp;";
              // The button id bdxmqx_i matches the id toggled by the checkbox above. The button
              // opens billqx_pop_editor with the role and module ids.
              if ( ModulRegistry.getModul(item.modulId).formPage.equalsIgnoreCase("1") )
             	 html = html  + "<input type=button id='bdxmqx_"+Integer.toString(i)+"' "+opt_style+" class=smallButton value='设&nbsp;&nbsp;置' onclick=\"billqx_pop_editor('"+qxzId+"','"+item.modulId+"')\">";
             	 
              html = html  + "&nbsp;</td>"+nl;
              
              html = html + "  </tr>"+nl;
              linemb.add(html); 
          }    
         
         html = "";
         for (int i=0; i<linemb.size(); i++)
        	 html = html + (String)linemb.get(i);
         
         // result[1] is the row count, which is one more than the highest field index used.
         String[] result= new String[2];
         result[0]=html;
         result[1]=String.valueOf(buffer.size());
         return result;
    }
     
     /**
      * Renders the select bm_<subfix> from flat value/title pairs, preselecting the value that
      * matches defaultValue ignoring case. It returns an empty string when there is not even one
      * pair.
      */
     private static String buildBillSelectHtml(String bqrqxs[], String subfix,String defaultValue)
        {
            		String nl = "\r\n";
            		if (bqrqxs==null || bqrqxs.length < 2 )
            			return ""; 
            		
            		String html = "";
            		//生成开始标记
                     html = "<select name=\"bm_"+subfix+"\"   onchange=\"_show_zdbm('"+subfix+"')\"> "+nl;

                     //生成选项内容
                     for (int k=0; k<bqrqxs.length/2; k++)
                    {
            	     if (defaultValue!= null && bqrqxs[k<<1].equalsIgnoreCase(defaultValue))
            	       html = html + "\t     <option value=\""+bqrqxs[k<<1]+"\"  selected>"+bqrqxs[(k<<1)+1]+"</option>"+nl;
            	     else
            	       html = html + "\t     <option value=\""+bqrqxs[k<<1]+"\"  >"+bqrqxs[(k<<1)+1]+"</option>"+nl;
                    }
             
            		 //生成结束标记
            	      html =html+ "</select>"  ;
            	      // With the value "2", a details link calling _show_zdbm is appended after
            	      // the select.
            	      if (defaultValue!= null && defaultValue.equalsIgnoreCase("2"))
             	       html = html + "<a id=\"show_detail_"+subfix+"\" style=\"display:''\" href=\"#\" onClick=\"_show_zdbm('"+subfix+"')\"> －＞详情</a>"+nl;
            	      return html;
        }
     
     
        /**
         * Renders a hidden multi-select from code/title pairs. An option is selected when
         * `selected` contains ",code,", which is the format saveModulQx stores. The indent level
         * is the code length divided by 3, minus 1, so a six-character code gets level 1.
         */
        private static String buildMultiTableSelectHtml(String bmss[], String fieldName,String selected)
        {
               String nl = "\r\n";
               if (bmss==null || bmss.length < 2 )
                  return "";
               
               String html = "";
               //生成开始标记
               html ="<select name=\""+fieldName+"\" style=\"display:none\" size=\"4\" multiple> " +nl;

                //生成选项内容
                for (int k=0; k<bmss.length/2; k++)
               {
               	if (selected!=null && selected.indexOf(","+bmss[k<<1]+",")>=0)
               	  html = html + "\t     <option value=\""+bmss[k<<1]+"\"  selected>"+TextUtils.treePrefix(bmss[k<<1].length()/3-1)+bmss[(k<<1)+1]+"</option>"+nl;
               	else html = html + "\t     <option value=\""+bmss[k<<1]+"\"  >"+TextUtils.treePrefix(bmss[k<<1].length()/3-1)+bmss[(k<<1)+1]+"</option>"+nl;
               }
               
                //生成结束标记
                html =html+ "</select>" +nl ;
                return html;
          }


    /**
     * 构建被保存的权限id列表
     * @param menuId 菜单id，如xt_nav。。。用来说明保存-某个菜单-所对应的模块列表 的 modulIdList
     * @return 带引号、以逗号分隔的模块id列表；菜单下没有模块时返回空串
     */
    private static String buildModulIdList(String menuId)
    {
      //取出能打开权限设置菜单对应的所有modul,父节点，以及下层节点
        CaseInsensitiveMap modulMap = new CaseInsensitiveMap();
       
    	// Seeds the list with the distinct modules of every menu node whose id starts with menuId,
    	// limited to rows with xtbz = '0'.
    	String sql = "select distinct modul_id from xt_menu_tree,xt_modul where "+
    	              "xt_menu_tree.id like '"+menuId+"%' and xt_modul.id = "+
    			      "xt_menu_tree.modul_id and  xtbz = '0' ";
    	String MenuModulIdTmp[] = QueryUtil.query(sql) ;       //打开该菜单的模块列表
    	
    	//主要模块列表
    	String modulIdList;
    	
    	// retst keeps the modules in order of discovery. modulMap supports a case-insensitive
    	// check for duplicates.
    	ArrayList retst = new ArrayList();
    	if (MenuModulIdTmp!= null && MenuModulIdTmp.length>0)
    	{    
    	  for (int i=0; i<MenuModulIdTmp.length; i++)
    	  {  retst.add(MenuModulIdTmp[i]);
    	  	 modulMap.put(MenuModulIdTmp[i], MenuModulIdTmp[i]);
    	  }
    	    //取出所有其他依赖模块
    	  int offset =0;
    	  // Each pass queries only the modules added by the previous pass, from offset to the end,
    	  // and the loop stops once a pass adds nothing. For example, with 3 seeds offset moves
    	  // from 0 to 3, and if that pass adds 2 modules the next pass queries only indexes 3 and
    	  // 4.
    	  while (offset<retst.size())
    	  {
    	  	// A fixed quoted literal leads the list, so each id can be appended after a comma and
    	  	// the IN clause is never empty.
    	  	modulIdList = "'aaaaaaaaaaaaaaaaa'";
    	  	for (int j=offset; j<retst.size(); j++)
    	  	   modulIdList = modulIdList + ",'"+((String)retst.get(j))+"'";
    	  	offset=retst.size();    //下一轮只处理新加入的模块
    	  	
    	  	
    	  	//构造sql语句
    	  	sql = "select distinct modul_id from xt_bill_modul_define where  is_depand = '1' and bill_id in"+
    	                "(select display_bill_id from xt_modul where id in ( "+modulIdList+" )) union ";
    	  	  
    	  	// Next modules are followed only when the batch contains an id with one of these
    	  	// substrings.
    	  	if (modulIdList.indexOf("_treeModul")>=0 || modulIdList.indexOf("xt_000001")>=0 || modulIdList.indexOf("xt_000000")>=0  )
    	  	   sql  = sql + "select next_modul_id from xt_modul where id in ("+modulIdList+") union ";
    	  	// Adds the modules whose display bill is the list behind a count used by a module in
    	  	// the batch.
    	  	sql = sql+
    	            " select  d.id from xt_count a   ,xt_modul b,xt_list c, xt_modul d where  "+
    	
    	            "a.id = b.display_bill_id\t"+
    	
    	            "and a.list_id = c.id and c.id = d.display_bill_id "+
    	
    	            "and b.id in ("+modulIdList+")";
    	    
    	    	
    	  	MenuModulIdTmp = QueryUtil.query(sql) ;
    	  	
    	    if (MenuModulIdTmp!=null && MenuModulIdTmp.length>0 )
    	    {
    	      for (int i=0; i<MenuModulIdTmp.length; i++)
    	      {
    	    	// Blank ids and ids already collected are skipped, ignoring case. Each pass can
    	    	// therefore only add unseen ids, which ends the loop.
    	    	if (TextUtils.isBlank(MenuModulIdTmp[i]))
    	    	   continue ;
    	    	//判断是否存在相同的
    	    	String str = (String)modulMap.get(MenuModulIdTmp[i]);
    	    	if (TextUtils.isBlank(str))
    	    	{
    	    	  retst.add(MenuModulIdTmp[i]);
    	    	  modulMap.put(MenuModulIdTmp[i], MenuModulIdTmp[i]);
    	    	}
    	      }
    	    }
    	  }
    	 
    	  // The returned list holds every collected id behind a leading literal. The method
    	  // returns "" only when the seed query finds nothing.
    	  modulIdList = "'a'";
    	    for (int i=0; i<retst.size(); i++)
    	    	modulIdList = modulIdList + ",'"+((String)retst.get(i))+"'";  	    
    	
    	}
    	    	else return "" ;
    	    
    	    return modulIdList;
    }  
   
   
   /**
    * 保存角色的模块权限设置，写入xt_qxz_qx表
    * @param request
    */
   public static void saveModulQx(HttpServletRequest request)
    {
        // insertBuffer collects the rows to write. deptMap records the module ids posted from the
        // form.
        ArrayList insertBuffer = new ArrayList();
        HashMap deptMap = new HashMap();
        
    //  接收参数qxz_id，控制项lc
    	// 	参数mid_,bm_,zdbm_,    	
        
    
       String qxzId = request.getParameter("qxz_id");
       // A missing qxz_id or lc ends the call before anything is written.
       if (TextUtils.isBlank(qxzId))
           return ;

       if (TextUtils.isBlank(request.getParameter("lc")))
      	  return ;
       int mbnum = TextUtils.parseIntSafe(request.getParameter("lc"));
	        for ( int i=0; i<mbnum; i++)
	         {
	           // An unticked checkbox posts no mid_i, so that index is skipped. Its row is then
	           // deleted below and not reinserted.
	           if (TextUtils.isBlank(request.getParameter("mid_"+i)))
	        	   continue ;
	        		   
	           ModulQxItem item = new ModulQxItem();
	            item.modulId   =  request.getParameter("mid_"+i);   
	            
	            if (deptMap.get(item.modulId)==null)
	            	deptMap.put(item.modulId,"");
	            
	     		 item.dataQx =  request.getParameter("bm_"+i) ;	
	     		 //可见部门以逗号分隔保存
	     		 String[] zdbms = request.getParameterValues("zdbm_"+i);	
	     		 String selStr="";
	     		 // Selected departments are joined as ",a,b,", with commas at both ends, so the
	     		 // builder can match ",code,". With no selection the stored value is ",".
	     		 for (int j=0; (zdbms!= null&&j<zdbms.length);j++)
	          	        selStr = selStr +","+zdbms[j] ;
	     		 
	     		 item.dataTdbmsQx = selStr+",";
	     		 item.dataTdbmqxlx = request.getParameter("zdbmbh_"+i);	
	               
	     		 item.limitDays = TextUtils.parseIntSafe(request.getParameter("time_"+i));
	     		 item.filter =request.getParameter("filter_"+i);
	     
	            insertBuffer.add(item) ;
	         }
         
         ArrayList list1 = new ArrayList();
         CaseInsensitiveMap m1 = new CaseInsensitiveMap();
         CaseInsensitiveMap m2 = new CaseInsensitiveMap();
         
         ModulQxItem item ;
         for (int i=0; i<insertBuffer.size(); i++)
        	 list1.add(((ModulQxItem)insertBuffer.get(i)));
         
         // Works on a snapshot of the posted items, so items added inside this loop are not
         // scanned again. For an xt_wf review module (containing shenheModul but not
         // qxshenheModul), the matching listModul id is added with the same settings, unless that
         // id was posted itself.
         while (!list1.isEmpty())
         {
        	 item = (ModulQxItem)list1.get(0);
        	list1.remove(item);
        	String modulId = item.modulId;
        	//审核模块同时授予对应的列表模块
        	if (modulId.indexOf("xt_wf")>=0 && modulId.indexOf("shenheModul")>=0 && modulId.indexOf("qxshenheModul")<0)
   			{
   				if (deptMap.get(modulId.replaceAll("shenheModul","listModul"))==null)
   				{
   				  ModulQxItem item2 = new ModulQxItem();
   				  item2.modulId = modulId.replaceAll("shenheModul","listModul");
   	     		  item2.dataQx = item.dataQx;	     		 
   	     		  item2.dataTdbmsQx = item.dataTdbmsQx;
   	     		  item2.dataTdbmqxlx =item.dataTdbmqxlx;	      				
   	     		  item2.limitDays = item.limitDays;
   	     		  item2.filter =item.filter;
   	     		  insertBuffer.add(item2);
   				}
   			}
         }
         
         // m1 holds every module that sits on some menu node.
         String sql = "select modul_id from xt_menu_tree";
         String [] tmp = QueryUtil.query(sql) ;
         
         for (int i=0; i<tmp.length; i++)
        	 m1.put(tmp[i],"menu");
         
         // m2 maps a module id to the bill_modul_id of its is_father row.
         sql = "select xt_bill_modul_define.bill_modul_id ,xt_bill_modul_define.modul_id from xt_bill_modul_define where  is_father = '1' ";
         tmp = QueryUtil.query(sql) ;
         
         for (int i=0; tmp!=null && tmp.length>0 && i<tmp.length/2; i++)
        	 m2.put(tmp[(i<<1)+1],tmp[i<<1]);
         
         //m1存在并不处理，m2针对不存在于m1的进行处理，如果 insertBuffer 中也没有，则添加
         for (int i=0; i<insertBuffer.size(); i++)
        	 list1.add(((ModulQxItem)insertBuffer.get(i)));
         
         // For each item on no menu, its m2 parent is added when not already present. The parent
         // goes to the front of list1, so its own parent is resolved next, walking up the chain.
         // containsModulId returns true for a blank id, so a missing parent ends the walk. Added
         // parents carry no limitDays or filter.
         while (!list1.isEmpty())
         {
        	 item = (ModulQxItem)list1.get(0);
        	 list1.remove(item);
             String modulId = item.modulId;
        	 if (m1.get(modulId)==null)
        	 {
        		 //在m2中找他的父节点
        		 String modulIdNew = (String) m2.get(modulId);
        		 if (!containsModulId(insertBuffer, modulIdNew))
        		 {
        			 ModulQxItem item1 = new ModulQxItem(); 
        			 item1.modulId=modulIdNew;
        			 item1.dataQx = item.dataQx;
        			 item1.dataTdbmqxlx =item.dataTdbmqxlx;	      				
        			 item1.dataTdbmsQx = item.dataTdbmsQx;
        			 insertBuffer.add(item1);
        			 list1.add(0,item1);
        		 }
        	 }
         }
         
         //针对nextmodul
         CaseInsensitiveMap m3 = new CaseInsensitiveMap();
         // m3 maps a module id to its next_modul_id.
         sql = "select id,next_modul_id from xt_modul where next_modul_id <>''";
         tmp = QueryUtil.query(sql) ;
         
         for (int i=0; tmp!=null && tmp.length>0 && i<tmp.length/2; i++)
        	 m3.put(tmp[i<<1],tmp[(i<<1)+1]);
         
         list1.clear();
         // Next modules are collected in list1 first, so this loop over insertBuffer never sees
         // them. Only one step of next modules is added.
         for (int i=0; i<insertBuffer.size(); i++)
         {
        	 item = (ModulQxItem)insertBuffer.get(i);
        	 String modulIdNew = (String) m3.get(item.modulId);
        	 if (!containsModulId(insertBuffer, modulIdNew))
    		 {
    			 ModulQxItem item1 = new ModulQxItem(); 
    			 item1.modulId=modulIdNew;
    			 item1.dataQx = item.dataQx;
    			 item1.dataTdbmqxlx =item.dataTdbmqxlx;	      				
    			 item1.dataTdbmsQx = item.dataTdbmsQx;
    			 list1.add(0,item1);
    		 }
         }
         for (int i=0; i<list1.size(); i++)
        	 insertBuffer.add((ModulQxItem)list1.get(i));
        	
      //构建modul list
       String menuId = request.getParameter("menu_id");
       // Without menu_id the call returns here, and everything built above is discarded unwritten.
       if (TextUtils.isBlank(menuId))
    	   return ;
       
       // The delete scope is every module reachable from the menu, so modules left unticked lose
       // their rows.
       String modulIdList = buildModulIdList(menuId);
	           
       ArrayList buffer = new ArrayList();
       
   // 首先删除指定角色和模块范围内的记录
           //增加数据权限sql    
            sql  = "delete from xt_qxz_qx where qxz_id = '"+qxzId+"' and modul_id in ("+modulIdList+")";
            buffer.add(sql);


        //构建新的modul权限数据
           for ( int i=0 ; !insertBuffer.isEmpty() && i<insertBuffer.size(); i++)
           {
               // Each inserted row gets a fresh id.
               String subId = TextUtils.nextSequenceId();
               
               item = (ModulQxItem)insertBuffer.get(i);
               //先删除模板权限
                    String sql1  = "delete from xt_qxz_qx where qxz_id='"+qxzId+"' and modul_id='"+item.modulId+"' \r\n";
                    
                    sql1 = sql1 + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx,limitdays,filter) "+
                        		  "values('"+subId+"','"+qxzId+"','"+item.modulId+"','"+item.dataQx+"','"+item.dataTdbmsQx+"',"+
                        		  "'"+item.dataTdbmqxlx+"','"+item.limitDays+"','"+TextUtils.escapeSingleQuote(item.filter)+"')";
                        		buffer.add(sql1);
           }
       
       //    开始更新
         String [] tmp1 = new String[buffer.size()];
         buffer.toArray(tmp1);
         // All deletes and inserts go through one executeBatch call. Afterwards the cached menu of
         // every user holding the role is cleared, so the next menu build reflects the new rights.
         UpdateUtil.executeBatch(tmp1); 
         String sqltmp = "select distinct yh_id from xt_yh_qxz where qxz_id='"+qxzId+"'" ;
         String [] tmpArrs = QueryUtil.query(sqltmp);
         for (int i=0; i<tmpArrs.length; i++)
        	MenuBuilder.clearUserMenu(tmpArrs[i]);
    }
   
   private static boolean containsModulId(ArrayList buffer,String modulId)
   {
	  // A blank id counts as present, so callers never add an item with an empty id. Other ids are
	  // compared ignoring case.
	  if (TextUtils.isBlank(modulId))
		  return true;
	  
	  for (int i=0; i<buffer.size(); i++)
	  {
		  ModulQxItem item = (ModulQxItem) buffer.get(i);
		  if (item.modulId.equalsIgnoreCase(modulId))
			  return true;
	  }
	  
	  return false;
   }

   // 角色对某一模块的权限设置（xt_qxz_qx 的一行）
   private static final class ModulQxItem
   {
       String modulId;
       String tableName;
       String billTitle;
       String buttonTitle;
       String dataQx;
       /**
        * Selected departments in the form ",a,b,".
        */
       String dataTdbmsQx;
       String dataTdbmqxlx;
       int limitDays;
       String filter;
       /**
        * Set only while building the HTML, when the role already has a saved row for the module.
        */
       boolean checked;
   }

}
