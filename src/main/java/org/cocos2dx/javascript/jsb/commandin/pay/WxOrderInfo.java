/*
 * Holds the server's order reply for WeChat Pay; PayCommandIn reads only client_params.
 */
package org.cocos2dx.javascript.jsb.commandin.pay;

public class WxOrderInfo {

    public WxClientParam client_params;
    public String prepay_id;
    public long order_id;
}
