/*
 * Wraps a Groovy function as an engine Function with the GROOVY type code. Every field is final
 * and set once in the constructor, and Lombok adds only getters.
 */
package pl.dormezo.hyperon.runtime.model;

import org.tordetra.engine.core.function.Function;

import lombok.Getter;
import pl.dormezo.hyperon.runtime.function.FunctionType;

/**
 * A Groovy function implementation as the invoker runs it: the body, and the names of its formal
 * arguments as a comma-separated list. Compiled bodies are cached by implementation id.
 */
@Getter
public class MpGroovyFunction extends Function {

    private final int id;
    private final int implId;
    private final String args;
    private final String body;

    public MpGroovyFunction(int id, int implId, String name, String args, String body) {
        super(name, FunctionType.GROOVY.code());
        this.id = id;
        this.implId = implId;
        this.args = args;
        this.body = body;
    }

    @Override
    public String toString() {
        // Shows the name and implementation id, but not the body.
        return "GroovyFunction[" + getName() + ", impl=" + implId + "]";
    }
}
