// Stand-in for the Baidu map SDK's MKOfflineMap: a small city list whose offline maps "download" one city at a time in
// steps of STEP per cent every STEP_MS on the main looper, each step reported to the listener of the instance that last
// started that city as onGetOfflineMapState(0, cityID). Cities started meanwhile wait (status 2) and follow in order.
// The download state is kept per process, so a new instance sees what earlier ones downloaded.
// Test hook: markUpdate(cityID) gives a downloaded city a newer version (its element's update flag); the app updates
// it with remove + start.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MKOfflineMap {
	private static final int DOWNLOADING = 1, WAITING = 2, SUSPENDED = 3, FINISHED = 4;
	private static final int TYPE_DOWNLOAD_UPDATE = 0;
	private static final int STEP = 10, STEP_MS = 300;
	/** The national base map first; the next four are the hot cities. Sizes in bytes. */
	private static final int[] IDS = { 1, 131, 289, 257, 340, 332, 179, 75, 218, 315, 233, 132 };
	private static final String[] NAMES = { "全国基础包", "北京市", "上海市", "广州市", "深圳市", "天津市", "杭州市", "成都市",
			"武汉市", "南京市", "西安市", "重庆市" };
	private static final int[] SIZES = { 15935488, 52586496, 61341696, 38273024, 33292288, 26484736, 30638080,
			35123200, 28123136, 27189248, 24117248, 31457280 };
	/** In start order, which is the order waiting cities follow. */
	private static final LinkedHashMap<Integer, MKOLUpdateElement> sElements = new LinkedHashMap<Integer, MKOLUpdateElement>();
	private static final HashMap<Integer, MKOfflineMap> sOwners = new HashMap<Integer, MKOfflineMap>();
	private static Handler sHandler;
	private static final Runnable TICK = new Runnable() {
		@Override
		public void run() {
			MKOLUpdateElement e = downloading();
			if (e == null)
				return;
			e.ratio = Math.min(100, e.ratio + STEP);
			if (e.ratio == 100) {
				e.status = FINISHED;
				promote();
			}
			MKOfflineMap owner = sOwners.get(e.cityID);
			if (owner != null && owner.mListener != null)
				owner.mListener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, e.cityID);
			schedule();
		}
	};
	private MKOfflineMapListener mListener;

	public boolean init(MapController controller, MKOfflineMapListener listener) {
		mListener = listener;
		return true;
	}

	/** This instance reports nothing more; downloads go on. */
	public void destroy() {
		mListener = null;
	}

	/** Test hook: a downloaded (finished) city gets a newer version. */
	public static void markUpdate(int cityID) {
		MKOLUpdateElement e = sElements.get(cityID);
		if (e != null && e.status == FINISHED)
			e.update = true;
	}

	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		return records(0, IDS.length);
	}

	public ArrayList<MKOLSearchRecord> getHotCityList() {
		return records(1, 5);
	}

	/** Cities whose name contains name, or null when none does. */
	public ArrayList<MKOLSearchRecord> searchCity(String name) {
		ArrayList<MKOLSearchRecord> found = new ArrayList<MKOLSearchRecord>();
		for (int i = 0; i < IDS.length; i++)
			if (NAMES[i].contains(name))
				found.addAll(records(i, i + 1));
		return found.isEmpty() ? null : found;
	}

	/** Starts or resumes a city: it downloads at once when no other city does, else it waits. */
	public boolean start(int cityID) {
		int i = 0;
		while (i < IDS.length && IDS[i] != cityID)
			i++;
		MKOLUpdateElement e = sElements.get(cityID);
		if (i == IDS.length || e != null && e.status == FINISHED)
			return false;
		if (e == null) {
			e = new MKOLUpdateElement();
			e.cityID = cityID;
			e.cityName = NAMES[i];
			e.serversize = SIZES[i];
			sElements.put(cityID, e);
		}
		sOwners.put(cityID, this);
		if (e.status != DOWNLOADING)
			e.status = downloading() == null ? DOWNLOADING : WAITING;
		schedule();
		return true;
	}

	public boolean pause(int cityID) {
		MKOLUpdateElement e = sElements.get(cityID);
		if (e == null || e.status != DOWNLOADING && e.status != WAITING)
			return false;
		boolean wasDownloading = e.status == DOWNLOADING;
		e.status = SUSPENDED;
		if (wasDownloading)
			promote();
		schedule();
		return true;
	}

	/** Drops a city's map, downloaded or not. */
	public boolean remove(int cityID) {
		MKOLUpdateElement e = sElements.remove(cityID);
		if (e == null)
			return false;
		sOwners.remove(cityID);
		if (e.status == DOWNLOADING)
			promote();
		schedule();
		return true;
	}

	/** Counts maps newly found in storage: the stand-in keeps its maps in memory, so there are none. */
	public int scan() {
		return 0;
	}

	public MKOLUpdateElement getUpdateInfo(int cityID) {
		MKOLUpdateElement e = sElements.get(cityID);
		return e == null ? null : copy(e);
	}

	/** Every city started and not removed, or null when there is none. */
	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		if (sElements.isEmpty())
			return null;
		ArrayList<MKOLUpdateElement> all = new ArrayList<MKOLUpdateElement>();
		for (MKOLUpdateElement e : sElements.values())
			all.add(copy(e));
		return all;
	}

	private static ArrayList<MKOLSearchRecord> records(int from, int to) {
		ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
		for (int i = from; i < to; i++) {
			MKOLSearchRecord r = new MKOLSearchRecord();
			r.cityID = IDS[i];
			r.cityName = NAMES[i];
			r.size = SIZES[i];
			list.add(r);
		}
		return list;
	}

	private static MKOLUpdateElement copy(MKOLUpdateElement e) {
		MKOLUpdateElement c = new MKOLUpdateElement();
		c.cityID = e.cityID;
		c.cityName = e.cityName;
		c.ratio = e.ratio;
		c.status = e.status;
		c.update = e.update;
		c.serversize = e.serversize;
		return c;
	}

	private static MKOLUpdateElement downloading() {
		for (MKOLUpdateElement e : sElements.values())
			if (e.status == DOWNLOADING)
				return e;
		return null;
	}

	/** The first waiting city begins downloading. */
	private static void promote() {
		for (MKOLUpdateElement e : sElements.values())
			if (e.status == WAITING) {
				e.status = DOWNLOADING;
				return;
			}
	}

	private static void schedule() {
		if (sHandler == null || sHandler.getLooper() != Looper.getMainLooper())
			sHandler = new Handler(Looper.getMainLooper());
		if (downloading() != null && !sHandler.hasCallbacks(TICK))
			sHandler.postDelayed(TICK, STEP_MS);
	}
}
