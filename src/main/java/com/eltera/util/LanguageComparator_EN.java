/*
 * Orders strings alphabetically without regard to letter case, using String.compareToIgnoreCase; a
 * null first argument throws.
 */
package com.eltera.util;

import java.util.Comparator;

public class LanguageComparator_EN implements Comparator<String> 
{
    public int compare(String ostr1, String ostr2) 
    {
        return ostr1.compareToIgnoreCase(ostr2);
    }
}
