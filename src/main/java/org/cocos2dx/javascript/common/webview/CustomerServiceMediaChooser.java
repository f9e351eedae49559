/*
 * Lets a web page pick images or videos from the album, the system photo picker or the camera,
 * copies each pick into a private cache folder, checks and optionally compresses it, and uploads
 * the items one at a time through the Listener before reporting a single JSON result. The
 * constructor validates the request. start() either asks for permissions or opens the chooser. The
 * host must forward its permission and activity results to the two callback methods. From there,
 * uploadNext and uploadPreparedFile alternate between worker threads and main-thread posts,
 * collecting URLs in urls and urlList. Every ending path goes through finish() and release(),
 * which delete the cache folder once no worker or upload is still running.
 */
package org.cocos2dx.javascript.common.webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Consumer;
import androidx.exifinterface.media.ExifInterface;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;

/**
 * Each instance serves one selection; its request code identifies its own permission and activity
 * results among the host's other callbacks.
 */
final class CustomerServiceMediaChooser {
  /**
   * 50 MiB, that is 52,428,800 bytes; larger files are rejected with code 413 before any upload
   * starts.
   */
  private static final long MAX_UPLOAD_FILE_SIZE = 50L * 1024 * 1024;
  /**
   * Shared counter, so each new chooser takes the next code after the previous one.
   */
  private static int nextRequestCode = 0x6c00;

  /**
   * Callback contract: isActive is polled before every step, upload must eventually call its
   * callback with a response whose code and data.url are read, and finish receives the object
   * built by result().
   */
  interface Listener {
    boolean isActive();
    void upload(String filePath, Consumer<JSONObject> callback);
    void finish(JSONObject result);
  }

  private final Activity activity;
  private final Context context;
  private final CustomerServiceVideoCompressor videoCompressor;
  private final Listener listener;
  /**
   * Masking keeps the code within 16 bits; for example 0x6c00 stays 0x6c00, and a counter past
   * 0xffff wraps back to 0.
   */
  private final int requestCode = nextRequestCode++ & 0xffff;
  /**
   * Worker threads post back here, so every field other than released is only touched on the main
   * thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private final boolean video;
  private final boolean camera;
  private final int count;
  private final boolean originalAllowed;
  private final boolean compressedAllowed;
  private final int maxDuration;
  private final boolean compressVideo;
  private final File directory;
  /**
   * Holds plain URL strings, in upload order.
   */
  private final JSONArray urls = new JSONArray();
  /**
   * Holds {url, width, height} objects in the same order as urls.
   */
  private final JSONArray urlList = new JSONArray();
  private boolean albumWithCamera;
  private boolean systemPicker;
  /**
   * Set by launch() in camera mode and read back by onActivityResult.
   */
  private File cameraFile;
  private AlertDialog permissionDialog;
  /**
   * Ignores a second result that arrives for the same request code.
   */
  private boolean selected;
  /**
   * Volatile because worker threads read it, both in uploadNext and inside the copy loop of
   * prepare.
   */
  private volatile boolean released;
  /**
   * While working or uploading is true, release() leaves the files in place; the pending
   * main-thread callback calls release() again to delete them.
   */
  private boolean working;
  private boolean uploading;

  /**
   * Any invalid field throws IllegalArgumentException from require. Defaults are image, album,
   * count 1, compressed only, a 300 second maxDuration and no video compression. For example,
   * {"selected_type":"video","count":3} gives a three-item video album pick.
   */
  CustomerServiceMediaChooser(Activity activity, JSONObject request, Listener listener) {
    this.activity = activity;
    context = activity.getApplicationContext();
    videoCompressor = new CustomerServiceVideoCompressor(context);
    this.listener = listener;
    // has() plus opt() turns an explicit JSON null into JSONObject.NULL, which then fails the
    // check instead of falling back to the default.
    var selectedType = request.has("selected_type") ? request.opt("selected_type") : "image";
    var sourceType = request.has("source_type") ? request.opt("source_type") : "album";
    require("image".equals(selectedType) || "video".equals(selectedType));
    require("album".equals(sourceType) || "camera".equals(sourceType));
    video = "video".equals(selectedType);
    camera = "camera".equals(sourceType);
    count = integer(request, "count", 1);
    // integer() already rejects values below 1, so count ends up in 1..9.
    require(count <= 9);
    // The album's shortcut for taking a photo is offered only for images.
    albumWithCamera = bool(request, "album_with_camera", false) && !video;
    // A size_type that is not an array becomes null and is rejected.
    var sizeTypes = request.has("size_type") ? request.optJSONArray("size_type")
      : new JSONArray().put("compressed");
    require(sizeTypes != null);
    boolean original = false;
    boolean compressed = false;
    for (int i = 0; i < sizeTypes.length(); i++) {
      require(sizeTypes.opt(i) instanceof String);
      // Unknown strings are ignored, but at least one known value is required. For example,
      // ["original","compressed"] allows both and enables the original toggle.
      original |= "original".equals(sizeTypes.opt(i));
      compressed |= "compressed".equals(sizeTypes.opt(i));
    }
    require(original || compressed);
    originalAllowed = original;
    compressedAllowed = compressed;
    var videoOpts = request.has("videoSizeType") ? request.optJSONObject("videoSizeType")
      : new JSONObject();
    require(videoOpts != null);
    maxDuration = integer(videoOpts, "maxDuration", 300);
    compressVideo = bool(videoOpts, "compressed", false);
    // A random subfolder keeps choosers from sharing files; it is created lazily by launch() or
    // prepare().
    directory = new File(activity.getCacheDir(),
      "customer-service-media/" + UUID.randomUUID());
  }

  void start() {
    if (video && camera) {
      finish(501, "暂不支持拍摄视频", new JSONObject());
      return;
    }
    // From SDK 36, image picks from the album use the system photo picker, which needs no read
    // permission, so the dialog is skipped.
    systemPicker = Build.VERSION.SDK_INT >= 36 && !video && !camera;
    if (systemPicker) {
      launch();
      return;
    }
    var permissions = new ArrayList<String>();
    // Album mode needs the read permission for the media type. From SDK 34 it also needs the
    // partial-access permission so the user can grant only selected items.
    if (!camera) {
      permissions.add(Build.VERSION.SDK_INT >= 33
        ? (video ? Manifest.permission.READ_MEDIA_VIDEO
                 : Manifest.permission.READ_MEDIA_IMAGES)
        : Manifest.permission.READ_EXTERNAL_STORAGE);
      if (Build.VERSION.SDK_INT >= 34) {
        permissions.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
      }
    }
    if (camera || albumWithCamera) {
      permissions.add(Manifest.permission.CAMERA);
    }
    // Launches immediately when everything needed is already granted; the album photo shortcut
    // also needs the camera permission.
    if (hasMediaPermission() && (!camera && !albumWithCamera
      || granted(Manifest.permission.CAMERA))) {
      launch();
      return;
    }
    // Explains the request before the system prompt; both the cancel button and dismissing the
    // dialog end with code 102.
    permissionDialog = new AlertDialog.Builder(activity,
      android.R.style.Theme_Material_Light_Dialog_Alert)
      .setTitle("权限申请")
      .setMessage(camera ? "拍照需要使用相机权限"
        : "选择图片或视频需要相册权限" + (albumWithCamera ? "，拍照还需要相机权限" : ""))
      .setPositiveButton("确定", (dialog, which) -> {
        // The dialog can outlive the page, so the request is made only while still active.
        if (active()) {
          activity.requestPermissions(permissions.toArray(new String[0]), requestCode);
        }
      })
      .setNegativeButton("取消", (dialog, which) -> finish(102, "已取消", new JSONObject()))
      .setOnCancelListener(dialog -> finish(102, "已取消", new JSONObject()))
      .show();
  }

  /**
   * Returns true whenever the code belongs to this chooser, even when inactive, so the host can
   * stop dispatching; it returns false otherwise.
   */
  boolean onRequestPermissionsResult(int code) {
    if (code != requestCode) return false;
    if (!active()) return true;
    if (hasMediaPermission() && (!camera || granted(Manifest.permission.CAMERA))) {
      // For album mode, a refused camera permission only removes the photo shortcut instead of
      // failing the pick.
      albumWithCamera &= granted(Manifest.permission.CAMERA);
      launch();
    } else {
      // The failure code is 500 in camera mode and 403 for the album.
      finish(camera ? 500 : 403, "未获得相册或相机权限", new JSONObject());
    }
    return true;
  }

  private boolean granted(String permission) {
    return ContextCompat.checkSelfPermission(activity, permission)
      == android.content.pm.PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Camera mode needs no read permission. On SDK 34 and later, partial access to selected items
   * counts as enough.
   */
  private boolean hasMediaPermission() {
    return camera
      || granted(Build.VERSION.SDK_INT >= 33
        ? (video ? Manifest.permission.READ_MEDIA_VIDEO
                 : Manifest.permission.READ_MEDIA_IMAGES)
        : Manifest.permission.READ_EXTERNAL_STORAGE)
      || Build.VERSION.SDK_INT >= 34
        && granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
  }

  /**
   * Chooses one of three routes: a camera capture into cameraFile, the system picker, or the
   * Matisse album with its settings taken from the request.
   */
  private void launch() {
    if (!active()) return;
    try {
      if (camera) {
        // The folder may already exist from an earlier call, which is accepted.
        require(directory.mkdirs() || directory.isDirectory());
        cameraFile = new File(directory, "camera.jpg");
        // The authority is the package name plus ".fileprovider", and it has to match a provider
        // declared by the app.
        var uri = FileProvider.getUriForFile(
          activity, activity.getPackageName() + ".fileprovider", cameraFile);
        var intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
          .putExtra(MediaStore.EXTRA_OUTPUT, uri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The ClipData carries the URI so that the grant flags apply to the output file for the
        // camera app.
        intent.setClipData(ClipData.newRawUri("photo", uri));
        activity.startActivityForResult(intent, requestCode);
      } else if (systemPicker) {
        var intent = new Intent(MediaStore.ACTION_PICK_IMAGES)
          .setType("image/*");
        // The limit is set only for multiple selection; leaving it out keeps the picker to a
        // single item.
        if (count > 1) intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, count);
        activity.startActivityForResult(intent, requestCode);
      } else {
        var creator = Matisse.from(activity)
          .choose(video ? MimeType.ofVideo() : MimeType.ofImage(), false)
          .countable(true)
          .maxSelectable(count)
          .thumbnailScale(0.85f)
          .imageEngine(new GlideEngine())
          .showSingleMediaType(true)
          .originalEnable(!video && originalAllowed && compressedAllowed);
        if (albumWithCamera) {
          creator.capture(true).captureStrategy(new CaptureStrategy(false,
            activity.getPackageName() + ".fileprovider"));
        }
        creator.forResult(requestCode);
      }
    } catch (RuntimeException error) {
      finish(500, "无法打开相册或相机", new JSONObject());
    }
  }

  boolean onActivityResult(int code, int result, Intent data) {
    if (code != requestCode) return false;
    if (!active() || selected) return true;
    selected = true;
    if (result != Activity.RESULT_OK) {
      finish(102, "已取消", new JSONObject());
      return true;
    }
    var uris = new ArrayList<Uri>();
    // Original is the default only when compressed is not allowed. Ticking the Matisse toggle can
    // still turn it on when original is allowed.
    var original = originalAllowed && !compressedAllowed;
    if (camera) {
      // The camera app writes to cameraFile, so the returned data is ignored.
      uris.add(Uri.fromFile(cameraFile));
    } else if (systemPicker) {
      // The picker returns several items in ClipData and a single item in getData.
      var clip = data == null ? null : data.getClipData();
      if (clip != null) {
        for (var item = 0; item < clip.getItemCount(); item++) {
          uris.add(clip.getItemAt(item).getUri());
        }
      } else if (data != null && data.getData() != null) {
        uris.add(data.getData());
      }
    } else if (data != null) {
      uris.addAll(Matisse.obtainResult(data));
      original |= originalAllowed && Matisse.obtainOriginalState(data);
    }
    // The camera mode limit is 1. For example, count 3 with four returned URIs fails with code
    // 400.
    if (uris.isEmpty() || uris.size() > (camera ? 1 : count)) {
      finish(400, "未获取到有效文件或数量超过限制", new JSONObject());
      return true;
    }
    // Starts the chain at index 0; each successful upload moves it to the next index.
    uploadNext(uris, original, 0);
    return true;
  }

  /**
   * Handles one index per call and recurses after each upload. When index reaches the size, it
   * reports {urls, url_list}.
   */
  private void uploadNext(List<Uri> uris, boolean original, int index) {
    if (!active()) {
      release();
      return;
    }
    if (index == uris.size()) {
      try {
        finish(0, "ok", new JSONObject().put("urls", urls).put("url_list", urlList));
      } catch (JSONException error) {
        finish(500, "无法生成上传结果", new JSONObject());
      }
      return;
    }
    working = true;
    // Copying and probing are file I/O, so they run off the main thread.
    new Thread(() -> {
      try {
        if (released) {
          // Released on the main thread after clearing working, so release() can actually delete
          // the folder.
          main.post(() -> {
            working = false;
            release();
          });
          return;
        }
        var source = prepare(uris.get(index), original, index);
        // The duration and size checks run on the source before compression; an over-long video
        // throws here and is caught below.
        var videoSize = video && compressVideo ? dimensions(source) : null;
        main.post(() -> {
          working = false;
          if (!active()) {
            release();
            return;
          }
          if (video && compressVideo) {
            // The compressor reports failure by passing null.
            videoCompressor.compress(source, videoSize, compressed -> {
              if (!active()) {
                release();
                return;
              }
              if (compressed == null) {
                finish(500, "视频压缩失败", new JSONObject());
                return;
              }
              uploadPreparedFile(compressed, uris, original, index);
            });
          } else {
            uploadPreparedFile(source, uris, original, index);
          }
        });
      } catch (Exception | OutOfMemoryError error) {
        main.post(() -> {
          working = false;
          finish(500, "文件处理失败或视频超过时长限制", new JSONObject());
        });
      }
    }, "customer-service-media").start();
  }

  /**
   * Measures the prepared file on a worker thread and rejects it if oversized. Otherwise it
   * uploads it and records its URL and dimensions. For videos that were not compressed, the
   * duration limit is enforced here through dimensions().
   */
  private void uploadPreparedFile(File source, List<Uri> uris, boolean original,
                                  int index) {
    working = true;
    new Thread(() -> {
      try {
        long fileSize = source.length();
        // Oversized files skip probing; size stays null, but that path returns before size is
        // read.
        var size = fileSize > MAX_UPLOAD_FILE_SIZE ? null : dimensions(source);
        main.post(() -> {
          working = false;
          if (!active()) { release(); return; }
          if (fileSize > MAX_UPLOAD_FILE_SIZE) {
            showFileSizeLimitTip();
            finish(413, "文件大小超出限制", new JSONObject());
            return;
          }
          uploading = true;
          // The callback may come on any thread, so its handling is posted back to the main
          // handler.
          listener.upload(source.getAbsolutePath(), response -> main.post(() -> {
            uploading = false;
            if (!active()) { release(); return; }
            // A missing code counts as 500. Success needs code 0 together with a non-empty
            // data.url.
            var code = response.optInt("code", 500);
            var url = response.optJSONObject("data") == null ? ""
              : response.optJSONObject("data").optString("url");
            if (code == 0 && !TextUtils.isEmpty(url)) {
              try {
                urls.put(url);
                urlList.put(new JSONObject().put("url", url)
                  .put("width", size[0]).put("height", size[1]));
                uploadNext(uris, original, index + 1);
              } catch (JSONException error) {
                finish(500, "无法生成上传结果", new JSONObject());
              }
            } else {
              if (code == 413) showFileSizeLimitTip();
              // Code 0 without a URL is reported as 500; other codes pass through with the
              // server's msg or a default message.
              finish(code == 0 ? 500 : code,
                code == 0 ? "上传未返回文件地址"
                  : response.optString("msg", "文件上传失败"),
                new JSONObject());
            }
          }));
        });
      } catch (Exception | OutOfMemoryError error) {
        main.post(() -> {
          working = false;
          finish(500, "文件处理失败或视频超过时长限制", new JSONObject());
        });
      }
    }, "customer-service-media-upload").start();
  }

  /**
   * Shows a centered toast-like label 60dp above the middle of the page; dp values are scaled by
   * density, so density 3 gives 72 by 48 px of padding.
   */
  private void showFileSizeLimitTip() {
    var root = (ViewGroup) activity.findViewById(android.R.id.content);
    var density = activity.getResources().getDisplayMetrics().density;
    var tip = new TextView(activity);
    tip.setText("文件大小超出限制");
    tip.setTextSize(18);
    tip.setTextColor(0xffffffff);
    tip.setGravity(Gravity.CENTER);
    tip.setPadding((int) (24 * density), (int) (16 * density), (int) (24 * density),
      (int) (16 * density));
    var background = new GradientDrawable();
    background.setColor(0xe6333333);
    background.setCornerRadius(8 * density);
    tip.setBackground(background);
    tip.setElevation(8 * density);
    tip.setTranslationY(-60 * density);
    // The tip removes itself after 3 seconds.
    root.addView(tip, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
      FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    root.postDelayed(() -> root.removeView(tip), 3000);
  }

  /**
   * Copies the URI to source-<index>.<ext>, rejects empty or undecodable content, then returns a
   * video, an original image or a Luban-compressed JPEG.
   */
  private File prepare(Uri uri, boolean original, int index) throws IOException {
    if (!directory.mkdirs() && !directory.isDirectory()) {
      throw new IOException("无法创建缓存目录");
    }
    var mime = context.getContentResolver().getType(uri);
    // An unknown MIME type gives a null suffix and the name .bin; image/jpeg gives source-0.jpg
    // for index 0.
    var suffix = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
    var source = new File(directory, "source-" + index
      + (suffix == null ? ".bin" : "." + suffix));
    // File URIs from the camera are read directly; content URIs are read through the resolver.
    try (var input = "file".equals(uri.getScheme())
        ? new FileInputStream(new File(uri.getPath()))
        : context.getContentResolver().openInputStream(uri);
        var output = new FileOutputStream(source)) {
      if (input == null) throw new IOException("无法读取文件");
      var buffer = new byte[16 * 1024];
      int length;
      while ((length = input.read(buffer)) != -1) {
        // Stops a long copy as soon as the page is released.
        if (released) throw new IOException("页面已关闭");
        output.write(buffer, 0, length);
      }
    }
    if (source.length() == 0) throw new IOException("文件为空");
    // Renames the video to match the container type found in its metadata; for example,
    // source-0.bin holding MP4 data becomes video-0.mp4.
    if (video) {
      var metadata = new MediaMetadataRetriever();
      try {
        metadata.setDataSource(source.getPath());
        var extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(
          metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
        if (extension != null && !source.getName().endsWith("." + extension)) {
          var target = new File(directory, "video-" + index + "." + extension);
          if (!source.renameTo(target)) throw new IOException("无法保存视频");
          return target;
        }
        return source;
      } finally {
        metadata.release();
      }
    }
    var options = new BitmapFactory.Options();
    // A bounds-only decode checks that the file is an image without loading its pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(source.getPath(), options);
    if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("图片无效");
    var imageMime = options.outMimeType;
    // GIFs are kept as they are, just like originals, and get an extension that matches their
    // decoded type.
    if (original || "image/gif".equals(imageMime)) {
      var ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(imageMime);
      if (ext != null && !source.getName().endsWith("." + ext)) {
        var target = new File(directory, "original-" + index + "." + ext);
        if (!source.renameTo(target)) throw new IOException("无法保存原图");
        return target;
      }
      return source;
    }
    // Luban writes compressed-<index>.jpg into the same folder. ignoreBy(0) sets no lower size
    // limit, so every image goes through compression.
    var compressed = Luban.with(context)
      .setTargetDir(directory.getPath())
      .setRenameListener(filePath -> "compressed-" + index + ".jpg")
      .load(source)
      .ignoreBy(0)
      .get()
      .get(0);
    fixMirroredExif(source, compressed, "image/jpeg".equals(imageMime));
    return compressed;
  }

  /**
   * Reads the source's EXIF orientation and redraws the compressed pixels to match, saving them as
   * JPEG at quality 80. Mirrored orientations are always redrawn. Pure rotations are skipped when
   * the source is a JPEG. Normal or unknown orientations return unchanged.
   */
  private static void fixMirroredExif(File source, File compressed, boolean preserveJpegBytes)
      throws IOException {
    var exif = new ExifInterface(source);
    var orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
      ExifInterface.ORIENTATION_NORMAL);
    var matrix = new Matrix();
    switch (orientation) {
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        matrix.setScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        if (preserveJpegBytes) return;
        matrix.setRotate(180);
        break;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        matrix.setScale(1, -1);
        break;
      case ExifInterface.ORIENTATION_TRANSPOSE:
        matrix.setRotate(90);
        matrix.postScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_ROTATE_90:
        if (preserveJpegBytes) return;
        matrix.setRotate(90);
        break;
      case ExifInterface.ORIENTATION_TRANSVERSE:
        matrix.setRotate(-90);
        matrix.postScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        if (preserveJpegBytes) return;
        matrix.setRotate(-90);
        break;
      default:
        return;
    }
    // Decodes the full bitmap; an OutOfMemoryError reaches the callers' catch blocks.
    var bitmap = BitmapFactory.decodeFile(compressed.getPath());
    if (bitmap == null) throw new IOException("无法读取压缩图片");
    Bitmap adjusted = null;
    try {
      adjusted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
        bitmap.getHeight(), matrix, true);
      try (var stream = new FileOutputStream(compressed)) {
        if (!adjusted.compress(Bitmap.CompressFormat.JPEG, 80, stream)) {
          throw new IOException("图片压缩失败");
        }
      }
    } finally {
      // The identity check avoids recycling the same bitmap twice.
      if (adjusted != null && adjusted != bitmap) adjusted.recycle();
      bitmap.recycle();
    }
  }

  /**
   * Returns [width, height] as displayed. For images, EXIF values 5 to 8 are quarter turns, so
   * 4000x3000 with orientation 6 gives [3000, 4000]. For videos, it also enforces the duration
   * limit.
   */
  private int[] dimensions(File file) throws IOException {
    if (!video) {
      var options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getPath(), options);
      if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("图片无效");
      var orientation = new ExifInterface(file).getAttributeInt(
        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      return orientation >= ExifInterface.ORIENTATION_TRANSPOSE
          && orientation <= ExifInterface.ORIENTATION_ROTATE_270
        ? new int[] { options.outHeight, options.outWidth }
        : new int[] { options.outWidth, options.outHeight };
    }
    var metadata = new MediaMetadataRetriever();
    try {
      metadata.setDataSource(file.getPath());
      // The metadata duration is in milliseconds and maxDuration in seconds, so 300 allows up to
      // 300000 ms. Missing metadata makes parsing throw, which callers treat as a failure.
      var duration = Long.parseLong(metadata.extractMetadata(
        MediaMetadataRetriever.METADATA_KEY_DURATION));
      if (duration <= 0 || duration > maxDuration * 1000L) {
        throw new IOException("视频超过时长限制");
      }
      var width = Integer.parseInt(metadata.extractMetadata(
        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
      var height = Integer.parseInt(metadata.extractMetadata(
        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
      if (width <= 0 || height <= 0) throw new IOException("视频尺寸无效");
      var rotation = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
      // Rotations of 90 or 270 degrees swap width and height.
      return "90".equals(rotation) || "270".equals(rotation)
        ? new int[] { height, width } : new int[] { width, height };
    } finally {
      metadata.release();
    }
  }

  /**
   * Requires both that this chooser is not released and that the host page still accepts results.
   */
  private boolean active() {
    return !released && listener.isActive();
  }

  /**
   * The result is delivered only while active, and cleanup always follows, so later calls report
   * nothing.
   */
  private void finish(int code, String message, JSONObject data) {
    if (active()) listener.finish(result(code, message, data));
    release();
  }

  /**
   * The host may call this directly; calling it repeatedly is harmless. It deletes only the files
   * directly inside the folder, which is where every file written here goes.
   */
  void release() {
    released = true;
    videoCompressor.cancel();
    if (permissionDialog != null) {
      permissionDialog.dismiss();
      permissionDialog = null;
    }
    if (working || uploading) return;
    var files = directory.listFiles();
    if (files != null) {
      for (var file : files) file.delete();
    }
    directory.delete();
  }

  /**
   * Wraps JSONException as unchecked; because it is static, the host can build the same shape of
   * result.
   */
  static JSONObject result(int code, String message, JSONObject data) {
    try {
      return new JSONObject().put("code", code).put("msg", message).put("data", data);
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Accepts only whole positive numbers: 3 and 3.0 pass, while 0, -1, 2.5 and "3" are rejected.
   */
  private static int integer(JSONObject object, String name, int fallback) {
    var value = object.has(name) ? object.opt(name) : fallback;
    require(value instanceof Number);
    var number = ((Number) value).doubleValue();
    require(number > 0 && number <= Integer.MAX_VALUE && number == Math.floor(number));
    return (int) number;
  }

  /**
   * Only a real JSON boolean passes; the string "true" is rejected.
   */
  private static boolean bool(JSONObject object, String name, boolean fallback) {
    var value = object.has(name) ? object.opt(name) : fallback;
    require(value instanceof Boolean);
    return (boolean) value;
  }

  /**
   * All parameter errors share this exception, which is thrown from the constructor.
   */
  private static void require(boolean valid) {
    if (!valid) throw new IllegalArgumentException("媒体选择参数无效");
  }
}
