/*
 * Stand-in for the Baidu location SDK's BDLocationListener: what LocationClient calls with each fix.
 */
package com.baidu.location;

public interface BDLocationListener
{
	public void onReceiveLocation(BDLocation location);

	public void onReceivePoi(BDLocation poiLocation);
}
