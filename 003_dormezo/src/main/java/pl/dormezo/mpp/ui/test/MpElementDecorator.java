/*
 * Wraps parameters, functions and domain attributes in one type that exposes a code, a display
 * name and an id, so they can be listed, sorted and turned into reference strings together. Each
 * subclass chooses its own code and name. Parameters and functions build their code with
 * TestCaseDesigner.generateTestElementKey, while attributes build it from the domain object's path
 * and the attribute code. Static helpers load all parameters and functions from MpService into one
 * name-sorted list, collect the codes of cacheable parameters, and turn a list of decorators into
 * prefixed code strings. Ordering uses only the name, while equality uses both the code and the
 * wrapped instance.
 */
package pl.dormezo.mpp.ui.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import org.springframework.data.domain.PageRequest;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;

/**
 * Decorator for {@link pl.dormezo.mpp.mp.api.dto.function.FunctionDto} and {@link ParameterDto}.
 * For more readability, it has uniform method to get code and name.
 *
 */
public abstract class MpElementDecorator<E> implements Comparable<MpElementDecorator<?>> {
    private String code;
    private E instance;

    MpElementDecorator(String code, E instance) {
        this.code = code;
        this.instance = instance;
    }

    /**
     * @return Parameter name or function name.
     */
    public abstract String getName();

    /**
     * @return Identifier of the decorated element.
     */
    public abstract int getId();

    /**
     * @return Expression path what point parameter or function.
     */
    public String getCode() {
        return code;
    }

    /**
     * @return Decorated instance.
     */
    public E getInstance() {
        return instance;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Decorators of different subclasses are never equal, even when their code and instance
        // match.
        if (o == null || getClass() != o.getClass()) return false;
        MpElementDecorator<?> that = (MpElementDecorator<?>) o;
        return Objects.equals(code, that.code)
                && Objects.equals(instance, that.instance);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, instance);
    }

    @Override
    public int compareTo(MpElementDecorator<?> o) {
        // Orders by getName only, using String's case-sensitive lexicographic order, so upper-case
        // names sort before lower-case ones.
        return getName().compareTo(o.getName());
    }

    public static class ParameterDecorator extends MpElementDecorator<ParameterDto> {
        public ParameterDecorator(ParameterDto parameter) {
            // A parameter's display name is its code, and its key is generated from the
            // "parameter" kind plus that code.
            super(TestCaseDesigner.generateTestElementKey("parameter", parameter.getCode()), parameter);
        }

        @Override
        public String getName() {
            return getInstance().getCode();
        }

        @Override
        public int getId() {
            return getInstance().getId();
        }
    }

    public static class FunctionDecorator extends MpElementDecorator<FunctionDto> {
        public FunctionDecorator(FunctionDto function) {
            // Functions use their name for both the key and the display name.
            super(TestCaseDesigner.generateTestElementKey("function", function.getName()), function);
        }

        @Override
        public String getName() {
            return getInstance().getName();
        }

        @Override
        public int getId() {
            return getInstance().getId();
        }
    }

    public static class AttributeDecorator extends MpElementDecorator<HyperonDomainAttribute> {

        public AttributeDecorator(HyperonDomainAttribute attr) {
            super(attributeCodeResolver(attr), attr);
        }

        @Override
        public int getId() {
            return getInstance().getId();
        }

        @Override
        public String getName() {
            // The generated code also serves as the display name.
            return getCode();
        }

        public static String attributeCodeResolver(HyperonDomainAttribute attr) {
            // Example: a domain object path policy and an attribute code premium give
            // policy{premium}.
            return attr.getDomainObject().getPath() + "{" + attr.getCode() + "}";
        }
    }

    public static List<MpElementDecorator<?>> getAvailableElements(MpService mpService) {
        // A single page starting at 0 with Integer.MAX_VALUE as its size requests every record in
        // one call.
        PageRequest fakePage = new PageRequest(0, Integer.MAX_VALUE);
        List<MpElementDecorator<?>> elements = new ArrayList<>();
        List<ParameterDto> params = mpService.findParameters(new ParamFilter(), fakePage);
        for (ParameterDto parameter : params) {
            elements.add(new MpElementDecorator.ParameterDecorator(parameter));
        }
        // The result is cast through a raw List to List<FunctionDto>, and its elements are then
        // used as FunctionDto in the loop.
        List<FunctionDto> functions = (List<FunctionDto>) (List) mpService.findFunctions(new FunctionFilter(), fakePage);
        for (FunctionDto function : functions) {
            elements.add(new MpElementDecorator.FunctionDecorator(function));
        }
        // Parameters and functions end up merged into one list ordered by name through compareTo.
        Collections.sort(elements);
        return elements;
    }

    /**
     * Returns only params that are cached.
     *
     * @param mpService service
     * @return list of codes
     */
    public static Collection<String> getCachedParamCodes(MpService mpService) {
        // The TreeSet keeps the codes sorted and drops duplicates.
        Collection<String> result = new TreeSet<>();
        PageRequest fakePage = new PageRequest(0, Integer.MAX_VALUE);
        List<ParameterDto> params = mpService.findParameters(new ParamFilter(), fakePage);
        for (ParameterDto parameter : params) {
            if (parameter.isCacheable()) {
                result.add(parameter.getCode());
            }
        }
        return result;
    }

    /**
     * @param tmpList list of decorates
     * @return list of code strings ready to use.
     */
    public static List<String> getFunParamCodes(List<MpElementDecorator<?>> tmpList) {
        List<String> result = new ArrayList<>();
        for (MpElementDecorator<?> element : tmpList) {
            // The prefix is $ plus the first letter of the wrapped object's runtime class name,
            // lower-cased below; a ParameterDto instance gives $p, so a parameter named premium
            // becomes "$p premium".
            String prefix = "$" + element.getInstance().getClass().getSimpleName().charAt(0);
            result.add(prefix.toLowerCase() + " " + element.getName());
        }
        return result;
    }
}
