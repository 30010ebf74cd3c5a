/*
 * Stand-in for ShareSDK's OnekeyShare (the share dialog): keeps what is to be shared; show() shows nothing.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;

public class OnekeyShare
{
	private String mTitle;
	private String mText;
	private String mTitleUrl;
	private String mImageUrl;
	private String mUrl;

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public void setText(String text)
	{
		mText = text;
	}

	public void setTitleUrl(String titleUrl)
	{
		mTitleUrl = titleUrl;
	}

	public void setImageUrl(String imageUrl)
	{
		mImageUrl = imageUrl;
	}

	public void setUrl(String url)
	{
		mUrl = url;
	}

	/**
	 * Shows nothing in this stub, unlike ShareSDK's OnekeyShare, which opens its share dialog.
	 */
	public void show(Context context)
	{
	}
}
