/*
 * Shows Parse "Test" items whose post field contains "1", newest first and ten per page, with
 * pull-to-refresh and endless scrolling through TestAdapter. The start field counts the pages
 * already loaded: loadData skips start*10 rows and increments start after each non-empty page, and
 * a refresh resets it to 0. When TestAdapter calls onLoadMore, a null row is appended and the next
 * page is requested two seconds later. loadData removes that null row before adding results, or on
 * an empty or failed page, then calls setLoaded. Ads and the tracker run only when the flag is
 * "1".
 */
package com.lanriza.educationapp.bbcenglish.main;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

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
import com.lanriza.educationapp.bbcenglish.adapter.TestAdapter;

import java.util.ArrayList;
import java.util.List;

public class HomeListFragment extends Fragment {

    /**
     * Created in onCreateView on the main thread and used only to delay the next-page load.
     */
    protected Handler handler;
    private TestAdapter mAdapter;
    /**
     * Pages loaded so far; with a page size of 10, after two pages the next query skips 20 rows.
     */
    private int start = 0;
    /**
     * Shared with TestAdapter; it may end with a null row while a page is loading.
     */
    private List<ParseObject> items = new ArrayList<ParseObject>();
    private View rootView;
    CircularProgressView progressView;
    private SwipeRefreshLayout swipeRefreshLayout;

    AdView facebookAd;
    com.google.android.gms.ads.AdView googleAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        handler = new Handler();

        progressView = (CircularProgressView) rootView.findViewById(R.id.progress_view);
        progressView.startAnimation();

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.s1, R.color.s2, R.color.s3, R.color.s4);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets paging so the refresh fetches the first ten rows again; the old rows are
                // cleared only if that page is not empty.
                start = 0;
                loadData("refresh");
            }
        });

        RecyclerView rv = (RecyclerView) swipeRefreshLayout.findViewById(R.id.recyclerview);
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));

        // items outlives the view, so a recreated view reuses the loaded rows instead of querying
        // again.
        if (items.isEmpty()) {
            loadData("init");
        } else {
            progressView.setVisibility(View.GONE);
        }

        mAdapter = new TestAdapter(items, rv);

        rv.setAdapter(mAdapter);

        mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // null entry acts as the loading row until the next page arrives
                items.add(null);
                mAdapter.notifyItemInserted(items.size() - 1);

                // The loading row appears at once, and the query runs after 2000 ms;
                // loadData("more") takes the row away when the result arrives.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData("more");
                    }
                }, 2000);
            }
        });
        loadAd();

        return rootView;
    }

    /**
     * type is "init", "refresh" or "more". Only "more" removes the null row, notifies per inserted
     * item and calls setLoaded; the other types rebind every row.
     */
    private void loadData(final String type) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.setSkip(start * 10);
        query.setLimit(10);
        query.orderByDescending("postedDate");
        query.whereContains("post", "1");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        if (type == "refresh") {
                            items.clear();
                        }

                        if (type == "more") {
                            // The null row is the last entry; after it is removed, items.size()
                            // equals its old index, which is the position reported as removed.
                            items.remove(items.size() - 1);
                            mAdapter.notifyItemRemoved(items.size());
                        }

                        for (ParseObject object : objects) {
                            items.add(object);
                            if(type == "more"){
                                mAdapter.notifyItemInserted(items.size() - 1);
                            }
                        }
                        if(type == "more"){
                            mAdapter.setLoaded();
                        }else{
                            mAdapter.notifyDataSetChanged();
                        }
                        // Advances only after a non-empty page, so an empty result keeps the same
                        // skip for the next attempt.
                        start++;
                    } else {
                        if(type == "more"){
                            // No more rows: drop the loading row and let the adapter ask again
                            // later.
                            items.remove(items.size() - 1);
                            mAdapter.notifyItemRemoved(items.size());
                            mAdapter.setLoaded();
                        }
                    }

                    if (type == "init") {
                        progressView.setVisibility(View.GONE);
                    }

                    if (type == "refresh") {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } else {
                    Log.d("Test", "Error: " + e.getMessage());
                    // A failed page drops its loading row too, so a later scroll tries it again.
                    if (type == "more") {
                        items.remove(items.size() - 1);
                        mAdapter.notifyItemRemoved(items.size());
                        mAdapter.setLoaded();
                    }
                    progressView.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * The tracker and the Google ad run only when the flag is exactly "1"; otherwise the ad
     * container is hidden and no hit is sent.
     */
    private void loadAd(){
        if (getResources().getString(R.string.flag_ads_traker).equals("1")) {
            loadTracker();
            loadAdGoogle();
        } else {
            hideAds();
        }
    }

    public void hideAds() {
        RelativeLayout adViewContainer = (RelativeLayout) rootView.findViewById(R.id.adContainer);
        adViewContainer.setVisibility(View.GONE);
    }

    /**
     * Fallback after a failed Google load: adds a 320x50 banner to the container; on success it
     * hides the Google view, and on error it hides the whole container.
     */
    public void loadAdFacebook() {

        final RelativeLayout adContainer = (RelativeLayout) rootView.findViewById(R.id.adContainer);
        facebookAd = new AdView(getActivity(), getResources().getString(R.string.fbbanner_ad_unit_id), AdSize.BANNER_320_50);
        facebookAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                adContainer.setVisibility(View.GONE);
                Log.d("Ad load", "Failed");
            }
            @Override
            public void onAdLoaded(Ad ad) {
                googleAd = (com.google.android.gms.ads.AdView) rootView.findViewById(R.id.googleAd);
                googleAd.setVisibility(View.GONE);
                adContainer.setVisibility(View.VISIBLE);
                facebookAd.setVisibility(View.VISIBLE);
                Log.d("Ad load Facebook", "Successful");
            }
            @Override
            public void onAdClicked(Ad ad) {
            }
        });
        adContainer.addView(facebookAd);
        facebookAd.loadAd();
    }

    /**
     * Loads the layout's banner; on failure it hides the banner and calls loadAdFacebook once.
     */
    public void loadAdGoogle() {
        final RelativeLayout adViewContainer = (RelativeLayout) rootView.findViewById(R.id.adContainer);
        googleAd = (com.google.android.gms.ads.AdView) rootView.findViewById(R.id.googleAd);

        googleAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                adViewContainer.setVisibility(View.VISIBLE);
                googleAd.setVisibility(View.VISIBLE);
                Log.d("Ad load", "Successful");
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                googleAd.setVisibility(View.GONE);
                Log.d("Ad load", "Failed");
                loadAdFacebook();
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        googleAd.loadAd(adRequest);
    }

    /**
     * Has no flag check of its own; loadAd calls it only when the flag is "1". Sends one hit named
     * "Home View".
     */
    public void loadTracker(){
        TestApplication application = (TestApplication) getActivity().getApplication();
        Tracker t = application.getTracker(TestApplication.TrackerName.APP_TRACKER);
        t.setScreenName("Home View");
        t.send(new HitBuilders.AppViewBuilder().build());
    }
}
