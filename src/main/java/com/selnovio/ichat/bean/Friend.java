/*
 * A User that also serves as a conversation side. Its id is the account, its name and icon are the
 * User fields, and its default icon is the plain head drawable.
 */
package com.selnovio.ichat.bean;

import com.selnovio.ichat.R;

public class Friend extends User implements MessageItemSource {
    private static final long serialVersionUID = 1L;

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
        return R.drawable.icon_head_default;
    }

    @Override
    public String getId() {
        return account;
    }
}
