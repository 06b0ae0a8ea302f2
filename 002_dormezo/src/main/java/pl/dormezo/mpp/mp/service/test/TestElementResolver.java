package pl.dormezo.mpp.mp.service.test;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.util.EngineUtil;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.test.TestElementType;
import pl.dormezo.mpp.mp.test.TestElementUid;

/**
 * Tries to resolve test element name basing on its code.
 * Code can contain type of element (parameter, function) divided by @ sign, ex. PAR@P_PERSON_AGE.
 * If the typed element is not found in current user perspective, null is returned.
 * If there is no type, we try to resolve element by its name:
 * 1. If a function with such name exists (in current user perspective), function type is used.
 * 2. Otherwise, if a parameter with such name exists, parameter type is used.
 * 3. Otherwise the element is not recognized and null is returned.
 */
public class TestElementResolver {
    private static final Logger log = LoggerFactory.getLogger(TestElementResolver.class);

    private final Map<String, TestElementUid> cache = new HashMap<>();
    private final PerspectiveProvider perspectiveProvider;

    public TestElementResolver(PerspectiveProvider perspectiveProvider) {
        this.perspectiveProvider = perspectiveProvider;
    }

    public TestElementUid resolveType(String text) {
        // Results are cached per raw text, including the "@" prefix. The same code with and
        // without a type is cached separately.
        TestElementUid type = cache.get(text);
        if (type == null) {
            // here we don't override cached values
            type = resolve(text);
            cache.put(text, type);
        }
        return type;
    }

    public static TestElementUid decode(String text) {
        // The text must split into exactly two parts around '@', i.e. type then code. Anything
        // else throws.
        String[] typeName = EngineUtil.split(text, '@');
        if (typeName.length == 2) {
            TestElementType type = TestElementType.get(typeName[0]);
            String name = typeName[1];
            return new TestElementUid(type, name);
        }
        throw new HyperonRuntimeException("Inavalid test element pattern: " + text);
    }

    private TestElementUid resolve(String text) {
        TestElementType type = null;
        String name = text;

        // A typed text is trusted for its type but still has to exist in the current perspective.
        // If it does not, null is returned instead of guessing another type.
        if (text.contains("@")) {
            // here we need to decode uid
            TestElementUid decoded = decode(text);
            type = decoded.type();
            name = decoded.code();
        }

        if (type == TestElementType.PARAMETER && !foundParameter(name)) {
            log.warn("parameter not found in user's perspective: {}", name);
            return null;
        }
        if (type == TestElementType.FUNCTION && !foundFunction(name)) {
            log.warn("function not found in user's perspective: {}", name);
            return null;
        }

        // Untyped names are checked as functions first. A name that is both a function and a
        // parameter resolves to FUNCTION.
        if (type == null) {
            // here we need to discover type on our own
            if (foundFunction(name)) {
                log.trace("recognized {} as function", name);
                type = TestElementType.FUNCTION;
            } else if (foundParameter(name)) {
                log.trace("recognized {} as parameter", name);
                type = TestElementType.PARAMETER;
            } else {
                log.warn("element type not recognized: {}", text);
                return null;
            }
        }

        return new TestElementUid(type, name);
    }

    private boolean foundParameter(String code) {
        return perspectiveProvider.getParameter(code) != null;
    }

    private boolean foundFunction(String code) {
        return perspectiveProvider.getFunction(code) != null;
    }
}
