/*
 * Shares a link card with a WeChat friend when the "inviteWechatFriend" command arrives. It first
 * checks that a link, a cover image URL and a current activity exist, then overlays a loading view
 * on the decor view and loads the cover with Glide. The cover is compressed to bytes on a new
 * thread, and a ThreadUtil.post step removes the overlay and hands the fields and bytes to
 * WxSNS.inviteWxFriend. A failed image load reports failure and removes the overlay.
 */
package org.cocos2dx.javascript.jsb.commandin.invite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.talvavia.bombcat.R;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.commandin.login.wx.WxSNS;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.BitmapUtil;
import org.cocos2dx.javascript.util.StringUtil;
import org.cocos2dx.javascript.util.ThreadUtil;

/**
 * desc   : 分享游戏内容给微信好友
 */

public class InviteWechatFriendCommandIn extends BaseCommandIn {

    /**
     * Loading overlay shown while the cover image loads and compresses; transient keeps it out of
     * Java serialization of the command.
     */
    public transient View loadingView;

    //必须, 点击后跳转的H5界面链接
    public String webpageUrl;

    //预创建群指向原始id
    public String userName;

    //预创建群对应的路径参数
    public String path;

    //内容标题
    public String title;

    //内容描述
    public String description;

    //必须, 图片网络资源地址
    public String thumbUrl;

    @Override
    public String getCommandName() {
        return "inviteWechatFriend";
    }

    @Override
    public void onCommand() {
        if (StringUtil.isEmpty(webpageUrl)) {
            fail("无法分享，不传兼容旧版本微信的链接时，微信分享会报错");
        } else if (StringUtil.isEmpty(thumbUrl)) {
            fail("无法分享，没有消息封面图，用户体验不好");
        } else if (BombApplication.getCurrentActivity() == null) {
            fail("无法获取当前Activity");
        } else {
            Activity currentActivity = BombApplication.getCurrentActivity();
            final ViewGroup decorView = (ViewGroup) currentActivity.getWindow().getDecorView();
            // Removes an overlay left by an earlier share, so repeated commands don't stack
            // loading views.
            View oldLoadingView = currentActivity.findViewById(R.id.loading_view);
            if (oldLoadingView != null) {
                decorView.removeView(oldLoadingView);
            }
            // The decor view is given as parent only for layout params; attachToRoot is false, so
            // the view is added explicitly on the next line.
            this.loadingView = LayoutInflater.from(currentActivity).inflate(R.layout.loading_view, decorView, false);
            decorView.addView(this.loadingView);
            Glide.with(currentActivity).asBitmap().load(thumbUrl).into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    fail("加载封面图片失败");
                    decorView.removeView(loadingView);
                }

                @Override
                public void onResourceReady(final Bitmap bitmap, Transition<? super Bitmap> transition) {
                    // Compression runs on a new thread to keep it off the main thread, where Glide
                    // delivers the bitmap; the result is posted back before the overlay is
                    // touched.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //分享到微信的封面图片
                            final byte[] bitmapCoverByte = getThumb(bitmap);
                            ThreadUtil.post(new Runnable() {
                                @Override
                                public void run() {
                                    decorView.removeView(loadingView);
                                    // No success is reported here; the command itself is passed to
                                    // WxSNS, so finishing it is left to that call.
                                    WxSNS.getInstance().inviteWxFriend(InviteWechatFriendCommandIn.this, webpageUrl, userName, path, title, description, bitmapCoverByte);
                                }
                            });
                        }
                    }).start();
                }

                @Override
                public void onLoadCleared(Drawable drawable) {

                }
            });
        }
    }

    /**
     * Encodes the cover bitmap into the byte array sent as the share thumbnail, passing 128 as
     * BitmapUtil's second argument.
     */
    private static byte[] getThumb(Bitmap bitmap) {
        return BitmapUtil.bmpToByteArray(bitmap, 128);
    }
}
