package org.cocos2dx.javascript.jsb.core;

/**
 * cocos调用原生
 *
 */
public class CmdMethodConst_In {

  /**
   * 登录
   */
  public static final String LOGIN = "login";

  /**
   * 游戏分享 截摄当前屏幕并分享
   */
  public static final String SHARE_GAME_BMP = "snapshotShare";

  /**
   * 支付
   */
  public static final String PAY = "pay";

  /**
   * 刘海屏位置
   */
  public static final String SAFE_AREA = "safeArea";

  /**
   * 轻短震动
   */
  public static final String VIBRATE_SHORT = "shortVibrate";

  /**
   * 长震动
   */
  public static final String VIBRATE_LONG = "longVibrate";


  /**
   * 图片选取
   */
  public static final String PIC_SELECT = "picSelect";

  /**
   * 文件上传
   */
  public static final String UPLOAD_FILE = "uploadFile";

  /**
   * 绑定手机号
   */
  public static final String BIND_PHONE = "bindPhone";

  /**
   * 日期选择
   */
  public static final String DATE_PICK = "datePicker";

  /**
   * 时间选择
   */
  public static final String TIME_PICK = "timePicker";

  /**
   * 省市区选择
   */
  public static final String CITY_PICK = "cityPicker";

  /**
   * 级联选择器
   */
  public static final String CASCADE_PICK = "cascadePicker";

  /**
   * 设置公共埋点属性
   */
  public static final String SET_Super_Properties = "setSuperProperties";

  /**
   * 设置埋点用户属性
   */
  public static final String UserSet = "userSet";

  /**
   * 埋点行为事件
   */
  public static final String TrackEvent = "trackEvent";

  /**
   * 播放表情帧动画
   */
  public static final String PLAY_ANIMATION = "playAnimation";

  /**
   * 邀请微信好友
   */
  public static final String INVITE_WX_FRIEND = "inviteWechatFriend";

  /**
   * 获取网络状态
   */
  public static final String NetStatus = "networkStatus";

  /**
   * 预下载模型
   */
  public static final String PreDownload = "preDownload";

  /**
   * 隐藏开屏背景
   */
  public static final String HideBgBitmap = "hideLaunchBg";

  /**
   * 获取应用版本信息
   */
  public static final String GetAppInfo = "getAppInfo";

  /**
   * 检查应用是否安装
   */
  public static final String IsAppInstalled = "isAppInstalled";

  /**
   * 域名变更
   */
  public static final String HostTypeChange = "hostTypeChange";

  /**
   * 撤回隐私协议
   */
  public static final String RevokePrivacy = "revokePrivacy";

  /**
   * 融合认证获取token
   */
  public static final String GetMobSecToken = "getMobSecToken";

  /**
   * 复制文本到剪切板
   */
  public static final String COPY_TEXT = "copyText";

  /**
   * 打开客服
   */
  public static final String OPEN_CUSTOMER_SERVICE = "openCustomerService";

  /**
   * 登出客服
   */
  public static final String LOGOUT_CUSTOMER_SERVICE = "logoutCustomerService";

  /**
   * 跳小游戏
   */
  public static final String LAUNCH_MINI_GAME = "launchMiniProgram";
}
