package coldfusion.flex;

import coldfusion.flex.rmi.DataServicesCFProxy;

import flex.data.DataSyncException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the component server that the adapter calls. The component server is not part of
 * this project: this one keeps each component's items (maps) in memory and prints one line per
 * call. Exported with UnicastRemoteObject and bound at cfassembler/&lt;identity&gt;, the same
 * object serves remote mode.
 */
public class DataServicesLocalProxy implements DataServicesCFProxy {

    private final Map<String, List<Map>> components = new HashMap<String, List<Map>>();

    private synchronized List<Map> items(String component) {
        List<Map> items = components.get(component);
        if (items == null) {
            items = new ArrayList<Map>();
            components.put(component, items);
        }
        return items;
    }

    private void print(String operation, String component, Map properties) {
        System.out.println("[DataServicesLocalProxy] " + operation + " " + component + " " + properties);
    }

    private static boolean contains(Object item, Object[] fillParameters) {
        return ((Map)item).values().containsAll(Arrays.asList(fillParameters));
    }

    private synchronized List select(String component, Object[] fillParameters) {
        List result = new ArrayList();
        for (Map item : items(component)) {
            if (contains(item, fillParameters))
                result.add(item);
        }
        return result;
    }

    public List fill(String component, Object[] fillParameters, Map properties) {
        print("fill", component, properties);
        return select(component, fillParameters);
    }

    public Integer count(String component, Object[] countParameters, Map properties) {
        print("count", component, properties);
        return select(component, countParameters).size();
    }

    public synchronized Object get(String component, Map identity, Map properties) {
        print("get", component, properties);
        for (Map item : items(component)) {
            if (item.entrySet().containsAll(identity.entrySet()))
                return item;
        }
        return null;
    }

    public boolean fillContains(String component, Object[] fillParameters, Object item, Boolean isCreate, Map properties) {
        print("fillContains", component, properties);
        return contains(item, fillParameters);
    }

    /**
     * Each change is a map with action create or delete and item, or update with newversion and
     * previousversion.
     */
    public synchronized List sync(String component, List changes, Map properties) {
        print("sync", component, properties);
        List<Map> items = items(component);
        for (Object o : changes) {
            Map change = (Map)o;
            String action = (String)change.get("action");
            if ("create".equals(action)) {
                items.add((Map)change.get("item"));
            }
            else if ("delete".equals(action)) {
                items.remove(change.get("item"));
            }
            else if ("update".equals(action)) {
                int i = items.indexOf(change.get("previousversion"));
                if (i < 0)
                    throw new DataSyncException("Item " + change.get("previousversion") + " is not stored in " + component);
                items.set(i, (Map)change.get("newversion"));
            }
        }
        return new ArrayList(changes);
    }
}
