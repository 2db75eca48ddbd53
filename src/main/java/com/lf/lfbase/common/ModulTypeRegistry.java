/*
 * Caches ModulType entries from xt_modul_type, keyed by each row's first column, trimmed.
 * getModulType reloads on every call unless AppConfig.statusFlag is "1". In that case it loads
 * only while the cache is empty.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;

/**
 * 模块类型的缓存管理
 */
public final class ModulTypeRegistry
{
    private static CaseInsensitiveMap typeCache = new CaseInsensitiveMap();

    public static void clearCache()
    {
        typeCache.clear();
    }

    private static void loadTypes()
    {
        String sql = "select * from xt_modul_type ";
        String[] tail = new String[7];
        String[] vals = QueryUtil.query(sql);

        // Rows are seven values wide, and the name and description come from columns 4 and 5.
        // Example: row 1 spans vals[7] to vals[13], with the name at vals[11]. Later rows with the
        // same key replace earlier ones.
        for (int i = 0; i < (vals.length / 7); i++)
        {
            for (int k20 = 0; k20 < 7; k20++)
            {
                tail[k20] = vals[i * 7 + k20];
            }
            String tmp = vals[i * 7];
            ModulType mt = new ModulType();
            if (tail.length >= 7)
            {
                mt.typeName = tail[4];
                mt.typeDesc = tail[5];
            }
            typeCache.put(tmp.trim(), mt);
        }
    }

    /**
     * Synchronized, so calls to this method load and read the cache one at a time. An unknown id
     * returns null.
     */
    public static synchronized ModulType getModulType(String mdltypeId)
    {
        if (!AppConfig.statusFlag.equalsIgnoreCase("1"))
        {
            // 如果当前的参数为动态模式，则进行缓存的更新
            loadTypes();
        }
        else
        {
            if (typeCache.isEmpty())
            {
                loadTypes();
            }
        }
        ModulType mt = new ModulType();
        mt = (ModulType) typeCache.get(mdltypeId);
        return mt;
    }

}
