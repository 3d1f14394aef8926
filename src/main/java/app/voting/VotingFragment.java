package app.voting;

import app.web.WebFragment;

/**
 * The voting page of a lecture (the voting host, its url parameter the votingLink of config.plist with the lecture's
 * id), opened from the lecture on the day of the event or by a beacon rule. A vote is not a page to keep or pass on.
 */
public class VotingFragment extends WebFragment {

    @Override
    protected boolean canBookmark() {
        return false;
    }

    @Override
    protected boolean canShareUrl() {
        return false;
    }
}
