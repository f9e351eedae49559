// 替身（stand-in）：uCrop 裁剪库的入口，供本工程在 JVM/Robolectric 下运行。
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * 启动 UCropActivity：按宽高比居中裁剪源图，缩放到最大尺寸以内，以 JPEG 写到目标 Uri。
 */
public class UCrop {

    /**
     * 裁剪失败时的结果码
     */
    static final int RESULT_FAILED = Activity.RESULT_FIRST_USER;

    static final String KEY_SOURCE = "crop.source";
    static final String KEY_TARGET = "crop.target";
    static final String KEY_RATIO_X = "crop.ratio.x";
    static final String KEY_RATIO_Y = "crop.ratio.y";
    static final String KEY_MAX_WIDTH = "crop.max.width";
    static final String KEY_MAX_HEIGHT = "crop.max.height";

    private final Uri mSource;
    private final Uri mDestination;
    private float mRatioX;
    private float mRatioY;
    private int mMaxWidth;
    private int mMaxHeight;

    private UCrop(Uri source, Uri destination) {
        mSource = source;
        mDestination = destination;
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    /**
     * 宽高比，如 (3, 2)；不设置时保持源图比例。
     */
    public UCrop withAspectRatio(float x, float y) {
        mRatioX = x;
        mRatioY = y;
        return this;
    }

    /**
     * 结果的最大宽高（像素）；不设置时不缩放。
     */
    public UCrop withMaxResultSize(int width, int height) {
        mMaxWidth = width;
        mMaxHeight = height;
        return this;
    }

    /**
     * The extras use this stub's own crop.* keys rather than uCrop's extra names, so the Intent
     * only pairs with this stub's UCropActivity and getOutput.
     */
    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, UCropActivity.class);
        intent.putExtra(KEY_SOURCE, mSource);
        intent.putExtra(KEY_TARGET, mDestination);
        intent.putExtra(KEY_RATIO_X, mRatioX);
        intent.putExtra(KEY_RATIO_Y, mRatioY);
        intent.putExtra(KEY_MAX_WIDTH, mMaxWidth);
        intent.putExtra(KEY_MAX_HEIGHT, mMaxHeight);
        activity.startActivityForResult(intent, requestCode);
    }

    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(KEY_TARGET);
    }
}
