package com.selnovio.ichat.message.parser;

import com.selnovio.ichat.bean.Message;
import com.selnovio.ichat.bean.MessageItemSource;

/**
 * Reads a stored message of one type for the conversation list.
 */
public abstract class MessageParser {

    /**
     * A readable preview of the message.
     */
    public abstract String decodeContentToString(Message msg);

    /**
     * The conversation's other side, or null when it is not stored.
     */
    public abstract MessageItemSource decodeMessageSource(Message msg);

    /**
     * Text as it is; a picture, voice, location or file as a short label.
     */
    static String preview(String fileType, String content) {
        if ("1".equals(fileType)) {
            return "[Picture]";
        }
        if ("2".equals(fileType)) {
            return "[Voice]";
        }
        if ("3".equals(fileType)) {
            return "[Location]";
        }
        if ("4".equals(fileType)) {
            return "[File]";
        }
        return content;
    }
}
