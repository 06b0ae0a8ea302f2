/*
 * Collects the validation errors for one parameter's input levels, together with the number of
 * levels checked. ParameterResult wraps it, and ParameterReport sums its totals.
 */
package pl.dormezo.mpp.mp.service.sonar.parameters;

import java.util.ArrayList;
import java.util.List;

import org.tordetra.engine.util.Printer;

public class InputLevelsValidationResult {

    private int inputLevelsTotal;

    private List<InputLevelsValidationMessage> messages = new ArrayList<>();

    public InputLevelsValidationResult() {
    }

    /**
     * The arguments come as message then code, the reverse of the InputLevelsValidationMessage
     * constructor.
     */
    public void addError(String message, String code) {
        messages.add(new InputLevelsValidationMessage(code, message));
    }

    public int getIssuesCount() {
        return messages.size();
    }

    /**
     * Returns the live list, so adding to it changes the issue count.
     */
    public List<InputLevelsValidationMessage> getMessages() {
        return messages;
    }

    public InputLevelsValidationMessage getMessage(int index) {
        return messages.get(index);
    }

    public int getInputLevelsTotal() {
        return inputLevelsTotal;
    }

    public void setInputLevelsTotal(int inputLevelsTotal) {
        this.inputLevelsTotal = inputLevelsTotal;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("InputLevelsValidationResult[");
        // With no messages the output is only the bracketed class name, and inputLevelsTotal is
        // never printed.
        if (!messages.isEmpty()) {
            sb.append(Printer.print(messages, "messages"));
        }
        sb.append(']');

        return sb.toString();
    }

}
