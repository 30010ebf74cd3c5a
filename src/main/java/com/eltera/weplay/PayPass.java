/*
 * Lets the logged-in user change the payment password. onClick on the footer button checks the
 * fields in order: an old password is entered, a new one is entered and has at least 6 characters
 * after trimming, and the confirmation is entered and matches. Only when all checks pass does it
 * call updatePassword. The oldpass and newpass fields carry the values from onClick into
 * updatePassword, so updatePassword depends on onClick running first. The request encrypts the
 * user id and both passwords with a timestamp keycode, and the button stays unclickable until the
 * request finishes.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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

import org.json.JSONArray;

public class PayPass extends Activity implements View.OnClickListener {
	
	View head;
	LinearLayout layoutHead;
	View foot;
	LinearLayout layoutFoot;
	TextView tv_title;
	LinearLayout bt_goback;
	TextView tv_right;
	LinearLayout bt_right;
	TextView bt_settle_accounts;
	
	LayoutInflater inflater;
	EditText et_oldpass;
	EditText et_newpass;
	EditText et_newpass_confirm;
	/**
	 * oldpass and newpass are set in onClick and read by updatePassword.
	 */
	String oldpass;
	String newpass;
	ProgressBar pb_progress;
	SharedPreferenceUtil spUtil;
	SQLiteDatabase db;
	
	
	String TAG="==PayPass==";
	String updatePasswordUrl="http://api.paysvc.example/android/2014-10-10/updatePassword.aspx";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_pass);
		BaiduLocation.getInstance().addActivity(this);
		inflater=LayoutInflater.from(this);
		et_oldpass=(EditText)findViewById(R.id.et_oldpass);
		et_newpass=(EditText)findViewById(R.id.et_newpass);
		et_newpass_confirm=(EditText)findViewById(R.id.et_newpass_confirm);
		
		head = inflater.inflate(R.layout.head_common, null);		
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title=(TextView)head.findViewById(R.id.tv_title);	
		tv_title.setText("支付密码");
		bt_goback=(LinearLayout) head.findViewById(R.id.bt_goback);//定义后退按钮
		bt_goback.setOnClickListener(this);
		tv_right=(TextView)head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		pb_progress=(ProgressBar)head.findViewById(R.id.pb_progress);
				
		//创建底部
		foot = inflater.inflate(R.layout.foot_common, null);		
		layoutFoot = (LinearLayout) findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		
		bt_settle_accounts = (TextView) foot.findViewById(R.id.bt_settle_accounts);
			
		bt_settle_accounts.setOnClickListener(this);
		bt_settle_accounts.setText("修改");

		spUtil=new SharedPreferenceUtil(this, "loginState");
		
		// The soft keyboard starts hidden even though the screen opens on text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_goback:
				finish();
				break;				
			case R.id.bt_settle_accounts:
				// All three inputs are trimmed, so " 123456 " is checked and sent as "123456".
				oldpass=et_oldpass.getText().toString().trim();
				if(oldpass.length()==0){
					
					Common.createToastDialog(this, "请输入原支付密码",0, false).show();
					
				}else{
				
					newpass=et_newpass.getText().toString().trim();
					if(newpass.length()==0){
						
						Common.createToastDialog(this, "请输入新支付密码", 0, false).show();
					}else{
						// The length is counted after trimming, so "12345" is rejected and
						// "123456" is accepted. No upper limit is checked.
						if(newpass.length()<6){
							
							Common.createToastDialog(this, "密码长度至少需要6位", 0, false).show();
						}else{
							String confirmPass=et_newpass_confirm.getText().toString().trim();
							if(confirmPass.length()==0){
								
								Common.createToastDialog(this, "请再次输入新密码", 0, false).show();
							}else{
								// The confirmation is compared with the trimmed new password, so a
								// difference only in surrounding spaces still matches.
								if(newpass.equals(confirmPass)){								
									this.updatePassword();
								}else{									
									Common.createToastDialog(this, "新密码输入不一致", 0, false).show();
								}
							}
						}
					}
				}
					
				break;
		}
		
	}
	
	public void updatePassword(){
		
		pb_progress.setVisibility(View.VISIBLE);
		// setClickable(false) blocks repeat taps until onFinish restores the button, whichever way
		// the request ends.
		bt_settle_accounts.setClickable(false);
		String keycode=Common.getDateTime();
				
		RequestParams params = new RequestParams();
		// One keycode is the key for all three EncryptDES values and is also sent unencrypted.
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("oldpass",EncryptDecrypt.EncryptDES(oldpass,keycode));
		params.put("newpass",EncryptDecrypt.EncryptDES(newpass,keycode));
		params.put("item","paypass");
		params.put("keycode",keycode);
		
		AsyncHttpUtil.post(updatePasswordUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					if(jsonArray.length()>0){
						String state = jsonArray.getJSONObject(0).getString("state");
						String statecode = jsonArray.getJSONObject(0).getString("statecode");
						String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");							
					
						if (state.equals("success")) {
							Common.createToastDialog(PayPass.this, stateinfo, 1, false).show();
							// On success the screen closes and returns to the previous activity.
							finish();
						} else {
							// On password_error only the old-password field is cleared, and the
							// new-password entries are kept for the retry.
							if (statecode.equals("password_error")) {
								et_oldpass.setText("");
							}
							Common.createToastDialog(PayPass.this, stateinfo,1, false).show();
						}
					}else {
						// An empty response array leaves the screen open with a generic error.
						Common.createToastDialog(PayPass.this, "数据错误，请稍后再试", 0, false).show();
					}
				} catch (Exception e) {					
					// The exception's own message is shown instead of a fixed text.
					Common.createToastDialog(PayPass.this, e.getMessage(), 0, false).show();
				}							
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(PayPass.this, "网络错误，请稍后再试", 0, false).show();
			}
			
			@Override
			public void onFinish() {
				pb_progress.setVisibility(View.GONE);
				bt_settle_accounts.setClickable(true);
			}
		});
	}
	
}
