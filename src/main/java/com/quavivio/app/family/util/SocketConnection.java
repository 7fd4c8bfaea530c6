/*
 * Each connect starts a reader thread, which opens the socket, reads frames and starts a sender
 * thread for the same socket. The socket field marks the current connection: a thread whose socket
 * is no longer current stops, and fail reports errors only for the current socket, so a reconnect
 * silences the old threads. queue is the lock for both queue and sent, and also the monitor the
 * sender waits on, so sendData wakes the sender at once.
 */
package com.quavivio.app.family.util;

import android.util.Log;

import com.quavivio.app.family.protocol3537.Response;
import com.quavivio.app.family.service.SendData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The socket to the server. Requests wait in a queue until their reply (same message id and
 * protocol) arrives; a request unanswered for the connect timeout is sent again, and after
 * MAX_TRIES sends (SendData.tryTimes counts them) it is reported once with onSendFailed and
 * dropped. A push (193) has no request and reaches onRecvData with a new SendData. Callbacks run
 * on the connection's threads.
 */
public class SocketConnection {
	private static final String TAG = "SocketConnection";
	private static final int PUSH = 193;
	private static final int MAX_TRIES = 3;
	private static final int CONNECT_FAILED = 1;
	private static final int CONNECTION_LOST = 2;

	public interface Callback {
		void onConnectError(int errorCode);

		void onConnectSuccessed();

		void onRecvData(byte[] bytes, SendData sendData);

		void onSendFailed(SendData sendData);
	}

	private final List<SendData> queue = Collections.synchronizedList(new ArrayList<SendData>());
	/** Requests written on the current connection, guarded by queue. */
	private final Set<SendData> sent = new HashSet<SendData>();
	private NetWorkManager nwmgr;
	private Callback callback;
	private String taskName = TAG;
	private String host;
	private int port;
	private int timeout;
	private Socket socket;
	/**
	 * Volatile because destroy may run on a different thread from reconnect. Once it is set,
	 * reconnect does nothing.
	 */
	private volatile boolean destroyed;

	public SocketConnection(NetWorkManager nwmgr) {
		this.nwmgr = nwmgr;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	/** Returns at once; the connection is made on its own thread. */
	public void connect(String host, int port, int timeout) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		reconnect();
	}

	public synchronized void reconnect() {
		// Closing first makes the old reader's read throw. Because socket no longer refers to the
		// old socket, fail ignores that error.
		closeConnection();
		if (destroyed)
			return;
		final Socket s = new Socket();
		socket = s;
		start(new Runnable() {
			public void run() {
				open(s);
			}
		}, "");
	}

	public synchronized void closeConnection() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
	}

	public void sendData(SendData sendData) {
		synchronized (queue) {
			queue.add(sendData);
			// Wakes the sender from its wait, so the new request goes out without waiting for the
			// next poll.
			queue.notifyAll();
		}
	}

	/** The live queue of unsent and unanswered requests; adding to it sends them. */
	public List<SendData> getRequestQueue() {
		return queue;
	}

	public void stop() {
		closeConnection();
	}

	public void destroy() {
		destroyed = true;
		closeConnection();
	}

	public boolean isDestroy() {
		return destroyed;
	}

	private synchronized boolean isCurrent(Socket s) {
		return socket == s;
	}

	private void start(Runnable r, String name) {
		Thread t = new Thread(r, taskName + name);
		t.setDaemon(true);
		t.start();
	}

	/** Reports a failure of s once, unless s was closed on purpose. */
	private void fail(Socket s, int code, Exception e) {
		synchronized (this) {
			// A socket replaced by reconnect, or closed by stop or destroy, is no longer current,
			// so its errors are dropped. onConnectError therefore fires at most once for each
			// socket.
			if (socket != s)
				return;
			closeConnection();
		}
		Log.d(TAG, taskName + " connection error " + code + ": " + e);
		callback.onConnectError(code);
	}

	private void open(final Socket s) {
		DataInputStream in;
		try {
			// With no network, the attempt fails at once as CONNECT_FAILED instead of waiting out
			// the timeout.
			if (!nwmgr.isNetWorkConnected())
				throw new IOException("no network");
			// timeout serves both as the connect timeout here and as the resend interval in
			// sendLoop.
			s.connect(new InetSocketAddress(host, port), timeout);
			in = new DataInputStream(s.getInputStream());
		} catch (IOException e) {
			fail(s, CONNECT_FAILED, e);
			return;
		}
		synchronized (queue) {
			// Requests marked as sent on an earlier socket are forgotten, so sendLoop writes them
			// again on this one.
			sent.clear();
		}
		// Runs before the sender starts, so requests added inside the callback go out with the
		// first batch.
		callback.onConnectSuccessed();
		start(new Runnable() {
			public void run() {
				sendLoop(s);
			}
		}, " sender");
		try {
			while (true) {
				byte[] frame = ProtocolUtil.readFrame(in);
				Response head = new Response(frame);
				SendData match = null;
				// A push gets a new SendData that carries only its protocol and message id.
				if (head.protocolNo == PUSH) {
					match = new SendData();
					match.protocolNo = PUSH;
					match.messageId = head.messageId;
				} else {
					synchronized (queue) {
						for (SendData d : queue) {
							if (d.messageId == head.messageId && d.protocolNo == head.protocolNo) {
								match = d;
								break;
							}
						}
						// When no request matched, match is null and both removes change nothing.
						queue.remove(match);
						sent.remove(match);
					}
				}
				if (match == null) {
					Log.d(TAG, "no request for reply " + head.protocolNo + "/" + head.messageId);
				} else {
					// Marked as answered before the callback runs. The callback receives the whole
					// frame, header included.
					match.isSuccessed = true;
					callback.onRecvData(frame, match);
				}
			}
		} catch (IOException e) {
			fail(s, CONNECTION_LOST, e);
		}
	}

	private void sendLoop(Socket s) {
		List<SendData> out = new ArrayList<SendData>();
		List<SendData> failed = new ArrayList<SendData>();
		// Stops once reconnect, stop or destroy has replaced or cleared the socket. This is
		// checked after each wait.
		while (isCurrent(s)) {
			long now = System.currentTimeMillis();
			out.clear();
			failed.clear();
			synchronized (queue) {
				for (Iterator<SendData> it = queue.iterator(); it.hasNext();) {
					SendData d = it.next();
					if (sent.contains(d)) {
						// Still inside its timeout since the last send, so it keeps waiting. For
						// example, with timeout 10000 a request is sent at 0, 10 s and 20 s, then
						// dropped and reported at about 30 s.
						if (now - d.sendTimestamp < timeout)
							continue;
						if (d.tryTimes >= MAX_TRIES) {
							it.remove();
							sent.remove(d);
							failed.add(d);
							continue;
						}
					}
					// Both new requests and timed-out requests with tries left are counted and
					// stamped here.
					d.tryTimes++;
					d.sendTimestamp = now;
					sent.add(d);
					out.add(d);
				}
			}
			try {
				// The writes happen outside the queue lock, so a slow socket does not block
				// sendData or the reader.
				OutputStream os = s.getOutputStream();
				for (SendData d : out) {
					os.write(d.data);
				}
				os.flush();
			} catch (IOException e) {
				fail(s, CONNECTION_LOST, e);
				return;
			}
			// Reported after the lock is released, so the callback never runs while holding the
			// queue lock.
			for (SendData d : failed) {
				callback.onSendFailed(d);
			}
			synchronized (queue) {
				try {
					// Waits at most one second, or less when the timeout is shorter, so timed-out
					// requests are checked at least that often. A timeout of 0 makes it wait until
					// sendData notifies.
					queue.wait(Math.min(timeout, 1000));
				} catch (InterruptedException e) {
					// An interrupt ends the sender without reporting an error.
					return;
				}
			}
		}
	}
}
