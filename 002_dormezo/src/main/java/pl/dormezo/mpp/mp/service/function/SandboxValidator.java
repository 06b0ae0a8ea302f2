/*
 * Scans a function body line by line for calls on the ctx object and records errors and warnings
 * in a ValidationResult, each tagged with the line it came from. Allowed method names, and the
 * allowed and discouraged path types per method, are read once by reflection from HyperonContext's
 * public methods and the CtxPathParam on their first parameter. For each call found, the method
 * name is checked first, then the path syntax via SandboxPathAnalyser, then the path's resolved
 * types against the method's sets. The line count is stored in the result at the end.
 */
package pl.dormezo.mpp.mp.service.function;

import com.google.common.collect.HashMultimap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.tordetra.engine.annotated.annotations.CtxPathParam;
import org.tordetra.engine.annotated.annotations.CtxPathParam.CtxAttrType;

import pl.dormezo.hyperon.runtime.core.HyperonContext;
import pl.dormezo.mpp.mp.service.sonar.context.CtxModel;

/**
 * Check if a function can be executed in sandbox mode (execute validation rules).
 */
public class SandboxValidator implements FunctionBodyValidator {

    private static final Pattern CTX_PATTERN;

    private static final String CTX_IDENTIFIER = "ctx";

    private static final Set<String> allowedMethods = new HashSet<>();

    private static final HashMultimap<String, CtxAttrType> allowedPathTypes = HashMultimap.create();

    private static final HashMultimap<String, CtxAttrType> unrecommendedPathTypes = HashMultimap.create();

    static {
        // matches ctx method calls, capturing the method name and its first argument

        String identifierRegex = "[\\p{L}_$][\\p{L}\\p{N}_$]*";
        // Each # becomes optional whitespace and M the identifier pattern, so group 1 is the
        // method name and group 2 the first argument, taken lazily up to the first comma or
        // closing parenthesis; e.g. ctx?.getNumber( 'a.b' , 2) yields getNumber and 'a.b'.
        String regex = "ctx#\\??#\\.#(M)#\\(#(.*?)#[,\\)]"
                .replaceAll("#", "\\\\s*")
                .replace("M", identifierRegex);

        CTX_PATTERN = Pattern.compile(regex);

        // collecting allowed methods and paths for ctx

        Set<String> hasUnrecommended = new HashSet<>();

        // Methods inherited from Object are excluded by name, so any HyperonContext overload
        // sharing such a name is excluded too.
        Set<String> excludedMethods = Arrays.stream(Object.class.getMethods())
                .map(m -> m.getName())
                .collect(Collectors.toSet());

        Arrays.stream(HyperonContext.class.getMethods())
                .filter(m -> !excludedMethods.contains(m.getName()))
                .peek(m -> allowedMethods.add(m.getName()))
                .forEach(m -> Arrays.stream(m.getParameterAnnotations())
                        .limit(1)
                        .flatMap(Arrays::stream)
                        .filter(annotation -> annotation instanceof CtxPathParam)
                        .map(annotation -> (CtxPathParam) annotation)
                        .forEach(annotation -> {
                            // Allowed types are unioned over all overloads of a method name, while
                            // discouraged types are intersected: the first annotated overload
                            // seeds the set and later ones retain only shared entries. With
                            // overloads discouraging {A, B} and {B}, only B remains; retainAll
                            // works because Guava's get returns a live view.
                            allowedPathTypes.putAll(m.getName(), Arrays.asList(annotation.allowed()));
                            if (hasUnrecommended.contains(m.getName())) {
                                unrecommendedPathTypes.get(m.getName())
                                        .retainAll(Arrays.asList(annotation.unrecommended()));
                            } else {
                                hasUnrecommended.add(m.getName());
                                unrecommendedPathTypes.putAll(m.getName(), Arrays.asList(annotation.unrecommended()));
                            }
                        })
                );
    }

    /**
     * Per-run state: result and lineNo are overwritten by each validateAndDecorate call and read
     * by addError and addWarning.
     */
    private ValidationResult result;

    private final SandboxPathAnalyser sandboxPathAnalyser;

    private final String body;

    private final String profile;

    private int lineNo;

    public SandboxValidator(String body, String profile, Collection<CtxModel> ctxAccessModels) {
        this.body = body;
        this.profile = profile;
        this.sandboxPathAnalyser = new SandboxPathAnalyser(ctxAccessModels);
    }

    /**
     * Parses the function body.
     */
    @Override
    public ValidationResult validateAndDecorate(ValidationResult resultToDecorate) {
        this.result = resultToDecorate;
        parse(body);
        return result;
    }

    private void parse(String body) {
        // A blank body gets one error at the current lineNo, which is 0 on a fresh instance, and
        // the line count is left unset.
        if (StringUtils.isBlank(body)) {
            addError("Function without body");
            return;
        }

        try (Scanner scanner = new Scanner(body)) {
            lineNo = 0;
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                ++lineNo;

                checkContextUsage(line);
            }
        }

        // After the loop lineNo equals the number of lines, e.g. 3 for a three-line body.
        result.setLinesOfCode(lineNo);
    }

    public static Set<ContextUsage> parseContextUsages(String line) {
        // A cheap substring test that skips the regex for lines without ctx.
        if (!line.contains(CTX_IDENTIFIER)) {
            return Collections.emptySet();
        }

        // ContextUsage does not override equals or hashCode, so identical calls on one line are
        // each kept, in unspecified order.
        Set<ContextUsage> usages = new HashSet<>();
        Matcher m = CTX_PATTERN.matcher(line);

        while (m.find()) {
            usages.add(new ContextUsage(m.group(1), m.group(2)));
        }

        return usages;
    }

    private void checkContextUsage(String line) {
        parseContextUsages(line).forEach(u -> checkUsage(u.getMethod(), u.getPath()));
    }

    /**
     * Verifies correctness of <code>ctx</code> method call syntax. If some error is found then its added to
     * the validation result.
     */
    private void checkUsage(String method, String path) {
        // The path is checked only when the method is valid, so an unknown method with a malformed
        // path reports just the method error.
        if (isCorrectContextMethod(method) && isCorrectSyntax(path)) {
            checkPathForMethod(method, path);
        }
    }

    private boolean isCorrectSyntax(String path) {
        if (SandboxPathAnalyser.isCorrectSyntax(path)) {
            return true;
        }
        addError("Invalid context path syntax in '" + path + "'");
        return false;
    }

    private boolean isCorrectContextMethod(String method) {
        // Checked before the allowed set, so getNum gets the deprecation message whether or not
        // HyperonContext declares it.
        if (method.equals("getNum")) {
            addError("Deprecated method ctx.getNum - use ctx.getNumber");
            return false;
        }
        if (!allowedMethods.contains(method)) {
            addError("Unknown method ctx." + method);
            return false;
        }
        return true;
    }

    /**
     * Checks context path to see if its suitable for the given method. If not, appropriate message is added
     * to the result.
     */
    private void checkPathForMethod(String method, String path) {
        Set<CtxAttrType> correctPathTypes = allowedPathTypes.get(method);

        // Methods whose first parameter has no CtxPathParam have no allowed types, and their paths
        // are not type-checked.
        if (correctPathTypes.isEmpty()) {
            return;
        }

        Set<CtxAttrType> pathTypes = sandboxPathAnalyser.findCtxAttrTypes(path);

        if (pathTypes.isEmpty()) {
            addError(unknownPropertyMessage(path));
        } else if (Collections.disjoint(pathTypes, correctPathTypes)) {
            addError(getIncorrectPathTypeMessage(method, path, pathTypes, correctPathTypes));
        } else if (unrecommendedPathTypes.get(method).containsAll(pathTypes)) {
            addWarning(getDiscouragedPathTypeMessage(method, path, pathTypes));
        }
    }

    private String unknownPropertyMessage(String path) {
        return "Unknown context property '" + path + "'"
                + (profile == null ? "" : " for profile '" + profile + "'");
    }

    private String getIncorrectPathTypeMessage(String method, String path, Set<CtxAttrType> pathTypes,
                                               Set<CtxAttrType> correctPathTypes) {
        return "Method '" + method + "' applied to property '" + path + "' "
                + (pathTypes.size() == 1 ? "which resolves to value type: " : "which resolves to value types: ")
                + getSeparatedListOfPaths(pathTypes) + "; allowed "
                + (correctPathTypes.size() == 1 ? "type is: " : "types are: ")
                + getSeparatedListOfPaths(correctPathTypes);
    }

    private String getDiscouragedPathTypeMessage(String method, String path, Set<CtxAttrType> pathTypes) {
        return "Method '" + method + "' applied to property '" + path + "' "
                + (pathTypes.size() == 1 ? "of type: " : "resolving to types: ")
                + getSeparatedListOfPaths(pathTypes) + " - possibility of an error";
    }

    private String getSeparatedListOfPaths(Collection<CtxAttrType> paths) {
        return paths.stream().map(pathType -> pathType.getDescription()).collect(Collectors.joining(", "));
    }

    private void addError(String message) {
        result.addError(message, lineNo);
    }

    private void addWarning(String message) {
        result.addWarning(message, lineNo);
    }


    public static class ContextUsage {
        private String method;
        private String path;

        public ContextUsage(String method, String path) {
            // Quote stripping runs on the trimmed text, single quotes first, so an argument of
            // '"a.b"' ends as a.b; quotes not present on both ends are kept.
            this.method = method.trim();
            this.path = path.trim();

            stripQuotation("'");
            stripQuotation("\"");
        }

        public String getMethod() {
            return method;
        }

        public String getPath() {
            return path;
        }

        /**
         * Strips quotes and cleans up path
         */
        private void stripQuotation(String q) {
            if (path.startsWith(q) && path.endsWith(q)) {
                path = path.substring(1, path.length() - 1);
            }
        }
    }
}
