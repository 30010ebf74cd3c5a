/*
 * Holds fixed names and positions for the columns of several local database tables: user index
 * items, GPS fixes, channels, categories and logged-in users. Each nested class pairs string
 * constants that give a column's name with int constants that give its position. The number in a
 * string constant's name matches the int of the same column; for example, Category.CH6 is
 * "FatherId" and Category.FatherId is 6. The outer _id constant is position 0, the "_id" column
 * every table lists first.
 */
package com.eltera.weplay.util;

public class TableData {
		/**
		 * Because position 0 always holds "_id", each nested class starts its own int positions at
		 * 1.
		 */
		public static final int _id = 0; // id是获取DB数据所必须的字段，创建数据表时可以处理成主键
		// 商品属性索引表
		public class UserIndex {
			/**
			 * IN0 through IN13 list the column names in order, and the ints below give IN1 through
			 * IN13 the positions 1 to 13.
			 */
			public static final String IN0 = "_id";
			public static final String IN1 = "ID";
			public static final String IN2 = "UserId";
			public static final String IN3 = "ItemTitle";
			public static final String IN4 = "ItemType";
			public static final String IN5 = "ItemIndex";
			public static final String IN6 = "ItemIcon";
			public static final String IN7 = "ItemId";
			public static final String IN8 = "Type";
			public static final String IN9 = "State";
			public static final String IN10 = "Color";
			public static final String IN11 = "Fixed";
			public static final String IN12 = "Indexable";
			public static final String IN13 = "IsIndex";
			// id是获取DB数据所必须的字段，创建数据表时可以处理成主键
			public static final int ID = 1;
			public static final int UserId = 2;
			public static final int ItemTitle = 3;
			public static final int ItemType = 4;
			public static final int ItemIndex = 5;
			public static final int ItemIcon = 6;
			public static final int ItemId = 7;
			public static final int Type = 8;
			public static final int State = 9;
			public static final int Color = 10;
			public static final int Fixed = 11;
			public static final int Indexable = 12;
			public static final int IsIndex = 13;
		}
		// 位置表
		public class GPS {
			/**
			 * GPS has no ID column, so LOC1 "Latitude" comes straight after "_id" at position 1.
			 */
			public static final String LOC0 = "_id";
			public static final String LOC1 = "Latitude";
			public static final String LOC2 = "Longitude";
			public static final String LOC3 = "Hight";
			public static final String LOC4 = "Direct";
			public static final String LOC5 = "Speed";
			public static final String LOC6 = "GPSTime";

			/**
			 * The GPS ints run 1 to 6 in the same order as LOC1 to LOC6, so each name and its
			 * index stay in step.
			 */
			public static final int Latitude = 1;
			public static final int Longitude = 2;
			public static final int Hight = 3;
			public static final int Direct = 4;
			public static final int Speed = 5;
			public static final int GPSTime = 6;
		}
		// 一级商品类别表=频道表
		public class Channel {
			public static final String CH0 = "_id";
			public static final String CH1 = "ID";
			public static final String CH2 = "Name";
			public static final String CH3 = "Icon";// 保存json的图标位置
			public static final String CH4 = "StrName";
			public static final String CH5 = "ViewIndex";
			// id是获取DB数据所必须的字段，创建数据表时可以处理成主键
			public static final int ID = 1;
			public static final int Name = 2;
			public static final int Icon = 3;// json的图标位置占位
			public static final int StrName = 4;
			public static final int ViewIndex = 5;// json的显示顺序占位
		}
		// 二级商品类别表=类目表
		public class Category {
			/**
			 * Category repeats Channel's first six columns with the same names and positions, then
			 * adds FatherId and ChannelId at 6 and 7, so positions 0 to 5 mean the same in both
			 * tables.
			 */
			public static final String CH0 = "_id";
			public static final String CH1 = "ID";
			public static final String CH2 = "Name";
			public static final String CH3 = "Icon";// 保存json的图标位置
			public static final String CH4 = "StrName";
			public static final String CH5 = "ViewIndex";
			public static final String CH6 = "FatherId";
			public static final String CH7 = "ChannelId";
			// id是获取DB数据所必须的字段，创建数据表时可以处理成主键
			public static final int ID = 1;
			public static final int Name = 2;
			public static final int Icon = 3;// json的图标位置占位
			public static final int StrName = 4;
			public static final int ViewIndex = 5;// json的显示顺序占位
			public static final int FatherId = 6;
			public static final int ChannelId = 7;
		}
		
		// 登陆用户表
		public class User {
			/**
			 * User has no ID column, so UserId takes position 1, directly after "_id".
			 */
			public static final String LU0 = "_id";
			public static final String LU1 = "UserId";
			public static final String LU2 = "ShopId";
			public static final String LU3 = "UserName";
			public static final String LU4 = "Password";
			public static final String LU5 = "Remember";
			public static final String LU6 = "PhotoUrl";
			public static final String LU7 = "Email";
			public static final String LU8 = "LoginCount";
			public static final String LU9 = "LoginDate";
			// id是获取DB数据所必须的字段，创建数据表时可以处理成主键
			public static final int UserId = 1;
			public static final int ShopId = 2;
			public static final int UserName = 3;
			public static final int Password = 4;
			public static final int Remember = 5;
			public static final int PhotoUrl = 6;
			public static final int Email = 7;
			public static final int LoginCount = 8;
			/**
			 * LoginDate at 9 is the last position; adding a column means adding both an LU name
			 * constant and an int at the next free position.
			 */
			public static final int LoginDate = 9;
		}
}
