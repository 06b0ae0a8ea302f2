package pl.dormezo.mpp.mp.hilo;

@FunctionalInterface
public interface IdentifierGenerator {

    /**
     * Supplies the next identifier from the implementation's source.
     */
    int getNextId();
}
