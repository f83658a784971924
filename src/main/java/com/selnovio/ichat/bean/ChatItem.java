/*
 * Serializable pair of a bean Message and the friend or group it belongs to.
 */
package com.selnovio.ichat.bean;

import java.io.Serializable;

public class ChatItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public Message message;
    public MessageItemSource source;
}
