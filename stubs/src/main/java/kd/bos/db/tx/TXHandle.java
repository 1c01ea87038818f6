/*
 * Stand-in for the host platform: an open transaction of its own; writes made while it is open
 * are kept when the surrounding operation rolls back.
 */
package kd.bos.db.tx;

import kd.bos.orm.MemoryStore;

public class TXHandle implements AutoCloseable {

    TXHandle() {
        MemoryStore.get().beginRequiresNew();
    }

    @Override
    public void close() {
        MemoryStore.get().endRequiresNew();
    }
}
