/*
 * Checks that the star on a lesson screen adds and removes the lesson in the favourites
 * preferences and swaps its icon. It then checks that the Favorites page lists a starred lesson,
 * opens it, and deletes it together with its audio file. A second test checks that an empty
 * Favorites page shows its empty text and no spinner.
 */
package com.lanriza.educationapp.bbcenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import com.lanriza.educationapp.bbcenglish.main.FavoriteListFragment;
import com.lanriza.educationapp.bbcenglish.main.MainActivity;
import com.lanriza.educationapp.bbcenglish.main.TestDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class FavoritesTest extends AppTest {

    /**
     * Returns the resource id the star's current drawable was made from, so the icon can be
     * compared with R.drawable constants.
     */
    static int icon(ImageButton star) {
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void starTogglesFavouriteAndFavoritesPageListsAndDeletesIt() throws Exception {
        TestDetailActivity lesson = detail("Lesson 3.1");
        String id = lessonId(lesson.getIntent());
        SharedPreferences favourites = lesson.getSharedPreferences("f_key_bbcenglish", Context.MODE_PRIVATE);
        ImageButton star = (ImageButton) lesson.findViewById(R.id.imageButton);
        assertEquals(R.drawable.ic_action_important, icon(star));
        star.performClick();
        assertEquals(id, favourites.getString(id, null));
        assertEquals(R.drawable.ic_action_important_1, icon(star));
        star.performClick();
        assertFalse(favourites.contains(id));
        assertEquals(R.drawable.ic_action_important, icon(star));
        // The third click leaves the lesson starred, so the Favorites page has a row to show.
        star.performClick();

        File audio = new File(Environment.getExternalStorageDirectory(), "bbc_audio_files/s3e1.mp3");
        // mkdirs returns false if the folder already exists, so this assert expects
        // bbc_audio_files not to exist yet.
        assertTrue(audio.getParentFile().mkdirs() && audio.createNewFile());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View page = page(main, FavoriteListFragment.class);
        RecyclerView list = waitForRows(page, 1);
        assertEquals("6 Minute English / 05 Jan 2016", rowText(list, 0, R.id.section));
        // Deleting a favourite must also remove its audio file, not just the preference entry.
        assertRowOpensThenDeletes(main, page, id, favourites, audio);
    }

    @Test
    public void favoritesPageWithoutFavouritesShowsEmptyText() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View page = page(main, FavoriteListFragment.class);
        waitFor(() -> page.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        // The spinner must be gone as well, so an empty result still ends the loading state.
        assertEquals(View.GONE, page.findViewById(R.id.progress_view).getVisibility());
    }
}
