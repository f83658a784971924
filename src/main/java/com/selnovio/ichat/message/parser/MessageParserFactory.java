/*
 * Builds a single shared factory on first use, holding one parser per message type: "0" for
 * friends and "3" for groups.
 */
package com.selnovio.ichat.message.parser;

import java.util.HashMap;

public class MessageParserFactory {

    private static MessageParserFactory factory;

    private final HashMap<String, MessageParser> parsers = new HashMap<String, MessageParser>();

    private MessageParserFactory() {
        parsers.put("0", new FriendMessageParser());
        parsers.put("3", new GroupMessageParser());
    }

    public static MessageParserFactory getFactory() {
        if (factory == null) {
            factory = new MessageParserFactory();
        }
        return factory;
    }

    /**
     * Null for a type the conversation list does not show.
     */
    public MessageParser getMessageParser(String type) {
        // Each call for the same type returns the same parser instance.
        return parsers.get(type);
    }
}
