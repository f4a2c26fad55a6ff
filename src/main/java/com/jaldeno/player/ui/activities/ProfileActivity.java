/*
 * Shows a profile screen for one artist, album, genre, playlist, folder, favorites list or
 * last-added list, chosen by the "mime_type" string in the launch extras or saved state. onCreate
 * uses that type to pick a single song or album fragment for the pager, title the action bar, size
 * the header art and load the song list behind the floating play button. Each kind is passed to
 * MusicUtilsRepository.getSongList as its Config *_REP value, and the shuffle menu, the play button
 * and onMetaChanged all use that same mapping. Sort menu items write a sort order to preferences and then ask the single
 * fragment to reload.
 */
package com.jaldeno.player.ui.activities;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jaldeno.player.Config;
import com.jaldeno.player.R;
import com.jaldeno.player.helpers.MusicStateListener;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.provider.FavoritesStore;
import com.jaldeno.player.repository.MusicUtilsRepository;
import com.jaldeno.player.repository.profile.ArtistAlbumRepository;
import com.jaldeno.player.ui.adapters.PagerAdapter;
import com.jaldeno.player.ui.fragments.profile.AlbumSongFragment;
import com.jaldeno.player.ui.fragments.profile.ArtistAlbumFragment;
import com.jaldeno.player.ui.fragments.profile.FavoriteFragment;
import com.jaldeno.player.ui.fragments.profile.FolderSongFragment;
import com.jaldeno.player.ui.fragments.profile.GenreSongFragment;
import com.jaldeno.player.ui.fragments.profile.LastAddedFragment;
import com.jaldeno.player.ui.fragments.profile.PlaylistSongFragment;
import com.jaldeno.player.utils.CommonUtils;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.utils.NavUtils;
import com.jaldeno.player.utils.PreferenceUtils;

import java.util.concurrent.ExecutionException;

public class ProfileActivity extends BaseActivity implements MusicStateListener {

    private static final Uri mArtworkUri = Uri.parse("content://media/external/audio/albumart");

    private String profileId;
    private Bundle mArguments;
    private PagerAdapter mPagerAdapter;
    private String mType;
    private Context mContext;
    private PreferenceUtils mPreferences;
    private ImageView mAlbumArt;
    private TextView mTextView;
    private FloatingActionButton mFloatingActionButton;

    /**
     * Songs played by the floating button. It starts null and is replaced by each successful
     * getSongList call in onCreate and onMetaChanged; a failed call leaves the previous value in
     * place.
     */
    private Song[] listForButton = null;
    /**
     * Read from the same "id" extra as profileId; it is the id handed to getSongList for artists,
     * albums, genres and playlists.
     */
    private String idForButton;

    /**
     * Read from "home_id"; the value 1 makes the Up button on an album open the artist profile
     * instead of just closing.
     */
    private int homeId;
    private String mArtistName;

    private MusicUtilsRepository mMusicUtilsRepository;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMusicStateListener(this);
        mContext = this;
        mPreferences = PreferenceUtils.getInstance(this);
        // After recreation the saved bundle holds the original extras, because onSaveInstanceState
        // copies mArguments into it, so both sources carry the same keys.
        mArguments = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;

        if(mArguments == null)
            return;

        mType = mArguments.getString("mime_type");
        homeId = mArguments.getInt("home_id");
        profileId = mArguments.getString("id");
        mMusicUtilsRepository = MusicUtilsRepository.getInstance();

        String title = mArguments.getString("name");

        // Only artist and album launches read "artist_name"; for other kinds mArtistName stays
        // null and getArtistName returns null.
        if(isArtist() || isAlbum())
            mArtistName = mArguments.getString("artist_name");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPagerAdapter = new PagerAdapter(this);

        mAlbumArt = findViewById(R.id.album_art);
        int screenHeight = CommonUtils.getScreenHeight(this);
        // The header art and its shadow take half the screen height, for example 960 px on a 1920
        // px tall screen.
        int albumartHeight =  screenHeight / 2;
        mAlbumArt.getLayoutParams().height = albumartHeight;
        mAlbumArt.requestLayout();

        View albumBottomShadow = findViewById(R.id.album_shadow);
        albumBottomShadow.getLayoutParams().height = albumartHeight;
        albumBottomShadow.requestLayout();

        mTextView = findViewById(R.id.profile_header_title);
        mFloatingActionButton = findViewById(R.id.floating_action_button);

        // These three kinds show a play icon on the button, and onPrepareOptionsMenu renames
        // shuffle to play all for the same kinds.
        if(isFavorites() || isLastAdded() || isPlaylist()){
            Drawable playButton = ContextCompat.getDrawable(mContext, R.drawable.btn_fab_play);
            mFloatingActionButton.setImageDrawable(playButton);
        }

        idForButton = mArguments.getString("id");

        if (isArtist()) {
            mPagerAdapter.add(ArtistAlbumFragment.class, mArguments);
            mThemeUtils.themeActionBar(this, getSupportActionBar(), mArtistName);

            try {
                // getSongList can throw InterruptedException or ExecutionException; when it does,
                // listForButton keeps its earlier value and the button does nothing while that
                // value is null.
                listForButton = mMusicUtilsRepository.getSongList(Config.ARTIST_SONG_REP, idForButton);
            } catch (InterruptedException | ExecutionException e) {}

            Cursor mCursor = ArtistAlbumRepository.makeArtistAlbumCursor(mContext, profileId);

            try {
                // The artist header counts albums, not songs, so it takes the row count of the
                // artist-album cursor. A null cursor throws a NullPointerException here that is
                // caught, which leaves the header text unchanged.
                mTextView.setText(MusicUtils.makeLabel(mContext, R.plurals.Nalbums, mCursor.getCount()));
            } catch (NullPointerException e) {}

            if(mCursor != null)
                mCursor.close();

            // The artist branch sets its own listener because it does not go through
            // setDataForButton. The listener reads listForButton when clicked, so a list refreshed
            // later by onMetaChanged is the one that plays.
            mFloatingActionButton.setOnClickListener(view -> {
                if (listForButton != null && listForButton.length > 0)
                    MusicUtils.playAll(listForButton, 0, true);
            });

        } else if (isAlbum()) {
            mAlbumArt.setVisibility(View.VISIBLE);
            albumBottomShadow.setVisibility(View.VISIBLE);
            // profileId must parse as a long here, because setPhoto turns it into the artwork URI
            // id.
            setPhoto(profileId);
            mPagerAdapter.add(AlbumSongFragment.class, mArguments);
            mThemeUtils.themeActionBar(this, getSupportActionBar(), title);
            mThemeUtils.setSubtitle(this, mArguments.getString("album_year"));
            setDataForButton(Config.ALBUM_SONG_REP, idForButton);

        } else if (isFavorites()) {
            mPagerAdapter.add(FavoriteFragment.class, null);
            mThemeUtils.themeActionBar(this, getSupportActionBar(), title);
            setDataForButton(Config.FAVORITE_REP, null);

        } else if (isLastAdded()) {
            mPagerAdapter.add(LastAddedFragment.class, null);
            mThemeUtils.themeActionBar(this, getSupportActionBar(), title);
            setDataForButton(Config.LAST_ADDED_REP, null);

        } else if (isPlaylist()) {
            mPagerAdapter.add(PlaylistSongFragment.class, mArguments);
            mThemeUtils.themeActionBar(this, getSupportActionBar(), title);
            setDataForButton(Config.PLAYLIST_SONG_REP, idForButton);

        } else if (isGenre()) {
            mPagerAdapter.add(GenreSongFragment.class, mArguments);
            mThemeUtils.themeActionBar(this, getSupportActionBar(), title);
            setDataForButton(Config.GENRE_SONG_REP, idForButton);

        } else if (isFolder()) {
            mPagerAdapter.add(FolderSongFragment.class, mArguments);
            mThemeUtils.themeActionBar(this, getSupportActionBar(), title);
            // Folders are looked up by the "folder_full_path" extra instead of an id.
            setDataForButton(Config.FOLDER_SONG_REP, mArguments.getString("folder_full_path"));

        }

        ViewPager mViewPager = findViewById(R.id.activity_profile_base_pager);
        mViewPager.setAdapter(mPagerAdapter);
        // Every branch adds exactly one page, so the limit passed here is 0, which ViewPager
        // raises to its own minimum of one page.
        mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount() - 1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_shuffle).setTitle(isFavorites() || isLastAdded() || isPlaylist() ?
                getString(R.string.menu_play_all) :
                getString(R.string.menu_shuffle));

        // Search, refresh and settings are hidden on this screen; findItem must find each of these
        // ids in the menu, or the call on its result fails.
        menu.findItem(R.id.menu_search).setVisible(false);
        menu.findItem(R.id.menu_refresh).setVisible(false);
        menu.findItem(R.id.menu_settings).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shuffle menu is always inflated; the sort menu depends on the kind, and favorites
        // also gets a menu with the clear action.
        getMenuInflater().inflate(R.menu.shuffle, menu);

        if (isArtist())
            getMenuInflater().inflate(R.menu.artist_album_sort_by, menu);
        else if (isAlbum())
            getMenuInflater().inflate(R.menu.album_song_sort_by, menu);
        else if (isFolder())
            getMenuInflater().inflate(R.menu.folder_song_sort_by, menu);

        if (isFavorites())
            getMenuInflater().inflate(R.menu.favorites, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Song[] mShuffleToList;
        switch (item.getItemId()) {
            case android.R.id.home:
                // An album opened with home_id 1 goes up to its artist's profile, looked up by
                // mArtistName, and closes itself; every other case just finishes.
                if(isAlbum() && homeId == 1) {
                    NavUtils.openArtistProfile(this, mArtistName);
                    this.finish();
                } else
                    goBack();
                return true;
            case R.id.clear_favorites:
                // Clearing favorites empties the store, refreshes music state and returns to the
                // home screen, because this screen's list would now be empty.
                FavoritesStore.getInstance(this).removeAllSongs();
                MusicUtils.refresh(this);
                NavUtils.goHome(this);
                return true;
            case R.id.menu_shuffle:
                // A fresh list is fetched on every tap instead of reusing listForButton, so the
                // menu works even if the earlier load failed.
                String idForShuffle = mArguments.getString("id");
                mShuffleToList = null;
                if (isArtist())
                    mShuffleToList = getDataForShuffle(Config.ARTIST_SONG_REP, idForShuffle);
                else if (isAlbum())
                    mShuffleToList = getDataForShuffle(Config.ALBUM_SONG_REP, idForShuffle);
                else if (isGenre())
                    mShuffleToList = getDataForShuffle(Config.GENRE_SONG_REP, idForShuffle);
                else if (isFolder())
                    mShuffleToList = getDataForShuffle(Config.FOLDER_SONG_REP, mArguments.getString("folder_full_path"));
                else if (isPlaylist())
                    mShuffleToList = getDataForShuffle(Config.PLAYLIST_SONG_REP, idForShuffle);
                else if(isFavorites())
                    mShuffleToList = getDataForShuffle(Config.FAVORITE_REP, null);
                else if(isLastAdded())
                    mShuffleToList = getDataForShuffle(Config.LAST_ADDED_REP, null);

                // Nothing plays when the fetch failed or returned no songs. Playlists start at
                // position -1 and all other kinds at 0, which matches the floating button.
                if (mShuffleToList != null && mShuffleToList.length > 0)
                    if(isPlaylist())
                        MusicUtils.playAll(mShuffleToList, -1, true);
                    else
                        MusicUtils.playAll(mShuffleToList, 0, true);
                return true;

            case R.id.menu_sort_by_az:
                // Each sort item only acts for the kinds whose sort menu contains it; the strings
                // saved here are sort clauses that the fragment applies when it reloads.
                if (isArtist()) {
                    mPreferences.setArtistAlbumSortOrder("album_key");
                    getArtistAlbumFragment().reloadDataAfterSort();
                } else if (isAlbum()) {
                    mPreferences.setAlbumSongSortOrder("title_key");
                    getAlbumSongFragment().reloadDataAfterSort();
                } else if(isFolder()) {
                    mPreferences.setFolderSongSortOrder("title_key");
                    getFolderSongFragment().reloadDataAfterSort();
                }
                return true;
            case R.id.menu_sort_by_za:
                if (isArtist()) {
                    mPreferences.setArtistAlbumSortOrder("album_key DESC");
                    getArtistAlbumFragment().reloadDataAfterSort();
                } else if (isAlbum()) {
                    mPreferences.setAlbumSongSortOrder("title_key DESC");
                    getAlbumSongFragment().reloadDataAfterSort();
                } else if(isFolder()) {
                    mPreferences.setFolderSongSortOrder("title_key DESC");
                    getFolderSongFragment().reloadDataAfterSort();
                }
                return true;
            case R.id.menu_sort_by_year:
                if (isArtist()) {
                    // Sort by year is handled only for artists; for other kinds the item is
                    // consumed without any change.
                    mPreferences.setArtistAlbumSortOrder("minyear DESC");
                    getArtistAlbumFragment().reloadDataAfterSort();
                }
                return true;
            case R.id.menu_sort_by_duration:
                if (isAlbum()) {
                    mPreferences.setAlbumSongSortOrder("duration DESC");
                    getAlbumSongFragment().reloadDataAfterSort();
                } else if(isFolder()) {
                    mPreferences.setFolderSongSortOrder("duration DESC");
                    getFolderSongFragment().reloadDataAfterSort();
                }
                return true;
            case R.id.menu_sort_by_track_list:
                if (isAlbum()) {
                    mPreferences.setAlbumSongSortOrder("track, title_key");
                    getAlbumSongFragment().reloadDataAfterSort();
                } else if(isFolder()) {
                    mPreferences.setFolderSongSortOrder("track, title_key");
                    getFolderSongFragment().reloadDataAfterSort();
                }
                return true;
            case R.id.menu_sort_by_filename:
                if(isAlbum()) {
                    mPreferences.setAlbumSongSortOrder("_data");
                    getAlbumSongFragment().reloadDataAfterSort();
                } else if(isFolder()) {
                    mPreferences.setFolderSongSortOrder("_data");
                    getFolderSongFragment().reloadDataAfterSort();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies all launch extras into the saved state, so a recreated activity rebuilds the same
        // profile.
        outState.putAll(mArguments);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity, and goBack then calls finish again.
        super.onBackPressed();
        goBack();
    }

    @Override
    public int setContentView() {
        return R.layout.activity_profile;
    }

    private void goBack() {
        finish();
    }

    /**
     * The kind checks compare mType with fixed MIME strings or app string resources, so they
     * expect onCreate to have stored a non-null "mime_type".
     */
    private boolean isArtist() {
        return mType.equals("vnd.android.cursor.dir/artists");
    }

    private boolean isAlbum() {
        return mType.equals("vnd.android.cursor.dir/albums");
    }

    private boolean isGenre() { return mType.equals("vnd.android.cursor.dir/genre"); }

    private boolean isPlaylist() { return mType.equals("vnd.android.cursor.dir/playlist"); }

    /**
     * Favorites, last added and folders are identified by app string resources instead of MIME
     * types, so the launching code must send exactly those strings.
     */
    private boolean isFavorites() { return mType.equals(getString(R.string.playlist_favorites)); }

    private boolean isLastAdded() { return mType.equals(getString(R.string.playlist_last_added)); }

    private boolean isFolder() { return mType.equals(getString(R.string.page_folders)); }

    /**
     * Page 0 is the only fragment. These casts hold only for the matching kind, which is why each
     * sort branch checks the kind before calling them.
     */
    private ArtistAlbumFragment getArtistAlbumFragment(){
        return (ArtistAlbumFragment) mPagerAdapter.getFragment(0);
    }

    private AlbumSongFragment getAlbumSongFragment(){ return (AlbumSongFragment) mPagerAdapter.getFragment(0); }

    private FolderSongFragment getFolderSongFragment() { return (FolderSongFragment) mPagerAdapter.getFragment(0); }

    public String getArtistName(){
        return mArtistName;
    }

    /**
     * Reloads the button list and header count after a music state change so the numbers match the
     * library. Unlike onCreate, it does not re-register the button listener, because the existing
     * listener reads the field when clicked.
     */
    @Override
    public void onMetaChanged() {
        if (isArtist()) {
            try {
                listForButton = mMusicUtilsRepository.getSongList(Config.ARTIST_SONG_REP, idForButton);
            } catch (InterruptedException | ExecutionException e) {}
            Cursor mCursor = ArtistAlbumRepository.makeArtistAlbumCursor(mContext, profileId);

            try {
                mTextView.setText(MusicUtils.makeLabel(mContext, R.plurals.Nalbums, mCursor.getCount()));
            } catch (NullPointerException e) {}

            if(mCursor != null)
                mCursor.close();

        } else if (isAlbum()) {
            setDataAfterMetaChanged(Config.ALBUM_SONG_REP, idForButton);
        } else if (isFavorites()) {
            setDataAfterMetaChanged(Config.FAVORITE_REP, null);
        } else if (isLastAdded()) {
            setDataAfterMetaChanged(Config.LAST_ADDED_REP, null);
        } else if (isPlaylist()) {
            setDataAfterMetaChanged(Config.PLAYLIST_SONG_REP, idForButton);
        } else if (isGenre()) {
            setDataAfterMetaChanged(Config.GENRE_SONG_REP, idForButton);
        } else if (isFolder()) {
            setDataAfterMetaChanged(Config.FOLDER_SONG_REP, mArguments.getString("folder_full_path"));
        }
    }

    private void setDataForButton(int type, String idForShuffle){
        try {
            listForButton = mMusicUtilsRepository.getSongList(type, idForShuffle);
        } catch (InterruptedException | ExecutionException e) {}

        try {
            // When getSongList failed on the first load, listForButton is null and the
            // NullPointerException from length is caught, so the header stays blank. An empty list
            // shows the zero-songs plural label.
            mTextView.setText(MusicUtils.makeLabel(mContext, R.plurals.Nsongs, listForButton.length));
        } catch (NullPointerException e) {}

        // Playlists start playback at position -1 and other kinds at 0; the shuffle menu uses the
        // same split.
        mFloatingActionButton.setOnClickListener(view -> {
            if (listForButton != null && listForButton.length > 0)
                if(isPlaylist())
                    MusicUtils.playAll(listForButton, -1, true);
                else
                    MusicUtils.playAll(listForButton, 0, true);
        });
    }

    /**
     * Same as setDataForButton except that it leaves the button listener alone, since onCreate
     * already attached one.
     */
    private void setDataAfterMetaChanged(int type, String idForShuffle){
        try {
            listForButton = mMusicUtilsRepository.getSongList(type, idForShuffle);
        } catch (InterruptedException | ExecutionException e) {}

        try {
            mTextView.setText(MusicUtils.makeLabel(mContext, R.plurals.Nsongs, listForButton.length));
        } catch (NullPointerException e) {}
    }

    /**
     * Returns null when the lookup throws; the result can also be null or empty if the repository
     * returns that, so callers check both before playing.
     */
    @Nullable
    private Song[] getDataForShuffle(int type, String idForShuffle){
        try {
            return mMusicUtilsRepository.getSongList(type, idForShuffle);
        } catch (InterruptedException | ExecutionException e) {
            return null;
        }
    }

    public void setPhoto(String albumId) {
        // Long.valueOf throws NumberFormatException for a non-numeric albumId, so only numeric
        // album ids may reach this method.
        Uri mUri = ContentUris.withAppendedId(mArtworkUri, Long.valueOf(albumId));

        // Glide loads the art at 1440 by 1440 and shows default_artwork_big if the album has no
        // artwork or the load fails.
        Glide.with(this)
                .load(mUri)
                .override(1440, 1440)
                .error(R.drawable.default_artwork_big)
                .into(mAlbumArt);
    }
}
