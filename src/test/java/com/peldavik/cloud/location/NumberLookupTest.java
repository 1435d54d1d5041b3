/*
 * Robolectric tests of the offline and cloud lookups against the local NumberServer, with the
 * cache reached through CONTENT_URI. The server starts once for the class. Each test sets the
 * licence flag in setUp, and tearDown clears it even after a failure. Callback results gather in
 * results as "number name type engine" strings, which tests compare as whole lists. insert writes
 * cache rows directly, as the host app would.
 */
package com.peldavik.cloud.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import com.peldavik.cloud.location.CloudNumber.PhoneType;
import com.peldavik.cloud.misc.CloudUtils;

import numberserver.NumberServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The number server's stand-in answers over the JDK's own TLS.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NumberLookupTest {
    private final List<String> results = new ArrayList<>();
    private final CloudNumber.Callback callback =
            (num, name, type, engine) -> results.add(num + " " + name + " " + type + " " + engine);
    private Context context;
    private ContentResolver cr;

    @BeforeClass
    public static void startServer() throws Exception {
        NumberServer.start();
    }

    @AfterClass
    public static void stopServer() {
        NumberServer.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        cr = context.getContentResolver();
        CloudUtils.Verified = true;
    }

    @After
    public void tearDown() {
        CloudUtils.Verified = false;
    }

    // Robolectric's network is a slow EDGE one until this.
    private void setWifi() {
        // Makes CloudUtils.isConnectedFast pass on its TYPE_WIFI branch.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private int engineType(String num) {
        // Throws NullPointerException when the number has no cached row, so every call also checks
        // that the row exists.
        return LocationUtils.getLocationInfo(cr, num).getEngineType();
    }

    @Test
    public void offlineDetectGeocodesUntilTheCacheHoldsTheNumber() {
        // Nothing is cached yet, so this answer comes from the geocoder.
        assertEquals("北京市", OfflineNumber.detect("010-8888 8888", context));
        // The host app's row wins; an update keeps its user mark.
        insert("01088888888", "公司", "同事");
        assertEquals("公司", OfflineNumber.detect("010-8888 8888", context));
        // Passing the LocationInfo just read makes this an update, not an insert; 0 is the OFFLINE
        // engine id.
        LocationUtils.insertOrUpdateLocationInfo(cr, LocationUtils.getLocationInfo(cr, "01088888888"),
                "01088888888", "北京市", 3, 0);
        assertEquals("北京市", OfflineNumber.detect("010-8888 8888", context));
        // The update's values never include user_mark, so the host app's mark survives.
        assertEquals("同事", LocationUtils.getLocationInfo(cr, "01088888888").getUserMark());
    }

    @Test
    public void blockingDetectReturnsTheMarkStoredAsOnline() {
        // The blocking form is expected to query the server even on the slow default network, and
        // to cache the result with engine id 1 and a HARASS type.
        assertEquals("骚扰电话", CloudNumber.detect("138 0013 8000", context));
        assertEquals(1, engineType("13800138000"));
        assertEquals(PhoneType.HARASS, LocationUtils.getPhoneTypeByID(
                LocationUtils.getLocationInfo(cr, "13800138000").getPhoneType()));
    }

    @Test
    public void callbackDetectCallsBackOnceForEachNumber() {
        // Before setWifi the network is slow, so this answer is expected to come from offline
        // data.
        CloudNumber.detect("138 0013 8000", callback, context);
        setWifi();
        CloudNumber.detect("159 1234 5678", callback, context);
        CloudNumber.detect("010-8888 8888", callback, context);
        // The stand-in holds a mark for this foreign number, which is never asked.
        CloudNumber.detect("+44 20 7123 4567", callback, context);
        // Callback numbers arrive normalized: spaces and dashes are gone and the leading + stays.
        assertEquals(Arrays.asList("13800138000 北京市 NORMAL OFFLINE",
                "15912345678 诈骗电话 FRAUD ONLINE", "01088888888 北京市 NORMAL OFFLINE",
                "+442071234567 英国 NORMAL OFFLINE"), results);
        // The cache records which engine gave each answer: 1 for online and 0 for offline.
        assertEquals(1, engineType("15912345678"));
        assertEquals(0, engineType("01088888888"));
    }

    @Test
    public void unverifiedDetectGivesNothing() {
        // Cleared after setUp to test the gate; tearDown clears it again anyway.
        CloudUtils.Verified = false;
        assertNull(CloudNumber.detect("13800138000", context));
        CloudNumber.detect("13800138000", callback, context);
        // Not even a callback is made while unverified.
        assertEquals(0, results.size());
    }

    @Test
    public void userMarkAndFreshOfflineEntryAreNotAskedOnline() {
        // A user mark is reported as the name, with engine OFFLINE.
        insert("13800138000", "公司", "同事");
        // This row has no user mark, but its update_time is now, so shouldUpdateLocationInfo calls
        // it fresh.
        insert("15912345678", "云南", null);
        CloudNumber.detect("13800138000", callback, context);
        assertEquals(Arrays.asList("13800138000 公司 NORMAL OFFLINE"), results);
        assertEquals("云南", CloudNumber.detect("15912345678", context));
    }

    @Test
    public void markedContactKeepsItsOfflinePlace() {
        // A fake contacts match, so inContactList returns true. count and close are overridden
        // because inContactList calls both.
        shadowOf(cr).setCursor(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, "13800138000"),
                new BaseCursor() {
                    @Override
                    public int getCount() {
                        return 1;
                    }

                    @Override
                    public void close() {
                    }
                });
        setWifi();
        CloudNumber.detect("13800138000", callback, context);
        // For a contact, the online answer keeps the offline place and NORMAL type but records
        // engine ONLINE.
        assertEquals(Arrays.asList("13800138000 北京市 NORMAL ONLINE"), results);
        assertEquals(1, engineType("13800138000"));
    }

    /**
     * Rows written here look fresh to shouldUpdateLocationInfo because update_time is the current
     * time; engine id is 0.
     */
    private void insert(String num, String location, String userMark) {
        ContentValues values = new ContentValues();
        values.put("number", num);
        values.put("location", location);
        values.put("user_mark", userMark);
        values.put("phone_type", 3);
        values.put("engine_type", 0);
        values.put("update_time", System.currentTimeMillis());
        cr.insert(LocationUtils.CONTENT_URI, values);
    }
}
