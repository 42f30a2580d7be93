/*
 * Builds the title trail of an edit screen by appending the current screen's name to the trail the
 * host sent. Only the separator " > " is added.
 */
package plugin.ui.breadcrumb;

import android.content.Context;
import android.content.Intent;

public final class BreadcrumbHelper {

    private static final String EXTRA_BREADCRUMB = "com.twofortyfouram.locale.intent.extra.BREADCRUMB";

    private BreadcrumbHelper() {
    }

    /**
     * The host's breadcrumb followed by this screen's name, e.g. "Tasker > Edit Action > name";
     * just the name when the host sends no breadcrumb.
     */
    public static String getBreadcrumb(Context context, Intent intent, String currentCrumb) {
        // A null intent throws here, and an empty host breadcrumb still gets the separator.
        String breadcrumb = intent.getStringExtra(EXTRA_BREADCRUMB);
        if (breadcrumb == null)
            return currentCrumb;

        return breadcrumb + " > " + currentCrumb;
    }
}
