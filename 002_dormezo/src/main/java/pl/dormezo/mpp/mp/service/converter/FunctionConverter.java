/*
 * Converts functions between model and dto, together with their categories, region version, region
 * and a Rhino or Groovy script implementation. Toward the dto the implementation type is chosen by
 * its code and arguments go out in a new or legacy format; toward the model it is chosen by dto
 * class, arguments get cleared ids and the region version is loaded through the dao. sync rewrites
 * an existing function from a dto instead of building a new one.
 */
package pl.dormezo.mpp.mp.service.converter;

import java.util.HashSet;
import java.util.Set;

import org.tordetra.engine.core.context.ParamContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.mpp.dao.region.RegionVersionDao;
import pl.dormezo.mpp.domain.mp.Category;
import pl.dormezo.mpp.domain.mp.Function;
import pl.dormezo.mpp.domain.mp.FunctionImpl;
import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.domain.mp.functions.FunctionFormalArgument;
import pl.dormezo.mpp.domain.mp.functions.GroovyFunction;
import pl.dormezo.mpp.domain.mp.functions.RhinoFunction;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.exception.function.UnknownFunctionTypeException;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.function.GroovyFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

/**
 * Converter between function hierarchy model &lt;-&gt; dto
 * <p/>
 */
@Component
public class FunctionConverter extends AbstractModelConverter<Function, FunctionDto> {
    /**
     * The four helper converters are plain objects made together with this one; only the dao below
     * is injected.
     */
    private CategoryConverter categoryConverter = new CategoryConverter();
    private RegionConverter regionConverter = new RegionConverter();
    private RegionVersionConverter regionVersionConverter = new RegionVersionConverter();
    private FunctionFormalArgumentConverter argumentConverter = new FunctionFormalArgumentConverter();

    @Autowired
    private RegionVersionDao regionVersionDao;

    @Override
    public FunctionDto toDto(Function model) {
        // The id and last update go into the dto here, but toModel reads neither back.
        FunctionDto dto = new FunctionDto(model.getId(), model.getName(), model.getType());
        dto.setLastUpdate(model.getLastUpdate());
        dto.setArchive(model.isArchive());
        dto.setHead(model.isHead());
        dto.setSessionId(model.getWorkSessionId());

        for (Category cat : model.getCategories()) {
            dto.addCategory(categoryConverter.toDto(cat));
        }

        if (model.getImplementation() != null) {
            FunctionImpl impl = model.getImplementation();
            // The implementation is picked by its code, not its class; any code other than Rhino
            // or Groovy throws IllegalStateException.
            if (FunctionType.RHINO.equals(impl.getImplCode())) {
                dto.setImpl(toRhinoFunctionDto((RhinoFunction) impl));
            } else if (FunctionType.GROOVY.equals(impl.getImplCode())) {
                dto.setImpl(toGroovyFunctionDto((GroovyFunction) impl));
            } else {
                throw new IllegalStateException("unknown function impl type: " + impl);
            }
            // This overwrites the id each helper copied from getId with the value of getIdNotNull.
            dto.getImpl().setId(impl.getIdNotNull());
        }

        RegionVersion ver = model.getRegionVersion();
        if (ver != null) {
            dto.setRegionVersion(regionVersionConverter.toDto(ver));
            // The region comes from the region version, so without a region version the dto gets
            // neither.
            dto.setRegion(regionConverter.toDto(ver.getRegion()));
        }

        return dto;
    }

    @Override
    public Function toModel(FunctionDto dto) {
        Function f = new Function();
        f.setName(dto.getName());
        f.setType(dto.getType());
        f.setArchive(dto.isArchive());
        f.setHead(dto.isHead());
        f.setWorkSessionId(dto.getSessionId());

        // Categories become simple models and are gathered in a HashSet, so ones equal under the
        // category's equals collapse to one.
        Set<Category> categories = new HashSet<>();
        for (CategoryDto categoryDto : dto.getCategories()) {
            categories.add(categoryConverter.toSimpleModel(categoryDto));
        }
        f.setCategories(categories);

        RegionVersionDto rv = dto.getRegionVersion();
        if (rv != null) {
            // Only the id is read from the region version dto; the entity itself is loaded through
            // the dao.
            f.setRegionVersion(regionVersionDao.findOne(rv.getId()));
        }

        FunctionImplDto impl = dto.getImpl();
        if (impl != null) {
            if (impl instanceof RhinoFunctionDto) {
                f.setImplementation(toRhinoFunction((RhinoFunctionDto) impl));
            } else if (impl instanceof GroovyFunctionDto) {
                f.setImplementation(toGroovyFunction((GroovyFunctionDto) impl));
            } else {
                throw new UnknownFunctionTypeException(impl.getClass(), impl.getType());
            }
        }
        return f;
    }

    /* function implementation related converters */
    private static FunctionFormalArgument newDefaultContext() {
        // Builds the argument named ctx, typed as the ParamContext class; finding it among a
        // function's arguments is what marks the new format.
        return new FunctionFormalArgument(
                "ctx",
                FunctionArgumentDataType.SPECIFIED_CLASS,
                ParamContext.class.getCanonicalName());
    }

    private RhinoFunctionDto toRhinoFunctionDto(RhinoFunction model) {
        RhinoFunctionDto dto = new RhinoFunctionDto();
        dto.setId(model.getId());
        fillDtoArguments(dto, model);
        dto.setBody(model.getBody());
        return dto;
    }

    private GroovyFunctionDto toGroovyFunctionDto(GroovyFunction model) {
        GroovyFunctionDto dto = new GroovyFunctionDto();
        dto.setId(model.getId());
        fillDtoArguments(dto, model);
        dto.setBody(model.getBody());
        return dto;
    }

    private void fillDtoArguments(RhinoFunctionDto dto, RhinoFunction model) {
        // The check compares a freshly built ctx argument with the stored ones, so it depends on
        // how FunctionFormalArgument defines equality. When found, every formal argument is
        // converted; otherwise the dto gets only the legacy argument value.
        if (model.getArguments().contains(newDefaultContext())) {
            // new format
            dto.setArguments(this.argumentConverter.toDto(model.getArguments()));
        } else {
            // legacy format
            dto.setArguments(model.getLegacyArgs());
        }
    }

    private void fillDtoArguments(GroovyFunctionDto dto, GroovyFunction model) {
        if (model.getArguments().contains(newDefaultContext())) {
            // new format
            dto.setArguments(this.argumentConverter.toDto(model.getArguments()));
        } else {
            // legacy format
            dto.setArguments(model.getLegacyArgs());
        }
    }

    private RhinoFunction toRhinoFunction(RhinoFunctionDto dto) {
        RhinoFunction f = new RhinoFunction();

        for (FunctionFormalArgumentDto arg : dto.getArguments()) {
            FunctionFormalArgument model = this.argumentConverter.toModel(arg);
            // The dto's argument id is replaced with 0, so argument ids sent in the dto are not
            // kept on the model.
            model.setId(0); // clear id
            f.addArgument(model);
        }
        // Both the converted arguments and the legacy value are copied, so either format comes
        // through.
        f.setLegacyArgs(dto.getLegacyArgs());
        f.setBody(dto.getBody());
        return f;
    }

    private GroovyFunction toGroovyFunction(GroovyFunctionDto dto) {
        GroovyFunction f = new GroovyFunction();

        for (FunctionFormalArgumentDto arg : dto.getArguments()) {
            FunctionFormalArgument model = this.argumentConverter.toModel(arg);
            model.setId(0); // clear id
            f.addArgument(model);
        }
        f.setLegacyArgs(dto.getLegacyArgs());
        f.setBody(dto.getBody());
        return f;
    }

    public void sync(Function f, FunctionDto dto) {
        f.setName(dto.getName());
        f.setType(dto.getType());
        // Categories are cleared and refilled, so any missing from the dto are dropped; name and
        // type are overwritten, while archive, head, session and region version stay as they were.
        f.getCategories().clear();
        for (CategoryDto categoryDto : dto.getCategories()) {
            f.getCategories().add(
                    categoryConverter.toSimpleModel(categoryDto)
            );
        }

        FunctionImplDto implDto = dto.getImpl();
        // sync needs an implementation: a null one reaches the else branch, whose getClass call
        // throws NullPointerException.
        if (implDto instanceof RhinoFunctionDto) {
            f.setImplementation(toRhinoFunction((RhinoFunctionDto) implDto));
        } else if (implDto instanceof GroovyFunctionDto) {
            f.setImplementation(toGroovyFunction((GroovyFunctionDto) implDto));
        } else {
            throw new UnknownFunctionTypeException(implDto.getClass(), implDto.getType());
        }

        // touch runs only after every step succeeds; an unknown implementation type throws before
        // it, with name, type and categories already changed.
        f.touch();
    }
}
