/*
 * A business error that carries the server's code and message, which ExceptionHandler copies into
 * a ResponseThrowable.
 */
package com.talvavia.network.errorhandler;

/**
 * 服务端返回的业务错误（code 不为 200）
 */
public class ServerException extends RuntimeException {
    public int code;
    public String message;

    public ServerException() {
    }

    public ServerException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    /**
     * The no-argument constructor leaves message null and code 0.
     */
    @Override
    public String getMessage() {
        return message;
    }
}
