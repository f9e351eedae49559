/*
 * Single-method callback, onGranted, taking no arguments and returning nothing.
 */
package org.cocos2dx.javascript.jsb.commandin.share;

public interface OnGrantedListener {
    void onGranted();
}
