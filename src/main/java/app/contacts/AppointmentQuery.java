/*
 * Filters the appointments held by the MatchmakingManager singleton. With neither filter set, load
 * returns the manager's own list object. Otherwise it builds a new list that keeps appointments
 * involving the chosen contact and, when requestedOnly is set, only those that are pending
 * requests raised by someone else. Both filters must pass for an appointment to be kept, and the
 * setters return this, so a query can be configured in one chained expression.
 */
package app.contacts;

import app.model.BaseRepository;
import app.model.Item;
import app.model.ViewMode;
import app.contacts.Appointment.AppointmentStatus;
import matchmaking.MatchmakingManager;

import java.util.ArrayList;
import java.util.List;

public class AppointmentQuery extends BaseRepository {
	
	protected boolean requestedOnly;
	protected Contact user;
		
	@Override
	public ArrayList load(ViewMode viewMode) {
		
		if (requestedOnly || user != null) {
			ArrayList appointments = new ArrayList();
			for (Appointment appointment : (ArrayList<Appointment>) MatchmakingManager.getInstance().appointments) {
				boolean contactMatch = true;
				if (user != null) {
					contactMatch = false;
					// A contact matches as the requester or as any participant, compared by id;
					// participants are cast to Contact here.
					if (appointment.getRequesterUser() != null && user.getId().equals(appointment.getRequesterUser().getId())) {
						contactMatch = true;
					}
					else {
						for (Contact part : (List<Contact>) appointment.getParticipants()) {
							if (part.getId().equals(user.getId())) {
								contactMatch = true;
								break;
							}
						}						
					}
				}
				
				boolean requestedMatch = !requestedOnly || (appointment.requestedByOther && appointment.getStatus() == AppointmentStatus.MAStatusRequested);
				if (contactMatch && requestedMatch) {
					appointments.add(appointment);
				}
			}
			return appointments;
		}
		
		return MatchmakingManager.getInstance().appointments;
	}

	@Override
	public Item findById(ViewMode viewMode, String itemId) {
		for (Appointment appointment : (ArrayList<Appointment>) MatchmakingManager.getInstance().appointments) {
			// Returns the first appointment whose id equals itemId, or null when none does; itemId
			// must be non-null.
			if (itemId.equals(appointment.getId())) {
				return appointment;
			}
		}
		return null;
	}

	@Override
	public Class getEntityClass() {
		return Appointment.class;
	}

	public AppointmentQuery setRequestedOnly(boolean requestedOnly) {
		this.requestedOnly = requestedOnly;
		return this;
	}

	public AppointmentQuery setUser(Contact user) {		
		this.user = user;
		return this;
	}


}
