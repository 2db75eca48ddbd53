package com.lf.lfbase.service;

import com.lf.lfbase.common.AppConfig;

/**
 * 常量类
 */
public class Const {

	// 系统路径
	public static String path = AppConfig.adminPath;

}
