package pl.dormezo.mpp.mp.manager;

@FunctionalInterface
public interface GroupAction {

    /**
     * Callback with no arguments and no result, usable as a lambda.
     */
    void execute();
}
