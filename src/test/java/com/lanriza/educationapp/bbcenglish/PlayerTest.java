/*
 * Checks the audio player popup that the menu_heatset item opens, playing media registered with
 * ShadowMediaPlayer. Online, a lesson's popup plays its link, and the section screen can bring the
 * player back after it is closed. Offline, the item shows a no-connection toast until the lesson's
 * file exists under external storage. The link in use is read back through
 * TestApplication.getLink.
 */
package com.lanriza.educationapp.bbcenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanriza.educationapp.bbcenglish.main.SectionActivity;
import com.lanriza.educationapp.bbcenglish.main.TestApplication;
import com.lanriza.educationapp.bbcenglish.main.TestDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class PlayerTest extends AppTest {

    /**
     * Returns the newest popup the shadow application recorded; the tests read null as no popup
     * shown yet.
     */
    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Registers the source as 60000 ms long with no preparation delay, so the player can prepare
     * it; the seek bar's expected max of 60000 comes from this duration.
     */
    static void playable(String link) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void headsetPlaysLessonAudioInPopupAndSectionReopensIt() throws Exception {
        TestApplication app = (TestApplication) RuntimeEnvironment.getApplication();
        SectionActivity section = SectionActivityTest.open(1).get();
        // Before any lesson has played, the section screen's menu item opens no popup.
        shadowOf(section).clickMenuItem(R.id.menu_heatset);
        assertNull(latestPopup());

        String link = "http://127.0.0.1:1337/files/s1e2.mp3";
        playable(link);
        TestDetailActivity lesson = detail("Lesson 1.2");
        shadowOf(lesson).clickMenuItem(R.id.menu_heatset);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        assertEquals(link, app.getLink());
        View player = popup.getContentView();
        assertEquals("The English We Speak - Lesson 1.2",
                ((TextView) player.findViewById(R.id.player_title)).getText().toString());
        Button play = (Button) player.findViewById(R.id.player_play);
        SeekBar seek = (SeekBar) player.findViewById(R.id.player_seek);
        // "Pause" on the button means playback started once the media was prepared, and a max of
        // 60000 shows the seek bar took the registered duration.
        waitFor(() -> "Pause".contentEquals(play.getText()) && seek.getMax() == 60000);

        play.performClick();
        assertEquals("Play", play.getText().toString());
        // Calls the listener as a user drag (fromUser true) to 30000 ms, half the registered
        // length; the progress is then expected to follow the seek.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
        waitFor(() -> seek.getProgress() == 30000);
        play.performClick();
        assertEquals("Pause", play.getText().toString());
        player.findViewById(R.id.player_close).performClick();
        assertFalse(popup.isShowing());

        // After close, the section's menu item builds a new popup that still names Lesson 1.2, the
        // last lesson played.
        shadowOf(section).clickMenuItem(R.id.menu_heatset);
        assertTrue(latestPopup() != popup && latestPopup().isShowing());
        assertEquals("The English We Speak - Lesson 1.2", ((TextView) latestPopup().getContentView()
                .findViewById(R.id.player_title)).getText().toString());
    }

    @Test
    public void offlinePlaysDownloadedFileOrSaysNoConnection() throws Exception {
        disconnect();
        TestDetailActivity lesson = detail("Lesson 7.1");
        shadowOf(lesson).clickMenuItem(R.id.menu_heatset);
        assertEquals(lesson.getString(R.string.str_connection), ShadowToast.getTextOfLatestToast());
        assertNull(latestPopup());

        File audio = new File(Environment.getExternalStorageDirectory(), "bbc_audio_files/s7e1.mp3");
        // mkdirs and createNewFile each return false when their target already exists, so this
        // passes only if neither the folder nor the file existed yet.
        assertTrue(audio.getParentFile().mkdirs() && audio.createNewFile());
        playable(audio.getAbsolutePath());
        // With the file present, the same click plays it while still disconnected, and the link
        // becomes the file's absolute path instead of a URL.
        shadowOf(lesson).clickMenuItem(R.id.menu_heatset);
        assertEquals(audio.getAbsolutePath(), ((TestApplication) lesson.getApplication()).getLink());
        Button play = (Button) latestPopup().getContentView().findViewById(R.id.player_play);
        waitFor(() -> "Pause".contentEquals(play.getText()));
    }
}
