/*
 * Builds and checks the bundle for the BT_SERVICE operation, which carries one boolean status.
 * buildBundle writes the version code, the operation ordinal and the status flag. CommandRegistry
 * looks this class up by that ordinal and calls isValid after its own header checks.
 */
package belnevia.command;

import android.content.Context;
import android.os.Bundle;

import belnevia.util.AppInfo;

public class BtServiceCommand implements Command {

    public static Bundle buildBundle(Context context, boolean btStatus){
        Bundle extras = new Bundle();
        extras.putInt("com.zenrotro.belnevia.extra.INT_VERSION_CODE", AppInfo.getVersionCode(context));
        extras.putInt("com.zenrotro.belnevia.extra.OPERATION", OperationType.BT_SERVICE.ordinal());
        // Stored as a boolean, but isValid checks only that the key is present, not its type.
        extras.putBoolean("com.zenrotro.belnevia.extra.BT_STATUS", btStatus);
        return extras;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.BT_SERVICE;
    }

    @Override
    public boolean isValid(Bundle data) {
        if(data == null) return false;
        if(!data.containsKey("com.zenrotro.belnevia.extra.BT_STATUS")) return false;

        // The count covers every key, including version and operation, so the three keys written
        // above pass; a bundle holding only BT_STATUS has one key and fails.
        return data.keySet().size() >= 3;
    }
}
