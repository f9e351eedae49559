// 替身（stand-in）：城市选择器滚轮库的文本适配器基类，供本工程在 JVM/Robolectric 下运行。
package com.lljjcoder.style.citypickerview.widget.wheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 每一项用 setItemResource 给的布局，把 getItemText 的文字填进 setItemTextResource 指定的 TextView。
 */
public abstract class AbstractWheelTextAdapter {

    protected Context context;
    protected LayoutInflater inflater;

    protected int itemResourceId;
    protected int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * 第 index 项显示的文字。
     */
    protected abstract CharSequence getItemText(int index);

    public abstract int getItemsCount();

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    /**
     * 第 index 项的视图；convertView 不为 null 时复用它。index 越界时返回 null。
     */
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        if (convertView == null) {
            // Always inflates itemResourceId, unlike the library's adapter, which builds a plain
            // styled TextView when no item layout was set. So setItemResource must come first.
            convertView = inflater.inflate(itemResourceId, parent, false);
        }
        TextView textView = convertView.findViewById(itemTextResourceId);
        textView.setText(getItemText(index));
        return convertView;
    }
}
