/*
 * Plain holder for one followed item: ids, title, icon, type, coordinates and a message, each with
 * a getter and setter.
 */
package com.eltera.util;

/*
 * 关注
 */
public class Attention {
	private String id, userid, itemid, itemtitle, itemicon, itemtype, latlng,
			msg;

	/**
	 * Every field starts as an empty string, so getters return "" rather than null.
	 * AssortPinyinList reads the title's first character, so a title must be set to a non-empty
	 * value before the item is keyed there.
	 */
	public Attention() {
		id = "";
		userid = "";
		itemid = "";
		itemtitle = "";
		itemicon = "";
		itemtype = "";
		latlng = "";
		msg = "";
	}

	public String getId() {
		return id;
	}

	public String getUserId() {
		return userid;
	}

	public String getItemId() {
		return itemid;
	}

	public String getItemTitle() {
		return itemtitle;
	}

	public String getItemIcon() {
		return itemicon;
	}

	public String getItemType() {
		return itemtype;
	}

	public String getLatlng() {
		return latlng;
	}

	public String getMsg() {
		return msg;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setUserId(String userid) {
		this.userid = userid;
	}

	public void setItemId(String itemid) {
		this.itemid = itemid;
	}

	public void setItemIcon(String itemicon) {
		this.itemicon = itemicon;
	}

	public void setItemType(String itemtype) {
		this.itemtype = itemtype;
	}

	public void setItemTitle(String itemtitle) {
		this.itemtitle = itemtitle;
	}

	public void setLatlng(String latlng) {
		this.latlng = latlng;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
