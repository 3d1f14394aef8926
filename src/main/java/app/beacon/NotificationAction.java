package app.beacon;

import android.net.Uri;

import app.util.AppUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * <p>Run dynamic actions when the beacon gets near an object.</p>
 */
@SuppressWarnings({"unused","WeakerAccess"})
public final class NotificationAction extends TimedRule {

    /* the title of the message to be shown */
    private String title;

    /* the content of the message */
    private final String text;

    /* the optional url */
    private final Uri   url;

    /* should the action be fired only once */
    private final boolean once;

    /* the optional delay between the trigger and the execution */
    private final int triggerDelay;

    /* the optional ID of the message */
    private final String id;

    /* the type of action to trigger */
    private final TriggerType triggerType;

    /**
     * constructs a rule based on the given map
     * @param map
     */
    public NotificationAction( Map map ) {
        // Values are cast directly, so a map entry of the wrong type throws ClassCastException.
        this.title = (String)map.get("title");
        this.text = (String)map.get("text");
        String url = (String) map.get("url");
        this.url = (url != null) ? Uri.parse(url) : null;
        this.startDate = (Date)map.get("start");
        this.endDate = (Date)map.get("end");

        Object[] start = (Object[]) map.get("startArray");
        // Copies into a Date[]; an element that is not a Date throws ArrayStoreException.
        if (start!=null) this.windowStarts = Arrays.asList( start ).toArray( new Date[start.length] );
        else this.windowStarts = null;

        Object[] end = (Object[])map.get("endArray");
        if (end!=null) this.windowEnds = Arrays.asList( end ).toArray( new Date[end.length] );
        else this.windowEnds = null;
        Boolean once = (Boolean)map.get("once");
        // A missing flag means the action may fire repeatedly; a missing delay means 0.
        this.once = (once != null) ? once.booleanValue() : false;

        Integer delay = (Integer)map.get("triggerDelay");
        this.triggerDelay = (delay != null) ? delay.intValue() : 0;

        if (map.containsKey("triggerType")) {
            // Any value other than "stepcounting" or "voting" falls back to an enter trigger.
            switch( (String) map.get("triggerType") ) {
                case "stepcounting":
                    triggerType = TriggerType.ActionTriggerStepcounting;
                    break;
                case "voting":
                    triggerType = TriggerType.ActionTriggerVoting;
                    break;

                default:
                    triggerType = TriggerType.ActionTriggerEnter;
                    break;
            }
        } else {
            triggerType = TriggerType.ActionTriggerEnter;
        }

        this.id = (String)map.get("id");
        this.tags = (String[])map.get( "interests" );

    } // NotificationAction

    private String formatDate( Date date ) {
        return (date!=null) ? AppUtils.formatIsoUtc(date) : "*";
    }

    public String buildKey( RuleNode node ) {
        // Format is path_end_start_delay, with "*" for a missing date, e.g. "root_museum_*_*_0".
        // Actions on the same node with equal dates and delay share a key.
        return node.getPath() + "_" + formatDate(getEndDate()) + "_" + formatDate(getStartDate()) + "_" + triggerDelay;

    }

    /**
     * the ID of this element
     * @return
     */
    public String getId() {
        return this.id;
    }

    /**
     * the text of the message
     * @return
     */
    public String getText() {
        return this.text;
    }

    /**
     * the title of the message
     * @return
     */
    public String getTitle() {
        return this.title;
    }

    public int getTriggerDelay() {
        return this.triggerDelay;
    }

    public TriggerType getTriggerType() {
        return this.triggerType;
    }

    /**
     * the URL of the message
     * @return
     */
    public Uri getUrl() {
        return this.url;
    }

    /**
     * should the match fire only once?
     * @return
     */
    public boolean isOnce() {
        return this.once;
    }

    /**
     * the trigger type of this action
     */
    public enum TriggerType {
        ActionTriggerEnter,
        ActionTriggerStepcounting,
        ActionTriggerVoting
    }

} // NotificationAction
