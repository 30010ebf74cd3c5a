/*
 * Runs the signed-in user's account page: it loads the profile and balance from the server, and
 * handles recharge, withdrawal and avatar changes. bindUser fetches the account and fills the
 * views. Its email becomes userAccount, and its balance text is parsed again by updateUserWealth.
 * Recharge either opens the Alipay screen or calls getUionpayTN, which stores price and tradenum;
 * updateUserWealth reads those two fields when the UnionPay result comes back through
 * onActivityResult. Withdrawal checks the popup form and posts it in doWithdraw. A new avatar goes
 * through the gallery or camera, then crop and uploadImage, while TimeCount polls isUploaded and
 * uploadState once a second until the upload finishes or the popup closes.
 */
package com.eltera.fragment;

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
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.pay.demo.PayDemoActivity;
import com.eltera.socket.LoginInfo;
import com.eltera.util.HttpMultipartPost;
import com.eltera.util.OverScrollView;
import com.eltera.util.ProgressUploadImage;
import com.eltera.weplay.Login;
import com.eltera.weplay.LoginPass;
import com.eltera.weplay.Mobile;
import com.eltera.weplay.Orders;
import com.eltera.weplay.PayPass;
import com.eltera.weplay.R;
import com.eltera.weplay.Setting;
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

import org.json.JSONArray;

/**
 * One onClick serves as the listener for buttons in the page layout and in the separately inflated
 * popup views, and tells them apart by view id.
 */
public class FragPersonal extends Fragment implements OnClickListener {

	String TAG = "==Personal==";
	/**
	 * Assigned at the end of onCreateView and returned by getInstance. Until a view has been
	 * built, other code reaching for it gets null.
	 */
	public static FragPersonal mActivity;
	RelativeLayout bt_account, bt_wealth, bt_mobile, bt_loginpass, bt_paypass,
			bt_myvshop, bt_myorder;
	/**
	 * Public, so code holding getInstance() can change these texts directly; bindUser fills most
	 * of them.
	 */
	public TextView bt_account_text, bt_wealth_text, bt_mobile_text,
			bt_mobile_right_text, bt_loginpass_text, bt_paypass_text,
			bt_change_account;
	OverScrollView sv_details;
	/**
	 * Endpoints posted to by bindUser, doWithdraw, updateUserWealth and getUionpayTN, in that
	 * order.
	 */
	String getUserUrl = "http://api.sample-app.example/android/2014-10-10/getMyAccount.aspx";
	String withdrawUrl = "http://api.sample-app.example/android/2014-10-10/accountWithdraw.aspx";
	String updateWealthUrl = "http://api.sample-app.example/android/2014-10-10/updateUserWealth.aspx";
	String getUnionpayTNCode = "http://www.sample-app.example/api/unionpay/AppConsume.aspx";
	Activity getTheActivity;
	ImageLoaderCorner imageLoader;
	SQLiteDatabase db;
	SharedPreferenceUtil spUtil;
	TextView tv_title;
	LinearLayout bt_wealth_right_box;
	/**
	 * Used only as the DES key for the "spm" parameter in getUionpayTN, unlike the other encrypted
	 * fields, which use the per-request keycode.
	 */
	String key_android = "YOUR_KEY";
	/**
	 * tradenum and price are written by getUionpayTN and read by updateUserWealth after the
	 * UnionPay plug-in reports success. Until a UnionPay recharge starts, price stays "0".
	 */
	String tradenum = "";
	String price = "0";
	Dialog dialog_loading;
	ImageView dialog_loading_iv;

	View foot, head;
	LinearLayout layoutFoot, layoutHead;
	LinearLayout bt_setting;
	public TextView tv_username, tv_contents;

	TextView bt_refresh;
	RelativeLayout rl_body;
	ImageView iv_photo;

	private HttpMultipartPost mPost;
	ProgressUploadImage pui_photo;
	View v_popup_uploadphoto;
	PopupWindow popup_uploadphoto;
	String uploadImageUrl = "http://www.sample-app.example/ashx/uploadImageMultipart.ashx";

	LinearLayout ll_nothing_show;

	/**
	 * Filled by bindUser and forwarded to the Mobile screen; both stay empty strings until the
	 * first successful account fetch.
	 */
	String mobile = "", isChecked = "";
	View v_popup_withdraw, v_popup_recharge, v_popup_bank,
			v_popup_recharge_type;
	PopupWindow popup_withdraw, popup_recharge, popup_bank,
			popup_recharge_type;
	LinearLayout bt_recharge_goback, bt_withdraw_goback, bt_bank_goback,
			bt_recharge_type_goback;
	LayoutInflater inflater;
	TextView bt_selectsort, bt_recharge_selectsort;
	TextView tv_popup_title, tv_recharge_title;
	ListView lv_bank, lv_recharge_type;
	AdapterBank adapter_bank, adapter_recharge_type;
	EditText et_name, et_account, et_paypass, et_withdraw, et_recharge;
	TextView bt_withdraw,bt_recharge_submit, bt_withdraw_submit;
	// 银联支付环境模式
	private final String mMode = "00";
	/**
	 * The camera reports under 4. The gallery picker already asks for a crop, so it reports under
	 * 6, the same code as the crop step, and onActivityResult treats a picked image as already
	 * cropped.
	 */
	int requestCode_Cover_TackPicture = 4, requestCode_Cover_ChoosePicture = 5,
			requestCode_Cover_CropPicture = 6;
	/**
	 * Polled by TimeCount to decide when the avatar upload popup may close. uploadImage resets
	 * isUploaded to false before each upload.
	 */
	public boolean isUploaded = false;
	public Bitmap bitmap_cover = null;
	/**
	 * Camera, gallery and crop all write to this single fixed file, and the preview is decoded
	 * from it, so each new avatar overwrites the last one.
	 */
	public Uri imageCoverUri = Uri.fromFile(new File(Environment
			.getExternalStorageDirectory(), "eltera/picture/cover.jpg"));
	public String uploadState = "";
	/**
	 * Holds the TimeCount currently polling the upload; TimeCount.onFinish replaces it with a
	 * fresh one every second while the upload popup is still showing.
	 */
	private TimeCount time;
	String userAccount = "";
	/**
	 * Each entry is a map with one "name" key, built in onCreateView and shown through
	 * AdapterBank. The chosen name goes into selectSortName or selectRechargeType, where an empty
	 * string means nothing is chosen yet, and the submit handlers reject that.
	 */
	ArrayList<HashMap<String, String>> sortList = new ArrayList<HashMap<String, String>>();
	String selectSortName = "";
	String selectRechargeType = "";
	ArrayList<HashMap<String, String>> rechargeTypeList = new ArrayList<HashMap<String, String>>();
	/**
	 * Builds the page view and every popup view once. The popup views are reused each time a new
	 * PopupWindow is wrapped around them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getTheActivity = getActivity();
		BaiduLocation.getInstance().addActivity(getTheActivity);
		View v = inflater.inflate(R.layout.fragment_personal, container, false);
		LayoutInflater mInflater = LayoutInflater.from(getTheActivity);

		ll_nothing_show = (LinearLayout) v
				.findViewById(R.id.ll_nothing_show);
		bt_refresh = (TextView) v.findViewById(R.id.bt_refresh);
		bt_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A user id of "1000" marks the logged-out state, because the change-account
				// handler writes exactly that value. In that state refresh opens Login instead of
				// reloading the account.
				if (spUtil.getUserId().equals( "1000")) {
					Intent iLogin = new Intent(getTheActivity, Login.class);
					getTheActivity.startActivity(iLogin);
				} else {
					bt_refresh.setText("刷新");
					bindUser();
				}
			}
		});

		rl_body = (RelativeLayout) v.findViewById(R.id.rl_body);

		iv_photo = (ImageView) v.findViewById(R.id.iv_photo);
		iv_photo.setOnClickListener(this);
		tv_username = (TextView) v.findViewById(R.id.tv_username);
		tv_contents = (TextView) v.findViewById(R.id.tv_contents);
		bt_account = (RelativeLayout) v.findViewById(R.id.bt_account);
		bt_account_text = (TextView) v.findViewById(R.id.bt_account_text);
		bt_wealth = (RelativeLayout) v.findViewById(R.id.bt_wealth);
		bt_wealth.setOnClickListener(this);
		bt_wealth_right_box = (LinearLayout) v
				.findViewById(R.id.bt_wealth_right_box);
		bt_wealth_right_box.setOnClickListener(this);
		bt_withdraw = (TextView) v.findViewById(R.id.bt_withdraw);
		bt_withdraw.setOnClickListener(this);
		bt_wealth_text = (TextView) v.findViewById(R.id.bt_wealth_text);
		bt_mobile = (RelativeLayout) v.findViewById(R.id.bt_mobile);
		bt_mobile.setOnClickListener(this);
		bt_mobile_text = (TextView) v.findViewById(R.id.bt_mobile_text);
		bt_mobile_right_text = (TextView) v
				.findViewById(R.id.bt_mobile_right_text);
		bt_loginpass = (RelativeLayout) v.findViewById(R.id.bt_loginpass);
		bt_loginpass.setOnClickListener(this);
		bt_loginpass_text = (TextView) v.findViewById(R.id.bt_loginpass_text);
		bt_paypass = (RelativeLayout) v.findViewById(R.id.bt_paypass);
		bt_paypass.setOnClickListener(this);
		bt_paypass_text = (TextView) v.findViewById(R.id.bt_paypass_text);
		sv_details = (OverScrollView) v.findViewById(R.id.sv_details);

		bt_change_account = (TextView) v.findViewById(R.id.bt_change_account);
		bt_change_account.setOnClickListener(this);
		bt_myvshop = (RelativeLayout) v.findViewById(R.id.bt_myvshop);
		bt_myvshop.setOnClickListener(this);
		bt_myorder = (RelativeLayout) v.findViewById(R.id.bt_myorder);
		bt_myorder.setOnClickListener(this);

		tv_title = (TextView) v.findViewById(R.id.tv_title);
		tv_title.setText("我的账户");
		bt_setting = (LinearLayout) v.findViewById(R.id.bt_setting);
		bt_setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent iSetting = new Intent(getTheActivity, Setting.class);
				startActivity(iSetting);
			}
		});
		// The value is 15 dip converted to pixels for the current screen, used as equal padding on
		// all four sides of the title.
		int _px_8 = Common.dip2px(getTheActivity, 15);
		tv_title.setPadding(_px_8, _px_8, _px_8, _px_8);

		v_popup_uploadphoto = mInflater.inflate(R.layout.popup_uploadphoto,
				null);
		pui_photo = (ProgressUploadImage) v_popup_uploadphoto
				.findViewById(R.id.pui_photo);
		dialog_loading_iv = (ImageView) v_popup_uploadphoto
				.findViewById(R.id.dialog_loading_iv);
		// The frame animation is started through post, so it runs from the view's message queue
		// rather than during inflation.
		dialog_loading_iv.setBackgroundResource(R.anim.loading_animation_frame);
		final AnimationDrawable animationDrawable = (AnimationDrawable) dialog_loading_iv
				.getBackground();
		dialog_loading_iv.post(new Runnable() {

			public void run() {
				animationDrawable.start();
			}
		});

		// Withdraw form fields are cleared by the bt_withdraw case in onClick each time before the
		// popup is shown.
		v_popup_withdraw = mInflater.inflate(R.layout.popup_withdraw, null);
		bt_withdraw_goback = (LinearLayout) v_popup_withdraw
				.findViewById(R.id.bt_withdraw_goback);
		bt_withdraw_goback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (popup_withdraw != null) {
					popup_withdraw.dismiss();
				}
			}
		});
		bt_selectsort = (TextView) v_popup_withdraw
				.findViewById(R.id.bt_selectsort);
		bt_selectsort.setOnClickListener(this);
		et_name = (EditText) v_popup_withdraw.findViewById(R.id.et_name);
		et_account = (EditText) v_popup_withdraw.findViewById(R.id.et_account);
		et_paypass = (EditText) v_popup_withdraw.findViewById(R.id.et_paypass);
		et_withdraw = (EditText) v_popup_withdraw.findViewById(R.id.et_withdraw);
		bt_withdraw_submit = (TextView) v_popup_withdraw
				.findViewById(R.id.bt_withdraw_submit);
		bt_withdraw_submit.setOnClickListener(this);

		// The same popup_address layout is inflated twice, once here for the withdraw method list
		// and once below for the recharge type list, so each chooser has its own ListView and
		// title.
		v_popup_bank = mInflater.inflate(R.layout.popup_address, null);
		bt_bank_goback = (LinearLayout) v_popup_bank
				.findViewById(R.id.bt_popup_goback);
		bt_bank_goback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (popup_bank != null) {
					popup_bank.dismiss();
				}
			}
		});
		tv_popup_title = (TextView) v_popup_bank
				.findViewById(R.id.tv_popup_title);
		tv_popup_title.setText("选择提现方式");
		lv_bank = (ListView) v_popup_bank.findViewById(R.id.lv_address);
		
		
		
		v_popup_recharge_type = mInflater.inflate(R.layout.popup_address, null);
		bt_recharge_type_goback = (LinearLayout) v_popup_recharge_type
				.findViewById(R.id.bt_popup_goback);
		bt_recharge_type_goback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (popup_recharge_type != null) {
					popup_recharge_type.dismiss();
				}
			}
		});
		tv_recharge_title = (TextView) v_popup_recharge_type
				.findViewById(R.id.tv_popup_title);
		tv_recharge_title.setText("选择充值方式");
		lv_recharge_type = (ListView) v_popup_recharge_type
				.findViewById(R.id.lv_address);

		v_popup_recharge = mInflater.inflate(R.layout.popup_recharge, null);
		bt_recharge_goback = (LinearLayout) v_popup_recharge
				.findViewById(R.id.bt_recharge_goback);
		bt_recharge_goback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (popup_recharge != null) {
					popup_recharge.dismiss();
				}
			}
		});
		bt_recharge_selectsort = (TextView) v_popup_recharge
				.findViewById(R.id.bt_recharge_selectsort);
		bt_recharge_selectsort.setOnClickListener(this);
		et_recharge = (EditText) v_popup_recharge.findViewById(R.id.et_recharge);
		bt_recharge_submit = (TextView) v_popup_recharge
				.findViewById(R.id.bt_recharge_submit);
		bt_recharge_submit.setOnClickListener(this);
		

		// 构造SharedPreference
		spUtil = new SharedPreferenceUtil(getTheActivity, "loginState");

		db = SQLiteDatabase.openOrCreateDatabase(getTheActivity.getFilesDir()
				.toString() + "/judb", null);

		/*
		 * 加载框对象
		 */
		dialog_loading = Common.createLoadingDialog(getTheActivity, "");

		// The avatar size grows with screen width. For example, a width of 1080 gives (1080 - 320)
		// / 8 = 95, plus 120 makes 215, and a corner of 215 / 2 = 107 by integer division, which
		// makes a nearly circular image.
		int imageSize = (Common.getWindowWidth(getTheActivity) - 320) / 8;
		imageSize += 120;
		imageLoader = new ImageLoaderCorner(getTheActivity, imageSize);
		imageLoader.setCorner(imageSize / 2);
		imageLoader.setPreLoadingImageResource(R.drawable.icon_loading_gray);

		// When logged out, the details scroll view is hidden and the placeholder with a login
		// prompt is shown instead of fetching the account.
		if (spUtil.getUserId().equals( "1000")) {
			sv_details.setVisibility(View.GONE);
			ll_nothing_show.setVisibility(View.VISIBLE);
			bt_refresh.setText("请先登录");
			tv_title.setText("请先登录");
		} else {
			bindUser();
		}
		
		// Options for the withdraw method and the recharge type. Submitting the recharge popup
		// compares against the exact text "支付宝" to choose the Alipay path.
		String[] arraySort = { "支付宝", "中国工商银行", "中国建设银行", "中国农业银行",
				"中国邮政银行", "中国银行", "中国交通银行" };
		String[] rechargeType = { "支付宝", "银联在线（有卡就能付）" };
		// Clearing first keeps the lists from doubling if onCreateView runs again on the same
		// fragment instance.
		sortList.clear();
		for(int i=0;i<arraySort.length;i++){
			HashMap<String, String> _map = new HashMap<String, String>();
			_map.put("name", "" + arraySort[i].trim());
			sortList.add(_map);
		}
		
		rechargeTypeList.clear();
		for(int i=0;i<rechargeType.length;i++){
			HashMap<String, String> _map = new HashMap<String, String>();
			_map.put("name", "" + rechargeType[i].trim());
			rechargeTypeList.add(_map);
		}

		// Set last, so getInstance only returns a fragment whose views are all bound.
		mActivity = this;
		return v;
	}

	/**
	 * Returns the fragment from the most recent onCreateView, or null if none has run.
	 */
	public static FragPersonal getInstance() {
		if (mActivity != null) {
			return mActivity;
		} else {
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_selectsort:
			showPopupBank();
			break;
		case R.id.iv_photo:
			tackPicture();
			break;
		// Logs out locally. It writes the "1000" marker and empty values into LoginInfo and the
		// stored preferences, and resets the last-update time to a fixed baseline. It then opens
		// Login and switches this page to the placeholder. The page reloads only when refresh is
		// tapped afterwards.
		case R.id.bt_change_account:
			LoginInfo.getInstance().setUserName("");
			LoginInfo.getInstance().setUserId( "1000");
			spUtil.setEmail("");
			spUtil.setLastShowUpdateTime("");
			spUtil.setPassword("");
			spUtil.setPhotoUrl("");
			spUtil.setRemember("");
			spUtil.setUserId( "1000");
			spUtil.setLatestSort("");
			spUtil.setUserName("");
			spUtil.setShopId("");
			spUtil.setLastShowUpdateTime("2014-01-01 00:00:00");

			Intent i = new Intent(getTheActivity, Login.class);
			startActivity(i);
			sv_details.setVisibility(View.GONE);
			ll_nothing_show.setVisibility(View.VISIBLE);
			bt_refresh.setText("请先登录");
			tv_title.setText("请先登录");
			break;
		// The recharge form is reset before showing, so a previous choice or amount does not carry
		// over.
		case R.id.bt_wealth_right_box:
			selectRechargeType = "";
			bt_recharge_selectsort.setText("==请选择充值方式==");
			et_recharge.setText("");
			showPopupRecharge();
			break;
		// Every withdraw field and the chosen method are reset before the popup opens.
		case R.id.bt_withdraw:
			selectSortName = "";
			bt_selectsort.setText("==请选择提现方式==");
			et_account.setText("");
			et_name.setText("");
			et_paypass.setText("");
			et_withdraw.setText("");
			showPopupWithdraw();
			break;
		// Passes the mobile number and check flag from the last bindUser; both are empty strings
		// if no fetch has succeeded yet.
		case R.id.bt_mobile:
			Bundle data = new Bundle();
			data.putString("mobile", mobile);
			data.putString("ischecked", isChecked);
			Intent i_to_mobile = new Intent(getTheActivity, Mobile.class);
			i_to_mobile.putExtras(data);
			startActivity(i_to_mobile);
			break;
		case R.id.bt_loginpass:
			Intent i_loginpass = new Intent(getTheActivity, LoginPass.class);
			startActivity(i_loginpass);
			break;
		case R.id.bt_paypass:
			Intent i_paypass_to = new Intent(getTheActivity, PayPass.class);
			startActivity(i_paypass_to);
			break;
		// Opens the user's shop page in whichever app handles ACTION_VIEW, with the user id as the
		// last path segment.
		case R.id.bt_myvshop:
			String url_vshop = "http://vshop.sample-app.example/" + spUtil.getUserId() + "/";
			Intent intent = new Intent();        
	        intent.setAction("android.intent.action.VIEW");    
	        Uri content_url = Uri.parse(url_vshop);   
	        intent.setData(content_url);  
	        startActivity(intent);
			break;
		case R.id.bt_myorder:
			Intent i_order = new Intent(getTheActivity, Orders.class);
			startActivity(i_order);
			break;
		case R.id.bt_recharge_selectsort:
			showPopupRechargeType();
			break;
		// Checks run in order, and each failing check shows a toast and returns without closing
		// the popup. An input like "12.5" passes the parse check, while "12,5" makes
		// Double.valueOf throw and shows the format message.
		case R.id.bt_recharge_submit:
			if(selectRechargeType.equals("")){
				Common.createToastDialog(getTheActivity, "请选择充值方式", 2000, false).show();
				return;
			}
			// This local price hides the field of the same name; the field is set only inside
			// getUionpayTN.
			String price = et_recharge.getText().toString().trim();
			if(price.length() == 0){
				Common.createToastDialog(getTheActivity, "请输入充值金额", 2000, false).show();
				return;
			} else {
				try {
					Double.valueOf(price);
				} catch (Exception e) {
					Common.createToastDialog(getTheActivity, "金额格式错误，只能为0.00格式", 0, false).show();
					return;
				}
			}
			if(popup_recharge != null){
				popup_recharge.dismiss();
			}
			// The Alipay entry opens PayDemoActivity with the amount and the account email from
			// bindUser. Any other choice, which here is only the UnionPay entry, requests a trade
			// number first.
			if(selectRechargeType.equals("支付宝")){
				Bundle dataAlipay = new Bundle();
				dataAlipay.putString("price", price);
				dataAlipay.putString("account", userAccount);
				Intent i_to_alipay = new Intent(getTheActivity, PayDemoActivity.class);
				i_to_alipay.putExtras(dataAlipay);
				startActivity(i_to_alipay);
			} else {
				getUionpayTN(price);
			}
			
			break;
		// Checks run in order: method, holder name, account, amount, then payment password. Each
		// failure returns with a toast and leaves the popup open.
		case R.id.bt_withdraw_submit:
			if(selectSortName.equals("")){
				Common.createToastDialog(getTheActivity, "请选择提现方式", 2000, false).show();
				return;
			}
			String namest = et_name.getText().toString().trim();
			if(namest.length() == 0){
				Common.createToastDialog(getTheActivity, "请输入开户人姓名", 2000, false).show();
				return;
			}
			String accountst = et_account.getText().toString().trim();
			if(accountst.length() == 0){
				Common.createToastDialog(getTheActivity, "请输入账号", 2000, false).show();
				return;
			}
			String withdrawst = et_withdraw.getText().toString().trim();
			if(withdrawst.length() == 0){
				Common.createToastDialog(getTheActivity, "请输入提现金额", 2000, false).show();
				return;
			} else {
				try {
					Double.valueOf(withdrawst);
				} catch (Exception e) {
					Common.createToastDialog(getTheActivity, "金额格式错误，只能为0.00格式", 0, false).show();
					return;
				}
			}
			// The amount must be strictly greater than 5, so "5" is rejected and "5.01" passes.
			if(Double.valueOf( withdrawst) <= 5){
				Common.createToastDialog(getTheActivity, "提现金额必须大于5", 2000, false).show();
				return;
			}
			String paypassst = et_paypass.getText().toString().trim();
			if(paypassst.length() == 0){
				Common.createToastDialog(getTheActivity, "支付密码不能为空", 0, false).show();
				return;
			}
			doWithdraw(withdrawst, paypassst, namest, accountst);
			break;
		default:
			break;
		}
	}

	// 获取银联的交易流水号
	public void getUionpayTN(String priceValue) {
		// 价格值
		price = priceValue;
		dialog_loading.show();
		// Disabled until onFinish, so the form cannot send a second request while one is running.
		bt_recharge_submit.setEnabled(false);
		// 加密字符串
		String keycode = Common.getDateTime();
		// 定义异步请求对象
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		// The plain text is "user|<id>|<amount>", for example "user|42|10". It is encrypted with
		// key_android, and "|android" is appended outside the ciphertext.
		params.put(
				"spm",
				EncryptDecrypt.EncryptDES("user|" + spUtil.getUserId().trim()
						+ "|" + priceValue, key_android) + "|android");
		// The keycode that encrypted userid is sent with the request in plain form.
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getUnionpayTNCode, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONArray response) {
						try {
							String state = response.getJSONObject(0).getString(
									"state");
							String stateinfo = response.getJSONObject(0)
									.getString("stateinfo");
							// This lookup is not stored, but getString throws if the key is
							// absent, which sends the response to the catch branch.
							response.getJSONObject(0)
									.getString("statecode");
							
							if (state.equals("success")) {
								tradenum = response.getJSONObject(0)
										.getString("tradenum");
								// stateinfo is passed as the order-info argument of the UnionPay
								// plug-in. The payment result comes back as a "pay_result" extra,
								// which onActivityResult handles.
								UPPayAssistEx.startPayByJAR(getTheActivity,
										PayActivity.class, null, null,
										stateinfo, mMode);
							} else {
								Common.createToastDialog(getTheActivity, stateinfo,
										0,
										false).show();
							}
						} catch (Exception ex) {
							Common.createToastDialog(getTheActivity,
									"数据错误，请稍后再试" + "ex" + ex.getMessage(),
									0, false)
									.show();
						}
					}

					@Override
					public void onFailure(Throwable arg0) {
						Common.createToastDialog(getTheActivity,
								"网络异常，请稍后再试",
								0, false).show();
					}

					@Override
					public void onFinish() {
						// onFinish runs after either onSuccess or onFailure, so the dialog and the
						// button are restored on every outcome.
						dialog_loading.dismiss();
						bt_recharge_submit.setEnabled(true);
					}
				});
	}

	/**
	 * name, account, type and price are sent in plain form; userid and the payment password are
	 * DES-encrypted with the per-request keycode.
	 */
	public void doWithdraw(String priceValue, String paypassValue, 
			String name, String account) {
		
		dialog_loading.show();
		bt_withdraw_submit.setEnabled(false);
		// 加密字符串
		String keycode = Common.getDateTime();
		// 定义异步请求对象
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("name", name);
		params.put("account", account);
		params.put("type", selectSortName);
		params.put("price", priceValue);
		params.put("paypass",
				EncryptDecrypt.EncryptDES(paypassValue, keycode));
		params.put("keycode", keycode);
		AsyncHttpUtil.post(withdrawUrl, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONArray response) {
						try {
							String state = response.getJSONObject(0).getString("state");
							String stateinfo = response.getJSONObject(0).getString("stateinfo");
							response.getJSONObject(0).getString("statecode");
							if (state.equals("success")) {
								Common.createToastDialog(getTheActivity, stateinfo, 0, false).show();
								// A successful withdrawal refetches the whole account, so the
								// balance shown comes from the server rather than being computed
								// here.
								bindUser();
								if(popup_withdraw != null){
									popup_withdraw.dismiss();
								}
							} else {
								// On a server-side rejection the popup stays open, so the user can
								// correct the form.
								Common.createToastDialog(getTheActivity, stateinfo, 0, false).show();
							}
						} catch (Exception ex) {
							Common.createToastDialog(getTheActivity,
									"数据错误，请稍后再试",
									0, false)
									.show();
						}
					}

					@Override
					public void onFailure(Throwable arg0) {
						Common.createToastDialog(getTheActivity,
								"网络异常，请稍后再试",
								0, false).show();
					}

					@Override
					public void onFinish() {
						dialog_loading.dismiss();
						bt_withdraw_submit.setEnabled(true);
					}
				});
	}
	
	/**
	 * A new PopupWindow is wrapped around the same inflated view each time, after dismissing the
	 * old one. It is sized to the window width, filling the parent height, and centered on
	 * rl_body.
	 */
	public void showPopupRecharge() {
		if (popup_recharge != null) {
			popup_recharge.dismiss();
		}
		popup_recharge = new PopupWindow(v_popup_recharge,
				Common.getWindowWidth(getTheActivity),
				LayoutParams.FILL_PARENT);
		popup_recharge.setFocusable(true);// 使其聚集
		popup_recharge.setOutsideTouchable(true);// 设置允许在外点击消失
		// A background drawable is what lets outside touches and the back key dismiss a
		// PopupWindow on older Android versions.
		popup_recharge.setBackgroundDrawable(new BitmapDrawable());// 设置背景
		popup_recharge.showAtLocation(rl_body, Gravity.CENTER,
				0, 0);
	}
	
	public void showPopupWithdraw() {
		if (popup_withdraw != null) {
			popup_withdraw.dismiss();
		}
		popup_withdraw = new PopupWindow(v_popup_withdraw,
				Common.getWindowWidth(getTheActivity),
				LayoutParams.FILL_PARENT);
		popup_withdraw.setFocusable(true);// 使其聚集
		popup_withdraw.setOutsideTouchable(true);// 设置允许在外点击消失
		popup_withdraw.setBackgroundDrawable(new BitmapDrawable());// 设置背景
		popup_withdraw.showAtLocation(rl_body, Gravity.CENTER,
				0, 0);
	}
	
	/**
	 * The adapter and click listener are rebuilt on every open. The clicked position indexes
	 * rechargeTypeList directly, and the chosen name is written back to the button text.
	 */
	public void showPopupRechargeType() {
		if (popup_recharge_type != null) {
			popup_recharge_type.dismiss();
		}
		adapter_recharge_type = new AdapterBank(getTheActivity,
				rechargeTypeList);
		lv_recharge_type.setAdapter(adapter_recharge_type);
		lv_recharge_type.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				HashMap<String, String> map = new HashMap<String, String>();
				map = rechargeTypeList.get(arg2);
				selectRechargeType = map.get("name").trim();
				bt_recharge_selectsort.setText(""+selectRechargeType);
				if(popup_recharge_type!=null){
					popup_recharge_type.dismiss();
				}
			}
		});
		popup_recharge_type = new PopupWindow(v_popup_recharge_type,
				Common.getWindowWidth(getTheActivity),
				LayoutParams.FILL_PARENT);
		popup_recharge_type.setFocusable(true);// 使其聚集
		popup_recharge_type.setOutsideTouchable(true);// 设置允许在外点击消失
		popup_recharge_type.setBackgroundDrawable(new BitmapDrawable());// 设置背景
		popup_recharge_type.showAtLocation(rl_body, Gravity.CENTER,
				0, 0);
	}
	
	/**
	 * Works like showPopupRechargeType but over sortList, storing the choice in selectSortName for
	 * the withdraw submit check.
	 */
	public void showPopupBank() {
		if (popup_bank != null) {
			popup_bank.dismiss();
		}
		adapter_bank = new AdapterBank(getTheActivity,
				sortList);
		lv_bank.setAdapter(adapter_bank);
		lv_bank.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				HashMap<String, String> map = new HashMap<String, String>();
				map = sortList.get(arg2);
				selectSortName = map.get("name").trim();
				bt_selectsort.setText(""+selectSortName);
				if(popup_bank!=null){
					popup_bank.dismiss();
				}
			}
		});
		popup_bank = new PopupWindow(v_popup_bank,
				Common.getWindowWidth(getTheActivity),
				LayoutParams.FILL_PARENT);
		popup_bank.setFocusable(true);// 使其聚集
		popup_bank.setOutsideTouchable(true);// 设置允许在外点击消失
		popup_bank.setBackgroundDrawable(new BitmapDrawable());// 设置背景
		popup_bank.showAtLocation(rl_body, Gravity.CENTER,
				0, 0);
	}

	/**
	 * Shows the upload progress popup. TimeCount closes it, and TimeCount also treats a popup the
	 * user closed as a cancelled wait.
	 */
	public void showPopupUpload() {
		if (popup_uploadphoto != null) {
			popup_uploadphoto.dismiss();
		}
		popup_uploadphoto = new PopupWindow(v_popup_uploadphoto,
				Common.getWindowWidth(getTheActivity),
				LayoutParams.FILL_PARENT);
		popup_uploadphoto.setFocusable(true);// 使其聚集
		popup_uploadphoto.setOutsideTouchable(true);// 设置允许在外点击消失
		popup_uploadphoto.setBackgroundDrawable(new BitmapDrawable());// 设置背景
		popup_uploadphoto.showAtLocation(rl_body, Gravity.CENTER,
				0, 0);
	}

	/**
	 * Both the details and the placeholder are hidden while loading, so only the loading dialog is
	 * visible. Success reveals the details, and a failed state, a parse error or a network failure
	 * each reveal the placeholder instead.
	 */
	public void bindUser() {
		sv_details.setVisibility(View.GONE);
		ll_nothing_show.setVisibility(View.GONE);
		bt_refresh.setText("刷新");
		dialog_loading.show();

		// 加密字符串
		String keycode = Common.getDateTime();
		// 定义异步请求对象
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getUserUrl, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONArray response) {
						try {
							String state = response.getJSONObject(0).getString(
									"state");
							String stateinfo = response.getJSONObject(0)
									.getString("stateinfo");
							if (state.equals("success")) {
								// Only read to confirm the key exists; a missing key throws and
								// shows the data-error toast.
								response.getJSONObject(0)
										.getString("id");
								String _name = response.getJSONObject(0)
										.getString("name");
								String _photo = response.getJSONObject(0)
										.getString("photo");
								String _email = response.getJSONObject(0)
										.getString("email");
								String _wealth = response.getJSONObject(0)
										.getString("wealth");
								String _contents = response.getJSONObject(0)
										.getString("contents");
								String _sex = response.getJSONObject(0)
										.getString("sex");
								String _mobile = response.getJSONObject(0)
										.getString("mobile");
								mobile = _mobile;
								isChecked = response.getJSONObject(0)
										.getString("ischecked");

								// Any value other than "男" (male), including an empty one, is
								// shown with the female symbol.
								if (_sex.equals("男")) {
									_sex = "♂";
								} else {
									_sex = "♀";
								}
								if (_contents.equals("")) {
									tv_contents.setText("您很懒，什么都没有留下");
								} else {
									tv_contents.setText(_contents);
								}
								bt_account_text.setText("" + _email);
								// The email doubles as the account identifier that the Alipay
								// recharge path sends.
								userAccount = _email;
								tv_username.setText("" +_email);
								tv_title.setText("" + _name + "(" + _sex + ")");

								// updateUserWealth strips exactly this prefix to parse the balance
								// back, so the two formats must stay identical.
								bt_wealth_text.setText("余额:￥" + _wealth);
								if (!_mobile.equals("")) {
									bt_mobile_text.setText("绑定:" + _mobile);
									bt_mobile_right_text.setText("修改");
								} else {
									bt_mobile_text.setText("未绑定手机");
									bt_mobile_right_text.setText("绑定");
								}
								bt_loginpass_text.setText("登录密码");
								bt_paypass_text.setText("支付密码");
								imageLoader.DisplayImage(_photo, iv_photo);
								sv_details.setVisibility(View.VISIBLE);
							} else {
								Common.createToastDialog(getTheActivity,
										stateinfo,
										0,
										false).show();
								ll_nothing_show.setVisibility(View.VISIBLE);
							}
						} catch (Exception ex) {
							Common.createToastDialog(getTheActivity,
									"数据错误，请稍后再试",
									0, false)
									.show();
							ll_nothing_show.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFailure(Throwable arg0) {
						Common.createToastDialog(getTheActivity,
								"网络异常，请稍后再试",
								0, false).show();
						ll_nothing_show.setVisibility(View.VISIBLE);
					}

					@Override
					public void onFinish() {
						dialog_loading.dismiss();
					}
				});
	}

	// 从相册选择或拍摄头像
	public void tackPicture() {
		new AlertDialog.Builder(getTheActivity)
				.setTitle("设置头像")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(new String[] { "相册", "拍照" }, 0,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								switch (which) {
								case 0:
									// 相册选择照片
									Intent intent_choosepicture = new Intent(
											Intent.ACTION_GET_CONTENT, null);
									intent_choosepicture.setType("image/*");
									intent_choosepicture
											.putExtra("crop", "true");
									intent_choosepicture.putExtra("aspectX", 1);
									intent_choosepicture.putExtra("aspectY", 1);
									intent_choosepicture
											.putExtra("outputX", 500);
									intent_choosepicture
											.putExtra("outputY", 500);
									intent_choosepicture.putExtra("scale", true);
									intent_choosepicture.putExtra("return-data",
											false);
									intent_choosepicture.putExtra("output",
											imageCoverUri);
									intent_choosepicture.putExtra(
											"outputFormat",
											CompressFormat.JPEG.toString());
									intent_choosepicture.putExtra(
											"noFaceDetection", true);
									startActivityForResult(intent_choosepicture,
											requestCode_Cover_CropPicture);
									break;
								case 1:
									// 拍摄照片
									Intent intent_tackpicture = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									// 下面这句指定调用相机拍照后的照片存储的路径
									intent_tackpicture.putExtra(
											MediaStore.EXTRA_OUTPUT,
											imageCoverUri);
									startActivityForResult(intent_tackpicture,
											requestCode_Cover_TackPicture);
									break;
								default:
									break;
								}

							}
						}).setNegativeButton("取消", null).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Three branches: the camera result starts a crop, the crop result shows and uploads the
		// image, and any other request that carries data is read as a UnionPay payment result.
		if (requestCode == requestCode_Cover_TackPicture) {
			if (resultCode == Activity.RESULT_OK) {
				// The crop reads and writes the same file, so the cropped image replaces the photo
				// the camera just took.
				cropImageUri(imageCoverUri, 500, 500,
						requestCode_Cover_CropPicture);
			}
		} else if (requestCode == requestCode_Cover_CropPicture) {
			if (resultCode == Activity.RESULT_OK
					&& imageCoverUri != null) {
				// 裁剪完成后显示预览并上传头像
				bitmap_cover = decodeUriAsBitmap(imageCoverUri);
				pui_photo.setImageBitmap(bitmap_cover);
				int cornor = 225;
				// The decoded image is scaled to 150x150 and given rounded corners for the avatar
				// view, while the upload popup shows the full bitmap.
				iv_photo.setImageBitmap(ImageHelper.createRoundCornerImage(
						ImageHelper.zoomImage(bitmap_cover, 150, 150), 150, 150, cornor));
				// The avatar stays disabled so a second pick cannot start mid-upload; TimeCount
				// enables it again when it stops polling.
				iv_photo.setEnabled(false);
				showPopupUpload();
				pui_photo.setTag(imageCoverUri);
				uploadImage(imageCoverUri, 0, false, pui_photo);
			}
		} else if (data != null) {
			/*************************************************
			 * 处理银联手机支付控件返回的支付结果
			 ************************************************/
			String str = data.getExtras().getString("pay_result");
			if (str.equalsIgnoreCase("success")) {
				updateUserWealth();
			} else if (str.equalsIgnoreCase("fail")) {
				Common.createToastDialog(getTheActivity, "充值失败",
						0, false).show();
			} else if (str.equalsIgnoreCase("cancel")) {
				Common.createToastDialog(getTheActivity, "用户取消了充值",
						0, false).show();
			}
		}
	}

	/**
	 * Returns null when the content resolver cannot open the file. BitmapFactory also yields null
	 * for data it cannot decode.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getTheActivity.getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * Calls the system crop action with the same uri as input and output and a 1:1 aspect. Any
	 * exception, such as no app handling the action, is swallowed, so nothing happens and no
	 * result arrives.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY,
			int requestCode) {
		try {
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
			intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true); // no face detection
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {

		}
	}

	/**
	 * Resets isUploaded, starts the one-second poll, and runs HttpMultipartPost against a URL that
	 * carries userid and type=user as query parameters. The "userphoto" name, isCover and uriIndex
	 * are forwarded unchanged.
	 */
	public void uploadImage(Uri selectPhotoUri, Integer uriIndex,
			boolean isCover, ProgressUploadImage pui) {
		isUploaded = false;
		time = new TimeCount(1000, 1000, "uploadimage");
		time.start();
		// 设置请求Url
		String uploadUrl = uploadImageUrl + "?" + "userid="
				+ spUtil.getUserId() + "&" + 
				"type=user";
		
		mPost = new HttpMultipartPost(getTheActivity, pui, uploadUrl, "userphoto",
				isCover, uriIndex);
		mPost.execute();

			
	}

	/**
	 * Reads the price and tradenum fields left by getUionpayTN, so it must follow a UnionPay
	 * recharge. The amount is DES-encrypted with the per-request keycode.
	 */
	public void updateUserWealth() {
		dialog_loading.show();
		// 加密字符串
		String keycode = Common.getDateTime();
		// 定义异步请求对象
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("price", EncryptDecrypt.EncryptDES(price, keycode));
		params.put("tradenum", tradenum);
		params.put("type", "unionpay");
		params.put("tradetype", "user");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(updateWealthUrl, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONArray response) {
						try {
							String state = response.getJSONObject(0).getString("state");
							String stateinfo = response.getJSONObject(0).getString("stateinfo");
							response.getJSONObject(0).getString("statecode");
							if (state.equals("success")) {
								Common.createToastDialog(getTheActivity, stateinfo + "1",
										0,
										false).show();
								// The new balance is computed locally from the displayed text
								// instead of refetching. For example, "余额:￥12.30" plus price "5"
								// gives 12.3 + 5.0 = 17.3. Text that does not parse throws, and
								// the catch branch shows the error toast.
								Double wealth = Double.valueOf(bt_wealth_text
										.getText().toString().replace("余额:￥", ""))
										+ Double.valueOf(price);
								// Building the BigDecimal from the double's string form keeps its
								// shortest decimal. For example, 0.30000000000000004 rounds
								// half-up at scale 2 to 0.30, which prints as "0.30".
								BigDecimal bd = new BigDecimal(""+wealth);
								bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
								bt_wealth_text.setText("余额:￥" + bd);
							} else {
								Common.createToastDialog(getTheActivity,
										"充值失败，请联系客服1",
										3000, false)
										.show();
							}
						} catch (Exception ex) {
							Common.createToastDialog(getTheActivity,
									"充值失败，请联系客服2" + ex.getMessage(),
									3000, false)
									.show();
						}
					}

					@Override
					public void onFailure(Throwable arg0) {
						Common.createToastDialog(getTheActivity,
								"充值失败，请联系客服3",
								3000, false).show();
					}

					@Override
					public void onFinish() {
						dialog_loading.dismiss();
					}
				});
	}

	/* 定义一个倒计时的内部类 */
	class TimeCount extends CountDownTimer {
		String itemFrom = null;
		public boolean isTimeOn = false;

		public TimeCount(long millisInFuture, long countDownInterval,
				String from) {
			super(millisInFuture, countDownInterval);
			itemFrom = from;
			isTimeOn = true;
		}

		@Override
		public void onFinish() {// 计时完成时触发
			// The "uploadimage" tag is the only case this timer acts on.
			if (itemFrom.equals("uploadimage")) {
				// Once the upload is marked done, uploadState decides between the success toast
				// and the data-error toast. Either way the avatar is re-enabled and the popup
				// closed.
				if (isUploaded == true) {
					if ("success".equals(uploadState)) {
						Common.createToastDialog(getTheActivity, "头像已更新",
								0, false).show();
					} else {
						Common.createToastDialog(getTheActivity,
								"数据错误，请稍后再试",
								0, false).show();
					}
					iv_photo.setEnabled(true);
					popup_uploadphoto.dismiss();
				} else {
					// If the user closed the popup before the upload finished, polling stops.
					// Otherwise a new timer is chained, with no limit on how many times, while the
					// popup keeps showing.
					if (!popup_uploadphoto.isShowing()) {
						iv_photo.setEnabled(true);
						popup_uploadphoto.dismiss();
						time.cancel();
					} else {
						time = new TimeCount(1000, 1000, "uploadimage");
						time.start();
					}
				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}
}
