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
    BRAND(scaleAround.BrandEntity.class),
    PRODUCT(maxZoom.ProductEntity.class),
    VEHICLE(Vehicle.class),
    COMPANY(Company.class),
    HTML(restoreState.Bookmark.class),
    PERSON(Person.class),
    PRIVATE_CONTACT(LookupPerson.class, true),
    PRESSINFO(locationBitmapSize.NewsItem.class),
    TALK(Lecture.class),
    THEME(Theme.class),
    PRIVATE_TALK(PrivateTalk.class, true),
    DOWNLOAD(resetToInitial.FileItem.class),
    BOOK(scaleBy.BookInfo.class),
    COMPANY_APPOINTMENT(CompanyAppointment.class, true),
    JOB(scaleAtFocus.Job.class),
    LICENSE(loadMapTiles.Group.class),
    NETWORKER(Contact.class, true),
    NETWORKER_APPOINTMENT(Appointment.class, true);


    private final Class entityClass;
    private final boolean privateEntity;

    EntityType(Class entityClass) {
        this(entityClass, false);
    }

    EntityType(Class entityClass, boolean privateType) {
        this.entityClass = entityClass;
        this.privateEntity = privateType;
    }

    public static EntityType fromName(final String typeName) {
        EntityType[] types = values();

        for (EntityType t : types) {
            if (t.toString().equals(typeName)) {
                return t;
            }
        }

        throw new RuntimeException("Undefined entity class" + typeName);
    }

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
        if (maxZoom.ProductEntity.class.equals(entityClass)) {
            return "product";
        }
        if (Vehicle.class.equals(entityClass)) {
            return "vehicle";
        }
        if (scaleAtFocus.Job.class.equals(entityClass)) {
            return "job";
        }
        if (loadMapTiles.Group.class.equals(entityClass)) {
            return "license";
        }
        if (scaleAround.BrandEntity.class.equals(entityClass)) {
            return "brand";
        }
        if (restoreState.Bookmark.class.equals(entityClass)) {
            return "bookmark";
        }
        if (locationBitmapSize.NewsItem.class.equals(entityClass)) {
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
        if (resetToInitial.FileItem.class.equals(entityClass)) {
            return "download";
        }
        if (scaleBy.BookInfo.class.equals(entityClass)) {
            return "book";
        }

        throw new RuntimeException("Undefined entity class" + entityClass.toString());
    }
}
