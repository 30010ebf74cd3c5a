/*
 * Stand-in for the Baidu map SDK's Projection: map positions to view pixels, for the MapView's
 * centre and zoom (web mercator, 256-pixel world at zoom 0, centre in the middle of the view).
 */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Projection
{
	private MapView mMapView;

	Projection(MapView mapView)
	{
		mMapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out)
	{
		if (out == null)
		{
			out = new Point();
		}
		double world = 256 * Math.pow(2, mMapView.mZoom);
		out.x = (int) Math.round(mMapView.getWidth() / 2.0 + (x(in) - x(mMapView.mCenter)) * world);
		out.y = (int) Math.round(mMapView.getHeight() / 2.0 + (y(in) - y(mMapView.mCenter)) * world);
		return out;
	}

	private static double x(GeoPoint p)
	{
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	private static double y(GeoPoint p)
	{
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
