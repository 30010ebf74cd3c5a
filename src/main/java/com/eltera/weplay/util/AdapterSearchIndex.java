/*
 * Fills the sort-option popup of a goods or shop search screen, one row per map, showing "name"
 * and keeping "index". A row click reaches the screen through its getInstance and stores the
 * index. It then copies the name into search_index, dismisses popup_index and calls bindData, so
 * the search runs again with the chosen option.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltera.weplay.GoodsSearch;
import com.eltera.weplay.R;
import com.eltera.weplay.ShopSearch;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 搜索排序 (GoodsSearch, ShopSearch): name and index. A click sets the screen's index, shows the name,
 * closes the popup and searches again; mFrom names the screen.
 */
public class AdapterSearchIndex extends BaseAdapter {
	private ArrayList<HashMap<String, String>> mList;
	private static LayoutInflater inflater = null;
	/**
	 * Must be exactly "GoodsSearch" or "ShopSearch". Any other value makes a row click do nothing,
	 * and null makes it throw.
	 */
	String mFrom;

	public AdapterSearchIndex(Activity a, ArrayList<HashMap<String, String>> d, String from) {
		mList = d;
		mFrom = from;
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null)
			vi = inflater.inflate(R.layout.item_search_index, null);
		TextView tv_name = (TextView) vi.findViewById(R.id.tv_name);

		// Final so the click listener can read this row's map. Each call sets a new listener, so a
		// recycled row always acts on its current item.
		final HashMap<String, String> _list = mList.get(position);
		tv_name.setText(_list.get("name"));
		vi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFrom.equals("GoodsSearch")) {
					GoodsSearch search = GoodsSearch.getInstance();
					// The index, label and popup are all handled before bindData is called, so
					// that call already sees the chosen values.
					search.index = _list.get("index");
					search.search_index.setText(_list.get("name"));
					search.popup_index.dismiss();
					search.bindData();
				} else if (mFrom.equals("ShopSearch")) {
					ShopSearch search = ShopSearch.getInstance();
					search.index = _list.get("index");
					search.search_index.setText(_list.get("name"));
					search.popup_index.dismiss();
					search.bindData();
				}
			}
		});
		return vi;
	}
}
