package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;

@Getter
@EqualsAndHashCode(callSuper = true)
public class DomainElementAttributeDto extends TypeChildDto {

    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_NAME = "name";

    /**
     * Starts as an empty value so getValue, getRefName and getRefType work even after the
     * seven-argument constructor, which never replaces it.
     */
    private DomainTypeValueDto value = new DomainTypeValueDto();

    // Atrybut pochodzi z definicji typu - jeśli jest to (nie null) - to w defaultValue sa dane jakie wartości atrybuty mają miec przy insercie
    private String groupName;
    private DomainTypeValueDto defaultValue;
    private Integer attrOrder;
    private int groupOrder;

    /**
     * Konstruktor pusty
     */
    public DomainElementAttributeDto() {
        super("");
        // Only this no-argument constructor sets id to -1 rather than leaving the int default of
        // 0.
        id = -1;
    }

    /**
     * Konstruktor dla atrybutów pochodzących z domeny zwracający referencję
     *
     * @param id                 id atrybutu
     * @param groupName          nazwa grupy atrybutów
     * @param code               atrybutu
     * @param name               atrybutu
     * @param defaultRefType     typ atrybutu default (np. PARAMETER)
     * @param defaultRefName     wartość atrybutu default (np. nazwa parametru)
     * @param attrOrder          porządek w ramach grupy atrybutu
     * @param refType            typ atrybutu (Parameter / Function  )
     * @param refName            nazwa parametru / funkcji
     */
    public DomainElementAttributeDto(int id, String groupName, String code, String name,
                                     DomainObjectTypeAttributeValueType defaultRefType,
                                     String defaultRefName, Integer attrOrder,
                                     DomainObjectTypeAttributeValueType refType, String refName) {

        this(id, groupName, code, name, defaultRefType, defaultRefName, attrOrder);
        // The chained constructor fills the default; this line then replaces the empty value with
        // the actual reference.
        this.value = new DomainTypeValueDto(refType, refName);
    }

    /**
     * Konstruktor
     *
     * @param groupName          nazwa grupy atrybutów
     * @param defaultRefType     typ atrybutu default (np. PARAMETER)
     * @param defaultRefName     wartość atrybutu default (np. nazwa parametru)
     * @param attrOrder          porządek w ramach grupy atrybutu
     */
    public DomainElementAttributeDto(int id, String groupName, String code, String name,
                                     DomainObjectTypeAttributeValueType defaultRefType,
                                     String defaultRefName, Integer attrOrder) {
        super(code);
        this.id = id;
        this.groupName = groupName;
        this.name = name;
        // With a null defaultRefType, defaultValue stays null and defaultRefName is ignored, even
        // if it is non-null.
        this.defaultValue = defaultRefType == null ? null : new DomainTypeValueDto(defaultRefType, defaultRefName);
        this.attrOrder = attrOrder;
    }

    /**
     * Konstruktor dla atrybutów domenowych
     *
     * @param id       id atrybutu
     * @param code     kod atrybutu
     * @param name     nazwa atrybutu domenowego
     * @param refType  typ atrybutu domenoego
     * @param refName  nazwa atrybutu domenoego
     */
    public DomainElementAttributeDto(int id, String code, String name,
                                     DomainObjectTypeAttributeValueType refType, String refName) {
        super(code);
        this.id = id;
        this.name = name;
        this.value = new DomainTypeValueDto(refType, refName);
    }


    public DomainElementAttributeDto(DomainElementAttributeDto source) {
        super(source);
        // The value and defaultValue objects are shared, not copied, so setValue on the copy also
        // changes the source.
        this.value = source.value;
        this.groupName = source.groupName;
        this.defaultValue = source.defaultValue;
        this.attrOrder = source.attrOrder;
        this.groupOrder = source.groupOrder;
    }

    public String getValue() {
        return value.getValue();
    }

    /**
     * Ustawia typ i nazwę referencji na podstawie przekazanej wartości
     *
     * @param value wartość atrybutu
     */
    public void setValue(String value) {
        this.value.setBasedOnValue(value);
    }

    public String getRefName() {
        return value.getRefName();
    }

    /**
     * Cuts parameters off the reference name, e.g. FUNCTION "sum(a, b)" gives "sum", FUNCTION
     * "f[1]" gives "f" and PARAMETER "p [2]" gives "p". For FUNCTION, "(" is checked before "[".
     * LITERAL is only trimmed, and other types return null. A null refType throws
     * NullPointerException on the switch.
     */
    public String getRefNameWithoutParams() {
        switch (value.getRefType()) {
            case LITERAL:
                return getRefName().trim();
            case FUNCTION:
                return getRefName().contains("(") ?
                        getRefName().substring(0, getRefName().indexOf('(')).trim() :
                        getRefName().contains("[") ?
                                getRefName().substring(0, getRefName().indexOf('[')).trim()
                                : getRefName().trim();
            case PARAMETER:
                return getRefName().contains("[") ? getRefName().substring(0, getRefName().indexOf('[')).trim() : getRefName().trim();
            default:
                return null;
        }
    }

    public DomainObjectTypeAttributeValueType getRefType() {
        return value.getRefType();
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupOrder(int groupOrder) {
        this.groupOrder = groupOrder;
    }

    /**
     * Takes value, groupName and defaultValue by reference. attrOrder and groupOrder keep their
     * current values.
     */
    public void copy(DomainElementAttributeDto previousAttribute) {
        super.copy(previousAttribute);
        this.value = previousAttribute.value;
        this.groupName = previousAttribute.groupName;
        this.defaultValue = previousAttribute.defaultValue;

    }
}
