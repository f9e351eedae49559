/*
 * Base for commands that JS invokes on the native side: each subclass names its command, receives
 * the JS callback through setCallback and fills one JSResponse through addResult, then calls
 * success, fail or clear. beforeOnCommand forwards a non-empty token to UserInfoProvider.
 */
package org.cocos2dx.javascript.jsb.core;

import org.cocos2dx.javascript.base.UserInfoProvider;
import org.cocos2dx.javascript.jsb.core.in.JSResponse;
import org.cocos2dx.javascript.util.StringUtil;

/**
 * 输入命令基类(cocos 命令,注册到js里执行)
 * 输入输出JsMessage
 */
public abstract class BaseCommandIn {
  /**
   * 命令的回调,由js侧传入
   */
  private String callback;

  /**
   * 当前token
   */
  public String token;

  private JSResponse response = new JSResponse();

  /**
   * 获取命令的回调(由js侧传入)
   */
  private String getCallback() {
    return this.callback;
  }

  /**
   * 设置命令回调(由js侧传入)
   */
  public void setCallback(String callback) {
    this.callback = callback;

    // The callback is copied into the response here, so any later change must go through this
    // setter to reach it.
    response.setCallback(getCallback());
  }

  /**
   * 获取命令名称
   */
  public abstract String getCommandName();

  public BaseCommandIn addResult(String key, Object value) {
    this.response.addParam(key, value);

    // Returns this so several results can be chained before success().
    return this;
  }

  public void success() {
    this.response.success();
  }

  public void fail(String msg) {
    this.response.fail(msg);
  }

  public void clear() {
    this.response.clear();
  }

  /**
   * 命令执行
   */
  public abstract void onCommand();

  /**
   * 同步token
   */
  public void beforeOnCommand() {
    // Tokens that StringUtil treats as empty are skipped.
    if (StringUtil.isNotEmpty(token)) {
      UserInfoProvider.getInst().updateToken(token);
    }
  }
}
