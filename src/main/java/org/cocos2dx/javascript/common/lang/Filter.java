/*
 * Predicate reporting whether a given object should be kept.
 */
package org.cocos2dx.javascript.common.lang;

public interface Filter<T> {

    boolean pick(T obj);
}
