/*
 * Adapts Glide to the QiYu Unicorn image-loader interface, so images the SDK requests load through
 * Glide. Both methods first turn a width or height of zero or less into Glide's original-size
 * marker, then load the URI as a bitmap. loadImageSync waits for the result, while loadImage
 * delivers it through a Glide target callback. Every load uses the application context taken at
 * construction.
 */
package org.cocos2dx.javascript.jsb.commandin.customerservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.UnicornImageLoader;

import java.util.concurrent.TimeUnit;

/**
 * 使用Glide实现的七鱼客服图片加载器
 */
public class QiYuGlideImageLoader implements UnicornImageLoader {
    /**
     * Holds the application context rather than the one passed in, so the loader does not keep an
     * activity reference.
     */
    private Context context;

    /**
     * 默认构造函数，使用应用程序上下文初始化
     * 
     * @param context 任意上下文，会被转换为应用上下文
     */
    public QiYuGlideImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Blocks the caller for up to 3 seconds. Returns null on timeout, on a failed load or on any
     * exception; then the request is cleared, so a timed-out load stops.
     */
    @Override
    public Bitmap loadImageSync(String uri, int width, int height) {
        Bitmap bitmap = null;
        FutureTarget<Bitmap> futureTarget = null;
        try {
            // For example, width 0 and height 200 load at the image's original width and a height
            // of 200 px.
            if (width <= 0){
                width = Target.SIZE_ORIGINAL;
            }
            if(height <= 0){
                height = Target.SIZE_ORIGINAL;
            }
            futureTarget = Glide.with(context.getApplicationContext())
                    .asBitmap()
                    .load(uri)
                    .submit(width, height);
            bitmap = futureTarget.get(3, TimeUnit.SECONDS);
        } catch (Exception e){
            e.printStackTrace();
            // 超时或失败时清除请求，停止仍在进行的加载；成功时位图交给七鱼使用，不清除
            if (futureTarget != null) {
                Glide.with(context).clear(futureTarget);
            }
        }
        return bitmap;
    }

    @Override
    public void loadImage(String uri, int width, int height, ImageLoaderListener imageLoaderListener) {
        if (width <= 0){
            width = Target.SIZE_ORIGINAL;
        }
        if(height <= 0){
            height = Target.SIZE_ORIGINAL;
        }
        // This is the asynchronous variant; the CustomTarget is sized to the requested width and
        // height after the same defaulting.
        Glide.with(context.getApplicationContext())
                .asBitmap()
                .load(uri)
                .into(new CustomTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Only a ready bitmap reaches the listener, and only when a listener was
                        // given; the start, clear and failure callbacks do nothing.
                        if (imageLoaderListener != null){
                            imageLoaderListener.onLoadComplete(resource);
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {

                    }
                });
    }
}
