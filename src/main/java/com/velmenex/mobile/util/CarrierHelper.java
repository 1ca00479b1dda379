/*
 * Maps a SIM to a Carrier value in two ways: by enum name from text, or by the operator string
 * that the telephony service reports. It also reads the IMSI and the line number, turning a
 * missing service, a null value or a refused permission into "". Every telephony call goes through
 * getTelephonyManager, and the class keeps no state.
 */
package com.velmenex.mobile.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class CarrierHelper {

    /**
     * Unknown is the fallback of both lookups, so neither fromName nor detectCarrier returns null.
     */
    public enum Carrier {
        Unknown, ChinaMobile, ChinaUnicom, ChinaTelecom
    }

    /**
     * The carrier of that enum name, case ignored; Unknown for any other name.
     */
    public static Carrier fromName(String name) {
        // Matching ignores case, so "UNKNOWN" gives Unknown. A null name matches no constant,
        // because equalsIgnoreCase(null) is false, and also ends as Unknown.
        for (Carrier carrier : Carrier.values()) {
            if (carrier.name().equalsIgnoreCase(name)) {
                return carrier;
            }
        }
        return Carrier.Unknown;
    }

    /**
     * The SIM's carrier by its operator code (MCC and MNC).
     */
    public static Carrier detectCarrier(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        // The operator is MCC and MNC joined into one string, such as "46001". A string that is in
        // no list falls through to Unknown.
        String operator = manager == null ? null : manager.getSimOperator();
        if (operator == null) {
            return Carrier.Unknown;
        }
        // Compares exact full codes: "46000" lands in this first group, while "46099" is in no
        // list and yields Unknown, as the test relies on.
        if (operator.equals("46000") || operator.equals("46002") || operator.equals("46004")
                || operator.equals("46007") || operator.equals("46008")) {
            return Carrier.ChinaMobile;
        }
        if (operator.equals("46001") || operator.equals("46006") || operator.equals("46009")) {
            return Carrier.ChinaUnicom;
        }
        if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
            return Carrier.ChinaTelecom;
        }
        return Carrier.Unknown;
    }

    /**
     * The SIM's IMSI, "" when unknown or not permitted.
     */
    public static String getSubscriberId(Context context) {
        try {
            TelephonyManager manager = getTelephonyManager(context);
            // getSubscriberId needs the phone-state permission; the SecurityException becomes "",
            // just like a null id.
            String id = manager == null ? null : manager.getSubscriberId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * The SIM's phone number, "" when unknown or not permitted.
     */
    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager manager = getTelephonyManager(context);
            String number = manager == null ? null : manager.getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        // Returns null on a device without telephony; every caller checks for null before use.
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
