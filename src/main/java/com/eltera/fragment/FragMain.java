/*
 * Builds the home screen's header (search box, QR scan button, location and category buttons,
 * three tabs) above a content area, and swaps a child fragment into that area for each tab. The
 * field selectFragment holds the current tab as "shopping", "forum" or "service". onCreateView
 * starts it on shopping, onClick changes it, and the search key handler, the category button and
 * the scan result all read it to pick the matching search activity or dialog. Switching tabs calls
 * restoreBts to reset every tab before the chosen one is highlighted. Typed searches and scanned
 * QR codes both open a search activity that receives the text under the "key" extra.
 */
package com.eltera.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.weplay.GoodsSearch;
import com.eltera.weplay.MainKaqi;
import com.eltera.weplay.MapLocation;
import com.eltera.weplay.R;
import com.eltera.weplay.ServiceSearch;
import com.eltera.weplay.TopicSearch;
import com.eltera.weplay.util.Common;
import com.zxing.activity.CaptureActivity;

/**
 * 首页fragment，在头部下方加载购物、话题、服务的具体内容
 *
 */
public class FragMain extends Fragment implements View.OnClickListener{

	LinearLayout bt_location;		//地点
	LinearLayout bt_category;		//分类
	TextView bt_shopping;			//购物
	TextView bt_forum;				//话题
	TextView bt_service;			//服务	
	EditText et_search;				//搜索栏
	ImageView iv_qrcode;			//二维码扫描
	LinearLayout ll_content;		//用于加载底下的具体内容
	/**
	 * Starts as shopping to match the tab highlighted and the fragment loaded in onCreateView;
	 * onClick changes it only when a different tab is clicked.
	 */
	private String selectFragment = "shopping";		//当前选中的Fragemnt
	LinearLayout layoutHead;
	
	public PopupWindow popupCategory;				//分类弹出菜单
	
	/**
	 * Passed to startActivityForResult for the scanner and compared in onActivityResult, so any
	 * result arriving with request code 0 is handled as a scan.
	 */
	int requestCode_Qrcode = 0;						//二维码扫描码
	
	RelativeLayout rl_head_bg;						//头部模块，购物、服务等Fragment都使用此头部模块
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View layout = inflater.inflate(R.layout.fragment_main, container,false);
		ll_content = (LinearLayout) layout.findViewById(R.id.ll_content);
		layoutHead = (LinearLayout) layout.findViewById(R.id.head);
		// The header is inflated on its own and put into the head container after clearing it, so
		// the container holds only this one header.
		View head = inflater.inflate(R.layout.head_frag_main, null);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		
		rl_head_bg = (RelativeLayout) head.findViewById(R.id.rl_head_bg);
		
		et_search = (EditText) head.findViewById(R.id.et_search);
		
		iv_qrcode = (ImageView) head.findViewById(R.id.iv_qrcode);
		iv_qrcode.setOnClickListener(this);
		bt_category = (LinearLayout) head.findViewById(R.id.bt_category);
		bt_location = (LinearLayout) head.findViewById(R.id.bt_location);
		bt_location.setOnClickListener(this);
		bt_category.setOnClickListener(this);
		
		// While the box has focus the hint is removed; on losing focus with empty or
		// whitespace-only text, the hint for the current tab is restored, and if text remains the
		// hint stays empty.
		et_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) {
					et_search.setHint(null);
				} 
				else {
					if (et_search.getText().toString().trim().length() == 0) {
						if (selectFragment == "shopping") {
							et_search.setHint("搜索商品");
						}else if (selectFragment == "forum") {
							et_search.setHint("搜索话题");
						}else if (selectFragment == "service") {
							et_search.setHint("搜索服务");
						}
					}
				}
			}
		});
		// Acts only on the Enter key-down: trims the text and opens the current tab's search
		// activity with it as the "key" extra. Returning false leaves every key, Enter included,
		// to further handling.
		et_search.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				if(arg1 == KeyEvent.KEYCODE_ENTER && arg2.getAction() == KeyEvent.ACTION_DOWN){
					String key = et_search.getText().toString().trim();
					if (key.length() != 0) {
						//隐藏软键盘 
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
				        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),  
				                InputMethodManager.HIDE_NOT_ALWAYS);  
				        
				        if (selectFragment == "shopping") {
				        	Bundle data = new Bundle();
				    		data.putString("key", key);
				    		Intent intent = new Intent(getActivity(),GoodsSearch.class);
				    		intent.putExtras(data);
				    		getActivity().startActivity(intent);
						}else if (selectFragment == "forum") {
							Bundle data = new Bundle();
				    		data.putString("key", key);
				    		Intent intent = new Intent(getActivity(),TopicSearch.class);
				    		intent.putExtras(data);
				    		getActivity().startActivity(intent);
						}else if (selectFragment == "service") {
							Bundle data = new Bundle();
				    		data.putString("key", key);
				    		Intent intent = new Intent(getActivity(),ServiceSearch.class);
				    		intent.putExtras(data);
				    		getActivity().startActivity(intent);
						}
						
						
					}else {
						// Input that is empty after trimming, such as "   ", shows a toast dialog
						// and starts no search.
						Common.createToastDialog(getActivity(), "搜索内容不能为空", 2000, false).show();
					}
				}
				return false;
			}
		});
		
		bt_shopping = (TextView) head.findViewById(R.id.bt_shopping);
		bt_forum = (TextView) head.findViewById(R.id.bt_forum);
		bt_service = (TextView) head.findViewById(R.id.bt_service);
		bt_forum.setOnClickListener(this);
		bt_shopping.setOnClickListener(this);
		bt_service.setOnClickListener(this);
		// Shopping starts selected, matching the initial selectFragment and the fragment committed
		// just below.
		bt_shopping.setBackgroundResource(R.drawable.button_selector_hover);//选中为hover
		bt_shopping.setTextColor(Color.parseColor("#ff4400"));
		
		// The child fragment manager keeps the tab fragments inside this fragment, and replace
		// swaps out whatever ll_content currently shows.
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		FragMainShopping fragMainShopping = new FragMainShopping();
		transaction.replace(R.id.ll_content, fragMainShopping);
		transaction.commit();
		
		return layout;
	}

	@Override
	public void onClick(View v) {
		// A transaction is begun on every click, but only the tab branches commit it, and only
		// when the tab actually changes.
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		switch (v.getId()) {
		// Opens the category dialog fragment that belongs to the current tab.
		case R.id.bt_category:
			if (selectFragment == "shopping") {
				new FragDialogShopping().show(getChildFragmentManager(), "");
			}else if (selectFragment == "forum") {
				new FragDialogForum().show(getChildFragmentManager(), "");
			}else if (selectFragment == "service") {
				new FragDialogService().show(getChildFragmentManager(), "");
			}
			break;
		case R.id.iv_qrcode:
			Intent openCameraIntent = new Intent(getActivity(),CaptureActivity.class);
			startActivityForResult(openCameraIntent, requestCode_Qrcode);
			break;
		case R.id.bt_location:
			Intent intent = new Intent(getActivity(),MapLocation.class);
			startActivity(intent);
			break;
		case R.id.bt_shopping:
			// Clicking the tab that is already selected does nothing, so its fragment is not
			// recreated.
			if (!selectFragment.equals("shopping")) {
				restoreBts();
				bt_shopping.setBackgroundResource(R.drawable.button_selector_hover);//选中为hover
				bt_shopping.setTextColor(Color.parseColor("#ff4400"));
				selectFragment = "shopping";
				et_search.setHint("搜索商品");
				FragMainShopping fragMainShopping = new FragMainShopping();
				transaction.replace(R.id.ll_content, fragMainShopping);
				transaction.commit();
				// The footer of MainKaqi is shown only on the shopping tab; the forum and service
				// branches hide it.
				MainKaqi.getInstance().foot.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.bt_forum:
			if (!selectFragment.equals("forum")) {
				restoreBts();
				bt_forum.setBackgroundResource(R.drawable.button_selector_hover);//选中为hover
				bt_forum.setTextColor(Color.parseColor("#ff4400"));
				selectFragment = "forum";
				MainKaqi.getInstance().foot.setVisibility(View.GONE);
				et_search.setHint("搜索话题");
				FragMainForum fragMainForum= new FragMainForum();
				transaction.replace(R.id.ll_content, fragMainForum);
				transaction.commit();
			}
			break;
		case R.id.bt_service:
			if (!selectFragment.equals("service")) {
				restoreBts();
				bt_service.setBackgroundResource(R.drawable.button_selector_hover);//选中为hover
				bt_service.setTextColor(Color.parseColor("#ff4400"));
				selectFragment = "service";
				MainKaqi.getInstance().foot.setVisibility(View.GONE);
				et_search.setHint("搜索服务");
				FragMainService fragMainService= new FragMainService();
				transaction.replace(R.id.ll_content, fragMainService);
				transaction.commit();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 恢复头部切换按钮的默认样式
	 */
	public void restoreBts() {
		// Sets all three tabs to button_selector with grey text; each tab branch in onClick calls
		// this first and then highlights just the chosen tab.
		bt_forum.setBackgroundResource(R.drawable.button_selector);
		bt_service.setBackgroundResource(R.drawable.button_selector);
		bt_shopping.setBackgroundResource(R.drawable.button_selector);
		bt_forum.setTextColor(Color.parseColor("#666666"));
		bt_service.setTextColor(Color.parseColor("#666666"));
		bt_shopping.setTextColor(Color.parseColor("#666666"));
	}

	/**
	 * 二维码扫描返回的结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful scan is handled: the scanner's "result" string becomes the search key
		// for the current tab's search activity, just as a typed search does on Enter. Other
		// result codes are ignored.
		if (requestCode == requestCode_Qrcode) {					//二维码返回
			if (resultCode == getActivity().RESULT_OK) {
				String scanResult = data.getExtras().getString("result");
				
				if (selectFragment == "shopping") {
					Bundle _data = new Bundle();
		    		_data.putString("key", scanResult);
		    		Intent intent = new Intent(getActivity(),GoodsSearch.class);
		    		intent.putExtras(_data);
		    		getActivity().startActivity(intent);
				} else if (selectFragment == "forum") {
					Bundle _data = new Bundle();
		    		_data.putString("key", scanResult);
		    		Intent intent = new Intent(getActivity(),TopicSearch.class);
		    		intent.putExtras(_data);
		    		getActivity().startActivity(intent);
				} else if (selectFragment == "service") {
					Bundle _data = new Bundle();
		    		_data.putString("key", scanResult);
		    		Intent intent = new Intent(getActivity(),ServiceSearch.class);
		    		intent.putExtras(_data);
		    		getActivity().startActivity(intent);
				}
				
			}
		}
	}
}
