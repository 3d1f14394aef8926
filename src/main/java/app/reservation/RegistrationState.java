/*
 * Holds the cached status, registration flag and refresh time for one event; ReservationManager
 * creates these objects and updates them in place when a server response arrives.
 */
package app.reservation;

import app.reservation.ReservationManager.ReservationStatus;

/**
 * Stores the current state of an event registration
 */
public class RegistrationState {
	/**
	 * Set by ReservationManager from SystemClock.uptimeMillis, so it counts milliseconds since
	 * boot and stays 0 until first set.
	 */
	private long timestamp;
	private String eventId;
	private ReservationStatus status;
	private boolean registered;

	RegistrationState(String eventId, ReservationStatus status, boolean registered) {
		this.eventId = eventId;
		this.status = status;
		this.registered = registered;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public ReservationStatus getStatus() {
		return status;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public void setStatus(ReservationStatus status) {
		this.status = status;
	}
}
