/*
 * Twin of the long vibrate command, for VIBRATE_SHORT, and differs only in duration: a brief 15
 * millisecond tap instead of 400. It likewise adds no result and reports no success or failure.
 */
package org.cocos2dx.javascript.jsb.commandin.vibrate;

import android.app.Service;
import android.os.Vibrator;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.jsb.core.CmdMethodConst_In;

public class VibrateShortCommandIn extends BaseCommandIn {
  @Override
  public String getCommandName() {
    return CmdMethodConst_In.VIBRATE_SHORT;
  }

  @Override
  public void onCommand() {
    Vibrator vib = (Vibrator) BombApplication.getCurrentActivity().getSystemService(Service.VIBRATOR_SERVICE);
    vib.vibrate(15);
  }
}
