package com.talvavia.network.base;

public interface ResponseHandler<T> {
    /**
     * Return true to mark the response handled; later handlers and the code check are skipped.
     */
    boolean handler(T t) throws Exception;
}
