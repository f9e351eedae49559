/*
 * Outgoing customer-service upload request holding one file path, stored as given without checks
 * or file access, plus a per-instance random UUID callback that identifies this request.
 */
package org.cocos2dx.javascript.jsb.commandout.customerservice;

import java.util.UUID;

import org.cocos2dx.javascript.jsb.core.BaseCommandOut;
import org.cocos2dx.javascript.jsb.core.CmdMethodConst_Out;

public class CustomerServiceUploadMediaCommandOut extends BaseCommandOut {
  private final String callback = UUID.randomUUID().toString();

  public final String filePath;

  public CustomerServiceUploadMediaCommandOut(String filePath) {
    this.filePath = filePath;
  }

  @Override
  public String getCommandName() {
    return CmdMethodConst_Out.CustomerServiceUploadMedia;
  }

  @Override
  public String getCallback() {
    return callback;
  }
}
