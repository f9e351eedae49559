package org.cocos2dx.javascript.jsb.commandin.pick;

import android.app.Activity;
import android.util.Log;

import com.talvavia.bombcat.R;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.ResUtil;
import org.cocos2dx.javascript.widget.picker.TimePickerPopWin;

/**
 * Handles the "timePicker" command by showing a time wheel popup and returning hour and minute.
 */
public class TimePickCommandIn extends BaseCommandIn {

    @Override
    public String getCommandName() {
        return "timePicker";
    }

    @Override
    public void onCommand() {
        final Activity activity = BombApplication.getCurrentActivity();
        // No cancel callback is registered, so cancelling sends no result.
        new TimePickerPopWin.Builder(activity, new TimePickerPopWin.OnTimePickListener() {
            @Override
            public void onTimePickCompleted(int hour, int minute, String am_pm, String time) {
                // Logs at error level on every pick.
                Log.e("onTimePickCompleted", "hour=" + hour + ", minute=" + minute + ",AM_PM=" + am_pm + ",time=" + time);
                clear();
                // Only hour and minute are returned; am_pm and time are logged but not sent.
                addResult("hour", hour);
                addResult("minute", minute);
                success();
            }
        }).showMeridian(false) // shows like 12 hours (with AM and PM)
                .textConfirm(ResUtil.getString(R.string.confirm)) //text of confirm button
                .textCancel(ResUtil.getString(R.string.cancel)) //text of cancel button
                .btnTextSize(16) // button text size
                .viewTextSize(25) // pick view text size
                .colorCancel(0xff999999) //color of cancel button
                .colorConfirm(0xff009900)//color of confirm button
                .build()
                .showPopWin(activity);
    }

}
