/*
 * Resolves a phone number to a location or caller label, preferring an online lookup and falling
 * back to an offline geocoder, and stores each answer in the cache through LocationUtils. Both
 * detect methods format the number, read its cached entry and decide whether to query; the
 * synchronous form returns a string, while the callback form reports the phone type and engine
 * type through Callback. The HTTP answer and the offline answer pass between methods through the
 * two static fields, so the order is httpGetRequest, then shouldUseOnlineInfo, then
 * useOnlineResult or useOfflineResult. Both detect methods are synchronized on the class, so two
 * lookups never use those fields at once.
 */
package com.peldavik.cloud.location;

import android.content.ContentResolver;
import android.content.Context;
import android.mokee.location.PhoneNumberOfflineGeocoder;
import android.mokee.utils.MoKeeUtils;
import android.text.TextUtils;
import android.util.Log;

import com.peldavik.cloud.misc.CloudUtils;
import com.peldavik.utils.PhoneNumberUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class CloudNumber {
    /**
     * Milliseconds (15 s), used as the connect timeout, the read timeout and the executor wait.
     */
    private final static int DEFAULT_TIMEOUT = 15000;

    /**
     * The %s receives the URL-encoded number, so a leading "+" is sent as "%2B".
     */
    private static String REST_URL = "https://data.haoma.sogou.com/vrapi/query_number.php"
            + "?number=%s" + "&type=json" + "&callback=show";

    /**
     * Holds the raw online answer, then the corrected one after shouldUseOnlineInfo; every
     * httpGetRequest clears it first.
     */
    private static String mOnlineResult;
    /**
     * Holds the offline geocoder answer, but shouldUseOnlineInfo replaces it with the raw online
     * text when correction empties that text.
     */
    private static String mOfflineResult;

    /**
     * Compared with the engine type stored in the cache, so any stored value of 1 or more counts
     * as an online result.
     */
    private final static int TYPE_ONLINE = 1;

    public enum PhoneType {
        ADVERTISEMENT,
        FRAUD,
        HARASS,
        NORMAL,
    }

    public enum EngineType {
        ONLINE,
        OFFLINE,
    }

    public interface Callback {
        public void onResult(String num, String name, PhoneType type, EngineType engine);
    }

    /**
     * Returns the cached location when no refresh is due. Otherwise it queries online on the
     * calling thread, limited only by the connection timeouts, and returns null when not verified
     * or when the online answer is rejected. It does not fall back to offline here.
     */
    public static synchronized String detect(String num, Context context) {
        if (!CloudUtils.Verified) {
            return null;
        }

        Log.i("PeldaVikCloud", "Preparing query.");

        num = PhoneNumberUtils.formatNumber(num);
        ContentResolver cr = context.getContentResolver();
        LocationInfo locationInfo = LocationUtils.getLocationInfo(cr, num);

        boolean requireUpdate = LocationUtils.shouldUpdateLocationInfo(locationInfo);

        // Look up online unless the cached entry is fresh and either offline-sourced or user-marked.
        if (requireUpdate || (locationInfo.getEngineType() >= TYPE_ONLINE
                && TextUtils.isEmpty(locationInfo.getUserMark()))) {
            Log.i("PeldaVikCloud", "Looking up " + num + " via internet.");
            try {
                // The request logs its own failures. Only errors from encoding, building the URL
                // or opening the connection reach this catch.
                httpGetRequest(num);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (shouldUseOnlineInfo(mOnlineResult)) {
                // Kept so useOnlineResult can swap in the offline text when the number is a
                // contact.
                mOfflineResult = PhoneNumberOfflineGeocoder.getPhoneLocation(num);
                return useOnlineResult(null, cr, locationInfo, num, mOfflineResult, mOnlineResult);
            }
            return null;
        }

        return locationInfo.getLocation();
    }

    /**
     * Resolves in this order: user mark, foreign or unsupported-language number, then online with
     * a time limit, then offline.
     */
    public static synchronized void detect(final String num, Callback callback, Context context) {
        if (!CloudUtils.Verified) {
            return;
        }

        Log.i("PeldaVikCloud", "Preparing query.");
        String formatteredNum = PhoneNumberUtils.formatNumber(num);
        ContentResolver cr = context.getContentResolver();

        LocationInfo locationInfo = LocationUtils.getLocationInfo(cr, formatteredNum);

        // A user mark overrides every lookup and is reported as OFFLINE, whatever engine first
        // stored the entry.
        if (locationInfo != null && !TextUtils.isEmpty(locationInfo.getUserMark())) {
            callback.onResult(formatteredNum, locationInfo.getLocation(),
                    LocationUtils.getPhoneTypeByID(locationInfo.getPhoneType()),
                    EngineType.OFFLINE);
            return;
        }

        // Parsed as (a && b) || c. For example, "+14155550100" goes offline by prefix, but
        // "+8613800000000" only does so when the language check fails.
        if (formatteredNum.startsWith("+") && !formatteredNum.startsWith("+86")
                || !MoKeeUtils.isSupportLanguage(true)) {
            String location = com.google.location.OfflineNumber.getGeocodedLocationFor(context,
                    formatteredNum);
            LocationUtils.insertOrUpdateLocationInfo(cr, locationInfo, formatteredNum, location,
                    LocationUtils.getPhoneTypeID(PhoneType.NORMAL),
                    LocationUtils.getEngineTypeID(EngineType.OFFLINE));
            Log.i("PeldaVikCloud", "Looking up " + formatteredNum
                    + " via offline database because the number is foreign.");
            callback.onResult(formatteredNum, location, PhoneType.NORMAL, EngineType.OFFLINE);
            return;
        }
        // Computed before the network call so that it is ready for either outcome.
        mOfflineResult = PhoneNumberOfflineGeocoder.getPhoneLocation(formatteredNum);
        if (CloudUtils.isConnectedFast(context)) {
            Log.i("PeldaVikCloud", "Looking up " + formatteredNum + " via internet.");
            // A separate thread lets the wait below end after 15 s, even if a stalled read would
            // take longer.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            Future<Object> future = executorService.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    httpGetRequest(formatteredNum);
                    return "Ready!";
                }
            });
            try {
                future.get(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (final Exception e) {
                Log.e("PeldaVikCloud", "Thread excute timeout!", e);
                // Interrupts the worker; its isInterrupted check then keeps a late answer out of
                // mOnlineResult.
                future.cancel(true);
            } finally {
                // This runs after success, failure or timeout alike, so the callback is reached in
                // every case.
                executorService.shutdownNow();
                if (shouldUseOnlineInfo(mOnlineResult)) {
                    useOnlineResult(callback, cr, locationInfo, formatteredNum,
                            mOfflineResult, mOnlineResult);
                } else {
                    // The argument is read after shouldUseOnlineInfo has run, so it may be the raw
                    // online text rather than the value set above.
                    useOfflineResult(callback, cr, locationInfo, formatteredNum, mOfflineResult);
                }
            }
        } else {
            useOfflineResult(callback, cr, locationInfo, formatteredNum, mOfflineResult);
        }
    }

    /**
     * Fetches the endpoint, joins the lines without separators, extracts the answer with
     * CloudUtils and publishes it only if the thread was not interrupted. Failures after the
     * connection opens leave mOnlineResult null.
     */
    private static void httpGetRequest(String num) throws IOException {
        // Clear any result left over from a previous number.
        mOnlineResult = null;

        String query_url = String.format(Locale.getDefault(), REST_URL,
                URLEncoder.encode(num, "UTF-8"));
        URL url = new URL(query_url);

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        StringBuilder builder = new StringBuilder();

        try {
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("Content-Type", "application/json");

            conn.setConnectTimeout(DEFAULT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_TIMEOUT);

            InputStream inputStream = conn.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);

            String tempLine;
            while ((tempLine = reader.readLine()) != null) {
                builder.append(tempLine);
            }

            reader.close();
            inputStreamReader.close();
            inputStream.close();

            String reverse_result = CloudUtils.getInfoFromResult(builder.toString());

            // A worker cancelled on timeout leaves the next lookup alone.
            if (!Thread.currentThread().isInterrupted()) {
                mOnlineResult = reverse_result;
            }

        } catch (final Exception e) {
            Log.e("PeldaVikCloud", "Cannot lookup location info via internet!", e);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Normalizes the answer into mOnlineResult. If correction yields empty text from non-empty
     * input, that input becomes the offline result. It returns false for an empty answer or one
     * containing the marker string.
     */
    private static boolean shouldUseOnlineInfo(String location) {
        mOnlineResult = LocationUtils.correctPhoneLocation(location);

        if (TextUtils.isEmpty(mOnlineResult) && !TextUtils.isEmpty(location)) {
            mOfflineResult = location;
        }
        return !TextUtils.isEmpty(mOnlineResult) && !mOnlineResult.contains("暂无标记");
    }

    private static void useOfflineResult(Callback callback, ContentResolver cr,
                                         LocationInfo locationInfo, String num, String location) {
        // Always stored as NORMAL and OFFLINE, whatever the raw online text was.
        LocationUtils.insertOrUpdateLocationInfo(cr, locationInfo, num,
                location, LocationUtils.getPhoneTypeID(PhoneType.NORMAL),
                LocationUtils.getEngineTypeID(EngineType.OFFLINE));
        Log.i("PeldaVikCloud", "Looking up "
                + num + " via offline database.");
        callback.onResult(num, location, PhoneType.NORMAL, EngineType.OFFLINE);
    }

    private static String useOnlineResult(Callback callback, ContentResolver cr,
                                          LocationInfo locationInfo, String num,
                                          String offlineLocation, String onlineLocation) {
        PhoneType phoneType = LocationUtils.getPhoneType(onlineLocation);
        // A contact flagged as non-normal online is reverted to its offline location and NORMAL,
        // so a saved contact is not labelled with a flag.
        if (CloudUtils.inContactList(cr, num) && phoneType != PhoneType.NORMAL) {
            onlineLocation = offlineLocation;
            phoneType = PhoneType.NORMAL;
        }
        LocationUtils.insertOrUpdateLocationInfo(cr, locationInfo, num, onlineLocation,
                LocationUtils.getPhoneTypeID(phoneType), LocationUtils.getEngineTypeID(EngineType.ONLINE));
        Log.i("PeldaVikCloud", "Reverse lookup returned name: " + mOnlineResult);
        // A null callback comes from the synchronous detect, which uses the return value instead.
        if (callback != null) {
            callback.onResult(num, onlineLocation, phoneType, EngineType.ONLINE);
        }
        return onlineLocation;
    }
}
