/*
 * Legacy header names printed in lowercase, so RHINO_FUNCTION_ARGS prints as rhino_function_args.
 */
package pl.dormezo.mpp.exports.function;

public enum LegacyFunctionHeaderName {
    RHINO_FUNCTION, RHINO_FUNCTION_ARGS;

    @Override
    public String toString() {
        return this.name().toLowerCase();
    }
}
