/*
 * Hook that returns true when it has consumed a response, which skips further checks.
 */
package com.talvavia.network.base;

public interface ResponseHandler<T> {
    boolean handle(T t) throws Exception;
}
