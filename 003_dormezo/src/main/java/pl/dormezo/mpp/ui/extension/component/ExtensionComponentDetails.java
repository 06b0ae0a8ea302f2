package pl.dormezo.mpp.ui.extension.component;

/**
 * Details of one extension component, filled one property at a time through resolve and checked
 * afterwards with validate.
 */
public interface ExtensionComponentDetails {
    /**
     * validates details of extension component
     *
     * @return validation result of extension component details
     */
    ValidationResult validate();

    /**
     * resolves properties readed from view extension, properties are important
     * for successful extension validation
     *
     * @param property property name
     * @param value    property value
     * @return true if property was successfully resolved, false otherwise
     */
    boolean resolve(String property, String value);
}
