/*
 * Starts MainActivity and waits for the home page fragment to show ten rows. It then prints the
 * toolbar title, every pager page title and every side-list section. Last it prints the title,
 * description and section text of the first ten home rows. Nothing is asserted, so it fails only
 * if a step throws.
 */
package com.lanriza.educationapp.bbcenglish;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.lanriza.educationapp.bbcenglish.main.HomeListFragment;
import com.lanriza.educationapp.bbcenglish.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command, not one of the tests: starts the app from its launcher under
 * Robolectric, against the local backend, and prints what its first screen shows.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView home = waitForRows(page(main, HomeListFragment.class), 10);
        System.out.println("Toolbar: " + main.getSupportActionBar().getTitle());
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The bound comes from the adapter's count, so the output follows however many pages the
        // pager holds.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("Page: " + pager.getAdapter().getPageTitle(i));
        }
        ListView sections = (ListView) main.findViewById(R.id.section_list);
        for (int i = 0; i < sections.getCount(); i++) {
            System.out.println("Section " + (i + 1) + ": " + sections.getItemAtPosition(i));
        }
        // Ten matches the row count waited for before printing.
        for (int i = 0; i < 10; i++) {
            System.out.println("Home row " + (i + 1) + ": " + rowText(home, i, R.id.title) + " | "
                    + rowText(home, i, R.id.description) + " | " + rowText(home, i, R.id.section));
        }
    }
}
