/*
 * Builds one entity's detail page. createContentView resolves the id from the URI, loads the
 * entity through the subclass, finds the views and records a view event. populateSections later
 * fills the views from the subclass hooks. The item field set in createContentView is read when
 * binding, refreshing, saving a favourite, sharing and naming the resource file, so all of these
 * need a successful load.
 */
package app.company2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import app.db.DatabaseHolder;
import app.exhibit.Company;
import app.featureconfig.AppLog;
import app.gallery.GalleryItemClickListener;
import app.model.FlaggedEntity;
import app.util.AnalyticsTracker;
import app.util.AppUris;
import app.util.AppUtils;
import app.util.DeepLinkRouter;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;

/**
 * The detail page of one entity of the content database (a job, brand, press release or person): its picture, title and
 * subtitle, the favourite button, its company, its link, its description and the visitor's photos of it.
 */
abstract class EntityDetailFragment extends BaseDetailFragment {

    private ImageView imageView;
    private Button companyButton;
    private Button linkButton;

    /** The entity with the id of the URI, or null. */
    protected abstract FlaggedEntity loadEntity(String id);

    protected abstract String getEntitySubtitle();

    /** The description, as HTML. */
    protected abstract String getHtml();

    /** The entity's picture in the content pack, or null. */
    protected abstract File getImageFile();

    protected String getCompanyId() {
        return null;
    }

    protected String getLinkUrl() {
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
        rootView = inflater.inflate(R.layout.fragment_item_detail, container, false);
        this.inflater = inflater;
        String id = DeepLinkRouter.getItemId(uri);
        // An empty id skips the lookup, and a null result stops page creation with an exception
        // naming the URI.
        item = TextUtils.isEmpty(id) ? null : loadEntity(id);
        if (item == null) {
            throw new Exception("No entry for " + uri);
        }
        applyTitleFromUri(uri);

        imageView = rootView.findViewById(R.id.detail_image);
        titleView = rootView.findViewById(R.id.detail_title);
        descriptionView = rootView.findViewById(R.id.detail_subtitle);
        favButton = rootView.findViewById(R.id.detail_favorite);
        companyButton = rootView.findViewById(R.id.detail_company);
        linkButton = rootView.findViewById(R.id.detail_link);
        webView = (WebView) rootView.findViewById(R.id.webview);
        linkLayout = (LinearLayout) rootView.findViewById(R.id.gallery_layout);
        gallery = (EyeGuideCFGallery) rootView.findViewById(R.id.image_gallery);
        gallery.setLongClickable(true);
        gallery.setOnItemClickListener(new GalleryItemClickListener());
        // The gallery area is shown only while its adapter holds at least one picture.
        gallery.setOnDataChangedListener(() -> linkLayout.setVisibility(gallery.getAdapter().getCount() > 0 ? View.VISIBLE : View.GONE));

        if (!noTracking) {
            // A tracking failure is logged and does not stop the page from opening.
            try {
                AnalyticsTracker.getInstance().trackEntityView(item);
            } catch (Exception e) {
                AppLog.logUnknownThrowable(e);
            }
        }
        // Posted rather than run directly, so it runs later from this thread's message queue.
        new android.os.Handler().post(hideKeyboardRunnable);
        return rootView;
    }

    @Override
    protected boolean usesToolbar() {
        // Turns on the toolbar menu and the inherited layout in BaseDetailFragment.
        return true;
    }

    @Override
    protected void populateSections() {
        titleView.setText(item.getTitle());
        String subtitle = getEntitySubtitle();
        descriptionView.setText(subtitle);
        descriptionView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        setTextButton(item.getTitle(), item, this);

        File imageFile = getImageFile();
        // A picture is loaded only if the subclass names a file and that file exists.
        if (imageFile != null && imageFile.exists()) {
            loadImage(imageView, imageFile);
        }

        final String companyId = getCompanyId();
        // The company button stays hidden unless the id is non-empty and the database has that
        // company; a click opens the company's page URI.
        final Company company = TextUtils.isEmpty(companyId) ? null : DatabaseHolder.INSTANCE.getCompany(companyId);
        if (company != null) {
            companyButton.setText(company.getTitle());
            companyButton.setVisibility(View.VISIBLE);
            companyButton.setOnClickListener(v -> listener.openUri(AppUris.eventUri(company.getId())));
        }

        final String link = getLinkUrl();
        // The link button shows the raw URL as its text and opens it on click.
        if (!TextUtils.isEmpty(link)) {
            linkButton.setText(link);
            linkButton.setVisibility(View.VISIBLE);
            linkButton.setOnClickListener(v -> openUrl(link));
        }

        String html = getHtml();
        // Without HTML the description view is hidden.
        if (!TextUtils.isEmpty(html)) {
            setInfoVisible(true);
            showHtml(html, R.id.section_description);
        } else {
            setInfoVisible(false);
        }
        loadLectureGallery(item);
    }

    @Override
    public void refreshViews() {
        super.refreshViews();
        // Besides the base refresh, the favourite button and the photo gallery are bound again for
        // this entity.
        setTextButton(item.getTitle(), item, this);
        loadLectureGallery(item);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == favButton) {
            // The result of saving the item is passed on as the new favourite status.
            setFavoriteStatus(item, item.save());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any of the three share menu ids shares the item and consumes the event.
        if (menuItem.getItemId() == R.id.share || menuItem.getItemId() == R.id.menu_share || menuItem.getItemId() == R.id.menu_item_share) {
            shareItem(item);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected String getResourceFileName() {
        // Built from the URI host, the item key and the current time. For example, host brand and
        // key 12 give brand_12_<time>.jpg.
        return uri.getHost() + "_" + item.getKey() + "_" + AppUtils.formatNow() + ".jpg";
    }
}
