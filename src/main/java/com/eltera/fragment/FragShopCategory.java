/*
 * Shows shop categories from a JSON array bundled as a raw resource in a grid of GridViewCustomer
 * cells. The view is inflated and filled only on the first onCreateView and is reused afterwards,
 * being detached from its old parent before it is returned. newInstance stores an index in the
 * arguments, which onCreateView reads into mCurIndex. The onBack methods send a Back key press
 * from a background thread, and the second one also starts Main.
 */
package com.eltera.fragment;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltera.weplay.R;
import com.eltera.weplay.util.AdapterShopCategory;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.GridViewCustomer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class FragShopCategory extends Fragment implements View.OnClickListener{
	
	private static final String FRAGMENT_INDEX = "fragment_index";
	private final int FIRST_FRAGMENT = 0;
	private final int SECOND_FRAGMENT = 1;
	private boolean isPrepared;
	private boolean mHasLoadedOnce;
	/**
	 * The value stays -1 when no arguments were set, and becomes 0 when the arguments lack the
	 * key.
	 */
	private int mCurIndex = -1;
	
	View view;
	GridViewCustomer gv_category;
	ArrayList<HashMap<String, String>> typeList = new ArrayList<HashMap<String, String>>(); 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Parsing and adapter setup run once, because the cached view keeps its adapter across
		// view recreation.
		if (view == null) {
			view = inflater.inflate(R.layout.page_frag_category_shop, container,false);
			gv_category = (GridViewCustomer)view.findViewById(R.id.gv_category);
			gv_category.setHorizontalSpacing(1); // 设置横向间隔
			gv_category.setVerticalSpacing(1); // 设置纵向间隔
			
			Bundle bundle = getArguments();
			if (bundle != null) {
			    mCurIndex = bundle.getInt(FRAGMENT_INDEX, FIRST_FRAGMENT);
			}
			
			// Any failure while reading or parsing leaves the grid without an adapter, and nothing
			// is shown or logged.
			try{
				InputStream is = getResources().openRawResource(R.raw.shoptype);
				String resultString = "";
				resultString = Common.getStringFromInputStream(is);
				 
				JSONArray jsonArray = new JSONArray(resultString);
				for(int i=0; i<jsonArray.length(); i++){
					HashMap<String, String> map = new HashMap<String, String>();
					// Every field is trimmed, and each object must contain id, name and icon or
					// getString throws.
					map.put("id", jsonArray.getJSONObject(i).getString("id").trim());
					map.put("name", jsonArray.getJSONObject(i).getString("name").trim());
					map.put("icon", jsonArray.getJSONObject(i).getString("icon").trim());
					typeList.add(map);
				}
				
				AdapterShopCategory adapter = new AdapterShopCategory(getActivity(),typeList,"FragShopCategory");
				gv_category.setAdapter(adapter); 
				
			}catch(Exception ex){ 
				
			}
 
		}
		// The cached view can still belong to the previous container, and adding a view that
		// already has a parent throws IllegalStateException.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}
	
	public static FragShopCategory newInstance(int index) {
		Bundle args = new Bundle();
		args.putInt(FRAGMENT_INDEX, index);
		FragShopCategory fragment = new FragShopCategory();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
	}
		
	public void onBack() {
        // Instrumentation's synchronous key methods cannot be called on the main thread, so the
        // key press is sent from a new thread.
        new Thread() {
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                } catch (Exception e) {
                    Log.e("Exception when onBack", e.toString());
                }
            }
        }.start();
    }
	
	public void onBack(String name, String value) {
		
		new Thread() {
			public void run() {
				try {
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
					// The Main screen is started only after the Back key event has been sent.
					Intent intent = new Intent(getActivity(), com.eltera.weplay.Main.class);
					getActivity().startActivity(intent);
	               
				} catch (Exception e) {
					Log.e("Exception when onBack", e.toString());
				}
			}
		}.start();
	}
	 

}
