/*
 * Links a source bill table to a target table, with titles, number columns and detail module.
 */
package com.lf.lfbase.common;

public final class BillRelation
{
  public String sourceTable;
  public String targetTable;
  public String targetTitle;
  public String targetNoItem;
  public String sourceNoItem;
  public String detailModul;
}
