/*
 * Checks the adapter by starting it in a broker of its own for each case, through the example's
 * builders, and sending it data messages. Seeded adapters keep the items a sync stored. Scripted
 * adapters swap in a dynamic proxy that records the arguments of the last component call and
 * answers through a handler. Those let the tests check what the adapter passes to the component
 * and how it treats the results and errors. DataServiceTransaction.committed is shared by the
 * whole JVM, so tests compare its size before and after rather than its contents.
 */
package coldfusion.flex;

import static coldfusion.flex.example.DataServicesExample.*;
import static org.junit.Assert.*;

import coldfusion.flex.rmi.DataServicesCFProxy;

import flex.data.DataServiceTransaction;
import flex.data.DataSyncException;
import flex.data.adapters.AdapterException;
import flex.data.adapters.JavaAdapter;
import flex.data.messages.DataMessage;
import flex.messaging.FlexContext;
import flex.messaging.config.ConfigMap;
import flex.messaging.services.MessageService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.rmi.ServerException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class CFDataServicesAdapterTest {

    /**
     * Ann lives in Oslo and Bob in Rome, so a fill or count on one city is expected to find
     * exactly one of them.
     */
    static final Map ANN = map("id", 1, "name", "Ann", "city", "Oslo");
    static final Map BOB = map("id", 2, "name", "Bob", "city", "Rome");

    /** The arguments of the last call that a test-local component server received. */
    Object[] received;

    /**
     * Counts brokers started in this JVM so each gets a new id, broker-1, broker-2 and so on,
     * while every test reuses destination ids such as contacts; the prefix increment makes the
     * first id broker-1.
     */
    static int brokers;

    /** Starts the adapter of a destination as the host does, in a broker of its own. */
    static CFDataServicesAdapter start(String id, ConfigMap properties) {
        MessageService service = createService();
        CFDataServicesAdapter adapter = createAdapter(service, id, properties);
        service.getMessageBroker().setId("broker-" + ++brokers);
        service.getMessageBroker().start();
        return adapter;
    }

    /** Adapter whose stand-in component server holds Ann and Bob, stored through a sync. */
    static CFDataServicesAdapter seeded(ConfigMap properties) {
        CFDataServicesAdapter adapter = start("contacts", properties);
        call(adapter, DataMessage.SYNC_OPERATION,
                Arrays.asList(map("action", "create", "item", ANN), map("action", "create", "item", BOB)), null);
        return adapter;
    }

    /** Sets a test-local component server that records its arguments and answers through the handler. */
    CFDataServicesAdapter scripted(ConfigMap properties, InvocationHandler answer) {
        CFDataServicesAdapter adapter = start("contacts", properties);
        // The proxy replaces the adapter's component server only after start, so startup runs with
        // the configured one and just the calls under test reach the handler. JUnit builds a new
        // test instance per test, so received starts null in each; its indexes follow the
        // component call's parameters, with received[1] the change list of a sync and received[2]
        // the properties map of a fill or get.
        adapter.localCFProxy = (DataServicesCFProxy)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {DataServicesCFProxy.class}, (proxy, method, args) -> {
                    received = args;
                    return answer.invoke(proxy, method, args);
                });
        return adapter;
    }

    static Object refreshFill(CFDataServicesAdapter adapter, Map item) {
        // Fill parameters go as a List here, where the example passes an Object[]; the create flag
        // is always true.
        return call(adapter, DataMessage.REFRESH_FILL_OPERATION, new Object[] {Arrays.asList("Oslo"), item, Boolean.TRUE}, null);
    }

    @After
    public void clearSession() {
        // JUnit runs these tests on one thread, so without this a session left by setSession would
        // carry its credentials into the next test's calls.
        FlexContext.setThreadLocalSession(null);
    }

    @Test
    public void destinationPropertiesReachTheComponent() {
        // Covers top-level settings and each nested block, with a handler that answers any call
        // with an empty list.
        ConfigMap properties = properties("contacts", "scope", "application", "use-accessors", "true",
                "use-structs", "false", "remote-username", "cfuser", "remote-password", "cfpass");
        properties.addProperty("access", properties(null, "use-mappings", "true", "method-access-level", "remote"));
        properties.addProperty("property-case", properties(null, "force-cfc-lowercase", "true",
                "force-query-lowercase", "false", "force-struct-lowercase", "true"));
        properties.addProperty("metadata", properties(null, "query-row-type", "contact"));
        CFDataServicesAdapter adapter = scripted(properties, (p, m, a) -> Collections.EMPTY_LIST);
        call(adapter, DataMessage.FILL_OPERATION, null, null);
        // Nested blocks arrive as maps equal to plain HashMaps, and no component entry is expected
        // among the properties.
        assertEquals(map("scope", "application", "use-accessors", "true", "use-structs", "false",
                "remote-username", "cfuser", "remote-password", "cfpass",
                "access", map("use-mappings", "true", "method-access-level", "remote"),
                "property-case", map("force-cfc-lowercase", "true", "force-query-lowercase", "false",
                        "force-struct-lowercase", "true"),
                "metadata", map("query-row-type", "contact")), received[2]);
    }

    @Test
    public void fillReturnsTheMatchingItems() {
        // Only Ann is expected for fill parameter Oslo.
        assertEquals(Arrays.asList(ANN), call(seeded(properties("contacts")), DataMessage.FILL_OPERATION, new Object[] {"Oslo"}, null));
    }

    @Test
    public void getFindsTheItemByIdentity() {
        assertEquals(BOB, call(seeded(properties("contacts")), DataMessage.GET_OPERATION, null, map("id", 2)));
    }

    @Test
    public void countCountsTheFill() {
        // Count takes its parameters from a List body here; Rome matches only Bob, giving 1.
        assertEquals(1, call(seeded(properties("contacts")), DataMessage.COUNT_OPERATION, Arrays.asList("Rome"), null));
    }

    @Test
    public void syncReplacesTheChangesWithTheProcessedOnes() {
        List processed = Arrays.asList(map("action", "create", "item", ANN, "processed", true));
        CFDataServicesAdapter adapter = scripted(properties("contacts"), (p, m, a) -> processed);
        List changes = Arrays.asList(map("action", "create", "item", ANN));
        Object result = call(adapter, DataMessage.SYNC_OPERATION, changes, null);
        // Equal to the handler's answer yet the very object the component received: the change
        // list handed to the component has its contents replaced by the processed changes, and
        // that list is what the client gets.
        assertEquals(processed, result);
        assertSame(received[1], result);
    }

    @Test
    public void refreshFillAppendsAContainedItemToAnUnorderedFill() {
        // With use-fill-contains and ordered false, an item that falls in the Oslo fill is
        // expected to be appended rather than the fill being run again.
        CFDataServicesAdapter adapter = seeded(fillMethod(properties("contacts"), "use-fill-contains", "true", "ordered", "false"));
        assertEquals(JavaAdapter.APPEND_TO_FILL, refreshFill(adapter, map("id", 3, "city", "Oslo")));
    }

    @Test
    public void sessionCredentialsGoWithTheCallOnly() {
        CFDataServicesAdapter adapter = scripted(properties("contacts", "remote-username", "cfuser"), (p, m, a) -> null);
        // The session's username and password replace the configured remote-username, and the
        // session id arrives as clientId.
        setSession("data-service", "contacts", "alice", "secret");
        call(adapter, DataMessage.GET_OPERATION, null, map("id", 1));
        Map conf = (Map)received[2];
        assertEquals(Arrays.asList("example-session", "alice", "secret"),
                Arrays.asList(conf.get("clientId"), conf.get("remote-username"), conf.get("remote-password")));
        clearSession();
        call(adapter, DataMessage.GET_OPERATION, null, map("id", 1));
        // Without a session the properties fall back to the configuration: scope defaults to
        // request, use-accessors and use-structs are present but null, and no clientId or
        // remote-password is left over from the call before.
        assertEquals(map("scope", "request", "use-accessors", null, "use-structs", null, "remote-username", "cfuser"), received[2]);
    }

    @Test
    public void validateRejectsBadDestinations() {
        // Blank means a single space here, rejected like null; session scope is refused even with
        // a component.
        String[][] cases = {
            {null, "request", "Missing <component>"},
            {" ", "request", "Missing <component>"},
            {"contacts", "session", "does not currently support components with session scope"}};
        for (String[] c : cases) {
            try {
                start("contacts", properties(c[0], "scope", c[1]));
                fail(c[2]);
            } catch (RuntimeException e) {
                // the broker reports a destination that fails to start with the adapter's message
                assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
            }
        }
        try {
            // use-fill-contains true with auto-refresh false is rejected as well, and this case
            // must surface as an AdapterException itself.
            start("contacts", fillMethod(properties("contacts"), "use-fill-contains", "true", "auto-refresh", "false"));
            fail();
        } catch (AdapterException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("auto-refresh can be false only if use-fill-contains"));
        }
    }

    @Test
    public void refreshFillDecisions() {
        // a fill-method block makes the fill ordered unless it says otherwise
        CFDataServicesAdapter ordered = seeded(fillMethod(properties("contacts"), "use-fill-contains", "true"));
        assertEquals(JavaAdapter.EXECUTE_FILL, refreshFill(ordered, map("id", 3, "city", "Oslo")));
        // Rome is not in the Oslo fill, so the contains check answers no and the fill is left
        // alone.
        assertEquals(JavaAdapter.DO_NOT_EXECUTE_FILL, refreshFill(ordered, map("id", 3, "city", "Rome")));
        // without use-fill-contains, auto-refresh alone decides, and it defaults to on
        assertEquals(JavaAdapter.EXECUTE_FILL, refreshFill(seeded(properties("contacts")), map("city", "Rome")));
        // auto-refresh false without use-fill-contains is accepted and turns refreshing off for
        // any item.
        CFDataServicesAdapter off = seeded(fillMethod(properties("contacts"), "auto-refresh", "false"));
        assertEquals(JavaAdapter.DO_NOT_EXECUTE_FILL, refreshFill(off, map("city", "Oslo")));
        // Called directly with a null message and assembler: with auto-refresh off the answer
        // comes back without either being read.
        assertEquals(JavaAdapter.DO_NOT_EXECUTE_FILL, off.invokeRefreshFillOperation(null, null));
    }

    @Test
    public void componentErrorsReachTheHostAsAdapterExceptions() {
        // The handler throws a RemoteException subclass wrapping the real cause; each operation is
        // expected to report the cause's message and expose the cause, not the ServerException, as
        // root cause. use-fill-contains is set so that refresh-fill, too, has to call the
        // component, which here always fails.
        IllegalStateException detail = new IllegalStateException("no such table");
        CFDataServicesAdapter adapter = scripted(fillMethod(properties("contacts"), "use-fill-contains", "true"),
                (p, m, a) -> { throw new ServerException("remote call failed", detail); });
        Object[][] calls = {
            {DataMessage.FILL_OPERATION, null}, {DataMessage.GET_OPERATION, null}, {DataMessage.COUNT_OPERATION, null},
            {DataMessage.SYNC_OPERATION, Collections.EMPTY_LIST}, {DataMessage.REFRESH_FILL_OPERATION, new Object[] {null, ANN, true}}};
        for (Object[] c : calls) {
            try {
                // The same identity goes with every operation; only the body changes per case.
                call(adapter, (Integer)c[0], c[1], map("id", 1));
                fail("operation " + c[0]);
            } catch (AdapterException e) {
                assertTrue(e.getMessage(), e.getMessage().matches("Error invoking .* for destination contacts: no such table"));
                assertSame(detail, e.getRootCause());
            }
        }
        // A failure that is not a RemoteException is kept whole as root cause.
        RuntimeException plain = new RuntimeException("timeout");
        adapter = scripted(properties("contacts"), (p, m, a) -> { throw plain; });
        try {
            call(adapter, DataMessage.FILL_OPERATION, null, null);
            fail();
        } catch (AdapterException e) {
            assertSame(plain, e.getRootCause());
        }
    }

    @Test
    public void syncConflictPassesThroughAndNullCountReadsAsZero() {
        // A sync conflict must reach the caller as the same DataSyncException, unwrapped, unlike
        // the errors above; count's null answer is expected to read as 0.
        DataSyncException conflict = new DataSyncException("conflict");
        CFDataServicesAdapter adapter = scripted(properties("contacts"), (p, m, a) -> {
            if (m.getName().equals("sync"))
                throw conflict;
            return null;
        });
        try {
            call(adapter, DataMessage.SYNC_OPERATION, Collections.EMPTY_LIST, null);
            fail();
        } catch (DataSyncException e) {
            assertSame(conflict, e);
        }
        assertEquals(0, call(adapter, DataMessage.COUNT_OPERATION, null, null));
    }

    @Test
    public void badPushedTransactionsCommitNothing() throws Exception {
        // Pushes straight into the adapter, without RMI, to check that a malformed transaction
        // leaves nothing committed.
        CFDataServicesAdapter adapter = start("contacts", properties("contacts"));
        Map create = map("action", "create", "item", ANN);
        // Besides an empty message and a batch whose changes are a String, each bad batch puts a
        // valid create first, so a commit count that stays put shows the good create is dropped
        // along with the bad change.
        List<Map> bad = new ArrayList<Map>(Arrays.asList(map(), map("action", "batch", "changes", "none"),
                map("action", "batch", "changes", new Object[] {create, "create"})));
        // Each change lacks a field its action needs or has a String where an array is needed for
        // changes or fill parameters.
        Map[] badChanges = {
            map("action", "update", "previousversion", ANN),
            map("action", "update", "newversion", ANN, "changes", "city"),
            map("action", "create"),
            map("action", "delete"),
            map("action", "deleteid"),
            map("action", "refreshfill", "fillparameters", "Oslo")};
        int committed = DataServiceTransaction.committed.size();
        for (Map change : badChanges)
            bad.add(map("action", "batch", "changes", new Object[] {create, change}));
        for (Map msg : bad) {
            try {
                adapter.performDataServiceTransaction(msg);
                fail(msg.toString());
            } catch (Exception e) {
                assertEquals(committed, DataServiceTransaction.committed.size());
            }
        }
        // An unknown action is not an error but commits nothing.
        adapter.performDataServiceTransaction(map("action", "rename", "item", ANN));
        assertEquals(committed, DataServiceTransaction.committed.size());
    }
}
