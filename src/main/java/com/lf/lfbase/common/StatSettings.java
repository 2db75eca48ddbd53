/*
 * Plain holder of a setting's mode, options, default, index and label.
 */
package com.lf.lfbase.common;

public final class StatSettings {

    public int mode = 0;

    String[] options;
    String defaultValue = "0";

    int index = 0;

    String label = "";

}
