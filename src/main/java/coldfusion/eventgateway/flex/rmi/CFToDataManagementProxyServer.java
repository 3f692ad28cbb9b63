/*
 * Exposes the adapter's change call over RMI: each request first passes a caller-host check done
 * by the adapter, then the map goes to the adapter, and any failure reaches the caller as a
 * RemoteException.
 */
package coldfusion.eventgateway.flex.rmi;

import coldfusion.flex.CFDataServicesAdapter;

import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;

public class CFToDataManagementProxyServer extends UnicastRemoteObject
        implements CFToDataManagementProxy {
    private CFDataServicesAdapter adapter;

    public CFToDataManagementProxyServer(CFDataServicesAdapter adapter) throws RemoteException {
        super();
        this.adapter = adapter;
    }

    public boolean performDataServiceTransaction(Map msg) throws RemoteException {
        checkPermissions();
        try {
            adapter.performDataServiceTransaction(msg);
            return true;
        } catch (Exception e) {
            throw new RemoteException("Error performing Data Management transaction: " + e.getMessage(), e);
        }
    }

    /**
     * getClientHost throws ServerNotActiveException when not run inside a remote call; that case
     * is refused just like a host that verifyHost rejects.
     */
    private void checkPermissions() throws RemoteException {
        try {
            String host = getClientHost();
            if (!adapter.verifyHost(host)) {
                throw new RemoteException("Permission denied");
            }
        } catch (ServerNotActiveException snae) {
            throw new RemoteException("Permission denied");
        }
    }

}
