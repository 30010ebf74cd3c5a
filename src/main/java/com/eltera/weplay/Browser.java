/*
 * Shows a web page inside the app: the URL and header title come from the launching Intent, and
 * every link followed stays in the same WebView. loadUrl applies the view settings, starts
 * loading, and drives the header's progress bar from the page's load progress until it reaches
 * 100, when the bar is hidden.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.SharedPreferenceUtil;

/**
 * 应用内浏览器（用于加载H5）
 */
public class Browser extends Activity implements View.OnClickListener {
	String TAG = "==Browser==";
  	 
	LayoutInflater inflater;
	RelativeLayout rl_body;
	View head;
	LinearLayout layoutHead;
	LinearLayout bt_goback;
    LinearLayout bt_right;
    TextView tv_title;
    TextView tv_right;
    View foot;
    LinearLayout layoutFoot;
	
	WebView wv_details;
	
	String url;
	String title;
	String type;	
	 
	SQLiteDatabase db;
	SharedPreferenceUtil spUtil;
	
	ProgressBar pb_progress;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		
		BaiduLocation.getInstance().addActivity(this);
		
		inflater = LayoutInflater.from(this);
		
		rl_body = (RelativeLayout) findViewById(R.id.rl_body);
		wv_details = (WebView)this.findViewById(R.id.wv_details);
		// Loading the URL in this view and returning true keeps every followed link inside the app
		// instead of handing it to another app.
		wv_details.setWebViewClient(new WebViewClient() { 
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) { 
		        view.loadUrl(url); 
		        return true;         
		    }		    
		}); 
		
		head = inflater.inflate(R.layout.head_close, null);
		
		layoutHead = (LinearLayout) findViewById(R.id.head);
		// The head_close header replaces whatever the container held, so it appears only once.
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);	
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
        tv_right = (TextView) head.findViewById(R.id.tv_right);
        tv_right.setTextSize(16f);
        pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);
        
		spUtil = new SharedPreferenceUtil(Browser.this, "loginState"); 

		Intent intent = getIntent();
		// Extras are read only when both url and title are present; type is read alongside them.
		if (intent.hasExtra("url") && intent.hasExtra("title")) {
			url = intent.getStringExtra("url");		
			title = intent.getStringExtra("title");
			type = intent.getStringExtra("type");
		} 
		
		tv_title.setText(title);
		loadUrl(url);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_goback:
			
			finish();			
			break;
		}		
	} 
	
	/**
	 * Settings are reapplied on every call; a wide viewport with overview mode scales the page to
	 * fit the screen width.
	 */
	public void loadUrl(String url){
		pb_progress.setVisibility(View.VISIBLE);
		
		WebSettings settings = wv_details.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDefaultFontSize(14);
		
		wv_details.setWebChromeClient(new WebChromeClient() {  
  
			@Override
			public void onProgressChanged(WebView view, int progress) {  

				// Progress runs from 0 to 100; the bar is hidden at 100 and shown again by the
				// next loadUrl call.
				pb_progress.setProgress(progress);      // 设置进度值  
				pb_progress.postInvalidate();
				if(progress == 100){
					
					pb_progress.setVisibility(View.GONE);
				}
			}  
        });  
        
		wv_details.loadUrl(url);
	}
}
