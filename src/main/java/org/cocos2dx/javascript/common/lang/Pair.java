/*
 * Mutable holder with two public fields of independent types.
 */
package org.cocos2dx.javascript.common.lang;

public class Pair<F, S> {
    public F first;
    public S second;
}
