/*
 * Runs the app's search screen. The user picks one of five categories (goods, shops, services,
 * topics or users), then types a keyword or scans a QR code, and the keyword is posted with the
 * stored user id and location to one search endpoint. searchSort holds the chosen category. It
 * decides which search method doSearch calls, what is sent as the request type, and which choice
 * the category popup hides. Each search keeps the whole JSON array the server returns but shows it
 * pageSize rows at a time. Pulling up from the end of the list calls the matching loadMoreData
 * method, which copies the next slice into the list the adapter shows. Tapping a row checks the
 * network and opens that category's detail screen.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.eltera.weplay.util.AdapterSearchGoods;
import com.eltera.weplay.util.AdapterServices;
import com.eltera.weplay.util.AdapterShops;
import com.eltera.weplay.util.AdapterTopic;
import com.eltera.weplay.util.AdapterUsers;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * The activity is its own click listener for the three header controls registered in onCreate: the
 * category button, the search button and the QR button. The five category buttons inside the popup
 * use their own anonymous listeners instead.
 */
public class Search extends Activity implements OnClickListener {
	String TAG = "==Search==";
	// 搜索提交地址
	String searchUrl = "http://api.searchapp.example/android/2014-10-10/search.aspx";

	// 全局变量
	// 继承类的声明
	SharedPreferenceUtil spUtil; // sp连接类 - 用户个人信息
	SQLiteDatabase db; // 数据库

	/**
	 * Created once in onCreate. It inflates both the header and the popup content, neither of
	 * which is part of the activity layout itself.
	 */
	LayoutInflater inflater;
	// /////////////////////////////////////////////////
	RelativeLayout rl_body;
	/**
	 * Holds the not-found message. Each search hides it before sending the request, and a response
	 * shows it again only when the server returns an empty array.
	 */
	TextView tv_msgshow;
	/**
	 * Header inflated from head_search and placed inside layoutHead. The search field and the
	 * header buttons are looked up inside this view, not in the activity layout.
	 */
	View head;
	LinearLayout layoutHead; // 头部layout

	View foot;
	LinearLayout layoutFoot;

	/**
	 * Source of the keyword when the search button is pressed. The category buttons change its
	 * hint to suit the chosen category.
	 */
	EditText et_search;

	TextView bt_search;
	/**
	 * Category button that opens the popup. ShowPopup also uses its width as the popup's width.
	 */
	LinearLayout bt_which;
	/**
	 * Shows the label of the current category. Every place that changes searchSort also sets this
	 * label, so the two stay in step.
	 */
	TextView bt_which_title;
	ImageView bt_which_icon;
	/**
	 * Hidden while a search request is running and shown again in onFinish, so a scan cannot be
	 * started in the middle of a request.
	 */
	ImageView bt_qrcode;
	/**
	 * Visible from the start of each search method until the HTTP handler's onFinish runs.
	 */
	ProgressBar pb_progress;

	/**
	 * Set to the view passed to the most recent onRefresh call.
	 */
	PullToRefreshBase<GridView> mRefreshView; // 添加下拉需要的变量
	/**
	 * Pull-to-refresh wrapper around the result grid. Every successful non-empty search resets its
	 * visibility, its pull mode and its refresh listener.
	 */
	public PullToRefreshGridView mPullToRefreshListView; // 下拉刷新的view声明
	/**
	 * Shows whichever adapter the latest successful search created. onCreate gives it a single
	 * column, so results appear as a plain vertical list.
	 */
	GridView mListView; // 需要显示的view

	/**
	 * Each search method builds a new adapter for its own category. The matching loadMoreData
	 * method uses that adapter's getCount() as the index of the next result to copy, so it depends
	 * on its category's search having run first. This holds because the refresh listener is only
	 * registered after the adapter exists.
	 */
	AdapterSearchGoods adapter_goods; // 商品适配器
	AdapterShops adapter_shops; // 商铺适配器
	AdapterUsers adapter_users; // 用户适配器
	AdapterServices adapter_services; // 服务适配器
	AdapterTopic adapter_topics; // 话题适配器

	// /////////////////////////////////////////////////
	// 记录商品数据
	String key; // 搜索关键字
	/**
	 * Rows given to the goods adapter. loadMoreData_Goods appends to this same list and then calls
	 * notifyDataSetChanged on that adapter.
	 */
	ArrayList<HashMap<String, String>> goodsList = new ArrayList<HashMap<String, String>>(); // 商品集合
	/**
	 * The full server result of the last goods search, from which rows are copied page by page. A
	 * new successful goods search replaces it; the old and new results are not merged.
	 */
	JSONArray jsonGoods = new JSONArray(); // 商品查询结果

	// 记录商铺数据
	ArrayList<HashMap<String, String>> shopsList = new ArrayList<HashMap<String, String>>(); // 商铺集合
	/**
	 * Shops, users, topics and services each keep the same pair as goods: a list of rows given to
	 * the adapter and the full JSON array the pages are copied from.
	 */
	JSONArray jsonShops = new JSONArray(); // 商铺查询结果

	// 记录用户数据
	ArrayList<HashMap<String, String>> usersList = new ArrayList<HashMap<String, String>>(); // 用户集合
	JSONArray jsonUsers = new JSONArray(); // 用户查询结果

	// 记录话题数据
	ArrayList<HashMap<String, String>> topicsList = new ArrayList<HashMap<String, String>>(); // 话题集合
	JSONArray jsonTopics = new JSONArray(); // 话题查询结果

	// 记录服务数据
	ArrayList<HashMap<String, String>> serviceList = new ArrayList<HashMap<String, String>>(); // 服务集合
	JSONArray jsonService = new JSONArray(); // 服务查询结果

	/**
	 * Number of rows copied per step. The first fill of a search copies up to this many, and each
	 * load-more copies up to this many more. A result longer than this is what turns on pull-up
	 * loading.
	 */
	private int pageSize = 12; // 懒加载每页行数

	// 右侧选择box
	LinearLayout ll_right;
	// 下拉选择搜索类别
	private PopupWindow popupWindow;
	/**
	 * Popup content, inflated once in onCreate. Each PopupWindow that ShowPopup creates wraps this
	 * same view.
	 */
	View v_popup_sorts;
	LinearLayout ll_select_box;
	/**
	 * The five category buttons inside the popup. ShowPopup hides the one that matches searchSort,
	 * so the popup only offers categories other than the current one.
	 */
	TextView bt_select_goods;
	TextView bt_select_shops;
	TextView bt_select_services;
	TextView bt_select_topics;
	TextView bt_select_users;

	// 二维码
	int requestCode_Qrcode = 0;

	/**
	 * The current category. doSearch and ShowPopup act only on the five names listed here, and the
	 * value is sent to the server as the type parameter. It starts as goods unless the launching
	 * intent supplies a sort extra.
	 */
	String searchSort = "goods"; // 搜索类别（选择：商品goods，商铺shops，服务services，话题topics，用户users）

	/**
	 * Builds the screen and wires its listeners, then runs a search at once if started with
	 * extras. The header views, the popup and spUtil are all created before the extras are read.
	 * This order matters because doSearch changes those views and reads the user id and location
	 * from spUtil.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		BaiduLocation.getInstance().addActivity(this);
		inflater = LayoutInflater.from(this);
		rl_body = (RelativeLayout) findViewById(R.id.rl_body);
		tv_msgshow = (TextView) findViewById(R.id.tv_msgshow);
		// listview
		mPullToRefreshListView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_list);// 获得下拉声明控件
		mListView = mPullToRefreshListView.getRefreshableView();
		// A single column makes the GridView behave like a vertical list of result rows. The
		// one-pixel spacing and padding separate rows and the list edges.
		mListView.setNumColumns(1); // 单列显示
		mListView.setHorizontalSpacing(1);
		mListView.setVerticalSpacing(1);
		mListView.setGravity(Gravity.CENTER);
		mListView.setPadding(0, 1, 0, 1);
		// The list stays hidden until a search returns at least one result.
		mPullToRefreshListView.setVisibility(View.GONE); // 初始化为不显示状态
		
		// 头部items布局
		head = inflater.inflate(R.layout.head_search, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		// Any views already in the head container are removed so the inflated header is its only
		// child.
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		// 选择器文字显示区域
		et_search = (EditText) head.findViewById(R.id.et_search);
		bt_search = (TextView) head.findViewById(R.id.bt_search);
		bt_search.setOnClickListener(this);
		bt_which = (LinearLayout) head.findViewById(R.id.bt_which);
		bt_which.setOnClickListener(this);
		bt_which_title = (TextView) head.findViewById(R.id.bt_which_title);
		bt_which_icon = (ImageView) head.findViewById(R.id.bt_which_icon);
		bt_qrcode = (ImageView) head.findViewById(R.id.bt_qrcode);
		bt_qrcode.setOnClickListener(this);
		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);

		// 初始化点击后的pop
		v_popup_sorts = inflater.inflate(R.layout.popup_search_sorts, null);
		// Only the popup's content is built here; ShowPopup creates the PopupWindow on demand.
		// That is why each category listener checks popupWindow for null before dismissing it.
		ll_select_box = (LinearLayout) v_popup_sorts
				.findViewById(R.id.ll_select_box);
		// 商品
		bt_select_goods = (TextView) v_popup_sorts
				.findViewById(R.id.bt_select_goods);
		// 点击商品
		bt_select_goods.setOnClickListener(new OnClickListener() {

			// Switching category sets the label, searchSort and the hint, and hides the results of
			// the previous category. It does not start a new search: the next search runs when the
			// user presses search, scans, or something else calls doSearch.
			@Override
			public void onClick(View arg0) {
				// 显示当前选择的文字/更新搜索类别（选择：商品、商铺、服务）
				bt_which_title.setText("商品");
				searchSort = "goods";
				mPullToRefreshListView.setVisibility(View.GONE);
				et_search.setHint("请输入关键词");
				// 隐藏sorts界面
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		// 商铺
		bt_select_shops = (TextView) v_popup_sorts
				.findViewById(R.id.bt_select_shops);
		// 点击商铺
		bt_select_shops.setOnClickListener(new OnClickListener() {

			// Same steps as the goods choice, but the hint asks for a shop name or a phone number,
			// which the shops search accepts as the keyword.
			@Override
			public void onClick(View arg0) {
				// 显示当前选择的文字/更新搜索类别（选择：商品、商铺、服务）
				bt_which_title.setText("商铺");
				searchSort = "shops";
				mPullToRefreshListView.setVisibility(View.GONE);
				et_search.setHint("请输入商铺名或者电话");
				// 隐藏sorts界面
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		// 服务信息
		bt_select_services = (TextView) v_popup_sorts
				.findViewById(R.id.bt_select_services);
		// 点击服务信息
		bt_select_services.setOnClickListener(new OnClickListener() {

			// Same steps as the goods choice, with the general keyword hint.
			@Override
			public void onClick(View arg0) {
				// 显示当前选择的文字/更新搜索类别（选择：商品、商铺、服务）
				bt_which_title.setText("服务");
				searchSort = "services";
				et_search.setHint("请输入关键词");
				mPullToRefreshListView.setVisibility(View.GONE);
				// 隐藏sorts界面
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		// 话题
		bt_select_topics = (TextView) v_popup_sorts
				.findViewById(R.id.bt_select_topics);
		bt_select_topics.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 显示当前选择的文字/更新搜索类别（选择：商品、商铺、服务）
				bt_which_title.setText("话题");
				searchSort = "topics";
				et_search.setHint("请输入关键词");
				mPullToRefreshListView.setVisibility(View.GONE);
				// 隐藏sorts界面
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		// 用户
		bt_select_users = (TextView) v_popup_sorts
				.findViewById(R.id.bt_select_users);
		// Same steps as the goods choice, but the hint asks for a user name.
		bt_select_users.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 显示当前选择的文字/更新搜索类别（选择：商品、商铺、服务）
				bt_which_title.setText("用户");
				searchSort = "users";
				et_search.setHint("请输入用户名");
				mPullToRefreshListView.setVisibility(View.GONE);
				// 隐藏sorts界面
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		// 初始化sp
		spUtil = new SharedPreferenceUtil(this, "loginState");

		// 如果是从别的页面跳转过来
		// 判断是否需要填充数据
		Intent i = this.getIntent();
		// 先确定搜索类别，再执行搜索
		if (i.hasExtra("sort")) {
			// The sort extra is applied before the key extra so that the doSearch call below
			// dispatches to this category. A value outside the five names leaves the label
			// unchanged, and doSearch then does nothing for it.
			searchSort = i.getStringExtra("sort");
			if (searchSort.equals("goods")) {
				// 显示当前选择的文字/更新搜索类别（选择：商品、商铺、服务）
				bt_which_title.setText("商品");
			} else if (searchSort.equals("shops")) {
				// 显示当前选择的文字/更新搜索类别（选择：商品、商铺、服务）
				bt_which_title.setText("商铺");
			} else if (searchSort.equals("users")) {
				// 显示当前选择的文字/更新搜索类别（选择：商品、商铺、服务）
				bt_which_title.setText("用户");
			} else if (searchSort.equals("services")) {
				// 显示当前选择的文字/更新搜索类别（选择：商品、商铺、服务）
				bt_which_title.setText("服务");
			} else if (searchSort.equals("topics")) {
				// 显示当前选择的文字/更新搜索类别（选择：商品、商铺、服务）
				bt_which_title.setText("话题");
			}
		}
		// 有参数
		if (i.hasExtra("key")) {
			// A key extra fills the search box and searches at once. Unlike the search button,
			// this path neither trims the value nor checks it for emptiness.
			key = i.getStringExtra("key");
			et_search.setText(key);
			// 去搜索
			doSearch();
		}
	}

	/**
	 * Dispatches by view id among the category button, the search button and the QR button.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 筛选按钮
		case R.id.bt_which:
			ShowPopup();
			break;
		// 搜索按钮
		case R.id.bt_search:
			// 隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Closes the soft keyboard opened for et_search so it does not stay over the result
			// list.
			imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);

			// 隐藏展示框架
			mPullToRefreshListView.setVisibility(View.GONE);
			// 获取输入
			key = et_search.getText().toString().trim();
			// A keyword that is empty after trimming gets a toast and no request is sent. For
			// example, three spaces trim to length 0. key still holds the empty string afterward.
			if (key.length() == 0) {
				Common.createToastDialog(this, "请输入搜索内容", Toast.LENGTH_SHORT,
						false).show();
			} else {
				// 提交查询（goods/shops/services）
				doSearch();
			}
			break;
		// 二维码
		case R.id.bt_qrcode:
			// 创建intent
			Intent openCameraIntent = new Intent(Search.this,
					CaptureActivity.class);
			// The scanner's answer comes back through onActivityResult, matched by
			// requestCode_Qrcode.
			startActivityForResult(openCameraIntent, requestCode_Qrcode);
			break;
		}
	}

	/**************** 数据提交方式 *****************/
	// 搜索
	public void doSearch() {
		// 分类调用查询函数
		// 查询商品信息
		if (searchSort.equals("goods")) {
			// Calls the search method for searchSort. Each search method reads the shared key
			// field, so key must be set before this dispatch runs. A searchSort outside the five
			// names sends no request and changes no view.
			searchGoods();
		}
		// 查询商铺信息
		else if (searchSort.equals("shops")) {
			searchShops();
		}
		// 查询用户信息
		else if (searchSort.equals("users")) {
			searchUsers();
		}
		// 查询话题信息
		else if (searchSort.equals("topics")) {
			searchTopics();
		}
		// 查询服务信息
		else if (searchSort.equals("services")) {
			searchServices();
		}
	}

	// 搜索商品信息
	public void searchGoods() {
		// Starts an asynchronous goods search. goodsList is cleared before the request, and the
		// progress bar takes the place of the QR button until onFinish. The handler runs later and
		// reads the key field at that time to build the not-found message, so a key changed in
		// between shows up in that message.
		goodsList.clear(); // 清空商品信息
		pb_progress.setVisibility(View.VISIBLE); // 显示进度条
		tv_msgshow.setVisibility(View.GONE); // 隐藏提示信息
		bt_qrcode.setVisibility(View.GONE); // 隐藏二维码
		try {
			// 采用绑定的个人ID去查询信息
			RequestParams params = new RequestParams();
			// userid and latlng come from the loginState preferences read through spUtil. key and
			// type carry the keyword and the current category.
			params.put("userid", spUtil.getUserId()); // 加入用户ID
			params.put("latlng", spUtil.getLatlng()); // 加入经纬度
			params.put("key", key);
			params.put("type", searchSort);
			// 提交参数
			AsyncHttpUtil.post(searchUrl, params,
					new JsonHttpResponseHandler() {
						// The whole array is stored in jsonGoods before anything is shown, because
						// loadMoreData_Goods later copies further rows from this stored array, not
						// from the server.
						@Override
						public void onSuccess(JSONArray jsonArray) {
							// 将查询结果暂存到全局变量jsonGoods中，供加载更多使用
							jsonGoods = jsonArray;
							try {

								// Only the first page is copied here. With 5 results the first
								// loop copies all 5. With exactly 12 or with 30, the second loop
								// copies indices 0 to 11.
								if (jsonArray.length() > 0) {

									// 记录结果列表
									if (jsonArray.length() < pageSize) {
										// Each element must have id, title, distance, price,
										// sales, shopname and cover. getString throws
										// JSONException when a field is missing, which jumps to
										// the catch below and shows the data-error toast.
										for (int i = 0; i < jsonArray.length(); i++) {
											// 放入结果
											HashMap<String, String> map = new HashMap<String, String>();
											// 商品信息
											map.put("id",
													jsonArray.getJSONObject(i)
															.getString("id"));
											map.put("title", jsonArray
													.getJSONObject(i).getString(
															"title"));
											map.put("distance", jsonArray
													.getJSONObject(i).getString(
															"distance"));
											map.put("price", jsonArray
													.getJSONObject(i).getString(
															"price"));
											map.put("sales", jsonArray
													.getJSONObject(i).getString(
															"sales"));
											// 商铺信息
											map.put("shopname", jsonArray
													.getJSONObject(i).getString(
															"shopname"));
											// 图片信息
											map.put("cover", jsonArray
													.getJSONObject(i).getString(
															"cover"));
											goodsList.add(map); // 列表放入集合
										}
									} else {
										for (int i = 0; i < pageSize; i++) {
											HashMap<String, String> map = new HashMap<String, String>();
											// 商品信息
											map.put("id",
													jsonArray.getJSONObject(i)
															.getString("id"));
											map.put("title", jsonArray
													.getJSONObject(i).getString(
															"title"));
											map.put("distance", jsonArray
													.getJSONObject(i).getString(
															"distance"));
											map.put("price", jsonArray
													.getJSONObject(i).getString(
															"price"));
											map.put("sales", jsonArray
													.getJSONObject(i).getString(
															"sales"));
											// 商铺信息
											map.put("shopname", jsonArray
													.getJSONObject(i).getString(
															"shopname"));
											// 图片信息
											map.put("cover", jsonArray
													.getJSONObject(i).getString(
															"cover"));
											goodsList.add(map);
										}
									}
									// 给全局adapter赋值 将列表信息导入adapter
									// 填充pv
									adapter_goods = new AdapterSearchGoods(
											Search.this, goodsList);
									// 匹配model,填充数据
									mListView.setAdapter(adapter_goods);

									// 列表执行命令
									// 点击item显示商品详情
									mListView
											.setOnItemClickListener(new AdapterView.OnItemClickListener() {
												// The goods id is read from the tapped row's
												// tv_hidden text, not from goodsList, and passed to
												// GoodsDetails under the key goodsid. With no
												// network a toast is shown and nothing opens.
												@Override
												public void onItemClick(
														AdapterView<?> arg0,
														View arg1, int arg2,
														long arg3) {
													// 获取当前点击id
													TextView hidden_id = (TextView) arg1
															.findViewById(R.id.tv_hidden);
													String goodsid = hidden_id
															.getText()
															.toString();
													if (Common
															.isNetworkAvailable(Search.this)) {
														// 存入id
														Bundle data = new Bundle();
														data.putString(
																"goodsid",
																goodsid);
														// 跳转到商品详情
														Intent i = new Intent(
																Search.this,
																GoodsDetails.class);
														// 存入数据
														i.putExtras(data);
														// 启动
														startActivity(i);
													} else {
														Common.createToastDialog(
																Search.this,
																"无法访问网络或者网络异常",
																2000, false)
																.show();
													}

												}
											});
									// 处理上下拉
									// 如果当前数量能显示满一屏则启用上下拉
									if (jsonArray.length() > pageSize) {
										// Pull-up loading is on only when the result is longer
										// than one page. For example, 30 results give
										// PULL_FROM_END, while exactly 12 or fewer give DISABLED,
										// since every row is already shown.
										mPullToRefreshListView
												.setMode(Mode.PULL_FROM_END); // 设置可上拉
									} else {
										// 否则禁用
										mPullToRefreshListView
												.setMode(Mode.DISABLED); // 禁用上拉下拉
									}
									// 列表单独用
									// 注册上下拉监听事件
									mPullToRefreshListView
											.setOnRefreshListener(new OnRefreshListener<GridView>() {
												// Handles pulls on the list. If the activity is
												// finishing, the refresh ends at once. A header pull
												// only checks the network and ends the refresh when
												// offline; it does not reload. A footer pull copies
												// the next page of goods through loadMoreData_Goods.
												@Override
												public void onRefresh(
														PullToRefreshBase<GridView> refreshView) {
													mRefreshView = refreshView;
													if (!Search.this
															.isFinishing()) {
														if (refreshView
																.isHeaderShown()) {
															// 如果没有网络
															if (!Common
																	.isNetworkAvailable(Search.this)) {
																Common.createToastDialog(
																		Search.this,
																		"无法访问网络或者网络异常",
																		2000, false)
																		.show();
																if (mPullToRefreshListView
																		.isRefreshing()) {
																	mPullToRefreshListView
																			.onRefreshComplete();
																}
															}
														} else if (refreshView
																.isFooterShown()) {
															loadMoreData_Goods();
														}
													} else {
														refreshView
																.onRefreshComplete();
													}
												}
											});
									// The list becomes visible only after its adapter, click
									// listener and pull mode have been set for this result.
									mPullToRefreshListView
											.setVisibility(View.VISIBLE); // 显示列表

								}
								// 如果没有数据
								else {
									// An empty array hides the list and shows a not-found message
									// that quotes the keyword.
									mPullToRefreshListView
											.setVisibility(View.GONE); // 隐藏列表
									tv_msgshow.setVisibility(View.VISIBLE); // 显示提示信息
									tv_msgshow
											.setText("对不起，没有查询到“"
													+ key
													+ "”的商品\n我们正在努力添加中...");
								}
							} catch (Exception e) {
								// Any exception while copying rows or wiring the list lands here.
								// Rows added to goodsList before the failure stay in it.
								Common.createToastDialog(Search.this,
										"数据错误，请稍后再试", 2000, false).show();
							}
						}

						@Override
						public void onFailure(Throwable e) {
							// Called by the HTTP library when the request fails. It shows a
							// network-error toast, and no rows are copied.
							Common.createToastDialog(Search.this, "网络异常，请稍后再试",
									2000, false).show();
						}

						@Override
						public void onFinish() {
							// The HTTP library calls onFinish after either success or failure, so
							// the progress bar and the QR button are restored in both cases.
							pb_progress.setVisibility(View.GONE); // 隐藏进度条
							bt_qrcode.setVisibility(View.VISIBLE); // 显示二维码
						}
					});
		} catch (Exception e) {
		}
	}

	// 加载更多
	private void loadMoreData_Goods() {
		// The refresh indicator is ended first so the footer resets even when there is nothing
		// more to load or an exception is dropped below.
		mPullToRefreshListView.onRefreshComplete();
		// Exceptions in this method are caught and dropped without any message.
		try {
			// The adapter's count is the index of the next unread result. With 30 results: count
			// 12 copies indices 12 to 23; count 24 copies only 24 to 29, because 24 plus 12
			// exceeds 30; count 30 shows the end-of-list toast.
			int count = adapter_goods.getCount(); // 返回列表数量
			// 如果集合数量小于查询结果集合数量则继续加载数据
			if (count < jsonGoods.length()) {
				// 如果总数量大于下次取值则取完整数量
				if ((pageSize + count) <= jsonGoods.length()) {

					for (int i = count; i < (pageSize + count); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						// 商品信息
						map.put("id",
								jsonGoods.getJSONObject(i).getString("id"));
						map.put("title", jsonGoods.getJSONObject(i).getString(
								"title"));
						map.put("distance", jsonGoods.getJSONObject(i)
								.getString("distance"));
						map.put("price", jsonGoods.getJSONObject(i).getString(
								"price"));
						map.put("sales", jsonGoods.getJSONObject(i).getString(
								"sales"));
						// 商铺信息
						map.put("shopname", jsonGoods.getJSONObject(i)
								.getString("shopname"));
						// 图片信息
						map.put("cover", jsonGoods.getJSONObject(i).getString(
								"cover"));
						goodsList.add(map); // 列表放入集合

					}

				}
				// 否则取剩余数量
				else {

					for (int i = count; i < jsonGoods.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						// 商品信息
						map.put("id",
								jsonGoods.getJSONObject(i).getString("id"));
						map.put("title", jsonGoods.getJSONObject(i).getString(
								"title"));
						map.put("distance", jsonGoods.getJSONObject(i)
								.getString("distance"));
						map.put("price", jsonGoods.getJSONObject(i).getString(
								"price"));
						map.put("sales", jsonGoods.getJSONObject(i).getString(
								"sales"));
						// 商铺信息
						map.put("shopname", jsonGoods.getJSONObject(i)
								.getString("shopname"));
						// 图片信息
						map.put("cover", jsonGoods.getJSONObject(i).getString(
								"cover"));
						goodsList.add(map); // 列表放入集合
					}

				}
				// 适配器更新通知数据
				adapter_goods.notifyDataSetChanged();
				// Scrolls toward the row after the old end, for example position 13 after a first
				// page of 12, so the newly added rows come into view.
				mListView.smoothScrollToPosition(count + 1);
			}
			// 如果集合数量已经大于最大查询数量则返回已经到底了
			else {
				Common.createToastDialog(this, "已经到底了", Toast.LENGTH_SHORT,
						false).show();
			}
		} catch (Exception e) {
		}
	}

	// 搜索商铺信息
	public void searchShops() {
		// Same request and response flow as searchGoods, using shopsList, jsonShops and
		// AdapterShops, with a not-found message suggesting other keywords.
		shopsList.clear(); // 清空商铺信息
		pb_progress.setVisibility(View.VISIBLE); // 显示进度条
		tv_msgshow.setVisibility(View.GONE); // 隐藏提示信息
		bt_qrcode.setVisibility(View.GONE); // 隐藏二维码
		try {
			// 采用绑定的个人ID去查询信息
			RequestParams params = new RequestParams();
			params.put("userid", spUtil.getUserId()); // 加入用户ID
			params.put("latlng", spUtil.getLatlng()); // 加入经纬度
			params.put("key", key);
			params.put("type", searchSort);
			// 提交参数
			AsyncHttpUtil.post(searchUrl, params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONArray jsonArray) {
							// 将查询结果暂存到全局变量jsonShops中，供加载更多使用
							jsonShops = jsonArray;
							try {

								if (jsonArray.length() > 0) {

									// 记录结果列表
									if (jsonArray.length() < pageSize) {
										for (int i = 0; i < jsonArray.length(); i++) {
											// 放入结果
											HashMap<String, String> map = new HashMap<String, String>();
											// Shop rows need id, name, cover, distance and type. A
											// missing field raises JSONException, which leads to
											// the data-error toast.
											map.put("id",
													jsonArray.getJSONObject(i)
															.getString("id"));
											// 商铺信息
											map.put("name", jsonArray
													.getJSONObject(i).getString(
															"name"));
											map.put("cover", jsonArray
													.getJSONObject(i).getString(
															"cover"));
											map.put("distance", jsonArray
													.getJSONObject(i).getString(
															"distance"));
											map.put("type", jsonArray
													.getJSONObject(i).getString(
															"type"));

											shopsList.add(map); // 列表放入集合
										}
									} else {
										for (int i = 0; i < pageSize; i++) {
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("id",
													jsonArray.getJSONObject(i)
															.getString("id"));
											// 商铺信息
											map.put("name", jsonArray
													.getJSONObject(i).getString(
															"name"));
											map.put("cover", jsonArray
													.getJSONObject(i).getString(
															"cover"));
											map.put("distance", jsonArray
													.getJSONObject(i).getString(
															"distance"));
											map.put("type", jsonArray
													.getJSONObject(i).getString(
															"type"));

											shopsList.add(map);
										}
									}
									// 给全局adapter赋值 将列表信息导入adapter
									// 填充pv
									adapter_shops = new AdapterShops(
											Search.this, shopsList);
									// 匹配model,填充数据
									mListView.setAdapter(adapter_shops);

									// 列表执行命令
									// 点击item跳转商铺
									mListView
											.setOnItemClickListener(new AdapterView.OnItemClickListener() {
												// The shop id is looked up in shopsList by the
												// tapped position and sent to Shop under the key id,
												// after the same network check as the goods list.
												@Override
												public void onItemClick(
														AdapterView<?> arg0,
														View arg1, int arg2,
														long arg3) {
													if (Common
															.isNetworkAvailable(Search.this)) {
														// 存入id
														Bundle data = new Bundle();
														data.putString("id",
																shopsList
																		.get(arg2)
																		.get("id"));
														// 跳转到商铺主页
														Intent i = new Intent(
																Search.this,
																Shop.class);
														// 存入数据
														i.putExtras(data);
														// 启动
														startActivity(i);
													} else {
														Common.createToastDialog(
																Search.this,
																"无法访问网络或者网络异常",
																2000, false)
																.show();
													}
												}
											});
									// 处理上下拉
									// 如果当前数量能显示满一屏则启用上下拉
									if (jsonArray.length() > pageSize) {
										mPullToRefreshListView
												.setMode(Mode.PULL_FROM_END); // 设置可上拉
									} else {
										// 否则禁用
										mPullToRefreshListView
												.setMode(Mode.DISABLED); // 禁用上拉下拉
									}
									// 列表单独用
									// 注册上下拉监听事件
									mPullToRefreshListView
											.setOnRefreshListener(new OnRefreshListener<GridView>() {
												// Same pull handling as the goods list, but footer
												// pulls page through jsonShops via
												// loadMoreData_Shops.
												@Override
												public void onRefresh(
														PullToRefreshBase<GridView> refreshView) {
													mRefreshView = refreshView;
													if (!Search.this
															.isFinishing()) {
														if (refreshView
																.isHeaderShown()) {
															// 如果没有网络
															if (!Common
																	.isNetworkAvailable(Search.this)) {
																Common.createToastDialog(
																		Search.this,
																		"无法访问网络或者网络异常",
																		2000, false)
																		.show();
																if (mPullToRefreshListView
																		.isRefreshing()) {
																	mPullToRefreshListView
																			.onRefreshComplete();
																}
															}
														} else if (refreshView
																.isFooterShown()) {
															loadMoreData_Shops();
														}
													} else {
														refreshView
																.onRefreshComplete();
													}
												}
											});
									mPullToRefreshListView
											.setVisibility(View.VISIBLE); // 显示列表

								}
								// 如果没有数据
								else {
									mPullToRefreshListView
											.setVisibility(View.GONE); // 隐藏列表
									tv_msgshow.setVisibility(View.VISIBLE); // 显示提示信息
									tv_msgshow
											.setText("对不起，没有查询到“" + key
													+ "”的商铺\n请试试其他关键词");
								}
							} catch (Exception e) {
								Common.createToastDialog(Search.this,
										"数据错误，请稍后再试", 2000, false).show();
							}
						}

						@Override
						public void onFailure(Throwable e) {
							Common.createToastDialog(Search.this, "网络异常，请稍后再试",
									2000, false).show();
						}

						@Override
						public void onFinish() {
							pb_progress.setVisibility(View.GONE); // 隐藏进度条
							bt_qrcode.setVisibility(View.VISIBLE); // 显示二维码
						}
					});
		} catch (Exception e) {
		}
	}

	// 加载更多
	private void loadMoreData_Shops() {
		// Same paging as loadMoreData_Goods, applied to jsonShops and shopsList. For example, 20
		// shops give 12 rows first, and the first pull adds the remaining 8, because 12 plus 12
		// exceeds 20.
		mPullToRefreshListView.onRefreshComplete();
		try {
			int count = adapter_shops.getCount(); // 返回列表数量
			// 如果集合数量小于查询结果集合数量则继续加载数据
			if (count < jsonShops.length()) {
				// 如果总数量大于下次取值则取完整数量
				if ((pageSize + count) <= jsonShops.length()) {

					for (int i = count; i < (pageSize + count); i++) {
						HashMap<String, String> map = new HashMap<String, String>();

						map.put("id", jsonShops.getJSONObject(i)
								.getString("id"));
						// 商铺信息
						map.put("name",
								jsonShops.getJSONObject(i).getString("name"));
						map.put("cover",
								jsonShops.getJSONObject(i).getString("cover"));
						map.put("distance", jsonShops.getJSONObject(i)
								.getString("distance"));
						map.put("type",
								jsonShops.getJSONObject(i).getString("type"));

						shopsList.add(map); // 列表放入集合

					}

				}
				// 否则取剩余数量
				else {

					for (int i = count; i < jsonShops.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();

						map.put("id", jsonShops.getJSONObject(i)
								.getString("id"));
						// 商铺信息
						map.put("name",
								jsonShops.getJSONObject(i).getString("name"));
						map.put("cover",
								jsonShops.getJSONObject(i).getString("cover"));
						map.put("distance", jsonShops.getJSONObject(i)
								.getString("distance"));
						map.put("type",
								jsonShops.getJSONObject(i).getString("type"));

						shopsList.add(map);
					}

				}
				// 适配器更新通知数据
				adapter_shops.notifyDataSetChanged();
				mListView.smoothScrollToPosition(count + 1);
			}
			// 如果集合数量已经大于最大查询数量则返回已经到底了
			else {
				Common.createToastDialog(this, "已经到底了", Toast.LENGTH_SHORT,
						false).show();
			}
		} catch (Exception e) {
		}
	}

	// 搜索用户信息
	public void searchUsers() {
		// Same flow as searchGoods for users. Each row needs id, name, photo and distance, and an
		// empty result shows a not-found message for users.
		usersList.clear(); // 清空用户信息
		pb_progress.setVisibility(View.VISIBLE); // 显示进度条
		tv_msgshow.setVisibility(View.GONE); // 隐藏提示信息
		bt_qrcode.setVisibility(View.GONE); // 隐藏二维码
		try {
			// 采用绑定的个人ID去查询信息
			RequestParams params = new RequestParams();
			params.put("userid", spUtil.getUserId()); // 加入用户ID
			params.put("latlng", spUtil.getLatlng()); // 加入经纬度
			params.put("key", key);
			params.put("type", searchSort);
			// 提交参数
			AsyncHttpUtil.post(searchUrl, params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONArray jsonArray) {
							// 将查询结果暂存到全局变量jsonUsers中，供加载更多使用
							jsonUsers = jsonArray;
							try {

								if (jsonArray.length() > 0) {

									// 记录结果列表
									if (jsonArray.length() < pageSize) {
										for (int i = 0; i < jsonArray.length(); i++) {
											// 放入结果
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("id",
													jsonArray.getJSONObject(i)
															.getString("id"));
											// 用户信息
											map.put("name", jsonArray
													.getJSONObject(i).getString(
															"name"));
											map.put("photo", jsonArray
													.getJSONObject(i).getString(
															"photo"));
											map.put("distance", jsonArray
													.getJSONObject(i).getString(
															"distance"));
											usersList.add(map); // 列表放入集合
										}
									} else {
										for (int i = 0; i < pageSize; i++) {
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("id",
													jsonArray.getJSONObject(i)
															.getString("id"));
											// 用户信息
											map.put("name", jsonArray
													.getJSONObject(i).getString(
															"name"));
											map.put("photo", jsonArray
													.getJSONObject(i).getString(
															"photo"));
											map.put("distance", jsonArray
													.getJSONObject(i).getString(
															"distance"));
											usersList.add(map);
										}
									}
									// 给全局adapter赋值 将列表信息导入adapter
									// 填充pv
									adapter_users = new AdapterUsers(
											Search.this, usersList);
									// 匹配model,填充数据
									mListView.setAdapter(adapter_users);

									// 列表执行命令
									// 点击item跳转用户详情
									mListView
											.setOnItemClickListener(new AdapterView.OnItemClickListener() {
												@Override
												public void onItemClick(
														AdapterView<?> arg0,
														View arg1, int arg2,
														long arg3) {
													if (Common
															.isNetworkAvailable(Search.this)) {
														// 存入id
														Bundle data = new Bundle();
														// The user id is looked up in usersList by the
														// tapped position and passed to User under the key
														// id.
														data.putString("id",
																usersList.get(
																		arg2)
																		.get("id"));
														// 跳转到用户详情
														Intent i = new Intent(
																Search.this,
																User.class);
														// 存入数据
														i.putExtras(data);
														// 启动
														startActivity(i);
													} else {
														Common.createToastDialog(
																Search.this,
																"无法访问网络或者网络异常",
																2000, false)
																.show();
													}
												}
											});
									// 处理上下拉
									// 如果当前数量能显示满一屏则启用上下拉
									if (jsonArray.length() > pageSize) {
										mPullToRefreshListView
												.setMode(Mode.PULL_FROM_END); // 设置可上拉
									} else {
										// 否则禁用
										mPullToRefreshListView
												.setMode(Mode.DISABLED); // 禁用上拉下拉
									}
									// 列表单独用
									// 注册上下拉监听事件
									mPullToRefreshListView
											.setOnRefreshListener(new OnRefreshListener<GridView>() {
												@Override
												public void onRefresh(
														PullToRefreshBase<GridView> refreshView) {
													mRefreshView = refreshView;
													if (!Search.this
															.isFinishing()) {
														if (refreshView
																.isHeaderShown()) {
															// 如果没有网络
															if (!Common
																	.isNetworkAvailable(Search.this)) {
																Common.createToastDialog(
																		Search.this,
																		"无法访问网络或者网络异常",
																		2000, false)
																		.show();
																if (mPullToRefreshListView
																		.isRefreshing()) {
																	mPullToRefreshListView
																			.onRefreshComplete();
																}
															}
														} else if (refreshView
																.isFooterShown()) {
															// Footer pulls on the user list page through
															// jsonUsers.
															loadMoreData_Users();
														}
													} else {
														refreshView
																.onRefreshComplete();
													}
												}
											});
									mPullToRefreshListView
											.setVisibility(View.VISIBLE); // 显示列表

								}
								// 如果没有数据
								else {
									mPullToRefreshListView
											.setVisibility(View.GONE); // 隐藏列表
									tv_msgshow.setVisibility(View.VISIBLE); // 显示提示信息
									tv_msgshow.setText("对不起，没有查询到“" + key
											+ "”的用户");
								}
							} catch (Exception e) {
								Common.createToastDialog(Search.this,
										"数据错误，请稍后再试", 2000, false).show();
							}
						}

						@Override
						public void onFailure(Throwable e) {
							Common.createToastDialog(Search.this, "网络异常，请稍后再试",
									2000, false).show();
						}

						@Override
						public void onFinish() {
							pb_progress.setVisibility(View.GONE); // 隐藏进度条
							bt_qrcode.setVisibility(View.VISIBLE); // 显示二维码
						}
					});
		} catch (Exception e) {
		}
	}

	// 加载更多
	private void loadMoreData_Users() {
		mPullToRefreshListView.onRefreshComplete();
		try {
			// Paging over jsonUsers. With exactly 24 users, the first page shows 12. The first
			// pull takes the full-page branch, because 12 plus 12 equals 24. A second pull finds
			// count equal to 24 and shows the end-of-list toast.
			int count = adapter_users.getCount(); // 返回列表数量
			// 如果集合数量小于查询结果集合数量则继续加载数据
			if (count < jsonUsers.length()) {
				// 如果总数量大于下次取值则取完整数量
				if ((pageSize + count) <= jsonUsers.length()) {

					for (int i = count; i < (pageSize + count); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", jsonUsers.getJSONObject(i)
								.getString("id"));
						// 用户信息
						map.put("name",
								jsonUsers.getJSONObject(i).getString("name"));
						map.put("photo",
								jsonUsers.getJSONObject(i).getString("photo"));
						map.put("distance", jsonUsers.getJSONObject(i)
								.getString("distance"));
						usersList.add(map); // 列表放入集合

					}

				}
				// 否则取剩余数量
				else {

					for (int i = count; i < jsonUsers.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", jsonUsers.getJSONObject(i)
								.getString("id"));
						// 用户信息
						map.put("name",
								jsonUsers.getJSONObject(i).getString("name"));
						map.put("photo",
								jsonUsers.getJSONObject(i).getString("photo"));
						map.put("distance", jsonUsers.getJSONObject(i)
								.getString("distance"));
						usersList.add(map);
					}
				}
				// 适配器更新通知数据
				adapter_users.notifyDataSetChanged();
				mListView.smoothScrollToPosition(count + 1);
			}
			// 如果集合数量已经大于最大查询数量则返回已经到底了
			else {
				Common.createToastDialog(this, "已经到底了", Toast.LENGTH_SHORT,
						false).show();
			}
		} catch (Exception e) {
		}
	}

	// 搜索话题信息
	public void searchTopics() {
		// Same flow as searchGoods for topics, but each row carries more fields and some of them
		// are decoded before storage.
		topicsList.clear(); // 清空话题信息
		pb_progress.setVisibility(View.VISIBLE); // 显示进度条
		tv_msgshow.setVisibility(View.GONE); // 隐藏提示信息
		bt_qrcode.setVisibility(View.GONE); // 隐藏二维码
		try {
			// 采用绑定的个人ID去查询信息
			RequestParams params = new RequestParams();
			params.put("userid", spUtil.getUserId()); // 加入用户ID
			params.put("latlng", spUtil.getLatlng()); // 加入经纬度
			params.put("key", key);
			params.put("type", searchSort);
			// 提交参数
			AsyncHttpUtil.post(searchUrl, params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONArray jsonArray) {
							// 将查询结果暂存到全局变量jsonTopics中，供加载更多使用
							jsonTopics = jsonArray;
							try {

								if (jsonArray.length() > 0) {

									// 记录结果列表
									if (jsonArray.length() < pageSize) {
										for (int i = 0; i < jsonArray.length(); i++) {
											// 放入结果
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("id",
													jsonArray.getJSONObject(i)
															.getString("id"));
											// name, title and summary pass through
											// Common.DecodeJsonContent; the other fields are
											// stored as received. Several map keys differ from the
											// JSON field names: name becomes username, favorite
											// becomes favorites, and commentcount becomes
											// comments. The map keys are what AdapterTopic
											// receives.
											map.put("username",
													Common.DecodeJsonContent(jsonArray
															.getJSONObject(i)
															.getString("name")));
											map.put("title",
													Common.DecodeJsonContent(jsonArray
															.getJSONObject(i)
															.getString("title")));
											// 图片信息
											map.put("cover", jsonArray
													.getJSONObject(i).getString(
															"cover"));
											map.put("summary",
													Common.DecodeJsonContent(jsonArray
															.getJSONObject(i)
															.getString(
																	"summary"))
															);													
											map.put("pubdate", jsonArray
													.getJSONObject(i).getString(
															"pubdate"));
											// 位置信息
											map.put("latlng", jsonArray
													.getJSONObject(i).getString(
															"latlng"));
											// 话题
											map.put("favorites", jsonArray
													.getJSONObject(i).getString(
															"favorite"));
											map.put("photo", jsonArray.getJSONObject(i).getString("photo"));
											map.put("sex", jsonArray.getJSONObject(i).getString("sex"));
											map.put("comments",
													jsonArray
															.getJSONObject(i)
															.getString(
																	"commentcount"));
											map.put("counter", jsonArray
													.getJSONObject(i).getString(
															"counter"));
											map.put("type",
													jsonArray
															.getJSONObject(i)
															.getString("type"));
											// 距离
											map.put("distance", jsonArray
													.getJSONObject(i).getString(
															"distance"));
											topicsList.add(map); // 列表放入集合
										}
									} else {
										for (int i = 0; i < pageSize; i++) {
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("id",
													jsonArray.getJSONObject(i)
															.getString("id"));
											map.put("username",
													Common.DecodeJsonContent(jsonArray
															.getJSONObject(i)
															.getString("name")));
											map.put("title",
													Common.DecodeJsonContent(jsonArray
															.getJSONObject(i)
															.getString("title")));											// 图片信息
											map.put("cover", jsonArray
													.getJSONObject(i).getString(
															"cover"));
											map.put("summary",
													Common.DecodeJsonContent(jsonArray
															.getJSONObject(i)
															.getString(
																	"summary"))
															);		
											map.put("pubdate", jsonArray
													.getJSONObject(i).getString(
															"pubdate"));
											// 位置信息
											map.put("latlng", jsonArray
													.getJSONObject(i).getString(
															"latlng"));
											// 话题
											map.put("favorites", jsonArray
													.getJSONObject(i).getString(
															"favorite"));
											map.put("photo", jsonArray.getJSONObject(i).getString("photo"));
											map.put("sex", jsonArray.getJSONObject(i).getString("sex"));
											map.put("comments",
													jsonArray
															.getJSONObject(i)
															.getString(
																	"commentcount"));
											map.put("counter", jsonArray
													.getJSONObject(i).getString(
															"counter"));
											map.put("type",
													jsonArray
															.getJSONObject(i)
															.getString("type"));

											// 距离
											map.put("distance", jsonArray
													.getJSONObject(i).getString(
															"distance"));
											topicsList.add(map);
										}
									}
									// 给全局adapter赋值 将列表信息导入adapter
									// 填充pv
									adapter_topics = new AdapterTopic(
											Search.this, topicsList);
									// 匹配model,填充数据
									mListView.setAdapter(adapter_topics);

									// 列表执行命令
									// 点击item跳转话题
									mListView
											.setOnItemClickListener(new AdapterView.OnItemClickListener() {
												@Override
												public void onItemClick(
														AdapterView<?> arg0,
														View arg1, int arg2,
														long arg3) {
													if (Common
															.isNetworkAvailable(Search.this)) {
														// 存入id
														Bundle data = new Bundle();
														// The topic id is looked up in topicsList by the
														// tapped position and sent to Topic under the key
														// id.
														data.putString("id",
																topicsList.get(
																		arg2)
																		.get("id"));
														// 跳转到话题主页
														Intent i = new Intent(
																Search.this,
																Topic.class);
														// 存入数据
														i.putExtras(data);
														// 启动
														startActivity(i);
													} else {
														Common.createToastDialog(
																Search.this,
																"无法访问网络或者网络异常",
																2000, false)
																.show();
													}

												}
											});
									// 处理上下拉
									// 如果当前数量能显示满一屏则启用上下拉
									if (jsonArray.length() > pageSize) {
										mPullToRefreshListView
												.setMode(Mode.PULL_FROM_END); // 设置可上拉
									} else {
										// 否则禁用
										mPullToRefreshListView
												.setMode(Mode.DISABLED); // 禁用上拉下拉
									}
									// 列表单独用
									// 注册上下拉监听事件
									mPullToRefreshListView
											.setOnRefreshListener(new OnRefreshListener<GridView>() {
												@Override
												public void onRefresh(
														PullToRefreshBase<GridView> refreshView) {
													mRefreshView = refreshView;
													if (!Search.this
															.isFinishing()) {
														if (refreshView
																.isHeaderShown()) {
															// 如果没有网络
															if (!Common
																	.isNetworkAvailable(Search.this)) {
																Common.createToastDialog(
																		Search.this,
																		"无法访问网络或者网络异常",
																		2000, false)
																		.show();
																if (mPullToRefreshListView
																		.isRefreshing()) {
																	mPullToRefreshListView
																			.onRefreshComplete();
																}
															}
														} else if (refreshView
																.isFooterShown()) {
															// Footer pulls on the topic list page through
															// jsonTopics.
															loadMoreData_Topics();
														}
													} else {
														refreshView
																.onRefreshComplete();
													}
												}
											});
									mPullToRefreshListView
											.setVisibility(View.VISIBLE); // 显示列表

								}
								// 如果没有数据
								else {
									mPullToRefreshListView
											.setVisibility(View.GONE); // 隐藏列表
									tv_msgshow.setVisibility(View.VISIBLE); // 显示提示信息
									tv_msgshow
											.setText("对不起，没有查询到关于“" + key
													+ "”的话题\n请试试其他关键词");
								}
							} catch (Exception e) {
								Common.createToastDialog(Search.this,
										"数据错误，请稍后再试", 2000, false).show();
							}
						}

						@Override
						public void onFailure(Throwable e) {
							Common.createToastDialog(Search.this, "网络异常，请稍后再试",
									2000, false).show();
						}

						@Override
						public void onFinish() {
							pb_progress.setVisibility(View.GONE); // 隐藏进度条
							bt_qrcode.setVisibility(View.VISIBLE); // 显示二维码
						}
					});
		} catch (Exception e) {
		}
	}

	// 加载更多
	private void loadMoreData_Topics() {
		mPullToRefreshListView.onRefreshComplete();
		try {
			// Paging over jsonTopics. It applies the same DecodeJsonContent calls and key renames
			// as the first page, so rows loaded later have the same shape as the first 12.
			int count = adapter_topics.getCount(); // 返回列表数量
			// 如果集合数量小于查询结果集合数量则继续加载数据
			if (count < jsonTopics.length()) {
				// 如果总数量大于下次取值则取完整数量
				if ((pageSize + count) <= jsonTopics.length()) {

					for (int i = count; i < (pageSize + count); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", jsonTopics.getJSONObject(i)
								.getString("id"));
						map.put("username", Common.DecodeJsonContent(jsonTopics.getJSONObject(i)
								.getString("name")));
						map.put("title", Common.DecodeJsonContent(jsonTopics.getJSONObject(i)
								.getString("title")));
						// 图片信息
						map.put("cover", jsonTopics.getJSONObject(i).getString(
								"cover"));
						map.put("summary", Common.DecodeJsonContent(jsonTopics
								.getJSONObject(i).getString("summary")));
						map.put("pubdate", jsonTopics.getJSONObject(i)
								.getString("pubdate"));
						// 位置信息
						map.put("latlng", jsonTopics.getJSONObject(i).getString(
								"latlng"));
						// 话题
						map.put("favorites", jsonTopics.getJSONObject(i)
								.getString("favorite"));
						map.put("photo", jsonTopics.getJSONObject(i).getString("photo"));
						map.put("sex", jsonTopics.getJSONObject(i).getString("sex"));
						map.put("comments", jsonTopics.getJSONObject(i)
								.getString("commentcount"));
						map.put("counter", jsonTopics.getJSONObject(i)
								.getString("counter"));
						map.put("type", jsonTopics.getJSONObject(i).getString(
								"type"));
						// 距离
						map.put("distance", jsonTopics.getJSONObject(i)
								.getString("distance"));
						topicsList.add(map); // 列表放入集合

					}

				}
				// 否则取剩余数量
				else {

					for (int i = count; i < jsonTopics.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", jsonTopics.getJSONObject(i)
								.getString("id"));
						map.put("username", Common.DecodeJsonContent(jsonTopics.getJSONObject(
								i).getString("name")));
						map.put("title", Common.DecodeJsonContent(jsonTopics.getJSONObject(
								i).getString("title")));
						// 图片信息
						map.put("cover", jsonTopics.getJSONObject(i).getString(
								"cover"));
						map.put("summary", Common.DecodeJsonContent(jsonTopics
								.getJSONObject(i).getString("summary")));
						map.put("pubdate", jsonTopics.getJSONObject(i)
								.getString("pubdate"));
						// 位置信息
						map.put("latlng", jsonTopics.getJSONObject(i).getString(
								"latlng"));
						// 话题
						map.put("favorites", jsonTopics.getJSONObject(i)
								.getString("favorite"));
						map.put("photo", jsonTopics.getJSONObject(i).getString("photo"));
						map.put("sex", jsonTopics.getJSONObject(i).getString("sex"));
						map.put("comments", jsonTopics.getJSONObject(i)
								.getString("commentcount"));
						map.put("counter", jsonTopics.getJSONObject(i)
								.getString("counter"));
						map.put("type", jsonTopics.getJSONObject(i).getString(
								"type"));
						// 距离
						map.put("distance", jsonTopics.getJSONObject(i)
								.getString("distance"));
						topicsList.add(map);
					}
				}
				// 适配器更新通知数据
				adapter_topics.notifyDataSetChanged();
				mListView.smoothScrollToPosition(count + 1);
			}
			// 如果集合数量已经大于最大查询数量则返回已经到底了
			else {
				Common.createToastDialog(this, "已经到底了", Toast.LENGTH_SHORT,
						false).show();
			}
		} catch (Exception e) {
		}
	}

	// 搜索服务信息
	public void searchServices() {
		// Same flow as searchGoods for services. Distance is worked out on the device from two
		// coordinate strings rather than read from the response, and a validity label is derived
		// from a flag.
		serviceList.clear(); // 清空服务信息
		pb_progress.setVisibility(View.VISIBLE); // 显示进度条
		tv_msgshow.setVisibility(View.GONE); // 隐藏提示信息
		bt_qrcode.setVisibility(View.GONE); // 隐藏二维码
		try {
			// 采用绑定的个人ID去查询信息
			RequestParams params = new RequestParams();
			params.put("userid", spUtil.getUserId()); // 加入用户ID
			params.put("latlng", spUtil.getLatlng()); // 加入经纬度
			params.put("key", key);
			params.put("type", searchSort);
			// 提交参数
			AsyncHttpUtil.post(searchUrl, params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONArray jsonArray) {
							// 将查询结果暂存到全局变量jsonService中，供加载更多使用
							jsonService = jsonArray;
							try {

								if (jsonArray.length() > 0) {

									// 记录结果列表
									if (jsonArray.length() < pageSize) {
										// For each row, the stored latlng and the row's latlng are
										// each split on a comma. The two trimmed parts are parsed
										// as doubles and passed to Common.getDistance, and the
										// result is stored as a string. For example, "30.5, 120.1"
										// splits into 30.5 and 120.1. A value with no comma or a
										// non-numeric part throws, which ends in the data-error
										// toast.
										for (int i = 0; i < jsonArray.length(); i++) {
											// 放入结果
											HashMap<String, String> map = new HashMap<String, String>();
											// 服务信息
											map.put("id",
													jsonArray.getJSONObject(i)
															.getString("id"));
											// 根据本地与服务的经纬度计算距离
											map.put("distance",
													String.valueOf(Common
															.getDistance(
																	Double.valueOf(spUtil
																			.getLatlng()
																			.split(",")[0]
																			.trim()),
																	Double.valueOf(spUtil
																			.getLatlng()
																			.split(",")[1]
																			.trim()),
																	Double.valueOf(jsonArray
																			.getJSONObject(
																					i)
																			.getString(
																					"latlng")
																			.split(",")[0]
																			.trim()),
																	Double.valueOf(jsonArray
																			.getJSONObject(
																					i)
																			.getString(
																					"latlng")
																			.split(",")[1]
																			.trim()))));
											// 图片信息
											map.put("cover", jsonArray
													.getJSONObject(i).getString(
															"cover"));
											map.put("title", jsonArray
													.getJSONObject(i).getString(
															"title"));
											map.put("price", jsonArray
													.getJSONObject(i).getString(
															"price"));

											// Boolean.valueOf is true only for the text true, in
											// any letter case. Any other value, including 1 or an
											// empty string, gives the seven-day label instead of
											// the permanent one.
											if (Boolean.valueOf(jsonArray
													.getJSONObject(i).getString(
															"isforever"))) {
												map.put("state", "永久有效");
											} else {
												map.put("state", "7天有效");
											}
											map.put("sorttree", jsonArray
													.getJSONObject(i).getString(
															"sorttree"));
											map.put("pubdate", jsonArray
													.getJSONObject(i).getString(
															"pubdate"));
											serviceList.add(map); // 列表放入集合
										}
									} else {
										for (int i = 0; i < pageSize; i++) {
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("id",
													jsonArray.getJSONObject(i)
															.getString("id"));
											map.put("distance",
													String.valueOf(Common
															.getDistance(
																	Double.valueOf(spUtil
																			.getLatlng()
																			.split(",")[0]
																			.trim()),
																	Double.valueOf(spUtil
																			.getLatlng()
																			.split(",")[1]
																			.trim()),
																	Double.valueOf(jsonArray
																			.getJSONObject(
																					i)
																			.getString(
																					"latlng")
																			.split(",")[0]
																			.trim()),
																	Double.valueOf(jsonArray
																			.getJSONObject(
																					i)
																			.getString(
																					"latlng")
																			.split(",")[1]
																			.trim()))));
											// 图片信息
											map.put("cover", jsonArray
													.getJSONObject(i).getString(
															"cover"));
											map.put("title", jsonArray
													.getJSONObject(i).getString(
															"title"));
											map.put("price", jsonArray
													.getJSONObject(i).getString(
															"price"));

											if (Boolean.valueOf(jsonArray
													.getJSONObject(i).getString(
															"isforever"))) {
												map.put("state", "永久有效");
											} else {
												map.put("state", "7天有效");
											}
											map.put("sorttree", jsonArray
													.getJSONObject(i).getString(
															"sorttree"));
											map.put("pubdate", jsonArray
													.getJSONObject(i).getString(
															"pubdate"));
											serviceList.add(map);
										}
									}
									// 给全局adapter赋值 将列表信息导入adapter
									// 填充pv
									adapter_services = new AdapterServices(
											Search.this, serviceList);
									// 匹配model,填充数据
									mListView.setAdapter(adapter_services);

									// 列表执行命令
									// 点击item跳转服务详情
									mListView
											.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										// The service id is looked up in serviceList by the tapped
										// position and sent to ServicesDetails under the key id,
										// after a network check.
										@Override
										public void onItemClick(
												AdapterView<?> arg0,
												View arg1, int arg2,
												long arg3) {
											if (Common
													.isNetworkAvailable(Search.this)) {
												// 存入id
												Bundle data = new Bundle();
												data.putString(
														"id",
														serviceList
																.get(arg2)
																.get("id"));
												// 跳转到服务详情
												Intent i = new Intent(
														Search.this,
														ServicesDetails.class);
												// 存入数据
												i.putExtras(data);
												// 启动
												startActivity(i);
											} else {
												Common.createToastDialog(
														Search.this,
														"无法访问网络或者网络异常",
														2000,
														false).show();
											}
										}
									});
									// 处理上下拉
									// 如果当前数量能显示满一屏则启用上下拉
									if (jsonArray.length() > pageSize) {
										mPullToRefreshListView
												.setMode(Mode.PULL_FROM_END); // 设置可上拉
									} else {
										// 否则禁用
										mPullToRefreshListView
												.setMode(Mode.DISABLED); // 禁用上拉下拉
									}
									// 列表单独用
									// 注册上下拉监听事件
									mPullToRefreshListView
											.setOnRefreshListener(new OnRefreshListener<GridView>() {
												@Override
												public void onRefresh(
														PullToRefreshBase<GridView> refreshView) {
													mRefreshView = refreshView;
													if (!Search.this
															.isFinishing()) {
														if (refreshView
																.isHeaderShown()) {
															// 如果没有网络
															if (!Common
																	.isNetworkAvailable(Search.this)) {
																Common.createToastDialog(
																		Search.this,
																		"无法访问网络或者网络异常",
																		2000, false)
																		.show();
																if (mPullToRefreshListView
																		.isRefreshing()) {
																	mPullToRefreshListView
																			.onRefreshComplete();
																}
															}
														} else if (refreshView
																.isFooterShown()) {
															// Footer pulls on the service list page through
															// jsonService.
															loadMoreData_Services();
														}
													} else {
														refreshView
																.onRefreshComplete();
													}
												}
											});
									mPullToRefreshListView
											.setVisibility(View.VISIBLE); // 显示列表

								}
								// 如果没有数据
								else {
									mPullToRefreshListView
											.setVisibility(View.GONE); // 隐藏列表
									tv_msgshow.setVisibility(View.VISIBLE); // 显示提示信息
									tv_msgshow
											.setText("对不起，没有查询到关于“" + key
													+ "”的服务\n请试试其他关键词");
								}
							} catch (Exception e) {
								Common.createToastDialog(Search.this,
										"数据错误，请稍后再试", 2000, false).show();
							}
						}

						@Override
						public void onFailure(Throwable e) {
							Common.createToastDialog(Search.this, "网络异常，请稍后再试",
									2000, false).show();
						}

						@Override
						public void onFinish() {
							pb_progress.setVisibility(View.GONE); // 隐藏进度条
							bt_qrcode.setVisibility(View.VISIBLE); // 显示二维码
						}
					});
		} catch (Exception e) {
		}
	}

	// 加载更多
	private void loadMoreData_Services() {
		mPullToRefreshListView.onRefreshComplete();
		try {
			// Paging over jsonService. For each newly copied row, it recomputes the distance from
			// the stored and the row's coordinates and derives the validity label, as the first
			// page does.
			int count = adapter_services.getCount(); // 返回列表数量
			// 如果集合数量小于查询结果集合数量则继续加载数据
			if (count < jsonService.length()) {
				// 如果总数量大于下次取值则取完整数量
				if ((pageSize + count) <= jsonService.length()) {

					for (int i = count; i < (pageSize + count); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						// 服务信息
						map.put("id",
								jsonService.getJSONObject(i).getString("id"));
						map.put("distance",
								String.valueOf(Common.getDistance(Double.valueOf(spUtil
										.getLatlng().split(",")[0].trim()), Double
										.valueOf(spUtil.getLatlng().split(",")[1]
												.trim()), Double.valueOf(jsonService
										.getJSONObject(i).getString("latlng")
										.split(",")[0].trim()), Double
										.valueOf(jsonService.getJSONObject(i)
												.getString("latlng")
												.split(",")[1].trim()))));
						// 图片信息
						map.put("cover", jsonService.getJSONObject(i)
								.getString("cover"));
						map.put("title", jsonService.getJSONObject(i)
								.getString("title"));
						map.put("price", jsonService.getJSONObject(i)
								.getString("price"));

						if (Boolean.valueOf(jsonService.getJSONObject(i)
								.getString("isforever"))) {
							map.put("state", "永久有效");
						} else {
							map.put("state", "7天有效");
						}

						map.put("sorttree", jsonService.getJSONObject(i)
								.getString("sorttree"));
						map.put("pubdate",
								jsonService.getJSONObject(i).getString("pubdate"));
						serviceList.add(map); // 列表放入集合

					}

				}
				// 否则取剩余数量
				else {

					for (int i = count; i < jsonService.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						// 服务信息
						map.put("id",
								jsonService.getJSONObject(i).getString("id"));
						map.put("distance",
								String.valueOf(Common.getDistance(Double.valueOf(spUtil
										.getLatlng().split(",")[0].trim()), Double
										.valueOf(spUtil.getLatlng().split(",")[1]
												.trim()), Double.valueOf(jsonService
										.getJSONObject(i).getString("latlng")
										.split(",")[0].trim()), Double
										.valueOf(jsonService.getJSONObject(i)
												.getString("latlng")
												.split(",")[1].trim()))));
						// 图片信息
						map.put("cover", jsonService.getJSONObject(i)
								.getString("cover"));
						map.put("title", jsonService.getJSONObject(i)
								.getString("title"));
						map.put("price", jsonService.getJSONObject(i)
								.getString("price"));

						if (Boolean.valueOf(jsonService.getJSONObject(i)
								.getString("isforever"))) {
							map.put("state", "永久有效");
						} else {
							map.put("state", "7天有效");
						}

						map.put("sorttree", jsonService.getJSONObject(i)
								.getString("sorttree"));
						map.put("pubdate",
								jsonService.getJSONObject(i).getString("pubdate"));
						serviceList.add(map); // 列表放入集合

					}

				}
				// 适配器更新通知数据
				adapter_services.notifyDataSetChanged();
				mListView.smoothScrollToPosition(count + 1);
			}
			// 如果集合数量已经大于最大查询数量则返回已经到底了
			else {
				Common.createToastDialog(this, "已经到底了", Toast.LENGTH_SHORT,
						false).show();
			}
		} catch (Exception e) {
		}
	}

	// 显示搜索类别弹出框
	// -----------------------------------------
	public void ShowPopup() {
		// 如果已经显示则先隐藏掉
		if (popupWindow != null) {
			// ShowPopup builds a new PopupWindow around the same content view on each call, so any
			// earlier window is dismissed first. The view is then no longer shown in the old
			// window when the new one takes it.
			popupWindow.dismiss();
		}

		// 隐藏当前已选中的类别
		// Search 当前选择 goods/shops/services/topics/users
		if (searchSort.equals("goods")) {
			// Hides the button for the current category and shows the other four. If searchSort
			// matches none of the five names, the buttons keep the visibility set by the previous
			// call.
			bt_select_goods.setVisibility(View.GONE);
			bt_select_shops.setVisibility(View.VISIBLE);
			bt_select_services.setVisibility(View.VISIBLE);
			bt_select_users.setVisibility(View.VISIBLE);
			bt_select_topics.setVisibility(View.VISIBLE);
		} else if (searchSort.equals("shops")) {
			bt_select_goods.setVisibility(View.VISIBLE);
			bt_select_shops.setVisibility(View.GONE);
			bt_select_services.setVisibility(View.VISIBLE);
			bt_select_users.setVisibility(View.VISIBLE);
			bt_select_topics.setVisibility(View.VISIBLE);
		} else if (searchSort.equals("users")) {
			bt_select_goods.setVisibility(View.VISIBLE);
			bt_select_shops.setVisibility(View.VISIBLE);
			bt_select_services.setVisibility(View.VISIBLE);
			bt_select_users.setVisibility(View.GONE);
			bt_select_topics.setVisibility(View.VISIBLE);
		} else if (searchSort.equals("services")) {
			bt_select_goods.setVisibility(View.VISIBLE);
			bt_select_shops.setVisibility(View.VISIBLE);
			bt_select_services.setVisibility(View.GONE);
			bt_select_users.setVisibility(View.VISIBLE);
			bt_select_topics.setVisibility(View.VISIBLE);
		} else if (searchSort.equals("topics")) {
			bt_select_goods.setVisibility(View.VISIBLE);
			bt_select_shops.setVisibility(View.VISIBLE);
			bt_select_services.setVisibility(View.VISIBLE);
			bt_select_users.setVisibility(View.VISIBLE);
			bt_select_topics.setVisibility(View.GONE);
		}

		// 初始化popup的参数
		popupWindow = new PopupWindow(v_popup_sorts, bt_which.getWidth(),
				LayoutParams.WRAP_CONTENT);
		// 设置属性
		popupWindow.setFocusable(true); // 获得popup窗口显示时的焦点
		// The window is focusable while shown and ignores touches outside it. Its width is taken
		// from bt_which, so the list of categories lines up under the header button it drops from.
		popupWindow.setOutsideTouchable(false); // 设置外部不可触摸
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置显示位置
		popupWindow.showAsDropDown(bt_which, 0, 0);
	}

	// ====================================================
	// 返回
	// 画面跳转返回事件
	// 扫描二维码 - 返回数据
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the return from the scanner that the QR button starts.
		super.onActivityResult(requestCode, resultCode, data);
		// Only the scanner's request code is handled, and only with RESULT_OK. A cancelled scan
		// leaves key and the list unchanged.
		if (requestCode == requestCode_Qrcode) {
			if (resultCode == RESULT_OK) {
				// The result string from the returned extras becomes key as it is and is searched
				// under the current category. The search box text is not updated, and unlike the
				// search button no emptiness check is made.
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("result");
				
				key = scanResult;
				doSearch();
			}
		}
	}

}
