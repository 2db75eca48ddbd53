/*
 * Holds one static progress value shared by every caller, plus a map from progress value to
 * message; Clear resets both to "0%" and an empty map.
 */
package com.lf.lfbase.service;

import java.util.HashMap;

public class ProcessBar {
  private static String currentProcess = "0%";
  private static HashMap messages = new HashMap();

  public ProcessBar() {
  }
  public static void setCurrentProcess(String process){
    currentProcess = process;
  }
  public static String getCurrentProcess(){
    return currentProcess;
  }
  /**
   * Also moves the current progress, and a repeated key replaces its earlier message.
   */
  public static void SetMessage(String process,String message){
    currentProcess = process;
    messages.put(process,message);
  }
  public static String GetMessage(String process){
    return (String)messages.get(process);
  }
  public static void Clear(){
    currentProcess = "0%";
    messages=new HashMap();
  }

}
