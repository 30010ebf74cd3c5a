/*
 * Shows a dialog for picking a service category: channel radio buttons on top, and below them an
 * expandable list of top-level categories, each with its sub-categories. It lists channels with ID
 * 40 or above and always shows the radio row. onCreate opens the local SQLite database first.
 * onCreateView then calls initChannel to build the buttons and load the first channel, and
 * setListener to reload the list on each channel change. Each radio button's id equals its
 * position in channelList, which is how a checked button is mapped back to its channel id.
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

public class FragDialogEditorServiceCategory extends DialogFragment{
	
	RadioGroup rg_channel;
	ExpandableListView lv_category;
	
	SQLiteDatabase db;
	JSONArray jsonCategory;
	JSONArray jsonChannel;
	/**
	 * Id of the channel currently listed. It comes from the first channel row at start and from
	 * the checked button afterwards. With no channel rows it stays null, and the category query
	 * then compares ChannelId with the text null.
	 */
	String selectChannel = null;
	/**
	 * Channel maps kept in the same order as the radio buttons, so button id i reads
	 * channelList.get(i).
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
        
        // Opened here because initChannel reads from it during onCreateView.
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
        // Buttons are added and the first is checked before the listener exists, so that first
        // selection does not trigger a reload.
        initChannel(inflater);
        setListener();
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().getAttributes().gravity = 119;
        return v_forum_category;
}
	
	public void initChannel(LayoutInflater inflater){
		// Any exception ends the build early, and whatever buttons and list entries were already
		// added remain.
		try{
			// Columns are read by position from select *: 1 is the id, 2 the name and 3 the icon.
			// Rows are ordered by viewindex, highest first.
			Cursor cursor = db.rawQuery("select * from channel where ID>=40 and ID<>28  order by viewindex desc", null);
			int curint = 0;
	    	while(cursor.moveToNext()){
	    		RadioButton rb = (RadioButton)inflater.inflate(R.layout.item_radio_button_goods_channel, null);  
	    		// The button id is the row index, not the channel id. For example, the third
	    		// channel returned gets id 2, and the listener reads channelList.get(2).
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
			
	    	// Top-level categories have FatherId '0' and carry the selected channel's id.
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
	    		// Children are looked up by parent id with ChannelId '0', and each one records its
	    		// parent's name under caname. One list is added per group, even when empty, so
	    		// childList and groupList stay index-aligned.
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
	    	
			adapter_category = new AdapterGoodsCategory(getActivity(), groupList, childList,"FragDialogEditorService");
			lv_category.setAdapter(adapter_category);
			final int groupCount = adapter_category.getGroupCount();
			// All groups are expanded so every sub-category is visible at once.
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
				// checkedId equals the button's position, so getChildAt finds it directly. A null
				// result means the id is not one of those positions, and the list is left
				// unchanged.
				View rb = rg_channel.getChildAt(checkedId);
				try{
					if(rb!=null){
						// The same two queries as initChannel rebuild the groups and children, and
						// a fresh adapter replaces the current one.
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
				    	
						adapter_category = new AdapterGoodsCategory(getActivity(), groupList, childList,"FragDialogEditorService");
						lv_category.setAdapter(adapter_category);
						final int groupCount = adapter_category.getGroupCount();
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
