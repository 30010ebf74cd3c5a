/*
 * Loads the signed-in user's shop record from the server and shows one of three screens: a
 * management dashboard, a locked form for a registration still pending, or a blank registration
 * form. The string field rightCtrl ("insert", "toedit", "tocancel", "state") is the shared mode
 * flag, and it decides what the header's right button and the footer button do. When a form is
 * submitted with a new ID-card photo, uploadImage runs on a background thread and a chain of
 * one-second TimeCount timers polls isUploaded before calling updateShop or insertShop. The
 * category popup is built on first use from categoryList, which bindShop fills. Camera and gallery
 * results come back through onActivityResult into bitmap_photo.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eltera.util.OverScrollView;
import com.eltera.weplay.util.AdapterShopType;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.FileUtil;
import com.eltera.weplay.util.ImageLoaderCorner;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class ShopHome extends Activity implements View.OnClickListener,View.OnTouchListener, GestureDetector.OnGestureListener{
	/**
	 * Holds the live instance for getInstance; it stays null until onCreate has finished wiring
	 * the views and started bindShop.
	 */
	private static ShopHome mActivity = null;
	public LinearLayout bt_goback;
	public LinearLayout bt_right;
	LayoutInflater inflater;
	public LinearLayout ll_shop_manager;
	public LinearLayout ll_register_shop;
	TextView bt_publish;
	TextView bt_goods;
	TextView bt_orders;
	TextView bt_shopset;
	TextView tv_shopname;
	TextView tv_attcount;
	TextView tv_goodscount;
	TextView bt_location;
	/**
	 * ll_o2o appears only when bindShop receives a non-empty brand, and ll_o2o_on inside it only
	 * when that brand's state is "开启".
	 */
	LinearLayout ll_o2o,ll_o2o_on;
	LinearLayout bt_o2o_agent, bt_o2o_orders, bt_o2o_setting, bt_o2o_myorders;
	TextView tv_o2onoshow;
	/**
	 * Filled from the "agent" field in bindShop and forwarded to the Brand screen.
	 */
	String agentgrade;

	OverScrollView sv_details;
	public LinearLayout layoutHead;
	View head;
	public LinearLayout layoutFoot;
	View foot;
	ImageLoaderCorner imageLoader;
	public TextView tv_title;
	public TextView tv_right;
	
	EditText et_idcode;
	EditText et_marketer;
	EditText et_name;
	EditText et_shopname;
	EditText et_tel;
	EditText et_urlname;
	EditText et_address;
	TextView bt_selectsort;
	TextView bt_settle_accounts;
	ImageView bt_camera;
	TextView bt_tv_camera;
	Dialog dialog_loading;
	RelativeLayout rl_body;

	public PopupWindow popupWindow;
	public LinearLayout bt_popup_goback;
	public LinearLayout popup_bt_right;
	TextView tv_tips;
	View v_popup_category;
	String TAG = "==ShopHome==";
	/**
	 * The first three endpoints receive form posts through AsyncHttpUtil, while uploadImageUrl
	 * receives raw JPEG bytes written by uploadImage.
	 */
	String getShopUrl = "http://api.shopapp.example/android/2015-08-18/getShop.aspx";
	String updateShopUrl = "http://api.shopapp.example/android/2014-10-10/updateShop.aspx";
	String insertShopUrl = "http://api.shopapp.example/android/2014-10-10/insertShop.aspx";
	String uploadImageUrl = "http://www.shopapp.example/ashx/uploadImage.ashx";
	String shopname;
	String shopurl;
	String shopaddress;
	String shoptel;
	public String shopLoctree;
	public String shopQuickShip;
	public String shopState;
	/**
	 * Mode flag read by onClick. "insert" means no shop exists yet, "toedit" means a submitted
	 * form shown read-only, "tocancel" means the form is being edited, and "state" means an opened
	 * shop whose right button toggles its service state.
	 */
	public String rightCtrl = "insert";
	String username;
	String useridcode;
	/**
	 * Server path of the ID-card image, sent as idcodefile. It is set from idcodeurl by bindShop,
	 * restored on cancel, nulled when a new photo is cropped, and replaced by the upload response.
	 */
	String useridcodefile;
	/**
	 * Category id sent as shoptype. It stays empty until bindShop or a popup selection sets it.
	 */
	public String shopSort = "";
	public String shopSortName = "";
	public String idCodeUrl;
	/**
	 * A non-null value means a new photo is waiting, and the footer button then uploads it before
	 * sending the form.
	 */
	Bitmap bitmap_photo=null;
	/**
	 * Set true by the upload thread and read by TimeCount.onFinish on the UI thread to decide
	 * whether the form request can go out.
	 */
	boolean isUploaded = false;
	SQLiteDatabase db;
	ArrayList<HashMap<String, String>> categoryList;
	ArrayList<HashMap<String, String>> sortList;
	ProgressBar pb_progress;
	SharedPreferenceUtil spUtil;
	private TimeCount time;
	String shopid = "";
	/**
	 * Captured at submit time, so that after an upload the timer knows whether to send the update
	 * request or the insert request.
	 */
	boolean isUpdate = false;
    /**
     * Receives touches from dispatchTouchEvent, from the popup root and from the category list,
     * and turns horizontal flings into ViewFlipper page changes in onFling.
     */
    private GestureDetector gestureDetector = null; // 手势  
    private ViewFlipper viewFlipper = null; 
	/**
	 * The gallery option launches with requestCode_CropPicture directly, so its result takes the
	 * crop branch of onActivityResult and not the ChoosePicture branch.
	 */
	int requestCode_TackPicture = 1;  //拍照
	int requestCode_ChoosePicture = 2;  //相册
    int requestCode_CropPicture = 3;  //裁剪
	/**
	 * One fixed temp file shared by the camera, the crop step and decodeUriAsBitmap: the camera
	 * writes it, cropping overwrites it in place, and the result is decoded from it.
	 */
	Uri imageUri =  Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "eltera/picture/temp.jpg"));
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Zero means not yet known; the location button then fills both values from the saved
	 * "lat,lng" string.
	 */
	public double slat = 0;
	public double slng = 0;
	/**
	 * These three values are copied from the bindShop response and passed on to the Brand screen.
	 */
	String fatheruserid = "";
	String brandfatherid = "";
	String brandid = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_home);
		BaiduLocation.getInstance().addActivity(this);
		inflater = LayoutInflater.from(this);
		ll_shop_manager = (LinearLayout)findViewById(R.id.ll_shop_manager);
		ll_register_shop = (LinearLayout)findViewById(R.id.ll_register_shop);
		rl_body = (RelativeLayout)findViewById(R.id.rl_body);
		
		bt_publish = (TextView)findViewById(R.id.bt_publish);
		bt_publish.setOnClickListener(this);
		bt_goods = (TextView)findViewById(R.id.bt_goods);
		bt_goods.setOnClickListener(this);
		bt_orders = (TextView)findViewById(R.id.bt_orders);
		bt_orders.setOnClickListener(this);
		bt_shopset = (TextView)findViewById(R.id.bt_shopset);
		bt_shopset.setOnClickListener(this);
		
		bt_gotoshop = (TextView)findViewById(R.id.bt_gotoshop);
		bt_gotoshop.setOnClickListener(this);
		
		tv_shopname = (TextView)findViewById(R.id.tv_shopname);
		sv_details = (OverScrollView)findViewById(R.id.sv_details);
		tv_attcount = (TextView)findViewById(R.id.tv_attcount);
		tv_goodscount = (TextView)findViewById(R.id.tv_goodscount);
		bt_location = (TextView)findViewById(R.id.bt_location);
		bt_location.setOnClickListener(this);
		ll_o2o_on = (LinearLayout)findViewById(R.id.ll_o2o_on);
		ll_o2o = (LinearLayout) findViewById(R.id.ll_o2o);
		bt_o2o_agent = (LinearLayout) findViewById(R.id.bt_o2o_agent);
		bt_o2o_agent.setOnClickListener(this);
		bt_o2o_myorders = (LinearLayout) findViewById(R.id.bt_o2o_myorders);
		bt_o2o_myorders.setOnClickListener(this);
		bt_o2o_setting = (LinearLayout) findViewById(R.id.bt_o2o_setting);
		bt_o2o_setting.setOnClickListener(this);
		bt_o2o_orders = (LinearLayout) findViewById(R.id.bt_o2o_orders);
		bt_o2o_orders.setOnClickListener(this);
		tv_o2onoshow = (TextView)findViewById(R.id.tv_o2onoshow);
		
		et_idcode = (EditText)findViewById(R.id.et_idcode);
		et_marketer = (EditText)findViewById(R.id.et_marketer);
		et_name = (EditText)findViewById(R.id.et_name);
		et_shopname = (EditText)findViewById(R.id.et_shopname);
		et_tel = (EditText)findViewById(R.id.et_tel);
		et_urlname = (EditText)findViewById(R.id.et_urlname);
		et_address = (EditText)findViewById(R.id.et_address);
		
		bt_camera = (ImageView)findViewById(R.id.bt_camera);
		bt_camera.setOnClickListener(this);
		bt_selectsort = (TextView)findViewById(R.id.bt_selectsort);
		bt_selectsort.setOnClickListener(this);
		bt_tv_camera = (TextView)findViewById(R.id.bt_tv_camera);
		bt_tv_camera.setOnClickListener(this);
		
		//头部导航栏控件
		head = inflater.inflate(R.layout.head_common, null);
		// The shared header layout replaces whatever the placeholder held, and the title, back and
		// right-button views are looked up inside it.
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("我的微店");
		bt_goback = (LinearLayout)head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		tv_right = (TextView)head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		tv_right.setTextColor(getResources().getColorStateList(R.drawable.text_blue_selector));
		bt_right = (LinearLayout)head.findViewById(R.id.bt_right);
		bt_right.setOnClickListener(this);
		pb_progress = (ProgressBar)head.findViewById(R.id.pb_progress);
		bt_right = (LinearLayout) head.findViewById(R.id.bt_right);
		
		//底部
		foot = inflater.inflate(R.layout.foot_common, null);
		layoutFoot = (LinearLayout) findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		// The footer stays hidden until bindShop decides that a registration form is to be shown.
		foot.setVisibility(View.GONE);
		bt_settle_accounts = (TextView) foot.findViewById(R.id.bt_settle_accounts);
		bt_settle_accounts.setOnClickListener(this);
		
		//启用手势识别
		gestureDetector = new GestureDetector(this, this); 
		
		//弹出可拖动view
		v_popup_category = inflater.inflate(R.layout.popup_category, null);
		//头部
		bt_popup_goback = (LinearLayout) v_popup_category.findViewById(R.id.bt_popup_goback);
		// The popup's right button is not used, so it is hidden; the popup shows only a back
		// button that dismisses it.
		popup_bt_right = (LinearLayout) v_popup_category.findViewById(R.id.popup_bt_right);
		popup_bt_right.setVisibility(View.GONE);
		tv_tips = (TextView)v_popup_category.findViewById(R.id.tv_tips);
		tv_tips.setText("微店分类");
		bt_popup_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(popupWindow!=null)
					popupWindow.dismiss();
			}
		});
		// Touches on the popup's root view go to the gesture detector, so swipes there can flip
		// pages.
		v_popup_category.setOnTouchListener(this);
		viewFlipper = (ViewFlipper) v_popup_category.findViewById(R.id.vf_category);
		// The flipper changes pages only when onFling asks it to.
		viewFlipper.setAutoStart(false);
		categoryList= new ArrayList<HashMap<String, String>>();
		sortList = new ArrayList<HashMap<String, String>>();
		// The "loginState" store supplies the user id, lat/lng, loctree and marketer, and it
		// receives the shop id, sort, type and agent values that bindShop saves.
		spUtil = new SharedPreferenceUtil(this, "loginState");
		//图片加载
		imageLoader = new ImageLoaderCorner(this, Common.getWindowWidth(this));
		imageLoader.setPreLoadingImageResource(R.drawable.image_take_picture);
		//加载loading
		dialog_loading = Common.createLoadingDialog(this, "");
		//键盘的显示模式
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Creates the folder that imageUri points into, so the camera and crop steps have
		// somewhere to write.
		FileUtil.isFileExistsOrCreat("eltera/picture");
		//绑定数据
		bindShop();
		mActivity = this;
	}
	
	/**
	 * Returns the instance saved at the end of onCreate, or null if no ShopHome has been created
	 * yet.
	 */
	public static ShopHome getInstance() {
		if (mActivity != null)
			return mActivity;
		else
			return null;
	}
	@Override
	public void onClick(View v) {
		// Routes each click by view id. The right button and the footer button also branch on
		// rightCtrl, so the same view can edit, cancel, pay or toggle state.
		switch(v.getId())
		{
		case R.id.bt_tv_camera:    //拍照上传
		case R.id.bt_camera:    //拍照上传
			tackPicture(); //拍照或来自相册
			break;
		case R.id.bt_right:     //修改，取消，商户状态
			if(rightCtrl.equals("toedit"))
			{
				bt_camera.setEnabled(true);
				bt_selectsort.setEnabled(true);
				et_address.setEnabled(true);
				et_idcode.setEnabled(true);
				et_marketer.setEnabled(true);
				et_name.setEnabled(true);
				et_shopname.setEnabled(true);
				et_tel.setEnabled(true);
				// The shop URL name stays locked even in edit mode, and updateShop does not send
				// it.
				et_urlname.setEnabled(false);
				// idCodeUrl is set only when bindShop finds a shop. An empty value shows the text
				// prompt in place of the stored image.
				if(!idCodeUrl.equals(""))
				{
					bt_camera.setVisibility(View.VISIBLE);
					bt_tv_camera.setVisibility(View.GONE);
					imageLoader.DisplayImage(idCodeUrl, bt_camera);
				}else{
					bt_camera.setVisibility(View.GONE);
					bt_tv_camera.setVisibility(View.VISIBLE);
				}
				bt_settle_accounts.setText("提交修改");
				tv_right.setText("取消");
				rightCtrl="tocancel";
			}else
			if(rightCtrl.equals("tocancel"))
			{
				// Cancelling drops the newly taken photo and points useridcodefile back at the
				// stored image, so a later update sends the original path.
				bitmap_photo = null;
				useridcodefile = idCodeUrl;
				tv_right.setText("修改");
				rightCtrl="toedit";
				bt_settle_accounts.setText("开启微店\n支付保证金及服务费");
				bt_camera.setEnabled(false);
				bt_selectsort.setEnabled(false);
				et_address.setEnabled(false);
				et_idcode.setEnabled(false);
				et_marketer.setEnabled(false);
				et_name.setEnabled(false);
				et_shopname.setEnabled(false);
				et_tel.setEnabled(false);
				et_urlname.setEnabled(false);
				if(!idCodeUrl.equals(""))
				{
					bt_camera.setVisibility(View.VISIBLE);
					bt_tv_camera.setVisibility(View.GONE);
					imageLoader.DisplayImage(idCodeUrl, bt_camera);
				}else{
					bt_camera.setVisibility(View.GONE);
					bt_tv_camera.setVisibility(View.VISIBLE);
				}
			}else
			if(rightCtrl.equals("state"))
			{
				// In state mode the toggle request is sent unless the shop is "已关闭"; in that case
				// a three-second notice is shown and nothing is sent.
				if(!shopState.equals("已关闭"))
                    updateShopState();
				else
					Common.createToastDialog(ShopHome.this, "微店可能存在违规操作\n请联系客服人员解除锁定", 3000,false).show();
			}
			break;
		case R.id.bt_selectsort:
			ShowCategory();
			break;
		case R.id.bt_settle_accounts:    //已提交资料：支付开启；否则提交资料（新开或修改）
			// Once data has been submitted ("toedit"), this button opens the payment screen. In
			// every other mode it gathers the form and submits it.
			if(rightCtrl.equals("toedit"))
			{
				startActivity(new Intent(this,PayToOpenShop.class));
				break;
			}
			shopname = et_shopname.getText().toString().trim();
			shopurl = et_urlname.getText().toString().trim();
			shopaddress = et_address.getText().toString().trim();
			shoptel = et_tel.getText().toString().trim();
			username = et_name.getText().toString().trim();
			useridcode = et_idcode.getText().toString().trim();
			// "tocancel" means an existing shop is being edited, so the form goes to updateShop;
			// otherwise it goes to insertShop.
			isUpdate = rightCtrl.equals("tocancel");
			pb_progress.setVisibility(View.VISIBLE);
			// With a new photo, the request waits for the upload. For example, if the upload takes
			// 2.5 s, the timer ends at 1 s and 2 s without isUploaded and restarts, then at 3 s it
			// sees the flag and sends the form.
			if(bitmap_photo!=null)
			{
				isUploaded = false;
				uploadImage();
				time = new TimeCount(1000, 1000,"uploadimage");
				time.start();
			}else if(isUpdate)
				updateShop();
			else
				insertShop();
			break;
		case R.id.bt_goods:   //进入我的商品列表
			Intent i = new Intent(this,ShopGoods.class);
			startActivity(i);
			break;
		case R.id.bt_publish:    //发布
			i = new Intent(this,GoodsPublish.class);
			startActivity(i);
			break;
		case R.id.bt_location:    //位置
			Bundle data = new Bundle();
			// Fills the coordinates only once. A saved value "31.2,121.5" splits into slat 31.2
			// and slng 121.5, and both go to ShopLocation together with shopLoctree.
			if(slat==0)
			{
				slat = Double.valueOf(spUtil.getLatlng().split(",")[0].trim());
				slng = Double.valueOf(spUtil.getLatlng().split(",")[1].trim());	
			}
			data.putDouble("lat", slat);
			data.putDouble("lng", slng);
			data.putString("loctree", shopLoctree);
			i = new Intent(this,ShopLocation.class);
			i.putExtras(data);
			startActivity(i);
			break;
		case R.id.bt_orders:
			i = new Intent(this,ShopOrders.class);
			startActivity(i);
			break;
		case R.id.bt_shopset:
			// Passes the values loaded by bindShop so the settings screen opens already filled.
			data = new Bundle();
			data.putString("name", shopname);
			data.putString("tel", shoptel);
			data.putString("address", shopaddress);
			data.putString("loctree", shopLoctree);
			data.putString("quickship", shopQuickShip);
			
			i = new Intent(this,ShopSetting.class);
			i.putExtras(data);
			startActivity(i);
			break;
		case R.id.bt_gotoshop:
			data = new Bundle();
			// Uses the shop id that bindShop saved to preferences, not the local shopid field.
			data.putString("id", spUtil.getShopId());
			i = new Intent(this,Shop.class);
			i.putExtras(data);
			startActivity(i);
			break;
		case R.id.bt_o2o_orders:
			i = new Intent(this, BrandOrders.class);
			startActivity(i);
			break;
		case R.id.bt_o2o_myorders:
			i = new Intent(this, BrandOrdersMy.class);
			startActivity(i);
			break;
		case R.id.bt_o2o_agent:
			i = new Intent(this, BrandAgent.class);
			startActivity(i);
			break;
		case R.id.bt_o2o_setting:
			data = new Bundle();
			data.putString("brandid", brandid);
			data.putString("agentgrade", agentgrade);
			data.putString("fatherid", brandfatherid);
			data.putString("fatheruserid", fatheruserid);
			i = new Intent(this, Brand.class);
			i.putExtras(data);
			startActivity(i);
			break;
		}
	}

	TextView bt_gotoshop;
	
	/**
	 * Asks the user for gallery or camera. Both paths write into imageUri and finish in
	 * onActivityResult with a 500×500 square crop.
	 */
	public void tackPicture()
	{   
		//弹窗选择拍照还是从相册选择
		new AlertDialog.Builder(ShopHome.this).setTitle("请选择身份证图片")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(new String[]{"相册", "拍照" }, 0,
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                // The chooser is dismissed first so that it is not left over the launched
		                // picker.
		                dialog.dismiss();
		                switch (which) {
		                    case 0:  //相册
		                    	/**     方式01：使用crop("裁剪")属性  */ 
		                    	Intent intent_choosepicture = new Intent(Intent.ACTION_GET_CONTENT, null); 
		                    	// The gallery picker is asked to crop during the pick, so no
		                    	// separate crop step follows this path.
		                    	intent_choosepicture.setType(IMAGE_UNSPECIFIED); 
		                    	intent_choosepicture.putExtra("crop", "true"); 
		                    	intent_choosepicture.putExtra("aspectX", 1); 
		                    	intent_choosepicture.putExtra("aspectY", 1); 
		                    	intent_choosepicture.putExtra("outputX", 500); 
		                    	intent_choosepicture.putExtra("outputY", 500); 
		                    	intent_choosepicture.putExtra("scale", true);   //是否保留比例
		                    	// With return-data off, the result is read from the file at
		                    	// imageUri and not from the returned intent.
		                    	intent_choosepicture.putExtra("return-data", false); //是否将数据保留在Bitmap中返回 
		                    	intent_choosepicture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); 
		                    	intent_choosepicture.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); 
		                    	intent_choosepicture.putExtra("noFaceDetection", true); // no face detection 
		                    	startActivityForResult(intent_choosepicture, requestCode_CropPicture); 
		                        break;
		                    case 1:  //拍照
                                // The camera writes its full picture to imageUri. onActivityResult
                                // then sends the same file to cropImageUri.
                                Intent intent_tackpicture = new Intent("android.media.action.IMAGE_CAPTURE");
                                intent_tackpicture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);  //保存入uri中
                                startActivityForResult(intent_tackpicture, requestCode_TackPicture);
		                        break;
		                }
		            }
		        }
		).setNegativeButton("取消", null
		).show();
	}

	/**
	 * Posts the user id, DES-encrypted with a date-time keycode that is also sent in the clear,
	 * together with shopid "manager". The handler reads only the first element of the returned
	 * array.
	 */
	public void bindShop(){
		pb_progress.setVisibility(View.VISIBLE);
		dialog_loading.show();
		// The same date-time string serves as the encryption key and as the keycode parameter, so
		// each request carries its own key.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();	
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("shopid", "manager");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getShopUrl, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					// An empty array means there is nothing to show, so the screen shows an error
					// and closes.
					if(jsonArray.length()>0)
					{
						String state = jsonArray.getJSONObject(0).getString("state");
						String statecode = jsonArray.getJSONObject(0).getString("statecode");
						jsonArray.getJSONObject(0).getString("stateinfo");
						//微店分类
						JSONArray jsonSorts = new JSONArray(jsonArray.getJSONObject(0).getString("shopsortlist").replace("#2", "\""));
						if(jsonSorts.length()>0)
						{
							for(int i=0;i<jsonSorts.length();i++)
							{
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", jsonSorts.getJSONObject(i).getString("id"));
								map.put("name", jsonSorts.getJSONObject(i).getString("name"));
								map.put("types", jsonSorts.getJSONObject(i).getString("types"));
								
								if(!jsonSorts.getJSONObject(i).getString("name").equals("生活服务"))
									categoryList.add(map);
							}
						}
						// "success" means the user already has a shop. Otherwise statecode tells
						// whether no shop exists or the call failed.
						if(state.equals("success"))
						{
							//有微店
							String _shopid = jsonArray.getJSONObject(0).getString("id");
							// Every field below is read with getString, so a missing key throws
							// and the catch block closes the screen.
							String _shopname = jsonArray.getJSONObject(0).getString("shopname");
							String _tel = jsonArray.getJSONObject(0).getString("tel");
							String _address = jsonArray.getJSONObject(0).getString("address");
							String _loctree = jsonArray.getJSONObject(0).getString("loctree");

							String _strname = jsonArray.getJSONObject(0).getString("strname");
							String _attcount = jsonArray.getJSONObject(0).getString("attcount");
							String _goodscount = jsonArray.getJSONObject(0).getString("goodscount");
							String _shopstate = jsonArray.getJSONObject(0).getString("shopstate");
							String _idcode = jsonArray.getJSONObject(0).getString("idcode");
							String _name = jsonArray.getJSONObject(0).getString("name");
							String _marketer= jsonArray.getJSONObject(0).getString("marketer");
							String _idcodeurl = jsonArray.getJSONObject(0).getString("idcodeurl");
							
							shopLoctree = _loctree;
							shopSort = jsonArray.getJSONObject(0).getString("shopsort");
							shopSortName = jsonArray.getJSONObject(0).getString("shopsortname");
							shopname = _shopname;
							// Sort, type and id are saved to preferences for other screens. The
							// local fields keep the copies this screen uses.
							spUtil.setShopSort(shopSort);
							spUtil.setShopType(jsonArray.getJSONObject(0).getString("shoptype"));
							spUtil.setShopId(_shopid);
							
							shopQuickShip = jsonArray.getJSONObject(0).getString("quickship");
							
							fatheruserid = jsonArray.getJSONObject(0).getString("fatheruserid");
							brandid = jsonArray.getJSONObject(0).getString("brandid");

							String brand = jsonArray.getJSONObject(0).getString("brand");
							brandfatherid = jsonArray.getJSONObject(0).getString("brandfatherid");
							String brandstate = jsonArray.getJSONObject(0).getString("brandstate");
							agentgrade = jsonArray.getJSONObject(0).getString("agent");
							String agentlimit = jsonArray.getJSONObject(0).getString("agentlimit");
							spUtil.setAgentLevel(agentgrade);
							spUtil.setAgentLimit(agentlimit);
							// An empty brand leaves the whole chain section hidden. A brand in any
							// state other than "开启" shows only its state text.
							if(!brand.equals(""))
							{
								ll_o2o.setVisibility(View.VISIBLE);
								if(brandstate.equals("开启"))
								{
									ll_o2o_on.setVisibility(View.VISIBLE);
								}else{
									tv_o2onoshow.setVisibility(View.VISIBLE);
									tv_o2onoshow.setText("连锁服务\n"+brandstate);
									ll_o2o_on.setVisibility(View.GONE);
								}
							}
							idCodeUrl = _idcodeurl;
							shopid = _shopid;
							shopaddress = _address;
							shoptel = _tel;
							useridcodefile = _idcodeurl;
							shopState = _shopstate;
							// "未处理" shows the submitted form locked, with a footer that leads to
							// payment. Any other shop state shows the dashboard and puts the state
							// text on the right button.
							if(_shopstate.equals("未处理"))
							{
								bt_selectsort.setText(shopSortName);
								rightCtrl = "toedit";
								tv_right.setText("修改");
								ll_register_shop.setVisibility(View.VISIBLE);
								bt_camera.setEnabled(false);
								bt_camera.setVisibility(View.VISIBLE);
								bt_selectsort.setEnabled(false);
								bt_tv_camera.setVisibility(View.GONE);
								et_address.setEnabled(false);
								et_idcode.setEnabled(false);
								et_marketer.setEnabled(false);
								et_name.setEnabled(false);
								et_shopname.setEnabled(false);
								et_tel.setEnabled(false);
								et_urlname.setEnabled(false);
								
								et_address.setText(_address);
								et_idcode.setText(_idcode);
								et_marketer.setText(_marketer);
								et_name.setText(_name);
								et_shopname.setText(_shopname);
								et_tel.setText(_tel);
								et_urlname.setText(_strname);
								if(!_idcodeurl.equals(""))
									imageLoader.DisplayImage(_idcodeurl, bt_camera);
								foot.setVisibility(View.VISIBLE);
								bt_settle_accounts.setText("开启微店\n支付保证金及服务费");
							}else{
								ll_shop_manager.setVisibility(View.VISIBLE);
								tv_shopname.setText(_shopname);
								tv_attcount.setText(_attcount);
								tv_goodscount.setText(_goodscount);
								rightCtrl = "state";
								tv_right.setText(shopState);
							}
						}else if(statecode.equals("noshop_error"))  //未注册微店
						{
							// No shop yet: a blank form is shown with the saved marketer filled
							// in, and rightCtrl stays "insert", so submitting calls insertShop.
							foot.setVisibility(View.VISIBLE);
							ll_register_shop.setVisibility(View.VISIBLE);
							et_marketer.setText(spUtil.getMarketer());
						}else{
							// Any other status code is treated as a failure, and the screen closes
							// after the notice.
							Common.createToastDialog(ShopHome.this, "数据错误，请稍后再试", 0,false).show();
							finish();
						}
					}else{
						Common.createToastDialog(ShopHome.this, "数据错误，请稍后再试", 0,false).show();
						finish();
					}
				} catch (Exception e) {
					// A parse error or missing key ends the same way as a bad status: notice, then
					// finish.
					Log.e("====","===========ex==="+e.getMessage());
					Common.createToastDialog(ShopHome.this, "数据错误，请稍后再试", 0,false).show();
                    finish();
				}
			}
			// A network failure also closes the screen, because without the shop data none of its
			// three states can be shown.
			@Override
			public void onFailure(Throwable e) {
				Log.e("====","===========ex==="+e.getMessage());
				Common.createToastDialog(ShopHome.this,"网络异常，请稍后再试", 0,false).show();
                finish();
			}
			// Runs after success or failure, so the spinner and loading dialog always go away.
			public void onFinish() {
				pb_progress.setVisibility(View.GONE);
                dialog_loading.dismiss();
			}
		});
	}
	/**
	 * Sends the edited form for an existing shop, keyed by shopid. On success the form locks again
	 * and the mode returns to "toedit"; on failure the form stays editable.
	 */
	public void updateShop()
	{
		// The image host prefix is replaced by "/uploads/", so an image URL from bindShop is sent
		// as a server-relative path. A path returned by a fresh upload passes through unchanged
		// unless it carries that prefix.
		useridcodefile = useridcodefile.replace("http://img.shopapp.example/", "/uploads/");
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();	
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("marketer", et_marketer.getText().toString());
		params.put("shopname", shopname);
		params.put("shoptype", shopSort);
		params.put("shopid", shopid);
		params.put("address", shopaddress);
		params.put("tel", shoptel);
		params.put("loctree", spUtil.getLoctree());
		params.put("name", username);
		params.put("idcode", useridcode);
		params.put("idcodefile", useridcodefile);
		params.put("keycode", keycode);
		AsyncHttpUtil.post(updateShopUrl, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					String state = jsonArray.getJSONObject(0).getString("state");
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
					if(state.equals("success"))
					{
						Common.createToastDialog(ShopHome.this, stateinfo, 2000,false).show();
						bt_camera.setEnabled(false);
						bt_selectsort.setEnabled(false);
						et_address.setEnabled(false);
						et_idcode.setEnabled(false);
						et_marketer.setEnabled(false);
						et_name.setEnabled(false);
						et_shopname.setEnabled(false);
						et_tel.setEnabled(false);
						et_urlname.setEnabled(false);
						bt_settle_accounts.setText("开启微店\n支付保证金及服务费");
						rightCtrl = "toedit";
						tv_right.setText("修改");
					}else
					{
						Common.createToastDialog(ShopHome.this, stateinfo, 2000,false).show();
					}
				} catch (Exception e) {
					Common.createToastDialog(ShopHome.this, "数据错误，请稍后再试", 2000,false).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(ShopHome.this,"网络异常，请稍后再试", 2000,false).show();
			}
			@Override
			public void onFinish() {
				pb_progress.setVisibility(View.GONE);
				if(dialog_loading.isShowing())
					dialog_loading.dismiss();
			}
		});
	}
	/**
	 * Sends the current shopState to the update endpoint. Only after the server reports success is
	 * the local state flipped.
	 */
	public void updateShopState()
	{
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();	
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("shopid", shopid);
		params.put("shopstate", shopState);
		params.put("keycode", keycode);
		AsyncHttpUtil.post(updateShopUrl, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					if(jsonArray.length()>0)
					{
						String state = jsonArray.getJSONObject(0).getString("state");
						String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
						jsonArray.getJSONObject(0).getString("statecode");

						if(state.equals("success"))
						{
							Common.createToastDialog(ShopHome.this, stateinfo, 0,false).show();
							// From "服务中" the state becomes "已暂停"; from any other value it becomes
							// "服务中", and the right button shows the new value.
							if(shopState.equals("服务中"))
							{
								tv_right.setText("已暂停");
								shopState="已暂停";
							}
							else
							{
								tv_right.setText("服务中");
								shopState="服务中";
							}
						}else
						{
							Common.createToastDialog(ShopHome.this, stateinfo, 3000,false).show();
						}
					}else{
						Common.createToastDialog(ShopHome.this, "数据错误，请稍后再试", 0,false).show();
					}
				} catch (Exception e) {
					Common.createToastDialog(ShopHome.this, "数据错误，请稍后再试", 0,false).show();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(ShopHome.this,"网络异常，请稍后再试", 0,false).show();
			}
			@Override
			public void onFinish() {
				pb_progress.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Builds the popup only once, from the "types" of the first entry in categoryList. If building
	 * fails, popupWindow stays null, so the next tap tries again.
	 */
	public void ShowCategory()
	{
		if(popupWindow==null)   //只更新一次
		{

			try {
                // Inner type lists use "#1" in place of double quotes. If categoryList is empty,
                // get(0) throws and the catch shows an error and returns.
                JSONArray jsonSort = new JSONArray(categoryList.get(0).get("types").trim().replace("#1", "\""));
                for(int i=0;i<jsonSort.length();i++)
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", jsonSort.getJSONObject(i).getString("id"));
                    map.put("name", jsonSort.getJSONObject(i).getString("name"));
                    sortList.add(map);
                }
				final AdapterShopType adapter_shoptype = new AdapterShopType(ShopHome.this, sortList, popupWindow);

				//第一级类目
				View v_category_sort  =        inflater.inflate(R.layout.flipper_category_sort, null);
				// Touches on the list are passed to the gesture detector, and false is returned so
				// the list still scrolls and handles clicks.
				final ListView  lv_sort = (ListView) v_category_sort.findViewById(R.id.lv_father);
				lv_sort.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						gestureDetector.onTouchEvent(event);
						return false;
					}
				});
				lv_sort.setAdapter(adapter_shoptype);
				lv_sort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
											int arg2, long arg3) {
						// Choosing a row closes the popup, shows the name on the selector and
						// stores the id in shopSort for the next submit.
						if(popupWindow!=null)
							popupWindow.dismiss();
						bt_selectsort.setText(sortList.get(arg2).get("name").trim());
						shopSort = sortList.get(arg2).get("id").trim();
					}
				});

				// The list becomes a full-size page of the flipper inside the popup view.
				viewFlipper.addView(v_category_sort, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
				popupWindow = new PopupWindow(v_popup_category, Common.getWindowWidth(ShopHome.this), LinearLayout.LayoutParams.FILL_PARENT);
			}catch(Exception ex){
				Common.createToastDialog(ShopHome.this, "数据错误，请稍后再试", 0,false).show();
				return;
			}
			
		}
		// Focus, outside touch and a background drawable are set so that the popup can be
		// dismissed by an outside tap or the back key on older platform versions.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(ShopHome.this.rl_body, Gravity.CENTER, 0, 0); 
	}
	/**
	 * Registers a new shop. It differs from updateShop by sending the url name in place of shopid
	 * and by sending idcodefile unchanged. On success it locks the form and moves to "toedit".
	 */
	public void insertShop()
	{
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();	
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("marketer", et_marketer.getText().toString());
		params.put("shopname", shopname);
		params.put("shoptype", shopSort);
		params.put("url", shopurl);
		params.put("address", shopaddress);
		params.put("tel", shoptel);
		params.put("loctree", spUtil.getLoctree());
		params.put("name", username);
		params.put("idcode", useridcode);
		params.put("idcodefile", useridcodefile);
		params.put("keycode", keycode);
		AsyncHttpUtil.post(insertShopUrl, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					String state = jsonArray.getJSONObject(0).getString("state");
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
					if(state.equals("success"))
					{
						Common.createToastDialog(ShopHome.this, stateinfo, 2000,false).show();
						
						bt_camera.setEnabled(false);
						bt_selectsort.setEnabled(false);
						et_address.setEnabled(false);
						et_idcode.setEnabled(false);
						et_marketer.setEnabled(false);
						et_name.setEnabled(false);
						et_shopname.setEnabled(false);
						et_tel.setEnabled(false);
						et_urlname.setEnabled(false);
						bt_settle_accounts.setText("开启微店\n支付保证金及服务费");
						rightCtrl = "toedit";
						tv_right.setText("修改");
						tv_right.setTextColor(getResources().getColorStateList(R.drawable.text_blue_selector));
					}else
					{
						Common.createToastDialog(ShopHome.this, stateinfo, 2000,false).show();
					}
				} catch (Exception e) {
					Common.createToastDialog(ShopHome.this, "数据错误，请稍后再试", 2000,false).show();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(ShopHome.this,"网络异常，请稍后再试", 2000,false).show();
			}
			@Override
			public void onFinish() {
				pb_progress.setVisibility(View.GONE);
				if(dialog_loading.isShowing())
					dialog_loading.dismiss();
			}
		});
	}
	
	/**
	 * Feeds touches on the popup root to the gesture detector and reports them as handled when the
	 * detector does.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event); 
	}
	/**
	 * Dispatches the event normally first, then also gives it to the gesture detector. The
	 * detector's result, not the normal dispatch result, is what the activity returns.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {  
        //触屏事件同时交给手势识别处理
        super.dispatchTouchEvent(ev);  
        return gestureDetector.onTouchEvent(ev);  
    }
	/**
	 * Returning true here lets the detector keep tracking the gesture, which onFling depends on.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}
	/**
	 * Flips pages only for horizontal moves of more than 300 pixels. For example, a start at x 100
	 * and an end at x 450 gives 350, which shows the previous page; a move of −350 shows the next
	 * page; and −200 does nothing.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

        if(e2.getX()-e1.getX()>300){
            Animation rInAnim = AnimationUtils.loadAnimation(ShopHome.this, R.anim.push_right_in);
            Animation rOutAnim = AnimationUtils.loadAnimation(ShopHome.this, R.anim.push_right_out);

            // 动画效果
            rInAnim.setDuration(500);
            rOutAnim.setDuration(500);
            rInAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            rOutAnim.setInterpolator(new AccelerateDecelerateInterpolator());

            //设置View的切换动画
            viewFlipper.setInAnimation(rInAnim);
            viewFlipper.setOutAnimation(rOutAnim);

            //上一张图
            viewFlipper.showPrevious();
        }else if(e2.getX()-e1.getX()<-300){
            Animation lInAnim = AnimationUtils.loadAnimation(ShopHome.this, R.anim.push_left_in);
            Animation lOutAnim = AnimationUtils.loadAnimation(ShopHome.this,R.anim.push_left_out);

            // 动画效果
            lInAnim.setDuration(500);
            lOutAnim.setDuration(500);
            lInAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            lOutAnim.setInterpolator(new AccelerateDecelerateInterpolator());

            // 设置Flipper动画
            viewFlipper.setInAnimation(lInAnim);
            viewFlipper.setOutAnimation(lOutAnim);

            //下一张图
			viewFlipper.showNext();
        }
		return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	/**
	 * Scrolls are not consumed, so the views underneath keep scrolling.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	/**
	 * A one-shot one-second countdown used as a poll. Each round that finds no upload yet replaces
	 * the outer time field with a new timer, so onDestroy always cancels the latest one.
	 */
	class TimeCount extends CountDownTimer {
		String itemFrom = null;
		public boolean isTimeOn = false;
		public TimeCount(long millisInFuture, long countDownInterval ,String from) {
			super(millisInFuture, countDownInterval);
			itemFrom = from;
			// Stays true until the upload has been seen, which lets onDestroy know a poll may
			// still be pending.
			isTimeOn=true;
		}
		@Override
		public void onFinish() {// 计时结束时调用
			// Only the "uploadimage" source is handled; a timer created with any other source ends
			// without doing anything.
			if(itemFrom.equals("uploadimage"))
			{
				if(isUploaded)
				{
					isTimeOn=false;
					// Once the upload is done, the form request goes out with useridcodefile now
					// holding the path from the server.
					time.cancel();
					if(isUpdate)
						updateShop();
					else
						insertShop();
				}else
				{
					time = new TimeCount(1000, 1000,"uploadimage");
					time.start();
				}
			}
		}
		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
	
	//处理拍照、裁剪的返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A camera result goes on to cropping with the same file. A crop result is decoded from
	    // imageUri and shown, and useridcodefile is cleared so that the upload response must
	    // supply the new path.
	    super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==requestCode_TackPicture) //拍照
		{	if(resultCode==RESULT_OK)
			{
				cropImageUri(imageUri, 500, 500, requestCode_CropPicture);
			}

		}else if(requestCode==requestCode_ChoosePicture)
		{
			//相册选图已在选择时裁剪，此处不处理
		}else if(requestCode==requestCode_CropPicture)  
        {
        	// A cancelled crop leaves the previous photo and path untouched.
        	if(resultCode==RESULT_OK)
        	{
                if (imageUri != null) {
                	Bitmap btImage =  decodeUriAsBitmap(imageUri);

        	        bitmap_photo = btImage;
                    bt_camera.setImageBitmap(bitmap_photo);
                    bt_tv_camera.setVisibility(View.GONE);
                    bt_camera.setVisibility(View.VISIBLE);
                    useridcodefile = null;
                }
            }
        }
	}
	
	/**
	 * Decodes the file behind the uri. It returns null if the file cannot be opened, and
	 * decodeStream also returns null for data it cannot decode.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri){
	    Bitmap bitmap = null;
	    try {
	        bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	        return null;
	    }
	    return bitmap;
	}

    /** 裁剪图片方法实现 */
    private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode){
            // Input and output are the same uri, so the 500×500 crop overwrites the camera picture
            // in place.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", outputX);
            intent.putExtra("outputY", outputY);
	    	intent.putExtra("scale", true);
	    	intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
	    	intent.putExtra("return-data", false);
	    	intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	    	intent.putExtra("noFaceDetection", true); // no face detection
            startActivityForResult(intent, requestCode);
     } 
	
    //销毁BitMap
    private void destoryBimap() {
        // Recycles and drops the photo. It is called only from onDestroy.
        if (bitmap_photo != null && !bitmap_photo.isRecycled()) {
        	bitmap_photo.recycle();
        	bitmap_photo = null;
        }
    }
	
	/**
	 * Sends the photo on a new thread. It compresses the photo to JPEG in memory, posts the raw
	 * bytes with a 20 s connect timeout and a 12 s read timeout, and stores the response body as
	 * the new image path before setting isUploaded.
	 */
	public void uploadImage() {
		new Thread(){
			@Override
			public void run(){
				byte[] b1 = new byte[1024];
				int m = 0;
				try{
                    InputStream in =Bitmap2InputStream(bitmap_photo);
                    //加入提交参数
                    String uploadUrl=uploadImageUrl+"?userid="+spUtil.getUserId()+"&type=cards";
					URL url = new URL(uploadUrl);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					con.setConnectTimeout(20*1000);
					con.setReadTimeout(12*1000);
					con.setRequestMethod("POST");
					con.setDoOutput(true);
					con.setDoInput(true);
					OutputStream osw = con.getOutputStream();
					// Copies the image in 1024-byte chunks until read returns -1.
					while((m = in.read(b1))!=-1)
					{
						osw.write(b1, 0, m);
					}
	
					osw.flush();
					osw.close();
					in.close();

					// Any status other than 200 is turned into an exception, so it takes the same
					// error path as a network failure.
					if(con.getResponseCode()==HttpURLConnection.HTTP_OK)
					{
						InputStream input = con.getInputStream();
						int ss;
						StringBuffer sb1= new StringBuffer();
						// Each response byte is appended as one char, and the whole body is used
						// as the path with no trimming.
						while((ss=input.read())!=-1)
						{
								sb1.append((char)ss);
						}
						String result = sb1.toString();
						useridcodefile = result;
						isUploaded = true;
					}else
					{
						throw new IOException("HTTP " + con.getResponseCode());
					}
				}catch(Exception e)
				{
					e.printStackTrace();
					// The error is reported on the UI thread: the poll timer is stopped, the
					// spinner hidden and a notice shown, so no form request is sent.
					runOnUiThread(new Runnable() {
						public void run() {
							time.cancel();
							pb_progress.setVisibility(View.GONE);
							Common.createToastDialog(ShopHome.this,"图片上传失败，请稍后再试", 2000,false).show();
						}
					});
				}
			}
		}.start();
		
	}
	/**
	 * Scales to newWidth while keeping the aspect ratio. For example, 1000×750 scaled to 500 gives
	 * a ratio of 0.75, a height of 375 and a factor of 0.5 on both axes.
	 */
	public static Bitmap ResizeBitmap(Bitmap bitmap,int newWidth)
	{
		//计算缩放比例
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float temp = ((float)height)/((float)width);
		int newHeight=(int)((newWidth)*temp);
		float scaleWidth = ((float)newWidth)/width; 
		float scaleHeight = ((float)newHeight)/height;
		
		//取得想要缩放的matrix参数
		Matrix matrix = new Matrix(); 
		matrix.postScale(scaleWidth, scaleHeight); 
		//得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		// The source bitmap is recycled, so callers must use only the returned one.
		bitmap.recycle(); 
	return newbm;
	}
	/**
	 * Holds the whole JPEG, compressed at quality 100, in memory and returns it as a stream for
	 * uploadImage.
	 */
	public InputStream Bitmap2InputStream(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); 
		InputStream is = new ByteArrayInputStream(baos.toByteArray()); 
		return is;
	}
	/**
	 * Looks up the file path in the media DATA column of the first row. Any exception, such as a
	 * null cursor or no rows, yields null.
	 */
	public String getPath(Uri uri) {
		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor =managedQuery(uri, projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String path = cursor.getString(column_index);
			cursor.close();
			return path;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * The first pass reads only the image bounds. The sample size then doubles while half the
	 * width is still at least 500.
	 */
	public static Bitmap getBitmapFromFile(String file)
	{
		Bitmap bitmap=null;
		try {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(new FileInputStream(file), null, o);
		int REQUIRED_SIZE=500; //the width
		int width_tmp=o.outWidth, height_tmp=o.outHeight;
		int scale = 1;
		    // For example, a width of 2400 halves to 1200 and then to 600, giving scale 4, and it
		    // stops because 300 is under 500, so the picture is decoded about 600 pixels wide.
		    while (true) {
		        if (width_tmp / 2 < REQUIRED_SIZE)
		           break;
		        width_tmp /=2;
		        height_tmp /=2;
		        scale *=2;
		    }
		    //decode with inSampleSize
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
		    // The real decode uses the power-of-two sample size, and a missing file leaves the
		    // result null.
		    o2.inSampleSize=scale;
		    bitmap= BitmapFactory.decodeStream(new FileInputStream(file), null, o2);
		}catch(java.io.FileNotFoundException e){}
		return bitmap;
	}
	/**
	 * Frees the photo and cancels a pending upload poll so that no form request fires after the
	 * screen is gone. Errors while cancelling are ignored.
	 */
	@Override
	public void onDestroy() {
		destoryBimap();
		try{
			if(time!=null)
				if(time.isTimeOn)
					time.cancel();
		}catch(Exception ex){}
		super.onDestroy();
	}
}
