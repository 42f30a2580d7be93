/*
 * Reads and writes the extras of the host's extended protocol. Capability bits arrive as one int,
 * and each hostSupports check masks one bit. ResultSender writes what an edit screen or a finished
 * action hands back. RequestCheck tells whether a condition query answers one of our requests, and
 * PassThroughData tags such a request with a random message id. The nested classes are static
 * holders whose only state is the shared Random.
 */
package plugin.locale.api.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.URISyntaxException;
import java.util.Random;

/**
 * Tasker's extensions to the Locale plug-in protocol: the host's capabilities, variables handed
 * back to the host, relevant variables, the result of pending actions and the data a
 * REQUEST_QUERY passes through to the QUERY_CONDITION that follows it.
 */
public final class ActivityResults {

    /**
     * Keys must match the host's spelling exactly; the relevant-variables key and the message-id
     * key have no "extras." segment.
     */
    private static final String EXTRA_HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
    private static final String EXTRA_VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";
    private static final String EXTRA_RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";
    private static final String EXTRA_PASS_THROUGH_DATA = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";
    private static final String KEY_MESSAGE_ID = "net.dinglisch.android.tasker.MESSAGE_ID";

    /**
     * Bits of the capabilities int; for example, a host sending 18 has both 2 and 16 set.
     */
    private static final int CAPABILITY_SETTING_RETURN_VARIABLES = 2;
    private static final int CAPABILITY_RELEVANT_VARIABLES = 16;

    private ActivityResults() {
    }

    /**
     * The host lists what it supports as bits of one int in the extras it sends.
     */
    private static boolean hostSupports(Bundle extrasFromHost, int capability) {
        // A null bundle or an absent key counts as no capabilities. For example, a host sending 16
        // gives 16 & 2 = 0, so it does not take returned variables.
        return (extrasFromHost != null) && ((extrasFromHost.getInt(EXTRA_HOST_CAPABILITIES, 0) & capability) != 0);
    }

    public static boolean hostSupportsRelevantVariables(Bundle extrasFromHost) {
        return hostSupports(extrasFromHost, CAPABILITY_RELEVANT_VARIABLES);
    }

    /**
     * The variables the host offers to the edit screen, or null when it sends none.
     */
    public static String[] getRelevantVariables(Bundle extrasFromHost) {
        // Unlike the other readers, this one throws on a null bundle, so null must be ruled out
        // first.
        return extrasFromHost.getStringArray(EXTRA_RELEVANT_VARIABLES);
    }

    /**
     * Names the variables the plug-in sets, so the host can offer them after the action.
     */
    public static void addRelevantVariables(Intent resultIntent, String[] variableNames) {
        resultIntent.putExtra(EXTRA_RELEVANT_VARIABLES, variableNames);
    }

    /**
     * Hands variables back to the host in the result extras of its ordered broadcast.
     */
    public static void putResult(Bundle resultExtras, Bundle variables) {
        // Replaces any variables bundle already stored in the result extras.
        resultExtras.putBundle(EXTRA_VARIABLES, variables);
    }

    public static final class ResultSender {

        private static final String EXTRA_VARIABLE_REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";
        private static final String EXTRA_REQUESTED_TIMEOUT = "net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT";
        private static final String EXTRA_COMPLETION_INTENT = "net.dinglisch.android.tasker.extras.COMPLETION_INTENT";
        private static final String EXTRA_RESULT_CODE = "net.dinglisch.android.tasker.extras.RESULT_CODE";

        /**
         * For example, a host sending 40 has both 8 and 32 set.
         */
        private static final int CAPABILITY_FIRE_VARIABLE_REPLACEMENT = 8;
        private static final int CAPABILITY_SYNCHRONOUS_EXECUTION = 32;

        private ResultSender() {
        }

        /**
         * Whether the host that started the edit activity replaces %variables in the bundle before
         * it fires.
         */
        public static boolean hostSupportsPassThrough(Context editActivity) {
            // A context that is not an activity, or an activity whose intent has no extras, gives
            // false.
            return (editActivity instanceof Activity)
                    && hostSupports(((Activity) editActivity).getIntent().getExtras(), CAPABILITY_FIRE_VARIABLE_REPLACEMENT);
        }

        /**
         * Names the bundle keys whose values the host scans for %variables, separated by spaces.
         */
        public static void setPassThroughVariables(Bundle resultBundle, String[] keys) {
            // For example, keys {"a", "b"} become "a b"; an empty array stores an empty string.
            resultBundle.putString(EXTRA_VARIABLE_REPLACE_KEYS, TextUtils.join(" ", keys));
        }

        /**
         * Whether the host waits for the result of an action reported as pending.
         */
        public static boolean hostSupportsSynchronousExecution(Bundle extrasFromHost) {
            return hostSupports(extrasFromHost, CAPABILITY_SYNCHRONOUS_EXECUTION);
        }

        /**
         * Asks the host to wait this many milliseconds for the result of a pending action.
         */
        public static void setRequestedTimeout(Intent resultIntent, int timeoutMs) {
            resultIntent.putExtra(EXTRA_REQUESTED_TIMEOUT, timeoutMs);
        }

        /**
         * Whether the host takes variables back: it says so in its capabilities, or it handed a
         * completion intent and waits for one.
         */
        public static boolean isResultWanted(Bundle extrasFromHost) {
            // The completion-intent check holds even when capability bit 2 is absent.
            return hostSupports(extrasFromHost, CAPABILITY_SETTING_RETURN_VARIABLES)
                    || ((extrasFromHost != null) && extrasFromHost.containsKey(EXTRA_COMPLETION_INTENT));
        }

        /**
         * Tells the host that a pending action has finished, by broadcasting the completion intent
         * that came with the fire intent. Does nothing when there is no fire intent or it carries
         * no completion intent.
         */
        public static void sendResult(Context context, Intent hostIntent, int resultCode, Bundle variables) {
            if (hostIntent == null)
                return;

            // The completion intent arrives as a URI string, which parseUri turns back into an
            // Intent.
            String completionUri = hostIntent.getStringExtra(EXTRA_COMPLETION_INTENT);
            if (completionUri == null)
                return;

            Intent completionIntent;
            try {
                completionIntent = Intent.parseUri(completionUri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                // An unparsable URI is dropped without any report to the host.
                return;
            }

            // The result code is always set, and variables are added only when non-null.
            completionIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
            if (variables != null)
                completionIntent.putExtra(EXTRA_VARIABLES, variables);

            // The parsed intent keeps whatever component or package its URI named, and that
            // decides who receives it.
            context.sendBroadcast(completionIntent);
        }
    }

    public static final class RequestCheck {

        private RequestCheck() {
        }

        /**
         * Whether this QUERY_CONDITION answers one of our REQUEST_QUERY broadcasts: the host passes
         * its data back with the message id.
         */
        public static boolean isRequested(Bundle extrasFromHost) {
            // A null host bundle, or one without pass-through data, gives false.
            Bundle data = (extrasFromHost == null) ? null : extrasFromHost.getBundle(EXTRA_PASS_THROUGH_DATA);
            return (data != null) && data.containsKey(KEY_MESSAGE_ID);
        }
    }

    public static final class PassThroughData {

        /**
         * One generator shared by every attachData call.
         */
        private static final Random random = new Random();

        private PassThroughData() {
        }

        /**
         * Puts a copy of the data, with a positive message id, into a REQUEST_QUERY intent; the
         * host hands it to the QUERY_CONDITION it sends next.
         */
        public static void attachData(Intent requestQueryIntent, Bundle data) {
            // Copying leaves the caller's bundle without the message id.
            Bundle passThrough = new Bundle(data);
            // nextInt(Integer.MAX_VALUE) gives 0 to MAX_VALUE - 1, so adding 1 yields 1 to
            // MAX_VALUE without overflow, and the id is never 0.
            passThrough.putInt(KEY_MESSAGE_ID, random.nextInt(Integer.MAX_VALUE) + 1);
            requestQueryIntent.putExtra(EXTRA_PASS_THROUGH_DATA, passThrough);
        }

        public static boolean isValid(Bundle extrasFromHost) {
            // Unlike RequestCheck.isRequested, any pass-through bundle counts here, with or
            // without a message id.
            return (extrasFromHost != null) && (extrasFromHost.getBundle(EXTRA_PASS_THROUGH_DATA) != null);
        }

        public static Bundle extractBundle(Intent queryIntent) {
            // Returns null when the query intent carries no pass-through data.
            return queryIntent.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
        }
    }
}
