/*
 * Builds one list row per map in the list passed in, and the map's "type" value picks which of
 * three layouts the row shows. The constructor works out an icon size from the window width and
 * sets up a corner-rounding image loader that all rows share. getView then fills the title, tip,
 * price and icon views from the map's entries. Each recognised type shows its own mix of image
 * icon, text icon, price box and cover image, so every branch sets the visibility of those views
 * itself.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterHuntUser extends BaseAdapter{
    private Activity activity;
    private ArrayList<HashMap<String, String>> mList;
    private static LayoutInflater inflater=null;
    public ImageLoaderCorner imageLoader ;
    int iconWidth = 0;

    public AdapterHuntUser(Activity hostActivity,ArrayList<HashMap<String, String>> _list) {
        activity = hostActivity;
        mList=_list;
        inflater = (LayoutInflater)activity. getSystemService (Context. LAYOUT_INFLATER_SERVICE );
        
        // The icon width grows with the window width, using integer division: a 1080-wide window
        // gives (1080-320)/8+65 = 95+65 = 160, and a 720-wide window gives 50+65 = 115.
        iconWidth=(Common.getWindowWidth(activity)-320)/8+65;
    	
        imageLoader = new ImageLoaderCorner(activity,iconWidth);
    	// The corner radius is one fifth of the icon width, for example 160*10/50 = 32, or
    	// 115*10/50 = 23.
    	int corner=iconWidth*10/50;
        imageLoader.setCorner(corner);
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
        View vi=convertView;
        // Recycled rows are reused as they are, so each branch must reset every view it relies on,
        // or the row keeps text and visibility from an earlier item; a type matching none of the
        // three values leaves a recycled row's old contents in place.
        if(convertView==null)

        	vi = inflater.inflate(R.layout.item_hunt_user, null);
 
        TextView tv_title=(TextView) vi.findViewById(R.id.tv_title);
        TextView tv_tips=(TextView) vi.findViewById(R.id.tv_tips);
        TextView tv_price=(TextView) vi.findViewById(R.id.tv_price);
        ImageView iv_icon=(ImageView) vi.findViewById(R.id.iv_icon);
        ImageView iv_cover=(ImageView) vi.findViewById(R.id.iv_cover);
        
        TextView tv_icon=(TextView) vi.findViewById(R.id.tv_icon);
        LinearLayout ll_icon_box=(LinearLayout) vi.findViewById(R.id.ll_icon_box);

        new HashMap<String, String>();
        HashMap<String, String> _list;
        _list = mList.get(position);
       
        if(_list.get("type").equals("商品")){    
        	tv_title.setText("寻获一个商品宝藏");
        	// The tip depends on two string flags: claimable and not yet received shows the claim
        	// prompt, claimable and received shows the hunt date, and any istimereceive value
        	// other than "true" shows the expired text.
        	if(_list.get("istimereceive").equals("true")){
        		if(_list.get("isreceived").equals("false"))
        			tv_tips.setText("即将过期，点击领取");
        		else
        			tv_tips.setText("日期："+_list.get("huntdate"));
        	}
        	else
        		tv_tips.setText("已经过期");
        	
        	// A goods row shows only the cover image loaded from goodscover, and hides the price
        	// box and the text icon.
        	tv_icon.setVisibility(View.GONE);
        	iv_icon.setVisibility(View.VISIBLE);
        	ll_icon_box.setVisibility(View.GONE);
        	iv_cover.setVisibility(View.VISIBLE);
        	
        	imageLoader.DisplayImage(_list.get("goodscover"),iv_cover);
        }else if(_list.get("type").equals("红包")){ 
        	tv_title.setText("寻获一个红包宝藏");
        	tv_tips.setText("日期："+_list.get("huntdate"));
        	// The price is set only in this branch; the other two types hide or overwrite the icon
        	// box contents instead.
        	tv_price.setText("￥"+_list.get("price"));
        	iv_icon.setImageResource(R.drawable.icon_white_redbag);        	
        	tv_icon.setVisibility(View.GONE);
        	iv_icon.setVisibility(View.VISIBLE);
        	ll_icon_box.setVisibility(View.VISIBLE);
        	iv_cover.setVisibility(View.GONE);
        	
        }else if(_list.get("type").equals("积分")){ 
        	tv_title.setText("寻获一个积分宝藏");
        	tv_tips.setText("日期："+_list.get("huntdate"));
        	
        	iv_icon.setVisibility(View.GONE);
        	tv_icon.setVisibility(View.VISIBLE);
        	// A points row swaps the image icon for text made of a label, a newline, and the map's
        	// price value.
        	tv_icon.setText("+积分\n"+_list.get("price"));        	      	
        	ll_icon_box.setVisibility(View.VISIBLE);
        	iv_cover.setVisibility(View.GONE);     
        }
         
        return vi;
    }       
}
