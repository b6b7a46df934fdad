/*
 * Exercises the Home page's paging: rows arrive ten at a time, a loading row at the end is
 * replaced by the next page, and pull-to-refresh goes back to page one. The second test starts
 * with the backend unreachable. It checks that each page's spinners stop, that Home paging
 * recovers once the backend returns, and that the Downloads page also stops spinning when its own
 * load fails.
 */
package com.lanriza.educationapp.bbcenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lanriza.educationapp.bbcenglish.main.DownloadListFragment;
import com.lanriza.educationapp.bbcenglish.main.FavoriteListFragment;
import com.lanriza.educationapp.bbcenglish.main.HomeListFragment;
import com.lanriza.educationapp.bbcenglish.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeListTest extends AppTest {

    @Test
    public void homePagesTenRowsAtATimeAndRefreshReloadsPageOne() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View root = activity.getWindow().getDecorView();
        RecyclerView home = waitForRows(root, 10);
        // Near the end a loading row is added, and two seconds later the next page replaces it.
        waitFor(() -> home.getAdapter().getItemCount() == 11);
        // View type 0 at index 10 is the loading row appended after the ten lesson rows.
        assertEquals(0, home.getAdapter().getItemViewType(10));
        // After the second page the list reaches 19 rows, and the last one, at index 18, is Lesson
        // 1.1.
        waitForRows(root, 19);
        assertEquals("Words in the News / 20 Jan 2016", rowText(home, 5, R.id.section));
        assertEquals("Section 2, lesson 2", rowText(home, 5, R.id.description));
        assertEquals("Lesson 1.1", rowText(home, 18, R.id.title));
        ImageView thumbnail = (ImageView) rowView(home, 0, R.id.thumbnail);
        waitFor(() -> thumbnail.getDrawable() != null);

        SwipeRefreshLayout swipe = refresh(root);
        waitFor(() -> !swipe.isRefreshing());
        // After refresh, at most page one plus a loading row remains, so the second page was
        // dropped.
        assertTrue(home.getAdapter().getItemCount() <= 11);
        assertEquals("Lesson 1.11", rowText(waitForRows(root, 10), 0, R.id.title));
    }

    @Test
    public void failedLoadsStopEachPagesSpinnersAndHomePagesOn() throws Exception {
        unreachable(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertFailedLoadsStopSpinning(page(activity, FavoriteListFragment.class));
        // 19 is the row count expected once paging has gone past the failed attempt.
        assertPagingGoesOnAfterFailures(page(activity, HomeListFragment.class), 19);
        // The backend goes down again before the Downloads page is opened, so that page's own
        // first load fails too.
        unreachable(true);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        assertFailedLoadsStopSpinning(page(activity, DownloadListFragment.class));
    }
}
