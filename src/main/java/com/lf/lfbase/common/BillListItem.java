/*
 * Holds one list entry: its module id and the field names to show.
 */
package com.lf.lfbase.common;

public final class BillListItem
{
  public String modul;
  public String[] fields;
}
