/*
 * Error holding a numeric code and its cause. The constructor leaves message unset, so getMessage
 * returns null and toString gives e.g. "-300 : null".
 */
package com.talvavia.network.errorhandler;

public class ResponseThrowable extends Throwable {
    public int errorCode;
    public String message;

    public Throwable throwable;

    public ResponseThrowable(Throwable throwable, int code) {
        this.throwable = throwable;
        this.errorCode = code;
    }

    @Override
    public String toString() {
        return errorCode + " : " + message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
