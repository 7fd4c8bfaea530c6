/*
 * Keeps the socket requests that have not been sent yet in a private app file, so they survive a
 * restart. cacheCurrentTracks writes a snapshot of the queue together with the counter.
 * getCacheTracks and getMaxMessageId each reread the whole file through load, so the two values
 * come from two separate reads. clearCache deletes the file. Failed writes and reads are only
 * logged, and a missing or unreadable file reads as an empty list with counter 0.
 */
package com.quavivio.app.family.util;

import android.content.Context;
import android.util.Log;

import com.quavivio.app.family.service.SendData;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Unsent socket requests kept across a restart in a private file: the message counter (int),
 * then the SendData list (Java serialization).
 */
public class TrackCache {
	private static final String TAG = "TrackCache";
	private static final String FILE = "track_cache";
	private Context context;
	private List<SendData> tracks;
	private int maxMessageId;

	public TrackCache(Context context) {
		this.context = context;
	}

	public boolean hasCache() {
		return context.getFileStreamPath(FILE).exists();
	}

	public List<SendData> getCacheTracks() {
		load();
		return tracks;
	}

	public int getMaxMessageId() {
		load();
		return maxMessageId;
	}

	public void clearCache() {
		context.deleteFile(FILE);
	}

	public void cacheCurrentTracks(List<SendData> queue, int messageId) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE, Context.MODE_PRIVATE));
			try {
				out.writeInt(messageId);
				// Writes a new ArrayList holding the queue's elements, so the stored list is an
				// ArrayList whatever List type the caller passes in.
				out.writeObject(new ArrayList<SendData>(queue));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.d(TAG, "cache tracks failed: " + e);
		}
	}

	@SuppressWarnings("unchecked")
	private void load() {
		// Both fields are reset before reading, so a failed read returns an empty list and 0
		// instead of whatever an earlier load left behind.
		tracks = new ArrayList<SendData>();
		maxMessageId = 0;
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(FILE));
			try {
				// The reads follow the order cacheCurrentTracks writes in, the int first and then
				// the list; swapping them would break every read.
				maxMessageId = in.readInt();
				tracks = (List<SendData>) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.d(TAG, "no cached tracks: " + e);
		}
	}
}
