// Stand-in for the platform's offline database of Chinese locations: hands on to libphonenumber's geocoder.
package android.mokee.location;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public final class PhoneNumberOfflineGeocoder {

    public static String getPhoneLocation(String num) {
        try {
            return com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder.getInstance()
                    .getDescriptionForNumber(PhoneNumberUtil.getInstance().parse(num, "CN"),
                            Locale.SIMPLIFIED_CHINESE);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
