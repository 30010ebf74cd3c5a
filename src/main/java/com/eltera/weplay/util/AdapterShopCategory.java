/*
 * Binds category maps to icon-and-name cells and, on a tap, hands the chosen category id to one of
 * two fragment singletons and then simulates a back press. The constructor's _from string picks
 * the target: "FragShopCategory" drives FragMainShopping, "FragDialogForum" drives FragMainForum,
 * and any other value makes taps do nothing. Icons are looked up by the drawable name stored under
 * "icon".
 */
package com.eltera.weplay.util;

import android.app.Instrumentation;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltera.fragment.FragMainForum;
import com.eltera.fragment.FragMainShopping;
import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterShopCategory extends BaseAdapter {

	private Context mContext;
	ArrayList<HashMap<String, String>> mList;
	SQLiteDatabase db;
	String mFrom;

	public AdapterShopCategory(Context context,ArrayList<HashMap<String, String>> mList,String _from) {
		mContext = context;
		this.mList = mList;
		this.mFrom =_from;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mList.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final GViewHolder holder;
		if (convertView == null) {
			holder = new GViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_shop_categroy, null, false);
			holder.tvname = (TextView) convertView.findViewById(R.id.tv_name);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.bt_selector = (LinearLayout) convertView
					.findViewById(R.id.bt_selector);
			convertView.setTag(holder);
		} else {
			holder = (GViewHolder) convertView.getTag();
		}

		// getIdentifier returns 0 when no drawable has that name. A null "icon" or "name" throws
		// inside this try, and the catch skips the rest of the binding, including attaching the
		// listener.
		try {
			int rId = mContext
					.getResources()
					.getIdentifier(
							mList.get(position).get("icon").trim(),
							"drawable",
							mContext.getPackageName());
			holder.icon.setImageResource(rId);
			holder.tvname.setText(mList.get(position).get("name").trim());
			
			//设置itemOnClick
			holder.bt_selector.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{
						if(mFrom.equals("FragShopCategory")){
							// The trimmed id is stored as typeid before refreshData is called, and
							// the back press comes only after both.
							FragMainShopping.getInstance().typeid = mList.get(position).get("id").trim();
							FragMainShopping.getInstance().refreshData();
							onBack();
						}else if(mFrom.equals("FragDialogForum")){
							FragMainForum.getInstance().typeid = mList.get(position).get("id").trim();
							FragMainForum.getInstance().refreshData();
							onBack();
						}
					}catch (Exception e) {
					}
				}
			});

		} catch (Exception e) {

		}
		return convertView;
	}

	public static class GViewHolder {
		ImageView icon;
		TextView tvname;
		LinearLayout bt_selector;
	}
	
	// Simulates a press of the back key.
	public void onBack() {
		// Uses a new thread because Instrumentation's synchronous key injection refuses to run on
		// the app's main thread; a failure is only logged.
		new Thread() {
			@Override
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

}
