/*
 * Holds the message keys shared by the domain validators. The private constructor throws, so the
 * class is never instantiated, not even through reflection.
 */
package pl.dormezo.mpp.mp.api.dto.domain.validator;

final class ValidationUtilities {

    protected static final String NOT_NULL_MESSAGE = "common.notNull";
    protected static final String INCORRECT_CODE_MESSAGE = "common.incorrectCode";
    protected static final String INCORRECT_NAME_MESSAGE = "common.incorrectName";

    private ValidationUtilities() {
        throw new UnsupportedOperationException();
    }

}
