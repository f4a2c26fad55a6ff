package com.jaldeno.player.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A class contains commonly used methods
 */
public final class CommonUtils {

    /**
     * Gets the screen height
     *
     * @param context current context
     * @return current screen height
     */
    public static int getScreenHeight(@NonNull Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Hides or show a button depending on scroll of activity content.
     *
     * @param rv             RecyclerView of activity content
     * @param floatingButton Button want to hide or show
     */
    public static void hideShowButtonOnScroll(@NonNull RecyclerView rv, FloatingActionButton floatingButton) {
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Any downward scroll hides the button, and an upward scroll hides it only while
                // it is visible.
                if (dy > 0 || (dy < 0 && floatingButton.isShown())) {
                    floatingButton.hide();
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The button comes back once scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    floatingButton.show();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    /**
     * Reinterprets a title whose chars all fit in Latin-1 as UTF-8 bytes, which repairs text that
     * was read with the wrong charset. Titles with other characters are returned as they are.
     */
    public static String getUnicode(String title) {
        String value;
        if (Charset.forName("ISO-8859-1").newEncoder().canEncode(title)) {
            try {
                // Bytes that are not valid UTF-8 become replacement characters and do not throw.
                value = new String(title.getBytes("ISO-8859-1"), "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
                value = title;
            }
        } else {
            value = title;
        }
        return value;
    }
}
