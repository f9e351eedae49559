// 替身（stand-in）：Matisse 的选择过滤器基类，供本工程在 JVM/Robolectric 下运行。
package com.zhihu.matisse.filter;

import android.content.Context;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.util.Set;

/**
 * 选中结果返回时，Matisse 对 MIME 类型属于 constraintTypes() 的每个条目调用 filter()，
 * 返回非 null 的原因即拒绝该条目（提示原因并从结果中去掉）。
 */
public abstract class Filter {

    /**
     * 1 KB 的字节数，如 5 * K * K 为 5 MB。
     */
    public static final int K = 1024;

    /**
     * 本过滤器要检查的类型。
     */
    protected abstract Set<MimeType> constraintTypes();

    /**
     * 返回 null 表示可选，否则返回不可选的原因。
     */
    public abstract IncapableCause filter(Context context, Item item);

    /**
     * 条目的 MIME 类型属于 constraintTypes() 时才需要过滤。
     */
    public boolean needFiltering(Context context, Item item) {
        for (MimeType type : constraintTypes()) {
            if (type.toString().equals(item.mimeType)) {
                return true;
            }
        }
        return false;
    }
}
