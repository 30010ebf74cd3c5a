/*
 * Shows the signed-in user's account screen and runs its money and profile actions: loading the
 * profile, withdrawing, topping up through Alipay or UnionPay, and replacing the head photo.
 * onCreate inflates every popup view once and fills the choice lists, then bindUser loads the
 * account. The click handler routes each button to a popup, another activity or a request. Each
 * request sends the user id DES-encrypted with a fresh keycode, reads the first JSON object's
 * "state" and "stateinfo", and keeps its submit button disabled until onFinish. Photo picking,
 * cropping and payment results all come back through onActivityResult, and the photo upload is
 * then polled by TimeCount.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.pay.demo.PayDemoActivity;
import com.eltera.util.HttpMultipartPost;
import com.eltera.util.OverScrollView;
import com.eltera.util.ProgressUploadImage;
import com.eltera.weplay.util.AdapterBank;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.ImageHelper;
import com.eltera.weplay.util.ImageLoaderCorner;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Acts as its own click listener for every button wired with setOnClickListener(this); onClick
 * tells them apart by view id.
 */
public class Personal extends Activity implements OnClickListener{
	/**
	 * Static handle to the most recently created instance, set at the end of onCreate and read
	 * through getInstance.
	 */
	private static Personal mActivity = null; 
	String TAG = "==Personal==";
	//标题
	TextView tv_title,tv_right;
	LinearLayout bt_wealth_right_box,layoutHead,bt_goback,bt_right,bt_withdraw_goback,bt_bank_goback,bt_recharge_type_goback,bt_recharge_goback;
	RelativeLayout bt_account,bt_wealth,bt_mobile,bt_loginpass,bt_paypass,bt_myvshop;
	public TextView bt_account_text,bt_wealth_text,bt_mobile_text,bt_loginpass_text,bt_paypass_text,bt_change_account,bt_mobile_right_text;
	TextView bt_withdraw,bt_selectsort,bt_withdraw_submit,tv_popup_title,tv_recharge_title;
	public TextView tv_username,tv_contents;
	ImageView iv_photo,dialog_loading_iv;
	RelativeLayout rl_body;
	LinearLayout layoutFoot;
	EditText et_name,et_account,et_paypass,et_withdraw;
	
	//popup_recharge
	TextView bt_recharge_selectsort,bt_recharge_submit;
	EditText et_recharge;
	
	
	/**
	 * Popup content views, each inflated once in onCreate and reused every time its PopupWindow is
	 * rebuilt, so text typed into them stays until onClick clears it.
	 */
	View head,foot,
		v_popup_bank,
		v_popup_recharge,
		v_popup_recharge_type,
		v_popup_uploadphoto,
		v_popup_withdraw;
	
	SharedPreferenceUtil spUtil;
	OverScrollView sv_details;
	ProgressBar pb_progress;
	Dialog dialog_loading;
	LayoutInflater inflater;
	SQLiteDatabase db;
	/**
	 * Each PopupWindow is recreated on every show; the matching showPopup method dismisses the old
	 * one first so that only one of each kind is on screen.
	 */
	PopupWindow 
	popup_bank,
	popup_recharge_type,
	popup_recharge,
	popup_uploadphoto,
	popup_withdraw;
	
	ListView lv_bank,lv_recharge_type;
	/**
	 * Both adapters use AdapterBank over a list of maps whose only key is "name".
	 */
	AdapterBank adapter_bank,adapter_recharge_type;
	
	//页面加载图片用imageLoader
	ImageLoaderCorner imageLoader;
	//接口地址
	String getUserUrl="http://api.service.example/android/2014-10-10/getMyAccount.aspx";
	String withdrawUrl="http://api.service.example/android/2014-10-10/accountWithdraw.aspx";
	String updateWealthUrl="http://api.service.example/android/2014-10-10/updateUserWealth.aspx";
	
	//uppay
	private final String mMode = "00";
	/**
	 * Endpoint that returns the UnionPay trade data; getUionpayTN posts to it.
	 */
	String getUnionpayTNCode="http://www.service.example/api/unionpay/AppConsume.aspx";
	/**
	 * DES key used only to encrypt the "spm" parameter in getUionpayTN, whereas the other fields
	 * are encrypted with the per-request keycode.
	 */
	String key_android="changeme";
	/**
	 * Trade number from the last successful getUionpayTN reply; updateUserWealth sends it back
	 * after the payment result arrives.
	 */
	String tradenum="";
	/**
	 * Amount of the last UnionPay order, kept as text; getUionpayTN sets it and updateUserWealth
	 * both encrypts it and adds it to the displayed balance.
	 */
	String price="0";
	
	String uploadImageUrl="http://www.service.example/ashx/uploadImageMultipart.ashx";
	/**
	 * Multipart upload task for the head photo; a new one is built for each upload.
	 */
	private HttpMultipartPost mPost;//上传headphoto
	/**
	 * One-second poll timer that checks the upload outcome; TimeCount.onFinish replaces it with a
	 * new timer while the upload is still running.
	 */
	private TimeCount time;//上传headphoto需要的定时器
	/**
	 * Mobile number and its "ischecked" flag from the last bindUser reply, passed on to the Mobile
	 * screen.
	 */
	String mobile="";
	String isChecked="";
	
	/**
	 * Public so the upload side can set it; this class only reads it in TimeCount.onFinish.
	 */
	public boolean isUploaded;// 是否已经上传了图片
	
	/**
	 * Compared with "success" once isUploaded is true, to pick the toast that is shown.
	 */
	public String uploadState = "";// 上传结果

	/**
	 * Account e-mail from bindUser, sent to the Alipay screen as "account".
	 */
	String userAccount="";
	
	
	/**
	 * Withdrawal methods shown by showPopupBank; filled once in onCreate.
	 */
	ArrayList<HashMap<String, String>> sortList = new ArrayList<HashMap<String, String>>();
	/**
	 * Chosen withdrawal method; empty means none chosen, and the withdraw submit rejects that
	 * case.
	 */
	String selectSortName="";
	
	/**
	 * Chosen top-up method; the submit handler treats the Alipay entry specially and sends every
	 * other value to UnionPay.
	 */
	String selectRechargeType="";
	ArrayList<HashMap<String, String>> rechargeTypeList = new ArrayList<HashMap<String, String>>();
	
	
	/**
	 * Order matters here: popups and their fields must exist before onClick can touch them, and
	 * spUtil, dialog_loading and imageLoader must exist before bindUser runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		BaiduLocation.getInstance().addActivity(this);
		inflater=LayoutInflater.from(this);
		rl_body=(RelativeLayout) findViewById(R.id.rl_body);
		
		iv_photo=(ImageView) findViewById(R.id.iv_photo);
		iv_photo.setOnClickListener(this);
		tv_username=(TextView) findViewById(R.id.tv_username);
		tv_contents=(TextView) findViewById(R.id.tv_contents);
		bt_account=(RelativeLayout) findViewById(R.id.bt_account);
		bt_account_text=(TextView) findViewById(R.id.bt_account_text);
		
		bt_wealth=(RelativeLayout) findViewById(R.id.bt_wealth);
		bt_wealth.setOnClickListener(this);
		bt_wealth_right_box=(LinearLayout) findViewById(R.id.bt_wealth_right_box);
		bt_wealth_right_box.setOnClickListener(this);
		bt_withdraw=(TextView) findViewById(R.id.bt_withdraw);
		bt_withdraw.setOnClickListener(this);
		
		bt_wealth_text=(TextView) findViewById(R.id.bt_wealth_text);
		bt_mobile=(RelativeLayout) findViewById(R.id.bt_mobile);
		bt_mobile.setOnClickListener(this);
		bt_mobile_text=(TextView) findViewById(R.id.bt_mobile_text);
		bt_mobile_right_text=(TextView) findViewById(R.id.bt_mobile_right_text);
		bt_loginpass=(RelativeLayout) findViewById(R.id.bt_loginpass);
		bt_loginpass.setOnClickListener(this);
		bt_loginpass_text=(TextView) findViewById(R.id.bt_loginpass_text);
		bt_paypass=(RelativeLayout) findViewById(R.id.bt_paypass);
		bt_paypass.setOnClickListener(this);
		bt_paypass_text=(TextView) findViewById(R.id.bt_paypass_text);
		sv_details=(OverScrollView) findViewById(R.id.sv_details);
		
		
		bt_change_account=(TextView) findViewById(R.id.bt_change_account);
		bt_change_account.setOnClickListener(this);
		bt_myvshop=(RelativeLayout) findViewById(R.id.bt_myvshop);
		bt_myvshop.setOnClickListener(this);
		
		//Head公用头部
		head=inflater.inflate(R.layout.head_common, null);
		layoutHead=(LinearLayout) findViewById(R.id.head);
		// Clears the placeholder container so the shared header is its only child.
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title=(TextView) head.findViewById(R.id.tv_title);
		bt_goback=(LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right=(TextView) head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		
		pb_progress=(ProgressBar) head.findViewById(R.id.pb_progress);
		
		
		//upload photo
		v_popup_uploadphoto = inflater.inflate(R.layout.popup_uploadphoto, null);
		// Upload progress view inside the photo popup; onActivityResult gives it the cropped
		// bitmap and it is passed to the upload task.
		pui_photo = (ProgressUploadImage) v_popup_uploadphoto
				.findViewById(R.id.pui_photo);
		dialog_loading_iv=(ImageView) v_popup_uploadphoto.findViewById(R.id.dialog_loading_iv);
		dialog_loading_iv.setBackgroundResource(R.anim.loading_animation_frame);
		final AnimationDrawable animationDrawable = (AnimationDrawable)dialog_loading_iv.getBackground();
		// Starts the frame animation from a posted runnable so it runs once the view is attached,
		// not during onCreate.
		dialog_loading_iv.post(new Runnable() {
            @Override
            public void run() {
            	animationDrawable.start();
            }
    	});
		
		//v_popup_withdraw
		v_popup_withdraw=inflater.inflate(R.layout.popup_withdraw, null);
		bt_withdraw_goback=(LinearLayout) v_popup_withdraw.findViewById(R.id.bt_withdraw_goback);
		// The back buttons of the four popups only dismiss their own window and leave the entered
		// data in place.
		bt_withdraw_goback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(popup_withdraw!=null)
            	{
            		popup_withdraw.dismiss();
            	}
            	
            }
    	});
		
		bt_selectsort=(TextView) v_popup_withdraw.findViewById(R.id.bt_selectsort);
		bt_selectsort.setOnClickListener(this);
		et_name=(EditText) v_popup_withdraw.findViewById(R.id.et_name);
		et_account=(EditText) v_popup_withdraw.findViewById(R.id.et_account);
		et_paypass=(EditText) v_popup_withdraw.findViewById(R.id.et_paypass);
		et_withdraw=(EditText) v_popup_withdraw.findViewById(R.id.et_withdraw);
		bt_withdraw_submit=(TextView) v_popup_withdraw.findViewById(R.id.bt_withdraw_submit);
		bt_withdraw_submit.setOnClickListener(this);
		
		//v_popup_bank
		v_popup_bank=inflater.inflate(R.layout.popup_address, null);
		bt_bank_goback=(LinearLayout) v_popup_bank.findViewById(R.id.bt_popup_goback);
		bt_bank_goback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(popup_bank!=null)
            	{
            		popup_bank.dismiss();
            	}
            	
            }
    	});
		tv_popup_title=(TextView) v_popup_bank.findViewById(R.id.tv_popup_title);
		// popup_address is inflated twice, once for withdrawal methods and once for top-up
		// methods, each with its own title and list.
		tv_popup_title.setText("选择提现方式");
		lv_bank=(ListView) v_popup_bank.findViewById(R.id.lv_address);
		
		
		//v_popup_recharge_type
		v_popup_recharge_type=inflater.inflate(R.layout.popup_address, null);
		bt_recharge_type_goback=(LinearLayout) v_popup_recharge_type.findViewById(R.id.bt_popup_goback);
		bt_recharge_type_goback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(popup_recharge_type!=null)
            	{
            		popup_recharge_type.dismiss();
            	}
            	
            }
    	});
		tv_recharge_title=(TextView) v_popup_recharge_type.findViewById(R.id.tv_popup_title);
		tv_recharge_title.setText("选择充值方式");
		lv_recharge_type=(ListView) v_popup_recharge_type.findViewById(R.id.lv_address);
		
		//v_popup_recharge
		v_popup_recharge=inflater.inflate(R.layout.popup_recharge, null);
		bt_recharge_goback=(LinearLayout) v_popup_recharge.findViewById(R.id.bt_recharge_goback);
		bt_recharge_goback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(popup_recharge!=null)
            	{
            		popup_recharge.dismiss();
            	}
            	
            }
    	});
		bt_recharge_selectsort=(TextView) v_popup_recharge.findViewById(R.id.bt_recharge_selectsort);
		bt_recharge_selectsort.setOnClickListener(this);
		et_recharge=(EditText) v_popup_recharge.findViewById(R.id.et_recharge);
		bt_recharge_submit=(TextView) v_popup_recharge.findViewById(R.id.bt_recharge_submit);
		bt_recharge_submit.setOnClickListener(this);
		
		
		

		// Login state is kept in the "loginState" preferences; the user id read from here goes,
		// encrypted, into every request.
		spUtil=new SharedPreferenceUtil(this, "loginState");
		// Opens or creates the judb database in the app's files directory.
		db=SQLiteDatabase.openOrCreateDatabase(this.getFilesDir().toString()+"/judb", null);
		// One shared loading dialog; every request shows it and dismisses it in its onFinish.
		dialog_loading=Common.createLoadingDialog(this, "");
		
		// Avatar size grows with screen width: a 720 px wide window gives (720-320)/8 = 50, so 170
		// px, with a corner radius of half that, 85 px.
		int width=(Common.getWindowWidth(this)-320)/8;
		width=120+width;
		imageLoader=new ImageLoaderCorner(this, width);
		int cornerRadiusPixels=width/2;
		imageLoader.setCorner(cornerRadiusPixels);
		imageLoader.setPreLoadingImageResource(R.drawable.icon_loading_gray);
		
		
		// Starts loading the profile; the detail scroll view is shown only if this succeeds.
		bindUser();
		
		// The display names also act as values: a chosen name is sent as the withdrawal "type",
		// and the top-up name decides between Alipay and UnionPay.
		String[] arraySort = { "支付宝", "中国工商银行","中国建设银行","中国农业银行","中国邮政银行","中国银行","中国交通银行" };
		String[] rechargeType = { "支付宝", "银联在线（有卡就能付）"};
		for (int i = 0; i < arraySort.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", "" + arraySort[i].trim());
			sortList.add(map);
		}
		
		for (int i = 0; i < rechargeType.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", "" + rechargeType[i].trim());
			rechargeTypeList.add(map);
		}
		
		
		

		
		// Set last, so getInstance only returns an activity whose views are built.
		mActivity = Personal.this;
	}

	/**
	 * Gives other classes this activity; returns null before any instance has run onCreate.
	 */
	public static Personal getInstance() {  
        if (mActivity != null) {  
            return mActivity;  
        } else {  
            return null;  
        }  
    }

	/**
	 * Validation branches show a toast and break, so nothing is sent until every check passes.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) 
		{
			case R.id.bt_selectsort:// 选择提现方式
				showPopupBank();
				break;
			case R.id.iv_photo:
				tackPicture();
				break;
			case R.id.bt_goback:
				finish();
				break;
			// Clears the stored login fields, sets a fixed user id and the reset update time, then
			// opens Login while this screen stays on the stack.
			case R.id.bt_change_account:
				spUtil.setEmail("");
				spUtil.setLastShowUpdateTime("");
				spUtil.setPassword("");
				spUtil.setPhotoUrl("");
				spUtil.setRemember("");
				spUtil.setUserId("1000");
				spUtil.setLatestSort("");
				spUtil.setUserName("");
				spUtil.setShopId("");
				spUtil.setLastShowUpdateTime("2014-01-01 00:00:00");

				Intent i = new Intent(this, Login.class);
				startActivity(i);
				break;
			// Unlike the change-account case, this one stores an empty user id and leaves the
			// latest sort untouched.
			case R.id.bt_account:
				spUtil.setEmail("");
				spUtil.setLastShowUpdateTime("");
				spUtil.setPassword("");
				spUtil.setPhotoUrl("");
				spUtil.setRemember("");
				spUtil.setUserId("");
				spUtil.setUserName("");
				spUtil.setShopId("");
				spUtil.setLastShowUpdateTime("2014-01-01 00:00:00");

				Intent i1 = new Intent(this, Login.class);
				startActivity(i1);
				break;
			// Resets the top-up form before showing it, so a new attempt never reuses the previous
			// method or amount.
			case R.id.bt_wealth_right_box:
				selectRechargeType="";
				bt_recharge_selectsort.setText("==请选择充值方式==");
				et_recharge.setText("");
				showPopupRecharge();
				break;
			// Resets the chosen method and all four withdrawal fields before the popup opens.
			case R.id.bt_withdraw:
				selectSortName="";
				bt_selectsort.setText("==请选择提现方式==");
				et_account.setText("");
				et_name.setText("");
				et_paypass.setText("");
				et_withdraw.setText("");
				showPopupWithdraw();
				break;
			// Hands on the mobile number and check flag from the last bindUser reply; both are
			// empty until that reply arrives.
			case R.id.bt_mobile:
				//手机绑定，修改接口
				Bundle data_mobile=new Bundle();
				data_mobile.putString("mobile", mobile);
				data_mobile.putString("ischecked", isChecked);
				Intent it_mobile=new Intent(this,Mobile.class);
				it_mobile.putExtras(data_mobile);
				startActivity(it_mobile);
				break;
			case R.id.bt_loginpass:
				Intent i_loginpass=new Intent(this,LoginPass.class);
				startActivity(i_loginpass);
				break;
			case R.id.bt_paypass:
				Intent it_paypass=new Intent(this,PayPass.class);
				startActivity(it_paypass);
				break;
			case R.id.bt_myvshop:
				// Opens the user's shop page in an external viewer, with the stored user id as the
				// path segment.
				String vshopUrl ="http://vshop.service.example/"+spUtil.getUserId()+"/";
	            Intent vshopurl = new Intent(Intent.ACTION_VIEW);
	            vshopurl.setData(Uri.parse(vshopUrl));
	            startActivity(vshopurl);
				break;
			case R.id.bt_recharge_selectsort:// 选择支付方式
				showPopupRechargeType();
				break;
			case R.id.bt_recharge_submit:// 确认充值接口
				// Top-up checks run in order: method chosen, amount entered, amount parsed as a
				// double.
				if(selectRechargeType.equals("")){
					Common.createToastDialog(this, "请选择充值方式", 2000, false).show();
					break;
				}
				// This local amount hides the price field; the field is set only when getUionpayTN
				// runs.
				String price=et_recharge.getText().toString().trim();
				if(price.length()==0){
					Common.createToastDialog(this, "请输入充值金额", 2000, false).show();
					break;
				}
				// The parse only checks the format, so values such as "0" or "-3" pass.
				try{
					Double pr=Double.valueOf(price);
				}catch(Exception ex){
					Common.createToastDialog(this, "金额格式错误，只能为0.00格式", 0, false).show();
					break;
				}
				
				// The top-up popup closes before payment starts, whichever method was chosen.
				if (popup_recharge != null) {
					popup_recharge.dismiss();
				}
				
				//进入支付接口
				if(selectRechargeType.equals("支付宝")){
					// The Alipay path passes amount and account to PayDemoActivity and neither
					// calls getUionpayTN nor sets tradenum or the price field.
					Bundle data3 = new Bundle();
					data3.putString("price", price);
					data3.putString("account", userAccount);
					
					Intent i3 = new Intent(Personal.this, PayDemoActivity.class);
					i3.putExtras(data3);
					startActivity(i3);
				}else{
					//银联在线
					getUionpayTN(price);
				}
				break;
			// Withdrawal checks run in order: method, holder name, account, amount format, amount
			// above 5, pay password.
			case R.id.bt_withdraw_submit:// 提交提现
				if(selectSortName.equals("")){
					Common.createToastDialog(this, "请选择提现方式", 2000, false).show();
					break;
				}
				
				String name=et_name.getText().toString().trim();
				if(name.length()==0){
					Common.createToastDialog(this, "请输入开户人姓名", 2000, false).show();
					break;
				}
				
				String account=et_account.getText().toString().trim();
				if(account.length()==0){
					Common.createToastDialog(this, "请输入账号", 2000, false).show();
					break;
				}
				
				String withdraw=et_withdraw.getText().toString().trim();
				if(withdraw.length()==0){
					Common.createToastDialog(this, "请输入提现金额", 2000, false).show();
					break;
				}
				try{
					Double w=Double.valueOf(withdraw);
				}catch(Exception ex){
					Common.createToastDialog(this, "金额格式错误，只能为0.00格式", 0, false).show();
					break;
				}
				// The limit is strict: "5" and "4.99" are rejected, "5.01" goes through.
				if(Double.valueOf(withdraw)<=5){
					Common.createToastDialog(this, "提现金额必须大于5", 2000, false).show();
					break;
				}
				
				String paypass=et_paypass.getText().toString().trim();
				if(paypass.length()==0){
					Common.createToastDialog(this, "支付密码不能为空", 0, false).show();
					break;
				}
				// Amount, name and account are sent as plain text; doWithdraw encrypts only the
				// user id and pay password.
				doWithdraw(withdraw,paypass,name,account);
					
				break;
			default:

				break;
		}
	}
	
	/**
	 * Requests a UnionPay trade for the amount and, when the reply succeeds, starts the UnionPay
	 * pay activity with the reply's stateinfo as the trade data.
	 */
	public void getUionpayTN(String pr){
		// Stores the amount before the request so that updateUserWealth can add it once payment
		// succeeds.
		price=pr;
        String act_url=getUnionpayTNCode;
        
        dialog_loading.show();
        bt_recharge_submit.setEnabled(false);
        
        // "spm" holds "user|id|amount" DES-encrypted with key_android, followed by a clear
        // "|android" suffix.
        String acttionstr=EncryptDecrypt.EncryptDES("user|"+spUtil.getUserId().trim()+"|"+pr, key_android)+"|android";
        // The keycode is both the DES key for the user id and a sent parameter, so each request
        // uses a fresh key taken from the current time.
        String keycode=Common.getDateTime();
        
        RequestParams params = new RequestParams();
        params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
        params.put("spm", acttionstr);
        params.put("keycode", keycode);

        
        // The handler reads the first element of a JSON array; a missing key or an empty array
        // throws and goes to the catch toast.
        AsyncHttpUtil.post(act_url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray jsonArray1) {
                try {
                    
                	String act_check_status=jsonArray1.getJSONObject(0).getString("state");
					String act_check_info=jsonArray1.getJSONObject(0).getString("stateinfo");
					String act_check_statecode=jsonArray1.getJSONObject(0).getString("statecode");
					// statecode is read but does not affect the result; only "state" decides
					// success.
					if(act_check_status.equals("success")){
						tradenum=jsonArray1.getJSONObject(0).getString("tradenum");
						
						// The payment result comes back later through onActivityResult, which
						// handles it in the final else branch.
						UPPayAssistEx.startPayByJAR(Personal.this, PayActivity.class, null, null, act_check_info, mMode);
						
					}else{
						Common.createToastDialog(Personal.this, act_check_info, 0, false).show();
					}
					
                	
                } catch (Exception ex) {
                    Common.createToastDialog(Personal.this, "数据错误，请稍后再试"+"ex"+ex.getMessage(), 0, false).show();
                }
            }
            @Override
            public void onFailure(Throwable e) {
            	Common.createToastDialog(Personal.this, "网络异常，请稍后再试", 0, false).show();
            }
            // Runs after success or failure and re-enables the submit button, which blocks
            // duplicate taps while the request is open.
            @Override
            public void onFinish() {
            	dialog_loading.dismiss();
            	bt_recharge_submit.setEnabled(true);
            }
        });
	}
	
	/**
	 * Posts a withdrawal; on success it shows the server message, reloads the profile for the new
	 * balance and closes the popup, and on any other state keeps the popup open for corrections.
	 */
	public void doWithdraw(String price,String paypass,String name,String account){
        String act_url=withdrawUrl;
        
        dialog_loading.show();
        bt_withdraw_submit.setEnabled(false);
        
        // Same keycode scheme as the other requests: a new time-based key that encrypts the user
        // id and pay password and is sent alongside them.
        String keycode=Common.getDateTime();
        
        RequestParams params = new RequestParams();
        params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
        
        params.put("name", name);
        params.put("account", account);
        params.put("type", selectSortName);
        
        params.put("price", price);
        params.put("paypass", EncryptDecrypt.EncryptDES(paypass,keycode));
        params.put("keycode", keycode);
        
        AsyncHttpUtil.post(act_url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray jsonArray1) {
                try {
                	
                	String act_check_status=jsonArray1.getJSONObject(0).getString("state");
					String act_check_info=jsonArray1.getJSONObject(0).getString("stateinfo");
					String act_check_statecode=jsonArray1.getJSONObject(0).getString("statecode");
					if(act_check_status.equals("success")){
						Common.createToastDialog(Personal.this, act_check_info, 0, false).show();
						// Reloading through bindUser updates the balance from the server instead
						// of changing the shown text here.
						bindUser();
						if (popup_withdraw != null) {
							popup_withdraw.dismiss();
						}
					}else{
						
						Common.createToastDialog(Personal.this, act_check_info, 0, false).show();
					}
					
                	
                } catch (Exception ex) {
                    Common.createToastDialog(Personal.this, "数据错误，请稍后再试", 0, false).show();
                }
            }
            @Override
            public void onFailure(Throwable e) {
            	Common.createToastDialog(Personal.this, "网络异常，请稍后再试", 0, false).show();
            }
            // Re-enables submit whatever the outcome, so the user can retry after an error toast.
            @Override
            public void onFinish() {
            	dialog_loading.dismiss();
            	bt_withdraw_submit.setEnabled(true);
            }
        });
	}
	
	/**
	 * Rebuilds the top-up popup at full window width and centres it over rl_body.
	 */
	public void showPopupRecharge() {
		if (popup_recharge != null) {
			popup_recharge.dismiss();
		}
		popup_recharge = new PopupWindow(v_popup_recharge, Common.getWindowWidth(this), LayoutParams.MATCH_PARENT);
		popup_recharge.setFocusable(true);
		popup_recharge.setOutsideTouchable(true);
		// A background drawable is set so that, together with setOutsideTouchable, taps outside
		// close the popup.
		popup_recharge.setBackgroundDrawable(new BitmapDrawable());
		popup_recharge.showAtLocation(rl_body,Gravity.CENTER, 0, 0);
	}
	
	public void showPopupWithdraw() {
		if (popup_withdraw != null) {
			popup_withdraw.dismiss();
		}
		popup_withdraw = new PopupWindow(v_popup_withdraw, Common.getWindowWidth(this), LayoutParams.MATCH_PARENT);
		popup_withdraw.setFocusable(true);
		popup_withdraw.setOutsideTouchable(true);
		popup_withdraw.setBackgroundDrawable(new BitmapDrawable());
		popup_withdraw.showAtLocation(rl_body,Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Builds a new adapter and listener on each show, so the list always reflects
	 * rechargeTypeList.
	 */
	public void showPopupRechargeType() {
		if (popup_recharge_type != null) {
			popup_recharge_type.dismiss();
		}
		adapter_recharge_type = new AdapterBank(this, rechargeTypeList);
		lv_recharge_type.setAdapter(adapter_recharge_type);
		lv_recharge_type.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String, String> item = new HashMap<String, String>();
				HashMap<String, String> _map = rechargeTypeList.get(position);
				// A tap stores the chosen name, writes it on the selector and closes the list,
				// going back to the top-up popup under it.
				selectRechargeType = _map.get("name").trim();
				bt_recharge_selectsort.setText("" + selectRechargeType);
				if (popup_recharge_type != null) {
					popup_recharge_type.dismiss();
				}
			}
		});
		popup_recharge_type = new PopupWindow(v_popup_recharge_type,Common.getWindowWidth(this), LayoutParams.MATCH_PARENT);
		popup_recharge_type.setFocusable(true);
		popup_recharge_type.setOutsideTouchable(true);
		popup_recharge_type.setBackgroundDrawable(new BitmapDrawable());
		popup_recharge_type.showAtLocation(rl_body,Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Same pattern as showPopupRechargeType, but over sortList, setting selectSortName for the
	 * withdrawal form.
	 */
	public void showPopupBank() {
		if (popup_bank != null) {
			popup_bank.dismiss();
		}
		adapter_bank = new AdapterBank(this, sortList);
		lv_bank.setAdapter(adapter_bank);
		lv_bank.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String, String> item = new HashMap<String, String>();
				HashMap<String, String> _map = sortList.get(position);
				selectSortName = _map.get("name").trim();
				bt_selectsort.setText("" + selectSortName);
				if (popup_bank != null) {
					popup_bank.dismiss();
				}
			}
		});
		popup_bank = new PopupWindow(v_popup_bank,Common.getWindowWidth(this), LayoutParams.MATCH_PARENT);
		popup_bank.setFocusable(true);
		popup_bank.setOutsideTouchable(true);
		popup_bank.setBackgroundDrawable(new BitmapDrawable());
		popup_bank.showAtLocation(rl_body,Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Shows the upload progress popup; TimeCount closes it when the upload reports back, and stops
	 * polling if the user has closed it.
	 */
	public void showPopupUpload() {
		if (popup_uploadphoto != null) {
			popup_uploadphoto.dismiss();
		}
		popup_uploadphoto = new PopupWindow(v_popup_uploadphoto, Common.getWindowWidth(this), LayoutParams.MATCH_PARENT);
		popup_uploadphoto.setFocusable(true);
		popup_uploadphoto.setOutsideTouchable(true);
		popup_uploadphoto.setBackgroundDrawable(new BitmapDrawable());
		popup_uploadphoto.showAtLocation(rl_body,Gravity.CENTER, 0, 0);
	}
	

	/**
	 * Loads the account and fills the header, balance, phone and password rows; any error, failure
	 * or non-success reply closes the activity, because the screen is unusable without this data.
	 */
	public void bindUser() {
		dialog_loading.show();
		pb_progress.setVisibility(View.VISIBLE);
		String tradeurl=getUserUrl;

		
		String keycode=Common.getDateTime();
		
		RequestParams params = new RequestParams();
        params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
        // Sends the stored location string along with the encrypted user id.
        params.put("latlng", spUtil.getLatlng());
        params.put("keycode", keycode);
        
		AsyncHttpUtil.post(tradeurl, params, new JsonHttpResponseHandler() {
			@Override 
			public void onSuccess(JSONArray jsonArray1) {

				try {
					String act_check_status=jsonArray1.getJSONObject(0).getString("state");
					String act_check_info=jsonArray1.getJSONObject(0).getString("stateinfo");
					
					// Every field is read with getString, so a missing key throws and follows the
					// error path that finishes the activity.
					if (act_check_status.equals("success")) {
						String _id=jsonArray1.getJSONObject(0).getString("id");
						String _name=jsonArray1.getJSONObject(0).getString("name");
						String _photo=jsonArray1.getJSONObject(0).getString("photo");
						String _email=jsonArray1.getJSONObject(0).getString("email");
						String _wealth=jsonArray1.getJSONObject(0).getString("wealth");
						String _contents=jsonArray1.getJSONObject(0).getString("contents");
						String _sex=jsonArray1.getJSONObject(0).getString("sex");
						String _mobile=jsonArray1.getJSONObject(0).getString("mobile");
						// Kept for the Mobile screen opened from bt_mobile.
						mobile=_mobile;
						isChecked=jsonArray1.getJSONObject(0).getString("ischecked");
						
						// Any value other than the male marker is shown as the female symbol,
						// including empty input.
						if(_sex.equals("男")){
							_sex="♂";
						}else{
							_sex="♀";
						}
						
						if(_contents.equals("")){
							tv_contents.setText("您很懒，什么都没有留下");
						}else{
							tv_contents.setText(_contents);
						}
						bt_account_text.setText(""+_email);
						// The e-mail is the account identifier shown on screen and passed to
						// Alipay.
						userAccount=_email;
						tv_username.setText(""+_email);
						tv_title.setText(_name+"("+_sex+")");
						bt_wealth_text.setText("余额:￥"+_wealth);
						
						if(!_mobile.equals("")){
							bt_mobile_text.setText("绑定:"+_mobile);
							bt_mobile_right_text.setText("修改");
						}else{
							bt_mobile_text.setText("未绑定手机");
							bt_mobile_right_text.setText("绑定");
						}
						bt_loginpass_text.setText("登录密码");
						bt_paypass_text.setText("支付密码");
						// The photo loads asynchronously through imageLoader, with the rounded
						// corners set in onCreate.
						imageLoader.DisplayImage(_photo, iv_photo);
						//bind success
						sv_details.setVisibility(View.VISIBLE);
					} else {
						// A non-success reply shows the server message and leaves the screen.
						Common.createToastDialog(Personal.this, act_check_info, 0, false).show();
						finish();
					}
				} catch (Exception ex) {
					Common.createToastDialog(Personal.this, "数据错误，请稍后再试", 0, false).show();
					finish();
				}
			}

			@Override
			public void onFailure(Throwable error) {
				//没有联网的解决方式输出
				Common.createToastDialog(Personal.this, "网络异常，请稍后再试", 0, false).show();
				finish();
			}

			// Hides the spinner and dialog in every outcome, including the ones that call finish.
			@Override
			public void onFinish() {
				pb_progress.setVisibility(View.GONE);
				dialog_loading.dismiss();
			}
		});
	}
	
	
	/**
	 * Request codes for onActivityResult; gallery picks are asked to crop directly and so also
	 * return with the crop code.
	 */
	int requestCode_Cover_TackPicture = 4;
	int requestCode_Cover_ChoosePicture = 5;
	int requestCode_Cover_CropPicture = 6;
	ProgressUploadImage pui_photo;// 上传照片
	public Bitmap bitmap_cover = null;
	
	/**
	 * Fixed file under external storage shared by camera, cropper and decoder, so every new photo
	 * overwrites cover.jpg.
	 */
	public Uri imageCoverUri = Uri.fromFile(new File(
			Environment.getExternalStorageDirectory(), "weplay/picture/cover.jpg"));
	
	/**
	 * Asks whether to pick from the gallery or take a photo; either way the image ends up cropped
	 * in imageCoverUri before upload.
	 */
	public void tackPicture() {
		new AlertDialog.Builder(this)
				.setTitle("设置头像")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(
						new String[] { "相册", "拍照" }, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// which is the chosen list index: 0 for the gallery, 1 for the
								// camera.
								switch (which) {
								case 0:
									// 从相册选择并裁剪
									Intent intent_choosepicture = new Intent(
											Intent.ACTION_GET_CONTENT, null);
									intent_choosepicture
											.setType("image/*");
									intent_choosepicture.putExtra("crop", "true");
									intent_choosepicture.putExtra("aspectX", 1);
									intent_choosepicture.putExtra("aspectY", 1);
									intent_choosepicture.putExtra("outputX", 500);
									intent_choosepicture.putExtra("outputY", 500);
									intent_choosepicture.putExtra("scale", true);
									intent_choosepicture.putExtra("return-data", false);
									// Writes the cropped 500×500 JPEG to imageCoverUri instead of
									// returning it in the intent, since return-data is false.
									intent_choosepicture.putExtra("output", imageCoverUri);
									intent_choosepicture.putExtra("outputFormat", CompressFormat.JPEG.toString());
									intent_choosepicture.putExtra("noFaceDetection", true); // no face detection
									startActivityForResult(intent_choosepicture,
											requestCode_Cover_CropPicture);
									break;
								case 1:
									// 拍照上传
									Intent intent_tackpicture = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									// The camera writes the full photo to imageCoverUri, which
									// onActivityResult then hands to the cropper.
									intent_tackpicture.putExtra(
											android.provider.MediaStore.EXTRA_OUTPUT,
											imageCoverUri);
									startActivityForResult(intent_tackpicture,
											requestCode_Cover_TackPicture);
									break;
								}
							}
						}).setNegativeButton("取消", null).show();
	}
	
	
	/**
	 * Three paths: the camera result goes on to cropping, the crop result starts the upload, and
	 * any other request with data is read as a payment result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == requestCode_Cover_TackPicture) {
			if (RESULT_OK == resultCode) {
				// Crops the camera photo in place, and that crop returns with the crop request
				// code, joining the gallery path.
				cropImageUri(imageCoverUri, 500, 500, requestCode_Cover_CropPicture);
			}
		} else if (requestCode == requestCode_Cover_CropPicture) {
			// A cancelled crop leaves the current photo and starts no upload.
			if (RESULT_OK == resultCode) {
				if (imageCoverUri != null) {
					// Reads the cropped file back from imageCoverUri.
					bitmap_cover = decodeUriAsBitmap(imageCoverUri);
					int cornersize=225;
					pui_photo.setImageBitmap(bitmap_cover);
					// The avatar is scaled to 150×150 and rounded with a corner size of 225 before
					// it replaces the header photo.
					iv_photo.setImageBitmap(ImageHelper.createRoundCornerImage(ImageHelper.zoomImage(bitmap_cover, 150, 150),150,150, cornersize));
					// Disables the photo button so no second upload can start until TimeCount
					// re-enables it.
					iv_photo.setEnabled(false);
					pb_progress.setVisibility(View.VISIBLE);
					showPopupUpload();
					// The tag links the progress view to the file it is uploading.
					pui_photo.setTag(imageCoverUri);
					// 调用上传函数
					uploadImage(imageCoverUri, 0, false, pui_photo);
				}
			}
		}else
		{
			if (data != null) {
				// Reads "pay_result", which is compared case-insensitively; values other than
				// success, fail and cancel are ignored.
				String str_pay_result = data.getExtras().getString("pay_result");
 
				if (str_pay_result.equalsIgnoreCase("success")) {// 支付成功后更新余额
					//further update user wealth
					updateUserWealth();
				} else if (str_pay_result.equalsIgnoreCase("fail")) {
					Common.createToastDialog(this, "充值失败", 0, false).show();
				} else if (str_pay_result.equalsIgnoreCase("cancel")) {
					Common.createToastDialog(this, "用户取消了充值", 0, false).show();
				}
			}
		}
	}
	
	/**
	 * Returns null when the file can't be opened; decodeStream also yields null for data it cannot
	 * decode.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Asks the system cropper for a square outputX×outputY JPEG written back over the source uri,
	 * with its result delivered under requestCode.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY,
			int requestCode) {
		// If no activity handles the crop action, the exception is swallowed and no upload
		// follows.
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", outputX);
			intent.putExtra("outputY", outputY);
			intent.putExtra("scale", true);
			intent.putExtra("output", uri);
			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true); // no face detection
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {

		}
	}
	
	// 上传选择的图片的上传
	public void uploadImage(Uri imagePathUri, Integer uriIndex,
			boolean isCover, ProgressUploadImage pui) {
		
		// 轮询上传结果的定时器
		time = new TimeCount(1000, 1000,"uploadimage");
		time.start();// 开启定时器
		
		// The user id travels in the query string and the type is fixed to "user".
		String uploadUrl=uploadImageUrl+"?userid="+spUtil.getUserId()+"&type=user";

		// 开始上传
		mPost = new HttpMultipartPost(Personal.this, pui, uploadUrl, "userphoto",
				isCover, uriIndex);
		// The upload runs in the background while the timer started above polls for its outcome.
		mPost.execute();
		
	}
	
	
	/**
	 * Single-shot timer used as a poll: each run lasts one interval, and onFinish either ends the
	 * upload flow or starts a new timer.
	 */
	class TimeCount extends CountDownTimer {
		String itemFrom = null;
		/**
		 * Set in the constructor and not read in this class.
		 */
		public boolean isTimeOn = false;
		
		/**
		 * from names the job to poll; onFinish acts only for "uploadimage".
		 */
		public TimeCount(long millisInFuture, long countDownInterval, String from) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
			
			itemFrom = from;
			isTimeOn = true;
		}
		
		
		/**
		 * Once isUploaded is set it reports the result and restores the screen; until then it
		 * keeps polling while the popup is visible and gives up once the user has closed it.
		 */
		@Override
		public void onFinish() {// 计时完毕时触发
			if (itemFrom.equals("uploadimage")) {
				if (isUploaded) {
					if (uploadState.equals("success")) {
						Common.createToastDialog(Personal.this, "头像已更新", 0, false).show();
					} else {
						Common.createToastDialog(Personal.this, "数据错误，请稍后再试", 0, false).show();
					}
					pb_progress.setVisibility(View.GONE);
					iv_photo.setEnabled(true);
					popup_uploadphoto.dismiss();
				} else {
					// 获取当前popup的状态，
					if (!popup_uploadphoto.isShowing()) {
						
						// Closing the popup early stops polling and restores the photo button,
						// though the upload task is not cancelled here.
						pb_progress.setVisibility(View.GONE);
						iv_photo.setEnabled(true);
						popup_uploadphoto.dismiss();
						time.cancel();
					}else{
						// Polling goes on by replacing the field with a new one-second timer.
						time = new TimeCount(1000, 1000,"uploadimage");
						time.start();
					}
				}
			}
		}
		
		/**
		 * The countdown lasts only one interval, so there is nothing to show per tick.
		 */
		@Override
		public void onTick(long millisUntilFinished) { // 计时过程显示
		}
	}
	
	/**
	 * After a successful UnionPay payment, reports the trade number and amount to the server and,
	 * on success, adds the amount to the displayed balance without reloading the profile.
	 */
	public void updateUserWealth() {
		dialog_loading.show();
		String tradeurl=updateWealthUrl;

		String keycode=Common.getDateTime();
		
		RequestParams params = new RequestParams();
        params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
        // Sends the amount stored by getUionpayTN, encrypted with this request's keycode.
        params.put("price", EncryptDecrypt.EncryptDES(price,keycode));
        params.put("tradenum", tradenum);
        params.put("type", "unionpay");
        params.put("tradetype", "user");
        params.put("keycode", keycode);
        
		AsyncHttpUtil.post(tradeurl, params, new JsonHttpResponseHandler() {
			@Override 
			public void onSuccess(JSONArray jsonArray1) {

				try {
					String act_check_status=jsonArray1.getJSONObject(0).getString("state");
					String act_check_info=jsonArray1.getJSONObject(0).getString("stateinfo");
					String act_check_statecode=jsonArray1.getJSONObject(0).getString("statecode");
					
					if (act_check_status.equals("success")) {
						Common.createToastDialog(Personal.this, act_check_info, 0, false).show();
						
						// Recovers the balance by removing the display prefix set in bindUser, so
						// that prefix must stay the same in both places.
						String remain_temp=bt_wealth_text.getText().toString().replace("余额:￥", "");
						// Example: a shown balance of 12.5 and a price of "30" give 42.5.
						Double remain=Double.valueOf(remain_temp)+Double.valueOf(price);
						
						// Building the BigDecimal from the double's string and rounding half-up to
						// 2 places turns 42.5 into 42.50 for display.
						BigDecimal   bd=new   BigDecimal(""+remain);     
						bd=bd.setScale(2,BigDecimal.ROUND_HALF_UP);
						
						bt_wealth_text.setText("余额:￥"+bd);
					} else {
						// The suffixes 1, 2 and 3 tell the server-rejection, parse-error and
						// network-failure cases apart in the shown message.
						Common.createToastDialog(Personal.this, "充值失败，请联系星云客服1", 3000, false).show();
					}
				} catch (Exception ex) {
					Common.createToastDialog(Personal.this, "充值失败，请联系星云客服2"+ex.getMessage(), 3000, false).show();
				}
			}

			// No automatic retry happens here; the user sees the error text along with the
			// exception message.
			@Override
			public void onFailure(Throwable error) {
				//没有联网的解决方式输出
				Common.createToastDialog(Personal.this, "充值失败，请联系星云客服3"+error.getMessage(), 3000, false).show();
			}

			// Only the loading dialog is shown for this request, so only it is dismissed.
			@Override
			public void onFinish() {
				dialog_loading.dismiss();
			}
		});
	}
}
