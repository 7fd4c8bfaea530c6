// Stand-in for the Baidu map SDK's MKOLUpdateElement: the download state of one offline-map city.
package com.baidu.mapapi.map;

public class MKOLUpdateElement {
	public int cityID;
	public String cityName;
	/** Per cent downloaded, 0..100. */
	public int ratio;
	/** 1 downloading, 2 waiting, 3 suspended, 4 finished. */
	public int status;
	/** A newer version of this downloaded city exists. */
	public boolean update;
	public int serversize;
}
