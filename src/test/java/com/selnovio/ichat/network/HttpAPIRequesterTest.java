/*
 * Exercises HttpAPIRequester against a stub server that TestSession starts before each test and
 * stops after it. Every request goes through a Recorder. The Recorder supplies the parameters, can
 * upload a file while they are being built, and stores whatever onSuccess or onFailed hands back.
 * It also notes the thread each callback ran on. Recorder.run starts the request, blocks until a
 * callback has finished, and checks the thread rule before the test reads the stored results.
 */
package com.selnovio.ichat.network;

import static com.selnovio.ichat.TestSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.selnovio.ichat.TestSession;
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.bean.Article;
import com.selnovio.ichat.bean.Friend;
import com.selnovio.ichat.bean.Page;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpAPIRequesterTest {

	/**
	 * Base of every request URL; each call appends the endpoint name.
	 */
	static final String API = "http://203.0.113.10:8080/ichat/cgi/";
	StubServer server;

	/** Records each callback and whether it ran on the main thread. */
	static class Recorder implements HttpAPIResponser {
		/**
		 * Handed back unchanged by getRequestParams, so a null value put here reaches the
		 * requester as a null entry.
		 */
		final Map<String, Object> params = new HashMap<>();
		File upload;
		boolean requestOnMain, paramsOffMain, doneOnMain, done;
		Object data;
		List<?> list;
		Page page;
		String code, url;
		Exception error;

		/**
		 * Arguments alternate key and value: ("account", "10001") gives one entry. An odd count
		 * throws at keyValues[i + 1], and a non-String key throws ClassCastException.
		 */
		Recorder(Object... keyValues) {
			for (int i = 0; i < keyValues.length; i += 2) {
				params.put((String) keyValues[i], keyValues[i + 1]);
			}
		}

		public void onRequest() {
			requestOnMain = Looper.myLooper() == Looper.getMainLooper();
		}

		public Map<String, Object> getRequestParams() {
			paramsOffMain = Looper.myLooper() != Looper.getMainLooper();
			// The upload runs inside getRequestParams, so it happens on the background thread
			// before the parameters are sent, and the returned id can already be referenced by
			// them. A failure is rethrown unchecked because the interface method declares no
			// exception.
			if (upload != null) {
				try {
					FileUploader.upload("UI_10001", upload);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			return params;
		}

		public void onSuccess(Object data, List<?> list, Page page, String code, String url) {
			this.data = data;
			this.list = list;
			this.page = page;
			this.code = code;
			this.url = url;
			finish();
		}

		public void onFailed(Exception e) {
			error = e;
			finish();
		}

		/**
		 * Shared by both callbacks. done is set last, so doneOnMain is already recorded when
		 * waitFor sees done.
		 */
		void finish() {
			doneOnMain = Looper.myLooper() == Looper.getMainLooper();
			done = true;
		}

		Recorder run(java.lang.reflect.Type dataType, java.lang.reflect.Type listType, String url) throws Exception {
			new HttpAPIRequester(this).execute(dataType, listType, url);
			waitFor(() -> done);
			// onRequest must run on the main thread, getRequestParams off it, and the final
			// callback back on it; any one failing fails the test.
			assertTrue(requestOnMain && paramsOffMain && doneOnMain);
			return this;
		}
	}

	@Before
	public void startServer() throws Exception {
		server = TestSession.start();
	}

	@After
	public void stopServer() {
		TestSession.stop(server);
	}

	@Test
	public void roundTripSendsParamsUploadsAndParsesDataAndList() throws Exception {
		// The name mixes a space, a non-ASCII character and the reserved characters &, = and ?, so
		// it survives only if the parameters are encoded.
		Recorder modify = new Recorder("account", "10001", "name", "李 明&=?", "sex", "女", "icon", null);
		modify.upload = File.createTempFile("icon", ".png");
		FileUtils.writeByteArrayToFile(modify.upload, new byte[]{1, 2, 3});
		modify.run(new TypeReference<JSONObject>() {}.getType(), null, API + "user_modify.api");
		assertEquals("200", modify.code);
		assertEquals(API + "user_modify.api", modify.url);
		assertEquals("李 明&=?", ((JSONObject) modify.data).getString("name"));
		// a null param is not sent, so the icon stays
		assertEquals("UI_10001", ((JSONObject) modify.data).getString("icon"));
		// Reads the uploaded bytes back through the public file URL built for the upload id.
		assertArrayEquals(new byte[]{1, 2, 3}, IOUtils.toByteArray(new URL(Constant.fileUrl("UI_10001"))));

		Recorder detail = new Recorder("account", "10001").run(new TypeReference<Friend>() {}.getType(), null, API + "user_detailed.api");
		assertEquals("李 明&=?", ((Friend) detail.data).name);
		assertEquals("女", ((Friend) detail.data).sex);

		// the account's and its friends' articles: 11, newest first, so page 2 holds the oldest
		Recorder page2 = new Recorder("account", "10001", "currentPage", 2)
				.run(null, new TypeReference<List<Article>>() {}.getType(), API + "article_relevantList.api");
		assertEquals("200", page2.code);
		assertNull(page2.data);
		// Eleven articles at a page size of ten leave exactly one article on page 2.
		assertEquals(1, page2.list.size());
		Article article = (Article) page2.list.get(0);
		assertEquals("A001", article.gid);
		assertEquals("1", article.commentList.get(1).type);
		assertTrue(page2.page != null);
	}

	@Test
	public void otherCodesReachOnSuccessAndADownServerOnFailed() throws Exception {
		Recorder unknown = new Recorder("account", "99999").run(new TypeReference<Friend>() {}.getType(), null, API + "user_detailed.api");
		assertEquals("404", unknown.code);
		assertNull(unknown.data);
		assertNull(unknown.error);

		// Stopping the server mid-test makes the next request fail to connect. That failure must
		// arrive through onFailed with no code set.
		server.stop();
		Recorder down = new Recorder("account", "10001").run(null, new TypeReference<List<Article>>() {}.getType(), API + "article_myList.api");
		assertTrue(down.error != null);
		assertFalse(down.code != null);
	}
}
