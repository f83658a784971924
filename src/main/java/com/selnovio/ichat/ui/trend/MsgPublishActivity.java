/*
 * Takes the text typed on the publish screen and wraps it, with the current user's name, sex and
 * coordinates, into a JSON string. It posts that string with the account through HttpAPIRequester.
 * The requester calls back into this activity: onRequest shows a progress dialog, getRequestParams
 * hands over the apiParams map, and onSuccess or onFailed hide the dialog and report. Only a
 * response with code 200 and a non-null Article closes the screen with RESULT_OK.
 */
package com.selnovio.ichat.ui.trend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.selnovio.cim.nio.constant.CIMConstant;
import com.selnovio.ichat.R;
import com.selnovio.ichat.bean.Article;
import com.selnovio.ichat.bean.Page;
import com.selnovio.ichat.bean.User;
import com.selnovio.ichat.db.UserDBManager;
import com.selnovio.ichat.network.HttpAPIRequester;
import com.selnovio.ichat.network.HttpAPIResponser;
import com.selnovio.ichat.ui.base.CommonBaseActivity;
import com.selnovio.ichat.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Publishes a text article; the published Article comes back in the result's "article" extra.
 */
public class MsgPublishActivity extends CommonBaseActivity implements HttpAPIResponser, View.OnClickListener {

	private EditText contentText;
	private User self;
	private HttpAPIRequester requester;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_publish);
		// self is read on every publish, so a current user must be stored before this screen
		// opens.
		self = UserDBManager.getManager().getCurrentUser();
		requester = new HttpAPIRequester(this);
		contentText = (EditText) findViewById(R.id.content);
		((TextView) findViewById(R.id.TITLE_TEXT)).setText(R.string.label_circle_publish);
		findViewById(R.id.TOP_BACK_BUTTON).setOnClickListener(this);
		findViewById(R.id.TOP_RIGHT_BUTTON).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.TOP_BACK_BUTTON) {
			finish();
		}
		if (v.getId() == R.id.TOP_RIGHT_BUTTON) {
			String text = contentText.getText().toString();
			// Trimmed only for the check: text of only spaces is refused, but the text that is
			// sent keeps its spaces.
			if (StringUtils.isEmpty(text.trim())) {
				showToast(R.string.tip_required_article);
				return;
			}
			// content is the JSON text the circle lists read: the author's name, sex, place and the text.
			// It is built here, on the main thread, since getRequestParams runs on the request's thread.
			HashMap<String, String> content = new HashMap<>();
			content.put("name", self.name);
			content.put("sex", self.sex);
			content.put("longitude", self.longitude);
			content.put("latitude", self.latitude);
			content.put("content", text);
			apiParams.put("account", self.account);
			apiParams.put("content", JSON.toJSONString(content));
			// The TypeReference tells the requester to parse the response data as an Article,
			// which onSuccess casts back.
			requester.execute(new TypeReference<Article>(){}.getType(), null, "http://203.0.113.10:8080/ichat/cgi/article_publish.api");
		}
	}

	@Override
	public void onRequest() {
		showProgressDialog(getString(R.string.tip_loading));
	}

	@Override
	public Map<String, Object> getRequestParams() {
		return apiParams;
	}

	@Override
	public void onSuccess(Object data, List<?> list, Page page, String code, String url) {
		hideProgressDialog();
		// A 200 with null data is handled like a server failure and keeps the screen open for
		// another try.
		if (CIMConstant.ReturnCode.CODE_200.equals(code) && data != null) {
			showToast(R.string.tip_publish_complete);
			setResult(RESULT_OK, new Intent().putExtra("article", (Article) data));
			finish();
		} else {
			showToast(R.string.tip_conn_server_failed);
		}
	}

	@Override
	public void onFailed(Exception e) {
		hideProgressDialog();
		showToast(R.string.tip_conn_server_failed);
	}
}
