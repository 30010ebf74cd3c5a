/*
 * Lets the logged-in user bind a phone number to the account or remove the bound one, after
 * requesting an SMS verification code. onCreate builds the shared header and footer and picks bind
 * or unbind mode from the intent extras. onClick checks the inputs, copies them into the mobile,
 * vcode and paypass fields, then calls doSend to request a code or insertMobile to submit. A
 * successful submit flips isInsertMobile, relabels the footer button and updates the Personal
 * screen if it exists. The TimeCount held in time blocks re-sending for the rest of a two-minute
 * window, and is cancelled on a successful submit and in onDestroy.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

/**
 * 修改手机号码界面
 */
public class Mobile extends Activity implements View.OnClickListener {
	String TAG = "==Mobile==";
	View head, foot;
	/**
	 * Resend countdown; stays null until the first successful code request and is replaced on each
	 * later one.
	 */
	private TimeCount time;

	LayoutInflater inflater;
	/**
	 * Supplies the user id that insertMobile encrypts into its request.
	 */
	SharedPreferenceUtil spUtil;// 用户登录状态
	SQLiteDatabase db;
	String sendVcodeUrl = "http://api.appserver.example/android/2014-10-10/sendMobileCode.aspx";
	String insertAccountMobileUrl = "http://api.appserver.example/android/2014-10-10/insertAccountMobile.aspx";

	TextView bt_settle_accounts, bt_send;
	LinearLayout bt_right, bt_goback;
	TextView tv_title, tv_right;
	ProgressBar pb_progress;
	EditText et_mobile, et_vcode, et_paypass;

	LinearLayout layoutHead, layoutFoot;

	/**
	 * Filled by onClick just before a request; doSend and insertMobile read these fields, not the
	 * EditTexts.
	 */
	String mobile, vcode, paypass;
	/**
	 * True means the footer button binds a number; false means it deletes the binding. Set in
	 * onCreate and flipped after each successful submit.
	 */
	boolean isInsertMobile = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile);
		BaiduLocation.getInstance().addActivity(this);
		inflater = LayoutInflater.from(this);
		bt_send = (TextView) findViewById(R.id.bt_send);
		bt_send.setOnClickListener(this);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_vcode = (EditText) findViewById(R.id.et_vcode);
		et_paypass = (EditText) findViewById(R.id.et_paypass);
		

		// 头部设置开始
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		// Clears the placeholder first so it holds only the inflated header.
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("绑定手机");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		
		tv_right = (TextView) head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		
		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);
		// 头部设置完成

		// 底部设置开始
		foot = inflater.inflate(R.layout.foot_common, null);
		layoutFoot = (LinearLayout) findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		bt_settle_accounts = (TextView) foot
				.findViewById(R.id.bt_settle_accounts);
		bt_settle_accounts.setOnClickListener(this);
		// 底部设置完成
		
		this.spUtil = new SharedPreferenceUtil(Mobile.this, "loginState");
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // 键盘默认合并收起
		
		//设置该界面的按钮显示，并往textView中添加默认信息
		Intent intent=this.getIntent();
		// Only an empty "mobile" extra turns on bind mode. In every other case isInsertMobile
		// stays false, so the footer button goes down the "delete" branch, whatever its label
		// says.
		if(intent.hasExtra("mobile")){
			mobile=intent.getStringExtra("mobile");
			String isChecked=intent.getStringExtra("ischecked");
			if(mobile.equals("")){
				isInsertMobile=true;
				bt_settle_accounts.setText("绑定手机");
			}else{
				if(isChecked.equals("false")){
					bt_settle_accounts.setText("绑定手机");
					et_mobile.setText(mobile);
				}else{
					bt_settle_accounts.setText("删除绑定");
					et_mobile.setText(mobile);
					// A number the server reports as checked is shown read-only.
					et_mobile.setEnabled(false);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_goback:
			this.finish();
			break;
		case R.id.bt_send:
			// Re-read and trimmed on every press, so doSend encrypts what is typed now.
			mobile=et_mobile.getText().toString().trim();
			if(mobile.length()==0){
				Common.createToastDialog(Mobile.this, "请输入要绑定的手机号码", 0, false).show();
			}else{
				doSend();// 发送效验码
			}
			break;
		case R.id.bt_settle_accounts:
			// Both branches run the same three empty-field checks in the same order; only the type
			// passed to insertMobile differs.
			if(isInsertMobile){//绑定则插入
				mobile=et_mobile.getText().toString().trim();
				if(mobile.length()==0){
					Common.createToastDialog(Mobile.this, "请输入要绑定的手机号码，并发送校验码", 0, false).show();
				}else{
					vcode=et_vcode.getText().toString().trim();
					if(vcode.length()==0){
						Common.createToastDialog(Mobile.this, "校验码不能为空", 0, false).show();
					}else{
						paypass=et_paypass.getText().toString().trim();
						if(paypass.length()==0){
							Common.createToastDialog(Mobile.this, "支付密码不能为空", 0, false).show();
						}else{
							insertMobile("insert");
						}
					}
				}
				
			}else{
				mobile=et_mobile.getText().toString().trim();
				if(mobile.length()==0){
					Common.createToastDialog(Mobile.this, "请输入要绑定的手机号码，并发送校验码", 0, false).show();
				}else{
					vcode=et_vcode.getText().toString().trim();
					if(vcode.length()==0){
						Common.createToastDialog(Mobile.this, "校验码不能为空", 0, false).show();
					}else{
						paypass=et_paypass.getText().toString().trim();
						if(paypass.length()==0){
							Common.createToastDialog(Mobile.this, "支付密码不能为空", 0, false).show();
						}else{
							insertMobile("delete");
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * 将手机号码，效验码，支付密码提交到服务器，绑定或删除绑定
	 * @param type
	 */
	public void insertMobile(String type){
		// The progress bar and the disabled submit button stay until onFinish restores them, so
		// the user can't send a second request while one is pending.
		pb_progress.setVisibility(View.VISIBLE);
		bt_settle_accounts.setClickable(false);
		// A single keycode serves as the DES key for both userid and paypass, and it is also sent
		// unencrypted as its own parameter.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("vcode", vcode);
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("paypass", EncryptDecrypt.EncryptDES(paypass, keycode));
		params.put("keycode", keycode);
		AsyncHttpUtil.post(insertAccountMobileUrl, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					// The reply is read as an array whose first object carries state, statecode
					// and stateinfo. An empty array, or a missing key that throws into the catch,
					// gives the generic data-error toast.
					if (jsonArray.length() > 0) {
						String state = jsonArray.getJSONObject(0).getString("state");
						String statecode = jsonArray.getJSONObject(0).getString("statecode");
						String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
						if (state.equals("success")) {
							// Only statecode "delete_success" counts as an unbind; any other
							// successful statecode is treated as a new binding.
							if(statecode.equals("delete_success")){ //删除成功
								et_mobile.setText("");
								et_paypass.setText("");
								et_vcode.setText("");
								bt_settle_accounts.setText("绑定手机");
								// Personal.getInstance() may return null when that screen is not
								// alive, so its labels are updated only when it exists.
								if(Personal.getInstance()!=null){
									Personal.getInstance().bt_mobile_right_text.setText("绑定");
									Personal.getInstance().bt_mobile_text.setText("未绑定手机");
								}
								et_mobile.setEnabled(true);
								isInsertMobile=true;
							}else{ //插入成功
								et_mobile.setEnabled(false);
								isInsertMobile=false;
								et_paypass.setText("");
								et_vcode.setText("");
								bt_settle_accounts.setText("删除绑定");
								if(Personal.getInstance()!=null){
									Personal.getInstance().bt_mobile_right_text.setText("修改");
									Personal.getInstance().bt_mobile_text.setText("手机:"+mobile);
								}
							}
							// After a successful submit, any running countdown is stopped and the
							// send button is reset so a new code can be requested at once.
							if(time != null && time.isTimeOn){
								time.cancel();
							}
							bt_send.setBackgroundResource(R.drawable.button_green_selector);
							// Padding is set again because setBackgroundResource can replace it
							// with the drawable's own padding.
							bt_send.setPadding(12, 12, 12, 12);
							bt_send.setClickable(true);
							bt_send.setText("发送校验");		
						}else{
							// When state is not "success", the server's stateinfo is shown to the
							// user.
							Common.createToastDialog(Mobile.this, stateinfo, 1, false).show();
						}
					} else {
						Common.createToastDialog(Mobile.this, "数据错误，请稍后再试", 0, false).show();
					}
				} catch (Exception e) {
					Common.createToastDialog(Mobile.this, "数据错误，请稍后再试", 0, false).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(Mobile.this, "网络异常，请稍后再试", 0, false).show();
			}
			@Override
			public void onFinish() {
				pb_progress.setVisibility(View.GONE);
				bt_settle_accounts.setClickable(true);
			}
		});
	}
	
	/**
	 * 发送效验码
	 */
	public void doSend(){
		pb_progress.setVisibility(View.VISIBLE);
		bt_send.setClickable(false);
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		// Here the phone number is DES-encrypted with the keycode, while insertMobile sends mobile
		// as plain text.
		params.put("phone", EncryptDecrypt.EncryptDES(mobile, keycode));
		params.put("type", "binding");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(sendVcodeUrl, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					if (jsonArray.length() > 0) {
						String state = jsonArray.getJSONObject(0).getString("state");
						// On success, statecode holds two timestamps joined by "|". Slashes become
						// dashes so the timestamps fit the "yyyy-MM-dd HH:mm:ss" pattern below.
						String statecode = jsonArray.getJSONObject(0).getString("statecode").replace("/", "-");
						String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
						if (state.equals("success")) {
							SimpleDateFormat sDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//计算时间差
							// The first part is parsed into D2 and the second into D1; only their
							// absolute difference is used.
							String serverDate=statecode.split("\\|")[0];
							String nowDate=statecode.split("\\|")[1];
							Date D1 = null;
							Date D2 = null;
							try {
								D1 = sDateFormat.parse(nowDate);
								D2 = sDateFormat.parse(serverDate);
							} catch (Exception e) {
							}
							// The countdown runs for what remains of 120000 ms. For example,
							// timestamps 15 s apart give date=15000, so datecount=105000 and the
							// timer runs 105 s, ticking every second.
							int date=(int)Math.abs(D1.getTime()-D2.getTime());
							int datecount=120000-date;
							time = new TimeCount(datecount, 1000);
							time.start();
							Common.createToastDialog(Mobile.this, "效验码已经发送", 1, false).show();
							// The send button stays unclickable from the start of doSend; on
							// success only the countdown's onFinish makes it clickable again.
							bt_send.setBackgroundResource(R.drawable.button_gray_hover);
							bt_send.setPadding(12, 12, 12, 12);
						}else{
							// A rejected request makes the button clickable again right away,
							// since no countdown was started.
							bt_send.setClickable(true);
							Common.createToastDialog(Mobile.this, stateinfo, 1, false).show();
						}	  
					} else {
						Common.createToastDialog(Mobile.this, "数据错误，请稍后再试", 0, false).show();
					}
				} catch (Exception e) {
					Common.createToastDialog(Mobile.this, "数据错误，请稍后再试", 0, false).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				bt_send.setClickable(true);
				Common.createToastDialog(Mobile.this, "网络异常，请稍后再试", 0, false).show();
			}
			@Override
			public void onFinish() {
				// Only hides the progress bar; each branch above sets whether the send button can
				// be clicked.
				pb_progress.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onDestroy() {
		// Stopping the timer here keeps onTick and onFinish from touching views after the activity
		// is destroyed.
		if (time != null && time.isTimeOn) {
			time.cancel();
		}
		super.onDestroy();
	}

	/**
	 * 计时器设计
	 */
	class TimeCount extends CountDownTimer {
		/**
		 * Set to true on construction and cleared only in onFinish; the cancel calls elsewhere
		 * leave it unchanged.
		 */
		public boolean isTimeOn = false;
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			isTimeOn = true;
		}

		@Override
		public void onFinish() {
			// When the countdown ends, the button reads as a resend button and is clickable again.
			bt_send.setText("重新发送");
			bt_send.setBackgroundResource(R.drawable.button_green_selector);
			bt_send.setPadding(12, 12, 12, 12);
			bt_send.setClickable(true);
			isTimeOn = false;
			time.cancel();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Each tick keeps the button disabled and shows the whole seconds left; 105000 ms
			// remaining shows as "105秒".
			bt_send.setClickable(false);
			bt_send.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}
