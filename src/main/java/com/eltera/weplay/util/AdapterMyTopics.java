/*
 * Binds a list of topic records, each a map of string fields, into item_my_topics rows that show a
 * cover, title, sort and publish date. getView caches child views in a ViewHolder. On each call it
 * sets the close button from the record's state and rewires the close and edit listeners. Close
 * posts through updateTopic to the URL given to the constructor and, on success, makes the
 * MyTopics singleton reload its list; edit opens TopicPublish with the record id.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.eltera.weplay.MyTopics;
import com.eltera.weplay.R;
import com.eltera.weplay.TopicPublish;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class AdapterMyTopics extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	private String topicUrl;
	SharedPreferenceUtil spUtil;
	/**
	 * Holds a row's child views so that recycled rows skip the lookups; it is kept as the row
	 * view's tag.
	 */
	public static class ViewHolder {
		ImageView iv_cover;
		TextView tv_title;
		TextView tv_sort;
		TextView tv_pubdate;
		TextView bt_editor;
		TextView bt_delete;
	}
	public AdapterMyTopics(Activity a, ArrayList<HashMap<String, String>> d, String _url) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext(), 120);
		topicUrl=_url;
		spUtil = new SharedPreferenceUtil(activity, "loginState");
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position rather than the record map.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		HashMap<String, String> _list = data.get(position);
		// Inflates and looks up children only for a new row; a recycled row reuses the holder from
		// its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_my_topics, null);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_pubdate = (TextView) convertView.findViewById(R.id.tv_pubdate);
			holder.tv_sort = (TextView) convertView.findViewById(R.id.tv_sort);
			holder.bt_delete = (TextView) convertView.findViewById(R.id.bt_delete);
			holder.bt_editor = (TextView) convertView.findViewById(R.id.bt_editor);
			holder.iv_cover=(ImageView) convertView.findViewById(R.id.iv_cover);
			holder.iv_cover.setTag(_list.get("cover"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The id is captured per call, and listeners are replaced each time, so a recycled row
		// acts on the record it now shows.
		final String id=_list.get("id");
		// A topic whose state is "已关闭" gets a disabled button with that same text, so it can't be
		// closed again. Any other state re-enables the button, which a recycled row needs after it
		// has shown a closed topic.
		if(_list.get("state").equals("已关闭")){
			holder.bt_delete.setText("已关闭");
			holder.bt_delete.setEnabled(false);
		}else{
			holder.bt_delete.setText("关闭");
			holder.bt_delete.setEnabled(true);
		}
		// The listener is attached even when the button is disabled; a disabled view does not
		// deliver clicks, so only open topics reach updateTopic.
		holder.bt_delete.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				updateTopic(id,"clo");
			}
		});
		/*判断是否进行编辑操作*/
		holder.bt_editor.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				Bundle data = new Bundle();
    			data.putString("id", String.valueOf(id));
    			Intent i = new Intent(activity,  TopicPublish.class);
    			i.putExtras(data);
    			activity.startActivity(i);
			}
		});
		
		// The title is normalised by ToDBC before display.
		holder.tv_title.setText(ToDBC(_list.get("title")));
		holder.tv_sort.setText(_list.get("sort"));
		holder.tv_pubdate.setText(_list.get("pubdate"));
		// An empty cover hides the image view; any other value loads through the Universal Image
		// Loader singleton.
		if (!_list.get("cover").equals("")) {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(_list.get("cover"), holder.iv_cover);
			holder.iv_cover.setVisibility(View.VISIBLE);
		} else {
			holder.iv_cover.setVisibility(View.GONE);
		}
		return convertView;
	}
	/**
     * 转半角的函数，全角变半角
     */
    public static String ToDBC(String input) {
        // Converts 12288 to a space and moves 65281 to 65374 down by 65248; for example, 'Ａ'
        // (65313) becomes 'A' (65).
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375)
                c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
    }
    /**
     * Despite its name, serviceid holds a topic id and is sent as topicid. The close button always
     * passes "clo" as ctrl.
     */
    public void updateTopic(String serviceid,String ctrl) {
		MyTopics.getInstance().pb_progress.setVisibility(View.VISIBLE);
		MyTopics.getInstance().tv_right.setVisibility(View.GONE);
		// The same timestamp string is the DES key for the user id and is sent in plain form
		// alongside it.
		String keycode=Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("topicid", serviceid);
		params.put("ctrltype", ctrl);
		params.put("keycode", keycode);
		AsyncHttpUtil.post(topicUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					// Reads only the first reply object. A state of "success" shows stateinfo and
					// reloads the list; any other state just shows stateinfo. An empty or
					// malformed reply shows the generic error.
					if (jsonArray.length() > 0) {
						String state = jsonArray.getJSONObject(0).getString("state");
						jsonArray.getJSONObject(0).getString("statecode");
						String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
						if (state.equals("success")) {
							Common.createToastDialog(activity, stateinfo, 0, false).show();
							// Limits the list to pull-down and shows the refresh header while
							// MyTopics reloads its data.
							MyTopics.getInstance().mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
							MyTopics.getInstance().mPullToRefreshListView.setRefreshing();
							MyTopics.getInstance().refreshData();
						} else {
							Common.createToastDialog(activity, stateinfo, 0, false).show();
						}
					} else {
						Common.createToastDialog(activity, "数据错误，请稍后再试", 0, false).show();
					}

				} catch (Exception e) {
					Common.createToastDialog(activity, "数据错误，请稍后再试", 0, false).show();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(activity, "数据错误，请稍后再试", 0, false).show();
			}

			@Override
			public void onFinish() {
				// Called whether the request succeeded or failed, so the spinner, list mode and
				// tv_right always return to normal.
				MyTopics.getInstance().pb_progress.setVisibility(View.GONE);
				MyTopics.getInstance().mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				MyTopics.getInstance().tv_right.setVisibility(View.VISIBLE);
			}
		});
	}
}
