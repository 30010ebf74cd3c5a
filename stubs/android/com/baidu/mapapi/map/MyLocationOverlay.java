/*
 * Stand-in for the Baidu map SDK's MyLocationOverlay: a position marker layer of a MapView.
 */
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

public class MyLocationOverlay extends Overlay
{
	private MapView mMapView;
	private LocationData mData;
	private Drawable mMarker;
	private boolean mCompassEnabled = false;

	public MyLocationOverlay(MapView mapView)
	{
		mMapView = mapView;
	}

	public void setData(LocationData data)
	{
		mData = data;
	}

	public void setMarker(Drawable marker)
	{
		mMarker = marker;
	}

	/**
	 * This only sets a flag here; the SDK draws a compass.
	 */
	public void enableCompass()
	{
		mCompassEnabled = true;
	}

	/**
	 * 点击定位图标；not handled unless a subclass says so
	 */
	protected boolean dispatchTap()
	{
		return false;
	}
}
