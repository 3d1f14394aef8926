/*
 * Maps each kind of favourite entity to its model class, a flag for private entities, a short type
 * string and, for ten kinds, the name of its content table. The type string from toString is what
 * the favourites tables store in ENTITY_TYPE, and fromName and fromClass turn stored strings and
 * classes back into constants. Each constant has a different class, so fromClass finds exactly one
 * match. fromName, fromClass and getTableName throw a RuntimeException instead of returning null.
 */
package app.favourites;

import app.agenda.CompanyAppointment;
import app.agenda.Lecture;
import app.agenda.PrivateTalk;
import app.company.Company;
import app.contacts.Appointment;
import app.contacts.Contact;
import app.entity.Theme;
import app.vehicle.Vehicle;
import contacts.LookupPerson;
import contacts.Person;

public enum EntityType {
    BRAND(app.brand.BrandEntity.class),
    PRODUCT(app.product.ProductEntity.class),
    VEHICLE(Vehicle.class),
    COMPANY(Company.class),
    HTML(app.bookmark.Bookmark.class),
    PERSON(Person.class),
    PRIVATE_CONTACT(LookupPerson.class, true),
    PRESSINFO(app.news.NewsItem.class),
    TALK(Lecture.class),
    THEME(Theme.class),
    PRIVATE_TALK(PrivateTalk.class, true),
    DOWNLOAD(app.download.FileItem.class),
    BOOK(app.book.BookInfo.class),
    COMPANY_APPOINTMENT(CompanyAppointment.class, true),
    JOB(app.job.Job.class),
    LICENSE(app.group.Group.class),
    NETWORKER(Contact.class, true),
    NETWORKER_APPOINTMENT(Appointment.class, true);


    private final Class entityClass;
    private final boolean privateEntity;

    /**
     * Defaults privateEntity to false; only the five constants that pass true to the two-argument
     * constructor are private.
     */
    EntityType(Class entityClass) {
        this(entityClass, false);
    }

    EntityType(Class entityClass, boolean privateType) {
        this.entityClass = entityClass;
        this.privateEntity = privateType;
    }

    /**
     * Compares against toString, not the constant name: fromName("bookmark") returns HTML and
     * fromName("HTML") throws. A null or unknown name also ends in the RuntimeException.
     */
    public static EntityType fromName(final String typeName) {
        EntityType[] types = values();

        for (EntityType t : types) {
            if (t.toString().equals(typeName)) {
                return t;
            }
        }

        throw new RuntimeException("Undefined entity class" + typeName);
    }

    /**
     * Compares classes with equals, so a subclass of a listed class does not match and ends in the
     * RuntimeException.
     */
    public static EntityType fromClass(Class entityClass) {
        EntityType[] types = values();

        for (EntityType t : types) {
            if (t.entityClass.equals(entityClass)) {
                return t;
            }
        }

        throw new RuntimeException("Undefined entity class " + entityClass.toString());
    }

    public Class getEntityClass() {
        return entityClass;
    }

    public boolean isPrivateEntity() {
        return privateEntity;
    }

    /**
     * Only ten types have a content table, e.g. PERSON gives PERSONEN; every other type, such as
     * HTML or NETWORKER, throws, which also makes addEntityRows throw for them.
     */
    public String getTableName() {
        switch (this) {
            case BRAND:
                return "MARKEN";
            case TALK:
                return "VORTRAEGE";
            case PRESSINFO:
                return "PRESSEINFOS";
            case PRODUCT:
                return "PRODUKTE";
            case VEHICLE:
                return "FAHRZEUGE";
            case COMPANY:
                return "FIRMEN";
            case THEME:
                return "THEMEN";
            case PERSON:
                return "PERSONEN";
            case JOB:
                return "JOBS";
            case LICENSE:
                return "LIZENZEN";
            default:
                throw new RuntimeException("unsupported entity class" + entityClass.toString());
        }
    }

    /**
     * Derives the stored type string from the class rather than the constant name, e.g. NewsItem
     * gives info and Appointment gives ma. Every declared constant's class has a branch, so the
     * final throw is not reached for them. Changing a string here stops it matching ENTITY_TYPE
     * values already stored in the favourites tables.
     */
    @Override
    public String toString() {

        if (Company.class.equals(entityClass)) {
            return "company";
        }
        if (Theme.class.equals(entityClass)) {
            return "theme";
        }
        if (Lecture.class.equals(entityClass)) {
            return "lecture";
        }
        if (app.product.ProductEntity.class.equals(entityClass)) {
            return "product";
        }
        if (Vehicle.class.equals(entityClass)) {
            return "vehicle";
        }
        if (app.job.Job.class.equals(entityClass)) {
            return "job";
        }
        if (app.group.Group.class.equals(entityClass)) {
            return "license";
        }
        if (app.brand.BrandEntity.class.equals(entityClass)) {
            return "brand";
        }
        if (app.bookmark.Bookmark.class.equals(entityClass)) {
            return "bookmark";
        }
        if (app.news.NewsItem.class.equals(entityClass)) {
            return "info";
        }
        if (Person.class.equals(entityClass)) {
            return "person";
        }
        if (LookupPerson.class.equals(entityClass)) {
            return "contact";
        }
        if (Contact.class.equals(entityClass)) {
            return "networker";
        }
        if (Appointment.class.equals(entityClass)) {
            return "ma";
        }
        if (PrivateTalk.class.equals(entityClass)) {
            return "privatetalk";
        }
        if (CompanyAppointment.class.equals(entityClass)) {
            return "ca";
        }
        if (app.download.FileItem.class.equals(entityClass)) {
            return "download";
        }
        if (app.book.BookInfo.class.equals(entityClass)) {
            return "book";
        }

        throw new RuntimeException("Undefined entity class" + entityClass.toString());
    }
}
