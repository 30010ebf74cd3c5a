/*
 * Lets a signed-in user change their login password and, once the server accepts the change, signs
 * them out and opens the login screen. onCreate builds the shared header and footer and wires
 * their buttons to onClick. onClick checks the three text fields in order and calls updatePassword
 * only when every check passes. updatePassword posts the DES-encrypted user id and passwords, then
 * reads the server's JSON reply. On success it clears the stored login state and moves to Login.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;

public class LoginPass extends Activity implements View.OnClickListener{
	String TAG = "==LoginPass==";
	SQLiteDatabase db;
	LayoutInflater inflater;
	View head,foot;
	TextView tv_title,tv_right,bt_settle_accounts;
	LinearLayout layoutHead,layoutFoot,bt_goback,bt_right;	
	SharedPreferenceUtil spUtil;
	ProgressBar pb_progress;
	EditText et_oldpass,et_newpass,et_newpass_confirm;
	/**
	 * oldpass and newpass are set by onClick just before updatePassword reads them, so
	 * updatePassword depends on that order.
	 */
	String updatePasswordUrl = "http://api.appserver.example/android/2014-10-10/updatePassword.aspx",oldpass,newpass;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_pass);
		BaiduLocation.getInstance().addActivity(this);
		
		inflater = LayoutInflater.from(this);
		
		et_oldpass = (EditText) findViewById(R.id.et_oldpass);
		et_newpass = (EditText) findViewById(R.id.et_newpass);
		et_newpass_confirm = (EditText) findViewById(R.id.et_newpass_confirm);
		
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		// The container is emptied first so the inflated common header becomes its only child; the
		// footer below follows the same pattern.
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("登录密码");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right = (TextView) head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);
		
		foot = inflater.inflate(R.layout.foot_common, null);
		layoutFoot = (LinearLayout) findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		bt_settle_accounts = (TextView) foot.findViewById(R.id.bt_settle_accounts);
		bt_settle_accounts.setOnClickListener(this);
		bt_settle_accounts.setText("修改");
		
		spUtil = new SharedPreferenceUtil(this, "loginState");
		
		// Keeps the soft keyboard hidden when the screen opens, even though its first widgets are
		// text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_goback:
			finish();
			break;
		case R.id.bt_settle_accounts:
			//输入检查
			oldpass = et_oldpass.getText().toString().trim();
			if(oldpass.length() == 0){
				Common.createToastDialog(this, "请输入原登录密码", Toast.LENGTH_SHORT, false).show();
				break;
			}
			newpass = et_newpass.getText().toString().trim();
			if(newpass.length() == 0){
				Common.createToastDialog(this, "请输入新登录密码", Toast.LENGTH_SHORT, false).show();
				break;
			}
			if(newpass.length() < 6){
				Common.createToastDialog(this, "密码长度至少需要6位", Toast.LENGTH_SHORT, false).show();
				break;
			}
			String newpassConfirm = et_newpass_confirm.getText().toString().trim();
			if(newpassConfirm.length() == 0){
				Common.createToastDialog(this, "请再次输入新密码", Toast.LENGTH_SHORT, false).show();
				break;
			}
			// Only a confirmation that matches exactly after trimming reaches the server call.
			if(newpass.equals(newpassConfirm)){
				updatePassword();
			}else{
				Common.createToastDialog(this, "新密码输入不一致", Toast.LENGTH_SHORT, false).show();
				break;
			}
			break;
		default:
			break;
		}
	}
	
	//提交修改登录密码
	public void updatePassword(){
		pb_progress.setVisibility(View.VISIBLE);
		// The submit button stays disabled while the request is in flight to block duplicate
		// submissions; onFinish enables it again.
		bt_settle_accounts.setClickable(false);
		// One value serves as both the DES key for every field and the plain keycode parameter
		// sent alongside them.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("oldpass", EncryptDecrypt.EncryptDES(oldpass, keycode));
		params.put("newpass", EncryptDecrypt.EncryptDES(newpass, keycode));
		params.put("item", "loginpass");
		params.put("keycode",keycode);
		AsyncHttpUtil.post(updatePasswordUrl, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONArray response) {
				try {
					// The reply must be an array whose first object holds state, statecode and
					// stateinfo. A missing key throws and is handled by the catch below.
					if(response.length() > 0){
						String state = response.getJSONObject(0).getString("state");
						String statecode = response.getJSONObject(0).getString("statecode");
						String stateinfo = response.getJSONObject(0).getString("stateinfo");
						if(state.equals("success")){
							Common.createToastDialog(LoginPass.this, stateinfo, Toast.LENGTH_LONG,false).show();
							
							// Clearing the saved account fields logs the user out. The second
							// setLastShowUpdateTime call leaves the fixed timestamp as the stored
							// value.
							spUtil.setEmail("");
							spUtil.setLastShowUpdateTime(""); 
							spUtil.setPassword("");
							spUtil.setPhotoUrl("");
							spUtil.setRemember("");
							spUtil.setUserId("");
							spUtil.setUserName("");
							spUtil.setShopId("");
							spUtil.setLastShowUpdateTime("2014-01-01 00:00:00");
							
							Intent i = new Intent(LoginPass.this,Login.class);
							startActivity(i);
							finish();
						}else{
							// On a wrong old password only that field is cleared, so the new
							// entries stay and the user can retry.
							if(statecode.equals("password_error")){
								et_oldpass.setText("");
							}
							Common.createToastDialog(LoginPass.this, stateinfo, Toast.LENGTH_LONG,false).show();
						}
					}else{
						Common.createToastDialog(LoginPass.this, "数据错误，请稍后再试", Toast.LENGTH_SHORT, false).show();
					}
				} catch (Exception e) {
					Common.createToastDialog(LoginPass.this, "数据错误，请稍后再试", Toast.LENGTH_SHORT, false).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(LoginPass.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT, false).show();
			}
			@Override
			public void onFinish() {
				// onFinish runs after either onSuccess or onFailure, so the spinner and button are
				// always restored.
				pb_progress.setVisibility(View.GONE);
				bt_settle_accounts.setClickable(true);
			}
		});
	}
}
