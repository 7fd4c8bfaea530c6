// Stand-in for the Baidu map SDK's MKOLSearchRecord: one offline-map city (size in bytes).
package com.baidu.mapapi.map;

public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	public int size;
}
