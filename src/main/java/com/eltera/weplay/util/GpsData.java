/*
 * Plain holder for one location fix. Coordinates are integers in millionths of a degree, alongside
 * altitude, heading, speed, a formatted time and address parts, all as public fields.
 */
package com.eltera.weplay.util;

public class GpsData 
{
	/**
	 * 字段描述：位置信息
	 */
	public int InfoType;

	/**
	 * 字段描述：纬度 缺省 0 类型 整数 [纬度123.45678 保存成 123456780 用户 显示时需除1000000]
	 */
	public int Latitude = 0;

	/**
	 * 字段描述：经度 缺省 0 类型 整数 [经度123.45678 保存成 123456780 用户 显示时需除1000000]
	 */
	public int Longitude  = 0;

	/**
	 * 海拔高度
	 */
	public double High = 0;

	/**
	 * 航向，与正北方向的夹角(0-360度)
	 */
	public double Direct = 0;

	/**
	 * 速度,单位：公里/小时
	 */
	public double Speed = 0;

	/**
	 * 日期和时间
	 */
	public String GpsTime;

	//地址信息
	public String City;
	public String District;
	public String Province;
	public String Street;
}
