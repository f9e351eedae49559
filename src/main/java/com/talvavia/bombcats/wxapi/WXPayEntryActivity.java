package com.talvavia.bombcats.wxapi;

/**
 * 微信支付回调页：与 WXEntryActivity 相同，PayResp 经它交给 WxSNS，然后关闭。
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
