/*
 * Reads the app's own version code from the package manager, in a static helper class that is
 * never instantiated.
 */
package belnevia.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The app's own version code as the package manager reports it, or 0 if the package is not
     * found.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            // Flags 0 asks for the basic package info only; versionCode is the deprecated int
            // field that the method's annotation covers.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
