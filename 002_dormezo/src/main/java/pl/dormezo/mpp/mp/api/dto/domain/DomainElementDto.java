package pl.dormezo.mpp.mp.api.dto.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.utils.Messages;

/**
 * Dto dla pojedynczego elementu dziedziny
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class DomainElementDto extends DomainElementBasicDto {

    /**
     * Czy edycja elementu jest zablokowana
     */
    private boolean editionDisable;

    /**
     * Numer regionu do którego należy dopisac element
     */
    private String regionNumber;

    /**
     * Nazwa ikony
     */
    private String iconName;

    /**
     * Dana główna - do jakiego kontekstu domenowego należy element
     */
    private TypeNature typeNature;

    /**
     * Kod kolekcji w którym jest element
     */
    private String collectionTypeCode;

    /**
     * Czy kolekcja ma mieć wiele typów dzieci
     */
    private boolean isMutliCollection;

    /**
     * Identyfikatro sesi
     */
    private Integer sessionId;

    /**
     * Kod profilu
     */
    private String profileCode;

    /**
     * Czy atrybuty zostaly ustawione
     */
    private boolean attributesModified = false;

    /**
     * Czy atrybuty zewnętrzne zostaly ustawione
     */
    private boolean extraAttrModified = false;


    /**
     * Lista atrybutów
     * - ustawienie wymusza attributesModified na true
     */
    protected List<DomainElementAttributeDto> attributes;

    /**
     * Lista atrybutów zewnętrznych  którzy nie sa w DomainElementAttribute
     * - ustawienie wymusza extraAttrModified na true
     */
    protected List<DomainElementExtraAttrDto> extraAttributes;

    /**
     * Referencje danego elemntu
     */
    private List<DomainReferenceDto> references;


    // ---------------------- Konstruktory

    public DomainElementDto() {
        super();
    }

    public DomainElementDto(String code) {
        super(code);
    }

    public DomainElementDto(Integer id, String code, String name, boolean head, Integer versionId) {
        // A null id throws NullPointerException when unboxed to the int parameter.
        super(id, code, name, head, versionId);
    }

    public String getInSession() {
        // Inverted on purpose for display: a head element reports "no" (not in a session),
        // otherwise "yes".
        return isHead() ? Messages.message("common.capital.no") : Messages.message("common.capital.yes");
    }

    public boolean isProduct() {
        return typeNature == TypeNature.PRODUCT;
    }

    public void setAttributes(List<DomainElementAttributeDto> attributes) {
        // The flag is set on every call, including with null or the same list. Changing the list
        // from getAttributes() does not set it.
        this.attributesModified = true;
        this.attributes = attributes;
    }

    public List<DomainElementAttributeDto> getAttributes() {
        if (attributes == null) {
            // Lazily creates a mutable list but leaves attributesModified unchanged.
            attributes = new ArrayList<>();
        }
        return attributes;
    }

    public void setExtraAttributes(List<DomainElementExtraAttrDto> extraAttributes) {
        this.extraAttributes = extraAttributes;
        // Same rule as setAttributes: the flag is set only here, not by getter-side mutation.
        this.extraAttrModified = true;
    }

    public List<DomainElementExtraAttrDto> getExtraAttributes() {
        if (extraAttributes == null) {
            extraAttributes = new ArrayList<>();
        }
        return extraAttributes;
    }

    public List<DomainReferenceDto> getReferences() {
        if (references == null) {
            // An immutable empty list: adding to it throws UnsupportedOperationException, unlike
            // the attribute lists.
            references = Collections.emptyList();
        }
        return references;
    }

}
