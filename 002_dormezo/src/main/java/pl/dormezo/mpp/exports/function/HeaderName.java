/*
 * Header names whose text form is the lowercase constant name, so FUNCTION_ARGS prints as
 * function_args.
 */
package pl.dormezo.mpp.exports.function;

public enum HeaderName {
    NAME, TYPE, FUNCTION, FUNCTION_ARGS, CATEGORIES, REGION;

    @Override
    public String toString() {
        return this.name().toLowerCase();
    }
}
