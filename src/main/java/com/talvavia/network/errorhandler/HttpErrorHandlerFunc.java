/*
 * Used with onErrorResumeNext: it replaces any upstream error with the one that
 * ExceptionHandler.handleException returns, so the stream still ends in an error.
 */
package com.talvavia.network.errorhandler;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * 将请求过程中的异常转换后重新抛出
 */

public class HttpErrorHandlerFunc<T> implements Function<Throwable, Observable<T>> {

    @Override
    public Observable<T> apply(Throwable throwable) throws Exception {
        return Observable.error(ExceptionHandler.handleException(throwable));
    }

}
