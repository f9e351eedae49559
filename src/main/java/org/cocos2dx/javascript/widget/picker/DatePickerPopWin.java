/*
 * Builds a popup at the bottom of the screen with year, month and day wheels, configured entirely
 * from a Builder. The Builder holds the texts, colors, sizes, year range, initial date and
 * listener. The constructor inflates the layout, seeds the wheels from the initial date, and makes
 * year and month changes recompute how many days the day wheel offers. Confirm reads the three
 * wheels, formats them as yyyy-MM-dd and passes both the numbers and the string to the listener;
 * cancel and confirm both dismiss. Months are 1-based everywhere except where a Calendar is read
 * or set.
 */
package org.cocos2dx.javascript.widget.picker;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvavia.bombcat.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.cocos2dx.javascript.util.JsbLogUtil;

/**
 * 日期选择弹窗：年、月、日三个滚轮，显示在页面底部。
 * 月份和日期从 1 开始；日的范围随年、月变化。
 */
public class DatePickerPopWin extends PopupWindow implements View.OnClickListener {

    private static final String TAG = "DatePickerPopWin";

    /**
     * Kept after construction because onClick takes the listener from it.
     */
    private final Builder builder;
    private final View contentView;
    private final TextView btnCancel;
    private final TextView btnConfirm;
    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;

    private DatePickerPopWin(Builder builder) {
        this.builder = builder;
        Context context = builder.context;

        contentView = LayoutInflater.from(context).inflate(R.layout.layout_date_picker, null);
        btnCancel = contentView.findViewById(R.id.btn_cancel);
        btnConfirm = contentView.findViewById(R.id.btn_confirm);
        yearPicker = contentView.findViewById(R.id.picker_year);
        monthPicker = contentView.findViewById(R.id.picker_month);
        dayPicker = contentView.findViewById(R.id.picker_day);

        btnCancel.setText(builder.textCancel);
        btnCancel.setTextColor(builder.colorCancel);
        btnCancel.setTextSize(builder.btnTextSize);
        btnCancel.setOnClickListener(this);
        btnConfirm.setText(builder.textConfirm);
        btnConfirm.setTextColor(builder.colorConfirm);
        btnConfirm.setTextSize(builder.btnTextSize);
        btnConfirm.setOnClickListener(this);

        // 初始日期：dateChose（yyyy-MM-dd），解析不了就用今天
        Calendar calendar = Calendar.getInstance();
        // An empty or malformed string makes parse throw ParseException, which leaves the calendar
        // at the current date. The default dateChose is empty, so with no value set the wheels
        // start at today. Parsing is lenient, so 2024-02-30 rolls over to 1 March 2024 instead of
        // failing.
        try {
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(builder.dateChose));
        } catch (ParseException e) {
            JsbLogUtil.e(TAG, "日期格式不对: " + builder.dateChose);
        }

        yearPicker.setMinValue(builder.minYear);
        yearPicker.setMaxValue(builder.maxYear);
        // Wrapping is turned off before setValue, so an initial year outside minYear..maxYear is
        // pinned to the nearest bound instead of wrapping round.
        yearPicker.setWrapSelectorWheel(false);
        yearPicker.setValue(calendar.get(Calendar.YEAR));

        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Calendar months run 0 to 11, hence the + 1 to match the 1..12 wheel.
        monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);

        dayPicker.setMinValue(1);
        // Set before setValue so the initial day is checked against the real length of that month.
        dayPicker.setMaxValue(daysOf(yearPicker.getValue(), monthPicker.getValue()));
        dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));

        NumberPicker.OnValueChangeListener refreshDays = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // 超出新月份天数时，NumberPicker 自动落到最后一天
                dayPicker.setMaxValue(daysOf(yearPicker.getValue(), monthPicker.getValue()));
            }
        };
        // The day wheel gets no listener, since changing the day never changes the month length.
        yearPicker.setOnValueChangedListener(refreshDays);
        monthPicker.setOnValueChangedListener(refreshDays);

        for (NumberPicker picker : new NumberPicker[]{yearPicker, monthPicker, dayPicker}) {
            // Stops the wheel's inner text field from taking focus, so taps scroll the wheel
            // instead of opening a keyboard for typed input.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // NumberPicker 的字号到 API 29 才能设置
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // This setter takes pixels, unlike TextView.setTextSize(float), which takes sp, so
                // the sp value is converted first.
                picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        builder.viewTextSize, context.getResources().getDisplayMetrics()));
            }
        }

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.FadeInPopWin);
        setBackgroundDrawable(new ColorDrawable());
        setTouchable(true);
        // 点外面不关闭，只通过取消、确定关闭
        setOutsideTouchable(false);
        // A focusable popup receives key events, so the back key dismisses it as well as the two
        // buttons.
        setFocusable(true);
    }

    /**
     * 某年某月的天数，month 从 1 开始
     */
    private static int daysOf(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time fields so only the date set next counts. For example,
        // daysOf(2024, 2) sets 2024, month index 1, day 1, and getActualMaximum returns 29;
        // daysOf(2023, 2) returns 28.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 在页面底部显示
     */
    public void showPopWin(Activity activity) {
        // Anchored to the activity's decor view with zero offsets, so the popup sits flush with
        // the bottom of the window.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        if (v == btnConfirm) {
            int year = yearPicker.getValue();
            int month = monthPicker.getValue();
            int day = dayPicker.getValue();
            // Zero-padded: year 2024, month 3, day 5 becomes "2024-03-05".
            String dateDesc = String.format(Locale.CHINA, "%04d-%02d-%02d", year, month, day);
            builder.listener.onDatePickCompleted(year, month, day, dateDesc);
        }
        // Runs for both buttons; when confirming, it runs after the listener.
        dismiss();
    }

    public static class Builder {
        private final Activity context;
        private final OnDatePickedListener listener;

        /**
         * Inclusive bounds of the year wheel.
         */
        private int minYear = 1900;
        private int maxYear = 2200;
        private String textCancel = "取消";
        private String textConfirm = "确定";
        /**
         * Empty by default, which the constructor turns into today's date.
         */
        private String dateChose = "";
        /**
         * Button text colors as ARGB ints, fully opaque by default.
         */
        private int colorCancel = 0xff999999;
        private int colorConfirm = 0xff009900;
        /**
         * Both sizes are in sp: the buttons use TextView's sp setter, and the wheels convert from
         * sp to pixels.
         */
        private int btnTextSize = 16;
        private int viewTextSize = 25;

        /**
         * The listener is invoked whenever confirm is pressed, so it must be non-null.
         */
        public Builder(Activity context, OnDatePickedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder minYear(int minYear) {
            this.minYear = minYear;
            return this;
        }

        public Builder maxYear(int maxYear) {
            this.maxYear = maxYear;
            return this;
        }

        public Builder textCancel(String textCancel) {
            this.textCancel = textCancel;
            return this;
        }

        public Builder textConfirm(String textConfirm) {
            this.textConfirm = textConfirm;
            return this;
        }

        /**
         * 初始日期，格式 yyyy-MM-dd
         */
        public Builder dateChose(String dateChose) {
            this.dateChose = dateChose;
            return this;
        }

        public Builder colorCancel(int colorCancel) {
            this.colorCancel = colorCancel;
            return this;
        }

        public Builder colorConfirm(int colorConfirm) {
            this.colorConfirm = colorConfirm;
            return this;
        }

        /**
         * 按钮字号（sp）
         */
        public Builder btnTextSize(int btnTextSize) {
            this.btnTextSize = btnTextSize;
            return this;
        }

        /**
         * 滚轮字号（sp）
         */
        public Builder viewTextSize(int viewTextSize) {
            this.viewTextSize = viewTextSize;
            return this;
        }

        /**
         * 调用方只传 false：滚轮总是按年、月、日排列
         */
        public Builder showDayMonthYear(boolean showDayMonthYear) {
            return this;
        }

        public DatePickerPopWin build() {
            return new DatePickerPopWin(this);
        }
    }

    /**
     * 只有点确定才回调
     */
    public interface OnDatePickedListener {
        /**
         * month and day are 1-based; dateDesc is the same date written as yyyy-MM-dd.
         */
        void onDatePickCompleted(int year, int month, int day, String dateDesc);
    }
}
