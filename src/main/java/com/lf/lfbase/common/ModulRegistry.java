/*
 * Keeps two case-keyed caches: module definitions from xt_modul, and module-to-list-module
 * mappings. Both are loaded lazily through QueryUtil. Before each lookup the code decides whether
 * to reload. When AppConfig.statusFlag is anything but "1", the rows are read again on every call.
 * Otherwise they are read only when the cache is empty or lacks the id. getReturnInfo chains two
 * lookups: from a module to the module named as its return, then to that module's returnAddress.
 * Both caches are static and shared by all callers; clearCaches empties them.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.util.TextUtils;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

/**
 * 提供模块的缓存管理；
 */
public final class ModulRegistry
{
    // 全部系统模块清单缓存
    private static CaseInsensitiveMap modulCache = new CaseInsensitiveMap();
    // 所有当前模块的表单之主表_List模块的映射
    private static CaseInsensitiveMap listModulCache = new CaseInsensitiveMap();

    /**
     * Overwritten from AppConfig.enabledFlag on every getModul call, and copied into each
     * ModulRecord filled afterwards as its sourceKey.
     */
    private static String dbTag = "1";    // 当前系统的编号

    public static String getDbTag()
    {
        return dbTag;
    }

    public static void clearCaches()
    {
        modulCache.clear();
        listModulCache.clear();
    }

    private static void loadListModuls()
    {
        // Selects two columns per row: the module id and source_list_id with "_List" replaced by
        // "_listModul".
        String sql = "select distinct xt_modul.id, replace ( source_list_id,'_List','_listModul') "
                + "  from xt_bill_copy,xt_modul "
                + " where xt_modul.display_bill_id = xt_bill_copy.id "
                + "  and  bill_name not like '%红字%'" + " order by xt_modul.id ";
        String[] vals = QueryUtil.query(sql);

        // The query result is flat, so row i's pair sits at 2i and 2i+1. Example: [m1,
        // a_listModul, m2, b_listModul] yields two entries. Entries already cached are
        // overwritten, never removed.
        for (int i = 0; i < (vals.length / 2); i++)
        {
            // 此处的2是cols
            listModulCache.put(vals[(i << 1)], vals[((i << 1) + 1)]);
        }
    }

    public static String getListModul(String modulId)
    {
        if (!AppConfig.statusFlag.equalsIgnoreCase("1"))
        {
            // 如果当前的参数为动态模式，则进行缓存的更新
            loadListModuls();
        }
        else
        {
            if (listModulCache.isEmpty())
            {
                loadListModuls();
            }
        }
        String tmp = "";
        // Returns null when the module has no mapping.
        tmp = (String) listModulCache.get(modulId);
        return tmp;
    }

    private static void loadModul(String modulId)
    {
        // Single quotes in the id are doubled; String.valueOf turns a null id into the text
        // "null".
        String sql = "select top 30 * from xt_modul  where id ='" + String.valueOf(modulId).replace("'", "''") + "'  order by id";
        // The same 17-slot array is reused for every row. Only slots 0–15 are overwritten, so slot
        // 16 stays "". Reuse works because fillFromRow copies the values out before the next row
        // refills the array.
        String[] tail = new String[17];
        for (int k20 = 0; k20 < 17; k20++)
        {
            tail[k20] = "";
        }
        String[] vals = QueryUtil.query(sql);
        // Rows are 16 values wide, so row i starts at i<<4. Example: the second row spans vals[16]
        // to vals[31]. Its first column, trimmed, becomes the cache key.
        for (int i = 0; i < (vals.length / 16); i++)
        {
            for (int k20 = 0; k20 < 16; k20++)
            {
                tail[k20] = vals[(i << 4) + k20];
            }
            ModulRecord modrec = new ModulRecord();

            modrec.fillFromRow(tail);
            String tmp = vals[(i << 4)];

            modulCache.put(tmp.trim(), modrec);
        }
    }

    public static void loadAllModuls()
    {
        // Loads every module in one query, adding or replacing entries without removing any.
        String sql = "select * from xt_modul  order by id";
        String[] tail = new String[17];
        for (int k20 = 0; k20 < 17; k20++)
        {
            tail[k20] = "";
        }
        String[] vals = QueryUtil.query(sql);
        for (int i = 0; i < (vals.length / 16); i++)
        {
            for (int k20 = 0; k20 < 16; k20++)
            {
                tail[k20] = vals[(i << 4) + k20];
            }
            ModulRecord modrec = new ModulRecord();

            modrec.fillFromRow(tail);
            String tmp = vals[(i << 4)];

            modulCache.put(tmp.trim(), modrec);
        }
    }

    // 根据模块ID返回模块实体
    public static ModulRecord getModul(String modulId)
    {
        // 默认初始化的时候给当前这个数据库的编号格式来进行设置
        dbTag = AppConfig.enabledFlag;

        // A blank id returns null, but only after dbTag has already been refreshed.
        if (TextUtils.isBlank(modulId))
        {
            return null;
        }

        if (!AppConfig.statusFlag.equalsIgnoreCase("1"))
        {
            // 如果当前的参数为动态模式，则进行缓存的更新
            loadModul(modulId);
        }
        else
        {
            // In cached mode a missing id costs one query per call. An id absent from xt_modul is
            // queried again each time, since nothing gets cached for it.
            if (modulCache.isEmpty() || modulCache.get(modulId.trim()) == null)
            {
                loadModul(modulId);
            }
        }
        ModulRecord modrec = new ModulRecord();
        // Looks up by the trimmed id, matching the trimmed keys that loadModul stores.
        modrec = (ModulRecord) modulCache.get(modulId.trim());
        return modrec;
    }

    public static String getModulTarget(HttpServletRequest request)
    {
        // modul_id takes precedence; _control_modul_id is used only when modul_id is blank.
        String modulId = request.getParameter("modul_id");
        if (TextUtils.isBlank(modulId))
        {
            modulId = request.getParameter("_control_modul_id");
        }
        if (!AppConfig.statusFlag.equalsIgnoreCase("1"))
        {
            // 如果当前的参数为动态模式，则进行缓存的更新
            loadModul(modulId);
        }
        else
        {
            if (modulCache.isEmpty() || modulCache.get(modulId.trim()) == null)
            {
                loadModul(modulId);
            }
        }
        ModulRecord modrec = new ModulRecord();
        modrec = (ModulRecord) modulCache.get(modulId.trim());
        if (modrec == null)
        {
            return "";
        }
        // Returns "" when no module matches, otherwise its target field.
        return modrec.target;
    }

    public static String getParentModul(String modulId)
    {
        if (!AppConfig.statusFlag.equalsIgnoreCase("1"))
        {
            // 如果当前的参数为动态模式，则进行缓存的更新
            loadModul(modulId);
        }
        else
        {
            if (modulCache.isEmpty() || modulCache.get(modulId.trim()) == null)
            {
                loadModul(modulId);
            }
        }
        ModulRecord modrec = new ModulRecord();
        modrec = (ModulRecord) modulCache.get(modulId);
        if (modrec == null)
        {
            return "";
        }

        // Returns "" for an unknown module, otherwise the module's parentModul field.
        return modrec.parentModul;
    }

    public static String getModulTargetById(String modulId)
    {
        if (!AppConfig.statusFlag.equalsIgnoreCase("1"))
        {
            // 如果当前的参数为动态模式，则进行缓存的更新
            loadModul(modulId);
        }
        else
        {
            if (modulCache.isEmpty() || modulCache.get(modulId.trim()) == null)
            {
                loadModul(modulId);
            }
        }
        ModulRecord modrec = new ModulRecord();
        modrec = (ModulRecord) modulCache.get(modulId);
        if (modrec == null)
        {
            return "";
        }
        return modrec.target;
    }

    public static String getModulDefaultReturn(HttpServletRequest request)
    {
        String modulId = request.getParameter("modul_id");
        if (TextUtils.isBlank(modulId))
        {
            modulId = request.getParameter("_control_modul_id");
        }
        if (!AppConfig.statusFlag.equalsIgnoreCase("1"))
        {
            // 如果当前的参数为动态模式，则进行缓存的更新
            loadModul(modulId);
        }
        else
        {
            if (modulCache.isEmpty() || modulCache.get(modulId.trim()) == null)
            {
                loadModul(modulId);
            }
        }
        ModulRecord modrec = new ModulRecord();
        // 这里获取返回信息 如果出现返回补充 就直接返回这个内容
        String resultData = "";
        modrec = (ModulRecord) modulCache.get(modulId);
        if (modrec == null)
        {
            resultData = "";
        }
        else
        {
            // returnOverride wins when it is non-blank; otherwise defaultReturn is used. Example:
            // override "" and default "m1" give "m1". A missing module or blank result gives "".
            if (!TextUtils.isBlank(modrec.returnOverride))
            {
                resultData = modrec.returnOverride;
            }
            else
            {
                resultData = modrec.defaultReturn;
            }
        }
        if (TextUtils.isBlank(resultData))
        {
            resultData = "";
        }
        return resultData;
    }

    @SneakyThrows
    public static String findControlModulId(String tableId)
    {
        // Returns the first id whose display_bill_id equals tableId, skipping ids ending in
        // PrintModul or ExcelModul. When nothing matches it throws, and the checked exception
        // escapes through SneakyThrows.
        String sql = "select id from xt_modul where display_bill_id ='" + tableId + "'" + " and id not like '%PrintModul' and id not like '%ExcelModul'";
        String[] inds = QueryUtil.query(sql);
        if (inds == null || inds.length <= 0)
        {
            throw new Exception("表单：" + tableId + " 的控制信息没有找到！");
        }
        return inds[0];
    }

    @SneakyThrows
    public static String[] getReturnInfo(HttpServletRequest request)
    {
        // results[0] receives the return module's returnAddress, and results[1] the id of that
        // return module.
        String[] results = new String[2];
        String modulId = request.getParameter("modul_id");
        if (TextUtils.isBlank(modulId))
        {
            modulId = request.getParameter("_control_modul_id");
        }
        if (!AppConfig.statusFlag.equalsIgnoreCase("1"))
        {
            // 如果当前的参数为动态模式，则进行缓存的更新
            loadModul(modulId);
        }
        else
        {
            if (modulCache.isEmpty() || modulCache.get(modulId.trim()) == null)
            {
                loadModul(modulId);
            }
        }
        // 这里获取返回信息 如果出现返回补充 就直接返回这个内容
        ModulRecord modrec = new ModulRecord();
        String resultData = "";
        modrec = (ModulRecord) modulCache.get(modulId);
        if (modrec == null)
        {
            resultData = "";
        }
        else
        {
            if (!TextUtils.isBlank(modrec.returnOverride))
            {
                resultData = modrec.returnOverride;
            }
            else
            {
                resultData = modrec.defaultReturn;
            }
        }
        if (TextUtils.isBlank(resultData))
        {
            resultData = "";
        }
        // Unlike getModulDefaultReturn, an empty return id throws LFException instead of returning
        // "".
        if (resultData.equalsIgnoreCase(""))
        {
            throw new LFException("未定义该模块的返回地址！");
        }
        // The return id is resolved through getModul, which also refreshes dbTag. It must name an
        // existing module for returnAddress to be read.
        modrec = getModul(resultData);
        results[0] = modrec.returnAddress;
        results[1] = resultData;
        return results;
    }
}
