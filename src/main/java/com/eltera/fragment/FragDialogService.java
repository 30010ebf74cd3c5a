/*
 * Shows a full-window dialog with the channels from the local SQLite file "judb" as radio buttons,
 * and below them an expanded two-level category tree for the checked channel. onCreate sets the
 * style and opens the database. onCreateView inflates the layout, calls initChannel to fill the
 * buttons and build the first tree, then calls setListener so that each later check rebuilds the
 * tree. The checked channel's id is held in selectChannel, and each button's id is also its
 * position in channelList; both methods rely on this.
 */
package com.eltera.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.eltera.weplay.R;
import com.eltera.weplay.util.AdapterGoodsCategory;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class FragDialogService extends DialogFragment {
    /**
     * Points at this same fragment, set in onCreate, so the back button's anonymous listener can
     * dismiss it.
     */
    DialogFragment dialog;
    RadioGroup rg_channel;
    ExpandableListView lv_category;
    JSONArray jsonChannel, jsonCategory;
    AdapterGoodsCategory adapter_category;
    /**
     * Id column of the checked channel; it stays null until initChannel reads at least one channel
     * row.
     */
    String selectChannel = null;
    SQLiteDatabase db;
    /**
     * One map per channel button, appended in the same loop as the buttons, so entry i belongs to
     * the button whose id is i.
     */
    private ArrayList<HashMap<String, String>> channelList = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   dialog = this;
        // Set here, before the dialog is created, so the custom theme applies to it.
        setStyle(DialogFragment.STYLE_NORMAL,R.style.loading_dialog);
        // Opens the file "judb" in the app's private files directory, creating it if absent; every
        // later query in this dialog uses this handle.
        db = SQLiteDatabase.openOrCreateDatabase(getActivity().getFilesDir().toString() + "/judb", null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v_forum_category = inflater.inflate(R.layout.popup_frag_service_category, container, false);
        LinearLayout bt_shopping_goback = (LinearLayout)v_forum_category.findViewById(R.id.bt_popup_goback);
        bt_shopping_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { if (dialog != null) { dialog.dismiss();}
            }
        });
        rg_channel = (RadioGroup) v_forum_category.findViewById(R.id.rg_channel);
        lv_category = (ExpandableListView) v_forum_category.findViewById(R.id.lv_category);
        // Needs rg_channel and lv_category found first. It runs before setListener, so checking
        // the first button during the build does not reach the listener.
        initChannel(inflater);
        setListener();
        // Dropping the title has to happen before the dialog's content is set, which
        // DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // FILL gravity is written straight into the window's layout attributes object.
        WindowManager.LayoutParams wl = getDialog().getWindow().getAttributes();
        wl.gravity = Gravity.FILL;

        return v_forum_category;
    }

    /**
     * Channel rows with ID 40 or more, leaving out 28, come back ordered by viewindex descending.
     * Each row becomes a radio button whose id is its position, and the first row is checked.
     * Column 1 is read as id, 2 as name and 3 as icon. Any exception is logged under "==layout=="
     * and ends the build wherever it stood; for example, a null column makes trim throw.
     */
    public void initChannel(LayoutInflater inflater) {
        try {
            Cursor cursor1 = db.rawQuery("select * from channel where ID>=40 and ID<>28  order by viewindex desc", null);
            int curint = 0;
            while (cursor1.moveToNext()) {//不断的取下一行，直到没有下一行了
                RadioButton rb = (RadioButton) inflater.inflate(R.layout.item_radio_button_goods_channel, null);
                // Id equals position: three rows give buttons 0, 1 and 2 and channelList entries
                // at the same indexes, so the listener can use checkedId for both.
                rb.setId(curint);
                rb.setText(cursor1.getString(2).trim());
                // Only the first row is checked, so selectChannel starts as the row with the
                // highest viewindex.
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
            // Top-level categories have FatherId '0' and the checked channel's id. With no channel
            // rows, selectChannel is null and String.valueOf binds the text "null".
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
            // One child list is built per top-level category, in the same order, because the
            // adapter pairs group i with childType2 entry i. A category without children still
            // gets an empty list.
            for (int cc = 0; cc < category.size(); cc++) {
                ArrayList<HashMap<String, String>> sort = new ArrayList<HashMap<String, String>>();
                // Children are found by FatherId equal to their parent's id and carry ChannelId
                // '0', so they are reached through their parent and not through the channel.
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
            // A new adapter is built and replaces any earlier one on the list.
            adapter_category = new AdapterGoodsCategory(getActivity(), category, childType2, "FragDialogService");
            lv_category.setAdapter(adapter_category);
            // Every group is expanded so all second-level entries show without tapping.
            for (int i = 0, length = adapter_category.getGroupCount(); i < length; i++) {
                lv_category.expandGroup(i);
            }
        } catch (Exception ex) {
            Log.d("==layout==", "channel count=ex==" + ex.getMessage());
        }
    }

    /**
     * Rebuilds the category tree each time another channel is checked, repeating the second half
     * of initChannel. With buttons 0 and 1, checking the second reads channelList.get(1) and
     * queries the categories for that id. Exceptions are dropped without logging; a failure before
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
                        adapter_category = new AdapterGoodsCategory(getActivity(), category, childType2, "FragDialogService");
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
}
