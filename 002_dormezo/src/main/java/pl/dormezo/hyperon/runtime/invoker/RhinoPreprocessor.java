/*
 * Normalises the line breaks of a function body once, either on demand or lazily, and keeps the
 * result for later calls to get.
 */
package pl.dormezo.hyperon.runtime.invoker;

/**
 * Prepares a Rhino function body for compilation. Line breaks of every form ("\r\n", "\r") become
 * "\n", so the lines Rhino reports for errors are the lines the author sees in the editor, and the
 * lines of the compiled text can be counted by "\n".
 */
public class RhinoPreprocessor {

    private final String body;

    private String result;

    /**
     * @param body the function body as written; null reads as an empty body
     */
    public RhinoPreprocessor(String body) {
        this.body = body == null ? "" : body;
    }

    public RhinoPreprocessor preprocess() {
        // Replacing "\r\n" before any lone "\r" stops a Windows break from turning into two lines;
        // "a\r\nb\rc" becomes "a\nb\nc".
        result = body.replace("\r\n", "\n").replace('\r', '\n');
        return this;
    }

    /**
     * @return the preprocessed body; the body is preprocessed first if it has not been yet
     */
    public String get() {
        if (result == null) {
            preprocess();
        }
        return result;
    }
}
