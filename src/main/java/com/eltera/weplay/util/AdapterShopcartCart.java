/*
 * Fills the grid inside one cart group, binding one row per item map of that group. Each row shows
 * either an info layout or an edit layout, chosen by the item's "editor" flag. The plus, minus and
 * checkbox controls write "ordersum", "changed" and "select" back into
 * FragShopcart.getInstance().childList at this adapter's groupPosition and the row's position,
 * which the group header later reads and uploads. Delete posts the item id to the server and, on
 * success, removes it from the singleton lists and refreshes the cart.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltera.fragment.FragShopcart;
import com.eltera.weplay.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class AdapterShopcartCart extends BaseAdapter{
	SQLiteDatabase db;
	private Context mContext; 
	ImageLoader imageLoader; 
	ArrayList<HashMap<String, String >> mList;
	int groupPosition;
	SharedPreferenceUtil spUtil;
	String deleteShopcartCart="http://api.shopapp.example/android/2015-08-18/deleteShopcart.aspx";
	/**
	 * mList is read for display, while the click handlers write to the singleton's list at
	 * groupPosition, so both have to index the same items in the same order.
	 */
	public AdapterShopcartCart(Context context,ArrayList<HashMap<String, String >> mList,int groupPosition){
		this.mContext=context;
		this. mList=mList;
		imageLoader=new ImageLoader(context, 100);
		this.groupPosition=groupPosition;
		spUtil=new  SharedPreferenceUtil(mContext, "loginState");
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
	public View getView( final int  position, View convertView, ViewGroup parent) {
		GViewHolder holder;
		// Views are looked up only when a row is first inflated, and recycled rows reuse the
		// holder stored in the tag.
		if (convertView == null) {
			holder = new GViewHolder();
			convertView=LayoutInflater.from(mContext).inflate(R.layout.item_shopcart_child, null,false);
			holder.tv_title=(TextView) convertView.findViewById(R.id.tv_title);
			holder.iv_cover=(ImageView) convertView.findViewById(R.id.iv_cover);
			holder.tv_price=(TextView) convertView.findViewById(R.id.tv_price); 
			holder.tv_sum=(TextView) convertView.findViewById(R.id.tv_sum);
			holder.cb_select= (CheckBox) convertView.findViewById(R.id.cb_select);
			holder.ll_editor=(LinearLayout) convertView.findViewById(R.id.ll_editor);
			holder.ll_info=(LinearLayout) convertView.findViewById(R.id.ll_info);
			holder.et_sum=(EditText) convertView.findViewById(R.id.et_sum);
			holder.bt_addsum=(TextView) convertView.findViewById(R.id.bt_addsum);
			holder.bt_minussum=(TextView) convertView.findViewById(R.id.bt_minussum);
			holder.bt_delete=(TextView) convertView.findViewById(R.id.bt_delete);
			convertView.setTag(holder);
		}else {
			holder=(GViewHolder) convertView.getTag();
		}
		// The whole bind sits in a try that swallows every exception. A missing key, where get
		// returns null before trim, stops binding at that point and the row is returned partly
		// filled.
		try{ 
			// The editor flag decides which layout is visible; the delete button appears only in
			// edit mode.
			if (mList.get(position).get("editor").trim().equals("true")) {
				holder.ll_info.setVisibility(View.GONE);
				holder.ll_editor.setVisibility(View.VISIBLE);
				holder.bt_delete.setVisibility(View.VISIBLE);
			}else {
				holder.ll_info.setVisibility(View.VISIBLE);
				holder.ll_editor.setVisibility(View.GONE);
				holder.bt_delete.setVisibility(View.GONE);
			}
		// Effectively-final copy of the holder so the click listeners below can update this row's
		// quantity field.
		final GViewHolder holder1=holder;
		holder.bt_minussum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count is read from the text field rather than the map; unparsable text makes
				// the click do nothing.
				int sum;
				try {
					sum=Integer.valueOf(holder1.et_sum.getText().toString().trim());
				} catch (NumberFormatException e) {
					return;
				}
				// The quantity never drops below 1. With "1" the text stays 1, yet the map below
				// still gets ordersum "1" and changed "true".
				if (sum>=2) {
					sum--;
					holder1.et_sum.setText(String.valueOf(sum));
				}
				// Writes to the shared model without a refresh, because the text field already
				// shows the new count. The change is uploaded only when the group leaves edit
				// mode.
				ArrayList<HashMap<String, String >> childItem=FragShopcart.getInstance().childList.get(groupPosition);
				HashMap<String, String > map =childItem.get(position);
				map.put("changed", "true");
				map.put("ordersum",""+sum);
				childItem.set(position,map);
				FragShopcart.getInstance().childList.set(groupPosition, childItem);
			}
		});
		holder.bt_addsum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int sum;
				try {
					sum=Integer.valueOf(holder1.et_sum.getText().toString().trim());
				} catch (NumberFormatException e) {
					return;
				}
				// Increments only while the count is below the item's stock: with stock 5, a count
				// of 5 stays 5.
				if (sum<Integer.valueOf(mList.get(position).get("stock").trim())) {
					sum++;
					holder1.et_sum.setText(String.valueOf(sum));
				}
				ArrayList<HashMap<String, String >> childItem=FragShopcart.getInstance().childList.get(groupPosition);
				HashMap<String, String > map =childItem.get(position);
				map.put("changed", "true");
				map.put("ordersum",""+sum);
				childItem.set(position,map);
				FragShopcart.getInstance().childList.set(groupPosition, childItem);
			}
		});
		holder.bt_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id is read from mList when the click happens; the removal from the lists
				// waits for the server's reply.
				deleteShopcartItem(mList.get(position).get("id").trim(), groupPosition, position);
			}
		});
		// The cover goes through the universal image loader singleton, not this adapter's
		// imageLoader field.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(mList.get(position).get("cover").trim(), holder.iv_cover);
		holder.tv_title.setText(""+mList.get(position).get("title").trim());
		holder.tv_price.setText("￥"+mList.get(position).get("price").trim());
		holder.tv_sum.setText("x"+mList.get(position).get("ordersum").trim());
		holder.et_sum.setText(""+mList.get(position).get("ordersum").trim());
		holder.cb_select.setOnCheckedChangeListener(null);
		// The listener was cleared just before, so restoring the checked state while binding does
		// not fire a callback that would write to the model and trigger a refresh.
		if (mList.get(position).get("select").trim().equals("true")) {
			holder.cb_select.setChecked(true);
		}else {
			holder.cb_select.setChecked(false);
		}
		holder.cb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				// Writes the row's select flag, then refreshes the whole cart so the group
				// header's checkbox recomputes from all its children.
				if (checked) {
					ArrayList<HashMap<String, String >> childItem=FragShopcart.getInstance().childList.get(groupPosition);
					HashMap<String, String > map =childItem.get(position);
					map.put("select", "true");
					childItem.set(position, map);
					FragShopcart.getInstance().childList.set(groupPosition, childItem);
				}else {
					ArrayList<HashMap<String, String >> childItem=FragShopcart.getInstance().childList.get(groupPosition);
					HashMap<String, String > map =childItem.get(position);
					map.put("select", "false");
					childItem.set(position, map);
					FragShopcart.getInstance().childList.set(groupPosition, childItem);
				}
				FragShopcart.getInstance().notifyDataSetInvalidated_Adapter_Shopcart();
			}
		});
		}catch(Exception e){}
		return convertView;
	}
	//删除购物车商品
	public void deleteShopcartItem(String cartid,int groupPosition,int position){
		// The request carries the encrypted user id, the item id and the keycode, as in the group
		// update request.
		final int groupPosition2=groupPosition;
		final String cartid2=cartid;
		String keycode=Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("id", cartid);
		params.put("keycode", keycode);
		AsyncHttpUtil.post(deleteShopcartCart, params,new JsonHttpResponseHandler() {
			@Override
			public void onFinish() {
			}
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					// An empty reply changes nothing and shows no message.
					if (jsonArray.length()>0) {
						String state=""+jsonArray.getJSONObject(0).getString("state").trim();
						// Read only so that a reply missing statecode throws and lands in the
						// catch below.
						jsonArray.getJSONObject(0).getString("statecode").trim();
						String stateinfo=""+jsonArray.getJSONObject(0).getString("stateinfo").trim();
						if (state.equals("success")) {
							ArrayList<HashMap<String, String >> childItem=FragShopcart.getInstance().childList.get(groupPosition2);
							// The group's size is taken before removal, so a value of 1 means the
							// group held only the deleted item.
							int childsize=childItem.size();
							for (int i = 0; i < childItem.size(); i++) {
								HashMap<String, String > map=childItem.get(i);
								// Items are matched by id string rather than by the clicked
								// position, because the list may have changed since the click.
								if (map.get("id").equals(cartid2)) {
									Log.e("====",""+map.get("id"));
									childItem.remove(i);
								}
							}
							// A group emptied by the delete is removed from both childList and
							// groupList at the same index, which keeps the two lists aligned.
							if (childsize==1) {
								FragShopcart.getInstance().childList.remove(groupPosition2);
								FragShopcart.getInstance().groupList.remove(groupPosition2);
							}else {
								FragShopcart.getInstance().childList.set(groupPosition2, childItem);
							}
							FragShopcart.getInstance().notifyDataSetInvalidated_Adapter_Shopcart();
						}else {
							Common.createToastDialog(mContext, stateinfo, 2000, false).show();
						}
					}
				}
				catch (Exception e) {
					Common.createToastDialog(mContext, "数据错误，请稍后再试", 2000, false).show();
				}
			}
			@Override
			public void onFailure(Throwable error) {
				// Unlike the update request, the failure is not logged and the error text is not
				// shown.
				Common.createToastDialog(mContext, "网络异常，请稍后再试", 10000, false).show();
			}
		});
	}
	
	public static class GViewHolder {
		TextView tv_title,tv_price,tv_sum,bt_addsum,bt_minussum,bt_delete;
		ImageView iv_cover;
		CheckBox cb_select;
		LinearLayout ll_editor,ll_info;
		EditText et_sum;
	}
}
