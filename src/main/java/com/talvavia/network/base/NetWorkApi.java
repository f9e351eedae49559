/*
 * Base for a concrete network client: a subclass supplies the base URL and an optional
 * interceptor, and callers then ask it for Retrofit service proxies. Each service class name maps
 * to one Retrofit, built on first use with its own OkHttpClient, Gson converter and RxJava2
 * adapter. The Retrofit cache and the response-handler list are static, so every instance and
 * subclass shares them. initInner must run before any request is logged, because the logger reads
 * the stored config.
 */
package com.talvavia.network.base;

import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talvavia.network.gsonconvert.NWGsonConverterFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public abstract class NetWorkApi {

    protected INetWorkConfig netWorkConfig;

    public void initInner(INetWorkConfig netWorkConfig){
        this.netWorkConfig = netWorkConfig;
    }

    public <T> T getService(Class<T> clazz) {
        return getRetrofit(clazz).create(clazz);
    }

    public Retrofit getRetrofit(Class clazz){
        // The cache is keyed only by class name and the map is static, so the base URL of
        // whichever instance built it first stays with that class.
        Retrofit retrofit = retrofitHashMap.get(clazz.getName());
        if(retrofit != null){
            return retrofit;
        }

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(getBaseUrl());
        builder.client(getOkHttpClient());
        builder.addConverterFactory(NWGsonConverterFactory.create(createGson()));
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        retrofit =  builder.build();
        retrofitHashMap.put(clazz.getName() , retrofit);
        return retrofit;
    }

    protected abstract String getBaseUrl();

    protected ExecutorService newCachedThreadPool() {
        // A core size of 0 and a SynchronousQueue hand each call straight to an idle thread or to
        // a new one; idle threads end after 60 seconds.
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable);
                        thread.setName("self retrofit thread");
                        return thread;
                    }
                });
    }

    private OkHttpClient getOkHttpClient(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.dispatcher(new Dispatcher(newCachedThreadPool()));
        // A call timeout of 0 turns off the overall limit, which leaves the 10-second connect,
        // write and read limits.
        builder.callTimeout(0, TimeUnit.MILLISECONDS);
        builder.connectTimeout(10000 , TimeUnit.MILLISECONDS); // 设置连接超时时间
        builder.writeTimeout(10000 , TimeUnit.MILLISECONDS);
        builder.readTimeout(10000 , TimeUnit.MILLISECONDS);

        Interceptor interceptor = getInterceptor();
        if(interceptor != null){
            builder.addInterceptor(interceptor);
        }

        // 打印日志
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                // 只在测试域名下打印，正式环境的请求头与内容不进日志
                if (netWorkConfig.host() == INetWorkConfig.Host.DEBUG) {
                    Log.e("okhttp_log" , message);
                }
            }
        });

        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // 添加打印拦截器
        builder.addInterceptor(loggingInterceptor);

        return builder.build();
    }

    protected abstract Interceptor getInterceptor();

    /**
     * Handlers are checked in the order they were added; a handler added twice is kept twice and
     * runs twice.
     */
    static List<ResponseHandler> iErrorHandlerList = new ArrayList<>();

    public void registerErrorHandler(ResponseHandler handler){
        iErrorHandlerList.add(handler);
    }

    private static HashMap<String, Retrofit> retrofitHashMap = new HashMap<>();

    private Gson createGson(){
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
    }
}
