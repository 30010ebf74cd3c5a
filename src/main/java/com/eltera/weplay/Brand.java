/*
 * Shows a brand and, when it is the user's own shop, lets them edit its name, allowed agent
 * levels, enforce flag and settlement type. onCreate wires the header, the settlement popup and
 * its list, and reads brandid, fatherid, fatheruserid and agentgrade from the launching intent. It
 * then calls bindBrand, which fetches the brand and fills the form. onClick opens the goods
 * screen, a chat with the parent user or the settlement popup, or validates the form and calls
 * updateBrand. selectSort is set from the server by bindBrand and sent as the type by updateBrand.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.weplay.util.AdapterBrandSettleType;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.ImageLoaderCorner;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class Brand extends Activity implements OnClickListener{
	/**
	 * Set at the end of onCreate and never cleared in this class, so it points at the last Brand
	 * that got that far.
	 */
	private static Brand mActivity = null;
	String TAG = "==Brand==";
	String getBrandUrl = "http://api.shopapp.example/android/2014-10-10/getBrand.aspx";
	String updateBrandUrl = "http://api.shopapp.example/android/2014-10-10/updateBrand.aspx";
	
	RelativeLayout rl_body;
	ImageView iv_cover;
	//头部
 	LinearLayout layoutHead;
	View head;
	LayoutInflater inflater;
	TextView tv_title;
	TextView tv_right;
	ImageView iv_right;
	ProgressBar pb_progress;
	LinearLayout ll_brand;
	//脚
 	LinearLayout layoutFoot;
	
	String brand;
	//是否开启强制泛化
	CheckBox cb_isenforce;
	//代理权限限制
	EditText et_limit;
	//品牌
	EditText et_name;
	public TextView bt_goods;
	public TextView bt_send_msg;
	TextView tv_o2oagent;
	
	//品牌结算方式
	View v_popup_settletype;
	ListView lv_settletype;
	public PopupWindow popup_settletype;
	LinearLayout bt_popup_goback;
	AdapterBrandSettleType adapter;
	/**
	 * Filled once in onCreate; each map has a display title, the value sent to the server as type,
	 * and an explanatory tip.
	 */
	ArrayList<HashMap<String, String>> settleList = new ArrayList<HashMap<String,String>>();
	public TextView bt_selectsort;
	String brandid,fatherid,fatheruserid,agentgrade;
	/**
	 * Starts as the first option's value; bindBrand overwrites it with the server's settletype.
	 */
	public String selectSort = "shiper";
	public TextView bt_publish;
	
	public ImageLoaderCorner imageLoader;
	
	SharedPreferenceUtil spUtil;
	Dialog dialog_loading;
	LinearLayout bt_goback;
	LinearLayout bt_right;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brand);
		
		BaiduLocation.getInstance().addActivity(this);
		
		inflater=LayoutInflater.from(this);
		rl_body = (RelativeLayout)findViewById(R.id.rl_body);
		iv_cover = (ImageView)findViewById(R.id.iv_photo);
		ll_brand = (LinearLayout)findViewById(R.id.ll_brand);
		
		bt_goods = (TextView)findViewById(R.id.bt_goods);
		bt_goods.setOnClickListener(this);
		bt_send_msg = (TextView)findViewById(R.id.bt_send_msg);
		bt_send_msg.setOnClickListener(this);
		bt_selectsort = (TextView)findViewById(R.id.bt_selectsort);
		bt_selectsort.setOnClickListener(this);
		bt_publish = (TextView)findViewById(R.id.bt_publish);
		bt_publish.setOnClickListener(this);
		et_limit = (EditText)findViewById(R.id.et_limit);
		et_name = (EditText)findViewById(R.id.et_name);
		cb_isenforce = (CheckBox)findViewById(R.id.cb_isenforce);
		tv_o2oagent = (TextView)findViewById(R.id.tv_o2oagent);
		
		//头部
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout)findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("品牌设置");
		bt_goback = (LinearLayout)head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right = (TextView)head.findViewById(R.id.tv_right);
		tv_right.setVisibility(View.GONE);
		iv_right = (ImageView)head.findViewById(R.id.iv_right);
		pb_progress = (ProgressBar)head.findViewById(R.id.pb_progress);
		
		//品牌结算方式
		v_popup_settletype = inflater.inflate(R.layout.popup_brand_settle_type, null);
		lv_settletype = (ListView)v_popup_settletype.findViewById(R.id.lv_list);
		bt_popup_goback = (LinearLayout)v_popup_settletype.findViewById(R.id.bt_popup_goback);
		bt_popup_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(popup_settletype != null){
					popup_settletype.dismiss();
				}
			}
		});
		
		spUtil = new SharedPreferenceUtil(Brand.this, "loginState");
		// Integer arithmetic: a 720-wide window gives (720 - 320) / 8 + 100 = 150, and the corner
		// below becomes 150 * 10 / 50 = 30, a fifth of that width.
		int leftColumnWidth = (Common.getWindowWidth(this) - 320) / 8 + 100;
		imageLoader = new ImageLoaderCorner(Brand.this, leftColumnWidth);
		int corner = leftColumnWidth * 10/50;
		imageLoader.setCorner(corner);
		// Shown by bindBrand and updateBrand and dismissed in their onFinish callbacks.
		dialog_loading = Common.createLoadingDialog(Brand.this,"");
		
		// Insertion order is the order the list adapter receives the options. The value strings
		// are the same ones bindBrand maps back to button text, so a new option needs a matching
		// branch there.
		HashMap<String, String> map1 = new HashMap<String, String>();
		map1.put("title", "送货独得利润");
		map1.put("value", "shiper");
//	    数字代表怎么分钱，比如8代表给送货商10分钱里的8分
		map1.put("tips", "利润=当前商品市场价格-当前最底层代理价格");
		settleList.add(map1);
		final HashMap<String, String> map2 = new HashMap<String, String>();
		map2.put("title", "销售2送货8");
		map2.put("value", "shop2shiper8");
		map2.put("tips", "销售商家与送货商家2/8分成利润");
		settleList.add(map2);
		final HashMap<String, String> map3 = new HashMap<String, String>();
		map3.put("title", "销售3送货7");
		map3.put("value", "shop3shiper7");
		map3.put("tips", "销售商家与送货商家3/7分成利润");
		settleList.add(map3);
		final HashMap<String, String> map4 = new HashMap<String, String>();
		map4.put("title", "销售4送货6");
		map4.put("value", "shop4shiper6");
		map4.put("tips", "销售商家与送货商家4/6分成利润");
		settleList.add(map4);
		final HashMap<String, String> map5 = new HashMap<String, String>();
		map5.put("title", "销售5送货5");
		map5.put("value", "shop5shiper5");
		map5.put("tips", "销售商家与送货商家5/5分成利润");
		settleList.add(map5);
		
		//绑定品牌结算方式
		adapter = new AdapterBrandSettleType(Brand.this, settleList);
		lv_settletype.setAdapter(adapter);
		
		// bt_goods later forwards brandid and agentgrade appended to an empty string, so an extra
		// missing here arrives there as the text null.
		Intent i = getIntent();
		brandid = i.getStringExtra("brandid");
		fatherid = i.getStringExtra("fatherid");
		fatheruserid = i.getStringExtra("fatheruserid");
		agentgrade = i.getStringExtra("agentgrade");
		
		// bindBrand uses spUtil, dialog_loading, pb_progress and imageLoader, so it must stay
		// after they are created.
		bindBrand();
		
		mActivity = this;
	}
	
	/**
	 * Returns mActivity unchanged, or null if no Brand has finished onCreate.
	 */
	public static Brand getInstance(){
        return mActivity != null ? mActivity : null;
    }
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_selectsort:
			showPopupSettleType();
			break;
		case R.id.bt_goods:
			Bundle data = new Bundle();
			data.putString("brandid", brandid+"");
			data.putString("agentgrade", agentgrade+"");
			Intent intent = new Intent(Brand.this, BrandGoods.class);
			intent.putExtras(data);
			startActivity(intent);
			break;
		case R.id.bt_send_msg:
			// A parent user id of 0 or empty means there is no one to message, and a parent equal
			// to the logged-in user would mean chatting with oneself. Only otherwise is Chat
			// started, with the parent's id and the brand name that bindBrand loaded.
			if(fatheruserid.equals("0") || fatheruserid.equals("")){
				Common.createToastDialog(this, "无法私信", 0,false).show();
			} else if(fatheruserid.equals(spUtil.getUserId())){
				Common.createToastDialog(this, "自己不能与自己对话", 0,false).show();
			}else{
				data = new Bundle();
				data.putString("userid", fatheruserid+"");
				data.putString("username", brand+"");
				
				intent = new Intent(Brand.this, Chat.class);
				intent.putExtras(data);
				startActivity(intent);
			}
			break;
		// Validation stops at the first bad field with a toast; break leaves the switch without
		// sending anything.
		case R.id.bt_publish:
			String name = et_name.getText().toString().trim();
			if(name.length() == 0){
				Common.createToastDialog(this, "请输入品牌名称", 0,false).show();
				break;
			}
			String limit = et_limit.getText().toString().trim();
			if(limit.length() == 0){
				Common.createToastDialog(this, "请输入允许几级代理", 0,false).show();
				break;
			}
			// Parsing normalises the count, e.g. "007" becomes "7"; text such as "3a" throws and
			// is rejected.
			try{
				int ii = Integer.valueOf(limit);
				limit = ii+"";
			}catch(Exception ex){
				Common.createToastDialog(this, "允许几级代理必须为数字", 0,false).show();
				break;
			}
			if(selectSort.length() == 0){
				Common.createToastDialog(this, "请选择结算方式", 0,false).show();
				break;
			}
			
			// Sent as the literal strings true or false, the same values bindBrand reads back from
			// isenforce.
			String isenforce = "false";
			if(cb_isenforce.isChecked()){
				isenforce = "true";
			}
			updateBrand(name,limit,isenforce);

			break;
		case R.id.bt_goback:
			finish();
			break;
		}
	}
	
	/**
	 * Any earlier popup is dismissed first so repeated taps never stack windows; each new window
	 * reuses the same inflated view. Setting a background drawable along with focus and
	 * outside-touch lets a tap outside dismiss it, besides the popup's own back button.
	 */
	public void showPopupSettleType(){
		if(popup_settletype != null){
			popup_settletype.dismiss();
		}
		popup_settletype = new PopupWindow(v_popup_settletype,
				Common.getWindowWidth(Brand.this), 
				LayoutParams.MATCH_PARENT);
		popup_settletype.setFocusable(true);
		popup_settletype.setOutsideTouchable(true);
		popup_settletype.setBackgroundDrawable(new BitmapDrawable());
		popup_settletype.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
	}
	
	public void bindBrand(){
		dialog_loading.show();
		pb_progress.setVisibility(View.VISIBLE);
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		// The user id is DES-encrypted with the current date-time string as key, and that same
		// keycode is also sent unencrypted.
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("brandid",brandid);
		params.put("keycode",keycode);
		AsyncHttpUtil.post(getBrandUrl, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try{
					// Only the first object of the array is read. An empty array or a state other
					// than success leaves the form untouched, while a missing key throws and the
					// catch finishes the activity.
					if(jsonArray.length()>0){
						String state = jsonArray.getJSONObject(0).getString("state");
						String statecode = jsonArray.getJSONObject(0).getString("statecode");
						String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
						if(state.equals("success")){
							brand = jsonArray.getJSONObject(0).getString("brand");
							String photo = jsonArray.getJSONObject(0).getString("photo");
							String isenforce = jsonArray.getJSONObject(0).getString("isenforce");
			                String limit = jsonArray.getJSONObject(0).getString("agentlimit");
			                String settletype = jsonArray.getJSONObject(0).getString("settletype");
			                //当前的选择
			                selectSort = settletype;
			                if(settletype.equals("shiper")){
			                	bt_selectsort.setText("==送货独得利润==");
							}else if(settletype.equals("shop2shiper8")){
								bt_selectsort.setText("==销售2送货8==");
							}else if(settletype.equals("shop3shiper7")){
								bt_selectsort.setText("==销售3送货7==");
							}else if(settletype.equals("shop4shiper6")){
								bt_selectsort.setText("==销售4送货6==");
							}else if(settletype.equals("shop5shiper5")){
								bt_selectsort.setText("==销售5送货5==");
							}
			                if(isenforce.equals("true")){
			                	cb_isenforce.setChecked(true);
			                }else{
			                	cb_isenforce.setChecked(false);
			                }
			                et_limit.setText(limit);
			                
			                et_name.setText(brand);
							
							imageLoader.DisplayImage(photo, iv_cover);
							// The editing area appears only for the user's own shop; any other
							// brand just shows the O2O chain label with its name.
							if(brandid.equals(spUtil.getShopId())){
								ll_brand.setVisibility(View.VISIBLE);
							}else{
								tv_o2oagent.setVisibility(View.VISIBLE);
								tv_o2oagent.setText("品牌O2O连锁\n"+brand);
							}
						}
					}
				}catch(Exception ex){
					Common.createToastDialog(Brand.this, "数据错误，请稍后再试", 0,false).show();
					finish();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				// The activity finishes after the toast; onFinish still runs afterwards to clear
				// the progress bar and dialog.
				Common.createToastDialog(Brand.this, "网络异常，请稍后再试", 0,false).show();
				finish();
			}
			@Override
			public void onFinish() {
				pb_progress.setVisibility(View.GONE);
				dialog_loading.dismiss();
			}

		});
	}
	
	/**
	 * Publish stays disabled while the request runs, so a second tap cannot send a duplicate
	 * update; onFinish re-enables it on success and on failure. The brand id goes out as shopid
	 * and selectSort as type.
	 */
	public void updateBrand(String name,String limit,String isenforce){
		dialog_loading.show();
		bt_publish.setEnabled(false);
		pb_progress.setVisibility(View.VISIBLE);
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("shopid",brandid);
		params.put("name",name);
		params.put("limit",limit);
		params.put("isenforce",isenforce);
		params.put("type", selectSort);
		params.put("keycode",keycode);
		AsyncHttpUtil.post(updateBrandUrl, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try{
					if(jsonArray.length()>0){
						String state = jsonArray.getJSONObject(0).getString("state");
						String statecode = jsonArray.getJSONObject(0).getString("statecode");
						String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
						if(state.equals("success")){
							//刷新店铺
							ShopHome.getInstance().bindShop();
							Common.createToastDialog(Brand.this, stateinfo, 0,false).show();
						}else{
							Common.createToastDialog(Brand.this, "数据错误，请稍后再试", 0,false).show();
						}
					}
				}catch(Exception ex){
					Common.createToastDialog(Brand.this, "数据错误，请稍后再试", 0,false).show();
					finish();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(Brand.this, "网络异常，请稍后再试", 0,false).show();
				finish();
			}
			@Override
			public void onFinish() {
				pb_progress.setVisibility(View.GONE);
				bt_publish.setEnabled(true);
				dialog_loading.dismiss();
			}

		});
	}
	
}
