/*
 * Keeps badge totals in two maps: record lists per section, filled by clear and add, and the
 * sections linked to each tab, filled by link. getCount sums the linked sections on demand. A
 * section can therefore be refreshed with clear then add without relinking its tabs. Every method
 * synchronizes on the singleton.
 */
package app.badge;

import app.exhibit.HomeEntry;
import app.favourites.BaseRecord;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The counts behind the tab badges. Each section collects records (their open entries count);
 * a tab shows the sum of the sections linked to it.
 */
public final class BadgeCounts {

    public enum Section {
        FAVORITES,
        RSS,
        MATCHMAKING
    }

    private static BadgeCounts instance;

    private final Map<Section, List<BaseRecord>> records = new EnumMap<>(Section.class);
    private final Map<HomeEntry.EntryType, List<Section>> links = new EnumMap<>(HomeEntry.EntryType.class);

    /**
     * Created lazily. The synchronization ensures only one instance is ever made.
     */
    public static synchronized BadgeCounts getInstance() {
        if (instance == null) {
            instance = new BadgeCounts();
        }
        return instance;
    }

    public synchronized void clear(Section section) {
        // Removes the list rather than emptying it, and add creates a fresh one later. Until then,
        // a tab linked to this section counts it as 0.
        records.remove(section);
    }

    public synchronized void add(Section section, BaseRecord record) {
        List<BaseRecord> list = records.get(section);
        if (list == null) {
            list = new ArrayList<>();
            records.put(section, list);
        }
        // Records are not deduplicated, so adding the same record twice counts it twice.
        list.add(record);
    }

    public synchronized void link(HomeEntry.EntryType tab, Section section) {
        List<Section> sections = links.get(tab);
        if (sections == null) {
            sections = new ArrayList<>();
            links.put(tab, sections);
        }
        // A section is stored only once per tab, so linking it again does not sum it twice.
        if (!sections.contains(section)) {
            sections.add(section);
        }
    }

    /**
     * Example: a tab linked to FAVORITES (records with counts 2 and 3) and RSS (count 1) gives 6.
     * Records with a null count add nothing, and an unlinked tab gives 0.
     */
    public synchronized int getCount(HomeEntry.EntryType tab) {
        int count = 0;
        List<Section> sections = links.get(tab);
        if (sections != null) {
            for (Section section : sections) {
                List<BaseRecord> list = records.get(section);
                if (list != null) {
                    for (BaseRecord record : list) {
                        if (record.getCount() != null) {
                            count += record.getCount();
                        }
                    }
                }
            }
        }
        return count;
    }
}
