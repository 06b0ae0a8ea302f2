/*
 * Accumulates validation messages with their line numbers, plus the body's line count, and
 * remembers whether any error was added.
 */
package pl.dormezo.mpp.mp.service.function;

import java.util.LinkedList;
import java.util.List;

import org.tordetra.engine.util.Printer;

import pl.dormezo.mpp.mp.service.function.rhino.validator.FunctionValidationMessage;

public class ValidationResult {

    private List<FunctionValidationMessage> messages = new LinkedList<>();

    private int linesOfCode;

    /**
     * Set by the first addError and never cleared; warnings and infos leave it false.
     */
    private boolean isError = false;

    public void addError(String message, int lineNo) {
        messages.add(new FunctionValidationMessage(ValidationMessageType.ERROR, message, lineNo));
        isError = true;
    }

    public void addWarning(String message, int lineNo) {
        messages.add(new FunctionValidationMessage(ValidationMessageType.WARN, message, lineNo));
    }

    public void addInfo(String message, int lineNo) {
        messages.add(new FunctionValidationMessage(ValidationMessageType.INFO, message, lineNo));
    }

    public List<FunctionValidationMessage> getMessages() {
        return messages;
    }

    /**
     * The backing list is linked, so indexed access walks the list.
     */
    public FunctionValidationMessage getMessage(int i) {
        return messages.get(i);
    }

    /**
     * Counts messages of every severity, not just errors.
     */
    public int getIssuesCount() {
        return messages.size();
    }

    public int getLinesOfCode() {
        return linesOfCode;
    }

    public void setLinesOfCode(int linesOfCode) {
        this.linesOfCode = linesOfCode;
    }

    public boolean isError() {
        return isError;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ValidationResult[");
        // With no messages the result prints as ValidationResult[].
        if (!messages.isEmpty()) {
            sb.append(Printer.print(messages, "messages"));
        }
        sb.append(']');
        return sb.toString();
    }
}
