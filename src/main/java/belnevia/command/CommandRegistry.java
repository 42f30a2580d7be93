/*
 * Maps operation ordinals to command objects, choosing the sender set or the receiver set once at
 * construction. Incoming bundles then pass shared header checks before reaching the matched
 * command's own isValid. No method adds or removes entries after the constructor, so the set of
 * accepted operations is fixed for the life of each registry.
 */
package belnevia.command;

import android.os.Bundle;
import android.util.SparseArray;

/**
 * Maps operation ordinals to their commands and validates incoming bundles
 */
public final class CommandRegistry {

    /**
     * Keyed by OperationType ordinal, the same int that every buildBundle writes under the
     * operation key.
     */
    private SparseArray<Command> mHandlers;

    public CommandRegistry(boolean isSender) {
        mHandlers = new SparseArray<>();

        // A sender registry holds nine commands and a receiver registry only the two received
        // types, so an operation belonging to the other side finds no handler and is rejected in
        // accepts.
        if (isSender) {
            Command cmd = new SendMsgCommand();
            mHandlers.put(cmd.getOperationType().ordinal(), cmd);

            cmd = new WifiServiceCommand();
            mHandlers.put(cmd.getOperationType().ordinal(), cmd);

             cmd = new SendFileCommand();
             mHandlers.put(cmd.getOperationType().ordinal(), cmd);

             cmd = new SendIftttCommand();
             mHandlers.put(cmd.getOperationType().ordinal(), cmd);

             cmd = new SendInfoCommand();
             mHandlers.put(cmd.getOperationType().ordinal(), cmd);

            cmd = new ChangeIpCommand();
            mHandlers.put(cmd.getOperationType().ordinal(), cmd);

            cmd = new ForceConnectCommand();
            mHandlers.put(cmd.getOperationType().ordinal(), cmd);

            cmd = new WolWakeupCommand();
            mHandlers.put(cmd.getOperationType().ordinal(), cmd);

            cmd = new BtServiceCommand();
            mHandlers.put(cmd.getOperationType().ordinal(), cmd);
        } else {
            Command cmd = new ReceivedMsgCommand();
            mHandlers.put(cmd.getOperationType().ordinal(), cmd);

            cmd = new ReceivedFileCommand();
            mHandlers.put(cmd.getOperationType().ordinal(), cmd);
        }

    }

    /**
     * Check that incoming commands are acceptable
     */
    public boolean accepts(Bundle data) {
        if(data == null) return false;
        // Both header keys must be present before any value is read, because getInt alone would
        // quietly return its default for a missing key.
        if(!data.containsKey("com.zenrotro.belnevia.extra.OPERATION")) return false;
        if(!data.containsKey("com.zenrotro.belnevia.extra.INT_VERSION_CODE")) return false;

        // Different defaults: the two reads only match when the value really is an int
        int senderVersionInt = data.getInt("com.zenrotro.belnevia.extra.INT_VERSION_CODE", 0);
        int receiverVersionInt = data.getInt("com.zenrotro.belnevia.extra.INT_VERSION_CODE", 1);

        if(senderVersionInt != receiverVersionInt) {
            return false;
        }

        // -1 is the fallback when the value is not an int; no ordinal is negative, so it cannot
        // collide with a real operation. An unregistered int such as 42 gets past here and yields
        // null from the lookup below.
        int op = data.getInt("com.zenrotro.belnevia.extra.OPERATION", -1);
        if(op == -1) return false;

        Command operation = mHandlers.get(op);

        if(operation == null) return false;
        // Only this last step depends on the operation; every check above is shared by all
        // commands.
        return operation.isValid(data);
    }
}
