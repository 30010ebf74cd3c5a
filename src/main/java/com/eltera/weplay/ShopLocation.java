/*
 * Shows a map for setting a shop's position and sends the chosen latitude and longitude to the
 * server. onCreate builds the header and footer, then initMap centers the map on coordinates
 * passed in the intent or on the pair saved in preferences, and starts a location client that
 * calls MyLocationListenner about once a second. That listener keeps locData, loctree and the
 * saved pair current, but only changes _lat and _lng after the header button sets isAuto. The
 * footer button calls updateShop, which posts _lat, _lng and loctree and shows the reply as a
 * toast.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.MapViewBaidu;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;

import org.json.JSONArray;

/**
 * Implements the click listener itself, so the footer button and the header's right-hand text
 * share one onClick that dispatches by view id.
 */
public class ShopLocation extends Activity implements View.OnClickListener{
	
	String TAG = "==ShopLocation==";
	String updateShopUrl = "http://api.shop-service.example/android/2014-10-10/shopFunc.aspx";

	LayoutInflater inflater;
	RelativeLayout rl_body;
	public LinearLayout bt_goback;
	public TextView tv_title;
	View head;

	public LinearLayout layoutHead;

	/**
	 * Set at the end of onCreate to the most recently created instance; getInstance returns it, or
	 * null before any onCreate has run.
	 */
	private static ShopLocation mActivity = null;
	View foot;
	public LinearLayout layoutFoot;
	TextView bt_settle_accounts;
	
	SharedPreferenceUtil spUtil;
	SQLiteDatabase db;
	public LinearLayout bt_right;
	public TextView tv_right;//自动定位
	ProgressBar pb_progress;//加载条
	
	
	private MapViewBaidu mMapView = null;  
	public MapController mMapController = null;
	MKMapViewListener mMapListener = null;
	public LocationData locData = null;

	public MyLocationListenner myListener = new MyLocationListenner();
	public locationOverlay myLocationOverlay = null;
	/**
	 * Map center in microdegrees: decimal degrees times 1E6, truncated to int as GeoPoint expects;
	 * e.g. 39.915 becomes 39915000.
	 */
	public GeoPoint p ;
	LocationClient mLocClient;
	GraphicsOverlay graphicsOverlay;
	/**
	 * While false, fixes only update the saved pair and may animate the map; once set, each later
	 * fix with a non-zero latitude also moves the overlay and overwrites _lat and _lng.
	 */
	public boolean isAuto = false;//允许自动定位或还原

	//定位到的经纬度
	public double _lat = 0;
	/**
	 * _lat and _lng are the coordinates updateShop sends; initMap seeds them from the intent
	 * extras or the saved pair.
	 */
	public double _lng = 0;
	/**
	 * Region path of province, city, district and street, each followed by '>'; updateShop uses
	 * the preference value instead when that is non-empty.
	 */
	public String loctree;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map manager is created before setContentView, which inflates the map view, and is
		// reused when the application already holds one.
		BaiduLocation app = (BaiduLocation)this.getApplication();
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(getApplicationContext());
			app.mBMapManager.init(new BaiduLocation.MyGeneralListener());
		}
		
		setContentView(R.layout.activity_shop_location);
		BaiduLocation.getInstance().addActivity(this);
		inflater = LayoutInflater.from(this); 
		rl_body = (RelativeLayout) findViewById(R.id.rl_body);

		// The shared header layout replaces the head container's children, so the title, back
		// button, right-hand text and progress bar are looked up in head, not in the activity
		// layout.
		head = inflater.inflate(R.layout.head_common,null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("商铺位置");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);//返回按钮
		bt_goback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		tv_right = (TextView) head.findViewById(R.id.tv_right);//自动定位
		tv_right.setTextSize(16);
		tv_right.setText("自动定位");
		tv_right.setOnClickListener(this);

		tv_right.setTextColor(getResources().getColorStateList(R.drawable.text_blue_selector));

		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);//加载条
		
		foot = inflater.inflate(R.layout.foot_common,null);
		layoutFoot = (LinearLayout) findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		// The footer stays hidden until onMapLoadFinish shows it, so the update button can't be
		// pressed before the map has loaded.
		foot.setVisibility(View.GONE);
		bt_settle_accounts = (TextView) foot.findViewById(R.id.bt_settle_accounts);//修改为当前位置按钮
		bt_settle_accounts.setText("修改为当前位置");
		bt_settle_accounts.setOnClickListener(this);
		
		// The loginState preferences supply the saved coordinate pair, user id, shop id and saved
		// loctree.
		spUtil = new SharedPreferenceUtil(ShopLocation.this, "loginState");
		
		initMap();
		mActivity = ShopLocation.this;
	}
	public static ShopLocation getInstance(){
		if(mActivity != null)
			return mActivity;
		else
			return null;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_settle_accounts:
			updateShop();
			break;
		case R.id.tv_right://自动定位
			// Only the flag changes here; the map and coordinates follow at the next fix, and
			// hiding the button means the mode can't be switched back.
			isAuto = true;
			tv_right.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	//初始化坐标
	public void initMap(){
		mMapView = (MapViewBaidu)findViewById(R.id.bmapView);
        //获取地图控制器  
        mMapController = mMapView.getController();
        //启用点击  
        mMapController.enableClick(true);
        //设置缩放级别  
        mMapController.setZoom(14);
        
        //显示定位点
        locData = new LocationData();
        // The saved pair is a "lat,lng" string; without a comma or with a non-numeric part these
        // lines throw and onCreate fails.
        locData.latitude = Double.valueOf(spUtil.getLatlng().split(",")[0]);
        locData.longitude = Double.valueOf(spUtil.getLatlng().split(",")[1]);
        
        double cLat = Double.valueOf(spUtil.getLatlng().split(",")[0]);
        double cLon = Double.valueOf(spUtil.getLatlng().split(",")[1]);
        
        //传入了经纬度则以传入的位置为中心，否则用保存的位置
		Intent intent = getIntent();
		// Both extras must be present, otherwise the saved pair is used. Extras also override
		// locData, so _lat and _lng start from the passed point, and loctree is taken from the
		// intent, or null if that extra is absent.
		if (intent.hasExtra("lat") && intent.hasExtra("lng")) { 
			Bundle bundle = intent.getExtras(); 
			p = new GeoPoint((int) (bundle.getDouble("lat") * 1E6), 
					 (int) (bundle.getDouble("lng") * 1E6));
			
	        double sLat = bundle.getDouble("lat");
	        double sLon = bundle.getDouble("lng");
	        loctree = bundle.getString("loctree");
	        locData.latitude = sLat;
	        locData.longitude = sLon;
		}else{
			p = new GeoPoint((int) (cLat * 1E6), (int) (cLon * 1E6));
		}
		_lat = locData.latitude;
		_lng = locData.longitude;
		mMapController.setCenter(p);
		
		// Only a POI tap, which recenters on the POI, and map load, which reveals the footer, do
		// anything; the other callbacks are empty.
		mMapListener = new MKMapViewListener(){
			
			@Override
			public void onMapAnimationFinish() {
			}
			
			@Override
			public void onMapMoveFinish() {
			}
			
			@Override
			public void onClickMapPoi(MapPoi mapPoiInfo) {
				if(mapPoiInfo!=null) 
					mMapController.animateTo(mapPoiInfo.geoPt);  
			}

			@Override
			public void onGetCurrentMap(Bitmap b) {
				
			}

			@Override
			public void onMapLoadFinish() {
				foot.setVisibility(View.VISIBLE);
			}
			
		};
		mMapView.regMapViewListener(BaiduLocation.getInstance().mBMapManager, mMapListener);


        mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		// Requests GPS, bd09ll degree coordinates and a 1000 ms scan span, so onReceiveLocation
		// keeps firing until onDestroy stops the client.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);//打开gps
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		
        //定位图层初始化
        myLocationOverlay = new locationOverlay(mMapView);
        //设置定位数据
        myLocationOverlay.setData(locData);
        //添加定位图层
        mMapView.getOverlays().add(myLocationOverlay);
        myLocationOverlay.enableCompass();
        //修改定位数据后刷新图层生效
        mMapView.refresh();
        
	}
	
	
	// 修改服务器上商铺的位置
	public void updateShop(){
			
		// A non-empty saved loctree wins over both the intent value and one built from fixes.
		if(!spUtil.getLoctree().equals("")) loctree = spUtil.getLoctree();
		// The same timestamp string is the DES key for the user id and is also sent as keycode.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("shopid", spUtil.getShopId());
		// Sends the start point unless auto mode has since applied a fix.
		params.put("latlng", _lat + "," + _lng);
		params.put("loctree", loctree);
		params.put("item", "location");
		params.put("keycode",keycode);
		// The first object of the reply array must carry state and stateinfo; only "success" shows
		// the server's stateinfo, while another state, a missing key or an empty array shows the
		// generic data-error toast.
		AsyncHttpUtil.post(updateShopUrl, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONArray jArray) {
				String state = "";
				try {

					state = jArray.getJSONObject(0).getString("state");
					String stateinfo = jArray.getJSONObject(0).getString("stateinfo");
					if (state.equals("success")) {
						Common.createToastDialog(ShopLocation.this, stateinfo, 0, false).show();
					}else {
						Common.createToastDialog(ShopLocation.this, "数据错误，请稍后再试", 0, false).show();
					}
				} catch (Exception e) {
					Common.createToastDialog(ShopLocation.this, "数据错误，请稍后再试", 0, false).show();
				}
			}
			@Override
			public void onFailure(Throwable error) {
				Common.createToastDialog(ShopLocation.this, "网络异常，请稍后再试", 0, false).show();
			}

			@Override
			public void onFinish() {
				
				// onFinish runs after success or failure, so the progress bar is hidden and the
				// button enabled either way.
				pb_progress.setVisibility(View.GONE);
				bt_settle_accounts.setEnabled(true);
				pb_progress.setVisibility(View.GONE);
			}
		});
	
	}
	
	
	 /**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {
	    @Override
	    public void onReceiveLocation(BDLocation location) {
	    	
	        // A null fix is ignored and leaves every field unchanged.
	        if (location == null )
	            return;
	        String tree = "";
	        // Pattern "0" rounds to whole microdegrees, cutting the fix to six decimals; e.g.
	        // 39.9151234 gives 39915123, then 39.915123.
	        DecimalFormat df = new DecimalFormat("0");
	        int tmpLat = Integer.parseInt(df.format(location.getLatitude() * 1000000));
	        int tmpLng = Integer.parseInt(df.format(location.getLongitude() * 1000000));
	        
	        locData.latitude = tmpLat / 1000000.0;
	        locData.longitude = tmpLng / 1000000.0;
	        locData.accuracy = location.getRadius();
	        locData.direction = location.getDerect();
	        
			// Each non-empty part is appended with a trailing '>', and the country prefix is added
			// only when a province is present; a fix with no address parts leaves tree empty, so
			// the previous loctree is kept.
			if (location.getProvince() != null && !location.getProvince().trim().equals("")) {
				tree = "中国>" + tree;
				tree = tree + location.getProvince() + ">";
			}
			if (location.getCity() != null && !location.getCity().trim().equals("")) {
				tree = tree + location.getCity() + ">";
			}
			if (location.getDistrict() != null && !location.getDistrict().trim().equals("")) {
				tree = tree + location.getDistrict() + ">";
			}
			if (location.getStreet() != null && !location.getStreet().trim().equals("")) {
				tree = tree + location.getStreet() + ">";
			}
			//定位成功才能修改地址
			if(!tree.equals("")){
				loctree = tree ;
			}
	        
			// A latitude of exactly zero counts as no fix and changes nothing below.
			if (Double.valueOf(locData.latitude)!=0){
				if(isAuto){
					myLocationOverlay.setData(locData);
					mMapView.refresh();
					_lat = locData.latitude;
					_lng = locData.longitude;
				}
				// Compares against the previously saved pair; the map animates only when the
				// distance exceeds 0.02 in the unit Common.getDistance returns, so smaller changes
				// leave the view in place.
				double dis = Common.getDistance(Double.valueOf(spUtil.getLatlng().split(",")[0]),
						Double.valueOf(spUtil.getLatlng().split(",")[1]),  locData.latitude, locData.longitude);//计算两个经纬度之间的距离
				if(dis > 0.02){
	    			mMapController.animateTo(new GeoPoint((int)(locData.latitude * 1E6), (int)(locData.longitude * 1E6)));
				}
				// Saved whether or not auto mode is on, so the next comparison and the next
				// opening of this screen without extras start from this fix.
				spUtil.setLatlng(String.valueOf(locData.latitude) + "," + String.valueOf(locData.longitude));
            }
	         
	    }
	    
	    @Override
	    public void onReceivePoi(BDLocation poiLocation) {
	    }
	}
	/**
	 * 系统点图层
	 */
	public class locationOverlay extends MyLocationOverlay {
		
		 public locationOverlay(MapView mapView){
			 super(mapView);
		 }
			/**
			 * Returning true reports taps on the location marker as handled.
			 */
			@Override
			protected boolean dispatchTap(){
				return true;
			}
	}
	
	
	 @Override
	 protected void onSaveInstanceState(Bundle outState) {  
	  // The map view keeps its own state, so it is saved and restored alongside the activity's.
	  super.onSaveInstanceState(outState);  
	  if(mMapView!=null)  
	   mMapView.onSaveInstanceState(outState);  
	 }  
	  
	 @Override
	 protected void onRestoreInstanceState(Bundle savedInstanceState) {  
	  super.onRestoreInstanceState(savedInstanceState);  
	  if(mMapView!=null)  
	   mMapView.onRestoreInstanceState(savedInstanceState);  
	 }  
	  
	 @Override
	 protected void onPause() {
		 // The map view is paused before, and resumed before, the activity's own lifecycle call.
		 if(mMapView!=null)  
			   mMapView.onPause();  
		 super.onPause();
	 }
	  
	 @Override
	 protected void onResume() {  
		 if(mMapView!=null)  
			  mMapView.onResume();  
		 super.onResume();  
	 } 
	 
	 @Override
	protected void onDestroy() {
		 try {
				 // The location client is stopped before the map is destroyed, so no fix reaches
				 // the listener after the map view is gone.
				 if (mLocClient.isStarted()) {  //停掉定位监听
					 mLocClient.stop();
					}
				 if(mMapView != null)//结束百度地图资源 防止内存泄露
					 mMapView.destroy();
				super.onDestroy();
			} catch (Exception e) {
			}
	 }

	@Override
	public void onBackPressed() {
		// Back finishes the activity directly, the same as the header back button.
		finish();
	}
	

}
