// Stand-in for the Baidu map SDK's MapPoi (a base-map label that was tapped); the stand-in map has no labels.
package com.baidu.mapapi.map;

public class MapPoi {
}
