package flex.data.adapters;

import flex.messaging.MessageException;

/**
 * Stand-in for the data-management host's adapter error. The host itself is not part of this
 * project.
 */
public class AdapterException extends MessageException {
}
