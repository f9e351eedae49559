/*
 * Callback contract that receives an activity result's request code, result code and data.
 */
package org.cocos2dx.javascript.base;

import android.content.Intent;

public interface IActivityDelegate {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
