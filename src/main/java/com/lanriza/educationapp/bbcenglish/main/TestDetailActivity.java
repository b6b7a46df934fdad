/*
 * Shows one lesson item passed in through the intent, and its trimmed section code "1" to "7"
 * picks the title, text panels, embedded video and buttons. The convert helpers turn the item's
 * text fields into HTML strings, which Html.fromHtml renders, and a YouTube id taken from the
 * video field drives an embedded player in a WebView. Audio is either downloaded through
 * DownloadManager into a fixed folder on external storage or played through a popup handed to the
 * application object. checkFile and getFileNameFromUrl must map one URL to the same local name on
 * both paths. Favourites and download marks live in SharedPreferences keyed by the item's object
 * id, and banner, rectangle and interstitial ads load Google first with a Facebook fallback, gated
 * by a string resource flag.
 */
package com.lanriza.educationapp.bbcenglish.main;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanriza.educationapp.bbcenglish.R;
import com.lanriza.educationapp.bbcenglish.utilities.ParseProxyObject;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity itself listens to the Facebook interstitial, so the onError, onAdLoaded and other
 * Ad callbacks further down serve only that ad; the Google ads use their own anonymous listeners.
 */
@SuppressWarnings("deprecation")
public class TestDetailActivity extends AppCompatActivity implements InterstitialAdListener{

    /**
     * Lesson item read from the "testObject" extra; every field is fetched by key through
     * getString, so onCreate must set it before loadData or any button handler runs.
     */
    ParseProxyObject test;
    /**
     * Id returned by the last DownloadManager.enqueue call. It stays 0 until downloadAudio runs.
     */
    long enqueue;
    /**
     * Trimmed section code, "1" to "7"; it selects titles, panels, ads and the menu, and any other
     * value matches no branch, so the default title and the layout's own panel contents stay.
     */
    String section;
    /**
     * Download service handle, set in loadReceiver and again in downloadAudio; the receiver
     * queries it using enqueue.
     */
    DownloadManager dm;
    /**
     * Banner views: googleAd comes from the layout, while facebookAd is built in code and added to
     * the ad container only after the Google banner fails.
     */
    com.google.android.gms.ads.AdView googleAd;
    AdView facebookAd;
    BroadcastReceiver receiver;
    /**
     * Interstitial ads: loadInterstitialAdGoogle sets a listener on interstitial and loads it, so
     * the field must hold an ad before that call; the Facebook one is rebuilt on each fallback.
     */
    InterstitialAd interstitial;
    com.facebook.ads.InterstitialAd interstitialAdFacebook;

    /**
     * Order matters here: the receiver is registered before anything can call downloadAudio, and
     * section must be read before loadData runs; the menu callback reads section later too.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // Start animation after view loaded
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // Broadcast receiver
        loadReceiver();
        // Action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get section
        test = (ParseProxyObject) getIntent().getSerializableExtra("testObject");
        // trim lets a value such as " 2 " still match the equality tests below.
        section = test.getString("section").trim();
        // Each section sets a fixed toolbar title with the item's title as subtitle; the separate
        // ifs act as a switch, because at most one code can match.
        if (section.equals("1")) {
            getSupportActionBar().setTitle("The English We Speak");
            getSupportActionBar().setSubtitle(test.getString("title"));
        }


        if (section.equals("2")) {
            getSupportActionBar().setTitle("Words in the News");
            getSupportActionBar().setSubtitle(test.getString("title"));
        }


        if (section.equals("3")) {
            getSupportActionBar().setTitle("6 Minute English");
            getSupportActionBar().setSubtitle(test.getString("title"));
        }


        if (section.equals("4")) {
            getSupportActionBar().setTitle("The Sounds of English");
            getSupportActionBar().setSubtitle(test.getString("title"));
        }


        if (section.equals("5")) {
            getSupportActionBar().setTitle("Drama");
            getSupportActionBar().setSubtitle(test.getString("title"));
        }


        if (section.equals("6")) {
            getSupportActionBar().setTitle("News Report");
            getSupportActionBar().setSubtitle(test.getString("title"));
        }


        if (section.equals("7")) {
            getSupportActionBar().setTitle("Lingohack");
            getSupportActionBar().setSubtitle(test.getString("title"));
        }

        // Load data to text view
        loadData();

        // The third image button is hidden for every section.
        ImageButton imageButton3;
        imageButton3 = (ImageButton) findViewById(R.id.imageButton3);
        imageButton3.setVisibility(View.GONE);

        // Button answers
        Button buttonAnswers;
        buttonAnswers = (Button) findViewById(R.id.buttonAnswers);

        // Check button answers visible
        if (test.getString("section").trim().equals("2")) {
            // Only section "2" items show the answers button, which passes the trimmed answers,
            // urls and image fields to AnswersActivity.
            buttonAnswers.setVisibility(View.VISIBLE);
        } else {
            buttonAnswers.setVisibility(View.GONE);
        }

        buttonAnswers.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = v.getContext();
                Intent i = new Intent(c, AnswersActivity.class);
                i.putExtra("answers", test.getString("answers").trim());
                i.putExtra("urls", test.getString("urls").trim());
                i.putExtra("image", test.getString("image").trim());
                c.startActivity(i);
            }

        });

        // Button download
        ImageButton buttonDownload;
        buttonDownload = (ImageButton) findViewById(R.id.imageButton2);

        // Check section !=4 button download visible

        if (test.getString("section").trim().equals("4")) {
            // Section "4" hides the download button, matching the audio menu that
            // onCreateOptionsMenu leaves out for that section.
            buttonDownload.setVisibility(View.GONE);
        } else {
            buttonDownload.setVisibility(View.VISIBLE);
        }

        // Three cases: offline with no local file shows the connection message; an existing local
        // file, online or not, only shows the offline notice; online with no local file starts the
        // download.
        buttonDownload.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check connection internet to download or check file exist
                if (!checkConnect() && !checkFile(getFileNameFromUrl(test.getString("audio")))) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_connection), Toast.LENGTH_LONG).show();
                } else {
                    if (checkFile(getFileNameFromUrl(test.getString("audio")))) {
                        Toast.makeText(getApplicationContext(), "Audio offine.", Toast.LENGTH_LONG).show();
                    } else {
                        downloadAudio(test.getString("audio"));
                    }
                }
            }

        });

        // Button favorite
        final ImageButton favoritesButton;
        favoritesButton = (ImageButton) findViewById(R.id.imageButton);

        // Favourites live in the "f_key_bbcenglish" file as objectId-to-objectId entries; the
        // key's presence alone marks a favourite, and the icon is set from it on open.
        final SharedPreferences prefs = getSharedPreferences("f_key_bbcenglish", Context.MODE_PRIVATE);
        String strPref = prefs.getString(test.getObjectId(), null);
        if (strPref != null) {
            favoritesButton.setImageResource(R.drawable.ic_action_important_1);
        } else {
            favoritesButton.setImageResource(R.drawable.ic_action_important);
        }

        favoritesButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored entry, not the icon, decides the direction of the toggle: present
                // means remove, absent means add. Writes go through the outer prefs, which names
                // the same file.
                SharedPreferences prefs1 = getSharedPreferences("f_key_bbcenglish", Context.MODE_PRIVATE);
                String strPref1 = prefs1.getString(test.getObjectId(), null);
                if (strPref1 != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(test.getObjectId());
                    // apply writes in the background and commit below writes synchronously, but
                    // both update the in-memory value at once, so a quick second tap already sees
                    // the new state.
                    editor.apply();
                    favoritesButton.setImageResource(R.drawable.ic_action_important);

                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(test.getObjectId(), test.getObjectId());
                    editor.commit();
                    favoritesButton.setImageResource(R.drawable.ic_action_important_1);
                }
            }
        });

        // The rectangle ad loads for every section except "4"; loadRectangleAds still checks the
        // flag itself.
        if (section.equals("4") != true) {
            loadRectangleAds();
        }

        // Load ads
        loadAd();
    }


    /**
     * Creates and registers the download-complete receiver and sets dm; onDestroy unregisters this
     * same receiver, so it must be registered once per activity instance.
     */
    private void loadReceiver() {

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    // Looks up the id that downloadAudio stored in enqueue through dm.
                    query.setFilterById(enqueue);
                    // The cursor is empty when the id is unknown, so moveToFirst guards the column
                    // read, and the cursor is closed on both paths.
                    Cursor c = dm.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        }
                    }
                    c.close();
                }
            }
        };

        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        registerReceiver(receiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Fills the detail panels per section. strSection is the video area and starts hidden;
     * sections "2", "4" and "7" show it again only when the video field is non-blank, and the
     * branches reuse the three title/detail slots in different ways.
     */
    private void loadData() {
        // Load section
        LinearLayout strSection = (LinearLayout) findViewById(R.id.section);
        strSection.setVisibility(View.GONE);

        // Section "1": summary as plain text, transcript as HTML, third panel hidden.
        if (section.equals("1")) {
            TextView txtSection1 = (TextView) findViewById(R.id.txtSectionTitle1);
            txtSection1.setText("Summary");
            TextView txtSection2 = (TextView) findViewById(R.id.txtSectionTitle2);
            txtSection2.setText("Transcript");
            LinearLayout section3 = (LinearLayout) findViewById(R.id.section3);
            section3.setVisibility(View.GONE);
            TextView txtItemSection1 = (TextView) findViewById(R.id.txtSectionDetail1);
            TextView txtItemSection2 = (TextView) findViewById(R.id.txtSectionDetail2);
            txtItemSection1.setText(test.getString("summary"));

            // Turns "&nbsp;" into ordinary spaces before parsing, so the transcript can wrap at
            // those points.
            String strHTML = test.getString("transcript").replace("&nbsp;", " ");

            txtItemSection2.setText(Html.fromHtml(strHTML));
        }

        // Section "3": the first title is hidden but its detail slot still shows the summary as
        // HTML, followed by the vocabulary and the transcript.
        if (section.equals("3")) {

            TextView txtSection1 = (TextView) findViewById(R.id.txtSectionTitle1);
            txtSection1.setVisibility(View.GONE);

            TextView txtSection2 = (TextView) findViewById(R.id.txtSectionTitle2);
            txtSection2.setText("Vocabulary");

            TextView txtSection3 = (TextView) findViewById(R.id.txtSectionTitle3);
            txtSection3.setText("Transcript");

            TextView txtItemSection1 = (TextView) findViewById(R.id.txtSectionDetail1);
            TextView txtItemSection2 = (TextView) findViewById(R.id.txtSectionDetail2);
            TextView txtItemSection3 = (TextView) findViewById(R.id.txtSectionDetail3);

            txtItemSection1.setText(Html.fromHtml(test.getString("summary")));
            txtItemSection2.setText(Html.fromHtml(convertVocabularyToHTML(test.getString("vocabulary"))));

            String strHTML = test.getString("transcript").replace("&nbsp;", " ");

            txtItemSection3.setText(Html.fromHtml(strHTML));
        }

        // Section "4" is video only: all three text panels are hidden.
        if (section.equals("4")) {

            strSection.setVisibility(View.VISIBLE);

            LinearLayout section1 = (LinearLayout) findViewById(R.id.section1);
            section1.setVisibility(View.GONE);

            LinearLayout section2 = (LinearLayout) findViewById(R.id.section2);
            section2.setVisibility(View.GONE);

            LinearLayout section3 = (LinearLayout) findViewById(R.id.section3);
            section3.setVisibility(View.GONE);

            if(!test.getString("video").trim().isEmpty()){
                // Load Video
                String IdYoutube = getIdYoutube(test.getString("video").trim());
                // Example: a video field ending "watch?v=abc123&t=5" gives id "abc123", embedded
                // as .../embed/abc123; a URL the pattern does not match yields an empty id in the
                // embed address.
                String frameVideo = "<html><body style=\"text-align: center;\"><iframe width=\"100%\" height=\"100%\" src=\"https://www.youtube.com/embed/" + IdYoutube + "\" frameborder=\"0\" ></iframe></body></html>";

                WebView displayVideo = (WebView) findViewById(R.id.webView);
                // Returning false keeps any navigation inside this WebView instead of handing it
                // off, and JavaScript is switched on because the embed page runs scripts.
                displayVideo.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false; // let the WebView load the URL itself
                    }
                });
                displayVideo.getSettings().setJavaScriptEnabled(true);

                displayVideo.loadData(frameVideo, "text/html", "utf-8");

            }else {
                strSection.setVisibility(View.GONE);
            }
        }

        // Sections "5" and "6" show only the transcript, in the first slot.
        if (section.equals("5") || section.equals("6")) {

            TextView txtItemSection1 = (TextView) findViewById(R.id.txtSectionDetail1);
            txtItemSection1.setText(Html.fromHtml(test.getString("transcript").replace("&nbsp;", " ")));

            LinearLayout section2 = (LinearLayout) findViewById(R.id.section2);
            section2.setVisibility(View.GONE);

            LinearLayout section3 = (LinearLayout) findViewById(R.id.section3);
            section3.setVisibility(View.GONE);
        }


        // Section "2" uses all three slots: the transcript with vocabulary terms bolded, the
        // vocabulary list, and the exercise under "To do"; the same vocabulary string feeds all
        // three converters.
        if (section.equals("2")) {
            strSection.setVisibility(View.VISIBLE);
            if(!test.getString("video").trim().isEmpty()){
                // Load Video
                String IdYoutube = getIdYoutube(test.getString("video").trim());
                String frameVideo = "<html><body style=\"text-align: center;\"><iframe width=\"100%\" height=\"100%\" src=\"https://www.youtube.com/embed/" + IdYoutube + "\" frameborder=\"0\" ></iframe></body></html>";

                WebView displayVideo = (WebView) findViewById(R.id.webView);
                displayVideo.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false; // let the WebView load the URL itself
                    }
                });
                displayVideo.getSettings().setJavaScriptEnabled(true);

                displayVideo.loadData(frameVideo, "text/html", "utf-8");

            }else {
                strSection.setVisibility(View.GONE);
            }
            TextView txtSection1 = (TextView) findViewById(R.id.txtSectionTitle1);
            txtSection1.setText("Transcript");

            TextView txtSection2 = (TextView) findViewById(R.id.txtSectionTitle2);
            txtSection2.setText("Vocabulary");

            TextView txtSection3 = (TextView) findViewById(R.id.txtSectionTitle3);
            txtSection3.setText("To do");

            TextView txtItemSection1 = (TextView) findViewById(R.id.txtSectionDetail1);
            TextView txtItemSection2 = (TextView) findViewById(R.id.txtSectionDetail2);
            TextView txtItemSection3 = (TextView) findViewById(R.id.txtSectionDetail3);

            String strHTML = test.getString("transcript").replace("&nbsp;", " ");

            // &nbsp; is replaced before bolding, so a term written with &nbsp; in the transcript
            // matches its plain-space form in the vocabulary.
            txtItemSection1.setText(Html.fromHtml(convertTranscriptToHTML(strHTML, test.getString("vocabulary"))));

            txtItemSection2.setText(Html.fromHtml(convertVocabularyToHTML(test.getString("vocabulary"))));
            txtItemSection3.setText(Html.fromHtml(convertTodoToHTML(test.getString("exercise"), test.getString("vocabulary"))));
        }

        // Section "7": optional video plus the transcript only.
        if (section.equals("7")) {

            strSection.setVisibility(View.VISIBLE);
            if(!test.getString("video").trim().isEmpty()){
                // Load Video
                String IdYoutube = getIdYoutube(test.getString("video").trim());
                String frameVideo = "<html><body style=\"text-align: center;\"><iframe width=\"100%\" height=\"100%\" src=\"https://www.youtube.com/embed/" + IdYoutube + "\" frameborder=\"0\" ></iframe></body></html>";

                WebView displayVideo = (WebView) findViewById(R.id.webView);
                displayVideo.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false; // let the WebView load the URL itself
                    }
                });
                displayVideo.getSettings().setJavaScriptEnabled(true);

                displayVideo.loadData(frameVideo, "text/html", "utf-8");

            }else {
                strSection.setVisibility(View.GONE);
            }

            TextView txtItemSection1 = (TextView) findViewById(R.id.txtSectionDetail1);
            txtItemSection1.setText(Html.fromHtml(test.getString("transcript").replace("&nbsp;", " ")));

            LinearLayout section2 = (LinearLayout) findViewById(R.id.section2);
            section2.setVisibility(View.GONE);

            LinearLayout section3 = (LinearLayout) findViewById(R.id.section3);
            section3.setVisibility(View.GONE);

        }

    }
    /**
     * The menu holding the audio item is inflated only when section is not "4"; true is returned
     * either way.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (section.equals("4") != true) {
            // Inflate menu resource file.
            getMenuInflater().inflate(R.menu.sample_actions, menu);
        }
        return true;
    }
    /**
     * Home goes through onBackPressed, so the reverse slide animation runs. For the audio item,
     * offline with a local file plays it, offline without one shows the connection message, and
     * online always plays, first noting when a local copy exists; loadAudioView itself prefers the
     * local file over the stream.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isMenuItemSelected = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Handle back button
                onBackPressed();
                isMenuItemSelected = true;
                break;
            case R.id.menu_heatset:

                // check connection internet to download or check file exist
                if (!checkConnect() && checkFile(getFileNameFromUrl(test.getString("audio")))) {
                      loadAudioView();

                } else {
                    if (!checkConnect() && !checkFile(getFileNameFromUrl(test.getString("audio")))) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_connection), Toast.LENGTH_LONG).show();
                    } else {
                        if (checkFile(getFileNameFromUrl(test.getString("audio")))) {
                            Toast.makeText(getApplicationContext(), "Audio offine.", Toast.LENGTH_LONG).show();
                        }
                        loadAudioView();
                    }
                }
                isMenuItemSelected = true;
                break;
            default:
                break;
        }
        return isMenuItemSelected;
    }

    /**
     * Downloads the item's audio into the "bbc_audio_files" folder on external storage, under the
     * name getFileNameFromUrl gives, so checkFile finds it afterwards. The id goes into enqueue
     * for the receiver, and the object id is recorded in the separate "key_bbcenglish" file as
     * soon as the request is queued, not when it finishes.
     */
    private void downloadAudio(String url) {

        File direct = new File(Environment.getExternalStorageDirectory()  + "/bbc_audio_files");

        if(!direct.exists()) {
            // mkdirs also creates any missing parent folders.
            direct.mkdirs();
        }
        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(test.getString("title"));
        request.setDescription("Downloading Audio...");
        request.setDestinationUri(Uri.fromFile(new File(direct, getFileNameFromUrl(url))));
        // Both Wi-Fi and mobile data may carry the download.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

        Toast.makeText(getApplicationContext(), "Downloading Audio...", Toast.LENGTH_LONG).show();
        enqueue = dm.enqueue(request);

        SharedPreferences prefs = getSharedPreferences("key_bbcenglish", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(test.getObjectId(), test.getObjectId());
        editor.commit();

    }

    // check connection
    @SuppressLint("NewApi")
    private Boolean checkConnect() {

        // True only when an active network exists and reports itself connected; no active network
        // gives false.
        ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        else
            return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that the right-slide exit animation replaces the default one for
        // this finish.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Pause the video
        WebView displayVideo = (WebView) findViewById(R.id.webView);
        // Pausing the WebView stops an embedded video while the activity is in the background; it
        // runs for every section, whether or not a video was loaded.
        displayVideo.onPause();


    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the video that onPause paused.
        WebView displayVideo = (WebView) findViewById(R.id.webView);
        displayVideo.onResume();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in loadReceiver and runs before super.onDestroy.
        unregisterReceiver(receiver);
        super.onDestroy();
    }


    // Bold vocabulary words in the transcript
    public String convertTranscriptToHTML(String transcript, String vocabulary){
        // The vocabulary is split into entries on "|" and each entry into fields on "~", with the
        // term first. Each term is bolded by a literal, case-sensitive String.replace, so every
        // occurrence changes, including inside longer words. Example: vocabulary "cure~a
        // remedy|fix~repair" turns "a cure to fix" into "a <b>cure</b> to <b>fix</b>". The search
        // uses the trimmed term, but the bold text keeps the untrimmed one.
        String[] entries = vocabulary.split("\\|");
        String strHTML = transcript;

        for(String entry : entries){
            String[] fields = entry.split("~");
            strHTML = strHTML.replace(fields[0].trim(), "<b>"+  fields[0] + "</b>");
        }
        return strHTML;
    }

    // Convert Todo to HTML
    public String convertTodoToHTML(String exercise, String vocabulary){
        String[] entries = vocabulary.split("\\|");
        String strHTML = exercise;

        // Sets each exercise number 1 to 5 apart in bold, e.g. "1. a 2. b" becomes
        // "<br/><br/><b>1.</b> a <br/><br/><b>2.</b> b"; only "1." to "5." are handled.
        strHTML = strHTML.replace("1.", "<br/><br/><b>1.</b>");
        strHTML = strHTML.replace("2.", "<br/><br/><b>2.</b>");
        strHTML = strHTML.replace("3.", "<br/><br/><b>3.</b>");
        strHTML = strHTML.replace("4.", "<br/><br/><b>4.</b>");
        strHTML = strHTML.replace("5.", "<br/><br/><b>5.</b>");

        // Vocabulary terms in the exercise are bolded as in the transcript, and the first entry's
        // term also gets two line breaks before it.
        for(int i = 0; i<entries.length; i++){
            String[] fields = entries[i].split("~");
            if(i == 0)
                strHTML = strHTML.replace(fields[0].trim(), "<br/><br/><b>"+  fields[0] + "</b>");
            else
                strHTML = strHTML.replace(fields[0].trim(), "<b>"+  fields[0] + "</b>");
        }
        return strHTML;
    }

    // Convert vocabulary to HTML
    public String convertVocabularyToHTML(String vocabulary){
        // Builds the vocabulary panel: each entry becomes its bold term, a line break and then its
        // definition, with a blank line between entries and none after the last. Example: "cure~a
        // remedy|fix~repair" gives "<b>cure</b><br />a remedy<br /><br /><b>fix</b><br />repair".
        // Every entry needs a "~" and a second field, since fields[1] is read for each one.
        String[] entries = vocabulary.split("\\|");
        String strHTML = "";
        for(int i = 0; i<entries.length; i++){
            String[] fields = entries[i].split("~");
            if(i == entries.length-1)
                strHTML += "<b>"+  fields[0] + "</b><br />" + fields[1];
            else
                strHTML += "<b>"+  fields[0] + "</b><br />" + fields[1] + "<br /><br />";
        }
        return strHTML;

    }

    public String getIdYoutube(String url) {

        // The lookbehind accepts an id after "watch?v=", "/videos/" or "embed/", and the match
        // runs up to the next "#", "&" or "?". Example: ".../watch?v=abc123&t=5" yields "abc123";
        // find returns the first such match, and a URL with none of the markers gives "".
        String pattern = "(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(url);

        if(matcher.find()){
            return matcher.group();
        }
        return "";
    }

    /**
     * Opens the audio player popup for the item. It builds a "section - title" label (section "4"
     * keeps an empty label but has no audio menu), hands the label, source and popup to the
     * application object, and saves the source and label in the "AudioManager" file as url_open
     * and title_open.
     */
    private void loadAudioView() {

        String strUrlAudio;
        String strTitle ="";
        TestApplication testApplication = (TestApplication) getApplicationContext();

        // This local variable shadows the field and holds the same trimmed value.
        String section =test.getString("section").trim();

        if (section.equals("1")) {
            strTitle = "The English We Speak - "+ test.getString("title").trim();
        }


        if (section.equals("2")) {
            strTitle ="Words in The News - " + test.getString("title").trim();

        }


        if (section.equals("3")) {
            strTitle = "6 Minute English - " + test.getString("title").trim();
        }


        if (section.equals("5")) {
            strTitle = "Drama - " + test.getString("title").trim();
        }


        if (section.equals("6")) {
            strTitle = "News Report - " + test.getString("title").trim();
        }


        if (section.equals("7")) {
            strTitle = "Lingohack - " + test.getString("title").trim();
        }

        testApplication.setTitle(strTitle);

        // Prefers the downloaded copy: when checkFile finds the mp3, its absolute path under the
        // download folder is used; otherwise the trimmed remote URL is streamed.
        if (!checkFile(getFileNameFromUrl(test.getString("audio")))) {
            strUrlAudio = test.getString("audio").trim();
            testApplication.setLink(test.getString("audio").trim());
        } else {
            File direct = new File(Environment.getExternalStorageDirectory() + "/bbc_audio_files");
            strUrlAudio = direct.getAbsolutePath() + "/" + getFileNameFromUrl(test.getString("audio").trim());
            testApplication.setLink(strUrlAudio);
        }

        SharedPreferences pref = getApplicationContext().getSharedPreferences("AudioManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("url_open", strUrlAudio);
        editor.putString("title_open", strTitle);
        editor.commit();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // The popup spans the full screen size in pixels, is focusable so it takes input, and has
        // no background drawable; its content comes from the application object's showPopup, and
        // it is shown anchored at the bottom.
        PopupWindow window = new PopupWindow(this);

        window.setWidth(displayMetrics.widthPixels);
        window.setHeight(displayMetrics.heightPixels);
        window.setFocusable(true);
        window.setBackgroundDrawable(null);

        testApplication.setPopup(window);

        View layout  = testApplication.showPopup();
        window.setContentView(layout);
        window.showAtLocation(layout, Gravity.BOTTOM, 1, 1);
        window.setAnimationStyle(R.style.Animation);
    }

    //Check file downloaded
    private boolean checkFile(String filename){
        // Looks for the file directly under the same "bbc_audio_files" folder that downloadAudio
        // writes to; returns true only if that path exists.
        File direct = new File(Environment.getExternalStorageDirectory() + "/bbc_audio_files");
        File testDir = new File(direct.getAbsolutePath() + "/"+filename);
        if(testDir.exists())
            return true;
        else
            return false;

    }

    //Get file name from url
    private String getFileNameFromUrl(String strUrl){

        // Takes the text between the last "/" and the last "." and appends ".mp3", so any
        // extension maps to mp3: ".../lessons/ep12.mp3" gives "ep12.mp3" and ".../clip.wav" gives
        // "clip.mp3". The URL's last "." must come after its last "/", or substring throws.
        String file = strUrl.substring(strUrl.lastIndexOf('/')+1, strUrl.lastIndexOf('.'));
        return  file + ".mp3";
    }

    /**
     * Loads a full-screen Google interstitial unless the flag resource is "0"; it shows as soon as
     * it loads, and a load failure falls back to the Facebook interstitial.
     */
    private void loadInterstitialAdGoogle(){
        if(getResources().getString(R.string.flag_ads_traker).equals("0")){
            return;
        }
        interstitial.setAdListener(new AdListener() {
            public void onAdLoaded() {
                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
            }

            public void onAdClosed() {

            }
            public void onAdFailedToLoad (int errorCode) {
                loadInterstitialAdFacebook();
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    private void loadInterstitialAdFacebook(){

        // Each call creates a new Facebook interstitial with this activity as listener, so
        // onAdLoaded below shows it once loaded.
        interstitialAdFacebook = new com.facebook.ads.InterstitialAd(this,getResources().getString(R.string.fbinterstitial_ad_unit_id));
        interstitialAdFacebook.setAdListener(this);
        interstitialAdFacebook.loadAd();
    }

    /**
     * A Facebook interstitial error ends the chain; no further fallback is tried.
     */
    @Override
    public void onError(Ad ad, AdError adError) {

    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (interstitialAdFacebook.isAdLoaded()) {
            interstitialAdFacebook.show();
        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {

    }
    /**
     * Only a flag of exactly "1" starts analytics and the banner chain, and any other value hides
     * the banner container. loadRectangleAds and loadInterstitialAdGoogle skip only on "0", so a
     * third value hides the banner but still loads those ads.
     */
    private void loadAd(){
        String flag=getResources().getString(R.string.flag_ads_traker);
        if (flag.equals("1")) {
            //Track Google Analytic
            loadTracker();

            //Load google ad
            loadAdGoogle();
        } else {
            hideAds();
        }
    }
    public void hideAds() {
        RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adContainer);
        adContainer.setVisibility(View.GONE);
    }

    /**
     * Fallback banner, built in code at 320x50 and added to the container. On load it hides the
     * Google view and shows the container; on error it hides the whole container.
     */
    public void loadAdFacebook(){
        final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adContainer);
        facebookAd = new AdView(this, getResources().getString(R.string.fbbanner_ad_unit_id), AdSize.BANNER_320_50);

        facebookAd.setAdListener(new com.facebook.ads.AdListener(){
            @Override
            public void onError(Ad ad, AdError error) {
                adContainer.setVisibility(View.GONE);
                Log.d("Ad load", "Failed");
            }

            @Override
            public void onAdLoaded(Ad ad) {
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

        // Add the ad view to your activity layout
        adContainer.addView(facebookAd);
        // Request an ad
        facebookAd.loadAd();
    }

    /**
     * Primary banner from the layout: on load it shows the container and the view, and on failure
     * it hides the Google view and calls loadAdFacebook, so the container can show the Facebook
     * banner instead.
     */
    public void loadAdGoogle(){
        final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adContainer);
        googleAd = (com.google.android.gms.ads.AdView) findViewById(R.id.googleAd);
        googleAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                adContainer.setVisibility(View.VISIBLE);
                googleAd.setVisibility(View.VISIBLE);
                Log.d("Ad load", "Successful");
            }

            @Override
            public void onAdFailedToLoad(int error) {
                googleAd.setVisibility(View.GONE);
                Log.d("Ad load", "Failed");

                loadAdFacebook();
            }
        });
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        googleAd.loadAd(adRequest);
    }

    /**
     * Sends one screen view named "Home View" through the application's APP_TRACKER.
     */
    public void loadTracker(){

        // Get tracker.
        Tracker t = ((TestApplication) this.getApplication()).getTracker(TestApplication.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("Home View");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }
    /**
     * Loads the rectangle ad from the layout unless the flag is "0"; the view is shown on load and
     * hidden on failure, with no fallback.
     */
    public void loadRectangleAds(){
        if(getResources().getString(R.string.flag_ads_traker).equals("0")){
            return;
        }

        final com.google.android.gms.ads.AdView adView_Rectangle = (com.google.android.gms.ads.AdView) findViewById(R.id.adView_Rectangle);
        adView_Rectangle.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                adView_Rectangle.setVisibility(View.VISIBLE);
                Log.d("Ad load","Successful");
            }

            @Override
            public void onAdFailedToLoad(int error) {
                adView_Rectangle.setVisibility(View.GONE);
                Log.d("Ad load", "Failed");
            }
        });
        // Create an ad request.
        AdRequest adRequest1 = new AdRequest.Builder().build();
        adView_Rectangle.loadAd(adRequest1);
    }

}
