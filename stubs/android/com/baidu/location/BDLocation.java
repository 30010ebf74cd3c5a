/*
 * Stand-in for the Baidu location SDK's BDLocation: one position fix as LocationClient hands it on
 * (from an Android Location; there is no address lookup, so province, city, district and street are null).
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation
{
	private double mLatitude;
	private double mLongitude;
	private float mRadius;
	private float mDirection;

	BDLocation(Location location)
	{
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mRadius = location.getAccuracy();
		mDirection = location.getBearing();
	}

	public double getLatitude()
	{
		return mLatitude;
	}

	public double getLongitude()
	{
		return mLongitude;
	}

	/** 精度（米） */
	public float getRadius()
	{
		return mRadius;
	}

	/** 方向（度） */
	public float getDerect()
	{
		return mDirection;
	}

	/** 省市区街道：no address lookup here */
	public String getProvince()
	{
		return null;
	}

	public String getCity()
	{
		return null;
	}

	public String getDistrict()
	{
		return null;
	}

	public String getStreet()
	{
		return null;
	}
}
