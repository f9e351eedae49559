/*
 * Snapshot of device and app state sent to JS for the customer-service page, gathered once in the
 * constructor from the given WebView's context and root window insets. Values go into an
 * insertion-ordered map, so key order follows the put calls. The map is not refreshed afterwards,
 * and each instance gets its own random UUID callback.
 */
package org.cocos2dx.javascript.jsb.commandout.customerservice;

import android.os.Build;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.cocos2dx.javascript.jsb.core.BaseCommandOut;
import org.cocos2dx.javascript.jsb.core.CmdMethodConst_Out;
import org.cocos2dx.javascript.util.NetworkUtil;
import org.cocos2dx.javascript.util.PkgUtil;
import org.cocos2dx.javascript.util.ScreenUtils;

public class CustomerServiceGetSystemInfoCommandOut extends BaseCommandOut {
  private final String callback = UUID.randomUUID().toString();
  public final Map<String, Object> systemInfo = new LinkedHashMap<>();

  public CustomerServiceGetSystemInfoCommandOut(WebView webView) {
    WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(webView);
    // Root insets are null while the view is not attached to a window; both height values below
    // then fall back.
    Insets systemBarsInsets = windowInsets == null ? null : windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
    String market = PkgUtil.getChannel(webView.getContext());
    this.systemInfo.put("market", market == null ? "" : market);
    this.systemInfo.put("pkg_name", webView.getContext().getPackageName());
    this.systemInfo.put("device_name", Build.BRAND + " " + Build.MODEL);
    this.systemInfo.put("system_version", Build.VERSION.RELEASE);
    this.systemInfo.put("device_model", Build.MODEL);
    // Checked in order: wifi wins over mobile, a connection matching neither reports "unknown",
    // and no connection reports "none".
    this.systemInfo.put("network", NetworkUtil.isWifiConnected(webView.getContext()) ? "wifi" :
      NetworkUtil.isMobileConnected(webView.getContext()) ? "mobile" :
      NetworkUtil.isNetworkConnected(webView.getContext()) ? "unknown" : "none");
    this.systemInfo.put("status_bar_height", systemBarsInsets == null ? ScreenUtils.getStatusBarHeight() : systemBarsInsets.top);
    // Only the bottom system-bar inset is exposed, as 0 when insets are unavailable; e.g. a 48 px
    // navigation bar gives {"bottom":48}.
    this.systemInfo.put("safe_area", Collections.singletonMap("bottom", systemBarsInsets == null ? 0 : systemBarsInsets.bottom));
    this.systemInfo.put("notification_authorized", NotificationManagerCompat.from(webView.getContext()).areNotificationsEnabled());
  }

  @Override
  public String getCommandName() {
    return CmdMethodConst_Out.CustomerServiceGetSystemInfo;
  }

  @Override
  public String getCallback() {
    return callback;
  }
}
