/*
 * Probes the extras of an intent or a bundle with a lookup that forces them to unparcel. When that
 * throws, it empties them, so later reads see no extras instead of failing. Each method reports
 * whether it cleared anything, and null input is left alone.
 */
package plugin.locale.api.bundle;

import android.content.Intent;
import android.os.Bundle;

/**
 * Guards against extras the host sends that cannot be unparcelled here, such as a class that is
 * private to another app: reading them would throw, so they are cleared instead.
 */
public final class BundleScrubber {

    private BundleScrubber() {
    }

    /**
     * Returns true when the intent's extras could not be read and were removed.
     */
    public static boolean scrubIntent(Intent intent) {
        if (intent == null)
            return false;

        try {
            // Unparcels the intent's own extras.
            intent.hasExtra(null);
        } catch (RuntimeException e) {
            // Clearing also drops any extras that were readable; the intent ends up with none.
            intent.replaceExtras((Bundle) null);
            return true;
        }

        return false;
    }

    /**
     * Returns true when the bundle could not be read and was cleared.
     */
    public static boolean scrubBundle(Bundle bundle) {
        if (bundle == null)
            return false;

        try {
            // containsKey forces the bundle to unparcel; the null key only serves to trigger that.
            bundle.containsKey(null);
        } catch (RuntimeException e) {
            bundle.clear();
            return true;
        }

        return false;
    }
}
