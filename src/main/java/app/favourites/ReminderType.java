/*
 * Lists reminder timings, each carrying an int equal to its position. fromOrdinal looks one up by
 * position, e.g. 2 gives HOURS_BEFORE, and throws for anything outside 0 to 3.
 */
package app.favourites;

public enum ReminderType {

    AT_START(0),
    MINUTES_BEFORE(1),
    HOURS_BEFORE(2),
    DAYS_BEFORE(3);

    private final int value;

    ReminderType(final int value) {
        this.value = value;
    }

    public static ReminderType fromOrdinal(int ordinal) {

        final ReminderType[] types = ReminderType.values();

        for (ReminderType t : types) {
            if (t.ordinal() == ordinal) {
                return t;
            }
        }

        throw new RuntimeException("Undefined reminder type " + Integer.toString(ordinal));
    }

    public int getValue() {
        return this.value;
    }
}
