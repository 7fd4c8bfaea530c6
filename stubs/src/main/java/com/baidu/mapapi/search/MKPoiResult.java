// Stand-in for the Baidu map SDK's MKPoiResult: the places a POI search found, nearest first, in one page.
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKPoiResult {
	private final ArrayList<MKPoiInfo> mPois;

	MKPoiResult(ArrayList<MKPoiInfo> pois) {
		mPois = pois;
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return mPois;
	}

	public int getCurrentNumPois() {
		return mPois.size();
	}

	public MKPoiInfo getPoi(int i) {
		return mPois.get(i);
	}

	/** One result per keyword searched; a search by one keyword gives this result alone. */
	public ArrayList<MKPoiResult> getMultiPoiResult() {
		ArrayList<MKPoiResult> results = new ArrayList<MKPoiResult>();
		results.add(this);
		return results;
	}
}
