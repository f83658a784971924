/*
 * Lets the signed-in user change display name, sex and head icon, then saves them to the server
 * and afterwards to the local user store. initViews reads the current user from UserDBManager and
 * fills the views. The sex radio group and the save button change that same User object in place.
 * Saving sends one request to user_modify.api through an HttpAPIRequester built with this activity
 * as its HttpAPIResponser: getRequestParams supplies the body and uploads a new portrait if one is
 * set, and onSuccess writes the User to the database only on a 200 code. Picking an icon goes from
 * the gallery (request 3) to the crop step (request 11), both handled in onActivityResult.
 */
package com.selnovio.ichat.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.selnovio.cim.nio.constant.CIMConstant;
import com.selnovio.ichat.R;
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.bean.Page;
import com.selnovio.ichat.bean.User;
import com.selnovio.ichat.component.WebImageView;
import com.selnovio.ichat.db.UserDBManager;
import com.selnovio.ichat.network.FileUploader;
import com.selnovio.ichat.network.HttpAPIRequester;
import com.selnovio.ichat.network.HttpAPIResponser;
import com.selnovio.ichat.ui.base.BaseSelectImgOrTakePhotoActivity;
import com.selnovio.ichat.ui.trend.MyHistoryMsgActivity;
import com.selnovio.ichat.util.AppTools;
import com.selnovio.ichat.util.BitmapUtil;
import com.selnovio.ichat.util.MD5;
import com.selnovio.ichat.util.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 个人资料界面
 * 
 */

public class ProfileEditActivity extends BaseSelectImgOrTakePhotoActivity implements View.OnClickListener, HttpAPIResponser, RadioGroup.OnCheckedChangeListener {
	/**
	 * Shows the cropped picture when request 11 returns; it is the same R.id.icon view that
	 * initViews loads as a WebImageView.
	 */
	ImageView icon;
	/**
	 * Read once in initViews and edited in place; this file writes it to the database only in
	 * onSuccess, so a failed or non-200 save leaves the stored user unchanged.
	 */
	User user;
	private RadioGroup radioGroup;
	HttpAPIRequester requester;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_edit);
		initViews();
	}
	public void initViews(){
		// The returned user must be non-null, since its fields are read below without checks.
		user = UserDBManager.getManager().getCurrentUser();
		findViewById(R.id.TOP_BACK_BUTTON).setOnClickListener(this);
		findViewById(R.id.TOP_BACK_BUTTON).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.TOP_BACK_BUTTON)).setText(R.string.common_back);
		((Button) findViewById(R.id.TOP_RIGHT_BUTTON)).setText(R.string.common_save);
		findViewById(R.id.TOP_RIGHT_BUTTON).setVisibility(View.VISIBLE);
		findViewById(R.id.TOP_RIGHT_BUTTON).setBackgroundResource(R.drawable.top_button_right_highlight_selector);
		findViewById(R.id.TOP_RIGHT_BUTTON).setOnClickListener(this);
		icon = (ImageView) findViewById(R.id.icon);
		((TextView)findViewById(R.id.TITLE_TEXT)).setText(R.string.label_setting_modify_profile);
		((TextView) findViewById(R.id.account)).setText(user.account);
		((EditText)findViewById(R.id.name)).setText(user.name);
		((WebImageView)findViewById(R.id.icon)).load(Constant.BuildIconUrl.geIconUrl(user.icon), R.drawable.icon_head_default);
		TextView tvSex = (TextView) findViewById(R.id.tv_sex);
		tvSex.setText(user.sex);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroupSex);
		radioGroup.setOnCheckedChangeListener(this);
		findViewById(R.id.iconSwicth).setOnClickListener(this);
		findViewById(R.id.modift_motto_item).setOnClickListener(this);
		findViewById(R.id.layout_goto_album).setOnClickListener(this);
		requester = new HttpAPIRequester(this);
	}

	@Override
	public void onClick(View v) {
			switch(v.getId()) {
			case R.id.iconSwicth:
				// Opens the gallery with request code 3; onActivityResult passes the chosen image
				// on to the crop step.
				AppTools.jumpToDCIM(this, 3);
				break;
			case R.id.modift_motto_item:
				startActivity(new Intent(this, ModifyMottoActivity.class));
				break;
			case R.id.layout_goto_album:
				startActivity(new Intent(this, MyHistoryMsgActivity.class));
				break;
			case R.id.modift_passowrd_item:
				startActivity(new Intent(this, ModifyPasswordActivity.class));
				break;
			case R.id.TOP_BACK_BUTTON:
				finish();
				break;
			case R.id.TOP_RIGHT_BUTTON:
				// A name that is empty after trimming is ignored without a message and no request
				// is sent; "  Tom " is saved as "Tom".
				if(StringUtils.isNotEmpty(((EditText)findViewById(R.id.name)).getText().toString().trim()))
				{
					user.name = ((EditText)findViewById(R.id.name)).getText().toString().trim();
					requester.execute(new TypeReference<JSONObject>() {}.getType(), null, "http://203.0.113.10:8080/ichat/cgi/user_modify.api");
				}
				break;
			default:
				break;
			}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			switch(requestCode) {
			case 3:
				startPhotoZoom(this, data.getData());
				break;
			case 11:
				if (this.mImgResultPath != null) {
					icon.setImageBitmap(BitmapUtil.getNativeImage(mImgResultPath, false));
				}
			}
		}
		// Every result, including cancelled ones, is still passed on to the base class after the
		// local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSuccess(Object data, List<?> list, Page page, String code, String url) {
		hideProgressDialog();
		// Any other code leaves the activity open, with the edits held only in memory.
		if(CIMConstant.ReturnCode.CODE_200.equals(code)){
			showToast(R.string.tip_save_complete);
			UserDBManager.getManager().update(user);
			finish();
		}

	}

	@Override
	public void onFailed(Exception e) {
		hideProgressDialog();
	}

	@Override
	public Map<String, Object> getRequestParams() {
		apiParams.put("name", user.name);
		apiParams.put("icon", user.name);
		apiParams.put("account", user.account);
		// A user who never picked a sex is sent as "男", the value radioBoy stores, and that
		// default is also kept on the User.
		if(user.sex == null) user.sex="男";
		apiParams.put("sex", user.sex);
		try {
			if( protraitFile != null) {
				// The upload key depends only on the account, so every new portrait uses the same
				// key; account alice gives UI_alice.
				user.icon = "UI_"+user.account;
				FileUploader.upload(user.icon, protraitFile);
				// The uploaded file is moved into CACHE_DIR under the MD5 of the icon URL. Any
				// file already there is deleted first, because FileUtils.moveFile fails when the
				// target exists.
				String fileName = MD5.getMD5(Constant.BuildIconUrl.geIconUrl(user.icon));
				File desFile = new File(Constant.CACHE_DIR + "/"  +fileName);
				FileUtils.deleteQuietly(desFile);
				FileUtils.moveFile(protraitFile, desFile);
			}
		} catch(Exception e) {
			// An icon that did not reach the server fails the request, so nothing is saved.
			throw new RuntimeException(e);
		}
		apiParams.put("icon", user.icon);
		return apiParams;
	}

	@Override
	public void onRequest() {
		showProgressDialog(getString(R.string.tip_loading, getString(R.string.upload)));
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the two known buttons change the value; any other id leaves sex as it was.
		if(checkedId == R.id.radioBoy) user.sex="男";
		if(checkedId == R.id.radioGirl) user.sex="女";
	}
}
