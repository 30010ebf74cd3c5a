/*
 * Shows one service's details, fetched by the id passed in the launching Intent's "id" extra.
 * onCreate wires the header, buttons, complaint popup and image pager, then calls
 * bindServicesDetails. That method posts to the details endpoint and fills the text views, the
 * HTML body in the WebView, and the shared fields (share data, coordinates, image list). Those
 * fields are later read by the map, dial, share and image-viewer handlers. Users can also file a
 * complaint through postComplaint, and the page's JavaScript can open a swipeable image viewer
 * through gestureImageShow.
 */
package com.eltera.weplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.eltera.weplay.util.AdapterGestureImageView;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.ImageLoaderCorner;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.eltera.weplay.util.WebViewCustomer;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * 服务详情
 */
public class ServicesDetails extends Activity implements OnClickListener,OnPageChangeListener{

	String TAG = "==ServicesDetails==";

	/**
	 * Both endpoints are posted to through AsyncHttpUtil. Their JSON replies are read as an array
	 * whose first object carries "state" and "stateinfo".
	 */
	String getServiceDetailsUrl = "http://api.servicehub.example/android/2014-10-10/getServiceDetails.aspx";
	String insertComplaintUrl = "http://api.servicehub.example/android/2014-10-10/insertComplaint.aspx";
	
	RelativeLayout rl_body;
	LayoutInflater inflater;
	
	RelativeLayout bt_sort1;
	ImageView bt_sort1_icon;
	TextView bt_sort1_text;
	RelativeLayout bt_sort2;
	ImageView bt_sort2_icon;
	TextView bt_sort2_text;
	RelativeLayout bt_sort3;
	ImageView bt_sort3_icon;
	TextView bt_sort3_text;
	LinearLayout bt_popup_complaint_goback;
	EditText et_popup_complaint;
	TextView bt_popup_complaint;
	
	View head,foot;
	LinearLayout layoutHead,layoutFoot;
	TextView tv_title,tv_right;
	LinearLayout bt_goback,bt_report;
	
	View v_popup_complaint;
	PopupWindow popup_complaint;
	Dialog dialog_loading;
	
	RelativeLayout bt_location,bt_call;
	
	TextView tv_address,tv_name,tv_type,tv_services_title,tv_tel,tv_distance;
	WebViewCustomer wvc_details;
	ScrollView sv_details;
		
	SharedPreferenceUtil spUtil;
	ImageLoaderCorner imageLoader;
	/**
	 * serviceid comes from the Intent extra "id". servicelatlng stays empty until the details
	 * load, so the location button can tell whether coordinates are present yet.
	 */
	String serviceid = "",servicelatlng = "";
	
	/**
	 * The default matches the text that onCreate sets on the first complaint option, so the first
	 * option counts as chosen when the popup first opens.
	 */
	String complaintSort = "虚假";
	
	/**
	 * These start empty and are filled only by a successful bindServicesDetails. A share started
	 * before then sends empty values.
	 */
	String shareTitle="",shareImage="",shareText="",shareUrl="";


	//页面浏览事宜、手势图片浏览控件
	View v_gesture;
	ViewPager vp_images;
	TextView tv_image_show;
	ImageView bt_image_download;
	PopupWindow popupGestureImage;
	/**
	 * imagesList holds one map per image under the key "url" and is rebuilt from jsonImages each
	 * time the viewer opens. Its size is the denominator of the "n/N" page label.
	 */
	ArrayList<HashMap<String, String>> imagesList=new ArrayList<HashMap<String,String>>();
	JSONArray jsonImages=new JSONArray();
	
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_services_details);
		BaiduLocation.getInstance().addActivity(this);
		inflater = LayoutInflater.from(this);

		rl_body = (RelativeLayout)findViewById(R.id.rl_body);
		
		tv_address = (TextView)findViewById(R.id.tv_address);
		tv_name = (TextView)findViewById(R.id.tv_name);
		tv_type = (TextView)findViewById(R.id.tv_type);
		tv_services_title = (TextView)findViewById(R.id.tv_services_title);
		tv_tel = (TextView)findViewById(R.id.tv_tel);

		//细节页面浏览事宜
		wvc_details = (WebViewCustomer)findViewById(R.id.wvc_details);
		// The activity itself is exposed to page scripts under the name "ijavascript", which is
		// how the HTML body reaches gestureImageShow.
		wvc_details.addJavascriptInterface(this, "ijavascript");
		wvc_details.getSettings().setJavaScriptEnabled(true);
		
		sv_details = (ScrollView)findViewById(R.id.sv_details);
		// The details scroll view stays hidden until a successful response makes it visible, so no
		// empty fields are shown while loading.
		sv_details.setVisibility(View.GONE);
		
		tv_distance = (TextView)findViewById(R.id.tv_distance);
		head = inflater.inflate(R.layout.head_services_details, null);
		layoutHead = (LinearLayout)findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);

		tv_title = (TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("服务");
		
		bt_goback = (LinearLayout)head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);

		bt_report = (LinearLayout)head.findViewById(R.id.bt_report);
		bt_report.setOnClickListener(this);
		bt_report.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPopupComplaint();
			}
		});
		
		bt_location = (RelativeLayout)findViewById(R.id.bt_location);
		bt_location.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// servicelatlng is expected as "lat,lng". For example, "30.5,114.3" sends lat 30.5
				// and lng 114.3 to MapLocation. Before the data arrives, a wait toast is shown
				// instead.
				if(!servicelatlng.equals("")){
	        		Bundle bundle = new Bundle();
	                bundle.putDouble("lat", Double.valueOf(servicelatlng.split(",")[0]));
	                bundle.putDouble("lng", Double.valueOf(servicelatlng.split(",")[1]));
	                Intent i = new Intent(ServicesDetails.this, MapLocation.class);
	                i.putExtras(bundle);
	                startActivity(i);
	        	}else{
	        		Common.createToastDialog(ServicesDetails.this, "请稍后", 2000, false).show();
	        	}
			}
		});

		bt_call = (RelativeLayout)findViewById(R.id.bt_call);
		bt_call.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
		        intent.setAction("android.intent.action.DIAL");
		        // The phone label is filled as "电话:" plus the number, so stripping that prefix
		        // leaves only the number for the tel: URI. For example, "电话:12345" becomes
		        // "tel:12345". ACTION_DIAL opens the dialer without placing the call.
		        String tel = "tel:"+tv_tel.getText().toString().replace("电话:", "");
		        intent.setData(Uri.parse(tel));
		        startActivity(intent);
			}
		});
		
		v_gesture = inflater.inflate(R.layout.popup_gestrue_image_view, null);
		tv_image_show = (TextView)v_gesture.findViewById(R.id.tv_image_show);
		bt_image_download = (ImageView)v_gesture.findViewById(R.id.bt_image_download);
		vp_images = (ViewPager)v_gesture.findViewById(R.id.vp_images);
		vp_images.setOnPageChangeListener(this);
		v_popup_complaint = inflater.inflate(R.layout.popup_complaint, null);
		bt_sort1 = (RelativeLayout)v_popup_complaint.findViewById(R.id.bt_sort1);
		// The three option listeners each store their option's label as complaintSort and mark
		// only their own icon as selected. They read icon and text fields assigned further down,
		// which is fine because clicks can only arrive after onCreate returns.
		bt_sort1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				complaintSort = bt_sort1_text.getText().toString();
				bt_sort1_icon.setImageResource(R.drawable.icon_blue_select);
				bt_sort2_icon.setImageResource(R.drawable.icon_select);
				bt_sort3_icon.setImageResource(R.drawable.icon_select);
			}
		});

		bt_sort2 = (RelativeLayout)v_popup_complaint.findViewById(R.id.bt_sort2);
		bt_sort2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				complaintSort = bt_sort2_text.getText().toString();
				bt_sort1_icon.setImageResource(R.drawable.icon_select);
				bt_sort2_icon.setImageResource(R.drawable.icon_blue_select);
				bt_sort3_icon.setImageResource(R.drawable.icon_select);
			}
		});

		bt_sort3 = (RelativeLayout)v_popup_complaint.findViewById(R.id.bt_sort3);
		bt_sort3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				complaintSort = bt_sort3_text.getText().toString();
				bt_sort1_icon.setImageResource(R.drawable.icon_select);
				bt_sort2_icon.setImageResource(R.drawable.icon_select);
				bt_sort3_icon.setImageResource(R.drawable.icon_blue_select);
			}
		});
		
		bt_sort1_icon = (ImageView)v_popup_complaint.findViewById(R.id.bt_sort1_icon);
		bt_sort2_icon = (ImageView)v_popup_complaint.findViewById(R.id.bt_sort2_icon);
		bt_sort3_icon = (ImageView)v_popup_complaint.findViewById(R.id.bt_sort3_icon);
		bt_sort1_text = (TextView)v_popup_complaint.findViewById(R.id.bt_sort1_text);
		bt_sort1_text.setText("虚假");
		bt_sort2_text = (TextView)v_popup_complaint.findViewById(R.id.bt_sort2_text);
		bt_sort3_text = (TextView)v_popup_complaint.findViewById(R.id.bt_sort3_text);
		bt_popup_complaint_goback = (LinearLayout)v_popup_complaint.findViewById(R.id.bt_popup_complaint_goback);
		bt_popup_complaint_goback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popup_complaint!=null){
					popup_complaint.dismiss();
				}
				
			}
		});
		
		et_popup_complaint = (EditText)v_popup_complaint.findViewById(R.id.et_popup_complaint);
		bt_popup_complaint = (TextView)v_popup_complaint.findViewById(R.id.bt_popup_complaint);
		bt_popup_complaint.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				String sort = complaintSort;
				String contents = et_popup_complaint.getText().toString().trim();
				
				// spUtil is assigned later in onCreate, but this listener only runs on a click,
				// after setup is done. If the stored user id equals "1000", the Login screen opens
				// instead of posting.
				if(!spUtil.getUserId().equals("1000")){
					postComplaint(sort,contents);
				}else{
					//需要登陆
					Intent i = new Intent(ServicesDetails.this, Login.class);
		        	startActivity(i);
				}
			
			}
		});
		
		// These must be set before bindServicesDetails runs below, because it reads spUtil for the
		// encrypted user id and the share link.
		spUtil = new SharedPreferenceUtil(ServicesDetails.this, "loginState");
        imageLoader = new ImageLoaderCorner(ServicesDetails.this,80);
		dialog_loading = Common.createLoadingDialog(ServicesDetails.this,"");

        Intent intent = getIntent();
		this.serviceid = intent.getStringExtra("id");
		bindServicesDetails();		
	}


	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
        // bt_goback closes the screen. The share case builds a OnekeyShare from the share fields
        // that bindServicesDetails filled.
        switch (v.getId()) {
        case R.id.bt_goback:
            finish();
            break;

        case R.id.bt_share:
        	ShareSDK.initSDK(this);
        	
            OnekeyShare oks = new OnekeyShare();
            // title标题
            oks.setTitle(shareTitle);
            // text是分享文本
            oks.setText(shareText);
            // titleUrl是标题的网络链接
            oks.setTitleUrl(shareUrl);
            // imageUrl是图片的网络路径
            oks.setImageUrl(shareImage);
            // url是分享链接
            oks.setUrl(shareUrl);

            // 启动分享GUI
            oks.show(this);
        
        	break;
        default:
            break;
        }
    }
	
	public void showPopupComplaint(){
		// The content view is reused, but a fresh PopupWindow is created each time. Dismissing the
		// old one first ensures only one complaint popup is ever showing.
		if(popup_complaint!=null){
			popup_complaint.dismiss();
		}
		popup_complaint = new PopupWindow(v_popup_complaint,Common.getWindowWidth(this),LayoutParams.MATCH_PARENT);
		popup_complaint.setFocusable(true);	
		popup_complaint.setOutsideTouchable(true);
		// A background drawable plus outside-touchable lets a tap outside the popup or the back
		// key dismiss it.
		popup_complaint.setBackgroundDrawable(new BitmapDrawable());
		popup_complaint.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
	}
	
	public void postComplaint(String sort,String contents){
		
		//预备
		dialog_loading.show();
		// The submit button stays disabled until onFinish re-enables it, which prevents duplicate
		// complaints while a request is in flight.
		bt_popup_complaint.setEnabled(false);
		
		// The same keycode string serves as the DES key for the user id and is also sent as the
		// "keycode" parameter. Both must come from this one call.
		String keycode = Common.getDateTime();
		String title = "服务"+sort;
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("type", "service");
		params.put("complaintid",this.serviceid );
		params.put("contents", contents);
		params.put("title", title);
		params.put("complaintsort", sort);
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(insertComplaintUrl, params, new JsonHttpResponseHandler(){
			
			public void onSuccess(JSONArray jsonArray) {        
	    		try {
	            	//获取返回状态
	    			String state = jsonArray.getJSONObject(0).getString("state");         	
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
					String statecode = jsonArray.getJSONObject(0).getString("statecode");

		    		// On "success" the text box is cleared and the popup closed. Any other state
		    		// only shows the server's stateinfo, and the popup stays open so the user can
		    		// retry.
		    		if(state.equals("success")){
		    			
		    			et_popup_complaint.setText("");
		    			Common.createToastDialog(ServicesDetails.this, stateinfo, 0, false).show();
		    			if(popup_complaint!=null){
							popup_complaint.dismiss();
						}
		    		}else{
		    			Common.createToastDialog(ServicesDetails.this,stateinfo, 0, false).show();
		    		}
		    		
	            } catch (Exception e) {
	            	Common.createToastDialog(ServicesDetails.this,"数据错误，请稍后再试", 2000, false).show();
	            	
	            }
	    	}

	   	    public void onFailure(Throwable e) {
	   	    	Common.createToastDialog(ServicesDetails.this,"网络异常，请稍后再试", 2000, false).show();
	   	    }
	   	    
	   	    // onFinish runs after both success and failure, so the loading dialog and the button
	   	    // are always restored.
	   	    public void onFinish(){
	   	    	dialog_loading.dismiss();
	   	    	bt_popup_complaint.setEnabled(true);
	   	    }
		});

	}
	
	/*绑定*/
	public void bindServicesDetails(){
		
		// The report button is hidden while the details load and is shown again in onFinish,
		// whether the request succeeded or failed.
		bt_report.setVisibility(View.GONE);
		
		String keycode = Common.getDateTime();  
		RequestParams params = new RequestParams();
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("serviceid",this.serviceid);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getServiceDetailsUrl, params, new JsonHttpResponseHandler(){
			
			public void onSuccess(JSONArray jsonArray) {        
	    		try {
	    			
	            	//获取返回状态
	    			String state = jsonArray.getJSONObject(0).getString("state");         	
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
		    		// A non-success state, a missing key, or a malformed value makes the catch or
		    		// else branch toast and finish the activity. The screen is never left
		    		// half-filled.
		    		if(state.equals("success")){//加载

		    			String _id = jsonArray.getJSONObject(0).getString("id");
		    			String _title = Common.DecodeJsonContent(jsonArray.getJSONObject(0).getString("title"));
		    			String _pubdate = jsonArray.getJSONObject(0).getString("pubdate");
		    			String _contents = Common.DecodeJsonContent(jsonArray.getJSONObject(0).getString("contents"));
		    			String _username = jsonArray.getJSONObject(0).getString("username");
		    			String _userid = jsonArray.getJSONObject(0).getString("userid");
		    			String _userphoto = jsonArray.getJSONObject(0).getString("userphoto");
		    			String _latlng = jsonArray.getJSONObject(0).getString("latlng");
		    			String _name = jsonArray.getJSONObject(0).getString("name");
		    			String _tel = jsonArray.getJSONObject(0).getString("tel");
		    			String _address = jsonArray.getJSONObject(0).getString("address");
		    			String _sortid = jsonArray.getJSONObject(0).getString("sortid");
		    			String _isextend = jsonArray.getJSONObject(0).getString("isextend");
		    			String _isforever = jsonArray.getJSONObject(0).getString("isforever");
		    			String _servicestate = jsonArray.getJSONObject(0).getString("servicestate");
		    			String _price= jsonArray.getJSONObject(0).getString("price");
		    			
		    			shareImage = jsonArray.getJSONObject(0).getString("cover");
		    			shareTitle = _title;
		    			shareUrl = "http://www.servicehub.example/share.aspx?m="+spUtil.getUserId()+"&reto=service."+_id;
		    			/*详情参数*/
		    			servicelatlng=_latlng;
		    			// In the images string, every "#1" is replaced by a double quote before it
		    			// is parsed as a JSON array. For example, [{#1url#1:#1a.jpg#1}] becomes
		    			// [{"url":"a.jpg"}]. gestureImageShow reads "url" from each element.
		    			jsonImages = new JSONArray(jsonArray.getJSONObject(0).getString("images").replace("#1","\""));
		    			
		    			/*显示内容*/		    	
		    			tv_address.setText(ToDBC("地址:"+_address));
		    			tv_name.setText(ToDBC("联系:"+_name));
		    			tv_services_title.setText(ToDBC(_title));
		    			tv_tel.setText(ToDBC("电话:"+ _tel));
		    			sv_details.setVisibility(View.VISIBLE);
		    			
		    			// Only the exact string "true" selects the permanent label. Any other
		    			// value shows the seven-day label.
		    			if(_isforever.equals("true")){
		    				tv_type.setText("永久有效");
		    			}else{
		    				tv_type.setText("七天有效");
		    			}
		    			
		    			//与我的距离
		    			double distance = Common.getDistance(Double.valueOf(spUtil.getLatlng().split(",")[0]), Double.valueOf(spUtil.getLatlng().split(",")[1]), Double.valueOf(_latlng.split(",")[0]), Double.valueOf(_latlng.split(",")[1]));
		    			tv_distance.setText(distance+"km");

		    			//网页内容
		    			WebSettings settings = wvc_details.getSettings();
		    			// A wide viewport with overview mode fits the HTML to the screen width.
		    			// File access stays off, and the two file-URL settings exist only from API
		    			// 16 on, hence the version check.
		    			settings.setUseWideViewPort(true);
		    			settings.setLoadWithOverviewMode(true);	
		    			settings.setJavaScriptEnabled(true);
		    			settings.setAllowFileAccess(false);
		    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		    				settings.setAllowFileAccessFromFileURLs(false);
		    				settings.setAllowUniversalAccessFromFileURLs(false);
		    			}
		    			settings.setDefaultFontSize(16);
		    			// The HTML string is loaded with a null base URL, so the body's relative
		    			// links have no base to resolve against.
		    			wvc_details.loadDataWithBaseURL(null, _contents, "text/html", "utf-8", null);
		    					
		    		}else{
		    			Common.createToastDialog(ServicesDetails.this,"数据错误，请稍后再试", 2000, false).show();
    		    		finish();
		    		}
	            } catch (Exception e) {
	            	Common.createToastDialog(ServicesDetails.this,"数据错误，请稍后再试", 2000, false).show();
	            	Log.e("====", "==="+e.getMessage());
	            	finish();
	            }
	    	}
	   	    public void onFailure(Throwable e) {
	   	    	Common.createToastDialog(ServicesDetails.this,"网络异常，请稍后再试", 2000, false).show();
	   	    	finish();
	   	    }
	   	    // onFinish also runs after finish() was called on error, so the report button is made
	   	    // visible on a closing screen too.
	   	    public void onFinish(){
	   	    	bt_report.setVisibility(View.VISIBLE);
	   	    }
		});	
	}

	/*将全角字符转为半角*/
	public static String ToDBC(String input) {
		// Maps full-width characters to their ASCII forms per Unicode. The ideographic space
		// U+3000 (12288) becomes a plain space. Characters from 65281 to 65374 (U+FF01 to U+FF5E)
		// shift down by 65248 into 33 to 126; for example, 'Ａ' (65313) becomes 'A' (65).
		// Everything else is left as is.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}


	/**
	 * 手势图片浏览
	 */
	@JavascriptInterface
	public void gestureImageShow(String imageIndex) {
		// Methods called from JavaScript run off the main thread, so all view and popup work is
		// posted to the UI thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Any viewer that is already open is closed first, so repeated calls from the page
				// never stack popups.
				if(popupGestureImage!=null){
        			popupGestureImage.dismiss();
        		}
			
        		// If the service has no images, nothing is shown at all.
        		if(jsonImages.length()>0){
        		
					try {
						imagesList.clear();
						for (int i = 0; i < jsonImages.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("url", jsonImages.getJSONObject(i).getString("url"));
							imagesList.add(map);
						}
						// The label starts at "1/N". Moving to another page below triggers
						// onPageSelected, which rewrites it.
						tv_image_show.setText((1)+"/"+imagesList.size());
						
						AdapterGestureImageView adapter_gesture = new AdapterGestureImageView(ServicesDetails.this,imagesList);
		        		vp_images.setAdapter(adapter_gesture);
						
					} catch (Exception e) {
							
					}
					// imageIndex arrives as a string from the page and is parsed as the zero-based
					// page to open. For example, "2" with five images shows the third image and
					// the label "3/5".
					vp_images.setCurrentItem(Integer.valueOf(imageIndex));
			        
				
	        		popupGestureImage = new PopupWindow(v_gesture,Common.getWindowWidth(ServicesDetails.this),LayoutParams.MATCH_PARENT);
	        		popupGestureImage.setFocusable(true);	
	        		popupGestureImage.setOutsideTouchable(true);
	        		popupGestureImage.setBackgroundDrawable(new BitmapDrawable());
	        		popupGestureImage.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
	        		
	        	}
			
			}
		});
		

	}
	
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}


	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}


	@Override
	public void onPageSelected(int index) {
		// The label is built from the page index modulo the list size, plus one. For example,
		// index 4 with three images gives "2/3", and index 0 gives "1/3".
		tv_image_show.setText(((index%imagesList.size())+1)+"/"+imagesList.size());
	}
	
	
	
}
