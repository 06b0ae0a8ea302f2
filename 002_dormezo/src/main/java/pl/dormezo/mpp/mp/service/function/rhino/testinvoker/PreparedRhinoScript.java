/*
 * Keeps a copy of a script body, trimmed and rejoined with the platform line separator, and counts
 * its lines so callers can clamp error positions. An empty or blank body gives zero lines.
 * appendLine adds a counted line, while append adds raw text without a separator or a change to
 * the count.
 */
package pl.dormezo.mpp.mp.service.function.rhino.testinvoker;

import java.util.Scanner;

public class PreparedRhinoScript {

    private StringBuilder buffer;
    private int lineCount;

    public PreparedRhinoScript(String body) {
        parse(body);
    }

    public StringBuilder append(String value) {
        return buffer.append(value);
    }

    public StringBuilder appendLine(String line) {
        // The post-increment puts the separator before every line but the first: "a" then "b"
        // gives a, NL, b with a count of 2.
        if (lineCount++ > 0) {
            buffer.append(NL);
        }
        return buffer.append(line);
    }

    public String getBody() {
        return buffer.toString();
    }

    public int getLineCount() {
        return lineCount;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(buffer.length() + 128);
        sb.append("PreparedRhinoScript: (lines=").append(lineCount).append(") \n");
        sb.append("===\n").append(buffer).append("\n===");
        return sb.toString();
    }

    private void parse(String body) {
        int initialLength = body.length() + 16;
        buffer = new StringBuilder(initialLength);

        Scanner scanner = new Scanner(body.trim());

        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            appendLine(line);
        }

        scanner.close();
    }

    private static final String NL = System.getProperty("line.separator");

}
