package com.jaldeno.player.ui.activities;

import com.jaldeno.player.R;

/**
 * The library's home: the SwipeFragment with its six pages.
 */
public class HomeActivity extends BaseActivity {

    @Override
    public int setContentView() {
        return R.layout.activity_home;
    }
}
