/*
 * Shows the detail screen for one product or vehicle record, chosen by the id and host of the
 * deep-link URI. createContentView resolves and loads the record, binds the layout's views to
 * fields inherited from BaseDetailFragment, and starts the async company and gallery loads.
 * loadData fills the category, merchandise and download lists, each gated by a feature flag, and
 * populateSections then writes the header, logo, links, info HTML and those lists into the views.
 * Every other method dereferences exhibitor, so createContentView must have run first, and the
 * type checks against VehicleCategory choose between vehicle and product storage, image URLs and
 * queries.
 */
package app.company2;

import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.DeepLinkRouter;
import app.util.AppUris;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.model.AssignmentRepository;
import app.db.DatabaseHolder;
import app.exhibit.Company;
import app.exhibit.Product;
import app.exhibit.VehicleCategory;
import app.featureconfig.AppLog;
import app.gallery.GalleryItemClickListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ExhibitorFragment extends BaseDetailFragment implements OnClickListener {
    /**
     * Starts empty; if the URI yields no id, createContentView throws before any lookup.
     */
    private String exhibitorId = "";
    private Product exhibitor = null;

    private Button websiteButton = null;
    private Button mapButton = null;
    /**
     * Filled once in loadData (guarded by a null check); null means not loaded yet or the feature
     * flag is off, and populateSections then skips the section.
     */
    private List merchandiseList;
    private List categoryList;
    private ImageView logoView = null;
    /**
     * Built from merchandiseList in the same step that loads it, and passed along with it to
     * addCategoryLists.
     */
    private Map merchandiseIndex;

    /**
     * The URL is img followed directly by the logo file name with no separator added, so img must
     * already end with any path separator it needs.
     */
    private void loadImage(String img) {
        Glide.with(getActivity())
                .asBitmap()
                .load(img + exhibitor.getLogo())
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        applyBitmap(resource, transition);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        loadFallbackImage();
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }

                    // Runs inside the anonymous target, so the qualified ExhibitorFragment.super
                    // call is needed to reach the base class's setLogoBitmap.
                    public void applyBitmap(Bitmap resource, Transition transition) {
                        ExhibitorFragment.super.setLogoBitmap(logoView, resource);
                    }
                });
    }

    /**
     * Picks vehicle or product storage by the record's runtime type; if storage returns null, the
     * logo view is left untouched.
     */
    private void loadFallbackImage() {
        File localImage;
        if (exhibitor instanceof VehicleCategory) {
            localImage = FileStorage.INSTANCE.getVehicleFile(exhibitor.getLogo());
        } else {
            localImage = FileStorage.INSTANCE.getProductFile(exhibitor.getLogo());
        }
        if (localImage != null) {
            super.loadImage(logoView, localImage);
        }
    }

    /**
     * A logo of exactly "placeholder.png", or an empty one, loads nothing; otherwise an empty or
     * null remote base path means only the local file is tried.
     */
    private void loadLogo() {
        if ("placeholder.png".equals(exhibitor.getLogo())) {
            return;
        }
        if (!TextUtils.isEmpty(exhibitor.getLogo())) {
            String img = getFilePath();

            if (img == null || img.isEmpty()) {
                loadFallbackImage();
            } else {
                loadImage(img);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The share menu item is handled here; every other item goes to the base class.
        if (item.getItemId() == R.id.share) {
            shareCompany(exhibitor);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
            throws Exception {
        // The inflater is kept because populateSections later passes it to populateDownloads.
        rootView = inflater.inflate(R.layout.fragment_company, container, false);
        this.inflater = inflater;
        viewInflated = true;
        if (uri != null) {
            exhibitorId = DeepLinkRouter.getItemId(uri);
        }

        if (TextUtils.isEmpty(exhibitorId)) {
            throw new Exception("Missing exhibitor id");
        }

        // The URI host picks the table: the application's vehicle host loads a vehicle, and any
        // other host loads a product.
        final String scope = uri.getHost();
        if (EyeGuideCFApp.getInstance().hostVehicles.equals(scope)) {
            exhibitor = DatabaseHolder.INSTANCE.getVehicle(exhibitorId);
        } else {
            exhibitor = DatabaseHolder.INSTANCE.getProduct(exhibitorId);
        }
        // The same record is also handed to the base class field lecture.
        lecture = exhibitor;
        // Tracking failures are only logged, so the screen is still built.
        try {
            AnalyticsTracker.getInstance().trackTypedView(exhibitor);
        } catch (Exception ex) {
            AppLog.logUnknownThrowable(ex);
        }

        addOptionButtons((TableLayout) rootView.findViewById(R.id.c_l), exhibitor, inflater);

        websiteButton = (Button) rootView.findViewById(R.id.addressWeb);
        // Hidden until populateSections finds a non-empty web address.
        websiteButton.setVisibility(View.GONE);
        mapButton = (Button) rootView.findViewById(R.id.addressMap);
        webView = (WebView) rootView.findViewById(R.id.c_w);
        logoView = (ImageView) rootView.findViewById(R.id.c_i);
        downloadContainer = (ViewGroup) rootView.findViewById(R.id.c_h);
        rowLayout = (LinearLayout) rootView.findViewById(R.id.cwr);
        panelLayout = (LinearLayout) rootView.findViewById(R.id.cwp);
        // One button serves as both favButton and actionButton.
        favButton = actionButton = (Button) rootView.findViewById(R.id.ca);
        locationButton = (Button) rootView.findViewById(R.id.c_mapBtn);
        updateLocationButton();

        titleView = (TextView) rootView.findViewById(R.id.c_n);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.c_a);
        linkLayout = (LinearLayout) rootView.findViewById(R.id.cl);
        gallery = (EyeGuideCFGallery) rootView.findViewById(R.id.cga);
        gallery.setLongClickable(true);
        gallery.setOnItemClickListener(new GalleryItemClickListener());
        // The link row is shown only while the gallery adapter holds at least one item, and it is
        // rechecked on every data change.
        gallery.setOnDataChangedListener(new EyeGuideCFGallery.OnDataChangedListener() {
            @Override
            public void onDataChanged() {
                if (gallery.getAdapter().getCount() > 0) {
                    linkLayout.setVisibility(View.VISIBLE);
                } else {
                    linkLayout.setVisibility(View.GONE);
                }
            }
        });

        loadCompanyAsync(exhibitor);
        loadCompanyGallery(exhibitor);

        // Posting defers the keyboard hiding to a later turn of the current thread's looper, after
        // this view has been returned.
        new Handler().post(hideKeyboardRunnable);

        return rootView;
    }

    @Override
    protected boolean usesToolbar() {
        return true;
    }

    /**
     * Reads the lists that loadData filled, so the category and merchandise sections appear only
     * if loadData ran first and produced non-empty lists.
     */
    @Override
    protected void populateSections() {
        loadLogo();
        setupHeader(exhibitor.getTitle(), exhibitor,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the favourite state starting from the record's cached value.
                        setFavoriteStatusForGroup(exhibitor, exhibitor.getCachedValue());
                    }
                }
        );

        final String url = exhibitor.getWeb();

        if (!TextUtils.isEmpty(url)) {
            websiteButton.setVisibility(View.VISIBLE);
            websiteButton.setText(url);
            websiteButton.setOnClickListener(this);
        } else {
            websiteButton.setVisibility(View.GONE);
        }

        // The map button appears only when a company record exists for the record's firm id; a
        // click opens the event URI built from that company's id.
        final Company company = DatabaseHolder.INSTANCE.getCompany(exhibitor.getFirmaId());
        if (company == null) {
            mapButton.setVisibility(View.GONE);
        } else {
            mapButton.setVisibility(View.VISIBLE);
            mapButton.setText(getString(R.string.findonmap));
            mapButton.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.openUri(AppUris.eventUri(company.getId()));
                        }
                    }
            );
        }

        // Empty info hides the info section instead of rendering empty HTML.
        if (!TextUtils.isEmpty(exhibitor.getInfo())) {
            setInfoVisible(true);
            showHtml(exhibitor.getInfo(), R.id.c_info);
        } else {
            setInfoVisible(false);
        }

        populateDownloads(inflater);

        if (categoryList != null && !categoryList.isEmpty()) {
            populateHeaderListById(R.id.cat, categoryList);
        }
        if (merchandiseList != null && !merchandiseList.isEmpty()) {
            addCategoryLists(merchandiseList, merchandiseIndex, R.id.mch, exhibitor, null);
        }
    }

    /**
     * Lists behind the category and merchandise flags load only once, because the null checks make
     * later calls reuse them; the download list is reloaded on every call while downloads are
     * enabled.
     */
    @Override
    protected void loadData() throws Exception {
        super.loadData();

        if (EyeGuideCFApp.getInstance().getWebToursConfigPlist().isEnabled("categoryListEnabled")) {
            if (categoryList == null) {
                categoryList = DatabaseHolder.INSTANCE.getCategories(exhibitor.getId());
            }
        }

        if (EyeGuideCFApp.getInstance().getWebToursConfigPlist().isEnabled("merchandiseListEnabled")) {
            if (merchandiseList == null) {
                if (exhibitor instanceof VehicleCategory) {
                    merchandiseList = DatabaseHolder.INSTANCE.getVehicleMerchandise((VehicleCategory) exhibitor);
                } else {
                    merchandiseList = DatabaseHolder.INSTANCE.getMerchandise(exhibitor);
                }

                // Breadcrumbs are rebuilt only when the merchandise list is freshly loaded, which
                // keeps the index and the list in step.
                merchandiseIndex = buildBreadcrumbs(merchandiseList);
            }
        }

        if (EyeGuideCFApp.getInstance().isDownloadsEnabled()) {
            if (exhibitor instanceof VehicleCategory) {
                downloadList = AssignmentRepository.getVehicleAssignments(exhibitorId);
            } else {
                downloadList = AssignmentRepository.getProductAssignments(exhibitorId);
            }
        }
    }

    @Override
    String[] getFileNames() {
        // Splits the pipe-delimited field; the pipe is escaped because split takes a regex. For
        // example "a.jpg|b.jpg" gives two names, "a.jpg|" gives one because trailing empty strings
        // are dropped, and an empty or null field gives null.
        if (exhibitor.getImageTexts() != null && exhibitor.getImageTexts().length() > 0) {
            return exhibitor.getImageTexts().split("\\|");
        }
        return null;
    }

    @Override
    File getLocalFile(String name) {
        if (exhibitor instanceof VehicleCategory) {
            return FileStorage.INSTANCE.getVehicleFile(name);
        }
        return FileStorage.INSTANCE.getProductFile(name);
    }

    @Override
    protected String getResourceFileName() {
        // For example, a record with key 42 gives "dbp_42_" followed by the current formatted time
        // and ".jpg", so repeated saves get distinct names.
        return "dbp_" + exhibitor.getKey() + "_" + AppUtils.formatNow() + ".jpg";
    }

    @Override
    String[] getTagList() {
        // Same pipe-splitting rule as getFileNames, applied to the images field.
        if (exhibitor.getImages() != null && exhibitor.getImages().length() > 0) {
            return exhibitor.getImages().split("\\|");
        }
        return null;
    }

    @Override
    protected String getFilePath() {
        // Base URL that loadLogo prefixes to the logo file name, chosen by record type.
        if (exhibitor instanceof VehicleCategory) {
            return EyeGuideCFApp.getInstance().getVehicleImageUrl();
        }

        return EyeGuideCFApp.getInstance().getProductImageUrl();
    }

    @Override
    public void refreshViews() {
        super.refreshViews();

        // A refresh repeats the same two async loads that createContentView starts.
        loadCompanyAsync(exhibitor);
        loadCompanyGallery(exhibitor);
    }

    @Override
    String[] getCategoryNames() {
        // Same pipe-splitting rule, applied to the image versions field.
        if (exhibitor.getImageVersions() != null && exhibitor.getImageVersions().length() > 0) {
            return exhibitor.getImageVersions().split("\\|");
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own buttons first; this class adds only the website button,
        // which opens the record's web address.
        super.onClick(v);
        if (v.equals(websiteButton)) {
            openUrl(exhibitor.getWeb());
        }
    }

    @Override
    protected boolean shouldPreload() {
        // No preloading while a load is already in progress.
        return !loading;
    }
}
