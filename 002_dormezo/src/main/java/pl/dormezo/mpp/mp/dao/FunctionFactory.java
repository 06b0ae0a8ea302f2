/*
 * Builds function implementation DTOs, choosing RhinoFunctionDto or GroovyFunctionDto by
 * FunctionType. LoaderJdbcDao calls the package-private six-argument createFunction once per
 * loaded function row. That overload fills the id, body and arguments, and throws
 * IllegalStateException for any other type. The public overloads create a DTO with only a name,
 * optionally set a body, and for any other type log the known types and throw
 * UnknownFunctionTypeException.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.mpp.exception.function.UnknownFunctionTypeException;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.function.GroovyFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;

public class FunctionFactory {

    private static final Logger LOG = LoggerFactory.getLogger(FunctionFactory.class);

    /**
     * Private constructor, since only the static methods are used.
     */
    private FunctionFactory() {}

    /**
     * A null type also reaches the exception branch, because RHINO.equals(null) and
     * GROOVY.equals(null) are both false.
     */
    static FunctionImplDto createFunction(FunctionType type, String fname, int implId, String body, String args, Collection<FunctionFormalArgumentDto> formalArgs) {
        if (FunctionType.RHINO.equals(type)) {
            return createRhinoFunction(fname, implId, body, args, formalArgs);
        } else if (FunctionType.GROOVY.equals(type)) {
            return createGroovyFunction(fname, implId, body, args, formalArgs);
        } else {
            throw new IllegalStateException("unknown function impl type: " + type);
        }
    }

    /**
     * The type dispatch happens before the body is set, so an unknown type throws without touching
     * the body.
     */
    public static FunctionImplDto createFunction(FunctionType type, String fname, String body) {
        FunctionImplDto function = createFunction(type, fname);
        function.setBody(body);
        return function;
    }

    public static FunctionImplDto createFunction(FunctionType type, String fname) {
        FunctionImplDto function;
        if (FunctionType.RHINO.equals(type)) {
            function = new RhinoFunctionDto(fname);
        } else if (FunctionType.GROOVY.equals(type)) {
            function = new GroovyFunctionDto(fname);
        } else {
            LOG.error("Unknown function type: {}. Known function types are: {}, {}", type, FunctionType.GROOVY, FunctionType.RHINO);
            throw new UnknownFunctionTypeException(type);
        }
        return function;
    }

    private static RhinoFunctionDto createRhinoFunction(String name, int implId, String body, String args, Collection<FunctionFormalArgumentDto> formalArgs) {
        RhinoFunctionDto rf = new RhinoFunctionDto(name);
        rf.setId(implId);
        rf.setBody(body);
        // Structured formal arguments take precedence over the raw args text, which is stored only
        // when formalArgs is null or empty. A non-empty collection is copied into a new ArrayList,
        // so the DTO does not hold the caller's collection.
        if (formalArgs == null || formalArgs.isEmpty()) {
            rf.setArguments(args);
        } else {
            rf.setArguments(new ArrayList<>(formalArgs));
        }
        return rf;
    }

    private static GroovyFunctionDto createGroovyFunction(String name, int implId, String body, String args, Collection<FunctionFormalArgumentDto> formalArgs) {

        GroovyFunctionDto rf = new GroovyFunctionDto(name);
        rf.setId(implId);
        rf.setBody(body);
        // Same precedence as the Rhino builder: for example, two formal arguments give a
        // two-element list and the args text is ignored.
        if (formalArgs == null || formalArgs.isEmpty()) {
            rf.setArguments(args);
        } else {
            rf.setArguments(new ArrayList<>(formalArgs));
        }
        return rf;
    }
}
