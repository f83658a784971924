package com.selnovio.ichat.message.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnovio.ichat.bean.Message;
import com.selnovio.ichat.bean.MessageItemSource;
import com.selnovio.ichat.db.GroupDBManager;

/**
 * Type "3": a group's message, sent by the group id; its content is JSON with the speaking
 * "user" and the "content".
 */
public class GroupMessageParser extends MessageParser {

    @Override
    public String decodeContentToString(Message msg) {
        JSONObject json = JSON.parseObject(msg.content);
        return preview(msg.fileType, json.getString("content"));
    }

    @Override
    public MessageItemSource decodeMessageSource(Message msg) {
        return GroupDBManager.getManager().queryGroup(msg.sender);
    }
}
