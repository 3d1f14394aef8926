package app.favourites;

/**
 * The favourite counts of one entity type: the open (checked) and the completed entries.
 */
public class BaseRecord {

    private final Integer count;
    private final Integer complCount;
    private final String id;

    public BaseRecord(Integer count, Integer complCount, String id) {
        this.count = count;
        this.complCount = complCount;
        this.id = id;
    }

    /** The type name (with the root id of themes) the counts belong to. */
    public String getId() {
        return id;
    }

    /** The open entries. */
    public Integer getCount() {
        return count;
    }

    /** The completed entries. */
    public Integer getComplCount() {
        return complCount;
    }

    /** The completed entries, which follow the open ones in the total. */
    public Integer getOffset() {
        return complCount;
    }
}
