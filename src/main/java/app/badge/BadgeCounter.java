package app.badge;

import app.exhibit.HomeEntry;
import app.favourites.BaseRecord;

import java.util.EnumMap;
import java.util.Map;

/**
 * The matchmaking counts (unread messages, contact and appointment requests); published to the tab badges
 * as the section MATCHMAKING of {@link BadgeCounts}.
 */
public final class BadgeCounter {

    public enum BadgeKey {
        MATCHMAKING_APPOINTMENT_REQUESTS,
        MATCHMAKING_CONTACT_REQUESTS,
        MATCHMAKING_MESSAGES
    }

    private static BadgeCounter instance;

    private final Map<BadgeKey, BaseRecord> counts = new EnumMap<>(BadgeKey.class);

    public static synchronized BadgeCounter getInstance() {
        if (instance == null) {
            instance = new BadgeCounter();
        }
        return instance;
    }

    public synchronized void setCount(BadgeKey key, int count, String name) {
        counts.put(key, new BaseRecord(count, 0, name));
    }

    /** Shows the counts on the given tab. */
    public synchronized void publish(HomeEntry.EntryType tab, BadgeKey key) {
        BadgeCounts badgeCounts = BadgeCounts.getInstance();
        badgeCounts.clear(BadgeCounts.Section.MATCHMAKING);
        for (BaseRecord record : counts.values()) {
            badgeCounts.add(BadgeCounts.Section.MATCHMAKING, record);
        }
        badgeCounts.link(tab, BadgeCounts.Section.MATCHMAKING);
    }
}
