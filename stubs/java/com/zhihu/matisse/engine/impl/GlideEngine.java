// 替身（stand-in）：Matisse 的 Glide 图片加载引擎，选择交给系统选择器，这里不加载缩略图。
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
