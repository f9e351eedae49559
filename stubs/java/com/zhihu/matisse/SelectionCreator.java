// 替身（stand-in）：Matisse 的选择配置链，选择交给系统选择器（ACTION_GET_CONTENT）。
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 保存选择配置；forResult 按所选 MIME 类型打开系统选择器，maxSelectable 大于 1 时允许多选。
 * 过滤器在结果返回时由 Matisse.obtainResult 执行。
 */
public final class SelectionCreator {

    private final Matisse mMatisse;
    private final Set<MimeType> mMimeTypes;
    private final boolean mMediaTypeExclusive;
    private final List<Filter> mFilters = new ArrayList<>();
    private boolean mCountable;
    private int mMaxSelectable = 1;
    private int mGridExpectedSize;
    private int mOrientation;
    private float mThumbnailScale = 0.5f;
    private GlideEngine mImageEngine;
    private boolean mShowSingleMediaType;
    private boolean mOriginalable;
    private boolean mCapture;
    private CaptureStrategy mCaptureStrategy;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        mMatisse = matisse;
        mMimeTypes = mimeTypes;
        mMediaTypeExclusive = mediaTypeExclusive;
    }

    public SelectionCreator countable(boolean countable) {
        mCountable = countable;
        return this;
    }

    /**
     * Matisse throws IllegalArgumentException for values below 1, while this stub stores any value
     * and forResult only checks whether it exceeds 1.
     */
    public SelectionCreator maxSelectable(int maxSelectable) {
        mMaxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator addFilter(Filter filter) {
        mFilters.add(filter);
        return this;
    }

    public SelectionCreator gridExpectedSize(int size) {
        mGridExpectedSize = size;
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        mOrientation = orientation;
        return this;
    }

    /**
     * Stored but never read here, and any value is accepted; Matisse rejects scales outside (0,
     * 1].
     */
    public SelectionCreator thumbnailScale(float scale) {
        mThumbnailScale = scale;
        return this;
    }

    public SelectionCreator imageEngine(GlideEngine imageEngine) {
        mImageEngine = imageEngine;
        return this;
    }

    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        mShowSingleMediaType = showSingleMediaType;
        return this;
    }

    public SelectionCreator originalEnable(boolean enable) {
        mOriginalable = enable;
        return this;
    }

    public SelectionCreator capture(boolean enable) {
        mCapture = enable;
        return this;
    }

    public SelectionCreator captureStrategy(CaptureStrategy captureStrategy) {
        mCaptureStrategy = captureStrategy;
        return this;
    }

    /**
     * 打开系统选择器。类型都是图片时限定为图片，都是视频时限定为视频，否则不限，
     * 具体类型放在 EXTRA_MIME_TYPES。
     */
    public void forResult(int requestCode) {
        // Matisse starts its own gallery activity at this point; the stub sends ACTION_GET_CONTENT
        // instead, so the system picker enforces no count limit and ignores the grid, engine,
        // orientation and capture settings.
        Activity activity = mMatisse.getActivity();
        String[] mimeTypes = new String[mMimeTypes.size()];
        boolean allImage = true;
        boolean allVideo = true;
        int i = 0;
        for (MimeType type : mMimeTypes) {
            String name = type.toString();
            mimeTypes[i++] = name;
            allImage &= name.startsWith("image/");
            allVideo &= name.startsWith("video/");
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(allImage ? "image/*" : (allVideo ? "video/*" : "*/*"));
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        if (mMaxSelectable > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        // 结果返回时用这次的过滤器
        Matisse.sContext = activity.getApplicationContext();
        Matisse.sFilters = new ArrayList<>(mFilters);
        activity.startActivityForResult(intent, requestCode);
    }
}
