/*
 * Collects validation messages in the order they are added and keeps an overall pass/fail status
 * that is updated with each new message. Any message whose type is not INFO sets the status to
 * ERROR, and nothing sets it back, so once a warning or error is recorded the result stays
 * invalid. Callers add messages, then call isValid or isNotValid, and can join the messages of
 * chosen types into one string.
 */
package pl.dormezo.mpp.imports;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Set;

import pl.dormezo.mpp.mp.service.function.ValidationMessageType;

/**
 * Holds information about validation result.
 */
public class ValidationResult {
    /**
     * A LinkedList keeps insertion order, which is the order getMessage writes the messages out.
     */
    private Collection<ValidationMessage> messages = new LinkedList<>();
    /**
     * Starts as OK, so a result with no messages counts as valid.
     */
    private Status status = Status.OK;

    public void addValidationMessage(ValidationMessageType messageType, String message) {
        addValidationMessage(new ValidationMessage(messageType, message));
    }

    public void addValidationMessage(ValidationMessage validationMessage) {
        // The status is updated for every message, INFO included, before the message is stored.
        setStatus(validationMessage.getType());
        messages.add(validationMessage);
    }

    private void setStatus(ValidationMessageType messageType) {
        // Only INFO leaves the status alone; WARN and ERROR both make the result invalid, and the
        // status is never set back to OK.
        if (ValidationMessageType.INFO != messageType)
            status = Status.ERROR;
    }

    public boolean isValid() {
        return status == Status.OK;
    }

    public boolean isNotValid() {
        return !isValid();
    }

    /**
     * Returns the field itself, not a copy; adding to it directly skips the status update done by
     * addValidationMessage.
     */
    public Collection<ValidationMessage> getMessages() {
        return messages;
    }

    public String getMessage(ValidationMessageType messageType, String lineSeparator) {
        return getMessage(EnumSet.of(messageType), lineSeparator);
    }

    /**
     * Each matching message is followed by the separator, the last one too. For example, "a"
     * (ERROR), "b" (INFO) and "c" (WARN) with types {ERROR, WARN} and "\n" give "a\nc\n". The
     * result is an empty string when nothing matches.
     */
    public String getMessage(Set<ValidationMessageType> messageTypes, String lineSeparator) {
        StringBuilder sb = new StringBuilder();
        for (ValidationMessage message : messages) {
            if (messageTypes.contains(message.getType())) {
                sb.append(message.getMessage()).append(lineSeparator);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "ValidationResult(messages=" + this.getMessages() + ", status=" + this.status + ")";
    }

    private enum Status {
        OK,
        ERROR
    }

    public static class ValidationMessage {
        private ValidationMessageType type;
        private String message;

        /**
         * This is private, so code outside the class uses the error, info and warn factories,
         * which each fix the type; the enclosing class can still call it, as the two-argument add
         * method does.
         */
        private ValidationMessage(ValidationMessageType type, String message) {
            this.type = type;
            this.message = message;
        }

        public static ValidationMessage error(String message) {
            return new ValidationMessage(ValidationMessageType.ERROR, message);
        }

        public static ValidationMessage info(String message) {
            return new ValidationMessage(ValidationMessageType.INFO, message);
        }
        public static ValidationMessage warn(String message) {
            return new ValidationMessage(ValidationMessageType.WARN, message);
        }

        public ValidationMessageType getType() {
            return type;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "ValidationResult.ValidationMessage(type=" + this.getType() + ", message=" + this.getMessage() + ")";
        }
    }
}
