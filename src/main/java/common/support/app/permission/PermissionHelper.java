/*
 * Checks runtime permissions in two ways. One way is bound to an activity and explains and
 * requests what is missing. The other is static, for code without an activity, and only posts a
 * notification. Neither waits for the user: both return the current state as a boolean and leave
 * any retry to the caller.
 */
package common.support.app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenrotro.belnevia.core.NotificationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks runtime permissions. An activity asks for the missing ones with checkAndRequest; code
 * without an activity uses checkPermissions, which posts a notification instead.
 */
public class PermissionHelper {

    /**
     * Used only by checkAndRequest, which needs an activity that can show a toast and request
     * permissions.
     */
    private final Activity activity;

    /**
     * Only keeps the activity, so it can be made in a field initializer before onCreate.
     */
    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true when every permission is granted. Otherwise shows the reasons for the missing
     * ones and requests them; the answer arrives in the activity's onRequestPermissionsResult
     * under requestCode.
     *
     * @param permissions each permission mapped to the string resource that explains it
     */
    public boolean checkAndRequest(Map<String, Integer> permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        StringBuilder reasons = new StringBuilder();
        for (Map.Entry<String, Integer> entry : permissions.entrySet()) {
            if (ContextCompat.checkSelfPermission(activity, entry.getKey()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(entry.getKey());
                // Each missing permission adds its reason on its own line, so two missing ones
                // give "reason A\nreason B" in one toast.
                if (reasons.length() > 0)
                    reasons.append('\n');
                reasons.append(activity.getString(entry.getValue()));
            }
        }

        // An empty map returns true without any request.
        if (missing.isEmpty())
            return true;

        // The toast appears while the system dialog opens, since requesting does not block.
        Toast.makeText(activity, reasons, Toast.LENGTH_LONG).show();
        // Only the missing permissions are requested, in the map's iteration order.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * Returns true when every permission is granted. Otherwise posts the "tap to fix" permission
     * notification (the storage one for storage permissions) and returns false.
     *
     * @param textRes the notification text; NotificationHelper's notifications show tap_to_fix
     */
    public static boolean checkPermissions(Context context, String[] permissions, int textRes) {
        // An empty array returns true.
        for (String permission : permissions) {
            // Stops at the first missing permission, so at most one notification is posted and
            // later permissions are not checked.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                        || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission))
                    NotificationHelper.notifyStoragePermissionError(context);
                else
                    NotificationHelper.notifyPermissionError(context);
                return false;
            }
        }

        return true;
    }
}
