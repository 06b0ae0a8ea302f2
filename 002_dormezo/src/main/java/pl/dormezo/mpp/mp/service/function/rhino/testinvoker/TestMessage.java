/*
 * Holds one immutable message of a trial run, pairing a TestMessageType with its text; toString
 * prints the type, a colon and the text.
 */
package pl.dormezo.mpp.mp.service.function.rhino.testinvoker;

import lombok.Getter;

/**
 * One message of a function's trial run: its severity and text.
 */
@Getter
public class TestMessage {

    private final TestMessageType type;

    private final String message;

    public TestMessage(TestMessageType type, String message) {
        this.type = type;
        this.message = message;
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }
}
