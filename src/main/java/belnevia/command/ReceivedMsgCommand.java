/*
 * Builds and checks the bundle for the RECEIVED_MSG operation, with an optional message template,
 * its rule number and an optional sender. It is registered only in a receiver CommandRegistry,
 * which reaches isValid after its shared header checks.
 */
package belnevia.command;

import android.content.Context;
import android.os.Bundle;

import belnevia.util.AppInfo;

public class ReceivedMsgCommand implements Command {

    public static Bundle buildBundle(Context context,
            String messageTemp, int rule, String sender){
        Bundle extras = new Bundle();
        extras.putInt("com.zenrotro.belnevia.extra.INT_VERSION_CODE", AppInfo.getVersionCode(context));
        extras.putInt("com.zenrotro.belnevia.extra.OPERATION", OperationType.RECEIVED_MSG.ordinal());
        // The rule is stored only together with a non-empty template, so a bundle never holds a
        // rule without a template.
        if(messageTemp != null && !messageTemp.isEmpty()){
            extras.putString("com.zenrotro.belnevia.extra.MESSAGE_TEMP", messageTemp);
            extras.putInt("com.zenrotro.belnevia.extra.RULE", rule);
        }
        if(sender != null && !sender.isEmpty()) extras.putString("com.zenrotro.belnevia.extra.SENDER",  sender);

        return extras;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.RECEIVED_MSG;
    }

    @Override
    public boolean isValid(Bundle data) {
        if(data == null) return false;

        // No payload key is required: the two header keys reach the threshold, so a bundle without
        // a template or sender still passes.
        return data.keySet().size() >= 2;
    }
}
