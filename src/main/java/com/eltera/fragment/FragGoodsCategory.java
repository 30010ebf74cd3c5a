/*
 * Supplies the goods page of the shopping dialog. It shows channel radio buttons from the local
 * "judb" database (rows with ID below 40, leaving out 28) and an expanded two-level category tree
 * for the checked channel. onCreateView builds the root view only once: it opens the database,
 * reads the page index, then calls initChannel and setListener; later calls reuse that view.
 * selectChannel holds the checked channel's id, and each button's id doubles as its position in
 * channelList. onBack sends a back key from a background thread and can then open the Main
 * activity.
 */
package com.eltera.fragment;

import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.eltera.weplay.Main;
import com.eltera.weplay.R;
import com.eltera.weplay.util.AdapterGoodsCategory;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class FragGoodsCategory extends Fragment implements View.OnClickListener {
    /**
     * Root view kept across onCreateView calls, so the buttons and tree are built only on the
     * first call.
     */
    View view;
    RadioGroup rg_channel;
    ExpandableListView lv_category;

    JSONArray jsonGoodsChannel, jsonGoodsCategory;
    SQLiteDatabase db;
    AdapterGoodsCategory adapter_category;

    private static final String FRAGMENT_INDEX ="fragment_index";
    private final int FIRST_FRAGMENT = 0;
    private final int SECOND_FRAGMENT = 1;
    /**
     * Page index taken from the arguments; stays -1 when none were given.
     */
    private int mCurIndex = -1;

    private boolean isPrepared;
    private boolean mHasLoadedOnce;

    LayoutInflater inflater;
    /**
     * One map per channel button, in button order, so entry i matches the button whose id is i.
     */
    private ArrayList<HashMap<String, String>> channelList = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> categoryList = new ArrayList<HashMap<String, String>>();

    public FragGoodsCategory() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater=inflater;
        // Building only when view is null stops a repeat call from adding a second full set of
        // buttons to rg_channel.
        if (view == null) {
            view = inflater.inflate(R.layout.page_frag_category_goods, container, false);
            rg_channel = (RadioGroup) view.findViewById(R.id.rg_channel);
            lv_category = (ExpandableListView) view.findViewById(R.id.lv_category);
            // Opens the file "judb" in the app's private files directory, creating it if absent;
            // every query in this fragment uses this handle.
            db = SQLiteDatabase.openOrCreateDatabase(getActivity().getFilesDir().toString() + "/judb", null);
            Bundle bundle = getArguments();
            if (bundle != null) {
                // newInstance stores the index under FRAGMENT_INDEX; the shopping dialog creates
                // this page with 1.
                mCurIndex = bundle.getInt(FRAGMENT_INDEX);
                Log.d("==layout==", "" + mCurIndex);
            }
            isPrepared = true;
            // Runs before setListener, so checking the first button during the build does not
            // reach the listener.
            initChannel(inflater);
            setListener();
        }
        ViewGroup parent = (ViewGroup) view.getParent();  //缓存的rootView需要判断是否已经被加过parent 如果有parent需要从parent删除要不然会发生这个rootview已经有parent的错误。
        if (parent != null) {    parent.removeView(view);  }
        return view;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Puts the index in a Bundle under FRAGMENT_INDEX. onCreateView reads it back only when it
     * first builds the view.
     */
    public static FragGoodsCategory newInstance(int index) {
        Bundle bundle = new Bundle();
        bundle.putInt(FRAGMENT_INDEX, index);
        FragGoodsCategory fragment = new FragGoodsCategory();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void setView() {
        switch (mCurIndex) {
            case SECOND_FRAGMENT:
                initChannel(inflater);
                break;
            default:
                break;
        }
    }

    /**
     * Channel rows come back ordered by viewindex descending. Each row becomes a button whose id
     * is its position; the first one is checked and its id column is stored in selectChannel.
     * Column 1 is read as id, 2 as name and 3 as icon. Any exception is logged under "==layout=="
     * and stops the build wherever it stood; for example, a null column makes trim throw.
     */
    public void initChannel(LayoutInflater inflater) {
        try {
            Cursor cursor1 = db.rawQuery("select * from channel where ID<40 and ID<>28  order by viewindex desc", null);
            int curint = 0;
            while (cursor1.moveToNext()) {//不断的取下一行，直到没有下一行了
                RadioButton rb = (RadioButton) inflater.inflate(R.layout.item_radio_button_goods_channel, null);
                // Id equals position: three rows give ids 0, 1 and 2, and channelList gets entries
                // at the same indexes, which the listener relies on.
                rb.setId(curint);
                rb.setText(cursor1.getString(2).trim());
                if (curint == 0) {
                    rb.setChecked(true);
                    selectChannel = cursor1.getString(1).trim();
                }
                rg_channel.addView(rb);
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("name", cursor1.getString(2).trim());
                item.put("icon", cursor1.getString(3).trim());
                item.put("id", cursor1.getString(1).trim());
                item.put("type", "channel");
                channelList.add(item);
                curint = curint + 1;
            }
            cursor1.close();
            //分类二级
            ArrayList<ArrayList<HashMap<String, String>>> childType2 = new ArrayList<ArrayList<HashMap<String, String>>>();

            ArrayList<HashMap<String, String>> category = new ArrayList<HashMap<String, String>>();
            // Top-level categories have FatherId '0' and the checked channel's id. If no channel
            // row was read, selectChannel is null and String.valueOf binds the text "null".
            Cursor cursor2 = db.rawQuery("select * from category where FatherId='0' and ChannelId=? order by viewindex desc,_id asc", new String[]{String.valueOf(selectChannel)});
            while (cursor2.moveToNext()) {//不断的取下一行，直到没有下一行了
                HashMap<String, String> itemc = new HashMap<String, String>();
                itemc.put("name", cursor2.getString(2).trim());
                itemc.put("id", cursor2.getString(1).trim());
                itemc.put("icon",cursor2.getString(3).trim());
                itemc.put("type", "category");
                category.add(itemc);
            }
            cursor2.close();
            // One child list per top-level category, in the same order, since the adapter pairs
            // group i with childType2 entry i. Categories without children get an empty list.
            for (int cc = 0; cc < category.size(); cc++) {
                ArrayList<HashMap<String, String>> sort = new ArrayList<HashMap<String, String>>();
                // Children are matched by FatherId equal to their parent's id and ChannelId '0',
                // so they are reached only through their parent.
                Cursor cursor3 = db.rawQuery("select * from category where FatherId=? and ChannelId='0' order by viewindex desc,_id asc", new String[]{category.get(cc).get("id")});
                while (cursor3.moveToNext()) {//不断的取下一行，直到没有下一行了
                    HashMap<String, String> itemd = new HashMap<String, String>();
                    itemd.put("name", cursor3.getString(2).trim());
                    itemd.put("id", cursor3.getString(1).trim());
                    itemd.put("icon", cursor3.getString(3).trim());
                    itemd.put("type", "sort");
                    sort.add(itemd);
                }
                cursor3.close();
                childType2.add(sort);
            }
            // A new adapter replaces any earlier one on the list.
            adapter_category = new AdapterGoodsCategory(getActivity(), category, childType2, "FragGoodsCategory");
            lv_category.setAdapter(adapter_category);
            // Every group is expanded so all second-level entries show at once.
            for (int i = 0, length = adapter_category.getGroupCount(); i < length; i++) {
                lv_category.expandGroup(i);
            }
        } catch (Exception ex) {
            Log.d("==layout==", "channel count=ex==" + ex.getMessage());
        }
    }

    public void getData() {
    }

    /**
     * Id column of the checked channel, shared by initChannel and the listener; null until a
     * channel row is read.
     */
    String selectChannel=null;
    /**
     * Rebuilds the tree whenever another channel is checked, repeating the second half of
     * initChannel. With buttons 0 and 1, checking the second reads channelList.get(1) and queries
     * the categories for its id. Exceptions are dropped without logging; a failure before
     * setAdapter leaves the old tree in place.
     */
    public void setListener() {
        rg_channel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Null for any id that is not a child position, such as -1 when the check is
                // cleared; then nothing is rebuilt.
                View showView = rg_channel.getChildAt(checkedId);
                try {
                    if (showView != null) {
                        selectChannel = channelList.get(checkedId).get("id").trim();
                        //分类二级
                        ArrayList<ArrayList<HashMap<String, String>>> childType2 = new ArrayList<ArrayList<HashMap<String, String>>>();
                        ArrayList<HashMap<String, String>> category = new ArrayList<HashMap<String, String>>();
                        Cursor cursor2 = db.rawQuery("select * from category where FatherId='0' and ChannelId=? order by viewindex desc,_id asc", new String[]{String.valueOf(selectChannel)});
                        while (cursor2.moveToNext()) {//不断的取下一行，直到没有下一行了
                            HashMap<String, String> itemc = new HashMap<String, String>();
                            itemc.put("name", cursor2.getString(2).trim());
                            itemc.put("id", cursor2.getString(1).trim());
                            itemc.put("icon",cursor2.getString(3).trim());
                            itemc.put("type", "category");
                            category.add(itemc);
                        }
                        cursor2.close();
                        for (int cc = 0; cc < category.size(); cc++) {
                            ArrayList<HashMap<String, String>> sort = new ArrayList<HashMap<String, String>>();
                            Cursor cursor3 = db.rawQuery("select * from category where FatherId=? and ChannelId='0' order by viewindex desc,_id asc", new String[]{category.get(cc).get("id")});
                            while (cursor3.moveToNext()) {//不断的取下一行，直到没有下一行了
                                HashMap<String, String> itemd = new HashMap<String, String>();
                                itemd.put("name", cursor3.getString(2).trim());
                                itemd.put("id", cursor3.getString(1).trim());
                                itemd.put("icon", cursor3.getString(3).trim());
                                itemd.put("type", "sort");
                                sort.add(itemd);
                            }
                            cursor3.close();
                            childType2.add(sort);
                        }
                        adapter_category = new AdapterGoodsCategory(getActivity(), category, childType2, "FragGoodsCategory");
                        lv_category.setAdapter(adapter_category);
                        for (int i = 0, length = adapter_category.getGroupCount(); i < length; i++) {
                            lv_category.expandGroup(i);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Injects a back key press and release. It runs on a new thread because Instrumentation's
     * synchronous key sending waits for the event and cannot be called from the main thread.
     * Failures are only logged.
     */
    public void onBack() {
        new Thread() {
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(android.view.KeyEvent.KEYCODE_BACK);
                } catch (Exception e) {
                    Log.e("Exception when onBack", e.toString());
                }
            }
        }.start();
    }

    /**
     * Sends the same back key, then starts the Main activity from the background thread once the
     * key call returns. message and flag are not read, and any failure is only logged.
     */
    public void onBack(final String message, final String flag) {
        new Thread() {
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(android.view.KeyEvent.KEYCODE_BACK);
                    Intent intent = new Intent(getActivity(), Main.class);
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    Log.e("Exception when onBack", e.toString());
                }
            }
        }.start();
    }
}
