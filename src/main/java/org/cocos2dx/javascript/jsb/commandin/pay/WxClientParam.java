package org.cocos2dx.javascript.jsb.commandin.pay;

import com.google.gson.annotations.SerializedName;

/**
 * 服务端下发的微信支付参数，原样交给 WxSNS.requestWXPay
 */
public class WxClientParam {
    public String appid;
    public String partnerid;
    public String prepayid;
    // package 是 Java 关键字，JSON 中的 "package" 映射到 packageX
    @SerializedName("package")
    public String packageX;
    public String noncestr;
    public String timestamp;
    public String sign;
}
