/*
 * Builds and checks the bundle for the WIFI_SERVICE operation, which carries two booleans, one for
 * Wi-Fi and one for hotspot. A sender CommandRegistry routes here by ordinal and calls isValid.
 */
package belnevia.command;

import android.content.Context;
import android.os.Bundle;

import belnevia.util.AppInfo;

public class WifiServiceCommand implements Command {

    public static Bundle buildBundle(Context context,
            boolean wifiStatus, boolean hotspotStatus){
        Bundle extras = new Bundle();
        extras.putInt("com.zenrotro.belnevia.extra.INT_VERSION_CODE", AppInfo.getVersionCode(context));
        extras.putInt("com.zenrotro.belnevia.extra.OPERATION", OperationType.WIFI_SERVICE.ordinal());
        extras.putBoolean("com.zenrotro.belnevia.extra.WIFI_STATUS",  wifiStatus);
        // Always written here, though isValid does not require this key.
        extras.putBoolean("com.zenrotro.belnevia.extra.HOTSPOT_STATUS", hotspotStatus);

        return extras;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.WIFI_SERVICE;
    }

    @Override
    public boolean isValid(Bundle data) {
        if(data == null) return false;
        if(!data.containsKey("com.zenrotro.belnevia.extra.WIFI_STATUS")) return false;

        // Version, operation and WIFI_STATUS already make three, so a bundle without
        // HOTSPOT_STATUS passes.
        return data.keySet().size() >= 3;
    }
}
