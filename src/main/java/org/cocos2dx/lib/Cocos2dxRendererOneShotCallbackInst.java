/*
 * Singleton queue of one-shot frame callbacks. Its onDrawFrame runs each queued callback in
 * registration order and then empties the queue, so a registration fires on at most one frame.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRendererOneShotCallbackInst {
    private static final Cocos2dxRendererOneShotCallbackInst instance = new Cocos2dxRendererOneShotCallbackInst();
    private List<Cocos2dxRendererOneShotCallback> callbackList = new ArrayList<>();

    public static Cocos2dxRendererOneShotCallbackInst getInst() {
        return instance;
    }

    private Cocos2dxRendererOneShotCallbackInst() {
    }

    public void register(Cocos2dxRendererOneShotCallback callback) {
        callbackList.add(callback);
    }

    public void unregister(Cocos2dxRendererOneShotCallback callback) {
        callbackList.remove(callback);
    }

    public void clear() {
        callbackList.clear();
    }

    public void onDrawFrame(GL10 gl) {
        // size() is read again on every iteration, so a callback registered from inside another's
        // onDrawFrame still runs in this same pass.
        for (int i = 0; i < callbackList.size(); i++) {
            callbackList.get(i).onDrawFrame(gl);
        }
        clear();
    }
}
