/*
 * An RxJava Observer for requests: each item goes to onSuccess, and any error is converted by
 * ExceptionHandler and passed to onFailure.
 */
package com.talvavia.network.observer;

import com.talvavia.network.errorhandler.ExceptionHandler;
import com.talvavia.network.errorhandler.ResponseThrowable;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 请求结果观察者：成功走 onSuccess，任何错误转换成 ResponseThrowable 后走 onFailure
 */
public abstract class BaseObserver<T> implements Observer<T> {

    /**
     * The Disposable is not kept and completion does nothing, so subclasses see only the two
     * abstract callbacks.
     */
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        onFailure(ExceptionHandler.handleException(e));
    }

    @Override
    public void onComplete() {
    }

    public abstract void onSuccess(T t);

    public abstract void onFailure(ResponseThrowable e);
}
