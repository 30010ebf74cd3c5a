/*
 * Stand-in for the Baidu map SDK's MapController: moves and zooms its MapView.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController
{
	private MapView mMapView;
	private boolean mClickEnabled = false;

	MapController(MapView mapView)
	{
		mMapView = mapView;
	}

	public void enableClick(boolean enable)
	{
		mClickEnabled = enable;
	}

	public void setZoom(int zoom)
	{
		mMapView.mZoom = zoom;
		mMapView.invalidate();
	}

	public void setCenter(GeoPoint point)
	{
		mMapView.mCenter = point;
		mMapView.invalidate();
	}

	/**
	 * 移动到该点；the move is immediate, the listener hears it finished on the main looper
	 */
	public void animateTo(GeoPoint point)
	{
		setCenter(point);
		mMapView.mHandler.post(new Runnable()
		{
			public void run()
			{
				if (mMapView.mListener != null)
				{
					mMapView.mListener.onMapAnimationFinish();
				}
			}
		});
	}
}
