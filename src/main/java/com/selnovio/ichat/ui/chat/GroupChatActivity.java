/*
 * Reuses the single chat screen for a group: outgoing messages are typed "1", the detail button
 * shows a group icon, only type "3" live messages from othersId are added, and the partner record
 * is looked up as a group for onResume, finish and the detail button.
 */
package com.selnovio.ichat.ui.chat;

import android.os.Bundle;
import android.view.View;

import com.selnovio.cim.nio.mutual.Message;
import com.selnovio.ichat.R;
import com.selnovio.ichat.bean.MessageItemSource;
import com.selnovio.ichat.db.GroupDBManager;
import com.selnovio.ichat.db.MessageDBManager;
import com.selnovio.ichat.util.MessageUtil;

/**
 * 群会话页面
 * 
 */
public class GroupChatActivity extends FriendChatActivity implements View.OnClickListener
{
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, which only builds the views and loads history, so every
        // message sent afterwards uses the group type.
        messageType = "1";
        findViewById(R.id.TOP_RIGHT_BUTTON_DETAIL).setBackgroundResource(R.drawable.skin_header_icon_group_selector);
        
    }
    
    @Override
    public void onMessageReceived(Message message)
    {
    	com.selnovio.ichat.bean.Message msg = MessageUtil.transform(message);
        if ("3".equals(msg.type) && msg.sender.equals(othersId))
        {
            messageList.add(msg);
            adapter.notifyDataSetChanged();
            chatListView.setSelection(chatListView.getBottom());
            MessageDBManager.getManager().updateStatus(msg.gid, "1");
        }
    }
    
    @Override
    public MessageItemSource getOthers()
    {
        return GroupDBManager.getManager().queryGroup(othersId);
    }
    
}
