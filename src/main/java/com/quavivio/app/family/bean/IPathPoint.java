/*
 * Lets path code read a latitude and longitude from any kind of point.
 */
package com.quavivio.app.family.bean;

public interface IPathPoint {
	public double getLat();
	public double getLng();
}
