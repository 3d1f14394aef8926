/*
 * Drives the shared lifecycle of the detail pages. createWebView inflates through the subclass and
 * loads data at once when no preload is chosen; otherwise preloadData loads it and onPreload binds
 * it. Binding always goes through bindDetails, which sets the bound flag that onResume checks
 * before refreshing. onDestroyView clears that flag and viewInflated, so a late preload result is
 * dropped. The other helpers fill optional sections by looking up views in rootView, and they hide
 * or skip a section when there is nothing to show.
 */
package app.company2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import app.exhibit.Company;
import app.exhibit.Exhibitable;
import app.exhibit.SocialLink;
import app.model.Item;
import app.util.AppUris;
import app.util.CardViewBuilder;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.SectionHeaderView;

/**
 * Base of the detail pages that build their content view once and fill it from data loaded in the background:
 * {@link #createContentView} inflates the page, {@link #loadData} loads its data off the main thread (at once while a
 * page transition runs), and {@link #populateSections} binds it.
 */
public abstract class BaseDetailFragment extends AbstractDetailFragment {

    /**
     * Set after createContentView returns and cleared in onDestroyView; bindDetails does nothing
     * while it is false.
     */
    protected boolean viewInflated;

    protected LinearLayout infoContainer;
    protected LinearLayout headerContainer;
    protected ViewGroup actionContainer;
    protected LinearLayout rowLayout;
    protected LinearLayout panelLayout;

    protected Button actionButton;
    protected Button extraDetailButton;

    protected TextView statusText;
    protected LinearLayout statusLayout;

    /**
     * When a subclass sets this before binding, bindDetails fills the lecture_list view from it.
     */
    protected List lectureList;

    /**
     * True once bindDetails has run for the current view; it gates refreshViews in onResume.
     */
    private boolean bound;

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception;

    /** Whether the page shows the detail menu (previous/next, photo, online content) in its toolbar. */
    protected boolean usesToolbar() {
        // False by default, which makes getLayoutResId return 0 and configureMenu skip the
        // inherited menu setup.
        return false;
    }

    /** Loads the page's data; runs off the main thread unless a page transition is running. */
    protected void loadData() throws Exception {
    }

    /** Binds the loaded data to the views. */
    protected void populateSections() {
    }

    /** The captions of the entry's pictures. */
    String[] getFileNames() {
        return null;
    }

    /** The file names of the entry's pictures. */
    String[] getTagList() {
        return null;
    }

    /** The footer lines of the page. */
    String[] getCategoryNames() {
        return null;
    }

    /** The local file of a picture. */
    File getLocalFile(String name) {
        return null;
    }

    protected String getSubtitle() {
        // Read from the subtitle query parameter of the page URI; null when there is no URI.
        return uri != null ? uri.getQueryParameter("subtitle") : null;
    }

    protected String getCompanyTitle() {
        return null;
    }

    protected String getDefaultTitle() {
        return title;
    }

    @Override
    protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
        // viewInflated is set only after inflation succeeds. Data is loaded here only when
        // shouldPreload is false, that is, when the inherited loading flag is set; otherwise the
        // preload path loads it.
        View view = createContentView(inflater, container, savedInstanceState);
        viewInflated = true;
        if (!shouldPreload()) {
            loadData();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This binds in the same case in which createWebView loaded directly; in the preload case
        // onPreload binds instead.
        if (!shouldPreload()) {
            bindDetails();
        }
    }

    @Override
    public int getLayoutResId() {
        // Returns 0 when the page has no toolbar; otherwise it returns the inherited layout.
        return usesToolbar() ? super.getLayoutResId() : 0;
    }

    @Override
    public void configureMenu(Menu menu) {
        // The inherited menu setup runs only when the page uses the toolbar and the menu contains
        // the settings item.
        if (usesToolbar() && menu.findItem(R.id.settings) != null) {
            super.configureMenu(menu);
        }
    }

    @Override
    protected boolean shouldPreload() {
        // Preloading is chosen whenever the inherited loading flag is false, so createWebView and
        // onViewCreated skip their direct load and bind in that case.
        return !loading;
    }

    @Override
    protected boolean isPreloadNeeded() {
        return shouldPreload();
    }

    @Override
    protected void preloadData() throws Exception {
        loadData();
    }

    @Override
    protected void onPreload() {
        // This can come after the view is gone; bindDetails checks viewInflated and getView for
        // that case.
        bindDetails();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a page that has been bound is refreshed, so a resume before data arrives does
        // nothing.
        if (bound) {
            refreshViews();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewInflated = false;
        bound = false;
    }

    private void bindDetails() {
        // Stops binding before inflation or after onDestroyView; onPreload can call it in either
        // case.
        if (!viewInflated || getView() == null) {
            return;
        }
        populateSections();
        if (lectureList != null) {
            LinearLayout lectures = rootView.findViewById(R.id.lecture_list);
            if (lectures != null) {
                populateLectureList(lectures, lectureList, R.string.lectures_topic_other, R.string.lectures_topic_none);
            }
        }
        // The title is filled only when none is set yet. It uses the company title if the subclass
        // gives one, else getDefaultTitle, which returns the current title field.
        if (TextUtils.isEmpty(title)) {
            String pageTitle = getCompanyTitle();
            updateTitle(pageTitle != null ? pageTitle : getDefaultTitle());
        }
        // Set last, so refreshViews in onResume runs only on a fully bound page.
        bound = true;
    }

    /** Updates what may have changed while the page was hidden: the favourite state and the pictures. */
    public void refreshViews() {
        // The favourite state is re-read only while the button accepts clicks.
        if (lecture != null && favButton != null && favButton.isClickable()) {
            setFavoriteStatusForGroup(lecture, lecture.getCachedCount());
        }
        if (lecture != null) {
            bindTags(lecture);
        }
    }

    /** Shows the title and subtitle and binds the favourite button to the entry. */
    protected void setupHeader(String headerTitle, Exhibitable entry, View.OnClickListener clickListener) {
        if (titleView != null) {
            titleView.setText(headerTitle);
        }
        String subtitle = getSubtitle();
        if (descriptionView != null) {
            descriptionView.setText(subtitle);
            // An empty or null subtitle hides the line instead of leaving a blank row.
            descriptionView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        }
        if (favButton != null) {
            setTextButtonForGroup(headerTitle, entry, clickListener);
        }
    }

    /** Shows or hides the description. */
    protected void setInfoVisible(boolean visible) {
        if (webView != null) {
            webView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the button with the id when there is a value for it. */
    protected Button bindActionButton(String value, int id, View.OnClickListener clickListener) {
        // The button is returned even when it is missing (null) or hidden, so callers must check
        // it.
        Button button = (Button) rootView.findViewById(id);
        if (button != null) {
            if (TextUtils.isEmpty(value)) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(clickListener);
            }
        }
        return button;
    }

    protected void bindActionViews() {
        if (actionButton != null) {
            actionButton.setOnClickListener(this);
        }
        if (extraDetailButton != null) {
            extraDetailButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Each click on the extra-detail button toggles the info container between visible and
        // gone.
        if (view == extraDetailButton && infoContainer != null) {
            infoContainer.setVisibility(infoContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /** The Facebook, Twitter and YouTube buttons of a company; each carries its channel's address as tag. */
    protected void bindSocialLinks(Company company) {
        List links = company.getSocialLinks();
        if (links == null) {
            return;
        }
        for (Iterator iterator = links.iterator(); iterator.hasNext(); ) {
            SocialLink link = (SocialLink) iterator.next();
            int id;
            // Only Facebook, Twitter and YouTube have buttons; continue skips any other link type.
            switch (link.getType()) {
                case FACEBOOK:
                    id = R.id.button_facebook;
                    break;
                case TWITTER:
                    id = R.id.button_twitter;
                    break;
                case YOUTUBE:
                    id = R.id.button_youtube;
                    break;
                default:
                    continue;
            }
            Button button = (Button) rootView.findViewById(id);
            if (button != null) {
                button.setText(link.getType().toString());
                // The URL is kept as the tag, and the click goes to this fragment's onClick, which
                // passes it to the inherited handler.
                button.setTag(link.getUrl());
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(this);
            }
        }
    }

    /** The entry's pictures with their captions. */
    protected void bindTags(Exhibitable entry) {
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.tagsLayout);
        String[] names = getTagList();
        // With no layout or no file names nothing changes, so cards from an earlier call stay in
        // place.
        if (layout == null || names == null || names.length == 0) {
            return;
        }
        String[] captions = getFileNames();
        // Cleared first, so refreshViews can rebuild the cards without duplicates.
        layout.removeAllViews();
        for (int i = 0; i < names.length; i++) {
            // The last argument is false only for the last card: with three names it is true,
            // true, false.
            CardViewBuilder builder = new CardViewBuilder(inflater, layout, getResources(), i + 1 < names.length);
            // Captions are matched by index, and a missing or short caption array falls back to
            // the entry title. For example, two captions for three pictures give the third card
            // the title.
            builder.setTexts(captions != null && i < captions.length ? captions[i] : entry.getTitle());
            builder.setImageFile(getLocalFile(names[i]));
            layout.addView(builder.getRootView());
        }
        layout.setVisibility(View.VISIBLE);
    }

    protected void bindFooter(LayoutInflater layoutInflater) {
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.footer_layout);
        String[] lines = getCategoryNames();
        if (layout == null || lines == null || lines.length == 0) {
            return;
        }
        layout.removeAllViews();
        for (String line : lines) {
            layout.addView(createTextView(layout.getContext(), line, getResources().getColor(R.color.mmSubHeaderColor)));
        }
        layout.setVisibility(View.VISIBLE);
    }

    /** A list of entries (e.g. the press releases of a company) as cards that open the entry. */
    protected void bindTagGroups(LayoutInflater layoutInflater, View root, int layoutId, List items) {
        LinearLayout layout = (LinearLayout) root.findViewById(layoutId);
        if (layout == null || items == null || items.isEmpty()) {
            return;
        }
        layout.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final Item entry = (Item) items.get(i);
            CardViewBuilder builder = new CardViewBuilder(layoutInflater, layout, getResources(), i + 1 < items.size());
            builder.setTexts(entry.getTitle());
            builder.getRootView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URI is resolved at click time; an entry with no URI does nothing.
                    Uri entryUri = getItemUri(entry);
                    if (entryUri != null) {
                        listener.openUri(entryUri);
                    }
                }
            });
            layout.addView(builder.getRootView());
        }
        layout.setVisibility(View.VISIBLE);
    }

    /** A card with a header and the titles of the items, or the empty text when there are none. */
    protected void addCompanyStatusCard(LinearLayout layout, List items, int headerResId, int emptyResId) {
        if (layout == null) {
            return;
        }
        layout.removeAllViews();
        // The header is added before the empty check. When there are no items, the whole layout is
        // hidden and the status text is shown instead, if both status views exist.
        SectionHeaderView header = new SectionHeaderView(layout.getContext());
        header.setDividerLine(true);
        header.setText(getString(headerResId));
        layout.addView(header);
        if (items == null || items.isEmpty()) {
            if (statusText != null && statusLayout != null) {
                statusText.setText(emptyResId);
                statusLayout.setVisibility(View.VISIBLE);
            }
            layout.setVisibility(View.GONE);
            return;
        }
        for (Object entry : items) {
            // Each title is prefixed with a bullet character.
            layout.addView(createTextView(layout.getContext(), "\u2022 " + ((Item) entry).getTitle(), getResources().getColor(R.color.textColor)));
        }
        layout.setVisibility(View.VISIBLE);
    }

    /** Opens the entry's detail page of the given type. */
    protected void openEntry(Exhibitable entry, String type) {
        // Needs both an entry and a non-empty type; otherwise the call does nothing.
        if (entry != null && !TextUtils.isEmpty(type)) {
            listener.openUri(AppUris.typedIdUri(entry.getId(), type));
        }
    }

    protected Intent createWebIntent(String url) {
        // The URL goes through AppUris.withHttpScheme before it is parsed.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(AppUris.withHttpScheme(url)));
    }
}
