/*
 * Ties the screen to CIMMessageReceiver's listener list. It is added after the activity is created
 * and removed before it is torn down, and the four callbacks are empty, so a subclass reacts only
 * to the events it overrides.
 */
package com.selnovio.ichat.ui.base;

import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.selnovio.cim.client.android.OnCIMMessageListener;
import com.selnovio.cim.nio.mutual.Message;
import com.selnovio.cim.nio.mutual.ReplyBody;
import com.selnovio.ichat.receiver.CIMMessageReceiver;

/**
 * A screen that hears the pushed messages while it exists; a subclass overrides what it needs.
 */
public class CIMMonitorFragmentActivity extends FragmentActivity implements OnCIMMessageListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CIMMessageReceiver.registerMessageListener(this);
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy, pairing the registration made in onCreate.
		CIMMessageReceiver.removeMessageListener(this);
		super.onDestroy();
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
