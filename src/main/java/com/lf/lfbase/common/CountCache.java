/*
 * Loads count definitions and their groups, targets and calculated targets from the xt_count
 * tables into a static case-insensitive map keyed by trimmed count id. Each accessor calls
 * loadCounts() on every call unless AppConfig.statusFlag is "1"; in that case it loads only while
 * the map is empty. Accessors return copy() of the cached entry, not the cached object itself.
 * getCountForRequest then removes the groups and targets whose table column fails
 * PermissionChecker.canUpdateColumn, and prunes the defaults to match. Methods that read or load
 * the cache are synchronized on the class; clear() is not.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

public final class CountCache {
	
	 
	/**
	 * Holds one CountConfig per count id. Reloading overwrites entries by key; ids that no longer
	 * come back from the query stay until clear().
	 */
	private static CaseInsensitiveMap cache=new CaseInsensitiveMap();
	
	public static void clear(){
		cache.clear();
	}
		
	/**
	 * QueryUtil.query returns every row flattened into one String array, so each table is read by
	 * a fixed width: 12 for xt_count, 8 for groups, 9 for targets and 7 for operate rows. A
	 * trailing partial row is ignored by the integer division. The row, group and target scratch
	 * arrays are reused for every row.
	 */
	private static void loadCounts() {
		String sql =  "" + " select * from xt_count where list_id in (select id from xt_list)";
		
		CountConfig count;
		String[] row = new String[12];
		String[] group = new String[8];
		String[] target = new String[9];

		String[] result = QueryUtil.query(sql);
		
		for (int i = 0; i < result.length / 12; i++) {
			for (int j = 0; j < 12; j++) {
				row[j] = result[i * 12 + j];
			}
			
			String countId=result[i * 12];
			count = new CountConfig();
			if (row.length >= 12) {
				count.countId = row[0];
				count.countName = row[1];
				count.countTitle = row[2];
				count.listId = row[3];
				count.qxBmCols = TextUtils.splitTrimmed(row[4], ",");
				count.qxRyCols = TextUtils.splitTrimmed(row[5], ",");
				count.defaultTargetIds = TextUtils.splitTrimmed(row[6], ",");
				count.defaultHeadGroup = row[7];
				count.defaultLeftGroups = TextUtils.splitTrimmed(row[8], ",");
				count.ifDefine = row[9];
				count.limitTarget = row[10];
				count.compareTarget = row[11];

				//inherit some definitions from the related list definition
				ListPageBuilder listDefine = ListDefineCache.getDefine(count.listId);
			
				// The list definition replaces the qxBmCols and qxRyCols values just read from
				// columns 4 and 5. It also supplies the group and head id flags.
				count.qxBmCols = listDefine.qxBmCols;
				count.groupIds = listDefine.groupColFlags;
				count.qxRyCols = listDefine.qxRyCols;
				count.defaultHeadIds = listDefine.qxColFlags;
			}
			
			{
				// Groups, targets and calculated targets are fetched per count, using the id from
				// column 0 of the current row.
				String sqlGroups = "" + "select * from xt_count_group " + "where count_id = '" + countId + "'";
				
				String[] countGroups = QueryUtil.query(sqlGroups); 
				
				int groupCount = countGroups.length/8;
				count.countGroups = new CountGroup[groupCount]; 
				
				for (int j = 0; j < groupCount; j++) {
					for (int k = 0; k < 8; k++) {
						group[k] = countGroups[j*8+k]; 
					}
					
					count.countGroups[j] = new CountGroup(); 
					CountGroup countGroup = count.countGroups[j];
					if (group.length >= 8) {
						countGroup.groupKey = group[0];
						countGroup.countId = group[1];
						countGroup.label = group[2];
						countGroup.tableName = group[3];
						countGroup.columnName = group[4];
						countGroup.groupType = group[5];
						countGroup.segmentDefs = group[6];
						countGroup.timeUnit = group[7];
					}
				}		
			}
			
			{
				String sqlTargets = "" + "select * from xt_count_target " + "where count_id = '" + countId + "'";
				
				String[] countTargets = QueryUtil.query(sqlTargets); 
				
				int targetCount = countTargets.length/9;
				count.countTargets = new StatItem[targetCount]; 
				
				for (int j = 0; j < targetCount; j++) {
					for (int k = 0; k < 9; k++) {
						target[k] = countTargets[j*9+k]; 
					}
					
					count.countTargets[j] = new StatItem(); 
					// StatItem.load reads its own fields from the 9-value target row.
					count.countTargets[j].load(target); 
				}		
			}
			
			{
				String sqlTargets = "" + "select * from xt_count_target_operate " + "where count_id = '" + countId + "'";
				
				String[] countTargets = QueryUtil.query(sqlTargets); 
				
				int targetCount = countTargets.length/7;
				count.calcTargets = new CalcCountTarget[targetCount]; 
				for (int j = 0; j < targetCount; j++) {
					for (int k = 0; k < 7; k++) {
						target[k] = countTargets[j*7+k]; 
					}
					
					count.calcTargets[j] = new CalcCountTarget(); 
					CalcCountTarget calcTarget = count.calcTargets[j];
					if (target.length >= 7) {
						calcTarget.id = target[0];
						calcTarget.countId = target[1];
						calcTarget.title = target[2];
						calcTarget.valueType = target[3];
						calcTarget.firstTargetId = target[4];
						calcTarget.secondTargetId = target[5];
						calcTarget.operate = target[6];
					}
				}		
			}
			
			{
				//analyze target codes
				
				ArrayList al = new ArrayList(); 
				
				// Keeps only the default target ids that match a loaded target code, ignoring
				// case, in their original order. For example, defaults "a,x,b" with target codes b
				// and a give ["a","b"].
				for (int j = 0; j < count.defaultTargetIds.length; j++) {
					for (int k = 0; k < count.countTargets.length; k++) {
						if (count.defaultTargetIds[j].equalsIgnoreCase(count.countTargets[k].code)) {
							//keep only codes that still exist
							al.add(count.defaultTargetIds[j]); 
							break;
						}
					}
				}
				
				count.defaultTargetIds = (String[])al.toArray(new String[al.size()]); 
			}
			
			{
				//analyze group keys
				
				ArrayList al = new ArrayList();
				
				// The default left groups are pruned in the same way against groupKey. The head
				// group is blanked when no loaded group has its key.
				for (int j = 0; j < count.defaultLeftGroups.length; j++) {
					for (int k = 0; k < count.countGroups.length; k++) {
						if (count.defaultLeftGroups[j].equalsIgnoreCase(count.countGroups[k].groupKey)) {
							al.add(count.defaultLeftGroups[j]); 
							break;
						}
					}
				}
				
				count.defaultLeftGroups = (String[])al.toArray(new String[al.size()]);
				
				if (TextUtils.isBlank(count.defaultHeadGroup)) {
				//	there is no default head group
				}
				else {
					//check whether default head group was obsolete
					
					boolean flag = false; 
					
					for (int k = 0; k < count.countGroups.length; k++) {
						if (count.defaultHeadGroup.equalsIgnoreCase(count.countGroups[k].groupKey)) {
							flag = true; 
							break; 
						}
					}	
					
					if (!flag) {
						//drop the obsolete group
						count.defaultHeadGroup = "";
					}
				}		
			}					
				
			// The key is trimmed here, and lookups trim too, so ids with surrounding spaces still
			// match.
			cache.put(countId.trim(), count);
		}
	}		

	public static synchronized CountConfig getCountForRequest(String countId,HttpServletRequest request) {		
		try {
			int i,j ;
			CountConfig count = null;  
			
			// Any statusFlag other than "1" reloads from the database on every call.
			if ((!AppConfig.statusFlag.equalsIgnoreCase("1"))) {
				loadCounts();
			}
			else if (cache.isEmpty()) {
				loadCounts();
			}
			
			// Works on copy() of the cached definition; the permission filtering below reassigns
			// arrays on that copy.
			count = (CountConfig)cache.get(countId.trim());
			count = count.copy();
			if(count.countGroups==null || count.countTargets==null)
			{
				throw new Exception(count.countName + "统计的定义错误，缺少分组和统计项目，请找系统管理员！");
			}
			//权限验证
			{
				//构建 分组字段权限数组
				ArrayList canNotEditGroup=new ArrayList();
				// Collects the keys of groups whose table/column the request may not update. The
				// surviving groups are then rebuilt in their original order into an array sized
				// total minus denied. If no group survives, an exception is thrown.
				for(i=0;i<count.countGroups.length;i++)
				{
					if(!PermissionChecker.canUpdateColumn(request,count.countGroups[i].tableName, count.countGroups[i].columnName))
					{
						canNotEditGroup.add(count.countGroups[i].groupKey);
					}
				}
				if(canNotEditGroup.size()>0)
				{
					CountGroup[] newCountGroups=new CountGroup[count.countGroups.length-canNotEditGroup.size()];
					if(newCountGroups.length <=0)
					{
						throw new Exception("您没有 " + count.countName + "的数据权限，请找系统管理员进行数据授权！");
					}
					i=0;
					for(j=0;j<count.countGroups.length;j++)
					{
						if(!canNotEditGroup.contains(count.countGroups[j].groupKey))
						{
							newCountGroups[i++]=count.countGroups[j];
						}
					}
					count.countGroups=newCountGroups;
					
					//如果 默认的上部分组不在可见的分群中分组，则修改
					if(canNotEditGroup.contains(count.defaultHeadGroup))
					{
						//修改默认的上部分组信息
						count.defaultHeadGroup="";
					}
					//如果默认的左部分组则修改
					String defaultLeftGroup="";
					// With no left defaults, every remaining group except the head group is used.
					// Otherwise the allowed defaults other than the head group are kept. The list
					// is built as a comma-led string, for example ",a,c", and split back by
					// splitTrimmed.
					if(count.defaultLeftGroups==null)
					{//如果没有左的定义，则用上减去一个上部的分组
						for(j=0;j<count.countGroups.length;j++)
						{
							if(!count.countGroups[j].groupKey.equalsIgnoreCase(count.defaultHeadGroup))
							{
								defaultLeftGroup+=","+count.countGroups[j].groupKey;
							}
						}
					}
					else
					{
						for(j=0;j<count.defaultLeftGroups.length;j++)
						{
							if(!canNotEditGroup.contains(count.defaultLeftGroups[j])&& !count.defaultLeftGroups[j].equalsIgnoreCase(count.defaultHeadGroup))
							{
								defaultLeftGroup+=","+count.defaultLeftGroups[j];
							}
						}
					}
					count.defaultLeftGroups=TextUtils.splitTrimmed(defaultLeftGroup,",");
				}

				//构建 统计项目字段权限数组
				ArrayList canNotEditTarget=new ArrayList();
				for(i=0;i<count.countTargets.length;i++)
				{
					StatItem es=count.countTargets[i];
					// A null target is treated as not modifiable. A target's expression is split
					// on "." into table and column. Expressions with fewer than two parts skip the
					// permission check and are kept.
					boolean isCanModify = es!=null;
					if(es!=null)
					{
							String[] arr=TextUtils.splitTrimmed(es.expression,".");
							if(arr!=null && arr.length>=2)
							{
								if(!PermissionChecker.canUpdateColumn(request,arr[0], arr[1])){
									isCanModify=false;
								}
							}
					}
					if(!isCanModify)
					{
						canNotEditTarget.add(count.countTargets[i].code);
					}
				}
				if(canNotEditTarget.size()>0)
				{
					// Targets are filtered like the groups. The local named defaultLeftGroup here
					// collects target codes for defaultTargetIds: all remaining codes when none
					// are set, otherwise the defaults that were not denied.
					StatItem[] newCountTargets=new StatItem[count.countTargets.length-canNotEditTarget.size()];
					if(newCountTargets.length <=0)
					{
						throw new Exception("您没有 " + count.countName + "的数据权限，请找系统管理员进行数据授权！");
					}
					i=0;
					for(j=0;j<count.countTargets.length;j++)
					{
						if(!canNotEditTarget.contains(count.countTargets[j].code))
						{
							newCountTargets[i++]=count.countTargets[j];
						}
					}
					count.countTargets=newCountTargets;
					String defaultLeftGroup="";
					if(count.defaultTargetIds==null)
					{
						for(j=0;j<count.countTargets.length;j++)
						{
							defaultLeftGroup+=","+count.countTargets[j].code;
						}
					}
					else
					{
						for(j=0;j<count.defaultTargetIds.length;j++)
						{
							if(!canNotEditTarget.contains(count.defaultTargetIds[j]))
							{
								defaultLeftGroup+=","+count.defaultTargetIds[j];
							}
						}
					}
					count.defaultTargetIds=TextUtils.splitTrimmed(defaultLeftGroup,",");
				}
			}
			//结束权限验证
			return count;
		} catch (Throwable e) {
			// Any Throwable, including the checked Exceptions raised above for a missing
			// definition or no permission, propagates unchanged without a throws clause.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Same load rule and lookup as getCountForRequest, but without any permission filtering.
	 */
	public static synchronized CountConfig getCount(String countId) {		
		CountConfig count = null;  
		
		if ((!AppConfig.statusFlag.equalsIgnoreCase("1"))) {
			loadCounts();
		}
		else if (cache.isEmpty()) {
			loadCounts();
		}
		
		count = (CountConfig)cache.get(countId.trim());
		count = count.copy();
		return count;					
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
