/*
 * Fills the page's votable-lecture list once the page has loaded. The Java side selects the
 * lectures and then drives the page's own script functions through evaluateScript: clear, one add
 * per lecture, show, or hide when nothing qualifies. Bookmarking is turned off.
 */
package app.voting;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.agenda.FilteredTalkProvider;
import app.agenda.Lecture;
import app.agenda.LectureQuery;
import app.featureconfig.FeatureConfig;
import app.model.ViewMode;
import app.util.AppUris;
import app.util.AppUtils;
import app.util.StringUtils;
import app.web.WebFragment;

/**
 * voting.html of the web pack: the page lists the lectures of the day that can be voted on (flag 128 with a votingLink),
 * each with its voting page, as events.html lists the next sessions.
 */
public class VotingWebFragment extends WebFragment {

    private List<Lecture> findVotings() {
        List<Lecture> votings = new ArrayList<>();
        // The provider is built for the current date with no filter mode and an empty query.
        FilteredTalkProvider provider = new FilteredTalkProvider(new Date(), FilteredTalkProvider.FilterMode.MODE_NONE, new LectureQuery(), null);
        for (Lecture lecture : provider.getTalks(ViewMode.DETAIL)) {
            // A lecture qualifies only if it has flag 128, is not cancelled and has a votingLink.
            // Without the link there would be no voting URI to pass to the page.
            if (lecture.hasFlag(128) && !lecture.isCancelled() && FeatureConfig.getVotingLink(lecture) != null) {
                votings.add(lecture);
            }
        }
        return votings;
    }

    private void showVotings() {
        List<Lecture> votings = findVotings();
        // With no lecture the section is hidden and none of the other functions run.
        if (votings.isEmpty()) {
            evaluateScript("hideVotings();");
            return;
        }
        // Clearing first keeps a reload of the page from listing lectures twice.
        evaluateScript("clearVotings();");
        for (Lecture lecture : votings) {
            // quoteJs turns every value into a script string literal, so titles containing quotes
            // still form a valid call.
            evaluateScript(String.format("addVoting(%s, %s, %s, %s, %s);",
                    StringUtils.quoteJs(lecture.getId()),
                    StringUtils.quoteJs(lecture.getTitle()),
                    StringUtils.quoteJs(AppUtils.formatDateRangeIncludingDate(lecture.getBeginDate(), lecture.getEndDate(), false)),
                    StringUtils.quoteJs(lecture.getLocationLabel()),
                    StringUtils.quoteJs(AppUris.votingUri(FeatureConfig.getVotingLink(lecture)).toString())));
        }
        evaluateScript("showVotings();");
    }

    @Override
    protected void onPageFinished(WebView view) {
        super.onPageFinished(view);
        // The page's script functions exist only after it has loaded, so the list is filled here
        // and not earlier.
        showVotings();
    }

    @Override
    protected boolean canBookmark() {
        return false;
    }
}
