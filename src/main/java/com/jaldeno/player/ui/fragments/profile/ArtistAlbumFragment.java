/*
 * Lists an artist's albums, opens an album's profile on a row tap and offers album-wide actions
 * from a popup. onCreate builds the adapter and, when arguments exist, picks the repository by the
 * "id" argument. onActivityCreated then calls loadData, which ties the view model's album list to
 * the adapter. A popup loads every song of the chosen album into mAlbumList, and each action it
 * offers works on that whole array. A row tap starts the album profile and closes the current
 * activity.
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
import com.jaldeno.player.model.Album;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.repository.MusicUtilsRepository;
import com.jaldeno.player.repository.profile.ArtistAlbumRepository;
import com.jaldeno.player.ui.activities.BaseActivity;
import com.jaldeno.player.ui.activities.ProfileActivity;
import com.jaldeno.player.ui.adapters.ArtistAlbumAdapter;
import com.jaldeno.player.ui.viewmodels.profile.ArtistAlbumViewModel;
import com.jaldeno.player.utils.CommonUtils;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.utils.NavUtils;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class ArtistAlbumFragment extends Fragment implements ClickListener, MusicStateListener {

  /**
   * The home id this screen opens album profiles with, so Up on the album goes back to the artist.
   */
  private static final int HOME_ID = 1;
  /**
   * Group id handed to makePlaylistForPopUpMenu for the playlist submenu; the album song screen
   * uses 11.
   */
  private static final int GROUP_ID = 10;
  private ArtistAlbumAdapter mAdapter;
  private ArtistAlbumRepository mArtistAlbumRepository;
  private ProfileActivity mProfileActivity;
  /**
   * Songs of the album whose popup opened most recently; the menu actions read it only when an
   * item is picked.
   */
  private Song[] mAlbumList;
  private MusicUtilsRepository mMusicUtilsRepository;
  private ActionBar mActionBar;
  private FragmentManager mFragmentManager;

  @Override
  public void onAttach(Context context) {
    // The host must be a BaseActivity, because the cast throws otherwise.
    super.onAttach(context);
    ((BaseActivity) context).setMusicStateListener(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mAdapter = new ArtistAlbumAdapter(getActivity());
    mAdapter.setClickListener(this);
    Bundle args = getArguments();
    if (args != null) {
      // Without arguments this stays null, and the reload methods dereference it, so they expect
      // "id" to be set.
      mArtistAlbumRepository = ArtistAlbumRepository.getInstance(args.getString("id"));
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
    loadData();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putAll(getArguments() != null ? getArguments() : new Bundle());
  }

  @Override
  public void onPopupMenuClick(String id, View view, String listType) {
    // Returns before any cast or manager lookup if the fragment is detached.
    if (getActivity() == null) {
      return;
    }
    mProfileActivity = (ProfileActivity) getActivity();
    mFragmentManager = getActivity().getSupportFragmentManager();
    try {
        // Here id is an album id; on failure no popup shows, so no action takes the previous
        // popup's songs.
        mAlbumList = mMusicUtilsRepository.getSongList(Config.ALBUM_SONG_REP, id);
    } catch (InterruptedException | ExecutionException e) {
      return;
    }
    mActionBar = mProfileActivity.getSupportActionBar();

    // With no action bar there is no themed context, so no popup is shown.
    if (mActionBar == null) {
      return;
    }
    PopupMenu popupMenu = new PopupMenu(mActionBar.getThemedContext(), view);
    popupMenu.inflate(R.menu.popup_menu);
    // Hides every item this listener has no case for, including the per-song ones such as
    // favorites and ringtone.
    popupMenu.getMenu()
        .findItem(R.id.ADD_TO_FAVORITES)
        .setVisible(false);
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
        .findItem(R.id.DELETE_PLAYLIST)
        .setVisible(false);
    popupMenu.getMenu()
        .findItem(R.id.USE_AS_RINGTONE)
        .setVisible(false);
    popupMenu.getMenu()
        .findItem(R.id.MORE_BY_ARTIST)
        .setVisible(false);

    popupMenu.setOnMenuItemClickListener(
        menuItem -> {
          switch (menuItem.getItemId()) {
            case R.id.PLAY_SELECTION:
              // Plays the whole album, starting at its first track.
              MusicUtils.playAll(mAlbumList, 0, false);
              return true;
            case R.id.ADD_TO_QUEUE:
              MusicUtils.addToQueue(mProfileActivity, mAlbumList);
              return true;
            case R.id.ADD_TO_PLAYLIST:
              // A second popup at the same anchor lists playlists under GROUP_ID; ids 4 and 6 are
              // handled and any other id returns false.
              PopupMenu mPopupMenu =
                  new PopupMenu(mActionBar.getThemedContext(), view);
              MusicUtils
                  .makePlaylistForPopUpMenu(mProfileActivity, GROUP_ID, mPopupMenu);
              mPopupMenu.setOnMenuItemClickListener(
                  item -> {
                    switch (item.getItemId()) {
                      // new playlist entry
                      case 4:
                        CreateNewPlaylist
                            .getInstance(mAlbumList)
                            .show(mFragmentManager, "CreatePlaylist");
                        return true;
                      // existing playlist selected
                      case 6:
                        String playlistId = item.getIntent().getStringExtra("playlist");
                        MusicUtils.addToPlaylist(mProfileActivity, mAlbumList, playlistId);
                        return true;
                      default:
                        break;
                    }
                    return false;
                  });
              mPopupMenu.show();
              return true;
            case R.id.DELETE:
              // The first song's album name names the dialog, and the whole album array is passed
              // for deletion.
              DeleteDialog
                  .newInstance(mAlbumList[0].mAlbumName, mAlbumList)
                  .show(mFragmentManager, "DeleteDialog");
              return true;
              default:
                  return false;
          }
        });
    popupMenu.show();
  }

  @Override
  public void onItemClick(int position) {
    Album album = mAdapter.getItem(position);
    if (getActivity() == null) {
      return;
    }
    ProfileActivity profileActivity =  (ProfileActivity) getActivity();
    // Combines the album's name and id with the artist name held by the host ProfileActivity.
    NavUtils.openAlbumProfile(
        getActivity(),
        album.getName(),
        profileActivity.getArtistName(),
        album.getId(),
        HOME_ID);
    // Finishing the current activity closes this artist screen instead of leaving it under the
    // album profile.
    getActivity().finish();
  }

  private void loadData() {
    ArtistAlbumViewModel artistAlbumViewModel = ViewModelProviders
        .of(this)
        .get(ArtistAlbumViewModel.class);

    Bundle args = getArguments();
    if (args != null) {
      artistAlbumViewModel.createRepository(args.getString("id"));
    }
    // A non-empty list replaces every row; a null or empty result clears the list.
    artistAlbumViewModel.getData().observe(this, (List<Album> result) -> {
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
      mArtistAlbumRepository.reloadData();
    } catch (InterruptedException | ExecutionException e) {
      //not interested
    }
  }

  public void reloadDataAfterSort() {
    // Blocks the calling thread for 10 ms, then calls loadData rather than reloadData; failures
    // are ignored.
    SystemClock.sleep(10);
    try {
      mArtistAlbumRepository.loadData();
    } catch (InterruptedException | ExecutionException e) {
      //not interested
    }
  }
}
