/*
 * Checked exception carrying only a message, thrown by QDService when nd or yf is missing.
 */
package com.lf.lfbase.service;

public class LFException extends Exception {
    public LFException(String str){
        super(str);
    }
}
