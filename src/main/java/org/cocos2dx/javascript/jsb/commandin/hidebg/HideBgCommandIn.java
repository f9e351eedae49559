/*
 * Handles the "hideLaunchBg" command by fading the splash background image on the current activity
 * from fully opaque to transparent over 300 ms, then removing it from the window's decor view. The
 * fade is posted through ThreadUtil with no delay rather than started inline, and success is
 * reported right after posting.
 */
package org.cocos2dx.javascript.jsb.commandin.hidebg;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvavia.bombcat.R;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.ThreadUtil;

public class HideBgCommandIn extends BaseCommandIn {
    @Override
    public String getCommandName() {
        return "hideLaunchBg";
    }

    @Override
    public void onCommand() {
        Activity activity = BombApplication.getCurrentActivity();
        if (activity != null) {
            final ImageView imageViewBg = activity.findViewById(R.id.splash_bg_image_view);

            ThreadUtil.postDelay(
                new Runnable() {
                    @Override
                    public void run() {
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(imageViewBg, "alpha", 1f, 0f);
                        objectAnimator.setDuration(300);
                        objectAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Runs when the 300 ms fade ends; the image leaves the decor view
                                // only then, so it fades out fully before it is taken out of the
                                // layout.
                                super.onAnimationEnd(animation);
                                ((ViewGroup) activity.getWindow().getDecorView()).removeView(imageViewBg);
                            }
                        });
                        objectAnimator.start();
                    }
                }, 0L
            );

            // Success is reported once the fade is queued, before it runs. With no current
            // activity, the command fails.
            success();
        } else {
            fail("无法获取当前Activity");
        }
    }
}
