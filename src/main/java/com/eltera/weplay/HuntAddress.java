/*
 * Collects a delivery address and submits either a cart order or a single-item claim to the
 * server. onCreate reads the launching Intent: a non-zero "goodsid" extra selects the single-item
 * path and fixes the total locally. Without it, bindAllPrice fetches the cart lines named by the
 * "carts" extra and sums them. bindAddress runs in both cases and keeps saved addresses in
 * jsonAddress, which ShowPopup later turns into a list the user picks from to fill the form. The
 * footer button checks the form, then calls insertJustBuy or insertBuyOrder depending on
 * justGoodsId; each request sends userid passed through EncryptDES with a keycode from
 * Common.getDateTime, plus that keycode itself.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltera.weplay.util.AdapterAddress;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Activity that also serves as the click listener for the select button, the back button and the
 * footer button, told apart by view id in onClick.
 */
public class HuntAddress extends Activity implements View.OnClickListener{

	View head,foot,popup_address;
	LinearLayout layoutFoot;
	LinearLayout bt_goback;
	TextView tv_right,tv_title;
	
	TextView bt_select;
	EditText et_name,et_phone,et_tel,et_address,et_citycode;
	TextView bt_settle_accounts;
	
	/**
	 * Endpoints posted to by bindAllPrice, bindAddress, insertBuyOrder and insertJustBuy
	 * respectively.
	 */
	String getCartUrl = "http://api.server.example/android/2014-10-10/getShopcartList.aspx";
	
	String getAddressUrl = "http://api.server.example/android/2014-10-10/getAddressList.aspx";
	
	String insertBuyOrderUrl = "http://api.server.example/android/2014-10-10/insertBuyOrder.aspx";
	String insertJustBuyUrl = "http://api.server.example/android/2014-10-10/insertHuntBuy.aspx";
	ProgressBar pb_progress;
	SharedPreferenceUtil spUtil;
	
	String userid,latlng;
	/**
	 * Cart total set by bindAllPrice; it stays 0 on the single-item path.
	 */
	double allprice = 0;
	/**
	 * Sent as huntid by insertJustBuy; on the single-item path it is overwritten from the Intent,
	 * where a missing extra makes it null.
	 */
	String huntid ="0";
	ListView lv_address;
	/**
	 * Rebuilt from jsonAddress each time the popup opens; row positions in the list index into it.
	 */
	ArrayList<HashMap<String, String>> addressList;
	
	AdapterAddress adapter;
	private PopupWindow popupWindow;
	
	/**
	 * Starts empty and is replaced by the server array only when that array is non-empty.
	 */
	JSONArray jsonAddress;
	/**
	 * Trimmed name of the last address picked from the popup; the name field's watcher compares
	 * against it.
	 */
	String selectName;
	
	/**
	 * Single-item values copied from Intent extras; justGoodsId also decides which submit method
	 * runs, with 0 meaning the cart path.
	 */
	int justGoodsId;
	String justMsg;
	int justSum;
	double justPrice;
	
	/**
	 * Builds the header and footer, prepares the popup view without showing it, reads login state,
	 * then starts the price and address requests.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hunt_address);
		
		BaiduLocation.getInstance().addActivity(this);
		
		bt_select = (TextView)findViewById(R.id.bt_select);
		bt_select.setOnClickListener(this);
		et_name = (EditText)findViewById(R.id.et_name);
		et_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			// While the select button is visible, editing the name away from the last picked
			// address resets the button text to its prompt so it no longer shows a stale pick; if
			// the name still equals selectName nothing changes.
			@Override
			public void afterTextChanged(Editable s) {
				if(bt_select.getVisibility()==View.VISIBLE){
					String _name = et_name.getText().toString().trim();
					if(_name.equals(selectName)){
						return;
					}else{
						bt_select.setText("==选择保存的收货地址==");
					}
				}
			}
		});
		et_phone = (EditText)findViewById(R.id.et_phone);
		et_tel = (EditText)findViewById(R.id.et_tel);
		et_address = (EditText)findViewById(R.id.et_address);
		et_citycode = (EditText)findViewById(R.id.et_citycode);
		
		//════════════════head
		LayoutInflater inflater = LayoutInflater.from(this);
		
		head =  inflater.inflate(R.layout.head_common, null);
		LinearLayout layoutHead = (LinearLayout)findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		
		bt_goback = (LinearLayout)head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		
		tv_title = (TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("收货地址");
		
		tv_right = (TextView)head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		pb_progress = (ProgressBar)head.findViewById(R.id.pb_progress);
		
		//====================foot
		
		foot =  inflater.inflate(R.layout.foot_common, null);
		layoutFoot = (LinearLayout)findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		
		bt_settle_accounts = (TextView)foot.findViewById(R.id.bt_settle_accounts);
		bt_settle_accounts.setText("确认领取");
		bt_settle_accounts.setOnClickListener(this);
		
		// Hidden so the submit button cannot be pressed before a total is shown; the single-item
		// branch or a non-empty cart response makes it visible again.
		foot.setVisibility(View.GONE);
		

		popup_address = inflater.inflate(R.layout.popup_address, null);
		
		lv_address = (ListView)popup_address.findViewById(R.id.lv_address);
		
		addressList = new ArrayList<HashMap<String, String>>();
		jsonAddress = new JSONArray();
		
		LinearLayout bt_mails_goback = (LinearLayout)popup_address.findViewById(R.id.bt_popup_goback);
		bt_mails_goback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		
		spUtil = new SharedPreferenceUtil(HuntAddress.this, "loginState");
		userid = spUtil.getUserId();
		latlng = spUtil.getLatlng();
		
		Intent i = getIntent();
		
		// getIntExtra defaults to 0, so a launch without goodsid, or with goodsid 0, takes the
		// cart path.
		if(i.getIntExtra("goodsid", 0) != 0){//约拍选物
			justGoodsId = i.getIntExtra("goodsid", 0);
			justMsg = i.getStringExtra("msg");
			justSum = i.getIntExtra("sum", 0);
			justPrice = i.getDoubleExtra("price", 0);
			huntid = i.getStringExtra("huntid");
			
			// Total is computed locally, e.g. sum 2 and price 9.5 give 19.0, shown as "￥19.0";
			// allprice is not updated here.
			tv_right.setText("￥"+String.valueOf(justSum*justPrice) );//计算总价
			foot.setVisibility(View.VISIBLE);
			
		}else{//购物车
			
			bindAllPrice();
		}
		
		
		// Runs on both paths; the select button is made visible only if this returns at least one
		// address.
		bindAddress();		
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_select:
			ShowPopup(head, popup_address);
			break;
		case R.id.bt_goback:
			finish();
			break;
		// Name, mobile phone and address are required; each failed check shows a toast and returns
		// before any request. Tel and citycode may be empty.
		case R.id.bt_settle_accounts:
			String _name = et_name.getText().toString().trim();
			if(_name.equals("")){
				Common.createToastDialog(HuntAddress.this, "收件姓名不能为空", 2000, false).show();
				return;
			}
			String _phone = et_phone.getText().toString().trim();
			if(_phone.equals("")){
				Common.createToastDialog(HuntAddress.this, "手机号码不能为空", 2000, false).show();
				return;
			}
			String _tel = et_tel.getText().toString().trim();
			String _address = et_address.getText().toString().trim();
			if(_address.equals("")){
				Common.createToastDialog(HuntAddress.this, "详细地址不能为空", 2000, false).show();
				return;
			}
			String _citycode = et_citycode.getText().toString().trim();
			if(justGoodsId != 0){
				insertJustBuy(_name, _phone, _tel, _address, _citycode);
			}else{
				insertBuyOrder(_name, _phone, _tel, _address, _citycode);
			}
			break;
		default:
			break;
		}
	}
	
	//获取购物车总金额
	public void bindAllPrice(){
		// Posts userid, latlng and the cart ids from the "carts" extra; the reply is read as an
		// array of cart lines, each with string fields "osum" and "price".
		pb_progress.setVisibility(View.VISIBLE);
		
		String keycode = Common.getDateTime();
		
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(userid, keycode));
		params.put("latlng", latlng);
		params.put("carts", getIntent().getStringExtra("carts"));
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getCartUrl, params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONArray jsonArray) {
				 try {
					if(jsonArray.length() > 0){
						
						foot.setVisibility(View.VISIBLE);
						
						double _allprice = 0;
						
						for(int i=0;i<jsonArray.length();i++){
							// Each line adds quantity times unit price parsed from strings, e.g.
							// lines ("2", "15.5") and ("1", "4") give 35.0. A non-numeric field
							// throws into the catch, leaving allprice and the footer unchanged.
							_allprice += Double.valueOf(jsonArray.getJSONObject(i).getString("osum"))*Double.valueOf(jsonArray.getJSONObject(i).getString("price")) ;
						}
						
						allprice = _allprice;
						tv_right.setText("￥"+String.valueOf(allprice));
						
					}else{
						// An empty cart hides the footer, shows a toast and closes the activity.
						foot.setVisibility(View.GONE);
						
						Common.createToastDialog(HuntAddress.this, "购物车中没有商品", 3000, false).show();
						finish();
					}
				 } catch (Exception e) {
					Common.createToastDialog(HuntAddress.this, "数据错误，请稍后再试", 3000, false).show();
					
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(HuntAddress.this, "网络异常，请稍后再试", 3000, false).show();
			}
			
			@Override
			public void onFinish() {
				// onFinish runs after success or failure, so the spinner is hidden either way.
				pb_progress.setVisibility(View.GONE);
			}
			
		});
		
		
	}
	
	
	/**
	 * Submits the single-item claim with the form fields and the Intent values; the footer button
	 * stays disabled until onFinish, so repeated taps cannot send a second request while one is
	 * pending.
	 */
	public void insertJustBuy(String _name,String _phone,String _tel,String _address,String _citycode){
		bt_settle_accounts.setEnabled(false);
		pb_progress.setVisibility(View.VISIBLE);
		
		String keycode = Common.getDateTime();
		
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(userid, keycode));
		params.put("name", _name);
		params.put("phone", _phone);
		params.put("tel", _tel);
		params.put("address", _address);
		params.put("citycode", _citycode);
		params.put("latlng", latlng);
		params.put("huntid", huntid);
		
		params.put("goodsid", String.valueOf(justGoodsId));
		params.put("sum", String.valueOf(justSum));
		params.put("msg", justMsg);
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(insertJustBuyUrl, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONArray jsonArray) {
				 try {
					// Reads state and stateinfo from the first object; the server's stateinfo text
					// is shown to the user whatever the state.
					String state = jsonArray.getJSONObject(0).getString("state");
					jsonArray.getJSONObject(0).getString("statecode");
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
					
					if(state.equals("success")){
						Common.createToastDialog(HuntAddress.this, stateinfo, 3000, false).show();
						
						// In both states, the MyHunt instance, if one exists, is told to refresh,
						// and this activity then closes.
						if (MyHunt.getInstance() != null) {
							MyHunt.getInstance().refreshData();
						}
						
						finish();
					}else{
						Common.createToastDialog(HuntAddress.this, stateinfo, 3000, false).show();
						
						if (MyHunt.getInstance() != null) {
							MyHunt.getInstance().refreshData();
						}
						
						finish();
					}
					
				} catch (Exception e) {
					
				}
			}
			
			@Override
			public void onFailure(Throwable e)
			{
				 // Network failure is only logged; the button is re-enabled in onFinish.
				 Log.d("==justbuy==", "==json=="+e.getMessage());
			}
			
			@Override
			public void onFinish()
			{
				pb_progress.setVisibility(View.GONE);
				bt_settle_accounts.setEnabled(true);
			}
		});
	}
	
	
	//获取常用地址
	public void bindAddress(){
		// Loads the user's saved addresses; an empty array changes nothing, so jsonAddress stays
		// empty and ShowPopup does nothing.
		pb_progress.setVisibility(View.VISIBLE);
		
		String keycode = Common.getDateTime();
		
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(userid, keycode));
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getAddressUrl, params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONArray jsonArray) {
				 try {
					if(jsonArray.length() > 0){
						
						bt_select.setVisibility(View.VISIBLE);
						jsonAddress = jsonArray;
					}
				 } catch (Exception e) {
					 Common.createToastDialog(HuntAddress.this, "读取常用地址错误，请手动输入地址", 3000, false).show();
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(HuntAddress.this, "读取常用地址错误，请手动输入地址", 3000, false).show();
			}
			
			@Override
			public void onFinish() {
				pb_progress.setVisibility(View.GONE);
			}
			
		});
	}
	
	/**
	 * Creates an order from the cart ids plus the form; on success the reply's stateinfo is taken
	 * as the new order id. The button is disabled until onFinish, as in insertJustBuy.
	 */
	public void insertBuyOrder(String _name,String _phone,String _tel,String _address,String _citycode){
		bt_settle_accounts.setEnabled(false);
		pb_progress.setVisibility(View.VISIBLE);
		
		String keycode = Common.getDateTime();
		
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(userid, keycode));
		params.put("name", _name);
		params.put("phone", _phone);
		params.put("tel", _tel);
		params.put("address", _address);
		params.put("citycode", _citycode);
		params.put("latlng", latlng);
		params.put("carts", getIntent().getStringExtra("carts"));
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(insertBuyOrderUrl, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONArray jsonArray) {
				 try {
					String state = jsonArray.getJSONObject(0).getString("state");
					jsonArray.getJSONObject(0).getString("statecode");
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
					
					if(state.equals("success")){
						
						// Hands the trimmed stateinfo to Pay as "buyid" with buytype "buy", then
						// finishes so going back from Pay does not return to this form.
						Bundle data = new Bundle();
						
						data.putString("buyid", stateinfo.trim());
						data.putString("buytype", "buy");
						
						Intent i = new Intent(HuntAddress.this, Pay.class);
						
						i.putExtras(data);
						
						startActivity(i);
						
						finish();
					}else{
						// A non-success state shows the server's text and closes the activity.
						Common.createToastDialog(HuntAddress.this, stateinfo, 3000, false).show();
						finish();
					}
					
				} catch (Exception e) {
					Common.createToastDialog(HuntAddress.this, "数据错误，请稍后再试", 0, false).show();
				}
			}
			
			@Override
			public void onFailure(Throwable e)
			{
				Common.createToastDialog(HuntAddress.this, "网络异常，请稍后再试", 0, false).show();
			}
			
			@Override
			public void onFinish()
			{
				bt_settle_accounts.setEnabled(true);
				pb_progress.setVisibility(View.GONE);
			}
		});
	}
	
	//PopupWindow
	@SuppressWarnings("deprecation")
	public void ShowPopup(View v,View vshow) {
		// Popup width comes from the deprecated Display.getWidth, hence the suppression; the
		// height result is discarded.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// 屏幕宽度
		int _width  = windowManager.getDefaultDisplay().getWidth();
		windowManager.getDefaultDisplay().getHeight();
		
		try {
			// Does nothing when no saved addresses were loaded; a JSON error while building the
			// list ends up in the empty catch and no popup appears.
			if(jsonAddress.length() > 0){
				
				// Each call creates a fresh PopupWindow, so any earlier one is dismissed first.
				if (popupWindow != null)
					popupWindow.dismiss();
				
				// Cleared first so reopening the popup does not append the same addresses again.
				addressList.clear();
				
				for(int i = 0;i < jsonAddress.length();i++){
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("name", jsonAddress.getJSONObject(i).getString("name"));
					map.put("phone", jsonAddress.getJSONObject(i).getString("phone"));
					map.put("tel", jsonAddress.getJSONObject(i).getString("tel"));
					map.put("address", jsonAddress.getJSONObject(i).getString("address"));
					map.put("citycode", jsonAddress.getJSONObject(i).getString("citycode"));
					
					addressList.add(map);
				}
				
				adapter = new AdapterAddress(this, addressList);
				lv_address.setAdapter(adapter);
				// Picking a row copies all five fields into the form, shows name and phone on the
				// select button, records the trimmed name in selectName and closes the popup.
				lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						HashMap<String, String> _map = new HashMap<String, String>();
						_map = addressList.get(position);
						
						bt_select.setText("=="+_map.get("name")+","+_map.get("phone")+"==");
						et_name.setText(_map.get("name"));
						et_phone.setText(_map.get("phone"));
						et_tel.setText(_map.get("tel"));
						et_address.setText(_map.get("address"));
						et_citycode.setText(_map.get("citycode"));
						selectName = _map.get("name").trim();
						
						if (popupWindow != null)
							popupWindow.dismiss();
					}
					
				});
				
				// Sized to the full screen width and parent height, anchored below the head view,
				// e.g. 1080 pixels wide on a 1080-pixel-wide display.
				popupWindow = new PopupWindow(vshow, _width, ViewGroup.LayoutParams.MATCH_PARENT);
				
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				// A background drawable lets the focusable, outside-touchable popup close on an
				// outside touch or the back key on older platform versions; the popup's own back
				// button dismisses it too.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				
				popupWindow.showAsDropDown(v, 0, 0);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Back only finishes this activity.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
