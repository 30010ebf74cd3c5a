/*
 * Shows one treasure-hunt goods item: onCreate builds the header, footer and two reusable popups,
 * reads goodsid and huntid from the launching Intent, then calls bindDetails. bindDetails posts to
 * the goods-details service, fills price, stock, shop, share text and the image list, and loads
 * the HTML description into a WebView. Page script calls gestureImageShow through the ijavascript
 * bridge to open a swipeable image viewer. The buy button opens a share sheet on its first tap and
 * hands off to HuntAddress on later taps, while favorite and cart requests post to their own
 * services. Fields such as price, stock, shopid, guserid and slat keep their defaults until the
 * details reply arrives.
 */
package com.eltera.weplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.eltera.weplay.util.AdapterGestureImageView;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.ImageLoader;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.eltera.weplay.util.WebViewCustomer;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class HuntDetails extends Activity implements OnClickListener,OnPageChangeListener {
	
	String TAG = "==Hunt details==";
	
	
	
	/**
	 * Service endpoints. Every post sends a userid encrypted with EncryptDES, keyed by the value
	 * from Common.getDateTime(), and also sends that value as keycode.
	 */
	String getGoodsDetailsUrl = "http://api.shop.example/android/2014-10-10/getGoodsDetails.aspx";
	String insertShopcartUrl = "http://api.shop.example/android/2014-10-10/insertShopcart.aspx";
	String insertFavoriteUrl = "http://api.shop.example/android/2014-10-10/insertFavorite.aspx";
	String getGoodsHtmlDetailsUrl = "http://api.shop.example/android/2014-10-10/getGoodsHtmlDetails.aspx";
	
	
	/**
	 * Set once in onCreate from the trimmed goodsid extra. onClick parses it with Integer.valueOf
	 * for Buy and HuntAddress, so it has to hold a plain integer.
	 */
	String goodsid;
	/**
	 * Favorite state as the string "0" or "1". The details reply replaces it, and insertFavorite's
	 * add_success and del_success codes toggle it.
	 */
	String favorite = "0";
	/**
	 * Sent as the favorite type. It starts as "goods" and is overwritten by the type field of the
	 * details reply.
	 */
	String type = "goods";
	
	TextView tv_goods_shop,tv_goods_distance ;
	
	RelativeLayout bt_shop_index;
	TextView   tv_goods_price;
	
	WebViewCustomer wvc_details;
	
	SharedPreferenceUtil spUtil;
	ImageView iv_goods_cover_p;
	TextView   tv_goods_title_p,tv_goods_price_p,tv_sumprice;
	EditText   et_sum,et_message;
	TextView bt_minussum,bt_addsum,bt_addcart,bt_gobuy;
	
	ProgressBar pb_progress,pb_webview_progress;
	/**
	 * Stays 0 until bindDetails parses the stock, so bt_addsum cannot raise the quantity before
	 * then.
	 */
	int stock = 0;
	double price;
	String title,cover;
	
	LayoutInflater inflater;
	PopupWindow popupWindow;
	View v_popup,v_gesture;
	LinearLayout layoutHead,layoutFoot;
	ImageLoader imageLoader;
	
	LinearLayout  bt_goback,bt_popup_goback,bt_favorite,bt_distance;
	TextView      tv_title,tv_popup_right;
	ImageView iv_favorite_icon;
	
	View head,foot;
	RelativeLayout rl_body;
	ImageView iv_quickship;
	
	/**
	 * Filled from the details reply. shopid is what the shop button passes on, and a nonzero slat
	 * is how insertShopcart knows the details have loaded.
	 */
	int shopid = 0;
	double slat = 0,slng = 0;
	
	TextView tv_goods_sales,tv_price;
	
	TextView bt_goods_buy;
	
	boolean isGoShopcart=false;
	ScrollView sv_goods_view;
	
	/**
	 * Image list from the details reply, each entry an object with a url. gestureImageShow copies
	 * it into imagesList for the pager adapter.
	 */
	JSONArray jsonImages = new JSONArray();
	TextView tv_image_show;
	ImageView bt_image_download;
	ViewPager vp_images;
	PopupWindow popupGestureImage;
	ArrayList<HashMap<String, String>> imagesList = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Id of the user tied to this item, taken from the details reply. The buy button refuses a
	 * claim when it equals the current user's id.
	 */
	String guserid;
	
	String huntid = "0";
	
	/**
	 * Counts buy-button taps. Only the value 0 matters, marking the first tap as the share step.
	 */
	int clickCount=0;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hunt_details);
		// Registers this activity with the BaiduLocation singleton.
		BaiduLocation.getInstance().addActivity(this);
		inflater = LayoutInflater.from(HuntDetails.this);
		
		wvc_details = (WebViewCustomer) this.findViewById(R.id.wvc_details);
		// Exposes this activity to page script under the name ijavascript. Script can call only
		// methods marked @JavascriptInterface, which here is gestureImageShow.
		wvc_details.addJavascriptInterface(this, "ijavascript");
		wvc_details.getSettings().setJavaScriptEnabled(true);
		
		
		tv_goods_shop = (TextView)this.findViewById(R.id.tv_goods_shop);
		tv_goods_distance = (TextView) this.findViewById(R.id.tv_goods_distance);
		bt_shop_index = (RelativeLayout) this.findViewById(R.id.bt_shop_index);
		bt_shop_index.setOnClickListener(this);
		
		sv_goods_view = (ScrollView) this.findViewById(R.id.sv_goods_view); 
		
		
		rl_body = (RelativeLayout) this.findViewById(R.id.rl_body); 
		iv_quickship = (ImageView)this.findViewById(R.id.iv_quickship); 
		// The header layout is inflated on its own and added to the placeholder after
		// removeAllViews, so the placeholder holds only this one child. The footer below follows
		// the same pattern.
		head = inflater.inflate(R.layout.head_goods_details, null);
		layoutHead = (LinearLayout) this.findViewById(R.id.head); 
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title); 
		tv_title.setText("商品详细");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		
		
		bt_favorite = (LinearLayout) head.findViewById(R.id.bt_favorite);
		
		bt_favorite.setOnClickListener(this);
		
		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);
		iv_favorite_icon = (ImageView) head.findViewById(R.id.iv_favorite_icon);
		
		foot = inflater.inflate(R.layout.foot_goods_details_hunt, null);
		layoutFoot = (LinearLayout) this.findViewById(R.id.foot); 
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		
		tv_goods_price= (TextView) foot.findViewById(R.id.tv_goods_price);
		tv_goods_sales = (TextView) foot.findViewById(R.id.tv_goods_sales);
		bt_goods_buy = (TextView) foot.findViewById(R.id.bt_goods_buy);
		// The buy button's label is replaced because on this screen its first tap shares the item.
		bt_goods_buy.setText("先分享一下");
		bt_goods_buy.setOnClickListener(this);
		pb_webview_progress = (ProgressBar)foot.findViewById(R.id.pb_weview_progress);
		
		
		
		// The cart editor popup view is inflated once and reused by every ShowPopup call. Its back
		// button only dismisses the window.
		v_popup = inflater.inflate(R.layout.popup_shopcart_editor, null);
		bt_popup_goback = (LinearLayout) v_popup.findViewById(R.id.bt_popup_goback);
		tv_popup_right = (TextView) v_popup.findViewById(R.id.tv_popup_right);
		tv_popup_right.setText("商品");
		
		bt_popup_goback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(popupWindow!=null) popupWindow.dismiss();
			}
		});
		
	 
		 
		iv_goods_cover_p = (ImageView)v_popup.findViewById(R.id.iv_goods_cover);
		tv_goods_title_p = (TextView)v_popup.findViewById(R.id.tv_goods_title);
		tv_goods_price_p = (TextView)v_popup.findViewById(R.id.tv_goods_price);
		tv_sumprice = (TextView)v_popup.findViewById(R.id.tv_sumprice);
		et_sum  = (EditText)v_popup.findViewById(R.id.et_sum);
		et_message  = (EditText)v_popup.findViewById(R.id.et_message);
		bt_minussum = (TextView)v_popup.findViewById(R.id.bt_minussum);
		bt_addsum  = (TextView)v_popup.findViewById(R.id.bt_addsum);
		
		bt_addcart = (TextView)v_popup.findViewById(R.id.bt_addcart);
		bt_gobuy   = (TextView)v_popup.findViewById(R.id.bt_gobuy);
		bt_minussum.setOnClickListener(this);
		bt_addsum.setOnClickListener(this);
		bt_addcart.setOnClickListener(this);
		bt_gobuy.setOnClickListener(this);
		
		
		 
		 
		
		
		// The full-screen image viewer is also inflated once. Its pager reports page changes to
		// onPageSelected, which updates the counter.
		v_gesture = inflater.inflate(R.layout.popup_gestrue_image_view, null);
		tv_image_show = (TextView)v_gesture.findViewById(R.id.tv_image_show);
		bt_image_download = (ImageView)v_gesture.findViewById(R.id.bt_image_download);
		vp_images = (ViewPager)v_gesture.findViewById(R.id.vp_images);
		vp_images.setOnPageChangeListener(this);
		
		
		spUtil = new SharedPreferenceUtil(this,"loginState");
		Intent i = this.getIntent();
		// The launching Intent is expected to carry both goodsid and huntid as strings.
		goodsid = i.getStringExtra("goodsid").trim();
		
		huntid = i.getStringExtra("huntid").trim();
		
		imageLoader= new ImageLoader(this, Common.getWindowWidth(HuntDetails.this));
		// Runs last because it reads spUtil and writes into the views looked up above.
		bindDetails();
	}

 
	/**
	 * One click handler serves every button, dispatching on view id. Most branches that start
	 * another activity also finish this one.
	 */
	@Override
	public void onClick(View v) {
		
		// The keyboard manager is fetched up front so the cart and buy branches can hide the
		// keyboard opened by et_message before leaving.
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		Bundle data =  new Bundle();
		switch(v.getId()){
		case R.id.bt_goback:
			this.finish();
			break;
			
		case R.id.bt_shop_index:
			// shopid is still 0 if the details reply has not arrived yet.
			data.putString("id", String.valueOf(shopid));
			Intent i = new Intent(this, Shop.class);
			i.putExtras(data);
			this.startActivity(i);	
			this.finish();
			break;
		case R.id.bt_addcart:
			imm.hideSoftInputFromWindow(et_message.getWindowToken(), 0);
			if(isGoShopcart){
				 i = new Intent(this, Shopcart.class);
				this.startActivity(i);	
				this.finish();
			}else{
				insertShopcart();
			}
			break;
	 
		case R.id.bt_goods_buy:
			
			// the first click only shares; later clicks claim the treasure
			if(clickCount==0){
				ShareSDK.initSDK(this);
				OnekeyShare oks = new OnekeyShare();
				oks.setTitle(shareTitle);
				oks.setText(shareText);
				oks.setTitleUrl(shareUrl);
				oks.setImageUrl(shareImage);
				
				oks.show(this);
				
				clickCount++;
				break;
			}
			
			// A claim goes to HuntAddress with a fixed quantity of 1, the loaded price and huntid,
			// unless guserid matches the logged-in user's id.
			if(((guserid.equals(spUtil.getUserId()))==false)){
				Bundle data1 =  new Bundle();
				data1.putInt("goodsid", Integer.valueOf(goodsid));
				data1.putInt("sum", 1);
				data1.putDouble("price", price);
				data1.putString("huntid",huntid);
				data1.putString("msg", "寻宝获得商品，不支持退换");
				i = new Intent(this, HuntAddress.class);
				i.putExtras(data1);
				this.startActivity(i);
				this.finish();
			}else{
				Common.createToastDialog(HuntDetails.this,
						"不能领取自己的宝藏",
						Toast.LENGTH_SHORT, false).show();
			}
	 
			break;
		case R.id.bt_favorite:
			insertFavorite();
			break;
		case R.id.bt_minussum:
			// Decrement stops at 1, and the total is recomputed from price. For price 2.5 and
			// quantity 3, a tap gives 2 and shows ￥5.0.
			int sum = getSum();
			if(sum>=2){
				sum = sum -1;
				et_sum.setText( String.valueOf(sum) );
				tv_sumprice.setText("￥"+(sum*price));
			}
			break;
		case R.id.bt_addsum:
			 sum = getSum();
			// Increment stops at stock. With stock 3 and quantity 3, nothing changes.
			if(sum<stock){
				sum = sum +1;
				et_sum.setText( String.valueOf(sum) );
				tv_sumprice.setText("￥"+(sum*price));
			}
			break;
		case R.id.bt_gobuy:
			imm.hideSoftInputFromWindow(et_message.getWindowToken(), 0);
			
			if(popupWindow!=null) popupWindow.dismiss();
			sum = getSum();
			String msg = et_message.getText().toString();
			// Unlike the hunt claim, this path carries the chosen quantity and the typed message
			// to Buy.
			data.putInt("goodsid", Integer.valueOf(goodsid));
			data.putInt("sum", sum);
			data.putDouble("price", price);
			data.putString("msg", msg);
			i = new Intent(this, Buy.class);
			i.putExtras(data);
			this.startActivity(i);
			this.finish();
			break;
		}
		
		
		
	}
	
	/**
	 * Called from page script on a thread other than the main one, so all view work is posted with
	 * runOnUiThread.
	 */
	@JavascriptInterface
	public void gestureImageShow(final String imageIndex){
		runOnUiThread(new Runnable() {
			public void run() {
				// Any open viewer is dismissed first, so repeated calls leave only one popup.
				if(popupGestureImage!=null) popupGestureImage.dismiss();
				// With no images nothing is shown. Otherwise imagesList is rebuilt from jsonImages
				// on every call and the counter resets to 1/n.
				if(jsonImages.length()>0){
					try{
						imagesList.clear();
						for(int i=0;i<jsonImages.length();i++){
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("url", jsonImages.getJSONObject(i).getString("url"));
							imagesList.add(map);
						}
						tv_image_show.setText("1/"+imagesList.size());
						AdapterGestureImageView adapter_gesture = new AdapterGestureImageView(HuntDetails.this,imagesList);
						 vp_images.setAdapter(adapter_gesture);
					}catch(Exception e){}
					
					// imageIndex arrives from script as a string and must parse as an integer page
					// position.
					vp_images.setCurrentItem(Integer.valueOf(imageIndex) );
					popupGestureImage = new PopupWindow(v_gesture,Common.getWindowWidth(HuntDetails.this),LayoutParams.MATCH_PARENT );
					popupGestureImage.setFocusable(true);
					popupGestureImage.setOutsideTouchable(true);
					// A background drawable is set so outside touches and Back can dismiss the
					// focusable popup.
					popupGestureImage.setBackgroundDrawable(new BitmapDrawable());
					popupGestureImage.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
				}
			 	
		    }
		});
		
	}
	
	/**
	 * Posts the chosen quantity and message to the cart service. It runs only after bindDetails
	 * has set a nonzero slat; before that, a toast asks the user to retry.
	 */
	public void insertShopcart(){
		if(!(slat==0)){
			 
				// The button stays disabled until onFinish, so a second tap cannot post a
				// duplicate request.
				bt_addcart.setEnabled(false);
				int sum = getSum();
				String msg = et_message.getText().toString();
				
				
				String keycode = Common.getDateTime();
				RequestParams params =new RequestParams();
				params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		 
				params.put("goodsid", goodsid);
				params.put("sum", String.valueOf(sum));
				params.put("msg", msg);
				params.put("keycode", keycode);
				
				AsyncHttpUtil.post(insertShopcartUrl, params,new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						 
						try{
							String state = jsonArray.getJSONObject(0).getString("state");
							String statecode = jsonArray.getJSONObject(0).getString("statecode");
							String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
							
							if(popupWindow!=null) popupWindow.dismiss();
							
							// Either outcome closes the screen. A non-success state also sets
							// isGoShopcart, which onClick reads to open Shopcart instead of
							// posting again.
							if(state.equals("success")){
								Common.createToastDialog(HuntDetails.this,
										"已添加到购物车",
										3000, false).show();
								HuntDetails.this.finish();
							}else{
								isGoShopcart = true;
								Common.createToastDialog(HuntDetails.this,
										stateinfo,
										3000, false).show();
								HuntDetails.this.finish();
							}
						}catch(Exception e){
							Common.createToastDialog(HuntDetails.this,
									"数据错误，请稍后再试",
									3000, false).show();	
						}
				 
					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(HuntDetails.this,
								"网络异常，请稍后再试",
								3000, false).show();
					}
					
					@Override
					public void onFinish() {
						bt_addcart.setEnabled(true);
					}
		 
				});
			}else{
				Toast.makeText(HuntDetails.this, "位置正在加载，请稍后再试!", Toast.LENGTH_SHORT).show();
				
			}
	}
 
	
	/**
	 * Resets the cart editor to quantity 1 with a total equal to the unit price and fills in title
	 * and cover. It then shows vshow centered over v, replacing any popup already open.
	 */
	public void ShowPopup(View v,View vshow){
		
		if(popupWindow!=null) popupWindow.dismiss();
		tv_sumprice.setText("￥"+String.valueOf(price));
		et_sum.setText("1");
		tv_goods_price_p.setText("单价:￥"+String.valueOf(price));
		tv_goods_title_p.setText(title);
		imageLoader.setSmallImageCenterCrop(true);
		imageLoader.DisplayImage(cover, iv_goods_cover_p);
		popupWindow = new PopupWindow(vshow,Common.getWindowWidth(HuntDetails.this),LayoutParams.MATCH_PARENT );
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
	}
	
	
	/**
	 * Toggles the favorite on the server. The reply's statecode decides which star to show, and
	 * the favorites list is refreshed if its activity exists.
	 */
	public void insertFavorite(){
		// Re-enabled in onFinish, which runs after both success and failure.
		bt_favorite.setEnabled(false);
		 
		
		String keycode = Common.getDateTime();
		RequestParams params =new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
 
		params.put("fid", goodsid);
		params.put("type", type);
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(insertFavoriteUrl, params,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				 
				try{
					String state = jsonArray.getJSONObject(0).getString("state");	
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");	
					String statecode = jsonArray.getJSONObject(0).getString("statecode");	
					
					if(state.equals("success")){
						// Any other success code leaves the icon and favorite unchanged but still
						// shows the message.
						if(statecode.equals("add_success")){
							iv_favorite_icon.setImageResource(R.drawable.icon_red_star);
							favorite = "1";
						}else if(statecode.equals("del_success")){
							iv_favorite_icon.setImageResource(R.drawable.icon_star);
							favorite = "0";
						}
						
						if(Favorites.getInstance() != null)
							Favorites.getInstance().refreshData();
						Common.createToastDialog(HuntDetails.this,
								stateinfo,
								0, false).show();
					}else{
						Common.createToastDialog(HuntDetails.this,
								stateinfo,
								0, false).show();
					}
				}catch(Exception e){
					Common.createToastDialog(HuntDetails.this,
							"数据错误，请稍后再试",
							0, false).show();	
				}
		 
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(HuntDetails.this,
						"网络异常，请稍后再试",
						0, false).show();
			}
			
			@Override
			public void onFinish() {
				bt_favorite.setEnabled(true);
			}
 
		});
	}
	
	/**
	 * Loads the item. It hides the footer and body behind the header spinner, posts goodsid, the
	 * saved location and the screen size, then fills fields and views from the first object of the
	 * reply.
	 */
	public void bindDetails(){
		
		pb_progress.setVisibility(View.VISIBLE);
		foot.setVisibility(View.GONE);
		sv_goods_view.setVisibility(View.GONE);
		String keycode = Common.getDateTime();
		RequestParams params =new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		 
		params.put("goodsid", goodsid);
		params.put("latlng", spUtil.getLatlng());
		params.put("sys_width_height", Common.getWindowWidth(this)+","+Common.getWindowHeight(this));
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getGoodsDetailsUrl, params,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				
				try{
					
					String state = jsonArray.getJSONObject(0).getString("state");						
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");	
					if(state.equals("success")){	
						
						String id =jsonArray.getJSONObject(0).getString("id");
						title = Common.DecodeJsonContent(jsonArray.getJSONObject(0).getString("title"));
						String distance = jsonArray.getJSONObject(0).getString("distance");
						String _price = jsonArray.getJSONObject(0).getString("price");
						String _stock = jsonArray.getJSONObject(0).getString("stock");
						String sales = jsonArray.getJSONObject(0).getString("sales");
						cover = jsonArray.getJSONObject(0).getString("cover");
						
						
						
						 final String details = Common.DecodeJsonContent( jsonArray.getJSONObject(0).getString("details") ); 
						 
						 // guserid is stored here for the claim check in onClick.
						 String _shopid =jsonArray.getJSONObject(0).getString("shopid");   guserid = jsonArray.getJSONObject(0).getString("guserid"); 
						 
						  type =jsonArray.getJSONObject(0).getString("type");
						 
						 String shopname =jsonArray.getJSONObject(0).getString("shopname");
						 String tel =jsonArray.getJSONObject(0).getString("tel");
						 String address =Common.DecodeJsonContent(jsonArray.getJSONObject(0).getString("address"));
						 String loctree =jsonArray.getJSONObject(0).getString("loctree");
						 String strname =jsonArray.getJSONObject(0).getString("strname");
						 favorite =jsonArray.getJSONObject(0).getString("favorite");
						 
						 slat = jsonArray.getJSONObject(0).getDouble("latitude");
						 slng = jsonArray.getJSONObject(0).getDouble("longitude");
						 
						 // the image list arrives with its quotes written as "#1"
						 jsonImages = new JSONArray(jsonArray.getJSONObject(0).getString("images").replace("#1", "\"") );
						 
						 
						 String quickship = jsonArray.getJSONObject(0).getString("quickship");
						 
						 if(quickship.equals("true")){
							 iv_quickship.setVisibility(View.VISIBLE);
						 }
						 
						 
						 // The share fields are filled here so that the first buy tap shares the
						 // loaded title and cover.
						 shareTitle = "寻获一个商品宝藏";
						 shareText = title;
						 shareImage = cover;
						 shareUrl = "http://www.shop.example/about/ueqj0b4rOREDEngHaO.html";
						
						
						 
						
						 tv_goods_shop.setText("商家："+shopname);  
						 tv_goods_distance.setText("约"+distance+"km");
						 
						 tv_goods_price.setText("单价:￥"+_price);
						 tv_goods_sales.setText("已售("+sales+")");
						
						Log.d(TAG, "==details==="+details);
						
						
						WebSettings settings = wvc_details.getSettings();
						settings.setUseWideViewPort(true);
						settings.setLoadWithOverviewMode(true);
						settings.setJavaScriptEnabled(true);
						settings.setDefaultFontSize(14);
						
						pb_webview_progress.setVisibility(View.VISIBLE);
						// The footer progress bar tracks page loading and hides itself at 100.
						wvc_details.setWebChromeClient(new WebChromeClient(){
							@Override
							public void onProgressChanged(WebView view,int progress){
								pb_webview_progress.setProgress(progress);  
								pb_webview_progress.postInvalidate();  
								if(progress==100){
									pb_webview_progress.setVisibility(View.GONE);
								};
								
								
								
							};
							
						});
						 
						
						 // The description page is fetched by goodsid alone, separately from the
						 // JSON reply.
						 wvc_details.loadUrl(getGoodsHtmlDetailsUrl+"?goodsid="+goodsid);
							
						// These parses run after loadUrl. A non-numeric stock, price or shopid
						// throws into the catch below, which closes the screen.
						stock = Integer.valueOf(_stock);
						price = Double.valueOf(_price);
						
						shopid  = Integer.valueOf(_shopid);
					
						foot.setVisibility(View.VISIBLE);
						sv_goods_view.setVisibility(View.VISIBLE);
						
						// A value of "1" shows the filled star; other values leave the icon as it
						// is.
						if(favorite.equals("1")) iv_favorite_icon.setImageResource(R.drawable.icon_red_star);
						
					}else{
						// A non-success state closes the screen. Any exception, such as a missing
						// key, also closes it but with a different message.
						Common.createToastDialog(HuntDetails.this,
								"数据错误，请稍后再试",
								0, false).show();
						HuntDetails.this.finish();
					}
					
				}catch(Exception e){
					Common.createToastDialog(HuntDetails.this,
							"商品不存在或者已经下架",
							0, false).show();
					HuntDetails.this.finish();
				}
				
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(HuntDetails.this,
						"网络异常，请稍后再试",
						0, false).show();	
				HuntDetails.this.finish();
			}
			@Override
			public void onFinish() {
				// Runs after both success and failure, so the spinner always clears and the
				// favorite button appears.
				pb_progress.setVisibility(View.GONE);
				bt_favorite.setVisibility(View.VISIBLE);
				if(bt_distance!=null) bt_distance.setVisibility(View.VISIBLE);
			}
 
		});
	}
	
	/**
	 * Share sheet content, empty until bindDetails fills it. A share before the reply arrives
	 * sends empty strings.
	 */
	String shareTitle  ="";
	String shareImage  ="";
	String shareText   ="";
	String shareUrl  ="";


	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		// The counter is 1-based, so page index 2 of 5 shows 3/5.
		tv_image_show.setText(position%imagesList.size()+1+"/"+imagesList.size());
	}
	//读取数量，空或无效时按1件
	private int getSum(){
		try{
			return Integer.valueOf(et_sum.getText().toString().trim());
		}catch(NumberFormatException e){
			return 1;
		}
	}
}
