// 替身（stand-in）：Matisse 的媒体条目，交给过滤器判断是否可选。
package com.zhihu.matisse.internal.entity;

import android.net.Uri;

/**
 * 一个被选中的文件：uri、MIME 类型、字节数，图片另有像素宽高（读不到时为 0）。
 */
public class Item {

    public final Uri uri;
    public final String mimeType;
    public final long size;
    /**
     * Matisse's Item has no width or height; it has an id and a duration instead.
     */
    public final int width;
    public final int height;

    public Item(Uri uri, String mimeType, long size, int width, int height) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.size = size;
        this.width = width;
        this.height = height;
    }
}
