/*
 * Follows a lesson's answers button into AnswersActivity, then one answer's story button into
 * StoryActivity. It checks the numbered vocabulary, a styled word in an example sentence, the
 * rectangle ad hiding, and the story page's URL and loading bar. Robolectric only records started
 * activities, so each intent is taken from that record and replayed with buildActivity.
 */
package com.lanriza.educationapp.bbcenglish;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanriza.educationapp.bbcenglish.main.AnswersActivity;
import com.lanriza.educationapp.bbcenglish.main.StoryActivity;
import com.lanriza.educationapp.bbcenglish.main.TestDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AnswersActivityTest extends AppTest {

    @Test
    public void answersListWordsAndOpenTheirStories() throws Exception {
        TestDetailActivity lesson = detail("Lesson 2.1");
        lesson.findViewById(R.id.buttonAnswers).performClick();
        Intent intent = shadowOf(lesson).getNextStartedActivity();
        // setup runs the activity through create, start and resume, so its views are filled before
        // the checks.
        AnswersActivity answers = Robolectric.buildActivity(AnswersActivity.class, intent).setup().get();

        assertEquals("1. deal", ((TextView) answers.findViewById(R.id.vocabulary1)).getText().toString());
        assertEquals("5. rally", ((TextView) answers.findViewById(R.id.vocabulary5)).getText().toString());
        Spanned example = (Spanned) ((TextView) answers.findViewById(R.id.dis3)).getText();
        assertEquals("The vote was in the news.", example.toString());
        // Characters 4 to 8 of "The vote was in the news." are "vote", so exactly one StyleSpan
        // must cover that word.
        assertEquals(1, example.getSpans(4, 8, StyleSpan.class).length);

        waitFor(() -> answers.findViewById(R.id.adView_Rectangle).getVisibility() == View.GONE);

        answers.findViewById(R.id.btn_see_story3).performClick();
        intent = shadowOf(answers).getNextStartedActivity();
        StoryActivity story = Robolectric.buildActivity(StoryActivity.class, intent).setup().get();
        // The word styled in example 3 becomes the story screen's title.
        assertEquals("vote", story.getSupportActionBar().getTitle());
        WebView page = (WebView) story.findViewById(R.id.webView1);
        assertEquals("http://127.0.0.1:1337/files/story3.html", shadowOf(page).getLastLoadedUrl());
        // Calls the WebChromeClient directly to simulate loading: at 40 percent the bar shows, and
        // at 100 it hides.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, story.findViewById(R.id.progressBar).getVisibility());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, story.findViewById(R.id.progressBar).getVisibility());
    }
}
