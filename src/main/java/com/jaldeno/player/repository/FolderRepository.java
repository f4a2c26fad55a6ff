/*
 * Publishes the folders that hold music as LiveData through one lazily created instance. A
 * background task collects the distinct parent directories of all titled music files. It asks
 * FolderSongRepository for a cursor per folder name to get each song count, then sorts the folders
 * by full path. onPostExecute publishes the list and stores the summed song counts, which
 * reloadData compares with the current music row count to decide on a reload. onActive loads once
 * while no list is held.
 */
package com.jaldeno.player.repository;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.support.annotation.NonNull;

import com.jaldeno.player.ZmmpApplication;
import com.jaldeno.player.model.Folder;
import com.jaldeno.player.repository.profile.FolderSongRepository;
import com.jaldeno.player.utils.Lists;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FolderRepository extends MutableLiveData<List<Folder>> {
    private static FolderRepository sInstance;

    private List<Folder> mFolderList = Lists.newArrayList();
    private final Context mContext;
    /**
     * Summed folder song counts from the last load, which reloadData compares against the music
     * row count.
     */
    private int checkCursorCnt = 0;

    private FolderRepository() {
        mContext = ZmmpApplication.getAppContext();
    }

    public static FolderRepository getInstance() {
        if (sInstance == null) {
            sInstance = new FolderRepository();
        }
        return sInstance;
    }

    public void loadData() {
        new FolderAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void reloadData() {
        if (mContext == null) {
            return;
        }
        Cursor cursor = getSongCursorCnt(mContext);
        // A missing cursor or equal counts skip the reload.
        if (cursor == null) {
            return;
        }
        // Equal counts mean the last load is taken as current.
        if(checkCursorCnt == cursor.getCount()) {
            cursor.close();
            return;
        }
        // The load runs on a worker thread, so the count set next is replaced when onPostExecute
        // sums the folder songs.
        loadData();
        checkCursorCnt = cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
    }

    private Cursor getSongCursorCnt(@NonNull Context context) {
        return context.getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID}, AudioColumns.IS_MUSIC + " = 1"
                        + " AND " + AudioColumns.TITLE + " != ''",
                null,
                null, null
        );
    }

    public static Cursor makeFolderCursor(@NonNull Context context) {
        // Same filter as getSongCursorCnt, but it fetches each file path, ordered by path.
        String selection = AudioColumns.IS_MUSIC + "=1" + " AND " + AudioColumns.TITLE
                + " != ''";
        return context.getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI, new String[]{
                        Media.DATA
                }, selection, null, Media.DATA + " ASC"
        );
    }
    private static class FolderAsyncTask extends AsyncTask<Void, Void, List<Folder>> {

        private WeakReference<FolderRepository> mReference;

        FolderAsyncTask(FolderRepository repository) {
            mReference = new WeakReference<>(repository);
        }

        @Override
        protected List<Folder> doInBackground(Void... params) {
            List<Folder> mData = new ArrayList<>();
            Set<String> folderSet = new HashSet<>();

            Cursor mCursor = makeFolderCursor(mReference.get().mContext);

            if (mCursor != null && mCursor.moveToFirst()) {
                do {
                    String path = mCursor.getString(0);
                    // Drops the file name, so "/sdcard/Music/rock/a.mp3" gives
                    // "/sdcard/Music/rock". The set keeps each directory once.
                    String folderPath = path.substring(0, path.lastIndexOf("/"));
                    folderSet.add(folderPath);
                } while (mCursor.moveToNext());
            }
            if (mCursor != null) {
                mCursor.close();
            }

            for (String folderPath : folderSet) {
                // Takes the last segment of the directory, "rock" in the example. Folders sharing
                // this name pass the same name to the song query.
                String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
                Cursor folderCursor = FolderSongRepository.makeFolderSongCursor(mReference.get().mContext, folderName);
                // The song count is the row count of that cursor.
                Folder folder = new Folder(folderName, folderPath, folderCursor.getCount());
                mData.add(folder);
                if (folderCursor != null) {
                    folderCursor.close();
                }
            }

            // HashSet iteration order is unspecified, so the list is sorted by full path with a
            // Folder used as the comparator.
            Collections.sort(mData, new Folder());
            return mData;
        }

        @Override
        protected void onPostExecute(List<Folder> folders) {
            // Runs on the main thread; setValue notifies active observers.
            sInstance.setValue(folders);
            int songcount = 0;
            for (Folder a : folders) {
                songcount += a.getFolderSongNumber();
            }
            mReference.get().checkCursorCnt = songcount;
            mReference.get().mFolderList = folders;
        }
    }

    @Override
    protected void onActive() {
        // Loads only while no folder list is held.
        if (mFolderList.isEmpty())
            loadData();
    }
}
