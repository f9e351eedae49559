/*
 * Holds a user's session id, numeric user id and token as public fields.
 */
package org.cocos2dx.javascript.jsb.bean;

public class UserInfo {
  public String sid_new; //sid
  public long uid;
  public String token;
}
