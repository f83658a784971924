/*
 * Serializable article record whose JSON fields stay plain strings until a reader parses them. Its
 * Comment list serializes with it.
 */
package com.selnovio.ichat.bean;

import java.io.Serializable;
import java.util.List;

public class Article implements Serializable {
    private static final long serialVersionUID = 1L;

    public String gid;
    public String account;
    /** JSON text. */
    public String content;
    /** JSON list of SNSImage. */
    public String thumbnail;
    public String timestamp;
    public List<Comment> commentList;
}
