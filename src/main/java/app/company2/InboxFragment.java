package app.company2;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import app.content.InboxStore;
import app.web.WebFragment;
import de.teldatix.android.eyeguidecf.R;

/**
 * A message of the inbox (push, beacon, geofence and timed notifications kept by the InboxStore), opened from the
 * inbox feed: its text as a page, which the visitor can delete from the inbox.
 */
public class InboxFragment extends WebFragment {

    private String getInboxId() {
        return uri != null ? uri.getQueryParameter("inboxId") : null;
    }

    @Override
    public int getLayoutResId() {
        return R.menu.menu_inbox;
    }

    @Override
    public void configureMenu(Menu menu) {
        MenuItem delete = menu.findItem(R.id.action_delete);
        if (delete != null) {
            delete.setVisible(getInboxId() != null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.inbox_delete_question)
                    .setPositiveButton(R.string.inbox_delete, (dialog, which) -> deleteMessage())
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void deleteMessage() {
        InboxStore.removeItem(getInboxId());
        listener.refreshScreen();
    }

    @Override
    protected boolean canBookmark() {
        return false;
    }
}
