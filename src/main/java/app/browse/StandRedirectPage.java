/*
 * Company list like StandFilterPage in which tapping a company sets up navigation to its stand
 * instead of opening the company. getItemUri loads the company's stands, sets the first one as the
 * destination and returns a title-id uri for it. If the company has no stand, it shows a toast and
 * returns null.
 */
package app.browse;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import app.company.Company;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import app.util.AppUris;
import app.model.Item;
import app.model.ViewMode;
import app.oauth.NavigationManager;
import app.db.query.Stand;
import app.db.query.StandMapElementRelationQuery;

import java.util.ArrayList;

public class StandRedirectPage extends StandFilterPage {

    public StandRedirectPage(Uri uri, ViewCallback cb) {
        super(uri, cb);
    }

    @Override
    public Uri getItemUri(Item item) {
        if (item instanceof Company) {
            Company c = (Company) item;
            StandMapElementRelationQuery stands = new StandMapElementRelationQuery(c);

            // Only the first stand found is used.
            ArrayList<Stand> standRequest = stands.load(ViewMode.LIST);
            if (standRequest.size() > 0) {
                Stand s = standRequest.get(0);
                // A route recalculation is requested before the new destination is set.
                NavigationManager.getInstance().requestRecalc();
                NavigationManager.getInstance().setDestinationWithTitle(s.getId(), c);
                // Returns null when no destination item could be resolved from the stand.
                if (NavigationManager.getInstance().getDestinationItem() != null)
                    return AppUris.titleIdUri(NavigationManager.getInstance().getDestinationItem().getId(), NavigationManager.getInstance().getDestinationItem().getTitle());
            } else {
                // With no stand, the user sees a long toast, and no uri is opened.
                Context context = EyeGuideCFApp.getInstance().getApplicationContext();
                String text = context.getResources().getString(R.string.err_no_stand_found);
                Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        return null;
    }
}
