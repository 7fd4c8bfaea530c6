package com.quavivio.app.family.server;

import com.quavivio.app.family.protocol.Header;
import com.quavivio.app.family.protocol3537.Response;
import com.quavivio.app.family.util.ProtocolUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server, socket part: reads the app's frames (ProtocolUtil) on 127.0.0.1:port, one
 * thread per connection; answers 176 (position), 183 (heartbeat) and 78 (server time) with the
 * request's message id, and pushes JSON texts as protocol 193.
 */
public class SocketServer {
	public interface Listener {
		/** A 176 upload: the position as the app sent it (bd09ll degrees) and the fix time in ms. */
		void onPosition(String uid, double lat, double lng, long time);

		/** A 176 or 183 from uid: that user is online now. */
		void onOnline(String uid);
	}

	private final int port;
	private final Listener listener;
	/** Open connections and the uid of their last request (null before the first). */
	private final Map<Socket, String> connections = new HashMap<Socket, String>();
	private ServerSocket serverSocket;
	private Thread accepter;
	private int pushId;

	public SocketServer(int port, Listener listener) {
		this.port = port;
		this.listener = listener;
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		final ServerSocket ss = serverSocket;
		accepter = daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = ss.accept();
						synchronized (connections) {
							connections.put(s, null);
						}
						daemon(new Runnable() {
							public void run() {
								serve(s);
							}
						});
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	/** Returns once the port is free: a thread blocked in accept holds the socket until it leaves. */
	public void stop() {
		try {
			serverSocket.close();
			accepter.join();
		} catch (Exception e) {
		}
		for (Socket s : sockets(null)) {
			close(s);
		}
	}

	public boolean isConnected(String uid) {
		return !sockets(uid).isEmpty();
	}

	/** Pushes a JSON text as protocol 193 to uid's open connection(s); false when none is open. */
	public boolean push(String uid, String json) {
		boolean pushed = false;
		try {
			byte[] frame;
			synchronized (this) {
				frame = ProtocolUtil.frame(193, ++pushId, Header.FORMAT_JSON, json.getBytes("UTF-8"));
			}
			for (Socket s : sockets(uid)) {
				try {
					write(s, frame);
					pushed = true;
				} catch (IOException e) {
					close(s);
				}
			}
		} catch (IOException e) {
		}
		return pushed;
	}

	/** The open connections of uid, or all of them for null. */
	private List<Socket> sockets(String uid) {
		List<Socket> list = new ArrayList<Socket>();
		synchronized (connections) {
			for (Map.Entry<Socket, String> e : connections.entrySet()) {
				if (uid == null || uid.equals(e.getValue()))
					list.add(e.getKey());
			}
		}
		return list;
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				byte[] frame = ProtocolUtil.readFrame(in);
				Response req = new Response(frame);
				DataInputStream body = new DataInputStream(new ByteArrayInputStream(frame, Header.HEAD_LENGTH,
						frame.length - Header.HEAD_LENGTH));
				String uid = body.readUTF();
				synchronized (connections) {
					connections.put(s, uid);
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bos);
				if (req.protocolNo == 176) {
					// The GPS block of UploadGPSLBSRequest; the reply is UploadLocationResponse's body.
					Date time = ProtocolUtil.readDate(body);
					body.readUnsignedByte(); // satellites
					int lat = body.readInt();
					int lng = body.readInt();
					body.readUnsignedByte(); // speed
					int flags = body.readChar();
					boolean north = (flags & 0x0400) != 0;
					boolean east = (flags & 0x0800) == 0;
					listener.onPosition(uid, (north ? lat : -lat) / 1800000.0, (east ? lng : -lng) / 1800000.0, time.getTime());
					ProtocolUtil.writeDate(out, time);
					out.write(((flags & 0x1000) != 0 ? 0x01 : 0) | (north ? 0x04 : 0) | (east ? 0x08 : 0));
					out.writeInt(lng);
					out.writeInt(lat);
				} else if (req.protocolNo == 78) {
					ProtocolUtil.writeDate(out, new Date());
				} else if (req.protocolNo != 183) {
					continue;
				}
				if (req.protocolNo != 78)
					listener.onOnline(uid);
				write(s, ProtocolUtil.frame(req.protocolNo, req.messageId, Header.FORMAT_BINARY, bos.toByteArray()));
			}
		} catch (IOException e) {
			// the connection ended
		} finally {
			close(s);
		}
	}

	private void write(Socket s, byte[] frame) throws IOException {
		synchronized (s) {
			s.getOutputStream().write(frame);
		}
	}

	private void close(Socket s) {
		synchronized (connections) {
			connections.remove(s);
		}
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "SocketServer");
		t.setDaemon(true);
		t.start();
		return t;
	}
}
