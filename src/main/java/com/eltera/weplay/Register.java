/*
 * Drives a registration screen: it checks the form, asks a remote service to text a verification
 * code, and posts the sign-up to a second endpoint. Both requests are sent asynchronously with a
 * date-time string as the DES key for one field, and that same string is sent as the keycode
 * parameter. A successful sign-up writes the returned user into the login_user table of the judb
 * database and into the loginState preferences. onCreate must run first, because it opens the
 * database and makes sure that table exists. The code button is locked by a countdown driven by
 * the server's times.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltera.util.ServiceDialog;
import com.eltera.weplay.util.AESCipher;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.eltera.weplay.util.SqlHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

/**
 * The email, password, name and phone fields are filled by onClick just before a request and read
 * later by doRegister, so they hold whatever was last validated.
 */
public class Register extends Activity implements View.OnClickListener{
	SQLiteDatabase db;
	SharedPreferenceUtil spUtil;
	Dialog dialog;
	
	LayoutInflater inflater;
	View head;
	LinearLayout layoutHead;
	TextView tv_title;
	LinearLayout bt_goback;
	JSONArray jsonArray;
	
	private EditText et_sn;
	private EditText et_password;
	private EditText et_name;
	private EditText et_phone;
	EditText et_vcode;
	private TextView bt_reg;
	TextView bt_getcode;
	private TextView bt_tologin;
	private TimeCount time;
	
	/**
	 * The sendMobileCode handler expects a JSON array whose first object has state, statecode and
	 * stateinfo.
	 */
	String sendCodeUrl="http://api.appserver.example/android/2014-10-10/sendMobileCode.aspx";
	String registerUrl="http://api.appserver.example/android/2014-10-10/Register.aspx";
	
	String email=null;
	String password=null;
	String name=null;
	String phone=null;
	String remember=null;
	
	protected void onCreate(Bundle savedInstanceState){ 
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.activity_register);
		
		BaiduLocation.getInstance().addActivity(this);
        
		inflater=LayoutInflater.from(this);
		spUtil=new SharedPreferenceUtil(this, "loginState");
		// The database lives as a plain file under the app's files directory. The table check
		// below must run before any insert or update against login_user.
		db = SQLiteDatabase.openOrCreateDatabase(this.getFilesDir().toString()+ "/judb", null);
		isExistOrCreatUserTable();//判断用户表是否存在，没有就新建
		
		LinearLayout ll_body=(LinearLayout)findViewById(R.id.ll_body);
		// Moves focus onto the body layout so the soft keyboard can be hidden from the focused
		// window. Returning false lets the touch carry on to other handlers.
		ll_body.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ll_body.setFocusable(true);
				ll_body.setFocusableInTouchMode(true);
				ll_body.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
				return false;
			}
		});
		
		//注册，去登录按钮
		bt_reg=(TextView)findViewById(R.id.bt_reg);
		bt_reg.setOnClickListener(this);
		bt_tologin=(TextView)findViewById(R.id.bt_tologin);
		bt_tologin.setOnClickListener(this);
		
		//控件初始化
		et_sn=(EditText)findViewById(R.id.et_sn);
		et_password=(EditText)findViewById(R.id.et_password);		
		et_name=(EditText)findViewById(R.id.et_name);
		et_phone=(EditText)findViewById(R.id.et_phone);
		et_vcode=(EditText)findViewById(R.id.et_vcode);
		bt_getcode=(TextView)findViewById(R.id.bt_getcode);
		bt_getcode.setOnClickListener(this);
		
		//设置标题栏
		head=inflater.inflate(R.layout.head_common, null);
		// The shared header is swapped into the head container. Its back button is hidden because
		// onBackPressed already returns to Login.
		layoutHead=(LinearLayout)findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title=(TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("注册");
		bt_goback=(LinearLayout)head.findViewById(R.id.bt_goback);
		bt_goback.setVisibility(View.GONE);
	
		// One loading dialog serves both requests: each shows it, and each handler's onFinish
		// dismisses it.
		dialog=Common.createLoadingDialog(this, "");
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		// The phone number is checked here on its own, so a code can be requested before the rest
		// of the form is filled in.
		case R.id.bt_getcode://获取验证码
			phone=et_phone.getText().toString().trim();
			if(phone.equals("")){
				Common.createToastDialog(Register.this, "请输入手机号码", 0, false).show();
			}else if(!Common.isMobileNum(phone)){
				Common.createToastDialog(Register.this, "手机号码格式错误", 0, false).show();
				et_phone.setText("");
			}else{
				//发送验证码
				sendMobileCode(phone);
			}	
			break;
		
		case R.id.bt_reg://注册
			//判断当前输入框内的信息是否正确
			email=et_sn.getText().toString().trim();
			if(email.equals("")){
				Common.createToastDialog(Register.this, "请输入常用邮箱账号", 0, false).show();
			}else if(!Common.isEmail(email)){
				Common.createToastDialog(Register.this, "邮箱账号格式不正确", 0, false).show();
				et_sn.setText("");
			}else{
				password=et_password.getText().toString().trim();
				if(password.equals("")){
					Common.createToastDialog(Register.this, "请输入密码", 0, false).show();
				}else if(password.length()<6){
					Common.createToastDialog(Register.this, "密码至少6位字符", 0, false).show();
				}else{
					name=et_name.getText().toString().trim();
					if(name.equals("")){
						Common.createToastDialog(Register.this, "请输入昵称", 0, false).show();
					}else if(name.length()>8){
						Common.createToastDialog(Register.this, "名字最多为8位字符", 0, false).show();
					}else{	
						phone=et_phone.getText().toString().trim();
						if(phone.equals("")){
							Common.createToastDialog(Register.this, "请输入手机号码", 0, false).show();
						}else if(!Common.isMobileNum(phone)){
							Common.createToastDialog(Register.this, "手机号码格式错误", 0, false).show();
							et_phone.setText("");
						}else{
							String code=et_vcode.getText().toString().trim();
							if(code.equals("")){
								Common.createToastDialog(Register.this, "请输入效验码", 0, false).show();
							}else{								
								doRegister(code);
							}
						}
					}						
				}		
			}				
			break;
			
		case R.id.bt_tologin://去登录
			// Leaving for Login finishes this screen, so Back from Login does not return here.
			Intent intent=new Intent();
			intent.setClass(Register.this, Login.class);
			startActivity(intent);
			finish();			
			break;
		}
	}
	
	/**
	 * Only the password is DES-encrypted, with the keycode from Common.getDateTime(). Email, name,
	 * phone and code go in clear, with the marketer value taken from preferences.
	 */
	public void doRegister(String code){
		dialog.show();//显示加载框
		String keycode=Common.getDateTime();	
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("password", EncryptDecrypt.EncryptDES(password, keycode));
		params.put("name", name);
		params.put("phone", phone);
		params.put("marketer", spUtil.getMarketer());
		params.put("code", code);
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(registerUrl, params,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {	
				try{					
					// Only the first object of the array is read; an empty array or a missing key
					// both end in the same data-error toast.
					if(jsonArray.length()>0){
						String state=jsonArray.getJSONObject(0).getString("state");
						String stateinfo=jsonArray.getJSONObject(0).getString("stateinfo");
						if(state.equals("success")){//注册操作没有错误
							String _userid=jsonArray.getJSONObject(0).getString("userid");
							String _shopid=jsonArray.getJSONObject(0).getString("shopid");
							String _email=jsonArray.getJSONObject(0).getString("email");
							String _password=jsonArray.getJSONObject(0).getString("pwd");
							String _photourl=jsonArray.getJSONObject(0).getString("photourl");
							String _username=jsonArray.getJSONObject(0).getString("name");
							Common.createToastDialog(Register.this, "注册成功", 2000, false).show();
							
							// The local row is looked up by the UserId the server returned. An
							// existing row is updated and a new one inserted, and both pass "1" as
							// Remember.
							Cursor cursor=db.rawQuery("select * from login_user where UserId=?",new String[]{_userid});
							if(cursor.getCount()>0){
								UpdateData(db,_userid,_shopid,_username,_password,"1",_email,_photourl);
							}else{
								insertData(db,_userid,_shopid,_username,_password,"1",_email,_photourl);
							}
							cursor.close();

							//缓存登录人信息
							spUtil.setUserId(String.valueOf(_userid));
							spUtil.setUserName(String.valueOf(_username));
							spUtil.setPhotoUrl(String.valueOf(_photourl));
							spUtil.setShopId(String.valueOf(_shopid));
							// The password cached here is the pwd value from the server response,
							// stored as received. In the database it is stored AES-encrypted.
							spUtil.setPassword(_password);
														
							startService(new Intent(Register.this,ServiceDialog.class));
										
							// If getIsOutLogin is true, Main is started and this activity stays
							// open. Otherwise this screen simply finishes and control returns to
							// the caller.
							if(spUtil.getIsOutLogin()){
								Intent intent=new Intent();
								intent.setClass(Register.this, Main.class);
								startActivity(intent);
							}else{
								finish();
							}
						}else{
							Common.createToastDialog(Register.this, stateinfo, 1, false).show();
						}	
					}else{
						Common.createToastDialog(Register.this, "数据错误，请稍后再试", 0, false).show();
					}
				}catch(Exception e){
					Common.createToastDialog(Register.this, "数据错误，请稍后再试", 0, false).show();
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(Register.this, "网络异常，请稍后再试", 0, false).show();
			}
			
			@Override
			public void onFinish(){
				//关闭加载框
				dialog.dismiss();
			}
		});
	}

		
	public void sendMobileCode(String phone){
		dialog.show();//显示加载框
		
		String keycode=Common.getDateTime();
		
		RequestParams params = new RequestParams();
		// The phone is DES-encrypted with this keycode, and type marks the code as one for
		// registration.
		params.put("phone", EncryptDecrypt.EncryptDES(phone, keycode));//请求参数						
		params.put("type", "register");
		params.put("keycode", keycode);		
		
		AsyncHttpUtil.post(sendCodeUrl, params,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {	
				try{					
					if(jsonArray.length()>0){
						String state=jsonArray.getJSONObject(0).getString("state");
						String statecode=jsonArray.getJSONObject(0).getString("statecode");
						String stateinfo=jsonArray.getJSONObject(0).getString("stateinfo");
						if(state.equals("success")){//操作没有错误
							SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
						 	// statecode holds two "yyyy-MM-dd HH:mm:ss" times split by "|". The
						 	// countdown is 120 s minus their absolute gap in ms; for example,
						 	// times 30 s apart give 120000 - 30000 = 90000 ms.
						 	String serverDate = statecode.split("\\|")[0];
						 	String nowDate=statecode.split("\\|")[1];
						 	
						 	Date D1=null;
						 	Date D2=null;
						 	try {
						 		D1=sDateFormat.parse(nowDate);
						 		D2=sDateFormat.parse(serverDate); 
							} catch (Exception e) {
							}
						 	int date=(int)Math.abs(D1.getTime()-D2.getTime());
						 
						 	//计算时间差	
						 	int datecount=120*1000-date;
						 	// Ticks fire every second, so the button label counts down from about
						 	// 90 in the example above.
						 	time= new TimeCount(datecount, 1000);
							time.start();
						 	
							Common.createToastDialog(Register.this, "效验码已经发送", 1, false).show();
						}else{
							Common.createToastDialog(Register.this, stateinfo, 1, false).show();
						}	
					}else{
						Common.createToastDialog(Register.this, "数据错误，请稍后再试", 0, false).show();
					}
				}catch(Exception e){
					Common.createToastDialog(Register.this, "数据错误，请稍后再试", 0, false).show();
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(Register.this, "网络异常，请稍后再试", 0, false).show();
			}
			
			@Override
			public void onFinish(){
				//关闭加载框
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * The values follow the table's column order: UserId, ShopId, UserName, Password, Remember,
	 * PhotoUrl, Email, LoginCount. Here email comes after photourl, unlike the parameter order. A
	 * new row starts with LoginCount "0" and LoginDate set to SQLite's datetime(). Any error is
	 * swallowed, so a failed write leaves no trace.
	 */
	private void insertData(SQLiteDatabase db,String userid,String shopid,String username,String password,
			String remember,String email,String photourl)
	 {
		try{
			db.execSQL("insert into login_user values(null , ? , ? , ? , ? , ? , ? , ?, ?,datetime())",
					new String[] { userid,shopid,username,AESCipher.encrypt("AES_KEY_PLACEHOLDER", password),remember,photourl,AESCipher.encrypt("AES_KEY_PLACEHOLDER", email),"0"});	
		}catch(Exception e){
		}
	}
	
	/**
	 * The bound values match the SET clause order, with userid last for the WHERE. Each update
	 * adds one to LoginCount and resets LoginDate. Password and email are AES-encrypted as on
	 * insert, and errors are ignored.
	 */
	private void UpdateData(SQLiteDatabase db,String userid,String shopid,String username,String password,
			String remember,String email,String photourl)
	 {
		try{
			db.execSQL("update login_user set ShopId=?,UserName=?,Password=?,Remember=?,Email=?,PhotoUrl=?,LoginCount=LoginCount+1,LoginDate=datetime()" +
					" where UserId=?",
					new Object[] { shopid,username,AESCipher.encrypt("AES_KEY_PLACEHOLDER", password),remember,AESCipher.encrypt("AES_KEY_PLACEHOLDER", email),photourl,userid});
		}catch(Exception e){
		}
	}
	
	public void isExistOrCreatUserTable(){
		if (!SqlHelper.isTableExist(db,"login_user")) {
			//不存在就创建表格
			String createTabelUser = "create table login_user (_id integer primary key autoincrement, UserId integer,ShopId integer,UserName varchar(50),Password varchar(255),Remember varchar(10),PhotoUrl varchar(255),Email varchar(255),LoginCount integer,LoginDate datetime)";
			db.execSQL(createTabelUser);
		}
	}
	
	/**
	 * A row is inserted only when none matches on UserId, ItemType, ItemId and Type, so an
	 * existing item is never overwritten. The cursor is closed in finally even when the insert
	 * throws.
	 */
	private void insertOrUpdateIndexSystemData(SQLiteDatabase db, String id,String userid,String itemtitle, String itemtype,String itemindex, String itemicon,String itemid,String type,String state,String tips,String color,String fixed,String indexable,String isindex) {
		Cursor cursor=db.rawQuery("select * from user_index where UserId=? and ItemType=? and ItemId=? and Type=?",new String[] { userid,itemtype,itemid,type });
		try{
			//如果不存在系统分类数据就把数据插入到库中
			if(cursor==null||cursor.getCount()<=0){
				db.execSQL("insert into user_index values(null , ? , ? , ? , ? , ?, ?, ?, ?, ?, ?,?,?,?)",
						new String[] { id,userid,itemtitle,itemtype,itemindex,itemicon,itemid,type,state,color,fixed,indexable,isindex});		
			}		
		}catch(Exception e){
			return;
		}finally{
			cursor.close();
		}
	}	
	/**
	 * Back always goes to Login instead of leaving the app, and this screen is finished.
	 */
	public void onBackPressed() {
		Intent intent=new Intent();
		intent.setClass(Register.this, Login.class);
		startActivity(intent);
		finish();//结束当前页面
	}
	
	/**
	 * A countdown on the code button: each tick keeps it unclickable and shows the whole seconds
	 * left (45300 ms shows "45秒"), and onFinish restores the label and re-enables it.
	 */
	class TimeCount extends CountDownTimer{
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}
	
		@Override
		public void onFinish() {// 计时完毕时触发
			bt_getcode.setText("获取效验码");
			bt_getcode.setClickable(true);
		}
	
		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			bt_getcode.setClickable(false);
			bt_getcode.setText(millisUntilFinished / 1000+"秒");
		}
	}
}
