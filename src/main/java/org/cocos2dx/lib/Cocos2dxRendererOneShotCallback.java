/*
 * Callback contract for one frame's work, given that frame's GL10 handle.
 */
package org.cocos2dx.lib;

import javax.microedition.khronos.opengles.GL10;

public interface Cocos2dxRendererOneShotCallback {
    void onDrawFrame(GL10 gl);
}
