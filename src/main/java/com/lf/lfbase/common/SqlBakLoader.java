/*
 * Fetches a stored query record by id from xt_sql_bak: its statement, page start, item count and
 * summary statement, as one flat array in that order.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;

/**
 * Select SQL处理类
 */

public final class SqlBakLoader
{
    
    /**
     * 获取Select SQL对应的Select语句
     * @param sqlId
     * @return
     */
    public static String [] getSqlBak(String sqlId) 
    {

    	String sql = " select sqlbak ,pageStart,items ,sqlbaksum from xt_sql_bak where id = '"+sqlId+"' ";
        return QueryUtil.query(sql);
        
    }

}
