/*
 * Shows five vocabulary answers, each as a numbered word and an example sentence with that word in
 * bold, plus one button per answer that opens StoryActivity with the matching URL and word. Its
 * data comes from Intent extras: "answers" and "urls" are pipe-separated strings whose positions
 * pair up, each answer is written as word, " - EX: ", example, and "testObject" carries a
 * ParseProxyObject. After the views are filled, onCreate loads a rectangle ad and then, when the
 * flag string is "1", records a tracker screen view and requests a Google banner, which falls back
 * to a Facebook banner if it fails to load.
 */
package com.lanriza.educationapp.bbcenglish.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanriza.educationapp.bbcenglish.R;
import com.lanriza.educationapp.bbcenglish.utilities.ParseProxyObject;

public class AnswersActivity extends AppCompatActivity {
    com.google.android.gms.ads.AdView googleAd;
    AdView facebookAd;
    private InterstitialAd interstitial;

    com.facebook.ads.InterstitialAd interstitialAdFacebook;

    /**
     * Deserialized from the testObject extra in onCreate.
     */
    ParseProxyObject test;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answsers);

        Intent intent = getIntent();
        test = (ParseProxyObject) intent.getSerializableExtra("testObject");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // split takes a regular expression, so the pipe is escaped; only the first five segments
        // are used, and fewer than five throws ArrayIndexOutOfBoundsException below. trim applies
        // to the whole string only, so spaces around each pipe stay in the segments.
        final String[] arrAnswer = getIntent().getExtras().getString("answers").trim().split("\\|");
        // URL i pairs with answer i by position; the buttons below read indices 0 to 4.
        final String[] arrURL = getIntent().getExtras().getString("urls").trim().split("\\|");
        // Index 0 is the word and index 1 the example; an answer without " - EX: " splits into one
        // element and arr1[1] throws.
        String[] arr1 = arrAnswer[0].split(" - EX: ");
        TextView vocabulary1 = (TextView) findViewById(R.id.vocabulary1);
        vocabulary1.setText("1. " + arr1[0]);
        TextView dis1 = (TextView) findViewById(R.id.dis1);
        // Example: "break a leg - EX: Go on, break a leg!" gives word "break a leg", and replace
        // wraps every literal, case-sensitive match in b tags, giving "Go on, <b>break a leg</b>!"
        // for Html.fromHtml to render in bold; "Break a leg" would stay plain.
        String strHTML = arr1[1].replace(arr1[0].trim(), "<b>" + arr1[0].trim() + "</b>");
        dis1.setText(Html.fromHtml(strHTML));

        // Answers two to five repeat the same split, numbering and bolding as the first, each into
        // its own pair of views.
        String[] arr2 = arrAnswer[1].split(" - EX: ");
        TextView vocabulary2 = (TextView) findViewById(R.id.vocabulary2);
        vocabulary2.setText("2. " + arr2[0]);
        TextView dis2 = (TextView) findViewById(R.id.dis2);
        String strHTML2 = arr2[1].replace(arr2[0].trim(), "<b>" + arr2[0].trim() + "</b>");
        dis2.setText(Html.fromHtml(strHTML2));

        String[] arr3 = arrAnswer[2].split(" - EX: ");
        TextView vocabulary3 = (TextView) findViewById(R.id.vocabulary3);
        vocabulary3.setText("3. " + arr3[0]);
        TextView dis3 = (TextView) findViewById(R.id.dis3);
        String strHTML3 = arr3[1].replace(arr3[0].trim(), "<b>" + arr3[0].trim() + "</b>");
        dis3.setText(Html.fromHtml(strHTML3));

        String[] arr4 = arrAnswer[3].split(" - EX: ");
        TextView vocabulary4 = (TextView) findViewById(R.id.vocabulary4);
        vocabulary4.setText("4. " + arr4[0]);
        TextView dis4 = (TextView) findViewById(R.id.dis4);
        String strHTML4 = arr4[1].replace(arr4[0].trim(), "<b>" + arr4[0].trim() + "</b>");
        dis4.setText(Html.fromHtml(strHTML4));

        String[] arr5 = arrAnswer[4].split(" - EX: ");
        TextView vocabulary5 = (TextView) findViewById(R.id.vocabulary5);
        vocabulary5.setText("5. " + arr5[0]);
        TextView dis5 = (TextView) findViewById(R.id.dis5);
        String strHTML5 = arr5[1].replace(arr5[0].trim(), "<b>" + arr5[0].trim() + "</b>");
        dis5.setText(Html.fromHtml(strHTML5));

        // Each listener captures the final arrays and re-splits its answer at click time, passing
        // only the word as the story title along with the URL at the same position.
        Button btnSeeStory1 = (Button) findViewById(R.id.btn_see_story1);
        btnSeeStory1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = v.getContext();
                Intent i = new Intent(c, StoryActivity.class);
                i.putExtra("url", arrURL[0]);
                i.putExtra("title", arrAnswer[0].split(" - EX: ")[0]);
                c.startActivity(i);
            }
        });

        Button btnSeeStory2 = (Button) findViewById(R.id.btn_see_story2);
        btnSeeStory2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = v.getContext();
                Intent i = new Intent(c, StoryActivity.class);
                i.putExtra("url", arrURL[1]);
                i.putExtra("title", arrAnswer[1].split(" - EX: ")[0]);
                c.startActivity(i);
            }
        });

        Button btnSeeStory3 = (Button) findViewById(R.id.btn_see_story3);
        btnSeeStory3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = v.getContext();
                Intent i = new Intent(c, StoryActivity.class);
                i.putExtra("url", arrURL[2]);
                i.putExtra("title", arrAnswer[2].split(" - EX: ")[0]);
                c.startActivity(i);
            }
        });

        Button btnSeeStory4 = (Button) findViewById(R.id.btn_see_story4);
        btnSeeStory4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = v.getContext();
                Intent i = new Intent(c, StoryActivity.class);
                i.putExtra("url", arrURL[3]);
                i.putExtra("title", arrAnswer[3].split(" - EX: ")[0]);
                c.startActivity(i);
            }
        });

        Button btnSeeStory5 = (Button) findViewById(R.id.btn_see_story5);
        btnSeeStory5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = v.getContext();
                Intent i = new Intent(c, StoryActivity.class);
                i.putExtra("url", arrURL[4]);
                i.putExtra("title", arrAnswer[4].split(" - EX: ")[0]);
                c.startActivity(i);
            }
        });


        // loadRectangleAds compares the flag with "0" while loadAd compares it with "1", so a
        // value such as "2" shows the rectangle ad but hides the banner container.
        loadRectangleAds();
        loadAd();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the home item, so other menu items are reported as unhandled.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back key, returning to the previous
                // screen.
                onBackPressed();
                break;
            default:{
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void loadAd(){
        // flag_ads_traker "1" enables banner ads and tracking
        if (getResources().getString(R.string.flag_ads_traker).equals("1")) {
            loadTracker();
            loadAdGoogle();
        } else {
            // Hiding the container removes both banner slots from the layout, and no banner
            // request is made.
            hideAds();
        }
    }

    public void hideAds(){
        ((RelativeLayout)findViewById(R.id.adContainer)).setVisibility(View.GONE);
    }

    /**
     * Called only from the Google banner's failure callback; each call builds a new Facebook
     * banner view and adds it to the container.
     */
    public void loadAdFacebook(){
        final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adContainer);
        facebookAd = new com.facebook.ads.AdView(this, getResources().getString(R.string.fbbanner_ad_unit_id), AdSize.BANNER_320_50);
        facebookAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // On failure the whole container is hidden, so neither banner leaves empty space.
                adContainer.setVisibility(View.GONE);
                Log.d("Ad load", "Failed");
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The Google view is looked up again and hidden so only the Facebook banner
                // appears in the shared container.
                googleAd = (com.google.android.gms.ads.AdView) findViewById(R.id.googleAd);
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
     * The Google banner is declared in the layout; its listener is set before loadAd so both
     * callbacks are in place when the request returns.
     */
    public void loadAdGoogle(){

        final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adContainer);
        googleAd = (com.google.android.gms.ads.AdView) findViewById(R.id.googleAd);

        googleAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                adContainer.setVisibility(View.VISIBLE);
                googleAd.setVisibility(View.VISIBLE);
                Log.d("Ad load", "Successful");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // The container's visibility is left alone here and is next set by the Facebook
                // banner's callbacks.
                googleAd.setVisibility(View.GONE);
                Log.d("Ad load", "Failed");

                // Fall back to a Facebook banner
                loadAdFacebook();
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        googleAd.loadAd(adRequest);
    }

    /**
     * Sends one screen view hit from the app-level tracker held by TestApplication each time
     * onCreate runs with the flag set to "1".
     */
    public void loadTracker(){
        // Get tracker.
        Tracker t = ((TestApplication)getApplication()).getTracker(
                TestApplication.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("Home View");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * The rectangle ad is requested whenever the flag is anything but "0", independent of the
     * banner chain; on failure it only hides itself, with no fallback.
     */
    public void loadRectangleAds(){
        if(!getResources().getString(R.string.flag_ads_traker).equals("0")) {
            final com.google.android.gms.ads.AdView adView_Rectangle = (com.google.android.gms.ads.AdView) findViewById(R.id.adView_Rectangle);

            adView_Rectangle.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    adView_Rectangle.setVisibility(View.VISIBLE);
                    Log.d("Ad load", "Successful");
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    adView_Rectangle.setVisibility(View.GONE);
                    Log.d("Ad load", "Failed");
                }
            });

            AdRequest adRequest1 = new AdRequest.Builder().build();
            adView_Rectangle.loadAd(adRequest1);
        }
    }
}
