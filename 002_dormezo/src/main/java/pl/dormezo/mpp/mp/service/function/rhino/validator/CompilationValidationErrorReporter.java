package pl.dormezo.mpp.mp.service.function.rhino.validator;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

import pl.dormezo.mpp.mp.service.function.ValidationResult;

/**
* Updates {@link ValidationResult} with errors thrown from JavaScript-Rhino engine.
*/
public class CompilationValidationErrorReporter implements ErrorReporter {
    
    private final ValidationResult resultToDecorate;
    private final String tempFunctionName;
    private final int bodyLines;

    /**
     * @param resultToDecorate result to decorate (add warnings and errors)
     * @param tempFunctionName temp function name used to wrap function body, used to find in message and replace it
     *        to reduce output log messages.
     * @param bodyLines number of lines of the function body, reported lines are capped to it
     */
    public CompilationValidationErrorReporter(ValidationResult resultToDecorate, String tempFunctionName, int bodyLines) {
        this.resultToDecorate = resultToDecorate;
        this.tempFunctionName = tempFunctionName;
        this.bodyLines = bodyLines;
    }
    
    @Override
    public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
        int actualLine = actualLine(line);
        resultToDecorate.addWarning(buildMessage(message, sourceName, actualLine, lineSource, lineOffset), actualLine);
    }
    
    @Override
    public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
        int actualLine = actualLine(line);
        resultToDecorate.addError(buildMessage(message, sourceName, actualLine, lineSource, lineOffset), actualLine);
    }
    
    @Override 
    public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
        // Nothing is recorded in the result here; the returned exception is thrown by Rhino.
        return new EvaluatorException(message);
    }

    private int actualLine(int line)
    {
        // Lines beyond the user body (wrapper brace, appended standard functions) are capped to
        // the last body line, e.g. bodyLines=5 and reported line 9 gives 5.
        return line > bodyLines ? bodyLines : line;
    }

    private String buildMessage(String message, String sourceName, int line, String lineSource, int lineOffset) {
        // The wrapper function name is stripped so messages refer only to the user's code.
        // replaceAll treats tempFunctionName as a regular expression.
        return "Compilation issue at " + line + ":" + lineOffset + ": " + message.replaceAll(tempFunctionName, "");
    }
    
}
