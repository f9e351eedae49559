/*
 * Plugs into the Matisse picker to make GIFs unselectable when they are too narrow, too short or
 * too large; other media types pass untouched.
 */
package org.cocos2dx.javascript.jsb.commandin.pic;

import android.content.Context;

import com.talvavia.bombcat.R;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.util.EnumSet;
import java.util.Set;

/**
 * 选图过滤：GIF 宽或高小于最小值、或文件大于上限时不可选。
 */
public class GifSizeFilter extends Filter {

    private final int mMinWidth;
    private final int mMinHeight;
    private final int mMaxSize;

    /**
     * @param minWidth  最小宽（px）
     * @param minHeight 最小高（px）
     * @param maxSizeInBytes 最大字节数
     */
    public GifSizeFilter(int minWidth, int minHeight, int maxSizeInBytes) {
        mMinWidth = minWidth;
        mMinHeight = minHeight;
        mMaxSize = maxSizeInBytes;
    }

    @Override
    protected Set<MimeType> constraintTypes() {
        // Limits the filter to GIFs; needFiltering below checks an item against this set.
        return EnumSet.of(MimeType.GIF);
    }

    @Override
    public IncapableCause filter(Context context, Item item) {
        // Returning null marks the item as selectable.
        if (!needFiltering(context, item))
            return null;

        // Limits are inclusive: a GIF exactly minWidth wide or exactly maxSize bytes passes, while
        // one pixel narrower is rejected.
        if (item.width < mMinWidth || item.height < mMinHeight || item.size > mMaxSize) {
            // The message shows the minimum width and the size limit divided by K squared.
            return new IncapableCause(context.getString(R.string.error_gif, mMinWidth, mMaxSize / (K * K)));
        }
        return null;
    }
}
