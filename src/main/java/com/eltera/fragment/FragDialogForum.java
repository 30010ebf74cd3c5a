/*
 * Shows a dialog with a grid of forum types loaded from a bundled JSON resource. Each entry's id,
 * name and icon go into typeList, which is handed to AdapterShopCategory along with a fixed tag
 * naming this screen. A back button inside the layout dismisses the dialog. The two onBack methods
 * simulate a hardware back press from a background thread, and the second one also starts the Main
 * activity afterwards.
 */
package com.eltera.fragment;

import android.app.Instrumentation;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.eltera.weplay.Main;
import com.eltera.weplay.R;
import com.eltera.weplay.util.AdapterShopCategory;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.GridViewCustomer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class FragDialogForum extends DialogFragment implements View.OnClickListener{
	
	GridViewCustomer gv_category;
	
	SQLiteDatabase db;
	
	View view;

	/**
	 * One map per JSON entry, with keys id, name and icon, in the order the resource lists them.
	 */
	ArrayList<HashMap<String, String>> typeList = new ArrayList<HashMap<String, String>>();
	
	DialogFragment dialog;
	
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Kept so the anonymous back-button listener can dismiss this dialog.
        dialog = this;
        
        setStyle(DialogFragment.STYLE_NORMAL,R.style.loading_dialog);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.popup_frag_forum_category, container, false);
        
        LinearLayout bt_goback = (LinearLayout)view.findViewById(R.id.bt_popup_goback);
        bt_goback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(dialog!=null){
					dialog.dismiss();
				}
			}
		});
        gv_category = (GridViewCustomer)view.findViewById(R.id.gv_category);
        gv_category.setHorizontalSpacing(1);
        gv_category.setVerticalSpacing(1);
        
        try {
			// The resource must hold a JSON array of objects, each with id, name and icon fields.
			// Bad JSON or a missing field throws, the exception is caught below, and the grid is
			// left with no adapter even if some entries were already read.
			InputStream inputStream=getResources().openRawResource(R.raw.forumtype);
			String jsonStr = Common.getStringFromInputStream(inputStream);
			JSONArray jsonArray = new JSONArray(jsonStr);
			for(int i=0;i<jsonArray.length();i++){
            	HashMap<String,String> map = new HashMap<String, String>();
            	map.put("id", jsonArray.getJSONObject(i).getString("id").trim());
            	map.put("name", jsonArray.getJSONObject(i).getString("name").trim());
            	map.put("icon", jsonArray.getJSONObject(i).getString("icon").trim());
            	typeList.add(map);
            }
            AdapterShopCategory adapter = new AdapterShopCategory(getActivity(), typeList, "FragDialogForum");
            // The adapter is set only after every entry has been read, so the grid never shows a
            // partial list.
            gv_category.setAdapter(adapter);
		} catch (Exception e1) {
		}
        
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().getAttributes().gravity = 119;
        return view;
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			
		}
	}
	
	/**
	 * 模拟返回键
	 */
	public void onBack(){
		new Thread(){
			public void run(){
				try{
					// sendKeyDownUpSync blocks until the key is handled and cannot be called from
					// the main thread, so it runs on this new thread.
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
				}catch(Exception e){
					Log.e("Exception when onBack", e.toString());
				}
			}
		}.start();
	}
	public void onBack(String intentClass,String purviewClass){
		new Thread(){
			public void run(){
				try{
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
					
					// getActivity() is called from the background thread after the back press. If
					// the fragment is no longer attached by then, it returns null, building or
					// starting the intent throws, and the exception is logged instead.
					Intent intent = new Intent(getActivity(), Main.class);
					getActivity().startActivity(intent);
				}catch(Exception e){
					Log.e("Exception when onBack", e.toString());
				}
			}
		}.start();
	}
}
