/*
 * Holds a single public token string and has no behavior.
 */
package org.cocos2dx.javascript.jsb.commandin.upload;

public class QiniuToken {

    public String token;

}
