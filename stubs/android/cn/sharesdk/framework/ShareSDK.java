/*
 * Stand-in for ShareSDK's ShareSDK (social sharing): there is nothing to set up.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK
{
	/**
	 * Does nothing in this stub, unlike ShareSDK, which initialises its sharing platforms here.
	 */
	public static void initSDK(Context context)
	{
	}
}
