/*
 * Runs a full-screen splash screen that, on a background thread, starts location updates and fills
 * a local SQLite database with channels and categories from a bundled JSON resource. After a 3000
 * ms delay it hands off to goMainActivity, which either shows a three-page guide or opens the main
 * screen. Seeding progress is kept in preferences as a JSON index plus a version code, so a later
 * launch can resume inserting rows or skip seeding. A separate thread walks external storage for
 * installer packages of this app's own package and version, and saves the bracketed name from the
 * file name as the marketer.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.eltera.util.ServiceDialog;
import com.eltera.weplay.util.AdapterWelcome;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.FileUtil;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.eltera.weplay.util.SqlHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * 
 * @category 欢迎界面自动跳转
 *
 */
@SuppressWarnings("deprecation")
public class Welcome extends Activity implements View.OnClickListener,ViewPager.OnPageChangeListener{
    
	String TAG = "==welcome==";
	/**
	 * Copied from the Application's shared client inside initDoBack's thread. mIsStart makes sure
	 * start() is called at most once per activity instance.
	 */
	private LocationClient mLocClient;
	private boolean mIsStart;
	// 读取安装包信息
	PackageManager pm;
	// 读取分类资源
	JSONArray jsonArray;
	// 数据库操作
	SQLiteDatabase db;
	// 首选项工具类
	SharedPreferenceUtil spUtil;
	
	/**
	 * Each branch of initDoBack creates this on the main looper, so the delayed navigation and the
	 * toast run on the UI thread, where views may be touched.
	 */
	private Handler mHandler;
	// 界面控件
	ImageView iv_welcome;
	ProgressBar pb_initprocess;
	LinearLayout ll_initprocess;
	/**
	 * The guide container; goMainActivity shows it in place of iv_welcome when the stored version
	 * code is behind the installed one.
	 */
	FrameLayout fl_welcome;
	TextView tv_initmsg, tv_version;
	ViewPager vp_welcome;
	LayoutInflater inflater;
	AdapterWelcome adapter_welcome;
	// 放欢迎页面的图片集合
	ArrayList<HashMap<String,String>> welcomes = new ArrayList<HashMap<String,String>>();
	// 存放引导页指示器
	TextView[] selectors;
	/**
	 * Holds the indicator dots; it is looked up only when the guide is built.
	 */
	ViewGroup group;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Both window flags are set before setContentView so the splash opens full screen and
		// keeps the display awake.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		     WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);
        
        // 登记当前Activity
        BaiduLocation.getInstance().addActivity(this);
        // 初始化首选项工具类
		spUtil = new SharedPreferenceUtil(this, "loginState");
		
		// The origin pair counts as "no location yet". Replacing it with a fixed default gives
		// later readers a usable coordinate before the first fix arrives.
		if(spUtil.getLatlng().equals("0.0,0.0")){
			// 假设默认值
			spUtil.setLatlng("22.603223,114.12084");
		}
		// Opened here on the UI thread and then shared with the background thread in initDoBack.
		// The file sits in the app's private files directory.
		db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString() + "/judb", null);
		
		pb_initprocess = (ProgressBar) findViewById(R.id.pb_initprocess);
		ll_initprocess = (LinearLayout) findViewById(R.id.ll_initprocess);
		tv_initmsg = (TextView) findViewById(R.id.tv_initmsg);
		tv_version = (TextView) findViewById(R.id.tv_version);
		iv_welcome = (ImageView) findViewById(R.id.iv_welcome);
		fl_welcome = (FrameLayout) findViewById(R.id.fl_welcome);
		vp_welcome = (ViewPager) findViewById(R.id.vp_welcome);
		
		tv_version.setText("Version " + Common.getVersion(this) + "\nAll Rights Reserved\n示例软件工作室");
		// 创建必要文件夹
		FileUtil.isFileExistsOrCreat("eltera/picture");
		FileUtil.isFileExistsOrCreat("eltera/temp");
		
		// Must be assigned before initDoBack, because the storage scan threads call
		// getPackageArchiveInfo on it.
		pm = this.getPackageManager();
		// 绑定并创建首次需要的数据
		initDoBack();
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}
    
    /**
     * Starts one thread for all startup work. The surrounding try only covers creating and
     * starting that thread; exceptions thrown inside run() are not caught by it.
     */
    public void initDoBack(){
    	try{
    		new Thread(){
    	       	public void run(){
		
		                // The Application object is cast to BaiduLocation, so the app's manifest
		                // must declare that class as its application.
		                LocationClient mLocationClient = ((BaiduLocation)getApplication()).mLocationClient;
		                
		                mLocClient = mLocationClient;
		       		
		        		if(!mIsStart){
		        			setLocationOption();
		        			mLocClient.start();
		        			mIsStart = !mIsStart;
		        		}
		        		// Without external storage, no seeding happens: a toast is shown and the
		        		// app exits after 3000 ms.
		        		if(FileUtil.hasSDCard()){
		        			
		        		    /********************************************************
		        		     * 	判断是否有主站数据数据库，没有则创建他
		        		     */
		                    if(!SqlHelper.isTableExist(db, "channel")){
		                    	
		                    	// 获取sd卡地址
		                		File file = Environment.getExternalStorageDirectory();
		                		// 扫描sd卡上的安装包以读取渠道
		                		getAndBindMarketer(file);
		
		                    	// An absent channel table marks a first run, and all three tables
		                    	// are created together. The marketer scan started just above runs
		                    	// on its own thread, so it proceeds alongside table creation and
		                    	// may finish after navigation.
		                    	String sql_channel = "create table channel(_id integer  primary key autoincrement, ID integer, Name varchar(50), Icon varchar(50), StrName varchar(50), ViewIndex integer)";
		                    	String sql_category = "create table category(_id integer  primary key autoincrement, ID integer, Name varchar(50), Icon varchar(50), StrName varchar(50), ViewIndex integer, FatherId integer, ChannelId integer)";
		                    	// 用户订阅首页主板表
		                    	String sql_user_index= "create table user_index(_id integer  primary key autoincrement, ID integer, UserId integer, ItemTitle varchar(50), ItemType varchar(50), ItemIndex integer, ItemIcon varchar(100), ItemId integer, Type varchar(50), State varchar(50), Color varchar(50), Fixed varchar(50), Indexable varchar(50), IsIndex varchar(50))";
		                    	
		                    	db.execSQL(sql_channel);
		                    	db.execSQL(sql_category);
		                    	db.execSQL(sql_user_index);
		                    	
		                    	 try{				
		          				  
         				    	  InputStream is = getResources().openRawResource(R.raw.category);
         				    	  
         						  String jsonstr = Common.getStringFromInputStream(is);
         						  
         						  // 初始化json
         						  jsonArray = new JSONArray(jsonstr);
         						  
         						  // Each statement is compiled once and rebound for every row. The
         						  // leading null lets SQLite assign _id, while ID holds the JSON
         						  // id.
         						  SQLiteStatement statement_channel = db.compileStatement("insert into channel values(null , ? , ? , ? , ? , ?)");
         						  SQLiteStatement statement_category = db.compileStatement("insert into category values(null , ? , ? , ? , ? , ? , ? , ?)");
         						  
         						  int select_limit = 0;
         						  
         						  select_limit = jsonArray.length()/20;
         						  // All inserts commit together. If any row throws, control jumps
         						  // to the catch before setTransactionSuccessful, so none of the
         						  // rows are kept.
         						  db.beginTransaction();
         	                      for(int i=0; i < jsonArray.length(); i++){
         						      
         	                    	     // Every element must carry all eight keys. A missing key
         	                    	     // makes getString throw, which ends the loop.
         	                    	     String id = jsonArray.getJSONObject(i).getString("id");
         	                    	     String name = jsonArray.getJSONObject(i).getString("name");
         	                    	     String icon = jsonArray.getJSONObject(i).getString("icon");
         	                    	     String strname = jsonArray.getJSONObject(i).getString("strname");
         	                    	     String viewindex = jsonArray.getJSONObject(i).getString("viewindex");
         	                    	     String fatherid = jsonArray.getJSONObject(i).getString("fatherid");
         	                    	     String channelid = jsonArray.getJSONObject(i).getString("channelid");
         	                    	     String type = jsonArray.getJSONObject(i).getString("type");
         	                    	     
         	                    	     // Elements whose type is neither "channel" nor "category"
         	                    	     // are skipped. For example, an element with type "other"
         	                    	     // inserts nothing.
         	                    	     if(type.equals("channel")){
         	                    	    	 
         	                    	    	 // Values are bound as text; the columns declared
         	                    	    	 // integer apply SQLite's integer affinity, so numeric
         	                    	    	 // strings are stored as integers.
         	                    	    	 statement_channel.bindString(1, id);
         	                    	    	 statement_channel.bindString(2, name);
         	                    	    	 statement_channel.bindString(3, icon);
         	                    	    	 statement_channel.bindString(4, strname);
         	                    	    	 statement_channel.bindString(5, viewindex);
         	                    	    	 
         	                    	    	 statement_channel.executeInsert();
         	                    	    	 
         	                    	     }else
         	                    	     if(type.equals("category")){
         	                    	    	 
         	                    	    	 statement_category.bindString(1, id);
         	                    	    	 statement_category.bindString(2, name);
         	                    	    	 statement_category.bindString(3, icon);
         	                    	    	 statement_category.bindString(4, strname);
         	                    	    	 statement_category.bindString(5, viewindex);
         	                    	    	 statement_category.bindString(6, fatherid);
         	                    	    	 statement_category.bindString(7, channelid);
         	                    	    	 
         	                    	    	 statement_category.executeInsert();
         	                    	     }
         	                    	    
         	                     }
         	                      
         	                      db.setTransactionSuccessful();
         	                      db.endTransaction();
         	                      
         	                      // 设置首次json地址
         	                      spUtil.setInitCategoryJsonId(0);
         	                      // Saves index 0 (the line above) and the current version code.
         	                      // On the next launch the table exists and the level equals the
         	                      // version code, so the JSON is parsed again. Because the resume
         	                      // check needs an index above 0, the app goes straight to
         	                      // navigation.
         	                      spUtil.setCategoryLevel(Common.getVersionCode(Welcome.this));
	          						  
         				    	  }catch (Exception e) {                           
         				    		  
         				          } 
         				    	  finally {
         				    		// Sitting in finally, this schedules navigation even when
         				    		// reading the resource or inserting rows threw.
         				    		mHandler = new Handler(getMainLooper());
         							mHandler.postDelayed(new Runnable() {
         								
         								@Override
         								public void run() {
         									// 跳转页面
         									goMainActivity();
         								}
         							}, 3000);
         				       }
		
	                    }else{ 
			        		    /*****************************************************************************************
			        		     * 	判断是否有最新的主站数据，没有则添加最新数据
			        		     */
			        		    // 判断是否更新数据库
	                    	// 是否需要添加数据//  如果版本库变了的话，则不去更新，直接进入系统，使用最新的数据库
		        		    if(spUtil.getCategoryLevel() > Common.getVersionCode(Welcome.this)){
			        			// 跳转页面
		 						mHandler = new Handler(getMainLooper());
		 						// A stored level greater than the installed version code skips all
		 						// reseeding and only schedules navigation.
		 						mHandler.postDelayed(new Runnable() {
		 							
		 							@Override
		 							public void run() {
		 								goMainActivity();
		 							}
		 						}, 3000);
			        		    }
		        		    else{// 准备更新数据
		        		    // The same bundled resource is read again to measure it against the
		        		    // stored resume index.
		        		    String jsonstr = Common.getStringFromInputStream(getResources().openRawResource(R.raw.category));
		        		    try {
								jsonArray = new JSONArray(jsonstr);
							} catch (Exception e1) {
							}
		        		    
		        		    // 如果上次记录的位置在范围内，则继续插入剩余数据
		        			if(spUtil.getInitCategoryJsonId() < jsonArray.length() && spUtil.getInitCategoryJsonId() > 0){// 则进行插入更新的数据
		
		    		    		// 获取sd卡地址
		                		File file = Environment.getExternalStorageDirectory();
		                		// 扫描sd卡上的安装包以读取渠道
		                		getAndBindMarketer(file);
				        			
				        			// Reached only when the stored index is above 0 and below the
				        			// array length, for example 40 with 50 elements.
				        			try{				
					
	         				    	  SQLiteStatement statement_channel = db.compileStatement("insert into channel values(null , ? , ? , ? , ? , ?)");
	         				    	  SQLiteStatement statement_category = db.compileStatement("insert into category values(null , ? , ? , ? , ? , ? , ? , ?)");
	
	         				    	  // Holds one past the last index processed and is saved only
	         				    	  // after the commit succeeds.
	         				    	  int mark = 0;
	         	                      int select_limit = jsonArray.length()/20;

	         	                      db.beginTransaction();
	         	                      // Resumes one element before the stored index. With a stored
	         	                      // 40 and 50 elements, indexes 39 to 49 are inserted and mark
	         	                      // ends at 50. Next time 50 is not below 50, so nothing is
	         	                      // inserted.
	         	                      for(int index=spUtil.getInitCategoryJsonId()-1; index < jsonArray.length(); index++){
	         	                    	  
	         	                    	 mark = index+1;
	
		         						      
		         	                    	     String id = jsonArray.getJSONObject(index).getString("id");
		         	                    	     String name = jsonArray.getJSONObject(index).getString("name");
		         	                    	     String ico = jsonArray.getJSONObject(index).getString("icon");
		         	                    	     String strname = jsonArray.getJSONObject(index).getString("strname");
		         	                    	     String viewindex = jsonArray.getJSONObject(index).getString("viewindex");
		         	                    	     String fatherid = jsonArray.getJSONObject(index).getString("fatherid");
		         	                    	     String channelid = jsonArray.getJSONObject(index).getString("channelid");
		         	                    	     String type = jsonArray.getJSONObject(index).getString("type");
		
		         	                    	     if(type.equals("channel")){
		         	                    	    	 
		         	                    	    	 statement_channel.bindString(1, id);
		         	                    	    	 statement_channel.bindString(2, name);
		         	                    	    	 statement_channel.bindString(3, ico);
		         	                    	    	 statement_channel.bindString(4, strname);
		         	                    	    	 statement_channel.bindString(5, viewindex);
		         	                    	    	 
		         	                    	    	 statement_channel.executeInsert();
		         	                    	    	 
		         	                    	     }else
		         	                    	     if(type.equals("category")){
		         	                    	    	 
		         	                    	    	 statement_category.bindString(1, id);
		         	                    	    	 statement_category.bindString(2, name);
		         	                    	    	 statement_category.bindString(3, ico);
		         	                    	    	 statement_category.bindString(4, strname);
		         	                    	    	 statement_category.bindString(5, viewindex);
		         	                    	    	 statement_category.bindString(6, fatherid);
		         	                    	    	 statement_category.bindString(7, channelid);
		         	                    	    	 
		         	                    	    	 statement_category.executeInsert();
		         	                    	     }
	         	                    	    
	         	                     }
	         	                      
	         	                      db.setTransactionSuccessful();
	         	                      db.endTransaction();
	         	                      // 保存最后的位置
	         	                      spUtil.setInitCategoryJsonId(mark);
	         	                      // The version code is stored again so the next launch
	         	                      // compares against this install.
	         	                      spUtil.setCategoryLevel(Common.getVersionCode(Welcome.this));
		          						  
	         				    	  }
	         				    	  catch (Exception e){                           
	         				    		  
	         				          } 
	         				    	  finally{
	         				    		// As in the first-run branch, navigation is scheduled
	         				    		// whether or not the resumed inserts succeeded.
	         				    		mHandler = new Handler(getMainLooper());
	         							mHandler.postDelayed(new Runnable() {
	         								
	         								@Override
	         								public void run() {
	         									// 跳转页面
	         									goMainActivity();
	         								}
	         							}, 3000);
	         				       }
		        		    	}
		        		    	else{
		        		    		// 跳转页面
		 							mHandler = new Handler(getMainLooper());
		 							// A stored index of 0, or one at or past the array length,
		 							// leaves nothing to insert.
		 							mHandler.postDelayed(new Runnable() {
		 
		 							@Override
		 							public void run() {
		 									// 跳转页面
		 									goMainActivity();
		 									}
		 							}, 3000);
		        		    	}
		        		    }
	                    }
                    }else{
                 	   // sd卡错误
                 	   mHandler = new Handler(getMainLooper());
                 	   // Toasts must be created on the UI thread, so the message is posted rather
                 	   // than shown from the worker thread.
                 	   mHandler.post(new Runnable() {

                 		   @Override
                 		   public void run() {
                 			   Common.createToastDialog(Welcome.this, "SD卡无法访问或不存在，应用无法正常运行", 1, false).show();
                 		   }
                 	   });
                 	   // Both runnables share one handler; the toast runs first and the app-wide
                 	   // exit follows 3000 ms later.
                 	   mHandler.postDelayed(new Runnable() {

                 		   @Override
                 		   public void run() {
                 			   BaiduLocation.getInstance().exit();
                 		   }
                 	   }, 3000);
                    }
    		   }
    	   }.start();
    	}catch(Exception e){
    		
    	}
     }
	
	/*
	 * 跳转执行
	 */
	public void goMainActivity(){
    	// Runs on the main thread from the posted runnables. A stored version code below the
    	// installed one shows the guide and keeps the activity open. Otherwise the main screen
    	// opens and this activity finishes.
    	if (spUtil.getVersionCode() < Common.getVersionCode(this)) {
			fl_welcome.setVisibility(View.VISIBLE);
			iv_welcome.setVisibility(View.GONE);

			// Each page is a map whose "img" key names a drawable for AdapterWelcome. The three
			// entries match the three indicator dots built below.
			HashMap<String,String> map1 = new HashMap<String,String>();
			map1.put("img", "welcome_1");
			HashMap<String,String> map2 = new HashMap<String,String>();
			map2.put("img", "welcome_2");
			HashMap<String,String> map3 = new HashMap<String,String>();
			map3.put("img", "welcome_3");
			
			welcomes.add(map1);
			welcomes.add(map2);
			welcomes.add(map3);

			adapter_welcome = new AdapterWelcome(Welcome.this,welcomes);
			vp_welcome.setAdapter(adapter_welcome);
			vp_welcome.setOnPageChangeListener(this);

			group = (ViewGroup) findViewById(R.id.ll_selector);
			// The count is fixed at 3 to match the three pages; onPageSelected depends on this
			// through position % 3.
			selectors = new TextView[3];

			for (int i = 0; i < 3; i++) {
				TextView textview = new TextView(this);
				// LinearLayout.LayoutParams takes pixels, so each dot is 20 by 20 px with 5 px
				// side margins.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20,20);
				lp.setMargins(5, 0, 5, 0);
				textview.setLayoutParams(lp);
				selectors [i] = textview;

				// The pager opens on page 0, so only the first dot starts focused.
				if (i == 0) {
					selectors[i].setBackgroundResource(R.drawable.corner_index_system_selector_focused);
				} else {
					selectors[i].setBackgroundResource(R.drawable.corner_index_system_selector_unfocused);
				}

				group.addView(textview);
			}
		}else{// 则继续加载
			// 用户不是 1000 时启动对话服务
			if(!spUtil.getUserId().equals("1000")){
		    	// Every user id except "1000" also starts ServiceDialog. Both paths finish this
		    	// activity so Back does not return to the splash.
		    	startService(new Intent(this,ServiceDialog.class));
				Intent intent = new Intent();
				intent.setClass(Welcome.this,MainKaqi.class);
				startActivity(intent);
				finish();
			}else{
				Intent intent = new Intent();
				intent.setClass(Welcome.this,MainKaqi.class);
				startActivity(intent);
				finish();
			}
		}
     }	
	
    /**
     * 设置定位参数
     */
    private void setLocationOption() {
        // Called before start() because the options are applied to mLocClient. It sets GPS off,
        // the bd09ll coordinate type, full address and POI extras with up to 10 POIs, a scan span
        // of 3000, priority 1 and caching disabled.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(false);            // 不打开gps
        option.setCoorType("bd09ll");        // 设置坐标类型
        option.setServiceName("com.baidu.location.service_v2.9");
        option.setPoiExtraInfo(true);
        option.setAddrType("all");
        option.setScanSpan(3000);
        option.setPriority(1);
        option.setPoiNumber(10);
        option.disableCache(true);
        mLocClient.setLocOption(option);
    }
    
    /**
     * 插入频道表分类数据
     * 
     * @param db
     * @param id
     * @param name
     */
    private void insertChannelData(SQLiteDatabase db,String id,String name,String icon,String strname,String viewindex){
    	try{
    	String sql = "insert into channel values(null , ? , ? , ? , ? , ?)";
    	// Inserts one channel row with bound arguments. Any SQL error is swallowed, so a failed
    	// insert is silent.
    	db.execSQL(sql, new String[]{id,name,icon,strname,viewindex});
    	}catch(Exception e){
    	}
    }
    
    /**
     * 插入所有分类数据
     * 
     * @param db
     * @param id
     * @param name
     */
    private void insertCategoryData(SQLiteDatabase db,String id,String name,String icon,String strname,String viewindex,String fatherid,String channelid){
    	try{
    	String sql = "insert into category values(null , ? , ? , ? , ? , ? , ? , ?)";
    	// Same pattern as insertChannelData, with the two extra category columns fatherid and
    	// channelid.
    	db.execSQL(sql, new String[]{id,name,icon,strname,viewindex,fatherid,channelid});
    	}catch(Exception e){
    	}
    }
	
	/*
	 * 在后台线程中扫描目录下的安装包，从本应用安装包的文件名中读取渠道名
	 */
	
	public void getAndBindMarketer(final File file){
		// Runs on its own thread. It checks the given file itself, then hands each child to
		// getApp, which recurses on this same thread. An exception here ends the whole scan.
		new Thread(){
			public void run(){
				try {

					if (file.isFile()) {
						String file_string = file.getName();
						if (file_string.toLowerCase().endsWith(".apk")) {
							// 获取安装包信息
							String apk_path = file.getAbsolutePath();
							
							// If the archive cannot be parsed, this returns null and the next line
							// throws into the catch.
							PackageInfo packageInfo = pm.getPackageArchiveInfo(apk_path,1);
							// 获取应用程序信息
							ApplicationInfo appInfo = packageInfo.applicationInfo;
							// Pointing both source paths at the archive lets its resources, such
							// as the icon, be loaded from the file.
							appInfo.sourceDir = apk_path;
							appInfo.publicSourceDir = apk_path;
							// 获取图标
							appInfo.loadIcon(pm);
							// 获取包名
							String pkg_name = packageInfo.packageName;
							// 获取版本信息
							String version_name = packageInfo.versionName;
							int version_code = packageInfo.versionCode;
								
							// 本应用同版本的安装包，存入渠道名
							if(pkg_name.equals("com.eltera.weplay")){
								// For example, a file named "weplay[abc].apk" splits on "[" to
								// give "abc].apk", then on "]" to give "abc". Each match
								// overwrites the last, so the last one found wins.
								if(file_string.indexOf("[") != -1 && version_code == Common.getVersionCode(Welcome.this)){
									// 从文件名的方括号中取出渠道名
									String markter = file_string.split("\\[")[1].trim().split("\\]")[0].trim();
									if(!markter.equals("")){
										spUtil.setMarketer(markter);
									}
								}
							}
						}
					} else {
						// listFiles returns null for unreadable directories, which are then
						// skipped.
						File[] files = file.listFiles();
						if (files != null && files.length > 0) {
							for (File file_str : files) {
								getApp(file_str);
							}
						}
					}
				} catch (Exception e) {

				}
			}
		}.start();
	}
	
	// 获取相应文件夹下的所有应用程序(递归方式)
	public void getApp(File file) {

		// Repeats the package check of getAndBindMarketer for one file or directory. Because each
		// call has its own catch, a bad archive stops only that file, and its siblings are still
		// scanned.
		try {

			if (file.isFile()) {
				String file_string = file.getName();
				if (file_string.toLowerCase().endsWith(".apk")) {
					// 获取安装包信息
					String apk_path = file.getAbsolutePath();
					
					PackageInfo packageInfo = pm.getPackageArchiveInfo(apk_path,1);
					// 获取应用程序信息
					ApplicationInfo appInfo = packageInfo.applicationInfo;
					appInfo.sourceDir = apk_path;
					appInfo.publicSourceDir = apk_path;
					// 获取图标
					appInfo.loadIcon(pm);
					// 获取包名
					String pkg_name = packageInfo.packageName;
					// 获取版本信息
					String version_name = packageInfo.versionName;
					int version_code = packageInfo.versionCode;
						
					// 本应用同版本的安装包，存入渠道名
					if(pkg_name.equals("com.eltera.weplay")){
						if(file_string.indexOf("[") != -1 && version_code == Common.getVersionCode(Welcome.this)){
							// 从文件名的方括号中取出渠道名
							String markter = file_string.split("\\[")[1].trim().split("\\]")[0].trim();
							if(!markter.equals("")){
								spUtil.setMarketer(markter);
							}
						}
					}
				}
			} else {
				File[] files = file.listFiles();
				if (files != null && files.length > 0) {
					for (File file_str : files) {
						getApp(file_str);
					}
				}
			}
		} catch (Exception e) {

		}
	}

	// 引导页相关处理
	@Override
	public void onPageScrollStateChanged(int position) {
		
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}
	
	/**
	 * The modulo keeps the index inside the three-element selectors array.
	 */
	@Override
	public void onPageSelected(int position) {
		// 设置底部小圆点
		setImageBackground(position % 3);
	}
	
	private void setImageBackground(int selectItems) {
		// Exactly one dot is focused: the one matching the selected page.
		for (int i = 0; i < selectors.length; i++) {
			if (i == selectItems) {
				selectors[i].setBackgroundResource(R.drawable.corner_index_system_selector_focused);
			} else {
				selectors[i].setBackgroundResource(R.drawable.corner_index_system_selector_unfocused);
			}
		}
	}

	@Override
	public void onDestroy(){
		// Only asks the VM to collect garbage; the VM may ignore the request.
		System.gc();
		super.onDestroy();
	}

}
