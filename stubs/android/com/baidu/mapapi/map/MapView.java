/*
 * Stand-in for the Baidu map SDK's MapView (the map renderer). A plain View that keeps the map's
 * centre, zoom level and overlays; it draws no tiles.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View
{
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 12;
	MKMapViewListener mListener;
	Handler mHandler = new Handler(Looper.getMainLooper());
	private MapController mController = new MapController(this);
	private List<Overlay> mOverlays = new ArrayList<Overlay>();

	public MapView(Context context)
	{
		super(context);
	}

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MapController getController()
	{
		return mController;
	}

	public List<Overlay> getOverlays()
	{
		return mOverlays;
	}

	public Projection getProjection()
	{
		return new Projection(this);
	}

	/**
	 * 注册地图事件监听；there are no tiles to fetch, so the map reports itself loaded on the main looper
	 */
	public void regMapViewListener(BMapManager manager, MKMapViewListener listener)
	{
		mListener = listener;
		mHandler.post(new Runnable()
		{
			public void run()
			{
				if (mListener != null)
				{
					mListener.onMapLoadFinish();
				}
			}
		});
	}

	public void refresh()
	{
		invalidate();
	}

	/**
	 * Both lifecycle hooks are empty here, whereas the SDK's MapView pauses and resumes its map
	 * drawing with them.
	 */
	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public void destroy()
	{
		mListener = null;
		mOverlays.clear();
	}

	public void onSaveInstanceState(Bundle outState)
	{
		if (mCenter != null)
		{
			outState.putInt("map_center_lat", mCenter.getLatitudeE6());
			outState.putInt("map_center_lng", mCenter.getLongitudeE6());
		}
		outState.putInt("map_zoom", mZoom);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState.containsKey("map_center_lat"))
		{
			mCenter = new GeoPoint(savedInstanceState.getInt("map_center_lat"), savedInstanceState.getInt("map_center_lng"));
		}
		mZoom = savedInstanceState.getInt("map_zoom", mZoom);
		invalidate();
	}
}
