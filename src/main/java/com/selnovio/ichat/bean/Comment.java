/*
 * Serializable comment on the article named by articleId. CommentListView reads name, content and,
 * for type "1", replyName from its JSON content.
 */
package com.selnovio.ichat.bean;

import java.io.Serializable;

public class Comment implements Serializable {
    private static final long serialVersionUID = 1L;

    public String gid;
    public String account;
    public String articleId;
    /** JSON text. */
    public String content;
    public String type;
    public String timestamp;
}
