/*
 * Turns Groovy source text into Script subclasses through one GroovyClassLoader and remembers up
 * to 256 of them, keyed by the text. compile looks the text up first and parses only on a miss.
 * validate runs compile without a function name and turns compilation exceptions into message
 * lists, so a validated text is already cached for a later compile. fileName gives every parsed
 * text a fresh numbered file name.
 */
package pl.dormezo.hyperon.runtime.function.groovy.shell;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.messages.ExceptionMessage;
import org.codehaus.groovy.control.messages.Message;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import groovy.lang.Script;

/**
 * Compiles Groovy function bodies into script classes. The classes of the last compiled texts are
 * kept, so that compiling (or validating) a text already compiled costs nothing and loads no new
 * class.
 */
public class CachedGroovyShell {

    private static final int CACHE_SIZE = 256;

    private static final String CODE_BASE = "/groovy/function";

    private final GroovyClassLoader classLoader;

    /**
     * Access-ordered LinkedHashMap: each get moves the text to the young end, and a put that makes
     * the size 257 drops the least recently used text. The synchronized wrapper makes each get and
     * each put atomic on its own.
     */
    private final Map<String, Class<? extends Script>> classes = Collections.synchronizedMap(
            new LinkedHashMap<String, Class<? extends Script>>(16, 0.75f, true) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Class<? extends Script>> eldest) {
                    return size() > CACHE_SIZE;
                }
            });

    /**
     * Guarded by the lock of fileName; it numbers the file names so that no two parsed classes
     * share one.
     */
    private int counter;

    public CachedGroovyShell() {
        CompilerConfiguration config = new CompilerConfiguration();
        config.setScriptBaseClass(Script.class.getName());
        this.classLoader = new GroovyClassLoader(getClass().getClassLoader(), config);
    }

    /**
     * @return the compilation errors of the text; empty when it compiles
     */
    public List<? extends Message> validate(String scriptText) {
        try {
            compile(scriptText, null);
            return Collections.emptyList();
        } catch (MultipleCompilationErrorsException e) {
            return e.getErrorCollector().getErrors();
        } catch (CompilationFailedException e) {
            return Collections.singletonList(new ExceptionMessage(e, true, null));
        }
    }

    /**
     * Compiles the text into a script class.
     *
     * @param name name of the function, part of the class's file name; null for a validation
     * @throws CompilationFailedException when the text does not compile
     */
    @SuppressWarnings("unchecked")
    public Class<? extends Script> compile(String scriptText, String name) {
        String text = scriptText == null ? "" : scriptText;
        Class<? extends Script> compiled = classes.get(text);
        if (compiled == null) {
            GroovyCodeSource source = new GroovyCodeSource(text, fileName(name), CODE_BASE);
            // Reuse of parsed classes is left to the classes map, not to the class loader.
            source.setCachable(false);
            compiled = (Class<? extends Script>) classLoader.parseClass(source, false);
            classes.put(text, compiled);
        }
        return compiled;
    }

    /**
     * @return a unique script file name for the function, e.g. "Function_tariff_premium_12.groovy"
     */
    private synchronized String fileName(String name) {
        String base = name == null ? "validation" : name.replaceAll("[^A-Za-z0-9_]", "_");
        return "Function_" + base + "_" + (++counter) + ".groovy";
    }
}
