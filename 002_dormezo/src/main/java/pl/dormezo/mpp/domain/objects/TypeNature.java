/*
 * Kind of a DomainType, stored by constant name; renaming breaks rows.
 */
package pl.dormezo.mpp.domain.objects;

public enum TypeNature {

    PRODUCT,

    COVER,

    INSURANCE_OBJECT,

    COMPLEX_COVER


}
