/*
 * Builds and checks the bundle for the SEND_FILE operation: an integer send method, a file string
 * and a target string. A sender CommandRegistry routes here by the ordinal written in buildBundle
 * and calls isValid after checking the version and operation keys.
 */
package belnevia.command;

import android.content.Context;
import android.os.Bundle;

import belnevia.util.AppInfo;

public class SendFileCommand implements Command {

    public static Bundle buildBundle(Context context,
            int method, String file, String target){
        Bundle extras = new Bundle();
        //add version code
        extras.putInt("com.zenrotro.belnevia.extra.INT_VERSION_CODE", AppInfo.getVersionCode(context));
        extras.putInt("com.zenrotro.belnevia.extra.OPERATION", OperationType.SEND_FILE.ordinal());
        // The method is passed through as a plain int; nothing here limits its range.
        extras.putInt("com.zenrotro.belnevia.extra.SEND_METHOD", method);
        extras.putString("com.zenrotro.belnevia.extra.FILE",  file);
        extras.putString("com.zenrotro.belnevia.extra.TARGET", target);

        return extras;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.SEND_FILE;
    }

    @Override
    public boolean isValid(Bundle data) {
        if(data == null) return false;
        // Both strings are needed; SEND_METHOD is not looked up by name and is counted only in the
        // total below.
        if(!data.containsKey("com.zenrotro.belnevia.extra.FILE") || !data.containsKey("com.zenrotro.belnevia.extra.TARGET")) {
            return false;
        }

        // buildBundle writes five keys, so the threshold of four leaves room for one of them to be
        // absent.
        return data.keySet().size() >= 4;
    }
}
