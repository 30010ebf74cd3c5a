/*
 * Binds a list of service records, each a map of string fields, into item_my_services rows and
 * turns the row buttons into actions. getView fills a ViewHolder once per inflated row. On every
 * call it then rewires the buttons and works out the status label from the record's state, its
 * isforever flag and the whole days between nowdate and updatedate. The update, delete and state
 * buttons all go through updateService, which posts to the URL given to the constructor and, on
 * success, makes the MyServices singleton reload its list. The edit button instead opens
 * ServicesPublish with the record id.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.eltera.weplay.MyServices;
import com.eltera.weplay.R;
import com.eltera.weplay.ServicesPublish;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

public class AdapterMyServices extends BaseAdapter {
	private Activity activity;
	/**
	 * Row source shared with the caller; getCount reads its size on each call, so changes made by
	 * the caller show once the list view redraws.
	 */
	private ArrayList<HashMap<String, String>> data;
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	private String serviceUrl;
	/**
	 * Login-state preferences; updateService reads the user id from here for every request.
	 */
	SharedPreferenceUtil spUtil;
	
	/**
	 * Caches a row's child views so that a recycled row skips the findViewById lookups; it is
	 * stored as the row view's tag.
	 */
	public static class ViewHolder {
		ImageView iv_cover;
		TextView tv_title;
		TextView tv_state;
		TextView tv_update;
		TextView bt_state;
		TextView bt_update;
		TextView bt_delete;
		TextView bt_editor;
		RelativeLayout rl_update;
	}
	
	public AdapterMyServices(Activity a, ArrayList<HashMap<String, String>> d, String _url) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext(), 120);
		serviceUrl=_url;
		spUtil = new SharedPreferenceUtil(activity, "loginState");
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself, not the record, so any caller that needs the map must index
	 * data directly.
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
		// Only a fresh row is inflated and searched; a recycled convertView brings its holder back
		// through its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_my_services, null);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_update = (TextView) convertView.findViewById(R.id.tv_update);
			holder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
			holder.bt_state = (TextView) convertView.findViewById(R.id.bt_state);
			holder.bt_delete = (TextView) convertView.findViewById(R.id.bt_delete);
			holder.bt_editor = (TextView) convertView.findViewById(R.id.bt_editor);
			holder.bt_update = (TextView) convertView.findViewById(R.id.bt_update);
			holder.rl_update = (RelativeLayout) convertView.findViewById(R.id.rl_update);
			holder.iv_cover=(ImageView) convertView.findViewById(R.id.iv_cover);
			holder.iv_cover.setTag(_list.get("cover"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Listeners are set again on every call because a recycled row may now show a different
		// record; each listener captures this call's id.
		final String id=_list.get("id");
		holder.bt_update.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				updateService(id,"update");
			}
		});
		holder.bt_delete.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				updateService(id,"del");
			}
		});
		/*判断是否进行编辑操作*/
		holder.bt_editor.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				Bundle data = new Bundle();
    			data.putString("id", String.valueOf(id));
    			Intent i = new Intent(activity, ServicesPublish.class);
    			i.putExtras(data);
    			activity.startActivity(i);
			}
		});
		/*判断是上架还是下架*/
		holder.bt_state.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				updateService(id,"state");
			}
		});
		
		holder.tv_title.setText(ToDBC(_list.get("title")));
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date D1 = null;
		Date D2 = null;
		try {
			// The timestamps may use slashes or dashes; replacing "/" lets one yyyy-MM-dd HH:mm:ss
			// pattern parse either form. If either parse fails, the exception is swallowed and
			// that date stays null.
			D1 = sDateFormat.parse(_list.get("nowdate").replace("/", "-"));
			D2 = sDateFormat.parse(_list.get("updatedate").replace("/", "-"));
		} catch (Exception e) {
		}
		// Gives whole days between the two times, truncated. For example, a gap of 7 days 23 hours
		// gives 7 and a gap of 6 days 23 hours gives 6. A null date makes the result 0, which
		// falls inside the 7-day window.
		int day = (D1 == null || D2 == null) ? 0 : (int) (Math.abs(D1.getTime() - D2.getTime()) / (24 * 3600 * 1000));
		String state;
		// Only a state equal to "有效服务" counts as live. Any other text, including an empty one,
		// takes the inactive branch and labels the toggle "上架".
		if (_list.get("state").equals("有效服务")) {
			holder.bt_state.setText("下架");
			// Boolean.valueOf is true only for "true" in any case, so a missing or different
			// isforever value means a time-limited service.
			if (!Boolean.valueOf(_list.get("isforever"))) {
				// At 7 or more days the label switches to the expired text in the muted colour.
				// The refresh row stays visible in both time-limited cases and is hidden only for
				// permanent or inactive services.
				if (Math.abs(day) >= 7) {
					state = "已过期";
					holder.tv_state.setTextColor(Color.parseColor("#666666"));
					holder.rl_update.setVisibility(View.VISIBLE);
				} else {
					state = "7天有效";
					holder.rl_update.setVisibility(View.VISIBLE);
					holder.tv_state.setTextColor(Color.parseColor("#ff4400"));
				}
			} else {
				state = "永久有效";
				holder.rl_update.setVisibility(View.GONE);
				holder.tv_state.setTextColor(Color.parseColor("#ff4400"));
			}
		} else {
			holder.bt_state.setText("上架");
			state = "无效服务";
			holder.tv_state.setTextColor(Color.parseColor("#666666"));
			holder.rl_update.setVisibility(View.GONE);
		}
		holder.tv_state.setText(state);
		holder.tv_update.setText("最后刷新:" + _list.get("updatedate"));
		
		// An empty cover hides the image. Otherwise the image loads through the Universal Image
		// Loader singleton, not through the imageLoader field.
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
        // Maps U+3000 (12288) to an ASCII space and shifts 65281 to 65374, the full-width forms of
        // ASCII 33 to 126, down by 65248; for example, '！' (65281) becomes '!' (33). All other
        // characters pass through unchanged.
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
     * The ctrl value is sent as ctrltype, and the row buttons pass "update", "del" or "state". The
     * MyServices progress bar stays shown and tv_right stays hidden until onFinish restores them.
     */
    public void updateService(String serviceid,String ctrl) {
		MyServices.getInstance().pb_progress.setVisibility(View.VISIBLE);
		MyServices.getInstance().tv_right.setVisibility(View.GONE);
		// The keycode from Common.getDateTime is both the key used to DES-encrypt the user id and
		// a plain parameter sent with it, so each request carries the encrypted id together with
		// its own key.
		String keycode=Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("serviceid", serviceid);
		params.put("ctrltype", ctrl);
		params.put("keycode", keycode);
		AsyncHttpUtil.post(serviceUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					// Only the first object of the reply is read. Its stateinfo becomes the toast
					// text either way, and only a state of "success" reloads the list. An empty
					// array or a missing field shows the generic error toast.
					if (jsonArray.length() > 0) {
						String state = jsonArray.getJSONObject(0).getString("state");
						jsonArray.getJSONObject(0).getString("statecode");
						String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
						if (state.equals("success")) {
							Common.createToastDialog(activity, stateinfo, 0, false).show();
							// Switching to pull-down-only mode and calling setRefreshing shows the
							// refresh header while refreshData reloads; onFinish then sets the
							// mode back to BOTH.
							MyServices.getInstance().mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
							MyServices.getInstance().mPullToRefreshListView.setRefreshing();
							MyServices.getInstance().refreshData();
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
				// Runs after either success or failure, so the progress bar, list mode and
				// tv_right always return to their idle state.
				MyServices.getInstance().pb_progress.setVisibility(View.GONE);
				MyServices.getInstance().mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				MyServices.getInstance().tv_right.setVisibility(View.VISIBLE);
						}
		});
	}
}
