/*
 * Eagerly created singleton NetWorkApi whose constructor installs BCNetWorkConfig and
 * BCResponseHandler; it chooses the base URL, supplies BCHttpRequestInterceptor, and exposes
 * AccountService through getService.
 */
package org.cocos2dx.javascript.network;

import com.talvavia.network.base.INetWorkConfig;
import com.talvavia.network.base.NetWorkApi;

import okhttp3.Interceptor;

import org.cocos2dx.javascript.network.service.AccountService;

public class BCNetWorkApi extends NetWorkApi{

    private static BCNetWorkApi instance = new BCNetWorkApi();

    public static BCNetWorkApi getInstance() {
        return instance;
    }


    private BCNetWorkApi() {
        super();
        this.initInner(new BCNetWorkConfig());
        this.registerErrorHandler(new BCResponseHandler());
    }

    @Override
    protected String getBaseUrl() {
        // A non-null bombcat.baseUrl system property overrides the host choice; otherwise only
        // Host.RELEASE gets the release URL and every other host gets the dev URL.
        if(System.getProperty("bombcat.baseUrl") != null){
            return System.getProperty("bombcat.baseUrl");
        }
        if(netWorkConfig.host() == INetWorkConfig.Host.RELEASE){
            return "https://api.example/";
        }else{
            return "https://dev-api.example/";
        }
    }

    @Override
    protected Interceptor getInterceptor() {
        // A new interceptor is created on each call, sharing this API's netWorkConfig.
        return new BCHttpRequestInterceptor(netWorkConfig);
    }

    public static AccountService getAccountService() {
        return getInstance().getService(AccountService.class);
    }


}
