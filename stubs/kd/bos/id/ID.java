// Stand-in for the host platform's ID: generates the long ids that the store also gives its objects.
package kd.bos.id;

import kd.bos.host.Store;

public class ID {

    /**
     * Ids count up from 100001 and are unique only within this process, unlike the host's
     * generated ids.
     */
    public static long genLongId() {
        return Store.newId();
    }
}
