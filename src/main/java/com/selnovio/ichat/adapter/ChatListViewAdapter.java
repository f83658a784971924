/*
 * Feeds a chat history list to a ListView. Each row shows either the sent-message view or the
 * received-message view, and it shows a time label only when its formatted date differs from the
 * previous row's. The message list is held by reference, so a list replaced through setList
 * appears only after notifyDataSetChanged. Each item view deletes its own message through
 * onDelete, which removes the stored record by gid, drops the message from the list and refreshes
 * the ListView.
 */
package com.selnovio.ichat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.selnovio.ichat.R;
import com.selnovio.ichat.bean.Friend;
import com.selnovio.ichat.bean.Message;
import com.selnovio.ichat.bean.User;
import com.selnovio.ichat.component.ChatListView;
import com.selnovio.ichat.component.MyChatItemView;
import com.selnovio.ichat.component.OthersChatItemView;
import com.selnovio.ichat.db.FriendDBManager;
import com.selnovio.ichat.db.MessageDBManager;
import com.selnovio.ichat.db.UserDBManager;
import com.selnovio.ichat.util.AppTools;

import java.util.Date;
import java.util.List;

public class ChatListViewAdapter extends BaseAdapter implements ChatListView.OnMessageDeleteListenter {
    protected Context context;
    protected List<Message> list;

    long            lastTime;
    User            self;
    Friend          others;

    /**
     * The current user and the friend are loaded once here; rows of type "3" show their own
     * speaker instead.
     */
    public ChatListViewAdapter(Context c,List<Message> msgList,String friendid) {
        this.context = c;
        self = UserDBManager.getManager().getCurrentUser();
        others = FriendDBManager.getManager().queryFriend(friendid);
        this.list = msgList;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Message getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int index, View msgItemView, ViewGroup parent) {
        Message message = getItem(index);
        ViewHolder vHolder = null;

        // A new row inflates the layout and caches its three child views in a ViewHolder tag. A
        // reused row reads that tag back, so the visibility calls below must set both item views
        // on every call.
        if (msgItemView == null) {
            msgItemView = LayoutInflater.from(context).inflate(R.layout.item_chat_record, null);
            vHolder = new ViewHolder();
            vHolder.myChatItemView = (MyChatItemView) msgItemView.findViewById(R.id.myMsgBox);
            vHolder.othersChatItemView = (OthersChatItemView) msgItemView.findViewById(R.id.othersMsgBox);
            vHolder.datetime = (TextView) msgItemView.findViewById(R.id.datetime);
            msgItemView.setTag(vHolder);
        } else {
            vHolder = (ViewHolder) msgItemView.getTag();
        }
        
        // Type "3" rows read a stored message by gid whose content is JSON with "user" and
        // "content". The speaker is this row's own, and the item's content is overwritten.
        Friend others = this.others;
        if (message.type.equals("3")) {
            Message tempMsg = MessageDBManager.getManager().queryMessageById(message.gid);
            others = JSON.parseObject(JSON.parseObject(tempMsg.content).getString("user"), Friend.class);
            message.content = JSON.parseObject(tempMsg.content).getString("content");
        }
        // The two checks are independent. A message whose sender and receiver are both the current
        // user ends up showing the received view, because the second branch runs last and hides
        // the sent view.
        if (message.sender.equals(self.account)){
            vHolder.othersChatItemView.setVisibility(View.GONE);
            vHolder.myChatItemView.setVisibility(View.VISIBLE);
            vHolder.myChatItemView.initMessage(message,self,others);
            vHolder.myChatItemView.setOnMessageDeleteListenter(this);
        }
        if(message.receiver.equals(self.account)){
            vHolder.myChatItemView.setVisibility(View.GONE);
            vHolder.othersChatItemView.setVisibility(View.VISIBLE);
            vHolder.othersChatItemView.initMessage(message, self, others);
            vHolder.othersChatItemView.setOnMessageDeleteListenter(this);
        }
        
        setShowTime(vHolder.datetime,index);

        return msgItemView;
    }

    /**
     * Compares this row's createTime, in milliseconds, with the previous row's after both are
     * formatted with DataFormatENYYMMDD. Index 0 is compared with an empty string, so the first
     * row always shows its label. For example, if rows 4 and 5 format to the same text, row 5
     * hides its label.
     */
    private void setShowTime(TextView textTimeView,int index){

        Date currentTime = new Date(Long.parseLong(list.get(index).createTime));
        String ttStrLast="";
        if(list.size()>1&&index>0) {
            Date lastTime = new Date(Long.parseLong(list.get(index-1).createTime));
            ttStrLast = AppTools.DataFormatENYYMMDD.format(lastTime);
        }
        String ttStrCurrent = AppTools.DataFormatENYYMMDD.format(currentTime);
        if(!ttStrCurrent.equals(ttStrLast)){
            textTimeView.setVisibility(View.VISIBLE);
            textTimeView.setText(AppTools.DateFormatMMDDF.format(currentTime));
        }
        else
            textTimeView.setVisibility(View.GONE);

    }
    
    private static class ViewHolder {
    	TextView          datetime; //消息出现时间
    	OthersChatItemView othersChatItemView; // 他人消息布局
    	MyChatItemView    myChatItemView;

    }

    public List<Message> getList() {
        return list;
    }

    /**
     * Only swaps the reference; nothing redraws until notifyDataSetChanged is called.
     */
    public void setList(List<Message> list) {
        this.list = list;
    }

    /**
     * Both item views route here. list.remove(Object) uses equals, so it drops the first element
     * equal to msg, and then the list is redrawn.
     */
    @Override
    public void onDelete(Message msg) {
        MessageDBManager.getManager().deleteById(msg.gid);
        list.remove(msg);
        notifyDataSetChanged();
    }
}
