package coldfusion.flex.rmi;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ExportException;

/**
 * DataServicesRMIRegistry convenience class.
 * Makes sure that the RMI registry is started (at least once).
 */
public class DataServicesRMIRegistry {

  private static boolean registry_running = false;

  public static final String CF_GATEWAY = "cfeventgateway/";  
  public static final String FLEX_ADAPTER = "cfeventadapter/";  
  public static final String ASSEMBLER_SERVICE = "cfassembler/";
  public static final String FLEX_DATASERVICE_ADAPTER = "cfdataserviceadapter/";
  
  /**
   * Start RMI registry using the default port only if registry was not started before.
   */
  public static void startRegistry() {
    startRegistry(getDefaultPort());    
  }

    /**
   * Start RMI registry using the default port. Forcibly start the registry.
   */
  public static void forceStartRegistry() {
      // Clearing the flag makes the next call attempt createRegistry again, even after an earlier
      // success.
      registry_running = false;
      startRegistry(getDefaultPort());    
  }

  /**
   * Get the default RMI port from the system property coldfusion.rmiport 
   * or (if not set or not a number), return the standard default port 1099.
   * @return int (default port, normally 1099)
   */
  public static int getDefaultPort () {
      int port = 1099;
      String portProp = System.getProperty ("coldfusion.rmiport");
      if (portProp != null)
      {  
          try {
              // For example, "2099" selects port 2099, while "abc" keeps 1099.
              port = Integer.parseInt(portProp);
          }
          catch (NumberFormatException e) {
              // use default
              port = 1099;
          }
      }
      return port;
  }  

  /**
   * Start RMI registry using specified port.
   * Noop if registry has already been started.
     * @param port the port to start the registry
     */
    private static synchronized void startRegistry(int port) {
      // Synchronized, so concurrent callers attempt creation at most once until the flag is
      // cleared.
      if (!registry_running) {
        try {
          LocateRegistry.createRegistry(port);
          System.out.println("RMI Registry started and listening on port " + port);
          // Set only after success; a RemoteException leaves it false so a later call retries.
          registry_running = true;
        } catch (ExportException exportex) {
          // the registry could not be exported on this port (e.g. one is already running),
          // so mark it as running to avoid attempting to start it again.
          registry_running = true;
        } catch (RemoteException e) {
          // ExportException extends RemoteException, so it must be caught before this handler.
          System.out.println("RMI Registry failed to start: " + e.toString());
        }
      }
    }

}
