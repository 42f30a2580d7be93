/*
 * Contract each operation implements: its enum type and a bundle check.
 */
package belnevia.command;

import android.os.Bundle;

public interface Command {
    OperationType getOperationType();
    boolean isValid(Bundle data);
}
