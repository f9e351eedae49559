/*
 * Maps one input of type T to a result of type M.
 */
package org.cocos2dx.javascript.common.lang;

public interface Picker<T, M> {
    M pick(T input);
}
