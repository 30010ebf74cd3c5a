/*
 * Fixed endpoint addresses for the index, category, hunt-list, attention-list and favorites
 * requests, kept as shared constants.
 */
package com.eltera.util;

public class HttpUrl {
	public static final String urlIndex = "http://api.app-service.example/android/2014-10-10/getIndex.aspx";
	public static final String urlIndexCategory = "http://api.app-service.example/android/2014-10-10/getCategory.aspx";
	public static final String urlHuntList = "http://api.app-service.example/android/2014-10-10/getHuntList.aspx";
	public static final String urlAttention = "http://api.app-service.example/android/2015-08-18/getAttentionList.aspx";
	public static final String urlFavorites = "http://api.app-service.example/android/2014-10-10/getFavorites.aspx";
	
}
