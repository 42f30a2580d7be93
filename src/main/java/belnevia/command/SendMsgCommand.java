/*
 * Builds and checks the bundle for the SEND_MSG operation: a message, an integer send method, and
 * an optional target and TTL string. A sender CommandRegistry dispatches here by ordinal and
 * isValid requires the message key.
 */
package belnevia.command;

import android.content.Context;
import android.os.Bundle;

import belnevia.util.AppInfo;

public class SendMsgCommand implements Command {

    public static Bundle buildBundle(Context context,
            int sendMethod, String msg, String target, String ttl){
        Bundle extras = new Bundle();
        extras.putInt("com.zenrotro.belnevia.extra.INT_VERSION_CODE", AppInfo.getVersionCode(context));
        extras.putInt("com.zenrotro.belnevia.extra.OPERATION", OperationType.SEND_MSG.ordinal());
        extras.putString("com.zenrotro.belnevia.extra.MESSAGE", msg);
        // The send method is always written, so buildBundle produces at least four keys: version,
        // operation, message and method.
        extras.putInt("com.zenrotro.belnevia.extra.SEND_METHOD", sendMethod);
        // Target and TTL are dropped when null or empty, so a bundle may hold four, five or six
        // keys.
        if(target != null && !target.isEmpty()) extras.putString("com.zenrotro.belnevia.extra.TARGET", target);
        if(ttl != null && !ttl.isEmpty()) extras.putString("com.zenrotro.belnevia.extra.TTL", ttl);

        return extras;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.SEND_MSG;
    }

    @Override
    public boolean isValid(Bundle data) {
        if(data == null) return false;
        if(!data.containsKey("com.zenrotro.belnevia.extra.MESSAGE")) return false;

        // Three is below the four keys buildBundle always writes, so isValid requires only the
        // message besides the header keys.
        return data.keySet().size() >= 3;
    }
}
