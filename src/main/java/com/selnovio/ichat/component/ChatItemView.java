package com.selnovio.ichat.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnovio.ichat.R;
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.app.GlobalVoicePlayer;
import com.selnovio.ichat.bean.Message;
import com.selnovio.ichat.bean.User;
import com.selnovio.ichat.util.FileTypeIconBuilder;
import com.selnovio.ichat.util.FileUtil;

import java.io.File;

/**
 * One chat bubble with its sender's head: the part of the message of its fileType ("0" text,
 * "1" image, "2" voice, "3" location, "4" file) shows and the others hide. A long press on the
 * bubble deletes the message; a tap on a voice bubble plays it. MyChatItemView and
 * OthersChatItemView give the layout and the ids of their side.
 */
abstract class ChatItemView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	Message                               message;
	ChatListView.OnMessageDeleteListenter onMessageDeleteListenter;
	WebImageView                          headImageView;
	View                                  balloon;
	EmoticonsTextView                     textView;
	View                                  voiceLayout;
	View                                  imageLayout;
	View                                  mapLayout;
	View                                  fileLayout;

	ChatItemView(Context context, AttributeSet attrs, int layout, int head, int balloonId, int text, int voice, int image,
			int map, int file) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(layout, this);
		headImageView = (WebImageView) findViewById(head);
		balloon = findViewById(balloonId);
		textView = (EmoticonsTextView) findViewById(text);
		voiceLayout = findViewById(voice);
		imageLayout = findViewById(image);
		mapLayout = findViewById(map);
		fileLayout = findViewById(file);
		balloon.setOnLongClickListener(this);
		balloon.setOnClickListener(this);
	}

	public void setOnMessageDeleteListenter(ChatListView.OnMessageDeleteListenter listener) {
		onMessageDeleteListenter = listener;
	}

	/**
	 * Shows the message, with the head icon of its sender.
	 */
	void show(Message msg, User sender) {
		message = msg;
		headImageView.load(Constant.BuildIconUrl.geIconUrl(sender == null ? null : sender.icon));
		textView.setVisibility("0".equals(msg.fileType) ? View.VISIBLE : View.GONE);
		imageLayout.setVisibility("1".equals(msg.fileType) ? View.VISIBLE : View.GONE);
		voiceLayout.setVisibility("2".equals(msg.fileType) ? View.VISIBLE : View.GONE);
		mapLayout.setVisibility("3".equals(msg.fileType) ? View.VISIBLE : View.GONE);
		fileLayout.setVisibility("4".equals(msg.fileType) ? View.VISIBLE : View.GONE);
		if ("0".equals(msg.fileType)) {
			textView.setText(msg.content);
		} else if ("1".equals(msg.fileType)) {
			// content: {"image", "thumbnail", "ow", "oh", "tw", "th"}
			loadFile(imageLayout, JSON.parseObject(msg.content).getString("thumbnail"));
		} else if ("2".equals(msg.fileType)) {
			// content: the length in whole seconds
			((TextView) voiceLayout.findViewById(R.id.lengthTextView)).setText(msg.content + "\"");
		} else if ("3".equals(msg.fileType)) {
			// content: the place's description; file: its map picture
			((TextView) mapLayout.findViewById(R.id.location)).setText(msg.content);
			loadFile(mapLayout, msg.file);
		} else if ("4".equals(msg.fileType)) {
			// content: the picked file's details; file: its name
			JSONObject data = JSON.parseObject(msg.content);
			((ImageView) fileLayout.findViewById(R.id.fileIcon))
					.setImageResource(FileTypeIconBuilder.create(getContext()).getFileIcon(msg.file, false));
			((TextView) fileLayout.findViewById(R.id.fileName)).setText(new File(msg.file).getName());
			((TextView) fileLayout.findViewById(R.id.fileSize))
					.setText(data.containsKey("size") ? FileUtil.getSizeName(data.getLongValue("size")) : "");
		}
	}

	/**
	 * A file of the cache when this device holds it (sent from here), else from the file server.
	 */
	static String fileUri(String key) {
		File local = new File(Constant.CACHE_DIR, key);
		return local.exists() ? local.getAbsolutePath() : Constant.fileUrl(key);
	}

	private void loadFile(View layout, String key) {
		String uri = fileUri(key);
		((WebImageView) layout.findViewById(R.id.image)).load(uri.startsWith("/") ? "file://" + uri : uri, R.drawable.default_bad_pic);
	}

	@Override
	public void onClick(View v) {
		if ("2".equals(message.fileType)) {
			GlobalVoicePlayer.getPlayer().play(fileUri(message.file));
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (onMessageDeleteListenter != null) {
			onMessageDeleteListenter.onDelete(message);
		}
		return true;
	}
}
