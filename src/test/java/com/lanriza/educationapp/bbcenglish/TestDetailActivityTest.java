/*
 * Checks the lesson screen, TestDetailActivity. A section row must open it with the right bar
 * titles, video and text panels, and its WebView must be paused and resumed along with the
 * activity. Panels differ per section. Its text helpers turn tilde-and-pipe vocabulary into HTML
 * and pull YouTube ids from links. The small static helpers read a TextView's text, a view's
 * visibility and the markup last loaded into the video WebView.
 */
package com.lanriza.educationapp.bbcenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanriza.educationapp.bbcenglish.main.SectionActivity;
import com.lanriza.educationapp.bbcenglish.main.TestDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class TestDetailActivityTest extends AppTest {

    /**
     * Casts the found view, so an id that is not a TextView fails with ClassCastException.
     */
    static String text(TestDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int shown(TestDetailActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Returns the data of the WebView's last loadData call, where the embed markup with the
     * YouTube id is checked.
     */
    static String video(TestDetailActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadData().data;
    }

    @Test
    public void rowOpensLessonWithItsSectionPanels() throws Exception {
        SectionActivity section = SectionActivityTest.open(2).get();
        RecyclerView list = waitForRows(section.getWindow().getDecorView(), 2);
        // The click only records the start intent. Building the detail activity from that intent
        // tests exactly what the section passes on.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(section).getNextStartedActivity();
        TestDetailActivity activity = Robolectric.buildActivity(TestDetailActivity.class, intent)
                .setup().get();

        assertEquals("Words in the News", activity.getSupportActionBar().getTitle());
        assertEquals("Lesson 2.1", activity.getSupportActionBar().getSubtitle());
        // The closing quote makes the check match the whole id, not a longer id that begins with
        // it.
        assertTrue(video(activity).contains("youtube.com/embed/wn2v01abcde\""));
        assertEquals("Transcript", text(activity, R.id.txtSectionTitle1));
        Spanned transcript = (Spanned) ((TextView) activity.findViewById(R.id.txtSectionDetail1)).getText();
        // Exactly one StyleSpan over the four characters of the first "deal" shows the vocabulary
        // word was styled in the transcript.
        int deal = transcript.toString().indexOf("deal");
        assertEquals(1, transcript.getSpans(deal, deal + 4, StyleSpan.class).length);
        assertEquals("Vocabulary", text(activity, R.id.txtSectionTitle2));
        assertTrue(text(activity, R.id.txtSectionDetail2).startsWith("deal\nan agreement\n\ncrisis"));
        assertEquals("To do", text(activity, R.id.txtSectionTitle3));
        assertTrue(text(activity, R.id.txtSectionDetail3).contains("1. A ____ is an agreement."));
        assertEquals(View.VISIBLE, shown(activity, R.id.buttonAnswers));
        assertEquals(View.VISIBLE, shown(activity, R.id.section));
    }

    @Test
    public void lessonVideoResumesWhenTheLessonComesBack() throws Exception {
        ActivityController<TestDetailActivity> lesson = Robolectric.buildActivity(
                TestDetailActivity.class, lessonIntent("Lesson 2.1")).setup();
        // Takes the activity through a full pause-to-resume cycle, as when the user leaves and
        // comes back.
        lesson.pause().stop().restart().start().resume();
        ShadowWebView video = shadowOf((WebView) lesson.get().findViewById(R.id.webView));
        // The shadow records that both lifecycle calls reached the WebView.
        assertTrue(video.wasOnPauseCalled() && video.wasOnResumeCalled());
    }

    @Test
    public void eachSectionShowsItsOwnPanels() throws Exception {
        TestDetailActivity s1 = detail("Lesson 1.3");
        assertEquals("Summary", text(s1, R.id.txtSectionTitle1));
        assertEquals("What 'phrase 3' means.", text(s1, R.id.txtSectionDetail1));
        assertEquals("Host: Hello and welcome. Today: phrase 3.", text(s1, R.id.txtSectionDetail2));
        // Section 1 lessons hide the section and section3 panels and the answers button.
        assertEquals(View.GONE, shown(s1, R.id.section));
        assertEquals(View.GONE, shown(s1, R.id.section3));
        assertEquals(View.GONE, shown(s1, R.id.buttonAnswers));

        TestDetailActivity s2 = detail("Lesson 2.2");
        assertEquals(View.GONE, shown(s2, R.id.section));

        TestDetailActivity s3 = detail("Lesson 3.1");
        assertEquals("6 Minute English", s3.getSupportActionBar().getTitle());
        // In section 3 the first panel's title is hidden, and trim makes the summary check ignore
        // surrounding whitespace.
        assertEquals(View.GONE, shown(s3, R.id.txtSectionTitle1));
        assertEquals("Talking about sleep.", text(s3, R.id.txtSectionDetail1).trim());
        assertEquals("nap\na short sleep\n\ninsomnia\nnot able to sleep", text(s3, R.id.txtSectionDetail2));
        assertEquals("Host: Do you take a nap?", text(s3, R.id.txtSectionDetail3));

        TestDetailActivity s4 = detail("Lesson 4.1");
        assertEquals("The Sounds of English", s4.getSupportActionBar().getTitle());
        assertTrue(video(s4).contains("youtube.com/embed/snd4v01abcd\""));
        assertEquals(View.GONE, shown(s4, R.id.section1));
        assertEquals(View.GONE, shown(s4, R.id.imageButton2));
        // Section 4 lessons have no menu_heatset item in the toolbar menu, so no audio player is
        // offered.
        assertNull(((Toolbar) s4.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_heatset));
        assertEquals(View.GONE, shown(detail("Lesson 4.2"), R.id.section));

        TestDetailActivity s6 = detail("Lesson 6.1");
        assertEquals("News report: floods in the north.", text(s6, R.id.txtSectionDetail1));
        assertEquals(View.GONE, shown(s6, R.id.section2));
        assertEquals(View.GONE, shown(s6, R.id.section));

        TestDetailActivity s7 = detail("Lesson 7.1");
        assertTrue(video(s7).contains("youtube.com/embed/lh7v01abcde\""));
        assertEquals("Lingohack: robots at work.", text(s7, R.id.txtSectionDetail1));
        assertEquals(View.GONE, shown(s7, R.id.section3));
    }

    @Test
    public void lessonTextRules() {
        // The helpers are called on an activity that was never set up, with no views or lifecycle.
        TestDetailActivity activity = new TestDetailActivity();
        // Vocabulary is pairs split on |, each word~meaning. Each pair becomes a bold word, a line
        // break and the meaning, and pairs are separated by a blank line.
        assertEquals("<b>idiom</b><br />a saying<br /><br /><b>slang</b><br />informal",
                activity.convertVocabularyToHTML("idiom~a saying|slang~informal"));
        // Each vocabulary word, spaces included ("deal " and " vote"), is wrapped in <b> where it
        // occurs; the meanings after ~ are not used.
        assertEquals("A <b>deal </b> and a <b> vote</b>.",
                activity.convertTranscriptToHTML("A deal and a vote.", "deal ~x| vote~y"));
        // Numbered items "1." and "2." each start after a blank line with a bold number, and the
        // vocabulary words in the text are bolded.
        assertEquals("Fill in:<br/><br/><b>1.</b> a <br/><br/><b>deal</b><br/><br/><b>2.</b> a <b>vote</b>",
                activity.convertTodoToHTML("Fill in:1. a deal2. a vote", "deal~x|vote~y"));
        // The id is taken from a v= value up to the next &, or from an /embed/ path up to ?; any
        // other link gives an empty string.
        assertEquals("abc_123", activity.getIdYoutube("https://www.youtube.com/watch?v=abc_123&t=5"));
        assertEquals("xyz", activity.getIdYoutube("https://www.youtube.com/embed/xyz?rel=0"));
        assertEquals("", activity.getIdYoutube("https://example.com/v.mp4"));
    }
}
