/*
 * Feeds a wheel from an array kept as given; the caller sets the item layout and text ids after
 * construction. A null array counts as zero items, which lets CascadePicker show an empty wheel
 * when a parent node is missing. An index outside the array gives no text.
 */
package org.cocos2dx.javascript.jsb.commandin.pick.cascade;

import android.content.Context;

import com.lljjcoder.style.citypickerview.widget.wheel.adapters.AbstractWheelTextAdapter;

/**
 * 滚轮文本适配器，CascadeData 显示其 value，其他类型显示 toString()。
 */
public class CascadeWheelAdapter<T> extends AbstractWheelTextAdapter {
    private T[] items;

    /**
     * Constructor
     * @param context the current context
     * @param items the items
     */
    public CascadeWheelAdapter(Context context, T[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index >= 0 && index < items.length) {
            T item = items[index];

            if (item instanceof CascadeData){
                CascadeData data = (CascadeData) item;
                return data.value;
            }

            return item.toString();
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        if (items == null)
            return 0;
        return items.length;
    }
}
