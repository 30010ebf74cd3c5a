/*
 * Builds list rows for entries keyed by itemtype, itemid and type, and keeps a local SQLite table,
 * user_index, in step with taps on them. The constructor opens the database file judb in the app's
 * files directory, reads login state through SharedPreferenceUtil, and sizes a corner-rounding
 * image loader from the window width. getView fills each row from its map and wires two taps: a
 * row tap that bumps a use counter and opens the matching screen, and a toggle that marks one
 * entry as the home window. The toggle updates both the table and the shared in-memory list, then
 * rebuilds the adapter on Main's list view.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.weplay.Group;
import com.eltera.weplay.Main;
import com.eltera.weplay.R;
import com.eltera.weplay.Shop;
import com.eltera.weplay.User;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterIndexCustomers extends BaseAdapter{
	String				TAG = "==customers adapter==";
    private Activity activity;
    private ArrayList<HashMap<String, String>> mList;
    private static LayoutInflater inflater=null;
    AdapterIndexSystem adapter;
    SQLiteDatabase db;  
	SharedPreferenceUtil spUtil;
	PopupWindow popupWindow;
	GridView gv_index_system;

	public ImageLoaderCorner imageLoader ;
    int iconWidth = 0;
    public AdapterIndexCustomers(Activity hostActivity,ArrayList<HashMap<String, String>> list) {
        activity = hostActivity;
        mList=list;
        inflater = (LayoutInflater)activity. getSystemService (Context. LAYOUT_INFLATER_SERVICE );
        // openOrCreateDatabase creates the judb file in the app's files directory if it does not
        // exist yet.
        db = SQLiteDatabase.openOrCreateDatabase(activity.getFilesDir().toString() + "/judb", null);       

        spUtil=new SharedPreferenceUtil(activity, "loginState");
        // Same sizing rule as elsewhere: a 1080-wide window gives an icon width of 160 and a
        // corner of 160*10/50 = 32.
        iconWidth=(Common.getWindowWidth(activity)-320)/8+65;
    	
        imageLoader = new ImageLoaderCorner(activity,iconWidth);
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
        // A recycled view is reused, and both click listeners are registered again for each bind,
        // so the new listeners replace the ones from the row's earlier item.
        if(convertView==null){
      
        	vi = inflater.inflate(R.layout.item_index_customer, null);

        }        
        ImageView ivc_photo=(ImageView) vi.findViewById(R.id.ivc_photo);
        TextView tv_title=(TextView) vi.findViewById(R.id.tv_title);
        TextView tv_tips=(TextView) vi.findViewById(R.id.tv_tips);
        TextView tv_location=(TextView) vi.findViewById(R.id.tv_location_distance);
        LinearLayout layout=(LinearLayout) vi.findViewById(R.id.ll_title_box);
        ImageView iv_title_icon=(ImageView) vi.findViewById(R.id.iv_title_icon);
        LinearLayout layout1=(LinearLayout) vi.findViewById(R.id.ll_tips_box);
        LinearLayout ll_location_box=(LinearLayout) vi.findViewById(R.id.ll_location_box);
         
        RelativeLayout rl_itemclick=(RelativeLayout) vi.findViewById(R.id.rl_itemclick);
        final ImageView bt_setindex=(ImageView) vi.findViewById(R.id.bt_setindex);
        ImageView view=(ImageView) vi.findViewById(R.id.bt_goright);

        new HashMap<String, String>();
        final HashMap<String, String> _list =mList.get(position);
         
        // These keys must be present in every map, since calling trim on a missing value throws a
        // NullPointerException.
        final String _isindex=_list.get("isindex").trim();
        		_list.get("state").trim();
        final String _itemtype=_list.get("itemtype").trim();
        final String _itemid=_list.get("itemid").trim();
        final String _type=_list.get("type").trim();
        final String _itemtitle=_list.get("itemtitle").trim();

        rl_itemclick.setOnClickListener(new OnClickListener() { 
        	public void onClick(View v) {
        		// The use counter goes up first, for the row matching this user id, itemtype,
        		// itemid and type. Then Group, Shop or User opens with extras id and from="main".
        		// An itemtype other than those three still bumps the counter but opens nothing.
        		db.execSQL("update user_index set ItemIndex=ItemIndex+1  where UserId=? and  ItemType=? and ItemId=? and Type=? ",
        				new Object[]{spUtil.getUserId().trim(), _itemtype, _itemid, _type});
        		Bundle data = new Bundle();
				data.putString("id", _itemid);
				data.putString("from", "main");
				if (_itemtype.equals("group")) {
					Intent i = new Intent(activity, Group.class);
					i.putExtras(data);
					activity.startActivity(i);
				} else if (_itemtype.equals("shop")) {
					Intent i = new Intent(activity, Shop.class);
					i.putExtras(data);
					activity.startActivity(i);
				} else if (_itemtype.equals("user")) {
					Intent i = new Intent(activity, User.class);
					i.putExtras(data);
					activity.startActivity(i);
				}					
        	}        	
        }); 
        
        // The green or gray icon reflects the isindex value captured when the row was bound.
        if(_isindex.equals("true"))
        	bt_setindex.setImageResource(R.drawable.icon_setindex_green);
        else
        	bt_setindex.setImageResource(R.drawable.icon_setindex_gray);
        
        // icons with an http:// prefix are remote images, others are local drawable names
        if(!_list.get("itemicon").trim().replace("http://", "").equals(_list.get("itemicon").trim())){

	    	imageLoader.setPreLoadingImageResource(R.drawable.icon_loading_gray);
	    	imageLoader.DisplayImage(_list.get("itemicon").trim(), ivc_photo);
        }else{
        	ivc_photo.setImageResource(ResourceUtil.getDrawableId(activity, _list.get("itemicon").trim()));
        }
        		
        final HashMap<String, String> map=_list;
        bt_setindex.setOnClickListener(new OnClickListener() {
        	// The listener keeps its own copy of the flag, so repeated taps on the same row
        	// alternate between the two branches without rebinding.
        	String isindex=_isindex;
			@Override
			public void onClick(View arg0) {
				if(isindex.equals("true")){
					bt_setindex.setImageResource(R.drawable.icon_setindex_gray);
					// Turning the toggle off clears IsIndex on all of this user's rows, so no
					// entry stays marked. In memory, only this row's map changes.
					db.execSQL("update user_index set IsIndex='false'  where UserId=? ", new Object[]{spUtil.getUserId()});
					isindex="false";
					map.put("isindex", "false");
					Common.createToastDialog(activity, "启用默认主页窗口", 2000, false).show();
				}
				else{
					bt_setindex.setImageResource(R.drawable.icon_setindex_green);
					// Every row for the user is cleared before this entry's rows are set, so no
					// earlier choice stays true in the table.
					db.execSQL("update user_index set IsIndex='false'  where UserId=? ", new Object[]{spUtil.getUserId()});
					db.execSQL("update user_index set IsIndex='true'  where UserId=? and ItemType=? and ItemId=? and Type=?",
							new Object[]{spUtil.getUserId(), _itemtype, _itemid, _type});
					// The in-memory list mirrors the table: every map is set to false, then this
					// one to true. A new adapter is set on Main's list view and scrolled to this
					// position, so other rows' icons turn gray while the list stays at the tapped
					// row.
					for(int i=0;i<mList.size();i++){
						HashMap<String, String> tempMap=new HashMap<String, String>();
						tempMap=mList.get(i);
						tempMap.put("isindex", "false");
						mList.set(i, tempMap);
					}
					map.put("isindex", "true");
					mList.set(position,map);
					AdapterIndexCustomers adapter_customers=new AdapterIndexCustomers(activity, mList);
					Main.getInstance().lv_index_customers.setAdapter(adapter_customers);
					Main.getInstance().lv_index_customers.setSelection(position);
					isindex="true";
					Common.createToastDialog(activity, "已设“"+_itemtitle+"”为主页窗口", 2000, false).show();
				}	
				
			}
        	
        }); 
        
        tv_title.setText(_list.get("itemtitle"));
        iv_title_icon.setVisibility(View.VISIBLE);
        if(_list.get("itemtype").equals("user")){
        	iv_title_icon.setImageResource(R.drawable.icon_personal);
        	// User and shop rows show a distance when latlng is not blank. Both the stored own
        	// location and the entry's value must be "a,b" strings, e.g. "30.5,114.3" parses to
        	// 30.5 and 114.3; a value without a comma makes the index 1 lookup throw.
        	if(!_list.get("latlng").trim().equals("")){
	        	ll_location_box.setVisibility(View.VISIBLE);
	        	tv_tips.setVisibility(View.GONE);
	         	tv_location.setText("约"+String.valueOf(
						Common.getDistance( 
							Double.valueOf(spUtil.getLatlng().split(",")[0]),
							Double.valueOf(spUtil.getLatlng().split(",")[1]), 
							Double.valueOf(_list.get("latlng").split(",")[0]),
							Double.valueOf(_list.get("latlng").split(",")[1]))
						)+"km");
        	}
        	else{
        		// With no location, the distance box is hidden and the tip shows a "..."
        		// placeholder.
        		ll_location_box.setVisibility(View.GONE);
	        	tv_tips.setVisibility(View.VISIBLE);
	         	tv_tips.setText("...");
        	}
        }else if(_list.get("itemtype").equals("shop")){
        	iv_title_icon.setImageResource(R.drawable.icon_shop);
        	if(!_list.get("latlng").trim().equals("")){
	        	ll_location_box.setVisibility(View.VISIBLE);
	        	tv_tips.setVisibility(View.GONE);
	         	tv_location.setText("约"+String.valueOf(
						Common.getDistance( 
								Double.valueOf(spUtil.getLatlng().split(",")[0]),
								Double.valueOf(spUtil.getLatlng().split(",")[1]), 
								Double.valueOf(_list.get("latlng").split(",")[0]),
								Double.valueOf(_list.get("latlng").split(",")[1])
						)
						)+"km");
        	}
        	else{
        		ll_location_box.setVisibility(View.GONE);
	        	tv_tips.setVisibility(View.VISIBLE);
	         	tv_tips.setText("...");
        	}		
        	
        }else if(_list.get("itemtype").equals("group")){
    		// Group rows never show a distance; the tip shows msg, or "..." when msg is blank.
    		iv_title_icon.setImageResource(R.drawable.icon_group);
	      	ll_location_box.setVisibility(View.GONE);
    		tv_tips.setVisibility(View.VISIBLE);
    		if(!_list.get("msg").trim().equals(""))
    			tv_tips.setText(_list.get("msg"));
    		else
    			tv_tips.setText("...");
        }
        return vi;
    }     
}
