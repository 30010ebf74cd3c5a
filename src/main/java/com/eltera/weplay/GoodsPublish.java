/*
 * Runs a shop screen for creating or editing a product: it collects title, prices, stock, barcode,
 * a cover image and a description made of paragraph and picture views, then uploads the images and
 * posts the product. onCreate either loads an existing product by id (bindGoods, which sets
 * isUpdateGoods) or restores the last used category. onActivityResult handles camera, gallery,
 * crop and QR results and records cropped files in uriList and uriIndexList. The publish click
 * validates input and builds contentsText with image placeholders. It then uploads the cover and
 * pictures one at a time, with a one-second TimeCount chain polling isUploaded between them.
 * Finally it swaps placeholders for image tags and calls insertGoods or updateGoods.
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

import com.eltera.fragment.FragDialogEditorGoodsCategory;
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
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Handles the header, footer, cover and category clicks through the shared onClick switch; the
 * add-paragraph, add-picture and popup buttons use their own listeners.
 */
public class GoodsPublish extends FragmentActivity implements OnClickListener {
	String TAG = "==GoodsPublish==";

	/**
	 * Multipart upload endpoint; uploadImage appends the user id and a type of goods for the cover
	 * or html for description pictures.
	 */
	String uploadImageUrl = "http://www.shop-app.example/ashx/uploadImageMultipart.ashx";// 多张上传服务器地址
	String getGoodsByIdUrl = "http://api.shop-app.example/android/2014-10-10/getGoodsDetails.aspx";
	String getGoodsByCodeUrl = "http://api.shop-app.example/android/2014-10-10/getProductByCode.aspx";
	String insertGoodsUrl = "http://api.shop-app.example/android/2014-10-10/insertGoods.aspx";
	/**
	 * Request codes keep the result paths apart in onActivityResult: 1 to 3 are the
	 * description-picture take, select and crop steps, 4 to 6 the same for the cover, and 7 the QR
	 * scan.
	 */
	int requestCode_TackPicture = 1;
	int requestCode_CropPicture = 3;
	int requestCode_SelectPicture = 2;
	int requestCode_Cover_TackPicture = 4;
	int requestCode_Cover_CropPicture = 6;
	int requestCode_QrCode = 7;
	int requestCode_Cover_SelectPicture = 5;
	/**
	 * Incremented for every paragraph or picture view appended to ll_contents_box and used as that
	 * view's tag; views are only ever appended, so a view's tag equals its child position when
	 * added.
	 */
	int contentsIndex = 0;
	/**
	 * Camera output file for description pictures; each crop is written beside it with the suffix
	 * _crop_ plus nowIndex, so nowIndex 2 gives temp_crop_2. The cover below uses the cover file
	 * and always crops to cover_crop.
	 */
	public Uri imageUri = Uri.fromFile(new File(Environment
			.getExternalStorageDirectory(), "temp")); // The Uri to store the
														// big bitmap 拍照产生的大图片容器路径
	public Uri imageCoverUri = Uri.fromFile(new File(Environment
			.getExternalStorageDirectory(), "cover")); // 商品封面图片
	/**
	 * Maps a child position in ll_contents_box to its cropped file; uriIndexList holds those
	 * positions once each, in the order they were first cropped, and that order is the upload
	 * order.
	 */
	public HashMap<Integer,Uri> uriList = new HashMap<Integer,Uri>(); // 图片容器集合
	public ArrayList<Integer> uriIndexList = new ArrayList<Integer>(); // 本地临时图片位置
	/**
	 * Server paths of uploaded pictures keyed by child position; imageIndexResult lists the
	 * positions to substitute. Both are cleared at every publish and read when the last upload
	 * finishes.
	 */
	public HashMap<Integer,String> imageUploadedResultList = new HashMap<Integer, String>();
	public ArrayList<Integer> imageIndexResult = new ArrayList<Integer>(); // 图片上传结果，图片位置
	/**
	 * Child position of the picture being edited; a returning crop uses it to name the output file
	 * and to find the view to update.
	 */
	public int nowIndex = 0; // 当前正在编辑的图片位置
	/**
	 * Polled by TimeCount; this class only ever resets it to false before starting an upload and
	 * waits for it to become true.
	 */
	public boolean isUploaded = false; // 图片是否上传完成
	/**
	 * Index into uriIndexList of the description picture now uploading, not a child position of
	 * ll_contents_box.
	 */
	public int uploadIndex = 0; // 当前正在上传的图片位置
	public String goodsid = null;
	public String sortid = null;
	/**
	 * Server path of the cover. When no new cover bitmap exists, publishing requires this to be
	 * non-null; it is filled from a barcode lookup or a loaded product.
	 */
	public String coverUrl = null;
	String title = null;
	String price = null;
	String stock = null;
	String barcode = null;
	ArrayList<HashMap<String, String>> channelList = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> categoryList = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> sortList = new ArrayList<HashMap<String, String>>();
	/**
	 * Non-null only after a cover crop returned, meaning a new local cover must be uploaded before
	 * any description picture.
	 */
	public Bitmap bitmap_cover = null;
	String contentsText;
	/**
	 * Existing product description shown in the preview when editing.
	 */
	String contentsFromWeb;
	/**
	 * Description from the barcode lookup, previewed and appended when creating with the box
	 * checked.
	 */
	String contentsFromBaike;
	/**
	 * Editable form of the existing description, appended instead of contentsFromWeb when updating
	 * with the box checked.
	 */
	String contentsFromWeb_Editor;

	String isSaveContents = "true";
	/**
	 * Becomes true only after bindGoods loads the product successfully; it chooses which
	 * description is previewed and appended.
	 */
	public boolean isUpdateGoods = false; // 是否更新商品，默认为“否”，请求插入商品
	public boolean isUploadedCover = false; // 是否已经上传了封面图片
	/**
	 * The agent prices default to "0" so the post still sends values when the agent fields are
	 * hidden or not read.
	 */
	String firstprice = "0";
	String secondprice = "0";
	String returnprice = "0";

	/**
	 * Local database holding the category table that bindSortById reads.
	 */
	SQLiteDatabase db;
	LayoutInflater inflater;
	/**
	 * The current one-second polling timer; each round replaces it with a new instance.
	 */
	private TimeCount time;
	SharedPreferenceUtil spUtil;

	Dialog dialog_loading;
	public ImageLoader imageLoader;

	// popup
	PopupWindow popup_details, popup_publish_uploading;
	// end popup

	// defined
	RelativeLayout rl_body, rl_check_contents;
	View head, foot, v_popup_quickship, v_popup_publish_uploading;
	LinearLayout bt_goback, bt_right, bt_check_details, ll_o2o, ll_contents_box;
	ImageView iv_right;
	TextView tv_title, tv_right, bt_add_contents, bt_add_picture, bt_settle_accounts;
	TextView tv_popup_quickship_title;
	public TextView tv_check_tips, tv_details_title, dialog_loading_tv,
			bt_upload_cancel, bt_selectsort;
	public LinearLayout uploadimage;
	EditText et_title, et_price, et_stock, et_barcode, et_contents, et_firstprice, et_secondprice, et_returnprice;
	ImageView bt_camera, dialog_loading_iv;
	ProgressBar pb_progress, pb_webview_progress;
	LinearLayout layoutHead, layoutFoot, bt_popup_goback, bt_popup_quickship_goback, bt_camera_box;
	OverScrollView sv_details;
	WebView wv_quickship;
	CheckBox cb_save;
	// end defined

	private HttpMultipartPost mPost;

	/**
	 * Set at the end of onCreate, so getInstance returns the most recently created screen.
	 */
	private static GoodsPublish mActivity = null;

	/**
	 * The conditional returns mActivity in both branches, so this is null until onCreate has
	 * finished once.
	 */
	public static GoodsPublish getInstance() {
		return mActivity != null ? mActivity : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_publish);

		BaiduLocation.getInstance().addActivity(this);

		// binding defined

		rl_body = (RelativeLayout) findViewById(R.id.rl_body);

		sv_details = (OverScrollView) findViewById(R.id.sv_details);

		bt_camera = (ImageView) findViewById(R.id.bt_camera);
		bt_camera.setOnClickListener(this);
		bt_selectsort = (TextView) findViewById(R.id.bt_selectsort);
		bt_selectsort.setOnClickListener(this);
		tv_check_tips = (TextView) findViewById(R.id.tv_check_tips);
		tv_details_title = (TextView) findViewById(R.id.tv_details_title);
		ll_o2o = (LinearLayout) findViewById(R.id.ll_o2o);
		et_firstprice = (EditText) findViewById(R.id.et_firstprice);
		et_secondprice = (EditText) findViewById(R.id.et_secondprice);

		bt_camera_box = (LinearLayout) findViewById(R.id.bt_camera_box);
		bt_camera_box.setOnClickListener(this);

		cb_save = (CheckBox) findViewById(R.id.cb_save);
		// Checked means the looked-up or existing description is kept and the text box becomes a
		// supplement. Unchecking while editing shows a toast that the old description will be
		// dropped; in create mode only the heading changes.
		cb_save.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (isUpdateGoods) {
					if (!arg1) {
						tv_details_title.setText("商品说明");
						Common.createToastDialog(GoodsPublish.this,
								"原有商品说明将被删除\n且不可恢复", 2000, false).show();
					} else {
						tv_details_title.setText("补充商品说明");
					}
				} else {
					if (arg1) {
						tv_details_title.setText("补充商品说明");
					} else {
						tv_details_title.setText("商品说明");
					}
				}
			}
		});

		rl_check_contents = (RelativeLayout) findViewById(R.id.rl_check_contents);
		bt_check_details = (LinearLayout) findViewById(R.id.bt_check_details);
		bt_check_details.setOnClickListener(this);
		et_title = (EditText) findViewById(R.id.et_title);
		et_price = (EditText) findViewById(R.id.et_price);
		et_stock = (EditText) findViewById(R.id.et_stock);
		et_barcode = (EditText) findViewById(R.id.et_barcode);
		et_contents = (EditText) findViewById(R.id.et_contents);
		et_returnprice = (EditText) findViewById(R.id.et_returnprice);
		inflater = LayoutInflater.from(this);
		ll_contents_box = (LinearLayout) findViewById(R.id.ll_contents_box);
		bt_add_contents = (TextView) findViewById(R.id.bt_add_contents);
		// Appends a paragraph view tagged with the next position; with a paragraph at 0 and a
		// picture at 1, the next view gets tag 2.
		bt_add_contents.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				GoodsPublish.this
						.getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				JEditViewParagraph jevp = new JEditViewParagraph(
						GoodsPublish.this);
				jevp.setTag(String.valueOf(contentsIndex));
				ll_contents_box.addView(jevp);
				contentsIndex = contentsIndex + 1;
			}
		});
		bt_add_picture = (TextView) findViewById(R.id.bt_add_picture);
		bt_add_picture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				GoodsPublish.this
						.getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				// The picture view receives its own position so that the crop result, through
				// nowIndex, can find it again with getChildAt.
				JEditViewImageView jeviv = new JEditViewImageView(
						GoodsPublish.this, contentsIndex, "goodspublish");
				jeviv.setTag(String.valueOf(contentsIndex));
				ll_contents_box.addView(jeviv);
				contentsIndex = contentsIndex + 1;
			}
		});

		// end binding defined

		head = inflater.inflate(R.layout.head_common, null);
		// The shared header layout replaces whatever the head container held; the right button
		// opens the QR scanner in create mode.
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("发布商品");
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

		foot = inflater.inflate(R.layout.foot_common, null);
		layoutFoot = (LinearLayout) findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		bt_settle_accounts = (TextView) foot
				.findViewById(R.id.bt_settle_accounts);
		bt_settle_accounts.setText("发布商品");
		bt_settle_accounts.setOnClickListener(this);

		// The preview popup's view is inflated once here and reused by every ShowDetails call.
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
		bt_popup_quickship_goback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (popup_details != null) {
					popup_details.dismiss();
				}
			}
		});

		// The upload popup is also reused. Its cancel button stops the running multipart task if
		// it has not been cancelled and closes the popup; the polling timer then sees the popup
		// hidden and restores the controls.
		v_popup_publish_uploading = inflater.inflate(R.layout.popup_publish,
				null);
		dialog_loading_iv = (ImageView) v_popup_publish_uploading
				.findViewById(R.id.dialog_loading_iv);
		dialog_loading_tv = (TextView) v_popup_publish_uploading
				.findViewById(R.id.dialog_loading_tv);
		bt_upload_cancel = (TextView) v_popup_publish_uploading
				.findViewById(R.id.bt_upload_cancel);
		bt_upload_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mPost != null) {
					if (!mPost.isCancelled()) {
						mPost.cancel(true);
					}
				}
				if (popup_publish_uploading != null) {
					popup_publish_uploading.dismiss();
				}
			}
		});
		uploadimage = (LinearLayout) v_popup_publish_uploading
				.findViewById(R.id.uploadimage);

		dialog_loading_iv
				.setBackgroundResource(R.anim.loading_animation_frame); // load
																		// the
																		// animation
																		// onto
																		// the
																		// background
		final AnimationDrawable animationDrawable = (AnimationDrawable) dialog_loading_iv
				.getBackground();
		// Starting is posted so it runs after the view is attached; starting an AnimationDrawable
		// directly in onCreate may leave it on its first frame.
		dialog_loading_iv.post(new Runnable() {
			public void run() {
				animationDrawable.start();
			}
		});

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // 关键一行，自动隐藏键盘

		spUtil = new SharedPreferenceUtil(this, "loginState");
		// Opens or creates judb in the app's private files directory; category names for the sort
		// button come from here.
		db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()
				+ "/judb", null);
		dialog_loading = Common.createLoadingDialog(this, "");
		imageLoader = new ImageLoader(this, Common.getWindowWidth(this));

		// Agent fields appear only for agent level "0": limit "1" shows the block without the
		// second price, and limit "2" shows both prices.
		if (spUtil.getAgentLevel().equals("0")) {
			//o2o
			if(spUtil.getAgentLimit().equals("1")){
				ll_o2o.setVisibility(View.VISIBLE);
				et_secondprice.setVisibility(View.GONE);
			} else if(spUtil.getAgentLimit().equals("2")){
				ll_o2o.setVisibility(View.VISIBLE);
			}
		}
		
		// 根据传入的商品ID，显示编辑界面或添加界面
		Intent i = getIntent();
		// With a goodsid extra the screen enters edit mode. The details area stays hidden until
		// bindGoods succeeds, and any load failure finishes the activity.
		if (i.hasExtra("goodsid")) {
			goodsid = i.getStringExtra("goodsid");
			pb_progress.setVisibility(View.VISIBLE);
			tv_title.setText("编辑商品");
			iv_right.setVisibility(View.GONE);
			rl_check_contents.setVisibility(View.VISIBLE);
			et_contents.setHint("请输入补充的商品说明（选填）");
			bindGoods();
		} else {
			tv_title.setText("发布商品");
			sv_details.setVisibility(View.VISIBLE);
			iv_right.setVisibility(View.VISIBLE);
			// Create mode preselects the last category saved after a successful publish, when one
			// is stored.
			if (!spUtil.getLatestSort().equals("")) { // 自动装填最近一次选择的分类
				sortid = spUtil.getLatestSort();
				bindSortById(sortid);
			}
		}

		mActivity = this;
	}

	@Override
	public void onClick(View v) {
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		switch (v.getId()) {
		case R.id.bt_camera:
			tackPicture();
			break;

		case R.id.bt_selectsort:
			new FragDialogEditorGoodsCategory().show(
					GoodsPublish.this.getSupportFragmentManager(), "");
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

		// Launches the scanner; its result arrives with requestCode_QrCode and triggers
		// bindGoodsByCode.
		case R.id.bt_right:
			Intent openCameraIntent = new Intent(GoodsPublish.this,
					CaptureActivity.class);
			startActivityForResult(openCameraIntent, requestCode_QrCode);
			break;

		// Publish checks run in order: category, title, price, stock, agent prices, then barcode.
		// The first failure shows a toast and breaks out, so no upload or post starts.
		case R.id.bt_settle_accounts: {
			if (sortid == null) {
				Common.createToastDialog(GoodsPublish.this, "请选择商品分类",
						2000, false).show();
				break;
			}

			title = et_title.getText().toString().trim();
			if (title.length() == 0) {
				Common.createToastDialog(GoodsPublish.this, "标题不能为空", 2000,
						false).show();
				break;
			}

			price = et_price.getText().toString().trim();
			if (price.length() == 0) {
				Common.createToastDialog(GoodsPublish.this, "价格不能为空", 2000,
						false).show();
				break;
			}
			// Dots are removed before the numeric test, and the next check rejects more than one
			// dot: "3.5.1" has length 5 but 3 without dots, so it has 2 dots and is rejected,
			// while "3.5" passes.
			if (!Common.isNumeric(price.replace(".", ""))) {
				Common.createToastDialog(GoodsPublish.this, "价格为数值，如:3.5",
						2000, false).show();
				break;
			}
			if (price.length() - price.replace(".", "").length() > 1) { // 判断“.”号出现个数是否超过1
				Common.createToastDialog(GoodsPublish.this, "价格为数值，如:3.5",
						2000, false).show();
				break;
			}

			stock = et_stock.getText().toString().trim();
			if (stock.length() == 0) {
				Common.createToastDialog(GoodsPublish.this, "库存不能为空", 2000,
						false).show();
				break;
			}
			// Stock is tested without removing dots, so "2.5" is rejected as a non-integer.
			if (!Common.isNumeric(stock)) {
				Common.createToastDialog(GoodsPublish.this, "库存为整数值", 2000,
						false).show();
				break;
			}
			
			// The agent prices are read only for level "0"; other users send the defaults or the
			// values loaded by bindGoods.
			if(spUtil.getAgentLevel().equals("0")){
			firstprice = et_firstprice.getText().toString().trim();
			secondprice = et_secondprice.getText().toString().trim();
				
				if (spUtil.getAgentLimit().equals("1")) {
					if (firstprice.length() == 0) {
						Common.createToastDialog(GoodsPublish.this,
								"请输入一级代理价格", 2000, false).show();
						break;
					}
					if (!Common.isNumeric(firstprice.replace(".", ""))) {
						Common.createToastDialog(GoodsPublish.this,
								"一级代理价格为数值，如:3.5", 2000, false).show();
						break;
					}
					if (firstprice.length() - firstprice.replace(".", "").length() > 1) { // 判断“.”号出现个数是否超过1
						Common.createToastDialog(GoodsPublish.this,
								"一级代理价格为数值，如:3.5", 2000, false).show();
						break;
					}
				} else if (spUtil.getAgentLimit().equals("2")) {
					if (firstprice.length() == 0) {
						Common.createToastDialog(GoodsPublish.this,
								"请输入一级代理价格", 2000, false).show();
						break;
					}
					if (!Common.isNumeric(firstprice.replace(".", ""))) {
						Common.createToastDialog(GoodsPublish.this,
								"一级代理价格为数值，如:3.5", 2000, false).show();
						break;
					}
					if (firstprice.length() - firstprice.replace(".", "").length() > 1) { // 判断“.”号出现个数是否超过1
						Common.createToastDialog(GoodsPublish.this,
								"一级代理价格为数值，如:3.5", 2000, false).show();
						break;
					}
					if (secondprice.length() == 0) {
						Common.createToastDialog(GoodsPublish.this,
								"请输入二级代理价格", 2000, false).show();
						break;
					}
					if (!Common.isNumeric(secondprice.replace(".", ""))) {
						Common.createToastDialog(GoodsPublish.this,
								"二级代理价格为数值，如:3.5", 2000, false).show();
						break;
					}
					if (secondprice.length() - secondprice.replace(".", "").length() > 1) { // 判断“.”号出现个数是否超过1
						Common.createToastDialog(GoodsPublish.this,
								"二级代理价格为数值，如:3.5", 2000, false).show();
						break;
					}
					// Only a first price above the second is rejected: 5 and 4 fail, and equal
					// prices pass.
					if (Double.valueOf(firstprice) > Double
							.valueOf(secondprice)) {
						Common.createToastDialog(GoodsPublish.this,
								"一级代理价格必须小于二级代理价格", 2000, false).show();
						break;
					}
				}
			}

			barcode = et_barcode.getText().toString().trim();
			returnprice = et_returnprice.getText().toString().trim();
			// The barcode is required only when the agent limit is "0"; the return price is read
			// without any check.
			if(spUtil.getAgentLimit().equals("0")){
			if (barcode.length() == 0) {
				Common.createToastDialog(GoodsPublish.this, "条形码或者商品识别码不能为空", 2000,
						false).show();
				break;
			}
			}

			// The typed text comes first, and each visible paragraph is appended after a <br/>.
			contentsText = et_contents.getText().toString().trim();

			// 定位动态添加的布局的位置并添加<br/>
			for (int i = 0; i < ll_contents_box.getChildCount(); i++) {
				if (ll_contents_box.getChildAt(i) instanceof JEditViewParagraph) {
					JEditViewParagraph _jevp = (JEditViewParagraph) ll_contents_box
							.getChildAt(i);
					if (_jevp.getVisibility() == View.VISIBLE) {
						contentsText = contentsText + "<br/>"
								+ _jevp.getText();
					}
				} else {
					// Any child that is not a paragraph is treated as a picture view. A visible
					// picture with a crop becomes a centred placeholder made from its position, so
					// position 3 yields #&3&#;, which later becomes an image tag.
					JEditViewImageView jeviv = (JEditViewImageView) ll_contents_box
							.getChildAt(i);
					if (uriList.get(i) != null) {
						if (jeviv.getVisibility() == View.VISIBLE) {
							contentsText = contentsText
								+ "<div style=\"text-align: center;\">#&"
								+ i + "&#;</div><br/>";
							
						} else {
							// A hidden picture is dropped from both collections, so its file is
							// neither uploaded nor counted.
							uriList.remove(i);
							for (int j = 0; j < uriIndexList.size(); j++) {
								if (uriIndexList.get(j) == i) {
									uriIndexList.remove(j);
									break;
								}
							}
							
						}
					}
				}
			}
			

			// With the box checked and the preview row shown, the kept description is appended
			// after the supplement: the editor version when updating, the lookup text when
			// creating.
			if (isUpdateGoods) {
				if (cb_save.isChecked()) {
					if (rl_check_contents.getVisibility() == View.VISIBLE) {
						contentsText = contentsText + "<br/>"
								+ contentsFromWeb_Editor;
					}
				}
			} else {
				if (cb_save.isChecked()) {
					if (rl_check_contents.getVisibility() == View.VISIBLE) {
						contentsText = contentsText + "<br/>"
								+ contentsFromBaike;
					}
				}
			}

			// Upload state is reset on every attempt, so a repeated publish restarts from the
			// first image and does not reuse old results.
			uploadimage.removeAllViews();
			uploadIndex = 0;
			isUploaded = false;
			imageUploadedResultList.clear();
			imageIndexResult.clear();

			// The cover thumbnail is added first so it is child 0; picture thumbnails follow in
			// uriIndexList order, and TimeCount relies on that offset.
			if (bitmap_cover != null) {
				ProgressUploadImage pui = new ProgressUploadImage(this);
				Bitmap bitmap_photo = decodeUriAsBitmap(Uri.parse(imageCoverUri
						.toString() + "_crop"));
				pui.setImageBitmap(bitmap_photo);
				pui.setTag(Uri.parse(imageCoverUri.toString() + "_crop"));
				uploadimage.addView(pui);
			}

			if (uriIndexList.size() > 0) {
				// The total is the picture count plus the children already present, which is 0 or
				// 1 for the cover; a cover plus 2 pictures shows 1/3.
				dialog_loading_tv.setText("正在上传图片" + "1/"
						+ (uriIndexList.size() + uploadimage.getChildCount())
						+ "\n请稍后");

				for (int i = 0; i < uriIndexList.size(); i++) {
					ProgressUploadImage pui = new ProgressUploadImage(this);
					Bitmap bitmap_photo = decodeUriAsBitmap(uriList
							.get(uriIndexList.get(i)));
					pui.setImageBitmap(bitmap_photo);
					pui.setTag(uriList.get(uriIndexList.get(i)));
					uploadimage.addView(pui);
				}
			} else {
				if (bitmap_cover != null) {
					dialog_loading_tv.setText("正在上传图片" + "1/1" + "\n请稍后");
				} else {
					dialog_loading_tv.setText("请稍后");
				}
			}
			ShowUploading();

			// Upload order is cover first, otherwise the first picture; each start arms a
			// one-second timer that polls for completion.
			if (bitmap_cover != null) {
				time = new TimeCount(1 * 1000, 1 * 1000, "uploadimage");
				time.start();
				uploadImage(Uri.parse(imageCoverUri.toString() + "_crop"),
						null, true, (ProgressUploadImage) uploadimage
								.getChildAt(0));
			} else {
				if (uriIndexList.size() > 0) {
					time = new TimeCount(1 * 1000, 1 * 1000, "uploadimage");
					time.start();
					uploadImage(uriList.get(uriIndexList.get(uploadIndex)),
							uriIndexList.get(uploadIndex), false,
							(ProgressUploadImage) uploadimage.getChildAt(0));
				} else {
					// With nothing to upload, a cover path must already exist; goodsid then
					// chooses update or insert.
					if (coverUrl != null) {
						if (goodsid != null) {
							updateGoods();
						} else {
							insertGoods();
						}
					} else {
						if (popup_publish_uploading != null) {
							popup_publish_uploading.dismiss();
						}
						Common.createToastDialog(GoodsPublish.this, "商品封面不能为空",
								2000, false).show();
					}
				}
			}
		}
			break;

		}
	}

	/**
	 * Any previous upload popup is closed first, so only one is ever shown; it spans the window
	 * width and full height and takes focus.
	 */
	public void ShowUploading() {
		if (popup_publish_uploading != null) {
			popup_publish_uploading.dismiss();
		}

		popup_publish_uploading = new PopupWindow(
				v_popup_publish_uploading, Common.getWindowWidth(this),
				LayoutParams.MATCH_PARENT);
		popup_publish_uploading.setFocusable(true);// 设置PopupWindow可获得焦点
		popup_publish_uploading.setOutsideTouchable(true);
		popup_publish_uploading.showAtLocation(rl_body,
				Gravity.CENTER | Gravity.CENTER, 0, 0);
	}

	/**
	 * Previews the existing description when editing, or the lookup description when creating, in
	 * the reused web view. JavaScript is enabled while file access is disabled, and the progress
	 * bar hides at 100.
	 */
	public void ShowDetails() {
		if (popup_details != null) {
			popup_details.dismiss();
		}

		WebSettings settings = wv_quickship.getSettings();

		settings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放
		settings.setLoadWithOverviewMode(true);// setLoadWithOverviewMode，当加载的网页的尺寸超过自身的大小，自动缩放，使得站内全部可见
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);

		settings.setDefaultFontSize(14);

		pb_webview_progress.setVisibility(View.VISIBLE);
		wv_quickship.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				pb_webview_progress.setProgress(progress);
				pb_webview_progress.postInvalidate();
				if (progress == 100) {
					pb_webview_progress.setVisibility(View.GONE);
				}
			}
		});

		if (isUpdateGoods) {
			wv_quickship.loadDataWithBaseURL(null, contentsFromWeb, "text/html", "utf-8", null);
		} else {
			wv_quickship.loadDataWithBaseURL(null, contentsFromBaike, "text/html", "utf-8", null);
		}

		popup_details = new PopupWindow(v_popup_quickship,
				Common.getWindowWidth(this), LayoutParams.MATCH_PARENT);
		popup_details.setFocusable(true);// 设置PopupWindow可获得焦点
		popup_details.setOutsideTouchable(true);
		// An empty background is set so outside touches and back presses dismiss the popup on
		// older platform versions.
		popup_details.setBackgroundDrawable(new BitmapDrawable());
		popup_details.showAtLocation(rl_body, Gravity.CENTER | Gravity.CENTER,
				0, 0);
	}

	/**
	 * Two lookups produce the label. The first row with this id in channel '0' gives column 2 as
	 * the sort name and column 6 as its parent id. The top-level row with that parent id gives the
	 * category name. Several matches keep the last row; no match leaves the names empty, giving a
	 * label like ==A==, newline, B.
	 */
	public void bindSortById(String _sortid) {
		String categoryName = "";
		String sortName = "";
		String fatherId = "";
		Cursor cursor = db
				.rawQuery(
						"select * from category where id=?  and ChannelId='0' order by viewindex desc",
						new String[] { _sortid });
		while (cursor.moveToNext()) {
			sortName = cursor.getString(2).trim();
			fatherId = cursor.getString(6).trim();
		}
		cursor.close();

		cursor = db.rawQuery("select * from category where id=?  and FatherId='0' order by viewindex desc",
				new String[] { fatherId });
		while (cursor.moveToNext()) {
			categoryName = cursor.getString(2).trim();
		}

		cursor.close();

		bt_selectsort.setText("==" + categoryName + "==\n" + sortName);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A photo for a description picture is cropped to a 500 by 500 square in a file named
		// after nowIndex.
		if (requestCode == requestCode_TackPicture) {
			if (resultCode == RESULT_OK) {
				cropImageUri(imageUri, 500, 500, requestCode_CropPicture,
						Uri.parse(imageUri.toString() + "_crop_" + nowIndex));
			}
		} else if (requestCode == requestCode_CropPicture) {
			// The crop is recorded under nowIndex, with the position added to the upload list only
			// once, and shown if that child is a visible picture view; re-cropping the same
			// picture replaces its entry.
			if (resultCode == RESULT_OK) {
				if (imageUri != null) {
					// 设置图片容器的内容
					Bitmap bitmap_photo = decodeUriAsBitmap(Uri.parse(imageUri
							.toString() + "_crop_" + nowIndex));
					uriList.put(nowIndex, Uri.parse(imageUri.toString() + "_crop_" + nowIndex));
					if (!uriIndexList.contains(nowIndex)) {
						uriIndexList.add(nowIndex);
					}
					if (ll_contents_box.getChildAt(nowIndex) instanceof JEditViewImageView) {
						JEditViewImageView jeviv = (JEditViewImageView)ll_contents_box.getChildAt(nowIndex);
						if (jeviv.getVisibility() == View.VISIBLE) {
							jeviv.setImageBitmap(bitmap_photo);
						}
					}
				}
			}
		} else if (requestCode == requestCode_SelectPicture) {
			// The gallery result is turned into a file path, then a file URI, before cropping,
			// because the crop action reads from that URI.
			if (resultCode == RESULT_OK) {
				String file = SelectPictureContent.getPath(this, // 获取选择照片的绝对位置
						data.getData());
				Uri uri = Uri.parse("file://" + file);
				cropImageUri(uri, 500, 500, requestCode_CropPicture,
						Uri.parse(imageUri.toString() + "_crop_" + nowIndex));
			}
		} else if (requestCode == requestCode_Cover_TackPicture) {
			if (resultCode == RESULT_OK) {
				cropImageUri(imageCoverUri, 500, 500,
						requestCode_Cover_CropPicture,
						Uri.parse(imageCoverUri.toString() + "_crop"));
			}
		} else if (requestCode == requestCode_Cover_CropPicture) {
			// Setting bitmap_cover marks the cover for upload at the next publish and swaps the
			// empty camera box for the preview.
			if (resultCode == RESULT_OK) {
				if (imageCoverUri != null) {
					// 设置图片容器的内容
					bitmap_cover = decodeUriAsBitmap(Uri.parse(imageCoverUri
							.toString() + "_crop"));

					bt_camera.setImageBitmap(bitmap_cover);
					bt_camera_box.setVisibility(View.GONE);
					bt_camera.setVisibility(View.VISIBLE);
				}
			}
		} else if (requestCode == requestCode_Cover_SelectPicture) {
			if (resultCode == RESULT_OK) {
				String file = SelectPictureContent.getPath(this, // 获取选择照片的绝对位置
						data.getData());
				Uri uri = Uri.parse("file://" + file);
				cropImageUri(uri, 500, 500, requestCode_Cover_CropPicture,
						Uri.parse(imageCoverUri.toString() + "_crop"));
			}
		} else if (requestCode == requestCode_QrCode) {
			if (resultCode == RESULT_OK) {
				// The scanner returns its text in the "result" extra.
				String scanResult = data.getExtras().getString("result");
				bindGoodsByCode(scanResult);
			}
		}
	}

	/**
	 * Returns null when the file cannot be opened; BitmapFactory also returns null for data it
	 * cannot decode.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Asks a system crop activity for a square crop of the given size, written as JPEG to
	 * outputUri instead of being returned in the intent. Any exception, such as no activity
	 * handling the action, is swallowed, so no result arrives.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY,
			int requestCode, Uri outputUri) {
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

			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true); // no face detection
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
		}
	}

	/**
	 * For the cover, isUploadedCover is set so TimeCount knows the next completion is the cover.
	 * The task is kept in mPost so the cancel button can stop it.
	 */
	public void uploadImage(Uri uri, Integer uriIndex, boolean isCover,
			ProgressUploadImage pui) {
		String uploadUrl = null;
		if (isCover) { // 是否是封面图片
			isUploadedCover = true;
			uploadUrl = uploadImageUrl + "?userid=" + spUtil.getUserId()
					+ "&type=goods";
		} else {
			uploadUrl = uploadImageUrl + "?userid=" + spUtil.getUserId()
					+ "&type=html";
		}

		mPost = new HttpMultipartPost(this, pui, uploadUrl,
				"goods", isCover, uriIndex);
		mPost.execute();
	}

	/**
	 * Only the cover pipeline starts here: gallery uses request code 5, and camera writes to
	 * imageCoverUri with code 4.
	 */
	public void tackPicture() {
		new AlertDialog.Builder(this)
				.setTitle("设置封面图片")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(new String[] { "相册", "拍照" }, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								switch (which) {
								case 0:// 相册
									Intent intent_choosepicture = new Intent(
											Intent.ACTION_GET_CONTENT);
									intent_choosepicture.addCategory(Intent.CATEGORY_OPENABLE); // 添加一个分类，列出比较全面
									intent_choosepicture.setType("image/*"); // 选择图片格式
									startActivityForResult(intent_choosepicture,
											requestCode_Cover_SelectPicture);
									break;

								case 1:// 拍照
									Intent intent_tackpicture = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									intent_tackpicture.putExtra(
											MediaStore.EXTRA_OUTPUT,
											imageCoverUri);
									startActivityForResult(intent_tackpicture,
											requestCode_Cover_TackPicture);
									break;
								}
							}
						}).setNegativeButton("取消", null).show();
	}

	/**
	 * The scanned code goes straight into the barcode field. The request carries the user id
	 * encrypted with the current time string, and that string is also sent as keycode.
	 */
	public void bindGoodsByCode(String code) {
		iv_right.setVisibility(View.GONE);
		pb_progress.setVisibility(View.VISIBLE);

		et_barcode.setText(code);

		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("code", code);
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getGoodsByCodeUrl, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							String state = jsonArray.getJSONObject(0).getString(
									"state");
							String stateinfo = jsonArray.getJSONObject(0)
									.getString("stateinfo");
							// The response is an array whose first object holds state and
							// stateinfo; any parse error shows the generic lookup failure toast.
							if (state.equals("success")) {
								jsonArray.getJSONObject(0)
										.getString("id");
								String title = jsonArray.getJSONObject(0)
										.getString("title");
								String qrcode = jsonArray.getJSONObject(0)
										.getString("qrcode");
								String price = jsonArray.getJSONObject(0)
										.getString("price");
								String barcode = jsonArray.getJSONObject(0)
										.getString("barcode");
								String contents = Common
										.DecodeJsonContent(jsonArray
												.getJSONObject(0).getString(
														"contents"));
								String cover = jsonArray.getJSONObject(0)
										.getString("cover");
								String cover_db = jsonArray.getJSONObject(0)
										.getString("cover_db");

								sortid = jsonArray.getJSONObject(0).getString(
										"sortid");
								bindSortById(sortid);

								// The cover's server path is kept for publishing, while the
								// displayable cover address only fills the image view.
								coverUrl = cover_db;
								contentsFromBaike = contents;

								if (!isUpdateGoods) {
									tv_check_tips.setText("使用好物百科商品说明");
									tv_popup_quickship_title.setText("百科商品说明");
									tv_details_title.setText("补充商品说明");
								}

								rl_check_contents.setVisibility(View.VISIBLE);

								imageLoader.DisplayImage(cover, bt_camera);
								bt_camera_box.setVisibility(View.GONE);
								bt_camera.setVisibility(View.VISIBLE);

								et_price.setText(price);
								// The field already holds the scanned code, so this fills it only
								// when that code was blank, preferring barcode and falling back to
								// qrcode.
								if (et_barcode.getText().toString().trim()
										.length() == 0) {
									if(!barcode.equals("")) {
										et_barcode.setText(barcode);
									}else{
										et_barcode.setText(qrcode);
									}
								}
								if (et_title.getText().toString().trim()
										.length() == 0) {
									et_title.setText(title);
								}
								if (et_price.getText().toString().trim()
										.length() == 0) {
									et_price.setText(price);
								}
								
							} else {
								Common.createToastDialog(GoodsPublish.this,
										stateinfo, 0, false).show();
							}
						} catch (Exception e) {
							Common.createToastDialog(GoodsPublish.this,
									"读取商品百科失败\n请稍后再试", 0, false).show();
						}
					}

					@Override
					public void onFailure(Throwable error) {
						Common.createToastDialog(GoodsPublish.this,
								"读取商品百科失败\n请稍后再试", 0, false).show();
					}

					@Override
					public void onFinish() {
						pb_progress.setVisibility(View.GONE);
						iv_right.setVisibility(View.VISIBLE);
						dialog_loading.dismiss();
					}
				});
	}

	/**
	 * The publish button is disabled until onFinish to stop duplicate posts. Update uses the same
	 * endpoint as insert with item "update" and the real goodsid; title and contents pass through
	 * EncodeJsonContent.
	 */
	public void updateGoods() {
		bt_settle_accounts.setEnabled(false);

		iv_right.setVisibility(View.GONE);
		pb_progress.setVisibility(View.VISIBLE);

		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("goodsid", goodsid);
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("sortid", sortid);
		params.put("shopid", spUtil.getShopId());
		params.put("item", "update");
		params.put("title", Common.EncodeJsonContent(title));
		params.put("price", price);
		params.put("firstprice", firstprice);
		params.put("secondprice", secondprice);
		params.put("returnprice", returnprice);
		params.put("stock", stock);
		params.put("barcode", barcode);
		params.put("cover", coverUrl);
		params.put("contents", Common.EncodeJsonContent(contentsText));
		params.put("keycode", keycode);
		AsyncHttpUtil.post(insertGoodsUrl, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONArray jsonArray) {

						try {
							String state = jsonArray.getJSONObject(0).getString(
									"state");
							String stateinfo = jsonArray.getJSONObject(0)
									.getString("stateinfo");
							// On success the category is remembered for the next new product, the
							// goods list opens and this screen finishes.
							if (state.equals("success")) {
								Common.createToastDialog(GoodsPublish.this,
										stateinfo, 3000, false).show();

								spUtil.setLatestSort(sortid);
								Intent i = new Intent(GoodsPublish.this,
										ShopGoods.class);
								startActivity(i);
								finish();
							} else {
								Common.createToastDialog(GoodsPublish.this,
										stateinfo, 0, false).show();
							}
						} catch (Exception e) {
							Common.createToastDialog(GoodsPublish.this,
									"数据错误，请稍后再试", 0, false).show();
						}
					}

					@Override
					public void onFailure(Throwable error) {
						Common.createToastDialog(GoodsPublish.this,
								"网络异常，请稍后再试", 0, false).show();
					}

					@Override
					public void onFinish() {
						pb_progress.setVisibility(View.GONE);
						iv_right.setVisibility(View.VISIBLE);
						bt_settle_accounts.setEnabled(true);
						
						if(popup_publish_uploading != null){
							popup_publish_uploading.dismiss();
						}
					}
				});
	}

	/**
	 * Same request as updateGoods with an empty goodsid and item "insert"; its onFinish re-enables
	 * controls but does not close the upload popup.
	 */
	public void insertGoods() {
		bt_settle_accounts.setEnabled(false);

		iv_right.setVisibility(View.GONE);
		pb_progress.setVisibility(View.VISIBLE);

		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("goodsid", "");
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("shopid", spUtil.getShopId());
		params.put("sortid", sortid);
		params.put("item", "insert");
		params.put("title", Common.EncodeJsonContent(title));
		params.put("price", price);
		params.put("firstprice", firstprice);
		params.put("secondprice", secondprice);
		params.put("returnprice", returnprice);
		params.put("stock", stock);
		params.put("barcode", barcode);
		params.put("cover", coverUrl);
		params.put("contents", Common.EncodeJsonContent(contentsText));
		params.put("keycode", keycode);

		AsyncHttpUtil.post(insertGoodsUrl, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONArray jsonArray) {

						try {
							String state = jsonArray.getJSONObject(0).getString(
									"state");
							String stateinfo = jsonArray.getJSONObject(0)
									.getString("stateinfo");
							if (state.equals("success")) {
								Common.createToastDialog(GoodsPublish.this,
										stateinfo, 0, false).show();

								spUtil.setLatestSort(sortid);
								Intent i = new Intent(GoodsPublish.this,
										ShopGoods.class);
								startActivity(i);
								finish();
							} else {
								Common.createToastDialog(GoodsPublish.this,
										stateinfo, 0, false).show();
							}
						} catch (Exception e) {
							Common.createToastDialog(GoodsPublish.this,
									"数据错误，请稍后再试", 0, false).show();
						}
					}

					@Override
					public void onFailure(Throwable error) {
						Common.createToastDialog(GoodsPublish.this,
								"网络异常，请稍后再试", 0, false).show();
					}

					@Override
					public void onFinish() {
						pb_progress.setVisibility(View.GONE);
						iv_right.setVisibility(View.VISIBLE);
						bt_settle_accounts.setEnabled(true);
					}
				});
	}

	/**
	 * Loads the product for editing, sending the stored location too. On success it fills every
	 * field and sets isUpdateGoods; any state other than success, parse error or network failure
	 * finishes the activity.
	 */
	public void bindGoods() {
		iv_right.setVisibility(View.GONE);
		pb_progress.setVisibility(View.VISIBLE);
		dialog_loading.show();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("goodsid", goodsid);
		params.put("latlng", spUtil.getLatlng());
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getGoodsByIdUrl, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							String state = jsonArray.getJSONObject(0).getString(
									"state");
							jsonArray.getJSONObject(0)
									.getString("stateinfo");
							if (state.equals("success")) {
								jsonArray.getJSONObject(0)
										.getString("id");
								String title = jsonArray.getJSONObject(0)
										.getString("title");
								String price = jsonArray.getJSONObject(0)
										.getString("price");
								String stock = jsonArray.getJSONObject(0)
										.getString("stock");
								String barcode = jsonArray.getJSONObject(0)
										.getString("barcode");
								String cover = jsonArray.getJSONObject(0)
										.getString("cover");
								String cover_db = jsonArray.getJSONObject(0)
										.getString("cover_db");
								String qrcode = jsonArray.getJSONObject(0)
										.getString("qrcode");
								String contents = Common
										.DecodeJsonContent(jsonArray
												.getJSONObject(0).getString(
														"details"));
								String editdetails = Common
										.DecodeJsonContent(jsonArray
												.getJSONObject(0).getString(
														"editdetails"));
								sortid = jsonArray.getJSONObject(0).getString(
										"sortid");
								
								firstprice = jsonArray.getJSONObject(0).getString("fprice");
								secondprice = jsonArray.getJSONObject(0).getString("sprice");
								returnprice = jsonArray.getJSONObject(0).getString("rprice");
								
								et_firstprice.setText(firstprice);
								et_secondprice.setText(secondprice);
								et_returnprice.setText(returnprice);
								
								// The barcode field shows qrcode unless a non-empty barcode is
								// returned, which then overwrites it.
								et_barcode.setText(qrcode);
								if(!barcode.equals("")) {
									et_barcode.setText(barcode);
								}
								
								imageLoader.DisplayImage(cover, bt_camera);
								bt_camera_box.setVisibility(View.GONE);
								bt_camera.setVisibility(View.VISIBLE);

								et_price.setText(price);
								et_stock.setText(stock);
								et_title.setText(title);
								bindSortById(sortid);

								isUpdateGoods = true;
								contentsFromWeb = contents;
								contentsFromWeb_Editor = editdetails;
								tv_popup_quickship_title.setText("原有商品说明");
								tv_details_title.setText("补充商品说明");
								bt_settle_accounts.setText("更新商品");

								// Like the barcode lookup, the server path is stored for
								// publishing and the display address goes to the image view.
								coverUrl = cover_db;
								sv_details.setVisibility(View.VISIBLE);

							} else {
								Common.createToastDialog(GoodsPublish.this,
										"数据错误，请稍后再试", 0, false).show();
								finish();
							}
						} catch (Exception e) {
							Common.createToastDialog(GoodsPublish.this,
									"数据错误，请稍后再试", 0, false).show();
							finish();
						}
					}

					@Override
					public void onFailure(Throwable error) {
						Common.createToastDialog(GoodsPublish.this,
								"网络异常，请稍后再试", 0, false).show();
						finish();
					}

					@Override
					public void onFinish() {
						pb_progress.setVisibility(View.GONE);
						iv_right.setVisibility(View.VISIBLE);
						dialog_loading.dismiss();
					}
				});
	}

	/**
	 * Cancels a pending poll so it cannot fire after the screen is gone.
	 */
	@Override
	public void onDestroy() {
		if (time != null) {
			if (time.isTimeOn) {
				time.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * One-shot timer whose total equals its interval, so onTick does nothing and all work happens
	 * in onFinish. Each finish either starts the next upload with a new timer or re-arms while
	 * waiting.
	 */
	class TimeCount extends CountDownTimer {
		String itemFrom = null;
		public boolean isTimeOn = false;

		public TimeCount(long millisInFuture, long countDownInterval, String from) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
			itemFrom = from;
			isTimeOn = true;
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			if (itemFrom.equals("uploadimage")) {
				if (isUploaded) {
					// The cover has just finished. The first picture then goes to thumbnail child
					// uploadIndex + 1, because the cover thumbnail occupies child 0.
					if(isUploadedCover == true){
						isUploadedCover = false;
					
					if (uriIndexList.size() > 0) { // 存在图片需要上传，则进行上传操作
						isUploaded = false;

						time = new TimeCount(1 * 1000, 1 * 1000, "uploadimage");
						time.start();
						uploadImage(
								uriList.get(uriIndexList.get(uploadIndex)),
								uriIndexList.get(uploadIndex), false,
								(ProgressUploadImage) uploadimage
										.getChildAt(uploadIndex + 1));

					} else {
						// Nothing else to upload, so isTimeOn is cleared for onDestroy and the
						// post starts with the cover path.
						isTimeOn = false;
						time.cancel();

						if (goodsid != null) {
							updateGoods();
						} else {
							insertGoods();
						}
					}
					}else{
						// coverIndex shifts thumbnail lookups by one when a cover thumbnail sits
						// at child 0.
						int coverIndex = 0;
						if(bitmap_cover != null){
							coverIndex = 1;
						}
						
						// After the last picture, every placeholder is replaced by an image tag on
						// the fixed image host, with /uploads/ removed from the path. For example,
						// position 3 with path /uploads/a.jpg turns #&3&#; into a tag ending in
						// a.jpg.
						if ((uploadIndex + 1) == uriIndexList.size()) { // 最后一个图片已经上传好，则进行替换图片地址操作
							time.cancel();

							for (int i = 0; i < imageIndexResult.size(); i++) {
								contentsText = contentsText
										.replace(
												"#&"
														+ imageIndexResult
																.get(i)
														+ "&#;",
												"<img src=\"http://img.shop-app.example/"
														+ imageUploadedResultList.get(imageIndexResult.get(i)).replace("/uploads/", "")
														+ "\" alt=\"\" />");
							}

							if (goodsid != null) {
								updateGoods();
							} else {
								insertGoods();
							}

						} else { // 存在图片需要上传，多张依次上传
							isUploaded = false;

							time = new TimeCount(1 * 1000, 1 * 1000, "uploadimage");
							time.start();

							// Advances to the next picture; with a cover and three pictures,
							// finishing uploadIndex 0 makes it 1 and uses thumbnail child 2.
							uploadIndex = uploadIndex + 1;
							uploadImage(
									uriList.get(uriIndexList.get(uploadIndex)),
									uriIndexList.get(uploadIndex), false,
									(ProgressUploadImage) uploadimage
											.getChildAt(uploadIndex + coverIndex));

						}
					}
				} else {
					// Still uploading: keep polling while the popup is open. A hidden popup means
					// the user cancelled, so the controls are restored.
					if(popup_publish_uploading.isShowing()){
						time = new TimeCount(1 * 1000, 1 * 1000, "uploadimage");
						time.start();
						
					}else{
						pb_progress.setVisibility(View.GONE);
						iv_right.setVisibility(View.VISIBLE);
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
}
