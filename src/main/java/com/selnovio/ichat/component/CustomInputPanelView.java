package com.selnovio.ichat.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selnovio.ichat.R;
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.util.AppTools;

import java.io.File;

/**
 * The chat's input panel: the text panel with a switch to the hold-to-talk voice button and a
 * tool panel whose camera (request 1) and album (request 2) tools start their pickers for the
 * chat screen's result.
 */
public class CustomInputPanelView extends SimpleInputPanelView {

	/** Where the camera writes the photo it takes (in Constant.CACHE_DIR). */
	public File photoFile;
	View        voiceButton;
	View        voiceSwitchButton;
	View        keyboardSwitchButton;
	View        panelAioTool;

	public CustomInputPanelView(Context context, AttributeSet attr) {
		super(context, attr);
		LayoutInflater.from(context).inflate(R.layout.custom_input_panel, this);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		voiceButton = findViewById(R.id.voiceButton);
		voiceSwitchButton = findViewById(R.id.voiceSwitchButton);
		keyboardSwitchButton = findViewById(R.id.keyboardSwitchButton);
		panelAioTool = findViewById(R.id.panelAioTool);
		voiceSwitchButton.setOnClickListener(this);
		keyboardSwitchButton.setOnClickListener(this);
		findViewById(R.id.chat_aio_tool).setOnClickListener(this);
		findViewById(R.id.tool_camera).setOnClickListener(this);
		findViewById(R.id.tool_photo).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.voiceSwitchButton:
				reset();
				showVoiceButton(true);
				break;
			case R.id.keyboardSwitchButton:
				showVoiceButton(false);
				break;
			case R.id.chat_aio_tool:
				boolean show = panelAioTool.getVisibility() != View.VISIBLE;
				reset();
				panelAioTool.setVisibility(show ? View.VISIBLE : View.GONE);
				break;
			case R.id.tool_camera:
				photoFile = new File(Constant.CACHE_DIR, AppTools.getCameraFilePngName());
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				((Activity) _context).startActivityForResult(intent, 1);
				break;
			case R.id.tool_photo:
				AppTools.jumpToDCIM((Activity) _context, 2);
				break;
			default:
				super.onClick(view);
		}
	}

	/**
	 * Either the hold-to-talk button or the text field with its send button.
	 */
	private void showVoiceButton(boolean voice) {
		voiceButton.setVisibility(voice ? View.VISIBLE : View.GONE);
		keyboardSwitchButton.setVisibility(voice ? View.VISIBLE : View.GONE);
		voiceSwitchButton.setVisibility(voice ? View.GONE : View.VISIBLE);
		messageEditText.setVisibility(voice ? View.GONE : View.VISIBLE);
		sendButton.setVisibility(voice ? View.GONE : View.VISIBLE);
	}

	/**
	 * Collapses the panel: emoticons, tools and the soft keyboard are hidden.
	 */
	public void reset() {
		emoticoPanelView.setVisibility(View.GONE);
		panelAioTool.setVisibility(View.GONE);
		inputMethodManager.hideSoftInputFromWindow(messageEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
