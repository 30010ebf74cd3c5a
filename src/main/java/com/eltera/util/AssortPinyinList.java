/*
 * Gives hashList a key for each Attention: the initial that getFirstChar finds in its item title.
 */
package com.eltera.util;

import net.sourceforge.pinyin4j.PinyinHelper;

public class AssortPinyinList {
	private HashList<String, Attention> hashList = new HashList<String, Attention>(
			new KeySort<String, Attention>() {
				@Override
				public String getKey(Attention value) {
					return getFirstChar(value.getItemTitle());
				}
			});

	/**
	 * value must be non-empty. PinyinHelper gives null for a non-Chinese character, so ASCII
	 * letters are upper-cased by subtracting 32 ('b' gives "B") and anything else gives "#". A
	 * Chinese character takes the first letter of its first reading, upper-cased the same way.
	 */
	public String getFirstChar(String value) {
		char c = value.charAt(0);
		String firstChar = null;
		String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(c);
		if (pinyinArray == null) {
			// 判断是否为字母
			c = c >= 'a' && c <= 'z' ? (char) (c - 32) : c;
			if (c >= 'A' && c <= 'Z')
				firstChar = String.valueOf(c);
			else
				firstChar = "#";
		} else {
			firstChar = String.valueOf((char) (pinyinArray[0].charAt(0) - 32));
		}
		if (firstChar == null)
			firstChar = "?";
		return firstChar;
	}

	public HashList<String, Attention> getHashList() {
		return hashList;
	}
}
