/*
 * Carries the outcome of validating extension component details: an OK or ERROR status fixed at
 * creation, plus a list of messages. Instances come only from the two factory methods. The message
 * methods change the same object and return it, so calls can be chained after a factory call.
 * Equality and hash use both the status and the messages.
 */
package pl.dormezo.mpp.ui.extension.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public class ValidationResult {

    private Status status;
    private Collection<String> messages = new ArrayList<>();

    private ValidationResult(Status status) {
        this.status = status;
    }

    public boolean isOk() {
        return Status.OK == status;
    }

    public Collection<String> getMessages() {
        return messages;
    }

    public static ValidationResult createOkResult() {
        return new ValidationResult(Status.OK);
    }

    public static ValidationResult createErrorResult() {
        return new ValidationResult(Status.ERROR);
    }

    public ValidationResult withMessage(String message) {
        messages.add(message);
        return this;
    }

    public ValidationResult withMessages(Collection<String> messages) {
        // Replaces the list instead of appending to it, and keeps the caller's collection itself,
        // so later addMessage or withMessage calls write into that collection.
        this.messages = messages;
        return this;
    }

    public void addMessage(String message) {
        messages.add(message);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ValidationResult that = (ValidationResult) o;
        return status == that.status &&
                Objects.equals(messages, that.messages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, messages);
    }

    private enum Status {
        OK, ERROR
    }
}
