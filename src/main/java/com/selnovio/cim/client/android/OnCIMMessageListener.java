/*
 * A callback interface reporting the connection outcome, each incoming Message or ReplyBody, and
 * Android network changes passed as NetworkInfo.
 */
package com.selnovio.cim.client.android;

import android.net.NetworkInfo;

import com.selnovio.cim.nio.mutual.Message;
import com.selnovio.cim.nio.mutual.ReplyBody;

/**
 * 客户端消息侦听器接口定义
 */
public interface OnCIMMessageListener {
	void onConnectionStatus(boolean succeed);
	
	void onMessageReceived(Message message);
	
	void onReplyReceived(ReplyBody reply);
	
	void onNetworkChanged(NetworkInfo ni);
}
