/*
 * Pairs a message key with an optional message text. The key is fixed at construction, and
 * toString shows the key and adds the text only when it is non-null.
 */
package pl.dormezo.mpp.mp.sandbox.validation;

public class ValidationMessage {

    private final String messageKey;
    private String message;


    public ValidationMessage(String messageKey) {
        this.messageKey = messageKey;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);

        sb.append("ValidationMsg[key=").append(messageKey);
        if( message != null ) {
            sb.append(", msg=").append(message);
        }
        sb.append('}');

        return sb.toString();
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Sets both fields; the one-argument constructor leaves message null.
     */
    public ValidationMessage(String messageKey, String message) {
        this.messageKey = messageKey;
        this.message = message;
    }
}
