/*
 * Conversation side for a group chat: groupId is its id, name and icon are its display data, and
 * the group head drawable is its default. It is Serializable only through MessageItemSource.
 */
package com.selnovio.ichat.bean;

import com.selnovio.ichat.R;

public class Group implements MessageItemSource {
    private static final long serialVersionUID = 1L;

    public String groupId;
    public String name;
    public String icon;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getWebIcon() {
        return icon;
    }

    @Override
    public int getDefaultIconRID() {
        return R.drawable.grouphead_normal;
    }

    @Override
    public String getId() {
        return groupId;
    }
}
