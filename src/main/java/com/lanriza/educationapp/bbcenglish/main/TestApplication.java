/*
 * Holds process-wide state: onCreate configures Parse from string resources and creates the single
 * MediaPlayer and main-thread Handler that showPopup uses later. getTracker lazily builds one
 * analytics tracker per enum key and caches it. Callers set the link, title and popup, then call
 * showPopup to get the player view. The player outlives each popup, so playback continues after
 * the popup closes, and reopening with the same link resumes instead of reloading. The fields
 * playing and prepared record which link the player was last given and whether it has finished
 * preparing.
 */
package com.lanriza.educationapp.bbcenglish.main;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lanriza.educationapp.bbcenglish.R;
import com.parse.Parse;

import java.io.IOException;
import java.util.HashMap;

/**
 * Connects Parse to the backend named in the settings, keeps one analytics tracker per name, and
 * owns the audio player that the lesson and section screens show in a popup.
 */
public class TestApplication extends Application {

    /**
     * Keys for mTrackers; each key gets a tracker built from the same ga_tracking_id resource.
     */
    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Filled lazily by getTracker, which is synchronized so two threads asking for the same key at
     * once cannot both create a tracker.
     */
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    private MediaPlayer mediaPlayer;
    private Handler handler;
    /**
     * The link of the audio to play, "" until a lesson sets one, and the link the player holds.
     */
    private String link = "";
    /**
     * The link last passed to setDataSource; showPopup compares link against it to decide whether
     * to reload.
     */
    private String playing = "";
    /**
     * True only between onPrepared and the next reload; it guards every call that needs a prepared
     * player: duration, position, start, pause and seekTo.
     */
    private boolean prepared;
    private String title = "";
    private PopupWindow popup;

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        // A single player for the whole process, so audio keeps going while screens change.
        mediaPlayer = new MediaPlayer();
        // Created in onCreate on the main thread, so the update runnable posted to it runs there
        // and may touch views.
        handler = new Handler();
    }

    synchronized public Tracker getTracker(TrackerName trackerId) {
        // The first request for a key asks GoogleAnalytics for a new tracker; later requests
        // return the cached one.
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this)
                    .newTracker(getString(R.string.ga_tracking_id)));
        }
        return mTrackers.get(trackerId);
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPopup(PopupWindow popup) {
        this.popup = popup;
    }

    /**
     * Builds the player view for the popup set last. A link other than the one the player holds
     * is loaded and starts once prepared; the same link goes on where it is.
     */
    public View showPopup() {
        View layout = LayoutInflater.from(this).inflate(R.layout.popup_player, null);
        ((TextView) layout.findViewById(R.id.player_title)).setText(title);
        final Button buttonPlay = (Button) layout.findViewById(R.id.player_play);
        final SeekBar seekBar = (SeekBar) layout.findViewById(R.id.player_seek);

        // Example: with link "b" while playing holds "a", the player is reset and loads "b"; with
        // both "a", loading is skipped and the view just follows the current position.
        if (!link.equals(playing)) {
            // Cleared before reset so the update loop and the buttons stop querying a player that
            // is no longer prepared.
            prepared = false;
            // reset returns the player to its idle state, which setDataSource requires.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(link);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        prepared = true;
                        mp.start();
                    }
                });
                // Preparation runs asynchronously; until onPrepared fires, the seek bar keeps its
                // inflated values and the button reads Play.
                mediaPlayer.prepareAsync();
                // Reached only when setDataSource did not throw, so a link that failed is tried
                // again on the next showPopup.
                playing = link;
            } catch (IOException e) {
                Log.d("Player", "Cannot play " + link + ": " + e.getMessage());
            }
        }

        // Follows the player once a second while the popup is open.
        final Runnable update = new Runnable() {
            @Override
            public void run() {
                // Duration and position are read only once prepared; before that the seek bar is
                // left alone.
                if (prepared) {
                    seekBar.setMax(mediaPlayer.getDuration());
                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                }
                buttonPlay.setText(prepared && mediaPlayer.isPlaying() ? "Pause" : "Play");
                // Reposts itself, so the loop runs once a second until the dismiss listener
                // removes it; each showPopup call starts its own loop.
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(update);
        // Replaces any earlier dismiss listener on this popup; without removeCallbacks the loop
        // would keep posting after the popup closes.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                handler.removeCallbacks(update);
            }
        });

        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before preparation finishes do nothing.
                if (prepared) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    } else {
                        mediaPlayer.start();
                    }
                    buttonPlay.setText(mediaPlayer.isPlaying() ? "Pause" : "Play");
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check skips the setProgress calls made by the update loop, which
                // would otherwise seek the player to where it already is every second.
                if (fromUser && prepared) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Captures the popup current at build time, so a later setPopup does not change which
        // window this close button dismisses.
        final PopupWindow window = popup;
        layout.findViewById(R.id.player_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
        return layout;
    }
}
