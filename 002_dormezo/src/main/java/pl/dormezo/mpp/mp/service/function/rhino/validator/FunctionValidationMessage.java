package pl.dormezo.mpp.mp.service.function.rhino.validator;

import pl.dormezo.mpp.mp.service.function.ValidationMessageType;
import pl.dormezo.mpp.mp.service.sonar.SonarValidationMessage;

/**
* Function validation message.
*/
public class FunctionValidationMessage implements SonarValidationMessage {
    
    private static final String POSITION_DESCRIPTION_KEY = "parametrization.inspection.FunctionValidationMessage.position";
    private final ValidationMessageType type;
    private final String message;
    /**
     * Line within the user's function body, not within the wrapped source that was compiled.
     */
    private final int lineNumber;
    
    /**
     * Creates function validation message.
     * 
     * @param type validation message type.
     * @param message message text.
     * @param lineNumber function body line regarding to message.
     */
    public FunctionValidationMessage(ValidationMessageType type, String message, int lineNumber) {
        this.type = type;
        this.message = message;
        this.lineNumber = lineNumber;
    }

    /**
     * @return the type
     */
    public ValidationMessageType getType() {
        return type;
    }
    
    /**
     * @return the message
     */
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * @return the lineNumber
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * @return the position
     */
    @Override
    public String getPosition() {
        // Position is the line number as text, e.g. line 7 gives "7".
        return String.valueOf(lineNumber);
    }

    /**
     * @return the position key which uniquely identify message used to build position
     */
    @Override
    public String getPositionTypeMessageKey() {
        // Every function message shares this key; the message is told apart only by its line
        // position.
        return POSITION_DESCRIPTION_KEY;
    }

    /**
     * @return the validationResult
     */
    @Override
    public String getValidationResult() {
        // The validation result is the type's toString, so renaming an enum constant changes this
        // value.
        return type.toString();
    }
    
    @Override
    public String toString() {
        // Produces e.g. "[<type>] #3  text", with two spaces before the text.
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(type).append("] ")
                .append("#").append(lineNumber)
                .append("  ").append(message);
        return sb.toString();
    }

}
