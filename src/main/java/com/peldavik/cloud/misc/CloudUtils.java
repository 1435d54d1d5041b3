/*
 * Helpers for the cloud lookup: a static gate flag, parsing of the server's callback-wrapped JSON
 * reply, a check that the network is fast enough to query online, and a check whether a number is
 * in the device contacts.
 */
package com.peldavik.cloud.misc;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public final class CloudUtils {
    /**
     * The licence check. Both CloudNumber.detect forms do nothing until it is true.
     */
    public static boolean Verified = false;

    /**
     * Strips the show(...) callback around the reply and returns its NumInfo.
     */
    public static String getInfoFromResult(String result) throws JSONException {
        // Takes the text between the first '(' and the last ')': show({"NumInfo":"X"}) gives
        // {"NumInfo":"X"} and then X. A reply with no parentheses becomes substring(0, -1), which
        // throws StringIndexOutOfBoundsException, and a missing NumInfo key throws JSONException.
        return new JSONObject(result.substring(result.indexOf('(') + 1, result.lastIndexOf(')')))
                .getString("NumInfo");
    }

    /**
     * True on a connected Wi-Fi network, or a connected mobile one faster than 2G.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as slow.
        if (info == null || !info.isConnected()) {
            return false;
        }
        // && binds tighter than ||, so the 2G subtype list applies only to mobile networks. Any
        // other type, such as Ethernet, gives false.
        return info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_MOBILE && !Arrays.asList(
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM)
                .contains(info.getSubtype());
    }

    public static boolean inContactList(ContentResolver cr, String num) {
        // Uri.encode escapes characters such as + and spaces so the number fits one path segment.
        // Only the row count is used.
        Cursor cursor = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(num)), new String[] {PhoneLookup._ID}, null, null, null);
        // A null cursor from the resolver is taken as not in contacts.
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
