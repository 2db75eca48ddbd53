/*
 * Keeps one static case-insensitive map of conditions, shared by all callers, which clear()
 * empties.
 */
package com.lf.lfbase.common;

public final class CacheHolder {
  private static CaseInsensitiveMap allConditions = new CaseInsensitiveMap();

  public static void clear() {
    allConditions.clear();
  }
}
