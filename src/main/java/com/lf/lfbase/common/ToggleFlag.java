/*
 * Keeps a private static flag that starts true and that toggle() inverts on each call, with no
 * synchronization between threads.
 */
package com.lf.lfbase.common;

public final class ToggleFlag {
    private static boolean enabled = true;

    public static void toggle() {
        if (enabled) {
            enabled = false;
        } else {
            enabled = true;
        }
    }
}
