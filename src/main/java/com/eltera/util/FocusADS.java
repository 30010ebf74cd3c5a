/*
 * A plain holder for one ad: its image address, title, id and type, all filled by setters. Only
 * the image address has a getter.
 */
package com.eltera.util;

/**
 * 焦点广告位的一条广告
 */
public class FocusADS {

	private String imageUrl; // 图片地址
	private String title; // 标题
	private String id; // 链接
	private String type; // 类型

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}
}
