/*
 * Covers the download button on a lesson screen. A click should queue the lesson's audio with
 * DownloadManager into bbc_audio_files on external storage and record the lesson id in shared
 * preferences. Once the file exists, a second click should only toast, and with no active network
 * the click should show a connection message instead. The Downloads page is then checked to list
 * the lesson and to delete it through AppTest's helper. The last test checks that a completion
 * broadcast for one lesson's download does not finish another open lesson screen.
 */
package com.lanriza.educationapp.bbcenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanriza.educationapp.bbcenglish.main.DownloadListFragment;
import com.lanriza.educationapp.bbcenglish.main.MainActivity;
import com.lanriza.educationapp.bbcenglish.main.TestDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

public class DownloadsTest extends AppTest {

    @Test
    public void downloadEnqueuesAudioAndDownloadsPageListsAndDeletesIt() throws Exception {
        TestDetailActivity lesson = detail("Lesson 5.1");
        String id = lessonId(lesson.getIntent());
        lesson.findViewById(R.id.imageButton2).performClick();
        DownloadManager manager = (DownloadManager) lesson.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is queued per click that is allowed to download.
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(
                ReflectionHelpers.<Long>getField(lesson, "enqueue"));
        assertEquals("http://127.0.0.1:1337/files/s5e1.mp3", shadowOf(request).getUri().toString());
        File audio = new File(Environment.getExternalStorageDirectory(), "bbc_audio_files/s5e1.mp3");
        assertEquals(audio.getPath(), shadowOf(request).getDestination().getPath());
        SharedPreferences downloads = lesson.getSharedPreferences("key_bbcenglish", Context.MODE_PRIVATE);
        // The downloads record maps the lesson id to itself.
        assertEquals(id, downloads.getString(id, null));

        // With the file present, a second click must show the toast and queue no further request,
        // so the count stays 1.
        assertTrue(audio.createNewFile());
        lesson.findViewById(R.id.imageButton2).performClick();
        assertEquals("Audio offine.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(manager).getRequestCount());

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        View page = page(main, DownloadListFragment.class);
        RecyclerView list = waitForRows(page, 1);
        assertEquals("Lesson 5.1", rowText(list, 0, R.id.title));
        // Opening and then deleting the row must remove both the preference entry and the file
        // created above.
        assertRowOpensThenDeletes(main, page, id, downloads, audio);
    }

    @Test
    public void downloadWithoutConnectionSaysSo() throws Exception {
        // Clears the active network, so the button must show str_connection and queue nothing.
        disconnect();
        TestDetailActivity lesson = detail("Lesson 6.1");
        lesson.findViewById(R.id.imageButton2).performClick();
        assertEquals(lesson.getString(R.string.str_connection), ShadowToast.getTextOfLatestToast());
        DownloadManager manager = (DownloadManager) lesson.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(manager).getRequestCount());
    }

    @Test
    public void finishedDownloadLeavesAnotherOpenLessonRunning() throws Exception {
        TestDetailActivity started = detail("Lesson 5.1");
        started.findViewById(R.id.imageButton2).performClick();
        TestDetailActivity other = detail("Lesson 6.1");
        // The broadcast carries the id of the download started from the first screen but is sent
        // from the second one, which must ignore it and stay open.
        other.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID, ReflectionHelpers.<Long>getField(started, "enqueue")));
        // Runs the looper so receivers handle the broadcast before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(other.isFinishing());
    }
}
