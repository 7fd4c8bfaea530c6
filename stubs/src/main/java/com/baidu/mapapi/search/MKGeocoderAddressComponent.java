// Stand-in for the Baidu map SDK's MKGeocoderAddressComponent: the parts of an address (the city).
package com.baidu.mapapi.search;

public class MKGeocoderAddressComponent {
	public String city;
}
