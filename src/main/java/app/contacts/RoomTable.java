/*
 * Parses a room-and-table record from JSON, including its opening hours as a list of WorkBlock
 * entries and two optional timestamps read as UTC. Fields are set only by fromJson; the sole
 * accessor returns the opening hours.
 */
package app.contacts;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomTable {

    /**
     * One formatter is shared by every parse; the static block below fixes it to UTC so server
     * timestamps are not read in the device's time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String id;
    private String room;
    private String tableNo;
    private Date createdAt;
    private Date updatedAt;
    private List openHours;
    private boolean hasTables;
    private boolean isOnline;

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // GMT+0
    }

    public static RoomTable fromJson(JSONObject jsonObject) throws ParseException, JSONException {
        RoomTable roomTable = new RoomTable();
        roomTable.id = jsonObject.getString("id");
        roomTable.room = jsonObject.getString("room");
        roomTable.tableNo = jsonObject.getString("table_no");
        String createdAtString = jsonObject.optString("created_at");
        // Skips an empty value and the literal text null, so a missing or null created_at leaves
        // the field null instead of raising ParseException; the same check guards updated_at.
        if (!TextUtils.isEmpty(createdAtString) && !createdAtString.equals("null")) {
            roomTable.createdAt = dateFormat.parse(createdAtString);
        }
        String updatedAtString = jsonObject.optString("updated_at");
        if (!TextUtils.isEmpty(updatedAtString) && !updatedAtString.equals("null")) {
            roomTable.updatedAt = dateFormat.parse(updatedAtString);
        }
        // open_hours, has_tables and is_online are required; getJSONArray and getBoolean throw
        // JSONException when they are absent.
        JSONArray openHoursArray = jsonObject.getJSONArray("open_hours");
        // Presized to the array length; each element must be an object, or getJSONObject throws.
        List openHours = new ArrayList(openHoursArray.length());
        for (int i = 0; i < openHoursArray.length(); i++) {
            openHours.add(WorkBlock.fromJson(openHoursArray.getJSONObject(i)));
        }
        roomTable.openHours = openHours;
        roomTable.hasTables = jsonObject.getBoolean("has_tables");
        roomTable.isOnline = jsonObject.getBoolean("is_online");
        return roomTable;
    }

    public List<WorkBlock> getOpenHours() {
        return openHours;
    }
}
