/*
 * Builds and checks the bundle for the RECEIVED_FILE operation, where the only payload is an
 * optional sender name. It is one of two commands registered when CommandRegistry is built as a
 * receiver.
 */
package belnevia.command;

import android.content.Context;
import android.os.Bundle;

import belnevia.util.AppInfo;

public class ReceivedFileCommand implements Command {

    public static Bundle buildBundle(Context context, String sender){
        Bundle extras = new Bundle();
        extras.putInt("com.zenrotro.belnevia.extra.INT_VERSION_CODE", AppInfo.getVersionCode(context));
        extras.putInt("com.zenrotro.belnevia.extra.OPERATION", OperationType.RECEIVED_FILE.ordinal());
        // A null or empty sender leaves the key out entirely rather than storing an empty value.
        if(sender != null && !sender.isEmpty()) extras.putString("com.zenrotro.belnevia.extra.SENDER",  sender);

        return extras;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.RECEIVED_FILE;
    }

    @Override
    public boolean isValid(Bundle data) {
        if(data == null) return false;

        // Version and operation alone give two keys, so a bundle written without a sender still
        // passes.
        return data.keySet().size() >= 2;
    }
}
