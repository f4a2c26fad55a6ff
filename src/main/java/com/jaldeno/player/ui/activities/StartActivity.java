/*
 * Launch screen that waits one second, checks write access to external storage, and asks for it at
 * run time on Android 6.0 and later. Once access is held, or on older versions, it starts every
 * repository loading, then opens HomeActivity two seconds later and finishes itself. A denial
 * closes the app's start screen instead. The permission callback runs the same check again, so
 * either path ends in preloadAndGoToHomeActivity.
 */
package com.jaldeno.player.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.jaldeno.player.R;
import com.jaldeno.player.repository.AlbumRepository;
import com.jaldeno.player.repository.ArtistRepository;
import com.jaldeno.player.repository.FolderRepository;
import com.jaldeno.player.repository.GenreRepository;
import com.jaldeno.player.repository.PlaylistRepository;
import com.jaldeno.player.repository.SongRepository;

/**
 * Start activity. First thing which is shown to user
 *
 */
public class StartActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private ImageView mImageView;
    private SongRepository mSongRepository;
    private ArtistRepository mArtistRepository;
    private AlbumRepository mAlbumRepository;
    private GenreRepository mGenreRepository;
    private FolderRepository mFolderRepository;
    private PlaylistRepository mPlaylistRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        mImageView = findViewById(R.id.startup_image);
        // Gets each repository's shared instance so loadData can start them all in one place.
        mSongRepository = SongRepository.getInstance();
        mAlbumRepository = AlbumRepository.getInstance();
        mArtistRepository = ArtistRepository.getInstance();
        mGenreRepository = GenreRepository.getInstance();
        mPlaylistRepository = PlaylistRepository.getInstance();
        mFolderRepository = FolderRepository.getInstance();
        // Posts the permission check to the image view's queue, to run 1000 ms later.
        mImageView.postDelayed(this::checkApiAndAskRuntimePermissions, 1000);
    }

    /**
     * Tells each repository to start loading its data, in this order, before the home screen
     * opens.
     */
    private void loadData() {
        mArtistRepository.loadData(); // start loading artists
        mAlbumRepository.loadData(); // start loading albums
        mSongRepository.loadData(); // start loading songs
        mGenreRepository.loadData(); // start loading genres
        mPlaylistRepository.loadData(); // start loading playlists
        mFolderRepository.loadData(); // start loading folders
    }

    private void checkApiAndAskRuntimePermissions() {
        // Runtime permissions exist from API 23 (M); earlier versions hold the permission from
        // install and go straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Continues at once if access is already granted; the request below is made only when
            // it is not, so only one of the two paths runs.
            checkPermissionsAndGo();
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            preloadAndGoToHomeActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                } else {
                    checkPermissionsAndGo();
                }
                break;
            }
        }
    }

    private void checkPermissionsAndGo() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            preloadAndGoToHomeActivity();
        }
    }

    /**
     * Starts all repository loads, then after 2000 ms opens HomeActivity and finishes this
     * activity, so Back does not return to the start screen.
     */
    private void preloadAndGoToHomeActivity() {
        loadData();
        mImageView.postDelayed(() -> {
            Intent intent = new Intent(StartActivity.this, HomeActivity.class);
            StartActivity.this.startActivity(intent);
            StartActivity.this.finish();
        }, 2000L);
    }

}
