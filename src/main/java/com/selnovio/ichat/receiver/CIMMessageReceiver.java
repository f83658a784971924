package com.selnovio.ichat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.selnovio.cim.client.android.OnCIMMessageListener;
import com.selnovio.cim.nio.mutual.Message;
import com.selnovio.ichat.R;
import com.selnovio.ichat.app.GlobalMediaPlayer;
import com.selnovio.ichat.bean.Notice;
import com.selnovio.ichat.db.ConfigDBManager;
import com.selnovio.ichat.db.MessageDBManager;
import com.selnovio.ichat.db.NoticeDBManager;
import com.selnovio.ichat.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Takes a pushed message from the broadcast the push connection sends (extra "message"): stores
 * it, plays the message sound and hands it to every registered listener.
 */
public class CIMMessageReceiver extends BroadcastReceiver {

	private static final ArrayList<OnCIMMessageListener> listeners = new ArrayList<OnCIMMessageListener>();

	public static void registerMessageListener(OnCIMMessageListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeMessageListener(OnCIMMessageListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Message message = (Message) intent.getSerializableExtra("message");
		save(message);
		playSound(context);
		// a copy, since a listener may remove itself (a screen closing) while being called
		for (OnCIMMessageListener listener : new ArrayList<OnCIMMessageListener>(listeners)) {
			listener.onMessageReceived(message);
		}
	}

	/**
	 * Circle notices (801, 802) go to the notice table, every other message to the message table,
	 * both unread.
	 */
	private void save(Message message) {
		if ("801".equals(message.getType()) || "802".equals(message.getType())) {
			Notice notice = new Notice();
			notice.gid = message.getMid();
			notice.content = message.getContent();
			notice.type = message.getType();
			notice.status = "0";
			notice.createTime = String.valueOf(message.getTimestamp());
			NoticeDBManager.getManager().saveNotice(notice);
		} else {
			MessageDBManager.getManager().saveMessage(MessageUtil.transform(message));
		}
	}

	/**
	 * The sound chosen in SoundSettingActivity ("1" or none classic, "2" dingdong, "3" the system's
	 * notification sound), silent when "sound_switch" is "0".
	 */
	private void playSound(Context context) {
		HashMap<String, String> configs = ConfigDBManager.getManager().queryConfigs();
		if ("0".equals(configs.get("sound_switch"))) {
			return;
		}
		String type = configs.get("message_sound_type");
		if ("2".equals(type)) {
			GlobalMediaPlayer.getPlayer().start(R.raw.dingdong);
		} else if ("3".equals(type)) {
			RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
		} else {
			GlobalMediaPlayer.getPlayer().start(R.raw.classic);
		}
	}
}
