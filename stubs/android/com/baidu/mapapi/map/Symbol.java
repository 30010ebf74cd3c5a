/*
 * Stand-in for the Baidu map SDK's Symbol: the style (colour, width) a shape is drawn in.
 */
package com.baidu.mapapi.map;

public class Symbol
{
	private Color mLineColor;
	private int mLineWidth;

	public class Color
	{
		public int red;
		public int green;
		public int blue;
		public int alpha;
	}

	public void setLineSymbol(Color color, int width)
	{
		mLineColor = color;
		mLineWidth = width;
	}
}
