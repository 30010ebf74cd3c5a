/*
 * Collects the pending sign-up data (email, password, name, phone, remember flag) that earlier
 * screens left in the "loginState" preferences, lets the user request an SMS verification code,
 * and submits the registration. When the server accepts, the returned account is inserted or
 * updated in the local SQLite table login_user, the login fields are stored in preferences, the
 * pending sign-up fields are cleared, and Main opens. Both requests send a date-time keycode, and
 * the same value is the DES key for the field they encrypt. The inner TimeCount locks the send
 * button while a code is still valid.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.eltera.weplay.util.AESCipher;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;

public class RegisterPhone extends Activity implements View.OnClickListener{

	private Button bt_send;//发送验证码按钮
	private Button bt_register;//注册按钮
	private Button bt_goback;//返回按钮
	private EditText et_code;//验证码
	/**
	 * Opened in onCreate and used only from the register success callback to insert or update the
	 * login_user row.
	 */
	SQLiteDatabase db;
	SharedPreferenceUtil spUtil; 
	private TimeCount time;
	String sendUrl = "http://api.service.example/android/2014-10-10/sendMobileCode.aspx";
	String registerUrl = "http://api.service.example/android/2014-10-10/Register.aspx";
    
	/**
	 * Read once in onCreate from the registration preferences, then sent unchanged (password and
	 * phone encrypted) by doRegister and doSend.
	 */
	String email = null;
	String password = null;
	String name = null;
	String phone = null;
	String remember = null;
	
	/**
	 * Filled from the first object of a successful register response before being written to
	 * SQLite and preferences.
	 */
	String _userid = null;
	String _shopid = null;
	String _email = null;
	String _password = null;
	String _photourl = null;
	String _username = null;
	String _remember = "0";//默认不记住密码
	
	JSONArray jsonArray;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_phone);	
		BaiduLocation.getInstance().addActivity(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The database file is judb in the app's private files directory, opened or created on
		// every onCreate.
		db = SQLiteDatabase.openOrCreateDatabase(this.getFilesDir().toString() + "/judb", null);
		spUtil = new SharedPreferenceUtil(this, "loginState");	
		bt_register = (Button) findViewById(R.id.bt_register);
		bt_register.setOnClickListener(this);			
		bt_send = (Button) findViewById(R.id.bt_send);
		bt_send.setOnClickListener(this);
		bt_goback = (Button)findViewById(R.id.bt_goback);
		bt_goback.setText("<返回");
		bt_goback.setOnClickListener(this);
		et_code = (EditText) findViewById(R.id.et_code);
		
		email = spUtil.getRegEmail();
		password = spUtil.getRegPassword();
		name = spUtil.getRegName();
		phone = spUtil.getRegPhone();
		remember = spUtil.getRegRepass();
				
		// An empty email means there is no pending registration, so both buttons are made
		// unclickable and no request can be sent.
		if(email.equals("")){
		
			bt_register.setClickable(false);
			bt_send.setClickable(false);
			Common.createToastDialog(RegisterPhone.this, "数据错误，请返回重新提交", 0, false).show();
		}else{
			// 600000 ms total with 1000 ms ticks: the send button stays locked for 600 seconds as
			// soon as the screen opens.
			time = new TimeCount(600000, 1000);
			time.start();
		}
		final LinearLayout ll_body = (LinearLayout)findViewById(R.id.ll_body);
		// Tapping the page body moves focus to it and hides the keyboard; returning false lets the
		// touch continue to other handlers.
		ll_body.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {		
				ll_body.setFocusable(true);
				ll_body.setFocusableInTouchMode(true);
				ll_body.requestFocus();
				InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		Intent i = null;
		switch (v.getId()) {
		case R.id.bt_goback://返回
			i = new Intent(this, Register.class);
			startActivity(i);
			finish();
			break;	
		case R.id.bt_send://发送验证码					
			if (Common.isNetworkAvailable(RegisterPhone.this)) {
				doSend();
			} else {
				Common.createToastDialog(RegisterPhone.this, "当前网络不可用，请检查网络设置", 0, false).show();
			}	
			break;
		case R.id.bt_register://注册
			// Trimmed first, so a code of only spaces counts as empty and is rejected before any
			// network check.
			String code = et_code.getText().toString().trim();
			if(code.equals("")){
				Common.createToastDialog(RegisterPhone.this, "效验码不能为空", 0, false).show();
			}else{
				if (Common.isNetworkAvailable(RegisterPhone.this)) {
					doRegister(code);
				} else {
					Common.createToastDialog(RegisterPhone.this, "当前网络不可用，请检查网络设置", 0, false).show();
				}	
			}		
			break;	
		}
	}
	
	public void doRegister(String code){
		final Dialog dialog = Common.createLoadingDialog(this, "");
		dialog.show();
		// The same time string is the DES key for the password and is also sent as keycode.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("password", EncryptDecrypt.EncryptDES(password, keycode));
		params.put("name", name);
		params.put("phone", phone);
		params.put("marketer", spUtil.getMarketer());
		params.put("code", code);	

		params.put("keycode", keycode);
		// onFinish dismisses the loading dialog after either onSuccess or onFailure, so every path
		// closes it.
		AsyncHttpUtil.post(registerUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray array) {
				try {
					// Only the first object of the response array is read; an empty array gets the
					// generic data-error toast.
					if (array.length() > 0) {
						String state = array.getJSONObject(0).getString("state");					
						String stateinfo = array.getJSONObject(0).getString("stateinfo");
						if (state.equals("success")) {
							_userid = array.getJSONObject(0).getString("userid");
							_shopid = array.getJSONObject(0).getString("shopid");
							_email = array.getJSONObject(0).getString("email");
							_password = array.getJSONObject(0).getString("pwd");
							_photourl = array.getJSONObject(0).getString("photourl");
							_username = array.getJSONObject(0).getString("name");
							_remember = remember;
							
							if(_userid != null){			
								boolean isFirstLogin = true;//第一次登陆
								// A row with this UserId already present chooses the update path
								// (which also increments LoginCount); otherwise a new row is
								// inserted.
								Cursor c = db.rawQuery("select * from login_user where UserId=?", new String[]{_userid});
								if(c.getCount()>0){
									isFirstLogin = false;	
									UpdateData(db, _userid, _shopid, _username, _password, _remember, _email, _photourl);						
								}
								if(isFirstLogin){
									insertData(db, _userid, _shopid, _username, _password, _remember, _email, _photourl);
								}
								c.close();

								//存储登录信息
								spUtil.setUserId(String.valueOf(_userid));
								spUtil.setUserName(String.valueOf(_username));
								spUtil.setPhotoUrl(String.valueOf(_photourl));
								spUtil.setShopId(String.valueOf(_shopid));
								//清空注册信息
								spUtil.setRegEmail("");
								spUtil.setRegName("");
								spUtil.setRegPassword("");
								spUtil.setRegPhone("");
								spUtil.setRegRepass("");
								//跳转到首页
								Intent intent = new Intent();
								intent.setClass(RegisterPhone.this, Main.class);
								startActivity(intent);					
								finish();
							}							
						} else {
							// The server's own stateinfo text is shown for any state other than
							// "success".
							Common.createToastDialog(RegisterPhone.this, stateinfo, 1, false).show();
						}
					} else {
						Common.createToastDialog(RegisterPhone.this, "数据错误，请稍后再试", 0, false).show();
					}
				} catch (Exception e) {
					Common.createToastDialog(RegisterPhone.this, "数据错误，请稍后再试", 0, false).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {				
				Common.createToastDialog(RegisterPhone.this, "网络异常，请稍后再试", 0, false).show();
			}	
			@Override
			public void onFinish() {				
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Values are bound by column position: null first, then user id, shop id, name, AES-encrypted
	 * password, remember flag, photo URL, AES-encrypted email, "0", and datetime() last. Note that
	 * photourl comes before email here, unlike in the parameter list. Any exception is caught and
	 * ignored, so registration still continues to preferences and Main.
	 */
	private void insertData(SQLiteDatabase db, String userid, String shopid, String username, String password, 
			String remember, String email, String photourl)
	{
		try{
			db.execSQL("insert into login_user values(null , ? , ? , ? , ? , ? , ? , ?, ?,datetime())",
				new String[]{userid, shopid, username, AESCipher.encrypt("JU", password), remember, photourl, AESCipher.encrypt("JU", email),"0"});
		}catch(Exception e){
			
		}	
	}
	
	private void UpdateData(SQLiteDatabase db, String userid, String shopid, String username, String password,
			String remember, String email, String photourl)
	{
		try{
			// Rewrites every stored field for the user, adds one to LoginCount and sets LoginDate
			// to now; failures are ignored as in insertData.
			db.execSQL("update login_user set ShopId=?,UserName=?,Password=?,Remember=?,Email=?,PhotoUrl=?,LoginCount=LoginCount+1,LoginDate=datetime() where UserId=?",
				new Object[]{shopid, username, AESCipher.encrypt("JU", password), remember, AESCipher.encrypt("JU", email), photourl, userid});
		}catch(Exception e){
			
		}
	}
	
	public void doSend(){
		final Dialog dialog = Common.createLoadingDialog(this, "");
		dialog.show();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		// The phone is DES-encrypted with this call's keycode, which is sent in the same request.
		params.put("phone", EncryptDecrypt.EncryptDES(phone, keycode));
		params.put("type", "register");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(sendUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray array) {
				try {
					if (array.length() > 0) {
						String state = array.getJSONObject(0).getString("state");
						// The value is discarded, but a missing statecode still throws and leads
						// to the data-error toast.
						array.getJSONObject(0).getString("statecode");
						String stateinfo = array.getJSONObject(0).getString("stateinfo");
						if (state.equals("success")) {
							// A successful send starts a new ten-minute countdown, which locks the
							// button again.
							time = new TimeCount(600000, 1000);
							time.start();
							Common.createToastDialog(RegisterPhone.this, "效验码已经发送（10分钟有效）", 1, false).show();
						} else {
							Common.createToastDialog(RegisterPhone.this, stateinfo, 1, false).show();
						}
					} else {
						Common.createToastDialog(RegisterPhone.this, "数据错误，请稍后再试", 0, false).show();
					}
				} catch (Exception e) {
					Common.createToastDialog(RegisterPhone.this, "数据错误，请稍后再试", 0, false).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {				
				Common.createToastDialog(RegisterPhone.this, "网络异常，请稍后再试", 0, false).show();
			}	
			@Override
			public void onFinish() {				
				dialog.dismiss();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back always goes to a fresh Register screen and closes this one, the same as the
		// on-screen back button.
		Intent i = new Intent(this, Register.class);
		startActivity(i);
		finish();
	}
	
	/**
	 * Countdown that keeps bt_send disabled and shows the seconds left, then re-enables it with a
	 * resend label when time runs out.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			bt_send.setText("重新发送");
			bt_send.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			bt_send.setClickable(false);
			// Integer division truncates: with 599500 ms left the label shows 599 seconds; the
			// first tick of a 600000 ms timer shows 599 or 600.
			bt_send.setText(millisUntilFinished / 1000 + "秒后可重新发送");
		}
	}
}
