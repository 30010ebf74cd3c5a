/*
 * Lets a user create a new service listing or edit an existing one, then uploads its images and
 * posts the form to the server. onCreate builds the form; when the launching intent carries "id",
 * bindService first loads the saved service and switches the screen to edit mode. The body is
 * built from paragraph and image child views, and each image's crop file is tracked in uriList and
 * uriIndexList. On submit, each image slot becomes a numbered placeholder in contentsText and the
 * images upload one at a time through uploadImage, cover first. A chain of one-second TimeCount
 * timers polls isUploaded to start the next upload and, after the last one, swaps the placeholders
 * for image tags and calls insertService or updateService.
 */
package com.eltera.weplay;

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
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.eltera.fragment.FragDialogEditorServiceCategory;
import com.eltera.util.HttpMultipartPost;
import com.eltera.util.OverScrollView;
import com.eltera.util.ProgressUploadImage;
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
 * Activity behind the publish/edit form; it also handles its own click events through onClick.
 */
public class ServicesPublish extends FragmentActivity implements
		OnClickListener {
	String TAG = "==ServicesPublish==";
	/**
	 * Multipart endpoint for every image upload; uploadImage appends the user id and a type query
	 * to it.
	 */
	String uploadImageUrl = "http://www.service.example/ashx/uploadImageMultipart.ashx";
	String getServiceByIdUrl = "http://api.service.example/android/2014-10-10/getServiceDetails.aspx";
	/**
	 * Used for both new and updated services; the "item" parameter tells the two requests apart.
	 */
	String insertServiceUrl = "http://api.service.example/android/2014-10-10/insertService.aspx";

	/**
	 * Set at the end of onCreate and returned by getInstance, so it holds the most recently
	 * created instance.
	 */
	private static ServicesPublish mActivity = null;

	RelativeLayout rl_body;
	OverScrollView sv_details;
	ImageView bt_camera;
	LinearLayout bt_camera_box;
	public TextView bt_selectsort;
	static TextView tv_dialog;
	public TextView tv_check_tips, tv_details_title;
	EditText et_title, et_price, et_name, et_address, et_tel, et_contents;
	TextView bt_add_contents, bt_add_picture;
	CheckBox cb_save, cb_isforever;
	TextView tv_popup_quickship_title;
	LayoutInflater inflater;
	LinearLayout layoutHead, layoutFoot;
	View head, foot;
	LinearLayout bt_goback, bt_right, bt_check_details;
	LinearLayout ll_contents_box;
	TextView tv_title, tv_right, bt_settle_accounts;
	ProgressBar pb_progress; // 标题栏进度条
	RelativeLayout rl_check_contents;
	View v_popup_quickship; // 查看详细内容的弹出层视图
	PopupWindow popup_details;
	WebView wv_quickship; // 详细内容的显示
	ProgressBar pb_webview_progress;
	LinearLayout bt_popup_quickship_goback;

	View v_popup_publish_uploading; // 上传过程中的弹出层视图
	PopupWindow popup_publish_uploading;
	public TextView dialog_loading_tv;
	ImageView dialog_loading_iv;
	public LinearLayout uploadimage;
	public TextView bt_upload_cancel;

	private HttpMultipartPost mPost;

	// 内容区图片的临时文件路径 & 封面图片的文件路径
	public Uri imageUri = Uri.fromFile(new File(
			Environment.getExternalStorageDirectory(), "temp"));
	/**
	 * The camera writes the raw cover shot here, and the cropped result goes to the same path plus
	 * "_crop". Content images use the "temp" path plus "_crop_" and their slot index, so every
	 * slot gets its own file.
	 */
	public Uri imageCoverUri = Uri.fromFile(new File(
			Environment.getExternalStorageDirectory(), "cover"));
	// 取图等操作的请求标识
	int requestCode_TackPicture = 1; // 拍照
	/**
	 * Both content and cover requests share one onActivityResult, so every one of these codes must
	 * be distinct.
	 */
	int requestCode_CropPicture = 3; // 剪切
	int requestCode_SelectPicture = 2; // 相册选取
	int requestCode_Cover_TackPicture = 4; // 封面图 拍照
	int requestCode_Cover_CropPicture = 6; // 封面图 剪切
	int requestCode_QrCode = 7; // 二维码扫描请求码
	int requestCode_Cover_SelectPicture = 5; // 封面图 相册选取
	/**
	 * The next tag and slot number for the body; both add buttons use it and then increment it, so
	 * slots are numbered 0, 1, 2… in the order they are added.
	 */
	int contentsIndex = 0; // 内容区子控件的下标
	/**
	 * Key is the slot index, value is the cropped file; a new crop for the same slot replaces the
	 * old entry.
	 */
	public HashMap<Integer, Uri> uriList = new HashMap<Integer, Uri>(); // 内容区图片（图片所属的contentIndex下标
																		// & 相应的存储文件路径）
	public ArrayList<Integer> uriIndexList = new ArrayList<Integer>(); // 内容区图片下标记录
	/**
	 * The placeholder swap walks imageIndexResult and looks up each slot's server path here; this
	 * class only clears the two collections.
	 */
	public HashMap<Integer, String> imageUploadedResultList = new HashMap<Integer, String>(); // 内容区图片与上传后返回的路径的影射
	public ArrayList<Integer> imageIndexResult = new ArrayList<Integer>(); // 内容区图片与上传后返回的路径数组记录下标
	/**
	 * The body slot that the pending take, select or crop result belongs to; it names the crop
	 * file and keys uriList.
	 */
	public int nowIndex = 0;
	/**
	 * Polled by TimeCount to decide whether to start the next upload; this class only ever resets
	 * it to false.
	 */
	public boolean isUploaded = false; // 图片是否上传成功
	/**
	 * Position in uriIndexList of the content image currently uploading, not the slot index
	 * itself.
	 */
	public int uploadIndex = 0;
	/**
	 * Non-null only in edit mode; it chooses updateService over insertService once the uploads
	 * end.
	 */
	public String serviceid = null;
	public String sortid = null;
	/**
	 * Sent as the "cover" parameter; edit mode fills it from cover_db, and choosing "no cover"
	 * sets it to "".
	 */
	public String coverUrl = null;
	String title = null;
	String price = null;
	String name = null;
	String address = null;
	String tel = null;
	String contentsFromWeb;
	String contentsFromBaike;
	String contentsText;
	ArrayList<HashMap<String, String>> channelList = new ArrayList<HashMap<String, String>>(); // 子类别集合
	ArrayList<HashMap<String, String>> categoryList = new ArrayList<HashMap<String, String>>(); // 大类别集合
	ArrayList<HashMap<String, String>> sortList = new ArrayList<HashMap<String, String>>(); // 小类别集合

	SQLiteDatabase db;
	SharedPreferenceUtil spUtil;
	public ImageLoader imageLoader;
	Dialog dialog_loading;

	public Bitmap bitmap_cover = null; // 封面
	/**
	 * Stays "" for a new service, because it is only set when isUpdate is true.
	 */
	String isSaveContents = ""; // 记录是否保存原有服务说明内容 true = 保存 false = 删除
	/**
	 * Becomes true only after bindService loads an existing service; it changes the cb_save
	 * warnings and the content ShowDetails shows.
	 */
	public boolean isUpdate = false; // 记录是否更新服务

	/**
	 * Set when a cover upload starts, so the first finished upload TimeCount sees is handled as
	 * the cover.
	 */
	public boolean isUploadedCover = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the order of steps below: every view must be looked up before the intent check at
		// the end, because bindService's callbacks write into these views.
		setContentView(R.layout.activity_services_publish);
		// Registers the activity with BaiduLocation.
		BaiduLocation.getInstance().addActivity(this);
		rl_body = (RelativeLayout) findViewById(R.id.rl_body);

		sv_details = (OverScrollView) findViewById(R.id.sv_details);
		bt_camera = (ImageView) findViewById(R.id.bt_camera);
		bt_camera.setOnClickListener(this);
		bt_camera_box = (LinearLayout) findViewById(R.id.bt_camera_box);
		bt_camera_box.setOnClickListener(this);
		bt_selectsort = (TextView) findViewById(R.id.bt_selectsort);
		bt_selectsort.setOnClickListener(this);
		tv_check_tips = (TextView) findViewById(R.id.tv_check_tips);
		tv_details_title = (TextView) findViewById(R.id.tv_details_title);
		cb_save = (CheckBox) findViewById(R.id.cb_save);
		cb_isforever = (CheckBox) findViewById(R.id.cb_isforever);
		// Switches the details heading between the "details" and "supplementary" wording. In edit
		// mode, unchecking also warns that the old description will be deleted; the choice is only
		// read when the form is submitted.
		cb_save.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (isUpdate) {
					if (!arg1) {
						tv_details_title.setText("详细内容");
						Common.createToastDialog(ServicesPublish.this,
								"原有服务说明将被删除\n且不可恢复", 2000, false).show();
					} else
						tv_details_title.setText("补充服务说明");
				} else {
					if (arg1) {
						tv_details_title.setText("补充服务说明");
					} else
						tv_details_title.setText("详细内容");
				}
			}
		});
		rl_check_contents = (RelativeLayout) findViewById(R.id.rl_check_contents);
		bt_check_details = (LinearLayout) findViewById(R.id.bt_check_details);
		bt_check_details.setOnClickListener(this);

		et_title = (EditText) findViewById(R.id.et_title);
		et_price = (EditText) findViewById(R.id.et_price);
		et_name = (EditText) findViewById(R.id.et_name);
		et_address = (EditText) findViewById(R.id.et_address);
		et_tel = (EditText) findViewById(R.id.et_tel);
		et_contents = (EditText) findViewById(R.id.et_contents);

		inflater = LayoutInflater.from(this);
		ll_contents_box = (LinearLayout) findViewById(R.id.ll_contents_box);
		bt_add_contents = (TextView) findViewById(R.id.bt_add_contents);
		// Appends a text paragraph tagged with the current slot number. This class only ever adds
		// children to ll_contents_box, so a child's position stays equal to its tag.
		bt_add_contents.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				JEditViewParagraph jevp = new JEditViewParagraph(
						ServicesPublish.this);
				jevp.setTag(String.valueOf(contentsIndex));
				ll_contents_box.addView(jevp);

				contentsIndex++;
			}
		});
		bt_add_picture = (TextView) findViewById(R.id.bt_add_picture);
		// Appends an image slot. It receives contentsIndex so the picture later cropped for it can
		// be stored under the same index in uriList.
		bt_add_picture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				JEditViewImageView jeviv = new JEditViewImageView(
						ServicesPublish.this, contentsIndex, "servicespublish");
				jeviv.setTag(String.valueOf(contentsIndex));
				ll_contents_box.addView(jeviv);

				contentsIndex++;
			}
		});
		// The shared header and footer layouts are inflated into this screen's placeholders; their
		// buttons drive going back and submitting.
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("发布服务");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		bt_right = (LinearLayout) head.findViewById(R.id.bt_right);
		bt_right.setOnClickListener(this);
		tv_right = (TextView) head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);

		foot = inflater.inflate(R.layout.foot_common, null);
		layoutFoot = (LinearLayout) findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		bt_settle_accounts = (TextView) foot.findViewById(R.id.bt_settle_accounts);
		bt_settle_accounts.setText("发布服务");
		bt_settle_accounts.setOnClickListener(this);

		// Inflated once and reused; ShowDetails wraps it in a fresh PopupWindow each time it
		// opens.
		v_popup_quickship = inflater.inflate(R.layout.popup_quickship, null);
		wv_quickship = (WebView) v_popup_quickship
				.findViewById(R.id.wv_quickship);
		pb_webview_progress = (ProgressBar) v_popup_quickship
				.findViewById(R.id.pb_weview_progress);
		tv_popup_quickship_title = (TextView) v_popup_quickship
				.findViewById(R.id.tv_popup_title);
		bt_popup_quickship_goback = (LinearLayout) v_popup_quickship
				.findViewById(R.id.bt_popup_quickship_goback);
		LinearLayout foot_quickship = (LinearLayout) v_popup_quickship
				.findViewById(R.id.foot_quickship);
		foot_quickship.setVisibility(View.VISIBLE);
		// Closes the details popup; the null check covers a tap before ShowDetails has ever run.
		bt_popup_quickship_goback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (popup_details != null)
					popup_details.dismiss();
			}
		});

		v_popup_publish_uploading = inflater.inflate(R.layout.popup_publish,
				null);
		dialog_loading_iv = (ImageView) v_popup_publish_uploading
				.findViewById(R.id.dialog_loading_iv);
		dialog_loading_tv = (TextView) v_popup_publish_uploading
				.findViewById(R.id.dialog_loading_tv);
		bt_upload_cancel = (TextView) v_popup_publish_uploading
				.findViewById(R.id.bt_upload_cancel);
		// Cancels the running upload and hides the popup. After that, the next timer tick sees the
		// popup is gone and restores the submit button instead of polling again.
		bt_upload_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mPost != null && !mPost.isCancelled())
					mPost.cancel(true);

				if (popup_publish_uploading != null)
					popup_publish_uploading.dismiss();
			}
		});
		uploadimage = (LinearLayout) v_popup_publish_uploading
				.findViewById(R.id.uploadimage);

		// The frame animation is started from a posted runnable so it runs once the view is
		// attached to a window; started directly in onCreate it would not play.
		dialog_loading_iv.setBackgroundResource(R.anim.loading_animation_frame);
		final AnimationDrawable animationDrawable = (AnimationDrawable) dialog_loading_iv
				.getBackground();
		dialog_loading_iv.post(new Runnable() {

			@Override
			public void run() {
				animationDrawable.start();
			}
		});

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// 隐藏软键盘
		spUtil = new SharedPreferenceUtil(this, "loginState"); // 实例化saharedPrefernce
		// Local category database, read by bindSortById to turn a sort id into display names.
		db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()
				+ "/judb", null);

		imageLoader = new ImageLoader(this, Common.getWindowWidth(this)); // 实例化图片载入类

		dialog_loading = Common.createLoadingDialog(this, "");// 实例化自定义等待对话框

		// 消息传递部分
		Intent i = getIntent();
		// Edit mode: the form stays hidden and the submit button stays gone until bindService
		// succeeds and reveals them.
		if (i.hasExtra("id")) {
			serviceid = i.getStringExtra("id");
			pb_progress.setVisibility(View.VISIBLE);
			tv_title.setText("编辑服务");
			rl_check_contents.setVisibility(View.VISIBLE);
			bt_settle_accounts.setVisibility(View.GONE);
			et_contents.setHint("请输入补充的服务说明（选填）");
			bindService(); // 绑定服务数据
		} else {
			tv_title.setText("发布服务");
			sv_details.setVisibility(View.VISIBLE);
		}
		mActivity = ServicesPublish.this;
	}

	/**
	 * Returns the last created instance, or null if onCreate has not yet run.
	 */
	public static ServicesPublish getInstance() {
		if (mActivity != null) {
			return mActivity;
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		// Every click first hides the soft keyboard.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// 隐藏软键盘
		switch (v.getId()) {
		// The large cover image and the empty-cover box both open the cover chooser; only one of
		// the two is visible at a time.
		case R.id.bt_camera:
			tackPicture();// 封面图处理
			break;
		case R.id.bt_selectsort:
			new FragDialogEditorServiceCategory().show(
					getSupportFragmentManager(), "");
			break;
		case R.id.bt_check_details:
			ShowDetails();
			break;
		case R.id.bt_camera_box:
			tackPicture();// 封面图处理
			break;
		case R.id.bt_goback:
			this.finish();
			break;
		// Submit: each check below shows a toast and breaks out of the switch, so nothing is sent
		// until every field passes. Price may be empty but must be at most 20 characters; the
		// phone number must be 1 to 15 characters.
		case R.id.bt_settle_accounts:

			if (sortid == null) {
				Common.createToastDialog(ServicesPublish.this, "请选择商品分类",
						2000, false).show();
				break;
			}

			title = et_title.getText().toString().trim();
			if (title.length() == 0) {
				Common.createToastDialog(ServicesPublish.this, "标题不能为空",
						2000, false).show();
				break;
			}
			name = et_name.getText().toString().trim();
			if (name.length() == 0) {
				Common.createToastDialog(ServicesPublish.this, "请输入联系人",
						2000, false).show();
				break;
			}
			address = et_address.getText().toString().trim();
			if (address.length() == 0) {
				Common.createToastDialog(ServicesPublish.this, "请输入详细地址",
						2000, false).show();
				break;
			}
			tel = et_tel.getText().toString().trim();
			if (tel.length() == 0) {

				Common.createToastDialog(ServicesPublish.this, "请输入联系电话",
						2000, false).show();

				break;
			} else if (tel.length() > 15) {
				Common.createToastDialog(ServicesPublish.this, "电话号码过长（15字符内）", 2000, false)
						.show();
				break;
			}
			price = et_price.getText().toString().trim();
			if (price.length() > 20) {
				Common.createToastDialog(ServicesPublish.this,
						"服务费用输入字符过长（20字符以内）", 2000, false).show();
				break;
			}
			// The main text box comes first; then each visible paragraph is appended after "<br/>"
			// and each visible image slot is appended as a centered placeholder "#&i&#;".
			contentsText = et_contents.getText().toString().trim(); // 内容文字处理

			// For example, children [paragraph "a", image with a crop, hidden image with a crop]
			// give text "…<br/>a" followed by the placeholder for slot 1. Slot 2's crop is then
			// removed from uriList and uriIndexList, so it is never uploaded.
			for (int i = 0; i < ll_contents_box.getChildCount(); i++) {
				if (ll_contents_box.getChildAt(i) instanceof JEditViewParagraph) {
					JEditViewParagraph _jevp = (JEditViewParagraph) ll_contents_box
							.getChildAt(i);
					if (_jevp.getVisibility() == View.VISIBLE)
						contentsText += "<br/>" + _jevp.getText();
				} else {
					JEditViewImageView jeviv = (JEditViewImageView) ll_contents_box
							.getChildAt(i);
					if (uriList.get(i) != null) {
						if (jeviv.getVisibility() == View.VISIBLE) {
							contentsText += "<div style=\"text-align: center;\">#&"
									+ i + "&#;</div><br/>";
						} else {
							uriList.remove(i);
							for (int j = 0; j < uriIndexList.size(); j++) {
								if (uriIndexList.get(j) == i) {
									// j is an int, so this removes by position in the list, not by
									// value.
									uriIndexList.remove(j);
									break;
								}
							}
						}
					}
				}
			}
			// Old text is kept only when the box is ticked and the original-content row is
			// showing.
			if (isUpdate) {
				if (cb_save.isChecked()
						&& rl_check_contents.getVisibility() == View.VISIBLE) // 如果用户选择保留原有服务内容，则再做上传处理时需要保留原有内容
					isSaveContents = "true";
				else
					isSaveContents = "false";
			}

			// 中央显示图片上传等待
			uploadimage.removeAllViews();
			// Reset the upload state so that a second submit, for example after a cancel, starts
			// again from the first image.
			uploadIndex = 0;
			isUploaded = false;
			imageUploadedResultList.clear();
			imageIndexResult.clear();

			// The cover thumbnail is added first, so it always takes child 0 of the upload strip
			// and the content images follow it.
			if (bitmap_cover != null) {
				ProgressUploadImage pui = new ProgressUploadImage(this);
				Bitmap bitmap_photo = decodeUriAsBitmap(Uri.parse(imageCoverUri
						.toString() + "_crop"));
				pui.setImageBitmap(bitmap_photo);
				pui.setTag(Uri.parse(imageCoverUri.toString() + "_crop")); // 保存相应的图片存储路径于控件
				uploadimage.addView(pui);
			}
			if (uriIndexList.size() > 0) {
				// The total counts the content images plus the cover tile if there is one: a cover
				// plus 3 images shows "1/4".
				dialog_loading_tv.setText("正在上传图片1/"
						+ (uriIndexList.size() + (uploadimage.getChildCount()))
						+ "\n请稍后");

				for (int i = 0; i < uriIndexList.size(); i++) {
					ProgressUploadImage pui = new ProgressUploadImage(this);
					Bitmap bitmap_photo = decodeUriAsBitmap(uriList
							.get(uriIndexList.get(i)));
					pui.setImageBitmap(bitmap_photo);
					pui.setTag(uriList.get(uriIndexList.get(i))); // 保存相应的图片存储路径于控件
					uploadimage.addView(pui);
				}
			} else {
				if (bitmap_cover != null)
					dialog_loading_tv.setText("正在上传图片1/1\n请稍后");
				else
					dialog_loading_tv.setText("请稍后"); // 请稍后
			}
			// The popup must be showing before the first timer fires; otherwise TimeCount reads a
			// dismissed popup and stops polling.
			ShowUploading();

			// 判断是否选有有封面图片，若有封面图片，则首先对封面进行上传处理
			if (bitmap_cover != null) {
				// A one-second timer starts the polling loop in TimeCount.onFinish, which waits
				// for the cover upload to finish.
				time = new TimeCount(1000, 1000, "uploadimage");
				time.start();
				uploadImage(Uri.parse(imageCoverUri.toString() + "_crop"),
						null, true,
						(ProgressUploadImage) uploadimage.getChildAt(0));
			} else {
				// 如果内容区没有图片，则进行发布，否则先上传图片
				if (uriIndexList.size() > 0) {
					// 上传图片
					time = new TimeCount(1000, 1000, "uploadimage");
					time.start(); // 实例化定时
					// With no cover, the first content image goes to child 0, which the else
					// branch in TimeCount matches with a coverIndex of 0.
					uploadImage(uriList.get(uriIndexList.get(uploadIndex)),
							uriIndexList.get(uploadIndex), false,
							(ProgressUploadImage) uploadimage.getChildAt(0));
				} else {
					// With no images at all, the form is sent at once.
					if (serviceid != null)
						updateService();
					else
						insertService();
				}
			}
			break;
		}
	}

	/**
	 * Dismisses any earlier instance first so that only one upload popup is ever on screen;
	 * TimeCount checks this field's isShowing.
	 */
	public void ShowUploading() {
		if (popup_publish_uploading != null) // 当存在该窗口时，先dismiss再进行后续显示
			popup_publish_uploading.dismiss();

		popup_publish_uploading = new PopupWindow(v_popup_publish_uploading,
				Common.getWindowWidth(ServicesPublish.this),
				LayoutParams.MATCH_PARENT);
		popup_publish_uploading.setFocusable(true);
		popup_publish_uploading.setOutsideTouchable(true);
		popup_publish_uploading.showAtLocation(rl_body, Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置
	}

	/**
	 * Sends the edited service. It carries the existing serviceid, item "update", the saveold flag
	 * and coverUrl, and leaves the activity on success.
	 */
	public void updateService() {
		bt_settle_accounts.setEnabled(false);
		pb_progress.setVisibility(View.VISIBLE);
		String isforever = "false";
		if (cb_isforever.isChecked())
			isforever = "true";
		// The same keycode that DES-encrypts the user id is also sent as its own parameter.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("serviceid", serviceid);
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("sortid", sortid);
		params.put("item", "update");
		params.put("title", Common.EncodeJsonContent(title));
		params.put("price", price);
		params.put("name", name);
		params.put("address", address);
		params.put("tel", tel);
		params.put("isforever", isforever);
		params.put("cover", coverUrl);
		params.put("contents", Common.EncodeJsonContent(contentsText));
		params.put("saveold", isSaveContents);
		params.put("keycode", keycode);
		AsyncHttpUtil.post(insertServiceUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							String state = jsonArray.getJSONObject(0)
									.getString("state");
							String stateinfo = jsonArray.getJSONObject(0)
									.getString("stateinfo");
							if (state.equals("success")) {
								Common.createToastDialog(
										ServicesPublish.this, stateinfo, 3000,
										false).show();

								// If the list screen is still alive, it is switched to pull-down
								// mode and refreshed so the change shows there.
								if (MyServices.getInstance() != null) {
									MyServices.getInstance().mPullToRefreshListView
											.setMode(Mode.PULL_DOWN_TO_REFRESH);
									MyServices.getInstance()
											.mPullToRefreshListView
											.setRefreshing();
									MyServices.getInstance().refreshData();
								}
								ServicesPublish.this.finish();
							} else {
								Common.createToastDialog(
										ServicesPublish.this, stateinfo, 0,
										false).show();
							}
						} catch (Exception e) {
							// 数据处理异常，提示用户稍后再试
							Common.createToastDialog(ServicesPublish.this,
									"数据错误，请稍后再试", 0, false).show();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(ServicesPublish.this,
								"网络异常，请稍后再试", 0, false).show();
					}

					@Override
					public void onFinish() {
						pb_progress.setVisibility(View.GONE);
						bt_settle_accounts.setEnabled(true);
						if (popup_publish_uploading != null)
							popup_publish_uploading.dismiss();
					}

				});
	}

	/**
	 * Same request as updateService, but with an empty serviceid and item "insert".
	 */
	public void insertService() {
		bt_settle_accounts.setEnabled(false);
		pb_progress.setVisibility(View.VISIBLE);
		String isforever = "false";
		if (cb_isforever.isChecked())
			isforever = "true";
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("serviceid", "");
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("sortid", sortid);
		params.put("item", "insert");
		params.put("title", Common.EncodeJsonContent(title));
		params.put("price", price);
		params.put("name", name);
		params.put("address", address);
		params.put("tel", tel);
		params.put("isforever", isforever);
		params.put("cover", coverUrl);
		params.put("contents", Common.EncodeJsonContent(contentsText));
		params.put("saveold", isSaveContents);
		params.put("keycode", keycode);
		AsyncHttpUtil.post(insertServiceUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							String state = jsonArray.getJSONObject(0)
									.getString("state");
							String stateinfo = jsonArray.getJSONObject(0)
									.getString("stateinfo");
							if (state.equals("success")) {
								Common.createToastDialog(
										ServicesPublish.this, stateinfo, 0,
										false).show();
								if (MyServices.getInstance() != null) {
									MyServices.getInstance().mPullToRefreshListView
											.setMode(Mode.PULL_DOWN_TO_REFRESH);
									MyServices.getInstance()
											.mPullToRefreshListView
											.setRefreshing();
									MyServices.getInstance().refreshData();
								}

								ServicesPublish.this.finish();
							} else {
								Common.createToastDialog(
										ServicesPublish.this, stateinfo, 0,
										false).show();
							}
						} catch (Exception e) {
							// 数据处理异常，提示用户稍后再试
							Common.createToastDialog(ServicesPublish.this,
									"数据错误，请稍后再试", 0, false).show();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(ServicesPublish.this,
								"网络异常，请稍后再试", 0, false).show();
					}

					@Override
					public void onFinish() {
						pb_progress.setVisibility(View.GONE);
						bt_settle_accounts.setEnabled(true);
					}

				});
	}

	// 绑定服务信息
	public void bindService() {
		// Loads the stored service for edit mode. Any failure shows a toast and closes the
		// activity, since the form cannot be edited without this data.
		pb_progress.setVisibility(View.VISIBLE);
		dialog_loading.show();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("serviceid", serviceid);
		params.put("latlng", spUtil.getLatlng());
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getServiceByIdUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							String state = jsonArray.getJSONObject(0)
									.getString("state");
							jsonArray.getJSONObject(0).getString("stateinfo");
							if (state.equals("success")) {
								jsonArray.getJSONObject(0).getString("id");
								// These locals hide the fields of the same names; the fields are
								// filled again from the views when the form is submitted.
								String title = jsonArray.getJSONObject(0)
										.getString("title");
								String price = jsonArray.getJSONObject(0)
										.getString("price");
								String name = jsonArray.getJSONObject(0)
										.getString("name");
								String address = jsonArray.getJSONObject(0)
										.getString("address");
								String tel = jsonArray.getJSONObject(0)
										.getString("tel");
								// "cover" is the URL that is displayed, while "cover_db" is the
								// stored value sent back as coverUrl on update.
								String cover = jsonArray.getJSONObject(0)
										.getString("cover");
								String cover_db = jsonArray.getJSONObject(0)
										.getString("cover_db");
								String contents = Common
										.DecodeJsonContent(jsonArray
												.getJSONObject(0).getString(
														"contents"));
								sortid = jsonArray.getJSONObject(0).getString(
										"sortid");
								if (jsonArray.getJSONObject(0).getString(
										"isforever").equals("true"))
									cb_isforever.setChecked(true);
								else
									cb_isforever.setChecked(false);
								// An empty cover string shows the empty-cover box instead of the
								// image.
								if (!cover.equals("")) {
									imageLoader.DisplayImage(cover, bt_camera);
									bt_camera_box.setVisibility(View.GONE);
									bt_camera.setVisibility(View.VISIBLE);
								} else {
									bt_camera_box.setVisibility(View.VISIBLE);
									bt_camera.setVisibility(View.GONE);
								}
								et_name.setText(name);
								et_address.setText(address);
								et_tel.setText(tel);
								et_price.setText(price);
								et_title.setText(title);
								bindSortById(sortid);
								// Edit mode only takes effect after every field is filled; the
								// form becomes visible just after.
								isUpdate = true;
								contentsFromWeb = contents;
								tv_popup_quickship_title.setText("原有服务说明");
								tv_details_title.setText("补充服务说明");
								bt_settle_accounts.setText("更新服务");
								bt_settle_accounts.setVisibility(View.VISIBLE);
								coverUrl = cover_db;
								sv_details.setVisibility(View.VISIBLE);
							} else {
								Common.createToastDialog(ServicesPublish.this,
										"数据错误，请稍后再试", 0, false).show();
								finish();
							}
						} catch (Exception e) {
							// 数据处理异常，提示用户稍后再试
							Common.createToastDialog(ServicesPublish.this,
									"数据错误，请稍后再试", 0, false).show();
							finish();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(ServicesPublish.this,
								"网络异常，请稍后再试", 0, false).show();
						finish();
					}

					@Override
					public void onFinish() {
						pb_progress.setVisibility(View.GONE);
						dialog_loading.dismiss();
					}

				});
	}

	/**
	 * Rebuilds the two-line category label from the local table. Column 2 holds the name and
	 * column 6 the parent id. If several rows match, the last one read wins, which is the lowest
	 * viewindex because of the descending order.
	 */
	public void bindSortById(String _sortid) {
		String categoryName = "";
		String sortName = "";
		String fatherId = "";
		Cursor cursor_select = db.rawQuery(
				"select * from category where id=?"
						+ "  and ChannelId='0' order by viewindex desc",
				new String[] { String.valueOf(_sortid) }); // 根据类别id获取小类名称及其父类id
		while (cursor_select.moveToNext()) {
			sortName = cursor_select.getString(2).trim();
			fatherId = cursor_select.getString(6).trim();
		}

		// If the first query found no row, fatherId stays "" and both names stay empty, so the
		// label shows only the "==" markers.
		cursor_select = db.rawQuery(
				"select * from category where id=?"
						+ "  and FatherId='0' order by viewindex desc",
				new String[] { fatherId }); // 根据父类id获取大类名称
		while (cursor_select.moveToNext()) {
			categoryName = cursor_select.getString(2).trim();
		}
		cursor_select.close();
		bt_selectsort.setText("==" + categoryName + "==\n" + sortName);
	}

	/**
	 * Shows the stored description in edit mode, or contentsFromBaike otherwise, in a popup
	 * WebView with JavaScript off.
	 */
	public void ShowDetails() {

		if (popup_details != null)
			popup_details.dismiss();

		WebSettings settings = wv_quickship.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(false);
		settings.setDefaultFontSize(14);
		pb_webview_progress.setVisibility(View.VISIBLE);
		wv_quickship.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				pb_webview_progress.setProgress(progress);
				pb_webview_progress.postInvalidate();
				if (progress == 100) {
					pb_webview_progress.setVisibility(View.GONE);
				}
			}
		});
		// The base URL makes relative paths in the HTML resolve under /sdcard/.
		if (isUpdate)
			wv_quickship.loadDataWithBaseURL("file:///sdcard/",
					contentsFromWeb, "text/html", "utf-8", null);
		else
			wv_quickship.loadDataWithBaseURL("file:///sdcard/",
					contentsFromBaike, "text/html", "utf-8", null);

		popup_details = new PopupWindow(v_popup_quickship,
				Common.getWindowWidth(ServicesPublish.this),
				LayoutParams.MATCH_PARENT);
		popup_details.setFocusable(true);
		popup_details.setOutsideTouchable(true);
		popup_details.setBackgroundDrawable(new BitmapDrawable());
		popup_details.showAtLocation(rl_body, Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置
	}

	/**
	 * Cover chooser. "Gallery" and "camera" lead through onActivityResult to a crop, while "no
	 * cover" clears the bitmap and coverUrl at once.
	 */
	public void tackPicture() {
		new AlertDialog.Builder(this).setTitle("设置封面图片")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(new String[] { "相册", "拍照", "无封面" }, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								switch (which) {
								case 0:
									Intent intent_choosepicture = new Intent(
											Intent.ACTION_GET_CONTENT);
									intent_choosepicture
											.addCategory(Intent.CATEGORY_OPENABLE);
									intent_choosepicture.setType("image/*");
									startActivityForResult(
											intent_choosepicture,
											requestCode_Cover_SelectPicture);
									break;
								case 1:
									Intent intent_tackpicture = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									// The camera writes straight to imageCoverUri, which the
									// matching result branch then crops.
									intent_tackpicture.putExtra(
											MediaStore.EXTRA_OUTPUT,
											imageCoverUri);
									startActivityForResult(intent_tackpicture,
											requestCode_Cover_TackPicture);
									break;
								case 2:
									bt_camera
											.setImageResource(R.drawable.icon_camera_large);
									bitmap_cover = null;
									coverUrl = "";
									bt_camera_box.setVisibility(View.VISIBLE);
									bt_camera.setVisibility(View.GONE);
									break;
								default:
									break;
								}
							}
						}).setNegativeButton("取消", null).show();
	}

	// 设置图片
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch below acts only on RESULT_OK, so a cancelled pick or crop leaves the current
		// images unchanged.
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == requestCode_TackPicture) {
			// 拍照的结果
			if (resultCode == RESULT_OK) {
				// Crops the photo into 500×500; for example, nowIndex 3 writes to the "temp" path
				// plus "_crop_3".
				cropImageUri(imageUri, 500, 500, requestCode_CropPicture,
						Uri.parse(imageUri.toString() + "_crop_" + nowIndex));
			}
		} else if (requestCode == requestCode_CropPicture) {
			// 裁剪图片后显示
			if (resultCode == RESULT_OK && imageUri != null) {
				// The crop was written to the file rather than returned in the intent, so the
				// bitmap is read back from that path.
				Bitmap bitmap_photo = decodeUriAsBitmap(Uri.parse(imageUri
						.toString() + "_crop_" + nowIndex));
				uriList.put(nowIndex, Uri.parse(imageUri.toString() + "_crop_" + nowIndex)); // 根据当前子内容的下标进行图片设置
				if (!uriIndexList.contains(nowIndex))
					uriIndexList.add(nowIndex); // 添加当前下标于集合
				// The preview is only set when the slot at nowIndex is a visible image slot;
				// uriList is updated either way.
				if (ll_contents_box.getChildAt(nowIndex) instanceof JEditViewImageView) {
					JEditViewImageView jeviv = (JEditViewImageView) ll_contents_box
							.getChildAt(nowIndex);
					if (jeviv.getVisibility() == View.VISIBLE) {
						jeviv.setImageBitmap(bitmap_photo);
					}
				}
			}
		} else if (requestCode == requestCode_SelectPicture) {
			// 通过相册选取图片的结果
			if (resultCode == RESULT_OK) {
				// The gallery result is resolved to a file path and passed to the same crop step
				// as a camera shot.
				String file = SelectPictureContent.getPath(this, data.getData());
				Uri uri = Uri.parse("file://" + file);
				cropImageUri(uri, 500, 500, requestCode_CropPicture,
						Uri.parse(imageUri.toString() + "_crop_" + nowIndex));
			}
		} else if (requestCode == requestCode_Cover_TackPicture) {
			// 拍照的结果 （封面图片）
			if (resultCode == RESULT_OK) {
				// Cover crops always overwrite the single "cover" + "_crop" file, which the submit
				// code later uploads.
				cropImageUri(imageCoverUri, 500, 500,
						requestCode_Cover_CropPicture,
						Uri.parse(imageCoverUri.toString() + "_crop"));
			}
		} else if (requestCode == requestCode_Cover_SelectPicture) {
			// 通过相册选取图片的结果（封面图片）
			if (resultCode == RESULT_OK) {
				String file = SelectPictureContent.getPath(this, data.getData());
				Uri uri = Uri.parse("file://" + file);
				cropImageUri(uri, 500, 500, requestCode_Cover_CropPicture,
						Uri.parse(imageCoverUri.toString() + "_crop"));
			}
		} else if (requestCode == requestCode_Cover_CropPicture) {
			// 裁剪图片后显示 （封面图片）
			if (resultCode == RESULT_OK && imageCoverUri != null) {
				// A non-null bitmap_cover marks that a cover awaits upload when the form is
				// submitted.
				bitmap_cover = decodeUriAsBitmap(Uri.parse(imageCoverUri
						.toString() + "_crop"));
				bt_camera.setImageBitmap(bitmap_cover);
				bt_camera_box.setVisibility(View.GONE);
				bt_camera.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns null if the file cannot be opened. BitmapFactory also returns null for data it
	 * cannot decode.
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
	 * Asks a system crop activity for a 1:1 JPEG of outputX×outputY written to outputUri, with no
	 * bitmap in the reply. If no activity can handle the intent, the exception is swallowed and no
	 * result ever comes back.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY,
			int requestCode, Uri outputUri) {
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);// 裁剪比例
			intent.putExtra("aspectY", 1);// 裁剪比例
			intent.putExtra("outputX", outputX);// 裁剪后大小
			intent.putExtra("outputY", outputY);// 裁剪后大小
			intent.putExtra("scale", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true); // no face detection
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
		}
	}

	// 上传图片
	public void uploadImage(Uri uri, Integer uriIndex, boolean isCover,
			ProgressUploadImage pui) {
		// Cover images use type "service" and body images type "html". The cover case also sets
		// isUploadedCover, so TimeCount knows the next completion is the cover.
		String uploadUrl = "";
		if (isCover) {
			isUploadedCover = true;
			uploadUrl = uploadImageUrl + "?userid=" + spUtil.getUserId()
					+ "&type=service";
		} else
			uploadUrl = uploadImageUrl + "?userid=" + spUtil.getUserId()
					+ "&type=html";
		// Kept in mPost so the cancel button can stop the upload that is currently running.
		mPost = new HttpMultipartPost(this, pui, uploadUrl, "services",
				isCover, uriIndex);
		mPost.execute();
	}

	// 图片上传状态监控计时器
	private TimeCount time;

	/**
	 * One-shot timer used as a polling step: each instance fires once after a second and then
	 * hands off to a new instance. itemFrom chooses the work to do, and isTimeOn tells onDestroy
	 * whether a cancel is needed.
	 */
	class TimeCount extends CountDownTimer {
		String itemFrom = null;
		public boolean isTimeOn;

		public TimeCount(long millisInFuture, long countDownInterval,
				String from) {
			super(millisInFuture, countDownInterval);
			itemFrom = from;
			isTimeOn = true;
		}

		@Override
		public void onFinish() {
			// Still waiting: keep polling while the upload popup is visible. Once the popup is
			// dismissed, restore the submit controls and stop.
			if (itemFrom.equals("uploadimage")) {
				// 图片上传处理
				if (isUploaded) {
					// The cover has just finished. Content image uploadIndex (still 0) starts next
					// in child 1, because the cover holds child 0.
					if (isUploadedCover) {
						isUploadedCover = false;
						if (uriIndexList.size() > 0) {
							// 上传图片
							isUploaded = false;

							time = new TimeCount(1000, 1000, "uploadimage");
							time.start(); // 实例化定时
							uploadImage(
									uriList.get(uriIndexList.get(uploadIndex)),
									uriIndexList.get(uploadIndex),
									false,
									(ProgressUploadImage) uploadimage
											.getChildAt(uploadIndex + 1));
						} else {
							// Cover only: no placeholders exist, so the form is sent at once.
							isTimeOn = false;
							time.cancel();
							if (serviceid != null)
								updateService();
							else
								insertService();
						}
					} else {
						// Content image finished. For example, a cover plus 2 images: after the
						// cover, image 0 uses child 1; here uploadIndex moves to 1 and uses child
						// 2; then 1 + 1 == 2 ends the loop.
						int coverIndex = 0; // 用于计算当前展示的图片处理进度的指示UI
						if (bitmap_cover != null)
							coverIndex = 1;

						if (uploadIndex + 1 == uriIndexList.size()) {
							time.cancel(); // 若已经完成最后一个，则需要结束时间的定时运作

							// 根据上传后的图片链接进行提交数据的序列化
							for (int i = 0; i < imageIndexResult.size(); i++) {
								// Each placeholder becomes an image tag on the image host, with
								// "/uploads/" removed from the returned path: slot 2 with path
								// "/uploads/a.jpg" becomes an img tag whose source ends in
								// "a.jpg".
								contentsText = contentsText.replace("#&"
										+ imageIndexResult.get(i) + "&#;",
										"<img src=\"http://img.service.example/"
												+ imageUploadedResultList
														.get(imageIndexResult
																.get(i))
														.replace("/uploads/", "")
												+ "\" alt=\"\" />");
							}
							if (serviceid != null)
								updateService();
							else
								insertService();

						} else // 不然继续上传
						{
							// The flag is cleared before the next upload starts, so a stale true
							// cannot skip an image.
							isUploaded = false;

							time = new TimeCount(1000, 1000, "uploadimage");
							time.start(); // 实例化定时
							uploadIndex++;
							uploadImage(
									uriList.get(uriIndexList.get(uploadIndex)),
									uriIndexList.get(uploadIndex),
									false,
									(ProgressUploadImage) uploadimage
											.getChildAt(uploadIndex + coverIndex));
						}

					}
				} else {
					if (popup_publish_uploading.isShowing()) {
						time = new TimeCount(1000, 1000, "uploadimage");
						time.start(); // 实例化定时
					} else {
						// Popup dismissed, usually by the cancel button: polling stops and the
						// form can be submitted again.
						pb_progress.setVisibility(View.GONE);
						bt_settle_accounts.setEnabled(true);
						popup_publish_uploading.dismiss();
					}
				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	@Override
	public void onDestroy() {
		// Cancels a timer that may still be pending, so it does not fire after the activity is
		// destroyed.
		if (time != null)
			if (time.isTimeOn)
				time.cancel();
		super.onDestroy();
	}
}
