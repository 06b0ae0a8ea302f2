/*
 * Abstract base for the script function DTOs. It adds a numeric id to the engine's Function and
 * declares the argument, body, summary, copy and digest operations that each script kind
 * implements. Subclasses pass their type string to the base constructor, and toString reports that
 * type.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import java.util.ArrayList;
import java.util.List;

import org.tordetra.engine.core.function.Function;

import pl.dormezo.mpp.exception.function.UnknownFunctionTypeException;

/**
 * Klasa bazowa dla implementacji funkcji.
 *
 */
public abstract class FunctionImplDto extends Function {

    protected int id;
    
    public FunctionImplDto() {
        super(null, null);
    }

    public FunctionImplDto(String name, String type) {
        super(name, type);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Subclasses call this from copy() on the newly built target so that the id survives the copy.
     * It is the only field handled here.
     */
    protected void copyBasicFields(FunctionImplDto dto) {
        dto.setId(id);
    }

    public abstract String getInfo();
    public abstract FunctionImplDto copy();

    public abstract List<FunctionFormalArgumentDto> args();
    public abstract FunctionImplDto withArg(FunctionFormalArgumentDto arg);
    public abstract FunctionImplDto withArgs(Iterable<FunctionFormalArgumentDto> args);

    public abstract String body();
    public abstract void setBody(String body);

    @Override
    public String toString() {
        return getType();
    }

    public abstract List<String> getDataToDigest();

    /**
     * Only Rhino and Groovy implementations are recognised, and any other implementation class
     * raises UnknownFunctionTypeException. The result is a new list, so changing it does not
     * change the DTO's own arguments.
     */
    public static List<FunctionFormalArgumentDto> getArguments(FunctionDto function) {
        List<FunctionFormalArgumentDto> ret = new ArrayList<>();
        FunctionImplDto impl = function.getImpl();
        if (impl instanceof RhinoFunctionDto) {
            ret.addAll(((RhinoFunctionDto) impl).getArguments());
        } else if (impl instanceof GroovyFunctionDto) {
            ret.addAll(((GroovyFunctionDto) impl).getArguments());
        } else {
            throw new UnknownFunctionTypeException(impl.getClass(), impl.getType());
        }
        return ret;
    }
}
