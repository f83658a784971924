/*
 * Previews a friend message through preview and finds the conversation's friend by comparing the
 * sender with the signed-in account.
 */
package com.selnovio.ichat.message.parser;

import com.selnovio.ichat.bean.Message;
import com.selnovio.ichat.bean.MessageItemSource;
import com.selnovio.ichat.db.FriendDBManager;
import com.selnovio.ichat.db.UserDBManager;

/**
 * Type "0": a message between the signed-in user and a friend.
 */
public class FriendMessageParser extends MessageParser {

    @Override
    public String decodeContentToString(Message msg) {
        return preview(msg.fileType, msg.content);
    }

    @Override
    public MessageItemSource decodeMessageSource(Message msg) {
        // The friend is whichever side is not the signed-in user: the receiver of a sent message,
        // the sender of a received one. A null from queryFriend is returned as it is.
        String self = UserDBManager.getManager().getCurrentUser().account;
        return FriendDBManager.getManager().queryFriend(self.equals(msg.sender) ? msg.receiver : msg.sender);
    }
}
