// Stand-in for the Umeng feedback SDK's Conversation: the replies, kept in order in SharedPreferences on the device;
// sync marks the user's replies sent and receives the developer's answers given with answer() (there is no feedback
// server).
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Conversation {
	private static final String TAG = "Conversation";
	private final SharedPreferences prefs;
	private final List<Reply> replies = new ArrayList<Reply>();
	private static final List<String> answers = new ArrayList<String>();

	public interface SyncListener {
		void onReceiveDevReply(List<DevReply> replyList);

		void onSendUserReply(List<Reply> replyList);
	}

	public Conversation(Context context) {
		prefs = context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
		try {
			JSONArray a = new JSONArray(prefs.getString("replies", "[]"));
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				Date time = new Date(o.getLong("time"));
				Reply r = o.optBoolean("dev") ? new DevReply(o.getString("content"), time) : new Reply(o.getString("content"), time);
				r.sent = o.getBoolean("sent");
				replies.add(r);
			}
		} catch (JSONException e) {
			Log.d(TAG, "stored conversation unreadable: " + e);
		}
	}

	public List<Reply> getReplyList() {
		return replies;
	}

	public void addUserReply(String content) {
		replies.add(new Reply(content, new Date()));
		save();
	}

	/** The developer's side: an answer that the next sync receives. */
	public static void answer(String content) {
		answers.add(content);
	}

	/** Calls the listener back on the main thread with the replies sent now and the developer's answers received. */
	public void sync(final SyncListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<Reply> sent = new ArrayList<Reply>();
				for (Reply r : replies) {
					if (!r.sent) {
						r.sent = true;
						sent.add(r);
					}
				}
				List<DevReply> received = new ArrayList<DevReply>();
				for (String a : answers) {
					DevReply d = new DevReply(a, new Date());
					d.sent = true;
					received.add(d);
				}
				answers.clear();
				replies.addAll(received);
				save();
				listener.onSendUserReply(sent);
				listener.onReceiveDevReply(received);
			}
		});
	}

	private void save() {
		JSONArray a = new JSONArray();
		try {
			for (Reply r : replies)
				a.put(new JSONObject().put("content", r.getContent()).put("time", r.getDatetime().getTime()).put("sent", r.sent).put("dev", r instanceof DevReply));
		} catch (JSONException e) {
			Log.d(TAG, "reply not stored: " + e);
		}
		prefs.edit().putString("replies", a.toString()).commit();
	}
}
