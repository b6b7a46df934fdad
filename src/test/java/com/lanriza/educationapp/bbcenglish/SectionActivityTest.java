/*
 * Opens SectionActivity for a section number and checks its bar titles, its lesson rows, paging
 * past the first rows, back navigation, and behaviour when loads fail. The open helper is shared
 * with the player and lesson tests, which need a running section screen.
 */
package com.lanriza.educationapp.bbcenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanriza.educationapp.bbcenglish.main.SectionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class SectionActivityTest extends AppTest {

    /**
     * Puts the number in the "section" extra and runs setup, so the activity is created, started
     * and resumed before the caller reads it.
     */
    static ActivityController<SectionActivity> open(int section) {
        Intent intent = new Intent().putExtra("section", section);
        return Robolectric.buildActivity(SectionActivity.class, intent).setup();
    }

    @Test
    public void sectionListsOnlyItsRows() throws Exception {
        SectionActivity activity = open(2).get();
        assertEquals("Words in the News", activity.getSupportActionBar().getTitle());
        assertEquals("Intermediate Level", activity.getSupportActionBar().getSubtitle());
        RecyclerView list = waitForRows(activity.getWindow().getDecorView(), 2);
        // The adapter must hold exactly two items, not just show two rows.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Lesson 2.2", rowText(list, 0, R.id.title));
        assertEquals("Words in the News / 02 Jan 2016", rowText(list, 1, R.id.section));
    }

    @Test
    public void sectionPagesOnAndBackSlidesOut() throws Exception {
        SectionActivity activity = open(1).get();
        View root = activity.getWindow().getDecorView();
        RecyclerView list = waitForRows(root, 10);
        List<Integer> pastTheEnd = new ArrayList<>();
        // Records any insertion whose range ends past the adapter's count at the moment it is
        // announced, meaning items were announced before being added; the assertion below expects
        // none.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                if (positionStart + itemCount > list.getAdapter().getItemCount()) {
                    pastTheEnd.add(positionStart);
                }
            }
        });
        // Paging on from ten rows must add an eleventh item of view type 1. Row 10 then reads
        // Lesson 1.1 and row 9 Lesson 1.2, so later lessons come first and the older one is
        // appended.
        waitFor(() -> list.getAdapter().getItemCount() == 11 && list.getAdapter().getItemViewType(10) == 1);
        RecyclerView paged = waitForRows(root, 11);
        assertEquals("Lesson 1.1", rowText(paged, 10, R.id.title));
        assertEquals("Lesson 1.2", rowText(paged, 9, R.id.title));
        assertEquals("[]", pastTheEnd.toString());

        // Back finishes the activity and sets trans_right_in as the enter animation.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.trans_right_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void sectionStopsSpinnersOnFailedLoadsAndPagesOn() throws Exception {
        // Loads are made to fail before the activity opens, so the shared check covers the very
        // first load as well as later pages.
        unreachable(true);
        assertPagingGoesOnAfterFailures(open(1).get().getWindow().getDecorView(), 11);
    }
}
