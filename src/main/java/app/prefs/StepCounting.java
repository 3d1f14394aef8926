/*
 * Static helpers read and write tournament state in the private stepCountingPreferences file:
 * daily counts under stepCount_ plus a day string, the running, out-of-competition and warning
 * flags, the nickname and a stored location verification time. They also derive the Authentication
 * hash and the per-upload Checksum, and they assemble the upload URL that StepCountReceiver sends.
 * Days and timestamps are formatted in Europe/Berlin, so day keys and sent times do not depend on
 * the device's own time zone.
 */
package app.prefs;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.util.ReceiverBridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import app.util.ByteCodec;
import app.util.HashUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class for step counting related tasks
 */
public abstract class StepCounting {
    /**
     * When set, a stored location verification counts as valid regardless of its age.
     */
    public static boolean skipAreaCheck = true;

    public static final DateFormat isoDateTimeFormat = createIsoFormat();
    private static final DateFormat dayFormat = createDayFormat();

    /**
     * An instant at 23:30 UTC in winter is 00:30 in Berlin (UTC+1), so it is counted under the
     * next day's key.
     */
    public static String formatDay(Date date) {
        return dayFormat.format(date);
    }

    public static int getTodaysStepCount() {
        return getStepCount(new Date());
    }

    /**
     * A day with no stored count reads as 0.
     */
    public static int getStepCount(Date date) {
        final String stepCountKey = "stepCount_" + formatDay(date);
        return getPreferences().getInt(stepCountKey, 0);
    }

    public static int getStepGoal() {
        // The fallback number is used only when the config has no stepCountingGoal.
        return EyeGuideCFApp.getInstance().getWebToursConfigPlist().getIntOr("stepCountingGoal", 436000000);
    }

    /**
     * Returns false when no verification time is stored, and throws ParseException when the stored
     * text does not match isoDateTimeFormat.
     */
    public static boolean isLocationVerified() throws ParseException {
        String locationVerifiedOn = getPreferences().getString("tournamentLocationVerifiedOn", null);
        if (null == locationVerifiedOn) {
            return false;
        }

        // The flag starts true, so the age check below runs only after some code sets it to false.
        if (skipAreaCheck) {
            return true;
        }

        int locationValidTime = EyeGuideCFApp.getInstance().getUrlConfig().getInt("stepCountingInAreaValid");
        Date locationVerifiedOnDate = isoDateTimeFormat.parse(locationVerifiedOn);
        Date now = new Date();

        // The age in milliseconds is compared with stepCountingInAreaValid, which is therefore
        // read as milliseconds: a verification 10 minutes old gives 600000 and stays valid only if
        // the setting exceeds that.
        return (now.getTime() - locationVerifiedOnDate.getTime()) < locationValidTime;
    }

    public static boolean isTournamentRunning() {
        return getPreferences().getBoolean("tournamentRunning", false);
    }

    public static void setTournamentRunning(boolean tournamentRunning) {
        getPreferences().edit().putBoolean("tournamentRunning", tournamentRunning).apply();
    }

    public static String getTournamentNickname() {
        return getPreferences().getString("tournamentNickname", "");
    }

    public static void setTournamentNickname(String tournamentNickname) {
        // commit writes synchronously, unlike the apply used by the running and warning setters;
        // its boolean result is ignored.
        getPreferences().edit().putString("tournamentNickname", tournamentNickname).commit();
    }

    public static boolean isOutOfCompetition() {
        return getPreferences().getBoolean("tournamentOutOfCompetition", false);
    }

    public static void setOutOfCompetition(boolean outOfCompetition) {
        getPreferences().edit().putBoolean("tournamentOutOfCompetition", outOfCompetition).commit();
    }

    public static boolean isStepCountWarningShown() {
        return getPreferences().getBoolean("stepCountWarning", false);
    }

    public static void setStepCountWarning(boolean stepCountWarning) {
        getPreferences().edit().putBoolean("stepCountWarning", stepCountWarning).apply();
    }

    public static boolean isInArea() {
        boolean isInArea = getPreferences().getBoolean("tournamentLocationGeoFence", false);

        // Without a geo-fence hit, fall back to a still valid location verification
        if (!isInArea) {
            try {
                // A ParseException is logged and leaves the result false.
                isInArea = isLocationVerified();
            } catch (ParseException e) {
                AppLog.logUnknownThrowable(e);
            }
        }
        AppLog.logDebug("In Area? " + isInArea);
        return isInArea;
    }

    public static String getDeviceHash() {
        String appName = EyeGuideCFApp.getInstance().getUrlConfig().getString("kapp_name_base");
        String deviceId = Settings.Secure.getString(EyeGuideCFApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Hashes the app name base joined directly to the Android ID; StepCountReceiver sends the
        // result as its Authentication header.
        return new String(ByteCodec.encode(HashUtil.digest(appName + deviceId)));
    }

    public static String getStepCountToken(Date date, int stepCount) {
        String dateString = isoDateTimeFormat.format(date);
        String tournamentNickname = getTournamentNickname();
        // isEmpty covers both null and empty, and then the nickname is left out of the hashed
        // text. For the nickname runner and 1200 steps, the hashed text is runner, then the ISO
        // timestamp, then 1200.
        if (TextUtils.isEmpty(tournamentNickname)) {
            return new String(ByteCodec.encode(HashUtil.digest(dateString + stepCount)));
        }
        return new String(ByteCodec.encode(HashUtil.digest(tournamentNickname + dateString + stepCount)));
    }

    /**
     * Builds a new format on each call, so CompetitionSchedule gets its own instance; setCalendar
     * with a Berlin calendar makes the format use that zone.
     */
    public static DateFormat createDayFormat() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setCalendar(calendar);
        return format;
    }

    private static DateFormat createIsoFormat() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        // Z writes a numeric offset such as +0100, so the string carries its zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setCalendar(calendar);
        return format;
    }

    private static SharedPreferences getPreferences() {
        return EyeGuideCFApp.getInstance().getSharedPreferences("stepCountingPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Parameters are appended in a fixed order. tops, suspicious and outOfCompetition add a flag
     * only when true, and StepCountReceiver passes false for tops.
     */
    public static String buildUpdateUrl(Date lastUpdate, int steps, boolean tops, boolean suspicious, boolean outOfCompetition) {
        String registrationId = ReceiverBridge.getRegistrationId();

        StringBuilder queryString = new StringBuilder(EyeGuideCFApp.getInstance().getUrlConfig().getString("stepcounting_url") + "?");
        queryString.append("deviceId=");
        // The platform has to support UTF-8, so this catch is not expected to run; if it did,
        // deviceId= would stay with no value.
        try {
            queryString.append(URLEncoder.encode(Settings.Secure.getString(EyeGuideCFApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            AppLog.logUnknownThrowable(e);
        }
        queryString.append("&steps=");
        queryString.append(steps);
        queryString.append("&Date=");
        try {
            queryString.append(URLEncoder.encode(isoDateTimeFormat.format(lastUpdate), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            AppLog.logUnknownThrowable(e);
        }
        // deviceToken and Nick are added only when their values are non-empty.
        if (!TextUtils.isEmpty(registrationId)) {
            queryString.append("&deviceToken=");
            try {
                queryString.append(URLEncoder.encode(registrationId, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                AppLog.logUnknownThrowable(e);
            }
        }

        String nickname = StepCounting.getTournamentNickname();
        if (!TextUtils.isEmpty(nickname)) {
            queryString.append("&Nick=");
            try {
                queryString.append(URLEncoder.encode(nickname, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                AppLog.logUnknownThrowable(e);
            }
        }

        try {
            // Unlike the encoding catches, a failure here drops the whole appversion parameter,
            // because its name is appended only after the code has been read.
            String versionCode = Integer.toString(EyeGuideCFApp.getInstance().getPackageManager().getPackageInfo(EyeGuideCFApp.getInstance().getApplicationContext().getPackageName(), 0).versionCode);
            queryString.append("&appversion=").append(versionCode);
        } catch (Exception ex) {
            AppLog.logUnknownThrowable(ex);
        }

        // The one-argument encode uses the platform default charset rather than the explicit utf-8
        // used above; spaces become +.
        String deviceModel = URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL);
        queryString.append("&devicemodel=" + deviceModel);
        queryString.append("&platform=android");

        queryString.append("&lang=");
        // The language is appended without URL encoding.
        queryString.append(FeatureConfig.getLanguage());

        if (tops) {
            queryString.append("&tops=true");
        }
        if (suspicious) {
            queryString.append("&suspicious=true");
        }
        if (outOfCompetition) {
            queryString.append("&outofcompetition=true");
        }
        return queryString.toString();
    }
}
