/*
 * Fetches an exhibit's note in the background, keyed by its display name and its type's entity
 * class, and shows it in a TextView. showTitle acts only when both the view and the container are
 * non-null.
 */
package app.task;

import app.exhibit.Exhibit;
import app.oauth.SyncManager;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TopicTitleTask extends AsyncTask<Exhibit, Void, String> {

  private final TextView titleView;
  private final ViewGroup container;

  public TopicTitleTask(TextView view, ViewGroup container) {
    this.titleView = view;
    this.container = container;
  }

  protected String loadTitle(Exhibit... params) {
    // Only the first exhibit is read; executing with no arguments throws
    // ArrayIndexOutOfBoundsException.
    Exhibit subEntity = params[0];

    return SyncManager.getInstance().getNote(subEntity.getDisplayName(), subEntity.getType().getEntityClass());
  }

  protected void showTitle(String result) {
    if (titleView != null && container != null) {
      // A non-empty note reveals both the container and the view. Otherwise only the text view is
      // cleared and hidden, and the container keeps its visibility.
      if (!TextUtils.isEmpty(result)) {
        container.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(result);
      } else {
        titleView.setText("");
        titleView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected String doInBackground(Exhibit... params) {
    return loadTitle(params);
  }

  @Override
  protected void onPostExecute(String result) {
    showTitle(result);
  }
}
