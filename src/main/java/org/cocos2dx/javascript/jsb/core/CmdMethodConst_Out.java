/*
 * Command names that native code sends to JS. Each value is what getCommandName returns in the
 * matching outgoing class, so renaming one means the JS side must listen for the new string.
 */
package org.cocos2dx.javascript.jsb.core;

/**
 * 原生调用cocos
 *
 */
public class CmdMethodConst_Out {

  public static final String NetworkStatusChanged = "networkStatusChanged";
  
  // 客服相关命令
  public static final String CustomerServiceGetSystemInfo = "customerServiceGetSystemInfo";
  public static final String CustomerServiceRedirectTo = "customerServiceRedirectTo";
  public static final String CustomerServiceGetUserInfo = "customerServiceGetUserInfo";
  public static final String CustomerServiceUploadMedia = "customerServiceUploadMedia";
  public static final String CustomerServiceEventTrack = "customerServiceEventTrack";
  
  // GME相关命令
  public static final String GmeEvent = "gmeEvent";
}
