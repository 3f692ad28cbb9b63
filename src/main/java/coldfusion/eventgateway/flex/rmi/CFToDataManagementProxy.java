/*
 * Declares the single remote call through which a map of Data Management changes arrives over RMI.
 */
package coldfusion.eventgateway.flex.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

public interface CFToDataManagementProxy extends Remote {
    public boolean performDataServiceTransaction(Map message)
            throws RemoteException;

}
