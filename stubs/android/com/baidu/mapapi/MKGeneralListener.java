/*
 * Stand-in for the Baidu map SDK's MKGeneralListener (network and key state of the map engine).
 */
package com.baidu.mapapi;

public interface MKGeneralListener
{
	public void onGetNetworkState(int iError);

	public void onGetPermissionState(int iError);
}
