/*
 * Binds a list of topic records, each a map of string fields, to rows inflated from item_topic for
 * a list view. getView reuses rows through a Holder kept in the view tag. It then fills the text,
 * cover, avatar and sex icon from the map at that position, and hides the cover and summary when
 * their values are blank. Tapping a row's bt_selector opens the Topic activity with that row's
 * "id". ToDBC is a standalone static helper and is not used by getView.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltera.weplay.R;
import com.eltera.weplay.Topic;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterTopic extends BaseAdapter {
	private Context mContext;
	ImageLoader imageLoader2;
	ImageLoaderCorner imageLoader;
	/**
	 * The caller's list itself, not a copy, so every method reads the caller's current contents by
	 * position each time it runs.
	 */
	ArrayList<HashMap<String, String>> mList;
	SQLiteDatabase db;
	
	public AdapterTopic(Context context,ArrayList<HashMap<String, String>> list){
		mContext = context;
		mList = list;
		// Avatar loader, built with 100 and given a corner of 50, used for the photo field; cover
		// images go through the Universal Image Loader singleton instead.
		imageLoader = new ImageLoaderCorner(context, 100);
		imageLoader.setCorner(50);
		imageLoader2 = new ImageLoader(context,200);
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

	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups; it is stored as
	 * the row's tag.
	 */
	public static class Holder{
		TextView tv_title;
		TextView tv_summary;
		ImageView iv_sex;
		ImageView iv_photo;
		TextView tv_distance;
		TextView tv_comments;
		ImageView iv_cover;
		TextView tv_username;
		TextView tv_favorites;
		TextView tv_pubdate;
		LinearLayout bt_selector;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holder;
		
		// A null convertView means there is no row to recycle, so item_topic is inflated and its
		// Holder built; otherwise the Holder saved in the tag already points at that row's
		// children.
		if(convertView == null){
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_topic, null,false);
			
			holder.tv_comments = (TextView) convertView.findViewById(R.id.tv_comments);
			holder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
			holder.tv_favorites = (TextView) convertView.findViewById(R.id.tv_favorites);
			holder.tv_summary = (TextView) convertView.findViewById(R.id.tv_summary);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
			holder.iv_cover = (ImageView) convertView.findViewById(R.id.iv_cover);
			holder.iv_photo =  (ImageView) convertView.findViewById(R.id.iv_photo);
			holder.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
			holder.bt_selector = (LinearLayout) convertView.findViewById(R.id.bt_selector);
			holder.tv_pubdate = (TextView) convertView.findViewById(R.id.tv_pubdate);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		
		// Every field is read with get(...).trim(), so a missing key yields null and a
		// NullPointerException; the catch logs it and returns the row, with fields not yet reached
		// still showing what the recycled row held before.
		try {
			
			 // Visibility is set in both branches because a recycled row may keep the previous
			 // item's state; for example a blank cover after a row that had one must be hidden
			 // again.
			 if (!mList.get(position).get("cover").trim().equals("")) {
				holder.iv_cover.setVisibility(View.VISIBLE);
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
						mList.get(position).get("cover")
								.trim(), holder.iv_cover);
			 } else {
				holder.iv_cover.setVisibility(View.GONE);
			 }
			 imageLoader.DisplayImage(mList.get(position).get("photo").trim(),
					 holder.iv_photo);
			 holder.tv_username.setText(mList.get(position).get("username").trim());
			 holder.tv_title.setText(mList.get(position).get("title").trim()); 
			 if(mList.get(position).get("summary").trim().equals("")){
				 holder.tv_summary.setVisibility(View.GONE);
			 }else{
				 holder.tv_summary.setText(mList.get(position).get("summary")
						 .trim());
			     holder.tv_summary.setVisibility(View.VISIBLE);
			 }
			 holder.tv_favorites.setText(mList.get(position).get("favorites")
					 .trim());
			 holder.tv_comments.setText(mList.get(position).get("comments")
					    .trim());
			 // The distance string is shown as is with km appended, e.g. "3.2" becomes "3.2km"; no
			 // number parsing happens.
			 holder.tv_distance.setText(mList.get(position).get("distance")
					    .trim()+"km");
			 holder.tv_pubdate.setText(Common.DateFomat(mList.get(position).get("pubdate").trim()));
				
			 // Only an exact "女" after trimming selects the female icon; any other value,
			 // including an empty one, falls to the male icon.
			 if (mList.get(position).get("sex").trim().equals("女")) {
				 holder.iv_sex.setImageResource(R.drawable.icon_female);
			 }else {
				 holder.iv_sex.setImageResource(R.drawable.icon_male);
			 }
			 // A new listener replaces the previous one on every bind; it captures position and
			 // reads the id from mList only when tapped.
			 holder.bt_selector.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
						    Bundle bundle = new Bundle();
					        bundle.putString("id",mList.get(position).get("id"));
					        Intent intent = new Intent(mContext,Topic.class);
					        intent.putExtras(bundle);
					        mContext.startActivity(intent);
						} catch (Exception e) {
							
						}
						
					}
				});
		} catch (Exception ex) {
			Log.e("==5==", ex.getMessage() + "");
		}	
		
		return convertView;
	}
	
    // Converts full-width characters to their half-width equivalents
    public static String ToDBC(String input) {  
        // Works on a copy of the chars: 12288, the ideographic space, becomes 32, and codes 65281
        // to 65374 shift down by 65248, so full-width A (65313) becomes 65 and full-width ~
        // (65374) becomes 126; 65280 itself and everything else is left unchanged.
        char[] c = input.toCharArray();  
        for (int i = 0; i< c.length; i++) {  
          if (c[i] == 12288) {  
            c[i] = (char) 32;  
            continue;  
          }   
          if (c[i]> 65280&& c[i]< 65375)  
             c[i] = (char) (c[i] - 65248);    
        }  
        return new String(c);  
     } 

	
	
}
