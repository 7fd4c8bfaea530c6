/*
 * Implements IFamilyAPI as a thin HTTP client. Most methods build a GET URL with a query string on
 * the tracker host, fetch the body through the shared HttpConnectionUtil, wrap the text in a
 * JSONObject and pass it to a matching response type. Any exception is caught and its stack trace
 * printed, so a failed call returns null, or false for modifyFriendRemark, and callers must check
 * for that. Two methods use their own HTTP path: uploadHead sends a multipart POST over
 * HttpURLConnection, and getUserAddress queries a geocoding endpoint with its own
 * DefaultHttpClient. close() releases the shared util once the caller is finished.
 */
package com.quavivio.app.family.service;

import android.net.http.AndroidHttpClient;
import android.telephony.NeighboringCellInfo;
import android.util.Log;

import com.quavivio.app.family.parse.FenceFlagListJSONResponse;
import com.quavivio.app.family.parse.FenceJSONResponse;
import com.quavivio.app.family.parse.FenceListJSONResponse;
import com.quavivio.app.family.parse.FenceMemberListJSONResponse;
import com.quavivio.app.family.parse.FollowJSONResponse;
import com.quavivio.app.family.parse.JSONResponse;
import com.quavivio.app.family.parse.LBSQueryJSONResponse;
import com.quavivio.app.family.parse.SosJSONResponse;
import com.quavivio.app.family.parse.TrackJSONResponse;
import com.quavivio.app.family.parse.UploadHeadJSONResponse;
import com.quavivio.app.family.parse.UserJSONResponse;
import com.quavivio.app.family.parse.UserListJSONResponse;
import com.quavivio.app.family.parse.VersionUpdatesJSONResponse;
import com.quavivio.app.family.parse.WebregistJSONResponse;
import com.quavivio.app.family.protocol3537.UploadGPSLBSRequest;
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.HttpConnectionUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyAPIClient implements IFamilyAPI {
	private static final String TAG = FamilyAPIClient.class.getSimpleName();
	/**
	 * Every GET-based method routes through this one instance, created in the constructor and
	 * released only by close(), so they all share whatever connection state it keeps.
	 */
	private HttpConnectionUtil util;

	public FamilyAPIClient() {
		util = new HttpConnectionUtil();
	}

	@Override
	public UserJSONResponse weblogin(String userID, String pwd) {
		// resp stays null if encoding, the request or JSON parsing throws; callers tell failure
		// apart from success by that null.
		UserJSONResponse resp = null;
		String requestUrl = null;

		try {
			// userID and pwd are UTF-8 URL-encoded so that characters such as '&' or a space
			// cannot split the query; for example "a b&c" becomes "a+b%26c".
			requestUrl = "http://api.tracker.example/v1/accounts/login" + "?userID=" + URLEncoder.encode(userID, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(pwd, "UTF-8") + "&version=v1";
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			// new JSONObject throws JSONException when the body is not a JSON object, for example
			// an empty string, and that lands in the catch below.
			resp = new UserJSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public JSONResponse addFamilyMember(String memberId) {
		JSONResponse resp = null;
		String requestUrl = null;

		try {
			// memberId is appended without encoding, so it is expected to hold only characters
			// that are safe in a query string.
			requestUrl = "http://api.tracker.example/v1/family/add_member" + "?memberId="
					+ memberId;
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new JSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public JSONResponse delFamilyMember(String memberId) {
		JSONResponse resp = null;
		String requestUrl = null;

		try {
			requestUrl = "http://api.tracker.example/v1/family/delMember" + "?memberId="
					+ memberId;
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new JSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public WebregistJSONResponse webregist() {
		WebregistJSONResponse resp = null;
		String requestUrl = null;
		try {
			// Takes no arguments: the only parameter is the fixed client type, and unlike most
			// calls here the reply is not logged.
			requestUrl = "http://api.tracker.example/v1/accounts/fast_create" + "?utype=Android";
			String json = util.get(requestUrl);
			resp = new WebregistJSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return resp;
	}

	@Override
	public FollowJSONResponse follow(String uid, String mapType, long timestamp) {
		FollowJSONResponse resp = null;
		String requestUrl = null;
		try {
			// timestamp is appended as its decimal long value, for example 1234 becomes
			// "&timestamp=1234".
			requestUrl = "http://api.tracker.example/v1/family/member_gps" + "?member_id=" + uid
					+ "&mapType=" + mapType + "&timestamp=" + timestamp;
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new FollowJSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public UserListJSONResponse searchUsers(String mapType, String keyword,
			int start, int len) {
		try {
			// The keyword is replaced by its encoded form in place; if UTF-8 were unsupported the
			// raw keyword would be sent. A null keyword throws NullPointerException out of this
			// method, because only UnsupportedEncodingException is caught here.
			keyword = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// start and len page through the results; for example start=20 and len=10 produce
		// "&start=20&reqnum=10".
		String requestUrl = "http://api.tracker.example/v1/family/search" + "?mapType="
				+ mapType + "&key=" + keyword + "&start=" + start + "&reqnum="
				+ len;
		UserListJSONResponse mUserListJSONResponse = null;
		try {
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);
			mUserListJSONResponse = new UserListJSONResponse(new JSONObject(
					json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mUserListJSONResponse;
	}

	@Override
	public boolean modifyFriendRemark(String userID, String friendID,
			String remark) {
		// Stays false on empty replies and on any exception, so false covers both a refusal and a
		// failed request.
		boolean result = false;
		String requestUrl = null;

		try {
			// Uses a method-style endpoint with a "method" parameter instead of the /v1 paths used
			// elsewhere; only the memo is encoded.
			requestUrl = "http://api.tracker.example/GetUserService?method=modifyUserFriendMemo" + "&userID="
					+ userID + "&friendID=" + friendID + "&friendMemo="
					+ URLEncoder.encode(remark, "UTF-8");
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			// The result is a plain substring test, so any non-empty body that contains "true"
			// anywhere counts as success; for example {"result":true} gives true and an empty body
			// gives false.
			if (!CommonUtil.isEmptyString(json)) {
				result = json.contains("true");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	@Override
	public VersionUpdatesJSONResponse checkVersionUpdates() {
		VersionUpdatesJSONResponse resp = null;
		String requestUrl = null;
		try {
			// The request takes no caller input; the type parameter is fixed.
			requestUrl = "http://api.tracker.example/v1/common/checkupdate"
					+ "?type=AD_FAMILY";
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);
			resp = new VersionUpdatesJSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return resp;
	}

	@Override
	public JSONResponse modifyPassword(String userID, String oldpwd,
			String newpwd, String confirmpwd) {
		JSONResponse resp = null;
		String requestUrl = null;

		try {
			// All three password fields are encoded, while userID is appended as is.
			requestUrl = "http://api.tracker.example/v1/accounts/modifypwd" + "?userID="
					+ userID + "&oldpwd=" + URLEncoder.encode(oldpwd, "UTF-8") + "&newpwd=" + URLEncoder.encode(newpwd, "UTF-8")
					+ "&confirmpwd=" + URLEncoder.encode(confirmpwd, "UTF-8");
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);
			resp = new JSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public JSONResponse modifyMyInfo(String userID, String userName,
			String account, String sex, String sign, String email) {
		JSONResponse response = null;
		String requestUrl = null;
		try {
			// Every free-text field is encoded except userID and sex, which are appended raw.
			requestUrl = "http://api.tracker.example/v1/accounts/update" + "?userID="
					+ userID + "&uname=" + URLEncoder.encode(userName, "UTF-8") + "&account=" + URLEncoder.encode(account, "UTF-8")
					+ "&sex=" + sex + "&sign="
					+ URLEncoder.encode(sign, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8");
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			response = new JSONResponse(new JSONObject(json));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	public UploadHeadJSONResponse uploadHead(String urlStr, String filePath,
			String fileName, String userId) {
		FileInputStream fIn = null;
		DataOutputStream dos = null;

		HttpURLConnection conn = null;
		// The same BOUNDARY string goes into the Content-Type header and the body delimiters, so
		// both must use this constant.
		final String BOUNDARY = "==================================";
		final String MULTIPART_FROM_DATA = "multipart/form-data";
		final String CONTENT_TYPE = "application/octet-stream";

		UploadHeadJSONResponse response = null;
		try {
			fIn = new FileInputStream(filePath);
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			// 30000 ms applies to both connecting and reading; a timeout throws and the method
			// returns null.
			int t = 30 * 1000;
			conn.setConnectTimeout(t);
			conn.setReadTimeout(t);
			String contentType = MULTIPART_FROM_DATA + "; boundary=" + BOUNDARY;
			conn.setRequestProperty("Content-Type", contentType);
			conn.setRequestProperty("Connection", "Keep-Alive");
			// The uploader is identified by this header rather than by a query parameter.
			conn.addRequestProperty("User-Id", userId);

			StringBuilder sb = new StringBuilder();
			sb.append("Content-Disposition: form-data; name=\"")
					.append("Filename").append("\"; filename=\"")
					.append(fileName).append("\"");
			String strContentDisposition = sb.toString();

			String strContentType = "Content-Type: " + CONTENT_TYPE;

			// single multipart part holding the raw file content
			dos = new DataOutputStream(conn.getOutputStream());
			// The body is "--BOUNDARY", the part headers, a blank line, the file bytes, a CRLF and
			// then "--BOUNDARY--", which closes the multipart body.
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes(strContentDisposition + "\r\n");
			dos.writeBytes(strContentType + "\r\n");
			dos.writeBytes("\r\n");
			// The buffer is sized to available() when the loop starts. Each pass reads up to the
			// current available() count and then refreshes it; once that count is 0, read(buffer,
			// 0, 0) returns 0 and the loop stops. For a 5000-byte file the first read returns
			// 5000, available() becomes 0 and the loop ends; for an empty file nothing is written
			// between the part headers and the closing boundary.
			int bytes = fIn.available();
			byte[] buffer = new byte[bytes];
			int length = 0;
			while ((length = fIn.read(buffer, 0, bytes)) > 0) {
				dos.write(buffer, 0, length);
				bytes = fIn.available();
			}
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "--");
			dos.flush();
			Log.d(TAG, "method: post ,url:" + url);
			InputStream is = null;
			is = conn.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is,
					"UTF-8"));
			String line;
			String json = "";
			// Lines are joined with no separator, which is enough for JSON but drops any newlines
			// inside the body.
			while ((line = rd.readLine()) != null) {
				json += line;
			}
			Log.d(TAG, "json:" + json);
			response = new UploadHeadJSONResponse(new JSONObject(json));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each resource is closed in its own guarded step, so a failure closing the file does
			// not skip closing the stream or disconnecting; this runs on success and on failure.
			if (fIn != null)
				try {
					fIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			if (dos != null)
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			if (conn != null)
				conn.disconnect();
		}
		return response;
	}

	@Override
	public UserListJSONResponse getUserFamily() {
		UserListJSONResponse resp = null;
		String requestUrl = null;

		try {
			requestUrl = "http://api.tracker.example/v1/family/list";
			String json = util.get(requestUrl);
			resp = new UserListJSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	/**
	 * Releases the shared HttpConnectionUtil; the GET-based methods rely on it, so call this only
	 * when the client is no longer needed.
	 */
	public void close() {
		util.close();
	}

	@Override
	public LBSQueryJSONResponse lbsQuery(UploadGPSLBSRequest.LBSData lbsData, String mapType) {
		LBSQueryJSONResponse resp = null;
		String requestUrl = null;

		try {
			// Builds the cell list as "mcc,mnc;lac,cid,rssi", then ";lac,cid,rssi" for each
			// neighbour. For example, mcc=1, mnc=2, a serving cell 3,4,5 and one neighbour 6,7,8
			// give "1,2;3,4,5;6,7,8".
			StringBuilder sb = new StringBuilder();
			sb.append(lbsData.mcc).append(",").append(lbsData.mnc).append(";");
			sb.append(lbsData.lac).append(",").append(lbsData.cid).append(",")
					.append(lbsData.rssi);
			// A null multiCell sends only the serving cell; an empty list gives the same string.
			if (lbsData.multiCell != null) {
				for (NeighboringCellInfo nc : lbsData.multiCell) {
					sb.append(";").append(nc.getLac()).append(",")
							.append(nc.getCid()).append(",")
							.append(nc.getRssi());
				}
			}
			// The lbs string is appended without encoding, so its ';' and ',' separators reach the
			// server as written.
			requestUrl = "http://api.tracker.example//v1/common/location" + "?mapType=" + mapType
					+ "&lbs=" + sb.toString();
			String json = util.get(requestUrl);
			resp = new LBSQueryJSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public UserJSONResponse getUserInfo(String mapType) {
		UserJSONResponse resp = null;
		String requestUrl = null;

		try {
			requestUrl = "http://api.tracker.example/v1/accounts/user_info" + "?mapType=" + mapType;
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new UserJSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public JSONResponse updateMemoAndPhone(String friendUID, String memo,
			String phone) {
		JSONResponse resp = null;
		String requestUrl = null;
		try {
			// friendUID is sent raw, while the memo and phone are encoded because they are free
			// text.
			requestUrl = "http://api.tracker.example/v1/family/modify_user" + "?member_id="
					+ friendUID + "&name=" + URLEncoder.encode(memo, "UTF-8") + "&phone_num=" + URLEncoder.encode(phone, "UTF-8");
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new JSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public TrackJSONResponse tracking(String mapType, long reqTime) {
		TrackJSONResponse resp = null;
		String requestUrl = null;

		try {
			// reqTime is sent as the timestamp parameter as its decimal long value.
			requestUrl = "http://api.tracker.example/v1/family/tracking" + "?timestamp=" + reqTime
					+ "&mapType=" + mapType;
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new TrackJSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public SosJSONResponse getAlarmList(String mapType, int pageflag,
			int reqnum, long reqTime) {
		SosJSONResponse resp = null;
		String requestUrl = null;

		try {
			// pageflag, reqnum and the pagetime value from reqTime control paging; all are numeric
			// and need no encoding.
			requestUrl = "http://api.tracker.example/v1/family/list_msg" + "?mapType=" + mapType
					+ "&pageflag=" + pageflag + "&reqnum=" + reqnum
					+ "&pagetime=" + reqTime;
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new SosJSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public JSONResponse sendAlarm(double lat, double lng, String mapType,
			int alarm_info, int source, String efence_id) {
		JSONResponse resp = null;
		String requestUrl = null;

		try {
			// String concatenation turns a null efence_id into the literal text "null" in the
			// query. The doubles are written in Double.toString form, for example 22.5 becomes
			// "22.5".
			requestUrl = "http://api.tracker.example/v1/family/send_alarm" + "?mapType=" + mapType
					+ "&lat=" + lat + "&lng=" + lng + "&alarm_info="
					+ alarm_info + "&source=" + source + "&efence_id="
					+ efence_id;
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new JSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public FenceListJSONResponse getFenceForFamily(String mapType) {
		FenceListJSONResponse resp = null;
		String requestUrl = null;

		try {
			requestUrl = "http://api.tracker.example/v1/family/get_efence" + "?mapType="
					+ mapType;
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new FenceListJSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public FenceFlagListJSONResponse getFenceForMe(String mapType) {
		FenceFlagListJSONResponse resp = null;
		String requestUrl = null;

		try {
			requestUrl = "http://api.tracker.example/v1/family/my_efence" + "?mapType=" + mapType;
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new FenceFlagListJSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public FenceJSONResponse createFence(String mapType, String name,
			double lat, double lng, int r) {
		FenceJSONResponse resp = null;
		String requestUrl = null;
		try {
			// Only name is encoded; lat and lng use Double.toString and the radius is the int r as
			// is.
			requestUrl = "http://api.tracker.example/v1/family/build_efence" + "?mapType="
					+ mapType + "&lat=" + lat + "&lng=" + lng + "&name=" + URLEncoder.encode(name, "UTF-8")
					+ "&radius=" + r;
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);
			resp = new FenceJSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public FenceJSONResponse modifyFence(String mapType, String name,
			double lat, double lng, int r, String efence_id) {
		FenceJSONResponse resp = null;
		String requestUrl = null;
		try {
			// Same query as createFence plus efence_id, which selects the fence to change.
			requestUrl = "http://api.tracker.example/v1/family/modify_efence" + "?mapType="
					+ mapType + "&lat=" + lat + "&lng=" + lng + "&name=" + URLEncoder.encode(name, "UTF-8")
					+ "&radius=" + r + "&efence_id=" + efence_id;
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);
			resp = new FenceJSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public JSONResponse applyFence(String efence_id, String efence_info) {
		JSONResponse resp = null;
		String requestUrl = null;

		try {
			// efence_info is appended without encoding, so it must already be query-safe.
			requestUrl = "http://api.tracker.example/v1/family/use_efence" + "?efence_id=" + efence_id
					+ "&efence_info=" + efence_info;
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new JSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public JSONResponse removeFence(String efence_id) {
		JSONResponse resp = null;
		String requestUrl = null;

		try {
			// efence_id alone selects the fence to delete; the reply is parsed as a plain
			// JSONResponse.
			requestUrl = "http://api.tracker.example/v1/family/del_efence" + "?efence_id=" + efence_id;
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new JSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public FenceMemberListJSONResponse getFenceMember(String efence_id) {
		FenceMemberListJSONResponse resp = null;
		String requestUrl = null;

		try {
			// Returns the fence's member list parsed from the reply; efence_id is sent raw.
			requestUrl = "http://api.tracker.example/v1/family/efence_member" + "?efence_id=" + efence_id;
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new FenceMemberListJSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public JSONResponse checkIn(double lat, double lng, String mapType) {
		JSONResponse resp = null;
		String requestUrl = null;

		try {
			// alarm_info 14 = check-in, source 11 = app
			requestUrl = "http://api.tracker.example/v1/family/send_alarm" + "?mapType=" + mapType
					+ "&lat=" + lat + "&lng=" + lng + "&alarm_info=14&source=11";
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new JSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public JSONResponse sos(double lat, double lng, String mapType) {
		JSONResponse resp = null;
		String requestUrl = null;

		try {
			// alarm_info 9 = SOS, source 11 = app
			requestUrl = "http://api.tracker.example/v1/family/send_alarm" + "?mapType=" + mapType
					+ "&lat=" + lat + "&lng=" + lng + "&alarm_info=9&source=11";
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new JSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public UserListJSONResponse shake(String mapType, double lat, double lng) {
		UserListJSONResponse resp = null;
		String requestUrl = null;

		try {
			// Coordinates are sent as Double.toString text, and the reply is parsed as a user
			// list.
			requestUrl = "http://api.tracker.example/v1/family/shake" + "?mapType=" + mapType + "&lat="
					+ lat + "&lng=" + lng;

			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new UserListJSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public JSONResponse agreeAdd(String msgId) {
		JSONResponse resp = null;
		String requestUrl = null;

		try {
			// msgId is sent raw; agreeAdd and refuseAdd differ only in their endpoint path.
			requestUrl = "http://api.tracker.example/v1/family/agree_add_member" + "?msgId=" + msgId;
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new JSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	@Override
	public JSONResponse refuseAdd(String msgId) {
		JSONResponse resp = null;
		String requestUrl = null;

		try {
			requestUrl = "http://api.tracker.example/v1/family/refuse_add_member" + "?msgId=" + msgId;
			String json = util.get(requestUrl);
			Log.d(TAG, "json:" + json);

			resp = new JSONResponse(new JSONObject(json));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	/**
	 * Reads the stream as UTF-8 lines joined with no separator and closes the stream on success.
	 * Any IOException propagates to the caller, and in that case the stream is not closed here.
	 */
	protected static String convertStreamToString(InputStream is)
			throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is,
				"UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		is.close();
		return sb.toString();
	}

	@Override
	public JSONResponse getUserAddress(double lat, double lng) {
		// Unlike the other methods, resp is created up front and is never null; if an exception
		// occurs, it is returned with only the fields set before the failure.
		JSONResponse resp = new JSONResponse();
		// A new client is created for every call and shut down in the finally block, so nothing is
		// shared with util.
		HttpClient httpClient = new DefaultHttpClient();
		try {
			String requestUrl = "http://maps.google.com/maps/api/geocode/json"
					+ "?language=zh-cn&sensor=true&latlng=" + lat + ","
					+ lng;
			Log.d(TAG, "调用谷歌地图解 json  requestUrl:  " + requestUrl);
			HttpGet request = new HttpGet(requestUrl);
			HttpResponse httpResponse = httpClient.execute(request);
			// getUngzippedContent returns a decompressing stream when the entity is gzip-encoded,
			// and the plain content otherwise.
			InputStream is = AndroidHttpClient
					.getUngzippedContent(httpResponse.getEntity());
			String json = convertStreamToString(is);
			JSONArray jarray = null;
			JSONObject jobj = null;
			Log.d(TAG, "调用谷歌地图解 json  content:   " + json);
			// Only the first entry of "results" is used. A missing or empty array, or a non-object
			// first entry, sets success to false. optString returns an empty string when
			// formatted_address is absent, so success can be true with empty data.
			jarray = new JSONObject(json).optJSONArray("results");
			if(jarray != null && jarray.length() > 0){
				jobj = jarray.optJSONObject(0);
				if(jobj != null){
					resp.data = jobj.optString("formatted_address");
					resp.success = true;
				}else{
					resp.success = false;
				}
			}else{
				resp.success = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Also releases the connection when the reply was not read to its end.
			httpClient.getConnectionManager().shutdown();
		}
		return resp;
	}

}
