/*
 * Holds a static map cache that clearCache empties.
 */
package com.lf.lfbase.common;

/**
 * 表定义缓存
 * 
 */
public final class TableDefineCache
{
    private static CaseInsensitiveMap cache = new CaseInsensitiveMap();
    
    /**
     * 清除缓存
     */
    public static void clearCache()
    {
        cache.clear();
    }
}
