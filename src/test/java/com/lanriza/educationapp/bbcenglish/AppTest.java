package com.lanriza.educationapp.bbcenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanriza.educationapp.bbcenglish.main.MainActivity;
import com.lanriza.educationapp.bbcenglish.main.TestDetailActivity;
import com.lanriza.educationapp.bbcenglish.utilities.ParseProxyObject;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric against the backend that backend/start.sh serves.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void pauseChoreographer() {
        // The spinners animate forever; with frames paused, setup can end.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Runs the main looper, frames included, until the condition holds (backend answers come
     * back on it).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Waits for the list in this view to hold count rows or more, and lays them out. */
    public static RecyclerView waitForRows(View root, int count) throws Exception {
        waitFor(() -> root.findViewById(R.id.recyclerview) != null);
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() >= count);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 5000);
        return list;
    }

    /** A view in row position of a list laid out by waitForRows. */
    public static View rowView(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    public static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) rowView(list, position, id)).getText().toString();
    }

    /** The objectId of the lesson that this intent carries. */
    public static String lessonId(Intent intent) {
        return ((ParseProxyObject) intent.getSerializableExtra("testObject")).getObjectId();
    }

    /** The view of the launcher's page that shows this fragment, once the pager has made it. */
    public static View page(MainActivity activity, Class<?> type) throws Exception {
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    found[0] = fragment;
                }
            }
            return found[0] != null;
        });
        return found[0].getView();
    }

    /**
     * The first row of a launcher page opens its lesson, and its delete button drops the lesson's
     * record and audio file, leaving the empty text.
     */
    public static void assertRowOpensThenDeletes(MainActivity main, View page, String id,
            SharedPreferences record, File audio) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerview);
        rowView(list, 0, R.id.content).performClick();
        assertEquals(id, lessonId(shadowOf(main).getNextStartedActivity()));
        rowView(list, 0, R.id.buttonDelete).performClick();
        assertFalse(record.contains(id));
        assertFalse(audio.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.empty_view).getVisibility());
    }

    public static void disconnect() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** Opens the lesson with this title as a list row does. */
    public static TestDetailActivity detail(String title) throws Exception {
        Intent intent = new Intent().putExtra("testObject", new ParseProxyObject(lesson(title)));
        TestDetailActivity activity = Robolectric.buildActivity(TestDetailActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /** The lesson with this title, read from the backend. */
    public static ParseObject lesson(String title) throws Exception {
        return ParseQuery.getQuery("Test").whereEqualTo("title", title).getFirst();
    }
}
