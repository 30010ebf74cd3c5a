/*
 * Applies LanguageComparator_CN's pinyin spelling to plain strings, so Chinese and Latin strings
 * sort together by sound.
 */
package com.eltera.util;

import java.util.Comparator;

public class LanguageComparator_CN2 implements Comparator<String> 
{
    /**
     * Compares two strings by their pinyin, ignoring case, so the group keys sort alphabetically;
     * neither argument may be null.
     */
    public int compare(String ostr1, String ostr2) 
    {
        return LanguageComparator_CN.toPinyin(ostr1).compareToIgnoreCase(LanguageComparator_CN.toPinyin(ostr2));
    }
}
