/*
 * Lets the script side pick images or videos, optionally crop a single image, and answers with a
 * list of file entries. onCommand takes the current activity and checks the media-read permissions
 * that fit the Android version and mediaType. When they are missing it asks through AppActivity
 * before doSelect opens the Matisse picker. Results come back through iActivityDelegate, which is
 * registered before each launch and unregisters itself on delivery; it sends picker results to
 * doSelectResult and crop results to doCropResult. Picked items without a readable path are copied
 * into the cache, so each returned tempFilePath names a local file.
 */
package org.cocos2dx.javascript.jsb.commandin.pic;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.talvavia.bombcat.R;
import com.talvavia.network.utils.LogUtil;
import com.yalantis.ucrop.UCrop;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.filter.Filter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.TestActivity;
import org.cocos2dx.javascript.base.IActivityDelegate;
import org.cocos2dx.javascript.base.IActivityDelegateOwner;
import org.cocos2dx.javascript.jsb.commandin.share.OnGrantedListener;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.CollectionUtil;
import org.cocos2dx.javascript.util.ThreadUtil;
import org.cocos2dx.javascript.util.ToastUtil;

public class PicSelectCommandIn extends BaseCommandIn {

    /**
     * Entries "image" and "video" choose both the picker filter and the permissions requested; a
     * null array or one naming neither kind falls back to images.
     */
    public String[] mediaType = new String[]{"image"};
    public boolean crop;
    /**
     * Crop target in pixels, used as both the aspect ratio and the maximum result size; both must
     * be positive when crop is set.
     */
    public int width;
    public int height;
    /**
     * Passed to maxSelectable; cropping happens only when exactly one item comes back.
     */
    public int count = 1;

    /**
     * Distinct codes let the single shared delegate tell picker results apart from crop results.
     */
    private static final int REQUEST_CODE_MATISSE = 253;
    private static final int REQUEST_CODE_UCROP = 252;

    @Override
    public String getCommandName() {
        return "picSelect";
    }

    /**
     * Captured in onCommand and reused by the picker, the crop, the delegate and the cache copy;
     * transient keeps it out of serialization.
     */
    public transient Activity activity;

    /**
     * On Android 13+ each requested media kind needs its own read permission, and on 14+ the
     * user-selected partial grant also counts; a kind that was not requested counts as granted.
     * For example, {"video"} on 14 with only READ_MEDIA_VISUAL_USER_SELECTED held gives
     * grantedImage true, grantedVideo false then true, so the result is true. Below 13 the
     * external-storage read permission alone decides.
     */
    private boolean checkStoragePms(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean grantedImage = true;
            boolean grantedVideo = true;
            boolean wantsImage = (mediaType != null && java.util.Arrays.asList(mediaType).contains("image"));
            boolean wantsVideo = (mediaType != null && java.util.Arrays.asList(mediaType).contains("video"));
            if (wantsImage) {
                grantedImage = (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !grantedImage) {
                    grantedImage = (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED);
                }
            }
            if (wantsVideo) {
                grantedVideo = (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !grantedVideo) {
                    grantedVideo = (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED);
                }
            }
            return grantedImage && grantedVideo;
        } else {
            return ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Builds the list handed to the system request to match the checks above; on 14+ the
     * partial-access permission is always included, and an array naming neither kind gets the
     * image permission.
     */
    private String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+：允许仅图片、仅视频或已选媒体访问
            boolean wantsImage = (mediaType != null && java.util.Arrays.asList(mediaType).contains("image"));
            boolean wantsVideo = (mediaType != null && java.util.Arrays.asList(mediaType).contains("video"));
            if (wantsImage && wantsVideo) {
                return new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                };
            } else if (wantsVideo) {
                return new String[]{
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                };
            } else {
                return new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                };
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean wantsImage = (mediaType != null && java.util.Arrays.asList(mediaType).contains("image"));
            boolean wantsVideo = (mediaType != null && java.util.Arrays.asList(mediaType).contains("video"));
            if (wantsImage && wantsVideo) {
                return new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO
                };
            } else if (wantsVideo) {
                return new String[]{Manifest.permission.READ_MEDIA_VIDEO};
            } else {
                return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            }
        } else {
            // 本地选图只需要读取权限
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
    }

    @Override
    public void onCommand() {
        activity = BombApplication.getCurrentActivity();
        if (activity == null) {
            fail("无法获取当前Activity");
            return;
        }

        // With an AppActivity the picker opens at once when permission is held, otherwise only
        // from the onGranted callback of AppActivity.request.
        if (activity instanceof AppActivity) {
            if (checkStoragePms(activity)) {
                doSelect();
            } else {
                AppActivity.request((AppActivity) this.activity, getRequiredPermissions(), 100, new OnGrantedListener() {

                    @Override
                    public void onGranted() {
                        doSelect();
                    }
                });
            }
        } else if (activity instanceof TestActivity){
            Intent intent = new Intent(this.activity, AppActivity.class);
            this.activity.startActivity(intent);
            ThreadUtil.postDelay(new Runnable() {
                @Override
                public void run() {
                    onCommand();
                }
            }, 2000);
            ToastUtil.show("2秒后选图，请打开游戏界面，以便处理选图回调");
        }
    }

    private void doSelect() {
        // The delegate has to be registered before the picker starts, or the activity result never
        // reaches onActivityResult below.
        if (activity instanceof IActivityDelegateOwner) {
            ((IActivityDelegateOwner) activity).registerActivityDelegate(iActivityDelegate);
        }

        // Images stay the default; mediaType widens to all media only when it names both kinds,
        // and narrows to video when it names video alone, e.g. {"video"} gives ofVideo with
        // includesVideo true.
        Set<MimeType> types = MimeType.ofImage();
        boolean includesVideo = false;

        // 根据 mediaType 配置选择支持的媒体类型
        if (mediaType != null && mediaType.length > 0) {
            boolean hasImage = java.util.Arrays.asList(mediaType).contains("image");
            boolean hasVideo = java.util.Arrays.asList(mediaType).contains("video");
            
            if (hasImage && hasVideo) {
                // 同时支持图片和视频
                types = MimeType.ofAll();
                includesVideo = true;
            } else if (hasVideo && !hasImage) {
                // 只支持视频
                types = MimeType.ofVideo();
                includesVideo = true;
            } else if (hasImage) {
                // 只支持图片（默认）
                types = MimeType.ofImage();
                includesVideo = false;
            }
        }

        // showSingleMediaType is the negation of includesVideo, so only image-only requests hide
        // the media-type switch.
        Matisse.from(activity)
                .choose(types, includesVideo)
                .countable(false)
                .maxSelectable(count)
                .addFilter(new GifSizeFilter(320, 320, 5 * Filter.K * Filter.K))
                .gridExpectedSize(activity.getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .showSingleMediaType(!includesVideo)
                .forResult(REQUEST_CODE_MATISSE);
    }

    /**
     * One delegate serves both the picker and the crop; it unregisters itself first, and
     * launchCrop registers it again for the crop step. A cancelled pick or crop, or any other
     * request code, ends the command with fail.
     */
    private IActivityDelegate iActivityDelegate = new IActivityDelegate() {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            ((IActivityDelegateOwner) activity).unRegisterActivityDelegate(iActivityDelegate);

            if (requestCode == REQUEST_CODE_MATISSE && resultCode == Activity.RESULT_OK) {
                doSelectResult(data);
            } else if (requestCode == REQUEST_CODE_UCROP && resultCode == Activity.RESULT_OK) {
                doCropResult(data);
            } else {
                fail("未选择图片");
            }
        }
    };

    /**
     * UCrop writes to the file: URI chosen in launchCrop, so getPath gives the cache file path;
     * the answer is a single image entry whose size is 0 if that file is missing.
     */
    private void doCropResult(Intent data) {
        Uri resultUri = UCrop.getOutput(data);
        if (resultUri == null) {
            fail("裁剪图片失败");
            return;
        }
        String resultPath = resultUri.getPath();
        File file = new File(resultPath);
        List<Map<String, Object>> dataList = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        map.put("tempFilePath", resultPath);
        long size = file.exists() ? file.length() : 0;
        map.put("size", size);
        map.put("fileType", "image");
        dataList.add(map);
        clear();
        addResult("data", dataList);
        success();
    }

    private void doSelectResult(Intent data) {
        LogUtil.e("处理选择结果");

        // Matisse gives URIs and, where available, file paths in the same order; the path list may
        // be null or shorter, so each index is checked before use.
        List<String> paths = Matisse.obtainPathResult(data);
        List<Uri> uris = Matisse.obtainResult(data);

        if (CollectionUtil.isEmpty(uris)) {
            fail("未获取到文件路径");
            return;
        }

        // 处理结果数据
        List<Map<String, Object>> dataList = new ArrayList<>();
        List<String> resolvedPaths = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            String originalPath = (paths != null && i < paths.size()) ? paths.get(i) : null;

            String targetPath = resolveFilePath(originalPath, uri, i);
            // One unreadable item fails the whole selection, and no entry is returned for the
            // others.
            if (TextUtils.isEmpty(targetPath)) {
                fail("无法访问所选文件，请重试");
                return;
            }

            resolvedPaths.add(targetPath);

            Map<String, Object> item = new HashMap<>();
            item.put("tempFilePath", targetPath);
            File file = new File(targetPath);
            if (file.exists()) {
                item.put("size", file.length());
            } else {
                item.put("size", 0);
            }

            String fileType = getFileType(targetPath, uri);
            item.put("fileType", fileType);
            if ("video".equals(fileType)) {
                // 视频元数据使用默认占位值
                item.put("duration", 0);
                item.put("width", 0);
                item.put("height", 0);
                item.put("thumbTempFilePath", "");
            }

            dataList.add(item);
        }

        // 处理裁剪逻辑（仅支持单图且为图片）
        if (dataList.size() == 1 && crop) {
            String filePath = CollectionUtil.isValidPos(resolvedPaths, 0) ? resolvedPaths.get(0) : null;
            if (TextUtils.isEmpty(filePath)) {
                fail("未获取到裁剪源文件");
                return;
            }

            // This check looks only at the extension, unlike getFileType, which also asks the
            // content resolver.
            String fileType = getFileTypeFromPath(filePath);
            if (!"image".equals(fileType)) {
                fail("视频文件不支持裁剪");
                return;
            }

            if (width <= 0 || height <= 0) {
                fail("裁剪尺寸宽高比不能为0");
                return;
            }

            // No answer is sent here; the command completes when the crop result reaches
            // doCropResult.
            launchCrop(filePath);
            return;
        }

        clear();
        addResult("data", dataList);
        success();
    }

    /**
     * Case-insensitive extension match: only .mp4, .mov, .avi and .mkv give video, so
     * "/x/CLIP.MOV" is video while an empty path or "a.tmp" is image.
     */
    private String getFileTypeFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "image";
        }
        String lower = path.toLowerCase();
        if (lower.endsWith(".mp4") || lower.endsWith(".mov") || lower.endsWith(".avi") || lower.endsWith(".mkv")) {
            return "video";
        }
        return "image";
    }

    /**
     * A result of image is rechecked against the URI's MIME type, so a copied ".tmp" file whose
     * URI reports "video/mp4" still counts as video; a failed lookup keeps the extension result.
     */
    private String getFileType(String filePath, Uri uri) {
        String fileType = getFileTypeFromPath(filePath == null ? "" : filePath);
        if ("image".equals(fileType) && activity != null && uri != null) {
            try {
                String mimeType = activity.getContentResolver().getType(uri);
                if (!TextUtils.isEmpty(mimeType) && mimeType.toLowerCase().startsWith("video")) {
                    return "video";
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        return fileType;
    }

    private void launchCrop(String sourcePath) {
        Uri sourceUri = Uri.fromFile(new File(sourcePath));
        // The destination name is fixed, so each crop overwrites the previous result file.
        Uri destUri = Uri.fromFile(new File(this.activity.getCacheDir().getAbsolutePath(), "clip_temp_image.jpg"));

        if (this.activity instanceof IActivityDelegateOwner) {
            ((IActivityDelegateOwner) this.activity).registerActivityDelegate(iActivityDelegate);
        }

        // Width and height set both the ratio and the cap, e.g. 200 and 100 give a 2:1 crop of at
        // most 200x100 px.
        UCrop.of(sourceUri, destUri)
                .withAspectRatio(this.width, this.height)
                .withMaxResultSize(this.width, this.height)
                .start(this.activity, REQUEST_CODE_UCROP);
    }

    /**
     * The picker's own path is kept only when it points to an existing, readable file; otherwise
     * the content behind the URI is copied.
     */
    private String resolveFilePath(String originalPath, Uri uri, int index) {
        if (!TextUtils.isEmpty(originalPath)) {
            File existing = new File(originalPath);
            if (existing.exists() && existing.canRead()) {
                return originalPath;
            }
        }
        return copyUriToCache(uri, index);
    }

    private String copyUriToCache(Uri uri, int index) {
        if (this.activity == null || uri == null) {
            return null;
        }

        ContentResolver resolver = this.activity.getContentResolver();
        if (resolver == null) {
            return null;
        }

        // The display name is used behind the pick's index when present, for example
        // "0_photo.jpg". The generated name and its extension apply only when no display name is
        // available, for example "pic_select_<ms>_0.jpg".
        String resolvedDisplayName = queryDisplayName(resolver, uri);
        String extension = guessExtension(resolvedDisplayName, resolver, uri);
        // 仅取显示名的文件名部分，避免写出缓存目录
        String finalName = TextUtils.isEmpty(resolvedDisplayName) ? ("pic_select_" + System.currentTimeMillis() + "_" + index + extension) : index + "_" + new File(resolvedDisplayName).getName();

        // Copies go into a pic_select subfolder of the cache; if that folder cannot be created
        // they go into the cache root.
        File cacheDirRoot = new File(this.activity.getCacheDir(), "pic_select");
        if (!cacheDirRoot.exists() && !cacheDirRoot.mkdirs()) {
            cacheDirRoot = this.activity.getCacheDir();
        }

        // A file with the same name is overwritten; the index keeps two picks with the same display
        // name apart.
        File destFile = new File(cacheDirRoot, finalName);
        try (InputStream inputStream = resolver.openInputStream(uri);
             FileOutputStream outputStream = new FileOutputStream(destFile)) {
            // A null stream gives null, which doSelectResult treats as an unreadable item.
            if (inputStream == null) {
                return null;
            }
            // Copies in 8192-byte chunks until read returns -1; any exception during the copy
            // returns null instead of a path.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            return destFile.getAbsolutePath();
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }

    /**
     * Reads DISPLAY_NAME from the first row; a null cursor, no rows or a query error gives null,
     * and the cursor is closed in every case.
     */
    private String queryDisplayName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The display name's last dot wins first, e.g. "a.b.png" gives ".png". Without one,
     * MimeTypeMap maps the URI's MIME type, e.g. "image/jpeg" gives ".jpg", and ".tmp" is the last
     * fallback.
     */
    private String guessExtension(String displayName, ContentResolver resolver, Uri uri) {
        if (!TextUtils.isEmpty(displayName) && displayName.contains(".")) {
            return displayName.substring(displayName.lastIndexOf("."));
        }
        try {
            String mimeType = resolver.getType(uri);
            if (!TextUtils.isEmpty(mimeType)) {
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (!TextUtils.isEmpty(ext)) {
                    return "." + ext;
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return ".tmp";
    }
}
