// Stand-in for the platform's geocoder of foreign numbers: hands on to libphonenumber's geocoder.
package com.google.location;

import android.content.Context;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import java.util.Locale;

public final class OfflineNumber {

    public static String getGeocodedLocationFor(Context context, String num) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        try {
            return PhoneNumberOfflineGeocoder.getInstance().getDescriptionForNumber(
                    PhoneNumberUtil.getInstance().parse(num, locale.getCountry()), locale);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
