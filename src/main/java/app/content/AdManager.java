/*
 * Picks and rotates ad images stored on the device: banners shown in an attached BannerView,
 * interstitials named by a configured list, nag screens, and splash and popup images. Files are
 * found by a name prefix plus a width. For banners the width is chosen by how close it is to the
 * display width; for everything else findBestFile chooses it by aspect ratio. The singleton keeps
 * per-banner rotation indexes across showBanner calls, and a Handler timer turns nagDisplayable on
 * after a configured delay and again after each nextNag. attachBannerView must be called before
 * showBanner.
 */
package app.content;

import app.featureconfig.AppLog;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.DisplayUtils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.content.ContentManager;
import de.teldatix.android.eyeguidecf.views.BannerView;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class AdManager {

    /**
     * Portrait banner widths, largest first; orderByWidth depends on this descending order to find
     * the first width that fits the display.
     */
    private static final int[] BANNER_WIDTHS = new int[] { 1080, 720, 640, 480 };
    /**
     * In landscape this single width replaces BANNER_WIDTHS when banner files are picked.
     */
    private static final int[] TABLET_WIDTHS = new int[] { 1024 };
    /**
     * Width/height pairs for findBestFile: the width is matched as part of the file name, and
     * width/height is the aspect ratio compared with the display's.
     */
    private static final int[][] BANNER_SIZES = new int[][] {
        new int[] { 1080, 1920 },
        new int[] { 720, 1280 },
        new int[] { 640, 960 },
        new int[] { 480, 800 },
        new int[] { 1024, 768 },
    };
    private static AdManager instance = null;
    /**
     * bannerIndices maps a full banner string to the BannerView index last shown for it, so
     * showBanner can resume there; bannerPartIndices maps a parts string to the last index
     * nextBannerPart returned.
     */
    private final HashMap bannerIndices, bannerPartIndices;
    /**
     * Posted on handler; it only marks the nag as displayable, and showing it is left to whoever
     * polls isNagDisplayable.
     */
    private final Runnable nagEnabler = new Runnable() {
        @Override
        public void run() {
            nagDisplayable = true;
        }};
    /**
     * bannerIndex is the position in the interstitial list, not a banner; nagCount is the number
     * used in the current nag file name.
     */
    private int bannerIndex, interstitialCount, nagCount;
    /**
     * While this is set and still in the future, getInterstitialName returns null.
     */
    private Date interstitialDate;
    private long nagIntervalMillis;
    private boolean nagDisplayable;
    private Handler handler;
    private BannerView bannerView;
    private BannerClickListener clickListener;
    private BannerState currentBanner;

    private AdManager() {
        loadNagTimers();
        loadInterstitials();
        clickListener = null;
        bannerIndices = new HashMap();
        bannerPartIndices = new HashMap();
        bannerView = null;
        currentBanner = null;
    }

    public static AdManager getInstance() {
        if (instance == null) instance = new AdManager();
        return instance;
    }

    private void loadInterstitials() {
        // Reads "interstitialList" with an empty-array default; the cast requires the stored value
        // to be a String[].
        String[] bannerList = (String[]) EyeGuideCFApp.getInstance().getWebToursConfig().getOrDefault("interstitialList", new String[0]);

        if (bannerList != null && bannerList.length > 0) {
            interstitialCount = bannerList.length;
            // Rotation starts at a random entry instead of always at the first one.
            bannerIndex = AppUtils.randomInRange(0, interstitialCount - 1);
        } else {
            // With an empty or missing list, getInterstitialName and getInterstitialDestination
            // return null.
            interstitialCount = 0;
            bannerIndex = 0;
        }

        interstitialDate = null;
    }

    private void loadNagTimers() {
        long delay, interval;
        nagCount = 0;
        nagDisplayable = false;

        try {
            // Config values are in seconds, with defaults of 180 s for the delay and 300 s for the
            // interval; for example, 180 becomes 180000 ms.
            delay = TimeUnit.SECONDS.toMillis(AppUtils.toLong(
                    EyeGuideCFApp.getInstance().getWebToursConfigPlist()
                    .getOrDefault("nagScreenDelay", 180L)));

            interval = TimeUnit.SECONDS.toMillis(AppUtils.toLong(
                    EyeGuideCFApp.getInstance().getWebToursConfigPlist()
                    .getOrDefault("nagScreenInterval", 300L)));
        } catch (Exception e) {
            // Any read or conversion failure resets both values to their defaults, not just the
            // one that failed.
            AppLog.logUnknownThrowable(e);
            delay = TimeUnit.SECONDS.toMillis(180);
            interval = TimeUnit.SECONDS.toMillis(300);
        }

        nagIntervalMillis = interval;

        // If no first nag file ("nag_0000_") exists, no timer is created and nagDisplayable stays
        // false.
        if (getNagFile(nagCount) == null) {
            handler = null;
        } else {
            // A Handler built without arguments binds to the looper of the constructing thread, so
            // nagEnabler runs on that thread.
            handler = new Handler();
            handler.postDelayed(nagEnabler, delay);
        }
    }

    /**
     * Returns a match for the first width in widths that has any, so the order of widths is the
     * preference order. Within one width a GIF beats other extensions, and among files of the same
     * kind the last one listed wins. Returns null when the listing is null or nothing matches.
     */
    private File findAdFile(int[] widths, String prefix) {
        File[] probFiles = FileStorage.INSTANCE.listAdFiles(prefix);

        if (probFiles == null) {
            AppLog.logInfoSource(AdManager.class, "probFiles is null " + prefix);
            return null;
        }

        for (int w : widths) {
            File adPicMatch = null, adGifMatch = null;

            for (File f : probFiles)
                if (f.getName().toLowerCase().startsWith(prefix.toLowerCase() + Integer.toString(w))) {
                    if (FileStorage.INSTANCE.getFileExtension(f).toLowerCase().equals("gif"))
                        adGifMatch = f;
                    else
                        adPicMatch = f;
                }

            if (adGifMatch != null)
                return adGifMatch;

            if (adPicMatch != null)
                return adPicMatch;
        }

        AppLog.logInfoSource(AdManager.class, "ad file not found " + prefix);
        return null;
    }

    /**
     * Zero-pads to four digits and adds the separator; for example, 3 becomes "0003_".
     */
    private String formatNagIndex(Integer index) {
        return String.format(Locale.US, "%04d", index) + "_";
    }

    private String withSeparator(String part) {
        return part + "_";
    }

    private Integer getBannerIndex(String banner, int count, boolean changeParts) {
        return nextIndex((Integer) bannerIndices.get(banner), count, changeParts);
    }

    private Configuration getConfiguration() {
        return getContext().getResources().getConfiguration();
    }

    private Context getContext() {
        return EyeGuideCFApp.getInstance().getApplicationContext();
    }

    /**
     * Reorders descending widths so the largest width not over the display comes first, then the
     * smaller ones, then the larger ones from the nearest upward. Example: {1080, 720, 640, 480}
     * on an 800 px display gives i = 1 and {720, 640, 480, 1080}; on 700 px it gives {640, 480,
     * 720, 1080}. Displays narrower than 320 px throw.
     */
    private int[] orderByWidth(int[] widths, int displayWidthPx) {
        if (displayWidthPx < 320) {
            throw new RuntimeException("Base width can't be less than ldpi (baseWidth = " + displayWidthPx +
                    ", res width = " + EyeGuideCFApp.getInstance().getDisplayMetrics().widthPixels);
        }

        int i = 0;

        while (i < widths.length && displayWidthPx < widths[i]) i++;

        int[] out = new int[widths.length];

        for (int j = i, c = 0; j < widths.length; j++, c++) {
            out[c] = widths[j];
        }

        // c starts at widths.length - i, the first slot after the copied fitting widths, and the
        // wider widths are filled in ascending order.
        for (int k = i - 1, c = widths.length - 1 - (i - 1); k >= 0; k--, c++) {
            out[c] = widths[k];
        }

        return out;
    }

    /**
     * A null index means the key has no history, so a random start is picked, or 0 when there are
     * one or zero entries. Otherwise the index advances with wraparound only when changeParts is
     * set; for example, 2 with count 3 becomes 0.
     */
    private Integer nextIndex(Integer index, int count, boolean changeParts) {
        if (index != null) {
            if (changeParts) {
                if (index + 1 < count) {
                    index = index + 1;
                } else {
                    index = 0;
                }
            }
        } else {
            index = count > 1 ? AppUtils.randomInRange(0, count - 1) : 0;
        }

        return index;
    }

    public File getSplashFile(String part) {
        return findBestFile("splash_" + withSeparator(part));
    }

    public boolean isNagDisplayable() {
        return nagDisplayable;
    }

    /**
     * Parts of the banner string are separated by '|', and each part resolves to one image.
     * Re-showing the banner that is already visible returns early, which keeps the view's rotation
     * running. A tracking failure is only logged and does not block the display.
     */
    public void showBanner(String banner, String destinations, String part, boolean hideAnimation, boolean changeParts) {
        if (bannerView == null) {
            throw new RuntimeException("Attach banner view before using");
        }

        try {
            AnalyticsTracker.getInstance().trackBannerView(banner, part);
        } catch (Exception e) {
            AppLog.logUnknownThrowable(e);
        }

        if (currentBanner != null) {
            if (currentBanner.name.equals(banner) &&
                    bannerView.getVisibility() == View.VISIBLE) {
                return;
            }

            // Saves the position of the outgoing banner, so switching back to it later resumes at
            // that image.
            bannerIndices.put(currentBanner.name, bannerView.getCurrentIndex());
        }

        // Holds one entry per part, with null where no file was found; setImages decides whether
        // anything can be shown.
        File[] bannerFiles = getBannerFiles(banner);
        currentBanner = new BannerState(banner, destinations, part);
        Integer currentBannerIndex = getBannerIndex(banner, bannerFiles.length, changeParts);

        if (bannerView.setImages(bannerFiles, currentBannerIndex)) {
            bannerView.setAnimationDisabled(hideAnimation);
            if (bannerView.getVisibility() != View.VISIBLE) {
                bannerView.setVisibility(View.VISIBLE);
            }
        } else {
            // When setImages reports failure, the view is hidden instead of showing an empty
            // banner.
            if (bannerView.getVisibility() != View.GONE) {
                bannerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wraps to 0 past the end, and also when the list is empty. A positive "splashScreenInterval"
     * in seconds blocks getInterstitialName until that time; for example, 60 puts the date 60000
     * ms ahead. The default of -1 leaves any earlier date in place.
     */
    public void nextInterstitial() {
        if (++bannerIndex >= interstitialCount) {
            bannerIndex = 0;
        }

        final int splashInterval = EyeGuideCFApp.getInstance().getWebToursConfigPlist().getIntOrDefault("splashScreenInterval", -1);

        if (splashInterval > 0) {
            interstitialDate = new Date();
            interstitialDate.setTime(interstitialDate.getTime() + TimeUnit.SECONDS.toMillis(splashInterval));
        }
    }

    /**
     * Hides the nag and moves to the next numbered file, wrapping to "nag_0000_" when that file is
     * missing. It then re-arms the timer with the interval rather than the initial delay.
     */
    public void nextNag() {
        nagCount++;
        nagDisplayable = false;

        File nagFile = getNagFile(nagCount);

        if (nagFile == null || !nagFile.exists()) {
            nagCount = 0;
        }

        handler.postDelayed(nagEnabler, nagIntervalMillis);
    }

    public void attachBannerView(BannerView bannerView, BannerClickListener listener) {
        this.bannerView = bannerView;
        this.clickListener = listener;
        this.bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentBanner == null) {
                    return;
                }

                // The clicked index selects both the part name and its destination.
                int bannerIndex = AdManager.this.bannerView.getCurrentIndex();

                try {
                    AnalyticsTracker.getInstance().trackBannerClick(currentBanner.names[bannerIndex], currentBanner.target);
                } catch (Exception e) {
                    AppLog.logUnknownThrowable(e);
                }

                if (clickListener != null) {
                    // The destination is null when none were given or when the list is shorter
                    // than the number of parts.
                    clickListener.onBannerClicked(currentBanner.names[bannerIndex],
                            (currentBanner.destinations == null || currentBanner.destinations.length <= bannerIndex) ?
                            null : currentBanner.destinations[bannerIndex]);
                }
            }
        });
        // Clearing this makes the next showBanner load fully, even for the same name, without
        // saving an index read from the new view.
        currentBanner = null;
    }

    public File[] getBannerFiles(String banner) {
        // Each '|'-separated part is looked up as "banner_<part>_<width>"; for example, "a|b"
        // yields two entries.
        int[] widths = getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? TABLET_WIDTHS : BANNER_WIDTHS;

        widths = orderByWidth(widths, DisplayUtils.getDisplayMetrics().widthPixels);

        String[] parts = banner.split("\\|");
        File[] files = new File[parts.length];

        for (int i = 0; i < parts.length; i++) {
            files[i] = findAdFile(widths, "banner_" + withSeparator(parts[i]));
        }

        return files;
    }

    /**
     * Reads the list again on each call and indexes it with bannerIndex.
     */
    public String getInterstitialName() {
        if (interstitialCount > 0) {
            if (interstitialDate == null || interstitialDate.before(new Date())) {
                String[] bannerList = (String[]) EyeGuideCFApp.getInstance().getWebToursConfig().getOrDefault("interstitialList", new String[0]);
                return bannerList[bannerIndex];
            }
        }

        return null;
    }

    public String getInterstitialDestination() {
        if (interstitialCount > 0) {
            String[] destinationList = (String[]) EyeGuideCFApp.getInstance().getWebToursConfig().getOrDefault("interstitialDestinations", new String[0]);

            // Destinations are used only when their count equals the interstitial count, so each
            // index pairs with its interstitial; no date is checked here.
            if (destinationList != null && destinationList.length == interstitialCount) {
                return destinationList[bannerIndex];
            }
        }

        return null;
    }

    public File getPlaceholderFile() {
        return null;
    }

    public String getPlaceholderName() {
        return null;
    }

    /**
     * Among the BANNER_SIZES widths that have a file named partialName plus width, picks the one
     * whose ratio is nearest the display's, and ties keep the earlier entry. Example: a 1080 x
     * 2340 display (ratio about 0.46) with files for 1080 and 720 picks 1080, because both ratios
     * are 0.5625. Returns null when nothing matches.
     */
    public File findBestFile(String partialName) {
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics();
        File[] probFiles = FileStorage.INSTANCE.listAdFiles(partialName);

        if (probFiles == null) {
            AppLog.logInfoSource(AdManager.class, "probFiles is null " + partialName);
            return null;
        }

        final float ratio = (float) (metrics.widthPixels) / (float) (metrics.heightPixels);
        float oldRatio = 0.0f;
        File oldFile = null;

        for (int i = 0; i < BANNER_SIZES.length; i++) {
            float newRatio = (float) BANNER_SIZES[i][0] / (float) BANNER_SIZES[i][1],
                    diff1 = Math.abs(newRatio - ratio), diff2 = Math.abs(oldRatio - ratio);
            File newFile = null;

            // Only the first file for each width is taken, with no GIF preference.
            for (File f : probFiles) {
                if (f.getName().toLowerCase().startsWith(partialName.toLowerCase() + Integer.toString(BANNER_SIZES[i][0]))) {
                    newFile = f;
                    break;
                }
            }

            if (newFile != null && (oldFile == null || diff1 < diff2)) {
                oldFile = newFile;
                oldRatio = newRatio;
            }
        }

        if (oldFile == null) {
            AppLog.logInfoSource(AdManager.class, "ad file not found " + partialName);
        }

        return oldFile;
    }

    public File getInterstitialFile(String part) {
        return findBestFile("interstitial_" + withSeparator(part));
    }

    /**
     * A single-part string is returned unchanged without touching the view; a multi-part string
     * needs an attached view and returns the part at the view's current index.
     */
    public String getCurrentBannerPart(String parts) {
        String[] partArray = parts.split("\\|");
        if (partArray.length <= 1) {
            return parts;
        }

        return partArray[bannerView.getCurrentIndex()];
    }

    public File getNagFile(Integer index) {
        return findBestFile("nag_" + formatNagIndex(index));
    }

    /**
     * Keeps a separate index for each distinct parts string. For "a|b|c" the first call returns a
     * random part, and later calls step forward and wrap back to "a".
     */
    public String nextBannerPart(String parts) {
        int index;
        Integer partIndex = (Integer) bannerPartIndices.get(parts);

        String[] partArray = parts.split("\\|");

        index = nextIndex(partIndex, partArray.length, true);
        bannerPartIndices.put(parts, index);
        return partArray[index];
    }

    public File getPopupFile() {
        // A language-specific popup is preferred, with language-neutral "popup_" files as the
        // fallback.
        File popupFile = findBestFile("popup_" + ContentManager.getAppLanguage() + "_");

        if (popupFile == null) {
            popupFile = findBestFile("popup_");
        }

        return popupFile;
    }

    public interface BannerClickListener {
        void onBannerClicked(String bannerName, String destination);
    }

    /**
     * name is the raw string that showBanner compares and that keys bannerIndices; target is the
     * part sent with click tracking.
     */
    public static final class BannerState {
        public final String[] names, destinations;
        public final String name, target;

        public BannerState(String banner, String destinations, String part) {
            String[] names = banner.split("\\|"),
                    destinationsArray = destinations == null ? null : destinations.split("\\|");
            // split drops trailing empty strings, so a value made only of separators, such as "|",
            // gives an empty array, which is stored as null.
            if (destinationsArray != null && destinationsArray.length == 0) {
                destinationsArray = null;
            }

            this.name = banner;
            this.names = names;
            this.destinations = destinationsArray;
            this.target = part;
        }
    }
}
