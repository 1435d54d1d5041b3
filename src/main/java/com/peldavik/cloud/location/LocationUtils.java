/*
 * Static helpers over the provider's cache. They read one number's row into a LocationInfo, judge
 * whether it is stale, write a fresh lookup back, and turn PhoneType and EngineType into the
 * integers kept in the table and back. Callers read first and pass the result to
 * insertOrUpdateLocationInfo, whose null check picks insert over update. getPhoneType sorts a
 * free-text mark into a PhoneType by keywords.
 */
package com.peldavik.cloud.location;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.peldavik.cloud.location.CloudNumber.EngineType;
import com.peldavik.cloud.location.CloudNumber.PhoneType;

public final class LocationUtils {
    public static final Uri CONTENT_URI = Uri.parse("content://com.peldavik.cloud.location/location");

    // In milliseconds. Older entries are looked up again.
    private final static long UPDATE_PERIOD = 7L * 24 * 60 * 60 * 1000;

    public static LocationInfo getLocationInfo(ContentResolver cr, String num) {
        // The order of this projection fixes the indexes 0 to 4 read below.
        Cursor cursor = cr.query(CONTENT_URI, new String[] {"location", "user_mark", "phone_type",
                "engine_type", "update_time"}, "number = ?", new String[] {num}, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read; the UNIQUE number column allows at most one. No match
            // gives null, the same as a missing provider.
            return cursor.moveToFirst() ? new LocationInfo(cursor.getString(0), cursor.getString(1),
                    cursor.getInt(2), cursor.getInt(3), cursor.getLong(4)) : null;
        } finally {
            cursor.close();
        }
    }

    public static boolean shouldUpdateLocationInfo(LocationInfo info) {
        // A missing row counts as stale. A row written eight days ago differs from now by about
        // 691,200,000 ms, which is over the period, so it is refreshed.
        return info == null || System.currentTimeMillis() - info.getUpdateTime() > UPDATE_PERIOD;
    }

    /**
     * Inserts a row when info is null, else updates the number's row, its user mark kept.
     */
    public static void insertOrUpdateLocationInfo(ContentResolver cr, LocationInfo info, String num,
                                                  String location, int phoneTypeId,
                                                  int engineTypeId) {
        ContentValues values = new ContentValues();
        values.put("location", location);
        values.put("phone_type", phoneTypeId);
        values.put("engine_type", engineTypeId);
        values.put("update_time", System.currentTimeMillis());
        // Only the nullness of info is used. Passing null for a number that already has a row hits
        // the UNIQUE column and stores nothing.
        if (info == null) {
            values.put("number", num);
            cr.insert(CONTENT_URI, values);
        } else {
            cr.update(CONTENT_URI, values, "number = ?", new String[] {num});
        }
    }

    public static int getPhoneTypeID(PhoneType type) {
        // Stored IDs are ordinals, so reordering PhoneType changes the meaning of rows already
        // cached.
        return type.ordinal();
    }

    public static PhoneType getPhoneTypeByID(int id) {
        // An id outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
        return PhoneType.values()[id];
    }

    /**
     * ONLINE is CloudNumber's TYPE_ONLINE; OFFLINE stays below it.
     */
    public static int getEngineTypeID(EngineType type) {
        return type == EngineType.ONLINE ? 1 : 0;
    }

    /**
     * The text to store and show: trimmed, and empty for null.
     */
    public static String correctPhoneLocation(String location) {
        return location == null ? "" : location.trim();
    }

    public static PhoneType getPhoneType(String mark) {
        // The checks run in order, so a mark holding both 广告 and 诈骗 gives ADVERTISEMENT. A null
        // mark throws NullPointerException.
        if (mark.contains("广告") || mark.contains("推销")) {
            return PhoneType.ADVERTISEMENT;
        } else if (mark.contains("诈骗")) {
            return PhoneType.FRAUD;
        } else if (mark.contains("骚扰")) {
            return PhoneType.HARASS;
        }
        return PhoneType.NORMAL;
    }
}
