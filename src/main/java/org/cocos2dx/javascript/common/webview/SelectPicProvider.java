/*
 * Opens an image picker for a web page's file input and turns the picker's result intent into the
 * Uri array the web chrome client hands back to the page. onSelectPic starts the picker for a
 * result on the owning activity. That activity must pass the result on to the client, which then
 * calls parseResult with the intent.
 */
package org.cocos2dx.javascript.common.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.talvavia.bombcat.R;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxWebChromeClient;

/**
 * 网页 file input 选图：打开与 picSelect 相同的 Matisse 图片选择器，结果交回 Cocos2dxWebChromeClient。
 */
public class SelectPicProvider implements Cocos2dxWebChromeClient.OnSelectPicProvider {
    /**
     * The same activity launches the picker and receives its result, so the requestCode returns
     * through its onActivityResult.
     */
    private final Activity activity;

    public SelectPicProvider(Activity activity) {
        this.activity = activity;
    }

    /**
     * maxCount is the most pictures the page may get. The result comes back to the activity under
     * requestCode.
     */
    @Override
    public void onSelectPic(int maxCount, int requestCode) {
        // Only images are offered, numbered as they are picked, in a grid sized from the dimension
        // resource, with thumbnails at 85% scale drawn by Glide; forResult starts the picker for a
        // result.
        Matisse.from(activity)
                .choose(MimeType.ofImage(), false)
                .countable(true)
                .maxSelectable(maxCount)
                .gridExpectedSize(activity.getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .showSingleMediaType(true)
                .forResult(requestCode);
    }

    @Override
    public Uri[] parseResult(Intent data) {
        // The chosen image Uris are read out of the result intent; toArray with a zero-length
        // array returns a new array of exactly that size, so no picks give an empty array.
        List<Uri> uris = Matisse.obtainResult(data);
        return uris.toArray(new Uri[0]);
    }
}
