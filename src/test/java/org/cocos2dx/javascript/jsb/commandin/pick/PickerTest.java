/*
 * Robolectric tests that open the date, time, cascade and city pickers, either through
 * TestActivity's debug buttons or through Script.request. Each test then turns the NumberPicker or
 * WheelView wheels and closes the popup with confirm or cancel. popup() finds the newest popup
 * window and stores it in pop, and view(), click() and confirmedIndex() search only inside that
 * popup, so popup() must run after each picker is opened. Answers are read from Script's response
 * list, and ok() requires code 200 and returns the params object.
 */
package org.cocos2dx.javascript.jsb.commandin.pick;

import android.view.View;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.lljjcoder.style.citypickerview.widget.wheel.WheelView;
import com.talvavia.bombcat.R;

import org.cocos2dx.javascript.Script;
import org.cocos2dx.javascript.TestActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * 日期、时间、级联、城市选择：从调试页面的按钮或脚本请求打开弹窗，操作滚轮后确定或取消。
 */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    /**
     * Both the cascade and city popups are confirmed with the city-picker library's tv_confirm,
     * while the date and time popups use the app's own R.id.btn_confirm.
     */
    private static final int CONFIRM = com.lljjcoder.style.citypickerview.R.id.tv_confirm;

    private TestActivity activity;
    /**
     * Set by popup() and replaced on every call, so view() and click() always act on the newest
     * picker.
     */
    private PopupWindow pop;

    @Before
    public void setUp() {
        // Responses are cleared before each test, so the size checks below count only this test's
        // replies.
        Script.clear();
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    @Test
    public void datePickerShowsTodayOrDefaultAndAnswersOnConfirmOnly() throws Exception {
        activity.btnDatePick(null);
        NumberPicker year = popup().getContentView().findViewById(R.id.picker_year);
        Calendar today = Calendar.getInstance();
        // A date picker opened from the button with no defaultDate allows years 1900 to 2200 and
        // starts on today.
        assertEquals(1900, year.getMinValue());
        assertEquals(2200, year.getMaxValue());
        assertEquals(today.get(Calendar.YEAR), year.getValue());
        assertEquals(today.get(Calendar.MONTH) + 1, this.<NumberPicker>view(R.id.picker_month).getValue());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), this.<NumberPicker>view(R.id.picker_day).getValue());
        click(R.id.btn_cancel);
        // Cancel closes the popup but adds no response at all.
        assertTrue(Script.responses().isEmpty());

        // 2008-02-29 is a leap day, so the day wheel must allow 29 for February. Confirming
        // without turning any wheel echoes month 2 (counted from 1, not 0) and a zero-padded
        // dateDesc.
        Script.request("datePicker", "{\"defaultDate\":\"2008-02-29\"}");
        popup();
        click(R.id.btn_confirm);
        JSONObject params = ok();
        assertEquals(2008, params.getInt("year"));
        assertEquals(2, params.getInt("month"));
        assertEquals(29, params.getInt("day"));
        assertEquals("2008-02-29", params.getString("dateDesc"));
    }

    @Test
    public void timePickerIs24HourAndAnswersHourMinute() throws Exception {
        activity.btnTimePick(null);
        NumberPicker hour = popup().getContentView().findViewById(R.id.picker_hour);
        assertEquals(0, hour.getMinValue());
        assertEquals(23, hour.getMaxValue());
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), hour.getValue());
        hour.setValue(21);
        this.<NumberPicker>view(R.id.picker_minute).setValue(5);
        click(R.id.btn_confirm);
        JSONObject params = ok();
        assertEquals(21, params.getInt("hour"));
        assertEquals(5, params.getInt("minute"));
        // The answer holds exactly the two keys hour and minute, with no seconds or date.
        assertEquals(2, params.length());
    }

    @Test
    public void cascadePickerShowsTypeWheelsWithDefaults() throws Exception {
        activity.btnCascadePick1(null);
        popup();
        // For type 1 only the first wheel shows. Each hidden wheel is reported as -1 in
        // selectedIndex, and the button's default puts the first wheel at index 1.
        assertEquals(View.GONE, view(R.id.id_cascade_2).getVisibility());
        assertEquals(View.GONE, view(R.id.id_cascade_3).getVisibility());
        assertEquals("[1,-1,-1]", confirmedIndex());

        activity.btnCascadePick2(null);
        popup();
        assertEquals(View.GONE, view(R.id.id_cascade_3).getVisibility());
        assertEquals("[1,1,-1]", confirmedIndex());

        // 超出范围的默认项被忽略，停在第一项
        Script.request("cascadePicker", "{\"type\":2,\"defaultSelectedIndex\":[5,1],\"data\":"
                + ReflectionHelpers.getField(activity, "cascadeData") + "}");
        popup();
        // The 5 is past the end of the first level and falls back to 0, while the valid 1 for the
        // second wheel is kept, giving [0,1,-1].
        assertEquals("[0,1,-1]", confirmedIndex());
    }

    @Test
    public void cascadePickerChangingAWheelRefillsTheOnesBelow() throws Exception {
        activity.btnCascadePick3(null);
        popup();
        WheelView wheel2 = view(R.id.id_cascade_2);
        WheelView wheel3 = view(R.id.id_cascade_3);
        // Button 3 preselects the third wheel at index 1. Moving the first wheel to 0 refills both
        // lower wheels and resets them to 0.
        assertEquals(1, wheel3.getCurrentItem());
        this.<WheelView>view(R.id.id_cascade_1).setCurrentItem(0);
        assertEquals(0, wheel2.getCurrentItem());
        assertEquals(0, wheel3.getCurrentItem());
        wheel3.setCurrentItem(1);
        assertEquals("[0,0,1]", confirmedIndex());

        // 取消不回复
        activity.btnCascadePick3(null);
        popup();
        click(com.lljjcoder.style.citypickerview.R.id.tv_cancel);
        // The count is still 1: only the confirm earlier in this test replied, and the cancel
        // added nothing.
        assertEquals(1, Script.responses().size());
    }

    @Test
    public void cascadePickerWithoutLowerDataEmptiesTheWheelsBelow() throws Exception {
        // 顶层数据为空也照常弹出
        Script.request("cascadePicker", "{\"type\":3,\"data\":[]}");
        popup();
        // With empty data every wheel is empty, yet each of the three is still reported as index
        // 0.
        assertEquals("[0,0,0]", confirmedIndex());

        // 第一滚轮换到没有下级的项：第三滚轮随之清空
        Script.request("cascadePicker", "{\"type\":3,\"defaultSelectedIndex\":[0,0,1],\"data\":[{\"value\":\"甲\","
                + "\"child\":[{\"value\":\"子\",\"child\":[{\"value\":\"一\"},{\"value\":\"二\"}]}]},{\"value\":\"乙\"}]}");
        popup();
        this.<WheelView>view(R.id.id_cascade_1).setCurrentItem(1);
        // 甲 has a child 子 with 一 and 二, while 乙 has no child. Moving the first wheel to 乙 resets
        // wheel 2 to 0 and empties wheel 3, so the previous third index 1 becomes 0.
        assertEquals("[1,0,0]", confirmedIndex());
    }

    @Test
    public void cityPickerPreselectsByNameAndAnswersNames() throws Exception {
        activity.btnCityPick(null);
        popup();
        click(CONFIRM);
        JSONObject params = ok();
        // The button's defaults are 广东 and 广州, and the answer gives the bare names without the 省
        // or 市 suffix.
        assertEquals("广东", params.getString("province"));
        assertEquals("广州", params.getString("city"));

        // 带“省”“市”也认；换省后市滚轮换成该省的城市
        Script.request("cityPicker", "{\"defaultProvince\":\"湖北省\",\"defaultCity\":\"武汉市\"}");
        popup();
        WheelView provinces = view(R.id.id_cascade_1);
        // A non-zero index shows that 湖北省 matched a province other than the first. Index 0 is 北京,
        // and its city wheel starts with 北京.
        assertTrue(provinces.getCurrentItem() > 0);
        provinces.setCurrentItem(0);
        click(CONFIRM);
        params = ok();
        assertEquals("北京", params.getString("province"));
        assertEquals("北京", params.getString("city"));
    }

    private PopupWindow popup() {
        Script.idle(200);
        pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The assertion message is the response list, so a picker that failed with an error reply
        // shows why.
        assertTrue(String.valueOf(Script.responses()), pop != null && pop.isShowing());
        return pop;
    }

    private <T extends View> T view(int id) {
        return pop.getContentView().findViewById(id);
    }

    /** 点按钮，弹窗随之关闭 */
    private void click(int id) {
        view(id).performClick();
        Script.idle(200);
        // Both confirm and cancel must close the popup.
        assertFalse(pop.isShowing());
    }

    private String confirmedIndex() throws Exception {
        click(CONFIRM);
        return ok().getJSONArray("selectedIndex").toString();
    }

    private static JSONObject ok() throws Exception {
        JSONObject response = Script.lastResponse();
        // The whole response JSON is the failure message, so a non-200 answer shows its error
        // text.
        assertEquals(response.toString(), 200, response.getInt("code"));
        return response.getJSONObject("params");
    }
}
