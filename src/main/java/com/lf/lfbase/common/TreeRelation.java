package com.lf.lfbase.common;

/**
 * 关联关系，用于生成单据树
 * 
 */
public final class TreeRelation {
	// 源表
	public String sourceTable;
	// 目标表
	public String targetTable;
	// 从源表到目标表的数据过滤(本条源表记录，转到目标表的哪些记录)
	public String sourceToTargetFilter;
	// 从目标表到源表的数据过滤(本条目标表记录，转到源表的哪些记录)
	public String targetToSourceFilter;

}
