/*
 * Drives the list of all home-screen menu entries, each row built from a string map and showing an
 * icon, a title, a coloured box, an on/off switch and a default-page marker. Tapping the marker or
 * the switch writes the change to the user_index table for the logged-in user, mutates the row
 * maps in place and mirrors the change into lists held by Main.getInstance(). Switch changes then
 * rebuild Main's paged system-menu ViewPager, with eight entries per page and a trailing settings
 * entry, plus its page dots. Marker changes also reset the customer list's first page. Tapping the
 * box opens an activity chosen by itemtype when the network is available; "hunt" first posts a
 * request and opens its screen with the returned JSON.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eltera.weplay.BaikePublish;
import com.eltera.weplay.Forum;
import com.eltera.weplay.Hunt;
import com.eltera.weplay.Main;
import com.eltera.weplay.Orders;
import com.eltera.weplay.R;
import com.eltera.weplay.Search;
import com.eltera.weplay.Services;
import com.eltera.weplay.ShopGoods;
import com.eltera.weplay.ShopHome;
import com.eltera.weplay.ShopOrders;
import com.eltera.weplay.Shopcart;
import com.eltera.weplay.Shopping;
import com.eltera.weplay.Tasker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * 首页系统菜单全部项目的 Adapter
 */
public class AdapterIndexSystemAll extends BaseAdapter {
    /**
     * Log tag; nothing in this class reads it.
     */
    @SuppressWarnings("unused")
    String TAG = "==adapterindexall==";
    private Activity activity;
    private ArrayList<HashMap<String, String>> mList;
    /**
     * Static, so every instance shares it, and each constructor call replaces it with an inflater
     * from the newest activity.
     */
    private static LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    /**
     * Opened in the constructor and used by both click handlers to keep user_index in step with
     * the on-screen state.
     */
    SQLiteDatabase db;
    /**
     * Backed by the "loginState" preferences; supplies the user id for every SQL update and the id
     * and location sent by getHunt.
     */
    SharedPreferenceUtil spUtil;
    /**
     * Kept so the default-page handler can install a fresh adapter on the same list and scroll
     * back to the tapped row.
     */
    ListView lv_index_system;
    /**
     * Shown while getHunt waits for its response and dismissed in that request's onFinish.
     */
    Dialog dialog_loading;
    /**
     * Endpoint that getHunt posts to; the response is expected to be a JSON array.
     */
    String getHuntListUrl = "http://api.host.example/android/2014-10-10/getHuntList.aspx";
    /**
     * Side length in pixels of each row's icon; the surrounding frame is set 20 pixels larger on
     * each side.
     */
    int iconWidth = 0;

    /** customer 列表第一页显示的条数 */
    int pageSize = 15;

    /**
     * Each construction opens the database, creates a new ImageLoader sized to the icon width and
     * builds a loading dialog, so these objects are created again whenever the default-page
     * handler builds a replacement adapter.
     */
    public AdapterIndexSystemAll(Activity activity, ArrayList<HashMap<String, String>> list, ListView listview, int _iconWidth) {
        this.activity = activity;
        this.mList = list;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 填充菜单的样式
        this.iconWidth = _iconWidth;
        imageLoader = new ImageLoader(activity, iconWidth);
        this.db = SQLiteDatabase.openOrCreateDatabase(activity.getFilesDir().toString() + "/judb", null);
        spUtil = new SharedPreferenceUtil(activity, "loginState");
        this.lv_index_system = listview;
        dialog_loading = Common.createLoadingDialog(activity, "");
    }

    /**
     * One row per map in mList, so appending to or removing from the shared list changes the row
     * count on the next refresh.
     */
    public int getCount() {
        return mList.size();
    }

    /**
     * Returns the position itself rather than the row map, so callers get an Integer index and
     * must read mList for the data.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row and attaches three listeners that close over this row's map and position; the
     * listeners are attached again every time the row is bound.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        // Inflates only when the ListView has no recycled row, so every visual property below must
        // be set on each call, or a recycled row keeps its previous row's look.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.item_index_system_all, null);
        }

        TextView tv_title = (TextView) vi.findViewById(R.id.index_system_all_title_tv);
        TextView tv_tips = (TextView) vi.findViewById(R.id.index_system_all_tips_tv);
        ImageView iv_icon = (ImageView) vi.findViewById(R.id.index_system_all_icon_iv);
        final SwitchButton sb_button = (SwitchButton) vi.findViewById(R.id.index_system_all_ctrl_sb);
        final ImageView iv_isindex = (ImageView) vi.findViewById(R.id.index_system_all_isindex_iv);
        LinearLayout ll_box = (LinearLayout) vi.findViewById(R.id.index_system_all_box_ll);
        FrameLayout fl_box = (FrameLayout) vi.findViewById(R.id.index_system_all_frame);
        // Sizes the icon frame to iconWidth + 20 square, e.g. 100 becomes 120 by 120, leaving a
        // 10-pixel border around the icon.
        LinearLayout.LayoutParams lp_box = new LinearLayout.LayoutParams(iconWidth + 20, iconWidth + 20);
        fl_box.setLayoutParams(lp_box);

        @SuppressWarnings("rawtypes")
        HashMap map = new HashMap();
        // map is the entry object from mList, not a copy, so later writes through it or through
        // _list change the list data directly.
        map = mList.get(position);
        final HashMap _list = map;// 用于下面的点击事件与 switchbutton 的 onChange 事件里
        // Fixed entries hide the switch with INVISIBLE rather than GONE, so the row keeps the
        // switch's space and stays aligned with other rows.
        if (map.get("fixed").toString().trim().equals("true")) {
            sb_button.setVisibility(View.INVISIBLE);
        } else {
            sb_button.setVisibility(View.VISIBLE);
        }
        // Anything other than "on" shows the switch as off.
        if (map.get("state").toString().trim().equals("on")) {
            sb_button.setOn();
        } else {
            sb_button.setOff();
        }

        // Every row map must carry these keys; a missing key makes toString throw a
        // NullPointerException while the row is being bound.
        final String _isindex = map.get("isindex").toString().trim();
        final String _state = map.get("state").toString().trim();
        final String _itemtype = map.get("itemtype").toString().trim();
        final String _itemid = map.get("itemid").toString().trim();
        final String _type = map.get("type").toString().trim();
        final String _itemtitle = map.get("itemtitle").toString().trim();

        // Green marks the current default page, and any other value shows gray.
        if (_isindex.equals("true")) {
            iv_isindex.setImageResource(R.drawable.icon_setindex_green);
        } else {
            iv_isindex.setImageResource(R.drawable.icon_setindex_gray);
        }
        // Toggles whether this row is the default home window, updating the database first and
        // then the in-memory lists and views.
        iv_isindex.setOnClickListener(new View.OnClickListener() {
            // Per-listener copy of the flag, so repeated taps on the same bound row alternate
            // between the two branches without re-reading the map.
            private String isindex = _isindex;

            public void onClick(View arg0) {// 点击设置为默认页
                // Clearing affects every user_index row of this user, so after this branch no
                // entry is the default page.
                if (isindex.equals("true")) {// 取消默认主页的设置
                    iv_isindex.setImageResource(R.drawable.icon_setindex_gray);
                    db.execSQL("update user_index set IsIndex='false'  where UserId=?", new Object[] { spUtil.getUserId() });
                    isindex = "false";
                    Common.createToastDialog(activity, "启用默认主页窗口", 2000, false).show();
                } else {// 设为默认主页
                    iv_isindex.setImageResource(R.drawable.icon_setindex_green);
                    // Clearing all of the user's rows before setting one leaves only rows matching
                    // this item's user, itemtype, itemid and type marked as default.
                    db.execSQL("update user_index set IsIndex='false'  where UserId=?", new Object[] { spUtil.getUserId() });// 先还原
                    db.execSQL("update user_index set IsIndex='true'  where UserId=? and ItemType=? and ItemId=? and Type=?",
                            new Object[] { spUtil.getUserId(), _itemtype, _itemid, _type });

                    // Resets the flag on every map, so at most the tapped row shows green after
                    // the refresh below.
                    for (int i = 0; i < mList.size(); i++) {
                        @SuppressWarnings("rawtypes")
                        HashMap tempMap = new HashMap();
                        tempMap = mList.get(i);
                        tempMap.put("isindex", "false");
                        mList.set(i, tempMap);
                    }
                    // 将该项设为默认
                    _list.put("isindex", "true");
                    mList.set(position, _list);
                    // 刷新当前
                    AdapterIndexSystemAll adapter_system = new AdapterIndexSystemAll(activity, mList, lv_index_system, iconWidth);
                    lv_index_system.setAdapter(adapter_system);
                    lv_index_system.setSelection(position);

                    // 这里要同步设置“customer”类型
                    db.execSQL("update user_index set IsIndex='false'  where UserId=? and Type='customer'", new Object[] { spUtil.getUserId() });
                    @SuppressWarnings("rawtypes")
                    ArrayList indexCustomersList = Main.getInstance().indexCustomersList;
                    @SuppressWarnings({ "rawtypes", "unchecked" })
                    ArrayList indexCustomersList_OnShow = Main.getInstance().indexCustomersList_OnShow;

                    for (int i = 0; i < indexCustomersList.size(); i++) {
                        @SuppressWarnings("rawtypes")
                        HashMap map = (HashMap) indexCustomersList.get(i);// 取消所有customer的默认项
                        // Only maps whose type is "customer" and whose isindex is "true" change;
                        // the maps are updated in place, so the set call stores the same object
                        // back.
                        if (map.get("type").equals("customer") && map.get("isindex").equals("true")) {
                            map.put("isindex", "false");
                            indexCustomersList.set(i, map);
                        }
                    }
                    // 这里把第一页显示出来
                    indexCustomersList_OnShow.clear();
                    if (indexCustomersList.size() <= pageSize) {
                        for (int i = 0; i < indexCustomersList.size(); i++) {
                            indexCustomersList_OnShow.add(indexCustomersList.get(i));
                        }
                    } else {
                        for (int i = 0; i < pageSize; i++) {
                            indexCustomersList_OnShow.add(indexCustomersList.get(i));
                        }
                    }
                    // Replaces Main's customer list adapter so the cleared default flags show at
                    // once.
                    AdapterIndexCustomers adapter_customers = new AdapterIndexCustomers(activity, indexCustomersList_OnShow);
                    Main.getInstance().lv_index_customers.setAdapter(adapter_customers);

                    isindex = "true";
                    Common.createToastDialog(activity, "已设“" + _itemtitle + "”为主页窗口", 2000, false).show();
                }
            }
        });

        /** 与数据库进行相应同步的开关功能 */
        sb_button.setOnChangeListener(new SwitchButton.OnChangeListener() {
            @SuppressWarnings("rawtypes")
            public void onChange(SwitchButton sb, boolean state) {
                // Toggles based on the stored "state" string rather than the listener's state
                // argument, and sets the switch to match by hand.
                String indexstate = _list.get("state").toString().trim();
                if (indexstate.equals("on")) {// 关闭项目
                    sb_button.setOff();
                    // 同步数据库写入状态
                    db.execSQL("update user_index set state='off'  where UserId=? and ItemType=? and ItemId=? and Type=?",
                            new Object[] { spUtil.getUserId(), _itemtype, _itemid, _type });
                    indexstate = "off";
                } else {
                    sb_button.setOn();
                    // 同步数据库写入状态
                    db.execSQL("update user_index set state='on'  where UserId=? and ItemType=? and ItemId=? and Type=?",
                            new Object[] { spUtil.getUserId(), _itemtype, _itemid, _type });
                    indexstate = "on";
                }
                // Stores the new state in the shared row map, so a later rebind or a later tap
                // reads the updated value.
                _list.put("state", indexstate);

                // 根据 state 状态刷新上面 viewpager 的内容
                ArrayList<ArrayList<HashMap<String, String>>> indexSystemList = new ArrayList<ArrayList<HashMap<String, String>>>();
                // Main's master list of all entries; it is changed in place here, so other readers
                // of it see the new state.
                ArrayList<HashMap<String, String>> indexSystemListAll = Main.getInstance().indexSystemListAll;
                ArrayList<HashMap<String, String>> indexSystemListOn = new ArrayList<HashMap<String, String>>();

                // 1此处一要同步 Main 中 indexSystemListAll 的数据
                for (int i = 0; i < indexSystemListAll.size(); i++) {
                    @SuppressWarnings("rawtypes")
                    HashMap _map = new HashMap();
                    _map = indexSystemListAll.get(i);

                    if (_map.get("type").equals(_type) && _map.get("itemtype").equals(_itemtype)) {
                        _map.put("state", indexstate);
                        indexSystemListAll.set(i, _map);
                        // 2此处二要同步上面设置该项，用以当前显示所用
                        _list.put("state", indexstate);
                        mList.set(position, _list);
                    }

                    // Collects system entries that are on, in the master list's order, as the
                    // input for paging.
                    if (_map.get("type").equals("system") && _map.get("state").equals("on")) {
                        indexSystemListOn.add(_map);
                    }
                }

                // 开始分页，每页显示 8 个菜单
                int count = 0;
                int allcount = 0;
                int page = 1;
                // 当系统窗口设置有switch为开时才会显示
                if (indexSystemListOn.size() > 0) {
                    // More than eight entries are split into pages of eight. With 10 entries,
                    // items 0 to 7 fill page one; at item 8 the full page is stored and a new one
                    // starts; item 9 is the last index, so the two-item page is stored, giving
                    // pages of 8 and 2.
                    if (indexSystemListOn.size() > 8) {
                        ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < indexSystemListOn.size(); i++) {
                            // A page is stored only when the next item arrives, which is why the
                            // last-index check below must also store the final, possibly partial,
                            // page.
                            if (count == 8) {
                                indexSystemList.add(mList);
                                count = 0;
                                mList = new ArrayList<HashMap<String, String>>();
                                page = page + 1;
                                mList.add(indexSystemListOn.get(i));
                                count++;
                            } else {
                                mList.add(indexSystemListOn.get(i));
                                count++;
                            }

                            // Runs on the last item even when it has just begun a page, e.g. 17
                            // entries give pages of 8, 8 and 1; with 16, the second page is stored
                            // here with eight items.
                            if (allcount == indexSystemListOn.size() - 1) {
                                indexSystemList.add(mList);
                                count = 0;
                                mList = new ArrayList<HashMap<String, String>>();
                                page = page + 1;
                            }

                            allcount++;
                        }
                    } else {
                        // Eight or fewer entries fit on a single page in their original order.
                        ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < indexSystemListOn.size(); i++) {
                            mList.add(indexSystemListOn.get(i));
                        }
                        indexSystemList.add(mList);
                    }
                } else { // 在没有一项时显示 聚玩快购，聚玩广场，周边服务
                    // With no system entry switched on, the pager shows three fixed system entries
                    // instead of staying empty; each is marked fixed and on.
                    ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
                    @SuppressWarnings("rawtypes")
                    HashMap map = new HashMap();
                    map.put("id", "0");
                    map.put("userid", "0");
                    map.put("itemtitle", "聚玩快购");
                    map.put("itemtype", "shopping");
                    map.put("itemindex", "10000");
                    map.put("itemicon", "icon_white_shopping");
                    map.put("itemid", "0");
                    map.put("type", "system");
                    map.put("state", "on");
                    map.put("tips", "onshow");
                    map.put("color", "green");
                    map.put("fixed", "true");
                    map.put("indexable", "true");
                    map.put("isindex", "false");
                    mList.add(map);

                    @SuppressWarnings("rawtypes")
                    HashMap map_forum = new HashMap();
                    map_forum.put("id", "0");
                    map_forum.put("userid", "0");
                    map_forum.put("itemtitle", "聚玩广场");
                    map_forum.put("itemtype", "forum");
                    map_forum.put("itemindex", "9999");
                    map_forum.put("itemicon", "icon_white_forum");
                    map_forum.put("itemid", "0");
                    map_forum.put("type", "system");
                    map_forum.put("state", "on");
                    map_forum.put("tips", "offshow");
                    map_forum.put("color", "orange");
                    map_forum.put("fixed", "true");
                    map_forum.put("indexable", "true");
                    map_forum.put("isindex", "false");
                    mList.add(map_forum);

                    @SuppressWarnings("rawtypes")
                    HashMap map_service = new HashMap();
                    map_service.put("id", "0");
                    map_service.put("userid", "0");
                    map_service.put("itemtitle", "周边服务");
                    map_service.put("itemtype", "service");
                    map_service.put("itemindex", "9998");
                    map_service.put("itemicon", "icon_white_phone");
                    map_service.put("itemid", "0");
                    map_service.put("type", "system");
                    map_service.put("state", "on");
                    map_service.put("tips", "offshow");
                    map_service.put("color", "blue_bright");
                    map_service.put("fixed", "true");
                    map_service.put("indexable", "true");
                    map_service.put("isindex", "false");
                    mList.add(map_service);
                    indexSystemList.add(mList);
                }

                // 固定添加末尾的设置菜单
                if (indexSystemList.get(indexSystemList.size() - 1).size() < 8) {// 最后一组页数未满
                    @SuppressWarnings("rawtypes")
                    HashMap map = new HashMap();
                    map.put("id", "0");
                    map.put("userid", "0");
                    map.put("itemtitle", "我的应用");
                    map.put("itemtype", "setting");
                    map.put("itemindex", "0");
                    map.put("itemicon", "icon_white_more");
                    map.put("itemid", "0");
                    map.put("type", "system");
                    map.put("state", "on");
                    map.put("tips", "offshow");
                    map.put("color", "blue_gray");
                    map.put("fixed", "true");
                    map.put("indexable", "false");
                    map.put("isindex", "false");
                    indexSystemList.get(indexSystemList.size() - 1).add(map);
                } else {// 最后一组页数已满
                    ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
                    @SuppressWarnings("rawtypes")
                    HashMap map = new HashMap();
                    map.put("id", "0");
                    map.put("userid", "0");
                    map.put("itemtitle", "我的应用");
                    map.put("itemtype", "setting");
                    map.put("itemindex", "0");
                    map.put("itemicon", "icon_white_more");
                    map.put("itemid", "0");
                    map.put("type", "system");
                    map.put("state", "on");
                    map.put("tips", "offshow");
                    map.put("color", "blue_gray");
                    map.put("fixed", "true");
                    map.put("indexable", "false");
                    map.put("isindex", "false");
                    mList.add(map);
                    indexSystemList.add(mList);
                }

                // 开始将indexSystemList显示在viewpager中
                // 对不同的情况对 vp_index_system 的所占高度进行“适量处理”
                Main.getInstance().vp_index_system.clearSets();
                if (indexSystemList.size() > 1) {
                    Main.getInstance().vp_index_system.setHeightMultiple(2);// 设为一般的两排的高度
                } else {// 如果是恰好只有一组时，判断下此组的item数
                    @SuppressWarnings("rawtypes")
                    ArrayList mList = new ArrayList();
                    mList = indexSystemList.get(0);
                    if (mList.size() > 4) {
                        Main.getInstance().vp_index_system.setHeightMultiple(2);
                    } else {
                        // Compares with the count saved on the previous rebuild; e.g. going from 6
                        // items to 3 halves the current height, while going from 3 to 2 leaves it
                        // unchanged.
                        if (Main.getInstance().indexSystemFirstPageItemCount > 4) {// 如果之前大于4个
                            Main.getInstance().vp_index_system.setHeight(Main.getInstance()
                                    .vp_index_system.getHeight() / 2);// 只拿一半(此高度一定有两排的高度)
                        }
                    }
                }
                // Saved only after the height decision above, so the next rebuild compares against
                // this rebuild's first page.
                Main.getInstance().indexSystemFirstPageItemCount = indexSystemList.get(0).size();

                // 创建导航点
                Main.getInstance().group.removeAllViews();// 清除以前所有的点
                // The array is replaced, so it always has exactly one entry per page.
                Main.getInstance().indexSystemSelectors = new TextView[indexSystemList.size()];
                for (int i = 0; i < Main.getInstance().indexSystemSelectors.length; i++) {
                    TextView textView = new TextView(activity);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(15, 15);
                    lp.setMargins(10, 0, 10, 0);
                    textView.setLayoutParams(lp);
                    Main.getInstance().indexSystemSelectors[i] = textView;
                    if (i == 0) {
                        Main.getInstance().indexSystemSelectors[i].setBackgroundResource(R.drawable.corner_index_system_selector_focused);
                    } else {
                        Main.getInstance().indexSystemSelectors[i].setBackgroundResource(R.drawable.corner_index_system_selector_unfocused);
                    }
                    Main.getInstance().group.addView(textView);
                }

                // Installing a new page adapter and requesting layout makes the pager show the
                // rebuilt pages and the height set above.
                @SuppressWarnings("rawtypes")
                AdapterIndexSystemPage adapter_system_page = new AdapterIndexSystemPage(activity, indexSystemList);
                Main.getInstance().vp_index_system.setAdapter(adapter_system_page);
                Main.getInstance().vp_index_system.requestLayout();
                Main.getInstance().ll_index_system_box.invalidate();
            }
        });

        // 设置 icon 的长宽高
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconWidth, iconWidth);
        iv_icon.setLayoutParams(lp);

        // 根据 color 对 ll_box 背景色进行设置
        String color = map.get("color").toString();
        if (color.equals("red")) {
            ll_box.setBackgroundResource(R.drawable.corner_index_red);
        } else if (color.equals("red_bright")) {
            ll_box.setBackgroundResource(R.drawable.corner_index_red_bright);
        } else if (color.equals("green")) {
            ll_box.setBackgroundResource(R.drawable.corner_index_green);
        } else if (color.equals("green_bright")) {
            ll_box.setBackgroundResource(R.drawable.corner_index_green_bright);
        } else if (color.equals("orange")) {
            ll_box.setBackgroundResource(R.drawable.corner_index_orange);
        } else if (color.equals("blue")) {
            ll_box.setBackgroundResource(R.drawable.corner_index_blue);
        } else if (color.equals("blue_bright")) {
            ll_box.setBackgroundResource(R.drawable.corner_index_blue_bright);
        } else if (color.equals("blue_gray")) {
            ll_box.setBackgroundResource(R.drawable.corner_index_blue_gray);
        } else if (color.equals("yellow")) {
            ll_box.setBackgroundResource(R.drawable.corner_index_yellow);
        } else {
            ll_box.setBackgroundResource(R.drawable.corner_index_yellow);
        }

        // 定义系统菜单的默认 itemType 类型
        final String itemType = map.get("itemtype").toString().trim();
        ll_box.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The network check comes first, so no screen opens, and no request is sent for
                // "hunt", while offline; a toast is shown instead.
                if (Common.isNetworkAvailable(activity)) {
                    Bundle data = new Bundle();
                    // Every branch except "baike" passes from = "main" in the extras to tell the
                    // opened screen where the user came from.
                    if (itemType.equals("shopping")) {
                        Intent i = new Intent(activity, Shopping.class);
                        data.putString("from", "main");
                        i.putExtras(data);
                        activity.startActivity(i);
                    } else if (itemType.equals("forum")) {
                        Intent i = new Intent(activity, Forum.class);
                        data.putString("from", "main");
                        i.putExtras(data);
                        activity.startActivity(i);
                    } else if (itemType.equals("service")) {
                        Intent i = new Intent(activity, Services.class);
                        data.putString("from", "main");
                        i.putExtras(data);
                        activity.startActivity(i);
                    } else if (itemType.equals("search")) {
                        Intent i = new Intent(activity, Search.class);
                        data.putString("from", "main");
                        i.putExtras(data);
                        activity.startActivity(i);
                    } else if (itemType.equals("shopcart")) {
                        Intent i = new Intent(activity, Shopcart.class);
                        data.putString("from", "main");
                        i.putExtras(data);
                        activity.startActivity(i);
                    } else if (itemType.equals("orders")) {
                        Intent i = new Intent(activity, Orders.class);
                        data.putString("from", "main");
                        i.putExtras(data);
                        activity.startActivity(i);
                    } else if (itemType.equals("shop")) {
                        Intent i = new Intent(activity, ShopHome.class);
                        data.putString("from", "main");
                        i.putExtras(data);
                        activity.startActivity(i);
                    } else if (itemType.equals("shoporders")) {
                        Intent i = new Intent(activity, ShopOrders.class);
                        data.putString("from", "main");
                        i.putExtras(data);
                        activity.startActivity(i);
                    } else if (itemType.equals("shopgoods")) {
                        Intent i = new Intent(activity, ShopGoods.class);
                        data.putString("from", "main");
                        i.putExtras(data);
                        activity.startActivity(i);
                    } else if (itemType.equals("tasker")) {
                        Intent i = new Intent(activity, Tasker.class);
                        data.putString("from", "main");
                        i.putExtras(data);
                        activity.startActivity(i);
                    } else if (itemType.equals("hunt")) {
                        // Opens nothing directly; getHunt starts the Hunt screen only after the
                        // list has been fetched.
                        getHunt();// 直接获取悬赏列表,然后跳转到悬赏列表页面的时候将这份列表作为参数传入
                    } else if (itemType.equals("baike")) {
                        Intent i = new Intent(activity, BaikePublish.class);
                        activity.startActivity(i);
                    }
                } else {
                    Common.createToastDialog(activity, "无法访问网络或者网络异常", 2000, false).show();
                }
            }
        });

        // 设置 FrameLayout 下面的 ImageView icon 图标
        if (map.get("itemicon").toString().trim().replace("http://", "") != map.get("itemicon").toString().trim()) {// 网路地址
            imageLoader.setPreLoadingImageResource(R.drawable.icon_loading_transparent);
            imageLoader.DisplayImage(map.get("itemicon").toString().trim(), iv_icon);
        } else {
            iv_icon.setImageResource(ResourceUtil.getDrawableId(activity, map.get("itemicon").toString().trim()));// R文件下的图片资源
        }

        // 设置 tips 小标
        if (map.get("tips").equals("onshow")) {
            tv_tips.setVisibility(View.VISIBLE);
        }

        // 设置描述信息
        tv_title.setText((String) map.get("itemtitle"));

        return vi;
    }

    /** 直接获取悬赏列表的数据，然后传递到列表界面 */
    public void getHunt() {
        dialog_loading.show();
        // The same time-based value is used as the DES key for the user id and is also sent as the
        // keycode parameter in the same request.
        final String keycode = Common.getDateTime();

        RequestParams params = new RequestParams();
        params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
        params.put("latlng", spUtil.getLatlng());
        params.put("keycode", keycode);
        AsyncHttpUtil.post(getHuntListUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(@SuppressWarnings("deprecation") JSONArray jsonArray) {
                try {
                    Intent i = new Intent(activity, Hunt.class);
                    Bundle data = new Bundle();
                    data.putString("from", "main");
                    data.putString("json", "" + jsonArray.toString());
                    i.putExtras(data);
                    activity.startActivity(i);
                } catch (Exception e) {
                    Common.createToastDialog(activity, "数据错误，请稍后再试", 2000, false).show();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Common.createToastDialog(activity, "数据错误，请稍后再试", 2000, false).show();
            }

            @Override
            public void onFinish() {
                dialog_loading.dismiss();
            }
        });
    }
}
