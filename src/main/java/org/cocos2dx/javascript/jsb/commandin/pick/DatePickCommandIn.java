package org.cocos2dx.javascript.jsb.commandin.pick;

import android.app.Activity;

import com.talvavia.bombcat.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.ResUtil;
import org.cocos2dx.javascript.util.StringUtil;
import org.cocos2dx.javascript.widget.picker.DatePickerPopWin;

/**
 * Handles the "datePicker" command by showing a date wheel popup and returning the picked date.
 */
public class DatePickCommandIn extends BaseCommandIn {

    public String defaultDate;

    @Override
    public String getCommandName() {
        return "datePicker";
    }

    @Override
    public void onCommand() {
        final Activity activity = BombApplication.getCurrentActivity();

        // Null or empty falls back to today, and the fallback is written back to the field, so
        // later runs of this object keep that date.
        if (StringUtil.isEmpty(defaultDate))
            defaultDate = getStrDate();

        // Years on the wheel run from 1900 to 2200.
        new DatePickerPopWin.Builder(activity, new DatePickerPopWin.OnDatePickedListener() {
            @Override
            public void onDatePickCompleted(int year, int month, int day, String dateDesc) {
                // Only a confirmed pick reaches this callback; results are cleared first so only
                // these four fields are sent.
                clear();
                addResult("year", year);
                addResult("month", month);
                addResult("day", day);
                addResult("dateDesc", dateDesc);
                success();
            }
        }).textConfirm(ResUtil.getString(R.string.confirm)) //text of confirm button
                .textCancel(ResUtil.getString(R.string.cancel)) //text of cancel button
                .btnTextSize(16) // button text size
                .viewTextSize(15) // pick view text size
                .colorCancel(0xff999999) //color of cancel button
                .colorConfirm(0xff009900)//color of confirm button
                .minYear(1900) //min year in loop
                .maxYear(2200) // max year in loop
                .showDayMonthYear(false) // shows like dd mm yyyy
                .dateChose(defaultDate) // date chose when init popwindow
                .build()
                .showPopWin(activity);
    }

    public String getStrDate() {
        // Fixed pattern and locale keep the default independent of the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Date date = new Date();
        return sdf.format(date);
    }

}
