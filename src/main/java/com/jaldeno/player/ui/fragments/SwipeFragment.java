/*
 * Hosts six library pages in a ViewPager with tabs, a zoom-out swipe animation and a toolbar title
 * that follows the selected page: artists, albums, songs, genres, playlists and folders. The
 * MusicFragments enum fixes the page order, and the tabIcons and headers arrays and the index
 * checks (0 artists, 1 albums, 2 songs, 4 playlists) all depend on it. onPause saves the current
 * page to PreferenceUtils, and the next onCreateView reopens that page and uses it for the initial
 * title. The options menu always offers shuffle and adds a sort submenu for the first three pages.
 * Choosing a sort stores the order for the current page type and asks that page's fragment to
 * reload.
 */
package com.jaldeno.player.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.jaldeno.player.R;
import com.jaldeno.player.ui.activities.BaseActivity;
import com.jaldeno.player.ui.adapters.PagerAdapter;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.utils.PreferenceUtils;
import com.jaldeno.player.utils.ThemeUtils;

/**
 *
 * A {@link Fragment} subclass which is used to swipe between different Fragment pages.
 *
 */
public class SwipeFragment extends Fragment {
    private ViewPager mViewPager;
    private ThemeUtils mThemeUtils;
    private PagerAdapter mPagerAdapter;
    private PreferenceUtils mPreferences;
    /**
     * Shuffles the whole library when tapped. It is hidden while page 4 is showing and shown on
     * every other page.
     */
    private FloatingActionButton mFloatingActionButton;

    /**
     * Indexed by tab position, so the entries must stay in MusicFragments order.
     */
    private int[] tabIcons = {
            R.drawable.tab_artist,
            R.drawable.tab_album,
            R.drawable.tab_track,
            R.drawable.tab_genre,
            R.drawable.tab_playlist,
            R.drawable.tab_folder
    };

    /**
     * Titles indexed by page position in the same order; used for the initial title and whenever a
     * page is selected.
     */
    private int[] headers = {
            R.string.page_artists,
            R.string.page_albums,
            R.string.page_tracks,
            R.string.page_genres,
            R.string.page_playlists,
            R.string.page_folders
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are fetched here because onCreateView reads the start page and onPause
        // writes it.
        mPreferences = PreferenceUtils.getInstance(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mThemeUtils = new ThemeUtils(getActivity());
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.swipe_fragment, container, false);

        // The toolbar must become the support action bar before themeActionBar reads
        // getSupportActionBar.
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).setSupportActionBar(toolbar);
        }

        mThemeUtils.themeActionBar(getActivity(), ((BaseActivity) getActivity()).getSupportActionBar(), getActionBarTitle());

        mPagerAdapter = new PagerAdapter(getActivity());
        // One page is added per enum constant in declaration order, so adapter position equals
        // ordinal; the null second argument means no arguments Bundle is supplied.
        for (MusicFragments mMusicFragments: MusicFragments.values()) {
            mPagerAdapter.add(mMusicFragments.getFragmentClass(), null);
        }

        mViewPager = rootView.findViewById(R.id.swipe_fragment_pager);
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mViewPager.setAdapter(mPagerAdapter);
        // With a limit of count − 1 (5 for six pages), every page stays alive however far the user
        // swipes, so a page's list and scroll position survive.
        mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount() - 1);
        // Reopens the page saved in onPause.
        mViewPager.setCurrentItem(mPreferences.getStartPage());

        mFloatingActionButton = rootView.findViewById(R.id.floating_action_button);
        mFloatingActionButton.setOnClickListener(v -> MusicUtils.shuffleAll(getActivity()));

        // The page-change listener is registered later in customizeFragment, so it does not cover
        // the page restored above; the button's starting state for page 4 is set here instead.
        if (mPreferences.getStartPage() == 4) {
            if (mFloatingActionButton != null) {
                mFloatingActionButton.hide();
            }
        }

        customizeFragment();

        TabLayout mTabLayout = rootView.findViewById(R.id.swipe_fragment_tabs);
        mTabLayout.setupWithViewPager(mViewPager);
        // The bound 5 assumes exactly six tabs; with fewer pages getTabAt would return null and
        // the call would throw.
        for(int i = 0; i <= 5; i++){
            mTabLayout.getTabAt(i).setIcon(tabIcons[i]);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The saved index is what setCurrentItem, the start-page check and getActionBarTitle read
        // when the view is next created.
        mPreferences.setStartPage(mViewPager.getCurrentItem());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The sort submenu depends on the page current when the menu is built; pages 3 to 5 get
        // only shuffle.
        inflater.inflate(R.menu.shuffle, menu);

        if (isArtistPage()) {
            inflater.inflate(R.menu.artist_sort_by, menu);

        } else if (isAlbumPage()) {
            inflater.inflate(R.menu.album_sort_by, menu);

        } else if (isSongPage()) {
            inflater.inflate(R.menu.song_sort_by, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort entry writes the order only for the current page's type and reloads only that
        // page's fragment. An entry that does not apply to the current page still returns true but
        // does nothing.
        switch (item.getItemId()) {
            case R.id.menu_shuffle:
                MusicUtils.shuffleAll(getActivity());
                return true;
                
            // A–Z stores the page's key ordering; the Z–A case below stores the same value with a
            // " DESC" suffix.
            case R.id.menu_sort_by_az:
                if (isArtistPage()) {
                    mPreferences.setArtistSortOrder("artist_key");
                    getArtistFragment().reloadDataAfterSort();

                } else if (isAlbumPage()) {
                    mPreferences.setAlbumSortOrder("album_key");
                    getAlbumFragment().reloadDataAfterSort();

                } else if (isSongPage()) {
                    mPreferences.setSongSortOrder("title_key");
                    getSongFragment().reloadDataAfterSort();
                }
                return true;

            case R.id.menu_sort_by_za:
                if (isArtistPage()) {
                    mPreferences.setArtistSortOrder("artist_key DESC");
                    getArtistFragment().reloadDataAfterSort();

                } else if (isAlbumPage()) {
                    mPreferences.setAlbumSortOrder("album_key DESC");
                    getAlbumFragment().reloadDataAfterSort();

                } else if (isSongPage()) {
                    mPreferences.setSongSortOrder("title_key DESC");
                    getSongFragment().reloadDataAfterSort();
                }
                return true;

            // Sorting by artist applies only to albums and songs, so on the artist page it does
            // nothing.
            case R.id.menu_sort_by_artist:
                if (isAlbumPage()) {
                    mPreferences.setAlbumSortOrder("artist");
                    getAlbumFragment().reloadDataAfterSort();

                } else if (isSongPage()) {
                    mPreferences.setSongSortOrder("artist");
                    getSongFragment().reloadDataAfterSort();
                }
                return true;

            case R.id.menu_sort_by_album:
                if (isSongPage()) {
                    mPreferences.setSongSortOrder("album");
                    getSongFragment().reloadDataAfterSort();
                }
                return true;

            // The album page stores "minyear DESC" and the song page "year DESC"; both put the
            // newest first.
            case R.id.menu_sort_by_year:
                if (isAlbumPage()) {
                    mPreferences.setAlbumSortOrder("minyear DESC");
                    getAlbumFragment().reloadDataAfterSort();

                } else if (isSongPage()) {
                    mPreferences.setSongSortOrder("year DESC");
                    getSongFragment().reloadDataAfterSort();
                }
                return true;

            case R.id.menu_sort_by_duration:
                if (isSongPage()) {
                    mPreferences.setSongSortOrder("duration DESC");
                    getSongFragment().reloadDataAfterSort();
                }
                return true;

            // Applies to artists ("number_of_tracks DESC") and albums ("numsongs DESC") only;
            // songs have no equivalent.
            case R.id.menu_sort_by_number_of_songs:
                if (isArtistPage()) {
                    mPreferences.setArtistSortOrder("number_of_tracks DESC");
                    getArtistFragment().reloadDataAfterSort();

                } else if (isAlbumPage()) {
                    mPreferences.setAlbumSortOrder("numsongs DESC");
                    getAlbumFragment().reloadDataAfterSort();
                }
                return true;

            case R.id.menu_sort_by_number_of_albums:
                if (isArtistPage()) {
                    mPreferences.setArtistSortOrder("number_of_albums DESC");
                    getArtistFragment().reloadDataAfterSort();
                }
                return true;

            // Sorting by file name is offered to the song page only and stores "_data".
            case R.id.menu_sort_by_filename:
                if (isSongPage()) {
                    mPreferences.setSongSortOrder("_data");
                    getSongFragment().reloadDataAfterSort();
                }
                return true;

            default:
                // Unhandled ids go to the default Fragment handling, which reports them as not
                // consumed.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The page checks compare raw indices that must match the MusicFragments order.
     */
    private boolean isArtistPage() {
        return (mViewPager.getCurrentItem() == 0);
    }

    private ArtistFragment getArtistFragment() {
        // The cast holds because adapter position 0 was filled from ARTIST; the same applies to 1
        // and ALBUM and to 2 and SONG.
        return (ArtistFragment) mPagerAdapter.getFragment(0);
    }

    private boolean isAlbumPage() {
        return (mViewPager.getCurrentItem() == 1);
    }

    private AlbumFragment getAlbumFragment() {
        return (AlbumFragment) mPagerAdapter.getFragment(1);
    }

    private boolean isSongPage() {
        return (mViewPager.getCurrentItem() == 2);
    }

    private SongFragment getSongFragment() {
        return (SongFragment) mPagerAdapter.getFragment(2);
    }

    private void customizeFragment() {
        // Only onPageSelected does work. The scroll callbacks are empty and required by the
        // interface.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Hides the floating button on page 4 and shows it on every other page, matching
                // the check done when the view is created.
                if (position == 4) {
                    mFloatingActionButton.hide();
                } else {
                    mFloatingActionButton.show();
                }

                // The title comes from headers[position]; positions outside 0–5 leave the title
                // unchanged.
                switch (position) {
                    case 0:
                        mThemeUtils.setTitle(getContext(), getString(headers[0]));
                        break;

                    case 1:
                        mThemeUtils.setTitle(getContext(), getString(headers[1]));
                        break;

                    case 2:
                        mThemeUtils.setTitle(getContext(), getString(headers[2]));
                        break;

                    case 3:
                        mThemeUtils.setTitle(getContext(), getString(headers[3]));
                        break;

                    case 4:
                        mThemeUtils.setTitle(getContext(), getString(headers[4]));
                        break;

                    case 5:
                        mThemeUtils.setTitle(getContext(), getString(headers[5]));
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @NonNull
    private String getActionBarTitle() {
        // Builds the initial toolbar title from the saved start page. A stored value outside 0–5
        // yields the literal "No title".
        switch (mPreferences.getStartPage()) {
            case 0:
                return getResources().getString(headers[0]);

            case 1:
                return getResources().getString(headers[1]);

            case 2:
                return getResources().getString(headers[2]);

            case 3:
                return getResources().getString(headers[3]);

            case 4:
                return getResources().getString(headers[4]);

            case 5:
                return getResources().getString(headers[5]);

            default:
                return "No title";
        }
    }

    /**
     * Declaration order is the page order, and the index-based checks and arrays in this class
     * depend on it.
     */
    private enum MusicFragments {
        ARTIST(ArtistFragment.class),
        ALBUM(AlbumFragment.class),
        SONG(SongFragment.class),
        GENRE(GenreFragment.class),
        PLAYLIST(PlaylistFragment.class),
        FOLDER(FolderFragment.class);

        private Class<? extends Fragment> mFragmentClass;

        MusicFragments(Class<? extends Fragment> fragmentClass) {
            mFragmentClass = fragmentClass;
        }

        public Class<? extends Fragment> getFragmentClass() {
            return mFragmentClass;
        }
    }

    /**
     * Shrinks and fades pages as they move away from the centre. position is 0 for the centred
     * page and −1 or 1 for a page one full width to the left or right.
     */
    private class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(@NonNull View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            // A page wholly past the left edge is made fully transparent.
            if (position < -1) { // [-Infinity,-1)
                view.setAlpha(0);
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Example with position 0.1, height 1000 and width 600: scaleFactor = max(0.85,
                // 0.9) = 0.9, vertMargin = 50, horzMargin = 30, translation = −30 + 25 = −5, and
                // alpha = 0.5 + (0.05 / 0.15) × 0.5 ≈ 0.67. At |position| ≥ 0.15 the scale stays
                // at 0.85 and alpha at 0.5.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Pages left of centre shift right and pages right of centre shift left by the
                // same amount, which offsets part of the gap left by shrinking.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }
                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
