/*
 * Shows the logged-in user's courier and referral dashboard, lets an unregistered user sign up,
 * and opens pop-ups for withdrawal, recharge and a daily pickup QR code. onCreate wires the views
 * and listeners, then calls getTasker. Its reply either fills the account panel and caches the
 * balances, or swaps in the registration form. Every request posts the user ID encrypted with a
 * per-request keycode, reads only the first JSON object of the reply, and branches on its state
 * and statecode. showPopupWithdraw records withdrawType and must run before the submit button,
 * whose taskerWithdraw sends that type and reloads with getTasker on success.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.google.zxing.WriterException;
import com.eltera.util.OverScrollView;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zxing.encoding.EncodingHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

/**
 * Handles most clicks itself in onClick, routing by view ID; the header button and the two pop-up
 * back buttons use their own anonymous listeners.
 */
public class Tasker extends Activity implements OnClickListener{
	String TAG = "==Tasker==";
	/**
	 * Endpoints posted to by registerTasker, getTasker, taskerWithdraw and getTopicShare; all
	 * replies are parsed as a JSON array.
	 */
	String registerTaskerUrl = "http://api.shopapp.example/android/2014-10-10/registerTasker.aspx";
	String getTaskerUrl = "http://api.shopapp.example/android/2014-10-10/getTasker.aspx";
	String taskerWithdrawUrl = "http://api.shopapp.example/android/2014-10-10/taskerWithdraw.aspx";	
	String getTopicShareUrl = "http://api.shopapp.example/android/2014-10-10/getTop1TopicShare.aspx";	
	
	LinearLayout bt_goback,bt_right,ll_tasker_register,ll_tasker,bt_tasker_why;
	RelativeLayout bt_marketer_how,bt_tasker_center,bt_tasker_now,bt_share,rl_body;
	TextView tv_tasker_finished,tv_tasker_now,tv_tasker_totalprice;
	TextView bt_marketer_why,bt_marketer_withdraw,bt_register,
			 bt_tasker_withdraw,bt_tasker_recharge,bt_tasker_get,bt_tasker_check;
	TextView tv_right,tv_title;
	TextView tv_marketer_account,tv_marketer_how,tv_marketer_shops,tv_marketer_shopsin,tv_marketer_users,tv_marketer_userstrade;
	TextView tv_tasker_center,tv_tasker_deposit;
	EditText et_name,et_phone;
	ImageView iv_qrcode;
	
	/**
	 * Set by showPopupWithdraw to marketer_withdraw, tasker_withdraw or tasker_recharge, and sent
	 * unchanged as the type parameter by taskerWithdraw; stays empty until a pop-up has been
	 * opened.
	 */
	String withdrawType = "";
	/**
	 * Cached from the last successful getTasker and read only for the pop-up tips; before that
	 * they are null, and string concatenation then shows the text null.
	 */
	Double account,wealth,deposit;
	
	ProgressBar pb_progress;
	
	View head,foot;
    LinearLayout layoutHead,layoutFoot;	
    LayoutInflater inflater;
    OverScrollView sv_details;
    
    SharedPreferenceUtil spUtil;
	SQLiteDatabase db;
	Dialog dialog_loading;
	
	/**
	 * Filled from the getTopicShare reply just before the share sheet opens; nothing else in this
	 * class reads them.
	 */
	String shareTitle = "";
	String shareImage = "";
	String shareText = "";
	String shareUrl = ""; 
	
	/**
	 * The withdraw view is inflated once in onCreate and handed to a new PopupWindow on every
	 * showPopupWithdraw, so these child references stay valid across openings.
	 */
	View v_popup_withdraw;
	EditText et_popup_withdraw_price,et_popup_withdraw_paypass;
	TextView bt_popup_withdraw_submit,tv_popup_withdraw_tips,tv_popup_withdraw_right,tv_popup_withdraw_title;
	ProgressBar pb_popup_withdraw_progress;	
	LinearLayout bt_popup_withdraw_goback;
	public PopupWindow popup_withdraw;
	
	/**
	 * Like the withdraw pop-up, this view is inflated once and reused by each new PopupWindow in
	 * showPopupQrcode.
	 */
	View v_popup_qrcode;
	TextView tv_popup_qrcode_tips;
	LinearLayout bt_popup_qrcode_goback;
	PopupWindow popup_qrcode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tasker);
		
		BaiduLocation.getInstance().addActivity(this);
		
		inflater = LayoutInflater.from(this);
		
		rl_body = (RelativeLayout) findViewById(R.id.rl_body);
		sv_details = (OverScrollView) findViewById(R.id.sv_details);
		ll_tasker = (LinearLayout) findViewById(R.id.ll_tasker); 
		ll_tasker_register = (LinearLayout) findViewById(R.id.ll_tasker_register); 
		tv_marketer_account = (TextView) findViewById(R.id.tv_marketer_account);
		tv_marketer_how = (TextView) findViewById(R.id.tv_marketer_how);
		tv_marketer_shops = (TextView) findViewById(R.id.tv_marketer_shops);
		tv_marketer_shopsin = (TextView) findViewById(R.id.tv_marketer_shopsin);
		tv_marketer_users = (TextView) findViewById(R.id.tv_marketer_users);
		tv_marketer_userstrade = (TextView) findViewById(R.id.tv_marketer_userstrade);
		tv_tasker_center = (TextView) findViewById(R.id.tv_tasker_center);
		tv_tasker_deposit = (TextView) findViewById(R.id.tv_tasker_deposit);
		tv_tasker_finished = (TextView) findViewById(R.id.tv_tasker_finished);
		tv_tasker_now = (TextView) findViewById(R.id.tv_tasker_now);
		tv_tasker_totalprice = (TextView) findViewById(R.id.tv_tasker_totalprice);
		et_name = (EditText) findViewById(R.id.et_name);
		et_phone = (EditText) findViewById(R.id.et_phone);
		
		bt_marketer_how = (RelativeLayout) findViewById(R.id.bt_marketer_how);
		bt_tasker_center = (RelativeLayout) findViewById(R.id.bt_tasker_center);
		bt_tasker_now = (RelativeLayout) findViewById(R.id.bt_tasker_now);
		bt_share = (RelativeLayout) findViewById(R.id.bt_share);
		bt_marketer_how.setOnClickListener(this);
		bt_tasker_center.setOnClickListener(this);
		bt_tasker_now.setOnClickListener(this);
		bt_share.setOnClickListener(this);
		
		bt_marketer_why = (TextView) findViewById(R.id.bt_marketer_why);
		bt_marketer_why.setOnClickListener(this);
		bt_marketer_withdraw = (TextView) findViewById(R.id.bt_marketer_withdraw);
		bt_marketer_withdraw.setOnClickListener(this);
		bt_register = (TextView) findViewById(R.id.bt_register);
		bt_register.setOnClickListener(this);
		bt_tasker_check = (TextView) findViewById(R.id.bt_tasker_check);
		bt_tasker_check.setOnClickListener(this);
		bt_tasker_get = (TextView) findViewById(R.id.bt_tasker_get);
		bt_tasker_get.setOnClickListener(this);
		bt_tasker_why = (LinearLayout) findViewById(R.id.bt_tasker_why);
		bt_tasker_why.setOnClickListener(this);
		bt_tasker_withdraw = (TextView) findViewById(R.id.bt_tasker_withdraw);
		bt_tasker_withdraw.setOnClickListener(this);
		bt_tasker_recharge = (TextView) findViewById(R.id.bt_tasker_recharge);
		bt_tasker_recharge.setOnClickListener(this);
		
		// The shared header layout is inflated and placed into the head container; clearing the
		// container first leaves exactly one child there.
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("快送专员");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right = (TextView) head.findViewById(R.id.tv_right);
		tv_right.setTextColor(getResources().getColorStateList(R.drawable.text_blue_selector));
		tv_right.setTextSize(16);
		tv_right.setText("接单");
		bt_right = (LinearLayout) head.findViewById(R.id.bt_right);
		// The header button shows the same daily pickup code as bt_tasker_get. spUtil is assigned
		// further down, which works because the listener only runs after onCreate returns.
		bt_right.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
                //yyyyMMdd 格式的SimpleDateFormat，用于格式化当前日期
                SimpleDateFormat   sDateFormat   =   new   SimpleDateFormat("yyyyMMdd");   
                SimpleDateFormat   sDateFormat_Day   =   new   SimpleDateFormat("dd");   
                String nowDate = sDateFormat.format(new Date());   
                String nowDay = sDateFormat_Day.format(new Date()); 
                String taskerUserId = spUtil.getUserId();
                //日期与用户ID各减去当天日数的3倍，每天生成不同的接单码
                String strDate = (Integer.valueOf(nowDate) - Integer.valueOf(nowDay)*3) + "";
                String strTasker = (Integer.valueOf(taskerUserId) - Integer.valueOf(nowDay)*3) + "";
                // The code is the first four digits of the shifted date, then the shifted ID, then
                // digits four to eight. substring assumes strDate still has eight digits, and
                // Integer.valueOf needs the stored user ID to be a plain decimal integer.
                String code = strDate.substring(0, 4) + strTasker + strDate.substring(4,8);
				showPopupQrcode(code);	
			}
			
		});
		// pb_progress lives in the header, so it can only be looked up after the header is
		// inflated; getTasker at the end of onCreate uses it.
		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);
		
		//提现弹窗
		v_popup_withdraw = inflater.inflate(R.layout.popup_tasker_withdraw, null);
		tv_popup_withdraw_right = (TextView) v_popup_withdraw.findViewById(R.id.tv_popup_withdraw_right);
		tv_popup_withdraw_tips = (TextView) v_popup_withdraw.findViewById(R.id.tv_popup_withdraw_tips);
		tv_popup_withdraw_title = (TextView) v_popup_withdraw.findViewById(R.id.tv_popup_withdraw_title);
		et_popup_withdraw_price = (EditText) v_popup_withdraw.findViewById(R.id.et_popup_withdraw_price);
		et_popup_withdraw_paypass = (EditText) v_popup_withdraw.findViewById(R.id.et_popup_withdraw_paypass);
		pb_popup_withdraw_progress = (ProgressBar) v_popup_withdraw.findViewById(R.id.pb_popup_withdraw_progress);
		bt_popup_withdraw_submit = (TextView) v_popup_withdraw.findViewById(R.id.bt_popup_withdraw_submit);
		bt_popup_withdraw_submit.setOnClickListener(this);
		bt_popup_withdraw_goback = (LinearLayout) v_popup_withdraw.findViewById(R.id.bt_popup_withdraw_goback);
		// Closes only this pop-up; the null check guards a tap before any PopupWindow has been
		// created.
		bt_popup_withdraw_goback.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(popup_withdraw != null)
					popup_withdraw.dismiss();
			}
			
		});
		
		//二维码弹窗
		v_popup_qrcode = inflater.inflate(R.layout.popup_tasker_qrcode, null);
		iv_qrcode = (ImageView) v_popup_qrcode.findViewById(R.id.iv_qrcode);
		tv_popup_qrcode_tips = (TextView) v_popup_qrcode.findViewById(R.id.tv_popup_qrcode_tips);
		bt_popup_qrcode_goback = (LinearLayout) v_popup_qrcode.findViewById(R.id.bt_popup_qrcode_goback);
		bt_popup_qrcode_goback.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(popup_qrcode != null)
					popup_qrcode.dismiss();
			}
			
		});

		
		// spUtil and dialog_loading must exist before getTasker below, which reads the user ID and
		// shows the dialog.
		spUtil = new SharedPreferenceUtil(this,"loginState");
		db = SQLiteDatabase.openOrCreateDatabase(this.getFilesDir().toString() + "/judb", null);
		dialog_loading = Common.createLoadingDialog(this, "");
		
		// Initial load: the reply decides whether the dashboard or the registration form becomes
		// visible.
		getTasker();
	}
	
	public void onClick(View v){
		switch(v.getId()){
			case R.id.bt_goback:
				finish();
				break;
			case R.id.bt_register:
				// Both fields are trimmed and must be non-empty; break leaves the switch so no
				// request is sent.
				String name = et_name.getText().toString().trim();
				if(name.length()==0){
					Common.createToastDialog(this, "姓名不能为空", Toast.LENGTH_SHORT, false).show(); 
					break;
				}
				String phone = et_phone.getText().toString().trim();
				if(phone.length()==0){
					Common.createToastDialog(this, "电话不能为空", Toast.LENGTH_SHORT, false).show(); 
					break;
				}
				registerTasker(name,phone);
				break;
			case R.id.bt_share:
				getTopicShare();				
				break;
			// The three money buttons share one pop-up and one submit path; only the type passed
			// here differs, and it becomes withdrawType.
			case R.id.bt_marketer_withdraw:
				//推广提现
				showPopupWithdraw("marketer_withdraw");
				break;
				
			case R.id.bt_tasker_why:
	    		// Browser receives the page title, address and a type extra through the Bundle.
	    		Bundle dataTaskerDeposit = new Bundle();
	    		dataTaskerDeposit.putString("title", "什么是信用额度？");
	    		dataTaskerDeposit.putString("url", "http://api.shopapp.example/html/whatIsTaskerDeposit.aspx");																
	    		dataTaskerDeposit.putString("type", "tasker");
	    		Intent iTaskerDeposit = new Intent(this,Browser.class);
	    		iTaskerDeposit.putExtras(dataTaskerDeposit);		     
	    		startActivity(iTaskerDeposit);		     
				break;
			case R.id.bt_tasker_withdraw:
				//专员提现
				showPopupWithdraw("tasker_withdraw");
				break;
			case R.id.bt_tasker_recharge:
				//充值
				showPopupWithdraw("tasker_recharge");
				break;				
			case R.id.bt_tasker_now:
				//正在快送
				Intent iNow = new Intent(this,TaskShip.class);
	    		startActivity(iNow);
				break;				
			case R.id.bt_tasker_center:
				//快送中心
				Intent iCenter = new Intent(this,TaskCenter.class);
	    		startActivity(iCenter);
				break;	
			case R.id.bt_tasker_get:
				//按天计算，一天有效
                //yyyyMMdd 格式的SimpleDateFormat，用于格式化当前日期
                SimpleDateFormat   sDateFormat   =   new   SimpleDateFormat("yyyyMMdd");   
                SimpleDateFormat   sDateFormat_Day   =   new   SimpleDateFormat("dd");   
                String nowDate = sDateFormat.format(new Date());   
                String nowDay = sDateFormat_Day.format(new Date()); 
                String taskerUserId = spUtil.getUserId();
                //日期与用户ID各减去当天日数的3倍，每天生成不同的接单码
                String strDate = (Integer.valueOf(nowDate) - Integer.valueOf(nowDay)*3) + "";
                String strTasker = (Integer.valueOf(taskerUserId) - Integer.valueOf(nowDay)*3) + "";
                String code = strDate.substring(0, 4) + strTasker + strDate.substring(4,8);
				showPopupQrcode(code);
				break;				
			case R.id.bt_marketer_how:
				//跳转   如何推广赚钱
	    		Bundle dataMarketHow = new Bundle();
	    		dataMarketHow.putString("title", "如何推广赚钱？");
	    		// The user ID is appended to the page address as the m parameter.
	    		dataMarketHow.putString("url", "http://api.shopapp.example/html/whatIsMarketer.aspx?m="+spUtil.getUserId());																
	    		dataMarketHow.putString("type", "tasker");
	    		Intent iMarketHow = new Intent(this,Browser.class);
	    		iMarketHow.putExtras(dataMarketHow);		     
	    		startActivity(iMarketHow);
				break;
			case R.id.bt_popup_withdraw_submit:
				//专员提现
				String price = et_popup_withdraw_price.getText().toString().trim();
				String paypass = et_popup_withdraw_paypass.getText().toString().trim();
				if(price.length()==0){
					Common.createToastDialog(this, "金额不能为空", Toast.LENGTH_SHORT, false).show();
					break;
				}
				// The parse only validates. The trimmed text, not the parsed number, is sent, and
				// Double.valueOf also accepts forms like -5 or 1e3 despite the 0.00 message.
				try{
					Double.valueOf(price);
				}catch(Exception e){
					Common.createToastDialog(this, "金额格式错误，只能为0.00格式", Toast.LENGTH_SHORT, false).show();
					break;
				}
				if(paypass.length()==0){
					Common.createToastDialog(this, "支付密码不能为空", Toast.LENGTH_SHORT, false).show();
					break;
				}
				taskerWithdraw(price, paypass);				
				break;
		}		
	}
	
    /**
     * Fetches one topic and opens the OnekeyShare sheet with it; a non-success state closes this
     * activity.
     */
    public void getTopicShare(){
		dialog_loading.show();
		pb_progress.setVisibility(View.VISIBLE);
		// keycode is both the DES key for userid and a plain parameter in the same request, so
		// each request carries the key its value was encrypted with.
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("keycode",keycode);
		AsyncHttpUtil.post(getTopicShareUrl, params, new JsonHttpResponseHandler() {
	    	public void onSuccess(JSONArray jsonArray) {
	    		try{
					// Only the first object of the reply array is read. A missing field throws
					// JSONException, which the catch turns into the generic data-error toast.
					String state = jsonArray.getJSONObject(0).getString("state");
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
					String statecode = jsonArray.getJSONObject(0).getString("statecode");		
					if(state.equals("success")){
						shareTitle = Common.DecodeJsonContent((jsonArray.getJSONObject(0).getString("title")));
						shareText = Common.DecodeJsonContent((jsonArray.getJSONObject(0).getString("summary")));
						shareImage = jsonArray.getJSONObject(0).getString("cover");
						String _id = jsonArray.getJSONObject(0).getString("id");
						// The share link combines the user ID with the topic ID from the reply.
						shareUrl = "http://www.shopapp.example/share.aspx?m="+spUtil.getUserId() + "&reto=topic." + _id; 
					    // ShareSDK is initialised on every share, before OnekeyShare is built.
					    ShareSDK.initSDK(Tasker.this);
					    OnekeyShare oks = new OnekeyShare();
					    oks.setTitle(shareTitle);
					    oks.setText(shareText);  
					    oks.setTitleUrl(shareUrl);
					    oks.setImageUrl(shareImage);
					    oks.setUrl(shareUrl); 
					    //启动分享GUI  
					    oks.show(Tasker.this);						
					}else{
						Common.createToastDialog(Tasker.this, stateinfo, Toast.LENGTH_SHORT, false).show();
						// A failed state closes the whole activity after the toast, while a JSON
						// or network error keeps it open.
						finish();
					}
				}catch (Exception e) {
					Common.createToastDialog(Tasker.this, "数据错误，请稍后再试", Toast.LENGTH_SHORT, false).show();
				}				
			}
			public void onFailure(Throwable arg0) {
				Common.createToastDialog(Tasker.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT, false).show();
			} 
	    	// onFinish runs after either onSuccess or onFailure, so the loading indicators are
	    	// always cleared.
	    	public void onFinish() {
	    		pb_progress.setVisibility(View.GONE);
				dialog_loading.dismiss();
	    	}			
		});				
    }	
	
	/**
	 * Posts price, the encrypted pay password and withdrawType. The submit button stays disabled
	 * until onFinish, so a second tap cannot send a duplicate while the request is in flight.
	 */
	public void taskerWithdraw(String price, String paypass){
		pb_popup_withdraw_progress.setVisibility(View.VISIBLE);
		bt_popup_withdraw_submit.setEnabled(false);
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("type",withdrawType);
		params.put("price",price);
		params.put("paypass",EncryptDecrypt.EncryptDES(paypass, keycode));
		params.put("keycode",keycode);
		AsyncHttpUtil.post(taskerWithdrawUrl, params, new JsonHttpResponseHandler() {
	    	public void onSuccess(JSONArray jsonArray) {
	    		try{
					String state = jsonArray.getJSONObject(0).getString("state");
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
					String statecode = jsonArray.getJSONObject(0).getString("statecode");		
					if(state.equals("success")){
						Common.createToastDialog(Tasker.this, stateinfo, Toast.LENGTH_SHORT, false).show();
						// On success the pop-up closes and getTasker reloads the balances that the
						// next pop-up tip will display.
						if(popup_withdraw != null)
							popup_withdraw.dismiss();
						getTasker();
					}else{
						Common.createToastDialog(Tasker.this, stateinfo, Toast.LENGTH_SHORT, false).show();
					}
				}catch (Exception e) {
					Common.createToastDialog(Tasker.this, "数据错误，请稍后再试", Toast.LENGTH_SHORT, false).show();
				}				
			}
			public void onFailure(Throwable arg0) {
				Common.createToastDialog(Tasker.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT, false).show();
			} 
	    	public void onFinish() {
	    		pb_popup_withdraw_progress.setVisibility(View.GONE);
	    		bt_popup_withdraw_submit.setEnabled(true);
	    	}			
		});		
	}

	/**
	 * Loads the status and takes one of three paths. success fills the dashboard, statecode
	 * noexist_error shows the registration form, and anything else toasts and closes the activity.
	 */
	public void getTasker(){
		dialog_loading.show();
		pb_progress.setVisibility(View.VISIBLE);
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("keycode",keycode);
		AsyncHttpUtil.post(getTaskerUrl, params, new JsonHttpResponseHandler() {
	    	public void onSuccess(JSONArray jsonArray) {
	    		try{
					String state = jsonArray.getJSONObject(0).getString("state");
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
					String statecode = jsonArray.getJSONObject(0).getString("statecode");		
					if(state.equals("success")){
						//已开通
						sv_details.setVisibility(View.VISIBLE);
						
						ll_tasker.setVisibility(View.VISIBLE);
						ll_tasker_register.setVisibility(View.GONE);
						
						tv_marketer_account.setText("￥" + jsonArray.getJSONObject(0).getString("account"));
						tv_marketer_shops.setText("推广入驻商家(" + jsonArray.getJSONObject(0).getString("shopcount") + ")");
						tv_marketer_shopsin.setText("入驻提成￥" + jsonArray.getJSONObject(0).getString("shopin"));
						tv_marketer_users.setText("推广用户(" + jsonArray.getJSONObject(0).getString("usercount") + ")");
						tv_marketer_userstrade.setText("交易提成￥" + jsonArray.getJSONObject(0).getString("usertrade"));
						tv_tasker_deposit.setText("￥" + jsonArray.getJSONObject(0).getString("deposit"));
						tv_tasker_finished.setText("已完成快送(" + jsonArray.getJSONObject(0).getString("taskcompletecount") + ")");
						tv_tasker_now.setText("正在快送(" + jsonArray.getJSONObject(0).getString("tasknowcount") + ")");
						tv_tasker_totalprice.setText("已收益￥" + jsonArray.getJSONObject(0).getString("taskpricecount"));
						
						// Double.valueOf throws on a non-numeric value. Because the labels above
						// are already set, a bad number leaves them filled but the cached balances
						// unchanged, followed by the data-error toast.
						account = Double.valueOf((jsonArray.getJSONObject(0).getString("account")).trim());
						wealth = Double.valueOf(jsonArray.getJSONObject(0).getString("wealth"));
						deposit = Double.valueOf(jsonArray.getJSONObject(0).getString("deposit"));
					}else if(statecode.equals("noexist_error")){
						//未开通
						sv_details.setVisibility(View.VISIBLE);
						
						ll_tasker.setVisibility(View.GONE);
						ll_tasker_register.setVisibility(View.VISIBLE);
						// Hiding the header button keeps unregistered users from opening a pickup
						// code; the success branch never sets it back to visible.
						bt_right.setVisibility(View.GONE);						
					}else{
						Common.createToastDialog(Tasker.this, stateinfo, Toast.LENGTH_SHORT, false).show();
						finish();
					}					
				}catch (Exception e) {
					Common.createToastDialog(Tasker.this, "数据错误，请稍后再试", Toast.LENGTH_SHORT, false).show();
				}				
			}
			public void onFailure(Throwable arg0) {
				Common.createToastDialog(Tasker.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT, false).show();
			} 
	    	public void onFinish() {
	    		pb_progress.setVisibility(View.GONE);
				dialog_loading.dismiss();
	    	}			
		});
	}
	
	/**
	 * Sends name, phone and the stored latlng. Both success and exist_error (already registered)
	 * re-run getTasker, so the screen switches to the dashboard.
	 */
	public void registerTasker(String name,String phone){
		dialog_loading.show();
		pb_progress.setVisibility(View.VISIBLE);
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("latlng",spUtil.getLatlng());
		params.put("name",name);
		params.put("phone",phone);
		params.put("keycode",keycode);
		AsyncHttpUtil.post(registerTaskerUrl, params, new JsonHttpResponseHandler() {
	    	public void onSuccess(JSONArray jsonArray) {
	    		try{
					String state = jsonArray.getJSONObject(0).getString("state");
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
					String statecode = jsonArray.getJSONObject(0).getString("statecode");		
					if(state.equals("success")){
						// getTasker shows the same shared dialog. This request's onFinish runs
						// after onSuccess and dismisses the dialog while getTasker may still be
						// loading.
						getTasker();
						Common.createToastDialog(Tasker.this, stateinfo, Toast.LENGTH_SHORT, false).show();
					}else{
						if(statecode.equals("exist_error"))
							getTasker();
						// The server's stateinfo text is shown for every non-success reply,
						// including exist_error.
						Common.createToastDialog(Tasker.this, stateinfo, Toast.LENGTH_SHORT, false).show();
					}
				}catch (Exception e) {
					Common.createToastDialog(Tasker.this, "数据错误，请稍后再试", Toast.LENGTH_SHORT, false).show();
				}				
			}
			public void onFailure(Throwable arg0) {
				Common.createToastDialog(Tasker.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT, false).show();
			} 
	    	public void onFinish() {
	    		pb_progress.setVisibility(View.GONE);
				dialog_loading.dismiss();
	    	}			
		});
	}
	
	/**
	 * Clears both inputs, closes any open withdraw pop-up, then records type and fills the title
	 * and tip from the cached balances. An unrecognised type keeps the previous title and tip
	 * text.
	 */
	public void showPopupWithdraw(String type){
		et_popup_withdraw_paypass.setText("");
		et_popup_withdraw_price.setText("");
		//悬浮框
		if(popup_withdraw != null)
			popup_withdraw.dismiss();

		withdrawType = type;
		
		if(type.equals("marketer_withdraw")){
			//显示可提现的金额
			tv_popup_withdraw_title.setText("推广收益提现");
			tv_popup_withdraw_tips.setText("当前可提现余额￥" + account);
		}else if(type.equals("tasker_withdraw")){
			//显示可提现的押金
			tv_popup_withdraw_title.setText("快送信用提现");
			tv_popup_withdraw_tips.setText("当前可提现额度￥" + deposit);
		}else if(type.equals("tasker_recharge")){
			//显示可使用的账户余额
			tv_popup_withdraw_title.setText("快送信用充值");
			tv_popup_withdraw_tips.setText("当前可使用账户余额￥" + wealth);
		}
					
		// A new PopupWindow wraps the same view each time. Dismissing the old one first matters
		// because a view can be attached to only one window at a time.
		popup_withdraw = new PopupWindow(v_popup_withdraw,Common.getWindowWidth(this), LayoutParams.MATCH_PARENT);  
		popup_withdraw.setFocusable(true);//获取焦点，以便输入
		popup_withdraw.setOutsideTouchable(true);//点击外部，则关闭PopupWindow  
		// setOutsideTouchable dismisses on an outside touch only when the window has a background,
		// so an empty BitmapDrawable is supplied.
		popup_withdraw.setBackgroundDrawable(new BitmapDrawable());   //PopupWindow的背景  
		popup_withdraw.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
		
	}
	
	/**
	 * Renders code as a 450-pixel QR bitmap. On WriterException the image view keeps the bitmap it
	 * already had, which may belong to an earlier code.
	 */
	public void showPopupQrcode(String code){
		//悬浮框
		if(popup_qrcode != null)
			popup_qrcode.dismiss();

		
		Bitmap qrCodeBitmap;
		try {
			qrCodeBitmap = EncodingHandler.createQRCode(code, 450);
			iv_qrcode.setImageBitmap(qrCodeBitmap);
		} catch (WriterException e) {
		}	
					
		// Uses the same window setup as the withdraw pop-up, and relies on the same rule that the
		// old window is dismissed first.
		popup_qrcode = new PopupWindow(v_popup_qrcode,Common.getWindowWidth(this), LayoutParams.MATCH_PARENT);  
		popup_qrcode.setFocusable(true);//获取焦点
		popup_qrcode.setOutsideTouchable(true);//点击外部，则关闭PopupWindow  
		popup_qrcode.setBackgroundDrawable(new BitmapDrawable());   //PopupWindow的背景  
		popup_qrcode.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
		
	}	
	
}
