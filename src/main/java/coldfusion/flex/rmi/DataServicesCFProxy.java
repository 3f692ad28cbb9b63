/*
 * Defines the operations a component exposes through Java RMI, each taking a component name,
 * call-specific arguments and a properties map.
 */
package coldfusion.flex.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Extending Remote lets instances be exported and looked up over RMI, which is why each method
 * declares RemoteException.
 */
public interface DataServicesCFProxy
  extends Remote
{
  public List fill(String component, Object[] fillParameters, Map properties)
    throws RemoteException;

  public List sync(String component, List changes, Map properties)
    throws RemoteException;

  public Object get(String component, Map identity, Map properties)
    throws RemoteException;

  public Integer count(String component, Object[] countParameters, Map properties)
    throws RemoteException;

  public boolean fillContains(String component, Object[] fillParameters, Object item, Boolean isCreate, Map properties)
    throws RemoteException;
}
