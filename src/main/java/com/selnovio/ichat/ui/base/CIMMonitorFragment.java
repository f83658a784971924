package com.selnovio.ichat.ui.base;

import android.app.ProgressDialog;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.selnovio.cim.client.android.OnCIMMessageListener;
import com.selnovio.cim.nio.mutual.Message;
import com.selnovio.cim.nio.mutual.ReplyBody;
import com.selnovio.ichat.receiver.CIMMessageReceiver;

import java.util.HashMap;

/**
 * A page that hears the pushed messages while it exists and is the one shown to the user (of the
 * pages a ViewPager keeps, only the current one hears them); a subclass overrides what it needs.
 */
public class CIMMonitorFragment extends Fragment implements OnCIMMessageListener {

	/** The parameters the page sends with its server requests. */
	protected HashMap<String, Object> apiParams = new HashMap<String, Object>();

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getUserVisibleHint()) {
			CIMMessageReceiver.registerMessageListener(this);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			CIMMessageReceiver.registerMessageListener(this);
		} else {
			CIMMessageReceiver.removeMessageListener(this);
		}
	}

	@Override
	public void onDestroy() {
		CIMMessageReceiver.removeMessageListener(this);
		super.onDestroy();
	}

	/** A view of this page's own view. */
	public View findViewById(int id) {
		return getView().findViewById(id);
	}

	/** Called when the page comes to the front. */
	public void onShow() {
	}

	public void showProgressDialog(String content) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(content);
		progressDialog.show();
	}

	public void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onConnectionStatus(boolean succeed) {
	}

	@Override
	public void onMessageReceived(Message message) {
	}

	@Override
	public void onReplyReceived(ReplyBody reply) {
	}

	@Override
	public void onNetworkChanged(NetworkInfo ni) {
	}
}
