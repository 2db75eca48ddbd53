/*
 * Holds public static counters, labels, a timestamp and an enabled flag, readable and writable
 * from anywhere in the process.
 */
package com.lf.lfbase.common;

public final class RuntimeFlags {
  public static int count1 = 0;

  public static int count2 = 0;

  public static String label1 = "";

  public static int count3 = 0;

  public static String label2 = "";

  public static long timestamp = 0L;

  public static boolean enabled = true;

  public static String label3 = "";
}
