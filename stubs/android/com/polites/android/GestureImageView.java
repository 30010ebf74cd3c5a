/*
 * Stand-in for com.polites.android.GestureImageView (a zoomable image view): a plain ImageView
 * that layouts can hold; the app only sets images on it.
 */
package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * No pinch-zoom or panning, unlike the library.
 */
public class GestureImageView extends ImageView
{
	public GestureImageView(Context context)
	{
		super(context);
	}

	public GestureImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
