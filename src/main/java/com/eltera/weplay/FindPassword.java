/*
 * Recovers a forgotten password in three server round trips, each driven by a button click:
 * request a verification code for a mobile number, verify that code, then set a new password.
 * onClick validates the inputs for each step. It then calls a method that posts through
 * AsyncHttpUtil, with the phone or ids DES-encrypted under a per-request keycode, and handles the
 * JSON reply in callbacks that share one loading dialog. A successful verification swaps the code
 * panel for the password panel and stores userid and oldpassword from the reply, which
 * updatePassword later sends. TimeCount locks the code button while the resend countdown runs.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

/**
 * 找回密码
 * */
public class FindPassword extends Activity implements View.OnClickListener{
	LayoutInflater inflater;
	View head,foot;//头部布局和尾部布局
	LinearLayout bt_goback;
	
	LinearLayout layoutHead,layoutFoot;//头部和尾部
	/**
	 * Replaced by a new countdown after each successful code request.
	 */
	private TimeCount time;
	TextView tv_title;
	
	EditText et_mobile,et_vcode,et_password,et_passwrod2;
	TextView bt_find,bt_getcode,bt_set;
	LinearLayout ll_code,ll_set;
	
	String sendCodeUrl = "http://api.service.example/android/2014-10-10/sendMobileCode.aspx";//发送验证码
	String findPasswordUrl = "http://api.service.example/android/2014-10-10/findPassword.aspx";//校验验证码
	String updatePasswordUrl = "http://api.service.example/android/2014-10-10/updatePassword.aspx";//重设密码
	
	/**
	 * userid and oldpassword are filled only by a successful checkCode; until then they stay
	 * empty, and updatePassword sends whatever they hold.
	 */
	String userid = "";
	String oldpassword = "";
	
	/**
	 * One loading dialog shared by all three requests, each showing it at the start and dismissing
	 * it in onFinish.
	 */
	Dialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);
		
		inflater = LayoutInflater.from(this);
		bt_find = (TextView) findViewById(R.id.bt_find);
		bt_getcode = (TextView) findViewById(R.id.bt_getcode);
		bt_find.setOnClickListener(this);
		bt_getcode.setOnClickListener(this);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_vcode = (EditText) findViewById(R.id.et_vcode);
		ll_code = (LinearLayout) findViewById(R.id.ll_code);
		ll_set = (LinearLayout) findViewById(R.id.ll_set);
		et_password = (EditText) findViewById(R.id.et_password);
		et_passwrod2 = (EditText) findViewById(R.id.et_password2);
		bt_set = (TextView) findViewById(R.id.bt_set);
		bt_set.setOnClickListener(this);
		
		// 头部
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("找回密码");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		dialog = Common.createLoadingDialog(this, "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_goback:
			{
				finish();
				break;
			}
			case R.id.bt_getcode:
			{
				String phone = et_mobile.getText().toString().trim();
				if(phone.equals("")){
					Common.createToastDialog(this, "请输入手机号码", 0, false).show();;
					break;
				}
				// A number that fails Common.isMobileNum is cleared, so the user has to retype it
				// before a code is requested.
				if(!Common.isMobileNum(phone)){
					Common.createToastDialog(this, "手机号码格式错误", 0, false)
					.show();
					et_mobile.setText("");
					break;
				}
				sendMobileCode(phone);
				break;
			}
			case R.id.bt_find:
			{
				// Verification repeats the phone checks because checkCode posts the phone again,
				// independently of the number that sendMobileCode used.
				String phone = et_mobile.getText().toString().trim();
				if(phone.equals("")){
					Common.createToastDialog(this, "请输入手机号码", 0, false).show();;
					break;
				}
				if(!Common.isMobileNum(phone)){
					Common.createToastDialog(this, "手机号码格式错误", 0, false)
					.show();
					et_mobile.setText("");
					break;
				}
				String code = et_vcode.getText().toString().trim();
				if(code.equals("")){
					Common.createToastDialog(this, "请输入效验码", 0, false).show();;
					break;
				}
				checkCode(phone, code);
				break;
			}
			case R.id.bt_set:
				String newpass = et_password.getText().toString().trim();
				// Checked after trim: empty first, then shorter than 6, so "12345" is rejected and
				// "123456" passes.
				if (newpass.length() == 0) {
					Common.createToastDialog(this, "请输入新密码", 0, false).show();
					break;
				}else if(newpass.length()<6){
					Common.createToastDialog(this, "密码长度至少需要6位", 0, false).show();
					break;
				}
				String confirmPass = et_passwrod2.getText().toString().trim();
				if (confirmPass.length() == 0) {
					Common.createToastDialog(this, "请再次输入新密码", 0, false).show();
					break;
				}
				// updatePassword runs only when both trimmed entries match exactly; on a mismatch
				// both fields are left as typed.
				if (newpass.equals(confirmPass)) {
					updatePassword(newpass);
				} else {
					Common.createToastDialog(this, "新密码输入不一致", 0, false).show();
				}
				break;

		}
	}

	public void sendMobileCode(final String phone) {
		dialog.show();
		// The timestamp serves as the DES key for the phone and is also sent as keycode, as in the
		// other two requests.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("phone", EncryptDecrypt.EncryptDES(phone, keycode));
		params.put("type", "password");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(sendCodeUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							// An empty reply array gets the same data-error toast as a parse
							// failure.
							if (jsonArray.length() > 0) {
								String state = jsonArray.getJSONObject(0).getString("state");
								String stateCode = jsonArray.getJSONObject(0).getString("statecode");
								String stateInfo = jsonArray.getJSONObject(0).getString("stateinfo");
								if (state.equals("success")) {
									SimpleDateFormat sDateFormat = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
									// statecode is expected as two yyyy-MM-dd HH:mm:ss times
									// separated by "|". Without a "|", index 1 throws and the
									// outer catch shows the data-error toast.
									String serverDate = stateCode.split("\\|")[0];
									String nowDate = stateCode.split("\\|")[1];

									Date D1 = null, D2 = null;

									try {
										// A parse failure is swallowed here; the date left null
										// then makes the subtraction below throw into the outer
										// catch.
										D1 = sDateFormat.parse(nowDate);
										D2 = sDateFormat.parse(serverDate);
									} catch (Exception e) {

									}
									// 剩余倒计时 = 2分钟 - 已过去的时间
									int date = (int) (Math.abs(D1.getTime() - D2.getTime()));
									// Remaining lock time is two minutes minus the gap between the
									// two times. For times 30 seconds apart, the gap is 30000,
									// datecount = 120000 - 30000 = 90000, and the button counts
									// down from 90 seconds. Math.abs makes the order of the two
									// times irrelevant.
									int datecount = 2*60*1000-date;
									// The 1000 ms interval makes onTick update the label once a
									// second.
									time = new TimeCount(datecount, 1000);
									time.start();
									
									Common.createToastDialog(FindPassword.this, "效验码已经发送", 1, false).show();
								} else {
									Common.createToastDialog(FindPassword.this, stateInfo, 1, false).show();

								}
							}else{
								Common.createToastDialog(FindPassword.this, "数据错误，请稍后再试", 0, false).show();
							}
						} catch (Exception e) {
							Common.createToastDialog(FindPassword.this, "数据错误，请稍后再试", 0, false).show();
							
						}
					}
					@Override
					public void onFailure(Throwable arg0) {
						Common.createToastDialog(FindPassword.this, "网络异常，请稍后再试", 0, false).show();
						
					}
					@Override
					public void onFinish() {
						dialog.dismiss();
					}
				});
		
	}
	
	/**
	 * Posts the phone (encrypted) and the code (as typed). On success it moves the screen from the
	 * code step to the password step.
	 */
	public void checkCode(final String phone,String code) {
		dialog.show();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("phone", EncryptDecrypt.EncryptDES(phone, keycode));
		params.put("code", code);
		params.put("type", "password");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(findPasswordUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							if (jsonArray.length() > 0) {
								String state = jsonArray.getJSONObject(0).getString("state");
								String stateCode = jsonArray.getJSONObject(0).getString("statecode");
								String stateInfo = jsonArray.getJSONObject(0).getString("stateinfo");
								if (state.equals("success")) {
									// Hides the phone/code panel and shows the new-password panel,
									// so bt_set becomes reachable only after a successful
									// verification.
									ll_code.setVisibility(View.GONE);
									ll_set.setVisibility(View.VISIBLE);
									// The statecode is split at "|": the first part becomes userid
									// and the second becomes oldpassword, both kept for
									// updatePassword.
									userid = stateCode.split("\\|")[0];
									oldpassword = stateCode.split("\\|")[1];
									tv_title.setText("重设密码");
								} else {
									Common.createToastDialog(FindPassword.this, stateInfo, 1, false).show();
								}
							}else{
								Common.createToastDialog(FindPassword.this, "数据错误，请稍后再试", 0, false).show();
							}
						} catch (Exception e) {
							Common.createToastDialog(FindPassword.this, "数据错误，请稍后再试", 0, false).show();
							
						}
					}
					@Override
					public void onFailure(Throwable arg0) {
						Common.createToastDialog(FindPassword.this, "网络异常，请稍后再试ex", 0, false).show();
						
					}
					@Override
					public void onFinish() {
						dialog.dismiss();
					}
				});
		
	}
	
	/**
	 * Sends userid, oldpassword and the new password, all DES-encrypted under one keycode, with
	 * item fixed to "loginpass".
	 */
	public void updatePassword(String newpass) {
		dialog.show();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(userid, keycode));
		params.put("oldpass", EncryptDecrypt.EncryptDES(oldpassword, keycode));
		params.put("newpass", EncryptDecrypt.EncryptDES(newpass, keycode));
		params.put("item", "loginpass");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(updatePasswordUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							if (jsonArray.length() > 0) {
								String state = jsonArray.getJSONObject(0).getString("state");
								jsonArray.getJSONObject(0).getString("statecode");
								String stateInfo = jsonArray.getJSONObject(0).getString("stateinfo");
								if (state.equals("success")) {
									Common.createToastDialog(FindPassword.this, "密码重设成功，请登录", 1, false).show();
									// The screen closes only after the server reports success; any
									// other state shows the server's stateinfo and keeps the
									// password panel open.
									finish();
								} else {
									Common.createToastDialog(FindPassword.this, stateInfo, 1, false).show();
								}
							}else{
								Common.createToastDialog(FindPassword.this, "数据错误，请稍后再试", 0, false).show();
							}
						} catch (Exception e) {
							Common.createToastDialog(FindPassword.this, "数据错误，请稍后再试", 0, false).show();
							
						}
					}
					
					@Override
					public void onFailure(Throwable arg0) {
						Common.createToastDialog(FindPassword.this, "网络异常，请稍后再试", 0, false).show();
						
					}
					@Override
					public void onFinish() {
						dialog.dismiss();
					}
				});
		
	}
	
	
	/* 定义一个倒计时的内部类 */
	class TimeCount extends CountDownTimer {
		/**
		 * millisInFuture comes from the server time gap computed in sendMobileCode; the interval
		 * is 1000 ms.
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}
		@Override
		public void onFinish() {
			// Restores the label and clickability, so a new code can be requested once the
			// countdown ends.
			bt_getcode.setText("获取效验码");
			bt_getcode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Clickability is turned off on every tick. CountDownTimer fires the first tick as
			// soon as it starts, so the button locks immediately.
			bt_getcode.setClickable(false);
			// Integer division truncates, so 89999 ms remaining shows "89秒".
			bt_getcode.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}
