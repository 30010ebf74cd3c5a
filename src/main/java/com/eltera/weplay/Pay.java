/*
 * Shows a payment confirmation screen for one order and pays it from the user's account balance.
 * onCreate reads the order id and type from the launching Intent and the user id and latlng from
 * the loginState preferences, then calls bindPay, which posts to getPayUrl for the account email,
 * balance and total price. The password field and footer confirm button are shown only when the
 * balance covers the price. Confirming runs toPay, which posts the password to toPayUrl and, on
 * success, opens Orders and closes this screen. Both requests build a keycode the same way and
 * read state, statecode and stateinfo from the first array element.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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

public class Pay extends Activity implements View.OnClickListener {
	
	LinearLayout ll_pay;
	TextView tv_email;
	TextView tv_wealth;
	View head;
	LinearLayout bt_goback;
	TextView tv_title;
	TextView tv_right;
	ProgressBar pb_progress;
	View foot;
	TextView bt_settle_accounts;
	EditText et_paypass;
	View popup_address;
	TextView bt_select;
	TextView tv_msg;
	
	String userid;
	String latlng;
	String buyId;//订单id
	String buyType;//订单类别
	SharedPreferenceUtil spUtil;
	/**
	 * wealth and allprice stay null until bindPay gets a successful response with a non-empty
	 * email.
	 */
	Double wealth;
	Double allprice;
	
	
	String getPayUrl="http://api.paysvc.example/android/2014-10-10/getOrderPay.aspx";
	String toPayUrl="http://api.paysvc.example/android/2014-10-10/toPay.aspx";
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		BaiduLocation.getInstance().addActivity(this);
		
		ll_pay=(LinearLayout)findViewById(R.id.ll_pay);
		et_paypass=(EditText)findViewById(R.id.et_paypass);
		tv_email=(TextView)findViewById(R.id.tv_email);
		tv_wealth=(TextView)findViewById(R.id.tv_wealth);
		tv_msg=(TextView)findViewById(R.id.tv_msg);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		//创建头部标题
		head = inflater.inflate(R.layout.head_common, null);
		LinearLayout layoutHead = (LinearLayout) findViewById(R.id.head);
		// Clearing the container first means it holds only the inflated header.
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		bt_goback=(LinearLayout) head.findViewById(R.id.bt_goback);//定义后退按钮
		bt_goback.setOnClickListener(this);
		tv_title=(TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("确认付款");
		tv_right=(TextView)head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		// This header progress bar is the busy indicator for both bindPay and toPay.
		pb_progress=(ProgressBar)head.findViewById(R.id.pb_progress);
				
		
		
		foot = inflater.inflate(R.layout.foot_common, null);		
		LinearLayout layoutFoot = (LinearLayout) findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		bt_settle_accounts = (TextView) foot
				.findViewById(R.id.bt_settle_accounts);
		bt_settle_accounts.setText("确认");
		bt_settle_accounts.setOnClickListener(this);

		
		
		
		Intent i=this.getIntent();
		// The caller must pass both the buyid and buytype extras, because getStringExtra returns
		// null for a missing key and trim() would then throw.
		buyId=i.getStringExtra("buyid").trim();
		buyType=i.getStringExtra("buytype").trim();
		
		spUtil=new SharedPreferenceUtil(this, "loginState");
		// userid and latlng are read once here and reused by both requests.
		userid=spUtil.getUserId();
		latlng=spUtil.getLatlng();		
		
		// bindPay must run after foot and the header views are assigned, because it hides foot and
		// shows pb_progress at once.
		bindPay();

	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_goback:
			finish();
			break;
		case R.id.bt_settle_accounts:
			this.toPay();
			break;
		}
		
	}
	
	public void toPay(){		
		String pwd=et_paypass.getText().toString().trim();
		// The check is made after trim, so a password of only spaces counts as empty and no
		// request is sent.
		if(pwd.equals("")){
			
			Common.createToastDialog(this, "支付密码不能为空", 2000, false).show();
			
		}else{
			// The button stays disabled until onFinish re-enables it, so a second tap cannot send
			// a duplicate payment while the first is in flight.
			bt_settle_accounts.setEnabled(false);
			pb_progress.setVisibility(View.VISIBLE);
			// The same keycode is the key for both EncryptDES calls and is also sent unencrypted
			// as the keycode parameter.
			String keycode=Common.getDateTime();	
			RequestParams params = new RequestParams();
			params.put("userid",EncryptDecrypt.EncryptDES(userid,keycode));
			params.put("latlng",latlng);	
			// This request names the order fields payid and paytype, while bindPay sends the same
			// values as buyid and buytype.
			params.put("payid",buyId);
			params.put("paytype",buyType);
			params.put("pwd",EncryptDecrypt.EncryptDES(pwd,keycode));
			params.put("keycode",keycode);
			
			AsyncHttpUtil.post(toPayUrl, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONArray jsonArray) {
					try {
						// Only element 0 is read, and an empty array is treated as a missing
						// order.
						if(jsonArray.length()>0){
							
							String state = jsonArray.getJSONObject(0).getString("state");
							String statecode = jsonArray.getJSONObject(0).getString("statecode");							
							String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
							
							// finish() after starting Orders removes this screen from the back
							// stack, so Back does not return to an order that is already paid.
							if (state.equals("success")) {
								Common.createToastDialog(Pay.this, stateinfo, 3000, false).show();
								Intent i=new Intent(Pay.this, com.eltera.weplay.Orders.class);
								startActivity(i);
								finish();
							} else {
								// On pwd_error only the field is cleared, and the footer stays
								// visible so the user can retry.
								if (statecode.equals("pwd_error")) {
									et_paypass.setText("");
									Common.createToastDialog(Pay.this, stateinfo, 3000, false).show();
								} else if (statecode.equals("wealth_error")) {
									foot.setVisibility(View.GONE);
									et_paypass.setVisibility(View.GONE);
									tv_msg.setVisibility(View.VISIBLE);
									tv_msg.setText("余额不足，请先充值"+"\n(已保存订单)");
									
									Common.createToastDialog(Pay.this, stateinfo, 3000, false).show();
									
								} else {
									foot.setVisibility(View.GONE);
									et_paypass.setVisibility(View.GONE);
									tv_msg.setVisibility(View.VISIBLE);
									tv_msg.setText(stateinfo+"\n(已保存订单)");
									Common.createToastDialog(Pay.this, stateinfo, 3000, false).show();									
								}
							}
						}else {
							foot.setVisibility(View.GONE);
							Common.createToastDialog(Pay.this, "该订单不存在", 2000, false).show();
							finish();							
						}
					} catch (Exception e) {						
						Common.createToastDialog(Pay.this, "数据错误，请稍后再试", 2000, false).show();
					}									
				}

				@Override
				public void onFailure(Throwable e) {
					Common.createToastDialog(Pay.this, "网络异常，请稍后再试", 2000, false).show();
				}
				
				@Override
				public void onFinish(){		
					bt_settle_accounts.setEnabled(true);
					pb_progress.setVisibility(View.GONE);
				}
			});			
			
		}
	}
	
	
	public void bindPay(){		
		// The footer stays hidden until the balance check below decides to show it.
		foot.setVisibility(View.GONE);
		pb_progress.setVisibility(View.VISIBLE);
		String keycode=Common.getDateTime();	
				
		RequestParams params = new RequestParams();
		params.put("userid",EncryptDecrypt.EncryptDES(userid,keycode));
		params.put("latlng",latlng);
		params.put("buyid",buyId);
		params.put("buytype",buyType);
		params.put("keycode",keycode);
		
		AsyncHttpUtil.post(getPayUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					if(jsonArray.length()>0){
												
						String state = jsonArray.getJSONObject(0).getString("state");
						String statecode = jsonArray.getJSONObject(0).getString("statecode");			
						String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
						
						if (state.equals("success")) {
							String email = jsonArray.getJSONObject(0).getString("email");
							// An empty email is treated as an account error and closes the screen.
							if(!email.equals("")){
								// A non-numeric wealth or allprice makes Double.valueOf throw, and
								// the catch below handles it.
								wealth=Double.valueOf(jsonArray.getJSONObject(0).getString("wealth"));
								allprice=Double.valueOf(jsonArray.getJSONObject(0).getString("allprice"));							
								
								tv_right.setText("￥"+allprice);
								tv_wealth.setText("余额:￥"+wealth);
								tv_email.setText("账户:"+email);
								
								ll_pay.setVisibility(View.VISIBLE);
								// An equal balance is enough: with wealth 50.0 and allprice 50.0
								// the confirm UI is shown, while with allprice 60.0 only the
								// top-up message appears.
								if(wealth>=allprice){									
									foot.setVisibility(View.VISIBLE);
									et_paypass.setVisibility(View.VISIBLE);
								}else{									
									tv_msg.setVisibility(View.VISIBLE);
									tv_msg.setText("余额不足，请先充值"+"\n(已保存订单)");
								}
												
							}else {
																
								Common.createToastDialog(Pay.this, "您的账户出错，请联系星游客服", 3000, false).show();
								finish();
							}
							
						} else {
							
							Common.createToastDialog(Pay.this, stateinfo, 3000, false).show();
							finish();
						}
					}else {
						foot.setVisibility(View.GONE);
						Common.createToastDialog(Pay.this, "该订单不存在", 2000, false).show();
						finish();
						
					}
				} catch (Exception e) {
					
					Common.createToastDialog(Pay.this, "数据错误，请稍后再试", 2000, false).show();
				}									
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(Pay.this, "网络异常，请稍后再试", 2000, false).show();
			}
			
			@Override
			public void onFinish(){						
				pb_progress.setVisibility(View.GONE);
			}
		});			
		
	}
	
	@Override
	public void onDestroy() {
      super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
	  finish();
	}
}
