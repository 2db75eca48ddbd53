/*
 * Holds a bill list's title, its module id and its item entries.
 */
package com.lf.lfbase.common;

public final class BillList
{
  public String title;
  public String modul;
  public BillListItem[] items;
}
