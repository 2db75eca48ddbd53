package com.lf.lfbase.bill;

import com.lf.lfbase.common.FilterItem2;
import com.lf.lfbase.common.ListFilterScheme;
import com.lf.lfbase.common.ListItem;
import com.lf.lfbase.common.ListPageBuilder;
import com.lf.lfbase.common.QueryItem;
import com.lf.lfbase.common.SysNameRegistry;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableDefine2;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;

public final class BillPrinter {
	    private String deleteSql = "";
	    private String jspDir = "/emadmin/jsp/common/";
	    public TableDefine bill;
	    public TableDefine altLabels;
	    
	    private String areaId = "";
	  
	    private String mainTable = "";
	    private String idKey = "id";
	    private String billAreaItemSql(String mainAreaId) {
	        String sqls = "";
	        String billAreaItemId = null;
	        String area_name = null;
	        String billAreaItemTitle = null;
	        deleteSql += "   delete  from xt_bill_area_item where area_id like '" + mainAreaId + "%'" + "\r\n";

	        for (int i = 0; i < bill.columns.size(); i++) {
	        	TableDefine2 item = (TableDefine2) bill.columns.get(i);
	            String item_no_source_id = "";
	            String billAreaItemType;
	            String billAreaItemRowIndex;

	             area_name = item.columnName;
	            billAreaItemId = mainAreaId + "_" + item.columnName;
	            if (item.primary.equalsIgnoreCase("1")) {
	                billAreaItemRowIndex = "0";
	            } else {
	                int t = i + 10;
	                billAreaItemRowIndex = Integer.toString(t);
	            }

	            if (item.columnType.equalsIgnoreCase("2")) { // 下拉列表
	                billAreaItemType = "03";
	            } else if (item.columnType.equalsIgnoreCase("6")) {//关键字弹出列表
	                billAreaItemType = "02";
	            } else if (item.multicolumnUnique.equalsIgnoreCase("131")) {// 日期类型
	                billAreaItemType = "04";
	            } else if (item.multicolumnUnique.equalsIgnoreCase("132")) {// 附件类型
	                billAreaItemType = "11";
	            } else if (item.columnType.equalsIgnoreCase("3")) { //资料树和其他弹出列表
	                billAreaItemType = "04";
	            } else {
	                billAreaItemType = "01";
	            }

	            String default_value = item.defaultValue;
	            if (TextUtils.isBlank(default_value)){
	               default_value = "";
	            }
	            billAreaItemTitle = item.displayName;
	            sqls += "  insert into xt_bill_area_item (id ,row_index,table_col_name , area_id ,"
	                    + " item_name , item_title , item_type ,"
	                    + "is_hidden , is_readonly , "
	                    + "is_required , item_date_format , item_no_source_id ,"
	                    + "item_option_source_id, default_value,is_unique,"
	                    + "other_property,is_required_sum ,decimal_num,"
	                    + "is_total_line,col_line,autocomplete_type,detail_value_template,"
	                    + "allow_shenhe_modify"
	                    + ")" + "values('" + billAreaItemId + "','" 
	                    + billAreaItemRowIndex + "','" + item.columnName + "','"
	                    + mainAreaId + "','"
	                    + area_name + "','" + billAreaItemTitle + "','"
	                    + item.multicolumnUnique + "','" + item.hidden
	                    + "','" + item.readOnly + "','"
	                    + item.required + "','" + billAreaItemType + "','"
	                    + item.itemNoSourceId + "','" + item.itemOptionSourceId
	                    + "','" + default_value + "','" + item.unique + "','"
	                    + item_no_source_id + "','" + item.autoKeyword + "','"
	                    + item.uploadMainColType + "','" + item.pyzj + "','"
	                    + item.totalLine + "','"
	                    + item.print + "','" + item.listValueTemplate 
	                    + "','"
	                    + (mainAreaId.endsWith("_update")?item.allowShenheModify:"0") + "'"
	                    + ")" + "\r\n";
	  
	        }
	        sqls += "\r\n\r\n\r\n";
	        return sqls;
	    }

	    private String listSql(String listId,String whereCondition,String zdybt) {
	        String sqls = "";
	        String id = listId;
	
	        String bt = "";
	        
	        deleteSql += "   delete  from xt_list where id =  '" + id + "'"
	                + "\r\n";
	        deleteSql += "   delete  from xt_list_user_select_item where list_id =  '"
	                + id + "'" + "\r\n";
	        
	        if (listId.indexOf("_for_count")>0){
	            bt = altLabels.displayName;  
	        } else {
	        	if (this.bill.displayName.indexOf("表")<0){
		            bt = this.bill.displayName + "列表";
	        	}else{
		            bt = this.bill.displayName;          		
	        	}
	        }
	        if (zdybt.equals("")==false){
	        	bt = zdybt;
	        }

	        sqls += "insert into xt_list(" + " id,list_title,table_names,"
               + "qx_bm_cols,qx_ry_cols,xtbz ,other_property,default_filter"
               +  ")" + "values ('" + id + "','" + bt + "','"
               + this.bill.tableName + "','" + this.collectListColumns()
               + "','" + this.collectEditColumns()
               +  "','0" + "' ,'" + ""
               + "','" + TextUtils.escapeSingleQuote(whereCondition) + "'" 
              + ")";

	        sqls += "\r\n";

	        return sqls;
	    }


	    private String keywordItemSql(String listId) {
	        String sqls = "";

	        deleteSql += "   delete from xt_list_keyword_item where list_id =  '"
	                + listId + "'" + "\r\n";

	        for (int i = 0; i < bill.columns.size(); i++) {
	        	TableDefine2 item = (TableDefine2) bill.columns.get(i);
	        
	        	if (item.subList.equalsIgnoreCase("1") || item.columnName.equalsIgnoreCase(this.bill.nameCol)){
	             sqls += "insert into xt_list_keyword_item ( id,list_id,"
	                    + "table_name,table_col_name )"
	                    + " values ( '" + listId
	                    + "_" + item.columnName + "','"
	                    + listId + "','" + this.bill.tableName + "','"
	                    + item.columnName + "' )" + "\r\n";
	        	}
	        }
	        sqls += "\r\n";
	        return sqls;
	    }

	   public static String buildListScript(String tableName,String listId) {
		   int index = 1;
		   ArrayList useItems = new ArrayList();
		   TableDefine TableDefine = com.lf.lfbase.common.TableMetaHelper.getTableInfo(tableName);
		   com.lf.lfbase.common.ListDefineCache.removeDefine(listId);
		   ListPageBuilder pageDef = com.lf.lfbase.common.ListDefineCache.getDefineCopy(listId);
		   if (pageDef.filterItems==null || pageDef.filterItems.length==0){
			   String sqlParam[] = buildFilterScripts(TableDefine,listId);
				com.lf.lfbase.db.UpdateUtil.executeUpdate(sqlParam[1]);
				com.lf.lfbase.common.ListDefineCache.clearCache();
				pageDef = com.lf.lfbase.common.ListDefineCache.getDefineCopy(listId);
		   } 

			if (TextUtils.isBlank(TableDefine.dateCol)==false){
				useItems.add(TableDefine.dateCol);
			}

			if (TextUtils.isBlank(TableDefine.nameCol)==false){
				useItems.add(TableDefine.nameCol);
			}
		    String sql = "    \tselect colume_name from xt_tables_define " +
		    				" where  is_hidden <>'1' and is_default_filter = '1' and table_name = '" +tableName+ "'" +
		    						" and colume_name <> (select name_col from xt_tables " +
		    								" where table_name = '" +tableName+ "')" +
		    						" and colume_name <>( select date_col from xt_tables" +
		    								" where table_name = '" +tableName+ "')";
		    String[] filterCols = com.lf.lfbase.db.QueryUtil.query(sql);
		    if (filterCols.length==0){
			    sql = " select top 5 colume_name from xt_tables_define " +
						" where  (  is_hidden <>'1' ) and table_name = '" +tableName+ "'" +
								" and colume_name <> (select name_col from xt_tables " +
										" where table_name = '" +tableName+ "')" +
								" and colume_name <>( select date_col from xt_tables" +
										" where table_name = '" +tableName+ "')";
			    filterCols = com.lf.lfbase.db.QueryUtil.query(sql);
		    };
		    if (filterCols!=null){
			    for (int i=0;i<filterCols.length;i++){
			    	useItems.add(filterCols[i]);
			    }
		    }
			if (TableDefine.auditFlag.equalsIgnoreCase("1")){
				useItems.add("shzt");
			}
		   com.lf.lfbase.common.FilterTemplate tmp = new com.lf.lfbase.common.FilterTemplate(listId+"_d",listId,"1");
		   
		   for (int i=0;i<useItems.size();i++){
			   for (int j=0;j<pageDef.filterItems.length;j++){
				   if (pageDef.filterItems[j].tableColName.equalsIgnoreCase((String)useItems.get(i))
					   	&& pageDef.filterItems[j].tableName.equalsIgnoreCase(tableName) ){
					   boolean dropDownPanel = true;
					   if (TextUtils.isBlank(pageDef.filterItems[j].isPrimaryKey)==false 
							   && pageDef.filterItems[j].isPrimaryKey.equalsIgnoreCase("countontimeopt")==false){
						   
					   } else {
						   if (TextUtils.isBlank(pageDef.filterItems[j].key)){
							   dropDownPanel = false;
						   }
					   }
					   FilterItem2 tmpItem = new FilterItem2(pageDef.filterItems[j].id,pageDef.filterItems[j].functionName,false,dropDownPanel);
					   tmp.items.add(tmpItem);

					   if (((String)useItems.get(i)).equalsIgnoreCase(TableDefine.dateCol)){
						   tmpItem = new FilterItem2(pageDef.filterItems[j].id,pageDef.filterItems[j].functionName,true,dropDownPanel);
						   tmp.items.add(tmpItem);
					   }
				   }
			   }
		   };

		    if (pageDef.qxRyCols.length>0){
		    	String[] qxRyCols = pageDef.qxRyCols;
		    	String whereSegment = "";
		    	for (int i=0;i<qxRyCols.length;i++){
		    		ListItem item = ListItem.findByTableCol(pageDef.columns,pageDef.tableNames[0],qxRyCols[i]);
		    		if (item!=null){
		    			if (TextUtils.isBlank(whereSegment)==false){
		    				whereSegment += " or ";
		    			}
		    			whereSegment += pageDef.tableNames[0] + "."+qxRyCols[i] + " like '%getuserid%'";
		    		}
		    	};
		    	whereSegment = "(" + whereSegment + ")";

	 			String leafNodeCaptionString = "";
	 			
	 			String v_any_dept_autofilter_id = pageDef.listId + "_xt_myself";// 本人
	 		
	 			leafNodeCaptionString = "本人";
		    	 
	 			String sqls1 = "";	
	    	sqls1 += " delete  xt_list_filter_item where id = '" + v_any_dept_autofilter_id + "' ";	
			sqls1 += " insert xt_list_filter_item(id,list_id,row_index,item_name,table_name, table_col_name,"
					+ "item_title,item_date_format, item_popup_item_name,"
					+ "item_popup_value_index, item_option_id,item_popup_id,default_filter"
					+ ")values('" + v_any_dept_autofilter_id + "','"+ pageDef.listId + "','10000"
					+ "','_xt_myself"  + "','" + "table_name"
					+ "','" + "table_col_name" + "','" + leafNodeCaptionString + "','1','','','','','"+ TextUtils.escapeSingleQuote(whereSegment) 
					+"')";
			com.lf.lfbase.db.UpdateUtil.executeUpdate(sqls1);

			FilterItem2 tmpItem = new FilterItem2(v_any_dept_autofilter_id, "7", false,false);
			tmp.items.add(tmpItem);
			
		    }
		    if (pageDef.qxBmCols.length>0){
		    	String[] tmp1 = pageDef.qxBmCols;
		    	String whereSegment = "";
		    	for (int i=0;i<tmp1.length;i++){
		    		ListItem item = ListItem.findByTableCol(pageDef.columns,pageDef.tableNames[0],tmp1[i]);
		    		if (item!=null){
		    			if (TextUtils.isBlank(whereSegment)==false){
		    				whereSegment += " or ";
		    			}
		    			if (pageDef.groupColFlags[i].equalsIgnoreCase("1")){
		    				whereSegment += pageDef.tableNames[0] + "."+tmp1[i] + " like '%,getuserbm,%'";
		    			} else {
		    				whereSegment += pageDef.tableNames[0] + "."+tmp1[i] + " = 'getuserbm'";
		    			}
		    		}
		    	};
		    	whereSegment = "(" + whereSegment + ")";

	 			String leafNodeCaptionString = "";
	 			
	 			String v_any_dept_autofilter_id = pageDef.listId + "_xt_bbm";// 本部门
	 		
	 			leafNodeCaptionString = "本部门";
		    	 
	 			String sqls1 = "";	
	    	sqls1 += " delete  xt_list_filter_item where id = '" + v_any_dept_autofilter_id + "'";	
			sqls1 += "insert xt_list_filter_item(id,list_id,row_index,item_name,table_name, table_col_name,"
					+ "item_title,item_date_format, item_popup_item_name,"
					+ "item_popup_value_index, item_option_id,item_popup_id,default_filter"
					+ ")values('" + v_any_dept_autofilter_id + "','"+ pageDef.listId + "','10000"
					+ "','_xt_bbm"  + "','" + "table_name"
					+ "','" + "table_col_name" + "','" + leafNodeCaptionString + "','1','','','','','"+ TextUtils.escapeSingleQuote(whereSegment) 
					+"')";
			com.lf.lfbase.db.UpdateUtil.executeUpdate(sqls1);

			FilterItem2 tmpItem = new FilterItem2(v_any_dept_autofilter_id, "7", false,false);
			tmp.items.add(tmpItem);
		    }
		    if (pageDef.qxBmCols.length>0){
		    	String[] tmp1 = pageDef.qxBmCols;
		    	String whereSegment = "";
		    	for (int i=0;i<tmp1.length;i++){
		    		ListItem item = ListItem.findByTableCol(pageDef.columns,pageDef.tableNames[0],tmp1[i]);
		    		if (item!=null){
		    			if (TextUtils.isBlank(whereSegment)==false){
		    				whereSegment += " or ";
		    			}
		    			if (pageDef.groupColFlags[i].equalsIgnoreCase("1")){
		    				whereSegment += pageDef.tableNames[0] + "."+tmp1[i] + " like '%,getuserbm%'";
		    			} else {
		    				whereSegment += pageDef.tableNames[0] + "."+tmp1[i] + " like 'getuserbm%'";
		    			}
		    		}
		    	};
		    	whereSegment = "(" + whereSegment + ")";

	 			String leafNodeCaptionString = "";
	 			
	 			String v_any_dept_autofilter_id = pageDef.listId + "_xt_bbmjxj";// 本部门及下级
	 		
	 			leafNodeCaptionString = "本部门及下级";
		    	 
	 			String sqls1 = "";	
	    	sqls1 += " delete  xt_list_filter_item where id = '" + v_any_dept_autofilter_id + "'";	
			sqls1 += "insert xt_list_filter_item(id,list_id,row_index,item_name,table_name, table_col_name,"
					+ "item_title,item_date_format, item_popup_item_name,"
					+ "item_popup_value_index, item_option_id,item_popup_id,default_filter"
					+ ")values('" + v_any_dept_autofilter_id + "','"+ pageDef.listId + "','10000"
					+ "','_xt_bbm"  + "','" + "table_name"
					+ "','" + "table_col_name" + "','" + leafNodeCaptionString + "','1','','','','','"+ TextUtils.escapeSingleQuote(whereSegment) 
					+"')";
			com.lf.lfbase.db.UpdateUtil.executeUpdate(sqls1);

			FilterItem2 tmpItem = new FilterItem2(v_any_dept_autofilter_id, "7", false,false);
			tmp.items.add(tmpItem);
			
		    }

			    String desigId = tmp.save();
			    String defaultFilterId = listId + "_d";
			    ListFilterScheme tmpFilterScheme = new ListFilterScheme(defaultFilterId,desigId,SysNameRegistry.getTitle("1"),
					"0",String.valueOf(index),"1","1","admin","","","","0","","");
			    tmpFilterScheme.save(listId,"1");

			if (TextUtils.isBlank(TableDefine.dateCol)==false){
				index++;
				{
				String todayFilterId = listId + "_today";
				String todayFilterName =  SysNameRegistry.getTitle("2");
			    useItems.clear();

				String todayColId = listId + TableDefine.dateCol;
			    useItems.add(new QueryItem(todayColId,"12","0","1"));
				 
			    String todayColValue = QueryItem.serializeItems(useItems);
			    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
						"0",String.valueOf(index),"0","1","admin","","","","0","","");
			    todayFilter.defaultValue = todayColValue;
			    todayFilter.save(listId,"1");
				}
		   
				index++;
				{
				String todayFilterId = listId + "_thisweek";
			    useItems.clear();

				String todayFilterName =  SysNameRegistry.getTitle("3");
				String todayColId = listId + TableDefine.dateCol;
			    useItems.add(new QueryItem(todayColId,"12","0","3"));
				 
			    String todayColValue = QueryItem.serializeItems(useItems);
			    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
						"0",String.valueOf(index),"0","1","admin","","","","0","","");
			    todayFilter.defaultValue = todayColValue;
			    todayFilter.save(listId,"1");
				}
				index++;
				{
				String todayFilterId = listId + "_thismonth";
			    useItems.clear();

				String todayFilterName =  SysNameRegistry.getTitle("4");
				String todayColId = listId + TableDefine.dateCol;
			    useItems.add(new QueryItem(todayColId,"12","0","5"));
				 
			    String todayColValue = QueryItem.serializeItems(useItems);
			    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
						"0",String.valueOf(index),"0","1","admin","","","","0","","");
			    todayFilter.defaultValue = todayColValue;
			    todayFilter.save(listId,"1");
				}
			}

			   if (TableDefine.auditFlag.equalsIgnoreCase("1")){
				   index++;

	{
					String todayFilterId = listId + "_ysh";

				    useItems.clear();

					String todayFilterName = SysNameRegistry.getTitle("5");

					String todayColId = listId + "shzt";
				    useItems.add(new QueryItem(todayColId,"41","1",""));
					 
				    String todayColValue = QueryItem.serializeItems(useItems);

				    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
							"0",String.valueOf(index),"0","1","admin","","","","0","","");
				    todayFilter.defaultValue = todayColValue;
				    todayFilter.save(listId,"1");
				}
						index++;
	{
						String todayFilterId = listId + "_wsh";

					    useItems.clear();
						String todayFilterName =  SysNameRegistry.getTitle("6");
						String todayColId = listId + "shzt";

					    useItems.add(new QueryItem(todayColId,"41","0",""));
						 
					    String todayColValue = QueryItem.serializeItems(useItems);
					    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
								"0",String.valueOf(index),"0","1","admin","","","","0","","");
					    todayFilter.defaultValue = todayColValue;
					    todayFilter.save(listId,"1");
					}
				}

			    if (TableDefine.hzFlag.equalsIgnoreCase("1")){
				    index++;
{
					String todayFilterId = listId + "_yhz";
					String todayFilterName = SysNameRegistry.getTitle("7");
				    useItems.clear();

					String todayColId = listId + "hzzt";
				    useItems.add(new QueryItem(todayColId,"41","1",""));
					 
				    String todayColValue = QueryItem.serializeItems(useItems);
				    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
							"0",String.valueOf(index),"0","1","admin","","","","0","","");
				    todayFilter.defaultValue = todayColValue;
				    todayFilter.save(listId,"1");
				}
				index++;
{
					String todayFilterId = listId + "_yhz";
					String todayFilterName = SysNameRegistry.getTitle("8");
				    useItems.clear();

					String todayColId = listId + "hzzt";
				    useItems.add(new QueryItem(todayColId,"41","0",""));
					 
				    String todayColValue = QueryItem.serializeItems(useItems);
				    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
							"0",String.valueOf(index),"0","1","admin","","","","0","","");
				    todayFilter.defaultValue = todayColValue;
				    todayFilter.save(listId,"1");
				}
			    }

				if (pageDef.qxRyCols.length>0){
					index++;
	{
						String todayFilterId = listId + "_xt_myself";
						String todayFilterName = SysNameRegistry.getTitle("9");
					    useItems.clear();

						String todayColId = pageDef.listId + "_xt_myself";
					    useItems.add(new QueryItem(todayColId,"61","1",""));
						 
					    String todayColValue = QueryItem.serializeItems(useItems);
					    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
								"0",String.valueOf(index),"0","1","admin","","","","0","","");
					    todayFilter.defaultValue = todayColValue;
					    todayFilter.save(listId,"1");
					}
				}

				if (pageDef.qxBmCols.length>0){
					index++;
	{
						String todayFilterId = listId + "_xt_bbm";
						String todayFilterName = SysNameRegistry.getTitle("10");
					    useItems.clear();

						String todayColId = pageDef.listId + "_xt_bbm";
					    useItems.add(new QueryItem(todayColId,"61","1",""));
						 
					    String todayColValue = QueryItem.serializeItems(useItems);
					    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
								"0",String.valueOf(index),"0","1","admin","","","","0","","");
					    todayFilter.defaultValue = todayColValue;
					    todayFilter.save(listId,"1");
					}
				}

				if (pageDef.qxBmCols.length>0){
					index++;
	{
						String todayFilterId = listId + "_xt_bbmjxj";
						String todayFilterName = SysNameRegistry.getTitle("11");
					    useItems.clear();

						String todayColId = pageDef.listId + "_xt_bbmjxj";
					    useItems.add(new QueryItem(todayColId,"61","1",""));
						 
					    String todayColValue = QueryItem.serializeItems(useItems);
					    ListFilterScheme todayFilter = new ListFilterScheme(todayFilterId,desigId,todayFilterName,
								"0",String.valueOf(index),"0","1","admin","","","","0","","");
					    todayFilter.defaultValue = todayColValue;
					    todayFilter.save(listId,"1");
					}
				}

		return defaultFilterId;
	}
}
