/*
 * Starts adapters whose destinations name a hostname or allowedIPs, and talks to them over the RMI
 * registry on loopback. The registry and DataServiceTransaction.committed last for the whole JVM.
 * Because of that, each test uses its own destination ids and compares committed sizes before and
 * after. Each destination starts in a new broker through CFDataServicesAdapterTest.start.
 */
package coldfusion.flex;

import static coldfusion.flex.CFDataServicesAdapterTest.ANN;
import static coldfusion.flex.CFDataServicesAdapterTest.start;
import static coldfusion.flex.example.DataServicesExample.*;
import static org.junit.Assert.*;

import coldfusion.eventgateway.flex.rmi.CFToDataManagementProxy;
import coldfusion.flex.rmi.DataServicesRMIRegistry;

import flex.data.DataServiceTransaction;
import flex.data.messages.DataMessage;
import flex.messaging.MessageException;

import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * RMI on loopback, at the registry that the first remote destination starts on coldfusion.rmiport.
 */
public class RemoteModeTest {

    /**
     * Naming.list returns each name as a URL of this form, which is why bound() entries are
     * compared with REGISTRY plus the binding name.
     */
    static final String REGISTRY = "//localhost:" + DataServicesRMIRegistry.getDefaultPort() + "/";

    static List<String> bound() throws Exception {
        return Arrays.asList(Naming.list(REGISTRY));
    }

    @Test
    public void remoteFillGoesOverRmiUntilStopUnbinds() throws Exception {
        // The hostname makes the destination bind its push endpoint as soon as it starts; identity
        // sets where the adapter looks for its component server, cfassembler/remote-test.
        CFDataServicesAdapter adapter = start("remote-contacts", properties("contacts", "hostname", "localhost", "identity", "remote-test"));
        assertTrue(bound().contains(REGISTRY + "cfdataserviceadapter/remote-contacts"));
        try {
            // Nothing is bound at cfassembler/remote-test yet, so the first fill is expected to
            // fail with the lookup error.
            call(adapter, DataMessage.FILL_OPERATION, null, null);
            fail();
        } catch (MessageException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to find the ColdFusion Data Management Service in RMI registry"));
        }
        DataServicesLocalProxy cf = new DataServicesLocalProxy();
        // The component server is seeded with Ann through its own sync before export, so the later
        // fill has something to return.
        cf.sync("contacts", Arrays.asList(map("action", "create", "item", ANN)), new HashMap());
        Naming.rebind(REGISTRY + "cfassembler/remote-test", UnicastRemoteObject.exportObject(cf, 0));
        assertEquals(Arrays.asList(ANN), call(adapter, DataMessage.FILL_OPERATION, new Object[] {"Oslo"}, null));
        // Stopping just this destination is enough to remove its binding.
        adapter.getDestination().stop();
        assertFalse(bound().contains(REGISTRY + "cfdataserviceadapter/remote-contacts"));
    }

    @Test
    public void pushedBatchCommitsInOneTransaction() throws Exception {
        // allowedIPs lists loopback, so the push from this JVM is accepted.
        start("pushed", properties("contacts", "hostname", "localhost", "allowedIPs", "127.0.0.1"));
        CFToDataManagementProxy push = (CFToDataManagementProxy)Naming.lookup(REGISTRY + "cfdataserviceadapter/pushed");
        List<String> committed = DataServiceTransaction.committed;
        int before = committed.size();
        assertTrue(push.performDataServiceTransaction(map("action", "batch", "changes", new Object[] {
            map("action", "create", "item", ANN), map("action", "deleteid", "identity", map("id", 2))})));
        // Each change of the batch becomes one entry, destination id between action and item, in
        // batch order, and the call answers true.
        assertEquals(Arrays.asList("create pushed " + ANN, "deleteid pushed {id=2}"), committed.subList(before, committed.size()));
    }

    @Test
    public void onlyAllowedHostsMayCallIn() throws Exception {
        // allowedIPs is a comma-separated list and a space after a comma is accepted; an address
        // not listed is refused.
        CFDataServicesAdapter listed = start("listed", properties("contacts", "allowedIPs", "192.0.2.7, 127.0.0.1"));
        assertTrue(listed.verifyHost("127.0.0.1"));
        assertFalse(listed.verifyHost("192.0.2.8"));
        CFDataServicesAdapter unlisted = start("unlisted", properties("contacts"));
        // Without allowedIPs the local host's own address passes, while another address and a name
        // that does not resolve both give false rather than an exception.
        assertTrue(unlisted.verifyHost(InetAddress.getLocalHost().getHostAddress()));
        assertFalse(unlisted.verifyHost("192.0.2.8"));
        assertFalse(unlisted.verifyHost("no-such-host.invalid"));

        // Loopback is not listed, so a real RMI call from this JVM is refused and the create never
        // commits.
        start("refused", properties("contacts", "hostname", "localhost", "allowedIPs", "192.0.2.7"));
        int before = DataServiceTransaction.committed.size();
        try {
            ((CFToDataManagementProxy)Naming.lookup(REGISTRY + "cfdataserviceadapter/refused"))
                    .performDataServiceTransaction(map("action", "create", "item", ANN));
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Permission denied"));
        }
        assertEquals(before, DataServiceTransaction.committed.size());
    }

    @Test
    public void defaultPortComesFromTheProperty() {
        // The property is saved and put back so other tests see the same registry port.
        String port = System.getProperty("coldfusion.rmiport");
        try {
            System.clearProperty("coldfusion.rmiport");
            // Unset gives 1099, a number is used as it is, and a value that is not a number falls
            // back to 1099.
            assertEquals(1099, DataServicesRMIRegistry.getDefaultPort());
            System.setProperty("coldfusion.rmiport", "2001");
            assertEquals(2001, DataServicesRMIRegistry.getDefaultPort());
            System.setProperty("coldfusion.rmiport", "rmi");
            assertEquals(1099, DataServicesRMIRegistry.getDefaultPort());
        } finally {
            System.setProperty("coldfusion.rmiport", port);
        }
    }
}
