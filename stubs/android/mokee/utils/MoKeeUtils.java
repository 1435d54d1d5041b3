// Stand-in for the platform's language check: the offline database answers in Chinese alone.
package android.mokee.utils;

import java.util.Locale;

public final class MoKeeUtils {

    /**
     * Whether the device language is Chinese. The stand-in does not read the flag.
     */
    public static boolean isSupportLanguage(boolean flag) {
        return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage());
    }
}
