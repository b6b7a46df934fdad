/*
 * Drives MainActivity under Robolectric. It waits for the home list to fill and checks the first
 * row. It then clicks a section in the side list and checks the intent that click starts.
 */
package com.lanriza.educationapp.bbcenglish;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.lanriza.educationapp.bbcenglish.main.MainActivity;
import com.lanriza.educationapp.bbcenglish.main.SectionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsHomeRowsAndOpensChosenSection() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView home = waitForRows(activity.getWindow().getDecorView(), 10);
        assertEquals("Lesson 1.11", rowText(home, 0, R.id.title));

        ListView sections = (ListView) activity.findViewById(R.id.section_list);
        assertEquals(7, sections.getCount());
        // Clicking position 1 must start SectionActivity with "section" set to 2, so list
        // positions map to one-based section numbers. The default of 0 makes a missing extra fail
        // the check.
        shadowOf(sections).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("section", 0));
    }
}
