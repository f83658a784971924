package com.selnovio.ichat.component;

import android.content.Context;
import android.util.AttributeSet;

import com.selnovio.ichat.R;
import com.selnovio.ichat.bean.Friend;
import com.selnovio.ichat.bean.Message;
import com.selnovio.ichat.bean.User;

/**
 * A message from the peer (in a group, from the member it names): the bubble on the left.
 */
public class OthersChatItemView extends ChatItemView {

	public OthersChatItemView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.item_chat_others, R.id.others_headImageView, R.id.others_chat_balloon,
				R.id.others_text, R.id.others_voice_layout, R.id.others_image_layout, R.id.others_map_layout,
				R.id.others_file_layout);
	}

	public void initMessage(Message msg, User self, Friend others) {
		show(msg, others);
	}
}
