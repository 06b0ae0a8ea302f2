/*
 * Actions that can be applied to attribute values; each constant's description is its message text
 * from Messages.enumMessage, filled in with the caller's values via String.format.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import static java.lang.String.format;

import pl.dormezo.mpp.utils.Messages;

public enum DomainTypeAttributeActions {
    NO_CHANGES,

    ADD_NEW_DEFAULT,

    SET_ONLY_FOR_EMPTY,

    SET_ONLY_EQUAL_TO_OLD,

    SET_EMPTY_OR_EQUAL_TO_OLD,

    SET_TO_ALL,


    SET_NOT_EQUAL_TO_OLD,

    ;

    public String getDescription(Object... values) {
        return format(Messages.enumMessage(this), values);
    }
}
