/*
 * Counts new entries for every RSS feed in the background and hands the counts to an optional
 * listener. loadIds asks RssFeedManager for the number of feeds and then for each feed's new-entry
 * count by index. onPostExecute delivers the list on the UI thread only when a listener is set.
 */
package app.task;

import app.content.RssFeedManager;
import app.featureconfig.AppLog;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class TopicListTask extends AsyncTask<Void, Object, Object> {
  public interface Listener {
    void onLoaded(List<Long> newEntryCount);
  }

  private Listener listener;


  public Object loadIds(Void... params) {

    ArrayList<Long> entryCountCollection = new ArrayList<Long>();

    int count = RssFeedManager.getInstance().getFeedCount();
    // A feed whose count throws is logged and recorded as 0, so position i in the list always
    // belongs to feed i.
    for (int i = 0; i < count; i++) {
      try {
        long newEntries = RssFeedManager.getInstance().getNewCount(i);
        entryCountCollection.add(newEntries);
      } catch (Exception ex) {
        AppLog.logThrowable(TopicListTask.class, ex);
        entryCountCollection.add(0L);
      }
    }

    return entryCountCollection;
  }

  /**
   * The listener is read only in onPostExecute, so it must be set before the task completes to
   * receive the counts.
   */
  public void setListener(Listener l) {
    listener = l;
  }

  @Override
  public Object doInBackground(Void... params) {
    return loadIds(params);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onPostExecute(Object result) {
    if (result != null && !(result instanceof Exception) && listener != null) {
      listener.onLoaded((List<Long>) result);
    }
  }

}
