/*
 * Copies a function's formal argument between model and dto field by field: id, name, data type
 * and the specified class name. A shared instance is held statically and returned by getInstance,
 * though the class can also be created directly, as other converters do.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.mp.functions.FunctionFormalArgument;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;

/**
 * Converter responsible for conversion between function formal arguments&lt;-&gt; dto
 * <p/>
 */
public class FunctionFormalArgumentConverter extends AbstractModelConverter<FunctionFormalArgument, FunctionFormalArgumentDto> {
    private static final FunctionFormalArgumentConverter instance = new FunctionFormalArgumentConverter();

    public static FunctionFormalArgumentConverter getInstance() {
        return instance;
    }

    @Override
    public FunctionFormalArgument toModel(FunctionFormalArgumentDto dto) {
        FunctionFormalArgument ret = new FunctionFormalArgument();
        ret.setId(dto.getId());
        ret.setName(dto.getName());
        ret.setDataType(dto.getDataType());
        ret.setSpecifiedClassCanonicalName(dto.getSpecifiedClassCanonicalName());
        return ret;
    }

    @Override
    public FunctionFormalArgumentDto toDto(FunctionFormalArgument model) {
        // The dto takes data type and name through its constructor; id and class name are set
        // afterwards.
        FunctionFormalArgumentDto ret = new FunctionFormalArgumentDto(
                model.getDataType(),
                model.getName()
        );
        ret.setId(model.getId());
        ret.setSpecifiedClassCanonicalName(model.getSpecifiedClassCanonicalName());
        return ret;
    }
}
