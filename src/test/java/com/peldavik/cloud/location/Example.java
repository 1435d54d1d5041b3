/*
 * Robolectric entry point that takes each comma-separated number in the numbers system property
 * and prints the offline result, the blocking cloud result and then every callback the cloud
 * callback form makes.
 */
package com.peldavik.cloud.location;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The library's start: prints what each lookup gives for the numbers in -Dnumbers.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class Example {

    @Test
    public void run() {
        // The zh-rCN qualifier gives this context a Chinese configuration locale.
        Context context = RuntimeEnvironment.getApplication();
        for (String num : System.getProperty("numbers", "").split(",")) {
            System.out.println(num + "\n  offline: " + OfflineNumber.detect(num, context)
                    + "\n  cloud: " + CloudNumber.detect(num, context) + "\n  callback:");
            CloudNumber.detect(num, (n, name, type, engine) ->
                    System.out.println("    " + name + " " + type + " " + engine), context);
        }
    }
}
