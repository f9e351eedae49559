/*
 * Plain holder pairing a numeric order id with a parameter string.
 */
package org.cocos2dx.javascript.jsb.bean;

public class AliPayOrder {
  public long order_id;
  public String param_str;
}
