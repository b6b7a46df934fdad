/*
 * Shows a web page inside the app: the intent extras give the toolbar title ("title") and the
 * address ("url"), a WebView loads it, and a progress bar tracks each load. Links tapped in the
 * page open in the same WebView. Like the section screen, it sends an analytics hit and shows a
 * Google banner with a Facebook fallback when the ad flag is set.
 */
package com.lanriza.educationapp.bbcenglish.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanriza.educationapp.bbcenglish.R;

public class StoryActivity extends AppCompatActivity {
	private WebView webView;
	private ProgressBar bar;
	AdView facebookAd;
	com.google.android.gms.ads.AdView googleAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle bundle = getIntent().getExtras();
		getSupportActionBar().setTitle(bundle.getString("title"));

		webView = (WebView) findViewById(R.id.webView1);
		startWebView(bundle.getString("url"));
		bar = (ProgressBar) findViewById(R.id.progressBar);
		loadAd();
	}

	private void startWebView(String url) {
		webView.setWebViewClient(new StoryWebViewClient());
		// The bar field must be set before loadUrl, because the progress callback below reads it
		// as soon as loading starts.
		bar = (ProgressBar) findViewById(R.id.progressBar);
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int new_Progress) {
				super.onProgressChanged(view, new_Progress);

				bar.setProgress(new_Progress);
				// At 100 the bar hides; any lower value shows it again, so a later navigation
				// brings it back.
				if (new_Progress == 100) {
					bar.setVisibility(View.GONE);
				} else {
					bar.setVisibility(View.VISIBLE);
				}
			}
		});

		webView.loadUrl(url);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return false;
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private class StoryWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

	}

	private void loadAd() {

		// Only the string value "1" enables tracking and ads; otherwise the ad container is
		// hidden.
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
	 * Reached here only when the Google banner fails; builds a 320 by 50 Facebook banner and adds
	 * it to the container.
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
				// The Google view is hidden so only the Facebook banner shows in the container.
				googleAd = (com.google.android.gms.ads.AdView) StoryActivity.this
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

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// The failed Google view is hidden and the Facebook banner is tried instead.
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
		// Sends one screen-view hit named "story View" through the tracker from TestApplication.
		Tracker t = ((TestApplication) getApplication())
				.getTracker(TestApplication.TrackerName.APP_TRACKER);
		t.setScreenName("story View");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

}
