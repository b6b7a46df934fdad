/*
 * Checks that each screen tries the Google banner, falls back to the Facebook one, and hides both
 * when no ad loads, and that screens log their names under the tracker tag. The test walks the
 * Home and Favorites pages, two lessons and a section screen in turn. It relies on AppTest's
 * waitFor to run the main looper until each banner container is gone.
 */
package com.lanriza.educationapp.bbcenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lanriza.educationapp.bbcenglish.main.FavoriteListFragment;
import com.lanriza.educationapp.bbcenglish.main.HomeListFragment;
import com.lanriza.educationapp.bbcenglish.main.MainActivity;
import com.lanriza.educationapp.bbcenglish.main.TestDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class AdsTest extends AppTest {

    static boolean tracked(String screen) {
        // Scans log entries under the "Tracker" tag; the screen name must appear with a space on
        // each side.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            if (item.msg.contains(" " + screen + " ")) {
                return true;
            }
        }
        return false;
    }

    /** With no ad server the Google banner fails, the Facebook one is tried, and both hide. */
    static void assertBannerTriedAndHidden(View root, int containerId, int googleId) throws Exception {
        ViewGroup container = (ViewGroup) root.findViewById(containerId);
        // The container turns GONE only after both networks have given up.
        waitFor(() -> container.getVisibility() == View.GONE);
        assertEquals(View.GONE, root.findViewById(googleId).getVisibility());
        // The container's last child must be a Facebook AdView, which shows the fallback was added
        // after the Google banner.
        assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof com.facebook.ads.AdView);
    }

    @Test
    public void screensTrackAndFallBackThroughBothBanners() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertBannerTriedAndHidden(page(main, HomeListFragment.class), R.id.adContainer, R.id.googleAd);
        assertBannerTriedAndHidden(page(main, FavoriteListFragment.class), R.id.adViewContainer, R.id.adView);
        assertTrue(tracked("Home View") && tracked("Download View"));

        TestDetailActivity lesson = detail("Lesson 7.1");
        assertBannerTriedAndHidden(lesson.getWindow().getDecorView(), R.id.adContainer, R.id.googleAd);
        // The rectangle ad is GONE for lesson 7.1 but VISIBLE for lesson 4.1, so its visibility
        // depends on which lesson is open.
        assertEquals(View.GONE, lesson.findViewById(R.id.adView_Rectangle).getVisibility());
        TestDetailActivity sounds = detail("Lesson 4.1");
        assertBannerTriedAndHidden(sounds.getWindow().getDecorView(), R.id.adContainer, R.id.googleAd);
        assertEquals(View.VISIBLE, sounds.findViewById(R.id.adView_Rectangle).getVisibility());

        Activity section = SectionActivityTest.open(3).get();
        assertBannerTriedAndHidden(section.getWindow().getDecorView(), R.id.adContainer, R.id.googleAd);
        assertTrue(tracked("Section View"));
    }
}
