/*
 * Handles the cascadePicker command by opening a CascadePicker on the current activity, built from
 * this object's fields. On confirm it clears earlier results, adds the chosen indices as
 * selectedIndex and signals success.
 */
package org.cocos2dx.javascript.jsb.commandin.pick.cascade;

import android.app.Activity;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;

public class CascadeCommandIn extends BaseCommandIn {

    public int type; //级联层数（1-3）

    /**
     * CascadePicker sets this field to null after the first fill of the wheels, so defaults apply
     * only once.
     */
    public int[] defaultSelectedIndex; //需要默认选中第几项，可为空，可填入0，可填入0,1

    public CascadeData[] data;

    @Override
    public String getCommandName() {
        return "cascadePicker";
    }

    @Override
    public void onCommand() {
        final Activity activity = BombApplication.getCurrentActivity();

        new CascadePicker(activity,this,new CascadePickListener() {
            @Override
            public void onSelect(int[] selectedIndex) {
                clear();
                addResult("selectedIndex", selectedIndex);
                success();
            }
        }).show();
    }
}
