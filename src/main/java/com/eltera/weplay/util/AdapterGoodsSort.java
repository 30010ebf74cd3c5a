/*
 * Grid adapter for the sorts inside one goods category, showing each sort's trimmed name and
 * reacting to a tap according to mFrom, the name of the screen that opened the list. A tap either
 * opens GoodsSearch with the sort as extras, or sets the sort on FragMainService and refreshes it.
 * It can also write the sort id and a label into the current GoodsPublish or ServicesPublish
 * screen. Every case except the GoodsSearch one then closes the dialog by simulating a back press.
 */
package com.eltera.weplay.util;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltera.fragment.FragMainService;
import com.eltera.weplay.GoodsPublish;
import com.eltera.weplay.GoodsSearch;
import com.eltera.weplay.R;
import com.eltera.weplay.ServicesPublish;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterGoodsSort extends BaseAdapter {
    private Context mContext;
    ArrayList<HashMap<String, String>> mList;
    String mFrom;
    SQLiteDatabase db;

    public AdapterGoodsSort(Context context, ArrayList<HashMap<String, String>> list, String mFrom) {
        mContext = context;
        mList = list;
        this.mFrom = mFrom;
    }

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        // Returns the sort's map itself.
        return mList.get(position);
    }

    public long getItemId(int position) {
        return mList.size();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        GViewHolder holder;
        if (convertView == null) {
            holder = new GViewHolder();
            // View lookups are cached in a GViewHolder tag, so recycled cells skip findViewById.
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_goods_category_sort, null, false);
            holder.tvname = (TextView) convertView.findViewById(R.id.tv_name);
            holder.icon=(ImageView)convertView.findViewById(R.id.iv_icon);
            holder.bt_selector=(LinearLayout)convertView.findViewById(R.id.bt_selector);

            convertView.setTag(holder);
        } else {
            holder = (GViewHolder) convertView.getTag();
        }

        try {
        	holder.tvname.setText(mList.get(position).get("name").trim());
        	
            // The listener is attached on each bind, so position matches the cell's current item.
            holder.bt_selector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                	if (mFrom.equals("FragGoodsCategory")) {
                    	
    					Bundle data = new Bundle();
    					data.putString("sort", mList.get(position).get("id"));
    					data.putString("sorttype", mList.get(position).get("type"));
    					data.putString("sortname", mList.get(position)
    							.get("name"));
    					Intent intent = new Intent(mContext,
    							GoodsSearch.class);
    					intent.putExtras(data);

    					mContext.startActivity(intent);
    				} else if (mFrom.equals("FragDialogService")) {

    					FragMainService.getInstance().sort = mList.get(position)
    							.get("id");
    					FragMainService.getInstance().sorttype = mList.get(position)
    							.get("type");
    					FragMainService.getInstance().refreshData();

    					onBack();

    				} else if (mFrom.equals("FragDialogEditorGoods")) {
    					// Acts only while a GoodsPublish instance exists; otherwise the tap
    					// changes nothing and the dialog stays open.
    					if(GoodsPublish.getInstance() != null) {
    						GoodsPublish.getInstance().sortid = mList.get(position)
        							.get("id");
    						// The label is the category name between == marks, a line break, then
    						// the sort name. A caname of "Books" and a name of "Novels" give
    						// "==Books==\nNovels".
    						GoodsPublish.getInstance().bt_selectsort
        							.setText("=="
        											+ mList.get(position)
        													.get("caname") + "=="
        											+ "\n"
        											+ (String) mList.get(position)
        													.get("name"));
        					onBack();
    					}
    					
    				} else if (mFrom.equals("FragDialogEditorService")) {
    					// Same steps as the goods branch, but for the current ServicesPublish
    					// screen.
    					if(ServicesPublish.getInstance() != null){
    						ServicesPublish.getInstance().sortid = mList.get(
    								position).get("id");
    						ServicesPublish.getInstance().bt_selectsort
    								.setText("=="
    										+ mList.get(position).get("caname")
    										+ "=="
    										+ "\n"
    										+ (String) mList.get(position).get(
    												"name"));

    						onBack();
    					}
    					
    				}
            	
                } catch (Exception e) {
                }
            }
        });
        }catch (Exception e) {
        }

        return convertView;
    }

    public static class GViewHolder{
        TextView tvname;
        ImageView icon;
        LinearLayout bt_selector;
    }


    // Simulates a back key press off the UI thread to close the current screen
    public void onBack() {
		// sendKeyDownUpSync cannot be called from the main thread, so it runs on a new thread, and
		// errors are only logged.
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
