/*
 * Shows the items whose object IDs are stored as keys in a private preferences file, fetched from
 * the Parse class "Test" and listed newest first in a RecyclerView with pull-to-refresh.
 * onCreateView inflates the layout and calls init, which queries only when testList is empty, then
 * sets up ads and analytics. loadData fills testList from a background callback and switches
 * between the list, the empty text and the spinner. The adapter holds the same list object, so
 * changes made on either side show after a notify call. Deleting a row removes its preferences
 * key, its downloaded audio file if present, and the row itself.
 */
package com.lanriza.educationapp.bbcenglish.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.lanriza.educationapp.bbcenglish.R;
import com.lanriza.educationapp.bbcenglish.utilities.ParseProxyObject;
import com.lanriza.educationapp.bbcenglish.webimage.SmartImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FavoriteListFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private MyBaseAdapter mAdapter;
    /**
     * Field-initialised and shared with MyBaseAdapter by reference; it lives as long as the
     * fragment instance, across view recreation, which is why init skips the query when it already
     * holds rows.
     */
    private List<ParseObject> testList = new ArrayList<ParseObject>();
    private View rootView;
    private TextView tvEmptyView;
    /**
     * Spinner for the first load; hidden on a non-empty result, an empty result or an error.
     */
    CircularProgressView progressView;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Banner views: the Google one comes from the layout, and the Facebook one is built in code
     * only after the Google request fails.
     */
    AdView adViewFacebook;
    com.google.android.gms.ads.AdView adViewGoogle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_download, container, false);

        progressView = (CircularProgressView) rootView.findViewById(R.id.progress_view);
        // Started before init, because init hides the spinner at once when rows are already held.
        progressView.startAnimation();

        tvEmptyView = (TextView) rootView.findViewById(R.id.empty_view);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);

        // Runs after progressView and tvEmptyView are found, since init and loadData's callback
        // both touch them.
        init(mRecyclerView);
        // Only the exact value "1" requests ads; any other value hides the ad container.
        if (getResources().getString(R.string.flag_ads_traker).equals("1")) {
            loadAdGoogle();
        } else {
            hideAds();
        }

        loadTracker();

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        // All four colours are the same resource, so the refresh spinner does not change colour.
        swipeRefreshLayout.setColorSchemeResources(R.color.s1, R.color.s1, R.color.s1, R.color.s1);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData("refresh");
            }
        });

        return rootView;
    }

    /**
     * Sets a vertical linear layout, starts the first query only when testList is empty, and
     * attaches a new adapter over that same list; the query runs in the background, so the adapter
     * is already set when the callback calls notifyDataSetChanged.
     */
    private void init(RecyclerView recyclerView) {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        // Tells the RecyclerView that item changes do not change its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        if (testList.isEmpty()) {
            loadData("init");
        } else {
            progressView.setVisibility(View.GONE);
        }
        mAdapter = new MyBaseAdapter(testList);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * type is "init" or "refresh"; it decides whether old rows are cleared before new ones are
     * added and whether the pull-to-refresh spinner is stopped.
     */
    private void loadData(final String type) {
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "f_key_bbcenglish", Context.MODE_PRIVATE);

        // Every key in the file is treated as an object ID; the stored values are only logged.
        Map<String, ?> keys = prefs.getAll();

        List<String> listKey = new ArrayList<String>();

        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            Log.d("map values", entry.getKey() + ": " + entry.getValue().toString());
            listKey.add(entry.getKey());
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
        // Tries the network first and falls back to the local query cache when the network call
        // fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.whereContainedIn("objectId", listKey);
        query.orderByDescending("postedDate");
        // Also requires the post string to contain "1", so stored IDs of items without it are not
        // shown.
        query.whereContains("post", "1");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        // On refresh the list is cleared first so the same rows are not added
                        // twice; on init the list is already empty.
                        if (type == "refresh") {
                            testList.clear();
                        }

                        mRecyclerView.setVisibility(View.VISIBLE);
                        tvEmptyView.setVisibility(View.GONE);

                        for (ParseObject object : objects) {
                            testList.add(object);
                        }
                        mAdapter.notifyDataSetChanged();
                        progressView.setVisibility(View.GONE);
                    } else {
                        // With zero results the list is emptied too, so a recreated view queries
                        // again instead of showing rows that are gone.
                        testList.clear();
                        progressView.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.GONE);
                        tvEmptyView.setVisibility(View.VISIBLE);
                    }

                    if (type == "init") {
                        progressView.setVisibility(View.GONE);
                    }

                    // Only a refresh started the pull-to-refresh spinner, so only a refresh stops
                    // it.
                    if (type == "refresh") {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } else {
                    // The rows are left as they are, but both spinners stop.
                    Log.d("Test", "Error: " + e.getMessage());
                    progressView.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Hides the whole banner container; used when ads are switched off.
     */
    public void hideAds() {
        LinearLayout adViewContainer = (LinearLayout) rootView.findViewById(R.id.adViewContainer);
        adViewContainer.setVisibility(View.GONE);
    }

    /**
     * Fallback banner, called from the Google listener when its load fails. Builds a 320x50 view
     * in code and adds it to the container; on success the Google view is hidden so only this
     * banner shows, and on error the whole container is hidden.
     */
    public void loadAdFacebook() {
        final LinearLayout adViewContainer = (LinearLayout) rootView.findViewById(R.id.adViewContainer);
        adViewFacebook = new AdView(getActivity(), getResources().getString(R.string.fbbanner_ad_unit_id), AdSize.BANNER_320_50);

        adViewFacebook.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                adViewContainer.setVisibility(View.GONE);
                Log.d("Ad load", "Failed");
            }
            @Override
            public void onAdLoaded(Ad ad) {
                adViewGoogle = (com.google.android.gms.ads.AdView) rootView.findViewById(R.id.adView);
                adViewGoogle.setVisibility(View.GONE);
                adViewContainer.setVisibility(View.VISIBLE);
                adViewFacebook.setVisibility(View.VISIBLE);
                Log.d("Ad load Facebook", "Successful");
            }
            @Override
            public void onAdClicked(Ad ad) {
            }
        });

        adViewContainer.addView(adViewFacebook);

        adViewFacebook.loadAd();
    }

    /**
     * Loads the banner declared in the layout. On success it shows the banner and its container;
     * on failure it hides the banner and tries loadAdFacebook once.
     */
    public void loadAdGoogle() {
        final LinearLayout adViewContainer = (LinearLayout) rootView.findViewById(R.id.adViewContainer);
        adViewGoogle = (com.google.android.gms.ads.AdView) rootView.findViewById(R.id.adView);

        adViewGoogle.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                adViewContainer.setVisibility(View.VISIBLE);
                adViewGoogle.setVisibility(View.VISIBLE);
                Log.d("Ad load", "Successful");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adViewGoogle.setVisibility(View.GONE);
                Log.d("Ad load", "Failed");
                loadAdFacebook();
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adViewGoogle.loadAd(adRequest);
    }

    /**
     * Sends one screen-view hit named "Download View" unless the flag is exactly "0"; unlike the
     * ad check, a value such as "2" still sends a hit but shows no ads.
     */
    public void loadTracker() {
        if (!getResources().getString(R.string.flag_ads_traker).equals("0")) {
            TestApplication application = (TestApplication) getActivity().getApplication();
            Tracker t = application.getTracker(TestApplication.TrackerName.APP_TRACKER);
            t.setScreenName("Download View");
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * Binds each ParseObject to a row with title, thumbnail, a section label with date, a delete
     * button, and a tap area that opens the detail screen.
     */
    class MyBaseAdapter extends RecyclerView.Adapter<MyBaseAdapter.MyViewHolder> {

        /**
         * Same list object as the fragment's testList, so removals here and loads there act on one
         * list.
         */
        private List<ParseObject> testList;

        MyBaseAdapter(List<ParseObject> testList) {
            this.testList = testList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_download, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // test and position are captured by the click listeners below, which run later for
            // this row.
            final ParseObject test = testList.get(position);
            holder.title.setText(test.getString("title").trim());
            holder.list_image.setImageUrl(test.getString("image"));

            // Formatted as a two-digit day, a three-letter month and a four-digit year, using the
            // device's default locale.
            Date date = test.getDate("postedDate");
            String dateFormat = "dd MMM yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            String stringDate = sdf.format(date);
            String section = test.getString("section").trim();

            // Section codes "1" to "7" each set a fixed label followed by " / " and the date; any
            // other code sets no text here.
            if (section.equals("1")) {
                holder.section.setText("The English We Speak" + " / " + stringDate);
            }
            if (section.equals("2")) {
                holder.section.setText("Words in the News" + " / " + stringDate);
            }
            if (section.equals("3")) {
                holder.section.setText("6 Minute English" + " / " + stringDate);
            }
            if (section.equals("4")) {
                holder.section.setText("Pronunciation" + " / " + stringDate);
            }
            if (section.equals("5")) {
                holder.section.setText("Drama" + " / " + stringDate);
            }
            if (section.equals("6")) {
                holder.section.setText("News Report" + " / " + stringDate);
            }
            if (section.equals("7")) {
                holder.section.setText("Lingohack" + " / " + stringDate);
            }

            // Removes the item from favourites in three steps: drops its key from the preferences
            // file, deletes its downloaded audio under bbc_audio_files if that file exists, then
            // removes the row and shows the empty view when none are left.
            holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ParseProxyObject parseItem = new ParseProxyObject(testList.get(position));
                    SharedPreferences mPrefs = view.getContext().getSharedPreferences(
                            "f_key_bbcenglish", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.remove(parseItem.getObjectId());
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    editor.apply();

                    // The local file name comes from the audio URL through getFileNameFromUrl, the
                    // same rule used to name the download.
                    boolean fileExists = checkFile(getFileNameFromUrl(test.getString("audio")));
                    if (fileExists) {
                        File direct = new File(Environment.getExternalStorageDirectory() + "/bbc_audio_files");
                        File myFile = new File(direct, getFileNameFromUrl(test.getString("audio")));
                        if (myFile.exists()) {
                            myFile.delete();
                        }
                    }

                    testList.remove(position);
                    // A full rebind gives the remaining rows new listeners that capture their
                    // shifted positions.
                    mAdapter.notifyDataSetChanged();
                    if (testList.isEmpty()) {
                        mRecyclerView.setVisibility(View.GONE);
                        tvEmptyView.setVisibility(View.VISIBLE);
                    }
                }
            });

            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is wrapped in ParseProxyObject, and that wrapper, not the
                    // ParseObject, goes into the Intent extra "testObject".
                    ParseProxyObject parseItem = new ParseProxyObject(testList.get(position));
                    Context context = view.getContext();
                    Intent intent = new Intent(context, TestDetailActivity.class);
                    intent.putExtra("testObject", parseItem);
                    context.startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            return testList.size();
        }

        /**
         * Looks for fileName directly inside bbc_audio_files at the external storage root; the
         * delete handler rebuilds the same path.
         */
        private boolean checkFile(String fileName) {
            File direct = new File(Environment.getExternalStorageDirectory() + "/bbc_audio_files");
            File file = new File(direct.getAbsolutePath() + "/" + fileName);

            return file.exists();
        }

        /**
         * Takes the text between the last '/' and the last '.' and appends ".mp3"; for example
         * "a/b/lesson.m4a" gives "lesson.mp3".
         */
        private String getFileNameFromUrl(String url) {
            String filename = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
            return (filename + ".mp3");
        }

        /**
         * Looks up each row's views once, when the holder is created, so binding does not search
         * the layout again.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView title, section;
            SmartImageView list_image;
            ImageButton buttonDelete;
            RelativeLayout content;

            MyViewHolder(View view) {
                super(view);
                title = (TextView)view.findViewById(R.id.title);
                section = (TextView) view.findViewById(R.id.section);
                list_image = (SmartImageView)view.findViewById(R.id.thumbnail);
                buttonDelete = (ImageButton)view.findViewById(R.id.buttonDelete);
                content = (RelativeLayout)view.findViewById(R.id.content);
            }
        }
    }

}
