/*
 * Compares two strings after uppercasing them, removing all whitespace and replacing each
 * character found in charMap with its Latin string, then ignores case in the final test. For
 * example, "ab c" and "A BC" both become "ABC" and compare equal. The map is filled once in the
 * static block and only read afterwards.
 */
package com.obdalia.gasvisor.util;

import java.util.HashMap;
import java.util.Map;

public class Transliterator {

    private final static Map<Character, String> charMap = new HashMap<>();

    static {
        charMap.put('\u0410', "A");
        charMap.put('\u0412', "B");
        charMap.put('\u0415', "E");
        charMap.put('\u0404', "E");
        charMap.put('\u0406', "I");
        charMap.put('\u041a', "K");
        charMap.put('\u041c', "M");
        charMap.put('\u041d', "H");
        charMap.put('\u041e', "O");
        charMap.put('\u0420', "P");
        charMap.put('\u0421', "C");
        charMap.put('\u0422', "T");
        charMap.put('\u0423', "Y");
        charMap.put('\u0425', "X");
    }

    /**
     * Characters without an entry in charMap are copied unchanged.
     */
    private static String transliterate(String message) {
        final StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < message.length(); i++) {
            final Character ch = message.charAt(i);
            final String s = charMap.get(ch);
            if (s == null) {
                stringBuilder.append(ch);
            } else {
                stringBuilder.append(s);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Uppercasing runs before transliterate, so lookups only see uppercased characters; both
     * arguments must be non-null.
     */
    public static boolean compare(String str1, String str2) {
        return transliterate(str1.toUpperCase().replaceAll("\\s", ""))
                .equalsIgnoreCase(transliterate(str2.toUpperCase().replaceAll("\\s", "")));
    }
}
