/*
 * Sends appointment calls to "appointment/..." endpoints, with the user id as me and further ids
 * appended to the query. Listing and slot searches go through CachedRequestTask; requests,
 * suggestions, changes, cancellations and confirmations go through HttpRequestTask. Suggest and
 * change share buildAppointmentJson for their POST body. Apart from getAppointments, every method
 * loads the user via ApiBase.getCurrentUser and calls getId on the result, so a user must be
 * stored first.
 */
package api;

import app.contacts.Contact;
import app.contacts.TimeRange;
import app.contacts.UserProfile;
import app.featureconfig.AppLog;
import app.model.BaseEntity;
import app.net.CachedRequestTask;
import app.net.HttpRequestTask;
import app.net.ResponseCallback;
import app.util.AppUtils;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Date;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppointmentApi extends ApiBase {

    public static AsyncTask getAppointments(Context context, boolean showSpinner, ResponseCallback callback, UserProfile currentUser, boolean readFromCache, boolean processInParallel) {
        // The user comes from the caller here, and the GET may be answered from cache when
        // readFromCache is set.
        return executeCachedTask(context, buildUrl(context, "appointment/getAppointments", currentUser.getId()), showSpinner, callback, readFromCache, processInParallel);
    }

    public static void sendAppointmentRequest(Context context, Contact other, TimeRange range, ResponseCallback callback) {
        BaseEntity currentUser = ApiBase.getCurrentUser(context);
        // No method is set, so OkHttp sends a GET; occupancy_id carries the range's day index.
        final Request request = new RequestBuilder().withDeviceAuth(context)
                .url(
                buildUrl(context, "appointment/sendAppointmentRequest", currentUser.getId())
                + "&other=" + other.getId()
                + "&occupancy_id=" + range.getDayIndex()
                ).build();
        new HttpRequestTask(context, false, request, callback).execute();
    }

    public static void clearUnusedSlots(Context context, Contact other, ResponseCallback callback) {
        BaseEntity currentUser = ApiBase.getCurrentUser(context);
        final Request request = new RequestBuilder().withDeviceAuth(context)
                .url(
                buildUrl(context, "appointment/clearUnusedSlots", currentUser.getId())
                + "&other=" + other.getId()
                ).build();
        new HttpRequestTask(context, false, request, callback).execute();
    }

    public static void findFreeSlots(Context context, Contact other, JSONObject request, ResponseCallback callback) {
        BaseEntity currentUser = ApiBase.getCurrentUser(context);
        // The caller's JSON is sent as is and also written to the info log.
        RequestBody dataBody = RequestBody.create(
                MediaType.parse("application/json"), request.toString());
        AppLog.logInfo(request.toString());
        final Request httpRequest = new RequestBuilder().withDeviceAuth(context)
                .url(
                buildUrl(context, "appointment/findFreeSlots", currentUser.getId())
                + "&other=" + other.getId()
                ).method("POST", dataBody).build();
        // This constructor receives no readFromCache flag, unlike the one used by
        // executeCachedTask.
        new CachedRequestTask(context, false, httpRequest, callback).execute();
    }

    public static AsyncTask suggestAppointment(Context context, String otherId, String title, String room, String note, Date start, Date end, boolean allowOverlapp, ResponseCallback callback) {
        BaseEntity currentUser = ApiBase.getCurrentUser(context);
        JSONObject request = buildAppointmentJson(title, room, note, start, end, allowOverlapp);
        RequestBody dataBody = RequestBody.create(
                MediaType.parse("application/json"), request.toString());
        final Request httpRequest = new RequestBuilder().withDeviceAuth(context)
                .url(
                buildUrl(context, "appointment/suggestAppointment", currentUser.getId())
                + "&other=" + otherId
                ).method("POST", dataBody).build();
        // The spinner is always shown, and the started task is returned as a handle for the
        // caller.
        return new HttpRequestTask(context, true, httpRequest, callback).execute();
    }

    private static JSONObject buildAppointmentJson(String title, String room, String note, Date timeStart, Date timeEnd, boolean allowOverlapp) {
        final JSONObject bodyObject = new JSONObject();
        try {
            bodyObject.put("name", title);
            bodyObject.put("room", room);
            bodyObject.put("description", note);
            bodyObject.put("date", AppUtils.formatIsoUtc(timeStart));
            // Only the start is sent, as an ISO UTC string, plus the span in milliseconds: a start
            // at 10:00 and an end at 10:30 give 1800000.
            bodyObject.put("duration", timeEnd.getTime() - timeStart.getTime());
            // force is sent only when overlap is allowed; otherwise the key is absent.
            // JSONObject.put with a null value removes the key, so a null title, room or note is
            // left out.
            if (allowOverlapp) {
                bodyObject.put("force", true);
            }
        } catch (JSONException e) {
            // On error the object is returned with the fields set so far.
            AppLog.logUnknownThrowable(e);
        }
        return bodyObject;
    }

    public static AsyncTask cancelAppointment(Context context, String appointmentId, ResponseCallback callback) {
        BaseEntity currentUser = ApiBase.getCurrentUser(context);
        final Request request = new RequestBuilder().withDeviceAuth(context)
                .url(
                buildUrl(context, "appointment/cancelAppointment", currentUser.getId())
                + "&appointment_id=" + appointmentId
                ).build();
        // Cancel and confirm pass the id as appointment_id, while changeAppointment sends it as
        // id.
        return new HttpRequestTask(context, true, request, callback).execute();
    }

    public static AsyncTask confirmAppointment(Context context, String appointmentId, ResponseCallback callback) {
        BaseEntity currentUser = ApiBase.getCurrentUser(context);
        final Request request = new RequestBuilder().withDeviceAuth(context)
                .url(
                buildUrl(context, "appointment/confirmAppointment", currentUser.getId())
                + "&appointment_id=" + appointmentId
                ).build();
        return new HttpRequestTask(context, true, request, callback).execute();
    }

    public static void changeAppointment(Context context, String appointmentId, String title, String room, String note, Date timeStart, Date timeEnd, boolean allowOverlapp, ResponseCallback callback) {
        BaseEntity currentUser = ApiBase.getCurrentUser(context);
        JSONObject request = buildAppointmentJson(title, room, note, timeStart, timeEnd, allowOverlapp);
        RequestBody dataBody = RequestBody.create(
                MediaType.parse("application/json"), request.toString());
        final Request httpRequest = new RequestBuilder().withDeviceAuth(context)
                .url(
                buildUrl(context, "appointment/changeAppointment", currentUser.getId())
                + "&id=" + appointmentId
                ).method("POST", dataBody).build();
        // Unlike suggestAppointment, the task is not returned, so the caller gets only the
        // callback.
        new HttpRequestTask(context, true, httpRequest, callback).execute();
    }
}
