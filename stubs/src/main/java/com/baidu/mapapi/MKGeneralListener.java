// Stand-in for the Baidu map SDK's MKGeneralListener (engine events); the stand-in engine reports none.
package com.baidu.mapapi;

/**
 * Empty here, while the Baidu SDK's declares onGetNetworkState and onGetPermissionState.
 */
public interface MKGeneralListener {
}
