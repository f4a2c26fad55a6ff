/*
 * Gives a new, empty ArrayList whose element type is inferred from the caller.
 */
package com.jaldeno.player.utils;

import java.util.ArrayList;

public final class Lists {

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<>();
    }
}
