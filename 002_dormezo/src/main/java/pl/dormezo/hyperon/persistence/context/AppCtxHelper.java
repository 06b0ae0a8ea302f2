/*
 * Splits a context path at its first dot outside square brackets. Both public methods rest on
 * firstSeparator and differ only in which side of that dot they keep.
 */
package pl.dormezo.hyperon.persistence.context;

/**
 * Splits context paths such as "policy.risks[0].premium" into their dot-separated tokens. A dot
 * inside an index ("risks[code='a.b']") does not split.
 */
public final class AppCtxHelper {

    private AppCtxHelper() {
    }

    /**
     * @return the first token: "policy" for "policy.risks[0].premium", the whole path when it has
     *         no separating dot
     */
    public static String getFirstToken(String path) {
        int dot = firstSeparator(path);
        return dot < 0 ? path : path.substring(0, dot);
    }

    /**
     * @return the path without its first token: "risks[0].premium" for "policy.risks[0].premium",
     *         "" when the path has a single token
     */
    public static String skipFirstToken(String path) {
        int dot = firstSeparator(path);
        return dot < 0 ? "" : path.substring(dot + 1);
    }

    /**
     * Counts bracket depth, ignoring a ']' that has no open '['. The result is -1 when no dot sits
     * at depth 0, for example for "" or "risks[a.b]". For "a." it is 1, so the rest is empty.
     */
    private static int firstSeparator(String path) {
        int depth = 0;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']' && depth > 0) {
                depth--;
            } else if (c == '.' && depth == 0) {
                return i;
            }
        }
        return -1;
    }
}
