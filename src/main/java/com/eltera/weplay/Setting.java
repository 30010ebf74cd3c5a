/*
 * Builds the settings screen: a shared header with title and back button, plus about, feedback,
 * update-check and logout buttons, all served by one click listener that switches on view id. The
 * update check shows a loading dialog and then runs UpdateManager.checkUpdate(false) on a worker
 * thread. A launch from a notification starts that check at once.
 */
package com.eltera.weplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.eltera.weplay.util.UpdateManager;

/**
 * 设置
 *
 */
public class Setting extends Activity implements OnClickListener{
	
	String TAG = "==Setting==";
	
	// 布局
	RelativeLayout rl_body;
	TextView bt_version,bt_about,bt_feedback,bt_logout;
	LinearLayout layoutHead,layoutFoot,bt_goback,bt_right;
	View head,foot;
	LayoutInflater inflater;
	TextView tv_title,tv_right;
	Dialog dialog_loading;
	ProgressBar pb_progress;
	
	// 存储
	SharedPreferenceUtil spUtil;
	SQLiteDatabase db;
	
	// 版本
	private UpdateManager mUpdateManager;
		
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Registers this screen with the BaiduLocation singleton, the same object whose exit() the
		// logout button calls.
		BaiduLocation.getInstance().addActivity(this);  // 缓存当前Activity		
		
		// 布局
		inflater = LayoutInflater.from(Setting.this);
		rl_body = (RelativeLayout)findViewById(R.id.rl_body);
		bt_about = (TextView)findViewById(R.id.bt_about);
		bt_about.setOnClickListener(this);
		bt_logout = (TextView)findViewById(R.id.bt_logout);
		bt_logout.setOnClickListener(this);
		bt_version = (TextView)findViewById(R.id.bt_version);
		bt_version.setOnClickListener(this);
		bt_feedback = (TextView)findViewById(R.id.bt_feedback);
		bt_feedback.setOnClickListener(this);
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout)findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("设置");
		bt_goback = (LinearLayout)head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right = (TextView)head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		pb_progress = (ProgressBar)head.findViewById(R.id.pb_progress);
		// The dialog is created before the UpdateManager because the manager receives it in its
		// constructor and getVersion shows it.
		dialog_loading = Common.createLoadingDialog(this, "");
		
	    // 存储
	    spUtil = new SharedPreferenceUtil(Setting.this, "loginState");
	    
	    // 更新
	    mUpdateManager = new UpdateManager(this,rl_body,dialog_loading);
	    
	    Intent i = getIntent();
	    // hasExtra is checked first so equals is never called on a missing extra; a "from" of
	    // "notification" starts the update check without a tap.
	    if(i.hasExtra("from") && i.getStringExtra("from").equals("notification")){
	    	getVersion();
	    }
	    
	    // 当前版本号
		 try {
			 // Any failure reading versionName is swallowed, and the button keeps the text set in
			 // the layout.
			 bt_version.setText("检查更新\n当前版本"+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		 }catch (Exception e) {}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_goback:
			finish();
			break;
		case R.id.bt_about:
			Bundle data = new Bundle();
			// The about page opens in Browser, which receives url, title and type as extras.
			data.putString("url", "http://api.nearby.example/html/about.aspx");
			data.putString("title", "关于近邻");
			data.putString("type", "about");
			Intent i = new Intent(Setting.this, Browser.class);
			i.putExtras(data);
			startActivity(i);
			break;
		case R.id.bt_feedback:
			Intent i2 =new Intent(Setting.this, FeedBack.class);
			startActivity(i2);
			break;
		case R.id.bt_version:
			getVersion();
			break;
		// Logout does not finish this activity directly; it defers to the BaiduLocation
		// singleton's exit().
		case R.id.bt_logout:
			// 退出
			BaiduLocation.getInstance().exit();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 检查更新
	 */
	public void getVersion(){
		// The dialog is shown on the UI thread before the worker starts, so checkUpdate(false)
		// runs off the main thread with the dialog already visible.
		dialog_loading.show();
		new Thread(){
			  public void run() {
				  mUpdateManager.checkUpdate(false);
			   }
		}.start();
	}
}
