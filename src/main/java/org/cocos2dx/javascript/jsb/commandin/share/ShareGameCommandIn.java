/*
 * Handles the snapshotShare command: it captures the game screen through a renderer callback,
 * draws a QR code for qrCodeLink, a hint line and the app icon onto the capture, saves it, and
 * opens a full-screen ShareDialog. Control runs from onCommand to a ScreenShotCallback, then to
 * screenShotHandler, which composes and saves on a worker thread and posts a Runnable that builds
 * the dialog. The dialog keeps the composed Bitmap for the WxSNS targets and the saved File for
 * the QQ targets and for saving to the gallery. It passes the command object on to WxSNS and
 * QQSns, and itself reports fail on cancel or back and success or fail after saving.
 */
package org.cocos2dx.javascript.jsb.commandin.share;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.tencent.tauth.Tencent;
import com.talvavia.bombcat.R;
import com.talvavia.network.utils.LogUtil;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.TestActivity;
import org.cocos2dx.javascript.jsb.commandin.login.qq.QQSns;
import org.cocos2dx.javascript.jsb.commandin.login.wx.WxSNS;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.BitmapUtil;
import org.cocos2dx.javascript.util.DimenUtil;
import org.cocos2dx.javascript.util.QRUtil;
import org.cocos2dx.javascript.util.ResUtil;
import org.cocos2dx.javascript.util.StringUtil;
import org.cocos2dx.javascript.util.ThreadUtil;
import org.cocos2dx.javascript.util.ToastUtil;
import org.cocos2dx.lib.Cocos2dxRendererOneShotCallbackInst;

/**
 * 微信、QQ分享
 */
public class ShareGameCommandIn extends BaseCommandIn {

    /**
     * Text encoded into the QR code; when it is empty, onCommand fails at once and no capture is
     * registered.
     */
    public String qrCodeLink;

    @Override
    public String getCommandName() {
        return "snapshotShare";
    }

    @Override
    public void onCommand() {
        if (StringUtil.isEmpty(qrCodeLink)) {
            fail("二维码链接为空");
        } else {
            Activity currentActivity = BombApplication.getCurrentActivity();
            // The class is compared exactly, so a subclass of AppActivity or TestActivity takes
            // neither branch, and nothing further happens for this command.
            Class<? extends Activity> currentActivityClazz = currentActivity.getClass();
            if (currentActivityClazz == AppActivity.class) {
                // In the game activity the capture is requested right away; the callback hands the
                // captured Bitmap to screenShotHandler.
                Cocos2dxRendererOneShotCallbackInst.getInst()
                        .register(new ScreenShotCallback(screenShotHandler));
            } else if (currentActivityClazz == TestActivity.class) {
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context rather than from an Activity.
                Intent intent = new Intent(BombApplication.app, AppActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BombApplication.app.startActivity(intent);
                // Registration waits 2000 ms so the game screen can come to the front before the
                // frame is captured; the toast below tells the user to open it.
                ThreadUtil.postDelay(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxRendererOneShotCallbackInst.getInst()
                                .register(new ScreenShotCallback(screenShotHandler));
                    }
                }, 2000);
                ToastUtil.show("2秒后截图，请立即打开游戏界面");
            }
        }
    }

    /**
     * Receives the captured frame and returns null at once; the slow work of drawing the QR code,
     * decoding icons and writing the file runs on a new Thread.
     */
    private Function1<Bitmap, Void> screenShotHandler = new Function1<Bitmap, Void>() {
        @Override
        public Void invoke(Bitmap shootBmp) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //拼接截图
                    long t1 = System.currentTimeMillis();
                    // concatBitmap draws onto shootBmp in place, so finalBitmap is the same object
                    // as the capture.
                    final Bitmap finalBitmap = concatBitmap(shootBmp);
                    long t2 = System.currentTimeMillis();

                    //保存文件
                    final File bmpPath = BitmapUtil.saveImage(finalBitmap,
                            BombApplication.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                    .getAbsolutePath());

                    // The logged time covers only concatBitmap (t2 - t1), not the file save.
                    LogUtil.e("耗时", "" + (t2 - t1));

                    ThreadUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity currentActivity = BombApplication.getCurrentActivity();
                            // If no activity is current when the Runnable runs, no dialog is shown
                            // and the command gets no result from this path.
                            if (currentActivity != null) {
                                new ShareDialog(currentActivity, ShareGameCommandIn.this,
                                        finalBitmap, bmpPath).show();
                            }
                        }
                    });

                }
            }).start();
            return null;
        }
    };

    /**
     * Draws the hint text near the bottom centre, the QR code centred above it, and the icon and
     * title image at the top left, then returns the same bitmap it was given.
     */
    private Bitmap concatBitmap(Bitmap bitmap) {
        Canvas canvas;
        try {
            // 生成二维码 Bitmap
            int size = DimenUtil.dp2px(BombApplication.getCurrentActivity(), 90);
            Bitmap qrBitmap =
                    QRUtil.createQRCodeBitmap(qrCodeLink, size, size, "UTF-8", "L", "0", Color.BLACK,
                            Color.WHITE);

            //创建Canvas对象
            canvas = new Canvas(bitmap); //直接画在截图Bitmap上
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextSize(DimenUtil.sp2px(BombApplication.app, 13));
            //开启抗锯齿（抗锯齿镶边）
            paint.setAntiAlias(true);
            String text = ResUtil.getString(R.string.label_swipe_down);
            Rect textBound = new Rect();
            // The bounds are measured after the 13 sp text size is set, because the measured
            // height drives both vertical positions below.
            paint.getTextBounds(text, 0, text.length(), textBound);
            int textW = textBound.width();
            int textH = textBound.height();

            //绘制文字操作说明
            int textX = (bitmap.getWidth() - textW) / 2;
            // drawText takes a baseline; e.g. a height of 2340, textH of 40 and 10 dp of 30 px
            // give a baseline at 2340 - 40 - 30 = 2270.
            int textY = bitmap.getHeight() - textH - DimenUtil.dp2px(BombApplication.app, 10);
            canvas.drawText(text, textX, textY, paint);

            //绘制二维码
            int qrCodeX = (bitmap.getWidth() - qrBitmap.getWidth()) / 2;
            // Same example with 20 dp of 60 px and a 270 px QR code: qrCodeY = 2340 - 40 - 30 - 60
            // - 270 = 1940, so its bottom edge sits at 2210, just above the text; on a width of
            // 1080, qrCodeX = (1080 - 270) / 2 = 405.
            int qrCodeY =
                    bitmap.getHeight() - textH - DimenUtil.dp2px(BombApplication.app, 10)
                            - DimenUtil.dp2px(BombApplication.app, 20) - qrBitmap.getHeight();
            paint.setDither(true); //获取跟清晰的图像采样
            canvas.drawBitmap(qrBitmap, qrCodeX, qrCodeY, paint);

            // 绘制左上角 icon+炸猫文字
            Bitmap icon = BitmapFactory.decodeResource(BombApplication.app.getResources(),
                    R.mipmap.icon_bomb_cat);
            int margin = DimenUtil.dp2px(BombApplication.app, 12);
            // The icon's top-left corner is inset by the same margin on both axes.
            canvas.drawBitmap(icon, margin, margin, paint);

            Bitmap iconText = BitmapFactory.decodeResource(BombApplication.app.getResources(),
                    R.mipmap.icon_bomb_cat_text);
            // The title image starts 8 dp right of the icon.
            int textLeft = margin + icon.getWidth() + DimenUtil.dp2px(BombApplication.app, 8);
            // Centres the title vertically on the icon, e.g. an icon 120 px high and a title 60 px
            // high give textTop = margin + 30.
            int textTop = margin + (icon.getHeight() - iconText.getHeight()) / 2;
            canvas.drawBitmap(iconText, textLeft, textTop, paint);

            //保存画布状态
            canvas.save();
            //恢复画布状态
            canvas.restore();

        } catch (Exception e) {
            // Any exception, such as the Canvas constructor throwing IllegalStateException for an
            // immutable capture, is only logged, and the bitmap is returned with whatever had been
            // drawn before it.
            LogUtil.e(e);
        }

        return bitmap;
    }

    /**
     * Full-width dialog that previews the composed image and offers five actions; each action's
     * click handler also dismisses the dialog.
     */
    public static class ShareDialog extends AppCompatDialog {

        /**
         * The composed image, shown in the preview and passed to the WxSNS shares.
         */
        private Bitmap bitmap;
        /**
         * The saved copy on disk, used by the QQ shares and by save2Phone.
         */
        private File bmpFile;
        private ConstraintLayout layoutContent;
        private ImageView imgBack;
        private ImageView imageShareBmp;
        private ImageView imageShareBmpBorder;
        private CompositeDisposable compositeDisposable;
        private ShareGameCommandIn shareGameCommand;

        public ShareDialog(@NonNull Context context, ShareGameCommandIn shareGameCommand,
                           Bitmap bitmap, File bmpFile) {
            super(context);
            this.bitmap = bitmap;
            this.bmpFile = bmpFile;
            this.shareGameCommand = shareGameCommand;
            // The transparent window background lets the share_bmp layout draw its own backdrop.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //透明背景
            // Back still cancels the dialog, and a cancel fails the command as the back image does.
            setCanceledOnTouchOutside(false);
            setCancelable(true);
            // Only cancel() fires this listener; plain dismiss() calls from the action buttons do
            // not report a failure.
            setOnCancelListener(dialog -> shareGameCommand.fail("用户取消分享"));

            setContentView(R.layout.share_bmp);
            imgBack = findViewById(R.id.img_back);
            imgBack.setOnClickListener(onClickListener);
            findViewById(R.id.layout_action_wx).setOnClickListener(onClickListener);
            findViewById(R.id.layout_action_moment).setOnClickListener(onClickListener);
            findViewById(R.id.layout_action_qq).setOnClickListener(onClickListener);
            findViewById(R.id.layout_action_qzone).setOnClickListener(onClickListener);
            findViewById(R.id.layout_action_save).setOnClickListener(onClickListener);

            imageShareBmp = findViewById(R.id.img_bmp);
            imageShareBmpBorder = findViewById(R.id.img_bmp_border);
            imageShareBmp.setImageBitmap(bitmap);

            ConstraintSet set = new ConstraintSet();
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            set.constrainHeight(R.id.img_bmp, ConstraintLayout.LayoutParams.MATCH_PARENT);
            // "W," makes the width follow the height: a 1080 x 2340 image in a parent 1800 px tall
            // is laid out about 1800 * 1080 / 2340 ≈ 831 px wide, centred by the start and end
            // connections.
            set.setDimensionRatio(R.id.img_bmp,
                    String.format(Locale.getDefault(), "W,%d:%d", bmpWidth, bmpHeight));
            set.connect(R.id.img_bmp, ConstraintSet.START, ConstraintSet.PARENT_ID,
                    ConstraintSet.START);
            set.connect(R.id.img_bmp, ConstraintSet.END, ConstraintSet.PARENT_ID,
                    ConstraintSet.END);

            // The border view gets the same constraints so that it lines up exactly over the
            // image.
            set.constrainHeight(R.id.img_bmp_border, ConstraintLayout.LayoutParams.MATCH_PARENT);
            set.setDimensionRatio(R.id.img_bmp_border,
                    String.format(Locale.getDefault(), "W,%d:%d", bmpWidth, bmpHeight));
            set.connect(R.id.img_bmp_border, ConstraintSet.START, ConstraintSet.PARENT_ID,
                    ConstraintSet.START);
            set.connect(R.id.img_bmp_border, ConstraintSet.END, ConstraintSet.PARENT_ID,
                    ConstraintSet.END);

            layoutContent = findViewById(R.id.layout_content);
            set.applyTo(layoutContent);
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }

        @Override
        public void show() {
            // The window attributes are changed after super.show(), once the window exists, so the
            // full width takes effect on the displayed dialog.
            super.show();

            // Resources.getSystem() gives the metrics of the whole display, independent of this
            // window's context.
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.width = dm.widthPixels;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            getWindow().setAttributes(layoutParams);
        }

        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not trigger the cancel listener, so the back image reports the
                // failure itself.
                if (v.getId() == R.id.img_back) {
                    dismiss();
                    shareGameCommand.fail("用户取消分享");
                } else if (v.getId() == R.id.layout_action_wx) {
                    share2WX();
                    dismiss();
                } else if (v.getId() == R.id.layout_action_moment) {
                    share2WX_Moment();
                    dismiss();
                } else if (v.getId() == R.id.layout_action_qq) {
                    // When share2QQ returns early because the share is unsupported, the dialog is
                    // still dismissed here and no result is reported.
                    share2QQ(shareGameCommand);
                    dismiss();
                } else if (v.getId() == R.id.layout_action_qzone) {
                    share2QZone(shareGameCommand);
                    dismiss();
                } else if (v.getId() == R.id.layout_action_save) {
                    save2Phone();
                    dismiss();
                }
            }
        };

        /**
         * From API 33 (TIRAMISU), READ_MEDIA_IMAGES is checked, and from API 34 (UPSIDE_DOWN_CAKE)
         * READ_MEDIA_VISUAL_USER_SELECTED is also accepted; below 33 only READ_EXTERNAL_STORAGE
         * counts.
         */
        private boolean checkStoragePms(Activity context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13
                boolean pmGranted =
                        ContextCompat.checkSelfPermission(context,
                                Manifest.permission.READ_MEDIA_IMAGES)
                                == PackageManager.PERMISSION_GRANTED;

                // Android 14
                pmGranted = pmGranted || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        && ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                        == PackageManager.PERMISSION_GRANTED);
                return pmGranted;
            } else {
                return ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
            }
        }

        /**
         * Requests the same permissions that checkStoragePms accepts for each API level, so a
         * grant makes that check pass next time.
         */
        private String[] getRequiredPermissions() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                };
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                };
            }
            return new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
        }


        private void share2WX() {
            // The WxSNS targets receive the in-memory Bitmap, whereas the QQ targets receive the
            // saved file.
            WxSNS.getInstance().shareWxFriend(shareGameCommand, bitmap);
        }

        private void share2WX_Moment() {
            WxSNS.getInstance().share2Moment(shareGameCommand, bitmap);
        }

        private void share2QQ(final ShareGameCommandIn shareCommand) {
            Activity context = BombApplication.getCurrentActivity();
            Tencent tencent = QQSns.getInstance().tencent;
            // Without share support, only a toast is shown and the command gets no result from
            // this method.
            if (!Tencent.isSupportShareToQQ(context)) {
                ToastUtil.show(ResUtil.getString(R.string.no_install_QQ));
                return;
            }

            if (checkStoragePms(context)) {
                QQSns.getInstance().doShareQQ(shareCommand, bmpFile);
                dismiss();
            } else {
                // The cast requires the current activity to be an AppActivity; request code 100 is
                // the same for the QZone path, and the listener's onGranted performs the share.
                AppActivity.request((AppActivity) context, getRequiredPermissions(), 100,
                        new OnGrantedListener() {
                            @Override
                            public void onGranted() {
                                QQSns.getInstance().doShareQQ(shareCommand, bmpFile);
                                dismiss();
                            }
                        });
            }
        }

        /**
         * Mirrors share2QQ step for step, except that it calls doShareQZone.
         */
        private void share2QZone(final ShareGameCommandIn shareCommand) {
            Activity context = BombApplication.getCurrentActivity();
            Tencent tencent = QQSns.getInstance().tencent;
            if (!Tencent.isSupportShareToQQ(context)) {
                ToastUtil.show(ResUtil.getString(R.string.no_install_QQ));
                return;
            }

            if (checkStoragePms(context)) {
                QQSns.getInstance().doShareQZone(shareCommand, bmpFile);
                dismiss();
            } else {
                AppActivity.request((AppActivity) context, getRequiredPermissions(), 100,
                        new OnGrantedListener() {
                            @Override
                            public void onGranted() {
                                QQSns.getInstance().doShareQZone(shareCommand, bmpFile);
                                dismiss();
                            }
                        });
            }
        }

        private void save2Phone() {
            Activity currentActivity = BombApplication.getCurrentActivity();
            try {
                // insertImage copies the saved file into the shared image store under its file
                // name, and throws FileNotFoundException when the path cannot be read, which leads
                // to fail below.
                MediaStore.Images.Media.insertImage(currentActivity.getContentResolver(),
                        bmpFile.getAbsolutePath(), bmpFile.getName(), null);

                Uri uri = Uri.fromFile(bmpFile);
                // The scanner broadcast asks the media scanner to index the file's own path as
                // well.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                currentActivity.sendBroadcast(intent);

                ToastUtil.show(ResUtil.getString(R.string.save_success));
                // success is reported only after both the insert and the broadcast have run
                // without throwing.
                shareGameCommand.success();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                shareGameCommand.fail("保存图片失败：" + e.getMessage());
            }
        }

    }

}
