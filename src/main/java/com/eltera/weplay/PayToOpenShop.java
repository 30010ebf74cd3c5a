/*
 * Lets a merchant pay the fee to open a shop: on creation it asks the server for the fee
 * breakdown, shows the deposit and service tips and the total, and compares the user's balance
 * with the total. Only when the balance covers the total is the footer with the confirm button and
 * the pay-password field shown. Confirming posts the password and the deposit, years and total
 * values saved from the first response. On success it updates the ShopHome instance to its serving
 * state and closes. The fee fields are shared state, so the first request must succeed before
 * confirming.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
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

//商家入驻支付开店费用
public class PayToOpenShop extends Activity implements View.OnClickListener{
	String TAG="==toopen==";
	public LinearLayout layoutHead,layoutFoot;
	public LinearLayout bt_goback,bt_right;
	TextView bt_settle_accounts;
	public TextView tv_title,tv_right;
	EditText et_paypass;
	ProgressBar pb_progress;
	View head,foot;
	LayoutInflater inflater;
	SQLiteDatabase db;
	SharedPreferenceUtil spUtil;
	String getPayToOpenShopUrl="http://api.shop-service.example/android/2014-10-10/getPayToOpenShop.aspx";
	String insertPayToOpenShopUrl="http://api.shop-service.example/android/2014-10-10/insertPayToOpenShop.aspx";
	/**
	 * Filled only by the fee response in bindPayToShop and read by insertPaytoShop; they stay null
	 * until that response arrives.
	 */
	String deposit,dtip,service,stip,total,wealth,years;
	Dialog dialog_loading;
	TextView tv_deposit,tv_service,tv_total,tv_tips;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_to_open_shop);
		BaiduLocation.getInstance().addActivity(this);
		
		et_paypass=(EditText)findViewById(R.id.et_paypass);
		tv_deposit=(TextView)findViewById(R.id.tv_deposit);
		tv_service=(TextView)findViewById(R.id.tv_service);
		tv_total=(TextView)findViewById(R.id.tv_total);
		tv_tips=(TextView)findViewById(R.id.tv_tips);	
		
		//导入头部
		inflater=LayoutInflater.from(this);
		head=inflater.inflate(R.layout.head_common, null);
		layoutHead=(LinearLayout)findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);	
		tv_title=(TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("支付费用");
		bt_goback=(LinearLayout)head.findViewById(R.id.bt_goback);
		
		//点击头部左方回退
		bt_goback.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		
		tv_right=(TextView)head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		pb_progress=(ProgressBar)head.findViewById(R.id.pb_progress);		
		bt_right=(LinearLayout)head.findViewById(R.id.bt_right);
		
		//导入尾部
		foot=inflater.inflate(R.layout.foot_common,null);
		// The footer starts hidden so the confirm button cannot be tapped before the balance check
		// in bindPayToShop reveals it.
		foot.setVisibility(View.GONE);
		layoutFoot=(LinearLayout)findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		foot.setVisibility(View.GONE);
		
		bt_settle_accounts=(TextView)foot.findViewById(R.id.bt_settle_accounts);
		bt_settle_accounts.setText("确认开启");
		
		//点击尾部确认开启
		bt_settle_accounts.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				insertPaytoShop();//确认商家提交入驻
			}
		});
		
		// Supplies the user id for both requests, so it must be set before bindPayToShop runs on
		// the next lines.
		spUtil=new SharedPreferenceUtil(this,"loginState");
		// Created once and reused: insertPaytoShop shows it and its onFinish dismisses it.
		dialog_loading=Common.createLoadingDialog(PayToOpenShop.this, "");
		bindPayToShop();
	}
	
	public void onClick(View v){
		switch(v.getId()){
		}
	}
	
	//开启页面的需要费用
	public void bindPayToShop(){		
		pb_progress.setVisibility(View.VISIBLE);				
		// The same keycode is the DES key for every encrypted field and is also sent unencrypted
		// as its own parameter.
		String keycode=Common.getDateTime();
		RequestParams params=new RequestParams();		
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getPayToOpenShopUrl, params, new JsonHttpResponseHandler(){
			public void onSuccess(JSONArray jsonArry){								
				try{						
					// An empty array counts as bad data: it shows an error toast and closes the
					// screen.
					if(jsonArry.length()>0){
						deposit=jsonArry.getJSONObject(0).getString("deposit");
						dtip=jsonArry.getJSONObject(0).getString("dtip");
						service=jsonArry.getJSONObject(0).getString("service");
						stip=jsonArry.getJSONObject(0).getString("stip");
						total=jsonArry.getJSONObject(0).getString("total");
						wealth=jsonArry.getJSONObject(0).getString("wealth");
						years=jsonArry.getJSONObject(0).getString("years");											
						tv_deposit.setText(dtip);
						tv_service.setText(stip);
						tv_right.setText("￥"+total);
												
						// The values are parsed as numbers, so a non-numeric value throws and
						// lands in the catch below, which closes the screen. With wealth "50" and
						// total "120", 50 < 120, so the tip is shown and the footer stays hidden.
						if(Double.valueOf(wealth)>=Double.valueOf(total)){//余额足
							foot.setVisibility(View.VISIBLE);
							et_paypass.setVisibility(View.VISIBLE);
						}else{
							tv_tips.setText("当前余额不足，请先充值");
							tv_tips.setVisibility(View.VISIBLE);														
						}
																					
					}else{
						Common.createToastDialog(PayToOpenShop.this, "数据错误，请稍后再试",0, false).show();
						finish();
					}
				}catch(Exception e){						
					Common.createToastDialog(PayToOpenShop.this, "数据错误，请稍后再试",0, false).show();
					finish();
				}		
			}
			public void onFailure(Throwable e){
				Common.createToastDialog(PayToOpenShop.this, "网络异常，请稍后再试",0, false).show();
				finish();
			}
			// Runs after success or failure, so the header spinner is always hidden.
			public void onFinish(){
				pb_progress.setVisibility(View.GONE);
				
			}
		});
	}
	
	//商家提交入驻
	@SuppressWarnings("deprecation")
	public void insertPaytoShop(){
		String pass=et_paypass.getText().toString().trim();
		// Because the text is trimmed, a password of only spaces is rejected here as empty.
		if(pass.equals("")){
			Common.createToastDialog(PayToOpenShop.this, "支付密码不能为空", 2000, false).show();
		}else{		
			pb_progress.setVisibility(View.VISIBLE);	
			dialog_loading.show();
			try{				
				String keycode=Common.getDateTime();
				RequestParams params=new RequestParams();				
				params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
				params.put("paypass", EncryptDecrypt.EncryptDES(pass, keycode));
				// These are the values saved by bindPayToShop, so the amounts the user confirms
				// match what was displayed.
				params.put("deposit",EncryptDecrypt.EncryptDES(deposit, keycode));
				params.put("years",EncryptDecrypt.EncryptDES(years, keycode));
				params.put("totalprice",EncryptDecrypt.EncryptDES(total, keycode));
				params.put("keycode", keycode);
				AsyncHttpUtil.post(insertPayToOpenShopUrl, params, new JsonHttpResponseHandler(){
					public void onSuccess(JSONArray jsonArry){
						try{
							if(jsonArry.length()>0){
								String state=jsonArry.getJSONObject(0).getString("state");
								jsonArry.getJSONObject(0).getString("statecode");
								String stateinfo=jsonArry.getJSONObject(0).getString("stateinfo");																																				
								// On any other state the server's message is shown and the screen
								// stays open, so the user can correct the password and retry.
								if(state.equals("success")){
									//开启成功
									Common.createToastDialog(PayToOpenShop.this, stateinfo, 0, false).show();
									// Works through the static ShopHome instance: the shop data is
									// reloaded, the register area and footer are hidden, and the
									// right control is switched to the serving state before this
									// screen closes.
									ShopHome.getInstance().bindShop();//刷新商家主页									
									//隐藏底部需要按钮，显示为主页
									ShopHome.getInstance().ll_register_shop.setVisibility(View.GONE);
									ShopHome.getInstance().layoutFoot.setVisibility(View.GONE);	
									ShopHome.getInstance().rightCtrl="state";
									ShopHome.getInstance().tv_right.setText("服务中");									
									finish();//关闭界面
								}else{									
									Common.createToastDialog(PayToOpenShop.this, stateinfo, 0, false).show();
								}
							}else{
								Common.createToastDialog(PayToOpenShop.this, "数据错误，请稍后再试",0, false).show();
								finish();
							}
						}catch(Exception e){
							Common.createToastDialog(PayToOpenShop.this, "数据错误，请稍后再试",0, false).show();
							finish();
						}
						
					}
					public void onFailure(Throwable e){
						Common.createToastDialog(PayToOpenShop.this, "网络异常，请稍后再试",0, false).show();
						finish();
					}
					// Hides both the spinner and the loading dialog whatever the outcome, undoing
					// the steps that came before the request.
					public void onFinish(){
						pb_progress.setVisibility(View.GONE);
						dialog_loading.dismiss();
					}
				});
			}catch(Exception e){
			}				
		}
	}

}
