/*
 * Shows a one-column, pull-to-refresh grid of nearby delivery orders fetched from a task-list
 * endpoint, and a popup QR code built from the current user's id and today's date. onCreate wires
 * the header, the popup views and the preferences, then calls bindTask for the first request. Only
 * after that request succeeds are the adapter created and the pull listener attached, so
 * refreshData and loadMoreData always find adapter_task set. All three requests share taskList,
 * which the adapter displays, and topRow, the highest "row" value received, which acts as the
 * paging cursor: refreshData clears both and reloads from zero, while loadMoreData appends the
 * rows after topRow.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.eltera.weplay.util.AdapterOrderTask;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zxing.encoding.EncodingHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Serves as the click listener for the header's back and right buttons; onClick chooses the action
 * by view id.
 */
public class TaskCenter extends Activity implements View.OnClickListener {

    String TAG = "==TaskCenter==";
    /**
     * Every request in this class posts to this one endpoint. Only the toprow parameter tells the
     * first load, a refresh and a page of more rows apart.
     */
    String getTaskListUrl = "http://api.app.example/android/2014-10-10/getTaskList.aspx";

    LayoutInflater inflater;
    LinearLayout layoutHead, layoutFoot, bt_goback, bt_right, bt_popup_qrcode_goback;
    RelativeLayout rl_body;
    TextView tv_title, tv_right, tv_nothing_show, tv_popup_qrcode_tips;
    View head, foot, v_popup_qrcode;
    PullToRefreshBase<GridView> mRefreshView;
    PullToRefreshGridView mPullToRefreshListView;
    GridView mListView;
    PopupWindow popup_qrcode;
    ImageView iv_qrcode;
    ProgressBar pb_progress;

    AdapterOrderTask adapter_task;

    SharedPreferenceUtil spUtil;
    SQLiteDatabase db;

    /**
     * Rows shown by the adapter that bindTask builds over this list. refreshData and loadMoreData
     * change the list in place and then only call notifyDataSetChanged, so they never build a new
     * adapter.
     */
    ArrayList<HashMap<String, String>> taskList = new ArrayList<HashMap<String,String>>();
    /**
     * Location string sent with each request. It is read from preferences in onCreate and again at
     * every refreshData, while loadMoreData reuses whatever value was read last.
     */
    String latlng;
    /**
     * Paging cursor: the largest numeric "row" field in the current list. It starts at 0, so the
     * first bindTask asks from the beginning, and refreshData sets it back to 0 before refilling.
     */
    int topRow = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_center);

        //add Activity to list
        BaiduLocation.getInstance().addActivity(this);
        inflater = LayoutInflater.from(this);

        //body
        rl_body = (RelativeLayout) findViewById(R.id.rl_body);
        tv_nothing_show = (TextView) findViewById(R.id.tv_nothing_show);

        //PullToRefreshListView
        mPullToRefreshListView = (PullToRefreshGridView) findViewById(R.id.ptr_list);
        mListView = mPullToRefreshListView.getRefreshableView();
        // One column makes the grid behave as a vertical list. Both spacings are 10 dp, converted
        // to pixels by Common.dip2px.
        mListView.setNumColumns(1);
        mListView.setHorizontalSpacing(Common.dip2px(this, 10));
        mListView.setVerticalSpacing(Common.dip2px(this, 10));

        //head view
        head = inflater.inflate(R.layout.head_common, null);
        layoutHead = (LinearLayout) findViewById(R.id.head);
        // Empties the head container so the inflated common header becomes its only child.
        layoutHead.removeAllViews();
        layoutHead.addView(head);
        //title
        tv_title = (TextView) head.findViewById(R.id.tv_title);
        tv_title.setText("附近快送");
        //goback
        bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
        bt_goback.setOnClickListener(this);
        //right
        tv_right = (TextView) head.findViewById(R.id.tv_right);
        tv_right.setTextSize(16.0f);
        tv_right.setText("接单");
        tv_right.setTextColor(getResources().getColorStateList(R.drawable.text_blue_selector));
        bt_right = (LinearLayout) head.findViewById(R.id.bt_right);
        bt_right.setOnClickListener(this);
        //progress
        pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);

        //qrcode
        v_popup_qrcode = inflater.inflate(R.layout.popup_tasker_qrcode, null);
        iv_qrcode = (ImageView) v_popup_qrcode.findViewById(R.id.iv_qrcode);
        tv_popup_qrcode_tips = (TextView) v_popup_qrcode.findViewById(R.id.tv_popup_qrcode_tips);
        bt_popup_qrcode_goback = (LinearLayout) v_popup_qrcode.findViewById(R.id.bt_popup_qrcode_goback);
        // Closes the QR popup. Every window that showPopupQrcode creates reuses this same content
        // view, so setting the listener once here covers all of them.
        bt_popup_qrcode_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (popup_qrcode!=null) {
                    popup_qrcode.dismiss();
                }
            }
        });

        //sp
        spUtil = new SharedPreferenceUtil(this, "loginState");
        //db
        db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+"/judb", null);
        // latlng must be read before bindTask, which sends it unchanged.
        latlng = spUtil.getLatlng();
        //绑定taskAdapter
        bindTask();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_goback:
                //返回
                finish();
                break;
            case R.id.bt_right:
                //显示指定骑士订单二维码
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat sDateFormat_Day = new SimpleDateFormat("dd");
                String nowDate = sDateFormat.format(new Date());
                String nowDay = sDateFormat_Day.format(new Date());
                String taskerUserId = spUtil.getUserId();
                // The yyyyMMdd date and the user id are both lowered by three times the day of the
                // month. Example: on day 15 the offset is 45, so the eight-digit date number drops
                // by 45 and user id 1000 becomes 955.
                String strDate = ""+(Integer.valueOf(nowDate)-Integer.valueOf(nowDay)*3);
                // getUserId must hold a decimal integer; otherwise Integer.valueOf throws
                // NumberFormatException, and onClick does not catch it.
                String strTasker = ""+(Integer.valueOf(taskerUserId)-Integer.valueOf(nowDay)*3);
                // The code is the first four digits of the shifted date, then the shifted user id,
                // then the last four date digits. strDate keeps eight digits because the date
                // number is at least 10000000 and the offset is at most 93, so the substring
                // bounds hold. With the example above the code reads four digits, then 955, then
                // four digits.
                String code = strDate.substring(0,4)+strTasker+strDate.substring(4,8);
                showPopupQrcode(code);
                break;
            default:
                break;
        }
    }

    /**
     * 绑定taskList
     */
    public void bindTask() {
        //progress
        pb_progress.setVisibility(View.VISIBLE);
        // The spinner takes the place of the right button while the request runs. onFinish swaps
        // them back on success and on failure, so the QR button is hidden for the whole load.
        tv_right.setVisibility(View.GONE);

        // A new key for each request. It encrypts the user id through EncryptDES and is also sent
        // unchanged as keycode in the same request.
        String keycode = Common.getDateTime();
        RequestParams params = new RequestParams();
        params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
        params.put("latlng", latlng);
        params.put("theuserid", "");
        // topRow is still 0 on this first call, so the request asks for the first page.
        params.put("toprow", ""+topRow);
        params.put("keycode", keycode);
        AsyncHttpUtil.post(getTaskListUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray jsonArray) {
                try {
                    // An empty reply hides the grid and shows the empty-list text; any other reply
                    // does the reverse.
                    if (jsonArray.length()==0) {
                        tv_nothing_show.setVisibility(View.VISIBLE);
                        mPullToRefreshListView.setVisibility(View.GONE);
                    } else {
                        tv_nothing_show.setVisibility(View.GONE);
                        mPullToRefreshListView.setVisibility(View.VISIBLE);
                    }

                    if (jsonArray.length()>0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            //topRow
                            HashMap<String, String> hashMap = new HashMap<String, String>();
                            // Each "row" must be numeric: a missing or non-numeric value throws,
                            // reaches the catch below and closes the activity. Keeping the maximum
                            // makes topRow end at the highest row of the page in any array order;
                            // rows 1 to 10 leave topRow at 10.
                            if (Integer.valueOf(jsonArray.getJSONObject(i).getString(
                                    "row")) > topRow) {
                                topRow = Integer.valueOf(jsonArray.getJSONObject(i)
                                        .getString("row"));
                            }

                            // Every key read here must exist in each object, because getString
                            // throws on a missing key. Each value is stored as a string in the row
                            // map that the adapter reads.
                            hashMap.put("orderid", jsonArray.getJSONObject(i).getString(
                                    "orderid"));
                            hashMap.put("goodsid", jsonArray.getJSONObject(i).getString(
                                    "goodsid"));
                            hashMap.put("cover", jsonArray.getJSONObject(i).getString(
                                    "cover"));
                            hashMap.put("totalprice", jsonArray.getJSONObject(i).getString(
                                    "totalprice"));
                            hashMap.put("taskprice", jsonArray.getJSONObject(i).getString(
                                    "taskprice"));
                            hashMap.put("shoplatlng", jsonArray.getJSONObject(i).getString(
                                    "shoplatlng"));
                            hashMap.put("userlatlng", jsonArray.getJSONObject(i).getString(
                                    "userlatlng"));
                            hashMap.put("shopname", jsonArray.getJSONObject(i).getString(
                                    "shopname"));
                            hashMap.put("shoptel", jsonArray.getJSONObject(i).getString(
                                    "shoptel"));
                            hashMap.put("shopaddress", jsonArray.getJSONObject(i).getString(
                                    "shopaddress"));
                            hashMap.put("distance", jsonArray.getJSONObject(i).getString(
                                    "distance"));
                            hashMap.put("name", jsonArray.getJSONObject(i).getString(
                                    "name"));
                            hashMap.put("phone", jsonArray.getJSONObject(i).getString(
                                    "phone"));
                            hashMap.put("tel", jsonArray.getJSONObject(i).getString(
                                    "tel"));
                            hashMap.put("address", jsonArray.getJSONObject(i).getString(
                                    "address"));
                            taskList.add(hashMap);
                        }
                    }

                    // The adapter is built only here, after the first successful reply.
                    // refreshData and loadMoreData use it without a null check, which works
                    // because only the listener set below can call them.
                    adapter_task = new AdapterOrderTask(TaskCenter.this, taskList, "taskcenter");
                    mListView.setAdapter(adapter_task);

                    //setMode
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    mPullToRefreshListView
                            .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
                                @Override
                                public void onRefresh(
                                        PullToRefreshBase<GridView> refreshView) {
                                    mRefreshView = refreshView;
                                    // A pull while the activity is finishing only clears the
                                    // indicator and sends no request.
                                    if (isFinishing()) {
                                        refreshView.onRefreshComplete();
                                    } else {
                                        // A pull from the top reloads the list; a pull from the
                                        // bottom fetches the next page.
                                        if (refreshView.isHeaderShown()) {
                                            refreshData();
                                        } else if (refreshView.isFooterShown()) {
                                            loadMoreData();
                                        }
                                    }
                                }
                            });
                } catch (Exception e) {
                    // Any parse error on the first load shows a toast for 3000 ms and closes the
                    // screen. Refresh and load-more errors, by contrast, only show a toast.
                    Common.createToastDialog(TaskCenter.this,
                            "数据错误，请稍后再试", 3000, false).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // A network failure on the first load also closes the activity, since there are no
                // rows to fall back on.
                Common.createToastDialog(TaskCenter.this,
                        "网络异常，请稍后再试", 3000, false).show();
                finish();
            }

            @Override
            public void onFinish() {
                //progress
                pb_progress.setVisibility(View.GONE);
                tv_right.setVisibility(View.VISIBLE);
            }

        });

    }

    /**
     * Reloads from the first page after a pull from the top, replacing the rows instead of
     * appending them.
     */
    public void refreshData() {
        // Reads the location again so a new position takes effect; loadMoreData later sends this
        // same value.
        latlng = spUtil.getLatlng();
        try {
            String keycode = Common.getDateTime();
            RequestParams params = new RequestParams();
            params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
            params.put("latlng", latlng);
            // Sends 0 as a literal instead of topRow, because topRow keeps the old cursor until
            // the reply arrives.
            params.put("toprow", "0");
            params.put("theuserid", "");
            params.put("keycode", keycode);
            AsyncHttpUtil.post(getTaskListUrl, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONArray jsonArray) {
                    try {
                        // The cursor and the list are reset only on success, so a failed refresh
                        // keeps the old rows and paging position.
                        topRow = 0;
                        taskList.clear();

                        if (jsonArray.length()==0) {
                            tv_nothing_show.setVisibility(View.VISIBLE);
                            mPullToRefreshListView.setVisibility(View.GONE);
                        } else {
                            tv_nothing_show.setVisibility(View.GONE);
                            mPullToRefreshListView.setVisibility(View.VISIBLE);
                        }

                        if (jsonArray.length()>0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                //topRow
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                if (Integer.valueOf(jsonArray.getJSONObject(i).getString(
                                        "row")) > topRow) {
                                    topRow = Integer.valueOf(jsonArray.getJSONObject(i)
                                            .getString("row"));
                                }

                                hashMap.put("orderid", jsonArray.getJSONObject(i).getString(
                                        "orderid"));
                                hashMap.put("goodsid", jsonArray.getJSONObject(i).getString(
                                        "goodsid"));
                                hashMap.put("cover", jsonArray.getJSONObject(i).getString(
                                        "cover"));
                                hashMap.put("totalprice", jsonArray.getJSONObject(i).getString(
                                        "totalprice"));
                                hashMap.put("taskprice", jsonArray.getJSONObject(i).getString(
                                        "taskprice"));
                                hashMap.put("shoplatlng", jsonArray.getJSONObject(i).getString(
                                        "shoplatlng"));
                                hashMap.put("userlatlng", jsonArray.getJSONObject(i).getString(
                                        "userlatlng"));
                                hashMap.put("shopname", jsonArray.getJSONObject(i).getString(
                                        "shopname"));
                                hashMap.put("shoptel", jsonArray.getJSONObject(i).getString(
                                        "shoptel"));
                                hashMap.put("shopaddress", jsonArray.getJSONObject(i).getString(
                                        "shopaddress"));
                                hashMap.put("distance", jsonArray.getJSONObject(i).getString(
                                        "distance"));
                                hashMap.put("name", jsonArray.getJSONObject(i).getString(
                                        "name"));
                                hashMap.put("phone", jsonArray.getJSONObject(i).getString(
                                        "phone"));
                                hashMap.put("tel", jsonArray.getJSONObject(i).getString(
                                        "tel"));
                                hashMap.put("address", jsonArray.getJSONObject(i).getString(
                                        "address"));
                                taskList.add(hashMap);
                            }
                        }

                        // The adapter already holds taskList, so notifying it is enough to show
                        // the new rows. The list then scrolls back to the top.
                        adapter_task.notifyDataSetChanged();
                        Common.createToastDialog(TaskCenter.this, "刷新成功", 0, false).show();
                        mListView.smoothScrollToPosition(0);
                    } catch (Exception e) {
                        Common.createToastDialog(TaskCenter.this,
                                "数据错误，请稍后再试", 0, false).show();
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    Common.createToastDialog(TaskCenter.this,
                            "网络异常，请稍后再试", 0, false).show();
                }

                @Override
                public void onFinish() {
                    // Sets BOTH mode again and ends the pull animation whether the request
                    // succeeded or failed. The isRefreshing check skips completion when no pull is
                    // in progress.
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    if (mPullToRefreshListView.isRefreshing()) {
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }

            });
        } catch (Exception e) {
        }
    }
    /**
     * Appends the page after topRow when the user pulls from the bottom; rows already shown are
     * kept.
     */
    public void loadMoreData() {
        // Row count before the append, held in a final local so the callback can use it.
        final int topCount = adapter_task.getCount();
        String keycode = Common.getDateTime();
        RequestParams params = new RequestParams();
        params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
        params.put("latlng", latlng);
        // topRow is the highest row received so far, so this page begins after it. After a refresh
        // it reflects the refreshed list.
        params.put("toprow", ""+topRow);
        params.put("theuserid", "");
        params.put("keycode", keycode);
        AsyncHttpUtil.post(getTaskListUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray jsonArray) {
                try {
                    if (jsonArray.length()>0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            //topRow
                            HashMap<String, String> hashMap = new HashMap<String, String>();
                            // Moves the cursor forward as rows arrive, so the next pull from the
                            // bottom asks past this page.
                            if (Integer.valueOf(jsonArray.getJSONObject(i).getString(
                                    "row")) > topRow) {
                                topRow = Integer.valueOf(jsonArray.getJSONObject(i)
                                        .getString("row"));
                            }

                            hashMap.put("orderid", jsonArray.getJSONObject(i).getString(
                                    "orderid"));
                            hashMap.put("goodsid", jsonArray.getJSONObject(i).getString(
                                    "goodsid"));
                            hashMap.put("cover", jsonArray.getJSONObject(i).getString(
                                    "cover"));
                            hashMap.put("totalprice", jsonArray.getJSONObject(i).getString(
                                    "totalprice"));
                            hashMap.put("taskprice", jsonArray.getJSONObject(i).getString(
                                    "taskprice"));
                            hashMap.put("shoplatlng", jsonArray.getJSONObject(i).getString(
                                    "shoplatlng"));
                            hashMap.put("userlatlng", jsonArray.getJSONObject(i).getString(
                                    "userlatlng"));
                            hashMap.put("shopname", jsonArray.getJSONObject(i).getString(
                                    "shopname"));
                            hashMap.put("shoptel", jsonArray.getJSONObject(i).getString(
                                    "shoptel"));
                            hashMap.put("shopaddress", jsonArray.getJSONObject(i).getString(
                                    "shopaddress"));
                            hashMap.put("distance", jsonArray.getJSONObject(i).getString(
                                    "distance"));
                            hashMap.put("name", jsonArray.getJSONObject(i).getString(
                                    "name"));
                            hashMap.put("phone", jsonArray.getJSONObject(i).getString(
                                    "phone"));
                            hashMap.put("tel", jsonArray.getJSONObject(i).getString(
                                    "tel"));
                            hashMap.put("address", jsonArray.getJSONObject(i).getString(
                                    "address"));
                            taskList.add(hashMap);
                        }

                        //adapter刷新
                        adapter_task.notifyDataSetChanged();
                        // With 10 rows before the append, the first new row is at index 10 and the
                        // scroll targets index 11.
                        mListView.smoothScrollToPosition(topCount+1);
                    } else {
                        // An empty page means there are no rows after topRow; the list and the
                        // cursor stay as they were.
                        Common.createToastDialog(TaskCenter.this, "已经到底了", 0, false).show();
                    }
                } catch (Exception e) {
                    Common.createToastDialog(TaskCenter.this,
                            "数据错误，请稍后再试", 0, false).show();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Common.createToastDialog(TaskCenter.this,
                        "网络异常，请稍后再试", 0, false).show();
            }

            @Override
            public void onFinish() {
                // Only ends the pull animation; unlike refreshData, it leaves the mode unchanged.
                if (mPullToRefreshListView.isRefreshing()) {
                    mPullToRefreshListView.onRefreshComplete();
                }
            }

        });
    }

    /**
     * Renders code as a QR bitmap with size argument 450 and shows it in a new popup centred over
     * the body.
     */
    public void showPopupQrcode(String code) {
        //弹出二维码
        if (popup_qrcode!=null) {
            // Any earlier window is dismissed first, so repeated taps don't stack popups that
            // share one content view.
            popup_qrcode.dismiss();
        }

        try {
            // If encoding throws WriterException it is ignored, and iv_qrcode keeps whatever
            // bitmap it showed before, if any.
            Bitmap qrCodeBitmap = EncodingHandler.createQRCode(code, 450);
            iv_qrcode.setImageBitmap(qrCodeBitmap);
        } catch(WriterException e) {

        }
        // Width is the window width from Common, and the height fills the parent.
        popup_qrcode = new PopupWindow(v_popup_qrcode, Common.getWindowWidth(this), LayoutParams.MATCH_PARENT);
        popup_qrcode.setFocusable(true);
        popup_qrcode.setOutsideTouchable(true);
        // On older Android releases a PopupWindow dismisses on outside touches or the back key
        // only when it has a background drawable, so an empty BitmapDrawable is set.
        popup_qrcode.setBackgroundDrawable(new BitmapDrawable());
        popup_qrcode.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
    }
}
