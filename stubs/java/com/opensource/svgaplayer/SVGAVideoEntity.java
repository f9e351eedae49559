// 替身（stand-in）：SVGA 动画播放库的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.opensource.svgaplayer;

/**
 * 解析得到的动画数据。替身不解析动画格式，只保存读到的字节和缓存 key。
 */
public class SVGAVideoEntity {
    private final byte[] data;
    private final String cacheKey;

    public SVGAVideoEntity(byte[] data, String cacheKey) {
        this.data = data;
        this.cacheKey = cacheKey;
    }

    public byte[] getData() {
        return data;
    }

    public String getCacheKey() {
        return cacheKey;
    }
}
