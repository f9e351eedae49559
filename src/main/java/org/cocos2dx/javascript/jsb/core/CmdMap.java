/*
 * Routes JS command names to native command classes. The static block fills a name-to-class map
 * once, when the class is first used. Later, convert looks a name up and has GsonUtil build an
 * instance of the registered class from the JSON parameters. Only classes are stored, so each
 * convert call yields a new object with its own response and callback state rather than a shared
 * instance.
 */
package org.cocos2dx.javascript.jsb.core;

import java.util.HashMap;

import org.cocos2dx.javascript.jsb.commandin.appversion.GetAppInfoCommandIn;
import org.cocos2dx.javascript.jsb.commandin.bindphone.BindPhoneCommandIn;
import org.cocos2dx.javascript.jsb.commandin.checkinstall.CheckAppInstallCmdIn;
import org.cocos2dx.javascript.jsb.commandin.clipboard.CopyCommandIn;
import org.cocos2dx.javascript.jsb.commandin.customerservice.CustomerServiceCommandIn;
import org.cocos2dx.javascript.jsb.commandin.customerservice.CustomerServiceLogoutCommandIn;
import org.cocos2dx.javascript.jsb.commandin.giftplayer.GiftPlayerCommandIn;
import org.cocos2dx.javascript.jsb.commandin.gme.GmeEnableMicCommandIn;
import org.cocos2dx.javascript.jsb.commandin.gme.GmeEnableSpeakerCommandIn;
import org.cocos2dx.javascript.jsb.commandin.gme.GmeEnterRoomCommandIn;
import org.cocos2dx.javascript.jsb.commandin.gme.GmeExitRoomCommandIn;
import org.cocos2dx.javascript.jsb.commandin.gme.GmeGetMicVolumeCommandIn;
import org.cocos2dx.javascript.jsb.commandin.gme.GmeInitCommandIn;
import org.cocos2dx.javascript.jsb.commandin.gme.GmeMuteRemoteAudioCommandIn;
import org.cocos2dx.javascript.jsb.commandin.gme.GmeSetMicVolumeCommandIn;
import org.cocos2dx.javascript.jsb.commandin.hidebg.HideBgCommandIn;
import org.cocos2dx.javascript.jsb.commandin.hostchange.HostChangeCommandIn;
import org.cocos2dx.javascript.jsb.commandin.invite.InviteWechatFriendCommandIn;
import org.cocos2dx.javascript.jsb.commandin.login.mobsec.MobSecCommandIn;
import org.cocos2dx.javascript.jsb.commandin.login.view.ShowLoginViewCommandIn;
import org.cocos2dx.javascript.jsb.commandin.minigame.LaunchMiniGameCommandIn;
import org.cocos2dx.javascript.jsb.commandin.netstatus.NetStatusCommandIn;
import org.cocos2dx.javascript.jsb.commandin.pay.PayCommandIn;
import org.cocos2dx.javascript.jsb.commandin.permission.CheckPermissionCommandIn;
import org.cocos2dx.javascript.jsb.commandin.permission.OpenSettingsCommandIn;
import org.cocos2dx.javascript.jsb.commandin.permission.RequestPermissionCommandIn;
import org.cocos2dx.javascript.jsb.commandin.pic.PicSelectCommandIn;
import org.cocos2dx.javascript.jsb.commandin.pick.DatePickCommandIn;
import org.cocos2dx.javascript.jsb.commandin.pick.TimePickCommandIn;
import org.cocos2dx.javascript.jsb.commandin.pick.cascade.CascadeCommandIn;
import org.cocos2dx.javascript.jsb.commandin.pick.city.CityPickCommandIn;
import org.cocos2dx.javascript.jsb.commandin.predownload.PreDownloadCommandIn;
import org.cocos2dx.javascript.jsb.commandin.privacy.RevokePrivacyCommandIn;
import org.cocos2dx.javascript.jsb.commandin.safearea.SafeAreaCommandIn;
import org.cocos2dx.javascript.jsb.commandin.share.ShareGameCommandIn;
import org.cocos2dx.javascript.jsb.commandin.upload.UploadFileCommandIn;
import org.cocos2dx.javascript.jsb.commandin.vibrate.VibrateLongCommandIn;
import org.cocos2dx.javascript.jsb.commandin.vibrate.VibrateShortCommandIn;
import org.cocos2dx.javascript.util.GsonUtil;
import org.json.JSONObject;

/**
 * 命令映射
 */
public class CmdMap {
  /**
   * 命令与关联类
   */
  private static HashMap<String, Class<? extends BaseCommandIn>> cmdMap = new HashMap<>();

  static {
    // Each register call creates a throwaway instance only to read its name and class, so these
    // constructors run once here, during class initialization.
    register(new ShowLoginViewCommandIn());
    register(new ShareGameCommandIn());
    register(new PayCommandIn());

    register(new SafeAreaCommandIn());
    // The two vibrate commands register under the "longVibrate" and "shortVibrate" names from
    // CmdMethodConst_In.
    register(new VibrateLongCommandIn());
    register(new VibrateShortCommandIn());
    register(new PicSelectCommandIn());
    register(new UploadFileCommandIn());
    register(new BindPhoneCommandIn());
    register(new DatePickCommandIn());
    register(new TimePickCommandIn());
    register(new CityPickCommandIn());
    register(new CascadeCommandIn());
    register(new InviteWechatFriendCommandIn());
    register(new GiftPlayerCommandIn());
    //添加网络监听
    register(new NetStatusCommandIn());
    //预下载模型
    register(new PreDownloadCommandIn());
    //隐藏启动页面背景
    register(new HideBgCommandIn());
    //获取app信息
    register(new GetAppInfoCommandIn());
    //检查应用是否安装
    register(new CheckAppInstallCmdIn());
    //域名变更
    register(new HostChangeCommandIn());
    //撤回隐私协议
    register(new RevokePrivacyCommandIn());
    //融合认证
    register(new MobSecCommandIn());
    //复制文字
    register(new CopyCommandIn());
    //客服
    register(new CustomerServiceCommandIn());
    //客服登出
    register(new CustomerServiceLogoutCommandIn());
    //跳转小游戏
    register(new LaunchMiniGameCommandIn());
    //腾讯GME
    register(new GmeInitCommandIn());
    // Order inside this block does not affect lookup, since the map is unordered; it matters only
    // when two classes report the same name.
    register(new GmeEnterRoomCommandIn());
    register(new GmeExitRoomCommandIn());
    register(new GmeEnableMicCommandIn());
    register(new GmeEnableSpeakerCommandIn());
    // GME远端音频和麦克风命令注册
    register(new GmeMuteRemoteAudioCommandIn());
    register(new GmeGetMicVolumeCommandIn());
    register(new GmeSetMicVolumeCommandIn());
    // 权限相关命令
    register(new CheckPermissionCommandIn());
    register(new RequestPermissionCommandIn());
    register(new OpenSettingsCommandIn());
  }

  /**
   * 注册命令和类
   */
  public static void register(BaseCommandIn command) {
    // Keyed by getCommandName, so a later registration under an existing name replaces the earlier
    // class, and each name maps to one class.
    cmdMap.put(command.getCommandName(), command.getClass());
  }

  /**
   * 通过命令名称及参数构建命令类
   */
  public static <T extends BaseCommandIn> T convert(String methodName, JSONObject params) {
    // Unregistered names give a null class here.
    @SuppressWarnings("unchecked")
    Class<T> cmdClass = (Class<T>) cmdMap.get(methodName);
    // A null methodName returns null without parsing.
    if (methodName != null) {
      // Params are turned back into JSON text, or passed as null when absent, with the registered
      // class as the target type; e.g. "shortVibrate" with {} requests a VibrateShortCommandIn.
      return GsonUtil.fromJsonStr(params != null ? params.toString() : null, cmdClass);
    }
    return null;
  }
}
