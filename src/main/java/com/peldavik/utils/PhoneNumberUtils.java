/*
 * Delegates to Android's normalizeNumber, so "138 0013 8000" becomes "13800138000".
 */
package com.peldavik.utils;

public final class PhoneNumberUtils {

    /**
     * The typed number as dialable digits; a leading + stays.
     */
    public static String formatNumber(String num) {
        return android.telephony.PhoneNumberUtils.normalizeNumber(num);
    }
}
