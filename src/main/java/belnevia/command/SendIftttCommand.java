/*
 * Builds and checks the bundle for the SEND_IFTTT operation: a required event name plus up to
 * three optional string variables. A sender CommandRegistry dispatches here by ordinal, and
 * isValid needs only the event besides the header keys.
 */
package belnevia.command;

import android.content.Context;
import android.os.Bundle;

import belnevia.util.AppInfo;

public class SendIftttCommand implements Command {
    public static Bundle buildBundle(Context context,
            String event, String var1, String var2, String var3){
        Bundle extras = new Bundle();
        extras.putInt("com.zenrotro.belnevia.extra.INT_VERSION_CODE", AppInfo.getVersionCode(context));
        extras.putInt("com.zenrotro.belnevia.extra.OPERATION", OperationType.SEND_IFTTT.ordinal());
        // The event is written even when null or empty, unlike the variables below.
        extras.putString("com.zenrotro.belnevia.extra.EVENT", event);
        // Each variable is skipped independently, so VAR2 may be present while VAR1 is absent;
        // readers must not assume the three are contiguous.
        if(var1 != null && !var1.isEmpty()) extras.putString("com.zenrotro.belnevia.extra.VAR1", var1);
        if(var2 != null && !var2.isEmpty()) extras.putString("com.zenrotro.belnevia.extra.VAR2", var2);
        if(var3 != null && !var3.isEmpty()) extras.putString("com.zenrotro.belnevia.extra.VAR3", var3);

        return extras;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.SEND_IFTTT;
    }

    @Override
    public boolean isValid(Bundle data) {
        if(data == null) return false;
        if(!data.containsKey("com.zenrotro.belnevia.extra.EVENT")) return false;

        // Version, operation and event make three keys, so no variable is required.
        return data.keySet().size() >= 3;
    }
}
