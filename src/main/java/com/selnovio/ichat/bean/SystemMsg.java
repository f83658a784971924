package com.selnovio.ichat.bean;

/**
 * Keys of a system message's JSON content.
 */
public class SystemMsg {
    public static final String HANDLE_RESULT = "handleResult";
    public static final String RESULT_AGREE = "1";
}
