/*
 * Turns Groovy compiler messages into validation errors, with line numbers where the message type
 * provides them.
 */
package pl.dormezo.mpp.mp.service.function.groovy.validator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;

import pl.dormezo.mpp.mp.service.function.ValidationResult;

public class GroovyValidationResult extends ValidationResult {

    void addErrors(List<? extends Message> errors) {
        if (errors.isEmpty() || !(errors.get(0) instanceof SyntaxErrorMessage)) {
            for (Message e : errors) {
                StringWriter data = new StringWriter();
                PrintWriter writer = new PrintWriter(data);

                e.write(writer);
                writer.close();

                addError(data.toString(), 0);
            }
        } else {
            for (SyntaxErrorMessage e : (List<SyntaxErrorMessage>) errors) {
                addError(e.getCause().getMessage(), e.getCause().getLine());
            }
        }
    }

}
