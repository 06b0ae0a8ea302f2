/*
 * An immutable pair of level and text. Lombok generates the getters, plus equals and hashCode over
 * both fields, which is what lets a set drop repeats.
 */
package pl.dormezo.mpp.imports;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * One problem found while validating an imported XML file. The level names what was checked (for
 * example "XML", "TYPE", "ELEMENT"), the message says what is wrong. Messages are kept in sets, so
 * two with the same level and text count once.
 */
@Getter
@EqualsAndHashCode
public class XMLValidationMessage {

    private final String level;
    private final String message;

    public XMLValidationMessage(String level, String message) {
        this.level = level;
        this.message = message;
    }

    /**
     * Level and message in one line, e.g. "ELEMENT: element X occurs more than once".
     */
    public String fullMessage() {
        // Plain concatenation, so a null level or message prints as the word null.
        return level + ": " + message;
    }

    @Override
    public String toString() {
        return fullMessage();
    }
}
