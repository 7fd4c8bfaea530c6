/*
 * Tests HttpConnectionUtil against a FamilyServer started for each test, with FamilyApp.me
 * registered on it so uploads are tied to a known user id. One test checks that a multipart post
 * arrives field by field. The other checks that error replies do not hold on to connections:
 * repeated 404s, then a request from another thread that must still succeed.
 */
package com.quavivio.app.family.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.server.FamilyServer;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionUtilTest {
	private final FamilyServer server = new FamilyServer();
	private final HttpConnectionUtil util = new HttpConnectionUtil();

	@Before
	public void setUp() throws Exception {
		server.start();
		FamilyApp.me = new User();
		// The registered id is kept in FamilyApp.me; the upload below is stored under this id plus
		// "_1".
		FamilyApp.me.id = server.register("Android").id;
	}

	@After
	public void tearDown() {
		FamilyApp.me = null;
		util.close();
		// The user is cleared before the util and server are shut down, so no later test sees this
		// one's user.
		server.stop();
	}

	@Test
	public void multipartPostSendsEachPair() throws Exception {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("Filename", "head bytes"));
		assertTrue(util.postMultipart(FamilyServer.HOST + "/v1/accounts/upload", data).contains("\"success\":true"));
		assertEquals("head bytes", new String(server.heads.get(FamilyApp.me.id + "_1"), "UTF-8"));
	}

	@Test
	public void errorRepliesGiveTheirConnectionBack() throws Exception {
		// Each pass uses both paths: getInputStream answers null on a 404, and get throws with the
		// status code. Repeating them three times shows that failed replies do not use up
		// connections.
		for (int i = 0; i < 3; i++) {
			assertNull(util.getInputStream(FamilyServer.HOST + "/missing"));
			try {
				util.get(FamilyServer.HOST + "/missing");
				fail();
			} catch (HttpResponseException e) {
				assertEquals(404, e.getStatusCode());
			}
		}
		// The final request runs on another thread with a 10 s limit. If a connection were still
		// held by an error reply, it would block and fail with a timeout instead of hanging the
		// test.
		ExecutorService other = Executors.newSingleThreadExecutor();
		String reply = other.submit(new Callable<String>() {
			public String call() throws Exception {
				return util.get(FamilyServer.HOST + "/v1/common/checkupdate");
			}
		}).get(10, TimeUnit.SECONDS);
		other.shutdownNow();
		assertTrue(reply.contains("\"success\":true"));
	}
}
