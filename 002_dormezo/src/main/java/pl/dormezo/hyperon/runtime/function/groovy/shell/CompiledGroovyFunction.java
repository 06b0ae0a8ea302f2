/*
 * Immutable holder that pairs an implementation id with the script class compiled for it and that
 * class's file name. Lombok's Getter generates the getters, and GroovyFunctionInvoker uses
 * getCompiled to create each call's script.
 */
package pl.dormezo.hyperon.runtime.function.groovy.shell;

import groovy.lang.Script;
import lombok.Getter;

/**
 * A Groovy function body compiled to a script class, kept by its implementation id.
 */
@Getter
public class CompiledGroovyFunction {

    private final int implId;

    /**
     * Name the body was compiled under; stack traces of the function name it.
     */
    private final String fileName;

    private final Class<? extends Script> compiled;

    public CompiledGroovyFunction(int implId, String fileName, Class<? extends Script> compiled) {
        this.implId = implId;
        this.fileName = fileName;
        this.compiled = compiled;
    }

    @Override
    public String toString() {
        return "CompiledGroovyFunction[#" + implId + ", " + fileName + "]";
    }
}
