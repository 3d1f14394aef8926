package app.route.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * What a planned route highlights on the map: its stands, the halls it passes (its segments), the lines of its
 * summary, and the titles of its start and destination.
 */
public final class RouteHighlights {

    private final List<String> standIds = new ArrayList<>();
    private final List<String> halls = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private String startHall;
    private String firstTitle;
    private String lastTitle;

    public void addText(String text) {
        texts.add(text);
    }

    public void setNodeTitle(String title) {
        if (firstTitle == null) {
            firstTitle = title;
        }
        lastTitle = title;
    }

    public void setStartHall(String hallId) {
        startHall = hallId;
        halls.add(0, hallId);
    }

    public void addHall(String hallId) {
        halls.add(hallId);
    }

    public void addStandId(String standId) {
        if (!standIds.contains(standId)) {
            standIds.add(standId);
        }
    }

    // The halls in the order the route passes them, the start hall first
    public List getSegments() {
        return halls;
    }

    public String getStandIds() {
        return TextUtils.join("|", standIds);
    }

    public String getHint() {
        return TextUtils.join("\n", texts);
    }

    public String getStartPointId() {
        return startHall != null ? startHall : firstTitle;
    }

    public String getDestinationId() {
        return lastTitle;
    }
}
