/*
 * Stand-in for the Baidu map SDK's Graphic: a shape with its style, for a GraphicsOverlay.
 */
package com.baidu.mapapi.map;

public class Graphic
{
	private Geometry mGeometry;
	private Symbol mSymbol;

	public Graphic(Geometry geometry, Symbol symbol)
	{
		mGeometry = geometry;
		mSymbol = symbol;
	}
}
