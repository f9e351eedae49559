/*
 * Runs a Retrofit Observable through a fixed pipeline and subscribes the caller's Observer:
 * io-thread work, main-thread delivery, a response check, then error conversion. The check offers
 * each result to the handlers registered on NetWorkApi, in registration order, before it tests the
 * BaseResponse code.
 */
package com.talvavia.network.base;

import com.talvavia.network.beans.BaseResponse;
import com.talvavia.network.errorhandler.HttpErrorHandlerFunc;
import com.talvavia.network.errorhandler.ServerException;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class ApiHelper {

    private static final int CODE_OK = 200;

    /**
     * 请求
     */
    public static <T> void request(Observable<T> object, Observer<T> subscriber) {
        object.compose(applySchedulers(subscriber)).subscribe(subscriber);
    }

    private static <T> ObservableTransformer<T, T> applySchedulers(final Observer<T> subscriber) {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {

                // Because map comes after observeOn, the response check and any handler run on the
                // main thread. onErrorResumeNext comes last, so it also converts a ServerException
                // thrown by that check.
                return upstream.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(ApiHelper.<T>createResponseHandler())
                        .onErrorResumeNext(new HttpErrorHandlerFunc<T>());
            }
        };
    }

    public static <T> Function<T, T> createResponseHandler() {
        return new Function<T, T>() {
            @Override
            public T apply(T t) throws Exception {
                // 允许注册响应结果的处理器
                for (int i = 0; i < NetWorkApi.iErrorHandlerList.size(); i++) {
                    ResponseHandler<T> handler = NetWorkApi.iErrorHandlerList.get(i);
                    // The first handler that returns true ends the loop, so later handlers and the
                    // code test below are skipped.
                    boolean result = handler.handle(t);
                    // 已处理
                    if (result) {
                        return t;
                    }
                }

                if (t instanceof BaseResponse) {
                    BaseResponse baseResponse = (BaseResponse)t;
                    // 请求状态异常
                    if (baseResponse.code != CODE_OK) {
                        ServerException exception = new ServerException();
                        exception.code = baseResponse.code;
                        exception.message = baseResponse.message;
                        throw exception;
                    }
                }

                return t;
            }
        };
    }


}
