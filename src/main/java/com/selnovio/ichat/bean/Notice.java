/*
 * Serializable notice. CirclePullRefreshListView parses its content as a Comment in JSON.
 */
package com.selnovio.ichat.bean;

import java.io.Serializable;

public class Notice implements Serializable {
    private static final long serialVersionUID = 1L;

    public String gid;
    public String content;
    public String type;
    /** "0" unread, "1" read. */
    public String status;
    public String createTime;
}
