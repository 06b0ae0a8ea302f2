/*
 * Immutable description of one Rhino-backed function: the engine's Function base gets the name and
 * the Rhino type code, and this class keeps the ids, the argument list and the script body.
 */
package pl.dormezo.hyperon.runtime.model;

import org.tordetra.engine.core.function.Function;

import lombok.Getter;
import pl.dormezo.hyperon.runtime.function.FunctionType;

/**
 * A Rhino function implementation as the invoker runs it: the body, and the names of its formal
 * arguments as a comma-separated list. Compiled bodies are cached by implementation id.
 */
@Getter
public class MpRhinoFunction extends Function {

    private final int id;
    private final int implId;
    private final String args;
    private final String body;

    public MpRhinoFunction(int id, int implId, String name, String args, String body) {
        // The type code always comes from FunctionType.RHINO, so every instance reports the Rhino
        // function type.
        super(name, FunctionType.RHINO.code());
        this.id = id;
        this.implId = implId;
        this.args = args;
        this.body = body;
    }

    @Override
    public String toString() {
        return "RhinoFunction[" + getName() + ", impl=" + implId + "]";
    }
}
