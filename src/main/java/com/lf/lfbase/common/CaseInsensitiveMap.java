/*
 * A raw HashMap that trims and lowercases String keys on put, get(String) and containsKey, so "
 * Code" and "code" share one entry.
 */
package com.lf.lfbase.common;

import java.util.HashMap;

public class CaseInsensitiveMap extends HashMap {
    public Object put(String key, Object value) {
        return super.put(key.trim().toLowerCase(), value);
    }

    public Object get(String key) {
        return super.get(key.trim().toLowerCase());
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(((String) key).trim().toLowerCase());
    }

    @Override
    public Object put(Object key, Object value) {
        // The cast makes any non-String key fail with ClassCastException.
        return put((String) key, value);
    }
}
