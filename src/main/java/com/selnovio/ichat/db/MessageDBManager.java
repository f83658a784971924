/*
 * Per-user message store on the shared base DAO, kept as a lazily created singleton. It saves
 * messages, pages and counts them, changes status codes, and builds the recent-conversation list
 * by decoding each conversation's newest message through the parser for its type. Status is stored
 * as a string: "0" is what the unread queries look for and readBySender sets it to "1";
 * resetSendingStatus moves every "-2" row to "-3". destory closes the connection and forgets the
 * instance, so the next getManager opens the current user's file again.
 */
package com.selnovio.ichat.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnovio.ichat.bean.ChatItem;
import com.selnovio.ichat.bean.Message;
import com.selnovio.ichat.bean.SystemMsg;
import com.selnovio.ichat.message.parser.MessageParser;
import com.selnovio.ichat.message.parser.MessageParserFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageDBManager extends BaseDBManager<Message> {

    static MessageDBManager manager;

    private MessageDBManager() {
        super(Message.class);
    }

    public static MessageDBManager getManager() {
        if (manager == null) {
            manager = new MessageDBManager();
        }
        return manager;
    }

    /**
     * Action messages are never stored; only the other messages reach the table.
     */
    public void saveMessage(Message msg) {
        if (!msg.isActionMessage()) {
            mBeanDao.insert(msg);
        }
    }

    /**
     * Empties the message table in place, unlike DBManager.deleteAll, which drops and recreates
     * it.
     */
    @Override
    public void clear() {
        super.clear();
        mBeanDao.execute("delete from t_ichat_message",null);
    }

    /**
     * Filters by receiver and by status "0" through the DAO's map query.
     */
    public List<Message> queryNewMessage(String receiver) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("receiver", receiver);
        map.put("status", "0");
        return mBeanDao.queryList(map);
    }

    /**
     * Pages start at 1 with 20 rows each: pagenow 3 gives LIMIT 40,20, newest first. The account
     * is matched as either sender or receiver, so both sides of the conversation appear.
     */
    public List<Message> queryMessage(String sender, int pagenow) {
        String sql = "SELECT * FROM T_ICHAT_MESSAGE where ( sender = ?   or   receiver = ?)   order by createTime desc   LIMIT ?,? ";
        String[] params = new String[]{sender, sender, String.valueOf((pagenow - 1) * 20), String.valueOf(20)};
        return mBeanDao.queryList(sql, params);
    }

    /**
     * Matches only on sender, so replies the account received are not included, unlike the paged
     * overload.
     */
    public List<Message> queryMessage(String sender) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sender", sender);
        return mBeanDao.queryList(map, "createTime desc", null);
    }

    /**
     * Only unread rows from this sender change; rows with any other status keep it.
     */
    public void readBySender(String sender) {
        String sql = "update T_ICHAT_MESSAGE set status = ? where sender = ? and status = ?";
        mBeanDao.execute(sql, new String[]{"1", sender, "0"});
    }

    /**
     * mid is matched against the gid column.
     */
    public void updateStatus(String mid, String status) {
        String sql = "update T_ICHAT_MESSAGE set status = ? where gid = ? ";
        mBeanDao.execute(sql, new String[]{status, mid});
    }

    public void resetSendingStatus() {
        String sql = "update T_ICHAT_MESSAGE set status = ? where status = ? ";
        mBeanDao.execute(sql, new String[]{"-3", "-2"});
    }

    /**
     * Messages are read newest first, so the first one met for a pair is that conversation's
     * latest. The list keeps that order, with one entry per pair.
     */
    public List<ChatItem> getRecentMessage(String account) {
        List<ChatItem> list = new ArrayList<ChatItem>();
        Set<List<String>> contactAccounts = new HashSet<List<String>>();
        List<Message> msgList = mBeanDao.queryList(null, "createTime desc", null);
        ChatItem chatItem;
        // keep only the newest message of each conversation, in either direction
        for (Message msg : msgList) {

            if (contactAccounts.contains(Arrays.asList(msg.sender, msg.receiver))) {
                continue;
            }
            if (contactAccounts.contains(Arrays.asList(msg.receiver, msg.sender))) {
                continue;
            }
            // Both orders of the pair are recorded, e.g. "a","b" gives ["a","b"] and ["b","a"], so
            // an older message from either side is skipped. Keys are recorded before the parser
            // check, so a message whose type has no parser still hides older messages of that
            // pair.
            contactAccounts.add(Arrays.asList(msg.receiver, msg.sender));
            contactAccounts.add(Arrays.asList(msg.sender, msg.receiver));
            chatItem = new ChatItem();
            // Decoding changes msg.content only on the returned object; no write back to the table
            // is made here.
            MessageParser messageParser = MessageParserFactory.getFactory().getMessageParser(msg.type);
            if (messageParser == null) {
                continue;
            }
            msg.content = messageParser.decodeContentToString(msg);
            chatItem.message = msg;
            chatItem.source = messageParser.decodeMessageSource(msg);
            list.add(chatItem);
        }
        return list;
    }

    /**
     * Unread count for one message type.
     */
    public int countMessage(String type) {
        String sql = "SELECT count(gid)  FROM T_ICHAT_MESSAGE where type =? and status =?";
        return mBeanDao.count(sql, new String[]{type, "0"});
    }

    /**
     * A null sender returns 0 without running a query.
     */
    public int countNewBySender(String sender) {
        int count = 0;
        if (sender != null) {
            String sql = "SELECT count(gid)  FROM T_ICHAT_MESSAGE where sender =? and status =? ";
            count = mBeanDao.count(sql, new String[]{sender, "0"});
        }
        return count;

    }

    /**
     * Only the content column is rewritten, keyed by gid.
     */
    public void modifyMsgContent(Message message) {
        String sql = "update T_ICHAT_MESSAGE set content = ? where   gid = ?";
        mBeanDao.execute(sql, new String[]{message.content, message.gid});
    }

    public void deleteById(String gid) {
        String sql = "delete from T_ICHAT_MESSAGE where   gid = ?";
        mBeanDao.execute(sql, new String[]{gid});
    }


    public void deleteByType(String type) {
        String sql = "delete from T_ICHAT_MESSAGE where   type = ?";
        mBeanDao.execute(sql, new String[]{type});
    }


    /**
     * Removes the whole conversation: every row where the account is either sender or receiver.
     */
    public void deleteBySender(String account) {
        String sql = "delete from T_ICHAT_MESSAGE where sender = ?  or receiver = ?";
        mBeanDao.execute(sql, new String[]{account, account});
    }

    public Message queryMessageById(String gid) {
        return mBeanDao.get(gid);
    }

    /**
     * Loads every message of msgType and parses its content as JSON. Only messages whose
     * sourceAccount equals the given account and that have no handle result yet get the agree
     * result, each written back by its own update. Messages already handled keep their earlier
     * result.
     */
    public void batchModifyAgree(String sourceAccount, String msgType) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", msgType);
        List<Message> list = mBeanDao.queryList(map);
        JSONObject data;
        for (Message m : list) {
            data = JSON.parseObject(m.content);
            if (sourceAccount.equals(data.get("sourceAccount")) && data.get(SystemMsg.HANDLE_RESULT) == null) {
                data.put(SystemMsg.HANDLE_RESULT, SystemMsg.RESULT_AGREE);
                m.content = JSON.toJSONString(data);
                modifyMsgContent(m);
            }
        }
    }

    /**
     * Total unread count across all senders and types.
     */
    public int queryNewCount() {
        String sql = "SELECT count(gid)  FROM T_ICHAT_MESSAGE where status =? ";
        return mBeanDao.count(sql, new String[]{"0"});
    }


    public static void destory() {
        if (manager != null) {
            manager.close();
            manager = null;
        }
    }
}
