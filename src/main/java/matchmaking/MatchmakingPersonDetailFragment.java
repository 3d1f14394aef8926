/*
 * Shows the detail screen for one matchmaking contact. loadData resolves the person from the
 * current user's contacts, or fetches it from the server while blocking on a semaphore, and
 * precomputes interestMap from the person's theme entries; populateSections then fills the
 * inflated views, buttons and interest sections. Interest sections render as HTML in a WebView
 * when a stored template exists, and as native TextViews in the offer, search and common-interest
 * containers otherwise. onClick routes each button to dialing, mail, social links, chat, hiding,
 * recommendation exclusion or the appointment flow, which asks for calendar permission and then
 * shows server-computed free slots in a picker. A receiver registered between onStart and onStop
 * switches the screen to its confirmed-match state when a confirmation broadcast names this
 * person.
 */
package matchmaking;

import app.util.IntentFactory;
import app.util.PermissionHelper;
import app.util.ApiHelper;
import com.bumptech.glide.request.target.Target;

import app.model.ViewMode;
import app.contacts.ContactFilters;
import app.contacts.Contact;
import app.contacts.UserProfile;
import app.contacts.TimeRange;
import api.AppointmentApi;
import api.UserApi;
import api.ApiBase;
import app.net.ResponseCallback;
import app.util.AppUris;
import app.util.StringUtils;
import app.util.AppUtils;
import app.util.DeepLinkRouter;
import app.util.AnalyticsTracker;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.GlideException;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.entity.Theme;
import app.entity.ThemeQuery;
import app.filter.FilterEntry;
import app.company2.BaseDetailFragment;
import app.model.AssignmentRepository;
import app.exhibit.SocialLink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.CircleImageView;
import de.teldatix.android.eyeguidecf.views.SectionHeaderView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that every button wired with setupButton(..., this), and the
 * hide and unhide buttons, lead into the single onClick dispatcher below.
 */
public class MatchmakingPersonDetailFragment extends BaseDetailFragment implements View.OnClickListener {

    private CircleImageView photoView;
    private TextView bioView;
    private TextView languageText;
    private Button appointmentButton;
    private Button calendarButton;
    private Button addContactButton;
    private Button contactUrlButton;
    private Button hideButton;
    private Button unhideButton;
    private Button matchButton;
    private Button removeCalendarButton;
    private Button phoneButton;
    private Button mobileButton;
    private Button faxButton;
    private Button webButton;
    private Button linkedinButton;
    private Button twitterButton;
    private Button instagramButton;
    private Button facebookButton;
    private Button mailButton;
    /**
     * The contact being shown. loadData sets it, and it stays null if the lookup and the server
     * fetch both fail; populateSections and onPrepareOptionsMenu check for that case.
     */
    private Contact person;
    /**
     * Logged-in profile read in loadData. Its id is sent with every server call, and its themes
     * supply the entries used to mark interests both users share. The 403 handlers reset it to
     * null.
     */
    private UserProfile currentUser;
    private ViewGroup offerGroup;
    private ViewGroup searchGroup;
    private WebView interestsWebView;
    private TextView statusText;
    private Button sendButton;
    private EditText messageEdit;
    private View dividerView;
    private TextView hideStatusText;
    private ViewGroup optionsGroup;

    private TextView quoteText;
    private ViewGroup actionsGroup;

    private TextView nameView;
    private TextView subtitleView;
    private ViewGroup commonInterestsGroup;

    /**
     * Maps each theme key of the person to a ContactFilters that holds, per filter key, the
     * person's entries after filtering against the current user's selection. loadData builds it
     * and renderWebContent reads it; it stays null when the person has no themes.
     */
    private HashMap interestMap;
    /**
     * Created once and reused, so unregisterConfirmReceiver in onStop removes the same instance
     * that onStart registered.
     */
    private ConfirmReceiver confirmReceiver = new ConfirmReceiver();
    /**
     * Unfiltered query used only to look up a section's header title by theme key.
     */
    private ThemeQuery themeQuery = new ThemeQuery();

    /**
     * Called from onStart. Any exception, for example from a null context, is printed and
     * swallowed, so the screen still opens without live confirmation updates.
     */
    private void registerConfirmReceiver()
    {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("de.teldatix.android.eyeguidecf.fragments.matchmaking.CONFIRM");
            // From API 33 a runtime receiver must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                getContext().registerReceiver(confirmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                getContext().registerReceiver(confirmReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paired with registerConfirmReceiver and called from onStop.
     */
    private void unregisterConfirmReceiver()
    {
        getContext().unregisterReceiver(confirmReceiver);
    }

    /**
     * Refreshes the person list after the hidden state changes. If the list fragment is on screen
     * it is told to reload by broadcast; otherwise the listener reloads the list and filter URIs
     * directly, so both are fresh when next shown.
     */
    private void reloadPersonList()
    {
        
        // A visible list with a null context also takes the else branch, because the broadcast
        // needs a context to be sent.
        if(getListener().isListVisible() && null != getContext()) {
            AppLog.logInfoSource(getClass(), "send reload person list broadcast");
            Intent intent = new Intent();
            intent.setAction("de.teldatix.android.eyeguidecf.fragments.matchmaking.MatchmakingPersonListFragment.RELOAD");
            getContext().sendBroadcast(intent);
        } else {
            // Both URIs share the matchmaking host and differ only in the path segment, list or
            // filter.
            Uri uri = AppUris.schemeUri(EyeGuideCFApp.getInstance().matchmakingHost, "list");
            Uri uri2 = AppUris.schemeUri(EyeGuideCFApp.getInstance().matchmakingHost, "filter");
            getListener().reload(uri);
            getListener().reload(uri2);
        }

    }

    /**
     * Runs after calendar permission is granted. It collects the user's upcoming events from the
     * primary calendar and sends them under the key "user1". A JSON failure is printed and nothing
     * is sent.
     */
    private void sendFreeSlotsFromCalendar()
    {
        try {
            JSONArray eventsArray = getCalendarEventsJson();
            JSONObject eventsObj = new JSONObject();
            // Wraps the event array as {"user1": [...]}. The permission-denied path sends an empty
            // object in its place.
            eventsObj.put("user1", eventsArray);
            sendFreeSlots(eventsObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the busy times to the server and expects either a JSON array of free slots or a JSON
     * error object. On success it opens SlotPickerDialog, whose completion callback opens the chat
     * with this person. Network and HTTP errors all show the default error dialog.
     */
    private void sendFreeSlots(JSONObject eventsObj)
    {
        AppointmentApi.findFreeSlots(getContext(), person, eventsObj, new ResponseCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    // The success format is an array of objects with "id", "from" and "to".
                    // Parsing it as an array first is how success is told apart from an error
                    // object.
                    JSONArray slots = new JSONArray(result);
                    List<TimeRange> slotList = new ArrayList<>();
                    for (int i = 0; i < slots.length(); i++) {
                        Calendar fromCalendar = Calendar.getInstance();
                        Calendar toCalendar = Calendar.getInstance();
                        // Slot bounds arrive as epoch milliseconds and are turned into local
                        // Calendar instances for the picker.
                        fromCalendar.setTimeInMillis(slots.getJSONObject(i).getLong("from"));
                        toCalendar.setTimeInMillis(slots.getJSONObject(i).getLong("to"));
                        TimeRange slotItem = new TimeRange(slots.getJSONObject(i).getInt("id"), fromCalendar, toCalendar);
                        slotList.add(slotItem);
                    }

                    // The picker is shown through the child fragment manager, so it belongs to
                    // this fragment's lifecycle.
                    SlotPickerDialog slotPicker = new SlotPickerDialog(slotList, person, () -> openChat());
                    slotPicker.show(getChildFragmentManager(), null);
                } catch (JSONException ex) {
                    // The body was not a slot array, so it is parsed again as an object to extract
                    // a server error. If that parse fails too, only the default error is shown.
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // When the helper has already shown a dialog for the error, the method
                        // returns here so a second, generic error is not stacked on top.
                        if (ApiHelper.handleErrorWithDialog(jsonObject, getContext())) {
                            return;
                        }

                        AppLog.logThrowableMessage("findFreeSlots", ex);
                        ApiHelper.showDefaultError(getContext());
                    } catch (JSONException e) {
                        AppLog.logThrowableMessage("findFreeSlots", e);
                        ApiHelper.showDefaultError(getContext());
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                ApiHelper.showDefaultError(getContext());
            }

            @Override
            public void onHttpError(int code, String response) {
                ApiHelper.showDefaultError(getContext());
            }

            // Opens the chat with this person; SlotPickerDialog runs this after a slot is handled.
            private void openChat() {
                listener.openUri(AppUris.contactChatUri(person));
            }
        });
    }

    /**
     * Applies a confirmed match as it happens, driven by ConfirmReceiver. It marks the contact
     * confirmed, shows the chat button, shows the video button only in demo mode when video chat
     * is enabled, and hides the message actions.
     */
    private void showVisibleState() {
        person.matchConfirmed = true;
        
        // The buttons are only assigned in populateSections, while the receiver is live from
        // onStart, so each is null-checked.
        if(calendarButton != null)
            calendarButton.setVisibility(View.VISIBLE);
        if(matchButton!=null)
            matchButton.setVisibility((FeatureConfig.isDemoModeEnabled() && person.videoChatEnabled!=null && person.videoChatEnabled) ? View.VISIBLE : View.GONE);
        
        if(actionsGroup != null)
            actionsGroup.setVisibility(View.GONE);
    }

    /**
     * Runs after the server confirms a hide or unhide. It toggles the flag rather than setting it,
     * so each successful call flips it exactly once. It then refreshes the buttons and the person
     * list.
     */
    private void toggleHidden() {
        person.setHidden(!person.isHidden());
        AppLog.logInfoSource(getClass(), "matchmaking hide person " + person.isHidden());
        updateHideButtons();

        reloadPersonList();
    }

    /**
     * Sends the unhide request. The ErrorCallback wrapper runs onUnhideDone only on success, which
     * toggles the local flag.
     */
    private void unhideContact()
    {
        AppLog.logInfoSource(getClass(), "unhide contact");
        MatchmakingPersonDetailFragment self = this;
        UserApi.unhideUser(getContext(), currentUser.getId(), person.getId(), new ApiHelper.ErrorCallback(getContext(), (o) -> self.onUnhideDone(o)));
    }

    /**
     * Renders one theme's default-list entries, either as an HTML block (h3 header plus ul) that
     * is returned, or as TextViews added straight into commonInterestsGroup, in which case an
     * empty string is returned. Items whose id is in commonInterests get the egcfMMCommonInterest
     * CSS class. A null filter, an empty default list or an empty header title yields "".
     */
    private String appendInterestSection(String key, ContactFilters itemFilter, boolean htmlMode, List<String> commonInterests) {
        StringBuilder stringBuilder = new StringBuilder();

        if(itemFilter != null)
        {
            List<String> defaultList = itemFilter.getDefaultList();
            if(defaultList != null && defaultList.size() > 0) {
                // The section title is the theme's own title; a theme without a title is left out
                // entirely.
                String headerLabel = themeQuery.findById(ViewMode.LIST, key).getTitle();
                if(TextUtils.isEmpty(headerLabel))
                    return "";

                if(htmlMode) {
                    stringBuilder.append("<h3 class='egcfMMHeaderText'>");
                    stringBuilder.append("<span>" + TextUtils.htmlEncode(headerLabel) + "</span>");
                    stringBuilder.append("</h3>");
                } else {
                    // The native path appends into commonInterestsGroup, which must be a
                    // LinearLayout: the header's layout params are cast to
                    // LinearLayout.LayoutParams right after addView.
                    commonInterestsGroup.setVisibility(View.VISIBLE);
                    TextView headerText = new TextView(getContext());
                    commonInterestsGroup.addView(headerText);
                    headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                    headerText.setText(headerLabel);
                    headerText.setTextColor(ContextCompat.getColor(getContext(), R.color.mmSubHeaderColor));
                    headerText.setTypeface(Typeface.DEFAULT_BOLD);
                    ((LinearLayout.LayoutParams) headerText.getLayoutParams()).bottomMargin = 8;
                }

                ThemeQuery interestQuery = new ThemeQuery(defaultList);
                List<Theme> interestList = interestQuery.load(ViewMode.DETAIL);

                if(htmlMode) stringBuilder.append("<ul>");

                for (final Theme theme : interestList) {
                    if(htmlMode) {

                        // Example: commonInterests ["a","c"] with themes a, b, c gives the class
                        // egcfMMCommonInterest on a and c and an empty class on b.
                        String cssClass = commonInterests != null && commonInterests.contains(theme.getId()) ? "egcfMMCommonInterest" : "";
                        stringBuilder.append( "<li class='" + cssClass +"'><a>" + htmlText(theme.getTitle()) + "</a></li>");
                    } else
                    {
                        TextView itemView = new TextView(getContext());
                        itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                        itemView.setText("\u2022 " + theme.getTitle());
                        commonInterestsGroup.addView(itemView);
                    }

                }
                if(htmlMode) stringBuilder.append("</ul>");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Renders the person's entries for one theme under one filter key, for the offer or search
     * section. HTML mode returns the markup; native mode adds TextViews to parent, makes it
     * visible and returns "". Entries listed in commonItems are marked as shared in the HTML.
     */
    private String buildInterestView(final String key, List<String> l, ViewGroup parent, boolean htmlMode, List<String> commonItems, boolean isFirstSection) {
        StringBuilder stringBuilder = new StringBuilder();

        if(l != null ) {
            if(l.size() > 0) {
                // Build theme query
                ThemeQuery interestQuery = new ThemeQuery(l);
                List<Theme> interestList = interestQuery.load(ViewMode.DETAIL);

                // An empty title for the theme drops the whole section, even when it has entries.
                String headerLabel = themeQuery.findById(ViewMode.LIST, key).getTitle();
                if(TextUtils.isEmpty(headerLabel)) return "";
                if(htmlMode) {
                    // Only the first non-empty theme of each filter key is preceded by the
                    // section's own heading. That heading is copied from parent's first child,
                    // which must be a SectionHeaderView.
                    if(isFirstSection){
                        SectionHeaderView headerView = (SectionHeaderView) parent.getChildAt(0);
                        stringBuilder.append("<h3 class='egcfMMHeaderText'>");
                        stringBuilder.append("<span>" + htmlText(headerView.getText()) + "</span>");
                        stringBuilder.append("</h3>");
                    }
                    stringBuilder.append("<h3 class='egcfMMTitleText'>");
                    stringBuilder.append(TextUtils.htmlEncode(headerLabel) + ":");
                    stringBuilder.append("</h3>");

                    StringBuilder stringBuilder1 = new StringBuilder();
                    for (final Theme theme : interestList) {
                        String cssClass = commonItems != null && commonItems.contains(theme.getId()) ? "egcfMMCommonInterest" : "";
                        stringBuilder1.append( "<li class='" + cssClass +"'><a>" + htmlText(theme.getTitle()) + "</a></li>");
                    }
                    // The ul is written only when at least one item was produced, so a theme with
                    // no loaded entries keeps just its title.
                    if(stringBuilder1.length() > 0) {
                        stringBuilder.append("<ul>");
                        stringBuilder.append(stringBuilder1.toString());
                        stringBuilder.append("</ul>");
                    }
                } else {
                    // This visibility is also what makes renderWebContent return early on a later
                    // call, so the native sections are never built twice.
                    parent.setVisibility(View.VISIBLE);
                    TextView headerText = new TextView(getContext());
                    // addView gives the child default LayoutParams generated by parent, so parent
                    // must be a LinearLayout for the casts below to hold.
                    parent.addView(headerText);
                    ((LinearLayout.LayoutParams)headerText.getLayoutParams()).topMargin = 16;
                    ((LinearLayout.LayoutParams) headerText.getLayoutParams()).bottomMargin = 8;

                    headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
                    headerText.setText(headerLabel);
                    headerText.setTypeface(Typeface.DEFAULT_BOLD);

                    // with 10 or more entries, show the theme names in a comma-separated list
                    if(interestList.size() >= 10){
                        TextView itemView = new TextView(getContext());
                        itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                        StringBuilder sBuilder = new StringBuilder();
                        // Example: 12 themes give one TextView "T1, T2, …, T12", with no comma
                        // after the last. With 9 themes the else branch adds 9 bullet rows.
                        for (int i = 0; i < interestList.size(); i++) {
                            sBuilder.append(interestList.get(i).getTitle());
                            if(i < interestList.size()-1) sBuilder.append(", ");
                        }
                        itemView.setText(sBuilder.toString());
                        parent.addView(itemView);
                    } else {
                        for (final Theme theme : interestList) {
                            TextView itemView = new TextView(getContext());
                            itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                            itemView.setText("\u2022 " + theme.getTitle());
                            parent.addView(itemView);
                        }
                    }
                }
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Null becomes an empty string, so missing titles render as empty list items instead of the
     * text "null".
     */
    private static String htmlText(CharSequence text)
    {
        return text == null ? "" : TextUtils.htmlEncode(text.toString());
    }

    /**
     * Builds the interest sections once per view. It walks every filter key and, within each, the
     * configured themes in config order. Offer and search keys go to buildInterestView, and other
     * keys with a default list go to appendInterestSection. With a stored HTML template all
     * sections are merged into one page in the WebView; without one, those calls have already
     * built native views.
     */
    private void renderWebContent()
    {
        if(person.themes == null) return;
        if(interestMap == null) return;
        // Any visible output container means the sections were already built. Returning here stops
        // a second call from appending duplicate views.
        if(interestsWebView.getVisibility() == View.VISIBLE) return;
        if(commonInterestsGroup.getVisibility() == View.VISIBLE) return;
        if(offerGroup.getVisibility() == View.VISIBLE) return;
        if(searchGroup.getVisibility() == View.VISIBLE) return;

        // An empty or absent stored template switches every section to the native TextView path.
        String mmTemplate = FileStorage.INSTANCE.readStoredText("mm_template.html");
        boolean useTemplate = !TextUtils.isEmpty(mmTemplate);
        String html = "";

        String[] configTs = FeatureConfig.getMatchMakingThemes();
        String[] calculateMatchTs = FeatureConfig.getMatchMakingCalculateMatch();

        // A null or empty calculate-match config means every theme is compared against the current
        // user's selection; a non-empty one limits highlighting to the listed themes.
        List<String> calculateMatch = (calculateMatchTs != null) ? Arrays.asList(calculateMatchTs) : null;

        // The outer loop over filter keys groups the output by filter key first and theme second.
        for(String filterKey : (Collection<String>) ContactFilters.getFilterKeys()) {
            // Reset per filter key, so each offer or search block gets its section heading once,
            // before its first non-empty theme.
            boolean isFirstSection = true;

            for (int i = 0; i < configTs.length; i++) {
                String key = configTs[i];
                ContactFilters itemFilter = (ContactFilters) interestMap.get(key);

                if(itemFilter == null) continue;

                ContactFilters myList;

                // Filter interest by the interest selection of the current user
                if(calculateMatch != null && !calculateMatch.isEmpty()) {
                    // A theme outside the configured list gets no comparison list, so none of its
                    // entries are highlighted as shared.
                    if (calculateMatch.contains(key)) {
                        ContactFilters myFilter = (ContactFilters) currentUser.themes.get(key);
                        myList = myFilter;
                    } else {
                        myList = null;
                    }
                } else
                {
                    ContactFilters myFilter = (ContactFilters) currentUser.themes.get(key);
                    myList = myFilter;
                }

                // Offer and search render the person's list for that key. The highlight set is the
                // current user's list for ContactFilters.opposite of that key.
                if(filterKey == "offer" || filterKey == "search") {


                    // A theme whose HTML comes back empty leaves isFirstSection true, so the
                    // heading moves on to the next theme that renders.
                    String sectionHtml = buildInterestView(key, itemFilter.getList(filterKey), (filterKey == "offer") ? offerGroup : searchGroup, useTemplate, (myList != null)? myList.getList(ContactFilters.opposite(filterKey)) : null, isFirstSection);
                    if(!TextUtils.isEmpty(sectionHtml)) {
                        isFirstSection = false;
                        html += sectionHtml;
                    }
                } else if(itemFilter.hasDefault()){
                    html += appendInterestSection(key, itemFilter, useTemplate, (myList != null)? myList.getDefaultList() : null);
                }
            }
        }

        // The template placeholders are filled as follows: ${CONTENT} takes the concatenated
        // sections, ${TITLE} the HTML-encoded display name, and ${EXTRA_CSS} is cleared.
        if(useTemplate) {
            final String htmlContent = mmTemplate.replace("${CONTENT}", html).replace("${TITLE}", TextUtils.htmlEncode(person.getDisplayName())).replace("${EXTRA_CSS}", "");

            WebSettings webSettings = interestsWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            // Loading with a base URL lets relative references inside the template resolve against
            // the fragment's resource location.
            interestsWebView.loadDataWithBaseURL(getResourceBaseUrl(), htmlContent, "text/html", "UTF-8", null);
            interestsWebView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.fragment_detail_interest_wrapper).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns a social handle or link into a URL and opens it. Only the four listed types map to a
     * service name; any other type returns without doing anything.
     */
    protected void openSocialLink(SocialLink.SocialType type, final String link_data)
    {
        String socialStr = "";
        switch (type)
        {
            case LINKEDIN:
                socialStr =  "linkedin";
                break;
            case TWITTER:
                socialStr = "twitter";
                break;
            case INSTAGRAM:
                socialStr = "instagram";
                break;
            case FACEBOOK:
                socialStr = "facebook";
                break;
        }
        // Reached for enum values the switch does not cover.
        if(TextUtils.isEmpty(socialStr)) return;

        String url = buildSocialUrl(socialStr, link_data);
        Uri uri = Uri.parse(url);

        // Links recognised by AppUris.isSocialLink go to an external ACTION_VIEW activity; all
        // others go through the base class's openUrl.
        if(AppUris.isSocialLink(uri)){
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            openUrl(url);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.menu.menu_person_detail;
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    /**
     * Example: host "mm", person id "42" and a formatted timestamp T give "mm_42_T.jpg". The
     * timestamp makes repeated saves distinct.
     */
    @Override
    protected String getResourceFileName() {
        return uri.getHost() + "_" + person.getId() + "_" + AppUtils.formatNow() + ".jpg";
    }

    protected String buildSocialUrl(String type, final String name)
    {
        if(AppUris.startsWithHttp(name)) {
            return name;
        } else if(!name.startsWith("@") && name.contains("/")) {
            return AppUris.withHttpScheme(name);
        } else {
            String username = name;

            if(username.startsWith("@"))
                username = name.substring(1);
            if("linkedin".equals(type) && !username.startsWith("in/"))
                username = "in/" + username;

            return "https://www." + type + ".com/" + username;
        }
    }

    /**
     * Inflates the layout and caches the views needed before populateSections runs. Buttons that
     * depend on the person's data are looked up later by setupButton.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
        // A missing uri means there is no item id to load, so creation fails instead of showing an
        // empty screen.
        if(uri == null)
            throw new Exception("Invalid uri");

        View fragmentView = inflater.inflate(R.layout.fragment_detail_matchmaking_person, container, false);

        photoView = fragmentView.findViewById(R.id.mm_photo);
        commonInterestsGroup = fragmentView.findViewById(R.id.fragment_detail_common_interest_view);
        searchGroup = fragmentView.findViewById(R.id.fragment_detail_search_view);
        offerGroup = fragmentView.findViewById(R.id.fragment_detail_offer_view);
        interestsWebView = fragmentView.findViewById(R.id.fragment_detail_web_view);
        nameView = fragmentView.findViewById(R.id.mm_title);
        subtitleView = fragmentView.findViewById(R.id.mm_subtitle);
        bioView = fragmentView.findViewById(R.id.mm_bio);
        quoteText = fragmentView.findViewById(R.id.mm_quote);
        dividerView = fragmentView.findViewById(R.id.mm_divider);
        favButton = fragmentView.findViewById(R.id.mm_favorite_btn);
        actionsGroup = fragmentView.findViewById(R.id.mm_actions_group);
        messageEdit = fragmentView.findViewById(R.id.mm_message_edit);
        sendButton = fragmentView.findViewById(R.id.mm_send_btn);
        statusText = fragmentView.findViewById(R.id.mm_status_text);
        languageText = fragmentView.findViewById(R.id.mm_language_text);
        optionsGroup = fragmentView.findViewById(R.id.mm_options_group);
        hideStatusText = fragmentView.findViewById(R.id.mm_unhide_text);
        hideButton = fragmentView.findViewById(R.id.mm_hide_btn);
        unhideButton = fragmentView.findViewById(R.id.mm_unhide_btn);

        // The root stays hidden until populateSections has filled it and makes it visible as its
        // last step.
        fragmentView.setVisibility(View.GONE);
        return fragmentView;
    }

    @Override
    protected boolean usesToolbar() {
        return true;
    }

    /**
     * Fills the screen from person once loading has finished. It covers buttons, photo, header
     * texts, the message and request area, hide options, the assignment sections and the interest
     * sections, then reveals the root view.
     */
    @Override
    protected void populateSections() {
        super.populateSections();

        // Person lookup failed or the session ended, so the listener is sent back to the start
        // URI.
        if(person == null)
        {
            listener.onCallRequested(listener.getStartUri());
            return;
        }

        // The favourite button appears only when the feature is on and the profile is complete;
        // otherwise it is hidden.
        if(FeatureConfig.isPersonFavoritesEnabled() && person.isProfileComplete())
            setTextButton(getString(getStatusLabelRes()), person, this);
        else
            favButton.setVisibility(View.GONE);

        phoneButton = setupButton(person.getPhone(), R.id.mm_phone_btn, this);
        mobileButton = setupButton(person.getMobilePhone(), R.id.mm_mobile_btn, this);
        faxButton = setupButton(person.getFax(), R.id.mm_fax_btn, this);
        webButton = setupButton(person.getWeb(), R.id.mm_web_btn, this);
        linkedinButton = setupButton(person.getLinkedin(), R.id.mm_linkedin_btn, this);
        twitterButton = setupButton(person.getTwitter(), R.id.mm_twitter_btn, this);
        instagramButton = setupButton(person.getInstagram(), R.id.mm_instagram_btn, this);
        facebookButton = setupButton(person.getFacebook(), R.id.mm_facebook_btn, this);
        mailButton = setupButton(person.getEmail(), R.id.mm_mail_btn, this);
        // A null label makes setupButton treat the add-contact button as having no data.
        addContactButton = setupButton(person.hasContactData() ? getString(R.string.add_to_contacts) : null, R.id.mm_add_contact_btn, this);
        contactUrlButton = setupButton(getText(R.string.open_rocket_chat).toString(), R.id.mm_open_rocket_chat_btn, this);
        // The contact-link and chat buttons are created with fixed labels, so their visibility is
        // set explicitly from the match state.
        contactUrlButton.setVisibility(person.isMatchedWithLink() ? View.VISIBLE : View.GONE);

        removeCalendarButton = setupButton(getText(R.string.exclude_recommendation).toString(), R.id.mm_remove_recommendation_btn, this);
        removeCalendarButton.setVisibility(UserApi.hasTag(person.getId()) ? View.VISIBLE : View.GONE);

        calendarButton = setupButton(getText(R.string.open_chat).toString(), R.id.mm_open_chat_btn, this);
        // Chat is available after a confirmed match or a link-based match; showVisibleState turns
        // it on later if a confirmation broadcast arrives.
        calendarButton.setVisibility((person.matchConfirmed || person.isMatchedWithLink()) ? View.VISIBLE : View.GONE);

        matchButton = setupButton(getText(R.string.video_call).toString(), R.id.demo_call_btn, this);

        // All four conditions must hold. videoChatEnabled is a nullable Boolean, so it is
        // null-checked before unboxing.
        matchButton.setVisibility((FeatureConfig.isDemoModeEnabled() && person.matchConfirmed && person.videoChatEnabled!=null && person.videoChatEnabled) ? View.VISIBLE : View.GONE);
        
        appointmentButton = setupButton(getText(R.string.open_appointment).toString(), R.id.fragment_mailing_list_appointment_btn, this);
        appointmentButton.setVisibility(person.matchConfirmed ? View.VISIBLE : View.GONE);

        // Without an image the circular crop is turned off, so the placeholder is shown uncropped.
        if(person.getImage() != null && !person.getImage().isEmpty())
            photoView.setDisableCircularTransformation(false);
        else
            photoView.setDisableCircularTransformation(true);

        Glide.with(getContext())
                .load(person.getImage())
                .apply(new RequestOptions()
                    .placeholder(R.drawable.placeholder)
                    )
                .listener(photoLoadListener())
                .into(photoView);

        nameView.setText(person.getDisplayName());

        // Example: job title "Engineer" and organisation "Example Org" give "Engineer <at_at text>
        // Example Org". Organisation alone gives just "Example Org", and neither gives "", which
        // hides the subtitle.
        String subTitle = "";
        if(!StringUtils.isEmpty(person.getJobTitle())) {
            subTitle += person.getJobTitle();

            if(!StringUtils.isEmpty(person.getOrganization()))
                subTitle += " " + getString(R.string.at_at) + " " + person.getOrganization();
        } else if(!StringUtils.isEmpty(person.getOrganization())) {
            subTitle += person.getOrganization();
        }

        // Stays true only when subtitle, bio and quote are all hidden, and then the divider under
        // the header is hidden too.
        boolean emptyContent = true;

        if(!subTitle.isEmpty()) {
            subtitleView.setText(subTitle);
            emptyContent = false;
        } else
            hideView(subtitleView);

        String bio = person.getRoleName();
        
        if(TextUtils.isEmpty(bio))
            hideView(bioView);
        else {
            bioView.setText(bio);
            emptyContent = false;
        }

        if(TextUtils.isEmpty(person.getHeadline()))
            hideView(quoteText);
        else {
            showView(quoteText);
            String quote = "\"" + person.getHeadline() + "\"";
            quoteText.setText(quote);
            emptyContent = false;

        }

        // The divider would otherwise separate nothing from the sections below.
        if(emptyContent)
            hideView(dividerView);

        // Unmatched contacts get the message and request area; matched ones have it hidden.
        if(!person.matchConfirmed && !person.isMatchedWithLink()) {
            // A pending request hides the input and shows the shared-contact status instead of
            // allowing a second message.
            if(person.isMatchRequestPending()){
                sendButton.setVisibility(View.GONE);
                messageEdit.setVisibility(View.GONE);
                statusText.setText(R.string.match_shared_contact);
            } else {
                // Example: a contact language "de" with the app language "en" displays "German" in
                // match_message_in_lang. An unknown code can give an empty name, and then the hint
                // stays hidden.
                if (!TextUtils.isEmpty(person.getLang())) {
                    Locale currentLocale = new Locale(FeatureConfig.getLanguage());
                    Locale contactLocale = new Locale(person.getLang());
                    String enteredLang = contactLocale.getDisplayLanguage(currentLocale);
                    if (!TextUtils.isEmpty(enteredLang)) {
                        languageText.setText(String.format(getString(R.string.match_message_in_lang), enteredLang));
                        languageText.setVisibility(View.VISIBLE);
                    }
                }

                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog dialog = new AlertDialog.Builder(getContext())
                                .setMessage(getString(R.string.match_confirmation, person.getDisplayName()))
                                .setTitle(R.string.send_message)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Sends the text typed in messageEdit at the moment OK is
                                        // pressed. On success both controls are disabled and the
                                        // button label changes, so the same message cannot be sent
                                        // again.
                                        UserApi.sendMessage(getContext(), new ResponseCallback() {
                                            @Override
                                            public void onResponse(String result) {
                                                try {
                                                    JSONObject resultJson = new JSONObject(result);
                                                    if (!ApiHelper.handleErrorWithDialog(resultJson, getContext())) {
                                                        sendButton.setEnabled(false);
                                                        messageEdit.setEnabled(false);
                                                        sendButton.setText(R.string.message_sent);
                                                    }
                                                } catch (JSONException e) {
                                                    AppLog.logUnknownThrowable(e);

                                                }
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                ApiHelper.showDefaultError(getContext());
                                            }

                                            @Override
                                            public void onHttpError(int code, String response) {
                                                // 403 clears the session and returns to the start
                                                // URI; 410 shows its own resource message; any other
                                                // code shows the default error.
                                                if (code == 403) {
                                                    ApiHelper.clearSession();
                                                    listener.onCallRequested(listener.getStartUri());
                                                } else if (code == 410) {
                                                    ApiHelper.showErrorFromResource(getContext(), R.string.stimmzettel_exists);
                                                } else {
                                                    ApiHelper.showDefaultError(getContext());
                                                }
                                            }
                                        }, currentUser.getId(), person.getId(), messageEdit.getText().toString());
                                    }
                                })
                                .setCancelable(true)
                                .create();

                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }

                });
            }
        } else {
            actionsGroup.setVisibility(View.GONE);
        }

        // The hide option is only shown when the feature is enabled; otherwise optionsGroup keeps
        // its layout visibility.
        if(FeatureConfig.isMatchMakingHideEnabled())
        {
            optionsGroup.setVisibility(View.VISIBLE);
            updateHideButtons();
        }

        LinearLayout sectionLayout = rootView.findViewById(R.id.fragment_detail_sections_root);

        // The sections come from AssignmentRepository and are rendered by the base class under the
        // sections headings.
        List<String> sectionsList = AssignmentRepository.sectionsFor(person);
        populateSections(sectionLayout, sectionsList, R.string.sections, R.string.has_section);

        // Runs after the native views are set up, since its early-return guards check their
        // visibility.
        renderWebContent();

        // Reveals the root that createContentView left hidden.
        getView().setVisibility(View.VISIBLE);
    }

    /**
     * Resolves the person and precomputes interestMap before populateSections runs. It first
     * checks the current user's stored contacts, then falls back to a synchronous server fetch. It
     * throws when the uri carries no item id.
     */
    @Override
    protected void loadData() throws Exception {
        currentUser = ApiBase.getCurrentUser(getContext());

        String id = DeepLinkRouter.getItemId(uri);

        if(TextUtils.isEmpty(id))
            throw new Exception("ID is missing");

        if(currentUser != null) {
            // Local contacts are tried first, and the server is contacted only on a miss.
            person = currentUser.findContactById(id);

            if (person == null) {
                // Starts with zero permits, so acquire below blocks until one of the three
                // callbacks releases. Each callback path releases exactly once.
                final Semaphore semaphore = new Semaphore(0);

                // fetch user profile from server
                UserApi.fetchUser(getContext(), false, new ResponseCallback() {
                    @Override
                    public void onResponse(String result) {
                        AppLog.logInfo(result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (!ApiHelper.handleErrorWithDialog(jsonObject, getContext()))
                                person = Contact.fromJson(jsonObject);
                        } catch (JSONException e) {
                            AppLog.logThrowable(MatchmakingPersonDetailFragment.class, e);
                        }
                        semaphore.release();
                    }

                    @Override
                    public void onError(Exception e) {
                        ApiHelper.showDefaultError(getContext());
                        semaphore.release();
                    }

                    @Override
                    public void onHttpError(int code, String response) {

                        // 403 ends the session, so currentUser is cleared and no error dialog is
                        // shown for that case.
                        if(code == 403)
                        {
                            currentUser = null;
                            ApiHelper.clearSession();
                        } else
                            ApiHelper.showDefaultError(getContext());
                        semaphore.release();
                    }
                }, currentUser.getId(), id);

                // Blocks the calling thread until the fetch finishes, which makes person final for
                // the code below.
                semaphore.acquire();

                // Leaves interestMap null, so renderWebContent later returns early. The analytics
                // block is also skipped because of this return.
                if(person == null)
                {
                    AppLog.logInfo("Person not found: " + id);
                    return;
                }
            }
            // For each theme, every filter key's list from the person is copied into a fresh
            // ContactFilters. Lists with more than one entry are first narrowed by FilterEntry
            // against the current user's list for the opposite key.
            if(person.themes != null) {
                interestMap = new HashMap();

                // The raw map types need casts for both keys and values.
                for (String key : (Set<String>) person.themes.keySet()) {
                    ContactFilters personFilter = (ContactFilters) person.themes.get(key);
                    ContactFilters contactFilters = new ContactFilters();
                    ContactFilters myFilter = (ContactFilters) currentUser.themes.get(key);
                    // Collect matching items

                    for (String filterKey : (Collection<String>) ContactFilters.getFilterKeys()) {
                        List<String> personList = personFilter.getList(filterKey);
                        // When the current user has no filter for this theme, null is passed as
                        // the selection.
                        List<String> myFilterList = (myFilter != null)? myFilter.getList(ContactFilters.opposite(filterKey)) : null;
                        if (personList != null) {
                            // A single entry is kept as is and never narrowed.
                            if (personList.size() > 1) // If there is more than one entry, filter the list against matching items of the local user
                                personList = FilterEntry.filterListByThemeWithSelection(key, personList, myFilterList);

                            // Build new clean filter object with common entries of the current user
                            contactFilters.putList(filterKey, personList);
                        }
                    }
                    interestMap.put(key, contactFilters);
                }
            }
        } else {
            // Without a logged-in user the not-found error is posted to the main thread, since it
            // shows UI. person stays null, so populateSections redirects to the start URI.
            MatchmakingPersonDetailFragment self = this;
            new Handler(Looper.getMainLooper()).post(() -> self.showPersonNotFound());
        }

        // Analytics failures are logged and never fail the load.
        try {
            if (person != null) {
                AnalyticsTracker.getInstance().trackEntityView(person);
            }
        } catch (Exception e) {
            AppLog.logUnknownThrowable(e);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Menu item visibility depends on the person, so nothing is changed until loading has set
        // it.
        if(menu == null || person == null) return;

        updateMenuVisibility(menu);
    }

    @Override
    public void onStart() {

        // Registered before super.onStart so confirmations are already caught while the base class
        // starts.
        registerConfirmReceiver();

        super.onStart();
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, mirroring onStart.
        unregisterConfirmReceiver();

        super.onStop();
    }

    /**
     * Without calendar access the request still goes out, with an empty object and no busy times.
     */
    @Override
    public void onPermissionDenied(int position) {
        super.onPermissionDenied(position);

        sendFreeSlots(new JSONObject());
    }


    /**
     * Dispatches every click. The favourite, web, social, contact-link, chat, appointment and
     * video branches return right away. The others either set an Intent for startIntentSafely or
     * start a server request before reaching it.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        Intent intent = null;

        // person.save() returns the new saved state; the label is then recomputed from the
        // person's position.
        if(view.equals(favButton))
        {
            setFavoriteStatus(person, person.save());
            favButton.setText(getStatusLabelRes());
            return;
        }
        else if(view.equals(webButton))
        {
            openUrl(person.getWeb());
            return;
        } else if(view.equals(linkedinButton))
        {
            openSocialLink(SocialLink.SocialType.LINKEDIN, person.getLinkedin());
            return;
        } else if(view.equals(twitterButton))
        {
            openSocialLink(SocialLink.SocialType.TWITTER, person.getTwitter());
            return;
        } else if(view.equals(instagramButton))
        {
            openSocialLink(SocialLink.SocialType.INSTAGRAM, person.getInstagram());
            return;
        } else if(view.equals(facebookButton))
        {
            openSocialLink(SocialLink.SocialType.FACEBOOK, person.getFacebook());
            return;
        }
        else if(view.equals(phoneButton))
        {
            intent = telIntent(person.getPhone());
        }
        else if(view.equals(mobileButton))
        {
            intent = telIntent(person.getMobilePhone());
        } else if(view.equals(faxButton))
        {
            intent = faxIntent(person.getFax());
        }
        else if(view.equals(mailButton))
        {
            intent = mailIntent(person.getEmail());
        } else if(view.equals(addContactButton)){
            intent = IntentFactory.createContactInsertIntent(person);
        } else if(view.equals(contactUrlButton))
        {
            try {
                listener.openUri(Uri.parse(person.getContactUrl()));
            } catch (Exception e)
            {
                AppLog.logUnknownThrowable(e);
            }
            return;
        } else if(view.equals(calendarButton)) {
            listener.openUri(AppUris.contactChatUri(person));
            return;
        } else if(view.equals(appointmentButton)){
            // With slot booking enabled, permission request code 2 leads to onPermissionGranted or
            // onPermissionDenied, and both of those send the free-slot request. Otherwise the
            // appointment request screen is opened.
            if (FeatureConfig.isSlotBookingEnabled())
                PermissionHelper.requestCalendarPermissions(this, 2, -1);
            else
                listener.openUri(AppUris.appointmentRequestUri(person.getId()));
            return;
        } else if(view.equals(matchButton)){
            listener.openUri(AppUris.chatUriWithCall(currentUser.getId(),person.getId(),person.getDisplayName(),StringUtils.initials(person.getDisplayName()),person.getImage()));
            return;
        } else if(view.equals(removeCalendarButton)) {
            // On success the button is hidden and a toast confirms the exclusion. The toast is
            // skipped if the fragment has lost its context.
            UserApi.excludeRecommendation(getContext(), new ResponseCallback() {
                @Override
                public void onResponse(String s) {
                    removeCalendarButton.setVisibility(View.GONE);

                    if(getContext() != null)
                        Toast.makeText(getContext(), R.string.recommendation_excluded, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(final Exception e) {
                    ApiHelper.showDefaultError(getContext());
                }

                @Override
                public void onHttpError(int i, final String s) {

                    // 403 clears the session and navigates to the start URI, matching the handling
                    // in the message flow.
                    if(i == 403)
                    {
                        currentUser = null;
                        ApiHelper.clearSession();

                        listener.onCallRequested(listener.getStartUri());
                    } else if (i == 410) {
                        ApiHelper.showErrorFromResource(getContext(), R.string.stimmzettel_exists);
                    } else
                        ApiHelper.showDefaultError(getContext());
                }
            }, currentUser.getId(), person.getId());
        } else if(view.equals(hideButton))
        {
            hideContact();

        } else if(view.equals(unhideButton)) {
            unhideContact();
        }
        
        // Only the phone, mobile, fax, mail and add-contact branches have set intent by this
        // point.
        startIntentSafely(intent);
    }

    @Override
    protected boolean shouldPreload() {
        return true;
    }

    /**
     * Both permission outcomes end in sendFreeSlots; this path includes the user's calendar
     * events.
     */
    @Override
    public void onPermissionGranted(int position) {
        sendFreeSlotsFromCalendar();
    }

    /**
     * Shows either the hide controls or the unhide button, based on the local hidden flag.
     */
    private void updateHideButtons()
    {
        hideStatusText.setVisibility(person.isHidden() ? View.GONE : View.VISIBLE);
        hideButton.setVisibility(person.isHidden() ? View.GONE : View.VISIBLE);
        unhideButton.setVisibility(person.isHidden() ? View.VISIBLE : View.GONE);
        // Listeners are attached here and not in setupButton because these buttons come from
        // createContentView.
        hideButton.setOnClickListener(this);
        unhideButton.setOnClickListener(this);
    }

    /**
     * Sends the hide request. On success onHideContactDone toggles the flag and refreshes the
     * list.
     */
    private void hideContact()
    {
        AppLog.logInfoSource(getClass(), "hide contact");
        MatchmakingPersonDetailFragment self = this;
        UserApi.hideUser(getContext(), currentUser.getId(), person.getId(), new ApiHelper.ErrorCallback(getContext(), (o) -> self.onHideContactDone(o)));
    }

    /**
     * Runs from Glide's failure callback, which may not be on the main thread, so the view change
     * is posted to the main looper.
     */
    private void refreshPhoto(CircleImageView photoView) {
        if(photoView != null) {
            // Update the view on the main thread
            new Handler(Looper.getMainLooper()).post(() -> disableCircleTransform(photoView));
        }
    }

    private static void disableCircleTransform(CircleImageView photoView) {
        photoView.setDisableCircularTransformation(true);
    }

    /**
     * Runs only on a successful hide response; the argument is not used.
     */
    private void onHideContactDone(JSONObject i)
    {
        toggleHidden();
    }

    /**
     * Position values 4 and 8 pick their own labels; every other value falls back to
     * status_matchable.
     */
    private int getStatusLabelRes() {
        switch (person.getPosition())
        {
            case 4:
                return R.string.btn_fav_added;
            case 8:
                return R.string.status_matched;
        }

        return R.string.status_matchable;
    }

    /**
     * Reacts to the confirmation broadcast only when its peer_id extra equals the shown person's
     * id, and ignores broadcasts for other contacts. A broadcast arriving before loadData has set
     * person is ignored too.
     */
    class ConfirmReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String id = intent.getStringExtra("peer_id");
                // A missing extra, an unset person or a different id all leave the screen
                // unchanged.
                if (id != null && person != null && id.equals(person.getId())) {
                    showVisibleState();
                }
            } catch (Exception e) {
                AppLog.logUnknownThrowable(e);
            }
        }
    }

    /**
     * Posted from loadData to the main thread when no user is logged in.
     */
    private void showPersonNotFound()
    {
        ApiHelper.showErrorFromResource(getContext(), R.string.person_not_found);
    }

    /**
     * Listener for the profile photo load. On failure with a non-null model it logs the message
     * and turns off the circular crop. Both callbacks return false, so Glide still applies its
     * normal result or placeholder to the view.
     */
    private RequestListener photoLoadListener()
    {
        return new RequestListener() {
            @Override
            public boolean onResourceReady(Object resource, Object dataModel, Target target, DataSource dataSource, boolean isFirstResource) {
                return handleResource((Drawable) resource, dataModel, target, dataSource, isFirstResource);
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                // A null model means no image URL was set, which populateSections already handled
                // by turning off the crop.
                if(model != null)
                {
                    try {
                        String str = "";
                        if (e != null) {
                            e.printStackTrace();
                            str = e.getMessage();
                        }

                        str = "Glide onLoadFailed in MatchmakingPersonDetailFragment " + str;
                        AppLog.logInfo(str);
                        refreshPhoto(photoView);
                    } catch (Exception ex)
                    {
                        AppLog.logUnknownThrowable(ex);
                    }
                }
                // Returning false leaves Glide's default failure handling in place.
                return false;
            }

            // Returns false so the loaded drawable is still set on photoView by Glide.
            public boolean handleResource(Drawable drawable, Object dataModel, Target target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };
    }

    /**
     * Runs only on a successful unhide response; the argument is not used.
     */
    private void onUnhideDone(JSONObject i)
    {
        toggleHidden();
    }

    /**
     * Reads the primary calendar's events that are not deleted, all-day or cancelled. It keeps
     * those that start now or later and last under one day, and formats each as {"from","to"} in
     * local "yyyy-MM-dd HH:mm".
     */
    private JSONArray getCalendarEventsJson() {
        String[] calendarProjection = new String[] {
                "_id",
                "dtstart",
                "dtend",
        };

        // Only the calendar reported as primary is queried; its id fills the single selection
        // argument.
        IntentFactory.CalendarInfo primaryCalendar = IntentFactory.findPrimaryCalendar(getContext());
        Date currentTime = new Date();

        // The selection excludes deleted, all-day and cancelled events in the provider query, so
        // those rows never reach the loop.
        Cursor cursor = getContext().getContentResolver()
                .query(
                        CalendarContract.Events.CONTENT_URI,
                        calendarProjection,
                        CalendarContract.Events.CALENDAR_ID + " = ? AND " + CalendarContract.Events.DELETED + " != 1 AND " + CalendarContract.Events.ALL_DAY + " != 1 AND " + CalendarContract.Events.STATUS + " != " + CalendarContract.Events.STATUS_CANCELED,
                        new String[] { primaryCalendar.getId() },
                        null);


        JSONArray eventsArray = new JSONArray();

        while (cursor.moveToNext())
        {
            // Column indexes 1 and 2 match dtstart and dtend in the projection; index 0 is the
            // event id.
            long itemStartTime = cursor.getLong(1);
            long itemEndTime = cursor.getLong(2);

            // Example: an event starting in an hour and lasting 90 minutes is kept. One already
            // started is dropped, and one lasting exactly 24 hours is dropped because the check is
            // strict.
            if((currentTime.getTime() <= itemStartTime &&
                    itemEndTime - itemStartTime < TimeUnit.DAYS.toMillis(1)))
            {
                JSONObject eventObj = new JSONObject();

                Calendar s = Calendar.getInstance();
                s.setTimeInMillis(itemStartTime);

                Calendar e = Calendar.getInstance();
                e.setTimeInMillis(itemEndTime);

                // Uses the default locale and time zone, so the server gets local wall-clock times
                // without an offset.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                try {
                    eventObj.put("from", dateFormat.format(s.getTime()));
                    eventObj.put("to", dateFormat.format(e.getTime()));
                    eventsArray.put(eventObj);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // Returns an empty array when no event qualifies; the request is still sent.
        return eventsArray;
    }
}
