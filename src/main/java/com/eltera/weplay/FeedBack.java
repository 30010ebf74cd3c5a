/*
 * Lets a logged-in user post a feedback text of at least 15 characters to a server endpoint, and
 * closes the screen when the server answers with success. onCreate builds the shared header, wires
 * the submit and back buttons, and prepares the loading dialog and the "loginState" preference
 * store. onClick then does one of three things: it redirects to Login, it rejects text that is too
 * short, or it posts the text. The JSON reply is handled in the async handler callbacks, which
 * share the loading dialog and the header progress bar.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;

/**
 * 意见反馈
 * */
public class FeedBack extends Activity implements View.OnClickListener{
	String TAG = "==FeedBack==";
	LayoutInflater inflater;
	View head,foot;//头部布局和尾部布局
	LinearLayout layoutHead,layoutFoot;//头部和尾部
	EditText et_contents;
	TextView bt_submit;
	SharedPreferenceUtil spUtil;
	RelativeLayout rl_body;
	/**
	 * Endpoint used only by the submit branch of onClick.
	 */
	String insertFeedBackUrl = "http://api.service.example/android/2014-10-10/insertFeedBack.aspx";
	
	TextView tv_title,tv_right;//标题和右侧文字
	ProgressBar pb_progress;//加载数据的进度条
	LinearLayout bt_goback,bt_right;//返回键和确定键
	Dialog dialog_loading;
	
	@SuppressWarnings("unused")
	SQLiteDatabase db;//数据库
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		BaiduLocation.getInstance().addActivity(this);
		
		inflater = LayoutInflater.from(this);
		rl_body = (RelativeLayout) findViewById(R.id.rl_body);
		bt_submit = (TextView) findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(this);
		et_contents = (EditText) findViewById(R.id.et_contents);
		
		// 头部
		head = inflater.inflate(R.layout.head_common, null);
		// The inflated header replaces whatever the head container held; removeAllViews must run
		// first, or addView would append a second header.
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("意见反馈");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right = (TextView) head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);
		// Created once and reused: it is shown just before each post and dismissed in the
		// handler's onFinish.
		dialog_loading = Common.createLoadingDialog(this, "");
		// Supplies the user id that onClick uses twice: to decide on the Login redirect, and as
		// the encrypted userid parameter.
		spUtil = new SharedPreferenceUtil(this, "loginState");
		
		// 设置自动失去焦点
		rl_body.setFocusable(true);
		rl_body.setFocusableInTouchMode(true);
		rl_body.requestFocus();
	}

	@Override
	public void onClick(View v) {
		// Moves focus to the body on every click, so the text field loses focus before the click
		// is handled.
		rl_body.setFocusable(true);
		rl_body.setFocusableInTouchMode(true);
		rl_body.requestFocus();
		switch (v.getId()) {
			case R.id.bt_submit:
				// A stored user id equal to "1000" opens Login and posts nothing; this screen
				// stays open underneath.
				if(spUtil.getUserId().equals("1000")){
					Intent intent = new Intent(this, Login.class);
					startActivity(intent);
				}else{
					String contents = et_contents.getText().toString().trim();
					// Length is counted after trim, so a text with 10 visible characters and
					// surrounding spaces is rejected. The break leaves the switch before the
					// dialog is shown.
					if(contents.length()<15){
						Common.createToastDialog(this, "内容不能少于15字", 0, false).show();
						break;
					}
					dialog_loading.show();
					pb_progress.setVisibility(View.VISIBLE);
					// The same timestamp string is both the DES key for userid and the plain
					// keycode parameter sent beside it.
					String keycode = Common.getDateTime();
					RequestParams params = new RequestParams();
					params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
					params.put("title", "");
					// Only userid is encrypted; contents go as typed, and title and type are sent
					// empty.
					params.put("contents", contents);
					params.put("type", "");
					params.put("from", "Android");
					params.put("keycode", keycode);
					AsyncHttpUtil.post(insertFeedBackUrl, params,
							new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(JSONArray jsonArray) {
									try {
										// Only the first object of the reply is read. An empty
										// array or a missing key throws a JSONException, and the
										// catch below shows the data-error toast.
										String state = jsonArray.getJSONObject(0).getString("state");
										String stateInfo = jsonArray.getJSONObject(0).getString("stateinfo");
										// The value is discarded, but a reply without statecode
										// still ends in the catch.
										jsonArray.getJSONObject(0).getString("statecode");
										if (state.equals("success")) {
											Common.createToastDialog(FeedBack.this, stateInfo,0, false).show();
											// The screen closes only on success; on any other
											// state the server's stateinfo is shown and the text
											// stays for another try.
											finish();
										}else{
											Common.createToastDialog(FeedBack.this, stateInfo,0, false).show();
										}
									} catch (Exception e) {
										Common.createToastDialog(FeedBack.this, "数据错误，请稍后再试",0, false).show();
									}
								};
								@Override
								public void onFailure(Throwable arg0) {
									Common.createToastDialog(FeedBack.this, "网络异常，请稍后再试", 0,
											false).show();
								};
								@Override
								public void onFinish() {
									// Runs after either onSuccess or onFailure, so the dialog and
									// progress bar are cleared on every outcome.
									dialog_loading.dismiss();
									pb_progress.setVisibility(View.GONE);
								};
							});
				}
				
				break;
			case R.id.bt_goback:
				// Back closes the screen without sending anything.
				finish();
				break;
			default:
				break;
		}
	}
}
