package com.selnovio.ichat.bean;

import java.io.Serializable;

/**
 * The other side of a conversation: a friend or a group.
 */
public interface MessageItemSource extends Serializable {
    String getName();

    String getWebIcon();

    int getDefaultIconRID();

    String getId();
}
