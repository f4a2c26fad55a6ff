/*
 * Shows the songs of one album as a list and acts on a row tap or on a song's popup menu. onCreate
 * builds the adapter and, when arguments exist, picks the repository for the album named by the
 * "id" argument. onActivityCreated then calls loadData, which ties a view model's LiveData to the
 * adapter so that each emitted list replaces the rows. A row tap replays the whole album from that
 * row. The popup first resolves a single song by id into mSelSong, and each menu action then works
 * on that one song.
 */
package com.jaldeno.player.ui.fragments.profile;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.jaldeno.player.Config;
import com.jaldeno.player.R;
import com.jaldeno.player.helpers.ClickListener;
import com.jaldeno.player.helpers.MusicStateListener;
import com.jaldeno.player.menu.CreateNewPlaylist;
import com.jaldeno.player.menu.DeleteDialog;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.provider.FavoritesStore;
import com.jaldeno.player.repository.MusicUtilsRepository;
import com.jaldeno.player.repository.profile.AlbumSongRepository;
import com.jaldeno.player.ui.activities.BaseActivity;
import com.jaldeno.player.ui.activities.ProfileActivity;
import com.jaldeno.player.ui.adapters.ProfileSongAdapter;
import com.jaldeno.player.ui.viewmodels.profile.AlbumSongViewModel;
import com.jaldeno.player.utils.CommonUtils;
import com.jaldeno.player.utils.MusicUtils;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class AlbumSongFragment extends Fragment implements ClickListener, MusicStateListener {

  /**
   * Group id handed to makePlaylistForPopUpMenu for the playlist submenu; the artist album screen
   * uses 10.
   */
  private static final int GROUP_ID = 11 ;
  private ActionBar mActionBar;
  private ProfileSongAdapter mAdapter;
  private MusicUtilsRepository mMusicUtilsRepository;
  /**
   * Song resolved by the most recent popup; the menu listeners read it only when an item is
   * picked, so every new popup replaces it before its own listener can fire.
   */
  private Song mSelSong;
  private ProfileActivity mProfileActivity;
  private FragmentManager mFragmentManager;
  private AlbumSongRepository mAlbumSongRepository;

  @Override
  public void onAttach(Context context) {
    // The host must be a BaseActivity, because the cast throws otherwise; the fragment registers
    // itself as that activity's music state listener.
    super.onAttach(context);
    ((BaseActivity) context).setMusicStateListener(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter is made once per fragment instance and is reattached in onCreateView each time a
    // view is rebuilt.
    mAdapter = new ProfileSongAdapter(getActivity(),
        ProfileSongAdapter.DISPLAY_ALBUM_SONG_FRAGMENT_SETTING, null, null);
    mAdapter.setClickListener(this);
    Bundle args = getArguments();
    // Without arguments the repository stays null, and reloadData and reloadDataAfterSort both
    // dereference it, so they expect the "id" argument to be set.
    if (args != null) {
      mAlbumSongRepository = AlbumSongRepository.getInstance(args.getString("id"));
    }
    mMusicUtilsRepository = MusicUtilsRepository.getInstance();
  }

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.list_base, container, false);

    RecyclerView recyclerView = root.findViewById(R.id.list_base);
    recyclerView.setAdapter(mAdapter);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layoutManager);

    DividerItemDecoration itemDecoration = new DividerItemDecoration(
        recyclerView.getContext(), layoutManager.getOrientation());
    recyclerView.addItemDecoration(itemDecoration);

    // The floating button is wired to hide and show on scroll only while the fragment is attached
    // to an activity.
    if (getActivity() != null) {
      CommonUtils.hideShowButtonOnScroll(
          recyclerView,
          getActivity().getWindow()
              .getDecorView()
              .findViewById(R.id.floating_action_button));
    }
    return root;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
    // loadData observes with the fragment as lifecycle owner, so updates are delivered only while
    // the fragment is active.
    loadData();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Copies the arguments, including "id", into the saved state; an empty Bundle is used when
    // there are none, so putAll never gets null.
    outState.putAll(getArguments() != null ? getArguments() : new Bundle());
  }

  @Override
  public void onPopupMenuClick(String id, View view, String listType) {
    mProfileActivity = (ProfileActivity) getActivity();
    if (getActivity() != null) {
      mFragmentManager = getActivity().getSupportFragmentManager();
    }
    Song song = null;
    // The popup id is a song id in decimal form; a non-numeric id throws NumberFormatException
    // here.
    int songId = Integer.parseInt(id);
    try {
      // If the lookup fails or is interrupted, song stays null and the method returns before any
      // popup is built.
      song = mMusicUtilsRepository.getSongListById(songId);
    } catch (InterruptedException | ExecutionException | NullPointerException e) {
      //not required
    }
    if (song == null) {
      return;
    }
    mSelSong = song;
    // The action bar's themed context styles the popup; with no action bar, no popup is shown.
    mActionBar = mProfileActivity.getSupportActionBar();
    if (mActionBar == null) {
      return;
    }
    PopupMenu popupMenu = new PopupMenu(mActionBar.getThemedContext(), view);
    popupMenu.inflate(R.menu.popup_menu);
    // Hides the menu items that this listener has no case for.
    popupMenu.getMenu()
        .findItem(R.id.REMOVE_FROM_QUEUE)
        .setVisible(false);
    popupMenu.getMenu()
        .findItem(R.id.RENAME_PLAYLIST)
        .setVisible(false);
    popupMenu.getMenu()
        .findItem(R.id.REMOVE_FROM_FAVORITES)
        .setVisible(false);
    popupMenu.getMenu()
        .findItem(R.id.REMOVE_FROM_PLAYLIST)
        .setVisible(false);
    popupMenu.getMenu()
        .findItem(R.id.MORE_BY_ARTIST)
        .setVisible(false);
    popupMenu.getMenu()
        .findItem(R.id.DELETE_PLAYLIST)
        .setVisible(false);

    popupMenu.setOnMenuItemClickListener(
        menuItem -> {
          switch (menuItem.getItemId()) {
            case R.id.PLAY_SELECTION:
              // Plays only the selected song, as a one-element queue starting at index 0.
              MusicUtils.playAll(new Song[]{mSelSong}, 0, false);
              return true;
            case R.id.ADD_TO_FAVORITES:
              FavoritesStore.getInstance(mProfileActivity)
                  .addSong(
                      mSelSong.getId(),
                      mSelSong.getName(),
                      mSelSong.mAlbumName,
                      mSelSong.mArtistName,
                      mSelSong.mDuration,
                      mProfileActivity);
              return true;
            case R.id.ADD_TO_QUEUE:
              MusicUtils.addToQueue(mProfileActivity, new Song[]{mSelSong});
              return true;
            case R.id.ADD_TO_PLAYLIST:
              // Opens a second popup at the same anchor view, filled with playlist entries under
              // GROUP_ID.
              PopupMenu mPopupMenu =
                  new PopupMenu(mActionBar.getThemedContext(), view);
              MusicUtils
                  .makePlaylistForPopUpMenu(mProfileActivity, GROUP_ID, mPopupMenu);
              mPopupMenu.setOnMenuItemClickListener(
                  item -> {
                    // Ids 4 and 6 are the entries this listener handles; any other id returns
                    // false, so the click is not consumed.
                    switch (item.getItemId()) {
                      // new playlist entry
                      case 4:
                        CreateNewPlaylist
                            .getInstance(new Song[]{mSelSong})
                            .show(mFragmentManager, "CreatePlaylist");
                        return true;
                      // existing playlist selected
                      case 6:
                        // The target playlist id travels in the intent extra "playlist" attached
                        // to the menu item.
                        String playlistId = item.getIntent().getStringExtra("playlist");
                        MusicUtils.addToPlaylist(mProfileActivity, new Song[]{mSelSong}, playlistId);
                        return true;
                      default:
                        break;
                    }
                    return false;
                  });
              mPopupMenu.show();
              return true;
            case R.id.DELETE:
              // The song's name and a one-element array go to the dialog, which is shown through
              // the fragment manager saved when the popup opened.
              DeleteDialog
                  .newInstance(mSelSong.getName(), new Song[]{mSelSong})
                  .show(mFragmentManager, "DeleteDialog");
              return true;
            case R.id.USE_AS_RINGTONE:
              MusicUtils.setRingtone(mProfileActivity, mSelSong.getId());
              return true;
              default:
                  return false;
          }
        });
    popupMenu.show();
  }

  @Override
  public void onItemClick(int position) {
    try {
      // Rebuilds the full album list on each click so position indexes the same order as the
      // adapter.
      Song[] songs = mMusicUtilsRepository
          .getSongList(Config.ALBUM_SONG_REP, getArguments().getString("id"));
      // position indexes the freshly built array; if the fetch fails or is interrupted, nothing
      // plays.
      MusicUtils.playAll(songs, position, false);
    } catch (InterruptedException | ExecutionException e) {
      //not required
    }
  }

  private void loadData() {
    // ViewModelProviders.of(this) scopes the view model to this fragment, so the same instance
    // comes back if loadData runs again.
    AlbumSongViewModel mAlbumSongViewModel = ViewModelProviders
        .of(this)
        .get(AlbumSongViewModel.class);

    Bundle args = getArguments();
    if (args != null) {
      mAlbumSongViewModel.createRepository(args.getString("id"));
    }
    mAlbumSongViewModel.getData().observe(this, (List<Song> result) -> {
      // A non-empty list replaces every row; a null or empty result clears the list.
      if (result != null && !result.isEmpty()) {
        mAdapter.clear();
        mAdapter.addAll(result);
      } else if (mAdapter != null) {
        mAdapter.clear();
      }

    });
  }

  @Override
  public void reloadData() {
    try {
      // Errors and interruptions are swallowed, so a failed reload leaves the current rows in
      // place.
      mAlbumSongRepository.reloadData();
    } catch (InterruptedException | ExecutionException e) {
      //not interested
    }
  }

  public void reloadDataAfterSort() {
    // Blocks the calling thread for 10 ms, then calls loadData instead of reloadData; failures are
    // ignored the same way.
    SystemClock.sleep(10);
    try {
      mAlbumSongRepository.loadData();
    } catch (InterruptedException | ExecutionException e) {
      //not interested
    }
  }
}
