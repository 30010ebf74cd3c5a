/*
 * Drives the login screen: it reads previously used accounts from the login_user table of a local
 * SQLite database, pre-fills the form with the most recent one, and posts the entered account and
 * password to a remote login endpoint. onCreate opens or creates the database and table, builds
 * the account-picker popup and loads the saved rows into usersList. ShowPopup and its item
 * listener reuse usersList to refill the form. A login tap goes through onClick to doLogin, whose
 * asynchronous success handler saves the account through insertData or UpdateData, copies the
 * profile into SharedPreferenceUtil, starts ServiceDialog and leaves the screen. Saved emails and
 * passwords are kept AES-encrypted, while the request sends them DES-encrypted under a
 * time-derived keycode.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.util.ServiceDialog;
import com.eltera.weplay.util.AESCipher;
import com.eltera.weplay.util.AdapterLoginUsers;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.ImageLoaderCorner;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.eltera.weplay.util.SqlHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * 登录界面
 */
public class Login extends Activity implements View.OnClickListener {
	String TAG ="==login==";
	/**
	 * Endpoint that doLogin posts the encrypted credentials to; its reply is read as a JSON array.
	 */
	String loginUrl ="http://api.loginservice.example/android/2014-10-10/login.aspx";//验证地址

	ImageView bt_change_account,ivc_photo;//选择账号按钮
	TextView bt_findpassword,bt_ignore;//取回密码  忽略
	private EditText et_sn,et_password; //选择输入框
	private TextView bt_goreg, bt_login;//去注册 登陆按钮
	private CheckBox cb_remember; //记住密码
	
	/**
	 * Filled from the server reply in doLogin's success handler and then passed to insertData or
	 * UpdateData and to spUtil.
	 */
	String _userid, _shopid, _email, _password, _photourl, _username,
			_remember; //值集合:用户ID 商铺ID 邮箱 密码 头像 用户名 记住密码

	RelativeLayout rl_body;//主界面布局
	private PopupWindow popupWindow;//弹出选择窗体
		
	AdapterLoginUsers adapter; //适配
	LayoutInflater inflater;
	View vPop_Users; //用戶界面选择框
	//控件
	ListView lv_users;
	TextView tv_tips;
	LinearLayout bt_popup_goback;
	//本地存储
	SharedPreferenceUtil spUtil;
	public ImageLoaderCorner imageLoader;//圆角图片
	SQLiteDatabase db;//本地数据库 登陆用户表
	/**
	 * Each map holds one login_user row under the keys userid, email, name, password, remember,
	 * photo, logincount and logindate, newest login first; index 0 is the account pre-filled at
	 * startup.
	 */
	ArrayList<HashMap<String, String>> usersList; //集合:从本地数据库中读出用户的记录到集合中


	// 进入登录前的状态：当带有 from 参数进入时 把状态赋值为 true
	boolean isFirstTime = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		BaiduLocation.getInstance().addActivity(this);  //登记到活动列表
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// 始终隐藏软键盘
		// 实例化 用户状态本地库：如果存在则打开 否则创建
		spUtil = new SharedPreferenceUtil(this, "loginState");
		// The database file judb lives in the app's files directory; it has to be open before
		// isExistOrCreatUserTable and the login_user query below run.
		db = SQLiteDatabase.openOrCreateDatabase(this.getFilesDir().toString()+ "/judb", null);
		isExistOrCreatUserTable();
		
		// 获取主题图片
		int iconWidth = Common.getWindowWidth(Login.this);// 获取设备宽度
		// Scales the avatar size from the screen width, e.g. a 720-pixel-wide screen gives (720 -
		// 320) / 8 + 65 = 115.
		iconWidth = (iconWidth - 320) / 8 + 65;// 图片规则
		imageLoader = new ImageLoaderCorner(Login.this, iconWidth);
		
		// Half the icon width makes the corner radius a circle; for 115 this is 57 by integer
		// division.
		imageLoader.setCorner(iconWidth / 2);// 设置图片为圆角图片
		
		rl_body = (RelativeLayout) findViewById(R.id.rl_body);
	
		LinearLayout ll_body = (LinearLayout) findViewById(R.id.ll_body);//body region
		// 点击拖动 是软键盘消失
		ll_body.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Moving focus to the body takes it off the text fields before the
						// keyboard is hidden; returning false lets the touch continue to other
						// handlers.
						ll_body.setFocusable(true);
						ll_body.setFocusableInTouchMode(true);
						ll_body.requestFocus();
						( (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
										.hideSoftInputFromWindow(Login.this.getCurrentFocus().getWindowToken(),
														InputMethodManager.HIDE_NOT_ALWAYS);
						return false;
					}
				});
		
		//pop up 初始化
		inflater = LayoutInflater.from(this);
		// The popup layout is inflated once here and reused by every PopupWindow that ShowPopup
		// builds.
		vPop_Users = inflater.inflate(R.layout.popup_users, null);//用户选择弹出浮动层
		
		lv_users = (ListView)vPop_Users.findViewById(R.id.lv_list);
		tv_tips = (TextView)vPop_Users.findViewById(R.id.tv_popup_right);
		bt_popup_goback = (LinearLayout)vPop_Users.findViewById(R.id.bt_popup_goback);//返回按钮
		bt_popup_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(popupWindow != null)
					popupWindow.dismiss();//关闭
			}
		});
		
		usersList = new ArrayList<HashMap<String, String>>();//集合
		
		cb_remember = (CheckBox) findViewById(R.id.cb_remember);
		
		bt_goreg = (TextView) findViewById(R.id.bt_toreg);
		bt_goreg.setOnClickListener(this);//去注册
		bt_login = (TextView) findViewById(R.id.bt_login); 
		bt_login.setOnClickListener(this);//登陆
		bt_change_account = (ImageView) findViewById(R.id.bt_change_account); 
		ivc_photo = (ImageView) findViewById(R.id.ivc_photo); //头像
		bt_change_account.setOnClickListener(this);
		bt_findpassword = (TextView) findViewById(R.id.bt_findpassword);
		bt_findpassword.setOnClickListener(this);//取回密码
		bt_ignore = (TextView) findViewById(R.id.bt_ignore);
		bt_ignore.setOnClickListener(this); //忽略
		et_sn = (EditText) findViewById(R.id.et_sn); //账号
		// Cleared so the field stays empty unless a saved account below fills it.
		et_sn.setText("");
		et_password = (EditText) findViewById(R.id.et_password); //密码
		
		if(SqlHelper.isTableExist(db, "login_user"))
		{
			//读本地sqlite数据库 r：
			Cursor cr = db.rawQuery("select * from login_user order by LoginDate desc", null);
			while (cr.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();	
				map.put("userid",cr.getString(1).trim());
				map.put("email",cr.getString(7).trim());
				map.put("name",cr.getString(3).trim());
				map.put("password",cr.getString(4).trim());
				map.put("remember",cr.getString(5).trim());				
				map.put("photo",cr.getString(6).trim());
				map.put("logincount",cr.getString(8).trim());
				map.put("logindate",cr.getString(9).trim());
				usersList.add(map);
			}
			cr.close();
		}
	
		if(usersList.size() > 0){
			// The account switcher is only made visible when more than one saved account exists.
			if(usersList.size()>1)
			{
				bt_change_account.setVisibility(View.VISIBLE);
			}
			HashMap<String, String> _map = (HashMap<String, String>) usersList.get(0);
		
		     
			String email = _map.get("email");
			String pwd = _map.get("password");
			String repass = _map.get("remember");
			
			//自动加载第一位用户
			try {
				et_sn.setText(AESCipher.decrypt("LOCAL_KEY", email));
				if (repass.equals("1")) {
					if(!pwd.equals("") || pwd.equals(null)) et_password.setText(AESCipher.decrypt("LOCAL_KEY", pwd));
					cb_remember.setChecked(true);
				}
			} catch (Exception err) {
			}
			
			imageLoader.DisplayImage(_map.get("photo"), ivc_photo);
			
			if(usersList.size()==1) {
			}
			
		}else{
			// With no saved accounts the popup shows only this tip and hides its list, and the
			// avatar falls back to the no-user image.
			tv_tips.setText("切换账号（无）");
			lv_users.setVisibility(View.GONE);
			ivc_photo.setImageResource(R.drawable.icon_login_nouser);
		}
		
		//带有 from 参数进入时 显示忽略按钮
		Intent i = getIntent();
		// A "from" extra marks entry from elsewhere in the app; the isOutLogin flag saved here is
		// read back after a successful login to choose between starting Main and simply finishing.
		if(i.hasExtra("from")) {
			isFirstTime = true;
			spUtil.setIsOutLogin(true);
			bt_ignore.setVisibility(View.VISIBLE);
		}else {
			spUtil.setIsOutLogin(false);
		}
	}
	@Override
	public void onClick(View view) {
		
		// The keyboard is hidden for both fields before any button action runs.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_sn.getWindowToken(), 0);		
		imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
		switch (view.getId()) {
		case R.id.bt_change_account: //选择用户
			ShowPopup(rl_body, vPop_Users);  //弹出框
			break;
		case R.id.bt_findpassword:  //取回密码
			// The trimmed account is passed under the key "sn"; this screen stays open, so going
			// back returns to it.
			Bundle data = new Bundle();
			data.putString("sn", et_sn.getText().toString().trim());
			Intent i = new Intent();
			i.setClass(this, FindPassword.class);
			i.putExtras(data);
			startActivity(i);
			break;
		case R.id.bt_login: //登陆
			String sn = et_sn.getText().toString();
			String password = et_password.getText().toString();
			// Checks run in order: empty account, empty password, then network availability, and
			// only then doLogin; each failure shows a toast and stops there.
			if (sn.equals("")) 
			{
				Common.createToastDialog(Login.this, "请输入账号", 0,false).show();
			}
			else if (password.equals(""))
			{
				Common.createToastDialog(Login.this, "请输入密码", 0,false).show();
			}
			else 
			{
				if (!Common.isNetworkAvailable(this)) //提示网络不可用 登陆
				{
					Common.createToastDialog(Login.this,"当前网络不可用，请检查网络设置", 0, false).show();
				} 
				else 
				{
					doLogin(sn, password);
				}
			}
			break;
		case R.id.bt_toreg://去注册
			Intent i2 = new Intent(); 
			i2.setClass(Login.this , Register.class);
			startActivity(i2);
			// Registration and the ignore button both close the login screen after starting the
			// next activity.
			finish();
			break;
		case R.id.bt_ignore://忽略
			Intent i3 = new Intent();
			i3.setClass(Login.this, MainKaqi.class);
			startActivity(i3);
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * 显示选择用户的弹出框
	 * 
	 * @param parent
	 * @param _view
	 */
	public void ShowPopup(View parent, View _view) {
		// The adapter and item listener are set up only on the first call; later calls reuse them
		// but still build a fresh PopupWindow around the same view.
		if (popupWindow == null) {

			// 载入商家账号
			String sn = et_sn.getText().toString();
			adapter = new AdapterLoginUsers(this, usersList, adapter, lv_users);
			lv_users.setAdapter(adapter);
			lv_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parentView, View itemView,
						int position, long id) {
					try {
						// 获取选定的用户信息 选择
						HashMap<String, String> map = new HashMap<String, String>();
						map = (HashMap<String, String>) usersList.get(position);
						String email = map.get("email");
						String pwd = map.get("password");
						String repass = map.get("remember");

						// Picking a row fills the form the same way onCreate fills it for the
						// newest account. If Remember is not "1" the password is cleared and the
						// box unchecked, so a previous account's password does not stay in the
						// field.
						et_sn.setText(AESCipher.decrypt("LOCAL_KEY", email));

						if (repass.equals("1")) 
						{
							if(!pwd.equals("") || pwd.equals(null)) et_password.setText(AESCipher.decrypt("LOCAL_KEY", pwd));
							cb_remember.setChecked(true);
						} else {
							et_password.setText("");
							cb_remember.setChecked(false);
						}
						imageLoader.DisplayImage(map.get("photo"), ivc_photo);
						ivc_photo.invalidate();
						if (popupWindow != null)
							popupWindow.dismiss();

					} catch (Exception e) 
					{
					}
				}
			});
		}

		// Full-screen, focusable popup; the background drawable lets a focusable PopupWindow
		// handle the back key and dismiss itself.
		popupWindow = new PopupWindow(_view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);		
	}
	
	/**
	 * 插入系统指标
	 * @param db
	 * @param id 本地id auto
	 * @param userid 用户id
	 * @param itemtitle 指标名
	 * @param itemtype 事件类型
	 * @param itemindex 排序编号
	 * @param itemicon 图标地址
	 * @param itemid 事件id
	 * @param type 所属分类id
	 * @param state 状态
	 */
	private void insertOrUpdateIndexSystemData(SQLiteDatabase db,String id,String userid,String itemtitle,String itemtype, 
			String itemindex,String itemicon,String itemid,String type,String state,String tips
			,String color,String fixed,String indexable,String isindex)
	{
		// A row counts as present when UserId, ItemType, ItemId and Type all match. Only then is
		// nothing written, so an existing row is left unchanged and a missing one is inserted with
		// an auto id.
		Cursor cr = db.rawQuery("select * from user_index where UserId=? and ItemType=? and ItemId=? and Type=?", new String[]{userid, itemtype, itemid, type});
		try {
			if(null == cr || cr.getCount() <= 0)
			{
				db.execSQL("insert into user_index values(null , ? , ? , ? , ? , ?, ?, ?, ?, ?, ?,?,?,?)",new String[]{id,userid,itemtitle,itemtype,itemindex,itemicon,itemid,type,state,color,fixed,indexable,isindex});	
			}
		} catch (Exception err) {
			Log.d(TAG, "=======insertOrupdate index===="+err.getMessage()+"===========");
		} finally{
			cr.close();
		}		
		
	
	}
	
	/**
	 * 登陆
	 * 
	 * @param sn
	 *            账号
	 * @param password
	 *            密码
	 */
	public void doLogin(String sn, String password) {
		
		final Dialog dialog = Common.createLoadingDialog(Login.this, "");
		dialog.show();

		// The same keycode is the DES key for both fields and is also sent in plain form, so the
		// server can decrypt with it.
		String keycode = Common.getDateTime();
		
		RequestParams params = new RequestParams();
		params.put("email", EncryptDecrypt.EncryptDES(sn, keycode));
		params.put("password", EncryptDecrypt.EncryptDES(password, keycode));
		params.put("keycode", keycode);
		
		// The handler runs asynchronously; onFinish closes the loading dialog after either
		// onSuccess or onFailure.
		AsyncHttpUtil.post(loginUrl, params, new JsonHttpResponseHandler(){
			@SuppressWarnings("null")
			@Override
			public void onSuccess(JSONArray jsonArray) {
				
				try{
					if (jsonArray.length() > 0) 
					{
						// Only the first object of the array is read; state decides success,
						// statecode chooses which fields to clear on failure, and stateinfo is the
						// message shown.
						String state = jsonArray.getJSONObject(0).getString("state");
						String statecode = jsonArray.getJSONObject(0).getString("statecode");
						String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");

						if (state.equals("success")) //登录成功
						{
							
							_userid = jsonArray.getJSONObject(0).getString("userid");
							_shopid = jsonArray.getJSONObject(0).getString("shopid");
							_email = jsonArray.getJSONObject(0).getString("email");
							// The returned password is DES-decrypted here; insertData and
							// UpdateData then AES-encrypt it for the local table, while spUtil
							// receives the decrypted value.
							_password = EncryptDecrypt.DecryptDES(jsonArray.getJSONObject(0).getString("pwd"), "KEY_HERE");
							_photourl = jsonArray.getJSONObject(0).getString("photourl");
							_username = jsonArray.getJSONObject(0).getString("name");
							
							if (cb_remember.isChecked())
								_remember = "1";
							else
								_remember = "0";						
							
							if (_userid != null) 
							{
								// 本地是否保存指定的账户
								Cursor cr = db.rawQuery("select * from login_user where UserId=?", new String[]{_userid});
								if (cr.getCount() > 0) // 更新
								{
									UpdateData(db, _userid, _shopid,_username, _password, _remember, _email,_photourl);
								} 
								else //插入
								{
									insertData(db, _userid, _shopid,_username, _password, _remember, _email,_photourl);		
								}
								cr.close();

								spUtil.setUserId(String.valueOf(_userid));
								spUtil.setUserName(String.valueOf(_username));
								spUtil.setPhotoUrl(String.valueOf(_photourl));
								spUtil.setShopId(String.valueOf(_shopid));	
								spUtil.setPassword(_password);
								startService(new Intent(Login.this,ServiceDialog.class));
								
								// When entered with "from", Main is started; otherwise finishing
								// returns to the activity below.
								if(spUtil.getIsOutLogin()) {
									Intent i = new Intent();
									i.setClass(Login.this, Main.class);
									startActivity(i);
								}else {
							
									finish();//关闭登录界面 回到主界面
								}
							}						
						} 
						else // 登录失败
						{

							Common.createToastDialog(Login.this, stateinfo, 0, false).show();
							// A password_error clears only the password; any other failure code
							// clears both fields.
							if(statecode.equals("password_error")) {
								et_password.setText("");
							}else {
								et_sn.setText("");
								et_password.setText("");
							}
						}
					} 
					else 
					{
						// An empty array and any exception while reading the reply both show the
						// same data-error toast.
						Common.createToastDialog(Login.this, "数据错误，请稍后再试", 0, false).show();
					}

				}catch(Exception e)
				{
					Common.createToastDialog(Login.this, "数据错误，请稍后再试", 0, false).show();
				}

			}

			@Override
			public void onFailure(Throwable error) {
				Common.createToastDialog(Login.this, "网络异常，请稍后再试", 0, false).show();
			}
			
			@Override
			public void onFinish() {
				dialog.dismiss();
			};
			
		});
	
	}
	
	/**
	 * 第一次保存在本地数据库中
	 * @param db:loginuser
	 * @param userid
	 * @param shopid
	 * @param username
	 * @param password
	 * @param remember
	 * @param email
	 * @param photourl
	 */
	private void insertData(SQLiteDatabase db,String userid,String shopid,String username,String password,String remember ,String email,String photourl)
	{
		try {
			// Ten values fill the ten columns in create-table order: auto id, UserId, ShopId,
			// UserName, encrypted Password, Remember, PhotoUrl, encrypted Email, LoginCount
			// starting at "0", and the current datetime. Errors are swallowed.
			db.execSQL("insert into login_user values(null , ? , ? , ? , ? , ? , ? , ?, ?,datetime())",new String[]{userid,shopid,username,AESCipher.encrypt("LOCAL_KEY", password),remember,photourl,AESCipher.encrypt("LOCAL_KEY", email),"0"});	
		} catch (Exception e) {
		}
	}
	
    
	/**
	 * Overwrites the stored profile of an existing UserId, re-encrypting password and email the
	 * same way insertData does, increments LoginCount and stamps LoginDate; errors are swallowed.
	 */
	private void UpdateData(SQLiteDatabase db,String userid,String shopid,String username,String password,String remember ,String email,String photourl)
	{
		try {			
			//更新
			db.execSQL("update login_user set ShopId=?,UserName=?,Password=?,Remember=?,Email=?,PhotoUrl=?,"
					+ "LoginCount=LoginCount+1,LoginDate=datetime() where UserId=?",
					new Object[]{shopid, username, AESCipher.encrypt("LOCAL_KEY", password), remember,
							AESCipher.encrypt("LOCAL_KEY", email), photourl, userid});
			
		} catch (Exception err) {
		
		}
	}
	
	
	/**
	 *初始化时候 是否创建了表 否则创建
	 */
	public void isExistOrCreatUserTable() {
		// Runs from onCreate before login_user is read; the column order created here is what the
		// cursor indices and insertData's positional values depend on.
		if (!SqlHelper.isTableExist(db, "login_user")) {
			db.execSQL("create table login_user (_id integer primary key autoincrement, "
					+"UserId integer,ShopId integer,UserName varchar(50),Password varchar(255),Remember varchar(10),"
					+"PhotoUrl varchar(255),Email varchar(255),LoginCount integer,LoginDate datetime)");
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	public static final long TWO_SECOND=2000;
	long preTime;

}
