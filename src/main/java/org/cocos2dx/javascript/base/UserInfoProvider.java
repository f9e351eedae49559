/*
 * Holds the current user's record, loaded from and saved to MMKV under its own key, with shortcuts
 * for the uid and token.
 */
package org.cocos2dx.javascript.base;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.cocos2dx.javascript.jsb.bean.UserInfo;

public class UserInfoProvider extends BaseProvider<UserInfo> {
    private static final String CACHE_KEY = "_CURRENT_USER_";

    private static UserInfoProvider instance = new UserInfoProvider();

    public static UserInfoProvider getInst() {
        return instance;
    }

    @Override
    protected String getCacheKey() {
        return CACHE_KEY;
    }

    @Override
    protected Type getType() {
        return new TypeToken<UserInfo>() {
        }.getType();
    }

    /**
     * Yields 0 when no user is stored.
     */
    public long getUid() {
        if (get() == null) {
            return 0;
        }

        return get().uid;
    }

    /**
     * Does nothing when no user is stored; otherwise it edits the held object in place and
     * persists it at once.
     */
    public void updateToken(String newToken) {
        UserInfo tempUserInfo = get();
        if (tempUserInfo != null) {
            tempUserInfo.token = newToken;
            save();
        }
    }

}
