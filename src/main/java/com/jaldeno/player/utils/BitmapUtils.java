package com.jaldeno.player.utils;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jaldeno.player.ZmmpApplication;

import java.io.FileDescriptor;
import java.io.IOException;

public class BitmapUtils {
    private static BitmapUtils sInstance;
    // URI pointing to album art
    private static final Uri mArtworkUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * Lazy singleton with no synchronization, so it is meant for calls from one thread.
     */
    public static BitmapUtils getInstance() {
        if (sInstance == null) {
            sInstance = new BitmapUtils();
        }
        return sInstance;
    }

    /**
     * Get album art for the specific album Id
     *
     * @param albumId The album Id of the album for which the album art is returned
     * @return album art if it is present, else null;
     */
    public final Bitmap getArtworkFromFile(String albumId) {
        if (albumId == null) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // Long.valueOf throws NumberFormatException on a non-numeric id, and that exception is
            // not among those caught below.
            Uri uri = ContentUris.withAppendedId(mArtworkUri, Long.valueOf(albumId));
            // The descriptor is closed once the art is decoded, or when decoding fails.
            try (ParcelFileDescriptor pfd = ZmmpApplication.getAppContext().getContentResolver()
                    .openFileDescriptor(uri, "r")) {
                // No descriptor means no art for this album, so the method returns null.
                if (pfd != null) {
                    FileDescriptor fd = pfd.getFileDescriptor();
                    bitmap = BitmapFactory.decodeFileDescriptor(fd);
                }
            }
        } catch (IllegalStateException | IOException | OutOfMemoryError ignore) {
        }
        return bitmap;
    }
}
