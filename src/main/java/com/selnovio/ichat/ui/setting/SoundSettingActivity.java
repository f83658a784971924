/*
 * Screen for choosing the message notification sound among three options, stored as
 * "message_sound_type" in ConfigDBManager with the values "1", "2" and "3". initData marks the
 * stored choice and treats an unset value as "1". A click on an option saves its value at once,
 * switches the marks, and finishes with SystemConfigActivity.RESULT_CODE and the chosen number in
 * the "sound_type" extra. onCreate runs its setup steps so the views are found before data and
 * listeners use them.
 */
package com.selnovio.ichat.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnovio.ichat.R;
import com.selnovio.ichat.db.ConfigDBManager;

import java.util.HashMap;

public class SoundSettingActivity extends Activity implements View.OnClickListener {

	/**
	 * Snapshot of all saved settings, read once in initData; clicks write through ConfigDBManager
	 * and do not update this map.
	 */
	private HashMap<String, String> configs;
	private RelativeLayout layoutClassic;
	private RelativeLayout layoutDingDong;
	private RelativeLayout layoutSystem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_sound_setting);
		initTitleBarView();
		initView();
		initData();
		setListener();
	}
	
	private void initTitleBarView() {
		TextView tvBack = (TextView) findViewById(R.id.TOP_BACK_BUTTON);
		Button btnRight = (Button) findViewById(R.id.TOP_RIGHT_BUTTON);
		TextView tvTitle = (TextView) findViewById(R.id.TITLE_TEXT);
		// The back button is hidden but still gets a click listener, which finishes with type -1
		// like the right button.
		tvBack.setVisibility(View.GONE);
		tvBack.setText(R.string.common_back);


		tvTitle.setText(R.string.title_sound_setting);

		btnRight.setOnClickListener(this);
		tvBack.setOnClickListener(this);
	}

	private void setListener() {
		layoutDingDong.setOnClickListener(this);
		layoutClassic.setOnClickListener(this);
		layoutSystem.setOnClickListener(this);
	}

	private void initData() {
		configs = ConfigDBManager.getManager().queryConfigs();
		// At most one mark is made visible; a stored value that is set but not 1, 2 or 3 shows
		// none.
		if("1".equals(configs.get("message_sound_type")) || configs.get("message_sound_type")==null) findViewById(R.id.classicSoundMark).setVisibility(View.VISIBLE);
		if("2".equals(configs.get("message_sound_type"))) findViewById(R.id.dingdongSoundMark).setVisibility(View.VISIBLE);
		if("3".equals(configs.get("message_sound_type"))) findViewById(R.id.systemSoundMark).setVisibility(View.VISIBLE);
	}

	private void initView() {
		layoutClassic = (RelativeLayout) findViewById(R.id.classicSoundSwitch);
		layoutDingDong = (RelativeLayout) findViewById(R.id.dingdongSoundSwitch);
		layoutSystem = (RelativeLayout) findViewById(R.id.systemSoundSwitch);
	}


	@Override
	public void onClick(View v) {
		// The type stays -1 when the click comes from the title-bar buttons, and that still
		// finishes with RESULT_CODE.
		int type = -1;
		switch (v.getId()) {
		case R.id.classicSoundSwitch:
			type=1;
			findViewById(R.id.classicSoundMark).setVisibility(View.VISIBLE);
			findViewById(R.id.systemSoundMark).setVisibility(View.GONE);
			findViewById(R.id.dingdongSoundMark).setVisibility(View.GONE);
			// The value is saved at once, so it persists even if the caller ignores the result.
			ConfigDBManager.getManager().saveConfig("message_sound_type", "1");
			break;
		case R.id.dingdongSoundSwitch:
			type=2;
			findViewById(R.id.dingdongSoundMark).setVisibility(View.VISIBLE);
			findViewById(R.id.systemSoundMark).setVisibility(View.GONE);
			findViewById(R.id.classicSoundMark).setVisibility(View.GONE);
			ConfigDBManager.getManager().saveConfig("message_sound_type", "2");
			break;
		case R.id.systemSoundSwitch:
			type=3;
			findViewById(R.id.systemSoundMark).setVisibility(View.VISIBLE);
			findViewById(R.id.dingdongSoundMark).setVisibility(View.GONE);
			findViewById(R.id.classicSoundMark).setVisibility(View.GONE);
			ConfigDBManager.getManager().saveConfig("message_sound_type", "3");
			break;
		default:
			break;
		}

		Intent intent = new Intent();
		intent.putExtra("sound_type", type);
		// The result code and the "sound_type" extra carry the choice back to the caller.
		setResult(SystemConfigActivity.RESULT_CODE, intent);
		finish();
	}

}
