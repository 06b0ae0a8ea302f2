/*
 * One-way Vaadin 7 converter that shows a collection of roles as their codes, sorted by
 * SystemRole.ROLE_BY_CODE_ORDER and joined with ", ".
 */
package pl.dormezo.mpp.ui.authorization.roles;

import com.vaadin.v7.data.util.converter.Converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;

public class RolesToStringJoiner implements Converter<String, Collection<SystemRole>> {
    private static final long serialVersionUID = 4750573313263306245L;

    /**
     * Text cannot be turned back into roles, so every call throws ConversionException.
     */
    @Override
    public Collection<SystemRole> convertToModel(String value, Class<? extends Collection<SystemRole>> targetType,
                                                 Locale locale) throws ConversionException {
        throw new ConversionException();
    }

    /**
     * Sorts a copy, so the caller's collection keeps its order. For example, roles coded B and A
     * give "A, B", and an empty collection gives "". value must not be null, because the ArrayList
     * copy would throw.
     */
    @Override
    public String convertToPresentation(Collection<SystemRole> value, Class<? extends String> targetType, Locale locale)
            throws ConversionException {
        List<String> labels = new ArrayList<>();
        List<SystemRole> sortedRoles = new ArrayList<>(value);
        sortedRoles.sort(SystemRole.ROLE_BY_CODE_ORDER);
        for (SystemRole role : sortedRoles) {
            labels.add(role.getCode());
        }
        return StringUtils.join(labels, ", ");
    }

    @Override
    public Class<Collection<SystemRole>> getModelType() {
        return null;
    }

    @Override
    public Class<String> getPresentationType() {
        return String.class;
    }
}
