/*
 * Checks the app's text helpers against fixed inputs: word capitalization and the bundled typeface
 * in FontUtils, repair of UTF-8 text decoded as Latin-1 in CommonUtils, and plural labels and
 * clock-style durations in MusicUtils.
 */
package com.jaldeno.player.utils;

import android.graphics.Typeface;

import com.jaldeno.player.AppTestCase;
import com.jaldeno.player.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class UtilsTest extends AppTestCase {

    @Test
    public void capitalizeTitlesEachWhitespaceSeparatedWord() {
        // Runs of spaces and tabs stay as they are, so each whitespace character ends a word
        // without being collapsed.
        assertEquals("The  End\tOf Night", FontUtils.capitalize("the  end\tof night"));
        // Only each word's first letter changes: the inner capital of mcCartney's is kept, and the
        // apostrophe does not start a new word.
        assertEquals("McCartney's Song", FontUtils.capitalize("mcCartney's song"));
        assertEquals("", FontUtils.capitalize(""));
        assertNull(FontUtils.capitalize(null));
    }

    @Test
    public void typefaceLoadsTheBundledFont() {
        final Typeface typeface = FontUtils.getTypeface(app);
        assertNotNull(typeface);
    }

    @Test
    public void getUnicodeRepairsUtf8ReadAsLatin1() {
        assertEquals("Café", CommonUtils.getUnicode("CafÃ©"));
        // Input that needs no repair, whether ASCII or holding a character outside Latin-1 such as
        // Ω, must come back unchanged.
        assertEquals("plain", CommonUtils.getUnicode("plain"));
        assertEquals("Ωmega", CommonUtils.getUnicode("Ωmega"));
    }

    @Test
    public void labelsAndTimes() {
        assertEquals("1 song", MusicUtils.makeLabel(app, R.plurals.Nsongs, 1));
        assertEquals("3 albums", MusicUtils.makeLabel(app, R.plurals.Nalbums, 3));
        assertEquals("3:05", MusicUtils.makeTimeString(app, 185000));
        // 9999 ms gives 0:09 because seconds are truncated, not rounded. With an hour or more, as
        // in 3661000 ms, hours lead and minutes are padded to two digits.
        assertEquals("0:09", MusicUtils.makeTimeString(app, 9999));
        assertEquals("1:01:01", MusicUtils.makeTimeString(app, 3661000));
    }
}
