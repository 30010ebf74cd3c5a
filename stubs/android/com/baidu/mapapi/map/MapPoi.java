/*
 * Stand-in for the Baidu map SDK's MapPoi: a point of interest on the base map.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapPoi
{
	public GeoPoint geoPt;
}
