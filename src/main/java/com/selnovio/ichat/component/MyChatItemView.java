package com.selnovio.ichat.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.selnovio.ichat.R;
import com.selnovio.ichat.bean.Friend;
import com.selnovio.ichat.bean.Message;
import com.selnovio.ichat.bean.User;

/**
 * A message of the current user: the bubble on the right, with its sending (status "-2") or
 * failed (status "-3") state beside it.
 */
public class MyChatItemView extends ChatItemView {

	View sendingProgressbar;
	View failedIcon;

	public MyChatItemView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.item_chat_my, R.id.my_headImageView, R.id.my_chat_balloon, R.id.my_text,
				R.id.my_voice_layout, R.id.my_image_layout, R.id.my_map_layout, R.id.my_file_layout);
		sendingProgressbar = findViewById(R.id.sendingProgressbar);
		failedIcon = findViewById(R.id.static_icon);
	}

	public void initMessage(Message msg, User self, Friend others) {
		show(msg, self);
		sendingProgressbar.setVisibility("-2".equals(msg.status) ? View.VISIBLE : View.GONE);
		failedIcon.setVisibility("-3".equals(msg.status) ? View.VISIBLE : View.GONE);
	}
}
