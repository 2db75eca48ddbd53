/*
 * Turns a stored Word-style template definition into a generated business table, its option lists,
 * its form bills and its menu entry, and removes them again. findById loads a definition row.
 * saveDefine reads per-column settings from the HTTP request and validates them. It then assembles
 * SQL batches as strings and runs them through UpdateUtil, and buildBillTemplate turns the
 * bracketed template text into an HTML input form. deleteDefine reverses this by dropping the
 * column rows, option data, modules and table data for one definition id. Both entry points take
 * the definition id from the request parameter "id".
 */
package com.lf.lfbase.common;

import java.util.ArrayList;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.bill.BillPrinter;
import com.lf.lfbase.bill.SpecialDbScripts;
import com.lf.lfbase.bill.TableCleaner;
import com.lf.lfbase.bill.TableDataCleaner;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.CodeConverter;
import com.lf.lfbase.util.TextUtils;

public final class WordDefine {
	 /**
	  * Primary key of the xt_uword_define row, taken from result index 0 in findById.
	  */
	 public  String wordId ;
	 private String wordName;
	 /**
	  * Raw template text in which bracketed segments mark where input controls go; saveDefine
	  * refuses to continue when it is blank.
	  */
	 public String wordTemplate;
	 /**
	  * Loaded from the shbz column and rewritten by saveDefine to "1" when any column has item
	  * type shr or shrq, else "0".
	  */
	 private String auditFlag ;
	 /**
	  * Loaded from the hzbz column and rewritten by saveDefine to "1" when any column has item
	  * type hzr or hzrq, else "0".
	  */
	 private String approveFlag ;
	 /**
	  * A blank value means no table has been generated yet; saveDefine then derives a name and
	  * stores it back into xt_uword_define.
	  */
	 public String tableName;
	

	 /**
	  * Returns a new object even when no row matches, with every field left null, so callers must
	  * check the fields rather than the reference.
	  */
	 public static WordDefine findById(String wordid){
		   WordDefine  wd= new WordDefine();

		  // Quotes are doubled so the id can sit inside a SQL string literal; String.valueOf turns
		  // a null id into the text "null".
		  String sqlflwcontent =  "select id,name,father_table_name,word_template,cxgw,sjwhgw,reg_db_script_id,jlbz,shbz,table_name,hzbz from xt_uword_define where id = '"+String.valueOf(wordid).replace("'", "''")+"'";
		  // Eleven columns are selected, but only indexes 0, 1, 3, 8, 9 and 10 are copied into the
		  // object.
		  String[] wordvalues = QueryUtil.query(sqlflwcontent);
		  
		  if (wordvalues!=null&& wordvalues.length>0){
		     	
			    wd.wordId=wordvalues [0];
			    wd.wordName=wordvalues [1];
			 
        		wd.wordTemplate = wordvalues[3];
                		
        		 wd.auditFlag = wordvalues[8];
        		    
        	     wd.tableName = wordvalues[9];
        	     wd.approveFlag = wordvalues[10];
		  }
		  
		  return wd;
	 }
	 
	 /**
	  * Runs the whole save in one pass: it validates the request, writes option lists, table
	  * metadata and column definitions, registers menus and bills on first save, and finally
	  * stores the generated HTML template.
	  */
	 public static void  saveDefine(HttpServletRequest request) {
		 try {
		    String id = request.getParameter("id");
		    WordDefine wd= WordDefine.findById(id);
			
		   CodeConverter cc = new CodeConverter();
		   String tempTableName=null;
		   // A name is generated only on the first save; later saves keep the stored table name so
		   // existing data stays attached.
		   if (TextUtils.isBlank(wd.tableName)){
		    tempTableName = "wordu_"+  cc.convert(wd.wordName).toLowerCase();
		    // Names longer than 15 characters are cut to their first 14, e.g. "wordu_" plus 12
		    // converted characters (18 in all) becomes 14 characters.
		    if (tempTableName.length()>15){
		    	tempTableName = tempTableName.substring(0,14);
		    }
		    tempTableName = TableDefine.uniqueTableName(tempTableName);
		   
		    wd.tableName = tempTableName;
		   }
		   

		   boolean  hasSh  = false, hasHz = false;
		
		  ArrayList uwordDefineColumns =  new  ArrayList();
		  
		   // Every column is first set to selected = 1. Only columns whose flag later differs from
		   // 1 are written to xt_tables_define and given inputs in the template.
		   uwordDefineColumns  =UwordDefineColumn.loadColumns(wd.wordId);
		   //有些类型是默认的选择的
		   for (int ii = 0; ii< uwordDefineColumns.size();ii++ ){
			   ((UwordDefineColumn)uwordDefineColumns.get(ii)).selected=1;
		   }
		   
		   String sbWordIterator =   wd.wordTemplate;
	 
		   String szCtrl_Name=null;
		   // The bracket scan below needs template text; a blank template ends the save with this
		   // message before any SQL runs.
		   if (TextUtils.isBlank(sbWordIterator)){
			     
			   throw new Exception(" WORD模板不允许为空,请修改业务定义！");
		   }
		  int  startpos1,startpos2,i_line,i_col;
		  Object obj_itr;
		  startpos1=0;
	      i_line= i_col=0;
		  while(true){
			  
			  	// Each pass takes the first "[" and the first "]" and passes the text between them
			  	// to clearSelectionByName. It then drops everything up to that "]", so the loop
			  	// ends once no bracket pair remains.
			  	startpos1=  sbWordIterator.indexOf("[");
			  	startpos2=  sbWordIterator.indexOf("]");
		        if (startpos1>=0 && startpos2 >=0){
		        	
		        	 szCtrl_Name = sbWordIterator.substring(startpos1+1, startpos2);
	    
		        	  szCtrl_Name = TextUtils.stripHtmlTags(szCtrl_Name);  //将浏览器加上的HTML符号去除

				       if (!TextUtils.isBlank(szCtrl_Name)){
				    			
				    		   UwordDefineColumn.clearSelectionByName(szCtrl_Name,uwordDefineColumns);
				    			
				       	}
		        	 
		        	 //搜索下一个
		        	 sbWordIterator = sbWordIterator.substring(startpos2+1);
		        }else{
		        	 break;
		        }
		        
		  }

		  // Runs after the template scan so it sees the selection flags the scan produced.
		  UwordDefineColumn.markColumnsInUse(uwordDefineColumns,wd.tableName);

	        // Request parameters are keyed by column id, e.g. colume_type_17 for the column with
	        // id 17. A missing type defaults to "1" and a missing item type to "". The three check
	        // flags become "1" for any non-blank value and "0" otherwise.
	        for (int i=0;i<uwordDefineColumns.size();i++){
		        	 ((UwordDefineColumn) uwordDefineColumns.get(i)).columeType=request.getParameter("colume_type_"+((UwordDefineColumn) uwordDefineColumns.get(i)).id);
		        	if (TextUtils.isBlank(((UwordDefineColumn) uwordDefineColumns.get(i)).columeType)){
		        		((UwordDefineColumn) uwordDefineColumns.get(i)).columeType="1";
		        	}
		        	
		        	((UwordDefineColumn) uwordDefineColumns.get(i)).decimalNum=request.getParameter("decimal_num_"+((UwordDefineColumn) uwordDefineColumns.get(i)).id);
		        	((UwordDefineColumn) uwordDefineColumns.get(i)).decimalNum = String.valueOf(TextUtils.parseIntSafe(((UwordDefineColumn) uwordDefineColumns.get(i)).decimalNum));
		        	((UwordDefineColumn) uwordDefineColumns.get(i)).itemType =request.getParameter("item_type_"+((UwordDefineColumn) uwordDefineColumns.get(i)).id); 
		        	if (TextUtils.isBlank(((UwordDefineColumn) uwordDefineColumns.get(i)).itemType)){
		        		((UwordDefineColumn) uwordDefineColumns.get(i)). itemType="";
		        	}
		        
		        	((UwordDefineColumn) uwordDefineColumns.get(i)).isRequired=    request.getParameter("is_required_"+((UwordDefineColumn) uwordDefineColumns.get(i)).id) ;
		        	if (TextUtils.isBlank(((UwordDefineColumn) uwordDefineColumns.get(i)).isRequired)){
		        		((UwordDefineColumn) uwordDefineColumns.get(i)).isRequired = "0";
		        	}else {
		        		((UwordDefineColumn) uwordDefineColumns.get(i))   .isRequired = "1";
		        		
		        	}
		        	
		        	((UwordDefineColumn) uwordDefineColumns.get(i)).isUnique =    request.getParameter("is_unique_"+((UwordDefineColumn) uwordDefineColumns.get(i)).id) ;
		        	if (TextUtils.isBlank(((UwordDefineColumn) uwordDefineColumns.get(i)).isUnique)){
		        		((UwordDefineColumn) uwordDefineColumns.get(i)).isUnique = "0";
		        	}else {
		        		((UwordDefineColumn) uwordDefineColumns.get(i)).isUnique = "1";
		        		
		        	}
		        
		        	((UwordDefineColumn) uwordDefineColumns.get(i)).isRequiredSum=    request.getParameter("is_required_sum_"+((UwordDefineColumn) uwordDefineColumns.get(i)).id) ;
		        	if (TextUtils.isBlank(((UwordDefineColumn) uwordDefineColumns.get(i)).isRequiredSum)){
		        		((UwordDefineColumn) uwordDefineColumns.get(i)).isRequiredSum = "0";
		        	}else {
		        		((UwordDefineColumn) uwordDefineColumns.get(i)).isRequiredSum = "1";
		        		
		        	}
		        	
		        	((UwordDefineColumn) uwordDefineColumns.get(i)).optionValue= request.getParameter("option_value_"+((UwordDefineColumn) uwordDefineColumns.get(i)).id);
		        	
		        	((UwordDefineColumn) uwordDefineColumns.get(i)).xtDefaultDefine= request.getParameter("xtdefaultdefine_"+((UwordDefineColumn) uwordDefineColumns.get(i)).id);
		        	((UwordDefineColumn) uwordDefineColumns.get(i)).finalDefine= request.getParameter("finaldefine_"+((UwordDefineColumn) uwordDefineColumns.get(i)).id);
		        
		        	((UwordDefineColumn) uwordDefineColumns.get(i)).numericFlag= TextUtils.parseIntSafe(request.getParameter("col_line_"+((UwordDefineColumn) uwordDefineColumns.get(i)).id));
		        	
		  }
	       
		        // A column with an item type takes that type as its column name, so system columns
		        // such as shr or hzrq get fixed names.
		        for (int i=0;i<uwordDefineColumns.size();i++){
		        	 if (!TextUtils.isBlank(((UwordDefineColumn) uwordDefineColumns.get(i)).itemType)){
		        		 
		        		 ((UwordDefineColumn) uwordDefineColumns.get(i)).columeName = ((UwordDefineColumn) uwordDefineColumns.get(i)).itemType;
		        		 if (((UwordDefineColumn) uwordDefineColumns.get(i)).itemType.equalsIgnoreCase("shr") || ((UwordDefineColumn) uwordDefineColumns.get(i)).itemType.equalsIgnoreCase("shrq")) {
		        			 hasSh=true;
		                 }
		        		 
		        		 if (((UwordDefineColumn) uwordDefineColumns.get(i)).itemType.equalsIgnoreCase("hzr") || ((UwordDefineColumn) uwordDefineColumns.get(i)).itemType.equalsIgnoreCase("hzrq")) {
		        			 hasHz=true;
		                 }
		        		 
		        		 if (((UwordDefineColumn) uwordDefineColumns.get(i)).itemType.equalsIgnoreCase("lrbm") || ((UwordDefineColumn) uwordDefineColumns.get(i)).itemType.equalsIgnoreCase("lrr")) {
		        			 
		                 }else if (((UwordDefineColumn) uwordDefineColumns.get(i)).itemType.equalsIgnoreCase("lrrq")) {
		                 }
		        		
		        	 }
		        }
		        	 
		        	 // Approval columns (hzr, hzrq) are only accepted together with audit columns
		        	 // (shr, shrq).
		        	 if (hasHz && !hasSh){
		        		 throw new Exception("有核准时,必须现有审核信息!");
		        	 }
		        	 
		        	 if (hasHz ){
		        		 wd.approveFlag="1";
		        	 }else{
		        		 wd.approveFlag="0";
		        	 }
		        	 if (hasSh ){
		        		 wd.auditFlag="1";
		        	 }else {
		        		 wd.auditFlag="0";
		        	 }
		        	 
		        	 //检查类型项是否重复了
		        	 FormCache  fc = new FormCache();
		        	 // Each non-blank item type may appear once; the error reports the 1-based row
		        	 // of the second occurrence.
		        	 for (int i=0;i<uwordDefineColumns.size();i++){
			        	  String szitem_type = ((UwordDefineColumn) uwordDefineColumns.get(i)).itemType;
			        	  if (!TextUtils.isBlank(szitem_type)){
				        		 if (TextUtils.isBlank((String)fc.get(szitem_type))){
				        			 fc.put(szitem_type, szitem_type);
				        		 }else{
				        			 throw new Exception("第"+ String.valueOf(i+1) +"行的项目类型重复了");
				        		 }
			        	  }
		        	 }
		        	 
		        	 //检查显示名称是否重名了
		        	 fc = new FormCache();
		        	 // Duplicate column names get the first free numeric suffix starting at 0. For
		        	 // names amt, amt, amt the second becomes amt0, because amt is taken. The
		        	 // third becomes amt1, because amt and amt0 are both in the cache.
		        	 for (int i=0;i<uwordDefineColumns.size();i++){
			        	  String szitem_mc = ((UwordDefineColumn) uwordDefineColumns.get(i)).columeName;
			        	  if (TextUtils.isBlank((String)fc.get(szitem_mc))){
			        	  }else{
			        		  int  j =0;
			        		  while (true){
			        			
			        			  if (TextUtils.isBlank((String)fc.get(szitem_mc+ String.valueOf(j)))){
			        				  break;
			        			  }else{
			        				  j++;
			        			  }
			        			  
			        		  }
			        		  
			        		  String newName = szitem_mc+"" + String.valueOf(j);
			        		  ((UwordDefineColumn) uwordDefineColumns.get(i)).columeName = newName;
			        		  
			        	  }
			        	  
			        	  fc.put(((UwordDefineColumn) uwordDefineColumns.get(i)).columeName, ((UwordDefineColumn) uwordDefineColumns.get(i)).columeName);
			        	  
		        	 }
		        	 
		        	   // Separator appended after every statement so the batches can be joined and
		        	   // run as one script.
		        	   String sqlhead=" \r\n ";
		        	    String sqlmainpage="";
		        	  
		        	    String sqlmainpage1="";
		        	    // Next candidate id for a new option group. It is shared across all
		        	    // columns, so each group probes upward from where the previous one
		        	    // stopped, up to 4999.
		        	    int bjhzm = 3000;
		        	  
		        	    FormCache xx   = new FormCache();

		        					// 插入option_code

		        		        for (int j=0;j<uwordDefineColumns.size();j++){
		        		        	String result, opitonSourceID;
		    				        // Only plain columns (no item type) that carry option text get
		    				        // a generated option list.
		    				        if (  !TextUtils.isBlank(((UwordDefineColumn) uwordDefineColumns.get(j)).optionValue)   && TextUtils.isBlank(((UwordDefineColumn) uwordDefineColumns.get(j)).itemType)){
		    				        	
		    				        	//在已有的选项内容中查找是否存在
		    				        	result = (String)xx.get(((UwordDefineColumn) uwordDefineColumns.get(j)).optionValue);
		    				        	if (TextUtils.isBlank(result)){
		    				        		
		    				   			 result="";
		    				   			 // Probes xt_option_code for the first unused id. Because
		    				   			 // break skips the for-increment, bjhzm is advanced by
		    				   			 // hand so the next column does not reuse the same id.
		    				   			 for (; bjhzm < 5000; bjhzm++){
		    								  String[] codeIds = QueryUtil.query("select id from xt_option_code where id = '"+String.valueOf(bjhzm)+"'");  
		    								  if (codeIds==null ||codeIds.length==0){
		    									   result =  String.valueOf(bjhzm);
		    									   bjhzm++; 
		    									  break;
		    								  }
		    				   		     }
		    				              
		    				        // When no id below 5000 is free, this column's option text is
		    				        // cleared and the loop stops, so later columns get no option
		    				        // list either.
		    				        if (!(result!=null && result.length()>0)){
		    				        	     //没有可以用的编号了
		    				        	    ((UwordDefineColumn) uwordDefineColumns.get(j)).optionValue = "";
		    					        		break;
		    					   }

		    					 String optionName=  TableColumnHtml.makeGroupName( wd.wordName + "-" +((UwordDefineColumn) uwordDefineColumns.get(j)).displayName  );
		    					 
		    					opitonSourceID = TextUtils.nextSequenceId();
		    					((UwordDefineColumn) uwordDefineColumns.get(j)).itemOptionSourceId=opitonSourceID;

		    					// Deletes go into sqlmainpage1 and inserts into sqlmainpage. The
		    					// two are joined deletes-first at execution, so a re-save replaces
		    					// earlier rows with the same ids.
		    					sqlmainpage1 = sqlmainpage1+ "  delete xt_option_group where id = '"+result+"' "+sqlhead;
		    					sqlmainpage = sqlmainpage+ "  insert xt_option_group (id,group_name,template,sdzd)  values ('"+result+"','"+TextUtils.escapeSingleQuote(optionName)+"','4','1') "+sqlhead;

		    					sqlmainpage1 = sqlmainpage1+  " delete xt_option_source where id = '"+opitonSourceID+"' "+sqlhead;

		    					// The source filter selects enabled child codes whose group_name
		    					// equals optionName. The same name is written into group, source
		    					// and codes, and deleteDefine later looks groups up by this
		    					// option_name.
		    					sqlmainpage = sqlmainpage +" insert xt_option_source(id,option_name,table_name,value_col_name,titile_col_name,order_col_name,filter,option_type,xtbz,template,sdzd,ifautoupload,autokeyword,if_must_end_node)values ('"+ opitonSourceID+"','"+TextUtils.escapeSingleQuote(optionName)+"','xt_option_code','code_value','code_title','code_order'," +
		    					"'enabled = ''1'' and group_name=''"+TextUtils.escapeSingleQuote(optionName)+"'' and ischild =''1'''," +
		    					"'1','0','4','1','0','"+TextUtils.escapeSingleQuote(optionName)+"','0') "+sqlhead;
		    					
		    					// The LIKE pattern removes the parent code row and every child
		    					// whose id starts with the group id.
		    					sqlmainpage1 = sqlmainpage1 + " delete xt_option_code where id like '"+result+"%' "    +sqlhead;
		    								
		    					sqlmainpage = sqlmainpage +" insert xt_option_code (id,group_name,ischild)values('"+result+"','"+TextUtils.escapeSingleQuote(optionName)+"','0') "+sqlhead;

		    					 String[] stringArray = TextUtils.splitTrimmed(((UwordDefineColumn) uwordDefineColumns.get(j)).optionValue,",");
		    					 // A single item after splitting on commas is treated as the wrong
		    					 // separator and aborts the save.
		    					 if (stringArray.length ==1){  //只找到一个就拉倒了
		    						 throw new Exception ("第"+String.valueOf(j+1)+"行的选项内容只有一个，你可能用的分隔符号不正确，请用(用西文的‘,’分隔)!"); 
		    					 }
		    					 
		    					 for (int i=0;i<stringArray.length;i++){
		    						 String sortNo = String.valueOf(i+1);
		    						 // The prefix length is 4 minus the digit count, e.g. 3 for
		    						 // item 1 and 2 for item 12, so the child id is the group id
		    						 // followed by a four-character order value.
		    						 sortNo = TextUtils.zeroString('0', 4 - sortNo.length())+ sortNo; 
		    						 sqlmainpage = sqlmainpage+ " insert xt_option_code (id,group_name,code_value,code_title,code_order,ischild) values ('"+result+sortNo+"','"+TextUtils.escapeSingleQuote(optionName)+"','"+sortNo+"','"+
		    						 TextUtils.escapeSingleQuote(stringArray[i])+"','"+sortNo+"','1') "+sqlhead;
		    					 }

		    				        	}else{
		    				        		//必须现有的选项组名相同，一起用
		    				        		((UwordDefineColumn) uwordDefineColumns.get(j)).itemOptionSourceId = ((UwordDefineColumn) uwordDefineColumns.get(TextUtils.parseIntSafe(result))).itemOptionSourceId;
		    				        		
		    				        	}
		    				       }

		        		        }
		            
		        	    sqlmainpage = sqlmainpage + "update xt_uword_define set table_name = '"+wd.tableName+"' where id = '"+wd.wordId+"'"+sqlhead;

		            	  //插入xt_tables start
		            	   String ftablename = ((UwordDefineColumn) uwordDefineColumns.get(0)).columeName;
		            	   // The name column for xt_tables is the first required column, or the
		            	   // first column when none is required. The list must not be empty,
		            	   // because get(0) is evaluated first.
		            	   for (int i=0;i<uwordDefineColumns.size();i++){
		            		   if (((UwordDefineColumn) uwordDefineColumns.get(i)).isRequired.equalsIgnoreCase("1")){
		            			   ftablename= ((UwordDefineColumn) uwordDefineColumns.get(i)).columeName;
		            			   break;
		            		   }
		            	   }
		            	   
		            	   	sqlmainpage = sqlmainpage+" delete xt_tables where table_name = '"+wd.tableName+"' "+sqlhead;

		            	   // The table's own name doubles as its id, auditFlag goes into shbz and
		            	   // approveFlag into hzbz.
		            	   sqlmainpage  = sqlmainpage+ " insert into xt_tables (id,table_name ,display_name ,enabled_control,shbz ,jzbz ,jlbz ,zdbz ,autokeyword,jiezbz ,qykz ,name_col ,date_col ,log_cols ,ywybz,ywbm_col_title ,ywy_col_title,czbz ,cpfzhs ,hzbz ,gbbz ,hongzibz ,zycols ,type ,description)values('"+wd.tableName+"','"+wd.tableName+"','"+
		            	   TextUtils.escapeSingleQuote(wd.wordName) +"','0','"+wd.auditFlag+"','0',"+"'1','0','1','0','','"+ftablename+"','lrrq','','0','','','0','','"+wd.approveFlag+"','0','0','','246','') "+sqlhead;

		            	   //插入xt_tables end
		            	   
		                  	sqlmainpage = sqlmainpage   +" delete xt_tables_define where table_name = '"+wd.tableName+"' "+sqlhead;
		                	  
		                	for (int x = 0;x<uwordDefineColumns.size();x++){
		        			    // Only plain columns whose selection flag is not 1 become rows in
		        			    // xt_tables_define, and x becomes their row_index.
		        			    if (TextUtils.isBlank(((UwordDefineColumn) uwordDefineColumns.get(x)).itemType) && ((UwordDefineColumn) uwordDefineColumns.get(x)).selected!=1){
		        			    	
		        			    	  // Position code 020 is the default, 030 marks an
		        			    	  // option-backed column, and 130 marks column type "3", which
		        			    	  // overrides 030.
		        			    	  String szposition = "020";
		                                  if (!TextUtils.isBlank(((UwordDefineColumn) uwordDefineColumns.get(x)).itemOptionSourceId)){
		                                	  szposition = "030";
		                                  }
		            			   
		                                  if (((UwordDefineColumn) uwordDefineColumns.get(x)).columeType.equalsIgnoreCase("3")){
		            			   
		                                	  szposition="130";
		                                  }
		            	    
		                                  String flag="0";
		                                  if (!TextUtils.isBlank(((UwordDefineColumn) uwordDefineColumns.get(x)).itemOptionSourceId)){
		                                	  flag="1";
		                                  }
		            	    
		                      // Row ids are the table name followed by the column name, e.g. table
		                      // wordu_abc and column je give wordu_abcje.
		                      sqlmainpage = sqlmainpage+ "insert into xt_tables_define (id,table_name,row_index ,colume_name ,display_name,colume_type ,default_value ,is_required ,is_unique ,is_index,is_primary,is_readonly ,item_no_source_id ,item_option_source_id ,is_qx_bm,is_qx_ry,is_add,is_update ,is_detail ,is_print ,is_list ,is_list_keyword_item,is_list_filter,is_list_order ,list_order_type ,enabled ,xtdefaultdefine ,finaldefine ,multicolumn_unique,bdxmlx,datedemo,autokeyword\t,is_required_sum ,upload_main_col_name\t,upload_main_col_title\t,upload_main_col_type\t,decimal_num\t,item_option_source_name\t,is_pyzj,col_line,is_hidden)values('"+wd.tableName+
		              ((UwordDefineColumn) uwordDefineColumns.get(x)).columeName+"','"+wd.tableName+"','"+String.valueOf(x)+"','"+((UwordDefineColumn) uwordDefineColumns.get(x)).columeName+"','"+TextUtils.escapeSingleQuote(((UwordDefineColumn) uwordDefineColumns.get(x)).displayName)+"','"+TextUtils.escapeSingleQuote((   (UwordDefineColumn) uwordDefineColumns.get(x)).columeType)+"','','"+(   (UwordDefineColumn) uwordDefineColumns.get(x)).isRequired+"','"+(   (UwordDefineColumn) uwordDefineColumns.get(x)).isUnique+"','0','0','0','0','"+(   (UwordDefineColumn) uwordDefineColumns.get(x)).itemOptionSourceId+"','0','0','1','1','1','1','1','1','"+flag+"','0','','1','','','',"+
		            "'"+szposition+"','','',"+"'"+((UwordDefineColumn) uwordDefineColumns.get(x)).isRequiredSum +  "','','',"+"'','"+((UwordDefineColumn) uwordDefineColumns.get(x)).decimalNum +
		            "','','0','"+(   (UwordDefineColumn) uwordDefineColumns.get(x)).numericFlag +"','"+(((UwordDefineColumn) uwordDefineColumns.get(x)).selected) +"')"+sqlhead;
		        			    }
		        			   
		                	}

		        // Runs all deletes before all inserts in a single call.
		        UpdateUtil.executeUpdate(sqlmainpage1 +  sqlmainpage);
		    
		    	// 判断是否已经是系统表
		  	 String sqlcheck = "select * from view_yw_table_type where table_name='"+wd.tableName+"'";
		  	 String[] zdvalues  = QueryUtil.query(sqlcheck);
		  	 // An empty result means the table is not yet registered as a business table, so menus
		  	 // and bills are created. Otherwise the existing table is passed to TableCleaner.
		  	 if (zdvalues==null||zdvalues.length<=0) {
		 
		         sqlmainpage = "exec adjust_menu_tree_of_one_branch  '246100'";
		         UpdateUtil.executeUpdate(sqlmainpage);

		    	// 调整完毕

		      	   sqlcheck = "select case when  convert (int, max(id))+1 >246999 then 0 else  convert (int, max(id))+1 end  from xt_menu_tree where id like '246%' and len(id) = 6";
		    	
		     	  zdvalues  = QueryUtil.query(sqlcheck);
		    	   String MaxBillId =  zdvalues[0];
		    	   
		    	   if (MaxBillId.equalsIgnoreCase("0")){
		    		   throw new Exception ("你超过了可以定义的最多自定义业务数量，请删除一部分无用的自定义业务，再添加!"); 
		    	   }
		    	   // Tells buildBillSql whether any column uses an option list.
		    	   boolean bHasSource = false;
		    	   for (int s = 0;s<uwordDefineColumns.size();s++){
		    		   if (!TextUtils.isBlank(   ((UwordDefineColumn) uwordDefineColumns.get(s)).itemOptionSourceId)){
		    			   bHasSource = true;
		    			   break;
		    		   } 
		    	   }
		      
		       BillPrinter  bp = new BillPrinter();
		       bp.buildBillSql( wd.tableName,   MaxBillId, true,bHasSource,false);
		       
		      		  }else {
		      			  
		      			 TableCleaner.cleanupTable( wd.tableName,  true) ;
		      		 }

		  // Column rows are stored only after the table-level SQL has run without throwing.
		  UwordDefineColumn.saveColumns(uwordDefineColumns);

    	   String billIDStr ="'"+ wd.tableName+"_addBill'"+","+"'"+wd.tableName+"_detailBill'"+","+"'"+wd.tableName+"_printBill'"+","+"'"+wd.tableName+"_updateBill'";

    	   // Sorting uses UwordDefineColumn's own ordering and decides which column is tried first
    	   // for each bracket in buildBillTemplate.
    	   Collections.sort(uwordDefineColumns);

	       String sbTemplate = buildBillTemplate(uwordDefineColumns,wd.wordTemplate);
		    sqlmainpage="";
	            // The same generated template is written to the add, detail, print and update
	            // bills of this table.
	            sqlmainpage    = sqlmainpage +   "update xt_bills set bill_template = '"+TextUtils.escapeSingleQuote(sbTemplate)+"' where id in ("+billIDStr+")"+sqlhead;

	                // Delete followed by insert-select makes xt_bills_after_adjust hold a fresh
	                // copy of the four templates just written.
	                sqlmainpage = sqlmainpage +" delete xt_bills_after_adjust where id  in ('"+wd.tableName+"_addBill','"+wd.tableName+"_detailBill','"+wd.tableName+ "_printBill','"+wd.tableName+"_updateBill') "+sqlhead;
	 
	                sqlmainpage = sqlmainpage+" insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills  where id in ('"+wd.tableName+"_addBill','"+wd.tableName+"_detailBill','"+wd.tableName+ "_printBill','"+wd.tableName+"_updateBill') "+sqlhead;
	            	  //设置权限xt_table_module
		        	  UwordDefineColumn.buildModulePermissionSql(wd.tableName, wd.wordId);

	     	    		  UpdateUtil.executeUpdate(sqlmainpage ); 
		 } catch (Throwable thrown) {
			 // Rethrows any failure, including the checked exceptions used for validation
			 // messages, without declaring them. Batches already passed to executeUpdate before
			 // the failure have already been sent.
			 throw sneakyThrow(thrown);
		 }
		 }
	 
	 /**
	  * Replaces each bracketed segment of the template with its inner text, in which the first
	  * unselected column whose display name occurs gets that name swapped for a text input named
	  * control_id_ plus its column name. For example, with display name Amount and column je,
	  * "[Amount]" becomes an input named control_id_je with value Amount. The result is wrapped in
	  * a bordered table.
	  */
	 private static String buildBillTemplate(ArrayList uwordDefineColumns,String sbWordIterator){
		 //向word模板中插入输入框
		 
		  int  i,startpos1,startpos2;
		  
		  i=0;
		  startpos1=0;
		  int i_line,i_col;
	      Object obj_itr;
	      i_line= i_col=0;
	      String sbTemplate="";
		  while(true){
			  
			  	// Each "]" must follow its "[", since substring(startpos1 + 1, startpos2) is used.
			  	startpos1=  sbWordIterator.indexOf("[");
			  	startpos2=  sbWordIterator.indexOf("]");
		        if (startpos1>=0 && startpos2 >=0){
		        	
		        	     String s_left ="",s_right="";
		        	 s_left = 	sbWordIterator.substring(0, startpos1 );
		        	 s_right = 	sbWordIterator.substring(startpos2+1 );
		        	 String szCtrl_Name = sbWordIterator.substring(startpos1+1, startpos2);

	    			 for (int iii=0;iii<uwordDefineColumns.size();iii++){
	    				 // At most one column is inserted per bracket segment because of the break
	    				 // below, and only its first occurrence in the segment is replaced.
	    				 if (((UwordDefineColumn) uwordDefineColumns.get(iii)).selected!=1  ){
		    				  int nn = szCtrl_Name.indexOf(((UwordDefineColumn) uwordDefineColumns.get(iii)).displayName);
		    				  if (nn>=0){
		    					  //找到了
		    					  String szInput="<input type=\"text\" name=\""+"control_id_"+((UwordDefineColumn) uwordDefineColumns.get(iii)).columeName+"\"  " +
			  					"value=\""+((UwordDefineColumn) uwordDefineColumns.get(iii)).displayName+"\">";
		    					  
		    					  szCtrl_Name = szCtrl_Name.substring(0, nn)+ szInput + szCtrl_Name.substring(nn+((UwordDefineColumn) uwordDefineColumns.get(iii)).displayName.length(), szCtrl_Name.length());
		    					
		    					 break;
		    				  }
	    			  			
	    			 }
	    			 
	       	}

		        	 // The brackets themselves are dropped here, so each pass removes one pair and
		        	 // the loop ends when none remain.
		        	 sbWordIterator = s_left+szCtrl_Name+s_right;
		           
		        }else{
		        	 break;
		        }
		        
		  }
  
	      sbTemplate="<table id=\"bill_main_table\" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff>" +sbWordIterator+" </table> ";
		  
		  return sbTemplate;
	 }   

	    /**
	     * Removes one definition's generated artifacts: column rows, the stored table name, option
	     * lists, module entries, the special script and, for a registered business table, its
	     * data.
	     */
	    public  static void deleteDefine(HttpServletRequest request){
		    String sqlhead = " \r\n ";
		    String szOidReal =request.getParameter("id");
		    // The raw id feeds loadColumns and buildModulScripts, while the quote-doubled copy is
		    // used inside SQL literals.
		    String szOidSql = String.valueOf(szOidReal).replace("'", "''");
		    
		    String szTableName="";
		   
		    ArrayList uwordDefineColumns  =UwordDefineColumn.loadColumns(szOidReal);
			
		    String sqlbzss="";
			sqlbzss = sqlbzss+"delete xt_uword_define_colume where fid = '"+szOidSql+"'" +sqlhead; 

		    sqlbzss = sqlbzss+"update xt_uword_define set table_name = '' where id = '"+szOidSql+"'" +sqlhead;

		    // This query runs before the batch below executes, so it still reads the stored table
		    // name. It requires the definition row to exist, because index 0 is read directly.
		    szTableName  =   QueryUtil.query("select table_name from xt_uword_define where id = '"+szOidSql+"'")[0];
     
		for (int j=0;j<uwordDefineColumns.size();j++){
			  if (!TextUtils.isBlank(((UwordDefineColumn) uwordDefineColumns.get(j)).itemOptionSourceId) ){
		        	
		                			     String servicename="";
					 
						           servicename = "";
						          // The group name is recovered from the source's option_name,
						          // which saveDefine set to the same text as the group and code
						          // group_name.
						          String[] dzvalues= QueryUtil.query("select top 1 option_name from xt_option_source  where id = '"+((UwordDefineColumn) uwordDefineColumns.get(j)).itemOptionSourceId+"'" );
						          if (dzvalues!=null && dzvalues.length>0){
								        servicename = dzvalues[0];
								  }
					    	 
								      String itr_sql = "";
										 
			             		             	itr_sql =  "  delete xt_option_group where group_name = '"+servicename+"' "+sqlhead;
			             		             	 itr_sql =itr_sql+  " delete xt_option_source where id = '"+((UwordDefineColumn) uwordDefineColumns.get(j)).itemOptionSourceId+"' "+sqlhead;

												//删除option_code
			             		             		itr_sql =itr_sql+  " delete xt_option_code where group_name = '"+servicename+"' "+sqlhead;
						             
			             	    sqlbzss = sqlbzss+itr_sql;
		    	 
			  }
		}

		//删除对应的模块
		String modelSql[] = ExcelColumnDefine.buildModulScripts(szTableName,   szOidReal) ;
				// Only the first script returned for the module is added to the batch.
				sqlbzss = sqlbzss+modelSql[0];

			UpdateUtil.executeUpdate(sqlbzss);

			        	    //删除特殊挂接
			        	    String sqlsssssg = "[" +szTableName+"]特殊挂接";
			                    // The special script is found by a name built from the bracketed
			                    // table name.
			                    SpecialDbScripts.deleteScriptByName(sqlsssssg);

		        	   String sqlcheck = "select * from view_yw_table_type where table_name='"+szTableName+"'";
		        	   String[] zdvalues  = QueryUtil.query(sqlcheck);
		        	   // Table data is deleted only when the table is listed in
		        	   // view_yw_table_type.
		        	   if (zdvalues!=null && zdvalues.length>0) {

		        	  TableDataCleaner.deleteTableData( szTableName,  true, true, true,  false);
		        	 
		           }

	    }  

	    // 不声明受检异常而原样抛出
	    @SuppressWarnings("unchecked")
	    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	        // The cast to T is unchecked and erased at runtime, so the original throwable is
	        // rethrown unchanged and the method never returns normally.
	        throw (T) thrown;
	    }
}
