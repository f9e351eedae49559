/*
 * Builds a popup at the bottom of the screen with hour and minute wheels, configured from a
 * Builder that holds texts, colors, text sizes and the listener. Both wheels start at the current
 * time and show zero-padded labels. On confirm, the chosen values are passed on with an HH:mm
 * string and a morning or afternoon label taken from string resources. Cancel and confirm both
 * dismiss, but only confirm calls the listener.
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

import java.util.Calendar;
import java.util.Locale;

/**
 * 时间选择弹窗：时（24 小时制）、分两个滚轮，显示在页面底部，初始为当前时间。
 */
public class TimePickerPopWin extends PopupWindow implements View.OnClickListener {

    private final Builder builder;
    private final View contentView;
    private final TextView btnCancel;
    private final TextView btnConfirm;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    /**
     * Localized morning and afternoon labels at index 0 and 1, loaded once from resources.
     */
    private final String[] meridians;

    private TimePickerPopWin(Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        meridians = new String[]{context.getString(R.string.am), context.getString(R.string.pm)};

        contentView = LayoutInflater.from(context).inflate(R.layout.layout_time_picker, null);
        btnCancel = contentView.findViewById(R.id.btn_cancel);
        btnConfirm = contentView.findViewById(R.id.btn_confirm);
        hourPicker = contentView.findViewById(R.id.picker_hour);
        minutePicker = contentView.findViewById(R.id.picker_minute);

        btnCancel.setText(builder.textCancel);
        btnCancel.setTextColor(builder.colorCancel);
        btnCancel.setTextSize(builder.btnTextSize);
        btnCancel.setOnClickListener(this);
        btnConfirm.setText(builder.textConfirm);
        btnConfirm.setTextColor(builder.colorConfirm);
        btnConfirm.setTextSize(builder.btnTextSize);
        btnConfirm.setOnClickListener(this);

        Calendar calendar = Calendar.getInstance();
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        // The label array has one entry per value in the range set just above, 24 here, as
        // NumberPicker expects. getValue still returns the plain ints 0 to 23.
        hourPicker.setDisplayedValues(twoDigits(0, 23));
        // HOUR_OF_DAY runs 0 to 23, so it matches the wheel directly.
        hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setDisplayedValues(twoDigits(0, 59));
        minutePicker.setValue(calendar.get(Calendar.MINUTE));

        for (NumberPicker picker : new NumberPicker[]{hourPicker, minutePicker}) {
            // Keeps the inner text field from taking focus, so the wheel is only scrolled and
            // never typed into.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // NumberPicker 的字号到 API 29 才能设置
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Pixels are required here, so the sp setting is converted with the current
                // display metrics.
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
        // A focusable popup receives key events, so the back key also dismisses it.
        setFocusable(true);
    }

    /**
     * 两位数的滚轮文字，如 00、05
     */
    private static String[] twoDigits(int min, int max) {
        // The range is inclusive, so there are max - min + 1 slots. twoDigits(0, 59) yields 60
        // labels from "00" to "59", each stored at index i - min.
        String[] values = new String[max - min + 1];
        for (int i = min; i <= max; i++) {
            values[i - min] = String.format(Locale.CHINA, "%02d", i);
        }
        return values;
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
            int hour = hourPicker.getValue();
            int minute = minutePicker.getValue();
            // Hours 0 to 11 get the first label and 12 to 23 the second; hour 13 and minute 5 give
            // the afternoon label and "13:05".
            String amPm = hour < 12 ? meridians[0] : meridians[1];
            String time = String.format(Locale.CHINA, "%02d:%02d", hour, minute);
            builder.listener.onTimePickCompleted(hour, minute, amPm, time);
        }
        // Runs for both buttons; when confirming, it runs after the listener.
        dismiss();
    }

    public static class Builder {
        private final Activity context;
        private final OnTimePickListener listener;

        /**
         * Defaults used when the matching setter is not called.
         */
        private String textCancel = "取消";
        private String textConfirm = "确定";
        private int colorCancel = 0xff999999;
        private int colorConfirm = 0xff009900;
        /**
         * The button size goes to TextView as sp; the wheel size is converted from sp to pixels
         * and applied only on API 29 and up.
         */
        private int btnTextSize = 16;
        private int viewTextSize = 25;

        /**
         * The listener is invoked on every confirm, so it must be non-null.
         */
        public Builder(Activity context, OnTimePickListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * 调用方只传 false：总是 24 小时制，没有上下午滚轮
         */
        public Builder showMeridian(boolean showMeridian) {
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

        public TimePickerPopWin build() {
            return new TimePickerPopWin(this);
        }
    }

    /**
     * 只有点确定才回调
     */
    public interface OnTimePickListener {
        /**
         * hour runs 0 to 23 and time is the same value as HH:mm; am_pm is derived from hour, not
         * chosen by the user.
         */
        void onTimePickCompleted(int hour, int minute, String am_pm, String time);
    }
}
