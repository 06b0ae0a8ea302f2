/*
 * Receives one batch of buffered elements. The list it is given is cleared after it returns.
 */
package pl.dormezo.mpp.mp.dao.util.buffer;

import java.util.Collection;

@FunctionalInterface
public interface FlushBufferAction<T> {

    void flushBuffer(Collection<T> buffer);
}
