/*
 * Turns a navigation Uri into the Fragment that shows it, or returns null when no screen matches.
 * createFragment handles top-level lists, search, map and similar screens, while
 * createLinkedFragment handles detail and web pages. For web-host, file and http links, the
 * isIndex=1 query flag decides which of the two accepts the link, and id parameters separate list
 * hosts from their detail pages. Both factories pass web-like links to createWebFragment and store
 * the full Uri string under "uri" in the new fragment's arguments. The ForRequest variants then
 * merge a PageState's extra arguments and saved state into that same Bundle, so the arguments must
 * already be set.
 */
package app.util;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import app.search.SearchFragment;
import app.search.SearchResultFragment;

import app.ui.list.SearchableListFragment;
import app.ui.list.TabbedListFragment;

import app.export.ExportOptionsFragment;
import app.export.ItemListFragment;

import app.calendar.EventCalendarFragment;
import app.calendar.TimelineCalendarFragment;

import app.voting.VotingFragment;
import app.voting.VotingWebFragment;

import app.company2.BrandDetailFragment;
import app.company2.CompanyDetailFragment;
import app.company2.ExhibitorFragment;
import app.company2.EventDetailFragment;
import app.company2.InboxFragment;
import app.company2.ItemDetailFragment;
import app.company2.PersonDetailFragment;
import app.company2.PlaceDetailFragment;

import ui.settings.SettingsFragment;

import app.web.ActionButtonFragment;
import app.web.BackgroundImageFragment;
import app.web.BookFragment;
import app.web.ContactQrFragment;
import app.web.EntityPickerFragment;
import app.web.FavoritesFragment;
import app.web.FeedListFragment;
import app.web.IntroWebFragment;
import app.web.MapFragment;
import app.web.NoteEditFragment;
import app.web.OAuthLoginFragment;
import app.web.OAuthWebFragment;
import app.web.RedirectFragment;
import app.web.RoutePlannerFragment;
import app.web.SelfieCaptureFragment;
import app.web.SlidesWebFragment;
import app.web.StepCountingFragment;
import app.web.TicketFragment;
import app.web.VoucherFragment;
import app.web.WebFragment;
import app.web.WebPageFragment;

import matchmaking.AppointmentFragment;
import matchmaking.AppointmentRequestFragment;
import matchmaking.CallFragment;
import matchmaking.ChatFragment;
import matchmaking.ChatListFragment;
import matchmaking.GroupChatFragment;
import matchmaking.MatchmakingFragment;
import matchmaking.MatchmakingListFragment;
import matchmaking.MatchmakingPersonDetailFragment;
import matchmaking.ProfileEditFragment;
import matchmaking.RefreshableFragment;
import matchmaking.WebViewFragment;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;

public abstract class DeepLinkRouter {
    /**
     * Returns the raw dateFilter value. It is null when the parameter is absent and empty text for
     * "dateFilter=", which hasDateFilter still counts as present.
     */
    public static String getDateFilter(Uri uri) {
        return uri.getQueryParameter("dateFilter");
    }

    /**
     * Prefers "id" and falls back to "persistentId" when id is absent or empty. For
     * "?id=&persistentId=42" the result is "42", and it is null when neither parameter is present.
     */
    public static String getItemId(Uri uri) {
        String querParameter = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(querParameter)) {
            return uri.getQueryParameter("persistentId");

        }
        return querParameter;
    }

    /**
     * Maps top-level screens. Returns null for a null Uri, an unknown host or scheme, or a host
     * whose sub-case matches nothing. One such case is the about host with an id but no mainId,
     * which createLinkedFragment turns into a company detail page. It also returns null for the
     * scanner host when IntentFactory.hasCamera reports no camera.
     */
    public static Fragment createFragment(Uri uri) {
        Fragment sf = null;
        if (uri == null) {
            return null;
        }

        String host = uri.getHost();
        String scheme = uri.getScheme();
        // Only the exact value "1" counts; isIndex=true or isIndex=0 leave it false, which sends
        // web links to createLinkedFragment instead.
        boolean isIndex = (uri.getQueryParameter("isIndex") != null
                && uri.getQueryParameter("isIndex").equals("1"));

        // Created before the branches so single cases can add extras such as "reload" or
        // "decodeFormat"; it is attached only if a fragment is chosen.
        Bundle fa = new Bundle();
        fa.putString("uri", uri.toString());

        // Host names are matched case-insensitively against values held by the application
        // instance, and the first matching branch wins, so branch order matters.
        if (AppUris.isAppScheme(scheme)) {
            if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostThemes)
                    || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostThemeCompanies)
                    || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().titleFeedback)
                    || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostThemeProducts)
                    || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostThemeVehicles)
                    || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostThemeJobs)
                    ) {
                // Presence alone decides, so "?dateFilter=" with an empty value still gives the
                // tabbed list.
                if (hasDateFilter(uri)) {
                    sf = new TabbedListFragment();
                } else {
                    sf = new SearchableListFragment();
                }
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().titleAbout)) {
                // getBooleanQueryParameter is false when the parameter is missing and also for
                // "false" or "0", so navDialogCompanies=1 opens the picker. Otherwise a list
                // appears when there is no id or when mainId is set; an id without mainId leaves
                // sf null, because createLinkedFragment opens the company detail page for exactly
                // that case.
                if (uri.getBooleanQueryParameter("navDialogCompanies",false)) {
                    sf = new EntityPickerFragment();
                } else if (!hasIdParameter(uri) || !TextUtils.isEmpty(uri.getQueryParameter("mainId"))) {
                    sf = new SearchableListFragment();
                } 
            } else if ((host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostSessions)
                    || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostBrands)
                    || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostProducts)
                    || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostVehicles)
                    || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostJobs)
                    || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostLicenses)
                    || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostBrand)
                    || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostNews))
                    && !hasIdParameter(uri)) {
                // These hosts show a list only without an id or persistentId; with one, most of
                // them fall through, and createLinkedFragment opens the matching detail fragment.
                sf = new SearchableListFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostLicenses) && hasIdParameter(uri)) {
                // Licenses have no detail branch in createLinkedFragment, so together with the
                // previous branch a licenses link opens the list whether or not it carries an id.
                sf = new SearchableListFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostFavorites)) {
                sf = new ItemListFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostSearch)) {
                // An empty or missing searchStr opens the search input screen instead of results.
                if (!TextUtils.isEmpty(uri.getQueryParameter("searchStr"))) {
                    sf = new SearchResultFragment();
                } else {
                    sf = new SearchFragment();
                }
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostMap)) {
                sf = new MapFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostRss)) {
                sf = new FeedListFragment();
                fa.putString("reload", "true");
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostScanner)) {
                // Without a camera a short toast is shown and sf stays null, so the caller gets
                // null and no arguments are attached.
                if (!IntentFactory.hasCamera(EyeGuideCFApp.getInstance().getApplicationContext())) {
                    Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), EyeGuideCFApp.getInstance().getString(R.string.has_no_back_camera), Toast.LENGTH_SHORT).show();
                } else {
                    sf = new BookFragment();
                    // The "qrcode" decode format is added only when FeatureConfig has no barcode
                    // types; otherwise the argument is left out.
                    if (FeatureConfig.getBarcodeTypes() == null) {
                        fa.putString("decodeFormat", "qrcode");
                    }
                    // mode and overlay are copied only when present; an empty value such as
                    // "mode=" is still forwarded as empty text.
                    String mode = uri.getQueryParameter("mode");
                    if (mode != null) {
                        fa.putString("mode", mode);
                    }
                    String overlay = uri.getQueryParameter("overlay");
                    if (overlay != null) {
                        fa.putString("overlay", overlay);
                    }
                }
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostNote)) {
                sf = new NoteEditFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostWeb) && isIndex) {
                // Web-host links count as index pages only with isIndex=1; without it the same
                // host is handled by createLinkedFragment. createWebFragment may return null here
                // when the resource path is unknown.
                sf = createWebFragment(uri, scheme, host);
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostCalendar)) {
                sf = new EventCalendarFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostTimeline)) {
                sf = new TimelineCalendarFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostMatchmaking)) {
                // The subpath picks the matchmaking screen, and an unknown subpath leaves sf null.
                // "appointments" opens the refreshable list only without an id, since with an id
                // createLinkedFragment shows the single appointment.
                String path = AppUris.pathWithoutSlash(uri);

                if (path.equalsIgnoreCase("edit")) {
                    sf = new ProfileEditFragment();
                } else if (path.equalsIgnoreCase("list") || path.equalsIgnoreCase("filter")) {
                    sf = new MatchmakingListFragment();
                } else if (path.equalsIgnoreCase("chats")) {
                    sf = new ChatListFragment();
                } else if (uri.getQueryParameter("id") == null && path.equalsIgnoreCase("appointments")) {
                    sf = new RefreshableFragment();
                }
            } else if (host.equalsIgnoreCase("recommendations")) {
                sf = new SearchableListFragment();
            } else if (host.equalsIgnoreCase("navDialog")) {
                // Only one leading slash is removed, so "/navDialogGps" matches while
                // "//navDialogGps" does not; every other path opens the entity picker.
                String path = uri.getPath();
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                if (path.equalsIgnoreCase("navDialogGps")) {
                    sf = new ActionButtonFragment();
                } else {
                    sf = new EntityPickerFragment();
                }
            }
        } else if ((AppUris.isFileScheme(scheme) || AppUris.isHttpScheme(scheme)) && isIndex) {
            // File and http(s) links reach this factory only as index pages; the rest go through
            // createLinkedFragment.
            sf = createWebFragment(uri, scheme, host);
        }

        // Arguments are set only on a real fragment; a null result carries nothing.
        if (sf != null) {
            sf.setArguments(fa);
        }
        return sf;
    }

    /**
     * applyRequestArguments runs after createFragment has set the base arguments, so request
     * arguments are merged into that Bundle and can overwrite "uri". A null fragment is returned
     * unchanged.
     */
    public static Fragment createFragmentForRequest(PageState request) {
        Fragment fragment = createFragment(request.getUri());
        applyRequestArguments(fragment, request);
        return fragment;
    }


    /**
     * Maps detail and web pages, and yields null for a Uri that no branch accepts. Branches are
     * checked in order, so a matchmaking link with a url parameter opens the web view even if it
     * also has an id.
     */
    public static Fragment createLinkedFragment(Uri uri) {
        Fragment sf = null;
        Bundle fa = new Bundle();

        if (uri == null) {
            return null;
        }


        // Parsed the same way as in createFragment, but here it must be absent or other than "1"
        // for web, file and http links to be accepted.
        boolean isIndex = (uri.getQueryParameter("isIndex") != null
                && uri.getQueryParameter("isIndex").equals("1"));

        String host = uri.getHost();
        String scheme = uri.getScheme();

        if (AppUris.isAppScheme(scheme)) {
            // The company detail page is the exact case that createFragment leaves unmatched: an
            // id or persistentId with no mainId.
            if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().titleAbout)
                    && hasIdParameter(uri)
                    && TextUtils.isEmpty(uri.getQueryParameter("mainId"))) {
                sf = new CompanyDetailFragment();
            } else if ((host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostSessions)
                    || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostGallery)) && hasIdParameter(uri)) {
                // Sessions and gallery open the event detail only with an id or persistentId; a
                // gallery link without one is not matched by this branch.
                sf = new EventDetailFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostProducts) && hasIdParameter(uri)) {
                sf = new ExhibitorFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostVehicles) && hasIdParameter(uri)) {
                sf = new ExhibitorFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostJobs) && hasIdParameter(uri)) {
                sf = new PlaceDetailFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostBrand) && hasIdParameter(uri)) {
                sf = new BrandDetailFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostNews) && hasIdParameter(uri)) {
                sf = new ItemDetailFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostBrands) && hasIdParameter(uri)) {
                sf = new PersonDetailFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostBackground)) {
                sf = new BackgroundImageFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostSettings)) {
                sf = new SettingsFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostContactQr)) {
                sf = new ContactQrFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostMatchmaking) && uri.getQueryParameter("url") != null) {
                sf = new WebViewFragment();
            } else if ((host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostWeb) && !isIndex)
                    || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostRedirect)
                    || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().syncAuthKey)
                    || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostOauth)
                    || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostCall)) {
                // These hosts are all passed to createWebFragment. It picks the redirect, OAuth
                // and login fragments by host, checks web-host paths, and sends the other hosts to
                // its generic checks.
                sf = createWebFragment(uri, scheme, host);
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostExport)) {
                sf = new ExportOptionsFragment();
            } else if (host.equalsIgnoreCase("voting")) {
                sf = new VotingFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostZoomImage)) {
                sf = createWebFragment(uri, scheme, host);
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostMatchmaking)) {
                // Reached only without a url parameter. An id is required, and the path chooses
                // the appointment or appointment-request screen; any other path opens the person
                // detail.
                if (uri.getQueryParameter("id") != null) {
                    String path = uri.getPath();
                    if (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    if (path.equalsIgnoreCase("appointments")) {
                        sf = new AppointmentFragment();
                    } else if (path.equalsIgnoreCase("appointment_request")) {
                        sf = new AppointmentRequestFragment();
                    } else {
                        sf = new MatchmakingPersonDetailFragment();
                    }
                }
            } else if (host.equalsIgnoreCase("selfie")) {
                sf = new SelfieCaptureFragment();
            }
        } else if ((AppUris.isFileScheme(scheme) || AppUris.isHttpScheme(scheme)) && !isIndex) {
            // Non-index file and http(s) links open as web pages here, the reverse of the isIndex
            // check in createFragment.
            sf = createWebFragment(uri, scheme, host);
        }

        // The "uri" argument is added only once a fragment exists; this factory sets no other
        // extras.
        if (sf != null) {
            fa.putString("uri", uri.toString());
            sf.setArguments(fa);
        }
        return sf;
    }

    /**
     * Same merge as createFragmentForRequest, applied to the linked factory.
     */
    public static Fragment createLinkedFragmentForRequest(PageState request) {
        Fragment fragment = createLinkedFragment(request.getUri());
        applyRequestArguments(fragment, request);
        return fragment;
    }

    /**
     * Chooses a web-backed fragment. File URIs are matched against the absolute paths of bundled
     * web resources, the web host against its slash-stripped path, and the redirect and OAuth
     * hosts directly. Anything unmatched falls to the generic checks at the end, which default to
     * WebFragment. Only the web-host branch can return null, when its resource path is missing.
     */
    private static Fragment createWebFragment(Uri uri, String scheme, String host) {
        if (AppUris.isFileScheme(scheme)) {
            FileStorage storage = FileStorage.INSTANCE;
            // The whole path must be equal, so a file with the same name in another folder does
            // not match. When no name matches, the file URI goes on to the generic checks below.
            if (storage.getWebResource("route_planner.html").getAbsolutePath().equals(uri.getPath())) {
                return new RoutePlannerFragment();
            } else if (storage.getWebResource("favorites.html").getAbsolutePath().equals(uri.getPath())) {
                return new FavoritesFragment();
            } else if (storage.getWebResource("events.html").getAbsolutePath().equals(uri.getPath())) {
                return new SlidesWebFragment();
            } else if (storage.getWebResource("quicklinks.html").getAbsolutePath().equals(uri.getPath())) {
                return new WebPageFragment();
            }  else if (storage.getWebResource("voting.html").getAbsolutePath().equals(uri.getPath())) {
                return new VotingWebFragment();
            } else if (!TextUtils.isEmpty(FeatureConfig.getIntroUrlWithoutQuery()) && storage.getWebResource(FeatureConfig.getIntroUrlWithoutQuery()).getAbsolutePath().equals(uri.getPath())) {
                return new IntroWebFragment();
            } else if (storage.getWebResource("voucher.html").getAbsolutePath().equals(uri.getPath())) {
                return new VoucherFragment();
            }
        } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostWeb)) {
            String filePath = uri.getPath();
            // An empty result means the web resource is unavailable; this method and then the
            // calling factory return null.
            String resPath = FileStorage.INSTANCE.getWebResourcePath(filePath);
            if (TextUtils.isEmpty(resPath)) {
                AppLog.logError("path for url " + uri.toString() + " does not exist: \"" + filePath + "\"");
                return null;
            }

            // Names not listed below fall through to the generic checks after this chain.
            String path = AppUris.pathWithoutSlash(uri);
            if ("favorites.html".equals(path)) {
                return new FavoritesFragment();
            } else if ("quicklinks.html".equals(path)) {
                return new WebPageFragment();
            } else if ("matchmaking.html".equals(path)) {
                return new MatchmakingFragment();
            } else if ("stepcounter.html".equals(path)) {
                return new StepCountingFragment();
            } else if ("chat.html".equals(path)) {
                // A missing or empty group opens the one-to-one chat; any non-empty value, such as
                // group=7, opens the group chat.
                String group = uri.getQueryParameter("group");
                if (group == null || group.isEmpty()) {
                    return new ChatFragment();
                } else {
                    return new GroupChatFragment();
                }
            } else if ("voting.html".equals(path)) {
                return new VotingWebFragment();
            } else if (path != null && path.equals(FeatureConfig.getIntroUrlWithoutQuery())) {
                return new IntroWebFragment();
            }  else if ("route_planner.html".equals(path)) {
                return new RoutePlannerFragment();
            } else if (path != null && path.equals(FeatureConfig.getEventRegistrationUrlBase())) {
                return new TicketFragment();
            }  else if ("voucher.html".equals(path)) {
                return new VoucherFragment();
            }
        } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostRedirect)) {
            return new RedirectFragment();
        }  else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostOauth)) {
            return new OAuthWebFragment();
        } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().syncAuthKey)) {
            return new OAuthLoginFragment();
        }

        // In demo mode, a URL that starts with the configured chat_url opens a call. An empty
        // chat_url is skipped because every string starts with it.
        if (FeatureConfig.isDemoMode()) {
            String chat_url = EyeGuideCFApp.getInstance().getUrlConfig().getString("chat_url", "");
            if (!TextUtils.isEmpty(chat_url) && uri.toString().startsWith(chat_url)) {
                return new CallFragment();
            }
        }

        // Only the exact value "1" turns on slides. The checks run in order, so slides=1 wins over
        // a stepcounter path or an inboxId.
        String slidesValue = uri.getQueryParameter("slides");
        if (slidesValue != null && "1".equals(slidesValue)) {
            return new SlidesWebFragment();
        }
        if (uri.getPath().endsWith("stepcounter.html")) {
            return new StepCountingFragment();
        }
        if (!TextUtils.isEmpty(uri.getQueryParameter("inboxId"))) {
            return new InboxFragment();
        }

        return new WebFragment();
    }

    /**
     * Counts the parameter as present even when its value is empty.
     */
    public static Boolean hasDateFilter(Uri uri) {
        return getDateFilter(uri) != null;
    }

    /**
     * True when id, or persistentId as the fallback, is non-empty.
     */
    public static Boolean hasIdParameter(Uri uri) {
        return !TextUtils.isEmpty(getItemId(uri));
    }

    /**
     * The merge relies on the Bundle set by the factory methods, which set arguments on every
     * fragment they return. putAll overwrites keys that are already present. setInitialSavedState
     * only works before the fragment is added, which holds for a fresh fragment.
     */
    private static void applyRequestArguments(Fragment fragment, PageState request) {
        if (fragment == null) {
            return;
        }
        Bundle args = request.getArgs();
        if (args != null) {
            fragment.getArguments().putAll(args);
        }

        fragment.setInitialSavedState(request.getSavedState());
    }

}
