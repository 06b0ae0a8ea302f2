/*
 * Maps function source file extensions to FunctionType values and back: js to RHINO, groovy to
 * GROOVY.
 */
package pl.dormezo.mpp.snapshot.constants;

import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.mpp.exception.function.UnknownFunctionTypeException;

public class FunctionFileExtension extends FileExtension {

    private FunctionFileExtension() {
    }

    /**
     * Accepts either form in any case, so "JS", ".js" and "js" all give RHINO; any other input,
     * null included, returns null instead of throwing.
     */
    public static FunctionType getFunctionType(String extension) {
        if (JS.equalsIgnoreCase(extension) || getDotlessExtension(JS).equalsIgnoreCase(extension)) {
            return FunctionType.RHINO;
        } else if (GROOVY.equalsIgnoreCase(extension) || getDotlessExtension(GROOVY).equalsIgnoreCase(extension)) {
            return FunctionType.GROOVY;
        } else {
            return null;
        }
    }

    /**
     * Unlike the lookup above, a type with no mapping, or null, throws
     * UnknownFunctionTypeException.
     */
    public static String getDotlessExtension(final FunctionType functionType) {
        if (functionType == FunctionType.RHINO) {
            return FileExtension.getDotlessExtension(JS);
        } else if (functionType == FunctionType.GROOVY) {
            return FileExtension.getDotlessExtension(GROOVY);
        } else {
            throw new UnknownFunctionTypeException(functionType);
        }
    }

}
