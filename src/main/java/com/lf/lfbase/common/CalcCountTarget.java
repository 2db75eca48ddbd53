/*
 * Plain record of a derived statistic: the ids of two source targets plus the operator that
 * combines them.
 */
package com.lf.lfbase.common;

/**
 * 统计计算项目（xt_count_target_operate：由两个统计项目运算得出）
 */
public final class CalcCountTarget {

	public String id;

	public String countId;

	public String title;

	public String valueType;

	public String firstTargetId;

	public String secondTargetId;

	public String operate;

}
