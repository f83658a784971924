/*
 * Shows one row per conversation. Each row holds the source's name and icon, the unread count
 * queried from the message store, a preview of the message, its send-state icon and its time.
 * Every notifyDataSetChanged call first sorts the list in place with MessageTimeDescComparator.
 * Because that list object was passed in by the caller, the caller's own list is reordered as
 * well. A null source is replaced by an empty Friend for display only.
 */
package com.selnovio.ichat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnovio.ichat.R;
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.bean.ChatItem;
import com.selnovio.ichat.bean.Friend;
import com.selnovio.ichat.bean.Message;
import com.selnovio.ichat.bean.MessageItemSource;
import com.selnovio.ichat.component.EmoticonsTextView;
import com.selnovio.ichat.component.WebImageView;
import com.selnovio.ichat.db.MessageDBManager;
import com.selnovio.ichat.util.AppTools;
import com.selnovio.ichat.util.MessageTimeDescComparator;

import java.util.Collections;
import java.util.List;

public class ConversationListViewAdapter extends BaseAdapter {
    protected Context context;
    protected List<ChatItem> list;

    public ConversationListViewAdapter(Context c,List<ChatItem> msgList) {
        context = c;
        this.list = msgList;
    }
    
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    /**
     * Returns the position itself, which after a sort refers to whichever item now sits there.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    //刷新前按消息时间倒序排列
    @Override
    public void notifyDataSetChanged() {

        // The sort must happen before super.notifyDataSetChanged so that getView positions index
        // the sorted order.
        Collections.sort(list, new MessageTimeDescComparator());
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int index, View messageItemView, ViewGroup parent) {
        
        MessageItemSource source = list.get(index).source;
        // An empty Friend gives the getters below an object to call on. The ChatItem itself still
        // holds null.
        if(source == null){
        	source = new Friend();
        }
        Message message = list.get(index).message;

        ViewHolder vHolder = null;
        if (messageItemView == null) {
            messageItemView = LayoutInflater.from(context).inflate(R.layout.item_message,null);
            vHolder = new ViewHolder();
            vHolder.icon = (WebImageView) messageItemView.findViewById(R.id.itemMsgHead);
            vHolder.senderName = (TextView)messageItemView.findViewById(R.id.senderName);
            vHolder.status = (ImageView) messageItemView.findViewById(R.id.static_icon);
            vHolder.newMsgSumLabel = (TextView)messageItemView.findViewById(R.id.item_newmsg_label);
            vHolder.msgPreview = (EmoticonsTextView) messageItemView.findViewById(R.id.msgPreview);
            vHolder.timeText = (TextView) messageItemView.findViewById(R.id.timeText);
            messageItemView.setTag(vHolder);
        } else {
            vHolder = (ViewHolder) messageItemView.getTag();
        }
        vHolder.senderName.setText(source.getName());
        // A null web icon shows only the local default drawable. Otherwise the icon URL loads with
        // that drawable's id passed along.
        if (source.getWebIcon() == null){
            vHolder.icon.setImageDrawable(context.getResources().getDrawable(source.getDefaultIconRID()));
        }else{
            vHolder.icon.load(Constant.BuildIconUrl.geIconUrl(source.getWebIcon()), source.getDefaultIconRID());
        }
        // 获取未读消息数量
        int noReadSum = MessageDBManager.getManager().countNewBySender(source.getId());
        if (noReadSum > 0) {
            vHolder.newMsgSumLabel.setVisibility(View.VISIBLE);
            vHolder.newMsgSumLabel.setText(noReadSum > 99 ? "99+" : String.valueOf(noReadSum));
        }else{
            vHolder.newMsgSumLabel.setVisibility(View.GONE);
        }    
        vHolder.msgPreview.setText(message.content); //消息预览
        // The status icon is hidden first because the row may be reused. Status "-2" shows the
        // sending icon and "-3" shows the failed-resend icon; any other value, including null,
        // leaves it hidden.
        vHolder.status.setVisibility(View.GONE);
        if ("-2".equals(message.status)) {
            vHolder.status.setVisibility(View.VISIBLE);
            vHolder.status.setImageResource(R.drawable.msg_state_sending);
        }
        if ("-3".equals(message.status)) {
            vHolder.status.setVisibility(View.VISIBLE);
            vHolder.status.setImageResource(R.drawable.msg_state_fail_resend);
        }
        // createTime must be a decimal millisecond string, because Long.parseLong throws
        // otherwise.
        vHolder.timeText.setText(AppTools.getTimeString(Long.parseLong(message.createTime)));
        return messageItemView;
    }

    private static class ViewHolder {
    	WebImageView          icon; //头像
    	TextView         senderName; //发送者姓名
    	ImageView           status; //消息发送状态图标
    	TextView  newMsgSumLabel; //未读消息数量
    	EmoticonsTextView    msgPreview  ; //消息预览
        TextView           timeText;
    }
}
