/*
 * Cascade tree node: value is a wheel's text, child feeds the next wheel.
 */
package org.cocos2dx.javascript.jsb.commandin.pick.cascade;

public class CascadeData {
    public String value;
    public CascadeData[] child;
}
