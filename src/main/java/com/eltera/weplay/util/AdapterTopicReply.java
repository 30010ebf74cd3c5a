/*
 * Binds a topic's replies to rows from item_topic_details and wires each row to the reply box of
 * the screen that owns the list. The constructor receives that screen's message field, send
 * button, reply labels and the current user's id. A row's reply button fills those widgets to
 * start a reply to that row's author, unless the author is the current user. Rows whose type is
 * isreply show author, date, avatar and HTML content narrowed by ToDBC, with inline drawables
 * looked up by name; any other type shows the no-reply placeholder.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.weplay.R;
import com.eltera.weplay.User;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterTopicReply extends BaseAdapter {
	
	private Activity activity;
	/**
	 * Static, so each new adapter's constructor replaces it for all instances.
	 */
	private static LayoutInflater inflater=null;
	ImageLoaderCorner imageLoader;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Widgets owned by the host screen, held here only so the reply button listener can fill them.
	 */
	EditText et_chat_msg;
	TextView bt_chat_send;
	TextView tv_reply_hidden;
	TextView tv_reply_to;
	RelativeLayout rl_reply_to;
	/**
	 * Compared with each row's userid to refuse replies to one's own post.
	 */
	String myUserId;
	
	public AdapterTopicReply(Activity a,ArrayList<HashMap<String, String>> d,
			EditText chat_msg,TextView replyto,TextView chat_send,RelativeLayout reply_to,TextView reply_hidden,String myuserid) {
		activity = a;
		data=d;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int iconWidth = 80;
		imageLoader=new ImageLoaderCorner(activity,iconWidth);
		imageLoader.setCorner(40);
		bt_chat_send = chat_send;
		et_chat_msg = chat_msg;
		tv_reply_hidden = reply_hidden;
		tv_reply_to = replyto;
		rl_reply_to = reply_to;
		myUserId = myuserid;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the row's map, so getItem cannot be used to fetch a row's
		// data.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public static class GViewHolder {
		ImageView ivc_photo;
		TextView tv_author;
		WebViewCustomer wvc_details;
		TextView tv_details;
		TextView tv_pubdate;
		LinearLayout ll_hasreply;
		LinearLayout ll_noreply;
		ImageView iv_sex;
		LinearLayout bt_reply;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		final GViewHolder holder;
		if (vi==null) {
			
			holder = new GViewHolder();
			vi = inflater.inflate(R.layout.item_topic_details, null);
			
			holder.ivc_photo = (ImageView)vi.findViewById(R.id.ivc_photo);
			holder.bt_reply = (LinearLayout) vi.findViewById(R.id.bt_reply);
			holder.iv_sex = (ImageView) vi.findViewById(R.id.iv_sex);
			holder.tv_author = (TextView) vi.findViewById(R.id.tv_author);
			holder.tv_pubdate = (TextView) vi.findViewById(R.id.tv_pubdate);

			holder.wvc_details = (WebViewCustomer)vi.findViewById(R.id.wvc_details);
			holder.tv_details = (TextView) vi.findViewById(R.id.tv_details);
			holder.ll_noreply = (LinearLayout) vi.findViewById(R.id.ll_noreply);
			holder.ll_hasreply = (LinearLayout) vi.findViewById(R.id.ll_hasreply);

			vi.setTag(holder);
		}else{
			
			holder=(GViewHolder)vi.getTag();
		}
		
		// The WebViewCustomer is hidden and tv_details shown on every bind, so a recycled row
		// cannot keep another state.
		holder.wvc_details.setVisibility(View.GONE);
		holder.tv_details.setVisibility(View.VISIBLE);
		
		
		HashMap<String, String> item = new HashMap<String, String>();
		item = data.get(position);
		
		// Any type other than isreply shows ll_noreply and leaves the other row views as they were
		// last bound.
		if (item.get("type").equals("isreply")) {
			
			// Only "男" selects the male icon; every other value falls to the female icon, the
			// reverse of AdapterTopic's default.
			if (item.get("usersex").equals("男")) {
				holder.iv_sex.setImageResource(R.drawable.icon_male);
			}else {
				holder.iv_sex.setImageResource(R.drawable.icon_female);
			}
			
		    // Held in final locals so the click listeners below keep this row's values instead of
		    // re-reading data when tapped.
		    final String userid = item.get("userid");
		    holder.ivc_photo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Bundle bundle = new Bundle();
			        bundle.putString("id",userid);
			        Intent intent = new Intent(activity,User.class);
			        intent.putExtras(bundle);
			        activity.startActivity(intent);
					
				}
			});
		    
			holder.tv_author.setText(item.get("username"));
			holder.tv_pubdate.setText(Common.DateFomat(item.get("pubdate")));
			
			final String contents = item.get("contents");
			final String username = item.get("username");
			holder.bt_reply.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Replying to oneself is refused with a toast shown for 2000; otherwise
						// the visible prefix names the author, tv_reply_hidden keeps "//@name:"
						// followed by the quoted contents, the draft is cleared, and the send
						// label changes.
						if (!myUserId.equals(userid)) {
							
							rl_reply_to.setVisibility(View.GONE);
			                tv_reply_to.setText("回复@"+username+":");
			                tv_reply_hidden.setText("//@"+username+":"+contents);
			                et_chat_msg.setText("");
			                et_chat_msg.setHint("回复@"+username+":");
			                bt_chat_send.setText("回复");
			                // Focusable flags come first because requestFocus does nothing on a
			                // view that is not focusable; showSoftInput then raises the keyboard.
			                et_chat_msg.setFocusable(true);
			                et_chat_msg.setFocusableInTouchMode(true);
			                et_chat_msg.requestFocus();
			                et_chat_msg.requestFocusFromTouch();
			                InputMethodManager inputManager =(InputMethodManager)et_chat_msg.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					        inputManager.showSoftInput(et_chat_msg, 0);
						    
						}else{
							
							Common.createToastDialog(activity, "不能回复自己的帖子", 2000, false).show();
							
						}
					}
				});
			
			// Treats each img src in the HTML as a drawable resource name in this package, e.g.
			// src="smile" loads R.drawable.smile at 60 by 60 pixels; an unknown name gives id 0,
			// getDrawable throws, and null is returned.
			final Html.ImageGetter imageGetter = new Html.ImageGetter() {  
	            @Override  
	            public Drawable getDrawable(String ds) {  
	            	Drawable drawable = null;
					try {
						int rId = activity.getResources().getIdentifier(ds, "drawable", activity.getPackageName());
						drawable = activity.getResources().getDrawable(rId);
						drawable.setBounds(0, 0, 60, 60);
					} catch (Exception e) {
						drawable = null;
					}
	                return drawable;  
	            }  
	        };
			
	        // Full-width characters are narrowed before Html.fromHtml parses the contents.
	        Spanned text =  Html.fromHtml(ToDBC(item.get("contents")), imageGetter, null);
	        holder.tv_details.setText(text);  	
			
			imageLoader.DisplayImage(item.get("userphoto"),holder.ivc_photo);
			
			// Both containers are set on each branch, because a recycled row may come from the
			// other kind of item.
			holder.ll_noreply.setVisibility(View.GONE);
			holder.ll_hasreply.setVisibility(View.VISIBLE);
		}else {
			
			holder.ll_noreply.setVisibility(View.VISIBLE);
			holder.ll_hasreply.setVisibility(View.GONE);
		}
		
		return vi;
	}
	
	// Converts full-width characters to their half-width equivalents
	public static String ToDBC(String input) {


		// Same mapping as AdapterTopic.ToDBC: 12288 becomes a space and 65281 to 65374 drop by
		// 65248, e.g. full-width 1 (65297) becomes 49; a null input throws on toCharArray.
		char[] c = input.toCharArray();
		for (int i = 0; i< c.length; i++) {
		     if (c[i] == 12288) {
		      c[i] = (char) 32;
		      continue;
		     }if (c[i]> 65280&& c[i]< 65375)
		        c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
		 }

}
