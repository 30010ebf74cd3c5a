/*
 * Shows a two-column grid of shop goods loaded from a remote service, either for a search keyword
 * or for a category handed over in the starting intent, with pull-down refresh and pull-up paging.
 * onCreate wires the views and copies intent extras into the shared fields sort, sorttype, urlname
 * and sortname, then calls bindData, which posts the query with rowcount 0 and, on success,
 * creates the adapter and installs the refresh listener. After that, refreshData reloads from row
 * 0 into the same goodsList and loadMoreData appends rows, using the current item count as the
 * offset; both depend on the adapter that bindData created. A typed keyword, a scanned code or a
 * new index value all change the shared fields and start a fresh bindData.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.eltera.weplay.util.AdapterSearchIndex;
import com.eltera.weplay.util.AdapterShopGoodsList;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.GridViewCustomer;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

// ***************** 商品搜索 ***************** //
public class ShopSearch extends Activity implements OnClickListener {

	public PullToRefreshScrollView mPullToRefreshListView;
	/**
	 * Grid placed inside the pull-to-refresh scroll view; its columns and spacing are fixed in
	 * onCreate.
	 */
	GridViewCustomer mListView;
	LinearLayout ll_nothing_show;
	TextView bt_refresh;
	LayoutInflater inflater;
	ImageView iv_qrcode;
	/**
	 * The count and tips labels are rewritten from the first row of every successful first-page or
	 * refresh response.
	 */
	public TextView search_index, search_tips, search_count;
	EditText et_search;
	/**
	 * Created anew on each showSearchIndex call; any earlier popup is dismissed first.
	 */
	public PopupWindow popup_index;
	View v_popup_index;
	RelativeLayout rl_body;
	ListView lv_index;
	AdapterShopGoodsList adapter_goods;
	SharedPreferenceUtil spUtil;
	SQLiteDatabase db;

	String getGoodsUrl = "http://api.shop-service.example/android/2015-08-18/getShopIndexGoodsList.aspx";

	/**
	 * Matched in onActivityResult to recognise the result coming back from the scanner.
	 */
	int requestCode_Qrcode = 0;
	/**
	 * Ordering key sent as the index parameter on every request; it starts as latest, one of the
	 * four values offered by showSearchIndex, and is public so it can be changed from outside this
	 * class.
	 */
	public String index = "latest";
	/**
	 * sort holds the keyword or the category value; sorttype equal to search selects the search
	 * labels, and any other value selects the category labels built from sortname.
	 */
	String sort = "", sorttype="", urlname="", sortname="";
	/**
	 * Backing list shared by all three loaders: bindData and refreshData clear it, loadMoreData
	 * appends to it, and item clicks read it by position, so it must stay in step with the
	 * adapter.
	 */
	ArrayList<HashMap<String, String>> goodsList = new ArrayList<HashMap<String, String>>();

	/**
	 * Set only at the end of onCreate, so getInstance returns null before the first activity has
	 * been created.
	 */
	private static ShopSearch mActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_search);

		inflater = LayoutInflater.from(this);

		rl_body = (RelativeLayout) findViewById(R.id.rl_body);

		// 关闭Activity
		LinearLayout bt_goback = (LinearLayout) findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		et_search = (EditText) findViewById(R.id.et_search);
		// The hint is hidden while the box has focus and comes back on focus loss only if the box
		// is empty, so a typed keyword stays visible.
		et_search.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					et_search.setHint(null);
				} else {
					if (et_search.getText().toString().trim().length() == 0) {
						et_search.setHint("搜索店内商品");
					}
				}
			}
		});
		et_search.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only the key-down half of Enter starts a search; without the action check the
				// key-up event would send a second request. Returning false leaves the event to
				// default handling.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					String key = et_search.getText().toString().trim();
					// An empty or whitespace-only keyword shows a toast and sends no request.
					if(key.length() == 0){
						Common.createToastDialog(ShopSearch.this, "搜索内容不能为空", 2000, false).show();
					}else{
						((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(getCurrentFocus()
										.getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
						// The keyword replaces sort and forces sorttype to search, so a category
						// screen turns into a keyword search; urlname and sortname keep their
						// intent values.
						sort = key;
						sorttype = "search";
						bindData();
					}
				}
				return false;
			}
		});

		search_index = (TextView) findViewById(R.id.search_index);
		search_index.setOnClickListener(this);
		search_tips = (TextView) findViewById(R.id.search_tips);
		search_count = (TextView) findViewById(R.id.search_count);

		// 扫码
		iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);
		iv_qrcode.setOnClickListener(this);

		// 下拉、上拉选择器
		mPullToRefreshListView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_list);
		mListView = (GridViewCustomer) findViewById(R.id.gv_list);
		mListView.setNumColumns(2);
		mListView.setHorizontalSpacing(10);
		mListView.setVerticalSpacing(10);
		mListView.setGravity(Gravity.CENTER);

		// 无内容展示
		ll_nothing_show = (LinearLayout) findViewById(R.id.ll_nothing_show);
		bt_refresh = (TextView) findViewById(R.id.bt_refresh);
		// Retry reruns the full first-page load with whatever the shared fields currently hold.
		bt_refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bindData();
			}
		});

		// 初始化搜索类型窗口
		v_popup_index = inflater.inflate(R.layout.popup_search_index, null);
		lv_index = (ListView) v_popup_index.findViewById(R.id.lv_index);

		// 保持EditText失去焦点
		rl_body.setFocusable(true);
		rl_body.setFocusableInTouchMode(true);
		rl_body.requestFocus();

		spUtil = new SharedPreferenceUtil(this, "loginState");

		Intent intent = getIntent();
		// 搜索
		if (intent.hasExtra("key")) {
			sort = intent.getStringExtra("key");
			urlname = intent.getStringExtra("urlname");
			sorttype = "search";
			et_search.setText(sort);
		}

		// 分类
		if (intent.hasExtra("sort")) {
			sort = intent.getStringExtra("sort");
			sortname = intent.getStringExtra("sortname");
			sorttype = intent.getStringExtra("sorttype");
			urlname = intent.getStringExtra("urlname");
		}

		// With neither extra present, sort and sorttype stay empty strings, so the request sends
		// an empty sort and the results are labelled as a category because sorttype is not search.
		bindData();

		mActivity = this;
	}

	/**
	 * Returns the activity stored by the most recent onCreate, or null if none has run.
	 */
	public static ShopSearch getInstance() {
		return mActivity != null ? mActivity : null;
	}

	@Override
	public void onClick(View v) {
		// Shared handler for the scan icon and the index label; the other clickable views have
		// their own listeners.
		switch (v.getId()) {
		case R.id.iv_qrcode:
			Intent openCameraIntent = new Intent(ShopSearch.this,
					CaptureActivity.class);
			startActivityForResult(openCameraIntent, requestCode_Qrcode);
			break;
		case R.id.search_index:
			showSearchIndex();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a four-entry list from a fixed JSON table, each map holding name and index, and hands
	 * it to AdapterSearchIndex tagged with ShopSearch. Any parse error is swallowed and the popup
	 * still opens with whatever adapter the list already had.
	 */
	public void showSearchIndex() {
		if (popup_index != null) {
			popup_index.dismiss();
		}

		try {
			ArrayList<HashMap<String, String>> indexList = new ArrayList<HashMap<String, String>>();
			String strJsonIndex = "[{\"name\":\"最新上架\",\"index\":\"latest\"},{\"name\":\"销量\",\"index\":\"sales\"},{\"name\":\"价格\",\"index\":\"price\"},{\"name\":\"人气\",\"index\":\"popular\"}]";
			JSONArray jsonIndex = new JSONArray(strJsonIndex);
			for (int i = 0; i < jsonIndex.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", jsonIndex.getJSONObject(i).getString("name"));
				map.put("index", jsonIndex.getJSONObject(i)
						.getString("index"));
				indexList.add(map);
			}
			AdapterSearchIndex adapter = new AdapterSearchIndex(this, indexList,
					"ShopSearch");
			lv_index.setAdapter(adapter);
		} catch (Exception e) {

		}
		popup_index = new PopupWindow(v_popup_index, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		popup_index.setFocusable(true);
		// On older Android versions a PopupWindow closes on outside touches only when it has a
		// background drawable, so the empty BitmapDrawable is set together with outside-touchable.
		popup_index.setOutsideTouchable(true);
		popup_index.setBackgroundDrawable(new BitmapDrawable());
		popup_index.showAsDropDown(search_index);
	}

	/**
	 * Resets the list and views, shows the loading indicator and requests the first page. The
	 * click and refresh listeners and Mode.BOTH are installed only in the success path, so paging
	 * and pull-to-refresh become available only after a first page has loaded without error.
	 */
	public void bindData() {
		goodsList.clear();
		if (adapter_goods != null) {
			adapter_goods.notifyDataSetChanged();
		}
		ll_nothing_show.setVisibility(View.GONE);
		mPullToRefreshListView.setVisibility(View.VISIBLE);

		// Restricting the mode to pull-from-start while the first page loads stops footer paging
		// from starting before the adapter exists.
		mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
		mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
		mPullToRefreshListView.setRefreshing();

		// The current date-time string is used as the DES key for the user id and is also sent as
		// its own parameter, so each request uses a fresh key.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("urlname", urlname);
		params.put("index", index);
		params.put("sort", sort);
		// Offset 0 asks for rows from the start; loadMoreData sends the current item count
		// instead.
		params.put("rowcount", "0");
		params.put("sorttype", sorttype);
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getGoodsUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							// An empty array hides the grid, shows the nothing-to-show panel and
							// writes zero into the count label.
							if (jsonArray.length() == 0) {
								mPullToRefreshListView.setVisibility(View.GONE);
								ll_nothing_show.setVisibility(View.VISIBLE);
								if(sorttype.equals("search")){
									search_count.setText("共0个结果");
									search_tips.setText("搜索：" + sort + "，");
								}else{
									search_count.setText("共0个结果");
									search_tips.setText("分类：" + sortname + "，");
								}
							} else {
								mPullToRefreshListView
										.setVisibility(View.VISIBLE);
							}

							if (jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									// The total comes only from the first element, so three rows
									// whose first row has totalcount 57 show 57 results, not 3.
									if(i == 0){
										if(sorttype.equals("search")){
											search_count.setText("共" + jsonArray.getJSONObject(i).getString("totalcount") + "个结果");
											search_tips.setText("搜索：" + sort + "，");
										}else{
											search_count.setText("共" + jsonArray.getJSONObject(i).getString("totalcount") + "个结果");
											search_tips.setText("分类：" + sortname + "，");
										}
									}
									// Each element must carry all seven keys; a missing one makes
									// getString throw, and the catch below shows the data-error
									// panel.
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("id", jsonArray.getJSONObject(i)
											.getString("id"));
									map.put("title", jsonArray.getJSONObject(i)
											.getString("title"));
									map.put("distance", jsonArray
											.getJSONObject(i).getString(
													"distance"));
									map.put("price",
											jsonArray.getJSONObject(i)
													.getString("price"));
									map.put("sales",
											jsonArray.getJSONObject(i)
													.getString("sales"));
									map.put("shopname",
											jsonArray.getJSONObject(i)
													.getString("shopname"));
									map.put("cover",
											jsonArray.getJSONObject(i)
													.getString("cover"));
									goodsList.add(map);
								}
							}
							// A new adapter is built on every bindData call and wraps the shared
							// goodsList.
							adapter_goods = new AdapterShopGoodsList(
									ShopSearch.this, goodsList);
							mListView.setAdapter(adapter_goods);

							mListView.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {

									Bundle data = new Bundle();
									data.putString("goodsid",goodsList.get(position).get("id"));
									Intent i = new Intent(ShopSearch.this,GoodsDetails.class);
									i.putExtras(data);
									startActivity(i);
								}
							});

							mPullToRefreshListView.setMode(Mode.BOTH);
							mPullToRefreshListView
									.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
										@Override
										public void onRefresh(
												PullToRefreshBase<ScrollView> refreshView) {
											// When the activity is finishing, the indicator is
											// closed without a request; otherwise the header
											// starts a refresh and the footer starts paging.
											if(!isFinishing()){
												if (refreshView.isHeaderShown()) {
													refreshData();
												} else if (refreshView.isFooterShown()) {
													loadMoreData();
												}
											}else{
												refreshView.onRefreshComplete();
											}
										}
									});
						} catch (Exception e) {
							Common.createToastDialog(ShopSearch.this, "数据错误，请稍后再试", 0, false).show();
							ll_nothing_show.setVisibility(View.VISIBLE);
							mPullToRefreshListView.setVisibility(View.GONE);
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(ShopSearch.this, "网络异常，请稍后再试", 0, false).show();
						ll_nothing_show.setVisibility(View.VISIBLE);
						mPullToRefreshListView.setVisibility(View.GONE);
					}

					@Override
					public void onFinish() {
						if (mPullToRefreshListView.isRefreshing()) {
							mPullToRefreshListView.onRefreshComplete();
						}
					}
				});
	}

	/**
	 * Reloads the first page into the existing adapter; it is reached from the refresh listener
	 * that bindData installs, so adapter_goods is already set. Unlike bindData, an empty result
	 * hides the grid without showing the nothing-to-show panel.
	 */
	public void refreshData() {
		goodsList.clear();
		adapter_goods.notifyDataSetChanged();
		mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
		mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
		mPullToRefreshListView.setRefreshing();
		// Exceptions thrown while building or posting the request are discarded without a message.
		try {
			String keycode = Common.getDateTime();
			RequestParams params = new RequestParams();
			params.put("userid",
					EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
			params.put("latlng", spUtil.getLatlng());
			params.put("index", index);
			params.put("sort", sort);
			params.put("urlname", urlname);
			params.put("rowcount", "0");
			params.put("sorttype", sorttype);
			params.put("keycode", keycode);
			AsyncHttpUtil.post(getGoodsUrl, params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONArray jsonArray) {
							try {
								// The list is cleared again just before refilling, so after this
								// point it holds only this response's rows.
								goodsList.clear();
								if (jsonArray.length() == 0) {
									mPullToRefreshListView.setVisibility(View.GONE);
									if(sorttype.equals("search")){
										search_count.setText("共0个结果");
										search_tips.setText("搜索：" + sort + "，");
									}else{
										search_count.setText("共0个结果");
										search_tips.setText("分类：" + sortname + "，");
									}
								} else {
									mPullToRefreshListView
											.setVisibility(View.VISIBLE);
								}

								if (jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										if(i == 0){
											if(sorttype.equals("search")){
												search_count.setText("共" + jsonArray.getJSONObject(i).getString("totalcount") + "个结果");
												search_tips.setText("搜索：" + sort + "，");
											}else{
												search_count.setText("共" + jsonArray.getJSONObject(i).getString("totalcount") + "个结果");
												search_tips.setText("分类：" + sortname + "，");
											}
										}
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("id", jsonArray.getJSONObject(i)
												.getString("id"));
										map.put("title", jsonArray
												.getJSONObject(i).getString(
														"title"));
										map.put("distance", jsonArray
												.getJSONObject(i).getString(
														"distance"));
										map.put("price",
												jsonArray.getJSONObject(i)
														.getString("price"));
										map.put("sales",
												jsonArray.getJSONObject(i)
														.getString("sales"));
										map.put("shopname",
												jsonArray.getJSONObject(i)
														.getString("shopname"));
										map.put("cover",
												jsonArray.getJSONObject(i)
														.getString("cover"));
										goodsList.add(map);
									}
								}
								adapter_goods.notifyDataSetChanged();
								Common.createToastDialog(ShopSearch.this,
										"刷新成功", 0, false).show();
								// Scrolls back to the first item so the refreshed list is seen
								// from its top.
								mListView.smoothScrollToPosition(0);
							} catch (Exception e) {
								Common.createToastDialog(ShopSearch.this,
										"数据错误，请稍后再试", 0, false).show();
							}
						}

						@Override
						public void onFailure(Throwable e) {
							Common.createToastDialog(ShopSearch.this,
									"网络异常，请稍后再试", 0, false).show();
						}

						@Override
						public void onFinish() {
							// Restoring Mode.BOTH in onFinish re-enables both pull directions
							// after a failure as well as after a success.
							mPullToRefreshListView.setMode(Mode.BOTH);
							if (mPullToRefreshListView.isRefreshing()) {
								mPullToRefreshListView.onRefreshComplete();
							}
						}
					});
		} catch (Exception e) {

		}
	}

	/**
	 * Requests the next page using the number of items already shown as the offset and appends the
	 * rows to goodsList; the mode is left unchanged.
	 */
	public void loadMoreData() {
		int topCount = adapter_goods.getCount();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("index", index);
		params.put("sort", sort);
		params.put("urlname", urlname);
		// For example, with 20 items shown rowcount is 20, asking for rows after the first 20.
		params.put("rowcount", String.valueOf(topCount));
		params.put("sorttype", sorttype);
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getGoodsUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							if (jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("id", jsonArray.getJSONObject(i)
											.getString("id"));
									map.put("title", jsonArray
											.getJSONObject(i).getString("title"));
									map.put("distance", jsonArray
											.getJSONObject(i).getString(
													"distance"));
									map.put("price",
											jsonArray.getJSONObject(i)
													.getString("price"));
									map.put("sales",
											jsonArray.getJSONObject(i)
													.getString("sales"));
									map.put("shopname",
											jsonArray.getJSONObject(i)
													.getString("shopname"));
									map.put("cover",
											jsonArray.getJSONObject(i)
													.getString("cover"));
									goodsList.add(map);
								}
								adapter_goods.notifyDataSetChanged();
								// Scrolls to topCount plus 1; with 20 earlier items that is
								// position 21, just past the first appended row.
								mListView.smoothScrollToPosition(topCount + 1);
							} else {
								// An empty page means no more rows, so only a toast is shown and
								// the list is left as it was.
								Common.createToastDialog(ShopSearch.this,
										"已经到底了", 0, false).show();
							}
						} catch (Exception e) {
							Common.createToastDialog(ShopSearch.this,
									"数据错误，请稍后再试", 0, false).show();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(ShopSearch.this,
								"网络异常，请稍后再试", 0, false).show();
					}

					@Override
					public void onFinish() {
						if (mPullToRefreshListView.isRefreshing()) {
							mPullToRefreshListView.onRefreshComplete();
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful scan is handled; a cancelled scan returns another result code and is
		// ignored.
		if (requestCode == requestCode_Qrcode && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			// 显示扫描到的内容
			String scanResult = bundle.getString("result");
			// The scanned text is treated like a typed keyword: it becomes sort with sorttype
			// search, is shown in the box, and the first page reloads while urlname is kept.
			sort = scanResult;
			sorttype = "search";
			et_search.setText(sort);
			bindData();
		}
	}
}
