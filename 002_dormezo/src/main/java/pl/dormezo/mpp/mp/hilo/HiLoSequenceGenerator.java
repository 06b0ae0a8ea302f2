/*
 * Hands out ids from blocks reserved by one IdentifierDao call per block. getNextId is
 * synchronized because hi and lo are shared by all callers and must change together.
 */
package pl.dormezo.mpp.mp.hilo;

/**
 * Hands out ids in blocks drawn from a database sequence, the same way Hibernate's hi/lo sequence
 * generator does for the entities that share the sequence: a sequence value hi reserves the ids
 * hi * blockSize .. hi * blockSize + blockSize - 1 (id 0 is never given). One sequence call thus
 * serves blockSize ids, and ids never collide with those Hibernate takes from the same sequence.
 */
public class HiLoSequenceGenerator implements IdentifierGenerator {

    private final String sequence;

    private final int blockSize;

    private final IdentifierDao dao;

    private int hi;

    /**
     * Next lo within the current block; blockSize means the block is used up.
     */
    private int lo;

    public HiLoSequenceGenerator(String sequence, int blockSize, IdentifierDao dao) {
        this.sequence = sequence;
        this.blockSize = blockSize;
        this.dao = dao;
        // Starting lo at blockSize makes the first getNextId fetch a block before handing out any
        // id.
        this.lo = blockSize;
    }

    @Override
    public synchronized int getNextId() {
        if (lo >= blockSize) {
            hi = dao.getUniqueId(sequence);
            // sequence value 0 would give id 0, which marks a new row, so that id is skipped
            lo = hi == 0 ? 1 : 0;
        }
        // Example with blockSize 10: sequence value 3 gives ids 30 to 39. After that lo reaches 10
        // and the next call fetches a new hi.
        return hi * blockSize + lo++;
    }
}
