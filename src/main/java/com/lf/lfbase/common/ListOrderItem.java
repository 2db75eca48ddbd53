/*
 * Keeps one list sort setting (table, column, direction, clicked column name and the id of the
 * saved per-user row) and stores each user's sort choice for a list in xt_list_user_order_item. It
 * also carries static helpers that insert and update rows of the hierarchical code table
 * xt_option_code from request parameters and the form definition. A code row id is a 3-character
 * prefix followed by the code value, and a child code is its father's code plus one more segment
 * whose length comes from the option source's segment lengths. toggleOrder moves a column through
 * desc, asc and no sort, keeping the stored row in step with the fields, and orderBy turns the
 * fields into an ORDER BY term.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.service.LFException;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

/**
 * 列表结果集排序设置
 */
public class ListOrderItem {
/**
 * tableName and colName feed orderBy; sortColumn is the list column name the user clicked, which
 * findByName resolves to them; orderId is the id of the stored per-user row and is blank until one
 * is loaded or inserted.
 */
public  String tableName;
public  String colName;
public String orderType;
public String sortColumn;
public String orderId;


public ListOrderItem(){}


	/**
	 * Inserts a new option code under the father given by the father_id parameter and returns its
	 * id. It returns "error101" when a same-length code under that father already has the same
	 * value or title, and "" when the father row is not found exactly once. An LFException
	 * carrying "error105" or "error107" is thrown when the code fails the segment checks or no
	 * single option source matches. The cache is cleared only after a successful insert.
	 */
	@SneakyThrows
	public static String addOptionCode(HttpServletRequest request)  {
		String billId=request.getParameter("_control_bill_id_") ;
		BillForm billForm = FunctionAccessCache.getPageForUser(billId, request);
		String  colNames="";
		String values = "";
		String autokeyword ="";
		String code_value ="";
		String code_title="";
		for (int i = 0; i < billForm.mainArea.items.length; i++) {
			if (TextUtils.isBlank(billForm.mainArea.items[i].tableColName)) {
				continue;
			}
			if (billForm.mainArea.items[i].tableColName.trim().equalsIgnoreCase(billForm.mainArea.pkColumnName.trim())) {
				continue;
			}
			// Columns and values are appended in the same pass, so the column list and the value
			// list stay in the same order for the insert.
			colNames+=billForm.mainArea.items[i].tableColName+",";
			String value = request.getParameter(billForm.mainArea.items[i].itemName);			
			// Each item adds its formatted value and its selected-value text to autokeyword, which
			// is stored escaped in its own column after all item columns.
			autokeyword +=billForm.mainArea.items[i].formatSqlValue(value);
			autokeyword +=billForm.mainArea.buildSelectedValue(billForm.mainArea.items[i].itemName, value);
			if (billForm.mainArea.items[i].tableColName.equalsIgnoreCase("code_value")) {
				code_value = value;
			}
			if (billForm.mainArea.items[i].tableColName.equalsIgnoreCase("code_title")) {
				code_title = value;
			}
			value = billForm.mainArea.items[i].formatSqlValueNullable(value);			
			values += value;
		}
		
		colNames +="autokeyword,";
		autokeyword = "'"+TextUtils.escapeSingleQuote(autokeyword)+"',";
		values +=autokeyword;
		
	    String father_id = request.getParameter("father_id");
	    //重复性判断
	    String sqlWhereValue=code_value;
	    String sqlWhereTitle = code_title;
	    String  sqlWhereId = father_id;
	    
	    // Comparing code_value length keeps the duplicate check to one level, and the id prefix
	    // match keeps it to the father's subtree.
	    String length = "" + code_value.length();
	    String sqlSameValue="select count(*) from xt_option_code where ( code_value = '"+sqlWhereValue+"' or code_title ='"+sqlWhereTitle+"' ) and len(code_value)= "+length+"  and  id like '"+sqlWhereId+"%'" ;
        String[] nums = QueryUtil.query(sqlSameValue);
        int  currN = TextUtils.parseIntSafe(nums[0]);
        if (currN>0) { 
        	return "error101";
		}
	  
	    //查询父编码组名
	    String father_group_name="";
	    String sql = "select group_name from xt_option_code where id ='"+father_id+"' " ;
		String[] retn = QueryUtil.query(sql);
	    // Exactly one row must come back; otherwise nothing is inserted and "" is returned.
	    if (retn!=null && retn.length==1) {
	    	father_group_name=retn[0];	
		}else{
			return "";
		}
		
	    // Column order is item columns, autokeyword, primary key, then group_name; the code id and
	    // group name appended to values below must follow in that order.
	    String condition = colNames +  billForm.mainArea.pkColumnName +",";
	    condition = condition+"group_name,";
	    
	    
		/*  增加新纪录 */
	    condition = condition.trim();
		if (condition.endsWith(",")) {
			condition = condition.substring(0, condition.length()-1);
		}
	
		//编码合法性判断，编码id的前3位为前缀
		String  segFatherCode = father_id.substring(3);
		String  childCode = code_value;
		
		String  code_Id =null;		

		  // Anything other than one non-blank option source id ends in error105.
		  String sqlid = "select id from xt_option_source where option_name = '"+father_group_name.trim()+"'";	  
		 String[] re = QueryUtil.query(sqlid);
		  if (re!=null && re.length ==1 && !TextUtils.isBlank(re[0])) {
			   BillAreaOption billAreaOption = OptionSourceService.getSource(re[0]);
			   // A single segment length of "0" means there is no segment structure, so the length
			   // and containment checks are skipped and any code_value is accepted.
			   if ((!(billAreaOption.segmentLengths.length==1&& billAreaOption.segmentLengths[0].equalsIgnoreCase("0")))) {
				   if (billAreaOption == null ) {
					   throw new LFException("error105");					
					}
					// Example: father_id "ABC01" gives segFatherCode "01"; with a next segment of
					// 2 the child code must be 4 characters starting with "01", such as "0103",
					// and the id becomes "ABC0103".
					int  segmentLength = billAreaOption.getNextSegmentLength(segFatherCode.length());			
					if (childCode.length()!=segmentLength+segFatherCode.length()) {
						throw new LFException("error105"+"代码长度不正确");
					}
					if (!segFatherCode.equalsIgnoreCase(childCode.substring(0, segFatherCode.length()))) {
						throw new LFException("error107"+"在下级编码中应该包含父编码");
					}	
			}
			  
		     code_Id = father_id.substring(0,3)+code_value;
		  }else{
			   throw new LFException("error105");
		  }
	
		  values = values+"'"+code_Id+"',";
		  values = values+"'" + father_group_name + "'";
		 
		  values = values.trim();
		  if (values.endsWith(",")) {
				values = values.substring(0, values.length()-1);
		  }
		
		
		sql =  "insert into "+ billForm.mainArea.tableName  + " (" + condition + ") "+
				"  values ("+values + ")"   ;
		UpdateUtil.executeUpdate(sql);
		// Cached option sources are dropped so later lookups read the new code.
		OptionSourceService.clearCache();
		return code_Id;
	} 
	/**
	 * 根据上级编码值设置下级页面中的下个编码值
	 * @param father_id
	 * @param billForm
	 * @throws LFException 
	 */
	public static boolean fillCodeValue(String father_id, BillForm billForm) throws LFException{
		// Returns true when the form was handled, including the no-op case, and false when the
		// form is null, the father's option source is not found exactly once, or no next code
		// could be built.
		if (billForm==null) {
			return false;
		}
		//查找在选项分段表中能找到怎样的分段
		String sql = "select xt_option_source.id from xt_option_code ,xt_option_source where xt_option_source.option_name = xt_option_code.group_name and xt_option_code.id = '"+father_id.trim()+"'";
		String[] idResults = QueryUtil.query(sql);
		
		if (idResults!=null && idResults.length==1) {
			BillAreaOption area = OptionSourceService.getSource(idResults[0]);
			// father_id minus its 3-character prefix gives the father's code length, which picks
			// the next segment.
			int nextSegmentLength = area.getNextSegmentLength(father_id.length()-3);
			// extraInfo "0" with a single segment leaves the form unchanged.
			if (area.extraInfo.equalsIgnoreCase("0") && area.segmentLengths.length==1) {
				return true;
			}else if (area.extraInfo.equalsIgnoreCase("0")) {
				String codeValue ="";
				if (father_id.length()>3) {
					codeValue = father_id.substring(3);
				}
				for (int i = 0; i < nextSegmentLength; i++) {
					codeValue+="x";
				}
				for (int index_of_code_value = 0; index_of_code_value < billForm.mainArea.items.length; index_of_code_value++) {
					if (billForm.mainArea.items[index_of_code_value].itemName.equalsIgnoreCase("code_value")) {
						billForm.mainArea.items[index_of_code_value].value = codeValue;
						break;
					}
				}				
				return true;
			}else {
				// Otherwise the next free code is computed, code_value is set read-only to it, and
				// code_order gets it with a trailing "0", e.g. "0103" and "01030".
				String nextCodeValue="";
				if ((!TextUtils.isBlank(nextCodeValue =nextCodeValue(father_id, area))))  {
					for (int index = 0; index < billForm.mainArea.items.length; index++) {
						if (billForm.mainArea.items[index].itemName.equalsIgnoreCase("code_value")) {
							billForm.mainArea.items[index].isReadonly="1";
							billForm.mainArea.items[index].value= nextCodeValue;
						}
						if (billForm.mainArea.items[index].itemName.equalsIgnoreCase("code_order")) {
							billForm.mainArea.items[index].value= nextCodeValue+"0";
						}
					}
					return true;
				}else {
					return false;
				}
			}
			
		}else {
			return false;
		}
	}
	/**
	 * 根据上级编码获取下一个下级编码值
	 * @param father_id
	 * @param option_source
	 * @throws LFException 
	 */
	private static String nextCodeValue(String father_id,BillAreaOption  option_source) throws LFException{
		// A blank father returns "", which fillCodeValue treats as failure.
		if (TextUtils.isBlank(father_id)) {
			return "";
		}
		//将下级编码最大值加一
		int segLen  = option_source.getNextSegmentLength(father_id.length()-3);
		int lengthOfNextId = father_id.length()+segLen;
		
		// Direct children are rows whose id starts with father_id and is exactly one segment
		// longer; their largest code_value is the one to increment.
		String sqlMaxCode_value="select max(code_value) from xt_option_code where  id like '"+father_id+"%' and len(id) =  "+Integer.toString(lengthOfNextId);
		String[] curMax = QueryUtil.query(sqlMaxCode_value);
		String nextCodeValue="";
		if (curMax!=null && curMax.length==1 && !TextUtils.isBlank(curMax[0])) {
			String curValue= curMax[0];
			// The last segLen characters are the child segment: max "0107" with segLen 2 gives
			// 7+1=8, padded to "08" and prefixed with the father's code to give "0108".
			int  next =TextUtils.parseIntSafe( curValue.substring(curValue.length()-segLen))+1;
			nextCodeValue=Integer.toString(next);
			// A result wider than the segment, such as "99"+1=100 for segLen 2, throws error105
			// because it no longer fits the segment.
			if (nextCodeValue.length()>segLen) {
				throw new LFException("error105");
			}else {
				for (int index = segLen-nextCodeValue.length(); index >0; index--) {
					nextCodeValue= "0"+nextCodeValue;
				}
				nextCodeValue = father_id.substring(3)+nextCodeValue;
			}
		}else {
			// With no children yet, the first code is segLen-1 zeros followed by a 1, e.g. "001"
			// for segLen 3, placed after the father's code when father_id is longer than its
			// prefix.
			String fixValue ="";
			for (int index = 0; index < segLen-1; index++) {
				fixValue +="0";
			}
			fixValue= fixValue +"1";
			
			nextCodeValue = fixValue;
			if (father_id.length()> 3) {
				nextCodeValue = father_id.substring(3)+fixValue;
			}else {
				nextCodeValue=fixValue;
			}
			
		}		
		return nextCodeValue;
	}
	
	/**
	 * 修改编码
	 * @param request
	 */
		public static String  updateOptionCode(HttpServletRequest request) {
			String value="";
			String title="";
			String billId=request.getParameter("_control_bill_id_") ;
			BillForm billForm = FunctionAccessCache.getPageForUser(billId, request);
			String sql = "";
			String autokeyword = "";
			SubBillArea mainArea = billForm.mainArea;
			String key_value = request.getParameter("lfbaseprimarykey");
			//判断重复性
			String pfix = key_value.substring(0,3);
			String enabled="";
			for (int i = 0; i < mainArea.items.length; i++) {
				if (TextUtils.isBlank(mainArea.items[i].tableColName)) {
						continue;
					}
				if (mainArea.items[i].tableColName.trim().equalsIgnoreCase(mainArea.pkColumnName)) {
						continue;
					}
			
				String valuev = request.getParameter(mainArea.items[i].itemName);			
				autokeyword +=billForm.mainArea.items[i].formatSqlValue(valuev);
				autokeyword +=billForm.mainArea.buildSelectedValue(billForm.mainArea.items[i].itemName, valuev);
				if (billForm.mainArea.items[i].tableColName.equalsIgnoreCase("enabled")) {
					enabled = valuev;
				}
				if (billForm.mainArea.items[i].tableColName.equalsIgnoreCase("code_value")) {
					value = valuev;
				}
				if (billForm.mainArea.items[i].tableColName.equalsIgnoreCase("code_title")) {
					title = valuev;
				}
				valuev = mainArea.items[i].formatSqlValue(valuev);
				
				// Items become col=value pairs in form order, skipping items without a table
				// column and the primary key.
				sql += mainArea.items[i].tableColName + "=" + valuev;
			}
			
			   String sqlWhereValue=value;
			   String sqlWhereTitle = title;
			   String  sqlWhereId = pfix;
			   String sqlSameValue="select count(*) from xt_option_code where ( code_value = '"+sqlWhereValue+"' or code_title ='"+sqlWhereTitle+"' ) and len(code_value)= "+Integer.toString(value.length())+" and id like '"+sqlWhereId+"%' and id <> '"+key_value+"'" ;
		        String[] nums = QueryUtil.query(sqlSameValue);
		        int  currN = TextUtils.parseIntSafe(nums[0]);
		        if (currN>0) { 
		        	return  "error101";
				}
			// autokeyword is added with a trailing comma, and the next step removes that last
			// character.
			sql +="autokeyword='"+TextUtils.escapeSingleQuote(autokeyword)+"'"+",";  
			if (sql.length()>0) {
				sql = sql.substring(0,sql.length()-1);
				
				sql = "update " + mainArea.tableName + 
						" set " + sql + 
						"   where "+mainArea.pkColumnName+
						"='" + key_value + "'";	
			}
			
			BillAreaOption option_souce =OptionSourceService.findSourceByCode(key_value);
			// Enabling also enables every row whose id is a leading part of key_value, that is the
			// row and its ancestors, e.g. "ABC01" for "ABC0103"; disabling disables the row and
			// all rows whose id starts with key_value, its descendants.
			if (option_souce !=null && option_souce.optionType.equalsIgnoreCase("2")) {
				if (enabled.equalsIgnoreCase("1")) {
					sql=sql+"\r\n update xt_option_code set enabled ='1' where id = substring('"+key_value+"',1,len(id))";
				}else {
					sql= sql+"\r\n update xt_option_code set enabled ='0' where id like '"+key_value+"%'";
				}
			}
			
			// The statements are joined with line breaks and split back, so the update and the
			// cascade run as one batch.
			String[] result = TextUtils.splitTrimmed(sql,"\r\n");
			UpdateUtil.executeBatch(result);
			OptionSourceService.clearCache();
	    	return key_value;
		}
	
	/**
	 * Checks the comma-separated template parameter: every id must be an integer, else false. When
	 * sdzd is "1", each id must also be positive; in any other case positivity is only enforced
	 * when more than one id is given, so a single "0" passes unless sdzd is "1".
	 */
	public static boolean checkTemplateFields(HttpServletRequest request){
		String  templateId = request.getParameter("template");
		String[] ids = TextUtils.splitTrimmed(templateId, ",");
		for (int i = 0; i < ids.length; i++) {
			if (!TextUtils.isInteger(ids[i])) {
				return false;
			}
		}
		String  sdzd = request.getParameter("sdzd");
			if (TextUtils.isBlank(sdzd)) {
				if (ids.length>1) {
					for (int i = 0; i < ids.length; i++) {
						int idi = TextUtils.parseIntSafe(ids[i]);
						if (idi<=0) {
							return false;
						}
					}
				}
				return true;
			}else if (sdzd.equalsIgnoreCase("1")) {
				for (int i = 0; i < ids.length; i++) {
					int idi = TextUtils.parseIntSafe(ids[i]);
					if (idi<=0) {
						return false;
					}
				}
			}else {
				if (ids.length>1) {
					for (int i = 0; i < ids.length; i++) {
						int idi = TextUtils.parseIntSafe(ids[i]);
						if (idi<=0) {
							return false;
						}
					}
				}
			}
		return true;
	}
	


   /**
    * Only the three given fields are set; sortColumn and orderId stay "".
    */
   public ListOrderItem(String tableName, String colName, String orderType) {        
        this.tableName = "";
        this.colName = "";
        this.orderType = "";
        this.sortColumn = "";
        this.orderId = "";
        this.tableName = tableName;
        this.colName = colName;
        this.orderType = orderType;
        
    }
    
	/**
	 * With doClear, the user's stored sort for the list is deleted and all fields stay blank.
	 * Otherwise the first stored row (id, column name, type) is loaded, and the fields stay blank
	 * when the stored column name no longer matches a page column.
	 */
	public ListOrderItem(ListPageBuilder page,String yh_id,boolean doClear){
		this.tableName = "";
		this.colName = "";
		this.orderType = "";
		this.sortColumn = "";
		this.orderId = "";
		if(doClear){
			UpdateUtil.executeUpdate("delete from xt_list_user_order_item where list_id = '"+page.listId+"' and yh_id ='"+ yh_id +"' ");	
		}else{
			String sql = "select id,order_col_name,order_type from xt_list_user_order_item " +
				"  where list_id = '"+page.listId+"' and yh_id ='"+ yh_id +"' ";
			 String[] dataItem = QueryUtil.query(sql);
			 if(dataItem.length>0){
			    String sortCn = dataItem[1];	
			    ListItem l = ListItem.findByName(page.columns, sortCn);
			    if(l != null){		      
				      this.orderId = dataItem[0];
				      this.tableName = l.tableName;
				      this.colName = l.tableColName;
				      this.orderType = dataItem[2];	
				      this.sortColumn=sortCn;				      
				     }
			  }	  
		}
	}
    
    /** 用户点击的排序：表名.字段名 排序方式，无排序时为空串 */
    public String orderBy() {
        // A blank orderType, as toggleOrder leaves after removing an asc sort, yields no sort
        // term.
        if (TextUtils.isBlank(colName) || TextUtils.isBlank(orderType)) return "";
        return tableName + "." + colName + " " + orderType;
    }

    /**
     * sortColumn and orderId are copied separately because the constructor leaves them blank.
     */
    public ListOrderItem copy() {
        ListOrderItem rval = new ListOrderItem(tableName, colName, orderType);        
        rval.sortColumn=sortColumn;
        rval.orderId = orderId;
        return rval;
    }
    
    /**
     * Reads the list's default sort terms in row_index order from a flat result of three values
     * per row; the list is empty when fewer than three values come back.
     */
    public static ArrayList loadOrderItems(String listId) {
        ArrayList rval = new ArrayList();
        String sql = "select table_name,table_col_name,orderby_type from xt_list_order_item " +
        		"where list_id = '" + listId.trim() + "' order by row_index asc";
        String[] sqlRet = QueryUtil.query(sql);
        if (sqlRet != null && sqlRet.length >= 3) {
            for (int i = 0; i < sqlRet.length; i = i + 3)
                rval.add(new ListOrderItem(sqlRet[i].trim(), sqlRet[i + 1], sqlRet[i+2]));
        }
        return rval;
    }
    
    
//   在结果集列表点击时进行排序
    
		public  void toggleOrder(String column,String yhId,ListPageBuilder page){
			if(TextUtils.isBlank(column))return;
			if(TextUtils.isBlank(this.orderId)){
				ListItem l = ListItem.findByName(page.columns, column);
				if(l!=null){
					this.orderId = TextUtils.nextSequenceId();
					this.tableName = l.tableName;
				    this.colName = l.tableColName;
				    this.orderType = "desc";
				    this.sortColumn=column;				     
				UpdateUtil.executeUpdate(" insert xt_list_user_order_item" +
					    		" ( id,list_id,yh_id,order_col_name,order_type)" +
					    		" values ('"+this.orderId+"','"+page.listId+"'" +
					    		",'"+yhId+"','"+column+"','"+"desc"+"')");	
				}				
			}else{
				if(this.sortColumn.equalsIgnoreCase(column)){
					if(this.orderType.trim().equalsIgnoreCase("asc")){
						UpdateUtil.executeUpdate(" delete from  xt_list_user_order_item " +
					    		" where id = '"+this.orderId+"' ");
					    this.orderType="";
					}else{
						this.orderType="asc";
						UpdateUtil.executeUpdate(" update xt_list_user_order_item set order_type = '"+this.orderType+"' where id = '"+this.orderId+"' ");	
				}
			}else{
				ListItem l = ListItem.findByName(page.columns, column);
				if(l!=null){
					this.tableName = l.tableName;
				    this.colName = l.tableColName;
				    this.orderType = "desc";
				    this.sortColumn=column;	
				    UpdateUtil.executeUpdate(" update xt_list_user_order_item set order_type = '"+this.orderType+"'" +
				    		",order_col_name='"+column+"' where id = '"+this.orderId+"' ");
				}	
			}    
	}
}
}
