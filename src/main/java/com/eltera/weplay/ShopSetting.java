/*
 * Lets a shop owner edit the shop's phone, address and name and turn quick delivery on or off,
 * sending each change to one remote endpoint. onCreate fills the form from Intent extras and
 * closes the screen at once if the required extras are missing. The footer button calls
 * updateShop, and each flip of the switch calls updateQuickShip; both post to updateShopUrl, using
 * the "item" parameter to pick the operation. On success the new values are copied into the
 * ShopHome instance, so that screen can show them without reloading.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.eltera.weplay.util.SwitchButton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;

/**
 * Implements OnClickListener only for the footer submit button; the back button in the header has
 * its own anonymous listener.
 */
public class ShopSetting extends Activity implements View.OnClickListener{

	String TAG = "==ShopSetting==";
	public LinearLayout bt_goback,layoutHead,layoutFoot,bt_right;
	public TextView tv_title, tv_right;
	TextView bt_settle_accounts;
	LayoutInflater inflater;
	ProgressBar pb_progress;
	View head,foot;
	RelativeLayout rl_body;
	EditText et_address,et_tel,et_name,et_loctree;
	SwitchButton sb;
	// 数据库相应操作
	SQLiteDatabase db;
	SharedPreferenceUtil spUtil;//获取用户信息
	/**
	 * Set only from the Intent in onCreate and compared against "true"; updateQuickShip restores
	 * the switch to this value after a failure, so it always reverts to the state the screen
	 * opened with, not the last confirmed one.
	 */
	String quickship;//开启关闭
	// 接口实例
	String updateShopUrl = "http://api.shopapp.example/android/2015-08-18/ShopFunc.aspx";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_setting);
		BaiduLocation.getInstance().addActivity(this);
		inflater = LayoutInflater.from(this);
		
		rl_body = (RelativeLayout) findViewById(R.id.rl_body);
		et_address = (EditText) findViewById(R.id.et_address);
		et_tel = (EditText) findViewById(R.id.et_tel);
		et_loctree = (EditText) findViewById(R.id.et_loctree);
		et_name = (EditText) findViewById(R.id.et_name);
		
		// Inflated with no parent, then added to the head container after clearing it, so the
		// shared header layout replaces whatever the activity layout had there.
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("商铺设置");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}
				);
		tv_right = (TextView) head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16f);
		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);
		
		foot = inflater.inflate(R.layout.foot_common, null);
		layoutFoot = (LinearLayout) findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		
		bt_settle_accounts = (TextView) foot.findViewById(R.id.bt_settle_accounts);
		bt_settle_accounts.setText("提交修改");
		bt_settle_accounts.setOnClickListener(this);
				
		// Keeps the keyboard from opening on entry even though the form starts with editable
		// fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The "loginState" preferences supply the user id and shop id that both requests send.
		spUtil = new SharedPreferenceUtil(ShopSetting.this, "loginState");
		Intent intent = getIntent();
		// Only tel and address are checked; loctree, name and quickship are read without a check
		// and may come back null.
		if(intent.hasExtra("tel") && intent.hasExtra("address")){
			et_tel.setText(intent.getStringExtra("tel"));
			et_address.setText(intent.getStringExtra("address"));
			et_loctree.setText(intent.getStringExtra("loctree"));
			et_name.setText(intent.getStringExtra("name"));
			quickship = intent.getStringExtra("quickship");
		}else{
			Toast toast = Common.createToastDialog(ShopSetting.this,
					"数据错误，请稍后再试", 2000, false);
			toast.show();
			// The return is needed because finish() does not stop onCreate, and the switch setup
			// below reads quickship.
			finish();
			return;
		}
		sb = (SwitchButton) findViewById(R.id.sb_quickship);
		// Any change of switch state sends a request; the switch is later set again from the
		// server's reply.
		sb.setOnChangeListener(new SwitchButton.OnChangeListener() {  
            @Override  
            public void onChange(SwitchButton sb, boolean state) {  
            	//提交数据  
            	updateQuickShip();
            }
        }); 
		if(quickship.equals("true")){
			sb.setOn();
		}else{
			sb.setOff();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 提交修改
		case R.id.bt_settle_accounts:
			updateShop();
			break;
		default:
			break;
		}
	}
	public void updateShop(){
		// Values are trimmed, so input made only of spaces counts as empty and fails the checks
		// below.
		String tel = et_tel.getText().toString().trim();
		String address = et_address.getText().toString().trim();
		String name = et_name.getText().toString().trim();
		// Checks run in the order tel, address, name, and only the first empty field gets a toast;
		// nothing is sent until all three are filled.
		if(tel.equals("")){
			Toast toast = Common.createToastDialog(ShopSetting.this,
					"请输入电话", 0, false);
			toast.show();
		}else if(address.equals("")){
			Toast toast = Common.createToastDialog(ShopSetting.this,
					"请输入地址", 0, false);
			toast.show();
		}else if(name.equals("")){
			Toast toast = Common.createToastDialog(ShopSetting.this,
					"请输入店铺名称", 0, false);
			toast.show();
		}else{
			// The button stays disabled and the spinner stays visible until onFinish, which stops
			// a second submit while a request is in flight.
			bt_settle_accounts.setEnabled(false);
			pb_progress.setVisibility(View.VISIBLE);
			// The same time string is passed as the DES key for the user id and also sent as the
			// plain keycode parameter.
			String keycode = Common.getDateTime();
			RequestParams params = new RequestParams();
			params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
			params.put("shopid", spUtil.getShopId());
			params.put("tel", tel);
			params.put("name", name);
			params.put("address", address);
			params.put("item", "info");
			params.put("keycode", keycode);
			AsyncHttpUtil.post(updateShopUrl, params,new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(JSONArray jsonArray) {
					try{
						// Only the first element of the reply is read; an empty array or missing
						// keys throw and fall into the catch, which shows the data-error toast.
						String state = jsonArray.getJSONObject(0).getString("state");
						String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
						if(state.equals("success")){
							// Only address and tel are pushed to ShopHome; the edited name is not
							// copied there.
							ShopHome.getInstance().shopaddress = et_address.getText().toString().trim();
							ShopHome.getInstance().shoptel = et_tel.getText().toString().trim();
							Toast toast = Common.createToastDialog(ShopSetting.this,
									stateinfo, 2000, false);
							toast.show();
							finish();
						}else{
							Toast toast = Common.createToastDialog(ShopSetting.this,
									stateinfo, 2000, false);
							toast.show();
						}
					}catch(Exception e){
						// Reached when parsing the reply fails; the screen stays open so the user
						// can retry.
						Toast toast = Common.createToastDialog(ShopSetting.this,
								"数据错误，请稍后再试", 2000, false);
						toast.show();
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Toast toast = Common.createToastDialog(ShopSetting.this,
							"网络异常，请稍后再试", 2000, false);
					toast.show();
				}
				@Override
				public void onFinish() {
					// Runs after both success and failure, so the button is always re-enabled and
					// the spinner hidden.
					pb_progress.setVisibility(View.GONE);
					bt_settle_accounts.setEnabled(true);
				}

			});
		}
	}
	// 切换快速配送
	public void updateQuickShip(){
		// Unlike updateShop, this disables nothing, so the switch can be flipped again while a
		// request is still pending.
		pb_progress.setVisibility(View.VISIBLE);		
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("shopid", spUtil.getShopId());
		// No target state is sent; the reply's "quickship" field decides what the switch shows and
		// what ShopHome stores.
		params.put("item", "quickship");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(updateShopUrl, params,new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try{
					String state = jsonArray.getJSONObject(0).getString("state");
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
					String _quickship = jsonArray.getJSONObject(0).getString("quickship");
					if(state.equals("success")){
						// Example: the user switches on, but the reply has quickship "false"; the
						// switch is set back off and ShopHome.shopQuickShip becomes "false".
						if(_quickship.equals("true")){
							sb.setOn();
							ShopHome.getInstance().shopQuickShip = "true";
						}else{
							sb.setOff();
							ShopHome.getInstance().shopQuickShip = "false";
						}
						Toast toast = Common.createToastDialog(ShopSetting.this,
								stateinfo, 2000, false);
						toast.show();
					}else{
						Toast toast = Common.createToastDialog(ShopSetting.this,
								stateinfo, 2000, false);
						toast.show();
						// On a refused change, the parse error below and a network failure, the
						// switch goes back to the value the screen opened with.
						if(quickship.equals("true")){
							sb.setOn();
						}else{
							sb.setOff();
						}
					}
				}catch(Exception e){
					Toast toast = Common.createToastDialog(ShopSetting.this,
							"数据错误，请稍后再试", 2000, false);
					toast.show();
					if(quickship.equals("true")){
						sb.setOn();
					}else{
						sb.setOff();
					}
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Toast toast = Common.createToastDialog(ShopSetting.this,
						"网络异常，请稍后再试", 2000, false);
				toast.show();
				if(quickship.equals("true")){
					sb.setOn();
				}else{
					sb.setOff();
				}
			}
			@Override
			public void onFinish() {
				// Only hides the spinner; there is no button state to restore here.
				pb_progress.setVisibility(View.GONE);
			}

		});
	}
}
