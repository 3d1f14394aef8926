/*
 * Shows the detail screen for one company record taken from the fragment's deep-link URI, filling
 * a fixed layout with header images, categories, segments, brands, theme licenses, jobs, product
 * themes, action buttons and a gallery. createContentView inflates the layout and calls bindViews,
 * which resolves the company and looks up the views. loadData fills the list fields from the
 * database, and populateSections turns those lists into cards. Collapsible sections built while
 * loading are queued in pendingSections and attached to firstRowLayout near the end of
 * populateSections. Expanded states are saved with the instance state, and onClick routes each
 * button to navigation, intents, dialogs or permission requests.
 */
package app.company2;

import app.util.AppUris;
import app.util.AppUtils;
import app.util.AnalyticsTracker;
import app.util.CardViewBuilder;
import app.util.DeepLinkRouter;
import app.util.IntentFactory;
import app.util.PermissionHelper;

import app.sorting.LoadFlag;
import app.sorting.SortComparator;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import app.oauth.ErrorCallback;
import app.oauth.SyncManager;

import app.db.CursorHelper;
import app.db.Database;

import app.exhibit.Brand;
import app.exhibit.Category;
import app.exhibit.Company;

import app.model.Item;
import app.model.ViewMode;

import app.company.ProductListLoader;

import app.agenda.PrivateTalk;

import app.entity.Theme;

import app.vehicle.Vehicle;
import app.vehicle.VehicleList;

import app.product.ProductEntity;
import app.product.ThemeItemLoader;

import app.job.Job;

import app.group.Group;
import app.group.GroupLoader;

import app.model.AssignmentRepository;

import app.gallery.GalleryItemClickListener;

import app.db.DatabaseHolder;

import app.dialog.RequestErrorDialog;

import app.list.AvatarRowHolder;
import app.list.DocumentRowHolder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.AutoCollapseLinearLayout;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.SectionHeaderView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ErrorCallback so that RequestErrorDialog, shown from onClick, can report back through
 * onCompleted and onError.
 */
public class CompanyDetailFragment extends BaseDetailFragment implements ErrorCallback {

    /**
     * These Bundle keys are written in onSaveInstanceState and read back in restoreExpandedState.
     * PRODUCTS_EXPANDED_KEY carries the whole sectionExpandedStates map rather than a single
     * boolean.
     */
    private static String PRODUCTS_EXPANDED_KEY = "productsExpanded";
    private static String BRANDS_EXPANDED_KEY = "brandsExpanded";
    private static String THEMES_LICENSE_EXPANDED_KEY = "themesLicenseExpanded";
    private static String JOB_LIST_EXPANDED_KEY = "jobListExpanded";

    private CardView headerCard;
    private ViewGroup logoContainer;
    private LinearLayout headerLogoLayout;
    private ImageView logoImage;
    private ImageView bannerImage;
    private ImageView headerImage;

    private RelativeLayout imageContainer;

    /**
     * Resolved from the fragment URI in bindViews. loadData, populateSections and onClick
     * dereference it without a null check, so that lookup must have succeeded.
     */
    private Company company = null;
    private TextView categoryTitleView;

    private LinearLayout themesLayout;
    private LinearLayout firstRowLayout;
    private LinearLayout secondRowLayout;

    /**
     * Categories shown in the category lists and in the picker dialog. loadSegments builds this
     * list only once and derives segmentMap from it with buildBreadcrumbs.
     */
    private List segmentList;
    private Map segmentMap;
    /**
     * Maps a category unique key to the company that owns it. It is filled only in merged-category
     * mode for the company's own categories, and stays null otherwise.
     */
    private Map themeOwnerMap;
    /**
     * Holds Category objects loaded by loadData; populateSections casts its entries to Category.
     */
    private List productList;
    private List brandList;
    /**
     * populateSections expects Pair entries of Theme and Group here. It starts a new header
     * whenever the Group object differs from the previous entry's.
     */
    private List themeList;
    /**
     * Job entries, filled by loadProducts only when jobs are enabled; otherwise the field stays
     * null.
     */
    private List jobList;
    private List infoGroupList;

    /**
     * productCursor is used only to count products and is closed at once. brandCursor stays open
     * after populateSections so onClick can read it, and onDestroyView closes it.
     */
    private Cursor productCursor;
    private Cursor brandCursor;

    /**
     * Collapsible section layouts built by addCollapsibleSection and waiting to be attached.
     * populateSections adds them to firstRowLayout and then clears this list.
     */
    private List pendingSections = new ArrayList();

    /**
     * Expanded flags for the brand, theme/license and job sections. Each section's toggle listener
     * updates its flag, and the flags are saved with the instance state.
     */
    private boolean brandsExpanded;
    private boolean themesExpanded;
    private boolean jobListExpanded;

    /**
     * Expanded state of each generic collapsible section, keyed by section title. Two sections
     * with the same title therefore share one entry.
     */
    private HashMap sectionExpandedStates = new HashMap();

    private Button productsButton;
    private Button contactButton;
    private Button brochureButton;
    private Button shareButton;
    private Button mapButton;
    private Button websiteButton;
    private Button allProductsButton;
    private Button jobsButton;
    private Button facebookButton;
    private Button twitterButton;
    private Button youtubeButton;
    private Button searchButton;
    private Button videoButton;
    private Button requestPasswordButton;
    private Button themesButton;
    private Button licenseButton;
    private Button favoriteButton;

    /**
     * Set once the category lists have been added, so a repeated populateSections does not add
     * them a second time.
     */
    private boolean segmentsLoaded;

    /**
     * Each saved entry is restored only when its key is present; a missing key leaves the field at
     * its current value. A stored value that is not a HashMap is ignored, and the default empty
     * map stays in place.
     */
    private void restoreExpandedState(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(PRODUCTS_EXPANDED_KEY)) {
                Serializable serialized = savedInstanceState.getSerializable(PRODUCTS_EXPANDED_KEY);
                if (serialized != null && serialized instanceof HashMap) {
                    sectionExpandedStates = (HashMap) serialized;
                }
            }

            if (savedInstanceState.containsKey(BRANDS_EXPANDED_KEY))
                brandsExpanded = savedInstanceState.getBoolean(BRANDS_EXPANDED_KEY);

            if (savedInstanceState.containsKey(THEMES_LICENSE_EXPANDED_KEY))
                themesExpanded = savedInstanceState.getBoolean(THEMES_LICENSE_EXPANDED_KEY);

            if (savedInstanceState.containsKey(JOB_LIST_EXPANDED_KEY))
                jobListExpanded = savedInstanceState.getBoolean(JOB_LIST_EXPANDED_KEY);
        }
    }

    /**
     * Loads this company's job entries into jobList when jobs are enabled. When they are disabled
     * the field keeps its value, and populateSections skips the job section while it is null or
     * empty.
     */
    private void loadProducts() {
        if (EyeGuideCFApp.getInstance().isJobsEnabled()) {
            jobList = AssignmentRepository.loadByCompany(company.getId());
        }
    }

    /**
     * Loads this company's theme/license pairs into themeList through GroupLoader, but only when
     * groups are enabled.
     */
    private void loadBrands() {
        if (EyeGuideCFApp.getInstance().isGroupsEnabled()) {
            GroupLoader groupLoader = new GroupLoader();
            themeList = groupLoader.load(company.getId());
        }
    }

    /**
     * Sets up the themes button, the inline themes list and the license button from the company's
     * link relation. A linked id that is empty or "-1" hides both buttons and stops here. A link
     * source with flag 8 clear gets a themes button that opens the main-id URI; with flag 8 set,
     * it lists the linked items inline instead. A link target gets a license button captioned with
     * the linked company. A company that is neither leaves both buttons as they are.
     */
    private void bindThemesAndLicenseButtons() {
        if (TextUtils.isEmpty(company.getLinkedId()) || "-1".equalsIgnoreCase(company.getLinkedId())) {
            themesButton.setVisibility(View.GONE);
            licenseButton.setVisibility(View.GONE);
            return;
        }

        if (company.isLinkSource()) {
            if (!company.hasFlag(8)) {
                themesButton.setText(getString(R.string.detail_show_themelink));
                themesButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.openUri(AppUris.mainIdUri(company.getMainId(), company.getLinkedId(), company.getTitle()));
                    }

                });

                themesButton.setVisibility(View.VISIBLE);
            } else {
                // Loads the linked items and sorts them. The comparator flag is true only when the
                // configured default sort order is numerics first.
                final ProductListLoader productListLoader = new ProductListLoader(company.getMainId(), company.getLinkedId());
                ArrayList productList = productListLoader.load(ViewMode.LIST);

                Collections.sort(productList, new SortComparator((LoadFlag.S_ORDER_NUMERICS_FIRST == FeatureConfig.DEFAULT_SORT_ORDER)));

                for (int i = 0; i < productList.size(); i++) {
                    final Item item = (Item) productList.get(i);

                    // Each item gets one card that opens its event URI when clicked. The card is
                    // built against themesLayout for its layout parameters and added to it
                    // explicitly at the end of the loop.
                    CardViewBuilder cardBuilder = new CardViewBuilder(LayoutInflater.from(requireContext()), themesLayout, getResources(), false);
                    cardBuilder.setTexts(item.getTitle());
                    cardBuilder.getRootView().setId(R.id.themes_layout);

                    cardBuilder.getRootView().setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            listener.openUri(AppUris.eventUri(item.getId()));
                        }

                    });

                    themesLayout.addView(cardBuilder.getRootView());
                }
                themesLayout.setVisibility(View.VISIBLE);
            }

            // A link source never shows the license button, whichever branch ran above.
            licenseButton.setVisibility(View.GONE);
        } else if (company.isLinkTarget()) {
            licenseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.openUri(AppUris.eventUri(company.getLinkedId()));
                }

            });

            // Looks up the linked company to build the caption. The caption's prefix depends on
            // flag 8 of that linked company, not of this one.
            Company main = DatabaseHolder.INSTANCE.getCompany(company.getLinkedId());
            String title = !main.hasFlag(8) ? getString(R.string.detail_this_theme) + " : " + main.getTitle() : getString(R.string.detail_this_product) + " : " + main.getTitle();
            licenseButton.setText(title);

            themesButton.setVisibility(View.GONE);

            licenseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills segmentList only while it is null, so later calls keep the first result. In
     * merged-category mode, a company without a parent gets its own categories followed by the
     * inherited ones, or only the inherited ones when it has none of its own. A company with a
     * parent gets no list in that mode. Otherwise the categories of the parent are used, or those
     * of the company itself when it has no parent.
     */
    private void loadSegments() {
        if (segmentList == null) {
            if (FeatureConfig.useMergedCategories()) {
                if (!company.hasParent()) {
                    segmentList = DatabaseHolder.INSTANCE.getCategories(company.getId());
                    if (!segmentList.isEmpty()) {
                        // Own categories are marked as owned by this company before the inherited
                        // ones are appended, so inherited categories never enter this map.
                        themeOwnerMap = new HashMap();

                        for (Category category : (List<Category>) segmentList) {
                            themeOwnerMap.put(category.getUniqueKey(), company);
                        }

                        List segments = DatabaseHolder.INSTANCE.getInheritedCategories(company);
                        if (!segments.isEmpty()) {
                            segmentList.addAll(segments);
                        }
                    } else {
                        segmentList = DatabaseHolder.INSTANCE.getInheritedCategories(company);
                    }
                }
            } else {
                String parentId = company.getId();
                if (company.hasParent()) {
                    parentId = company.getParentId();
                }

                segmentList = DatabaseHolder.INSTANCE.getCategories(parentId);
            }

            // Derives the breadcrumb map from whichever list was chosen above; populateSections
            // passes both to addCategoryLists.
            segmentMap = buildBreadcrumbs(segmentList);
        }
    }

    /**
     * Shows one card for each bit set in the company's segment flags, reading bit n-1 as category
     * SEGMENTn. For flags 5 (binary 101): bit 0 is set and adds SEGMENT1, bit 1 is clear and skips
     * SEGMENT2, bit 2 is set and adds SEGMENT3, then shift reaches 0 and the loop stops. Nothing
     * is shown for null or zero flags, or when the SEGMENTE category is missing.
     */
    private void addSegmentViews() {
        Integer segmentKey = company.getSegmentFlags();

        if (segmentKey == null || segmentKey == 0) {
            return;
        }

        Category segmentCategory = DatabaseHolder.INSTANCE.getCategory("SEGMENTE");
        if (segmentCategory == null) {
            return;
        }

        LinearLayout segmentContainer = (LinearLayout) rootView.findViewById(R.id.segment_container);
        segmentContainer.setVisibility(View.VISIBLE);

        // The container starts with only its title view. Once cards are added the child count
        // exceeds one, so a repeated call adds nothing.
        if (segmentContainer.getChildCount() == 1) {
            final TextView segmentTitle = (TextView) segmentContainer.getChildAt(0);
            segmentTitle.setText(segmentCategory.getTitle());

            int shift = segmentKey;
            int segmentKeyNum = 1;

            while (shift != 0) {
                Category category = DatabaseHolder.INSTANCE.getCategory("SEGMENT" + segmentKeyNum);
                // A set bit with no matching category row is skipped. The counter still advances,
                // so later bits keep their own numbers.
                if ((shift & 1) != 0 && category != null) {
                    CardViewBuilder cardBuilder = new CardViewBuilder(inflater, segmentContainer, getResources());
                    cardBuilder.setTexts(category.getTitle());
                    cardBuilder.setImageResource(segmentKeyNum);
                    cardBuilder.setExtraImage(null);
                    segmentContainer.addView(cardBuilder.getRootView());
                }
                shift >>= 1;
                segmentKeyNum++;
            }
        }
    }

    /**
     * Builds a person-list section from VehicleList when the feature is enabled and firstRowLayout
     * is still GONE. secondRowLayout only serves as the inflate parent, because
     * addCollapsibleSection queues the result in pendingSections. populateSections later attaches
     * that queue to firstRowLayout.
     */
    private void addJobSection() {
        if (EyeGuideCFApp.getInstance().isPersonListEnabled() && firstRowLayout.getVisibility() == View.GONE) {
            VehicleList vehicleList = new VehicleList(company.getId());
            ArrayList personList = vehicleList.load(ViewMode.LIST);
            if (personList != null) {
                addCollapsibleSection(secondRowLayout, getString(R.string.kat_headline_personlist), personList);
            }
        }
    }

    /**
     * Prepares a calendar insert for a one-hour appointment starting now, so end = begin +
     * 60*60*1000 = 3,600,000 ms. A calendar id of -1 from SyncManager means no slot is available,
     * and only a toast is shown.
     */
    private void addCalendarEvent() {
        long eventBegin = System.currentTimeMillis();
        long eventEnd = eventBegin + 60 * 60 * 1000;

        long calendarId = SyncManager.getInstance().nextCalendarId();
        if (calendarId != -1) {
            Intent intent = IntentFactory.createInsertEventIntent(
                    company.getTitle(),
                    company.getDescription(),
                    AppUtils.joinPipeSeparated(company.getLocation(), company.getLocationDetail()),
                    eventBegin,
                    eventEnd,
                    calendarId
            );

            // Stores the company id as PrivateTalk state under the calendar id before the intent
            // starts. If the JSON put fails, the error is logged and an empty object is stored
            // instead.
            JSONObject stateBundle = new JSONObject();
            try {
                stateBundle.put("companyId", company.getId());
            } catch (JSONException e) {
                AppLog.logUnknownThrowable(e);
            }
            SyncManager.getInstance().setState(calendarId + "", PrivateTalk.class, stateBundle.toString());

            // If the calendar activity cannot start, the user sees a toast and the error is
            // logged; the exception does not propagate.
            try {
                startIntentSafely(intent);
            } catch (Exception e) {
                Toast.makeText(requireContext(), R.string.calendar_appointment_error, Toast.LENGTH_SHORT).show();
                AppLog.logWarningWithCause("handled exception: ", e);
            }
        } else {
            Toast.makeText(requireContext(), R.string.toast_no_slots_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the company's contact URL, with the tracking key extended by the auth token when one
     * exists. With url "u" and token "t", the tracked parameter is "u/t#kontakt" while the target
     * stays "u#kontakt".
     */
    private void openContactPage() {
        String url = company.getContactUrl();
        String trackParam = url;

        if (EyeGuideCFApp.getInstance().getAuthToken() != null) {
            trackParam += "/" + EyeGuideCFApp.getInstance().getAuthToken();
        }

        Uri uri = AppUris.trackedUrl(trackParam + "#kontakt", company.getContactUrl() + "#kontakt", null);
        listener.openUri(uri);
    }

    /**
     * Resolves the company from the fragment URI and looks up the header, button and gallery
     * views. DeepLinkRouter supplies the item id, and the "track" query parameter gives the
     * source. If no company is found, only the title is applied and all view lookups below are
     * skipped.
     */
    private void bindViews(LayoutInflater factory) {
        String companyId = null;
        String source = null;

        if (getUri() != null) {
            companyId = DeepLinkRouter.getItemId(getUri());
            source = getUri().getQueryParameter("track");
        }

        if (!TextUtils.isEmpty(companyId)) {
            company = DatabaseHolder.INSTANCE.getCompany(companyId);
            // A child company with flag 16 is replaced by its parent record, so the screen shows
            // the parent instead.
            if (company != null && company.hasParent() && company.hasFlag(16)) {
                company = DatabaseHolder.INSTANCE.getCompany(company.getParentId());
            }
        }

        applyTitleFromUri(getUri());

        if (company != null) {
            // Also stored in the inherited lecture field.
            lecture = company;

            // Tracking is skipped when noTracking is set. A quick-link source also counts a click,
            // and any tracking exception is logged so it cannot stop the views from binding.
            if (!noTracking) {
                try {
                    if ("quicklink".equals(source)) {
                        AnalyticsTracker.getInstance().trackQuickLinkClick(company.getId());
                    }
                    AnalyticsTracker.getInstance().trackTypedView(company);
                } catch (Exception e) {
                    AppLog.logUnknownThrowable(e);
                }
            }

            imageContainer = (RelativeLayout) rootView.findViewById(R.id.image_container);

            headerLogoLayout = (LinearLayout) rootView.findViewById(R.id.company_header_logo_layout);
            logoImage = (ImageView) rootView.findViewById(R.id.company_logo_image);

            logoContainer = (ViewGroup) rootView.findViewById(R.id.company_banner_layout);
            bannerImage = (ImageView) rootView.findViewById(R.id.company_banner_image);
            headerCard = (CardView) rootView.findViewById(R.id.company_headercard);
            headerImage = (ImageView) rootView.findViewById(R.id.company_header_image);

            TableLayout infoTable = (TableLayout) rootView.findViewById(R.id.table);
            addOptionButtons(infoTable, company, factory);

            // Each unassigned stand becomes a one-line button row. The title button takes all the
            // weight, the subtitle button is hidden, and a click shows a not-supported toast. The
            // table is made visible only when at least one row was added.
            ArrayList stands = company.getUnassignedStands();
            if (stands != null && !stands.isEmpty()) {
                Iterator iterator = stands.iterator();

                while (iterator.hasNext()) {
                    String elem = (String) iterator.next();
                    LinearLayout layout = (LinearLayout) factory.inflate(R.layout.costum_button, null);

                    Button entry = (Button) layout.findViewById(R.id.custom_button_title);
                    entry.setVisibility(View.VISIBLE);

                    entry.setText(elem);
                    Button button = (Button) layout.findViewById(R.id.custom_button_subtitle);

                    entry.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                    button.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 0));

                    button.setVisibility(View.GONE);

                    entry.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Toast.makeText(requireActivity(), getString(R.string.toast_not_supported), Toast.LENGTH_SHORT).show();
                        }
                    });

                    infoTable.addView(layout);
                }

                infoTable.setVisibility(View.VISIBLE);
            }

            LinearLayout link_layout = (LinearLayout) rootView.findViewById(R.id.company_quicklink_layout);

            addSocialIcons(link_layout, R.id.company_quicklinks, company, factory);

            actionButton = (Button) rootView.findViewById(R.id.companytype_button_details);

            // In slot-booking mode the button is relabelled and shown only when a contact URL
            // exists. Otherwise it is shown when assignments or meeting requests are enabled and
            // meeting requests are not hidden.
            requestPasswordButton = (Button) rootView.findViewById(R.id.company_request_password);
            requestPasswordButton.setOnClickListener(this);

            if (FeatureConfig.isSlotBookingEnabled()) {
                requestPasswordButton.setText(R.string.txt_assign_slot);
                requestPasswordButton.setVisibility(company.getContactUrl() != null ? View.VISIBLE : View.GONE);
            } else {
                requestPasswordButton.setVisibility((EyeGuideCFApp.getInstance().isAssignmentsEnabled() || FeatureConfig.isMeetingRequestEnabled()) && !FeatureConfig.isMeetingRequestHidden() ? View.VISIBLE : View.GONE);
            }

            facebookButton = (Button) rootView.findViewById(R.id.button_facebook);
            twitterButton = (Button) rootView.findViewById(R.id.button_twitter);
            youtubeButton = (Button) rootView.findViewById(R.id.button_youtube);

            searchButton = (Button) rootView.findViewById(R.id.button_smart_search);
            jobsButton = (Button) rootView.findViewById(R.id.button_company_jobs);
            allProductsButton = (Button) rootView.findViewById(R.id.company_button_all_products);
            categoryTitleView = (TextView) rootView.findViewById(R.id.category_title);
            extraDetailButton = (Button) rootView.findViewById(R.id.company_button_more);

            bindActionViews();

            statusText = (TextView) rootView.findViewById(R.id.status_text);
            statusLayout = (LinearLayout) rootView.findViewById(R.id.status_layout);
            linkLayout = (LinearLayout) rootView.findViewById(R.id.gallery_layout);
            gallery = (EyeGuideCFGallery) rootView.findViewById(R.id.image_gallery);

            themesButton = (Button) rootView.findViewById(R.id.company_themes_button);
            themesLayout = (LinearLayout) rootView.findViewById(R.id.themes_layout);
            licenseButton = (Button) rootView.findViewById(R.id.company_licenses_button);
        }
    }

    /**
     * Decodes the company key visual into the header image. On success it shows the banner
     * container, hides the header logo layout and returns true. A missing file hides the banner
     * container, while a file that fails to decode changes nothing. The result decides where
     * showCompanyLogo places the logo.
     */
    private boolean showCompanyImage() {
        if (headerImage != null && company != null) {
            File imageFile = FileStorage.INSTANCE.getKeyVisualFile(company.getKeyVisualName());
            if (imageFile != null) {
                Bitmap bitmap = decodeScaledBitmap(imageFile);
                if (bitmap != null) {
                    headerImage.setImageBitmap(bitmap);
                    showView(headerImage);
                    showView(logoContainer);
                    hideView(headerLogoLayout);

                    return true;
                }
            } else {
                hideView(logoContainer);
            }
        }

        return false;
    }

    /**
     * Places the logo in the banner image when useBanner is true (a key visual was shown), or in
     * the header logo image otherwise, and shows only the matching container. Without a logo file,
     * the chosen image and the header card are hidden, but the container switch below still
     * happens.
     */
    private void showCompanyLogo(boolean useBanner) {
        if (company == null) {
            return;
        }

        File logoFile = FileStorage.INSTANCE.getLogoFile(company.getLogoName());

        ImageView image = useBanner ? bannerImage : logoImage;

        if (logoFile == null || image == null) {
            hideView(image);
            hideView(headerCard);
        } else {
            // The last argument is true only for the header-logo placement.
            addActionButtons(imageContainer, image, logoFile, company.getLogoLink(), !useBanner);
        }

        if (useBanner) {
            hideView(headerLogoLayout);
            showView(logoContainer);
        } else {
            hideView(logoContainer);
            showView(headerLogoLayout);
        }
    }

    /**
     * Builds dialog 9, the category picker that the jobs button requests; any other id goes to the
     * base class.
     */
    @Override
    public Dialog onCreateDialog(int dialogType, Bundle bundle) {
        // Throws IllegalStateException when the fragment is detached, before any dialog is built.
        requireActivity();

        switch (dialogType) {
            case 9: {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle(R.string.titel_category_selection);

                // Titles are taken in list order, so a clicked index maps straight back to the
                // same entry in segmentList.
                int count = segmentList.size();
                String[] titles = new String[count];
                for (int i = 0; i < count; i++) {
                    titles[i] = ((Category) segmentList.get(i)).getTitle();
                }

                builder.setItems(titles, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.cancel();
                        dismissRequest();

                        // The lookup scope is the parent id, falling back to the main id when
                        // there is no parent or it is "-1". The target is the company in that
                        // scope that has the picked category.
                        String category = company.getParentId();
                        if (category == null || category.equals("-1")) {
                            category = company.getMainId();
                        }

                        Uri uri = AppUris.eventUri(DatabaseHolder.INSTANCE.findCompanyId(category, ((Category) segmentList.get(item)).getId()));
                        listener.openUri(uri);
                    }

                });

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }

                });

                // Item clicks and the negative button both call cancel, which routes through this
                // listener, so dismissRequest runs however the dialog is closed.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissRequest();
                    }

                });

                return builder.create();
            }

            default:
                return super.onCreateDialog(dialogType, bundle);
        }
    }

    /**
     * Falls back to the company subtitle only when the base subtitle is empty and a company is
     * loaded.
     */
    @Override
    protected String getSubtitle() {
        String subtitle = super.getSubtitle();

        if (company != null && TextUtils.isEmpty(subtitle)) {
            return company.getSubtitle();
        }

        return subtitle;
    }

    /**
     * Expanded states are restored before the base view is created, so sections built later can
     * read them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreExpandedState(savedInstanceState);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share)
        {
            shareCompany(company);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the layout and keeps the inflater for later card building, then binds the views at
     * once. The hide-keyboard runnable is posted to the current thread's looper, so it runs after
     * this call returns.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_company_detail, container, false);

        this.inflater = inflater;
        webView = (WebView) rootView.findViewById(R.id.webview);

        infoContainer = (LinearLayout) rootView.findViewById(R.id.info_layout);
        headerContainer = (LinearLayout) rootView.findViewById(R.id.header_container);
        firstRowLayout = (LinearLayout) rootView.findViewById(R.id.item_layout);
        secondRowLayout = (LinearLayout) rootView.findViewById(R.id.error_letter_layout);
        actionContainer = (ViewGroup) rootView.findViewById(R.id.action_layout);

        Handler handler = new Handler();
        handler.post(hideKeyboardRunnable);

        bindViews(inflater);

        return rootView;
    }

    @Override
    protected boolean usesToolbar()
    {
        return true;
    }

    /**
     * Turns the loaded lists into views. It dereferences company and productList without null
     * checks, so loading must have set both. Sections guarded by a visibility check build their
     * cards only on the first pass; later passes only reapply the expanded state.
     */
    @Override
    protected void populateSections()
    {
        if (EyeGuideCFApp.getInstance().isAssignmentsEnabled()) {
            LinearLayout assignments_layout = (LinearLayout) rootView.findViewById(
                    R.id.company_assignments);
            addCompanyStatusCard(assignments_layout, AssignmentRepository.loadBrandsFor(company.getId()),
                    R.string.sale_header, R.string.txt_no_assignments);
        }

        if (EyeGuideCFApp.getInstance().getConfig().isEnabled("categoryListEnabled") && !productList.isEmpty()) {
            populateHeaderList(R.id.product_categories, R.id.category_list, productList);
        }

        if (brandList != null && !brandList.isEmpty()) {
            LinearLayout brand_layout = (LinearLayout) rootView.findViewById(R.id.company_brands_layout);
            final AutoCollapseLinearLayout collapsibleLayout = (AutoCollapseLinearLayout) brand_layout.findViewById(R.id.collapsible_brand_layout);
            collapsibleLayout.setToggleListener(new AutoCollapseLinearLayout.CollapseToggleListener(
            ) {

                @Override
                public void onToggle(boolean state) {
                    brandsExpanded = state;
                }

            });

            // Cards are built only while the brand layout is still hidden, so a second pass does
            // not duplicate them.
            if (brand_layout.getVisibility() != View.VISIBLE) {
                brand_layout.setVisibility(View.VISIBLE);

                // Images are used only if at least one brand has an image other than
                // placeholder.png. If every brand uses the placeholder, all cards are text-only.
                // If even one real image exists, every card gets its file, placeholder included.
                boolean hasImages = false;
                for (int i = 0; i < brandList.size(); i++) {
                    if ("placeholder.png".equals(((Brand) brandList.get(i)).getImageName())) {
                        continue;
                    }
                    hasImages = true;
                    break;
                }

                for (int i = 0; i < brandList.size(); i++) {
                    final Brand brand = (Brand) brandList.get(i);
                    CardViewBuilder cardBuilder = new CardViewBuilder(inflater, brand_layout, getResources());
                    cardBuilder.setTexts(brand.getTitle());
                    if (hasImages) {
                        cardBuilder.setImageFile(FileStorage.INSTANCE.getBrandFile(brand.getImageName()));
                    }
                    View view = cardBuilder.getRootView();

                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            listener.openUri(AppUris.mapIdUri(brand.getId()));
                        }

                    });
                    collapsibleLayout.addContentView(view);
                }
            }

            // Applied on every pass, which also restores a state saved before the fragment was
            // recreated.
            collapsibleLayout.setState(brandsExpanded);
        }

        if (themeList != null && !themeList.isEmpty()) {
            final LinearLayout licenseLayout = (LinearLayout) rootView.findViewById(R.id.company_themes_licenses_layout);
            final AutoCollapseLinearLayout collapsibleLayout = (AutoCollapseLinearLayout) licenseLayout.findViewById(R.id.collapsible_brand_themes_layout);
            collapsibleLayout.setToggleListener(new AutoCollapseLinearLayout.CollapseToggleListener(

            ) {

                @Override
                public void onToggle(boolean state) {
                    themesExpanded = state;
                }

            });

            if (licenseLayout.getVisibility() != View.VISIBLE) {
                licenseLayout.setVisibility(View.VISIBLE);

                // Emits a header card whenever the Group object differs, by reference, from the
                // previous pair's. The first header is added as plain content; each later header
                // is preceded by a divider and pinned. Each non-empty theme title then follows as
                // a pinned bullet line. For groups A, A, B this gives header A, two bullets, a
                // divider, header B, one bullet.
                Group lastLicense = null;
                for (int i = 0; i < themeList.size(); i++) {
                    Pair pair = (Pair) themeList.get(i);
                    final Theme theme = (Theme) pair.first;
                    final Group license = (Group) pair.second;
                    CardViewBuilder cardBuilder = new CardViewBuilder(inflater, licenseLayout, getResources(), i+1 < themeList.size());

                    if (license != lastLicense) {
                        if (lastLicense != null) {
                            collapsibleLayout.addContentView(inflater.inflate(R.layout.pinned_view_divider_layout, licenseLayout, false));
                        }

                        cardBuilder.setTexts(license.getTitle());
                        cardBuilder.setImageFile(FileStorage.INSTANCE.getLicenseFile(license.getImageName()));
                        cardBuilder.setExtraImage(null);
                        View cardView = cardBuilder.getRootView();
                        if (lastLicense != null) {
                            collapsibleLayout.addPinnedView(cardView);
                        } else {
                            collapsibleLayout.addContentView(cardView);
                        }

                        // The header card's own divider is hidden.
                        View divider = cardView.findViewById(R.id.view_divider1);
                        divider.setVisibility(View.GONE);

                        lastLicense = license;
                    }

                    String themeTitle = theme.getTitle();
                    if (!TextUtils.isEmpty(themeTitle)) {
                        collapsibleLayout.addPinnedView(createTextView(licenseLayout.getContext(), ("\u2022 " + themeTitle), Color.BLACK));
                    }
                }
            }
            collapsibleLayout.setState(themesExpanded);
        }


        if (jobList != null && !jobList.isEmpty()) {
            final LinearLayout jobLayout = (LinearLayout) rootView.findViewById(R.id.company_jobs_layout);
            final AutoCollapseLinearLayout collapsibleLayout = (AutoCollapseLinearLayout) jobLayout.findViewById(R.id.collapsible_job_layout);
            collapsibleLayout.setToggleListener(new AutoCollapseLinearLayout.CollapseToggleListener(

            ) {

                @Override
                public void onToggle(boolean state) {
                    jobListExpanded = state;
                }

            });

            // Job cards open the job's page URI and, like the other guarded sections, are built
            // only once.
            if (jobLayout.getVisibility() != View.VISIBLE) {
                jobLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < jobList.size(); i++) {
                    final Job job = (Job) jobList.get(i);
                    CardViewBuilder cardBuilder = new CardViewBuilder(inflater, jobLayout, getResources());
                    cardBuilder.setTexts(job.getTitle());
                    cardBuilder.setImageFile(FileStorage.INSTANCE.getJobFile(job.getImageKey()));
                    View view = cardBuilder.getRootView();

                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            listener.openUri(AppUris.pageIdUri(job.getId()));
                        }

                    });
                    collapsibleLayout.addContentView(view);
                }
            }
            collapsibleLayout.setState(jobListExpanded);
        }

        // With exactly one category and a real parent, the category title is shown above the
        // details. If it merely repeats the company title, the title of that category's parent is
        // used instead. For example, company "X" in single category "X" under "Y" shows "Y".
        if (productList.size() == 1 && company.getParentId() != null && !company.getParentId().equals("-1")) {
            String categoryTitle = ((Category) productList.get(0)).getTitle();
            if (categoryTitle != null && categoryTitle.equals(company.getTitle())) {
                Category category = DatabaseHolder.INSTANCE.getCategory(((Category) productList.get(
                        0)).getParentId());
                if (category != null) {
                    categoryTitle = category.getTitle();
                }
            }
            categoryTitleView.setVisibility(View.VISIBLE);
            categoryTitleView.setText(categoryTitle);
        }

        // For brand or supplier records this overrides any text set above. Ids starting with
        // "MARKEN." get the brand-list title, and all others get the supplier-list title.
        if (company.isBrandOrSupplier()) {
            categoryTitleView.setVisibility(View.VISIBLE);
            if (company.getId().startsWith("MARKEN."))
                categoryTitleView.setText(R.string.title_brand_list);
            else
                categoryTitleView.setText(R.string.title_supplier_list);
        }

        // The logo goes into the banner only when the key visual was shown.
        boolean shown = showCompanyImage();

        showCompanyLogo(shown);

        setupHeader(company.getTitle(), company, this);

        allProductsButton.setOnClickListener(this);
        // The all-products button is shown only for child companies. For brand or supplier records
        // it names the parent, falling back to the supplier-list title when the parent is missing.
        if (company.hasParent()) {
            allProductsButton.setVisibility(View.VISIBLE);

            if (company.isBrandOrSupplier()) {
                Company parent = DatabaseHolder.INSTANCE.getCompany(company.getParentId());
                if (parent != null) {
                    allProductsButton.setText(getString(R.string.allproductsonbrandtext) + " " + parent.getTitle());
                } else {
                    allProductsButton.setText(R.string.title_supplier_list);
                }
            }
        }

        addSegmentViews();

        if (!segmentsLoaded) {
            addCategoryLists(segmentList, segmentMap, R.id.company_categories, company, themeOwnerMap);
            segmentsLoaded = true;
        }

        // First counts the company's products. If there are any, it lists the themes linked to
        // them, leaving out ids starting with WV, with the company id bound as the query argument.
        // Each theme becomes a queued collapsible section of its items.
        if (EyeGuideCFApp.getInstance().isProductThemesEnabled()) {
            productCursor = DatabaseHolder.INSTANCE.queryProducts(company.getId());
            int productCount = productCursor.getCount();
            productCursor.close();
            productCursor = null;
            if (productCount > 0) {
                String query = "SELECT ID,TITEL FROM themen WHERE ID NOT LIKE 'WV%' AND ID IN " + "(SELECT DISTINCT thema_id FROM produkte_themen_rel WHERE produkt_id IN (SELECT id FROM produkte WHERE firma_id = ?))";
                Cursor productCursor = Database.getInstance().rawQueryWithArg(query, company.getId());
                if (productCursor != null) {
                    while (productCursor.moveToNext()) {
                        String id = CursorHelper.getString(productCursor, "ID", "");
                        String title = CursorHelper.getString(productCursor, "TITEL", "");

                        // While firstRowLayout is GONE, each theme queues a section. Once the
                        // queued sections make it visible further down, later passes queue none.
                        if (firstRowLayout.getVisibility() == View.GONE) {
                            final ThemeItemLoader productListLoader = new ThemeItemLoader(id, company.getId());
                            ArrayList list = productListLoader.load(ViewMode.LIST);
                            if (list != null)
                                addCollapsibleSection(firstRowLayout, title, list);
                        }
                    }
                    productCursor.close();
                }
            }
        }

        // The search cursor stays open for onClick, which opens a single result directly or a
        // search screen for several. The button appears only when there is at least one row.
        if (EyeGuideCFApp.getInstance().isProductSearchEnabled()) {
            brandCursor = DatabaseHolder.INSTANCE.querySearchableProducts(company.getId());
            int brandCount = brandCursor.getCount();
            if (brandCount > 0) {
                searchButton.setOnClickListener(this);
                searchButton.setVisibility(View.VISIBLE);
            }
        }

        bindThemesAndLicenseButtons();

        if (!TextUtils.isEmpty(company.getPromotionId())) {
            Button button = (Button) rootView.findViewById(R.id.company_promotion_button);
            button.setVisibility(View.VISIBLE);

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The q parameter is read from the fragment URI at click time and passed along
                    // with the promotion id.
                    String queryString = getUri().getQueryParameter("q");

                    Uri uri = AppUris.stringDataUri(company.getPromotionId(), company.getTitle(), queryString);
                    listener.openUri(uri);
                }

            });
        }

        bindTagGroups(inflater, rootView, R.id.info_groups_layout, infoGroupList);

        // Attaches each queued section in queue order and shows firstRowLayout. A visible
        // firstRowLayout stops later passes from queuing more product-theme or person-list
        // sections.
        if (pendingSections != null && !pendingSections.isEmpty()) {
            Iterator iterator = pendingSections.iterator();

            while (iterator.hasNext()) {
                LinearLayout layout = (LinearLayout) iterator.next();
                firstRowLayout.addView(layout);
            }

            pendingSections.clear();
            firstRowLayout.setVisibility(View.VISIBLE);
        }

        gallery.setLongClickable(true);
        gallery.setOnItemClickListener(new GalleryItemClickListener());

        // Shows the gallery block only while its adapter has items, checked again on each data
        // change.
        gallery.setOnDataChangedListener(new EyeGuideCFGallery.OnDataChangedListener()
        {
            @Override
            public void onDataChanged()
            {
                if (gallery.getAdapter().getCount() > 0)
                    linkLayout.setVisibility(View.VISIBLE);
                else
                    linkLayout.setVisibility(View.GONE);
            }
        });

        // A non-empty description is rendered as HTML into the description section; otherwise the
        // info area is hidden.
        if (!TextUtils.isEmpty(company.getDescription())) {
            setInfoVisible(true);
            showHtml(company.getDescription(), R.id.section_description);
        } else {
            setInfoVisible(false);
        }

        productsButton = bindActionButton(company.getProductsLink(), R.id.button_products, this);
        contactButton = bindActionButton(company.getEmail(), R.id.button_contact, this);
        brochureButton = bindActionButton(company.getBrochureUrl(), R.id.button_brochure, this);
        // The share button gets a text argument only when contact export is enabled, and null
        // otherwise.
        shareButton = bindActionButton(company.isContactExportEnabled() ? getString(R.string.detail_share_disabled) : null, R.id.button_share, this);
        mapButton = bindActionButton(company.getMapUrl(), R.id.button_map, this);
        websiteButton = bindActionButton(company.getWebsite(), R.id.button_website, this);
        videoButton = bindActionButton(company.getPhone(), R.id.button_video, this);
        favoriteButton = (Button) getView().findViewById(R.id.toggle_favorite);

        // This button is shown only when the camera feature is on, the camera is allowed and the
        // device has a camera. Its click asks for camera permission.
        if (EyeGuideCFApp.getInstance().isCameraFeatureEnabled()
                && EyeGuideCFApp.getInstance().isCameraAllowed()
                && IntentFactory.hasCamera(EyeGuideCFApp.getInstance())) {
            favoriteButton.setVisibility(View.VISIBLE);
            favoriteButton.setOnClickListener(this);
        } else {
            favoriteButton.setVisibility(View.GONE);
        }

        bindSocialLinks(company);
        bindTags(company);

        // Link buttons are inserted just after the contact button in the same parent, at its index
        // plus one.
        ViewGroup actionLayout = (ViewGroup) contactButton.getParent();

        int idx = actionLayout.indexOfChild(contactButton);
        addLinkButtons(actionLayout, idx + 1, company);

        bindFooter(inflater);
    }

    @Override
    protected String getCompanyTitle()
    {
        return company != null ? company.getTitle() : null;
    }

    @Override
    protected String getDefaultTitle()
    {
        return EyeGuideCFApp.getInstance().getAppTitle();
    }

    /**
     * Runs the base loading, then fills the list fields that populateSections reads. bindViews
     * must already have resolved the company, since its id is read without a null check. Lists for
     * disabled features stay null. addJobSection queues its section here, before populateSections
     * attaches the queue.
     */
    @Override
    protected void loadData() throws Exception
    {
        super.loadData();

        productList = DatabaseHolder.INSTANCE.getCompanyCategories(company.getId());

        if (EyeGuideCFApp.getInstance().isBrandsEnabled()) {
            brandList = DatabaseHolder.INSTANCE.getBrands(company.getId());
        }

        if (EyeGuideCFApp.getInstance().isInfoGroupsEnabled()) {
            infoGroupList = AssignmentRepository.loadRelated(company.getId());
        }

        if (EyeGuideCFApp.getInstance().isLecturesEnabled()) {
            lectureList = AssignmentRepository.loadLectures(company.getId());
        }

        loadSegments();
        loadBrands();
        loadProducts();
        addJobSection();
    }

    /**
     * Splits the pipe-separated keyword string into file names, so "a.pdf|b.pdf" gives two
     * entries. Null or empty keywords give null.
     */
    @Override
    String[] getFileNames() {
        if ((company.getKeywords() != null) && (company.getKeywords().length() > 0)) {
            return company.getKeywords().split("\\|");
        } else {
            return null;
        }
    }

    @Override
    File getLocalFile(String key) {
        return FileStorage.INSTANCE.getExhibitorFile(key);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        getView().invalidate();
    }

    /**
     * Builds a name from the main id and the current formatted time, in the form
     * dbf_<mainId>_<time>.jpg.
     */
    @Override
    protected String getResourceFileName()
    {
        return "dbf_" + company.getMainId() + "_" + AppUtils.formatNow() + ".jpg";
    }

    /**
     * Uses the same pipe split as getFileNames, applied to the tag names; null or empty tags give
     * null.
     */
    @Override
    String[] getTagList() {
        if ((company.getTagNames() != null) && (company.getTagNames().length() > 0)) {
            return company.getTagNames().split("\\|");
        } else {
            return null;
        }
    }

    /**
     * Saves all four expanded-state entries under the keys that restoreExpandedState reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(PRODUCTS_EXPANDED_KEY, sectionExpandedStates);
        outState.putBoolean(BRANDS_EXPANDED_KEY, brandsExpanded);
        outState.putBoolean(THEMES_LICENSE_EXPANDED_KEY, themesExpanded);
        outState.putBoolean(JOB_LIST_EXPANDED_KEY, jobListExpanded);
    }

    /**
     * Called back by the RequestErrorDialog shown in onClick; finishing it continues to the
     * contact page.
     */
    @Override
    public void onCompleted() {
        openContactPage();
    }

    @Override
    String[] getCategoryNames() {
        return null;
    }

    /**
     * Closes the search cursor that has stayed open since populateSections.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (brandCursor != null) {
            brandCursor.close();
            brandCursor = null;
        }
    }

    @Override
    public void onError(Exception error, int requestCode) {
    }

    /**
     * Dispatches clicks by comparing the view against the stored button references. Branches that
     * only navigate leave intent null and still reach startIntentSafely at the end. Only the
     * brochure and camera branches return early.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        Intent intent = null;
        if (v.equals(actionButton)) {
            openEntry(company, company.getDetailType());
        }
        else if (v.equals(productsButton)) {
            openUrl(company.getProductsLink());
        }
        else if (v.equals(contactButton)) {
            intent = mailIntent(company.getEmail());
        }
        else if (v.equals(brochureButton)) {
            openUrl(company.getBrochureUrl());
            return;
        }
        else if (v.equals(mapButton)) {
            intent = createWebIntent(company.getMapUrl());
        }
        else if (v.equals(websiteButton)) {
            intent = createWebIntent(company.getWebsite());
        }
        else if (v.equals(allProductsButton)) {
            Uri uri = AppUris.eventUri(company.getParentId());
            listener.openUri(uri);
        }
        else if (v.equals(jobsButton)) {
            // Opens the category picker that onCreateDialog builds for id 9.
            requestDialog(9);
        }
        else if (v.equals(facebookButton) || v.equals(twitterButton) || v.equals(youtubeButton)) {
            Button pressedButton = (Button) v;
            // The button tag holds the persistent id, which is sent along with the button text and
            // the company id.
            String id = (String) pressedButton.getTag();
            Uri uri = AppUris.schemeAuthorityUri(EyeGuideCFApp.getInstance().uriScheme, EyeGuideCFApp.getInstance().uriAuthority, new String[]{
                "title", "persistentId", "companyId"
            }, new String[]{
                pressedButton.getText().toString(), id, company.getId()});

            listener.openUri(uri);
        }
        else if (v.equals(searchButton)) {
            if (brandCursor != null) {
                // A single searchable row opens that record directly when its ID is non-empty. Any
                // other count opens the free-text search scoped to this company.
                if (brandCursor.getCount() == 1) {
                    brandCursor.moveToFirst();
                    String id = brandCursor.getString(AppUtils.getColumnIndexIgnoreCase(brandCursor, "ID"));
                    if (!TextUtils.isEmpty(id)) {
                        Uri uri = AppUris.exhibitorIdUri(id);
                        listener.openUri(uri);
                    }
                } else {
                    Uri uri = AppUris.appUriWithKey(EyeGuideCFApp.getInstance().hostNews, new String[]{
                        "title", "companyId", "companyHeaderId"
                    }, new String[]{
                        requireActivity().getString(R.string.suchtext_freitext), company.getId(), company.getId()
                    });

                    listener.openUri(uri);
                }
            }
        }
        else if (v.equals(videoButton)) {
            intent = telIntent(company.getPhone());
        }
        else if (v.equals(requestPasswordButton)) {
            // Slot booking needs an auth token. With a token, the contact page opens directly;
            // without one, RequestErrorDialog is shown and onCompleted opens the page later.
            // Otherwise calendar permission is requested with code 2, which onPermissionGranted
            // handles.
            if (FeatureConfig.isSlotBookingEnabled()) {
                if (EyeGuideCFApp.getInstance().getAuthToken() != null) {
                    openContactPage();
                } else {
                    RequestErrorDialog dialog = new RequestErrorDialog();
                    dialog.setCallback(this);
                    dialog.show(requireActivity().getSupportFragmentManager(), "appreqpassworddialog");
                }
            } else {
                PermissionHelper.requestCalendarPermissions(this, 2, -1);
            }
        }
        else if (v.equals(shareButton)) {
            intent = IntentFactory.createContactIntentFromRecord(company);
            AnalyticsTracker.getInstance().trackItemExport(company);
        }
        else if (v.equals(favoriteButton)) {
            PermissionHelper.requestCameraPermission(this, -1);
            return;
        }

        startIntentSafely(intent);
    }

    /**
     * Code 2 comes from the calendar permission request in onClick and leads to addCalendarEvent;
     * any other code goes to the base class.
     */
    @Override
    public void onPermissionGranted(int requestCode)
    {
        if (requestCode == 2) {
            addCalendarEvent();
        } else
            super.onPermissionGranted(requestCode);
    }

    /**
     * Preloading is allowed only while no load is running.
     */
    @Override
    protected boolean shouldPreload()
    {
        return !loading;
    }

    /**
     * Builds one collapsible section with a card per item and queues it in pendingSections instead
     * of attaching it; scrollLayout only supplies the inflate layout parameters. An empty list
     * adds nothing. Items must be ProductEntity: Vehicle entries take their image from
     * DocumentRowHolder, and all others from AvatarRowHolder.
     */
    protected void addCollapsibleSection(LinearLayout scrollLayout, final String title, List itemList)
    {
        if (itemList.isEmpty()) {
            return;
        }

        LayoutInflater factory = LayoutInflater.from(requireContext());
        LinearLayout entityLayout = (LinearLayout) factory.inflate(R.layout.collapsible_section_layout, scrollLayout, false);

        final AutoCollapseLinearLayout collapsibleLayout = (AutoCollapseLinearLayout) entityLayout.findViewById(R.id.collapsible_layout);
        collapsibleLayout.setToggleListener(new AutoCollapseLinearLayout.CollapseToggleListener() {

            @Override
            public void onToggle(boolean state) {
                // Recorded by title, so a state saved under PRODUCTS_EXPANDED_KEY matches the
                // section when it is rebuilt.
                sectionExpandedStates.put(title, state);
            }

        });

        entityLayout.setVisibility(View.VISIBLE);

        SectionHeaderView headerView = (SectionHeaderView) entityLayout.getChildAt(0);
        headerView.setTitle(title, TextView.BufferType.NORMAL);

        int i = 0;

        for (final ProductEntity entity : (List<ProductEntity>) itemList) {
            i++;

            // i is incremented first, so the last argument is true for every card except the last;
            // three items give true, true, false.
            CardViewBuilder cardBuilder = new CardViewBuilder(factory, collapsibleLayout, getResources(), i < itemList.size());
            cardBuilder.setTexts(entity.getTitle());

            cardBuilder.setImageFile(entity instanceof Vehicle ? DocumentRowHolder.resolveDocumentFile((Vehicle) entity) : AvatarRowHolder.resolveImageFile(entity));

            View view = cardBuilder.getRootView();

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // getItemUri may return null, in which case the click does nothing.
                    Uri uri = getItemUri(entity);
                    if (uri != null) {
                        listener.openUri(uri);
                    }
                }

            });
            collapsibleLayout.addContentView(view);
        }

        // A section with no stored state starts collapsed.
        Boolean result = (Boolean) sectionExpandedStates.get(title);
        collapsibleLayout.setState(result != null ? result.booleanValue() : false);

        pendingSections.add(entityLayout);
    }

}
