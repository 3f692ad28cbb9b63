package flex.data.adapters;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the data-management host's list of changes handed to a sync. The host itself is
 * not part of this project.
 */
public class ChangeObjectList extends ArrayList {

    /**
     * Replaces the contents of this list with the given changes.
     */
    public void copyFrom(List changes) {
        clear();
        addAll(changes);
    }
}
