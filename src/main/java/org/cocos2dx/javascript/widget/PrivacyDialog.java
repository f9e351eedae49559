/*
 * Shows a modal consent dialog and records the user's choice in KVProvider under one key. The body
 * text has clickable link spans for the user agreement and the privacy policy. Agreeing writes
 * "1", saves, dismisses and then calls the callback with true. Rejecting only dismisses and calls
 * back with false, so the stored value stays as it was. The static isAgreePrivacy and
 * cancelAgreePrivacy read and reset the same key, so callers can check consent before showing the
 * dialog or make it appear again.
 */
package org.cocos2dx.javascript.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talvavia.bombcat.R;

import org.cocos2dx.javascript.base.KVProvider;
import org.cocos2dx.javascript.common.webview.WebViewActivity;

/**
 * 隐私弹窗：同意后把同意状态存进 KVProvider（MMKV），再回调 true；拒绝只回调 false。
 * 返回键和点击外部都不能关闭，只能选同意或拒绝。
 */
public class PrivacyDialog extends Dialog {

    /**
     * Only VALUE_AGREE counts as consent; "0", an absent key or any other stored string all read
     * as not agreed.
     */
    private static final String KEY_AGREE_PRIVACY = "_KEY_AGREE_PRIVACY_";
    private static final String VALUE_AGREE = "1";
    private static final String VALUE_NOT_AGREE = "0";

    /**
     * Set through setCallback and may stay null; the buttons still dismiss, and the agree button
     * still stores consent.
     */
    private Callback callback;

    public interface Callback {
        void onResult(Boolean agree);
    }

    public PrivacyDialog(Activity activity) {
        super(activity, R.style.CustomDialog);
        // The back key and outside taps cannot close the dialog, so the only exits are the two
        // buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * 是否已同意隐私协议
     */
    public static boolean isAgreePrivacy(Context context) {
        // The constant is the receiver of equals, so a null from getV yields false rather than
        // throwing.
        return VALUE_AGREE.equals(KVProvider.getInst().getV(KEY_AGREE_PRIVACY));
    }

    /**
     * 撤回同意，下次检查时重新弹窗
     */
    public static void cancelAgreePrivacy(Context context) {
        KVProvider.getInst().putV(KEY_AGREE_PRIVACY, VALUE_NOT_AGREE);
        KVProvider.getInst().save();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_dialog);

        initWindow();

        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvHello = findViewById(R.id.tv_hello);
        TextView tvContent = findViewById(R.id.tv_content);
        TextView tvAgree = findViewById(R.id.tv_agree);
        TextView tvReject = findViewById(R.id.tv_reject);

        tvTitle.setText(R.string.privacy_title);
        tvHello.setText(R.string.privacy_hello);
        tvContent.setText(buildContent());
        // 协议链接可点击
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        // Removes the background tint that LinkMovementMethod draws behind a link while it is
        // pressed.
        tvContent.setHighlightColor(Color.TRANSPARENT);
        tvAgree.setText(R.string.privacy_agree);
        tvReject.setText(R.string.privacy_reject_and_exit);

        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is written and saved before the callback runs, so code reacting to true
                // already sees isAgreePrivacy return true.
                KVProvider.getInst().putV(KEY_AGREE_PRIVACY, VALUE_AGREE);
                KVProvider.getInst().save();
                dismiss();
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });

        tvReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is stored on reject, so a "0" written by cancelAgreePrivacy, or no value
                // at all, stays as it is.
                dismiss();
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }

    private void initWindow() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // 宽度为屏幕宽度的80%
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            // The cast truncates; for example, a screen 1080 px wide gives a dialog 864 px wide.
            layoutParams.width = (int) (screenWidth * 0.8);
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
        }
    }

    /**
     * 正文 + 同意说明，三个链接文字填进 %1$s %2$s %3$s；
     * 链接1打开用户协议，链接2、3打开隐私政策，文字出现的每一处都可点击。
     */
    private CharSequence buildContent() {
        Context context = getContext();
        String link1 = context.getString(R.string.privacy_content_link1);
        String link2 = context.getString(R.string.privacy_content_link2);
        String link3 = context.getString(R.string.privacy_content_link3);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Both paragraphs are formatted with the same three link texts, so a link text can appear
        // in each. Linking runs only after both are appended so those later occurrences are found
        // too.
        builder.append(context.getString(R.string.privacy_content, link1, link2, link3));
        builder.append("\n");
        builder.append(context.getString(R.string.privacy_info_agree, link1, link2, link3));

        setLink(builder, link1, true);
        setLink(builder, link2, false);
        setLink(builder, link3, false);
        return builder;
    }

    private void setLink(SpannableStringBuilder builder, String link, final boolean userProtocol) {
        // Searches one plain-text snapshot; spans do not change the characters, so its indexes
        // stay valid. Each match is spanned and the next search starts right after it: a
        // 4-character link found at 10 spans 10 to 14, and the search resumes at 14.
        String text = builder.toString();
        int start = text.indexOf(link);
        while (start >= 0) {
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (userProtocol) {
                        WebViewActivity.launchUserProtocol(widget.getContext());
                    } else {
                        WebViewActivity.launchPrivacyPolicy(widget.getContext());
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Every link is drawn in one fixed color with no underline, replacing the
                    // default link look.
                    ds.setColor(Color.parseColor("#FF8A1E"));
                    ds.setUnderlineText(false);
                }
            }, start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = text.indexOf(link, start + link.length());
        }
    }
}
