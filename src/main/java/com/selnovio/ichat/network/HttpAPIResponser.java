package com.selnovio.ichat.network;

import com.selnovio.ichat.bean.Page;

import java.util.List;
import java.util.Map;

/**
 * The caller's side of an {@link HttpAPIRequester} request. onRequest, onSuccess and onFailed run
 * on the main thread; getRequestParams runs on the request's background thread, so it may upload
 * files.
 */
public interface HttpAPIResponser {

	void onRequest();

	Map<String, Object> getRequestParams();

	/** The server answered: code is its "code", url the URL as given to execute. */
	void onSuccess(Object data, List<?> list, Page page, String code, String url);

	void onFailed(Exception e);
}
