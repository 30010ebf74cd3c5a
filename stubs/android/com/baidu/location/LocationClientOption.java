/*
 * Stand-in for the Baidu location SDK's LocationClientOption: the settings a LocationClient is given.
 * The setters only keep the values.
 */
package com.baidu.location;

public class LocationClientOption
{
	boolean openGps;
	String coorType;
	String serviceName;
	boolean poiExtraInfo;
	String addrType;
	int scanSpan;
	int priority;
	int poiNumber;
	boolean disableCache;

	public void setOpenGps(boolean open)
	{
		openGps = open;
	}

	public void setCoorType(String type)
	{
		coorType = type;
	}

	public void setServiceName(String name)
	{
		serviceName = name;
	}

	public void setPoiExtraInfo(boolean extraInfo)
	{
		poiExtraInfo = extraInfo;
	}

	public void setAddrType(String type)
	{
		addrType = type;
	}

	public void setScanSpan(int span)
	{
		scanSpan = span;
	}

	public void setPriority(int p)
	{
		priority = p;
	}

	public void setPoiNumber(int number)
	{
		poiNumber = number;
	}

	public void disableCache(boolean disable)
	{
		disableCache = disable;
	}
}
