// 替身（stand-in）：Matisse 图片/视频选择库的入口，选择交给系统选择器，供本工程在 JVM/Robolectric 下运行。
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class Matisse {

    private static final String TAG = "Matisse";

    /**
     * 结果里“原图”开关的键；系统选择器不带它，读出为 false。
     */
    private static final String KEY_ORIGINAL = "picked.original";

    /**
     * 最近一次 forResult 的应用 Context 与过滤器。
     */
    static Context sContext;
    static List<Filter> sFilters = Collections.emptyList();

    private final Activity mActivity;

    private Matisse(Activity activity) {
        mActivity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    /**
     * @param mediaTypeExclusive 为 true 时一次只能选同一种媒体
     */
    public SelectionCreator choose(Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        return new SelectionCreator(this, mimeTypes, mediaTypeExclusive);
    }

    Activity getActivity() {
        return mActivity;
    }

    /**
     * 选中的 Uri（多选在 ClipData 里，单选在 getData），过滤器拒绝的条目会提示原因并去掉。
     */
    public static List<Uri> obtainResult(Intent data) {
        return accepted(data, true);
    }

    /**
     * 与 obtainResult 一一对应的文件路径：file:// 取其路径，content:// 能查到 _data 列时取该列，
     * 否则为 null。
     */
    public static List<String> obtainPathResult(Intent data) {
        List<String> paths = new ArrayList<>();
        for (Uri uri : accepted(data, false)) {
            paths.add(pathOf(uri));
        }
        return paths;
    }

    public static boolean obtainOriginalState(Intent data) {
        return data.getBooleanExtra(KEY_ORIGINAL, false);
    }

    private static List<Uri> accepted(Intent data, boolean report) {
        List<Uri> uris = new ArrayList<>();
        // The Uris come from a system picker's ClipData or data field. Matisse's own result list
        // in its selection extra is never read.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Filters run here, when the result is read, and rejected items are dropped with a toast.
        // Matisse itself applies filters in its gallery while the user selects, so its result
        // already holds only accepted items.
        if (sContext == null || sFilters.isEmpty()) {
            return uris;
        }

        List<Uri> result = new ArrayList<>();
        for (Uri uri : uris) {
            IncapableCause cause = check(itemOf(uri));
            if (cause == null) {
                result.add(uri);
            } else if (report) {
                Log.w(TAG, "filtered " + uri + ": " + cause.getMessage());
                Toast.makeText(sContext, cause.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        return result;
    }

    private static IncapableCause check(Item item) {
        for (Filter filter : sFilters) {
            if (filter.needFiltering(sContext, item)) {
                IncapableCause cause = filter.filter(sContext, item);
                if (cause != null) {
                    return cause;
                }
            }
        }
        return null;
    }

    private static Item itemOf(Uri uri) {
        ContentResolver resolver = sContext.getContentResolver();
        String mimeType;
        long size = 0;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase());
            size = new File(uri.getPath()).length();
        } else {
            mimeType = resolver.getType(uri);
            try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    size = cursor.getLong(0);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "size of " + uri, e);
            }
        }

        int width = 0;
        int height = 0;
        if (mimeType != null && mimeType.startsWith("image/")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = open(uri)) {
                if (in != null) {
                    BitmapFactory.decodeStream(in, null, options);
                    width = Math.max(options.outWidth, 0);
                    height = Math.max(options.outHeight, 0);
                }
            } catch (Exception e) {
                Log.w(TAG, "bounds of " + uri, e);
            }
        }
        return new Item(uri, mimeType, size, width, height);
    }

    private static InputStream open(Uri uri) throws Exception {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return sContext.getContentResolver().openInputStream(uri);
    }

    private static String pathOf(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (sContext == null) {
            return null;
        }
        try (Cursor cursor = sContext.getContentResolver().query(
                uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "path of " + uri, e);
        }
        return null;
    }
}
