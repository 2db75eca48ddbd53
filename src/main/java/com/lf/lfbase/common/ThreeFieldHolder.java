/*
 * Its fields are public, mutable and null until a caller assigns them.
 */
package com.lf.lfbase.common;

/**
 * 该类只持有3个String类型
 */
public final class ThreeFieldHolder {
    public String first = null;
    public String second = null;
    public String third = null;
}
