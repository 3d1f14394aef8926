/*
 * Chat inbox list built on RecommendationsLoader. startLoading asks ChatApi for chat users
 * filtered by the URI's confirmed parameter. onResponse then fills the adapter with contacts and
 * recommendations, reads the unread and request counters and starts a LoaderTask to rebuild the
 * list. setItemCountFor later adjusts one contact's unread count and reruns that task, but only
 * once a result exists and no network load is pending. The unread counter is shared between the
 * response handler and these updates.
 */
package app.browse;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import app.util.ApiHelper;
import app.util.AppUris;
import api.ApiBase;
import api.ChatApi;
import matchmaking.MatchmakingManager;
import app.contacts.Contact;
import app.contacts.UserProfile;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.list.AbstractTreeAdapter;
import app.list.BaseItemHolder;
import app.list.CountItemHolder;
import app.list.ItemFactory;
import app.model.Item;
import app.filter.FilterState;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxFragment extends RecommendationsLoader {
    /**
     * Raw confirmed query parameter, possibly null; it is passed to ChatApi unchanged and decides
     * the empty message.
     */
    private final String confirmedFilter;
    private int contactRequests;
    /**
     * Totals taken from the last server response; unreadMessages is then kept in step by
     * per-contact updates.
     */
    private int unreadMessages;

    public InboxFragment(Uri listSpec, ViewCallback imageLoader) {
        super(listSpec, imageLoader, FeatureConfig.getMatchmakingSortOption());
        this.confirmedFilter = listSpec.getQueryParameter("confirmed");
        this.useCache = true;
    }

    private void updateItemCount(String contactId, List<Contact> contacts, int msgCount) {
        if (contactId != null) {
            for (Contact contact : contacts) {
                if (contactId.equals(contact.getId())) {
                    // A negative count means one more unread message
                    if (msgCount < 0) {
                        contact.unreadMessages++;
                        this.unreadMessages++;
                    } else {
                        // The total moves by the difference. With a total of 7 and a contact at 2,
                        // msgCount 5 makes the total 7 + (5 - 2) = 10 and sets the contact to 5.
                        this.unreadMessages = (msgCount - contact.unreadMessages) + this.unreadMessages;
                        contact.unreadMessages = msgCount;
                    }
                    // Rebuilds the list from the existing result and alpha filter so the new count
                    // shows. Only the first contact with a matching id changes; a null or unknown
                    // contactId changes nothing and starts no task.
                    startTask(new LoaderTask(this.result, this.alphaFilter));
                    return;
                }
            }
        }
    }

    @Override
    protected ItemFactory createItemFactory() {
        return new ViewHolderFactory();
    }

    @Override
    public FilterState getFilterSpec() {
        // Always a fresh default filter with confirmedOnly set; no stored filter is returned.
        return createDefaultFilter();
    }

    @Override
    protected FilterState createDefaultFilter() {
        FilterState result = new FilterState();
        result.putBoolean("confirmedOnly", true);
        return result;
    }

    @Override
    public void onResponse(String response) {
        // Clearing loadTask first lets setItemCountFor accept updates again once this response is
        // handled.
        this.loadTask = null;
        try {
            JSONObject jobj = new JSONObject(response);
            this.adapter.setContacts(ApiHelper.getUsers(jobj));
            this.adapter.setAppointments(ApiHelper.getRecommendations(jobj));
            this.unreadMessages = jobj.getInt("unread_messages");
            this.contactRequests = jobj.getInt("contact_requests");
            // Called after the contacts and both counters from this response are in place.
            MatchmakingManager.getInstance().applySyncState(this);
            startTask(new LoaderTask(this.result, this.alphaFilter));
        } catch (JSONException error) {
            AppLog.logUnknownThrowable(error);
            this.callback.onError(error);
        }
    }

    @Override
    protected AsyncTask startLoading() {
        return ChatApi.getChatUsers(this.confirmedFilter, this.alphaFilter, EyeGuideCFApp.getInstance().getApplicationContext(), false, this, this.adapter, false, true);
    }

    public int getContactRequests() {
        return this.contactRequests;
    }

    public int getUnreadMessages() {
        return this.unreadMessages;
    }

    public boolean isConfirmedOnly() {
        // Only the exact string "1" means confirmed-only.
        return "1".equals(this.confirmedFilter);
    }

    public boolean isUnconfirmed() {
        // Unconfirmed means the parameter is present and is anything other than "1", for example
        // "0". A missing parameter is neither confirmed-only nor unconfirmed.
        return (this.confirmedFilter == null || isConfirmedOnly()) ? false : true;
    }

    @Override
    public String getEmptyMessage() {
        // A missing parameter falls through to the confirmed empty message.
        return isUnconfirmed() ? EyeGuideCFApp.getInstance().getString(R.string.inbox_empty_unconfirmed) : EyeGuideCFApp.getInstance().getString(R.string.inbox_empty_confirmed);
    }

    public void setItemCountFor(String contactId, int msgCount) {
        // Updates are ignored before the first result and while a load is in flight, because
        // onResponse resets unreadMessages from the server anyway.
        if (this.result != null && this.loadTask == null) {
            // Contacts are looked up on the current user profile; with no logged-in user nothing
            // is updated.
            UserProfile user = ApiBase.getCurrentUser(EyeGuideCFApp.getInstance());
            if (user != null) {
                updateItemCount(contactId, user.getContacts(), msgCount);
            }
        }
    }

    @Override
    public Uri getItemUri(Item item) {
        return item instanceof Contact ? AppUris.contactChatUri((Contact) item) : null;
    }

    class ViewHolderFactory extends AbstractTreeAdapter {
        @Override
        protected BaseItemHolder createHolder(int viewType, View itemView) {
            BaseItemHolder holder;
            int key = getTagKey(viewType);
            Object current = itemView.getTag(key);
            // View type 14 gets a CountItemHolder cached in the view's tag under that type's key.
            // A tag holding any other holder is replaced, and all other types go to the parent
            // adapter.
            if (viewType == 14) {
                if (current == null || !(current instanceof CountItemHolder)) {
                    holder = new CountItemHolder(itemView);
                    itemView.setTag(key, holder);
                } else {
                    holder = (CountItemHolder) current;
                }
            } else {
                holder = super.createHolder(viewType, itemView);
            }
            return holder;
        }
    }
}
