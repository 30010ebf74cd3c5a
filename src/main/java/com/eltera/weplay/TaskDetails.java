/*
 * Shows one task's shop and customer on a Baidu map, with their address, name and phone in a
 * collapsible panel. onCreate looks up the views and opens the "loginState" preferences, then
 * initMap reads everything else from the launching intent's extras. initMap draws a red line from
 * customer to shop and adds three markers: the shop, the customer, and the device's own position,
 * which starts at the cached coordinates. A LocationClient then feeds fixes to
 * MyLocationListenner, which moves the own marker and rewrites the cached position and region
 * path. The customer's name and phone are shown, and dialing is allowed, only when the extra
 * "type" is "mytask".
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.SharedPreferenceUtil;

import java.text.DecimalFormat;

public class TaskDetails extends Activity implements View.OnClickListener{

	String TAG = "==task map==";
	private MapView mMapView = null;
	private MapController mMapController = null;
	MKMapViewListener mMapListener = null;
	LocationData locData = null;
	LocationClient mLocClient;
	/**
	 * Created with the activity, but it only receives fixes once initMap registers it with
	 * mLocClient.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	locationOverlay myLocationOverlay = null;
	locationOverlay userLocationOverlay = null;
	locationOverlay shopLocationOverlay = null;
	/**
	 * locData is the device's own position; locData_User and locData_Shop hold the customer and
	 * shop points, all in degrees.
	 */
	LocationData locData_User;
	LocationData locData_Shop;
	
    SQLiteDatabase db;
	SharedPreferenceUtil spUtil;
	
	LayoutInflater inflater;
	View head,foot;
	LinearLayout layoutHead,layoutFoot;
	TextView tv_title,tv_right;
	LinearLayout bt_goback,bt_right,bt_push_button;
	ImageView bt_push_button_icon;
	TextView tv_address,tv_name,tv_tel,tv_shopaddress,tv_shopname,tv_shoptel;
	RelativeLayout bt_call_shop,bt_call_user;
	LinearLayout ll_details;
	/**
	 * Set to true only in initMap, when the extra "type" equals "mytask"; the customer call button
	 * checks it.
	 */
	boolean isMyTask = false;

	GraphicsOverlay  graphicsOverlay;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 地图初始化
		BaiduLocation app = (BaiduLocation) this.getApplication();
		// The map manager is kept on the application object, so it is created and initialized once
		// and later activities reuse it; this runs before setContentView inflates the layout's
		// MapView.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(getApplicationContext());
			app.mBMapManager.init(new BaiduLocation.MyGeneralListener());
		}
				
		setContentView(R.layout.activity_task_details);
		BaiduLocation.getInstance().addActivity(this);
		
		inflater = LayoutInflater.from(this);
		
		//以下是地图点列表
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_tel = (TextView) findViewById(R.id.tv_tel);
		tv_shopaddress = (TextView) findViewById(R.id.tv_shopaddress);
		tv_shopname = (TextView) findViewById(R.id.tv_shopname);
		tv_shoptel = (TextView) findViewById(R.id.tv_shoptel);
		bt_call_shop = (RelativeLayout) findViewById(R.id.bt_call_shop);
		bt_call_shop.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent phoneIntent = new Intent();
				phoneIntent.setAction(Intent.ACTION_DIAL);
				// Strips the label prefix set in initMap and any hyphens, so a shown text of
				// "电话:0755-1234" dials "tel:07551234".
				String tel = "tel:"+
						tv_shoptel.getText().toString().replace("电话:", "").replace("-", "");
		        phoneIntent.setData(Uri.parse(tel));
		        startActivity(phoneIntent);
			}
		});
		bt_call_user = (RelativeLayout) findViewById(R.id.bt_call_user);
		bt_call_user.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Until the task belongs to this user, the phone text is only a placeholder, so a
				// toast is shown instead of dialing.
				if(isMyTask){
					Intent phoneIntent = new Intent();
					phoneIntent.setAction(Intent.ACTION_DIAL);
					String tel = "tel:"+
							tv_tel.getText().toString().replace("电话:", "").replace("-", "");
			        phoneIntent.setData(Uri.parse(tel));
			        startActivity(phoneIntent);
				}else{
					Common.createToastDialog(TaskDetails.this,"接单后才能给本客户拨打电话", 2000,false).show();
				}
			}
		});
		bt_push_button = (LinearLayout) findViewById(R.id.bt_push_button);
		bt_push_button.setOnClickListener(this);
		bt_push_button_icon = (ImageView) findViewById(R.id.bt_push_button_icon);
		ll_details = (LinearLayout) findViewById(R.id.ll_details);
		
		//以下加载头部
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		// Clears the placeholder container so that only the one inflated header stays in it.
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("商家&客户");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right = (TextView) head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		
		// Supplies the cached "lat,lng" string read in initMap and the listener; it must exist
		// before initMap runs.
		spUtil = new SharedPreferenceUtil(this,"loginState");
		//打开数据库
	    db = SQLiteDatabase.openOrCreateDatabase(TaskDetails.this.getFilesDir().toString()+"/judb", null);
	    
		// Runs last because it fills the text views and reads spUtil, both set up above.
		initMap();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
	        case R.id.bt_goback:
	        	finish();
	        	break;
	        case R.id.bt_push_button:
	        	// Each tap on the push button flips the details panel between shown and gone and
	        	// swaps the arrow icon to match.
	        	if(ll_details.getVisibility()==View.VISIBLE){
	        		ll_details.setVisibility(View.GONE);
	        		bt_push_button_icon.setImageResource(R.drawable.icon_white_push_down);
	        	}else{
	        		ll_details.setVisibility(View.VISIBLE);
	        		bt_push_button_icon.setImageResource(R.drawable.icon_white_push_up);
	        	}
	        	break;
		}
	}

	// 初始化地图
	public void initMap() {

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		mMapController.setZoom(14);
		locData = new LocationData();
		locData_User = new LocationData();
		locData_Shop = new LocationData();
		GeoPoint gp_shop = null;
		
		Intent intent = getIntent();
		// A missing bundle, a missing extra such as "type", or a coordinate string without a comma
		// or with a non-number all throw here, and the catch closes the screen.
		try{
			Bundle bundle = intent.getExtras();
			tv_shopaddress.setText("地址:"+bundle.getString("shopaddress"));
			tv_shopname.setText("名称:"+bundle.getString("shopname"));
			tv_shoptel.setText("电话:"+bundle.getString("shoptel"));
			if(bundle.getString("type").equals("mytask")){
				tv_address.setText("地址:"+bundle.getString("address"));
				tv_name.setText("姓名:"+bundle.getString("name"));
				tv_tel.setText("电话:"+bundle.getString("phone"));
				isMyTask = true;
			}else{
				tv_address.setText("地址:"+bundle.getString("address"));
				tv_name.setText("姓名:（接单后显示）");
				tv_tel.setText("电话:（接单后显示）");
			}
			// The "lat,lng" extras are parsed and scaled to integer microdegrees;
			// "22.543096,114.057865" becomes (22543096, 114057865), and the int cast truncates any
			// digits beyond six.
			GeoPoint gp_user = new GeoPoint((int) (Double.valueOf(bundle.getString("userlatlng").split(",")[0]) * 1e6),
	                (int) (Double.valueOf(bundle.getString("userlatlng").split(",")[1]) * 1e6));
			gp_shop = new GeoPoint((int) (Double.valueOf(bundle.getString("shoplatlng").split(",")[0]) * 1e6),
	                (int) (Double.valueOf(bundle.getString("shoplatlng").split(",")[1]) * 1e6));
			GeoPoint gp_my = new GeoPoint((int) (Double.valueOf(spUtil.getLatlng().split(",")[0]) * 1e6),
	                (int) (Double.valueOf(spUtil.getLatlng().split(",")[1]) * 1e6));
			// Dividing back by 1e6 gives degrees rounded down to six decimals, which is the
			// precision the overlays use.
			locData_Shop.latitude = (double) gp_shop.getLatitudeE6()/(double)1e6;
			locData_Shop.longitude = (double) gp_shop.getLongitudeE6()/(double)1e6;
			locData_User.latitude = (double) gp_user.getLatitudeE6()/(double)1e6;
			locData_User.longitude = (double) gp_user.getLongitudeE6()/(double)1e6;
			locData.latitude = (double) gp_my.getLatitudeE6()/(double)1e6;
			locData.longitude = (double) gp_my.getLongitudeE6()/(double)1e6;
			
			 // The line overlay is added to the map before the three markers.
			 graphicsOverlay = new GraphicsOverlay(mMapView);
		        mMapView.getOverlays().add(graphicsOverlay);
		        graphicsOverlay.setData(drawLine(locData_User.latitude,
		        		locData_User.longitude,
		        		locData_Shop.latitude,
		        		locData_Shop.longitude));
		        
			shopLocationOverlay = new locationOverlay(mMapView);
			shopLocationOverlay.setData(locData_Shop);
			shopLocationOverlay.setMarker(getResources().getDrawable(R.drawable.icon_loc_red));
			mMapView.getOverlays().add(shopLocationOverlay);
			shopLocationOverlay.enableCompass();
			
			userLocationOverlay = new locationOverlay(mMapView);
			userLocationOverlay.setData(locData_User);
			userLocationOverlay.setMarker(getResources().getDrawable(R.drawable.icon_loc_green));
			mMapView.getOverlays().add(userLocationOverlay);
			userLocationOverlay.enableCompass();
			
			// No marker drawable is set here, so the own position keeps the overlay's default
			// icon.
			myLocationOverlay = new locationOverlay(mMapView);
			myLocationOverlay.setData(locData);
			mMapView.getOverlays().add(myLocationOverlay);
			myLocationOverlay.enableCompass();
		}catch (Exception e) {
			Common.createToastDialog(this,"数据错误，请稍后再试", 2000,false).show();
			// Returning skips the listener and location client setup, so mLocClient stays null;
			// onDestroy checks for this.
			finish();
			return;
		}
        // gp_shop is non-null here because every failure above returns early.
        mMapController.setCenter(gp_shop);
		
		mMapListener = new MKMapViewListener() {

			@Override
			public void onMapMoveFinish() {
				/**
				 * 在此处理地图移动完成回调 缩放，平移等操作完成后，此回调被触发
				 */
			}

			@Override
			public void onClickMapPoi(MapPoi mapPoiInfo) {
				/**
				 * 在此处理底图poi点击事件 移动至该点 设置过：
				 * mMapController.enableClick(true); 时，此回调才能被触发
				 * 
				 */
				if (mapPoiInfo != null) {
					// The null check matters because this is a map callback that can be passed
					// null.
					mMapController.animateTo(mapPoiInfo.geoPt);
				}
			}

			@Override
			public void onMapAnimationFinish() {
				/**
				 * 地图完成带动画的操作（如: animationTo()）后，此回调被触发
				 */
			}

			@Override
			public void onMapLoadFinish() {
				
			}

			@Override
			public void onGetCurrentMap(Bitmap b) {
				/**
				 * 当调用过 mMapView.getCurrentMap()
				 * 后，此回调会被触发
				 */
			}

		};
		mMapView.regMapViewListener(BaiduLocation.getInstance().mBMapManager, mMapListener);
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Requests a fix about every 1000 ms; each one is delivered to
		// myListener.onReceiveLocation.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		
		mMapView.refresh();
	}

	// 两个经纬度画线
	public Graphic drawLine(double mLat,double mLon,double mLat2,double mLon2){
		// Both ends are converted from degrees to integer microdegrees by truncation, the same as
		// initMap, so the line ends match the markers.
		int lat = (int) (mLat * 1E6);
		int lon = (int) (mLon * 1E6);
		GeoPoint pt1 = new GeoPoint(lat, lon);
		int lat2 = (int) (mLat2 * 1E6);
		int lon2 = (int) (mLon2 * 1E6);
		GeoPoint pt2 = new GeoPoint(lat2, lon2);
	    Geometry lineGeometry = new Geometry();
	    // 设置直线坐标
	    GeoPoint[] linePoints = {
	            pt1,
	            pt2
	    };
	    lineGeometry.setPolyLine(linePoints);

	    // 设定样式
	    Symbol lineSymbol = new Symbol();
	    // Color is an inner class of Symbol, so it must be created from a Symbol instance; the
	    // line is drawn opaque red at width 5.
	    Symbol.Color lineColor = lineSymbol.new Color();
	    lineColor.red = 0xff;
	    lineColor.green = 0x0;
	    lineColor.blue = 0x0;
	    lineColor.alpha = 0xff;
	    lineSymbol.setLineSymbol(lineColor, 5);
	    
	    // 生成Graphic对象
	    Graphic lineGraphic = new Graphic(lineGeometry,lineSymbol);
	    return lineGraphic;
	}
	
	
	@Override
	protected void onPause() {
		/**
		 * MapView的生命周期与Activity同步，当activity挂起时需调用MapView.onPause()
		 */
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		/**
		 * MapView的生命周期与Activity同步，当activity恢复时需调用MapView.onResume()
		 */
		if (mMapView != null) {
			mMapView.onResume();
		}
		
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// mLocClient is null when initMap gave up on bad extras, and stopping it here ends the
		// one-second updates.
		if (mLocClient != null && mLocClient.isStarted()) {
			mLocClient.stop();
		}
		if (mMapView != null) {
			// The map view is released after location updates stop, because the listener refreshes
			// mMapView.
			mMapView.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back does the same as the header's back button: it just closes this screen.
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mMapView != null) {
			mMapView.onRestoreInstanceState(savedInstanceState);
		}
	}

	/**
	 * 自定义位置图层
	 */
	public class locationOverlay extends MyLocationOverlay {

		public locationOverlay(MapView mapView) {
			super(mapView);
		}

		@Override
		protected boolean dispatchTap() {
			// Returning true consumes taps on the marker instead of passing them on.
			return true;
		}
	}
	
	/**
	 * 监听函数，有新位置的时候，更新我的位置图层并缓存位置
	 */
	public class MyLocationListenner implements BDLocationListener {
				@Override
				public void onReceiveLocation(BDLocation location) {
					if (location != null) {
						// Unlike the truncating casts in initMap, this rounds to whole
						// microdegrees: 22.5430964 becomes 22543096.4, which is formatted as
						// "22543096".
						DecimalFormat df=new DecimalFormat("0");
						int lat = Integer.parseInt(df.format(location.getLatitude()*1e6));
						int lng = Integer.parseInt(df.format(location.getLongitude()*1e6));
						locData.latitude = (double) lat/(double)1e6;
						locData.longitude = (double) lng/(double)1e6;
						locData.accuracy = location.getRadius();
						locData.direction = location.getDerect();
						// Builds a path such as "中国>Province>City>District>Street>", skipping any
						// part that is null or blank; "中国" is added only when a province is
						// present.
						String strtree="";
						if(location.getProvince()!=null&&!location.getProvince().trim().equals("")){
							strtree = "中国"+">"+strtree+location.getProvince()+">";
						}
						if(location.getCity()!=null&&!location.getCity().trim().equals("")){
							strtree = strtree+location.getCity()+">";
						}
						if(location.getDistrict()!=null&&!location.getDistrict().trim().equals("")){
							strtree = strtree+location.getDistrict()+">";
						}
						if(location.getStreet()!=null&&!location.getStreet().trim().equals("")){
							strtree = strtree+location.getStreet()+">";
						}
						// An empty path is not saved, so an earlier cached path survives a fix
						// that has no address fields.
						if(!strtree.equals("")){
							spUtil.setLoctree(strtree);
						}
						//判断是否是真实的地址，不是的话不要缓存
						if(Double.valueOf(locData.latitude)!=0){
							myLocationOverlay.setData(locData);
							mMapView.refresh();
							// Compares the new fix with the cached position and recenters only
							// when Common.getDistance returns more than 0.02. The cache is then
							// overwritten below, so each later fix is measured against the
							// previous valid one.
							if(Common.getDistance(Double.valueOf(spUtil.getLatlng().split(",")[0]), 
									Double.valueOf(spUtil.getLatlng().split(",")[1]), 
									locData.latitude,locData.longitude)>0.02){
								mMapController.animateTo(new GeoPoint((int) (locData.latitude * 1e6), 
				     	    					(int) (locData.longitude * 1e6)));
							}
							spUtil.setLatlng(String.valueOf(locData.latitude)+","+String.valueOf(locData.longitude));
						}
					}
				}

				/**
				 * Ignores POI results; only position fixes are used.
				 */
				public void onReceivePoi(BDLocation poiLocation) {
				}
			}
}
