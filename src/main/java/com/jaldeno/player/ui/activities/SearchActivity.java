/*
 * Searches the device media store for artists, albums and tracks that match a query, and shows
 * them in one list with a heading above each kind. The query comes from the launching intent, from
 * a later search intent, or from text typed in the toolbar search view. Each change stores it in
 * mFilterString and restarts the one loader, whose onCreateLoader builds the search URI from that
 * field. SearchAdapter picks each row's text by the MIME type column and uses the static
 * sublistTitlePos map, cleared on every new load, to decide which rows show a heading. Tapping a
 * row opens an artist or album profile or plays the track through the playback service, which is
 * bound in onCreate and unbound in onDestroy.
 */
package com.jaldeno.player.ui.activities;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldeno.player.R;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.model.SongConstructor;
import com.jaldeno.player.service.IPlaybackService;
import com.jaldeno.player.ui.adapters.ContentHolder;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.utils.NavUtils;
import com.jaldeno.player.utils.ThemeUtils;

import java.util.HashMap;

public class SearchActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, ServiceConnection {
    private ListView mListView;
    private SearchAdapter mAdapter;
    private SearchView mSearchView;
    /**
     * Maps a group id (1 artists, 2 albums, 3 tracks) to the cursor position of the first row
     * bound for that group; it is static, so every instance shares it, and onLoadFinished clears
     * it so positions from an earlier result set are not reused.
     */
    private static HashMap<Integer, Integer> sublistTitlePos = new HashMap<>();

    private ThemeUtils mThemeUtils;
    /**
     * Current query, or null when empty; onCreateLoader reads it, so it must be set before any
     * initLoader or restartLoader call.
     */
    private String mFilterString;
    /**
     * Token returned by bindToService and handed back to unbindFromService in onDestroy.
     */
    private MusicUtils.ServiceToken mToken;
    /**
     * Id of the only loader; init and restart both use it, so a restart replaces the load for the
     * previous query.
     */
    private static final int LOADER_ID = 0;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mThemeUtils = new ThemeUtils(this);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Binds the playback service with this activity as the connection; onServiceConnected then
        // stores the binder in MusicUtils.mService.
        mToken = MusicUtils.bindToService(this, this);
        setContentView(R.layout.activity_search);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mThemeUtils.themeActionBar(this, getSupportActionBar(), null);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();
        final String query = intent.getStringExtra(SearchManager.QUERY);
        // A missing or empty query extra is stored as null.
        mFilterString = TextUtils.isEmpty(query) ? null : query;
        mThemeUtils.setTitle(this, mFilterString);
        mAdapter = new SearchAdapter(this);

        mListView = findViewById(R.id.list_base);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A search intent delivered to the running activity replaces the filter and reloads the
        // results; the title is not changed on this path.
        final String query = intent.getStringExtra(SearchManager.QUERY);
        mFilterString = TextUtils.isEmpty(query) ? null : query;
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        mSearchView = (SearchView)searchItem.getActionView();
        mSearchView.setOnQueryTextListener(this);
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        // Gives the search view this activity's searchable configuration.
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
        mSearchView.setSearchableInfo(searchableInfo);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MusicUtils.notifyForegroundStateChanged(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MusicUtils.notifyForegroundStateChanged(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds whether or not the service has connected yet, then drops the token.
        if (mToken != null) {
            MusicUtils.unbindFromService(mToken);
            mToken = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
            return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query is URL-encoded into the last path segment of the media store's fancy search
        // URI, so "ac dc" becomes "ac%20dc".
        Uri uri = Uri.parse("content://media/external/audio/search/fancy/" +
                Uri.encode(mFilterString));
        // For artist rows, bindView reads "data1" as the album count and "data2" as the song
        // count.
        String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Media.TITLE, "data1",
                "data2" };
        return new CursorLoader(this, uri, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Headings are placed anew for the new results, not where rows of the old ones put them.
        sublistTitlePos.clear();
        // A null, closed or empty cursor shows the empty-search message; swapCursor is not called
        // in this branch, so the adapter keeps whatever cursor it already holds.
        if (data == null || data.isClosed() || data.getCount() <= 0) {
            TextView emptyView = findViewById(R.id.empty);
            emptyView.setText(getString(R.string.empty_search));
            mListView.setEmptyView(emptyView);
        } else {
            mAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's cursor when the loader is reset, so the adapter stops reading a
        // cursor the loader is about to close.
        mAdapter.swapCursor(null);
    }

    // search view trigger
    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty submission returns false, which leaves handling to the search view.
        if (TextUtils.isEmpty(query)) {
            return false;
        }
        if (mSearchView != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
            mSearchView.clearFocus();
        }
        // Sets the title from mFilterString, which onQueryTextChange has already set to the typed
        // text.
        mThemeUtils.setTitle(this, mFilterString);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Clearing the text returns early, so mFilterString and the list keep the last non-empty
        // query; past this check the ternary always picks newText.
        if (TextUtils.isEmpty(newText)) {
            return false;
        }
        mFilterString = TextUtils.isEmpty(newText) ? null : newText;
        // Restarts the loader on every text change, so the results follow the typing.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View v, int position,long id) {
        final Cursor c = mAdapter.getCursor();
        // A position outside the cursor leaves it before the first row or after the last, and the
        // click is ignored.
        c.moveToPosition(position);
        if (c.isBeforeFirst() || c.isAfterLast()) {
            return;
        }

        // For non-track rows the MIME type column holds "artist" or "album", the same values
        // bindView checks.
        final String mimeType = c.getString(c.getColumnIndexOrThrow(
                MediaStore.Audio.Media.MIME_TYPE));

        if ("artist".equals(mimeType)) {
            final String artist = c.getString(c.getColumnIndexOrThrow(
                    MediaStore.Audio.Artists.ARTIST));
            NavUtils.openArtistProfile(SearchActivity.this, artist);
        } else if ("album".equals(mimeType)) {
            // The album profile gets the album name, its artist and the row's _ID, with a trailing
            // 0.
            final String albumName = c.getString(c.getColumnIndexOrThrow(
                    MediaStore.Audio.Albums.ALBUM));
            final String artistName = c.getString(c.getColumnIndexOrThrow(
                    MediaStore.Audio.Artists.ARTIST));
            final String albumId = c.getString(c.getColumnIndexOrThrow(
                    MediaStore.Audio.Media._ID));

            NavUtils.openAlbumProfile(SearchActivity.this, albumName, artistName, albumId, 0);

        } else if (position >= 0 && id >= 0) {
            String songId = String.valueOf(id);
            MusicUtils.playAll(new Song[]{new SongConstructor(songId)}, 0, false);
            NavUtils.openAudioPlayer(SearchActivity.this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Converts the binder to IPlaybackService and stores it in the static field that
        // MusicUtils shares.
        MusicUtils.mService = IPlaybackService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        MusicUtils.mService = null;
    }

    /**
     * Binds search rows from the loader's cursor; a row's text and heading depend on its MIME
     * type.
     */
    private static final class SearchAdapter extends CursorAdapter {
        private final String SEPARATOR_STRING = " / ";

        public SearchAdapter(final Activity context) {
            // Starts with no cursor until onLoadFinished swaps one in; false turns off automatic
            // requery.
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return ((Activity)context).getLayoutInflater().inflate(R.layout.list_item_search,
                    parent, false);
        }

        @Override
        public void bindView(@NonNull View view, Context context, Cursor cursor) {
            // Caches a ContentHolder in the view's tag, so it is created only once for each
            // inflated row view.
            ContentHolder holder = (ContentHolder) view.getTag();
            if (holder == null) {
                holder = new ContentHolder(view, context);
                view.setTag(holder);
            }

            final String mimeType = cursor.getString(
                    cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
            if (mimeType.equals("artist")) {
                // Group 1 marks artist rows.
                setSubListTitle(1, cursor, view, "Artists");
                final String artist = cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
                holder.mLineOne.get().setText(artist);
                // Albums and songs are rendered as plural labels joined by " / "; with 3 albums
                // and 12 songs, the second line shows both labels around that separator.
                final int albums = cursor.getInt(
                        cursor.getColumnIndexOrThrow("data1"));
                final int songs = cursor.getInt(
                        cursor.getColumnIndexOrThrow("data2"));
                final StringBuilder builder = new StringBuilder();
                builder.append(MusicUtils.makeLabel(context, R.plurals.Nalbums, albums)).
                        append(SEPARATOR_STRING).
                        append(MusicUtils.makeLabel(context, R.plurals.Nsongs, songs));
                holder.mLineTwo.get().setText(builder.toString());
            } else if (mimeType.equals("album")) {
                setSubListTitle(2, cursor, view, "Albums");
                final String title = cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                holder.mLineOne.get().setText(title);
                final String artist = cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                holder.mLineTwo.get().setText(artist);
            } else if (mimeType.startsWith("audio/") || mimeType.equals("application/ogg")
                    || mimeType.equals("application/x-ogg")) {
                setSubListTitle(3, cursor, view, "Tracks");
                String name = cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                holder.mLineOne.get().setText(name);
                final String album = cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                final String artist = cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                final StringBuilder builder = new StringBuilder();
                builder.append(album).append(SEPARATOR_STRING).append(artist);
                holder.mLineTwo.get().setText(builder.toString());
            }

        }

        /**
         * Records the position of the first row bound for a group and shows the heading only on
         * that row; if album rows are first bound at position 4, position 4 shows "Albums" and
         * every other album row hides its heading. The GONE branch is needed because recycled
         * views may still show a heading from an earlier row.
         */
        private void setSubListTitle(int id, Cursor cursor, View view, String title){
            // Map a new position to the search sublist title
            if(!sublistTitlePos.containsKey(id)){
                sublistTitlePos.put(id, cursor.getPosition());
            }
            // Hide/show the search sublist title
            if(cursor.getPosition() == sublistTitlePos.get(id)){
                view.findViewById(R.id.sublist_title_container).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.search_sublist_title)).setText(title);
            }else{
                view.findViewById(R.id.sublist_title_container).setVisibility(View.GONE);
            }
        }

        @Override
        public boolean hasStableIds() {
            // Row ids come from the cursor's _id column.
            return true;
        }
    }
}
