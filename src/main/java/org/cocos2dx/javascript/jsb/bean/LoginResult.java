/*
 * Public-field holder for a login's session id, user id and token.
 */
package org.cocos2dx.javascript.jsb.bean;

public class LoginResult {
  public String sid_new; //sid
  public long uid;
  public String token;
}
