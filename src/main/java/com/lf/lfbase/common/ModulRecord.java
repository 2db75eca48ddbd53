/*
 * Holds one module definition row from xt_modul. fillFromRow copies selected columns of a row
 * array into the fields, shifting every column index by AppConfig.resetCode parsed as an int. It
 * also stamps the record with ModulRegistry's current db tag and resolves its ModulType through
 * ModulTypeRegistry.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.TextUtils;

public final class ModulRecord
{
    public String modulId;
    public String modulName;
    public String modulCode;
    public String returnAddress;
    public String modulKind;
    public String target;
    public String parentModul;
    public String typeId;
    public String defaultReturn;
    public String remark;
    public String formPage;    // 表单自定义页面
    public String returnOverride;    // 返回地址补充定义
    public String sourceKey;    // 从哪个数据的 主ID获取的模块定义
    public String keyField;
    /**
     * Resolved from typeId in fillFromRow; null when no cached type has that id.
     */
    public ModulType modulType;
    public String sortOrder;

    /**
     * Needs at least 16 entries, or it returns and leaves every field unset. With a nonzero offset
     * the array must also reach index 15 plus that offset. Columns 2, 5 and 11 are not read.
     */
    public final void fillFromRow(String[] grid)
    {
        // 主ID可以动态配置
        String numId = ModulRegistry.getDbTag();
        int colNumberOffset = TextUtils.parseIntSafe(AppConfig.resetCode);
        String tmp;
        if (grid.length < (16))
        {
            return;
        }

        // Example: with offset 0, modulId comes from grid[0]. With offset 1 it comes from grid[1],
        // and returnOverride comes from grid[16].
        tmp = grid[((0) + colNumberOffset)];
        this.modulId = tmp;
        tmp = grid[((1) + colNumberOffset)];
        this.modulName = tmp;
        // 跳过代码
        tmp = grid[((3) + colNumberOffset)];
        this.modulCode = tmp;
        tmp = grid[((4) + colNumberOffset)];
        this.returnAddress = tmp;
        // 跳过 参数
        tmp = grid[((6) + colNumberOffset)];
        this.modulKind = tmp;
        tmp = grid[((7) + colNumberOffset)];
        this.target = tmp;
        tmp = grid[((8) + colNumberOffset)];
        this.parentModul = tmp;
        tmp = grid[((9) + colNumberOffset)];
        this.typeId = tmp;
        tmp = grid[((10) + colNumberOffset)];    // 默认返回信息
        this.defaultReturn = tmp;
        // 跳过获取主ID
        tmp = grid[((12) + colNumberOffset)];
        this.keyField = tmp;
        tmp = grid[((13) + colNumberOffset)];    // 表单的自定义页面
        this.formPage = tmp;
        // sourceKey takes the registry's dbTag as it stands at fill time, not a value from the
        // row.
        this.sourceKey = numId;
        this.remark = "";
        // typeId must already be set here, because the type lookup keys on it.
        this.modulType = ModulTypeRegistry.getModulType(this.typeId);
        tmp = grid[((14) + colNumberOffset)];
        this.sortOrder = tmp;

        tmp = grid[((15) + colNumberOffset)];
        this.returnOverride = tmp;    // 不为空时优先作为返回地址
    }
}
