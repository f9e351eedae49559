/*
 * Server reply envelope with code, message, payload and paging data. Code 200 means success, and
 * errors format as "500 : busy".
 */
package com.talvavia.network.beans;

public class BaseResponse<T> {
    public int code;
    public String message;
    public T data;
    public MetaData meta_data;

    /**
     * @return 是否获取成功
     */
    public boolean isSuccessful() {
        return code == 200;
    }

    /**
     * @return 拼接的错误信息
     **/
    public String toErrorString() {
        return String.format("%d : %s", code, message);
    }
}
