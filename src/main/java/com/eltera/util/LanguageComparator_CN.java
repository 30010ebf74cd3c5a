/*
 * Orders Attention items by the pinyin spelling of their titles, so Chinese titles sort
 * alphabetically among Latin text. toPinyin is also used by LanguageComparator_CN2.
 */
package com.eltera.util;

import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;

public class LanguageComparator_CN implements Comparator<Attention> 
{
    /**
     * Compares the item titles by their pinyin, ignoring case; a character without pinyin counts
     * as itself. Neither title may be null.
     */
    public int compare(Attention o1, Attention o2) 
    {
        return toPinyin(o1.getItemTitle()).compareToIgnoreCase(toPinyin(o2.getItemTitle()));
    }

    /**
     * Spells each Chinese character as its first pinyin reading.
     */
    static String toPinyin(String str) 
    {
        // Example: "ab中" becomes "abzhong1", because Latin letters pass through unchanged.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) 
        {
            char c = str.charAt(i);
            // pinyin4j returns null for non-Chinese characters. For Chinese characters, its Hanyu
            // readings carry a tone digit.
            String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(c);
            if (pinyinArray != null && pinyinArray.length > 0)
                sb.append(pinyinArray[0]);
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
