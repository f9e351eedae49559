/*
 * Outgoing customer-service redirect holding one url, stored as given with no checks, plus a
 * random UUID callback created once per instance so separate requests get distinct ids.
 */
package org.cocos2dx.javascript.jsb.commandout.customerservice;

import java.util.UUID;

import org.cocos2dx.javascript.jsb.core.BaseCommandOut;
import org.cocos2dx.javascript.jsb.core.CmdMethodConst_Out;

public class CustomerServiceRedirectToCommandOut extends BaseCommandOut {
  private final String callback = UUID.randomUUID().toString();

  public final String url;

  public CustomerServiceRedirectToCommandOut(String url) {
    this.url = url;
  }

  @Override
  public String getCommandName() {
    return CmdMethodConst_Out.CustomerServiceRedirectTo;
  }

  @Override
  public String getCallback() {
    return callback;
  }
}
