/*
 * A validation error for one input level, exposed through the SonarValidationMessage interface.
 * Its code doubles as the reported position, and its result is always "ERROR".
 */
package pl.dormezo.mpp.mp.service.sonar.parameters;

import pl.dormezo.mpp.mp.service.sonar.SonarValidationMessage;

public class InputLevelsValidationMessage implements SonarValidationMessage {
    /**
     * Message key describing what the position value refers to; getPositionTypeMessageKey returns
     * it.
     */
    private static final String POSITION_DESCRIPTION_KEY = "parametrization.inspection.InputLevelsValidationMessage.position";

    private final String code;

    private final String message;

    public InputLevelsValidationMessage(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    /**
     * The position is the same code value that was passed at construction.
     */
    @Override
    public String getPosition() {
        return code;
    }

    @Override
    public String getPositionTypeMessageKey() {
        return POSITION_DESCRIPTION_KEY;
    }

    @Override
    public String getValidationResult() {
        return "ERROR";
    }

    @Override
    public String toString() {
        return "InputLevelsValidationMessage [code=" + code + ", message=" + message + "]";
    }
}
