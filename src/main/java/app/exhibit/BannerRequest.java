/*
 * Carries what a screen wants shown as a banner: the banner's id, destination and image, the
 * screen instance that asked, and whether it goes at the top, the bottom or both. The values are
 * fixed at construction.
 */
package app.exhibit;

import java.util.UUID;

/**
 * A banner that a screen (identified by its instance id) asks the activity to show.
 */
public final class BannerRequest {

    private final String bannerId;
    private final String bannerDestination;
    private final UUID instanceId;
    private final String bannerImage;
    private final boolean topBanner;
    private final boolean bottomBanner;

    public BannerRequest(String bannerId, String bannerDestination, UUID instanceId, String bannerImage) {
        // Without explicit positions the banner goes at the bottom only, with top false and bottom
        // true.
        this(bannerId, bannerDestination, instanceId, bannerImage, false, true);
    }

    /**
     * The two position flags are stored as given; both may be true, or both false.
     */
    public BannerRequest(String bannerId, String bannerDestination, UUID instanceId, String bannerImage, boolean topBanner,
                         boolean bottomBanner) {
        this.bannerId = bannerId;
        this.bannerDestination = bannerDestination;
        this.instanceId = instanceId;
        this.bannerImage = bannerImage;
        this.topBanner = topBanner;
        this.bottomBanner = bottomBanner;
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getBannerDestination() {
        return bannerDestination;
    }

    public UUID getInstanceId() {
        return instanceId;
    }

    public String getBannerImage() {
        return bannerImage;
    }

    public boolean isTopBanner() {
        return topBanner;
    }

    public boolean isBottomBanner() {
        return bottomBanner;
    }
}
