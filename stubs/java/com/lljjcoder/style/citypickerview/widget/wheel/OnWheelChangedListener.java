// 替身（stand-in）：城市选择器滚轮库的选中项变化回调。
package com.lljjcoder.style.citypickerview.widget.wheel;

public interface OnWheelChangedListener {

    /**
     * 滚轮的当前项变化时回调。
     * @param wheel 滚轮
     * @param oldValue 原来的当前项
     * @param newValue 新的当前项
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
