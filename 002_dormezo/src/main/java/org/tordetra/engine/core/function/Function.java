/*
 * Named function record holding the function's name and its invoker type, both fixed at
 * construction.
 */
package org.tordetra.engine.core.function;

/**
 * A function known to the engine by name; its type names the invoker that runs it (e.g. "rhino",
 * "groovy"). Subclasses add the body and arguments.
 */
public class Function {

    private final String name;

    private final String type;

    public Function(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Function[" + name + ", " + type + "]";
    }
}
