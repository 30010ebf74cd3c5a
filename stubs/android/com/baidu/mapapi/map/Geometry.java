/*
 * Stand-in for the Baidu map SDK's Geometry: the points of a shape.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Geometry
{
	private GeoPoint[] mPolyLine;

	public void setPolyLine(GeoPoint[] points)
	{
		mPolyLine = points;
	}
}
