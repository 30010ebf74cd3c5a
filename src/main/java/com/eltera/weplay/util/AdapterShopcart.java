/*
 * Shows the shopping cart as an expandable list where each group is one shop header and its single
 * child row is a grid of that group's items. The group header and the grid rows read and write the
 * per-item maps in FragShopcart.getInstance().childList, using the string flags "select", "editor"
 * and "changed". After each change they call notifyDataSetInvalidated_Adapter_Shopcart() so the
 * headers and rows are rebuilt from those maps. Leaving edit mode posts the changed items to the
 * server through updateShopcartItem, and the flags are cleared only once the reply reports
 * success.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.fragment.FragShopcart;
import com.eltera.weplay.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Header views take their state from the FragShopcart singleton's lists, while child rows are
 * built from the childList passed to this adapter.
 */
public class AdapterShopcart extends BaseExpandableListAdapter{
	private LayoutInflater inflater = null;
	AdapterShopcartCart adapter_cart;
	Context mContext;
	SharedPreferenceUtil spUtil;
	/**
	 * Endpoint that updateShopcartItem posts to.
	 */
	String updateShopcart="http://api.shopapp.example/android/2015-08-18/updateShopcart.aspx";
	 private ArrayList<HashMap<String, String >> groupList = null;  
	 private ArrayList<ArrayList<HashMap<String, String >>> childList = null;
	 /**
	  * Both lists are stored by reference, not copied, and spUtil is opened on the "loginState"
	  * preferences to supply the user id for requests.
	  */
	 public AdapterShopcart(Context context, 
	    		ArrayList<HashMap<String, String>> groupList,
	            ArrayList<ArrayList<HashMap<String, String >>> childList) {
		 this.groupList=groupList;
		 this.childList=childList; 
		mContext = context;
		inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		spUtil=new  SharedPreferenceUtil(mContext, "loginState");
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	/**
	 * Always one child per group: that child is a single grid row holding every item of the group,
	 * so the item count belongs to the inner adapter.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}
	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}
	@Override
	public int getGroupCount() {
		return groupList.size();
	}
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	/**
	 * Only the group position matters here, because the one child row shows all of that group's
	 * items.
	 */
	@Override
	public View getChildView(final int  groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolderView holder = null;
		if (convertView == null) {
			holder = new ChildHolderView();
			convertView = inflater.inflate(R.layout.item_shopcart_cart, null);
			holder.gv = (GridViewCustomer) convertView.findViewById(R.id.gv_list);
			holder.gv.setHorizontalSpacing(5);
			holder.gv.setVerticalSpacing(1);
			convertView.setTag(holder);
		}else {
			holder = (ChildHolderView)convertView.getTag();
		}
		// A fresh inner adapter is made on every bind, and adapter_cart keeps only the most
		// recently bound one.
		adapter_cart=new AdapterShopcartCart(mContext, childList.get(groupPosition),groupPosition);
		holder.gv.setAdapter(adapter_cart);
        return convertView;
	}  
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolderView holder = null;
		if (convertView == null) {
			holder = new GroupHolderView();
			convertView = inflater.inflate(R.layout.item_shopcart, null);
			holder.bt_click = (RelativeLayout) convertView.findViewById(R.id.bt_click);
			holder.bt_editor = (TextView) convertView.findViewById(R.id.bt_editor);
			holder.cb_select = (CheckBox) convertView.findViewById(R.id.cb_select);
			holder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		}else {
			holder = (GroupHolderView)convertView.getTag();
		}
		// Reads the singleton's lists, not this adapter's childList, so the header reflects edits
		// the grid rows wrote there.
		ArrayList<HashMap<String, String>> childItem=FragShopcart.getInstance().childList.get(groupPosition);
		String selectGroup="true";
		boolean isEditor=false;
		// The group shows as selected only if no child has select "false"; the loop stops at the
		// first unselected child, so editor flags after that child are not checked.
		for (int i = 0; i < childItem.size(); i++) {
			HashMap<String, String> map=childItem.get(i);
			if (map.get("editor").equals("true")) {
				isEditor=true;
			}
			if (map.get("select").equals("false")) {
				selectGroup="false";
				break;
			}
		}
		// The editor button shows one label while the group is in edit mode and the other label
		// otherwise.
		if (isEditor) {
			((GroupHolderView)holder).bt_editor.setText("完成");
		}else {
			((GroupHolderView)holder).bt_editor.setText("编辑");
		}
		((GroupHolderView)holder).cb_select.setOnCheckedChangeListener(null);
		// The listener was cleared just before this, so setting the checked state while binding
		// does not fire the previous callback and rewrite the model.
		if (selectGroup.equals("true")) {
			((GroupHolderView)holder).cb_select.setChecked(true);
		}else {
			((GroupHolderView)holder).cb_select.setChecked(false);
		}
		((GroupHolderView)holder).cb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				// Toggling the header writes the same select value into every child of the group;
				// the refresh that follows then redraws each row's checkbox to match.
				if (checked) {
					ArrayList<HashMap<String, String >> childItem=FragShopcart.getInstance().childList.get(groupPosition);
					for (int i = 0; i < childItem.size(); i++) {
						HashMap<String, String> map=childItem.get(i);
						map.put("select", "true");
						childItem.set(i, map);
					}
					FragShopcart.getInstance().childList.set(groupPosition, childItem);
				}else {
					ArrayList<HashMap<String, String >> childItem=FragShopcart.getInstance().childList.get(groupPosition);
					for (int i = 0; i < childItem.size(); i++) {
						HashMap<String, String> map=childItem.get(i);
						map.put("select", "false");
						childItem.set(i, map);
					}
					FragShopcart.getInstance().childList.set(groupPosition, childItem);
				}
				FragShopcart.getInstance().notifyDataSetInvalidated_Adapter_Shopcart();
			}
		});
		((GroupHolderView)holder).tv_name.setText(groupList.get(groupPosition).get("name"));
		((GroupHolderView)holder).bt_click.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// The mode is captured when the header is bound, so a click acts on the state that was
		// shown, and the refresh after the click rebinds it.
		final boolean finalIsEditor=isEditor;
		final GroupHolderView view=(GroupHolderView)holder;
		((GroupHolderView)holder).bt_editor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In edit mode a click means "finish": only items flagged changed by the plus and
				// minus buttons are sent.
				if (finalIsEditor) {
					String updateJson="";
					ArrayList<HashMap<String, String>> childItem=FragShopcart.getInstance().childList.get(groupPosition);
					for (int i = 0; i < childItem.size(); i++) {
						HashMap<String, String> map=childItem.get(i);
						if (map.get("changed").equals("true")) {
							// Each changed item becomes one JSON object with a trailing comma. For
							// two changed items the text is "[{…},{…},]" before the replace and
							// "[{…},{…}]" after it.
							updateJson+="{\"id\":\""+map.get("id")+"\",\"ordersum\":\""+map.get("ordersum")+"\"," +
									"\"msg\":\""+map.get("msg")+"\",\"propertyvalue\":\""+map.get("propertyvalue")+"\"},";
						}
					}
					// wrap as a JSON array and drop the trailing comma
					updateJson=("["+updateJson+"]").replace(",]", "]");
					// An empty result is exactly "[]" (length 2), so a length above 2 means at
					// least one item changed and a request is needed.
					if (updateJson.length()>2) {
						updateShopcartItem(updateJson, view.bt_editor, groupPosition);
					}else {
						// Nothing changed, so edit mode is left locally with no request.
						ArrayList<HashMap<String, String >> childItem2=FragShopcart.getInstance().childList.get(groupPosition);
						for (int i = 0; i < childItem2.size(); i++) {
							HashMap<String, String> map=childItem2.get(i);
							map.put("editor", "false");
							childItem2.set(i, map);
						}
						FragShopcart.getInstance().childList.set(groupPosition, childItem2);
						FragShopcart.getInstance().notifyDataSetInvalidated_Adapter_Shopcart();
					}
				}else {
					// Not in edit mode, so every child of the group switches into it and the
					// refresh shows their quantity editors and delete buttons.
					ArrayList<HashMap<String, String >> childItem=FragShopcart.getInstance().childList.get(groupPosition);
					for (int i = 0; i < childItem.size(); i++) {
						HashMap<String, String> map=childItem.get(i);
						map.put("editor", "true");
						childItem.set(i, map);
					}
					FragShopcart.getInstance().childList.set(groupPosition, childItem);
					FragShopcart.getInstance().notifyDataSetInvalidated_Adapter_Shopcart();
				}
			}
		});
		return convertView;
	}
	@Override
	public boolean hasStableIds() {
		return false;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	} 
/**
 * Holds the group header's views so a recycled convertView skips repeated findViewById calls.
 */
public static class GroupHolderView{
	RelativeLayout bt_click;
	TextView bt_editor;
	TextView tv_name,tv_distance;
	CheckBox cb_select;
}
public static class ChildHolderView{
	GridViewCustomer gv;
}

//提交商品更改信息   id  数量  msg
public void updateShopcartItem(String jsonDate,TextView bt_editor,int groupPosition){
	 // Sends the JSON array of changed items for one group. The user id goes through
	 // EncryptDecrypt.EncryptDES with a keycode taken from Common.getDateTime(), and the same
	 // keycode is sent alongside it.
	 final int groupPosition2=groupPosition;
	 String keycode=Common.getDateTime();
	 RequestParams params = new RequestParams();
     params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
     params.put("update", jsonDate);
     params.put("keycode", keycode);
    // The reply arrives asynchronously, and groupPosition2 is read only then, so it indexes
    // whatever the group list holds at that time.
    AsyncHttpUtil.post(updateShopcart, params,new JsonHttpResponseHandler() {
    @Override
    public void onFinish() {
    }
    @Override
    public void onSuccess(JSONArray jsonArray) {
    	 try {
        	 // An empty reply array is ignored, with no toast and no state change.
        	 if (jsonArray.length()>0) {
    			String state=""+jsonArray.getJSONObject(0).getString("state").trim();
    			// statecode is read only so that a reply without it fails like one without state
    			// or stateinfo: getString throws and the generic data-error toast is shown.
    			jsonArray.getJSONObject(0).getString("statecode").trim();
    			String stateinfo=""+jsonArray.getJSONObject(0).getString("stateinfo").trim();
    			// Only on success are changed and editor cleared for the whole group, which ends
    			// edit mode and stops the same items being sent again.
    			if (state.equals("success")) {
    				ArrayList<HashMap<String, String >> childItem2=FragShopcart.getInstance().childList.get(groupPosition2);
    					for (int i = 0; i < childItem2.size(); i++) {
    						HashMap<String, String> map=childItem2.get(i);
    						map.put("changed", "false");
    						map.put("editor", "false");
    						childItem2.set(i, map);
    					}
    				FragShopcart.getInstance().childList.set(groupPosition2, childItem2);
    				FragShopcart.getInstance().notifyDataSetInvalidated_Adapter_Shopcart();
    			}else {
    				// On any other state the server's stateinfo text is shown as the message.
    				Common.createToastDialog(mContext, stateinfo, 2000, false).show();
    			}
			}
		}
		catch (Exception e) {
			// Any exception while reading the reply, including a missing key, ends in this generic
			// data-error toast.
			Common.createToastDialog(mContext, "数据错误，请稍后再试", 2000, false).show();
		}
     }
       @Override
     public void onFailure(Throwable error) {
    	 // Network failures are logged and shown with the error message appended to the toast
    	 // text.
    	 Log.e("====",""+error.getMessage());
    	 Common.createToastDialog(mContext, "网络异常，请稍后再试="+error.getMessage(), 10000, false).show();
     }
     });
}
}
