/*
 * Checks the textual syntax of context paths and asks every supplied context model which attribute
 * types a path resolves to, merging their answers into one set. The syntax check is static and
 * needs no model, while the type lookups use the model collection given at construction; with no
 * models they return an empty set.
 */
package pl.dormezo.mpp.mp.service.function;

import java.util.Collection;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.tordetra.engine.annotated.annotations.CtxPathParam;

import pl.dormezo.mpp.mp.service.sonar.context.CtxModel;

/**
 *
 * Analyzes sandbox paths in order to find the {@link CtxPathParam.CtxAttrType} a context path leads to.
 */
public class SandboxPathAnalyser {

    private static final Pattern PATH_PATTERN;

    static {
        // Each dot-separated token is an identifier starting with a letter or underscore,
        // optionally followed by one bracketed selector. The whole string must match, so
        // "policy.risks[0].premium" passes while "policy..premium" or "1abc" fails.
        String tokenName = "[\\p{L}_][\\p{L}\\p{N}_]*"; // identifier
        String collectionSelector = "\\[[^]]*\\]";
        String token = "<tokenName>(<collectionSelector>)?".replace("<tokenName>", tokenName)
                .replace("<collectionSelector>", collectionSelector);
        String path = "<token>(\\.<token>)*".replace("<token>", token);
        PATH_PATTERN = Pattern.compile(path);
    }

    public static boolean isCorrectSyntax(String path) {
        return PATH_PATTERN.matcher(path).matches();
    }

    private Collection<CtxModel> ctxAccessModels;

    public SandboxPathAnalyser(Collection<CtxModel> ctxAccessModels) {
        this.ctxAccessModels = ctxAccessModels;
    }

    /**
     * Searches &amp; returns set of types that the path leads to.
     */
    public Set<CtxPathParam.CtxAttrType> findCtxAttrTypes(String path) {
        return ctxAccessModels.stream()
                .flatMap(m -> m.findCtxAttrTypes(path).stream())
                .collect(Collectors.toSet());
    }

    public Set<CtxPathParam.CtxAttrType> findCtxAttrTypesFromRoot(String pathFromRoot) {
        return ctxAccessModels.stream()
                .flatMap(m -> m.findCtxAttrTypesFromRoot(pathFromRoot).stream())
                .collect(Collectors.toSet());
    }

}
