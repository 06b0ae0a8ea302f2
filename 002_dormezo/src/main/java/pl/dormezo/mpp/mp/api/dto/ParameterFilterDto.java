/*
 * Holds a saved view filter whose JSON text decides its kind. Every type check reparses the text
 * through read, so nothing is cached and a changed filter string takes effect at once. typeOf
 * matches the type member against the enum names, and hasMember tests for a usable single-item
 * member. Both treat a blank or malformed text as an empty object, so they answer null or false
 * instead of throwing.
 */
package pl.dormezo.mpp.mp.api.dto;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import pl.dormezo.mpp.LoginHelper;

/**
 * A saved filter ("pin") of the parameter, function, session or domain views. The filter itself is
 * a JSON object whose "type" member tells which view it belongs to (PARAMETER, FUNCTION, SESSION or
 * DOMAIN); a filter of one parameter holds "singleParameter", a filter of one function
 * "singleFunctionCode".
 */
@Getter
@Setter
@ToString(exclude = "source")
public class ParameterFilterDto {

    /**
     * The view a filter belongs to.
     */
    public enum FilterType {
        PARAMETER, FUNCTION, SESSION, DOMAIN
    }

    /**
     * One mapper shared by all instances; it is only used to read trees and to make empty object
     * nodes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String TYPE = "type";
    private static final String SINGLE_PARAMETER = "singleParameter";
    private static final String SINGLE_FUNCTION_CODE = "singleFunctionCode";

    private int id;

    private String name;

    private String description;

    /**
     * Raw JSON text; getType and the is checks parse it anew on every call.
     */
    private String filter;

    private boolean global;

    /**
     * Login of the owner: the user signed in when the filter is made, unless read from storage.
     */
    private String owner = LoginHelper.getCurrentUserName();

    private Integer ownerId;

    /**
     * The component that created the filter, when it is handed between views (not stored).
     */
    @JsonIgnore
    private transient Object source;

    /**
     * The view of the filter, null when the filter text has no known type.
     */
    @JsonIgnore
    public FilterType getType() {
        return typeOf(filter);
    }

    @JsonIgnore
    public boolean isDomain() {
        return getType() == FilterType.DOMAIN;
    }

    /**
     * A parameter filter that selects one parameter.
     */
    @JsonIgnore
    public boolean isOneParameter() {
        return getType() == FilterType.PARAMETER && hasMember(filter, SINGLE_PARAMETER);
    }

    /**
     * A function filter that selects one function.
     */
    @JsonIgnore
    public boolean isOneFunction() {
        return getType() == FilterType.FUNCTION && hasMember(filter, SINGLE_FUNCTION_CODE);
    }

    public static boolean isParameters(String filter) {
        return typeOf(filter) == FilterType.PARAMETER;
    }

    public static boolean isFunctions(String filter) {
        return typeOf(filter) == FilterType.FUNCTION;
    }

    private static FilterType typeOf(String filter) {
        // path yields a missing node instead of null, so a filter without a type reaches the loop,
        // where its empty text matches no name. Example: {"type":"SESSION"} gives SESSION, while a
        // lower-case session gives null, because the match is case-sensitive.
        JsonNode type = read(filter).path(TYPE);
        for (FilterType filterType : FilterType.values()) {
            if (filterType.name().equals(type.asText())) {
                return filterType;
            }
        }
        return null;
    }

    private static boolean hasMember(String filter, String member) {
        JsonNode value = read(filter).path(member);
        // The member must be present, not JSON null and not blank text. A number counts, so
        // {"singleParameter": 0} selects one parameter while {"singleParameter": " "} does not.
        return !value.isMissingNode() && !value.isNull() && !(value.isTextual() && StringUtils.isBlank(value.asText()));
    }

    /**
     * The filter text as JSON; an empty object for a blank or malformed text.
     */
    private static JsonNode read(String filter) {
        if (StringUtils.isBlank(filter)) {
            return MAPPER.createObjectNode();
        }
        try {
            JsonNode node = MAPPER.readTree(filter);
            // A null result or a non-object root such as an array becomes an empty object, so path
            // calls never meet null.
            return node != null && node.isObject() ? node : MAPPER.createObjectNode();
        } catch (IOException e) {
            // Malformed JSON is not reported; it reads as a filter with no type and no members.
            return MAPPER.createObjectNode();
        }
    }
}
