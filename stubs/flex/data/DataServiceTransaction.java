package flex.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the data-management host's transaction, which pushes changes to the clients of a
 * destination. The host itself is not part of this project: a commit prints each queued change
 * and keeps it in {@link #committed}.
 */
public class DataServiceTransaction {

    /**
     * Every change committed in this JVM, as "action destination item", oldest first.
     */
    public static final List<String> committed = Collections.synchronizedList(new ArrayList<String>());

    private final List<String> changes = new ArrayList<String>();

    public static DataServiceTransaction begin(boolean useJTA) {
        return new DataServiceTransaction();
    }

    public void createItem(String destination, Object item) {
        queue("create", destination, item);
    }

    public void updateItem(String destination, Object newVersion, Object previousVersion, String[] changedProperties) {
        queue("update", destination, newVersion + " previous " + previousVersion
                + " changed " + Arrays.toString(changedProperties));
    }

    public void deleteItem(String destination, Object item) {
        queue("delete", destination, item);
    }

    public void deleteItemWithId(String destination, Map identity) {
        queue("deleteid", destination, identity);
    }

    public void refreshFill(String destination, List fillParameters) {
        queue("refreshfill", destination, fillParameters);
    }

    private void queue(String action, String destination, Object item) {
        changes.add(action + " " + destination + " " + item);
    }

    public void commit() {
        for (String change : changes) {
            System.out.println("[DataServiceTransaction] " + change);
        }
        committed.addAll(changes);
        changes.clear();
    }

    public void rollback() {
        changes.clear();
    }
}
