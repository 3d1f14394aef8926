/*
 * Fetches an entity's note from SyncManager in the background and shows it in a TextView
 * afterwards. The view and its container both come from the constructor. showTitle does nothing
 * unless both are non-null. A non-empty note reveals both views, and an empty or null note clears
 * and hides only the text view.
 */
package app.task;

import app.model.FlaggedEntity;
import app.oauth.SyncManager;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ItemTitleTask extends AsyncTask<FlaggedEntity, Void, String>
{

    private final TextView titleView;
    private final ViewGroup container;


    public ItemTitleTask(TextView view, ViewGroup container)
    {
        this.titleView = view;
        this.container = container;
    }

    protected String loadTitle(FlaggedEntity... params)
    {
        // Only the first entity is read; executing with no arguments throws
        // ArrayIndexOutOfBoundsException.
        FlaggedEntity subEntity = params[0];

        return SyncManager.getInstance().getNote(subEntity.getKey(),subEntity.getType());
    }

    protected void showTitle(String result)
    {
        if (titleView != null && container != null )
        {
            if (!TextUtils.isEmpty(result))
            {
                container.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(result);
            }
            else
            {
                // Clearing the text as well as hiding the view leaves no earlier note in it.
                titleView.setText("");
                titleView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String doInBackground(FlaggedEntity... params)
    {
        return loadTitle(params);
    }

    @Override
    protected void onPostExecute(String result)
    {
        showTitle(result);
    }
}
