/*
 * Shows one topic or activity post: its author, HTML body, images, favourite and join buttons, and
 * a paged list of replies with a box for writing new ones. onCreate inflates the header, footer,
 * detail and popup layouts, wires their listeners, then calls bindTopicDetails. Once that succeeds
 * it sets `type` and `authorid`, renders the details and calls bindReply. bindReply fills
 * `replyList` and installs the adapter and the pull-up listener that drives loadMoreData.
 * insertReply and loadMoreData then extend the same `replyList`, using the `topId` and `bottomId`
 * cursors. Every server call sends a fresh `keycode` together with the user id encrypted under
 * that same `keycode`.
 */
package com.eltera.weplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.eltera.weplay.util.AdapterEmotions;
import com.eltera.weplay.util.AdapterGestureImageView;
import com.eltera.weplay.util.AdapterTopicReply;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.ImageLoaderCorner;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.eltera.weplay.util.WebViewCustomer;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class Topic extends Activity implements OnClickListener,  OnPageChangeListener
{
	/**
	 * Log tag; only bindEmoticons writes with it, logging the raw emoticon JSON.
	 */
	String TAG = "==Topic==";
	// *********************************************************
	// 网络请求 url
	// *********************************************************
	String getTopicUrl = "http://api.app.example/android/2014-10-10/getTopicDetails.aspx";
	String getReplyUrl = "http://api.app.example/android/2014-10-10/getTopicReplyList.aspx";
	String insertReplyUrl = "http://api.app.example/android/2014-10-10/insertTopicReply.aspx";
	String insertFavoriteUrl = "http://api.app.example/android/2014-10-10/insertFavorite.aspx";
	String insertActivityUrl = "http://api.app.example/android/2014-10-10/insertActivityJoin.aspx";
	String insertComplaintUrl = "http://api.app.example/android/2014-10-10/insertComplaint.aspx";
	JSONArray jsonReply = new JSONArray();
	/**
	 * Id of the reply at the head of `replyList`. bindReply and insertReply set it; it stays 0
	 * while no reply has been loaded. insertReply sends it as `topid`, and both insertReply and
	 * loadMoreData clear `replyList` when it is still 0, which drops the placeholder row bindReply
	 * adds for an empty list.
	 */
	int topId = 0;
	/**
	 * Id of the last reply fetched so far. bindReply sets it from its last item and every
	 * loadMoreData page advances it; loadMoreData sends it as `bottomid` to ask for the next page.
	 */
	int bottomId = 0;
	/**
	 * Parsed again from the raw emoticons resource each time the panel is opened, then copied into
	 * `emoticonsList` as id/emo maps for AdapterEmotions.
	 */
	JSONArray jsonEmoticons = new JSONArray();
	ArrayList<HashMap<String, String>> emoticonsList = new ArrayList<HashMap<String, String>>();
	/**
	 * Set from the `images` field of the details response. gestureImageShow turns it into
	 * `imagesList` (one map with a `url` key per image) for the zoom pager; onPageSelected uses
	 * the list size as the total.
	 */
	JSONArray jsonImages = new JSONArray();
	ArrayList<HashMap<String, String>> imagesList = new ArrayList<HashMap<String, String>>();
	/**
	 * Category sent with a complaint. The three sort rows overwrite it with their label text; if
	 * no row is tapped, this default literal is sent.
	 */
	String complaintSort = "广告";
	// *********************************************************
	// 变量定义
	// *********************************************************
	// 小组ID
	String groupid;
	String groupname;
	String groupphoto;
	// 网页类型 话题topic 活动activity
	String type;
	// 活动ID
	String topicid;
	// 发布者ID
	String authorid;
	// 下拉刷新列表
	PullToRefreshListView mPullToRefreshListView;
	PullToRefreshBase<ListView> mRefreshView;
	ListView mListView;
	// 话题详情
	View v_details;
	// 举报页面
	View v_popup_complaint;
	PopupWindow popup_complaint;
	// 标题栏
	View head;
	LinearLayout layoutHead;
	// 话题底部 包括按钮 文本框
	View foot;
	LinearLayout layoutFoot;
	// listview 顶部header
	View header_topic;
	// 话题图像手势放大
	View v_gesture;
	PopupWindow popupGestureImage;
	// Layout
	RelativeLayout rl_body;
	LinearLayout ll_topic_box;
	LinearLayout ll_topic_button_ctrl;
	// Button
	TextView tv_topic_title;
	TextView tv_title;
	LinearLayout bt_goback;
	LinearLayout bt_more;
	LinearLayout bt_reply;
	TextView bt_chat_send;
	TextView tv_reply_to;
	TextView bt_reply_cancel;
	TextView tv_reply_hidden;
	RelativeLayout rl_reply_to;
	ImageView iv_chat_emoticons;
	LinearLayout bt_addfav;
	LinearLayout bt_comments;
	LinearLayout bt_share;
	TextView bt_topic_join;
	TextView bt_addfav_text;
	TextView bt_comments_text;
	TextView tv_groupname;

	RelativeLayout bt_group;

	TextView tv_author;
	ImageView iv_sex;
	TextView tv_pubdate;
	// webview
	WebViewCustomer wvc_details;
	// 头像
	ImageView ivc_photo;
	// 图像手势放大
	ViewPager vp_images;
    /**
     * Shows the pager position as "current/total"; gestureImageShow and onPageSelected write it.
     */
    TextView tv_image_show;
	// 图像下载按钮
	ImageView bt_image_download;
	// Edittext
	EditText et_chat_msg;
	EditText et_popup_complaint;

	GridView gv_emoticons;
	AdapterEmotions adapter_emotions;
	HorizontalScrollView hsv_emoticons;

	RelativeLayout bt_sort1;
	RelativeLayout bt_sort2;
	RelativeLayout bt_sort3;
	LinearLayout bt_popup_complaint_goback;
	TextView bt_popup_complaint;

	ImageView bt_sort1_icon;
	ImageView bt_sort2_icon;
	ImageView bt_sort3_icon;

	TextView bt_sort1_text;
	TextView bt_sort2_text;
	TextView bt_sort3_text;

	// listview
	ArrayList<HashMap<String, String>> replyList;
	/**
	 * Created in bindReply over `replyList`. insertReply and loadMoreData change that same list
	 * and call notifyDataSetChanged, so the list is never swapped out after this point.
	 */
	AdapterTopicReply adapter_reply;

	// LayoutInflate
	LayoutInflater inflater;
	// 对话框
	Dialog dialog_loading;
	// 加载图像
	ImageLoaderCorner imageLoader;
	// 存储本地缓存
	SharedPreferenceUtil spUtil;

    // 分享内容
    String shareTitle = "";
    /**
     * Share fields are filled by bindTopicDetails. shareImage changes only when the response has a
     * non-empty cover, so otherwise the share carries its previous value.
     */
    String shareImage = "";
    String shareText = "";
    String shareUrl = "";

	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);

        // Any exception while wiring views is shown as a toast, but the activity stays open. A
        // failure before bindTopicDetails leaves the page half built with no request sent.
        try{
			BaiduLocation.getInstance().addActivity(Topic.this);
			// *********************************************************
			// 用于动态加载布局
			// *********************************************************
			inflater = LayoutInflater.from(this);
			// *********************************************************
			// 控件绑定
			// *********************************************************
			rl_body = (RelativeLayout)findViewById(R.id.rl_body);

			// The inflated head replaces whatever the layout's head container held; the title text
			// and goback/more buttons are looked up inside it.
			head = inflater.inflate(R.layout.head_topic, null);
			layoutHead = (LinearLayout)findViewById(R.id.head);
			layoutHead.removeAllViews();
			layoutHead.addView(head);
			// 标题
			tv_title = (TextView)head.findViewById(R.id.tv_title);
			tv_title.setText("话题");
			// 返回按钮
			bt_goback = (LinearLayout)head.findViewById(R.id.bt_goback);
			bt_goback.setOnClickListener(this);
            bt_more = (LinearLayout)head.findViewById(R.id.bt_more);
            // The "more" button opens the complaint popup; showPopupComplaint rebuilds the window
            // on every tap.
            bt_more.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showPopupComplaint();
                }
            });
			// 底部
			foot = inflater.inflate(R.layout.foot_topic, null);
			layoutFoot = (LinearLayout)findViewById(R.id.foot);
			layoutFoot.removeAllViews();
			layoutFoot.addView(foot);
			// The footer with the reply box stays hidden until bindTopicDetails checks the topic
			// state. For a closed topic it remains hidden, so nobody can reply.
			foot.setVisibility(View.GONE);

			// *********************************************************
			// 底部文本框 按钮 其他控件 按钮绑定
			// *********************************************************
			et_chat_msg = (EditText)foot.findViewById(R.id.et_chat_msg);
			bt_chat_send = (TextView)foot.findViewById(R.id.bt_chat_send);
			bt_chat_send.setOnClickListener(this);
			// 表情图标
			iv_chat_emoticons = (ImageView)foot.findViewById(R.id.iv_chat_emoticons);
			iv_chat_emoticons.setOnClickListener(this);
			gv_emoticons = (GridView)foot.findViewById(R.id.gv_emo);
			hsv_emoticons = (HorizontalScrollView)foot.findViewById(R.id.hsv_emoticons);

            tv_reply_to = (TextView)foot.findViewById(R.id.tv_reply_to);
            rl_reply_to = (RelativeLayout)foot.findViewById(R.id.rl_reply_to);
            bt_reply_cancel = (TextView)foot.findViewById(R.id.bt_reply_cancel);
            tv_reply_hidden = (TextView)foot.findViewById(R.id.tv_reply_hidden);

			// Cancelling a targeted reply clears the hidden suffix, hint, target label and
			// send-button text. These are the same views handed to AdapterTopicReply, so the next
			// send becomes a plain comment again.
			bt_reply_cancel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					tv_reply_hidden.setText("");
					et_chat_msg.setHint("请输入评论内容");
					tv_reply_to.setText("");
					rl_reply_to.setVisibility(View.GONE);
                    bt_chat_send.setText("评论");
				}
			});

			// *********************************************************
			// 话题详情 包括 头像 用户名 标签 详情 图像 按钮等
			// *********************************************************
			header_topic = inflater.inflate(R.layout.header_topic_listview, null);
			ll_topic_box = (LinearLayout)header_topic.findViewById(R.id.ll_topic_box);
			ll_topic_button_ctrl = (LinearLayout)header_topic.findViewById(R.id.ll_topic_button_ctrl);
			tv_topic_title = (TextView)header_topic.findViewById(R.id.tv_topic_title);
			bt_addfav = (LinearLayout)header_topic.findViewById(R.id.bt_addfav);
			bt_comments = (LinearLayout)header_topic.findViewById(R.id.bt_comments);
            bt_comments_text = (TextView)header_topic.findViewById(R.id.bt_comments_text);
            bt_share = (LinearLayout)header_topic.findViewById(R.id.bt_share);
            // ShareSDK is initialised on each tap, then the one-key share dialog opens with the
            // title, text, URL and image gathered in bindTopicDetails.
            bt_share.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ShareSDK.initSDK(Topic.this);
                    OnekeyShare oks = new OnekeyShare();
                    oks.setTitle(shareTitle);
                    oks.setText(shareText);
                    oks.setTitleUrl(shareUrl);
                    oks.setUrl(shareUrl);
                    oks.setImageUrl(shareImage);

                    // 启动分享GUI
                    oks.show(Topic.this);
                }
            });
			bt_addfav_text = (TextView)header_topic.findViewById(R.id.bt_addfav_text);
			bt_group = (RelativeLayout)header_topic.findViewById(R.id.bt_group);
			tv_groupname = (TextView)header_topic.findViewById(R.id.tv_groupname);

			// Toggles the favourite. A user id of "1000" is sent to Login instead; whether the
			// result is add or remove is decided by the server's statecode in insertFavorite.
			bt_addfav.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (spUtil.getUserId().equals("1000")) // 未登录
					{
						Intent intent = new Intent(Topic.this, Login.class);
						startActivity(intent);
					}
					else
					{
						insertFavorite();
					}
				}
			});

			bt_topic_join = (TextView)header_topic.findViewById(R.id.bt_topic_join);
			// Same login gate as the favourite button. Joining or leaving is decided by the
			// server's response in insertActivityJoin.
			bt_topic_join.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (spUtil.getUserId().equals("1000")) // 未登录
					{
						Intent intent = new Intent(Topic.this, Login.class);
						startActivity(intent);
					}
					else
					{
						insertActivityJoin();
					}
				}
			});

			// *********************************************************
			// 创建投诉弹出
			// *********************************************************
			v_popup_complaint = inflater.inflate(R.layout.popup_complaint, null);

			bt_sort1 = (RelativeLayout)v_popup_complaint.findViewById(R.id.bt_sort1);
			// The sort rows act as a single choice: each stores its label in complaintSort and
			// marks only its own icon. The icon and text fields are assigned a few lines below,
			// which is soon enough because a click cannot arrive until onCreate has returned.
			bt_sort1.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					complaintSort = bt_sort1_text.getText().toString();
					bt_sort1_icon.setImageResource(R.drawable.icon_blue_select);
					bt_sort2_icon.setImageResource(R.drawable.icon_select);
					bt_sort3_icon.setImageResource(R.drawable.icon_select);
				}
			});

			bt_sort2 = (RelativeLayout)v_popup_complaint.findViewById(R.id.bt_sort2);
			bt_sort2.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					complaintSort = bt_sort2_text.getText().toString();
					bt_sort1_icon.setImageResource(R.drawable.icon_select);
					bt_sort2_icon.setImageResource(R.drawable.icon_blue_select);
					bt_sort3_icon.setImageResource(R.drawable.icon_select);
				}
			});

			bt_sort3 = (RelativeLayout)v_popup_complaint.findViewById(R.id.bt_sort3);
			bt_sort3.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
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
			bt_sort2_text = (TextView)v_popup_complaint.findViewById(R.id.bt_sort2_text);
			bt_sort3_text = (TextView)v_popup_complaint.findViewById(R.id.bt_sort3_text);

			bt_popup_complaint_goback = (LinearLayout)v_popup_complaint.findViewById(R.id.bt_popup_complaint_goback);
			// Closes the complaint popup if one has been shown; the null check covers a tap before
			// the first showPopupComplaint.
			bt_popup_complaint_goback.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (popup_complaint != null)
					{
						popup_complaint.dismiss();
					}
				}
			});
			et_popup_complaint = (EditText)v_popup_complaint.findViewById(R.id.et_popup_complaint);
			bt_popup_complaint = (TextView)v_popup_complaint.findViewById(R.id.bt_popup_complaint);
			// Reads the sort and the trimmed text when the button is tapped. A logged-out user
			// goes to Login and nothing is posted.
			bt_popup_complaint.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String sort = complaintSort;
					String contents = et_popup_complaint.getText().toString().trim();
					if (spUtil.getUserId().equals("1000")) // 未登录
					{
						Intent intent = new Intent(Topic.this, Login.class);
						startActivity(intent);
					}
					else
					{
						postComplaint(sort,contents);
					}
				}
			});

			// *********************************************************
			// 其他布局控件
			// *********************************************************
			v_details = inflater.inflate(R.layout.item_topic_details, null);
			bt_reply = (LinearLayout)v_details.findViewById(R.id.bt_reply);
			// Starts a plain comment on the topic itself. It resets any reply-to target the
			// adapter may have set, then focuses the input and asks the IME to show the keyboard.
			bt_reply.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					tv_reply_hidden.setText("");
					et_chat_msg.setHint("请输入评论内容");
					tv_reply_to.setText("");
					rl_reply_to.setVisibility(View.GONE);
					bt_chat_send.setText("评论");
					et_chat_msg.setFocusable(true);
					et_chat_msg.setFocusableInTouchMode(true);
					et_chat_msg.requestFocus();
					et_chat_msg.requestFocusFromTouch();
					InputMethodManager inputManager = (InputMethodManager)(et_chat_msg.getContext()).getSystemService(INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(et_chat_msg, 0);
				}
			});
			tv_author= (TextView)v_details.findViewById(R.id.tv_author);
			tv_pubdate = (TextView)v_details.findViewById(R.id.tv_pubdate);
			ivc_photo = (ImageView)v_details.findViewById(R.id.ivc_photo);
			// Opens the author's profile. authorid is set only after bindTopicDetails succeeds, so
			// a tap before that passes a null id.
			ivc_photo.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {
					Bundle data = new Bundle();
					data.putString("id", authorid);
					Intent i = new Intent(Topic.this, User.class);
					i.putExtras(data);
					startActivity(i);
				}
			});
			iv_sex = (ImageView)v_details.findViewById(R.id.iv_sex);
			wvc_details = (WebViewCustomer)v_details.findViewById(R.id.wvc_details);
			// Lets script in the detail HTML call this activity's @JavascriptInterface methods
			// (gestureImageShow) under the name "ijavascript".
			wvc_details.addJavascriptInterface(this, "ijavascript");
			wvc_details.getSettings().setJavaScriptEnabled(true);

			// *********************************************************
			// 查看图像的手势放大页面
			// *********************************************************
			v_gesture = inflater.inflate(R.layout.popup_gestrue_image_view, null);
            tv_image_show = (TextView)v_gesture.findViewById(R.id.tv_image_show);
			bt_image_download = (ImageView)v_gesture.findViewById(R.id.bt_image_download);
			vp_images = (ViewPager)v_gesture.findViewById(R.id.vp_images);
			// This activity's onPageSelected updates the "n/total" counter as the user swipes
			// between zoomed images.
			vp_images.setOnPageChangeListener(this);

			// *********************************************************
			// 添加布局
			// *********************************************************
			ll_topic_box.removeAllViews();
			ll_topic_box.addView(v_details);

			mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
			// The inner ListView is what receives the header, the adapter and the item listener;
			// the wrapper only handles pull gestures and refresh state.
			mListView = mPullToRefreshListView.getRefreshableView();

			// *********************************************************
			// 初始化对象
			// *********************************************************
			replyList = new ArrayList<HashMap<String, String>>();
			// Must be created before bindTopicDetails, which encrypts spUtil.getUserId() for its
			// request. The click listeners above read it only when clicked.
			spUtil = new SharedPreferenceUtil(Topic.this, "loginState");

			// *********************************************************
			// 获取图像缓冲区 按尺寸缓冲图像
			// *********************************************************
			int iconWidth = 80;
			// Avatars are cached at an 80-pixel icon width and drawn with a corner radius of 40,
			// half that width.
			imageLoader = new ImageLoaderCorner(Topic.this, iconWidth);
			imageLoader.setCorner(40);

			// *********************************************************
			// 创建对话框
			// *********************************************************
			dialog_loading = Common.createLoadingDialog(Topic.this, "");

			// *********************************************************
			// 获取传值
			// *********************************************************
			Intent intent = getIntent();
			// The topic id comes from the launching intent; every request on this page sends it.
			topicid = intent.getStringExtra("id");

			// Keeps the keyboard closed when the page opens; it appears only when the input is
			// focused or bt_reply asks for it.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// *********************************************************
			// 网络请求
			// *********************************************************
			bindTopicDetails();
		}catch (Exception e){
			Common.createToastDialog(Topic.this,"" + e.getMessage(),3000,false).show();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Shared handler for goback, emoticon toggle and send. Other buttons use their own
		// anonymous listeners.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		Bundle data = new Bundle();
		switch (v.getId())
		{
			case R.id.bt_goback:
				this.finish();
				break;
			case R.id.iv_chat_emoticons:
				// The keyboard is hidden first so the emoticon panel does not compete with it for
				// space.
				imm.hideSoftInputFromWindow(et_chat_msg.getWindowToken(), 0);
				bindEmoticons();
				break;
			// 回复评论
			case R.id.bt_chat_send:
				// Sending a reply follows the same "1000" login gate as the other actions.
				if (spUtil.getUserId().equals("1000")) // 未登录
				{
					Intent intent = new Intent(Topic.this, Login.class);
					startActivity(intent);
				}
				else
				{
					imm.hideSoftInputFromWindow(et_chat_msg.getWindowToken(), 0);
					insertReply();
				}
				break;
			default:
				break;
		}
	}

	// *********************************************************
	// 弹出投诉框
	// *********************************************************
	public void showPopupComplaint()
	{
		// A new PopupWindow is built on each call around the same v_popup_complaint view. The
		// earlier window is dismissed first so the view is never hosted by two windows at once.
		if (popup_complaint != null)
		{
			popup_complaint.dismiss();
		}
		popup_complaint = new PopupWindow(v_popup_complaint, Common.getWindowWidth(this), ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置PopupWindow可获得焦点
		popup_complaint.setFocusable(true);
		// Focusable and outside-touchable, together with the background drawable below, let a tap
		// outside or the back key close the popup.
		popup_complaint.setOutsideTouchable(true);
		// 设置一个透明底色
		popup_complaint.setBackgroundDrawable(new BitmapDrawable());
		// 设置内容显示
		popup_complaint.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
	}

	// *********************************************************
	// 投诉
	// *********************************************************
	public void postComplaint(String sort,String contents){
		// The submit button stays disabled until onFinish, which runs after success and after
		// failure alike, so a second tap cannot post twice while the request is open.
		dialog_loading.show();
		bt_popup_complaint.setEnabled(false);
		// The timestamp keycode is used as the DES key for the user id and is also sent in clear,
		// so each request carries the key that matches its own encrypted id.
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("type", "topic");
		params.put("complaintid", topicid);
		params.put("contents", contents);
		params.put("title", "话题" + sort);
		params.put("complaintsort", sort);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(insertComplaintUrl, params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(JSONArray jsonArray)
			{
				try
				{
					// The server replies with an array whose first object carries state and
					// stateinfo. Only "success" clears the text and closes the popup; any other
					// state shows stateinfo and leaves the form open for another try.
					String state = jsonArray.getJSONObject(0).getString("state");
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
					String statecode = jsonArray.getJSONObject(0).getString("statecode");
					if (state.equals("success"))
					{
						et_popup_complaint.setText("");
						Common.createToastDialog(Topic.this,stateinfo,0,false).show();
						if (popup_complaint != null)
						{
							popup_complaint.dismiss();
						}
					}
					else
					{
						Common.createToastDialog(Topic.this,stateinfo,0,false).show();
					}
				}
				catch (Exception ex)
				{
					Common.createToastDialog(Topic.this,"数据错误，请稍后再试",2000,false).show();
				}
			}

			@Override
			public void onFailure(Throwable throwable)
			{
				Common.createToastDialog(Topic.this,"网络异常，请稍后再试",2000,false).show();
			}

			// Clears the loading state after both success and failure paths.
			@Override
			public void onFinish()
			{
				dialog_loading.dismiss();
				bt_popup_complaint.setEnabled(true);
			}
		});
	}

	// *********************************************************
	// webview 图像手势放大
	// *********************************************************
	@JavascriptInterface public void gestureImageShow(final String imageIndex){
		// Called by page script on a WebView background thread, so all popup and pager work is
		// posted to the UI thread.
		this.runOnUiThread(new Runnable(){
			// 重写run方法
			@Override
			public void run() {
				// 销毁弹窗
				if (popupGestureImage != null)
				{
					popupGestureImage.dismiss();
				}

				// When the topic has no images, nothing opens.
				if (jsonImages.length() > 0)
				{
					// *********************************************************
					// 图像手势放大 补入图像参数 JSON → ArrayList
					// *********************************************************
					try {
						// imagesList is rebuilt from jsonImages on each call. The adapter and
						// pager then always match the current topic's images.
						imagesList.clear();
						for (int i = 0; i < jsonImages.length(); ++i)
						{
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("url", jsonImages.getJSONObject(i).getString("url"));
							imagesList.add(map);
						}
                        // The counter starts at "1/total". If setCurrentItem below moves to
                        // another page, onPageSelected overwrites it with the right index.
                        tv_image_show.setText("1/" + imagesList.size());
						AdapterGestureImageView adapter_gesture = new AdapterGestureImageView(Topic.this, imagesList);
						vp_images.setAdapter(adapter_gesture);
					} catch (Exception ex) {

					}
					// imageIndex arrives from script as a string and is parsed to the zero-based
					// page to open, e.g. "2" opens the third image and the counter shows 3/total.
					vp_images.setCurrentItem(Integer.valueOf(imageIndex));
					// *********************************************************
					// 创建弹出窗口
					// *********************************************************
					popupGestureImage = new PopupWindow(v_gesture, Common.getWindowWidth(Topic.this), ViewGroup.LayoutParams.MATCH_PARENT);
					// 设置PopupWindow可获得焦点
					popupGestureImage.setFocusable(true);
					popupGestureImage.setOutsideTouchable(true);
					// 设置弹窗背景透明底色
					popupGestureImage.setBackgroundDrawable(new BitmapDrawable());
					// 设置内容显示
					popupGestureImage.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
				}
			}
		});
	}

	// *********************************************************
	// 表情
	// *********************************************************
	public void bindEmoticons()
	{
		// Toggles the emoticon panel; opening it rebuilds the grid each time, and any exception is
		// dropped silently, leaving the panel as it was set.
		try { if (hsv_emoticons.getVisibility() == View.VISIBLE) {
				hsv_emoticons.setVisibility(View.GONE);
			} else {
				hsv_emoticons.setVisibility(View.VISIBLE);
				// 初始化表情 来自于json资源文件
					InputStream inputStream = getResources().openRawResource(R.raw.emoticons);
					String jsonstr = Common.getStringFromInputStream(inputStream);
					Log.d(TAG,""+jsonstr);
					// The emoticon list is read from a raw JSON resource bundled with the app, not
					// fetched from the server.
					jsonEmoticons = new JSONArray(jsonstr);
					// 动态修改GridView 参数
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (jsonEmoticons.length() / 3) * 80, LinearLayout.LayoutParams.WRAP_CONTENT);
					gv_emoticons.setLayoutParams(params);
					gv_emoticons.setColumnWidth(80); // 设置列表项宽
					gv_emoticons.setHorizontalSpacing(10); // 设置列表项水平间距
					gv_emoticons.setVerticalSpacing(10); // 设置列表项垂直间距
					gv_emoticons.setStretchMode(GridView.NO_STRETCH);
					gv_emoticons.setNumColumns((int) (jsonEmoticons.length() / 3)); // 设置列数量=表情数/3

					emoticonsList.clear();
					// JSON → ArrayList
					for (int i = 0; i < jsonEmoticons.length(); ++i) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", jsonEmoticons.getJSONObject(i).getString("id"));
						map.put("emo", jsonEmoticons.getJSONObject(i).getString("emo"));
						emoticonsList.add(map);
					}
					// The adapter gets the input box and the scroll panel so a tapped emoticon can
					// be written into the message and the panel closed.
					adapter_emotions = new AdapterEmotions(Topic.this, emoticonsList, et_chat_msg, hsv_emoticons);
					gv_emoticons.setAdapter(adapter_emotions);
			}
		}catch (Exception e) {
		}
	}

	// *********************************************************
	// 网络请求 话题|活动详情
	// *********************************************************
	public void bindTopicDetails()
	{
		// The list stays hidden until the details arrive. Any non-success state, parse error or
		// network failure shows a toast and closes the activity, because the page cannot work
		// without its topic.
		dialog_loading.show();
		mPullToRefreshListView.setVisibility(View.GONE);
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("topicid", topicid);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getTopicUrl, params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(JSONArray jsonArray)
			{
				try
				{
					String state = jsonArray.getJSONObject(0).getString("state");
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
					if (state.equals("success"))
					{
						// 读取话题参数
						String _id = jsonArray.getJSONObject(0).getString("id").trim();
						String _type = jsonArray.getJSONObject(0).getString("type");
						String _title = Common.DecodeJsonContent(jsonArray.getJSONObject(0).getString("title"));
						String _pubdate = jsonArray.getJSONObject(0).getString("pubdate");
						String _favcount = jsonArray.getJSONObject(0).getString("favcount");
						String _commentcount = jsonArray.getJSONObject(0).getString("commentcount");
						String _contents = Common.DecodeJsonContent(jsonArray.getJSONObject(0).getString("contents"));

						String _isfav = jsonArray.getJSONObject(0).getString("isfav");
						String _isjoin = jsonArray.getJSONObject(0).getString("isjoin");

						String _username = jsonArray.getJSONObject(0).getString("username");
						String _userid = jsonArray.getJSONObject(0).getString("userid");
						String _usersex = jsonArray.getJSONObject(0).getString("usersex");
						String _userphoto = jsonArray.getJSONObject(0).getString("userphoto");

						String _groupname = jsonArray.getJSONObject(0).getString("groupname");
						String _groupid = jsonArray.getJSONObject(0).getString("groupid");
						String _groupphoto = jsonArray.getJSONObject(0).getString("groupphoto");

						String _cover = jsonArray.getJSONObject(0).getString("cover");
						String _state = jsonArray.getJSONObject(0).getString("topicstate");

						// The images field is JSON text in which double quotes arrive as "#1".
						// They are restored before parsing, and a parse failure falls into the
						// catch that closes the page.
						jsonImages = new JSONArray(jsonArray.getJSONObject(0).getString("images").replace("#1", "\""));

						type = _type;
						authorid = _userid;

                        tv_groupname.setText("小组：" + _groupname);
						// The group row opens the group page with this topic's group id and closes
						// this topic, so back does not return here.
						bt_group.setOnClickListener(new OnClickListener()
						{
							@Override public void onClick(View v) {
								Bundle data = new Bundle();
								data.putString("id", ""+_groupid);
								Intent intent = new Intent(Topic.this, Group.class);
								intent.putExtras(data);
								startActivity(intent);
								Topic.this.finish();
							}
						});

						bt_comments_text.setText(_commentcount);

                        shareTitle = _title;
                        // The share link combines the current user id with "topic." and the topic
                        // id.
                        shareUrl = "http://www.app.example/share.aspx?m=" + spUtil.getUserId() + "&reto=topic." + _id;
                        if(!_cover.equals("")){
                            shareImage = _cover;
                        }

						// The button labels show the opposite of the current state: "cancel
						// recommend" once favourited, "leave activity" once joined.
						if (_isfav.equals("true")){
							bt_addfav_text.setText("取消推荐");
						}
						else{
							bt_addfav_text.setText("推荐");
						}
						if (_isjoin.equals("true")){
							bt_topic_join.setText("退出活动");
						}else{
							bt_topic_join.setText("参加");
						}

						// Plain topics hide the join button. Any other type shows it and retitles
						// the head bar as an activity.
						if (type.equals("topic")){
							bt_topic_join.setVisibility(View.GONE);
						}else{
							bt_topic_join.setVisibility(View.VISIBLE);
							tv_title.setText("活动");
						}

						// Any sex value other than the male literal shows the female icon.
						if (_usersex.equals("男")){
							iv_sex.setImageResource(R.drawable.icon_male);
						}else{
							iv_sex.setImageResource(R.drawable.icon_female);
						}

						// The footer appears for every state except the closed literal.
						if (_state.equals("已关闭"))
						{
							foot.setVisibility(View.GONE);
						}
						else
						{
							foot.setVisibility(View.VISIBLE);
						}
						// 话题详情内容
						tv_author.setText(_username);
						// The title goes through ToDBC so full-width letters and spaces display as
						// their narrow forms.
						tv_topic_title.setText(ToDBC(_title));
						tv_pubdate.setText(Common.DateFomat(_pubdate));
						imageLoader.DisplayImage(_userphoto, ivc_photo);

						// 修改wap缩放
						WebSettings settings = wvc_details.getSettings();
						// Wide viewport with overview mode scales the HTML to the view width. File
						// access is turned off, and JavaScript stays on so the page can call the
						// image bridge.
						settings.setUseWideViewPort(true);
						settings.setLoadWithOverviewMode(true);
						settings.setJavaScriptEnabled(true);
						settings.setAllowFileAccess(false);
						settings.setDefaultFontSize(16);
						// 加载html内容
						wvc_details.loadDataWithBaseURL(null, _contents, "text/html", "utf-8", null);

						// Runs only after `type` is set above, because the reply request sends it.
						bindReply();

						// *********************************************************
						// 添加listview 顶部header
						// *********************************************************
						mPullToRefreshListView.setVisibility(View.VISIBLE);
						// The header is added inside this callback. bindReply's response can only
						// be handled after this callback returns, so the header is in place before
						// setAdapter runs there.
						mListView.addHeaderView(header_topic);
					}
					else
					{
						// 无数据 直接关闭页面 提示错误
						Common.createToastDialog(Topic.this,"数据错误，请稍后再试",2000,false).show();
						Topic.this.finish();
					}
				}
				catch (Exception ex)
				{
					// 无数据 直接关闭页面 提示错误
					Common.createToastDialog(Topic.this,"数据错误，请稍后再试",2000,false).show();
					Topic.this.finish();
				}
			}

			@Override
			public void onFailure(Throwable throwable)
			{
				// 无数据 直接关闭页面 提示错误
				Common.createToastDialog(Topic.this,"网络异常，请稍后再试",2000,false).show();
				Topic.this.finish();
			}

			@Override
			public void onFinish()
			{
				dialog_loading.dismiss();
			}
		});
	}

	// 全角字符转半角
	public static String ToDBC(String input)
	{
		// Works in place on a char copy and maps only two ranges. The ideographic space becomes an
		// ASCII space, and each full-width form between 65281 and 65374 drops by 65248, e.g.
		// full-width 'Ａ' (65313) becomes 'A' (65). Every other character is left as it is.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++)
		{
			// The ideographic space is handled first with continue, since it lies outside the
			// range tested below.
			if (c[i] == 12288)
			{
				c[i] = (char)32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char)(c[i] - 65248);
		}
		return new String(c);
	}

	// *********************************************************
	// 网络请求 底部评论
	// *********************************************************
	public void bindReply()
	{
		// Loads the first page of replies; "0" as bottomid asks for the start of the list.
		dialog_loading.show();
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("topicid", topicid);
		params.put("type", type);
		params.put("bottomid", "0");
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getReplyUrl, params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(JSONArray jsonArray)
			{
				try
				{
					if (jsonArray.length() > 0)
					{
						for (int i = 0; i < jsonArray.length(); ++i)
						{
							HashMap<String, String> map = new HashMap<String, String>();
							// The first item's id becomes topId and the last item's id becomes
							// bottomId. A one-item page sets both to the same id.
							if (i == 0) {
								topId = Integer.valueOf(jsonArray.getJSONObject(i).getString("id"));
							}
							if (i == jsonArray.length() - 1) {
								bottomId = Integer.valueOf(jsonArray.getJSONObject(i).getString("id"));
							}
							map.put("id", jsonArray.getJSONObject(i).getString("id"));
							map.put("userid", jsonArray.getJSONObject(i).getString("userid"));
							map.put("username", jsonArray.getJSONObject(i).getString("username"));
							map.put("userphoto", jsonArray.getJSONObject(i).getString("userphoto"));
							map.put("usersex", jsonArray.getJSONObject(i).getString("usersex"));
							map.put("title", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("title")));
							map.put("type", "isreply");
							map.put("contents", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("contents")));
							map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate"));
							replyList.add(map);
						}
					}
					else{
						// With no replies a single entry holding only an empty type is added, so
						// the list has one row. topId stays 0, which later tells insertReply and
						// loadMoreData to clear it.
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("type", "");
						replyList.add(map);
					}

					// Only pulling from the end is enabled, so refresh always means "load
					// older/more replies".
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
					// The adapter gets the reply-box views so a tap on a reply can fill in the
					// reply target, the hidden suffix and the send label that insertReply and
					// bt_reply_cancel use.
					adapter_reply = new AdapterTopicReply(Topic.this, replyList, et_chat_msg, tv_reply_to, bt_chat_send, rl_reply_to, tv_reply_hidden, spUtil.getUserId());
					mListView.setAdapter(adapter_reply);
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
						}
					});

					mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
					{
						@Override
						public void onRefresh(PullToRefreshBase<ListView> refreshView)
						{
							mRefreshView = refreshView;
							// If the activity is closing, the refresh is ended at once instead of
							// starting a request.
							if (isFinishing())
							{
								refreshView.onRefreshComplete();
							}
							else
							{
								// 只处理上拉加载更多
								if (!refreshView.isHeaderShown() && refreshView.isFooterShown())
								{
									// loadMoreData ends the refresh in its onFinish, whatever the
									// outcome.
									loadMoreData();
								}
							}
						}
					});
				}
				catch (Exception ex)
				{
					Common.createToastDialog(Topic.this,"数据错误，请稍后再试",2000,false).show();
				}
			}

			@Override
			public void onFailure(Throwable throwable)
			{
				Common.createToastDialog(Topic.this,"网络异常，请稍后再试",2000,false).show();
			}

			@Override
			public void onFinish()
			{
				dialog_loading.dismiss();
			}
		});
	}

	public void insertFavorite()
	{
		// Disabled until onFinish so repeated taps cannot send overlapping toggles.
		bt_addfav.setEnabled(false);
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("fid", topicid);
		params.put("type", type);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(insertFavoriteUrl, params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(JSONArray jsonArray)
			{
				try
				{
					if (jsonArray.length() > 0)
					{
						String state = jsonArray.getJSONObject(0).getString("state");
						String statecode = jsonArray.getJSONObject(0).getString("statecode");
						String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
						if (state.equals("success"))
						{
							// A success with any statecode other than these two leaves the label
							// unchanged and shows nothing.
							if (statecode.equals("del_success"))
							{
								bt_addfav_text.setText("推荐");
								Common.createToastDialog(Topic.this,"已取消推荐",2000,false).show();
							}
							else if (statecode.equals("add_success"))
							{
								bt_addfav_text.setText("取消推荐");
								Common.createToastDialog(Topic.this,"已推荐",2000,false).show();
							}
						}
						else
						{
							Common.createToastDialog(Topic.this,stateinfo,2000,false).show();
						}
					}
				}
				catch (Exception ex)
				{
					Common.createToastDialog(Topic.this,"数据错误，请稍后再试",2000,false).show();
				}
			}

			@Override
			public void onFailure(Throwable throwable)
			{
				Common.createToastDialog(Topic.this,"网络异常，请稍后再试",2000,false).show();
			}

			@Override
			public void onFinish()
			{
				bt_addfav.setEnabled(true);
			}
		});
	}

	public void insertActivityJoin(){
		// Mirrors insertFavorite: disabled during the request and labelled from the statecode the
		// server returns.
		bt_topic_join.setEnabled(false);
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("topicid", topicid);
		params.put("type", type);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(insertActivityUrl, params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(JSONArray jsonArray)
			{
				try
				{
					if (jsonArray.length() > 0)
					{
						String state = jsonArray.getJSONObject(0).getString("state");
						String statecode = jsonArray.getJSONObject(0).getString("statecode");
						String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
						if (state.equals("success"))
						{
							if (statecode.equals("del_success"))
							{
								bt_topic_join.setText("参加活动");
								Common.createToastDialog(Topic.this,"已退出活动",2000,false).show();
							}
							else if (statecode.equals("add_success"))
							{
								bt_topic_join.setText("退出活动");
								Common.createToastDialog(Topic.this,"已参加活动",2000,false).show();
							}
						}
						else
						{
							Common.createToastDialog(Topic.this,stateinfo,2000,false).show();
						}
					}
				}
				catch (Exception ex)
				{
					Common.createToastDialog(Topic.this,"数据错误，请稍后再试",2000,false).show();
				}
			}

			@Override
			public void onFailure(Throwable throwable)
			{
				Common.createToastDialog(Topic.this,"网络异常，请稍后再试",2000,false).show();
			}

			@Override
			public void onFinish()
			{
				bt_topic_join.setEnabled(true);
			}
		});
	}

	public void insertReply(){
		// The button is disabled and the dialog shown before validating, so the empty-input branch
		// must undo both itself, since no request (and no onFinish) follows.
		bt_chat_send.setEnabled(false);
		dialog_loading.show();

		// Input made only of spaces and newlines counts as empty.
		if (et_chat_msg.getText().toString().trim().replace("\n", "").equals("")) {
			dialog_loading.dismiss();
			bt_chat_send.setEnabled(true);
			Common.createToastDialog(this,"内容不能为空",3000,false).show();
		} else {
			// Newlines become <br/> for HTML display, and the hidden reply-to text is appended,
			// e.g. "hi\nyou" with an empty suffix is sent as "hi<br/>you".
			String contents = et_chat_msg.getText().toString().trim().replace("\n", "<br/>") + tv_reply_hidden.getText().toString().trim();
			String keycode = Common.getDateTime();

			RequestParams params = new RequestParams();
			params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
			params.put("topicid", topicid);
			params.put("type", type);
			params.put("contents", contents);
			// The current head id is sent as topid; the response's newlist is put in front of the
			// existing rows.
			params.put("topid", String.valueOf(topId));
			params.put("keycode", keycode);

			AsyncHttpUtil.post(insertReplyUrl, params, new JsonHttpResponseHandler()
			{
				@Override
				public void onSuccess(JSONArray jsonArray)
				{
					try
					{
						if (jsonArray.length() > 0)
						{
							// Clears the list when no real reply was loaded yet, which removes the
							// empty placeholder row. This runs before the state check, so it
							// happens even when the server reports failure.
							if (topId == 0) {
								replyList.clear();
							}

							String state = jsonArray.getJSONObject(0).getString("state");
							String statecode = jsonArray.getJSONObject(0).getString("statecode");
							String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");

							if (state.equals("success")) {
								et_chat_msg.setText("");
								if (hsv_emoticons.getVisibility() == View.VISIBLE)
								{
									hsv_emoticons.setVisibility(View.GONE);
								}

								// newlist is JSON text with "#1" standing for double quotes, the
								// same encoding as the topic's images.
								JSONArray jsonNewReplyList = new JSONArray(jsonArray.getJSONObject(0).getString("newlist").replace("#1", "\""));
								for (int i = 0; i < jsonNewReplyList.length(); ++i) {
									HashMap<String, String> map = new HashMap<String, String>();
									// Items are read from the end of newlist and each is inserted
									// at index 0, so the original order is kept at the head. For
									// [A,B,C] the inserts go C, then B, then A, giving [A,B,C,...]
									// and topId becomes A's id, the new head.
									if (i == 0)
									{
										topId = Integer.valueOf(jsonNewReplyList.getJSONObject(i).getString("id"));
									}
									map.put("id", jsonNewReplyList.getJSONObject(jsonNewReplyList.length() - 1 - i).getString("id"));
									map.put("type", "isreply");
									map.put("userid", jsonNewReplyList.getJSONObject(jsonNewReplyList.length() - 1 - i).getString("userid"));
									map.put("username", jsonNewReplyList.getJSONObject(jsonNewReplyList.length() - 1 - i).getString("username"));
									map.put("userphoto", jsonNewReplyList.getJSONObject(jsonNewReplyList.length() - 1 - i).getString("userphoto"));
									map.put("usersex", jsonNewReplyList.getJSONObject(jsonNewReplyList.length() - 1 - i).getString("usersex"));
									map.put("title", Common.DecodeJsonContent(jsonNewReplyList.getJSONObject(jsonNewReplyList.length() - 1 - i).getString("title")));
									map.put("contents", Common.DecodeJsonContent(jsonNewReplyList.getJSONObject(jsonNewReplyList.length() - 1 - i).getString("contents")));
									map.put("pubdate", Common.DecodeJsonContent(jsonNewReplyList.getJSONObject(jsonNewReplyList.length() - 1 - i).getString("pubdate")));
									replyList.add(0,map);
								}
								adapter_reply.notifyDataSetChanged();
								// Jumps near the top of the list, past the header rows, so the
								// newly added replies are in view.
								mListView.setSelection(2);
                            }
                        }
					}
					catch (Exception ex)
					{
						Common.createToastDialog(Topic.this,"数据错误，请稍后再试",2000,false).show();
					}
				}

				@Override
				public void onFailure(Throwable throwable)
				{
					Common.createToastDialog(Topic.this,"网络异常，请稍后再试",2000,false).show();
				}

				@Override
				public void onFinish()
				{
					dialog_loading.dismiss();
					bt_chat_send.setEnabled(true);
				}
			});
        }
    }

	public void loadMoreData()
	{
		// The row count before appending; after the new rows are added the list scrolls to just
		// past it, where the new page starts.
		int topCount = adapter_reply.getCount();
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("topicid", topicid);
		params.put("type", type);
		// bottomId from the previous page makes the server return the next page after it.
		params.put("bottomid", String.valueOf(bottomId));
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getReplyUrl, params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(JSONArray jsonArray)
			{
				try
				{
					if (jsonArray.length() > 0)
					{
						// As in insertReply, a topId of 0 means only the placeholder row is
						// present, so it is removed before real rows are added.
						if (topId == 0) {
							replyList.clear();
						}

						for (int i = 0; i < jsonArray.length(); ++i)
						{
							HashMap<String, String> map = new HashMap<String, String>();
							if (i == jsonArray.length() - 1) {
                                bottomId = Integer.valueOf(jsonArray.getJSONObject(i).getString("id"));
                            }
							map.put("id", jsonArray.getJSONObject(i).getString("id"));
							map.put("userid", jsonArray.getJSONObject(i).getString("userid"));
							map.put("username", jsonArray.getJSONObject(i).getString("username"));
							map.put("userphoto", jsonArray.getJSONObject(i).getString("userphoto"));
							map.put("usersex", jsonArray.getJSONObject(i).getString("usersex"));
							map.put("type", "isreply");

							map.put("title", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("title")));
							map.put("contents", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("contents")));
							map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate"));
							replyList.add(map);
						}
						adapter_reply.notifyDataSetChanged();
						// Scrolls to the first newly added row, one past the old count.
						mListView.smoothScrollToPosition(topCount + 1);
					}
					else{
                        // An empty page means there is nothing older to load; bottomId stays the
                        // same, so pulling again repeats the same request.
                        Common.createToastDialog(Topic.this,"已经到底了",0,false).show();
                    }
				}
				catch (Exception ex)
				{
					Common.createToastDialog(Topic.this,"数据错误，请稍后再试",2000,false).show();
				}
			}

			@Override
			public void onFailure(Throwable throwable)
			{
				Common.createToastDialog(Topic.this,"网络异常，请稍后再试",2000,false).show();
			}

			@Override
			public void onFinish()
			{
				// Ends the pull spinner after success and failure; the check avoids completing a
				// refresh that is not running.
				if (mPullToRefreshListView.isRefreshing())
				{
					mPullToRefreshListView.onRefreshComplete();
				}
			}
		});

	}

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Converts the zero-based position to a 1-based counter, e.g. position 2 of 5 images shows
        // "3/5"; the modulo keeps the first number within 1..size.
        tv_image_show.setText(position % imagesList.size() + 1 + "/" + imagesList.size());
    }

}
