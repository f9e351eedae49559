/*
 * Single-method contract that acts on one request of type T.
 */
package org.cocos2dx.javascript.common.lang;

public interface Executor<T> {

    void execute(T request);
}
