/*
 * Holds the main/sub table relations from xt_table_relation in a static ColumnMapping array, with
 * count giving how many rows were loaded, and answers lookups by table names. Each lookup method
 * first reloads when AppConfig.statusFlag is not "1". When it is "1", the method loads only while
 * count is 0 or less, and resetLoaded sets count to 0 to force the next load. The lookup methods
 * are synchronized on the class; buildJoinClause is not, but reaches the data only through the
 * synchronized findRelation. Names compare ignoring case, the first matching row wins, and no
 * match gives "", null or an empty list.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;

/**
 * 子母表管理组件
 * 
 */
public final class TableRelationRegistry
{

    /**
     * Null until a load finds at least one full row; each load replaces it with a new array.
     */
    private static ColumnMapping relations[];

    /**
     * Number of loaded rows; most scans loop to count rather than to the array length.
     */
    private static int count = 0;

    public static void resetLoaded()
    {
        // The array is kept, but the next lookup reloads it.
        count = 0;
    }
    
    public synchronized static ArrayList getRelationsBySubTable ( String subTable )
    {
    	if ( !AppConfig.statusFlag.equalsIgnoreCase( "1" ) )
        {
            loadRelations();
        }
        else
        {
            if ( count <= 0 )
            {
                loadRelations();
            }
        }
    	ArrayList ret = new ArrayList ();
    	// A blank sub-table name gives an empty list, but only after the load step has run.
    	if ( TextUtils.isBlank( subTable ) )
        {
            return ret;
        }
        // Loops to the array length, and collects every relation whose sub table matches, not just
        // the first.
        for ( int i = 0; i < relations.length; i++ )
        {
            if ( ( relations[i].subTable.equalsIgnoreCase( subTable ) ) )
            	ret.add ( relations[i] );
        }
        return ret;
    }

    /**
     * 查询所有主表和子表间的关联数据
     */
    private static void loadRelations ()
    {
        try
        {
            String[] results = null;
            String strItems = null;
            String strSQL = "";
            String strTemp = "";
            String[] strItem = new String[10];

            strSQL = "select * from xt_table_relation ";

            results = QueryUtil.query( strSQL );

            // Fewer than ten values means no full row, so the previous array and count are left as
            // they were.
            if ( results.length < 10 )
            {
                return;
            }
            // E.g. 25 values give 2 rows; the last 5 are ignored.
            count = results.length / 10;
            relations = new ColumnMapping[count];

            for ( int i = 0; i < count; i++ )
            {
                for ( int j = 0; j < 10; j++ )
                {
                    strItem[j] = results[i * 10 + j];
                }

                relations[i] = new ColumnMapping();

                if ( strItem.length >= 10 )
                {
                    // Column 0 is not stored; columns 1 to 9 map in order onto the mapping fields.
                    relations[i].mainTable = strItem[1].trim();
                    relations[i].mainField = strItem[2].trim();
                    relations[i].subTable = strItem[3].trim();
                    relations[i].subField = strItem[4].trim();
                    relations[i].relationCondition = strItem[5].trim();
                    relations[i].relationTitle = strItem[6].trim();
                    strItems = strItem[7];
                    // Items are comma-separated lists, split and trimmed.
                    relations[i].mainItems = TextUtils.splitTrimmed( strItems, "," );
                    strItems = strItem[8];
                    relations[i].subItems = TextUtils.splitTrimmed( strItems, "," );
                    relations[i].deleteFlag = strItem[9].trim();
                    relations[i].deleteFlag = strItem[9].trim();

                    // Main and sub item lists must pair up one to one, e.g. "a,b" with "x" throws
                    // with both table names in the message.
                    if ( relations[i].mainItems.length != relations[i].subItems.length )
                    {
                        strTemp = "主表向子表传递的字段定义不正确，main_items 和sub_items的长度要相等：" + relations[i].mainTable
                                + relations[i].subTable;
                        throw new Exception( strTemp );
                    }
                }
            }
        }
        catch ( Throwable e )
        {
            // Rethrown unchanged, so the checked Exception reaches callers without a wrapper.
            throw sneakyThrow( e );
        }
    }

    /**
     * 获取两个表之间的子母关联条件
     * @param mainTable 主表名
     * @param subTable 子表名
     * @return 关联关系
     */
    public synchronized static String getRelationCondition ( String mainTable, String subTable )
    {
        String strReturn = "";
        if ( !AppConfig.statusFlag.equalsIgnoreCase( "1" ) )
        {
            loadRelations();
        }
        else
        {
            if ( count <= 0 )
                loadRelations();
        }

        // With a blank sub table, the condition of the first relation for the main table is
        // returned.
        if ( TextUtils.isBlank( subTable ) )
        {

            for ( int i = 0; i < count; i++ )
            {
                if ( relations[i].mainTable.equalsIgnoreCase( mainTable ) )
                {
                    return relations[i].relationCondition;
                }
            }
            return strReturn;
        }

        for ( int i = 0; i < count; i++ )
        {
            if ( relations[i].mainTable.equalsIgnoreCase( mainTable ) && relations[i].subTable.equalsIgnoreCase( subTable ) )
            {
                strReturn = relations[i].relationCondition;
                break;
            }
        }

        return strReturn;
    }

    /**
     * 根据两个table名称，找到对应的字段map对象
     * @param mainTable 主表表名
     * @param subTable 子表表名
     * @return 返回字段map对象
     */
    public synchronized static ColumnMapping findRelation ( String mainTable, String subTable )
    {
        if ( TextUtils.isBlank( mainTable ) || TextUtils.isBlank( subTable ) )
            return null;

        if ( !AppConfig.statusFlag.equalsIgnoreCase( "1" ) )
            loadRelations();
        else
        {
            if ( count <= 0 )
                loadRelations();
        }

        mainTable = mainTable.trim();
        subTable = subTable.trim();

        for ( int i = 0; i < count; i++ )
        {
            String tb1 = relations[i].mainTable;
            String tb2 = relations[i].subTable;

            if ( tb1.equalsIgnoreCase( mainTable ) && tb2.equalsIgnoreCase( subTable ) )
            {
                return relations[i];
            }
        }
        return null;
    }
    
    /**
     * 根据两个table名称，找到对应的字段map对象，将map组成join
     * @param mainTable 主表表名
     * @param subTable 子表表名
     * @return 返回select查询语句中，子母表合并的joint语句
     */
    public static String buildJoinClause ( String mainTable, String subTable )
    {
        ColumnMapping map;

        map = findRelation( mainTable, subTable );
        if ( map == null )
        {
            return "";
        }
        // E.g. main "a", sub "b", fields "id" and "pid" give "  left join b on  a.id=b.pid"; no
        // relation gives "".
        String strSql = "  left join " + subTable + " on  " ;
        strSql = strSql + mainTable.trim() + "." + map.mainField + "="
                + subTable.trim() + "." + map.subField;
        return strSql;
    }

    /**
     * 根据两个table名称获取主表主键名称
     * @param mainTable 主表
     * @param subTable 子表
     * @return 主键名称
     */
    public synchronized static String getMainField ( String mainTable, String subTable )
    {
        String strReturn = "";
        if ( !AppConfig.statusFlag.equalsIgnoreCase( "1" ) )
            loadRelations();
        else
        {
            if ( count <= 0 )
                loadRelations();
        }

        // With a blank sub table, the main field of the first relation for the main table is
        // returned.
        if ( TextUtils.isBlank( subTable ) )
        {

            for ( int i = 0; i < count; i++ )
            {
                if ( relations[i].mainTable.equalsIgnoreCase( mainTable ) )
                {
                    return relations[i].mainField;
                }
            }

            return strReturn;
        }

        for ( int i = 0; i < count; i++ )
        {
            if ( relations[i].mainTable.equalsIgnoreCase( mainTable ) && relations[i].subTable.equalsIgnoreCase( subTable ) )
            {
                strReturn = relations[i].mainField;
                break;
            }
        }

        return strReturn;
    }

    /**
     * 获取所有的子母表关联关系
     * @return 所有关联关系
     */
    public synchronized static ColumnMapping[] getAllRelations ()
    {
        if ( !AppConfig.statusFlag.equalsIgnoreCase( "1" ) )
            loadRelations();
        else
        {
            if ( count <= 0 )
                loadRelations();
        }

        // Returns the shared array itself, which is null if no load has yet found a full row.
        return relations;
    }

    /**
     * 根据两个table名称获取子表主键名称
     * @param mainTable 主表
     * @param subTable 子表
     * @return 子表主键名称
     */
    public synchronized static String getSubField ( String mainTable, String subTable )
    {
        String strReturn = "";

        if ( !AppConfig.statusFlag.equalsIgnoreCase( "1" ) )
            loadRelations();
        else
        {
            if ( count <= 0 )
                loadRelations();
        }

        // There is no blank sub-table fallback here, so both names must match a relation.
        for ( int i = 0; i < count; i++ )
        {
            if ( relations[i].mainTable.equalsIgnoreCase( mainTable ) && relations[i].subTable.equalsIgnoreCase( subTable ) )
            {
                strReturn = relations[i].subField;
                break;
            }
        }

        return strReturn;
    }

    /**
     * 获取表关联关系显示标题
     * @param mainTable 母表
     * @param subTable 子表
     * @return 关系显示标题
     */
    public synchronized static String getRelationTitle ( String mainTable, String subTable )
    {
        String strReturn = "";
        if ( !AppConfig.statusFlag.equalsIgnoreCase( "1" ) )
            loadRelations();
        else
        {
            if ( count <= 0 )
                loadRelations();
        }
        for ( int i = 0; i < count; i++ )
        {
            // OtherRelationRegistry.checkDeleteAllowed skips a related table when this title is
            // "1".
            if ( relations[i].mainTable.equalsIgnoreCase( mainTable ) && relations[i].subTable.equalsIgnoreCase( subTable ) )
            {
                strReturn = relations[i].relationTitle;
                break;
            }
        }

        return strReturn;
    }

    /**
     * 不经包装地重新抛出异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow ( Throwable thrown ) throws T
    {
        // The erased cast rethrows the original throwable unchanged; the method never returns.
        throw (T) thrown;
    }
}
