/*
 * Shows the update prompt for one VersionInfo and then shows the download progress inside the same
 * dialog. A forced update hides the cancel button and cannot be dismissed with back or an outside
 * tap. Tapping update sets isDownloading, switches the layout to progress mode and calls the
 * owner's listener. The owner then drives the dialog through updateProgress and showDownloadError.
 * isDownloading blocks repeat clicks and cancel until showDownloadError clears it, which turns the
 * update button into a retry.
 */
package org.cocos2dx.javascript.version;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvavia.bombcat.R;

import org.cocos2dx.javascript.jsb.bean.VersionInfo;

public class VersionUpdateDialog extends Dialog {

    private VersionInfo versionInfo;
    private OnUpdateClickListener updateClickListener;

    // UI控件
    private TextView tvTitle;
    private TextView tvVersion;
    private TextView tvContent;
    private Button btnUpdate;
    private Button btnCancel;

    // 进度条相关
    private LinearLayout layoutProgress;
    private ProgressBar progressBar;
    private TextView tvProgress;
    private TextView tvError;

    /**
     * Guards the buttons during a download and is cleared only by showDownloadError; a successful
     * download is expected to dismiss the dialog instead.
     */
    private boolean isDownloading = false;

    public interface OnUpdateClickListener {
        void onUpdateClick();
    }

    public VersionUpdateDialog(Context context, VersionInfo versionInfo) {
        super(context, R.style.CustomDialog);
        this.versionInfo = versionInfo;
        // When force_update is true, the back key does nothing.
        setCancelable(!versionInfo.force_update); // 强制更新时不可取消
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_version_update);

        initWindow();
        initViews();
        updateUI();
    }

    private void initWindow() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();

            // 设置宽度为屏幕宽度的72%
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            // The width is a fraction of the screen in pixels, truncated to an int; for example,
            // 1080 * 0.72 = 777.6 gives 777.
            int dialogWidth = (int) (screenWidth * 0.72);
            layoutParams.width = dialogWidth;

            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
        }
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tv_title);
        tvVersion = findViewById(R.id.tv_version);
        tvContent = findViewById(R.id.tv_content);
        btnUpdate = findViewById(R.id.btn_update);
        btnCancel = findViewById(R.id.btn_cancel);

        // 进度条相关控件
        layoutProgress = findViewById(R.id.layout_progress);
        progressBar = findViewById(R.id.progress_bar);
        tvProgress = findViewById(R.id.tv_progress);
        tvError = findViewById(R.id.tv_error);

        // 设置点击事件
        btnUpdate.setOnClickListener(v -> {
            if (!isDownloading && updateClickListener != null) {
                isDownloading = true;
                showDownloadingUI();
                updateClickListener.onUpdateClick();
            }
        });

        btnCancel.setOnClickListener(v -> {
            // The cancel button is already hidden while downloading; this check also ignores a tap
            // that arrives before the UI updates.
            if (!isDownloading) { // 下载中不允许取消
                dismiss();
            }
        });
    }

    private void updateUI() {
        // 设置标题
        tvTitle.setText("发现新版本");

        // 设置版本号
        tvVersion.setText("v" + versionInfo.latest_version);

        // 设置更新说明
        tvContent.setText(versionInfo.desc);

        // 设置按钮文字和样式
        if (versionInfo.force_update) {
            btnCancel.setVisibility(View.GONE);
            btnUpdate.setText("立即更新");
        } else {
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText("稍后再说");
            btnUpdate.setText("立即更新");
        }

        // 初始化进度条UI
        layoutProgress.setVisibility(View.GONE);
        tvError.setVisibility(View.GONE);
    }

    /**
     * 显示下载中UI
     */
    private void showDownloadingUI() {
        // 禁用升级按钮，隐藏取消按钮
        btnUpdate.setEnabled(false);
        btnUpdate.setText("下载中...");
        btnCancel.setVisibility(View.GONE);

        // 显示进度条
        layoutProgress.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        tvProgress.setText("下载中... 0%");
        tvError.setVisibility(View.GONE);
    }

    /**
     * 更新下载进度
     */
    public void updateProgress(int progress) {
        // The null check ignores progress that arrives before onCreate has bound the views. Values
        // are whole percents from 0 to 100.
        if (progressBar != null && tvProgress != null) {
            progressBar.setProgress(progress);
            tvProgress.setText("下载中... " + progress + "%");
        }
    }

    /**
     * 显示下载错误
     */
    public void showDownloadError(String error) {
        // The flag is cleared first, so a retry tap is allowed even if the views were never
        // created.
        isDownloading = false;

        if (layoutProgress != null && tvError != null && btnUpdate != null && btnCancel != null) {
            // 隐藏进度条
            layoutProgress.setVisibility(View.GONE);
            tvError.setVisibility(View.VISIBLE);
            tvError.setText("下载失败: " + error);

            // 恢复按钮状态
            btnUpdate.setEnabled(true);
            // The retry label comes with the button re-enabled; tapping it goes through the same
            // click handler and starts a new download.
            btnUpdate.setText("重试");

            // Cancel comes back only for optional updates, so a forced update offers nothing but
            // retry.
            if (!versionInfo.force_update) {
                btnCancel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 设置升级点击监听器
     */
    public void setOnUpdateClickListener(OnUpdateClickListener listener) {
        this.updateClickListener = listener;
    }
}
