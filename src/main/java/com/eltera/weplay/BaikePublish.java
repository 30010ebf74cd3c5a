/*
 * Publishes a new product entry, or edits an existing one. The user picks a category from a local
 * SQLite catalog, fills in title, price and barcode, can add a cover image, and can add a series
 * of text paragraphs and pictures; scanning a code prefills the form. Submitting validates the
 * form and flattens paragraphs and pictures into one HTML string with numbered placeholders. It
 * then uploads the cover and each picture one at a time, and a one-second TimeCount polls the
 * shared flags isUploaded, isUploadedCover and uploadIndex to start the next upload. When all
 * uploads are done, placeholders become image tags and insertGoods or updateGoods posts the
 * product.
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
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import android.widget.ViewFlipper;

import com.eltera.util.HttpMultipartPost;
import com.eltera.util.OverScrollView;
import com.eltera.util.ProgressUploadImage;
import com.eltera.weplay.util.AdapterCategoryChannel;
import com.eltera.weplay.util.AdapterCategoryFather;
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
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * The activity is its own click, touch and gesture listener. Header, footer and cover buttons
 * share one onClick switch, and swipes fed to the GestureDetector drive the category ViewFlipper
 * through onFling.
 */
public class BaikePublish extends Activity implements
        OnClickListener,OnTouchListener,OnGestureListener {
    String TAG = "==BaikePublish==";
    LinearLayout layoutHead, layoutFoot;
    View head, foot;
    SharedPreferenceUtil spUtil;
    SQLiteDatabase db;
    LayoutInflater inflater;
    TextView tv_title, tv_right;
    LinearLayout bt_goback, bt_right;
    ProgressBar pb_progress;
    ImageView iv_right;
    TextView bt_settle_accounts;
    RelativeLayout rl_body;
    LinearLayout ll_contents_box;
    TextView bt_add_picture, bt_add_contents;
    Dialog dialog_loading;
    public ImageLoader imageLoader;

    /**
     * uploadImage appends userid and type query parameters to uploadImageUrl. insertGoodsUrl
     * serves both inserting and updating, told apart by the item parameter.
     */
    String uploadImageUrl = "http://baike.app-host.example/ashx/uploadImageMultipart.ashx";
    String getGoodsByIdUrl = "http://api.app-host.example/android/2014-10-10/getProductDetails.aspx";
    String getGoodsByCodeUrl ="http://api.app-host.example/android/2014-10-10/getProductByCode.aspx"; 
    String insertGoodsUrl = "http://api.app-host.example/android/2014-10-10/insertProduct.aspx";
    ImageView bt_camera;
    EditText et_title, et_barcode, et_contents, et_brand,et_model;
    EditText et_price,et_stock;
    public PopupWindow popupWindow;
    PopupWindow popup_loading,popup_details;
    public TextView bt_selectsort;
    View v_popup_loading,v_popup_quickship;
    View popup_category;
    LinearLayout bt_popup_goback,bt_popup_quickship_goback;
    WebView wv_quickship;
    CheckBox cb_save;
    public TextView tv_details_title,bt_upload_cancel;
    ProgressBar pb_webview_progress;
    TextView tv_popup_quickship_title;
    RelativeLayout rl_check_contents;
    LinearLayout bt_check_details;
    OverScrollView sv_details;
    
	/**
	 * Request codes for startActivityForResult are all distinct, so onActivityResult can tell the
	 * results apart: 1 to 3 are content pictures (camera, gallery, crop), 4 to 6 are the cover,
	 * and 7 is the code scanner.
	 */
	int requestCode_TackPicture = 1;
	int requestCode_CropPicture = 3;
	int requestCode_SelectPicture = 2;
	
	int requestCode_Cover_TackPicture = 4;
	int requestCode_Cover_CropPicture = 6;
	int requestCode_QrCode = 7;
	int requestCode_Cover_SelectPicture = 5;
	/**
	 * Grows by one for every paragraph or picture added to ll_contents_box and becomes that
	 * child's tag, so tags never repeat within one screen.
	 */
	int contentsIndex = 0;
	public TextView tv_check_tips;
	/**
	 * Camera output file for content pictures, overwritten on every shot. Cropped copies are
	 * written beside it with "_crop_" plus nowIndex appended, so each picture slot keeps its own
	 * file.
	 */
	public Uri imageUri = Uri.fromFile(new File(Environment
			.getExternalStorageDirectory(), "temp"));

	/**
	 * Camera output for the cover. Its crop always goes to the same path with "_crop" appended,
	 * and that cropped file is what submission decodes and uploads.
	 */
	public Uri imageCoverUri = Uri.fromFile(new File(Environment
			.getExternalStorageDirectory(), "cover"));
	/**
	 * Maps a picture index (nowIndex at crop time) to its cropped file. Submission looks entries
	 * up by the child's position in ll_contents_box and drops those whose view is hidden.
	 */
	public HashMap<Integer, Uri> uriList = new HashMap<Integer, Uri>();
	/**
	 * Indices of pictures to upload, in the order each was first cropped. Re-cropping an index
	 * never adds a duplicate, and uploadIndex walks this list.
	 */
	public ArrayList<Integer> uriIndexList = new ArrayList<Integer>();
	/**
	 * Server paths of uploaded pictures keyed by picture index, plus the list of indices that have
	 * one. TimeCount reads both to replace each #&index&#; placeholder in contentsText; submission
	 * clears them.
	 */
	public HashMap<Integer, String> imageUploadedResultList = new HashMap<Integer, String>();
	public ArrayList<Integer> imageIndexResult = new ArrayList<Integer>();
	public int nowIndex = 0;
	/**
	 * Upload state polled by TimeCount. The chain only moves on once isUploaded is true, and
	 * uploadIndex is the position in uriIndexList now uploading. Both are reset at every
	 * submission.
	 */
	public boolean isUploaded = false;
	public int uploadIndex = 0;
	/**
	 * Non-null only in edit mode, taken from the "id" extra. It decides whether the final post is
	 * updateGoods or insertGoods.
	 */
	public String goodsid = null;
	public String sortid = null;
	/**
	 * Stored cover value from the server, set by a code scan or an edit load. A submission with no
	 * new cover and no pictures may post only when this is set.
	 */
	public String coverUrl = null;
	String title = null;
	String price = null;
	String barcode = null;
	ArrayList<HashMap<String, String>> channelList = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> categoryList = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> sortList = new ArrayList<HashMap<String, String>>();
	public LinearLayout uploadimage;
	private GestureDetector gestureDetector=null;
	private ViewFlipper viewFlipper=null;
	/**
	 * Non-null when a cropped cover was picked in this session. It makes submission upload the
	 * cover first. Choosing no cover in tackPicture sets it back to null.
	 */
	public Bitmap bitmap_cover=null;
	String isSaveContents = "true";//是否保存商品百科说明
	/**
	 * Set true only by a successful bindGoods. It selects which existing description ShowDetails
	 * shows and which one submission appends, and it changes the checkbox wording.
	 */
	public boolean isUpdateGoods = false;//是否编辑保存商品
	/**
	 * Raised by uploadImage when the cover upload starts and lowered by TimeCount once that upload
	 * is seen finished. It tells TimeCount that uploadIndex has not yet been used.
	 */
	public boolean isUploadedCover = false;
	private  static  BaikePublish mActivity = null;
	/**
	 * Returns the most recently created instance, which onCreate assigns as its last step, or null
	 * before any exists.
	 */
	public  static BaikePublish getInstance(){
       return mActivity != null ? mActivity : null;
   }
     /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires views and listeners and builds the category, details and upload popups ahead of
        // time, then opens the local judb database. It then branches on the intent: an "id" extra
        // enters edit mode and loads the product, otherwise the last used category is restored
        // from preferences.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baike_publish);
        BaiduLocation.getInstance().addActivity(this);
        rl_body = (RelativeLayout)this.findViewById(R.id.rl_body);
        sv_details = (OverScrollView)this.findViewById(R.id.sv_details);
        bt_camera = (ImageView)this.findViewById(R.id.bt_camera);
        bt_camera.setOnClickListener(this);
        bt_selectsort = (TextView)this.findViewById(R.id.bt_selectsort);
        bt_selectsort.setOnClickListener(this);
        tv_check_tips = (TextView)this.findViewById(R.id.tv_check_tips);
        tv_details_title = (TextView)this.findViewById(R.id.tv_details_title);
        et_brand = (EditText)this.findViewById(R.id.et_brand);
        et_model = (EditText)this.findViewById(R.id.et_model);
        cb_save = (CheckBox)this.findViewById(R.id.cb_save);
        // The checkbox decides whether the existing description is kept and appended at
        // submission. In edit mode, unchecking warns that the existing description will be
        // deleted. In both modes the heading reads as a supplement when checked and as the plain
        // description when unchecked.
        cb_save.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isUpdateGoods){
					
					if(isChecked==false){
						tv_details_title.setText("商品说明");
						Common.createToastDialog(BaikePublish.this, "原有商品百科说明将被删除\n且不可恢复", 2000, false).show();
					}else{
						tv_details_title.setText("补充商品说明");
					}
				}else{
					if(isChecked){
						tv_details_title.setText("补充商品说明");
					}else{
						tv_details_title.setText("商品说明");
					}
				}
			}
		});
        rl_check_contents = (RelativeLayout)this.findViewById(R.id.rl_check_contents);
        bt_check_details = (LinearLayout)this.findViewById(R.id.bt_check_details);
        bt_check_details.setOnClickListener(this);
        et_title = (EditText)this.findViewById(R.id.et_title);
        et_price = (EditText)this.findViewById(R.id.et_price);
        et_barcode = (EditText)this.findViewById(R.id.et_barcode);
        et_contents = (EditText)this.findViewById(R.id.et_contents);
        inflater = LayoutInflater.from(this);
        ll_contents_box = (LinearLayout)this.findViewById(R.id.ll_contents_box);
        bt_add_contents = (TextView)this.findViewById(R.id.bt_add_contents);
        // Each tap appends a new paragraph editor at the end of the box, tagged with the current
        // contentsIndex. Nothing in this class removes children (they are only hidden), so child
        // order is the order their text goes into contentsText.
        bt_add_contents.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaikePublish.this.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				JEditViewParagraph jevp = new JEditViewParagraph(BaikePublish.this);
				jevp.setTag(String.valueOf(contentsIndex));
				ll_contents_box.addView(jevp);
				contentsIndex++;
			}
		});
        bt_add_picture = (TextView)this.findViewById(R.id.bt_add_picture);
        bt_add_picture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BaikePublish.this.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// The picture editor gets contentsIndex both as a constructor argument and as its
				// tag, plus the "baikepublish" source string.
				JEditViewImageView jeviv = new JEditViewImageView(BaikePublish.this,contentsIndex,"baikepublish");
				jeviv.setTag(String.valueOf(contentsIndex));
				ll_contents_box.addView(jeviv);
				contentsIndex++;
			}
		});
        //加载标题栏
        head = inflater.inflate(R.layout.head_common, null);
        layoutHead = (LinearLayout) findViewById(R.id.head);
		// Cleared first so the inflated header is the only child of the head container; the footer
		// below follows the same pattern.
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("发布百科");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		bt_right = (LinearLayout) head.findViewById(R.id.bt_right);
		bt_right.setOnClickListener(this);
		tv_right = (TextView) head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		iv_right = (ImageView) head.findViewById(R.id.iv_right);
		iv_right.setImageResource(R.drawable.icon_qrcode);
		iv_right.setVisibility(View.VISIBLE);
		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);
		// 加载主菜单
        foot = inflater.inflate(R.layout.foot_common, null);
        layoutFoot = (LinearLayout) findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		bt_settle_accounts = (TextView) foot.findViewById(R.id.bt_settle_accounts);
		bt_settle_accounts.setText("提交发布");;
		bt_settle_accounts.setOnClickListener(this);
		//加载分类列表
		popup_category = inflater.inflate(R.layout.popup_category, null);
		popup_category.setOnTouchListener(this);
		viewFlipper = (ViewFlipper)popup_category.findViewById(R.id.vf_category);
		viewFlipper.setAutoStart(false);		
		//加载返回按钮
		bt_popup_goback = (LinearLayout)popup_category.findViewById(R.id.bt_popup_goback);
		bt_popup_goback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(popupWindow!=null){
					popupWindow.dismiss();
				}
			}
		});
		// The popup's right-hand header button has no use on this screen and is hidden.
		LinearLayout llright = (LinearLayout)popup_category.findViewById(R.id.popup_bt_right);
		llright.setVisibility(View.GONE);
		//加载快速发货V
        v_popup_quickship = inflater.inflate(R.layout.popup_quickship, null);
		wv_quickship = (WebView) v_popup_quickship.findViewById(R.id.wv_quickship);
		pb_webview_progress = (ProgressBar) v_popup_quickship.findViewById(R.id.pb_weview_progress);
		tv_popup_quickship_title = (TextView) v_popup_quickship.findViewById(R.id.tv_popup_title);
		
		bt_popup_quickship_goback = (LinearLayout)v_popup_quickship.findViewById(R.id.bt_popup_quickship_goback);
		LinearLayout foot_quickship = (LinearLayout)v_popup_quickship.findViewById(R.id.foot_quickship);
		foot_quickship.setVisibility(View.VISIBLE);
		bt_popup_quickship_goback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popup_details!=null){
					popup_details.dismiss();
				}
			}
		});
		//初始化加载loading
	    v_popup_loading = inflater.inflate(R.layout.popup_publish, null);
			dialog_loading_iv = (ImageView) v_popup_loading.findViewById(R.id.dialog_loading_iv);
			dialog_loading_tv = (TextView) v_popup_loading.findViewById(R.id.dialog_loading_tv);
		bt_upload_cancel = (TextView) v_popup_loading.findViewById(R.id.bt_upload_cancel);
		// Cancel stops the current upload task if it is still running and closes the progress
		// popup. On its next check TimeCount sees the popup is gone, restores the buttons and
		// schedules nothing further.
		bt_upload_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mPost!=null && mPost.isCancelled()==false){
					mPost.cancel(true);
				}
				if(popup_loading!=null){
					popup_loading.dismiss();
				}
			}
		});
		// 动态获取上传的图片
		uploadimage = (LinearLayout) v_popup_loading.findViewById(R.id.uploadimage);

		// The frame animation is started from a posted Runnable, so it runs after onCreate returns
		// and the view has been through layout, not during setup.
		dialog_loading_iv.setBackgroundResource(R.anim.loading_animation_frame);
		final AnimationDrawable animationDrawable = (AnimationDrawable) dialog_loading_iv.getBackground();
		dialog_loading_iv.post(new Runnable() {
	        @Override
	        public void run() {
	        	animationDrawable.start();
	        }
	    });
		
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        spUtil = new SharedPreferenceUtil(BaikePublish.this, "loginState");
        // Local catalog database in the app's files directory. bindSortById and ShowCategory read
        // its channel and category tables.
        db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+ "/judb",null);
        dialog_loading = Common.createLoadingDialog(BaikePublish.this, "");
        //异步加载网络图片管理器
		imageLoader = new ImageLoader(this,Common.getWindowWidth(this));
		//左右滑动手势
		gestureDetector = new GestureDetector(this, this);
		Intent i =getIntent();
        // Edit mode hides the scan button, shows the row for keeping the existing description, and
        // waits for bindGoods to fill the form. The progress spinner stays visible until that
        // request finishes.
        if(i.hasExtra("id")){
        	 goodsid = i.getStringExtra("id");
        	 pb_progress.setVisibility(View.VISIBLE);
        	 tv_title.setText("编辑百科");
        	 iv_right.setVisibility(View.GONE);
        	 rl_check_contents.setVisibility(View.VISIBLE);
        	 et_contents.setHint("请输入补充的商品说明（选填）");
			 bindGoods();
			 
        }else{
        	tv_title.setText("发布百科");
        	sv_details.setVisibility(View.VISIBLE);
        	iv_right.setVisibility(View.VISIBLE);
        	// An empty stored value means no category was saved yet. Otherwise it becomes both
        	// sortid and the selector label.
        	if(spUtil.getLatestSort().equals("")==false){
        		sortid = spUtil.getLatestSort();
        		bindSortById(sortid);
        	}
        }
        // Assigned last, so getInstance returns null until setup has finished.
        mActivity = this;
    }

	@Override
	public void onClick(View v) {
		
		// The soft keyboard is hidden on every click before dispatching on the view id.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		switch(v.getId()){
		case R.id.bt_camera:
			tackPicture();
			break;
		case R.id.bt_selectsort:
			ShowCategory();
			break;
		case R.id.bt_check_details:
			ShowDetails();
			break;
		case R.id.bt_goback:
			 finish();
			break;
		case R.id.bt_settle_accounts:
			// Checks run in order (category, non-empty title, then price), and each failure shows
			// a toast and returns before anything is uploaded.
			if(sortid==null){
				Common.createToastDialog(this, "请选择商品分类", 2000, false).show();
				return;
			}
			title = et_title.getText().toString().trim();
			if(title.length()==0){
				Common.createToastDialog(this, "标题不能为空", 2000, false).show();
				return;
			}
			price = et_price.getText().toString().trim();
			if(price.length()==0){
				Common.createToastDialog(this, "价格不能为空", 2000, false).show();
				return;
			}else if(Common.isNumeric(price.replace(".", ""))==false){
				Common.createToastDialog(this, "价格为数值，如:3.5", 2000, false).show();
				return;
			}
			// Dot count is the length before minus the length after removing dots.
			if(price.length()-price.replace(".", "").length()>1){
				Common.createToastDialog(this, "价格为数值，如:3.5", 2000, false).show();
				return;
			}
			barcode = et_barcode.getText().toString().trim();
			// contentsText starts as the main description field, then collects each child of
			// ll_contents_box in screen order.
			contentsText = et_contents.getText().toString().trim();
			for(int i=0;i<ll_contents_box.getChildCount();i++){			
				if(ll_contents_box.getChildAt(i) instanceof JEditViewParagraph){
					JEditViewParagraph _jevp = (JEditViewParagraph) ll_contents_box.getChildAt(i);
					if(_jevp.getVisibility()==View.VISIBLE){
						// A visible paragraph is appended after a line break; a hidden one is
						// skipped.
						contentsText=contentsText+"<br/>"+_jevp.getText();
					}
				}else{
					// Any child that is not a paragraph is treated as a picture editor, and its
					// picture is looked up by the child position i. A hidden picture is dropped
					// from uriList and uriIndexList so it is not uploaded. A visible one leaves a
					// centered placeholder such as #&2&#; for child 2, replaced after upload.
					JEditViewImageView jeviv = (JEditViewImageView) ll_contents_box.getChildAt(i);
					if(uriList.get(i)!=null){
						if(jeviv.getVisibility()!=View.VISIBLE){
							uriList.remove(i);
							for(int j=0;j<uriIndexList.size();j++){
								if(uriIndexList.get(j)==i){
									// j is an int, so remove(j) removes by position, not by value.
									// The loop stops at the first match because an index appears
									// only once.
									uriIndexList.remove(j);
									break;
								}
							}
						}else{
							contentsText = contentsText + "<div style=\"text-align: center;\">#&"+i+"&#;</div><br/>";
						}
					}
				}			
			}
			// When the box is ticked and the existing-description row is visible, the earlier
			// description is kept by appending it: the editor version in edit mode, the scanned
			// entry's content otherwise.
			if(isUpdateGoods){
				if(cb_save.isChecked()&&rl_check_contents.getVisibility()==View.VISIBLE){
					contentsText = contentsText +"<br/>"+contentsFromWeb_Editor;
				}
			}else{
				if(cb_save.isChecked()&&rl_check_contents.getVisibility()==View.VISIBLE){
					contentsText = contentsText +"<br/>"+contentsFromBaike;
				}
			}
			//更新UI，开始上传图片流程
			uploadimage.removeAllViews();
			uploadIndex=0;
			isUploaded=false;
			imageUploadedResultList.clear();
			imageIndexResult.clear();
			// A cover thumbnail, when present, is always child 0 of uploadimage, so picture
			// thumbnails then start at child 1. TimeCount relies on that offset.
			if(bitmap_cover!=null){
				ProgressUploadImage pui = new ProgressUploadImage(BaikePublish.this);
				Bitmap bitmap_photo = decodeUriAsBitmap(Uri.parse(imageCoverUri.toString()+"_crop"));
				pui.setImageBitmap(bitmap_photo);
				pui.setTag(Uri.parse(imageCoverUri.toString()+"_crop"));
				uploadimage.addView(pui);
			}
			if(uriIndexList.size()>0){
				// The total counts pictures plus the children already added, which is the cover or
				// nothing. With a cover and two pictures this reads 1/3; without a cover it reads
				// 1/2.
				dialog_loading_tv.setText("正在上传图片"+1+"/"+(uriIndexList.size()+uploadimage.getChildCount())+"\n请稍后");
				for(int i =0;i<uriIndexList.size();i++){
					ProgressUploadImage pui = new ProgressUploadImage(BaikePublish.this);
					Bitmap bitmap_photo = decodeUriAsBitmap(uriList.get(uriIndexList.get(i)));
					pui.setImageBitmap(bitmap_photo);
					pui.setTag(uriList.get(uriIndexList.get(i)));
					uploadimage.addView(pui);
				}	
			}else{
				//还有封面图片需要上传，更新提示信息
				if(bitmap_cover!=null){
					dialog_loading_tv.setText("正在上传图片"+1+"/"+1+"\n请稍后");
				}else{
					dialog_loading_tv.setText("请稍后");
				}	
			}
			// The progress popup is shown before any upload starts, and TimeCount later treats its
			// disappearance as a cancel.
			ShowUploading();
			//上传封面
			if(bitmap_cover!=null){
				// The poll timer is created before the upload starts, so its first check of
				// isUploaded comes one second after launch.
				time = new TimeCount(1000, 1000,"uploadimage");
				time.start();
				uploadImage(Uri.parse(imageCoverUri.toString()+"_crop"),null,true,(ProgressUploadImage) uploadimage.getChildAt(0));
			}else{
				if(uriIndexList.size()>0){
					//没有封面，则上传图片地址数组第一项
					time = new TimeCount(1000, 1000,"uploadimage");
					time.start();
					// Without a cover, the first picture (uploadIndex 0) is paired with thumbnail
					// child 0.
					uploadImage(uriList.get(uriIndexList.get(uploadIndex)),uriIndexList.get(uploadIndex),false,(ProgressUploadImage) uploadimage.getChildAt(0));
				}else{
					//开始提交发布
					if(coverUrl!=null){
						if(goodsid!=null){
							updateGoods();
						}else{
							insertGoods();
						}
					}else{
						if(popup_loading!=null){
							popup_loading.dismiss();
						}
						Common.createToastDialog(BaikePublish.this, "商品封面不能为空", 2000, false).show();
						return;
						
						
					}
					
				}
			}
			break;
		case R.id.bt_right:
			// The scanner's result comes back through onActivityResult under requestCode_QrCode.
			Intent openCameraIntent = new Intent(BaikePublish.this, CaptureActivity.class);
			startActivityForResult(openCameraIntent, requestCode_QrCode);
			break;
		}
	}
	/**
	 * Views of the upload popup, assigned in onCreate. The text view shows the upload count.
	 */
	ImageView dialog_loading_iv;
	public TextView dialog_loading_tv;
	/**
	 * Builds a new popup around the same content view on every call, after dismissing any previous
	 * one. It is focusable, full window width and full height, and centered over the body.
	 */
	public void ShowUploading() {
		if (popup_loading != null) {
			popup_loading.dismiss();
		}
		popup_loading = new PopupWindow(v_popup_loading, Common.getWindowWidth(BaikePublish.this),
				LayoutParams.FILL_PARENT);
		popup_loading.setFocusable(true);
		popup_loading.setOutsideTouchable(true);
		popup_loading.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
	}
	/**
	 * Previews the existing description HTML in a WebView popup, with JavaScript on and file
	 * access off. The progress bar follows page loading and hides at 100.
	 */
	public  void ShowDetails(){
		if(popup_details!=null){
			popup_details.dismiss();
		}
		//加载设置
		WebSettings settings = wv_quickship.getSettings();
		settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setDefaultFontSize(14);     
		pb_webview_progress.setVisibility(View.VISIBLE);
		wv_quickship.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				pb_webview_progress.setProgress(progress);
				pb_webview_progress.postInvalidate();
				if(progress==100){
					pb_webview_progress.setVisibility(View.GONE);
				}
			}
		});
		// Edit mode shows the product's stored details; otherwise it shows the content fetched by
		// a code scan.
		if(isUpdateGoods){
			
			wv_quickship.loadDataWithBaseURL(null, contentsFromWeb,
					"text/html", "utf-8", null);
		}else{
			wv_quickship.loadDataWithBaseURL(null, contentsFromBaike,
					"text/html", "utf-8", null);
		}
		
		popup_details = new PopupWindow(v_popup_quickship,Common.getWindowWidth(this),
				LayoutParams.FILL_PARENT);
		popup_details.setFocusable(true);
		popup_details.setOutsideTouchable(true);
		// A background drawable is set so the outside-touchable setting has effect on this popup.
		popup_details.setBackgroundDrawable(new BitmapDrawable());
		popup_details.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
	}
	/**
	 * Turns a sort id into the selector label "==category==\nsort" using two lookups in the
	 * category table. When several rows match, the last one read wins.
	 */
	public void bindSortById(String _sortid){
		String categoryName = "";
		String sortName = "";
		String fatherId = "";
		//根据选中的sortid，找出父类，显示在bt_selectsort上
		Cursor cursor = db.rawQuery("select * from category where id=?  and ChannelId='0' order by viewindex desc", new String[]{String.valueOf(_sortid)});		
		while(cursor.moveToNext()){
			sortName = cursor.getString(2).trim();
			fatherId = cursor.getString(6).trim();			
		}
		// If the first query matched nothing, fatherId stays empty, this query finds no row, and
		// the label becomes "====\n" with both names empty.
		cursor = db.rawQuery("select * from category where id=?  and FatherId='0' order by viewindex desc", new String[]{fatherId});		
		while(cursor.moveToNext()){
			
			categoryName = cursor.getString(2).trim();			
			
		}
		cursor.close();
		bt_selectsort.setText("=="+categoryName+"==\n"+sortName);
	}
	/**
	 * Builds the two-page category chooser only on the first call (channels, then top-level
	 * categories of one channel) and reuses it afterwards. channelList is filled only on that
	 * first build.
	 */
	public void ShowCategory(){
		if(popupWindow==null){	
			final ArrayList<HashMap<String, String>> sortList = new ArrayList<HashMap<String, String>>();
			// Only channels with ID below 40 are listed, highest viewindex first. The first row's
			// id picks the channel whose categories are preloaded.
			Cursor cursor = db.rawQuery("select * from channel where ID<40 order by viewindex desc", null);
			int curint = 0;
			String selectChannel = null;
			while(cursor.moveToNext()){
				if(curint==0){
					selectChannel = cursor.getString(1).trim(); 
				}			
				HashMap<String, String> hashmap = new HashMap<String, String>();
				hashmap.put("name", cursor.getString(2).trim());
				hashmap.put("id", cursor.getString(1).trim());
				hashmap.put("type", "channel");
				channelList.add(hashmap);
				curint++;
			}
			cursor.close();
			// Categories of the first channel are loaded now, so the second page has data before
			// any channel is tapped.
			cursor = db.rawQuery("select * from category where FatherId='0' and ChannelId=? order by viewindex desc,_id asc", new String[]{String.valueOf(selectChannel)});
			while(cursor.moveToNext()){
				HashMap<String, String> hashmap = new HashMap<String, String>();
				hashmap.put("name", cursor.getString(2).trim());
				hashmap.put("id", cursor.getString(1).trim());
				hashmap.put("type", "category");
				sortList.add(hashmap);
			}
			cursor.close();
			final AdapterCategoryFather adapter_lv_father = new AdapterCategoryFather(this, sortList,db,null,popupWindow,"baikepublish");
			View popup_category_view = inflater.inflate(R.layout.flipper_category, null);
			final View popup_category_view_2 = inflater.inflate(R.layout.flipper_category_sort, null);
			
			ListView lv_category_channel = (ListView) popup_category_view.findViewById(R.id.lv_category);
			// Touches on the channel list go to the gesture detector, and its result is returned
			// as the list's touch result.
			lv_category_channel.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});
			final AdapterCategoryChannel adapter_lv_channel = new AdapterCategoryChannel(this,channelList,sortList,adapter_lv_father,viewFlipper,db,null,"baikepublish");
			lv_category_channel.setAdapter(adapter_lv_channel);
			// Tapping a channel refills the shared sortList in place with that channel's top-level
			// categories, notifies the father adapter, and slides the flipper forward to the
			// category page.
			lv_category_channel.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					sortList.clear();
					Cursor cursor = db
							.rawQuery(
									"select * from category where FatherId='0' and ChannelId=? order by viewindex desc,_id asc",
									new String[]{String.valueOf(channelList.get(position).get(
													"id"))});
					while (cursor.moveToNext()) {
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("name", cursor.getString(2).trim());
						hashmap.put("id", cursor.getString(1).trim());
						hashmap.put("type", "category");
						sortList.add(hashmap);
					}
					cursor.close();
					adapter_lv_father.notifyDataSetChanged();
					
					Animation lInAnim = AnimationUtils.loadAnimation(BaikePublish.this, R.anim.push_left_in);
					Animation lOutAnim = AnimationUtils.loadAnimation(BaikePublish.this, R.anim.push_left_out);
					lInAnim.setDuration(500);
					lOutAnim.setDuration(500);
					lInAnim.setInterpolator(new AccelerateDecelerateInterpolator());
					lOutAnim.setInterpolator(new AccelerateDecelerateInterpolator());
					viewFlipper.setInAnimation(lInAnim);
					viewFlipper.setOutAnimation(lOutAnim);
					viewFlipper.showNext();
				}
			});
			ListView lv_category_sort = (ListView) popup_category_view_2.findViewById(R.id.lv_father);
			// Returns false so the category list still scrolls and takes taps while the detector
			// watches for flings.
			lv_category_sort.setOnTouchListener(new OnTouchListener() {				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					return false;
				}
			});
			lv_category_sort.setAdapter(adapter_lv_father);
			// Page order matters: page 0 is channels and page 1 is categories, which showNext and
			// showPrevious move between.
			viewFlipper.addView(popup_category_view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			viewFlipper.addView(popup_category_view_2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		 
			
			
			// Created once; later calls skip the whole block and reuse this popup together with
			// its flipper pages.
			popupWindow = new PopupWindow(popup_category,Common.getWindowWidth(this),
		                 LayoutParams.FILL_PARENT);
		}
		// These settings and the show call run every time, whether the popup was just built or
		// reused.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Chains the picture flow: camera and gallery results go to the crop activity, and crop
		// results are decoded and stored. Anything other than RESULT_OK is ignored, so cancelling
		// any step leaves state unchanged.
		super.onActivityResult(requestCode, resultCode, data);	
		if (requestCode == requestCode_TackPicture) {
			if (resultCode == RESULT_OK) {
				// Content crops write to imageUri plus "_crop_" and nowIndex; for slot 2 the
				// target is the temp file's path with "_crop_2" appended.
				cropImageUri(imageUri, 500, 500,requestCode_CropPicture,Uri.parse(imageUri.toString()+"_crop_"+nowIndex));
			}
		} else if (requestCode == requestCode_CropPicture) {
			if (resultCode == RESULT_OK && imageUri != null) {
				// 获取到图片
				Bitmap bitmap_photo = decodeUriAsBitmap(Uri.parse(imageUri.toString()+"_crop_"+nowIndex));
				
				// 加入当前索引
				uriList.put(nowIndex, Uri.parse(imageUri.toString()+"_crop_"+nowIndex));
				if(!uriIndexList.contains(nowIndex)){
					uriIndexList.add(nowIndex);
				}
				
				// The bitmap is shown only if the child at position nowIndex is a visible picture
				// editor.
				if(ll_contents_box.getChildAt(nowIndex) instanceof JEditViewImageView){
					JEditViewImageView jeviv = (JEditViewImageView) ll_contents_box.getChildAt(nowIndex);
					if(jeviv.getVisibility()==View.VISIBLE){
						jeviv.setImageBitmap(bitmap_photo);
					}
				}
			}
		}else if(requestCode == requestCode_SelectPicture){
			if (resultCode == RESULT_OK) {
				// 从相册返回的数据
				String file = SelectPictureContent.getPath(this,data.getData());
				Uri uri = Uri.parse("file://" + file);
				cropImageUri(uri, 500, 500,requestCode_CropPicture,Uri.parse(imageUri.toString()+"_crop_"+nowIndex));
				
			}
		}else if(requestCode ==requestCode_Cover_TackPicture){
			if (resultCode == RESULT_OK) {
				cropImageUri(imageCoverUri, 500, 500, requestCode_Cover_CropPicture,Uri.parse(imageCoverUri.toString()+"_crop"));
			}
		}else if (requestCode == requestCode_Cover_CropPicture) {
			if (resultCode == RESULT_OK && imageCoverUri != null) {
				// 获取到图片			
				bitmap_cover = decodeUriAsBitmap(Uri.parse(imageCoverUri.toString()+"_crop"));
				bt_camera.setImageBitmap(bitmap_cover);
			}
		} else if (requestCode == requestCode_Cover_SelectPicture) {
			if (resultCode == RESULT_OK) {
				// 从相册返回的数据
				String file = SelectPictureContent.getPath(this,data.getData());
				Uri uri = Uri.parse("file://" + file);
				cropImageUri(uri, 500, 500, requestCode_Cover_CropPicture,Uri.parse(imageCoverUri.toString()+"_crop"));
			}
		} else if (requestCode ==requestCode_QrCode){
			if(resultCode == RESULT_OK){
				// The scanner returns its text in the "result" extra, which bindGoodsByCode uses
				// as the barcode.
				String scanResult  = data.getExtras().getString("result");
				bindGoodsByCode(scanResult);	
			}
		}
	}
	
	/**
	 * Returns null when the file cannot be opened, and callers pass that result straight to
	 * setImageBitmap.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}
	
	/**
	 * Starts the system crop action for a square 500 by 500 JPEG written to outputUri instead of
	 * being returned in the intent. Any exception, including no crop activity being found, is
	 * swallowed, so no result ever arrives in that case.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY,int requestCode,Uri outputUri) {
		try{
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// outputX outputY 是裁剪图片宽高像素
			intent.putExtra("outputX", outputX);
			intent.putExtra("outputY", outputY);
			intent.putExtra("scale", true);
			intent.putExtra("output", outputUri);
			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true); // no face detection
			startActivityForResult(intent, requestCode);
		}catch(Exception e){
			
		}
	}
	/**
	 * Adds the user id and a type (goods for the cover, html for content pictures) to the upload
	 * URL. It then starts an HttpMultipartPost with the thumbnail view, cover flag and picture
	 * index, and keeps it in mPost so the cancel button can stop it. isUploadedCover is raised
	 * before the task runs.
	 */
	public void uploadImage(Uri uri,Integer uriIndex,boolean isCover,ProgressUploadImage pui){
		String uploadUrl = null;
		if(isCover){
			isUploadedCover=true;
			uploadUrl = uploadImageUrl+"?userid="+spUtil.getUserId()+"&type=goods";
		}else{
			uploadUrl = uploadImageUrl+"?userid="+spUtil.getUserId()+"&type=html";
		}
		mPost = new HttpMultipartPost(BaikePublish.this,pui, uploadUrl,"baike",isCover,uriIndex);
		mPost.execute();
	}
	/**
	 * Existing description HTML: contentsFromBaike comes from a code scan; contentsFromWeb
	 * (preview) and contentsFromWeb_Editor (appended at submission) come from an edit load.
	 */
	String contentsFromBaike;
	String contentsFromWeb, contentsFromWeb_Editor;
	/**
	 * Looks up a product by scanned code and prefills the form. The header spinner replaces the
	 * scan button until onFinish.
	 */
	public void bindGoodsByCode(String code){
		iv_right.setVisibility(View.GONE);
		pb_progress.setVisibility(View.VISIBLE);
		et_barcode.setText(code);
		// keycode comes from Common.getDateTime; it is the key for encrypting the user id and is
		// sent alongside it, the same as in insertGoods and updateGoods.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("code",code);
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(getGoodsByCodeUrl, params,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					// Only the first object of the response array is read. State "success" fills
					// the form, any other state shows stateinfo, and any exception shows a generic
					// read-failure toast.
					String state = jsonArray.getJSONObject(0).getString("state");
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
					if (state.equals("success")) {
						String barcode = "";
						
						jsonArray.getJSONObject(0).getString("id");
						String title = jsonArray.getJSONObject(0).getString("title");
						String qrcode = jsonArray.getJSONObject(0).getString("qrcode");
						String price = jsonArray.getJSONObject(0).getString("price");						
						barcode = jsonArray.getJSONObject(0).getString("barcode");
						String contents = jsonArray.getJSONObject(0).getString("contents");
						contents = Common.DecodeJsonContent(contents);						
						String cover = jsonArray.getJSONObject(0).getString("cover");
						String cover_db = jsonArray.getJSONObject(0).getString("cover_db");
						// Category and stored cover come from the server and replace what the user
						// chose. The button shows the display URL cover, while coverUrl keeps
						// cover_db for posting.
						sortid = jsonArray.getJSONObject(0).getString("sortid");
						bindSortById(sortid);
						coverUrl = cover_db;
						contentsFromBaike=contents;
						
						// Headings change only in publish mode, so a scan during edit mode keeps
						// the edit wording.
						if(isUpdateGoods==false){
							tv_check_tips.setText("使用星河百科商品说明");
							tv_popup_quickship_title.setText("百科商品说明");
							tv_details_title.setText("补充商品说明");
						}
						
						rl_check_contents.setVisibility(View.VISIBLE);
						imageLoader.DisplayImage(cover, bt_camera);
						et_price.setText(price);
						// Barcode and title are filled only when the user left them empty, and the
						// barcode falls back to qrcode when the server barcode is empty. The price
						// was already written unconditionally above.
						if(et_barcode.getText().toString().trim().length()==0){
							if(barcode.equals("")==false){
								et_barcode.setText(barcode);
							}else{
								et_barcode.setText(qrcode);
							}
							
						}
						if(et_title.getText().toString().trim().length()==0){
							et_title.setText(title);	
						}
						if(et_price.getText().toString().trim().length()==0){
							et_price.setText(price);
						}
					} else {
						// 异常，提示
						Common.createToastDialog(BaikePublish.this, stateinfo, 0,
								false).show();
					}
				} catch (Exception e) {
					Common.createToastDialog(BaikePublish.this,
							"读取商品百科失败\n请稍后再试", 0, false).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(BaikePublish.this,
						"读取商品百科失败\n请稍后再试", 0, false).show();
			}
			
			// Runs after success or failure and puts the scan button back.
			public void onFinish() {
				pb_progress.setVisibility(View.GONE);
				iv_right.setVisibility(View.VISIBLE);
				dialog_loading.dismiss();
			}

		});
	}
	String contentsText;
	/**
	 * Posts the edited product with item=update, the shop id and goodsid. On success the category
	 * is saved as the default for the next new entry, the shop goods list opens and this screen
	 * closes. onFinish re-enables the button and closes the upload popup whatever the outcome.
	 */
	public void updateGoods(){		 		
		// The submit button stays disabled until onFinish, so it cannot start a second post while
		// this one is in flight.
		bt_settle_accounts.setEnabled(false);
		iv_right.setVisibility(View.GONE);
		pb_progress.setVisibility(View.VISIBLE);
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("goodsid", goodsid);
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));	
		params.put("sortid", sortid);
		params.put("shopid", spUtil.getShopId());
		params.put("item", "update");
		params.put("title", title);
		params.put("price", price);
		params.put("barcode", barcode);
		params.put("cover", coverUrl);
		params.put("contents", contentsText);
		params.put("keycode", keycode);		
		AsyncHttpUtil.post(insertGoodsUrl, params,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					String state = jsonArray.getJSONObject(0).getString("state");
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
					if (state.equals("success")) {
						// 保存最后选择的分类
						Common.createToastDialog(BaikePublish.this,stateinfo, 3000,false).show();
						spUtil.setLatestSort(sortid);
						Intent i = new Intent(BaikePublish.this,ShopGoods.class);
						startActivity(i);
						finish();
					} else {
						// 异常，提示
						Common.createToastDialog(BaikePublish.this, stateinfo, 0,false).show();
					}
				} catch (Exception e) {
					Common.createToastDialog(BaikePublish.this, "数据错误，请稍后再试", 0,false).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(BaikePublish.this, "网络异常，请稍后再试", 0,false).show();
			}
			
			public void onFinish() {
				// 将按钮设置为可用
				pb_progress.setVisibility(View.GONE);
				iv_right.setVisibility(View.VISIBLE);
				bt_settle_accounts.setEnabled(true);
				if(popup_loading!=null){				
					popup_loading.dismiss();
				}
			}
		});
		
	}
	/**
	 * Posts a new product with item=insert, adding brand and model from their fields. Title and
	 * contents pass through Common.EncodeJsonContent first. On success the screen closes.
	 */
	public void insertGoods(){
		
		bt_settle_accounts.setEnabled(false);
		iv_right.setVisibility(View.GONE);
		pb_progress.setVisibility(View.VISIBLE);
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));	
		params.put("sortid", sortid);
		params.put("item", "insert");
		params.put("title", Common.EncodeJsonContent(title));
		params.put("price", price);
		params.put("brand", et_brand.getText().toString().trim());
		params.put("model", et_model.getText().toString().trim());
		params.put("barcode", barcode);
		params.put("cover", coverUrl);
		params.put("contents", Common.EncodeJsonContent(contentsText));
		params.put("keycode", keycode);		
		AsyncHttpUtil.post(insertGoodsUrl, params,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					
					String state = jsonArray.getJSONObject(0).getString("state");
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
					if (state.equals("success")) {
						Common.createToastDialog(BaikePublish.this,stateinfo, 0,false).show();
						finish();
					} else {
						// 异常，提示
						Common.createToastDialog(BaikePublish.this, stateinfo+"0", 0,false).show();
					}
				} catch (Exception e) {
					Common.createToastDialog(BaikePublish.this, "数据错误，请稍后再试", 0,false).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(BaikePublish.this, "网络异常，请稍后再试", 0,false).show();
			}
			
			public void onFinish() {
				// 将按钮设置为可用
				pb_progress.setVisibility(View.GONE);
				iv_right.setVisibility(View.VISIBLE);
				bt_settle_accounts.setEnabled(true);
			}
		});
	}
	
	/**
	 * Loads an existing product by goodsid for edit mode, sending the plain user id and the stored
	 * location. Success fills the form, stores both decoded description versions and turns
	 * isUpdateGoods on. A non-success state, parse error or network failure shows a toast and
	 * closes the screen.
	 */
	public void bindGoods(){
		iv_right.setVisibility(View.GONE);
		pb_progress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("userid", spUtil.getUserId());
		params.put("goodsid",goodsid);
		params.put("latlng", spUtil.getLatlng());
		AsyncHttpUtil.post(getGoodsByIdUrl, params,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					String state = jsonArray.getJSONObject(0).getString("state");
					jsonArray.getJSONObject(0).getString("stateinfo");
					if (state.equals("success")) {
						String stock = "";
						String barcode = "";
						
						jsonArray.getJSONObject(0).getString("id");
						String title = jsonArray.getJSONObject(0).getString("title");
						String price = jsonArray.getJSONObject(0).getString("price");
						
						stock = jsonArray.getJSONObject(0).getString("stock");
						barcode = jsonArray.getJSONObject(0).getString("barcode");
						String cover = jsonArray.getJSONObject(0).getString("cover");
						String cover_db = jsonArray.getJSONObject(0).getString("cover_db");
						String qrcode = jsonArray.getJSONObject(0).getString("qrcode");
						// details feeds the preview, and editdetails is what submission appends
						// when the checkbox stays ticked.
						String contents = jsonArray.getJSONObject(0).getString("details");
						contents = Common.DecodeJsonContent(contents);
						String editdetails = jsonArray.getJSONObject(0).getString("editdetails");
						editdetails = Common.DecodeJsonContent(editdetails);
						sortid = jsonArray.getJSONObject(0).getString("sortid");
						
						et_barcode.setText(qrcode);
						if(barcode.equals("")==false){
							et_barcode.setText(barcode);
						}
						imageLoader.DisplayImage(cover, bt_camera);
					
						et_barcode.setText(barcode);
						et_price.setText(price);
						// 布局中未绑定库存输入框时跳过
						if(et_stock!=null){
							et_stock.setText(stock);
						}
						et_title.setText(title);
						bindSortById(sortid);		
						isUpdateGoods = true;
						contentsFromWeb_Editor = editdetails;
						contentsFromWeb = contents;
						tv_popup_quickship_title.setText("原有商品说明");
						tv_details_title.setText("补充商品说明");
						bt_settle_accounts.setText("更新商品");
						coverUrl = cover_db;
						sv_details.setVisibility(View.VISIBLE);
					} else {
						// 异常，提示并返回
						Common.createToastDialog(BaikePublish.this, "数据错误，请稍后再试", 0,false).show();
						finish();
					}
				} catch (Exception e) {
					Common.createToastDialog(BaikePublish.this, "数据错误，请稍后再试", 0,false).show();
					finish();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(BaikePublish.this, "网络异常，请稍后再试", 0,false).show();
				finish();
			}
			
			public void onFinish() {
				pb_progress.setVisibility(View.GONE);
				iv_right.setVisibility(View.VISIBLE);
			}
		});
	}
	
	
	/**
	 * Latest upload task and poll timer. Both are replaced on every upload, and the cancel button
	 * and onDestroy act on whichever one is current.
	 */
	private HttpMultipartPost mPost;
	private TimeCount time;
	/**
	 * Set on the category popup's root view, so touches there reach the gesture detector and
	 * swipes flip pages.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch is dispatched normally first and then also fed to the detector. The
		// detector's result, not the normal dispatch result, is what gets returned.
		super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}// touch事件
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only horizontal distance counts and fling speed is ignored. A drag ending over 300 px
		// right of its start shows the previous page, and over 300 px left shows the next; x from
		// 100 to 450 (+350) goes back, while anything between -300 and 300 does nothing.
		if (e2.getX() - e1.getX() > 300) {
			//从左向右滑动（左进右出）
			Animation rInAnim = AnimationUtils.loadAnimation(BaikePublish.this, R.anim.push_right_in);
	        Animation rOutAnim = AnimationUtils.loadAnimation(BaikePublish.this, R.anim.push_right_out);
	        rInAnim.setDuration(500);
	        rOutAnim.setDuration(500);
	        rInAnim.setInterpolator(new AccelerateDecelerateInterpolator());
	        rOutAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		    viewFlipper.setInAnimation(rInAnim);
	        viewFlipper.setOutAnimation(rOutAnim);
	        viewFlipper.showPrevious();
		}else if (e2.getX() - e1.getX() < -300) {
			//从右向左滑动（右进左出）
			Animation lInAnim = AnimationUtils.loadAnimation(BaikePublish.this, R.anim.push_left_in);
	        Animation lOutAnim = AnimationUtils.loadAnimation(BaikePublish.this, R.anim.push_left_out);
	        lInAnim.setDuration(500);
	        lOutAnim.setDuration(500);
	        lInAnim.setInterpolator(new AccelerateDecelerateInterpolator());
	        lOutAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		    viewFlipper.setInAnimation(lInAnim);
	        viewFlipper.setOutAnimation(lOutAnim);
	        viewFlipper.showNext();
		}
		// Reports the fling as handled even when no page changed.
		return true;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true makes the detector report ACTION_DOWN as handled from the first event of
		// each gesture.
		return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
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
	 * Offers three cover choices: gallery (answered under requestCode_Cover_SelectPicture), camera
	 * writing to imageCoverUri, or no cover. Choosing no cover resets the icon and bitmap_cover
	 * but leaves coverUrl as it was, so a cover loaded by a scan or edit is still posted.
	 */
	public void tackPicture() {
		new AlertDialog.Builder(this)
				.setTitle("设置封面图片")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(new String[] { "相册", "拍照", "无封面" }, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The dialog closes on the first tap, so the single-choice list
								// acts as a menu and the preselected first item is never applied
								// without a tap.
								dialog.dismiss();
								switch (which) {
								case 0:
									Intent intent_choosepicture = new Intent(Intent.ACTION_GET_CONTENT);
		         					intent_choosepicture.addCategory(Intent.CATEGORY_OPENABLE);
		         					intent_choosepicture.setType("image/*");    									
		        					startActivityForResult(intent_choosepicture, requestCode_Cover_SelectPicture);
									break;
								case 1:
									Intent intent_tackpicture = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									intent_tackpicture
											.putExtra(
													MediaStore.EXTRA_OUTPUT,
													imageCoverUri);
									startActivityForResult(intent_tackpicture,
											requestCode_Cover_TackPicture);
									break;
								case 2:
									bt_camera.setImageResource(R.drawable.icon_camera_large);
									bitmap_cover =null;
								}
							}
						}).setNegativeButton("取消", null).show();
	}
	@Override
	public void onDestroy() {
		// A pending TimeCount is cancelled so its onFinish cannot start uploads or posts after the
		// screen is destroyed.
		if(time!=null && time.isTimeOn){
			time.cancel();
		}
		super.onDestroy();
	}
	/**
	 * One-second single-shot timer used as a poll. Each instance waits once, then in onFinish
	 * either schedules a new instance, starts the next upload, or ends the chain by posting. Only
	 * the "uploadimage" source is handled.
	 */
	class TimeCount extends CountDownTimer {
		String itemFrom = null;
		public boolean isTimeOn = false;
	    /**
	     * isTimeOn is raised on construction and cleared only on the cover-only completion path.
	     */
	    public TimeCount(long millisInFuture, long countDownInterval,String from) {
	        super(millisInFuture, countDownInterval);
	        itemFrom=from;
	        isTimeOn=true;
	    }
	     
	    @Override
	    public void onFinish() {//计时完毕时触发
	    	if(itemFrom.equals("uploadimage")){
	    		if(isUploaded){
		    		//上传完毕，判断是否需要上传下一项
	    			if(isUploadedCover){
	    				isUploadedCover=false;
	    				if(uriIndexList.size()>0){
    		    			isUploaded=false;
    		    			time = new TimeCount(1000, 1000,"uploadimage");
    		    			time.start();
    		    			uploadImage(uriList.get(uriIndexList.get(uploadIndex)),uriIndexList.get(uploadIndex),false,(ProgressUploadImage) uploadimage.getChildAt(uploadIndex+1));
	    				}else{
	    					isTimeOn=false;
	    					time.cancel();
    	    				if(goodsid!=null){
    							updateGoods();
    	    				}else{
    	    					insertGoods();
    	    				}
	    				}
	    				
    		    	}else{
    					//更新索引，重启计时器，继续上传
    		    		int coverIndex = 0;
    		    		// Thumbnail children are shifted by one when a cover occupies child 0.
    		    		if(bitmap_cover!=null){
    		    			coverIndex=1;
    		    		}
    		    		// Example with a cover and two pictures: cover on child 0, picture 0 on
    		    		// child 1. Next pass: 0+1 is not 2, so uploadIndex becomes 1 and picture 1
    		    		// goes to child 2. Next pass: 1+1 equals 2 and posting starts.
    		    		if((uploadIndex+1)==uriIndexList.size()){
    		    			//上传完毕，正式开始上传商品数据
    		    			time.cancel();
    	    				// Each placeholder #&index&#; becomes an img tag whose src is the
    	    				// image host followed by the server path with "/uploads/" removed; for
    	    				// example "/uploads/a.jpg" contributes "a.jpg".
    	    				for(int i=0;i<imageIndexResult.size();i++){
    	    					contentsText = contentsText.replace("#&"+imageIndexResult.get(i)+"&#;","<img src=\"http://img2.app-host.example/"+imageUploadedResultList.get(imageIndexResult.get(i)).replace("/uploads/", "")+"\" alt=\"\" />");
    	    				}
    	    				if(goodsid!=null){
    							updateGoods();
    	    				}else{
    	    					insertGoods();
    	    				}
    		    		}else{
    		    			isUploaded=false;
    			    		time = new TimeCount(1000, 1000,"uploadimage");
    			    		time.start();
    					// uploadIndex advances before the call, so uploadImage receives the next
    					// list entry and its matching thumbnail.
    					uploadIndex++;
    			    		uploadImage(uriList.get(uriIndexList.get(uploadIndex)),uriIndexList.get(uploadIndex),false,(ProgressUploadImage) uploadimage.getChildAt(uploadIndex+coverIndex));
    		    	}
    				}
	    			
	    		}else{
	    			//没有上传完毕，判断是否失败，或中断
	    			//提示弹窗还在的话，弹窗是为false的话，则为中断
	    			if(popup_loading.isShowing()==false){
	    				//点击了取消上传，恢复状态
    					pb_progress.setVisibility(View.GONE);
    					iv_right.setVisibility(View.VISIBLE);
    					bt_settle_accounts.setEnabled(true);
    					popup_loading.dismiss();
	    			}else{
	    				//尚未完成，重置计时器，1秒后再检测
	    				time = new TimeCount(1000, 1000,"uploadimage");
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
