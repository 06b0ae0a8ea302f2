package pl.dormezo.mpp.domain.objects;

/**
 * Represents type of DomainTypeAttribute.
 */
public enum DtaType {

    /**
     * Stored by name in DomainTypeAttribute.attrtype; lowercase spellings must match existing
     * rows.
     */
    business,

    icon
}
