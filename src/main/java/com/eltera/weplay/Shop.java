/*
 * Shows one shop's storefront page. onCreate wires the header, the search box, the QR-scan button
 * and three popups inflated once (shop info, category tree, complaint form), then calls bindShop
 * with the shop id from the launching Intent. A successful bindShop fills the header and info
 * popup and sends message 1 to the handler, which runs bindShopGoods. That request fills goodsList
 * and the two-column grid, enables pulling in both directions, and sends message 2 so initFocus
 * builds the rotating banner. Pull-down runs refreshData, which replaces the list, and pull-up
 * runs loadMoreData, which appends to it. Every request sends the user id DES-encrypted with a
 * fresh date-time keycode, and the keycode is also sent as a plain parameter.
 */
package com.eltera.weplay;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.eltera.util.CycleViewPager;
import com.eltera.util.FocusADS;
import com.eltera.util.ViewFactory;
import com.eltera.weplay.util.AdapterShopGoodsCategory;
import com.eltera.weplay.util.AdapterShopGoodsList;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.GridViewCustomer;
import com.eltera.weplay.util.ImageLoader;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class Shop extends FragmentActivity implements OnClickListener {
	/**
	 * Assigned at the end of onCreate and returned by getInstance, so it holds the most recently
	 * created Shop.
	 */
	private static Shop mActivity = null;
	String TAG = "==shop==";

	LinearLayout bt_goback;
	LinearLayout bt_location, bt_category;
	RelativeLayout rl_o2o;
	LinearLayout bt_share, bt_attention;
	RelativeLayout rl_body;
	ImageView iv_logo;
	GridViewCustomer mListView;
	/**
	 * Its mode is switched to PULL_DOWN_TO_REFRESH while a load is running and back to BOTH once
	 * goods are bound, so pull-up is only possible after the first goods page exists.
	 */
	public PullToRefreshScrollView mPullToRefreshListView;
	LinearLayout ll_nothing_show;

	ExpandableListView lv_category;
	//refresh
	TextView bt_refresh;

	// head
	View head;

	/**
	 * Both sit in the shop-info popup. bt_complaint routes through onClick, and bt_gotoshop is
	 * hidden in onCreate.
	 */
	public TextView bt_complaint;
	public TextView bt_gotoshop;
	LinearLayout layoutFoot, layoutHead;
	TextView tv_shopname, tv_recommand, tv_goodscount,
			tv_attcount;
	/**
	 * Filled by bindShop with prefixed text. The dial handler relies on tv_tel holding the "电话:"
	 * prefix followed by the number.
	 */
	public TextView tv_address, tv_sname, tv_sdistance, tv_tel;
	public TextView tv_loctree;
	TextView bt_attention_text, tv_distance;
	TextView tv_o2o_brand;

	// popup
	View v_popup_shopinfo, v_popup_complaint, v_popup_category;
	public PopupWindow popupWindow;
	/**
	 * Each PopupWindow below is rebuilt every time its show method runs. The popups are null until
	 * they are first shown, which is why every go-back handler checks for null before dismissing.
	 */
	public PopupWindow popup_category;
	PopupWindow popup_shopinfo, popup_complaint;

	RelativeLayout bt_calltel_shop, bt_sort1, bt_sort2, bt_sort3;
	LinearLayout bt_popup_complaint_goback;
	TextView bt_popup_complaint;
	EditText et_search, et_popup_complaint;
	ImageView iv_qrcode;

	ImageView bt_sort1_icon, bt_sort2_icon, bt_sort3_icon;
	TextView bt_sort1_text, bt_sort2_text, bt_sort3_text;

	LayoutInflater inflater;
	SharedPreferenceUtil spUtil;

	// database
	SQLiteDatabase db;

	// url
	String insertAttentionUrl = "http://api.shopapp.example/android/2015-08-18/insertAttention.aspx";
	/**
	 * getGoodsUrl serves bindShopGoods, refreshData and loadMoreData alike. The three requests
	 * differ only in the rowcount offset they send.
	 */
	String getGoodsUrl = "http://api.shopapp.example/android/2015-08-18/getShopIndexGoodsList.aspx";
	String getShopUrl = "http://api.shopapp.example/android/2015-08-18/getShop.aspx";
	String quickShipUrl = "http://api.shopapp.example/html/whatIsQuickShip.aspx";
	String insertComplaintUrl = "http://api.shopapp.example/android/2015-08-18/insertComplaint.aspx";

	// loading
	Dialog dialog_loading;

	// listView
	public String index = "latest";
	/**
	 * Sent unchanged, together with index, on every goods request. This class only reads them.
	 */
	public String sort = "";
	public String sorttype = "";
	/**
	 * Both stay 0 until bindShop parses the shop's "latlng" string. bt_location treats slat == 0
	 * as "not loaded yet".
	 */
	private double slat = 0, slng = 0;
	/**
	 * goodsList is the same list object handed to AdapterShopGoodsList. It is mutated in place
	 * (add, clear) so that notifyDataSetChanged can show the changes.
	 */
	ArrayList<HashMap<String, String>> goodsList, categoryList, sortList,channelList;
	AdapterShopGoodsList adapter_goods;

	/**
	 * All three are set from the bindShop response. jsonCategory is later overwritten in
	 * showShopCategory with the merged per-channel categories.
	 */
	JSONArray jsonCategory, jsonFocus, jsonChannel;

	/**
	 * Taken from the shop response and sent with follow requests. It stays an empty string until
	 * bindShop succeeds.
	 */
	String brandid = "";

	// data
	public String userid, shopid, shopname, latlng;
	boolean fromIndex = false;
	/**
	 * The default equals the text set on bt_sort1_text, so submitting without tapping a reason
	 * sends the first reason.
	 */
	String complaintSort = "假冒伪劣";
	/**
	 * String form of Common.getDistance's result. The "km" suffix is added only where it is
	 * displayed.
	 */
	public String distance;

	/**
	 * The title, image and URL are filled by bindShop. Sharing before the shop loads sends empty
	 * strings.
	 */
	String shareTitle = "";
	String shareImage = "";
	String shareText = "";
	String shareUrl = "";

	/**
	 * The shop's "strname" from bindShop. It is sent with every goods request and passed to
	 * ShopSearch, and it stays empty until bindShop succeeds.
	 */
	public String urlname = "";
	
	/**
	 * The literal 000 is octal zero, so the request code is 0. onActivityResult compares against
	 * this field to recognise the scan result.
	 */
	int requestCode_Qrcode = 000;

	ImageLoader imageLoader;

	/**
	 * Views must be found and listeners attached before bindShop runs, because its callbacks write
	 * into the header and popup views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		BaiduLocation.getInstance().addActivity(this);
		inflater = LayoutInflater.from(this);

		rl_body = (RelativeLayout) findViewById(R.id.rl_body);
		mPullToRefreshListView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_list);
		mListView = (GridViewCustomer) findViewById(R.id.gv_list);
		  // Lays the goods out in two columns with 10-pixel gaps, centred.
		  mListView.setNumColumns(2);  
          mListView.setHorizontalSpacing(10);  
          mListView.setVerticalSpacing(10);  
          mListView.setGravity(Gravity.CENTER);
          
		tv_attcount = (TextView) findViewById(R.id.tv_attcount);
		tv_goodscount = (TextView) findViewById(R.id.tv_goodscount);
		bt_attention_text = (TextView) findViewById(R.id.bt_attention_text);

		bt_location = (LinearLayout) findViewById(R.id.bt_location);
		tv_distance = (TextView) findViewById(R.id.tv_distance);
		bt_location.setOnClickListener(this);


		tv_shopname = (TextView) findViewById(R.id.tv_shopname);
		tv_shopname.setShadowLayer(1, 2, 2, Color.BLACK);

		tv_recommand = (TextView) findViewById(R.id.tv_recommand);

		iv_logo = (ImageView) findViewById(R.id.iv_logo);
		// Tapping the logo opens the shop-info popup.
		iv_logo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showShopInfo();
			}
		});
		bt_attention = (LinearLayout) findViewById(R.id.bt_attention);
		bt_attention.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A stored user id of "1000" sends the user to Login instead of toggling the
				// follow state. spUtil is assigned later in onCreate, but that always happens
				// before any click can arrive.
				if (spUtil.getUserId().equals("1000")) {
					Intent i = new Intent(Shop.this, Login.class);
					startActivity(i);
				} else {
					insertAttention();
				}
			}
		});
		ll_nothing_show = (LinearLayout) findViewById(R.id.ll_nothing_show);
		bt_refresh = (TextView) findViewById(R.id.bt_refresh);
		// The retry button is shown only after a failure. It reruns the whole shop load, which
		// chains into the goods load again.
		bt_refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bindShop();
			}
		});

		bt_share = (LinearLayout) findViewById(R.id.bt_share);
		bt_share.setOnClickListener(this);
		imageLoader = new ImageLoader(Shop.this, 100);

		// Reads the "loginState" preferences. The database file judb is opened or created in the
		// app's files directory.
		spUtil = new SharedPreferenceUtil(this, "loginState");
		db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()
				+ "/judb", null);

		// latlng is a "lat,lng" string. bindShop splits it to compute the distance, and
		// refreshData re-reads it from preferences.
		userid = spUtil.getUserId();
		latlng = spUtil.getLatlng();

		// head
		head = inflater.inflate(R.layout.head_shop, null);
		// Replaces whatever the head container held with the inflated head_shop view, so all
		// header lookups below go through head.
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		bt_category = (LinearLayout) head.findViewById(R.id.bt_category);
		bt_category.setOnClickListener(this);
		iv_qrcode = (ImageView) head.findViewById(R.id.iv_qrcode);
		iv_qrcode.setOnClickListener(this);

		et_search = (EditText) head.findViewById(R.id.et_search);
		// Hides the hint while the field is focused. The hint comes back only if the field is left
		// empty.
		et_search.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    et_search.setHint(null);
                } else {
                    if (et_search.getText().toString().trim().length() == 0) {
                        et_search.setHint("搜索店内商品");
                    }
                }
            }
        });
		et_search.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on ACTION_DOWN keeps one Enter press from firing twice, once for
				// key-down and once for key-up. Returning false lets the EditText still handle the
				// key.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					String key = et_search.getText().toString().trim();
					// A non-empty trimmed key hides the keyboard, opens ShopSearch with the key
					// and this shop's urlname, then clears the box. An empty key only shows a
					// toast.
					if (key.length() != 0) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			            imm.hideSoftInputFromWindow(Shop.this.getCurrentFocus()
			                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						Intent intent = new Intent(Shop.this, ShopSearch.class);
						Bundle data = new Bundle();
						data.putString("key", key);
						data.putString("urlname",urlname );
						intent.putExtras(data);
						startActivity(intent);
						et_search.setText("");
					} else {
						Common.createToastDialog(Shop.this, "搜索内容不能为空", 2000, false).show();
					}
				}
				return false;
			}
		});
		
		// popup
		v_popup_category = inflater.inflate(R.layout.popup_shop_goods_category,
				null);
		// The category list's adapter is built later, in showShopCategory, once jsonChannel has
		// been loaded.
		lv_category = (ExpandableListView) v_popup_category
				.findViewById(R.id.lv_category);
		LinearLayout bt_category_goback = (LinearLayout) v_popup_category
				.findViewById(R.id.bt_popup_goback);
		bt_category_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (popup_category != null) {
					popup_category.dismiss();
				}
			}
		});

		v_popup_shopinfo = inflater.inflate(R.layout.popup_shopinfo, null);
		rl_o2o = (RelativeLayout) v_popup_shopinfo.findViewById(R.id.rl_o2o);
		tv_o2o_brand = (TextView) v_popup_shopinfo
				.findViewById(R.id.tv_o2o_brand);
		tv_sname = (TextView) v_popup_shopinfo.findViewById(R.id.tv_sname);
		tv_sdistance = (TextView) v_popup_shopinfo
				.findViewById(R.id.tv_sdistance);
		tv_tel = (TextView) v_popup_shopinfo.findViewById(R.id.tv_stel);
		bt_complaint = (TextView) v_popup_shopinfo
				.findViewById(R.id.bt_complaint);
		bt_complaint.setOnClickListener(this);
		bt_calltel_shop = (RelativeLayout) v_popup_shopinfo
				.findViewById(R.id.bt_calltel_shop);
		// Strips the "电话:" prefix that bindShop puts on tv_tel and opens the dialer with the bare
		// number. ACTION_DIAL shows the number without placing the call.
		bt_calltel_shop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.DIAL");
				String tel = "tel:"
						+ tv_tel.getText().toString().replace("电话:", "");
				Uri data = Uri.parse(tel);
				intent.setData(data);
				startActivity(intent);
			}
		});
		tv_address = (TextView) v_popup_shopinfo.findViewById(R.id.tv_saddress);
		tv_loctree = (TextView) v_popup_shopinfo
				.findViewById(R.id.tv_sloctree);
		bt_gotoshop = (TextView) v_popup_shopinfo
				.findViewById(R.id.bt_gotoshop);
		bt_gotoshop.setVisibility(View.GONE);
		LinearLayout bt_popup_shop_goback = (LinearLayout) v_popup_shopinfo
				.findViewById(R.id.bt_popup_shop_goback);
		bt_popup_shop_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (popup_shopinfo != null) {
					popup_shopinfo.dismiss();
				}
			}
		});

		// popup_complaint
		v_popup_complaint = inflater.inflate(R.layout.popup_complaint, null);
		bt_sort1 = (RelativeLayout) v_popup_complaint
				.findViewById(R.id.bt_sort1);
		// The three reason rows act as one radio group: each tap stores that row's label in
		// complaintSort and marks only its own icon blue.
		bt_sort1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				complaintSort = bt_sort1_text.getText().toString();
				bt_sort1_icon.setImageResource(R.drawable.icon_blue_select);
				bt_sort2_icon.setImageResource(R.drawable.icon_select);
				bt_sort3_icon.setImageResource(R.drawable.icon_select);
			}
		});
		bt_sort2 = (RelativeLayout) v_popup_complaint
				.findViewById(R.id.bt_sort2);
		bt_sort2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				complaintSort = bt_sort2_text.getText().toString();
				bt_sort1_icon.setImageResource(R.drawable.icon_select);
				bt_sort2_icon.setImageResource(R.drawable.icon_blue_select);
				bt_sort3_icon.setImageResource(R.drawable.icon_select);
			}
		});
		bt_sort3 = (RelativeLayout) v_popup_complaint
				.findViewById(R.id.bt_sort3);
		bt_sort3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				complaintSort = bt_sort3_text.getText().toString();
				bt_sort1_icon.setImageResource(R.drawable.icon_select);
				bt_sort2_icon.setImageResource(R.drawable.icon_select);
				bt_sort3_icon.setImageResource(R.drawable.icon_blue_select);
			}
		});

		bt_sort1_icon = (ImageView) v_popup_complaint
				.findViewById(R.id.bt_sort1_icon);
		bt_sort2_icon = (ImageView) v_popup_complaint
				.findViewById(R.id.bt_sort2_icon);
		bt_sort3_icon = (ImageView) v_popup_complaint
				.findViewById(R.id.bt_sort3_icon);

		bt_sort1_text = (TextView) v_popup_complaint
				.findViewById(R.id.bt_sort1_text);
		// Only the first two labels are set in code. bt_sort3_text keeps its text from the layout.
		bt_sort1_text.setText("假冒伪劣");
		bt_sort2_text = (TextView) v_popup_complaint
				.findViewById(R.id.bt_sort2_text);
		bt_sort2_text.setText("态度恶劣");
		bt_sort3_text = (TextView) v_popup_complaint
				.findViewById(R.id.bt_sort3_text);

		bt_popup_complaint_goback = (LinearLayout) v_popup_complaint
				.findViewById(R.id.bt_popup_complaint_goback);
		bt_popup_complaint_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popup_complaint != null) {
					popup_complaint.dismiss();
				}
			}
		});

		et_popup_complaint = (EditText) v_popup_complaint
				.findViewById(R.id.et_popup_complaint);

		bt_popup_complaint = (TextView) v_popup_complaint
				.findViewById(R.id.bt_popup_complaint);
		// Reads the current reason and the trimmed text at tap time. No length check is made here,
		// so empty contents are posted as they are.
		bt_popup_complaint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String sort = complaintSort;
				String contents = et_popup_complaint.getText().toString()
						.trim();
				postComplaint(sort, contents);
			}
		});

		// Allocated before bindShop starts, so the network callbacks always have lists to append
		// to.
		channelList = new ArrayList<HashMap<String,String>>();
		categoryList = new ArrayList<HashMap<String, String>>();
		sortList = new ArrayList<HashMap<String, String>>();
		goodsList = new ArrayList<HashMap<String, String>>();
		// One loading dialog is shared by bindShop, bindShopGoods and postComplaint.
		dialog_loading = Common.createLoadingDialog(Shop.this, "");

		// Gives rl_body the initial focus so that et_search starts unfocused and shows its hint.
		rl_body.setFocusable(true);
		rl_body.setFocusableInTouchMode(true);
		rl_body.requestFocus();

		Intent intent = getIntent();
		if (intent.hasExtra("from")) {
			fromIndex = true;
		}
		// String.valueOf turns a missing "id" extra into the string "null", and that string is
		// then sent as shopid.
		shopid = String.valueOf(intent.getStringExtra("id"));
		
		bindShop();
		
		// Assigned after bindShop has started its request. getInstance therefore returns null
		// until the first onCreate reaches this point.
		mActivity = this;
	}

	/**
	 * Returns the last Shop that finished onCreate, or null if none has.
	 */
	public static Shop getInstance() {
		return mActivity != null ? mActivity : null;
	}
	
	/**
	 * Handles the views registered with this activity as their listener: back, category, QR scan,
	 * location, share and complaint.
	 */
	@Override
	public void onClick(View v) {
		Intent i;
		Bundle data;
		switch (v.getId()) {

		case R.id.bt_goback:
			Shop.this.finish();
			break;
			
		case R.id.bt_category:
			// The category popup opens only after bindShop has stored a non-empty jsonChannel.
			// Before that the tap does nothing.
			if(jsonChannel != null && jsonChannel.length() > 0){
				showShopCategory();
			}
			break;
			
		case R.id.iv_qrcode:
			// Opens the scanner. The scanned text comes back through onActivityResult with request
			// code 0.
			Intent openCameraIntent = new Intent(this,CaptureActivity.class);  
            startActivityForResult(openCameraIntent, requestCode_Qrcode);  
            break;

		case R.id.bt_location:
			// slat stays 0 until the shop's coordinates have been parsed, so a 0 value shows a
			// "still loading" toast instead of opening MapLocation.
			if (slat != 0) {
				data = new Bundle();
				data.putDouble("lat", slat);
				data.putDouble("lng", slng);
				i = new Intent(this, MapLocation.class);
				i.putExtras(data);
				startActivity(i);
			} else {
				Common.createToastDialog(this, "位置正在加载，请稍后再试",
						0, false).show();
			}
			break;

		case R.id.bt_share:
			// ShareSDK is initialised on every share tap, just before the OnekeyShare panel is
			// built from the share fields that bindShop filled.
			ShareSDK.initSDK(this);
			OnekeyShare oks = new OnekeyShare();
			oks.setTitle(shareTitle);
			oks.setText(shareText);
			oks.setTitleUrl(shareUrl);
			oks.setUrl(shareUrl);
			oks.setImageUrl(shareImage);
			oks.show(Shop.this);
			break;

		case R.id.bt_complaint:
			// Same rule as the follow button: user id "1000" goes to Login, and any other id opens
			// the complaint popup.
			if (spUtil.getUserId().equals("1000")) {
				Intent intent = new Intent(Shop.this, Login.class);
				startActivity(intent);
			} else {
				showPopupComplaint();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Chains the loads through the message queue. what=1 comes from bindShop and starts
	 * bindShopGoods, and what=2 comes from bindShopGoods and starts initFocus. Each next step
	 * therefore runs after the current response callback has returned.
	 */
	private Handler handler = new Handler() {
		@TargetApi(11)
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				bindShopGoods();
				break;
			case 2:
				initFocus();
				break;
			}
		};
	};

	/**
	 * views holds two more images than infos has entries: a copy of the last banner in front and a
	 * copy of the first at the end.
	 */
	List<ImageView> views = new ArrayList<ImageView>();

	CycleViewPager cycleViewPager;
	List<FocusADS> infos = new ArrayList<FocusADS>();

	/**
	 * Rebuilds the banner from jsonFocus. For banners A, B, C, views becomes C, A, B, C, A (five
	 * images) so the pager can wrap around. An empty jsonFocus makes infos.get(-1) throw, and the
	 * catch then leaves the pager without data.
	 */
	public void initFocus() {
		// The pager is a fragment declared in the activity layout and looked up by its id.
		cycleViewPager = (CycleViewPager) getSupportFragmentManager()
				.findFragmentById(R.id.cycle_focus);
		infos.clear();
		views.clear();
		try {

			for (int i = 0; i < jsonFocus.length(); i++) {
				FocusADS info = new FocusADS();
				info.setImageUrl(jsonFocus.getJSONObject(i).getString("imgurl")
						.trim());
				info.setTitle(jsonFocus.getJSONObject(i).getString("title")
						.trim());
				info.setId(jsonFocus.getJSONObject(i).getString("url").trim());
				info.setType(jsonFocus.getJSONObject(i).getString("type")
						.trim());
				infos.add(info);

			}
			views.add(ViewFactory.getImageView(this, infos.get(infos.size() - 1)
					.getImageUrl()));
			for (int i = 0; i < infos.size(); i++) {
				views.add(ViewFactory.getImageView(this, infos.get(i)
						.getImageUrl()));
			}
			views.add(ViewFactory.getImageView(this, infos.get(0).getImageUrl()));
			cycleViewPager.setCycle(true);
			cycleViewPager.setData(views, infos, mAdCycleViewListener);
			cycleViewPager.setWheel(true);
			cycleViewPager.setTime(4000);
			cycleViewPager.setIndicatorCenter();
		} catch (Exception e) {

		}
	}

	/**
	 * In cycle mode the pager's positions count the leading wrap-around image. Subtracting 1 turns
	 * position 1 into index 0 of infos.
	 */
	private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {
		@Override
		public void onImageClick(FocusADS info, int position, View imageView) {
			if (cycleViewPager.isCycle()) {
				position = position - 1;
			}
		}
	};

	/**
	 * Builds a new popup each time, screen-wide and full height, centred over rl_body. Setting a
	 * background drawable together with outside-touchable lets taps outside the popup and the Back
	 * key dismiss it.
	 */
	public void showShopInfo() {
		if (popup_shopinfo != null) {
			popup_shopinfo.dismiss();
		}
		popup_shopinfo = new PopupWindow(v_popup_shopinfo,
				Common.getWindowWidth(Shop.this), LayoutParams.MATCH_PARENT);
		popup_shopinfo.setFocusable(true);
		popup_shopinfo.setOutsideTouchable(true);
		popup_shopinfo.setBackgroundDrawable(new BitmapDrawable());
		popup_shopinfo.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
	}

	/**
	 * Merges the categories of all channels by joining their JSON text. For example, "[{a}]" and
	 * "[{b}]" become "[{a}][{b}]", and replacing "][" with "," gives "[{a},{b}]". No non-empty
	 * channel leaves an empty string, which becomes an empty JSONArray.
	 */
	public void showShopCategory() {
		if (popup_category != null) {
			popup_category.dismiss();
		}
		if (jsonChannel.length() != 0) {
			try {
				String strJsonCategory = "";
				for(int i = 0; i < jsonChannel.length(); i++){
					JSONArray channelCategory = jsonChannel.getJSONObject(i).getJSONArray("jsoncategory");
					if (channelCategory.length() > 0) {
						strJsonCategory = strJsonCategory + channelCategory.toString();
					}
				}
				strJsonCategory = strJsonCategory.replace("][", ",");
				jsonCategory = strJsonCategory.length() == 0 ? new JSONArray() : new JSONArray(strJsonCategory);
				// 一级菜单
				ArrayList<HashMap<String, String>> groupList = new ArrayList<HashMap<String, String>>();
				// 二级菜单
				ArrayList<ArrayList<HashMap<String, String>>> childList = new ArrayList<ArrayList<HashMap<String, String>>>();

				// Each category becomes a group row (type "category"), and its "jsonsort" entries
				// become that group's children (type "sort"). groupList and childList stay
				// index-aligned.
				for (int k = 0; k < jsonCategory.length(); k++) {
					HashMap<String, String> hashmap = new HashMap<String, String>();
					hashmap.put("name", jsonCategory.getJSONObject(k).getString(
							"categoryname"));
					hashmap.put("id", jsonCategory.getJSONObject(k).getString(
							"categoryid"));
					hashmap.put("type", "category");
					groupList.add(hashmap);

					JSONArray jsonSort = jsonCategory.getJSONObject(k)
							.getJSONArray("jsonsort");

					ArrayList<HashMap<String, String>> listSort = new ArrayList<HashMap<String, String>>();
					for (int j = 0; j < jsonSort.length(); j++) {
						HashMap<String, String> map_sort = new HashMap<String, String>();

						map_sort.put("name", jsonSort.getJSONObject(j)
								.getString("sortname"));
						map_sort.put("id", jsonSort.getJSONObject(j).getString(
								"sortid"));
						map_sort.put("type", "sort");
						listSort.add(map_sort);
					}
					childList.add(listSort);
				}

				AdapterShopGoodsCategory adapter = new AdapterShopGoodsCategory(
						this, groupList, childList);
				lv_category.setAdapter(adapter);
				// Expands every group so that all sorts are visible when the popup opens.
				int groupCount = adapter.getGroupCount();
				for (int i = 0; i < groupCount; i++) {
					lv_category.expandGroup(i);
				}
			} catch (Exception ex) {
				Log.e("==category==", "===ex=" + ex.getMessage() + "=======");
			}
			popup_category = new PopupWindow(v_popup_category,
					Common.getWindowWidth(Shop.this), LayoutParams.MATCH_PARENT);
			popup_category.setFocusable(true);
			popup_category.setOutsideTouchable(true);
			popup_category.setBackgroundDrawable(new BitmapDrawable());
			popup_category.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Same show pattern as showShopInfo. Because v_popup_complaint is inflated only once, the
	 * typed text and the selected reason carry over between openings.
	 */
	public void showPopupComplaint() {
		if (popup_complaint != null) {
			popup_complaint.dismiss();
		}
		popup_complaint = new PopupWindow(v_popup_complaint,
				Common.getWindowWidth(Shop.this), LayoutParams.MATCH_PARENT);
		popup_complaint.setFocusable(true);
		popup_complaint.setOutsideTouchable(true);
		popup_complaint.setBackgroundDrawable(new BitmapDrawable());
		popup_complaint.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
	}

	/**
	 * Posts a shop complaint. The title is "商家" followed by the reason. The response's first
	 * object supplies state and stateinfo, and stateinfo is shown as a toast whether or not the
	 * state is "success".
	 */
	public void postComplaint(String sort, String contents) {
		dialog_loading.show();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),
				keycode));
		params.put("type", "shop");
		params.put("complaintid", shopid);
		params.put("contents", contents);
		params.put("title", "商家" + sort);
		params.put("complaintsort", sort);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(insertComplaintUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							String state = jsonArray.getJSONObject(0)
									.getString("state");
							String stateinfo = jsonArray.getJSONObject(0)
									.getString("stateinfo");
							String statecode = jsonArray.getJSONObject(0)
									.getString("statecode");
							if (state.equals("success")) {
								Common.createToastDialog(Shop.this, stateinfo,
										0, false).show();
							} else {
								Common.createToastDialog(Shop.this, stateinfo,
										0, false).show();
							}
						} catch (Exception e) {
							Common.createToastDialog(Shop.this, "数据错误，请稍后再试",
									2000, false).show();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(Shop.this, "网络异常，请稍后再试",
								2000, false).show();
					}

					@Override
					public void onFinish() {

					}
				});
	}

	/**
	 * Toggles following this shop. The server replies add_success or del_success, and the label
	 * and count change to match. For example, an attentionCount of "12" becomes "13" after
	 * add_success. A non-numeric count throws inside the try and ends in the data-error toast.
	 */
	public void insertAttention() {
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),
				keycode));
		params.put("attentionid", shopid);
		params.put("type", "shop");
		params.put("brandid", brandid);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(insertAttentionUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							String state = jsonArray.getJSONObject(0)
									.getString("state");
							String stateinfo = jsonArray.getJSONObject(0)
									.getString("stateinfo");
							String statecode = jsonArray.getJSONObject(0)
									.getString("statecode");
							if (state.equals("success")) {
								if (statecode.equals("add_success")) {
									bt_attention_text.setText("取消关注");
									attentionCount = (Integer
											.valueOf(attentionCount) + 1) + "";
									tv_attcount.setText(attentionCount);
								} else if (statecode.equals("del_success")) {
									attentionCount = (Integer
											.valueOf(attentionCount) - 1) + "";
									tv_attcount.setText(attentionCount);
									bt_attention_text.setText("+关注");
								}
								Common.createToastDialog(Shop.this, stateinfo,
										0, false).show();
							} else {
								Common.createToastDialog(Shop.this, stateinfo,
										0, false).show();
							}
						} catch (Exception e) {
							Common.createToastDialog(Shop.this, "数据错误，请稍后再试",
									0, false).show();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(Shop.this, "网络异常，请稍后再试",
								0, false).show();
					}

					@Override
					public void onFinish() {

					}
				});
	}

	/**
	 * Holds the follower count as text from the shop response's "attcount" value. It starts at "0"
	 * and is adjusted by insertAttention.
	 */
	String attentionCount = "0";

	/**
	 * Loads the shop itself. The loading dialog shows, the grid is made visible and set
	 * refreshing, and on success every header and popup field is filled before message 1 starts
	 * the goods load. Any failure or parse error hides the grid and shows ll_nothing_show with its
	 * retry button.
	 */
	public void bindShop() {
		dialog_loading.show();

		ll_nothing_show.setVisibility(View.GONE);
		mPullToRefreshListView.setVisibility(View.VISIBLE);
        mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
        mPullToRefreshListView.setRefreshing();

		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),
				keycode));
		params.put("shopid", shopid);
		params.put("latlng", latlng);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getShopUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					String state = jsonArray.getJSONObject(0).getString("state");
					String stateinfo = jsonArray.getJSONObject(0).getString(
							"stateinfo");
					if (state.equals("success")) {
						String id = jsonArray.getJSONObject(0).getString("id");
						shopname = jsonArray.getJSONObject(0).getString("name");
						String tel = jsonArray.getJSONObject(0)
								.getString("tel");
						String address = jsonArray.getJSONObject(0).getString(
								"address");
						String loctree = jsonArray.getJSONObject(0).getString(
								"loctree");
						urlname = jsonArray.getJSONObject(0).getString("strname");
						
						// The shop's "latlng" is "lat,lng". For example, "30.5,114.3" gives slat
						// 30.5 and slng 114.3. A value without a comma throws, and the catch shows
						// the empty state.
						slat = Double.valueOf(jsonArray.getJSONObject(0)
								.getString("latlng").split(",")[0]);
						slng = Double.valueOf(jsonArray.getJSONObject(0)
								.getString("latlng").split(",")[1]);
						String _attention = jsonArray.getJSONObject(0).getString(
								"attention");
						// jsonChannel and jsonCategory are both read from the same "category"
						// array here. showShopCategory later replaces jsonCategory with the merged
						// list.
						jsonChannel = jsonArray.getJSONObject(0).getJSONArray("category");
						jsonFocus = jsonArray.getJSONObject(0).getJSONArray(
								"focus");
						String quickship = jsonArray.getJSONObject(0).getString(
								"quickship");
						
						brandid = jsonArray.getJSONObject(0).getString("brandid");

						String logo = jsonArray.getJSONObject(0).getString(
								"cover");
						String goodsCount = jsonArray.getJSONObject(0)
								.getString("goodscount");

						attentionCount = jsonArray.getJSONObject(0).getString(
								"attcount");

						String brand = jsonArray.getJSONObject(0).getString(
								"brand");
						String brandstate = jsonArray.getJSONObject(0)
								.getString("brandstate");
						
						// jsonArray 获取分类
						jsonCategory = jsonArray.getJSONObject(0).getJSONArray(
								"category");
						shareImage = logo;
						shareTitle = shopname;
						shareUrl = "http://www.shopapp.example/"
								+ "share.aspx?m="
								+ spUtil.getUserId()
								+ "&reto=shop." + urlname;

					// The brand banner appears only when both the brand and its state are
					// non-empty and the state is neither "已过期" nor "关闭". Otherwise rl_o2o keeps
					// its layout visibility.
					if ((!brandstate.equals("") && !brand.equals(""))
							&& !brandstate.equals("已过期")
							&& !brandstate.equals("关闭")) {
							tv_o2o_brand.setText("品牌O2O连锁\n" + brand);
							rl_o2o.setVisibility(View.VISIBLE);
						}
						if (quickship.equals("true")) {
						}
						

						// Distance between the user's stored latlng, whose parts are trimmed, and
						// the shop's coordinates. A malformed user latlng throws and ends in the
						// empty state.
						distance = Common.getDistance(
								Double.valueOf(latlng.split(",")[0].trim()),
								Double.valueOf(latlng.split(",")[1].trim()),
								Double.valueOf(slat), Double.valueOf(slng))
								+ "";

						tv_distance.setText(distance+"km");
						
						tv_shopname.setText(shopname);

						tv_sname.setText("商家:" + shopname);
						imageLoader.DisplayImage(logo, iv_logo);
						tv_sdistance.setText(distance+"km");
						tv_tel.setText("电话:" + tel);
						tv_address.setText("地址:" + address);
						// An empty location tree hides its row instead of showing a bare "位置:"
						// label.
						if (loctree.length() > 0) {
							tv_loctree.setText("位置:" + loctree);
						} else {
							tv_loctree.setVisibility(View.GONE);
						}

						rl_body.setVisibility(View.VISIBLE);
						if (_attention.equals("false")) {
							bt_attention_text.setText("+关注");
						} else {
							bt_attention_text.setText("取消关注");
						}
						tv_attcount.setText(attentionCount);
						tv_goodscount.setText(goodsCount);
						// Sending the message rather than calling bindShopGoods directly lets this
						// callback finish first. The onFinish below dismisses the dialog, and
						// bindShopGoods then shows it again.
						android.os.Message msg = new android.os.Message();
						msg.what = 1;
						handler.sendMessage(msg);
					} else {
						Common.createToastDialog(Shop.this, "数据错误，请稍后再试",
								0, false).show();
						ll_nothing_show.setVisibility(View.VISIBLE);
						mPullToRefreshListView.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					Common.createToastDialog(Shop.this, "数据错误，请稍后再试",
							0, false).show();
					ll_nothing_show.setVisibility(View.VISIBLE);
					mPullToRefreshListView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(Shop.this, "网络异常，请稍后再试",
						0, false).show();
				ll_nothing_show.setVisibility(View.VISIBLE);
				mPullToRefreshListView.setVisibility(View.GONE);
			}

			@Override
			public void onFinish() {
				dialog_loading.dismiss();
			}
		});
	}

	/**
	 * Loads the first page (rowcount "0") and appends it to goodsList. Each call creates a new
	 * adapter over that same list and installs the item-click and pull listeners, so pull-up is
	 * only available after this has run.
	 */
	public void bindShopGoods() {
		dialog_loading.show();

		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),
				keycode));
		params.put("latlng", latlng);
		params.put("urlname", urlname);
		params.put("index", index);
		params.put("sort", sort);
		params.put("rowcount", "0");
		params.put("sorttype", sorttype);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getGoodsUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					if (jsonArray.length() > 0) {
						tv_recommand.setText("展柜推荐");
						for (int i = 0; i < jsonArray.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", jsonArray.getJSONObject(i)
									.getString("id"));
							map.put("title", jsonArray.getJSONObject(i)
									.getString("title"));
							map.put("distance", jsonArray.getJSONObject(i)
									.getString("distance"));
							map.put("price", jsonArray.getJSONObject(i)
									.getString("price"));
							map.put("sales", jsonArray.getJSONObject(i)
									.getString("sales"));
							map.put("shopname", jsonArray.getJSONObject(i)
									.getString("shopname"));
							map.put("cover", jsonArray.getJSONObject(i)
									.getString("cover"));
							goodsList.add(map);
						}

					} else {
						tv_recommand.setText("没有商品");
					}
					adapter_goods = new AdapterShopGoodsList(
							Shop.this,  goodsList);
					mListView.setAdapter(adapter_goods);
					
					mListView
							.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// The clicked position indexes goodsList directly, which works
									// because the adapter is backed by that list.
									Bundle data = new Bundle();
									data.putString("goodsid",
											goodsList.get(position).get("id"));
									Intent i = new Intent(Shop.this,
											GoodsDetails.class);
									i.putExtras(data);
									startActivity(i);
								}
							});
					
					// Enables both pull directions. A header pull reloads through refreshData, and
					// a footer pull appends through loadMoreData. If the activity is finishing,
					// the refresh animation is simply stopped.
					mPullToRefreshListView.setMode(Mode.BOTH);
					mPullToRefreshListView
							.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
								@Override
								public void onRefresh(
										PullToRefreshBase<ScrollView> refreshView) {
									if (!isFinishing()) {
										if (refreshView.isHeaderShown()) {
											refreshData();
										} else if (refreshView.isFooterShown()) {
											loadMoreData();
										}
									} else {
										refreshView.onRefreshComplete();
									}
								}
							});
					
					// Asks the handler to build the banner now that the goods request has
					// succeeded.
					android.os.Message msg = new android.os.Message();
					msg.what = 2;
					handler.sendMessage(msg);
				} catch (Exception e) {
					Common.createToastDialog(Shop.this, "数据错误，请稍后再试",
							0, false).show();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(Shop.this, "网络异常，请稍后再试",
						0, false).show();
			}

			@Override
			public void onFinish() {
				// Ends the refreshing animation that bindShop started with setRefreshing, whether
				// this request succeeded or failed.
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
				dialog_loading.dismiss();
			}
		});
	}

	/**
	 * Uses the adapter's current count as the offset. With 20 items loaded it sends rowcount "20",
	 * appends the returned rows, and scrolls to position 21. It needs adapter_goods to exist,
	 * which holds because pull-up is enabled only in bindShopGoods.
	 */
	public void loadMoreData() {
		int topCount = adapter_goods.getCount();

		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),
				keycode));
		params.put("latlng", latlng);
		params.put("index", index);
		params.put("sort", sort);
		params.put("urlname", urlname);
		params.put("rowcount", String.valueOf(topCount));
		params.put("sorttype", sorttype);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getGoodsUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", jsonArray.getJSONObject(i)
									.getString("id"));
							map.put("title", jsonArray.getJSONObject(i)
									.getString("title"));
							map.put("distance", jsonArray.getJSONObject(i)
									.getString("distance"));
							map.put("price", jsonArray.getJSONObject(i)
									.getString("price"));
							map.put("sales", jsonArray.getJSONObject(i)
									.getString("sales"));
							map.put("shopname", jsonArray.getJSONObject(i)
									.getString("shopname"));
							map.put("cover", jsonArray.getJSONObject(i)
									.getString("cover"));
							goodsList.add(map);
						}
						adapter_goods.notifyDataSetChanged();
						mListView.smoothScrollToPosition(topCount+1);   

					} else {
						// An empty page means there are no more items, so nothing is appended and
						// only a toast is shown.
						Common.createToastDialog(Shop.this, "已经到底了",
								0, false).show();
					}
				} catch (Exception e) {
					Common.createToastDialog(Shop.this, "数据错误，请稍后再试",
							0, false).show();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(Shop.this, "网络异常，请稍后再试",
						0, false).show();
			}

			@Override
			public void onFinish() {
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Reloads the first page using a freshly read latlng. goodsList is cleared only inside
	 * onSuccess, so a failed request leaves the old items on screen.
	 */
	public void refreshData() {
		latlng = spUtil.getLatlng();
		ll_nothing_show.setVisibility(View.GONE);
		mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
		mPullToRefreshListView.setRefreshing();
 		try {
			String keycode = Common.getDateTime();
			RequestParams params = new RequestParams();
			params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),
					keycode));
			params.put("latlng", latlng);
			params.put("index", index);
			params.put("sort", sort);
			params.put("urlname", urlname);
			params.put("rowcount", "0");
			params.put("sorttype", sorttype);
			params.put("keycode", keycode);

			AsyncHttpUtil.post(getGoodsUrl, params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONArray jsonArray) {
							try {
								// Clears the list in place, because adapter_goods still refers to
								// this same list object. That lets notifyDataSetChanged show the
								// new page.
								goodsList.clear();
								if (jsonArray.length() > 0) {
									tv_recommand.setText("掌柜推荐");
									for (int i = 0; i < jsonArray.length(); i++) {
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("id", jsonArray
												.getJSONObject(i).getString("id"));
										map.put("title", jsonArray
												.getJSONObject(i).getString(
														"title"));
										map.put("distance", jsonArray
												.getJSONObject(i).getString(
														"distance"));
										map.put("price", jsonArray
												.getJSONObject(i).getString(
														"price"));
										map.put("sales", jsonArray
												.getJSONObject(i).getString(
														"sales"));
										map.put("shopname", jsonArray
												.getJSONObject(i).getString(
														"shopname"));
										map.put("cover", jsonArray
												.getJSONObject(i).getString(
														"cover"));
										goodsList.add(map);
									}
								} else {
									tv_recommand.setText("没有商品");
								}

								adapter_goods.notifyDataSetChanged();
								Common.createToastDialog(Shop.this, "刷新成功",
										0, false).show();
								mListView.smoothScrollToPosition(0);

							} catch (Exception e) {
								Common.createToastDialog(Shop.this, "数据错误，请稍后再试",
										0, false).show();
							}
						}

						@Override
						public void onFailure(Throwable e) {
							Common.createToastDialog(Shop.this, "网络异常，请稍后再试",
									0, false).show();
						}

						@Override
						public void onFinish() {
							// Restores pull-up, which was switched off by the PULL_DOWN_TO_REFRESH
							// mode set at the start of refreshData.
							mPullToRefreshListView
									.setMode(Mode.BOTH);
							if (mPullToRefreshListView.isRefreshing()) {
								mPullToRefreshListView.onRefreshComplete();
							}
						}
					});
		} catch (Exception e) {

		}
	}

	/**
	 * A successful scan is treated like a typed search. The result string becomes the ShopSearch
	 * key, together with this shop's urlname, and the search box is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
		super.onActivityResult(requestCode, resultCode, data);  
        if (requestCode == requestCode_Qrcode) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                String scanResult = bundle.getString("result"); 
                et_search.setText("");
                Intent intent = new Intent(Shop.this, ShopSearch.class);
				Bundle _data = new Bundle();
				_data.putString("key", scanResult);
				_data.putString("urlname",urlname);
				intent.putExtras(_data);
				startActivity(intent);
            }
        }
		
	}
	
}
