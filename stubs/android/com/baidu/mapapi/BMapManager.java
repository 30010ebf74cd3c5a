/*
 * Stand-in for the Baidu map SDK's BMapManager (map engine manager). There is no engine or key to
 * check: init keeps the listener and succeeds.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager
{
	private Context mContext;
	private MKGeneralListener mListener;

	public BMapManager(Context context)
	{
		mContext = context;
	}

	public boolean init(MKGeneralListener listener)
	{
		mListener = listener;
		return true;
	}
}
