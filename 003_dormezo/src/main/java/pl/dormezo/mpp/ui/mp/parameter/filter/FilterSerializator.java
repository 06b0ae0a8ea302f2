/*
 * Writes each kind of saved filter by first building its holder object: ParameterFilters,
 * FunctionFilters, SessionFilters or DomainFilter. The holder is turned into a JSON tree with the
 * one shared mapper, the type member is added, and the tree is written as text. Reading parses a
 * text with the same mapper into the holder class the caller names. Reading never looks at the
 * type member, so the caller must pick the deserialize method that matches the text. The mapper
 * works on fields only, so JSON member names are the holder field names, and these must stay equal
 * to the @JsonProperty names of their creators.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.ui.filter.component.AbstractParFunListingFilterComponent;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.function.listing.FunctionListingFilterComponent;
import pl.dormezo.mpp.ui.mp.parameter.ParameterPropertyName;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.ui.worksession.SessionFilter;
import pl.dormezo.mpp.util.ui.filter.MultiCodeFilterComponent;
import pl.dormezo.mpp.util.ui.filter.ParameterFilterComponent;

/**
 * Turns the filters a user saves (on the dashboard, in a superpack step, or handed from one screen
 * to another) into the JSON text that ParameterFilterDto carries, and reads them back.
 * <p>
 * Every text is one JSON object with a "type" member, PARAMETER, FUNCTION, SESSION or DOMAIN, next
 * to the filter's own members: "singleParameter" or "manyParameters" for a parameter filter,
 * "singleFunctionCode" or "manyFunctions" for a function filter, "sessionFilter" and "domainNode".
 * Dates are ISO text (2024-01-31).
 */
@Component
public class FilterSerializator {

    /**
     * TYPE and FUNCTION_TYPE share the text "type" but play different roles: the first is the JSON
     * member naming the filter kind, the second a function listing filter property key.
     */
    private static final String TYPE = "type";
    private static final String PARAMETER = "PARAMETER";
    private static final String FUNCTION = "FUNCTION";
    private static final String SESSION = "SESSION";
    private static final String DOMAIN = "DOMAIN";

    /**
     * Function listing property keys that have no ParameterPropertyName counterpart. They must
     * differ from the ParameterPropertyName constants used in the same switch, because duplicate
     * case labels do not compile.
     */
    private static final String FUNCTION_NAME = "name";
    private static final String FUNCTION_TYPE = "type";
    private static final String FUNCTION_BODY = "info";
    private static final String FUNCTION_CODES = "functionCodes";

    /**
     * Built once per bean and only read afterwards, so the one configured ObjectMapper serves
     * every call.
     */
    private final ObjectMapper mapper = createMapper();

    /**
     * One parameter with the values typed into its matrix header filters.
     */
    public String serialize(String parameterName, Collection<LevelValue> levelValues) {
        SingleParameterFilter single = new SingleParameterFilter(parameterName);
        single.setLevelValues(new ArrayList<>(levelValues));
        ParameterFilters filters = new ParameterFilters();
        filters.setSingleParameter(single);
        return write(PARAMETER, filters);
    }

    public String serialize(JsonParameterFilterSerializator.Builder builder) {
        return writeManyParameters(builder.build());
    }

    /**
     * Many parameters picked with the older include/exclude widgets; the session numbers per code
     * may be null.
     */
    public String serialize(String parameterName, ParameterFilterComponent levels, ParameterFilterComponent categories,
                            ParameterFilterComponent regionVersions, ParameterFilterComponent operators,
                            MultiCodeFilterComponent codes, Map<String, List<Integer>> codesAndSessions) {
        // Each include and exclude list is copied into a new HashSet, so duplicates collapse and
        // later widget edits do not reach the filter. Codes have only an include side.
        // codesAndSessions is stored as passed, not copied.
        ManyParamFunFilter filter = new ManyParamFunFilter(parameterName);
        filter.setIncludedLevels(new HashSet<>(levels.getIncludingElements()));
        filter.setExcludedLevels(new HashSet<>(levels.getExcludingElements()));
        filter.setIncludedCategories(new HashSet<>(categories.getIncludingElements()));
        filter.setExcludedCategories(new HashSet<>(categories.getExcludingElements()));
        filter.setIncludedRegVersions(new HashSet<>(regionVersions.getIncludingElements()));
        filter.setExcludedRegVersions(new HashSet<>(regionVersions.getExcludingElements()));
        filter.setIncludedOperators(new HashSet<>(operators.getIncludingElements()));
        filter.setExcludedOperators(new HashSet<>(operators.getExcludingElements()));
        filter.setIncludedCodes(new HashSet<>(codes.getIncludingElements()));
        filter.setCodeAndSession(codesAndSessions);
        return writeManyParameters(filter);
    }

    /**
     * The filters active on the parameter or the function listing, keyed by filter property; the
     * listing's filter bar tells which of the two it is.
     */
    public String serialize(AbstractParFunListingFilterComponent filterComponent,
                            Map<String, PropertyFilterable<?>> filters) {
        // Both listings share toManyFilter. Only a FunctionListingFilterComponent gives type
        // FUNCTION, with the filter under manyFunctions; any other filter bar gives type
        // PARAMETER.
        ManyParamFunFilter filter = toManyFilter(filters);
        return filterComponent instanceof FunctionListingFilterComponent
                ? write(FUNCTION, new FunctionFilters(null, filter))
                : writeManyParameters(filter);
    }

    public String serializeFunction(String functionCode) {
        // Only singleFunctionCode is set. The default mapper writes null members, so manyFunctions
        // appears as null in the text.
        return write(FUNCTION, new FunctionFilters(functionCode, null));
    }

    public String serializeFunction(JsonFunctionFilterSerializator.Builder builder) {
        return write(FUNCTION, new FunctionFilters(null, builder.build()));
    }

    public String serialize(SessionFilter sessionFilter) {
        return write(SESSION, new SessionFilters(sessionFilter));
    }

    /**
     * The domain element shown under the given tree node.
     */
    public String serialize(TreeNode domainElementNode) {
        // getItemId gives a Number, which is narrowed with longValue: an Integer 42 is saved as
        // 42, and a null id stays null.
        Number id = domainElementNode.getItemId();
        return write(DOMAIN, new DomainFilter(new DomainFilter.DomainNode(domainElementNode.getFullPath(),
                id == null ? null : id.longValue(), domainElementNode.getCaption(),
                domainElementNode.getNodePathCode())));
    }

    /**
     * Unknown members, the type member among them, are ignored. A text saved with another type
     * therefore reads without error into a holder whose parts are missing.
     */
    public ParameterFilters deserializeParam(String filter) {
        return read(filter, ParameterFilters.class);
    }

    public FunctionFilters deserializeFun(String filter) {
        return read(filter, FunctionFilters.class);
    }

    public SessionFilters deserializeSession(String filter) {
        return read(filter, SessionFilters.class);
    }

    public DomainFilter deserializeDomain(String filter) {
        return read(filter, DomainFilter.class);
    }

    private String writeManyParameters(ManyParamFunFilter filter) {
        ParameterFilters filters = new ParameterFilters();
        filters.setManyParameters(filter);
        return write(PARAMETER, filters);
    }

    /**
     * Text filters of the listing header hold inline include/exclude lists; the filter bar sends
     * the modifying users as one text, the publication dates as dates and the working set as codes.
     */
    private static ManyParamFunFilter toManyFilter(Map<String, PropertyFilterable<?>> filters) {
        // Property keys that the switch does not name fall to default and are dropped. Example: a
        // TAGS value "a -b" adds a to the included categories and b to the excluded ones.
        ManyParamFunFilter filter = new ManyParamFunFilter();
        filters.forEach((property, propertyFilter) -> {
            Object value = propertyFilter.getValue();
            switch (property) {
                case ParameterPropertyName.CODE:
                case FUNCTION_NAME:
                    filter.setParameterName(String.valueOf(value));
                    break;
                case FUNCTION_TYPE:
                    filter.setType(String.valueOf(value));
                    break;
                case FUNCTION_BODY:
                    filter.setFunctionBody(String.valueOf(value));
                    break;
                case ParameterPropertyName.TAGS:
                    FilterUtils.addFromString(String.valueOf(value), filter.getIncludedCategories(), filter.getExcludedCategories());
                    break;
                case ParameterPropertyName.REGION:
                    FilterUtils.addFromString(String.valueOf(value), filter.getIncludedRegVersions(), filter.getExcludedRegVersions());
                    break;
                case ParameterPropertyName.INPUT_LEVELS:
                    FilterUtils.addFromString(String.valueOf(value), filter.getIncludedLevels(), filter.getExcludedLevels());
                    break;
                case ParameterPropertyName.OPERATOR:
                    // The operator text is added whole and not split, so "u1 u2" becomes one
                    // included operator.
                    filter.getIncludedOperators().add(String.valueOf(value));
                    break;
                case ParameterPropertyName.DATE_FROM:
                    // The value must be a LocalDate or null; any other type makes this cast throw
                    // ClassCastException.
                    filter.setDateFrom((LocalDate) value);
                    break;
                case ParameterPropertyName.DATE_TO:
                    filter.setDateTo((LocalDate) value);
                    break;
                case ParameterPropertyName.CODES:
                case FUNCTION_CODES:
                    // Reads the whole value collection, not the single value, and turns each code
                    // into text.
                    propertyFilter.getValues().forEach(code -> filter.getIncludedCodes().add(String.valueOf(code)));
                    break;
                default:
                    break;
            }
        });
        return filter;
    }

    private String write(String type, Object filter) {
        // valueToTree turns the holder's fields into an object node. put then adds the type member
        // at top level, replacing any member of that name, so a holder must not have a top-level
        // field called type.
        ObjectNode json = mapper.valueToTree(filter);
        json.put(TYPE, type);
        try {
            return mapper.writeValueAsString(json);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("could not write " + type + " filter", e);
        }
    }

    private <T> T read(String filter, Class<T> filterClass) {
        try {
            // Any parse or mapping failure becomes an IllegalArgumentException that carries the
            // whole text in its message.
            return mapper.readValue(filter, filterClass);
        } catch (IOException e) {
            throw new IllegalArgumentException("not a saved " + filterClass.getSimpleName() + ": " + filter, e);
        }
    }

    /**
     * Reads and writes the filters' fields, so the filter classes need no setters, and skips the
     * "type" member when reading.
     */
    private static ObjectMapper createMapper() {
        // LocalDate is written with toString and read with LocalDate.parse, so dates round-trip as
        // yyyy-MM-dd without a Java time module; text in any other form fails to parse.
        SimpleModule dates = new SimpleModule()
                .addSerializer(LocalDate.class, ToStringSerializer.instance)
                .addDeserializer(LocalDate.class, new StdDeserializer<LocalDate>(LocalDate.class) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public LocalDate deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                        return LocalDate.parse(parser.getValueAsString());
                    }
                });
        // All auto-detection is switched off and then field detection is switched on for any
        // visibility, so getters such as getDomainNode are not written as extra members. Turning
        // off FAIL_ON_UNKNOWN_PROPERTIES is what lets the type member and any other unknown member
        // pass when reading.
        return new ObjectMapper()
                .registerModule(dates)
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
