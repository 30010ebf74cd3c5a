/*
 * Runs the treasure-hunt screen. It shows a Baidu map centred on the last stored position and
 * takes a JSON list of treasures from the intent extra "json", dropping its first element. A
 * location client started in initMap delivers a fix about every second; MyLocationListenner then
 * measures the distance to each treasure, projects the treasures to screen pixels for HuntView,
 * picks a zoom level and shows a popup when one is closer than 0.02. Tapping the popup's image
 * removes that treasure from jsonHunt, posts an open request through openTreasure, and re-runs
 * bindHunt. jsonHunt, distance_near, nearTreasureId, latlng and huntList are shared by the
 * listener, bindHunt, the tap handler and openTreasure.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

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
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.HuntView;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/*
 * 寻宝
 *
 */
public class Hunt extends Activity implements OnClickListener {

	String TAG="==Hunt==";
	String openHuntUrl="http://api.huntapp.example/android/2014-10-10/openHunt.aspx";
	LayoutInflater inflater;
	View head;
	LinearLayout layoutHead,bt_goback,bt_right;
	TextView tv_title,tv_right;
	ImageView iv_right;
	ProgressBar pb_progress;
	
	View foot;
	LinearLayout layoutFoot;
	RelativeLayout bt_myhunt,bt_otherhunt;

	RelativeLayout rl_body;
	Dialog dialog_loading;

	PopupWindow popup_treasure;
	View v_popup_treasure;
	TextView tv_treasure_tips;
	
	//地图视图  
	private MapView mMapView = null;  
	  
	//地图缩放控制器  
	private MapController mMapController = null;  
	  
	//地图监听器  
	MKMapViewListener mMapListener = null;  
	  
	//我的定位数据  
	LocationData locData=null;

	//定位监听器
	public MyLocationListenner myListener = new MyLocationListenner();
	//定位
	LocationClient mLocClient;
	
	/**
	 * Overlay that draws the user's own position. It is created in initMap around locData and
	 * given fresh data on every fix.
	 */
	locationOverlay myLocationOverlay = null;   //定位图层  
	
	/**
	 * Map overlay whose dispatchTap does nothing and always returns true.
	 */
	public class locationOverlay extends MyLocationOverlay{  
	  
	    public locationOverlay(MapView mapView) {   
	        super(mapView);   
	    }  
	      
	    @Override
	    protected boolean dispatchTap() {   
	        return true;   
	    }  
	}
	
	
	
	SQLiteDatabase db;
	SharedPreferenceUtil spUtil;
	
	
	GraphicsOverlay graphicsOverlay;
	
	//雷达
	ImageView iv_radar;
	
	TextView tv_hunt_tips;
	LocationData locData_Shop=null;
	locationOverlay shopLocationOverlay = null;   //店铺图层  
	/**
	 * One map per treasure, holding its screen pixel position under "X" and "Y" as strings. The
	 * listener clears it before rebuilding it, and it is handed to HuntView.
	 */
	ArrayList<HashMap<String,String>> huntList = new ArrayList<HashMap<String,String>>();
	JSONArray jsonHunt=new JSONArray();
	/**
	 * Smallest treasure distance found so far. The value 10000 works as a sentinel meaning no
	 * treasure was measured, and the code checks for it with != 10000.
	 */
	double distance_near=10000;
	String grade="0";
	HuntView huntView;
	Handler mHandler;
	/**
	 * Stays true until a list has been pushed to HuntView. While it is true, a fix that has not
	 * moved far enough still triggers one bindHunt call.
	 */
	boolean isFirstShow=true;
	/**
	 * Id of the last treasure found closer than 0.02, or "0" before any. openTreasure sends it,
	 * and the tap handler drops the jsonHunt entry with this id.
	 */
	String nearTreasureId="0";
	/**
	 * Copy of the stored "lat,lng" string, refreshed from spUtil by the listener and bindHunt.
	 * openTreasure sends it as the user's position.
	 */
	String latlng="0.0,0.0";
	
	String shareTitle="";
	String shareImage="";
	String shareText="";
	String shareUrl="";
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState); 
        
        // The application's BMapManager is created and initialised before setContentView, so it
        // already exists when the layout containing bmapView is inflated.
        BaiduLocation app = (BaiduLocation)this.getApplication();  
        
	    if (app.mBMapManager == null) {  
	        app.mBMapManager = new BMapManager(getApplicationContext());  
	        app.mBMapManager.init(new BaiduLocation.MyGeneralListener());  
	    } 
	      
        setContentView(R.layout.activity_hunt); 
        BaiduLocation.getInstance().addActivity(this);
        
        inflater=LayoutInflater.from(this);
        rl_body=(RelativeLayout)findViewById(R.id.rl_body);
        
        iv_radar=(ImageView)findViewById(R.id.iv_radar);
        huntView=(HuntView)findViewById(R.id.huntView);
        tv_hunt_tips=(TextView)findViewById(R.id.tv_hunt_tips);

		// The shared header layout is inflated and swapped into the "head" container, replacing
		// whatever the container held. Title, back button and help icon are looked up inside this
		// inflated view.
		head=this.inflater.inflate(R.layout.head_common, null);
		layoutHead=(LinearLayout)findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		
		tv_title=(TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("寻宝");
		bt_goback=(LinearLayout)head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		
		iv_right=(ImageView)head.findViewById(R.id.iv_right);
		iv_right.setImageResource(R.drawable.icon_question);
		iv_right.setVisibility(View.VISIBLE);
		iv_right.setOnClickListener(this);
		iv_right.setPadding(5, 0, 0,5);

		tv_right=(TextView)head.findViewById(R.id.tv_right);
		tv_right.setVisibility(View.GONE);

		pb_progress=(ProgressBar)head.findViewById(R.id.pb_progress);

		// The footer is swapped in the same way as the header; its two buttons open the user's own
		// treasures and other people's treasures.
		foot=this.inflater.inflate(R.layout.foot_hunt, null);
        layoutFoot=(LinearLayout)findViewById(R.id.foot);
        layoutFoot.removeAllViews();
        layoutFoot.addView(foot); 
        
        bt_myhunt=(RelativeLayout)foot.findViewById(R.id.bt_myhunt);
        bt_myhunt.setOnClickListener(this);
        
        bt_otherhunt=(RelativeLayout)foot.findViewById(R.id.bt_otherhunt);
        bt_otherhunt.setOnClickListener(this);
        
        //设置动画效果
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_animation_radar);
        // A linear interpolator gives the looping radar animation a constant speed.
        LinearInterpolator lir = new LinearInterpolator();
        hyperspaceJumpAnimation.setInterpolator(lir);
        iv_radar.startAnimation(hyperspaceJumpAnimation);

        
        //宝箱窗口  
      	v_popup_treasure=inflater.inflate(R.layout.popup_treasure, null);   
      	ImageView iv_treasure=(ImageView)v_popup_treasure.findViewById(R.id.iv_treasure);
      	tv_treasure_tips=(TextView)v_popup_treasure.findViewById(R.id.tv_treasure_tips);
      	// On tap, distance_near goes back to its sentinel so bindHunt searches for the minimum
      	// afresh. jsonHunt is then rebuilt without the entry whose id equals nearTreasureId,
      	// keeping only id, latitude and longitude. Example: entries A and B with B nearby give
      	// "[{A},]", which becomes "[{A}]" after the trailing ",]" is replaced. openTreasure only
      	// posts the request, so bindHunt runs on the reduced list before the server answers.
      	iv_treasure.setOnClickListener(new OnClickListener(){			
			@Override
			public void onClick(View v) {
				if(popup_treasure!=null){
					popup_treasure.dismiss();
				}	
				//刷新
				distance_near=10000;
				String strJson="";
				try{
					for(int i=0;i<jsonHunt.length();i++){
		            	//如果id不同则加上
						if(!jsonHunt.getJSONObject(i).getString("id").equals(nearTreasureId)){
							strJson+="{\"id\":\""+jsonHunt.getJSONObject(i).getString("id")+"\","
									+"\"latitude\":\""+jsonHunt.getJSONObject(i).getString("latitude")+"\","
									+"\"longitude\":\""+jsonHunt.getJSONObject(i).getString("longitude")+"\"},";
		            	}
		            }
					strJson="["+strJson+"]";
					strJson=strJson.replace(",]","]");
		            jsonHunt=new JSONArray(strJson);
		            
		            openTreasure();
					bindHunt();
		            
				}catch(Exception ex){
				}
			}	  		  
      	});
      	
      	
      	//sharedpreferences
      	spUtil=new SharedPreferenceUtil(Hunt.this,"loginState");	
      	//loading
      	dialog_loading = Common.createLoadingDialog(this, "");
		
		//创建数据库
	   	db = SQLiteDatabase.openOrCreateDatabase(this.getFilesDir().toString() + "/judb", null); 
	   	
	   	//加载宝藏，跳过第一段
        try{
        	// The extra is split on "},{" and element 0 is skipped. Example: "[{a},{b},{c}]"
        	// splits into "[{a", "b", "c}]"; joining from index 1 gives "b},{c}]", and the "[{"
        	// prefix makes "[{b},{c}]". A list with one element yields "[]". A missing extra or
        	// bad JSON finishes the activity.
        	String strGet=getIntent().getStringExtra("json").toString();
           
	        String[] tmp=strGet.split("\\},\\{");
	        String json_hunt="";
	        for(int i=0;i<tmp.length;i++){
	        	if(i!=0){
	        		if(i==tmp.length-1){
	           			json_hunt+=tmp[i].toString();
	           		}else{
	           			json_hunt+=tmp[i].toString()+"},{";	        			
	           		}
	        	}else{
	        		String first=tmp[i].toString()+"}]";
	        	}
	        }
	        json_hunt=tmp.length>1?"[{"+json_hunt:"[]";
	            
	        jsonHunt=new JSONArray(json_hunt);	           
          }catch(Exception ex){
        	finish();
          }
        
        // Placeholder text that stays until the first usable fix replaces it.
        tv_hunt_tips.setText("加载中，请稍后");
        
        //地图初始化  
        mMapView = (MapView)findViewById(R.id.bmapView);  
        mMapController = mMapView.getController();  
        mMapController.enableClick(true);//允许点击地图  
        // Starting zoom level; once a treasure distance is known, the listener and bindHunt change
        // it.
        mMapController.setZoom(18);//设置地图zoom级别 
        initMap();
    }  

	@Override
	public void onClick(View v) {
		// Back closes the screen, and the help icon opens Browser with a title, a page address and
		// the type "hunt". The footer buttons start MyHunt, which is given the grade field, and
		// LocationHunt.
		switch (v.getId()) {
		case R.id.bt_goback:
			finish();
			break;
		case R.id.iv_right:
			Bundle data=new Bundle();
			data.putString("title","什么是寻宝？");
			data.putString("url","http://api.huntapp.example/html/whatIsHunt.aspx");
			data.putString("type","hunt");
			Intent i=new Intent(Hunt.this,Browser.class);
			i.putExtras(data);
			startActivity(i);
			break;
		case R.id.bt_myhunt:										//我的宝藏
			Bundle dataMyHunt=new Bundle();
			dataMyHunt.putString("grade", grade);
			Intent it=new Intent(Hunt.this,com.eltera.weplay.MyHunt.class);
			it.putExtras(dataMyHunt);
			this.startActivity(it);	
			break;
			
		case R.id.bt_otherhunt:									//他人宝藏
			Intent itOtherHunt=new Intent(Hunt.this,com.eltera.weplay.LocationHunt.class);
			this.startActivity(itOtherHunt);
			break;

		default:
			break;
					
		}
	}

	//打开宝箱
	public void openTreasure(){
		// The same timestamp keycode is used as the DES key for the user id and is also sent as
		// its own parameter.
		dialog_loading.show();
		String keycode=Common.getDateTime();
		RequestParams params=new RequestParams();
	    params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
	    params.put("latlng",latlng);
	    params.put("id",nearTreasureId);
	    params.put("keycode",keycode);
	       
	    // The response is read as an array whose first object carries state, statecode and
	    // stateinfo. On success a toast appears. A goods-type prize opens HuntDetails with goodsid
	    // and huntid; any other type fills the share fields and opens the one-key share panel. A
	    // missing key or bad JSON shows a data-error toast, and a request failure shows a network
	    // toast. onFinish always closes the loading dialog.
	    AsyncHttpUtil.post(openHuntUrl, params, new JsonHttpResponseHandler() {
		    public void onSuccess(JSONArray result){
		    	try{
		    		String state=result.getJSONObject(0).getString("state");
		    		result.getJSONObject(0).getString("statecode");
			   	    String stateinfo=result.getJSONObject(0).getString("stateinfo");
			   	    
			   	    if(state.equals("success")){
			   	    	String type=result.getJSONObject(0).getString("type").trim();
			   	    	
			   	    	Common.createToastDialog(Hunt.this,stateinfo+"\n马上分享一下惊喜",3000,false).show();
			   	    	if(type.equals("商品")){							//商品
			   	    		Bundle data=new Bundle();
			   	    		Intent intent=new Intent(Hunt.this,HuntDetails.class);
			   	    		data.putString("goodsid",""+result.getJSONObject(0).getString("goodsid"));
			   	    		data.putString("huntid",""+result.getJSONObject(0).getString("huntid"));
			   	    		intent.putExtras(data);
			   	    		Hunt.this.startActivity(intent);	
			   	    	}else{
			   	    		if(type.equals("积分")){						//积分				
			   	    		}
			   	    		
			    			shareTitle="寻获了一个"+type+"宝藏";
			    			shareText="大家赶快一起来聚玩寻宝，更多惊喜等你来开启";
			    			shareUrl="http://www.huntapp.example/about/ueqj0b4rOREDEngHaO.html";
			    			shareImage="http://www.huntapp.example/css/images/redbag.jpg";
			    			
			    		    ShareSDK.initSDK(Hunt.this);
			    		    OnekeyShare oks = new OnekeyShare();
			    		    //quick share text or share image
			    		    oks.setTitle(shareTitle);
			    		    oks.setText(shareText);
			    		    oks.setTitleUrl(shareUrl);
			    		    oks.setUrl(shareUrl);
			    		    oks.setImageUrl(shareImage);
			    		    oks.show(Hunt.this);
			   	    	}
			   	    }else{
				   	    Common.createToastDialog(Hunt.this,stateinfo,3000,false).show(); 	//msg为状态信息
			   	    }  
		    	}catch(Exception ex){
		    		Common.createToastDialog(Hunt.this,"数据错误，请稍后再试",0,false).show();
		        }	    
		    }
		    	 
		    public void onFailure(Throwable e){
		    	Common.createToastDialog(Hunt.this,"网络异常，请稍后再试",0,false).show();
		    }
		    	
		    public void onFinish(){
		    	dialog_loading.dismiss();
		    }	    	 
	    });
	}
	
	/**
	 * A new PopupWindow is built on every call, as wide as the window and matching parent height,
	 * after dismissing the previous one. The shared v_popup_treasure view is reused each time.
	 */
	public void showPopupTreasure(){
	    if(popup_treasure!=null){
	    	popup_treasure.dismiss();
	    }
		popup_treasure=new PopupWindow(v_popup_treasure,Common.getWindowWidth(Hunt.this),LayoutParams.MATCH_PARENT);
		popup_treasure.setFocusable(true);
		popup_treasure.setOutsideTouchable(true);				//设置子窗体外层是否可以点击关闭
		// On older Android versions, outside-touch dismissal only works when the popup has a
		// background drawable, which is why an empty BitmapDrawable is set.
		popup_treasure.setBackgroundDrawable(new BitmapDrawable());
    	popup_treasure.showAtLocation(rl_body,Gravity.CENTER,0,0);
	}
	
	/**
	 * The stored "lat,lng" string must have a comma and two numbers. Otherwise Double.valueOf or
	 * the index [1] throws, and the exception leaves onCreate.
	 */
	public void initMap(){
		locData=new LocationData();
		locData_Shop=new LocationData();
		
		//初始化定位坐标
		locData.latitude=Double.valueOf(spUtil.getLatlng().split(",")[0]);
		locData.longitude=Double.valueOf(spUtil.getLatlng().split(",")[1]);
		
		//设置中心点  
	    double cLat=Double.valueOf(spUtil.getLatlng().split(",")[0]);
	    double cLon=Double.valueOf(spUtil.getLatlng().split(",")[1]);
	    // GeoPoint takes integer microdegrees, and the cast truncates: 31.2345678 becomes
	    // 31234567.
	    GeoPoint p = new GeoPoint((int)(cLat*1E6), (int)(cLon*1E6));
        mMapController.setCenter(p);//设置地图中心点  
	    
	    //地图点击事件处理  
	    mMapListener = new MKMapViewListener() {  
	        public void onMapMoveFinish(){  
	              
	        }  
	          
	        public void onClickMapPoi(MapPoi mapPoiInfo){  
	            if(mapPoiInfo != null){  
	                mMapController.animateTo(mapPoiInfo.geoPt);  
	            }  
	        }  
	        public void onGetCurrentMap(Bitmap b){  
	          
	        }  
	  
	        public void onMapAnimationFinish(){  
	          
	        }  
	        
	        public void onMapLoadFinish(){  
	            
	        }  
	    };
	    
	    mMapView.regMapViewListener(BaiduLocation.getInstance().mBMapManager,mMapListener);
	    
	    //打开gps
	    mLocClient = new LocationClient( this );
		mLocClient.registerLocationListener(myListener);	    
	    LocationClientOption option = new LocationClientOption(); 
	    
		option.setOpenGps(true);//打开gps
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		
		mLocClient.setLocOption(option);
		mLocClient.start();
		
	    // The overlay holds locData, so later fixes only need to update locData, call setData and
	    // refresh the map.
	    myLocationOverlay = new locationOverlay(mMapView);		//添加定位图层
	    myLocationOverlay.setData(locData);
	    mMapView.getOverlays().add(myLocationOverlay);
	    myLocationOverlay.enableCompass();
	    
	    mMapView.refresh();
	}
	
	public class MyLocationListenner implements BDLocationListener {
		@Override  
	    public void onReceiveLocation(BDLocation location){
			
			if (location == null) {  
				return;  
			}  
			
			// Coordinates are rounded to whole microdegrees. Example: 31.2345678 gives "31234568",
			// so locData.latitude becomes 31.234568. The same integers later centre the map.
			DecimalFormat decimalFormat=new DecimalFormat("0");//取整
			int newlat=Integer.parseInt(decimalFormat.format(location.getLatitude()*1000000));
			int newlng=Integer.parseInt(decimalFormat.format(location.getLongitude()*1000000));
			
			locData.latitude=newlat/1e6;										//纬度
			locData.longitude=newlng/1e6;										//经度
			locData.accuracy=location.getRadius();  
			locData.direction=location.getDerect();								//方向
			
			//定位到省市区
			String strtree="";
			// Builds a path from whichever of province, city, district and street are non-blank,
			// each followed by ">". The country label is put in front only when a province is
			// present. Nothing is stored if every part is blank.
			if(location.getProvince()!=null&&!location.getProvince().trim().equals("")){
				strtree="中国>"+strtree+location.getProvince()+">";
			}
			if(location.getCity()!=null&&!location.getCity().trim().equals("")){
				strtree+=location.getCity()+">";
			}
			if(location.getDistrict()!=null&&!location.getDistrict().trim().equals("")){
				strtree+=location.getDistrict()+">";
			}
			if(location.getStreet()!=null&&!location.getStreet().trim().equals("")){
				strtree+=location.getStreet()+">";
			}
			if(!strtree.equals("")){
				spUtil.setLoctree(strtree);
			}
			
			// A latitude of exactly 0 is taken to mean no usable fix, and the whole update is
			// skipped.
			if(Double.valueOf(locData.latitude)!=0){			
				//定位我的坐标
				GeoPoint _gp=new GeoPoint(newlat,newlng);
				mMapController.setCenter(_gp);
				
				myLocationOverlay.setData(locData);  
			    mMapView.refresh(); 
			    
			    //计算距离点是否需要更新
			    latlng=spUtil.getLatlng();
			    // _distance is how far the new fix lies from the stored position. It decides
			    // further down whether the stored position is replaced.
			    double _distance=Common.getDistance(Double.valueOf(latlng.split(",")[0]),Double.valueOf(latlng.split(",")[1]), locData.latitude, locData.longitude);
	            
			    //生成宝藏列表
	            huntList.clear();
	            if(jsonHunt.length()>0){
	            	distance_near=10000;
	            	for(int i=0;i<jsonHunt.length();i++){
		            	try{
		            		String id=jsonHunt.getJSONObject(i).getString("id");
			            	String _lat=jsonHunt.getJSONObject(i).getString("latitude");
			            	String _lng=jsonHunt.getJSONObject(i).getString("longitude");
			            	
			            	//计算距离
			            	double distance = Common.getDistance(Double.valueOf(spUtil.getLatlng().split(",")[0]),Double.valueOf(spUtil.getLatlng().split(",")[1]),Double.valueOf(_lat),Double.valueOf(_lng));
			            	// A new minimum updates nearTreasureId only when it is under 0.02.
			            	// When nothing is that close, the previous id is kept.
			            	if(distance_near>distance){
			            		//离宝藏距离20米加载打开宝藏
			            		if(distance<0.02){
			                		nearTreasureId=id;
			                	}
			            		distance_near=distance;
			            	}
			            	
			            	GeoPoint gp=new GeoPoint((int)(Double.valueOf(_lat)*1E6),(int)(Double.valueOf(_lng)*1E6));
			            	// The map projection turns each treasure into pixel coordinates for
			            	// the current view, so huntList only matches the map as it is at this
			            	// moment.
			            	Point point=mMapView.getProjection().toPixels(gp, null);
			            	
			            	HashMap<String,String> map=new HashMap<String,String>();
			            	map.put("X", ""+point.x);
			            	map.put("Y", ""+point.y);	
			            	huntList.add(map);
			            	
		            	}catch(Exception ex){
		            		Common.createToastDialog(Hunt.this,"ex"+ex.getMessage(),2000,false).show();
		    	        }
		            }
	            
		            // The popup is only rebuilt when it is not already visible, so fixes arriving
		            // every second do not recreate it. Once the nearest treasure is 0.02 or more
		            // away, the popup is dismissed.
		            if(distance_near<0.02){			//小于某范围	            	
		            	if(popup_treasure!=null){
	            			if(!popup_treasure.isShowing()){
	            				showPopupTreasure();
	            				tv_treasure_tips.setText("恭喜您找到了一个宝藏\n点击开启");
	            			}
	            		}else{
	            			tv_treasure_tips.setText("恭喜您找到了一个宝藏\n点击开启");
	            			showPopupTreasure();
	            		}                              
	                }else{
	                	if(popup_treasure!=null){
		            		popup_treasure.dismiss();
		            	}
	                }         
		            
		            tv_hunt_tips.setText("当前离您最近的宝藏\n"+distance_near+"km");	//距离
		            // Zoom bands by nearest distance: ≤0.1 gives 20, (0.1,1] gives 18, (1,2] gives
		            // 16, (2,5] gives 14 and (5,10] gives 8. Example: 0.5 gives 18. Above 10 the
		            // zoom is left unchanged.
		            if(distance_near!=10000){
				    	if(distance_near<=0.1){
				    		mMapController.setZoom(20);
		            	}else if(distance_near>0.1&&distance_near<=1){
		            		mMapController.setZoom(18);
		            	}else if(distance_near>1&&distance_near<=2){
		            		mMapController.setZoom(16);
		            	}else if(distance_near>2&&distance_near<=5){
		            		mMapController.setZoom(14);
		            	}else if(distance_near>5&&distance_near<=10){
		            		mMapController.setZoom(8);
		            	}
		            }else{
		            	tv_hunt_tips.setText("当前周边没有宝藏");
		            }
	            }
	            
			    // Only a move of at least 0.01 from the stored position pushes huntList to
			    // HuntView and stores the new fix. Smaller moves keep the old reference, so drift
			    // is measured against it. Example: a stored point 0.004 away is kept.
			    if(_distance>=0.01){
            		isFirstShow=false;
		            
            		huntView.setHunt(huntList);
            		huntView.requestLayout();
    				
    				spUtil.setLatlng(String.valueOf(locData.latitude)+","+String.valueOf(locData.longitude));
            	}else{
            		if(isFirstShow){
            			bindHunt();
            		}
            	}
	           
	            //更新百度地图
	            mMapController.animateTo(new GeoPoint((int)(locData.latitude*1e6),(int)(locData.longitude*1e6)));  
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			
		}
	} 

	/**
	 * Same distance, popup and zoom logic as the listener, run on the current jsonHunt. It appends
	 * to huntList as it stands and starts from distance_near's current value, so the caller must
	 * reset whatever should not carry over. One failing entry ends the whole try, and HuntView is
	 * then not updated.
	 */
	public void bindHunt(){
		latlng=spUtil.getLatlng();
		try{
			if(jsonHunt.length()>0){
	        	for(int i=0;i<jsonHunt.length();i++){
	            	String id=jsonHunt.getJSONObject(i).getString("id");
	            	String lat=jsonHunt.getJSONObject(i).getString("latitude");
	            	String lng=jsonHunt.getJSONObject(i).getString("longitude");
	            	
	            	double distance = Common.getDistance(Double.valueOf(latlng.split(",")[0]),Double.valueOf(latlng.split(",")[1]),Double.valueOf(lat),Double.valueOf(lng));
	            	if(distance_near>distance){
	            		//离宝藏距离20米加载打开宝藏
	            		if(distance<0.02){
	                		nearTreasureId=id;
	                	}
	            		distance_near=distance;
	            	}
	            	GeoPoint gp=new GeoPoint((int)(Double.valueOf(lat)*1E6),(int)(Double.valueOf(lng)*1E6));
	            	Point point=mMapView.getProjection().toPixels(gp, null);
	            	
	            	HashMap<String,String> map=new HashMap<String,String>();
	            	map.put("X", ""+point.x);
	            	map.put("Y", ""+point.y);	
	            	huntList.add(map);
	            }	            
	            
	            if(distance_near!=10000){
			    	if(distance_near<=0.1){
			    		mMapController.setZoom(20);
	            	}else if(distance_near>0.1&&distance_near<=1){
	            		mMapController.setZoom(18);
	            	}else if(distance_near>1&&distance_near<=2){
	            		mMapController.setZoom(16);
	            	}else if(distance_near>2&&distance_near<=5){
	            		mMapController.setZoom(14);
	            	}else if(distance_near>5&&distance_near<=10){
	            		mMapController.setZoom(8);
	            	}
	            	
	            	tv_hunt_tips.setText("当前离您最近的宝藏\n"+distance_near+"km");
	            	if(distance_near<0.02){
	            		if(popup_treasure!=null){
	            			if(!popup_treasure.isShowing()){
	            				showPopupTreasure();
	            				tv_treasure_tips.setText("恭喜您找到了一个宝藏\n点击开启");
	            			}
	            		}else{
	            			tv_treasure_tips.setText("恭喜您找到了一个宝藏\n点击开启");
	            			showPopupTreasure();
	            		}
	            	}else{
	            		if(popup_treasure!=null){
	            			popup_treasure.dismiss();
	            		}
	            	}
			    }else{
			    	tv_hunt_tips.setText("当前周边没有宝藏");
			    }
	    	}
			
			// Reached even for an empty jsonHunt, so the first push to HuntView happens once;
			// after that the listener only pushes after a large enough move.
			isFirstShow=false;
	    	huntView.setHunt(huntList);
	    	huntView.requestLayout();
	        
		}catch(Exception ex){
	    }
		
	}
	
	// 定义一个绘制函数  
    public Graphic drawLine(double mLat,double mLon,double mLat2,double mLon2){  
        // 初始化第一个点坐标  
        int lat = (int) (mLat * 1E6);  
        int lon = (int) (mLon * 1E6);  
        GeoPoint pt1 = new GeoPoint(lat,lon);  
        
        // 初始化第二个点坐标  
        int lat2 = (int) (mLat2 * 1E6);  
        int lon2 = (int) (mLon2 * 1E6);  
        GeoPoint pt2 = new GeoPoint(lat2,lon2);  
          
        // 建立几何图形  
        Geometry lineGeometry = new Geometry();  
          
        // 定义折线点坐标  
        GeoPoint[] linePoints = new GeoPoint[2];  
        linePoints[0] = pt1;  
        linePoints[1] = pt2;  
          
        // 设置折线坐标  
        lineGeometry.setPolyLine(linePoints);  
          
        // 建立样式对象  
        Symbol lineSymbol = new Symbol();  
          
        // 设置折线颜色对象  
        Symbol.Color lineColor = lineSymbol.new Color();  
        lineColor.red = 255;    //红色分量  
        lineColor.green = 0;    //绿色分量  
        lineColor.blue = 0;     //蓝色分量  
        lineColor.alpha = 255;  //不透明度  
          
        // 折线样式设置颜色值和折线宽度  
        lineSymbol.setLineSymbol(lineColor, 5);  
          
        // 生成Graphic对象  
        Graphic lineGraphic = new Graphic(lineGeometry,lineSymbol);  
          
        // 返回这个折线图形  
        return lineGraphic;  
    }
    
    @Override
    protected void onPause(){
        // The map view is paused and resumed together with the activity, as the map SDK requires.
        if(mMapView != null){  
            mMapView.onPause();  
        }  
        super.onPause();  
    }  
  
    @Override
    protected void onResume(){
        if(mMapView != null){      
              mMapView.onResume();  
          }  
          super.onResume();  
    }
    
    @Override
    protected void onDestroy(){
        
    	// The location client is stopped before the map is destroyed, so no later fix reaches
    	// refresh or setCenter on a destroyed view.
    	if (mLocClient.isStarted()){
			mLocClient.stop();
		}
    	
        if(mMapView != null){  
            mMapView.destroy();  
        }  
        super.onDestroy();  
    }
    
  	@Override  
  	public void onBackPressed() {  
  	    // Back finishes the activity directly, skipping the default handling.
  	    finish();
  	}
  	
  	@Override
  	protected void onSaveInstanceState(Bundle outState){
  	    super.onSaveInstanceState(outState);
  	    // The map view's own state is saved and restored alongside the activity's bundle.
  	    if(mMapView != null){
  	    	mMapView.onSaveInstanceState(outState);  
  	    }
  	}
  	
  	@Override  
  	protected void onRestoreInstanceState(Bundle savedInstanceState){  
  	    super.onRestoreInstanceState(savedInstanceState);  
  	    if(mMapView != null){  
  	    	mMapView.onRestoreInstanceState(savedInstanceState);  
  	    }    
  	}

}
