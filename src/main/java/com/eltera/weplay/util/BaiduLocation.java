/*
 * Keeps the app's current location and a short history of it. The Baidu location client set up in
 * onCreate sends each fix to MyLocationListenner, which turns it into a GpsData in millionths of a
 * degree with a local timestamp and passes it to updateGPSLocation. That method stores the latest
 * coordinates and a province>city>district path in shared preferences. When the newest stored row
 * is old enough, it also appends a row to the SQLite table location and trims that table. The same
 * object acts as a process-wide instance, holds the map key state and tracks activities for exit.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class BaiduLocation extends Application
{
	String TAG = "==BaiduLocation==";
	
	/**
	 * Opened in onCreate; insertData, isTimeUpdate and deleteData all use it, so they need
	 * onCreate to have run first.
	 */
	SQLiteDatabase db;
	GpsData result;
	SharedPreferenceUtil spUtil;
	
    private List<Activity> activityList = new LinkedList<Activity>();
    
    /**
     * Set in onCreate to the instance the system creates; getInstance only builds one itself if it
     * is read before that.
     */
    private static BaiduLocation mInstance = null;
    
    /**
	 * 定位服务
	 */
	public LocationClient mLocationClient = null;
	
	/**
	 * 围栏标识管理
	 */
	public GeofenceClient mGeofenceClient;
	
	/**
	 * 定位监听器
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	
	@Override
	public void onCreate() 
	{
		/***
		 * 初始化定位sdk，建议在Application中创建
		 */
		mLocationClient = new LocationClient(this);
		// Registering here routes every fix through MyLocationListenner into updateGPSLocation.
		mLocationClient.registerLocationListener(myListener);
		mGeofenceClient = new GeofenceClient(this);
		
		super.onCreate();
		mInstance = this;
		spUtil = new SharedPreferenceUtil(this, Config.loginState);
		db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString() + "/judb", null);
	}
    
	public static BaiduLocation getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new BaiduLocation();
		}
		return mInstance;
	}
	
	/**
	 * BMapManager
	 * 表示mapapi的管理类
	 */
	public BMapManager mBMapManager = null;
	
	public boolean m_bKeyRight = true;
	public void initEngineManager(Context context)
	{
		// The manager is built once and reused, but init runs again on every call.
		if (mBMapManager == null) 
		{
			mBMapManager = new BMapManager(context);
		}
		
		if (!mBMapManager.init(new MyGeneralListener())) 
		{
			Common.createToastDialog(BaiduLocation.getInstance().getApplicationContext(),"定位初始化失败...", 1, false).show();
		}
	}
	
	public static class MyGeneralListener implements MKGeneralListener 
	{
        
        @Override
        public void onGetNetworkState(int iError) 
        {

        }

        @Override
        public void onGetPermissionState(int iError) 
        {

            // A nonzero code marks the key as rejected, and a later zero sets m_bKeyRight back to
            // true.
            if (iError != 0) 
            {
                //授权Key错误
            		BaiduLocation.getInstance().m_bKeyRight = false;
            } 
            else 
            {
            	BaiduLocation.getInstance().m_bKeyRight = true;
            }
        }
    }
	/**
	 * 更新位置信息
	 */
    public void updateGPSLocation(GpsData D)
    {
    	try
		{
    		//纬度不为 0
			if (!String.valueOf(D.Latitude).equals("0"))
			{
				// Stored in degrees, so 39915000 becomes "39.915", then joined to the longitude
				// with a comma.
				spUtil.setLatlng(String.valueOf(D.Latitude/1E6)+","+String.valueOf(D.Longitude/1E6));
    			
				//拼接省市区位置树
				String loctree = "";
				if(D.Province != null && !D.Province.equals(""))
				{
					loctree = "中国>"+D.Province.trim();
				}
				// If Province is empty, the path starts with the separator, as in
				// ">City>District".
				if(D.City != null && !D.City.equals(""))
				{
					loctree = loctree + ">" + D.City.trim();
				}
				if(D.District != null && !D.District.equals(""))
				{
					loctree = loctree + ">" + D.District.trim();
				}
				if(!loctree.equals(""))
				{
					spUtil.setLoctree(loctree);
				}
				
				//距上次记录时间足够久时，将经纬度坐标和gps时间插入数据库
				if(isTimeUpdate(spUtil.getLatlng(), spUtil.getLatlng()))
				{
					insertData(db, 
		    			   String.valueOf(D.Latitude/1E6),
		    			   String.valueOf(D.Longitude/1E6),
		    			   String.valueOf(D.High),
		    			   String.valueOf(D.Direct),
		    			   String.valueOf(D.Speed),
		    			   D.GpsTime);
					// Trimming after each insert keeps the table bounded.
					deleteData();
				}
			}
		}
		catch(Exception e) { }
    }
    
    /**
     * 插入数据到数据库，表不存在时先建表
     */
    private void insertData(SQLiteDatabase db, String latitude, String longitude, String hight, String direct, String speed, String gpstime)
    {     
    	try
    	{
    		// On a fresh database this insert fails because the table is missing, so the catch
    		// creates the table and retries. All values are bound as strings.
    		db.execSQL("insert into location values(null , ? , ? , ? , ? , ? , ?)", new String[]{latitude, longitude, hight, direct, speed, gpstime});
    	}
    	catch(Exception e)
    	{
    		// Column order must match the six bound values, and the leading null fills the
    		// autoincrement _id.
    		db.execSQL("create table location(_id integer primary key autoincrement,Latitude varchar(50),Longitude varchar(50),Hight varchar(50),Direct varchar(50),Speed varchar(50),GPSTime varchar(50))");
    		db.execSQL("insert into location values(null , ? , ? , ? , ? , ? , ?)", new String[]{latitude, longitude, hight, direct, speed, gpstime});
    	}
    }
    
    /**
     * 判断是否需要记录新的位置信息
     */
    public boolean isTimeUpdate(String _lat,String _lng)
    {
    	try
    	{
    		Cursor cursor;
    		String gpsdate = null;
    		// Only the row with the highest _id is read. If the table is empty or missing, gpsdate
    		// stays null or the query throws, and the outer catch returns true, so the first fix
    		// gets recorded.
    		cursor = db.rawQuery("select * from location order by _id desc limit 0,1", null);  
            while(cursor.moveToNext())
            {  
            	cursor.getString(1).trim();
            	cursor.getString(2).trim();
            	gpsdate = cursor.getString(6).trim();      	
            }
            cursor.close();
            
            //比较当前时间与最近一次记录的时间
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       

            // Formatting and parsing the current time again drops its milliseconds, so both dates
            // are compared at the one-second precision of GpsTime.
            String nowdate = sDateFormat.format(new java.util.Date());
            Date D1 = null;
            try 
            {
            	D1 = sDateFormat.parse(nowdate);
            } 
            catch (ParseException e) 
            {
            	e.printStackTrace();
            }
            
            Date D2 = null;
            try 
            {
            	D2 = sDateFormat.parse(gpsdate);
            } 
            catch (ParseException e) 
            {
            	e.printStackTrace();
            }
         
            // Integer division counts whole ten-minute blocks, so the threshold of 10 means 100
            // minutes. With the last row at 10:00:00, a time of 11:39:59 gives 9 and false, and
            // 11:40:00 gives 10 and true. The abs also accepts a stored time that far ahead of
            // now.
            long t=(D1.getTime()-D2.getTime())/(60*10*1000); //(60*10*1000 ms)
            return (Math.abs(t)>=10)?true:false;  
    	}
    	catch(Exception e)
    	{
    		
        	return true;
    	}
    }
    
    /**
     * 删除数据，只保留最近的记录
     */
    public void deleteData()
    {
    	// Keeps the 504 rows with the highest _id and deletes every older row.
    	db.execSQL("delete from location where _id not in (select _id from location order by _id desc limit 0,504)");
    }

	/**
	 * 添加Activity到容器中
	 */
    public void addActivity(Activity activity)
    {
        activityList.add(activity);
    }
    
    /**
     * 遍历所有Activity并finish
     */
    public void exit()
    {
        // Only activities passed to addActivity are finished, and the list is never cleared before
        // the process ends.
        for(Activity activity:activityList)
        {
            activity.finish();
        }
        System.exit(0);
    }
    
    /**
     * 
     * @return activityList 
     */
    public List<Activity> getActivityList()
    {
        // Returns the field itself, so callers can change the list that exit walks through.
        return activityList;
    }

	/**
     * 监听函数，有新位置的时候更新位置信息
     */
    public class MyLocationListenner implements BDLocationListener 
    {
        @Override
        public void onReceiveLocation(BDLocation location) 
        {
        	// result is replaced before the null check, so a null location leaves an empty GpsData
        	// and stores nothing.
        	result = new GpsData();
            if (location == null)
            {
                return;
            }
            else
            {
            	result.City = location.getCity();
            	result.District = location.getDistrict();
            	result.Province = location.getProvince();
            	
            	// Degrees are scaled to millionths and rounded to a whole number, so 39.9150004
            	// gives 39915000. updateGPSLocation divides by 1E6 to undo this.
            	result.Latitude = Integer.parseInt(new DecimalFormat("0").format(location.getLatitude()*1000000));
            	result.Longitude = Integer.parseInt(new DecimalFormat("0").format(location.getLongitude()*1000000));
            	
            	SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");      
            	// This is the same pattern that isTimeUpdate parses. High, Direct and Speed are
            	// not filled in here.
            	result.GpsTime = sDateFormat.format(new java.util.Date());//得到系统当前时间
            	updateGPSLocation(result);
            }
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) 
        {
        }
    }
}
