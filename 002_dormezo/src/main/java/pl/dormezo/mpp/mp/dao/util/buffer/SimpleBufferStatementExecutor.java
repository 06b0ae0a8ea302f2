/*
 * Feeds elements to a FlushBufferAction in batches of at most bufferSize, reusing a single list
 * for every batch.
 */
package pl.dormezo.mpp.mp.dao.util.buffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Use collection of T as buffer to call FlushBufferAction
 */
public class SimpleBufferStatementExecutor<T> {

    private final int bufferSize;
    private final List<T> buffer;

    public SimpleBufferStatementExecutor(int bufferSize) {
        this.bufferSize = bufferSize;
        buffer = new ArrayList<>(bufferSize);
    }

    /**
     * With size 3 and seven elements, the action is called with 3, then 3, then 1 elements. A size
     * of 0 never matches after an add, so all elements go in one final flush.
     */
    public void doBufferAction(Collection<T> elements, FlushBufferAction<T> action) {
        for (T element : elements) {
            buffer.add(element);
            if (buffer.size() == bufferSize) {
                doAction(action, buffer);
            }

        }
        if (!buffer.isEmpty()) {
            doAction(action, buffer);
        }
    }

    /**
     * If the action throws, clear is skipped and those elements stay buffered for the next call.
     */
    private void doAction(FlushBufferAction<T> action, List<T> buffer) {
        action.flushBuffer(buffer);
        buffer.clear();
    }
}
