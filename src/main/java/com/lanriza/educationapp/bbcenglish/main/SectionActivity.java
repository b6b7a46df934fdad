/*
 * Shows one section's records from the Parse class "Test" as a scrolling list, with
 * pull-to-refresh, load-more, a banner ad and an analytics hit. The intent extra "section" sets
 * the toolbar title and filters the query. Every fetch goes through loadData. Its type argument
 * ("init", "refresh" or "more") decides how a page of up to 10 results merges into items, the list
 * the TestAdapter also holds. The start field counts pages loaded and sets the query offset, and
 * ads try the Google banner before falling back to a Facebook banner.
 */
package com.lanriza.educationapp.bbcenglish.main;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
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

public class SectionActivity extends AppCompatActivity {
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Page counter: the query skips start * 10 rows, so start 2 fetches rows 20 to 29. Only a
	 * non-empty page advances it, and a refresh resets it to 0.
	 */
	private int start = 0;
	/**
	 * Shared by reference with mAdapter, so each change here needs a matching notify call; while a
	 * load-more is pending, its last element is a null placeholder.
	 */
	private List<ParseObject> items = new ArrayList<>();

	protected Handler handler;
	private TestAdapter mAdapter;
	AdView facebookAd;
	com.google.android.gms.ads.AdView googleAd;
	int section = 0;
	CircularProgressView progressView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_section);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt gives 0 when the key is absent; then no title branch below matches and the
		// query filters on section "0".
		section = bundle.getInt("section");
		if (section == 1) {
			getSupportActionBar().setTitle("The English We Speak");
			getSupportActionBar().setSubtitle("Intermediate Level");
		}
		if (section == 2) {
			getSupportActionBar().setTitle("Words in the News");
			getSupportActionBar().setSubtitle("Intermediate Level");
		}
		if (section == 3) {
			getSupportActionBar().setTitle("6 Minute English");
			getSupportActionBar().setSubtitle("Intermediate Level");
		}
		if (section == 4) {
			getSupportActionBar().setTitle("The Sounds of English");
			getSupportActionBar().setSubtitle("Level");
		}
		if (section == 5) {
			getSupportActionBar().setTitle("Drama");
			getSupportActionBar().setSubtitle("Level");
		}
		if (section == 6) {
			getSupportActionBar().setTitle("News Report");
			getSupportActionBar().setSubtitle("Intermediate Level");
		}
		if (section == 7) {
			getSupportActionBar().setTitle("Lingohack");
			getSupportActionBar().setSubtitle("Intermediate Level");
		}

		handler = new Handler();
		progressView = (CircularProgressView) findViewById(R.id.progress_view);
		progressView.startAnimation();
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		swipeRefreshLayout.setColorSchemeResources(R.color.s1, R.color.s2,
				R.color.s3, R.color.s4);
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Reset before fetching so the query starts at offset 0 and loadData
						// replaces the list with the first page.
						start = 0;
						loadData("refresh");
					}
				});

		RecyclerView rv = (RecyclerView) swipeRefreshLayout
				.findViewById(R.id.recyclerview);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				rv.getContext());
		rv.setLayoutManager(linearLayoutManager);
		if (items.isEmpty()) {
			loadData("init");
		} else {
			progressView.setVisibility(View.GONE);
		}
		// The adapter gets the same list object, so loadData's edits to items show up once the
		// notify calls run.
		mAdapter = new TestAdapter(items, rv);
		rv.setAdapter(mAdapter);
		mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// The null entry marks the pending page; every outcome of loadData("more") removes
				// it as the last element before adding any results.
				items.add(null);
				mAdapter.notifyItemInserted(items.size() - 1);
				// The fetch starts 2000 ms after the placeholder row is inserted.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadData("more");
					}
				}, 2000);

			}
		});
		loadAd();
	}


	private void loadData(final String type) {
		final ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
		// NETWORK_ELSE_CACHE asks the server first and answers from the local query cache only if
		// the network request fails.
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		query.setSkip(start * 10);
		query.setLimit(10);
		query.orderByDescending("postedDate");
		query.whereEqualTo("section", Integer.toString(section));
		// Keeps only records whose post field contains the text "1".
		query.whereContains("post", "1");

		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> testList, ParseException e) {
				if (e == null) {
					if (testList.size() > 0) {
						// The old list is cleared only once a non-empty page has arrived, so an
						// empty refresh leaves the shown items in place.
						if (type == "refresh") {
							items.clear();
						}
						if (type == "more") {
							// After removing the placeholder, items.size() equals its former
							// index: with 11 entries the null sits at 10, and after removal the
							// size is 10, which is the position reported.
							items.remove(items.size() - 1);
							mAdapter.notifyItemRemoved(items.size());
						}


						for (ParseObject test : testList) {

							items.add(test);
							if (type == "more") {
								mAdapter.notifyItemInserted(items.size() - 1);
							}
						}

						// Load-more inserts are announced row by row and setLoaded then lets the
						// adapter ask for the next page; init and refresh redraw everything at
						// once.
						if (type == "more") {
							mAdapter.setLoaded();
						} else {
							mAdapter.notifyDataSetChanged();
						}
						// Advanced only here, so an empty page leaves the offset unchanged and the
						// next scroll asks for the same rows again.
						start++;
					} else {
						if (type == "more") {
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
					// On error the list is left as it is, but the placeholder goes and the
					// indicators stop, so a later scroll or refresh tries again.
					Log.d("Test", "Error: " + e.getMessage());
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sample_actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.menu_heatset: {
				TestApplication appState = ((TestApplication) getApplicationContext());
				// The popup is shown only when the application's link is non-empty; it spans the
				// full screen, and the application object gets the window before showPopup
				// supplies the content view.
				if (!appState.getLink().equals("")) {
					DisplayMetrics displayMetrics = getResources()
							.getDisplayMetrics();
					PopupWindow popupWindow = new PopupWindow(this);
					popupWindow.setWidth(displayMetrics.widthPixels);
					popupWindow.setHeight(displayMetrics.heightPixels);
					popupWindow.setFocusable(true);
					popupWindow.setBackgroundDrawable(null);
					appState.setPopup(popupWindow);
					View layout = appState.showPopup();
					popupWindow.setContentView(layout);
					popupWindow.showAtLocation(layout, Gravity.BOTTOM, 1, 1);
				}
				return true;
			}
			default:
				return false;
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applied after finishing so the exit plays the right-hand animations, mirroring the
		// left-hand ones used on entry.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	private void loadAd() {

		// When the flag_ads_traker string resource is "1", the screen is tracked and ads load; any
		// other value hides the ad container.
		if (this.getResources().getString(R.string.flag_ads_traker).equals("1")) {
			loadTracker();
			loadAdGoogle();
		} else {
			hideAds();
		}
	}

	public void hideAds() {
		RelativeLayout adContainer = (RelativeLayout) this
				.findViewById(R.id.adContainer);
		adContainer.setVisibility(View.GONE);
	}

	/**
	 * Fallback banner, reached here only from the Google failure callback; each call creates a new
	 * Facebook AdView and adds it to the container.
	 */
	public void loadAdFacebook() {

		final RelativeLayout adContainer = (RelativeLayout) this
				.findViewById(R.id.adContainer);

		facebookAd = new AdView(this,
				getResources().getString(R.string.fbbanner_ad_unit_id),
				AdSize.BANNER_320_50);
		facebookAd.setAdListener(new AdListener() {
			@Override
			public void onError(Ad ad, AdError error) {
				adContainer.setVisibility(View.GONE);
				Log.d("Ad load", "Failed");
			}

			@Override
			public void onAdLoaded(Ad ad) {
				// A Facebook banner has taken the slot, so the Google view is hidden to keep only
				// one visible.
				googleAd = (com.google.android.gms.ads.AdView) SectionActivity.this
						.findViewById(R.id.googleAd);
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

	public void loadAdGoogle() {

		final RelativeLayout adContainer = (RelativeLayout) this
				.findViewById(R.id.adContainer);
		googleAd = (com.google.android.gms.ads.AdView) this
				.findViewById(R.id.googleAd);
		googleAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				adContainer.setVisibility(View.VISIBLE);
				googleAd.setVisibility(View.VISIBLE);
				Log.d("Ad load", "Successful");
			}

			// On failure the Google view is hidden and the Facebook banner is tried in the same
			// container.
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

//load Tracker
	public void loadTracker() {
		// Sends one screen-view hit named "Section View" through the app tracker held by
		// TestApplication.
		Tracker t = ((TestApplication) getApplication())
				.getTracker(TestApplication.TrackerName.APP_TRACKER);
		t.setScreenName("Section View");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

}
