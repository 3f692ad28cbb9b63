package flex.data;

import flex.messaging.MessageException;

/**
 * Stand-in for the data-management host's error for a change that conflicts with the stored
 * item. The host itself is not part of this project.
 */
public class DataSyncException extends MessageException {

    public DataSyncException(String message) {
        super(message);
    }
}
