/*
 * Holds one rule, read by BusinessControlValidator, that makes listed inputs mandatory when a
 * switch field is on.
 */
package com.lf.lfbase.common;

public final class BusinessControl {
    public String moduleName;           // 模块名称，必须与单据表名称一致
    public String paramName;            // 在提交单据时所包含的某个开关字段的名称
    public String[] requiredParams;     // 如果某功能开关置为1，则以下的input字段必须都不能为空或0
    public String errorMessage;         // 错误信息
}
