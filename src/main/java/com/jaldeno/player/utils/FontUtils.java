package com.jaldeno.player.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.TextUtils;

public final class FontUtils {

    /**
     * Return Typeface for displaying text for all item
     *
     * @param context Context which will be used to get the Asset Manager
     * @return A Typeface representing a Roboto Light font
     */
    public static Typeface getTypeface(@NonNull Context context) {
        return Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Roboto-Light.ttf");
    }

    /**
     * Converts all of the whitespace separated words in a String into capitalized words,
     * that is the first character of each word is converted to title case; the remainder is left unchanged.
     * Whitespace is defined by {@link Character#isWhitespace(char)}. Non-breaking
     * whitespace detection is not supported.<br>
     *
     * @param str The String to capitalize, may be null
     * @return String which is all capitalize. null String returns null
     */
    public static String capitalize(String str) {
        // A null delimiter array means words are split on whitespace.
        return capitalize(str, null);
    }

    /**
     * Converts all delimiter separated words in a String into capitalized words, using the specified delimiters.
     *
     * @param str        The String to capitalize, may be null
     * @param delimiters Delimiters to use for splitting the words. If null, whitespace is used;
     *                   if empty, the String is returned unchanged.
     * @return String which is all capitalize. null String returns null
     */
    private static String capitalize(String str, char... delimiters) {
        // -1 marks null delimiters, so 0 can mean an empty array and the string is returned
        // unchanged.
        int delimLen = delimiters == null ? -1 : delimiters.length;
        if (TextUtils.isEmpty(str) || delimLen == 0) {
            return str;
        }
        char[] buffer = str.toCharArray();
        boolean capitalizeNext = true;
        // Only the first char after each delimiter run is title-cased, e.g. "the  end" becomes
        // "The  End".
        for (int i = 0; i < buffer.length; i++) {
            char ch = buffer[i];
            if (isDelimiter(ch, delimiters)) {
                capitalizeNext = true;
            } else if (capitalizeNext) {
                buffer[i] = Character.toTitleCase(ch);
                capitalizeNext = false;
            }
        }
        return new String(buffer);
    }

    /**
     * Is the character a delimiter.
     *
     * @param ch         The character to check
     * @param delimiters The delimiters
     * @return true if it is a delimiter
     */
    private static boolean isDelimiter(char ch, char[] delimiters) {
        //search through the delimiters for a match
        if (delimiters == null) {
            return Character.isWhitespace(ch);
        }
        for (char delimiter : delimiters) {
            if (ch == delimiter) {
                return true;
            }
        }
        return false;
    }
}
