/*
 * Runs the screen for publishing a new forum topic or editing an existing one, assembling a title,
 * category, group, optional cover and an HTML body built from paragraph and picture rows before
 * posting it to the server. onCreate wires the views and calls bindCategoryAndGroups, which loads
 * the category and group lists and, in edit mode, chains into bindTopic to prefill the form.
 * Pictures come back through onActivityResult, where each is cropped to a file and recorded in
 * uriList and uriIndexList. On publish, onClick turns the rows into HTML with numbered
 * placeholders. It then uploads the cover and pictures one at a time, with TimeCount polling every
 * second for completion, and finally calls insertTopic.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.eltera.util.HttpMultipartPost;
import com.eltera.util.OverScrollView;
import com.eltera.util.ProgressUploadImage;
import com.eltera.weplay.util.AdapterForumCategory;
import com.eltera.weplay.util.AdapterGroups;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.ImageLoader;
import com.eltera.weplay.util.JEditViewImageView;
import com.eltera.weplay.util.JEditViewParagraph;
import com.eltera.weplay.util.SelectPictureContent;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Activity that also handles the clicks of every view registered with setOnClickListener(this),
 * dispatching on view id in onClick.
 */
public class TopicPublish extends Activity implements OnClickListener{

	static TextView tv_dialog;
	/**
	 * Static handle to the most recently created instance, set at the end of onCreate and not
	 * cleared in onDestroy, so getInstance can return a finished activity.
	 */
	private static TopicPublish mActivity = null;
	
	String TAG = "==ServicesPublish==";
	
	View head;
	LinearLayout layoutHead;
	View foot;
	LinearLayout layoutFoot;
	
	SharedPreferenceUtil spUtil;
	SQLiteDatabase db;
	LayoutInflater inflater;
	public ImageLoader imageLoader;
	
	TextView tv_title;
	LinearLayout bt_goback;
	LinearLayout bt_right;
	TextView tv_right;
	ImageView iv_right;
	ProgressBar pb_progress;
	
	RelativeLayout rl_body;
	
	RelativeLayout rl_check_contents;
	OverScrollView sv_details;
	LinearLayout bt_check_details;
	public TextView tv_check_tips;
	public TextView tv_details_title;
	CheckBox cb_save;
	LinearLayout bt_camera_box;
	ImageView bt_camera;
	EditText et_title;
	EditText et_contents;
	
	TextView bt_selectgroup;
	public TextView bt_selectsort;
	
	TextView bt_settle_accounts;
	
	View v_popup_quickship;
	TextView tv_popup_quickship_title;
	LinearLayout bt_popup_quickship_goback;
	WebView wv_quickship;
	ProgressBar pb_webview_progress;
	PopupWindow popup_details;
	
	View v_popup_category;
	ListView lv_category;
	public PopupWindow popupCategory;
	
	View v_popup_groups;
	ListView lv_groups;
	public PopupWindow popupGroups;
	
	public PopupWindow popupWindow;
	
	PopupWindow popup_publish_uploading;
	View v_popup_publish_uploading;
	Dialog dialog_loading;
	ImageView dialog_loading_iv;
	public TextView dialog_loading_tv;
	public TextView bt_upload_cancel;
	
	private HttpMultipartPost mPost;
	
	public LinearLayout uploadimage;
	
	LinearLayout bt_popup_goback;
	
	LinearLayout ll_contents_box;
	TextView bt_add_contents;
	TextView bt_add_picture;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult chains them so taking (1) or
	 * selecting (2) a body picture leads to crop (3), and taking (4) or selecting (5) a cover
	 * leads to cover crop (6).
	 */
	int requestCode_TackPicture=1;
	int requestCode_CropPicture=3;
	int requestCode_SelectPicture=2;
	int requestCode_Cover_TackPicture=4;
	int requestCode_Cover_CropPicture=6;
	int requestCode_QrCode=7;
	int requestCode_Cover_SelectPicture=5;
	
	
	/**
	 * Next tag value for a content row; it grows by one per added paragraph or picture row, so it
	 * matches a row's child position in ll_contents_box only while no row is removed from the
	 * layout.
	 */
	int contentsIndex=0;
	
	/**
	 * Fixed camera output file in the external storage root; crops of body pictures are written
	 * next to it with the suffix "_crop" plus the row index, and the cover crop with the suffix
	 * "_crop".
	 */
	public Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp"));
	public Uri imageCoverUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "cover"));
	
	/**
	 * Cropped picture file per content row index; uriIndexList keeps those indexes in the order
	 * pictures were first chosen, and that order drives the upload sequence and the progress
	 * thumbnails.
	 */
	public HashMap<Integer, Uri> uriList=new HashMap<Integer, Uri>();
	public ArrayList<Integer> uriIndexList=new ArrayList<Integer>();
	
	/**
	 * Both collections are cleared before each publish, are not filled anywhere in this class, and
	 * are read only when the last picture finishes uploading to swap placeholders for image tags.
	 */
	public HashMap<Integer, String> imageUploadedResultList=new HashMap<Integer, String>();//存储图片上传后返回的路径
	public ArrayList<Integer> imageIndexResult=new ArrayList<Integer>();//存储正则表达式中图片的序号
	
	/**
	 * Row index that the next body picture belongs to; it is read when the camera, gallery or crop
	 * result arrives and is not assigned in this class.
	 */
	public int nowIndex=0;
	
	/**
	 * Completion flag polled by TimeCount; this class only resets it to false before each upload,
	 * so the chain advances only when it is set to true through the public field.
	 */
	public boolean isUploaded=false;
	/**
	 * Position in uriIndexList of the body picture currently uploading, reset to 0 on each
	 * publish.
	 */
	public int uploadIndex=0;

	
	String uploadImageUrl="http://www.app-service.example/ashx/uploadImageMultipart.ashx";
	String getTopicUrl="http://api.app-service.example/android/2014-10-10/getTopicDetailsEditor.aspx";
	String insertTopicUrl="http://api.app-service.example/android/2014-10-10/insertTopic.aspx";
	String getCategoryAndUserGroupUrl="http://api.app-service.example/android/2014-10-10/getForumCategoryAndUserGroup.aspx";
	
	/**
	 * Non-null only when the launching intent carried an "id" extra; it switches the screen into
	 * edit mode and makes publishing send "update" instead of "insert".
	 */
	public String topicid=null;
	public String sortid=null;
	/**
	 * Cover value sent as the "cover" parameter; in edit mode it holds the topic's stored cover_db
	 * value from bindTopic.
	 */
	public String coverUrl=null;
	public String groupid=null;
	
	
	String title=null;
	String contentsText;
	
	/**
	 * Raw lists from the category and group request; they stay empty until that request succeeds,
	 * and an empty group list makes the group button show a toast instead of a popup.
	 */
	JSONArray jsonCategoryList = new JSONArray();
	JSONArray jsonGroupsList = new JSONArray();
	ArrayList<HashMap<String, String>> groupsList = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> categoryList = new ArrayList<HashMap<String, String>>();
	
	
	/**
	 * HTML of the existing topic, shown by ShowDetails in edit mode; contentsFromBaike is what
	 * ShowDetails loads otherwise.
	 */
	String contentsFromWeb;
	String contentsFromBaike;
	
	/**
	 * Decoded cover crop; non-null means a cover is uploaded first and occupies child 0 of the
	 * upload thumbnail row.
	 */
	public Bitmap bitmap_cover=null;
	/**
	 * Sent as "saveold"; it stays empty for new topics and becomes "true" or "false" in edit mode
	 * depending on the keep-content checkbox.
	 */
	String isSaveContents="";
	
	/**
	 * Set by bindTopic once an existing topic has loaded; it changes the checkbox wording, the
	 * preview source and the "saveold" value.
	 */
	public boolean isUpdate=false;
	/**
	 * Set true by uploadImage when the cover upload starts, so TimeCount can tell a finished cover
	 * from a finished body picture.
	 */
	public boolean isUploadedCover=false;
	
	/**
	 * Current upload poller; each poll cycle replaces it with a new TimeCount, so onDestroy only
	 * cancels the latest one.
	 */
	private TimeCount time;
	
	/**
	 * Group id passed in by the caller; it is preselected only if it matches an id in the group
	 * list returned by the server.
	 */
	String fromgroupid="";
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order below matters: views are looked up before listeners use them, spUtil is
		// created before any request, and bindCategoryAndGroups runs last because it reads topicid
		// and fromgroupid set from the intent just before it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_publish);
		BaiduLocation.getInstance().addActivity(this);

		rl_body=(RelativeLayout)findViewById(R.id.rl_body);
		
		sv_details=(OverScrollView)findViewById(R.id.sv_details);
		
		bt_camera=(ImageView)findViewById(R.id.bt_camera);
		bt_camera.setOnClickListener(this);
		bt_selectsort=(TextView)findViewById(R.id.bt_selectsort);
		bt_selectsort.setOnClickListener(this);
		
		tv_check_tips=(TextView)findViewById(R.id.tv_check_tips);
		tv_details_title=(TextView)findViewById(R.id.tv_details_title);
		
		cb_save=(CheckBox)findViewById(R.id.cb_save);
		bt_camera_box=(LinearLayout)findViewById(R.id.bt_camera_box);
		bt_camera_box.setOnClickListener(this);
		// The checkbox decides whether the new text is added to the existing topic or replaces it;
		// in edit mode unchecking shows a warning that the old content will be deleted and cannot
		// be recovered.
		cb_save.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(isUpdate){
					if(!arg1){
						tv_details_title.setText("话题内容");
						Common.createToastDialog(TopicPublish.this, "原有话题内容将被删除\n且不可恢复", 2000, false).show();
						
					}else {
						tv_details_title.setText("补充话题内容");
					}
				}else {
					if(arg1){
						tv_details_title.setText("补充话题内容");
					}else {
						tv_details_title.setText("话题内容");
					}
				}
				
			}
		});
		
		
		rl_check_contents=(RelativeLayout)findViewById(R.id.rl_check_contents);
		
		bt_check_details=(LinearLayout)findViewById(R.id.bt_check_details);
		bt_check_details.setOnClickListener(this);
		
		et_title=(EditText)findViewById(R.id.et_title);
		bt_selectgroup=(TextView)findViewById(R.id.bt_selectgroup);
		bt_selectgroup.setOnClickListener(this);
		et_contents=(EditText)findViewById(R.id.et_contents);
		
		inflater = LayoutInflater.from(this);
		ll_contents_box=(LinearLayout)findViewById(R.id.ll_contents_box);
		bt_add_contents=(TextView)findViewById(R.id.bt_add_contents);
		// Adds an editable paragraph row at the bottom of the content list; rows are only hidden
		// later, never removed, so their positions stay stable.
		bt_add_contents.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
			    
				JEditViewParagraph jevp=new JEditViewParagraph(TopicPublish.this);
				// The tag is the row's running index as a string, for example "0" for the first
				// row and "1" for the next, whether it is a paragraph or a picture.
				jevp.setTag(String.valueOf(contentsIndex));
				ll_contents_box.addView(jevp);
				contentsIndex=contentsIndex+1;
			}
		});
		bt_add_picture=(TextView)findViewById(R.id.bt_add_picture);
		bt_add_picture.setOnClickListener(new OnClickListener() {
					
			@Override
			public void onClick(View arg0) {
			    
			    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
				// The picture row is given its own index so the picture later chosen for it can be
				// stored under that index in uriList.
				JEditViewImageView jeviv=new JEditViewImageView(TopicPublish.this,contentsIndex,"topicpublish");
				jeviv.setTag(String.valueOf(contentsIndex));
				ll_contents_box.addView(jeviv);
				contentsIndex=contentsIndex+1;
			}
		});
		

		//加载主页面头部
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead=(LinearLayout)findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title=(TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("发布话题");
		bt_goback=(LinearLayout)head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		bt_right=(LinearLayout)head.findViewById(R.id.bt_right);
		bt_right.setOnClickListener(this);
	    tv_right=(TextView)head.findViewById(R.id.tv_right);
	    tv_right.setTextSize(16);
	    pb_progress=(ProgressBar)head.findViewById(R.id.pb_progress);
	    
	    
	    //加载主页面底部
		foot = inflater.inflate(R.layout.foot_common, null);
		layoutFoot=(LinearLayout)findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		bt_settle_accounts=(TextView)foot.findViewById(R.id.bt_settle_accounts);
		bt_settle_accounts.setText("发布话题");
		bt_settle_accounts.setOnClickListener(this);
		// Publishing stays hidden until the category request succeeds, so sortid and groupid can
		// only be chosen from loaded lists.
		bt_settle_accounts.setVisibility(View.GONE);
		
	    v_popup_quickship=inflater.inflate(R.layout.popup_quickship, null);
	    wv_quickship=(WebView)v_popup_quickship.findViewById(R.id.wv_quickship);
	    pb_webview_progress=(ProgressBar)v_popup_quickship.findViewById(R.id.pb_weview_progress);
	    tv_popup_quickship_title=(TextView)v_popup_quickship.findViewById(R.id.tv_popup_title);
	    bt_popup_quickship_goback=(LinearLayout)v_popup_quickship.findViewById(R.id.bt_popup_quickship_goback);
	    
	    ((LinearLayout)v_popup_quickship.findViewById(R.id.foot_quickship)).setVisibility(View.VISIBLE);
	    // The preview popup's back button only dismisses the popup; the WebView and its view tree
	    // are reused by the next ShowDetails call.
	    bt_popup_quickship_goback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(popup_details!=null){
					popup_details.dismiss();
				}
			}
		});
	    
	  //绑定分类
	    v_popup_category=inflater.inflate(R.layout.popup_forum_category, null);
	    lv_category=(ListView)v_popup_category.findViewById(R.id.lv_category);
	    TextView tv_popup_category_right=(TextView)v_popup_category.findViewById(R.id.tv_popup_right);
	    tv_popup_category_right.setVisibility(View.GONE);
	    LinearLayout bt_popup_category_goback=(LinearLayout)v_popup_category.findViewById(R.id.bt_popup_category_goback);
	    bt_popup_category_goback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(popupCategory!=null){
					popupCategory.dismiss();
				}
			}
		});
	    
	  //绑定分组
	    v_popup_groups=inflater.inflate(R.layout.popup_forum_category, null);
	    lv_groups=(ListView)v_popup_groups.findViewById(R.id.lv_category);
	    TextView tv_popup_group_right=(TextView)v_popup_groups.findViewById(R.id.tv_popup_right);
	    TextView tv_popup_group_title=(TextView)v_popup_groups.findViewById(R.id.tv_popup_title);
	    tv_popup_group_title.setText("我的小组");
	    tv_popup_group_right.setVisibility(View.GONE);
	    LinearLayout bt_popup_groups_goback=(LinearLayout)v_popup_groups.findViewById(R.id.bt_popup_category_goback);
	    bt_popup_groups_goback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(popupGroups!=null){
					popupGroups.dismiss();
				}
			}
		});
	    
	    v_popup_publish_uploading=inflater.inflate(R.layout.popup_publish, null);
	    dialog_loading_iv=(ImageView)v_popup_publish_uploading.findViewById(R.id.dialog_loading_iv);
	    dialog_loading_tv=(TextView)v_popup_publish_uploading.findViewById(R.id.dialog_loading_tv);
	    
	    bt_upload_cancel=(TextView)v_popup_publish_uploading.findViewById(R.id.bt_upload_cancel);
	    // Cancelling stops the current upload and dismisses the progress popup; the running
	    // TimeCount then sees the popup closed and re-enables publishing instead of polling again.
	    bt_upload_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mPost!=null&&!mPost.isCancelled()){
					mPost.cancel(true);
				}
				if(popup_publish_uploading!=null){
					popup_publish_uploading.dismiss();
				}
			}
		});
	    
	    
	    uploadimage=(LinearLayout)v_popup_publish_uploading.findViewById(R.id.uploadimage);
	    
	    
	    dialog_loading_iv.setBackgroundResource(R.anim.loading_animation_frame);  
	    AnimationDrawable animationDrawable = (AnimationDrawable) dialog_loading_iv.getBackground();  
	    //调用动画对象的start方法
	    dialog_loading_iv.post(new runnable(animationDrawable));
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
		
		spUtil=new SharedPreferenceUtil(this,"loginState");
		// Opens or creates the local database file "judb" in the app's private files directory; it
		// is not read or written by the code here.
		db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+"/judb", null);
		
		imageLoader=new ImageLoader(this,Common.getWindowWidth(this));
		
		dialog_loading=Common.createLoadingDialog(this, "");
		
		Intent i=getIntent();
		
		// Only a present "groupid" extra is copied; without it fromgroupid stays empty and no
		// group is preselected.
		if(i.hasExtra("groupid")){
			fromgroupid=i.getStringExtra("groupid");
		}
		
		// Edit mode shows the spinner and the "view existing content" panel while the topic loads;
		// the form stays hidden until bindTopic makes sv_details visible.
		if(i.hasExtra("id")){
			topicid=i.getStringExtra("id");
			pb_progress.setVisibility(View.VISIBLE);
			tv_title.setText("编辑话题");
			rl_check_contents.setVisibility(View.VISIBLE);
			et_contents.setHint("请输入补充的话题内容（选填）");
		}else{
			tv_title.setText("发布话题");
			sv_details.setVisibility(View.VISIBLE);
		}
		
		// Set before the network call so callbacks from other screens can already reach this
		// instance.
		mActivity = this;
		
		bindCategoryAndGroups();
	}

	/**
	 * Returns null until the first onCreate; after that it keeps returning the last instance even
	 * once it has finished.
	 */
	public static TopicPublish getInstance() {
		return mActivity != null ? mActivity : null;
	}	

	@Override
	public void onClick(View v) {
		
	    // Every click first hides the soft keyboard, including the back button.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  

	    switch (v.getId()) {
		case R.id.bt_camera:
			tackPicture();
			break;
		case R.id.bt_selectsort:
			showCategory();
			break;
		case R.id.bt_check_details:
			ShowDetails();
			break;
		case R.id.bt_camera_box:
			tackPicture();
			break;
		case R.id.bt_goback:
			finish();
			break;
		case R.id.bt_selectgroup:
			// The group list comes from bindCategoryAndGroups; before that request succeeds, or
			// when the user is in no group, a toast asks them to join a group first.
			if(jsonGroupsList.length()>0){
			   showGroups();
			}else {
				Common.createToastDialog(TopicPublish.this, "您还没有加入过小组\n请先加小组", 3000, false).show();
			}
			
			
			break;
		case R.id.bt_settle_accounts:
			// Validation stops at the first failure: a group is required only for new topics (edit
			// mode hides group selection), then a category, then a non-blank trimmed title.
			if(topicid==null&&groupid==null){
				Common.createToastDialog(TopicPublish.this, "请选择发布小组", 2000, false).show();
				break;
			}else if(sortid==null){
				Common.createToastDialog(TopicPublish.this, "请选择话题分类", 2000, false).show();
				break;
			}else {
			    title=et_title.getText().toString().trim();
			    if(title.length()==0){
					Common.createToastDialog(TopicPublish.this, "标题不能为空", 2000, false).show();
					break;
			    }
			}
			
			// The body starts from the main text field and then receives one fragment per content
			// row, in row order.
			contentsText=et_contents.getText().toString().trim();
			
			// Visible paragraphs are appended after "<br/>"; hidden paragraphs are skipped.
			// Picture rows are handled only when a picture was chosen for that position.
			for(int i=0;i<ll_contents_box.getChildCount();i++){

				if(ll_contents_box.getChildAt(i) instanceof JEditViewParagraph){
					JEditViewParagraph _jevp=(JEditViewParagraph)ll_contents_box.getChildAt(i);
					
					//判断是否显示
					if(_jevp.getVisibility()==View.VISIBLE){
						contentsText=contentsText+"<br/>"+_jevp.getText();
					}
					
				}else {
					JEditViewImageView jeviv=(JEditViewImageView)ll_contents_box.getChildAt(i);
					// A picture at row 2, for example, adds a centered div holding "#&2&#;"; after
					// upload that token is replaced by an img tag for the returned path.
					if(uriList.get(i)!=null){
						//判断是否显示
						if(jeviv.getVisibility()!=View.VISIBLE){
							// A hidden picture row is dropped from both uriList and uriIndexList
							// so it is neither uploaded nor referenced; remove(j) with an int
							// removes by position.
							uriList.remove(i);
							for(int j=0;j<uriIndexList.size();j++){
								if(uriIndexList.get(j).intValue()==i){
									uriIndexList.remove(j);
									break;
								}
							}
							
						}else {
							//图片占位符，上传后替换为图片地址
							contentsText=contentsText+"<div style=\"text-align: center;\">#&"+i+"&#;</div><br/>";
						}
					}
				}
			}
			
			
			
			// The old content is kept only if the checkbox is checked and the panel holding it is
			// visible; any other case sends "false".
			if(isUpdate){
				if(cb_save.isChecked()&&rl_check_contents.getVisibility()==View.VISIBLE){
					isSaveContents="true";
				}else {
					isSaveContents="false";
				}
			}
			
			// Resets all upload state so a second publish after a cancel or failure starts again
			// from the first picture.
			uploadimage.removeAllViews();
			uploadIndex=0;
			isUploaded=false;
			imageUploadedResultList.clear();
			imageIndexResult.clear();
			
			// The cover thumbnail is always added first, which is why body picture thumbnails are
			// offset by one child whenever a cover exists.
			if(bitmap_cover!=null){
				ProgressUploadImage pui=new ProgressUploadImage(this);
				Bitmap bitmap_photo=decodeUriAsBitmap(Uri.parse(imageCoverUri.toString() + "_crop"));
				pui.setImageBitmap(bitmap_photo);
				pui.setTag(Uri.parse(imageCoverUri.toString() + "_crop"));
				uploadimage.addView(pui);
			}
			
			
			
			// The total counts body pictures plus the cover thumbnail already added; a cover and
			// two pictures give "1/3".
			if(uriIndexList.size()>0){
				dialog_loading_tv.setText("正在上传图片1/"+(uriIndexList.size()+uploadimage.getChildCount())+"\n请稍后");
				
				for(int i=0;i<uriIndexList.size();i++){
					ProgressUploadImage pui=new ProgressUploadImage(this);
					Bitmap bitmap_photo=decodeUriAsBitmap(uriList.get(uriIndexList.get(i)));
					pui.setImageBitmap(bitmap_photo);
					pui.setTag(uriList.get(uriIndexList.get(i)));
					uploadimage.addView(pui);
				}
				
			}else if(bitmap_cover!=null){
				dialog_loading_tv.setText("正在上传图片1/1\n请稍后");
			}else {
				dialog_loading_tv.setText("请稍后");
			}
			
			ShowUploading();
			
			
			// A cover is uploaded first and a one-second poller is started; body pictures follow
			// from TimeCount once the cover has finished.
			if(bitmap_cover!=null){
				
				time=new TimeCount(1000, 1000, "uploadimage");
				time.start();
				
				uploadImage(Uri.parse(imageCoverUri.toString() + "_crop"),null,true,(ProgressUploadImage)uploadimage.getChildAt(0));
				
			}else if(uriIndexList.size()>0){
				// Without a cover, the first body picture (uploadIndex 0) is uploaded with
				// thumbnail child 0.
				time=new TimeCount(1000, 1000, "uploadimage");
				time.start();
				uploadImage(uriList.get(uriIndexList.get(uploadIndex)),uriIndexList.get(uploadIndex),false,(ProgressUploadImage)uploadimage.getChildAt(uploadIndex));
					
			}else {
				
				// With nothing to upload the topic is sent straight away and the upload popup
				// stays open until the screen finishes.
				if(topicid!=null){
					insertTopic("update",topicid);
				}else {
					insertTopic("insert","");
				}
			}
			
			
			
			break;

		default:
			break;
		}
		
	}
	
	public void ShowUploading(){
		// Any earlier progress popup is dismissed and a new one is built over the same reused
		// view, so only one is shown at a time.
		if(popup_publish_uploading!=null){
			popup_publish_uploading.dismiss();
		}
		
		popup_publish_uploading=new PopupWindow(v_popup_publish_uploading, Common.getWindowWidth(this), LayoutParams.MATCH_PARENT);
		popup_publish_uploading.setFocusable(true);
		popup_publish_uploading.setOutsideTouchable(true);
	    popup_publish_uploading.showAtLocation(rl_body, Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
	}
	
	/**
	 * Loads the category and group lists the form depends on; on success it either prefills an
	 * existing topic or reveals the publish button, and on any error it closes the screen.
	 */
	public void bindCategoryAndGroups(){
		dialog_loading.show();
		pb_progress.setVisibility(View.VISIBLE);
		
		// The current date-time string is used both as the DES key for the user id and as the
		// "keycode" parameter sent with it.
		String keycode= Common.getDateTime();
		
		RequestParams params = new RequestParams();
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("keycode", keycode);
		
		// The response is expected to be an array whose first object holds "category" and "groups"
		// arrays.
		AsyncHttpUtil.post(getCategoryAndUserGroupUrl, params, new JsonHttpResponseHandler() {
			
			@Override
	    	public void onSuccess(JSONArray arg0) {
	    		try {		
					// An empty array counts as a data error and finishes the activity, as do JSON
					// exceptions from missing keys.
					if (arg0.length()>0) {
						jsonCategoryList = arg0.getJSONObject(0).getJSONArray("category");   
						jsonGroupsList = arg0.getJSONObject(0).getJSONArray("groups");
						
						 // The whole group list is scanned; the preselection happens only on an
						 // exact id match after trimming.
						 if(!fromgroupid.equals("")){
							 for(int i=0;i<jsonGroupsList.length();i++){
									if(fromgroupid.equals(jsonGroupsList.getJSONObject(i).getString("id").trim())){
										groupid=fromgroupid;
										bt_selectgroup.setText(jsonGroupsList.getJSONObject(i).getString("name").trim());
									}
								}
						 } 
					
						// bindTopic is called only after the category list is set, so bindSortById
						// can find the topic's category name.
						if (topicid!=null) {
							bindTopic();
						}else{
							bt_settle_accounts.setVisibility(View.VISIBLE);
						}
					}else{
						Common.createToastDialog(TopicPublish.this, "数据错误，请稍后再试",0,false).show();
						finish();
					}
				} catch (Exception ex) {
					Log.e("=====",ex.getMessage()+"");
					Common.createToastDialog(TopicPublish.this, "数据错误，请稍后再试ex="+ex.getMessage(), 0, false).show();
					finish();
				}
	    	}
			
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(TopicPublish.this, "网络异常，请稍后再试", 0, false).show();
				finish();
			}
			
			@Override
	    	public void onFinish()
			{
		    	pb_progress.setVisibility(View.GONE);
		    	dialog_loading.dismiss();
			}
			
			
		});
	}
	
	public void showCategory(){
		
		// The category list and its popup are built only once; later calls reuse them, so the list
		// reflects the data loaded at first opening.
		if(popupCategory==null){
			
	    	try {
	    		categoryList.clear();
				for(int i=0;i<jsonCategoryList.length();i++){
					HashMap<String, String> map=new HashMap<String, String>();
					map.put("id", jsonCategoryList.getJSONObject(i).getString("id"));
					map.put("keywords", jsonCategoryList.getJSONObject(i).getString("keywords"));
					map.put("viewindex", jsonCategoryList.getJSONObject(i).getString("viewindex"));
					map.put("name", jsonCategoryList.getJSONObject(i).getString("name"));
					map.put("icon", jsonCategoryList.getJSONObject(i).getString("icon"));
					map.put("fatherid", jsonCategoryList.getJSONObject(i).getString("fatherid"));
					map.put("strname", jsonCategoryList.getJSONObject(i).getString("strname"));
					
					categoryList.add(map);
				}
				
				
				AdapterForumCategory adapter_category=new AdapterForumCategory(this, categoryList);
		    	lv_category.setAdapter(adapter_category);
		    	// Picking a row sets sortid and the button label and closes the popup.
		    	lv_category.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						bt_selectsort.setText(categoryList.get(arg2).get("name"));
						sortid=categoryList.get(arg2).get("id");
						if(popupCategory!=null){
							popupCategory.dismiss();
						}
					}
		    	});
	    	} catch (Exception e) {
	    		
	    	}	    	

			// Any JSON exception above is ignored, leaving the list with the entries added before
			// the failing one.
			popupCategory=new PopupWindow(v_popup_category, Common.getWindowWidth(this), LayoutParams.MATCH_PARENT);	        
		}
		
		popupCategory.setFocusable(true);
		popupCategory.setOutsideTouchable(true);
	    popupCategory.setBackgroundDrawable(new BitmapDrawable());
	    popupCategory.showAtLocation(rl_body, Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
	}
	
	public void showGroups(){
		
		// Builds the group list and popup once, as showCategory does; picking a row sets groupid
		// and the button label.
		if(popupGroups==null){
			
	    	try { 
	    		groupsList.clear();
				for(int i=0;i<jsonGroupsList.length();i++){
					HashMap<String, String> map=new HashMap<String, String>();
					map.put("id", jsonGroupsList.getJSONObject(i).getString("id"));
					map.put("name", jsonGroupsList.getJSONObject(i).getString("name"));
					
					groupsList.add(map);
				}
				
				
				AdapterGroups adapter_groups=new AdapterGroups(this, groupsList);
				lv_groups.setAdapter(adapter_groups);
				lv_groups.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						bt_selectgroup.setText(groupsList.get(arg2).get("name"));
						groupid=groupsList.get(arg2).get("id");
						if(popupGroups!=null){
							popupGroups.dismiss();
						}
					}
		    	});
	    	} catch (Exception e) {
	    		
	    	}	    	

			popupGroups=new PopupWindow(v_popup_groups, Common.getWindowWidth(this), LayoutParams.MATCH_PARENT);	        
		}
		   
		
		popupGroups.setFocusable(true);
		popupGroups.setOutsideTouchable(true);
	    popupGroups.setBackgroundDrawable(new BitmapDrawable());
	    popupGroups.showAtLocation(rl_body, Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
	}
	
	
	
	public void insertTopic(String item,String topicid){
		
		// The topicid parameter shadows the field; null becomes an empty string, which is what an
		// insert sends.
		if(topicid==null){
			topicid="";
		}
		// A null groupid is replaced in the field itself, so after an edit submission groupid
		// holds an empty string.
		if(groupid==null){
			groupid="";
		}
		
		// The publish button stays disabled until onFinish, which blocks duplicate submissions
		// while the request runs.
		bt_settle_accounts.setEnabled(false);
		pb_progress.setVisibility(View.VISIBLE);
		
		String s=topicid;
		
		String keycode= Common.getDateTime();
		
		RequestParams params = new RequestParams();
		params.put("topicid", s);
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("sortid", sortid);
		params.put("groupid", groupid);
		params.put("item", item);
		// Title and contents pass through Common.EncodeJsonContent before sending; contentsText
		// must already have its image placeholders replaced.
		params.put("title", Common.EncodeJsonContent(title));
		params.put("cover", coverUrl);
		params.put("contents", Common.EncodeJsonContent(contentsText));
		params.put("saveold", isSaveContents);
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(insertTopicUrl, params, new JsonHttpResponseHandler() {
			
			@Override
	    	public void onSuccess(JSONArray arg0) {
	    		try {		
					String state = arg0.getJSONObject(0).getString("state");
	    			String stateinfo =arg0.getJSONObject(0).getString("stateinfo");
	    			// Only state "success" closes the screen; any other state shows the server's
	    			// stateinfo text and leaves the form open for another try.
	    			if (state.equals("success")) {
	    				Common.createToastDialog(TopicPublish.this, stateinfo, 0, false).show();
	    				// If the MyTopics screen exists, it is switched to pull-down mode and
	    				// refreshed so the new or updated topic appears there.
	    				if(MyTopics.getInstance()!=null){
	        				MyTopics.getInstance().mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
	        				MyTopics.getInstance().mPullToRefreshListView.setRefreshing();
	        				MyTopics.getInstance().refreshData();
	        			}
						finish();	
	    			}else {
	    				Common.createToastDialog(TopicPublish.this, stateinfo, 0, false).show();
					}
					
				} catch (Exception ex) {
					Common.createToastDialog(TopicPublish.this, "数据错误，请稍后再试", 0, false).show();
				}
	    	}
			
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(TopicPublish.this, "网络异常，请稍后再试", 0, false).show();
			}
			
			@Override
	    	public void onFinish()
			{
		    	pb_progress.setVisibility(View.GONE);
		    	bt_settle_accounts.setEnabled(true);
			}
			
			
		});
	}
	
	/**
	 * Fetches the topic being edited and prefills the form; any failure, including a non-success
	 * state, finishes the activity.
	 */
	public void bindTopic(){
		pb_progress.setVisibility(View.VISIBLE);
		dialog_loading.show();
		
		String keycode= Common.getDateTime();
			
		RequestParams params = new RequestParams();
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("topicid", topicid);
		params.put("latlng", spUtil.getLatlng());
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(getTopicUrl, params, new JsonHttpResponseHandler() {
			
			@Override
	    	public void onSuccess(JSONArray arg0) {
	    		try {		
					String state = arg0.getJSONObject(0).getString("state");
	    			String stateinfo =arg0.getJSONObject(0).getString("stateinfo");
	    			// Fields are read from the first object of the response; contents are decoded
	    			// with Common.DecodeJsonContent before being kept for the preview.
	    			if(state.equals("success")){
    					String id=arg0.getJSONObject(0).getString("id");
    					String title=arg0.getJSONObject(0).getString("title");
    					String cover=arg0.getJSONObject(0).getString("cover");
    					String cover_db=arg0.getJSONObject(0).getString("cover_db");
    		    		String contents = Common.DecodeJsonContent(arg0.getJSONObject(0).getString("contents"));
		    			sortid=arg0.getJSONObject(0).getString("sortid");
		    			
		    			// An empty cover string shows the camera placeholder box; otherwise the
		    			// image is loaded into the cover view.
		    			if(!cover.equals("")){
		    				imageLoader.DisplayImage(cover,bt_camera);
		    				bt_camera_box.setVisibility(View.GONE);
		    				bt_camera.setVisibility(View.VISIBLE);
		    			}else {
		    				bt_camera_box.setVisibility(View.VISIBLE);
		    				bt_camera.setVisibility(View.GONE);
						}

		    			et_title.setText(title);
		    			// The topic's category id is stored and its display name is found in the
		    			// already loaded category list.
		    			bindSortById(sortid);
		    			
		    			// From here the screen behaves as an update: the preview shows
		    			// contentsFromWeb and the publish button reads "update topic".
		    			isUpdate=true;
		    			contentsFromWeb=contents;
		    			tv_popup_quickship_title.setText("原有话题内容");
		    			tv_details_title.setText("补充话题内容");
		    			
		    			bt_settle_accounts.setText("更新话题");
		    			bt_settle_accounts.setVisibility(View.VISIBLE);
		    			
		    			// The stored cover_db value is sent back unchanged unless a new cover
		    			// upload replaces coverUrl.
		    			coverUrl=cover_db;
		    			
		    			// The group of an existing topic cannot be changed, so the group button is
		    			// hidden.
		    			bt_selectgroup.setVisibility(View.GONE);
		    			
		    			sv_details.setVisibility(View.VISIBLE);
		    			
	    			}else {
	    				Common.createToastDialog(TopicPublish.this, "数据错误，请稍后再试", 0, false).show();
	    				finish();
					}
					
				} catch (Exception ex) {
					Common.createToastDialog(TopicPublish.this, "数据错误，请稍后再试", 0, false).show();
					finish();
				}
	    	}
			
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(TopicPublish.this, "网络异常，请稍后再试", 0, false).show();
				finish();
			}
			
			@Override
	    	public void onFinish()
			{
		    	pb_progress.setVisibility(View.GONE);
		    	dialog_loading.dismiss();
			}
			
			
		});
	}
	
	/**
	 * Sets the category label when the id matches; if several entries match, the last one wins,
	 * and if none match the label is left unchanged.
	 */
	public void bindSortById(String _sortid){
		try {
			for(int i=0;i<jsonCategoryList.length();i++){
				if(jsonCategoryList.getJSONObject(i).getString("id").equals(_sortid)){
					bt_selectsort.setText(jsonCategoryList.getJSONObject(i).getString("name"));
				}
			}
		} catch (Exception e) {

		}
		
	}
	
	/**
	 * Shows existing or reference content in a full-width popup WebView; the popup is rebuilt on
	 * each call, while the WebView is reused.
	 */
	public void ShowDetails() {

		if (popup_details != null) {
			popup_details.dismiss();
		}
		
		WebSettings settings = wv_quickship.getSettings();  
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		// JavaScript is enabled for the loaded HTML and file access is turned off.
		settings.setJavaScriptEnabled(true);  
		settings.setAllowFileAccess(false);
		settings.setDefaultFontSize(14); 

		pb_webview_progress.setVisibility(View.VISIBLE);

		wv_quickship.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				pb_webview_progress.setProgress(newProgress);
				pb_webview_progress.postInvalidate();

				if (newProgress == 100) {
					pb_webview_progress.setVisibility(View.GONE);
				}
			}
		});
		
		// HTML is loaded with no base URL, so relative links in the content do not resolve.
		if(isUpdate){
			wv_quickship.loadDataWithBaseURL(null, contentsFromWeb, "text/html", "utf-8", null);  
		}else {
			wv_quickship.loadDataWithBaseURL(null, contentsFromBaike, "text/html", "utf-8", null); 
		}
		
		popup_details = new PopupWindow(v_popup_quickship, Common.getWindowWidth(this), LayoutParams.MATCH_PARENT);
		
		popup_details.setFocusable(true);
		popup_details.setOutsideTouchable(true);
		popup_details.setBackgroundDrawable(new BitmapDrawable());
		popup_details.showAtLocation(rl_body,Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL, 0, 0);

	}
	
	/**
	 * Offers album, camera or no cover, with the first choice preselected; the chosen item starts
	 * the matching flow immediately.
	 */
	public void tackPicture(){
		new AlertDialog.Builder(this)
		.setTitle("设置封面图片")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(new String[] { "相册","拍照","无封面" }, 0 , new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Album and camera lead back to onActivityResult with the cover request codes; "no
				// cover" clears bitmap_cover so no cover upload happens.
				switch (which) {
				case 0:
					Intent intent_choosepicture = new Intent(Intent.ACTION_GET_CONTENT);
				    intent_choosepicture.addCategory(Intent.CATEGORY_OPENABLE);
				    intent_choosepicture.setType("image/*");
				    startActivityForResult(intent_choosepicture, requestCode_Cover_SelectPicture);
					break;
				case 1:
				    Intent intent_tackpicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent_tackpicture.putExtra(MediaStore.EXTRA_OUTPUT,imageCoverUri);
					startActivityForResult(intent_tackpicture, requestCode_Cover_TackPicture);
					break;
				// Removing the cover here does not clear coverUrl, so in edit mode the old cover
				// value is still sent.
				case 2:
					bt_camera.setImageResource(R.drawable.icon_camera_large);
					bitmap_cover=null;
					bt_camera_box.setVisibility(View.VISIBLE);
					bt_camera.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		}).setNegativeButton("取消", null).show();
	}
	
	/** 接收相机返回的数据 **/  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
	   super.onActivityResult(requestCode, resultCode, data);    
	
	   // Each branch matches one request code; results other than RESULT_OK are ignored, leaving
	   // the previous picture in place.
	   if (requestCode == requestCode_TackPicture) {	  
				if (resultCode == RESULT_OK) {
					// The camera output is cropped into a file named for the current row, for
					// example "temp_crop3" when nowIndex is 3.
					cropImageUri(imageUri, 500, 500, requestCode_CropPicture,Uri.parse(imageUri.toString() + "_crop" + nowIndex));
				}   
				
	   }else if (requestCode == requestCode_CropPicture) {	   
		            // The crop result is read back from the file, not from the intent, because
		            // crop requests ask for return-data false.
		            if (resultCode == RESULT_OK && imageUri!=null) {
						 Bitmap bitmap_photo = decodeUriAsBitmap(Uri.parse(imageUri.toString() + "_crop" + nowIndex));
						
						// Re-cropping for the same row overwrites the uriList entry, while the
						// contains check keeps uriIndexList free of duplicates.
						uriList.put(nowIndex, Uri.parse(imageUri.toString() + "_crop" + nowIndex));
						if(!uriIndexList.contains(nowIndex)){
							uriIndexList.add(nowIndex);
						}
						
						// The preview is set only when the child at nowIndex is a visible picture
						// row; otherwise the picture is still recorded for upload.
						if(ll_contents_box.getChildAt(nowIndex) instanceof JEditViewImageView){
							JEditViewImageView jeviv=(JEditViewImageView)ll_contents_box.getChildAt(nowIndex);
							if(jeviv.getVisibility()==View.VISIBLE){
								jeviv.setImageBitmap(bitmap_photo);
							}

						}
					}   
				 
				
	   }else if (requestCode == requestCode_SelectPicture) {	   
		           if (resultCode == RESULT_OK) {
		        	    // The gallery result is turned into a file path and then into a file URI
		        	    // before it goes to the same crop step as camera pictures.
		        	    String file = SelectPictureContent.getPath(this, data.getData());
		        	    Uri uri=Uri.parse("file://" + file);
		        	    
		        	    cropImageUri(uri, 500, 500, requestCode_CropPicture,Uri.parse(imageUri.toString() + "_crop" + nowIndex));
					}
				 
				
	   }else if (requestCode == requestCode_Cover_TackPicture) {	  
				if (resultCode == RESULT_OK) {
					// The cover flow crops into the single "cover_crop" file, so a new cover
					// always replaces the previous one.
					cropImageUri(imageCoverUri, 500, 500, requestCode_Cover_CropPicture,Uri.parse(imageCoverUri.toString() + "_crop"));
				}   
				
	   }else if (requestCode == requestCode_Cover_CropPicture) {	  
				if (resultCode == RESULT_OK && imageCoverUri!=null) {
					// bitmap_cover becomes non-null only here, which is what makes publishing
					// upload a cover.
					bitmap_cover = decodeUriAsBitmap(Uri.parse(imageCoverUri.toString() + "_crop"));
					
			        bt_camera.setImageBitmap(bitmap_cover);
			        bt_camera_box.setVisibility(View.GONE);
			        bt_camera.setVisibility(View.VISIBLE);
				}   
				 
				
	   }else if (requestCode == requestCode_Cover_SelectPicture) {	   
		           if (resultCode == RESULT_OK) {
		        	    String file = SelectPictureContent.getPath(this, data.getData());
		        	    Uri uri=Uri.parse("file://" + file);
		        	    
		        	    cropImageUri(uri, 500, 500, requestCode_Cover_CropPicture,Uri.parse(imageCoverUri.toString() + "_crop"));

					}
				 
				
	   }
	  
	 }
	
	/**
	 * Decodes the image at the URI into a Bitmap; a missing file returns null, and decodeStream
	 * can also return null for data it cannot decode.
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
	
	/**
	 * Asks the system crop activity for a square crop scaled to outputX by outputY pixels, written
	 * as JPEG to outputUri.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode,Uri outputUri){
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
	        intent.setDataAndType(uri, "image/*");
	        intent.putExtra("crop", "true");
	        intent.putExtra("aspectX", 1);
	        intent.putExtra("aspectY", 1);
	        intent.putExtra("outputX", outputX);
	        intent.putExtra("outputY", outputY);
	        intent.putExtra("scale", true);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
	        // With return-data false the result is written only to outputUri, which
	        // onActivityResult reads back with decodeUriAsBitmap.
	        intent.putExtra("return-data", false);
	        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	        intent.putExtra("noFaceDetection", true); // no face detection
	        // Any exception, such as no activity handling the crop action, is ignored, so nothing
	        // further happens.
	        startActivityForResult(intent, requestCode);	
		} catch (Exception e) {

		}
	}
	
	public void uploadImage(Uri uri,Integer uriIndex,boolean isCover,ProgressUploadImage pui){
		String uploadUrl;
		// The cover upload uses type "service" and body pictures use type "html"; the user id goes
		// into the query string unencrypted.
		if(isCover){
			isUploadedCover=true;
			uploadUrl=uploadImageUrl+"?userid="+spUtil.getUserId()+"&type=service";
		}else {
			uploadUrl=uploadImageUrl+"?userid="+spUtil.getUserId()+"&type=html";
		}
		
		// The upload task receives its thumbnail view, whether it is the cover and the row index,
		// and replaces mPost so the cancel button stops only the latest upload.
		mPost=new HttpMultipartPost(this,pui,uploadUrl,"topic",isCover,uriIndex);
		mPost.execute();
	}
	
	
	/**中断耗时操作**/
	@Override
	public void onDestroy(){
		// isTimeOn is read only from the latest timer; earlier timers have already fired and been
		// replaced.
		if(time!=null&&time.isTimeOn){
			time.cancel();
		}
		
		
		super.onDestroy();
	}
	
	
	/**
	 * One-shot one-second timer that drives the sequential upload: each onFinish checks
	 * isUploaded, then starts the next upload, sends the topic, or polls again.
	 */
	class TimeCount extends CountDownTimer  {
		    
		String itemFrom=null;
		/**
		 * Set true in the constructor and cleared only where the cover-only path sends the topic.
		 */
		public boolean isTimeOn=false;
	    public TimeCount(long millisInFuture, long countDownInterval,String from){
	    	super(millisInFuture, countDownInterval);
	    	itemFrom=from;	
	    	isTimeOn=true;
	    }
	      
	    @Override
	    public void onFinish(){//计时完毕时触发
	    	
	    	// The label is checked because only the "uploadimage" purpose has behaviour here.
	    	if(itemFrom.equals("uploadimage")){
				// With a cover and two pictures, the order is cover, then picture 0 (child 1),
				// then picture 1 (child 2), then insertTopic.
				if(isUploaded){
					// The cover just finished: isUploadedCover is cleared so the next completion
					// counts as a body picture.
					if(isUploadedCover){
						isUploadedCover=false;
						// Body pictures follow the cover, starting at uploadIndex 0 whose
						// thumbnail is child 1 because the cover holds child 0.
						if(uriIndexList.size()>0){
							isUploaded=false;
								time=new TimeCount(1000, 1000, "uploadimage");
								time.start();
								uploadImage(uriList.get(uriIndexList.get(uploadIndex)),uriIndexList.get(uploadIndex),false,(ProgressUploadImage)uploadimage.getChildAt(uploadIndex+1));
						}else{
							
								isTimeOn=false;
								time.cancel();
								
								if(topicid!=null){
									insertTopic("update",topicid);
								}else {
									insertTopic("insert","");
								}
							
						}
					}else {
						
						// Offset of body picture thumbnails in the upload row: 1 when a cover
						// thumbnail occupies child 0, otherwise 0.
						int coverIndex=0;
						if(bitmap_cover!=null){
							coverIndex=1;
						}
						
						
						// The finished picture was the last one when uploadIndex+1 equals the
						// number of pictures, for example index 1 of 2.
						if(uploadIndex+1==uriIndexList.size()){
							time.cancel();
			    			
			    			// Each recorded row index has its "#&n&#;" token replaced by an img
			    			// tag whose path is the returned value with "/uploads/" removed.
			    			for(int i=0;i<imageIndexResult.size();i++){
			    				contentsText=contentsText.replace("#&"+String.valueOf(imageIndexResult.get(i))+"&#;", "<img src=\"http://img.app-service.example/"+imageUploadedResultList.get(imageIndexResult.get(i)).replace("/uploads/", "")+"\" alt=\"\" />");
			    			}
			    			
							if(topicid!=null){
								insertTopic("update",topicid);
							}else {
								insertTopic("insert","");
							}
							
						}else {
							// Otherwise the next picture is uploaded and a new poller started;
							// uploadIndex is advanced before it selects both the URI and the
							// thumbnail.
							isUploaded=false;
								time=new TimeCount(1000, 1000, "uploadimage");
								time.start();
								uploadIndex=uploadIndex+1;
								uploadImage(uriList.get(uriIndexList.get(uploadIndex)),uriIndexList.get(uploadIndex),false,(ProgressUploadImage)uploadimage.getChildAt(uploadIndex+coverIndex));
						}
					}
					
				}else {
					// While no upload has finished: a dismissed progress popup means the user
					// cancelled, so the UI is re-enabled and polling stops; otherwise polling
					// continues.
					if(!popup_publish_uploading.isShowing()){
						pb_progress.setVisibility(View.GONE);
						bt_settle_accounts.setEnabled(true);
						popup_publish_uploading.dismiss();
						
					}
					else {
						// Re-arms the one-second wait; each new TimeCount replaces the field, so
						// only the latest timer is reachable for cancelling.
						time=new TimeCount(1000, 1000, "uploadimage");
						time.start();
					}
				}
    		}
	    }
	    @Override
	    public void onTick(long millisUntilFinished){

	    }
	} 
	
	/**
	 * Runnable that starts the loading frame animation when run, used through View.post.
	 */
	class runnable implements Runnable {
		private AnimationDrawable animationDrawable;
		public runnable(AnimationDrawable animationDrawable){
			super();
			this.animationDrawable = animationDrawable;
		}
		@Override
		public void run() {
			this.animationDrawable.start();
		}
	}
}
