/*
 * Shows a Baidu map of either the user's position or, when the launching intent carries both "lat"
 * and "lng" extras, a shop's position with a red line and a distance label linking the two. The
 * starting user position is parsed from the "lat,lng" string kept in the "loginState" preferences.
 * A location client then delivers a fix about every second to MyLocationListenner. The listener
 * rewrites locData, redraws the line and distance, pans the map when the position has moved, and
 * writes the new position back to preferences. Lifecycle callbacks are forwarded to the MapView.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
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

/**
 * 地图位置
 * 
 * */
public class MapLocation extends Activity implements View.OnClickListener {
	String TAG = "==maplocation==";

	// 公共顶部
	TextView tv_title, tv_right;
	LinearLayout bt_goback,bt_right;

	// 缓存
	SQLiteDatabase db;
	SharedPreferenceUtil spUtil;
	View head;
	LinearLayout layoutHead;// 公共头部
	View foot;
	LinearLayout layoutFoot;// 公共尾部
	LayoutInflater inflater;

	/**
	 * Only created in shop mode; the listener touches it only when isExistShop is true, so it
	 * stays null otherwise.
	 */
	GraphicsOverlay graphicsOverlay;//在地图上添加线

	// 地图相关
	private MapView mMapView = null; // 地图控件
	private MapController mMapController = null;
	MKMapViewListener mMapListener = null;// 地图事件监听
	/**
	 * Current position in decimal degrees, seeded from the stored "lat,lng" string and overwritten
	 * by each fix; myLocationOverlay reads it.
	 */
	LocationData locData = null;// 用来封装位置数据，构造筛选时定位图层
	/**
	 * Only filled from the intent extras in shop mode.
	 */
	LocationData locData_Shop = null;//商家位置
	public MyLocationListenner myListener = new MyLocationListenner();
	LocationClient mLocClient;
	locationOverlay myLocationOverlay = null;// 图标
	locationOverlay shopLocationOverlay = null;// 商家图标

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object must be a BaiduLocation; its map manager is created and
		// initialized once, before setContentView inflates the layout holding the map view.
		BaiduLocation app = (BaiduLocation) getApplication();
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(getApplicationContext());
			app.mBMapManager.init(new BaiduLocation.MyGeneralListener());
		}
		setContentView(R.layout.activity_map_location);
		BaiduLocation.getInstance().addActivity(this);
		inflater = LayoutInflater.from(this);
		
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);// 公共头部
		// Clears the placeholder first so only one copy of the shared header is shown.
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("聚玩");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right = (TextView) head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		// 缓存初始化固定位置
		spUtil = new SharedPreferenceUtil(this, "loginState");
		// 获取数据库路径及数据库
		db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()
				+ "/judb", null);

		// Must run after spUtil is assigned, because initMap parses the stored position from it.
		initMap();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_goback:
			finish();
			break;
		default:
			break;
		}
	}

	public void initMap() {
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		mMapController.setZoom(14);

		locData = new LocationData();
		locData_Shop = new LocationData();
		
		// Expects exactly "lat,lng"; a value without a comma throws ArrayIndexOutOfBoundsException
		// and a non-numeric part throws NumberFormatException.
		locData.latitude = Double.valueOf(spUtil.getLatlng().split(",")[0]);
		locData.longitude = Double.valueOf(spUtil.getLatlng().split(",")[1]);
		
		double cLat = Double.valueOf(spUtil.getLatlng().split(",")[0]);
		double cLon = Double.valueOf(spUtil.getLatlng().split(",")[1]);
		
		GeoPoint p;
		Intent intent = getIntent();
		
		// Both extras are required; with only one, the stored position is shown instead.
		if (intent.hasExtra("lat") && intent.hasExtra("lng")) { // 商家位置
			tv_title.setText("商家位置");
			
			// Tells the location listener to keep the line, shop marker and distance label up to
			// date.
			isExistShop = true;
			
			Bundle b = intent.getExtras();
			// GeoPoint takes integer microdegrees, e.g. 39.915 becomes 39915000; the cast
			// truncates toward zero.
			p = new GeoPoint((int) (b.getDouble("lat") * 1e6),
					(int) (b.getDouble("lng") * 1e6));
			
			double sLat = b.getDouble("lat");
			double sLon = b.getDouble("lng");
			locData_Shop.latitude = sLat;
			locData_Shop.longitude = sLon;
			//在地图上添加线
			graphicsOverlay = new GraphicsOverlay(mMapView);
			mMapView.getOverlays().add(graphicsOverlay);
			graphicsOverlay
					.setData(drawLine(locData.latitude, locData.longitude,
							locData_Shop.latitude, locData_Shop.longitude));
			// 覆盖物
			shopLocationOverlay = new locationOverlay(mMapView);
			shopLocationOverlay.setData(locData_Shop);
			shopLocationOverlay.setMarker(getResources().getDrawable(
					R.drawable.icon_loc_red));
			mMapView.getOverlays().add(shopLocationOverlay);
			shopLocationOverlay.enableCompass();
					
			// Distance from the stored position to the shop, shown as "约…km"; later fixes replace
			// this text.
			tv_right.setText("约"+ Common.getDistance(cLat, cLon, sLat, sLon)+"km");
		} else { // 当前位置
			tv_title.setText("我的位置");
			p = new GeoPoint((int) (cLat * 1e6), (int) (cLon * 1e6));
		}
		// Centers on the shop in shop mode, otherwise on the stored position.
		mMapController.setCenter(p);
		
		// 地图事件监听
		mMapListener = new MKMapViewListener() {
			@Override
			public void onMapMoveFinish() {
			}

			@Override
			public void onMapLoadFinish() {

			}

			@Override
			public void onMapAnimationFinish() {

			}

			@Override
			public void onGetCurrentMap(Bitmap b) {
			}

			@Override
			public void onClickMapPoi(MapPoi mapPoiInfo) {
				// Tapping a map POI animates the view to that point.
				if (mapPoiInfo != null) {
					// 移动地图事件
					mMapController.animateTo(mapPoiInfo.geoPt);
				}
			}
		};
		mMapView.regMapViewListener(BaiduLocation.getInstance().mBMapManager,
				mMapListener);

		mLocClient = new LocationClient(MapLocation.this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Requests a fix every 1000 ms; each one arrives in onReceiveLocation.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();

		// The user's marker shares the locData object that the listener later mutates, so setData
		// plus refresh shows each new fix.
		myLocationOverlay = new locationOverlay(mMapView);
		myLocationOverlay.setData(locData);
		mMapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();
		mMapView.refresh();
	}

	/**
	 * Marker overlay whose dispatchTap returns true, so every tap on it is reported as handled and
	 * nothing else happens.
	 */
	public class locationOverlay extends MyLocationOverlay {
		public locationOverlay(MapView mapView) {
			super(mapView);
		}

		@Override
		protected boolean dispatchTap() {
			return true;
		}
	}

	/**
	 * Set only in initMap's shop branch and read by the location listener.
	 */
	boolean isExistShop = false;

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;

			// 保留小数点后六位
			int lat = Integer.parseInt(new DecimalFormat("0")
					.format(location.getLatitude() * 1e6));
			int lng = Integer.parseInt(new DecimalFormat("0")
					.format(location.getLongitude() * 1e6));

			locData.latitude = (double) (lat / 1e6);
			locData.longitude = (double) (lng / 1e6);
			locData.accuracy = location.getRadius();
			locData.direction = location.getDerect();// 获取方向

			// 存位置描述
			String strtree = "";

			if (location.getProvince() != null
					&& !location.getProvince().trim().equals("")) {
				strtree += "中国>" + strtree + location.getProvince() + ">";
			}

			if (location.getCity() != null
					&& !location.getCity().trim().equals("")) {
				strtree += location.getCity() + ">";
			}

			if (location.getDistrict() != null
					&& !location.getDistrict().trim().equals("")) {
				strtree += location.getDistrict() + ">";
			}

			if (location.getStreet() != null
					&& !location.getStreet().trim().equals("")) {
				strtree += location.getStreet() + ">";
			}

			// An empty path leaves the previously stored description untouched.
			if (!strtree.equals("")) {
				spUtil.setLoctree(strtree);
			}
			
			// A latitude of exactly 0 is treated as no usable fix, and the whole update is
			// skipped.
			if (Double.valueOf(locData.latitude) != 0) {
				if (isExistShop) { // 商家位置
					 // 在地图上添加线
					 graphicsOverlay.removeAll();
					 graphicsOverlay.setData(drawLine(locData.latitude,
					 locData.longitude, locData_Shop.latitude,
					 locData_Shop.longitude));
					 shopLocationOverlay.setData(locData_Shop);
					 tv_right.setText("约"+Common.getDistance(locData.latitude,
							 locData.longitude, locData_Shop.latitude, locData_Shop.longitude)+"km");
					
				}
				
				myLocationOverlay.setData(locData);
				mMapView.refresh();
				
				// Compares the new fix with the previously stored position, which the final line
				// below then overwrites. Each comparison is therefore fix-to-fix, or stored value
				// to first fix.
				double distance = Common.getDistance(Double.valueOf(spUtil.getLatlng().split(",")[0]), 
						Double.valueOf(spUtil.getLatlng().split(",")[1]),
						locData.latitude, locData.longitude); // 计算距离
				Log.d("==distance==", String.valueOf(distance));
				// Pans only if the result is at least 0.01, in the same unit the label shows as km
				// (about 10 m). Small jitter leaves the view where the user put it.
				if (distance >= 0.01) { // 移动地图
					Log.d("==distance>1==", String.valueOf(distance));
					mMapController.animateTo(new GeoPoint(
							(int) (locData.latitude * 1e6), (int) (locData.longitude * 1e6)));
				}
				
				// Persisting the fix sets the baseline for the next comparison and the starting
				// point of the next launch.
				spUtil.setLatlng(locData.latitude+","+locData.longitude);
			}

		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/** 
	 * 在地图上画线
	 * */
	public Graphic drawLine(double mLat, double mLon,double mLat2, double mLon2) {
		 // Degrees are scaled to integer microdegrees, e.g. 116.404 becomes 116404000, with
		 // truncation.
		 GeoPoint pt1 = new GeoPoint((int) (mLat * 1000000), (int) (mLon * 1000000));
		 GeoPoint pt2 = new GeoPoint((int) (mLat2 * 1000000), (int) (mLon2 * 1000000));
		 // 构建一条 Geometry-PolyLine 的线段.
		 Geometry lineGeometry = new Geometry();
		 // 设定线段的坐标数据，由起点和终点两个点构成
		 GeoPoint[] linePoints = new GeoPoint[2]; 
		 linePoints[0] = pt1 ;
		 linePoints[1] = pt2 ;
		 lineGeometry.setPolyLine(linePoints);
		 // 设定样式
		 Symbol lineSymbol = new Symbol();
		 Symbol.Color lineColor = lineSymbol.new Color();
		 lineColor.red = 255;
		 lineColor.green = 0;
		 lineColor.blue = 0;
		 lineColor.alpha = 255;

		 // Fully opaque red at width 5.
		 lineSymbol.setLineSymbol(lineColor, 5);
		 // 生成 Graphic 对象
		 Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
		
		 return lineGraphic;
	} 

	@Override
	protected void onPause() {
		// The map view is paused and resumed together with the activity.
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		try {
			// Location updates are stopped before the map view is destroyed, so no later fix calls
			// refresh on a destroyed view.
			if (mLocClient.isStarted()) {
				mLocClient.stop();
			}
			if (mMapView != null) {
				mMapView.destroy();
			}
			super.onDestroy();
		} catch (Exception e) {

		}
	}

	/**
	 * 监听返回按键
	 * */
	@Override
	public void onBackPressed() {
		// Back simply closes this screen.
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			// The map view's state is saved into the same bundle as the activity's, and restored
			// from it below.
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
}
