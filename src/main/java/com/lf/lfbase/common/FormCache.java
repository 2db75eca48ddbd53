/*
 * Thin wrapper over a HashMap in which every method locks the instance, so one shared cache can be
 * read and written from several threads.
 */
package com.lf.lfbase.common;

import java.util.HashMap;

/**
 * 定义缓存：按编号存放已经载入的定义对象（列表、权限、提示等），也用作导入时的查重表。
 * 多个请求同时读写同一个静态缓存，因此各方法都是同步的；可以存放空值，用作“已载入但没有记录”的占位。
 */
public class FormCache {
	private final HashMap<String, Object> entries = new HashMap<String, Object>();

	public synchronized Object get(String key) {
		return entries.get(key);
	}

	/**
	 * Returns the previous value; null means either no entry or a stored null placeholder.
	 */
	public synchronized Object put(String key, Object value) {
		return entries.put(key, value);
	}

	public synchronized Object remove(String key) {
		return entries.remove(key);
	}

	public synchronized void clear() {
		entries.clear();
	}

	public synchronized boolean isEmpty() {
		return entries.isEmpty();
	}

	public synchronized int size() {
		return entries.size();
	}
}
