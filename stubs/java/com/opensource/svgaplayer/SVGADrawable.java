// 替身（stand-in）：SVGA 动画播放库的最小实现，供本工程在 JVM/Robolectric 下运行。
package com.opensource.svgaplayer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * 动画的 Drawable。替身不渲染动画帧，只画占位：深红底，居中白字“SVGA”。
 */
public class SVGADrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * videoItem is ignored, and nothing of the animation is kept or drawn.
     */
    public SVGADrawable(SVGAVideoEntity videoItem) {
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        paint.setColor(0xFFB71C1C);
        canvas.drawRect(bounds, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Math.min(bounds.width(), bounds.height()) / 5f);
        canvas.drawText("SVGA", bounds.exactCenterX(), bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
