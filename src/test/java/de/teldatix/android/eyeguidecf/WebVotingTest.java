/*
 * Drives the app from the quick-links web page into the voting list and on to one lecture's voting
 * form. It first sets a lecture in the database so that it runs now and takes votes. It then taps
 * through the pages with the WebPages helpers and checks the scripts the list page has run. Last,
 * it waits for the voting fragment's WebView to load the plain form URL.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.db.Database;
import app.util.AppUris;
import app.voting.VotingFragment;
import app.voting.VotingWebFragment;
import app.web.WebPageFragment;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * The voting page of the quick links (voting.html, VotingWebFragment) lists today's lectures that take votes;
 * a tap opens the lecture's voting form (votingLink, the server stand-in's /vote) in VotingFragment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.Scripts.class)
public class WebVotingTest {

    @Test
    public void todaysLecturesThatTakeVotesLeadToTheirVotingForm() throws Exception {
        // Every later open, tap and fragment lookup goes through this activity controller.
        ActivityController<EgcfFragmentActivity> main = WebPages.start(true);
        // V2 runs now and takes votes (flag 128); V1 and V3 are on other days
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        // One timestamp is used for both ends, and the pattern keeps whole minutes only: at
        // 10:15:42, BEGINN becomes "10:15" and ENDE, one minute (60000 ms) later, becomes "10:16".
        long now = System.currentTimeMillis();
        // The two formatted strings are bound to the ? placeholders in order: BEGINN first, then
        // ENDE.
        Database.getInstance().execWithArgs("UPDATE VORTRAEGE SET FLAGS = 128, BEGINN = ?, ENDE = ? WHERE ID = 'V2'",
                new String[]{format.format(new Date(now)), format.format(new Date(now + 60000))});

        // The voting page is reached only by tapping its link on the quick-links page, so that
        // page is opened first.
        TestSupport.open(main, "eyeguidecf://web/quicklinks.html?isIndex=1&title=Quick%20links");
        WebView quicklinks = WebPages.webView(WebPages.fragment(main, WebPageFragment.class));
        WebPages.tap(quicklinks, "eyeguidecf://web/voting.html?isIndex=1&title=Voting");
        WebView list = WebPages.webView(WebPages.fragment(main, VotingWebFragment.class));
        WebPages.finish(list);
        // The list passes this link wrapped by AppUris.votingUri, while the voting fragment loads
        // it unwrapped, so both checks derive from this one string.
        String form = TestSupport.SERVER + "/vote?lecture=V2";
        String scripts = WebPages.scripts(list);
        // The trailing ", " pins only the ID and title arguments and leaves the arguments between
        // them and the link unchecked.
        assertTrue(scripts, scripts.contains("addVoting('V2', 'ERP in practice', "));
        // The wrapped link must be the last argument, with showVotings() on the very next line, so
        // V2's addVoting is the last call before the list is shown.
        assertTrue(scripts, scripts.contains("'" + AppUris.votingUri(form) + "');\nshowVotings();"));
        // The other lectures must not appear as quoted IDs anywhere in the run scripts.
        assertFalse(scripts, scripts.contains("'V1'") || scripts.contains("'V3'"));

        // Tapping the wrapped URI, not the plain link, is what switches to VotingFragment.
        WebPages.tap(list, AppUris.votingUri(form).toString());
        WebView voting = WebPages.webView(WebPages.fragment(main, VotingFragment.class));
        // Polled through waitFor; the check compares the last URL recorded by Robolectric's shadow
        // of the WebView with the unwrapped form link.
        TestSupport.waitFor("the voting form", () -> form.equals(shadowOf(voting).getLastLoadedUrl()));
    }
}
