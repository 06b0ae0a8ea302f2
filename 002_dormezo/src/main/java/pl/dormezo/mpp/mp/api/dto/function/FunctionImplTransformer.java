/*
 * Converts a function implementation DTO between the Groovy and Rhino kinds. It moves the name,
 * arguments and body into a new DTO of the target kind and then restores the id. Only the two
 * cross conversions are allowed, so asking for the kind the DTO already has throws
 * IllegalArgumentException.
 */
package pl.dormezo.mpp.mp.api.dto.function;

/**
 * See {@link FunctionImplDto} and its subclassess
 *
 */
public class FunctionImplTransformer {

    public static FunctionImplDto toType(FunctionImplDto prevImplDto, pl.dormezo.hyperon.runtime.function.FunctionType targetType) {
        FunctionImplDto targetImplDto = transformContent(prevImplDto, targetType);
        // transformContent builds the DTO from the name alone, which leaves the id at 0, so the
        // old id is copied here.
        targetImplDto.setId(prevImplDto.getId());
        return targetImplDto;
    }

    private static FunctionImplDto transformContent(FunctionImplDto prevImplDto, pl.dormezo.hyperon.runtime.function.FunctionType targetType) {
        if (pl.dormezo.hyperon.runtime.function.FunctionType.GROOVY.equals(targetType) && prevImplDto instanceof RhinoFunctionDto) {
            RhinoFunctionDto prevRhinoImpl = (RhinoFunctionDto) prevImplDto;
            GroovyFunctionDto targetImplDto = new GroovyFunctionDto(prevImplDto.getName());
            // The argument list object itself is handed over, so the old and new DTOs share it.
            // Arguments are set before the body so that the new summary includes them.
            targetImplDto.setArguments(prevRhinoImpl.getArguments());
            targetImplDto.setBody(prevRhinoImpl.getBody());
            return targetImplDto;
        } else if (pl.dormezo.hyperon.runtime.function.FunctionType.RHINO.equals(targetType) && prevImplDto instanceof GroovyFunctionDto) {
            GroovyFunctionDto prevGroovyImpl = (GroovyFunctionDto) prevImplDto;
            RhinoFunctionDto targetImplDto = new RhinoFunctionDto(prevImplDto.getName());
            targetImplDto.setArguments(prevGroovyImpl.getArguments());
            targetImplDto.setBody(prevGroovyImpl.getBody());
            return targetImplDto;
        } else {
            throw new IllegalArgumentException("Transformation from "+prevImplDto.getClass().getSimpleName()+" to type "+targetType+" not allowed");
        }
    }

}
