/*
 * Builds one message service and runs the same sequence of data messages through a local
 * destination and a remote destination, printing every answer. The remote destination names a
 * hostname and allowed IPs. The broker is started once both adapters exist, and a thread-local
 * session with credentials is set before the first call. Remote calls need a component server in
 * the RMI registry, so main exports one before calling the remote adapter. It then takes the
 * component server's side: it looks up the adapter's own binding and pushes a batch of changes
 * into the host. The tests import these static builders and start a broker of their own for each
 * case.
 */
package coldfusion.flex.example;

import coldfusion.eventgateway.flex.rmi.CFToDataManagementProxy;
import coldfusion.flex.CFDataServicesAdapter;
import coldfusion.flex.DataServicesLocalProxy;
import coldfusion.flex.rmi.DataServicesRMIRegistry;

import flex.data.DataServiceTransaction;
import flex.data.messages.DataMessage;
import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.FlexRemoteCredentials;
import flex.messaging.FlexSession;
import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;
import flex.messaging.security.LoginManager;
import flex.messaging.services.MessageService;
import flex.messaging.util.RedeployManager;

import java.rmi.Naming;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the data-management host's part for the adapter: one broker and service, a local and a
 * remote destination, and the data messages a client would send. The component server is the
 * stand-in in stubs/.
 */
public class DataServicesExample {

    /**
     * Only one service is added, with id data-service, and the service is returned rather than the
     * broker, which callers reach through getMessageBroker(); setSession and the tests name this
     * same service id when they attach credentials.
     */
    public static MessageService createService() {
        MessageBroker broker = new MessageBroker(false);
        broker.setLoginManager(new LoginManager());
        broker.setRedeployManager(new RedeployManager());
        MessageService service = new MessageService(false);
        service.setId("data-service");
        broker.addService(service);
        return service;
    }

    /**
     * Sets the adapter on a new destination of the service and initializes it; the broker's start
     * starts both.
     */
    public static CFDataServicesAdapter createAdapter(MessageService service, String id, ConfigMap properties) {
        Destination destination = service.createDestination(id);
        destination.addChannel("my-amf");
        CFDataServicesAdapter adapter = new CFDataServicesAdapter();
        adapter.setDestination(destination);
        // The destination is set before initialize, and the adapter id is the destination id with
        // -adapter appended, e.g. contacts-adapter; the tests expect a missing component to be
        // reported when the destination starts, not here.
        adapter.initialize(id + "-adapter", properties);
        return adapter;
    }

    /**
     * Settings are read as key, value pairs, so properties("contacts", "scope", "request") yields
     * component=contacts and scope=request; an odd number of settings throws
     * ArrayIndexOutOfBoundsException on the last key, and a null component adds no component
     * entry, which is how nested blocks and the broken destination are built.
     */
    public static ConfigMap properties(String component, String... settings) {
        ConfigMap properties = new ConfigMap();
        if (component != null)
            properties.addProperty("component", component);
        for (int i = 0; i < settings.length; i += 2)
            properties.addProperty(settings[i], settings[i + 1]);
        return properties;
    }

    /**
     * Nests the settings two levels down, under server and then fill-method, and adds them to the
     * map passed in, which is also returned, so a call can wrap properties(...) inline; the
     * fill-method block gets no component entry because it is built with a null component.
     */
    public static ConfigMap fillMethod(ConfigMap properties, String... settings) {
        ConfigMap server = new ConfigMap();
        server.addProperty("fill-method", properties(null, settings));
        properties.addProperty("server", server);
        return properties;
    }

    /**
     * Body carries the operation's arguments: the change list for sync, the fill parameters for
     * fill and count, and fill parameters, changed item and create flag for refresh-fill; identity
     * names the item for get, and null is passed where an operation needs neither. The adapter's
     * answer is returned as it is.
     */
    public static Object call(CFDataServicesAdapter adapter, int operation, Object body, Map identity) {
        DataMessage message = new DataMessage();
        message.setOperation(operation);
        message.setBody(body);
        message.setIdentity(identity);
        return adapter.invoke(message);
    }

    /**
     * Builds a HashMap from alternating keys and values, e.g. map("id", 2) is {id=2}; a repeated
     * key keeps its last value, iteration order is not argument order, and an odd number of
     * arguments throws ArrayIndexOutOfBoundsException.
     */
    public static Map map(Object... entries) {
        Map map = new HashMap();
        for (int i = 0; i < entries.length; i += 2)
            map.put(entries[i], entries[i + 1]);
        return map;
    }

    public static void setSession(String serviceId, String destination, String username, String password) {
        // The session id is fixed, so the tests can expect example-session as the clientId that
        // reaches the component; push is reported as unsupported.
        FlexSession session = new FlexSession() {
            public String getId() {
                return "example-session";
            }
            public boolean isPushSupported() {
                return false;
            }
        };
        // Credentials are stored for one service id and destination pair, and the session is set
        // on the current thread only, so other threads do not see it and it stays until replaced
        // or set to null, as the tests' clearSession does.
        session.putRemoteCredentials(new FlexRemoteCredentials(serviceId, destination, username, password));
        FlexContext.setThreadLocalSession(session);
    }

    private static void calls(CFDataServicesAdapter adapter) {
        String id = adapter.getDestination().getId();
        // The sync comes first so that the later fill, get and count have Ann and Bob to find;
        // with Oslo as fill parameter only Ann is expected, as fillReturnsTheMatchingItems
        // asserts.
        Map ann = map("id", 1, "name", "Ann", "city", "Oslo");
        Map bob = map("id", 2, "name", "Bob", "city", "Rome");
        List changes = Arrays.asList(map("action", "create", "item", ann), map("action", "create", "item", bob));
        System.out.println(id + " sync: " + call(adapter, DataMessage.SYNC_OPERATION, changes, null));
        System.out.println(id + " fill [Oslo]: " + call(adapter, DataMessage.FILL_OPERATION, new Object[] {"Oslo"}, null));
        System.out.println(id + " get {id=2}: " + call(adapter, DataMessage.GET_OPERATION, null, map("id", 2)));
        System.out.println(id + " count []: " + call(adapter, DataMessage.COUNT_OPERATION, null, null));
        // For the local destination, whose fill-method block sets ordered false, Cid falls in the
        // Oslo fill and the tests expect 1, append. The remote destination leaves ordered unset,
        // which the tests show counts as ordered, so the same item gives 0, execute.
        Object[] refresh = {new Object[] {"Oslo"}, map("id", 3, "name", "Cid", "city", "Oslo"), Boolean.TRUE};
        System.out.println(id + " refresh-fill [Oslo] for Cid (0 execute, 1 append, 2 do not execute): "
                + call(adapter, DataMessage.REFRESH_FILL_OPERATION, refresh, null));
    }

    public static void main(String[] args) throws Exception {
        MessageService service = createService();
        CFDataServicesAdapter local = createAdapter(service, "contacts",
                fillMethod(properties("contacts"), "use-fill-contains", "true", "ordered", "false"));
        // The hostname makes the destination remote: once started, it binds its push endpoint at
        // cfdataserviceadapter/<destination id> and sends its calls to a component server found in
        // the registry. allowedIPs limits which hosts may push, here loopback only.
        CFDataServicesAdapter remote = createAdapter(service, "remote-contacts",
                fillMethod(properties("contacts", "hostname", "localhost", "allowedIPs", "127.0.0.1"), "use-fill-contains", "true"));
        // Both adapters must exist before this, since starting the broker starts their
        // destinations; the remote one also brings up the RMI registry that the rebind below
        // needs.
        service.getMessageBroker().start();
        // The credentials name destination contacts; sessionCredentialsGoWithTheCallOnly shows
        // them replacing the configured remote username and password and adding the session id as
        // clientId.
        setSession(service.getId(), "contacts", "alice", "secret");

        System.out.println("== local mode");
        calls(local);

        System.out.println("== a destination without a component");
        try {
            // With no component the destination fails to start; the message, which the tests
            // expect to contain Missing <component>, is printed so main carries on.
            createAdapter(service, "broken", properties(null, "scope", "request")).getDestination().start();
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
        }

        System.out.println("== remote mode");
        // The port is coldfusion.rmiport when that property holds a number, otherwise 1099, as
        // defaultPortComesFromTheProperty checks.
        String registry = "//localhost:" + DataServicesRMIRegistry.getDefaultPort() + "/";
        DataServicesLocalProxy cf = new DataServicesLocalProxy();
        // Port 0 lets RMI pick any free port for the exported object, and rebind replaces an
        // earlier binding of the same name instead of failing; the remote destination sets no
        // identity property, so the name used here ends in default, where RemoteModeTest binds at
        // cfassembler/<identity>.
        Naming.rebind(registry + DataServicesRMIRegistry.ASSEMBLER_SERVICE + "default", UnicastRemoteObject.exportObject(cf, 0));
        // Lists the component server just bound and the cfdataserviceadapter binding the remote
        // destination made when it started.
        System.out.println("bound: " + Arrays.toString(Naming.list(registry)));
        calls(remote);

        System.out.println("== the component server pushes changes");
        // The adapter's own binding is used here the way the component server would use it, to
        // push changes into the host.
        CFToDataManagementProxy push = (CFToDataManagementProxy)Naming.lookup(
                registry + DataServicesRMIRegistry.FLEX_DATASERVICE_ADAPTER + "remote-contacts");
        // A batch carries its changes as an Object[]; update needs newversion, previousversion and
        // the changed property names as a String[], and deleteid needs an identity, since
        // badPushedTransactionsCommitNothing shows a change missing these, or with the wrong type,
        // makes the whole batch commit nothing.
        Object[] batch = {
            map("action", "create", "item", map("id", 4, "name", "Dee", "city", "Oslo")),
            map("action", "update", "newversion", map("id", 1, "name", "Ann", "city", "Bergen"),
                    "previousversion", map("id", 1, "name", "Ann", "city", "Oslo"), "changes", new String[] {"city"}),
            map("action", "deleteid", "identity", map("id", 2)),
            map("action", "refreshfill", "fillparameters", new Object[] {"Oslo"})};
        System.out.println("batch: " + push.performDataServiceTransaction(map("action", "batch", "changes", batch)));
        // committed is shared by the whole JVM and holds every change committed so far as action,
        // destination and item, e.g. create remote-contacts {...}.
        System.out.println("committed: " + DataServiceTransaction.committed);
        // Size is taken before the malformed update, so the sublist printed below holds only what
        // that update committed, which the tests expect to be nothing.
        int committed = DataServiceTransaction.committed.size();
        try {
            push.performDataServiceTransaction(map("action", "update", "previousversion", map("id", 1)));
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
        }
        System.out.println("committed since: " + DataServiceTransaction.committed.subList(committed, DataServiceTransaction.committed.size()));

        // RemoteModeTest shows a stopped remote destination removing its cfdataserviceadapter
        // binding; the list printed next shows what remains after the broker stops.
        service.getMessageBroker().stop();
        System.out.println("== stopped, bound: " + Arrays.toString(Naming.list(registry)));
        // The exported component server keeps RMI threads running, so without exit the JVM would
        // not end when main returns.
        System.exit(0);
    }
}
