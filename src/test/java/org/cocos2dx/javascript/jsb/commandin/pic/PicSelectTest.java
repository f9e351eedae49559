/*
 * Robolectric tests of the picSelect command. openGame grants the given permissions and then
 * starts AppActivity. A request makes the activity start a picker for result, which the test
 * answers with receiveResult, checking each reply item's tempFilePath, size and fileType. Cropping
 * adds a second activity for result, UCropActivity, whose own result is handed back the same way.
 * The last test starts from TestActivity, where the storage permission request comes before the
 * picker. Every test must set game, through openGame or directly, because tearDown destroys it.
 */
package org.cocos2dx.javascript.jsb.commandin.pic;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.yalantis.ucrop.UCropActivity;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Script;
import org.cocos2dx.javascript.TestActivity;
import org.cocos2dx.javascript.server.GameServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * 选图：游戏页面上有存储权限时打开系统选择器，选择结果经 onActivityResult 回到命令。
 */
@RunWith(RobolectricTestRunner.class)
public class PicSelectTest {

    private ActivityController<AppActivity> game;
    private AppActivity activity;

    @Before
    public void setUp() {
        GameServer.start();
        Script.clear();
    }

    @After
    public void tearDown() {
        // Requires game to have been set by the test, either through openGame or directly.
        game.pause().stop().destroy();
    }

    private void openGame(String... granted) {
        // Granted before the activity is built, so the request opens the picker straight away
        // instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        game = Robolectric.buildActivity(AppActivity.class).setup();
        activity = game.get();
        Script.idle(200);
    }

    @Test
    public void picSelectOpensPickerAndAnswersEachFile() throws Exception {
        openGame(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO);
        Script.request("picSelect", "{\"mediaType\":[\"image\",\"video\"],\"count\":3}");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("*/*", picker.intent.getType());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // Sizes 10, 20 and 30 differ so each reply item's size shows which source it came from.
        File png = write("a.png", 10);
        File mp4 = write("b.mp4", 20);
        // 没有可读路径的 content Uri，内容复制到缓存
        Uri content = Uri.parse("content://media.example/images/7");
        // The content Uri yields 30 zero bytes and has no file path behind it.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(content, () -> new ByteArrayInputStream(new byte[30]));
        // A multi-select result arrives as ClipData; the item order here is the order expected in
        // the reply's data.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(png));
        clip.addItem(new ClipData.Item(Uri.fromFile(mp4)));
        clip.addItem(new ClipData.Item(content));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data);
        Script.idle(300);

        JSONArray items = ok().getJSONArray("data");
        assertItem(items.getJSONObject(0), png.getPath(), 10, "image");
        assertItem(items.getJSONObject(1), mp4.getPath(), 20, "video");
        String copy = items.getJSONObject(2).getString("tempFilePath");
        // The copy's file name isn't fixed, so only the pic_select prefix in the cache directory
        // is checked.
        assertTrue(copy, copy.startsWith(activity.getCacheDir() + "/pic_select/"));
        assertItem(items.getJSONObject(2), copy, 30, "image");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cropOneImageAnswersTheCroppedFile() throws Exception {
        openGame(READ_MEDIA_IMAGES);
        Script.request("picSelect", "{\"crop\":true,\"width\":200,\"height\":100}");
        File source = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            // A 400×400 source cropped to the requested 200×100 must decode to exactly 200×100.
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(Activity.RESULT_OK, source);

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // No reply while the crop is still pending.
        assertTrue(Script.responses().isEmpty());
        // The cropper is only created; the result code and intent it has set by then are handed
        // back to AppActivity.
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).create().get();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Script.idle(300);

        // The reply must point to this fixed file in the cache directory, and its size is that
        // file's length.
        File clip = new File(activity.getCacheDir(), "clip_temp_image.jpg");
        JSONArray items = ok().getJSONArray("data");
        assertItem(items.getJSONObject(0), clip.getPath(), clip.length(), "image");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image bounds, without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(clip.getPath(), options);
        assertEquals(200, options.outWidth);
        assertEquals(100, options.outHeight);
    }

    @Test
    public void zeroSizeVideoCropAndCancelFail() throws Exception {
        openGame(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO);
        // A width of 0 is rejected after the pick; each failure check reads the newest reply.
        Script.request("picSelect", "{\"crop\":true,\"width\":0,\"height\":100}");
        pick(Activity.RESULT_OK, write("a.png", 10));
        assertFail("裁剪尺寸宽高比不能为0");

        // Picking a video with crop requested fails instead of starting the cropper.
        Script.request("picSelect", "{\"mediaType\":[\"video\"],\"crop\":true,\"width\":100,\"height\":100}");
        pick(Activity.RESULT_OK, write("b.mp4", 10));
        assertFail("视频文件不支持裁剪");

        Script.request("picSelect", "{}");
        // A cancelled picker with no data fails with "no image selected".
        pick(Activity.RESULT_CANCELED, null);
        assertFail("未选择图片");
    }

    @Test
    public void fromTestActivityTheGameOpensAndStoragePermissionIsAskedFirst() throws Exception {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The button handler is called directly with a null view.
        test.btnPicSelectNoCrop(null);
        Intent intent = shadowOf(test).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        game = Robolectric.buildActivity(AppActivity.class, intent).setup();
        activity = game.get();
        Script.idle(2200);

        // 先弹出授权，授予后才打开选择器
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_MEDIA_IMAGES, READ_MEDIA_VISUAL_USER_SELECTED},
                request.requestedPermissions);
        // Grants on the application shadow as well as reporting GRANTED, so later permission
        // checks also pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The no-crop button asks for images only with single selection.
        assertEquals("image/*", picker.intent.getType());
        assertFalse(picker.intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
    }

    private File write(String name, int size) throws Exception {
        // Overwrites any earlier file of that name in the cache directory with size zero bytes.
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** 选择器返回：file 为 null 时不带数据 */
    private void pick(int resultCode, File file) {
        // Answers the newest activity started for result, which must be the picker.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, resultCode, file == null ? null : new Intent().setData(Uri.fromFile(file)));
        Script.idle(300);
    }

    private static void assertItem(JSONObject item, String path, long size, String fileType) throws Exception {
        assertEquals(path, item.getString("tempFilePath"));
        assertEquals(size, item.getLong("size"));
        assertEquals(fileType, item.getString("fileType"));
    }

    private static JSONObject ok() throws Exception {
        JSONObject response = Script.lastResponse();
        assertEquals(response.toString(), 200, response.getInt("code"));
        return response.getJSONObject("params");
    }

    private static void assertFail(String message) throws Exception {
        // Checks only the newest reply, unlike PayTest's version that also checks the reply count.
        assertEquals(100, Script.lastResponse().getInt("code"));
        assertEquals(message, Script.lastResponse().getString("message"));
    }
}
