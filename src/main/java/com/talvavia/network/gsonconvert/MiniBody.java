/*
 * Holds only the code and message of a reply, read before the full type.
 */
package com.talvavia.network.gsonconvert;

/**
 * 提取code和message字段
 */
public class MiniBody {
    public int code;
    public String message;
}
