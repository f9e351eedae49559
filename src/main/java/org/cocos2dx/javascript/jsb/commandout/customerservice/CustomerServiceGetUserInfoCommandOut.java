/*
 * Outgoing customer-service user-info request with no payload fields, only its command name and a
 * random UUID callback created once per instance.
 */
package org.cocos2dx.javascript.jsb.commandout.customerservice;

import java.util.UUID;

import org.cocos2dx.javascript.jsb.core.BaseCommandOut;
import org.cocos2dx.javascript.jsb.core.CmdMethodConst_Out;

public class CustomerServiceGetUserInfoCommandOut extends BaseCommandOut {
  private final String callback = UUID.randomUUID().toString();

  @Override
  public String getCommandName() {
    return CmdMethodConst_Out.CustomerServiceGetUserInfo;
  }

  @Override
  public String getCallback() {
    return callback;
  }
}
