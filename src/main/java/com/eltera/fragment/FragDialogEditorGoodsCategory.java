/*
 * Shows a dialog where the user picks a goods category: a row of channel radio buttons sits above
 * an expandable list of top-level categories, and each category opens to show its sub-categories.
 * onCreate opens the local SQLite database and the login-state preferences. onCreateView needs
 * both when it calls initChannel, which fills in the channels and loads the first one, and then
 * setListener, which reloads the list when another channel is checked. Each radio button's id is
 * also its position in channelList, and the listener uses that to map a checked button back to its
 * channel id. Clicks on list items are left to AdapterGoodsCategory, which is given a fixed tag
 * naming this screen.
 */
package com.eltera.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.eltera.weplay.R;
import com.eltera.weplay.util.AdapterGoodsCategory;
import com.eltera.weplay.util.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class FragDialogEditorGoodsCategory extends DialogFragment{
	
	RadioGroup rg_channel;
	ExpandableListView lv_category;
	
	SQLiteDatabase db;
	JSONArray jsonCategory;
	JSONArray jsonChannel;
	/**
	 * Id of the channel whose categories are shown. initChannel sets it from the first channel
	 * row, and each check change replaces it. If no channel row is found it stays null, and string
	 * concatenation then compares ChannelId with the text null.
	 */
	String selectChannel = null;
	/**
	 * One map per channel row, kept in radio-button order, so index i matches the button whose id
	 * is i.
	 */
	private ArrayList<HashMap<String, String>> channelList = new ArrayList<HashMap<String, String>>();
	
	SharedPreferenceUtil spUtil;
	
	DialogFragment dialog;
	
	AdapterGoodsCategory adapter_category;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the anonymous back-button listener can dismiss this dialog.
        dialog = this;
        setStyle(DialogFragment.STYLE_NORMAL,R.style.loading_dialog);
        
        // The database must be open before onCreateView runs, because initChannel queries it
        // straight away.
        db = SQLiteDatabase.openOrCreateDatabase(getActivity().getFilesDir().toString() + "/judb", null);
        spUtil = new SharedPreferenceUtil(getActivity(), "loginState");
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v_forum_category = inflater.inflate(R.layout.popup_frag_editor_category, container, false);
        
        LinearLayout bt_shopping_goback = (LinearLayout)v_forum_category.findViewById(R.id.bt_popup_goback);
        bt_shopping_goback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(dialog!=null){
					dialog.dismiss();
				}
			}
		});
        rg_channel = (RadioGroup)v_forum_category.findViewById(R.id.rg_channel);
        lv_category = (ExpandableListView)v_forum_category.findViewById(R.id.lv_category);
        // initChannel runs before setListener, so checking the first button there does not start a
        // second load of the same channel.
        initChannel(inflater);
        setListener();
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().getAttributes().gravity = 119;
        return v_forum_category;
}
	
	public void initChannel(LayoutInflater inflater){
		// Any exception stops the build, and buttons or list entries already added stay in place.
		try{
			String selectSql;
			// If the shop type equals this literal, the user chooses among all channels with ID
			// below 40 except 28. Any other shop sees only the channel whose ID equals its stored
			// shop sort, and the radio row is hidden.
			if(spUtil.getShopType().equals("超市")){
				selectSql=" ID<40 and ID<>28 ";
			}else{
				rg_channel.setVisibility(View.GONE);
				selectSql=" ID='"+spUtil.getShopSort()+"' ";
			}
			// Columns are read by position from select *: index 1 is the id, 2 the name and 3 the
			// icon, so the table's column order must not change. Rows come highest viewindex
			// first.
			Cursor cursor = db.rawQuery("select * from channel where "+selectSql+"  order by viewindex desc", null);
			int curint = 0;
	    	while(cursor.moveToNext()){
	    		RadioButton rb = (RadioButton)inflater.inflate(R.layout.item_radio_button_goods_channel, null);  
	    		// The id is the row index, not the channel id. With three channels, the second
	    		// button gets id 1 and maps to channelList.get(1).
	    		rb.setId(curint); 
	    		rb.setText(cursor.getString(2).trim());  
	    		if(curint==0){
	    			rb.setChecked(true);
	    			selectChannel = cursor.getString(1).trim();
	    		}
	    		rg_channel.addView(rb);
	    		
	    		HashMap<String,String>hashmap = new HashMap<String, String>();
	    		hashmap.put("name", cursor.getString(2).trim());
	    		hashmap.put("icon", cursor.getString(3).trim());
	    		hashmap.put("id", cursor.getString(1).trim());
	    		hashmap.put("type", "channel");
	    		channelList.add(hashmap);
	            
	            curint++;
	    	}
	    	cursor.close();
	    	
	    	ArrayList<HashMap<String, String>> groupList = new ArrayList<HashMap<String,String>>();
			ArrayList<ArrayList<HashMap<String, String>>> childList = new ArrayList<ArrayList<HashMap<String,String>>>();
			
	    	// Top-level categories are the rows with FatherId '0' that belong to the selected
	    	// channel.
	    	Cursor cursor2 = db.rawQuery("select * from category where FatherId='0' and ChannelId='"+selectChannel+"' order by viewindex desc,_id asc", null);
	    	while(cursor2.moveToNext()){
	    		HashMap<String,String>hashmap2 = new HashMap<String, String>();
	    		hashmap2.put("name", cursor2.getString(2).trim());
	    		hashmap2.put("id", cursor2.getString(1).trim());
	    		hashmap2.put("icon", cursor2.getString(3).trim());
	    		hashmap2.put("type", "category");
	    		groupList.add(hashmap2);
	    	}
	    	cursor2.close();
	    	
	    	for(int i=0;i<groupList.size();i++){
	    		ArrayList<HashMap<String, String>> sortList = new ArrayList<HashMap<String,String>>();
	    		// Sub-categories are matched by parent id with ChannelId '0', and each child also
	    		// carries its parent's name under caname. Each pass adds exactly one list, even an
	    		// empty one, so childList.get(i) always lines up with groupList.get(i).
	    		Cursor cursor3 = db.rawQuery("select * from category where FatherId='"+groupList.get(i).get("id")+"' and ChannelId='0' order by viewindex desc,_id asc", null);
	    		while(cursor3.moveToNext()){
	    			HashMap<String,String>hashmap3 = new HashMap<String, String>();
	    			hashmap3.put("name", cursor3.getString(2).trim());
	    			hashmap3.put("id", cursor3.getString(1).trim());
	    			hashmap3.put("icon", cursor3.getString(3).trim());
	    			hashmap3.put("type", "sort");
	    			hashmap3.put("caname", groupList.get(i).get("name"));
	    			sortList.add(hashmap3);
	    		}
	    		cursor3.close();
	    		childList.add(sortList);
	    	}
	    	
			adapter_category = new AdapterGoodsCategory(getActivity(), groupList, childList,"FragDialogEditorGoods");
			lv_category.setAdapter(adapter_category);
			final int groupCount = adapter_category.getGroupCount();
			// Every group is expanded, so all sub-categories show without tapping.
			for(int i=0;i<groupCount;i++){
				lv_category.expandGroup(i);
			}
		}catch(Exception e){
			
		}
	}
	
	public void setListener(){
		rg_channel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// checkedId is the index assigned in initChannel, so getChildAt returns the button
				// at that position. A null result means the id is not one of those indices, and
				// nothing reloads.
				View rb = rg_channel.getChildAt(checkedId);
				try{
					if(rb!=null){
						// The list is rebuilt from scratch with the same two queries initChannel
						// uses, and a new adapter replaces the old one.
						selectChannel =  channelList.get(checkedId).get("id").trim();
						ArrayList<HashMap<String, String>> groupList = new ArrayList<HashMap<String,String>>();
						ArrayList<ArrayList<HashMap<String, String>>> childList = new ArrayList<ArrayList<HashMap<String,String>>>();
						
				    	Cursor cursor2 = db.rawQuery("select * from category where FatherId='0' and ChannelId='"+selectChannel+"' order by viewindex desc,_id asc", null);
				    	while(cursor2.moveToNext()){
				    		HashMap<String,String>hashmap2 = new HashMap<String, String>();
				    		hashmap2.put("name", cursor2.getString(2).trim());
				    		hashmap2.put("id", cursor2.getString(1).trim());
				    		hashmap2.put("icon", cursor2.getString(3).trim());
				    		hashmap2.put("type", "category");
				    		groupList.add(hashmap2);
				    	}
				    	cursor2.close();
				    	
				    	for(int i=0;i<groupList.size();i++){
				    		ArrayList<HashMap<String, String>> sortList = new ArrayList<HashMap<String,String>>();
				    		Cursor cursor3 = db.rawQuery("select * from category where FatherId='"+groupList.get(i).get("id")+"' and ChannelId='0' order by viewindex desc,_id asc", null);
				    		while(cursor3.moveToNext()){
				    			HashMap<String,String>hashmap3 = new HashMap<String, String>();
				    			hashmap3.put("name", cursor3.getString(2).trim());
				    			hashmap3.put("id", cursor3.getString(1).trim());
				    			hashmap3.put("icon", cursor3.getString(3).trim());
				    			hashmap3.put("type", "sort");
				    			hashmap3.put("caname", groupList.get(i).get("name"));
				    			sortList.add(hashmap3);
				    		}
				    		cursor3.close();
				    		childList.add(sortList);
				    	}
				    	
						adapter_category = new AdapterGoodsCategory(getActivity(), groupList, childList,"FragDialogEditorGoods");
						lv_category.setAdapter(adapter_category);
						final int groupCount = adapter_category.getGroupCount();
						// Groups of the new adapter are expanded again, because setting an adapter
						// starts them collapsed.
						for(int i=0;i<groupCount;i++){
							lv_category.expandGroup(i);
						}
					}
				}catch(Exception e){
					
				}
				
			}
		});
	}
	
}
