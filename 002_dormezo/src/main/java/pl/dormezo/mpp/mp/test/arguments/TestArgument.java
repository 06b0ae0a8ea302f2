package pl.dormezo.mpp.mp.test.arguments;

/**
 * Marker of objects that should  behave like test arguments.
 */
public interface TestArgument {

    /**
     * Get code of this argument.
     *
     * @return argument code
     */
    String getCode();

    /**
     * Get string type of this argument - use canonical Java type names in most cases.
     *
     * @return canonical name of Java type of this argument
     */
    String getType();

    /**
     * Get value associated with this argument, converted to string that should be convertable to destination type.
     *
     * @return value for this argument.
     */
    String getValue();

    /**
     * Set new value of this argument.
     *
     * @param value value to be associated with this argument.
     */
    void setValue(String value);
}
