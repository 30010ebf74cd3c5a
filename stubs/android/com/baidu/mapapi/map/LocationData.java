/*
 * Stand-in for the Baidu map SDK's LocationData: the position a MyLocationOverlay shows.
 */
package com.baidu.mapapi.map;

public class LocationData
{
	public double latitude;
	public double longitude;
	/** 精度（米） */
	public float accuracy;
	/** 方向（度） */
	public float direction;
}
