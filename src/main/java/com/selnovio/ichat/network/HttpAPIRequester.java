/*
 * execute calls onRequest on the calling thread. It then starts a new thread that posts the
 * params, parses the reply and posts either the result or the exception to the main thread through
 * a Handler. The form post is built on the static byte-level post, which FileUploader also uses.
 */
package com.selnovio.ichat.network;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.bean.Page;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Posts the responser's params as a form to an API URL (on the server of {@link Constant#serverUrl()})
 * and hands the reply {"code","data","dataList","page"} back, data parsed as dataType and dataList
 * as listType (either may be null: that part is not parsed).
 */
public class HttpAPIRequester {

	private HttpAPIResponser responser;

	public HttpAPIRequester(HttpAPIResponser responser) {
		this.responser = responser;
	}

	public void execute(final Type dataType, final Type listType, final String url) {
		// Bound to the main looper, so the callbacks run there whichever thread calls execute.
		final Handler handler = new Handler(Looper.getMainLooper());
		responser.onRequest();
		new Thread() {
			@Override
			public void run() {
				try {
					// getRequestParams is called here, on the background thread.
					String body = post(Constant.toServer(url), responser.getRequestParams());
					JSONObject json = JSON.parseObject(body);
					final String code = json.getString("code");
					// The data field is parsed from its string form into dataType; this is skipped
					// when dataType is null or the field is absent.
					final Object data = dataType == null || json.get("data") == null ? null : JSON.parseObject(json.getString("data"), dataType);
					final List<?> list = listType == null || json.get("dataList") == null ? null : (List<?>) JSON.parseObject(json.getString("dataList"), listType);
					final Page page = json.getObject("page", Page.class);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The url passed on is the one given to execute, not the one built by
							// Constant.toServer.
							responser.onSuccess(data, list, page, code, url);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							responser.onFailed(e);
						}
					});
				}
			}
		}.start();
	}

	private static String post(String url, Map<String, Object> params) throws Exception {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// Params whose value is null are left out of the form.
				if (entry.getValue() == null) {
					continue;
				}
				// An "&" goes before every pair but the first, and keys and values are URL-encoded
				// as UTF-8. For example, {a=1, b="x y"} gives a=1&b=x+y, in the map's iteration
				// order.
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		}
		return new String(post(url, "application/x-www-form-urlencoded; charset=UTF-8", form.toString().getBytes("UTF-8")), "UTF-8");
	}

	/** Posts the body to the url and returns the reply's bytes; a reply other than 200 is an IOException. */
	static byte[] post(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Allows 10 seconds to connect and 30 seconds for each read.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// The status is checked before the body is read, so the body of an error reply is
			// never read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
			}
			return IOUtils.toByteArray(conn.getInputStream());
		} finally {
			// Runs after both success and failure.
			conn.disconnect();
		}
	}
}
