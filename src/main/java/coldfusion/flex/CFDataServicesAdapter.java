/*
 * Connects a Flex Data Management destination to a CFC assembler. initialize copies destination
 * properties into fields and into configMap; validate checks the component and scope and, when a
 * hostname is set, builds the RMI lookup URL; start then either loads the in-JVM proxy class or
 * starts the RMI registry and binds a CFToDataManagementProxyServer under the destination id. The
 * count, fill, refresh, get and sync hooks each copy configMap, add the session id and
 * credentials, obtain a proxy from findProxy and pass it the component name. Failures are
 * unwrapped from ServerException and rethrown as AdapterException. In the other direction,
 * performDataServiceTransaction applies changes received over RMI inside one
 * DataServiceTransaction.
 */
package coldfusion.flex;

import coldfusion.eventgateway.flex.rmi.CFToDataManagementProxyServer;
import coldfusion.flex.rmi.DataServicesCFProxy;
import coldfusion.flex.rmi.DataServicesRMIRegistry;

import flex.data.DataServiceTransaction;
import flex.data.DataSyncException;
import flex.data.adapters.AdapterException;
import flex.data.adapters.ChangeObjectList;
import flex.data.adapters.JavaAdapter;
import flex.data.messages.DataMessage;
import flex.messaging.FlexContext;
import flex.messaging.FlexRemoteCredentials;
import flex.messaging.FlexSession;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceException;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class CFDataServicesAdapter extends JavaAdapter {

    // the name of the CFC that provides the assembler implementation
    private String template;

    /**
     * Holds the fill-method flags read by the refresh logic; it stays null until initialize finds
     * a server/fill-method block or validate supplies defaults.
     */
    private CFFillMethod fillMethod;

    /**
     * Set only from the hostname property; any non-null value puts the adapter in remote mode,
     * both in initialize and again in validate.
     */
    private String cfhost = null;

    /**
     * True means calls go to the proxy class loaded at start; false means every call does an RMI
     * lookup of location, and start binds the inbound RMI server.
     */
    private boolean localCF = true;

    /**
     * RMI URL of the remote assembler service, built only in validate and only when cfhost is set.
     */
    private String location;

    // store user properties that can be transferred to CF as is
    private HashMap configMap;

    // RMI port for CF server
    private int rmiport = DataServicesRMIRegistry.getDefaultPort();

    /**
     * Appended to the remote assembler service name, so several CF instances can be told apart on
     * one registry; read from the identity property.
     */
    private String rmiId = "default";

    /**
     * Exact numeric addresses allowed to call in over RMI; null means verifyHost accepts only this
     * machine's own address.
     */
    private String allowedIPs[] = null;

    /**
     * Copied into configMap for every call; validate rejects the value "session".
     */
    private String scope = "request";

    private String LOG_CATEGORY = "DataService.coldfusion";

    private Logger log = Log.getLogger(this.LOG_CATEGORY);

    /**
     * Proxy to the ColdFusion instance running in this server; the class
     * is loaded by name in setupLocalProxy.
     */
    DataServicesCFProxy localCFProxy;

    /**
     * Used both as the property name read in initialize and as the key written into configMap.
     */
    private static final String SCOPE = "scope";

    /**
     * Public keys serve two roles: they name entries in the destination config and they label the
     * matching entries in the map sent to CF.
     */
    public static final String ACCESS = "access";
    public static final String PROPERTY_CASE = "property-case";
    public static final String USE_MAPPINGS = "use-mappings";
    public static final String METHOD_ACCESS_LEVEL = "method-access-level";
    public static final String REMOTE_USERNAME = "remote-username";
    public static final String REMOTE_PASSWORD = "remote-password";
    public static final String METADATA = "metadata";
    public static final String QUERY_ROW_TYPE = "query-row-type";

    private static final String COMPONENT = "component";
    private static final String HOST_ATTR = "hostname";

    private static final String FORCE_CFC_LOWERCASE = "force-cfc-lowercase";
    private static final String FORCE_QUERY_LOWERCASE = "force-query-lowercase";
    private static final String FORCE_STRUCT_LOWERCASE = "force-struct-lowercase";
    private static final String USE_FILL_CONTAINS = "use-fill-contains";
    private static final String RMI_ID = "identity";
    private static final String ALLOWEDIPS = "allowedIPs";
    private static final String USE_GETSET = "use-accessors";
    private static final String USE_STRUCTS = "use-structs";

    // key under which the session id is passed to the CFC
    private final String CLIENTID = "clientId";

    public CFDataServicesAdapter() {
        super(false);
    }

    public void initialize(String id, ConfigMap properties) {
        super.initialize(id, properties);
        // With no properties the fields keep their defaults, template stays null and validate
        // later rejects the destination for its missing component.
        if (properties == null || properties.size() == 0) {
            return;
        }
        log.info("[CFDataServicesAdapter] Configuring CFC adapter for destination " + getDestination().getId());
        // Each lookup uses the current field value as its default, so an absent property leaves
        // the existing value in place.
        template = properties.getPropertyAsString(COMPONENT, template);
        scope = properties.getPropertyAsString(SCOPE, scope);

        cfhost = properties.getPropertyAsString(HOST_ATTR, cfhost);
        // Any configured hostname, even an empty one, switches to remote mode; the value is
        // trimmed only after this check.
        if (cfhost != null) {
            // ColdFusion is being used from a remote server (not localhost)
            localCF = false;
            cfhost = cfhost.trim();
        }
        rmiId = properties.getPropertyAsString(RMI_ID, rmiId);

        // fill-method is read only when nested under a server block; a fill-method element
        // anywhere else is ignored.
        ConfigMap server = properties.getPropertyAsMap("server", null);
        if (server != null) {
            // we get fill-method hints on our properties, have to be careful...
            ConfigMap fillProperties =
                server.getPropertyAsMap("fill-method", null);
            // generateFillMethod throws an AdapterException here when use-fill-contains is true
            // while auto-refresh is false.
            this.fillMethod = this.generateFillMethod(fillProperties);
        }

        // Putting the properties from ColdFusion destination into the
        // configMap that is sent to cfc adapters
        if (configMap == null)
            configMap = new HashMap<Object, Object>();
        // scope is always written, so every map sent to CF carries it even when nothing else is
        // configured.
        configMap.put(SCOPE, scope);

        // access settings, these come in as <access> on their own
        ConfigMap accessProperties = properties.getPropertyAsMap(ACCESS, null);
        // Only the two listed sub-properties are forwarded; any missing one is stored as a null
        // value rather than being left out.
        if (accessProperties != null) {
            Map accessMap = (Map)configMap.get(ACCESS);
            if (accessMap == null) {
                accessMap = new HashMap();
                configMap.put(ACCESS, accessMap);
            }
            // put USE_MAPPINGS and METHOD_ACCESS_LEVEL as properties of the accessMap
            accessMap.put(USE_MAPPINGS, accessProperties.getProperty(USE_MAPPINGS));
            accessMap.put(METHOD_ACCESS_LEVEL, accessProperties.getProperty(METHOD_ACCESS_LEVEL));
        }

        // property-case settings, these come in as <property-case> on their own
        ConfigMap caseProperties = properties.getPropertyAsMap(PROPERTY_CASE, null);
        // The three lowercase flags go into a nested property-case map, each stored as null when
        // absent.
        if (caseProperties != null) {
            Map caseMap = (Map)configMap.get(PROPERTY_CASE);
            if (caseMap == null) {
                caseMap = new HashMap();
                configMap.put(PROPERTY_CASE, caseMap);
            }
            // put stuff into the caseMap
            caseMap.put(FORCE_CFC_LOWERCASE, caseProperties.getProperty(FORCE_CFC_LOWERCASE));
            caseMap.put(FORCE_QUERY_LOWERCASE, caseProperties.getProperty(FORCE_QUERY_LOWERCASE));
            caseMap.put(FORCE_STRUCT_LOWERCASE, caseProperties.getProperty(FORCE_STRUCT_LOWERCASE));
        }

        // use-accessors applies to destination
        configMap.put(USE_GETSET, properties.getProperty(USE_GETSET));
        // use-structs applies to destination
        configMap.put(USE_STRUCTS, properties.getProperty(USE_STRUCTS));

        // only passed on when configured
        String username = properties.getPropertyAsString(REMOTE_USERNAME, null);
        String password = properties.getPropertyAsString(REMOTE_PASSWORD, null);
        // Configured credentials go into the shared map only when present; setupCredentials may
        // replace them per call with the session's credentials.
        if(username != null)
            configMap.put(REMOTE_USERNAME, username);
        if(password != null)
            configMap.put(REMOTE_PASSWORD, password);

        // comma-separated list of hosts allowed to call in over RMI
        String iplist = properties.getProperty(ALLOWEDIPS);
        if (iplist != null) {
            StringTokenizer tok = new StringTokenizer(iplist, ",");
            String[] ipArray = new String[tok.countTokens()];
            int i = 0;
            while (tok.hasMoreTokens()) {
                ipArray[i++] = tok.nextToken().trim();
            }
            // just to be sure
            if(ipArray.length > 0) {
                this.allowedIPs = ipArray;
            }
            else {
                this.allowedIPs = null;
            }
        }

        // metadata in ColdFusion mode is for query row type
        // so we put it all into a 'metadata' hash
        ConfigMap metadata = properties.getPropertyAsMap(METADATA, null);
        // Only query-row-type is copied from the metadata block; all other metadata entries are
        // dropped.
        if (metadata != null) {
            Map metaMap = (Map) configMap.get(METADATA);
            if (metaMap == null) {
                metaMap = new HashMap();
                configMap.put(METADATA, metaMap);
            }
            // for now only support query-row-type
            metaMap.put(QUERY_ROW_TYPE, metadata.getProperty(QUERY_ROW_TYPE));
        }
    }

    public boolean fillNeedsAutoRefresh(Object object) {
        // Reads fillMethod directly, so it relies on initialize or validate having set it first.
        return fillMethod.autoRefresh;
    }

    public void start() {
        // The isStarted guard stops a second start from loading the proxy again or rebinding the
        // RMI name.
        if (isStarted())
            return;
        super.start();
        if (localCF) {
            setupLocalProxy();
        }
        else {
            // The registry must be running before registerAdapter calls Naming.rebind on
            // localhost:rmiport, or the bind fails and start throws.
            DataServicesRMIRegistry.startRegistry();
            registerAdapter();
        }
    }

    public void stop() {
        super.stop();
        // Only remote mode has an RMI binding to remove; the local proxy instance is simply left
        // in place.
        if (!localCF) {
            unregisterAdapter();
        }
    }

    protected Object getAssemblerObject() throws AdapterException {
        return null; // ignored for remoting
    }

    /**
     * Left empty because every operation below reaches the CFC through findProxy rather than
     * through methods on a local assembler object.
     */
    protected void initMethods() {

    }

    protected void validateInstanceSettings() {

    }

    protected void initializeFactoryInstance() {

    }

    /**
     * The authorization check runs before the proxy is looked up, so a rejected request never
     * reaches CF.
     */
    protected Integer invokeCountOperation(DataMessage dataMessage, Object template) {
        this.log.debug("[CFDataServicesAdapter] destination: " + getDestination().getId()
                + " invoking COUNT method...");
        constraintManager.assertCountAuthorization(dataMessage);
        // Each call works on its own copy, so the client id and session credentials written by
        // setupCredentials never leak into the shared configMap or into other requests.
        HashMap conf = new HashMap(configMap);
        DataServicesCFProxy proxy = findProxy();
        try {
            setupCredentials(conf);
            List params = getParamsFromClientArray(dataMessage.getBody());
            // Uses the component-name field this.template, not the template parameter it shadows.
            Integer result = proxy.count(this.template, params.toArray(), conf);
            // CF may return nothing for a count; that is reported to Flex as 0 instead of null.
            if (result == null)
                result = new Integer(0);
            return result;
        } catch (Throwable e) {
            // this should unwrap ServerExceptions to get at the real problem
            Throwable throwable = e;
            // A ServerException's detail holds the exception raised on the remote side, so
            // unwrapping it puts the real cause's message into the AdapterException.
            if (throwable instanceof ServerException) {
                throwable = ((ServerException)throwable).detail;
            }

            AdapterException aex = new AdapterException();
            aex.setMessage("Error invoking count for destination " + getDestination().getId()
                    + ": " + throwable.getMessage());
            aex.setRootCause(throwable);
            throw aex;
        }
    }

    protected Collection invokeFillOperation(DataMessage dataMessage, Object template) {
        this.log.debug("[CFDataServicesAdapter] destination: " + getDestination().getId()
                + " invoking Fill method...");
        constraintManager.assertReadAuthorization(dataMessage);
        HashMap conf = new HashMap(configMap);
        DataServicesCFProxy proxy = findProxy();
        try {
            setupCredentials(conf);
            List params = getParamsFromClientArray(dataMessage.getBody());
            // The list from CF is returned unchanged, including a null result.
            List result = proxy.fill(this.template, params.toArray(), conf);
            return result;
        } catch(Throwable e) {
            Throwable throwable = e;
            if (throwable instanceof ServerException) {
                throwable = ((ServerException)throwable).detail;
            }
            AdapterException aex = new AdapterException();
            aex.setMessage("Error invoking fill-method 'fill' for destination " + getDestination().getId()
                    + ": " + throwable.getMessage());
            aex.setRootCause(throwable);
            throw aex;
        }
    }

    protected Integer invokeRefreshFillOperation(DataMessage dataMessage, Object object) {
        // Decision table: with use-fill-contains, CF answers whether the item belongs to the fill;
        // a yes gives EXECUTE_FILL when ordered, otherwise APPEND_TO_FILL, and a no gives
        // DO_NOT_EXECUTE_FILL. Without it, auto-refresh alone chooses EXECUTE_FILL or
        // DO_NOT_EXECUTE_FILL.
        if (this.fillMethod.useFillContains) {
            this.log.debug("[CFDataServicesAdapter] destination: " + getDestination().getId()
                    + " invoking FILL-CONTAINS method...");
            HashMap conf = new HashMap(configMap);
            DataServicesCFProxy proxy = findProxy();
            try {
                setupCredentials(conf);
                // body holds the fill parameters, the item to test and the create flag
                Object[] args = (Object[])dataMessage.getBody();
                List params = getParamsFromClientArray(args[0]);
                Object theTestObj = args[1];
                Boolean isCreate = (Boolean)args[2];
                boolean result = proxy.fillContains(this.template, params.toArray(), theTestObj, isCreate, conf);
                if (result) {
                    if(this.fillMethod.ordered)
                        return EXECUTE_FILL;
                    else
                        return APPEND_TO_FILL;
                }
                return DO_NOT_EXECUTE_FILL;
            } catch (Throwable e) {
                Throwable throwable = e;
                if (throwable instanceof ServerException) {
                    throwable = ((ServerException)throwable).detail;
                }
                AdapterException aex = new AdapterException();
                aex.setMessage("Error invoking fillContains for destination " + getDestination().getId()
                        + ": " + throwable.getMessage());
                aex.setRootCause(throwable);
                throw aex;
            }
        }
        else if (this.fillMethod.autoRefresh) {
            return EXECUTE_FILL;
        }
        else {
            return DO_NOT_EXECUTE_FILL;
        }
    }

    protected Object invokeGetOperation(DataMessage dataMessage, Object template) {
        this.log.debug("[CFDataServicesAdapter] destination: " + getDestination().getId()
                + " invoking GET method...");
        constraintManager.assertReadAuthorization(dataMessage);
        HashMap conf = new HashMap(configMap);
        DataServicesCFProxy proxy = findProxy();
        try {
            setupCredentials(conf);
            // Only the message identity is sent; the body plays no part in a get.
            Object result = proxy.get(this.template, dataMessage.getIdentity(), conf);
            return result;
        } catch(Throwable e) {
            Throwable throwable = e;
            if (throwable instanceof ServerException) {
                throwable = ((ServerException)throwable).detail;
            }
            AdapterException aex = new AdapterException();
            aex.setMessage("Error invoking get-method for destination " + getDestination().getId()
                    + ": " + throwable.getMessage());
            aex.setRootCause(throwable);
            throw aex;
        }
    }

    /**
     * Synchronized so that only one sync per adapter instance is in progress at a time.
     */
    protected synchronized void invokeSyncOperation(Object template, List changes)
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        this.log.debug("[CFDataServicesAdapter] destination: " + getDestination().getId()
                + " invoking SYNC method, " + changes.size() + " change(s) to process.");
        HashMap conf = new HashMap(configMap);
        DataServicesCFProxy proxy = findProxy();
        try {
            setupCredentials(conf);
            // The list CF returns replaces the contents of the caller's change list; that list
            // must be a ChangeObjectList, or the cast fails and the error is wrapped below.
            List newChanges = proxy.sync(this.template, changes, conf);
            ((ChangeObjectList)changes).copyFrom(newChanges);
        } catch (DataSyncException dse) {
            // Sync conflicts are rethrown unchanged so Flex still sees them as DataSyncException
            // and not as a generic adapter error.
            throw dse;
        } catch (Throwable e) {
            Throwable throwable = e;
            if (throwable instanceof ServerException) {
                throwable = ((ServerException)throwable).detail;
            }
            AdapterException aex = new AdapterException();
            aex.setMessage("Error invoking sync-method for destination " + getDestination().getId()
                    + ": " + throwable.getMessage());
            aex.setRootCause(throwable);
            throw aex;
        }
    }

    protected void validate() {
        // Once valid, repeat calls return at once, so the checks and the location build run a
        // single time per validation state.
        if (isValid())
            return;

        // A component made only of whitespace is rejected just like a missing one.
        if (template == null || template.trim().length() == 0) {
            AdapterException ae = new AdapterException();
            ae.setMessage("Destination [" + getDestination().getId()
                    + "]: Missing <component> element in ColdFusion Data Management destination configuration");
            throw ae;
        }
        else   { // component was not null
            if ("session".equals(scope)) {
                AdapterException ae = new AdapterException();
                ae.setMessage("Destination [" + getDestination().getId()
                        + "]: The ColdFusion Data Management adapter does not currently support components with session scope.");
                throw ae;
            }
        }

        // Without a configured fill-method the defaults apply: fill-contains off, auto-refresh on,
        // ordered off.
        if ( fillMethod == null ) {
            fillMethod = generateFillMethod(null);
        }

        if (cfhost != null) {
            //Means a host name is set on cfc adapter
            localCF = false;
            // For example cfhost "cfbox" with rmiId "default" gives "//cfbox:" + rmiport + "/" +
            // ASSEMBLER_SERVICE + "default".
            location = "//" + cfhost + ":" + rmiport + "/" + DataServicesRMIRegistry.ASSEMBLER_SERVICE + rmiId;
        }

        // The superclass check runs last, after the fields it may depend on are in place.
        super.validate();
    }

    /**
     * Get authentication credentials from the Flex session and send
     * along to ColdFusion for interpretation.
     */
    private void setupCredentials(Map map) {

        // With no current FlexSession, the map gets neither clientId nor session credentials, and
        // any configured remote credentials in the copy stay as they are.
        FlexSession session = FlexContext.getFlexSession();
        if (session != null) {
            String clientid = session.getId();
            map.put(CLIENTID, clientid);

            // Credentials are stored per service and destination pair, so the parent service id is
            // needed for the lookup.
            Service service = (Service)getDestination().getParent();
            FlexRemoteCredentials creds = session.getRemoteCredentials(service.getId(),
                    getDestination().getId());
            if (creds != null) {
                String username = creds.getUsername();
                Object credentials = creds.getCredentials();

                // Uses the same keys as the configured credentials, so a logged-in session's
                // credentials replace the destination's configured ones for this call.
                map.put(REMOTE_USERNAME, username);
                map.put(REMOTE_PASSWORD, credentials);
            }
        }
    }


    private void registerAdapter() throws MessageException {
        try {
            // The server object keeps a reference to this adapter, so inbound calls use this
            // destination's allowedIPs and transaction handling.
            CFToDataManagementProxyServer proxy = new CFToDataManagementProxyServer(this);

            // The bound name ends in the destination id, so each destination gets its own entry in
            // the local registry.
            String name = "//localhost:" + rmiport + "/" + DataServicesRMIRegistry.FLEX_DATASERVICE_ADAPTER + getDestination().getId();
            // rebind replaces any earlier binding under the same name instead of failing.
            Naming.rebind(name, proxy);

            this.log.debug("[CFDataServicesAdapter] Registered ColdFusion DataService adapter at " + name);
        } catch (Exception e) {
            String msg = "Problem registering RMI proxy for destination '" + getDestination().getId()
                    + "': " + e.toString();
            log.error(msg, e);
            // The failure is logged and rethrown, so start fails for this destination.
            throw new MessageException(msg, e);
        }
    }


    private void unregisterAdapter() throws MessageException {
        try {
            // Must build exactly the name registerAdapter used, or the unbind misses the entry.
            String name = "//localhost:" + rmiport + "/" + DataServicesRMIRegistry.FLEX_DATASERVICE_ADAPTER + getDestination().getId();
            Naming.unbind(name);
            this.log.debug("[CFDataServicesAdapter] Unregistered ColdFusion DataService adapter at " + name);
        } catch (Exception e) {
            String msg = "Problem unregistering RMI proxy for destination '" + getDestination().getId()
                    + "': " + e.toString();
            // Unbind failures are logged only at debug level and not rethrown, so stop always
            // completes.
            log.debug(msg, e);
        }
    }

    private void setupLocalProxy() throws ServiceException {
        //Try get reference to local DataService Proxy
        try {
            // The proxy is loaded by name, so this adapter compiles and loads even where that
            // class is absent; absence surfaces as the hostname hint below.
            Class pClass = Class.forName("coldfusion.flex.DataServicesLocalProxy");
            localCFProxy = (DataServicesCFProxy)pClass.newInstance();
        } catch (ClassNotFoundException e) {
            ServiceException se = new ServiceException();
            se.setDetails("[CFDataServicesAdapter] Unable to find ColdFusion in this server, perhaps you need to set <hostname> in the '"
                    + getDestination().getId() + "' destination config?");
            throw se;
        }
        catch (Exception e) {
            // Any other failure, such as instantiation errors or a class that is not a
            // DataServicesCFProxy, is wrapped with its root cause.
            ServiceException se = new ServiceException();
            se.setDetails("[CFDataServicesAdapter] Unable to create ColdFusion proxy class: " + e);
            se.setRootCause(e);
            throw se;
        }
    }

    /**
     * Applies a single change, or a batch of changes, sent by ColdFusion
     * in one Data Service transaction.
     */
    public void performDataServiceTransaction(Map msg) throws Exception {
        String action = (String)msg.get("action");
        // action is required; "batch" in any letter case applies the "changes" array, and any
        // other value goes to doAction, which skips unknown actions without error.
        if (action == null || action.length() == 0) {
            throw new Exception("Missing parameter: action");
        }
        DataServiceTransaction dst = DataServiceTransaction.begin(false);
        try {
            if (! "batch".equalsIgnoreCase(action)) {
                doAction(msg, dst);
            }
            else {
                Object list = msg.get("changes");
                // changes must be a Java array; a List fails this check even when it holds maps.
                if (list == null || ! list.getClass().isArray()) {
                    throw new Exception("For batch action, you must provide 'changes' as an array of structures");
                }
                Object[] listArray = (Object[])list;
                for (int i = 0; i < listArray.length; i++) {
                    Object element = listArray[i];
                    // Every element must itself be a map carrying its own action; the first bad
                    // element aborts the whole batch.
                    if (! (element instanceof Map) ) {
                        throw new Exception("Element " + i + " of 'changes' array is not a struct");
                    }
                    Map change = (Map)element;
                    doAction(change, dst);
                }
            }
            // Commit runs once after all changes, so a batch is applied as a whole or not at all.
            dst.commit();
        } catch (Exception e) {
            try {
                // A failed rollback is only logged, so the caller still receives the original
                // exception instead of the rollback error.
                dst.rollback();
            } catch (Exception rollbackex) {
                this.log.warn("Error rolling back Data Service Transaction: " + rollbackex.toString(), rollbackex);
            }
            throw e;
        }

    }

    private void doAction(Map change, DataServiceTransaction dst) throws Exception {
        // Every change targets this adapter's own destination; the map cannot name another one.
        String dest = getDestination().getId();
        String action = (String)change.get("action");
        // Actions match without regard to letter case, so "deleteId" and "DELETEID" both select
        // the deleteid branch.
        if ("update".equalsIgnoreCase(action)) {
            Object newVersion = change.get("newversion");
            if (newVersion == null) {
                throw new Exception("update action requires 'newversion' parameter.");
            }
            // previousversion is optional and passed on as null when absent.
            Object previous = change.get("previousversion");
            String[] changes = null;
            Object o = change.get("changes");
            if ( o != null ) {
                if ( ! o.getClass().isArray() ) {
                   throw new Exception("'changes' must be an array of property names");
                }
                // Each listed property name is turned into text with toString, so non-string
                // entries are accepted.
                Object[] oa = (Object[])o;
                changes = new String[oa.length];
                for (int i = 0; i < oa.length; i++) {
                    changes[i] = oa[i].toString();
                }
            }
            dst.updateItem(dest, newVersion, previous, changes);
        }
        else if ("create".equalsIgnoreCase(action)) {
            Object item = change.get("item");
            if (item == null) {
                throw new Exception("create action requires 'item' parameter.");
            }
            dst.createItem(dest, item);
        }
        else if ("delete".equalsIgnoreCase(action)) {
            Object item = change.get("item");
            if (item == null) {
                throw new Exception("delete action requires 'item' parameter.");
            }
            dst.deleteItem(dest, item);
        }
        else if ("deleteid".equalsIgnoreCase(action)) {
            // identity must be a map; any other type fails the cast, and the transaction is then
            // rolled back by the caller.
            Map identity = (Map)change.get("identity");
            if (identity == null) {
                throw new Exception("deleteId action requires 'identity' parameter.");
            }
            dst.deleteItemWithId(dest, identity);
        }
        else if ("refreshfill".equalsIgnoreCase(action)) {
            List param = null;
            Object o = change.get("fillparameters");
            if ( o != null ) {
                // fillparameters may be an array, which is wrapped as a fixed-size list view, or a
                // List passed as is; when absent, null is passed to refreshFill.
                if ( o.getClass().isArray() ) {
                    Object[] oa = (Object[]) o;
                    param = Arrays.asList( oa );
                }
                else if ( o instanceof List )
                    param = (List) o;
                else
                    throw new Exception("refreshfill parameter " + o.getClass() + " is not List or Array");
            }

            dst.refreshFill(dest, param);
        }
    }

    /**
     * Convenience method for finding the proxy to ColdFusion, either local or on the CF server.
     * @return Proxy connection to ColdFusion
     */
    private synchronized DataServicesCFProxy findProxy() throws MessageException {

        // Local mode returns the single instance loaded at start. Remote mode does a fresh
        // Naming.lookup of location on every call, which relies on validate having built location.
        if (localCF) {
            if (localCFProxy == null) {
                // the ColdFusion instance in this JVM was not found
                throw new MessageException("Unable to find ColdFusion in this server, perhaps you need to set <hostname> in the '"
                    + getDestination().getId() + "' destination config?");
            }
            else {
                return localCFProxy;
            }
        }
        else {
            //ColdFusion is used from a different server (not localhost, so don't use localCFProxy)
            try {
                // A registry that answers but has no such name gives NotBoundException; an
                // unreachable registry gives RemoteException; other failures, such as a malformed
                // URL, fall through to the last branch.
                return (DataServicesCFProxy) Naming.lookup(location);
            } catch (NotBoundException nbe) {
                String msg = "Unable to find the ColdFusion Data Management Service in RMI registry on '"
                    + cfhost + ":" + rmiport + "'. Flex Data Management support may not be enabled.";
                throw new MessageException(msg);
            } catch(RemoteException remex) {
                throw new MessageException("Unable to contact the RMI registry on  '"
                    + cfhost + ":" + rmiport + "' to look for the ColdFusion Data Management Service: " + remex.toString());
            }
            catch (Exception e) {
                String msg = "Unable to find ColdFusion Data Management Service in RMI registry on '"
                    + cfhost + ":" + rmiport + "': " + e.toString();
                throw new MessageException(msg, e);
            }
        }
    }

    /**
     * Check if client is allowed to contact us.
     * Verify that hostname in <code>host</code> is in fact an authorized host
     * from which the CFC can be invoked.
     *
     * @param host hostname in the RMI request
     * @return <code>true</code> if the CFC call is allowed from this host
     */
    public boolean verifyHost(String host) {
        // when allowedIPs is configured for the CFC adapter, look for the caller in that list
        try {
            // The caller is resolved to its numeric address, so both names and addresses work as
            // input, but list entries must be numeric addresses to match.
            InetAddress addr = InetAddress.getByName(host);
            String remote = addr.getHostAddress();
            if (this.allowedIPs != null && this.allowedIPs.length > 0) {
                for (int i = 0; i < this.allowedIPs.length; i++) {
                    if(this.allowedIPs[i].equals(remote)) {
                        return true;
                    }
                }
                return false;
            }
            else {
                // allowedIPs is empty; only accept calls from this machine
                InetAddress localhost = InetAddress.getLocalHost();
                if (localhost.getHostAddress().equals(remote)) {
                    return true;
                }
                return false;
            }
        }
        catch(UnknownHostException uhe) {
            // Bad hostname
        }
        return false;
    }

    private CFFillMethod generateFillMethod(ConfigMap methodProperties) {
        // A null config returns the defaults declared in CFFillMethod, with ordered false; a
        // configured block instead defaults ordered to true.
        CFFillMethod fm = new CFFillMethod();
        if ( methodProperties != null ) {
            fm.autoRefresh = methodProperties.getPropertyAsBoolean("auto-refresh", true);
            fm.ordered = methodProperties.getPropertyAsBoolean("ordered", true);
            fm.useFillContains = methodProperties.getPropertyAsBoolean(USE_FILL_CONTAINS, false);
            // Example: use-fill-contains true with auto-refresh false throws, while any other
            // combination of the two flags is accepted.
            if (fm.useFillContains && !fm.autoRefresh) {
                AdapterException exception = new AdapterException();
                exception.setMessage("auto-refresh can be false only if use-fill-contains is also false for destination "
                        + getDestination().getId());
                throw exception;
            }

        }
        return fm;
    }

    /**
     * Plain holder for the three fill flags that invokeRefreshFillOperation and
     * fillNeedsAutoRefresh read; its field values are the defaults for a destination with no
     * fill-method config.
     */
    public class CFFillMethod {

        public boolean useFillContains = false;

        public boolean autoRefresh = true;

        public boolean ordered = false;

        public CFFillMethod() {

        }
    }

}
