/*
 * Builds and checks the bundle for the FORCE_CONNECT operation, which carries a single SSID
 * string. The registry routes to this class by the ordinal written in buildBundle and then calls
 * isValid.
 */
package belnevia.command;

import android.content.Context;
import android.os.Bundle;

import belnevia.util.AppInfo;

public class ForceConnectCommand implements Command {

    public static Bundle buildBundle(Context context, String ssid) {
        Bundle extras = new Bundle();
        extras.putInt("com.zenrotro.belnevia.extra.INT_VERSION_CODE", AppInfo.getVersionCode(context));
        extras.putInt("com.zenrotro.belnevia.extra.OPERATION", OperationType.FORCE_CONNECT.ordinal());
        extras.putString("com.zenrotro.belnevia.extra.SSID", ssid);

        return extras;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.FORCE_CONNECT;
    }

    @Override
    public boolean isValid(Bundle data) {
        if(data == null) return false;
        if(!data.containsKey("com.zenrotro.belnevia.extra.SSID")) return false;

        // Version, operation and SSID make three keys; containsKey above accepts the key even if a
        // null SSID was stored.
        return data.keySet().size() >= 3;
    }
}
