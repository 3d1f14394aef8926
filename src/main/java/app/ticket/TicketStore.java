package app.ticket;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import app.exception.ModelException;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 /**
  * Keeps the raw JSON array and the parsed Ticket list in the same order. Both are persisted as
  * one string preference under "tickets".
  */
 public class TicketStore {

	private JSONArray ticketArray;
	private ArrayList tickets;

	private TicketStore()
	{
		//use static load or create methods
	}

	/**
	 * Accepts an array or a single ticket object. Returns null on malformed JSON. Throws
	 * ModelException if the first element carries an "error" object.
	 */
	public static TicketStore parse(String response) throws ModelException
	{
		TicketStore store = null;
		try {
			store = new TicketStore();
			JSONArray array;
			//a single ticket may come as an object instead of an array
			if (response.startsWith("[")) {
				array = new JSONArray(response);
			} else {
				JSONObject object = new JSONObject(response);
				array = new JSONArray(new JSONObject[]{object});
			}
			// Only the first element is checked for an error.
			JSONObject errorObject = array.length() > 0 ? ((JSONObject) array.get(0)).optJSONObject("error") : null;
			if (errorObject != null) {
				throw new ModelException(errorObject.getString("message"));
			} else {
				store.setTickets(array);
			}

		} catch (JSONException e) {
			AppLog.logWarningThrowable(e);
			store = null;
		}
		return store;
	}

	/**
	 * Deletes all tickets from storage
	 */
	public static void clearStorage()
	{
		EyeGuideCFApp.getInstance().removeKeyedPref("tickets");
	}

	/**
	 * Deletes one ticket from storage and removes the entire store if it is empty
	 * @param position
	 */
	public static void removeTicket(Integer position) {
		if (position != null) {
			TicketStore store = load();
			if (store != null) {
				// Removes from both lists at the same index to keep them aligned. Out-of-range
				// positions are ignored.
				if ((store.ticketArray != null) && (store.ticketArray.length() > position.intValue())) {
					store.ticketArray.remove(position.intValue());
					store.tickets.remove(position.intValue());
					store.save();
				}
				// An emptied store deletes the preference, so hasStoredTickets then returns false.
				if(store.tickets.isEmpty()) {
					clearStorage();
				}
			}
		}
	}

	/**
	 * Loads the stored tickets.
	 * @return the stored tickets, or null in kiosk mode or if no tickets are stored
	 */
	public static TicketStore load()
	{
		TicketStore store = null;

		// In kiosk mode this returns null even when tickets are stored, while hasStoredTickets
		// still reports them.
		if(!FeatureConfig.isKioskTimeoutSet()){
			String infoStr = EyeGuideCFApp.getInstance().getKeyedStringPref("tickets");
			if(infoStr!=null)
			{
				try {
					store = new TicketStore();
					// On malformed stored JSON the error is logged and the store is still
					// returned, possibly empty or partly filled.
					store.loadJson(infoStr);
				} catch (JSONException e) {
					AppLog.logUnknownThrowable(e);
				}
			}
		}

		return store;
	}

	/**
	 * Adds the provided ticket to the stored tickets if it is not yet contained and saves them.
	 * @param ticketJson
	 * @param qrCodeValue 
	 * Returns null if the ticket could not be stored
	 */
	public static TicketStore create(JSONObject ticketJson, String qrCodeValue)
	{
		TicketStore store = TicketStore.load();
		if(store==null) store = new TicketStore();
		try {
			// null means either the ticket was already stored (same QR value) or its JSON failed.
			// Nothing is saved in either case.
			if (store.addTicket(new Ticket(ticketJson, qrCodeValue))) {
				store.save();
			} else {
				store = null;
			}
		} catch (JSONException e) {
			AppLog.logUnknownThrowable(e);
			store = null;
		}
		return store;
	}

	private boolean addTicket(Ticket ticket)
	{
		if(ticket!=null)
		{
			if(ticketArray==null) ticketArray = new JSONArray();
			if(tickets==null) tickets = new ArrayList();
			if(!containsTicket(ticket))
			{
				ticketArray.put(ticket.getJson());
				tickets.add(ticket);
				return true;
			}
		}
		return false;
	}

	private boolean containsTicket(Ticket ticket)
	{
		return tickets!=null && tickets.contains(ticket);
	}

	private void loadJson(String infoStringArray) throws JSONException
	{
		setTickets(new JSONArray(infoStringArray));
	}

	private void setTickets(JSONArray array) throws JSONException
	{
		ticketArray = array;
		tickets = new ArrayList();
		if(ticketArray.length()>0)
		{
			for(int i=0; i<ticketArray.length(); i++)
			{
				Ticket ticket = new Ticket(ticketArray.getJSONObject(i));
				tickets.add(ticket);
			}
		}
	}

	public static boolean hasStoredTickets(){
		return EyeGuideCFApp.getInstance().getKeyedStringPref("tickets")!=null;
	}

	public List getTickets()
	{
		return tickets;
	}

	public boolean hasTickets()
	{
		return tickets!=null && tickets.isEmpty()==false;
	}

	/**
	 * Overwrites the whole preference. ticketArray must be set first, by parse, load or an added
	 * ticket.
	 */
	public void save()
	{
		EyeGuideCFApp.getInstance().setStringPrefKeyed("tickets", ticketArray.toString());
	}
}
