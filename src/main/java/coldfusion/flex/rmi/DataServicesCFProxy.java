package coldfusion.flex.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public abstract interface DataServicesCFProxy
  extends Remote
{
  public abstract List fill(String destination, Object[] fillParameters, Map properties)
    throws RemoteException;

  public abstract List sync(String destination, List changes, Map properties)
    throws RemoteException;

  public abstract Object get(String destination, Map identity, Map properties)
    throws RemoteException;

  public abstract Integer count(String destination, Object[] countParameters, Map properties)
    throws RemoteException;

  public abstract boolean fillContains(String destination, Object[] fillParameters, Object item, Boolean flag, Map properties)
    throws RemoteException;
}
