/*
 * Builds and checks the bundle for the SEND_INFO operation, whose only payload is a target string.
 * A sender CommandRegistry routes here by ordinal and isValid confirms the target key.
 */
package belnevia.command;

import android.content.Context;
import android.os.Bundle;

import belnevia.util.AppInfo;

public class SendInfoCommand implements Command {

    public static Bundle buildBundle(Context context, String target){
        Bundle extras = new Bundle();
        extras.putInt("com.zenrotro.belnevia.extra.INT_VERSION_CODE", AppInfo.getVersionCode(context));
        extras.putInt("com.zenrotro.belnevia.extra.OPERATION", OperationType.SEND_INFO.ordinal());
        // Written unconditionally, so the key exists even for a null target and containsKey in
        // isValid still succeeds.
        extras.putString("com.zenrotro.belnevia.extra.TARGET", target);

        return extras;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.SEND_INFO;
    }

    @Override
    public boolean isValid(Bundle data) {
        if(data == null) return false;
        if(!data.containsKey("com.zenrotro.belnevia.extra.TARGET")) return false;

        // Three keys: version, operation and target.
        return data.keySet().size() >= 3;
    }
}
