package app.agenda;

import app.model.Item;

/**
 * A private appointment from the device calendar that the visitor added to the agenda; its id is the calendar
 * event id and its extra info the id of the company it takes place at.
 */
public class PrivateTalk extends Lecture {

    protected String extraInfo;

    public PrivateTalk(String id, String title, String begin, String end, String location, String companyId) {
        this.lectureId = id;
        this.itemId = id;
        this.title = title != null ? title : "";
        this.beginRaw = begin;
        this.endRaw = end;
        this.room = location != null ? location : "";
        this.extraInfo = companyId;
    }

    protected PrivateTalk(PrivateTalk talk) {
        super(talk);
        this.extraInfo = talk.extraInfo;
    }

    /** The id of the company the appointment takes place at, or null. */
    public String getExtraInfo() {
        return extraInfo;
    }

    @Override
    public Class getType() {
        return PrivateTalk.class;
    }

    @Override
    public Item copy() {
        return new PrivateTalk(this);
    }
}
