/*
 * Sets up the launcher screen: a toolbar with a drawer toggle, a swiping pager of three pages, and
 * a drawer list of sections. The pager's adapter builds a new fragment for each position on demand
 * and takes its titles from PAGES, so the page order in getItem and the order of the titles must
 * stay aligned. Tapping a section starts SectionActivity with a one-based section number and then
 * closes the drawer, which is why the drawer reference is final and captured by the click
 * listener.
 */
package com.lanriza.educationapp.bbcenglish.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanriza.educationapp.bbcenglish.R;

/**
 * The launcher: the Home, Favorites and Downloads pages, and the list of sections in the drawer.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Pager titles by position; the array's length is also the page count, so an extra title would
     * get a DownloadListFragment, since getItem sends every position past 1 there.
     */
    private static final String[] PAGES = {"Home", "Favorites", "Downloads"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0);
        drawerLayout.addDrawerListener(toggle);
        // Makes the toolbar's drawer icon match whether the drawer is open when the screen is
        // created.
        toggle.syncState();

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is Home, 1 is Favorites, and any other position is Downloads.
                if (position == 0) {
                    return new HomeListFragment();
                }
                return position == 1 ? new FavoriteListFragment() : new DownloadListFragment();
            }

            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return PAGES[position];
            }
        });

        ListView sectionList = (ListView) findViewById(R.id.section_list);
        // android.R.layout.activity_list_item holds an icon and a text1 view; the adapter fills
        // text1 with each string of SectionList.SectionList, and the override below sets the icon.
        sectionList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.activity_list_item,
                android.R.id.text1, SectionList.SectionList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The icon is set again on every call, including for a recycled convertView, from
                // SectionList.getRandomCheeseDrawable.
                View row = super.getView(position, convertView, parent);
                ((ImageView) row.findViewById(android.R.id.icon))
                        .setImageResource(SectionList.getRandomCheeseDrawable());
                return row;
            }
        });
        sectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, SectionActivity.class);
                // List positions start at 0, so the extra is one-based: tapping the first row
                // sends section 1.
                intent.putExtra("section", position + 1);
                startActivity(intent);
                drawerLayout.closeDrawers();
            }
        });
    }
}
