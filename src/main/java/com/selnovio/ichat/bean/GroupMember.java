/*
 * Serializable link of one account to one group by groupId, with its own gid.
 */
package com.selnovio.ichat.bean;

import java.io.Serializable;

public class GroupMember implements Serializable {
    private static final long serialVersionUID = 1L;

    public String gid;
    public String groupId;
    public String account;
}
