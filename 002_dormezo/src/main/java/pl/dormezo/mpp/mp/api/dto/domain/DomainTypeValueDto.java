/*
 * Default value of an attribute as a reference type plus a name, with a text form in which a
 * leading $p marks a parameter, $f a function and anything else a literal. setBasedOnValue parses
 * text into the pair, and getValue rebuilds the text with a space after the prefix. For example,
 * "$pRATE" parses to PARAMETER with name "RATE" and is rendered back as "$p RATE". A null type
 * means the value is empty.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;

public class DomainTypeValueDto {

    public static final String NO_LITERAL_PREFIX = "$";
    public static final String FUN_PREFIX = "$f";
    public static final String PAR_PREFIX = "$p";

    private static final Logger LOGGER = LoggerFactory.getLogger(DomainTypeValueDto.class);

    private DomainObjectTypeAttributeValueType refType;
    private String refName;

    /**
     * Package-private; leaves both fields null so isEmpty is true, which is how
     * DomainTypeAttributeDto starts its default value.
     */
    DomainTypeValueDto() {
    }

    public DomainTypeValueDto(DomainObjectTypeAttributeValueType refType, String refName) {
        this.refType = refType;
        // A blank or null name becomes null here, so getValue then returns null.
        this.refName = StringUtils.trimToNull(refName);
    }

    public DomainObjectTypeAttributeValueType getRefType() {
        return refType;
    }

    public void setRefType(DomainObjectTypeAttributeValueType refType) {
        this.refType = refType;
    }

    public String getRefName() {
        return refName;
    }

    public void setRefName(String refName) {
        // Unlike the constructor, this setter does not trim the name.
        this.refName = refName;
    }

    public String getValue() {
        // Both parts are needed; a type without a name, or a name without a type, renders as null.
        if (refType == null || refName == null) {
            return null;
        }

        return getPrefix(refType) + refName;
    }

    public void setBasedOnValue(String text) {
        if (StringUtils.isNotBlank(text)) {
            String val = text.trim();

            // Neither prefix begins the other, so the order of these checks does not matter. Text
            // that is only "$p" gives PARAMETER with an empty, not null, name.
            if (val.startsWith(PAR_PREFIX)) {
                refType = DomainObjectTypeAttributeValueType.PARAMETER;
                refName = val.substring(PAR_PREFIX.length()).trim();
            } else if (val.startsWith(FUN_PREFIX)) {
                refType = DomainObjectTypeAttributeValueType.FUNCTION;
                refName = val.substring(FUN_PREFIX.length()).trim();
            } else {
                refType = DomainObjectTypeAttributeValueType.LITERAL;
                // A literal keeps the whole trimmed text, including a leading $ not followed by p
                // or f, e.g. "$x".
                refName = val;
            }

        } else {
            // Null or blank text clears both parts, leaving the value empty.
            refName = null;
            refType = null;
            LOGGER.trace("setBasedOnValue: text is empty");
        }
    }

    public boolean isEmpty() {
        // Only the type is checked, so a parsed "$f" with an empty name still counts as non-empty.
        return refType == null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        // Starts at 17 and combines name then type with multiplier 31.
        result = prime * result + ((refName == null) ? 0 : refName.hashCode());
        result = prime * result + ((refType == null) ? 0 : refType.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        DomainTypeValueDto other = (DomainTypeValueDto) obj;
        // A null name and an empty name count as equal here.
        if (StringUtils.isEmpty(refName)) {
            if (StringUtils.isNotEmpty(other.refName)) {
                return false;
            }
        } else if (!refName.equals(other.refName)) {
            return false;
        }
        // Enum constants, so identity comparison decides type equality.
        if (refType != other.refType) {
            return false;
        }
        if (StringUtils.isEmpty(refName)) {
            return !StringUtils.isNotEmpty(other.refName);
        } else return refName.equals(other.refName);

    }

    private String getPrefix(DomainObjectTypeAttributeValueType type) {
        // LITERAL, and any other type without a case, gets no prefix; callers must not pass null,
        // which getValue ensures.
        switch (type) {
            case PARAMETER:
                return PAR_PREFIX + " ";
            case FUNCTION:
                return FUN_PREFIX + " ";
            default:
                return "";
        }
    }

}
