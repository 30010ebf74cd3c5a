/*
 * Stand-in for the Baidu location SDK's LocationClient (the device's position).
 * While started, it takes Android's LocationManager last known location (GPS, else network) and hands it,
 * as a BDLocation, to the registered listeners on the main looper: at start(), then every scan span
 * (LocationClientOption.setScanSpan, 1000 ms or more; less is one fix only) until stop().
 * No known location: nothing is delivered that time.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient
{
	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption;
	private volatile boolean mStarted = false;

	public LocationClient(Context context)
	{
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener)
	{
		mListeners.add(listener);
	}

	/**
	 * Only scanSpan is read from the option, so fixes keep Android's WGS84 coordinates whatever
	 * coorType says, unlike the SDK, which returns them in the system asked for, such as bd09ll.
	 */
	public void setLocOption(LocationClientOption option)
	{
		mOption = option;
	}

	public boolean isStarted()
	{
		return mStarted;
	}

	/**
	 * 开始定位：may be called from any thread, the fix arrives on the main looper
	 */
	public void start()
	{
		mStarted = true;
		mHandler.removeCallbacks(mDeliver);
		mHandler.post(mDeliver);
	}

	public void stop()
	{
		mStarted = false;
		mHandler.removeCallbacks(mDeliver);
	}

	private Runnable mDeliver = new Runnable()
	{
		public void run()
		{
			if (!mStarted)
			{
				return;
			}
			if (mOption != null && mOption.scanSpan >= 1000)
			{
				mHandler.postDelayed(this, mOption.scanSpan);
			}
			LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (l == null)
			{
				l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (l == null)
			{
				return;
			}
			BDLocation location = new BDLocation(l);
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners))
			{
				listener.onReceiveLocation(location);
			}
		}
	};
}
