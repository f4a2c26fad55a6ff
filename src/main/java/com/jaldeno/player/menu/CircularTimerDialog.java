/*
 * Lets the user set, start or stop the sleep timer from a dial in a dialog. The CircularTimer view
 * holds the chosen time and reports dial moves back through the listener methods, while MusicUtils
 * says whether a sleep timer is already running. The start button only acts on a non-zero dial
 * value and picks a "started" or "restarted" toast from the running state. The stop button only
 * acts when a timer is both set and running. Both buttons close the dialog after acting.
 */
package com.jaldeno.player.menu;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatImageButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jaldeno.player.R;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.widgets.CircularTimer;

public class CircularTimerDialog extends AppCompatDialogFragment implements
        CircularTimer.CircularTimerListener {
    /**
     * One shared dialog is created on first request and handed out on every later call.
     */
    private static CircularTimerDialog sInstance;
    private AppCompatImageButton mButtonTimerOn;
    private CharSequence message;
    private CircularTimer mCircularTimer;

    public static CircularTimerDialog getInstance() {
        if (sInstance == null) {
            sInstance = new CircularTimerDialog();
        }
        return sInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater
                .inflate(R.layout.dialog_circular_timer, container, false);
        //Timer view
        mCircularTimer = root.findViewById(R.id.circular_timer);
        // The dialog registers itself so dial moves reach onTimerSetValueChange below.
        mCircularTimer.setCircularTimerListener(this);
        //Dialog close button
        final AppCompatImageButton mButtonClose = root
                .findViewById(R.id.btn_dialog_close);
        mButtonClose.setOnClickListener(view -> getDialog().dismiss());
        //Start button
        mButtonTimerOn = root.findViewById(R.id.btn_timer_on);
        mButtonTimerOn.setOnClickListener(view -> {
            // A dial left at zero makes this click do nothing, and the dialog stays open.
            if (mCircularTimer.getCurrentTime() > 0) {
                // The running state is read before startTimer is called, so it shows whether a
                // timer existed before this click and picks the matching message.
                if (!MusicUtils.isSleepTimerWorking()) {
                    message = getActivity().getString(R.string.slp_timer_started);
                } else {
                    message = getActivity().getString(R.string.slp_timer_restarted);
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
                        .show();
                mCircularTimer.startTimer();
                getDialog().dismiss();
            }
        });
        //Stop button
        AppCompatImageButton mButtonTimerOff = root
                .findViewById(R.id.btn_timer_off);
        mButtonTimerOff.setOnClickListener(view -> {
            // Both conditions must hold, so a set but idle timer, or no timer at all, leaves the
            // click with no effect and the dialog open.
            if (MusicUtils.getSleepTimerRadian() > 0f &&
                    MusicUtils.isSleepTimerWorking()) {
                mCircularTimer.stopTimer();
                message = getActivity().getString(R.string.slp_timer_stopped);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
                        .show();
                getDialog().dismiss();
            }
        });
        return root;
    }

    @Override
    public void onTimerSetValueChange(int currentValue) {
        // While a timer runs, any dial move switches the start button to the restart image.
        // Nothing shown here switches it back.
        if (MusicUtils.isSleepTimerWorking()) {
            mButtonTimerOn.setImageResource(R.drawable.btn_slp_timer_rstr);
        }
    }

    /**
     * The final value after a dial move is not used.
     */
    @Override
    public void onTimerSetValueChanged(int currentValue) {
    }
}
