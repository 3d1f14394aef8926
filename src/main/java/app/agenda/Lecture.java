/*
 * Represents one agenda entry read from a VORTRAEGE cursor row, and derives display text, colors
 * and times from the raw column values. LectureQuery and its subclasses call loadListColumns or
 * loadFullColumns through mapRow, and the loader must match the selected column set. Several
 * values are computed on first access and cached in fields (beginDate, endDate, displayEndDate,
 * allDay, cachedTitle), so they reflect the raw data as it was when first read. Hall and stand
 * lists live in the inherited rawValues and rawKeys, and the three relation labels tie them to
 * VORTRAEGE_STAENDE_REL. Status checks read bits of the inherited flags value.
 */
package app.agenda;

import app.model.Captioned;
import app.model.Item;
import app.model.MultiValueItem;
import app.model.Summarizable;

import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import contacts.Person;
import app.model.AssignmentRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static app.db.CursorHelper.getInteger;
import static app.db.CursorHelper.getString;
import static app.db.CursorHelper.parseDate;

public class Lecture extends MultiValueItem implements Captioned, Summarizable {

    protected String type = "";
    protected String subtitle = "";
    protected String category = "";
    /**
     * The value -1 means no color was parsed, and dominantColorsFiltered skips such lectures;
     * otherwise it equals colors[0].
     */
    protected int color = -1;
    /**
     * Every color parsed from FARBE, in their original order; null when FARBE is absent or has an
     * unexpected length.
     */
    protected int[] colors;
    protected String room = "";
    private String address = "";
    private String postcode = "";
    private String city = "";
    private String country = "";
    /**
     * Not read from the database; only setFlagged and the copy constructor change it.
     */
    private boolean flagged = false;
    /**
     * getInfoLines splits infoLines on U+2028; cachedTitle holds the text built by getSummary.
     */
    protected String info = "",
                     infoLines = "",
                     cachedTitle = null;
    private String splashId = "";

    private String infoLang = "";

    private String keywords = "";
    private String role = "";
    protected String sortOrder  = "";
    private String parentId = "";
    protected String lectureId = "";

    protected String title = "";
    /**
     * Unparsed BEGINN and ENDE values; getBeginDate and getEndDate parse them on first use and
     * cache the results in beginDate and endDate.
     */
    protected String beginRaw;
    protected String endRaw;
    protected String logos;
    /**
     * Boxed so that null can mean not yet computed; isAllDay fills it once.
     */
    protected Boolean allDay;
    protected Date beginDate;
    protected Date endDate;

    private int maxParticipants;
    /**
     * Cache for getDisplayEndDate; nothing resets it, so a later setEndDate call does not change
     * it.
     */
    protected Date displayEndDate;

    public Lecture() {
    }

    /**
     * Calls dominantColorsFiltered with preferSingle false, so a most frequent color is returned
     * even when other colors also occur.
     */
    public static int[] dominantColors(List<Lecture> lectures) {
        return dominantColorsFiltered(lectures, false);
    }

    /**
     * Determines one or two dominant colors for the given lectures.
     *
     * @param lectures the lectures to look at
     * @param preferSingle if set, the most frequent color is only returned when all
     * colored lectures share it
     * @return both colors if exactly two distinct colors occur, otherwise the most
     * frequent color, or null if none applies
     */
    public static int[] dominantColorsFiltered(List<Lecture> lectures, boolean preferSingle) {

        if (lectures == null || lectures.size() <= 0) {
            return null;
        }

        // lectAgg counts lectures per color; unique keeps the distinct colors in first-seen order,
        // which fixes the order of the two-color result.
        HashMap<Integer, Integer> lectAgg = new HashMap<>();
        List unique = new ArrayList();

        for (Lecture lecture : lectures) {
            // ignore cancelled lectures
            if (lecture.isCancelled()) {
                continue;
            }

            // ignore lectures without color
            final int lectureColor = lecture.getColor();
            if (lectureColor == -1) {
                continue;
            }

                Integer count = lectAgg.get(lectureColor);
                Integer countNew = (count != null)
                        ? count + 1
                        : new Integer(1);


                lectAgg.put(lectureColor, countNew);

                if (!unique.contains(lectureColor)) {
                    unique.add(lectureColor);
                }
        }

        // check if lecture colors contain a combination
        final int listSize = unique.size();
        // Exactly two distinct colors take priority over both frequency and preferSingle: colors
        // A, A, B give {A, B}.
        if (listSize == 2) {
            final int count = 2;
            final int[] dualColors = new int[count];
            final Integer[] colorArray = (Integer[]) unique.toArray(new Integer[count]);
            dualColors[0] = colorArray[0];
            dualColors[1] = colorArray[1];
            return dualColors;
        }

        Integer maxColor = null;
        int max = 0;
        // Only a strictly greater count replaces the leader, so on a tie the key met first in
        // HashMap iteration order wins.
        for(Integer ndx : lectAgg.keySet()){
            Integer numColor = lectAgg.get(ndx);
            if (numColor > max) {
                maxColor = ndx;
                max = numColor;
            }
        }

        // With preferSingle set, a color is returned only when a single distinct color occurred;
        // e.g. A, A, B, C gives {A} normally but null with preferSingle. maxColor stays null when
        // every lecture was cancelled or had no color.
        if (maxColor != null && (!preferSingle || lectAgg.size() ==1)) {
            final int[] color = { maxColor };
            return color;
        }

       return null;
    }

    /**
     * Copies the loaded fields but not the date caches, which stay null so the copy parses
     * beginRaw and endRaw again. cachedTitle is cleared so getSummary rebuilds it, and the colors
     * array reference is shared rather than cloned.
     */
    public Lecture(Lecture rhs) {
        super(rhs);
        lectureId       = rhs.lectureId;
        category        = rhs.category;
        type            = rhs.type;
        info            = rhs.info;
        color           = rhs.color;
        colors          = rhs.colors;
        parentId        = rhs.parentId;
        endRaw          = rhs.endRaw;
        room            = rhs.room;
        sortOrder       = rhs.sortOrder;
        beginRaw        = rhs.beginRaw;
        title           = rhs.title;
        subtitle        = rhs.subtitle;
        cachedTitle     = null;
        allDay          = rhs.allDay;
        logos           = rhs.logos;
        infoLines       = rhs.infoLines;
        infoLang        = rhs.infoLang;
        splashId        = rhs.splashId;
        address         = rhs.address;
        city            = rhs.city;
        postcode        = rhs.postcode;
        country         = rhs.country;
        keywords        = rhs.keywords;
        role            = rhs.role;
        flagged         = rhs.flagged;
        maxParticipants = rhs.maxParticipants;
    }

    /**
     * Fills the fields named in LectureQuery.LIST_COLUMNS from the cursor's current row and
     * returns this for chaining. HALLE and STAND go to the inherited rawValues and rawKeys, and
     * FLAGS goes to flags.
     */
    public Lecture loadListColumns(Cursor cur) {
        lectureId  = getString(cur, "ID", "");
        parentId   = getString(cur, "PARENT_ID", "");
        sortOrder  = getString(cur, "S_ORDER", "");
        title      = getString(cur, "TITEL", "");
        rawValues  = getString(cur, "HALLE", "");
        rawKeys    = getString(cur, "STAND", "");
        flags      = getInteger(cur, "FLAGS", 0);
        beginRaw   = getString(cur, "BEGINN", "");
        endRaw     = getString(cur, "ENDE", "");
        category   = getString(cur, "KATEGORIE", "");
        room       = getString(cur, "ORT", "");
        logos      = getString(cur, "LOGO", null);

        String strColor = (getString(cur, "FARBE", null));

        // FARBE holds either one six-digit hex color or several joined by '-'; any other length
        // leaves color at -1 and colors null.
        if(strColor != null) {
            if(strColor.length() == 6) {
                int colorValue = Color.parseColor("#" + strColor);
                this.color = colorValue;
                colors = new int[1];
                colors[0] = colorValue;
            }
            else
            if((strColor != null) && (strColor.length() % 7 == 6)) {
                String[] parts = strColor.split("-");
                colors = new int[parts.length];
                for(int i = 0; i < parts.length; ++i) {
                    // Color.parseColor throws IllegalArgumentException on a part that is not valid
                    // hex, and nothing here catches it.
                    int colorValue = Color.parseColor("#" + parts[i]);
                    colors[i] = colorValue;
                }
                this.color = colors[0];
            }
        }
        keywords        = getString(cur, "SUCHWORTLISTE", null);
        maxParticipants = getInteger(cur, "MAX_TEILNEHMER", 0);
        // Among the queries in this package, only LectureByPersonQuery selects ROLLE; any
        // exception from this read is swallowed, and role keeps its previous value.
        try {
            role            = getString(cur, "ROLLE", null);
        }
        catch(Exception e) {
            // Ignore
        }

        return this;
    }


    /**
     * Loads the list fields first, then the extra DETAIL_COLUMNS, so the cursor must contain both
     * column sets, as LectureQuery provides for non-LIST view modes.
     */
    public Lecture loadFullColumns(Cursor cur) {
        loadListColumns(cur);
        type      = getString(cur, "TYP", "");
        info      = getString(cur, "INFO", "");
        splashId  = getString(cur, "SPLASH_ID", "");
        infoLang  = getString(cur, "INFO_LANG", "");
        subtitle  = getString(cur, "UNTERTITEL", "");
        address   = getString(cur, "ADRESSE", "");
        city      = getString(cur, "STADT", "");
        postcode  = getString(cur, "PLZ", "");
        country   = getString(cur, "LAND", "");
        return this;
    }

    /**
     * These three names match the relation table VORTRAEGE_STAENDE_REL and the key columns used by
     * LectureQuery.appendStandFilter.
     */
    @Override
    public String getSecondaryLabel() {
        return "STAND_ID";
    }

    @Override
    public String getPrimaryLabel() {
        return "VORTRAG_ID";
    }

    @Override
    public String getDetailLabel() {
        return "VORTRAEGE_STAENDE_REL";
    }

    public boolean isAllDay() {
        // Begin and end must fall on the same calendar day, begin must be 00:00 or 00:05, and end
        // must be 00:00, 23:50, 23:55 or 23:59; e.g. 00:00 to 23:59 gives true, 00:00 to 22:00
        // gives false.
        if (allDay == null) {
            final SimpleDateFormat dayFmt = new SimpleDateFormat("ddMMyyyy", Locale.ROOT);
            if (dayFmt.format(getBeginDate()).equals(dayFmt.format(getEndDate()))) {
                final SimpleDateFormat timeFmt = new SimpleDateFormat("HHmm", Locale.ROOT);
                final String begin = timeFmt.format(getBeginDate());
                final String finish = timeFmt.format(getEndDate());
                allDay = ("0000".equalsIgnoreCase(begin)
                        || "0005".equalsIgnoreCase(begin))
                        && ("0000".equalsIgnoreCase(finish)
                        || "2350".equalsIgnoreCase(finish)
                        || "2355".equalsIgnoreCase(finish)
                        || "2359".equalsIgnoreCase(finish));
            } else {
                allDay = Boolean.FALSE;
            }
        }
        return allDay;
    }

    /**
     * Builds a postal block: the address, then postcode and city on one line, then the country. A
     * newline is added only after non-empty text, so with only city and country set the result is
     * city, newline, country; the final trim drops trailing newlines when later parts are empty.
     */
    public String buildSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append(getAddress());
        if (sb.length() != 0) {
            sb.append("\n");
        }
        final String postcode = getPostcode();
        if (!TextUtils.isEmpty(postcode)) {
            sb.append(postcode);
            sb.append(" ");
        }
        sb.append(getCity());
        if (sb.length() != 0) {
            sb.append("\n");
        }
        sb.append(getCountry());
        return sb.toString().trim();
    }

    public String getCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }

    public int[] getColors() {
        return colors;
    }

    /**
     * One color becomes rgb(r, g, b), several become a 90-degree linear-gradient of rgb stops, and
     * alpha bits are masked off; e.g. 0xFF336699 gives rgb(51, 102, 153). Returns null when colors
     * is null or empty.
     */
    public String getColorCss() {
        final StringBuilder colorVal = new StringBuilder();
        if(colors != null && colors.length > 0) {
            if(colors.length == 1) {
                int red = (colors[0] >> 16) & 0xff;
                int green = (colors[0] >> 8) & 0xff;
                int blue = colors[0] & 0xff;
                return String.format("rgb(%d, %d, %d)", red, green, blue);
            }
            else
            {
                colorVal.append("linear-gradient(90deg,");
                for(int i = 0; i < colors.length; ++i) {
                    int red = (colors[i] >> 16) & 0xff;
                    int green = (colors[i] >> 8) & 0xff;
                    int blue = colors[i] & 0xff;
                    if(i > 0) {
                        colorVal.append(",");
                    }
                    colorVal.append(String.format("rgb(%d, %d, %d)", red, green, blue));
                }
                colorVal.append(")");
                return colorVal.toString();
            }
        }
        else
        {
            return null;
        }
    }

    public String getCity() {
        return city;
    }

    /**
     * Puts the room on its own line above the buildSummary text, or returns just the summary when
     * the room is empty.
     */
    public String getFullDescription() {
        String rm = getRoom();
        if(!TextUtils.isEmpty(rm)) {
            return rm + "\n" + buildSummary();
        }
        else
        {
            return buildSummary();
        }
    }

    public String getCountry() {
        return country;
    }

    public String getInfo() {
        return info;
    }

    public String getInfoLang() {
        return infoLang;
    }

    /** The halls and stands of the lecture. */
    public String getLocation() {
        return getDisplayValue();
    }

    public String getLocationLabel() {
        // Prefers the room name and falls back to the hall and stand text from getLocation.
        return (!TextUtils.isEmpty(getRoom())) ? getRoom() : getLocation();
    }


    public Date getStartTime() {
        return getBeginDate();
    }

    public Date getEndTime() {
        return getEndDate();
    }

    /** Whether the lecture was moved to another time; the content carries no such information. */
    public boolean isRescheduled() {
        return false;
    }

    public Date getBeginDate() {
        // The parsed value is cached, so later changes to beginRaw are not seen; setBeginDate
        // replaces the cached value.
        if (beginDate == null) {
            beginDate = parseDate(beginRaw);
        }
        return beginDate;
    }

    public Date getEndDate() {
        if (endDate == null) {
            endDate = parseDate(endRaw);
        }
        return endDate;
    }

    public void setEndDate(Date date) {
        this.endDate = date;
    }

    public String getRoom() {
        return room;
    }

    /**
     * Returns the whole logos string only when splitting on '|' gives exactly one element; null
     * when logos is null or lists several logos.
     */
    public String getSingleLogo() {
        String singleLogo = null;
        if (logos != null) {
            String[] arrayOfLogos = logos.split("\\|");
            if (arrayOfLogos != null && arrayOfLogos.length == 1) {
                singleLogo = logos;
            }
        }
        return singleLogo;
    }

    /**
     * Pads the '|'-separated logo list with empty strings up to the number of info lines, e.g. 1
     * logo and 3 info lines give the logo followed by two empty strings. Returns null when there
     * are no info lines; a longer logo list is returned at full length.
     */
    public String[] getLogosAligned() {
        String[] taInfoArray = getInfoLines();
        if (taInfoArray == null) {
            return null;
        }
        String[] taLogos = logos.split("\\|");
        if (taLogos.length < taInfoArray.length) {
            final List list = new ArrayList(Arrays.asList(taLogos));
            while (list.size() < taInfoArray.length) {
                list.add("");
            }
            taLogos = (String[]) list.toArray(new String[0]);
        }
        return taLogos;
    }

    @Override
    public String getSummary() {

        // Rebuilt while cachedTitle is empty: title, then category if set, then room or else
        // location, then keywords if set, each added through joinLines.
        if (TextUtils.isEmpty(cachedTitle)) {
            cachedTitle = getTitleText();

            if (!TextUtils.isEmpty(getCategory())) {
                cachedTitle = joinLines(cachedTitle, getCategory());
            }

            if (!TextUtils.isEmpty(getRoom())) {
                cachedTitle = joinLines(cachedTitle, getRoom());
            }
            else {
                cachedTitle = joinLines(cachedTitle, getLocation());
            }

            if (!TextUtils.isEmpty(getKeywords())) {
                cachedTitle = joinLines(cachedTitle, getKeywords());
            }
        }

        return cachedTitle;
    }

    @Override
    public String getCaption() {
        return sortOrder;
    }

    public String getPostcode() {
        return postcode;
    }

    @Override
    public boolean isTemporary() {
        return true;
    }

    public int getMaxParticipants() {
        return maxParticipants;
    }

    /**
     * Output order: the title; a blank line with the localized room label and the room, prefixed
     * by a fixed warning marker when hasWarning(); then, when isT0Enabled() is true, the lecture's
     * persons grouped under captions.
     */
    public String buildDetailText() {
        StringBuilder combinedText = new StringBuilder();
        combinedText.append(getTitleText());
        final String myRoom = getRoom();
        if (!TextUtils.isEmpty(myRoom)) {
            combinedText.append("\n\n");
            combinedText.append(EyeGuideCFApp.getInstance().getString(R.string.room));
            combinedText.append(": ");
            String text = myRoom;
            if (hasWarning()) {
                text = "\u26a0\ufe0f\ufe0f\u00a0" + text;
            }
            combinedText.append(text);
        }
        if (EyeGuideCFApp.getInstance().isT0Enabled()) {
            List<Person> persons = AssignmentRepository.getPersonsForLecture(getId());
            if (persons != null && !persons.isEmpty()) {
                // small records whether the extra blank line before the first caption is still
                // pending.
                boolean small = true;
                List<String> headers = new ArrayList<>();
                for (int i = 0; i < persons.size(); i++) {
                    Person person = persons.get(i);
                    // A caption is written only the first time its singular text appears, and the
                    // plural form is used when the next person shares it; e.g. speaker P1, speaker
                    // P2, host H1 give a plural speaker caption over P1 and P2, then a singular
                    // host caption over H1.
                    if (headers.isEmpty() || !headers.contains(person.getDisplayTextSingular())) {
                        headers.add(person.getDisplayTextSingular());
                        if (small) {
                            combinedText.append("\n");
                            small = false;
                        }
                        combinedText.append("\n");
                        String caption = "";
                        if (persons.size() > i + 1 && persons.get(i + 1).getDisplayTextSingular().equals(person.getDisplayTextSingular())) {
                            caption = person.getDisplayTextPlural();
                        } else {
                            caption = person.getDisplayTextSingular();
                        }
                        combinedText.append(caption);
                        combinedText.append(":");
                    }
                    combinedText.append("\n");
                    combinedText.append(person.getDisplayName());
                }
            }
        }
        return combinedText.toString();
    }

    @Override
    public String getId() {
        return lectureId;
    }

    @Override
    public String getTitle() {
        return getTitleText();
    }

    @Override
    public Item copy() {
        return new Lecture(this);
    }

    public String getParentId() {
        return parentId;
    }

    public Date getDisplayEndDate() {
        // Computed once, in the default time zone. When end equals begin, the display end is one
        // second before the next midnight, e.g. begin and end both at 10:00 give 23:59:59 that
        // day; otherwise it is the end date.
        if (displayEndDate == null) {
            if (getEndDate().equals(getBeginDate())) {
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                calendar.set(Calendar.AM_PM, Calendar.AM);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.add(Calendar.SECOND, -1);
                displayEndDate = calendar.getTime();
            } else {
                displayEndDate = endDate;
            }
        }
        return displayEndDate;
    }

    public String getRole() {
        return role;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getSplashId() {
        return splashId;
    }

    public String[] getInfoLines() {
        if (!TextUtils.isEmpty(infoLines)) {
            return infoLines.split("\u2028");
        }
        return null;
    }

    public String getAddress() {
        return address;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTypeId() {
        return type;
    }

    public void setBeginDate(Date date) {
        beginDate = date;
    }

    public String getTitleText() {
        return title;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean hasParent() {
        // An empty parentId or "-1" marks a top-level lecture, matching the PARENT_ID null or '-1'
        // test in LectureQuery.buildListQuery.
        return !TextUtils.isEmpty(getParentId()) && !"-1".equalsIgnoreCase(getParentId());
    }

    public boolean isOnlineOnly() {
        // Each status check tests one bit of the inherited flags value through hasFlag;
        // isCancelled tests bit value 2, which dominantColorsFiltered uses to skip lectures.
        return hasFlag(4096);
    }

    public boolean isCancelled() {
         return hasFlag(2);
    }

    public boolean hasWarning() {
        return hasFlag(8192);
    }

    public boolean isHighlighted() {
        return hasFlag(16384);
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
}
