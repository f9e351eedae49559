/*
 * Implements IActivityDelegate with an empty onActivityResult, so every delivered activity result
 * is ignored.
 */
package org.cocos2dx.javascript.base;

import android.content.Intent;

import androidx.annotation.Nullable;

public class ActivityResultDelegate implements IActivityDelegate{
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

    }
}
