/*
 * Lets the user confirm receipt of an order by entering a payment password and posting it with the
 * order id to the checkPay endpoint. onCreate builds the shared header and footer, reads the order
 * id and price from the launching Intent, and loads the user id from the "loginState" preferences.
 * The footer button then drives Pay. Pay encrypts the user id and password with a per-request
 * keycode and posts them. On a "success" state it marks the order as done on the OrdersDetails
 * screen and closes this one, and onFinish always restores the button and hides the loading
 * dialog.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;

/*
 * 确认收货
 */
public class CheckPay extends Activity implements View.OnClickListener
{
	String checkPayUrl = "http://api.example/android/2014-10-10/checkPay.aspx";
	
    LayoutInflater inflater;
    View head,foot;
    LinearLayout layoutHead,layoutFoot,bt_goback,bt_right;
    // 声明一个加载进度提示框 
    Dialog dialog_loading;
	
	//控件
    TextView tv_title;
    TextView tv_right;
	TextView bt_settle_accounts;	//结算按钮
	ProgressBar pb_progress;
	
	EditText et_paypass;
	
	/**
	 * Both are filled once in onCreate from the "loginState" preferences, so a login change is not
	 * seen until the screen is recreated.
	 */
	private String userid;
	private String latlng;
	
	/**
	 * Read from the Intent in onCreate and sent in plain text, unlike userid and pwd, which are
	 * encrypted.
	 */
	private String orderid;
	
	//声明一个SP工具类
    SharedPreferenceUtil spUtil;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_check_pay);
		
		//将该Activity添加到百度地图工具类中的任务列表
        BaiduLocation.getInstance().addActivity(this);
		
        et_paypass = (EditText) findViewById(R.id.et_paypass);	//支付密码框
        
        
        // 页头
       	inflater = LayoutInflater.from(this);
       	// The header is inflated without a parent and attached only after the container is
       	// emptied, so the container always holds exactly one header.
       	head = inflater.inflate(R.layout.head_common, null);
       	layoutHead = (LinearLayout) findViewById(R.id.head);
       	// 先移除，在添加
       	layoutHead.removeAllViews();
       	layoutHead.addView(head);
        
       	// 页头：标题
       	tv_title = (TextView)head.findViewById(R.id.tv_title);
       	tv_title.setText("确认收货");
        
       	// 页头：返回按钮
       	bt_goback = (LinearLayout)head.findViewById(R.id.bt_goback);
       	bt_goback.setOnClickListener(this);
       	
       	// 页头：右侧价格
       	tv_right = (TextView)head.findViewById(R.id.tv_right);
       	tv_right.setTextSize(16);
       	
       	// 页头：进度条
       	pb_progress = (ProgressBar)head.findViewById(R.id.pb_progress);
        
       	
       	//脚部
       	foot = inflater.inflate(R.layout.foot_common, null);
       	// The footer follows the same remove-then-add pattern; its settle button is the only way
       	// to reach Pay.
       	layoutFoot = (LinearLayout) findViewById(R.id.foot);
       	// 先移除，在添加
       	layoutFoot.removeAllViews();
       	layoutFoot.addView(foot);
       	
       	// 脚部：确认收货
       	bt_settle_accounts = (TextView)foot.findViewById(R.id.bt_settle_accounts);
    	bt_settle_accounts.setText("确认收货");
    	bt_settle_accounts.setOnClickListener(this);
       	
       	//把控件显示出来
    	foot.setVisibility(View.VISIBLE);
    	
    	//获取附带的信息
        Intent i = getIntent();
        // The launching Intent must carry "orderid" and "price" extras; if either is missing,
        // getStringExtra returns null and the trim call throws, so the screen fails to open.
        orderid = i.getStringExtra("orderid").trim();
        
        /////////////////////////////////////
        //设置一些参数
    	/////////////////////////////////////
        tv_right.setVisibility(View.VISIBLE);
        // The price extra is shown as given after a currency sign; it is not parsed or checked as
        // a number.
        tv_right.setText("￥"+i.getStringExtra("price").trim());
    	
	    //声明一个自定义SP
		spUtil =  new SharedPreferenceUtil(this,"loginState");
		// One loading dialog is created here and reused for every Pay attempt.
		dialog_loading = Common.createLoadingDialog(this, "");
		userid = spUtil.getUserId();
		latlng = spUtil.getLatlng();
        
	}
	
	@Override
	public void onClick(View v)
	{
		// The input manager is fetched on every click but is only used in the settle branch, to
		// hide the keyboard before paying.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		switch (v.getId())
		{
		case R.id.bt_goback://返回按钮
			finish();
			break;
		case R.id.bt_settle_accounts://提交结算
			imm.hideSoftInputFromWindow(et_paypass.getWindowToken(), 0);
			Pay();
			break;
		default:
			break;
		}
	}
	
    /**
    * 结算
    */
	public void Pay()
    {
		// Disabling the button first keeps a second tap from sending a duplicate request while one
		// is pending, so every exit path must re-enable it.
		bt_settle_accounts.setEnabled(false);
        dialog_loading.show();
        
        String pwd = et_paypass.getText().toString().trim();
        
        // An empty or whitespace-only password never reaches the server; the button and dialog are
        // restored here directly because no request is sent, so onFinish will not run.
        if(pwd.equals(""))
        {
        	Toast.makeText(CheckPay.this, "请输入支付密码", 3000).show();
        	bt_settle_accounts.setEnabled(true);
        	dialog_loading.dismiss();
        }else {
	        
	        // The same keycode is the EncryptDES key for both userid and pwd and is also sent as
	        // its own parameter, so all three must come from this one call.
	        String keycode = Common.getDateTime();
	        
	        // URL传参
	        RequestParams params = new RequestParams();
	        params.put("userid", EncryptDecrypt.EncryptDES(userid, keycode));
	        params.put("orderid", orderid);
	        params.put("pwd", EncryptDecrypt.EncryptDES(pwd, keycode));
	        params.put("keycode",keycode);
	        
	        AsyncHttpUtil.post(checkPayUrl, params, new JsonHttpResponseHandler() 
	        {            
	            @Override
	            public void onSuccess(JSONArray response) 
	            {
	                try 
	                {
	                	// An empty array falls through with no message; only onFinish runs,
	                	// re-enabling the button.
	                	if(response.length() > 0)
	                	{
		                    // Only the first object of the array is read, and its state, statecode
		                    // and stateinfo decide the outcome.
		                    String state = response.getJSONObject(0).getString("state");	//状态
		                    String statecode = response.getJSONObject(0).getString("statecode");	//状态码
		                    String stateinfo = response.getJSONObject(0).getString("stateinfo");	//状态消息
		                    
		                    if (state.equals("success")) 
		                    {
		                    	//提示
		                    	Toast.makeText(CheckPay.this,stateinfo, 3000).show();

		                    	/////////////////////////
		                    	//订单完成，
		                    	////////////////////////
		                    	//更新原Activity按钮样式
		                    	OrdersDetails.getInstance().tv_right.setBackgroundColor(0);
			                    // On success the OrdersDetails screen's header button is greyed,
			                    // relabelled and disabled and its footer hidden; any exception
			                    // thrown while reaching that screen is caught below and shown as
			                    // the generic data error.
			                    OrdersDetails.getInstance().tv_right.setText("交易完成");
			                    OrdersDetails.getInstance().tv_right.setTextColor(Color.parseColor("#666666"));
			            		OrdersDetails.getInstance().tv_right.setEnabled(false);
		            			//隐藏掉原来的脚部
		            			OrdersDetails.getInstance().layoutFoot.setVisibility(View.GONE);
		            			
		            			
		                    	// finish is called after the other screen is updated; onFinish
		                    	// still runs afterwards and touches this activity's button and
		                    	// dialog.
		                    	finish();
		                    } else 
		                    {
		                    	// On failure stateinfo is shown in a dialog and statecode picks
		                    	// the follow-up: password_error clears the field for a retry,
		                    	// state_error closes the screen, and any other code leaves the
		                    	// form unchanged.
		                    	Common.createToastDialog(CheckPay.this,stateinfo, 3000,false).show();
		            			//清空支付密码
		                    	if(statecode.equals("password_error"))
		                    	{
		                    		et_paypass.setText("");
		                    	}else if(statecode.equals("state_error"))
		                    	{
		                    		finish();
		                    	}
		                    }
	                    }
	                } catch (Exception e)
	                {
	                	// Catches JSON errors, such as a key missing from the first object, and
	                	// replaces the server message with a generic data-error dialog.
	                	Common.createToastDialog(CheckPay.this, "数据错误，请稍后再试", 0,false).show();
	                }
	            }
	
	            @Override
	            public void onFailure(Throwable arg0)
	            {
	            	// No retry is made here; the user can tap again once onFinish re-enables the
	            	// button.
	            	Common.createToastDialog(CheckPay.this, "网络异常，请稍后再试", 2000,false).show();
	            }
	            
	    		@Override
	    		public void onFinish()
	    		{
	    			// Runs after both success and failure, so once a request completes the button
	    			// is always usable again and the dialog is gone.
	    			bt_settle_accounts.setEnabled(true);
	    			dialog_loading.dismiss();
	    		}
	        });
        }
        
        
    }
}
