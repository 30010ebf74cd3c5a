/*
 * Shows a searchable grid of topics fetched from a remote list endpoint, either for a typed or
 * scanned keyword or for a category passed in by the launching Intent. onCreate wires the views,
 * reads the Intent extras into sort, sortname and sorttype, and calls bindData for the first page.
 * bindData builds a fresh adapter over the shared topicList and then installs the pull listener:
 * pulling the header runs refreshData, which replaces the rows, and pulling the footer runs
 * loadMoreData, which appends the next page. All three requests send the same parameters except
 * rowcount, the number of rows the client already holds.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.eltera.weplay.util.AdapterTopic;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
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

public class TopicSearch extends Activity implements View.OnClickListener {
    /**
     * Set at the end of onCreate and never cleared here, so getInstance returns null until the
     * first onCreate finishes.
     */
    private static TopicSearch mActivity = null;
    String getTopicListUrl = "http://api.topics.example/android/2015-08-18/getTopicList.aspx";
    RelativeLayout rl_body;
    GridViewCustomer mListView;
    AdapterTopic adapter_topic;
    LayoutInflater inflater;
    SharedPreferenceUtil spUtil;
    public TextView search_count;
    public TextView search_tips;
    public TextView search_index;
    LinearLayout ll_nothing_show;
    TextView bt_refresh;
    ImageView iv_qrcode;
    EditText et_search;
    public PopupWindow popup_index;
    public PullToRefreshScrollView mPullToRefreshListView;
    /**
     * Request code passed to startActivityForResult for the scanner and matched again in
     * onActivityResult.
     */
    int requestCode_Qrcode = 0;
    /**
     * Public and read afresh by every request as the "index" parameter, so any change takes effect
     * on the next load.
     */
    public String index = "latest";
    /**
     * sort is sent as "typeid" and holds either the search keyword or a category id; sorttype
     * "search" picks the search header text, and any other value uses sortname in the category
     * header.
     */
    String sort = "";
    String sortname = "";
    String sorttype = "";
    /**
     * One list shared by all three loaders and by the adapter: bindData and refreshData clear it,
     * and loadMoreData appends to it. Because the adapter holds this same list,
     * notifyDataSetChanged is enough to show those changes.
     */
    ArrayList<HashMap<String, String>> topicList = new ArrayList<HashMap<String, String>>();
    View v_popup_index;
    ListView lv_index;
    SQLiteDatabase db;

    /**
     * Builds the screen, decides the query from the Intent or leaves it empty, and starts the
     * first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_search);
        BaiduLocation.getInstance().addActivity(this);
        inflater = LayoutInflater.from(this);
        rl_body = (RelativeLayout) findViewById(R.id.rl_body);
        LinearLayout bt_goback = (LinearLayout) findViewById(R.id.bt_goback);
        bt_goback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

        et_search = (EditText) findViewById(R.id.et_search);
        // Hides the hint while the box has focus and puts it back on blur only if the box is still
        // empty, so typed text is never covered.
        et_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    et_search.setHint(null);
                } else {
                    if (et_search.getText().toString().trim().length() == 0) {
                        et_search.setHint("搜索话题");
                    }
                }

            }
        });
        // Acts only on ENTER with ACTION_DOWN, so one key press starts one search rather than two.
        // Returning false lets the key event continue to the default handling.
        et_search.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The keyword is trimmed, so input of only spaces counts as empty and shows
                    // the "cannot be empty" toast instead of starting a request.
                    String key = et_search.getText().toString().trim();
                    if (key.length() != 0) {
                        // Hides the soft keyboard before reloading so the result grid is not
                        // covered.
                        InputMethodManager imm = (InputMethodManager) TopicSearch.this
                                .getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(TopicSearch.this
                                .getCurrentFocus().getWindowToken(), 2);
                        // Typing a keyword always switches to search mode, even if the screen was
                        // opened for a category.
                        sort = key;
                        sorttype = "search";
                        bindData();

                    } else {
                        Common.createToastDialog(TopicSearch.this, "搜索内容不能为空", 2000,
                                false).show();
                    }

                }
                return false;
            }
        });
        search_tips = (TextView) findViewById(R.id.search_tips);
        search_count = (TextView) findViewById(R.id.search_count);
        iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);
        iv_qrcode.setOnClickListener(this);
        mPullToRefreshListView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_list);
        mListView = (GridViewCustomer) findViewById(R.id.gv_list);
        // Spacing and gravity are set in code on the custom grid that shows the topic cards.
        mListView.setVerticalSpacing(20);
        mListView.setGravity(Gravity.CENTER);
        ll_nothing_show = (LinearLayout) findViewById(R.id.ll_nothing_show);
        bt_refresh = (TextView) findViewById(R.id.bt_refresh);
        // The refresh button in the empty placeholder repeats the full load with the current
        // query.
        bt_refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bindData();
            }
        });

        v_popup_index = inflater.inflate(R.layout.popup_search_index, null);
        lv_index = (ListView) v_popup_index.findViewById(R.id.lv_index);

        // Moves the initial focus onto the container so the search box does not start focused and
        // keeps its hint.
        rl_body.setFocusable(true);
        rl_body.setFocusableInTouchMode(true);
        rl_body.requestFocus();

        spUtil = new SharedPreferenceUtil(TopicSearch.this, "loginState");

        // A "key" extra starts a search and fills the box. A "sort" extra is read afterwards, so
        // if both are present the category wins while the box still shows the key.
        Intent intent = getIntent();
        if (intent.hasExtra("key")) {
            sort = intent.getStringExtra("key");
            sorttype = "search";
            et_search.setText(sort);
        }
        if (intent.hasExtra("sort")) {
            sort = intent.getStringExtra("sort");
            sortname = intent.getStringExtra("sortname");
            sorttype = intent.getStringExtra("sorttype");
        }
        // bindData is called before mActivity is set, so getInstance still returns null while the
        // first request is being sent.
        bindData();
        mActivity = this;
    }

    /**
     * Returns the last created instance, or null if none has finished onCreate.
     */
    public static TopicSearch getInstance() {
        if (mActivity != null) {
            return mActivity;
        } else {
            return null;
        }

    }

    /**
     * Only the scan icon is routed here; the scanner's result comes back in onActivityResult.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_qrcode:
                Intent openCameraIntent = new Intent(TopicSearch.this,
                        CaptureActivity.class);
                startActivityForResult(openCameraIntent, requestCode_Qrcode);
                break;
        }
    }

    /**
     * Full reload of the first page. It resets the list and placeholder, shows the refresh
     * spinner, posts the query and, on success, creates a new adapter and enables both pull
     * directions.
     */
    public void bindData() {
        // Clearing and notifying before the request removes the old rows at once, so stale results
        // are not shown while the new page loads.
        topicList.clear();
        if (adapter_topic != null) {
            adapter_topic.notifyDataSetChanged();
        }
        ll_nothing_show.setVisibility(View.GONE);
        mPullToRefreshListView.setVisibility(View.VISIBLE);
        // Only pull-down is allowed until the response arrives; the footer listener that calls
        // loadMoreData is installed only after the adapter exists.
        mPullToRefreshListView
                .setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        mPullToRefreshListView.setRefreshing();

        // The same keycode value encrypts the user id and is sent alongside it as "keycode", so
        // each request carries the value paired with its encrypted id.
        String keycode = Common.getDateTime();
        RequestParams params = new RequestParams();
        params.put("userid",
                EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
        params.put("latlng", spUtil.getLatlng());
        params.put("index", index);
        params.put("typeid", sort);
        // "0" asks for the list from the start; loadMoreData sends the current row count here
        // instead.
        params.put("rowcount", "0");
        params.put("type", sorttype);
        params.put("groupid", "");
        params.put("keycode", keycode);
        AsyncHttpUtil.post(getTopicListUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray result) {
                try {
                    // An empty array hides the list, shows the placeholder and still writes a zero
                    // count plus the search or category label.
                    if (result.length() == 0) {
                        mPullToRefreshListView.setVisibility(View.GONE);
                        ll_nothing_show.setVisibility(View.VISIBLE);
                        if (sorttype.equals("search")) {
                            search_count.setText("共0个结果");
                            search_tips.setText("搜索：" + sort + "，");
                        } else {
                            search_count.setText("共0个结果");
                            search_tips.setText("分类：" + sortname + "，");
                        }

                    } else {
                        mPullToRefreshListView.setVisibility(View.VISIBLE);
                    }
                    if (result.length() > 0) {
                        for (int i = 0; i < result.length(); i++) {
                            // The total count is read only from the first element. For example, 10
                            // rows whose first has totalcount "37" show the header as 37 results,
                            // not 10.
                            if (i == 0) {
                                if (sorttype.equals("search")) {
                                    search_count.setText("共" + result.getJSONObject(i).getString("totalcount") + "个结果");
                                    search_tips.setText("搜索：" + sort
                                            + "，");
                                } else {
                                    search_count.setText("共" + result.getJSONObject(i).getString("totalcount") + "个结果");
                                    search_tips.setText("分类：" + sortname
                                            + "，");
                                }
                            }
                            // Maps one JSON object into the string map the adapter reads. The
                            // server key "name" is stored as "username", and only groupname, title
                            // and summary pass through Common.DecodeJsonContent. getString throws
                            // if a key is missing, which sends the whole response to the catch
                            // below.
                            HashMap<String, String> item = new HashMap<String, String>();
                            item.put("id", result.getJSONObject(i)
                                    .getString("id").trim());
                            item.put("groupname", Common
                                    .DecodeJsonContent(
                                            result.getJSONObject(i)
                                                    .getString("groupname")
                                                    .trim()));
                            item.put(
                                    "title",
                                    Common.DecodeJsonContent(result
                                            .getJSONObject(i)
                                            .getString("title").trim()));
                            item.put("cover", result.getJSONObject(i)
                                    .getString("cover").trim());
                            item.put(
                                    "summary",
                                    Common.DecodeJsonContent(result
                                            .getJSONObject(i)
                                            .getString("summary").trim()));
                            item.put("pubdate", result.getJSONObject(i)
                                    .getString("pubdate").trim());
                            item.put("latlng", result.getJSONObject(i)
                                    .getString("latlng").trim());
                            item.put("favorites", result.getJSONObject(i)
                                    .getString("favorites").trim());
                            item.put("comments", result.getJSONObject(i)
                                    .getString("comments").trim());
                            item.put("type", result.getJSONObject(i)
                                    .getString("type").trim());
                            item.put("distance", result
                                    .getJSONObject(i)
                                    .getString("distance")
                                    .trim());
                            item.put("username", result.getJSONObject(i)
                                    .getString("name").trim());
                            item.put("photo", result.getJSONObject(i)
                                    .getString("photo").trim());
                            item.put("sex", result.getJSONObject(i)
                                    .getString("sex").trim());

                            topicList.add(item);

                        }
                    }
                    // A new adapter is created on every bindData, so rows added by earlier loads
                    // belong to the old adapter until this one is set.
                    adapter_topic = new AdapterTopic(
                            TopicSearch.this, topicList);
                    mListView.setAdapter(adapter_topic);
                    // Enables both pull directions and routes them by which end is showing: header
                    // to refreshData, footer to loadMoreData.
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

                        @Override
                        public void onRefresh(
                                PullToRefreshBase<ScrollView> refreshView) {
                            // If the activity is finishing, the spinner is only stopped and no
                            // request is started.
                            if (!TopicSearch.this.isFinishing()) {
                                if (refreshView.isHeaderShown()) {
                                    refreshData();
                                } else if (refreshView.isFooterShown()) {
                                    loadMoreData();
                                }
                            } else {
                                refreshView.onRefreshComplete();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any parse error shows the data-error toast and the placeholder with its
                    // refresh button.
                    Common.createToastDialog(TopicSearch.this,
                            "数据错误，请稍后再试", 0, false).show();
                    ll_nothing_show.setVisibility(View.VISIBLE);
                    mPullToRefreshListView.setVisibility(View.GONE);
                }
            }

            public void onFailure(Throwable arg3) {
                // A network failure falls back to the same placeholder so the user can retry.
                Common.createToastDialog(TopicSearch.this,
                        "网络异常，请稍后再试", 0, false).show();
                ll_nothing_show.setVisibility(View.VISIBLE);
                mPullToRefreshListView.setVisibility(View.GONE);
            }

            // Runs after either success or failure and stops the spinner that bindData started.
            public void onFinish() {
                if (mPullToRefreshListView.isRefreshing()) {
                    mPullToRefreshListView.onRefreshComplete();
                }
            }
        });

    }

    /**
     * 刷新话题列表数据
     */
    public void refreshData() {
        // Sends the same first-page query as bindData but keeps the existing adapter. Rows are
        // cleared only once the response arrives, so the old list stays visible during the pull.
        mPullToRefreshListView
                .setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        mPullToRefreshListView.setRefreshing();
        try {
            String keycode = Common.getDateTime();
            RequestParams params = new RequestParams();
            params.put("userid",
                    EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
            params.put("latlng", spUtil.getLatlng());
            params.put("index", index);
            params.put("typeid", sort);
            params.put("rowcount", "0");
            params.put("type", sorttype);
            params.put("groupid", "");
            params.put("keycode", keycode);
            AsyncHttpUtil.post(getTopicListUrl, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONArray result) {
                    try {
                        topicList.clear();
                        // On an empty result the list is hidden and the zero-count header is
                        // written.
                        if (result.length() == 0) {
                            mPullToRefreshListView.setVisibility(View.GONE);
                            if (sorttype.equals("search")) {
                                search_count.setText("共0个结果");
                                search_tips.setText("搜索：" + sort + "，");
                            } else {
                                search_count.setText("共0个结果");
                                search_tips.setText("分类：" + sortname + "，");
                            }

                        } else {
                            mPullToRefreshListView.setVisibility(View.VISIBLE);
                        }
                        if (result.length() > 0) {
                            for (int i = 0; i < result.length(); i++) {
                                if (i == 0) {
                                    if (sorttype.equals("search")) {
                                        // The header is updated from the first element, as in
                                        // bindData, so the count reflects the refreshed data.
                                        search_count.setText("共" + result.getJSONObject(i).getString("totalcount") + "个结果");
                                        search_tips.setText("搜索："
                                                + sort
                                                + "，");
                                    } else {
                                        search_count.setText("共" + result.getJSONObject(i).getString("totalcount") + "个结果");
                                        search_tips.setText("分类："
                                                + sortname
                                                + "，");
                                    }
                                }

                                HashMap<String, String> item = new HashMap<String, String>();
                                item.put("id", result.getJSONObject(i)
                                        .getString("id").trim());
                                item.put("groupname", Common
                                        .DecodeJsonContent(
                                                result.getJSONObject(i)
                                                        .getString("groupname")
                                                        .trim()));
                                item.put(
                                        "title",
                                        Common.DecodeJsonContent(result
                                                .getJSONObject(i)
                                                .getString("title").trim()));
                                item.put("cover", result.getJSONObject(i)
                                        .getString("cover").trim());
                                item.put(
                                        "summary",
                                        Common.DecodeJsonContent(result
                                                .getJSONObject(i)
                                                .getString("summary").trim()));
                                item.put("pubdate", result.getJSONObject(i)
                                        .getString("pubdate").trim());
                                item.put("latlng", result.getJSONObject(i)
                                        .getString("latlng").trim());
                                item.put("favorites", result.getJSONObject(i)
                                        .getString("favorites").trim());
                                item.put("comments", result.getJSONObject(i)
                                        .getString("comments").trim());
                                item.put("type", result.getJSONObject(i)
                                        .getString("type").trim());
                                item.put("distance", result
                                        .getJSONObject(i)
                                        .getString("distance")
                                        .trim());
                                item.put("username", result.getJSONObject(i)
                                        .getString("name").trim());
                                item.put("photo", result.getJSONObject(i)
                                        .getString("photo").trim());
                                item.put("sex", result.getJSONObject(i)
                                        .getString("sex").trim());

                                topicList.add(item);
                            }
                        }
                        // refreshData is reached here only from the listener that bindData
                        // installs after creating the adapter, so adapter_topic is set and shares
                        // topicList.
                        adapter_topic.notifyDataSetChanged();
                        Common.createToastDialog(TopicSearch.this,
                                "刷新成功", 0, false).show();
                        // A refresh returns the grid to its first item.
                        mListView.smoothScrollToPosition(0);
                    } catch (Exception e) {
                        Common.createToastDialog(TopicSearch.this,
                                "数据错误，请稍后再试", 0, false).show();
                    }
                }

                public void onFailure(Throwable arg3) {
                    Common.createToastDialog(TopicSearch.this,
                            "网络异常，请稍后再试", 0, false).show();
                }

                public void onFinish() {
                    // Restores both pull directions, since the mode was narrowed to pull-down at
                    // the start of this method.
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    if (mPullToRefreshListView.isRefreshing()) {
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }
            });
        } catch (Exception ex) {

        }

    }

    /**
     * Appends the next page. The current adapter count is sent as rowcount, the number of rows
     * already held, so the server continues after them.
     */
    public void loadMoreData() {
        // Captured before the request so the scroll target later matches the list length at the
        // time of the pull. For example, with 20 rows shown, rowcount is "20" and the grid scrolls
        // to position 21 after the append.
        final int topCount = adapter_topic.getCount();
        String keycode = Common.getDateTime();
        RequestParams params = new RequestParams();
        params.put("userid",
                EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
        params.put("latlng", spUtil.getLatlng());
        params.put("index", index);
        params.put("typeid", sort);
        params.put("rowcount", String.valueOf(topCount));
        params.put("type", sorttype);
        params.put("groupid", "");
        params.put("keycode", keycode);
        AsyncHttpUtil.post(getTopicListUrl, params, new JsonHttpResponseHandler() {

            public void onSuccess(JSONArray result) {
                try {
                    // An empty array means there are no more rows; the "reached the end" toast is
                    // shown and the list is left unchanged.
                    if (result.length() > 0) {
                        for (int i = 0; i < result.length(); i++) {

                            HashMap<String, String> item = new HashMap<String, String>();
                            item.put("id", result.getJSONObject(i)
                                    .getString("id").trim());
                            item.put("groupname", Common
                                    .DecodeJsonContent(
                                            result.getJSONObject(i)
                                                    .getString("groupname")
                                                    .trim()));
                            item.put(
                                    "title",
                                    Common.DecodeJsonContent(result
                                            .getJSONObject(i)
                                            .getString("title").trim()));
                            item.put("cover", result.getJSONObject(i)
                                    .getString("cover").trim());
                            item.put(
                                    "summary",
                                    Common.DecodeJsonContent(result
                                            .getJSONObject(i)
                                            .getString("summary").trim()));
                            item.put("pubdate", result.getJSONObject(i)
                                    .getString("pubdate").trim());
                            item.put("latlng", result.getJSONObject(i)
                                    .getString("latlng").trim());
                            item.put("favorites", result.getJSONObject(i)
                                    .getString("favorites").trim());
                            item.put("comments", result.getJSONObject(i)
                                    .getString("comments").trim());
                            item.put("type", result.getJSONObject(i)
                                    .getString("type").trim());
                            item.put("distance", result
                                    .getJSONObject(i)
                                    .getString("distance")
                                    .trim());
                            item.put("username", result.getJSONObject(i)
                                    .getString("name").trim());
                            item.put("photo", result.getJSONObject(i)
                                    .getString("photo").trim());
                            item.put("sex", result.getJSONObject(i)
                                    .getString("sex").trim());

                            // Appending to topicList grows the list the adapter already shows;
                            // nothing is cleared on this path.
                            topicList.add(item);
                        }
                        // The headers and total count are not touched when appending, since they
                        // were set by the first page.
                        adapter_topic.notifyDataSetChanged();
                        mListView.smoothScrollToPosition(topCount + 1);
                    } else {
                        Common.createToastDialog(TopicSearch.this,
                                "已经到底了", 0, false).show();
                    }

                } catch (Exception e) {
                    Common.createToastDialog(TopicSearch.this,
                            "数据错误，请稍后再试", 0, false).show();
                }
            }

            // On failure the rows already loaded stay in place; only a toast is shown.
            public void onFailure(Throwable arg3) {
                Common.createToastDialog(TopicSearch.this,
                        "网络异常，请稍后再试", 0, false).show();
            }

            // Stops the footer spinner whether the page arrived or not.
            public void onFinish() {
                if (mPullToRefreshListView.isRefreshing()) {
                    mPullToRefreshListView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Uses the scanned text as a new search keyword: it fills the box and starts a full reload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs only for the scanner's request code with RESULT_OK, so a cancelled scan leaves the
        // current query and list as they are.
        if (requestCode == requestCode_Qrcode && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            // The scanner returns its text under the "result" extra; it replaces sort and puts the
            // screen in search mode.
            sort = bundle.getString("result");
            sorttype = "search";
            et_search.setText(sort);
            bindData();
        }
    }
}
