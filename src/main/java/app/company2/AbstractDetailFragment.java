/*
 * Base for detail screens that show one agenda or exhibit entity on top of a web fragment, with
 * shared builders for titles, galleries, category sections with breadcrumbs, stand buttons, person
 * and lecture lists, downloads, social links and HTML bodies in a WebView. The shown entity lives
 * in either `item` (a FlaggedEntity) or `lecture` (an Exhibit), and most methods branch on `item`
 * first. Section expansion, the pending photo path and the scroll offset are written in
 * onSaveInstanceState and read back in onCreateView. Taking a photo runs onOptionsItemSelected,
 * then a permission request, onPermissionGranted, prepareShareFile and finally onActivityResult. A
 * download runs startDownload, then DownloadTask, then onDownloadFinished.
 */
package app.company2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import app.agenda.Lecture;
import app.agenda.PrivateTalk;
import app.agenda.TopicGroup;
import app.model.AssignmentRepository;
import app.db.DatabaseHolder;
import app.ui.ThemeAttributes;
import app.db.query.Stand;
import app.download.Download;
import app.exhibit.Brand;
import app.exhibit.Category;
import app.exhibit.Company;
import app.exhibit.Entry;
import app.exhibit.Exhibit;
import app.exhibit.Exhibitable;
import app.exhibit.ExhibitorSummary;
import app.exhibit.FloorPlan;
import app.exhibit.HasRelatedItems;
import app.exhibit.HasSocialLinks;
import app.exhibit.PressInfo;
import app.exhibit.Product;
import app.exhibit.SocialLink;
import app.exhibit.VehicleCategory;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.job.Job;
import app.link.ActionLink;
import app.model.FlaggedEntity;
import app.model.Item;
import app.model.MultiValueItem;
import app.oauth.DownloadsDatabase;
import app.oauth.NavigationManager;
import app.oauth.SyncManager;
import app.sorting.SortingComparator;
import app.task.ItemGalleryTask;
import app.task.ItemTitleTask;
import app.task.TopicGalleryTask;
import app.task.TopicTitleTask;
import app.ui.SettingsStore;
import app.util.AnalyticsTracker;
import app.util.AppUris;
import app.util.AppUtils;
import app.util.CardViewBuilder;
import app.util.DisplayUtils;
import app.util.FontUtils;
import app.util.HtmlUtils;
import app.util.HttpUtils;
import app.util.IntentFactory;
import app.util.PermissionBase;
import app.util.PermissionHelper;
import app.util.PropertyListMap;
import app.web.BaseWebFragment;
import app.web.BaseWebViewClient;
import contacts.LookupPerson;
import contacts.Person;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.AutoCollapseLinearLayout;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.SectionHeaderView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractDetailFragment extends BaseWebFragment implements View.OnClickListener, SettingsStore {

    /**
     * Drawable state sets; a negated attribute id matches a view that is not in that state, so
     * STATE_DISABLED matches views whose enabled state is off.
     */
    static final int[] STATE_DISABLED = { -android.R.attr.state_enabled };
    static final int[] STATE_FOCUSED = { android.R.attr.state_focused };
    static final int[] STATE_ACTIVATED = { android.R.attr.state_activated };
    static final int[] STATE_PRESSED = { android.R.attr.state_pressed };
    static final int[] STATE_CHECKED = { android.R.attr.state_checked };
    static final int[] STATE_SELECTED = { android.R.attr.state_selected };
    static final int[] STATE_PRESSED_NOT_FOCUSED = { -android.R.attr.state_pressed, -android.R.attr.state_focused };

    /**
     * Bundle keys shared by onSaveInstanceState and onCreateView; renaming one on only one side
     * silently loses that piece of state when the fragment is recreated.
     */
    protected final String expandedGroupsKey = "merchgroupExpanded";
    protected final String themesExpandedKey = "themesExpanded";
    protected final String lastFileKey = "lastFile";
    protected final String scrollYKey = "scrollY";

    /**
     * Entity being shown when it is a FlaggedEntity; when this is null, onActivityResult,
     * onDownloadFinished and openHomepage fall back to `lecture`, so at least one of the two must
     * be set.
     */
    protected FlaggedEntity item;
    /**
     * Holds the Exhibit being shown; sync calls pass `getType().getEntityClass()` for it instead
     * of a plain type.
     */
    protected Exhibit lecture;

    protected LinearLayout linkLayout;
    protected EyeGuideCFGallery gallery;

    protected LayoutInflater inflater;
    /**
     * Absolute path of the photo file being captured; set by prepareShareFile before the camera
     * starts, kept in the bundle so it survives recreation, and cleared in onActivityResult once
     * used.
     */
    protected String lastFilePath;
    protected View rootView;
    /**
     * Main-thread handler created in onCreateView; restoreScrollPosition posts through it, so it
     * is null before the view exists.
     */
    protected Handler handler;
    /**
     * Id of the last chosen options item; getPreferences picks the transition animation set from
     * it.
     */
    protected int selectedMenuItemId;
    /**
     * Scroll offset to restore; -1 means nothing to restore and restoreScrollPosition skips any
     * value that is not positive.
     */
    protected int savedScrollY = -1;
    /**
     * `atTop` is true while the scroll offset is above the bottom of descriptionView;
     * `htmlLoading` is true from showHtmlIn until the page reports finished, and keeps
     * savedScrollY alive for a later retry.
     */
    protected boolean atTop = false, htmlLoading = false;

    protected Button locationButton, favButton;
    protected TextView titleView, descriptionView;

    protected LinearLayout contentLayout;

    /**
     * Expansion state of the theme list, shared by both populateHeaderList variants and written by
     * their toggle listeners.
     */
    private boolean themesExpanded;

    /**
     * Passed through to AppUtils.scrollToYPosition when the scroll offset is restored.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = null;
    /**
     * Maps category id to Boolean expanded; toggles in addSection write it and the section build
     * reads it back. It is a HashMap so it can go into the bundle as Serializable.
     */
    private HashMap expandedGroups = new HashMap();
    /**
     * Null until addLinkButtons first runs; once set, later calls do nothing, so the link buttons
     * are added only once per fragment instance.
     */
    private List extraButtons = null;

    /**
     * Downloads rendered by populateDownloads into downloadContainer; both must be set for
     * anything to show.
     */
    protected List downloadList;
    /**
     * Download waiting on the storage permission for API levels below Q; onPermissionGranted
     * starts it and clears it. Only one is held, so a second request replaces the first.
     */
    private Download pendingDownload;
    protected ViewGroup downloadContainer;
    protected WebView webView;

    protected boolean loading = false;
    /**
     * When set, onCreateView does not install the scroll listener that moves the description into
     * the title.
     */
    private String sharedElementName;

    /**
     * Hides the soft keyboard using rootView's window token; it does nothing when the fragment is
     * detached, the service is missing or rootView is null, so it can be posted at any time.
     */
    protected final Runnable hideKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    View view = rootView;
                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        }
    };

    @Override
    public void configureMenu(Menu menu) {
        updateMenuVisibility(menu);

        boolean prev = !FeatureConfig.isKioskTimeoutSet();
        boolean photo = EyeGuideCFApp.getInstance().getPhotoEnabled() && IntentFactory.hasCamera(EyeGuideCFApp.getInstance()) && !FeatureConfig.isKioskTimeoutSet();
        boolean onlineContent = !FeatureConfig.isKioskTimeoutSet();

        int numActions = (prev ? 1 : 0) + (photo ? 1 : 0);
        if (onlineContent) {
            numActions++;
        }

        menu.findItem(R.id.settings).setVisible(prev);
        menu.findItem(R.id.takePhoto).setVisible(photo);
        menu.findItem(R.id.onlinecontent).setVisible(onlineContent);

        if (FeatureConfig.isPagingEnabled()) {
            if (numActions >= 3) {
                menu.findItem(R.id.settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menu.findItem(R.id.takePhoto).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menu.findItem(R.id.onlinecontent).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

        }
    }

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment
     * from saved state.
     */
    public AbstractDetailFragment() {

    }

    /**
     * Creates the media file named by the subclass and records its path before the camera starts,
     * so onActivityResult can find the image; on IOException the error is logged and no capture
     * starts.
     */
    private void prepareShareFile() {
        try {
            File f = FileStorage.INSTANCE.getMediaFile(getResourceFileName(), false);
            lastFilePath = f.getAbsolutePath();
            IntentFactory.capturePhotoTo(this, f);
        } catch (IOException e) {
            AppLog.logUnknownThrowable(e);
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        if (requestCode == PermissionBase.ACTION_PERMISSION_CAMERA) {
            prepareShareFile();
        } else if (requestCode == 7 && pendingDownload != null) {
            new DownloadTask().execute(new Download[] { pendingDownload });
            pendingDownload = null;
        } else super.onPermissionGranted(requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logInfo(getClass().getSimpleName() + " onActivityResult");
        if (requestCode == 99) {
            getActivity();

            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(lastFilePath) && new File(lastFilePath).exists()) {
                // `item` wins when both are set; the else branch dereferences `lecture`, so one of
                // them must be non-null.
                if (item != null) {
                    SyncManager.getInstance().setFavorite(item.getKey(), item.getType(), item.getTitle(), lastFilePath);
                    lastFilePath = null;
                    if (item.isVisible()) {
                        int pos = item.getPosition();

                        // setState runs only when both the 4 bit and the 8 bit of the position are
                        // clear. Example: position 5 has the 4 bit set, so it is skipped; position
                        // 2 has neither, so it runs.
                        if ((pos & 4) == 0 && (pos & 8) == 0) {
                            SyncManager.getInstance().setState(item.getKey(), item.getType(), item.getDisplayTitle());
                        }
                    }
                    loadLectureGallery(item);
                } else {
                    SyncManager.getInstance().setFavorite(lecture.getKey(), lecture.getType().getEntityClass(), lecture.getTitle(), lastFilePath);
                    lastFilePath = null;

                    if (lecture.isVisible()) {
                        int m = lecture.getCachedCount();

                        if ((m & 4) == 0 && (m & 8) == 0) {
                            SyncManager.getInstance().setState(lecture.getKey(), lecture.getType().getEntityClass(), lecture.getTitle());
                        }
                    }
                    loadCompanyGallery(lecture);
                }
            }
        }
    }

    /**
     * Passes a null comment, which for a Job makes shareText first pull the page text out of the
     * WebView.
     */
    protected void shareItem(FlaggedEntity item) {
        this.shareText(item, null);
    }

    /**
     * Builds plain text and offers it through an ACTION_SEND chooser. A Lecture fills the lecture
     * template; a Job joins description, company name, page text, URL and note with blank lines.
     * Any other type leaves the text empty, and nothing is sent.
     */
    protected void shareText(FlaggedEntity item, String comment) {
        if (item != null) {
            PropertyListMap config = EyeGuideCFApp.getInstance().getSettings();
            String text = "";
            String textTemplate = config.getStringOr("defaultLectureTemplate", "");
            EyeGuideCFApp.getInstance().getSettings().getStringOr("defaultCompanyTemplate", "");
            String note = SyncManager.getInstance().getNote(item.getKey(), item.getClass());
            if (item instanceof Lecture) {
                Lecture lecture = (Lecture) item;

                textTemplate = textTemplate.replace("$(TITLE)", lecture.getTitle());
                // An empty room falls back to the location label, so $(LOCATION) is filled either
                // way.
                String room = lecture.getRoom();
                if (TextUtils.isEmpty(room)) {
                    room = lecture.getLocationLabel();
                }
                textTemplate = textTemplate.replace("$(LOCATION)", room);
                // If formatting the begin date throws, the share still goes ahead; whichever of
                // $(DATE) and $(TIME) was not yet replaced stays in the text as a literal
                // placeholder.
                try {
                    Date date = lecture.getBeginDate();

                    textTemplate = textTemplate.replace("$(DATE)", AppUtils.formatLocalDate(date));
                    textTemplate = textTemplate.replace("$(TIME)", AppUtils.formatTime(date));
                } catch (Exception ex) {

                }
                // $(NOTE) is always removed: it becomes the stored note or the empty string.
                if (!TextUtils.isEmpty(note)) {
                    textTemplate = textTemplate.replace("$(NOTE)", note);
                } else {
                    textTemplate = textTemplate.replace("$(NOTE)", "");
                }
                text = textTemplate;
            } else if (item instanceof Job) {
                Job job = (Job) item;
                text = job.getDescription();

                app.company.Company i = job.getCompany();

                if (i != null) {
                    text += "\n\n" + i.getName();
                }
                // Two passes: with no comment yet, the body text is read from the WebView by
                // JavaScript and shareText runs again with it, using "" instead of null. Because
                // "" is non-null, the second pass goes on to build and send, and the return stops
                // the first pass from sending too. This needs webView to be non-null.
                if (comment == null) {
                    webView.getSettings().setJavaScriptEnabled(true);

                    webView.evaluateJavascript(
                            "(function() { return (document.getElementsByTagName('BODY')[0].innerText); })();",
                            new ValueCallback() {

                                @Override
                                public void onReceiveValue(Object value) {
                                    // evaluateJavascript hands back a JSON-encoded string, so it
                                    // is decoded first; escaped line breaks that remain as
                                    // backslash-n are then turned into real newlines, for example
                                    // "a\\nb" becomes "a", a newline, then "b".
                                    String str = HtmlUtils.decodeJsString((String) value);
                                    // unescape line breaks
                                    if (str != null) {
                                        str = str.replaceAll("\\\\n", "\n");
                                    }
                                    shareText(job, str == null ? "" : str);
                                }

                            });
                    return;
                }

                if (!TextUtils.isEmpty(comment)) {
                    text += "\n\n" + comment;
                }
                String url = job.getUrl();

                if (url != null) {
                    text += "\n\n" + url;
                }
                if (!TextUtils.isEmpty(note)) {
                    text = text + "\n\n" + note;
                }
            }

            // A type with no branch, or an empty template or description, leaves the text empty
            // and no chooser opens.
            if (!TextUtils.isEmpty(text)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);

                intent.setType("text/plain");
                getActivity().startActivity(Intent.createChooser(intent, "Teilen..."));
            }
        }
    }

    /**
     * File URL of the web content directory with a trailing slash; showHtmlIn uses it as the base
     * URL, so relative images and scripts in the HTML resolve inside that directory.
     */
    public static String getResourceBaseUrl() {
        return "file://" + de.teldatix.android.eyeguidecf.FileStorage.INSTANCE.getWebContentDir(true).getAbsolutePath() + "/";
    }

    /**
     * Subclass supplies the media file name used when a photo is captured for the current entity.
     */
    protected abstract String getResourceFileName();

    /**
     * A Company fills its template with note, title, "hall stand" as the location, and its web
     * address (or "" when none). Product and Brand share only their title; PressInfo shares its
     * title and info on two lines. Other types send nothing.
     */
    protected void shareCompany(Exhibit item) {
        if (item != null) {
            PropertyListMap config = EyeGuideCFApp.getInstance().getSettings();
            String text = "";
            String textTemplate = config.getStringOr("defaultCompanyTemplate", "");
            String note = SyncManager.getInstance().getNote(item.getKey(), item.getType().getEntityClass());
            if (item instanceof Company) {
                Company company = (Company) item;

                if (!TextUtils.isEmpty(note)) {
                    textTemplate = textTemplate.replace("$(NOTE)", note);
                } else {
                    textTemplate = textTemplate.replace("$(NOTE)", "");
                }

                // `text` briefly holds the web address only so it can be put into $(WEB); it is
                // replaced by the filled template on the next statement.
                if (company.getWeb() != null) text = company.getWeb();

                text = textTemplate
                        .replace("$(TITLE)", company.getTitle())
                        .replace("$(LOCATION)", company.getHall() + " " + company.getStand())
                        .replace("$(WEB)", text);
            } else if (item instanceof Product) {
                text = ((Product) item).getTitle();
            } else if (item instanceof Brand) {
                text = ((Brand) item).getTitle();
            } else if (item instanceof PressInfo) {
                PressInfo i = (PressInfo) item;
                text = i.getTitle() + "\n" + i.getInfo();
            }

            if (!TextUtils.isEmpty(text)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);

                intent.setType("text/plain");
                getActivity().startActivity(Intent.createChooser(intent, "Teilen..."));
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return FeatureConfig.isNavigationFragment(this);
    }

    /**
     * Background task that fills titleView and contentLayout for a FlaggedEntity; both views must
     * exist before it runs.
     */
    protected void loadDetailsAsync(FlaggedEntity item) {
        new ItemTitleTask(titleView, contentLayout).execute(new FlaggedEntity[] { item });
    }

    /**
     * Exhibit counterpart of loadDetailsAsync, writing into the same two views.
     */
    protected void loadCompanyAsync(Exhibit item) {
        new TopicTitleTask(titleView, contentLayout).execute(new Exhibit[] { item });
    }

    /**
     * Sets the favorite icon only while favButton is clickable; setTextButton makes it unclickable
     * for entities that are not visible, and such calls just log a warning.
     */
    protected void setFavoriteStatus(FlaggedEntity item, Integer pos) {
        if (favButton.isClickable()) {
            AppUtils.setButtonDrawables(favButton, AppUtils.getMenuIconResId(item, pos), 0, 0, 0);
        } else {
            AppLog.logWarning("setting fav status on non-favorable entity");
        }
    }

    /**
     * Same as setFavoriteStatus but takes the list icon for an Exhibitable.
     */
    protected void setFavoriteStatusForGroup(Exhibitable item, Integer pos) {
        if (favButton.isClickable()) {
            AppUtils.setButtonDrawables(favButton, AppUtils.getListIconResId(item, pos), 0, 0, 0);
        } else {
            AppLog.logWarning("setting fav status on non-favorable entity");
        }
    }

    void setLogo(ImageView view, File f) {
        setLogoFile(view, f, true);
    }

    /**
     * A null decode result leaves the previous image in place, but the layout parameters are still
     * applied when requested.
     */
    void setLogoFile(ImageView view, File f, boolean applyLayoutParams) {
        Bitmap bm = decodeScaledBitmap(f);

        applyLogoBitmap(view, bm, applyLayoutParams);

    }

    void setLogoBitmap(ImageView view, Bitmap bitmap) {
        applyLogoBitmap(view, bitmap, true);
    }

    @Override
    public void setLoading(boolean b) {
        this.loading = b;
    }

    @Override
    public void setSharedElementName(String s) {
        sharedElementName = s;
    }

    /**
     * Returns a menu resource rather than a layout; configureMenu and updateMenuVisibility look up
     * their item ids in this menu.
     */
    @Override
    public int getLayoutResId() {
        return R.menu.menu_detail;
    }

    /**
     * A null bitmap keeps whatever image the view already shows. With applyLayoutParams the view
     * becomes full width with wrapped height and 15-pixel side margins in raw pixels, not dp; any
     * exception from setting the parameters is logged and ignored.
     */
    void applyLogoBitmap(ImageView view, Bitmap bitmap, boolean applyLayoutParams) {

        Log.d("DetailsFragment", "setLogoBitmap " + view + " " + bitmap);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }

        if (applyLayoutParams) {
            try {
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                layoutParams.setMargins(15, 0, 15, 0);
                view.setLayoutParams(layoutParams);
            } catch (Exception e) {
                AppLog.logUnknownThrowable(e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new Handler(Looper.getMainLooper());
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(scrollYKey) && rootView instanceof NestedScrollView) {
                savedScrollY = savedInstanceState.getInt(scrollYKey);
            }

            if (savedInstanceState.containsKey(expandedGroupsKey)) {
                Serializable obj = savedInstanceState.getSerializable(expandedGroupsKey);

                if (obj != null && obj instanceof HashMap) {
                    expandedGroups = (HashMap) obj;
                }
            }

            if (savedInstanceState.containsKey(themesExpandedKey)) {
                this.themesExpanded = savedInstanceState.getBoolean(themesExpandedKey);
            }

            lastFilePath = savedInstanceState.getString(lastFileKey);
        }

        if (isPreloadNeeded()) {
            ((ViewGroup) rootView).getChildAt(0).setVisibility(View.GONE);
        }
        // descriptionView must already be set when this runs, or no listener is added. Once the
        // scroll passes the description's bottom edge its text becomes the title, and scrolling
        // back clears it. Example: with that edge at 400, scrollY 401 sets the title and scrollY
        // 400 clears it.
        if (descriptionView != null && sharedElementName == null && rootView instanceof NestedScrollView) {
            final NestedScrollView scrollView = (NestedScrollView) rootView;
            atTop = true;
            scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {

                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (atTop) {
                        if (scrollY > getOffsetBottom(descriptionView)) {
                            atTop = false;
                            updateTitle(descriptionView.getText().toString());
                        }
                    } else {
                        if (scrollY <= getOffsetBottom(descriptionView)) {
                            atTop = true;
                            updateTitle("");
                        }
                    }
                }
            });
        }
        return rootView;
    }

    /**
     * Bottom edge of a view in rootView coordinates: its own bottom plus the top offsets of every
     * ancestor below rootView. Example: bottom 120 inside a parent at top 300, which sits directly
     * in rootView, gives 420.
     */
    private int getOffsetBottom(View item) {
        if (item == null) {
            return 0;
        } else if (item.getParent() == rootView) {
            return item.getBottom();
        } else {
            return item.getBottom() + getOffsetTop((View) item.getParent());
        }
    }

    /**
     * The recursion stops at a direct child of rootView, whose own top is already in root
     * coordinates; a null view counts as 0.
     */
    private int getOffsetTop(View item) {
        if (item == null) {
            return 0;
        } else if (item.getParent() == rootView) {
            return item.getTop();
        } else {
            return item.getTop() + getOffsetTop((View) item.getParent());
        }
    }

    /**
     * Only positive offsets are restored. The scroll is posted to the handler instead of run
     * inline. savedScrollY is kept while HTML is still loading so onPageFinished can try again
     * once the page has its full height. getView() must be a NestedScrollView.
     */
    protected void restoreScrollPosition() {
        if (savedScrollY > 0) {
            final NestedScrollView scrollView = (NestedScrollView) getView();
            if (scrollView != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.scrollToYPosition(scrollView, globalLayoutListener, 0, savedScrollY);
                        if (!htmlLoading) {
                            savedScrollY = -1;
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean isSplashAllowed() {
        return false;
    }

    /**
     * The local file is shown at once, with the progress bar, when the load starts. The remote
     * copy, whose URL is built from the file name, base and timestamp, then replaces it and the
     * bar is hidden. On failure the bar becomes invisible and the local image stays. The container
     * must hold R.id.progressbar.
     */
    protected void applyImage(final View container, final ImageView target, String base, File imageFile, String ts, final boolean applyMargins) {
        String url = buildImageUrl(imageFile.getName(), base, ts);

        Glide.with(this)
                .downloadOnly()
                .load(url)
                .into(new CustomTarget() {

            public void onImageLoaded(File resource, Transition transition) {
                setLogoFile(target, resource, applyMargins);
                container.findViewById(R.id.progressbar).setVisibility(View.GONE);
            }

            @Override
            public void onLoadFailed(Drawable placeholder) {
                container.findViewById(R.id.progressbar).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadStarted(Drawable errorDrawable) {
                container.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
                setLogoFile(target, imageFile, applyMargins);
            }

            @Override
            public void onResourceReady(Object resource, Transition transition) {
                onImageLoaded((File) resource, transition);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        selectedMenuItemId = item.getItemId();

        if (item.getItemId() == R.id.previous) {
            int pos = listener.getCurrentPosition();
            int idx = pos - 1;

            while (idx > 0) {
                Item itm = (Item) listener.getAdapter().getItem(idx);

                if (itm.isTemporary()) {
                    break;
                }
                idx--;
            }
            openListItem(listener.getAdapter(), idx);
            return true;
        } else if (item.getItemId() == R.id.next) {
            int pos = listener.getCurrentPosition();
            ListAdapter adapter = listener.getAdapter();
            int idx = pos + 1;

            while (idx < adapter.getCount()) {
                Item itm = (Item) adapter.getItem(idx);

                if (itm.isTemporary()) {
                    break;
                }
                idx++;
            }
            openListItem(adapter, idx);
            return true;
        } else if (item.getItemId() == R.id.onlinecontent) {
            openHomepage();
            return true;
        } else if (item.getItemId() == R.id.takePhoto) {
            PermissionHelper.requestCameraPermission(this, -1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * PrivateTalk entries open the calendar and LookupPerson entries the contacts app (logged and
     * skipped when the lookup id is empty). Other items are shown through the listener's list
     * dialog with adapter and position so paging keeps working. A "q" search term on this
     * fragment's URI is tracked and copied onto the target URI.
     */
    private void openListItem(ListAdapter adapter, int pos) {
        Item item = (Item) adapter.getItem(pos);

        if (item instanceof PrivateTalk) {
            IntentFactory.viewCalendarEvent(this, (PrivateTalk) item);
        } else if (item instanceof LookupPerson) {
            LookupPerson person = (LookupPerson) item;
            if (TextUtils.isEmpty(person.getLookupId())) {
                AppLog.logError("lookupId is empty for contact");
            } else {
                IntentFactory.viewContact(this, person);
            }
        } else {
            Uri itemUri = getItemUri(item);

            if (itemUri != null) {
                String searchQuery = uri.getQueryParameter("q");

                if (searchQuery != null) {
                    AnalyticsTracker.getInstance().trackFound(item, searchQuery);
                    Uri.Builder uriBuilder = itemUri.buildUpon();
                    uriBuilder.appendQueryParameter("q", searchQuery);
                    itemUri = uriBuilder.build();
                }
                listener.showListDialog(itemUri, adapter, pos);
            }
        }
    }

    /**
     * Applies only with paging on; without an adapter both arrows are hidden. canShowPrevious
     * turns false when any item before the current position is temporary, and canShowNext when any
     * item after it is. If neither side has one, both arrows are hidden; otherwise both are shown
     * and each side's flag, inverted, goes to setMenuItemIcon.
     */
    protected void updateMenuVisibility(Menu menu) {
        ListAdapter adapter = listener.getAdapter();
        MenuItem previous = menu.findItem(R.id.previous);
        MenuItem next = menu.findItem(R.id.next);

        Context ctx;

        if (FeatureConfig.isPagingEnabled()) {
            if (adapter != null) {
                int curPos = listener.getCurrentPosition();
                int count = adapter.getCount();
                boolean canShowPrevious = true;
                boolean canShowNext = true;

                for (int idx = 0; idx < curPos; idx++) {
                    Item item = (Item) adapter.getItem(idx);

                    if (item.isTemporary()) {
                        canShowPrevious &= false;
                    }
                }

                for (int idx = curPos + 1; idx < count; idx++) {
                    Item item = (Item) adapter.getItem(idx);

                    if (item.isTemporary()) {
                        canShowNext &= false;
                    }
                }

                if (canShowPrevious && canShowNext) {
                    previous.setVisible(false);
                    next.setVisible(false);
                } else {
                    previous.setVisible(true);
                    next.setVisible(true);
                    ctx = getContext();
                    AppUtils.setMenuItemIcon(ctx, !canShowPrevious, previous, R.drawable.ic_action_previous_item);
                    AppUtils.setMenuItemIcon(ctx, !canShowNext, next, R.drawable.ic_action_next_item);
                }


            } else {
                previous.setVisible(false);
                next.setVisible(false);
            }
        }

    }

    /**
     * Builds one collapsible section for a root category, with a card per child; an empty child
     * list adds nothing. A child's breadcrumb becomes a pinned sub-header whenever it differs from
     * the previous child's; on a repeat, the previous card's divider is hidden. Example:
     * breadcrumbs A, A, B give header A, card 1 without divider, card 2, header B, card 3.
     */
    protected void addSection(List categories, Map breadcrumbs, int layoutId, LinearLayout parent, int pos, final Category category,
                              final Entry entry, final boolean showCategoryLogo) {
        String title = category.getTitle();

        if (!categories.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            LinearLayout root = (LinearLayout) inflater.inflate(layoutId, parent, false);
            AutoCollapseLinearLayout layout = root.findViewById(R.id.expandingListLayout);

            layout.setToggleListener(new AutoCollapseLinearLayout.CollapseToggleListener() {

                @Override
                public void onToggle(boolean expanded) {
                    // Records each toggle by category id so the state survives rebuilding the
                    // section and saving the fragment.
                    expandedGroups.put(category.getId(), expanded);
                }

            });

            View section = root;

            section.setVisibility(View.VISIBLE);
            ((SectionHeaderView) root.getChildAt(0)).setText(title);

            String lastDisplayText = null;
            int numItems = categories.size();
            int itemNum = 0;
            View lastView = null;

            for (Iterator<Category> iterator = categories.iterator(); iterator.hasNext(); ) {
                final Category child = iterator.next();
                String displayText = (String) breadcrumbs.get(child.getId());

                if (displayText != null) {
                    if (!displayText.equals(lastDisplayText)) {
                        TextView title2 = createSectionHeader(layout.getContext(), displayText);
                        layout.addPinnedView(title2);
                    } else if (lastView != null) {
                        lastView.findViewById(R.id.dividerLine).setVisibility(View.GONE);
                    }
                }

                itemNum++;
                // The last constructor argument is true for every card except the last; with three
                // children it is true, true, false.
                CardViewBuilder b = new CardViewBuilder(inflater, layout, getResources(), Boolean.valueOf((itemNum < numItems)));

                b.setTexts(child.getTitle());
                b.setImageFile(FileStorage.INSTANCE.getThemeFile(child.getLogo()));

                // A card links inward when its child has flag 128, or when category logos are
                // wanted and the entry is a Company. The extra image is cleared unless there is an
                // entry and the card links inward.
                boolean isInternalLink = child.hasFlags(128) || showCategoryLogo && entry instanceof Company;

                if (entry != null && isInternalLink)
                    ;
                else
                    b.setExtraImage(null);
                View v = b.getRootView();

                // Flag 128 picks the URI by the entry's type: titleIdUri for Company, pagesUri for
                // VehicleCategory, titledIdUri for Product. In the logo case the link goes to the
                // event of the assignment between the company and the child category.
                if (isInternalLink) {
                    v.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Uri dest = null;

                            if (child.hasFlags(128)) {
                                if ((entry instanceof Company))
                                    dest = AppUris.titleIdUri(child.getId(), child.getTitle());
                                else if ((entry instanceof VehicleCategory))
                                    dest = AppUris.pagesUri(child.getId(), child.getTitle());
                                else if ((entry instanceof Product))
                                    dest = AppUris.titledIdUri(child.getId(), child.getTitle());
                            } else if (showCategoryLogo && (entry instanceof Company)) {
                                String familyId = entry.getId();
                                dest = AppUris.eventUri(DatabaseHolder.INSTANCE.getAssignment(familyId, child.getId()));
                            }
                            listener.openUri(dest);
                        }

                    });
                }
                layout.addContentView(v);
                lastView = v;
                lastDisplayText = displayText;
            }

            // A group with no recorded state starts collapsed.
            Boolean expanded = (Boolean) expandedGroups.get(category.getId());
            layout.setState(expanded != null ? expanded.booleanValue() : false);

            // Inserted at the caller's position, so callers that raise pos for each section keep
            // the sections in order.
            parent.addView(root, pos);
        }
    }

    /**
     * Despite its name, the button serves notes: its label shows whether a note exists, checked on
     * `lecture` before `item`. Clicks go to onClick. It is hidden when the note button is
     * disabled.
     */
    protected void updateLocationButton() {
        if (locationButton != null) {
            if (EyeGuideCFApp.getInstance().getNoteButtonEnabled()) {
                String note = null;
                if (lecture != null) {
                    SyncManager sm = SyncManager.getInstance();
                    note = sm.getNote(lecture.getId(), lecture.getType().getEntityClass());
                } else if (item != null) {
                    SyncManager sm = SyncManager.getInstance();
                    note = sm.getNote(item.getId(), item.getType());
                }

                locationButton.setText(TextUtils.isEmpty(note) ? R.string.notes_label : R.string.notes_edit_label);
                locationButton.setVisibility(View.VISIBLE);
                locationButton.setOnClickListener(this);
            } else {
                locationButton.setVisibility(View.GONE);
            }
        }
    }

    protected void addExtras(LayoutInflater inflater, LinearLayout row, Lecture item) {
    }

    /**
     * Needs the fragment view to exist. It returns null when the id is missing, and returns the
     * button untouched when the URL is empty. Otherwise the URL itself becomes the button text and
     * the button is shown.
     */
    protected Button setupButton(final String url, int id, View.OnClickListener listener) {
        View root = getView();
        Button btn = (Button) root.findViewById(id);
        if (btn == null) return null;
        if (!TextUtils.isEmpty(url)) {
            btn.setText(url);
            btn.setOnClickListener(listener);
            btn.setVisibility(View.VISIBLE);
        }
        return btn;
    }

    /**
     * Base location of remote images; the default null makes addActionButtons use only the local
     * file. Subclasses override it to turn on remote loading.
     */
    protected String getFilePath() {
        return null;
    }

    /**
     * The image view is made visible even when there is no file. A non-empty base from getFilePath
     * takes the download path through applyImage; otherwise only the local file is shown.
     */
    protected void addActionButtons(View linkLayout, ImageView view, File imageFile, String ts, boolean applyMargins) {
        view.setVisibility(View.VISIBLE);
        if (imageFile != null) {
            String imagePath = getFilePath();
            if (imagePath != null && imagePath.length() > 0) {
                applyImage(linkLayout, view, imagePath, imageFile, ts, applyMargins);
            } else {
                setLogoFile(view, imageFile, applyMargins);
            }
        }
    }

    protected String buildImageUrl(String fileName, String base, String cacheTs) {
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        return base + fileName + (!TextUtils.isEmpty(cacheTs) ? "?ts=" + cacheTs : "");
    }

    /**
     * Shows the view and, when a file is given, decodes it with the standard logo margins.
     */
    protected void loadImage(ImageView view, File file) {
        view.setVisibility(View.VISIBLE);
        if (file != null) {
            setLogo(view, file);
        }
    }

    // builds the parent category path shown above each category
    protected Map buildBreadcrumbs(List categories) {
        Map breadcrumbs = new HashMap();
        Map parentCache = new HashMap();
        if (categories != null) {
            for (Category category : (List<Category>) categories) {
                StringBuilder builder = new StringBuilder();
                Category current = category;
                while (current.hasParent()) {
                    Category cached = (Category) parentCache.get(current.getParentId());
                    if (cached == null) {
                        current = DatabaseHolder.INSTANCE.getCategory(current.getParentId());
                        parentCache.put(current.getId(), current);
                    } else {
                        current = cached;
                    }
                    if (current.isMain() || current.getId().equals(category.getRootId())) {
                        break;
                    }
                    if (builder.length() > 0) {
                        builder.insert(0, " \u226b ");
                    }
                    builder.insert(0, current.getTitle());
                }
                if (builder.length() > 0) {
                    breadcrumbs.put(category.getId(), builder.toString());
                }
            }
        }
        return breadcrumbs;
    }

    /**
     * The anonymous task reads linkLayout and gallery through its getters, so a subclass must set
     * both before calling.
     */
    protected void loadLectureGallery(FlaggedEntity item) {
        new ItemGalleryTask() {
            @Override
            public ViewGroup getContainer() {
                return linkLayout;
            }

            @Override
            public EyeGuideCFGallery getGallery() {
                return gallery;
            }
        }.execute(new FlaggedEntity[] { item });
    }

    /**
     * Removes every "(0)" before building the fax URI; for example "+44 (0)20 7946 0000" becomes
     * "+44 20 7946 0000".
     */
    protected Intent faxIntent(String number) {
        String n = number.replaceAll("\\(0\\)", "");

        return new Intent("android.intent.action.VIEW", Uri.parse("fax:" + n));
    }

    /**
     * The address is appended unchanged after "mailto:".
     */
    protected Intent mailIntent(String string) {
        return new Intent("android.intent.action.VIEW", Uri.parse("mailto:" + string));
    }

    /**
     * Exhibit counterpart of loadLectureGallery, using the same container and gallery fields.
     */
    protected void loadCompanyGallery(Exhibit item) {
        new TopicGalleryTask() {
            @Override
            public ViewGroup getContainer() {
                return linkLayout;
            }

            @Override
            public EyeGuideCFGallery getGallery() {
                return gallery;
            }
        }.execute(new Exhibit[] { item });
    }

    protected String getLookupKey() {
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Gray text view used for the pinned breadcrumb headers in addSection.
     */
    protected TextView createSectionHeader(Context context, String title) {
        int color = Color.GRAY;

        return createTextView(context, title, color);
    }

    /**
     * The 16 is used as horizontal padding in dp, not as a text size. At density 2.0 it becomes 32
     * pixels on each side.
     */
    protected TextView createTextView(Context context, String title, int color) {
        int defTextSizeId = 16;
        float scale = EyeGuideCFApp.getInstance().getDisplayMetrics().density;
        int padVal = (int) (defTextSizeId * scale);

        TextView text = new TextView(context);

        text.setText(title);
        text.setTextColor(color);
        text.setPadding(padVal, 0, padVal, 0);
        return text;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (getView() instanceof NestedScrollView) {
            outState.putInt(scrollYKey, ((NestedScrollView) getView()).getScrollY());
        }

        if (!TextUtils.isEmpty(lastFilePath)) {
            outState.putString(lastFileKey, lastFilePath);
        }
        outState.putSerializable(expandedGroupsKey, this.expandedGroups);
        outState.putBoolean(themesExpandedKey, this.themesExpanded);
    }

    /**
     * Same "(0)" removal as faxIntent, for a tel URI.
     */
    protected Intent telIntent(String number) {
        String n = number.replaceAll("\\(0\\)", "");

        return new Intent("android.intent.action.VIEW", Uri.parse("tel:" + n));
    }

    /**
     * The backslash is escaped before the quote, so backslashes added for quotes are not doubled;
     * for example O'Brien becomes O\'Brien. The string resource prefix is put before the
     * searchhi.process call, and the whole thing runs as a javascript: URL, which is why
     * JavaScript is enabled first.
     */
    protected void applySearchHighlight(WebView editText) {
        String term = uri.getQueryParameter("q");

        if ((!TextUtils.isEmpty(term)) && getContext() != null) {
            // the term ends up inside a JavaScript string literal
            String escapedTerm = term.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            String prefix = getString(R.string.searchhighlightPlugin);
            String script = "" + prefix + " searchhi.process('" + escapedTerm + "');";
            String url = "javascript: " + script;

            editText.getSettings().setJavaScriptEnabled(true);
            editText.loadUrl(url);
        }
    }

    /**
     * Loads into the fragment's own webView field.
     */
    protected void showHtml(String html, int containerId) {
        showHtmlIn(html, containerId, webView);
    }

    /**
     * Empty HTML does nothing. Without a stored template the fragment is wrapped in a zero-margin
     * body with the app font, unless it already contains a body tag. With a template, JavaScript
     * and file access are enabled and the template placeholders are filled. getView() must be a
     * NestedScrollView that contains containerId.
     */
    protected void showHtmlIn(String html, int containerId, final WebView target) {
        if (!TextUtils.isEmpty(html)) {
            String template = FileStorage.INSTANCE.readStoredText("info_template.html");
            // Content that mentions "ytplayer" gets JavaScript even on the plain path so its
            // embedded player can run.
            if (html.contains("\"ytplayer\"")) {
                target.getSettings().setJavaScriptEnabled(true);
            }
            if (TextUtils.isEmpty(template)) {
                String header = "<body style=\"margin: 0; padding: 0\">" + FontUtils.getFontName();
                if (html.contains("\"ytplayer\"")) {
                    // A padding-bottom of 56.25% is 9/16 of the width, so embeds keep a 16:9 box;
                    // the ratio4x3 class uses 75%, which is 3/4.
                    header = header + "<style>.embed-container { position: relative; padding-bottom: 56.25%; height: 0; overflow: hidden; width: 100%; height: auto; } .embed-container iframe { position: absolute; top: 0; left: 0; width: 100%; height: 100%;} .embed-container.ratio4x3 { padding-bottom: 75%; }</style>";
                }
                if (!html.contains("<body")) {
                    html = header + html + "</body>";
                }
            } else {
                target.getSettings().setJavaScriptEnabled(true);
                target.getSettings().setAllowFileAccess(true);
                // The content is put in before ${TITLE} and ${EXTRA_CSS} are replaced, so those
                // markers would also be replaced if they appeared inside the content.
                html = template.replace("${LANGUAGE}", FeatureConfig.getLanguage()).replace("${CONTENT}", html).replace("${TITLE}", "")
                        .replace("${EXTRA_CSS}", "body {margin:0;padding:0}");
            }
            // Set before loading and cleared in onPageFinished; while it is true,
            // restoreScrollPosition keeps the saved offset.
            htmlLoading = true;
            target.setVerticalScrollBarEnabled(false);
            getView().findViewById(containerId).setVisibility(View.VISIBLE);
            target.loadDataWithBaseURL(getResourceBaseUrl(), html, "text/html", "UTF-8", null);
            final NestedScrollView scrollView = (NestedScrollView) getView();
            scrollView.getScrollY();
            target.setWebViewClient(new BaseWebViewClient() {
                @Override
                public boolean handleUrl(WebView view, String url) {
                    Uri linkUri = Uri.parse(url);
                    if (url.startsWith("mailto")) {
                        String[] recipients = new String[1];
                        MailTo mailTo = MailTo.parse(url);
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("message/rfc822");
                        recipients[0] = mailTo.getTo();
                        // EXTRA_EMAIL expects a string array, so the single recipient is wrapped
                        // in one.
                        intent.putExtra("android.intent.extra.EMAIL", recipients);
                        intent.putExtra("android.intent.extra.SUBJECT", mailTo.getSubject());
                        intent.putExtra("android.intent.extra.CC", mailTo.getCc());
                        intent.putExtra("android.intent.extra.TEXT", mailTo.getBody());
                        Fragment fragment = AbstractDetailFragment.this;
                        fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.share_via)));
                        view.reload();
                    } else if (!url.startsWith("tel") && !url.startsWith("market")) {
                        if (AppUris.isAppScheme(linkUri.getScheme())) {
                            // An app-scheme link to the externalContent host switches the external
                            // content flag: a path of exactly "true" turns it on and anything else
                            // turns it off.
                            if ("externalContent".equalsIgnoreCase(linkUri.getHost())) {
                                FeatureConfig.setExternalContentEnabled("true".equals(AppUris.pathWithoutSlash(linkUri)));
                                return true;
                            }
                        }
                        // A relative link keeps its path in a query. Example: "info/page.html"
                        // becomes the app scheme and sync host followed by
                        // "?path=/info/page.html".
                        if (linkUri.isRelative()) {
                            Uri pathUri = Uri.parse(EyeGuideCFApp.getInstance().urlScheme + "://" + EyeGuideCFApp.getInstance().favSyncHost + "?path=/"
                                    + linkUri.getPath());
                            AbstractDetailFragment.this.listener.openUri(pathUri);
                        } else if (AppUris.isHttpScheme(linkUri.getScheme())) {
                            String lastPathSegment = linkUri.getLastPathSegment();
                            if (lastPathSegment != null && lastPathSegment.startsWith("www.")) {
                                Uri webUri = Uri.parse("https://" + lastPathSegment);
                                AbstractDetailFragment.this.listener.openUri(webUri);
                                return true;
                            }
                            Uri pathUri = AppUris.pathUri(url, "");
                            AbstractDetailFragment.this.listener.openUri(pathUri);
                        } else {
                            AbstractDetailFragment.this.listener.openUri(linkUri);
                        }
                    } else {
                        AbstractDetailFragment.this.startActivity(new Intent("android.intent.action.VIEW", linkUri));
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    applySearchHighlight(target);
                    view.loadUrl("javascript: externalContentAdd(" + (FeatureConfig.isExternalContentEnabled() ? "true" : "false") + ");");
                    htmlLoading = false;
                    if (scrollView.getScrollY() <= 0) {
                        if (savedScrollY > 0) {
                            restoreScrollPosition();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        if (!shouldPreload()) {
            restoreScrollPosition();
        }
    }

    @Override
    protected void onPostRefresh() {
        super.onPostRefresh();
        ((ViewGroup) rootView).getChildAt(0).setVisibility(View.VISIBLE);
        restoreScrollPosition();
    }

    /**
     * Shows the default dialog before starting, downloads only the first Download in the
     * background, and reports the status code on the main thread.
     */
    protected class DownloadTask extends AsyncTask {
        private File file;
        private Download d;

        @Override
        protected Object doInBackground(Object[] objects) {
            return download((Download[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDownloadFinished((Integer) result);
        }

        @Override
        protected void onPreExecute() {
            requestDefaultDialog();
        }

        /**
         * Returns -1 when no request was made, either because the file already exists or because
         * there is no local path. A status other than 200, or any exception, deletes the partly
         * written file so a later tap downloads it again.
         */
        protected Integer download(Download... downloads) {
            int rc = -1;

            d = downloads[0];
            String filename = d.getLocalPath();
            if (filename != null) {
                file = new File(filename);

                if (!file.exists()) {
                    // A failed mkdirs is only logged; opening the output stream then fails and
                    // lands in the catch block.
                    if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                        AppLog.logInfo("could not create directory " + file.getParentFile().getAbsolutePath());
                    }
                    try {
                        FileOutputStream out = new FileOutputStream(file);

                        rc = HttpUtils.fetchToStream(d.getUrl(), out).getStatusCode();
                        out.flush();
                        out.close();

                        if (rc == 200) {
                            AppLog.logInfo("resource download successful");
                        } else {
                            AppLog.logInfo("resource download failed: code " + rc);
                            file.delete();
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(DownloadTask.class, e);
                        file.delete();
                    }
                }
            } else {
                AppLog.logInfo("Error downloading resource: empty filename");
            }

            return rc;
        }

        /**
         * An error toast appears only when no file was set up, or when it is missing and the
         * status was not 200. An existing file with the -1 "no request" status therefore counts as
         * success. The download is recorded against `item` or `lecture` and opened by extension;
         * anything that is not PDF, MP4 or an office file still goes to the PDF viewer.
         */
        protected void onDownloadFinished(Integer statusCode) {
            if (getContext() != null) {
                updateDownloadTitle(d, null);
            }
            dismissRequest();

            if (file == null || (!file.exists() && statusCode != 200)) {
                Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.error_resource_download), Toast.LENGTH_SHORT).show();
            } else {
                AnalyticsTracker.getInstance().trackDownload(d);

                if (item != null) {
                    DownloadsDatabase.getInstance().addLink(d.getId(), item);
                } else {
                    DownloadsDatabase.getInstance().addItem(d.getId(), lecture);
                }

                if (getContext() != null) {
                    if (file.getPath().toLowerCase().endsWith(".pdf")) {
                        IntentFactory.openPdf(AbstractDetailFragment.this, file);
                    } else if (file.getPath().toLowerCase().endsWith(".mp4")) {
                        IntentFactory.openVideo(AbstractDetailFragment.this, file);
                    } else if (isOfficeFile(file)) {
                        IntentFactory.viewFile(AbstractDetailFragment.this, file);
                    } else {
                        IntentFactory.openPdf(AbstractDetailFragment.this, file);
                    }
                } else {
                    Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.resource_saved), Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Hook for subclasses to style a stand label; the default ignores the stand and returns plain
     * text.
     */
    protected Spanned toSpanned(Stand stand, String text) {
        return new SpannedString(text);
    }


    /**
     * Returns at once when the restricted toast is shown. Otherwise it asks for confirmation and
     * opens a geo query for the given string; without an app that can handle it, a toast is shown.
     */
    protected void showMapDialog(final String string) {
        if (IntentFactory.showRestrictedToast()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.routenplaner_intro))
                .setPositiveButton(getString(R.string.commit_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent =
                                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + string));
                        try {
                            builder.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity(), R.string.no_karten, Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.commit_cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.create().show();
    }

    /**
     * Opens the entity's typed URI using the host of this fragment's URI as the type, preferring
     * `lecture` over `item`; when both are null nothing happens.
     */
    protected void openHomepage() {
        if (lecture != null) {
            listener.openUri(AppUris.typedIdUri(lecture.getId(), uri.getHost()));
        } else if (item != null) {
            listener.openUri(AppUris.typedIdUri(item.getId(), uri.getHost()));
        }
    }

    /**
     * With the internal browser the URL is opened in-app after ensuring an http scheme. Otherwise
     * dialog 13 is requested with the URL under "uri".
     */
    protected void openUrl(String url) {
        if (EyeGuideCFApp.getInstance().isInternalBrowserEnabled()) {
            listener.openUri(Uri.parse(AppUris.withHttpScheme(url)));
        } else {
            Bundle args = new Bundle();
            args.putString("uri", url);
            requestDialog(13, args);
        }
    }


    @Override
    public void onClick(View view) {
        if (view == locationButton) {
            openHomepage();
        }
    }

    @Override
    public ThemeAttributes getPreferences() {
        ThemeAttributes attributes = new ThemeAttributes();
        int[] states = new int[4];
        attributes.setStates(states);
        int selectedId = this.selectedMenuItemId;
        if (selectedId == R.id.next) {
            states[0] = R.anim.detail_next_in;
            states[1] = R.anim.detail_next_out;
            states[2] = R.anim.detail_prev_in;
            states[3] = R.anim.detail_prev_out;
        } else if (selectedId == R.id.previous) {
            states[0] = R.anim.detail_prev_in;
            states[1] = R.anim.detail_prev_out;
            states[2] = R.anim.detail_next_in;
            states[3] = R.anim.detail_next_out;
        } else {
            attributes = null;
        }
        return attributes;
    }

    /**
     * Buttons are inserted at consecutive indexes so the link order is kept. Example: position 2
     * with three links puts them at 2, 3 and 4. Each button opens its URL through openUrl.
     */
    protected void addLinkButtons(ViewGroup root, int position, Entry item) {
        if (root != null && extraButtons == null) {
            extraButtons = new ArrayList();
            List links = AssignmentRepository.getLinks(item);
            if (links != null) {

                for (Iterator iterator = links.iterator(); iterator.hasNext(); ) {
                    final ActionLink link = (ActionLink) iterator.next();
                    Button btn = new Button(getContext(), null, 0, R.style.detailsLinkButton);

                    btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_link_dark, 0, 0, 0);
                    btn.setText(link.getLabel());
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            openUrl(link.getUrl());
                        }
                    });
                    root.addView(btn, position);
                    extraButtons.add(btn);
                    position++;
                }
            }
        }
    }

    /**
     * fills parent view with expandable lists of items contained in specified categories. the categories are expected to contain a
     * category title (section header) on the upper level, and per-category section headers on the lower level
     */
    protected void addCategoryLists(List categories, Map textMap, int layoutId, Entry item,
                                    Map filteredCategoryMap) {
        // Categories are grouped by root id, and those without one are dropped. The roots are then
        // loaded in one query, and a section per root goes in just before the placeholder layout.
        // Example: roots R1, R1, R2 give sections at indexes i and i+1 with the placeholder pushed
        // after them. A root found in filteredCategoryMap gets category logos.
        if (categories != null && !categories.isEmpty()) {
            Map items = new HashMap();

            for (Iterator iterator = categories.iterator(); iterator.hasNext(); ) {
                Category category = (Category) iterator.next();
                String id = category.getRootId();
                if (id != null) {
                    List list = (List) items.get(id);

                    if (list == null) {
                        list = new ArrayList();
                        items.put(id, list);
                    }
                    list.add(category);
                }
            }
            LinearLayout layout = (LinearLayout) rootView.findViewById(layoutId);
            LinearLayout parent = (LinearLayout) layout.getParent();
            int i = parent.indexOfChild(layout);

            DatabaseHolder dbMgr = DatabaseHolder.INSTANCE;
            List mainCategories = dbMgr.getCategories(new ArrayList<String>(items.keySet()));

            for (Iterator iterator = mainCategories.iterator(); iterator.hasNext(); ) {
                Category category = (Category) iterator.next();
                List categoryItems = (List) items.get(category.getId());
                boolean showCategoryLogo =
                        (filteredCategoryMap != null && filteredCategoryMap.get(category.getId()) != null);

                this.addSection(categoryItems, textMap, R.layout.detail_section, parent, i++, category, item, showCategoryLogo);
            }

        }
    }

    /**
     * Hides the stub when there are no links. A positive targetLayout puts the buttons in that
     * child, otherwise in the stub itself. INVALID links are skipped, and unknown types keep the
     * generic icon. The link is stored in the tag so the shared click code can read it back.
     */
    protected void addSocialIcons(ViewGroup stub, int targetLayout, HasSocialLinks contactItem, LayoutInflater inflater) {
        ViewGroup parent = null;
        if (contactItem.getSocialLinks() != null && !contactItem.getSocialLinks().isEmpty()) {
            if (targetLayout > 0) {
                parent = (ViewGroup) stub.findViewById(targetLayout);
            } else {
                parent = stub;
            }
            for (Iterator iterator = contactItem.getSocialLinks().iterator(); iterator.hasNext(); ) {
                SocialLink link = (SocialLink) iterator.next();

                if (SocialLink.SocialType.INVALID == link.getType()) {
                    continue;
                }
                ImageButton btn = (ImageButton) inflater.inflate(R.layout.button_socialcontact, null);

                btn.setVisibility(View.VISIBLE);
                btn.setTag(link);
                int icon = R.drawable.ic_social_network;
                switch (link.getType()) {
                    case FACEBOOK:
                        icon = R.drawable.ic_social_facebook;
                        break;
                    case TWITTER:
                        icon = R.drawable.ic_social_twitter;
                        break;
                    case LINKEDIN:
                        icon = R.drawable.ic_social_linkedin;
                        break;
                    case VIMEO:
                        icon = R.drawable.ic_social_vimeo;
                        break;
                    case KUNUNU:
                        icon = R.drawable.ic_social_kununu;
                        break;
                    case TUBMLR:
                        icon = R.drawable.ic_social_tumblr;
                        break;
                    case TIKTOK:
                        icon = R.drawable.ic_social_tiktok;
                        break;
                    case XING:
                        icon = R.drawable.ic_social_xing;
                        break;
                    case YOUTUBE:
                        icon = R.drawable.ic_social_youtube;
                        break;
                    case INSTAGRAM:
                        icon = R.drawable.ic_social_instagram;
                        break;
                    case PINTEREST:
                        icon = R.drawable.ic_social_pinterest;
                        break;
                    case FLICKR:
                        icon = R.drawable.ic_social_flickr;
                        break;
                    case SPOTIFY:
                        icon = R.drawable.ic_social_spotify;
                        break;
                    case GOOGLEPLUS:
                        icon = R.drawable.ic_social_googleplus;
                        break;
                    case TRIPADVISOR:
                        icon = R.drawable.ic_social_tripadvisor;
                        break;
                }
                btn.setImageResource(icon);

                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SocialLink link = (SocialLink) view.getTag();

                        // The in-app browser is used only when it is enabled and the link reports
                        // not valid; every other case starts an external VIEW intent.
                        if (EyeGuideCFApp.getInstance().isInternalBrowserEnabled() && !link.isValid()) {
                            listener.openUri(Uri.parse(link.getUrl()));
                        } else {
                            getActivity().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(link.getUrl())));
                        }
                    }

                });
                parent.addView(btn);
            }
            stub.setVisibility(View.VISIBLE);
        } else {
            stub.setVisibility(View.GONE);
        }
    }

    /**
     * Related Stands are sorted by their text and each one gets a row with a stand button and a
     * show-on-map button. When any rows are added the method returns true. With no stands the
     * table is hidden and it returns false.
     */
    protected boolean addSessionButtons(TableLayout root, final MultiValueItem item, LayoutInflater inflater, String originalTitle) {
        List standCodes = item.loadRelated();

        if (standCodes != null && standCodes.size() > 0) {
            final SortingComparator c = new SortingComparator();

            Collections.sort(standCodes, new Comparator<Stand>() {
                @Override
                public int compare(Stand lhs, Stand rhs) {
                    return c.compare(lhs.toString(), rhs.toString());
                }
            });
            final de.teldatix.android.eyeguidecf.Config.ExhibitMode exhibitMode = EyeGuideCFApp.getInstance().getMapLocalization();
            DatabaseHolder dbManager = DatabaseHolder.INSTANCE;
            for (final Stand code : (List<Stand>) standCodes) {
                final FloorPlan map = dbManager.getFloorPlan(code.getId());
                final boolean mapRoutingEnabled = FeatureConfig.isMapRoutingEnabled();

                LinearLayout btnLayout = (LinearLayout) inflater.inflate(R.layout.smbutton_layout, null);
                Button mapButton = (Button) btnLayout.findViewById(R.id.stand);

                mapButton.setVisibility(View.VISIBLE);
                // With a single stand, a non-empty originalTitle replaces the stand's own text as
                // the label.
                String s = (standCodes.size() == 1 && !TextUtils.isEmpty(originalTitle)) ? originalTitle : code.toString();
                String[] items = s.split("\u00a0");

                if (items != null && items.length % 2 == 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < items.length; i++) {
                        sb.append(items[i]);
                        if (i + 1 == (items.length) / 2) {
                            sb.append(" "); // break after half of the text
                        } else if (i < items.length) {
                            sb.append("\u00a0"); // nbsp for all other words
                        }
                    }
                    s = sb.toString();
                }

                mapButton.setText(toSpanned(code, s));
                // Stand flag 4, or company flag 32, greys the label, and the click handler then
                // returns at once.
                boolean disabled = code.hasFlag(4) ||
                        ((item instanceof app.company.Company)
                                && ((app.company.Company) item).hasFlag(32)
                        );
                if (disabled) {
                    mapButton.setTextColor(Color.GRAY);
                }

                mapButton.setTag(code);
                mapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Stand code = (Stand) view.getTag();

                        if (disabled) return;

                        // A floor plan with an id opens the stand, or the hint URI when the
                        // subclass gives a lookup key; otherwise a routing-unavailable toast is
                        // shown.
                        if (!TextUtils.isEmpty(map.getId())) {
                            String lookupId = getLookupKey();

                            if (TextUtils.isEmpty(lookupId)) {
                                listener.openUri(AppUris.standUri(code.getId()));
                            } else {
                                listener.openUri(AppUris.hintUri(code.getId(), lookupId));
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.map_routing_unavailable, Toast.LENGTH_LONG).show();
                        }
                    }
                });

                final Button showOnMapButton = (Button) btnLayout.findViewById(R.id.showOnMapButton);

                // The map button shows unless the map mode is BOOTH or NONE, or the stand has flag
                // 1. When hidden, the weights 1 and 0 let the stand button fill the whole row.
                boolean displayMapButton = exhibitMode != de.teldatix.android.eyeguidecf.Config.ExhibitMode.BOOTH &&
                        exhibitMode != de.teldatix.android.eyeguidecf.Config.ExhibitMode.NONE &&
                        !code.hasFlag(1);

                if (!displayMapButton) {
                    mapButton.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1.0f
                    ));
                    showOnMapButton.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            0.0f
                    ));
                    showOnMapButton.setVisibility(View.GONE);
                } else { // display
                    showOnMapButton.setText(mapRoutingEnabled ? R.string.route : R.string.action_locate);
                    AppUtils.setButtonDrawables(showOnMapButton, mapRoutingEnabled ? R.drawable.ic_navigation : R.drawable.ic_map, 0, 0, 0);
                    showOnMapButton.setVisibility(View.VISIBLE);
                }

                showOnMapButton.setTag(code);
                showOnMapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Stand code = (Stand) view.getTag();

                        // With routing, a recalculation is requested and the destination is set
                        // with the item as its title; without routing only the id is set. The map
                        // opens only if the navigation manager then has a destination.
                        if (!TextUtils.isEmpty(map.getId())) { // enable only if map is set
                            if (mapRoutingEnabled) {
                                NavigationManager.getInstance().requestRecalc();
                                NavigationManager.getInstance().setDestinationWithTitle(code.getId(), item);
                            } else {
                                NavigationManager.getInstance().setDestinationById(code.getId());
                            }
                            if (NavigationManager.getInstance().getDestination() != null) {
                                listener.openUri(AppUris.titleIdUri(NavigationManager.getInstance().getDestination().getNode().getId(), map.getTitle()));
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.map_routing_unavailable, Toast.LENGTH_LONG).show();
                        }
                    }
                });

                root.addView(btnLayout);
            }
            return true;
        } else {
            root.setVisibility(View.GONE);
        }

        return false;
    }

    /**
     * Same rows as addOptionButtonsWithTag with no title override.
     */
    protected boolean addOptionButtons(TableLayout root, HasRelatedItems item, LayoutInflater inflater) {
        return addOptionButtonsWithTag(root, item, inflater, null);

    }

    /**
     * Works like addSessionButtons for ExhibitorSummary entries. It sorts by getOrder first and
     * uses the text only on ties, and sets the label as plain text without toSpanned.
     */
    protected boolean addOptionButtonsWithTag(TableLayout root, final HasRelatedItems item, LayoutInflater inflater, String originalTitle) {

        List standCodes = item.getRelatedItems();

        if (standCodes != null && standCodes.size() > 0) {
            // sort stand codes before adding

            final SortingComparator c = new SortingComparator();

            Collections.sort(standCodes, new Comparator<ExhibitorSummary>() {
                @Override
                public int compare(ExhibitorSummary lhs, ExhibitorSummary rhs) {
                    int cmp = lhs.getOrder().compareTo(rhs.getOrder());

                    return ((cmp == 0) ? c.compare(lhs.toString(), rhs.toString()) : cmp);
                }
            });
            final de.teldatix.android.eyeguidecf.Config.ExhibitMode exhibitMode = EyeGuideCFApp.getInstance().getMapLocalization();
            DatabaseHolder dbManager = DatabaseHolder.INSTANCE;
            for (final ExhibitorSummary code : (List<ExhibitorSummary>) standCodes) {
                final FloorPlan map = dbManager.getFloorPlan(code.getId());
                final boolean mapRoutingEnabled = FeatureConfig.isMapRoutingEnabled();

                LinearLayout btnLayout = (LinearLayout) inflater.inflate(R.layout.smbutton_layout, null);
                Button mapButton = (Button) btnLayout.findViewById(R.id.stand);

                mapButton.setVisibility(View.VISIBLE);
                String s = (standCodes.size() == 1 && !TextUtils.isEmpty(originalTitle)) ? originalTitle : code.toString();
                String[] items = s.split("\u00a0");

                if (items.length % 2 == 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < items.length; i++) {
                        sb.append(items[i]);
                        if (i + 1 == (items.length) / 2) {
                            sb.append(" "); // break after half of the text
                        } else if (i < items.length) {
                            sb.append("\u00a0"); // nbsp for all other words
                        }
                    }
                    s = sb.toString();
                }

                mapButton.setText(s);
                boolean disabled = code.hasFlag(4) ||
                        ((item instanceof Company)
                                && ((Company) item).hasFlag(32)
                        );
                if (disabled) {
                    mapButton.setTextColor(Color.GRAY);
                }

                mapButton.setTag(code);
                mapButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ExhibitorSummary code = (ExhibitorSummary) view.getTag();

                        if (disabled) return;

                        if (!TextUtils.isEmpty(map.getId())) {
                            String lookupId = getLookupKey();

                            if (TextUtils.isEmpty(lookupId)) {
                                listener.openUri(AppUris.standUri(code.getId()));
                            } else {
                                listener.openUri(AppUris.hintUri(code.getId(), lookupId));
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.map_routing_unavailable, Toast.LENGTH_LONG).show();
                        }
                    }
                });

                final Button showOnMapButton = (Button) btnLayout.findViewById(R.id.showOnMapButton);

                boolean displayMapButton = exhibitMode != de.teldatix.android.eyeguidecf.Config.ExhibitMode.BOOTH &&
                        exhibitMode != de.teldatix.android.eyeguidecf.Config.ExhibitMode.NONE &&
                        !code.hasFlag(1);

                if (!displayMapButton) {
                    mapButton.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1.0f
                    ));
                    showOnMapButton.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            0.0f
                    ));
                    showOnMapButton.setVisibility(View.GONE);
                } else { // display
                    showOnMapButton.setText(mapRoutingEnabled ? R.string.route : R.string.action_locate);
                    AppUtils.setButtonDrawables(showOnMapButton, mapRoutingEnabled ? R.drawable.ic_navigation : R.drawable.ic_map, 0, 0, 0);
                    showOnMapButton.setVisibility(View.VISIBLE);
                }

                showOnMapButton.setTag(code);
                showOnMapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ExhibitorSummary code = (ExhibitorSummary) view.getTag();

                        if (!TextUtils.isEmpty(map.getId())) { // enable only if map is set
                            if (mapRoutingEnabled) {
                                NavigationManager.getInstance().requestRecalc();
                                NavigationManager.getInstance().setDestinationWithTitle(code.getId(), item);
                            } else {
                                NavigationManager.getInstance().setDestinationById(code.getId());
                            }
                            if (NavigationManager.getInstance().getDestination() != null) {
                                listener.openUri(AppUris.titleIdUri(NavigationManager.getInstance().getDestination().getNode().getId(), map.getTitle()));
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.map_routing_unavailable, Toast.LENGTH_LONG).show();
                        }
                    }
                });


                root.addView(btnLayout);
            }
            return true;
        } else {
            root.setVisibility(View.GONE);
        }

        return false;
    }

    /**
     * The list is rebuilt from scratch. A role header is added the first time a role label
     * appears, in plural when the next person has the same label. Example: Speaker, Speaker, Host
     * gives a plural Speaker header, two cards, then a Host header and one card. A role that comes
     * back later gets no second header.
     */
    protected void populatePersonList(LayoutInflater inflater, View detailLayout, int layoutId, List personList) {
        if (personList != null && !personList.isEmpty()) {
            LinearLayout root = (LinearLayout) detailLayout.findViewById(layoutId);

            root.removeAllViews();
            root.setVisibility(View.VISIBLE);

            List addedRoles = new ArrayList();
            int count = personList.size();

            for (int idx = 0; idx < count; idx++) {
                final Person person = (Person) personList.get(idx);

                if (addedRoles.isEmpty() || !addedRoles.contains(person.getDisplayTextSingular())) {
                    addedRoles.add(person.getDisplayTextSingular());

                    SectionHeaderView header = new SectionHeaderView(detailLayout.getContext());
                    header.setDividerLine(true);
                    int padding = DisplayUtils.dpToPx(16);
                    header.setHeaderPadding(padding, 0, padding, 0);
                    if (count > idx + 1 && ((Person) personList.get(idx + 1)).getDisplayTextSingular().equals(person.getDisplayTextSingular())) {
                        header.setText(person.getDisplayTextPlural());
                    } else {
                        header.setText(person.getDisplayTextSingular());
                    }
                    root.addView(header);
                }
                CardViewBuilder builder = new CardViewBuilder(inflater, (ViewGroup) root, getResources());

                builder.setTexts(person.getDisplayName(),
                        person.getJobTitle(),
                        person.getOrganization());
                String imageFile = person.getImage();

                // Remote images load through Glide with the person placeholder. Clearing the color
                // filter on success, and returning false from both callbacks, lets Glide set the
                // image or the error itself.
                if (imageFile != null && imageFile.startsWith("http")) {
                    final ImageView mainImage = builder.getMainImage();

                    builder.setImageResource(R.drawable.person);
                    Glide.with(mainImage).load(imageFile).apply(new RequestOptions().placeholder(R.drawable.person)).listener(new RequestListener() {

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return markColorFilter((Drawable) resource, model, target, dataSource, isFirstResource);
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            if (model != null) {
                                String msg = "";
                                if (e != null) {
                                    e.printStackTrace();
                                    msg = e.getMessage();
                                }
                                AppLog.logInfo("Glide onLoadFailed in initPersonList " + msg);
                            }

                            return false;
                        }

                        public boolean markColorFilter(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            mainImage.setColorFilter(Color.TRANSPARENT);
                            return false;
                        }
                    })
                            .into(mainImage);
                } else {
                    // A non-http image is looked up in local storage, and the placeholder is used
                    // when no file comes back.
                    File img = de.teldatix.android.eyeguidecf.FileStorage.INSTANCE.getPersonFile(imageFile);

                    if (img != null) {
                        builder.setScaleType(ImageView.ScaleType.CENTER_CROP)
                                .setImageFile(img);
                    } else {
                        builder.setImageResource(R.drawable.person);
                    }
                }

                View v = builder.getRootView();

                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Uri uri = AppUris.uriForEntry(person);
                        listener.openUri(uri);
                    }
                });

                root.addView(v);
            }
        }
    }

    /**
     * Rows are added only while root is not yet visible, so later calls just reapply the saved
     * expansion state instead of adding duplicates.
     */
    protected void populateHeaderList(int layoutId, int listId, List categories) {
        LinearLayout root = (LinearLayout) rootView.findViewById(layoutId);
        AutoCollapseLinearLayout list = (AutoCollapseLinearLayout) rootView.findViewById(listId);

        list.setToggleListener(
                new AutoCollapseLinearLayout.CollapseToggleListener() {
                    @Override
                    public void onToggle(boolean expanded) {
                        themesExpanded = expanded;
                    }
                });

        LayoutInflater inflater = LayoutInflater.from(getContext());
        final List themeLayouts = new ArrayList();

        if (root.getVisibility() != View.VISIBLE) {
            for (int idx = 0; idx < categories.size(); idx++) {
                Category t = (Category) categories.get(idx);

                View view = inflater.inflate(R.layout.category_layout, root, false);
                TextView theme = (TextView) view.findViewById(R.id.categoryTitle);

                theme.setText(t.getTitle());
                theme.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                themeLayouts.add(view);
                list.addContentView((View) themeLayouts.get(idx));
            }
            root.setVisibility(View.VISIBLE);
        }
        list.setState(themesExpanded);
    }

    /**
     * Same as populateHeaderList, but the list is found inside root under the fixed theme list id.
     */
    protected void populateHeaderListById(int layoutId, List categories) {
        LinearLayout root = (LinearLayout) rootView.findViewById(layoutId);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        List themeLayouts = new ArrayList();
        AutoCollapseLinearLayout list = (AutoCollapseLinearLayout) root.findViewById(R.id.themes_expanding_list);

        list.setToggleListener(
                new AutoCollapseLinearLayout.CollapseToggleListener() {
                    @Override
                    public void onToggle(boolean expanded) {
                        themesExpanded = expanded;
                    }
                });

        if (root.getVisibility() != View.VISIBLE) {
            for (int idx = 0; idx < categories.size(); idx++) {
                Category t = (Category) categories.get(idx);

                View view = inflater.inflate(R.layout.category_layout, root, false);
                TextView theme = (TextView) view.findViewById(R.id.categoryTitle);

                theme.setText(t.getTitle());
                theme.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                themeLayouts.add(view);
                list.addContentView((View) themeLayouts.get(idx));
            }
            root.setVisibility(View.VISIBLE);
        }
        list.setState(themesExpanded);
    }

    /**
     * Rebuilds one row per download, tagged with its Download so findDownloadView can find the
     * title later. Thumbnails are treated as 160 dpi and scaled to the screen; for example 100
     * pixels becomes 300 on a 480 dpi display.
     */
    void populateDownloads(LayoutInflater inflater) {
        if (downloadList != null && !downloadList.isEmpty() && downloadContainer != null) {
            downloadContainer.removeAllViews();

            for (Iterator iterator = downloadList.iterator(); iterator.hasNext(); ) {
                final Download download = (Download) iterator.next();
                View downloadLayout = inflater.inflate(R.layout.download_layout, null);
                TextView downloadTitle = (TextView) downloadLayout.findViewById(R.id.downloadTitle);
                ImageView downloadImage = (ImageView) downloadLayout.findViewById(R.id.downloadImage);
                Drawable previewDrawable = getResources().getDrawable(R.drawable.preview);

                updateDownloadTitle(download, downloadTitle);

                File thumbnail = FileStorage.INSTANCE.getThumbnailFile(download.getThumbnail());
                Bitmap bitmap = null;
                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inInputShareable = true;
                options.inPurgeable = true;
                options.inDither = false;
                options.inTargetDensity = DisplayUtils.getDensityDpi();
                options.inScaled = true;
                options.inDensity = 160;
                bitmap = BitmapFactory.decodeFile(thumbnail.getAbsolutePath(), options);

                Drawable drawableImage = null;
                if (bitmap != null) {
                    drawableImage = new BitmapDrawable(getResources(), bitmap);
                }

                downloadImage.setImageDrawable(drawableImage);
                downloadTitle.setCompoundDrawablesWithIntrinsicBounds(previewDrawable, null, null, null);

                downloadLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Pending downloads start at once. Others ask for confirmation through
                        // dialog 29 until the user has chosen to skip it, which stores
                        // "downloadResource".
                        if (download.isPending()) {
                            startDownload(download);
                        } else {
                            if (TextUtils.isEmpty(EyeGuideCFApp.getInstance().getStringPref("downloadResource"))) {
                                Bundle args = new Bundle();

                                args.putSerializable("download", download);
                                requestDialog(29, args);
                            } else {
                                startDownload(download);
                            }
                        }
                    }

                });
                downloadTitle.setVisibility(View.VISIBLE);
                downloadLayout.setTag(download);
                downloadContainer.addView(downloadLayout);
            }
            downloadContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Overridable mapping from a list item to the URI opened by openListItem.
     */
    protected Uri getItemUri(Item entry) {
        return AppUris.uriForEntry(entry);
    }

    /** The sections (themes or their titles) under a header that names them in the singular or the plural. */
    protected void populateSections(LinearLayout layout, List sections, int pluralResId, int singularResId) {
        // A null layout is ignored. The layout is always cleared and hidden when there are no
        // sections. The header is singular for exactly one section; Items show their title and
        // anything else its String.valueOf.
        if (layout == null) {
            return;
        }
        layout.removeAllViews();
        if (sections == null || sections.isEmpty()) {
            layout.setVisibility(View.GONE);
            return;
        }
        SectionHeaderView header = new SectionHeaderView(layout.getContext());
        header.setDividerLine(true);
        header.setText(getString(sections.size() == 1 ? singularResId : pluralResId));
        layout.addView(header);
        for (Object section : sections) {
            String sectionTitle = section instanceof Item ? ((Item) section).getTitle() : String.valueOf(section);
            layout.addView(createTextView(layout.getContext(), "\u2022 " + sectionTitle, Color.BLACK));
        }
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * Rows are built only while the layout has no children, so repeat calls only toggle
     * visibility. Lectures are grouped by topic with the two labels, and each group header is
     * singular for one lecture and plural otherwise.
     */
    protected void populateLectureList(LinearLayout layout, List lectures, int firstLabelId, int secondLabelId) {
        if (lectures != null && !lectures.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            if (layout.getChildCount() == 0) {
                for (Map.Entry entry : (List<Map.Entry>) TopicGroup.groupByTopic(lectures, getString(firstLabelId), getString(secondLabelId))) {
                    TopicGroup group = (TopicGroup) entry.getKey();
                    List groupLectures = (List) entry.getValue();
                    SectionHeaderView header = new SectionHeaderView(getContext());
                    header.setDividerLine(true);
                    header.setText(groupLectures.size() == 1 ? group.getSingularText() : group.getPluralText());
                    layout.addView(header);
                    for (int idx = 0; idx < groupLectures.size(); idx++) {
                        final Lecture lecture = (Lecture) groupLectures.get(idx);
                        View row = inflater.inflate(R.layout.row_lecture, layout, false);
                        TextView trackView = (TextView) row.findViewById(R.id.row_lecture_track);
                        ImageView favView = (ImageView) row.findViewById(R.id.row_lecture_favorite);
                        Button titleButton = (Button) row.findViewById(R.id.row_lecture_title);
                        // Lectures that are not visible lose the favorite icon, and their title is
                        // padded 18 dp so it still lines up.
                        if (!lecture.isVisible()) {
                            favView.setVisibility(View.GONE);
                            titleButton.setPadding(DisplayUtils.dpToPx(18, getContext()), 0, 0, 0);
                        } else {
                            favView.setTag(lecture);
                            favView.setImageResource(AppUtils.getMenuIconResId(lecture, lecture.getPosition()));
                            favView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The value returned by save() picks the new favorite icon, so
                                    // the row updates without a reload.
                                    int iconId = AppUtils.getMenuIconResId(lecture, lecture.save());
                                    ((ImageView) v).setImageResource(iconId);
                                }
                            });
                        }
                        if (lecture.hasFlag(16)) {
                            titleButton.setBackgroundColor(FeatureConfig.getHighlightColor());
                        }
                        Button timeButton = (Button) row.findViewById(R.id.row_lecture_time);
                        if (!TextUtils.isEmpty(lecture.getTypeId())) {
                            trackView.setText(AssignmentRepository.getTrack(lecture.getTypeId()).getSingularText());
                            trackView.setVisibility(View.VISIBLE);
                        } else {
                            trackView.setVisibility(View.GONE);
                        }
                        titleButton.setText(lecture.getTitle());
                        String time = AppUtils.formatDateRangeIncludingDate(lecture.getBeginDate(), lecture.getEndDate(), false);
                        if (lecture.isCancelled()) {
                            timeButton.setText(Html.fromHtml(getString(R.string.lecture_cancelled_html)));
                        } else if (lecture.isRescheduled()) {
                            timeButton.setText(Html.fromHtml(getString(R.string.lecture_rescheduled_html, time)));
                        } else {
                            timeButton.setText(time);
                        }
                        titleButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Uri lectureUri = AppUris.uriForEntry(lecture);
                                listener.openUri(lectureUri);
                            }
                        });
                        timeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                IntentFactory.exportEventToCalendar(getActivity(), lecture);
                            }
                        });
                        addExtras(inflater, (LinearLayout) row.findViewById(R.id.row_lecture_extras), lecture);
                        layout.addView(row);
                        // Every row except the last in its group shows a divider.
                        if (idx != groupLectures.size() - 1) {
                            row.findViewById(R.id.row_lecture_divider).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Showing the icon and wiring the listener also makes the button clickable again, since
     * setOnClickListener does that. The other branch leaves it unclickable, which
     * setFavoriteStatus then treats as non-favorable.
     */
    protected void setTextButton(String text, final FlaggedEntity item, final View.OnClickListener listener) {
        favButton.setText(text);

        if (item.isVisible()) {
            int iconId = AppUtils.getMenuIconResId(item, item.getPosition());

            AppUtils.setButtonDrawables(favButton, iconId, 0, 0, 0);
            favButton.setOnClickListener(listener);
        } else {
            favButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            favButton.setOnClickListener(null);
            favButton.setClickable(false);
        }
    }

    /**
     * Exhibitable version of setTextButton; the icon comes from the cached count through the list
     * icon mapping.
     */
    protected void setTextButtonForGroup(String text, final Exhibitable item, final View.OnClickListener listener) {
        favButton.setText(text);

        if (item.isVisible()) {
            int iconId = AppUtils.getListIconResId(item, item.getCachedCount());

            AppUtils.setButtonDrawables(favButton, iconId, 0, 0, 0);
            favButton.setOnClickListener(listener);
        } else {
            favButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            favButton.setOnClickListener(null);
            favButton.setClickable(false);
        }
    }

    /**
     * From Android Q on, the task starts directly. Earlier versions park the download and ask for
     * write access, and onPermissionGranted resumes it.
     */
    protected void startDownload(Download download) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            new DownloadTask().execute(new Download[] { download });
        } else {
            pendingDownload = download;
            PermissionHelper.requestWriteStoragePermission(this, R.string.permission_prompt_write_storage);
        }
    }

    /**
     * Formats "title (size)" or "title (size - not loaded)". When no view is given, the row is
     * found by its Download tag, and nothing changes if none matches.
     */
    private void updateDownloadTitle(Download download, TextView view) {
        boolean pending = download.isPending();
        String s = download.getTitle() + " (" + AppUtils.formatSizeString(Integer.toString(download.getSize()));

        if (pending) {
            s += " - " + getString(R.string.resource_not_loaded);
        }
        s += ")";
        if (view == null) {
            view = findDownloadView(download);
        }
        if (view != null) {
            view.setText(s);
        }
    }

    /**
     * Compares each child's tag with equals, so every child of downloadContainer must carry a tag,
     * as populateDownloads sets.
     */
    private TextView findDownloadView(final Download download) {
        if (downloadContainer != null) {
            for (int i = 0; i < downloadContainer.getChildCount(); i++) {
                View v = downloadContainer.getChildAt(i);

                if (v.getTag().equals(download)) {
                    return (TextView) v.findViewById(R.id.downloadTitle);
                }
            }
        }
        return null;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        if (id == 29) {
            final Download download = args != null ? (Download) args.getSerializable("download") : null;
            LayoutInflater flater = getActivity().getLayoutInflater();
            View layout = flater.inflate(R.layout.report_problem, null);
            final CheckBox checkbox = (CheckBox) layout.findViewById(R.id.did_not_crash);
            TextView textView = (TextView) layout.findViewById(R.id.enforce_message);

            checkbox.setChecked(false);
            textView.setText(getString(R.string.confirm_resource_download, download.getDisplayName()));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(layout)
                    .setPositiveButton(R.string.commit_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // save preference
                            if (checkbox.isChecked()) {
                                EyeGuideCFApp.getInstance().setStringPref("downloadResource", "true");
                            }
                            dialog.dismiss();
                            // The request is released before the download starts, because
                            // DownloadTask's onPreExecute asks for its own dialog.
                            dismissRequest();
                            startDownload(download);
                        }

                    })
                    .setNegativeButton(R.string.commit_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dismissRequest();
                        }

                    });
            return builder.create();
        } else {
            return null;
        }
    }

    /**
     * The file is read through a file URL stream. Any IOException is logged and gives null, which
     * applyLogoBitmap treats as keeping the old image.
     */
    protected Bitmap decodeScaledBitmap(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();

        o.inInputShareable = true;
        o.inPurgeable = true;
        o.inDither = false;

        try (InputStream is = f.toURI().toURL().openStream()) {
            Bitmap bm = BitmapFactory.decodeStream(is, null, o);

            // small images are decoded a second time with density scaling
            if (bm != null && bm.getHeight() < 200 && bm.getHeight() < 300) {
                // The second decode treats the image as 240 dpi and scales it to the screen; for
                // example 150 pixels high becomes 300 on a 480 dpi display.
                o.inTargetDensity = DisplayUtils.getDensityDpi();
                o.inScaled = true;
                o.inDensity = 240;

                try (InputStream scaledStream = f.toURI().toURL().openStream()) {
                    bm = BitmapFactory.decodeStream(scaledStream, null, o);
                }
            }
            return bm;
        } catch (IOException e) {
            AppLog.logWarningWithCause(getClass().getName(), e);
            return null;
        }
    }
}
