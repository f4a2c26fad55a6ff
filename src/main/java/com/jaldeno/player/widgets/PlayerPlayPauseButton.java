/*
 * An image button that toggles playback through MusicUtils when tapped, then redraws its icon from
 * the resulting playing state: the pause drawable while music plays, the play drawable otherwise.
 */
package com.jaldeno.player.widgets;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;

import com.jaldeno.player.R;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.utils.ThemeUtils;

public class PlayerPlayPauseButton extends AppCompatImageButton implements View.OnClickListener {

    private final ThemeUtils mThemeUtils;
    /**
     * Drawable names, not resource ids, because updateState resolves them through
     * ThemeUtils.getDrawable.
     */
    private static final String PLAY = "btn_player_play";
    private static final String PAUSE = "btn_player_pause";

    public PlayerPlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThemeUtils = new ThemeUtils(context);
        setBackgroundColor(ContextCompat.getColor(context, R.color.eight_hund_grey));
        // The button is its own listener, so every tap goes through onClick.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        MusicUtils.playOrPause();
        // Runs after playOrPause so that isPlaying reports the state after the toggle.
        updateState();
    }

    public void updateState(){
        if(MusicUtils.isPlaying()){
            setImageDrawable(mThemeUtils.getDrawable(PAUSE));
        }else{
            setImageDrawable(mThemeUtils.getDrawable(PLAY));
        }
    }
}
