/*
 * Builds the extension components of one UI area from that area's configuration parameters, afresh
 * on every call. readComponents filters and sorts the parameters. resolve then splits each code
 * into an element id and a property and hands the property to that element's component, creating
 * the component the first time the element id is seen. Components that fail validation are dropped
 * at the end. Every public method runs this whole pass, including a getAll on ConfigParamsService,
 * so several calls for one screen read the configuration several times and may each see a
 * different state; nothing is kept between calls.
 */
package pl.dormezo.mpp.ui.extension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;
import pl.dormezo.mpp.mp.service.configuration.ConfigParamsService;
import pl.dormezo.mpp.ui.extension.component.ExtensionComponentDetails;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;
import pl.dormezo.mpp.ui.extension.component.button.DomainAttrExtensionButtonDetails;

/**
 * Reads the extension components configured for each UI area from the configuration parameters.
 * A parameter of area {@link ExtensionArea#name()} with code "ELEMENT.property" sets one property
 * of the component ELEMENT, for example in area SCHEDULE:
 * <pre>
 * STATUS.label.action.get           = http://host/status/{regionCode}/{number}
 * STATUS.label.action.response.OK.caption = published
 * STATUS.label.action.response.OK.color   = green
 * ACTION.button.approve.icon        = check
 * ACTION.button.approve.action.get  = http://host/approve/{regionCode}/{number}
 * ACTION.button.approve.action.response = print
 * </pre>
 * and in area DOMAIN_ATTRIBUTE, one button per element: "calc.caption", "calc.action.get",
 * "calc.action.response", "calc.business.role", "calc.profile". Components are read afresh on every
 * call, so a change in the configuration shows on the next screen; a component whose properties do
 * not validate is logged and left out.
 */
@Component
public class ExtensionComponentProvider {

    private static final Logger log = LoggerFactory.getLogger(ExtensionComponentProvider.class);

    private final ConfigParamsService configParamsService;

    @Autowired
    public ExtensionComponentProvider(ConfigParamsService configParamsService) {
        this.configParamsService = configParamsService;
    }

    /**
     * Counts only components that pass validation, so an area whose components are all invalid has
     * no extension.
     */
    public boolean hasExtension(ExtensionArea area) {
        return !readComponents(area).isEmpty();
    }

    /**
     * In element id order; the caller names the component type the area holds.
     */
    @SuppressWarnings("unchecked")
    public <T extends ExtensionComponentDetails> List<T> getExtensionComponents(ExtensionArea area) {
        // The cast is unchecked: a caller naming the wrong component type gets a
        // ClassCastException only when it uses an element, not here. The list is a fresh copy of
        // the map's values.
        return new ArrayList<>((Collection<T>) readComponents(area).values());
    }

    public Optional<ExtensionComponentDetails> getExtensionComponent(ExtensionArea area, String elementId) {
        // Empty both for an element id that has no parameters and for one whose component failed
        // validation.
        return Optional.ofNullable(readComponents(area).get(elementId));
    }

    public Set<String> getExtensionElementIds(ExtensionArea area) {
        // A key view of the freshly built map, sorted by element id; changing it affects no later
        // call.
        return readComponents(area).keySet();
    }

    private Map<String, ExtensionComponentDetails> readComponents(ExtensionArea area) {
        // A TreeMap keeps the element ids sorted, which is what gives the list methods their
        // element id order.
        Map<String, ExtensionComponentDetails> components = new TreeMap<>();
        configParamsService.getAll().stream()
                .filter(param -> area.name().equals(param.getArea()))
                .sorted(Comparator.comparing(ConfigParamsDto::getParamCode))
                .forEach(param -> resolve(area, components, param.getParamCode(), param.getParamValue()));
        // Validation runs only after every property has been resolved, since a component's
        // required properties may come from several parameters.
        components.entrySet().removeIf(component -> !isValid(area, component.getKey(), component.getValue()));
        return components;
    }

    private void resolve(ExtensionArea area, Map<String, ExtensionComponentDetails> components, String code, String value) {
        // Splits at the first dot: "STATUS.label.action.get" gives element "STATUS" and property
        // "label.action.get". A code with no dot gives an empty property and is skipped below.
        String elementId = StringUtils.substringBefore(code, PropertyUtils.PROPERTY_SEPARATOR);
        String property = StringUtils.substringAfter(code, PropertyUtils.PROPERTY_SEPARATOR);
        if (StringUtils.isEmpty(property)) {
            log.warn("extension property:{} in area:{} names no element property", code, area);
            return;
        }
        // If createComponent gives nothing, no entry is stored, so createComponent runs again, and
        // logs again, for every later property of that element.
        if (!components.containsKey(elementId)) {
            createComponent(area, elementId).ifPresent(component -> components.put(elementId, component));
        }
        ExtensionComponentDetails component = components.get(elementId);
        // A property that resolve rejects is only logged; the component stays, and validate alone
        // decides later whether it is left out.
        if (component != null && !component.resolve(property, value)) {
            log.warn("could not resolve extension property:{} with value:{} in area:{}", code, value, area);
        }
    }

    private static Optional<ExtensionComponentDetails> createComponent(ExtensionArea area, String elementId) {
        // Every ExtensionArea needs a case here; a value without one makes readComponents throw
        // IllegalArgumentException on that area's first parameter.
        switch (area) {
            case SCHEDULE:
                return ScheduleExtensionComponentProvider.createComponent(elementId);
            case DOMAIN_ATTRIBUTE:
                return Optional.of(new DomainAttrExtensionButtonDetails());
            default:
                throw new IllegalArgumentException("unsupported extension area:" + area);
        }
    }

    private static boolean isValid(ExtensionArea area, String elementId, ExtensionComponentDetails component) {
        ValidationResult result = component.validate();
        if (!result.isOk()) {
            log.error("extension:{} in area:{} left out: {}", elementId, area, result.getMessages());
        }
        return result.isOk();
    }
}
