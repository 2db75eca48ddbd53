/*
 * Static facade that other code calls instead of the helper classes it forwards to: option
 * sources, preferences, raw SQL queries and updates, paging, table metadata, reference checks,
 * keyword refresh, SMS intake, file lookups and schema upgrade. Most methods pass their arguments
 * straight through. The one state it keeps is debugFlag: loadDebugStatus sets it from the is_debug
 * row of xt_preference, setDebugStatus flips it and writes it back, and getDebug and
 * getDebugStatus read it. Until loadDebugStatus runs, both getters return false.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.bill.AutoKeywordUpdater;
import com.lf.lfbase.common.AppConfig;
import com.lf.lfbase.common.BillRelationCache;
import com.lf.lfbase.common.DatabaseUpgrader;
import com.lf.lfbase.common.DjhProcedureCaller;
import com.lf.lfbase.common.DynamicTableCache;
import com.lf.lfbase.common.OptionSourceService;
import com.lf.lfbase.common.OtherRelationRegistry;
import com.lf.lfbase.common.PreferenceUtil;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.SmsClient;
import com.lf.lfbase.util.TextUtils;

import javax.servlet.http.HttpServletRequest;

public class Api {
    /**
     * Static and shared by every caller; it is only ever assigned true or false, so unboxing in
     * the getters cannot meet null.
     */
    private static Boolean debugFlag =false;

    public static boolean isPack =false;

    public static String getXtLsh(String key){
        return DjhProcedureCaller.queryComplexDjh( key, "", "", "");
    }

    public static String getOptionSourceResultOptionScript(String optionId,HttpServletRequest request,String selectedCodes,String selectedValueName){
        return OptionSourceService.buildOptionList("",optionId, request, selectedCodes, selectedValueName, "0", "0");
    }
    public static String getQxBmOptionScript(HttpServletRequest request){
        return OptionSourceService.buildOptionsHtml(request);
    }

    public static String getCodeByOptionSourceIdAndName(String Id,String name){
       return OptionSourceService.getColumnValue( Id, name);
    }

    public static void reloadAllOption(){
        OptionSourceService.clearCache();
    }

    public static String getXtPreferenceValueByName(String name){
        return PreferenceUtil.getPreferenceValue( name);
    }
    public static void  setXtPreferenceValueByName(String name,String value){
        PreferenceUtil.updatePreference( name, value);
    }
    public static String[] getOptionList(String optionId, HttpServletRequest request){
        return OptionSourceService.getOptionsForUser( optionId, request);
    }
    public static String getValueName(String optionId, String code){
        return OptionSourceService.getOptionLabel( optionId, code);
    }
    /**
     * Returns whatever QueryUtil.query gives; callers here test it for null and empty before
     * indexing.
     */
    public static String[] sb(String sql){
        return QueryUtil.query( sql);
    }


    public static void ub(String sql){
        UpdateUtil.executeUpdate( sql);
    }
    public static String[][] execSpForGetPage(String countSql,int selectPageNo,int pageSize){
        return QueryUtil.queryPageWithCount( countSql,  selectPageNo,  pageSize);
    }
    public static String[][] execSpForGetPage(String modelId,int selectPageNo,int pageSize,String searchSql){
        return QueryUtil.queryPageWithFilter( modelId, selectPageNo, pageSize, searchSql);
    }
    public static String getPreference(String no,String userId){
        // Creates the user's row lazily. If the user has none, the template row for the same no is
        // copied with id built from userId followed by no, then read again. At least one of the
        // two rows must exist, or index 0 is out of range.
        String[] preferenceValues= sb("select rvalue from xt_user_preference where no='"+no+"' and user_id='"+userId+"'");
        if(preferenceValues==null||preferenceValues.length==0){
            // copy the template row for this user when none exists yet
            ub("insert into xt_user_preference (id,no,rname,rvalue,user_id) select '"+userId+"'+no,no,rname,rvalue,'"+userId+"' from xt_user_preference where no='"+no+"' and user_id='template'");
            preferenceValues= sb("select rvalue from xt_user_preference where no='"+no+"' and user_id='"+userId+"'");
        }
        return preferenceValues[0];
    }
    public static void setPreference(String no,String userId,String value){
        // This only updates and never inserts, so it changes nothing until getPreference has
        // created the user's row.
        ub("update  xt_user_preference set rvalue='"+value+"' where no='"+no+"' and user_id='"+userId+"'");
    }

    /**
     * 返回表the_bm的名称
     */
    public static  String getXtTableDisplayNameByTableName(String the_bm) {
        return TableMetaHelper.getDisplayName( the_bm);
    }

    //判断数据是否被使用
    public  static boolean checkIftheDataIsUsed(String the_bm,String id){
        try {
            BillRelationCache.assertNotReferenced( the_bm, id);
            OtherRelationRegistry.checkDeleteAllowed( the_bm, id);
            OptionSourceService.validateDelete( the_bm, id);
        } catch (Exception e) {
            return true;
        }
        return false;

    }
    public static void XtRefreshAutoKeyWords(String the_bm){
        // Same call as the keyed overload below, with an empty key.
        AutoKeywordUpdater.updateAutoKeywordsForTable( the_bm, false, "");
    }

    public static void XtRefreshAutoKeyWords(String the_bm,String key){
        AutoKeywordUpdater.updateAutoKeywordsForTable( the_bm, false, key);
    }

    //替换非列表sql语句
    public static String getDTable(String pageParam,String reLoadSQL,String conditionSQL,String orderBySQL, String groupBySQL,String type){
        return DynamicTableCache.resolveSql( pageParam, reLoadSQL, conditionSQL, orderBySQL, groupBySQL, type);
    }



    public static boolean getDebug(){
        return debugFlag;
    }
    public static  boolean getDebugStatus() {
        return debugFlag;
    }
    public static void loadDebugStatus(){
        try{
            // A stored value of "1", in any case, turns debug on, and any other value turns it
            // off. With no row, an is_debug row is inserted with value 1 and debug is turned on.
            // Any failure, including a null value, leaves debug off.
            String[] values = Api.sb("select value from xt_preference where id='is_debug'");
            if (values != null && values.length > 0) {
                if (values[0].equalsIgnoreCase("1")) {
                    debugFlag=true;
                } else {
                    debugFlag=false;
                }
            } else {
                String preferenceSql="insert into xt_preference (id,name,title,value,discription,xtbz,ssbm,ssry,autokeyword)";
                preferenceSql+="	values('is_debug','is_debug','是否切换到调试模式','1','切换到调试模式可供程序员进行BUG的跟踪，但会略微影响系统效率','1','','','')";
                Api.ub(preferenceSql);
                debugFlag=true;
            }
        }catch(Exception e){
            debugFlag=false;
        }

    }
    /**
     * The delete and the new insert go in one string to a single ub call. The row gets the
     * opposite of the current flag, and the flag is flipped only after the write. For example,
     * true writes '0' and returns false. If the write fails, the flag is forced off.
     */
    public static  boolean setDebugStatus() {
            try{
                String preferenceSql="";
                preferenceSql="delete from xt_preference where id='is_debug'";

                if(debugFlag){
                    preferenceSql+=" insert into xt_preference (id,name,title,value,discription,xtbz,ssbm,ssry,autokeyword)";
                    preferenceSql+="	values('is_debug','is_debug','是否切换到调试模式','0','切换到调试模式可供程序员进行BUG的跟踪，但会略微影响系统效率','1','','','')";
                }else{
                    preferenceSql+=" insert into xt_preference (id,name,title,value,discription,xtbz,ssbm,ssry,autokeyword)";
                    preferenceSql+="	values('is_debug','is_debug','是否切换到调试模式','1','切换到调试模式可供程序员进行BUG的跟踪，但会略微影响系统效率','1','','','')";
                }
                Api.ub(preferenceSql);

                debugFlag=!debugFlag;

            }catch(Exception e){
                debugFlag=false;
            }
        return debugFlag;
    }

    public static boolean readSmsForChangTianYou(HttpServletRequest request){
        new SmsClient();
        return SmsClient.saveIncomingSms( request) ;
    }
    public static String getFileRealName(String id){
    	// Gives the first matching file_title, or "" when no row matches.
    	String[] query = QueryUtil.query( "select file_title From xt_file_index where id='"+id+"'");
        if(query.length>0)
        	return query[0];
        else{
            return "";
        }
    }
    /**
     * Cuts at the first dot, so "a.tar.gz" gives "a". With no dot the input comes back unchanged,
     * and blank or null input gives "".
     */
    public static String getFileId(String url){
        String id=url;
        if(TextUtils.isBlank(id)){
            return "";
        }
        int dot=id.indexOf(".");
        if(dot<0){
            return id;
        }
        return(id.substring(0,dot));
    }

    public static void altetTables() {
        DatabaseUpgrader.upgradeSchema();
    }
    public static void setSysPath(String sysPath){
    	// Writes straight into a static field of AppConfig, so the new path is seen by every later
    	// reader.
    	AppConfig.cachedPrimary=sysPath;
    }
    
}
