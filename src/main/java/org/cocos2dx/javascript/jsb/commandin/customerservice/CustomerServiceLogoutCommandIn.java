/*
 * Handles the logoutCustomerService command by logging the current user out of the QiYu Unicorn
 * SDK.
 */
package org.cocos2dx.javascript.jsb.commandin.customerservice;

import com.qiyukf.unicorn.api.Unicorn;

import org.cocos2dx.javascript.jsb.core.BaseCommandIn;

/**
 * 客服登出命令输入类
 */
public class CustomerServiceLogoutCommandIn extends BaseCommandIn {
    @Override
    public String getCommandName() {
        return "logoutCustomerService";
    }

    @Override
    public void onCommand() {
        // 退出客服
        Unicorn.logout();
    }
}
