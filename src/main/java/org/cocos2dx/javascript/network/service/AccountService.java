/*
 * Retrofit service for the account, login, payment and upload endpoints, obtained through
 * BCNetWorkApi.getAccountService. Each method posts to a path under the base URL and returns an
 * RxJava Observable of a BaseResponse wrapping the typed result; the form-encoded ones become form
 * bodies that BCHttpRequestInterceptor signs and extends with game_version and platform.
 */
package org.cocos2dx.javascript.network.service;

import com.talvavia.network.beans.BaseResponse;

import io.reactivex.Observable;

import org.cocos2dx.javascript.jsb.bean.AliPayOrder;
import org.cocos2dx.javascript.jsb.bean.LoginResult;
import org.cocos2dx.javascript.jsb.bean.VersionInfo;
import org.cocos2dx.javascript.jsb.commandin.pay.WxOrderInfo;
import org.cocos2dx.javascript.jsb.commandin.upload.QiniuToken;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AccountService {

    /**
     * The leading slash makes every path here resolve from the host root of the base URL, so any
     * path prefix in a bombcat.baseUrl override is dropped.
     */
    @FormUrlEncoded
    @POST("/order/create_wx_pay")
    Observable<BaseResponse<WxOrderInfo>> createWxAppPay(
            @Field("goods_id") String goodsID,
            @Field("client_platform") int clientPlatform,
            @Field("uid") String uid,
            @Field("recharge_from") String rechargeFrom,
            @Field("open_id") String openId
    );


    /**
     * Unlike createWxAppPay, recharge_from is sent as an int here, and no uid or open_id is sent.
     */
    @FormUrlEncoded
    @POST("/order/create_ali_pay")
    Observable<BaseResponse<AliPayOrder>> createAliAppPay(
            @Field("goods_id") String goodsID,
            @Field("client_platform") int clientPlatform,
            @Field("recharge_from") int rechargeFrom
    );

    /**
     * Has no form fields, so its body is not a form body and the interceptor adds no sign field to
     * it, only headers.
     */
    @POST("/config_api/check_update")
    Observable<BaseResponse<VersionInfo>> checkVersion();

    /**
     * anti_cheat_token is passed in by the caller, as in phoneLogin and SNS_QQ_Login.
     */
    @FormUrlEncoded
    @POST("/login/wx_third_party_login")
    Observable<BaseResponse<LoginResult>> SNS_WX_Login(
            @Field("appid") String appid,
            @Field("code") String code,
            @Field("channel") String channel,
            @Field("anti_cheat_token") String antiCheatToken
    );

    /**
     * Returns a QiniuToken; the single form field is named a.
     */
    @FormUrlEncoded
    @POST("/common/get_upload_token")
    Observable<BaseResponse<QiniuToken>> getUploadToken(
            @Field("a") String a
    );

    /***
     * 请求验证码
     * @param phone
     * @return
     */
    @FormUrlEncoded
    @POST("/login/get_captcha")
    Observable<BaseResponse<Object>> sendVerifyCode(@Field("phone") String phone);


    /***
     * 手机号登录
     * @param phone
     * @param captcha
     * @param platform
     * @param uuid
     * @param channel
     * @return
     */
    @FormUrlEncoded
    @POST("/login/phone_login")
    Observable<BaseResponse<LoginResult>> phoneLogin(@Field("phone") String phone,
                                                        @Field("captcha") String captcha,
                                                        @Field("platform") String platform,
                                                        @Field("device_id") String uuid,
                                                        @Field("channel") String channel,
                                                        @Field("anti_cheat_token") String token
    );

    /***
     * 手机号绑定
     * @param phone
     * @param captcha
     * @return
     */
    @FormUrlEncoded
    @POST("/user/bind_phone")
    Observable<BaseResponse<Void>> phoneBind(@Field("phone") String phone,
                                             @Field("captcha") String captcha);

    @FormUrlEncoded
    @POST("/login/qq_third_party_login")
    Observable<BaseResponse<LoginResult>> SNS_QQ_Login(
            @Field("access_token") String accessToken,
            @Field("openid") String openid,
            @Field("channel") String channel,
            @Field("anti_cheat_token") String antiCheatToken
    );

    /**
     * Sends uuid as device_id, the same field name phoneLogin uses.
     */
    @FormUrlEncoded
    @POST("/user/bind_roas_info")
    Observable<BaseResponse<Void>> bindRoasInfo(@Field("device_id") String uuid,
                                                @Field("tdid") String tdid);

}
