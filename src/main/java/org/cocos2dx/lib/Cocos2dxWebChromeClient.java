/*
 * Routes WebView file-chooser requests either to a system pick intent or to an app-supplied
 * picture picker. onShowFileChooser stores the WebView's callback in a static field and starts a
 * picker. The static onActivityResult matches the request code and hands the chosen URIs, or null,
 * to that stored callback. This depends on the host Activity forwarding its results to
 * onActivityResult, and on onSelectPicProvider being set before the picture path can be used.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class Cocos2dxWebChromeClient extends WebChromeClient {

    /**
     * The two request codes tell the picker kinds apart when onActivityResult receives their
     * results.
     */
    private static final int REQUEST_CODE_FILE = 1251;
    private static final int REQUEST_CODE_PIC = 1252;

    public interface OnSelectPicProvider {
        void onSelectPic(int maxCount, int requestCode);

        Uri[] parseResult(Intent data);
    }

    /**
     * Static so the static onActivityResult can reach the callback; each new chooser request
     * overwrites it.
     */
    public static ValueCallback<Uri[]> mValueCallback;
    public static OnSelectPicProvider onSelectPicProvider;

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        mValueCallback = filePathCallback;
        String[] types = fileChooserParams.getAcceptTypes();
        // Two or more accept types go to a generic pick intent, limited to those types by
        // EXTRA_MIME_TYPES.
        if (types != null && types.length > 1) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
            if (fileChooserParams != null) {
                if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
            }
            Context ctx = webView.getContext();
            // startActivityForResult needs an Activity; any other context falls through to the
            // cancel below.
            if (ctx instanceof Activity) {
                ((Activity) ctx).startActivityForResult(intent, REQUEST_CODE_FILE);
                return true;
            }
        } else if (types == null || (types.length == 1 && types[0].equals("image/*"))) {
            if (onSelectPicProvider != null) {
                onSelectPicProvider.onSelectPic(9, REQUEST_CODE_PIC);
                return true;
            }
        }
        // 没有可用的选择器：告诉 WebView 已取消，之后的选择才能再打开
        filePathCallback.onReceiveValue(null);
        return true;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PIC) {
            if (resultCode == Activity.RESULT_OK) {
                // The provider turns the result intent into URIs. Any non-OK result sends null to
                // the stored callback instead.
                Uri[] results = onSelectPicProvider.parseResult(data);
                if (mValueCallback != null) {
                    mValueCallback.onReceiveValue(results);
                }
            } else {
                if (mValueCallback != null) {
                    mValueCallback.onReceiveValue(null);
                }
            }
        } else if (requestCode == REQUEST_CODE_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri[] results = null;
                if (data != null) {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    // A data string replaces the ClipData list with a one-element array. ClipData
                    // alone gives one entry per picked item, so three picks give three URIs.
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
                if (mValueCallback != null) {
                    mValueCallback.onReceiveValue(results);
                }
            } else {
                if (mValueCallback != null) {
                    mValueCallback.onReceiveValue(null);
                }
            }
        }
    }
}
