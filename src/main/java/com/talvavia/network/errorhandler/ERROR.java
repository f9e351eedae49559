package com.talvavia.network.errorhandler;

/**
 * 约定异常
 */

public class ERROR {
    /**
     * 未知错误
     */
    public static final int UNKNOWN = -600;
    /**
     * 服务器错误
     */
    public static final int SERVER_BUSINESS_ERROR = -700;
    /**
     * 解析错误
     */
    public static final int PARSE_ERROR = -200;
    /**
     * 网络错误
     */
    public static final int NETWORK_ERROR = -300;
    /**
     * 协议出错
     */
    public static final int HTTP_ERROR = -100;

    /**
     * 证书出错
     */
    public static final int SSL_ERROR = -400;

    /**
     * 连接超时
     */
    public static final int TIMEOUT_ERROR = -500;

}
