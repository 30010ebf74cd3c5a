/*
 * Stand-in for the Baidu location SDK's GeofenceClient (geofence manager); the app only creates one.
 */
package com.baidu.location;

import android.content.Context;

public class GeofenceClient
{
	private Context mContext;

	public GeofenceClient(Context context)
	{
		mContext = context;
	}
}
