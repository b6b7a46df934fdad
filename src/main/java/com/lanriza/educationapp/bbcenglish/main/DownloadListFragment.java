/*
 * Shows the list of items the user has downloaded and lets them open or delete each one. The keys
 * of the "key_bbcenglish" preferences are object ids; loadData queries the Parse class "Test" for
 * those ids and fills testList. The adapter wraps that same list, so each change is followed by
 * notifyDataSetChanged. Deleting a row removes its preference key, its local mp3 file and the row
 * itself. A banner ad is requested from Google first, with Facebook as the fallback, and a
 * screen-view hit is sent to the analytics tracker, both switched by one string resource.
 */
package com.lanriza.educationapp.bbcenglish.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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

public class DownloadListFragment extends Fragment {
    CircularProgressView progressView;
    private RecyclerView mRecyclerView;
    private View rootView;
    private TextView tvEmptyView;
    SwipeRefreshLayout swipeRefreshLayout;
    // declare adapter
    private MyBaseAdapter mAdapter;
    /**
     * The fragment and the adapter share this list instance. Because it belongs to the fragment
     * and not to the view, it can still hold items when onCreateView runs again, and then init
     * skips the reload.
     */
    private List<ParseObject> testList = new ArrayList<>();
    AdView adViewFacebook ;
    com.google.android.gms.ads.AdView adViewGoogle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up before init because loading may hide progressView at once. The
        // callback also needs mRecyclerView and tvEmptyView.
        rootView = inflater.inflate(
                R.layout.fragment_download, container, false);
        progressView = (CircularProgressView) rootView.findViewById(R.id.progress_view);
        progressView.startAnimation();


        tvEmptyView = (TextView) rootView.findViewById(R.id.empty_view);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        init(mRecyclerView);

        // Ads load only when the flag is exactly "1"; any other value hides the ad container.
        // loadTracker tests for "not 0" instead, so a flag of "2" hides the ads but still sends
        // the tracker hit.
        if (getResources().getString(R.string.flag_ads_traker).equals("1")) {
            loadAdGoogle();
        } else {
            hideAds();
        }

        loadTracker();
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.s1, R.color.s1, R.color.s1, R.color.s1);
        // Pulling down reloads the whole list in "refresh" mode, which replaces the rows instead
        // of appending to them.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                loadData("refresh");
            }
        });
        return rootView;
    }

    /**
     * Sets up a vertical list and starts a load only when there is nothing to show yet. The
     * adapter is attached right after the asynchronous query is started, so mAdapter exists before
     * its result arrives.
     */
    private void init(RecyclerView recyclerView) {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(recyclerView.getContext());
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
     * The type string picks how results merge into the list: "init" appends and "refresh"
     * replaces. Both modes hide the spinners that match them when the query ends.
     */
    private void loadData(final String type) {
        // downloaded items are stored as keys of this preference file
        Map<String, ?> keys = getActivity().getSharedPreferences("key_bbcenglish", Context.MODE_PRIVATE).getAll();
        // Only the keys are used as ids; the stored values are just logged.
        List<String> listKey = new ArrayList<>();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            Log.d("map values", entry.getKey() + ": " +
                    entry.getValue().toString());
            listKey.add(entry.getKey());
        }
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
        // Tries the network first and falls back to cached results, so the list can still fill
        // while offline if this query ran before.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.whereContainedIn("objectId", listKey);
        query.orderByDescending("postedDate");
        // Keeps only objects whose "post" field contains the substring "1", next to the id filter
        // and newest-first order.
        query.whereContains("post", "1");

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> tests, ParseException e) {
                if (e == null) {
                    if (tests.size() > 0) {

                        // A refresh replaces the list, while the initial load appends to it. When
                        // a refresh finds nothing, the list is emptied below.
                        if (type == "refresh") {
                            testList.clear();
                        }
                        // A non-empty result makes the list visible again, in case an earlier
                        // empty result had swapped in the empty-view text.
                        mRecyclerView.setVisibility(View.VISIBLE);
                        tvEmptyView.setVisibility(View.GONE);

                        for (ParseObject test : tests) {
                            testList.add(test);
                        }
                        mAdapter.notifyDataSetChanged();
                        progressView.setVisibility(View.GONE);

                    } else {
                        // No matching ids, for example after every download was deleted elsewhere,
                        // clears the list and shows the empty-view text in place of the list.
                        testList.clear();
                        progressView.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.GONE);
                        tvEmptyView.setVisibility(View.VISIBLE);
                    }

                    if (type == "init") {

                        progressView.setVisibility(View.GONE);

                    }
                    if (type == "refresh") {
                        swipeRefreshLayout.setRefreshing(false);

                    }

                } else {
                    Log.d("Test", "Error: " + e.getMessage());
                    progressView.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Binds each ParseObject to a row with title, thumbnail, section label with date, and a delete
     * button.
     */
    class MyBaseAdapter extends RecyclerView.Adapter<MyBaseAdapter.MyViewHolder> {
        /**
         * The same list the fragment fills and clears, not a copy, so removals here are also seen
         * by loadData.
         */
        private List<ParseObject> testList;

        MyBaseAdapter(List<ParseObject> tests) {
            this.testList = tests;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView title, section;
            SmartImageView list_image;
            ImageButton buttonDelete;
            RelativeLayout content;

            MyViewHolder(View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.title);
                section = (TextView) view.findViewById(R.id.section);
                list_image = (SmartImageView) view.findViewById(R.id.thumbnail);
                buttonDelete = (ImageButton) view.findViewById(R.id.buttonDelete);
                content = (RelativeLayout) view.findViewById(R.id.content);
            }
        }


        @Override
        public MyBaseAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyBaseAdapter.MyViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_download, parent, false));
        }

        @Override
        public void onBindViewHolder(MyBaseAdapter.MyViewHolder holder, final int position) {
            final ParseObject test = testList.get(position);
            holder.title.setText(test.getString("title").trim());
            holder.list_image.setImageUrl(test.getString("image"));
            // Formats the posted date with the default locale, so 5 March 2015 shows as "05 Mar
            // 2015" on an English device.
            Date date = test.getDate("postedDate");
            String dateFormat = "dd MMM yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            String stringDate = sdf.format(date);
            // Section codes "1" to "7" map to fixed show names. Any other value leaves the section
            // text as it was, which on a recycled row means the previous item's label.
            String section = test.getString("section").trim();
            if (section.equals("1")) {
                holder.section.setText("The English We Speak / " + stringDate);
            }
            if (section.equals("2")) {
                holder.section.setText("Words in the News / " + stringDate);
            }
            if (section.equals("3")) {
                holder.section.setText("6 Minute English / " + stringDate);
            }
            if (section.equals("4")) {
                holder.section.setText("Pronunciation / " + stringDate);
            }
            if (section.equals("5")) {
                holder.section.setText("Drama / " + stringDate);
            }
            if (section.equals("6")) {
                holder.section.setText("News Report / " + stringDate);
            }
            if (section.equals("7")) {
                holder.section.setText("Lingohack / " + stringDate);
            }


            ImageButton buttonDelete = holder.buttonDelete;
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The preference key removed here is the same object id that loadData reads
                    // back, so the item will not be returned by the next query.
                    ParseProxyObject parseItem = new ParseProxyObject(testList.get(position));
                    Context context = v.getContext();
                    SharedPreferences.Editor editor = context.getSharedPreferences("key_bbcenglish", Context.MODE_PRIVATE).edit();
                    editor.remove(parseItem.getObjectId());
                    editor.apply();

                    // The local file name comes from the audio URL and is checked in the same
                    // folder that checkFile looks in before anything is deleted.
                    if (checkFile(getFileNameFromUrl(test.getString("audio")))) {
                        File direct = new File(Environment.getExternalStorageDirectory() + "/bbc_audio_files");
                        File file = new File(direct, getFileNameFromUrl(test.getString("audio")));
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    // The list is changed before notifying, and the empty view replaces the list
                    // once the last row is gone.
                    testList.remove(position);
                    mAdapter.notifyDataSetChanged();
                    if (testList.isEmpty()) {
                        mRecyclerView.setVisibility(View.GONE);
                        tvEmptyView.setVisibility(View.VISIBLE);
                    }
                }
            });

            RelativeLayout content = holder.content;
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The proxy is passed as the "testObject" extra to TestDetailActivity, which
                    // opens the chosen item.
                    ParseProxyObject parseItem = new ParseProxyObject(testList.get(position));
                    Context context = v.getContext();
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
         * Builds the path <external storage>/bbc_audio_files/<filename> and reports only whether
         * it exists.
         */
        private boolean checkFile(String filename) {
            File direct = new File(Environment.getExternalStorageDirectory() + "/bbc_audio_files");
            File testDir = new File(direct.getAbsolutePath() + "/" + filename);
            return testDir.exists();
        }

        /**
         * Keeps the text between the last '/' and the last '.' and always adds ".mp3". For
         * example, ".../audio/lesson_12.m4a" gives "lesson_12.mp3". The URL needs a '.' after its
         * last '/', or substring is called with an end index of -1.
         */
        private String getFileNameFromUrl(String strUrl) {
            String file = strUrl.substring(strUrl.lastIndexOf('/') + 1, strUrl.lastIndexOf('.'));
            return file + ".mp3";
        }
    }

    /**
     * Hides the whole banner area, used when the ads flag is not "1".
     */
    public void hideAds() {
        LinearLayout adViewContainer = (LinearLayout) rootView.findViewById(R.id.adViewContainer);
        adViewContainer.setVisibility(View.GONE);
    }

    /**
     * Creates a new 320x50 Facebook banner and adds it to the shared ad container. It is called
     * only after the Google banner fails.
     */
    public void loadAdFacebook() {
        final LinearLayout adViewContainer = (LinearLayout) rootView.findViewById(R.id.adViewContainer);
        adViewFacebook = new AdView(getActivity(), getResources().getString(R.string.fbbanner_ad_unit_id), AdSize.BANNER_320_50);
        adViewFacebook.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                adViewContainer.setVisibility(View.GONE);
                Log.d("Ad load", "Failed");
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The Google view is looked up again and hidden so that only the Facebook banner
                // shows in the container.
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
        // Add the ad view to your activity layout
        adViewContainer.addView(adViewFacebook);
        // Request to load an ad
        adViewFacebook.loadAd();

    }

    /**
     * Uses the Google banner that is already in the layout. On success it shows the container and
     * the banner; on failure it hides only the Google view and hands over to loadAdFacebook.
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
                // fall back to the Facebook banner
                loadAdFacebook();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adViewGoogle.loadAd(adRequest);
    }

    /**
     * Sends one "Download View" screen hit through the app-wide tracker each time the view is
     * created, unless the flag is exactly "0".
     */
    public void loadTracker() {
        if (!getResources().getString(R.string.flag_ads_traker).equals("0")) {
            Tracker t = ((TestApplication) getActivity().getApplication()).getTracker(TestApplication.TrackerName.APP_TRACKER);
            t.setScreenName("Download View");
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }
}
