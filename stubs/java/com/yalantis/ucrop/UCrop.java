// 替身（stand-in）：uCrop 裁剪库的入口，供本工程在 JVM/Robolectric 下运行。
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * 启动 UCropActivity：按宽高比居中裁剪源图，缩放到最大尺寸以内，以 JPEG 写到目标 Uri。
 */
public class UCrop {

    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";
    static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";
    static final String EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX";
    static final String EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY";

    private final Uri mSource;
    private final Uri mDestination;
    private float mAspectRatioX;
    private float mAspectRatioY;
    private int mMaxSizeX;
    private int mMaxSizeY;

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
        mAspectRatioX = x;
        mAspectRatioY = y;
        return this;
    }

    /**
     * 结果的最大宽高（像素）；不设置时不缩放。
     */
    public UCrop withMaxResultSize(int width, int height) {
        mMaxSizeX = width;
        mMaxSizeY = height;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, UCropActivity.class);
        intent.putExtra(EXTRA_INPUT_URI, mSource);
        intent.putExtra(EXTRA_OUTPUT_URI, mDestination);
        intent.putExtra(EXTRA_ASPECT_RATIO_X, mAspectRatioX);
        intent.putExtra(EXTRA_ASPECT_RATIO_Y, mAspectRatioY);
        intent.putExtra(EXTRA_MAX_SIZE_X, mMaxSizeX);
        intent.putExtra(EXTRA_MAX_SIZE_Y, mMaxSizeY);
        activity.startActivityForResult(intent, requestCode);
    }

    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }
}
