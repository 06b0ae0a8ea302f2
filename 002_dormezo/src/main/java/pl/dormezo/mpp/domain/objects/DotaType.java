package pl.dormezo.mpp.domain.objects;

/**
 * Represents type of DomainObjectTypeAttribute.
 */
public enum DotaType {

    /**
     * Constant names are lowercase, so name() and valueOf() use these exact spellings.
     */
    business,

    technical
}
