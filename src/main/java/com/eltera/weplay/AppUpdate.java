/*
 * Shows an update-details web page under a shared header bar. onCreate inflates the common header
 * into the head container, wires its back button to finish the activity and sets the title. It
 * then calls loadUrl with the fixed update-detail address. loadUrl uses the header's progress bar,
 * so that bar must be looked up in onCreate before loadUrl runs.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.SharedPreferenceUtil;

public class AppUpdate extends Activity implements OnClickListener{
	String TAG = "==AppUpdate==";
	String updateDetailUrl = "http://api.shopapp.example/android/2014-10-10/getUpdateDetail.aspx";
	
	RelativeLayout rl_body;
	//头部
 	LinearLayout layoutHead;
	View head;
	LayoutInflater inflater;
	TextView tv_title;
	TextView tv_right;
	ProgressBar pb_progress;
	//脚
 	LinearLayout layoutFoot;
	View foot;
	
	SharedPreferenceUtil spUtil;
	LinearLayout bt_goback;
	LinearLayout bt_right;
	SQLiteDatabase db;
	
	WebView wv_details;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_update);
		
		BaiduLocation.getInstance().addActivity(this);
		
		inflater=LayoutInflater.from(this);
		rl_body = (RelativeLayout)findViewById(R.id.rl_body);
		
		wv_details = (WebView)findViewById(R.id.wv_details);
		
		//头部
		head = inflater.inflate(R.layout.head_common, null);
		// The container is cleared before the inflated header is added, so it holds exactly one
		// header, the one whose children are looked up below.
		layoutHead = (LinearLayout)findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView)head.findViewById(R.id.tv_title);
		bt_goback = (LinearLayout)head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right = (TextView)head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		pb_progress = (ProgressBar)head.findViewById(R.id.pb_progress);
		
		spUtil = new SharedPreferenceUtil(AppUpdate.this, "loginState");
		tv_title.setText("更新");
		//载入网页
		loadUrl(updateDetailUrl);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_goback:
			finish();
			break;
		}
	}
	
	/**
	 * Each call shows the bar and installs a new chrome client, which hides the bar again once
	 * that load reports 100.
	 */
	public void loadUrl(String url){
		pb_progress.setVisibility(View.VISIBLE);
		WebSettings settings = wv_details.getSettings();
		// Wide viewport plus overview mode lays the page out at its own width and zooms out to fit
		// the screen.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDefaultFontSize(14);
        wv_details.setWebChromeClient(new WebChromeClient(){
        	@Override
        	public void onProgressChanged(WebView view, int progress) {
        		pb_progress.setProgress(progress);
        		pb_progress.postInvalidate();
        		// The bar hides only at exactly 100; lower values just move it.
        		if(progress == 100){
        			pb_progress.setVisibility(View.GONE);
        		}
        	}
        });
        wv_details.loadUrl(url);
	}
	
}
