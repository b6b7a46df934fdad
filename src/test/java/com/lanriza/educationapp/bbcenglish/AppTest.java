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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanriza.educationapp.bbcenglish.main.MainActivity;
import com.lanriza.educationapp.bbcenglish.main.TestDetailActivity;
import com.lanriza.educationapp.bbcenglish.utilities.ParseProxyObject;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.URL;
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

    @After
    public void reachBackend() throws Exception {
        unreachable(false);
    }

    /**
     * While down, the app's queries fail at once as with no network and nothing cached: Parse
     * calls a closed local port, waits a millisecond between retries, and its cache is emptied.
     */
    public static void unreachable(boolean down) throws Exception {
        String server = down ? "http://127.0.0.1:1/parse/"
                : RuntimeEnvironment.getApplication().getString(R.string.parse_server_url);
        ReflectionHelpers.setStaticField(Class.forName("com.parse.ParseRESTCommand"), "server", new URL(server));
        ReflectionHelpers.callStaticMethod(Class.forName("com.parse.ParseRequest"),
                "setDefaultInitialRetryDelay", ClassParameter.from(long.class, down ? 1L : 1000L));
        ParseQuery.clearAllCachedResults();
    }

    /** Pulls this screen's list down as a swipe does. */
    public static SwipeRefreshLayout refresh(View root) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefresh);
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener")
                .onRefresh();
        return swipe;
    }

    /** With the backend down, a first load and then a refresh each stop their spinner. */
    public static void assertFailedLoadsStopSpinning(View root) throws Exception {
        waitFor(() -> root.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        SwipeRefreshLayout swipe = refresh(root);
        waitFor(() -> !swipe.isRefreshing());
    }

    /**
     * A paged list opened with the backend down stops its spinners; once the backend is back a
     * refresh loads page one, a next page that fails drops its loading row, and the next try
     * pages on to the given number of rows.
     */
    public static void assertPagingGoesOnAfterFailures(View root, int rows) throws Exception {
        assertFailedLoadsStopSpinning(root);
        unreachable(false);
        refresh(root);
        RecyclerView list = waitForRows(root, 10);
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        unreachable(true);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        unreachable(false);
        waitForRows(root, 10);
        waitFor(() -> list.getAdapter().getItemCount() == rows
                && list.getAdapter().getItemViewType(rows - 1) != 0);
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

    /** The intent with which a list row opens the lesson with this title. */
    public static Intent lessonIntent(String title) throws Exception {
        return new Intent().putExtra("testObject", new ParseProxyObject(lesson(title)));
    }

    /** Opens the lesson with this title as a list row does. */
    public static TestDetailActivity detail(String title) throws Exception {
        TestDetailActivity activity = Robolectric.buildActivity(TestDetailActivity.class,
                lessonIntent(title)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /** The lesson with this title, read from the backend. */
    public static ParseObject lesson(String title) throws Exception {
        return ParseQuery.getQuery("Test").whereEqualTo("title", title).getFirst();
    }
}
