/*
 * Compares values of two possibly different types, returning an int ordering.
 */
package org.cocos2dx.javascript.common.lang;

public interface Comparator2<T, M> {
    int compare(T left, M right);
}
