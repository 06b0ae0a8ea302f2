/*
 * Static source check run as a unit test: it reads every Java file of both modules, strips
 * comments, and finds message calls, their key arguments and String constants with regular
 * expressions, then asks the real message classes for each key. Missing keys are gathered with the
 * first file that used them, so one failure lists every gap. The second test reads the superpack
 * step classes line by line and checks step descriptions and field help texts the same way.
 */
package pl.dormezo.mpp.ui;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Scans the main sources of 002 and 003 for the literal message keys that they hand to
 * pl.dormezo.mpp.ui.Messages and pl.dormezo.mpp.utils.Messages (directly, through a constant, as
 * both branches of a ternary, or through the small helpers that forward a key) and looks each one
 * up through those classes, which answer "!key!" for a key their bundle lacks.
 */
public class MessageKeysTest {

    /**
     * Group 1 is an explicit package, group 2 the "Messages." qualifier, group 3 the method and
     * group 4 the first argument up to a comma or closing bracket, with one level of nested
     * brackets allowed. The lookbehind skips calls such as foo.message(, so
     * Messages.message("a.b", x) gives "a.b" in group 4.
     */
    private static final Pattern CALL = Pattern.compile("(?<![\\w.])(?:pl\\.dormezo\\.mpp\\.(ui|utils)\\.)?(Messages\\s*\\.\\s*)?"
            + "(message|multiMessage|validationMessage|superpackMessage)\\s*\\(((?:[^(),;]|\\([^()]*\\))*)[,)]");
    /** Helpers that pass a literal key on to message(): list views, menu, labels, import composer. */
    private static final Pattern HELPER = Pattern.compile("\\b(?:getCaption|addSub|addLabels|addResourceMessage|addMessage)\\s*\\(([^;]*?)\\)");
    /**
     * A string literal with no escapes; group 1 is its content.
     */
    private static final Pattern LITERAL = Pattern.compile("\"([^\"\\\\]*)\"");
    /**
     * A dotted name of two parts or more, such as common.save, so helper arguments that are plain
     * words are not taken as keys.
     */
    private static final Pattern KEY = Pattern.compile("[A-Za-z][\\w-]*(\\.[\\w-]+)+");
    /**
     * Only String constants set to a single literal; group 1 is the name and group 2 the value.
     */
    private static final Pattern CONSTANT = Pattern.compile("static\\s+final\\s+String\\s+(\\w+)\\s*=\\s*\"([^\"]*)\"\\s*;");

    @Test
    public void everyLiteralKeyHasATextInItsBundle() throws IOException {
        // Works whether the tests run from the parent folder or from inside 003_dormezo.
        Path root = Files.isDirectory(Paths.get("003_dormezo")) ? Paths.get(".") : Paths.get("..");
        Map<Path, String> sources = new TreeMap<>();
        for (String module : new String[]{"002_dormezo", "003_dormezo"}) {
            try (Stream<Path> walk = Files.walk(root.resolve(module).resolve("src/main/java"))) {
                for (Path p : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".java"))::iterator) {
                    // Comments are removed before matching, so calls inside comments are not
                    // checked.
                    sources.put(p, new String(Files.readAllBytes(p), StandardCharsets.UTF_8).replaceAll("(?s)/\\*.*?\\*/|//[^\n]*", ""));
                }
            }
        }
        // String constants of all files (some keys are constants imported from another class);
        // a file's own constant wins over another file's one of the same name.
        Map<String, String> shared = new HashMap<>();
        // The first pass fills one map from all files; of two constants with the same name, the
        // later file in path order wins.
        sources.values().forEach(src -> constants(src, shared));
        Map<String, Path> missing = new TreeMap<>();
        int checked = 0;
        for (Map.Entry<Path, String> entry : sources.entrySet()) {
            Path file = entry.getKey();
            String src = entry.getValue();
            // Picks the Messages class for calls with no package: the utils one when the file
            // imports it or sits in its package, else the ui one.
            boolean utils = src.contains("import pl.dormezo.mpp.utils.Messages;") || src.contains("package pl.dormezo.mpp.utils;");
            // A copy of the shared map with this file's constants put in last, so they override.
            Map<String, String> constants = constants(src, new HashMap<>(shared));
            for (Matcher m = CALL.matcher(src); m.find(); ) {
                String method = m.group(3);
                boolean staticImport = src.matches("(?s).*import static pl\\.dormezo\\.mpp\\.\\w+\\.Messages\\." + method + ";.*");
                // A bare call with no "Messages." qualifier counts only when it is statically
                // imported; other methods that share the name are skipped.
                if (m.group(2) == null && !staticImport) {
                    continue;
                }
                // An explicit package decides first, then the source of the static import, then
                // the file's default; a static import from the ui class in a utils-package file
                // therefore looks up in the ui class.
                boolean fromUtils = m.group(1) != null ? "utils".equals(m.group(1))
                        : staticImport ? src.contains("import static pl.dormezo.mpp.utils.Messages." + method + ";") : utils;
                Function<String, String> lookup = lookup(method, fromUtils);
                // Arguments that give no literal key, such as variables or method calls, yield an
                // empty list and are not counted.
                for (String key : keys(m.group(4).trim(), constants)) {
                    checked++;
                    // A lacking key comes back as "!key!", for example "!common.save!", so
                    // equality with that form marks it missing.
                    if (lookup.apply(key).equals("!" + key + "!")) {
                        // putIfAbsent keeps the first file in path order that used the key.
                        missing.putIfAbsent((fromUtils ? "core " : "ui ") + method + ": " + key, file.getFileName());
                    }
                }
            }
            // Helper keys resolve through message() of the file's default class; every dotted
            // literal in the argument list is checked, and none of them adds to checked.
            for (Matcher h = HELPER.matcher(src); h.find(); ) {
                for (Matcher l = LITERAL.matcher(h.group(1)); l.find(); ) {
                    String key = l.group(1);
                    if (KEY.matcher(key).matches() && lookup("message", utils).apply(key).equals("!" + key + "!")) {
                        missing.putIfAbsent((utils ? "core " : "ui ") + "message: " + key, file.getFileName());
                    }
                }
            }
        }
        // Stops the scan from passing while finding almost nothing after a path or pattern change;
        // the count includes repeats of the same key.
        assertTrue("too few keys found: " + checked, checked > 1500);
        assertTrue("keys without a text (key=first file):\n" + missing, missing.isEmpty());
    }

    /**
     * Superpack export: each step (nested class of MppPack or Properties) has a description in both
     * superpack bundles, and each of its fields that DefaultBody shows has a help text under the key
     * DefaultBody.getKey builds ("<step>.<field>" for the field names several steps share).
     */
    @Test
    public void everySuperpackStepAndFieldHasAHelpText() throws IOException {
        Path root = Files.isDirectory(Paths.get("003_dormezo")) ? Paths.get(".") : Paths.get("..");
        Path xml = root.resolve("002_dormezo/src/main/java/pl/dormezo/mpp/ui/administration/superpack/xml");
        String body = new String(Files.readAllBytes(root.resolve(
                "003_dormezo/src/main/java/pl/dormezo/mpp/ui/administration/superpack/DefaultBody.java")), StandardCharsets.UTF_8);
        // The set of field names that DefaultBody prefixes with the step name; the test fails here
        // if DefaultBody stops declaring it in this form.
        Matcher unique = Pattern.compile("UNIQUE_FIELD_NAMES\\s*=\\s*Sets\\.newHashSet\\(([^)]*)\\)").matcher(body);
        assertTrue(unique.find());
        Map<String, Path> missing = new TreeMap<>();
        for (String file : new String[]{"MppPack.java", "Properties.java"}) {
            String step = null;
            for (String line : Files.readAllLines(xml.resolve(file))) {
                // Step classes are recognized by exactly four spaces of indent and fields by
                // eight, so the scan depends on how the files are formatted.
                Matcher c = Pattern.compile("^    public static class (\\w+)").matcher(line);
                Matcher f = Pattern.compile("^        (?:protected|private) [^(=]*\\s(\\w+);").matcher(line);
                if (c.find()) {
                    step = c.group(1);
                    // A step needs its description in both bundles, a field only in the ui one.
                    if (Messages.superpackMessage(step).startsWith("!")
                            || pl.dormezo.mpp.utils.Messages.superpackMessage(step).startsWith("!")) {
                        missing.put(step, xml.resolve(file));
                    }
                } else if (f.find() && step != null && !f.group(1).matches("serialVersionUID|value|filter")) {
                    // Shared names take the step as prefix: if "code" is in the set, field code of
                    // step LoadDomain looks up LoadDomain.code; other fields use the bare name.
                    String key = unique.group(1).contains("\"" + f.group(1) + "\"") ? step + "." + f.group(1) : f.group(1);
                    if (Messages.superpackMessage(key).startsWith("!")) {
                        missing.put(key, xml.resolve(file));
                    }
                }
            }
        }
        assertTrue("superpack keys without a text: " + missing, missing.isEmpty());
    }

    private static Map<String, String> constants(String src, Map<String, String> into) {
        for (Matcher c = CONSTANT.matcher(src); c.find(); ) {
            into.put(c.group(1), c.group(2));
        }
        return into;
    }

    /** The literal key(s) of a first argument: "a" + "b", cond ? "a" : "b", or a String constant. */
    private static List<String> keys(String arg, Map<String, String> constants) {
        // A bare constant name is tried before any literal parsing and must equal the trimmed
        // argument exactly.
        if (constants.containsKey(arg)) {
            return List.of(constants.get(arg));
        }
        Matcher l = LITERAL.matcher(arg);
        // Only literals joined by + pass: "a." + "b" gives a.b, while a literal joined with a
        // variable fails the pattern and falls through.
        if (arg.matches("(\\s*\"[^\"]*\"\\s*\\+?)+")) {
            StringBuilder key = new StringBuilder();
            while (l.find()) {
                key.append(l.group(1));
            }
            return List.of(key.toString());
        }
        // Both branches of a ternary are returned; with a + present the key cannot be known, so
        // none is.
        if (arg.contains("?") && !arg.contains("+")) {
            return l.results().map(r -> r.group(1)).collect(Collectors.toList());
        }
        return List.of();
    }

    private static Function<String, String> lookup(String method, boolean fromUtils) {
        switch (method) {
            case "validationMessage":
                // validationMessage is always looked up in the ui class, whatever the file
                // imports.
                return Messages::validationMessage;
            case "superpackMessage":
                return fromUtils ? pl.dormezo.mpp.utils.Messages::superpackMessage : Messages::superpackMessage;
            default:
                return fromUtils ? pl.dormezo.mpp.utils.Messages::message : Messages::message;
        }
    }
}
