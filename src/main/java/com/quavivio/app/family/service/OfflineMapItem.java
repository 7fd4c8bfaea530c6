/*
 * Holds one city's entry for a list. The id, name and size are fixed when it is built, while the
 * download state, update flag and ratio can be changed later through the setters.
 */
package com.quavivio.app.family.service;

/**
 * One offline map city as the offline map screen lists it. downloadState is the map SDK's
 * state: 0 not downloaded, 1 downloading, 2 waiting, 3 paused, 4 downloaded.
 */
public class OfflineMapItem {
	private int cityId;
	private String cityName;
	/**
	 * Meant to hold one of the SDK codes 0 to 4 above, but setDownloadState stores any int without
	 * checking the range.
	 */
	private int downloadState;
	private boolean hasUpdate;
	private int size;
	private int ratio;

	public OfflineMapItem(int cityId, String cityName, int downloadState, boolean hasUpdate, int size, int ratio) {
		this.cityId = cityId;
		this.cityName = cityName;
		this.downloadState = downloadState;
		this.hasUpdate = hasUpdate;
		this.size = size;
		this.ratio = ratio;
	}

	public int getCityId() {
		return cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public boolean isHasUpdate() {
		return hasUpdate;
	}

	public void setHasUpdate(boolean hasUpdate) {
		this.hasUpdate = hasUpdate;
	}

	public int getSize() {
		return size;
	}

	public void setRatio(int ratio) {
		this.ratio = ratio;
	}
}
