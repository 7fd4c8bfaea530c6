/*
 * Acts as a second family member without any screens: it registers an account, opens its own
 * SocketConnection and speaks the app's socket protocol. The constructor sends a server-time
 * request, which makes the server tie the connection to the user, then polls until the server
 * reports the user online. Every request takes the next messageId, positions go over the socket,
 * and HTTP calls carry the user's id in a header. Push replies received on the socket are parsed
 * and collected in pushes for tests to inspect.
 */
package com.quavivio.app.family;

import com.quavivio.app.family.parse.PushMessageJSONResp;
import com.quavivio.app.family.protocol3537.GetServerTimeRequest;
import com.quavivio.app.family.protocol3537.PushMessageResponse;
import com.quavivio.app.family.protocol3537.ResponseFactory;
import com.quavivio.app.family.protocol3537.UploadGPSLBSRequest;
import com.quavivio.app.family.protocol3537.UploadGPSLBSWifiRequest;
import com.quavivio.app.family.server.FamilyServer;
import com.quavivio.app.family.service.SendData;
import com.quavivio.app.family.util.SocketConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Another family member's device without the app's screens: HTTP calls as that user, and its own
 * socket (the app's SocketConnection and requests) to send positions and receive pushes.
 */
public class Peer implements SocketConnection.Callback {
	public final FamilyServer.Account account;
	/**
	 * Synchronized because onRecvData may add from a thread other than the one the tests read
	 * from.
	 */
	public final List<PushMessageJSONResp> pushes = Collections.synchronizedList(new ArrayList<PushMessageJSONResp>());
	private final SocketConnection socket = new SocketConnection(FamilyApp.nwmgr);
	/**
	 * Starts at 1; each request sent takes the current value and advances it.
	 */
	private int messageId = 1;

	public Peer(FamilyServer server) throws Exception {
		account = server.register("Android");
		socket.setCallback(this);
		socket.connect("gm.service.example", 8824, 30000);
		// Asking the server's time makes the server know this connection's user, so pushes reach it.
		GetServerTimeRequest request = new GetServerTimeRequest();
		request.uid = account.id;
		request.messageId = messageId++;
		send(request.messageId, request.protocolNo, request.pack());
		// Polls at most 250 times 20 ms, about five seconds, and returns without error even if the
		// user never shows as online.
		for (int i = 0; i < 250 && !server.isOnline(account.id); i++) {
			Thread.sleep(20);
		}
	}

	/** GET on the family server as this user, e.g. "/v1/family/list"; the reply's text. */
	public String get(String pathAndQuery) throws Exception {
		return get(account.id, pathAndQuery);
	}

	/** GET on the family server as the user with that id. */
	public static String get(String userId, String pathAndQuery) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://api.tracker.example" + pathAndQuery).openConnection();
		// The server identifies the caller by this header; there is no other credential.
		conn.setRequestProperty("User-Id", userId);
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		// The reply is decoded as UTF-8 whatever its headers say.
		return out.toString("UTF-8");
	}

	/** Sends a position (Baidu coordinates, as the app's fixes are) over the socket, as the app does. */
	public void position(double lat, double lng) throws Exception {
		UploadGPSLBSWifiRequest request = new UploadGPSLBSWifiRequest();
		request.datetime = new Date();
		request.latitude = lat;
		request.longitude = lng;
		request.isGPSFix = true;
		request.uid = account.id;
		request.messageId = messageId++;
		request.lbsData = new UploadGPSLBSRequest.LBSData();
		// Empty cell and wifi data go along so the request carries the GPS fix as its only
		// position.
		request.lbsData.multiCell = new ArrayList<android.telephony.NeighboringCellInfo>();
		request.wifiData = new UploadGPSLBSWifiRequest.WifiData();
		send(request.messageId, request.protocolNo, request.pack());
	}

	private void send(int id, int protocolNo, byte[] data) {
		SendData sendData = new SendData();
		sendData.messageId = id;
		sendData.protocolNo = protocolNo;
		sendData.data = data;
		socket.sendData(sendData);
	}

	public void close() {
		socket.destroy();
	}

	@Override
	public void onConnectError(int errorCode) {
	}

	@Override
	public void onConnectSuccessed() {
	}

	@Override
	public void onRecvData(byte[] bytes, SendData sendData) {
		// Only replies with protocol number 193 are kept, parsed as push messages; all other
		// replies are dropped.
		if (sendData.protocolNo == 193) {
			pushes.add(((PushMessageResponse) ResponseFactory.create(bytes, 193)).mPushMessageJSONResp);
		}
	}

	@Override
	public void onSendFailed(SendData sendData) {
	}
}
