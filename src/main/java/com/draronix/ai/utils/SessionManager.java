/*
 * Stores and reads the logged-in user's session in a private preferences file named session; every
 * getter falls back to an empty string, false or 0 when a key is unset. A non-empty user id alone
 * marks a login, and logout clears the whole file. Each getInstance call builds a new object over
 * the same preferences, so all instances see the same state. The expiry date is parsed as
 * year-month-day and compared with today's local midnight.
 */
package com.draronix.ai.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The logged-in user's session, kept in the app's SharedPreferences.
 */
public class SessionManager {
    private static final String PREF_NAME = "session";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_VPN_UNAME = "vpn_username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PLAN_STATUS = "plan_status";
    private static final String KEY_EXPIRY_DATE = "expiry_date";
    private static final String KEY_VPN_TYPE = "vpn_type";
    private static final String KEY_START_TIME = "start_time";
    private static final String KEY_MEMBERSHIP_ID = "membership_id";
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private final SharedPreferences pref;

    private SessionManager(Context context) {
        // The application context is used so the preferences are not tied to any one activity.
        pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static SessionManager getInstance(Context context) {
        return new SessionManager(context);
    }

    public void createLoginSession(String userId, String name, String email, String vpnUname, String password,
                                   String planStatus, String expiryDate) {
        // One editor and one apply write all seven fields together; apply updates the in-memory
        // preferences at once and saves to disk in the background.
        pref.edit().putString(KEY_USER_ID, userId).putString(KEY_NAME, name).putString(KEY_EMAIL, email)
                .putString(KEY_VPN_UNAME, vpnUname).putString(KEY_PASSWORD, password)
                .putString(KEY_PLAN_STATUS, planStatus).putString(KEY_EXPIRY_DATE, expiryDate).apply();
    }

    public boolean isLoggedIn() {
        return !getUserID().isEmpty();
    }

    public void logoutUser() {
        // clear also drops the VPN type, start time and membership id, not only the login fields.
        pref.edit().clear().apply();
    }

    public String getUserID() {
        return pref.getString(KEY_USER_ID, "");
    }

    public String getName() {
        return pref.getString(KEY_NAME, "");
    }

    public String getEmail() {
        return pref.getString(KEY_EMAIL, "");
    }

    public String getVpnUname() {
        return pref.getString(KEY_VPN_UNAME, "");
    }

    public String getPassword() {
        return pref.getString(KEY_PASSWORD, "");
    }

    public String getPlanStatus() {
        return pref.getString(KEY_PLAN_STATUS, "");
    }

    public String getExpiryDate() {
        return pref.getString(KEY_EXPIRY_DATE, "");
    }

    public void setExpiryDate(String expiryDate) {
        pref.edit().putString(KEY_EXPIRY_DATE, expiryDate).apply();
    }

    public void setVPNType(boolean ipsec) {
        pref.edit().putBoolean(KEY_VPN_TYPE, ipsec).apply();
    }

    public boolean isVPNType() {
        return pref.getBoolean(KEY_VPN_TYPE, false);
    }

    public void setStartTime(long startTime) {
        pref.edit().putLong(KEY_START_TIME, startTime).apply();
    }

    public long getStartTime() {
        return pref.getLong(KEY_START_TIME, 0);
    }

    public void setKeyMembershipId(int membershipId) {
        pref.edit().putInt(KEY_MEMBERSHIP_ID, membershipId).apply();
    }

    public int getMemberShipId() {
        return pref.getInt(KEY_MEMBERSHIP_ID, 0);
    }

    /**
     * Whole days from today to the expiry date, 0 when there is none or it has passed.
     */
    public long getLeftDayForSubs() {
        Date expiry = parseExpiryDate();
        if (expiry == null)
            return 0;
        // Both dates are local midnights, so dividing by a day in milliseconds and rounding
        // absorbs a daylight-saving hour. For example, a 47-hour gap of 169200000 ms gives 1.958,
        // which rounds to 2. A past date gives a negative number, which is clamped to 0.
        return Math.max(0, Math.round((expiry.getTime() - today().getTime()) / 86400000d));
    }

    /**
     * True when there is no expiry date or it lies before today.
     */
    public boolean isExpirePlan() {
        Date expiry = parseExpiryDate();
        // An expiry equal to today is not before today, so a plan ending today still counts as
        // live even though days left reports 0.
        return expiry == null || expiry.before(today());
    }

    private Date parseExpiryDate() {
        try {
            // An empty or malformed value throws ParseException and yields null. SimpleDateFormat
            // is lenient by default, so an out-of-range field such as month 13 rolls over instead
            // of failing.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(getExpiryDate());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Gives local midnight of the current day, so it compares evenly with the time-less parsed
     * expiry.
     */
    private static Date today() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
