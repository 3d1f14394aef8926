/*
 * Builds agenda entries for meetings from server JSON, resolves the requester and participants
 * against the caller's contact list, and exposes them through the inherited lecture fields.
 * fromJson fills the title, room, times and a category line naming everyone involved, and maps the
 * numeric block state to an AppointmentStatus. getTitleText later puts that status's label in
 * front of the title. Only people other than the profile user who are also found in the given
 * contacts become participants, each as a new Contact built from the contact entry. Labels come
 * from the resources of the app instance returned by getInstance, so that instance must exist
 * before parsing.
 */
package app.contacts;

import app.util.AppUtils;
import app.util.JsonUtils;
import app.agenda.Lecture;
import app.featureconfig.FeatureConfig;
import contacts.Person;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Appointment extends Lecture {

	/**
	 * Holds the resolved requester first, if any, then the resolved participants in JSON order;
	 * fromJson joins their display names into the category text.
	 */
	protected ArrayList<Person> participants;
	/**
	 * True whenever the requesting user id differs from the profile id, even when the requester is
	 * not in the contacts and requesterUser stays null.
	 */
	protected boolean requestedByOther;
	protected AppointmentStatus status;
	protected String remoteId;
	protected String roomOccupancyId;
	protected Contact requesterUser;
	protected boolean rescheduled;

	public Appointment() {
	}

	@Override
	public boolean isRescheduled() {
		return rescheduled;
	}

	/**
	 * contacts must hold only Contact objects, since each element is cast while searching. A
	 * missing required key (id, name, description, custom_room, block_state, requesting_user,
	 * participants, from, to) throws JSONException.
	 */
	public static Appointment fromJson(JSONObject jsonObject, UserProfile userProfile, List<?> contacts) throws JSONException {
		Appointment appointment = new Appointment();
		String publishId = jsonObject.getString("id");
		// lectureId gets an "MA." prefix while remoteId keeps the bare server id, so id "42" gives
		// lectureId "MA.42" and remoteId "42".
		appointment.lectureId = "MA." + publishId;
		appointment.remoteId = jsonObject.getString("id");
		appointment.roomOccupancyId = jsonObject.optString("room_occupancy_id");
		appointment.title = jsonObject.getString("name");
		appointment.info = jsonObject.getString("description");
		appointment.room = jsonObject.getString("custom_room");
		// Block state 2 means requested and 3 means confirmed; every other value, including
		// unknown ones, is treated as cancelled.
		switch (jsonObject.getInt("block_state")) {
			case 2:
				appointment.status = AppointmentStatus.MAStatusRequested;
				break;
			case 3:
				appointment.status = AppointmentStatus.MAStatusConfirmed;
				break;
			default:
				appointment.status = AppointmentStatus.MAStatusCancelled;
		}

		appointment.participants = new ArrayList();
		// Labelled block, so a search that finds no matching contact can break out without adding
		// a requester.
		requester: {
			String requestingUserId = jsonObject.getString("requesting_user");
			if (!requestingUserId.equals(userProfile.getId())) {
				appointment.requestedByOther = true;
				Iterator contactsIter = contacts.iterator();

				Contact contact;
				// Linear search: the loop exits with contact set to the first entry whose id
				// equals requestingUserId, or leaves the whole block when the list runs out.
				do {
					if (!contactsIter.hasNext()) {
						break requester;
					}
					contact = (Contact)contactsIter.next();
				} while(!requestingUserId.equals(contact.getId()));
				// The requester is labelled with the person plurals and placed first in
				// participants.
				appointment.requesterUser = new Contact(contact);
				appointment.requesterUser
						.setDisplayTextSingular(EyeGuideCFApp.getInstance().getResources().getQuantityString(R.plurals.person, 1));
				appointment.requesterUser
						.setDisplayTextPlural(EyeGuideCFApp.getInstance().getResources().getQuantityString(R.plurals.person, 2));
				appointment.participants.add(appointment.requesterUser);
			}
		}

		JSONArray jsonArray = jsonObject.getJSONArray("participants");
		participantLoop:
		for(int i = 0; i < jsonArray.length(); ++i) {
			JSONObject p = jsonArray.getJSONObject(i);
			String userId = p.getString("user_id");
			// The profile user is never added as a participant, and a participant id not found in
			// contacts is skipped through continue participantLoop.
			if (!userId.equals(userProfile.getId())) {
				Iterator contactIter = contacts.iterator();

				Contact contact;
				do {
					if (!contactIter.hasNext()) {
						continue participantLoop;
					}

					contact = (Contact)contactIter.next();
				} while (!userId.equals(contact.getId()));

				// Participants get the contact plurals, while the requester gets the person
				// plurals.
				Person participant = new Contact(contact);
				participant.setDisplayTextSingular(EyeGuideCFApp.getInstance().getResources().getQuantityString(
						R.plurals.contact, 1));
				participant.setDisplayTextPlural(EyeGuideCFApp.getInstance().getResources().getQuantityString(
						R.plurals.contact, 2));

				appointment.participants.add(participant);
			}
		}

		if (appointment.participants != null && appointment.participants.size() > 0) {
			StringBuilder sb = new StringBuilder();

			String nextName;
			// The update clause appends each name after the body has added any separator, so names
			// "A" and "B" yield "A, B".
			for(Iterator participantsIter = appointment.participants.iterator(); participantsIter.hasNext(); sb.append(nextName)) {
				Person nextContact = (Person)participantsIter.next();
				if (sb.length() > 0) {
					sb.append(", ");
				}

				nextName = nextContact.getDisplayName();
			}

			// With participants, the category is the in_conversation_with string formatted with
			// the joined names; with none, it is the singular appointment label.
			appointment.category = EyeGuideCFApp.getInstance().getString(R.string.in_conversation_with, new Object[]{sb.toString()});
		} else {
			appointment.category = EyeGuideCFApp.getInstance().getResources().getQuantityString(R.plurals.appointment, 1);
		}

		String beginStr = jsonObject.getString("from");
		String endStr = jsonObject.getString("to");
		String rescheduledFrom = JsonUtils.getStringOrEmpty(jsonObject, "rescheduled_from");

		Date begin = AppUtils.parseIsoDate(beginStr);
		Date end = AppUtils.parseIsoDate(endStr);

		// Both ends are parsed as ISO timestamps and stored as strings formatted for the event
		// time zone from FeatureConfig.
		appointment.beginRaw = AppUtils.formatDateInZone(begin, FeatureConfig.getEventTimeZone());
		appointment.endRaw = AppUtils.formatDateInZone(end, FeatureConfig.getEventTimeZone());
		appointment.flags = 256;

		// Any non-empty rescheduled_from marks the appointment as rescheduled; nothing else reads
		// that value.
		appointment.rescheduled = !TextUtils.isEmpty(rescheduledFrom);
		return appointment;

	}

	public String getRemoteId() {
		return this.remoteId;
	}

	public Contact getRequesterUser() {
		return this.requesterUser;
	}

	public List getParticipants() {
		return this.participants;
	}

	public AppointmentStatus getStatus() {
		return this.status;
	}

	public String getName() {
		return this.title;
	}

	@Override
	public boolean isVisible() {
		// Always false for appointments, whatever their status.
		return false;
	}

	public boolean isRequestedByOther() {
		return this.requestedByOther;
	}

	public void setStatus(AppointmentStatus appointmentStatus) {
		this.status = appointmentStatus;
	}

	@Override
	public String getTitleText() {
		// Requested and cancelled appointments get a prefix: a cancelled "Demo" reads as the
		// cancelled label, a space, then "Demo". Confirmed ones have no label and show the bare
		// title.
		String label = status.getLabel(rescheduled);
		if (!TextUtils.isEmpty(label)) {
			return label + " " + this.title;
		}
		return this.title;
	}

	public enum AppointmentStatus {
		MAStatusRequested,
		MAStatusConfirmed,
		MAStatusCancelled;

		/**
		 * For a requested appointment, the rescheduled flag picks the rescheduled label instead of
		 * the requested one; other states ignore the flag.
		 */
		public String getLabel(boolean rescheduled) {
			switch (this) {
			case MAStatusRequested:
				if (rescheduled) {
					return EyeGuideCFApp.getInstance().getString(R.string.appointment_status_rescheduled);
				} else {
					return EyeGuideCFApp.getInstance().getString(R.string.appointment_status_requested);
				}
			case MAStatusCancelled:
				return EyeGuideCFApp.getInstance().getString(R.string.appointment_status_cancelled);
			}
			// Reached only for MAStatusConfirmed, which has no label.
			return null;
		}
	}
}
