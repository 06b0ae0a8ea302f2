package pl.dormezo.mpp.domain.mp;

/**
 * Changes matrix rows while they are read (for example when rows are copied into another
 * parameter). Callers that pass null read the rows unchanged.
 */
@FunctionalInterface
public interface ParameterEntryTransformer {

    /**
     * Returns the row to use in place of the given one (which may be changed and returned).
     */
    ParameterEntry transform(ParameterEntry entry);
}
