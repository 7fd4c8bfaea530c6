/*
 * Plain record of one offline-map city, read and written only through getters and setters.
 * Equality and hash both rest on cityID alone, so sets and maps keep one entry per city.
 */
package com.quavivio.app.family.bean;

/**
 * A city queued for an offline map download. Status: 0 waiting, 1 downloaded, 2 downloading.
 * Equal when the city ID is equal, so copies read from the database match.
 */
public class OfflineMapCity {
	private int cityID;
	private String cityName;
	private int ratio;
	private int size;
	private int status;

	public int getCityID() {
		return cityID;
	}

	public void setCityID(int cityID) {
		this.cityID = cityID;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public int getRatio() {
		return ratio;
	}

	public void setRatio(int ratio) {
		this.ratio = ratio;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public boolean equals(Object o) {
		// Name, ratio, size and status are ignored: two records for city 131, one waiting and one
		// downloaded, compare equal.
		return o instanceof OfflineMapCity && ((OfflineMapCity) o).cityID == cityID;
	}

	@Override
	public int hashCode() {
		// Returning the ID keeps the hash consistent with equals, since equal IDs give equal
		// hashes.
		return cityID;
	}
}
