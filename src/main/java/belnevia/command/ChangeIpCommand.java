/*
 * Builds and checks the bundle for the CHANGE_IP operation, which pairs a target string with an
 * address string. The registry dispatches to isValid by the ordinal written here, after it has
 * checked the version and operation keys.
 */
package belnevia.command;

import android.content.Context;
import android.os.Bundle;

import belnevia.util.AppInfo;

public class ChangeIpCommand implements Command {

    public static Bundle buildBundle(Context context, String target, String ip) {
        Bundle extras = new Bundle();
        extras.putInt("com.zenrotro.belnevia.extra.INT_VERSION_CODE", AppInfo.getVersionCode(context));

        extras.putInt("com.zenrotro.belnevia.extra.OPERATION", OperationType.CHANGE_IP.ordinal());
        // putString still records the key when target is null, so isValid's containsKey check
        // passes for a null value.
        extras.putString("com.zenrotro.belnevia.extra.TARGET", target);
        extras.putString("com.zenrotro.belnevia.extra.ADDRESS", ip);

        return extras;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.CHANGE_IP;
    }

    @Override
    public boolean isValid(Bundle data) {
        if(data == null) return false;
        if(!data.containsKey("com.zenrotro.belnevia.extra.TARGET") || !data.containsKey("com.zenrotro.belnevia.extra.ADDRESS")) {
            return false;
        }

        // Four is the full set buildBundle writes: version, operation, target and address;
        // dropping either header key leaves three and fails.
        return data.keySet().size() >= 4;
    }
}
