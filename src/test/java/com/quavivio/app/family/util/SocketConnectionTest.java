/*
 * Tests SocketConnection over real local sockets, with events collected from its callback threads
 * into one blocking queue that the test thread reads in order. Requests are packed into SendData
 * with a message id and protocol number, queued with sendData, and sent once the connection is up.
 * Replies come back through onRecvData together with the SendData they answer. The tests cover
 * round trips and pushes through a SocketServer, and out-of-order replies and retries against a
 * hand-written server thread. They also cover a refused connect that is followed by reconnect().
 */
package com.quavivio.app.family.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;
import android.telephony.NeighboringCellInfo;

import com.quavivio.app.family.protocol.Header;
import com.quavivio.app.family.protocol3537.GetServerTimeRequest;
import com.quavivio.app.family.protocol3537.GetServerTimeResponse;
import com.quavivio.app.family.protocol3537.HeartbeatRequest;
import com.quavivio.app.family.protocol3537.PushMessageResponse;
import com.quavivio.app.family.protocol3537.Request;
import com.quavivio.app.family.protocol3537.Response;
import com.quavivio.app.family.protocol3537.ResponseFactory;
import com.quavivio.app.family.protocol3537.UploadGPSLBSRequest;
import com.quavivio.app.family.protocol3537.UploadGPSLBSWifiRequest;
import com.quavivio.app.family.protocol3537.UploadLocationResponse;
import com.quavivio.app.family.server.SocketServer;
import com.quavivio.app.family.service.SendData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {
	/**
	 * Filled by the connection's own threads and drained by the test thread, so a blocking queue
	 * is used. Each entry holds the event name first, then the bytes and SendData where they
	 * apply.
	 */
	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
	private SocketConnection conn;
	private SocketServer server;

	@After
	public void tearDown() {
		conn.destroy();
		// Only two tests start a SocketServer; the retry test uses a raw ServerSocket and leaves
		// this null.
		if (server != null)
			server.stop();
	}

	private void connect(int port, int timeout) {
		conn = new SocketConnection(new NetWorkManager(RuntimeEnvironment.getApplication()));
		conn.setCallback(new SocketConnection.Callback() {
			public void onConnectError(int errorCode) {
				events.add(new Object[] { "error" });
			}

			public void onConnectSuccessed() {
				events.add(new Object[] { "connected" });
			}

			public void onRecvData(byte[] bytes, SendData sendData) {
				events.add(new Object[] { "recv", bytes, sendData });
			}

			public void onSendFailed(SendData sendData) {
				events.add(new Object[] { "failed", null, sendData });
			}
		});
		conn.connect("127.0.0.1", port, timeout);
	}

	private Object[] next(String name) throws InterruptedException {
		// Waits up to 10 s, and the next event must be the named one. Events that arrive in an
		// unexpected order fail the test.
		Object[] e = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no " + name, e);
		assertEquals(name, e[0]);
		return e;
	}

	private static SendData send(Request req, int messageId, String uid) throws IOException {
		// The id and uid are set on the request before pack(), so the packed bytes carry them. The
		// SendData copies the id and protocol number so a reply can be matched to it.
		req.messageId = messageId;
		req.uid = uid;
		SendData d = new SendData();
		d.messageId = messageId;
		d.protocolNo = req.protocolNo;
		d.data = req.pack();
		return d;
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port. The socket is closed at once so a server, or
		// nothing at all, can be bound there afterwards.
		ServerSocket ss = new ServerSocket(0);
		ss.close();
		return ss.getLocalPort();
	}

	@Test
	public void uploadServerTimeAndPushThroughTheServer() throws Exception {
		final Object[] position = new Object[4];
		int port = freePort();
		server = new SocketServer(port, new SocketServer.Listener() {
			public void onPosition(String uid, double lat, double lng, long time) {
				position[0] = uid;
				position[1] = lat;
				position[2] = lng;
				position[3] = time;
			}

			public void onOnline(String uid) {
			}
		});
		server.start();
		// Truncated to whole seconds, e.g. 1700000123456 becomes 1700000123000. The fix time is
		// compared in seconds, and the listener's time is expected to equal this exactly.
		long time = System.currentTimeMillis() / 1000 * 1000;
		UploadGPSLBSWifiRequest up = new UploadGPSLBSWifiRequest();
		up.datetime = new Date(time);
		up.latitude = 39.915123;
		// The longitude is sent negative. The reply holds 116.404321 with isEastLongitude false,
		// while the listener gets -116.404321 back, so the sign travels as a flag.
		up.longitude = -116.404321;
		up.direction = 90;
		up.isGPSFix = true;
		up.lbsData = new UploadGPSLBSRequest.LBSData();
		up.lbsData.multiCell = new ArrayList<NeighboringCellInfo>();
		up.wifiData = new UploadGPSLBSWifiRequest.WifiData();
		ScanResult ap = new ScanResult();
		ap.BSSID = "00:11:22:33:44:55";
		up.wifiData.wifis = Arrays.asList(ap);
		SendData upload = send(up, 1001, "u1");
		SendData serverTime = send(new GetServerTimeRequest(), 1002, "u1");
		connect(port, 30000);
		// Both requests are queued before the connect completes and are sent once it does.
		conn.sendData(upload);
		conn.sendData(serverTime);
		next("connected");
		// The two replies may come in either order, so each is identified by the SendData returned
		// with it.
		for (int i = 0; i < 2; i++) {
			Object[] e = next("recv");
			SendData d = (SendData) e[2];
			Response r = ResponseFactory.create((byte[]) e[1], d.protocolNo);
			assertEquals(d.messageId, r.messageId);
			if (d == upload) {
				UploadLocationResponse ulr = (UploadLocationResponse) r;
				assertEquals(time / 1000, ulr.fixtime.getTime() / 1000);
				assertEquals(39.915123, ulr.latitude, 1e-6);
				assertEquals(116.404321, ulr.longitude, 1e-6);
				assertTrue(ulr.isGPSFix && ulr.isNorthLatitude && !ulr.isEastLongitude);
			} else {
				assertSame(serverTime, d);
				assertTrue(Math.abs(((GetServerTimeResponse) r).serverTime.getTime() - System.currentTimeMillis()) < 2000);
			}
		}
		assertEquals("u1", position[0]);
		assertEquals(39.915123, (Double) position[1], 1e-6);
		assertEquals(-116.404321, (Double) position[2], 1e-6);
		assertEquals(time, position[3]);
		// Both requests were answered, so nothing is left waiting in the request queue.
		assertTrue(conn.getRequestQueue().isEmpty());

		String json = "{\"msgtype\":3,\"uid\":\"u2\",\"alarmId\":9,\"msg\":\"救命\"}";
		// A push reaches only a connected uid: "u1" is connected, "u9" is not.
		assertTrue(server.push("u1", json));
		assertFalse(server.push("u9", json));
		Object[] e = next("recv");
		// Pushes arrive as protocol 193. The JSON body is kept as sent and also parsed into its
		// fields.
		assertEquals(193, ((SendData) e[2]).protocolNo);
		PushMessageResponse push = (PushMessageResponse) ResponseFactory.create((byte[]) e[1], 193);
		assertEquals(json, push.jsonContent);
		assertEquals(3, push.mPushMessageJSONResp.msgtype);
		assertEquals("u2", push.mPushMessageJSONResp.uid);
		assertEquals("救命", push.mPushMessageJSONResp.msg);
	}

	/** Replies come out of order and are matched by message id; an unanswered request is sent three times, then reported once. */
	@Test
	public void repliesMatchByMessageIdAndUnansweredIsRetried() throws Exception {
		// The server thread never answers message 3 and counts each copy of it. It holds the first
		// other request and, on the second, replies to the second and then the first, so the
		// replies come back in reverse order.
		final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final AtomicInteger unanswered = new AtomicInteger();
		new Thread() {
			public void run() {
				try {
					Socket s = ss.accept();
					DataInputStream in = new DataInputStream(s.getInputStream());
					OutputStream out = s.getOutputStream();
					int first = -1;
					while (true) {
						Response r = new Response(ProtocolUtil.readFrame(in));
						if (r.messageId == 3) {
							unanswered.incrementAndGet();
						} else if (first < 0) {
							first = r.messageId;
						} else {
							out.write(ProtocolUtil.frame(183, r.messageId, Header.FORMAT_BINARY, new byte[0]));
							out.write(ProtocolUtil.frame(183, first, Header.FORMAT_BINARY, new byte[0]));
						}
					}
				} catch (IOException e) {
				}
			}
		}.start();
		// Connects with a 500 ms timeout, so the retries of message 3 happen within the waits
		// below.
		connect(ss.getLocalPort(), 500);
		SendData a = send(new HeartbeatRequest(), 1, "u1");
		SendData b = send(new HeartbeatRequest(), 2, "u1");
		SendData c = send(new GetServerTimeRequest(), 3, "u1");
		conn.sendData(a);
		conn.sendData(b);
		conn.sendData(c);
		next("connected");
		for (SendData expected : new SendData[] { b, a }) {
			Object[] e = next("recv");
			assertSame(expected, e[2]);
			assertEquals(expected.messageId, new Response((byte[]) e[1]).messageId);
		}
		// Message 3 is sent three times and then reported once through onSendFailed.
		assertSame(c, next("failed")[2]);
		assertEquals(3, c.tryTimes);
		assertEquals(3, unanswered.get());
		// No further event comes within 1.5 s, so there is no fourth try and no second failure
		// report.
		assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
		assertTrue(conn.getRequestQueue().isEmpty());
		ss.close();
	}

	/** A refused connect is reported; reconnect() later connects and sends what was queued meanwhile. */
	@Test
	public void refusedConnectThenReconnect() throws Exception {
		int port = freePort();
		// Nothing is listening on the port yet, so the connect is refused and reported as an
		// error.
		connect(port, 1000);
		next("error");
		SendData hb = send(new HeartbeatRequest(), 7, "u3");
		// The heartbeat is queued while there is no connection.
		conn.sendData(hb);
		server = new SocketServer(port, new SocketServer.Listener() {
			public void onPosition(String uid, double lat, double lng, long time) {
			}

			public void onOnline(String uid) {
				events.add(new Object[] { "online " + uid });
			}
		});
		server.start();
		// The connection is closed before reconnect() so that a new connection is opened to the
		// now-running server.
		conn.closeConnection();
		conn.reconnect();
		next("connected");
		// The server learns the uid from the queued heartbeat, so "u3" shows as online only after
		// it has been sent.
		next("online u3");
		assertSame(hb, next("recv")[2]);
		assertTrue(server.isConnected("u3"));
		// The test stops and destroys the connection itself to check isDestroy. tearDown destroys
		// it again.
		conn.stop();
		conn.destroy();
		assertTrue(conn.isDestroy());
	}
}
