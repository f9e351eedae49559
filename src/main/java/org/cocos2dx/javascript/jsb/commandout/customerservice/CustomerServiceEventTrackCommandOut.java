/*
 * Outgoing customer-service tracking event built from a received JSON object; the constructor
 * normalizes the key and value, and each instance carries its own random UUID callback.
 */
package org.cocos2dx.javascript.jsb.commandout.customerservice;

import java.util.UUID;

import org.cocos2dx.javascript.jsb.core.BaseCommandOut;
import org.cocos2dx.javascript.jsb.core.CmdMethodConst_Out;
import org.json.JSONObject;

public class CustomerServiceEventTrackCommandOut extends BaseCommandOut {
  private final String callback = UUID.randomUUID().toString();

  public final String event_key;
  public final String event_value;

  public CustomerServiceEventTrackCommandOut(JSONObject jsonObject){
    Object tempKey = jsonObject.opt("event_key");
    // Only a string key is kept; a number, a nested object or an absent key leaves event_key null.
    if (tempKey instanceof String){
      this.event_key = (String) tempKey;
    }else {
      this.event_key = null;
    }
    // Missing or JSON-null values become "{}"; anything else becomes its text, so a nested object
    // stays its JSON text and 5 becomes "5".
    this.event_value = jsonObject.isNull("event_value") ? "{}" : jsonObject.opt("event_value").toString();
  }

  @Override
  public String getCommandName() {
    return CmdMethodConst_Out.CustomerServiceEventTrack;
  }

  @Override
  public String getCallback() {
    return callback;
  }
}
