/*
 * Gets the confirmed indices, one per level, with -1 for unused levels.
 */
package org.cocos2dx.javascript.jsb.commandin.pick.cascade;

public interface CascadePickListener {
    void onSelect(int[] selectedIndex);
}
