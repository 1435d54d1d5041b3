/*
 * Returns a number's location without touching the network and without writing to the cache. It
 * uses the cached entry if one exists; otherwise foreign numbers, or an unsupported language, go
 * to the Google geocoder, and all other numbers go to the domestic offline geocoder.
 */
package com.peldavik.cloud.location;

import android.content.ContentResolver;
import android.content.Context;
import android.mokee.location.PhoneNumberOfflineGeocoder;
import android.mokee.utils.MoKeeUtils;

import com.peldavik.utils.PhoneNumberUtils;

public final class OfflineNumber {

    public static String detect(String num, Context context) {
        ContentResolver cr = context.getContentResolver();
        String formatteredNum = PhoneNumberUtils.formatNumber(num);
        LocationInfo locationInfo = LocationUtils.getLocationInfo(cr, formatteredNum);
        if (locationInfo != null) {
            return locationInfo.getLocation();
        }
        if (formatteredNum.startsWith("+") && !formatteredNum.startsWith("+86")
                || !MoKeeUtils.isSupportLanguage(true)) {
            return com.google.location.OfflineNumber.getGeocodedLocationFor(context,
                    formatteredNum);
        } else {
            return PhoneNumberOfflineGeocoder.getPhoneLocation(formatteredNum);
        }
    }
}
