package pl.dormezo.mpp.mp.hilo;

@FunctionalInterface
public interface IdentifierDao {

    /**
     * Returns the next value of the named database sequence.
     */
    int getUniqueId(String sequence);
}
