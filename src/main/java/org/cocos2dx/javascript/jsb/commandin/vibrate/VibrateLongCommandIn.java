/*
 * Handles the JS command named by VIBRATE_LONG by vibrating for 400 milliseconds through the
 * current activity's vibrator service; it adds no result fields and calls neither success nor
 * fail.
 */
package org.cocos2dx.javascript.jsb.commandin.vibrate;

import android.app.Service;
import android.os.Vibrator;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.jsb.core.CmdMethodConst_In;

public class VibrateLongCommandIn extends BaseCommandIn {
  @Override
  public String getCommandName() {
    return CmdMethodConst_In.VIBRATE_LONG;
  }

  @Override
  public void onCommand() {
    Vibrator vib = (Vibrator) BombApplication.getCurrentActivity().getSystemService(Service.VIBRATOR_SERVICE);
    vib.vibrate(400);
  }
}
