/*
 * Builds and checks the bundle for the WOL_WAKEUP operation, whose payload is a string of MAC
 * addresses. A sender CommandRegistry dispatches here by ordinal and calls isValid.
 */
package belnevia.command;

import android.content.Context;
import android.os.Bundle;

import belnevia.util.AppInfo;

public class WolWakeupCommand implements Command {

    public static Bundle buildBundle(Context context, String macAddresses) {
        Bundle extras = new Bundle();
        extras.putInt("com.zenrotro.belnevia.extra.INT_VERSION_CODE", AppInfo.getVersionCode(context));
        extras.putInt("com.zenrotro.belnevia.extra.OPERATION", OperationType.WOL_WAKEUP.ordinal());

        // Stored under the shared TARGET key rather than a key of its own, so the operation code
        // decides how the string is read.
        extras.putString("com.zenrotro.belnevia.extra.TARGET", macAddresses);

        return extras;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.WOL_WAKEUP;
    }

    @Override
    public boolean isValid(Bundle data) {
        if(data == null) return false;
        if(!data.containsKey("com.zenrotro.belnevia.extra.TARGET")) return false;

        // Three keys: version, operation and the address string.
        return data.keySet().size() >= 3;
    }
}
