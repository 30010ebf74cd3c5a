/*
 * Fills a grid of emoticon buttons from maps carrying an "id" and an "emo" code. Each picture is
 * the drawable named "e" plus the id, and a tap writes the matching code into the EditText passed
 * to the constructor.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterEmotions extends BaseAdapter {

	private static LayoutInflater inflater = null;
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	EditText et_emo;
	HorizontalScrollView hsv;

	public AdapterEmotions(Activity activity,
			ArrayList<HashMap<String, String>> data, EditText _et_emo,
			HorizontalScrollView hsv) {
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.et_emo = _et_emo;
		this.hsv = hsv;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are reused, so the click listener is set again on every bind to capture the current
		// position.
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.item_emotions, null);

		LinearLayout bt_emo = (LinearLayout) vi
				.findViewById(R.id.bt_emoticons);
		ImageView iv_emo = (ImageView) vi.findViewById(R.id.iv_emoticons);

		HashMap<String, String> _list = new HashMap<String, String>();
		_list = data.get(position);
		// For an id of "12", this looks up the drawable named e12 in this app's package.
		int imageResId = activity.getResources().getIdentifier(
				"e" + _list.get("id"), "drawable", activity.getPackageName());
		iv_emo.setImageResource(imageResId);

		// Inserts the emoticon code at the cursor, or appends it when the field has no focus
		bt_emo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (et_emo.isFocused()) {
					// The code is inserted at the start of the selection, so any selected text
					// stays and the code goes before it.
					int index = et_emo.getSelectionStart();
					Editable editable = et_emo.getText();
					editable.insert(index, data.get(position).get("emo"));
				} else {
					et_emo.append(data.get(position).get("emo"));
				}
			}
		});

		return vi;
	}

}
