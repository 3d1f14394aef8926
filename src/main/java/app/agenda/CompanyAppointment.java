/*
 * Models a booked stand appointment as a Lecture subtype, so it can appear in lists next to
 * lectures. The public constructor maps its values onto the inherited lecture fields. The copy
 * constructor and copy() carry over the three extra fields when an item is duplicated.
 */
package app.agenda;

import app.company.Company;
import app.model.Item;

import contacts.Person;

/**
 * An appointment at a company's stand that the visitor booked; it comes with the favourites sync.
 */
public class CompanyAppointment extends Lecture {

    public enum CompanyAppointmentStatus { CAStatusRequested, CAStatusConfirmed, CAStatusCancelled }

    protected String companyId;
    protected Person person;
    protected CompanyAppointmentStatus status;

    public CompanyAppointment(String id, Company company, String subject, String date, Person person,
                              CompanyAppointmentStatus status, String text) {
        // The one id fills both lectureId and itemId, so lookups by either field find the same
        // value.
        this.lectureId = id;
        this.itemId = id;
        // A null company leaves companyId null instead of failing.
        this.companyId = company != null ? company.getId() : null;
        this.title = subject != null ? subject : "";
        // An appointment has a single date, so begin and end both take it and the span has zero
        // length.
        this.beginRaw = date;
        this.endRaw = date;
        this.person = person;
        this.status = status;
        // Null subject and text become empty strings, so title and info are never null after this
        // constructor.
        this.info = text != null ? text : "";
    }

    protected CompanyAppointment(CompanyAppointment appointment) {
        // The superclass copies the lecture fields. The person is the same reference, not a new
        // object.
        super(appointment);
        this.companyId = appointment.companyId;
        this.person = appointment.person;
        this.status = appointment.status;
    }

    public String getCompanyId() {
        return companyId;
    }

    public Person getPerson() {
        return person;
    }

    public CompanyAppointmentStatus getStatus() {
        return status;
    }

    @Override
    public Class getType() {
        return CompanyAppointment.class;
    }

    @Override
    public Item copy() {
        return new CompanyAppointment(this);
    }
}
