/*
 * Contract for adding and removing activity-result delegates on an owning object.
 */
package org.cocos2dx.javascript.base;

public interface IActivityDelegateOwner {
    void registerActivityDelegate(IActivityDelegate delegate);
    void unRegisterActivityDelegate(IActivityDelegate delegate);
}
