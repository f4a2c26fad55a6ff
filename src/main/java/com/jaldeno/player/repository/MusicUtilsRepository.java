/*
 * Runs media-store song lookups of several kinds on one background thread and returns each result
 * to the caller synchronously as a Song array. Each public method stores its argument in a static
 * field, submits a matching Callable to the single-thread executor and blocks on get until the
 * array is built. Every Callable reads that static field, so the value reaches the worker through
 * shared static state rather than through a constructor. Each Callable hands its source cursor to
 * getSongListForCursor, which converts the rows to songs and closes the cursor.
 */
package com.jaldeno.player.repository;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.jaldeno.player.Config;
import com.jaldeno.player.ZmmpApplication;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.model.SongConstructor;
import com.jaldeno.player.repository.profile.AlbumSongRepository;
import com.jaldeno.player.repository.profile.ArtistSongRepository;
import com.jaldeno.player.repository.profile.FavoriteRepository;
import com.jaldeno.player.repository.profile.FolderSongRepository;
import com.jaldeno.player.repository.profile.GenreSongRepository;
import com.jaldeno.player.repository.profile.LastAddedRepository;
import com.jaldeno.player.repository.profile.PlaylistSongRepository;
import com.jaldeno.player.utils.CommonUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MusicUtilsRepository {
    private static MusicUtilsRepository sInstance;
    /**
     * Shared zero-length result for null cursors and unknown types; being empty, it can be
     * returned to any caller.
     */
    private static final Song[] sEmptyList = new Song[0];
    private final Context mContext;
    /**
     * One worker thread, so submitted lookups run one at a time in submit order.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Static so the inner callables, created on fresh instances, read the value set by the caller;
     * the lookups are synchronized, so a concurrent caller waits instead of overwriting it.
     */
    private static String sParameter;
    /**
     * Song id read by SongByIdThread, passed through static state like sParameter.
     */
    private static int sSongId;

    private MusicUtilsRepository(){
        this.mContext = ZmmpApplication.getAppContext();
    }

    public static MusicUtilsRepository getInstance(){
        if(sInstance == null){
            sInstance = new MusicUtilsRepository();
        }
        return sInstance;
    }
    /**
     * type selects the source, one of the Config *_REP values; other values give an empty array.
     */
    public synchronized Song[] getSongList(int type, String parameter) throws InterruptedException, ExecutionException {

        // A null parameter keeps the previous value, so the lookup reuses the last one; sources
        // that take no parameter ignore it.
        if(parameter != null)
            sParameter = parameter;

        switch (type){
            case Config.SONG_REP:
                // Each case builds its Callable on a fresh outer instance, which takes its own
                // context from the application; get blocks until the worker returns, and anything
                // the worker throws comes back wrapped in ExecutionException.
                return mExecutorService.submit(new MusicUtilsRepository().new SongRepositoryThread()).get();
            case Config.ALBUM_SONG_REP:
                return mExecutorService.submit(new MusicUtilsRepository().new AlbumSongRepositoryThread()).get();
            case Config.GENRE_SONG_REP:
                return mExecutorService.submit(new MusicUtilsRepository().new GenreSongRepositoryThread()).get();
            case Config.FAVORITE_REP:
                return mExecutorService.submit(new MusicUtilsRepository().new FavoriteRepositoryThread()).get();
            case Config.LAST_ADDED_REP:
                return mExecutorService.submit(new MusicUtilsRepository().new LastAddedRepositoryThread()).get();
            case Config.PLAYLIST_SONG_REP:
                return mExecutorService.submit(new MusicUtilsRepository().new PlaylistSongRepositoryThread()).get();
            case Config.FOLDER_SONG_REP:
                return mExecutorService.submit(new MusicUtilsRepository().new FolderSongRepositoryThread()).get();
            case Config.ARTIST_SONG_REP:
                return mExecutorService.submit(new MusicUtilsRepository().new ArtistSongRepositoryThread()).get();
            default:
                return sEmptyList;
        }
    }

    @Nullable
    public synchronized Song getSongListById(int songId) throws InterruptedException, ExecutionException {
        // Zero leaves the previous sSongId in place, so passing 0 repeats the last lookup.
        if(songId != 0)
            sSongId = songId;
        // Same blocking path as getSongList, with the id reaching the worker through sSongId.
        Song[] songs = mExecutorService.submit(new MusicUtilsRepository().new SongByIdThread()).get();
        // Only the first matching row is used; no match returns null.
        return songs.length > 0 ? songs[0] : null;
    }

    /**
     * Finds songs whose display name equals fileName; a null name repeats the last sParameter,
     * which getSongList also writes.
     */
    public synchronized Song[] getSongAfterFileClicked(String fileName) throws InterruptedException, ExecutionException {
        if(fileName != null)
            sParameter = fileName;
        return mExecutorService.submit(new MusicUtilsRepository().new SongByPathThread()).get();


    }
    private static Song[] getSongListForCursor(Cursor cursor) {
        if (cursor == null) {
            return sEmptyList;
        }
        // The array is sized from the row count up front, so row i fills slot i in cursor order.
        int len = cursor.getCount();
        Song[] list = new Song[len];
        cursor.moveToFirst();
        int id = -1;
        // Playlist member cursors carry the track id as audio_id while plain media cursors have
        // only _id; the fallback covers both and throws if neither column exists.
        try {
            id = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        } catch (IllegalArgumentException ex) {
            id = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        }

        for (int i = 0; i < len; i++) {
            Song song = new SongConstructor(cursor.getString(id));
            // Each optional column is looked up by name on every row; a cursor without it leaves
            // that field unset instead of failing.
            try {
                song.setArtistName(CommonUtils.getUnicode(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))));
            } catch (IllegalArgumentException ignored) {
            }

            try {
                song.setAlbumName(CommonUtils.getUnicode(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM))));
            } catch (IllegalArgumentException ignored) {
            }

            try {
                song.setName(CommonUtils.getUnicode(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))));
            } catch (IllegalArgumentException ignored) {
            }

            try {
                song.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
            } catch (IllegalArgumentException ignored) {
            }


            list[i] = song;
            cursor.moveToNext();
        }
        // The cursor is closed here, so callers hand it over and must not use it afterwards.
        cursor.close();
        return list;
    }


    private class SongByPathThread implements Callable<Song[]> {

        @Override
        public Song[] call() {
            // sParameter holds the display name set by getSongAfterFileClicked or the last
            // getSongList parameter, whichever was written last.
            return getSongListForCursor(SongRepository.makeSongCursorAfterFileClicked(mContext, sParameter));
        }
    }



    private class SongByIdThread implements Callable<Song[]> {

        @Override
        public Song[] call() {
            return getSongListForCursor(SongRepository.makeSongCursorById(mContext, sSongId));
        }
    }

    private class FolderSongRepositoryThread implements Callable<Song[]> {

        @Override
        public Song[] call() {
            return getSongListForCursor(FolderSongRepository.makeFolderSongCursor(mContext, sParameter));
        }
    }

    private class PlaylistSongRepositoryThread implements Callable<Song[]> {

        @Override
        public Song[] call() {
            return getSongListForCursor(PlaylistSongRepository.makePlaylistSongCursor(mContext, sParameter));
        }
    }

    private class LastAddedRepositoryThread implements Callable<Song[]> {

        @Override
        public Song[] call() {
            // Takes no parameter, so any sParameter value is ignored here.
            return getSongListForCursor(LastAddedRepository.makeLastAddedCursor(mContext));
        }
    }

    private class FavoriteRepositoryThread implements Callable<Song[]> {

        @Override
        public Song[] call() {
            return getSongListForCursor(FavoriteRepository.makeFavoriteCursor(mContext));
        }
    }

    private class GenreSongRepositoryThread implements Callable<Song[]> {

        @Override
        public Song[] call() {
            return getSongListForCursor(GenreSongRepository.makeGenreSongCursor(mContext, sParameter));
        }
    }

    private class SongRepositoryThread implements Callable<Song[]> {

        @Override
        public Song[] call() {
            return getSongListForCursor(SongRepository.makeSongCursor(mContext));
        }
    }

    private class AlbumSongRepositoryThread implements Callable<Song[]> {

        @Override
        public Song[] call() {
            return getSongListForCursor(AlbumSongRepository.makeAlbumSongCursor(mContext, sParameter));
        }
    }

    private class ArtistSongRepositoryThread implements Callable<Song[]> {

        @Override
        public Song[] call() {
            return getSongListForCursor(ArtistSongRepository.makeArtistSongCursor(mContext, sParameter));
        }
    }
}
