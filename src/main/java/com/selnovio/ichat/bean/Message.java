package com.selnovio.ichat.bean;

import java.io.Serializable;

public class Message implements Serializable {
    private static final long serialVersionUID = 1L;

    public String gid;
    public String sender;
    public String receiver;
    public String content;
    /** "0" friend chat, "3" group chat; 8xx are circle actions. */
    public String type;
    /** "0" text, "1" image, "2" voice, "3" location, "4" file. */
    public String fileType;
    public String file;
    public String createTime;
    /** "0" unread, "1" read, "-2" sending, "-3" failed. */
    public String status;

    /**
     * Circle actions (types 8xx) tell the app to act; they are not chat records.
     */
    public boolean isActionMessage() {
        return type != null && type.startsWith("8");
    }
}
