/*
 * Keeps one process-wide list of company appointments behind a singleton. Every method
 * synchronizes on that instance, so clearing, adding and reading never interleave. Readers get a
 * snapshot from getAll, and findById scans the list in the order the appointments were added.
 */
package app.agenda;

import java.util.ArrayList;
import java.util.List;

/**
 * The company appointments of the last favourites sync.
 */
public final class AppointmentStore {

    private static final AppointmentStore instance = new AppointmentStore();

    private final List appointments = new ArrayList();

    private AppointmentStore() {
    }

    public static AppointmentStore getInstance() {
        return instance;
    }

    public synchronized void clear() {
        appointments.clear();
    }

    public synchronized void add(CompanyAppointment appointment) {
        appointments.add(appointment);
    }

    public synchronized List getAll() {
        // Returns a copy, so a caller can iterate or change the result while another thread clears
        // or adds.
        return new ArrayList(appointments);
    }

    public synchronized CompanyAppointment findById(String id) {
        for (Object o : appointments) {
            CompanyAppointment appointment = (CompanyAppointment) o;
            // On duplicate ids the first appointment added wins. A null id equals nothing, so the
            // method returns null.
            if (appointment.getId().equals(id))
                return appointment;
        }
        return null;
    }
}
