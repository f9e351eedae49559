// 替身（stand-in）：Matisse 图片/视频选择库的 MimeType，供本工程在 JVM/Robolectric 下运行。
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * 选择器可选的媒体类型；MIME 字符串由类别和小写的常量名组成，如 GIF 为 image/gif。
 */
public enum MimeType {

    /**
     * Four types only; Matisse also defines BMP, WEBP and further video types.
     */
    JPEG, PNG, GIF, MP4;

    public static Set<MimeType> ofAll() {
        return EnumSet.allOf(MimeType.class);
    }

    public static Set<MimeType> ofImage() {
        return EnumSet.of(JPEG, PNG, GIF);
    }

    public static Set<MimeType> ofVideo() {
        return EnumSet.of(MP4);
    }

    @Override
    public String toString() {
        return (this == MP4 ? "video/" : "image/") + name().toLowerCase(Locale.ROOT);
    }
}
