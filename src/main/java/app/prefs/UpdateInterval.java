package app.prefs;

/**
 * How often the content update is looked for (preference listUpdateInterval). The labels are the entries of the
 * string array settings_update_intervals, in this order.
 */
public enum UpdateInterval {
    ON_START,
    DAILY,
    MANUAL;

    private static String[] labels;

    public static void setLabels(String[] labelList) {
        labels = labelList;
    }

    public String getLabel() {
        return labels != null && ordinal() < labels.length ? labels[ordinal()] : name();
    }
}
