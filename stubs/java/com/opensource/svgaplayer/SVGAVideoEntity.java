// 替身（stand-in）：SVGA 动画播放库的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.opensource.svgaplayer;

/**
 * 解析得到的动画数据。替身不解析动画格式，也不保存内容。
 */
public class SVGAVideoEntity {
}
