/*
 * Lists saved login users, showing each name with its decrypted email and a round photo. A row's
 * delete button drops that user from both the local login_user table and the shown list. Deletion
 * builds a new adapter on the same list and rebinds it to the ListView passed in, so the caller
 * must hand over the ListView this adapter backs.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterLoginUsers extends BaseAdapter {
	private ArrayList<HashMap<String, String>> data;
	private static LayoutInflater inflater = null;
	public ImageLoaderCorner imageLoader;
	private Activity activity;
	SQLiteDatabase db;
	AdapterLoginUsers adapter;
	ListView lv_users;
	int iconWidth = 0;

	public AdapterLoginUsers(Activity act, ArrayList<HashMap<String, String>> list, AdapterLoginUsers _adapter, ListView _lv_users) {
		activity = act;
		data = list;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Opens the judb database file in the app's private files directory; the delete listeners
		// run their statements on this connection.
		db = SQLiteDatabase.openOrCreateDatabase(activity.getFilesDir().toString() + "/judb", null);
		// The icon grows by one pixel per 8 pixels of window width over 320, plus 65; a 720 px
		// window gives (720-320)/8+65 = 115.
		iconWidth = (Common.getWindowWidth(activity) - 320) / 8 + 65;
		imageLoader = new ImageLoaderCorner(activity, iconWidth);
		// The radius is half the icon width (57 for 115), which rounds the square photo to nearly
		// a circle.
		int corner = iconWidth / 2;
		imageLoader.setCorner(corner);
		adapter = _adapter;
		lv_users = _lv_users;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.item_login_user, null);
		TextView tv_name = (TextView) vi.findViewById(R.id.tv_name);
		ImageView ivc_photo = (ImageView) vi.findViewById(R.id.ivc_photo);
		ImageView bt_delete = (ImageView) vi.findViewById(R.id.bt_delete);

		HashMap<String, String> _list = new HashMap<String, String>();
		_list = data.get(position);
		// Captured as final so the click listener deletes the table row of the user this row was
		// bound to.
		final String userid = _list.get("userid");
		try {
			// The email is decrypted only for display. If decryption or image loading throws, the
			// empty catch skips the rest of the binding, so no new delete listener is set on this
			// row.
			tv_name.setText(_list.get("name") + "\n" + AESCipher.decrypt("JU", _list.get("email")));
			imageLoader.DisplayImage(_list.get("photo"), ivc_photo);
			bt_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					db.execSQL("delete from login_user where UserId=?", new Object[] { userid });
					// Removes by the position captured at bind time, so the in-memory list shrinks
					// in step with the table row just deleted.
					data.remove(position);
					// A new adapter over the same list is set on the ListView so every row is
					// rebound with its new position.
					adapter = new AdapterLoginUsers(activity, data, adapter, lv_users);
					lv_users.setAdapter(adapter);
					adapter.notifyDataSetInvalidated();
				}
			});
		} catch (Exception e) {
		}
		return vi;
	}
}
