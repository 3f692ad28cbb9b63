package flex.data.adapters;

import flex.data.messages.DataMessage;
import flex.messaging.MessageException;
import flex.messaging.messages.Message;
import flex.messaging.services.ServiceAdapter;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the data-management host's Java adapter. The host itself is not part of this
 * project: invoke hands each data message to the matching hook, and the host's security
 * constraints are not rebuilt, so the constraint manager lets every message through.
 */
public abstract class JavaAdapter extends ServiceAdapter {

    public static final Integer EXECUTE_FILL = Integer.valueOf(0);
    public static final Integer APPEND_TO_FILL = Integer.valueOf(1);
    public static final Integer DO_NOT_EXECUTE_FILL = Integer.valueOf(2);

    protected final ConstraintManager constraintManager = new ConstraintManager();

    public JavaAdapter(boolean enableManagement) {
        super(enableManagement);
    }

    protected abstract Object getAssemblerObject() throws AdapterException;

    protected abstract void initMethods();

    protected abstract void validateInstanceSettings();

    protected abstract void initializeFactoryInstance();

    protected abstract Integer invokeCountOperation(DataMessage dataMessage, Object assembler);

    protected abstract Collection invokeFillOperation(DataMessage dataMessage, Object assembler);

    protected abstract Object invokeGetOperation(DataMessage dataMessage, Object assembler);

    protected abstract Integer invokeRefreshFillOperation(DataMessage dataMessage, Object assembler);

    protected abstract void invokeSyncOperation(Object assembler, List changes)
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;

    public abstract boolean fillNeedsAutoRefresh(Object fillParameters);

    /**
     * A sync's body is the list of changes and answers them once processed; a refresh-fill's body
     * is [fill parameters, changed item, create flag].
     */
    public Object invoke(Message message) {
        DataMessage dataMessage = (DataMessage)message;
        switch (dataMessage.getOperation()) {
            case DataMessage.FILL_OPERATION:
                return invokeFillOperation(dataMessage, getAssemblerObject());
            case DataMessage.GET_OPERATION:
                return invokeGetOperation(dataMessage, getAssemblerObject());
            case DataMessage.COUNT_OPERATION:
                return invokeCountOperation(dataMessage, getAssemblerObject());
            case DataMessage.SYNC_OPERATION:
                ChangeObjectList changes = new ChangeObjectList();
                changes.copyFrom((List)dataMessage.getBody());
                try {
                    invokeSyncOperation(getAssemblerObject(), changes);
                } catch (ReflectiveOperationException e) {
                    throw new MessageException(e);
                }
                return changes;
            case DataMessage.REFRESH_FILL_OPERATION:
                if (!fillNeedsAutoRefresh(((Object[])dataMessage.getBody())[0]))
                    return DO_NOT_EXECUTE_FILL;
                return invokeRefreshFillOperation(dataMessage, getAssemblerObject());
            default:
                throw new MessageException("Unsupported data operation " + dataMessage.getOperation());
        }
    }

    /**
     * The client's fill parameters, an array or a list, as a List; none when null.
     */
    protected List getParamsFromClientArray(Object parameters) {
        if (parameters == null)
            return Collections.EMPTY_LIST;
        if (parameters instanceof List)
            return (List)parameters;
        return Arrays.asList((Object[])parameters);
    }

    /**
     * Lets every message through: the host's security constraints are not rebuilt.
     */
    public static class ConstraintManager {

        public void assertCountAuthorization(DataMessage dataMessage) {
        }

        public void assertReadAuthorization(DataMessage dataMessage) {
        }
    }
}
