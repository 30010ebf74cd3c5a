/*
 * Stand-in for the Baidu map SDK's GraphicsOverlay: a layer of a MapView holding drawn shapes.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class GraphicsOverlay extends Overlay
{
	private MapView mMapView;
	private List<Graphic> mGraphics = new ArrayList<Graphic>();

	public GraphicsOverlay(MapView mapView)
	{
		mMapView = mapView;
	}

	public void setData(Graphic graphic)
	{
		mGraphics.add(graphic);
	}

	public void removeAll()
	{
		mGraphics.clear();
	}
}
